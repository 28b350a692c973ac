/*
 * STAND-IN for ChartDirector.DataSet (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

public class DataSet {

    private final Layer layer;
    private final double[] data;
    private String name;
    private int dataColor = -1;

    public DataSet(Layer layer, double[] data) {
        this.layer = layer;
        this.data = data == null ? new double[0] : data;
    }

    public Layer getLayer() {
        return layer;
    }

    /** The values handed to the renderer. */
    public double[] getData() {
        return data;
    }

    public double getValue(int i) {
        return i >= 0 && i < data.length ? data[i] : Chart.NoValue;
    }

    public int getDataCount() {
        return data.length;
    }

    public void setDataName(String name) {
        this.name = name;
    }

    public void setDataName(Object name) {
        this.name = name == null ? null : name.toString();
    }

    public String getDataName() {
        return name;
    }

    public void setDataColor(int color) {
        this.dataColor = color;
    }

    public void setDataColor(Integer color) {
        if (color != null)
            this.dataColor = color;
    }

    /**
     * edgeColor is ignored here, while ChartDirector also sets the data set's edge color.
     */
    public void setDataColor(int color, int edgeColor) {
        this.dataColor = color;
    }

    public int getDataColor() {
        return dataColor;
    }

    public void setLineWidth(int width) {
    }

    public void setUseYAxis2() {
    }

    /**
     * This does nothing here, while ChartDirector draws the data points with this symbol.
     */
    public void setDataSymbol(int symbol, int size, int fillColor, int edgeColor) {
    }

    public void setDataSymbol(DrawArea image) {
    }

    public void setDataSymbol2(String imageFile) {
    }
}
