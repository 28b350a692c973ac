/*
 * Opening code tag holding its raw attribute string and its child elements.
 */
package net.evsavo.format.htm.convert;

class CodeTag extends AttributedTag {

    public CodeTag(String tagAttrs) {
        super("code", tagAttrs);
    }
}
