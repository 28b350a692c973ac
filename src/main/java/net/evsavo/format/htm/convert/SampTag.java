/*
 * Opening samp tag that passes its raw attribute text to the base.
 */
package net.evsavo.format.htm.convert;

class SampTag extends AttributedTag {

    public SampTag(String tagAttrs) {
        super("samp", tagAttrs);
    }

}
