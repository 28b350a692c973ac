/*
 * Registers a query tag with its data source: execute adds the query along with the handler's data
 * sources and produces no value.
 */
package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.context.DataSourceStack;

/**
 * Handles a query tag.
 */
class QueryTagHandler extends TagHandler {

    QueryTagHandler(QueryTag tag, DataSourceStack dataContext, ReportContext context) {
        super(tag, dataContext, context);
    }

    Object evaluate() throws DataSourceException, TagException {
        return run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        dataSource.addQuery((QueryTag) tag, dataSources);
        // Registering a query has no result, so execute returns null.
        return null;
    }
}
