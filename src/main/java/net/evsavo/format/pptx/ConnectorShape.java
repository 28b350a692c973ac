/*
 * Shape type for connector elements; copying goes through the SpShape copy constructor, and the
 * shape is written under the p:cxnSp tag.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.DebugException2;

/**
 * Shape for a p:cxnSp element.
 */
public class ConnectorShape extends SpShape {
    public ConnectorShape() {
    }

    public ConnectorShape(ConnectorShape src) {
        super(src);
        DebugException2.breakIfDebug();
    }

    @Override
    public ShapeBase copy() {
        // Returning a ConnectorShape means copies keep this type and its tag name.
        return new ConnectorShape(this);
    }

    @Override
    protected String getTagName() {
        return "p:cxnSp";
    }
}
