package net.evsavo.xmlreport.xsnv;

import java.util.Map;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ForEachTag;
import net.evsavo.xmlreport.context.DataSourceStack;

/**
 * The data source nodes a processor is currently inside, each under its data source name. This is
 * the stack of {@link DataSourceStack} under the names the tag handlers and the template processor
 * use: a node is looked up by its data source name, and the whole stack is handed to the data
 * source calls as an array ordered bottom to top.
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
     * The node for a data source name, searching from the top of the stack; null if none.
     */
    public DataSourceNode getNode(String dataName) {
        return findNode(dataName);
    }

    public DataSourceNode getDataSource(String dataName) {
        return findNode(dataName);
    }

    public DataSourceNode getProvider(String dataName) {
        return findNode(dataName);
    }

    public DataSourceNode findSlot(String dataName) {
        return findNode(dataName);
    }

    /**
     * The nodes, bottom to top, as passed to the data source calls.
     */
    public DataSourceNode[] getNodes() {
        return nodesArray();
    }

    public DataSourceNode[] getVariables() {
        return nodesArray();
    }

    public DataSourceNode[] getStack() {
        return nodesArray();
    }

    public DataSourceNode[] getNodeStack() {
        return nodesArray();
    }

    public DataSourceNode[] getCurrentNode() {
        return nodesArray();
    }

    public DataSourceNode[] getEvalContext() {
        return nodesArray();
    }

    public DataSourceNode[] getParameters() {
        return nodesArray();
    }

    public void push(DataSourceNode node, String dataName) {
        addNode(node, dataName);
    }

    public void pushNode(DataSourceNode node, String dataName) {
        addNode(node, dataName);
    }

    /**
     * Removes and returns the top node.
     */
    public DataSourceNode pop() {
        return popNode();
    }

    public int getSlotCount() {
        return size();
    }

    public DataSourceNode getSlot(int index) {
        return getNode(index);
    }

    /**
     * True if this very node (not an equal one) is on the stack.
     */
    public boolean contains(DataSourceNode node) {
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
        if (size() > 0 && getNode(size() - 1) == node)
            return popNode();
        return popNodeFor(node.getIterator().getTag());
    }

    /**
     * Removes the node of the loop started by this tag.
     */
    public DataSourceNode removeFor(ForEachTag startTag) throws DataSourceException {
        return popNodeFor(startTag);
    }
}
