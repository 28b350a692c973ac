package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.value.CellValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Converts Year, Month, Date to a DateTimeSpan instance.
 */
public class DateSpanFunction extends Function {

    /**
     * Creates a new instance of DateSpanFunction.
     */
    public DateSpanFunction() {
        super(1);
        name = "DATESPAN";
        fullName = "DATESPAN(years,months,days)";
        description = "Can be added to a date to offset it.";
        paramCount = 3;
        paramNames = new String[]{"Years", "Months", "Days"};
        paramDescriptions = new String[]{"is the number of years to offset.", "is the number of months to offset.", "is the number of days to offset."};
        paramTypes = new String[]{"number", "number", "number"};
        category = "Date & Time";
    }

    /**
     * This is not a factory function - we actually want a separate instance of this token type
     * per instance.
     *
     * @return <code>false</code> - this is not a factory function - we actually want a separate instance of this token type
     *         per instance.
     */
    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * Determine the result value for the DATESPAN function.
     *
     * @param topNode  The current position in the data tree.
     * @param nodeStack The stack of data nodes in use.
     * @return the finalized DateTimeSpan instance.
     * @throws net.evsavo.env.EquationException if there was a problem determining the result.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties props) throws EquationException {
        // All three parts are required, even though a span may be zero in every field.
        if (children.size() != 3)
            throw new EquationException("Invalid number of parameters for DATESPAN() (need 3; found " + children.size() + ")", 1);

        Number years;
        Number months;
        Number days;

        Object objectYearArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, props);
        // The first argument that is not a number returns its CellValue error, and the later
        // arguments are never evaluated.
        CellValue yearParam = CellValue.of(objectYearArray);
        if (yearParam.getNumber() != null) {
            years = yearParam.getNumber();
        } else {
            return yearParam.getError();
        }

        Object objectMonthArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, props);
        CellValue monthParam = CellValue.of(objectMonthArray);
        if (monthParam.getNumber() != null) {
            months = monthParam.getNumber();
        } else {
            return monthParam.getError();
        }

        Object objectDayArray = getChild(2).evaluateScalar(topNode, nodeStack, locale, props);
        CellValue dayParam = CellValue.of(objectDayArray);
        if (dayParam.getNumber() != null) {
            days = dayParam.getNumber();
        } else {
            return dayParam.getError();
        }

        // Time parts are always zero; DATESPAN offsets only by years, months and days.
        return new DateTimeSpan(years, months, days, 0, 0, 0);
    }
}
