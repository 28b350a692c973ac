package net.evsavo.report.data.foreach;

import net.evsavo.document.element.table.ElementCell;

/**
 * Class for tracking the bounds of foreach expansion blocks, e.g. cells that a foreach expansion contains.
 *
 */
public class CellRange {
    /**
     * The initial value for an out of bounds range value.
     */
    public static int UNSET = -1;

    /**
     * Index of top-most row in the range.
     */
    public int top;
    /**
     * Index of left-most column in the range.
     */
    public int left;
    /**
     * Index of bottom-most row in the range.
     */
    public int bottom;
    /**
     * Index of right-most column in the range.
     */
    public int right;

    /**
     * Default constructor; Allows all values for the range to be set.
     *
     * @param startRow Index of top-most row.
     * @param startCol Index of left-most column.
     * @param endRow Index of bottom-most row.
     * @param endCol Index of right-most column.
     */
    public CellRange(int startRow, int startCol, int endRow, int endCol) {
        this.top = startRow;
        left = startCol;
        bottom = endRow;
        right = endCol;
    }

    /**
     * Returns true if both the right edge of the parent bounds and right edge of the child bounds are both unset (-1).
     *
     * @param parentBounds The bounds belonging to the parent expansion.
     * @param childBounds The bounds belonging to the child expansion to be tested.
     *
     * @return True if both group's right edges are unset.
     */
    public static boolean bothRightUnset(CellRange parentBounds, CellRange childBounds) {
        // The literal -1 matches UNSET only while UNSET keeps its initial value, since UNSET is a
        // mutable static field.
        if (parentBounds.right == -1 && childBounds.right == -1) {
            return true;
        }
        return false;
    }

    /**
     * Determines whether the given row and column belong to the range. If the bottom or right value is unset,
     * the range contains everything. Otherwise the test used depends on the expansion type of the group.
     *
     * @param group The expansion group belonging to the child cell.
     * @param rowIndex Index of row being tested.
     * @param colIndex Index of column being tested.
     * @param destCell Destination cell for the row/column being tested. May be null.
     * @param isInitialBounds Not used by this method.
     *
     * @return True if the supplied row/column belongs to this range.
     */
    public boolean containsCell(ForEachGroup group, int rowIndex, int colIndex, ElementCell destCell, boolean isInitialBounds) {
        // An unset bottom or right means the range end is not known yet, so every cell is accepted
        // until the range is closed.
        if (bottom == UNSET || right == UNSET) {
            return true;
        }

        ForEachGroupType expansionType = group.getGroupType();

        // Any group type other than COLUMN and ROW_BLOCK, including LEGACY, falls through to the
        // row-based test.
        if (expansionType == ForEachGroupType.COLUMN) {
            return matchesCell(rowIndex, colIndex, destCell);
        } else if (expansionType == ForEachGroupType.ROW_BLOCK) {
            return containsPoint(rowIndex, colIndex);
        } else {
            return matchesRow(rowIndex, colIndex, group);
        }
    }

    /**
     * Overload that doesn't contain a destination cell.
     */
    public boolean containsCell(ForEachGroup group, int rowIndex, int colIndex, boolean isInitialBounds) {
        return containsCell(group, rowIndex, colIndex, null, isInitialBounds);
    }

    /**
     * Matches the given row and column index to the range for a column-wise expansion. A merged destination cell
     * reaching into the range is treated as belonging to it.
     *
     * @param rowIndex Index of row being tested.
     * @param colIndex Index of column being tested.
     * @param destCell Destination cell for the row/column being tested. May be null.
     *
     * @return True if the supplied row/column belongs to this range.
     */
    private boolean matchesCell(int rowIndex, int colIndex, ElementCell destCell) {
        if (rowIndex < top || rowIndex > bottom) {
            return false;
        }
        if (!coversColumnStart(colIndex, destCell)) {
            return false;
        }
        if (!coversColumnEnd(colIndex, destCell)) {
            return false;
        }
        return true;
    }

    /**
     * Tests whether a given column index is greater than the range's left value or below it, but the merged cell
     * extends to reach that column.
     *
     * @param colIndex Index of column being tested.
     * @param destCell Destination cell for the column being tested. May be null.
     *
     * @return True if the supplied column is not before the range's left column.
     */
    private boolean coversColumnStart(int colIndex, ElementCell destCell) {
        if (destCell == null) {
            return colIndex >= left;
        }

        // A merged cell left of the range still counts when its span reaches the left edge; with
        // left 5, column 3 and span 2, 3 + 2 is not below 5, so it is accepted.
        if (colIndex < left && (!destCell.isMerged() || colIndex + destCell.getColSpan() < left)) {
            return false;
        }
        return true;
    }

    /**
     * Tests whether a given column index is lower than the range's right value or above it, but the destination
     * cell is merged and its column is not beyond the right value.
     *
     * @param colIndex Index of column being tested.
     * @param destCell Destination cell for the column being tested. May be null.
     *
     * @return True if the supplied column is not after the range's right column.
     */
    private boolean coversColumnEnd(int colIndex, ElementCell destCell) {
        if (destCell == null) {
            return colIndex <= right;
        }

        // A column past the right edge is accepted only for a merged cell whose own column index
        // is not beyond right.
        if (colIndex > right && (!destCell.isMerged() || destCell.getColumnIndex() > right)) {
            return false;
        }

        return true;
    }

    /**
     * Determines whether a child block is within its parent's expandable area. If the end of the parent expansion has
     * not been set yet, every child is permitted.
     *
     * Column-wise and row-block children must be contained in the parent; other children must lie within the
     * parent's rows.
     *
     * @param childExpansionType Expansion type of child group.
     * @param parentBounds The bounds belonging to the parent expansion.
     * @param childBounds The bounds belonging to the child expansion to be tested.
     *
     * @return True if the child group is within its parent's expandable range.
     */
    public static boolean isWithinExpansion(ForEachGroupType childExpansionType, CellRange parentBounds, CellRange childBounds) {
        // While the parent's end is unset its extent is unknown, so any child is treated as inside
        // it.
        if (parentBounds.bottom == UNSET || parentBounds.right == UNSET) {
            return true;
        }

        if (childExpansionType == ForEachGroupType.COLUMN || childExpansionType == ForEachGroupType.ROW_BLOCK) {
            return isContainedIn(parentBounds, childBounds);
        } else {
            return isWithinRowRange(parentBounds, childBounds);
        }
    }

    /**
     * Check compatibility between parent and child loops expansion types. Adjacent ranges are always compatible.
     * A column-wise or row-block parent is only compatible with a legacy child covering a single cell.
     *
     * @param parentExpansionType Expansion type of parent group.
     * @param childExpansionType Expansion type of child group.
     * @param parentBounds The bounds belonging to the parent expansion.
     * @param childBounds The bounds belonging to the child expansion to be tested.
     *
     * @return True if the expansion types are compatible.
     */
    public static boolean isCompatibleExpansion(ForEachGroupType parentExpansionType, ForEachGroupType childExpansionType,
                                                CellRange parentBounds, CellRange childBounds) {

        // Adjacency is checked first, so side-by-side ranges pass whatever their expansion types
        // are.
        if (parentBounds.isAdjacentTo(childBounds)) {
            return true;
        }

        if (parentExpansionType == ForEachGroupType.COLUMN || parentExpansionType == ForEachGroupType.ROW_BLOCK) {
            // Inside a COLUMN or ROW_BLOCK parent, a non-adjacent child is allowed only when it is
            // LEGACY and occupies exactly one cell.
            if (childExpansionType == ForEachGroupType.LEGACY && childBounds.isSingleCell()) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Determines if the given row and column specified is within the range.
     *
     * @param rowIndex Index of row being tested.
     * @param colIndex Index of column being tested.
     *
     * @return True if the supplied row/column falls within the range's top-most row and column and bottom-most row and right-most
     * column.
     */
    private boolean containsPoint(int rowIndex, int colIndex) {
        if (rowIndex < top || colIndex < left) {
            return false;
        }
        if (rowIndex > bottom || colIndex > right) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the test row falls between the top-most and bottom-most row of the range. The first column
     * of the top row is excluded unless the group is pending.
     *
     * @param rowIndex Index of row being tested.
     * @param colIndex Index of column being tested. Only checked for being 0.
     *
     * @param group A reference to the group to which this range belongs to. May be null.
     *
     * @return True if the supplied row falls between the top-most and bottom-most row of the range.
     */
    private boolean matchesRow(int rowIndex, int colIndex, ForEachGroup group) {
        if (rowIndex < top || rowIndex > bottom) {
            return false;
        }
        // The first column of the top row is left out unless the group is pending; with top 4, the
        // cell (4, 0) is rejected, while (4, 1) and (5, 0) are accepted.
        if (rowIndex == top && colIndex == 0) {
            if (group != null && group.isPending()) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Convenience overload that doesn't require the group param.
     */
    private boolean containsPointNoGroup(int rowIndex, int colIndex) {
        return matchesRow(rowIndex, colIndex, null);
    }

    /**
     * Returns true if the range occupies one cell only.
     *
     * @return True if the top equals the bottom and the left equals the right.
     */
    public boolean isSingleCell() {
        return top == bottom && left == right;
    }

    /**
     * Returns true if the range spans a single row.
     *
     * @return True if the top equals the bottom (such as A1:C1).
     */
    public boolean isSingleRow() {
        return top == bottom;
    }

    /**
     * Determines whether a container range is large enough to contain a child range. The child must not start
     * before the parent's top and left and must not end below the parent; when both end on the same row the
     * child must not extend further right.
     *
     * @param parentBounds The bounds area where the content is expected to reside.
     * @param childBounds The bounds belonging to the expansion that will supply the data.
     *
     * @return True if the parent range is large enough to contain the child range.
     */
    private static boolean isContainedIn(CellRange parentBounds, CellRange childBounds) {
        // Only the right edge is compared, and only when both ranges end on the same row; on
        // earlier rows the child may reach past the parent's right column.
        if (childBounds.bottom == parentBounds.bottom && childBounds.right > parentBounds.right) {
            return false;
        }
        // The right edge is not checked here, so a child ending on a row above the parent's bottom
        // is contained even if it is wider.
        if (childBounds.top >= parentBounds.top && childBounds.left >= parentBounds.left && childBounds.bottom <= parentBounds.bottom) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines if the child's rows lie within the parent's rows. When both end on the same row the child must not
     * extend further right than the parent.
     *
     * @param parentBounds The bounds area where the content is expected to reside.
     * @param childBounds The bounds belonging to the expansion that will supply the data.
     *
     * @return True if the child lies within the parent's row range.
     */
    private static boolean isWithinRowRange(CellRange parentBounds, CellRange childBounds) {
        if (childBounds.top < parentBounds.top) {
            return false;
        }
        if (childBounds.bottom > parentBounds.bottom) {
            return false;
        }
        // On the shared last row the child may not run past the parent's right column, as in a
        // text flow that ends at that column.
        if (childBounds.bottom == parentBounds.bottom && childBounds.right > parentBounds.right) {
            return false;
        }
        return true;
    }

    /**
     * Determines whether two row-wise bounds areas appear next to each other on the same row. We test this by
     * checking if they share the same top and bottom row and that their left and right columns do not match,
     * indicating that they are adjacent.
     *
     * @param adjBound The bounds to compare this range to.
     *
     * @return True if the two ranges are adjacent to each other.
     */
    public boolean isAdjacentTo(CellRange adjBound) {
        // Both edges must differ; ranges with the same rows and the same left column but different
        // right columns are not adjacent.
        return top == adjBound.top && bottom == adjBound.bottom &&
                left != adjBound.left && right != adjBound.right;
    }

    /**
     * Only compares the origin point of the ranges i.e. the top left corner.
     */
    public static boolean hasSameOrigin(CellRange boundsA, CellRange boundsB) {
        return boundsA.top == boundsB.top && boundsA.left == boundsB.left;
    }

    /**
     * Compares the bottom right corner of two ranges, ignoring the top and left values. Returns false if either
     * right value is unset.
     */
    public static boolean sharesRightEdge(CellRange boundsA, CellRange boundsB) {
        // An unset right edge is never treated as shared, even when both ranges are unset.
        if (boundsA.right == UNSET || boundsB.right == UNSET) {
            return false;
        }
        return boundsA.bottom == boundsB.bottom && boundsA.right == boundsB.right;
    }
}
