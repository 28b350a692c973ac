/*
 * Reads a table's properties element. At the start it parses the conditional-format flags into
 * parser.tableStyleProps, marks the current table's props as applied, and hands the children to
 * the style-id handlers. At the end it stores the buffered XML as the table's properties, attaches
 * the flags, and falls back to a default parent style when none is named.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

class TableStylePropsHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(parser);
        // Each flag stays false when its attribute is absent.
        boolean bandCol = false, bandRow = false, firstRow = false, lastRow = false, firstCol = false, lastCol = false, rtl = false;
        if(attrs.get("bandCol") != null) {
            // Only 1 or true counts as true; a value that is neither numeric nor true or false
            // throws NumberFormatException.
            bandCol = isOn(attrs.get("bandCol"));
            // A band size of 1 is set only when a style definition has already created
            // tableStyles; otherwise only the local flag records banding.
            if(bandCol && parser.tableStyles != null)
                parser.tableStyles.setColBandSize(1);
        }
        if(attrs.get("bandRow") != null) {
            bandRow = isOn(attrs.get("bandRow"));
            if(bandRow && parser.tableStyles != null)
                parser.tableStyles.setRowBandSize(1);
        }
        if(attrs.get("firstRow") != null)
            firstRow = isOn(attrs.get("firstRow"));
        if(attrs.get("lastRow") != null)
            lastRow = isOn(attrs.get("lastRow"));
        if(attrs.get("firstCol") != null)
            firstCol = isOn(attrs.get("firstCol"));
        if(attrs.get("lastCol") != null)
            lastCol = isOn(attrs.get("lastCol"));
        if(attrs.get("rtl") != null)
            rtl = isOn(attrs.get("rtl"));
        parser.tableStyleProps = new TableStyleProps(firstCol, firstRow, lastCol, lastRow,
                bandRow, bandCol, rtl);
        // Requires the current state's table to exist, since its props are read and marked here.
        parser.currentState().tableProps = parser.currentState().table.getProps();
        parser.currentState().tableProps.setApplied(true);
        parser.setState(parser.STATE_TABLE_STYLE_PROPS);
        // The table style id is read by its own handler.
        parser.setHandlers(PptxParser.tblStyleIdHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);
        parser.currentState().table.setTableProperties(frag.getRoot());
        parser.currentState().table.getProps().tableStyle = parser.tableStyleProps;
        // ensure a parent style name is set
        if(parser.currentState().table.getProps().getParentName() == null) {
            // Each time this fallback runs, another header style named "evsavo-default" is added,
            // carrying the parser's default table style.
            parser.currentState().table.getProps().setStyle("evsavo-default");
            String paraStyleId = parser.document.getHeader().addStyleAutoId(ParaStyle.create(parser.document, "evsavo-default", 3));
            ParaStyle paraStyle = parser.document.getHeader().getStyleByName(paraStyleId);
            ((TableStyle)paraStyle).setDefaultTableStyle(parser.STATE_DEFAULT_TABLE_STYLE);
        }
    }

    /**
     * isOn("1") is true, while isOn("0") and isOn("2") are false. Matching is case-sensitive, so
     * isOn("True") and isOn("on") throw NumberFormatException.
     */
    private static boolean isOn(String value) {
        if("true".equals(value))
            return true;
        if("false".equals(value))
            return false;
        return Integer.parseInt(value) == 1;
    }
}
