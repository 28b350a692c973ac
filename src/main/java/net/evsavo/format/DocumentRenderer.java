package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;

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
import net.evsavo.env.OutputLimitationException;

/**
 * Interface for things that render a document, saving the results.
 */
public interface DocumentRenderer {
    /**
     * @return the current y coord on the page.
     */
    int getCurrentY();

    /**
     * Starts a new page.
     *
     * @param builder The page output builder.
     */
    void startPage(PageOutputBuilder builder);

    /**
     * Draws a border with the given parameters at the given x,y coords.
     *
     * @param x           The x coords of the border.
     * @param y           The y coord of the border.
     * @param width       The width of the border.
     * @param height      The height of the border.
     * @param borderWidth Width of the border.
     * @param lineStyle
     * @param lineColor   The border lineColor.
     */
    void drawBorder(int x, int y, int width, int height, int borderWidth, int lineStyle,
                           RgbColor lineColor);

    /**
     * Renders the given elements using this renderer.
     *
     * @param elements    The elements to render.
     * @param parentSect The section the elements are in.
     * @param link       The link the text is tied to.
     * @param bounds     The area in which the text is to fit.
     * @param parentPara The paragraph the elements are in.
     * @param parentLine Line the element appears on.
     * @param parentRun  Run the element appears in.
     * @param element     The current element being drawn in the iteration.
     * @param y          The current y coord on the page.
     * @param cell       The current cell in the table, or null if not in a table.
     * @param row        The current row in the table, or null if not in a table.
     * @param table      The table that the section is in.
     * @param nullAlert
     * @param skipAlert
     * @throws IOException
     * @throws OutputLimitationException
     */
    void renderElements(ArrayList<Element> elements, ElementSection parentSect, ElementMark link,
                               RectangleInt bounds, ElementPara parentPara, ElementLine parentLine,
                               ElementChar parentRun, int element, float y, ElementCell cell,
                               ElementRow row, ElementTable table, boolean nullAlert, boolean skipAlert)
            throws IOException, OutputLimitationException;

    /**
     * Renders the given mark using this renderer.
     *
     * @param mark      The mark.
     * @param x         The left x coordinate.
     * @param y         The top y coordinate.
     * @param y2        The bottom y coordinate.
     * @param extraInfo Any extra info about the current position or state of the report.
     */
    void drawMark(ElementMark mark, int x, int y, int y2, String extraInfo[]);

    /**
     * Adds the given picture to the current page using this renderer.
     *
     * @param imageId The index of the picture in the pictures list
     * @param bounds  The bounds of the image.
     * @param pict    The picture element to draw.
     * @param page    The current page number.
     * @param link    The link text.
     * @param priorPageAutosizeOffset
     * @param row
     * @param table
     * @throws IOException
     * @throws OutputLimitationException
     */
    void drawPicture(int imageId, RectangleInt bounds, ElementPict pict, int page, ElementLink link,
                    int priorPageAutosizeOffset, boolean row, boolean table)
            throws IOException, OutputLimitationException;

    /**
     * Begins drawing the given shape using this renderer.
     *
     * @param shape The shape to draw.
     * @param pptxTheme
     * @param useBackground if true, fill from the {@link net.evsavo.document.Theme} data.
     * @param useOutline if true, outline from the {@link net.evsavo.document.Theme} data.
     * @throws IOException
     * @throws OutputLimitationException
     */
    void drawShape(ElementShape shape, Theme pptxTheme, boolean useBackground, boolean useOutline)
            throws IOException, OutputLimitationException;

    /**
     * Draws the given PDF document element using this renderer.
     *
     * @param shpe      The element to draw
     * @param txtBox
     * @param part
     * @param delayedPdf
     * @throws IOException
     * @throws OutputLimitationException
     */
    void drawPdf(ElementPdf shpe, ElementSection txtBox, boolean part, Runnable delayedPdf)
            throws IOException, OutputLimitationException;

    /**
     * @return True if we have any content.
     */
      boolean hasContent();

    /**
     * Adds the given text element to the current page using this renderer.
     *
     * @param textBounds The bounds (with the y swapped) to put the line on the page.
     * @param para
     * @param parentRun  The run that has the text with the font name, font size, etc.
     * @param lineToDraw The line to write to the page.
     * @param fontName
     * @param fontIsBold
     * @param fontIsItalic
     * @throws IOException
     * @throws OutputLimitationException
     */
    void drawText(RectangleInt textBounds, ElementParaProps para, ElementChar parentRun,
                         String lineToDraw, String fontName, boolean fontIsBold, boolean fontIsItalic)
            throws IOException, OutputLimitationException;

    /**
     * Adds the given text field to this output document using.
     *
     * @param fieldBounds The bounds (with the y swapped).
     * @param actual
     * @param fieldCaption The field caption.
     * @param options     Form field data (text, edit field, etc.)
     */
    void drawField(RectangleInt fieldBounds, String actual, int fieldCaption, String[] options,
                          boolean endPara, ElementChar parentElement)
            throws IOException, OutputLimitationException;

    /**
     * Adds the given form checkbox to this output document using.
     *
     * @param cbBounds The bounds (with the y swapped).
     * @param checkBox The checkbox field object.
     */
    void drawCheckBox(RectangleInt cbBounds, IElementFormCheckBox checkBox)
            throws IOException, OutputLimitationException;

    /**
     * Draws the given text element on the given output object.
     *
     * @param textBounds The bounds (with y already swapped).
     * @param textElement The text element to draw.
     */
    void drawTextElement(RectangleInt textBounds, ElementText textElement)
            throws IOException, OutputLimitationException;

    /**
     * Flushes this output document.
     */
    void flush() throws IOException;

    /**
     * Runs the export process given this output document.
     *
     * @throws IOException
     * @throws OutputLimitationException
     */
    void finishEmptyPage() throws IOException, OutputLimitationException;

    /**
     * Resets this output document.
     *
     * @throws IOException
     */
    void reset() throws IOException;

    /**
     * Starts the given section.
     *
     * @param sectionNum
     * @param section
     * @throws IOException
     */
    void startSection(int sectionNum, ElementSection section) throws IOException;

    /**
     * Returns the width of the text once written to the output object.
     *
     * @param run  The text element (to get the font name and font size).
     * @param text The text to draw.
     * @return The width of the text string once written to the output object.
     */
    int measureText(ElementChar run, String text)
            throws IOException, OutputLimitationException;

    /**
     * Move the cursor to x,y.
     *
     * @param x
     * @param y
     */
    void moveTo(float x, float y);

    /**
     * Close the current path (one .. many lines) by connecting last point to starting point.
     */
    void closePath();

    /**
     * Draw a line from the last point to x,y.
     *
     * @param x
     * @param y
     */
    void lineTo(float x, float y);

    /**
     * Stroke the current path.
     */
    void stroke();

    /**
     * Fill the current path.
     */
    void fill();

    /**
     * Set line width in the current path.
     *
     * @param width
     */
    void setLineWidth(float width);

    /**
     * Set non-stroking line color in the current path.
     *
     * @param red
     * @param green
     * @param blue
     */
    void setColor(int red, int green, int blue);

    /**
     * Set RGB line color in the current path.
     *
     * @param red
     * @param green
     * @param blue
     */
    void setRgb(float red, float green, float blue);

    /**
     * Save the current state to a stack.
     */
    void save();

    /**
     * Set the fill color for all future objects.
     *
     * @param red
     * @param green
     * @param blue
     */
    void setFillColor(int red, int green, int blue);

    /**
     * Draw the given rectangle on the page. Does not fill or set the line width or colors. Use fill to fill it and
     * lineTo to draw the outline.
     *
     * @param x
     * @param y
     * @param width
     * @param height
     */
    void drawRectangle(float x, float y, float width, float height);

    /**
     * Draw the given rounded rectangle on the page. Does not fill or set the line width or colors. Use fill to fill
     * it and lineTo to draw the outline.
     *
     * @param x
     * @param y
     * @param width
     * @param height
     * @param arcW
     * @param arcH
     * @param corners The corners to round.
     */
    void drawRoundRect(float x, float y, float width, float height, int arcW, int arcH, int corners);

    /**
     * Restore the last state from a stack.
     */
    void restore();

    /**
     * Optional hook; does nothing by default.
     */
    default void beginArtifact() {}

    /**
     * @return True if this output document has no content.
     */
    boolean isEmpty();

    /**
     * Optional hook; does nothing by default.
     */
    default void endMarkedSequence() {}

    /**
     * Optional hook; does nothing by default.
     */
    default void onStart() {}

    /**
     * Optional hook; does nothing by default.
     */
    default void onClose() throws IOException {}

    /**
     * Releases what the renderer holds for the page just painted.
     */
    default void releaseBuffers() {}
}
