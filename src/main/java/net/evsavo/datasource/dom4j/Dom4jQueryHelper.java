package net.evsavo.datasource.dom4j;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.abstract_datasource.DataSourceResultSetEmpty;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataSourceException;
import net.evsavo.util.datetime.EvsavoDateTime;

import org.dom4j.Document;
import org.dom4j.Node;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.SimpleVariableContext;
import org.jaxen.XPath;
import org.jaxen.dom4j.Dom4jXPath;

/**
 * Runs XPath 1.0 queries (jaxen) on a dom4j document through the data source interface.
 */
public class Dom4jQueryHelper implements IDataSourceQueryHelper {
    private Document xmlDocument;
    private SimpleNamespaceContext namespaceContext = new SimpleNamespaceContext();
    /** The prefix queries use for each namespace URI. */
    private Map<String, String> uriToPrefix = new HashMap<String, String>();

    /**
     * Bound values for the variables $p1, $p2, ... in order; each substituteVariables call clears
     * and refills it.
     */
    protected List<Object> params = new ArrayList<Object>();
    /** Variable names of the parameters that were null, by position in params. */
    protected List<String> nullParams = new ArrayList<String>();

    /**
     * The node a query made by fixQuery must be run from (an expression with no path, such as
     * sum(x), in a row); the next getQueryResults of that query uses it.
     */
    private Node pendingContext;
    private String pendingQuery;

    protected Dom4jQueryHelper(Document document, List<XPathNamespace> namespaces) {
        this.xmlDocument = document;
        for (XPathNamespace ns : namespaces) {
            namespaceContext.addNamespace(ns.getPrefix(), ns.getUrl());
            // Only the first prefix given for a URI is kept for writing names, but the namespace
            // context gets every prefix, so queries may use any of them.
            if (!uriToPrefix.containsKey(ns.getUrl()))
                uriToPrefix.put(ns.getUrl(), ns.getPrefix());
        }
    }

    /**
     * The prefix queries use for a namespace URI, or null for none.
     */
    String getPrefix(String uri) {
        return uriToPrefix.get(uri);
    }

    /**
     * Compiles a query with this document's namespaces and the current parameters bound.
     */
    XPath compile(String query) throws JaxenException {
        XPath xpath = new Dom4jXPath(query);
        xpath.setNamespaceContext(namespaceContext);
        SimpleVariableContext variables = new SimpleVariableContext();
        // Variable names count from 1: params index 0 is bound as $p1.
        for (int index = 0; index < params.size(); index++)
            variables.setVariableValue("p" + (index + 1), toXPathValue(params.get(index)));
        xpath.setVariableContext(variables);
        return xpath;
    }

    /**
     * Java values as XPath 1.0 knows them: numbers as Double, booleans as Boolean, others as their
     * text; null as the empty string.
     */
    private static Object toXPathValue(Object value) {
        // A null binds as ""; resultSetToString instead throws for a null.
        if (value == null)
            return "";
        if (value instanceof Number)
            return Double.valueOf(((Number) value).doubleValue());
        if (value instanceof Boolean || value instanceof String)
            return value;
        if (value instanceof java.util.Date)
            value = new EvsavoDateTime((java.util.Date) value);
        return value.toString();
    }

    /**
     * Evaluates the query against the document (or, for a query fixQuery anchored to a row,
     * against that row's node).
     */
    @Override
    public Dom4jResultSet getQueryResults(String query, String tagType) throws DataSourceException {
        if (query == null)
            return null;
        Object context = xmlDocument;
        // The saved node applies only to the exact text fixQuery returned, and it is cleared
        // either way. It therefore serves a single getQueryResults call.
        if (pendingContext != null && query.equals(pendingQuery))
            context = pendingContext;
        pendingContext = null;
        pendingQuery = null;
        return new Dom4jResultSet(xmlDocument, context, query, this);
    }

    @Override
    public String substituteVariables(String[] queryParts, Object[] toInsert, String querytext, List<VarResults> parameters) throws DataSourceException {
        StringBuilder queryBuilder = new StringBuilder();
        // Cleared on every call. compile binds whatever the latest call left, so a query built by
        // an earlier call would get this call's values.
        params.clear();
        nullParams.clear();
        // bound variable counter, first is 1
        int paramNum = 1;

        for (int index = 0; index < queryParts.length; index++) {
            VarResults varOn = null;
            if ((parameters != null) && (index < parameters.size()))
                varOn = parameters.get(index);
            queryBuilder.append(queryParts[index]);
            if (varOn == null)
                continue;

            // an empty result set as a value makes the whole query null
            if (varOn.getResultValue() instanceof DataSourceResultSetEmpty)
                return null;
            Object objToInsert = varOn.getResult();

            if (objToInsert instanceof Dom4jResultRow) {
                Object item = ((Dom4jResultRow) objToInsert).getItem();
                if (item instanceof Node) {
                    // a node goes in as its absolute path, so the query steps into that node
                    queryBuilder.append(((Dom4jResultRow) objToInsert).getUniquePath());
                    continue;
                }
                objToInsert = item;
            } else if (objToInsert instanceof Dom4jResultSet) {
                // a whole result set goes in as its own query text
                queryBuilder.append(((Dom4jResultSet) objToInsert).getResultSetQuery());
                continue;
            }

            // Appends the value's text directly, without binding; a null value becomes "null".
            if (varOn.isLiteralSubstitution()) {
                queryBuilder.append(objToInsert);
                continue;
            }

            // a list binds one variable per element: "$p1,$p2,$p3"
            List<Object> values = new ArrayList<Object>();
            if (objToInsert instanceof List)
                values.addAll((List<?>) objToInsert);
            else
                values.add(objToInsert);
            for (int j = 0; j < values.size(); j++) {
                // nullParams stays the same length as params, holding the variable name only where
                // the value is null. resultSetToString reads it by index.
                if (values.get(j) == null)
                    nullParams.add(varOn.getVarName());
                else
                    nullParams.add(null);
                params.add(values.get(j));
                if (j > 0)
                    queryBuilder.append(',');
                // A list of three values after one earlier binding gives "$p2,$p3,$p4".
                queryBuilder.append("$p").append(paramNum++);
            }
        }
        return queryBuilder.toString();
    }

    @Override
    public String valueToString(Object object) throws DataSourceException {
        if (object == null)
            return null;
        if (object instanceof String)
            return (String) object;
        if (object instanceof Dom4jResultRow)
            return ((Dom4jResultRow) object).getStringValue();
        if (object instanceof Dom4jResultSet) {
            Dom4jResultRow first = (Dom4jResultRow) ((Dom4jResultSet) object).getFirst();
            return first == null ? null : first.getStringValue();
        }
        if (object instanceof Double) {
            // XPath numbers are doubles; whole numbers read as integers
            double value = (Double) object;
            // 3.0 gives "3" and 2.5 stays "2.5". NaN fails the rint test, and values from 1e15 up
            // keep Double's text, e.g. "1.0E15".
            if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15)
                return Long.toString((long) value);
        }
        return object.toString();
    }

    @Override
    public Iterator selectNodes(IDataSourceResultSet resultSet) {
        if (resultSet != null)
            return resultSet.getRowIterator();
        return Collections.emptyList().iterator();
    }

    /**
     * Everything except the empty string (or a result set whose first value is empty) is valid.
     */
    @Override
    public boolean isValidSet(Object value) {
        if (value instanceof Dom4jResultSet) {
            Dom4jResultRow first = (Dom4jResultRow) ((Dom4jResultSet) value).getFirst();
            // A set with no rows counts as "", so it is not valid.
            value = first == null ? "" : first.getStringValue();
        }
        return !"".equals(value);
    }

    @Override
    public String getValueFromKey(Object o) {
        if (o instanceof Dom4jResultSet)
            return ((Dom4jResultSet) o).getResultSetQuery();
        return o.toString();
    }

    /**
     * "." and text that starts with '.' or holds a '/' and compiles are queries; a bare name is
     * not.
     */
    @Override
    public boolean isValidQuery(String query) {
        if (query.equals("."))
            return true;
        // "name" is rejected without compiling, while "a/b" is compiled to check it.
        if (!query.startsWith(".") && !query.contains("/"))
            return false;
        try {
            new Dom4jXPath(query);
            return true;
        } catch (JaxenException e) {
            return false;
        }
    }

    /**
     * "./..." paths are rebased on the row's path. Expressions with a function call or arithmetic
     * and no path, e.g. "sum(x)", are run from the row's node (XPath 1.0 has no "/a[1]/sum(x)").
     */
    @Override
    public String fixQuery(String query, IDataSourceResultRow resultRow) throws DataSourceException {
        // Cleared first so a context saved by an earlier call never carries over to this query.
        pendingContext = null;
        pendingQuery = null;
        // A second character of '/' marks a "./" path. "./b" on row "/root[1]/a[2]" gives
        // "/root[1]/a[2]/b", and ".//x" gives "/root[1]/a[2]//x". "../x" is left alone.
        if (query.startsWith(".") && query.indexOf("/") == 1 && resultRow != null)
            query = resultRow.getUniquePath() + query.substring(query.indexOf('/'));

        // The '!' is stripped after the rebase test, so "!./b" is not rebased.
        if (query.startsWith("!"))
            query = query.substring(1);

        // A text test only: "sum(x)" and "a + b" qualify, "sum(a/b)" does not because of the '/'.
        // A $p only at position 0 still qualifies.
        if ((!query.contains("$p") || query.indexOf("$p") <= 0) && ((query.contains("(") && query.contains(")")) || query.contains("div") ||
                query.contains("mod") || query.contains("+") || query.contains("-")) && !query.contains("/")) {
            if (resultRow instanceof Dom4jResultRow && ((Dom4jResultRow) resultRow).getItem() instanceof Node) {
                pendingContext = (Node) ((Dom4jResultRow) resultRow).getItem();
                pendingQuery = query;
            }
        }
        return query;
    }

    /**
     * The query with $p1, $p2, ... replaced by the bound values, as text.
     */
    @Override
    public Object resultSetToString(String query) throws DataSourceException {
        // Runs from the highest index down so that replacing "$p1" cannot touch the start of
        // "$p10" or "$p11".
        for (int index = params.size() - 1; index >= 0; index--) {
            String key = "$p" + (index + 1);
            Object value = params.get(index);
            if (value == null) {
                // Uses the variable name recorded at the same index, falling back to "null".
                String name = nullParams.size() > index && nullParams.get(index) != null ? nullParams.get(index) : "null";
                throw new DataSourceException("Query parameter " + name + " is null", query.replace(key, "${" + name + "}"), null, 8);
            }
            if (value instanceof Boolean)
                value = value.toString() + "()";
            query = query.replace(key, value.toString());
        }
        return query;
    }
}
