package net.evsavo.xmlreport;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.pagelayout.TableSplitter;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.xsnv.TableFlags;
import net.evsavo.xmlreport.xsnv.TagState;
import net.evsavo.xmlreport.xsnv.TagStateStack;
import net.evsavo.xmlreport.xsnv.tableexpansion.CellData;
import net.evsavo.xmlreport.xsnv.tableexpansion.CellIterator;
import net.evsavo.xmlreport.xsnv.tableexpansion.ContinueData;
import net.evsavo.xmlreport.xsnv.tableexpansion.TableCellData;

/**
 * Processes the tags in the document template with the data from the data source, producing the
 * final document.
 */
public class TemplateProcessor implements ProcessContext {

	/** class logger */
	private static final ClassLogger LOG = ClassLogger.getLogger(TemplateProcessor.class);

	/** current report we are generating. */
	private ProcessReport report;

	/** current locale */
	private Locale locale;

	/** set when hidden rows of the expanded table are waiting to be removed. */
	private boolean deleteRowPending;

	/*
	 * set true while skipping the content of an if tag that evaluated false in a table.
	 */
	private boolean repeatRow = false;
	/*
	 * level of the if tag that set repeatRow
	 */
	private int nestingDepth = 0;

	/*
	 * set skipCase true if we are skipping a case for a for loop going through a table
	 */
	private boolean skipCase = false;
	/*
	 * set inSwitch true if we are currently processing a switch in a for loop going through a table
	 */
	private boolean inSwitch = false;

	/*
	 * current header info being processed.
	 */
	private DocHeader header;
	/** DocBody the output is written to. */
	private DocBody body;
	/** level set on tables copied into the output. */
	private int nestingLevel = 0;
	/** children DocIterator that we currently have open. */
	private List<DataSourceIterator> openIterators = new java.util.ArrayList<DataSourceIterator>();
	/** items to update in all user defined tags */
	UdtUpdate[] udtUpdates;
	/** set when processing is finished; the fallback iterator is then used for the source table. */
	private boolean finishedFlag = false;

	/**
	 * Iterator used to get the source table once processing is finished.
	 */
	private DocIterator fallbackIterator = null;

	/**
	 * These are the start tags for the for-eaches that are in the current set of nested loops.
	 */
	private Set<BaseTag> forEachStartTags = new HashSet<BaseTag>();

	/** the data we are processing. */
	public DataContext dataContext;

	/** expansion counter. */
	public int expansionCount = 0;

	/** section currently written to. */
	public ElementSection currentSection;

	/** stack of the open sections. */
	private Stack<ElementSection> sectionStack = new Stack<>();

	/** format used for date values. */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	/** lists of imports. */
	public List<List<ImportInfo>> importLists = new ArrayList<>();

	/** stack of the tag states being processed. */
	public TagStateStack runStack = new TagStateStack();

	/** values of the switch tags waiting for their matching case. */
	private Stack<Object> caseValues = new Stack<>();

	/**
	 * A cell that starts a vertical merge in a table expansion.
	 */
	private static class VerticalMerge {
		/** Cell that starts the vertical merge. */
		ElementCell cell;
		/** Row index (0 based) of the first row of the vertical merge. */
		int rowIndex;

		/** Build a vertical merge object.
		 * @param firstVertParent cell in the first row of the vertical merge.
		 * @param firstVertRowIndex the row index (0 based) for the first row of the vertical merge. */
		public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
			cell = firstVertParent;
			rowIndex = firstVertRowIndex;
		}

		/** whether the vertical merge has an associated cell */
		public boolean hasCell() {
			return cell != null;
		}
		/** clears the merge of a cell that merges less than 2 rows and drops the cell. */
		public void release() {
			// A merge spanning fewer than 2 rows merges nothing, so it is cleared before the cell
			// is dropped.
			if (cell != null && cell.getMergeCount() < 2)
				cell.clearMerge();
			cell = null;
		}
	}

	/** Hold indices of the current table in the doc body. */
	private static class TableBounds {
		/** start doc body index of table */
		private int startIndex = -1;
		/** end doc body index of table */
		private int endIndex = -1;

		/**
		 * Reads the indices of the current table from the doc body, if there is a table.
		 */
		public TableBounds(DocBody body) {
			// With no current table both indices stay -1.
			ElementTable table = body.getTable();
			if (table != null) {
				int level = table.getNestLevel();
				startIndex = body.getStartIndex(level);
				endIndex = body.getCellIndex(level);
			}
		}

		/** start doc body index of table */
		public int getStartIndex() {
			return startIndex;
		}

		/** end doc body index of table */
		public int getEndIndex() {
			return endIndex;
		}
	}

	/**
	 * A pair of para and char elements.
	 */
	private static class ParaCharPair {
		/** para element */
		ElementPara para = null;
		/** char element */
		ElementChar character = null;
	}

	// This represents the state of a link
	public static enum LinkState {
		LINK_NONE,
		LINK_GOOD,
		LINK_EMPTY;

		/** Provides the list of link state types.
		 *
		 * @return values.
		 */
		public static LinkState[] copyValues() {
			return values().clone();
		}

		/** Returns the enumeration value with the specified name.
		 * @return value.
		 */
		public static LinkState fromName(String name) {
			return Enum.valueOf(LinkState.class, name);
		}
	}

	/**
	 * returns true if newElem is the EOSection for the current (most inner) section.
	 * @param newElem element to check
	 * @return true if newElem is the EOSection for the current (most inner) section.
	 */
	private boolean isClosingCurrentSection(Element newElem) {
		// Only sections of kind 1 are matched, and only the innermost open section; an end for an
		// outer section gives false.
		return newElem instanceof ElementSectionEnd && ((ElementSectionEnd) newElem).getSection().getKind() == 1
				&& ((ElementSectionEnd) newElem).getSection() == sectionStack.peek();
	}

	/**
	 * Copy the table, the header rows and the current row.
	 * @param li iterator over the template.
	 * @param tableOn current table we are processing.
	 * @param rowOn current row we are processing.
	 * @param cellOn current cell we are processing.
	 * @param paraOn current para we are processing.
	 * @param rowIndTableSB number of header rows to copy
	 */
	private void copyTableHeaderAndRow(DocIterator li, ElementTable tableOn, ElementRow rowOn, ElementCell cellOn, ElementPara paraOn,
			int rowIndTableSB) {
		// copy the table to the output.
		final ElementTable newTable = tableOn.copy(1, 0);
		newTable.setLevel(this.nestingLevel);
		body.add((Element) newTable);

		// Header rows 0 to rowIndTableSB-1 are copied with their full cell content; the current
		// row gets only its cell and para, which processing fills.
		for (int rsb = 0; rsb < rowIndTableSB; rsb++) {
			ElementRow hdrRowOn = tableOn.getRow(rsb);
			final ElementRow newHdrRow = hdrRowOn.copy(1, 0);
			body.add(newHdrRow);
			for (int ci = 0; ci < hdrRowOn.getCellCount(); ci++) {
				final ElementCell hdrCellOn = hdrRowOn.getCell(ci);
				final ElementCell newHdrCell = copyCellWithParent(li, hdrCellOn, false);
				body.add(newHdrCell);
				final DocIterator hdrCellBody = new DocIterator(hdrCellOn.getContent());
				while (hdrCellBody.hasNext()) {
					final Element e = hdrCellBody.advance();
					body.add(e.duplicate(1, 0));
				}
			}
		}
		final ElementRow newRow = rowOn.copy(1, 0);
		body.add(newRow);
		final ElementCell newCell = copyCellWithParent(li, cellOn, false);
		body.add(newCell);
		final ElementPara newTablePara = paraOn.copy(1, 0);
		body.add(newTablePara);
	}

	/**
	 * When inside a legacy for-each, pops the tag states above the innermost for-each that belong to the table li is in.
	 * @param li iterator over the template
	 */
	private void handleIterator(DocIterator li) {
		// Check if we are in a for loop that is a legacy tag and return if not.
		ArrayList<TagState> tsList = runStack.current().getTagStates();
		// Popping happens only inside a legacy for-each; other loops keep their tag states.
		boolean betweenForEach = false;
		for (TagState ts : tsList) {
			BaseTag tag = ts.getTag();
			if (ForEachTag.isForEachTag(tag.getXmlType())
					&& ((ForEachTag)tag).isLegacy()) {
				betweenForEach = true;
				break;
			}
		}
		if (!betweenForEach)
			return;
		// Tag states are popped from the top until a for-each, an empty stack or a tag outside
		// this table is reached.
		for (;;) {
			// stop at the first for-each tag
			TagState ts = runStack.peek();
			if (ts == null)
				return;
			BaseTag tag = ts.getTag();
			if (ForEachTag.isForEachTag(tag.getXmlType()))
				return;

			// stop if the tag is not in the same table
			ElementTable table = (ElementTable)tag.getParentOfType(15);
			if (table == null || (table != li.getTable()))
				return;

			runStack.pop();
		}
	}

	/** Returns the cellRange for the specified worksheet in the specified docBody if any.
	 *
	 * @param wks to obtain range for.
	 * @param dest to obtain range from.
	 * @return cellRange.
	 */
	private ElementWorksheet.CellRange cellRangeFor(ElementWorksheet wks, DocBody dest) {
		if (wks != null) {
			// get the doc body state for the current table, e.g. row index, cell index
			int level = dest.getTable().getNestLevel();
			// The row index is one less than the body's, since the body has already moved past the
			// current row.
			int rowIndex = dest.getRowIndex(level) - 1;
			int cellIndex = dest.getCellIndex(level);
			return new ElementWorksheet.CellRange(rowIndex, cellIndex);
		}
		return null;
	}

	/** Is true iff specified element or an ancestor is a char or paragraph w/ imported style
	 *
	 * @param elem to test.
	 * @return true iff has.
	 */
	private static boolean hasImportedStyle(Element elem) {
		// Every ancestor is checked, so an imported style on an outer paragraph also counts.
		boolean styleSetFromImport = false;
		while (elem != null) {
			switch (elem.getType()) {
				case 3: {
					styleSetFromImport |= ((ElementChar) elem).isStyleImported();
					break;
				}
				case 6: {
					styleSetFromImport |= ((ElementPara) elem).isStyleImported();
					break;
				}
			}
			elem = elem.getParent();
		}
		return styleSetFromImport;
	}

	/** Gets the last element we put in the document (if any), and applies to it the difference of the existing element as explicit
	 * settings.
	 *
	 * @param existingElem The element in the data source.
	 * @param destBody to apply difference to.
	 * @param masterTheme target (template).
	 * @param childTheme data source.
	 */
	public static void applyExplicitDiff(final Element existingElem, DocBody destBody, Theme masterTheme, Theme childTheme) {
		if (existingElem instanceof ElementPsuedoEnd)
			return;
		Element insertedElement = destBody.getLastInserted();
		// do nothing if the last one does not match
		if (insertedElement == null || existingElem.getClass() != insertedElement.getClass())
			return;
		// do nothing if the style was imported
		if (hasImportedStyle(existingElem))
			return;
		// copy the explicit atts change
		insertedElement.setDiffAsExplicit(existingElem);
		// The theme diff is applied only when the two themes are different objects.
		if (masterTheme != childTheme)
			// copy the style change
			insertedElement.setThemeDiffAsExplicit(childTheme, masterTheme);
	}

	/** Closes the for loop iterator if any, processes the tag and ends the table body if we have left the table.
	 *
	 * @param itNode for loop
	 * @param tag start tag being processed
	 * @param it iterator over the template.
	 * @return it.
	 */
	private DocIterator advanceTagIteration(DataSourceIterator itNode, BaseTag tag, DocIterator it, boolean removed)
			throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException,
			TableForEachExpansionHandlerException {
		if (itNode != null)
			closeIterator(itNode);

		ElementTable table = body.getTable();
		skipRemovedBlock(tag, it, removed);
		// check to see if we are ending the body of the table.
		if ((!body.isInTable()) && table != null && table.bodyOpen)
			table.endBody();

		// Element type 35 at the template position with no current output element marks an end as
		// pending.
		if (body.getCurrentElement() == null && it.current().getType() == 35)
			body.setEndPending(true);
		return it;
	}

	/**
	 * Evaluates the select or value and returns the formatted text.
	 *
	 * @param select to evaluate.
	 * @param datasource for evaluation.
	 * @param isSelect true when evaluating a select, false for a value
	 * @return the computed value (formatted).
	 */
	private String evaluateOutValue(String select, String datasource, boolean isSelect) throws DataSourceException {
		// An empty select gives an empty string without calling the provider.
		if (select.length() == 0)
			return "";
		Map<String, String> map = new HashMap<String, String>();
		if (isSelect)
			map.put("select", select);
		else
			map.put("value", select);
		if (datasource.length() > 0)
			map.put("datasource", datasource);
		try {
			OutTag tag = new OutTag(map, true, false);

			MacroState wms = acquireMacroState();
			Object value = dataContext.getProvider(datasource).getOut(tag, dataContext.getCurrentNode(), locale, wms);
			// The macro state is released only when getOut returns normally.
			releaseMacroState(wms);

			String val;
			// Dates use the fixed ISO-like pattern, e.g. 2020-01-02T03:04:05.006, not the locale.
			if (value instanceof Date)
				val = dateFormat.format((Date) value);
			else
				val = value.toString();
			if (val != null)
				val = tag.formatText(val, null, locale, false, false).getText();
			return val;
		} catch (TagException te) {
			LOG.error("psuedoOut", te);
			throw new DataSourceException(te.getMessage(), te, 0);
		}
	}

	/**
	 * Expand a forEach table.
	 * @param startTag current ForEachTag we are processing.
	 * @param li iterator in the template
	 * @param tableData Table cell data
	 * @param wholeTable Whether a full table is being expanded
	 */
	private DocIterator expandForEachTable(ForEachTag startTag, DocIterator li, TableCellData tableData, boolean wholeTable)
			throws TableForEachExpansionHandlerException, TagException, DataSourceException, IOException, TemplateParseException,
			OutputLimitationException, InvalidImportException {
		ElementTable destTable;
		CellIterator tableIter;
		ContinueData continueData;
		if (wholeTable) {
			destTable = body.getTable();
			// remove all rows
			destTable.removeRows(0, destTable.getRowCount());
			tableIter = new CellIterator(tableData.cells);
			continueData = new ContinueData(tableIter, null, -1, -1);
		} else {
			destTable = body.getTable();
			int destRow = 0;
			int start = 0;
			BaseTag tagAbove = runStack.peek() != null ? runStack.peek().getTag() : null;
			// A surrounding for-each with break "sheet" keeps writing into the last row, replacing
			// the cell at startColumn instead of dropping the row.
			if (tagAbove != null && tagAbove instanceof ForEachTag && tagAbove.getAttribute("break").equals("sheet")) {
				// We are inside another foreach loop that breaks by sheet, so continue in the last row
				ElementRow currentRow = destTable.getRow(destTable.getRowCount() - 1);
				currentRow.removeCells(tableData.startColumn, 1);
				destRow = destTable.getRowCount() - 1;
				start = tableData.startColumn;
			} else {
				// remove the last row
				destTable.removeRows(destTable.getRowCount() - 1, 1);
				destRow = destTable.getRowCount();
			}
			tableIter = new CellIterator(tableData.cells, tableData.order, start, tableData.cells.length - 1,
					tableData.cells[tableData.cells.length - 1].length - 1);
			continueData = new ContinueData(tableIter, null, destRow, -1);
		}

		if (startTag.isColumnOrder())
			destTable.setColumnOrder(true);
		while (tableIter.hasNext()) {
			continueData = expandTableRow(li, continueData, tableData, startTag.getLevel());
			tableIter = continueData.iterator;
			// Hidden rows are removed only at a row end so cells of a partly built row stay in
			// place.
			if (tableIter.isRowEnd()) {
				if (deleteRowPending)
					removeHiddenRows(body.getTable().getOuterTable());
				deleteRowPending = false;
			}
			if (continueData.exitTag != null)
				// The loop was broken out of
				break;
		}

		if (finishedFlag)
			return li;

		// After a break out of the loop, li moves to the tag matching the exit tag's level and id,
		// then one element past it.
		if (continueData.exitTag != null) {
			// Move li to the tag with the level and id of the end tag we left the table at
			while (li.hasNext()) {
				if ((li.current() instanceof BaseTag)) {
					BaseTag tag = (BaseTag) li.current();
					if (continueData.exitTag.getLevel() == tag.getLevel()
							&& continueData.exitTag.getAttribute("id").equals(tag.getAttribute("id")))
						break;
				}
				li.advance();
			}
			// This moves past that tag
			li.advance();
			return li;
		}
		removeHiddenRows(destTable);
		// Ragged rows are filled only when the header forbids them and the table has a row 0 to
		// measure against.
		if (!header.isRaggedAllowed() && destTable.getRowCount() > 0)
			fillMissingCells(destTable);

		if (header.isSlideShow())
			splitTableIntoSlides(startTag, destTable);
		// end the current paragraph
		if (body.getCurrentElement() instanceof ElementPara)
			body.insert(new ElementParaEnd((ElementPara) body.getCurrentElement()));
		if (body.isInTable())
			body.add(new ElementTableEnd(destTable));
		if (TableFlags.shouldClose(destTable))
			body.closeTable();
		// move li to the end of the table, then up to the level of the destination table
		while (!li.isAtTableEnd())
			li.advance();
		int dstTableDepth = body.getTableDepth();
		while (li.getDepth() > dstTableDepth + 1)
			li.popLevel();
		return li.copy();
	}

	/**
	 * Adds cells to every row that has fewer columns than the first row. Each added cell is horizontally merged like the last cell of the row
	 * above.
	 * @param table
	 */
	private void fillMissingCells(ElementTable table) {
		boolean inCellPara = false;
		// A paragraph open in a cell is closed before cells are added and reopened afterwards.
		if (body.isInTable() && body.getCurrentChar() == null && body.getCurrentElement() instanceof ElementPara) {
			inCellPara = true;
			body.closeCurrent();
		}

		int colsPerRow0 = table.getRow(0).getColumnCount();
		for (int i = 1; i < table.getRowCount(); i++) {
			// add cells to row i
			int colsPerRow;
			// One cell is added per pass until row i has as many columns as row 0.
			while ((colsPerRow = table.getRow(i).getColumnCount()) < colsPerRow0) {
				body.setPosition(i, -1);
				runStack.current().skipTag();
				// horizontally merge the missing cell like the cell in row i - 1.
				int lastColIdx = colsPerRow-1;
				// The new cell copies the horizontal merge of the cell in the row above at the
				// current last column of row i.
				int numHorzMerge = table.getRow(i-1).getCellAtColumn(lastColIdx).getHorzMerge();
				int currentIdx = table.getRow(i).getCellCount()-1;
				ElementCell srcCell = table.getRow(i).getCell(currentIdx);
				ElementCell cell = new ElementCell(srcCell, false, true);
				// Check if this cell is part of a merge, so that the merge parent can be set on the new cell
				if (srcCell.isMerged()) {
					ElementCell mergeParent = srcCell.getMergeParent();
					ElementRow parentRow = mergeParent.getRow();
					// The merge parent moves one cell right in its own row, to stand beside the
					// new cell.
					ElementCell newParent = parentRow.getCell(currentIdx+1);
					cell.setMergeParent(newParent);
				}
				cell.setHorzMerge(numHorzMerge);

				ElementPara para = null;
				// If the source cell starts with a paragraph use a copy of it
				if (srcCell.getContent().size() > 0 && srcCell.getContent().first() instanceof ElementPara)
					para = ((ElementPara)srcCell.getContent().first()).copy(1, 0);
				// Otherwise copy the current paragraph
				if (para == null)
					para = runStack.current().getPara().copy(1, 0);
				// Look to get the char from the paragraph, otherwise copy the current char
				ElementChar chr = null;
				if (para.getRuns().size() > 0 && para.getRuns().first() instanceof ElementChar)
					chr = ((ElementChar)para.getRuns().first()).copy(1, 0);
				if (chr == null)
					chr = runStack.current().getChar().copy(1, 0);
				// Add the char to the paragraph
				para.getRuns().append(chr);
				// Add para to the cell
				cell.getContent().append(para);
				// Add cell to the row
				body.add(cell);
			}
		}
		// If we ended the current paragraph above, reopen the last paragraph
		if (inCellPara) {
			ElementRow lastRow = table.getRow(table.getRowCount() - 1);
			ElementPara lastPara = (ElementPara)lastRow.getLastCell().getContent().last();
			body.insert(lastPara);
		}
	}


	/** Splits the table into a new table in a new section every slideBreakEveryRow rows (plus the header rows), when the for-each has a
	 * numeric break attribute. */
	private void splitTableIntoSlides(ForEachTag startTag, ElementTable destTable) {
		Integer slideBreakEveryRow = parseBreakAttribute(startTag);
		if (slideBreakEveryRow == null)
			return;

		int slideBreakCount = 0;
		if (body.hasRegion(1)) {
			body.getRegion(1).setRow(0);

			// Rows before region 1 starts are treated as header rows.
			int headerRowCount = destTable.getRowCount()-body.getStartIndex(1);
			for (int i1 = 0; i1 < headerRowCount; i1++) {
				destTable.getRow(i1).getState().setHeader(true);
			}
			destTable.resetRowStates();

			// the header rows aren't counted in the break so offset the break number by them.
			slideBreakEveryRow += headerRowCount;
			ElementTable newTable;
			// Each split starts a new section of kind 1 with an empty para and char, then adds the
			// remainder table, until it fits.
			while (destTable.getRowCount() > slideBreakEveryRow) {
				slideBreakCount++;
				currentSection.setBreakCount(slideBreakCount);
				body.closeCurrent();

				newTable = TableSplitter.split(destTable, slideBreakEveryRow, report.isReportTypeOpenXml());

				TableSplitter.prepare(newTable);

				destTable.setFollowing((Element) null);
				newTable.setPreceding((Element) null);
				newTable.setLevel(slideBreakCount);

				// create a new section and the setup paragraph and character
				currentSection = new ElementSection(currentSection, true);

				currentSection.setKind(1);

				body.add(currentSection);

				body.add(new ElementPara());
				body.add(new ElementChar());

				body.closeCurrent();

				body.add((Element) newTable);

				destTable = newTable;
			}
		}
	}

	/** Return the break setting for the foreach as a number. Returns null if there is none or it is not a number */
	public Integer parseBreakAttribute(ForEachTag tag) {
		String breakProp = tag.getAttribute("break");
		Integer slideBreak = null;
		// Return null for empty and null values, as well as invalid ones
		if (breakProp == null || breakProp.length() == 0)
			return null;
		try {
			slideBreak = new Integer(breakProp);
		} catch (NumberFormatException ex) {
			return null;
		}
		return slideBreak;
	}

	/**
	 * Processes the next cell of a for loop table expansion.
	 * @param li iterator over the template
	 * @param continueData the state of the current expansion
	 * @param tableData the table cells data for all rows
	 * @param level level of the for loop
	 */
	private ContinueData expandTableRow(DocIterator li, ContinueData continueData,
			TableCellData tableData, int level)
			throws TableForEachExpansionHandlerException, TagException, DataSourceException, IOException, TemplateParseException,
			OutputLimitationException, TinyException, InvalidImportException {
		CellIterator tableIter = continueData.iterator;
		int oldRow = -1;
		if (tableIter.position != -1)
			oldRow = tableIter.previous().row;
		CellData currentCellData = tableIter.nextCell();
		int row = currentCellData.row;
		int column = currentCellData.column;
		// After processing has finished, li no longer points into the source table, so the
		// fallback iterator supplies it.
		ElementTable srcTable = !finishedFlag ? li.getTable() : fallbackIterator.getTable();
		ElementTable destTable = body.getTable();

		// move to the destination row and column.
		if (continueData.destRow == -1) {
			continueData.destColumn = 0;
			continueData.destRow = 0;
		} else if (!repeatRow && !inSwitch && !skipCase) {
			if (oldRow != -1) {
				if (oldRow != row) {
					continueData.destRow++;
					continueData.destColumn = 0;
				} else {
					continueData.destColumn++;
				}
			}
		}

		// Column rows and cells inside a skipped if or case are not copied into the output table,
		// only walked for their tags.
		if (!tableData.isColumnRow(row) && !repeatRow && !skipCase && !inSwitch) {
			// A source row is appended once the destination row passes the end of the output
			// table; each template row is added once per data row.
			if (continueData.destRow >= destTable.getRowCount())
				addSourceRow(srcTable, row);

			if (!tableData.isCellExpanded(row, column))
				expandTableCell(tableData.cells, tableData, li, row, column, continueData.destRow, continueData.destColumn, false, false, false, false);
		}

		DocIterator cellDocIter = new DocIterator(tableData.cells[row][column].body);

		// handle items in the cell
		while (cellDocIter.hasNext()) {
			final Element elem = cellDocIter.current();

			// A nested for-each takes over the rest of the cell and returns its own continue
			// state, so this cell's loop stops here.
			if ((elem instanceof ForEachTag) && (!repeatRow) && (!skipCase) && (!inSwitch)) {
				continueData = expandForEachRows(li, tableIter, cellDocIter, tableData, ((ForEachTag) elem).isRowOrder());
				if (cellDocIter.hasNext())
					cellDocIter.advance();
				break;
			}
			if (elem instanceof IfTag && !repeatRow && ((IfTag) elem).getLevel() <= level) {
				boolean process = false;

				MacroState wms = acquireMacroState();
				boolean result = dataContext.getProvider(((IfTag) elem).getDatasource()).isIf((IfTag) elem, dataContext.getCurrentNode(), wms);

				// A false if sets repeatRow, and tags are skipped until the else or end-if at the
				// same level clears it.
				if (!result) {
					// It's false so skip until the matching else or end if
					repeatRow = true;
					// Store the level of the if tag
					nestingDepth = ((IfTag) elem).getLevel();
					IfTag tag = (IfTag) elem;
					// Add the tag to the stacks
					pushStartTag(tag);
					runStack.push(tag, true);
					// Update location of the iterator
					cellDocIter.advance();
					continue;
				}

				// Evaluated as true, check if the end if is in this cell before any for loop
				DocIterator check = new DocIterator(tableData.cells[row][column].body);
				while (check.hasNext()) {
					Element e1 = check.current();
					if (e1 instanceof ForEachTag) {
						break;
					} else if (e1 instanceof EndIfTag) {
						process = true;
						break;
					}
					check.advance();
				}
				// Update location of the iterator
				cellDocIter.advance();
				if (process) {
					if (!tableData.isColumnRow(row)) {
						cellDocIter = elem.accept(this, cellDocIter, 0);
					}
					continue;
				}

				ArrayList<TagState> tsList = runStack.current().getTagStates();
				boolean stillInScope = false;
				for (TagState ts : tsList) {
					BaseTag tag = ts.getTag();
					if (tag.equals(elem)) {
						stillInScope = true;
						break;
					}
				}
				// The if tag is pushed once, so revisiting the same if in a later cell does not
				// add a second entry.
				if (!stillInScope)
					// Just make sure the if tag tracking is kept consistent
					runStack.push((IfTag)elem, false);
				continue;
			}
			if (elem instanceof CaseTag) {
				// With no switch waiting for a match, every case is skipped, including cases after
				// one that already matched.
				if (!continueData.switchPending) {
					skipCase = true;
					// Update location of the iterator
					cellDocIter.advance();
					continue;
				}
				// Check if the case value matches the one set in the stack
				boolean equals = matchCase((CaseTag)elem, caseValues.peek());

				if (equals) {
					skipCase = false;
					continueData.switchPending = false;
					inSwitch = false;
					// Remove the switch value from the stack
					caseValues.pop();
				} else {
					skipCase = true;
				}
				// Update location of the iterator
				cellDocIter.advance();
				continue;
			}
			// Only the else or end-if at the depth of the if that began the skip ends it; nested
			// ones inside the skipped block are ignored.
			if ((elem instanceof EndIfTag || elem instanceof ElseTag) && repeatRow && ((BaseTag) elem).getLevel() == nestingDepth
					&& ((BaseTag) elem).getLevel() <= level) {
				if (repeatRow) {
					BaseTag tag = runStack.peek().getTag();
					pushStartTag(tag);
				}
				// The skipped block has finished
				repeatRow = false;
				nestingDepth = 0;
				runStack.peek().setActive(false);

				// Only need to call accept for the EndIfTag
				if (elem instanceof EndIfTag)
					cellDocIter = elem.accept(this, cellDocIter, 0);
				// Update location of the iterator
				cellDocIter.advance();
				continue;
			}
			// An end-switch reached while skipping cases ends the switch even if no case matched;
			// the cell iterator is not advanced here.
			if (elem instanceof EndSwitchTag && skipCase) {
				skipCase = false;
				inSwitch = false;
				continue;
			}
			// Must happen after the above checks for case tags are made
			if (elem instanceof SwitchTag) {
				cellDocIter.advance();
				// Compare the stack size before and after, as the stack may already hold values.
				int currentSwitchResults = caseValues.size();

				if (!skipCase && !repeatRow && !tableData.isSkipped(row, column) && !inSwitch)
					cellDocIter = elem.accept(this, cellDocIter, 0);

				// A new switch value was pushed
				if (caseValues.size() > currentSwitchResults) {
					continueData.switchPending = true;
					inSwitch = true;
				}
				continue;
			}

			// Update location of the iterator
			cellDocIter.advance();

			// Ordinary content is left out while in a skipped if, case or switch, or in a cell the
			// table data marks as skipped.
			if (skipCase || repeatRow || tableData.isSkipped(row, column) || inSwitch)
				continue;

			boolean exitForeachTable = false;
			// If the loop of this end tag has no more data, we need to exit the current table
			if (elem instanceof EndForEachTag) {
				BaseTag startTagForEndForeach = forEachStartTags.stream().filter(tag -> tag.getLevel() == ((EndForEachTag)elem).getLevel()).findFirst().orElse(null);
				if (startTagForEndForeach != null) {
					for (DataSourceIterator it : openIterators) {
						if (it.getTag().equals(startTagForEndForeach) && !it.hasNext()) {
							exitForeachTable = true;
							break;
						}
					}
				}
			}
			cellDocIter = elem.accept(this, cellDocIter, 0);
			// The end tag is still accepted before the break, so the loop's end processing runs
			// once for the last item.
			if (exitForeachTable) {
				continueData.exitTag = (EndForEachTag)elem;
				break;
			}
		}

		currentCellData.processed = true;
		return continueData;
	}
}
