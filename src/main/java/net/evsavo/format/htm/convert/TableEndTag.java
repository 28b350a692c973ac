/*
 * End tag for "table"; it only passes the tag name to EndTagBase.
 */
package net.evsavo.format.htm.convert;

class TableEndTag extends EndTagBase
{
	/**
	 * Constructor.
	 */
	public TableEndTag() {
        super("table");
	}
}
