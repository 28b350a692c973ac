package net.evsavo.env.printer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.printer.PageProperties;

/**
 * Implements a single page of printable document, drawing to a specific Graphics context.
 */
public final class Page implements Printable {

    /**
     * Sorted by layer number, so lower layers draw first and later ones paint over them; layer 0
     * always exists.
     */
    private TreeMap<Integer, ListWrapper> layers;
    private DocumentPrinter parent;


    /**
     *  If this property is set, it specifies the orientation of the page to be printed, to be passed to the printer.
     */
    public static final int PORTRAIT = 0;

    /**
     *  If this property is set, it specifies the orientation of the page to be printed, to be passed to the printer.
     */
    public static final int LANDSCAPE = 1;

    private PageFormat pageFormat;

    /**
     * Creates a new instance of the Page class.
     * @param parentDoc the parent Document that contains this page
     * @param pageProps the properties of the physical page
     */
    public Page(DocumentPrinter parentDoc, PageProperties pageProps) {
        this.layers = new TreeMap<Integer, ListWrapper>();
        layers.put(0, new ListWrapper());
        this.pageFormat = new PageFormat();
        this.parent = parentDoc;
        // Page properties are in twips; dividing by 20 gives points, the unit of PageFormat and
        // Paper. For example 12240 twips becomes 612 points.
        this.setPaperSize(pageProps.getWidth() / 20f, pageProps.getHeight() / 20f);
    }


    public void addDrawable(Drawable toDraw) {
        layers.get(0).appendTail(toDraw);
    }

    public void addDrawableToLayer(Drawable toDraw, int layer) {
        if(!layers.containsKey(layer)){
            layers.put(layer, new ListWrapper());
        }

        layers.get(layer).appendTail(toDraw);
    }


    public int getHeightTwips()
    {
        // Converts the points of the page format back to twips, truncating the fraction.
        return (int)(this.pageFormat.getHeight() * 20);
    }

    public double getWidth(){
        return this.pageFormat.getWidth();
    }

    public void setOrientation(int orientation) {
        // The mapping is inverted: PORTRAIT sets the AWT landscape orientation and any other value
        // sets portrait. setPaperSize depends on this pairing.
        if (orientation == PORTRAIT)
        {
            this.pageFormat.setOrientation(PageFormat.LANDSCAPE);
        }
        else
        {
            this.pageFormat.setOrientation(PageFormat.PORTRAIT);
        }
    }


    public void addImage(Document wrDoc, ElementSection sectOn, int dpi) throws IOException {
        //get the image.
        DocHeader.PictData pictData = wrDoc.getHeader().getPicture(sectOn.getBackground().getPictureIndex());
        BufferedImage bufferedImage = ImageHandler.bitmapToImage(pictData.getData(), pictData.getType());

        //fit the image to the section
        int wTwips = bufferedImage.getWidth() * 20;
        int hTwips = bufferedImage.getHeight() * 20;
        float rW;
        float rH;
        // Scales so the image covers the section; the scaled image may run past the section, and
        // the offsets below center it. For example a 1000-twip-wide image on 800 twips gives dW
        // 200 and imgX -100.
        if ((long) wTwips * sectOn.getPaperHeight().getValue() > (long) sectOn.getPaperWidth().getValue() * hTwips) {
            // wider in proportion than the section, scale to the section height
            rH = sectOn.getPaperHeight().getValue() / (bufferedImage.getHeight() * 20f);
            wTwips = (int) (wTwips * rH);
            hTwips = (int) (hTwips * rH);
        } else {
            // scale to the section width
            rW = sectOn.getPaperWidth().getValue() / (bufferedImage.getWidth() * 20f);
            wTwips = (int) (wTwips * rW);
            hTwips = (int) (hTwips * rW);
        }
        float dW = wTwips - sectOn.getPaperWidth().getValue();
        int imgX = (int)( 0 - (dW / 2f));
        float dH = hTwips - sectOn.getPaperHeight().getValue();
        int imgY = (int)( 0 - (dH / 2f));

        PrinterImage printerImage = new PrinterImage(pictData.getData(), pictData.getType(), imgX, imgY, hTwips, wTwips, dpi);
        ImageDrawer imageDrawer = new ImageDrawer(printerImage);
        // Goes on layer 0 after earlier layer 0 drawables, so it can cover them; higher layers
        // still draw on top.
        this.addDrawableToLayer(imageDrawer, 0);
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws java.awt.print.PrinterException {
        // Any index below the parent's page count draws this page; the index itself does not pick
        // which page.
        if (pageIndex < parent.getNumberOfPages()) {
            Graphics2D g2d = (Graphics2D) graphics;

            // The page format is specified in points (1/72 of an inch.) We are
            // using 1/20 of a point (twips) so we change the scale here.
            g2d.scale(0.05, 0.05);
            // Clip is in the scaled twip units, covering the full page format size.
            g2d.setClip(0, 0, (int) (pageFormat.getWidth() * 20), (int) (pageFormat.getHeight() * 20));
            this.drawAll(g2d);
            return Printable.PAGE_EXISTS;
        } else {
            return Printable.NO_SUCH_PAGE;
        }
    }

    /**
     * Draws the drawables of every layer, in layer order.
     * @param g the Graphics context to draw on
     */
    public void drawAll(Graphics2D g) {

        for(Object o : layers.entrySet()){
            Map.Entry layerEntry = (Map.Entry)o;
            for(Object item : (ListWrapper)layerEntry.getValue()){
                Drawable drawer = (Drawable) item;
                drawer.draw(g);
            }
        }
    }

    public PageFormat getPageFormat(){
        return this.pageFormat;
    }

    public void setPaperSize(float width, float height) {
        Paper paper = new Paper();
        // Paper is always stored portrait, with the short side as width; a wider-than-tall size is
        // flagged through setOrientation, with its inverted mapping, rather than kept as a wide
        // Paper.
        if (width > height) {
            setOrientation(PORTRAIT);
            paper.setSize(height, width);
        } else {
            setOrientation(LANDSCAPE);
            paper.setSize(width, height);
        }

        this.pageFormat.setPaper(paper);
    }
}
