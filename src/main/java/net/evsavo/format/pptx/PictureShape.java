package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementPict;
import net.evsavo.env.DebugException2;

/**
 * Shape for a p:pic element. It keeps the picture element built for it, so a picture inherited
 * from a master or layout can be placed again on each slide.
 */
public class PictureShape extends LevelShapeBase {
    private ElementPict container;

    public PictureShape(ElementPict container) {
        this.container = container;
    }

    /**
     * Copying breaks into the debugger when debugging is enabled. The picture element is shared.
     */
    public PictureShape(PictureShape src) {
        super(src);
        DebugException2.breakIfDebug();
        this.container = src.container;
    }

    public ElementPict getContainer() {
        return container;
    }

    @Override
    public ShapeBase copy() {
        return new PictureShape(this);
    }

    @Override
    protected String getTagName() {
        return "p:pic";
    }
}
