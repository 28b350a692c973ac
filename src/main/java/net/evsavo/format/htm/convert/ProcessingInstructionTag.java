/*
 * Tag for text starting with "?", kept by name with no attributes.
 */
package net.evsavo.format.htm.convert;

class ProcessingInstructionTag extends TagElement {

    public ProcessingInstructionTag(String tagName) {
        super(tagName, null);
    }

}
