/*
 * Describes one list definition in a document: its ids, name, type, outline flag, style links and
 * the sub-lists inherited from ParaSubCollection, tied to a DocHeader. The copy constructor gives
 * the copy a fresh random temporary id and marks it random, while sharing the source's sub-list
 * collection. Ordering uses the list id and then the name, whereas equality ignores ids and name
 * and compares type, outline, links and sub-lists.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.Random;

/**
 * Represents an entry in a list in the document.
 *
 */
public class ParaList extends ParaSubCollection implements Serializable, Comparable {
    public static final int TYPE_FIRST = 0;
    public static final int TYPE_SECOND = 1;
    public static final int TYPE_THIRD = 2;

    private int listId;
    private int tempId;
    /** True when tempId was made at random for a copy rather than read from the template. */
    private boolean randomId;
    private String name;
    private int listType;
    private boolean inUse;
    private boolean outline;
    private String numStyleLink;
    private String styleLink;

    /**
     * One generator shared by all instances, used only to draw temporary ids for copies.
     */
    private static Random random = new Random();

    private DocHeader header;

    /**
     * A fresh list starts with both ids at -1, an empty name and list type 1.
     */
    public ParaList(DocHeader header) {
        inUse = false;
        this.header = header;
        tempId = -1;
        listId = -1;
        name = "";
        listType = 1;
        outline = false;
    }

    public ParaList(DocHeader header, ParaList src) {
        // The superclass copy constructor shares src's sub-list collection, so adding a sub-list
        // to either object shows in both.
        super(src);
        this.header = header;
        listId = src.listId;
        // The copy gets its own random id instead of src's, and randomId records that; inUse is
        // not copied and stays false.
        tempId = random.nextInt();
        randomId = true;
        name = src.name;
        listType = src.listType;
        outline = src.outline;
        numStyleLink = src.numStyleLink;
        styleLink = src.styleLink;
    }

    public void setListId(int id) {
        listId = id;
    }

    public int getListId() {
        return listId;
    }

    /**
     * Set the temporary id.
     *
     * @param id the temporary id
     */
    public void setTempId(int id) {
        tempId = id;
    }

    /**
     * Get the temporary id.
     *
     * @return temporary ID
     */
    public int getTempId() {
        return tempId;
    }

    /**
     * Return the temporary id as a hex string (stretched to 8 long).
     *
     * @return tempId in hex, 8 long
     */
    public String getTempIdHex() {
        // Negative ids already give eight hex digits in two's complement, so only non-negative
        // values get leading zeros; for example 255 gives ff and then 000000ff.
        String hex = Integer.toHexString(tempId);
        while (hex.length() < 8) {
            if (hex.length() > 0 && hex.charAt(0) == -1)
                hex = "-0" + hex.substring(1);
            else
                hex = "0" + hex;
        }
        return hex;
    }

    public void setName(String listName) {
        name = listName;
    }

    public String getName() {
        return name;
    }

    public void setListType(int value) {
        listType = value;
    }

    public int getListType() {
        return listType;
    }

    public boolean isOutline() {
        return outline;
    }

    public void setOutline(boolean value) {
        outline = value;
    }

    public String getNumStyleLink() {
        return numStyleLink;
    }

    public void setNumStyleLink(String link) {
        numStyleLink = link;
    }

    public String getStyleLink() {
        return styleLink;
    }

    public void setStyleLink(String link) {
        styleLink = link;
    }

    public void setInUse(boolean value) {
        inUse = value;
    }

    public boolean isInUse() {
        return inUse;
    }

    public DocHeader getHeader() {
        return header;
    }

    @Override
    public String toString() {
        StringBuffer rtn = new StringBuffer("list{id:" + listId + ",tempId:" + tempId + (name != null ? ",name:" + name : "") + ", ");
        rtn.append(super.toString());
        return rtn.toString();
    }

    @Override
    public int compareTo(Object obj2) {
        if (obj2 == null)
            throw new NullPointerException();
        if (!(obj2 instanceof ParaList))
            throw new ClassCastException();

        ParaList pl2 = (ParaList) obj2;
        // Lists sort by listId first, so ids 3 and 5 give -2; equal ids then fall back to the
        // names, and the result is 0 when either name is null.
        int num = listId - pl2.listId;
        if (num != 0)
            return num;
        if (name != null && pl2.name != null)
            return name.compareTo(pl2.name);
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ParaList))
            return false;
        ParaList list = (ParaList) obj;
        if (list.outline != outline)
            return false;
        if (list.listType != listType)
            return false;
        // Null-aware comparison: both null match, exactly one null does not, and otherwise the
        // strings must be equal.
        if ((numStyleLink == null) != (list.numStyleLink == null))
            return false;
        if (numStyleLink != null && !numStyleLink.equals(list.numStyleLink))
            return false;
        if ((styleLink == null) != (list.styleLink == null))
            return false;
        if (styleLink != null && !styleLink.equals(list.styleLink))
            return false;
        // Compared before super.equals, which then checks the sub-lists one by one, nulls
        // included.
        if (hasInUseSubList() != list.hasInUseSubList())
            return false;

        return super.equals(obj);
    }

    /**
     * @return true if the first level of the list is numbered (has level positions), false for bullets.
     */
    /**
     * @return true if this is a copy whose temporary id was made at random.
     */
    public boolean isRandom() {
        return randomId;
    }

    /**
     * getSubList returns null for an empty collection, so a list with no sub-lists counts as not
     * numbered.
     */
    public boolean isNumbered() {
        return getSubList(0) != null && getSubList(0).hasPositions();
    }
}
