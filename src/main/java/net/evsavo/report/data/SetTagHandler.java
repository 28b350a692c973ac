package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleResolver;
import net.evsavo.xmlreport.context.DataSourceStack;

/**
 Set tags are executed by a DataSourceNode and are used to set variable values for use later in
 the report.<br>
 */
class SetTagHandler extends TagHandler {

	SetTagHandler(SetTag tag, DataSourceStack dataContext, ReportContext context) {
		super(tag, dataContext, context);
	}

	Object evaluate() throws DataSourceException, TagException {
		return run();
	}

	@Override
	protected Object execute() throws DataSourceException {
		// The locale is resolved from the report and context locale, so set values are formatted
		// the same way as case tags.
		dataSource.addSet((SetTag) tag, dataSources, LocaleResolver.resolveLocale(context.getReport(), context.getLocale()), processor);
		return null;
	}

}
