/*
 * Builds a connector shape from a cxnSp element. Opening captures the subtree and creates a fresh
 * connector with its document element. Closing attaches the captured XML to the shape, then either
 * replaces an inherited placeholder in the shape tree or, on a slide, adds the connector to the
 * current body. Both shape fields are then cleared.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.drawing.ElementPptxConnectorShape;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded cxnSp tag.
 */
class CxnSpHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        pushElement(hp);
        hp.shape = null;
        hp.setState(PptxParser.STATE_CXN_SP_INIT);
        hp.shape = new ConnectorShape();
        hp.connectorShape = new ElementPptxConnectorShape((ConnectorShape) hp.shape);
        hp.setState(PptxParser.STATE_CXN_SP);
        // The connector's properties and style are read by their own handlers.
        hp.setHandlers(PptxParser.cxnSpPrHandlers);
    }

    @Override
    void endElement(PptxParser hp, String fullTag) throws TemplateParseException {
        XmlDocument frag = popFragment(hp);
        hp.shape.setDoc(frag);
        if (hp.shape.getNvCxnSpPr().selectSingleNode(ElementHandler.namespaces, ".//p:ph") != null)
            hp.spTree.replaceShape(hp.shape);       // replace shape from layout or master
        else if (hp.shape instanceof ConnectorShape && hp.currentPart instanceof SlidePart) {
            hp.connectorShape.setSpTree(hp.spTree);
            hp.currentState().body.add(hp.connectorShape);
        }

        // A null shape tells the graphic fragment and shape object handlers that no shape is being
        // built, so they add their fragments to the shape tree.
        hp.shape = null;
        hp.connectorShape = null;
    }
}
