/*
 * STAND-IN for ChartDirector.PlotArea (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

public class PlotArea extends Box {

    public PlotArea(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public void setGridColor(int hGridColor, int vGridColor) {
    }

    /**
     * This does nothing here, while ChartDirector fills alternate bands with this color.
     */
    public void setAltBgColor(int color) {
    }

    public void setGridAxis(Axis xGridAxis, Axis yGridAxis) {
    }

    public void setGridWidth(int hGridMajor, int vGridMajor, int hGridMinor, int vGridMinor) {
    }

    public void setGridColor(int hGridColor, int vGridColor, int minorHGridColor, int minorVGridColor) {
    }
}
