package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedDeque;
import net.evsavo.chart.chartml.ChartSheetBuilder;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.debug.DebugException;
import net.evsavo.debug.IDebugHandler;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.LocaleHelper;
import net.evsavo.util.StringUtils;
import net.evsavo.util.XmlEscaper;
import net.evsavo.util.whitespace.WhitespaceMode;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.MergeTracker;
import net.evsavo.xmlreport.context.StyleMerger;
import net.evsavo.xmlreport.context.TagStack;
import net.evsavo.xmlreport.context.TagState;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;
import org.apache.commons.lang3.StringEscapeUtils;

public class ReportProcessor implements ProcessorContext {

	/** The first cell of a vertical merge and the row it is in. */
	private static class VertMergeState {
		ElementCell firstVertParent;
		int firstVertRowIndex;

		public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
			this.firstVertParent = firstVertParent;
			this.firstVertRowIndex = firstVertRowIndex;
		}

		public boolean hasParent() {
			return firstVertParent != null;
		}

		public void clear() {
			// The first cell's merge is undone only when fewer than 2 cells were merged. The
			// reference is dropped either way.
			if (firstVertParent != null && firstVertParent.getVertMergeCount() < 2)
				firstVertParent.clearVertMerge();
			firstVertParent = null;
		}
	}

	/** Row and column of the current table in a body, -1 if not in a table. */
	private static class TablePosition {
		private int row = -1;
		private int column = -1;

		public TablePosition(DocBody body) {
			// Row and column are read at the current table's own nesting level. Both stay -1 when
			// there is no table.
			ElementTable table = body.getCurrentTable();
			if (table != null) {
				int level = table.getNestingLevel();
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

	/** A paragraph and a character format. */
	private static class ParaFormat {
		ElementPara para = null;
		ElementChar character = null;
	}

	public enum LinkState {
		LINK_NONE, LINK_GOOD, LINK_EMPTY;

		/** Returns a copy of the values. */
		public static LinkState[] copyValues() {
			return (LinkState[]) values().clone();
		}

		/** Returns an enum value by its name. */
		public static LinkState fromName(String name) {
			return Enum.valueOf(LinkState.class, name);
		}
	}
	
	private static final Log log = Log.getLogger(ReportProcessor.class);


	private static boolean defaultInline = false;

	private List<BaseAccessProvider> accessProviders = null;

	public enum ReportValue {
		REMOVE_NADA, REMOVE_NO, REMOVE_YES;

		/** Returns a copy of the values. */
		public static ReportValue[] copyValues() {
			return (ReportValue[]) values().clone();
	    }

		/**
		 * Returns an enum value by its name. 
		 * @param name the name of the constant to be returned.
		 * @throws IllegalArgumentException if the specified enum type has
		 * 		no constant with the specified name.
		 */
		public static ReportValue fromName(String name) {
			return Enum.valueOf(ReportValue.class, name);
	    }
	}
	
	/** The processor doing the work. */
	private ProcessReportAPI reportApi;
	/** The active properties object. */
	private final ReportProperties properties;
	private ChartSheetBuilder chartConverter = new ChartSheetBuilder();

	private boolean deleteRowPending;
	private boolean endForEachPending;

	private boolean keepValue = false;

	private int depth = 0;

	private boolean flagX = false;
	private boolean flagY = false;
	
	private int levelCount = 0;
	
	private int lastIteratorIndex = -1;
	private ListIndexProperty listIndex = null;
	private int currentTagLevel = -1;

	private ErrorHandler errorHandler = new ErrorHandler();

	private BaseTag pendingTag;
	private int ifEndIndex;
	private int endOffset;


	private WhitespaceMode expandMode;

	/** true if we track tables in workbooks (sheets). */
	private boolean defaultUseParentFormat;
	

	private DocBody currentBody;

	private int defaultDpi = 96;

	private static boolean classicSelect = SystemProperties.Props.getBoolean("select.test-classic");

	/** Open iterators, so they can be closed if an exception occurs. */
	private List<DataSourceIterator> activeIterators = new ArrayList<DataSourceIterator>();
	
	private final MergeTracker columnExpansionState = new MergeTracker();
	
	private StyleMerger datasourceState = new StyleMerger();

	/** The sections for each import. */
	private Map<ImportTag, ElementSection> importSections = new HashMap<ImportTag, ElementSection>();

	/** The current list of data sources. */
	public DataSourceStack dataSources;
	
	public int counter = 0;

	/** The data providers by name. */
	private Map<String, DataSourceProvider> dataProviders;

	/** The master process. */
	private ProcessReport processReport;
	
	/** Usage statistics. */
	private ProcessReport.PhoneHomeStats phoneHomeStats;

	/**
	 * Locale we are currently using.
	 */
	private Locale locale;

	/** Resulting document. */
	private Document document;

	/** The header of {@link #document}. */
	private DocHeader docHeader;
	/** The body of the document. */
	private DocBody body;

	/** The current tag level. */
	public int currentLevel = 0;

	/** If we are an Update copy. */
	UdtUpdate[] udtUpdates;
	private boolean collectGuids = false;
	private ArrayList<String> guids;

	/** The current debugger command. */
	public DebugCommand debugCommand;

	/** The last tag hit - if a TagException or DatasourceException occurs, this is the tag that caused it. */
	private BaseTag lastTag;

	/** The template document for the debugger. */
	public EvsavoDocument debugDocument;

	public ReportValue removeMode;

	private int tocDepth = 0;
	private int indexDepth = 0;

	/** The current tag we are processing. */
	private BaseTag currentTag;

	/** The section the current object is on. */
	public ElementSection currentSection;

	/** The current worksheet we are processing. */
	private ElementWorksheet worksheet;

	private Stack<ElementSection> pendingSections = new Stack<ElementSection>();

	private Stack<ElementSection> sectionBackStack = new Stack<ElementSection>();
	private ElementMarkEnd markEnd;
	private IElementForm currentForm;

	private DocumentPosition mainPosition = new DocumentPosition();
	private DocumentPosition endPosition = new DocumentPosition();
	/** What the current document position is. */
	private DocumentPosition position = mainPosition;

	/** Date format for printing date. */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	private boolean emptyForEachRow = false;

	/** The imports, if tracked. */
	public List<ImportInfo> importInfos;

	public List<List<ImportInfo>> importInfos2 = new ArrayList<List<ImportInfo>>();

	/** A mark whose end has not been added yet. */
	private ElementMark pendingMark = null;

	/** Where the data output is written, NULL if we aren't doing data output. */
	private LinkedList<XmlWriter> elementStack;
	/** Number of tags processed between timeout checks. */
	private static int timeoutInterval = 1000;
	/** Tags left until the next timeout check. */
	private int timeoutCounter = timeoutInterval;
	public TagStack tagStack = new TagStack();
	private Stack<Object> results = new Stack<Object>();

	private boolean ignoreFlag = false;
	
	private boolean rowsRemoved;

	/** Document file extensions. */
	private static final String[] docExtensions = {"docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml"};
	/** Image file extensions. */
	private static final String[] imageExtensions =  {"bmp", "dib", "gif", "jpeg", "jpg", "png", "tif", "tiff"};


	private ConcurrentLinkedDeque<MacroState> macroStatePool = new ConcurrentLinkedDeque<MacroState>();

	/**
	 * Applies the data providers to the template and returns the resulting document.
	 * 
	 * @param	caller			the processor to share data sources with, or NULL for a new set.
	 * @param	dataProviders	the data providers by name.
	 * @param	src				the template.
	 * @param	proc			the report being run.
	 * @param	batchIterator	the batch iterator, or NULL if not a batch report.
	 * @param	batchParameters	the batch parameters whose ${...} values are filled in.
	 * @param	phoneHomeStats	usage statistics.
	 * @param	errorHandler	the error handler.
	 */
	public static Document applyDatasources(ProcessorContext caller, Map<String, DataSourceProvider> dataProviders, Document src, ProcessReport proc, 
			                                DataSourceIterator batchIterator, Map<String, String> batchParameters, ProcessReport.PhoneHomeStats phoneHomeStats, ErrorHandler errorHandler) 
			throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException,
		           InvalidImportException, TableForEachExpansionHandlerException {
		if (log.isInfoEnabled())
			log.info(String.format("Data processor: %s", proc.getDataProcessorVersion()));
	    // Only the top-level call registers data source names for verification. A processor built
	    // from a caller shares the caller's handler.
	    if ((caller == null) && errorHandler.isVerifyOn())
	    	errorHandler.setDataSources(dataProviders.keySet());

		if (log.isInfoEnabled() && (dataProviders != null)) {
			StringBuilder buf = new StringBuilder("Applying datasources [");
			for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
				buf.append(entry.getKey()).append('=').append(entry.getValue().getClass().getSimpleName()).append(';');
			// The trailing ';' becomes ']'. With no providers, the '[' itself is replaced instead.
			buf.setCharAt(buf.length() - 1, ']');
			log.info(buf.toString());
		}

		AssertDocBody.assertDocument(src);
		Document dest = new Document(src.getHeader());
		ReportProcessor xsnv;
		if (caller != null)
			xsnv = new ReportProcessor(caller, dest, proc);
		else
			xsnv = new ReportProcessor(dataProviders, dest, proc, phoneHomeStats, errorHandler);
		try {
			IDebugHandler debugHandler = proc.getDebugHandler();
			DataSourceNode batchNode = null;
			// A batch report pushes its first row as a node before the template runs. That node is
			// popped and closed once the batch parameters are filled in.
			if (batchIterator != null) {
				// make sure we have a first row if this is a batch report
				batchNode = (DataSourceNode)batchIterator.next();
				xsnv.dataSources.addNode(batchNode, batchIterator.getTag().getDatasource());
			}
			if (debugHandler != null) {
				xsnv.debugDocument = new EvsavoDocument(src);
				// The debugger is started with whichever provider the map yields first.
				DataSourceProvider firstProvider = dataProviders.values().iterator().next();
				xsnv.debugCommand = debugHandler.datasourceStart(firstProvider, new DebugDatasourceState(DebugDatasourceState.Variable.factory(proc.getParameters())), 
										                         null, xsnv.debugDocument, null);
				if (xsnv.debugCommand.getExecute() == 0)
					throw new DebugException(0);
			}
			try {
				DocIterator li = new DocIterator(src);
				while (li.hasNext()) {
					Element elem = li.advance();
					if (errorHandler.isVerifyOn())
						errorHandler.verify(elem);

					// An element may hand back a new iterator. Walking then continues from it
					// instead of from li.
					DocIterator di = elem.accept(xsnv, li, 0);
					if (di != null)
						li = di;
				}
			} catch (TagException | DataSourceException te) {
				// The failing position is recorded, the debugger is told, and all iterators are
				// closed before the exception is rethrown.
				te.setDocPos(xsnv.position);
				if (debugHandler != null)
					debugHandler.exceptionHit(te, new EvsavoDocument.Tag(xsnv.lastTag), xsnv.debugDocument, new EvsavoDocument(xsnv.document));
				xsnv.cleanupQuietly();
				throw te;
			}
			if (xsnv.importInfos != null)
				proc.addImportInfo(xsnv.importInfos);
			if (batchNode != null) {
				if (batchParameters != null) {
					for (Map.Entry<String, String> entry : batchParameters.entrySet()) {
						String value = entry.getValue();
						if (!StringUtils.isNullOrEmpty(value)) {
							// replace each ${...} with its value
							StringBuilder buf = new StringBuilder(value);
							int index = 0;
							// Each "${...}" is replaced with its value from the batch row. For
							// "a${b}c", start is 1 and end is 4, so "${b}" is replaced and the
							// scan resumes after the inserted text, which is never rescanned. A
							// null result leaves the placeholder and skips past it, and an
							// unclosed "${" ends the scan.
							for ( ; ; ) {
								int start = buf.indexOf("${", index);
								if (start == -1)
									break;
								int end = buf.indexOf("}", start);
								if (end == -1)
									break;
								String query = StringEscapeUtils.escapeXml("'" + buf.substring(start, end + 1));
								OutTag outTag = (OutTag)BaseTag.factory("<wr:out select='" + query + "'/>", 0, false);
								Object result = batchNode.getOut(outTag, xsnv.dataSources.nodesArray(), 
										                         LocaleHelper.chooseParseLocale(xsnv.processReport, xsnv.locale), xsnv.acquireMacroState());
								if (result != null) {
									String text = result.toString();
									buf.replace(start, end + 1, text);
									index = start + text.length();
								} else
									index = end + 1;
							}
							// The caller's map is updated in place.
							entry.setValue(buf.toString());
						}
					}
				}
				xsnv.dataSources.popNode();
				batchNode.close();
			}
			xsnv.finishProcessing();
			dest = xsnv.getDocument();
			dest.refreshSheetTables();
			dest.resetCaches();
			AssertDocBody.assertDocument(dest);
		} catch (TimeoutException e) {
			// On timeout, open iterators and nodes are closed before the exception is rethrown.
			xsnv.cleanupQuietly();
			throw e;
		}
		return dest;
	}

	/** Imports one doc into another. */
	public static Document importDocument(ProcessReport processReport, Document src, InputStream podDocument, boolean useChildStyles)
			throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, TinyException, 
		           InvalidImportException, TableForEachExpansionHandlerException {
		Document dest = new Document(src.getHeader());
		ReportProcessor xsnv = new ReportProcessor(processReport, dest, null);
		DocumentImporter importer = new DocumentImporter(xsnv);
		return importer.mergeChild(src, podDocument, ImportTag.StripMode.FULL, useChildStyles, false);
	}

	@Override
	public DocIterator visit(Element elem2, DocIterator li, int level) throws TableForEachExpansionHandlerException, 
			TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException { 
		// Post-decrement means the check runs when the counter has already reached 0, so with an
		// interval of 1000 the timeout is checked once every 1001 visited elements, then the
		// counter is reset.
		if (timeoutCounter-- <= 0) {
			processReport.checkTimeout();
			timeoutCounter = timeoutInterval;
		}
		// Counts how deeply TOC and index fields are nested; a field end lowers the count that
		// matches the type of the field it closes.
		if (elem2 instanceof ElementFieldTOC)
			tocDepth++;
		else if (elem2 instanceof ElementFieldIndex)
			indexDepth++;
		else if (elem2 instanceof ElementFieldEnd) {
			ElementField fieldStart = ((ElementFieldEnd)elem2).getField();
			if (fieldStart instanceof ElementFieldTOC)
				tocDepth--;
			else if (fieldStart instanceof ElementFieldIndex)
				indexDepth--;
		}
		BaseTag xmlTag = (elem2 instanceof net.evsavo.tags.BaseTag) ? (BaseTag)elem2 : null;
		if (elem2 instanceof IElementWithTag)
			xmlTag = ((IElementWithTag)elem2).getTag();

		Element elem = null;
		if (xmlTag == null)
			return processElement(elem2, li);

		TagState ts;
		// TOCs and indexes copy over tags - they don't process them. So ignore those
		if ((tocDepth > 0) || (indexDepth > 0)) {
			elem = new ElementText(xmlTag.getFullTag());
			return processElement(elem, li);
		}
		phoneHomeStats.numTags++;

		// From here on, every normal return must pop this tag stack entry (see the pops before the
		// copy returns and after processTag2).
		currentTag = xmlTag;
		// if we are in an EndNote or FootNote, then we want to push the tag on that docs tag stack.
		position.pushTagStack(xmlTag);

		xmlTag = normalizeTag(xmlTag);
		boolean presentDatasource = dataProviders != null && dataProviders.containsKey(xmlTag.getDatasource());

		// set the current level from the tag type
		switch (xmlTag.getXmlType()) {
		case 2: 
		case 3: 
		case 4:
		case 22:
		case 25:
		case 28:
		case 30:
			this.currentLevel = xmlTag.getLevel() - 1;
			break;
		case 6:
		case 8:
		case 10:
		case 21:
		case 24:
		case 27:
		case 29:
		case 31:
			this.currentLevel = xmlTag.getLevel();
			break;
		}

		switch (xmlTag.getXmlType()) {
		// Type 3 joins the no-data check below only at level 0 or less. At a deeper level it goes
		// straight on to processing.
		case 3:
			if (this.currentLevel > 0)
				break;
		case 1:
		case 2:
		case 4: 
		case 22:
		case 23: 
		case 25:
		case 28:
		case 30:
		case 32:
			ts = this.tagStack.topTag();
			// While the top tag state is in no-data mode, these tags are copied unprocessed. All
			// types except 1 and 23 also remove that top entry.
			if ((ts != null) && ts.isNoData()) {
				if ((xmlTag.getXmlType() != 1) && (xmlTag.getXmlType() != 23))
					this.tagStack.removeTag();
				this.position.popTagStack();
				return copyElement(li, elem2, true);	// this tag is in ignore mode (part of a block with no data) - ignore it
			}
			break;
		default: 
			// Other types run only in a normal (non-update) processor and only when their data
			// source is one of the providers. Otherwise they are copied as they are.
			if ((this.udtUpdates == null) && presentDatasource)
				break;
			switch (xmlTag.getXmlType()) {
			case 6: 
			case 8: 
			case 10: 
			case 21: 
			case 24: 
			case 27: 
			case 29:
				// Even when copied unprocessed, these types still push an entry marked true onto
				// the tag stack.
				this.tagStack.pushTag(xmlTag, true);
				break;
			}
			
			this.position.popTagStack();
			
			return copyElement(li, elem2, true);
		}
		// Validation and select approval run once per tag object. The flag stops them from
		// repeating when the same tag is visited again.
		if (!xmlTag.isValidated()) {
			this.getDataSourceProvider(xmlTag.getDatasource()).validateTag(xmlTag);
			this.getDataSourceProvider(xmlTag.getDatasource()).approveDenyModifySelect(xmlTag);
			xmlTag.setValidated(true);
		}
		if (log.isDebugEnabled())
			log.debug("Applying tag " + XmlEscaper.unescape(xmlTag.safeToText()));
		
		this.docHeader.setProcessedTags(true);
		if (this.processReport.getDebugHandler() != null) {
			lastTag = currentTag;
			DebugException2.breakIf((this.processReport.getDebugHandler().isPaused()));
			// Execute 1 or a paused handler always breaks. Execute 2 breaks only on a tag whose
			// "id" attribute matches one of the breakpoint guids.
			boolean breakpoint = this.debugCommand.getExecute() == 1 ||
								 	this.processReport.getDebugHandler().isPaused();
			if (!breakpoint && (this.debugCommand.getBreakpointGuids() != null) && 
					(this.debugCommand.getExecute() == 2)) {
				for (int ind = 0; ind < this.debugCommand.getBreakpointGuids().length; ind++) {
					if (this.debugCommand.getBreakpointGuids()[ind].equals(this.currentTag.getAttribute("id"))) {
						breakpoint = true;
						break;
					}
				}
			}
			if (breakpoint) {
				DebugException2.breakIf(this.importInfos2.size() != 0);
				String[] importStack = this.getListNames((importInfos2.size() == 0));
				this.debugCommand = this.processReport.getDebugHandler().datasourceBreakpointHit(this.dataSources.findNode(
						xmlTag.getDatasource()).getDatasourceState(this.dataSources.nodesArray()), importStack, new EvsavoDocument.Tag(this.currentTag), 
								this.debugDocument, new EvsavoDocument(this.document));
				// An execute value of 0 from the debugger ends the run.
				if (this.debugCommand.getExecute() == 0)
					throw new DebugException(0);
			}
		}
		
		if (this.processReport.getEventHandler() != null) {
			Map map = this.processReport.getEventHandler().processTag(xmlTag.getXmlType(), xmlTag.getAttributes());
			if (map != null) {
				// The returned map is copied before the attributes are cleared, because it may be
				// the attribute map itself. Clearing first would then empty both.
				Map tmp = new HashMap<>();
				tmp.putAll(map);
				xmlTag.getAttributes().clear();
				xmlTag.getAttributes().putAll(tmp);
			}
		}
		
		DocIterator di;
		try {
			di = processTag2(elem2, li, level, xmlTag);
		} catch (TagException | DataSourceException | TemplateParseException | OutputLimitationException e) {
			// The tag's text is attached so the error shows which tag failed. TinyException
			// becomes a DataSourceException, and IllegalArgumentException becomes a
			// TemplateParseException.
			e.setFullTag(xmlTag.safeToText());
			throw e;
		} catch (TinyException e) {
			throw new DataSourceException(e.getMessage(), e, 0);
		} catch (IllegalArgumentException ex) {
			throw new TemplateParseException(ex.getMessage(), ex, 5);
		}
			
		this.position.popTagStack();

		// The form is reset after each tag so it does not carry over to the next one.
		this.currentForm = null;
		return di;
	}

	/** Complete processing the report. */
	@Override
	public void finishProcessing() throws TagException, DataSourceException, OutputLimitationException, IOException, 
		TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
		if (this.pendingMark != null) {
			copyElement(null, new ElementMarkEnd(pendingMark), true);
			this.pendingMark = null;
		}
		
		// Pops the blank state that every constructor pushes.
		tagStack.popState();

		this.closeAll();

		if (log.isDebugEnabled())
			log.debug("Successfully completed applying datasource to document " + docHeader.getTitle());
	}

	private void cleanupQuietly() {
		try {
			this.closeAll();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
	}

	private void closeAll() throws DataSourceException {
		closeNodeIterators();
		drainIterators();
	}

	private void closeNodeIterators() throws DataSourceException {
		// Nodes are closed from the top of the stack down to the first one.
		for (int i=dataSources.size()-1;i>=0;i--) {
			DataSourceNode node = dataSources.getNode(i);
			node.close();
		}
	}

	private void drainIterators() throws DataSourceException {
		// closeIterator removes each iterator from the list, so this loop ends only when every
		// close succeeds. A close that throws leaves that iterator in the list and stops the
		// drain.
		while(activeIterators.size() > 0) {
			closeIterator(activeIterators.get(0));
		}
	}

	private void closeIterator(DataSourceIterator iterator) throws DataSourceException {
		iterator.close();
		activeIterators.remove(iterator);
	}


	private DataSourceIterator openIterator(ForEachTag forEachTag, DataSourceNode topNode, DataSourceStack nodeStack) throws DataSourceException {
		DataSourceIterator iterator = topNode.iterator(forEachTag, nodeStack.nodesArray());
		// Every opened iterator is recorded so that closeAll can close it if processing fails.
		activeIterators.add(iterator);
		return iterator;
	}

	public MacroState acquireMacroState() {
		// States are reused from the pool when one is available. A new state takes the current tag
		// directly, while a pooled one is refilled from the current tag.
		if (macroStatePool.size()==0) {
			return new MacroState(currentTag,processReport.getEventHandler());
		} else {
			MacroState wms = macroStatePool.pop();
			if (currentTag!= null) {
				wms.setXmlType(currentTag.getXmlType());
				wms.setAttributes(currentTag.getAttributes());
			} else {
				// With no current tag, the type is 0 and the attributes stay null from the
				// release.
				DebugException2.breakIfDebug();
				wms.setXmlType(0);
			}
			return wms;
		}
	}
	
	public void releaseMacroState(MacroState macroState) {
		// Attributes are cleared on release so a pooled state keeps no reference to an earlier
		// tag's map.
		macroState.setAttributes((Map)null);
		macroStatePool.push(macroState);
	}

	/**
	 * Creates a processor with an empty document.
	 */
	protected ReportProcessor() {
		properties = new ReportProperties();
		this.document = new Document();
		this.docHeader = document.getHeader();
		this.body = new DocBody(this.document);
		this.expandMode = this.createWorkArea();
		defaultUseParentFormat = computeTablesTracked();
		defaultDpi = properties.getInt("default.image.dpi");
	}

	/**
	 * Constructor.
	 * 
	 * @param dataProviders
	 *            The data providers by name.
	 * @param destDoc
	 *            The document to write to.
	 * @param proc
	 *            The report being run.
	 * @param phoneHomeStats
	 *            Usage statistics.
	 * @param errorHandler
	 *            The error handler, NULL to use a new one.
	 */
	protected ReportProcessor(Map<String, DataSourceProvider> dataProviders, Document destDoc, ProcessReportAPI proc, 
			ProcessReport.PhoneHomeStats phoneHomeStats, ErrorHandler errorHandler) throws DataSourceException {
		reportApi = proc;
		this.properties = proc.getProperties();
		this.dataProviders = dataProviders;
		this.expandMode = this.createWorkArea();
		defaultUseParentFormat = computeTablesTracked();
		defaultDpi = properties.getInt("default.image.dpi");

		this.phoneHomeStats = phoneHomeStats;
		// Counts are added to the shared statistics, so several processors running on the same
		// stats add up.
		phoneHomeStats.numDatasources += dataProviders.size();
		for (DataSourceProvider provider : dataProviders.values())
			phoneHomeStats.datasourceTypes += provider.getDatasourceName() + ';';
		
		dataSources = new DataSourceStack();
		// Each provider's root node is pushed under its map key, which is the name tags use to
		// select a data source.
		for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
			dataSources.addNode(entry.getValue().getRootNode(), entry.getKey());

		removeMode = ReportValue.REMOVE_NADA;
		this.document = destDoc;
		this.docHeader = destDoc.getHeader();
		this.body = new DocBody(destDoc);
		processReport = (ProcessReport)proc;
		this.setLocaleFrom(proc, destDoc);
		if (proc.isTrackImports() || (this.processReport.getDebugHandler() != null))
			importInfos = new ArrayList<ImportInfo>();
		
		// finishProcessing pops this state at the end.
		this.tagStack.pushState(false);	// push a blank state as there are no tag details yet
		this.currentSection = destDoc.getHeader().getSection();

		try {
			// With data output on, the stack starts at the writer's root, followed by one child
			// per provider. A name that becomes empty once made safe is replaced with
			// "datasource".
			if (proc.getDataMode() != 0) {	// user wants us to dump the "data" tree too
				elementStack = new LinkedList<XmlWriter>();
				elementStack.add(((ProcessReport)proc).getDataWriter().getRoot());
				
				for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
					String name = StringUtils.makeSafeElementName(entry.getKey());
					if (name.length() == 0)
						name = "datasource";
					XmlWriter elemDatasource = ((ProcessReport)proc).getDataWriter().getRoot().addElement(name);
					elementStack.add(elemDatasource);
				}
			}
		} catch (TinyException e1) {
			throw new DataSourceException(e1.getMessage(), e1, 0);
		}

		// A null handler keeps the one created at the field.
		if (errorHandler != null)
			this.errorHandler = errorHandler;
	}

	/**
	 * Constructor that shares the data sources of the caller.
	 */
	private ReportProcessor(ProcessorContext caller, Document destDoc, ProcessReportAPI proc) {
		this.reportApi = proc;
		this.properties = proc.getProperties();
		this.document = destDoc;
		this.expandMode = this.createWorkArea();
		defaultUseParentFormat = computeTablesTracked();
		defaultDpi = properties.getInt("default.image.dpi");

		this.docHeader = destDoc.getHeader();
		this.body = new DocBody(destDoc);
		this.processReport = (ProcessReport)proc;
		ReportProcessor src = (ReportProcessor)caller;
		// The caller's providers, statistics, error handler and data source stack are shared, not
		// copied. Nodes pushed by either processor are seen by both.
		this.dataProviders = src.dataProviders;
		this.phoneHomeStats = src.phoneHomeStats;
		this.dataSources = src.dataSources;
		this.errorHandler = src.errorHandler;
		this.removeMode = ReportValue.REMOVE_NADA;
		this.setLocaleFrom(proc, destDoc);
		if (proc.isTrackImports() || (this.processReport.getDebugHandler() != null))
			importInfos = new ArrayList<ImportInfo>();
		
		this.tagStack.pushState(false);	// push a blank state as there are no tag details yet
		this.currentSection = destDoc.getHeader().getSection();
	}
	
	
	/**
	 * this is the Udt update version of the routine.
	 */
	private ReportProcessor(ProcessReportAPI proc, Document destDoc, UdtUpdate[] udts) {
		this.properties = proc.getProperties();
		// With no providers and udtUpdates set, visit copies every tag that reaches its default
		// branch without running it.
		this.dataProviders = new HashMap<String, DataSourceProvider>();
		this.phoneHomeStats = new ProcessReport.PhoneHomeStats();
		this.udtUpdates = udts;
		this.removeMode = ReportValue.REMOVE_NADA;
		this.expandMode = this.createWorkArea();
		defaultUseParentFormat = computeTablesTracked();
		defaultDpi = properties.getInt("default.image.dpi");
		this.document = destDoc;
		this.docHeader = destDoc.getHeader();
		this.body = new DocBody(destDoc);
		this.processReport = (ProcessReport)proc;
		this.setLocaleFrom(proc, destDoc);
		this.dataSources = new DataSourceStack();
		
		this.tagStack.pushState(false);	// push a blank state as there are no tag details yet
		this.currentSection = destDoc.getHeader().getSection();
	}
	
	
	
	/*
	 * Sets the locale from the process, else from the document, else the default.
	 */
	private void setLocaleFrom(ProcessReportAPI proc, Document doc) {
		
		// A non-null process always decides the locale, even if its locale is null. The document
		// is used only without a process, and the default only when both give no locale.
		if (proc != null) 
			locale = proc.getLocale();
		else if (doc != null) { 
			locale = doc.getHeader().getDefaultChar().resolveLang().getLocale();
		}
		if (this.locale == null)
			this.locale = LocaleHelper.DEFAULT_LOCALE;
		if (log.isDebugEnabled())
			log.debug("Using locale " + this.locale);
	}

	/**
	 * Set the docHeader used by this processor. 
	 *
	 * @param header the header to use
	 */
	protected void setHeader(DocHeader header) {
		this.docHeader = header;
	}
	

}
