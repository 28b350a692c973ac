package net.evsavo.document.element.drawing;

/**
 * Location of an image, in EMUs.
 */
public class Offset {
    /**
     * x location of the image.  In EMUs.
     */
    private int x;

    /**
     * y location of the image.  In EMUs.
     */
    private int y;

    public Offset(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Both coordinates are primitives, so this is a full independent copy.
     */
    public Offset(Offset src) {
        x = src.x;
        y = src.y;
    }

    /**
     * x location of the image.  In EMUs.
     *
     * @return x location of the image.  In EMUs.
     */
    public int getX() {
        return x;
    }

    /**
     * y location of the image.  In EMUs.
     *
     * @return y location of the image.  In EMUs.
     */
    public int getY() {
        return y;
    }
}
