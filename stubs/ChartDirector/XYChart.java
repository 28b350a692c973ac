/*
 * STAND-IN for ChartDirector.XYChart (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

import java.util.ArrayList;
import java.util.List;

public class XYChart extends BaseChart {

    private final Axis xAxis = new Axis(this, true, false);
    private final Axis xAxis2 = new Axis(this, true, true);
    private final Axis yAxis = new Axis(this, false, false);
    private final Axis yAxis2 = new Axis(this, false, true);
    private final List<Layer> layers = new ArrayList<>();
    private PlotArea plotArea;
    private boolean swapXY;

    public XYChart(int width, int height) {
        super(width, height);
        plotArea = new PlotArea(width / 10, height / 10, width * 8 / 10, height * 8 / 10);
    }

    public XYChart(int width, int height, int bgColor, int edgeColor, int raisedEffect) {
        this(width, height);
        setBackground(bgColor, edgeColor, raisedEffect);
    }

    public Axis xAxis() {
        return xAxis;
    }

    public Axis xAxis2() {
        return xAxis2;
    }

    public Axis yAxis() {
        return yAxis;
    }

    public Axis yAxis2() {
        return yAxis2;
    }

    public PlotArea setPlotArea(int x, int y, int width, int height, int bgColor, int altBgColor, int edgeColor,
                                int hGridColor, int vGridColor) {
        plotArea = new PlotArea(x, y, width, height);
        plotArea.setBackground(bgColor, edgeColor);
        plotArea.setAltBgColor(altBgColor);
        plotArea.setGridColor(hGridColor, vGridColor);
        return plotArea;
    }

    public PlotArea setPlotArea(int x, int y, int width, int height) {
        plotArea = new PlotArea(x, y, width, height);
        return plotArea;
    }

    public PlotArea getPlotArea() {
        return plotArea;
    }

    private <T extends Layer> T add(T layer) {
        layers.add(layer);
        return layer;
    }

    public BarLayer addBarLayer2(int dataCombineMethod) {
        return add(new BarLayer(this, dataCombineMethod));
    }

    public BarLayer addBarLayer2(int dataCombineMethod, int depth) {
        // depth is ignored here, while ChartDirector draws the bars in 3D at that depth.
        return addBarLayer2(dataCombineMethod);
    }

    /** One data set whose bars take the colors given, one each. */
    public BarLayer addBarLayer3(double[] data, int[] colors) {
        // The colors are dropped here, while ChartDirector gives each bar its own color from the
        // array.
        BarLayer layer = add(new BarLayer(this, 0));
        layer.addDataSet(data);
        return layer;
    }

    public LineLayer addLineLayer2() {
        return add(new LineLayer(this, false));
    }

    public LineLayer addLineLayer2(int dataCombineMethod) {
        LineLayer layer = addLineLayer2();
        layer.setDataCombineMethod(dataCombineMethod);
        return layer;
    }

    public LineLayer addSplineLayer() {
        return add(new LineLayer(this, true));
    }

    public AreaLayer addAreaLayer2(int dataCombineMethod) {
        return add(new AreaLayer(this, dataCombineMethod));
    }

    public BoxWhiskerLayer addBoxWhiskerLayer(double[] boxTop, double[] boxBottom, double[] maxData,
                                              double[] minData, double[] midData, int fillColor, int whiskerColor) {
        // The fill and whisker colors are dropped here, unlike ChartDirector.
        return add(new BoxWhiskerLayer(this, boxTop, boxBottom, maxData, minData, midData));
    }

    public Layer getLayer(int i) {
        return i >= 0 && i < layers.size() ? layers.get(i) : null;
    }

    public int getLayerCount() {
        return layers.size();
    }

    public List<Layer> getLayers() {
        return layers;
    }

    void moveBack(Layer layer) {
        if (layers.remove(layer))
            layers.add(0, layer);
    }

    void moveFront(Layer layer) {
        if (layers.remove(layer))
            layers.add(layer);
    }

    public void swapXY() {
        swapXY(true);
    }

    public void swapXY(boolean swap) {
        this.swapXY = swap;
    }

    public boolean isSwapXY() {
        return swapXY;
    }

    public void setClipping() {
    }

    /**
     * This does nothing here, while ChartDirector moves the axes to the origin.
     */
    public void setAxisAtOrigin(int mode) {
    }

    public void setAxisAtOrigin(int mode, int option) {
    }

    /** Fixes the axes' scales from the data (the stand-in's scales are computed on demand). */
    public void layoutAxes() {
        xAxis.getTicks();
        yAxis.getTicks();
    }

    public int getXCoor(double value) {
        return xAxis.getCoor(value);
    }

    public int getYCoor(double value) {
        return yAxis.getCoor(value);
    }

    @Override
    protected List<String> legendEntries() {
        List<String> names = new ArrayList<>();
        for (Layer layer : layers)
            for (DataSet ds : layer.getDataSets())
                if (ds.getDataName() != null && layer.legendMode != 2)
                    names.add(ds.getDataName());
        return names;
    }

    /** Fits the plot area into the box given, leaving room for the axes' labels (here: the box itself). */
    public void packPlotArea(int leftX, int topY, int rightX, int bottomY, int minWidth, int minHeight) {
        int w = Math.max(minWidth, rightX - leftX);
        int h = Math.max(minHeight, bottomY - topY);
        PlotArea old = plotArea;
        plotArea = new PlotArea(leftX, topY, w, h);
        if (old != null)
            plotArea.setBackground(old.getBackgroundColor(), old.getEdgeColor());
    }
}
