/*
 * Each table style definition gets a fresh TableStyles that carries its styleId. That object is
 * registered through an auto-named "Normal" style in the document header, whose id is set to the
 * same styleId, and the parser then enters its table-style state. The element's end does nothing.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;

class TableStyleDefHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        parser.tableStyles = new TableStyles();
        parser.tableStyles.setStyleId(attrs.get("styleId"));
        String psId = parser.document.getHeader().addStyleAutoId(ParaStyle.create(parser.document, "Normal", 3));
        ParaStyle paraStyle = parser.document.getHeader().getStyleByName(psId);
        paraStyle.setStyleId(parser.tableStyles.getStyleId());
        ((TableStyle)paraStyle).setTableStyles(parser.tableStyles);
        parser.setState(parser.STATE_TABLE_STYLE);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
    }
}
