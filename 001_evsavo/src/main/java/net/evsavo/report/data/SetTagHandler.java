package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleResolver;
import net.evsavo.xmlreport.xsnv.DataContext;

/**
 Set tags are executed by a DataSourceNode and are used to set variable values for use later in
 the report.<br>
 */
class SetTagHandler extends TagHandler {

	SetTagHandler(SetTag tag, DataContext dataContext, ReportContext context) {
		super(tag, dataContext, context);
	}

	Object execute() throws DataSourceException, TagException {
		return call();
	}

	@Override
	protected Object invoke() throws DataSourceException {
		// The locale is resolved from the report and context locale, so set values are formatted
		// the same way as case tags.
		dataSource.addSet((SetTag) tag, dataSourceNodes, LocaleResolver.resolveLocale(context.getReport(), context.getLocale()), eventHandler);
		return null;
	}

}
