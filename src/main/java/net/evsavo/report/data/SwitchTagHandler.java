/*
 * Registers a switch tag with its data source, then returns the switch's value, read back through
 * a generated out tag that carries the switch's node as its select and the same data source name.
 */
package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.context.DataSourceStack;

/**
 * Handles a switch tag.
 *
 */

class SwitchTagHandler extends TagHandler {

    SwitchTagHandler(SwitchTag tag, DataSourceStack dataContext, ReportContext context) {
        super(tag, dataContext, context);
    }

    Object evaluate() throws DataSourceException, TagException {
        return run();
    }

    @Override
    protected Object execute() throws DataSourceException, TagException {
        // A switch without a node registers nothing and evaluates to null.
        if (!tag.hasNode()) {
            return null;
        }

        dataSource.addSwitch((SwitchTag) tag, dataSources);
        // get the 'out' value from the switch and return it
        return dataSource.getOut(createOutTag(), dataSources, context.getLocale(), processor);
    }

}
