/*
 * Computes the exclusive percent rank of the last argument x within the numbers from the other
 * arguments. compute collects and sorts the numbers, then two scans find whether x occurs and
 * which data values are its nearest neighbours below and above. If x is present, exclusiveRank
 * ranks it directly. If x is absent but lies between two data values, the result is interpolated
 * between their ranks; any other case gives "#N/A".
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class PercentileRankExc extends Function {
    private int tokenCount = 0;

    public PercentileRankExc() {
        super(1);

        name = "PERCENTILERANK.EXC";
        syntax = "PERCENTILERANK.EXC(number1,number2,...,x)";
        description = "Returns the rank of a value in a data set as a percentage (0..1, exclusive) of the data set.";
        paramCount = -255;
        paramNames = new String[]{"Number", "Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments.", "The value for which you want to know the rank."};
        paramTypes = new String[]{"number", "number"};
        category = "Statistical";
    }

    /**
     * Any function that gets affected by other events in the system is volatile (eg |Rand| will return different
     * results even if you type in the same equation).
     *
     * @return true if volatile.
     */
    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() < 2) {
            throw new EquationException("Missing parameter for PERCENTILE.EXC()", 1);
        }
        ArrayList<Double> valuesPrec = new ArrayList<>();
        int ntokens = 0;
        // The last child is x, so only the others supply data. Range tokens and non-numeric values
        // add nothing, and the first error value is returned before x is read.
        for (int index = 0; index < children.size() - 1; index++) {
            Token tok = children.get(index);
            if (!(tok instanceof RangeToken)) {
                Object[] values = tok.evaluateArray(topNode, nodeStack, locale, properties);
                for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                    Object value = values[valueIndex];
                    Object rtn = getError(value);
                    if (rtn != null) {
                        return rtn;
                    }

                    if (value instanceof Number) {
                        valuesPrec.add(((Number) value).doubleValue());
                        ntokens++;
                    }
                }
            }
        }
        double x;
        Object obj = getChild(children.size() - 1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (!(obj instanceof Number)) {
            return new Object[]{"#VALUE!"};
        }
        x = ((Number) obj).doubleValue();
        // Sorting must come before both scans, because each scan stops at the first value not
        // strictly on its side of x and so depends on ascending order.
        Collections.sort(valuesPrec);

        //check for equals
        boolean equals = false;
        double mostleast = -1;
        boolean isleft = true;
        double leastmost = -1;
        boolean isRight = true;
        // After this scan mostleast holds the largest value below x. isleft stays true if no value
        // is below x.
        for (int i = 0; i < valuesPrec.size(); i++) {
            if (valuesPrec.get(i) < x) {
                mostleast = valuesPrec.get(i);
                isleft = false;
            } else if (valuesPrec.get(i) == x) {
                equals = true;
                break;
            } else {
                break;
            }
        }
        // Mirrors the first scan from the top end: leastmost becomes the smallest value above x,
        // and isRight stays true if no value is above it.
        for (int i = valuesPrec.size() - 1; i >= 0; i--) {
            if (valuesPrec.get(i) > x) {
                leastmost = valuesPrec.get(i);
                isRight = false;
            } else if (valuesPrec.get(i) == x) {
                equals = true;
                break;
            } else {
                break;
            }
        }

        if (equals == true) {
            return exclusiveRank(valuesPrec, x);
        }
        // Both flags being false means x lies strictly between the smallest and largest values.
        // Both neighbours then exist, and leastmost - mostleast is positive.
        if (isRight != true && isleft != true) {
            double left = exclusiveRank(valuesPrec, mostleast);
            double right = exclusiveRank(valuesPrec, leastmost);
            // Example: data {1,2,4,5} and x = 3: rank(2) = 2/5 = 0.4, rank(4) = 3/5 = 0.6, giving
            // 0.4 + 0.2 * 0.5 = 0.5.
            return left + ((right - left) * (x - mostleast) / (leastmost - mostleast));
        }

        // Reached when x is below the smallest value, above the largest, or the list is empty.
        return "#N/A";
    }

    /**
     * Returns (below + 1) / (below + above + 2), the rank of x over n + 1. Values equal to x count
     * on neither side, so duplicates of x do not change the result.
     */
    public double exclusiveRank(ArrayList<Double> valuesPrec, double x) {
        // Example with duplicates: data {1,2,2,5} and x = 2 give scount 1 and gcount 1, so the
        // rank is 2 / 4 = 0.5. The denominator is at least 2, so it is never zero.
        int gcount = 0;
        int scount = 0;
        for (int i = 0; i < valuesPrec.size(); i++) {
            if (valuesPrec.get(i) > x) {
                gcount++;
            } else if (valuesPrec.get(i) < x) {
                scount++;
            }
        }
        return ((double) (scount + 1) / (double) (scount + gcount + 2));
    }

}
