/*
 * Lowercase HTML attribute names that HtmlAttribute.create compares ignoring case, so markup
 * written as ALIGN still matches.
 */
package net.evsavo.format.htm.convert;

/**
 * HTML Attribute name definitions.
 */
abstract class AttributeNames {
    /**
     * Every constant here has its own branch in HtmlAttribute.create; a new name also needs a
     * branch there, or AttributeList will drop it.
     */
    public static final String altAttr = "alt";
    public static final String alignAttr = "align";
    public static final String bgcolorAttr = "bgcolor";
    public static final String borderAttr = "border";
    public static final String classAttr = "class";
    public static final String colorAttr = "color";
    public static final String colspanAttr = "colspan";
    public static final String faceAttr = "face";
    public static final String hrefAttr = "href";
    public static final String rowspanAttr = "rowspan";
    public static final String sizeAttr = "size";
    public static final String srcAttr = "src";
    public static final String styleAttr = "style";
    public static final String widthAttr = "width";
    public static final String heightAttr = "height";
}
