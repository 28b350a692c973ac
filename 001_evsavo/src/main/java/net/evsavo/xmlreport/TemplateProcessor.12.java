package net.evsavo.xmlreport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.TableBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.ElementUtil;
import net.evsavo.util.ImportPair;
import net.evsavo.xmlreport.xsnv.CellCopier;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.xsnv.ElementStateStack;
import net.evsavo.xmlreport.xsnv.StackRun;
import net.evsavo.xmlreport.xsnv.TagState;
import net.evsavo.xmlreport.xsnv.tableexpansion.BlockCellIterator;
import net.evsavo.xmlreport.xsnv.tableexpansion.CellIterator;
import net.evsavo.xmlreport.xsnv.tableexpansion.CellPosition;
import net.evsavo.xmlreport.xsnv.tableexpansion.ContinueData;
import net.evsavo.xmlreport.xsnv.tableexpansion.TableCellData;
import net.evsavo.xmlreport.xsnv.tableexpansion.TableData;

/**
 * Expands report tags into the output document. The table expansion below walks a source table
 * cell by cell and writes the copies into the body's current table.
 */
public class TemplateProcessor
		implements net.evsavo.report.data.ProcessContext {

	
	/**
	 * While set, output is held back. Reaching an end-foreach clears it, after it has been used to
	 * decide whether rows must be deleted.
	 */
	private boolean suppressOutput;

	/**
	 * Hidden rows are removed before the next source row is added while this is set.
	 */
	private boolean deleteRowPending;
	
	/**
	 * Starts at -1, which is below any tag level.
	 */
	private int lastTagLevel = -1;

	/**
	 * The if tag whose matching end-if has not been reached yet. Cell content is skipped while it is set.
	 */
	private BaseTag currentTag;
	
	/**
	 * Column and row in the body where the current if tag started skipping.
	 */
	private int pendingDepth;
	/**
	 * Row index in the body where the current if tag started skipping. It is paired with
	 * pendingDepth.
	 */
	private int depth;

	/**
	 * The data source iterators that are open.
	 */
	private List<DataSourceIterator> openIterators = new ArrayList<>();
	/**
	 * Block level of the most recent table expansion. The next block foreach compares against it
	 * to decide whether to nest one level deeper.
	 */
	private int lastBlockLevel;

	/**
	 * A single copier is shared by all expansions. Column-order expansions reset it and pop one
	 * entry per copy, so nested expansions must keep those pushes and pops balanced.
	 */
	private final CellCopier cellCopier = new CellCopier();
		
	/**
	 * When set, the source table comes from fallbackIterator instead of the document iterator, and
	 * the post-block columns are not processed.
	 */
	private boolean finishedFlag = false;
	private DocIterator fallbackIterator = null;
	public DataContext dataContext;
	public int counter = 0;
	private Document document;
	private DocHeader header;
	private DocBody body;
	public List<List<ImportInfo>> imports = new ArrayList<>();
	public ElementStateStack runStack = new ElementStateStack();

	/**
	 * Row and column of the body's current table at that table's level.
	 */
	private static class BodyPosition {
		private int row = -1;
		private int column = -1;

		/**
		 * Both indexes stay -1 when the body is not inside a table.
		 */
		public BodyPosition(DocBody body) {
			ElementTable table = body.getTable();
			if (table != null) {
				int level = table.getLevel();
				row = body.getRowIndex(level);
				column = body.getColumnIndex(level);
			}
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	public enum LinkState {
		LINK_NONE,
		LINK_GOOD,
		LINK_EMPTY
	}

	public enum RemoveState {
		REMOVE_NADA,
		REMOVE_NO,
		REMOVE_YES
	}
	
	/**
	 * Expands a table for a <wr:foreach> that starts in one of its cells. For every node of the data source the
	 * source cells up to the matching end tag are copied into the destination table and processed.
	 *
	 * @param li                 the iterator over the document.
	 * @param tableIter          the cell iterator on the cell holding the foreach.
	 * @param startOfForEachIter the iterator on the foreach tag.
	 * @param tableData          the cells of the source table.
	 * @return where the expansion ended in the source and in the destination table.
	 */
	private ContinueData expandTable(
			DocIterator li, CellIterator tableIter,
			net.evsavo.document.DocIterator startOfForEachIter,
			TableData tableData, boolean startOnExistingCell)
			throws TagException, DataSourceException, IOException,
			TemplateParseException, OutputLimitationException,
			InvalidImportException, TableForEachExpansionHandlerException {

		// The conflict check runs before the foreach tag is consumed. A failure therefore leaves
		// startOfForEachIter unmoved.
		if (ElementUtil.hasConflict(li, tableData.cells, tableIter,
				startOfForEachIter, tableData.tagPairs))
			throw new DataSourceException("Something terrible has happened and the attempt to process this <foreach> has failed. Apologies.",
					0);

		// The tag is only peeked here so the error can name it. The error carries the tag only
		// when the element is a BaseTag, and null otherwise.
		if (!(startOfForEachIter.peek() instanceof net.evsavo.tags.ForEachTag))
			throw new TagException(
					13,
					"Expected <foreach> for table expansion not found.",
					startOfForEachIter.peek() instanceof net.evsavo.tags.BaseTag ? (net.evsavo.tags.BaseTag) startOfForEachIter
							.peek()
							: null);

		net.evsavo.tags.ForEachTag tag = (net.evsavo.tags.ForEachTag) startOfForEachIter
				.nextElement();

		net.evsavo.document.DocIterator endOfForEachDocIterator = null;
		CellIterator endOfForEachCellDataIterator = null;

		// After processing has finished, the document iterator no longer points at the source
		// table, so the fallback iterator supplies it.
		ElementTable srcTable = !finishedFlag ? li.getTable()
				: fallbackIterator.getTable();
		ElementTable destTable = body.getTable();

		// mark the table as modified
		if (tag.isColumnOrder())
			destTable.setModified(true);

		boolean isRowOrder = tag.isRowOrder();
		boolean isBlock = tag.isBlock();
		// A block foreach goes one level deeper unless it overlaps another tag pair and the
		// previous expansion was at a deeper level. lastBlockLevel is updated afterwards in every
		// case, so the next expansion compares against this one.
		if (isBlock)
			if (!hasOverlappingPair(tag,
					tableData) || this.lastBlockLevel <= tableData.blockLevel)
				tableData.blockLevel += 1;

		this.lastBlockLevel = tableData.blockLevel;
		CellPosition endTagIterPos = null;
		CellPosition startTagIterPos = null;

		// Pairs are matched by tag identity, not by equality. Only the pair whose start is this
		// exact tag gives the end position.
		for (int i = 0; i < tableData.tagPairs.size(); i++) {
			ImportPair<CellPosition, CellPosition> pair = tableData.tagPairs
					.get(i);

			if (pair.first.tag == tag) {
				endTagIterPos = pair.second;
				startTagIterPos = pair.first;
				break;
			}
		}

		// A foreach whose end tag is outside the table has no pair, so the expansion cannot know
		// where a copy ends.
		if (endTagIterPos == null) {
			throw new TagException(
					19,
					1,
					"The table contains at least one [ForEach] tag with order other than 'legacy'. "
							+ "In this case, ensure that each [ForEach] tag defined within the Word table has its ending tag ([EndForEach]) inside the same table.",
					tag, null);
		}

		// The paragraph and character in effect at the foreach are captured before any node is
		// processed. Every later copy of the cell starts from them.
		ElementPara beginPara = runStack.getCurrentRun().getPara();
		ElementChar beginChar = runStack.getCurrentRun().getChar();

		int srcForEachRow = tableIter.current().row,
				srcForEachColumn = tableIter.current().column,
				srcForEachTrueColumn = tableIter.current().trueColumn;
		// The destination column is the last cell of the current destination row, because the cell
		// holding the foreach has just been added there. With 4 cells in the row, the column is 3.
		int destForEachRow = body.getRowIndex(body.getTableLevel()),
				destForEachColumn = destTable.getRow(destForEachRow).getCellCount() - 1,
				destCurrentRow = destForEachRow,
				destCurrentColumn = destForEachColumn;

		// The iterator is opened before the tag is pushed, and it is closed on every normal exit
		// of this method.
		DataSourceIterator itNode = openIterator(tag,
				dataContext.getDataSource(tag.getDataSourceName()), dataContext);
		runStack.push(tag, false);

		boolean isFirstPass = true;
		int nodeCount = 0;
		ElementChar forEachPrevChar = null;
		ElementPara forEachPrevPara = null;
		ElementRow rowAbove = null;
		
		ContinueData previousTCD = null;
		// Empty data source: the expansion produces no copies, but it must still consume the end
		// tag and return where it lies.
		if (!itNode.hasNext()) {
			closeIterator(itNode);
			// Outside row order, when the foreach spans rows, the cell that would have held the
			// copies disappears. Any horizontal merge reaching into it shrinks by one.
			if (destForEachRow != endTagIterPos.row && !isRowOrder) {
				ElementCell currentCell = destTable
						.getRow(destForEachRow)
						.getCell(destCurrentColumn);

				if (currentCell.spansColumns(true)) {
					// Reduce horizontal merge down by 1 because now one cell disappeared.
					destTable.getRow(destForEachRow).reduceHorzMerge(destCurrentColumn, 1);
					
					TableBody tb = body.getTableBody(body.getTableBodyIndex());

					// The table body count drops by one only while it is at least the row's cell
					// count, and it never drops below zero.
					if (tb.getCount() >= destTable
							.getRow(destForEachRow).getCellCount()
							&& tb.getCount() > 0) {
						tb.setCount(tb.getCount() - 1);
					}
				}
			}

			CellIterator endForEachCellDataIterator = tableIter
					.copy();
			endForEachCellDataIterator.row = endTagIterPos.row;
			endForEachCellDataIterator.column = endTagIterPos.column;

			net.evsavo.document.DocIterator cellDocIterator = new net.evsavo.document.DocIterator(
					tableData.cells[endTagIterPos.row][endTagIterPos.column].elements);

			// Scanning stops at the end-foreach, and the run pushed for this tag is popped. The
			// rest of the cell after the end tag is left for the block handling below.
			while (cellDocIterator.hasNext()) {
				net.evsavo.document.element.Element next = cellDocIterator.nextElement();
				if (next instanceof EndForEachTag) {
					this.runStack.pop();
					break;
				}
			}

			boolean forEachToTheRight = false;
			// A block also processes the rest of the end tag's cell and the cells right of the block.
			if (isBlock) {
				// The source iterator is moved onto the end tag's cell, so the ignore checks below
				// test that cell.
				tableIter.row = endTagIterPos.row;
				tableIter.column = endTagIterPos.column;
				while (cellDocIterator.hasNext()) {
					net.evsavo.document.element.Element elem = cellDocIterator.nextElement();

					if (elem instanceof ElementPara && body.isParaPending())
						body.closePara();

					// Do not filter the EndIf tag in case something is excluded by filter.
					if (elem instanceof EndIfTag || !tableData.isIgnored(tableIter.row, tableIter.column)) {
						cellDocIterator = elem.accept(this, cellDocIterator, 0);
					}
				}
				int srcPostBlockStartRow = srcForEachRow;
				int srcPostBlockStartColumn = endTagIterPos.column + 1;
				int srcPostBlockEndRow = endTagIterPos.row;
				int srcPostBlockEndColumn = tableData.cells[endTagIterPos.row].length - 1;

				int destPostBlockCurrentRow;

				// Only run through rows with source columns == endForEachColumn+1.
				if (srcPostBlockStartColumn < tableData.cells[srcForEachRow].length) {
					destPostBlockCurrentRow = destForEachRow;
					CellIterator postBlockCellDataIterator = new BlockCellIterator(
							tableData.cells, srcPostBlockStartRow, srcPostBlockStartColumn,
							srcPostBlockEndRow, srcPostBlockEndColumn);

					// The first post-block cell is handled apart from the rest. Its copy is
					// appended at the end of the destination foreach row, and a nested foreach
					// inside it is expanded with startOnExistingCell set.
					if (postBlockCellDataIterator.hasNext()) {
						TableCellData postBlockCellData = postBlockCellDataIterator.nextCell();

						expandTableCell(tableData.cells, tableData, li, postBlockCellDataIterator.row,
								postBlockCellDataIterator.column, destPostBlockCurrentRow,
								destTable.getRow(destPostBlockCurrentRow).getCellCount(), isBlock,
								isRowOrder, false, true);

						net.evsavo.document.DocIterator liSub = new net.evsavo.document.DocIterator(
								tableData.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].elements);
						while (liSub.hasNext()) {
							net.evsavo.document.element.Element nextElem = liSub.peek();

							if (!(nextElem instanceof ForEachTag)) {
								liSub.nextElement();
								if (!tableData.isIgnored(postBlockCellDataIterator.row,
										postBlockCellDataIterator.column))
									liSub = nextElem.accept(this, liSub, 0);
								continue;
							}
							ContinueData continueData = expandTable(
									li, postBlockCellDataIterator, liSub,
									tableData, true);
							// A nested expansion that reached lower rows moves the current
							// destination position down. The flag then stops the row copying done
							// for plain blocks.
							if (continueData.row > destCurrentRow) {
								destCurrentRow = continueData.row;
								destCurrentColumn = continueData.column;
								forEachToTheRight = true;
							}
							break;
						}

						postBlockCellData.processed = true;
					}

					while (postBlockCellDataIterator.hasNext()) {

						int oldRow = postBlockCellDataIterator.current().row;
						TableCellData postBlockCellData = postBlockCellDataIterator.nextCell();
						int currentRow = postBlockCellData.row;

						if (oldRow != currentRow) {
							// A new source row maps to the next destination row only while one
							// exists. Once the destination rows run out, the remaining post-block
							// cells are dropped.
							if (destPostBlockCurrentRow < destTable.getRowCount() - 1)
								destPostBlockCurrentRow++;
							else
								break;
						}

						// Cells already handled by the first-cell step are skipped, but only while
						// the destination row still matches the starting source row.
						if (postBlockCellData.processed
								&& srcPostBlockStartRow == destPostBlockCurrentRow) {
							continue;
						}

						expandTableCell(tableData.cells, tableData, li, postBlockCellDataIterator.row,
								postBlockCellDataIterator.column, destPostBlockCurrentRow,
								destTable.getRow(destPostBlockCurrentRow).getCellCount(),
								true, isRowOrder, false, false);

						net.evsavo.document.DocIterator liSub = new net.evsavo.document.DocIterator(
								tableData.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].elements);
						while (liSub.hasNext()) {
							net.evsavo.document.element.Element nextElem = liSub.peek();

							if (nextElem instanceof ForEachTag) {
								ContinueData continueData = expandTable(
										li, postBlockCellDataIterator, liSub,
										tableData, true);
								if (continueData.row > destCurrentRow) {
									destCurrentRow = continueData.row;
									destCurrentColumn = continueData.column;
									forEachToTheRight = true;
								}

								break;
							}

							liSub.nextElement();

							if (!tableData.isIgnored(
									postBlockCellDataIterator.row,
									postBlockCellDataIterator.column)
									&& !(tag instanceof net.evsavo.tags.ForEachTag && nextElem instanceof EndForEachTag))
								liSub = nextElem.accept(this, liSub, 0);
						}

						postBlockCellData.processed = true;
					}

					// When ragged rows are not allowed, every row is padded to the first row's
					// cell count. The post-block cells are reused cyclically, with a reset once
					// the iterator is exhausted.
					if (!document.getSettings().allowsRaggedRows()) {

						int maxRowLength = destTable.getRow(0).getCellCount();
						for (int numRow = 1; numRow < destTable
								.getRowCount(); numRow++) {
							while (destTable.getRow(numRow).getColumnCount() < maxRowLength) {

								if (!postBlockCellDataIterator.hasNext()) {
									postBlockCellDataIterator.reset();
								}

								postBlockCellDataIterator.nextCell();
								expandTableCell(tableData.cells, tableData, li,
										postBlockCellDataIterator.row,
										postBlockCellDataIterator.column,
										numRow,
										destTable
												.getRow(numRow).getCellCount(),
										false, isRowOrder, false, false);
							}
						}

					}
				}

				// Row/Column order has taken care of copy/paste.
				if (!isRowOrder && !forEachToTheRight) {

					int destStartRow = destCurrentRow,
							startRow = srcForEachRow, endRow = endTagIterPos.row;
					boolean endForEachIsIgnored = tableData.isIgnored(endRow, endTagIterPos.column);
					// The height counts the foreach rows inclusively: start 2 and end 4 give 3. If
					// the end tag's cell is ignored, its row is not copied, giving 2.
					int rowHeight = (endRow - startRow) + 1;

					if (endForEachIsIgnored) {
						rowHeight--;
					}

					int destEndRow = destStartRow + rowHeight - 1;

					// This is the number of rows missing below the table. With destStartRow 5 and
					// height 3, destEndRow is 7; a table of 6 rows (last index 5) gives 2 rows to
					// add. A zero or negative value adds nothing.
					int rowsBehind = destEndRow - (destTable.getRowCount() - 1);

					for (int i = 0; i < rowsBehind; i++) {
						addSourceRow(srcTable, startRow);
					}

					// If this is the last column, no new cell will be created in the table, so we have to expand the last cell.
					int lastRowIdx = destTable.getRowCount() - 1;
					if (destTable.getRow(lastRowIdx).getCellCount() < startTagIterPos.column) {
						expandTableCell(tableData.cells, tableData, li, endTagIterPos.row, startTagIterPos.column - 1, destTable.getRowCount() - 1,
								startTagIterPos.column - 1, isBlock, isRowOrder, true, false);
					}

					// When the rows were grown past the current row, the returned position
					// restarts at column 0 of the last row.
					if (lastRowIdx > destCurrentRow) {
						destCurrentColumn = 0;
					}

					destCurrentRow = lastRowIdx;
				}

				tableIter.row = srcPostBlockEndRow;
				tableIter.column = srcPostBlockEndColumn;

				endForEachCellDataIterator = tableIter;
				tableData.blockLevel--;
			}

			return new ContinueData(
					endForEachCellDataIterator, cellDocIterator,
					destCurrentRow, destCurrentColumn);
		}

		//copy column order once
		if (tag.isColumnOrder()) {
			// Only the columns left of the foreach are copied, and never more than the destination
			// row holds. With the foreach in column 3 and a 2-cell row, 2 columns are copied.
			int numIterations = Math.min(srcForEachColumn,
					destTable.getRow(destCurrentRow).getCellCount());
			cellCopier.reset();
			for (int i = 0; i < numIterations; i++)
				cellCopier.copyColumn(tableData.cells[srcForEachRow][i].cell,
						destTable.getRow(destCurrentRow).getCell(i));
		}

		while (itNode.hasNext()) {
			DataSourceNode node = (DataSourceNode) itNode.next();

			nodeCount++;

			// Each node is pushed before its cell is copied and processed, and popped once that
			// node is done. Tags evaluated inside the cell therefore see this node.
			this.dataContext.pushNode(node, tag.getDatasource());
			cellCopier.copyCell(tableData.cells[srcForEachRow][srcForEachColumn].cell,
					destTable.getRow(destCurrentRow).getCell(destCurrentColumn),
					isFirstPass);
			// set to the detail text style.
			if (!isRowOrder)
				cellCopier.setDetailStyle();
			// Every copy after the first gets the paragraph and character style captured on the
			// first pass. That style is still present even where no other content sets it.
			if (!isFirstPass && !isRowOrder && forEachPrevChar != null
					&& forEachPrevPara != null) {
				runStack.getCurrentRun().setChar(forEachPrevChar);
				runStack.getCurrentRun().setPara(forEachPrevPara);
			}
			// When the foreach and its end tag share one cell, only that cell's elements are
			// processed for each node. The cell walk below is skipped, and no new destination
			// cells are created.
			if ((srcForEachRow == endTagIterPos.row)
					&& (srcForEachColumn == endTagIterPos.column)) {
				// The foreach and its end tag share one cell.
				DocIterator firstCellIter = startOfForEachIter.copy();
				while (firstCellIter.hasNext()) {
					net.evsavo.document.element.Element elem = firstCellIter
							.peek();
					if (elem instanceof ForEachTag) {
						// A nested foreach in a different table needs its own table data, because
						// the cell iterator of this table does not apply to it.
						if (areDistinctTables(li.getTable(), firstCellIter.getTable())) {
							// cellIterator cant be reused for last table
							TableData innerTableData = new TableData(
									firstCellIter.getTable());
							firstCellIter = expandForEachTable(
									(ForEachTag) elem, firstCellIter, innerTableData, true).getDocIterator();

						} else {
							// its possible to use same celliterator
							ContinueData continueData = expandTable(li,
									tableIter, firstCellIter, tableData, false);
							firstCellIter = continueData.docIterator;
						}
					} else if (elem instanceof EndForEachTag) {
						firstCellIter.nextElement();
						endOfForEachDocIterator = firstCellIter.copy();
						endOfForEachCellDataIterator = tableIter;
						break;
					} else {
						firstCellIter.nextElement();
						if (!tableData.isIgnored(tableIter.row,
								tableIter.column))
							firstCellIter = elem
									.accept(this, firstCellIter, 0);
					}
				}
				this.dataContext.popNode();
				node.close();
				if (isRowOrder) {
					cellCopier.finishCopy();
				}
				continue;
			}
			flushPendingText();
			// Only the first node reuses the existing destination cell. Every later node creates a
			// new cell or row.
			if (isFirstPass) {
				isFirstPass = false;
				// The row above is captured once, so the vertical merge of its last cell can be
				// fitted to the node count after the last node.
				rowAbove = destCurrentRow > 0 ? destTable
						.getRow(destCurrentRow - 1) : null;

				if (!isRowOrder) {
					// we make a copy of these to put on every copy of the detail
					// row so text style will be there even if it runs for 0 rows.
					forEachPrevChar = runStack.getCurrentRun().getChar();
					forEachPrevPara = runStack.getCurrentRun().getPara();
				}
			} else {
				if (isRowOrder) {
					if (!isBlock) {
						// Filling stops at once if the cell left of the current one is
						// horizontally merged. Otherwise the remaining cells of the source row are
						// copied, up to the source row's last cell index.
						boolean inHorzMerge = (destCurrentColumn > 0) ? destTable.getRow(destCurrentRow).getCell(destCurrentColumn - 1).isHorzMerged() : false;
						int numCellsInRow = (tableData.cellsInRow[tableIter.startRow]) - 1;
						int numCellsInRowOld = tableIter.endColumn;

						while (!inHorzMerge && ++destCurrentColumn <= numCellsInRow) {

							expandTableCell(tableData.cells, tableData, li, tableIter.startRow, destCurrentColumn,
									destCurrentRow, destCurrentColumn, false, true, false, false);

							// The source column is clamped to the last cell of the foreach row,
							// because destination columns can run past the source row's width.
							ElementCell srcCell = tableData.cells[srcForEachRow][Math.min(destCurrentColumn, tableData.cells[srcForEachRow].length - 1)].cell;
							// Copy paragraph and character from source cell.
							ElementPara paraToAdd = srcCell.getFirstPara();
							ElementChar charToAdd = paraToAdd != null ? paraToAdd.getFirstChar() : null;

							if (paraToAdd != null && charToAdd != null) {
								ElementPara paraToAddCopy = paraToAdd.copy(1, 0);
								ElementChar charToAddCopy = charToAdd.copy(3, 0);

								body.addPara(paraToAddCopy);
								body.addChar(charToAddCopy);

								this.runStack.getCurrentRun().setPara(paraToAddCopy);
								this.runStack.getCurrentRun().setChar(charToAddCopy);
							}
						}
					}

					// After a nested expansion, the next node starts on the row below that
					// expansion's last row, not merely on the row below the previous copy.
					if (previousTCD != null) {
						destCurrentRow = previousTCD.row + 1;
					} else {
						destCurrentRow++;
					}

					destCurrentColumn = destForEachColumn;

					// A source row is appended only when the next row is past the table's end and
					// the source row is not excluded. Pending hidden rows are removed first, so
					// they do not sit between the copies.
					if (destCurrentRow >= destTable.getRowCount() &&
							!tableData.isRowExcluded(tableIter.row)) {
						if (deleteRowPending) {
							removeHiddenRows(body.getTable().getFirstRow());
							deleteRowPending = false;
						}

						addSourceRow(srcTable, srcForEachRow);
					}
				} else {
					// Outside row order, each node appends a cell at the end of the foreach row.
					destCurrentRow = destForEachRow;
					destCurrentColumn = destTable.getRow(destCurrentRow).getCellCount();
				}
				if (!tableData.isIgnored(tableIter.row, tableIter.column)) {
					expandTableCell(tableData.cells, tableData, li, srcForEachRow,
							srcForEachColumn, destCurrentRow, destCurrentColumn, isBlock,
							isRowOrder, false, false);
					ElementPara paraToAdd = beginPara.copy(1, 0);
					ElementChar charToAdd = beginChar.copy(3, 0);
					body.addPara(paraToAdd);
					body.addChar(charToAdd);
					this.runStack.getCurrentRun().setPara(paraToAdd);
					this.runStack.getCurrentRun().setChar(charToAdd);
				}
			}

			boolean endIteration = false;
			ContinueData tcd = null;
			net.evsavo.document.DocIterator firstCellIter = startOfForEachIter.copy();
			while (firstCellIter.hasNext()) {
				net.evsavo.document.element.Element elem = firstCellIter.peek();

				if (elem instanceof ForEachTag) {
					// Inner table and current table are distinct.
					if (areDistinctTables(li.getTable(), firstCellIter.getTable())) {
						// Cannot reuse same cell iterator (tableIter).
						TableData innerTableData = new TableData(firstCellIter.getTable());
						firstCellIter = expandForEachTable(
								(ForEachTag) elem, firstCellIter, innerTableData, true).getDocIterator();
					} else {
						// Possible to use same cell iterator (tableIter).
						tcd = expandTable(li, tableIter.copy(), firstCellIter.copy(), tableData, false);

						firstCellIter = tcd.docIterator;
					}
				} else if (!(elem instanceof EndForEachTag)) {
					firstCellIter.nextElement();

					// After a nested expansion, the ignore check uses the cell where that
					// expansion ended, not the foreach cell.
					int endForEachRowIndex = tcd != null ? tcd.cellIterator.row : tableIter.row;
					int endForEachCellIndex = tcd != null ? tcd.cellIterator.column : tableIter.column;
					if (!tableData.isIgnored(endForEachRowIndex, endForEachCellIndex) && this.currentTag == null) {
						firstCellIter = elem.accept(this, firstCellIter, 0);
					}
				} else {
					firstCellIter.nextElement();
					endOfForEachCellDataIterator = tcd.cellIterator;
					endOfForEachDocIterator = firstCellIter.copy();
					endIteration = true;
					break;
				}
			}

			// The foreach cell is marked processed once per node, before the remaining cells are
			// walked.
			tableData.cells[srcForEachRow][srcForEachColumn].processed = true;
			if(isBlock && !isRowOrder){
				// A nested block left a different block level. The cell walk is skipped for this
				// node, and on the last node at level 0 the nested end position becomes this
				// expansion's end.
				boolean blockLevelDiffers = lastBlockLevel != tableData.blockLevel;
				if(blockLevelDiffers && tcd != null){
					if(tableData.blockLevel == 0 && !itNode.hasNext()){
						endOfForEachCellDataIterator = tcd.cellIterator;
						endOfForEachDocIterator = tcd.docIterator;
						break;
					}
					else
						continue;
				}
			}
			
			CellIterator cellIter = tableIter.copy();
			// A block iterator confines the walk to the rectangle from the foreach cell to the end
			// tag's cell. The walk starts at the foreach cell's position.
			if (isBlock) {
				cellIter = new BlockCellIterator(tableIter.cells, tableIter.row, tableIter.column,
						endTagIterPos.row, endTagIterPos.column);
				cellIter.row = tableIter.row;
				cellIter.column = tableIter.column;
			}


			while (cellIter.hasNext() && !endIteration) {
				int oldRow = cellIter.current().row, oldColumn = cellIter.current().column;
				TableCellData currentCellData = cellIter.nextCell();

				int currentRow = currentCellData.row,
						currentColumn = currentCellData.column;

				// Current we are processing top block.
				if (isBlock && !isRowOrder) {
					// If we move to second row, we need to start from the current table column.
					if (destTable.getRowCount() > currentRow && currentColumn < tableIter.column) {
						// Just move it.
						while (cellIter.current().column != tableIter.column)
							currentCellData = cellIter.nextCell();

						currentRow = currentCellData.row;
						currentColumn = currentCellData.column;
					}
				}

				
				/**
				Drop the current if tag when its matching end-if sits in an earlier cell of this row.
				*/
				if (isBlock && this.currentTag != null) {
					for (int i = 0; i < currentColumn; i++) {
						TableCellData tempTCD = tableData.cells[currentRow][i];
						DocIterator cellContentsIter = new DocIterator(tempTCD.elements);
						while (cellContentsIter.hasNext()) {
							Element elem = cellContentsIter.nextElement();
							if ((elem instanceof EndIfTag)
									&& ((EndIfTag) elem).getLevel() == this.currentTag.getLevel()) {
								this.currentTag = null;
								i = currentColumn;
								break;
							}
						}
					}
				}
				currentCellData.processed = true;

				/**
				 * When we detect a column order foreach we look back and ignore any individual foreach coming before the last cell of it's row. This fix issues
				 * with horizontal merged cell and tables.
				 */
				boolean inColumnForeach = false;
				for (int i = 0; i < openIterators.size(); i++) {
					if (openIterators.get(i).getTag().isColumnOrder()) {
						inColumnForeach = true;
						break;
					}					
				}

				boolean inForeachRow = currentRow >= startTagIterPos.row && currentRow <= endTagIterPos.row;
				// A null cellsInRow never allows skipping. Otherwise the cell is past the last
				// relevant cell of its row when its column is at or beyond that count.
				boolean alreadyProcessedLastRelevantCellInRow = tableData.cellsInRow != null && tableData.cellsInRow[currentRow] <= currentColumn;

				//enumerate through column headers # of times of columns
				boolean canSkipAddingCells = inColumnForeach && inForeachRow && alreadyProcessedLastRelevantCellInRow && header.hasColumnHeaders();
				
				if (!tableData.isIgnored(cellIter.row, cellIter.column) && this.currentTag == null && !canSkipAddingCells) {
					// The destination position moves by the same offset as the source. Going from
					// source row 3 to row 4 moves the destination down by one row.
					int rowOffset = currentRow - oldRow;

					destCurrentRow += rowOffset;

					int columnOffset = currentColumn - oldColumn;
					destCurrentColumn += columnOffset;

					// On a new row, the column restarts at the source column, unless the expansion
					// started on a cell that already exists in the destination.
					if (rowOffset > 0 && !startOnExistingCell) {
						destCurrentColumn = currentColumn;
					}
				}

				// Row order complement column order to process additional rows.
				if (!isRowOrder && destTable.getRowCount() > destCurrentRow && destTable.getRow(destCurrentRow).getCellCount() <= destCurrentColumn && this.currentTag == null) {
					destCurrentColumn = destTable.getRow(destCurrentRow).getCellCount();
				}

				boolean containEndForEach = currentRow == endTagIterPos.row
						&& currentColumn == endTagIterPos.column;

				// Both tests hold only after the first node of a column-order foreach.
				boolean beforeStartForeachTrueColumn = (inColumnForeach
						&& currentColumn < srcForEachTrueColumn && !itNode.isFirst());

				boolean beforeStartForeachColumn = (inColumnForeach
						&& currentColumn < srcForEachColumn && !itNode.isFirst());

				// When the true column and the plain column disagree, horizontal merges before the
				// foreach are counted. With 1 merged cell, column 2 counts as 3 when compared with
				// a true column of 3.
				if (beforeStartForeachTrueColumn != beforeStartForeachColumn) {
					int numHorzMergedBefore = srcTable.getRow(currentRow).getHorzMergedBefore(srcForEachTrueColumn);

					beforeStartForeachTrueColumn = (inColumnForeach
							&& currentColumn + numHorzMergedBefore < srcForEachTrueColumn && !itNode.isFirst());
				}

				if (!tableData.isRowExcluded(cellIter.row) && this.currentTag == null && !canSkipAddingCells) {

					boolean addedNewRow = false;

					// A destination row is added from the matching source row only when the
					// position has run past the table's last row.
					if (destCurrentRow >= destTable.getRowCount()) {
						addSourceRow(srcTable, currentRow);
					}

					if (!tableData.isCellExcluded(cellIter.row, cellIter.column) && !beforeStartForeachTrueColumn) {
						expandTableCell(tableData.cells, tableData, li, currentRow, currentColumn,
								destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false, true);

					}
				}

				boolean sameCellInnerForeach = false;

				if (containEndForEach) {

					net.evsavo.document.DocIterator lastCellIter = new net.evsavo.document.DocIterator(
							tableData.cells[currentCellData.row][currentCellData.column].elements);

					while (lastCellIter.hasNext()) {
						net.evsavo.document.element.Element elem = lastCellIter.nextElement();

						// While an if tag skips content, only its matching end-if is applied.
						if (this.currentTag != null && (pendingDepth > -1 || elem.getType() != 6 && elem.getType() != 3)) {
							if (elem instanceof EndIfTag) {
								EndIfTag endIf = (EndIfTag) elem;
								if (this.currentTag.getLevel() == endIf.getLevel()) {
									applySkippedCell(currentRow, currentColumn, destCurrentRow, tableData);
								}
							}
							continue;
						} else if (elem instanceof EndForEachTag) {
							endOfForEachDocIterator = lastCellIter.copy();
							endOfForEachCellDataIterator = cellIter.copy();
							endIteration = true;
							
							// In row order, if the foreach column of the final row is vertically
							// merged, the merge is stretched over the rows produced.
							if ((tag.isRowOrder() && destTable.getRow(destCurrentRow).getCellCount() > srcForEachColumn && destTable.getRow(destCurrentRow).getCell(srcForEachColumn).isVertMerged())) {
								mergeVerticalCells(destTable, srcForEachRow, srcForEachColumn, destCurrentRow, currentCellData);
							}
							
							// Rows are marked for deletion only when output was suppressed and the
							// end tag follows an end-if.
							if (suppressOutput && isPrecededByEndIf((EndForEachTag)elem)) {
								deleteRowPending = isRowDeletionScope((EndForEachTag)elem);
							}
							
							suppressOutput = false;
							
							break;
						} else {
							
							boolean ignore = true;
							// An end-if matching the open if on the run stack is always applied,
							// even in an ignored cell, so the if is closed.
							if(elem instanceof EndIfTag && runStack.getCurrentRun().getTopTagState().getTag() instanceof IfTag){
								IfTag ifTag = (IfTag) runStack.getCurrentRun().getTopTagState().getTag();
								EndIfTag endIfTag = (EndIfTag) elem;
								if(ifTag.getLevel() == endIfTag.getLevel())
									ignore = false;
								else
									ignore = tableData.isIgnored(cellIter.row, cellIter.column);
							}
							else
								ignore = tableData.isIgnored(cellIter.row, cellIter.column);
							
							if (!ignore) {
								lastCellIter = elem.accept(this, lastCellIter, 0);
							}
						}

					}

				} else {
					/**
					Here we look at the document cells, that is, evaluate any code inside the cells.
					*/
					ContinueData continueData = new ContinueData(
							tableIter, null, -1, -1);

					net.evsavo.document.DocIterator liSub = new net.evsavo.document.DocIterator(
							tableData.cells[currentRow][currentColumn].elements);

					while (liSub.hasNext()) {
						net.evsavo.document.element.Element nextElem = liSub.peek();

						/**
						 * While an if tag skips content the rest of this cell is passed over; only its matching
						 * end-if is applied.
						 */
						if (this.currentTag != null) {
							liSub.nextElement();
							if (nextElem instanceof EndIfTag) {
								EndIfTag endIf = (EndIfTag) nextElem;

								if (this.currentTag.getLevel() == endIf
										.getLevel()) {
									applySkippedCell(currentRow,
											currentColumn, destCurrentRow, tableData);

								}
							}
							continue;
						} else if (!(nextElem instanceof ForEachTag)) {
							nextElem = liSub.nextElement();
							if (!tableData.isIgnored(cellIter.row, cellIter.column)) {
								liSub = nextElem.accept(this, liSub, 0);
							}
							
							
							/**
							 * An if tag started skipping: remember where in the body.
							 */
							if (this.currentTag != null) {
								// The body's column index goes into pendingDepth and its row index
								// into depth.
								pendingDepth = this.body.getColumnIndex(this.body.getTableLevel());
								depth = this.body.getRowIndex(this.body.getTableLevel());
							}
							continue;
						}
						ForEachTag innerFet = (ForEachTag) nextElem;

						int currentCellDataIteratorRow = cellIter.row;
						int currentCellDataIteratorColumn = cellIter.column;

						// The nested expansion gets a fresh iterator already advanced onto the
						// current cell, so this walk's own iterator is not moved.
						CellIterator itr = new CellIterator(tableData.cells, currentRow, currentColumn, -1, -1);
						itr.nextCell();

						continueData = expandTable(li, itr, liSub, tableData, false);

						int cellIteratorRowAfterExpansion = continueData.cellIterator.row;
						int cellIteratorColumnAfterExpansion = continueData.cellIterator.column;

						// When the nested foreach ended in the same cell, the outer position is
						// kept.
						if (currentCellDataIteratorRow == cellIteratorRowAfterExpansion && currentCellDataIteratorColumn == cellIteratorColumnAfterExpansion) {
							sameCellInnerForeach = true;
						}

						// A nested foreach with an irregular step continues from where it ended,
						// even when that is the same cell.
						if (innerFet.containsIrregularStep()) {
							cellIter = continueData.cellIterator;
						}
						break;
					}

					CellIterator newEndOfForEachCellDataIterator = continueData.cellIterator;
					DocIterator endForEachIter = continueData.docIterator;

					if (endForEachIter != null) {
						if (!sameCellInnerForeach) {
							cellIter = newEndOfForEachCellDataIterator;
							destCurrentRow = continueData.row;
							destCurrentColumn = continueData.column;
						}

						net.evsavo.document.DocIterator lastCellIter = endForEachIter
								.copy();

						while (lastCellIter.hasNext()) {
							net.evsavo.document.element.Element elem = lastCellIter.nextElement();

							if (elem instanceof EndForEachTag) {
								endOfForEachDocIterator = lastCellIter.copy();
								endOfForEachCellDataIterator = cellIter.copy();
								endIteration = true;
								break;
							} else if (!tableData.isIgnored(cellIter.row,
									cellIter.column)) {
								lastCellIter = elem.accept(this, lastCellIter, 0);
							}
						}
					}
				}
			}
			// The node is popped and closed before the merge fitting, so each node stays open only
			// for its own copy.
			this.dataContext.popNode();
			node.close();
			if (isRowOrder)
				cellCopier.popCopy();

			// On the last node of a foreach that is not in row order, fit the vertical merge of the cell above
			// to the number of nodes when the parent foreach expands by columns.
			if (!itNode.hasNext() && !isRowOrder && rowAbove != null) {
				ElementCell cellAbove = rowAbove.getLastCell();
				StackRun stackRun = runStack.getCurrentRun();
				boolean parentColumnExpand = false;
				
				//only check one levels above
				if(stackRun.getTagStates().size() >= 2){
					TagState parentTagState = (TagState)stackRun.getTagStates().get(stackRun.getTagStates().size() - 2);
					Tag parentTag = parentTagState.getTag();
					if(parentTag != null && parentTag instanceof ForEachTag){
						ForEachTag parentForeach = (ForEachTag)parentTag;
						if(parentForeach.isColumnOrder())
							parentColumnExpand = true;
					}
				}
				
				if (parentColumnExpand){
					if(
							cellAbove.getVertMergeCount() > nodeCount ||
									(endTagIterPos.absoluteRow - startTagIterPos.absoluteRow) == (cellAbove.getVertMergeCount() - 1))
						cellAbove.setVertMergeCount(nodeCount);
				}
			}

			previousTCD = tcd;
		}

		// One pop per node plus one. With 3 nodes there are 4 pops.
		if (tag.isColumnOrder()) {
			for (int i = 0; i <= nodeCount; i++)
				cellCopier.popCopy();
		}
		runStack.pop();
		closeIterator(itNode);

		// Reaching here without an end position means no node reached the end tag, for example
		// when all cells were skipped.
		if (endOfForEachDocIterator == null || endOfForEachCellDataIterator == null)
			throw new TagException(13,
					"Expected </wr:foreach> iterator for table expansion not found.", tag);

		// At the outermost block, destination rows from the foreach row down are padded to the
		// foreach row's length. Block cells are reused cyclically at offsets from the block's
		// start column.
		if (isBlock && tableData.blockLevel == 1) {
			CellIterator cellIter = new BlockCellIterator(tableIter.cells,
					tableIter.row, tableIter.column, endTagIterPos.row,
					endTagIterPos.column);
			int startRowLength = destTable.getRow(destForEachRow).getCellCount();

			for (int numRow = destForEachRow; numRow < destTable.getRowCount(); numRow++) {
				while (destTable.getRow(numRow).getCellCount() < startRowLength) {

					if (!cellIter.hasNext()) {
						cellIter.reset();
					}

					cellIter.nextCell();
					expandTableCell(tableData.cells, tableData, li, cellIter.row,
							cellIter.column, numRow, destForEachColumn
									+ cellIter.column - cellIter.startColumn,
							false, isRowOrder, false, false);
				}
			}
		}

		if (isBlock) {

			// When the end tag is followed by a paragraph and the body lost its last paragraph,
			// that paragraph is put back. Otherwise the removal stands.
			if (endOfForEachDocIterator.getCurrent() instanceof ElementPara
					&& !(this.body.getLastElement() instanceof ElementPara)
					&& this.body.getRemovedElement() instanceof ElementPara) {
				this.body.restoreElement(this.body.getRemovedElement());// put the removed paragraph back in its place.
				this.body.setParaRemoved(false);
			} else {
				this.body.setParaRemoved(true);
			}

			while (endOfForEachDocIterator.hasNext()) {
				net.evsavo.document.element.Element elem = endOfForEachDocIterator
						.nextElement();

				if (elem instanceof ElementPara && this.body.isParaPending())
					this.body.closePara();

				// Do not filter the EndIf tag in case something is excluded by filter.
				if (elem instanceof EndIfTag || !tableData.isIgnored(tableIter.row, tableIter.column)) {
					endOfForEachDocIterator = elem.accept(this, endOfForEachDocIterator, 0);
				}
			}

			int srcPostBlockStartRow = srcForEachRow;
			int srcPostBlockStartColumn = endTagIterPos.column + 1;
			int srcPostBlockEndRow = endTagIterPos.row;
			int srcPostBlockEndColumn = tableData.cells[endTagIterPos.row].length - 1;

			int destPostBlockCurrentRow;

			// Only run through rows with source columns == endForEachColumn+1.
			int columnEndCheck = tableData.cells[srcForEachRow].length;

			// Under a parent foreach that breaks by sheet, only the columns filled by the expanded block are processed.
			boolean parentForeachTagIsSheetBreak = (runStack.getParentTagState() != null && runStack
					.getParentTagState().getTag() instanceof ForEachTag && runStack
					.getParentTagState().getTag().getAttribute("break")
					.equals("sheet"));

			// Under a sheet-break parent, only the columns filled by the copies count. Start 1 and
			// end 2 give width 2; with 3 nodes the last column is 1 + 6 - 1 = 6, capped at the row
			// length.
			if (!isRowOrder && parentForeachTagIsSheetBreak) {
				int width = endTagIterPos.column - startTagIterPos.column + 1;
				int numNodes = itNode.getCount();
				columnEndCheck = Math.min(startTagIterPos.column + (width * numNodes) - 1, columnEndCheck);
			}

			if (srcPostBlockStartColumn < columnEndCheck && !finishedFlag) {

				destPostBlockCurrentRow = destForEachRow;

				CellIterator postBlockCellDataIterator = new BlockCellIterator(
						tableData.cells, srcPostBlockStartRow, srcPostBlockStartColumn,
						srcPostBlockEndRow, srcPostBlockEndColumn);

				if (postBlockCellDataIterator.hasNext()) {
					TableCellData postBlockCellData = postBlockCellDataIterator.nextCell();

					expandTableCell(tableData.cells, tableData, li, postBlockCellDataIterator.row,
							postBlockCellDataIterator.column, destPostBlockCurrentRow,
							destTable.getRow(destPostBlockCurrentRow).getCellCount(), isBlock,
							isRowOrder, false, false);

					net.evsavo.document.DocIterator liSub = new net.evsavo.document.DocIterator(
							tableData.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].elements);
					while (liSub.hasNext()) {
						net.evsavo.document.element.Element nextElem = liSub.peek();

						if (!(nextElem instanceof ForEachTag)) {
							liSub.nextElement();
							if (!tableData.isIgnored(postBlockCellDataIterator.row,
									postBlockCellDataIterator.column))
								liSub = nextElem.accept(this, liSub, 0);
							continue;
						}
						ContinueData continueData = expandTable(
								li, postBlockCellDataIterator, liSub, tableData, false);
						if (continueData.row > destCurrentRow) {
							destCurrentRow = continueData.row;
							destCurrentColumn = continueData.column;
						}
						break;
					}

					postBlockCellData.processed = true;
				}

				while (postBlockCellDataIterator.hasNext()) {

					int oldRow = postBlockCellDataIterator.current().row;
					TableCellData postBlockCellData = postBlockCellDataIterator.nextCell();
					int currentRow = postBlockCellData.row;

					if (oldRow != currentRow) {
						if (destPostBlockCurrentRow < destTable.getRowCount() - 1)
							destPostBlockCurrentRow++;
						else
							break;
					}

					if (postBlockCellData.processed && srcPostBlockStartRow == destPostBlockCurrentRow) {
						continue;
					}

					expandTableCell(tableData.cells, tableData, li, postBlockCellDataIterator.row,
							postBlockCellDataIterator.column, destPostBlockCurrentRow,
							destTable.getRow(destPostBlockCurrentRow).getCellCount(), true,
							isRowOrder, false, false);

					net.evsavo.document.DocIterator liSub = new net.evsavo.document.DocIterator(
							tableData.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].elements);
					while (liSub.hasNext()) {
						net.evsavo.document.element.Element nextElem = liSub.peek();

						if (nextElem instanceof ForEachTag) {
							ContinueData continueData = expandTable(
									li, postBlockCellDataIterator, liSub,
									tableData, false);
							if (continueData.row > destCurrentRow) {
								destCurrentRow = continueData.row;
								destCurrentColumn = continueData.column;
							}
							break;
						}

						liSub.nextElement();

						if (!tableData.isIgnored(
								postBlockCellDataIterator.row,
								postBlockCellDataIterator.column)
								&& !(tag instanceof net.evsavo.tags.ForEachTag && nextElem instanceof EndForEachTag))
							liSub = nextElem.accept(this, liSub, 0);
					}

					postBlockCellData.processed = true;
				}

				if (!document.getSettings().allowsRaggedRows()) {

					int maxRowLength = destTable.getRow(0).getCellCount();
					for (int numRow = 1; numRow < destTable
							.getRowCount(); numRow++) {
						while (destTable.getRow(numRow).getColumnCount() < maxRowLength) {

							if (!postBlockCellDataIterator.hasNext()) {
								postBlockCellDataIterator.reset();
							}

							postBlockCellDataIterator.nextCell();
							expandTableCell(tableData.cells, tableData, li,
									postBlockCellDataIterator.row,
									postBlockCellDataIterator.column,
									numRow,
									destTable.getRow(numRow).getCellCount(),
									false, isRowOrder, false, false);
						}
					}

				}

			}
			// The returned source position is the last cell of the end tag's row, so the caller
			// resumes after the block.
			tableIter.row = srcPostBlockEndRow;
			tableIter.column = srcPostBlockEndColumn;

			endOfForEachCellDataIterator = tableIter;
		}

		if (isBlock) {
			tableData.blockLevel--;
		}
		// After a nested expansion, the returned row is the last row that expansion reached.
		if (previousTCD != null) {
			destCurrentRow = previousTCD.row;
		}
		return new ContinueData(
				endOfForEachCellDataIterator, endOfForEachDocIterator,
				destCurrentRow, destCurrentColumn);
	}

	
}
