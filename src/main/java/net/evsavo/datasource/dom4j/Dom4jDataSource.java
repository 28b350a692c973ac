package net.evsavo.datasource.dom4j;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.Log;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.SaxFactories;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.SystemProperties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;

/**
 * Manages Xml via dom4j, queried with XPath 1.0 (jaxen).
 */
public class Dom4jDataSource extends AbstractDataSource implements DataSourceProvider {

    /**
     * The dom4j document queries run against.
     */
    private Document xmlDocument;

    /**
     * Prefix for the document's default namespace in XPath queries (setting xpath.default.prefix).
     */
    private String defaultPrefix = "def";

    /**
     * The namespaces declared in the document, each under the prefix queries use for it.
     */
    private List<XPathNamespace> namespaces = new ArrayList<XPathNamespace>();

    private Dom4jQueryHelper dom4jQueryHelper;

    private static Log log = Log.getLogger(Dom4jDataSource.class);

    /**
     * A reader for XML text: namespace aware, resolving no external entities.
     *
     * @return a new SAXReader.
     */
    public static SAXReader createSAXReader() {
        return new SAXReader(SaxFactories.createXmlReader());
    }

    /**
     * Create a data source from xml text.
     *
     * @param xmlData The full xml.
     * @throws DataConnectionException if the xml cannot be read.
     */
    public Dom4jDataSource(InputStream xmlData) throws DataConnectionException {
        if (log.isDebugEnabled())
            log.debug("Dom4jDataSource(InputStream xmlData)");
        try {
            // Any failure, including malformed XML, is rethrown as DataConnectionException.
            ctor(createSAXReader().read(xmlData));
        } catch (Exception e) {
            throw new DataConnectionException("Failed to create xml datasource", e);
        }
    }

    /**
     * Create a data source over an element; the element (copied) is the root of the data.
     *
     * @param element the root element of the data.
     */
    public Dom4jDataSource(Element element) {
        // Copying leaves the caller's element in its own tree. dom4j does not add a node that
        // already has a parent to another document.
        ctor(DocumentHelper.createDocument(element.createCopy()));
    }

    /**
     * Create a data source from a W3C DOM document.
     *
     * @param document the document.
     */
    public Dom4jDataSource(org.w3c.dom.Document document) {
        ctor(new DOMReader().read(document));
    }

    private void ctor(Document document) {
        // Must run before declareNameSpaces so that the default namespace is bound under the
        // configured prefix.
        ctorSettings();
        this.xmlDocument = document;
        declareNameSpaces(document.getRootElement());
        // The helper gets the namespace list only after it has been filled.
        dom4jQueryHelper = new Dom4jQueryHelper(document, namespaces);
        this.rootNode = new Dom4jDataSourceNode(this, new Dom4jResultRow(document, dom4jQueryHelper, ""));
    }

    /**
     * An empty or missing xpath.default.prefix leaves the current prefix.
     */
    private void ctorSettings() {
        String prefixValue = SystemProperties.Props.getString("xpath.default.prefix");
        if (prefixValue != null && prefixValue.length() > 0)
            defaultPrefix = prefixValue;
    }

    /**
     * Gathers the namespaces declared anywhere in the document; the first binding seen for a
     * prefix is kept. A default namespace is bound under defaultPrefix.
     */
    private void declareNameSpaces(Element root) {
        // Breadth-first walk. An index loop is used because the list grows while it is walked, and
        // an iterator would fail on that.
        Map<String, String> prefixToUri = new HashMap<String, String>();
        List<Element> elements = new ArrayList<Element>();
        if (root != null)
            elements.add(root);
        for (int ind = 0; ind < elements.size(); ind++) {
            Element element = elements.get(ind);
            List<Namespace> declared = new ArrayList<Namespace>(element.declaredNamespaces());
            // The element's own namespace is taken as well, so a namespace in use is bound even if
            // it is not among the declarations seen.
            declared.add(element.getNamespace());
            for (Namespace ns : declared) {
                String uri = ns.getURI();
                // Elements in no namespace need no prefix.
                if (uri == null || uri.isEmpty())
                    continue;
                // e.g. xmlns="urn:a" on the root with the default prefix "def" makes queries like
                // //def:item.
                String prefix = StringUtils.isNullOrEmpty(ns.getPrefix()) ? defaultPrefix : ns.getPrefix();
                // "xml" is skipped. For any other prefix the first binding wins, so a nested
                // redeclaration to another URI, or a real "def" prefix met after the default
                // binding, cannot be queried by that prefix.
                if (prefix.equals("xml") || prefixToUri.containsKey(prefix))
                    continue;
                prefixToUri.put(prefix, uri);
                namespaces.add(new XPathNamespace(prefix, uri));
            }
            elements.addAll(element.elements());
        }
    }

    /**
     * The namespaces (prefix and URI) queries can use.
     */
    public List<XPathNamespace> getNamespaces() {
        return namespaces;
    }

    /**
     * The dom4j document of this data source.
     */
    public Document getDocument() {
        return xmlDocument;
    }

    @Override
    public IDataSourceQueryHelper getQueryHelper() {
        return dom4jQueryHelper;
    }

    @Override
    public String getDatasourceName() {
        return NAME_XML_1_0;
    }

    @Override
    public void close() {
        xmlDocument = null;
    }

    @Override
    public int getQueryMode(String query, BaseTag tag) {
        return StringUtils.getActualQueryMode(1, query, tag);
    }

    @Override
    public boolean supportsDataSets() {
        return true;
    }

    /**
     * Puts the data set's query in place of "$[name]" in the query; a "/" before it is dropped
     * (as in SaxonDataSource).
     */
    @Override
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
        // e.g. name "orders", dataSetQuery "/root/order", query "/$[orders]/id" gives
        // "$[orders]/id" and then "/root/order/id". Only the first "/$[name]" loses its slash.
        String fullDataSetName = "$[" + dataSetName + "]";
        String problemString = "/" + fullDataSetName;
        if (query.contains(problemString)) {
            int problemInd = query.indexOf(problemString);
            query = query.substring(0, problemInd) + query.substring(problemInd + 1);
        }
        return query.replace(fullDataSetName, dataSetQuery);
    }

    public class Dom4jDataSourceNode extends AbstractDataSourceNode {

        protected Dom4jDataSourceNode(AbstractDataSource abstractDataSource, IDataSourceResultRow row) {
            super(abstractDataSource);
            resultRow = row;
        }

        @Override
        public boolean isSelect(String select, boolean textIsNode) {
            return StringUtils.isXPathSelect(select, textIsNode);
        }

        @Override
        public int getQueryMode(String query, BaseTag tag) {
            return StringUtils.getActualQueryMode(1, query, tag);
        }

        @Override
        protected DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet data) throws net.evsavo.env.DataSourceException {
            return new Dom4jDataSourceIterator(tag, stack, data);
        }

        protected class Dom4jDataSourceIterator extends AbstractDataSourceIterator {

            protected Dom4jDataSourceIterator(ForEachTag t, DataSourceNode[] stack, IDataSourceResultSet resultSet) throws net.evsavo.env.DataSourceException {
                super(Dom4jDataSource.this, t, stack, resultSet);
            }

            /**
             * Moves count by 1 and index by step, then fills one node slot per step; a slot is
             * null when the rows run out. Only the first slot is returned.
             */
            @Override
            public Object next() {
                // Count moves by one per call, index by step. With step 3, one call fills slots 0
                // to 2 from the next three rows.
                setCount(getCount() + 1);
                setIndex(getIndex() + getStep());
                for (int i = 0; i < getStep(); i++) {
                    // The row is taken before getItNodes is checked, so a slot left null by that
                    // check still uses up a row.
                    IDataSourceResultRow resultRow = fullResultsIterator.hasNext() ? fullResultsIterator.next() : null;
                    if (this.getItNodes().hasNext() && resultRow != null)
                        getNodes()[i] = new Dom4jDataSourceNode(Dom4jDataSource.this, resultRow);
                    else
                        getNodes()[i] = null;
                }
                // Callers reach the other slots through getNodes.
                return getNodes()[0];
            }
        }
    }
}
