/*
 * Slide part with two display flags: show starts true but showMasterShapes starts false, so master
 * shapes stay off until setShowMasterShapes(true) is called.
 */
package net.evsavo.format.pptx;

public class SlidePart extends PptxPart {
    private boolean show = true;
    private boolean showMasterShapes = false;

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }

    public void setShowMasterShapes(boolean showMasterShapes) {
        this.showMasterShapes = showMasterShapes;
    }

    public boolean isShowMasterShapes() {
        return showMasterShapes;
    }

    @Override
    public String toString() {
        return getContent().asXml();
    }
}
