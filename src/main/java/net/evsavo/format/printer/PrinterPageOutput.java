/*
 * Draws a document straight to a printer by turning text runs, images, rectangles and paths into
 * drawable objects on the current Page, which belongs to a DocumentPrinter. The constructor sets
 * up the printer and the layout and then calls reset, which opens a page; each later reset opens
 * another, and flush prints what the current printer holds. When a first-page printer is
 * configured, the second reset prints page one on it and switches to the regular printer. Path
 * calls share one PolyLine and one stroke state, and every y value is flipped by transformY.
 */
package net.evsavo.format.printer;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.env.printer.DocumentPrinter;
import net.evsavo.env.printer.ImageDrawer;
import net.evsavo.env.printer.Page;
import net.evsavo.env.printer.PolyLine;
import net.evsavo.env.printer.PrinterException;
import net.evsavo.env.printer.PrinterImage;
import net.evsavo.env.printer.RectangleDrawer;
import net.evsavo.env.printer.RotatedText;
import net.evsavo.format.DocumentRenderer;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.util.FullImage;
import net.evsavo.xmlreport.ProcessPrinter;
import net.evsavo.xmlreport.ProcessPrinterAPI;

/**
 * Renders the pages of an output document to a printer.
 */
public class PrinterPageOutput implements DocumentRenderer {

    private static Log log = Log.getLogger(PrintingPdfOutputBuilder.class);
    private PrinterOutputBuilder parentBuilder;

    /** Document  being printed to. */
    private DocumentPrinter printer;
    private Page printerWriter;

    /** Document being printed. */
    private Document document;

    private PageProperties pageLayout;

    private float lineWidth = 0;

    /** Tells if the path is open. */
    private boolean pathOpen = false;
    private ProcessPrinterAPI processApi;
    private float dashOffset;
    private float miterLimit;
    private Color strokeColor = Color.black;
    private PolyLine currentPath = new PolyLine();
    private Color fillColor = Color.white;


    /**
     * Creates a new output document. This will declare one default page and prepare for printer.
     *
     * @param wrDoc the document the output is being built for.
     */
    public PrinterPageOutput(Document wrDoc, ProcessPrinter process) {

        if (SystemWrapper.isAndroid())
            throw  new UnsupportedOperationException("Printer output is not supported on Android (no java.awt.* support)");

        document = wrDoc;
        this.processApi = process;

        // Uses the first-page printer when one is set, so that page one goes to it; reset switches
        // to the regular printer later.
        printer = new DocumentPrinter(process.getFirstPagePrinter() != null ? process.getFirstPagePrinter() : process.getPrinter(), process.getPrinterConfiguration());

        // The starting layout comes from the header's section, with margins from computeLeftMargin
        // and computeRightMargin called with 1; PageProperties takes height before width.
        pageLayout = new PageProperties(wrDoc.getHeader().getSection().getPaperHeight().getValue(),wrDoc.getHeader().getSection().getPaperWidth().getValue(), wrDoc.getHeader().getSection().computeLeftMargin(1),
                wrDoc.getHeader().getSection().computeRightMargin(1), wrDoc.getHeader().getSection().getMarginTop(),
                wrDoc.getHeader().getSection().getMarginBottom());

        // reset runs last because it reads processApi, printer and pageLayout, and it creates
        // printerWriter, which every drawing method needs.
        reset();
    }

    @Override
    public int getCurrentY() {
        // Returns the height of the current page as given by getHeightTwips, not a position that
        // moves forward with output.
        return printerWriter.getHeightTwips();
    }

    @Override
    public void startPage(PageOutputBuilder parent) {
        // The cast throws ClassCastException for any parent other than a PrinterOutputBuilder.
        parentBuilder = (PrinterOutputBuilder)parent;
    }

    /**
     * The new layout is used only by pages created in later reset calls; the current Page keeps
     * the layout object it was built with.
     */
    @Override
    public void drawBorder(final int width, final int height, int leftMargin, int rightMargin,  int topMargin,
                           int bottomMargin, RgbColor background)
    {
        // The background color is not drawn.
        pageLayout =  new PageProperties(height, width, leftMargin, rightMargin, topMargin, bottomMargin);
    }

    @Override
    public void renderElements(ArrayList<Element> elements, ElementSection sect, ElementMark markOn, RectangleInt crop, ElementPara para, ElementLine line,
                               ElementChar chrOn, int mode, float rotation, ElementCell cellOn, ElementRow rowOn, ElementTable tableOn,
                               boolean inHeader, boolean inFooter) throws IOException
    {
        if (elements.isEmpty())
            return;

        // Right-to-left runs are merged first, so each one reaches the printer as a single text
        // element placed at the first text's position.
        List<Element> phrase = PhraseBuilder.mergePhrases(elements);

        for (Element chunk: phrase) {
            switch (chunk.getType()) {
                // Type 3 chunks are cast to ElementChar and set the formatting for the text chunks
                // that follow; chrOn starts with the caller's value.
                case 3:
                    chrOn = (ElementChar)chunk;
                    break;
                // Type 9 chunks are cast to ElementText and each becomes one RotatedText; chunks
                // of other types are skipped.
                case 9:
                    ElementText text = (ElementText)chunk;
                    String fontKey = null;
                    if (chrOn != null)
                        fontKey = chrOn.getFontName();
                    FontAttributes fa = document.getHeader().findFontByName(fontKey);

                    String fontName = null;
                    // fontName stays null when findFontByName returns null.
                    if (fa != null)
                        fontName = fa.getDisplayName();

                    int x = text.getPosX();
                    int y = text.getPosY();

                    ColorProperty backClr = null;
                    // The background colour is resolved against the theme of the section's doc
                    // header, or with a null theme when no header is found.
                    if (chrOn != null && chrOn.getBackground() != null) {
                        DebugException2.breakIfDebug();
                        Theme theme = null;
                        DocHeader docHdr = sect.findDocHeader();
                        if (docHdr != null)
                            theme = docHdr.getTheme();
                        backClr = new ColorProperty((chrOn.getBackground().resolve(theme, chrOn)));
                    }

                    RotatedText textDrawer = new RotatedText(fontName, line, chrOn, x, y, text.getText(),
                            text.getWidth(), rotation, backClr);
                    // Text goes on the page's default layer; pictures instead use
                    // addDrawableToLayer with their level.
                    printerWriter.addDrawable(textDrawer);
            }
        }
        // phrase is a fresh list built by mergePhrases, so clearing it leaves the caller's list as
        // it was.
        phrase.clear();
    }

    // Ignore for printer
    @Override
    public void drawMark(ElementMark elem, int xMark, int yMark, int tocOn, String[] tocText) {
    }

    @Override
    public void drawPicture(int height, RectangleInt crop, ElementPict elem, int defaultDPI, ElementLink linkOn,
                            int level, boolean inHeader, boolean inFooter) throws IOException {
        // The picture is placed by its own bounds rather than by the height or crop arguments, and
        // its data comes from getCroppedImage.
        FullImage fi = elem.getCroppedImage(document.getHeader());
        RectangleInt rectImage = elem.getBounds();
        PrinterImage image = new PrinterImage(fi.getData(), fi.getFormat(),  rectImage.getX(), rectImage.getY(),
                                rectImage.getHeight(), rectImage.getWidth(), defaultDPI);
        ImageDrawer imageDrawer = new ImageDrawer(image);
        printerWriter.addDrawableToLayer(imageDrawer, level);
    }

    @Override
    public void drawShape(ElementShape shape, Theme theme, boolean inHeader, boolean inFooter) throws IOException {
        // Ignore for now
    }

    @Override
    public void drawPdf(ElementPdf elem, ElementSection sectOn, boolean insertNewPage, Runnable handleHeaderAndFooter)
            throws IOException, OutputLimitationException {
        // Ignore for now
    }

    @Override
    public boolean hasContent() {
        // Always false, as is isEmpty.
        return false;
    }

    @Override
    public void drawText(RectangleInt extent, ElementParaProps paraProps, ElementChar charProps, String name,
                         String text, boolean multiLine, boolean enabled) throws IOException, OutputLimitationException {
        // Each form-field method throws an unchecked exception, so a document containing form
        // fields cannot be printed through this renderer.
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    @Override
    public void drawField(RectangleInt extent, String name, int indexSelected, String[] choices, boolean enabled, ElementChar formatting) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    @Override
    public void drawCheckBox(RectangleInt extent, IElementFormCheckBox form) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    @Override
    public void drawTextElement(RectangleInt extent, ElementText text) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    /**
     * Flush - prints the document.
     */
    @Override
    public void flush() {
        try {
            // Failures during printing are rethrown as unchecked EvsavoRuntimeException.
            printer.print();
        } catch (PrinterException ex) {
            throw new EvsavoRuntimeException("An error occured while printing the report.", ex);
        }
    }

    @Override
    public void finishEmptyPage() throws IOException {
    }

    /**
     * Field initialisers run before the constructor body, so pageCount is 0 when the constructor
     * calls reset and becomes 1 for the first page.
     */
    int pageCount = 0;

    @Override
    public void reset()
    {
        pageCount++;
        // When a first page printer is set, print the first page on it
        // and print the remaining pages on the regular printer
        if (processApi.getFirstPagePrinter() != null && pageCount == 2) {
            // Example: the constructor's reset sets the count to 1 and opens page one. The next
            // reset sets it to 2, prints the printer holding only page one, and builds a new
            // DocumentPrinter for the regular printer. Later pages go to that printer and are
            // printed by flush.
            try {
                printer.print();
            } catch (PrinterException ex) {
                log.error("Failed to print first page with printer \""+processApi.getFirstPagePrinter() + "\"", ex);
                // The failure is logged with the first-page printer's name and rethrown unchecked,
                // so no further page is created.
                throw new EvsavoRuntimeException(ex.getMessage(), ex);
            }
            // Create a new printer
            printer = new DocumentPrinter(processApi.getPrinter(), processApi.getPrinterConfiguration());
        }

        // Create page
        this.printerWriter = new net.evsavo.env.printer.Page(printer, pageLayout);
        // The new Page is both registered with the printer and made current, so later drawing
        // calls go to it.
        printer.addPage(printerWriter);
    }

    /**
     * Starts the new section.  Will draw the background image, if set.
     */
    @Override
    public void startSection(int dpi, ElementSection sectOn) throws IOException {
        printerWriter.addImage(document, sectOn, dpi);
    }

    @Override
    public int measureText(ElementChar bulletChar, String text) {
        return 0;
    }

    @Override
    public void moveTo(float x, float y) {
        // Coordinates arrive measured upward, in units one twentieth of the page height's unit;
        // transformY flips them and multiplying by 20 scales them back. Example: page height 15840
        // gives 792, so y 72 becomes 720 and is stored as 14400.
        float yTrans = transformY(y);
        // The segment carries the current stroke state: line width, colour, pathOpen, dashOffset
        // and miterLimit.
        currentPath.lineTo(x*20, yTrans * 20, lineWidth, strokeColor, pathOpen, dashOffset, miterLimit);
    }

    @Override
    public void closePath() {
        // The finished path is handed to the page and then replaced, so later path calls cannot
        // change what was added.
        printerWriter.addDrawable(currentPath);
        currentPath = new net.evsavo.env.printer.PolyLine();
    }

    @Override
    public void lineTo(float x, float y) {
        float yTrans = transformY(y);
        // The flipped and scaled point goes to the path's moveTo, without any stroke settings.
        currentPath.moveTo(x*20, yTrans*20);
    }

    @Override
    public void stroke() {
        // Adds a segment back to the path's first point with the current stroke state; the path
        // reaches the page only when closePath runs.
        currentPath.lineTo(currentPath.getFirstX(), currentPath.getFirstY(), lineWidth, strokeColor, pathOpen, dashOffset, miterLimit);
    }

    @Override
    public void fill() {

    }

    @Override
    public void setLineWidth(float width) {
        // Stored already multiplied by 20, so it matches the scaled coordinates passed to PolyLine
        // and RectangleDrawer.
        this.lineWidth = width * 20;
    }


    @Override
    public void setColor(int red, int green, int blue) {
        // Sets only the stroke colour; the fill used by drawRectangle comes from setFillColor.
        strokeColor = new Color(red, green, blue);
    }

    @Override
    public void setRgb(float unitsOn, float unitsOff, float phase) {

    }

    @Override
    public void save() {
        // save only resets pathOpen, and restore does nothing, so no other state is saved or
        // restored.
        pathOpen = false;
    }

    @Override
    public void setFillColor(int red, int green, int blue) {
        fillColor = new Color(red, green, blue);

    }

    @Override
    public void drawRectangle(float x, float y, float w, float h) {
        // y + h is the rectangle's upper edge in upward coordinates, so flipping it gives the top.
        // Example: a page height of 792 after division, y 100 and h 50 give 642, scaled to 12840.
        RectangleDrawer rectDrawer = new RectangleDrawer(x* 20, transformY(y + h) * 20, w* 20, h* 20, fillColor, strokeColor, lineWidth);
        printerWriter.addDrawable(rectDrawer);
    }

    @Override
    public void drawRoundRect(float x, float y, float w, float h, int red, int green, int blue) {
        float yTrans = transformY(y + h);
        Color color2 = new Color(red, green, blue);
        // Here the coordinates are flipped and scaled by 20, and the fill and stroke colours
        // are the same with no line width.
        RectangleDrawer rectDrawer = new RectangleDrawer(x * 20, yTrans * 20, w * 20, h * 20, color2, color2, 0);
        printerWriter.addDrawable(rectDrawer);
    }

    @Override
    public void restore() {

    }

    private  float transformY(float y) {
        // Flips y about the page height divided by 20; it reads the current Page, so reset must
        // have run first.
        return printerWriter.getHeightTwips() / 20.0F - y;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
