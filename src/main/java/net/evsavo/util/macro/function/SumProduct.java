/*
 * Implements SUMPRODUCT. Each argument is evaluated into a row of Numbers, and the rows are
 * multiplied together column by column before the products are summed. Array results must all have
 * the same non-zero length, otherwise "#N/A" is returned. Inside a row, text is parsed as a
 * localized number, and any value that cannot be used becomes 0. A call with no arguments returns
 * "#N/A".
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberAccumulator;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Compute the SumProduct
 */
public class SumProduct extends Function {

    public SumProduct() {
        super(1);
        name = "SUMPRODUCT";
        syntax = "SUMPRODUCT(range1,range2,...)";
        description = "Multiplies corresponding components in the given ranges, and returns the sum of those products.";
        paramCount = -255;
        paramNames = new String[]{"Range"};
        paramDescriptions = new String[]{"range1,range2,... are 1 to 255 ranges for which you want the sumProduct."};

        paramTypes = new String[]{"Range"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
            ReportProperties properties) throws EquationException {
        Number[][] array = new Number[this.children.size()][];
        int fixedLen = 0;
        if (this.children.size() == 0) {
            return "#N/A";
        }
        for (int index = 0; index < this.children.size(); index++) {
            Token tok = this.children.get(index);
            // Every child, RangeToken or not, is evaluated so that no row is left null.
            {
                Object v = tok.evaluateArray(topNode, nodeStack, locale, properties);
                if (v instanceof Object[]) {
                    Object[] values = (Object[]) v;
                    Number[] subArray = new Number[values.length];
                    if (values.length == 0) {
                        return "#N/A";
                    }
                    // A length of 0 is already rejected just above, so fixedLen is 0 only while
                    // the first array has not been seen yet. After that it holds that array's
                    // length.
                    if (fixedLen == 0) {
                        fixedLen = values.length;
                    }
                    if (values.length != fixedLen) {
                        return "#N/A";
                    }

                    for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                        Object value = values[valueIndex];
                        if (value instanceof Number) {
                            subArray[valueIndex] = (Number) value;
                        } else if (value instanceof String) {
                            // Sometimes the value can be a textual string, we try to convert it to a number
                            Number num = NumberUtils.parseLocalized((String) value, locale);
                            if (num != null) {
                                subArray[valueIndex] = num;
                            } else {
                                // Text that does not parse as a number, and any other non-number,
                                // becomes 0, so its column adds nothing to the sum.
                                subArray[valueIndex] = 0L;
                            }
                        } else {
                            subArray[valueIndex] = 0L;
                        }
                    }
                    array[index] = subArray;
                } else {
                    // A non-array result is cast to Number and wrapped as a row of one.
                    array[index] = new Number[] { (Number) v };
                }
            }
        }
        NumberAccumulator sum = new NumberAccumulator(0, properties);
        // The number of columns comes from the first row. For [1, 2] and [3, 4] the products are 1
        // × 3 = 3 and 2 × 4 = 8, and the sum returned is 11.
        for (int i = 0; i < array[0].length; i++) {
            NumberAccumulator product = new NumberAccumulator(1, properties);
            for (int j = 0; j < array.length; j++) {
                Number value = array[j][i];
                product.multiply(value);
            }
            sum.add(product.getProduct());
        }
        return sum.getSum();
    }
}
