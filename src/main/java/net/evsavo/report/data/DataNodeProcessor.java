/*
 * Expands a template document against data sources: processDocument walks the source elements with
 * a DocIterator, sends each one to a tag handler or a plain-element handler, and collects the
 * results in a new Document that takes its header from the source. The handlers call back into
 * this object, which holds the run's shared state: a stack of tag scopes, the data-source node
 * stack, the stack of table for-each expansion handlers, saved row iterators, and the current
 * cell, section, mark and for-each. A nested run started with a caller reuses that caller's node
 * stack and providers. Elements registered through addElement are flushed at the end, and finish
 * closes the nodes and scopes this run opened.
 */
package net.evsavo.report.data;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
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
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.foreach.ForEachTableProcessor;
import net.evsavo.report.data.foreach.ForeachGroup;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.Pair;
import net.evsavo.util.whitespace.WhitespaceMode;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportProcessor.ReportValue;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.TagStack;

/**
 * Serves both as the visitor that drives a run and as the context its handlers read and update;
 * processDocument creates a fresh instance for each pass.
 */
public class DataNodeProcessor implements ReportContext, ProcessorContext {
    private static final Log logger = Log.getLogger(DataNodeProcessor.class);
    private final ProcessReport report;
    private final Map<String, DataSourceProvider> dataProviders;
    private final Document document;
    private final DocBody docBody;
    private final Locale locale;

    private final BaseElementProcessor defaultVisitor;
    private final BaseElementProcessor tagVisitor;
    /**
     * Set through setInForEach; on its own it makes isTableExpanding report true.
     */
    private boolean skipFlag;
    /**
     * Scopes of nested tags, innermost at the head; the root scope pushed by the constructor is
     * kept by popScopes, and the pop and remove methods assert that it stays.
     */
    private final Deque<TagState> scopeStack;
    /**
     * The same object is handed to nested processors, so a caller and its nested runs see each
     * other's nodes.
     */
    private final DataSourceStack nodeStack;
    /** Node stack depth when this processor started; nodes below it belong to the caller. */
    private int baseDepth;
    private final DocumentPosition position;
    /**
     * Starts with one state, pushed as false by the constructor.
     */
    private final TagStack documentState;
    private final ElementCleaner elementTracker;
    /**
     * Tag of the last element passed to processElement, or null if that element had none.
     */
    private BaseTag currentTag;
    private ElementSection currentSection;
    private ElementCell currentCell;
    private ForEachTag currentForEach;
    private ElementMark currentMark;

    /**
     * Builds the destination, picks the nested or top-level constructor, then lets each element's
     * accept return the iterator to continue with; a null iterator ends the walk. errorHandler
     * must not be null, because it is read for every element. finish runs in a finally block, so
     * nodes and scopes are closed even when processing throws, but the output is only flushed and
     * checked on success.
     */
    public static Document processDocument(ProcessorContext caller, Map<String, DataSourceProvider> dataProviders, Document src, ProcessReport report,
                                           DataSourceIterator batchIterator, Map<String, String> batchParameters, ProcessReport.PhoneHomeStats phoneHomeStats,
                                           ErrorHandler errorHandler)
            throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        if (logger.isInfoEnabled() != false)
            logger.info(String.format("Data processor: %s", report.getDataProcessorVersion()));
        AssertDocBody.assertDocument(src);
        Document dest = new Document(src.getHeader());
        DataNodeProcessor processor;
        if (caller != null) {
            // The caller must be a DataNodeProcessor, because the constructor casts it to share
            // its node stack and providers.
            processor = new DataNodeProcessor(caller, dest, report);
        } else {
            processor = new DataNodeProcessor(dataProviders, dest, report, phoneHomeStats, errorHandler);
        }
        try {
            DocIterator iterator = new DocIterator(src);
            while ((iterator != null) && iterator.hasNext()) {
                Element elem = iterator.advance();
                if (errorHandler.isVerifyOn())
                    errorHandler.verify(elem);
                // The element may consume the elements after it, so the iterator it returns
                // replaces the current one.
                iterator = elem.accept(processor, iterator, 0);
            }
            // Pending registered elements are written out before the caches are reset and the
            // result is checked.
            processor.flushOutput();
            dest.resetCaches();
            AssertDocBody.assertDocument(dest);
        } finally {
            processor.finish();
        }
        return dest;
    }

    /**
     * Table for-each expansion handlers, innermost on top; peekGroup returns null when the stack
     * is empty, while popGroup throws EmptyStackException.
     */
    private final Stack<ForEachTableProcessor> expansionHandlers = new Stack<>();
    /**
     * Saved row iterators keyed by row index; storing another iterator for the same row replaces
     * the earlier one.
     */
    private final Map<Integer, DocIterator> rowIterators = new HashMap<>();
    private ForeachGroup pendingEndRowGroup;
    private boolean endColumn;
    /**
     * Starts as (false, -1); setLoopMode replaces the whole pair instead of updating it.
     */
    private Pair<Boolean, Integer> delayedRow = new Pair<>(false, -1);

    private final MergeTracker elementBuffer = new MergeTracker();
    private final TableMergeHelper nodeProcessor = new TableMergeHelper(this);
    private boolean expandWithContent;

    private DataNodeProcessor(Map<String, DataSourceProvider> dataProviders, Document destDoc, ProcessReport report, ProcessReport.PhoneHomeStats phoneHomeStats,
                              ErrorHandler errorHandler) throws DataSourceException {
        // A top-level run gets a fresh node stack built from the providers; when verification is
        // on, the error handler also receives the provider names.
        this(destDoc, new DataSourceStack(dataProviders), report, dataProviders);
        if (errorHandler.isVerifyOn())
            errorHandler.setDataSources(dataProviders.keySet());
    }

    private DataNodeProcessor(ProcessorContext caller, Document destDoc, ProcessReport report) {
        this(destDoc, ((DataNodeProcessor) caller).nodeStack, report, ((DataNodeProcessor) caller).dataProviders);
        // Marks where the caller's nodes end, so closeNodeStack closes only the nodes this run
        // opened. For example, if the caller holds 2 nodes, baseDepth is 2; if the run grows the
        // stack to 3, only the node at index 2 is closed.
        baseDepth = nodeStack.size();
    }

    private DataNodeProcessor(Document destDoc, DataSourceStack nodeStack, ProcessReport report, Map<String, DataSourceProvider> dataProviders) {
        this.report = report;
        // A null map becomes an empty one, so getDataSourceProviders never returns null.
        this.dataProviders = dataProviders != null ? dataProviders : new HashMap<>();
        this.document = destDoc;
        this.docBody = new DocBody(destDoc);
        // Must come after report and document are assigned, because determineLocale reads both.
        this.locale = determineLocale();
        this.defaultVisitor = new ForEachElementHandler(this);
        // Receives the parameter directly, because the nodeStack field is not assigned until the
        // next line.
        this.tagVisitor = new TagElementHandler(this, nodeStack);
        this.nodeStack = nodeStack;
        this.scopeStack = new ArrayDeque<>();
        // Root scope; resetState builds each new scope from the top one, so at least one scope
        // must exist.
        this.scopeStack.push(new TagState());
        this.position = new DocumentPosition();
        this.documentState = new TagStack();
        this.documentState.pushState(false);
        this.elementTracker = new ElementCleaner();
        this.currentSection = destDoc.getHeader().getSection();
    }

    /**
     * Uses the report locale first, then the locale of the header's default character settings,
     * then the JVM default.
     */
    private java.util.Locale determineLocale() {
        java.util.Locale loc = this.report.getLocale();
        if (loc == null) {
            loc = this.document.getHeader().getDefaultChar().getLocale();
        }
        if (loc == null) {
            loc = java.util.Locale.getDefault();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Using locale " + loc);
        }
        return loc;
    }

    private void cleanup() throws DataSourceException {
        // Nodes are closed first; if closing a node throws, the scopes are not popped.
        closeNodeStack();
        popScopes();
    }

    private void closeNodeStack() throws DataSourceException {
        // Walks from the top of the stack down to baseDepth; nodes are closed but stay on the
        // stack.
        for (int n = nodeStack.size() - 1; n >= baseDepth; --n) {
            final DataSourceNode iter = nodeStack.getNode(n);
            iter.close();
        }
    }

    private void popScopes() throws DataSourceException {
        // Pops every scope except the root; scopes without a for-each group are just discarded,
        // and the others have their group iterator closed.
        while (scopeStack.size() > 1) {
            TagState scope = getPrevTagState();
            if (scope.group == null)
                continue;
            scope.group.closeIterator();
        }
    }

    private void flushOutput() {
        this.elementTracker.processAll();
    }

    /**
     * Process a single element.
     *
     * @param elem     The element.
     * @param iterator And iterator holding the position to continue the iteration.
     * @param level    Not used.
     * @return the iterator to continue with.
     */
    @Override
    public DocIterator visit(Element elem, DocIterator iterator, int level)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        return processElement(elem, iterator);
    }

    /**
     * Call when at end of document.
     */
    @Override
    public void finish()
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        cleanup();
    }

    @Override
    public Document getDocument() {
        return this.document;
    }

    @Override
    public DocBody getBody() {
        return this.docBody;
    }

    @Override
    public DocHeader getHeader() {
        return this.document.getHeader();
    }

    @Override
    public ProcessReport getReport() {
        return this.report;
    }

    @Override
    public java.util.Locale getLocale() {
        return this.locale;
    }

    @Override
    public ElementSection getSection() {
        return this.currentSection;
    }

    @Override
    public void setSection(ElementSection sect) {
        this.currentSection = sect;
    }

    @Override
    public ElementMark getMark() {
        return this.currentMark;
    }

    @Override
    public void setMark(ElementMark mark) {
        this.currentMark = mark;
    }

    @Override
    public Map<String, DataSourceProvider> getDataSourceProviders() {
        return this.dataProviders;
    }

    @Override
    public DocIterator processElement(Element elem, DocIterator iterator)
            throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        BaseTag tag = ReportDataUtils.asBaseTag(elem);
        this.currentTag = tag;
        // An element that is a tag, or carries one, goes to the tag handler; anything else goes to
        // the for-each element handler. currentTag is updated first, and may be set to null.
        return (tag != null ? tagVisitor : defaultVisitor).processElement(elem, iterator);
    }

    @Override
    public void setMergeCell(ElementCell cell) {
        currentCell = cell;
    }

    @Override
    public ElementCell getMergeCell() {
        return currentCell;
    }

    @Override
    public void setForEachTag(ForEachTag foreachTag) {
        currentForEach = foreachTag;
    }

    @Override
    public ForEachTag getForEachTag() {
        return currentForEach;
    }

    @Override
    public void setInForEach(boolean skipFlag) {
        this.skipFlag = skipFlag;
    }

    @Override
    public boolean isTableExpanding() {
        // True when the in-for-each flag is set, or when a merge cell or a for-each tag is
        // current.
        return skipFlag || (currentCell != null || currentForEach != null);
    }

    @Override
    public boolean isSkipping() {
        // Depends only on the current for-each tag, not on the flag set through setInForEach.
        return currentForEach != null;
    }

    @Override
    public void resetState() {
        assert scopeStack.size() > 0 : "at least single scope must exist";
        // The new scope is constructed from the current top scope.
        scopeStack.push(new TagState(scopeStack.peek()));
    }

    @Override
    public TagState getTagState() {
        return scopeStack.peek();
    }

    public int maxForEachLevel() {
        // Highest level among scopes whose tag is a ForEachTag; 0 when there is none.
        int depth = 0;
        for (final TagState scope : scopeStack) {
            if (scope.tag instanceof ForEachTag)
                depth = Math.max(depth, scope.tag.getLevel());
        }
        return depth;
    }

    @Override
    public TagState getForEachState(ForEachTag tag) {
        // ArrayDeque iterates from the head, so the innermost scope whose group starts with this
        // tag is found first; returns null if there is none.
        for (final TagState scope : scopeStack) {
            if (scope.group != null && scope.group.getStartTag().equals(tag))
                return scope;
        }
        return null;
    }

    @Override
    public TagState getEndForEachState(EndForEachTag tag) {
        // Same innermost-first search, but matching the group's end tag.
        for (final TagState scope : scopeStack) {
            if (scope.group != null && scope.group.getEndTag().equals(tag))
                return scope;
        }
        return null;
    }

    @Override
    public TagState getNextTagState() {
        // Same as getTagState: peeks without popping.
        return scopeStack.peek();
    }

    @Override
    public TagState getPrevTagState() {
        assert scopeStack.size() > 1 : "at least single scope must remain";
        // Pops the top scope; when assertions are enabled, the assertion guards the root scope.
        return scopeStack.pop();
    }

    @Override
    public boolean applyState(TagState scope) {
        assert scopeStack.size() > 1 : "at least single scope must remain";
        // Removes the first scope equal to the given one wherever it sits, not only at the top;
        // returns false if it is absent.
        return scopeStack.remove(scope);
    }

    @Override
    public void setSuspended(boolean value) {
        // Applies to every scope, including the root.
        for (TagState s : scopeStack) s.last = value;
    }

    @Override
    public TagState getGroupState(ForeachGroup group) {
        for (final TagState scope : scopeStack) {
            // Matches by identity, unlike the equals-based searches above.
            if (scope.group == group)
                return scope;
        }
        return null;
    }

    @Override
    public void addElement(Element elem) {
        // Registered elements are only processed by flushOutput, after the whole document has been
        // walked.
        this.elementTracker.register(elem);
    }

    @Override
    public void onBeforeProcess() {

    }

    @Override
    public void onAfterProcess() {

    }

    @Override
    public DocumentPosition getPosition() {
        return this.position;
    }

    @Override
    public BaseTag getCurrentTag() {
        return this.currentTag;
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
    public TagStack getDocumentState() {
        return documentState;
    }

    @Override
    public void acceptValue(ReportValue value) {

    }

    public DataSourceStack getNodeStack() {
        return nodeStack;
    }

    @Override
    public WhitespaceMode getLookup() {
        // Maps the expand.out.text property: newline, ignore and trim select their modes, and any
        // other value gives PARAGRAPH.
        switch (report.getProperties().getString("expand.out.text")) {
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

    @Override
    public MergeTracker getMergeTracker() {
        return elementBuffer;
    }

    @Override
    public TableMergeHelper getPendingTags() {
        return nodeProcessor;
    }

    @Override
    public Stack<ForEachTableProcessor> getGroupStack() {
        return expansionHandlers;
    }

    @Override
    public void pushGroup(ForEachTableProcessor handler) {
        expansionHandlers.push(handler);
    }

    @Override
    public ForEachTableProcessor peekGroup() {
        return !expansionHandlers.isEmpty() ? expansionHandlers.peek() : null;
    }

    @Override
    public ForEachTableProcessor popGroup() {
        return expansionHandlers.pop();
    }

    @Override
    public void restoreIterator(DocIterator rowIt, int rowIndex) {
        rowIterators.put(rowIndex, rowIt);
    }

    @Override
    public DocIterator getIterator(int rowIndex) {
        return rowIterators.get(rowIndex);
    }

    @Override
    public void setCurrentGroup(ForeachGroup endRowGroup) {
        pendingEndRowGroup = endRowGroup;
    }

    @Override
    public boolean isRecording() {
        return endColumn;
    }

    @Override
    public void setRecording(boolean endCol) {
        endColumn = endCol;
    }

    @Override
    public ForeachGroup getCurrentGroup() {
        return pendingEndRowGroup;
    }

    @Override
    public void setLoopMode(boolean delay, int row) {
        delayedRow = new Pair<>(delay, row);
    }

    @Override
    public Pair<Boolean, Integer> getLoopState() {
        return delayedRow;
    }

    @Override
    public boolean isInMergedRange(int row, int col, ElementCell destCell) {
        // Returns false when no expansion handler is active or no group covers the cell; otherwise
        // returns the handler's isInsideColumnGroup answer for that group.
        ForEachTableProcessor currExpansionHandler = peekGroup();
        if (currExpansionHandler == null) return false;
        ForeachGroup currGroup = currExpansionHandler.findGroupForCell(row, col, false, destCell);
        if (currGroup != null) {
            return currExpansionHandler.isInsideColumnGroup(currGroup);
        }
        return false;
    }

    @Override
    public void setEvaluating(boolean expandWithContent) {
        this.expandWithContent = expandWithContent;
    }

    @Override
    public boolean isEvaluating() {
        return expandWithContent;
    }
}
