/*
 * Formats a number or a date according to an Excel-style format code. The constructor splits the
 * code at bare semicolons into sections and strips any leading [color] and [condition] brackets.
 * The first pattern character then decides each section's kind: digit placeholders or plain text
 * give a NumberSection, and date/time letters give a DateSection. format(Object) picks one section
 * from the number of sections, the sign of the value and any conditions, then hands it the value.
 * A NumberSection turns its spec into a DecimalFormat pattern plus a list of parts and puts
 * literal text back around the digits; a DateSection rewrites its spec into a Java date pattern.
 */
package net.evsavo.format.number;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.evsavo.env.Log;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * Each instance keeps the sections parsed from one code and reuses them for every value it
 * formats; after construction only a one-section number code is changed, when format switches its
 * padding off.
 */
public class FormatCodeFormatter
{
    /**
     * Shared logger; Section.create writes a warning to it when a leading bracket is neither a
     * known color nor text that Condition accepts.
     */
    public static Log log = Log.getLogger(FormatCodeFormatter.class);

    /**
     * Constructor. Each instance represents a particular Excel format code for
     * either number or date.
     * @param formatCode Excel format code
     */
    public FormatCodeFormatter(String formatCode)
    {
        // The scalePercent field keeps its default of true here, so a percent pattern multiplies
        // the value by 100, as DecimalFormat does for a % pattern.
        parseSections(formatCode);
    }


    // scalePercent controls whether percent patterns multiply the value by 100
    public FormatCodeFormatter(String formatCode, boolean scalePercent)
    {
        // The field has to be set before parsing, because Section.create receives it for every
        // NumberSection it builds; parsing first would build every section with the default of
        // true.
        this.scalePercent = scalePercent;

        parseSections(formatCode);
    }

    /**
     * parse sections and create categories
     * @param formatCode Excel format code
     */
    private void parseSections(String formatCode)
    {
        // Semicolons inside double quotes or after a backslash do not split, so 0.00;[Red]"-"0.00
        // gives the two parts 0.00 and [Red]"-"0.00.
        ArrayList<String> formatCodeParts = splitSections(formatCode);

        // Sections keep the order of the code, which format relies on: by default the first is for
        // positive values, the second for negatives and the third for zero.
        for (String formatCodePart : formatCodeParts)
            sections.add(Section.create(formatCodePart, scalePercent));
        // A code's only section also serves negative values, and Excel shows their minus sign.
        if (sections.size() == 1 && sections.get(0) instanceof NumberSection)
            ((NumberSection) sections.get(0)).signShown = true;
    }

    /**
     * Format one number.
     * @param v Number to format
     * @return Formatted number.
     */
    public FormatResult format(double v)
    {
        // Boxing to Double lets the Object overload run its sign tests and the Double casts that
        // its condition tests need.
        return format(new Double(v));
    }

    /**
     * Format one number or Date.
     * @param v Number or Date (as a java Date object)
     * @return Formatted number/date.
     */
    public FormatResult format(Object v)
    {
        // Guard before indexing the list; with no sections every call fails with this exception.
        if (sections.size() == 0)
            throw new RuntimeException("Error applying number format.");

        // Only the first three sections take part in the choice below; a fourth section is parsed
        // but its result is never returned by this method.
        Section partOne = sections.get(0);
        Section partTwo = sections.size() > 1 ? sections.get(1) : null;
        Section partThree = sections.size() > 2 ? sections.get(2) : null;

        if (partTwo == null && partThree == null)
        {
            // Padding is switched off on the section here rather than in disablePadding, so a
            // disablePadding call made after earlier format calls still applies to the next one;
            // codes with two or more sections keep their padding.
            if (disablePaddingFlag && partOne instanceof NumberSection)
                ((NumberSection) partOne).disablePadding();
            return partOne.format(v);
        }

        if (partThree == null)
        {
            // A condition on the first section decides alone: matching values use it and every
            // other value, negative or not, falls to the second. The value must be a Double here,
            // as the cast throws ClassCastException for a Date.
            if (partOne.hasCondition())
            {
                // Case [condition]partOne;partTwo
                if (partOne.getCondition().matches((Double) v))
                    return partOne.format(v);
                return partTwo.format(v);
            }

            // Case partOne;partTwo
            if (v instanceof Date || (v instanceof Double && ((Double) v >= 0)))
                return partOne.format(v);
            // Only a negative Double reaches this line. For 0.00;(0.00) and -3, the second section
            // prints (3.00): the negative prefix is cleared and, with two sections, no minus is
            // added.
            return partTwo.format(v);
        }

        // Case [condition]partOne;partTwo;partThree
        if (partOne.hasCondition())
        {
            // With three sections and a condition on the first, the first wins when its condition
            // matches; after that a condition on the second section chooses between second and
            // third, and without one negatives go to the second while zero and positives go to the
            // third.
            if (partOne.getCondition().matches((Double) v))
                return partOne.format(v);

            if (partTwo.hasCondition())
            {
                if (partTwo.getCondition().matches((Double) v))
                    return partTwo.format(v);
                return partThree.format(v);
            }

            if (v instanceof Date || (v instanceof Double && ((Double) v < 0)))
                return partTwo.format(v);
            return partThree.format(v);
        }

        // Case partOne;[condition]partTwo;partThree
        if (v instanceof Date || (v instanceof Double && ((Double) v > 0)))
            return partOne.format(v);

        // Positives and dates have already gone to the first section. A condition on the second
        // section now picks second or third; without one, negatives take the second and zero the
        // third, so with 0;(0);0.0 a zero value prints 0.0.
        if (partTwo.hasCondition())
        {
            if (partTwo.getCondition().matches((Double) v))
                return partTwo.format(v);
            return partThree.format(v);
        }

        // Case partOne;partTwo;partThree
        if (v instanceof Date || (v instanceof Double && ((Double) v < 0)))
            return partTwo.format(v);
        return partThree.format(v);
    }

    /**
     * Format one date.
     * @param d the date
     * @return Formatted date.
     */
    public FormatResult formatDate(Date d)
    {
        // A Date passes the sign tests as if it were positive, so when the first section has no
        // condition the first section formats it; a condition on the first section casts it to
        // Double and throws ClassCastException.
        return format((Object) d);
    }

    // Suppresses the space padding for '?' placeholders (applies to single-section codes)
    public void disablePadding()
    {
        // The flag is read only in format, and only when the code has a single NumberSection.
        disablePaddingFlag = true;
    }

    /*
     * Parse formatCode into sections, taking into account escaped quotes
     */
    private static ArrayList<String> splitSections(String formatCode)
    {
        // The scan skips one character after a backslash and everything up to the next double
        // quote, so only bare semicolons split; 0;"a;b"0 yields 0 and "a;b"0. A double quote with
        // no closing quote makes charAt run past the end and throw
        // StringIndexOutOfBoundsException.
        ArrayList<String> parts = new ArrayList<String>();

        int startInd = 0;
        char c1;
        for (int i = 0; i < formatCode.length(); i++)
        {
            c1 = formatCode.charAt(i);
            if (c1 == '\\')
            {
                ++i;
            }
            else if (c1 == '"')
            {
                // skip through the chars in double quotes (which might be numeric parts)
                for (i++, c1 = formatCode.charAt(i); c1 != '"'; i++, c1 = formatCode.charAt(i))
                {
                }
            }
            else if (c1 == ';')
            {
                // A semicolon ends the current part; two adjacent semicolons produce an empty part
                // between them.
                parts.add(formatCode.substring(startInd, i));
                startInd = i + 1;
            }
        }
        // The text after the last semicolon is always added, so n bare semicolons give n+1 parts,
        // a trailing semicolon gives an empty last part, and an empty code gives one empty part.
        parts.add(formatCode.substring(startInd));
        return parts;
    }

    /**
     * The first unescaped, unquoted character that is a digit placeholder or a date/time letter
     * decides, so 0.00 h is a number section and h:mm a date section; a spec with neither, such as
     * @ or only quoted text, is text. The G of General makes General a number section.
     */
    private static int detectSectionType(String formatSpec)
    {
        char c1;
        for (int i = 0; i < formatSpec.length(); i++)
        {
            c1 = formatSpec.charAt(i);
            if (c1 == '\\')
            {
                i++;
            }
            else if (c1 == '"')
            {
                // skip through the chars in double quotes (which might be numeric parts)
                for (i++, c1 = formatSpec.charAt(i); c1 != '"'; i++, c1 = formatSpec.charAt(i))
                {
                }
            }
            else if (c1 == 'G' || c1 == '0' || c1 == '#' || c1 == '?')
            {
                return NUMBER_TYPE;
            }
            else if (c1 == 'd' || c1 == 'D' || c1 == 'y' || c1 == 'Y' ||
                    c1 == 'h' || c1 == 'H' ||
                    c1 == 'm' || c1 == 'M' ||
                    c1 == 's' || c1 == 'S')
            {
                return DATE_TYPE;
            }
        }
        return TEXT_TYPE;
    }

    private static boolean isLiteralChar(char c1)
    {
        // The char is wrapped in a one-character String because the list holds Strings and
        // ArrayList.contains compares with equals.
        return (literalChars.contains("" + c1));
    }

    /**
     * Values returned by detectSectionType and tested in Section.create; the text type still
     * builds a NumberSection, but without color or condition.
     */
    private static final int NUMBER_TYPE = 0;
    private static final int DATE_TYPE = 1;
    private static final int TEXT_TYPE = 2;

    /**
     * Names are matched exactly, case included, by ArrayList.contains in Section.create; a bracket
     * holding any other text is handed to Condition instead.
     */
    private static ArrayList colorNames = new ArrayList();

    static
    {
        colorNames.add("Black");
        colorNames.add("Green");
        colorNames.add("White");
        colorNames.add("Blue");
        colorNames.add("Magenta");
        colorNames.add("Yellow");
        colorNames.add("Cyan");
        colorNames.add("Red");
    }

    /**
     * Characters that NumberSection.parsePattern copies as text around the number. Any other
     * character that is not a comma, backslash or double quote is taken as a pattern character and
     * passed on to DecimalFormat, which is how 0, #, ?, ., % and E reach it.
     */
    private static ArrayList literalChars = new ArrayList();

    static
    {
        literalChars.add("$");
        literalChars.add("+");
        literalChars.add("(");
        literalChars.add(":");
        literalChars.add("^");
        literalChars.add("'"); // single quotes
        literalChars.add("{");
        literalChars.add("<");
        literalChars.add("=");
        literalChars.add("-");
        literalChars.add("/");
        literalChars.add(")");
        literalChars.add("!");
        literalChars.add("&");
        literalChars.add("~");
        literalChars.add("}");
        literalChars.add(">");
        literalChars.add(" ");
    }

    /**
     * Set by disablePadding and applied to a one-section code inside format.
     */
    private boolean disablePaddingFlag = false;
    /**
     * Only the two-argument constructor changes it, and it has to hold its final value before
     * parseSections runs.
     */
    private boolean scalePercent = true;

    // readonly list of Sections
    private final ArrayList<Section> sections = new ArrayList<Section>();


    /////////////////////////////////////////////////////////////
    // Classes required for the subformatters of this class /////
    /////////////////////////////////////////////////////////////

    private static class Digit
    {
    }

    /**
     * Stands for a ? placeholder: parsePattern gives DecimalFormat a # in its place, and
     * insertLiterals writes a space for each one no digit filled, unless padding is disabled.
     */
    private static class OptionalDigit extends Digit
    {
        private OptionalDigit()
        {
        }
    }

    /**
     * A run of text between or after placeholders; text before the first placeholder goes to
     * NumberSection.prefix instead.
     */
    private static class Literal
    {
        // literal text to insert into the formatted number
        String text;

        public Literal(String s)
        {
            text = s;
        }
    }

    /**
     * Marks where the decimal point falls among the parts, so insertLiterals can match fraction
     * parts left to right and integer parts right to left.
     */
    private static class DecimalPoint
    {
    }

    /**
     * Common shape of number and date sections; the outer format method reads hasCondition and
     * getCondition to choose a section, then passes it the original value.
     */
    private abstract static class Section
    {
        public abstract boolean hasCondition();

        public abstract FormatResult format(Object value);

        public abstract Condition getCondition();

        /**
         * Reads an optional leading [color] followed by an optional [condition], or a single
         * [condition], and types what remains. Example: [Red][<0]0.0 gives color Red, condition
         * text <0 and spec 0.0, while [>=100]0 gives only a condition.
         */
        public static Section create(String formatCodePart, boolean scalePercent)
        {
            String color = null;
            Condition condition = null;
            int indFormatSpec = 0;

            if (formatCodePart.startsWith("["))
            {
                // The search starts after the opening bracket; with no closing bracket nothing is
                // stripped and the bracket stays in the spec.
                int indCloseBracket = formatCodePart.indexOf(']', 1);
                String colorSpec = null;
                if (indCloseBracket != -1)
                {
                    indFormatSpec = indCloseBracket + 1;
                    colorSpec = formatCodePart.substring(1, indCloseBracket);

                    // A second bracket counts only after a color. Its text goes to Condition
                    // outside any try block, so an IllegalArgumentException from it propagates out
                    // of the FormatCodeFormatter constructor.
                    if (colorNames.contains(colorSpec))
                    {
                        color = colorSpec;
                        int indSecondBracket = formatCodePart.indexOf('[', indCloseBracket + 1);
                        if (indSecondBracket != -1)
                        {
                            int indSecondCloseBracket = formatCodePart.indexOf(']', indSecondBracket + 1);
                            if (indSecondCloseBracket != -1)
                            {
                                indFormatSpec = indSecondCloseBracket + 1;
                                String conditionSpec = formatCodePart.substring(indSecondBracket + 1, indSecondCloseBracket);
                                condition = new Condition(conditionSpec);
                            }
                        }
                    }
                    else
                    {
                        // The bracket is left out of the spec even when Condition rejects it,
                        // because indFormatSpec was already moved past it; the section is then
                        // built without a condition and a warning is logged.
                        String conditionSpec = colorSpec;
                        try
                        {
                            condition = new Condition(conditionSpec);
                        }
                        catch (IllegalArgumentException ex)
                        {
                            log.warn("Invalid or unsupported Excel number format code encountered - ignoring.", ex);
                        }
                    }
                }
            }

            String formatSpec = formatCodePart.substring(indFormatSpec);

            // A date section keeps the color but not the condition, so its hasCondition is always
            // false; a text section loses both.
            int type = detectSectionType(formatSpec);
            if (type == NUMBER_TYPE)
                return new NumberSection(color, condition, formatSpec, scalePercent);

            else if (type == DATE_TYPE)
                return new DateSection(color, formatSpec);

            else // (type == TEXT_TYPE)
                return new NumberSection(null, null, formatSpec, scalePercent);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Called when the value is a number not a date ////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////
    private static class DecimalNumberFormat
    {
        /**
         * Formats the coefficient; when the pattern has an E, the part after it is kept apart and
         * formatScientific writes the exponent itself.
         */
        private DecimalFormat decimalFormat;
        /**
         * Count of # or 0 characters right after the first decimal point, used to round before
         * formatting; for 0.00E00 it is 2.
         */
        private int fractionDigits = 0;
        private boolean hasPercent;
        private boolean scalePercent;
        private boolean hasExponent;
        private String exponentPattern = null;

        /**
         * Always scales percent; NumberSection uses this form for the fixed General patterns and
         * for patterns ending in a comma.
         */
        public DecimalNumberFormat(String pattern)
        {
            this.configure(pattern, true);
        }

        public DecimalNumberFormat(String pattern, boolean scalePercent)
        {
            this.configure(pattern, scalePercent);
        }

        /**
         * Example: 0.00E00 is split into the coefficient pattern 0.00 and the exponent pattern 00;
         * only the first E is used.
         */
        private void configure(String pattern, boolean scalePercent)
        {
            countFractionDigits(pattern);
            hasPercent = (pattern.indexOf('%') != -1);
            int indE = pattern.indexOf('E');
            hasExponent = (indE != -1);
            if (hasExponent)
            {
                exponentPattern = pattern.substring(indE + 1);
                pattern = pattern.substring(0, indE);
            }

            // DecimalFormat multiplies by 100 for a % pattern; with the multiplier set to 1 when
            // not scaling, 12.3 under 0% prints 12%, while with scaling 0.123 prints 12%.
            decimalFormat = new DecimalFormat(pattern);

            this.scalePercent = scalePercent;
            if (!this.scalePercent)
            {
                decimalFormat.setMultiplier(1);
            }
        }

        /**
         * Counting stops at the first character that is neither # nor 0, so #,##0.0#% counts 2 and
         * a pattern without a decimal point counts 0.
         */
        private void countFractionDigits(String pattern)
        {
            int indDec = pattern.indexOf('.');
            if (indDec == -1)
                return;
            for (int i = indDec + 1; i < pattern.length(); i++)
            {
                if (pattern.charAt(i) == '#' || pattern.charAt(i) == '0')
                    fractionDigits++;
                else
                    break;
            }
        }

        public String format(double v)
        {
            if (!hasExponent)
            {
                // On J#, a zero value is formatted as 1 (or 1% when scaling percent)
                // and every "1" in the result is replaced with "0" afterwards.
                boolean isAdjustJSharpZero = SystemWrapper.isJSharp() && v == 0;
                if (isAdjustJSharpZero)
                {
                    if (hasPercent)
                    {
                        if (scalePercent)
                        {
                            v = 0.01;
                        }
                        else
                        {
                            v = 1;
                        }
                    }
                    else
                    {
                        v = 1;
                    }
                }

                // round to the pattern's fraction digits, on the scaled value for percent patterns
                if (hasPercent && scalePercent)
                {
                    v *= 100;
                }
                // Rounding half away from zero first, where DecimalFormat defaults to half-even,
                // makes 2.5 with pattern 0 print 3 rather than 2. For a scaled percent 0.12345
                // with 0.0% becomes 12.345, rounds to 12.3, goes back to 0.123 and prints 12.3%.
                v = roundToPlaces(v, fractionDigits);
                if (hasPercent && scalePercent)
                {
                    v /= 100;
                }

                String formatted = decimalFormat.format(v);

                // undo the J# zero adjustment above
                if (isAdjustJSharpZero)
                {
                    formatted = StringUtils.replace(formatted, "1", "0");
                }

                return formatted;
            }

            // A new DecimalFormat for the exponent is built on every call from the pattern kept by
            // configure.
            return formatScientific(v, fractionDigits, decimalFormat, new DecimalFormat(exponentPattern));
        }

        /**
         * The power of ten is the floor of the base-10 logarithm; the number is scaled to one
         * digit before the point, rounded, and written as coefficient, E and exponent. Example:
         * 12345 with 0.00E00 gives power 4 and coefficient 1.2345, rounded to 1.23, so 1.23E04.
         */
        private static String formatScientific(double num, int places,
                                               DecimalFormat coefFormat, DecimalFormat exponentFormat)
        {
            // The logarithm needs a positive argument, so the sign is removed here and written
            // back in front as the coefficient format's negative prefix ("" in a negative section).
            boolean isNeg = (num < 0);
            if (isNeg)
                num *= -1.0;
            // Zero has no logarithm, so it gets power 0 and coefficient 0.
            double p = (num == 0) ? 0 : Math.log(num) / Math.log(10);
            int power;

            // A cast to int truncates toward zero, so a negative non-integer logarithm is taken
            // down by one: 0.05 has log -1.30, truncated to -1 and corrected to -2, which gives
            // coefficient 5.
            if (p < 0 && p < (int) p)
                power = ((int) p) - 1;
            else
                power = (int) p;

            double fraction = num / Math.pow(10, power);
            fraction = roundToPlaces(fraction, places);

            // Rounding can carry the coefficient to 10, as 9.999 with 2 places does; it is then
            // divided by 10 and the power raised, giving 1.00E01.
            if (fraction >= 10)
            {
                fraction /= 10;
                power++;
            }

            String prefix = isNeg ? coefFormat.getNegativePrefix() : "";

            return prefix + coefFormat.format(fraction) + "E" + exponentFormat.format(power);
        }

        /**
         * Rounds half away from zero by rounding the absolute value and putting the sign back, so
         * -2.5 with 0 places becomes -3. Math.round returns a long, so the scaled value has to fit
         * in one.
         */
        private static double roundToPlaces(double value, int decimalPlace)
        {
            double power_of_ten = 1;
            while (decimalPlace-- > 0)
            {
                power_of_ten *= 10.0;
            }
            int multiplier = value < 0 ? -1 : 1;
            return multiplier * Math.round(multiplier * value * power_of_ten) / power_of_ten;
        }

        /**
         * NumberSection passes an empty string so that DecimalFormat writes no minus.
         */
        public void setNegativePrefix(String s)
        {
            decimalFormat.setNegativePrefix(s);
        }

        public void setMinimumIntegerDigits(int i)
        {
            decimalFormat.setMinimumIntegerDigits(i);
        }

        public void setMinimumFractionDigits(int i)
        {
            decimalFormat.setMinimumFractionDigits(i);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // end of support class for numbers ////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////
    // Contains a section definition for numbers ///////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////
    private static class NumberSection extends Section
    {
        /**
         * Always scales percent; used for the fixed General patterns and the scaled-down patterns.
         */
        private static DecimalNumberFormat createFormatter(String formatPattern)
        {
            return new DecimalNumberFormat(formatPattern);
        }

        /**
         * Used for the section's own pattern, so the scalePercent given to the section applies.
         */
        private static DecimalNumberFormat createScaledFormatter(String formatPattern, boolean scalePercent)
        {
            return new DecimalNumberFormat(formatPattern, scalePercent);
        }

        private String color;
        private Condition condition;

        /**
         * When set, insertLiterals writes no space for unfilled ? placeholders.
         */
        private boolean paddingDisabled = false;
        /**
         * Set by parseSections when a number section is a code's only section; format then puts a
         * minus in front of the whole text of a negative value.
         */
        private boolean signShown = false;
        private boolean scalePercent = true;

        /**
         * Digit, OptionalDigit, DecimalPoint and Literal objects in spec order, built by
         * parsePattern and matched by insertLiterals against the result's digits; grouping commas
         * have no entry.
         */
        private ArrayList parts = new ArrayList();
        /**
         * Text before the first placeholder, put at the very front after all other literals; null
         * when there is none.
         */
        private String prefix = null;
        /**
         * Holds the raw spec until parsePattern replaces it with the DecimalFormat pattern, so
         * every later use sees only pattern characters.
         */
        private String formatSpec = "";

        @Override
        public boolean hasCondition()
        {
            return condition != null;
        }

        @Override
        public Condition getCondition()
        {
            return condition;
        }

        public NumberSection(String color, Condition condition, String formatSpec, boolean scalePercent)
        {
            this.color = color;
            this.condition = condition;
            this.formatSpec = formatSpec;
            this.scalePercent = scalePercent;

            parsePattern();
        }

        /**
         * Splits the spec into a DecimalFormat pattern and the parts list. Example: $#,##0.00
         * gives prefix $, pattern #,##0.00 and parts of four digits, a decimal point and two
         * digits, so 1234.5 later prints $1,234.50.
         */
        private void parsePattern()
        {
            StringBuffer fmtNumBuf = new StringBuffer();
            char c1;
            StringBuffer stringPart = new StringBuffer();
            boolean isFrontString = true;
            boolean isSpacePrev = false;
            boolean isEBefore = false;

            for (int i = 0; i < formatSpec.length(); i++)
            {
                c1 = formatSpec.charAt(i);
                // A + or - directly after E is dropped, so 0.00E+00 reaches DecimalFormat as
                // 0.00E00 and only a negative exponent gets a minus; anywhere else both are
                // literal characters and are collected as text.
                if (c1 == '+' || c1 == '-')
                {
                    if (isEBefore == false)
                    {
                        if (isLiteralChar(c1))
                        {
                            isSpacePrev = true;

                            stringPart.append(c1);

                            // When the spec ends on text it is saved at once: before any
                            // placeholder it becomes the prefix, otherwise a trailing Literal.
                            if (i == (formatSpec.length() - 1))
                            {
                                if (isFrontString)
                                {
                                    prefix = stringPart.toString();
                                    break;
                                }
                                else
                                {
                                    parts.add(new Literal(stringPart.toString()));
                                    break;
                                }
                            }
                        }
                        else if (c1 == ',')
                        {
                            if (isSpacePrev)
                            {
                                stringPart.append(c1);
                            }
                            else
                            {
                                fmtNumBuf.append(c1);
                            }
                        }
                        else if (c1 == '\\')
                        {
                            c1 = formatSpec.charAt(++i);
                            stringPart.append(c1);
                        }
                        else if (c1 == '"')
                        {
                            // collect the chars in double quotes
                            for (c1 = formatSpec.charAt(++i); c1 != '"'; c1 = formatSpec.charAt(++i))
                            {
                                stringPart.append(c1);
                            }
                            if (i == (formatSpec.length() - 1))
                            {
                                if (isFrontString)
                                {
                                    prefix = stringPart.toString();
                                    break;
                                }
                                else
                                {
                                    parts.add(new Literal(stringPart.toString()));
                                    break;
                                }
                            }
                        }
                        else
                        {
                            if ((stringPart.length() > 0))
                            {
                                if (isFrontString)
                                {
                                    prefix = stringPart.toString();
                                }
                                else
                                {
                                    parts.add(new Literal(stringPart.toString()));
                                }
                                stringPart = new StringBuffer();
                            }

                            isFrontString = false;
                            if (c1 == '.')
                            {
                                fmtNumBuf.append(c1);
                                parts.add(new DecimalPoint());
                            }
                            else
                            {
                                isEBefore = (c1 == 'E');

                                if (c1 != '?')
                                {
                                    fmtNumBuf.append(c1);
                                    parts.add(new Digit());
                                }
                                else
                                {
                                    fmtNumBuf.append('#');
                                    parts.add(new OptionalDigit());
                                }
                            }
                        }
                    }
                    else
                    {
                        // sign of the exponent directly after 'E'
                        isEBefore = false;
                    }
                }
                else
                {
                    // Literal characters build up in stringPart until a placeholder or the end of
                    // the spec flushes them.
                    if (isLiteralChar(c1))
                    {
                        isSpacePrev = true;

                        stringPart.append(c1);

                        if (i == (formatSpec.length() - 1))
                        {
                            if (isFrontString)
                            {
                                prefix = stringPart.toString();
                                break;
                            }
                            else
                            {
                                parts.add(new Literal(stringPart.toString()));
                                break;
                            }
                        }
                    }
                    else if (c1 == ',')
                    {
                        // isSpacePrev is set by any literal character and cleared by the next
                        // placeholder. A comma after literal text, with no placeholder between, is
                        // kept as text instead of grouping or scaling.
                        if (isSpacePrev)
                        {
                            stringPart.append(c1);
                        }
                        else
                        {
                            fmtNumBuf.append(c1);
                        }
                    }
                    else if (c1 == '\\')
                    {
                        // A backslash makes the next character text whatever it is; a backslash as
                        // the last character makes charAt throw StringIndexOutOfBoundsException.
                        c1 = formatSpec.charAt(++i);
                        stringPart.append(c1);
                    }
                    else if (c1 == '"')
                    {
                        // collect the chars in double quotes
                        for (c1 = formatSpec.charAt(++i); c1 != '"'; c1 = formatSpec.charAt(++i))
                        {
                            // The quote marks themselves are not kept; an unclosed quote runs
                            // charAt past the end and throws.
                            stringPart.append(c1);
                        }
                        // Text that ends the spec is flushed here, since no later placeholder
                        // would flush it.
                        if (i == (formatSpec.length() - 1))
                        {
                            if (isFrontString)
                            {
                                prefix = stringPart.toString();
                                break;
                            }
                            else
                            {
                                parts.add(new Literal(stringPart.toString()));
                                break;
                            }
                        }
                    }
                    else
                    {
                        // A placeholder flushes the text collected so far: before the first
                        // placeholder it becomes the prefix, later a Literal between placeholders.
                        if ((stringPart.length() > 0))
                        {
                            if (isFrontString)
                            {
                                prefix = stringPart.toString();
                            }
                            else
                            {
                                parts.add(new Literal(stringPart.toString()));
                            }
                            stringPart = new StringBuffer();
                        }

                        isFrontString = false;
                        // Clearing this lets a following comma act as grouping or scaling again.
                        isSpacePrev = false;
                        if (c1 == '.')
                        {
                            fmtNumBuf.append(c1);
                            parts.add(new DecimalPoint());
                        }
                        else
                        {
                            isEBefore = (c1 == 'E');

                            // A ? is handed to DecimalFormat as #, an optional digit, and recorded
                            // as OptionalDigit so insertLiterals can pad it.
                            if (c1 != '?')
                            {
                                fmtNumBuf.append(c1);
                                parts.add(new Digit());
                            }
                            else
                            {
                                fmtNumBuf.append('#');
                                parts.add(new OptionalDigit());
                            }
                        }
                    }
                }
            }

            // From here on formatSpec holds only pattern characters, e.g. #,##0.00 rather than
            // $#,##0.00.
            formatSpec = fmtNumBuf.toString();
        }

        public void disablePadding()
        {
            paddingDisabled = true;
        }

        @Override
        public FormatResult format(Object value)
        {
            // A value that EvsavoDateTime.tryParse returns as a EvsavoDateTime is replaced by its
            // Excel date-time number, so a date under a number section prints as that number.
            value = EvsavoDateTime.tryParse(value);
            if (value instanceof EvsavoDateTime)
            {
                value = ((EvsavoDateTime)value).getExcelDatetime(true);
            }

            // Anything other than a Double at this point throws ClassCastException.
            double v = (Double) value;

            String formattedValue = null;
            String sign = "";

            // General survives parsePattern unchanged because none of its letters are literal
            // characters.
            if (formatSpec.equals("General"))
            {
                formattedValue = formatGeneral(v);
            }
            else
            {
                //check to see if the last character is a comma
                boolean isScaleDown = formatSpec.trim().endsWith(",");

                // Example: #,##0, with 1234567 divides once by 1000 and prints 1,235.
                if (isScaleDown)
                {
                    formattedValue = formatScaled(v);
                }
                else
                {
                    int indDecimal = formatSpec.indexOf('.');
                    boolean isDecimal = indDecimal != -1;
                    boolean isIntPartEmpty = indDecimal == 0;

                    int indZeroBeforeDecimal = -1;
                    if (isDecimal)
                    {
                        String beforeDecimal = formatSpec.substring(0, indDecimal);
                        indZeroBeforeDecimal = beforeDecimal.indexOf('0');
                    }
                    boolean isZeroBeforeDecimal = (indZeroBeforeDecimal != -1);

                    int indZeroAfterDecimal = isDecimal ? formatSpec.indexOf('0', indDecimal) : -1;
                    boolean isZeroAfterDecimal = (indZeroAfterDecimal != -1);
                    boolean isValInteger = v == (int) v;

                    DecimalNumberFormat formatter = createScaledFormatter(formatSpec, scalePercent);
                    // No negative prefix is written, as in Excel for a negative section. A code's
                    // only section gets its minus in front of all its text, literals included.
                    formatter.setNegativePrefix("");
                    if (signShown && v < 0)
                        sign = "-";

                    // Example: #.00 with 0.5 prints .50.
                    if (!isZeroBeforeDecimal && Math.abs(v) < 1)
                    {
                        // no leading zero when the pattern has no zero before the decimal point
                        formatter.setMinimumIntegerDigits(0);
                    }

                    // A pattern that starts with the decimal point and has no 0 after it, such as
                    // .##, forces no fraction digits.
                    if (isIntPartEmpty && !isZeroAfterDecimal)
                    {
                        formatter.setMinimumFractionDigits(0);
                    }

                    formattedValue = formatter.format(v);

                    // The decimal point of a pattern like #.## is shown even with no fraction
                    // digits left, so 5 becomes 5.; splitting at the full length appends the point
                    // at the end.
                    if (isDecimal && !isZeroAfterDecimal && isValInteger && !isIntPartEmpty)
                    {
                        int indDecAppend = formattedValue.length();
                        String firstPart = formattedValue.substring(0, indDecAppend);
                        String secondPart = formattedValue.substring(indDecAppend);
                        formattedValue = firstPart + "." + secondPart;
                    }
                }
            }

            // The sign goes in front of everything insertLiterals adds, so a one-section $0 code
            // prints -5 as -$5.
            formattedValue = sign + insertLiterals(formattedValue);

            FormatResult formatResult = new FormatResult();
            formatResult.setText(formattedValue);

            if (color != null)
            {
                formatResult.setColor(color);
            }

            // A one-section code with a condition still gets text for a value that fails it, but
            // the result is marked not visible; a section chosen because its condition matched is
            // marked visible.
            if (condition != null)
            {
                formatResult.setVisible(condition.matches(v));
            }

            return formatResult;
        }

        /**
         * Chooses a pattern by range: zero prints 0, values from 1 up to the large limits get a
         * budget of digits from formatDigits, values just below 1 get up to seven fraction places,
         * and very small or very large values switch to scientific form. Example: 1e10 formats
         * with #.###E00 as 1E10 and is shown as 1E+10.
         */
        private String formatGeneral(double v)
        {
            String formattedValue;
            if (v == 0)
            {
                formattedValue = "0";
            }
            else if (v >= 999999999.5)
            {
                // The replacement gives large exponents an explicit plus; the small-value branches
                // keep the minus DecimalFormat writes for a negative exponent.
                formattedValue = StringUtils.replace(createFormatter("#.###E00").format(v), "E", "E+");
            }
            else if (1.0 <= v && v < 999999999.5)
            {
                formattedValue = formatDigits(v);
            }
            else if (0.0000001 <= v && v < 1.0)
            {
                formattedValue = createFormatter("0.#######").format(v);
            }
            else if (0.0 < v && v < 0.0000001)
            {
                formattedValue = createFormatter("0.###E00").format(v);
            }
            else if (-0.000001 < v && v < 0.0)
            {
                formattedValue = createFormatter("0.##E00").format(v);
            }
            else if (-1.0 < v && v <= -0.000001)
            {
                formattedValue = createFormatter("0.######").format(v);
            }
            else if (-99999999.5 < v && v <= -1.0)
            {
                formattedValue = formatDigits(v);
            }
            else if (v <= -99999999.5)
            {
                formattedValue = StringUtils.replace(createFormatter("#.##E00").format(v), "E", "E+");
            }
            else
            {
                // Reached only by NaN, for which every comparison above is false.
                formattedValue = createFormatter("########.########").format(v);
            }

            return formattedValue;
        }

        /**
         * Trailing spaces are set aside, one trailing comma is removed for each division by 1000,
         * and what remains is formatted; 500 with 0, divides to 0.5 and prints nothing.
         */
        private String formatScaled(double v)
        {
            String estFormatSpec = formatSpec;
            String endSpace = "";

            //check if the last character is a space
            if (formatSpec.charAt(formatSpec.length() - 1) == ' ')
            {
                int indOn;
                for (indOn = formatSpec.length() - 1; indOn > 0; indOn--)
                {
                    if (formatSpec.charAt(indOn) != ' ')
                        break;
                }

                estFormatSpec = formatSpec.substring(0, indOn + 1);
                endSpace = formatSpec.substring(indOn + 1);
            }

            // each trailing comma scales the value down by 1000 and is removed from the pattern
            StringBuffer formatSpecAdjusted = new StringBuffer();
            formatSpecAdjusted.append(estFormatSpec);
            int indexOn = estFormatSpec.length() - 1;
            double scaledV = v;

            // The index stays above 0, so a comma in the first position is never removed or
            // counted.
            while ((indexOn > 0) && (estFormatSpec.charAt(indexOn) == ','))
            {
                scaledV /= 1000;

                if (scaledV < 1)
                    break;

                formatSpecAdjusted.deleteCharAt(indexOn--);
            }

            String formattedValue;
            if (scaledV < 1)
            {
                // a value scaled below 1 is shown as empty
                formattedValue = "";
            }
            else
            {
                formattedValue = createFormatter(formatSpecAdjusted.toString()).format(scaledV);
            }

            formattedValue += endSpace;

            return formattedValue;
        }

        /**
         * Puts literal text back among the digits DecimalFormat produced. Fraction parts are
         * matched left to right from the decimal point, integer parts right to left from the last
         * integer digit; each digit of the result uses one Digit part, and literal parts met
         * before it are inserted beside it. Non-digit characters of the result, such as grouping
         * commas, are skipped. Parts left with no digit go at the ends, a space for each unfilled
         * ? unless padding is off, and the prefix goes first.
         */
        private String insertLiterals(String formattedValue)
        {
            int indDecimalPart = -1;
            int i;

            for (i = 0; i < parts.size(); i++)
            {
                if (parts.get(i) instanceof DecimalPoint)
                {
                    indDecimalPart = i;
                    break;
                }
            }

            StringBuffer stringBefore;

            int partInd;
            Object part;
            StringBuffer result = new StringBuffer(formattedValue);

            // Runs only when some part follows the decimal point.
            if (indDecimalPart != -1 && parts.size() > indDecimalPart + 1)
            {
                partInd = indDecimalPart + 1;
                for (i = StringUtils.indexOf(result, '.') + 1; i < result.length() && partInd < parts.size(); i++)
                {
                    if (Character.isDigit(result.charAt(i)))
                    {
                        stringBefore = new StringBuffer();
                        if (!(parts.get(partInd) instanceof Digit))
                        {
                            while (partInd < parts.size() && !(parts.get(partInd) instanceof Digit))
                            {
                                part = parts.get(partInd);
                                if (part instanceof Literal)
                                {
                                    stringBefore.append(((Literal) part).text);
                                }
                                partInd++;
                            }
                            result.insert(i, stringBefore);
                            // After inserting before the digit, i is moved so the loop visits the
                            // same digit again, now shifted right, and that visit matches it with
                            // the Digit part where the inner loop stopped.
                            i += stringBefore.length() - 1;
                        }
                        else
                        {
                            partInd++;
                        }
                    }
                }

                // Parts left after the last fraction digit are appended: literal text as is and a
                // space for each ? with no digit, so 0.0? prints 1.5 as 1.5 followed by one space.
                while (partInd < parts.size())
                {
                    if (parts.get(partInd) instanceof Literal)
                    {
                        result.append(((Literal) parts.get(partInd)).text);
                    }
                    else
                    {
                        if (!paddingDisabled && parts.get(partInd) instanceof OptionalDigit)
                            result.append(' ');
                    }

                    partInd++;
                }
            }

            // Starts from the last part before the decimal point, or the last part when there is
            // none.
            partInd = (indDecimalPart == -1) ? parts.size() - 1 : indDecimalPart - 1;

            int resDecInd = StringUtils.indexOf(result, '.');
            // Starts from the character just left of the decimal point in the result, or from its
            // last character.
            int startInd = (resDecInd == -1) ? result.length() - 1 : resDecInd - 1;
            for (i = startInd; i >= 0 && partInd >= 0; i--)
            {
                if (Character.isDigit(result.charAt(i)))
                {
                    stringBefore = new StringBuffer();

                    if (!(parts.get(partInd) instanceof Digit))
                    {
                        while (partInd >= 0 && !(parts.get(partInd) instanceof Digit))
                        {
                            part = parts.get(partInd);
                            if (part instanceof Literal)
                            {
                                stringBefore.append(((Literal) part).text);
                            }
                            partInd--;
                        }
                        // Literal parts found after the current Digit part are inserted right
                        // after its digit, and the decrement below then uses up that Digit part;
                        // 0" kg" thus formats 5 as 5 kg.
                        result.insert(i + 1, stringBefore);
                        partInd--;
                    }
                    else
                    {
                        partInd--;
                    }
                }
            }

            // Parts with no digit left are put in front, literals as text and a space for each
            // unfilled ?, so ??0 prints 5 as two spaces and 5.
            while (partInd >= 0)
            {
                if (parts.get(partInd) instanceof Literal)
                {
                    result.insert(0, ((Literal) parts.get(partInd)).text);
                }
                else
                {
                    if (!paddingDisabled && parts.get(partInd) instanceof OptionalDigit)
                        result.insert(0, ' ');
                }

                partInd--;
            }

            // The prefix is inserted last so it stays in front of padding and leading literals.
            if (prefix != null)
                result.insert(0, prefix);

            formattedValue = result.toString();

            return formattedValue;
        }

        /**
         * Builds a pattern of # characters with as many integer places as the loop counts and
         * fraction places up to a budget of 8 digits, 7 for negatives. Example: 1234.5678 counts 4
         * integer places, leaving 4 fraction places, so ####.#### prints 1234.5678.
         */
        private String formatDigits(double v)
        {
            int maxDigits = (v > 0) ? 8 : 7;
            double n = v;
            int digitsLeft = 0;
            if (v > 0)
            {
                while (n > 1)
                {
                    digitsLeft++;
                    n /= 10;
                }
            }
            else
            {
                while (n < -1)
                {
                    digitsLeft++;
                    n /= 10;
                }
            }
            int digitsRight = 0;
            int digitsRemain = maxDigits - digitsLeft;
            // The fraction loop stops once multiplying by 10 makes the value whole, so 12.5 gets
            // one fraction place.
            n = v - (int) v;
            for (int i = 0; i < digitsRemain && n != (int) n; i++)
            {
                digitsRight++;
                n *= 10;
            }
            StringBuffer formatCode = new StringBuffer();
            for (int i1 = 0; i1 < digitsLeft; i1++)
            {
                formatCode.append('#');
            }
            if (digitsRight > 0)
            {
                formatCode.append('.');
                for (int i1 = 0; i1 < digitsRight; i1++)
                {
                    formatCode.append('#');
                }
            }
            return createFormatter(formatCode.toString()).format(v);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // end of NumberSection handler ////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////////
    // Subclass of section for Dates ///////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////
    private static class DateSection extends Section
    {
        private String color;
        /**
         * Holds the Excel spec until parseDatePattern replaces it with the Java pattern that both
         * formatters use.
         */
        private String formatSpec;

        @Override
        public boolean hasCondition()
        {
            return false;
        }

        @Override
        public Condition getCondition()
        {
            return null;
        }

        public DateSection(String color, String formatSpec)
        {
            this.color = color;
            this.formatSpec = formatSpec;

            parseDatePattern();
        }

        /**
         * Rewrites the Excel spec as a Java date pattern: dddd and ddd become EEEE and EEE, AM/PM
         * becomes a, m before any h becomes M, h becomes H when no AM/PM appears, and quoted or
         * escaped text is put in single quotes. Example: dddd, mmmm d, yyyy becomes EEEE, MMMM d,
         * yyyy, and hh:mm becomes HH:mm.
         */
        private void parseDatePattern()
        {
            StringBuffer fmtDateBuf = new StringBuffer();
            char c1;
            boolean isSeenH = false;
            boolean isOnD = false;
            ArrayList hourIndicies = new ArrayList();
            boolean isSeenAmPm = false;
            boolean inQuoteString = false;

            for (int i = 0; i < formatSpec.length(); i++)
            {
                c1 = formatSpec.charAt(i);

                // Inside a quoted run the conversions below are skipped and characters are copied.
                if (!inQuoteString)
                {
                    //Replace 'ddd' with 'EEE'
                    if (c1 == 'd')
                    {
                        //Replace 'dddd' with 'EEEE'
                        if (formatSpec.length() - i >= 4 && formatSpec.charAt(i + 3) == 'd' && formatSpec.substring(i, i + 4).equals("dddd"))
                        {
                            fmtDateBuf.append("EEEE");
                            i += 3;
                            continue;
                        }

                        if (formatSpec.length() - i >= 3 && formatSpec.charAt(i + 2) == 'd' && formatSpec.substring(i, i + 3).equals("ddd"))
                        {
                            fmtDateBuf.append("EEE");
                            i += 2;
                            continue;
                        }
                    }

                    //AM/PM
                    if (c1 == 'A' && formatSpec.length() - i >= 5 && formatSpec.substring(i, i + 5).equals("AM/PM"))
                    {
                        // a is the Java AM/PM marker; recording it decides after the loop whether
                        // h stays a 12-hour field.
                        isSeenAmPm = true;
                        fmtDateBuf.append('a');
                        i += 4;
                        continue;
                    }

                    //Escape Characters
                    if (c1 == '\\')
                    {
                        // A backslash wraps the next character in single quotes so the Java
                        // pattern prints it; an escaped single quote becomes two quotes, the Java
                        // form of a literal quote.
                        char s = formatSpec.charAt(++i);
                        if (s == '\'')
                        {
                            fmtDateBuf.append("'" + s);
                        }
                        else
                        {
                            fmtDateBuf.append("'" + s + "'");
                        }
                        continue;
                    }

                    //Replace all instances of m or mm with M or MM. (Use 'm' to denote minute, only when preceded by 'h').
                    if (c1 == 'm' && !isSeenH)
                    {
                        // Once an h has appeared, m stays lowercase and means minutes; before that
                        // it means months, so h:mm keeps minutes while mm/dd gives months.
                        fmtDateBuf.append('M');
                        continue;
                    }
                }

                //look for double quoted substrings
                if (c1 == '\"')
                {
                    // An Excel double quote becomes a Java single quote and toggles quoted mode.
                    fmtDateBuf.append('\'');
                    inQuoteString = !inQuoteString;
                }
                else
                {
                    //Replace all instances of h with H, if AM/PM not present. Otherwise, no substitution necessary.
                    if (c1 == 'h')
                    {
                        // The position is taken in the output buffer, whose length differs from
                        // the input once tokens are rewritten.
                        hourIndicies.add(fmtDateBuf.length());
                        isSeenH = true;
                    }

                    fmtDateBuf.append(c1);
                }
            }

            // Done after the loop because AM/PM may follow the hour, as in h:mm AM/PM, which stays
            // h:mm a.
            if (!isSeenAmPm)
            {
                for (Iterator it = hourIndicies.iterator(); it.hasNext();)
                {
                    int hourInd = (Integer) it.next();
                    fmtDateBuf.setCharAt(hourInd, 'H');
                }
            }

            formatSpec = fmtDateBuf.toString();
        }

        public FormatResult format(double v)
        {
            // Reads the number as an Excel serial date and formats it through the EvsavoDateTime
            // path.
            EvsavoDateTime d = EvsavoDateTime.fromExcelDatetime(Double.valueOf(v).doubleValue(), true);
            return format((Object) d);
        }

        @Override
        public FormatResult format(Object o)
        {
            // A Date goes through SimpleDateFormat and a EvsavoDateTime through
            // DateTimeFormatter. A Double is read as an Excel serial; anything else is rejected.
            if (o instanceof Date)
            {
                return formatDate((Date) o);
            }
            else if (o instanceof EvsavoDateTime)
            {
                return formatDateTime((EvsavoDateTime) o);
            }
            else if (o instanceof Double)
            {
                return format(((Double) o).doubleValue());
            }
            else
            {
                throw new IllegalArgumentException("Argument not recongnized as date. Unable to format");
            }
        }

        public FormatResult formatDate(Date d)
        {
            // A new SimpleDateFormat is built per call, using the default locale and time zone.
            SimpleDateFormat formatter = new SimpleDateFormat(formatSpec);
            String formattedValue = formatter.format(d);

            FormatResult result = new FormatResult();
            if (color != null)
            {
                result.setColor(color);
            }
            result.setText(formattedValue);

            return result;
        }

        public FormatResult formatDateTime(EvsavoDateTime d)
        {
            // DateTimeFormatter.ofPattern uses the default locale and throws
            // IllegalArgumentException for a pattern it cannot read; date results get no
            // visibility setting.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatSpec);
            String formattedValue = formatter.format(d.getLocalDateTime());

            FormatResult result = new FormatResult();
            if (color != null)
            {
                result.setColor(color);
            }
            result.setText(formattedValue);

            return result;
        }
    }


    ///////////////////////////////////////////////////////////
    // End of DateSection handler /////////////////////////////
    ///////////////////////////////////////////////////////////
}
