package net.evsavo.report.data;

import java.util.Map;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.tags.BaseTag;

/**
 * The datasource selection of DataSourceTagTracker for the expansion states of the tag processor.
 */
class DataSourceTagFilter extends DataSourceTagTracker {

    DataSourceTagFilter(Map<String, DataSourceProvider> dataProviders) {
        super(dataProviders);
    }

    /**
     * Returns true when the tag belongs to a datasource the providers map doesn't hold yet. Type
     * 23 inside a type 21 start tag borrows that tag's datasource and returns false.
     */
    boolean process(BaseTag tag, ExpansionState scope) {
        return process(tag, () -> scope.tag);
    }
}
