/*
 * Expands a start and end bound into every value from start up to end inclusive, moving by an
 * optional step. Whole-number bounds give an array of Long, other numeric bounds give Double, and
 * two dates give EvsavoDateTime values advanced by a calendar unit. The step argument is evaluated
 * first, then both bounds. The unit argument is read only on the date path, so a fourth argument
 * is never evaluated for numeric bounds.
 */
package net.evsavo.util.macro.function;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The WFC Range Array function.
 */
public class RangeArrayFunction extends Function {
    public RangeArrayFunction() {
        super(1);
        name = "RANGEARRAY";
        syntax = "RANGEARRAY(start,end,[step],[unit])";
        description = "Returns an array of objects defined by the passed in range.";
        paramCount = -255;

        paramNames = new String[]{"Object", "Object", "Object", "text"};
        paramDescriptions = new String[]{"The start of the range to create. Number or date.",
                "The end of the range to create. Number or date.",
                "The step between start and end (default 1).",
                "days, weeks, months, quarters, years"
        };
        // numbers or dates
        paramTypes = new String[]{"Object", "Object", "Object", "text"};
        category = "Custom";
        returnsArray = true;
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    /**
     * Requires two to four arguments; the step defaults to 1 and the unit to days, and the result
     * is an array of Long, Double or EvsavoDateTime depending on the bounds.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if ((children.size() < 2) || (4 < children.size()))
            throw new EquationException("Missing parameter for RangeArray()", 1);

        // The step defaults to 1 and is converted separately on each path. A fractional step is
        // cut to a whole number on the whole-number and date paths, so 2.9 becomes 2.
        Number step = 1;
        if (children.size() > 2) {
            Object num = getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);
            if (!(num instanceof Number))
                throw new EquationException("the step parameter must be a number.", 2);
            step = (Number) num;
        }
        Object start = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object end = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        // A Long start with a Double end, or any bound that is not a whole-number type, takes the
        // Double branch.
        if ((start instanceof Number) && (end instanceof Number)) {
            Number _start = (Number) start;
            Number _end = (Number) end;
            if (net.evsavo.util.number.NumberUtils.isIntegerType(_start) && net.evsavo.util.number.NumberUtils.isIntegerType(_end)) {
                long lStep = step.longValue();
                // A step of zero or less is rejected only when the range has values. If start is
                // after end, the loop never runs and an empty Long array is returned, whatever the
                // step.
                if (lStep <= 0 && _start.longValue() <= _end.longValue())
                    throw new EquationException("the step parameter must be greater than zero.", 2);
                ArrayList<Long> arr = new ArrayList<Long>();
                // For example, start 1, end 10, step 3 gives 1, 4, 7, 10; with end 9 it gives 1,
                // 4, 7.
                for (long num = _start.longValue(); num <= _end.longValue(); num += lStep) {
                    arr.add(num);
                    // Stops before num + lStep would pass Long.MAX_VALUE. Past that point the sum
                    // would wrap to a negative number, which still meets the loop test, so the
                    // loop would never end.
                    if (num > Long.MAX_VALUE - lStep)
                        break;
                }
                return arr.toArray(new Long[arr.size()]);
            } else {
                double dStep = step.doubleValue();
                // The negated test also rejects a NaN step, since no comparison with zero holds
                // for NaN.
                if (!(dStep > 0) && _start.doubleValue() <= _end.doubleValue())
                    throw new EquationException("the step parameter must be greater than zero.", 2);
                ArrayList<Double> arr = new ArrayList<Double>();
                for (double num = _start.doubleValue(); num <= _end.doubleValue(); num += dStep) {
                    // If the step is so small next to num that adding it leaves num unchanged, the
                    // loop could never move on, so it fails instead. For example, start 0, end 1,
                    // step 0.25 gives 0.0, 0.25, 0.5, 0.75, 1.0.
                    if (num + dStep == num)
                        throw new EquationException("the step parameter is too small for the range.", 2);
                    arr.add(num);
                }
                return arr.toArray(new Double[arr.size()]);
            }
        }
        // Dates are wrapped only when both bounds are Dates, so one Date with one EvsavoDateTime
        // fails the check below.
        if ((start instanceof Date) && (end instanceof Date)) {
            net.evsavo.env.DebugException2.breakIfDebug();
            start = new EvsavoDateTime((Date) start);
            end = new EvsavoDateTime((Date) end);
        }
        if (!((start instanceof EvsavoDateTime) && (end instanceof EvsavoDateTime)))
            throw new EquationException("start & end parameters must both be numbers or both be dates.", 2);

        String units = "days";
        if (children.size() >= 4) {
            Object data = getChild(3).evaluateScalar(topNode, nodeStack, locale, properties);
            if (!(data instanceof String))
                throw new EquationException("the units parameter must be a string.", 2);
            units = (String) data;
        }
        EvsavoDateTime _start = (EvsavoDateTime) start;
        EvsavoDateTime _end = (EvsavoDateTime) end;
        ArrayList<EvsavoDateTime> arr2 = new ArrayList<EvsavoDateTime>();
        ZonedDateTime zdtStart = _start.getZonedDateTime();
        ZonedDateTime zdtEnd = _end.getZonedDateTime();
        // Cut to int, so a step of 0.5 becomes 0 and is rejected unless start is after end.
        int iStep = step.intValue();
        if (iStep <= 0 && zdtStart.compareTo(zdtEnd) <= 0)
            throw new EquationException("the step parameter must be greater than zero.", 2);
        // The unit is checked only after the first value is added. An unknown unit therefore
        // throws once the loop runs, but is never checked when start is after end, which returns
        // an empty array.
        while (zdtStart.compareTo(zdtEnd) <= 0) {
            arr2.add(new EvsavoDateTime(zdtStart));
            // plusMonths and plusYears clamp to the last valid day. One month on from January 31
            // gives February 28 or 29, and later steps go on from that day.
            if ("days".equals(units))
                zdtStart = zdtStart.plusDays(iStep);
            else if ("weeks".equals(units))
                zdtStart = zdtStart.plusDays(iStep * 7);
            else if ("months".equals(units))
                zdtStart = zdtStart.plusMonths(iStep);
            else if ("quarters".equals(units))
                zdtStart = zdtStart.plusMonths(iStep * 3);
            else if ("years".equals(units))
                zdtStart = zdtStart.plusYears(iStep);
            else
                throw new EquationException("the units parameter must be the value days, weeks, months, quarters, or years.", 2);
        }
        return arr2.toArray(new EvsavoDateTime[arr2.size()]);
    }
}
