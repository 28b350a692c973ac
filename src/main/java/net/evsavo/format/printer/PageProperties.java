package net.evsavo.format.printer;

/**
 * Size and margins of one printed page, all in twips.
 */
public class PageProperties {
    /**
     * Immutable: every field is final and no setter exists.
     */
    private final int height;
    private final int width;
    private final int leftMargin;
    private final int rightMargin;
    private final int topMargin;
    private final int bottomMargin;

    /**
     * Order is height, width, then left, right, top, bottom margins; all twips, none checked.
     */
    public PageProperties(int height, int width, int leftMargin, int rightMargin, int topMargin, int bottomMargin) {
        this.height = height;
        this.width = width;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.topMargin = topMargin;
        this.bottomMargin = bottomMargin;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }
}
