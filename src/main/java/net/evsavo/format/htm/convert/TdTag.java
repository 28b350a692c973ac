package net.evsavo.format.htm.convert;

/**
 * A TD tag (a table cell in a table).  Note that this is an HTML cell, not a table column!
 */
class TdTag extends AttributedTag
{
	/**
	 * Constructor.
	 * 
	 * @param tagAttrs
	 *            The attributes of the tag.
	 */
	public TdTag(String tagAttrs) {
		super("td", tagAttrs);
	}

	/**
	 * Constructor, allowing subclasses to specify name other than "td"
	 * @param tagName name of tag.
	 * @param tagAttrs attributes associated with tag.
	 */
	public TdTag(String tagName, String tagAttrs) {
		// Used by ThTag to pass "th", so header cells share all of TdTag's handling.
		super(tagName, tagAttrs);
	}


}
