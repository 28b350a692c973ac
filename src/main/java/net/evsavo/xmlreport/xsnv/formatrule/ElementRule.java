/*
 * Base for rules that change the current character run. apply is final and skips applyToElement
 * when getCharOn() returns null.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.report.data.MacroContext;

public abstract class ElementRule extends FormatRule {
    public ElementRule(String rule) {
        super(rule);
        targetType = "Text";
    }

    @Override
    final public void apply(MacroContext state) {
        if (state.getCharOn() == null) return;
        applyToElement(state);
    }

    abstract protected void applyToElement(MacroContext state);
}
