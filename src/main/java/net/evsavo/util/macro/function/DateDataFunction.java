package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EquationException;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.ExcelDateFormatter;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

public class DateDataFunction extends Function {

    /**
     * Creates a new instance of the DateData token.
     */
    public DateDataFunction() {
        super(1);
        name = "DATEDATA";
        fullName = "DATEDATA(text, input)";
        description = "Returns a date type dataset using the text, using input as the date format.";
        paramCount = 2;
        paramNames = new String[]{"Text", "Text"};
        paramDescriptions = new String[]{"is the data query for which you would like to retrieve data", "is the date format to use (DateTimeFormatter)"};
        paramTypes = new String[]{"text", "text"};
        category = "Database";
    }

    /**
     * These get reevaluated each and every time they are called (they are considered "dynamic").
     */
    @Override
    public boolean isVolatile() {
        return true;
    }

    /**
     * Determine the result value for the date data function.
     *
     * @param topNode  The current position in the data tree.
     * @param nodeStack The stack of data nodes in use.
     * @return the result value; likely a Number, String or an array.
     * @throws net.evsavo.env.EquationException if there was a problem determining the result.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties props) throws EquationException {
        if (children.size() < 2)
            throw new EquationException("Missing parameter for datedata()", 1);

        // This is evaluated outside the try, so the catch below can report the query; a null here
        // throws NullPointerException from x.toString(), which is not wrapped.
        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, props);

        try {
            String selectStatement; // for debugging exceptions
            if (!(x instanceof String))
                throw new DataSourceException("Error getting data from: " + x.toString(), 1);

            selectStatement = (String)x;

            // get data and if we are accessing multiple rows, send back the rows.
            Object[] data;
            // For a variable reference, the evaluated value itself is the single datum; no query
            // is run.
            if( getChild( 0 ) instanceof VariableRef )
                data = new Object[] { selectStatement };
            else
                data = topNode.getEquationData(selectStatement, nodeStack, locale);

            // The format is given in spreadsheet style and converted to a Java pattern. An empty
            // result leaves formatter null, and free-form parsing is used instead.
            String pattern = getChild(1).evaluateScalar(topNode, nodeStack, locale, props).toString();
            pattern = ExcelDateFormatter.toJavaPattern(pattern);

            DateTimeFormatter formatter = StringUtils.isNullOrEmpty(pattern) ? null : DateTimeFormatter.ofPattern(pattern, locale);

            String datetime = null;
            for (int index = 0; index < data.length; index++) {
                // Values that already parse as dates are truncated to midnight UTC, dropping any
                // time of day, e.g. 2020-03-05 14:30 becomes 2020-03-05T00:00Z.
                Object maybeDateTime = EvsavoDateTime.tryParse(data[index]);
                if (maybeDateTime instanceof EvsavoDateTime) {
                    LocalDate localDate = ((EvsavoDateTime)maybeDateTime).getLocalDate();
                    OffsetDateTime odt = localDate.atStartOfDay().atOffset(ZoneOffset.UTC);
                    data[index] = new EvsavoDateTime(odt);
                } else {
                    try {
                        // datetime is kept outside the loop so a parse error can report the
                        // offending text along with its index and pattern.
                        datetime = data[index].toString();
                        if (formatter != null) {
                            // Parsing with an explicit pattern also yields midnight UTC, matching
                            // the branch above.
                            LocalDate localDate = LocalDate.parse(datetime, formatter);
                            OffsetDateTime odt = localDate.atStartOfDay().atOffset(ZoneOffset.UTC);
                            data[index] = new EvsavoDateTime(odt);
                        } else {
                            DebugException2.breakIfDebug();
                            // Without a pattern, a value that fails tryParse is stored as whatever
                            // tryParse returns.
                            data[index] = EvsavoDateTime.tryParse(data[index]);
                        }
                    } catch (DateTimeParseException e) {
                        throw new DataSourceException(String.format("date data(%s[%d]) evaluated (%s,%s) error: %s", x.toString(), index, datetime, pattern, e.getMessage()), 1);
                    }
                }
            }
            // return arrays of size 1 as just that single element.
            return (data.length == 1) ? data[0] : data;

        } catch (DataSourceException ex) {
            throw new EquationException("Problem evaluating DATEDATA function for query: " + x, ex, 4);
        }
    }
}
