package net.evsavo.tags;

import java.util.Map;

/**
 * A single tag for branching function.
 */
public class IfTag extends BaseTag {
	public static final String PROP_NOT_EMPTY = "notEmpty";
	public static final String PROP_DELETE_ROW = "deleteRow";
	public static final String PROP_ORDER = "order";
	
	/** Create a new tag with the attributes and node value from the src. */
	IfTag(IfTag src) {
		super(src);
	}

	/**
	 * Parse an If tag.
	 * @param selfContained
	 * @param nestLevel		Level - used to identify a tag and its end tag pair.
	 * @param ignoreErrors 
	 */
	public IfTag(Map map, boolean selfContained, int nestLevel, boolean ignoreErrors) throws TagException {
		super(map, 8, nestLevel);
		if (selfContained && !ignoreErrors)
			throw new TagException(11, this);
	}

	@Override
	public IfTag duplicate(int copyProps, int copyBody) {
		return new IfTag(this);
	}

	@Override
	public String tagNodeName() {
		return "If";
	}

	@Override
	public String toText(boolean obfuscatePasswords) throws TagException {
		return toTagText("<wr:if", 8, false, obfuscatePasswords);
	}

	@Override
	public String toDisplay(int type) {
		return toDisplay(type, "[if:");
	}

	@Override
	public int getXmlType() {
		return IF;
	}
	
	@Override
	public String toString() {
		return "<wr:if[" + level + "]>"; 
	}

	public boolean isDeleteRow() {
		// Default value (attribute has no value)
		String attr = getAttribute(PROP_DELETE_ROW);
		// An empty deleteRow value counts as true, so the bare attribute turns deletion on.
		return attr.equals("") || attr.equals("true") || attr.equals("1") || attr.equals("on") || attr.equals("yes");
	}
	
	public boolean isOrderContent() {
		String attr = getAttribute(PROP_ORDER);
		// Content is the default order
		if (attr == null || attr.isEmpty() || attr.equals("content"))
			return true;
		return false;
	}
	
	public boolean isOrderRow() {
		String attr = getAttribute(PROP_ORDER);
		// Throws NullPointerException if getAttribute returns null, even though isOrderContent
		// allows for null.
		return attr.equals("row");
	}

	public boolean isOrderBlock() {
		String attr = getAttribute(PROP_ORDER);
		return attr.equals("block");
	}

}
