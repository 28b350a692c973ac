package net.evsavo.util.macro.function;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A constant value in the equation.
 */
public class NumberLiteral extends Expression {

    public String text;
    double value;


    public NumberLiteral(Double val) {
        this.value = val;
    }

    public NumberLiteral(String val, String inputFormat) {
        this.text = val;
        // A null or empty format means plain Double.parseDouble, which throws on bad text.
        if (inputFormat == null || inputFormat.isEmpty()) {
            this.value = Double.parseDouble(val);
        } else {
            this.value = parseWithFormat(val, inputFormat);
        }
    }


    /**
     * Parses the input string using the input format as a number.  The input format has no support for
     * currency digits, percentages, etc; only the decimal and grouping separators are auto-detected.
     * @param val The input string; for example, "3,1415.92"
     * @param inputFormat The input format; for example "#,#0.00" would be interpreted as the number format
     *                    using the structure "(DDD)*(GGGd)?DDD.(DDDDD)*" where D is a digit, G is a grouping separator ','
     *                    and d is a decimal separator '.'
     * @return The resulting double value as parsed by `DecimalFormat`.  If any parsing exceptions occur
     * then the double value is parsed as specified in the constructor, with no format.
     */
    public double parseWithFormat(String val, String inputFormat) {
        DecimalFormat decimalFormat = new DecimalFormat();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        Character thousandsSeparator = null;
        Character decimalSeparator = null;

        for (char currentChar : inputFormat.toCharArray()) {
            // The first non-digit, non-'#' character is taken as the grouping separator and the
            // second as the decimal separator; any after that are ignored.
            if (!Character.isDigit(currentChar) && currentChar != '#') {
                if (thousandsSeparator == null) {
                    thousandsSeparator = currentChar;
                } else if (decimalSeparator == null) {
                    decimalSeparator = currentChar;
                }
            }
        }

        // With only one separator in the format, it is treated as a decimal point, so "5,000" with
        // format "#,###" parses as 5.0.
        if (decimalSeparator == null && thousandsSeparator != null) { // Special case so that 5,000 is just parsed as 5.000
            otherSymbols.setDecimalSeparator(thousandsSeparator);
        } else if (decimalSeparator != null) {    // Else (3,100.21) is properly parsed and (3.100,21) can also be parsed
            otherSymbols.setGroupingSeparator(thousandsSeparator);
            otherSymbols.setDecimalSeparator(decimalSeparator);
        }


        decimalFormat.setDecimalFormatSymbols(otherSymbols);
        try {
            return decimalFormat.parse(val).doubleValue();
        } catch (Exception e) {
            // Fallback parse without the format; it throws NumberFormatException if the text is
            // not a plain number either.
            return Double.parseDouble(val);
        }
    }

    @Override
    public void negate() {
        value = -value;
    }

    @Override
    public boolean isNumeric() {
        return true;
    }

    @Override
    public Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) {
        // The original text is returned only when it was kept, which the Double constructor never
        // does.
        if (getUseStringValue() && text != null)
            return new Object[] {text};
        else
            return new Object[] {value};
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }
}
