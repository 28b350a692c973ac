/*
 * Builds a tree of conditional logic groups (IF and SWITCH regions) over one table and answers
 * layout questions about them while the table is rendered. processExpansionTree runs first:
 * buildLogicGroups scans every cell for start tags, follows each to its middle and end tags to
 * form LogicGroups made of LogicBlocks, and links each group to the for-each expansion groups
 * whose ranges it overlaps. attachRootGroups then hangs the groups under logicGroupTree, and
 * checkNesting rejects bad layouts. After that, the process*Tag methods activate and deactivate
 * blocks as tags are evaluated and shift expansion and group bounds. The on* callbacks use the
 * deepest active block to return CONTINUE, SKIP or SKIP_TENTATIVE for each paragraph, cell and row
 * boundary.
 */
package net.evsavo.report.data.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.evsavo.document.IElementBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Log;
import net.evsavo.report.data.ExpansionState;
import net.evsavo.report.data.DataProcessor;
import net.evsavo.report.data.TableExpander;
import net.evsavo.report.data.exception.LogicTagException;
import net.evsavo.report.data.TagPosition;
import net.evsavo.report.data.BaseElementExpander;
import net.evsavo.report.data.foreach.CellRange;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.report.data.foreach.ForEachGroupType;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.util.tree.Tree;
import net.evsavo.util.tree.TreeNode;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Wrapper for all general-purpose logic that happens across iterations.
 */
public class LogicTagProcessor {
    private static final Log logger = Log.getLogger(LogicTagProcessor.class);
    /**
     * Tag types that open a logic group; getLogicType accepts only IfTag and SwitchTag, so any
     * start tag must be one of these.
     */
    public static int[] startTagTypes = new int[]{BaseTag.IF, BaseTag.SWITCH};
    /**
     * Tag types that end one block and start the next inside the same group. In BLOCK groups
     * setBlockBounds stops the ending block one column before the cell that holds one of these
     * tags.
     */
    public static int[] midTagTypes = new int[]{BaseTag.ELSE, BaseTag.CASE};
    /**
     * Tag types that close a whole group; when scanGroupBlocks or findBlockEndTag reaches one of
     * these, the group scan ends.
     */
    public static int[] endTagTypes = new int[]{BaseTag.END_IF, BaseTag.END_SWITCH};
    /**
     * Every discovered group hangs under this tree's root, whose value comes from the no-argument
     * LogicGroup constructor; the tree searches skip any node whose group reports isTopLevel.
     */
    private final Tree<LogicGroup> logicGroupTree;

    private final ElementTable table;
    /**
     * Holds scope flags, delayed row blocks and the current logic row; the on* callbacks and the
     * end-tag handling read and change it.
     */
    private final DataProcessor dataScope;
    /**
     * Gives the table, row and cell being rendered; processIfTag, updateElseRowState and
     * flagCurrentRow read and update it.
     */
    private final TableExpander contextState;

    /**
     * Rendering constructor: takes the data scope and body state from the node handler, so the on*
     * callbacks and process*Tag methods can use them.
     */
    public LogicTagProcessor(ElementTable table, BaseElementExpander nodeHandler) {
        this.table = table;
        this.dataScope = nodeHandler.getContext();
        this.contextState = nodeHandler.getBodyState();
        this.logicGroupTree = new Tree<>(new LogicGroup());
    }

    /**
     * Parse-only constructor: dataScope and contextState stay null, so only methods that touch
     * neither (group building, nesting checks, lookups) can be used on an instance made here.
     */
    public LogicTagProcessor(ElementTable table) {
        this.table = table;
        this.dataScope = null;
        this.contextState = null;
        this.logicGroupTree = new Tree<>(new LogicGroup());
    }

    /**
     * Build the logic groups of the table, link them to the expansion groups and validate their nesting.
     */
    public void processExpansionTree(Tree<ForEachGroup> expansionTree) throws LogicTagException {
        // Expansions are linked while each group is created, so the expansion tree must be
        // complete before this call.
        List<LogicGroup> logicGroups = buildLogicGroups(expansionTree);
        // Attaching needs the parent and child links set during building; only groups of depth
        // zero are attached here, and their descendants follow through getChildGroups.
        attachRootGroups(logicGroups);
        // Nesting is checked last because it compares the final bounds that building assigned to
        // each group and block.
        checkNesting(logicGroups);
    }

    /**
     * Decides whether a paragraph start is emitted. With no active block around the paragraph,
     * nothing limits it. Inside a block, a BLOCK paragraph that isParaInBlock accepts as content
     * outside the block is kept.
     */
    public IterationResult onParagraphStart(ElementPara para) {
        LogicBlock currentLogicBlock = findActiveBlockFor(para);
        if (currentLogicBlock == null) {
            return IterationResult.CONTINUE;
        } else {
            // paraCell is null for a paragraph that is not inside a cell; isParaInBlock then
            // returns false because of its null checks.
            ElementCell paraCell = (ElementCell) para.getParentOfType(Element.TYPE_CELL);
            if (isParaInBlock(currentLogicBlock, para, paraCell, true)) {
                return IterationResult.CONTINUE;
            }
            // Every on* callback ends with this rule: a block whose false branch is pending lets
            // the element through, any other active block skips it.
            return currentLogicBlock.isFalseBranchPending() ? IterationResult.CONTINUE : IterationResult.SKIP;
        }
    }


    public IterationResult onParagraphEnd(ElementParaEnd paraEnd) {
        LogicBlock currentLogicBlock = findActiveBlockFor(paraEnd);
        if (currentLogicBlock == null) {
            return IterationResult.CONTINUE;
        }

        ElementPara para = paraEnd.getPara();
        ElementCell paraCell = (ElementCell) para.getParentOfType(Element.TYPE_CELL);
        // The scope of the group owning the block decides whether the scope flag is set; the ROW
        // exception below only applies while the flag is set.
        ExpansionState scope = dataScope.findScopeForGroup(currentLogicBlock.getLogicGroup());

        // True only for a paragraph in the table's last column; with four columns, a paragraph in
        // column index 3 qualifies.
        boolean lastCellInRow = paraCell != null && paraCell.getColumnIndex() == table.getColumnCount() - 1;
        // For flagged ROW logic, the paragraph end in the last cell of the block's bottom row
        // still passes, which keeps that row's closing structure in place.
        if (dataScope.isScopeFlag(scope) && currentLogicBlock.getLogicType() == LogicType.ROW && paraCell.getRow().getIndex() == currentLogicBlock.getBounds().bottom && lastCellInRow) {
            return IterationResult.CONTINUE;
        }


        //First check: last paragraph of the block's top right cell
        boolean lastParaInCell = para.getNext() == null;
        // A BLOCK's top row holds its start tag; letting the final paragraph of the top-right cell
        // through keeps that cell well formed even when the block is skipped.
        if (currentLogicBlock.getLogicType() == LogicType.BLOCK && paraCell.getColumnIndex() == currentLogicBlock.getBounds().right
                && paraCell.getRow().getIndex() == currentLogicBlock.getBounds().top && lastParaInCell) {
            return IterationResult.CONTINUE;
        }
        if (isParaInBlock(currentLogicBlock, para, paraCell, false)) {
            return IterationResult.CONTINUE;
        }
        return currentLogicBlock.isFalseBranchPending() ? IterationResult.CONTINUE : IterationResult.SKIP;
    }

    /**
     * Decides, for BLOCK groups that have content outside, whether a paragraph belongs to that
     * outside content. A paragraph whose body holds the block's end tag always does. Otherwise
     * only the first paragraph of a cell in the block's left column qualifies, excluding the
     * bottom row and, at paragraph end, the top-left start cell. Example with rows 2 to 5 and left
     * column 1: cell (3,1) is accepted; cell (5,1) is not; cell (2,1) is accepted at paragraph
     * start but not at paragraph end.
     */
    private boolean isParaInBlock(LogicBlock currentLogicBlock, ElementPara para, ElementCell
            paraCell, boolean isParaStart) {
        if (currentLogicBlock.getLogicType() == LogicType.BLOCK && currentLogicBlock.hasContentOutside()) {
            if (para.getListBody().contains(currentLogicBlock.getEndTag())) {
                return true;
            }
            boolean isFirstParaInCell = paraCell != null && paraCell.getFirstPara() == para;
            // Bottom-row cells are excluded, so the end-tag paragraph check above is the only way
            // a bottom-row paragraph can count as inside.
            boolean isLastRowOfBlock = paraCell != null && paraCell.getRow().getIndex() == currentLogicBlock.getBounds().bottom;
            //Second check: for when blocks and bounds have same top and left(aka. shows in top left corner)
            boolean isStartCell = !isParaStart && paraCell != null && paraCell.getColumnIndex() == currentLogicBlock.getBounds().left
                    && paraCell.getRow().getIndex() == currentLogicBlock.getBounds().top;
            if (!isStartCell && !isLastRowOfBlock && isFirstParaInCell && paraCell.getColumnIndex() == currentLogicBlock.getBounds().left) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a cell start is emitted. Only a BLOCK that has content outside and whose
     * false branch is not pending can keep a cell it would otherwise skip: a left-column cell
     * strictly between the top and bottom rows, or the bottom-right cell. For example, with a
     * block over rows 1 to 4 and columns 2 to 5, cell (2,2) and cell (4,5) continue, but cell
     * (1,2) falls through to the final rule.
     */
    public IterationResult onCellStart(ElementCell cell) {
        LogicBlock currentLogicBlock = findActiveBlockFor(cell);
        if (currentLogicBlock == null) {
            return IterationResult.CONTINUE;
        }
        if (currentLogicBlock.getLogicType() == LogicType.BLOCK && !currentLogicBlock.isFalseBranchPending()) {
            if (currentLogicBlock.hasContentOutside()) {
                if (cell.getRow().getIndex() != currentLogicBlock.getBounds().top && cell.getRow().getIndex() != currentLogicBlock.getBounds().bottom && cell.getColumnIndex() == currentLogicBlock.getBounds().left) {
                    return IterationResult.CONTINUE;
                } else if (cell.getRow().getIndex() == currentLogicBlock.getBounds().bottom && cell.getColumnIndex() == currentLogicBlock.getBounds().right) {
                    return IterationResult.CONTINUE;
                }
            }
        }
        return currentLogicBlock.isFalseBranchPending() ? IterationResult.CONTINUE : IterationResult.SKIP;
    }

    /**
     * Decides whether a cell end is emitted. The checks run in a set order: the scope-flag tests
     * come first and can end the method, then the BLOCK top-right cell, then finished column
     * expansions, then the left-column rule. Moving a test changes which cells survive.
     */
    public IterationResult onCellEnd(ElementCellEnd cellEnd) {
        LogicBlock currentLogicBlock = findActiveBlockFor(cellEnd);
        if (currentLogicBlock == null) {
            return IterationResult.CONTINUE;
        }
        ExpansionState scope = dataScope.findScopeForGroup(currentLogicBlock.getLogicGroup());
        ElementCell cell = cellEnd.getCell();

        // Unlike the paragraph version, no bottom-row test is made, so every last-column cell end
        // of a flagged ROW block passes.
        boolean lastCellInRow = cell.getColumnIndex() == table.getColumnCount() - 1;
        if (dataScope.isScopeFlag(scope) && currentLogicBlock.getLogicType() == LogicType.ROW && lastCellInRow) {
            return IterationResult.CONTINUE;
        }
        // Once the scope is suppressed every other cell end is skipped. The row-logic exception
        // above is the only one that still passes.
        if (dataScope.isScopeFlag(scope)) {
            return IterationResult.SKIP;
        }

        // The top-right cell of a BLOCK holds the start row's last cell, so its end is kept,
        // matching the paragraph-end rule for that cell.
        if (currentLogicBlock.getLogicType() == LogicType.BLOCK && cell.getColumnIndex() == currentLogicBlock.getBounds().right && cell.getRow().getIndex() == currentLogicBlock.getBounds().top) {
            return IterationResult.CONTINUE;
        }
        if (currentLogicBlock.hasBlockEnd() && !currentLogicBlock.isFalseBranchPending()) {
            // The column expansions are read from the group's first block, so a finished COLUMN
            // expansion attached there affects the cell ends of every later block in the same
            // group.
            LogicBlock firstBlock = currentLogicBlock.getLogicGroup().getFirstBlock();
            boolean hasFinishedColumnForEach = firstBlock.getForeachGroups().stream()
                    .anyMatch(group -> group.getGroupType() == ForEachGroupType.COLUMN && group.isFinished());
            if (hasFinishedColumnForEach) {
                // SKIP_TENTATIVE differs from SKIP so the caller can treat this cell end as a
                // provisional drop.
                return IterationResult.SKIP_TENTATIVE;
            }
        }

        if (currentLogicBlock.getLogicType() == LogicType.BLOCK && !currentLogicBlock.isFalseBranchPending() && currentLogicBlock.hasContentOutside()) {
            if ((cell.getRow().getIndex() != currentLogicBlock.getBounds().top && cell.getRow().getIndex() != currentLogicBlock.getBounds().bottom) && cell.getColumnIndex() == currentLogicBlock.getBounds().left) {
                return IterationResult.CONTINUE;
            }
        }
        return currentLogicBlock.isFalseBranchPending() ? IterationResult.CONTINUE : IterationResult.SKIP;
    }


    /**
     * Decides whether a row start is emitted. A BLOCK that stops before the last estimated column
     * shares its rows with cells outside it, so those rows must stay. With six estimated columns,
     * a block whose right bound is 3 keeps its rows because 3 < 5. A BLOCK with content outside
     * also keeps them.
     */
    public IterationResult onRowStart(ElementRow row) {
        LogicBlock currentLogicBlock = findActiveBlockFor(row);
        if (currentLogicBlock == null) {
            return IterationResult.CONTINUE;
        }
        if (currentLogicBlock.getLogicType() == LogicType.BLOCK && currentLogicBlock.getBounds().right < table.getEstimatedColumnCount() - 1) {
            return IterationResult.CONTINUE;
        }
        if (currentLogicBlock.getLogicType() == LogicType.BLOCK && currentLogicBlock.hasContentOutside()) {
            return IterationResult.CONTINUE;
        }

        return currentLogicBlock.isFalseBranchPending() ? IterationResult.CONTINUE : IterationResult.SKIP;
    }

    /**
     * Decides whether a row end is emitted, and finishes ROW blocks that processEndIfTag marked as
     * delayed.
     */
    public IterationResult onRowEnd(ElementRowEnd rowEnd) {
        LogicBlock currentLogicBlock = findActiveBlockFor(rowEnd);
        if (currentLogicBlock == null) {
            return IterationResult.CONTINUE;
        }
        ExpansionState scope = dataScope.findScopeForGroup(currentLogicBlock.getLogicGroup());
        if (currentLogicBlock.getLogicType() == LogicType.ROW) {
            // A delayed ROW block reached its end tag while the row was still open. It is
            // deactivated only now, together with its group when the block has a block end, and
            // the delay and logic-row flags are cleared so later rows are not treated as part of
            // it.
            if (dataScope.isBlockDelayed(currentLogicBlock)) {
                dataScope.peekTable().deactivateBlock(currentLogicBlock);
                if (currentLogicBlock.hasBlockEnd()) {
                    dataScope.peekTable().deactivateGroup(currentLogicBlock.getLogicGroup());
                }
                dataScope.setBlockDelayed(currentLogicBlock, false);
                dataScope.setLogicRowActive(false);
            }
        }
        // The scope check comes after the delayed-block handling, so deactivation happens even
        // when this row end is skipped.
        if (dataScope.isScopeFlag(scope)) {
            return IterationResult.SKIP;
        }

        // The table's final row end always passes, which keeps the table closed whatever logic is
        // active.
        if (rowEnd.getRow().getIndex() == table.getRowCount() - 1) {
            return IterationResult.CONTINUE;
        }
        if (currentLogicBlock.getLogicType() == LogicType.BLOCK && currentLogicBlock.hasContentOutside()) {
            return IterationResult.CONTINUE;
        }
        return currentLogicBlock.isFalseBranchPending() ? IterationResult.CONTINUE : IterationResult.SKIP;
    }

    /**
     * Handle an &IF; tag. Tags that evaluate to FALSE must be handled differently
     * from TRUE as they may be within a row-order cell, or a block-order group.
     */
    public void processIfTag(IfTag tag, LogicGroup group, boolean evalResult) {
        // CONTENT logic marks the current table as holding content logic. A false result also
        // registers the current row with the table.
        if (group.getType() == LogicType.CONTENT) {
            contextState.getCurrentTable().setHasContentLogic(true);
            if (!evalResult) {
                contextState.getCurrentTable().registerRow(contextState.getCurrentRow());
            }
        }

        // The block is located by its start tag, so the tag must already belong to a group
        // attached by processExpansionTree.
        LogicBlock block = findStartBlock(tag);
        // Shrinking a COLUMN parent expansion has to happen before activation, while the block's
        // original bounds are still in use.
        adjustParentColumnWidth(group, block);

        // When the first block's false branch is pending, the last block is used instead, so the
        // shifted expansions follow the branch that will actually render.
        LogicBlock adjustmentBlock = !group.getFirstBlock().isFalseBranchPending() ? group.getFirstBlock() : group.getLastBlock();
        if (!adjustmentBlock.isFalseBranchPending() && adjustmentBlock.getLogicType() == LogicType.BLOCK) {
            // Only a BLOCK adjusts here; ROW and CONTENT adjust at their end tag in
            // processEndIfTag, after the rows they cover are known.
            adjustExpansionsForBlock(adjustmentBlock);
        }

        activateGroup(group);
        activateBlock(block, evalResult);

        // A false condition marks this block's for-each groups finished, so they produce no
        // iterations.
        if (!evalResult) {
            for (ForEachGroup forEachGroup : block.getForeachGroups()) {
                forEachGroup.setFinished(true);
            }
        }
    }

    /**
     * For a BLOCK group whose parent expansion runs across columns, pulls the parent's outer right
     * edge in by the block's width. The width is right minus left, plus one when the block has no
     * content outside. Example: left 2 and right 4 with no outside content give a width of 3, so
     * an outer right of 10 becomes 7; with outside content the width is 2 and it becomes 8.
     */
    private void adjustParentColumnWidth(LogicGroup group, LogicBlock block) {
        if (group.getType() == LogicType.BLOCK && group.getParentForeachGroup() != null) {
            ForEachGroup parentGroup = group.getParentForeachGroup();
            if (parentGroup.getGroupType() == ForEachGroupType.COLUMN) {
                int additionalAdjustment = block.hasContentOutside() ? 0 : 1;
                int blockWidth = block.getBounds().right - block.getBounds().left + additionalAdjustment;
                parentGroup.setEndPositions(parentGroup.getOuterRange().bottom, parentGroup.getOuterRange().right - blockWidth);
            }
        }
    }

    /**
     * Register an &ELSE; tag to the current logic state.
     * Deactivates the previous block unless it is block-order, activates the else block
     * and shifts its expansion bounds if the else tag evaluates to TRUE.
     */
    public void processElseTag(ElseTag tag) {
        // The block that ends at this else tag is the if block before it; if that block is not
        // active, the whole else is ignored.
        LogicBlock blockEnd = findEndBlock(tag);

        if (!blockEnd.isActive()) {
            return;
        }
        // BLOCK branches sit side by side in the same rows, so the previous block stays active;
        // other types end here and take their child groups with them through deactivateBlock.
        if (blockEnd.getLogicType() != LogicType.BLOCK) {
            deactivateBlock(blockEnd);
        }

        // The else block's evaluated flag is the reverse of the pending state of the block before
        // it: a block whose false branch is not pending gives true.
        boolean evalResult = !blockEnd.isFalseBranchPending();
        LogicBlock blockStart = findStartBlock(tag);
        activateBlock(blockStart, evalResult);
        // Column shifting happens only when evalResult is true, after activation, so the shifted
        // ranges belong to an active block.
        shiftColumnBounds(evalResult, blockEnd, blockStart);

        // A false else block may reset the row state that an earlier else tag set; see
        // updateElseRowState.
        if (!evalResult) {
            updateElseRowState(tag, blockStart);
        }
    }

    /**
     * Deactivate the current case block, activate the provided case block
     * check to see if a previous case block hit.
     *
     * @return A new LogicBlock to replace blockEnd, which has been deactivated.
     */
    public LogicBlock processCaseTag(CaseTag tag, boolean evalResult) {
        // The block ending at this case tag is the previous case. If it was evaluated true, the
        // group records a true case hit, which isContentVisible later uses to decide visibility
        // for the group's blocks.
        LogicBlock blockEnd = findEndBlock(tag);
        LogicGroup group = blockEnd.getLogicGroup();
        deactivateBlock(blockEnd);
        if (blockEnd.isEvaluated()) {
            group.setTrueCaseHit(true);
        }

        LogicBlock blockStart = findStartBlock(tag);
        // Each case is activated on its own result; whether an earlier case already matched is
        // kept in the group's flag, not in this block.
        activateBlock(blockStart, evalResult);

        return blockStart;
    }

    /**
     * Check to see if the previous group was a BLOCK type. If so, shift the given
     * block such that it starts on the expected index (block width/position).
     */
    private void shiftColumnBounds(boolean evalResult, LogicBlock prevBlock, LogicBlock currentBlock) {
        // Moves the for-each groups of a true BLOCK else branch left by the distance between the
        // two branches' left columns. Example: previous block left 1 and current block left 4 give
        // 3, so an inner range spanning columns 5 to 7 becomes 2 to 4, and the adjustment stored
        // on each group is 3.
        if (evalResult && !currentBlock.getForeachGroups().isEmpty() && currentBlock.getLogicType() == LogicType.BLOCK) {
            int prevBlockColumnWidth = currentBlock.getBounds().left - prevBlock.getBounds().left;
            for (ForEachGroup childGroup : currentBlock.getForeachGroups()) {
                CellRange bounds = childGroup.getInnerRange();
                childGroup.setAdjustment(prevBlockColumnWidth);
                childGroup.setRanges(bounds.top, bounds.left - prevBlockColumnWidth, bounds.bottom, bounds.right - prevBlockColumnWidth);
            }
        }
    }

    /**
     * If a false else block is encountered and the state was set by a previous else tag,
     * reset the state.
     */
    private void updateElseRowState(ElseTag tag, LogicBlock elseBlock) {
        // Single-row else blocks never change the row state.
        if (elseBlock.getBounds().top == elseBlock.getBounds().bottom) {
            return;
        }
        // An else tag outside any cell has no cell state to reset.
        ElementCell cell = (ElementCell) tag.getParentOfType(Element.TYPE_CELL);
        if (cell == null) {
            return;
        }
        // If updateElseState(true) returns false, nothing else is done.
        if (!contextState.getCurrentCell().updateElseState(true)) {
            return;
        }
        // In a horizontally merged cell the current column index moves forward by one.
        if (cell.isHorizMerged()) {
            contextState.getCurrentCell().setColumnIndex(contextState.getCurrentCell().getColumnIndex() + 1);
        }
    }

    /**
     * Handles an END_IF tag. It returns null when the group is not active, so an end tag inside an
     * unentered branch changes nothing; otherwise it returns the group.
     */
    public LogicGroup processEndIfTag(EndIfTag tag) {
        LogicGroup group = findEndGroup(tag);
        LogicBlock block = findEndBlock(tag);

        if (!group.isActive()) {
            return null;
        }

        // Uses the same branch choice as processIfTag, but here only ROW and CONTENT blocks shift
        // expansions, since their row extent is known only at the end tag.
        LogicBlock adjustmentBlock = !group.getFirstBlock().isFalseBranchPending() ? group.getFirstBlock() : group.getLastBlock();
        if (!adjustmentBlock.isFalseBranchPending() && (adjustmentBlock.getLogicType() == LogicType.ROW
                || adjustmentBlock.getLogicType() == LogicType.CONTENT)) {
            adjustExpansionsForBlock(adjustmentBlock);
        }

        // An active, not-pending ROW block cannot close in the middle of a row. The current row is
        // flagged and the block is marked delayed; onRowEnd deactivates it when the row ends, so
        // the group stays active until then.
        if (block.isActive() && block.getLogicType() == LogicType.ROW && !block.isFalseBranchPending()) {
            flagCurrentRow();
            dataScope.setBlockDelayed(block, true);
            return group;
        }

        deactivateGroup(group);
        return group;
    }

    /**
     * Switch groups are always deactivated at their end tag, whatever the state of their case
     * blocks, with no row delay.
     */
    public LogicGroup processEndSwitchTag(EndSwitchTag tag) {
        LogicGroup group = findEndGroup(tag);
        deactivateGroup(group);
        return group;
    }

    /**
     * Shift the expansion bounds for all expansion groups that enter this block's scope.
     */
    private void adjustExpansionsForBlock(LogicBlock logicBlock) {
        // Without an active expansion there is nothing to shift.
        if (dataScope.peekExpansion() == null) {
            return;
        }

        adjustExpansionNode(dataScope.peekExpansion().getGroupTree().getRoot(), logicBlock);

        // Logic groups in the current table's tree are shifted by the same amount as the expansion
        // groups, so their bounds stay in line with the moved expansions.
        adjustGroupNode(dataScope.peekTable().getLogicGroupTree().getRoot(), logicBlock);
    }

    /**
     * Adjust the expansion node according to the size of the given logic block, then
     * shift any expansion node children appropriately.
     */
    private void adjustExpansionNode(TreeNode<ForEachGroup> node, LogicBlock logicBlock) {
        // Walks the expansion tree depth first and applies the block's shift to each group. Groups
        // without an inner range are left unchanged, but their children are still visited.
        if (node == null) {
            return;
        }
        ForEachGroup forEachGroup = node.getValue();
        if (forEachGroup == null) {
            return;
        }

        if (forEachGroup.getInnerRange() != null) {
            LogicType type = logicBlock.getLogicType();
            switch (type) {
                case BLOCK:
                    shiftColumnExpansion(forEachGroup, logicBlock);
                    break;
                case ROW:
                case CONTENT:
                    adjustRowExpansion(forEachGroup, logicBlock);
                    break;
            }
        }

        for (TreeNode<ForEachGroup> child : node.getChildren()) {
            adjustExpansionNode(child, logicBlock);
        }
    }


    /**
     * Expansions that start above the block, or that belong to the block's own group, are left
     * alone. One starting on the block's top row only has its end moved; one starting lower has
     * both its inner and outer ranges moved up.
     */
    private void adjustRowExpansion(ForEachGroup forEachGroup, LogicBlock logicBlock) {
        if (forEachGroup.getBaseRange().top < logicBlock.getBounds().top
                || logicBlock.getLogicGroup().getForeachGroups().contains(forEachGroup)) {
            return;
        }

        if (forEachGroup.getBaseRange().top == logicBlock.getBounds().top) {
            shiftRowExpansion(forEachGroup, logicBlock);
        } else {
            shiftRowExpansionBounds(forEachGroup, logicBlock);
        }
    }

    private void shiftRowExpansion(ForEachGroup forEachGroup, LogicBlock logicBlock) {
        if (forEachGroup.getBaseRange().top < logicBlock.getBounds().top
                || logicBlock.getLogicGroup().getForeachGroups().contains(forEachGroup)) {
            return;
        }

        // The shift is the block's current bottom minus its top; a block over rows 3 to 5 gives 2.
        int rowDiff = logicBlock.getCurrentBounds().bottom - logicBlock.getCurrentBounds().top;
        forEachGroup.shiftEnd(rowDiff);
    }

    private void shiftRowExpansionBounds(ForEachGroup forEachGroup, LogicBlock logicBlock) {
        if (forEachGroup.getBaseRange().top < logicBlock.getBounds().top
                || logicBlock.getLogicGroup().getForeachGroups().contains(forEachGroup)) {
            return;
        }
        // Example: a block over rows 3 to 5 gives 2, so an expansion with inner rows 8 to 9 moves
        // to 6 to 7, and its outer range moves by the same 2.
        int rowDiff = logicBlock.getCurrentBounds().bottom - logicBlock.getCurrentBounds().top;
        // Shift up; move top ahead
        int updatedStartRow = forEachGroup.getInnerRange().top - rowDiff;
        int updatedEndRow = forEachGroup.getInnerRange().bottom - rowDiff;
        int currStartCol = forEachGroup.getInnerRange().left;
        int currEndCol = forEachGroup.getInnerRange().right;
        forEachGroup.setInnerRange(updatedStartRow, currStartCol, updatedEndRow, currEndCol);

        updatedStartRow = forEachGroup.getOuterRange().top - rowDiff;
        updatedEndRow = forEachGroup.getOuterRange().bottom - rowDiff;
        currStartCol = forEachGroup.getOuterRange().left;
        currEndCol = forEachGroup.getOuterRange().right;
        forEachGroup.setOuterRange(updatedStartRow, currStartCol, updatedEndRow, currEndCol);
    }

    /**
     * Moves an expansion to the right of a BLOCK leftward by the block's width. The width is right
     * minus left, plus one when the block has no content outside. Example: a block over columns 2
     * to 4 with no outside content gives 3, so inner columns 6 to 8 become 3 to 5, and 3 is stored
     * as the group's adjustment.
     */
    private void shiftColumnExpansion(ForEachGroup forEachGroup, LogicBlock logicBlock) {
        if (forEachGroup.getBaseRange().left < logicBlock.getBounds().left
                || logicBlock.getLogicGroup().getForeachGroups().contains(forEachGroup)) {
            return;
        }
        int colDiff = logicBlock.getCurrentBounds().right - logicBlock.getCurrentBounds().left;
        if (!logicBlock.hasContentOutside()) {
            colDiff++;
        }
        forEachGroup.setAdjustment(colDiff);

        int updatedStartCol = forEachGroup.getInnerRange().left - colDiff;
        int updatedEndCol = forEachGroup.getInnerRange().right - colDiff;
        int currStartRow = forEachGroup.getInnerRange().top;
        int currEndRow = forEachGroup.getInnerRange().bottom;
        forEachGroup.setInnerRange(currStartRow, updatedStartCol, currEndRow, updatedEndCol);

        updatedStartCol = forEachGroup.getOuterRange().left - colDiff;
        updatedEndCol = forEachGroup.getOuterRange().right - colDiff;
        currStartRow = forEachGroup.getOuterRange().top;
        currEndRow = forEachGroup.getOuterRange().bottom;
        forEachGroup.setOuterRange(currStartRow, updatedStartCol, currEndRow, updatedEndCol);
    }

    /**
     * Give all groups whose logic begins after the given block's bounds an index
     * offset equal to the block's bounds size.
     */
    private void adjustGroupNode(TreeNode<LogicGroup> node, LogicBlock logicGroup) {
        if (node == null) {
            return;
        }
        LogicGroup group = node.getValue();
        if (group == null) {
            return;
        }
        LogicType type = group.getType();

        if (type != null) {
            switch (type) {
                case BLOCK:
                    shiftColumnGroup(group, logicGroup);
                    break;
                case ROW:
                case CONTENT:
                    shiftRowGroup(group, logicGroup);
                    break;
            }
        }
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            adjustGroupNode(child, logicGroup);
        }
    }

    /**
     * Shift the vertical bounds for blocks affected by the row offset.
     */
    private void shiftRowGroup(LogicGroup targetGroup, LogicBlock logicGroup) {
        // Groups starting above the block stay in place. The current bounds are moved up by
        // rowDiff through setBounds, then getBounds is read again and moved through setAllBounds.
        // The second read happens after setBounds, so changing the order of the two steps changes
        // what setAllBounds receives.
        if (targetGroup.getBounds().top < logicGroup.getBounds().top) {
            return;
        }

        int rowDiff = logicGroup.getCurrentBounds().bottom - logicGroup.getCurrentBounds().top;

        // Shift up; move top ahead
        int updatedStartRow = targetGroup.getCurrentBounds().top - rowDiff;
        int updatedEndRow = targetGroup.getCurrentBounds().bottom - rowDiff;
        int currStartCol = targetGroup.getCurrentBounds().left;
        int currEndCol = targetGroup.getCurrentBounds().right;
        targetGroup.setBounds(updatedStartRow, currStartCol, updatedEndRow, currEndCol);

        updatedStartRow = targetGroup.getBounds().top - rowDiff;
        updatedEndRow = targetGroup.getBounds().bottom - rowDiff;
        currStartCol = targetGroup.getBounds().left;
        currEndCol = targetGroup.getBounds().right;
        targetGroup.setAllBounds(updatedStartRow, currStartCol, updatedEndRow, currEndCol);
    }

    /**
     * If the provided group begins after the given block, shift its boundaries.
     */
    private void shiftColumnGroup(LogicGroup targetGroup, LogicBlock logicBlock) {
        // Groups starting left of the block, and the group that owns the block, are not shifted.
        // The width is computed as in shiftColumnExpansion: right minus left, plus one when there
        // is no content outside.
        if (targetGroup.getBounds().left < logicBlock.getBounds().left
                || targetGroup.getBlocks().contains(logicBlock)) {
            return;
        }

        int colDiff = logicBlock.getCurrentBounds().right - logicBlock.getCurrentBounds().left;
        if (!logicBlock.hasContentOutside()) {
            colDiff++;
        }
        // Shift Left; move bounds ahead
        int updatedStartCol = targetGroup.getCurrentBounds().left - colDiff;
        int updatedEndCol = targetGroup.getCurrentBounds().right - colDiff;
        int currStartRow = targetGroup.getCurrentBounds().top;
        int currEndRow = targetGroup.getCurrentBounds().bottom;
        targetGroup.setBounds(currStartRow, updatedStartCol, currEndRow, updatedEndCol);

        // As in shiftRowGroup, these values are read after setBounds has run, so the order of the
        // two writes matters.
        updatedStartCol = targetGroup.getBounds().left - colDiff;
        updatedEndCol = targetGroup.getBounds().right - colDiff;
        currStartRow = targetGroup.getBounds().top;
        currEndRow = targetGroup.getBounds().bottom;
        targetGroup.setAllBounds(currStartRow, updatedStartCol, currEndRow, updatedEndCol);
    }

    public void activateGroup(LogicGroup group) {
        group.setActive(true);
    }

    /**
     * Storing evalResult in the evaluated flag is what later lets processCaseTag record a true
     * case hit.
     */
    public void activateBlock(LogicBlock block, boolean evalResult) {
        block.setActive(true);
        block.setEvaluated(evalResult);
    }

    /**
     * Deactivating a block deactivates every child group, and through deactivateGroup every block
     * below them, so the whole subtree stops together.
     */
    public void deactivateBlock(LogicBlock block) {
        block.setActive(false);
        for (LogicGroup child : block.getChildGroups()) {
            deactivateGroup(child);
        }
    }

    /**
     * A deactivated group is also marked finished; isAllActive checks this flag, and it is never
     * cleared here.
     */
    public void deactivateGroup(LogicGroup group) {
        group.setActive(false);
        group.setFinished(true);
        for (LogicBlock childBlock : group.getBlocks()) {
            deactivateBlock(childBlock);
        }
    }

    /**
     * Aggregate all logic blocks into one or more logic groups, stored with a parent-child links.
     */
    public List<LogicGroup> buildLogicGroups(Tree<ForEachGroup> expansionTree) throws LogicTagException {
        // Each claimed end tag is added to takenEndLogicTags so that no two groups share one. The
        // visited grid stops cells already covered by a group scan from starting a new scan.
        // Groups are returned in discovery order, except that each cell's new groups are reversed
        // by processCellStartTags.
        Set<BaseTag> takenEndLogicTags = new HashSet<>();
        List<LogicGroup> logicGroups = new ArrayList<>();
        boolean[][] visited = new boolean[table.getRowCount()][table.getColumnCount()];
        for (int i = 0; i < table.getRowCount(); i++) {
            ElementRow row = table.getRow(i);
            for (int j = 0; j < table.getColumnCount(); j++) {
                // Once a row has fewer cells than the table's column count, the row is registered
                // with the table and the rest of it is not scanned.
                if (j >= row.getCellCount()) {
                    table.registerRow(row);
                    break;
                }
                if (!visited[i][j]) {
                    ElementCell cell = row.getCell(j);
                    if (cell.hasAnyTag(startTagTypes)) {
                        // Select the logic group starting the deepest within a cell
                        processCellStartTags(cell, startTagTypes, logicGroups, i, j, visited, takenEndLogicTags, expansionTree);
                    }
                    if (cell.hasAnyTag(LogicBlock.secondaryTypeIds)) {
                        List<BaseTag> endTagsInCell = cell.findTags(LogicBlock.secondaryTypeIds);
                        for (BaseTag endTag : endTagsInCell) {
                            // After the start tags in this cell have been processed, any end or
                            // middle tag still unclaimed has no start tag before it, and an
                            // exception is thrown unless the cell's properties carry flag 15.
                            if (!takenEndLogicTags.contains(endTag) && !cell.getProps().hasFlag(15)) {
                                throw new LogicTagException("End tag placed before a start tag. End tags must come after start tags.",
                                        100, endTag);
                            }
                        }
                    }
                    visited[i][j] = true;
                    if (cell.isHorizMerged()) {
                        // Marks columns j+1 through colSpan-1 as visited; with j 0 and colSpan 3
                        // these are columns 1 and 2.
                        for (int k = j + 1; k <= cell.getColSpan() - 1; k++) {
                            visited[i][k] = true;
                        }
                    }
                }
            }
        }
        return logicGroups;
    }

    /**
     * Select the deepest nested logic block within a cell, and initiate the
     * parsing that will result in a logic block
     */
    public void processCellStartTags(ElementCell cell, int[] tagTypes, List<LogicGroup> logicGroups
            , int i, int j, boolean[][] visited, Set<BaseTag> takenEndLogicTags, Tree<ForEachGroup> expansionTree) throws LogicTagException {
        // Builds the group for the cell's start tag. Groups nested in its scan are appended to the
        // list first and the outer group last, and the reverse then puts the newest entries in the
        // opposite order. Example: with 2 entries before, nested A and B and outer C give [x, y,
        // A, B, C], which becomes [x, y, C, B, A].
        int sizeBefore = logicGroups.size();
        LogicGroup newGroup = createLogicGroup(cell.findTag(tagTypes), i, j
                , null, null, visited, takenEndLogicTags, logicGroups);
        // createLogicGroup returns null when this start tag already opens a group, so nothing is
        // linked or added.
        if (newGroup == null) {
            return;
        }

        if (expansionTree != null) {
            linkExpansionsToGroup(newGroup, expansionTree);
        }
        logicGroups.add(newGroup);
        // Add newest logic groups at front
        int sizeAfter = logicGroups.size();
        Collections.reverse(logicGroups.subList(sizeBefore, sizeAfter));
    }

    /**
     * Identify the start and end tags for a single logic group, and delegate the
     * identification of all indexed blocks within the scope of the start and end tags.
     * The end tag for the group is the primary end tag that corresponds to the start tag.
     */
    private LogicGroup createLogicGroup(BaseTag startTag, int startRow, int startCol,
                                        LogicGroup parentGroup, LogicBlock parentBlock,
                                        boolean[][] visited, Set<BaseTag> takenEndLogicTags,
                                        List<LogicGroup> logicGroups) throws LogicTagException {
        // Creates one group. A start tag that already heads a group returns null. ROW logic must
        // begin in column 0. Bounds are set with -1 placeholders during the scan and replaced once
        // the end tag position is known.
        LogicType type = getLogicType(startTag);
        if (logicGroups.stream().anyMatch(group -> group.getStartTag().equals(startTag))) {
            return null;
        }
        if (type == LogicType.ROW && startCol != 0) {
            throw new LogicTagException("Row logic tag must start in the first column", 100, startTag);
        }

        LogicGroup group = new LogicGroup(startTag, type);
        if (parentGroup != null) {
            CellRange parentBounds = parentGroup.getBounds();
            // A group that starts in the parent BLOCK group's top row but in another column is a
            // side-by-side neighbour, not a child, so it is attached to the grandparent and not to
            // the parent block. When there is no grandparent it gets no parent at all.
            if (startRow == parentBounds.top && startCol != parentBounds.left && parentGroup.getType() == LogicType.BLOCK) {
                // Reassign parent block to higher-order block
                LogicGroup trueParent = parentGroup.getParentGroup();
                if (trueParent != null) {
                    group.setParentGroup(trueParent);
                    trueParent.addChildGroup(group);
                }
            } else {
                group.setParentGroup(parentGroup);
                parentGroup.addChildGroup(group);
                parentBlock.addChildGroup(group);
            }
        }
        group.setAllBounds(startRow, startCol, -1, -1);

        TagPosition endTagPos = scanGroupBlocks(group, startTag, type, startRow, startCol, visited, takenEndLogicTags, logicGroups);
        group.setEndTag(endTagPos.tag);
        group.setAllBounds(startRow, startCol, endTagPos.row, endTagPos.column);

        // BLOCK blocks are extended down to the end tag's row, and child groups are then given to
        // the block whose bounds cover their top-left cell.
        if (group.getType() == LogicType.BLOCK) {
            for (LogicBlock block : group.getBlocks()) {
                block.setBounds(block.getBounds().top, block.getBounds().left, endTagPos.row, block.getBounds().right);
            }
            assignChildBlocks(group);
        }
        return group;
    }

    /**
     * Validate a secondary tag match, and wrap its location in a TagPosition
     */
    private TagPosition matchEndTag(ElementCell cell, BaseTag targetEndTag, BaseTag startTag,
                                    int currentRow, int currentColumn, int startRowInd, int startColInd,
                                    Set<BaseTag> takenEndLogicTags) throws LogicTagException {
        // Checks whether a candidate middle or end tag can close the current block. In the start
        // cell itself, the candidate must come after the start tag in the cell's tag order. A tag
        // already claimed returns null. A tag that qualifies is added to the claimed set.
        boolean startLogicTagBeforeEndLogicTag = true;
        if (currentRow == startRowInd && currentColumn == startColInd) {
            int startTagIndex = cell.indexOfTag(startTag);
            int endTagIndex = cell.indexOfTag(targetEndTag);
            startLogicTagBeforeEndLogicTag = startTagIndex < endTagIndex;
        }
        if (startLogicTagBeforeEndLogicTag && !takenEndLogicTags.contains(targetEndTag)) {
            LogicType type = getLogicType(startTag);
            // ROW groups must close in column 0, BLOCK end tags may not lie left of the start
            // column, and BLOCK middle tags must stay in the start row; each breach throws.
            if (type == LogicType.ROW && currentColumn != 0) {
                throw new LogicTagException("Row logic tag must start/end in the first column", 100, targetEndTag);
            }
            if (type == LogicType.BLOCK && ArrayUtils.contains(endTagTypes, targetEndTag.getXmlType()) && currentColumn < startColInd) {
                throw new LogicTagException("Block logic tag must end after the start tag column", 100, targetEndTag);
            }
            if (type == LogicType.BLOCK && ArrayUtils.contains(midTagTypes, targetEndTag.getXmlType()) && currentRow != startRowInd) {
                throw new LogicTagException("Block logic tag must end in the same row as the start tag", 100, targetEndTag);
            }
            takenEndLogicTags.add(targetEndTag);
            return new TagPosition(targetEndTag, currentRow, currentColumn);
        }
        return null;
    }

    /**
     * Properly identify all blocks (start, secondary and primary end tags) within the
     * provided scope.
     * Since a cell is passed along with the start tag bounds, all nested/nesting blocks
     * are identified within the scope of the cell of the start tag.
     */
    private TagPosition scanGroupBlocks(LogicGroup currentGroup, BaseTag startTag, LogicType type,
                                        int rowInd, int colInd, boolean[][] visited, Set<BaseTag> takenEndLogicTags,
                                        List<LogicGroup> logicGroups) throws LogicTagException {
        // Scans from the start cell to the end of the table for the middle and end tags allowed
        // after the start tag type. Non-BLOCK groups scan whole rows after the first one, while
        // BLOCK groups keep scanning from the start column. Each middle tag closes a block and
        // opens the next; the group's end tag returns its position.
        int rowStart = rowInd;
        int rowEnd = table.getRowCount();
        int colStart = colInd;
        int colEnd = table.getColumnCount();

        int[] blockEndTagTypes = LogicBlock.typeIdMappings.get(startTag.getXmlType());

        LogicBlock prevLogicBlock = null;
        LogicBlock currentLogicBlock = new LogicBlock(startTag, currentGroup, rowInd, colInd);
        currentLogicBlock.setContentBeforeStart(isFirstInCellContent(startTag));
        int startTagBodyIndex = table.getRow(rowInd).getCell(colInd).indexOfTag(startTag);
        for (int r = rowStart; r < rowEnd; r++) {
            // Only after the start row do non-BLOCK scans widen to column 0, so cells left of the
            // start tag in its own row are never part of the group.
            if (type != LogicType.BLOCK && r > rowStart) {
                colStart = 0;
                colEnd = table.getColumnCount();
            }
            int endColForRow = table.getRow(r).getCellCount();
            for (int c = colStart; c < colEnd; c++) {
                // Cells already visited, or past a short row's last cell, are not scanned.
                if (visited[r][c] || c >= endColForRow) {
                    continue;
                }
                ElementCell cell = table.getRow(r).getCell(c);
                // A cell whose only start tag is the group's own is not searched for nested
                // starts, which keeps the scan from recursing into its own group.
                if (cell.hasAnyTag(startTagTypes) && !cellStartsWith(cell, startTag)) {
                    // Check on DOM order
                    LogicGroup nestedGroup = findNestedStartTag(cell, currentGroup, currentLogicBlock, startTagBodyIndex, r, c, rowInd, colInd, takenEndLogicTags, visited, logicGroups);
                    if (nestedGroup != null) {
                        logicGroups.add(nestedGroup);
                    }
                }
                if (cell.hasAnyTag(blockEndTagTypes)) {
                    List<BaseTag> endTagsInCell = cell.findTags(blockEndTagTypes);

                    for (BaseTag endTag : endTagsInCell) {
                        TagPosition endTagPosition = matchEndTag(cell, endTag, startTag, r, c, rowInd, colInd, takenEndLogicTags);
                        if (endTagPosition == null) {
                            continue;
                        }
                        if (prevLogicBlock != null) {
                            int prevEndTagType = prevLogicBlock.getEndTag().getXmlType();
                            int currentEndTagType = endTagPosition.tag.getXmlType();
                            // typeIdMappings lists which tag types may follow a given type; a
                            // middle or end tag not allowed after the previous block's end tag
                            // breaks the chain and throws.
                            if (!ArrayUtils.contains(LogicBlock.typeIdMappings.get(prevEndTagType), currentEndTagType)) {
                                throw new LogicTagException("Invalid logic block setup. End tag type: " + currentEndTagType +
                                        " is not valid after start tag type: " + prevEndTagType, 100, endTagPosition.tag);
                            }
                        }

                        setBlockBounds(currentGroup, currentLogicBlock, prevLogicBlock, rowInd, colInd, r, c, endTagPosition.tag);

                        // A primary type begins a new block at this cell, and the block just
                        // closed becomes prevLogicBlock, so setBlockBounds starts the next block
                        // from it.
                        if (ArrayUtils.contains(LogicBlock.primaryTypeIds, endTagPosition.tag.getXmlType())) {
                            prevLogicBlock = currentLogicBlock;
                            currentLogicBlock = new LogicBlock(endTagPosition.tag, currentGroup, r, c);
                            currentLogicBlock.setContentBeforeStart(isFirstInCellContent(endTagPosition.tag));
                        } else if (ArrayUtils.contains(endTagTypes, endTagPosition.tag.getXmlType())) {
                            return endTagPosition;
                        }
                    }
                }

                // Merged cells mark colSpan columns as visited, counting from the cell's own
                // column index.
                visited[r][c] = true;
                if (cell.isHorizMerged()) {
                    int numHorzMerge = cell.getColSpan();
                    for (int i = 0; i < numHorzMerge; i++) {
                        int index = cell.getColumnIndex() + i;
                        visited[r][index] = true;
                    }
                }
            }
        }

        // Only CONTENT groups may end after the table; for other types, reaching the end of the
        // table without an end tag throws.
        if (type != LogicType.CONTENT) {
            throw new LogicTagException("End tag must be inside the table for logic group type: " + type, 100, startTag);
        }

        // CONTENT groups go on searching in the elements that follow the table.
        return findBlockEndTag(startTag, currentGroup, currentLogicBlock, prevLogicBlock, rowInd, colInd, takenEndLogicTags);
    }

    /**
     * True only when the cell holds exactly one start tag and that tag is the given one.
     */
    private boolean cellStartsWith(ElementCell cell, BaseTag startTag) {
        List<BaseTag> startTags = cell.findTags(startTagTypes);
        if (startTags.size() == 1) {
            if (startTags.get(0).equals(startTag)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Follows the document past the table for CONTENT groups. Each tag found is given UNSET row
     * and column bounds. An end tag is claimed and returned; an else tag closes the current block,
     * starts an UNSET block and the search continues from there. findNextEndTag throws when
     * nothing is found.
     */
    private TagPosition findBlockEndTag(BaseTag startTag, LogicGroup currentGroup, LogicBlock currentLogicBlock,
                                        LogicBlock prevLogicBlock, int rowInd, int colInd, Set<BaseTag> takenEndLogicTags) throws LogicTagException {
        BaseTag currentStartTag = startTag;
        BaseTag endTag;
        do {
            endTag = findNextEndTag(table.getNext(), currentStartTag, takenEndLogicTags);
            setBlockBounds(currentGroup, currentLogicBlock, prevLogicBlock, rowInd, colInd, CellRange.UNSET, CellRange.UNSET, endTag);
            TagPosition endTagPosition = new TagPosition(endTag, CellRange.UNSET, CellRange.UNSET);
            if (ArrayUtils.contains(endTagTypes, endTag.getXmlType())) {
                takenEndLogicTags.add(endTag);
                return endTagPosition;
            } else {
                takenEndLogicTags.add(currentStartTag);

                prevLogicBlock = currentLogicBlock;
                currentStartTag = endTagPosition.tag;
                currentLogicBlock = new LogicBlock(currentStartTag, currentGroup, CellRange.UNSET, CellRange.UNSET);
                currentLogicBlock.setContentBeforeStart(isFirstInCellContent(startTag));
                currentLogicBlock.setUniformBounds(CellRange.UNSET);
            }
        } while (endTag != null);
        throw new LogicTagException("End tag not found for start tag: " + startTag, 101, startTag);
    }

    /**
     * Assign a logic block's bounds and end tag, and add it to the current logic group
     */
    private void setBlockBounds(LogicGroup currentLogicGroup, LogicBlock currentLogicBlock, LogicBlock prevLogicBlock,
                                int startRow, int startCol, int endRow, int endCol, BaseTag endTag) {
        // In a BLOCK group the middle tag's own cell opens the next block, so the closing block
        // ends one column earlier. Example: a block starting in column 1 with its else tag in
        // column 4 gets right bound 3, and the next block starts at 3 + 1 = 4.
        if (currentLogicGroup.getType() == LogicType.BLOCK && ArrayUtils.contains(midTagTypes, endTag.getXmlType())) {
            endCol -= 1;
        }
        // A later block starts at the previous block's bottom-right corner; BLOCK groups move one
        // column right so the two blocks share no column.
        if (prevLogicBlock != null) {
            startRow = prevLogicBlock.getBounds().bottom;
            startCol = prevLogicBlock.getBounds().right;
            if (currentLogicGroup.getType() == LogicType.BLOCK) {
                startCol += 1;
            }
        }

        currentLogicBlock.setBounds(startRow, startCol, endRow, endCol);
        currentLogicBlock.setLogicGroup(currentLogicGroup);
        currentLogicBlock.setEndTag(endTag);
        // A block closed by a middle tag never has content after its end; for a group end tag,
        // hasContentAfter looks for text or content-producing tags after it in the same cell.
        boolean endTagIsMidLogicTag = ArrayUtils.contains(midTagTypes, endTag.getXmlType());
        if (endTagIsMidLogicTag) {
            currentLogicBlock.setContentAfterEnd(false);
        } else {
            currentLogicBlock.setContentAfterEnd(hasContentAfter(endTag));
        }
        currentLogicGroup.addBlock(currentLogicBlock);
    }

    /**
     * Returns the group for the first start tag in the cell that may nest, or null. In the group's
     * own start cell, tags whose index is at or before the group's start tag are passed over,
     * since they open earlier or enclosing groups. Only one nested group is built per call.
     */
    private LogicGroup findNestedStartTag(ElementCell cell, LogicGroup currentGroup, LogicBlock currentBlock, int startTagBodyIndex, int currentRow, int currentColumn, int startRowInd, int startColInd, Set<BaseTag> takenEndLogicTags, boolean[][] visited, List<LogicGroup> logicGroups) throws LogicTagException {
        List<BaseTag> fetTags = cell.findTags(startTagTypes);

        for (BaseTag tag : fetTags) {
            int tagBodyIndex = cell.indexOfTag(tag);
            if (currentRow == startRowInd && currentColumn == startColInd && startTagBodyIndex >= tagBodyIndex) {
                continue;
            }
            return createLogicGroup(tag, currentRow, currentColumn, currentGroup, currentBlock, visited, takenEndLogicTags, logicGroups);
        }

        return null;
    }

    /**
     * Walks the document depth first from startingElement: it enters every body element and climbs
     * back to the parent's next sibling when a nested list runs out. It returns the first EndIfTag
     * or ElseTag that is not yet claimed and is not the start tag, and throws, naming the start
     * tag's id, if the walk ends.
     */
    private BaseTag findNextEndTag(Element startingElement, BaseTag startTag, Set<BaseTag> takenEndLogicTags) throws LogicTagException {
        Element nextElem = startingElement;
        int bodyDepth = 0;
        while (nextElem != null) {
            if ((nextElem instanceof EndIfTag || nextElem instanceof ElseTag)
                    && !takenEndLogicTags.contains(nextElem)
                    && !nextElem.equals(startTag)) {
                return (BaseTag) nextElem;
            } else if (nextElem instanceof IElementBody) {
                nextElem = ((IElementBody) nextElem).getListBody().getFirst();
                bodyDepth += 1;
            } else {
                if (bodyDepth > 0 && nextElem.getNext() == null) {
                    bodyDepth -= 1;
                    nextElem = nextElem.getParent().getNext();
                } else {
                    nextElem = nextElem.getNext();
                }
            }
        }
        throw new LogicTagException("End tag not found for tag id: " + startTag.getAttribute("id")
                + ". Ensure End Tag is not in a different table", 101, startTag);
    }

    /**
     * Searches a paragraph, including nested bodies, for childTag. Meeting parentTag as a direct,
     * non-body element first returns false, so true means the child's end comes before the
     * parent's in that paragraph.
     */
    private boolean containsTagInPara(Element baseElem, BaseTag childTag, BaseTag parentTag) {
        if (baseElem instanceof ElementPara) {
            Element childElem = ((ElementPara) baseElem).getListBody().getFirst();
            while (childElem != null) {
                if (childElem == childTag) {
                    return true;
                } else if (childElem instanceof IElementBody) {
                    if (containsTagInPara(childElem, childTag, parentTag)) {
                        return true;
                    }
                    childElem = childElem.getNext();
                } else {
                    if (childElem == parentTag) {
                        return false;
                    }
                    childElem = childElem.getNext();
                }
            }
        }
        return false;
    }

    /**
     * Each child group belongs to the blocks whose evaluate accepts the child's top-left cell and
     * is removed from the others, so moving bounds earlier changes which branch owns a nested
     * group.
     */
    private void assignChildBlocks(LogicGroup group) {
        for (LogicGroup childGroup : group.getChildGroups()) {
            CellRange bounds = childGroup.getBounds();
            for (LogicBlock groupBlock : group.getBlocks()) {
                if (groupBlock.evaluate(bounds.top, bounds.left)) {
                    groupBlock.addChildGroup(childGroup);
                } else {
                    groupBlock.removeChildGroup(childGroup);
                }
            }
        }
    }


    /**
     * Check to see if no logic group is still active
     */
    public boolean isAllComplete() {
        // Returns true when no group below the root is active; the root's own value is not
        // checked.
        TreeNode<LogicGroup> root = logicGroupTree.getRoot();
        return isSubtreeComplete(root);
    }

    private boolean isSubtreeComplete(TreeNode<LogicGroup> node) {
        if (!node.getValue().isTopLevel()) {
            if (node == null) {
                return true;
            }
            LogicGroup group = node.getValue();
            if (group.isActive()) {
                return false;
            }
        }
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            boolean result = isSubtreeComplete(child);
            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check to see if all logic groups have finished
     */
    public boolean isAllActive() {
        // Returns true only when every group below the root is finished, which deactivateGroup
        // sets.
        TreeNode<LogicGroup> root = logicGroupTree.getRoot();
        return isSubtreeActive(root);
    }

    private boolean isSubtreeActive(TreeNode<LogicGroup> node) {
        if (node == null) {
            return true;
        }
        if (!node.getValue().isTopLevel()) {
            LogicGroup group = node.getValue();
            if (!group.isFinished()) {
                return false;
            }
        }
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            boolean result = isSubtreeActive(child);
            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * Attach the top-level logic groups, with their child groups, to the logic group tree.
     */
    private void attachRootGroups(List<LogicGroup> logicGroups) {
        // Only groups of depth zero are attached directly; attachGroupNode adds their descendants,
        // so each group enters the tree once, through its parent.
        TreeNode<LogicGroup> rootNode = logicGroupTree.getRoot();
        for (LogicGroup group : logicGroups) {
            if (group.getDepth() == 0) {
                attachGroupNode(rootNode, group);
            }
        }
    }

    private void attachGroupNode(TreeNode<LogicGroup> rootNode, LogicGroup group) {
        TreeNode<LogicGroup> node = new TreeNode<>(group);
        rootNode.addChild(node);
        for (LogicGroup childGroup : group.getChildGroups()) {
            attachGroupNode(node, childGroup);
        }
    }

    /**
     * Checks every ordered pair of distinct groups. Direct children of a BLOCK parent must fit one
     * of its blocks; every other pair goes to checkOverlap, which only tests BLOCK against BLOCK.
     * The cost grows with the square of the number of groups.
     */
    private void checkNesting(List<LogicGroup> logicGroups) throws LogicTagException {
        for (LogicGroup parentGroup : logicGroups) {
            for (LogicGroup otherGroup : logicGroups) {
                if (parentGroup != otherGroup
                        && parentGroup.getType() == LogicType.BLOCK
                        && otherGroup.getParentGroup() == parentGroup) {
                    validateNesting(parentGroup, otherGroup);
                } else if (parentGroup != otherGroup) {
                    checkOverlap(parentGroup, otherGroup);
                }
            }
        }
    }

    /**
     * The child must fit inside at least one parent block. ROW children are tested by rows only,
     * CONTENT children by rows with edge-column limits, and BLOCK children by full rectangle; if
     * no block fits, an exception is thrown.
     */
    private void validateNesting(LogicGroup parentGroup, LogicGroup otherGroup) throws LogicTagException {
        if (parentGroup.getType() == LogicType.BLOCK) {
            List<LogicBlock> parentBlocks = parentGroup.getBlocks();
            boolean isContained = false;
            CellRange childBounds = otherGroup.getBounds();
            for (LogicBlock parentBlock : parentBlocks) {
                if (otherGroup.getType() == LogicType.ROW) {
                    if (isContainedByRows(parentBlock.getCurrentBounds(), childBounds)) {
                        isContained = true;
                    }
                } else if (otherGroup.getType() == LogicType.CONTENT) {
                    if (isContainedByBounds(parentBlock.getCurrentBounds(), childBounds)) {
                        isContained = true;
                    }
                } else if (otherGroup.getType() == LogicType.BLOCK) {
                    if (isNestedInBounds(parentBlock.getCurrentBounds(), childBounds, parentBlock.getLogicType() == LogicType.CONTENT)) {
                        isContained = true;
                    }
                }
            }
            if (!isContained) {
                throw new LogicTagException("Invalid logic group nesting. Logic group cannot be nested within a block group"
                        , 102, parentGroup.getStartTag());
            }
        }
    }

    /**
     * Two BLOCK groups that are not parent and child may share rows only when they start and end
     * on the same rows, side by side. Example: groups over rows 2 to 4 and 2 to 4 pass, rows 2 to
     * 4 and 5 to 6 pass, while rows 2 to 4 and 3 to 6 throw.
     */
    private void checkOverlap(LogicGroup groupA, LogicGroup groupB) throws LogicTagException {
        if (groupA.getType() == LogicType.BLOCK && groupB.getType() == LogicType.BLOCK) {
            if (groupA.getChildGroups().contains(groupB) || groupB.getChildGroups().contains(groupA)) {
                return;
            }
            CellRange groupABounds = groupA.getBounds();
            CellRange groupBBounds = groupB.getBounds();
            if (groupABounds.top > groupBBounds.bottom || groupABounds.bottom < groupBBounds.top) {
                return;
            }
            if (groupABounds.top == groupBBounds.top && groupABounds.bottom == groupBBounds.bottom) {
                return;
            }

            throw new LogicTagException("Invalid logic group placement. Block-Type Logic groups cannot overlap. Adjacent groups must start/end on same rows"
                    , 102, groupA.getStartTag());
        }
    }

    /**
     * Adequately place expansion group within the logic structure depending
     * on boundary overlaps and special cases.
     *
     */
    private boolean applyExpansion(ForEachGroup expansionGroup, LogicBlock logicBlock) {
        // Picks the placement rule for the expansion's type. A true result means the pairing is
        // accepted, whether or not a link was made; an unknown type gives false, which makes
        // linkExpansionNode throw.
        if (expansionGroup.getGroupType() == ForEachGroupType.ROW) {
            return applyRowExpansion(expansionGroup, logicBlock);
        } else if (expansionGroup.getGroupType() == ForEachGroupType.LEGACY) {
            return applyLegacyExpansion(expansionGroup, logicBlock);
        } else if (expansionGroup.getGroupType() == ForEachGroupType.COLUMN) {
            return applyColumnExpansion(expansionGroup, logicBlock);
        } else if (expansionGroup.getGroupType() == ForEachGroupType.ROW_BLOCK) {
            return applyRowBlockExpansion(expansionGroup, logicBlock);
        }
        return false;
    }

    /**
     * For row expansions: an incompatible order leaves the two unlinked but accepted. A logic
     * block inside the expansion's rows takes the expansion as its group's parent; an expansion
     * inside the block's rows becomes the block's for-each group. Groups sharing a start or end
     * cell are settled by tag order.
     */
    private boolean applyRowExpansion(ForEachGroup expansionGroup, LogicBlock logicBlock) {
        CellRange expansionBounds = expansionGroup.getBaseRange();
        CellRange logicBounds = logicBlock.getBounds();
        if (!isOrderCompatible(expansionGroup, logicBlock)) {
            return true;
        }
        if (isContainedByRows(expansionBounds, logicBounds)) {
            logicBlock.getLogicGroup().setParentForeachGroup(expansionGroup);
            return true;
        }
        if (isContainedByRows(logicBounds, expansionBounds)) {
            logicBlock.addForeachGroup(expansionGroup);
            return true;
        }

        if (resolveSharedStart(expansionBounds, logicBounds, expansionGroup, logicBlock)) {
            return true;
        }

        if (resolveSharedEnd(expansionBounds, logicBounds, expansionGroup, logicBlock)) {
            return true;
        }

        return false;
    }

    /**
     * When both start in the same cell, the tag that comes first in the cell is the outer one. An
     * earlier expansion tag makes the expansion the group's parent; otherwise the expansion
     * becomes the block's child, and the end checks decide whether the pair is valid.
     */
    private boolean resolveSharedStart(CellRange expansionBounds, CellRange logicBounds, ForEachGroup expansionGroup, LogicBlock logicBlock) {
        if (logicBounds.top == expansionBounds.top && logicBounds.left == expansionBounds.left) {
            ElementCell startCell = table.getRow(expansionBounds.top).getCell(expansionBounds.left);
            int expansionStartIndex = startCell.indexOfTag(expansionGroup.getStartTag());
            int logicStartIndex = startCell.indexOfTag(logicBlock.getStartTag());
            if (expansionStartIndex < logicStartIndex) {
                logicBlock.getLogicGroup().setParentForeachGroup(expansionGroup);
                return checkEndCellOrder(expansionBounds, logicBounds, expansionGroup, logicBlock);
            } else {
                logicBlock.addForeachGroup(expansionGroup);
                return resolveExpansionEnd(expansionBounds, logicBounds, expansionGroup, logicBlock);
            }
        }
        return false;
    }

    /**
     * As with the shared start, but for the same end cell: the tag that comes later is the outer
     * one.
     */
    private boolean resolveSharedEnd(CellRange expansionBounds, CellRange logicBounds, ForEachGroup expansionGroup, LogicBlock logicBlock) {
        if (logicBounds.bottom == expansionBounds.bottom && logicBounds.right == expansionBounds.right) {
            ElementCell endCell = table.getRow(expansionBounds.bottom).getCell(expansionBounds.right);
            int expansionEndIndex = endCell.indexOfTag(expansionGroup.getEndTag());
            int logicEndIndex = endCell.indexOfTag(logicBlock.getEndTag());

            if (expansionEndIndex > logicEndIndex) {
                logicBlock.getLogicGroup().setParentForeachGroup(expansionGroup);
                return checkEndCellOrder(expansionBounds, logicBounds, expansionGroup, logicBlock);
            } else {
                logicBlock.addForeachGroup(expansionGroup);
                return resolveExpansionEnd(expansionBounds, logicBounds, expansionGroup, logicBlock);
            }
        }
        return false;
    }

    /**
     * With the expansion as parent, the logic must end no later than it. A later bottom row fails.
     * An equal or later corner passes only when both end in the same cell and the logic's end tag
     * comes first. An earlier end passes.
     */
    private boolean checkEndCellOrder(CellRange expansionBounds, CellRange logicBounds, ForEachGroup expansionGroup, LogicBlock logicBlock) {
        ElementCell endCell = table.getRow(expansionBounds.bottom).getCell(expansionBounds.right);
        int expansionEndIndex = endCell.indexOfTag(expansionGroup.getEndTag());
        int logicEndIndex = endCell.indexOfTag(logicBlock.getEndTag());
        if (logicBounds.bottom > expansionBounds.bottom) {
            return false;
        } else if (logicBounds.bottom >= expansionBounds.bottom && logicBounds.right >= expansionBounds.right) {
            if (logicBounds.bottom == expansionBounds.bottom && logicBounds.right == expansionBounds.right && logicEndIndex < expansionEndIndex) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * With the logic as parent, the expansion must end no later than the logic, using the same
     * corner and tag-order rules as checkEndCellOrder. When it passes, the expansion is added to
     * the block's for-each groups.
     */
    private boolean resolveExpansionEnd(CellRange expansionBounds, CellRange logicBounds, ForEachGroup expansionGroup, LogicBlock logicBlock) {
        ElementCell endCell = table.getRow(logicBounds.bottom).getCell(logicBounds.right);
        int expansionEndIndex = endCell.indexOfTag(expansionGroup.getEndTag());
        int logicEndIndex = endCell.indexOfTag(logicBlock.getEndTag());

        if (expansionBounds.bottom > logicBounds.bottom) {
            return false;
        } else if (expansionBounds.bottom >= logicBounds.bottom && expansionBounds.right >= logicBounds.right) {
            if (expansionBounds.bottom == logicBounds.bottom && expansionBounds.right == logicBounds.right && expansionEndIndex < logicEndIndex) {
                logicBlock.addForeachGroup(expansionGroup);
                return true;
            }
            return false;
        } else {
            logicBlock.addForeachGroup(expansionGroup);
            return true;
        }
    }

    /**
     * Legacy expansions nest either way by full bounds and tag order. Pairs where neither contains
     * the other are accepted with no link, but containment with a wrong tag order fails.
     */
    private boolean applyLegacyExpansion(ForEachGroup expansionGroup, LogicBlock logicBlock) {
        CellRange expansionBounds = expansionGroup.getBaseRange();
        CellRange logicBounds = logicBlock.getBounds();
        if (isContainedByBounds(expansionBounds, logicBounds)
                && checkNestedTags(expansionBounds, logicBounds, table, expansionGroup, logicBlock)) {
            logicBlock.getLogicGroup().setParentForeachGroup(expansionGroup);
            return true;
        }

        if (isContainedByBounds(logicBounds, expansionBounds)) {
            if (checkNestedTags(logicBounds, expansionBounds, table, expansionGroup, logicBlock)) {
                logicBlock.addForeachGroup(expansionGroup);
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Column expansions whose rows do not overlap the logic block's rows are accepted with no
     * link; overlapping ones are judged by the logic type.
     */
    private boolean applyColumnExpansion(ForEachGroup expansionGroup, LogicBlock logicBlock) {
        CellRange expansionBounds = expansionGroup.getBaseRange();
        CellRange logicBounds = logicBlock.getBounds();
        boolean expandIsBeforeLogicGroup = expansionBounds.top < logicBounds.top && expansionBounds.bottom < logicBounds.top;
        boolean expandIsAfterLogicGroup = expansionBounds.top > logicBounds.bottom && expansionBounds.bottom > logicBounds.bottom;
        boolean logicIsBeforeExpandGroup = logicBounds.top < expansionBounds.top && logicBounds.bottom < expansionBounds.top;
        boolean logicIsAfterExpandGroup = logicBounds.top > expansionBounds.bottom && logicBounds.bottom > expansionBounds.bottom;

        if (expandIsBeforeLogicGroup || expandIsAfterLogicGroup || logicIsBeforeExpandGroup || logicIsAfterExpandGroup) {
            return true;
        }

        if (logicBlock.getLogicType() == LogicType.CONTENT) {
            return matchContentExpansion(logicBounds, expansionBounds, logicBlock, expansionGroup);
        } else if (logicBlock.getLogicType() == LogicType.ROW) {
            return matchRowExpansion(logicBounds, expansionBounds, logicBlock, expansionGroup);
        } else if (logicBlock.getLogicType() == LogicType.BLOCK) {
            return matchBlockExpansion(logicBounds, expansionBounds, logicBlock, expansionGroup);
        } else {
            return false;
        }
    }

    /**
     * If neither range covers the other's rows, the pair is accepted unlinked. Covering each other
     * means they share the same rows, and the start edges decide. An expansion over the logic's
     * rows needs the single-row check. Logic over the expansion's rows simply records the block on
     * the expansion.
     */
    private boolean matchContentExpansion(CellRange logicBounds, CellRange expansionBounds, LogicBlock logicBlock, ForEachGroup expansionGroup) {
        boolean logicGroupIsParent = logicBounds.top <= expansionBounds.top && logicBounds.bottom >= expansionBounds.bottom;
        boolean expansionGroupIsParent = expansionBounds.top <= logicBounds.top && expansionBounds.bottom >= logicBounds.bottom;

        if (logicGroupIsParent && expansionGroupIsParent) {
            return resolveOuterStart(logicBounds, expansionBounds, expansionGroup, logicBlock);
        } else if (expansionGroupIsParent) {
            return resolveSameRowSpan(logicBounds, expansionBounds, expansionGroup, logicBlock);
        } else if (logicGroupIsParent) {
            expansionGroup.setLogicBlock(logicBlock);
        }
        return true;
    }

    /**
     * For equal row spans the logic counts as outer when it starts in an earlier row or not to the
     * right; equal left edges go to the tag-order check, and a smaller left edge goes to the
     * right-edge check. Any other case fails.
     */
    private boolean resolveOuterStart(CellRange logicBounds, CellRange expansionBounds, ForEachGroup expansionGroup, LogicBlock logicBlock) {
        boolean logicStartsOuter = logicBounds.top < expansionBounds.top || logicBounds.left <= expansionBounds.left;

        if (logicStartsOuter) {
            if (logicBounds.left == expansionBounds.left) {
                return resolveEqualLeft(logicBounds, expansionBounds, expansionGroup, logicBlock);
            } else if (logicBounds.left < expansionBounds.left) {
                return resolveRightEdge(logicBounds, expansionBounds, expansionGroup, logicBlock);
            }
        }

        return false;
    }

    /**
     * A logic block reaching further right owns the expansion; equal right edges need the
     * tag-order check; ending further left fails.
     */
    private boolean resolveRightEdge(CellRange logicBounds, CellRange expansionBounds, ForEachGroup expansionGroup, LogicBlock logicBlock) {
        if (logicBounds.right > expansionBounds.right) {
            expansionGroup.setLogicBlock(logicBlock);
            return true;
        } else if (logicBounds.right == expansionBounds.right) {
            return resolveEqualLeft(logicBounds, expansionBounds, expansionGroup, logicBlock);
        }
        return false;
    }

    /**
     * Links the expansion to the logic block only when the logic's tags enclose the expansion's in
     * shared cells.
     */
    private boolean resolveEqualLeft(CellRange logicBounds, CellRange expansionBounds, ForEachGroup expansionGroup, LogicBlock logicBlock) {
        if (!checkNestedTags(logicBounds, expansionBounds, table, expansionGroup, logicBlock)) {
            return false;
        } else {
            expansionGroup.setLogicBlock(logicBlock);
            return true;
        }
    }

    /**
     * An expansion covering the logic's rows may contain only single-row logic. A single-cell
     * block, or a single-row block whose columns fit inside the expansion's columns with correct
     * tag order, gets the expansion as its group's parent; any other multi-row or sideways overlap
     * fails.
     */
    private boolean resolveSameRowSpan(CellRange logicBounds, CellRange expansionBounds, ForEachGroup expansionGroup, LogicBlock logicBlock) {
        boolean isSameCell = logicBounds.top == logicBounds.bottom && logicBounds.left == logicBounds.right;
        if (isSameCell) {
            logicBlock.getLogicGroup().setParentForeachGroup(expansionGroup);
            return true;
        } else if (logicBounds.top != logicBounds.bottom) {
            return false;
        } else if (logicBounds.left >= expansionBounds.left && logicBounds.right <= expansionBounds.right) {
            if (!checkNestedTags(expansionBounds, logicBounds, table, expansionGroup, logicBlock)) {
                return false;
            } else {
                logicBlock.getLogicGroup().setParentForeachGroup(expansionGroup);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Row logic either surrounds the expansion's rows strictly, which links the expansion to it,
     * or must start after the expansion's top without being strictly inside it. Logic starting at
     * or before the expansion's top must end strictly below it and pass the tag check. Example:
     * logic over rows 2 to 6 and expansion over rows 3 to 5 link directly.
     */
    private boolean matchRowExpansion(CellRange logicBounds, CellRange expansionBounds, LogicBlock logicBlock, ForEachGroup expansionGroup) {
        boolean logicIsOuter = (logicBounds.top < expansionBounds.top && logicBounds.bottom > expansionBounds.bottom);
        if (logicIsOuter) {
            expansionGroup.setLogicBlock(logicBlock);
            return true;
        }

        boolean expansionIsOuter = (expansionBounds.top < logicBounds.top && expansionBounds.bottom > logicBounds.bottom);
        if (expansionIsOuter) {
            return false;
        }

        boolean startsBefore = logicBounds.top <= expansionBounds.top;
        if (startsBefore) {
            if (logicBounds.bottom <= expansionBounds.bottom) {
                return false;
            } else {
                if (!checkNestedTags(logicBounds, expansionBounds, table, expansionGroup, logicBlock)) {
                    return false;
                } else {
                    expansionGroup.setLogicBlock(logicBlock);
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Block logic and a column expansion must cover the same rows. Side-by-side ranges are
     * accepted unlinked. An expansion inside the block's columns becomes the block's for-each
     * group, and a block inside the expansion's columns takes the expansion as its group's parent,
     * each needing correct tag order. Partial column overlap or differing rows fail.
     */
    private boolean matchBlockExpansion(CellRange logicBounds, CellRange expansionBounds, LogicBlock logicBlock, ForEachGroup expansionGroup) {
        if (expansionBounds.top == logicBounds.top && expansionBounds.bottom == logicBounds.bottom) {
            boolean validAdjacent = expansionBounds.right < logicBounds.left || expansionBounds.left > logicBounds.right;
            if (validAdjacent) {
                return true;
            } else if (expansionBounds.left >= logicBounds.left && expansionBounds.right <= logicBounds.right) {
                if (!checkNestedTags(logicBounds, expansionBounds, table, expansionGroup, logicBlock)) {
                    return false;
                } else {
                    logicBlock.addForeachGroup(expansionGroup);
                    return true;
                }
            } else if (logicBounds.left >= expansionBounds.left && logicBounds.right <= expansionBounds.right) {
                if (!checkNestedTags(expansionBounds, logicBounds, table, expansionGroup, logicBlock)) {
                    return false;
                } else {
                    logicBlock.getLogicGroup().setParentForeachGroup(expansionGroup);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A Row-Block expansion group may only contain a single-cell content logic block.
     * A logic block may contain the expansion group if their tags nest properly.
     * Otherwise content logic must not end before the expansion's columns, and row
     * logic must not share rows with the expansion group.
     */
    private boolean applyRowBlockExpansion(ForEachGroup expansionGroup, LogicBlock logicBlock) {
        CellRange expansionBounds = expansionGroup.getBaseRange();
        CellRange logicBounds = logicBlock.getBounds();

        // When the expansion is nested in the logic bounds, only single-cell CONTENT logic is
        // allowed, and it takes the expansion as its group's parent.
        if (isNestedInBounds(expansionBounds, logicBounds, false)) {
            if (logicBlock.getLogicType() != LogicType.CONTENT) {
                return false;
            }
            if (logicBounds.top == logicBounds.bottom && logicBounds.left == logicBounds.right) {
                logicBlock.getLogicGroup().setParentForeachGroup(expansionGroup);
                return true;
            } else {
                return false;
            }
        }
        if (isNestedInBounds(logicBounds, expansionBounds, logicBlock.getLogicType() == LogicType.CONTENT)) {
            if (!checkNestedTags(logicBounds, expansionBounds, table, expansionGroup, logicBlock)) {
                return false;
            } else {
                logicBlock.addForeachGroup(expansionGroup);
                return true;
            }
        }

        if (logicBlock.getLogicType() == LogicType.CONTENT) {
            return isContentCompatible(logicBounds, expansionBounds);
        } else if (logicBlock.getLogicType() == LogicType.ROW) {
            return isRowDisjoint(logicBounds, expansionBounds);
        }

        return true;
    }

    /**
     * CONTENT logic that shares rows with the expansion fails only when it spans more than one
     * cell and ends in a column left of the expansion's first column.
     */
    private boolean isContentCompatible(CellRange logicBounds, CellRange expansionBounds) {
        if (logicBounds.bottom >= expansionBounds.top && logicBounds.top <= expansionBounds.bottom) {
            if (logicBounds.top == logicBounds.bottom && logicBounds.left == logicBounds.right) {
                return true;
            } else if (logicBounds.right < expansionBounds.left) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * True when the ranges share no row; ROW logic overlapping a row-block expansion's rows is
     * rejected.
     */
    private boolean isRowDisjoint(CellRange logicBounds, CellRange expansionBounds) {
        if (logicBounds.bottom >= expansionBounds.top && logicBounds.top <= expansionBounds.bottom) {
            return false;
        }
        return true;
    }


    /**
     * Confirm that for any pair of groups contained in shared borders, the start
     * tags and end tags of the parent do NOT come after the child's tags.
     */
    private boolean checkNestedTags(CellRange parentBounds, CellRange childBounds,
                                    ElementTable srcTable, ForEachGroup expansionGroup, LogicBlock logicBlock) {
        // The parent is treated as the expansion only when parentBounds is the very object
        // returned by getBaseRange, so callers must pass that object and not a copy. In a shared
        // start cell, the parent's start tag must not come after the child's. In a shared end
        // cell, the parent's end tag must not come before the child's, except for a BLOCK parent
        // with no block end.
        boolean parentIsExpansion = parentBounds == expansionGroup.getBaseRange();
        BaseTag childStartTag = parentIsExpansion ? logicBlock.getStartTag() : expansionGroup.getStartTag();
        BaseTag childEndTag = parentIsExpansion ? logicBlock.getEndTag() : expansionGroup.getEndTag();
        BaseTag parentStartTag = parentIsExpansion ? expansionGroup.getStartTag() : logicBlock.getStartTag();
        BaseTag parentEndTag = parentIsExpansion ? expansionGroup.getEndTag() : logicBlock.getEndTag();
        if (CellRange.hasSameOrigin(parentBounds, childBounds)) {
            ElementCell targetCell = srcTable.getRow(parentBounds.top).getCell(parentBounds.left);
            int parentStartTagIndex = targetCell.indexOfTag(parentStartTag);
            int childStartTagIndex = targetCell.indexOfTag(childStartTag);
            if (parentStartTagIndex > childStartTagIndex) {
                return false;
            }
        }

        if (CellRange.sharesRightEdge(parentBounds, childBounds)) {
            if (!parentIsExpansion && logicBlock.getLogicType() == LogicType.BLOCK && !logicBlock.hasBlockEnd()) {
                return true;
            }
            ElementCell targetCell = srcTable.getRow(parentBounds.bottom).getCell(parentBounds.right);
            int parentEndTagIndex = targetCell.indexOfTag(parentEndTag);
            int childEndTagIndex = targetCell.indexOfTag(childEndTag);
            if (parentEndTagIndex < childEndTagIndex) {
                return false;
            }
        }

        // When neither right edge is set, tag order is decided after the table: it walks forward
        // and returns true if a body element holds the child's end tag before the parent's.
        // Reaching either group's end tag, or running out of elements, gives false.
        if (CellRange.bothRightUnset(parentBounds, childBounds)) {
            Element nextElem = srcTable.getNext();
            while (nextElem != null && nextElem != expansionGroup.getEndTag() && nextElem != logicBlock.getEndTag()) {
                if (nextElem instanceof IElementBody && containsTagInPara(nextElem, childEndTag, parentEndTag)) {
                    return true;
                }
                nextElem = nextElem.getNext();
            }
            return false;
        }
        return true;
    }

    /**
     * Determine where the logic group begins/ends and attach any containing
     * expansions appropriately.
     */
    private void linkExpansionsToGroup(LogicGroup logicGroup, Tree<ForEachGroup> expansionTree) throws LogicTagException {
        // Tries each block of the group in turn and stops after a block's pass meets a top-level
        // expansion that an earlier pass had already linked to a logic block.
        Set<ForEachGroup> expansionGroupsAlreadySet = new HashSet<>();
        for (LogicBlock logicBlock : logicGroup.getBlocks()) {
            boolean expansionAlreadyContained = linkExpansionsToBlock(logicBlock, expansionTree, expansionGroupsAlreadySet);
            if (expansionAlreadyContained) {
                break;
            }
        }
    }

    /**
     * Link the expansion groups of the tree to the given logic block.
     * Returns true if a top-level expansion group was already linked.
     */
    private boolean linkExpansionsToBlock(LogicBlock logicBlock, Tree<ForEachGroup> expansionTree, Set<ForEachGroup> expansionGroupsAlreaySet) throws LogicTagException {
        // The early return fires before any work on that top-level node, which stops repeated
        // linking of an expansion already owned by a logic block.
        TreeNode<ForEachGroup> rootNode = expansionTree.getRoot();
        for (TreeNode<ForEachGroup> node : rootNode.getChildren()) {
            if (expansionGroupsAlreaySet.contains(node.getValue())) {
                return true;
            }
            linkExpansionNode(node, logicBlock, expansionGroupsAlreaySet);
        }
        return false;
    }

    private void linkExpansionNode(TreeNode<ForEachGroup> parentNode, LogicBlock logicBlock,
                                   Set<ForEachGroup> expansionGroupsAlreaySet) throws LogicTagException {

        ForEachGroup expansionGroup = parentNode.getValue();
        // A rejected pairing stops the whole build, and the message names the logic group's start
        // tag id.
        if (!applyExpansion(expansionGroup, logicBlock)) {
            throw new LogicTagException("Logic Group contains invalid nesting with Expansion Group."
                    + " Logic group's start tag id: " + logicBlock.getStartTag().getAttribute("id"),
                    102, logicBlock.getStartTag());
        }
        // Only expansions that now have a logic block recorded are remembered, which is what
        // linkExpansionsToBlock checks for.
        if (expansionGroup.getLogicBlock() != null) {
            expansionGroupsAlreaySet.add(expansionGroup);
        }
        for (TreeNode<ForEachGroup> childNode : parentNode.getChildren()) {
            linkExpansionNode(childNode, logicBlock, expansionGroupsAlreaySet);
        }
    }

    /**
     * Marks the row being rendered as logic-flagged and records it as the data scope's logic row,
     * so the delayed ROW block can be finished at its row end.
     */
    private void flagCurrentRow() {
        ElementRow currentRow = contextState.getCurrentRow();
        currentRow.setLogicFlagged(true);
        dataScope.setLogicRow(currentRow);
    }


    /**
     * When the expansion ends on the logic's top row, the cell at the expansion's left column
     * decides: an expansion end tag before the logic start tag means incompatible. The reverse
     * case compares the logic's end with the expansion's start the same way. Ranges that are fully
     * apart by rows, with a set bottom, are incompatible. UNSET bottoms count as open ended.
     */
    private boolean isOrderCompatible(ForEachGroup expansionGroup, LogicBlock logicBlock) {
        CellRange expansionBounds = expansionGroup.getBaseRange();
        CellRange logicBounds = logicBlock.getBounds();

        if (expansionBounds.bottom == logicBounds.top) {
            ElementCell cell = table.getRow(expansionBounds.bottom).getCell(expansionBounds.left);
            int expansionEndTag = cell.indexOfTag(expansionGroup.getEndTag());
            int logicStartTag = cell.indexOfTag(logicBlock.getStartTag());
            boolean isExpansionBeforeLogicGroup = expansionEndTag < logicStartTag;

            return !isExpansionBeforeLogicGroup;
        } else if (logicBounds.bottom == expansionBounds.top) {
            ElementCell cell = table.getRow(logicBounds.bottom).getCell(logicBounds.left);
            int logicEndTag = cell.indexOfTag(logicBlock.getEndTag());
            int expansionStartTag = cell.indexOfTag(expansionGroup.getStartTag());
            boolean isLogicGroupBeforeExpansionGroup = logicEndTag < expansionStartTag;

            return !isLogicGroupBeforeExpansionGroup;
        } else if ((expansionBounds.bottom < logicBounds.top && expansionBounds.bottom != CellRange.UNSET) ||
                (logicBounds.bottom < expansionBounds.top && logicBounds.bottom != CellRange.UNSET)) {
            return false;
        }

        return true;
    }

    /**
     * The child's rows must start at or below the parent's top and end strictly above its bottom;
     * an UNSET parent bottom sets no lower limit. Example: with a parent over rows 2 to 6, a child
     * over rows 3 to 5 passes but one over rows 3 to 6 fails.
     */
    private boolean isContainedByRows(CellRange parentBounds, CellRange childBounds) {
        if (childBounds.top < parentBounds.top) {
            return false;
        }

        if (childBounds.bottom > parentBounds.bottom && parentBounds.bottom != CellRange.UNSET) {
            return false;
        }
        if (childBounds.bottom == parentBounds.bottom) {
            return false;
        }
        return true;
    }

    /**
     * Row containment where shared edge rows also limit columns: on a shared top row the child may
     * not start further left, and on a shared bottom row it may not end further right. An UNSET
     * parent bottom removes the lower row limit.
     */
    private boolean isContainedByBounds(CellRange parentBounds, CellRange childBounds) {
        if (childBounds.top < parentBounds.top) {
            return false;
        }
        if (childBounds.bottom > parentBounds.bottom && parentBounds.bottom != CellRange.UNSET) {
            return false;
        }
        if (childBounds.top == parentBounds.top && childBounds.left < parentBounds.left) {
            return false;
        }
        if (childBounds.bottom == parentBounds.bottom && childBounds.right > parentBounds.right) {
            return false;
        }

        return true;
    }

    private boolean isAlwaysCompatible(CellRange parentBounds, CellRange childBounds) {
        return true;
    }

    /**
     * Full rectangle containment, except that a CONTENT parent lets the child reach past its right
     * edge unless they share a bottom row. Example: with parent rows 2 to 5 and columns 1 to 3, a
     * child over rows 3 to 4 and columns 2 to 6 fails for other parents but passes for a CONTENT
     * parent; with bottom row 5 it fails either way.
     */
    private boolean isNestedInBounds(CellRange parentBounds, CellRange childBounds, boolean parentIsContentLogicGroup) {
        if (childBounds.top < parentBounds.top) {
            return false;
        }
        if (childBounds.bottom > parentBounds.bottom) {
            return false;
        }
        if (childBounds.left < parentBounds.left) {
            return false;
        }
        if (childBounds.right > parentBounds.right && (!parentIsContentLogicGroup || childBounds.bottom == parentBounds.bottom)) {
            return false;
        }
        return true;
    }


    /**
     * IfTags give ROW or BLOCK from their order settings, with row order checked first, and
     * CONTENT otherwise; SwitchTags are always CONTENT. Any other tag throws
     * IllegalArgumentException.
     */
    private LogicType getLogicType(BaseTag tag) {
        if (!(tag instanceof IfTag) && !(tag instanceof SwitchTag)) {
            throw new IllegalArgumentException("Tag must be an IfTag or SwitchTag");
        }
        if (tag instanceof IfTag) {
            if (((IfTag) tag).isOrderRow()) {
                return LogicType.ROW;
            }
            if (((IfTag) tag).isOrderBlock()) {
                return LogicType.BLOCK;
            }
            return LogicType.CONTENT;
        } else { // SwitchTag
            return LogicType.CONTENT;
        }
    }

    /**
     * Determine whether an element requires a cell lookup to assign its positioning.
     */
    private boolean needsCellLookup(Element element) {
        // Pseudo-end elements are judged by their owner, so an element ending a cell, row or table
        // is placed like the element it closes.
        element = unwrapPseudoEnd(element);
        return element instanceof ElementCell
                || element instanceof ElementRow
                || element instanceof ElementTable
                || element.getParentOfType(Element.TYPE_TABLE) != null;
    }

    /**
     * Unwrap proxy pseudo-end elements to access their underlying element.
     */
    private Element unwrapPseudoEnd(Element elem) {
        if (elem instanceof ElementPsuedoEnd) {
            return ((ElementPsuedoEnd) elem).getOwner();
        }
        return elem;
    }

    /**
     * Get the row index of an element, automatically handling cell and row types.
     */
    private int getRowIndex(Element elem) {
        // Elements below a cell use their enclosing row; a table counts as row 0.
        if (elem instanceof ElementCell) {
            return ((ElementCell) elem).getRow().getIndex();
        } else if (elem instanceof ElementRow) {
            return ((ElementRow) elem).getIndex();
        } else if (elem instanceof ElementTable) {
            return 0;
        } else {
            return ((ElementRow) elem.getParentOfType(Element.TYPE_ROW)).getIndex();
        }
    }

    /**
     * Get the column index of an element, automatically handling cell and row types.
     */
    private int getColumnIndex(Element elem) {
        // Tables and rows count as column 0, so a row is matched against blocks at its first
        // column.
        if (elem instanceof ElementTable || elem instanceof ElementRow) {
            return 0;
        } else if (elem instanceof ElementCell) {
            return ((ElementCell) elem).getColumnIndex();
        } else {
            return ((ElementCell) elem.getParentOfType(Element.TYPE_CELL)).getColumnIndex();
        }
    }


    public Tree<LogicGroup> getLogicGroupTree() {
        return logicGroupTree;
    }

    /**
     * Returns the first block, active or not, whose cells include srcCell: the root group's blocks
     * first, then the tree depth first. It returns null when none does.
     */
    public LogicBlock findBlockForCell(ElementCell srcCell) {
        List<LogicBlock> blocks = logicGroupTree.getRoot().getValue().getBlocks();
        for (LogicBlock block : blocks) {
            if (block.containsCell(srcCell)) {
                return block;
            }
        }
        return findBlockForCellInTree(logicGroupTree.getRoot(), srcCell);
    }

    private LogicBlock findBlockForCellInTree(TreeNode<LogicGroup> node, ElementCell srcCell) {
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            for (LogicBlock block : child.getValue().getBlocks()) {
                if (block.containsCell(srcCell)) {
                    return block;
                }
            }
            LogicBlock found = findBlockForCellInTree(child, srcCell);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private boolean hasContentAfter(BaseTag tag) {
        return scanForContent(tag);
    }

    /**
     * Walks forward from the given element, the element itself included, up to a cell end marker
     * or the end of the list. Text or a tag whose canTagProduceContent is true counts as content,
     * and body elements are searched recursively.
     */
    private boolean scanForContent(Element elem) {
        while (elem != null && !(elem instanceof ElementCellEnd)) {
            if (elem instanceof ElementText) {
                return true;
            }
            if (elem instanceof BaseTag) {
                if (((BaseTag) elem).canTagProduceContent()) {
                    return true;
                }
            }
            if (elem instanceof IElementBody) {
                boolean res = scanForContent(((IElementBody) elem).getListBody().getFirst());
                if (res) {
                    return true;
                }
            }
            elem = elem.getNext();
        }

        return false;
    }

    /**
     * Reports whether any content comes before the tag in its own cell, scanning from the first
     * element of the cell body. The tag must sit inside a cell, since the cell lookup result is
     * used directly.
     */
    private boolean isFirstInCellContent(BaseTag tag) {
        ElementCell elem = (ElementCell) tag.getParentOfType(Element.TYPE_CELL);
        return scanForContentBefore(elem.getBody().getFirst(), tag);
    }

    private boolean scanForContentBefore(Element elem, BaseTag tag) {
        while (elem != null && elem != tag && !(elem instanceof ElementCellEnd)) {
            if (elem instanceof ElementText) {
                return true;
            }
            if (elem instanceof BaseTag) {
                if (((BaseTag) elem).canTagProduceContent()) {
                    return true;
                }
            }
            if (elem instanceof IElementBody) {
                boolean res = scanForContentBefore(((IElementBody) elem).getListBody().getFirst(), tag);
                if (res) {
                    return true;
                }
            }
            elem = elem.getNext();
        }
        return false;
    }

    /**
     * Determine if local content is visible.
     * Return true if it is in a non-blocked logic block.
     */
    public boolean isContentVisible(Element element) {
        if (isStructuralElement(element)) {
            return false;
        }
        LogicBlock activeBlock = findActiveBlockFor(element);
        if (activeBlock == null) {
            return false;
        }
        return !activeBlock.isFalseBranchPending() || activeBlock.getLogicGroup().hasTrueCaseHit();
    }

    /**
     * A fixed set of element type codes counts as structural; for these, isContentVisible returns
     * false before any block lookup.
     */
    private boolean isStructuralElement(Element element) {
        int type = element.getType();
        switch (type) {
            case 2:
            case 6:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 35:
                return true;
            default:
                return false;
        }
    }

    public LogicGroup findStartGroup(BaseTag startTag) {
        return findGroup(startTag, true);
    }

    public LogicGroup findEndGroup(BaseTag endTag) {
        return findGroup(endTag, false);
    }

    public LogicBlock findStartBlock(BaseTag startTag) {
        return findBlock(startTag, true);
    }

    public LogicBlock findEndBlock(BaseTag endTag) {
        return findBlock(endTag, false);
    }

    private LogicGroup findGroup(BaseTag tag, boolean isStartTag) {
        TreeNode<LogicGroup> root = logicGroupTree.getRoot();
        return findGroupInTree(root, tag, isStartTag);
    }

    /**
     * Pre-order search by equals on the start or end tag; the first match in depth-first order
     * wins, and the root's own value is never compared.
     */
    private LogicGroup findGroupInTree(TreeNode<LogicGroup> node, BaseTag tag, boolean isStartTag) {
        if (!node.getValue().isTopLevel()) {
            LogicGroup group = node.getValue();
            if (isStartTag && group.getStartTag().equals(tag)) {
                return group;
            }
            if (!isStartTag && group.getEndTag().equals(tag)) {
                return group;
            }
        }
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            LogicGroup group = findGroupInTree(child, tag, isStartTag);
            if (group != null) {
                return group;
            }
        }
        return null;
    }

    private LogicBlock findBlock(BaseTag tag, boolean isStartTag) {
        TreeNode<LogicGroup> root = logicGroupTree.getRoot();
        return findBlockInTree(root, tag, isStartTag);
    }

    /**
     * Pre-order search over every block of every group below the root, matching on start or end
     * tag; the first match in depth-first order is returned.
     */
    private LogicBlock findBlockInTree(TreeNode<LogicGroup> node, BaseTag tag, boolean isStartTag) {
        if (!node.getValue().isTopLevel()) {
            if (node == null) {
                return null;
            }
            LogicGroup group = node.getValue();
            for (LogicBlock block : group.getBlocks()) {
                if (isStartTag && block.getStartTag().equals(tag)) {
                    return block;
                } else if (!isStartTag && block.getEndTag().equals(tag)) {
                    return block;
                }
            }
        }
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            LogicBlock block = findBlockInTree(child, tag, isStartTag);
            if (block != null) {
                return block;
            }
        }
        return null;
    }


    /**
     * Find the active logic block corresponding to the row and column index of
     * the provided element.
     * Returns null if no block contains the element.
     * <p>
     * Get the deepest block that contains the given row and cell index,
     * as long as the block is active.
     */
    public LogicBlock findActiveBlockFor(Element element) {
        // Deepest blocks are tried first, so a nested active block wins over the block that
        // contains it. Elements inside a table are matched by row and column through evaluate.
        // Elements outside any table get the deepest active block, whatever their position.
        List<LogicBlock> activeLogicBlocks = getActiveBlocks();
        if (activeLogicBlocks.isEmpty()) {
            return null;
        }
        // getActiveBlocks builds a new list on each call, so this sort changes no state in the
        // tree.
        activeLogicBlocks.sort(Comparator.comparingInt(LogicBlock::getDepth).reversed());

        if (needsCellLookup(element)) {
            element = unwrapPseudoEnd(element);
            int rowInd = getRowIndex(element);
            int cellInd = getColumnIndex(element);
            for (LogicBlock block : activeLogicBlocks) {
                if (block.evaluate(rowInd, cellInd)) {
                    return block;
                }
            }
            return null;
        } else {
            return activeLogicBlocks.get(0);
        }
    }


    public List<LogicBlock> getActiveBlocks() {
        TreeNode<LogicGroup> root = logicGroupTree.getRoot();
        return collectActiveBlocks(root, new ArrayList<>());
    }

    /**
     * Only child nodes are visited, so blocks held by the root's own value are never collected;
     * blocks are added parent group first, then descendants.
     */
    private List<LogicBlock> collectActiveBlocks(TreeNode<LogicGroup> node, List<LogicBlock> activeBlocks) {
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            LogicGroup group = child.getValue();
            for (LogicBlock block : group.getBlocks()) {
                if (block.isActive()) {
                    activeBlocks.add(block);
                }
            }
            collectActiveBlocks(child, activeBlocks);
        }
        return activeBlocks;
    }

}
