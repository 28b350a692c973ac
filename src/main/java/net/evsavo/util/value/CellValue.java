/*
 * Wraps one cell value and hands it out through typed getters, each of which returns null when the
 * type does not match. Each failed check records an error code in the error field: #N/A for a
 * missing value, and #VALUE! where a string or plain object has the wrong type. The field is never
 * cleared, so getError reports the last failure even after a later getter succeeds.
 */
package net.evsavo.util.value;

import java.math.BigDecimal;
import java.util.Date;

import net.evsavo.util.datetime.EvsavoDateTime;

public class CellValue {

    private Object value;
    private Object error;

    private CellValue(Object value) {
        this.value = value;
    }

    public static CellValue of(Object value) {
        return new CellValue(value);
    }

    public Object getError() {
        return this.error;
    }

    public Number getNumber() {
        if(!isNumber()) {
            return null;
        }
        return (Number)value;
    }

    public Integer getInteger() {
        if(!isInteger()) {
            return null;
        }
        return (Integer)value;
    }

    public BigDecimal getDecimal() {
        if(!isDecimal()) {
            return null;
        }
        return (BigDecimal)value;
    }

    public String getString() {
        if(!isString()) {
            return null;
        }
        return (String)value;
    }

    public Object getObject() {
        if(!isValid()) {
            return null;
        }
        return value;
    }

    private boolean isNumber() {
        // A wrong type gives #N/A here, unlike isString, which tells a null apart from a wrong
        // type.
        if(value == null || !(value instanceof Number)) {
            error = "#N/A";
            return false;
        }
        return true;
    }

    private boolean isInteger() {
        if(value == null || !(value instanceof Integer)) {
            error = "#N/A";
            return false;
        }
        return true;
    }

    private boolean isDecimal() {
        if(value == null || !(value instanceof BigDecimal)) {
            error = "#N/A";
            return false;
        }
        return true;
    }

    private boolean isString() {
        if(value == null) {
            error = "#N/A";
            return false;
        }
        if(!(value instanceof String)) {
            error = "#VALUE!";
            return false;
        }
        return true;
    }

    private boolean isValid() {
        if(value == null) {
            error = "#N/A";
            return false;
        }
        // Only numbers, Dates and EvsavoDateTime values pass, so a String value makes getObject
        // return null and record #VALUE!.
        if(!(value instanceof Number) && !(value instanceof Date) && !(value instanceof EvsavoDateTime)) {
            error = "#VALUE!";
            return false;
        }
        return true;
    }

}
