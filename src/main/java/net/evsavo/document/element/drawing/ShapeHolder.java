package net.evsavo.document.element.drawing;

/**
 * Implemented by drawings that may carry a shape.
 */
public interface ShapeHolder {
    // does the drawing have a shape definition
    boolean hasShape();

    SolidColorFill getShape();

    void setShape(final SolidColorFill shape);
}
