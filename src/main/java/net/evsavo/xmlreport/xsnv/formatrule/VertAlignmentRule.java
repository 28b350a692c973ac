/*
 * Sets the current cell's vertical alignment from the first character of the rule value. An empty
 * value throws ArrayIndexOutOfBoundsException.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.report.data.MacroContext;

class VertAlignmentRule extends CellRule {
    public VertAlignmentRule(String rule) {
        super(rule);
        ruleName = "vertalignment";
    }


    @Override
    protected void applyToCell(MacroContext state) throws DataSourceException {
        ElementCell cell = state.cellOn;
        cell.getProps().setVerticalAlignment(new VertAlignProperty(getValue().toCharArray()[0]));
    }
}
