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
 * A page writer driven by a page layout builder: it draws the laid out pages of a document
 * (text, pictures, shapes, form fields, paths) onto its output.
 */
public interface PageOutput {
    /**
     * Height of the current page.
     */
    int getPageHeight();

    /**
     * Called once before the first page with the builder that lays out the pages.
     */
    void setBuilder(PageOutputBuilder parent);

    /**
     * Starts a new page of the given size and margins, filled with the background colour (may be null).
     */
    void startPage(int width, int height, int leftMargin, int rightMargin, int topMargin, int bottomMargin, RgbColor background);

    /**
     * Writes one run of laid out text elements of a line.
     */
    void writeText(ArrayList<Element> elements, ElementSection sect, ElementMark markOn, RectangleInt crop, ElementPara para, ElementLine line, ElementChar chrStart, int mode, float rotation, ElementCell cellOn, ElementRow rowOn, ElementTable tableOn, boolean inHeader, boolean inFooter);

    /**
     * Writes a bookmark or TOC/index mark at the given position.
     */
    void writeMark(ElementMark elem, int xMark, int yMark, int tocOn, String[] tocText);

    /**
     * Writes a picture at the current position.
     */
    void writePicture(int height, RectangleInt crop, ElementPict elem, int defaultDPI, ElementLink linkOn, int level, boolean inHeader, boolean inFooter) throws IOException;

    /**
     * Writes a drawing shape.
     */
    void writeShape(ElementShape shape, Theme theme, boolean inHeader, boolean inFooter) throws IOException;

    /**
     * Places the pages of an imported PDF.
     */
    void writePdf(ElementPdf elem, ElementSection sectOn, boolean insertNewPage, Runnable handleHeaderAndFooter) throws IOException, OutputLimitationException;

    /**
     * True if the output can hold form fields.
     */
    boolean supportsFormFields();

    /**
     * Writes a text form field.
     */
    void writeTextField(RectangleInt extent, ElementParaProps paraPropsOn, ElementChar props, String name, String text, boolean multiline, boolean enabled) throws IOException, OutputLimitationException;

    /**
     * Writes a combo box form field.
     */
    void writeComboBox(RectangleInt extent, String name, int indexSelected, String[] choices, String def, boolean enabled, ElementChar formatting) throws IOException, OutputLimitationException;

    /**
     * Writes a check box form field.
     */
    void writeCheckBox(RectangleInt extent, IElementFormCheckBox element) throws IOException, OutputLimitationException;

    /**
     * Writes a text element of a form.
     */
    void writeFormText(RectangleInt extent, ElementText element) throws IOException, OutputLimitationException;

    /**
     * Ends the current page.
     */
    void finishPage() throws IOException;

    /**
     * Writes the section background image on the current page.
     */
    void writeBackgroundImage(int dpi, ElementSection sectOn) throws IOException;

    /**
     * Width of a bullet drawn with the given character properties.
     */
    int getBulletWidth(ElementChar bulletChar, String text);

    /**
     * Starts a new sub path at the point.
     */
    void moveTo(float x, float y);

    /**
     * Strokes the current path.
     */
    void strokePath();

    /**
     * Adds a line to the point to the current path.
     */
    void lineTo(float x, float y);

    /**
     * Starts a new path.
     */
    void newSubpath();

    /**
     * Closes the current sub path.
     */
    void closePath();

    /**
     * Sets the line width for strokes.
     */
    void setLineWidth(float width);

    /**
     * Sets the colour for strokes.
     */
    void setStrokeColor(int red, int green, int blue);

    /**
     * Sets the dash pattern for strokes.
     */
    void setDash(float unitsOn, float unitsOff, float phase);

    /**
     * Ends the clip region and restores the saved state.
     */
    void endClip();

    /**
     * Sets the colour for fills.
     */
    void setFillColor(int red, int green, int blue);

    /**
     * Adds a rectangle to the current path.
     */
    void drawRectangle(float x, float y, float w, float h);

    /**
     * Fills a rectangle with the colour.
     */
    void fillRectangle(float x, float y, float w, float h1, int red, int green, int blue);

    /**
     * Saves the graphics state.
     */
    void saveState();

    /**
     * True if the output can draw transparent colours.
     */
    boolean supportsTransparency();
}
