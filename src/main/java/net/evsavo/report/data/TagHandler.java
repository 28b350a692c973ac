/*
 * Base for the handlers that evaluate one tag. The constructor resolves the tag's named data
 * source node from the stack, takes the stack's nodes as an array and builds a MacroState from the
 * tag and the report's event handler. Subclasses expose evaluate, which calls run, which calls
 * their execute.
 */
package net.evsavo.report.data;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.context.DataSourceStack;

abstract class TagHandler {
    protected final BaseTag tag;
    protected final ReportContext context;
    protected final DataSourceNode dataSource;
    protected final DataSourceNode[] dataSources;
    protected final MacroState processor;

    protected TagHandler(BaseTag tag, DataSourceStack ns, ReportContext ctx) {
        this.tag = tag;
        context = ctx;
        dataSource = ns.findNode(tag.getDataSourceName());
        dataSources = ns.nodesArray();
        // Must come after context is assigned, because createProcessor reads the report from it.
        this.processor = createProcessor();
    }

    protected Object run() throws DataSourceException, TagException {
        Object ret;
        try {
            ret = execute();
        } catch (DataSourceException | TagException e) {
            throw e;
        }

        return ret;
    }

    private MacroState createProcessor() {
        return new MacroState(this.tag, context.getReport().getEventHandler());
    }

    /**
     * The built out tag selects this tag's node from the same data source.
     */
    protected OutTag createOutTag() throws TagException {
        Map<String, String> map = new HashMap<>();
        map.put("select", tag.getNode());
        map.put("datasource", tag.getDataSourceName());
        return (OutTag) BaseTag.factory(BaseTag.OUT, map, 0, false);
    }

    protected abstract Object execute() throws DataSourceException, TagException;
}
