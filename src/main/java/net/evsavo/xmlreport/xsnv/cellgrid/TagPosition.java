/*
 * Holds where a tag sits in a TableGrid: the row, the cell's position within the row, and the tag.
 * actualColumn is set only by the four-argument constructor and otherwise stays 0.
 */
package net.evsavo.xmlreport.xsnv.cellgrid;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

public class TagPosition {
    public int row;
    public int column;
    public int actualColumn;
    public BaseTag tag;

    public TagPosition(int row, int column, BaseTag tag) {
        this.row = row;
        this.column = column;
        this.tag = tag;
    }

    public TagPosition(int row, int column, BaseTag tag, int actualColumnIndex) {
        this.row = row;
        this.column = column;
        this.tag = tag;
        this.actualColumn = actualColumnIndex;
    }

    public TagPosition(TagPosition src) {
        this.row = src.row;
        this.column = src.column;
        this.tag = src.tag;
    }

    /**
     * Throws ClassCastException when the tag is not a ForEachTag.
     */
    public ForEachTag getForEachTag() {
        return (ForEachTag) tag;
    }
}
