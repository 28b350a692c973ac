package net.evsavo.report.data;

import java.util.Locale;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.context.DataSourceStack;

/**
 * Holds the state used to evaluate a macro at a position in the document: the character and cell
 * the macro applies to, the tag, its raw value and the text result of a format rule.
 */
public class MacroContext {
    /**
     * These fields are public and read directly; the getters below are protected.
     */
    public ElementChar charOn;
    public ElementCell cellOn;
    public Locale locale;
    public BaseTag tag;
    public Object value;
    public DocHeader header;
    /**
     * Starts as an empty string instead of null.
     */
    public String result = "";
    public MacroState state;
    public DataSourceStack namespace;
    /**
     * Package-private, so only classes in this package can set the properties used for evaluation.
     */
    ReportProperties properties;

    /**
     * Leaves every field null except result.
     */
    public MacroContext() {
    }

    /**
     * Sets only the character and cell. The namespace and state still have to be set before
     * evaluateMacro.
     */
    public MacroContext(ElementChar charOn, ElementCell cellOn) {
        this.charOn = charOn;
        this.cellOn = cellOn;
    }

    protected MacroState getState() {
        return state;
    }

    protected DataSourceStack getNamespace() {
        return namespace;
    }

    protected ReportProperties getProperties() {
        return properties;
    }

    /**
     * Needs the namespace set and a non-null tag, because the datasource is looked up by the
     * tag's datasource name.
     */
    public String evaluateMacro(String macro, BaseTag tag) throws DataSourceException {
        // The tag parameter hides the tag field, and only the parameter picks the datasource node.
        // Locale, state and properties are read from the fields as they are, null included.
        MacroState macroState = getState();
        // The result is converted with toString, so a null evaluation result throws here.
        String result = MacroEvaluator.evaluate(
                macroState,
                macro,
                null,
                getNamespace().findNode(tag.getDatasource()),
                getNamespace().nodesArray(),
                locale,
                getProperties()).toString();
        return result;
    }

    public ElementChar getCharOn() {
        return this.charOn;
    }
}
