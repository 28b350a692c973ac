package net.evsavo.datasource.dom4j;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;

import org.dom4j.Document;
import org.dom4j.Node;
import org.jaxen.JaxenException;

/**
 * The items an XPath 1.0 query returned from a dom4j document: nodes, or one string, number or
 * boolean.
 */
public class Dom4jResultSet implements IDataSourceResultSet {
    private String query;
    private List<Object> items = new ArrayList<Object>();
    private Dom4jQueryHelper queryHelper;

    /**
     * Runs the query.
     *
     * @param document the document
     * @param context  the node (or document) the query is evaluated from
     * @param query    the query; a trailing " order by key [ascending|descending], ..." sorts the
     *                 nodes
     * @param helper   the query helper (namespaces and bound parameters)
     * @throws DataSourceException if the query is not valid XPath or fails
     */
    protected Dom4jResultSet(Document document, Object context, String query, Dom4jQueryHelper helper) throws DataSourceException {
        this.query = query;
        this.queryHelper = helper;

        String xpathQuery = query;
        String sortKey = "";
        if (query.contains(" order by ")) {
            // " order by " is 10 characters, and everything after its first occurrence is the key
            // list. "//item order by @price descending, name" runs "//item" with keys "@price
            // descending" and "name".
            sortKey = query.substring(query.indexOf(" order by ") + 10).trim();
            xpathQuery = query.substring(0, query.indexOf(" order by ")).trim();
        }

        Object result;
        try {
            // The context is the document, or a row's node saved by fixQuery.
            result = helper.compile(xpathQuery).evaluate(context);
        } catch (JaxenException | RuntimeException e) {
            throw new DataSourceException("Evaluating query returned error " + e.getMessage(), query, e, 1);
        }
        // A node-set gives a list; a string, number or boolean gives one item.
        if (result instanceof List)
            items.addAll((List<?>) result);
        else if (result != null)
            items.add(result);

        if (!StringUtils.isNullOrEmpty(sortKey)) {
            String[] keys = sortKey.split(",");
            // last key first: the sort is stable, so the first key ends up the primary order
            for (int i = keys.length - 1; i >= 0; i--)
                sortItems(keys[i].trim());
        }
    }

    private void sortItems(String key) throws DataSourceException {
        boolean descending = false;
        String lcKey = key.toLowerCase();
        // The suffix is matched in any case; "descending" is 10 characters and "ascending" 9.
        if (lcKey.endsWith("descending")) {
            descending = true;
            key = key.substring(0, key.length() - 10).trim();
        } else if (lcKey.endsWith("ascending")) {
            key = key.substring(0, key.length() - 9).trim();
        }
        final org.jaxen.XPath keyPath;
        try {
            keyPath = queryHelper.compile(key);
        } catch (JaxenException e) {
            throw new DataSourceException("Invalid order by key " + key, query, e, 1);
        }
        Comparator<Object> comparator = new Comparator<Object>() {
            private String keyOf(Object item) {
                // A non-node item (a single string, number or boolean) sorts by its text, and a
                // key that fails to evaluate sorts as "".
                if (!(item instanceof Node))
                    return String.valueOf(item);
                try {
                    return keyPath.stringValueOf(item);
                } catch (JaxenException e) {
                    return "";
                }
            }

            @Override
            public int compare(Object item1, Object item2) {
                String val1 = keyOf(item1);
                String val2 = keyOf(item2);
                // numbers compare as numbers, then dates as dates, else as text;
                // numbers sort before dates, and dates before text
                Number num1 = NumberUtils.parseLocalized(val1, null);
                Number num2 = NumberUtils.parseLocalized(val2, null);
                if (num1 != null && num2 != null)
                    return NumberUtils.compare(num1, num2, false);
                if (num1 != null || num2 != null)
                    return num1 != null ? -1 : 1;
                EvsavoDateTime date1 = EvsavoDateTime.tryParse(val1);
                EvsavoDateTime date2 = EvsavoDateTime.tryParse(val2);
                if (date1 != null && date2 != null)
                    return date1.compareTo(date2);
                if (date1 != null || date2 != null)
                    return date1 != null ? -1 : 1;
                return val1.compareTo(val2);
            }
        };
        if (descending)
            comparator = Collections.reverseOrder(comparator);
        items.sort(comparator);
    }

    /**
     * The items returned by the query.
     */
    public List<Object> getQueryResults() {
        return items;
    }

    @Override
    public IDataSourceResultRow getFirst() {
        if (items.isEmpty())
            return null;
        // Each call builds a new row; rows are not cached.
        return new Dom4jResultRow(items.get(0), queryHelper, query);
    }

    @Override
    public Iterator getRowIterator() {
        final Iterator<Object> it = items.iterator();
        return new Iterator<IDataSourceResultRow>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public IDataSourceResultRow next() {
                return new Dom4jResultRow(it.next(), queryHelper, query);
            }

            @Override
            public void remove() {
                // Removes the item from this set's own list.
                it.remove();
            }
        };
    }

    @Override
    public String getResultSetQuery() {
        return query;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public void close() {
    }
}
