/*
 * Base for rules that change the current cell. apply is final and returns without effect when
 * state.cellOn is null; otherwise it delegates to applyToCell.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.env.DataSourceException;
import net.evsavo.report.data.MacroContext;

public abstract class CellRule extends FormatRule {
    public CellRule(String rule) {
        super(rule);
        targetType = "Text";
    }

    @Override
    final public void apply(MacroContext state) throws DataSourceException {
        if (state.cellOn == null) return;
        applyToCell(state);
    }

    abstract protected void applyToCell(MacroContext state) throws DataSourceException;
}
