/*
 * Maps "yes", "no" and "double", ignoring case, to UnderlineProperty codes 12, 0 and 11 on the
 * current run. Any other value leaves the underline unchanged.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.document.UnderlineProperty;
import net.evsavo.report.data.MacroContext;

/**
 *        'Import element style: underline!!yes'
 *         'Import cell style:  underline!!double'
 */
class UnderlineRule extends ElementRule {
    public UnderlineRule(String rule) {
        super(rule);
        ruleName = "underline";
    }

    @Override
    protected void applyToElement(MacroContext state) {
        if (getValue().equalsIgnoreCase("yes")) {
            state.charOn.setUnderline(new UnderlineProperty(12));
        } else if (getValue().equalsIgnoreCase("no")) {
            state.charOn.setUnderline(new UnderlineProperty(0));
        } else if (getValue().equalsIgnoreCase("double")) {
            state.charOn.setUnderline(new UnderlineProperty(11));
        }
    }
}
