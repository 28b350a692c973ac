package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/**
 * "OFFSETTOTALMINUTES" function: the offset from UTC of a date/time, in minutes.
 */
public class OffsetTotalMinutesFunction extends Function {

    public OffsetTotalMinutesFunction() {
        super(1);
        name = "OFFSETTOTALMINUTES";
        syntax = "OFFSETTOTALMINUTES(date)";
        description = "Returns the offset from UTC of the given date/time, in minutes.";
        paramCount = 1;
        paramNames = new String[]{"Date"};
        paramDescriptions = new String[]{"is the date/time to get the offset of."};
        paramTypes = new String[]{"date/time object"};
        category = "Date & Time";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
                   ReportProperties properties)
            throws EquationException {
        // Exactly one argument is accepted; any other count throws instead of returning an error
        // value.
        if (children.size() != 1)
            throw new EquationException("Invalid number of parameters for OffsetTotalMinutes() (need 1; found " + children.size() + ")",
                    1);

        Object objArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object rtn = getError(objArray);
        if (rtn != null)
            return rtn;
        // Anything but a date/time, including null, throws, and the message names the type found.
        if (!(objArray instanceof EvsavoDateTime))
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " +
                    (objArray == null ? "null" : objArray.getClass().getName()), 1);

        // Integer division truncates toward zero: an offset of -00:30:30 is -1830 seconds and
        // gives -30, not -31.
        EvsavoDateTime dateTime = (EvsavoDateTime) objArray;
        // East of UTC is positive: +05:30 gives 330.
        return dateTime.getOffsetDateTime().getOffset().getTotalSeconds() / 60;
    }
}
