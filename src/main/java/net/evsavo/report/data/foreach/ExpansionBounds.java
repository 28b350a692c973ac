package net.evsavo.report.data.foreach;

import net.evsavo.document.element.table.ElementCell;

/**
 * State and conditions relating to expanding a foreach group. Methods found
 * here relate to geometrical relationships of table block regions and particular cells within them.
 * <p>
 * An end row or end column of UNSET marks the bounds as unbounded, in which case
 * containment checks always succeed.
 */
public class ExpansionBounds {
    /**
     * Not final, so assigning to it would change what every bounds check treats as unbounded.
     */
    public static int UNSET = -1;

    public int startRow;
    public int startCol;
    public int endRow;
    public int endCol;

    public ExpansionBounds(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    /**
     * Predicate answering whether the row & column index is contained in the border-box.
     */
    public boolean containsInGroup(ForeachGroup group, int rowInd, int colInd, ElementCell destCell) {
        // An unset end row or end column accepts every cell.
        if (this.endRow == UNSET || this.endCol == UNSET) {
            return true;
        } else {
            ExpansionType expansionType = group.getExpansionType();

            if (expansionType == ExpansionType.COLUMN)
                return containsCell(rowInd, colInd, destCell); // for single column foreach.
            else if (expansionType == ExpansionType.ROW_BLOCK)
                return containsPoint(rowInd, colInd);
            else
                return containsPointInGroup(rowInd, colInd, group);
        }
    }

    /**
     * Same as containsInGroup, but instead of a group the containment can check against a ExpansionType.
     */
    public boolean containsForType(ExpansionType expansionType, int rowInd, int colInd, ElementCell destCell) {
        if (this.endRow == UNSET || this.endCol == UNSET) {
            return true;
        } else {
            if (expansionType == ExpansionType.COLUMN) {
                return containsCell(rowInd, colInd, destCell); // for single column foreach.
            } else if (expansionType == ExpansionType.ROW_BLOCK) {
                return containsPoint(rowInd, colInd);
            } else {
                return containsPointNoGroup(rowInd, colInd);
            }
        }
    }

    /**
     * Same as containsInGroup, without a destination cell.
     */
    public boolean containsInGroupDefault(ForeachGroup group, int rowInd, int colInd) {
        return containsInGroup(group, rowInd, colInd, null);
    }

    /**
     * Same as containsForType, without a destination cell.
     */
    public boolean containsForTypeDefault(ExpansionType expansionType, int rowInd, int colInd) {
        return containsForType(expansionType, rowInd, colInd, null);
    }

    private boolean containsCell(int rowInd, int colInd, ElementCell destCell) {
        return (rowInd >= this.startRow && rowInd <= this.endRow &&
                isColumnAfterStart(colInd, destCell) && isColumnBeforeEnd(colInd, destCell));
    }

    private boolean isColumnAfterStart(int colInd, ElementCell destCell) {
        if (destCell == null) {
            return colInd >= this.startCol;
        } else {
            // A merged cell left of the start still counts when its span reaches the start.
            // Example: column 1 with colspan 2 reaches 3, which passes a start of 3.
            if (colInd < this.startCol && (!destCell.isHorizMerged() || colInd + destCell.getColSpan() < this.startCol)) {
                return false;
            } else {
                return true;
            }
        }
    }

    private boolean isColumnBeforeEnd(int colInd, ElementCell destCell) {
        if (destCell == null) {
            return colInd <= this.endCol;
        } else {
            // A merged cell whose own index lies within the end column still counts past the end.
            if (colInd > this.endCol && (!destCell.isHorizMerged() || destCell.getColumnIndex() > this.endCol)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Predicate to determine whether a nested group will fit within the parent's bounds.
     */
    public static boolean childFits(ExpansionType childExpansionType, ExpansionBounds parentBounds, ExpansionBounds childBounds) {
        if (parentBounds.endRow == UNSET || parentBounds.endCol == UNSET) {
            // parent ForeachGroup was unbounded
            return true;
        } else if (childExpansionType == ExpansionType.COLUMN ||
                childExpansionType == ExpansionType.ROW_BLOCK) {
            // if child group is one dimensional, see if it fits within the parent rows and columns
            return fitsRowsAndCols(parentBounds, childBounds);
        } else {
            // if child group is not one dimensional, make sure it fits within the parent boundary
            return fitsWithinBounds(parentBounds, childBounds);
        }
    }

    /**
     * Predicate to determine whether the parent foreach group's extent accounts for the child group's.
     */
    public static boolean childFitsParent(ExpansionType parentExpansionType, ExpansionBounds parentBounds, ExpansionBounds childBounds) {
        // Matching row spans always fit, whatever the expansion type.
        if (parentBounds.isSameRowSpan(childBounds)) {
            return true;
        } else if (parentExpansionType == ExpansionType.COLUMN ||
                parentExpansionType == ExpansionType.ROW_BLOCK) {
            return false;
        } else {
            return true;
        }
    }

    private boolean containsPoint(int rowInd, int colInd) {
        if (rowInd >= this.startRow && colInd >= this.startCol) {
            if (rowInd <= this.endRow && colInd <= this.endCol) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean containsPointInGroup(int rowInd, int colInd, ForeachGroup group) {
        if (rowInd >= this.startRow && rowInd <= this.endRow) {
            // Column 0 of the start row counts only for an active group. It never counts when
            // there is no group.
            if (rowInd == this.startRow && colInd == 0) {
                // the first column of the start row only counts while the group is known and active
                if (group == null || !group.isActive()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same as containsPointInGroup, for when no ForeachGroup is known.
     */
    private boolean containsPointNoGroup(int rowInd, int colInd) {
        return containsPointInGroup(rowInd, colInd, (ForeachGroup) null);
    }

    private static boolean fitsRowsAndCols(ExpansionBounds parentBounds, ExpansionBounds childBounds) {
        // On a shared end row, the child must not run past the parent's end column.
        if (childBounds.endRow == parentBounds.endRow &&
                childBounds.endCol > parentBounds.endCol) {
            // fails when nested group's end column index is greater than parent group's end column index,
            // and nested group's row end index is the same as the parent group's end row index
            return false;
        } else {
            return (childBounds.startRow >= parentBounds.startRow &&
                    childBounds.startCol >= parentBounds.startCol &&
                    childBounds.endRow <= parentBounds.endRow);
        }
    }

    private static boolean fitsWithinBounds(ExpansionBounds parentBounds, ExpansionBounds childBounds) {
        if (childBounds.startRow < parentBounds.startRow) {
            return false;
        } else if (childBounds.endRow > parentBounds.endRow) {
            return false;
        } else if (childBounds.endRow == parentBounds.endRow &&
                childBounds.endCol > parentBounds.endCol) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Predicate to return whether the target boundary and this boundary span exactly the same rows
     * while differing in both start and end columns.
     */
    public boolean isSameRowSpan(ExpansionBounds adjBound) {
        return (this.startRow == adjBound.startRow &&
                this.endRow == adjBound.endRow &&
                this.startCol != adjBound.startCol &&
                this.endCol != adjBound.endCol
        );
    }
}
