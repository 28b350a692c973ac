/*
 * Prepares and runs XPath queries through Saxon against one XML document. substituteVariables
 * joins query fragments with variable values: node paths, nested result-set queries and literal
 * values go straight into the text, and every other value becomes a numbered $pN marker whose
 * value is stored in the shared params list. The names of null values go into nullParams.
 * getQueryResults then hands params to a SaxonResultSet and retries once with string values after
 * a bad-parameter-type error, while resultSetToString writes the same values back into the text,
 * so substituteVariables must run before either reads params. The remaining methods convert
 * between Saxon items and Java values and test or adjust query text.
 */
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * params and nullParams are cleared and rebuilt by each substituteVariables call, so anything that
 * reads them must do so before the next call.
 */
public class SaxonQueryHelper implements IDataSourceQueryHelper
{
    /**
     * Root node that getQueryResults runs every query against; it is passed to each
     * SaxonResultSet.
     */
    private XdmNode xmlDocument;
    /**
     * Used by isValidQuery to compile query text and passed to each SaxonResultSet built by
     * makeResultSet.
     */
    private XPathCompiler xPathCompiler;
    /**
     * Values bound to markers by position: entry i belongs to $p(i+1), as numbered by
     * substituteVariables and read back by resultSetToString.
     */
    protected List params = new ArrayList();
    /**
     * Variable names of null values, which resultSetToString uses to name the missing parameter in
     * its error.
     */
    protected List nullParams = new ArrayList();

    protected SaxonQueryHelper(XdmNode document, XPathCompiler xPath)
    {
        xmlDocument = document;
        xPathCompiler = xPath;
        params = new ArrayList();
    }

    /**
     * Returns null for a null query; tagType is not read here.
     */
    public SaxonResultSet getQueryResults(String query, String tagType) throws DataSourceException
    {
        try {
            if (query == null)
                return null;

            return makeResultSet(xmlDocument, query, xPathCompiler);
        } catch (SaxonApiException sae) {       // invalid param type error?
            // On this error code, which the comment above marks as a bad parameter type, each
            // bound value is replaced in place by its toString form and the query runs once more;
            // a failure of the retry is wrapped like any other error.
            if ("err:FORG0001".equals(String.valueOf(sae.getErrorCode())))
            {   // replace the parameters with their string forms and try again
                try {
                    for (int i = 0; i < params.size(); i++) {
                        String v = params.get(i).toString();
                        params.set(i, v);
                    }

                    return makeResultSet(xmlDocument, query, xPathCompiler);
                } catch (Exception e) {
                    throw new DataSourceException("Evaluating query returned error " + e.getMessage(), query, e, 1);
                }
            }
            throw new DataSourceException("Evaluating query returned error " + sae.getMessage(), query, sae, 1);
        } catch (Exception e) {
            throw new DataSourceException("Evaluating query returned error " + e.getMessage(), query, e, 1);
        }
    }

    /**
     * Hook that builds the result set from the shared params list, so whatever substituteVariables
     * or the retry left there is what gets bound.
     */
    protected SaxonResultSet makeResultSet(XdmNode xmlDocument, String query, XPathCompiler xpath) throws SaxonApiException, DataSourceException {
        return new SaxonResultSet(xmlDocument, query, xpath, params);
    }

    public String substituteVariables(String[] queryParts, Object[] toInsert, String querytext, List<VarResults> parameters) throws DataSourceException
    {
        StringBuilder queryBuilder = new StringBuilder();
        params.clear();
        nullParams.clear();

        // Keep track of how many parameters have been added.
        // This is not the same as index
        int paramNum = 1;

        for (int index = 0; index < queryParts.length; index++)
        {
            VarResults varOn = null;
            // varOn supplies only the literal flag and, for a null value, the variable name.
            if ((parameters != null) && (index >= 0) && (index < parameters.size()))
                varOn = parameters.get(index);
            boolean isLiteral = false;
            if (varOn != null)
                isLiteral = varOn.isLiteralSubstitution();

            queryBuilder.append(queryParts[index]);

            // Parts past the last variable get no value, so in the example above only index 0
            // appends one.
            if (index < parameters.size())
            {
                VarResults var = parameters.get(index);
                // An empty result set for any variable makes the whole query null, so no query is
                // built.
                if (var.getResultValue() instanceof DataSourceResultSetEmpty)
                    return null;
                List paramCache = new ArrayList(params);
                Object objToInsert = var.getResult();

                // Back up.
                params = new ArrayList(paramCache);
                nullParams = new ArrayList(paramCache);

                // A row holding a node is inlined as that node's unique path, so the query starts
                // from that node; an atomic item is unwrapped to its Java value and bound like any
                // other value.
                if (objToInsert instanceof SaxonResultRow)
                {
                    SaxonResultRow saxonResultRow = (SaxonResultRow)objToInsert;
                    XdmItem item = saxonResultRow.getNode(0);
                    // If the value is text/numeric/etc, we want what is contained within the node.
                    if ((item instanceof XdmAtomicValue))
                        objToInsert = SaxonResultRow.getJavaValue((XdmAtomicValue)item);
                    else {
                        String nodeIndex = saxonResultRow.getUniquePath();
                        objToInsert = nodeIndex;
                        // Use node reference, as object is an actual node
                        queryBuilder.append(objToInsert);
                        continue;
                    }
                }
                else if (objToInsert instanceof SaxonResultSet)
                {
                    objToInsert = ((SaxonResultSet)objToInsert).getResultSetQuery();
                    queryBuilder.append(objToInsert);
                    continue;
                }

                // Literal variables are written into the text with toString, with no marker and no
                // entry in params.
                if (isLiteral)
                {
                    DebugException2.breakIfDebug();
                    queryBuilder.append(objToInsert);
                }
                else
                {
                    // A List spreads into one marker per element: three elements with paramNum at
                    // 1 give "$p1,$p2,$p3", add all three to params and leave paramNum at 4.
                    int numParams = 1;
                    if (objToInsert instanceof List)
                    {
                        DebugException2.breakIfDebug();
                        params.addAll((List)objToInsert);
                        numParams = ((List)objToInsert).size();
                    }
                    else
                    {
                        // The null is still added to params so that marker numbers stay aligned
                        // with positions; the name lets the later null check report which variable
                        // it was.
                        if (objToInsert == null)
                            nullParams.add(varOn.getVarName());

                        params.add(objToInsert);
                    }

                    for (int j = 0; j < numParams; j++)
                    {
                        queryBuilder.append("$p" + (paramNum++) + ",");
                    }
                    // Removes the trailing comma left by the loop above; an empty list emits no
                    // marker, so nothing is removed then.
                    if (numParams > 0 && queryBuilder.length() > 0)
                        queryBuilder.setLength(queryBuilder.length()-1);
                }
            }
        }
        return queryBuilder.toString();
    }

    /**
     * Determine whether the value inserted into the query is literal or not.
     * A value that is a valid query or a number is not literal.
     */
    private boolean isLiteralInQuery(String objToInsert, String paramMarker, String query)
    {
        // Value tests come before position tests, so a valid query or numeric text is never
        // literal, wherever its marker sits.
        if (isValidQuery(objToInsert))
            return false;

        if (NumberUtils.isNumeric(objToInsert))
            return false;

        // Compare the parameter marker to the surrounding query parts, to see if it is inside a certain context.
        if (isWithinBrackets(paramMarker, query))
            return true;
        if (isInComparison(paramMarker, query))
            return true;

        return false;
    }

    /**
     * Determine whether a parameter marker is directly next to a comparison character (=, !, &lt;, &gt;),
     * ignoring spaces.
     */
    private boolean isInComparison(String paramMarker, String query)
    {
        char[] comps = new char[] {'=', '!', '<', '>'};
        // Only spaces are stripped, and only the first occurrence of the marker is examined; "a =
        // $p1" becomes "a=$p1", where '=' sits just before the marker, giving true.
        String noSpaces = query.replaceAll(" ", "");
        int pos = noSpaces.indexOf(paramMarker);
        if (pos < 0)
            return false;

        // We have to check both positions, as we may have <paramMarker> < field, or field < <paramMarker>, for example.
        if (pos - 1 >= 0)
            if (ArrayUtils.contains(comps, noSpaces.charAt(pos - 1)))
                return true;

        if ((pos + paramMarker.length()) < noSpaces.length())
            if (ArrayUtils.contains(comps, noSpaces.charAt(pos + paramMarker.length())))
                return true;

        return false;
    }

    /**
     * Determine whether a parameter marker is inside a bracket
     */
    private boolean isWithinBrackets(String paramMarker, String query)
    {
        // Checks only that some '[' appears at or before the first marker and some ']' at or after
        // it; for "x[$p1]" both scans succeed, while for "a[b]/$p1" the right-hand scan runs off
        // the end and returns false.
        int pos = query.indexOf(paramMarker);
        if (pos < 0)
            return false;

        int index = pos;
        while (index >= 0)
        {
            if (query.charAt(index) != '[')
            {
                index--;
                if (index < 0)
                    return false;
            }
            else
                break;
        }

        index = pos;
        while (index < query.length())
        {
            if (query.charAt(index) != ']')
            {
                index++;
                if (index >= query.length())
                    return false;
            }
            else
                return true;
        }

        return false;
    }

    /**
     * Replaces only the first occurrence of strOld; when there is none the buffer is left
     * unchanged.
     */
    private static void replace(StringBuffer rtn, String strOld, String strNew) {
        int pos = rtn.indexOf(strOld, 0);
        if (pos != -1)
            rtn.replace(pos, pos + strOld.length(), strNew);
    }

    /**
     * Rows and result sets give the string value of their first item; a result set with no first
     * row or no item gives null, and any other object gives its toString.
     */
    public String valueToString(Object object)
    {
        //lang.String, net.evsavo.datasource.xml.SaxonResultRow, net.evsavo.datasource.xml.SaxonResultSet
        if (object == null)
            return null;
        if (object instanceof String)
            return (String)object;
        if (object instanceof SaxonResultRow)
            return ((SaxonResultRow)object).getNode(0).getStringValue();
        if (object instanceof SaxonResultSet)
        {
            SaxonResultSet srs = ((SaxonResultSet)object);
            if (srs.getFirst() == null)
                return null;
            SaxonResultRow resultRow = ((SaxonResultRow)srs.getFirst());
            if (resultRow == null)
                return null;
            XdmItem item = resultRow.getNode(0);
            if (item == null)
                return null;
            return item.getStringValue();
        }
        return object.toString();
    }

    /**
     * A null set yields an empty iterator, so callers can loop without checking for null.
     */
    public Iterator selectNodes(IDataSourceResultSet resultSet)
    {
        if (resultSet != null)
            return resultSet.getRowIterator();
        else
            return Collections.emptyList().iterator();
    }

    /**
     * For a result set only the first result's first item is read, and an empty set is invalid;
     * after that only the empty string counts as invalid, so null and any non-string object count
     * as valid.
     */
    public boolean isValidSet(Object value)
    {
        if (value instanceof SaxonResultSet)
        {
            // A result set with no results counts as invalid.
            if (((SaxonResultSet)value).getQueryResults().size() == 0)
                return false;
            value = ((SaxonResultSet)value).getQueryResults().get(0).itemAt(0).getStringValue();
        }

        return (!"".equals(value));
    }

    /**
     * A result set stands for its query text; anything else is turned into text by toString.
     */
    public String getValueFromKey(Object o)
    {
        //java.lang.String, net.evsavo.datasource.xml.SaxonResultSet
        if (o instanceof SaxonResultSet)
            return ((SaxonResultSet)o).getResultSetQuery();
        else
            return o.toString();
    }

    /**
     * Text that neither starts with "." nor contains "/" is rejected without compiling, so
     * "count(x)" gives false; all other text is valid only if the compiler accepts it.
     */
    public boolean isValidQuery(String query)
    {
        // Unique query is "." meaning provide this node.
        if (query.equals("."))
            return true;
        if (!query.startsWith(".") && !query.contains("/"))
            return false;
        try {
            xPathCompiler.compile(query);
            return true;
        } catch (SaxonApiException e) {
            return false;
        }
    }

    /**
     * A query of the form "./price" first becomes the row's unique path followed by "/price",
     * which anchors a relative query to that row.
     */
    public String fixQuery(String query, IDataSourceResultRow resultRow) throws DataSourceException
    {
        // Two results are being compared. This is the only way we can determine it is not a query.
        if ((query.startsWith(".")) && (query.indexOf("/") == 1))
            query = resultRow.getUniquePath() + query.substring(query.indexOf('/'));

        // A leading "!" is dropped before the test below, so it does not block the path prefix.
        if (query.startsWith("!"))
            query = query.substring(1);

        // If there was only one substituted value in the query, the query is not valid and we
        // need to make it one:
        if ((!query.contains("$p") || query.indexOf("$p") <= 0) && ((query.contains("(") && query.contains(")")) || query.contains("div") ||
                query.contains("mod") || query.contains("+") || (query.contains("-"))) && !query.contains("/"))
        {
            // Reached when no $p marker appears after position 0 and the text holds an expression
            // sign (both brackets, div, mod, + or -) but no "/"; "$p1 + 2" becomes the row's path
            // + "/$p1 + 2", while "a + $p1" is left unchanged.
            if (resultRow != null)
                query = resultRow.getUniquePath() + "/" + query;
        }

        return query;
    }

    /**
     * Writes each bound value into the query as text in place of its marker, walking params by
     * position, as the counterpart of binding them in makeResultSet.
     */
    public Object resultSetToString(String query) throws DataSourceException
    {
        // Replaces text markers, not bound variables; a marker is only matched when no digit
        // follows it, so "$p1" does not match inside "$p10". Keys
        // are replaced in ascending order, so $p1 is done before $p10.
        for (int index = 0; index < params.size(); index++)
        {
            String key = "$p" + (index+1);
            Object value = params.get(index);
            // A null value stops the conversion; the error names the entry of nullParams at the
            // same index when there is one, else "null", and carries the query with that marker
            // shown as ${name}.
            if (value == null)
            {
                String nullVal = nullParams.size() > index ? (String)nullParams.get(index) : "null";
                String nullValParam = "${" + nullVal + "}";

                throw new DataSourceException("Query parameter " + nullVal  + " is null",
                        replaceMarker(query, key, nullValParam), null, 8);
            }
            // Booleans become the XPath calls true() or false(), since bare true or false would be
            // read as element names.
            if (value instanceof Boolean)
                value = value.toString() + "()";
            query = replaceMarker(query, key, value.toString());
        }
        return query;
    }

    private static String replaceMarker(String query, String key, String value)
    {
        // quoteReplacement keeps any "$" or "\" in the value as plain text rather than a group
        // reference, and every matching occurrence is replaced: "$p1 and $p1" with 5 gives "5 and
        // 5".
        return query.replaceAll(Pattern.quote(key) + "(?!\\d)", Matcher.quoteReplacement(value));
    }

    /**
     * Maps a Java value to the Saxon atomic value for its class; null becomes an empty string
     * value, and a class not listed, such as Character, yields null after the debug break.
     */
    public static XdmAtomicValue createAtomicValue(Object value)
    {
        if (value == null)
            return XdmAtomicValue.makeAtomicValue("");
        else if (value instanceof BigInteger)
            return XdmAtomicValue.makeAtomicValue(value);
        else if (value instanceof BigDecimal)
            return new XdmAtomicValue((BigDecimal) value);
        else if (value instanceof Boolean)
            return new XdmAtomicValue(((Boolean)value).booleanValue());
        else if (value instanceof Byte)
            return new XdmAtomicValue(((Byte)value).byteValue());
        else if (value instanceof Double)
            return new XdmAtomicValue(((Double)value).doubleValue());
        else if (value instanceof Float)
            return new XdmAtomicValue(((Float)value).floatValue());
        else if (value instanceof Integer)
            return new XdmAtomicValue(((Integer)value).intValue());
        else if (value instanceof Long)
            return new XdmAtomicValue(((Long)value).longValue());
        else if (value instanceof Short)
            return new XdmAtomicValue(((Short)value).shortValue());
        else if (value instanceof String)
            return new XdmAtomicValue((String)value);
        else {
            // A Date is wrapped as a EvsavoDateTime first.
            if (value instanceof Date)
                value = new EvsavoDateTime((Date)value);

            // A EvsavoDateTime is passed on as its local date.
            if (value instanceof EvsavoDateTime)
                value = ((EvsavoDateTime)value).getLocalDate();

            // value may now be whatever getLocalDate returned; only the five java.time types below
            // are accepted.
            if (value instanceof Instant)
                return new XdmAtomicValue((Instant)value);
            else if (value instanceof LocalDate)
                return new XdmAtomicValue((LocalDate)value);
            else if (value instanceof LocalDateTime)
                return new XdmAtomicValue((LocalDateTime)value);
            else if (value instanceof OffsetDateTime)
                return new XdmAtomicValue((OffsetDateTime)value);
            else if (value instanceof ZonedDateTime)
                return new XdmAtomicValue((ZonedDateTime)value);
            else {
                // Unsupported types end here, and the caller gets null instead of an exception.
                DebugException2.breakIfDebug();
                return null;
            }
        }
    }
}
