/*
 * STAND-IN for ChartDirector.BoxWhiskerLayer (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

public class BoxWhiskerLayer extends Layer {

    private final double[] boxTop, boxBottom, maxData, minData, midData;
    private double dataGap;
    private Layer alignedLayer;
    private int alignedDataSet;

    public BoxWhiskerLayer(XYChart chart, double[] boxTop, double[] boxBottom, double[] maxData, double[] minData,
                           double[] midData) {
        super(chart, 0);
        this.boxTop = boxTop;
        this.boxBottom = boxBottom;
        this.maxData = maxData;
        this.minData = minData;
        this.midData = midData;
        if (maxData != null)
            addDataSet(maxData);
        if (minData != null)
            addDataSet(minData);
    }

    public void setDataGap(double gap) {
        this.dataGap = gap;
    }

    public void alignLayer(Layer layer, int dataSet) {
        this.alignedLayer = layer;
        this.alignedDataSet = dataSet;
    }
}
