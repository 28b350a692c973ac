package net.evsavo.report.data;

import net.evsavo.tags.BaseTag;

/**
 * Maintains information on the expanded position of a logic tag within the report.
 *
 */
public class TagPosition  {



	/**
	 * The tag.
	 */
	public BaseTag tag;

	/**
	 * Row index of the tag end in the output document.
	 */
	public int row;

	/**
	 * Column index of the tag.
	 */
	public int column;

	
	/**
	 * Stores the end tag with its row and column in the output.
	 */
	public TagPosition(final BaseTag endTag, final int row, final int col) {
	    this.tag = endTag;
	    this.row = row;
	    this.column = col;
    }
	
}
