package net.evsavo.format.htm.convert;

/**
 * An TH (a table column header) treated identically as a TD tag.
 */
class ThTag extends TdTag
{
	/**
	 * Constructor.
	 * 
	 * @param tagAttrs
	 *            The attributes of the tag.
	 */
	public ThTag(String tagAttrs) {
		// Only the name differs from TdTag. All cell handling is inherited.
		super("th", tagAttrs);
	}
}
