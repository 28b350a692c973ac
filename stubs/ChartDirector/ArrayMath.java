/*
 * STAND-IN for ChartDirector.ArrayMath (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

public class ArrayMath {

    private double[] values;

    public ArrayMath(double[] values) {
        this.values = values == null ? new double[0] : values.clone();
    }

    public ArrayMath add(double[] other) {
        for (int i = 0; i < values.length && other != null && i < other.length; i++)
            if (values[i] != Chart.NoValue && other[i] != Chart.NoValue)
                values[i] += other[i];
        return this;
    }

    public ArrayMath sub(double[] other) {
        for (int i = 0; i < values.length && other != null && i < other.length; i++)
            if (values[i] != Chart.NoValue && other[i] != Chart.NoValue)
                values[i] -= other[i];
        return this;
    }

    public double[] result() {
        return values;
    }
}
