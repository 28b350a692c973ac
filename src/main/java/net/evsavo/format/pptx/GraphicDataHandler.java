package net.evsavo.format.pptx;

import java.util.ArrayList;

import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded graphicData tag.
 */
class GraphicDataHandler extends ElementHandler {

    private static final String TABLE_URI = "http://schemas.openxmlformats.org/drawingml/2006/table";

    /**
     * Enters graphicData state; content is read by child handlers.
     */
    @Override
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(state);
        // A table uri opens a new state holding a new table; its nest level is one more than the
        // count of tables seen.
        if (attrs.get("uri").equals(TABLE_URI)) {
            state.pushState(state.currentState());
            state.currentState().table = new ElementTable();
            state.currentState().table.setNestLevel(++state.tableCounter);
            state.currentState().columns = new ArrayList<>();
            // The grid columns read into the state are the table's column widths.
            state.currentState().table.getProps().setColumnWidths(state.currentState().columns);
        }

        // OLE graphic data is not moved into the extension state.
        if (!attrs.get("uri").equals("http://schemas.openxmlformats.org/presentationml/2006/ole")) {
            state.pushState(PptxParser.STATE_GRAPH_DATA_EXT);
        } else
            state.setState(PptxParser.STATE_GRAPHIC_DATA);
        // The table or chart is read by its own handler.
        state.setHandlers(PptxParser.tblDataHandlers);
    }

    /**
     * Closing graphicData resolves the widths of a table read in it.
     */
    @Override
    void endElement(PptxParser state, String name) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(state);
        // Column widths are resolved when the graphic data closes, once all grid columns have been
        // read.
        if (TABLE_URI.equals(frag.getRoot().getAttributeValue("uri"))) {
            if (state.currentState().table != null)
                state.currentState().table.resolveGridWidths();
            state.popState();
        }
    }
}
