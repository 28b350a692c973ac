package net.evsavo.document;

import net.evsavo.document.element.Element;

/**
 * Element that stores its objects in a ListBody.
 */
public interface IElementBody
{
	/**
	 * Get the ListBody.
	 * @return ListBody.
	 */
	ListBody getListBody();

	/**
	 * Get the element.
	 * @return element.
	 */
	Element getElement();

	/**
	 * Check if has list body.
	 * @return true if has.
	 */
	boolean hasListBody();
}
