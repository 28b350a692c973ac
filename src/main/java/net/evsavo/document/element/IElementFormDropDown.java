package net.evsavo.document.element;

/**
 * DROP-DOWN elements
 */
public interface IElementFormDropDown extends IElementForm {

	/**
	 * Get the item that is currently selected.
	 *
	 * @return the index.
	 */
	int getSelectedIndex();

	/**
	 * Get the number of items in the list.
	 *
	 * @return the number of items in the list.
	 */
	int getItemCount();

	/**
	 * Get the items in the drop down.
	 *
	 * @return the items.
	 */
	String[] getItems();

	/**
	 * Set the items in the drop down.
	 *
	 * @param items the items.
	 */
	void setItems(String[] items);

	/**
	 * Whether multiple items can be selected.
	 *
	 * @return true if multiple items can be selected.
	 */
	boolean isMultiSelect();
}
