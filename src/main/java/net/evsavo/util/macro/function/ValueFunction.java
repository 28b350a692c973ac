package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Converts a text string that represents a number to a number.
 */
public class ValueFunction extends Function {
    public ValueFunction() {
        super(1);

        name = "VALUE";
        syntax = "VALUE(text)";
        description = "Converts a text string that represents a number to a number.";
        paramCount = 1;
        paramNames = new String[] { "Text" };
        paramDescriptions = new String[] { "is the text enclosed in quotation marks or a reference to a cell containing the text you want to convert." };
        paramTypes = new String[] { "text" };
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * A number is returned as it is. Text is read as a number in the locale (a trailing % divides
     * it by 100); text that is not a number gives "#VALUE!".
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        // Arguments after the first are ignored; only a missing one throws.
        if (children.size() == 0)
            throw new EquationException("Missing parameter for VALUE()", 1);

        Object o = getChild(0).evaluateScalar(topNode, nodeStack, locale, reportProperties);
        Object rtn = getError(o);
        if (rtn != null)
            return rtn;
        if (o instanceof Number)
            return o;
        // Anything but a number or a String gives "#VALUE!".
        if (!(o instanceof String))
            return "#VALUE!";

        // Spaces are trimmed on both sides of the %, so " 50 % " reads as 50% and gives 0.5. Only
        // one trailing % is removed, unlike NUMBERVALUE.
        String text = ((String) o).trim();
        boolean percent = text.endsWith("%");
        if (percent)
            text = text.substring(0, text.length() - 1).trim();

        // Separators follow the evaluation locale, where NUMBERVALUE is given them; a null result
        // means the text did not parse.
        Number num = NumberUtils.parseLocalized(text, locale);
        if (num == null)
            return "#VALUE!";
        if (percent)
            return NumberUtils.divide(num, 100, reportProperties.getBoolean("use.decimal"));
        return num;
    }
}
