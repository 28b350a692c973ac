/*
 * Replaces the current cell's background, building the same rule value into a ColorProperty for
 * both color arguments. Nothing happens when there is no current cell.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.report.data.MacroContext;

class CellColorRule extends CellRule {
    public CellColorRule(String rule) {
        super(rule);
        ruleName = "cellcolor";
    }

    @Override
    protected void applyToCell(MacroContext state) {
        ElementCell cell = state.cellOn;
        cell.getProps().setBackground(new Background(new ColorProperty(getValue()),new ColorProperty(getValue()),null,10000, 0));
    }
}
