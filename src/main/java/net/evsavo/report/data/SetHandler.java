/*
 * Evaluates a set tag: the tag's data source node records it with the chosen parse locale and this
 * handler's macro state. Evaluation runs through TagHandler.run and always yields null.
 */
package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleHelper;
import net.evsavo.xmlreport.context.DataSourceStack;

class SetHandler extends TagHandler {
    SetHandler(net.evsavo.tags.SetTag tag, DataSourceStack ns, ReportContext ctx) {
        super(tag, ns, ctx);
    }

    Object evaluate() throws DataSourceException, TagException {
        return super.run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        dataSource.addSet((SetTag) tag, dataSources, LocaleHelper.chooseParseLocale(context.getReport(), context.getLocale()), this.processor);
        return null;
    }
}
