/*
 * Holds what the parser keeps for one open tag: the tag, whether it has no data, whether its loop
 * has started, and whether list numbering is reset. When lists are reset, listIndexMap remembers
 * which duplicate list stands for each original list index, so each list is duplicated only once
 * per pass. setLoopStarted clears that map so that the next pass makes fresh duplicates.
 */
package net.evsavo.xmlreport.context;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

public class TagState {
    BaseTag tag;
    boolean noData;
    boolean loopStarted;
    boolean resetLists;
    // maps list indexes to their duplicated list indexes; cleared when a loop starts.
    Map<Integer, Integer> listIndexMap;

    public TagState(BaseTag elem, boolean noData) {
        this.tag = elem;
        this.noData = noData;
    }

    public TagState(ForEachTag elem, boolean noData, boolean resetLists) {
        this(elem, noData);
        loopStarted = false;
        this.resetLists = resetLists;
        if (resetLists) {
            listIndexMap = new HashMap<>();
        }
    }

    public BaseTag getTag() {
        return tag;
    }

    public boolean isNoData() {
        return noData;
    }

    public void setNoData(boolean keepNull) {
        noData = keepNull;
    }

    public void setLoopStarted(boolean startLoop) {
        loopStarted = startLoop;
        if (listIndexMap != null) {
            listIndexMap.clear();
        }
    }

    public boolean isLoopStarted() {
        return loopStarted;
    }

    public boolean isResetLists() {
        return resetLists;
    }

    /**
     * Returns the cached duplicate, or asks destHdr to duplicate the list on first use. For
     * example, if index 3 first yields 7, later calls with 3 return 7 until the map is cleared.
     * The map exists only after resetLists was set true.
     */
    public int mapListIndex(DocHeader destHdr, int listIndex) {
        Integer newIndex = listIndexMap.get(listIndex);
        if (newIndex != null)
            return newIndex;

        int dupIndex = destHdr.duplicateParaList(listIndex);
        listIndexMap.put(listIndex, dupIndex);
        return dupIndex;
    }

    public void setResetLists(boolean resetLists) {
        this.resetLists = resetLists;
        if (resetLists && listIndexMap == null) {
            listIndexMap = new HashMap<>();
        }
    }
}
