/*
 * Closing h6 tag, built on the attribute-less heading end-tag base.
 */
package net.evsavo.format.htm.convert;

class Heading6EndTag extends HeadingNoAttrTag {

    public Heading6EndTag() {
        super("h6");
    }
}
