package net.evsavo.xmlreport.context;

import net.evsavo.document.FontAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.report.data.MacroContext;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.ReportProcessor;

/**
 * Macro context that takes its state, namespace and properties from the report.
 *
 */
public class SpreadsheetState extends MacroContext {
    /** Report. */
    private ReportProcessor report;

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
    public void setReport(ReportProcessor report) {
        this.report = report;
    }

    /**
     * The state, namespace and properties are all read from the report, so setReport must be
     * called before any of these are used. The state is acquired from the report on first use.
     */
    @Override
    protected MacroState getState() {
        if (state == null)
            state = report.acquireMacroState();
        return state;
    }

    @Override
    protected DataSourceStack getNamespace() {
        return report.dataSources;
    }

    @Override
    protected ReportProperties getProperties() { return report.getProcessReport().getProperties(); }

    /**
     * {@inheritDoc}
     * <p>
     * This version keeps the state taken from the report for later macros.
     */
    @Override
    public String evaluateMacro(String macro, BaseTag tag) throws DataSourceException {
        // The macro state is taken from the report once and kept, so later macros see any changes.
        return super.evaluateMacro(macro, tag);
    }

    /**
     * The font string is parsed into FontAttributes and recorded in the inherited header's fonts.
     */
    public void applyFont(String font) {
        header.findOrAddFont(new FontAttributes(font));
    }
}
