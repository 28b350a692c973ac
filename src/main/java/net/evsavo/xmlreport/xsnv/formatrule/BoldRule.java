/*
 * Turns bold on for "yes" and off for "no", ignoring case. Any other value leaves the run's bold
 * setting unchanged.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.document.element.ToggleProp;
import net.evsavo.report.data.MacroContext;

/**
 *         'Import element style: bold!!yes'
 *         'Import cell style: bold!!yes'
 */
class BoldRule extends ElementRule {

    public BoldRule(String rule) {
        super(rule);
        ruleName = "bold";
    }

    @Override
    protected void applyToElement(MacroContext state) {
        if (getValue().equalsIgnoreCase("yes")) {
            state.charOn.setBold(ToggleProp.ON);
        } else if (getValue().equalsIgnoreCase("no")) {
            state.charOn.setBold(ToggleProp.OFF);
        }
    }
}
