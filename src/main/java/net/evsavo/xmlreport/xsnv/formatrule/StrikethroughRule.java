/*
 * Sets strike-through to 1 for "yes", 0 for "no" and 2 for "double", ignoring case. Any other
 * value leaves the run unchanged.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.report.data.MacroContext;

/**
 *  Import element style: strikethrough!!no
 *  Import cell style: strikethrough!!double
 */
class StrikethroughRule extends ElementRule {
    public StrikethroughRule(String rule) {
        super(rule);
        ruleName = "strikethrough";
    }

    @Override
    protected void applyToElement(MacroContext state) {
        if (getValue().equalsIgnoreCase("yes")) {
            state.charOn.setStrikeThrough(1);
        } else if (getValue().equalsIgnoreCase("no")) {
            state.charOn.setStrikeThrough(0);
        } else if (getValue().equalsIgnoreCase("double")) {
            state.charOn.setStrikeThrough(2);
        }
    }
}
