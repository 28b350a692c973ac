package net.evsavo.format.htm.convert;

/**
 * Indicates a tag that supports the text-decoration css property.
 */
interface TextDecorationProvider {

	/**
	 * Implementers identify themselves only through the name returned here.
	 */
	public String getName();
}
