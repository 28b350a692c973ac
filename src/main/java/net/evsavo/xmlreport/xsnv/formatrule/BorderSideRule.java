package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.document.Border;

abstract class BorderSideRule extends CellRule {
    /**
     * The empty entry registers the plain property name, which applies to every side of the cell.
     */
    public static String[] sides = {"right", "left", "bottom", "top", ""};
    protected String side;

    /**
     * creates a rule for a side
     */

    public BorderSideRule(String rule) {
        super(rule);
        // A rule name without a side prefix leaves an empty side, which isAllSides reports as
        // true.
        side = rule.replace(propertyName(), "");
    }

    @Override
    public String getRuleName() {
        return side + propertyName();
    }

    /**
     * Border rule names are an optional side prefix (right, left, bottom, top)
     * followed by this property name. The side is the rule name with this
     * property name removed.
     */
    abstract protected String propertyName();

    protected int getWidth() {
        return Border.parseWidth(getValue());
    }

    protected boolean isAllSides(){
        return side.equals("");
    }
}
