package net.evsavo.format.htm.convert;

/**
 * End tag of an &lt;h4&gt; element.
 *
 */
class Heading4EndTag extends HeadingNoAttrTag {
    public Heading4EndTag() {
        // Only the name "h4" is passed; no attribute string is accepted.
        super("h4");
    }
}
