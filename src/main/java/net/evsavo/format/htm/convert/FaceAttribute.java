package net.evsavo.format.htm.convert;

/**
 * Represents the "face" attribute of HTML tags to specify a font.
 *
 */
class FaceAttribute extends HtmlAttribute {
    /**
     * Creates the "face" attribute.
     * 
     * @param value The value the attribute is being set to.
     * @param tag The HTML tag that the attribute works on.
     * */
    public FaceAttribute(String value, TagElement tag) {
        // The name is always the lowercase "face", whatever case the source used.
        super("face", value, tag);
    }
}
