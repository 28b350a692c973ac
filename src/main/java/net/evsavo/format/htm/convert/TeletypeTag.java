/*
 * Binds TagNames.ttTag to EndTagBase; all other behavior is inherited unchanged.
 */
package net.evsavo.format.htm.convert;

class TeletypeTag extends EndTagBase {
    public TeletypeTag() {
        super(TagNames.ttTag);
    }
}
