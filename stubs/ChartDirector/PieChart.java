/*
 * STAND-IN for ChartDirector.PieChart (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends BaseChart {

    private double[] data = new double[0];
    private String[] labels;
    private final List<Sector> sectors = new ArrayList<>();
    private TextBox labelStyle;

    public PieChart(int width, int height) {
        super(width, height);
    }

    public PieChart(int width, int height, int bgColor, int edgeColor, int raisedEffect) {
        this(width, height);
        setBackground(bgColor, edgeColor, raisedEffect);
    }

    /** The values handed to the renderer, with their sector labels. */
    public void setData(double[] data, String[] labels) {
        this.data = data == null ? new double[0] : data;
        this.labels = labels;
        sectors.clear();
        for (int i = 0; i < this.data.length; i++)
            sectors.add(new Sector(this, i));
    }

    public double[] getData() {
        return data;
    }

    public String[] getLabels() {
        return labels;
    }

    double getValue(int i) {
        return i >= 0 && i < data.length ? data[i] : Chart.NoValue;
    }

    String getLabel(int i) {
        return labels != null && i >= 0 && i < labels.length ? labels[i] : null;
    }

    public Sector getSector(int i) {
        return i >= 0 && i < sectors.size() ? sectors.get(i) : null;
    }

    public void setPieSize(int x, int y, int r) {
    }

    public void setDonutSize(int x, int y, int r, int r2) {
        // The inner radius r2 is dropped here, while ChartDirector makes a donut with it.
        setPieSize(x, y, r);
    }

    public void set3D(int depth, int angle) {
    }

    public void setStartAngle(double startAngle) {
    }

    /**
     * This does nothing here, while ChartDirector moves the sector out by the distance given.
     */
    public void setExplode(int sector, int distance) {
    }

    public void setJoinLine(int color) {
    }

    public void setLabelFormat(String format) {
    }

    public void setLabelLayout(int layoutMethod) {
    }

    public void setLabelLayout(int layoutMethod, int pos) {
    }

    public TextBox setLabelStyle() {
        labelStyle = new TextBox();
        return labelStyle;
    }

    public TextBox setLabelStyle(String font, double fontSize) {
        labelStyle = new TextBox(0, 0, "", font, fontSize);
        return labelStyle;
    }

    @Override
    protected List<String> legendEntries() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < data.length; i++)
            names.add(getLabel(i) == null ? "" : getLabel(i));
        return names;
    }
}
