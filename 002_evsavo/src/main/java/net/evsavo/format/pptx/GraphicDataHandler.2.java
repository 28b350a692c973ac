package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.BaseFormat.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

import java.util.ArrayList;

class GraphicDataHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(state);
        // A table uri opens a new frame holding a new table; its nest level is one more than the
        // count of tables seen.
        if (attrs.getAttrValue("uri").equals("http://schemas.openxmlformats.org/drawingml/2006/table")) {
            state.pushFrame(state.frame());
            state.frame().table = new ElementTable();
            state.frame().table.setNestLevel(++state.tableCounter);
            state.frame().cellWidths = new ArrayList<>();
        }

        // OLE graphic data is not moved into the extension state.
        if (!attrs.getAttrValue("uri").equals("http://schemas.openxmlformats.org/presentationml/2006/ole")) {
            state.pushState(PptxParser.STATE_GRAPH_DATA_EXT);
        }
    }

    void endElement(PptxParser state, String name) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(state);
        ((GraphicFrame) state.target).getHolder().getList().setDocument(frag);
        // Column widths are resolved when the graphic data closes, once all grid columns have been
        // read.
        if (state.frame().table != null)
            state.frame().table.resolveGridWidths();
    }
}
