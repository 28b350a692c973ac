package net.evsavo.report.data;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;

public class TableExpander {

	private ReportContext context;

	public TableExpander(ReportContext context) {
		this.context = context;
	}

	/**
	 * Get the element two levels below the top of the destination body, used as the last element when expanding tables.
	 * @return The element.
	 */
	public Element getLastElement() {
		DocBody body = context.getDestBody();
		// The element two levels below the top of the stack; a depth under 2 gives a negative
		// index.
		return body.getElementAt(body.getDepth() - 2);
	}

	/**
	 * Get the row index. This takes any work done on the table into consideration.
	 * @return The row index.
	 */
	public int getRowIndex() {
		int rowIndex = context.getDestBody().getRowIndex(
				context.getDestBody().resolveIndex(context.getDestBody().getPosition())
		);
		return rowIndex;
	}

	/**
	 * Get the column index. This takes any work done on the table into consideration.
	 * @return The column index.
	 */
	public int getColumnIndex() {
		int columnIndex = context.getDestBody().getColumnIndex(
				context.getDestBody().resolveIndex(context.getDestBody().getPosition())
		);
		return columnIndex;
	}

	/**
	 * Get the cell column. If the column index is < 0 or the row has no cells then -1 will be returned.
	 * @return The cell column or -1.
	 */
	public int getCellColumn() {
		// Checks the row has cells before reading the current cell, because getCell returns null
		// in that case.
		return (getColumnIndex() >= 0 && getRow().getCellCount() > 0) ? getCell().getColumn() : -1;
	}

	/**
	 * True if we are in a table.
	 * @return true if in a table.
	 */
	public boolean isInTable() {
		return context.getDestBody().isInTable();
	}

	/**
	 * Get the current table.
	 * @return The table.
	 */

	public ElementTable getTable() {
		return context.getDestBody().getTable();
	}

	/**
	 * Get the current row.
	 * @return The row.
	 */
	public ElementRow getRow() {
		return getTable().getRow(getRowIndex());
	}

	/**
	 * Get the current cell.
	 * @return The cell or null if there is no current cell.
	 */
	public ElementCell getCell() {
		int destCellIndex = getColumnIndex();
		ElementRow destRow = getTable().getRow(getRowIndex());
		return (destCellIndex >= 0 && destRow.getCellCount() > 0) ? destRow.getCell(destCellIndex) : null;
	}

	/**
	 * move to the end of the expansion.
	 */
	public void skipToEnd() {
		DocBody body = context.getDestBody();
		while (!body.isAtExpansionEnd()) {
			body.pop();
		}
	}

	public void copyExpansion(DocIterator startIterator, boolean finishingAnEmptyExpansion, boolean currentlyInPara)
			throws OutputLimitationException,
			TemplateParseException, InvalidImportException,
			DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {

		DocBody destBody = context.getDestBody();

		Element startElem = startIterator.getCurrent();
		// A pseudo end marks a position past the content, so the container's last element is used
		// for the ancestor chain.
		if (startElem instanceof ElementPsuedoEnd) {
			startElem = startIterator.getContainer().getBody().getLast();
		}
		Element endElem = destBody.getLastElement();
		Deque<Element> startChain = getAncestorChain(startElem);
		Deque<Element> endChain = getAncestorChain(endElem);

		// Find the column group when expanding inside a table
		ForEachGroup columnGroup = null;
		if (isInTable() && context.getColumnGroups() != null) {
			int rowIndex = getRowIndex();
			// The column index can be negative outside a cell; it is clamped to 0 for the group
			// lookup.
			int colIndex = Math.max(getColumnIndex(), 0);
			columnGroup = context.findColumnGroup(rowIndex, colIndex, null);
		}

		boolean midColumnExpansion = isInTable() && columnGroup != null;
		boolean isCompletelyEmptyColumnGroup = midColumnExpansion && columnGroup.isEmpty();
		int cellInd = -1;
		int rowInd = -1;

		// Pop the destination down to the outermost level, remembering the cell position in a column expansion
		while (destBody.getDepth() > 1 && !destBody.isImport()) {
			// The cell position is taken while popping, before the table level is left, so it can
			// be restored when the table is entered again.
			if (midColumnExpansion && destBody.getCurrentCell() != null) {
				cellInd = destBody.getCurrentCellIndex();
				rowInd = destBody.getCurrentRowIndex();
			}
			destBody.pop();
		}
		boolean isInImport = destBody.isImport();

		boolean bodyLevelsSkipped = false;
		int adjustForHeaderImport = 0;

		// When only the source chain starts at the document, that level is dropped and destination
		// levels are discarded until both chains start with the same element type.
		if (!endChain.isEmpty() && !startChain.isEmpty() &&
				!(endChain.peek() instanceof Document) && startChain.peek() instanceof Document) {
			// Drop the document level and align the destination chain with the source chain
			startChain.pop();
			while (!endChain.isEmpty() && !startChain.isEmpty() &&
					endChain.peek().getType() != startChain.peek().getType()) {
				endChain.pop();
			}
			if (isInImport) {
				// Inside an import the destination depth is one level lower than the source; the
				// final depth check corrects for that.
				adjustForHeaderImport = 1;
			}
		}

		// Walks both ancestor chains from the outermost level down, entering matching destination
		// levels and duplicating missing ones.
		while (startChain.size() > 0 || endChain.size() > 0) {
			if (startChain.size() > 0) {
				startElem = startChain.pop();
			}
			endElem = endChain.size() > 0 ? endChain.pop() : null;
			if (endElem == null) {
				// The destination has fewer levels, so the source level is duplicated and
				// appended, except for type 0.
				if (!isOfType(0, startElem)) {
					endElem = Element.dup(startElem);
					destBody.append(endElem);
				}
				if (isOfType(6, endElem)) {
					// A duplicated paragraph gets the character before the iterator position, so
					// that character is appended into it.
					ElementChar chr = findPrecedingChar(startIterator.getCurrent());
					assert (chr != null);
					destBody.append(chr);
				}
			} else if (startElem.getType() == endElem.getType()) {
				if (isOfType(15, endElem)) {
					destBody.enterTable((ElementTable) endElem);
					if (midColumnExpansion) {
						destBody.setCellPosition(rowInd, cellInd);
					}
				} else if (!isOfType(0, endElem)) {
					destBody.enter(endElem);
				}
			} else {
				Element prevElem = endElem.getPrev();
				// An empty paragraph right after a run of tables continuing back to the source
				// table is dropped, so the expansion continues the existing table.
				if (isOfType(15, startElem) && isOfType(6, endElem) && ((ElementPara) endElem).isEmpty() && isOfType(15, prevElem) && !((ElementTable) startElem).keepSeparate) {
					boolean allTables = true;
					while (allTables && !prevElem.equals(startElem)) {
						prevElem = prevElem.getPrev();
						allTables = isOfType(15, prevElem);
					}
					if (allTables) {
						endElem = endElem.getPrev();
						destBody.removeTop();
						destBody.enter(endElem);
						continue;
					}
				}
				if (startElem instanceof ElementTable) {
					((ElementTable) startElem).keepSeparate = false;
				}

				// Rows of a column group with no data are not duplicated; the skipped level is
				// counted in the final depth check.
				if (startElem instanceof ElementRow && isCompletelyEmptyColumnGroup) {
					bodyLevelsSkipped = true;
					continue;
				}
				endElem = Element.dup(startElem);
				if (endElem instanceof ElementTable) {
					((ElementTable) endElem).setDuplicate(true);
				}
				DocIterator handlePostIter;
				if (!currentlyInPara) {
					handlePostIter = startIterator;
					// Outside a paragraph the source iterator is advanced to the end of the
					// current cell; this moves the caller's iterator.
					while (!(handlePostIter.getCurrent() instanceof ElementCellEnd)) {
						handlePostIter.moveNext();
					}
				} else {
					handlePostIter = context.handlePost(endElem, startIterator);
				}

				// handlePostIter equals startIterator only when it was not replaced by handlePost,
				// meaning one body level was skipped.
				if (endElem instanceof ElementCell && startIterator == handlePostIter) {
					bodyLevelsSkipped = true;
				}

				if (startChain.size() == 0) {
					break;
				}
			}
		}

		int startDepthAdjustment = currentlyInPara ? 0 : 1;
		int bodyDepthAdjustment = finishingAnEmptyExpansion && bodyLevelsSkipped ? 1 : 0;

		// Source and destination depths must line up after the copy, once each skipped or dropped
		// level is accounted for.
		assert startIterator.getDepth() - startDepthAdjustment == destBody.getDepth() + bodyDepthAdjustment - adjustForHeaderImport;
	}

	private Deque<Element> getAncestorChain(Element elem) {
		Deque<Element> chain = new ArrayDeque<>();
		if (elem == null) {
			return chain;
		}

		// The chain holds ancestors only, not the element itself, outermost first.
		elem = elem.getParent();
		while (elem != null) {
			chain.push(elem);
			elem = elem.getParent();
		}
		return chain;
	}

	public ElementChar findPrecedingChar(Element elem) {
		if (elem.getType() == 35) {
			ElementPara para = ((ElementParaEnd) elem).getPara();
			elem = para.getBody().getLast();
			if (elem instanceof ElementChar) {
				return (ElementChar) elem;
			}
		} else if (elem.getType() == 33) {
			elem = ((ElementContentControlEnd) elem).getContentControl().getBody().getLast();
		}
		// With no character found earlier in the same list, null is returned.
		elem = findPrevOfType(3, elem);
		return elem == null ? null : (ElementChar) elem;
	}

	private Element findPrevOfType(int type, Element elem) {
		elem = elem.getPrev();
		while (elem != null && !isOfType(type, elem)) {
			elem = elem.getPrev();
		}
		return elem;
	}

	private boolean isOfType(int type, Element elem) {
		return elem != null && elem.getType() == type;
	}

	public void skipToRowEnd(DocIterator si) {
		while (si.hasNext() && !(si.getCurrent() instanceof ElementRowEnd)) {
			si.moveNext();
		}
	}

	public void skipToEndIf(DocIterator si) {
		int depth = 0;
		// Nested if tags raise the depth, so only the end-if matching the current level stops the
		// scan; the iterator stops on that end-if.
		while (si.hasNext() && (!(si.getCurrent() instanceof EndIfTag) || depth > 0)) {
			if (si.getCurrent() instanceof IfTag) {
				depth++;
			}
			if (si.getCurrent() instanceof EndIfTag) {
				depth--;
			}
			si.moveNext();
		}
	}

	/**
	 * Move to the cell that holds the end element of the group.
	 * @param si    The iterator.
	 * @param group The group.
	 */
	public void skipToGroupEnd(DocIterator si, ForEachGroup group) {
		while (si.hasNext()) {
			Element element = si.getCurrent();
			if (element instanceof ElementCell) {
				ElementCell cell = (ElementCell) element;
				if (group.getEndElement().getParentOfType(2) == cell) {
					break;
				}
			}

			si.moveNext();
		}

		// The destination moves to the group's last inner row with no cell selected.
		context.getDestBody().moveTo(group.getInnerRange().lastRow, -1);
	}

	public void skipToNextGroupRow(DocIterator si, ForEachGroup group, ElementCell destCell) {
		// Get the starting cell based on whether the group has data
		ElementCell startCell = (ElementCell) group.getStartElement().getParentOfType(2);
		// An empty group starts one column earlier, so cells ending just before its start cell
		// also count as reaching the next row.
		int startCellIndex = group.isEmpty() ? startCell.getColumn() - 1 : startCell.getColumn();

		// Get the other group with the largest cell span
		ForEachGroup previousGroup = (ForEachGroup) context.getColumnGroups().getGroupsAt(destCell.getRow().getRowIndex(), group.getInnerRange().firstColumn, false).stream().filter(g -> !group.equals(g)).max(Comparator.comparingInt(ForEachGroup::getCellSpan)).orElse(null);

		// Continue moving to the start of the next row for the group
		boolean onNextRow = false;
		while (si.hasNext()) {
			// Check if the current element is a cell
			if (si.getCurrent() instanceof ElementCell) {
				ElementCell cell = (ElementCell) si.getCurrent();
				// Last column the cell covers, e.g. column 2 with span 3 ends at column 4.
				int cellSpan = cell.getColumn() + cell.getColumnSpan() - 1;

				if (onNextRow) {
					if (cellSpan >= startCellIndex) {
						// We're at the next row, so stop moving ahead
						break;
					} else {
						if (previousGroup != null) {
							// For an empty group, a cell between the previous group's last column
							// and this group's first column marks the next row's position.
							if (group.getSpan() == 0 && cell.getColumn() > previousGroup.getOuterRange().lastColumn && cell.getColumn() < group.getOuterRange().firstColumn) { // Check for empty group
								break;
							}
							if (group.getSpan() > 0 && cell.getColumn() >= group.getOuterRange().firstColumn) {
								break;
							}
							if (cell.getColumn() < group.getOuterRange().firstColumn && cell.getLastColumn() >= group.getOuterRange().firstColumn) {
								break;
							}
						}

					}
				}

			}
			// If it's a row, set onNextRow to true indicating we've reached a new row
			if (si.getCurrent() instanceof ElementRow && !onNextRow) {
				onNextRow = true;
			} else if (si.getCurrent() instanceof ElementRow && onNextRow) {
				System.out.println("ERROR"); // Shouldn't happen, but just in case...
			}

			si.moveNext();
		}

		// Moves by one row from the destination's current row, whatever the source iterator
		// passed.
		context.getDestBody().moveTo(context.getDestBody().getCurrentRowIndex() + 1, -1);
	}

	public boolean isValidRow(int rowIndex) {
		return rowIndex >= 0 && rowIndex < this.getTable().getRowCount();
	}
}
