/*
 * STAND-IN for ChartDirector.Box (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

public class Box {

    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected int bgColor = Chart.Transparent;
    protected int edgeColor = Chart.Transparent;

    public Box() {
    }

    public Box(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getLeftX() {
        return x;
    }

    public int getTopY() {
        return y;
    }

    public int getRightX() {
        return x + getWidth();
    }

    public int getBottomY() {
        return y + getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setBackground(int color) {
        this.bgColor = color;
    }

    public void setBackground(int color, int edgeColor) {
        this.bgColor = color;
        this.edgeColor = edgeColor;
    }

    /**
     * The raised effect is ignored in this stub; ChartDirector draws a 3D border of that width.
     */
    public void setBackground(int color, int edgeColor, int raisedEffect) {
        setBackground(color, edgeColor);
    }

    public int getBackgroundColor() {
        return bgColor;
    }

    public int getEdgeColor() {
        return edgeColor;
    }
}
