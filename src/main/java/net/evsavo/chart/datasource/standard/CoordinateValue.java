/*
 * Holds one chart coordinate as a type code and a raw value, converting the value on request to a
 * string, number, double, long or date.
 */
package net.evsavo.chart.datasource.standard;

import net.evsavo.chart.datasource.IChartCoordinateValue;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.datetime.EvsavoDateTime;

public class CoordinateValue implements IChartCoordinateValue {
    int type;
    Object value;

    public CoordinateValue(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public Object getObject() {
        return value;
    }

    public String getString() throws IllegalOperationException {
        return value.toString();
    }

    /**
     * A stored Number is returned as is, a null or empty string gives 0.0, and any other value is
     * cast to String and parsed, so "2.5" yields 2.5.
     */
    public Number getNumber() throws IllegalOperationException {
        if (value instanceof Number)
            return (Number) value;
        if (value == null || ((String) value).isEmpty())
            return 0.0;
        return Double.valueOf((String) value);
    }

    public double getDouble() throws IllegalOperationException {
        return getNumber().doubleValue();
    }

    /**
     * Goes through getNumber and truncates, so a stored "2.7" returns 2.
     */
    public long getLong() throws IllegalOperationException {
        return getNumber().longValue();
    }

    public EvsavoDateTime getDate() throws IllegalOperationException {
        // The cast throws ClassCastException for any value that is not a EvsavoDateTime.
        return (EvsavoDateTime) value;
    }
}
