/*
 * Converts text to proper case. compute evaluates the single argument as a scalar, turns it into a
 * string, and passes it to toProperCase with the evaluation locale. toProperCase lowercases the
 * text, then uppercases each letter that starts the string or follows a non-letter.
 */
package net.evsavo.util.macro.function;

import java.text.Collator;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class Proper extends Function {

    public Proper() {
        super(1);

        name = "PROPER";
        syntax = "PROPER(text)";
        description = "Capitalizes the first letter in a text string and any other letters in text that follow any character other than a letter. Converts all other letters to lowercase letters.";
        paramCount = 1;
        paramNames = new String[]{"Text"};
        paramDescriptions = new String[]{"is the text you want to convert."};
        paramTypes = new String[]{"text"};
        category = "Text";
    }

    /**
     * Any function that gets affected by other events in the system is volatile (eg |Rand| will return different
     * results even if you type in the same equation).
     *
     * @return true if volatile.
     */
    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() == 0)
            throw new EquationException("Missing parameter for PROPER()", 1);

        Object objectStringArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // A null argument yields "#N/A". The check must come before toString below, which needs a
        // non-null value.
        if (objectStringArray == null)
            return "#N/A";

        String targetStr = objectStringArray.toString();

        return toProperCase(targetStr, locale);
    }

    public static String toProperCase(String input, Locale locale) {
        StringBuffer sb = new StringBuffer();
        // Lowercasing first means only the capitalized first letters differ from lowercase.
        // toLowerCase without an argument uses the default locale, not the one passed in.
        input = input.toLowerCase();
        boolean prevNL = true;
        Collator collator;

        if (locale != null) {
            collator = Collator.getInstance(locale);
        } else {
            collator = Collator.getInstance(Locale.getDefault());
        }

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            String strVal = String.valueOf(c);

            // A character counts as a letter when the collator orders it between "a" and "z"
            // inclusive, so the test follows the locale's collation rather than raw character
            // codes. Example: "hello world 2x" becomes "Hello World 2X", because both the space
            // and the digit reset prevNL.
            if ((collator.compare(strVal, "z") <= 0) && (collator.compare(strVal, "a") >= 0)) {
                if (prevNL) {
                    sb.append(Character.toUpperCase(c));
                    prevNL = false;
                } else
                    sb.append(c);
            } else {
                sb.append(c);
                prevNL = true;
            }
        }

        return sb.toString();
    }


}
