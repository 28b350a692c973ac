package net.evsavo.format.htm.convert;

/**
 * Covers "?" processing instructions. The name keeps the leading '?'.
 */
class ProcessingInstructionTag extends HtmlTag2 {

    public ProcessingInstructionTag(String tagName) {
        super(tagName, null);
    }

}
