/*
 * STAND-IN for ChartDirector.BarLayer (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

public class BarLayer extends Layer {

    private double barGap = 0.2;
    private double subBarGap;
    private double overlapRatio;
    private int minLabelSize;

    public BarLayer(XYChart chart, int dataCombineMethod) {
        super(chart, dataCombineMethod);
    }

    public void setBarGap(double gap) {
        this.barGap = gap;
    }

    public void setBarGap(double gap, double subBarGap) {
        this.barGap = gap;
        this.subBarGap = subBarGap;
    }

    public void setOverlapRatio(double ratio, boolean firstOnTop) {
        this.overlapRatio = ratio;
    }

    public void setMinLabelSize(int size) {
        this.minLabelSize = size;
    }
}
