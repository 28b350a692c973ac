package net.evsavo.xmlreport;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.env.Log;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;

/**
 * These are the settings that control how the report is run.
 *
 */
public class ReportProperties extends net.evsavo.xmlreport.PropertySet {
	public static final String ASIAN_SUPPORT = "asian.support";
	public static final String BASE_DIRECTORY = "base.directory";
	public static final String RESOURCE_CACHE = "resource.cache";
	public static final String CHECK_FOR_GLYPHS = "check.for.glyphs";
	public static final String CHECK_FOR_GLYPH_FONTNAMES = "check.for.glyphs.fontnames";
	public static final String CHECK_FOR_OLE_IMAGES = "check.for.ole.images";
	public static final String CHART_PREVIEW = "chart.preview";
	public static final String CSV_CELL_SEPARATOR = "csv.cell_separator";
	public static final String CSV_NEWLINE = "csv.newline";
	public static final String CSV_QUOTE_CHAR = "csv.quote_char";
	public static final String CSV_TRIM_WHITESPACE = "csv.trim_whitespace";
	public static final String DATA_PROCESSOR = "data.processor";
	public static final String PROXY_AUTHENTICATION = "proxy.authentication";
	public static final String DATE_FORMAT_MODE = "date.format.mode";
	public static final String DEFAULT_CHART_DPI = "default.chart.dpi";
	public static final String DEFAULT_DRAWING_DPI = "default.drawing.dpi";
	public static final String DEFAULT_IMAGE_DPI = "default.image.dpi";
	public static final String EXPAND_OUT_TEXT = "expand.out.text";
	/** If not empty, this is the internal format we convert all VML images we find imported into. */
	public static final String FORCE_BITMAP_FORMAT = "force.bitmap.format";
	/** [content | header.and.footer | margins] */
	public static final String REPORT_RENDER_EXTENT = "graphics.render-extent";
	public static final String REPORT_RENDER_PAGES = "graphics.render-pages";
	/**
	 * If true, we remove the embedded worksheet of an Excel chart.
	 */
	public static final String HIDE_CHART_WORKSHEET_DATA = "hide-chart-worksheet-data";
	public static final String HTML_CHART_EXTENSION = "html.chart-extension";
	public static final String HTML_CSS_FILENAME = "html.css-filename";
	/** Various options on whether the CSS is in a separate file.
	 * [no | include | separate | exists] (OK we use a string) - keep the CSS in the page
		[include] (default) to include the CSS file with the page
		[separate] to move the CSS to a separate file
		[exists] to use an existing file to format this page - we don't copy it, or alter it, just use it as is
	 */
	public static final String HTML_CSS_TYPE = "html.css-type";
	public static final String HTML_EMBED_IMAGES = "html.embed_images";
	public static final String HTML_FULL_FILE = "html.full_file";
	public static final String HTML_SET_XHTML = "html.set-xhtml";
	/**
	 * Set to true if each page of the report goes in a separate HTML file.
	 */
	public static final String HTML_SPLIT_PAGES = "html.split_pages";
	public static final String IGNORE_TAG_COLORS = "ignore.tag.colors";
	/** i.e. PNG, JPG**/
	public static final String IMAGE_FORMAT = "image.format";
	/** Applied to chart, drawing and OLE images - if they do not already have a DPI set. */
	public static final String IMAGE_DPI = "image.dpi";
	/** If this is true, then when importing a DOCX or XLSX override style and name, turn on the child style.
	 * Also when importing the first item in a repeating section, set para/list attributes that look like they
	 * came from the style onto the item, so when the second iteration is added, it looks the same.
	 */
	public static final String IMPORT_USE_CHILD_STYLES = "import.use.child.styles";
	public static final String LAYOUT_DOCUMENT = "layout.document";
	public static final String PRINTER_MODE = "printer.mode";
	public static final String OFFICE_VERSION = "word.version";
	public static final String OPENXML_COPY_DRAWINGS = "openxml.copy-drawings";
	public static final String OPENXML_COPY_METADATA = "openxml.copy-metadata";
	public static final String OPENXML_COPY_SHAPES = "openxml.copy-shapes";
	/** <p>If true, the Evsavo Reports engine will get a copy of the results from any Excel formula
	 * that appears in any report found in the documents sections that are imported into a report.
	 * </p><p>If this is false, which is now the default, then if Excel has previously saved the value
	 * associated with a formula, the old stored result is copied into the new report when it is processed.
	 * </p><p>Note this defaults to 'false'.
	 * </p>
	 */
	public static final String OPENXML_RECALCULATE = "openxml.recalculate";
	public static final String OUTPUT_BUILDER = "output.builder";
	public static final String PDF_ARCHIVE = "pdf.PDF_A";
	public static final String PDF_UNIVERSAL_ACCESSIBILITY = "pdf.PDF_UA";
	public static final String PDF_COMPRESSION_LEVEL = "pdf.compression_level";
	public static final String PDF_FONT_LEVEL = "pdf.font_level";
	public static final String PDF_KEY_LENGTH = "pdf.key_length";
	public static final String PDF_OWNER_PASSWORD = "pdf.owner_password";
	public static final String PDF_RGB_TRANSPARENCY_BLENDING_SPACE = "pdf.rgbTransparencyBlendingSpace";
	/** If true, when we import a PDF we also import the header and footer. */
	public static final String PDF_INCLUDE_HEADER_FOOTER_ON_PDF_IMPORT = "pdf.includeHeaderFooterOnPdfImport";
	public static final String PDF_SECURITY = "pdf.security";
	public static final String PDF_SECURITY_ENCRYPTION = "pdf.security.encryption";
	public static final String PDF_USER_PASSWORD = "pdf.user_password";
	public static final String PDF_VERSION = "pdf.version";
	/** The charset of the output file (ANSI, ASCII, HTML, RTF, TXT, XPS) [None | UTF-8 | UTF-16 | UTF-32| UTF-7].
	 * Note also this drives the XML that describes the file. */
	public static final String REPORT_CHARSET = "report.charset";
	public static final String REPORT_DESCRIPTION = "report.description";
	/**
	 * If 'template" the report is hyphenated based on the template/data.
	 * For backward compatibility, we support a null (or empty) string, which is the
	 * old behavior of hyphenating based on template (in the ANSI file engine).
	 * Default is "template".
	 */
	public static final String REPORT_HYPHENATE = "report.hyphenate";
	/** The default mode for opening a document handed to Evsavo Reports (Word and Excel really). */
	public static final String REPORT_HIDDEN_MODE = "report.hidden-mode";
	public static final String REPORT_KEYWORDS = "report.keywords";
	public static final String REPORT_LOCALE = "report.locale";
	public static final String REPORT_LOCALE_ASIAN = "report.locale_asian";
	public static final String REPORT_LOCALE_BIDI = "report.locale_bidi";
	/**
	 * This is the binary data or link to a binary resource that is extra data belonging to the template
	 * (i.e. data sources, scripts, etc.)
	 */
	public static final String REPORT_EMBEDED_INFO = "report.embed.info";
	public static final String REPORT_MODE_PROCESS_EMBEDDED = "report.mode-process-embedded";
	/** If true, we remove all the unused styles instead of copying them over from the template. */
	public static final String REPORT_REMOVE_UNUSED_FORMATS = "report.remove-unused-formats";
	public static final String REPORT_SUBJECT = "report.subject";
	public static final String REPORT_TEMPLATE_VERSION = "report.template.version";
	public static final String REPORT_TITLE = "report.title";
	/** If true, we track any of the imported documents. This is used when we need to allow the user to
	 * update the linked documents and then continue.
	 */
	public static final String REPORT_TRACK_IMPORTS = "report.track-imports";
	public static final String REPORT_TRIM = "report.trim";
	/**
	 * If true, we output fields in HTML and RTF as instead of text. You cannot have a field that is
	 * formatted. The formatted value is added to the document field and does not change. For example
	 * if you print the PageCount field and pages containing 3, you get a 3 in the display (it does a
	 * calculate on the fly in HTML that looks a lot like an update), however in Word you get 5 pages
	 * and the page count will not change. This is how Word does it too. If you print an account balance
	 * as currency, that formatted number is added to the document and printed as is. If it was written
	 * as a field, it would lose the currency format. If this is false then we replace field
	 * tags with the value before we output the file.
	 * Beware that if true, fields will not work in all export types.
	 */
	public static final String REPORT_WRITE_FIELDS_AS_FIELDS = "report.write-fields-as-fields";
	public static final String RESULT_SET_TYPE = "result.set.type";
	public static final String RTF_COPY_UNKNOWN = "rtf.copy_unknown";
	public static final String RTF_EXTRA_PICT = "rtf.extra_pict";
	public static final String SQL_PARAMETERS = "sql.parameters";
	public static final String SQL_SMART_QUOTE = "sql.smart-quote";
	/** Default: none */
	public static final String TRIM_TABLES = "trim.tables";
	public static final String TXT_BREAK_PAGE = "txt.break_page";
	public static final String TXT_FONT_NAME = "txt.font_name";
	public static final String TXT_FONT_SIZE_TWIPS = "txt.font-size-twips";
	public static final String TXT_USE_SOFT_EOLN = "txt.use_soft_eoln";
	public static final String USE_BIG_DECIMAL = "use.decimal";
	/** Default: false **/
	public static final String USE_EXTERNAL_OUTPUT_BUILDER = "use.external.output.builder";
	/** Default: false **/
	public static final String USE_PARENT_FORMAT = "use.parent.format";
	public static final String WRITE_TAGS = "write.tags";
	/** If true, we keep blank sheets. Word detects them as formatted (stronger than empty sections). */
	public static final String KEEP_BLANK_SHEETS = "keep.blank.sheets";
	/** Default: false - this means that if a MSGothic font (or any other font with ideographs) is being
	 * used, it will not detect the font (and complain). If you set this to true, we will scan the template
	 * for the font and if found, assume it is installed. False is faster. If you have this on false and
	 * it renders with the wrong font, either that font is not installed (the fallbacks tends to be bad and
	 * incorrect) or that font is being used for ideographs. If the latter, set this to true, but if no more
	 * font problems, set this back to false to speed processing a little.
	 */
	public static final String USE_EMBEDDED_FONTS = "use.embedded-fonts";
	public static final String SKIP_ITEXT_LICENSE = "skip.itext.license";
	public static final String USE_TEMPLATE_LOCALE_FOR_DATA_PARSING = "use-template-locale-for-data-parsing";

	/**
	 * The map of this class's properties and their default values.
	 */
	private static final Map<String, PropertyValue> defaultProps;
	private static final Log log = Log.getLogger(ReportProperties.class);

	static {
		// Every settable name must have an entry here. set() rejects any name that is not a key of
		// this map.
		defaultProps = new HashMap<>();
		defaultProps.put(ASIAN_SUPPORT, VALUE_TRUE); //(bool - default true)
		defaultProps.put(BASE_DIRECTORY, VALUE_EMPTY); //(string)
		defaultProps.put(RESOURCE_CACHE, VALUE_EMPTY); //(string)
		defaultProps.put(CHECK_FOR_GLYPHS, VALUE_TRUE);
		defaultProps.put(CHECK_FOR_GLYPH_FONTNAMES, VALUE_EMPTY);
		defaultProps.put(CHECK_FOR_OLE_IMAGES, VALUE_TRUE);
		defaultProps.put(CHART_PREVIEW, VALUE_FALSE); //(bool) a chart with no data of its own gets an empty preview workbook
		defaultProps.put(CSV_CELL_SEPARATOR, new PropertyValue(','));
		defaultProps.put(CSV_NEWLINE, new PropertyValue("\r\n"));
		defaultProps.put(CSV_QUOTE_CHAR, new PropertyValue('"'));
		defaultProps.put(CSV_TRIM_WHITESPACE, VALUE_FALSE);
		defaultProps.put(DATA_PROCESSOR, new PropertyValue("net.evsavo.xmlreport.XmlSubNodeVisitor"));
		defaultProps.put(PROXY_AUTHENTICATION, new PropertyValue(';'));
		defaultProps.put(DATE_FORMAT_MODE, VALUE_EMPTY); //(string)
		// DPI defaults take (default, min, max): chart 300, drawing 600 and image 96, each limited
		// to 72..48000.
		defaultProps.put(DEFAULT_CHART_DPI, new PropertyValue(300, 72, 48000));
		defaultProps.put(DEFAULT_DRAWING_DPI, new PropertyValue(600, 72, 48000));
		defaultProps.put(DEFAULT_IMAGE_DPI, new PropertyValue(96, 72, 48000));
		defaultProps.put(EXPAND_OUT_TEXT, new PropertyValue("paragraph", new String[] {"ignore", "newline", "paragraph"}));
		defaultProps.put(FORCE_BITMAP_FORMAT, new PropertyValue("",
			new String[] {"", "bmp", "gif", "jpeg", "png", "tiff"}));
		defaultProps.put("format.currency", VALUE_EMPTY); //format.currency
		defaultProps.put("format.date", VALUE_EMPTY); //format.date
		defaultProps.put("format.number", VALUE_EMPTY); //format.number
		defaultProps.put("format.percent", VALUE_EMPTY); //format.percent
		defaultProps.put(HIDE_CHART_WORKSHEET_DATA, VALUE_TRUE); //(bool - default true)
		defaultProps.put(HTML_CHART_EXTENSION, new PropertyValue("svg", new String[] {"svg", "png"}));
		defaultProps.put(HTML_CSS_FILENAME, VALUE_EMPTY); //(string)
		defaultProps.put(HTML_CSS_TYPE, new PropertyValue("include", new String[] {"no", "include", "separate", "exists"})); //= ["no" | "include"* | "separate" | "exists"];
		defaultProps.put(HTML_EMBED_IMAGES, VALUE_TRUE); //(bool - default true)
		defaultProps.put(HTML_FULL_FILE, VALUE_TRUE); //(bool - default true)
		defaultProps.put(HTML_SET_XHTML, VALUE_FALSE);
		defaultProps.put(HTML_SPLIT_PAGES, VALUE_FALSE);
		defaultProps.put(IGNORE_TAG_COLORS, VALUE_FALSE);
		// The minimum equals the default, so IMAGE_DPI can never be set below 300.
		defaultProps.put(IMAGE_DPI, new PropertyValue(300, 300, 48000));
		defaultProps.put(IMAGE_FORMAT, new PropertyValue("png",
			new String[] {"", "png", "jpg", "tif", "bmp", "gif", "wmf", "wmz", "emf", "emz", "svg", "pdf", "eps"}));
		defaultProps.put(IMPORT_USE_CHILD_STYLES, VALUE_TRUE); //(bool - default true)
		defaultProps.put(LAYOUT_DOCUMENT, VALUE_TRUE); //(bool - default true)
		defaultProps.put(PRINTER_MODE, new PropertyValue("default", new String[] {"default", "legacy"})); //= ["default"* | "legacy"];
		defaultProps.put(OFFICE_VERSION, VALUE_EMPTY); //word.version
		defaultProps.put(OPENXML_COPY_DRAWINGS, VALUE_TRUE);
		defaultProps.put(OPENXML_COPY_METADATA, new PropertyValue("no-datasource", new String[] {"no", "no-datasource", "yes"})); //"[no | no-datasource* | yes]";
		defaultProps.put(OPENXML_COPY_SHAPES, VALUE_TRUE);
		defaultProps.put(OPENXML_RECALCULATE, VALUE_FALSE);
		defaultProps.put(OUTPUT_BUILDER, VALUE_EMPTY); //(string)
		defaultProps.put(PDF_ARCHIVE, VALUE_FALSE);
		defaultProps.put(PDF_UNIVERSAL_ACCESSIBILITY, VALUE_FALSE);
		defaultProps.put(PDF_COMPRESSION_LEVEL, new PropertyValue("fast", new String[] {"none", "fast", "maximum"})); //= ["none" | "fast"* | "maximum"];
		defaultProps.put(PDF_FONT_LEVEL, new PropertyValue("embed", new String[] {"internal", "specified", "embed"})); //= ["internal" | "specified" | "embed"* ];
		defaultProps.put(PDF_KEY_LENGTH, new PropertyValue("128", new String[] {"40", "128"})); //[40 | 128*];
		defaultProps.put(PDF_OWNER_PASSWORD, VALUE_EMPTY); //(string)
		defaultProps.put(PDF_RGB_TRANSPARENCY_BLENDING_SPACE, VALUE_TRUE); //(bool - default true)
		defaultProps.put(PDF_INCLUDE_HEADER_FOOTER_ON_PDF_IMPORT, VALUE_TRUE); //(bool - default = true)
		// The true argument marks a ";"-separated flag set. The default turns on every flag, which
		// getApiInt reports as 511 (bits 0..8).
		defaultProps.put(PDF_SECURITY, new PropertyValue("none;assembly;copy;degraded-printing;fill-in;mod-annotations;mod-contents;printing;screen-readers",
			true, //use ; as a separator
			new String[] {"none", "assembly", "copy", "degraded-printing",
				"fill-in", "mod-annotations", "mod-contents", "printing", "screen-readers"} ));
		// The default "" is not in the allowed list; it is only the starting value.
		defaultProps.put(PDF_SECURITY_ENCRYPTION, new PropertyValue("", new String[] {"RC4-40", "RC4-128", "AES-128"})); //= ["RC4-40" |"RC4-128" | "AES-128" | ""];
		defaultProps.put(PDF_USER_PASSWORD, VALUE_EMPTY); //(string)
		defaultProps.put(PDF_VERSION, new PropertyValue("1.4", new String[] {"1.2", "1.3", "1.4", "1.5", "1.6", "1.7"})); //= ["1.2" | "1.3" | "1.4"* | "1.5" | "1.6" | "1.7"];
		// This is a bare integer with no allowed list, so getApiInt and setApiInt reject
		// REPORT_CHARSET.
		defaultProps.put(REPORT_CHARSET, new PropertyValue(1)); //report.charset
		defaultProps.put(REPORT_DESCRIPTION, VALUE_EMPTY); //(string)
		// A flag set whose default "" means no flags: it reads as 0 through getApiInt.
		defaultProps.put(REPORT_HIDDEN_MODE, new PropertyValue("",
			true,
			new String[] {"no-print", "hidden-sheets", "all-rows-columns", "ignore-print-range"} )); //report.hidden-mode
		defaultProps.put(REPORT_HYPHENATE, new PropertyValue("template", new String[] {"off", "template", "on"})); //= ["off" | "template"* | "on"];
		defaultProps.put(REPORT_KEYWORDS, VALUE_EMPTY); //(string)
		defaultProps.put(REPORT_LOCALE, VALUE_EMPTY); //(string)
		defaultProps.put(REPORT_LOCALE_ASIAN, VALUE_EMPTY); //(string)
		defaultProps.put(REPORT_LOCALE_BIDI, VALUE_EMPTY); //(string)
		defaultProps.put(REPORT_EMBEDED_INFO, VALUE_EMPTY);
		defaultProps.put(REPORT_MODE_PROCESS_EMBEDDED, new PropertyValue("if-data-applied",
			new String[] {"drop", "copy",  "if-data-applied", "always", "keep-original-screenshot"} ));
		defaultProps.put(REPORT_REMOVE_UNUSED_FORMATS, VALUE_FALSE); //(bool - default false)
		defaultProps.put(REPORT_RENDER_EXTENT, new PropertyValue("",
			true,
			new String[] {"margins", "header.and.footer", "content"} )); //graphics.render-extent
		defaultProps.put(REPORT_RENDER_PAGES, VALUE_EMPTY); //(string)
		defaultProps.put(REPORT_SUBJECT, VALUE_EMPTY); //(string)
		defaultProps.put(REPORT_TEMPLATE_VERSION, new PropertyValue(24));
		defaultProps.put(REPORT_TITLE, VALUE_EMPTY); //(string)
		defaultProps.put(REPORT_TRACK_IMPORTS, VALUE_FALSE);
		defaultProps.put(REPORT_TRIM, new PropertyValue("none", new String[] {"none", "end.whitespace", "end.blank"} )); //report.trim
		defaultProps.put(REPORT_WRITE_FIELDS_AS_FIELDS, VALUE_TRUE); //(bool - default true)
		// TYPE_FORWARD_ONLY appears at index 0 and index 2, and getApiInt always reports it as 0.
		defaultProps.put(RESULT_SET_TYPE,
			new PropertyValue("TYPE_FORWARD_ONLY", new String[] {"TYPE_FORWARD_ONLY", "TYPE_SCROLL_SENSITIVE", "TYPE_FORWARD_ONLY" }));
		defaultProps.put(RTF_COPY_UNKNOWN, VALUE_FALSE);
		defaultProps.put(RTF_EXTRA_PICT, VALUE_FALSE);
		defaultProps.put(SQL_PARAMETERS, new PropertyValue("parameters",
			new String[] {"substitution", "parameters", "parameters.always" }));
		defaultProps.put(SQL_SMART_QUOTE, VALUE_FALSE);
		// The default "none" is not in the allowed list.
		defaultProps.put(TRIM_TABLES, new PropertyValue("none", new String[] {"", "agressively"})); //=["", "agressively"] ;
		defaultProps.put(TXT_BREAK_PAGE, VALUE_FALSE);
		// The font default is picked once, when the class loads, from the host operating system.
		defaultProps.put(TXT_FONT_NAME, new PropertyValue(SystemWrapper.isWindows() ? "Courier New" :
			"Courier"));
		// The size is in twips: 240 twips is 12 points, within 1..1200.
		defaultProps.put(TXT_FONT_SIZE_TWIPS, new PropertyValue(240, 1, 1200));
		defaultProps.put(TXT_USE_SOFT_EOLN, VALUE_TRUE);
		defaultProps.put(USE_BIG_DECIMAL, VALUE_FALSE); //=false
		defaultProps.put(USE_EXTERNAL_OUTPUT_BUILDER, VALUE_FALSE); //=false
		defaultProps.put(USE_PARENT_FORMAT, VALUE_FALSE); //=false
		defaultProps.put(WRITE_TAGS, new PropertyValue("field-plus", new String[] {"text", "field", "field-plus"} )); //= ["text" | "field" | "field-plus"];
		defaultProps.put(KEEP_BLANK_SHEETS, VALUE_FALSE);
		defaultProps.put(USE_EMBEDDED_FONTS, VALUE_FALSE);
		defaultProps.put(SKIP_ITEXT_LICENSE, VALUE_FALSE);
		defaultProps.put(USE_TEMPLATE_LOCALE_FOR_DATA_PARSING, VALUE_FALSE);
	}

	/**
	 * Create a properties set using the default values.
	 */
	public ReportProperties() {
	}

	/**
	 * Create a properties set using the copy values from the input parameter.
	 *
	 * @param src set to copy
	 */
	public ReportProperties(ReportProperties src) {
		// Copies the values stored in src; defaults come from the shared static map.
		super(src);
	}


	/**
	 * The base PropertySet reads defaults through this method, so all instances share one static
	 * map that must not be changed after class load.
	 */
	@Override
	protected Map<String, PropertyValue> getDefaultProps() {
		return defaultProps;
	}

	/**
	 * Sets a property value. If the value is invalid (not in the correct format) an IllegalArgumentException is thrown.
	 *
	 * @param name  is the property name
	 * @param value is the property value
	 */
	public void set(String name, String value) {
		// The check is done before building the string, so that formatting costs nothing when
		// debug output is off.
		if (log.isDebugEnabled()) {
			// passwords are not written to the log
			String logValue = PDF_OWNER_PASSWORD.equals(name) || PDF_USER_PASSWORD.equals(name) ? "****" : value;
			log.debug(String.format("set property: %s = %s", name, logValue));
		}
		// Only names with an entry in defaultProps can be set; a misspelled name fails here rather
		// than being stored.
		PropertyValue propDefault = defaultProps.get(name);
		if (propDefault == null)
			throw new IllegalArgumentException("set(" + name + ", " + value + ") is an unknown name");
		// The default's PropertyValue holds the rules (allowed list, numeric range, flag
		// separator), so every overload of set() is validated against the same rules.
		if (!propDefault.isAllowed(value))
			throw new IllegalArgumentException("set(" + name + ", " + value + ") is setting an illegal value");

		// The new value inherits the default's rules, so later reads such as getApiInt still see
		// the allowed list and the flag setting.
		current.put(name, new PropertyValue(propDefault, value));
	}

	/**
	 * Sets a property value. If the value is invalid (not in the correct format) an IllegalArgumentException is thrown.
	 *
	 * @param name  is the property name
	 * @param value is the property value
	 */
	public void set(String name, int value) {
		set(name, String.valueOf(value));
	}

	/**
	 * Sets a property value. If the value is invalid (not in the correct format) an IllegalArgumentException is thrown.
	 *
	 * @param name  is the property name
	 * @param value is the property value
	 */
	public void set(String name, boolean value) {
		set(name, String.valueOf(value));
	}

	/**
	 * Sets a property value. If the value is invalid (not in the correct format) an IllegalArgumentException is thrown.
	 *
	 * @param name  is the property name
	 * @param value is the property value
	 */
	public void set(String name, char value) {
		set(name, String.valueOf(value));
	}

	/**
	 * A property counts as set if it was stored in this instance or is present in the
	 * EvsavoWrapper properties; a default value alone does not count.
	 */
	public boolean isSet(String name) {
		return current.containsKey(name) || EvsavoWrapper.containsProperty(name);
	}

	/** Return the properties that had enumerated values in the old APIs as an integer. Set
	 * what bits are better suited for the object type. If not legal value, throw an IllegalArgumentException.
	 */
	public int getApiInt(String name) {
		// Resolves the effective value first (this set's value or its default), so a property
		// never set here still maps to an integer.
		PropertyValue prop = get(name);
		String propValue = prop.getValue();
		// Only enumerated properties have an integer form; free strings, numbers and booleans are
		// rejected here.
		if (prop.getAllowedValues() == null)
			throw new IllegalArgumentException("property " + name + " does not have an enumerated set of values");
		// Single-choice properties map to the index of their value in the allowed list, e.g.
		// PDF_COMPRESSION_LEVEL "fast" gives 1 and "maximum" gives 2.
		if (!prop.isFlags()) {
			// need to look up the value
			for (int index = 0; index < prop.getAllowedValues().length; index++) {
				// The first match wins, so where a value is listed twice, as TYPE_FORWARD_ONLY in
				// RESULT_SET_TYPE, only the lower index is ever returned.
				if (prop.getAllowedValues()[index].equals(propValue))
					return index;
			}
			// could have been set from an old int value
			try {
				// A value stored as a bare number is passed back unchanged; no check is made that
				// it falls within the allowed list.
				return Integer.parseInt(propValue);
			} catch (NumberFormatException e) {
				// fall through
			}
			throw new IllegalArgumentException("property " + name + ", value " + propValue + " does not map to a known old API integer value");
		}
		// flag values
		int flagValue = 0;
		// Flag properties hold ";"-separated names, and each name sets the bit at its position in
		// the allowed list. For PDF_SECURITY, "copy;printing" gives (1<<2)|(1<<7) = 132. Empty
		// tokens are skipped, so a trailing ";" or an empty value is fine, and an empty value
		// gives 0.
		StringTokenizer tok = new StringTokenizer(propValue, ";");
		while (tok.hasMoreTokens()) {
			String item = tok.nextToken();
			boolean match = false;
			for (int index = 0; index < prop.getAllowedValues().length; index++) {
				if (prop.getAllowedValues()[index].equals(item)) {
					match = true;
					// The bit is an int, so a list longer than 31 entries would overflow; the
					// lists here have at most 9.
					flagValue |= (1 << index);
					break;
				}
			}
			// One unknown name fails the whole value, with no partial result.
			if (!match)
				throw new IllegalArgumentException("property " + name + ", value " + item + " does not map to a known old API integer value");
		}
		return flagValue;
	}

	/** Set the value for a properties that had enumerated values in the old APIs as an integer. Set
	 * what bits are better suited for the object type. If not legal value, throw an IllegalArgumentException.
	 */
	public void setApiInt(String name, int num) {
		// Validates against the same allowed list that getApiInt reads, so a value written here
		// reads back as the same integer. Duplicate entries in a list are the exception.
		PropertyValue prop = get(name);
		if (prop.getAllowedValues() == null)
			throw new IllegalArgumentException("property " + name + " does not have an enumerated set of values");
		if (!prop.isFlags()) {
			// Indexes outside the list are rejected, including negatives, which cannot be told
			// apart from a real index.
			if (num >= 0 && prop.getAllowedValues().length > num) {
				set(name, prop.getAllowedValues()[num]);
				return;
			}
			throw new IllegalArgumentException("property " + name + ", value " + num + " does not map to a known enumerated value");
		}
		// Builds the inverse of the flag decoding: bit 0 maps to the first allowed value. For
		// PDF_SECURITY, 5 gives "none;copy;". Bits above the list length are dropped silently, and
		// 0 gives "".
		StringBuilder buf = new StringBuilder();
		int flag = 1;
		for (int index = 0; index < prop.getAllowedValues().length; index++) {
			// Each name is followed by ';' including the last one. This relies on the tokenizer in
			// getApiInt skipping empty tokens.
			if ((num & flag) != 0)
				buf.append(prop.getAllowedValues()[index]).append(';');
			flag <<= 1;
		}
		set(name, buf.toString());
	}
}
