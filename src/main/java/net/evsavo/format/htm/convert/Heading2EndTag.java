package net.evsavo.format.htm.convert;

/**
 * End tag of an &lt;h2&gt; element.
 *
 */
class Heading2EndTag extends HeadingNoAttrTag {
    public Heading2EndTag() {
        // Only "h2" is passed to HeadingNoAttrTag; there is no attribute argument.
        super("h2");
    }
}
