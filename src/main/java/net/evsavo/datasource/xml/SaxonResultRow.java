package net.evsavo.datasource.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.tree.util.Navigator;
import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * Unwraps XPath results returned from any query of child elements of a DOM element object.
 */
public class SaxonResultRow extends DataSourceResultRow {
    private static Log log = Log.getLogger(SaxonResultRow.class);

    /**
     * Items of this row; constructors add at most one, and item 0 is what every accessor reads.
     */
    private List<XdmItem> nodes = new ArrayList<XdmItem>();
    private XdmNode xmlDocument;
    private XPathCompiler xPath;
    private String query;

    /**
     * Creates a new query result.
     * Can only be called by the SaxonResultSet constructor, among others.
     *
     * @param node         the XML node at the start of the query result.
     * @param rootNode     the document root node
     * @param xPath        the XPath compiler used by the query
     * @param query        the original query
     */
    SaxonResultRow(XdmItem node, XdmNode rootNode, XPathCompiler xPath, String query) {
        // A null node gives a row with no items: getValue then returns null and getUniquePath
        // returns the query text.
        this.xmlDocument = rootNode;
        if (node != null)
            this.nodes.add(node);
        this.xPath = xPath;
        this.query = query;
    }

    /**
     * Return a list of field names available for this result.
     *
     * @return Names available.
     */
    @Override
    public String[] getFieldNames() {

        // for each SaxonResult row, we find all possible names we might be able to
        // access it as.

        List<Object> temp = new ArrayList<Object>();

        // For each node the candidate names are its own name when it is not an element, then
        // "@"-prefixed attribute names, then child element names. An atomic item adds "" instead.
        for (XdmItem item : nodes) {
            if (!(item instanceof XdmNode)) {
                temp.add("");
                continue;
            }

            XdmNode node = (XdmNode) item;
            // non-element nodes by their own name
            if (!node.getNodeKind().equals(XdmNodeKind.ELEMENT))
                temp.add(node.getNodeName());

            // attributes
            XdmSequenceIterator iter = node.axisIterator(Axis.ATTRIBUTE);
            while (iter.hasNext()) {
                XdmItem attr = iter.next();
                if (!(attr instanceof XdmNode))
                    continue;
                if (((XdmNode) attr).getNodeName() != null)
                    temp.add("@" + ((XdmNode) attr).getNodeName());
            }
            iter.close();

            // elements
            iter = node.axisIterator(Axis.CHILD);
            while (iter.hasNext()) {
                XdmItem child = iter.next();
                if (!(child instanceof XdmNode))
                    continue;
                if (((XdmNode) child).getNodeName() != null)
                    temp.add(((XdmNode) child).getNodeName());
            }
            iter.close();

            // finally, if nothing was found, fall back to the node's own name
            if (temp.size() == 0) {
                temp.add(node.getNodeName());
            }
        }

        // Null names, such as those of text nodes, stay null in the returned array.
        String[] keys = new String[temp.size()];
        for (int i = 0; i < temp.size(); i++) {
            if (temp.get(i) != null)
                keys[i] = temp.get(i).toString();
        }

        return keys;
    }

    /**
     * Returns the value of the field named.
     * Takes an extended mode modifier.
     *
     * @param fieldName the <b>case-sensitive</b> field name
     * @param mode     0 to return the path of the field instead of its value
     * @return the value of the field
     * @throws DataSourceException on error
     */
    @Override
    public FieldResult getFieldEx(String fieldName, int mode, String tagType) throws DataSourceException {

        String attr = "";
        XdmItem childNodes = getNode(0);
        String origFieldName = fieldName;

        // A null field name returns this row's path, flagged as a path with mode 0.
        if (fieldName == null)
            return new FieldResult(getUniquePath(), 0);
        // A row with no items has no fields: mode 0 gives the path, otherwise the value is null.
        if (childNodes == null)
            return mode == 0 ? new FieldResult(getUniquePath() + '/' + fieldName, 0) : new FieldResult(null, mode);
        // For an atomic row, an empty field name returns the atomic value itself.
        if (childNodes instanceof XdmAtomicValue && StringUtils.isNullOrEmpty(fieldName))
            return new FieldResult(getJavaValue((XdmAtomicValue) childNodes), 1);

        // check if we have an attribute or something fancy like preceding-sibling!!!
        if (fieldName.contains("@") || fieldName.contains("..")) {
            XdmItem node = nodes.get(0);
            // This is to handle some xml documents which has attributes in queries
            XdmValue item;
            try {
                // evaluate the field relative to the first node
                item = xPath.evaluate(fieldName, node);
            } catch (Exception e) {
                throw new DataSourceException("Could not evaluate attribute field: " + fieldName, e, 8);
            }

            if (item.size() > 0) {
                try {
                    // The typed value is used only when the result is a single node whose name
                    // matches the field. Anything else, including a failed cast, falls back to the
                    // string value of the first item.
                    if (item instanceof XdmNode) {
                        XdmNode xdmNode = (XdmNode) item;
                        String nodeName = xdmNode.getNodeName().toString();
                        if (fieldName.equals(nodeName) || fieldName.equals("@" + nodeName)) {
                            Object val = getJavaValue((XdmAtomicValue) xdmNode.getTypedValue());
                            QName type = ((XdmAtomicValue) xdmNode.getTypedValue()).getPrimitiveTypeName();
                            val = convertToDateIfNeeded(val, type);
                            return new FieldResult(val, 1);
                        }
                    }
                } catch (Exception e) {
                    // fall back to the string value
                    DebugException2.breakIfDebug();
                }
                return new FieldResult(item.itemAt(0).getStringValue(), 1);
            }
        }
        Object ret = null;
        int slash = fieldName.indexOf('/');
        // create a collection of query parts in the order in which they appear in the fieldName.
        ArrayList<String> queryParts = new ArrayList<String>();
        // this an increasing ArrayList of items that that match the query
        ArrayList<XdmItem> listSubNodes = new ArrayList<XdmItem>();

        // Index into queryParts of the path step being matched while descending.
        int partsCounter = 0;
        // list of query parts
        while (slash != -1) {
            String queryPart = fieldName.substring(0, slash);
            // Namespace prefixes are removed from intermediate steps, so "def:a/b" matches a child
            // named "a".
            if (queryPart.contains(":"))
                queryPart = queryPart.split(":")[1];

            queryParts.add(queryPart);
            fieldName = fieldName.substring(slash + 1);
            slash = fieldName.indexOf('/');
        }
        // this is the leaf node
        queryParts.add(fieldName);

        // childNodes is item 0 only; size() of a single item is 1, so this loop body runs once.
        for (int i = 0; i < childNodes.size(); i++) {
            // check whether this node or one of its children matches the name of the element
            // being looked for

            if (childNodes instanceof XdmNode && ((XdmNode) childNodes).isAtomicValue() && ((XdmNode) childNodes).getNodeName().toString().equals(fieldName)) {
                Object val;
                QName type;
                try {
                    val = getJavaValue((XdmAtomicValue) ((XdmNode) childNodes).getTypedValue());
                    type = ((XdmAtomicValue) ((XdmNode) childNodes).getTypedValue()).getPrimitiveTypeName();
                } catch (SaxonApiException e) {
                    throw new DataSourceException("Could not get field: " + fieldName, e, 0);
                }

                // dates become EvsavoDateTime
                val = convertToDateIfNeeded(val, type);
                DebugException2.breakIfDebug();
                return new FieldResult(val, 1);
            }

            // walk the children of a non-atomic node, following the query parts
            if (!childNodes.itemAt(i).isAtomicValue()) {
                XdmSequenceIterator iterator = ((XdmNode) childNodes).axisIterator(Axis.CHILD);
                String localFieldName = fieldName;

                // remove the "def:" prefix if any from the fieldName
                if (localFieldName.contains("def:")) {
                    localFieldName = localFieldName.split(":")[1];
                }
                while (iterator.hasNext()) {
                    XdmNode node = (XdmNode) iterator.next();
                    String strNodeName = String.valueOf(node.getNodeName());

                    // add the nodes in the following two cases: (i) the leaf node (ii) wildcard *

                    if (partsCounter == queryParts.size() - 1) {
                        // The wildcard "*" skips children without a name, such as text nodes,
                        // whose name prints as "null".
                        boolean isWildcardMatch = (localFieldName.equals("*") && !StringUtils.isNullOrEmpty(strNodeName) && !strNodeName.equals("null"));
                        if (isWildcardMatch || localFieldName.equals(strNodeName))
                            listSubNodes.add(node);
                    }

                    // if there is a path still, you might have to iterate deeper
                    if ((partsCounter < queryParts.size() - 1) && queryParts.size() > 1
                            && queryParts.get(partsCounter).equals(strNodeName)) {
                        iterator = node.axisIterator(Axis.CHILD);
                        partsCounter++;
                    }
                }
            }

        }

        // with more than one match, or mode 0, return the path of the field;
        // saxon always returns a sequence, so this tells a single value apart
        if ((listSubNodes.size() > 1) || (nodes.size() > 0 && nodes.get(0).size() > 1) || mode == 0) {
            return new FieldResult(getUniquePath() + '/' + origFieldName + attr, 0);
        } else // there is either one field found on the path or one node found
        {
            if (!listSubNodes.isEmpty()) {
                Object val;
                QName type;
                XdmItem node = listSubNodes.get(0);
                if (node.isAtomicValue()) {
                    val = getJavaValue((XdmAtomicValue) node);
                    type = ((XdmAtomicValue) node).getPrimitiveTypeName();
                } else {
                    try {
                        XdmAtomicValue atomicValue = (XdmAtomicValue) ((XdmNode) node).getTypedValue();
                        val = getJavaValue(atomicValue);
                        type = atomicValue.getPrimitiveTypeName();
                    } catch (SaxonApiException e) {
                        throw new DataSourceException("Failed to get field " + origFieldName, e, 1);
                    }
                }

                ret = convertToDateIfNeeded(val, type);
                
                // A value was found, so the result is flagged as a value whatever mode was asked
                // for.
                mode = 1;
            }

            // With no matching child, the row's own text is returned only when it equals the field
            // name; otherwise null.
            if (ret == null) {
                ret = nodes.get(0).getStringValue();

                // only keep the node text if it equals the field name
                if (!fieldName.equals(ret)){
                    ret = null;
                }
            }
            return new FieldResult(ret, mode);
        }
    }


    /**
     * The value of an atomic item as a Java object. Saxon 12 gives string-like values (xs:string,
     * xs:untypedAtomic, xs:anyURI and others) as its own UnicodeString; these become String.
     * Numbers, booleans and dates pass through as Saxon gives them.
     */
    static Object getJavaValue(XdmAtomicValue value) {
        Object val = value.getValue();
        return (val instanceof UnicodeString) ? value.getStringValue() : val;
    }

    /**
     * Only xs:date and xs:dateTime values are converted to EvsavoDateTime; all other values pass
     * through unchanged. A failed parse is reported together with the row's query.
     */
    private Object convertToDateIfNeeded(Object val, QName type) throws DataSourceException {
        if (type.equals(QName.XS_DATE)) {
            try {
                return EvsavoDateTime.parse(val);
            } catch (Exception e) {
                throw new DataSourceException("Failed to parse date on select " + getQuery(), e, 1);
            }
        } else if (type.equals(QName.XS_DATE_TIME)) {
            try {
                return EvsavoDateTime.parse(val);
            } catch (Exception e) {
                throw new DataSourceException("Failed to parse date on select " + getQuery(), e, 1);
            }
        }
        return val;
    }

    /**
     * @see net.evsavo.datasource.abstract_datasource.IDataSourceResultRow#getValue()
     */
    @Override
    public Object getValue(int mode, String tagType) throws DataSourceException {
        // Rows with no items, or nodes with an empty typed value, have the value null.
        if (nodes.size() == 0)
            return null;

        XdmItem node = nodes.get(0);
        Object val = null;
        QName type = null;
        if (node instanceof XdmAtomicValue) {
            type = ((XdmAtomicValue) node).getPrimitiveTypeName();
            val = getJavaValue((XdmAtomicValue) node);
        } else if (node instanceof XdmNode) {
            try {
                XdmValue atomicValue = ((XdmNode) node).getTypedValue();
                if (atomicValue instanceof XdmAtomicValue) {
                    type = ((XdmAtomicValue) atomicValue).getPrimitiveTypeName();
                    val = getJavaValue((XdmAtomicValue) ((XdmNode) node).getTypedValue());
                } else if (atomicValue instanceof XdmEmptySequence)
                    return null;
                else
                    DebugException2.breakIfDebug();
            } catch (SaxonApiException e) {
                // When typed value extraction fails, the string value is used instead, typed as
                // xs:string.
                type = QName.XS_STRING;
                val = node.getStringValue();
            }
        }

        if (val != null)
            return convertToDateIfNeeded(val, type);

        DebugException2.breakIfDebug();
        return null;
    }

    /**
     * Returns the value of the field in the given column.
     * Takes an extended mode modifier.
     *
     * @param index  0 based column index
     * @param mode   0 to return the path of the field instead of its value
     * @return the value of the field
     * @throws DataSourceException on error
     */
    @Override
    public FieldResult getFieldEx(int index, int mode, String tagType) throws DataSourceException {
        String[] names = getFieldNames();
        // Indexes into getFieldNames, so the column order is own name, then attributes, then child
        // elements. A negative index is not checked here and fails in the array access.
        if (index < names.length) // should return 0 indexed names
            return getFieldEx(names[index], mode, tagType);

        throw new DataSourceException("Could not find field at index " + index, 0);
    }

    /**
     * Get an unique string describing the exact location in the root document of the
     * first xml element in this result object.
     *
     * @return a string uniquely identifying this result.
     */
    @Override
    public String getUniquePath() throws DataSourceException {
        // Removes an " order by " clause and a leading "@" from the stored query. This changes the
        // query kept on the row for all later calls, including getQuery.
        if (query.contains(" order by ")) {
            query = query.substring(0, query.indexOf(" order by "));
            if (query.startsWith("@"))
                query = query.substring(1);
        }

        if (this.nodes.isEmpty())
            return query;

        // A node row is identified by its absolute path in the document, e.g.
        // "/Q{}root[1]/Q{}item[2]".
        if (nodes.get(0) instanceof net.sf.saxon.s9api.XdmNode) {
            return Navigator.getAbsolutePath(((XdmNode) nodes.get(0)).getUnderlyingNode()).getPathUsingUris();
        } else {
            // not a node: look for a matching node among the query results
            try {

                // An atomic row has no location of its own, so the query is run again and the
                // first node whose text form equals this value gives the path. With no match the
                // query text is returned.
                XdmValue siblings = xPath.evaluate(query, xmlDocument);
                for (Iterator iterator = siblings.iterator(); iterator.hasNext(); ) {

                    XdmItem sibling = (XdmItem) iterator.next();
                    if (!(sibling instanceof XdmNode))
                        continue;
                    Object value = nodes.get(0);
                    if (value != null && sibling.toString().equals(value.toString())) {
                        AbsolutePath absolutePath = Navigator.getAbsolutePath(((XdmNode) sibling).getUnderlyingNode());
                        return absolutePath.toString();
                    }

                }
            } catch (SaxonApiException ex) {
                log.error(ex);
                throw new DataSourceException("Failed to evaluate query " + query + ".", 1);
            }
            return (query);
        }
    }

    /**
     * Returns the n'th node in the XdmItem.
     * Enables the user to step through the nodes
     *
     * @param i the index of the node to return
     * @return the requested node, or null if there is no xmlNode at the given index.
     */
    public XdmItem getNode(int i) {
        // Out-of-range indexes are logged and return null instead of throwing.
        if (0 <= i && i < nodes.size())
            return nodes.get(i);
        else {
            log.warn(String.format("Index out of bounds: getNode(%d)", i));
            return null;
        }
    }

    /**
     * Returns the document this result belongs to.
     *
     * @return the xmlDocument this data source is wrapping
     */
    public XdmNode getXmlDocument() {
        return xmlDocument;
    }

    /**
     * Returns the query that yielded this result.
     *
     * @return the query that resulted in this row
     */
    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public Map<String, Object> getAllFields() {
        Map<String, Object> fields = new HashMap<String, Object>();
        String[] names = getFieldNames();
        // Fields whose lookup fails are left out of the map, while fields that give null are
        // stored with a null value.
        for (String name : names) {
            try {
                Object value = getFieldEx(name, 1, "").getValue();
                fields.put(name, value);
            } catch (DataSourceException e) {
                DebugException2.breakIfDebug();
            }
        }
        return fields;
    }
}
