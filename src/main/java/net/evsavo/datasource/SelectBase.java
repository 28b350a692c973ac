package net.evsavo.datasource;

/** SelectBase holds the sort and variable settings shared by select filters and select lists.
 *
 */
public class SelectBase {
    /**
     * Sort order values for the sort field. SORT_NO_OVERRIDE (0) leaves the datasource's own order
     * in place.
     */
    public static final int SORT_NO_OVERRIDE = 0;
    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 2;

    protected int sort;

    protected String varName;

    /** If set to true, the selects\orders should be applied globally. Set with setGlobal function. */
    protected boolean applyGlobally;

    /** Identifier used when applying globally. Set with setGlobal function. */
    protected String globalMetaIdentifier;

    /**
     * Sets only the sort. varName stays null, which SelectFilter(int) relies on for a filter with
     * no column yet.
     */
    public SelectBase(int sort) {
        this.sort = sort;
        applyGlobally = false;
    }

    public SelectBase(int sort, String varName) {
        this.sort = sort;
        this.varName = varName;
        applyGlobally = false;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getVarName() {
        return varName;
    }

    public boolean isApplyGlobally() {
        return applyGlobally;
    }

    public String getGlobalMetaIdentifier() {
        return globalMetaIdentifier;
    }

    /**
     * Once called, applyGlobally stays true. No method here turns it back off.
     */
    public void setGlobal(String globalMetaIdentifier) {
        this.applyGlobally = true;
        this.globalMetaIdentifier = globalMetaIdentifier;
    }
}
