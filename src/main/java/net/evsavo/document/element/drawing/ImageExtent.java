package net.evsavo.document.element.drawing;

/**
 * Size of an image, in EMUs.
 */
public class ImageExtent {
    /**
     * width of the image.  In EMUs.
     */
    private int cx;

    /**
     * height of the image.  In EMUs.
     */
    private int cy;

    /**
     * Sizes are stored as given; zero or negative values are not checked here.
     */
    public ImageExtent(int cx, int cy) {
        this.cx = cx;
        this.cy = cy;
    }

    /**
     * Both dimensions are primitives, so this is a full independent copy.
     */
    public ImageExtent(ImageExtent src) {
        cx = src.cx;
        cy = src.cy;
    }

    /**
     * width of the image.  In EMUs.
     *
     * @return width of the image.  In EMUs.
     */
    public int getCx() {
        return cx;
    }

    /**
     * height of the image.  In EMUs.
     *
     * @return height of the image.  In EMUs.
     */
    public int getCy() {
        return cy;
    }
}
