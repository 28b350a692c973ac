package net.evsavo.xmlreport.xsnv;

import java.util.Map;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.context.DataSourceStack;

/**
 * The data source nodes a processor is currently inside, each under its data source name: a
 * {@link DataSourceStack} that can also tell whether a node is on it and take a node off it.
 */
public class DataContext extends DataSourceStack {

    public DataContext() {
        super();
    }

    /**
     * Starts with the root node of each provider, under the provider's name.
     */
    public DataContext(Map<String, DataSourceProvider> dataProviders) throws DataSourceException {
        super(dataProviders);
    }

    /**
     * True if this very node (not an equal one) is on the stack.
     */
    public boolean contains(DataSourceNode node) {
        // Compares by identity, so an equal node that is a different object is not found. Starts
        // at the top, where recent nodes are.
        for (int i = size() - 1; i >= 0; i--) {
            if (getNode(i) == node)
                return true;
        }
        return false;
    }

    /**
     * Removes a node that came from a forEach iterator. The node is the one on the stack that
     * belongs to its iterator's tag, which is this node while it is on the stack: each iterator
     * has one node on the stack at a time.
     */
    public DataSourceNode remove(DataSourceNode node) throws DataSourceException {
        // The common case: the node is the innermost one and comes straight off the top.
        if (size() > 0 && getNode(size() - 1) == node)
            return popNode();
        // Otherwise the node is taken off by its iterator's tag, so the node must have an
        // iterator.
        return popNodeFor(node.getIterator().getTag());
    }
}
