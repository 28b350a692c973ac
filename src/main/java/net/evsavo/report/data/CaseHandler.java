/*
 * Evaluates a case tag against the tag's data source node. It passes the parse locale chosen from
 * the report and the context locale, plus this handler's macro state, and returns the result
 * unchanged through TagHandler.run.
 */
package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleHelper;
import net.evsavo.xmlreport.context.DataSourceStack;

class CaseHandler extends TagHandler {

    CaseHandler(CaseTag tag, DataSourceStack ns, ReportContext ctx) {
        super(tag, ns, ctx);
    }

    Object evaluate() throws DataSourceException, TagException {
        return super.run();
    }

    @Override
    protected Object execute() throws DataSourceException, TagException {
        return dataSource.getCase((CaseTag) tag, dataSources, LocaleHelper.chooseParseLocale(context.getReport(), context.getLocale()), this.processor);
    }
}
