/*
 * STAND-IN for ChartDirector.Layer (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Layer {

    protected final XYChart chart;
    protected int dataCombineMethod;
    protected final List<DataSet> dataSets = new ArrayList<>();
    protected double[] xData;
    protected TextBox dataLabelStyle;
    protected TextBox aggregateLabelStyle;
    protected final List<TextBox> customLabels = new ArrayList<>();
    protected boolean useYAxis2;
    protected int legendMode;

    protected Layer(XYChart chart, int dataCombineMethod) {
        this.chart = chart;
        this.dataCombineMethod = dataCombineMethod;
    }

    public DataSet addDataSet(double[] data) {
        return addDataSet(data, -1, null);
    }

    public DataSet addDataSet(double[] data, int color) {
        return addDataSet(data, color, null);
    }

    public DataSet addDataSet(double[] data, int color, String name) {
        DataSet ds = new DataSet(this, data);
        if (color != -1)
            ds.setDataColor(color);
        if (name != null)
            ds.setDataName(name);
        if (useYAxis2)
            ds.setUseYAxis2();
        dataSets.add(ds);
        return ds;
    }

    public DataSet getDataSet(int i) {
        return i >= 0 && i < dataSets.size() ? dataSets.get(i) : null;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public void setDataCombineMethod(int method) {
        this.dataCombineMethod = method;
    }

    public void setXData(double[] xData) {
        this.xData = xData;
    }

    public void setXData(Date[] dates) {
        if (dates == null) {
            xData = null;
            return;
        }
        xData = new double[dates.length];
        for (int i = 0; i < dates.length; i++)
            xData[i] = dates[i] == null ? Chart.NoValue : Chart.CTime(dates[i]);
    }

    public double[] getXData() {
        return xData;
    }

    /**
     * This does nothing here, while ChartDirector formats the data labels with it.
     */
    public void setDataLabelFormat(String format) {
    }

    public TextBox setDataLabelStyle() {
        return setDataLabelStyle("", 8);
    }

    public TextBox setDataLabelStyle(String font, double fontSize) {
        dataLabelStyle = new TextBox(0, 0, "", font, fontSize);
        return dataLabelStyle;
    }

    public void setAggregateLabelFormat(String format) {
    }

    public TextBox setAggregateLabelStyle(String font, double fontSize) {
        aggregateLabelStyle = new TextBox(0, 0, "", font, fontSize);
        return aggregateLabelStyle;
    }

    public TextBox addCustomDataLabel(int dataSet, int dataItem, String label, String font) {
        return addCustomDataLabel(dataSet, dataItem, label, font, 8);
    }

    /**
     * The data set and item indices are ignored here. The label is only kept in a list, while
     * ChartDirector places it on that item.
     */
    public TextBox addCustomDataLabel(int dataSet, int dataItem, String label, String font, double fontSize) {
        TextBox tb = new TextBox(0, 0, label, font, fontSize);
        customLabels.add(tb);
        return tb;
    }

    /**
     * This does nothing here, while ChartDirector draws bars and areas from this base line.
     */
    public void setBaseLine(double baseLine) {
    }

    public void moveBack() {
        chart.moveBack(this);
    }

    public void moveFront() {
        chart.moveFront(this);
    }

    public void setBorderColor(int color) {
    }

    public void setBorderColor(int color, int raisedEffect) {
    }

    /** 2 (NoLegend): the layer's data sets are left out of the legend (the caller adds keys for them). */
    public void setLegend(int mode) {
        legendMode = mode;
    }

    public void setUseYAxis2() {
        this.useYAxis2 = true;
        for (DataSet ds : dataSets)
            ds.setUseYAxis2();
    }

    public void setLineWidth(int width) {
    }

    /** Pixel coordinate of an x value on this layer's x axis. */
    public int getXCoor(double value) {
        return chart.getXCoor(value);
    }

    /** Pixel coordinate of a y value on this layer's y axis. */
    public int getYCoor(double value) {
        return useYAxis2 ? chart.yAxis2().getCoor(value) : chart.getYCoor(value);
    }

    /** Lowest and highest value this layer puts on its value axis: {min, max}, or null when none. */
    double[] valueRange() {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        boolean any = false;
        if (dataCombineMethod == 4)  // percentage
            return new double[] {0, 100};
        if (dataCombineMethod == 1) { // stacked
            int n = 0;
            for (DataSet ds : dataSets)
                n = Math.max(n, ds.getDataCount());
            for (int i = 0; i < n; i++) {
                double pos = 0, neg = 0;
                for (DataSet ds : dataSets) {
                    double v = ds.getValue(i);
                    if (v == Chart.NoValue)
                        continue;
                    if (v >= 0)
                        pos += v;
                    else
                        neg += v;
                    any = true;
                }
                min = Math.min(min, neg);
                max = Math.max(max, pos);
            }
        } else {
            for (DataSet ds : dataSets)
                for (double v : ds.getData()) {
                    if (v == Chart.NoValue)
                        continue;
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                    any = true;
                }
        }
        return any ? new double[] {min, max} : null;
    }

    int pointCount() {
        int n = xData == null ? 0 : xData.length;
        for (DataSet ds : dataSets)
            n = Math.max(n, ds.getDataCount());
        return n;
    }
}
