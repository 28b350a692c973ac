/*
 * Sets the current cell's horizontal alignment from the first character of the rule value. An
 * empty value throws ArrayIndexOutOfBoundsException.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.report.data.MacroContext;

class AlignmentRule extends CellRule {
    public AlignmentRule(String rule) {
        super(rule);
        ruleName = "alignment";
    }

    @Override
    protected void applyToCell(MacroContext state) throws DataSourceException {
        ElementCell cell = state.cellOn;
        cell.getProps().setAlignment(new HorzAlignProperty(getValue().toCharArray()[0]));
    }
}
