package net.evsavo.report.data;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.context.DataSourceStack;

class ForEachEvaluator extends TagHandler {
    
	/**
	 * Constructor.
	 * 
	 * @param tag the associated tag.
	 * @param cxt the DataSourceStack to use.
	 * @param ctx the processContext to use
	 */
	ForEachEvaluator(ForEachTag tag, DataSourceStack cxt, ReportContext ctx) {
        super(tag, cxt, ctx);
    }

	DataSourceIterator evaluate() throws DataSourceException, TagException {
		// Runs the tag through the handler's shared call path; the result is the iterator that
		// invoke returns.
		return (DataSourceIterator) run();
	}

	@Override
    protected Object execute() throws DataSourceException {
        // The data source builds the iterator for this for-each tag over the current data nodes.
        return dataSource.iterator((ForEachTag) tag, dataSources);
    }

}
