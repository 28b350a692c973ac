/*
 * Computes the value of an out tag inside the TagHandler flow. A non-empty equation attribute is
 * evaluated as a macro with the report properties; otherwise the data source reads the value for
 * the tag. Both paths use the locale resolved from the report and the context locale.
 */
package net.evsavo.report.data;

import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleResolver;
import net.evsavo.util.StringUtils;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.context.DataSourceStack;

class TagValueEvaluator extends TagHandler {

    TagValueEvaluator(OutTag tag, DataSourceStack dataContext, ReportContext ctx) {
        super(tag, dataContext, ctx);
    }

    /**
     * Runs the evaluation through run(), which is where the tag, datasource and nodes are
     * prepared.
     */
    Object evaluate() throws DataSourceException, TagException {
        return run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        Object val;
        String eq = tag.getAttribute("equation");
        Locale loc = LocaleResolver.resolveLocale(context.getReport(), context.getLocale());
        if (!StringUtils.isNullOrEmpty(eq)) {
            ReportProperties props = context.getReport().getProperties();
            val = MacroEvaluator.evaluate(processor, eq, null, dataSource, dataSources, loc, props);
        } else {
            // Character codes are scrubbed only on the data source path; the equation path leaves
            // the tag untouched.
            tag.scrubUnneededCharacterCodes();
            val = dataSource.getOut((OutTag) tag, dataSources, loc, processor);
        }
        return val;
    }
}
