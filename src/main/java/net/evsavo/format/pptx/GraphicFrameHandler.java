package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChartBase;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * ElementHandler for dealing with events in a graphicFrame part tree
 */
class GraphicFrameHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(state);
        state.shape = new GraphicFrame();
        // The frame's transform is read into a picture, as for a picture shape.
        state.createPict();
        state.pushState(PptxParser.STATE_GRAPHIC_FRAME);
        // The frame's properties, transform and graphic are read by their own handlers.
        state.setHandlers(PptxParser.graphicFrameHandlers2);
    }

    void endElement(PptxParser state, String name) throws TinyException, TemplateParseException {
        // The fragment is always popped so the element stack stays balanced, even when it is
        // dropped.
        XmlDocument frag = popFragment(state);
        state.shape.setDoc(frag);
        ShapeBase frame = state.shape;
        state.shape = null;
        // A chart read in the frame (c:chart) keeps the frame's XML and goes to the current body.
        if (state.pict instanceof ElementChartBase) {
            ((ElementChartBase) state.pict).setDrawingXml(frag.toXmlString(true));
            state.currentState().body.add(state.pict);
        }
        state.pict = null;
        // Only kept when inside a p:graphicFrame
        if (!state.elementPath.containsTag("p:graphicFrame"))
            return;

        state.spTree.addChild(frame);
    }
}
