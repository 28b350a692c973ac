/*
 * Bundles what a macro evaluation needs at one spot in the document: the current character and
 * cell, locale, tag, value, header and text, along with the macro state, data node stack and
 * report properties. Callers fill the fields, and evaluateMacro hands the relevant ones to
 * MacroEvaluator and returns the result as a string.
 */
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
import net.evsavo.xmlreport.xsnv.DataContext;

/**
 * Holds the state used to evaluate a macro at a position in the document.
 */
public class EvaluationContext {
    public ElementChar charElement;
    public ElementCell cellElement;
    public Locale locale;
    public BaseTag tag;
    public Object value;
    public DocHeader header;
    /**
     * Starts as an empty string rather than null.
     */
    public String text = "";
    public MacroState macroState;
    public DataContext nodeStack;
    /**
     * Package-private and set by no constructor, so only same-package code can supply the
     * properties passed to the evaluator.
     */
    ReportProperties properties;

    public EvaluationContext() {
    }

    public EvaluationContext(ElementChar charOn, ElementCell cellOn) {
        this.charElement = charOn;
        this.cellElement = cellOn;
    }

    protected MacroState getMacroState() {
        return macroState;
    }

    protected DataContext getNodeStack() {
        return nodeStack;
    }

    protected ReportProperties getProperties() {
        return properties;
    }

    /**
     * nodeStack and tag must be non-null because both are dereferenced; macroState, locale and
     * properties are passed on as they are, null included.
     */
    public String evaluateMacro(String macro, BaseTag tag) throws DataSourceException {
        MacroState macroState = getMacroState();
        String result = MacroEvaluator.evaluate(
                macroState,
                macro,
                null,
                getNodeStack().findNode(tag.getDatasource()),
                getNodeStack().nodesArray(),
                locale,
                getProperties()).toString();
        return result;
    }

    public ElementChar getCharElement() {
        return this.charElement;
    }
}
