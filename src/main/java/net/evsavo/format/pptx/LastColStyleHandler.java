/*
 * Builds the table style for a last-column part. Start creates a TableStyle based on Normal, with
 * display name lastCol, and pushes STATE_TABLE_STYLE_PART so nested handlers such as the line
 * border one can fill state.tableStyle. The end registers it under lastCol.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Add a new table style to the state for TABLE_STYLE_PART.
 */
class LastColStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) {
        state.tableStyle = new TableStyle(state.document, "Normal");
        state.tableStyle.setDisplayName("lastCol");
        state.pushState(PptxParser.STATE_TABLE_STYLE_PART);
    }

    @Override
    public void endElement(PptxParser state, String name) throws TinyException {
        state.tableStyles.add("lastCol", state.tableStyle);
    }
}
