package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChartBase;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

class ChartFrameHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(state);
        // The frame is added to the shape tree and made the current shape before children are
        // read, so they attach to it.
        GraphicFrame graphicFrame = new GraphicFrame();
        state.spTree.addChild(graphicFrame);

        state.shape = graphicFrame;
        state.pushState(PptxParser.STATE_CHART);
        // Chart state is reset so nothing from an earlier chart carries over.
        state.createPict();
    }

    void endElement(PptxParser state, String name) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(state);
        state.shape.setDoc(frag);
        // The shape is cleared before the chart is added, so later paragraphs go to the shape
        // tree.
        state.shape = null;
        if (state.pict instanceof ElementChartBase) {
            if (frag != null)
                ((ElementChartBase) state.pict).setDrawingXml(frag.toXmlString(true));
            state.currentState().body.add(state.pict);
        }
        // The pending chart is always cleared, even when it is not an ElementChartBase and was not
        // added.
        state.pict = null;
    }
}
