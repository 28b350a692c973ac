package net.evsavo.xmlreport;

/**
 * This is a tag in the report.
 *
 */
public interface Tag {

	/**
	 * Returns the name of this tag (the full string inside the brackets).
	 *
	 * @return the name.
	 */
	public String getFullTag();

	/**
	 * Returns the XPath expression for this tag.
	 *
	 * @return the name.
	 */
	public String getDataSourceName();

	/**
	 * Returns the nick name of this tag (the part after the type).
	 *
	 * @return the name.
	 */
	public String getNickname();

	/**
	 * Returns the tag name of this tag (the part before the type).
	 *
	 * @return the name.
	 */
	public String getTagName();
}
