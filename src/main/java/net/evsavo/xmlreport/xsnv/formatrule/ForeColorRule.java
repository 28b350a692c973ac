/*
 * Sets the current run's text color from the rule value through ColorProperty. Nothing happens
 * when there is no current run.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.document.ColorProperty;
import net.evsavo.report.data.MacroContext;

/**
 * Import element style forecolor!!4278211214
 * Import cell style forecolor!!4286135782
 */
class ForeColorRule extends ElementRule {
    public ForeColorRule(String rule) {
        super(rule);
        ruleName = "forecolor";
    }

    @Override
    protected void applyToElement(MacroContext state) {
        state.charOn.setForeColor(new ColorProperty(getValue()));
    }
}
