package net.evsavo.format.pptx;

/**
 * Character data of dc:keywords, appended to the document's keywords.
 */
class KeywordsHandler extends ElementHandler {
    @Override
    void characters(PptxParser parser, String qName, String text) {
        // The first chunk is taken as it is while the keywords are null; later chunks are
        // appended.
        String keywords = parser.document.getHeader().getKeywords();
        parser.document.getHeader().setKeywords(keywords == null ? text : keywords + text);
    }
}
