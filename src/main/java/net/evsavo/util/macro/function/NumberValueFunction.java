package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Converts text to a number, independent of the locale: the decimal and group separators are
 * given (default '.' and ',').
 */
public class NumberValueFunction extends Function {
    public NumberValueFunction() {
        super(1);

        name = "NUMBERVALUE";
        syntax = "NUMBERVALUE(text,decimal_separator,group_separator)";
        description = "Converts text to number in a locale-independent manner.";
        // -3 goes with the 1 to 3 arguments that compute accepts.
        paramCount = -3;
        paramNames = new String[] { "Text", "Decimal_separator", "Group_separator" };
        paramDescriptions = new String[] { "is the string representing the number you want to convert.",
                "is the character used as the decimal separator in the string.",
                "is the character used as the group separator in the string." };
        paramTypes = new String[] { "text", "text", "text" };
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * Group separators and spaces are dropped, the decimal separator becomes '.', and each
     * trailing % divides by 100. Text that is not then a number gives "#VALUE!"; an empty text
     * gives 0.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        if ((children.size() == 0) || (children.size() > 3))
            throw new EquationException("Invalid number of parameters for NUMBERVALUE() (need 1 to 3; found " + children.size() + ")", 1);

        Object o = getChild(0).evaluateScalar(topNode, nodeStack, locale, reportProperties);
        Object rtn = getError(o);
        if (rtn != null)
            return rtn;
        // A number is returned unchanged, so the separator arguments are not evaluated or checked.
        if (o instanceof Number)
            return o;
        // Null gives 0, as does text that is empty once whitespace and % signs are removed.
        if (o == null)
            return 0L;

        String decimalSep = ".";
        String groupSep = ",";
        if (children.size() > 1) {
            Object sep = getChild(1).evaluateScalar(topNode, nodeStack, locale, reportProperties);
            if (getError(sep) != null)
                return getError(sep);
            if ((sep == null) || sep.toString().isEmpty())
                return "#VALUE!";
            // Only the first character counts: ",." as the decimal separator means ','.
            decimalSep = sep.toString().substring(0, 1);
        }
        if (children.size() > 2) {
            Object sep = getChild(2).evaluateScalar(topNode, nodeStack, locale, reportProperties);
            if (getError(sep) != null)
                return getError(sep);
            if ((sep == null) || sep.toString().isEmpty())
                return "#VALUE!";
            groupSep = sep.toString().substring(0, 1);
        }

        // All whitespace goes, including inside the number: "1 234.5" becomes "1234.5".
        String text = o.toString().replaceAll("\\s", "");
        int percents = 0;
        // Each trailing % counts once: "50%%" becomes 50, divided by 100 twice, which gives 0.005.
        while (text.endsWith("%")) {
            percents++;
            text = text.substring(0, text.length() - 1);
        }
        if (text.isEmpty())
            return 0L;

        // the group separator may not appear after the decimal separator
        int decimalPos = text.indexOf(decimalSep);
        // With the defaults, "1.234,5" is rejected here. When both separators are the same
        // character, this check is skipped.
        if ((decimalPos != -1) && (text.indexOf(groupSep, decimalPos) != -1) && !groupSep.equals(decimalSep))
            return "#VALUE!";
        // Group separators are removed before the decimal one becomes '.'; with '.' as the group
        // separator, the new point would otherwise be removed too. So "1.234,5" with ',' decimal
        // becomes "1234.5".
        if (!groupSep.equals(decimalSep))
            text = text.replace(groupSep, "");
        text = text.replace(decimalSep, ".");

        if (!NumberUtils.isNumeric(text))
            return "#VALUE!";
        Number num;
        try {
            // A parse failure gives "#VALUE!", the same as text that isNumeric rejects.
            num = NumberUtils.parseNumber(text, reportProperties.getBoolean("use.decimal"));
        } catch (NumberFormatException ex) {
            return "#VALUE!";
        }
        for (int i = 0; i < percents; i++)
            num = NumberUtils.divide(num, 100, reportProperties.getBoolean("use.decimal"));
        return num;
    }
}
