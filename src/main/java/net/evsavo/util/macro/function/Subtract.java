/*
 * Implements the binary minus operator for both numbers and dates. Both operands are collected as
 * lists, and shorter lists are stretched by reusing their last element, so the result has as many
 * entries as the longer list. If both first elements are numbers, the operands are subtracted
 * pairwise. Otherwise each left value is parsed as a date and moved back by a number of days or by
 * a DateTimeSpan such as the one TIMESPAN builds. A result of one element is returned bare instead
 * of as an array.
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
 * A - a binary function.
 */
public class Subtract extends BinaryFunction {
    public Subtract() {
        super(3);
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
            ReportProperties properties) throws EquationException {
        BinaryFunction.Arguments args = collectArguments(topNode, nodeStack, locale, 5, properties);
        if (args.error != null) {
            return args.error;
        }

        int xNumArgs = args.lists[0].size();
        int yNumArgs = args.lists[1].size();

        // Only the first element of each list decides whether the number branch or the date branch
        // is used, so later elements are cast on that assumption.
        Object x = args.lists[0].get(0);
        Object y1 = args.lists[1].get(0);

        if (x instanceof Number && y1 instanceof Number) {
            // minus works with numbers ...

            Number[] argsAdded = new Number[Math.max(xNumArgs, yNumArgs)];

            // Math.min(index, size - 1) repeats the last element of the shorter list. For x = [10,
            // 20, 30] and y = [1] the result is [9, 19, 29].
            for (int index = 0; index < argsAdded.length; index++) {
                argsAdded[index] = NumberUtils.subtract((Number) args.lists[0].get(Math.min(index, xNumArgs - 1)),
                        (Number) args.lists[1].get(Math.min(index, yNumArgs - 1)),
                        properties.getBoolean("use.decimal"));
            }

            return ((argsAdded.length == 1) ? argsAdded[0] : argsAdded);
        } else {
            // and dates ...
            EvsavoDateTime[] argsAdded = new EvsavoDateTime[Math.max(xNumArgs, yNumArgs)];

            for (int index = 0; index < argsAdded.length; index++) {
                // Each left-hand value goes through EvsavoDateTime.tryParse, so both date objects
                // and parseable values are accepted here.
                EvsavoDateTime baseDate = (EvsavoDateTime) EvsavoDateTime.tryParse(args.lists[0].get(Math.min(index, xNumArgs - 1)));
                Object add = args.lists[1].get(Math.min(index, yNumArgs - 1));

                Duration addSeconds;
                Period addDays;
                if (add instanceof Number) {
                    // A plain number counts as days and is negated into seconds: 1.5 becomes
                    // -129600.
                    long secondOffset = (long) -(((Number) add).doubleValue() * 24 * 60 * 60);
                    addSeconds = Duration.ofSeconds(secondOffset);
                    addDays = Period.ZERO;

                } else {
                    // Every field of the span is negated: years, months and days form a Period,
                    // and hours, minutes and seconds form a Duration. Subtracting TIMESPAN(1, 30,
                    // 0) therefore moves the date back by 1 hour 30 minutes.
                    DateTimeSpan span = (DateTimeSpan) add;
                    addDays = Period.of(-span.years.intValue(), -span.months.intValue(), -span.days.intValue());
                    addSeconds = (Duration.ofHours(-span.hours.intValue())
                            .plus(Duration.ofMinutes(-span.minutes.intValue()))
                            .plus(Duration.ofSeconds(-span.seconds.intValue())));
                }

                // The calendar part is applied before the clock part, and zero parts are skipped
                // entirely.
                if (!addDays.isZero()) {
                    baseDate = baseDate.plus(addDays);
                }
                if (!addSeconds.isZero()) {
                    baseDate = baseDate.plus(addSeconds);
                }

                argsAdded[index] = baseDate;

            }

            return ((argsAdded.length == 1) ? argsAdded[0] : argsAdded);
        }
    }

    @Override
    public String toString() {
        return "-";
    }
}
