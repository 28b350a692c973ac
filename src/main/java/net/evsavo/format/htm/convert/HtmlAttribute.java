package net.evsavo.format.htm.convert;

import java.io.Serializable;

import net.evsavo.format.TemplateParseException;

/**
 * Abstract base class for HTML attributes. This class is abstract because the attribute name
 * and value are constructed in subclasses.
 */
abstract class HtmlAttribute implements Serializable {

    /**
     * Returns an attribute object which represents the attribute by the specified
     * name. The name is matched, ignoring case, against the attribute names this
     * package supports. If none matches it will return null, indicating
     * that the attribute is ignored for purposes of document generation.
     *
     * @param name  the name of the attribute to create.
     * @param value  the value of the attribute to create.
     * @param tag the tag to which this attribute belongs
     * @return the attribute object representing the desired attribute or null if undesired.
     * @throws TemplateParseException if the attribute cannot be created
     */
    public static HtmlAttribute create(String name, String value, TagElement tag) throws TemplateParseException {

        // Names are matched ignoring case, and the first match wins. A name matching none of the
        // checks below gives null, not an exception.
        if (name.equalsIgnoreCase(AttributeNames.altAttr))
            return new AltAttribute(value, tag);

        if (name.equalsIgnoreCase(AttributeNames.alignAttr))
            return new AlignAttribute(value, tag);

        if (name.equalsIgnoreCase(AttributeNames.borderAttr))
            return new BorderAttr(value, tag);

        if (name.equalsIgnoreCase(AttributeNames.bgcolorAttr))
            return new BgColorAttr(value, tag);

        if (name.equalsIgnoreCase(AttributeNames.classAttr))
            return new ClassAttr(value, tag);

        if (name.equalsIgnoreCase(AttributeNames.colspanAttr))
            return new ColspanAttr(value, tag);

        // The "color" attribute maps to ColorAttr, the class named after the
        // attribute.
        if (name.equalsIgnoreCase(AttributeNames.colorAttr))
            return new ColorAttr(value, tag);

        if (name.equalsIgnoreCase(AttributeNames.faceAttr))
            return new FaceAttribute(value, tag);

        if (name.equalsIgnoreCase(AttributeNames.hrefAttr))
            return new HrefAttr(value, tag);

        if (name.equalsIgnoreCase(AttributeNames.rowspanAttr))
            return new RowspanAttribute(value, tag);

        if (name.equalsIgnoreCase(AttributeNames.sizeAttr))
            return new SizeAttribute(value, tag);

        if (name.equalsIgnoreCase(AttributeNames.srcAttr))
            return new SrcAttribute(value, tag);

        if (name.equalsIgnoreCase(AttributeNames.styleAttr))
            return new StyleAttribute(value, tag);

        if (name.equalsIgnoreCase(AttributeNames.widthAttr))
            return new WidthAttribute(value, tag);

        if (name.equalsIgnoreCase(AttributeNames.heightAttr))
            return new HeightAttr(value, tag);

        // Callers treat null as "skip this attribute"; AttributeList adds only non-null results.
        return null;
    }

    /**
     * Returns the name of this attribute.
     *
     * @return  the attribute name.
     */
    public String getName() { return name; }

    /**
     * Returns the value of this attribute.
     *
     * @return  the attribute value.
     */
    public String getValue() { return value; }

    /**
     * Returns the tag to which this attribute belongs.
     *
     * @return  the tag object to which this attribute
     * belongs.
     */
    public TagElement getTag() { return tag; }

    /**
     * Constructor for subclasses
     *
     * @param name  the name of this attribute.
     * @param value  the value of this attribute.
     * @param tag the parent tag to which this attribute belongs.
     */
    protected HtmlAttribute(String name, String value, TagElement tag) {
        // All three fields are final, so an attribute cannot be changed after construction.
        this.name = name;
        this.value = value;
        this.tag = tag;
    }

    private final TagElement tag;
    private final String name;
    private final String value;
}
