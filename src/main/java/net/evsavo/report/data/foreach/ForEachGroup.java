/*
 * Tracks one foreach loop: its start and end tags, kind, three cell ranges, template and data
 * iterators, the current data node, an iteration count and status flags, plus parent and child
 * links forming a tree of nested loops. next starts the loop, finding the end tag on first use,
 * pushing the first data node onto the node stack and applying the break. nextWithBreak continues
 * it, popping the top node, applying the break and pushing the next node. When data runs out
 * either method marks the group finished and closes the data iterator. Ranges stay null until a
 * range setter runs.
 */
package net.evsavo.report.data.foreach;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Log;
import net.evsavo.env.DataSourceException;
import net.evsavo.report.data.TableExpander;
import net.evsavo.report.data.exception.ForeachTagException;
import net.evsavo.report.data.logic.LogicBlock;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.xmlreport.xsnv.DataContext;

/**
 * Represents the state of the loop defined by a ForEachTag and its matching EndForEachTag.
 */
public class ForEachGroup {
    private static final Log log = Log.getLogger(ForEachGroup.class);

    private ForEachTag startTag;
    private EndForEachTag endTag;
    private ForEachGroupType groupType;
    /**
     * baseRange is set only by setRanges; inner and outer also change through shiftEnd, the
     * end-position setters, setUniformRange and the collapse methods.
     */
    private CellRange baseRange;
    private CellRange outerRange;
    private CellRange innerRange;
    private DocIterator bodyIterator;
    private DocIterator endIterator;
    private DataSourceIterator dataIterator;
    private DataSourceNode currentNode;
    /**
     * Within this class only nextWithBreak increments it, once per continued step; next does not
     * count the first step, and reset sets it back to 0.
     */
    private int iterationCount;
    /**
     * Set by setPending and cleared by markFinished and reset; when nextWithBreak runs out of data
     * it closes the current node only if this is set.
     */
    private boolean pending;
    private boolean finished;
    /**
     * Neither constructor sets empty or childEmpty, so both start false; isEmptyGroup reports true
     * if either is set.
     */
    private boolean empty;
    private boolean childEmpty;
    // ForEachGroup mechanics for defining subforeach
    private List<ForEachGroup> childGroups;
    private ForEachGroup parentGroup;
    private LogicBlock logicBlock;
    /**
     * 0 for a root; setParent makes it one more than the parent's depth.
     */
    private int depth;
    private ForEachBreakHandler breakHandler;
    private int adjustment;


    /**
     * Leaves startTag null, which isTopLevel reads as the root of a foreach tree.
     */
    public ForEachGroup() {
        startTag = null;
        groupType = null;
        breakHandler = null;
        bodyIterator = null;
        dataIterator = null;
        currentNode = null;
        iterationCount = 0;
        pending = false;
        finished = false;
        depth = 0;
        parentGroup = null;
        logicBlock = null;
        adjustment = 0;
        childGroups = new ArrayList<ForEachGroup>();
    }

    public ForEachGroup(ForEachTag startTag, ForEachGroupType type, ForEachBreakHandler forEachBreakHandler) {
        this.startTag = startTag;
        this.groupType = type;
        this.breakHandler = forEachBreakHandler;
        bodyIterator = null;
        dataIterator = null;
        currentNode = null;
        iterationCount = 0;
        pending = false;
        finished = false;
        depth = 0;
        parentGroup = null;
        logicBlock = null;
        adjustment = 0;
        childGroups = new ArrayList<ForEachGroup>();
    }

    public void setPending() {
        this.pending = true;
    }

    /**
     * Marks the group finished and no longer pending.
     */
    public void markFinished() {
        this.finished = true;
        this.pending = false;
    }

    /**
     * Clears status flags and the count only; iterators, current node, ranges, end tag and tree
     * links stay as they are.
     */
    public void reset() {
        this.finished = false;
        this.pending = false;
        this.empty = false;
        this.childEmpty = false;
        this.iterationCount = 0;
    }

    /**
     * Takes the first step through the foreach
     *
     * @param currentIt The document iterator at the start tag
     */
    public boolean next(DocIterator currentIt, DataContext nodeStack) throws DataSourceException, ForeachTagException {
        // The end tag is searched on first use from a snapshot, so currentIt does not move; if
        // none is found it stays null and the search runs again on the next call.
        if (this.endTag == null) // lazy init
            this.endTag = findEndTag(currentIt);
        this.finished = false;
        // A null data iterator is handled like an exhausted one: the group is marked finished and
        // closeIterator just clears the field.
        DataSourceIterator dsi = getDataIterator();
        if (getDataIterator() != null && dsi.hasNext()) {
            try {
                // Here the node is pushed before the break runs, the reverse of nextWithBreak. Any
                // failure other than DataSourceException is logged and rethrown as
                // ForeachTagException with 105, naming the start tag.
                advance(dsi, startTag, nodeStack);
                breakHandler.applyBreak(startTag, currentIt);
            } catch (Exception e) {
                log.warn("Failed to process foreach iteration or break", e);
                if (e instanceof DataSourceException)
                    throw (DataSourceException) e;
                throw new ForeachTagException("Failed to process foreach break", 105, this.startTag);
            }
            return true;
        } else {
            markFinished();
            closeIterator();
            return false;
        }
    }

    /**
     * Continues to the next step, applying any break of the start tag.
     */
    public boolean nextWithBreak(TableExpander bodyStateHandler, DocIterator currentIt, DataContext nodeStack) throws DataSourceException, ForeachTagException {
        DataSourceIterator dsi = getDataIterator();
        if ((dsi != null) && (dsi.hasNext())) {
            incrementIteration();
            try {
                // Pops the top node before the break and pushes the new one after it; LEGACY
                // groups also run bodyStateHandler.copyRows over bodyIterator. Failures are
                // wrapped as in next, but name the end tag.
                closeTopNode(nodeStack);
                breakHandler.applyBreak(startTag, currentIt);
                advance(dsi, startTag, nodeStack);
                if (groupType == ForEachGroupType.LEGACY)
                    bodyStateHandler.copyRows(bodyIterator);
            } catch (Exception e) {
                log.warn("Failed to process foreach break or adjustment", e);
                if (e instanceof DataSourceException)
                    throw (DataSourceException) e;
                throw new ForeachTagException("Failed to process foreach break or adjustment", 105, this.endTag);
            }
            return true;
        } else {
            // The current node is closed only for a pending group; either way the group ends
            // finished with its data iterator closed.
            if (isPending())
                closeCurrentNode(nodeStack);
            markFinished();
            closeIterator();
        }
        return false;
    }

    /**
     * True if the base range is a single cell.
     */
    public boolean isSingleCell() {
        // Needs baseRange set and compares only its edges, so changes to inner or outer do not
        // affect the answer.
        return baseRange.top == baseRange.bottom
                && baseRange.left == baseRange.right;
    }

    public void incrementIteration() {
        this.iterationCount += 1;
    }

    public int getIterationCount() {
        return this.iterationCount;
    }

    /**
     * Moves only the bottom edges of outer and inner: a bottom of 5 with diff 2 becomes 7, and
     * baseRange is unchanged.
     */
    public void shiftEnd(int diff) {
        outerRange.bottom += diff;
        innerRange.bottom += diff;
    }

    /**
     * Changes outer only; setEndPositions below moves inner to the same edges as well.
     */
    public void setEndPosition(int endRow, int endCol) {
        this.outerRange.bottom = endRow;
        this.outerRange.right = endCol;
    }

    public void setEndPositions(int endRow, int endCol) {
        this.outerRange.bottom = endRow;
        this.outerRange.right = endCol;
        this.innerRange.bottom = endRow;
        this.innerRange.right = endCol;
    }

    public void setOuterRange(int startRow, int startCol, int endRow, int endCol) {
        this.outerRange = new CellRange(startRow, startCol, endRow, endCol);
    }

    public void setInnerRange(int startRow, int startCol, int endRow, int endCol) {
        this.innerRange = new CellRange(startRow, startCol, endRow, endCol);
    }

    public void setRanges(int startRow, int startCol, int endRow, int endCol) {
        // Three separate CellRange objects, so later edits to inner or outer leave baseRange as
        // set here.
        this.baseRange = new CellRange(startRow, startCol, endRow, endCol);
        this.innerRange = new CellRange(startRow, startCol, endRow, endCol);
        this.outerRange = new CellRange(startRow, startCol, endRow, endCol);
    }

    public void setUniformRange(int bounds) {
        // All four edges of inner and outer take the same value; baseRange is untouched.
        this.innerRange = new CellRange(bounds, bounds, bounds, bounds);
        this.outerRange = new CellRange(bounds, bounds, bounds, bounds);
    }

    /**
     * Close down the DataSource opened off the foreach
     *
     * @throws DataSourceException
     */
    public void closeIterator() throws DataSourceException {
        if (dataIterator != null)
            dataIterator.close();
        // The field is cleared even when it was already null, so a second call only clears it
        // again.
        dataIterator = null;
    }

    public void collapseToStartColumn() {
        // Both ranges shrink to the single top-left cell of outer: rows 2-6, columns 1-4 become
        // row 2, column 1.
        this.innerRange = new CellRange(outerRange.top, outerRange.left, outerRange.top, outerRange.left);
        this.outerRange = new CellRange(outerRange.top, outerRange.left, outerRange.top, outerRange.left);
    }

    public void collapseToEnd() {
        // Keeps outer's rows but narrows both ranges to its left column: rows 2-6, columns 1-4
        // become rows 2-6, column 1.
        this.innerRange = new CellRange(outerRange.top, outerRange.left, outerRange.bottom, outerRange.left);
        this.outerRange = new CellRange(outerRange.top, outerRange.left, outerRange.bottom, outerRange.left);
    }

    /**
     * Determine based on coordinate whether this group is in an unset state
     */
    public boolean isUnset() {
        // Only outer's top and bottom are checked; unset columns do not count.
        return (outerRange.top == CellRange.UNSET) || (outerRange.bottom == CellRange.UNSET);
    }

    /**
     * If the inner range starts at the given cell.
     */
    public boolean isAtCell(int rowInd, int colInd) {
        return this.innerRange.top == rowInd && this.innerRange.left == colInd;
    }

    public boolean isAtGroupCell(int rowInd, int colInd) {
        return this.innerRange.top == rowInd && this.innerRange.left == colInd;
    }

    public void setDataIterator(DataSourceIterator dsi) {
        this.dataIterator = dsi;
    }

    public void setCurrentNode(DataSourceNode node) {
        this.currentNode = node;
    }

    /**
     * Close the current node representing the foreach. If the node stack doesn't hold it, use the start tag to close.
     */
    private void closeCurrentNode(DataContext nodeStack) throws DataSourceException {
        DataSourceNode node;
        // If the current node is no longer on the stack, the node for the start tag is popped
        // instead; currentNode is cleared before the close.
        if (nodeStack.contains(currentNode)) {
            node = nodeStack.remove(currentNode);
        } else {
            node = nodeStack.popNodeFor(startTag);
        }
        currentNode = null;
        node.close();
    }

    private void closeTopNode(DataContext nodeStack) throws DataSourceException {
        // Closes whatever is on top of the node stack, relying on the previous step's node being
        // there.
        DataSourceNode node = nodeStack.popNode();
        node.close();
    }

    private void advance(DataSourceIterator dsi, BaseTag tag, DataContext nodeStack) {
        // The node becomes current and is pushed under the tag's data source name; both callers
        // pass startTag.
        DataSourceNode node = (DataSourceNode) dsi.next();
        currentNode = node;
        nodeStack.addNode(node, tag.getDataSourceName());
    }

    /**
     * Advances the iterator to this group's end tag
     *
     * @throws ForeachTagException If the end tag is not found
     */
    public void skipToEnd(DocIterator currentIt) throws ForeachTagException {
        // Stops with peek returning the end tag, without moving past it; reaching the end with no
        // match throws ForeachTagException with 103.
        while (currentIt.hasNext()) {
            Element next = currentIt.peek();
            if (next.equals(endTag)) {
                return;
            }
            currentIt.advance();
        }
        throw new ForeachTagException("Failed to iterate to end foreach tag on empty group", 103, this.endTag);
    }

    /**
     * Find the end tag for the group
     * <p>
     * Nested foreach tags are counted so their end tags are skipped.
     *
     * @return The end tag for this group, or null if none is found
     */
    private EndForEachTag findEndTag(DocIterator currentIt) {
        DocIterator snapshot = currentIt.snapshot();
        // This local depth counts nesting, separate from the field: each ForEachTag met adds one
        // and each EndForEachTag met above zero removes one, and the first EndForEachTag met at
        // zero is returned. With ForEach, EndForEach, EndForEach ahead, the first end closes the
        // nested loop and the second is returned.
        int depth = 0;
        while (snapshot.hasNext()) {
            Element next = snapshot.peek();
            if (next instanceof ForEachTag)
                depth++;
            if (next instanceof EndForEachTag) {
                if (depth == 0)
                    return (EndForEachTag) next;
                else
                    depth--;
            }
            snapshot.advance();
        }
        log.error("Failed to find endforeach tag");
        return null;
    }

    public ForEachTag getStartTag() {
        return this.startTag;
    }

    public EndForEachTag getEndTag() {
        return this.endTag;
    }

    public void setEndTag(EndForEachTag endForEachTag) {
        this.endTag = endForEachTag;
    }

    public ForEachGroupType getGroupType() {
        return this.groupType;
    }

    public CellRange getBaseRange() {
        return this.baseRange;
    }

    public CellRange getOuterRange() {
        return this.outerRange;
    }

    public CellRange getInnerRange() {
        return this.innerRange;
    }

    public DocIterator getBodyIterator() {
        return this.bodyIterator;
    }

    public void setBodyIterator(DocIterator di) {
        this.bodyIterator = di;
    }

    public DataSourceIterator getDataIterator() {
        return this.dataIterator;
    }

    public DataSourceNode getCurrentNode() {
        return this.currentNode;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isPending() {
        return this.pending;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isEmptyGroup() {
        return this.empty || this.childEmpty;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isChildEmpty() {
        return childEmpty;
    }

    public void setChildEmpty(boolean empty) {
        this.childEmpty = empty;
    }

    public int getDepth() {
        return depth;
    }

    public int getAdjustment() {
        return this.adjustment;
    }

    public void setAdjustment(int adjustment) {
        this.adjustment = adjustment;
    }

    public List<ForEachGroup> getChildGroups() {
        return childGroups;
    }


    /**
     * Returns all of the ForEachGroups that are a subset of the ForEachGroup
     */
    public List<ForEachGroup> getAllDescendants() {
        // Depth-first, each child before its own descendants: children A (with child A1) and B
        // give A, A1, B.
        List<ForEachGroup> allChildrenGroups = new ArrayList<ForEachGroup>();
        for (ForEachGroup child : this.childGroups) {
            allChildrenGroups.add(child);
            allChildrenGroups.addAll(child.getAllDescendants());
        }
        return allChildrenGroups;
    }


    /**
     * Appends without a duplicate check and without setting the child's parent; a group added
     * twice appears twice in getAllDescendants.
     */
    public void addChild(ForEachGroup childGroup) {
        this.childGroups.add(childGroup);
    }

    public ForEachGroup getParent() {
        return this.parentGroup;
    }

    public List<ForEachGroup> getAncestors() {
        // Nearest first: the parent, then its parent, up to a group with no parent.
        List<ForEachGroup> parentGroups = new ArrayList<ForEachGroup>();
        ForEachGroup parent = this.parentGroup;
        while (parent != null) {
            parentGroups.add(parent);
            parent = parent.getParent();
        }
        return parentGroups;
    }

    public void setParent(ForEachGroup parentForeachGroup) {
        this.parentGroup = parentForeachGroup;
        // parentForeachGroup must be non-null because its depth is read. The group is not added to
        // the parent's children; addChild does that separately.
        this.depth = parentGroup.getDepth() + 1;
    }

    public LogicBlock getLogicBlock() {
        return this.logicBlock;
    }

    public void setLogicBlock(LogicBlock parentLogicBlock) {
        this.logicBlock = parentLogicBlock;
    }

    public boolean isTopLevel() {
        return this.startTag == null;
    }

    public boolean isInsideParent() {
        if (this.parentGroup == null) {
            return false;
        } else {
            // Counts as inside when both base ranges start at the same top-left cell; their ends
            // are not compared.
            return sharesBaseRange(this.parentGroup);
        }
    }

    /**
     * Checks whether a child group starting at this group's base cell isn't finished.
     */
    public boolean hasUnfinishedChild() {
        // Only children whose base range starts at this group's base cell are considered; other
        // children may be unfinished without changing the result.
        if (this.childGroups.isEmpty()) {
            return false;
        } else {
            for (ForEachGroup child : this.childGroups) {
                if (sharesBaseRange(child)) {
                    if (!child.isFinished())
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Checks whether a template cell in this group's base range is part of a vertical merge.
     */
    public boolean hasMergedCells() {
        // Template cell holding the start tag; without one, or before baseRange is set, the answer
        // is false.
        ElementCell startCell = (ElementCell) this.startTag.getParentOfType(Element.TYPE_CELL);
        if (startCell == null || this.baseRange == null)
            return false;
        ElementTable table = startCell.getRow().getTable();
        // An unset bottom or right edge reaches to the last row or column of the table.
        int lastRow = (this.baseRange.bottom == CellRange.UNSET) ? table.getRowCount() - 1
                : Math.min(this.baseRange.bottom, table.getRowCount() - 1);
        // Example: base rows 2-4 and columns 1-3 in a 4-row table give lastRow = min(4, 3) = 3, so
        // rows 2 and 3 are scanned, a merged cell in column 2 returns true and one in column 0 is
        // ignored. A top below 0 is scanned from row 0.
        for (int rowInd = Math.max(this.baseRange.top, 0); rowInd <= lastRow; rowInd++) {
            ElementRow row = table.getRow(rowInd);
            for (int cellInd = 0; cellInd < row.getCellCount(); cellInd++) {
                ElementCell cell = row.getCell(cellInd);
                boolean inRange = cell.getColumnIndex() >= this.baseRange.left
                        && (this.baseRange.right == CellRange.UNSET || cell.getColumnIndex() <= this.baseRange.right);
                if (inRange && cell.isMerged())
                    return true;
            }
        }
        return false;
    }

    /**
     * Check if the base range of the given group starts at the same cell as this group's base range.
     */
    private boolean sharesBaseRange(ForEachGroup groupToCheck) {
        // Both base ranges must be set.
        return ((groupToCheck.getBaseRange().top == this.baseRange.top)
                && (groupToCheck.getBaseRange().left == this.baseRange.left));
    }

    public DocIterator getEndIterator() {
        return this.endIterator;
    }

    public void setEndIterator(DocIterator it) {
        this.endIterator = it;
    }

    /**
     * Start column of the group's base range
     */
    public static int getBaseColumn(ForEachGroup group) {
        return group.getBaseRange().left;
    }

    /**
     * End column of the group's base range
     */
    public static int getBaseEndColumn(ForEachGroup group) {
        return group.getBaseRange().right;
    }
}
