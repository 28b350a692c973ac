package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.env.DebugException2;

/**
 * An integer based rectangle. This differs from AWT rectangles in that we use other.getRight () as the right side,
 * not as "other.getRight() - 1".
 */
public final class RectangleInt implements Serializable {

    /**
     * Creates a rectangle with all values zero.
     */
    public RectangleInt() {
    }

    /**
     * Creates a copy of the specified rectangle.
     * @param other the rectangle to copy into this one.
     */
    public RectangleInt(RectangleInt other) {
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
    }

    /**
     * Creates a new rectangle with the specified location, width and height.
     */
    public RectangleInt(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Creates a new rectangle with x, y offset to 0,0 and the specified width and height.
     */
    public RectangleInt(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the x position of the rectangle.
     * @return the x position of the rectangle.
     * @see #getY
     */
    public int getX() {
        return x;
    }

    /**
     * Returns the y position of the rectangle.
     * @return the y position of the rectangle.
     */
    public int getY() {
        return y;
    }

    /**
     * Returns the width of the rectangle.
     * @return the width of the rectangle.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height of the rectangle
     * @return the height of the rectangle
     */
    public int getHeight() {
        return height;
    }

    /**
     * Change the x of this rectangle, but keep the right edge in the same place.
     */
    public void setLeft(int left) {
        // The right edge is read before x moves so the width can be recomputed against it; moving
        // left from 10 to 4 with width 20 (right 30) gives width 26.
        int right = getRight();
        x = left;
        setRight(right);
    }

    /**
     * Returns the right edge of the rectangle - NOT part of the rectangle.
     * @return the x position of the right edge of the rectangle.
     */
    public int getRight() {
        return x + width;
    }

    /**
     * Change the right bound of this rectangle, keeping x constant.
     */
    public void setRight(int right) {
        width = right - x;
    }

    /**
     * Change the y of this rectangle, but keep the bottom edge in the same place.
     */
    public void setTop(int top) {
        // The bottom edge is read before y moves, so height grows or shrinks by the shift; top 5
        // to 8 with height 10 (bottom 15) gives height 7.
        int bottom = getBottom();
        y = top;
        setBottom(bottom);
    }

    /**
     * Returns the bottom edge of the rectangle - NOT part of the rectangle.
     * @return the y position of the bottom edge of the rectangle.
     */
    public int getBottom() {
        return y + height;
    }

    /**
     * Change the bottom bound of this rectangle, keeping y constant.
     */
    public void setBottom(int bottom) {
        height = bottom - y;
    }

    /**
     * Sets all values to zero.
     */
    public void zero() {
        height = 0;
        width = 0;
        y = 0;
        x = 0;
    }

    /**
     * Returns true if the specified rectangle intersects (overlaps) this rectangle.
     */
    public boolean hasIntersection(RectangleInt rect) {
        // Edges that only touch count as intersecting, because the exclusive right and bottom
        // edges are compared with < and >, not <= and >=.
        if (getBottom() < rect.y)
            return false;
        if (y > rect.getBottom())
            return false;
        if (getRight() < rect.x)
            return false;
        if (x > rect.getRight())
            return false;
        return true;
    }

    /**
     * Returns new rectangle that is the union of this rectangle and the specified rectangle
     * (smallest rectangle that encompasses both). This rectangle IS NOT modified.
     * @param other the rectangle to add to this one.
     * @return the union; if one rectangle has a negative width or height, a copy of the other one.
     */
    public RectangleInt union(RectangleInt other) {
        // use long to avoid errors if near int high limit
        long tw = width;
        long th = height;
        // OR of two longs is negative only if at least one sign bit is set, so this single test
        // catches a negative width or height.
        if ((tw | th) < 0) {
            return new RectangleInt(other);
        }
        long ow = other.width;
        long oh = other.height;
        if ((ow | oh) < 0) {
            return new RectangleInt(this);
        }
        int tx = x;
        int ty = y;
        // From here tw and th hold the right and bottom edges, not sizes; long keeps x + width
        // from wrapping when both are near Integer.MAX_VALUE.
        tw += tx;
        th += ty;
        int ox = other.x;
        int oy = other.y;
        ow += ox;
        oh += oy;
        if (tx > ox) {
            tx = ox;
        }
        if (ty > oy) {
            ty = oy;
        }
        if (tw < ow) {
            tw = ow;
        }
        if (th < oh) {
            th = oh;
        }
        // Edges are turned back into sizes; a span wider than an int, such as x -2000000000 to
        // right 2000000000, is clamped to Integer.MAX_VALUE.
        tw -= tx;
        th -= ty;
        if (tw > Integer.MAX_VALUE) {
            tw = Integer.MAX_VALUE;
        }
        if (th > Integer.MAX_VALUE) {
            th = Integer.MAX_VALUE;
        }
        return new RectangleInt(tx, ty, (int) tw, (int) th);
    }

    /**
     * Expands this rectangle to the union with the specified rectangle, unless that one is the "null" rectangle.
     * @param other the rectangle to add to this one.
     */
    public void applyUnionIgnoreNull(RectangleInt other) {
        if (other.isNull())
            return;
        applyUnion(other);
    }

    /**
     * Expands this rectangle to the union with the specified rectangle.
     * @param other the rectangle to add to this one.
     */
    public void applyUnion(RectangleInt other) {
        // use long to avoid errors if near int high limit
        long tw = width;
        long th = height;
        // A negative-size rectangle takes the other's values outright, even if the other is also
        // negative.
        if ((tw | th) < 0) {
            assign(other);
            return;
        }
        long ow = other.width;
        long oh = other.height;
        // A negative-size argument leaves this rectangle unchanged.
        if ((ow | oh) < 0) {
            DebugException2.breakIfDebug();
            return;
        }
        int tx = x;
        int ty = y;
        tw += tx;
        th += ty;
        int ox = other.x;
        int oy = other.y;
        ow += ox;
        oh += oy;
        if (tx > ox) {
            tx = ox;
        }
        if (ty > oy) {
            ty = oy;
        }
        if (tw < ow) {
            tw = ow;
        }
        if (th < oh) {
            th = oh;
        }
        tw -= tx;
        th -= ty;
        if (tw > Integer.MAX_VALUE) {
            tw = Integer.MAX_VALUE;
        }
        if (th > Integer.MAX_VALUE) {
            th = Integer.MAX_VALUE;
        }

        x = tx;
        y = ty;
        width = (int) tw;
        height = (int) th;
    }

    /**
     * Returns true if rectangle is the "null" rectangle (all values are 0).
     * @return true if rectangle is the "null" rectangle (all values are 0).
     */
    public boolean isNull() {
        // A zero-size rectangle that is not at 0,0 is not null, so applyUnionIgnoreNull still
        // merges it.
        return (x == 0) && (y == 0) && (width == 0) && (height == 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RectangleInt that = (RectangleInt) o;

        if (height != that.height) return false;
        if (width != that.width) return false;
        if (x != that.x) return false;
        if (y != that.y) return false;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result = x;
        result = 31 * result + y;
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

    /**
     * Returns the String representation of this rectangle
     * @return the String representation of this rectangle
     */
    @Override
    public String toString() {
        return "Rectangle(" + x + ',' + y + ',' + width + ',' + height + ')';
    }

    public void set(int x1, int y1, int w1, int h1) {
        x = x1;
        y = y1;
        width = w1;
        height = h1;
    }

    public void assign(RectangleInt src) {
        x = src.x;
        y = src.y;
        width = src.width;
        height = src.height;
    }

    /**
     * The X-coordinate of the rectangle.
     */
    public int x;

    /**
     * The Y-coordinate of the rectangle.
     */
    public int y;

    /**
     * The width of the rectangle.
     */
    public int width;

    /**
     * The height of the rectangle.
     */
    public int height;
}
