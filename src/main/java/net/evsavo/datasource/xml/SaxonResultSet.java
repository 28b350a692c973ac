/*
 * Runs an XPath query, optionally ending in an " order by " clause, against a Saxon document and
 * keeps the items it returns as rows. The constructor does all the evaluation at once through
 * getQueryResults. That method turns sort keys that share one direction into an XPath sort() call,
 * and retries comma-separated pieces one at a time when the whole expression throws. When key
 * directions are mixed, it sorts in Java instead. evaluateQuery binds the caller's parameters as
 * $p1, $p2 and so on, with the document as context item. getFirst and getRowIterator then wrap
 * stored items in SaxonResultRow objects that carry the same document, compiler and query text.
 */
package net.evsavo.datasource.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.util.Navigator;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;

/**
 * SAX XML QueryStack results.
 */

public class SaxonResultSet implements IDataSourceResultSet {
    /**
     * Holds the query text as passed in, including any " order by " clause; getResultSetQuery and
     * every row get this text, not the stripped expression.
     */
    private String query;
    /**
     * Filled once by the constructor; RowIterator.remove deletes from this list, so removing
     * through an iterator changes what isEmpty and getFirst report.
     */
    private ArrayList<XdmItem> nodes;
    /**
     * Context item for every evaluation, also handed to each row.
     */
    private XdmNode xmlDocument;
    private XPathCompiler xPath;
    private static Log log = Log.getLogger(net.evsavo.datasource.xml.SaxonResultSet.class);

    /**
     * Evaluation happens during construction, so a failing query surfaces here as
     * SaxonApiException, and an unconvertible parameter as DataSourceException.
     */
    protected SaxonResultSet(XdmNode document, String query, XPathCompiler xpath, List params) throws SaxonApiException, DataSourceException {
        this.query = query;
        this.xPath = xpath;
        this.xmlDocument = document;

        nodes = getQueryResults(query, params);
    }

    /**
     * The items returned by the query.
     *
     * @return the result items
     */
    public ArrayList<XdmItem> getQueryResults() {
        // Returns the live list rather than a copy, so changes made by a caller are seen by
        // getFirst and the row iterator.
        return nodes;
    }

    /**
     * The query parameter shadows the field, so stripping the order by clause here leaves the
     * stored query text unchanged.
     */
    private ArrayList<XdmItem> getQueryResults(String query, List params) throws SaxonApiException, DataSourceException {
        ArrayList<XdmItem> nodes = new ArrayList<XdmItem>();
        XdmValue nodeSet = null;

        String sortKey = "";
        if (query.contains(" order by ")) {
            // The offset 10 is the length of " order by ", so "//item order by @price descending"
            // gives sortKey "@price descending" and query "//item".
            sortKey = query.substring(query.indexOf(" order by ") + 10).trim();
            query = query.substring(0, query.indexOf(" order by ")).trim();
        }

        //If all sort keys go the same direction, the query is wrapped in the XPath sort() function.
        //Mixed ascending/descending keys leave sortKey set and the nodes are sorted below instead.
        String sortQuery = "%s";
        if (!StringUtils.isNullOrEmpty(sortKey)) {
            boolean hasAscending = false;
            boolean hasDescending = false;
            StringBuilder sortNodes = new StringBuilder();
            String[] sortKeyList = sortKey.split(",");
            for (String key : sortKeyList) {
                String keyTrim = key.trim();
                String lcKey = keyTrim.toLowerCase();
                if (lcKey.endsWith("descending")) {
                    // Removing ten characters drops "descending" but keeps the space before it, so
                    // "@price descending" becomes "$node/@price ".
                    sortNodes.append("$node/").append(keyTrim.substring(0, keyTrim.length() - 10)).append(", ");
                    hasDescending = true;
                } else if (lcKey.endsWith("ascending")) {
                    sortNodes.append("$node/").append(keyTrim.substring(0, keyTrim.length() - 9)).append(", ");
                    hasAscending = true;
                } else {
                    // A key with no direction word counts as ascending.
                    sortNodes.append("$node/").append(keyTrim).append(", ");
                    hasAscending = true;
                }
            }
            // Ascending and descending keys together can't be expressed with one reverse(), so
            // sortQuery stays "%s" and sortKey is kept for the Java sort after evaluation.
            if (hasAscending && hasDescending) {
                //mixed directions are sorted after the query
                DebugException2.breakIfDebug();
            } else {
                //remove the last comma-space at end of sortNodes
                sortNodes.delete(sortNodes.length() - 2, sortNodes.length());
                // For "//item" with key "@price descending" this yields sort(//item, (),
                // function($node) { $node/@price  }) => reverse(); the empty second argument
                // selects the default collation.
                sortQuery = "sort(%s, (), function($node) { " + sortNodes.toString() + " })";
                if (hasDescending) {
                    sortQuery += " => reverse()";
                }
                // Clearing sortKey keeps the Java sort below from sorting these results a second
                // time.
                sortKey = "";
            }
        }

        //run the full query first
        int commaInd = query.indexOf(',');
        try {
            // The sort wrapper goes around the whole query here and around each piece in the retry
            // below.
            nodeSet = evaluateQuery(String.format(sortQuery, query), params);
            commaInd = -1;  //it worked so don't process it below
        } catch (SaxonApiException e) {
            //if no comma, we won't try to run it without the comma so just throw exception
            if (commaInd == -1) {
                log.warn("Query '" + query + "' threw exception: " + e.getMessage(), e);
                throw e;
            }
        }

        // Reached only when the whole query threw and contains a comma; the split is on every
        // comma in the text, including any inside predicates or function calls.
        if (commaInd != -1)   //need to do comma hack
        {
            String newQuery = query.substring(0, commaInd);
            String remainingQuery = query.substring(commaInd + 1);

            // Each piece is evaluated on its own. The first item of each piece but the last is
            // added once. The last piece's whole result is added after the loop.
            while (!newQuery.equals("")) {
                try {
                    DebugException2.breakIfDebug();
                    nodeSet = evaluateQuery(String.format(sortQuery, newQuery), params);
                } catch (SaxonApiException e) {
                    log.warn("Query '" + newQuery + "' from (" + query + ") threw exception: " + e.getMessage(), e);
                    throw e;
                }

                DebugException2.breakIfDebug();
                // For "a,b,c": after a, the comma in "b,c" is found and a's first item is added;
                // after b none is found, newQuery becomes "c" and the check below adds b's first
                // item; after c, newQuery is empty so the loop ends and all of c's items are added
                // after it.
                commaInd = remainingQuery.indexOf(',');
                if (commaInd != -1) {
                    newQuery = remainingQuery.substring(0, commaInd);
                    remainingQuery = remainingQuery.substring(commaInd + 1);
                    // A piece that returned no items adds nothing.
                    if (nodeSet.size() > 0)
                        nodes.add(nodeSet.itemAt(0));
                } else {
                    newQuery = remainingQuery;
                    remainingQuery = "";
                }

                // Only the pass that moves on to the last piece adds here; after the last piece
                // newQuery is empty, so that piece is not added twice.
                if (commaInd == -1 && !newQuery.equals("") && nodeSet != null && nodeSet.size() > 0) {
                    nodes.add(nodeSet.itemAt(0));
                }
            }
        }

        // Both paths arrive here: after a successful full query nodeSet holds its whole result,
        // after the retry it holds the last piece's result.
        if (nodeSet != null) {
            for (int i = 0; i < nodeSet.size(); i++) {
                nodes.add(nodeSet.itemAt(i));
            }

            if (!StringUtils.isNullOrEmpty(sortKey)) {
                String[] sortKeyList = sortKey.split(",");

                // Keys are applied last to first, and ArrayList.sort is stable, so the first key
                // ends up as the primary order. For "a, b descending" sorting by b and then by a
                // leaves nodes ordered by a, with ties in descending b.
                for (int i = sortKeyList.length - 1; i >= 0; i--) {
                    String sKey = sortKeyList[i].trim();
                    boolean sortIsAttr = false;
                    // A leading "@" marks an attribute key and is removed so the bare name can be
                    // used as a QName.
                    if (sKey.startsWith("@")) {
                        sKey = sKey.substring(1);
                        sortIsAttr = true;
                    }

                    boolean descend = false;
                    if (sKey.toLowerCase().contains("descending")) {
                        descend = true;
                        // The minus one also drops the space before the direction word, so "price
                        // descending" becomes "price".
                        int endInd = sKey.toLowerCase().indexOf("descending") - 1;
                        sKey = sKey.substring(0, endInd);
                    } else if (sKey.toLowerCase().contains("ascending")) {
                        int endInd = sKey.toLowerCase().indexOf("ascending") - 1;
                        sKey = sKey.substring(0, endInd);
                    }

                    if (sKey.contains(":")) {
                        String[] parts = sKey.split(":");
                        // Only a "def" prefix is stripped, so "def:name" becomes "name"; a key
                        // with any other prefix keeps it.
                        if (parts[0].equals("def")) {   //should always be true
                            sKey = parts[1];
                        } else {
                            DebugException2.breakIfDebug();
                        }

                        sKey = sKey.trim();
                    }


                    sortNodes(nodes, sKey, sortIsAttr, descend);
                }
            }
        }
        return nodes;
    }

    /**
     * Compiles the expression on every call, so each retried piece is compiled separately.
     */
    private XdmValue evaluateQuery(String xpathQuery, List<Object> params) throws DataSourceException, SaxonApiException {
        XPathExecutable exec = xPath.compile(xpathQuery);
        XPathSelector selector = exec.load();
        selector.setContextItem(xmlDocument);

        //set the parameters as $p1, $p2, ...
        for (int index = 0; index < params.size(); index++) {
            // Parameters are bound by position, the first as $p1; params must not be null, and a
            // value that converts to null aborts the query instead of leaving its variable
            // unbound.
            XdmAtomicValue xdmValue = SaxonQueryHelper.createAtomicValue(params.get(index));
            if (xdmValue == null) {
                log.error("Could not convert param of type " + params.get(index).getClass().getTypeName());
                throw new DataSourceException("Could not convert param of type " + params.get(index).getClass().getTypeName(), xpathQuery, 5);
            }
            selector.setVariable(new QName("p" + (index + 1)), xdmValue);
        }
        return selector.evaluate();
    }

    /**
     * Sorts the list in place by a single key; getQueryResults calls it once per key.
     */
    private void sortNodes(ArrayList<XdmItem> nodes, final String sortKey, final boolean sortIsAttr, boolean descending) {
        @SuppressWarnings("rawtypes")
        Comparator<XdmItem> comparator = new Comparator() {
            private int compareAttributes(XdmNode node1, XdmNode node2, String sortKey) {
                // Attributes are looked up by unqualified name; if either node lacks the attribute
                // the pair compares equal, so the stable sort keeps their existing order.
                String attr1 = node1.getAttributeValue(new QName(sortKey));
                String attr2 = node2.getAttributeValue(new QName(sortKey));
                if ((attr1 != null) && (attr2 != null))
                    return attr1.compareTo(attr2);
                else
                    return 0;
            }

            public int compareItems(XdmItem item1, XdmItem item2) {
                // Pairs of nodes are compared by the key; any other pair, such as atomic values,
                // is compared by string value.
                if ((item1 instanceof XdmNode) && (item2 instanceof XdmNode)) {
                    XdmNode node1 = (XdmNode) item1;
                    XdmNode node2 = (XdmNode) item2;

                    if (sortIsAttr) {
                        return compareAttributes(node1, node2, sortKey);
                    } else {
                        String val1, val2;
                        Number num1, num2;
                        XdmSequenceIterator iter1, iter2;

                        if (sortKey.equals(".")) {
                            // Filtering each node's SELF axis by its own name makes the iterator
                            // yield the node itself, so its whole string value is compared.
                            iter1 = node1.axisIterator(Axis.SELF, new QName(node1.getNodeName().getLocalName()));
                            iter2 = node2.axisIterator(Axis.SELF, new QName(node2.getNodeName().getLocalName()));
                        } else if (sortKey.contains("/")) {
                            String key = sortKey;
                            // Each path step moves both nodes together: ".." goes to the parent
                            // and a name goes to the first child with that name. If either child
                            // is absent, the pair compares equal.
                            while (key.contains("/")) {
                                String subKey = key.substring(0, key.indexOf("/"));
                                if (subKey.equals("..")) {
                                    node1 = node1.getParent();
                                    node2 = node2.getParent();
                                } else {
                                    XdmSequenceIterator child1 = node1.axisIterator(Axis.CHILD, new QName(subKey));
                                    XdmSequenceIterator child2 = node2.axisIterator(Axis.CHILD, new QName(subKey));
                                    if (!child1.hasNext() || !child2.hasNext())
                                        return 0;
                                    node1 = (XdmNode)child1.next();
                                    node2 = (XdmNode)child2.next();
                                }
                                key = key.substring(key.indexOf("/") + 1);
                            }
                            // A final "@name" step compares that attribute on the reached nodes,
                            // so "../@id" compares the parents' id attributes.
                            if (key.startsWith("@")) {
                                return compareAttributes(node1, node2, key.substring(1));
                            }
                            iter1 = node1.axisIterator(Axis.CHILD, new QName(key));
                            iter2 = node2.axisIterator(Axis.CHILD, new QName(key));
                        } else {
                            // This QName constructor resolves any prefix in the key against the
                            // namespaces in scope on each node, while the path branch above uses
                            // the bare name.
                            iter1 = node1.axisIterator(Axis.CHILD, new QName(sortKey, node1));
                            iter2 = node2.axisIterator(Axis.CHILD, new QName(sortKey, node2));
                        }

                        // Only the first matching child of each node is compared; if either node
                        // has none the pair compares equal.
                        if (iter1.hasNext() && iter2.hasNext()) {
                            val1 = iter1.next().getStringValue();
                            val2 = iter2.next().getStringValue();
                            // Values are compared as numbers when both parse, then as dates when
                            // both parse, and otherwise as strings; numbers sort before dates,
                            // and dates before strings.
                            num1 = NumberUtils.parseLocalized(val1, null);
                            num2 = NumberUtils.parseLocalized(val2, null);
                            if ((num1 != null) && (num2 != null))
                                return NumberUtils.compare(num1, num2, false);
                            else if ((num1 != null) || (num2 != null))
                                return num1 != null ? -1 : 1;
                            else {
                                EvsavoDateTime val1Date = EvsavoDateTime.tryParse(val1);
                                EvsavoDateTime val2Date = EvsavoDateTime.tryParse(val2);
                                if ((val1Date != null) && (val2Date != null))
                                    return val1Date.compareTo(val2Date);
                                else if ((val1Date != null) || (val2Date != null))
                                    return val1Date != null ? -1 : 1;
                                else
                                    return val1.compareTo(val2);
                            }
                        } else
                            return 0;
                    }
                } else {
                    assert (item1 != null) && (item2 != null);
                    return item1.getStringValue().compareTo(item2.getStringValue());
                }
            }

            @Override
            public int compare(Object o, Object o1) {
                // The raw Comparator receives Objects, so both are cast to XdmItem before
                // delegating to compareItems.
                return compareItems((XdmItem) o, (XdmItem) o1);
            }
        };

        // Reversing keeps equal pairs equal, so ties keep their order in descending sorts too.
        if (descending)
            comparator = Collections.reverseOrder(comparator);

        nodes.sort(comparator);
    }

    /**
     * Maps the first result back to a location by evaluating the query again, without the order by
     * clause and without parameter values, and returning the path of the first returned item whose
     * string value equals that of the first stored item. With no stored items or no match, the
     * query text is returned unchanged.
     */
    public String getUniquePath(String query) throws SaxonApiException {
        if (query.contains(" order by ")) {
            query = query.substring(0, query.indexOf(" order by "));
            // The leading "@" is removed only when an order by clause was present.
            if (query.startsWith("@"))
                query = query.substring(1);
        }

        if (!nodes.isEmpty()) {
            XdmValue mySiblings = xPath.evaluate(query, xmlDocument);
            Iterator iterator = mySiblings.iterator();

            while(iterator.hasNext()) {
                XdmItem sibling = (XdmItem)iterator.next();
                if (sibling.getStringValue().equals(nodes.get(0).getStringValue())) {
                    return Navigator.getPath(((XdmNode)sibling).getUnderlyingNode());
                }
            }
        }

        return query;
    }

    @Override
    public String getResultSetQuery() {
        return query;
    }

    @Override
    public boolean isEmpty() {
        return (nodes.size() == 0);
    }

    @Override
    public void close() {
    }

    @Override
    public IDataSourceResultRow getFirst() {
        // Returns null rather than an empty row when the query found nothing.
        if (nodes.size() < 1)
            return null;
        // Builds a new row on each call, passing the document, compiler and full query text.
        return new SaxonResultRow(nodes.get(0), xmlDocument, xPath, query);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Iterator getRowIterator() {
        // Rows are created only as the iterator advances; next returns each IDataSourceResultRow
        // typed as Object.
        return new RowIterator(nodes.iterator());
    }

    private boolean isValidQuery(String query) {
        return StringUtils.isXPathSelect(query, false);
    }

    private class RowIterator
            implements Iterator {
        private Iterator<XdmItem> items;

        private RowIterator(Iterator<XdmItem> it) {
            items = it;
        }

        @Override
        public void remove() {
            // The wrapped iterator is the list's own, so this removes the item from nodes itself.
            items.remove();
        }

        @Override
        public boolean hasNext() {
            return items.hasNext();
        }

        public IDataSourceResultRow nextRow() {
            XdmItem item = items.next();
            return new SaxonResultRow(item, xmlDocument, xPath, query);
        }

        @Override
        public Object next() {
            return nextRow();
        }
    }

}
