package net.evsavo.report.data;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.TagEventHandler;
import net.evsavo.xmlreport.xsnv.DataContext;

/**
 * Base for tag handlers: resolves the tag's data source and node stack once at construction, and
 * subclasses perform the data-source call in invoke.
 */
abstract class TagHandler {

    protected final BaseTag tag;

    protected final ReportContext context;

    protected final DataSourceNode dataSource;
    protected final DataSourceNode[] dataSourceNodes;

    protected final TagEventHandler eventHandler;

    protected TagHandler(BaseTag tag, DataContext dataContext, ReportContext context) {
        this.tag = tag;
        this.context = context;

        // Done once in the constructor, so a handler keeps the data source and nodes current when
        // it was built.
        this.dataSource = dataContext.getDataSource(tag.getDataSourceName());
        this.dataSourceNodes = dataContext.getNodes();
        // Must run after tag and context are assigned, because it reads both.
        this.eventHandler = createEventHandler();
    }

    protected Object call() throws DataSourceException, TagException {
        Object result = null;
        try {
            // Only the declared checked exceptions pass through; the catch rethrows them
            // unchanged.
            result = invoke();
        } catch (DataSourceException | TagException e) {
            throw e;
        }

        return result;
    }

    protected abstract Object invoke() throws DataSourceException, TagException;

    private TagEventHandler createEventHandler() {
        return new TagEventHandler(tag, context.getReport().getEventHandler());
    }

    /**
     * Generates an out tag with the select and datasource of the source tag, used to call getOut().<br>
     * @return A newly created OutTag based on the information in the source tag.  This should only be used for
     * calling back to the data source to retrieve its value.
     * @throws TagException If the replacement tag is invalid.
     */
    protected OutTag createOutTag() throws TagException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("select", tag.getNode());
        map.put("datasource", tag.getDataSourceName());
        // Built with the source tag's node and data source name, so the data source evaluates the
        // same expression as the source tag.
        return (OutTag) BaseTag.factory(12, map, 0, false);
    }

}
