package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.evsavo.env.DebugException2;

/**
 * A collection of sub-lists for a ParaList or a ParaListIndex.
 */
public class ParaSubCollection implements Serializable {
    /**
     * Entry i holds the sub-list for level i. Entries may be null, which getSubList and
     * resolveSubList treat as "not set".
     */
    protected ArrayList<ParaSubList> subLists;

    public ParaSubCollection() {
        subLists = new ArrayList<ParaSubList>();
    }

    /**
     * Note the actual sub lists are not copied but shared.
     *
     * @param src source to copy from
     */
    public ParaSubCollection(ParaSubCollection src) {
        // The collection is shared, not copied: adding a sub-list to either object shows up in
        // both.
        subLists = src.subLists;
    }

    /**
     * Add another sub-list to this.
     *
     * @param list the ParaSubList to add
     */
    public void addSubList(ParaSubList list) {
        subLists.add(list);
    }

    /**
     * Return the ParaSubList for the given index.
     *
     * @param index index requested
     * @return the object or null if not found
     */
    public ParaSubList getSubList(int index) {
        // An index that is negative or past the end returns null instead of throwing.
        if (index < 0 || subLists.size() <= index)
            return null;
        return subLists.get(index);
    }

    /**
     * Get the number of sub list values available in this list.
     *
     * @return How many values available
     */
    public int getSubListCount() {
        return subLists.size();
    }

    /**
     * Return the sub-lists in this list.
     *
     * @return all sub-list of this list
     */
    public Collection getSubLists() {
        return subLists;
    }

    @Override
    public String toString() {
        StringBuffer rtn = new StringBuffer("sub:[");
        for (Iterator it = subLists.iterator(); it.hasNext();) {
            ParaSubList sub = (ParaSubList) it.next();
            // Each sub-list is printed on its own indented line.
            rtn.append("\r\n          ").append(sub.toString());
        }
        rtn.append("]}");
        return rtn.toString();
    }

    /**
     * Check if any of the sub-lists has positions.
     *
     * @return true if a sub-list has positions.
     */
    public boolean hasInUseSubList() {
        for (Iterator it = subLists.iterator(); it.hasNext();) {
            ParaSubList sub = (ParaSubList) it.next();
            if (sub != null && sub.hasPositions())
                return true;
        }
        return false;
    }

    /**
     * Copies each sub-list of the source into this, attached to the given list.
     *
     * @param list ParaList this is associated with
     * @param src  source sub list to copy
     */
    public void copySubLists(ParaList list, ParaSubCollection src) {
        for (int ind = 0; ind < src.subLists.size(); ++ind) {
            ParaSubList sub =  src.subLists.get(ind);
            // Unlike the copy constructor, each sub-list here is copied and attached to the given
            // list. The copies are added after any existing entries.
            ParaSubList cpy = new ParaSubList(list, sub);
            // The debug check flags adding a sub-list when nine or more are already present.
            DebugException2.breakIf(subLists.size() >= 9);
            subLists.add(cpy);
        }
    }

    /**
     * Equality check of our sub-lists.
     *
     * @param obj object to check against
     * @return true if they are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ParaSubCollection))
            return false;
        ParaSubCollection coll = (ParaSubCollection) obj;
        if (subLists.size() != coll.subLists.size())
            return false;
        // The comparison is by position, so the same sub-lists in a different order are not equal.
        for (int ind = 0; ind < subLists.size(); ++ind) {
            if (subLists.get(ind) == null ? coll.subLists.get(ind) != null
                    : !subLists.get(ind).equals(coll.subLists.get(ind)))
                return false;
        }
        return true;
    }
}
