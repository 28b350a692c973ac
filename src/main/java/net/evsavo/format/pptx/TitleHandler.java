/*
 * Appends each chunk of character data to the title, so text split across calls accumulates.
 */
package net.evsavo.format.pptx;

/**
 * Handles character data.
 * <p/>
 */
class TitleHandler extends ElementHandler {
    @Override
    public void characters(PptxParser parser, String qName, String text) {
        parser.document.getHeader().setTitle(parser.document.getHeader().getTitle() + text);
    }
}
