/*
 * STAND-IN for ChartDirector.BarLayer (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

public class BarLayer extends Layer {

    public BarLayer(XYChart chart, int dataCombineMethod) {
        super(chart, dataCombineMethod);
    }

    /**
     * Ignored here; ChartDirector lays out the bars by these settings.
     */
    public void setBarGap(double gap) {
    }

    public void setBarGap(double gap, double subBarGap) {
    }

    public void setOverlapRatio(double ratio, boolean firstOnTop) {
    }

    public void setMinLabelSize(int size) {
    }
}
