/*
 * Lays out tables, rows and cells while a DocIterator walks a document, with one call per element:
 * layoutTable at a table start, then for each row layoutRow, layoutCell and endCell for every
 * cell, then endRow, and finally endTable. All the methods read and move the same mutable
 * StoryState cursor (yTop, yStart, leftX, rightX, textX) and its flags (noFlowBreak, fitsAll,
 * firstPara), so each step depends on where the previous one left them. Page-fit status bytes are
 * decided bottom-up: endCell derives a cell's status from its body elements, endRow combines cell
 * statuses with keep and break rules, and endTable combines its first and last rows. Floating
 * tables are placed by positionTable, and in endTable they may be shifted again once their height
 * is known. Rotated cells have their laid-out body moved through an affine matrix in rotateCell
 * and transformBody.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.Iterator;

import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.PageHeader;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ProcessTxt;

/**
 * Keeps only the DocState, which it reads for the process kind and the document header settings;
 * all other layout state comes in through the StoryState and DocIterator arguments of each call.
 */
class TableLayout {
	private DocState docState;

	public TableLayout(DocState docState) {
		this.docState = docState;
	}

	/**
	 * Do needed layout for the start of a table.
	 */
	void layoutTable(DocIterator docIterator, StoryState storyOn, ElementTable table, BlockLayout absPosHandler)
			throws IOException, DataSourceException, TagException, OutputLimitationException {
		// Records whether positionTable has already run, so that a floating table is positioned
		// once rather than a second time in the floating branch further down.
		boolean positioned = false;
		if (table.isFloating()) {
			// Removing the table from the active blocks first stops the overlap loop below from
			// testing the table against itself.
			absPosHandler.removeActive(table);
			positionTable(docIterator, storyOn, table);
			positioned = true;
		}
		if (!table.isHidden()) {
			// The probe rectangle is one unit tall and at least one unit wide, so even a
			// zero-width table can intersect. Each active absolute block it overlaps pushes yTop
			// down to that block's bottom, except the block that contains this table. For example,
			// a probe at y 1000 overlapping a block that spans y 900 to 1400 moves yTop to 1400.
			RectangleInt rectTable = new RectangleInt(storyOn.state.textX, storyOn.state.yTop, Math.max(1, table
					.getProps().getTwipsWidth()), 1);
			for (ElementAbsPosition absElem : absPosHandler.getActiveBlocks()) {
				RectangleInt rectAbsElem = absElem.getOuterBounds();
				if (absElem instanceof ElementTable)
					rectAbsElem.height += ((ElementTable) absElem).getProps().getBorderProperty().getBottom().getWidth() / 2; // count
																														// 1/2
																														// of
																														// bottom
																														// border
																														// width
																														// as
																														// part
																														// of
																														// the
																														// table
																														// bbox
				if (rectTable.hasIntersection(rectAbsElem)
						&& (table.getParentOfType(absElem.getType()) != absElem))
					storyOn.state.yTop = Math.max(storyOn.state.yTop, rectAbsElem.getBottom());
			}
		}

		// Right-to-left tables are stored in reversed cell order during layout, undone for OpenXml in
		// endTable.
		if (table.getProps().ltr != null && !table.getProps().ltr && !table.isReversed())
			table.reverseRows();

		// Both run and table flags are cleared before the line or cell is reset below, so the
		// reset does not treat this start as part of a text run.
		storyOn.state.inRun = storyOn.state.inTable = false;
		// if this is nested, we handle it as a cell!
		if (docIterator.kindAt(docIterator.depth() - 2) == 1) {
			// For a nested table, the enclosing cell is laid out again to restore its leftX and
			// rightX, and the table width is clamped to that cell. A 6000-wide table inside a cell
			// whose leftX to rightX span is 4000 gets width 4000.
			int depth = docIterator.depth() - 2;
			storyOn.state.layoutCell(docIterator.tableAt(depth), docIterator.rowIndexAt(depth),
					docIterator.rowAt(depth), docIterator.cellAt(depth), docIterator.cellIndexAt(depth));
			table.getProps().setWidthAndType(
					Math.min(table.getProps().getTwipsWidth(), storyOn.state.rightX - storyOn.state.leftX));
		} else
			// then we can reset the last line.
			storyOn.layoutLine(false);

		// A floating table that starts above yLimit clears fitsAll and noFlowBreak; endTable
		// clears the same flags for a non-floating table under the same condition.
		if (table.isFloating()) {
			if (!positioned)
				positionTable(docIterator, storyOn, table);
			if (table.isFloating() && table.getPosY() < storyOn.state.yLimit)
				storyOn.state.fitsAll = storyOn.state.noFlowBreak = false;
		} else {
			// When noFlowBreak is set, the main flow is not in a header, the table is top-level
			// and no paragraph precedes it, yTop restarts at the top margin of the current page.
			// Otherwise the space after the previous paragraph is added, unless a section element
			// comes directly before the table.
			if (storyOn.state.noFlowBreak) {
				if (storyOn.getHeaderOn() == -1) { 
					if (docIterator.depth() <= 1 && storyOn.state.lastPara == null)
						storyOn.state.yTop = storyOn.pageSection.computeTopMargin(storyOn.pageSection.getNumPages());
				}
			} else if (!storyOn.state.noFlowBreak && storyOn.state.lastPara != null && !(table.getPrev() instanceof ElementSection)) {
				// add the spacing after the last paragraph; with autospacing use the font size of the first doc header para
				if (storyOn.state.lastPara.getParaProps().getSpacing().getAutoAfter() != null && storyOn.state.lastPara.getParaProps().getSpacing().getAutoAfter()) {
					// With automatic after-spacing the gap is ten times the effective font size of
					// the header's style 1. A font size of 24 adds 240.
					storyOn.state.yTop += storyOn.currentSection.findDocHeader().getDefaultStyle(1).getCharProps().getEffectiveFontSize() * 10;
				} else
					storyOn.state.yTop += storyOn.state.lastPara.getParaProps().getSpacing().collapseAfter(0, null);
			}

			// diff is the horizontal room left beside the table, halved when either the table's
			// horizontal alignment or its alignment property is 'c'. With leftX 1440, rightX 10800
			// and width 6000, diff is 3360, and centred it is 1680.
			int diff = storyOn.state.rightX - storyOn.state.leftX - table.getProps().getTwipsWidth();
			if (table.getHorzAlign().getValue() == 'c')
				diff /= 2;
			else if ((table.getProps().getAlignment() != null) && table.getProps().getAlignment().getValue() == 'c')
				diff /= 2;

			// when the table is in columns and has a negative indent, shift it by the indent for each column
			int leftEdgeColumnAdjustment = 0;
			// In a section with columns, a negative left margin is multiplied by the column index.
			// A margin of -108 in column 2 gives an adjustment of 216.
			if (storyOn.currentSection.getColumns().hasColumns()) {
				if (table.getProps().getLeftMarginValue() < 0)
					leftEdgeColumnAdjustment = table.getProps().getLeftMarginValue() * -1 * storyOn.state.sectionIndex;
			}

			// Only an explicit ltr of true takes this branch; null or false falls to the else
			// branch, where '*' right-aligns instead of left-aligning. Here 'l' and '*' sit at the
			// left margin, and any other alignment moves leftX by diff, which is full for 'r' and
			// halved for 'c', and never goes below 0.
			if ((table.getProps().ltr != null) && table.getProps().ltr) {
				if ((table.getHorzAlign().getValue() == 'l') || (table.getHorzAlign().getValue() == '*'))
					table.setPosX(storyOn.state.leftX + table.getProps().getLeftMarginValue() + leftEdgeColumnAdjustment);
				else {
					storyOn.state.leftX = Math.max(storyOn.state.leftX + diff, 0);
					table.setPosX(storyOn.state.leftX);
				}
			} else {
				// For 'r' or '*', the right edge of the table is placed at rightX minus its left
				// margin. Centring uses the halved diff, and other alignments indent leftX by the
				// left margin.
				if ((table.getHorzAlign().getValue() == 'r') || (table.getHorzAlign().getValue() == '*'))
					storyOn.state.leftX = storyOn.state.rightX - table.getProps().getTwipsWidth()
							- table.getProps().getLeftMarginValue();
				else if (table.getHorzAlign().getValue() == 'c')
					storyOn.state.leftX = Math.max(storyOn.state.leftX + diff, 0);
				else if ((table.getProps().getAlignment() != null) && table.getProps().getAlignment().getValue() == 'c')
					storyOn.state.leftX = Math.max(storyOn.state.leftX + diff, 0);
				else
					storyOn.state.leftX += table.getProps().getLeftMarginValue();
				// The column adjustment goes into posX and textX but not into leftX, so leftX
				// stays at the column's own edge for later rows and lines.
				table.setPosX(storyOn.state.leftX + leftEdgeColumnAdjustment);

			}
			storyOn.state.textX = storyOn.state.leftX + leftEdgeColumnAdjustment;
			// A non-floating table begins at the current yTop, which has already been pushed past
			// overlapping blocks and past any paragraph spacing.
			table.setPosY(storyOn.state.yTop);
		}
		if (!table.isFloating())
			storyOn.state.lastLine = storyOn.state.lastPara = null; // we don't keep last para on non-floating tables.
		// The firstPara flag survives only while noFlowBreak is set.
		if (!storyOn.state.noFlowBreak)
			storyOn.state.firstPara = false;
	}

	/** compute the location of this floating table on the page. */
	static void positionTable(DocIterator docIterator, StoryState storyOn, ElementTable table) {
		// A non-floating table does nothing here; layoutTable positions non-floating tables
		// itself.
		if (!table.isFloating())
			return;

		// Horizontal anchor: values 0 and 11 offset the current textX by the left margin, 2 uses
		// the table's left as an absolute x, and 1, 10 and any other value measure the table's
		// left from leftX.
		switch (table.getHorzRelativeFrom().getValue()) {
		case 0:
		case 11:
			storyOn.state.textX += table.getProps().getLeftMarginValue();
			break;

		case 1:
			storyOn.state.textX = storyOn.state.leftX + table.getLeft();
			break;

		case 2:
			storyOn.state.textX = table.getLeft();
			break;

		case 10:
			storyOn.state.textX = storyOn.state.leftX + table.getLeft();
			break;

		default:
			storyOn.state.textX = storyOn.state.leftX + table.getLeft();
			break;
		}

		// Vertical anchor: 0, 11, 21 and 20 add the table's top to the current yTop, and 1
		// measures it from the section's top margin. Value 2 is absolute for a top-level table and
		// relative to yTop when the table is nested more than one level deep.
		switch (table.getVertRelativeFrom().getValue()) {
		case 0:
		case 11:
		case 21:
			DebugException2.breakIfDebug();
			storyOn.state.yTop += table.getTop();
			break;

		case 1:
			storyOn.state.yTop = storyOn.currentSection.getMarginTop() + table.getTop();
			break;

		case 2:
			if (table.getNestLevel() > 1)
				storyOn.state.yTop += table.getTop();
			else
				storyOn.state.yTop = table.getTop();
			break;

		case 20:
			storyOn.state.yTop += table.getTop();
			break;

		default:
			storyOn.state.textX = storyOn.state.leftX + table.getLeft();
			break;
		}

		// An explicit alignment of 'l', 'r' or 'c' overrides the x computed above. 'r' and 'c'
		// also move leftX, clamped at 0. With leftX 1440, rightX 10800 and width 6000, 'r' gives
		// 4800 and 'c' gives 3120.
		int diff = storyOn.state.rightX - storyOn.state.leftX - table.getProps().getTwipsWidth();
		switch (table.getHorzAlign().getValue()) {
		case 'l':
			storyOn.state.textX = storyOn.state.leftX;
			break;
		case 'r':
			storyOn.state.textX = storyOn.state.leftX = Math.max(storyOn.state.leftX + diff, 0);
			break;
		case 'c':
			storyOn.state.textX = storyOn.state.leftX = Math.max(storyOn.state.leftX + diff / 2, 0);
			break;
		}

		// All three vertical alignments first put the top at the section's top margin, or at the
		// top of the enclosing table's current row when nested. endTable later shifts 'c' and 'b'
		// once the table's height is known.
		switch (table.getVertAlign().getValue()) {
		case 'c':
		case 'b':
		case 't':
			// place the table top at the margin, or at the top of the containing row when nested.
			int tableDepth = docIterator.depth();
			if (tableDepth <= 1)
				storyOn.state.yTop = storyOn.currentSection.getMarginTop();
			else {
				// tableLevel maps the enclosing depth to the iterator of the table that holds this
				// one, and its current row is the row containing this table.
				TableIterator ti = docIterator.iteratorAt(docIterator.tableLevel(tableDepth - 1));
				storyOn.state.yTop = ti.getCurrentRow().getBounds().y;
			}
			break;
		}

		// The cursor values computed above become the table's position, so the first row's
		// layoutRow starts from posX and yTop.
		table.setPosX(storyOn.state.textX);
		table.setPosY(storyOn.state.yTop);
	}

	public void endTable(DocIterator docIterator, StoryState storyOn, ElementTableEnd tableEnd) throws IOException, OutputLimitationException {
		ElementTable table = tableEnd.getTable();
		// re-index the rows and clear the row caches
		table.reindexRows();
		table.clearRowCaches();

		// Height runs from the first row's top to the last row's bottom. At top level the free
		// space is the section text height minus that height; nested, it is the containing row's
		// height. 'c' halves the result. For example, text height 12000 and table height 3000 give
		// 9000 for 'b' and 4500 for 'c'.
		if (table.isFloating() && (table.getVertAlign().getValue() == 'c' || table.getVertAlign().getValue() == 'b')) { 
			// recompute this now that table height (y.top) is known
			int top = table.getRow(0).getBounds().y;
			int bottom = table.getLastRow().getBounds().y + table.getLastRow().getBounds().height;
			int height = bottom - top;

			int adjust;
			int tableDepth = docIterator.depth();
			if (tableDepth <= 1) { 
				adjust = storyOn.currentSection.getTextHeight() - height;
				
			} else { // handle the case where we are nested in a cell.
				DebugException2.breakIfDebug(); 
				TableIterator ti = docIterator.iteratorAt(docIterator.tableLevel(tableDepth - 1));
				adjust = ti.getCurrentRow().getBounds().getHeight();
			}
			if (table.getVertAlign().getValue() == 'c')
				adjust /= 2;

			if (adjust > 0) {
				// append relinks the table into the temporary body, so its old neighbours are
				// saved and restored to keep it in place in the original list. The temporary body
				// lets shiftPositions move only this table, by -adjust.
				ListBody body = new ListBody(table.getParent());
				Element next = table.getNext();
				Element prev = table.getPrev();
				body.append(table); // move it to its own list.
				table._setNext(next);
				table._setPrev(prev); // replace in original list.
				body.shiftPositions(-adjust, true);
			}
		}

		// for OpenXml output, undo the reversal of right-to-left tables.
		if (docState.getProcess().isReportTypeOpenXml() && table.getProps().ltr != null && !table.getProps().ltr
				&& table.isReversed())
			table.reverseRows();

		// if cell spacing, we have to adjust bottom.
		int cellSpacing = table.getProps().getCellSpacingValue();
		// Non-zero cell spacing is grown by the bottom border width and added to both the last
		// row's height and yTop. Spacing 20 with a border of 10 adds 30.
		if (cellSpacing != 0) {
			cellSpacing += table.getProps().getBorderProperty().getBottom().getWidth();
			table.getLastRow().getBounds().height += cellSpacing;
			storyOn.state.yTop += cellSpacing;
		}

		// set each row's width to the sum of its cell widths.
		int maxWidth = 0;
		// Each row's width is set to the sum of its cells' widths, replacing the partial widths
		// that layoutCell accumulated.
		for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
			ElementRow row = table.getRow(rowOn);
			int wid = 0;
			for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++)
				wid += row.getCell(cellOn).getProps().getTwipsWidth();
			row.getRowProps().setTwipsWidth(wid);
			maxWidth = Math.max(maxWidth, wid);
		}
			
		// A floating table above yLimit gets 3. Otherwise the last row decides: 3 gives 3; 4 gives
		// 2 if the first row is 2 or 3, and 4 otherwise; any other value gives 2 if the first row
		// is 2, 3 or 4, and 1 otherwise. For example, last row 1 with first row 3 gives 2. An
		// empty non-floating table keeps its status.
		if (table.isFloating() && table.getPosY() < storyOn.state.yLimit)
			table.setStatus((byte) 3);
		else if (table.getRowCount() > 0) {
			ElementRow rowLast = table.getLastRow();
			switch (rowLast.getStatus()) {
			case 3:
				table.setStatus((byte) 3);
				break;
			case 4:
				ElementRow rowFirst = table.getRow(0);
				if (rowFirst.getStatus() == 3 || rowFirst.getStatus() == 2)
					table.setStatus((byte) 2);
				else
					table.setStatus((byte) 4);
				break;
			default:
				rowFirst = table.getRow(0);
				if (rowFirst.getStatus() == 3 || rowFirst.getStatus() == 4
						|| rowFirst.getStatus() == 2)
					table.setStatus((byte) 2);
				else
					table.setStatus((byte) 1);
				break;
			}
		}

		// now we have to set the bounding boxes for the table, rows and cells.
		setTableBounds(docIterator, storyOn, table);

		// hide the trailing rows that overflow a fixed-height parent row
		for (ElementRow parentRow = (ElementRow)table.getParentOfType(Element.TYPE_ROW); parentRow != null; parentRow = (ElementRow)parentRow.getParentOfType(Element.TYPE_ROW)) {
			if (parentRow.getRowProps().getRowHeight() < 0) {
				int rowExpectedY = parentRow.getBounds().getY() + parentRow.getBounds().getHeight();
				if (storyOn.state.yTop > rowExpectedY) {
					int diff = storyOn.state.yTop - rowExpectedY;
					int deleteRowStartInd = -1;

					for (int i = table.getRowCount() - 1; i >= 0; i--) { 
						ElementRow row = table.getRow(i);
						diff -= row.getBounds().getHeight();
						if (diff < 0) {
							deleteRowStartInd = i;
							break;
						}
					}
					
					if (deleteRowStartInd >= 0) {
						for (int i = deleteRowStartInd; i < table.getRowCount(); i++) {
							ElementRow row = table.getRow(i);
							row.setHidden(true);
						}
					}
				}
			}
		}

		// Unless the table is split, yTop is set from the last row's bounds, so content after the
		// table starts below its final row.
		storyOn.state.textX = storyOn.state.leftX;
		if (table.getRowCount() > 0 && !table.isSplit()) {
			RectangleInt rect = table.getLastRow().getBounds();
			storyOn.state.yTop = rect.y + rect.height;
		}

		if (!table.isFloating() && table.getPosY() < storyOn.state.yLimit)
			storyOn.state.fitsAll = storyOn.state.noFlowBreak = false;
		if (!storyOn.state.noFlowBreak)
			storyOn.state.firstPara = false;
	}

	private void setTableBounds(DocIterator docIterator, StoryState storyOn, ElementTable table) throws IOException, OutputLimitationException {
		// When the iterator reports a single open table whose current row has cells, that cell's
		// layout is re-entered with cell index -1. In a main story with columns, leftX and rightX
		// are rebuilt for the current column instead; otherwise the last line is reset.
		if (docIterator.tableCount() == 1 && table.hasRows() && docIterator.currentRow().hasCells())
			storyOn.state.layoutCell(table, docIterator.currentRowIndex(), docIterator.currentRow(), docIterator.currentCell(), -1);
		else if (storyOn.isMainStory() && storyOn.currentSection.getColumns().hasColumns()) { // we are in columns
			DebugException2.breakIfDebug();
			// The column index is clamped to the last column. leftX adds the width and gap of
			// every earlier column. With margin 1440, columns 4000 wide and gaps of 720, column 1
			// runs from 6160 to 10160.
			storyOn.state.leftX = storyOn.currentSection.computeLeftMargin(storyOn.getFieldData().getIndex());
			int num = Math.min(storyOn.state.sectionIndex, storyOn.currentSection.getColumns().getCount() - 1);
			for (int ind = 0; ind < num; ind++)
				storyOn.state.leftX += storyOn.currentSection.getColumns().getColumn(ind).getWidth()
						+ storyOn.currentSection.getColumns().getColumn(ind).getSpace();
			storyOn.state.rightX = storyOn.state.leftX
					+ storyOn.currentSection.getColumns().getColumn(num).getWidth();
		} else
			// then we can reset the last line.
			storyOn.layoutLine(false);
	}

	/** do the layout for a row. */
	void layoutRow(DocIterator docIterator, StoryState storyOn, ElementRow row) throws IOException,
			DataSourceException, TagException, OutputLimitationException {
		ElementTable table = docIterator.currentTable();
		// On the first row, non-zero spacing becomes twice the spacing plus the top border width;
		// layoutCell applies the same rule for the space above each cell.
		int cellSpacing = table.getProps().getCellSpacingValue();
		EdgeInsets rowPadding = getRowPadding(row);
		int topPad = rowPadding.getTop();
		int bottomPad = rowPadding.getBottom();
		// avgPad is the mean of the largest top padding and the largest bottom padding among the
		// row's cells.
		int avgPad = (topPad + bottomPad) / 2;
		if ((cellSpacing != 0) && (docIterator.currentRowIndex() == 0))
			cellSpacing = 2 * cellSpacing + table.getProps().getBorderProperty().getTop().getWidth();
		// The row starts at the table's x plus the row's own left indent, and this x becomes both
		// leftX and textX for the cells.
		int x = table.getPosX() + row.getRowProps().getLeftIndent();
		// in compatibility mode (version below 15) the left cell margin and spacing are subtracted
		// again for a top-level table.
		boolean compatibilityMode = docState.getHeader().getCompatibility().isSet() && docState.getHeader().getCompatibility().getValue() < 15;
		if (compatibilityMode && table.getNestLevel() == 1) {
			x -= table.getProps().resolvePadding().getLeft() + 2 * cellSpacing;
		}
		storyOn.state.leftX = storyOn.state.textX = x;

		// Without a height rule the row starts at height 0. Otherwise the absolute value is used,
		// since a negative height marks a fixed row. Top padding 100 and bottom padding 60 give
		// avgPad 80, so a height of -400 starts the bounds at 480. layoutCell fills in the width.
		int height = (row.getRowProps().getHeightRule() == null) ? 0 : row.getRowProps().getRowHeight();
		row.getBounds().set(storyOn.state.leftX, storyOn.state.yTop, 0, Math.abs(height) + avgPad); // we'll set the width later.
		// yTop moves past the top border, half of avgPad and the spacing before the cells are laid
		// out.
		storyOn.state.yTop += docIterator.currentRow().getTopBorderWidth() + (avgPad) / 2 + cellSpacing;

		// set status for row
		if (storyOn.hasRoomFor(docIterator.totalHeight()))
			row.setStatus((byte) 4);
		else
			row.setStatus((storyOn.state.noFlowBreak) ? (byte) 2 : (byte) 1);
	}

	/**
	 * Returns insets holding only the largest resolved top and bottom padding over the row's
	 * cells, with left and right at 0. A row without cells gives all zeros.
	 */
	private static EdgeInsets getRowPadding(ElementRow row) {
		// Get max padding of row (top and bottom)
		int topPad = 0;
		int bottomPad = 0;
		for (int col = 0; col < row.getCellCount(); col++) {
			ElementCell cell = row.getCell(col);
			ElementCellProps props = cell.getProps();
			topPad = Math.max(topPad, props.resolvePadding().getTop());
			bottomPad = Math.max(bottomPad, props.resolvePadding().getBottom());
		}
		return new EdgeInsets(0, topPad, 0, bottomPad);
	}

	/** do the layout for a row end. */
	void endRow(ContentFormatter ff, DocIterator docIterator, StoryState storyOn, ElementRowEnd rowEnd) throws IOException,
			DataSourceException, TagException, TemplateParseException, OutputLimitationException,
			TinyException {
		ElementTable table = docIterator.currentTable();
		ElementRow row = rowEnd.getRow();
		RectangleInt rect = row.getBounds();
		// The row grows by the plain cell spacing here, while endTable adds the bottom spacing and
		// border separately to the last row.
		rect.height += table.getProps().getCellSpacingValue();

		// skipped for a split table in columns.
		if (!table.isSplit() || !storyOn.currentSection.getColumns().hasColumns()) {
			// yStart only ever grows, so it keeps the lowest bottom reached so far.
			storyOn.state.yTop = rect.y + rect.height;
			storyOn.state.yStart = Math.max(storyOn.state.yStart, storyOn.state.yTop);
		}
		
		// A cell whose content overflows its right edge becomes pending. Its crop rectangle grows
		// rightward over following cells that are empty or have zero-width content, and it is
		// committed when the next cell with content is reached.
		ElementCell cellToCrop = null;
		RectangleInt rectCrop = null;
		for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
			ElementCell cell = row.getCell(cellOn);
			if (cell.isVertMergeLast()) {
				// now that the full vertical cell spans are known, recompute
				// its
				// rect so when cropped from last rows, it is correct.
				ElementCell firstCell = cell.getVertMergeParent();
				// The merge's first cell gets bounds from its own text rectangle down to the
				// bottom of the current row, and any existing crop is widened to cover them.
				if (table.containsCell(firstCell)) {
					int startRowInd = table.getRowIndexOfCell(firstCell);
					ElementRow startRow = table.getRow(startRowInd);
					int startCellInd = startRow.findCellIndex(firstCell);

					RectangleInt rectCell = docIterator.currentTable().getCellRect(startRowInd, startCellInd,
							ElementTable.RECT_AREA.TEXT);
					RectangleInt rectBottom = table.getRowRect(docIterator.currentRowIndex(), ElementTable.RECT_AREA.TEXT);
					rectCell.setBottom(rectBottom.getBottom());
					firstCell.setBounds(rectCell); 
					if (firstCell.getCrop() != null)
						firstCell.setCrop(firstCell.getCrop().union(firstCell.getBounds()));
				}
			} else if (!cell.getProps().resolveWrapText() && cell.getProps().resolveTextDirection().getAngle() == 0) {
				RectangleInt cellRect = docIterator.currentTable()
						.getCellRect(docIterator.currentRowIndex(), cellOn, ElementTable.RECT_AREA.PADDING);
				if (cell.isEmpty(true)) {
					// if the previous column couldn't fit, we have to crop it.
					if (rectCrop != null)
						rectCrop.setRight(cellRect.getRight());
				} else {
					RectangleInt bodyRect = cell.getContentBounds(); 
					// Fit-to-width needs the LayoutState copy that layoutCell stores when fit text
					// is on. Up to five passes rescale and re-layout the first paragraph until its
					// right edge is inside the cell. For example, room of 2000 against content
					// 2500 gives a scale of 0.8, multiplied by any user font scale.
					if (cell.getProps().resolveFitText() && cell.canInlineFirstPara()) {
						ElementPara para = cell.getFirstPara();
						// scale the text to fit in the cell width.
						float maxWidth = Math.min(cellRect.getWidth(), cellRect.getRight() - bodyRect.x);
						if (para != null && (cellRect.getRight() < bodyRect.getRight() || !cell.canInlineFirstParaStrict())) {
							for (int step = 0; step < 5; step++) {
								float scale = maxWidth / bodyRect.getWidth();
								scale *= cell.getProps().getFontSizeScale(); // user may have already entered some scale.
								cell.setScale(scale);
								ff.moLineLayout.layoutParagraph(storyOn, (LayoutState)cell.getData(), para); 
								bodyRect = cell.getContentBounds();
								if (cellRect.getRight() > bodyRect.getRight())
									break;
							}
						}
					}
					if (bodyRect.width == 0) {
						// if the previous column couldn't fit, we have to crop it.
						if (rectCrop != null)
							rectCrop.setRight(cellRect.getRight());
					} else {
						if (cellToCrop != null) { // we couldn't fit the last column. cut it off now its width is known.
							cellToCrop.setCrop(rectCrop);
							cellToCrop = null;
							rectCrop = null;
						}
						// The crop starts from the cell's existing crop, or from the row bounds,
						// narrowed to the cell's padding-area x and width.
						if ((bodyRect.x + bodyRect.width) > (cellRect.x + cellRect.width)) {
							cellToCrop = cell;
							rectCrop = new RectangleInt(cell.getCrop() != null ? cell.getCrop() : row.getBounds());
							rectCrop.x = cellRect.x;
							rectCrop.width = cellRect.width;
						}
					}
				}
			}
		}

		// fix rotated cells so design size is correct.
		for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
			ElementCell cell = row.getCell(cellOn);
			// Merged cells are skipped except the last of a vertical merge, which stands in for
			// its first cell. Only cells whose text is both rotated and stacked are handled here;
			// endCell handles rotated text that is not stacked.
			if (cell.isMerged() && !cell.isVertMergeLast())
				continue;
			
			ElementCell firstCell = !cell.isMerged() ? cell : cell.getVertMergeParent();
			if (firstCell == null)
				continue;
			if (firstCell.getProps().resolveTextDirection().getAngle() == 0 || !firstCell.getProps().resolveTextDirection().isStacked())
				continue;

			RectangleInt rectCell;
			// For a merged cell, the first cell's text rectangle is stretched up so that it starts
			// at the top of the first cell's row.
			if (firstCell != cell) {
				int rowInd = table.getRowIndexOfCell(firstCell);
				ElementRow firstRow = table.getRow(rowInd);
				rectCell = table.getCellRect(rowInd, firstRow.findCellIndex(firstCell), ElementTable.RECT_AREA.TEXT);
				int y = firstRow.getBounds().y;
				rectCell.height += rectCell.y - y;
				rectCell.y = y;
			} else
				rectCell = table.getCellRect(docIterator.currentRowIndex(), row.findCellIndex(firstCell), ElementTable.RECT_AREA.TEXT);

			// compute the non-rotated text layout
			RectangleInt rectLayout = new RectangleInt(rectCell); // we have to (sort of) layout as if pre-rotate, so rotate
						// rect.
			rectLayout.width = rectLayout.height;
			rectLayout.height = Integer.MAX_VALUE;
			ff.layoutBody(firstCell.getBody(), rectLayout);
			RectangleInt cellRect = firstCell.isVertMergeStart() ? firstCell.getBounds() : table.getCellRect(docIterator.currentRowIndex(), cellOn,
					ElementTable.RECT_AREA.TEXT);
			rotateCell(firstCell, cellRect);
			int xMax = 0;
			DocIterator diCell = new DocIterator(firstCell.getBody());
			while (diCell.hasNext()) {
				Element element = diCell.advance();
				if (element instanceof ElementPara)
					xMax = Math.max(xMax, ((ElementPara)element).getRect().getRight());
				else if (element instanceof ElementBlock) {
					DebugException2.breakIfDebug();
					ElementBlock block = (ElementBlock)element;
					RectangleInt rectBlock = block.getContentBounds();
					xMax = Math.max(xMax, rectBlock.getRight());
				}
			}
			if (xMax > rectCell.getRight())
				firstCell.setCrop(rectCell);
		}

		// Except in a page header, the part of a row below yLimit is dropped. A row at y 14000
		// with height 1500 and yLimit 15000 counts as 1000. The border and spacings are then
		// subtracted.
		int rowHeight = (rect.getBottom() > storyOn.state.yLimit && !(table.getParent() instanceof PageHeader)) ? storyOn.state.yLimit
				- rect.y : rect.height; // don't include what is off the page
		rowHeight = rowHeight - row.getTopBorderWidth() - table.getCellSpacing(docIterator.currentRowIndex() == 0)
				- table.getProps().getCellSpacingValue();
		// Cells aligned 'c' or 'b' are moved down by the free space. That space is the row height,
		// or the merged height, minus the content height without its last line, the padding and
		// the first paragraph's spacing. Row 1000, content 400 and padding 100+100 leave 400, so a
		// 'c' cell moves 200.
		for (int ind = 0; ind < row.getCellCount(); ind++) {
			ElementCell cell = row.getCell(ind);
			if (cell.isMerged() && !cell.isVertMergeLast())
				continue;

			boolean lastVertCell = cell.isVertMergeLast();
			if (lastVertCell)
				cell = cell.getVertMergeParent();
			if (cell.getProps().resolveVerticalAlignment().getValue() == 't' || cell.getProps().resolveTextDirection().getAngle() != 0)
				continue;

			ElementChar chr = cell.getFirstPara() != null ? cell.getFirstPara().getFirstChar() : null;
			boolean isCenteredInCellAndVertAdjust = (chr == null) ? false : cell.getProps().resolveVerticalAlignment().getValue() == 'c'
					&& chr.getEffectiveVertAlign() == 0
					&& (chr.getPositionOffset(chr.getCharset()) != 0);
			if (isCenteredInCellAndVertAdjust)
				continue; // special case - the first line is moved by its vertical position, so no adjustment.
			int diff = (lastVertCell) ? cell.getBounds().height : rowHeight;
			int cellHeight = cell.getBody().computeBounds(null, 0, false).height;
			if (cell.getLastElement() instanceof ElementPara) 
				cellHeight -= ((ElementPara)cell.getLastElement()).getLastLineHeight();
			EdgeInsets padding = cell.getProps().resolvePadding();
			diff -= cellHeight + padding.getTop() + padding.getBottom();
			if (cell.getBody().size() > 0 && cell.getBody().getFirst() instanceof ElementPara) {
				// take off the spacing of the first paragraph
				ElementPara para = cell.getFirstPara();
				if (!para.getParaProps().isContextualSpacing()) {
					diff -= para.getParaProps().getSpacing().collapseBefore(null);
				}
				if ((para.getParaProps().getSpacing().getAutoBefore() == null || !para.getParaProps().getSpacing()
						.getAutoBefore())
						&& (cell.getProps().resolveVerticalAlignment().getValue() == 'c' || cell.getProps()
								.resolveVerticalAlignment().getValue() == 'b')) {
					diff -= para.getParaProps().getSpacing().getLine();
				}
			}
			if (diff == 0)
				continue;
			if (cell.getProps().resolveVerticalAlignment().getValue() == 'c')
				diff = diff / 2;
			if (diff > 0)
				cell.getBody().shiftPositions(-diff, false);
		}

		// With a height rule, a negative height is fixed and a positive one acts as a minimum.
		// Either way, a larger requested height resets the bounds to that height plus avgPad and
		// moves yStart to the new bottom. A fixed row that still ends within yLimit gets status 4.
		boolean fixedHeight = false;
		if (row.getRowProps().getHeightRule() != null) {
			int height = row.getRowProps().getRowHeight();
			fixedHeight = height < 0;
			int forcedRowHeight = Math.abs(height);
			EdgeInsets rowPadding = getRowPadding(row);
			int topPad = rowPadding.getTop();
			int bottomPad = rowPadding.getBottom();
			int avgPad = (topPad + bottomPad) / 2;
			if (height < 0 || forcedRowHeight > rect.height) {
				DebugException2.breakIf(height > 0); // can't handle this combo
				rect.height = forcedRowHeight + avgPad;
				storyOn.state.yStart = rect.getBottom();
				if (fixedHeight && storyOn.state.yStart <= storyOn.state.yLimit) {
					row.setStatus((byte) 4); 
				}
			}
		}

		// A row not already at 1 starts again at 3. It drops to 1 if its bottom reaches yLimit or
		// if any cell has status 1. In a non-fixed row, a cell at 2 gives 2 when canBreakInRow
		// allows it, and 1 otherwise.
		if (row.getStatus() != 1) {
			boolean okToBreakInRow = canBreakInRow(storyOn, row);
			row.setStatus((byte) 3);
			if (rect.getBottom() >= storyOn.state.yLimit)
				row.setStatus((byte) 1);
			for (Iterator<ElementCell> it = row.cellIterator(); it.hasNext();) {
				ElementCell cell = it.next();
				if (cell.getStatus() == 1) {
					row.setStatus((byte) 1);
					break;
				} else if (!fixedHeight && cell.getStatus() == 2) {
					if (okToBreakInRow)
						row.setStatus((byte) 2);
					else {
						row.setStatus((byte) 1);
						break;
					}
				}
			}
		}

		// A row at status 1 that has break-within set also sets every earlier row with keep-next
		// to 1.
		if (row.getStatus() == 1 && row.isBreakWithin()) {
			for (int index = docIterator.currentRowIndex() - 1; index >= 0; index--) {
				ElementRow rowOn = table.getRow(index);
				if (rowOn.getRowProps().isKeepNext())
					rowOn.setStatus((byte) 1);
			}
		}

		// vertically merged cells - if spanning, they might not have gone all
		// the way down to the max y. Make sure they do.
		if (row.getIndex() > 0 && row.getStatus() == 1) {
			ElementRow prevRow = table.getRow(row.getIndex() - 1);
			RectangleInt prevRect = prevRow.getBounds();
			boolean rowVertMerge = false;
			for (Iterator<ElementCell> it = prevRow.cellIterator(); it.hasNext();)
				if (it.next().isMerged()) {
					rowVertMerge = true;
					break;
				}
			if (rowVertMerge && storyOn.state.yLimit - storyOn.state.yStart < 0) 
				prevRect.setBottom(Math.max(prevRect.getBottom(), storyOn.state.yLimit));
		}

		if (row.getStatus() == 3) {
			boolean isBreakWrappedTables = docState.getHeader().isBreakWrappedTables();
			// When no break is allowed after the row, it stays 3 only if the rest fits and it has
			// no keep-next, and it becomes 4 otherwise. When a break is allowed, or wrapped
			// floating tables may break, earlier rows at 4 are raised to 3.
			boolean breakAfterOk = canBreakAfterRow(storyOn, isBreakWrappedTables, table, row);
			if (!breakAfterOk) {
				if (storyOn.hasRoomFor(docIterator.totalHeight()) && !row.hasKeepNext())
					row.setStatus((byte) 3);
				else
					// the next row isn't going to fit on this pages, so we won't try.
					row.setStatus((byte) 4);
			}
			if (breakAfterOk || (isBreakWrappedTables && table.isFloating())) {
				for (int index = docIterator.currentRowIndex() - 1; index >= 0; index--) {
					ElementRow rowOn = table.getRow(index);
					if (rowOn.getStatus() == 4)
						rowOn.setStatus((byte) 3);
				}
			}
		}

		// A row at 2 likewise raises every earlier row at 4 to 3.
		if (row.getStatus() == 2)
			for (int index = docIterator.currentRowIndex() - 1; index >= 0; index--) {
				ElementRow rowOn = table.getRow(index);
				if (rowOn.getStatus() == 4)
					rowOn.setStatus((byte) 3);
			}
		// If the remaining height does not fit after a row at 3 or 4, the next row is set to 1,
		// and so is this row unless it is the first row.
		if ((row.getStatus() == 3 || row.getStatus() == 4)
				&& !storyOn.hasRoomFor(docIterator.totalHeight()) && docIterator.currentRowIndex() + 1 < table.getRowCount()) {
			table.getRow(docIterator.currentRowIndex() + 1).setStatus((byte) 1);
			if (row.getIndex() > 0)
				row.setStatus((byte) 1);
		}

		// for the first vertically merged cell, set the status of its parent row if that row keeps with next or previous
		if (row.getStatus() == 1) {
			for (int i = 0; i < row.getCellCount(); i++) {
				ElementCell curCell = row.getCell(i);
				if (curCell.hasVertMergeParent()) {
					ElementRow parentRow = curCell.getVertMergeParent().getRow();
					if (parentRow.hasKeepPrevious() || parentRow.hasKeepNext())
						parentRow.setStatus((byte) 1);
					break;
				}
			}
		}

		// When isAllowBreak is false, fitsAll and noFlowBreak are cleared, and firstPara is
		// cleared too if the row ended at 3 without keep-next.
		if (!row.getRowProps().isAllowBreak())
			storyOn.state.fitsAll = storyOn.state.noFlowBreak = false;
		if (storyOn.state.firstPara && row.getStatus() == 3 && !row.hasKeepNext()
				&& !row.getRowProps().isAllowBreak())
			storyOn.state.firstPara = false;
	}

	/**
	 * Rotate a cell around its upper left corner.
	 */
	private static void rotateCell(ElementCell cellRotate, RectangleInt rectCell) {
		// since this is computed from the
		// pre-rotation layout, it must be done after layoutBody, so the height
		// of this cell remains constant (all other cell heights get computed
		// from that).
		// use vml rotation matrix [float[n,11], float[n,12], float[n,13],
		// float[n,21], float[n,22], float[n,23],float[n,31], float[n,32],
		// float[n,33]] with the signs (and offset) inverted.
		float[][] matrix = new float[3][3];
		// The third column is fixed at (0, 0, 1), so the matrix is affine: transformBody uses rows
		// 0 and 1 for rotation and row 2 for translation.
		matrix[0][2] = matrix[1][2] = 0;
		matrix[2][2] = 1;
		int x = rectCell.x;
		int y = rectCell.y;

		// With an angle of 90, cos is 0 and sin is 1, so transformBody maps x' = -y + m20 and y' =
		// x + m21.
		double angleRadians = Math.toRadians(cellRotate.getProps().resolveTextDirection().getAngle());
		matrix[0][0] = (float)Math.cos(angleRadians);
		matrix[0][1] = (float)Math.sin(angleRadians);
		matrix[1][0] = -matrix[0][1];
		matrix[1][1] = matrix[0][0];
		// The translation is based on the cell's top-left corner. Vertical alignment shifts it by
		// the unrotated body height against the cell width: mode 1 adds width minus height for 'b'
		// and half of that for 'c', and the other mode adds height for 'b', half of width plus
		// height for 'c', and width for 't'.
		int heightBody = cellRotate.getBody().computeBounds(null, 0, true).height; // original height (non-rotated)
		if (cellRotate.getProps().resolveTextDirection().getMode() == 1) {
			// rx=x*cos(ph)+y*sin(ph)+Tx
			// ry=-x*sin(ph)+y*cos(ph)+Ty
			matrix[2][0] = -y + x;
			switch (cellRotate.getProps().resolveVerticalAlignment().getValue()) {
			case 'b':
				matrix[2][0] += (float)(rectCell.width - heightBody);
				break;
			case 'c':
				matrix[2][0] += (float)(rectCell.width / 2 - heightBody / 2);
				break;
			default:
				// nothing
			}
			matrix[2][1] = x + y + rectCell.height;
		} else {
			matrix[2][0] = y + x;
			switch (cellRotate.getProps().resolveVerticalAlignment().getValue()) {
			case 'b':
				matrix[2][0] += (float)heightBody;
				break;
			case 'c':
				matrix[2][0] += (float)(rectCell.width / 2 + heightBody / 2);
				break;
			case 't':
				matrix[2][0] += (float)rectCell.width;
				break;
			default:
				// nothing
			}
			matrix[2][1] = -x + y;
		}

		transformBody(matrix, cellRotate.getBody());
	}

	/** rotate each element's position according to the matrix. */
	private static void transformBody(float[][] matrix, ListBody body) {
		// A positioned element has its x and y transformed. A paragraph keeps its x and y, and
		// only its far corner is transformed, with width and height recomputed from it. Any
		// element that has a body is also walked recursively, so nested content is transformed
		// too.
		for (Iterator iterator = body.iterator(); iterator.hasNext();) {
			Element elem = (Element)iterator.next();
			if (elem instanceof ElementPosition) {
				ElementPosition pos = (ElementPosition)elem;
				int x = pos.getPosX();
				int y = pos.getPosY();
				pos.setPosX(Math.round(matrix[0][0] * x + matrix[1][0] * y + matrix[2][0]));
				pos.setPosY(Math.round(matrix[0][1] * x + matrix[1][1] * y + matrix[2][1]));
			} else if (elem instanceof ElementPara) {
				RectangleInt rect = ((ElementPara)elem).getRect();
				int xEnd = rect.x + rect.width;
				int yEnd = rect.y + rect.height;
				rect.width = Math.round(matrix[0][0] * xEnd + matrix[1][0] * yEnd + matrix[2][0]) - rect.x;
				rect.height = Math.round(matrix[0][1] * xEnd + matrix[1][1] * yEnd + matrix[2][1]) - rect.y;
			}
			if (elem instanceof IElementBody)
				transformBody(matrix, ((IElementBody)elem).getListBody());
		}
	}

	void layoutCell(DocIterator docIterator, StoryState storyOn, ElementCell cell) throws IOException, OutputLimitationException {
		// For worksheets, the padding is scaled by the sheet's ratio and written back to the cell,
		// so later padding lookups in endRow and endCell see the scaled values.
		storyOn.updateSectionPos();
		ElementRow row = docIterator.currentRow();
		RectangleInt rect = row.getBounds();

		EdgeInsets padding = cell.getProps().resolvePadding();
		// Adjust the padding for excel
		if (docIterator.getSection() instanceof ElementWorksheet) {
			double workbookScale = ((ElementWorksheet)docIterator.getSection()).getScaleRatio();
			padding = new EdgeInsets((int)(padding.left * workbookScale), (int)(padding.top * workbookScale),
					(int)(padding.right * workbookScale), (int)(padding.bottom * workbookScale));
			cell.getProps().setPadding(padding);
		}

		ElementTable table = docIterator.currentTable();
		table.getProps().resolvePadding();
		// The cell's text starts below the row top, its top padding and the row's top border. On
		// the first row the spacing above is doubled and grown by the table's top border, matching
		// layoutRow.
		storyOn.state.yTop = storyOn.state.yStart = rect.y + padding.getTop() + row.getTopBorderWidth();

		int spacingAbove = table.getProps().getCellSpacingValue();
		if (spacingAbove != 0) {
			if (docIterator.currentRowIndex() == 0)
				spacingAbove = 2 * spacingAbove + table.getProps().getBorderProperty().getTop().getWidth();
			storyOn.state.yTop += spacingAbove;
		}

		// StoryState.layoutCell sets leftX and rightX for this cell. The row width then runs to
		// the cell's right edge plus its right border, padding and spacing, so after the last cell
		// it spans the whole row. For example, rightX 6000, row x 1000, border 10 and padding 100
		// give a width of 5110.
		storyOn.state.layoutCell(table, docIterator.currentRowIndex(), row, docIterator.currentCell(),
				docIterator.currentCellIndex());
		rect.width = storyOn.state.rightX - rect.x;
		int rightBorderWidth = table.getBorderWidth(row.getCellOffset(docIterator.currentCellIndex()));
		rect.width += rightBorderWidth;
		rect.width += padding.getRight();

		int spacingOnRight = table.getProps().getCellSpacingValue();
		if (spacingOnRight != 0) {
			if (cell.isLastCell())
				spacingOnRight = 2 * spacingOnRight + table.getProps().getBorderProperty().getRight().getWidth();
			rect.width += spacingOnRight;
		}
		
		if (cell.getProps().resolveFitText()) {
			// The copy of the layout state saved here is what endRow uses to re-layout the first
			// paragraph when scaling text to fit.
			LayoutState state = new LayoutState(storyOn.state);  // make copy of layout state
			cell.setData(state);
		}

		// A cell starts at 4 under noFlowBreak or fitsAll, or when the remaining height fits, and
		// at 1 otherwise; endCell revises it from the body contents.
		cell.setStatus((storyOn.state.noFlowBreak || storyOn.state.fitsAll || storyOn.hasRoomFor(docIterator.totalHeight())) ?
				(byte) 4 : (byte) 1);

	}

	void endCell(DocIterator docIterator, StoryState storyOn, ElementCellEnd endCell) throws IOException, DataSourceException, TagException, OutputLimitationException {
		ElementCell cell = endCell.getCell();
		ElementRow row = docIterator.currentRow();

		// if the last line spans more than one line, take half of it off.
		if (cell.getLastElement() instanceof ElementPara && !(docState.getProcess() instanceof ProcessTxt)) {
			ElementPara para = (ElementPara)cell.getLastElement();

			// find the last line in the paragraph.
			ElementLine lastLine = para;
			for (Object element : para.getListBody())
				if (element instanceof ElementLine)
					lastLine = (ElementLine)element;

			if (lastLine.getInterlineSpacing() > 1) {
				int diff = (int)Math.ceil(lastLine.getInterlineSpacing() / 2.0);
				lastLine.setInterlineSpacing(lastLine.getInterlineSpacing() - diff);
				
				para.getRect().height -= diff;
				if (storyOn.state.yStart == storyOn.state.yTop)
					storyOn.state.yStart -= diff;
				storyOn.state.yTop -= diff;
			}
		}

		// add the spacing after the last paragraph
		if (!cell.hasVertMergeParent() && storyOn.state.lastPara != null && !storyOn.state.lastPara.isCollapsed()) { 
			if (!storyOn.state.noFlowBreak || storyOn.storyType == StoryState.StoryType.HEADER)
				storyOn.state.yTop += storyOn.state.lastPara.getParaProps().getSpacing().collapseAfter(storyOn.state.lastLine.getLineHeight(), null);
		}
		storyOn.state.para = null;
		// reset for next cell	

		ElementCell firstCell = (!cell.isMerged()) ? cell : ((cell.isVertMergeLast()) ? cell.getVertMergeParent() : null);
			
		if (firstCell != null && firstCell.getProps().resolveTextDirection().getAngle() != 0 && !firstCell.getProps().resolveTextDirection().isStacked()) {
			// text moved via rotation, not just (vertical) stacking of letters.
			DebugException2.breakIf(firstCell.isVertMergeStart());
			DebugException2.breakIf(!firstCell.isVertMergeStart());

			// since this is computed from the pre-rotation layout, it must be done after layoutBody, so the height of this cell
			// remains constant (all other cell heights get computed from that).
			RectangleInt cellRect = firstCell.isVertMergeStart() ? firstCell.getBounds() : docIterator.currentTable().getCellRect(
					docIterator.currentRowIndex(), docIterator.currentCellIndex(), ElementTable.RECT_AREA.TEXT);
			// After rotation, yTop and yStart are pushed at least to the row top plus its absolute
			// height, so the row keeps the height the rotated text was laid out for.
			rotateCell(firstCell, cellRect);

			int yMaxCell = row.getBounds().y + Math.abs(row.getRowProps().getRowHeight());
			storyOn.state.yTop = Math.max(storyOn.state.yTop,  yMaxCell);
			storyOn.state.yStart = Math.max(storyOn.state.yStart,  yMaxCell);
		}

		// The last cell of a merge reaches at least the lowest line of its first cell. Bottom
		// padding is added only for cells that close a merge or are unmerged, and on the table's
		// last row the bottom border is added as well.
		storyOn.state.yTop = Math.max(storyOn.state.yTop, storyOn.state.yStart);
		if (cell.isVertMergeLast())
			storyOn.state.yTop = Math.max(storyOn.state.yTop, cell.getVertMergeParent().getYMaxLine());
		if (!cell.isMerged() || cell.isVertMergeLast()) {
			storyOn.state.yTop += cell.getProps().resolvePadding().getBottom();
			if (docIterator.currentRowIndex() >= docIterator.currentTable().getRowCount() - 1) // last row in table
				storyOn.state.yTop += docIterator.currentRow().getBottomBorderWidth();
		}

		// In a fixed-height row whose content overflows, a non-empty cell is cropped to its
		// padding rectangle joined with the following empty cells. Reaching the last cell extends
		// the crop to the paper width. Unrotated cells in other rows instead push the row bottom
		// down to yTop.
		if (cell.getProps().resolveTextDirection().getAngle() != 0 || row.getRowProps().getRowHeight() < 0) {
			// for a fixed-height row that the cell overflows, crop the cell to its rect extended over the
			// following empty cells.
			if (row.getRowProps().getRowHeight() < 0 && storyOn.state.yStart - row.getBounds().y > Math.abs(row.getRowProps().getRowHeight())
					&& !cell.isEmpty(true)) {

				RectangleInt rect = docIterator.currentTable().getCellRect(docIterator.currentRowIndex(), docIterator.currentCellIndex(), ElementTable.RECT_AREA.PADDING);
				RectangleInt rectExtended = null;

				for (int cellIndex = docIterator.currentCellIndex() + 1; cellIndex < row.getCellCount(); cellIndex++) {
					ElementCell cellExtended = row.getCell(cellIndex);

					if (!cellExtended.isEmpty(true))
						break;
					else if (cellIndex == row.getCellCount() - 1)
						rect.setRight(storyOn.pageSection.getPaperWidth().getValue());
					else {
						rectExtended = docIterator.currentTable().getCellRect(docIterator.currentRowIndex(), cellIndex, ElementTable.RECT_AREA.PADDING);
						rect = rect.union(rectExtended);
					}
				}
				cell.setCrop(rect);
			}
		} else if (!cell.isMerged() || cell.isVertMergeLast()) {
			RectangleInt rect = row.getBounds();
			rect.setBottom(Math.max(rect.getBottom(), storyOn.state.yTop));
		}
		storyOn.state.yStart = Math.max(storyOn.state.yStart, storyOn.state.yTop);
		// The lowest line recorded here is what a later last cell of a vertical merge reads to
		// reach this height.
		cell.setYMaxLine(storyOn.state.yStart);

		int trailingHeight = docIterator.totalHeight();
		ListBody body = cell.isVertMergeLast() ? (cell).getVertMergeParent().getBody() : cell
				.getBody();
		if (body.isEmpty())
			return;

		// set the status of the contents - note that cells by now have been used in layoutRow, so some elements may have
		// been set already.
		boolean haveSomethingOnThisPage = false;
		boolean haveSomethingOnNextPage = false;
		Iterator it = body.iterator();
		// The scan stops once content has been found on both pages. Collapsed paragraphs never
		// count as content on this page.
		while (it.hasNext() && (!haveSomethingOnThisPage || !haveSomethingOnNextPage)) {
			Element element = (Element)it.next();
			boolean visible = !(element instanceof ElementPara) || !((ElementPara)element).isCollapsed();
			switch (element.getStatus()) {
			case 1:
				haveSomethingOnNextPage = true;
				break;
			case 2:
				// For a nested table that is split, each row whose bottom still fits with the
				// trailing height is set to 3.
				if (element instanceof ElementTable) {
					int numRows = ((ElementTable)element).getRowCount(); 
					for (int i=0; i < numRows; i++) {
						ElementRow r = ((ElementTable)element).getRow(i);
						int y = r.getBounds().getY() + r.getBounds().getHeight();
						boolean isRowOnPage = storyOn.fitsAt(y, trailingHeight);
						if (isRowOnPage)
							r.setStatus((byte) 3);
					}
				}
				haveSomethingOnNextPage = true;
				if (visible)
					haveSomethingOnThisPage = true;
				break;
			case 3:
				if (visible)
					haveSomethingOnThisPage = true;
				break;
			case 4:
				// Elements still at 4 are resolved here: positioned elements and paragraphs are
				// tested by their bottom edge, and other elements by whether the trailing height
				// still fits. A fit becomes 3; otherwise the element becomes 1.
				boolean onPage;
				if (element instanceof ElementAbsPosition) {
					int yPos = ((ElementAbsPosition)element).getPosY() + ((ElementAbsPosition)element).getHeight();
					onPage = storyOn.fitsAt(yPos, trailingHeight);
				} else if (element instanceof ElementPara) {
					int yPos = ((ElementPara)element).getRect().getY() + ((ElementPara)element).getRect().getHeight();
					onPage = storyOn.fitsAt(yPos, trailingHeight);
				} else
					onPage = storyOn.hasRoomFor(trailingHeight); 
				if (onPage) {
					element.setStatus((byte) 3);
					if (visible)
						haveSomethingOnThisPage = true;
				} else {
					element.setStatus((byte) 1);
					haveSomethingOnNextPage = true;
				}
				break;
			} // end switch on status.
		} // end for elements on page.

		// The cell changes only when some content goes to the next page. It becomes 1 if nothing
		// is visible here; otherwise it becomes 2, or 4 for the middle cells of a merge.
		if (haveSomethingOnNextPage) { // We may need to set the cell status.
			if (cell.isMerged() && !cell.isVertMergeLast())
				cell.setStatus(haveSomethingOnThisPage ? (byte) 4 : (byte) 1);
			else
				cell.setStatus(haveSomethingOnThisPage ? (byte) 2 : (byte) 1);
		}
	}

	private static boolean canBreakAfterRow(StoryState storyOn, boolean isBreakWrappedTables, ElementTable table,
			ElementRow row) {
		// Always true under noFlowBreak or firstPara. Otherwise it is false for floating tables
		// when wrapped tables may break, false when isAllowBreak is true, and then true only
		// without keep-next.
		if (storyOn.state.noFlowBreak || storyOn.state.firstPara) {
			return true;
		}
		if (isBreakWrappedTables && table.isFloating()) {
			return false;
		}
		if (row.getRowProps().isAllowBreak()) {
			return false;
		}
		return !row.hasKeepNext();
	}

	private static boolean canBreakInRow(StoryState storyOn, ElementRow row) {
		// Always true under noFlowBreak or firstPara. Otherwise it is false when isAllowBreak is
		// true, and then true only when the row has no keep-previous.
		if (storyOn.state.noFlowBreak || storyOn.state.firstPara) {
			return true;
		}
		if (row.getRowProps().isAllowBreak()) {
			return false;
		}
		return !row.hasKeepPrevious();
	}

}
