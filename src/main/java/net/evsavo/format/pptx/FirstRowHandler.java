/*
 * Collects the first-row part of a table style. A new style displayed as firstRow is created on
 * opening and filled by nested handlers while in part-style state, then saved under firstRow on
 * close.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;

/**
 * firstRow tag.
 */
class FirstRowHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        // this is just the first row of the whole table
        hp.tableStyle = new TableStyle(hp.document, "Normal");
        hp.tableStyle.setDisplayName("firstRow");
        hp.setState(PptxParser.STATE_TABLE_PART_STYLE);
    }

    @Override
    public void endElement(PptxParser hp, String fullTag) throws TinyException {
        hp.tableStyles.add("firstRow", hp.tableStyle);
    }
}
