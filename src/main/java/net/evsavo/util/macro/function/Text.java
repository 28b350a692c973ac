/*
 * Implements TEXT, which formats a value using a format string. If no locale is passed in, the
 * locale is taken from the "report.locale" property, and failing that from the JVM default. The
 * value is evaluated and wrapped in a CellValue. If it has an object, the format argument is
 * evaluated next, and the value is formatted through ValueFormatter. When the value or the format
 * is not usable, the matching CellValue's error is returned instead.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.ValueFormatter;
import net.evsavo.util.value.CellValue;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Compute the Text
 */
public class Text extends Function {

    public Text() {
        super(1);
        this.name = "TEXT";
        syntax = this.name + "(value, formatting)";
        description = "Converts a numeric or date value to text and lets you specify the display formatting by using " +
                "special format strings.";
        paramNames = new String[]{"value", "formatting"};
        paramDescriptions = new String[]{"A numeric or date value, a formula that evaluates to a numeric value, or a reference " +
                "to a cell containing a numeric value."
                , "A numeric/date format as a text string enclosed in quotation marks, for example \"m/d/yyyy\" or \"#,##0.00\"."};
        paramTypes = new String[]{"any", "text"};
        paramCount = paramNames.length;
        category = "Text";
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
            throws EquationException {
        // fall back to the report locale, then the default locale
        if (locale == null)
            locale = EvsavoReports.loadLocale(properties.getString("report.locale"));
        if (locale == null)
            locale = Locale.getDefault();

        int numberOfParameters = childCount();

        // Two arguments are expected, and both are checked for here.
        if (numberOfParameters < paramCount) {
            // The formatting parameter is required
            throw new EquationException("Missing parameter for " + this.name + "()", 1);
        }

        // The value is evaluated before the format, and the format is only evaluated when the
        // value yields an object.
        Object param = this.getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        CellValue objectParam = CellValue.of(param);
        if (objectParam.getObject() != null) {
            Object data = objectParam.getObject();

            param = this.getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
            // A format that reads as a number, such as "0.00", is taken as written, as SEARCH does.
            if (param instanceof Number)
                param = SearchFunction.getTokenText(this.getChild(1), topNode, nodeStack, locale);
            CellValue stringParam = CellValue.of(param);
            // When the format yields no string, the error from the format's CellValue is returned
            // instead of formatted text.
            if (stringParam.getString() != null) {
                String format = stringParam.getString();
                return ValueFormatter.formatValue(format, data, locale).getText();
            }
            return stringParam.getError();
        }
        return objectParam.getError();
    }
}
