/*
 * Registered under the name "format", this rule reformats an output tag's value with the rule's
 * value as the format code and the state's locale, then stores the text as the result.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.env.DataSourceException;
import net.evsavo.report.data.MacroContext;
import net.evsavo.tags.OutTag;

public class TextFormatRule extends FormatRule {
    public TextFormatRule(String rule) {
        super(rule);
        ruleName = "format";
        targetType = "Text";
    }

    /**
     * This rule overrides apply directly and replaces state.result, where cell and element rules
     * change cell or character properties instead.
     */
    @Override
    public void apply(MacroContext state) throws DataSourceException {
        // Only output tags are reformatted; other tags keep their result.
        if (state.tag instanceof OutTag)
            state.result = ((OutTag) state.tag).formatText(state.value, getValue(), state.locale, false, false).getText();
    }
}
