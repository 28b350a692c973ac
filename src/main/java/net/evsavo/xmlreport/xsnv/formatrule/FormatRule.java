package net.evsavo.xmlreport.xsnv.formatrule;

import net.evsavo.env.DataSourceException;
import net.evsavo.report.data.MacroContext;

public abstract class FormatRule {
    /**
     * The rule argument is ignored here; each subclass sets its own name and target.
     */
    public FormatRule(String rule) {
    }

    /**
     * The value starts empty until the factory calls setValue after construction.
     */
    protected String value = "";
    protected String ruleName = "";
    protected String targetType = "";

    public String getRuleName() {
        return ruleName;
    }

    /**
     * get the type of element one can apply this to (base tag)
     */
    public String getTargetType() {
        return targetType;
    }

    /**
     * value of rule
     */
    public String getValue() {
        return value;
    }

    /**
     * The factory sets this to the text after "!!" in the rule string.
     */
    public void setValue(String setCode) {
        value = setCode;
    }

    /**
     * apply this rule
     *
     * @param cs - current macro context
     */
    abstract public void apply(MacroContext cs) throws DataSourceException;
}
