package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.context.DataSourceStack;

class LinkEvaluator extends TagHandler {
    
	/**
	 * Constructor.
	 * 
	 * @param tag the associated tag.
	 * @param cxt the DataSourceStack to use.
	 * @param ctx the processContext to use
	 */
	LinkEvaluator(BaseTag tag, DataSourceStack cxt, ReportContext ctx) {
        super(tag, cxt, ctx);
    }

	String evaluate() throws DataSourceException, TagException {
		// The link target is returned as a string from the shared call path.
		return (String) run();
	}

	@Override
	protected Object execute() throws DataSourceException {
        // Gets the link value from the data source for this tag and the current nodes.
        return dataSource.getLink(tag, dataSources);
    }

}
