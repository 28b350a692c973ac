/*
 * Appends each text chunk to the header's subject, so split character callbacks accumulate into
 * one value.
 */
package net.evsavo.format.pptx;

class SubjectHandler extends ElementHandler {

    public void characters(PptxParser parser, String qName, String text) {
        parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + text);
    }
}
