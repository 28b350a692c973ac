/*
 * Holds six numeric offsets, years through seconds, in public mutable fields; DATESPAN builds one
 * with hours, minutes and seconds set to zero.
 */
package net.evsavo.util.macro.function;

public class DateTimeSpan {
    public Number years;
    public Number months;
    public Number days;
    public Number hours;
    public Number minutes;
    public Number seconds;

    public DateTimeSpan(Number years, Number months, Number days, Number hours, Number minutes, Number seconds) {
        this.years = years;
        this.months = months;
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     * Prints the six fields in order, with a null field shown as null, e.g.
     * {DATETIMESPAN:1,2,3,0,0,0}.
     */
    @Override public String toString() {
        return "{DATETIMESPAN:" + years + "," + months + "," + days + "," + hours + "," + minutes + "," + seconds + "}";
    }
}
