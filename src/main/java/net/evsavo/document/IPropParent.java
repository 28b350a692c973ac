package net.evsavo.document;

import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

/**
 * A parent to a docProperty. If the parent is a paragraph the parent is the ElementPara so return
 * that, ditto for table, row and cell.
 * If the docProperty is a textRun in a paragraph, return the paragraph subList (and set inlineParent
 * to true and the get name to the name of the property).
 */
public interface IPropParent
{
	/**
	 * Gets the doc header.
	 * @return The parent header that this element lies in, or null if in the document body.
	 */
	DocHeader getDocHeader();

	/**
	 * Gets name of the property get routine that retrieves the property for the parent.
	 */
	String getParentName();

	/**
	 * Check if the property is inline (a textRun in a paragraph).
	 */
	boolean isInlineParent();

	/** Return this if this is the direct parent. */
	ParaSubList getParaSubList();

	/**
	 * Return the element para specified in this subList or null if not a para subList.
	 */
	ElementPara getElementPara();

	/**
	 * Return the element table specified in this subList or null if not a table subList.
	 */
	ElementTable getElementTable();

	/**
	 * Return the element table row specified in this subList or null if not a row subList.
	 */
	ElementRow getElementRow();

	/**
	 * Return the element table cell specified in this subList or null if not a cell subList.
	 */
	ElementCell getElementCell();
}
