/*
 * Runs an out tag through the TagHandler flow and returns the data source's output stream for that
 * tag, cast by evaluate to an InputDataContainer.
 */
package net.evsavo.report.data;

import net.evsavo.datasource.InputDataContainer;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.context.DataSourceStack;

class InputContainerReader extends TagHandler {

    InputContainerReader(OutTag tag, DataSourceStack dataContext, ReportContext ctx) {
        super(tag, dataContext, ctx);
    }

    InputDataContainer evaluate() throws DataSourceException, TagException {
        return (InputDataContainer) run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        return dataSource.getOutStream((OutTag) tag, dataSources, processor);
    }
}
