/*
 * Holds one content-type entry as a key string paired with a content type, and leaves it to
 * subclasses to say through getKind and getKeyLabel what that key means. Both fields are set once
 * in a constructor and never change afterwards. The copy constructor copies the two references, so
 * a copy shares the same strings as its source.
 */
package net.evsavo.format;

/**
 * Both default and override entries.
 */
public abstract class ContentTypeEntry {
	/**
	 * Fixed content type strings that callers can pass as the contentType argument of an entry
	 * instead of spelling them out.
	 */
	public static final String THEME_TYPE = "application/vnd.openxmlformats-officedocument.theme+xml";
	public static final String PRESENTATION_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml";
	public static final String SLIDESHOW_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.slideshow.main+xml";
	public static final String TEMPLATE_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.template.main+xml";
	public static final String MACRO_PRESENTATION_TYPE = "application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml";

	public static final String SLIDE_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.slide+xml";
	public static final String SLIDE_LAYOUT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml";
	public static final String SLIDE_MASTER_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml";

	public static final String TABLE_STYLES_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.tableStyles+xml";
	public static final String VIEW_PROPS_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.viewProps+xml";
	public static final String PRES_PROPS_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.presProps+xml";
	public static final String CHART_TYPE = "application/vnd.openxmlformats-officedocument.drawingml.chart+xml";
	public static final String CONNECTIONS_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.connections+xml";
	public static final String CORE_PROPERTIES_TYPE = "application/vnd.openxmlformats-package.core-properties+xml";

	public static final String DRAWING_TYPE = "application/vnd.openxmlformats-officedocument.drawing+xml";
	public static final String TAGS_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.tags+xml";
	public static final String OLE_OBJECT_TYPE = "application/vnd.openxmlformats-officedocument.oleObject";

	/**
	 * The entry's key: DefaultContentType reads it back as an extension and OverrideContentType as
	 * a part name.
	 */
	private final String entryValue;
	private final String contentType;

	/**
	 * Protected, so only subclasses create entries; neither argument is checked, and a null is
	 * stored as given.
	 */
	protected ContentTypeEntry(String entryValue, String contentType) {
		this.entryValue = entryValue;
		this.contentType = contentType;
	}

	public ContentTypeEntry(ContentTypeEntry src) {
		entryValue = src.entryValue;
		contentType = src.contentType;
	}

	/**
	 * Names the entry's kind: Default or Override in the subclasses here.
	 */
	public abstract String getKind();

	/**
	 * Names what getValue holds: Extension for defaults and PartName for overrides.
	 */
	public abstract String getKeyLabel();

	public String getValue() {
		return entryValue;
	}

	public String getContentType() {
		return contentType;
	}
}
