/*
 * STAND-IN for ChartDirector.BoxWhiskerLayer (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

public class BoxWhiskerLayer extends Layer {

    private final double[] maxData, minData;

    public BoxWhiskerLayer(XYChart chart, double[] boxTop, double[] boxBottom, double[] maxData, double[] minData,
                           double[] midData) {
        super(chart, 0);
        this.maxData = maxData;
        this.minData = minData;
        // Box and mid data are ignored, unlike ChartDirector.
        if (maxData != null)
            addDataSet(maxData);
        if (minData != null)
            addDataSet(minData);
    }

    public void setDataGap(double gap) {
    }

    public void alignLayer(Layer layer, int dataSet) {
    }
}
