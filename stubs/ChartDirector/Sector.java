/*
 * STAND-IN for ChartDirector.Sector (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

public class Sector {

    private final PieChart chart;
    private final int index;
    private int color = -1;
    private int edgeColor = -1;
    private TextBox labelStyle;

    Sector(PieChart chart, int index) {
        this.chart = chart;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public double getValue() {
        return chart.getValue(index);
    }

    public String getLabel() {
        return chart.getLabel(index);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColor(int color, int edgeColor) {
        this.color = color;
        this.edgeColor = edgeColor;
    }

    public void setColor(int color, int edgeColor, int joinLineColor) {
        // The join line color is dropped here, unlike ChartDirector.
        setColor(color, edgeColor);
    }

    public int getColor() {
        return color;
    }

    public void setStyle(int shadingMethod, int edgeColor, int edgeWidth) {
        this.edgeColor = edgeColor;
    }

    public void setLabelFormat(String format) {
    }

    public TextBox setLabelStyle(String font, double fontSize) {
        labelStyle = new TextBox(0, 0, "", font, fontSize);
        return labelStyle;
    }
}
