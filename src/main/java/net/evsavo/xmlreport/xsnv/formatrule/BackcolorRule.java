/*
 * Gives the current character run a "clear" background whose color is built from the rule value by
 * ColorProperty. Nothing happens when there is no current run.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.report.data.MacroContext;

/**
 *         Import element style: backcolor!!4285722056
 *         Import cell style: backcolor!!4285722056
 */
class BackcolorRule extends ElementRule {
    public BackcolorRule(String rule) {
        super(rule);
        ruleName = "backcolor";
    }

    @Override
    protected void applyToElement(MacroContext state) {
        state.charOn.setBackground(new Background("clear",null,new ColorProperty(getValue())));
    }

}
