package net.evsavo.format.htm.convert;

/**
 * End tag of an &lt;h5&gt; element.
 *
 */
class Heading5EndTag extends HeadingNoAttrTag {
    public Heading5EndTag() {
        // Extends HeadingNoAttrTag and hands over only the tag name.
        super("h5");
    }
}
