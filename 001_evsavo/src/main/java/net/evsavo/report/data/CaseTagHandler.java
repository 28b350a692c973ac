package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleResolver;
import net.evsavo.xmlreport.xsnv.DataContext;

/**
 Case tags are executed by a DataSourceNode.<br>
 */

class CaseTagHandler extends TagHandler {

	CaseTagHandler(CaseTag tag, DataContext dataContext, ReportContext context) {
		super(tag, dataContext, context);
	}

	Object execute() throws DataSourceException, TagException {
		return call();
	}

	@Override
	protected Object invoke() throws DataSourceException, TagException {
		// The value depends on the resolved locale, matching how set tags are evaluated.
		return dataSource.getCase((CaseTag) tag, dataSourceNodes, LocaleResolver.resolveLocale(context.getReport(), context.getLocale()), eventHandler);
	}

}
