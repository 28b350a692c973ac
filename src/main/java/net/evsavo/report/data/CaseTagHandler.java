/*
 * Evaluates a case tag through its data source, passing the tag, the handler's data sources and
 * processor, and a locale resolved from the report and the context's locale; evaluate returns that
 * result unchanged.
 */
package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleResolver;
import net.evsavo.xmlreport.context.DataSourceStack;

/**
 Case tags are executed by a DataSourceNode.<br>
 */

class CaseTagHandler extends TagHandler {

	CaseTagHandler(CaseTag tag, DataSourceStack dataContext, ReportContext context) {
		super(tag, dataContext, context);
	}

	Object evaluate() throws DataSourceException, TagException {
		return run();
	}

	@Override
	protected Object execute() throws DataSourceException, TagException {
		return dataSource.getCase((CaseTag) tag, dataSources, LocaleResolver.resolveLocale(context.getReport(), context.getLocale()), processor);
	}

}
