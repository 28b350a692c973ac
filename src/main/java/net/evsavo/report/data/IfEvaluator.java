package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.context.DataSourceStack;

class IfEvaluator extends TagHandler {

	/**
	 * Constructor.
	 * 
	 * @param tag the associated tag.
	 * @param cxt the DataSourceStack to use.
	 * @param ctx the processContext to use
	 */
	IfEvaluator(IfTag tag, DataSourceStack cxt, ReportContext ctx) {
        super(tag, cxt, ctx);
    }

	boolean evaluate() throws DataSourceException, TagException {
		// Unboxes the result of call; a null result would throw NullPointerException.
		return (Boolean) run();
	}

	@Override
    protected Object execute() throws DataSourceException {
        // The data source decides the condition for this if tag over the current nodes.
        return dataSource.isIf((IfTag) tag, dataSources, processor);
    }

}
