/*
 * STAND-IN for ChartDirector.Axis (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {

    private final XYChart chart;
    /** true for the x axes (category axes), false for the y (value) axes. */
    private final boolean xAxis;
    private final boolean secondary;

    private String[] labels;
    private double lower = Double.NaN, upper = Double.NaN, majorTick = Double.NaN;
    private boolean dateScale;
    private String labelFormat;
    private int width = 1;
    private TextBox labelStyle;
    private final Map<Double, String> extraLabels = new LinkedHashMap<>();

    Axis(XYChart chart, boolean xAxis, boolean secondary) {
        this.chart = chart;
        this.xAxis = xAxis;
        this.secondary = secondary;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public void setLabels2(double[] values) {
        if (values == null) {
            labels = null;
            return;
        }
        labels = new String[values.length];
        for (int i = 0; i < values.length; i++)
            labels[i] = formatValue(values[i]);
    }

    public void setLabels2(Date[] dates) {
        if (dates == null) {
            labels = null;
            return;
        }
        labels = new String[dates.length];
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy");
        for (int i = 0; i < dates.length; i++)
            labels[i] = dates[i] == null ? "" : f.format(dates[i]);
    }

    public String[] getLabels() {
        return labels;
    }

    public void setLinearScale(double lower, double upper, double majorTick, double minorTick) {
        this.lower = lower;
        this.upper = upper;
        this.majorTick = majorTick;
        this.dateScale = false;
    }

    public void setLinearScale(double lower, double upper, double majorTick) {
        setLinearScale(lower, upper, majorTick, Double.NaN);
    }

    public void setDateScale(Date start, Date end, double majorTickSeconds, double minorTickSeconds) {
        setLinearScale(Chart.CTime(start), Chart.CTime(end), majorTickSeconds, minorTickSeconds);
        dateScale = true;
    }

    public void setLabelFormat(String format) {
        this.labelFormat = format;
    }

    public TextBox setLabelStyle(String font, double fontSize, int fontColor, int fontAngle) {
        labelStyle = new TextBox(0, 0, "", font, fontSize);
        labelStyle.setFontColor(fontColor);
        labelStyle.setFontAngle(fontAngle);
        return labelStyle;
    }

    public TextBox setLabelStyle(String font, double fontSize) {
        labelStyle = new TextBox(0, 0, "", font, fontSize);
        return labelStyle;
    }

    /**
     * Label gap, tick offset, colors and tick widths and lengths are ignored in this stub;
     * ChartDirector applies them when it draws the axis.
     */
    public void setLabelGap(int gap) {
    }

    public void setTickOffset(double offset) {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getThickness() {
        return width;
    }

    public void setColors(int axisColor, int labelColor, int titleColor, int tickColor) {
    }

    public void setTickColor(int majorTickColor, int minorTickColor) {
    }

    public void setTickWidth(int majorTickWidth, int minorTickWidth) {
    }

    public void setTickLength2(int majorTickLength, int minorTickLength) {
    }

    public TextBox addLabel(double pos, String label) {
        extraLabels.put(pos, label);
        return new TextBox(0, 0, label, null, 8);
    }

    private boolean isCategory() {
        return labels != null && Double.isNaN(lower);
    }

    private void autoScale() {
        if (!Double.isNaN(lower) && !Double.isNaN(upper) && !Double.isNaN(majorTick))
            return;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (Layer layer : chart.getLayers()) {
            if (xAxis) {
                if (layer.getXData() != null) {
                    for (double v : layer.getXData())
                        if (v != Chart.NoValue) {
                            min = Math.min(min, v);
                            max = Math.max(max, v);
                        }
                } else if (layer.pointCount() > 0) {
                    min = Math.min(min, 0);
                    max = Math.max(max, layer.pointCount() - 1);
                }
            } else if (layer.useYAxis2 == secondary) {
                double[] r = layer.valueRange();
                if (r != null) {
                    min = Math.min(min, r[0]);
                    max = Math.max(max, r[1]);
                }
            }
        }
        if (min > max) {
            min = 0;
            max = xAxis ? 0 : 1;
        }
        if (!xAxis) {
            if (min > 0)
                min = 0;
            if (max < 0)
                max = 0;
        }
        if (min == max)
            max = min + 1;
        double step = Double.isNaN(majorTick) ? niceStep((max - min) / 5) : majorTick;
        lower = Double.isNaN(lower) ? Math.floor(min / step) * step : lower;
        upper = Double.isNaN(upper) ? Math.ceil(max / step) * step : upper;
        majorTick = step;
    }

    private static double niceStep(double raw) {
        if (raw <= 0)
            return 1;
        double exp = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / exp;
        double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
        return nice * exp;
    }

    /** The tick positions: category indexes, or values of the scale. */
    public double[] getTicks() {
        List<Double> ticks = new ArrayList<>();
        if (isCategory()) {
            for (int i = 0; i < labels.length; i++)
                ticks.add((double) i);
        } else {
            autoScale();
            if (majorTick > 0 && upper >= lower) {
                int n = (int) Math.floor((upper - lower) / majorTick + 1e-9);
                for (int i = 0; i <= n && i < 10000; i++)
                    ticks.add(lower + i * majorTick);
            }
        }
        double[] result = new double[ticks.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ticks.get(i);
        return result;
    }

    public String getLabel(double pos) {
        if (extraLabels.containsKey(pos))
            return extraLabels.get(pos);
        if (isCategory()) {
            int i = (int) Math.round(pos);
            return i >= 0 && i < labels.length ? labels[i] : null;
        }
        if (dateScale)
            return new SimpleDateFormat("MM/dd/yyyy").format(Chart.NTime(pos));
        return formatValue(pos);
    }

    private String formatValue(double v) {
        String fmt = labelFormat;
        String body = null;
        if (fmt != null) {
            int s = fmt.indexOf("{value");
            int e = s < 0 ? -1 : fmt.indexOf('}', s);
            if (s >= 0 && e > s) {
                String spec = fmt.substring(s + 6, e);
                int decimals = -1;
                if (spec.startsWith("|")) {
                    try {
                        decimals = Integer.parseInt(spec.substring(1).replaceAll("[^0-9].*$", ""));
                    } catch (NumberFormatException ignore) {
                        decimals = -1;
                    }
                }
                body = fmt.substring(0, s) + plain(v, decimals) + fmt.substring(e + 1);
            } else {
                body = fmt;
            }
        }
        return body == null ? plain(v, -1) : body;
    }

    private static String plain(double v, int decimals) {
        if (decimals >= 0) {
            StringBuilder p = new StringBuilder("0");
            if (decimals > 0)
                p.append('.').append("0".repeat(decimals));
            return new DecimalFormat(p.toString()).format(v);
        }
        return new DecimalFormat("0.##########").format(v);
    }

    public double getMinValue() {
        if (isCategory())
            return 0;
        autoScale();
        return lower;
    }

    public double getMaxValue() {
        if (isCategory())
            return labels.length - 1;
        autoScale();
        return upper;
    }

    /** Whether this axis runs left to right in the plot area. */
    private boolean isHorizontal() {
        return xAxis != chart.isSwapXY();
    }

    /** Pixel coordinate of a value on this axis. */
    public int getCoor(double value) {
        PlotArea pa = chart.getPlotArea();
        double frac;
        if (isCategory()) {
            int n = Math.max(1, labels.length);
            frac = (value + 0.5) / n;
        } else {
            autoScale();
            frac = upper == lower ? 0 : (value - lower) / (upper - lower);
        }
        if (isHorizontal())
            return (int) Math.round(pa.getLeftX() + frac * pa.getWidth());
        return (int) Math.round(pa.getBottomY() - frac * pa.getHeight());
    }

    /** x pixel position of the axis line (for vertical axes). */
    public int getX() {
        PlotArea pa = chart.getPlotArea();
        return secondary ? pa.getRightX() : pa.getLeftX();
    }

    /** y pixel position of the axis line (for horizontal axes). */
    public int getY() {
        PlotArea pa = chart.getPlotArea();
        return secondary ? pa.getTopY() : pa.getBottomY();
    }

    private String title;

    public TextBox setTitle(String text) {
        this.title = text;
        return new TextBox(0, 0, text, null, 8);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Ignored in this stub; ChartDirector draws a mark line across the plot area at the value.
     */
    public void addMark(double value, int color) {
    }

    public void setMargin(int topMargin) {
        setMargin(topMargin, 0);
    }

    /**
     * Ignored in this stub, so getCoor spans the whole plot area; ChartDirector keeps these
     * margins free at the axis ends.
     */
    public void setMargin(int topMargin, int bottomMargin) {
    }

    public void setIndent(boolean indent) {
    }

    /**
     * Ignored in this stub: autoScale always rounds both ends out to a major tick, while
     * ChartDirector lets the caller turn that rounding off.
     */
    public void setRounding(boolean roundMin, boolean roundMax) {
    }

    /**
     * Ignored in this stub; ChartDirector widens the automatic scale by these ratios at top and
     * bottom.
     */
    public void setAutoScale(double topExtension, double bottomExtension) {
    }

    /** Back to an automatic scale from the data. */
    public void setLinearScale3() {
        lower = upper = majorTick = Double.NaN;
        dateScale = false;
    }
}
