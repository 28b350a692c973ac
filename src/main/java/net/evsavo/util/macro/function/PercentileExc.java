/*
 * Computes the exclusive percentile of the numbers in every argument except the last, which
 * supplies k. compute gathers numbers from the non-range children into a list and sorts it. It
 * then reads k and interpolates linearly between the two sorted values around rank k * (n + 1).
 * The result is a double or an error string, and too few arguments throw EquationException.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class PercentileExc extends Function {
    private int tokenCount = 0;

    public PercentileExc() {
        super(1);

        name = "PERCENTILE.EXC";
        syntax = "PERCENTILE.EXC(number1,number2,...,k)";
        description = "Returns the k-th percentile of values in a range, where k is in the range 0..1, exclusive.";
        paramCount = -255;
        paramNames = new String[]{"Number", "Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments.", "The percentile value in the range 0..1, exclusive."};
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

    /**
     * Returns the percentile value interpolated at rank k times (count + 1), with k strictly
     * between 0 and 1.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() < 2) {
            throw new EquationException("Missing parameter for PERCENTILE.EXC()", 1);
        }
        ArrayList<Double> valuesPrec = new ArrayList<>();
        int ntokens = 0;
        // The loop stops one short of the end because the last child is k, not data. Range tokens
        // are skipped, non-numeric values are dropped, and the first error value found is returned
        // at once.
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
        Collections.sort(valuesPrec);
        double rank;
        Object obj = getChild(children.size() - 1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (!(obj instanceof Number)) {
            return "#VALUE!";
        }
        double k = ((Number) obj).doubleValue();
        if (k <= 0 || k >= 1) {
            return "#NUM!";
        }
        // Example: five values and k = 0.5 give rank 0.5 * 6 = 3.0. A rank outside 1..count
        // cannot be interpolated.
        int n = valuesPrec.size();
        rank = k * (n + 1);
        // This check also covers an empty list: with n = 0 the rank is just k, which is below 1,
        // so get is never called on an empty list.
        if (rank < 1 || rank > n) {
            return "#NUM!";
        }
        // Since rank lies between 1 and n, lower - 1 is always a valid index. Example: data
        // {1,2,3,4} and k = 0.3 give rank 1.2... no, rank 1.5, lower 1, and result 1 + 0.5 * (2 -
        // 1) = 1.5.
        int lower = (int) Math.floor(rank);
        double result = valuesPrec.get(lower - 1);
        // When rank equals n exactly there is no next value, so the largest value is returned
        // unchanged.
        if (lower < n) {
            result += (rank - lower) * (valuesPrec.get(lower) - result);
        }
        return result;
    }
}
