/*
 * Evaluates a switch tag: the data source node registers the switch, then an out tag built from
 * the tag's node and data source is evaluated as the result.
 */
package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.context.DataSourceStack;

class SwitchHandler extends TagHandler {

    SwitchHandler(net.evsavo.tags.SwitchTag tag, DataSourceStack ns, ReportContext ctx) {
        super(tag, ns, ctx);
    }

    Object evaluate() throws DataSourceException, TagException {
        return super.run();
    }

    @Override
    protected Object execute() throws DataSourceException, TagException {
        // A tag with no node yields null without registering the switch.
        if (!tag.hasNode())
            return null;

        dataSource.addSwitch((SwitchTag) tag, dataSources);

        return dataSource.getOut(createOutTag(), dataSources, context.getLocale(), this.processor);
    }
}
