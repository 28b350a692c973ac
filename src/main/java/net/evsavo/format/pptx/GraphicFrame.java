package net.evsavo.format.pptx;

import net.evsavo.env.DebugException2;

/**
 * Shape for a p:graphicFrame element (a table or a chart on a slide).
 */
public class GraphicFrame extends ShapeBase {
    public GraphicFrame() {
    }

    /**
     * Copying breaks into the debugger when debugging is enabled.
     */
    public GraphicFrame(GraphicFrame src) {
        super(src);
        // This only breaks into the debugger when debugging is enabled.
        DebugException2.breakIfDebug();
    }

    @Override
    public ShapeBase copy() {
        // The copy keeps the runtime type, so a copied frame is still written as p:graphicFrame.
        return new GraphicFrame(this);
    }

    @Override
    protected String getTagName() {
        return "p:graphicFrame";
    }
}
