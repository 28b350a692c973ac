/*
 * Declares an empty package-private class with no members.
 */
package net.evsavo.format.drawingml.shape;

class EmptyShapeDrawer {
}
