/*
 * Computes the inclusive percent rank of the last argument x within the numbers from the other
 * arguments: the share of values below x among the values not equal to x. compute collects and
 * sorts the data, then scans for x and its nearest neighbours. It interpolates between neighbour
 * ranks only when x is absent and lies inside the data's range; every other case uses
 * inclusiveRank on x itself.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class PercentileRankInc extends Function {
    private int tokenCount = 0;

    public PercentileRankInc() {
        super(1);

        name = "PERCENTILERANK.INC";
        syntax = "PERCENTILERANK.INC(number1,number2,...,x)";
        description = "Returns the rank of a value in a data set as a percentage (0..1, inclusive) of the data set.";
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
            throw new EquationException("Missing parameter for PERCENTILE.INC()", 1);
        }
        ArrayList<Double> valuesPrec = new ArrayList<>();
        int ntokens = 0;
        // The last child is x and is left out of the data. Range tokens and non-numbers add
        // nothing, and an error value stops evaluation at once.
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
        Collections.sort(valuesPrec);

        //check for equals
        boolean equals = false;
        double mostleast = -1;
        boolean isleft = true;
        double leastmost = -1;
        boolean isRight = true;
        // This scan relies on the sort above: it stops at the first value not below x. That leaves
        // mostleast as the nearest value below x, with isleft true when there is none.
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
        // The same search from the top end sets leastmost to the nearest value above x, and keeps
        // isRight true when no value is above it.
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

        // Example: data {1,2,4,5} and x = 3 give rank(2) = 1/3 and rank(4) = 2/3, so the result is
        // 1/3 + 1/3 * 0.5 = 0.5.
        if (equals == false && isRight != true && isleft != true) {
            double left = inclusiveRank(valuesPrec, mostleast);
            double right = inclusiveRank(valuesPrec, leastmost);
            return left + (right - left) * (x - mostleast) / (leastmost - mostleast);
        }

        // An x below the smallest value gives 0, and one above the largest gives 1. For x = 2 in
        // {1,2,4,5} the result is 1/3.
        return inclusiveRank(valuesPrec, x);
    }

    /**
     * Counts the values strictly below and strictly above x and ignores those equal to it. If
     * every value equals x, or there are no values, both counts are zero and the double division
     * returns NaN.
     */
    public double inclusiveRank(ArrayList<Double> valuesPrec, double x) {
        int gcount = 0;
        int scount = 0;
        for (int i = 0; i < valuesPrec.size(); i++) {
            if (valuesPrec.get(i) > x) {
                gcount++;
            } else if (valuesPrec.get(i) < x) {
                scount++;
            }
        }
        return ((double) scount / (double) (scount + gcount));
    }


}
