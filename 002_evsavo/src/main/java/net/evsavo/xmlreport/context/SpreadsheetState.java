package net.evsavo.xmlreport.context;

import net.evsavo.document.FontAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.report.data.MacroContext;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.XsnvReport;

/**
 * Macro context that takes its state, namespace and properties from the report.
 *
 */
public class SpreadsheetState extends MacroContext {
    /** Report. */
    private XsnvReport report;

    /**
     * No-arg constructor.
     */
    public SpreadsheetState() {}

    /**
     * Constructor which stores the character and cell.
     *
     * @param charOn The current character.
     * @param cellOn The current cell.
     */
    public SpreadsheetState(ElementChar charOn, ElementCell cellOn) {
        super(charOn, cellOn);
    }

    /**
     * @param report        The report.
     */
    public void setReport(XsnvReport report) {
        this.report = report;
    }

    /**
     * The state, namespace and properties are all read from the report, so setReport must be
     * called before any of these are used.
     */
    @Override
    protected MacroState getState() {
        return report.getMacroState();
    }

    @Override
    protected DataSourceStack getNamespace() {
        return report.nodeStack;
    }

    @Override
    protected ReportProperties getProperties() { return report.getProperties(); }

    /**
     * {@inheritDoc}
     * <p>
     * This version will set the current state on the report.
     */
    @Override
    public String evaluateMacro(String macro, BaseTag tag) throws DataSourceException {
        // The macro state is written back to the report after each evaluation so that later macros
        // see any changes.
        String result = super.evaluateMacro(macro, tag);
        report.setMacroState(getState());
        return result;
    }

    /**
     * The font string is parsed into FontAttributes and applied to the inherited header.
     */
    public void applyFont(String font) {
        header.setFontAttributes(new FontAttributes(font));
    }
}
