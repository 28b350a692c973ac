package net.evsavo.format;

import java.util.ListIterator;

import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.ElementBlock;

/**
 * This class holds a collection of blocks in location on report order.
 */
public class SortedBlockList {
    /**
     * Holds RenderItem objects wrapping the added elements. Their compareTo sets the order.
     */
    private ListWrapper items; //items in the block -- those items are RenderItems
    /**
     * Once set to true, add stops searching and only appends, so the list keeps no order from then
     * on. It is public so callers can switch to this faster mode.
     */
    public boolean unsorted; //true if list no longer in order (allows faster add)

    public SortedBlockList () {
        items = new ListWrapper();
        unsorted = false;
    }

    /**
     * Add an element to the block list. Unless the list is unsorted, the new item is placed before
     * the first item that compares greater than it; otherwise it is appended.
     *
     * @param element the element to add.
     * @param object the Becomes object for the element.
     * @param isHeader true if part of a header
     */
    public void add(ElementBlock element, Object object, boolean isHeader) {
        // Each add creates a new item. Adding the same element twice gives two entries.
        RenderItem poAdd = new RenderItem (element, object, isHeader);
        // A linear scan, so one add is O(n) and filling n items is O(n²).
        if (!unsorted) {
            ListIterator li = items.listIterator();
            while (li.hasNext()) {
                RenderItem poOn = (RenderItem) li.next();
                // Insertion happens only before an item that is strictly greater. Items that
                // compare equal keep their insertion order, because the new one goes after them.
                if (poOn.compareTo(poAdd) > 0) {
                    // Steps back over poOn so that add inserts in front of it, not after it.
                    li.previous();
                    li.add(poAdd);
                    return;
                }
            }
        }
        items.add(poAdd);
    }

    /**
     * Returns a list <code>iterator</code> for the items in this block.
     *
     * @return an iterator for items.
     */
    public ListIterator iterator() {
        return items.listIterator();
    }

    /**
     * Returns a list iterator (of the items in this block) starting at the specified position in the list.
     *
     * @param index
     *            index of first element to be returned from the
     *            list iterator (by a call to the <code>next</code> method)
     * @return a ListIterator of the elements in this collection, starting at
     * the specified position in the list
     */
    public ListIterator iteratorAt(int index) {
        return items.listIterator(index);
    }

    /**
     * Returns the count of the number of items in the list.
     *
     * @return the number of items in the list.
     */
    public int size() {
        return items.size();
    }

    /**
     * This REMOVES all the items in the SortedList.
     */
    public void clear() {
        items.clear();
    }

    /**
     * Convenience method to return the item at a specific index.
     *
     * @param index index of the item to return
     * @return the requested item
     */
    public Object get(int index) {
        return items.get(index);
    }

}
