package net.evsavo.format.pptx;

/**
 * Appends character data to the document header.
 */
class CreatorHandler extends ElementHandler {

    /**
     * Called once per chunk of the element's text, and the chunks join in the order they arrive.
     */
    @Override
    public void characters(PptxParser parser, String qName, String text) {
        // Appends rather than replaces, so text delivered in several calls builds one author
        // value.
        parser.document.getHeader().setAuthor(parser.document.getHeader().getAuthor() + text);
    }
}
