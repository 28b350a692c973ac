package net.evsavo.xmlreport;

import java.util.HashMap;
import java.util.Map;

/**
 * These are system (environmental) settings that are shared across processing
 * sessions, whilst each ReportProperties is for each report.
 *
 */
public class SystemProperties extends net.evsavo.xmlreport.PropertySet {
	public static final String CALLBACK_CLASS = "callback.class";
	public static final String DECODER_SEMAPHORE = "decoder.semaphore";
	public static final String FONT_FILES = "font.files";
	public static final String FONT_MAP = "font.map";
	public static final String FUNCTION_FILES = "function.files";
	public static final String IIO_CACHE = "iio.cache";
	public static final String IMPORT_FILE_CLASS = "ImportFileClass";
	public static final String JBOSS_SECURITY_PROVIDER = "jboss.security.provider";
	public static final String LICENSE = "license";
	public static final String LOGGING_FILENAME = "logging.filename";
	public static final String OFFICE_TO_PDF = "OfficeToPdf.exe";
	public static final String PDF_FONT_MAPPING = "pdf.font_mapping";
	public static final String PROPERTIES_FILENAME = "EvsavoReports.properties.filename";
	public static final String SELECT_TEST_CLASSIC = "select.test-classic";
	public static final String SQL_TIMEOUT = "sql.timeout";
	public static final String SYNCHRONIZED = "synchronized";
	public static final String TAG_VALUE_IS_SELECT = "tag.value.is.select";
	/** The XML reader to use. */
	public static final String XML_READER_TYPE = "xml-reader-type";
	public static final String XML_WRITER = "xml.writer";
	public static final String XPATH_DEFAULT_PREFIX = "xpath.default.prefix";
	public static final String ONEDRIVE_CLIENT_ID = "onedrive_clientID";
	public static final String ONEDRIVE_TENANT_ID = "onedrive_tenantID";
	public static final String ONEDRIVE_SECRET = "onedrive_clientSecret";


	/**
	 * Props is created before defaultProps is filled, so the constructor and any field
	 * initialisers must not read the defaults.
	 */
	public static final SystemProperties Props;
	private static final Map<String, PropertyValue> defaultProps;

	static {
		Props = new SystemProperties();

		defaultProps = new HashMap<>();
		defaultProps.put(CALLBACK_CLASS, VALUE_EMPTY);
		defaultProps.put(DECODER_SEMAPHORE, VALUE_FALSE);
		//(optional) comma separated list of directories with TTF and OTF Fonts (ie: C:\WINNT\Fonts; C:\MYLIB;.)
		defaultProps.put(FONT_FILES, VALUE_EMPTY);
		defaultProps.put(FONT_MAP, VALUE_EMPTY);
		//(optional) comma separated list of Java classes with functions
		defaultProps.put(FUNCTION_FILES, VALUE_EMPTY);
		defaultProps.put(IIO_CACHE, VALUE_FALSE);
		defaultProps.put(IMPORT_FILE_CLASS, VALUE_EMPTY);
		defaultProps.put(JBOSS_SECURITY_PROVIDER, VALUE_FALSE);
		defaultProps.put(LICENSE, VALUE_EMPTY);
		defaultProps.put(LOGGING_FILENAME, VALUE_EMPTY);
		defaultProps.put(OFFICE_TO_PDF, VALUE_EMPTY);
		//(optional) comma separated list of directories and family names to use when doing embedding
		defaultProps.put(PDF_FONT_MAPPING, VALUE_EMPTY);
		//(optional) property file to use if you prefer these settings. You can issue the set()s first to this point and then
		// explicitly read in a file.
		defaultProps.put(PROPERTIES_FILENAME, new PropertyValue("EvsavoReports.properties")); //EvsavoReports.properties.filename :The name of the file that contains most of the default parameters
		defaultProps.put(SELECT_TEST_CLASSIC, VALUE_FALSE);
		//(optional) Time out for SQL query as an integer of unit seconds.
		//0 specifies in infinite amount of time;
		//-1 means use the default provided by the driver.
		defaultProps.put(SQL_TIMEOUT, new PropertyValue(-1, -1, Integer.MAX_VALUE));
		defaultProps.put(SYNCHRONIZED, VALUE_FALSE);
		defaultProps.put(TAG_VALUE_IS_SELECT, VALUE_FALSE);
		defaultProps.put(XML_READER_TYPE, new PropertyValue("", new String[] {"", "xml", "xerces", "xerces2"})); //String
		defaultProps.put(XML_WRITER, new PropertyValue("stax", new String[] {"", "dom4j", "stax"})); //String
		defaultProps.put(XPATH_DEFAULT_PREFIX, new PropertyValue("def")); //(string)
		defaultProps.put(ONEDRIVE_CLIENT_ID, VALUE_EMPTY);
		defaultProps.put(ONEDRIVE_TENANT_ID, VALUE_EMPTY);
		defaultProps.put(ONEDRIVE_SECRET, VALUE_EMPTY);
	}

	/**
	 * The constructor is private; the single shared instance is Props.
	 */
	private SystemProperties() {
	}

	@Override
	protected Map<String, PropertyValue> getDefaultProps() {
		return defaultProps;
	}
}
