package net.evsavo.report.data.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.Log;
import net.evsavo.report.data.foreach.CellRange;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndIfTag;

/**
 * Stores information about a single logic block (e.g. individual if or for).
 *
 */
@SuppressWarnings("all")
public class LogicBlock {

    private static final Log LOG = Log.getLogger(LogicBlock.class);

    /** Primary list of tag type ids. */
    public static int[] primaryTypeIds = new int[]{BaseTag.IF, BaseTag.SWITCH, BaseTag.ELSE, BaseTag.CASE};

    /**
     * An alternate list of tag type ids.
     */
    public static int[] secondaryTypeIds = new int[]{BaseTag.END_IF, BaseTag.END_SWITCH, BaseTag.ELSE, BaseTag.CASE};

    /** Maps a tag type id to an ordered list of matching type ids. */
    public static Map<Integer, int[]> typeIdMappings = new HashMap<Integer, int[]>() {
        {
            put(BaseTag.IF, new int[]{BaseTag.ELSE, BaseTag.END_IF});
            put(BaseTag.ELSE, new int[]{BaseTag.END_IF});
            put(BaseTag.SWITCH, new int[]{BaseTag.CASE, BaseTag.END_SWITCH});
            put(BaseTag.CASE, new int[]{BaseTag.CASE, BaseTag.END_SWITCH});
        }
    };

    private BaseTag startTag;
    private BaseTag endTag;
    private LogicGroup logicGroup;

    private CellRange bounds;
    private CellRange currentBounds;
    private List<LogicGroup> childGroups;
    private List<ForEachGroup> foreachGroups;
    private boolean active;
    private boolean evaluationResult;
    private boolean contentBeforeStart;
    private boolean contentAfterEnd;

    /**
     * Empty constructor.
     */
    public LogicBlock() {
        startTag = null;
        endTag = null;
        bounds = null;
        currentBounds = null;
        active = false;
        logicGroup = null;
        evaluationResult = false;
        contentBeforeStart = false;
        contentAfterEnd = false;
        childGroups = new ArrayList<LogicGroup>();
        foreachGroups = new ArrayList<ForEachGroup>();
    }

    /**
     * Constructor that sets starting cell found in template.
     *
     * @param startTag Tag that initiates creation of this block.
     * @param logicGroup The parent logic group to which this block belongs.
     * @param startRow The row the starts the logic block.
     * @param startCol The first column to occupy the logic block.
     */
    public LogicBlock(BaseTag startTag, LogicGroup logicGroup, int startRow, int startCol) {
        this.startTag = startTag;
        endTag = null;
        active = false;
        this.logicGroup = logicGroup;
        evaluationResult = false;
        contentBeforeStart = false;
        contentAfterEnd = false;
        childGroups = new ArrayList<LogicGroup>();
        foreachGroups = new ArrayList<ForEachGroup>();
        // The end is left UNSET until the closing tag is found; both bounds and currentBounds
        // start out as separate copies.
        setBounds(startRow, startCol, -1, -1);
    }

    /**
     * Tests whether the given test row and column falls within the block range.
     * This method depends on the LogicType of the parent logic group.
     *
     * @param rowIndex Index of row being tested.
     * @param colIndex Index of column being tested.
     * @return True if the supplied row/column falls exclusively within the bounds of this logicBlock.
     */
    public boolean evaluate(int rowIndex, int colIndex) {
        // Requires a logic group to be set; the empty constructor leaves it null and this call
        // would then throw.
        LogicType logicType = logicGroup.getType();

        switch (logicType) {
            case ROW:
                return isInRowRange(rowIndex);
            case BLOCK:
                return isInBounds(rowIndex, colIndex);
            case CONTENT:
            // A null type cannot reach this default branch, because a switch on a null enum throws
            // first.
            default:
                return isInContentRange(rowIndex, colIndex);
        }
    }

    /**
     * Checks the supplied row position against the top-most and bottom-most rows of the logical block.
     *
     * @param rowIndex Row being tested.
     * @return True if row number is between the top-most and bottom-most rows of the logical block.
     */
    private boolean isInRowRange(int rowIndex) {
        return rowIndex >= bounds.top && rowIndex <= bounds.bottom;
    }

    /**
     * Checks the supplied row, column position against the block bounds.
     *
     * @param rowIndex Row being tested.
     * @param colIndex Column being tested.
     *
     * @return True if supplied row/column appears inside of the block's bounds.
     */
    private boolean isInBounds(int rowIndex, int colIndex) {
        return rowIndex >= bounds.top && rowIndex <= bounds.bottom &&
                colIndex >= bounds.left && colIndex <= bounds.right;
    }

    /**
     * Checks if supplied cell co-ordinates are within the row range. It is considered within range
     * if:
     * 1) Row is = to top and column is >= left.
     * 2) Row is = to bottom and column is <= right.
     * 3) Row is > top and either < bottom or bottom is unset. Column is ignored in this case.
     *
     * @param rowIndex Index of row being tested.
     * @param colIndex Index of column being tested.
     * @return True if the given cell falls within the row range of the logic block.
     */
    private boolean isInContentRange(int rowIndex, int colIndex) {
        // With bounds (2,3)-(4,1): row 2 matches from column 3, row 3 matches fully and row 4
        // matches up to column 1.
        if (rowIndex == bounds.top && colIndex >= bounds.left) {
            return true;
        }
        if (rowIndex == bounds.bottom && colIndex <= bounds.right) {
            return true;
        }
        // While bottom is UNSET, every row after top counts, so an open block covers everything
        // below its start.
        if (rowIndex > bounds.top && (rowIndex < bounds.bottom || bounds.bottom == CellRange.UNSET)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the else path should be taken. This occurs if the branch evaluates to true and
     * if the parent logic group has no true case hit yet.
     *
     * @return True if the subsequent else path should be taken if it exists.
     */
    public boolean isFalseBranchPending() {
        // This is true when the block evaluated true and no true case has been hit yet in its
        // group.
        return evaluationResult && !getLogicGroup().hasTrueCaseHit();
    }

    /**
     * Tracks the starting and ending row and column of a logical block.
     *
     * @param startRow Starting row index.
     * @param startCol Starting column index.
     * @param endRow Ending row index or {@link CellRange#UNSET}.
     * @param endCol Ending column index or {@link CellRange#UNSET}.
     */
    public void setBounds(int startRow, int startCol, int endRow, int endCol) {
        bounds = new CellRange(startRow, startCol, endRow, endCol);
        // Two separate objects are created, so later changes to currentBounds leave the original
        // bounds unchanged.
        currentBounds = new CellRange(startRow, startCol, endRow, endCol);
    }

    /**
     * Sets all values in the bounds range to the given value.
     *
     * @param value Value to apply to all range points.
     */
    public void setUniformBounds(int value) {
        setBounds(value, value, value, value);
    }

    /**
     * Sets current bounds manually.
     *
     * @param startRow Starting row index.
     * @param startCol Starting column index.
     * @param endRow Ending row index or {@link CellRange#UNSET}.
     * @param endCol Ending column index or {@link CellRange#UNSET}.
     */
    public void setCurrentBounds(int startRow, int startCol, int endRow, int endCol) {
        currentBounds = new CellRange(startRow, startCol, endRow, endCol);
    }

    /**
     * Checks if logical block has a matching block end tag by inspecting whether or not #endif
     * has been set as its block end.
     *
     * @return True if the logical block has a corresponding block end tag.
     */
    public boolean hasBlockEnd() {
        // Only an EndIfTag counts as a block end; any other end tag returns false.
        return endTag != null && endTag instanceof EndIfTag;
    }

    /**
     * Gets parent group's depth level.
     *
     * @return Depth of block.
     */
    public int getDepth() {
        return logicGroup.getDepth();
    }

    /**
     * Gets start tag.
     *
     * @return Starting tag for the logical block.
     */
    public BaseTag getStartTag() {
        return startTag;
    }

    /**
     * Gets end tag.
     *
     * @return Block end tag or null.
     */
    public BaseTag getEndTag() {
        return endTag;
    }

    /**
     * Sets block end tag.
     *
     * @param blockEndTag Block tag that marks the end of the block.
     */
    public void setEndTag(BaseTag blockEndTag) {
        this.endTag = blockEndTag;
    }

    /**
     * Gets reference to parent logic group.
     *
     * @return Parent of logical block.
     */
    public LogicGroup getLogicGroup() {
        return logicGroup;
    }

    /**
     * Sets reference to parent logic group for this logic block.
     *
     * @param logicGroup Logic group that this logical block belongs to.
     */
    public void setLogicGroup(LogicGroup logicGroup) {
        this.logicGroup = logicGroup;
    }

    /**
     * Gets bounds for a single logical block.
     *
     * @return Starting and ending rows and columns of this logical block..
     */
    public CellRange getBounds() {
        return bounds;
    }

    /**
     * Gets current bounds for a logical block. This may contain values for cells matched
     * to this individual block.
     *
     * @return Current bounds for block.
     */
    public CellRange getCurrentBounds() {
        return currentBounds;
    }

    /**
     * Checks flag for whether this block is active.
     *
     * @return True if the logic block is active.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Sets active state of block.
     *
     * @param isActive True if the logical block is active.
     */
    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    /**
     * Gets logic evaluation result.
     *
     * @return Result of a logic block.
     */
    public boolean isEvaluated() {
        return evaluationResult;
    }

    /**
     * Sets the evaluation result of the logical block.
     *
     * @param evaluationResult Evaluation result of logical block.
     */
    public void setEvaluated(boolean evaluationResult) {
        this.evaluationResult = evaluationResult;
    }

    /**
     * Stores child logic group list.
     */
    public List<LogicGroup> getChildGroups() {
        return childGroups;
    }

    /**
     * Adds child group to list.
     * @param child Child block to add.
     */
    public void addChildGroup(LogicGroup child) {
        childGroups.add(child);
    }

    /**
     * Removes a child group from the list.
     *
     * @param child Child block to remove.
     */
    public void removeChildGroup(LogicGroup child) {
        childGroups.remove(child);
    }

    /**
     * Stores child foreach group list.
     */
    public List<ForEachGroup> getForeachGroups() {
        return foreachGroups;
    }

    /**
     * Adds child foreach group to list and links it to this block.
     *
     * @param child Child block to add.
     */
    public void addForeachGroup(ForEachGroup child) {
        foreachGroups.add(child);
        // Linking back to this block means a group added to two blocks will point only at the last
        // one.
        child.setLogicBlock(this);
    }

    /**
     * Returns whether content exists between the start of the logic block and the first tag.
     *
     * @return True if logic block contains content between its start and first tag.
     */
    public boolean isContentBeforeStart() {
        return contentBeforeStart;
    }

    /**
     * Sets whether content exists before a tag in the first row of a tag.
     *
     * @param contentBeforeStart True if content exists between start of logic block and first tag.
     */
    public void setContentBeforeStart(boolean contentBeforeStart) {
        this.contentBeforeStart = contentBeforeStart;
    }

    /**
     * Returns whether content exists between the end of the logic block and the last tag.
     *
     * @return True if logic block contains content between its end and last tag.
     */
    public boolean isContentAfterEnd() {
        return contentAfterEnd;
    }

    /**
     * Sets whether content exists after a tag in the last row of a block tag.
     *
     * @param contentAfterEnd True if content exists between end of logic block and last tag.
     */
    public void setContentAfterEnd(boolean contentAfterEnd) {
        this.contentAfterEnd = contentAfterEnd;
    }

    /**
     * Returns true if the block contains any content either before or after the logic tags.
     *
     * @return True content exists before the start tag or after the end tag.
     */
    public boolean hasContentOutside() {
        return contentBeforeStart || contentAfterEnd;
    }

    /**
     * Tests if the given cell appears within the block's current bounds.
     *
     * @param srcCell Source cell being tested.
     * @return True if cell belongs somewhere within the block's current bounds.
     */
    public boolean containsCell(ElementCell srcCell) {
        // With UNSET ends, bottom and right are -1, so no cell is inside the range until they are
        // set.
        return srcCell.getRow().getIndex() >= currentBounds.top && srcCell.getRow().getIndex() <= currentBounds.bottom &&
                srcCell.getColumnIndex() >= currentBounds.left && srcCell.getColumnIndex() <= currentBounds.right;
    }

    /**
     * Convenience method to get the logic block's type.
     *
     * @return The LogicType of the logic block's parent group.
     */
    public LogicType getLogicType() {
        return logicGroup.getType();
    }
}
