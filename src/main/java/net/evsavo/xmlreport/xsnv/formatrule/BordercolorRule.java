/*
 * Sets a cell border color under the property name "bordercolor". For all sides, the value is
 * parsed as a hex code through RgbColor.fromHexCode and applied with setBorderVisible, passing
 * true. For one side, such as "leftbordercolor", the raw value goes to ColorProperty through
 * setBorder. Either way, the returned border is stored back on the cell.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.document.BorderProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.report.data.MacroContext;

/**
*  Import element style "leftbordercolor!!#FFFFFF"
*  Import cell style "bordercolor!!#FFFFFF"
*/
class BordercolorRule extends BorderSideRule {
    public BordercolorRule(String side) {
        super(side);
    }

    @Override
    protected String propertyName() {
        return "bordercolor";
    }

    @Override
    protected void applyToCell(MacroContext state) {
        ElementCell cell = state.cellOn;
        if (isAllSides()){
            RgbColor color = RgbColor.fromHexCode(getValue());
            BorderProperty dupe = cell.getProps().getBorder().setBorderVisible(null,null,null,new ColorProperty(color),true);
            cell.getProps().setBorder(dupe);
        } else {
            cell.getProps().setBorder(cell.getProps().getBorder().setBorder(side, null, null, new ColorProperty(getValue())));
        }
    }

}
