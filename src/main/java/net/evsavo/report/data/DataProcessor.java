package net.evsavo.report.data;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Log;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.foreach.CellRange;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.report.data.foreach.ForEachManager;
import net.evsavo.report.data.foreach.ForEachTableProcessor;
import net.evsavo.report.data.foreach.ForeachGroup;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.logic.LogicBlock;
import net.evsavo.report.data.logic.LogicGroup;
import net.evsavo.report.data.logic.LogicTagProcessor;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.Pair;
import net.evsavo.util.whitespace.WhitespaceMode;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportProcessor;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.xsnv.ElementStateStack;

/**
 * Takes an xml document and fills it in with the data
 *
 */
public class DataProcessor implements ReportContext, ProcessorContext {

	private static final Log logger = Log.getLogger(DataProcessor.class);

	/** report we are processing. */
	private final ProcessReport report;

	/** Map of all our data providers: key = data source name. */
	private final Map<String, DataSourceProvider> dataProviders;

	/** document we are generating. */
	private final Document document;
	/** body of the document we are generating. */
	private final DocBody body;
    /** Locale for this report */
    private final Locale locale;

	/** primary handler for our standard elements. */
	private final BaseElementExpander plainHandler;
	/** primary handler for our tags. */
	private final BaseElementExpander tagHandler;
	/** true if we should skip data. */
	private boolean skipFlag;
	/** stack of expansion scopes, innermost first. */
	private final Deque<ExpansionState> scopes;
	/** stack of tag states read by the shared table handlers, innermost first. */
	private final Deque<TagState> tagStates;
	/** Data source node stack. */
	private final DataContext nodeStack;
	/** Node stack depth when this processor started; nodes below it belong to the caller. */
	private int baseDepth;
	/** Positional information for this run. */
	private final DocumentPosition position;
    /** Field state stack. */
    private final ElementStateStack xsnvState;

	/** Tracks all removable elements. */
	private final ElementRemover blockTracker;


	/**
	 * Processes a template document, filling it in with data.
	 *
	 * @param caller         calling context. null on topmost call.
	 * @param dataProviders  data source providers.
	 * @param src            source document
	 * @param report         report we are processing from.
	 * @param batchIterator  data source iterator if this is a batch job. null if not.
	 * @param batchParameters query parameters for this batch job. null if not.
	 * @param statsMap       global stats about this run.
	 * @param errorHandler   error handler.
     *
	 * @return the generated document. Its header is the header of the source document.
	 * @throws DataSourceException bad connection
	 * @throws InvalidImportException       calling template has an attribute that is either invalid or unsupported here.
	 */
	static public Document processDocument(ProcessorContext caller, Map<String, DataSourceProvider> dataProviders,
            Document src, ProcessReport report, DataSourceIterator batchIterator, Map<String, String> batchParameters,
            ProcessReport.PhoneHomeStats statsMap, ErrorHandler errorHandler)
			throws DataSourceException, IOException, OutputLimitationException, TagException,
            TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {

        // Logging is guarded so the version string is only formatted when info output is enabled.
        if (logger.isInfoEnabled())
            logger.info(String.format("Data processor: %s", report.getDataProcessorVersion()));

        // The source body is checked before any processing starts, and the output body is checked
        // again after completion.
        AssertDocBody.assertDocument(src);

        // The output document shares the source header, so the sections and settings read later
        // come from the template header.
        Document dest = new Document(src.getHeader());

        DataProcessor processor;
        // A nested call reuses the caller's node stack and providers, so inner templates see the
        // caller's current data rows instead of opening new ones.
        if (caller != null) {
            processor = new DataProcessor(caller, dest, report, errorHandler);
        } else {
            processor = new DataProcessor(dataProviders, dest, report, statsMap, errorHandler);
        }

        try {
            Element element;
            DocIterator iterator = new DocIterator(src);
            // Each visit returns the iterator to continue from, which lets a tag skip or repeat
            // elements; a null return ends the walk.
            while (iterator != null && iterator.hasNext()) {
                element = iterator.advance();
                iterator = element.accept(processor, iterator, 0);
            }
            // Pending removals are applied only after the whole walk, so elements stay in place
            // while later tags may still refer to them.
            processor.flushRemovals();
            dest.resetCaches();
            AssertDocBody.assertDocument(dest);
        } finally {
            // Runs even when processing throws, so open input slots and forEach iterators are
            // closed on error paths too.
            processor.finish();
        }
		return dest;
	}

	/* State of ForEach expansion. */
	private final Stack<ForEachManager> expansionHandlers = new Stack<>();

	/* Handlers for Table tags. */
	private final Stack<LogicTagProcessor> tableHandlers = new Stack<>();

	/* Row iterators by row index. */
	private final Map<Integer, DocIterator> rowIterators = new HashMap<>();

	/* State of ForEach table expansion of the shared table handlers. */
	private final Stack<ForEachTableProcessor> groupHandlers = new Stack<>();

	/** Row forEach group ending after current cell expansion. */
	private ForEachGroup endRowGroup;

	/** Row group of the shared table handlers ending after current cell expansion. */
	private ForeachGroup currentGroup;

	/** True if current cell finishes current column forEach group. */
	private boolean endCol;

	/** Delay current row expansion. */
	private Pair<Boolean, Integer> rowDelay =  new Pair<>(Boolean.FALSE, -1);

	private final Map<ElementTable, CellMerger> tableMergers = new HashMap<>();

	/** Vertical merges of the shared table handlers. */
	private final MergeTracker mergeTracker = new MergeTracker();

	/** Helper used when merging tables. */
	private final TableMergeHelper loopHelper =  new TableMergeHelper(this);

	/** Expand-with-content flag. */
	private boolean expandWithContent;

	/**
	 * Determines if a row contains no real content.
	 */
	private boolean allEmpty;

	/** Collected row indexes. */
	private Set<Integer> rowIndexes = new HashSet<>();

	/** True if destination rows of an empty column expansion were removed. */
	private boolean rowsRemoved;

	/** Delayed blocks. */
	private List<LogicBlock> delayedBlocks = new ArrayList<>();

	/**
	 * @param dataProviders Data source providers.
	 * @param destDoc 	  The destination document to receive output.
	 * @param report         The report we are processing from.
	 * @throws DataSourceException bad connection
     */
	private DataProcessor(Map<String, DataSourceProvider> dataProviders, Document destDoc, ProcessReport report,
                          ProcessReport.PhoneHomeStats phoneHomeStats, ErrorHandler errorHandler) throws DataSourceException {

		// The verify step below runs only for a top-level run, because nested processors take
		// their providers from the caller.
		this(destDoc, new DataContext(dataProviders), report, dataProviders, errorHandler);

        if (errorHandler.isVerifyOn()) {
            errorHandler.setDataSources(dataProviders.keySet());
        }
	}

	/**
	 * @param caller		 Calling {@link net.evsavo.report.data.ProcessorContext}.
	 * @param destDoc        The destination document to receive output.
	 * @param report         The report we are processing from.
	 * @throws DataSourceException bad connection
	 */
	private DataProcessor(ProcessorContext caller, Document destDoc, ProcessReport report, ErrorHandler errorHandler) throws DataSourceException {
		// Assumes every caller is a DataProcessor; any other ProcessorContext implementation causes
		// a ClassCastException here.
		this(destDoc, ((DataProcessor) caller).nodeStack, report, ((DataProcessor) caller).dataProviders, errorHandler);
		baseDepth = nodeStack.size();
	}

	private DataProcessor(Document destDoc, DataContext nodeStack, ProcessReport report, Map<String, DataSourceProvider> dataProviders, ErrorHandler errorHandler)
			throws DataSourceException {
        this.report = report;
        // A null provider map becomes an empty map, so getDataProviders never returns null.
        this.dataProviders = dataProviders != null ? dataProviders : new HashMap<>();
        document = destDoc;
        body = new DocBody(destDoc);
        // This must come after report and document are assigned, because resolveLocale reads both
        // of them.
        locale = resolveLocale();

        plainHandler = new ElementExpansionHandler(this);
        tagHandler = new TagProcessor(this, nodeStack, errorHandler);
        this.nodeStack = nodeStack;
        scopes = new ArrayDeque<>();
		// A base scope is pushed first and is never popped; pushScope, popScope and finishScopes
		// all rely on at least one scope existing.
		scopes.push(new ExpansionState());
        tagStates = new ArrayDeque<>();
        tagStates.push(new TagState());
        position = new DocumentPosition();
        xsnvState = new ElementStateStack();
        // Seeds the field state stack with a single false entry so that the first peek has a
        // value.
        xsnvState.push(false);

        blockTracker = new ElementRemover();
        // The current section starts at the first section of the header and is later updated by
        // setSection.
        section = destDoc.getHeader().getSection();
	}

	/**
	 * The locale is chosen by precedence: the report property first, then the document language
	 * setting, then the JVM default. The result is never null.
	 */
	private Locale resolveLocale() {
		// Get report property setting.
		Locale loc = report.getLocale();

		// Get document setting
		if (loc == null) {
			loc = document.getHeader().getDefaultChar().getLocale();
		}

		// Use global default
		if (loc == null) {
			loc = Locale.getDefault();
		}

        if (logger.isDebugEnabled())
		    logger.debug("Using locale " + loc);
		return loc;
	}


	/**
	 * Closes the inputs and any scopes still open.
	 */
	private void cleanup() throws DataSourceException {
        // Input slots are closed before the scopes are finished, so the slot streams are shut even
        // if closing an iterator throws.
        closeInputs();
        finishScopes();
	}

    /**
     * Close InputSlots.
     * @throws DataSourceException bad connection
     */
    private void closeInputs() throws DataSourceException {
        // Slots are closed in reverse order, innermost first.
        for (int i = nodeStack.size() - 1; i >= baseDepth; i--) {
            nodeStack.getNode(i).close();
        }
    }

    /**
	 * Close all ForEach loop iterators remaining on the stack after error
	 *
	 * @throws DataSourceException bad connection.
	 */
	private void finishScopes() throws DataSourceException {
		// Every scope except the base one is popped, and each pending forEach iterator is closed
		// as it comes off.
		while (scopes.size() > 1) {
			ExpansionState scope = popScope();
			if (scope.group != null) {
				scope.group.closeIterator();
			}
		}
	}

	private void flushRemovals() {
		this.blockTracker.processPending();
	}

	/**
	 * Visitor entry point; the level is not used.
	 */
	@Override
	public DocIterator visit(Element elem, DocIterator si, int level) throws TagException,
			DataSourceException, IOException, TemplateParseException, OutputLimitationException,
			TinyException, InvalidImportException, TableForEachExpansionHandlerException {
		return processElement(elem, si);
	}

	@Override
	public void finish() throws TagException, DataSourceException, IOException, TemplateParseException,
			OutputLimitationException {
        cleanup();
    }

    @Override
	public Document getDocument() {
		return document;
	}

	@Override
	public DocBody getBody() {
		return body;
	}

	@Override
	public DocHeader getHeader() {
		return document.getHeader();
	}

	@Override
	public ProcessReport getReport() {
		return report;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	public ElementSection getSection() {
		return section;
	}

	/**
	 * Updates current section.
	 */
	@Override
	public void setSection(ElementSection sect) {
		section = sect;
	}

	@Override
	public ElementMark getMark() {
		return mark;
	}

	@Override
	public void setMark(ElementMark mark) {
		this.mark = mark;
	}

	@Override
	public Map<String, DataSourceProvider> getDataSourceProviders() {
		return this.dataProviders;
	}
	
	/**
	 * Given any generated Element or Tag, runs the data processing.
	 * Delegate to tag or element expansion handler.
	 *
	 * @param elem      The base element.
	 * @param si     Document iterator.
	 * @return The iterator after this command is completed.
	 */
	@Override
	public DocIterator processElement(Element elem, DocIterator si)
			throws DataSourceException, IOException, OutputLimitationException,
			TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {

		// The current tag is recorded before dispatch so that handlers can read it through
		// getCurrentTag. It is null for plain elements.
		BaseTag tag = TagUtils.getBaseTag(elem);
		currentTag = tag;
		return (tag != null ? tagHandler : plainHandler).expand(elem, si);
	}

	private ElementCell cell;

	@Override
	public void setMergeCell(ElementCell cell) {
		this.cell = cell;
	}

	@Override
	public ElementCell getMergeCell() {
		return cell;
	}

	private ForEachTag forEachTag;

	@Override
	public void setForEachTag(ForEachTag forEachTag) {
		this.forEachTag = forEachTag;
	}

	@Override
	public ForEachTag getForEachTag() {
		return forEachTag;
	}

	/**
	 * @param skipFlag true to skip elements.
	 */
	@Override
	public void setInForEach(boolean skipFlag) {
		this.skipFlag = skipFlag;
	}

	public boolean isSkipped(Element elem) {
		// Any active cell or forEach tag makes every element count as skipped, whatever skipFlag
		// says. Inside a table, the table handler decides instead.
		boolean isSkip = this.cell != null || this.forEachTag != null;
		if (isSkip) {
			return true;
		}
		if (peekTable() == null) {
			return skipFlag;
		}
		return peekTable().isContentVisible(elem);
	}

	@Override
	public boolean isSkipping() {
		return forEachTag != null;
	}

	@Override
	public boolean isTableExpanding() {
		return skipFlag || cell != null || forEachTag != null;
	}

	/**
	 * Push a new scope to the stack.
	 */
	public void pushScope() {
		assert scopes.size() > 0 : "at least single scope must exist";
		// The new scope is built from the current top, so it inherits the enclosing scope's state.
		scopes.push(new ExpansionState(scopes.peek()));
	}

	/**
	 * The current scope.
	 *
	 * @return The current scope (always non-null).
	 */
	public ExpansionState currentScope() {
		return scopes.peek();
	}

	/**
	 * Get the highest forEach in the current scope list.
	 *
	 * @return maximum level
	 */
	public int maxForEachLevel() {
		// Returns 0 when no forEach scope is open.
		int level = 0;
		for (ExpansionState scope: scopes) {
			if (scope.tag instanceof ForEachTag) {
				level = Math.max(level, scope.tag.getLevel());
			}
		}
		return level;
	}

	/**
	 * Find the expansion scope for the current forEach by its tag.
	 *
	 * @param tag ForEach tag
	 */
	public ExpansionState getForEachScope(ForEachTag tag) {
		for (ExpansionState scope: scopes) {
			// Only scopes in EXPANSION mode match, so a group that is merely being scanned is not
			// treated as the active loop.
			if (scope.group != null && scope.group.getStartTag().equals(tag)
					&& scope.mode == ExpansionMode.EXPANSION) {
				return scope;
			}
		}
		return null;
	}

	/**
	 * Find the expansion scope for the current endForEach by its tag.
	 *
	 * @param tag EndForEach tag
	 */
	public ExpansionState findExpansionScope(EndForEachTag tag) {
		for (ExpansionState scope: scopes) {
			if (scope.group != null && scope.group.getEndTag().equals(tag)
					&& scope.mode == ExpansionMode.EXPANSION) {
				return scope;
			}
		}
		return null;
	}

	/**
	 * Returns element on the top of the scopes stack.
	 */
	public ExpansionState peekScope() {
		return scopes.peek();
	}

	/**
	 * Remove scope from the top of the scopes stack.
	 */
	public ExpansionState popScope() {
		// Asserts that at least two scopes exist, so the base scope is never removed. This check
		// applies only when assertions are enabled.
		assert scopes.size() > 1 : "at least single scope must remain";
		return scopes.pop();
	}

	/**
	 * Remove scope from the scopes stack.
	 *
	 * @param scope	the scope to be removed from stack
	 * @return true if scope was removed.
	 */
	public boolean removeScope(ExpansionState scope) {
		assert scopes.size() > 1 : "at least single scope must remain";
		return scopes.remove(scope);
	}

	/**
	 * Set finished flag to all opened scopes.
	 *
	 * @param value flag value
	 */
	public void setAllScopesFlag(boolean value) {
		for (ExpansionState s: scopes) {
			s.finished = value;
		}
	}

	/**
	 * Push a new tag state to the stack.
	 */
	@Override
	public void resetState() {
		assert tagStates.size() > 0 : "at least single state must exist";
		tagStates.push(new TagState(tagStates.peek()));
	}

	@Override
	public TagState getTagState() {
		return tagStates.peek();
	}

	@Override
	public TagState getNextTagState() {
		return tagStates.peek();
	}

	@Override
	public TagState getPrevTagState() {
		assert tagStates.size() > 1 : "at least single state must remain";
		return tagStates.pop();
	}

	@Override
	public boolean applyState(TagState state) {
		assert tagStates.size() > 1 : "at least single state must remain";
		return tagStates.remove(state);
	}

	@Override
	public void setSuspended(boolean value) {
		for (TagState s: tagStates) {
			s.last = value;
		}
	}

	@Override
	public TagState getGroupState(ForeachGroup group) {
		for (TagState state: tagStates) {
			if (state.group == group) {
				return state;
			}
		}
		return null;
	}

	@Override
	public TagState getForEachState(ForEachTag tag) {
		for (TagState state: tagStates) {
			if (state.group != null && state.group.getStartTag().equals(tag)) {
				return state;
			}
		}
		return null;
	}

	@Override
	public TagState getEndForEachState(EndForEachTag tag) {
		for (TagState state: tagStates) {
			if (state.group != null && state.group.getEndTag().equals(tag)) {
				return state;
			}
		}
		return null;
	}

	/**
	 * Flag a block as delayed, or not, at current processing position.
	 *
	 * @param block A block.
	 * @param isDelayed true if block is delayed.
	 */
	public void setBlockDelayed(LogicBlock block, boolean isDelayed) {
		if (isDelayed) {
			// This is a list, so adding the same block twice records it twice, and a single remove
			// call clears only one of those entries.
			delayedBlocks.add(block);
		} else {
			delayedBlocks.remove(block);
		}
	}

	/**
	 * @return true if block is delayed.
	 */
	public boolean isBlockDelayed(LogicBlock block) {
		return delayedBlocks.contains(block);
	}

	/**
	 * Get the finished flag of a scope.
	 */
	public boolean isScopeFlag(ExpansionState scope) {
		return scope.finished;
	}

	/**
	 * Find the expansion scope for a group.
	 */
	public ExpansionState findScopeForGroup(LogicGroup group) {
		for (ExpansionState scope: scopes) {
			// The lookup compares object identity, not equals.
			if (scope.cursor == group) {
				return scope;
			}
		}
		return null;
	}

	/**
	 * Add an element to currently open removal blocks.
	 *
	 * @param	elem	element to mark as part of open blocks
	 */
	@Override
	public void addElement(Element elem) {
		blockTracker.add(elem);
	}

	/**
	 * Remove element from currently open removal blocks.
	 *
	 * @param	elem	element to remove as part of currently open blocks
	 */
	public void popElement(Element elem) {
		blockTracker.remove(elem);
	}

	/**
	 * @param empty true if row containing current cell has no real content.
	 */
	public void setAllEmpty(boolean empty) {
		allEmpty = empty;
	}

	/**
	 * @return true if row containing current cell has no real content.
	 */
	public boolean isAllEmpty() {
		return allEmpty;
	}

	public void addRowIndex(int rowIndex) {
		rowIndexes.add(rowIndex);
	}

	public Set<Integer> getRowIndexes() {
		return rowIndexes;
	}

	public void clearRowIndexes() {
		rowIndexes.clear();
	}

	/**
	 * Keeps the row flagged by row logic while that logic is open.
	 */
	public void setLogicRow(ElementRow row) {
		rowIndexes.add(row.getIndex());
	}

	/**
	 * @param active false once the row logic is closed; the kept rows are released.
	 */
	public void setLogicRowActive(boolean active) {
		if (!active) {
			rowIndexes.clear();
		}
	}

	public void setRowsRemoved(boolean rowsRemoved) {
		this.rowsRemoved = rowsRemoved;
	}

	public boolean isRowsRemoved() {
		return rowsRemoved;
	}

	/**
	 * Forces removal of a destination row once pending removals are processed.
	 */
	public void removeRow(ElementRow row) {
		row.setForceDelete(true);
		blockTracker.add(row);
	}

	/**
	 * Drops the state kept for a destination row index.
	 */
	public void clearRow(int rowIndex) {
		rowIterators.remove(rowIndex);
		rowIndexes.remove(rowIndex);
	}

	@Override
	public void onBeforeProcess() {
	}

	@Override
	public void onAfterProcess() {
	}

	@Override
	public void acceptValue(ReportProcessor.ReportValue value) {
	}

	@Override
	public DocumentPosition getPosition() {
		return position;
	}

	private BaseTag currentTag;

	@Override
	public BaseTag getCurrentTag() {
		return currentTag;
	}

	@Override
	public String[] getListNames(boolean useMainList) {
		return new String[0];
	}

	@Override
	public int getRowDepth() {
		return 0;
	}

	@Override
	public ElementStateStack getDocumentState() {
		return xsnvState;
	}

	public DataContext getNodeStack() {
		return nodeStack;
	}

	private ElementSection section;

	private ElementMark mark;

	@Override
	public WhitespaceMode getLookup() {
		// Unknown or missing values fall back to PARAGRAPH. If getString returns null, the switch
		// throws a NullPointerException.
		switch(report.getProperties().getString("expand.out.text")) {
			case "newline":
				return WhitespaceMode.LINEBREAK;
			case "ignore":
				return WhitespaceMode.IGNORE;
			case "trim":
				return WhitespaceMode.TRIM;
			default:
				return WhitespaceMode.PARAGRAPH;
		}
	}

	public CellMerger createMerger(ElementTable table) {
		// Any existing merger for the same table is replaced.
		tableMergers.put(table, new CellMerger());
		return tableMergers.get(table);
	}

	public CellMerger getMerger(ElementTable table) {
		return tableMergers.get(table);
	}

	public CellMerger removeMerger(ElementTable table) {
		return tableMergers.remove(table);
	}

	@Override
	public TableMergeHelper getPendingTags() {
		return loopHelper;
	}

	public Stack<ForEachManager> getExpansionStack() {
		return expansionHandlers;
	}

	public void pushExpansion(ForEachManager handler) {
		expansionHandlers.push(handler);
	}

	public ForEachManager peekExpansion() {
		// Returns null instead of throwing when the stack is empty. popExpansion, by contrast,
		// throws EmptyStackException.
		return !expansionHandlers.isEmpty() ? expansionHandlers.peek() : null;
	}

	public ForEachManager popExpansion() {
		return expansionHandlers.pop();
	}

	@Override
	public MergeTracker getMergeTracker() {
		return mergeTracker;
	}

	@Override
	public Stack<ForEachTableProcessor> getGroupStack() {
		return groupHandlers;
	}

	@Override
	public void pushGroup(ForEachTableProcessor handler) {
		groupHandlers.push(handler);
	}

	@Override
	public ForEachTableProcessor peekGroup() {
		return !groupHandlers.isEmpty() ? groupHandlers.peek() : null;
	}

	@Override
	public ForEachTableProcessor popGroup() {
		return groupHandlers.pop();
	}

	public Stack<LogicTagProcessor> getTableStack() {
		return tableHandlers;
	}

	public void pushTable(LogicTagProcessor handler) {
		tableHandlers.push(handler);
	}

	public LogicTagProcessor peekTable() {
		return !tableHandlers.isEmpty() ? tableHandlers.peek() : null;
	}

	public LogicTagProcessor popTable() {
		return tableHandlers.pop();
	}

	@Override
	public void restoreIterator(DocIterator rowIt, int rowIndex) {
		rowIterators.put(rowIndex, rowIt);

	}

	@Override
	public DocIterator getIterator(int rowIndex) {
		return rowIterators.get(rowIndex);
	}

	public void setEndRowGroup(ForEachGroup endRowGroup) {
		this.endRowGroup = endRowGroup;
	}

	@Override
	public boolean isRecording() {
		return endCol;
	}

	@Override
	public void setRecording(boolean endCol) {
		this.endCol = endCol;
	}

	public ForEachGroup getEndRowGroup() {
		return endRowGroup;
	}

	@Override
	public void setCurrentGroup(ForeachGroup currentGroup) {
		this.currentGroup = currentGroup;
	}

	@Override
	public ForeachGroup getCurrentGroup() {
		return currentGroup;
	}

	@Override
	public void setLoopMode(boolean isDelay, int rowCount) {
		rowDelay = new Pair<>(isDelay, rowCount);
	}

	@Override
	public Pair<Boolean, Integer> getLoopState() {
		return rowDelay;
	}

	/*
	 * Check if we should expand forEach at current document position.
	 */
	public ForEachGroup expandCell(int row, int col, ElementCell c) {
		ForEachManager currExpansionHandler = peekExpansion();
		if (currExpansionHandler == null) {
			return null;
		}

		// A group is found only when this cell lies in one. The result is then widened to its
		// outermost column group.
		ForEachGroup currGroup = currExpansionHandler.findGroupWithCheck(row, col, false, true, c);
		if(currGroup != null) {
			return currExpansionHandler.findOuterColumnGroup(currGroup);
		}
		return null;
	}

	/*
	 * Check if the cell lies in a column forEach group being expanded.
	 */
	@Override
	public boolean isInMergedRange(int row, int col, ElementCell c) {
		return expandCell(row, col, c) != null;
	}

	@Override
	public void setEvaluating(boolean expandWithContent) {
		this.expandWithContent = expandWithContent;
	}

	@Override
	public boolean isEvaluating() {
		return expandWithContent;
	}

	/*
	 * Finishes table processing.
	 */
	public void finishTable(ElementTable srcTable) {
		// Requires that createMerger was called for this table; if it was not, this line throws a
		// NullPointerException.
		CellMerger cellMerger = getMerger(srcTable);
		// Vertical merges are applied before horizontal ones.
		cellMerger.mergeVertical();
		cellMerger.mergeHorizontal();
		removeMerger(srcTable);
		popExpansion();
		// The merger is committed only when the table is not nested inside an element of type 15.
		// Nested tables are left uncommitted by this call.
		if(srcTable.getParentOfType(Element.TYPE_TABLE) == null) {
			cellMerger.commit();
		}
	}

	/*
	 * Restarts the finished block and column groups starting at a source row, placing them at the
	 * destination row, so a table entered again expands them again.
	 */
	public void restartGroups(int srcRowIndex, int destRowIndex) {
		ForEachManager currExpansionHandler = peekExpansion();
		if (currExpansionHandler == null) {
			return;
		}
		for (ForEachGroup group : currExpansionHandler.getFinishedGroupsAtRow(srcRowIndex)) {
			CellRange bounds = group.getBaseRange();
			int destEndRow = destRowIndex + bounds.bottom - bounds.top;
			group.reset();
			group.setInnerRange(destRowIndex, bounds.left, destEndRow, bounds.right);
			group.setOuterRange(destRowIndex, bounds.left, destEndRow, bounds.right);
		}
	}
}
