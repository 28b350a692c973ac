/*
 * Turns italic on for "yes" and off for "no", ignoring case. Any other value leaves the run's
 * italic setting unchanged.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.document.element.ToggleProp;
import net.evsavo.report.data.MacroContext;

/**
 * 'Import element style: italic!!no
 * Import cell style: italic!!yes'
 */
class ItalicRule extends ElementRule {
    public ItalicRule(String rule) {
        super(rule);
        ruleName = "italic";
    }

    @Override
    protected void applyToElement(MacroContext state) {
        if (getValue().equalsIgnoreCase("yes")) {
            state.charOn.setItalic(ToggleProp.ON);
        } else if (getValue().equalsIgnoreCase("no")) {
            state.charOn.setItalic(ToggleProp.OFF);
        }
    }
}
