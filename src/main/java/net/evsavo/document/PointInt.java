package net.evsavo.document;

import java.io.Serializable;

/**
 * An integer based point (a position on a page, or a column and row in a grid).
 */
public final class PointInt implements Serializable {

    /** The x position (or column). */
    private int x;

    /** The y position (or row). */
    private int y;

    /**
     * Creates a point at 0,0.
     */
    public PointInt() {
    }

    /**
     * Creates a point at the given position.
     */
    public PointInt(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Creates a copy of the specified point.
     * @param other the point to copy.
     */
    public PointInt(PointInt other) {
        // A null other throws NullPointerException. There are no setters, so a point never changes
        // once made.
        x = other.x;
        y = other.y;
    }

    /**
     * Returns the x position.
     * @return the x position.
     */
    public int getX() {
        return x;
    }

    /**
     * Returns the y position.
     * @return the y position.
     */
    public int getY() {
        return y;
    }

    /**
     * True if both x and y are 0.
     */
    public boolean isZero() {
        return x == 0 && y == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PointInt that = (PointInt) o;
        return x == that.x && y == that.y;
    }

    @Override
    public int hashCode() {
        // Different points can share a hash: (1,0) and (0,31) both give 31. equals still compares
        // both coordinates.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "PointInt{x=" + x + ", y=" + y + '}';
    }
}
