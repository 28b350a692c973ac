package net.evsavo.datasource;

import java.util.ArrayList;
import java.util.List;

/** SelectList holds a list of items to select on for a variable.
 *
 */
public class SelectList extends SelectBase {
    private List items;

    public SelectList(int sort, String varName, List items) {
        super(sort, varName);
        // The items are copied, so later changes to the caller's list do not change this select. A
        // null list throws NullPointerException.
        this.items = new ArrayList(items);
    }

    public List getItems() {
        return items;
    }
}
