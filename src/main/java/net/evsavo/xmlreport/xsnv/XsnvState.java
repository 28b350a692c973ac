package net.evsavo.xmlreport.xsnv;

import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.TemplateProcessor;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.SpreadsheetState;

/**
 * Macro context of a conditional format rule applied by the template processor: the
 * {@link SpreadsheetState} that takes its state, namespace and properties from a
 * {@link TemplateProcessor} instead of a report processor.
 */
public class XsnvState extends SpreadsheetState {
    /** Template processor. */
    private TemplateProcessor context;

    /**
     * @param context       The template processor.
     */
    public void setContext(TemplateProcessor context) {
        this.context = context;
    }

    /**
     * setContext must be called before any of these are used. The state is acquired from the
     * processor on first use.
     */
    @Override
    protected MacroState getState() {
        // Acquired once and kept for later calls.
        if (state == null)
            state = context.acquireMacroState();
        return state;
    }

    @Override
    protected DataSourceStack getNamespace() {
        // Read from the processor on every call, so it follows the processor's current data
        // context.
        return context.dataContext;
    }

    @Override
    protected ReportProperties getProperties() {
        // Fetched on every call from the report the processor is working on.
        return context.getProcessReport().getProperties();
    }
}
