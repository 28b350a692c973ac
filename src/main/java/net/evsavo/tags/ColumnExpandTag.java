/*
 * Column Expand is a forEach that always runs in column order. The constructor drops any order
 * attribute other than "column" and logs a warning, and the overrides report column order,
 * non-legacy and non-block whatever the attributes say. Parsing, level handling and the sort
 * rewrite all come from ForEachTag.
 */
package net.evsavo.tags;

import java.util.Map;

public class ColumnExpandTag extends ForEachTag {
    /* Whether horizontally merged cells are kept merged across iterations. */
    public static final String PROP_HORZ_MERGE_ACROSS_ITERATIONS = "horizontal-merge-across-iterations";
    
    public ColumnExpandTag(ColumnExpandTag src) {
        super(src);
    }

    /**
     * Parse a Column Expand start tag.
     */
    public ColumnExpandTag(Map map, boolean selfContained, int nestLevel, boolean ignoreErrors) throws TagException {
        super(map, selfContained, nestLevel, ignoreErrors);
        // A missing order attribute is allowed, because isColumnOrder here returns true without
        // reading it.
        if (containsAttribute(ForEachTag.PROP_ORDER)
                && !"column".equals(getAttribute(ForEachTag.PROP_ORDER))) {
            log.warn("The order property on a new Column Expand tag has been set to something other than column ["
                    + getAttribute(ForEachTag.PROP_ORDER) + " and has been removed.");
            // The attribute is removed, not rewritten, so getAttribute(PROP_ORDER) no longer holds
            // the rejected value.
            attributes.remove(ForEachTag.PROP_ORDER);
        }
        if (selfContained && !ignoreErrors)
            throw new TagException(11, this);
    }

    @Override
    public ColumnExpandTag duplicate(int copyProps, int copyBody) {
        return new ColumnExpandTag(this);
    }

    @Override
    public String tagNodeName() {
        return "Column Expand";
    }

    @Override
    public String toText(boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:columnExpand", 31, false, obfuscatePasswords);
    }

    @Override
    public String toDisplay(int type) {
        return toDisplay(type, "[columnExpand:");
    }
    
    @Override
    public int getXmlType() {
        return COLUMNEXPAND;
    }

    @Override
    public String toString() {
        // Includes the nesting level, which pairs this tag with its end tag.
        return "<wr:columnExpand[" + level + "]>";
    }

    @Override
    public boolean isColumnOrder() {
        return true;
    }
    
    @Override
    public boolean isRowOrder() {
        return false;
    }
    
    /**
     * A Column Expand tag is never a legacy tag; it always has column order.
     */
    @Override
    public boolean isLegacy() {
    	return false;
    }
    
    @Override
    public boolean isBlock() {
    	// The block attribute is ignored: even block="true" gives false here.
    	return false;
    }
}
