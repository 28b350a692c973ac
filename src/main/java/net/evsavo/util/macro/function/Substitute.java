/*
 * Implements SUBSTITUTE, which replaces text inside a string. Every argument is evaluated as a
 * string value, and any null argument turns the whole result into "#N/A". With no instance number,
 * or an instance number of 0, each literal occurrence of old_text is replaced. Otherwise
 * indexOfNth finds the chosen occurrence, the text before it is kept as is, and only the first
 * match from that point onward is replaced.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Compute the Substitute
 */
public class Substitute extends Function {

    public Substitute() {
        super(1);
        this.name = "SUBSTITUTE";
        syntax = this.name + "(text, old_text, new_text, instance_num)";
        description = "Replaces each substring of the text with the replacement.";
        paramNames = new String[]{"Text", "old_text", "new_text", "instance_num"};
        paramDescriptions = new String[]{"the text to search within", "the text to search for",
                "the text to replace with", "which occurrence of old_text you want to replace with new_text(optional)."};
        paramTypes = new String[]{"text", "text", "text", "number"};
        paramCount = paramNames.length;
        category = "Text";
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
            ReportProperties properties) throws EquationException {

        int numberOfParameters = childCount();

        // paramCount is 4, so calls with three or four arguments pass this check and only fewer
        // than three are rejected.
        if (numberOfParameters < paramCount - 1) {
            // We ignore the last parameter which is optional
            throw new EquationException("Missing parameter for " + this.name + "()", 1);
        }

        ArrayList<Object> values = new ArrayList<Object>(numberOfParameters);
        for (int i = 0; i < numberOfParameters; i++) {
            Token token = this.getChild(i);
            // Each argument is asked for its string form before it is evaluated, so that text
            // arguments keep their written value.
            token.setUseStringValue(true);
            Object parameter = token.evaluateScalar(topNode, nodeStack, locale, properties);
            if (parameter == null)
                return "#N/A";
            values.add(i, parameter);
        }

        String sourceParameter = values.get(0).toString();
        String patternParameter = values.get(1).toString();
        String replacementParameter = values.get(2).toString();

        int index = 0;
        // Only a fourth argument turns on single-occurrence replacement. It is cast to Number, and
        // its fraction is dropped by intValue.
        if (this.children.size() > 3)
            index = ((Number) values.get(3)).intValue();

        String result = "";
        // An instance of 0, or an omitted one, replaces every match. old_text and the
        // replacement are both quoted literally.
        if (index == 0) // Replace all patternParameters
        {
            result = Pattern.compile(Pattern.quote(patternParameter)).matcher(sourceParameter)
                    .replaceAll(Matcher.quoteReplacement(replacementParameter));
        } else {
            // The nth occurrence is found by a literal search, and the replacement below also
            // quotes old_text literally, so the two agree.
            int nth = indexOfNth(sourceParameter, patternParameter, index);
            if (nth == -1)
                return new Object[]{"#N/A"};
            // Splitting at the found offset and using replaceFirst on the remainder changes
            // exactly that one occurrence. For "a-b-c" with "-" as old_text, "+" as new_text and
            // instance 2, nth is 3, the kept prefix is "a-b", the remainder "-c" becomes "+c", and
            // the result is "a-b+c".
            result += sourceParameter.substring(0, nth);
            sourceParameter = sourceParameter.substring(nth);
            result += Pattern.compile(Pattern.quote(patternParameter)).matcher(sourceParameter)
                    .replaceFirst(Matcher.quoteReplacement(replacementParameter));

        }

        return result;
    }

    /**
     * Returns the offset of the nth occurrence of value in str, or -1 if there are fewer than nth
     * occurrences. Any nth of 1 or less gives the first occurrence. Each search restarts one
     * character after the previous match, so matches may overlap: in "aaa", the second "aa" is
     * found at offset 1.
     */
    public static int indexOfNth(String str, String value, int nth) {
        int offset = str.indexOf(value, 0);
        for (int i = 1; i < nth && offset != -1; i++) {
            offset = str.indexOf(value, offset + 1);
        }
        return offset;
    }
}
