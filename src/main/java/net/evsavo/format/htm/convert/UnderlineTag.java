/*
 * Binds TagNames.underlineTag to EndTagBase; all other behavior is inherited unchanged.
 */
package net.evsavo.format.htm.convert;

class UnderlineTag extends EndTagBase {
    public UnderlineTag() {
        super(TagNames.underlineTag);
    }
}
