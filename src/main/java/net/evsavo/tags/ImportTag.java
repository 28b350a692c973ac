package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.DebugException2;
import net.evsavo.env.image.ImageHandler;

/**
 * Import a section from another document.
 */
public class ImportTag extends BaseTag {

	/** Whether the imported headers and footers overwrite the parent's. */
	public static final String PROP_MAINTAIN_PARENT_HEADERS = "overwrite-parent-headers";
	/** Tells us if we will be using the cell/font styles from the child or parent */
	public static final String PROP_USE_CHILD_STYLES = "use-child-styles";
	/** Tells us if our imported sheets should use the formatting present in our parent template */
	public static final String PROP_USE_PARENT_FORMAT = "use-parent-format";
	/** Signals that this Tag is an inline tag */
	public static final String PROP_INLINE = "inline";
	/** Signals the location of the image. Valid values of this are "inline" or "linked." */
	public static final String IMAGE_SOURCE = "image-source";
	public static final String IMAGE_INLINE = "inline";
	public static final String IMAGE_LINKED = "linked";
	public static final String PROP_BREAK = "break";
	public static final String BREAK_BEFORE_PAGE = "before-page";
	public static final String BREAK_AFTER_PAGE = "after-page";
	public static final String BREAK_BEFORE_INLINE = "before-inline";
	public static final String BREAK_AFTER_INLINE = "after-inline";
	public static final String BREAK_DISTINCT = "distinct";
	/** This type of break should start a new page. */
	public static final String BREAK_TYPE_PAGE = "page";
	/** This type of break should start a new odd page. */
	public static final String BREAK_TYPE_ODD = "odd";
	/** This type of break should start a new even page. */
	public static final String BREAK_TYPE_EVEN = "even";
	/** This break does NOT start a new page. */
	public static final String BREAK_TYPE_CONTINUOUS = "continuous";

	public enum StripMode {  
		NOTHING,
		SINGLE_LEADING_PARA,
		FULL
	}

	/**
	 * Create a new tag with the attributes and node value from the src.
	 *
	 * @param src
	 */
	ImportTag(ImportTag src) {
		super(src);
	}

	/**
	 * Parse a Import tag.
	 *
	 * @param ignoreErrors
	 */
	public ImportTag(Map map, boolean selfContained, boolean ignoreErrors) throws TagException {
		super(map, 9, 0);

		// The both-page and both-inline shorthands are expanded into two semicolon-separated break
		// values.
		if (attributes.containsKey("break")) {
			if (attributes.get("break").equals("both-page")) attributes.put("break", "before-page;after-page");
			else if (attributes.get("break").equals("both-inline")) attributes.put("break", "before-inline;after-inline");
		}
		if (containsAttribute("url")) {
			// A url becomes the select attribute with a leading "!" added if it lacks one; for
			// example "a.docx" becomes "!a.docx".
			if (!getAttribute("url").startsWith("!")) attributes.put("select", "!" + getAttribute("url"));
			else attributes.put("select", getAttribute("url"));
			attributes.remove("url");
		}
		if (containsAttribute("type")) {
			String type = getAttribute("type").toLowerCase();
			// A document extension such as docx or html is stored as type TEMPLATE.
			for (int ind = 0; ind < TEMPLATE_TYPES.length; ind++)
				if (type.equals(TEMPLATE_TYPES[ind])) {
					attributes.put("type", "TEMPLATE");
					break;
				}
		}
		// Runs after the template check, so a type already changed to TEMPLATE is checked again by
		// the image handler; pdf is kept as it is, not mapped to BITMAP.
		if (containsAttribute("type")) {
			String type = getAttribute("type").toLowerCase();
			if (ImageHandler.CanHandle(type) && !type.equals("pdf"))
				attributes.put("type", "BITMAP");
		}
		if (containsAttribute("image-size")) {
			String type = getAttribute("image-size");
			if (type.equals("fill-width"))
				attributes.put("image-size", "container");
		}
		handleConnectionString();

		// Import must be self-contained; a tag with a body is an error unless errors are ignored.
		if (!selfContained && !ignoreErrors)
			throw new TagException(12, this);
	}

	@Override
	public ImportTag duplicate(int copyProps, int copyBody) {
		return new ImportTag(this);
	}

	private static String[] TEMPLATE_TYPES = {"docx", "htm", "html", "rtf", "xlsx", "xml"};

	@Override
	public String tagNodeName() {
		return "Import";
	}

	@Override
	public String toText(boolean obfuscatePasswords) throws TagException {
		return toTagText("<wr:import", 9, true, obfuscatePasswords);
	}

	@Override
	public String toDisplay(int type) {
		return toDisplay(type, "[import]");
	}

	@Override
	public String textTagInObject() {
		// Works on a copy so stripping attributes leaves this tag untouched.
		ImportTag tag = new ImportTag(this);
		tag.reduceToObjectAttributes();
		DebugException2.isDebugMode();
		return tag.getFullTag();
	}


	@Override
	public void reduceToObjectAttributes() {
		removeBitmapObjectAttributes();
	}

	@Override
	public boolean isControl() {
		return false;
	}

	@Override
	public int getXmlType() {
		return IMPORT;
	}

	@Override
	public String toString() {
		return "<wr:import ... />";
	}

	public StripMode getInlineMode () {
		String attr = getAttribute(ImportTag.PROP_INLINE);
		// Only the exact value "true" gives FULL; SINGLE_LEADING_PARA is never returned here.
		if ("true".equals(attr))
			return StripMode.FULL;
		return StripMode.NOTHING;
	}


}
