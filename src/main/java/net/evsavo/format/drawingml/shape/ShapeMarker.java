package net.evsavo.format.drawingml.shape;

/**
 * Empty marker interface.
 */
interface ShapeMarker {
}
