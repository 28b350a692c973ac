package net.evsavo.xmlreport.spreadsheet.conditional;

import java.util.ArrayList;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.Log;
import net.evsavo.report.data.MacroContext;
import net.evsavo.report.data.ReportContext;
import net.evsavo.tags.OutTag;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.context.DataSourceStack;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds conditional formatting rules parsed from a rule text, in the syntax described below.
 */
public class ConditionalFormat
// Container for the conditional formatting rules parsed from a rule text.
{
    public static final String FORMAT = "format";
    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";
    public static final String UNDERLINE = "underline";
    public static final String FORECOLOR = "forecolor";
    public static final String BACKCOLOR = "backcolor";
    public static final String STRIKETHROUGH = "strikethrough";
    public static final String FONT_SIZE = "fontsize";
    public static final String FONT_NAME = "fontname";
    public static final String CELL_COLOR = "cellcolor";
    public static final String BORDER = "border";
    public static final String TOP_BORDER = "topborder";
    public static final String BOTTOM_BORDER = "bottomborder";
    public static final String LEFT_BORDER = "leftborder";
    public static final String RIGHT_BORDER = "rightborder";
    public static final String BORDER_COLOR = "bordercolor";
    public static final String TOP_BORDER_COLOR = "topbordercolor";
    public static final String BOTTOM_BORDER_COLOR = "bottombordercolor";
    public static final String LEFT_BORDER_COLOR = "leftbordercolor";
    public static final String RIGHT_BORDER_COLOR = "rightbordercolor";
    public static final String ALIGNMENT = "alignment";
    public static final String VERT_ALIGNMENT = "vertalignment";

    // These are the tokens used to mark up fields.
    public static final String RULE_SEPARATOR = ";;";
    public static final String PART_SEPARATOR = "::";
    public static final String SETTING_SEPARATOR = "//";
    public static final String VALUE_SEPARATOR = "!!";

    private String ruleText; // The full rule text.
    private ArrayList rules = new ArrayList(); // The broken down pieces found in rule_text.


    private static final Log LOG = Log.getLogger(ConditionalFormat.class); // Used for all log entries.

    /*
        The rule text is a list of rules separated by ;;

        ...where rule is:
            condition::action_list::stop

        ...where condition is a macro expression.

        ....where action_list is:
            action//action2//action3//...

        ...where actionX is proptype!!value
            if the value is missing, an empty value is stored for the proptype.

        ...finally stop is either TRUE or FALSE, telling whether later rules are skipped when this one is true.
    */

    public ConditionalFormat(String ruleText) {
        this.ruleText = ruleText;

        // Empty tokens are kept, so ";;" at the edges or doubled produces empty rule strings. An
        // empty string still yields one token.
        String[] sets = StringUtils.splitByWholeSeparatorPreserveAllTokens(this.ruleText.trim(), RULE_SEPARATOR);
        if (sets.length == 0) return;

        for (int i = 0; i < sets.length; i++) {
            // Each conditional format line will have 3 parts:
            //		1 -> The rule condition
            //		2 -> The formatting
            //		3 -> Whether we should stop processing if this rule succeeded

            String[] conditionSet = StringUtils.splitByWholeSeparatorPreserveAllTokens(sets[i].trim(), PART_SEPARATOR);
            // Parsing stops at the first malformed rule. Rules parsed before it are kept, and any
            // later valid rules are lost.
            if (conditionSet.length != 3) return;

            String condition 		= conditionSet[0].trim();
            String formatting		= conditionSet[1].trim(); // This will turn into later processing.
            String stopIfTrue		= conditionSet[2].trim();
            Boolean stopIfTrueFlag
                    = stopIfTrue.equalsIgnoreCase("true");

            rules.add(new Rule(condition, formatting, stopIfTrueFlag));
        }
    }

    /**
     * Formats the element suitably
     *
     *
     * @param ctx Report context.
     * @param nodeStack The node stack.
     * @param tag Tag whose properties requires expansion.
     * @param elem The text element that will be formatted.
     * @param state Macro state for the current scope.
     * @param value Value the tag is to be set to.
     */
    public static void apply(ReportContext ctx, DataSourceStack nodeStack, OutTag tag, ElementText elem, MacroState state, Object value) {
        //get the properties to process
        String property = null;
        try {
            property = tag.getAttribute("condition");
            if (net.evsavo.util.StringUtils.isNullOrEmpty(property))
                return;
            ElementChar charOn = ctx.getBody().findLastChar();
            // The cell is looked up by parent type and may be null when the text is not inside a
            // cell.
            ElementCell cellOn = (ElementCell)elem.getParentOfType(Element.TYPE_CELL);

            String[] sets = StringUtils.splitByWholeSeparatorPreserveAllTokens(property.trim(), RULE_SEPARATOR);
            for (String set : sets) {
                // Each conditional format line will have up to 3 parts:
                //		1 -> The rule condition
                //		2 -> The formatting
                //		3 -> Whether we should stop processing if this rule succeeded

                String[]  conditionSet  = StringUtils.splitByWholeSeparatorPreserveAllTokens(set.trim(), PART_SEPARATOR);
                // Unlike the constructor, this skips a malformed rule and goes on with the rest.
                // The stop flag is optional and defaults to false.
                if (conditionSet.length < 2) continue;

                String    condition		= conditionSet[0].trim();
                String    formatting	= conditionSet[1].trim(); // This will turn into later processing.
                String    stopIfTrue	= conditionSet.length >= 3 ? conditionSet[2].trim() : "false";

                // Conditions without a leading "=" are fixed up and logged rather than rejected.
                if (!condition.startsWith("="))
                    {
                        LOG.warn(String.format("Condition [%s] doesn't start with [%s].  Fixing.", condition, "="));
                        condition = "=" + condition;
                    }
                boolean result = MacroEvaluator.evaluateBoolean(condition, null, nodeStack.findNode(tag.getDataSourceName()), nodeStack.nodesArray(), ctx.getLocale(), state, ctx.getReport().getProperties());
                if (result)
                    {
                        // Each format setting is turned into a rule by the processor and applied to the current state.
                        if (cellOn != null)
                            cellOn.setConditionalFormatApplied(true);

                        String[] formatSettings = StringUtils.splitByWholeSeparatorPreserveAllTokens(formatting.trim(), SETTING_SEPARATOR);
                        for (String formatSetting : formatSettings) {
                            String format = formatSetting.trim();

                            // Each setting gets a fresh processor and context, so state from one
                            // setting does not carry over to the next.
                            FormatProcessor formatProcessor = new FormatProcessor();
                            MacroContext context = createState(ctx, nodeStack, state, charOn, cellOn);
                            formatProcessor.apply(format, tag, context, value);

                            // When several settings produce a result, the text is overwritten each
                            // time and the last non-empty result wins.
                            if (!StringUtils.isEmpty(context.result))
                                elem.setText(context.result);
                        }

                        // Only a rule whose condition is true can stop later rules.
                        if (stopIfTrue.equalsIgnoreCase("true")) {
                            break;
                        }
                    }

            }
        }
        catch(Exception e) {
            LOG.error("applyConditionalFormatting(" + property + ")", e);
        }
    }

    /**
     * Create a macro context to use to process macros for the tag.
     * @param ctx Report context.
     * @param nodeStack The node stack.
     * @param state Macro state to use for the current scope.
     * @param ch Character to use.
     * @param ce Cell to use.
     * @return Macro context with current state.
     */
    private static MacroContext createState(ReportContext ctx, DataSourceStack nodeStack, MacroState state, ElementChar ch, ElementCell ce) {
        MacroContext context = new MacroContext(ch, ce);
        context.locale = ctx.getLocale();
        context.namespace = nodeStack;
        context.state = state;
        return context;
    }

    public ArrayList getRules() {
        return rules;
    }

    public void setRules(ArrayList rules) {
        this.rules = rules;
    }

    /**
     * Rebuilds the rule text from the parsed rules. Whitespace trimmed during parsing is not
     * restored.
     */
    public String serialize()
    // Dump the current object contents to a string and then return.
    {
        String rtn = "";

        for (int i = 0; i < rules.size(); i++) {
            Rule ru = (Rule) rules.get(i);

            if (i != 0)
                rtn += RULE_SEPARATOR;
            rtn += ru.serialize();
        }

        return rtn;
    }

    /**
     * One condition, the property names with their values in matching order, and the stop flag.
     */
    public class Rule {
        private String condition;
        private String formatting;
        private ArrayList names     = new ArrayList();
        private ArrayList values    = new ArrayList();
        private Boolean stopIfTrue;

        public Rule(String condition, String formatting, Boolean stopIfTrue) {
            this.condition    = condition;
            this.formatting	  = formatting;

            String[] formatSettings = StringUtils.splitByWholeSeparatorPreserveAllTokens(formatting.trim(), SETTING_SEPARATOR);
            for (int j = 0; j < formatSettings.length; j++) {
                String format = formatSettings[j].trim();

                // Only the first "!!" splits a setting, so any later "!!" stays in the value. For
                // example, "forecolor!!red" gives the name "forecolor" and the value "red".
                int tokIndex = format.indexOf(VALUE_SEPARATOR);
                if (tokIndex == -1) {
                    names.add(format);
                    values.add("");
                }
                else {
                    String property = format.substring(0, tokIndex);
                    String value    = format.substring(tokIndex + VALUE_SEPARATOR.length());

                    names.add(property);
                    values.add(value);
                }
            }

            this.stopIfTrue		= stopIfTrue;
        }

        public Rule(String condition, ArrayList names, ArrayList values, Boolean stopIfTrue) {
            this.condition    = condition;
            this.names 		  = names;
            this.values		  = values;
            this.formatting   = "";

            // Rebuilds the formatting text. Names and values must be the same length, or get(i)
            // throws.
            for (int i = 0; i < names.size(); i++) {
                if (i != 0)
                    formatting += SETTING_SEPARATOR;
                formatting += names.get(i) + VALUE_SEPARATOR + values.get(i);
            }

            this.stopIfTrue		= stopIfTrue;
        }

        public String getCondition() {
            return condition;
        }
        public String getFormatting() {
            return formatting;
        }
        public ArrayList getNames() {
            return names;
        }
        public ArrayList getValues() {
            return values;
        }
        public Boolean getStopIfTrue() {
            return stopIfTrue;
        }

        public String serialize() {
            String rtn = condition;

            rtn += PART_SEPARATOR;
            for (int i = 0; i < names.size(); i++) {
                if (i != 0)
                    rtn += SETTING_SEPARATOR;
                rtn += names.get(i);
                rtn += VALUE_SEPARATOR;
                rtn += values.get(i);
            }

            rtn += PART_SEPARATOR;
            // Throws a NullPointerException if the rule was built with a null stop flag.
            rtn += stopIfTrue.toString();

            return rtn;
        }
    }
}
