package net.evsavo.report.data.foreach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Log;
import net.evsavo.report.data.DataProcessor;
import net.evsavo.report.data.TableExpander;
import net.evsavo.report.data.TableMergeHelper;
import net.evsavo.report.data.TagPosition;
import net.evsavo.report.data.BaseElementExpander;
import net.evsavo.report.data.exception.ForeachTagException;
import net.evsavo.report.data.logic.LogicBlock;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.tree.Tree;
import net.evsavo.util.tree.TreeNode;
import net.evsavo.xmlreport.xsnv.DataContext;

public class ForEachManager {
	private static final Log LOG = Log.getLogger(ForEachManager.class);

	private final Tree<ForEachGroup> groupTree;
	private final ElementTable table;
	private final DataProcessor destWriter;
	private final TableExpander cursor;
	private final ForEachBreakHandler registry;

	/**
	 * Create a new instance of ForEach manager.
	 * @param table The source table this ForEachManager is dealing with.
	 */
	public ForEachManager(ElementTable table, BaseElementExpander nodeHandler) {
		this.table = table;
		this.destWriter = nodeHandler.getContext();
		this.cursor = nodeHandler.getBodyState();
		this.registry = nodeHandler.getForEachBreaker();
		groupTree = new Tree<>(new ForEachGroup());
	}

	public ForEachManager(ElementTable table) {
		this.table = table;
		this.destWriter = null;
		this.cursor = null;
		this.registry = null;
		groupTree = new Tree<>(new ForEachGroup());
	}

	/**
	 * Builds the foreach group tree for the table and validates it.
	 */
	public void expand() throws ForeachTagException {
		List<ForEachGroup> forEachGroups = scanForEachTags();
		attachRootGroups(forEachGroups);
		validateNesting();
		validateBlockGroups();
		validateMerges();
	}

	public boolean handleForEachTag(ForEachTag tag, DocIterator currentIt, DataContext nodeStack)
			throws ForeachTagException, DataSourceException {
		ForEachGroup group = findGroupByStartTag(tag);
		if (group == null) {
			String id = tag.getAttribute("id") != null ? tag.getAttribute("id") : "UNKNOWN_ID";
			throw new ForeachTagException("ForEachGroup not found for tag id: " + id, 102, tag);
		}
		
		// The expanded flags are set on the destination table before iterating, so the writer
		// knows column or row-block expansion happened even when the group turns out empty.
		if (group.getGroupType() == ForEachGroupType.COLUMN) {
			cursor.getCurrentTable().setColumnExpansion(true);
		} 
		if (group.getGroupType() == ForEachGroupType.ROW_BLOCK) {
			cursor.getCurrentTable().setBlockExpansion(true);
		}

		// The group is marked pending before next(), because searchGroupTree and
		// allAdjacentFinished treat only pending groups as started.
		group.setPending();
		// With no data, a COLUMN group must still reshape the destination grid. Other types just
		// collapse and move the iterator past their end tag.
		boolean containsData = group.next(currentIt, nodeStack);
		if (!containsData) {
			switch (group.getGroupType()) {
			case COLUMN:
				expandColumn(group, currentIt, tag);
				break;
			default:
				// Set the group as empty, so that we can access the group on the
				// endTag. We ignore returned boolean as we do this regardless
				group.setEmpty(true);
				group.collapseToStartColumn();
				group.skipToEnd(currentIt);
				break;
			}

		}
		return containsData;
	}

	public boolean skipEndTags(DocIterator endIt) {
		// We need to differentiate between an empty destination
		// column span due to and empty column expansion or due
		// to other cells being present. If the following tag is an EndForEach tag,
		// we need to check for its paragraph and if it is there, then check if
		// The next element is a cell end. If it is, then the dest column span
		// is empty
		boolean isEndDestEmpty = false;
		// Starts one element past the end tag, then skips any run of further end tags before
		// checking the next paragraph end.
		endIt.advance();
		while (endIt.peek() instanceof EndForEachTag
			|| endIt.peek() instanceof ElementParaEnd) {
			if (endIt.peek() instanceof ElementParaEnd) {
				endIt.advance();
				// Only the first paragraph end is looked at. A cell end right after it means
				// nothing follows the end tag in that cell.
				isEndDestEmpty = endIt.peek() instanceof ElementCellEnd;
				break;
			}
			endIt.advance();
		}
		return isEndDestEmpty;
	}

	public void expandColumn(ForEachGroup group, DocIterator currentIt, ForEachTag tag)
			throws ForeachTagException {
		CellRange initialBounds = group.getBaseRange();
		CellRange currentBounds = group.getInnerRange();
		boolean isDestEmpty = cursor.getCurrentCell().isEmpty(true);

		DocIterator endIt = currentIt.snapshot();
		group.skipToEnd(endIt);
		// The copy is taken after skipToEnd, so it points at the end tag. closeGroupBody later
		// starts from here to copy the end tag's paragraph.
		DocIterator endForEachContentIterator = endIt.snapshot();

		// In the EndForEach tag paragraph, check the following cell
		boolean isEndDestEmpty = skipEndTags(endIt);
		// Columns are removed only when the cells on both sides of the empty group have nothing in
		// them. Otherwise the cell is kept and only its body is skipped.
		boolean isCompletelyEmpty = isDestEmpty && isEndDestEmpty;

		// When we have an empty group, set the current bounds to the base bounds
		// but offset the inner bounds to the initial start position
		group.collapseToEnd();
		group.setFinished(false);
		cursor.advanceToEnd();
		group.setEndIterator(endForEachContentIterator);

		// colWidthChange starts at minus (width minus one): base columns 2 to 4 give -2. Removing
		// the cell outright takes one more, giving -3. Blocks to the right shift left by this
		// much.
		int colWidthChange = initialBounds.left - initialBounds.right;

		if (isCompletelyEmpty) {
			removeEmptyColumnRows(group, currentIt, tag, initialBounds, currentBounds.bottom);
			colWidthChange -= 1;
		} else {
			group.setChildEmpty(true);
			destWriter.setMergeCell(cursor.getCurrentCell());
			destWriter.setEvaluating(true);
		}

		int currentColInd = cursor.getCellColumn();
		// Shifting starts one column past the current destination cell, so only groups to its
		// right move.
		shiftBlockColumns(group, currentColInd + 1, colWidthChange);
	}

	private void removeEmptyColumnRows(ForEachGroup group, DocIterator currentIt, ForEachTag tag, CellRange initialBounds, int currentBoundsEndRow) {
		// Since there is nothing to be expanded here, simply remove the row
		// associated with the group
		// Note: This condition may also be the case if the source table
		// was a single cell
		group.setEmpty(true);
		// Remove the destination rows covered by the empty column expansion
		ElementRow currDestRow = cursor.getCurrentRow();
		// The whole row is dropped only when the group reaches the last source column of its first
		// row and the destination row has no content so far.
		boolean isWholeRowEmpty = initialBounds.right == table.getRow(initialBounds.top).getColumnSpan() - 1
			&& currDestRow.allCellsBlank(true);
		if (isWholeRowEmpty) {
			destWriter.setRowsRemoved(true);
			// The loop is also capped by the destination row count, because earlier removals can
			// leave fewer rows than the group's bottom index.
			for (int i = currDestRow.getIndex(); i <= currentBoundsEndRow && i < cursor.getCurrentTable().getRowCount(); i++) {
				ElementRow toBeRemoved = cursor.getCurrentTable().getRow(i);
				destWriter.removeRow(toBeRemoved);
				// If the table was a single empty cell, then the row remains, so clear it
				destWriter.clearRow(i);
			}
			// With whole rows removed, the source iterator must jump past the column's last
			// paragraph, or the removed rows' cells would be written again.
			skipToColumnEnd(currentIt, initialBounds, currentBoundsEndRow);
		} else {
			cursor.getCurrentRow().removeLastCell();
			destWriter.getBody().selectCellInRow(cursor.getRowIndex(), -1);
		}
		destWriter.setMergeCell((ElementCell) tag.getParentOfType(Element.TYPE_CELL));
	}
	
	private void skipToColumnEnd(DocIterator currentIt, CellRange initialBounds, int currentBoundsEndRow) {
		while (currentIt.hasNext()) {
			Element next = currentIt.peek();
			if (next instanceof ElementParaEnd) {
				ElementPara para = ((ElementParaEnd) next).getPara();
				ElementCell cellOfPara = (ElementCell) para.getParentOfType(Element.TYPE_CELL);
				ElementRow rowOfPara = (ElementRow) para.getParentOfType(Element.TYPE_ROW);
				Element lastBodyElemOfRow = table.getRow(initialBounds.bottom).getLastCell().getLastElement();
				// The stop point is the paragraph that ends the group's bottom-right cell, and it
				// must also be the last body element of the source row's last cell.
				if (rowOfPara.getIndex() == currentBoundsEndRow
						&& cellOfPara.getColumnIndex() == initialBounds.right
						&& lastBodyElemOfRow.equals(para)) {
					break;
				}
			}
			if (next instanceof ElementTableEnd) assert false : "Table end reached before end of column expansion";
			currentIt.advance();
		}
	}

	/**
	 * @param currentIt the iterator which has been passed BOTH the ForEachTag and EndForEachTag
	 */
	public boolean handleEndForEachTag(EndForEachTag tag, DocIterator currentIt, DataContext nodeStack)
			throws ForeachTagException, DataSourceException {
		ForEachGroup group = findGroupByEndTag(tag);
		if (group == null) {
			String id = tag.getAttribute("id") != null ? tag.getAttribute("id") : "UNKNOWN_ID";
			throw new ForeachTagException("ForEachGroup not found for tag id: " + id, 102, tag);
		}

		// Once the group is out of data, the row is marked finished only when every group in the
		// tree is done, because a sibling block may still add rows.
		boolean moreData = group.nextWithBreak(cursor, currentIt, nodeStack);
		if (!moreData) {
			if ((group.getGroupType() == ForEachGroupType.ROW_BLOCK || group.getGroupType() == ForEachGroupType.COLUMN)
					&& allGroupsFinished()) {
				destWriter.setLoopMode(true, cursor.getRowIndex());
			}
			return false;
		}

		// An unset group has no base range yet, so no bounds are updated.
		if (!group.isUnset()) {
			int currentRowInd = cursor.getRowIndex();
			int currentColInd = cursor.getCellColumn();
			CellRange initialBounds = group.getBaseRange();
			// rowHeight and colWidth are extents minus one: base rows 3 to 5 give 2. The update
			// code adds its own offsets to them.
			int rowHeight = initialBounds.bottom - initialBounds.top;
			int colWidth = initialBounds.right - initialBounds.left;
			
			switch (group.getGroupType()) {
			case COLUMN:
				// A column group moves its bounds to the column after the current cell. A new
				// destination row is then opened for the copied start cell.
				updateColumnsForGroup(group, currentColInd + 1, colWidth);
				insertRowForGroup(group);
				break;
			case LEGACY:
			case ROW:
				updateRowsForGroup(group, currentRowInd, rowHeight, true);
				break;
			case ROW_BLOCK:
				// A row block changes its adjacent children's row bounds only when every row block
				// to its right ends on this iteration. Otherwise they keep waiting for their own
				// rows.
				updateRowsForGroup(group, currentRowInd, rowHeight, allAdjacentFinished(currentRowInd, currentColInd));
				break;
			default:
				break;
			}
		}
		return true;
	}

	private void insertRowForGroup(ForEachGroup forEachGroup) {
		int startRowIndex = forEachGroup.getOuterRange().top;
		// The current row and cell will be the last iteration of the given column expand, so we just copy it
		cursor.advanceToEnd();
		DocBody body = destWriter.getBody();
		// The destination moves back to the outer range's top, which is where the column group's
		// first row now lands in the destination.
		body.selectCell(startRowIndex, -1);
		copyCellToNewRow(forEachGroup, body);
	}

	private void copyCellToNewRow(ForEachGroup forEachGroup, DocBody body) {
		int numCells = cursor.getCurrentRow().getCellCount();
		int currentDestRowIndex = cursor.getRowIndex();
		
		// Padding comes before the duplicated cell is appended, so earlier rows already reach
		// column numCells and vertical merges above stay aligned.
		padRowsWithMergedCells(currentDestRowIndex, numCells);

		if (currentDestRowIndex > 0) {
			// Validate Horizontal merges
			ElementRow rowAbove = cursor.getCurrentTable().getRow(currentDestRowIndex - 1);
			// The cell above at index numCells sits where the new cell goes. If it is part of a
			// vertical merge, the merge helper must fix its parent before the new cell lands under
			// it.
			if (rowAbove.getCellCount() > numCells) {
				ElementCell cellAbove = cursor.getCurrentTable().getRow(currentDestRowIndex - 1).getCell(numCells);
				if (cellAbove != null && cellAbove.isMerged()) {
					ElementTable srcTable = (ElementTable) forEachGroup.getStartTag().getParentOfType(Element.TYPE_TABLE);
					ElementCell mergeParent = cellAbove.isVertMergeStart() ? cellAbove : cellAbove.getVertMergeParent();
					TableMergeHelper handler = destWriter.getPendingTags();
					handler.mergeParentCell(mergeParent, srcTable);
				}
			}
		}

		ElementCell cell = (ElementCell) forEachGroup.getStartTag().getParentOfType(Element.TYPE_CELL);
		ElementCell dupCell = (ElementCell) Element.dup(cell);
		// The copy takes the next free column index in the current destination row.
		dupCell.setColumnIndex(numCells);
		body.addElement(dupCell);
		ElementPara para = (ElementPara) forEachGroup.getStartTag().getParentOfType(Element.TYPE_PARA);
		body.addElement(Element.dup(para));
		// The start cell, its paragraph and the character before the start tag are copied in
		// document order, so the new row opens with the same formatting as the source.
		ElementChar chr = cursor.findPrecedingChar(forEachGroup.getStartTag());
		body.addElement(Element.dup(chr));
	}

	public void setEndColumn(boolean endCol) {
		destWriter.setRecording(endCol);
	}

	private boolean hasMoreColumns(ForEachGroup group) {
		return group.getBaseRange().right < table.getColumnCount() - 1;
	}

	/**
	 * Returns whether or not all of the adjacent row-block foreach groups to the foreach group for the
	 * currently passed cell will finish on the same iteration as the given group.
	 * If there are one or many more rows, then return false
	 * If the group has no adjacent row bock groups, return true
	 * Otherwise, if there is one more iteration and all of the adjacent row block groups will finish, return true
	 * otherwise, return false
	 */
	private boolean allAdjacentFinished(int rowInd, int colInd) throws DataSourceException {
		List<ForEachGroup> adjacentGroups = getRowBlocksRight(rowInd, colInd, true);

		for (ForEachGroup adjacentGroup : adjacentGroups) {
			// A pending adjacent group counts as finishing only when its data iterator is on its
			// last item. Groups not yet started, or with more data, make the result false.
			if (adjacentGroup.isPending()
				&& adjacentGroup.getDataIterator().isLast()) {
				continue;
			}
			return false;
		}
		return true;
	}

	public ForeachAddMode getRowAction(int rowInd) {
		ForEachGroup currentGroup = this.findGroupAt(rowInd, 0);
		if (currentGroup != null && currentGroup.isFinished()) {
			// Rows in the destination writer's kept list are never skipped, even when their group
			// has finished.
			if (!destWriter.getRowIndexes().contains(rowInd)) {
				return ForeachAddMode.SKIP;
			}
		}
		return ForeachAddMode.ADD_ALL;
	}

	public DocIterator advanceGroups() {
		int rowIndex = cursor.getRowIndex();
		int cellIndex = cursor.getCurrentRow().getCellCount() - 1;

		// If the given cell is within a finished group, then skip, but return the bodyIterator
		// We store the iterator after the last cell so that it can be set to the wildcard group
		// so that we can verify that the wildcard skip is correct
		// Retrieve any group that matches
		List<ForEachGroup> groupsToUpdate = getRowGroupsLeft(rowIndex, cellIndex);
		// The innermost group at the current cell goes to the front. The snapshot iterator below
		// then comes from the active row group, or from this group when none is active.
		ForEachGroup currentGroup = findGroupForDest(rowIndex, cellIndex, false, null);
		if (currentGroup != null && !groupsToUpdate.contains(currentGroup)) {
			groupsToUpdate.add(0, currentGroup);
		}

		// A reference group is useful for attaining the snapshot
		ForEachGroup currentActiveRowGroup = destWriter.getEndRowGroup();
		// get(0) assumes at least one group was found. With no active row group and no matching
		// group, this line throws.
		ForEachGroup snapshotGroup = currentActiveRowGroup != null ? currentActiveRowGroup : groupsToUpdate.get(0);

		// Force update the group bounds of each of the groups that we incorrectly
		// said where within the group bounds. Increments each group in the list
		// of groups containing the current cell.
		advanceGroupBounds(groupsToUpdate);

		// advanceGroups consumes the rows-removed flag, so it lasts for one advance only.
		if (destWriter.isRowsRemoved()) {
			destWriter.setRowsRemoved(false);
		}

		// Return the bodyIterator of which ever group was the innermost
		return snapshotGroup.getBodyIterator().snapshot();
	}

	private void advanceGroupBounds(List<ForEachGroup> groupsToUpdate) {
		for (ForEachGroup group : groupsToUpdate) {
			CellRange currentBounds = group.getInnerRange();
			// Each matching group moves down one row. Column groups move their outer range too.
			// Other groups move only their end position.
			group.setInnerRange(currentBounds.top + 1, currentBounds.left, currentBounds.bottom + 1, currentBounds.right);
			if (group.getGroupType() == ForEachGroupType.COLUMN) {
				CellRange fullExpansionBounds = group.getOuterRange();
				group.setOuterRange(fullExpansionBounds.top + 1, fullExpansionBounds.left, fullExpansionBounds.bottom + 1, fullExpansionBounds.right);
			} else {
				group.setEndPosition(currentBounds.bottom + 1, currentBounds.right);
			}
			// If any of the children on the same row need their row fixed, adjust them
			for (ForEachGroup childGroup : group.getChildGroups()) {
				CellRange childCurrentBounds = childGroup.getInnerRange();
				// Children left above their parent's new top row are moved down by the same gap,
				// so same-row children stay with the parent. The gap is 1 after a single advance.
				if (childCurrentBounds.top < group.getInnerRange().top) {
					int diff = group.getInnerRange().top - childCurrentBounds.top;
					childGroup.setInnerRange(childCurrentBounds.top + diff, childCurrentBounds.left, childCurrentBounds.bottom + diff, childCurrentBounds.right);
					childGroup.setOuterRange(childGroup.getOuterRange().top + diff, childGroup.getOuterRange().left, childGroup.getOuterRange().bottom + diff, childGroup.getOuterRange().right);
				}
			}
		}
	}


	public ForeachAddMode getCellAction(int rowInd, int columnInd, ForEachGroup currentGroup, ElementCell srcCell, ElementCell destCell) {
		// Finished adjacent row blocks count too, when the writer's group-state flag is set or the
		// current row group contains block children.
		boolean findFinishedGroups = destWriter.getLoopState().first || hasBlockChild(currentGroup);
		List<ForEachGroup> adjacentRelevantGroups = getRowBlocksAdjacent(rowInd, columnInd, !findFinishedGroups);

		if (currentGroup != null) {
			ForeachAddMode action = checkEmptyGroupAction(currentGroup, rowInd, columnInd, srcCell, adjacentRelevantGroups);
			if (action != null) return action;
		} else {
			if (!adjacentRelevantGroups.isEmpty()) {
				return resolveAdjacentAction(rowInd, columnInd, adjacentRelevantGroups, srcCell);
			}
		}

		// In the merge width from the previous foreach loop is too wide, reduce it
		if (currentGroup != null && destWriter.expandCell(rowInd, columnInd, destCell) != null && srcCell.isHorizMerged()
				&& (currentGroup.getIterationCount() > 0 || srcCell.getColumnIndex() < currentGroup.getBaseRange().left)) {
			int iterationWidth = currentGroup.getInnerRange().right - currentGroup.getInnerRange().left + 1;

			if (currentGroup.getIterationCount() == 0) {
				// If we are starting a new foreach, then we may have to reduce
				// the width of a merged cell that is outside the foreach, but merged
				// across iterations of a previous foreach loop
				ForEachGroup previousGroup = destWriter.peekExpansion().getColumnsLeft(
						destCell.getRow().getIndex(),
						currentGroup.getInnerRange().left,
						false).stream()
						.max(Comparator.comparingInt(ForEachGroup::getBaseEndColumn)).orElse(null);
				// On the first iteration, a merged cell left of the group is skipped whenever some
				// column group lies further left on the row.
				if (previousGroup != null && destCell != null) {
					destWriter.setMergeCell(srcCell);
					return ForeachAddMode.SKIP;
				}
			} else {
				boolean skipCell = handleMergedCellSkip(currentGroup, srcCell, iterationWidth);
				if (skipCell) {
					destWriter.setMergeCell(srcCell);
					return ForeachAddMode.SKIP;
				}
			}
		}
		if (currentGroup != null && currentGroup.isAtCell(rowInd, columnInd)
			&& currentGroup.isInsideParent()) {
			// The existing group is the parent for this row, so we do not care which action to perform.
			// Skip until the next ForEach tag
			return ForeachAddMode.SKIP_TILL_FOREACH;
		}

		return ForeachAddMode.ADD_ALL;
	}

	private ForeachAddMode checkEmptyGroupAction(ForEachGroup currentGroup, int rowInd, int columnInd, ElementCell srcCell, List<ForEachGroup> adjacentRelevantGroups) {
		// An empty group still lets cells outside its columns through. A finished group, or an
		// empty column group, skips its own cells.
		if (currentGroup.isFinished() || currentGroup.isEmpty()) {
			if (currentGroup.isEmpty() && isCellOutsideColumn(srcCell, currentGroup)) {
				return ForeachAddMode.ADD_ALL;
			}
			if (currentGroup.isFinished() || currentGroup.getGroupType() == ForEachGroupType.COLUMN) {
				// Since the currentGroup is finished, we must skip the cell
				destWriter.setMergeCell(srcCell);
				return ForeachAddMode.SKIP;
			}
		} else if (currentGroup.isChildEmpty()) {
			return ForeachAddMode.ADD_NO_BODY;
		}

		// If are 'expanding' a wildcard foreach group, we 'shift it to the right',
		if (currentGroup.getGroupType() == ForEachGroupType.ROW_BLOCK
				&& currentGroup.getAdjustment() > 0
				&& currentGroup.getIterationCount() > 0
				&& srcCell.getColumnIndex() < currentGroup.getBaseRange().left) {
			destWriter.setMergeCell(srcCell);
			return ForeachAddMode.SKIP;
		}

		// If the current relevant group is a parent and our actual relevant group is child,
		// some processing is required to interpret how the two groups interact
		for (ForEachGroup group : adjacentRelevantGroups) {
			if (group.getParent() == currentGroup
				&& group.getGroupType() == ForEachGroupType.ROW_BLOCK) {
				return resolveAdjacentAction(rowInd, columnInd, adjacentRelevantGroups, srcCell);
			}
		}
		return null;
	}

	private boolean isCellOutsideColumn(ElementCell srcCell, ForEachGroup emptyGroup) {
		if (emptyGroup.getGroupType() != ForEachGroupType.COLUMN) return true;
		int srcCellColumnIndex = srcCell.getColumnIndex();
		int startCol = emptyGroup.getBaseRange().left;
		int endCol = emptyGroup.getBaseRange().right;
		return srcCellColumnIndex < startCol || srcCellColumnIndex > endCol;
	}

	private boolean hasBlockChild(ForEachGroup currentGroup) {
		return currentGroup != null
				&& (currentGroup.getGroupType() == ForEachGroupType.ROW
				|| currentGroup.getGroupType() == ForEachGroupType.LEGACY)
				&& currentGroup.getChildGroups().stream().anyMatch(group ->
				group.getGroupType() == ForEachGroupType.ROW_BLOCK
						|| group.getGroupType() == ForEachGroupType.COLUMN);
	}

	private ForeachAddMode resolveAdjacentAction(int rowInd, int cellInd, List<ForEachGroup> adjacentRelevantGroups, ElementCell srcCell) {
		// Finished groups are looked up on the first relevant group's base top row. This assumes
		// the adjacent groups share a top row, which validateBlockGroups enforces.
		List<ForEachGroup> finishedAdjacentGroups = this.getFinishedGroupsAtRow(adjacentRelevantGroups.get(0).getBaseRange().top);

		boolean isFirstIteration = false;
		boolean isLastRow = false;
		boolean hasMoreData = false;
		boolean isToTheRight = false;
		boolean isToTheLeft = false;
		boolean alreadyIncrementedLastRow = false;

		for (ForEachGroup activeGroups : adjacentRelevantGroups) {
			isFirstIteration |= activeGroups.getIterationCount() == 0;
			isLastRow |= rowInd == activeGroups.getOuterRange().bottom;
			hasMoreData |= activeGroups.getDataIterator() != null
					&& activeGroups.getDataIterator().hasNext();

			// Only the last group in the list sets this flag; each loop pass overwrites it.
			alreadyIncrementedLastRow = !activeGroups.isFinished()
					&& activeGroups.getIterationCount() > 1
					&& activeGroups.getInnerRange().top == rowInd;
			isToTheRight |= cellInd > activeGroups.getOuterRange().right;
			isToTheLeft |= cellInd < activeGroups.getOuterRange().left;
		}

		// Cases that should add no body:
		// 1. Each group is not about to finish and they have enough data to continue
		// 2. The cell is to the right or left of the outer boundary of an active group AND they have enough data to continue
		if ((isFirstIteration && !isLastRow) || (!hasMoreData
				&& (!isToTheRight || isLastRow && !alreadyIncrementedLastRow)
				&& (!isToTheLeft || isLastRow))) {
			boolean allGroupsFinished = adjacentRelevantGroups.stream().allMatch(ForEachGroup::isFinished);
			boolean groupsContainColumnExpand = finishedAdjacentGroups.stream().anyMatch(group -> group.getGroupType() == ForEachGroupType.COLUMN);
			// When every adjacent group is done and one is a column group, the column after the
			// cursor cell is checked against finished groups' base ranges.
			if (allGroupsFinished && groupsContainColumnExpand) {
				int srcRow = cursor.getCurrentCell().getSourcePoint().getY();
				int srcCol = cursor.getCurrentCell().getSourcePoint().getX() + 1;
				for (ForEachGroup finishedGroup : finishedAdjacentGroups) {
					if (finishedGroup.getBaseRange().containsCell(finishedGroup, srcRow, srcCol, true)) {
						return ForeachAddMode.ADD_NO_BODY;
					}
				}
			} else {
				// Find if we happen to be advancing to a group that is finished
				for (ForEachGroup finishedGroup : finishedAdjacentGroups) {
					if (cellInd >= finishedGroup.getOuterRange().left
							&& cellInd <= finishedGroup.getOuterRange().right) {
						return ForeachAddMode.ADD_NO_BODY;
					}
				}
			}

			ForEachGroup currentGroup = adjacentRelevantGroups.get(0);
			if (currentGroup.getGroupType() == ForEachGroupType.ROW_BLOCK
					&& currentGroup.getAdjustment() > 0
					&& currentGroup.getIterationCount() > 0
					&& currentGroup.getBaseRange().left - srcCell.getColumnIndex() >= currentGroup.getAdjustment()) {
				destWriter.setMergeCell(srcCell);
				return ForeachAddMode.SKIP;
			}
			return ForeachAddMode.ADD_ALL;
		}

		// Otherwise we know we are still within a non-empty, adjacent row-block group and that we are NOT
		// on the last row of the last adjacent group
		return ForeachAddMode.ADD_NO_BODY;
	}

	private boolean handleMergedCellSkip(ForEachGroup currentGroup, ElementCell srcCell, int itWidth) {
		ElementCell prevMergedCell = cursor.getCurrentRow().getLastCell();
		if (!prevMergedCell.isHorizMerged()) {
			return false;
		}
		// horizontal-merge-across-iterations is read only on column-order tags. getAttribute must
		// return a value here, or equals throws.
		boolean horzMergeAcrossIterations = currentGroup.getStartTag().isColumnOrder()
			&& currentGroup.getStartTag().getAttribute("horizontal-merge-across-iterations").equals("true");
		if (horzMergeAcrossIterations
			&& cellSpansGroupExactly(currentGroup, srcCell)) {
			// On each iteration, add the width of the group
			// it will grow with each iteration
			prevMergedCell.setColSpan(prevMergedCell.getColSpan() + itWidth);
			return true;
		}

		// Cells fully inside the group's columns are written normally.
		if (cellWithinGroup(currentGroup, srcCell)) {
			return false;
		}

		// Cells outside the group fold into the previous merged cell instead of being written, and
		// that cell widens by one iteration.
		if (itWidth > 0) {
			prevMergedCell.setColSpan(prevMergedCell.getColSpan() + itWidth);
		}
		return true;
	}

	private boolean cellWithinGroup(ForEachGroup currentGroup, ElementCell srcCell) {
		return srcCell.getColumnIndex() >= currentGroup.getBaseRange().left
			&& srcCell.getColumnIndex() <= currentGroup.getBaseRange().right
			&& srcCell.getColumnIndex() + srcCell.getColSpan() - 1 <= currentGroup.getBaseRange().right;
	}

	private boolean cellSpansGroupExactly(ForEachGroup currentGroup, ElementCell srcCell) {
		return srcCell.getColumnIndex() == currentGroup.getBaseRange().left
			&& srcCell.getColumnIndex() + srcCell.getColSpan() - 1 == currentGroup.getBaseRange().right;
	}

	/**
	 * There may be jagged rows that are cells that should
	 * contain vertical merges, we pad them in order to maintain the vertical merged structure
	 * without the expression being copied.
	 */
	private void padRowsWithMergedCells(int rowInd, int colInd) {
		ElementTable destTable = cursor.getCurrentTable();
		Map<Integer, ElementCell> paddingMergeMap = new HashMap<>();
		// Only rows above rowInd are padded, up to colInd cells. Jagged rows are left short on
		// purpose.
		for (int i = 0; i < rowInd; i++) {
			ElementRow destRow = destTable.getRow(i);
			if (!destTable.getRowsByKey().containsKey(destRow.getIndex())) {
				ElementCell destCell = destRow.getLastCell();
				int trueCells = destRow.getCellCount();
				while (trueCells < colInd) {
					// A horizontally merged last cell is widened by one column instead of getting
					// a new cell.
					if (destCell.isHorizMerged()) {
						destCell.setColSpan(destCell.getColSpan() + 1);
					} else {
						ElementCell cell = destCell.copy(3, 0);
						destRow.addCell(cell);
						if (cell.isVertMergeStart()) {
							// A padded merge-start copy spans one row at first. Each continue copy
							// below it in the same column adds one to that span.
							cell.setVertMergeSpan(1);
							paddingMergeMap.put(trueCells, cell);
						} else if (cell.hasVertMergeParent()) {
							ElementCell parent = paddingMergeMap.get(trueCells);
							// A continue copy with no start above it in this padding pass becomes
							// the start itself, so no merge is left without a parent.
							if (parent == null) {
								cell.clearVertMerge();
								cell.setVertMergeSpan(1);
								paddingMergeMap.put(trueCells, cell);
							} else {
								cell.setVertMergeParent(parent);
								parent.setVertMergeSpan(parent.getVertMergeSpan() + 1);
							}
						}
					}
					trueCells = destRow.getCellCount();
				}
			}
		}
	}

	public DocIterator getIteratorForColumn(DocIterator si, int columnCheckAdjustment) {
		ElementCell destCell = cursor.getCurrentCell();
		int currentDestRowIndex = cursor.getRowIndex();
		int currentDestColumnIndex = cursor.getCellColumn() + columnCheckAdjustment;
		// The current "empty" group we expanded is the group we want to advance over, detect if we encounter
		// a new expansion before then and execute its contents anyways
		ForEachGroup currentGroup = findGroupWithCheck(currentDestRowIndex, currentDestColumnIndex, destWriter.isRecording(), false, destCell);

		// After a merge width was reduced, the column start may have been passed. The search is
		// run again, and the match is kept only for empty or child-empty groups.
		if (currentGroup == null || destWriter.isEvaluating()) {
			// We may have missed a column start if the FOREACH placement required a reduction of merge width
			// In this case, return the group with matching cells
			currentGroup = findGroupForDest(currentDestRowIndex, currentDestColumnIndex, true, destCell);
			if (currentGroup != null && !currentGroup.isChildEmpty() && !currentGroup.isEmpty()) {
				currentGroup = null;
			}
		}

		if (currentGroup == null || currentGroup.getGroupType() != ForEachGroupType.COLUMN) {
			// We may have advanced over the start tag, if the column start was in the same cell as another
			// foreach start tag, so we get the column left and select the greatest ending group
			// Select the group with the greatest span as the newGroup
			ForEachGroup newGroup = null;
			List<ForEachGroup> leftAdjacentGroups = getColumnsLeft(currentDestRowIndex, currentDestColumnIndex, false);
			if (!leftAdjacentGroups.isEmpty()) {
				// The last group in the list is used. That is the last one the tree walk visited,
				// not always the widest.
				newGroup = leftAdjacentGroups.get(leftAdjacentGroups.size() - 1);
			}
			if (newGroup != null && (currentGroup == null || destWriter.getEndRowGroup() != currentGroup)) {
				currentGroup = newGroup;
			}
		}

		// In this case, we advanced past the column start tag, and since the iteration ended
		// we must find the final row, and skip to the last cell. All 'empty' cells will be advanced
		// over until a cell is not empty
		if (currentGroup != null && destWriter.isRecording()) {
			si = skipJaggedRows(currentGroup, si);
			destWriter.setRecording(false);
			return si;
		}

		// Otherwise we have to account for the different possibilities of alignment if we have a current group
		// bounding the column
		if (currentGroup != null
				&& currentGroup.getGroupType() == ForEachGroupType.COLUMN
				&& !destWriter.isRowsRemoved()) {
			return processColumnGroup(currentGroup, si, destCell, columnCheckAdjustment);
		}
		return si;
	}

	private DocIterator processColumnGroup(ForEachGroup currentGroup, DocIterator si, ElementCell destCell, int columnAdjustment) {
		// If we are not yet at the end, but have no other cells to advance to on the same row,
		// skip to the end. Executes if it is not the last cell in the wildcard group
		if (isAtGroupBoundary(currentGroup, destCell)
			&& !currentGroup.isFinished()) {
			// 2. Determine if we are at the last row. If the current destColumn is greater
			// than the number of cells in the current row, seek to the next row
			if (currentGroup.getIterationCount() < 1 && !cursor.isValidRow(cursor.getRowIndex() + 1)) {
				if (cursor.getRowIndex() == currentGroup.getInnerRange().bottom
					&& currentGroup.isEmptyGroup()) {
					if (currentGroup.isChildEmpty()) {
						// An empty-child group is closed here. The end tag's paragraph is written,
						// the merge width is cut and the column-empty flag is cleared before
						// jumping to the group's end.
						destWriter.setMergeCell((ElementCell) null);
						this.closeGroupBody(currentGroup);
						reduceMergeWidth(destCell, currentGroup);
						destWriter.setEvaluating(false);
					} else {
						cursor.advanceToEnd();
					}
					// Its the last row and the group is empty, skip to the end
					return currentGroup.getEndIterator();
				}

				if (currentGroup.isChildEmpty() && destCell.isHorizMerged()) {
					// If we are at the last cell on the last row, and our merged
					// width is greater than the width of the group, reduce it.
					reduceMergeWidth(destCell, currentGroup);
				}

				if (isNarrowerAtRowEnd(currentGroup, si)) {
					return si;
				}

				this.cursor.skipToRowEnd(si);
			} else if (destCell != null) {
				if (isNarrowerAtRowEnd(currentGroup, si)) {
					return si;
				}
				// Otherwise, there is another row, so we advance until the next ForEach
				this.cursor.skipToNextGroupRow(si, currentGroup, destCell);
			} else {
				this.cursor.skipToGroupEnd(si, currentGroup);
			}
			return si;
		}

		// Otherwise we have not reached the end of the group
		// we check the action for if we are actually trying to execute for a different group
		ForEachGroup currentColumnExpansion = destWriter.expandCell(cursor.getRowIndex(), cursor.getCellColumn(), destCell);
		if (currentColumnExpansion != null && !currentColumnExpansion.isFinished()) {
			// We are currently trying to execute an unfinished ColumnExpansion
			// We must return this new Iterator
			return si;
		}
		return advanceOverPadding(si, columnAdjustment);
	}

	private boolean isNarrowerAtRowEnd(ForEachGroup currentGroup, DocIterator si) {
		int initialWidth = currentGroup.getBaseRange().right - currentGroup.getBaseRange().left;
		int currentWidth = currentGroup.getInnerRange().right - currentGroup.getInnerRange().left;
		if (currentWidth < initialWidth
				&& currentGroup.getInnerRange().bottom == cursor.getRowIndex()) {
			cursor.skipToEndIf(si);
			return true;
		}
		return false;
	}

	private void reduceMergeWidth(ElementCell destCell, ForEachGroup currentGroup) {
		if (destCell.isHorizMerged()) {
			// We can assume the cell does not span the row end beyond the group boundaries
			int groupWidth = currentGroup.getBaseRange().right - currentGroup.getBaseRange().left;
			destCell.setColSpan(destCell.getColSpan() - groupWidth);
		}
	}

	private boolean isAtGroupBoundary(ForEachGroup currentGroup, ElementCell destCell) {
		if (destCell == null) return true;
		int numForceDeleteCells = cursor.getCurrentRow().getForceDeleteCellCount();
		// Force-deleted cells are not counted, so the destination column lines up with the group's
		// coordinates.
		int colIndex = destCell.getColumnIndex() - numForceDeleteCells;
		if (colIndex == currentGroup.getInnerRange().right) return true;
		if (destCell.isHorizMerged()
				&& cellOverlapsGroupEnd(currentGroup, destCell, colIndex)) return true;
		if (currentGroup.isEmpty()) {
			// For an empty group, colSpan plus the column index is the column just past the cell.
			// It is matched against the group's right bound.
			int endColInd = destCell.getColSpan() + colIndex;
			if (endColInd == currentGroup.getInnerRange().right) return true;
		} else if (currentGroup.getAdjustment() > 0
				&& colIndex == currentGroup.getInnerRange().right + currentGroup.getAdjustment()) {
			return true;
		}
		return false;
	}

	private boolean cellOverlapsGroupEnd(ForEachGroup currentGroup, ElementCell destCell, int colIndex) {
		int diff = colIndex + destCell.getColSpan() - 1 - currentGroup.getInnerRange().right;
		if (diff >= 0) return true;
		return false;
	}

	private DocIterator advanceOverPadding(DocIterator si, int columnAdjustment) {
		ForEachGroup previousGroup = getColumnsLeft(
				cursor.getRowIndex(), cursor.getCellColumn() + columnAdjustment, false).stream()
				.max(Comparator.comparingInt(ForEachGroup::getBaseEndColumn)).orElse(null);

		// At this point, if we still have a row end, we may have missed a jagged row
		if (si.peek() instanceof ElementRowEnd
				&& previousGroup != null
				&& previousGroup.getGroupType() == ForEachGroupType.COLUMN
				&& cursor.getRowIndex() != previousGroup.getOuterRange().bottom) {
			// If are at the table end and there is nowhere to add, just return
			if (cursor.getRowIndex() == cursor.getCurrentTable().getRowCount() - 1) return si;

			destWriter.getBody().selectColumn(cursor.getRowIndex() + 1, -1);
			int numAdditionalHorzMerge = 0;
			int numAdditionalRowsPassed = 0;
			CellRange initBounds = previousGroup.getBaseRange();
			while (si.hasNext()
					&& (!(si.peek() instanceof ElementCell)
					|| ((ElementCell) si.peek()).getColumnIndex() <= initBounds.right + previousGroup.getAdjustment())) {
				si.advance();
				if (si.hasNext()
						&& si.peek() instanceof ElementRowEnd) {
					numAdditionalRowsPassed++;
				}
			}
			// The destination is set to the row that matches the number of source row ends
			// crossed.
			destWriter.getBody().selectColumn(cursor.getRowIndex() + numAdditionalRowsPassed, -1);
		}
		return si;
	}

	private DocIterator skipJaggedRows(ForEachGroup group, DocIterator si) {
		if (group.getGroupType() == ForEachGroupType.COLUMN
				&& hasMoreColumns(group)) {
			// We may have jagged rows beyond the def end
			si = group.getBodyIterator();
			CellRange initialBounds = group.getBaseRange();
			int jaggedRowsPassed = 0;
			// The source is walked from the group's body iterator to the first cell past the
			// group's right column. Jagged rows crossed on the way are counted, so the destination
			// row can be fixed.
			while (si.hasNext() &&
					(!(si.peek() instanceof ElementCell)
							|| ((ElementCell) si.peek()).getColumnIndex() <= initialBounds.right)
					) {
				if (si.peek() instanceof ElementRowEnd) {
					if (table.getRowsByKey().containsKey(((ElementRowEnd) si.peek()).getRow().getIndex())) {
						jaggedRowsPassed++;
					}
				}
				si.advance();
			}
			// Re-sync the destination writer to the first row
			cursor.advanceToEnd();
			destWriter.getBody().selectColumn(group.getInnerRange().top + jaggedRowsPassed, -1);
			return si;
		}
		return si;
	}

	public ForEachGroup findGroupForCell(ElementCell srcCell) {
		List<ForEachGroup> emptyColumnExpands = collectEmptyColumnExpands(groupTree.getRoot());
		PointInt srcCellPoint = srcCell.getSourcePoint();

		for (ForEachGroup group : emptyColumnExpands) {
			if (group.getBaseRange().containsCell(group, srcCellPoint.getY(), srcCellPoint.getX(), true)) {
				return group;
			}
		}
		return null;
	}

	public List<ForEachGroup> collectEmptyColumnExpands(TreeNode<ForEachGroup> currentNode) {
		ForEachGroup forEachGroup = currentNode.getValue();
		List<ForEachGroup> emptyColumnExpands = new ArrayList<>();
		// The root node is a placeholder with no tags. isTopLevel keeps it out of every search.
		if (!forEachGroup.isTopLevel() && forEachGroup.isEmptyGroup()) {
			emptyColumnExpands.add(forEachGroup);
		}
		for (TreeNode<ForEachGroup> child : currentNode.getChildren()) {
			emptyColumnExpands.addAll(collectEmptyColumnExpands(child));
		}

		return emptyColumnExpands;
	}

	public ForEachGroup findGroup(int rowIndex, int colIndex, boolean includeNonStartedGroups) {
		return searchGroupTree(groupTree.getRoot(), rowIndex, colIndex,
				includeNonStartedGroups, true, true, false, null);
	}

	public ForEachGroup findGroupAt(int rowIndex, int colIndex) {
		return searchGroupTree(groupTree.getRoot(), rowIndex, colIndex,
				false, false, true, false, null);
	}

	public ForEachGroup findGroupForDest(int rowIndex, int colIndex, boolean includeNonStartedGroups, ElementCell destCell) {
		return searchGroupTree(groupTree.getRoot(), rowIndex, colIndex,
				includeNonStartedGroups, false, false, false, destCell);
	}

	public ForEachGroup findGroupWithCheck(int rowIndex, int colIndex, boolean includeNonStartedGroups, boolean checkCurrentCell, ElementCell destCell) {
		return searchGroupTree(groupTree.getRoot(), rowIndex, colIndex,
				includeNonStartedGroups, false, checkCurrentCell, false, destCell);
	}

	private ForEachGroup searchGroupTree(
			TreeNode<ForEachGroup> node,
			int rowIndex,
			int colIndex,
			boolean includeNonStartedGroups,
			boolean useInitialBounds,
			boolean checkCurrentCell,
			boolean searchEmptyGroups,
			ElementCell destCell) {
		ForEachGroup forEachGroup = node.getValue();
		boolean isWithinBounds;
		if (!forEachGroup.isTopLevel()) {
			if (useInitialBounds) {
				isWithinBounds = forEachGroup.getBaseRange().containsCell(forEachGroup, rowIndex, colIndex, destCell, true);
			} else {
				// Empty groups are matched one cell further on: by the dest cell's span, or by
				// one. checkCurrentCell turns this off.
				if (forEachGroup.isEmpty()) {
					int endColInd = colIndex;
					if (!checkCurrentCell) {
						if (destCell != null) {
							endColInd  += destCell.getColSpan();
						} else {
							endColInd++;
						}
					}
					isWithinBounds = forEachGroup.getInnerRange().containsCell(forEachGroup, rowIndex, endColInd, null, false);
				} else {
					isWithinBounds = forEachGroup.getInnerRange().containsCell(forEachGroup, rowIndex, colIndex, destCell, false);
				}
			}
			if (!isWithinBounds) {
				return null;
			}

			// When non-started groups are not allowed, finished or unstarted groups stop the
			// search. Pending or empty ones pass.
			if (!includeNonStartedGroups
					&& !forEachGroup.isPending()
					&& !forEachGroup.isEmpty()) {
				return null;
			}
		}

		ForEachGroup recentChildGroup = null;
		for (TreeNode<ForEachGroup> children : node.getChildren()) {
			ForEachGroup childGroup = searchGroupTree(children, rowIndex, colIndex, includeNonStartedGroups, useInitialBounds, checkCurrentCell, searchEmptyGroups, destCell);
			if (childGroup != null) {
				// If we are attempting to get a column expand group, then skip past empty groups
				if (childGroup.isEmpty()) {
					recentChildGroup = childGroup;
				} else {
					return childGroup;
				}
			}
		}
		// If an empty child is not found, then we default to returning a parent group
		if (recentChildGroup != null) {
			return recentChildGroup;
		}
		return !forEachGroup.isTopLevel() ? forEachGroup : null;
	}

	public List<ForEachGroup> getFinishedGroupsAtRow(int startRowIndex) {
		List<ForEachGroup> groups = new ArrayList<>();
		collectGroupsStartingAtRow(groupTree.getRoot(), startRowIndex, groups);
		return groups;
	}

	private void collectGroupsStartingAtRow(TreeNode<ForEachGroup> node, int startRowIndex, List<ForEachGroup> groups) {
		ForEachGroup forEachGroup = node.getValue();

		// Check if the current node is a finished ROW_BLOCK or COLUMN group
		if ((forEachGroup.getGroupType() == ForEachGroupType.ROW_BLOCK
				|| forEachGroup.getGroupType() == ForEachGroupType.COLUMN)
				&& forEachGroup.isFinished()) {
			// Add the group to the list if it starts on the given row
			CellRange bounds = forEachGroup.getBaseRange();
			if (bounds.top == startRowIndex) {
				groups.add(forEachGroup);
			}
		}

		// Recursively process child nodes
		for (TreeNode<ForEachGroup> children : node.getChildren()) {
			collectGroupsStartingAtRow(children, startRowIndex, groups);
		}
	}

	/**
	 * Return all of the active wildcard groups already started foreach-group-column expansions that are at the same level
	 * to the right of the given group, on the current iteration. The groups will be returned by their starting cell
	 * in ascending order.
	 *
	 * @return the List of active row block groups to the right of the given group
	 */
	public List<ForEachGroup> getRowBlocksRight(int rowIndex, int colIndex, boolean nonFinishedOnly) {
		return findGroupsOfType(ForEachGroupType.ROW_BLOCK, Side.RIGHT, rowIndex, colIndex, nonFinishedOnly, false)
				.stream()
				.sorted(Comparator.comparingInt(ForEachGroup::getBaseColumn))
				.collect(Collectors.toList());
	}

	/**
	 * Return all of the active wildcard groups already started foreach-group-column expansions that are at the same level
	 * to the left of the given group, on the current row. The groups will be returned sorted by largest ending column
	 * in descending order.
	 */
	public List<ForEachGroup> getRowBlocksLeft(int rowIndex, int colIndex, boolean nonFinishedOnly) {
		return findGroupsOfType(ForEachGroupType.ROW_BLOCK, Side.LEFT, rowIndex, colIndex, nonFinishedOnly, false)
				.stream()
				.sorted(Comparator.comparingInt(ForEachGroup::getBaseEndColumn).reversed())
				.collect(Collectors.toList());
	}

	public List<ForEachGroup> getRowBlocksAdjacent(int rowIndex, int colIndex, boolean nonFinishedOnly) {
		List<ForEachGroup> groups = findGroupsOfType(ForEachGroupType.ROW_BLOCK, Side.LEFT, rowIndex, colIndex, nonFinishedOnly, false);
		groups.addAll(findGroupsOfType(ForEachGroupType.ROW_BLOCK, Side.RIGHT, rowIndex, colIndex, nonFinishedOnly, false));
		return groups;
	}

	public List<ForEachGroup> getColumnsLeft(int rowIndex, int colIndex, boolean nonFinishedOnly) {
		return findGroupsOfType(ForEachGroupType.COLUMN, Side.LEFT, rowIndex, colIndex, nonFinishedOnly, false);
	}

	private List<ForEachGroup> findGroupsOfType(ForEachGroupType type, Side direction,
												int rowIndex, int colIndex,
												boolean nonFinishedOnly, boolean nonStartOnly) {
		return findGroupsOfTypes(Collections.singletonList(type), direction, rowIndex, colIndex, nonFinishedOnly, nonStartOnly);
	}

	private List<ForEachGroup> findGroupsOfTypes(List<ForEachGroupType> types, Side direction,
																							 int rowIndex, int colIndex,
																							 boolean nonFinishedOnly, boolean nonStartOnly) {
		List<ForEachGroup> currentGroups = new ArrayList<>();
		collectMatchingGroups(groupTree.getRoot(), types, direction, rowIndex, colIndex, nonFinishedOnly, nonStartOnly, currentGroups);
		return currentGroups;
	}

	private void collectMatchingGroups(TreeNode<ForEachGroup> node, List<ForEachGroupType> types, Side direction,
									 int rowIndex, int colIndex, boolean nonFinishedOnly,
									 boolean nonStartedOnly, List<ForEachGroup> currentGroups) {
		ForEachGroup forEachGroup = node.getValue();
		boolean isGroupValid = false;
		if (!forEachGroup.isTopLevel()
				&& (types == null || types.contains(forEachGroup.getGroupType()))) {
			boolean isGroupInRowBounds = forEachGroup.getInnerRange().top <= rowIndex
				&& forEachGroup.getInnerRange().bottom >= rowIndex;

			boolean isGroupColumnBoundsDesired;
			if (direction == Side.LEFT) {
				// An empty group sits at the current column, so `<=` still counts it as left.
				// Using `<` would miss it.
				if (!forEachGroup.isEmpty()) {
					isGroupColumnBoundsDesired = forEachGroup.getInnerRange().right < colIndex;
				} else {
					// If the group is empty, the group will start at the current column, so this prevents going infinitely left
					isGroupColumnBoundsDesired = forEachGroup.getInnerRange().right <= colIndex;
				}
			} else {
				// Direction is the right group
				isGroupColumnBoundsDesired = forEachGroup.getInnerRange().left > colIndex;
			}
			isGroupValid = isGroupInRowBounds && isGroupColumnBoundsDesired;
		}

		// Recurse down children to find nested column groups in order
		// to retrieve groups in order either left or right of the current cell
		for (TreeNode<ForEachGroup> child : node.getChildren()) {
			// Children are collected before their parent, so nested groups come first in the list.
			collectMatchingGroups(child, types, direction, rowIndex, colIndex, nonFinishedOnly, nonStartedOnly, currentGroups);
		}

		if (!isGroupValid) return;

		// The flag is named nonStartedOnly, but it drops pending groups.
		if (nonStartedOnly && forEachGroup.isPending()) {
			return;
		}

		if (nonFinishedOnly && forEachGroup.isFinished()) {
			return;
		}

		currentGroups.add(forEachGroup);
	}

	public List<ForEachGroup> getRowGroupsLeft(int rowIndex, int colIndex) {
		return findGroupsOfTypes(
				Arrays.asList(ForEachGroupType.ROW, ForEachGroupType.ROW_BLOCK, ForEachGroupType.COLUMN),
				Side.LEFT,
				rowIndex,
				colIndex,
				true,
				false);
	}

	public boolean allGroupsFinished() {
		TreeNode<ForEachGroup> root = groupTree.getRoot();
		return allFinishedFrom(root);
	}

	public ForEachGroup findGroupByStartTag(ForEachTag tag) {
		TreeNode<ForEachGroup> root = groupTree.getRoot();
		return findGroupByTag(tag, root);
	}

	public ForEachGroup findGroupByEndTag(EndForEachTag tag) {
		TreeNode<ForEachGroup> root = groupTree.getRoot();
		return findGroupByTag(tag, root);
	}

	public boolean hasGroup(ForEachGroup group) {
		return groupTree.find(group) != null;
	}

	public List<ForEachGroup> getColumnGroups() {
		List<ForEachGroup> columnGroups = new ArrayList<>();
		collectColumnGroups(groupTree.getRoot(), columnGroups);
		return columnGroups;
	}	
	
	private void collectColumnGroups(TreeNode<ForEachGroup> node, List<ForEachGroup> columnGroups) {
		ForEachGroup group = node.getValue();

		if (group.getGroupType() == ForEachGroupType.COLUMN) {
			columnGroups.add(group);
		}

		for (TreeNode<ForEachGroup> child : node.getChildren()) {
			collectColumnGroups(child, columnGroups);
		}
	}

	/**
	 * Scans the table for ForEach tags and creates a tree of nested foreach-groups
	 */
	private List<ForEachGroup> scanForEachTags() throws ForeachTagException {
		Map<EndForEachTag, ForEachTag> takenEndFetTags = new HashMap<>();
		List<ForEachGroup> foreachGroups = new ArrayList<>();
		// The grid is sized by the widest row. Shorter rows are marked jagged and are never
		// indexed past their cell count.
		boolean[][] visited = new boolean[table.getRowCount()][table.getCellCount()];

		for (int i = 0; i < table.getRowCount(); i++) {
			ElementRow row = table.getRow(i);

			for (int j = 0; j < table.getCellCount(); j++) {
				if (j >= row.getCellCount()) {
					// The row has fewer cells than the table width
					table.registerRow(row);
					break;
				}
				if (!visited[i][j]) {
					ElementCell cell = row.getCell(j);
					
					// A cell is scanned only when it holds a foreach tag that no group claims yet,
					// because nested scans may already have registered tags in cells that come
					// later.
					if (cell.hasAnyTag(ForEachTag.FOREACH_TAG_TYPES)
							&& hasUnregisteredTag(cell, foreachGroups)) {
						scanCell(cell, ForEachTag.FOREACH_TAG_TYPES, foreachGroups, i, j, visited, takenEndFetTags);
					}
					visited[i][j] = true;
				}
			}
		}
		return foreachGroups;
	}

	private boolean hasUnregisteredTag(ElementCell cell, List<ForEachGroup> groups) {
		List<BaseTag> tags = cell.findTags(ForEachTag.FOREACH_TAG_TYPES);
		for (BaseTag tag : tags) {
			boolean tagInGroup = groups.stream().anyMatch(group -> group.getStartTag().equals(tag));

			if(!tagInGroup) {
				return true;
			}
		}
		return false;
	}
	
	public void scanCell(
			ElementCell cell, int[] tagType,
			List<ForEachGroup> foreachGroups,
			int i, int j,
			boolean[][] visited,
			Map< EndForEachTag, ForEachTag> takenEndFetTags
	) throws ForeachTagException {
		// Since we are using reverse for each to register the last Begin tag first
		// We must override the order in which the tags are stored on a cell
		int sizeBefore = foreachGroups.size();
		ForEachGroup newGroup = buildGroup((ForEachTag) cell.findTag(tagType), i, j, null, visited, takenEndFetTags, foreachGroups);
		if (newGroup != null) {
			foreachGroups.add(newGroup);
			int sizeAfter = foreachGroups.size();
			Collections.reverse(foreachGroups.subList(sizeBefore, sizeAfter));
		}
	}

	/**
	 * Attempts to construct the group and force drilling if another foreach group starts in the cell.
	 * Upon structuring each group, the function will attempt to find a matching end-foreach tag.
	 * @param  startTag         tag that starts a foreach group
	 * @param  startRow         first table row of the foreach group
	 * @param  startCol         first table column of the foreach group
	 * @param  parentGroup      foreach group that holds this foreach group
	 * @return                  a new foreach group corresponding to the tag
	 */
	private ForEachGroup buildGroup(
			ForEachTag startTag,
			int startRow, int startCol,
			ForEachGroup parentGroup,
			boolean[][] visited,
			Map<EndForEachTag, ForEachTag> takenEndFetTags,
			List<ForEachGroup> foreachGroups
	) throws ForeachTagException {
		ForEachGroupType type = getGroupType(startTag);
		// A ROW group with block=false repeats whole rows, so its start tag must be in column 0.
		if (type == ForEachGroupType.ROW && !startTag.isBlock() && startCol > 0) {
			throw new ForeachTagException("Foreach tag must be in first column for row tags that have block=false",
					100,
					startTag);
		}
		if (type == ForEachGroupType.COLUMN && startTag.isBlock()) {
			throw new ForeachTagException("Using block=true with a column order foreach tag is not supported.",
				101,
				startTag);
		}

		ForEachGroup group = new ForEachGroup(startTag, type, registry);
		if (parentGroup != null) {
			CellRange parentBounds = parentGroup.getBaseRange();
			// A child that starts on the parent's first row but not in its first column cannot
			// ride along a COLUMN or ROW_BLOCK parent's first-row iteration. It is attached to the
			// grandparent instead. If there is no grandparent, it is left without a parent and
			// becomes a root.
			boolean invalidFirstRowEmbeddedTag = startRow == parentBounds.top
				&& startCol != parentBounds.left
				&& (parentGroup.getGroupType() == ForEachGroupType.COLUMN || parentGroup.getGroupType() == ForEachGroupType.ROW_BLOCK);
			if (invalidFirstRowEmbeddedTag) {
				ForEachGroup trueParent = parentGroup.getParent();
				if (trueParent != null) {
					group.setParent(trueParent);
					trueParent.addChild(group);
				}
			} else {
				group.setParent(parentGroup);
				parentGroup.addChild(group);
			}
		}
		// A provisional range with end -1 is set before the end-tag search, because nested groups
		// built during that search read this group's base range as parentBounds.
		group.setRanges(startRow, startCol, -1, -1);

		TagPosition endTagPos = findGroupEndTag(group, startTag, type, startRow, startCol, visited, takenEndFetTags, foreachGroups);
		group.setEndTag((EndForEachTag) endTagPos.tag);
		group.setRanges(startRow, startCol, endTagPos.row, endTagPos.column);

		// If the row LEGACY tag is started greater than index 0 and ends on a different row, we cannot properly expand it
		if (startCol > 0 && group.getGroupType() == ForEachGroupType.LEGACY
				&& !group.isSingleCell()) {
			throw new ForeachTagException(
					"Legacy ForEach tags must either start in the first column, or have the start and end tags in the same cell.",
					100,
					startTag);
		}

		return group;
	}

	/**
	 * Scans the table searching for a matching EndForEachTag for the given startTag.
	 * @param currentGroup current foreach group being searched
	 * @param startTag         The startTag that is being matched for.
	 * @param type             Type of the foreach group of which the startTag
	 *                         belongs to.
	 * @param rowInd           The rowIndex of the row that the startTag was found in.
	 * @param colInd           The index of the column that the startTag was found in.
	 * @param visited          2D array of boolean flags that indicates we have visited
	 *                         a cell.
	 * @param takenEndFetTags  Map of fully constructed EndForEachTags with their
	 *                         matching Foreach tags
	 * @param forEachGroups list of groups if there are any
	 * @return                 The position of the EndForEachTag that matches the passed startTag.
	 */
	private TagPosition findGroupEndTag(
			ForEachGroup currentGroup,
			ForEachTag startTag,
			ForEachGroupType type,
			int rowInd, int colInd,
			boolean[][] visited,
			Map<EndForEachTag, ForEachTag> takenEndFetTags,
			List<ForEachGroup> forEachGroups
	) throws ForeachTagException {
		int rowStart = rowInd;
		int rowEnd = table.getRowCount();
		int colStart = colInd;
		int colEnd = table.getCellCount();
		int startTagBodyIndex = table.getRow(rowInd).getCell(colInd).indexOfTag(startTag);

		for (int rowIdx = rowStart; rowIdx < rowEnd; rowIdx++) {
			int endColForRow = table.getRow(rowIdx).getCellCount();
			
			// colStart stays at the start column for every row, so an end tag left of the start
			// column is never found. The exception message below tells the user about this.
			for (int colIdx = colStart; colIdx < colEnd; colIdx++) {
				// Cells already visited belong to groups that are already scanned. Columns past
				// endColForRow are absent in jagged rows, and the check keeps getCell inside the
				// row.
				if (!visited[rowIdx][colIdx] && colIdx < endColForRow) {
					ElementCell cell = table.getRow(rowIdx).getCell(colIdx);

					if (cell.hasAnyTag(ForEachTag.FOREACH_TAG_TYPES)) {
						ForEachGroup nestedGroup = findNestedStart(cell, currentGroup, startTagBodyIndex, rowIdx,
								colIdx, rowInd, colInd, takenEndFetTags, visited, forEachGroups);
						if (nestedGroup != null) {
							forEachGroups.add(nestedGroup);
						}
					}

					if (cell.hasAnyTag(EndForEachTag.END_FOREACH_TAG_TYPES)) {
						TagPosition endTagPosition = matchEndTag(cell, currentGroup, startTag,
								rowIdx, colIdx, rowInd, colInd, takenEndFetTags);
						if (endTagPosition != null) {
							return endTagPosition;
						}
					}

					visited[rowIdx][colIdx] = true;
					// Every grid column covered by a horizontal merge is marked visited, so the
					// merged-over positions are never read as separate cells.
					if (cell.isHorizMerged()) {
						int numHorzMerge = cell.getColSpan();
						for (int i = 0; i < numHorzMerge; i++) {
							int index = cell.getColumnIndex() + i;
							visited[rowIdx][index] = true;
						}
					}
				}
			}
		}

		// With LEGACY tags, we can not conclude a missing EndTag. The EndTag will
		// get processed as a child tag, as if it were its own foreach.
		if (type != ForEachGroupType.LEGACY) {
			throw new ForeachTagException("EndForEachTag not found for tag id: "
					+ startTag.getAttribute("id") + ". Make sure the End ForEach Tag is in a column greater or equal to the Foreach Tag",
					100, startTag);
		}
		// The row and column are UNSET because the end tag lies outside the table grid.
		return new TagPosition(findEndElement(table.getNext(), startTag, forEachGroups), CellRange.UNSET, CellRange.UNSET);
	}

	private ForEachGroup findNestedStart(
			ElementCell cell,
			ForEachGroup currentGroup,
			int startTagBodyIndex,
			int currentRow, int currentColumn,
			int startRowInd, int startColInd,
			Map<EndForEachTag, ForEachTag> takenEndFetTags,
			boolean[][] visited,
			List<ForEachGroup> foreachGroups
	) throws ForeachTagException {
		List<BaseTag> fetTags = cell.findTags(ForEachTag.FOREACH_TAG_TYPES);
		List<BaseTag> endFetTags = cell.findTags(EndForEachTag.END_FOREACH_TAG_TYPES);

		for (BaseTag tag : fetTags) {
			ForEachTag fetTag = (ForEachTag) tag;
			// Before we register the FETag, we want to check if an EndFETag exits within the same cell and was not taken
			int fetTagBodyIndex = cell.indexOfTag(fetTag);
			boolean endFetBeforeFet = false;
			for (BaseTag endTag : endFetTags) {
				int endFetTagBodyIndex = cell.indexOfTag(endTag);
				if (endFetTagBodyIndex < fetTagBodyIndex
						&& !takenEndFetTags.containsKey((EndForEachTag) endTag)) {
					// A free end tag before this start tag in the same cell closes the enclosing
					// group first, so nothing nested is built from this cell.
					endFetBeforeFet = true;
					break;
				}
			}

			if (!endFetBeforeFet
					&& (currentRow != startRowInd || currentColumn != startColInd || startTagBodyIndex < fetTagBodyIndex)) {
				// This recurses through buildGroup, which in turn scans onward for its own end
				// tag. Nested groups are therefore fully built, and their cells marked visited,
				// before the outer scan goes on.
				return buildGroup(fetTag, currentRow, currentColumn, currentGroup, visited, takenEndFetTags, foreachGroups);
			}
		}
		return null;
	}

	private TagPosition matchEndTag(
			ElementCell cell,
			ForEachGroup currentGroup,
			ForEachTag startTag,
			int currentRow, int currentColumn,
			int startRowInd, int startColInd,
			Map<EndForEachTag, ForEachTag> takenEndFetTags
	) throws ForeachTagException {
		List<BaseTag> endFetTags = cell.findTags(EndForEachTag.END_FOREACH_TAG_TYPES);

		// In the case where there are multiple EndTags in the same cell, since they are ordered based on body index,
		// They have an indexed ordering that matches the foreach index, by decreasing the depth by 1 and subtracting by the
		// Index of the end tag, we get a pairing
		int endTagAdjust = currentGroup.getDepth();
		EndForEachTag endTag;
		do {
			// Pairs end tags to nesting depth from the back of the cell's end-tag list: with three
			// end tags, depth 0 picks index 2 and depth 2 picks index 0. The index is clamped at 0
			// so deeper groups than end tags still pick the first one. Each pass lowers the
			// adjustment, so an end tag already taken moves the choice one slot right, until the
			// adjustment drops below zero.
			int targetEndFetIndex = Math.max(endFetTags.size() - 1 - endTagAdjust, 0);
			endTag = (EndForEachTag) endFetTags.get(targetEndFetIndex);
			endTagAdjust--;
		} while (takenEndFetTags.containsKey(endTag) && endTagAdjust >= 0);

		boolean startFetBeforeEndFet = true;
		// If the startTag and the EndTag exist in the same cell, we need to validate the foreach tag was declared
		// before the endFE tag (to account for cases like /foreach/ // foreach)
		if (currentRow == startRowInd && currentColumn == startColInd) {
			int fetIndex = cell.indexOfTag(startTag);
			int endFetIndex = cell.indexOfTag(endTag);
			// Start and end tags in the same cell pair up only when the start tag comes first in
			// body order. An end tag placed before the start tag closes an earlier group.
			startFetBeforeEndFet = fetIndex < endFetIndex;
		}
		// In a LEGACY foreach group, we want to ensure that the start tag and end tag match levels
		boolean isLegacyLevelMatching = currentGroup.getGroupType() != ForEachGroupType.LEGACY
				|| startTag.getLevel() == endTag.getLevel();
		if (startFetBeforeEndFet
				&& isLegacyLevelMatching
				&& !takenEndFetTags.containsKey(endTag)) {
			// Validate the foreach tag bounding box
			buildGroupRangeCheck(startTag, startRowInd, startColInd, currentRow, currentColumn);
			// Recording the pair here stops any later start tag from claiming this end tag, and
			// findNestedStart uses the same map to spot free end tags that come first.
			takenEndFetTags.put(endTag, startTag);
			return new TagPosition(endTag, currentRow, currentColumn);
		} else if (!isLegacyLevelMatching) {
			// Find the tag that we took that matches the later level
			EndForEachTag takenEndTag = findTakenEndTag(startTag.getLevel(), startRowInd, startColInd, takenEndFetTags);
			if (takenEndTag != null) {
				ForEachTag takenStartTag = takenEndFetTags.get(takenEndTag);
				// The currentGroup has a FE with a lower level nested in a FE with a higher level, this is not supported
				throw new ForeachTagException(
						"ForEachGroup invalid nesting. Cannot group child foreach tag id: " + takenStartTag.getAttribute("id")
								+ " type: " + takenStartTag.getType() + " inside "
								+ "parent foreach tag [id: " + startTag.getAttribute("id") + ", type: " + startTag.getType()
								+ "]. This is unsupported behavior.", 104, takenStartTag);
			}
		}
		return null;
	}

	private EndForEachTag findTakenEndTag(int level, int startRow, int startCol, Map<EndForEachTag, ForEachTag> takenEndFetTags) {
		for (EndForEachTag tag : takenEndFetTags.keySet()) {
			int tagRow = tag.getParentOfType(Element.TYPE_ROW) == null ? CellRange.UNSET : ((ElementRow) tag.getParentOfType(Element.TYPE_ROW)).getIndex();
			int tagCol = tag.getParentOfType(Element.TYPE_CELL) == null ? CellRange.UNSET : ((ElementCell) tag.getParentOfType(Element.TYPE_CELL)).getColumnIndex();
			boolean isAfterStart = tagRow == CellRange.UNSET || tagRow > startRow
					|| (tagRow == startRow && tagCol >= startCol);
			// If the level matches and the end tag appears after the start tag in body order, return this end tag
			if (tag.getLevel() == level && isAfterStart) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * Validates the bounds of a column order or block foreach group.
	 * @param  tag        the foreach start tag
	 * @param  startRow   first row of the group
	 * @param  startCol   first column of the group
	 * @param  endRow     last row of the group
	 * @param  endCol     last column of the group
	 */
	private void buildGroupRangeCheck(ForEachTag tag, int startRow, int startCol, int endRow, int endCol)
			throws ForeachTagException {
		if (!tag.isColumnOrder() && !tag.isBlock()) {
			return;
		}

		if (endCol < startCol) {
			throw new ForeachTagException(
					"The End ForEach tag must be in a column greater or equal to the Foreach Tag for tag: "
							+ tag.getAttribute("id"), 100, tag);
		}

		for (int i = startRow; i <= endRow; i++) {
			ElementRow row = table.getRow(i);
			if (row.getCellCount() - 1 < endCol) {
				throw new ForeachTagException(
						"Creating a foreach with type block in a jagged row that doesn't contain enough cells for the bounds is not supported",
						100, tag);
			}
		}
	}
	
	/**
	 * Checks if all nodes are finished
	 */
	private boolean allFinishedFrom(TreeNode<ForEachGroup> node) {
		if (!node.getValue().isTopLevel()) {
			// getValue was already called on node above, so a null node fails before this check.
			if (node == null) {
				return true;
			}

			ForEachGroup group = node.getValue();
			if (!group.isFinished()) {
				return false;
			}
		}

		for (TreeNode<ForEachGroup> child : node.getChildren()) {
			boolean result = allFinishedFrom(child);
			if (!result) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Find Group in a tree recursively by its start or end tag.
	 *
	 * @param tag  foreach tag
	 * @param node current node of tree branch
	 * @return ForEachGroup matching the tag, null if it doesn't exist in the tree
	 */
	private ForEachGroup findGroupByTag(BaseTag tag, TreeNode<ForEachGroup> node) {
		if (!node.getValue().isTopLevel()) {
			if (node == null) {
				return null;
			}

			ForEachGroup group = node.getValue();
			if (group.getStartTag().equals(tag)
				|| group.getEndTag().equals(tag)) {
				return group;
			}
		}

		// Recursively search children
		for (TreeNode<ForEachGroup> child : node.getChildren()) {
			ForEachGroup result = findGroupByTag(tag, child);
			if (result != null) {
				return result;
			}
		}

		// Tag not found in this branch
		return null;
	}
	
	private EndForEachTag findEndElement(Element startingElement, ForEachTag startTag, List<ForEachGroup> forEachGroups) throws ForeachTagException {
		Element nextElem = startingElement;
		int bodyDepth = 0;

		// Walks the document after the table in depth-first order. It stops at the next table, so
		// an end tag inside a later table is never matched, and that case raises the error below.
		while (nextElem != null && !(nextElem instanceof ElementTable)) {
			if (nextElem instanceof EndForEachTag) {
				if (!isEndTagUsed((EndForEachTag) nextElem, forEachGroups)) {
					return (EndForEachTag) nextElem;
				}
			}

			// Containers are entered through their first body element. bodyDepth records how many
			// levels must be climbed back out when a body runs out.
			if (nextElem instanceof IElementBody) {
				nextElem = ((IElementBody) nextElem).getListBody().getFirst();
				bodyDepth ++;
				continue;
			}

			// At the end of a nested body, the walk goes on at the parent's next sibling. Only one
			// level is climbed per step.
			if (bodyDepth > 0 && nextElem.getNext() == null) {
				bodyDepth --;
				nextElem = nextElem.getParent().getNext();
				continue;
			}
			nextElem = nextElem.getNext();
		}

		throw new ForeachTagException("End ForEachTag not found for tag id: " + startTag.getAttribute("id") + ". Ensure End ForEachTag is not in a different table",
				103,
				startTag);
	}

	private boolean isEndTagUsed(EndForEachTag tag, List<ForEachGroup> forEachGroups) {
		for (ForEachGroup group : forEachGroups) {
			if (group.getEndTag().equals(tag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Attach root groups to the tree.
	 */
	private void attachRootGroups(List<ForEachGroup> foreachGroups) {
		TreeNode<ForEachGroup> rootNode = groupTree.getRoot();

		for (ForEachGroup group : foreachGroups) {
			// If the group is a root group (depth 0), attach it to the tree
			if (group.getDepth() == 0) {
				attachGroupNode(rootNode, group);
			}
		}
	}

	/**
	 * Validates the nesting of the group tree.
	 */
	private void validateNesting() throws ForeachTagException {
		TreeNode<ForEachGroup> rootNode = groupTree.getRoot();
		for (TreeNode<ForEachGroup> node : rootNode.getChildren()) {
			validateChildNesting(node);
		}
	}

	/**
	 * Validates the group structure by verifying group bounds.
	 *
	 * @param parentNode parent group node
	 */
	private void validateChildNesting(TreeNode<ForEachGroup> parentNode) throws ForeachTagException {
		ForEachGroup parentGroup = parentNode.getValue();
		CellRange parentBounds = parentGroup.getOuterRange();

		// Validate each child against the parent bounds
		for (TreeNode<ForEachGroup> childNode : parentNode.getChildren()) {
			ForEachGroup childGroup = childNode.getValue();

			CellRange childBounds = childGroup.getOuterRange();
			
			// Type compatibility is checked first, so a type mismatch is reported under its own
			// error code before any bounds test.
			if (!CellRange.isCompatibleExpansion(parentGroup.getGroupType(), childGroup.getGroupType(), parentBounds, childBounds)) {
				throw new ForeachTagException(
						"ForEachGroup invalid nesting. Cannot group child group foreach tag id: "
								+ childGroup.getStartTag().getAttribute("id") + " type: " + childGroup.getGroupType() + " inside "
								+ "parent group foreach tag [id: " + parentGroup.getStartTag().getAttribute("id")
								+ ", type: " + parentGroup.getGroupType()
								+ "]. This is unsupported behavior.", 106,
								childGroup.getStartTag());
			}

			if (!CellRange.isWithinExpansion(childGroup.getGroupType(), parentBounds, childBounds)) {
				throw new ForeachTagException(
						"ForEachGroup not fully nested within parent group. " +
								"Child group's foreach tag id: " + childGroup.getStartTag().getAttribute("id"),
								104, childGroup.getStartTag());
			}
			// If part of the bounds, recurse to validate a level deeper
			validateChildNesting(childNode);
		}
	}

	/**
	 * Checks every pair of row block and column foreach groups and throws if their
	 * row bounds overlap in a way that cannot be expanded.
	 */
	private void validateBlockGroups() throws ForeachTagException {
		List<ForEachGroup> blockGroups = getGroupsOfTypes(Arrays.asList(ForEachGroupType.ROW_BLOCK, ForEachGroupType.COLUMN));
		Set<ForEachGroup> validGroups = new HashSet<>();

		for (ForEachGroup group : blockGroups) {
			for (ForEachGroup checkGroup : blockGroups) {
				// validGroups skips pairs already checked in the other order. validatePairBlocks
				// tests overlap both ways, so one call per unordered pair is enough.
				if (group != checkGroup && !validGroups.contains(checkGroup)) {
					validatePairBlocks(group, checkGroup);
				}
			}
			validGroups.add(group);
		}
	}

	private void validatePairBlocks(ForEachGroup group, ForEachGroup checkGroup) throws ForeachTagException {
		CellRange bounds = group.getBaseRange();
		CellRange checkBounds = checkGroup.getBaseRange();

		// A group that starts below this group's last row cannot overlap it in rows.
		if (checkBounds.top > bounds.bottom) return;

		// Block and column groups that share a first row must also share a last row, so that they
		// expand in lockstep.
		if (checkBounds.top == bounds.top) {
			if (checkBounds.bottom == bounds.bottom) {
				// The groups span the same rows, so we return
				return;
			} else {
				throw new ForeachTagException("Row block / Column foreach group cannot end on a different row than an adjacent Row block / Column foreach group",
						100, checkGroup.getStartTag());
			}
		} else if (checkBounds.top > bounds.top && checkBounds.top <= bounds.bottom) {
			throw new ForeachTagException("Row block / Column foreach group cannot start in the middle of another row block foreach group",
					100, checkGroup.getStartTag());
		} else if (bounds.top > checkBounds.top && bounds.top <= checkBounds.bottom) {
			throw new ForeachTagException("Row block / Column foreach group cannot start in the middle of another row block foreach group",
					100, checkGroup.getStartTag());
		}
	}

	/**
	 * Function validate that a each horizontally and vertically merged cells in the
	 * Foreach group are properly joined with respect to the other groups.
	 */
	private void validateMerges() throws ForeachTagException {
		List<ForEachGroup> rowTypeGroups = getGroupsOfTypes(Arrays.asList(ForEachGroupType.ROW, ForEachGroupType.LEGACY));
		List<ForEachGroup> rowBlockGroups = getGroupsOfTypes(Collections.singletonList(ForEachGroupType.ROW_BLOCK));
		List<ForEachGroup> columnGroups = getGroupsOfTypes(Collections.singletonList(ForEachGroupType.COLUMN));
		List<ForEachGroup> blockTypeGroups = Stream.of(rowBlockGroups, columnGroups).flatMap(Collection::stream)
				.collect(Collectors.toList());

		ListIterator<ElementRow> rowIt = table.rowListIterator();
		while (rowIt.hasNext()) {
			ElementRow row = rowIt.next();
			ListIterator<ElementCell> cellIt = row.cellListIterator();
			while (cellIt.hasNext()) {
				ElementCell cell = cellIt.next();
				
				// Validate horizontally merged cells
				if (!blockTypeGroups.isEmpty()
						&& cell.isHorizMerged()) {
					validateHorizMerge(cell, blockTypeGroups);
				}

				// Only validate vertically merged cells
				if (cell.isMerged()) {
					validateCellMerges(cell, rowTypeGroups, rowBlockGroups, columnGroups);
				}
			}
		}
	}
	
	//// VERT MERGE VALIDATION
	private void validateCellMerges(ElementCell cell, List<ForEachGroup> rowTypeGroups,
			List<ForEachGroup> rowBlockGroups, List<ForEachGroup> columnGroups) throws ForeachTagException {
		int cellStartRow = cell.getRow().getIndex();
		int cellEndRow = cell.getRow().getIndex() + cell.getVertMergeSpan() - 1;
		int cellColumn = cell.getColumnIndex();
		
		for (ForEachGroup rowGroup : rowTypeGroups) {
			validateRowGroupMerge(rowGroup, cellStartRow, cellEndRow);
		}

		for (ForEachGroup rowBlockGroup : rowBlockGroups) {
			validateRowBlockMerge(rowBlockGroup, cellStartRow, cellEndRow, cellColumn);
		}
				
		for (ForEachGroup columnGroup : columnGroups) {
			validateColumnMerge(columnGroup, cellStartRow, cellEndRow, cellColumn);
		}
	}
	
	private void validateRowGroupMerge(ForEachGroup rowGroup, int cellStartRow, int cellEndRow) throws ForeachTagException {
		CellRange bounds = rowGroup.getBaseRange();
		// If the vertical merge starts before, we exceed the end bound or overlap any rows, raise an exception
		if (cellStartRow < bounds.top && cellEndRow >= bounds.top && cellEndRow < bounds.bottom) {
			throw new ForeachTagException("Vertically merged cell that starts before the Row/Legacy Foreach group and ends before the end of the group",
					108, rowGroup.getStartTag());
		}
		// If the vertical merge ends after or starts inside the bounds of a row group, it is not supported
		if (cellStartRow > bounds.top && cellStartRow <= bounds.bottom && cellEndRow > bounds.bottom) {
			throw new ForeachTagException("Vertically merged cell that starts in the Row/Legacy Foreach group and ends after the end of the group",
					108, rowGroup.getStartTag());
		}
	}
		
	private void validateRowBlockMerge(ForEachGroup rowBlockGroup, int cellStartRow, int cellEndRow, int cellColumn) throws ForeachTagException {
		CellRange bounds = rowBlockGroup.getBaseRange();
		// If our column is outside of the range, we do not need to validate any further
		if (cellColumn < bounds.left || cellColumn > bounds.right) {
			return;
		}
		// If the vertical merge starts before, we exceed the end bound or overlap any rows, raise an exception
		if (cellStartRow < bounds.top && cellEndRow >= bounds.top && cellEndRow < bounds.bottom) {
			throw new ForeachTagException("Vertically merged cell that starts before the Row-Block Foreach group and ends before the end of the group",
					108, rowBlockGroup.getStartTag());
		}

		if (cellStartRow > bounds.top && cellStartRow <= bounds.bottom && cellEndRow > bounds.bottom) {
			throw new ForeachTagException("Vertically merged cell that starts in the Row-Block Foreach group and ends after the end of the group",
					108, rowBlockGroup.getStartTag());
		}
	}
		
	private void validateColumnMerge(ForEachGroup columnGroup, int cellStartRow, int cellEndRow, int cellColumn) throws ForeachTagException {
		CellRange bounds = columnGroup.getBaseRange();
		boolean overRowBounds =
				(cellStartRow < bounds.top && cellEndRow > bounds.top)
				|| cellEndRow > bounds.bottom && cellStartRow < bounds.bottom;
		// The right bound is exclusive here, so a merge in the group's last column is not checked.
		boolean withinColumnBounds = cellColumn >= bounds.left && cellColumn < bounds.right;
		if (overRowBounds && withinColumnBounds) {
			throw new ForeachTagException("Vertically merged cell that is not fully contained within the Column Foreach group",
					108, columnGroup.getStartTag());
		}
	}

	//// HORIZ MERGE VALIDATION
	private void validateHorizMerge(ElementCell cell, List<ForEachGroup> blockGroups) throws ForeachTagException {
		boolean isValidHorizMerge = isHorizMergeValid(cell, blockGroups);
		if (isValidHorizMerge) return;

		throw new ForeachTagException(
				"Horizontally merged cell that spans into multiple Column Foreach groups must start at the same index of the first group and end at the same index of the second group.",
				107,
				cell.findTag(ForEachTag.FOREACH_TAG_TYPES));
	}

	/**
	 * Validates a horizontal merge.
	 *
	 * @param cell         horizontally merged cell
	 * @param columnGroups block groups to check against
	 * @return true if valid, false if invalid
	 */
	private boolean isHorizMergeValid(ElementCell cell, List<ForEachGroup> columnGroups) {
		int cellStartCol = cell.getColumnIndex();
		int numGroups = columnGroups.size();
		ForEachGroup startInMiddleOfGroup = null;

		for (int i = 0; i < numGroups; i++) {
			CellRange bounds = columnGroups.get(i).getBaseRange();
			int horizSpanColInd = cellStartCol + cell.getColSpan() - 1;
			if (cell.getRow().getIndex() < bounds.top || cell.getRow().getIndex() > bounds.bottom) {
				continue;
			}

			// A merge that starts strictly inside a group and runs past its right edge is rejected
			// at once.
			if (cell.getColumnIndex() < bounds.right
					&& cell.getColumnIndex() > bounds.left
					&& horizSpanColInd > bounds.right) {
				// If we start inside and extend past cell, return false
				return false;
			}
			if (startInMiddleOfGroup != null && horizSpanColInd >= bounds.left) {
				// This depends on list order: only groups after the remembered one are checked
				// against the remembered start.
				return false;
			}

			// A merge that starts at or after the second column of a group and runs past it is
			// remembered. Any later group in the list that the span reaches makes the merge
			// invalid.
			if (cell.getColumnIndex() > bounds.left
					&& cell.getColumnIndex() <= bounds.right
					&& horizSpanColInd > bounds.right) {
				startInMiddleOfGroup = columnGroups.get(i);
				continue;
			}
			
			// A merge that starts left of a group may end on its first column, or on or past its
			// last column, but not strictly between them.
			if (cell.getColumnIndex() < bounds.left && (horizSpanColInd >= bounds.left && horizSpanColInd < bounds.right)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Recursively attaches a group to the tree.
	 *
	 * @param rootNode parent group node
	 * @param group    group to attach
	 */
	private void attachGroupNode(TreeNode<ForEachGroup> rootNode, ForEachGroup group) {
		TreeNode<ForEachGroup> node = new TreeNode<>(group);
		rootNode.addChild(node);

		// Recurse down children
		for (ForEachGroup childGroup : group.getChildGroups()) {
			attachGroupNode(node, childGroup);
		}
	}

	/**
	 * Helper method to recursively update row index for a given group in the tree.
	 */
	private void updateRowsForGroup(ForEachGroup group, int currentRowInd, int rowDiff, boolean allAdjacentBlockGroupsWillFinishThisIteration) {
		Tree<ForEachGroup> root = this.getGroupTree();
		updateRowsInTree(root.getRoot(), group, currentRowInd, rowDiff, allAdjacentBlockGroupsWillFinishThisIteration);
	}

	/**
	 * Updates row bounds recursively in the group tree for the given target group.
	 * @param node
	 * @param targetGroup
	 * @param currentRowInd
	 * @param rowDiff
	 * @param allAdjacentBlockGroupsWillFinishThisIteration
	 */
	private void updateRowsInTree(TreeNode<ForEachGroup> node, ForEachGroup targetGroup, int currentRowInd, int rowDiff, boolean allAdjacentBlockGroupsWillFinishThisIteration) {
		List<TreeNode<ForEachGroup>> children = node.getChildren();
		CellRange targetGroupInitialBounds = targetGroup.getBaseRange();

		// Summary of baselining bounds calculations:
		// Child groups that are on the same row set their Y bounds to match the parents
		// This is the initial relative position of the group to the current group
		// When we are updating the parent group, if any of its children are on the same initial row, we fix them
		// they adopt the same coordinates of the parent.
		// If the parent is finished and the children are still pending and
		// if they are adjacent to the parent and are not containing cells in other groups (this is what the offset is for),
		// then set them back to the initial position - prefix. Update all children groups so that we assume parent is unfinished

		for (TreeNode<ForEachGroup> childGroupNode : children) {
			ForEachGroup childGroup = childGroupNode.getValue();
			CellRange childGroupCurrentBounds = childGroup.getInnerRange();
			CellRange childGroupInitialBounds = childGroup.getBaseRange();

			if (childGroup == targetGroup) {
				// In this case, we can just set the bounds of the group
				childGroup.setInnerRange(
						currentRowInd, childGroupCurrentBounds.left,
						currentRowInd + rowDiff, childGroupCurrentBounds.right);
				childGroup.setEndPosition(currentRowInd + rowDiff, childGroupCurrentBounds.right);
				updateRowsInTree(childGroupNode, targetGroup, currentRowInd, rowDiff, allAdjacentBlockGroupsWillFinishThisIteration);
			} else if (childGroup.getAncestors().contains(targetGroup)) {
				// If the targetGroup is within the hierarchy of the child, then we propagate the same changes, but fix the bounds

				int childGroupInitHeight = childGroupInitialBounds.bottom - childGroupInitialBounds.top;
				int childGroupInitOffset = childGroupInitialBounds.top - targetGroupInitialBounds.top;
				// If we are inside the parent, the child group must advance a row, otherwise, it is a row up
				int rowOffset = childGroup.isInsideParent() ? 0 : 1;
				int childGroupStartRow = targetGroup.getInnerRange().top + childGroupInitOffset + rowOffset;
				int childGroupEndRow = childGroupStartRow + childGroupInitHeight;
				childGroup.setInnerRange(childGroupStartRow, childGroupInitialBounds.left, childGroupEndRow, childGroupInitialBounds.right);
				childGroup.setOuterRange(childGroupStartRow, childGroupInitialBounds.left, childGroupEndRow, childGroupInitialBounds.right);
				// Descendants of the target are reset, so they run again from the start in the
				// parent's new iteration.
				childGroup.reset();
				updateRowsInTree(childGroupNode, targetGroup, currentRowInd, rowDiff, allAdjacentBlockGroupsWillFinishThisIteration);
			} else if (targetGroup.getGroupType() == ForEachGroupType.ROW_BLOCK
					&& !targetGroup.getAncestors().contains(childGroup)
					|| childGroupInitialBounds.top > targetGroupInitialBounds.top // Below the parent
					|| childGroupInitialBounds.bottom < targetGroupInitialBounds.top
					|| childGroup.getAncestors().contains(targetGroup)) {

				// Children below the target move down by its height plus one. Height 2 moves them
				// 3 rows.
				if (childGroupInitialBounds.top > targetGroupInitialBounds.top) {
					// If we were initially below the parent, we advance our bounds
					CellRange childFullBounds = childGroup.getOuterRange();
					childGroup.setInnerRange(
							childGroupCurrentBounds.top + rowDiff + 1, childGroupCurrentBounds.left,
							childGroupCurrentBounds.bottom + rowDiff + 1, childGroupCurrentBounds.right);
					childGroup.setOuterRange(
							childFullBounds.top + rowDiff + 1, childFullBounds.left,
							childFullBounds.bottom + rowDiff + 1, childFullBounds.right);
					updateRowsInTree(childGroupNode, targetGroup, currentRowInd, rowDiff, allAdjacentBlockGroupsWillFinishThisIteration);
				}
			} else if (targetGroup.getGroupType() != ForEachGroupType.ROW_BLOCK
					|| allAdjacentBlockGroupsWillFinishThisIteration) {
				// In this case, the child group is adjacent or below the same row as the targetGroup,
				// we know that the children will have this same position

				// Only set the new row bounds if the prefix is too large and no other block groups include it
				int endRowBounds = Math.max(childGroupCurrentBounds.bottom + rowDiff, currentRowInd + rowDiff);
				childGroup.setInnerRange(
						childGroupCurrentBounds.top, childGroupCurrentBounds.left,
						endRowBounds, childGroupCurrentBounds.right);
				childGroup.setEndPosition(endRowBounds, childGroupCurrentBounds.right);
				updateRowsInTree(childGroupNode, targetGroup, currentRowInd, rowDiff, allAdjacentBlockGroupsWillFinishThisIteration);
			} else {
				updateRowsInTree(childGroupNode, targetGroup, currentRowInd, rowDiff, allAdjacentBlockGroupsWillFinishThisIteration);
			}
		}
	}

	/**
	 * Helper method to recursively update column index for a given group in the tree.
	 */
	private void updateColumnsForGroup(ForEachGroup group, int currentCellInd, int colDiff) {
		Tree<ForEachGroup> root = this.getGroupTree();
		updateColumnsInTree(root.getRoot(), group, currentCellInd, colDiff);
	}

	/**
	 * Updates column indices recursively in the group tree from this column.
	 */
	private void updateColumnsInTree(TreeNode<ForEachGroup> node, ForEachGroup targetGroup, int currentCellInd, int colDiff) {
		List<TreeNode<ForEachGroup>> children = node.getChildren();
		CellRange targetGroupInitialBounds = targetGroup.getBaseRange();
		for (TreeNode<ForEachGroup> childGroupNode : children) {
			ForEachGroup childGroup = childGroupNode.getValue();
			boolean isBlock = childGroup.getGroupType() == ForEachGroupType.ROW_BLOCK
					|| childGroup.getGroupType() == ForEachGroupType.COLUMN;
			CellRange childGroupCurrentBounds = childGroup.getInnerRange();
			CellRange childGroupInitialBounds = childGroup.getBaseRange();

			if (childGroup == targetGroup) {
				// An empty column group keeps its bounds, because expandColumn has already
				// collapsed it.
				if (targetGroup.isEmptyGroup()) continue;

				childGroup.setInnerRange(
						childGroupCurrentBounds.top, currentCellInd,
						childGroupCurrentBounds.bottom, currentCellInd + colDiff);
				childGroup.setEndPosition(childGroupCurrentBounds.bottom, currentCellInd + colDiff);

				if (childGroup.getLogicBlock() != null) {
					LogicBlock parentBlock = childGroup.getLogicBlock();
					CellRange blockBounds = parentBlock.getCurrentBounds();
					childGroup.getLogicBlock().getLogicGroup().resizeBlockTo(
							blockBounds.bottom, blockBounds.right + colDiff + 1,
							parentBlock);
				}
			} else if (isBlock
					&& childGroupInitialBounds.top == targetGroupInitialBounds.top
					&& childGroupInitialBounds.bottom == targetGroupInitialBounds.bottom
					&& childGroupInitialBounds.left >= targetGroupInitialBounds.left) {
				CellRange childFullBounds = childGroup.getOuterRange();

				// This case only pertains to block groups adjacent to
				// a targeted ColumnExpansion
				int additionalCol = targetGroup.isEmptyGroup() ? 0 : 1;

				// Number of columns has been advanced by one, so we move the column span
				// We may also be updating the parent, and not an
				// adjacent block group
				int columnAdjust = colDiff + additionalCol;
				childGroup.setInnerRange(
					childGroupCurrentBounds.top, childGroupCurrentBounds.left + columnAdjust,
					childGroupCurrentBounds.bottom, childGroupCurrentBounds.right + columnAdjust
				);
				childGroup.setOuterRange(
					childFullBounds.top, childFullBounds.left + columnAdjust,
					childFullBounds.bottom, childFullBounds.right + columnAdjust
				);

				if (childGroup.getLogicBlock() != null) {
					LogicBlock parentBlock = childGroup.getLogicBlock();
					CellRange blockBounds = parentBlock.getCurrentBounds();
					childGroup.getLogicBlock().getLogicGroup().resizeBlockFrom(
							blockBounds.top, blockBounds.left + columnAdjust,
							blockBounds.bottom, blockBounds.right + columnAdjust,
							parentBlock);
				}
			} else if (childGroupInitialBounds.top <= targetGroupInitialBounds.top
					&& childGroupInitialBounds.bottom >= targetGroupInitialBounds.top) {
				// Execute column update recursively
				updateColumnsInTree(childGroupNode, targetGroup, currentCellInd, colDiff);
			}
		}
	}

	/**
	 * After having expanded from an empty group, all other blocking groups
	 * that are on the same row and to the right of the current group but not a child
	 * have their column spans moved over
	 */
	private void shiftBlockColumns(ForEachGroup emptyGroup, int currentCellInd, int colDiff) {
		Tree<ForEachGroup> root = getGroupTree();
		shiftBlockColumnsInTree(root.getRoot(), emptyGroup, currentCellInd, colDiff);
	}

	/**
	 * Handles the change in origin for blocking groups that were originally placed to the right
	 * of the current group and is used to align them with the expanded column group to the left.
	 */
	private void shiftBlockColumnsInTree(TreeNode<ForEachGroup> node, ForEachGroup targetGroup, int currentCellInd, int colDiff) {
		List<TreeNode<ForEachGroup>> children = node.getChildren();
		CellRange targetGroupInitialBounds = targetGroup.getBaseRange();
		for (TreeNode<ForEachGroup> childGroupNode : children) {
			ForEachGroup childGroup = childGroupNode.getValue();
			CellRange childGroupCurrentBounds = childGroup.getInnerRange();
			CellRange childGroupInitialBounds = childGroup.getBaseRange();
			boolean isBlockTypeGroup = childGroup.getGroupType() == ForEachGroupType.ROW_BLOCK
					|| childGroup.getGroupType() == ForEachGroupType.COLUMN;
			if (isBlockTypeGroup && childGroup != targetGroup
					&& childGroupInitialBounds.top == targetGroupInitialBounds.top
					&& childGroupInitialBounds.bottom == targetGroupInitialBounds.bottom
					&& childGroupInitialBounds.left >= targetGroupInitialBounds.left) {
				CellRange childFullBounds = childGroup.getOuterRange();

				// Number of columns has been advanced by one, so we move the column span
				// We may also be updating the parent, and not an
				// adjacent block group
				childGroup.setInnerRange(
					childGroupCurrentBounds.top, childGroupCurrentBounds.left + colDiff,
					childGroupCurrentBounds.bottom, childGroupCurrentBounds.right + colDiff
				);
				childGroup.setOuterRange(
					childFullBounds.top, childFullBounds.left + colDiff,
					childFullBounds.bottom, childFullBounds.right + colDiff
				);
			} else if (childGroupInitialBounds.top <= targetGroupInitialBounds.top
					&& childGroupInitialBounds.bottom > targetGroupInitialBounds.top) {
				// Execute column update recursively
				updateColumnsInTree(childGroupNode, targetGroup, currentCellInd, colDiff);
			}
		}
	}

	private List<ForEachGroup> getGroupsOfTypes(List<ForEachGroupType> types) {
		List<ForEachGroup> groups = new ArrayList<>();
		collectGroupsOfTypes(types, groupTree.getRoot(), groups);
		return groups;
	}

	private void collectGroupsOfTypes(List<ForEachGroupType> types, TreeNode<ForEachGroup> node, List<ForEachGroup> groups) {
		ForEachGroup group = node.getValue();
		if (types.contains(group.getGroupType())) {
			groups.add(group);
		}

		// Recursively process children
		for (TreeNode<ForEachGroup> child : node.getChildren()) {
			collectGroupsOfTypes(types, child, groups);
		}
	}

	private ForEachGroupType getGroupType(ForEachTag tag) {
		// The order sets precedence: legacy beats column order, and column order beats block.
		if (tag.isLegacy()) {
			return ForEachGroupType.LEGACY;
		}
		if (tag.isColumnOrder()) {
			return ForEachGroupType.COLUMN;
		}
		if (tag.isBlock()) {
			return ForEachGroupType.ROW_BLOCK;
		}
		return ForEachGroupType.ROW;
	}
	
	public ElementTable getTable() {
		return table;
	}
	
	public TableExpander getDestCursor() {
		return cursor;
	}

	public Tree<ForEachGroup> getGroupTree() {
		return groupTree;
	}	
	
	public void printTree() {
		System.out.println("TREE START");
		TreeNode<ForEachGroup> root = groupTree.getRoot();
		printNode(root);
		System.out.println("TREE END");
	}

	public void printNode(TreeNode<ForEachGroup> node) {
		ForEachGroup group = node.getValue();
		if (!group.isTopLevel()) {
			System.out.println("GROUP : " + group.getStartTag().getReferenceId());
			System.out.println("startRow: " + group.getInnerRange().top);
			System.out.println("endRow: " + group.getInnerRange().bottom);
			System.out.println("startCol: " + group.getInnerRange().left);
			System.out.println("endCol: " + group.getInnerRange().right);
			System.out.println();
		}
		
		for (TreeNode<ForEachGroup> childNode : node.getChildren()) {
			printNode(childNode);
		}
	}

	public ForEachGroup findOuterColumnGroup(ForEachGroup currGroup) {
		// Walks up from a group to the first column group that is unfinished or empty, so the
		// caller knows which column expansion holds it.
		if (currGroup.getGroupType() == ForEachGroupType.COLUMN &&
			(	!currGroup.isFinished() ||
				currGroup.isEmpty()
			)
		) return currGroup;

		if (currGroup.getParent() != null) {
			return findOuterColumnGroup(currGroup.getParent());
		}

		// Otherwise we will not expand a group for a column expansion
		return null;
	}

	/**
	 * Places the existing paragraph that containing the EndForEachTag in order to close the foreach group
	 */
	private void closeGroupBody(ForEachGroup group) {
		DocIterator endFeContentIt = group.getEndIterator().snapshot();
		endFeContentIt.advance();
		EndForEachTag tag = group.getEndTag();
		ElementPara para = (ElementPara) tag.getParentOfType(Element.TYPE_PARA);
		// The end tag's paragraph and the character before it are copied, so the empty group's
		// destination cell ends with the end tag's formatting.
		destWriter.getBody().addElement(para.copy(3, 0));
		ElementChar paraChar = cursor.findPrecedingChar(tag);
		destWriter.getBody().addElement(paraChar.copy(3, 0));
	}
}
