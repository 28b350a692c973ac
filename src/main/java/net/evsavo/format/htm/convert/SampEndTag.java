/*
 * Closing tag for samp, built with the fixed name "samp".
 */
package net.evsavo.format.htm.convert;

class SampEndTag extends EndTagBase {

    public SampEndTag() {
        super("samp");
    }

}
