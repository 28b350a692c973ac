package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A function to get the hour from a date
 */
public class HourFunction extends Function {

    /**
     * Initializes a new instance of the Hour function.
     */
    public HourFunction() {
        super(1);
        name = "HOUR";
        syntax = "HOUR(date)";
        description = "Returns the hour of the given date/time object.";
        paramCount = 1;
        paramNames = new String[]{"Date/Time"};
        paramDescriptions = new String[]{"is the date/time to extract the hour from."};
        paramTypes = new String[]{"date/time object"};
        category = "Date & Time";
    }

    /**
     * Return true if this function should be re-evaluated after every data item.
     *
     * @return false
     */
    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * Returns the hour of the date/time passed as the first parameter.
     * @return the hour of the date/time.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Exactly one argument is required; more or fewer throws.
        if (children.size() != 1)
            throw new EquationException("Invalid number of parameters for Hour() (need 1; found " + children.size() + ")", 1);

        // first parameter is the date time object
        Object objArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // Only an EvsavoDateTime is accepted. Text, numbers and null throw instead of returning an
        // error value, and the message names the runtime class.
        if (!(objArray instanceof EvsavoDateTime)) {
            Class<?> cls = objArray == null ? null : objArray.getClass();
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (cls == null ? "null" : cls.getName()), 1);
        }

        EvsavoDateTime dateTime = (EvsavoDateTime)objArray;
        // The hour is read at the value's own offset, from 0 to 23, so near midnight it can differ
        // from the UTC hour.
        return dateTime.getOffsetDateTime().getHour();
    }

}
