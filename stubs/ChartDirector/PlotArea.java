/*
 * STAND-IN for ChartDirector.PlotArea (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

public class PlotArea extends Box {

    private int altBgColor = -1;
    private int hGridColor = -1;
    private int vGridColor = -1;

    public PlotArea(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public void setGridColor(int hGridColor, int vGridColor) {
        this.hGridColor = hGridColor;
        this.vGridColor = vGridColor;
    }

    public void setAltBgColor(int color) {
        this.altBgColor = color;
    }

    private Axis gridXAxis, gridYAxis;

    public void setGridAxis(Axis xGridAxis, Axis yGridAxis) {
        this.gridXAxis = xGridAxis;
        this.gridYAxis = yGridAxis;
    }

    private int[] gridWidths;
    private int[] gridColors;

    public void setGridWidth(int hGridMajor, int vGridMajor, int hGridMinor, int vGridMinor) {
        gridWidths = new int[] {hGridMajor, vGridMajor, hGridMinor, vGridMinor};
    }

    public void setGridColor(int hGridColor, int vGridColor, int minorHGridColor, int minorVGridColor) {
        this.hGridColor = hGridColor;
        this.vGridColor = vGridColor;
        gridColors = new int[] {hGridColor, vGridColor, minorHGridColor, minorVGridColor};
    }
}
