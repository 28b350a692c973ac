package net.evsavo.report.data.logic;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.env.Log;
import net.evsavo.report.data.foreach.CellRange;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.tags.BaseTag;

/**
 * Stores one or more logic blocks. Each logic block contains an if, for statement.
 *
 */
public class LogicGroup {

    private static final Log LOG = Log.getLogger(LogicGroup.class);

    private BaseTag startTag;
    private BaseTag endTag;
    private LogicType type;
    private CellRange bounds;
    private CellRange currentBounds;
    private boolean active;
    private boolean finished;
    private List<LogicBlock> blocks;
    private List<LogicGroup> childGroups;
    private LogicGroup parentGroup;
    private ForEachGroup parentForeachGroup;
    private int depth;
    /** Becomes true if an if or for block is encountered that evaluates to true. */
    private boolean trueCasesHit;

    /**
     * Empty constructor.
     */
    public LogicGroup() {
        startTag = null;
        endTag = null;
        type = null;
        bounds = null;
        currentBounds = null;
        active = false;
        finished = false;
        blocks = new ArrayList<LogicBlock>();
        childGroups = new ArrayList<LogicGroup>();
        parentGroup = null;
        parentForeachGroup = null;
        depth = 0;
        trueCasesHit = false;
    }

    /**
     * Constructor that sets starting tag and type.
     *
     * @param startTag Tag that initiates creation of this group.
     * @param logicType Enumeration value defining group type.
     */
    public LogicGroup(BaseTag startTag, LogicType logicType) {
        // Unlike the empty constructor, this one does not set finished or trueCasesHit; they keep
        // the Java default of false.
        this.startTag = startTag;
        endTag = null;
        type = logicType;
        bounds = null;
        currentBounds = null;
        active = false;
        blocks = new ArrayList<LogicBlock>();
        childGroups = new ArrayList<LogicGroup>();
        parentGroup = null;
        parentForeachGroup = null;
        depth = 0;
    }

    /**
     * Sets new current bounds.
     *
     * @param startRow Starting row index for current logic block.
     * @param startCol Starting column index for current logic block.
     * @param endRow Ending row index or {@link CellSpan#UNSET}.
     * @param endCol Ending column index or {@link CellSpan#UNSET}.
     */
    public void setBounds(int startRow, int startCol, int endRow, int endCol) {
        // This replaces only the current bounds; the group-level bounds stay as they were, and
        // remain null if never set.
        currentBounds = new CellRange(startRow, startCol, endRow, endCol);
    }

    /**
     * Manually sets the parent-level logic group bounds together with the current bounds.
     *
     * @param startRow Starting row index.
     * @param startCol Starting column index.
     * @param endRow Ending row index or {@link CellSpan#UNSET}.
     * @param endCol Ending column index or {@link CellSpan#UNSET}.
     */
    public void setAllBounds(int startRow, int startCol, int endRow, int endCol) {
        bounds = new CellRange(startRow, startCol, endRow, endCol);
        currentBounds = new CellRange(startRow, startCol, endRow, endCol);
    }

    /**
     * Sets all values of the current bounds to the supplied value.
     *
     * @param value Value to apply to all ranges.
     */
    public void setUniformBounds(int value) {
        currentBounds = new CellRange(value, value, value, value);
    }

    /**
     * Used to re-evaluate the end row of a logical group's current block.
     *
     * @param endRow New end row to apply.
     * @param endCol New end column to apply.
     * @param block Logic block to which the update must be applied.
     */
    public void resizeBlockTo(int endRow, int endCol, LogicBlock block) {
        // A block with its own end tag is only resized; the other blocks of the group are not
        // moved.
        if (block.hasBlockEnd()) {
            block.setCurrentBounds(block.getCurrentBounds().top, block.getCurrentBounds().left, endRow, endCol);
            return;
        }

        // The change is measured from the old bottom-right corner; moving the end from (5,2) to
        // (7,2) gives rowDiff 2 and colDiff 0.
        int rowDiff = endRow - block.getCurrentBounds().bottom;
        int colDiff = endCol - block.getCurrentBounds().right;

        block.setCurrentBounds(block.getCurrentBounds().top, block.getCurrentBounds().left, endRow, endCol);

        // Shifts the bounds of the last logical block of the group by the same amount.
        LogicBlock nextBlock = getLastBlock();
        nextBlock.setCurrentBounds(nextBlock.getCurrentBounds().top + rowDiff, nextBlock.getCurrentBounds().left + colDiff,
                nextBlock.getCurrentBounds().bottom + rowDiff, nextBlock.getCurrentBounds().right + colDiff);
    }

    /**
     * Sets the end of the given block's current bounds and, unless the block has a block end, shifts the last
     * block of the group by the distance between the new end and the block's top-left corner.
     *
     * @param startRow Not used.
     * @param startCol Not used.
     * @param endRow Current group's ending row index.
     * @param endCol Current group's ending column index.
     * @param block The logic block to which the update is applied.
     */
    public void resizeBlockFrom(int startRow, int startCol, int endRow, int endCol, LogicBlock block) {
        if (block.hasBlockEnd()) {
            block.setCurrentBounds(block.getCurrentBounds().top, block.getCurrentBounds().left, endRow, endCol);
            return;
        }

        // This change is measured from the block's top-left corner, not from its old end; with top
        // 3 and endRow 7, rowDiff is 4.
        int rowDiff = endRow - block.getCurrentBounds().top;
        int colDiff = endCol - block.getCurrentBounds().left;

        block.setCurrentBounds(block.getCurrentBounds().top, block.getCurrentBounds().left, endRow, endCol);

        // Shifts the bounds of the last logical block of the group.
        LogicBlock nextBlock = getLastBlock();
        nextBlock.setCurrentBounds(nextBlock.getCurrentBounds().top + rowDiff, nextBlock.getCurrentBounds().left + colDiff,
                nextBlock.getCurrentBounds().bottom + rowDiff, nextBlock.getCurrentBounds().right + colDiff);
    }

    /**
     * Returns true if the parent-level bounds occupy one cell only.
     *
     * @return True if the parent bounds range covers one cell only.
     */
    public boolean isSingleCell() {
        // This reads the group-level bounds, which are null until setAllBounds has been called.
        return bounds.top == bounds.bottom && bounds.left == bounds.right;
    }

    /**
     * Sets end tag for logic group. This tag may be null.
     *
     * @param groupEndTag Block end tag for group.
     */
    public void setEndTag(BaseTag groupEndTag) {
        this.endTag = groupEndTag;
    }

    /**
     * Adds logic group to the list of child group references.
     *
     * @param child Child group to register for the current logic group.
     */
    public void addChildGroup(LogicGroup child) {
        this.childGroups.add(child);
    }

    /**
     * Gets starting tag.
     *
     * @return First tag for the logical group.
     */
    public BaseTag getStartTag() {
        return startTag;
    }

    /**
     * Gets end tag.
     *
     * @return Block end tag of the logical group.
     */
    public BaseTag getEndTag() {
        return endTag;
    }

    /**
     * Gets logical group type.
     *
     * @return The group's LogicType enum value.
     */
    public LogicType getType() {
        return type;
    }

    /**
     * Gets bounds for a single logical group.
     *
     * @return Starting and ending rows and columns of the group's parent bounds.
     */
    public CellRange getBounds() {
        return bounds;
    }

    /**
     * Gets current bounds for a logical group.
     *
     * @return A reference to the CellRange object containing the current top, left, bottom and right
     * values of a logic group.
     */
    public CellRange getCurrentBounds() {
        return currentBounds;
    }

    /**
     * Checks whether a true case has been already hit.
     *
     * @return True if a true case has been hit in the logic group.
     */
    public boolean hasTrueCaseHit() {
        return trueCasesHit;
    }

    /**
     * Sets true case flag.
     *
     * @param trueCaseHit True if a case has been hit.
     */
    public void setTrueCaseHit(boolean trueCaseHit) {
        this.trueCasesHit = trueCaseHit;
    }

    /**
     * Checks flag for whether this group is active.
     *
     * @return True if the logical group is active.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Sets active state of group.
     *
     * @param isActive True if the current logical group is active.
     */
    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    /**
     * Checks flag for whether this group has been completed.
     *
     * @return True if the logical group has completed its evaluation.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Sets completed state of group.
     *
     * @param isFinished True if the current logical group has finished.
     */
    public void setFinished(boolean isFinished) {
        this.finished = isFinished;
    }

    /**
     * Stores list of logic blocks belonging to the logic group.
     */
    public List<LogicBlock> getBlocks() {
        return blocks;
    }

    /**
     * Returns the first block belonging to the logic group.
     *
     * @return Reference to the first logic block of the logic group.
     */
    public LogicBlock getFirstBlock() {
        // This throws if the group has no blocks yet.
        return blocks.get(0);
    }

    /**
     * Returns the most recently added block belonging to the logic group.
     *
     * @return Reference to the last logic block of the logic group.
     */
    public LogicBlock getLastBlock() {
        // This throws if the group has no blocks yet, which also affects the resize methods.
        return blocks.get(blocks.size() - 1);
    }

    /**
     * Returns the block of the logic group being processed: the last one that is active.
     *
     * @return Reference to the current logic block, or null if no block of the group is active.
     */
    public LogicBlock getCurrentBlock() {
        LogicBlock current = null;
        for (LogicBlock block : blocks) {
            if (block.isActive()) {
                current = block;
            }
        }
        return current;
    }

    /**
     * Finds a block whose start or end tag is the given tag.
     *
     * @param tag Tag being tested.
     *
     * @return Matching block if found or null.
     */
    public LogicBlock findBlock(BaseTag tag) {
        for (LogicBlock block : blocks) {
            // Tags are compared by reference, and the first block that matches wins.
            if (block.getStartTag() == tag || block.getEndTag() == tag) {
                return block;
            }
        }

        return null;
    }

    /**
     * Checks whether the block attached to the supplied tag has been evaluated as true. Logs a message and
     * returns false if no block is found.
     *
     * @param tag Tag being tested.
     * @return True if the block attached to the tag has already been evaluated as true.
     */
    public boolean isTagEvaluated(BaseTag tag) {
        LogicBlock block = findBlock(tag);

        if (block != null) {
            return block.isEvaluated();
        }

        // This dereferences the tag, so a null tag that matches no block throws here.
        LOG.debug("Could not find logic block for tag: " + tag.getReferenceId());
        return false;
    }

    /**
     * Adds block to the list.
     *
     * @param block Logic block to add.
     */
    public void addBlock(LogicBlock block) {
        blocks.add(block);
    }

    /**
     * Stores child group list.
     */
    public List<LogicGroup> getChildGroups() {
        return childGroups;
    }

    /**
     * Get parent logic group.
     *
     * @return Parent logic group of this group. May be null.
     */
    public LogicGroup getParentGroup() {
        return parentGroup;
    }

    /**
     * Set parent logic group.
     *
     * @param parentLogicGroup Parent of the logic group.
     */
    public void setParentGroup(LogicGroup parentLogicGroup) {
        this.parentGroup = parentLogicGroup;
        // The parent must not be null; depth is always one more than the parent's depth at the
        // time of the call.
        this.depth = parentGroup.getDepth() + 1;
    }

    /**
     * Gets a reference to a parent foreach group to which this logic group belongs to. This may be null.
     *
     * @return A reference to the parent expansion group or null.
     */
    public ForEachGroup getParentForeachGroup() {
        return parentForeachGroup;
    }

    /**
     * Sets the reference to a parent foreach group to which this logic group
     * belongs to.
     *
     * @param parentForeachGroup
     */
    public void setParentForeachGroup(ForEachGroup parentForeachGroup) {
        this.parentForeachGroup = parentForeachGroup;
    }

    /**
     * Gets depth level of logic group. This is equal to the depth of the parent + 1.
     *
     * @return Depth level of current logic block.
     */
    public int getDepth() {
        return this.depth;
    }

    /**
     * Returns true if the logic group is a top-level group. This is the case if its associated start tag
     * is null.
     *
     * @return True if group is top-level.
     */
    public boolean isTopLevel() {
        return startTag == null;
    }

    /**
     * Collects the foreach groups of every block of the current logic group.
     *
     * @return A List contain the foreach group references associated to the current logic group.
     */
    public List<ForEachGroup> getForeachGroups() {
        // A new list is built on each call, so adding to it does not change the blocks.
        List<ForEachGroup> forEachGroups = new ArrayList<ForEachGroup>();

        for (LogicBlock block: blocks) {
            forEachGroups.addAll(block.getForeachGroups());
        }

        return forEachGroups;
    }
}
