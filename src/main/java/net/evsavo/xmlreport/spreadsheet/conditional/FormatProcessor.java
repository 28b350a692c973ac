package net.evsavo.xmlreport.spreadsheet.conditional;

import net.evsavo.env.DataSourceException;
import net.evsavo.report.data.MacroContext;
import net.evsavo.tags.OutTag;
import net.evsavo.xmlreport.xsnv.formatrule.FormatRule;
import net.evsavo.xmlreport.xsnv.formatrule.RuleFactory;

/**
 * Apply a conditional format expression to an element.
 *
 */
public class FormatProcessor {
    /**
     * Sets the tag and raw value on the context before parsing, so the rule can read them when it
     * is applied.
     */
    public void apply(String format, OutTag tag, MacroContext state, Object rawValue) throws DataSourceException, ConditionalFormatException {
        //set up parsing
        state.tag = tag;
        state.value = rawValue;

        //create the rule script
        RuleFactory parser = new RuleFactory();
        FormatRule rule = parser.createRule(format);

        // If the value is a macro, expand it then process the resulting property/value string.
        if (rule.getValue().startsWith("=")) {
            rule.setValue(state.evaluateMacro(rule.getValue(), state.tag));
        }

        //and apply it
        rule.apply(state);
    }
}
