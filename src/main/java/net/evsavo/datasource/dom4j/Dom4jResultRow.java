package net.evsavo.datasource.dom4j;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.util.StringUtils;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jaxen.JaxenException;

/**
 * One item of an XPath 1.0 result on a dom4j document: a node, or a string, number or boolean.
 */
public class Dom4jResultRow extends DataSourceResultRow {
    private Object item;
    private Dom4jQueryHelper queryHelper;
    private String query;

    /**
     * @param item        the node or value of this row
     * @param queryHelper the helper of the data source (namespaces, parameters)
     * @param query       the query that returned this row
     */
    Dom4jResultRow(Object item, Dom4jQueryHelper queryHelper, String query) {
        this.item = item;
        this.queryHelper = queryHelper;
        this.query = query;
    }

    /**
     * The node or value of this row.
     */
    public Object getItem() {
        return item;
    }

    /**
     * The text of this row's node, or its value as text.
     */
    String getStringValue() {
        if (item instanceof Node)
            return ((Node) item).getStringValue();
        return item == null ? null : item.toString();
    }

    /**
     * The names this row's fields can be read by: for an element its attributes ("@name") and its
     * child elements; for another node its own name; for a value "".
     */
    @Override
    public String[] getFieldNames() {
        List<String> names = new ArrayList<String>();
        if (!(item instanceof Node)) {
            names.add("");
        } else if (item instanceof Element) {
            Element element = (Element) item;
            for (Attribute attr : element.attributes())
                names.add("@" + queryName(attr.getNamespaceURI(), attr.getName()));
            for (Element child : element.elements())
                names.add(queryName(child.getNamespaceURI(), child.getName()));
            if (names.isEmpty())
                names.add(queryName(element.getNamespaceURI(), element.getName()));
        } else if (item instanceof Document) {
            Element root = ((Document) item).getRootElement();
            if (root != null)
                names.add(queryName(root.getNamespaceURI(), root.getName()));
        } else {
            names.add(((Node) item).getName());
        }
        return names.toArray(new String[0]);
    }

    /**
     * Returns the value of the field named (an XPath relative to this row's node).
     *
     * @param fieldName the field name (case-sensitive) or relative path
     * @param mode      0 to return the path of the field instead of its value
     */
    @Override
    public FieldResult getFieldEx(String fieldName, int mode, String tagType) throws DataSourceException {
        // A null name asks for this row's own path.
        if (fieldName == null)
            return new FieldResult(getUniquePath(), 0);
        if (!(item instanceof Node)) {
            // A value row lists only "" as a field name, and "" reads the value itself. Other
            // names cannot be evaluated on a value, so they give only a path (mode 0) or null.
            if (StringUtils.isNullOrEmpty(fieldName))
                return new FieldResult(item, 1);
            if (mode == 0)
                return new FieldResult(getUniquePath() + '/' + fieldName, 0);
            return new FieldResult(null, mode);
        }

        Object result;
        // An element with no attributes or children lists its own name as its only field.
        // Evaluated from the element, that name would look for a child, so "self::" makes it match
        // the element itself.
        if (item instanceof Element && ((Element) item).attributeCount() == 0 && ((Element) item).elements().isEmpty()
                && fieldName.equals(queryName(((Element) item).getNamespaceURI(), ((Element) item).getName())))
            fieldName = "self::" + fieldName;
        try {
            result = queryHelper.compile(fieldName).evaluate(item);
        } catch (JaxenException | RuntimeException e) {
            throw new DataSourceException("Could not evaluate field: " + fieldName, e, 8);
        }
        // Functions such as count() or string() give a single number, string or boolean, which is
        // returned as the value.
        if (!(result instanceof List))
            return new FieldResult(result, 1);

        List<?> found = (List<?>) result;
        // with more than one match, or mode 0, the path of the field is returned
        if (found.size() > 1 || mode == 0)
            return new FieldResult(getUniquePath() + '/' + fieldName, 0);
        if (found.isEmpty())
            return new FieldResult(null, mode);
        Object match = found.get(0);
        // A single node gives its text; a single non-node value is returned as it is.
        return new FieldResult(match instanceof Node ? ((Node) match).getStringValue() : match, 1);
    }

    @Override
    public Object getValue(int mode, String tagType) throws DataSourceException {
        if (item instanceof Node)
            return ((Node) item).getStringValue();
        return item;
    }

    @Override
    public FieldResult getFieldEx(int index, int mode, String tagType) throws DataSourceException {
        String[] names = getFieldNames();
        if (index < names.length)
            return getFieldEx(names[index], mode, tagType);
        throw new DataSourceException("Could not find field at index " + index, 0);
    }

    /**
     * The absolute XPath of this row's node, e.g. "/root[1]/item[2]" (prefixed as queries name the
     * namespaces); "" for the document itself. A value row gives its query.
     */
    @Override
    public String getUniquePath() throws DataSourceException {
        if (item instanceof Node)
            return pathOf((Node) item);
        // A value row's path is its query without the " order by " part, so it can be run again as
        // XPath.
        if (query.contains(" order by "))
            return query.substring(0, query.indexOf(" order by "));
        return query;
    }

    private String pathOf(Node node) {
        Element parent = node.getParent();
        // Recursing to the top gives the absolute path; the document adds "" and a parentless
        // element gets position 1.
        String parentPath = parent == null ? "" : pathOf(parent);
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
                return "";
            case Node.ELEMENT_NODE: {
                Element element = (Element) node;
                // The position counts only earlier siblings with the same QName, as XPath's
                // name[n] does. The third child that is the second "item" gives item[2].
                List<Element> siblings = parent == null ? null : parent.elements();
                int pos = 1;
                if (siblings != null) {
                    for (Element sibling : siblings) {
                        if (sibling == element)
                            break;
                        if (sibling.getQName().equals(element.getQName()))
                            pos++;
                    }
                }
                return parentPath + '/' + queryName(element.getNamespaceURI(), element.getName()) + '[' + pos + ']';
            }
            case Node.ATTRIBUTE_NODE: {
                Attribute attr = (Attribute) node;
                return parentPath + "/@" + queryName(attr.getNamespaceURI(), attr.getName());
            }
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                return parentPath + "/text()[" + positionAmong(node, parent) + ']';
            case Node.COMMENT_NODE:
                return parentPath + "/comment()[" + positionAmong(node, parent) + ']';
            default:
                // Other node types use dom4j's own unique path, whose names do not pass through
                // queryName.
                return node.getUniquePath();
        }
    }

    /** 1-based position of the node among its parent's children of the same node type. */
    private static int positionAmong(Node node, Element parent) {
        // A node with no parent is position 1.
        if (parent == null)
            return 1;
        int pos = 1;
        for (Node sibling : parent.content()) {
            if (sibling == node)
                break;
            if (sibling.getNodeType() == node.getNodeType())
                pos++;
        }
        return pos;
    }

    /**
     * The name as a query writes it: prefixed by the prefix the data source binds its namespace
     * to.
     */
    private String queryName(String uri, String localName) {
        if (StringUtils.isNullOrEmpty(uri))
            return localName;
        String prefix = queryHelper.getPrefix(uri);
        if (prefix == null)
            return "*[local-name()='" + localName + "' and namespace-uri()='" + uri + "']";
        return prefix + ':' + localName;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public Map<String, Object> getAllFields() {
        Map<String, Object> fields = new HashMap<String, Object>();
        for (String name : getFieldNames()) {
            try {
                // Mode 1 reads values; a field that fails to evaluate is left out of the map.
                fields.put(name, getFieldEx(name, 1, "").getValue());
            } catch (DataSourceException e) {
                DebugException2.breakIfDebug();
            }
        }
        return fields;
    }
}
