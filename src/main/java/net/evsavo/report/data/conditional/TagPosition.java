/*
 * Compares one cell position with a group's template bounds once, in the constructor, and keeps
 * the results as public flags. Row flags compare against startRow and endRow, and column flags
 * against startCol and endCol.
 */
package net.evsavo.report.data.conditional;

import net.evsavo.report.data.foreach.ExpansionBounds;

/** Used for tag placement in IfPlacementManager
 *
 **/
public class  TagPosition {

    public  boolean startsOnRow;
    public  boolean startsAfterRow;
    public  boolean endsOnRow;
    public  boolean endsBeforeRow;
    public  boolean spansRow;
    public  boolean withinColumns;
    public  boolean startsAfterCol;
    public  boolean endsBeforeCol;

    public TagPosition(ExpansionBounds groupBounds, int row, int col) {
        this.startsOnRow = groupBounds.startRow == row;
        this.endsOnRow = groupBounds.endRow == row;
        this.endsBeforeRow = groupBounds.endRow < row;
        // spansRow excludes both bound rows, and for a one-row group startsOnRow and endsOnRow are
        // both true.
        this.spansRow = groupBounds.startRow < row && groupBounds.endRow > row;
        this.withinColumns =  groupBounds.startCol <= col  && groupBounds.endCol >= col;
        this.startsAfterCol = groupBounds.startCol > col;
        this.endsBeforeCol = groupBounds.endCol < col;
        this.startsAfterRow = groupBounds.startRow > row;
    }



}
