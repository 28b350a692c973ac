/*
 * Stores twice the parsed value, truncated to an int: "10.5" becomes 21. A non-numeric value
 * throws NumberFormatException.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.report.data.MacroContext;

/**
 * Import element style "fontsize!!10"
 * Import cell style "fontsize!!10"
 */
class FontSizeRule extends ElementRule {

    public FontSizeRule(String rule) {
        super(rule);
        ruleName = "fontsize";
    }

    @Override
    protected void applyToElement(MacroContext state) {
        double num = Double.parseDouble(getValue());
        state.charOn.setFontSize((int) (2 * num));
    }
}
