package net.evsavo.xmlreport.context;

import java.util.ArrayList;
import java.util.Map;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.literal.LiteralDataSource;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

/**
 * A stack of the data source nodes we are currently inside, each with its data source name.
 */
public class DataSourceStack {
    /**
     * Parallel lists: nodes.get(i) belongs to names.get(i); every add and remove must touch both
     * at the same index.
     */
    private ArrayList<DataSourceNode> nodes;
    private ArrayList<String> names;

    public DataSourceStack() {
        nodes = new ArrayList<>();
        names = new ArrayList<>();
    }

    /**
     * Root nodes are added in the map's iteration order, which decides which same-named source
     * findNode hits first.
     */
    public DataSourceStack(Map<String, DataSourceProvider> dataProviders) throws DataSourceException {
        nodes = new ArrayList<>();
        names = new ArrayList<>();
        for (Map.Entry<String, DataSourceProvider> dp : dataProviders.entrySet()) {
            addNode(dp.getValue().getRootNode(), dp.getKey());
        }
    }

    /**
     * The data source name is used as the exception message.
     */
    private void checkNotNull(DataSourceNode node, String message) {
        if (node == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * @param node must not be null
     * @param name the name of the data source
     */
    public DataSourceStack(DataSourceNode node, String name) {
        checkNotNull(node, name);
        this.nodes = new ArrayList<>();
        this.names = new ArrayList<>();
        nodes.add(node);
        names.add(name);
    }

    /**
     * Find the data node that matches the data name, searching from the top of the stack.
     * @param dataName name of data this is for
     * @return the DataSourceNode we want, or null if it can't be found.
     */
    public DataSourceNode findNode(String dataName) {
        // Top-down search, so the most recently pushed node with the name shadows earlier ones.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (names.get(i).equals(dataName)) {
                return nodes.get(i);
            }
        }
        return null;
    }

    /**
     * Find the data node that matches the data name, searching from the top of the stack.
     * For a forEach tag, literal data source nodes above the bottom of the stack are skipped.
     *
     * @param tag the current tag we are in
     * @param dataName name of data this is for
     * @return the DataSourceNode we want, or null if it can't be found.
     */
    public DataSourceNode findNodeForTag(BaseTag tag, String dataName) {
        // Same-name matches from literal sources are skipped for forEach only if above index 0; a
        // literal at the bottom is still returned.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (names.get(i).equals(dataName)) {
                if (i > 0 && tag instanceof ForEachTag && nodes.get(i).getDataSourceProvider() instanceof LiteralDataSource) {
                    continue;
                }
                return nodes.get(i);
            }
        }
        return null;
    }

    /**
     * Adds the node to the stack.
     * @param node must not be null.
     * @param dataName the data source name
     */
    public void addNode(DataSourceNode node, String dataName) {
        checkNotNull(node, dataName);
        nodes.add(node);
        names.add(dataName);
    }

    /**
     * Throws IndexOutOfBoundsException on an empty stack.
     */
    public DataSourceNode popNode() {
        DataSourceNode node = nodes.remove(nodes.size() - 1);
        names.remove(names.size() - 1);
        return node;
    }

    /**
     * Removes the first node, from the bottom, whose iterator belongs to this tag.
     */
    public DataSourceNode popNodeFor(ForEachTag startTag) throws DataSourceException {
        int index = 0;
        for (DataSourceNode node : nodes) {
            if (node.getIterator().getTag() == startTag) {
                break;
            }
            ++index;
        }
        // If no node matches, index equals size and remove throws IndexOutOfBoundsException.
        DataSourceNode node = nodes.remove(index);
        names.remove(index);
        return node;
    }

    /**
     * Snapshot array ordered bottom to top.
     */
    public DataSourceNode[] nodesArray() {
        return nodes.toArray(new DataSourceNode[nodes.size()]);
    }

    public int size() {
        return nodes.size();
    }

    public DataSourceNode getNode(int index) {
        return nodes.get(index);
    }
}
