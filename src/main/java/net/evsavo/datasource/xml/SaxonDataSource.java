/*
 * Wraps an XML document parsed by Saxon as a data source for the template engine. Each constructor
 * gets the XML (and for some, an XSD) from a connection string, a stream or a string, and hands it
 * to ctor. ctor builds the Saxon tree, an XPath compiler with the document's namespaces declared,
 * and the query helper. The namespace prefixes also go into two maps, and these maps answer the
 * NamespaceContext methods. getRootNode wraps the whole document in a result row the first time it
 * is needed, and the inner node and iterator classes turn query result rows into nodes for
 * for-each loops.
 */
package net.evsavo.datasource.xml;

import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.s9api.SchemaValidatorImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.WhitespaceStrippingPolicy;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.type.SchemaException;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Log;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.SaxFactories;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.SystemProperties;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Manages Xml via the Saxon XML library
 */
public class SaxonDataSource extends AbstractDataSource implements NamespaceContext, DataSourceProvider {

    /**
     * The saxon root node for the data source
     */
    private XdmNode xmlRootNode;

    /**
     * The Xpath object for querying the datasource
     */
    protected XPathCompiler xPath;

    /**
     * The prefix that XPath uses for the default (unprefixed) namespace. ctorSettings replaces it
     * with the xpath.default.prefix system property when that property is set and non-empty.
     */
    private String defaultPrefix = "def";

    /**
     * Log we write to.
     */
    private static Log log = Log.getLogger(SaxonDataSource.class);

    /**
     * Built at the end of ctor from the parsed root and the compiler, after the namespaces have
     * been declared.
     */
    private SaxonQueryHelper saxonQueryHelper;

    /**
     * Two-way namespace maps filled by declareNameSpaces. After ctor both hold the saxon prefix,
     * and they are the only source for getNamespaceURI and getPrefix.
     */
    private HashMap<String, String> prefixToUriMap     = new HashMap<String, String>();
    private HashMap<String, String> uriToPrefixMap     = new HashMap<String, String>();

    @Override
    public IDataSourceQueryHelper getQueryHelper() {
        return saxonQueryHelper;
    }

    @Override
    public String getDatasourceName() {
        return "xml";
    }

    /**
     * Builds a separate configuration and processor only to read the edition and version, so each
     * call goes through createEnterpriseConfiguration again.
     */
    public static String getProductAndVersion() {
        Configuration config = createEnterpriseConfiguration();
        Processor processor = new Processor(config);
        return processor.getSaxonEdition() + " " + processor.getSaxonProductVersion();
    }

    @Override
    public void close() {
        // After this, the tree and compiler fields are null, so getRootNode and anything else
        // using them on this object find nothing.
        xPath = null;
        xmlRootNode = null;
    }

    @Override
    public int getQueryMode(String query, BaseTag tag) {
        // Passes 1 as the first argument, the same call XpathDataSourceNode makes, so the source
        // and its nodes report the same mode.
        return StringUtils.getActualQueryMode(1, query, tag);

    }

    @Override
    public boolean supportsDataSets() {
        return true;
    }

    @Override
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
        //remove relative path 
        StringBuilder fullDataSetNameBuilder = new StringBuilder("$[");
        fullDataSetNameBuilder.append(dataSetName).append("]");
        String fullDataSetName = fullDataSetNameBuilder.toString();
        //could be relative Xpath problem with external variable
        String problemString = "/" + fullDataSetName;
        if (query.contains(problemString)) {
            //remove relative path
            int proplemInd = query.indexOf(problemString);
            // Skips only the single slash at the match, and only at the first match; the replace
            // below still substitutes every occurrence.
            query = query.substring(0, proplemInd) + query.substring(proplemInd + 1);
        }
        //put query to the external variable instead
        return query.replace("$[" + dataSetName + "]", dataSetQuery);
    }

    public boolean isSelect(String select, boolean textIsNode) {
        return StringUtils.isXPathSelect(select, textIsNode);
    }

    /**
     * Create a sax source based on an xml file and an Xml schema file.
     *
     * @param xmlConnectionString    the full xml connection string, which specifies which xml file, database and user/password (if needed).
     * @param schemaConnectionString the optional full xml schema connection  string, which specifies which xml schema file, database and user/password (if needed).
     * @throws DataConnectionException
     */
    public SaxonDataSource(String xmlConnectionString, String schemaConnectionString) throws DataConnectionException {
        if (log.isDebugEnabled())
            log.debug("Dom4jDataSource(" + StringUtils.scrubPassword(xmlConnectionString) + ", " + StringUtils.scrubPassword(schemaConnectionString) + ")");

        // A bare value becomes a Url property, e.g. "data.xml" becomes "Url=data.xml;", so
        // property lookup and the access providers can parse it. The schema string is changed only
        // when it is non-empty.
        if (!xmlConnectionString.contains("Url="))
            xmlConnectionString = "Url=" + xmlConnectionString + ';';
        if (schemaConnectionString != null && schemaConnectionString.length() > 0 && !schemaConnectionString.contains("Url="))
            schemaConnectionString = "Url=" + schemaConnectionString + ';';

        String strPreserveWhiteSpace = StringUtils.getConnectionStringProperty(xmlConnectionString, "PreserveWhitespace");
        strPreserveWhiteSpace = (strPreserveWhiteSpace != null ? strPreserveWhiteSpace.toLowerCase().trim() : "");
        // Whitespace is kept unless the property reads exactly "false" after lowercasing and
        // trimming. For example, " FALSE " strips whitespace, while an absent or empty value keeps
        // it.
        boolean preserveWhiteSpace = !strPreserveWhiteSpace.equals("false");

        try {
            BaseAccessProvider xmlProvider = AccessProviderFactory.getAccessProvider(xmlConnectionString);
            BaseAccessProvider.Response xmlResponse = xmlProvider.readImport(xmlConnectionString, null);
            // With no schema, the provider's stream is parsed directly and the response is closed
            // after ctor returns.
            if (schemaConnectionString == null || schemaConnectionString.length() == 0) {
                ctor(xmlResponse.getStream(), null, preserveWhiteSpace);
                xmlResponse.close();
                return;
            }

            // buffer the xml so its response is closed before the schema is read
            ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
            IOUtils.copy(xmlResponse.getStream(), xmlOut);
            xmlResponse.close();

            BaseAccessProvider schemaProvider = AccessProviderFactory.getAccessProvider(schemaConnectionString);
            BaseAccessProvider.Response schemaResponse = schemaProvider.readImport(schemaConnectionString, null);
            // The XML is parsed from the in-memory copy while the schema response is still open;
            // that response is closed once ctor has finished.
            ctor(new ByteArrayInputStream(xmlOut.toByteArray()), schemaResponse.getStream(), preserveWhiteSpace);
            schemaResponse.close();
        } catch (Exception e) {
            // Any failure, including parse or validation errors thrown from ctor, is logged and
            // rethrown as DataConnectionException, with passwords scrubbed from both connection
            // strings.
            log.warn("SaxonDataSource(" + StringUtils.scrubPassword(xmlConnectionString) + ", " + StringUtils.scrubPassword(schemaConnectionString) + ")", e);
            throw new DataConnectionException("Error reading " + StringUtils.scrubPassword(xmlConnectionString) + (schemaConnectionString == null ? "" : ", " + StringUtils.scrubPassword(schemaConnectionString)), e);
        }
    }



    /**
     * Create a sax source based on an xml file.
     *
     * @param xmlData The full xml.
     * @throws DataConnectionException
     */
    public SaxonDataSource(InputStream xmlData) throws DataConnectionException {
        try {
            // Whitespace is always preserved here, and no schema is used.
            ctor(xmlData, null, true);
        } catch (Exception e) {
            throw new DataConnectionException("Failed to create xml datasource", e);
        }
    }

    /**
     * Factory hooks that let subclasses supply their own helper and node types; ctor, getRootNode
     * and the iterator all create objects through them.
     */
    protected SaxonQueryHelper makeQueryHelper(XdmNode xmlRootNode, XPathCompiler xPath) {
        return new SaxonQueryHelper(xmlRootNode, xPath);
    }

    protected XpathDataSourceNode makeDataSourceNode(IDataSourceResultRow row) {
        return new XpathDataSourceNode(this, row);
    }

    /**
     * Create a sax source based on an xml file and an XSD xml schema file.
     *
     * @param xmlData    The full xml.
     * @param schemaFile The XSD xml schema file.
     * @throws DataConnectionException
     */
    public SaxonDataSource(InputStream xmlData, InputStream schemaFile) throws DataConnectionException {
        if (log.isDebugEnabled())
            log.debug("SaxonDataSource(InputStream xmlData, InputStream schemaFile)");
        try {
            ctor(xmlData, schemaFile, true);
        } catch (Exception e) {
            throw new DataConnectionException("Create datasource error: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the Saxon document and XPath compiler for this data source.
     * @param xmlData  Xml data stream.
     * @param schemaFile Xsd schema stream.
     * @param preserveWhiteSpace preserve Whitespace in Xml.
     */
    protected void ctor(InputStream xmlData, InputStream schemaFile, boolean preserveWhiteSpace) throws SAXException, SchemaException, SaxonApiException, IOException {
        if (log.isDebugEnabled())
            log.debug("SaxonDataSource(InputStream xmlData, " + (schemaFile == null ? " null" : "schemaFile") + ", " + preserveWhiteSpace + ")");
        // Runs first so that defaultPrefix is settled before declareNameSpaces reads it.
        ctorSettings();
        boolean haveSchema = (schemaFile != null);
        // A placeholder root with no row; getRootNode replaces it once it sees that the cursor is
        // null.
        this.rootNode = makeDataSourceNode(null);

        Configuration config = createEnterpriseConfiguration();
        if (haveSchema) {
            Source schemaSource = new StreamSource(schemaFile);
            // The schema is added to the configuration before the Processor is created from it, so
            // both the validator and the compiler can see it.
            config.addSchemaSource(schemaSource);
        }
        Processor processor = new Processor(config);
        DocumentBuilder doc_builder = processor.newDocumentBuilder();

        if (!preserveWhiteSpace)
            doc_builder.setWhitespaceStrippingPolicy(WhitespaceStrippingPolicy.ALL);

        // Parsing uses the XMLReader from SaxFactories, wrapped as a SAXSource, rather than a
        // reader Saxon would pick itself.
        XMLReader reader = SaxFactories.createXmlReader();
        InputSource xmlSource = new InputSource(xmlData);
        SAXSource saxSource = new SAXSource(reader, xmlSource);

        if (haveSchema) {
            // Attaching the validator makes build validate the document against the schema, and an
            // invalid document makes build throw.
            SchemaValidator validator = new SchemaValidatorImpl(processor);
            doc_builder.setSchemaValidator(validator);
        }
        XdmNode root_node = doc_builder.build(saxSource);

        XPathCompiler compiler = processor.newXPathCompiler();

        // variables used in the template are not declared ahead of time
        compiler.setAllowUndeclaredVariables(true);

        if (haveSchema)
            compiler.setSchemaAware(true); // we have schema and this is a schema aware transform
        // Namespaces must be declared on the compiler before it is stored and given to the query
        // helper, which compiles queries with it.
        declareNameSpaces(root_node, compiler);

        this.xmlRootNode = root_node;
        this.xPath = compiler;
        saxonQueryHelper = makeQueryHelper(xmlRootNode, xPath);
    }

    public SaxonDataSource(String xmlData) throws DataConnectionException {
        // Set here as well as inside ctor. The string is turned into UTF-8 bytes for the parser.
        this.rootNode = makeDataSourceNode(null);

        if (log.isDebugEnabled())
            log.debug("SaxonDataSource(String xmlData)");
        try {
            InputStream input = new ByteArrayInputStream(xmlData.getBytes(StandardCharsets.UTF_8));
            ctor(input, null, true);
        } catch (Exception e) {
            log.warn("SaxonDataSource (String xmlData)" , e);
            throw new DataConnectionException("SaxonDataSource (String xmlData)", "java.lang.String", "{literal XML}", null, null, e);
        }
    }

    private static String key = "9bb0v000fba0bb9ba030f00bv0v00b3b0b9b9b0bkbbbq00bq0j0b0900bj0q0fbbbfbj0bb3bq0q0f0b0f0k0a0fbq0fba0kbbb300bb0kbb0q03000k00ba0v0v0bb9bf0a000j090k0f0k000fba0f00000a00b00v0f0b0f0k0a00bk0a000r093kj9jbjf3w3j3q309zaza003000r00jqjf3bb9303w3f3w393bjw3q3f3rbza003000r00jqjf3bb93b3f3kjj3aj99zakj933j93w3r0w3d3q3bjf3kjq3ajvj9bzad3w3r0w3d3q3bjf39j$3f33j9bzaf0a0a0a0a9r0kj930j99zaa090v0v0a0a009r0$3f3q3kj9309za09r00j93q3kj9309zaq0a0rk30a0rka0k0a0k0r0b3939j0j0jqbza0j93qjr039fb09zad3w3r0f9fb09zad3w3r0b9fb09za9b9br0w3d3q3bjq3b39bzabj93w3wkb3kjf3jjb3w3q3jjabw3q3r3b3f30jqj0jr0$3q3f3r39bza0jd3q3b39jbj09akb3kjf3jjb3w3q3j9akrb9bdbr0qjw3f3ajr3d30bzaw393$393q3v3b9akb3q33jf3bbr093930jw39303q3$bzaf303q3w3d3vjf309r0kjd30jw39303q3$b";

    /**
     * Walks the string from its end two characters at a time. Each character's position in the
     * 16-character digits string gives a 4-bit value, with the later character of a pair supplying
     * the high bits. Each pair therefore yields one char, so the input must have an even length,
     * and the output is half as long.
     */
    private static String deobfuscate(String x) {
        String digits = "afk0b93jvqz;$rwd";
        StringBuilder buff = new StringBuilder(x.length());
        for (int i = x.length() - 1; i >= 0; i -= 2) {
            int c1 = digits.indexOf(x.charAt(i));
            int c2 = digits.indexOf(x.charAt(i - 1));
            buff.append((char) ((c1 << 4) | c2));
        }
        return buff.toString();
    }

    /**
     * Each call builds a fresh configuration, supplies the license text and turns off XPath
     * warnings; ctor and getProductAndVersion both rely on it.
     */
    public static EnterpriseConfiguration createEnterpriseConfiguration() {
        EnterpriseConfiguration configuration = new EnterpriseConfiguration();
        configuration.supplyLicenseKey(new BufferedReader(new StringReader(deobfuscate(key))));
        configuration.setConfigurationProperty("http://saxon.sf.net/feature/suppressXPathWarnings", Boolean.TRUE);
        return configuration;
    }

    private void declareNameSpaces(XdmNode xmlRootNode, XPathCompiler xPath) throws SaxonApiException {
        // saxon is registered first, so the containsKey check below keeps the document from
        // redefining it.
        prefixToUriMap.put("saxon", "http://saxon.sf.net");
        uriToPrefixMap.put("http://saxon.sf.net", "saxon");
        // Returns the namespace nodes of every element, so the same prefix can occur many times.
        // The first URI seen for a prefix wins, except for the default namespace, which is handled
        // below.
        XdmValue list = xPath.evaluate("//namespace::*", xmlRootNode);
        if (list==null || list.size()==0)
            return;
        for (int index = 0; index < list.size(); index++){
            XdmNode node = (XdmNode)list.itemAt(index);
            // A namespace node with no name is the default namespace and gets the empty prefix.
            String prefix = node.getNodeName()==null?"":node.getNodeName().getLocalName();
            // The xml, xsd and xsi prefixes are never declared or mapped.
            if (prefix.equals("xml") || prefix.equals("xsd") || prefix.equals("xsi")) {
                continue;//ignore
            }
            if (prefixToUriMap.containsKey(prefix))
                continue;
            String uri = node.getStringValue();
            if (prefix==null || prefix.isEmpty()) {
                // The empty prefix itself is declared only when it comes first in the list. Either
                // way, the URI is then declared under defaultPrefix, e.g. xmlns="urn:a" maps both
                // "" and "def" to urn:a, and uriToPrefixMap ends with "def".
                if (index == 0) {
                    xPath.declareNamespace(prefix, uri);
                    prefixToUriMap.put(prefix, uri);
                    uriToPrefixMap.put(uri, prefix);
                }
                // If the empty prefix was not first, its key is never stored, so each later
                // default-namespace node re-declares defaultPrefix and the last URI wins.
                prefix = defaultPrefix;
            }
            // An empty URI, as from xmlns="", is not declared.
            if (uri==null || uri.isEmpty())
                continue;

            xPath.declareNamespace(prefix, uri);
            prefixToUriMap.put(prefix, uri);
            uriToPrefixMap.put(uri, prefix);
        }
    }

    /**
     * Reads the override each time ctor runs; a null or empty value leaves the current prefix
     * unchanged.
     */
    private void ctorSettings() {
        String prefixValue = SystemProperties.Props.getString("xpath.default.prefix");
        if (prefixValue != null && prefixValue.length() > 0)
            defaultPrefix = prefixValue;
    }

    @Override
    public DataSourceNode getRootNode() {
        try {
            // the root node needs a cursor on the whole document before it is first used
            if (super.getRootNode().getCursor() == null) {
                // The row uses the document node as both context and root, with an empty query. A
                // DataSourceException here is only logged, and the old placeholder root is
                // returned.
                SaxonResultRow resultRow = new SaxonResultRow(xmlRootNode, xmlRootNode, xPath, "");
                this.rootNode = makeDataSourceNode(resultRow);
            }
        } catch (DataSourceException e) {
            log.warn("getRootNode()",e);
        }
        return super.getRootNode();
    }


    // **** interface NamespaceContext
    /*
     * (non-Javadoc)
     * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
     */
    @Override
    public String getNamespaceURI(String prefix) {
        // An unknown prefix gives null.
        if (prefixToUriMap.containsKey(prefix)) {
            return prefixToUriMap.get(prefix);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
     */
    @Override
    public String getPrefix(String namespaceURI) {
        // Gives the prefix stored last for the URI, e.g. defaultPrefix rather than "" for the
        // default namespace.
        if (uriToPrefixMap.containsKey(namespaceURI)) {
            return uriToPrefixMap.get(namespaceURI);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
     */
    @Override
    public Iterator getPrefixes(String namespaceURI) {
        //not used by XPATH, so we just return null
        return null;
    }

    // **** inner classes XpathDataSourceNode
    public class XpathDataSourceNode extends AbstractDataSourceNode {

        protected XpathDataSourceNode(AbstractDataSource abstractDataSource) {
            super(abstractDataSource);
        }

        /**
         * Stores the row that supplies this node's cursor; the other constructor leaves resultRow
         * unset.
         */
        protected XpathDataSourceNode(AbstractDataSource abstractDataSource, IDataSourceResultRow s) {
            super(abstractDataSource);
            resultRow = s;
        }

        @Override
        public boolean isSelect(String select, boolean textIsNode) {
            return StringUtils.isXPathSelect(select, textIsNode);
        }

        @Override
        public int getQueryMode(String query, BaseTag tag){
            return StringUtils.getActualQueryMode(1, query, tag);
        }

        @Override
        protected DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet data) throws DataSourceException {
            // Each for-each over these nodes gets the XPath iterator, which builds its nodes
            // through the outer source's factory.
            return new XpathDataSourceIterator(tag, stack, data);
        }

        protected class XpathDataSourceIterator extends AbstractDataSourceIterator {

            protected XpathDataSourceIterator(ForEachTag t, DataSourceNode[] stack, IDataSourceResultSet resultSet) throws DataSourceException {
                super(SaxonDataSource.this, t, stack, resultSet);
            }

            @Override
            public Object next() {
                // Count rises by one per call, while index rises by the step.
                setCount(getCount() + 1);
                setIndex(getIndex() + getStep());
                // Fills getStep() slots, one row each. A row is taken from fullResultsIterator
                // even when getItNodes has nothing left, and that slot is then null. With a step
                // of 2 and one row left, slot 0 gets a node and slot 1 is null.
                for (int i = 0; i < getStep(); i++) {
                    IDataSourceResultRow resultRow;
                    if (fullResultsIterator.hasNext())
                        resultRow = fullResultsIterator.next();
                    else
                        resultRow = null;
                    if (this.getItNodes().hasNext() && resultRow != null)
                        getNodes()[i] = SaxonDataSource.this.makeDataSourceNode(resultRow);
                    else
                        getNodes()[i] = null;
                }
                // Only the first slot is returned; callers read the other slots through
                // getNodes().
                return getNodes()[0];
            }
        }
    }
}
