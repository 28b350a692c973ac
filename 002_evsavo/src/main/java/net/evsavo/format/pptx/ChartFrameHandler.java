package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChartBase;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

class ChartFrameHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(state);
        // The frame is added to the roots and made the target before children are read, so they
        // attach to it.
        GraphicFrame graphicFrame = new GraphicFrame();
        state.rootNodes.add(graphicFrame);

        state.target = graphicFrame;
        state.pushState(PptxParser.STATE_CHART);
        // Chart state is reset so nothing from an earlier chart carries over.
        state.resetChartState();
    }

    void endElement(PptxParser state, String name) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(state);
        state.target.setDocument(frag);
        // The target is cleared before the chart is added, so later paragraphs go to the root
        // nodes.
        state.target = null;
        if (state.pendingChart instanceof ElementChartBase) {
            if (frag != null)
                ((ElementChartBase) state.pendingChart).setDrawingXml(frag.toXmlString(true));
            state.currentState().body.add(state.pendingChart);
        }
        // The pending chart is always cleared, even when it is not an ElementChartBase and was not
        // added.
        state.pendingChart = null;
    }
}
