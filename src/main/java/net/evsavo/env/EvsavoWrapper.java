package net.evsavo.env;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import net.evsavo.chart.ChartProvider;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.xmlreport.ReportProperties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.SAXReader;

/**
 * Holds the runtime properties and wraps the creation of chart providers and XML data sources.
 */
public class EvsavoWrapper {

    /** The prefix of where nomerge files reside. */
    public static final String noMergePath = "../NoMerge/";

    /**
     * Shared by every caller in the process; removeProperties swaps this reference for a fresh
     * instance, so nothing should cache it.
     */
    private static Properties properties = new Properties();

    /** Log. */
    private static net.evsavo.env.Log log = net.evsavo.env.Log.getLogger(net.evsavo.env.EvsavoWrapper.class);

    /**
     * Add extra properties to use in getProperty() calls,
     * @param prop the properties to add.
     */
    public static void addProperties (Properties prop) {
        // Later calls overwrite earlier values for the same key; putAll does not clear keys absent
        // from prop.
        properties.putAll(prop);
    }


    /**
     * Get a property. This first checks the added properties, then
     * the environment variables, then the standard java system properties.
     * @param name property name.
     * @return value of the property.
     */
    public static String getProperty (String name) {
        // Lookup order is added properties, then environment variable, then system property; an
        // empty string at one level falls through to the next.
        String rtn = properties.getProperty(name);
        if (!net.evsavo.util.StringUtils.isNullOrEmpty(rtn))
            return rtn.trim();

        // check if property is set via environment variable
        rtn = EvsavoWrapper.getEnvironmentVariable(name);
        if (!net.evsavo.util.StringUtils.isNullOrEmpty(rtn))
            return rtn.trim();

        // Unlike the two levels above, a system property is returned untrimmed and may be null or
        // empty.
        return System.getProperty(name);
    }

    private static String getEnvironmentVariable(String name){
        log.debug("Trying to get property from environment variables");

        // Environment variable names are matched exactly as given, with no case change or dot
        // translation.
        return System.getenv(name);
    }

    /**
     * Get a property. This first checks the added properties, then
     * the environment variables, then the standard java system properties.
     * @param name property name.
     * @param def default value if not found.
     * @return value of the property.
     */
    public static String getProperty (String name, String def) {
        // The fallback to System.getProperty below only adds def; a non-empty value was already
        // found above if one existed.
        String rtn = EvsavoWrapper.getProperty(name);
        if (!net.evsavo.util.StringUtils.isNullOrEmpty(rtn))
            return rtn.trim();

        return System.getProperty(name, def);
    }

    /**
     * Gets the boolean property.
     *
     * @param name          the name
     *
     * @return the boolean property
     */
    public static boolean getBooleanProperty(String name){

        String property = EvsavoWrapper.getProperty(name);
        // A missing property counts as false, as does any text other than the four accepted words.
        property = property != null ? property.trim().toLowerCase() : "";

        // Matching is case-insensitive because of the lowercase above, so "TRUE", "Yes" and "On"
        // all count as true.
        return property.equals ("true") || property.equals("1") || property.equals("yes") || property.equals("on");
    }

    /**
     * Returns all properties defined.
     *
     * @return all properties defined
     */
    public static Map<String, String> getAllDefindedProperties(){
        // Only the added properties are copied; environment variables and system properties are
        // not included.
        Map hashmap = new HashMap<>();

        Iterator it = properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Object> entry = (Map.Entry) it.next();
            hashmap.put(entry.getKey().toString(), entry.getValue().toString());
        }

        return hashmap;
    }

    /**
     * Checks for property.
     *
     * @param name          the name
     *
     * @return true if property is contained
     */
    public static boolean containsProperty(String name){

        // Checks only the added properties, so a name set only in the environment or system
        // properties returns false.
        return properties.containsKey(name);
    }

    /**
     * Add a property.
     * @param key key of the property.
     * @param value value of the property
     */
    public static void addProperty (String key, String value)
    {
        properties.setProperty(key, value);
    }

    /**
     * Remove this property.
     * @param key property name to be removed.
     */
    public static void removeProperty(String key){
        properties.remove(key);
    }

    /**
     * Remove all properties. This is pushed on a stack.
     * Must call restoreProperties to restore the properies.
     */
    public static void removeProperties() {
        // Each call must be paired with one restoreProperties; properties added in between are
        // discarded on restore.
        propertiesStack.push(properties);
        properties = new Properties();
    }

    private static Stack<Properties> propertiesStack = new Stack<Properties>();

    /** Restore the properties to the state before removeProperties was called.*/
    public static void restoreProperties() {
        // Calling this more often than removeProperties throws EmptyStackException from Stack.pop.
        properties = propertiesStack.pop();
    }

    /**
     * Creates a DefaultChartProvider.
     *
     * @param properties the properties
     *
     * @return a DefaultChartProvider
     */
    public static ChartProvider createDefaultChartProvider(ReportProperties properties) {
        return new net.evsavo.chart.chartdirector.ChartDirectorProvider(properties);
    }

    /**
     * Creates a Dom4j data source.
     *
     * @param xmlData the xml data
     *
     * @return a data provider
     *
     * @throws net.evsavo.env.DataConnectionException
     */
    public static DataSourceProvider createXmlDatasource(InputStream xmlData) throws DataConnectionException {
        return new net.evsavo.datasource.dom4j.Dom4jDataSource(xmlData);
    }

    /**
     * Converts a byte array to a Java String, assuming it is UTF-8 encoding.
     * @param data byte array with UTF-8 encoded data.
     * @return the string result.
     * @throws java.io.UnsupportedEncodingException if the encoding is not supported.
     */
    public static String encodeUTF8(byte[] data) throws UnsupportedEncodingException {
        return new String(data, "utf-8");
    }

    /**
     * Converts the encoding name to the Java form: utf-8 becomes UTF8, all others are returned unchanged.
     * @param encoding the encoding from the XML file
     * @return Java name of the encoding.
     */
    public static String adjustEncoding(String encoding) {
        // Throws NullPointerException on a null encoding.
        if (encoding.equalsIgnoreCase("utf-8"))
            return "UTF8";
        return encoding;
    }

    /**
     * Parses data as a full XML document and wraps the first node matching the XPath select.
     */
    public static DataSourceProvider nodeReader(String select, String data) throws Exception {
        SAXReader reader = net.evsavo.datasource.dom4j.Dom4jDataSource.createSAXReader();
        java.io.Reader stringreader = new StringReader(data);
        Document xmlDocument = reader.read(stringreader);
        // selectSingleNode returns null when nothing matches, and the cast below fails if the
        // match is not an Element.
        Node domNode = xmlDocument.selectSingleNode(select);
        return new net.evsavo.datasource.dom4j.Dom4jDataSource((Element) domNode);
    }

    public static DataSourceProvider xmlDocument(String data) throws Exception {
        SAXReader reader = net.evsavo.datasource.dom4j.Dom4jDataSource.createSAXReader();
        java.io.Reader stringreader = new StringReader(data);
        Document xmlDocument = reader.read(stringreader);
        // Converts the dom4j tree to a W3C DOM so the data source gets the org.w3c.dom form.
        DOMWriter writer = new DOMWriter();
        org.w3c.dom.Document w3cDoc = writer.write(xmlDocument);
        return new net.evsavo.datasource.dom4j.Dom4jDataSource(w3cDoc);
    }

    /**
     * Creates a XML 2.0 data source.
     *
     * @param xmlData the xml data
     *
     * @return a data provider
     *
     */
    public static DataSourceProvider createXml20Datasource(String xmlData) throws DataConnectionException {
        return new net.evsavo.datasource.xml.SaxonDataSource(xmlData);
    }

    /**
     * Replace each occurrence of the search string in the original string with the
     * replacement string.
     * @param original the original string.
     * @param search string to replace.
     * @param replacement string to replace with.
     * @return new string with replacements.
    */
    public static String replace(String original, String search, String replacement) {
        return original.replace(search, replacement);
    }


    /**
     * Decodes URL encoded text, keeping '+' as a plus sign.
     * @param text the text to decode 
     * @return a decoded string 
     */
    public static String decodeURLforPPT (String text){
        try{
        	String toDecode = text;
        	// URLDecoder turns "+" into a space, so each plus is first escaped to "%2b" to survive
        	// as a literal plus.
        	toDecode = toDecode.replaceAll("\\+","%2b");
            toDecode = URLDecoder.decode(toDecode, "UTF-8");
            // Also converts a literal "%20" left after decoding, which arises when the input held
            // "%2520".
            return toDecode.replace("%20", " ");
        }catch(Exception e){
            // Any decoding failure, such as a bad "%" escape, returns this fixed text instead of
            // throwing.
            return "error converting tag";
        }
    }

    /**
     * Encodes text for decodeURLforPPT; spaces become "%20" first, which URLEncoder then encodes
     * to "%2520".
     */
    public static String encodeURLforPPT(String text){
        String ret = text.replace(" ", "%20");
        try {
            ret = URLEncoder.encode(ret, "UTF-8");
            return ret;
        }catch(Exception e){
            return "error converting tag";
        }

    }

    /**
     * Tests if the object is an instance of the type.
     *
     * @param dataSet          the object
     * @param type          the type
     *
     * @return true if it is an instance of type
     */
    public static boolean _isInstance(Object dataSet, Class type) {
        return type.isInstance(dataSet);
    }

    public static boolean getBooleanValue(Object dataSet) {
        // Throws ClassCastException for a non-Boolean and NullPointerException for null.
        return (Boolean) dataSet;
    }

    /**
     * Returns the value unchanged.
     */
    public static Object unbox (Object value) {
        return value;
    }

    /**
     * Leaves the array unchanged.
     */
    public static void unbox (Object[] arr) {
    }

    /**
     * Returns the value unchanged.
     * @param value the value.
     * @return the same value.
     */
    public static Object box (Object value) {
        return value;
    }

    /**
     * Leaves the array unchanged.
     * @param arr the objects.
     */
    public static void box(Object[] arr) {
    }
}
