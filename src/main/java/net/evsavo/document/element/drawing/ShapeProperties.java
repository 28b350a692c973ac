package net.evsavo.document.element.drawing;

import java.io.Serializable;

/**
 * Shape effects and style
 */
public class ShapeProperties extends ImageProperty implements  Serializable, ShapeHolder {
    private SolidColorFill fill;
    private Outline outline;

    /**
     * The OOXML for this item.
     */
    private String xml2;


    public ShapeProperties() {
    }

    /**
     * Deep-copies fill and outline so the copy can be changed on its own; the XML string is
     * immutable and shared.
     */
    ShapeProperties(ShapeProperties src) {
        // A null fill or outline in the source stays null in the copy, so hasShape gives the same
        // answer for both.
        if (src.fill != null)
            fill = new SolidColorFill(src.fill);
        if (src.outline != null)
            outline = new Outline(src.outline);
        xml2 = src.xml2;
    }

    public Outline getOutline() {
        return outline;
    }

    public void setOutline(Outline outline) {
        this.outline = outline;
    }


    /**
     * The XML is kept in this class's own xml2 field, so both accessors go through xml2 and not
     * through any storage in ImageProperty.
     */
    @Override
    public void setXml(String xml) {
        // Writing through this override leaves any XML kept by ImageProperty unchanged, so only
        // xml2 holds what getXml returns.
        xml2 = xml;
    }

    @Override
    public String getXml() {
        return xml2;
    }


    /**
     * return if the shape has a color
     *
     * @return if the shape has a color
     */
    @Override
    public boolean hasShape() {
        // Only the fill counts, so a shape that has an outline but no fill reports false.
        return fill != null;
    }

    /**
     * get the shape fill color
     *
     * @return the shape fill color
     */
    @Override
    public SolidColorFill getShape() {
        return fill;
    }

    /**
     * set the attributes of the shape
     *
     * @param fill the image fill
     */
    @Override
    public void setShape(SolidColorFill fill) {
        this.fill = fill;
    }

}
