/*
 * Binds TagNames.ulTag to EndTagBase; all other behavior is inherited unchanged.
 */
package net.evsavo.format.htm.convert;

class UnorderedListTag extends EndTagBase {
    public UnorderedListTag() {
        super(TagNames.ulTag);
    }
}
