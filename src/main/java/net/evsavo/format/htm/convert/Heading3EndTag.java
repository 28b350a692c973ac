package net.evsavo.format.htm.convert;

/**
 * End tag of an &lt;h3&gt; element.
 *
 */
class Heading3EndTag extends HeadingNoAttrTag {
    public Heading3EndTag() {
        // Extends HeadingNoAttrTag; the constructor supplies just the tag name.
        super("h3");
    }
}
