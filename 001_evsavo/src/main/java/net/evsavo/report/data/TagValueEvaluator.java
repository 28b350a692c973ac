package net.evsavo.report.data;

import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleResolver;
import net.evsavo.util.StringUtils;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.xsnv.DataContext;

class TagValueEvaluator extends TagHandler {

    TagValueEvaluator(OutTag tag, DataContext dataContext, ReportContext ctx) {
        super(tag, dataContext, ctx);
    }

    /**
     * Runs the evaluation through call(), which is where the tag, datasource and nodes are
     * prepared.
     */
    Object createEventHandler() throws DataSourceException, TagException {
        return call();
    }

    @Override
    protected Object invoke() throws DataSourceException {
        Object val;
        String eq = tag.getAttribute("equation");
        Locale loc = LocaleResolver.resolveLocale(context.getReport(), context.getLocaleSetting());
        // A non-empty equation is evaluated as a macro; otherwise the value comes straight from
        // the datasource for the tag.
        if (!StringUtils.isNullOrEmpty(eq)) {
            ReportProperties props = context.getReport().getProperties();
            val = MacroEvaluator.evaluate(eventHandler, eq, null, dataSource, dataSourceNodes, loc, props);
        } else {
            // Character codes are scrubbed only on the datasource path, before the out tag is
            // read.
            tag.scrubUnneededCharacterCodes();
            val = dataSource.getOut((OutTag) tag, dataSourceNodes, loc, eventHandler);
        }
        return val;
    }
}
