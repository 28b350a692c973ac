package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an entry in a list in the document.
 *
 */
public class ParaListIndex extends ParaSubCollection implements Serializable, Comparable {
    private int listId;
    private int number;
    private int index;
    private boolean inUse;

    private List levels;

    public ParaListIndex() {
        // No list id and no index at first (both -1); the number starts at 1.
        listId = -1;
        number = 1;
        index = -1;
        inUse = false;
        levels = new ArrayList();
    }

    public ParaListIndex(ParaListIndex src) {
        // The sub-lists are shared with the source, but levels gets its own new list, so
        // setLevelNumber on the copy does not change the source.
        super(src);
        listId = src.listId;
        number = src.number;
        index = src.index;
        inUse = src.inUse;
        levels = new ArrayList(src.levels);
    }

    public void setListId(int id) {
        listId = id;
    }

    public int getListId() {
        return listId;
    }

    public void setNumber(int num) {
        number = num;
    }

    public int getNumber() {
        return number;
    }

    public void setIndex(int value) {
        index = value;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the larger of this object's sub-list count and the given list's, so callers can
     * cover the levels of either.
     */
    public int maxSubCount(ParaList list) {
        return Math.max(getSubListCount(), list.getSubListCount());
    }

    /**
     * Combines this list with the parent ParaList to get a ParaSubList for the given index.
     *
     * @param ind  the level we want
     * @param list the parent list to search
     * @return our ParaSubList for the level if set, else the parent list's
     */
    public ParaSubList resolveSubList(int ind, ParaList list) {
        // A sub-list of this object at the level overrides the parent list's. If it is missing or
        // null, the parent's is used, and that may also be null.
        if (ind < getSubListCount() && getSubList(ind) != null)
            return getSubList(ind);
        return list.getSubList(ind);
    }

    public void setInUse(boolean value) {
        inUse = value;
    }

    public boolean isInUse() {
        return inUse;
    }

    /**
     * Get the display number for a given level.
     *
     * @param level The level to get the number for (0 to number of levels - 1).
     * @return the display number to use
     */
    public int getLevelNumber(int level) {
        // Throws if the level was never set: an index past the end is out of range, and a null
        // entry fails to unbox. Call hasLevel first.
        return (Integer) levels.get(level);
    }

    /**
     * Does this list have the given level?.
     *
     * @param level The level to check (0 to number of levels - 1).
     * @return true if the level exists
     */
    public boolean hasLevel(int level) {
        if (levels.size() <= level)
            return false;
        return (levels.get(level) != null);
    }


    /**
     * Set the display number for a given level. Make sure to call this for each level.
     *
     * @param level  The level to set (0 to number of levels - 1, starting at level 0).
     * @param number the level's number
     */
    public void setLevelNumber(int level, int number) {
        while (levels.size() < level) levels.add(null);
        // Missing lower levels are filled with null first. For example, setting level 2 on an
        // empty list stores [null, null, number], and hasLevel(0) then returns false.
        if (levels.size() == level)
            levels.add(number);
        else
            levels.set(level, number);
    }

    @Override
    public String toString() {
        return "listIndex{" + listId + "," + index + "}";
    }

    @Override
    public int compareTo(Object obj2) {
        // Orders entries by index only; a null or non-ParaListIndex argument throws.
        return index - ((ParaListIndex) obj2).index;
    }
}
