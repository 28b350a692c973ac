/*
 * STAND-IN for ChartDirector.LineLayer (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

public class LineLayer extends Layer {

    public LineLayer(XYChart chart, boolean spline) {
        // spline is ignored here, unlike ChartDirector.
        super(chart, 0);
    }

    public void setGapColor(int color) {
    }

    public void setSymbolScale(double[] scale) {
    }
}
