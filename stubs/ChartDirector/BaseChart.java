/*
 * STAND-IN for ChartDirector.BaseChart (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

public class BaseChart {

    protected final int width;
    protected final int height;
    protected int bgColor = 0xffffff;
    protected int frameWidth;
    protected int frameColor;
    protected String outputOptions;
    protected TextBox title;
    protected LegendBox legend;
    protected boolean legendAdded;
    protected final List<TextBox> texts = new ArrayList<>();
    /** Colors made by gradientColor / patternColor / dashLineColor: dynamic color codes index this list. */
    protected final List<int[]> dynamicColors = new ArrayList<>();

    public BaseChart(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setBackground(int color) {
        this.bgColor = color;
    }

    /**
     * The edge color is ignored in this stub; ChartDirector draws the chart border in it.
     */
    public void setBackground(int color, int edgeColor) {
        this.bgColor = color;
    }

    public void setBackground(int color, int edgeColor, int raisedEffect) {
        setBackground(color, edgeColor);
    }

    /**
     * Ignored in this stub; ChartDirector draws a rounded outer frame.
     */
    public void setRoundedFrame(int extColor, int radius) {
    }

    public void setThickFrame(int thickness, int color) {
        this.frameWidth = thickness;
        this.frameColor = color;
    }

    /**
     * Ignored in this stub, which draws no shapes or text to smooth.
     */
    public void setAntiAlias(boolean shapeAntiAlias, int textAntiAlias) {
    }

    public void setOutputOptions(String options) {
        this.outputOptions = options;
    }

    public TextBox addTitle(String text) {
        return addTitle2(Chart.TopCenter, text);
    }

    public TextBox addTitle(String text, String font, double fontSize) {
        TextBox tb = addTitle2(Chart.TopCenter, text);
        tb.setFontStyle(font);
        tb.setFontSize(fontSize);
        return tb;
    }

    public TextBox addTitle2(int alignment, String text) {
        title = new TextBox(0, 0, text, null, 12);
        title.setAlignment(alignment);
        return title;
    }

    public TextBox getTitle() {
        return title;
    }

    public TextBox addText(int x, int y, String text) {
        return addText(x, y, text, null, 8);
    }

    public TextBox addText(int x, int y, String text, String font, double fontSize) {
        TextBox tb = new TextBox(x, y, text, font, fontSize);
        texts.add(tb);
        return tb;
    }

    public LegendBox addLegend(int x, int y, boolean vertical) {
        // keys added before the legend was placed stay with it
        if (legend == null)
            legend = new LegendBox(x, y, vertical);
        legend.setPos(x, y);
        legend.setVertical(vertical);
        legendAdded = true;
        return legend;
    }

    public LegendBox addLegend(int x, int y, boolean vertical, String font, double fontSize) {
        LegendBox lb = addLegend(x, y, vertical);
        lb.setFontStyle(font);
        lb.setFontSize(fontSize);
        return lb;
    }

    /** The legend; one not yet placed by addLegend is made on first use (it collects keys). */
    public LegendBox getLegend() {
        if (legend == null)
            legend = new LegendBox(0, 0, true);
        return legend;
    }

    public boolean hasLegend() {
        return legendAdded;
    }

    /** Fills the legend with the names of the chart's entries, which fixes its size. */
    public LegendBox layoutLegend() {
        LegendBox box = getLegend();
        List<String> names = legendEntries();
        names.addAll(box.getKeys());
        box.setEntries(names);
        return box;
    }

    protected List<String> legendEntries() {
        return new ArrayList<>();
    }

    private int dynamicColor(int[] spec) {
        dynamicColors.add(spec);
        return 0x80000000 | (dynamicColors.size() - 1);
    }

    public int gradientColor(int[] colors) {
        return dynamicColor(colors);
    }

    public int linearGradientColor2(int startX, int startY, int endX, int endY, int[] colors) {
        return dynamicColor(colors);
    }

    public int radialGradientColor2(int cx, int cy, int rx, int ry, int[] colors) {
        return dynamicColor(colors);
    }

    public int patternColor(int[] pixels, int height) {
        return dynamicColor(pixels);
    }

    public int dashLineColor(int color, int dashPattern) {
        return dynamicColor(new int[] {color, dashPattern});
    }

    /** The plain color a color code stands for (dynamic colors give their first color). */
    protected int plainColor(int color) {
        if ((color & 0xff000000) == 0x80000000) {
            int i = color & 0xffffff;
            if (i < dynamicColors.size() && dynamicColors.get(i).length > 0)
                return dynamicColors.get(i)[dynamicColors.get(i).length > 1 && dynamicColors.get(i).length % 2 == 0 ? 1 : 0];
            return 0xffffff;
        }
        return color;
    }

    /** Plain image of the chart's size, filled with its background color. */
    protected BufferedImage drawImage() {
        BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        int bg = plainColor(bgColor);
        int alpha = 255 - ((bg >>> 24) & 0xff);
        g.setColor(new Color((bg >> 16) & 0xff, (bg >> 8) & 0xff, bg & 0xff, alpha));
        g.fillRect(0, 0, width, height);
        if (frameWidth > 0) {
            int fc = plainColor(frameColor);
            g.setColor(new Color((fc >> 16) & 0xff, (fc >> 8) & 0xff, fc & 0xff));
            for (int i = 0; i < frameWidth; i++)
                g.drawRect(i, i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
        g.dispose();
        return img;
    }

    /**
     * The chart in an output format: 0 PNG, 2 JPEG, 4 BMP, 5 SVG, 7 PDF (formats as ChartDirector numbers them).
     */
    public byte[] makeChart2(int format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            switch (format) {
                case 5: {
                    String svg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                            + "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n"
                            + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + height
                            + "\" viewBox=\"0 0 " + width + " " + height + "\"><rect width=\"" + width + "\" height=\""
                            + height + "\" fill=\"#" + String.format("%06x", plainColor(bgColor) & 0xffffff) + "\"/></svg>";
                    return svg.getBytes(StandardCharsets.UTF_8);
                }
                case 7:
                    return toPdf(drawImage(), outputOptions);
                case 2: {
                    BufferedImage rgb = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = rgb.createGraphics();
                    g.drawImage(drawImage(), 0, 0, null);
                    g.dispose();
                    ImageIO.write(rgb, "jpeg", out);
                    return out.toByteArray();
                }
                case 4:
                    ImageIO.write(drawImage(), "bmp", out);
                    return out.toByteArray();
                // Any other format code, such as GIF, gives PNG here, unlike ChartDirector, which
                // writes the format asked for.
                default:
                    ImageIO.write(drawImage(), "png", out);
                    return out.toByteArray();
            }
        } catch (IOException e) {
            throw new RuntimeException("chart image could not be written", e);
        }
    }

    /** The plain chart image as a one-page PDF (makeChart2(7)). */
    private static byte[] toPdf(BufferedImage img, String outputOptions) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document(new Rectangle(img.getWidth(), img.getHeight()), 0, 0, 0, 0);
        try {
            PdfWriter.getInstance(doc, out);
            doc.open();
            Image image = Image.getInstance(png.toByteArray());
            image.scaleAbsolute(img.getWidth(), img.getHeight());
            doc.add(image);
            doc.close();
        } catch (DocumentException e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }
}
