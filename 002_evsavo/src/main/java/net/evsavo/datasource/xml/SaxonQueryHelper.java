package net.evsavo.datasource.xml;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.evsavo.datasource.abstract_datasource.DataSourceResultSetEmpty;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Provides helper methods for executing SAXON XPATH queries through the data source interface.
 */
public class SaxonQueryHelper implements IDataSourceQueryHelper {
    /**
     * Root node that every query built by this helper is evaluated against.
     */
    private XdmNode xmlDocument;
    private XPathCompiler xPathCompiler;
    /**
     * Bound values for the variables $p1, $p2, ... in order: entry i binds $p(i+1). Each
     * substituteVariables call clears and rebuilds it, and every result set created by
     * makeResultSet is handed this same list.
     */
    protected List params = new ArrayList();

    /**
     * Creates a new instance. Should only be called by the data source.
     *
     * @param document in memory DOM document
     * @param xPath    XPath compiler to use
     */
    protected SaxonQueryHelper(XdmNode document, XPathCompiler xPath) {
        this.xmlDocument = document;
        this.xPathCompiler = xPath;
        params = new ArrayList();
    }


    /**
     * Creates and evaluates a new XPath query.
     *
     * @param query the xPath query
     * @return the results of the query
     * @throws DataSourceException on error
     */
    @Override
    public SaxonResultSet getQueryResults(String query, String tagType) throws DataSourceException {
        // A null query yields null rather than an empty result set, so callers must check for
        // null.
        try {
            if (query == null)
                return null;

            SaxonResultSet resultSet = makeResultSet(xmlDocument, query, xPathCompiler);

            return resultSet;
        } catch (SaxonApiException sae) {
            // FORG0001 is the XPath error for a value that cannot be cast to the type it is
            // compared with. Every bound parameter is turned into its string form and the query is
            // run exactly once more; any failure on that retry is reported rather than retried
            // again.
            if ("err:FORG0001".equals((sae.getErrorCode().toString()))) {
                // retry once with the parameters as strings
                try {
                    // first convert back to String
                    for (int i = 0; i < params.size(); i++) {
                        String v = params.get(i).toString();
                        // The list is changed in place, so the converted strings stay bound for
                        // later queries that reuse these parameters.
                        params.set(i, v);
                    }
                    return makeResultSet(xmlDocument, query, xPathCompiler);
                } catch (Exception e) { // give up and report the error
                    throw new DataSourceException("Evaluating query returned error " + e.getMessage(), query, e, 1);
                }
            } else
                throw new DataSourceException("Evaluating query returned error " + sae.getMessage(), query, sae, 1);
        } catch (Exception e) {
            throw new DataSourceException("Evaluating query returned error " + e.getMessage(), query, e, 1);
        }
    }

    /**
     * Creates the correct type result set when executing a query. Can be overridden if you want to make a SaxonResultSet subclass.
     *
     * @param xmlDocument the input xml document
     * @param query       the query
     * @param xpath       the xPath object
     * @return the resulting ResultSet
     * @throws DataSourceException SaxonApiException XPath error
     */
    protected SaxonResultSet makeResultSet(XdmNode xmlDocument, String query, XPathCompiler xpath) throws SaxonApiException, DataSourceException {
        // The current params list itself is passed, not a snapshot, so later changes to params may
        // be visible to the result set.
        return new SaxonResultSet(xmlDocument, query, xpath, params);
    }

    /**
     * Substitutes the variables in the original query and returns the substituted query.
     *
     * @param queryParts the "parts" of the query ...
     * @param toInsert   the strings to insert between the query parts
     * @param querytext  the full query text
     * @param parameters the substition parameters
     * @return the substituted query text
     */
    @Override
    public String substituteVariables(String[] queryParts, Object[] toInsert, String querytext, List<VarResults> parameters) throws DataSourceException {
        StringBuilder queryBuilder = new StringBuilder();
        // bound variable counter, first index is 1 and not 0
        int paramNum = 1;

        // Values bound by the previous query are dropped, so numbering always restarts at $p1.
        params.clear();
        int index = 0;

        // literal values are inserted as text, all other values are bound as the variables $p1, $p2, ...
        for (index = 0; index < queryParts.length; index++) {
            VarResults varOn = null;
            // parameters may be shorter than queryParts; a part without a matching parameter is
            // treated as not literal.
            if (parameters != null && (index >= 0 && index < parameters.size()))
                varOn = parameters.get(index);
            boolean isLiteral = false;
            if (varOn != null)
                isLiteral = varOn.isLiteralSubstitution();

            queryBuilder.append(queryParts[index]);
            // Unlike the check above, this dereferences parameters without a null test, so
            // parameters must not be null when queryParts is non-empty.
            if (index < parameters.size()) {

                VarResults var = parameters.get(index);

                // An empty result set as a value makes the whole query null; the caller then
                // treats the query as having no result.
                if (var.getResultValue() instanceof DataSourceResultSetEmpty)
                    return null;

                List paramCache = new ArrayList(params);
                Object objToInsert = var.getResult();
                params = new ArrayList(paramCache);

                // A row holding an atomic value is unwrapped and bound like any other value. A row
                // holding a node is inserted as its absolute path, so the query steps into that
                // node and no variable is bound.
                if (objToInsert instanceof SaxonResultRow) {
                    SaxonResultRow saxonResultRow = (SaxonResultRow) objToInsert;
                    XdmItem item = saxonResultRow.getNode(0);
                    if (item instanceof XdmAtomicValue) {
                        objToInsert = ((XdmAtomicValue) item).getValue();
                    } else {
                        String nodeIndex = saxonResultRow.getUniquePath();
                        objToInsert = nodeIndex;
                        queryBuilder.append(objToInsert);
                        continue;
                    }
                }
                else if (objToInsert instanceof SaxonResultSet) {
                    objToInsert = ((SaxonResultSet) objToInsert).getResultSetQuery();
                    queryBuilder.append(objToInsert);
                    continue;
                }

                // Literal substitutions go into the text unchanged, with no escaping or quoting.
                if (isLiteral) {
                    DebugException2.foo();
                    queryBuilder.append(objToInsert);
                    continue;
                }

                // A list binds one variable per element, so a 3-element list appended after 2
                // earlier values becomes "$p3,$p4,$p5".
                int numParams = 1;
                if (objToInsert instanceof List) {
                    DebugException2.foo();

                    params.addAll((List) objToInsert);
                    numParams = ((List) objToInsert).size();
                } else {
                    params.add(objToInsert);
                }

                // a list becomes a comma separated sequence of variables
                for (int j = 0; j < numParams; j++)
                    queryBuilder.append("$p" + paramNum++ + ",");
                // Drops the trailing comma left by the loop. An empty list appends no variable and
                // no comma, so nothing is dropped.
                if (numParams > 0)
                    queryBuilder.setLength(queryBuilder.length() - 1);
            }
        }

        return queryBuilder.toString();
    }


    /**
     * Return true if the given string is an element in the query (not a substitution variable)
     *
     * @param paramMarker the si/sd substitution marker
     * @param query       the query text
     * @return true if the given string is an element in the query
     */
    private boolean isLiteralInQuery(String objToInsert, String paramMarker, String query) {
        // A value that is itself a path such as '../vouchers' or a canonical number is never
        // treated as a literal string, even inside brackets or a comparison.
        if (isValidQuery(objToInsert)) // check if objToInsert is itself a query, e.g. '../vouchers'
            return false;

        if (NumberUtils.isCanonical(objToInsert))
            return false;

        if (isWithinBrackets(paramMarker, query))
            return true;
        if (isInComparison(paramMarker, query))
            return true;

        return false;
    }

    /**
     * Return true if the given string is a part of a comparison(For example: if a = 'abs')
     *
     * @param paramMarker the si/sd substitution marker
     * @param query       the query text
     * @return true if the given string is a part of a comparison
     */
    private boolean isInComparison(String paramMarker, String query) {
        char[] comps = {'=', '!', '<', '>'};

        // Spaces are removed so that "a = $x" and "a=$x" match the same way; only the first
        // occurrence of the marker is checked.
        String noSpaces = query.replaceAll(" ", "");
        int pos = noSpaces.indexOf(paramMarker);
        if (pos < 0)
            return false;

        // The marker counts as compared when a comparison character comes directly before or after
        // it, e.g. "@id=$x" or "$x!=1".
        if (pos - 1 >= 0 && ArrayUtils.contains(comps, noSpaces.charAt(pos - 1)))
            return true;
        if ((pos + paramMarker.length()) < noSpaces.length() && ArrayUtils.contains(comps, noSpaces.charAt(pos + paramMarker.length())))
            return true;

        return false;
    }

    /**
     * Return true if the given String is a substitution variable within brackets.
     * Return false if given String is not a substitution variable within brackets.
     *
     * @param paramMarker the si/sd substitution marker
     * @param query       the query text
     * @return true if the given String is a substitution variable within brackets
     */
    private boolean isWithinBrackets(String paramMarker, String query) {
        // Only the first occurrence is checked. Any '[' earlier and any ']' later both count, even
        // when they close other predicates, so "a[1]/b/$x/c[2]" also returns true.
        int pos = query.indexOf(paramMarker);
        if (pos < 0)
            return false;

        // walk backwards until we hit a '['
        int index = pos;
        while (index >= 0 && query.charAt(index) != '[') {
            index--;
            if (index < 0)
                return false;
        }

        // walk forward until we hit a ']'
        index = pos;
        while (index < query.length() && query.charAt(index) != ']') {
            index++;
            if (index >= query.length())
                return false;
        }

        // if we're here, we know that the literal was between '[' and ']'
        return true;
    }

    /**
     * Replace the first string found with the second string.
     *
     * @param rtn    the string on which the replacement takes place. The modified string will be returned in this parameter.
     * @param strOld old string to replace
     * @param strNew new string to replace old
     */
    private static void replace(StringBuffer rtn, String strOld, String strNew) {
        // Replaces only the first match; a missing strOld leaves rtn unchanged.
        int pos = rtn.indexOf(strOld, 0);
        if (pos != -1)
            rtn.replace(pos, pos + strOld.length(), strNew);
    }


    /**
     * Converts the given XmlResult based object to a string.
     *
     * @param object the object to be convert to string
     * @return the converted string
     */
    @Override
    public String valueToString(Object object) {
        if (object == null)
            return null;

        if (object instanceof String)
            return (String) object;

        if (object instanceof SaxonResultRow) {
            // Only the first item of the row is used. For a row with no items getNode returns null
            // and this call throws.
            return ((SaxonResultRow) object).getNode(0).getStringValue();
        }

        if (object instanceof SaxonResultSet) {
            SaxonResultSet srs = (SaxonResultSet) object;
            // An empty result set converts to null, as do a first row or first item that is null.
            if (srs.getFirst() == null) {
                return null;
            }
            SaxonResultRow resultRow = (SaxonResultRow) srs.getFirst();
            if (resultRow == null)
                return null;
            XdmItem item = resultRow.getNode(0);
            if (item == null)
                return null;
            return item.getStringValue();
        }
        return object.toString();
    }


    @Override
    public Iterator selectNodes(IDataSourceResultSet resultSet) {
        if (resultSet != null)
            return resultSet.getRowIterator();

        return Collections.emptyList().iterator();
    }

    @Override
    public boolean isValidSet(Object value) {
        if (value instanceof SaxonResultSet) {
            // Only the first item of the first result is checked. A result set with no results
            // counts as invalid.
            if (((SaxonResultSet) value).getQueryResults().size() == 0)
                return false;
            value = ((XdmItem) ((SaxonResultSet) value).getQueryResults().get(0)).itemAt(0).getStringValue();
        }
        // Everything except the empty string counts as valid, including null and non-string
        // objects.
        return !("").equals(value);
    }

    @Override
    public String getValueFromKey(Object o) {
        if (o instanceof SaxonResultSet)
            return ((SaxonResultSet) o).getResultSetQuery();
        else
            return o.toString();
    }

    @Override
    public boolean isValidQuery(String query) {
        // Text that neither starts with '.' nor contains '/' is taken as a plain name, not a
        // query, and is not compiled. Anything else is valid only if it compiles.
        if (query.equals(".")) return true;
        if (!query.startsWith(".") && !query.contains("/")) return false;
        try {
            xPathCompiler.compile(query);
        } catch (SaxonApiException e) {
            return false;
        }
        return true;
    }

    @Override
    public String fixQuery(String query, IDataSourceResultRow resultRow) throws DataSourceException {
        // Only "./..." paths are made absolute. They are rebased on the row's path, e.g. row
        // "/a[1]/b[1]" and "./c" give "/a[1]/b[1]/c".
        if (query.startsWith(".") && query.indexOf("/") == 1) {
            query = resultRow.getUniquePath() + query.substring(query.indexOf('/'));
        }

        if (query.startsWith("!")) {
            query = query.substring(1);
        }

        // Expressions with function calls or arithmetic but no path are anchored under the current
        // row, e.g. "sum(x)" becomes "/a[1]/sum(x)". The text checks are simple substring tests,
        // so names containing "div", "mod" or "-" also match.
        if ((query.contains("(") && query.contains(")")) || query.contains("div") || query.contains("mod") || query.contains("+") || query.contains("-")) {
            if (!query.contains("/") && resultRow != null) {
                query = resultRow.getUniquePath() + "/" + query;
            }
        }
        return query;
    }

    @Override
    public Object resultSetToString(String query) {
        // Replaces $p1, $p2, ... with the bound values so the query can be shown as text. Booleans
        // become "true()" or "false()" so the text stays valid XPath. A marker followed by a digit
        // is not matched, so replacing $p1 leaves $p10 alone.
        for (int index = 0; index < params.size(); index++) {
            String key = "$p" + (index + 1);
            Object value = params.get(index);
            if (value instanceof Boolean) {
                value = value.toString() + "()";
            }
            query = query.replaceAll(java.util.regex.Pattern.quote(key) + "(?!\\d)",
                    java.util.regex.Matcher.quoteReplacement(value.toString()));
        }
        return query;
    }

    /**
     * Maps Java values to XPath atomic values. Date and EvsavoDateTime are reduced to their
     * getLocalDate() value first, and any type not handled below returns null.
     */
    public static XdmAtomicValue createAtomicValue(Object value) {
        if (value == null)
            return null;

        if (value instanceof BigInteger)
            return XdmAtomicValue.makeAtomicValue(value);
        if (value instanceof BigDecimal)
            return new XdmAtomicValue((BigDecimal) value);
        if (value instanceof Boolean)
            return new XdmAtomicValue((Boolean) value);
        if (value instanceof Byte)
            return new XdmAtomicValue((Byte) value);
        if (value instanceof Double)
            return new XdmAtomicValue((Double) value);
        if (value instanceof Float)
            return new XdmAtomicValue((Float) value);
        if (value instanceof Integer)
            return new XdmAtomicValue((Integer) value);
        if (value instanceof Long)
            return new XdmAtomicValue((Long) value);
        if (value instanceof Short)
            return new XdmAtomicValue((Short) value);
        if (value instanceof String)
            return new XdmAtomicValue((String) value);
        if (value instanceof Date)
            value = new EvsavoDateTime((Date)value);
        if (value instanceof EvsavoDateTime)
            value = ((EvsavoDateTime)value).getLocalDate();
        if (value instanceof Instant)
            return new XdmAtomicValue((Instant) value);
        if (value instanceof LocalDate)
            return new XdmAtomicValue((LocalDate) value);
        if (value instanceof LocalDateTime)
            return new XdmAtomicValue((LocalDateTime) value);
        if (value instanceof OffsetDateTime)
            return new XdmAtomicValue((OffsetDateTime) value);
        if (value instanceof ZonedDateTime)
            return new XdmAtomicValue((ZonedDateTime) value);

        DebugException2.foo();
        return null;
    }
}
