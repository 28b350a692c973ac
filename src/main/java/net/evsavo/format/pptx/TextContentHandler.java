/*
 * Text inside the element becomes the style name of the current state's table.
 */
package net.evsavo.format.pptx;

class TextContentHandler extends ElementHandler {
    @Override
    public void characters(PptxParser parser, String qName, String text) {
        parser.currentState().table.getProps().setStyle(text);
    }
}
