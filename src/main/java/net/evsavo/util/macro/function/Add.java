/*
 * Implements the binary '+' operator for macro expressions. compute gathers both operands with
 * collectArguments, then uses the first element of each side to choose numeric addition, string
 * concatenation or date arithmetic. Either side may hold several values. The shorter side's last
 * value is reused, so the result is as long as the longer side. A result with one value is
 * returned bare rather than as a one-element array.
 */
package net.evsavo.util.macro.function;

import java.time.Duration;
import java.time.Period;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The '+' operator.
 */
public class Add extends BinaryFunction {
    public Add() {
        super(3);
    }

    /** {@inheritDoc} */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        // Numbers are added, strings are concatenated, otherwise a number or DateTimeSpan is added to a date.
        Arguments a = collectArguments(topNode, nodeStack, locale, 7, reportProperties);

        // An error found while collecting the operands becomes the operator's result, and nothing
        // is computed.
        if (a.error != null)
            return a.error;

        Object vala = a.lists[0].get(0);
        Object valb = a.lists[1].get(0);

        int na = a.lists[0].size();
        int nb = a.lists[1].size();

        // Only the first elements pick the branch; collectArguments leaves each list of one type,
        // and all text when either side is text.
        if ((vala instanceof Number) && (valb instanceof Number)) {
            // Sizes are broadcast. With na = 3 and nb = 1, rtn has length 3, and Math.min(n, 0)
            // keeps reading b's only value, so that value is added to each of the three left
            // values.
            Number[] rtn = new Number[Math.max(na, nb)];
            for (int n = 0; n < rtn.length; n++) {
                // The report's use.decimal flag is passed to NumberUtils.add, so the report
                // decides the number type of the sum.
                rtn[n] = NumberUtils.add((Number) a.lists[0].get(Math.min(n, na - 1)), (Number) a.lists[1].get(Math.min(n, nb - 1)), reportProperties.getBoolean("use.decimal"));
            }
            // Callers get a plain Number when both sides held one value each, and a Number[]
            // otherwise.
            return (rtn.length == 1) ? rtn[0] : rtn;
        } else if ((vala instanceof String) && (valb instanceof String)) {
            String[] rtn = new String[Math.max(na, nb)];
            for (int n = 0; n < rtn.length; n++) {
                // Left and right strings are joined in that order, pairwise, with the same
                // broadcasting as the numeric branch.
                rtn[n] = (String) a.lists[0].get(Math.min(n, na - 1)) + (String) a.lists[1].get(Math.min(n, nb - 1));
            }
            return (rtn.length == 1) ? rtn[0] : rtn;
        } else {
            // In this branch the left value goes through EvsavoDateTime.tryParse, and the right
            // value is taken as a Number of days or, failing that, cast to DateTimeSpan.
            EvsavoDateTime[] rtn = new EvsavoDateTime[Math.max(na, nb)];
            for (int n = 0; n < rtn.length; n++) {
                EvsavoDateTime baseDate = (EvsavoDateTime)EvsavoDateTime.tryParse(a.lists[0].get(Math.min(n, na - 1)));
                Object add = a.lists[1].get(Math.min(n, nb - 1));

                Duration addSeconds;
                Period addDays;
                if (add instanceof Number) {
                    // A floating point value specifies a number of days (with fraction) that is to be added.
                    long secondOffset = (long)(((Number)add).doubleValue() * 24.0 * 60.0 * 60.0);
                    addSeconds = Duration.ofSeconds(secondOffset);
                    addDays = Period.ZERO;
                } else {
                    DateTimeSpan span = (DateTimeSpan) add;
                    // The span's year, month and day parts form a calendar Period. Its hour,
                    // minute and second parts are summed into a Duration, each truncated to int.
                    addDays = Period.of(span.years.intValue(), span.months.intValue(), span.days.intValue());
                    addSeconds = Duration.ofHours(span.hours.intValue()).plus(Duration.ofMinutes(span.minutes.intValue())).plus(Duration.ofSeconds(span.seconds.intValue()));
                }

                // date and time parts are added separately
                if (!addDays.isZero()) {
                    // The calendar part is applied before the clock part, and a zero part is
                    // skipped entirely.
                    baseDate = baseDate.plus(addDays);
                }
                if (!addSeconds.isZero()) {
                    baseDate = baseDate.plus(addSeconds);
                }

                rtn[n] = baseDate;
            }
            return (rtn.length == 1) ? rtn[0] : rtn;
        }
    }

    /**
     * 	@see Object#toString() 
     */
    @Override
    public String toString() {
        // Gives the operator symbol as it appears in an equation.
        return "+";
    }
}
