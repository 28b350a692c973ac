package net.evsavo.format.htm.convert;

/**
 * Ends a TD tag (a table cell in a table) in the HTML.  Note that this is
 * the end of an HTML cell, not a table column!
 */
class TdEndTag extends EndTagBase
{
	/**
	 * Constructor.
	 */
	public TdEndTag()	{
        super("td");
	}

	/**
	 * Constructor. This only passes on the tag name, so the class can be used as a shell for variant-named tags.
	 * @param tagName tag name.
	 */
	public TdEndTag(String tagName) {
        // Lets subclasses such as ThEndTag supply their own name while keeping the td end-tag
        // behavior.
        super(tagName); 
	}
	
}
