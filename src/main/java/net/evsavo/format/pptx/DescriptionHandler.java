package net.evsavo.format.pptx;

/**
 * Character data of dc:description, appended to the document's description.
 */
class DescriptionHandler extends ElementHandler {
    @Override
    void characters(PptxParser parser, String qName, String text) {
        // The first chunk is taken as it is while the description is null. For example, chunks "Q3
        // " and "report" give "Q3 report".
        String description = parser.document.getHeader().getDescription();
        parser.document.getHeader().setDescription(description == null ? text : description + text);
    }
}
