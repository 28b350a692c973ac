package net.evsavo.format.htm.convert;

/**
 * End tag of an &lt;h1&gt; element.
 *
 */
class Heading1EndTag extends HeadingNoAttrTag {
    public Heading1EndTag() {
        // Extends HeadingNoAttrTag and passes only the tag name, no attribute string.
        super("h1");
    }
}
