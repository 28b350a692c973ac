/*
 * Sets a cell border width from the value, parsed by Border.parseWidth. The rule name "border"
 * applies to all sides with a null side, and a prefixed name such as "leftborder" applies to that
 * side only. The border returned by setBorder is stored back on the cell.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.report.data.MacroContext;

/**
 * Import element style "leftborder!!12"
 * Import cell style "border!!1"
 */
class BorderWidthRule extends BorderSideRule {
    public BorderWidthRule(String side) {
        super(side);
    }

    @Override
    protected String propertyName() {
        return "border";
    }

    @Override
    protected void applyToCell(MacroContext state) throws DataSourceException {
        ElementCell cell = state.cellOn;
        if (isAllSides()){
            cell.getProps().setBorder(cell.getProps().getBorder().setBorder(null,getWidth(), null, null));
        } else {
            cell.getProps().setBorder(cell.getProps().getBorder().setBorder(side, getWidth(), null, null));
        }
    }
}
