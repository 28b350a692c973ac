/*
 * Sets the run's font to the rule value. When the context is a SpreadsheetState, the same font
 * name is also passed to applyFont.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.document.FontProperty;
import net.evsavo.report.data.MacroContext;
import net.evsavo.xmlreport.context.SpreadsheetState;

/**
 * Import element style "fontname!!sans serif"
 * Import cell style "fontname!!sans serif"
 */
class FontNameRule extends ElementRule {

    public FontNameRule(String rule) {
        super(rule);
        ruleName = "fontname";
    }

    @Override
    protected void applyToElement(MacroContext state) {
        state.charOn.setFont(new FontProperty(getValue()));
        if (state instanceof SpreadsheetState) ((SpreadsheetState) state).applyFont(getValue());
    }
}
