package net.evsavo.report.data.foreach;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Log;
import net.evsavo.report.data.TableExpander;
import net.evsavo.report.data.exception.ForeachTagException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.xmlreport.context.DataSourceStack;

/**
 * Wraps a single declaration of foreach starting and ending tags, the data iterator they're based on,
 * and expansion activity. Can (and often do) nest within one another.
 * Models the geometric bounds of the start and end tags, and the current starting point
 * of any cells they encompass. Also models which tags, bodies, and state have been opened/entered/
 * started, iterator implementations, and data iteration.
 */

public class ForeachGroup {
    private static final Log log = Log.getLogger(ForeachGroup.class);

    private ForEachTag startTag;
    private EndForEachTag endTag;
    private ExpansionType expansionType;

    private ExpansionBounds templateBounds;
    private ExpansionBounds expansionBounds;  // represents what will be expanded
    /**
     * Bounds hold row and column indexes. UNSET (-1) marks an open end.
     */
    private ExpansionBounds currentBounds;  // represents what is currently expanded/already shown

    private DocIterator bodyIterator;
    private DocIterator markedIterator;
    private DataSourceIterator dataIterator;

    private int iterationCount;
    private boolean active;
    private boolean finished;
    private boolean emptyRows;
    private boolean emptyColumns;

    private List<ForeachGroup> childGroups;
    private ForeachGroup parentGroup;
    private int depth;

    private SectionBreaker breakHandler;

    /**
     * Creates the root group. It has no start tag, and isRoot depends on that.
     */
    public ForeachGroup() {
        this.startTag = null;
        //endTag resolved when encountered
        this.expansionType = null;
        this.breakHandler = null;
        this.bodyIterator = null;
        this.dataIterator = null;
        this.iterationCount = 0;
        this.active = false;
        this.finished = false;
        this.depth = 0;
        this.parentGroup = null;  // root group has no parent
        this.childGroups = new ArrayList<ForeachGroup>();
    }

    public ForeachGroup(ForEachTag startTag, ExpansionType expansionType, SectionBreaker breaker) {
        this.startTag = startTag;
        this.expansionType = expansionType;
        this.breakHandler = breaker;
        this.bodyIterator = null;
        this.dataIterator = null;
        this.iterationCount = 0;
        this.active = false;
        this.finished = false;
        this.depth = 0;
        this.parentGroup = null; // parent group is set later
        this.childGroups = new ArrayList<ForeachGroup>();
    }

    public void activate() {
        this.active = true;
    }

    public void finish() {
        this.finished = true;
        this.active = false;
    }

    public void reset() {
        this.finished = false;
        this.active = false;
        this.iterationCount = 0;
    }

    public boolean advance(DocIterator currentIt, DataSourceStack nodeStack) throws DataSourceException, ForeachTagException {
        // The end tag is resolved lazily, on the first advance only.
        if (this.endTag == null)
            this.endTag = findEndTag(currentIt);
        this.finished = false;

        DataSourceIterator dsi = getDataIterator();
        // With no data iterator or no data left, the group finishes and closes its iterator.
        if (getDataIterator() != null && dsi.hasNext()) {
            try {
                advanceNode(dsi, this.startTag, nodeStack);
                // The node is pushed before the break is handled, the reverse of advanceWithBody.
                this.breakHandler.handleBreak(this.startTag, currentIt);
                return true;
            } catch (Exception e) {
                log.warn("Failed to process foreach iteration or break", e);
                if (e instanceof DataSourceException)
                    throw (DataSourceException) e;
                else
                    throw new ForeachTagException("Failed to process foreach break", 105, this.startTag);
            }
        } else {
            finish();
            closeIterator();
            return false;
        }
    }

    public boolean advanceWithBody(TableExpander bodyState, DocIterator currentIt, DataSourceStack nodeStack) throws DataSourceException, ForeachTagException {
        DataSourceIterator dsi = getDataIterator();
        if (dsi != null && dsi.hasNext()) {
            // The count goes up before any work, so it also covers an iteration that then fails.
            incrementIteration();
            try {
                // The previous node is popped and closed before the break, then the next node is
                // pushed.
                closeCurrentNode(nodeStack);
                this.breakHandler.handleBreak(this.startTag, currentIt);
                advanceNode(dsi, this.startTag, nodeStack);
                // Only LEGACY expansion copies body rows on each iteration.
                if (this.expansionType == ExpansionType.LEGACY) {
                    bodyState.copyRows(bodyIterator);
                }
                return true;
            } catch (Exception e) {
                log.warn("Failed to process foreach break or adjustment", e);
                if (e instanceof DataSourceException)
                    throw (DataSourceException) e;
                else
                    throw new ForeachTagException("Failed to process foreach break or adjustment", 105, this.endTag);
            }
        } else {
            // An inactive group has no ForEachTag node on the stack, so closing one would pop the
            // wrong node.
            if (isActive()) {
                // only an active group closes its ForEachTag node
                closeForEachNode(nodeStack, this.startTag);
            }
            finish();
            closeIterator();
            return false;
        }
    }

    /**
     * Increment the iteration counter.
     */
    public void incrementIteration() {
        this.iterationCount++;
    }

    public void setExpansionEnd(int endRow, int endCol) {
        // Needs expansion bounds already set, or this throws NullPointerException.
        this.expansionBounds.endRow = endRow;
        this.expansionBounds.endCol = endCol;
    }

    public void setExpansionBounds(int startRow, int startCol, int endRow, int endCol) {
        this.expansionBounds = new ExpansionBounds(startRow, startCol, endRow, endCol);
    }

    public void setCurrentBounds(int startRow, int startCol, int endRow, int endCol) {
        this.currentBounds = new ExpansionBounds(startRow, startCol, endRow, endCol);
    }

    public void setAllBounds(int startRow, int startCol, int endRow, int endCol) {
        this.templateBounds = new ExpansionBounds(startRow, startCol, endRow, endCol);
        this.currentBounds = new ExpansionBounds(startRow, startCol, endRow, endCol);
        this.expansionBounds = new ExpansionBounds(startRow, startCol, endRow, endCol);
    }

    public void resetBounds(int bounds) {
        // Uses one value for all four coordinates. Example: UNSET makes both bounds unbounded.
        this.currentBounds = new ExpansionBounds(bounds, bounds, bounds, bounds);
        this.expansionBounds = new ExpansionBounds(bounds, bounds, bounds, bounds);
    }

    /**
     * Close the data iterator associated with this foreach group. This method will
     * have no effect if the group has no data iterator.
     *
     * @throws DataSourceException if closing the iterator fails
     */
    public void closeIterator() throws DataSourceException {
        if (this.dataIterator != null)
            this.dataIterator.close();
        // Clearing the reference makes a later close a no-op.
        this.dataIterator = null;
    }

    /**
     * Sets both the current and expansion bounds to the start cell
     */
    public void collapseToStart() {
        // Both bounds are derived from the old expansion start, so that start must be read before
        // being replaced.
        this.currentBounds = new ExpansionBounds(
                this.expansionBounds.startRow, this.expansionBounds.startCol,
                this.expansionBounds.startRow, this.expansionBounds.startCol);
        this.expansionBounds = new ExpansionBounds(
                this.expansionBounds.startRow, this.expansionBounds.startCol,
                this.expansionBounds.startRow, this.expansionBounds.startCol);
    }

    /**
     * Sets both the current and expansion bounds to the expansion rows, limited to the start column
     */
    public void collapseToRowRange() {
        this.currentBounds = new ExpansionBounds(
                this.expansionBounds.startRow, this.expansionBounds.startCol,
                this.expansionBounds.endRow, this.expansionBounds.startCol);
        this.expansionBounds = new ExpansionBounds(
                this.expansionBounds.startRow, this.expansionBounds.startCol,
                this.expansionBounds.endRow, this.expansionBounds.startCol);
    }

    public boolean isUnbounded() {
        //cells are unbounded when their bounds are set to -1 (UNSET value). See ExpansionBounds.
        return (this.expansionBounds.startRow == ExpansionBounds.UNSET
                || this.expansionBounds.endRow == ExpansionBounds.UNSET);
    }

    private void advanceNode(DataSourceIterator dsi, BaseTag tag, DataSourceStack nodeStack) {
        DataSourceNode node = (DataSourceNode) dsi.next();
        nodeStack.addNode(node, tag.getDataSourceName());
    }

    private void closeForEachNode(DataSourceStack nodeStack, ForEachTag foreachTag) throws DataSourceException {
        DataSourceNode node = nodeStack.popNodeFor(foreachTag);
        node.close();
    }

    private void closeCurrentNode(DataSourceStack nodeStack) throws DataSourceException {
        DataSourceNode node = nodeStack.popNode();
        node.close();
    }

    /**
     * Advances the currentIt iterator until the current position is equal
     * to the endTag associated with this ForEachGroup.
     *
     * @param currentIt The DocIterator being traversed by the report interpreter
     * @throws ForeachTagException if the end tag cannot be found.
     */
    public void skipToEnd(DocIterator currentIt) throws ForeachTagException {
        Element next;
        while (currentIt.hasNext()) {
            next = currentIt.peek();
            // Stops before the end tag, which stays as the next element.
            if (next.equals(this.endTag)) {
                return;
            } else {
                currentIt.advance();
            }
        }
        // Running out of elements means the matching end tag is not in this iterator.
        throw new ForeachTagException("Failed to iterate to end foreach tag on empty group", 103, this.endTag);
    }

    /**
     * Searches a copy of the DocIterator for the EndForEachTag matching this group's
     * ForEachTag, skipping over nested foreach tags.
     *
     * @return The EndForeachTag object that matches, according to naive rules, the group's ForeachTag
     */
    private EndForEachTag findEndTag(DocIterator currentIt) {
        // make a copy so this doesn't overwrite the currentIt being traversed by the caller
        DocIterator snapshot = currentIt.snapshot();
        Element next;
        // Each nested start tag must be matched by an end tag before the matching end tag for this
        // group can be found.
        int depth = 0;
        while (snapshot.hasNext()) {
            next = snapshot.peek();

            if (next instanceof ForEachTag)
                depth++;

            if (next instanceof EndForEachTag) {
                if (depth == 0) {
                    return (EndForEachTag) next;
                } else {
                    depth--;
                }
            }

            // advance to the next element
            snapshot.advance();
        }
        log.error("Failed to find endforeach tag");
        // Returns null when no match is found, and advance then keeps trying on later calls.
        return null;
    }


    public ForEachTag getStartTag() {
        return startTag;
    }

    public EndForEachTag getEndTag() {
        return endTag;
    }

    public void setEndTag(EndForEachTag endForEachTag) {
        this.endTag = endForEachTag;
    }

    public ExpansionType getExpansionType() {
        return expansionType;
    }

    public ExpansionBounds getTemplateBounds() {
        return templateBounds;
    }

    public ExpansionBounds getExpansionBounds() {
        return expansionBounds;
    }

    public ExpansionBounds getCurrentBounds() {
        return currentBounds;
    }

    public DocIterator getBodyIterator() {
        return bodyIterator;
    }

    public void setBodyIterator(DocIterator di) {
        this.bodyIterator = di;
    }

    public DataSourceIterator getDataIterator() {
        return dataIterator;
    }

    public void setDataIterator(DataSourceIterator dsi) {
        this.dataIterator = dsi;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public boolean isActive() {
        return active;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isEmptyRows() {
        return emptyRows;
    }

    public void setEmptyRows(boolean empty) {
        this.emptyRows = empty;
    }

    public boolean isEmptyColumns() {
        return emptyColumns;
    }

    public void setEmptyColumns(boolean empty) {
        this.emptyColumns = empty;
    }

    public int getDepth() {
        return depth;
    }

    public List<ForeachGroup> getChildGroups() {
        return childGroups;
    }

    /**
     * Get all descendant groups, depth first.
     */
    public List<ForeachGroup> getAllDescendants() {
        List<ForeachGroup> allChildrenGroups = new ArrayList<ForeachGroup>();
        for (ForeachGroup child : this.childGroups) {
            allChildrenGroups.add(child);
            // Each child is added before its own descendants, giving pre-order.
            allChildrenGroups.addAll(child.getAllDescendants());
        }
        return allChildrenGroups;
    }

    /**
     * Add another ForeachGroup to the list of children this group expands
     *
     * @param childGroup The ForeachGroup to add to the children of this instance
     */
    public void addChild(ForeachGroup childGroup) {
        this.childGroups.add(childGroup);
    }

    public ForeachGroup getParentGroup() {
        return parentGroup;
    }

    /**
     * Get a list of foreach groups that are ancestral parents of this ForeachGroup instance, starting with the
     * immediate parent and ending with the outermost group.
     *
     * @return all ancestors of this instance, nearest first.
     */
    public List<ForeachGroup> getAncestors() {
        List<ForeachGroup> parentGroups = new ArrayList<ForeachGroup>();
        ForeachGroup parent = this.parentGroup;
        while (parent != null) {
            parentGroups.add(parent);
            parent = parent.getParentGroup();
        }
        return parentGroups;
    }

    public void setParentGroup(ForeachGroup parentGroup) {
        this.parentGroup = parentGroup;
        // Depth is one more than the parent's. The parent must not be null.
        this.depth = parentGroup.getDepth() + 1;
    }

    public boolean isRoot() {
        return this.startTag == null;
    }

    /**
     * @param rowInd the current cell under evaluation's row index
     * @param colInd the current cell under evaluation's column index
     * @return Whether the row and column index point to the start of the ForeachGroup.
     */
    public boolean isCurrentCell(int rowInd, int colInd) {
        return this.currentBounds.startRow == rowInd
                && this.currentBounds.startCol == colInd;
    }

    /**
     * Same test as isCurrentCell.
     */
    public boolean isCurrentStart(int rowInd, int colInd) {
        return this.currentBounds.startRow == rowInd
                && this.currentBounds.startCol == colInd;
    }

    /**
     * Return true if the template bounds of this instance start at the same row and column as those of the parent.
     *
     * @return whether bounds of the current instance start at the same cell as the parent's bounds.
     */
    public boolean isAlignedWithParent() {
        if (this.parentGroup == null) {
            return false;
        } else {
            return isAlignedWithTemplate(this.parentGroup);
        }
    }

    /**
     * Whether any immediate child whose template starts at the same cell as this group's template
     * is not yet finished.
     *
     * @return whether this foreach instance has such an unfinished child.
     */
    public boolean hasActiveChild() {
        if (this.childGroups.isEmpty()) {
            return false;
        } else {
            for (ForeachGroup child : this.childGroups) {
                // Compares template starts, so a child starting elsewhere never counts as active.
                if (isAlignedWithTemplate(child) && !child.isFinished())
                    return true;
            }
            return false;
        }
    }

    /**
     * Whether the foreach group template matches (starting tag row and column) with the ForeachGroup being compared with
     */
    private boolean isAlignedWithTemplate(ForeachGroup groupToCheck) {
        // Needs template bounds on both groups, which are set only by setAllBounds.
        return (groupToCheck.getTemplateBounds().startRow == this.templateBounds.startRow &&
                groupToCheck.getTemplateBounds().startCol == this.templateBounds.startCol);
    }

    public void setMarkedIterator(DocIterator it) {
        this.markedIterator = it;
    }

    public DocIterator getMarkedIterator() {
        return this.markedIterator;
    }

    public static int getTemplateStartCol(ForeachGroup group) {
        return group.getTemplateBounds().startCol;
    }

    public static int getTemplateEndCol(ForeachGroup group) {
        return group.getTemplateBounds().endCol;
    }

}
