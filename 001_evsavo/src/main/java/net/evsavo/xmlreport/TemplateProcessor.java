package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedDeque;
import net.evsavo.chart.chartml.ChartModel;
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
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.tags.TagPropUtil;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.ImportPair;
import net.evsavo.util.LocaleResolver;
import net.evsavo.util.StringUtil;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datawriter.DataWriterElement;
import net.evsavo.util.state.ImportState;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.CellCopier;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.xsnv.ElementStateStack;
import net.evsavo.xmlreport.xsnv.TagRegistry;
import net.evsavo.xmlreport.xsnv.TagState;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;
import org.apache.commons.lang3.StringEscapeUtils;

/** Applies a datasource to a template document. */
public class TemplateProcessor implements ProcessContext {

	/** Applies the datasources to a template document and returns the generated document. */
	public static Document processDocument(final ProcessContext caller, final Map<String, DataSourceProvider> dataProviders, final Document src, final ProcessReport proc, final DataSourceIterator batchIterator, final Map<String, String> batchParameters, final ProcessReport.PhoneHomeStats phoneHomeStats, final ErrorHandler errorHandler) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
		if (TemplateProcessor.LOG.isInfoEnabled())
			TemplateProcessor.LOG.info(String.format("Data processor: %s", proc.getDataProcessorVersion()));
		// Only the top-level call registers datasource names with the verifier; nested calls with
		// a caller share the caller's error handler.
		if ((caller == null) && errorHandler.isVerifyOn())
			errorHandler.setDataSources(dataProviders.keySet());
		if (TemplateProcessor.LOG.isInfoEnabled() && (dataProviders != null)) {
			final StringBuilder buf = new StringBuilder("Applying datasources [");
			for (final Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
				buf.append(entry.getKey()).append('=').append(entry.getValue().getClass().getSimpleName()).append(';');
			// Replaces the trailing ';' with ']'; if the map is empty this overwrites the '['
			// instead, so the log reads "Applying datasources ]".
			buf.setCharAt(buf.length() - 1, ']');
			TemplateProcessor.LOG.info(buf.toString());
		}
		AssertDocBody.verify(src);

		final Document dest = new Document(src.getHeader());
		final TemplateProcessor xsnv; 
		if (caller != null)
			xsnv = new TemplateProcessor(caller, dest, proc);
		else
			xsnv = new TemplateProcessor(dataProviders, dest, proc, phoneHomeStats, errorHandler);

		try {
			final IDebugHandler debugHandler = proc.getDebugHandler();
			DataSourceNode batchNode = null;
			if (batchIterator != null) {
				// Only the first batch entry is used for this document; its node is pushed so tags
				// and batch parameters can resolve against it, and it is popped and closed after
				// processing.
				batchNode = (DataSourceNode)batchIterator.next();
				xsnv.dataContext.push(batchNode, batchIterator.getTag().getDatasource());
			}
			
			if (debugHandler != null) {
				xsnv.debugDocument = new EvsavoDocument(src);
				// Assumes at least one provider when debugging; an empty map throws
				// NoSuchElementException here.
				final DataSourceProvider firstProvider = dataProviders.values().iterator().next();
				xsnv.debugCommand = debugHandler.datasourceStart(firstProvider, new DebugDatasourceState(DebugDatasourceState.Variable.factory(proc.getParameters())), null, xsnv.debugDocument, null);
				// An execute code of 0 from the debugger aborts processing.
				if (xsnv.debugCommand.getExecute() == 0)
					throw new DebugException(0);
			}
		
			try {
				DocIterator li = new DocIterator(src);
				while (li.hasNext()) {
					final Element elem = li.nextElement();
					if (errorHandler.isVerifyOn())
						errorHandler.verify(elem);
					// An element may hand back a new iterator (for example after a loop or
					// import), which then replaces the current one so processing continues from
					// there.
					final DocIterator di = elem.accept(xsnv, li, 0);
					if (di != null)
						li = di;
				}
			} catch (TagException | DataSourceException te) {
				// Attaches the current tag position before cleanup so the error reports where in
				// the template it occurred.
				te.setDocPos(xsnv.position2);
				if (debugHandler != null)
					debugHandler.exceptionHit(te, new EvsavoDocument.Tag(xsnv.debugTag), xsnv.debugDocument, new EvsavoDocument(xsnv.document));
				// Closes stacked nodes and open iterators before rethrowing so no datasource
				// resources leak on failure.
				xsnv.cleanupOnError();
				throw te;
			}

			if (xsnv.importInfos != null)
				proc.addImportInfo(xsnv.importInfos);

			if (batchNode != null) {
				if ((batchParameters != null) && (batchParameters.size() > 0)) {
					for (final Map.Entry<String, String> entry : batchParameters.entrySet()) {
						final String value = entry.getValue();
						if (StringUtils.isNullOrEmpty(value))
							continue;
						// replace each ${...} in the parameter with its value from the batch node
						final StringBuilder buf = new StringBuilder(value);
						int index = 0;
						while (true) {
							final int start = buf.indexOf("${", index);
							if (start == -1)
								break;
							final int end = buf.indexOf("}", start);
							// An opening ${ with no closing brace ends the scan, leaving the rest
							// of the value unchanged.
							if (end == -1)
								break;
							// The leading quote is prepended before the ${...} text, and the whole
							// string is XML-escaped so it survives inside the single-quoted select
							// attribute of the synthesized out tag.
							final String query = "'" + buf.substring(start, end + 1);
							final OutTag outTag = (OutTag)BaseTag.factory("<wr:out select='"+StringEscapeUtils.escapeXml(query)+"'/>", 0, false);
							final Object result = batchNode.getOut(outTag, xsnv.dataContext.getNodeStack(), LocaleResolver.resolveLocale(xsnv.report, xsnv.locale), xsnv.acquireMacroState());
							// A resolved value replaces the whole ${...} span and the scan
							// restarts from the same index, so a result that itself contains ${ is
							// expanded again; an unresolved one is left in place and the scan
							// moves past its closing brace to avoid looping forever.
							if (result != null)
								buf.replace(start, end+1, result.toString());
							else
								index = end + 1;
						}
						entry.setValue(buf.toString());
					}
				}
				// The batch node must be popped before finishProcessing closes the remaining
				// stack, otherwise it would be closed twice.
				xsnv.dataContext.pop();
				batchNode.close();
			}
			// Must run before buildDocument so a pending mark is closed and all iterators are
			// released first.
			xsnv.finishProcessing();
			final Document dst = xsnv.buildDocument();
			dst.completeDocument();
			dst.cleanUp();
			AssertDocBody.verify(dst);
			return dst;
		} catch (TimeoutException e) {
			xsnv.cleanupOnError();
			throw e;
		}
	}

	/** Imports a pod document into the source document.
	 * @param processReport the report being processed.
	 * @param src the document to process
	 * @param podDocument the pod document doc
	 * @param useChildStyles optionally overrides style from child document
	 * @return processed file
	 */
	public static Document importPodDocument(ProcessReport processReport, final Document src, final InputStream podDocument, final boolean useChildStyles) throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
		final Document dest = new Document(src.getHeader());
		final TemplateProcessor xsnv = new TemplateProcessor(processReport, dest, null);
		final DocumentImporter importer = new DocumentImporter(xsnv);
		return importer.importDocument(src, podDocument, ImportTag.StripMode.FULL, useChildStyles, false);
	}

	private ProcessReportAPI procApi;
	private final ReportProperties properties;

	@Override
	public DocIterator visitElement(final Element elem, final DocIterator li, final int level) throws TableForEachExpansionHandlerException, TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
		// The timeout is checked only every defaultTimeoutCount elements (1000) to keep the
		// per-element cost low; the counter is reset after each check.
		if (timeoutCounter-- <= 0) {
			report.checkTimeout();
			timeoutCounter = defaultTimeoutCount;
		}
		// TOC and index fields nest; the counters track depth so tags inside them are emitted as
		// plain text rather than evaluated.
		if (elem instanceof ElementFieldTOC)
			tocNestCount++;
		else if (elem instanceof ElementFieldIndex)
			indexNestCount++;
		else if (elem instanceof ElementFieldEnd) {
			final ElementField fieldStart = ((ElementFieldEnd)elem).getFieldStart();
			if (fieldStart instanceof ElementFieldTOC)
				tocNestCount--;
			else if (fieldStart instanceof ElementFieldIndex)
				indexNestCount--;
		}
		BaseTag xmlTag = elem instanceof BaseTag ? (BaseTag)elem : null;
		// Elements wrapping a tag take precedence over the element itself being a tag.
		if (elem instanceof IElementWithTag)
			xmlTag = ((IElementWithTag)elem).getTag();
		if (xmlTag == null)
			return processElement(elem, li);
		
		if ((tocNestCount > 0) || (indexNestCount > 0)) {		// never apply datasource in TOC or Index fields
			final Element elem2 = new ElementText(xmlTag.getFullTag());
			return processElement(elem2, li);
		}
		phoneHomeStats.numTags++;
		currentTag2 = xmlTag;
		position2.pushTagStack(xmlTag);
		xmlTag = normaliseTagAttributes(xmlTag);
		final boolean presentDatasource = (dataSourceProviders != null) && dataSourceProviders.containsKey(xmlTag.getDatasource());
		switch (xmlTag.getXmlType()) {
			case 2:
			case 3:
			case 4:
			case 22:
			case 25:
			case 28:
			case 30:
				// These types set levelMarker one below the tag's level; the second group sets it
				// to the level itself. levelMarker then gates whether type 3 falls through to the
				// skip handling.
				levelMarker = xmlTag.getLevel() - 1;
				break;
			case 6:
			case 8:
			case 10:
			case 21:
			case 24:
			case 27:
			case 29:
			case 31:
				levelMarker = xmlTag.getLevel();
				break;
			default:
				break;
		}
		
		final BaseTag finalXmlTag = xmlTag;
		// True when a tag at this same level was skipped, meaning this tag closes a block that was
		// never evaluated.
		final boolean isEndTagToNonEvaulatedTag = runStack.getCurrent().getTagStates().stream().anyMatch(tagState -> tagState.getTag().getLevel() == finalXmlTag.getLevel() && tagState.isSkipped());
		switch (xmlTag.getXmlType()) {
			case 3:
				if ((levelMarker > 0) && !isEndTagToNonEvaulatedTag)
					break;
				// falls through
			case 1:
			case 2:
			case 4:
			case 22:
			case 23:
			case 25:
			case 28:
			case 30:
			case 32: {
				// tags belonging to a skipped tag are passed through unprocessed
				final TagState ts = runStack.getTopTagState();
				if (((ts != null) && ts.isSkipped()) || isEndTagToNonEvaulatedTag) {
					// Types 1 and 23 do not pop a tag state when skipped; all other listed types
					// do, keeping the run stack balanced with its pushes.
					if ((xmlTag.getXmlType() != 1) && (xmlTag.getXmlType() != 23))
						runStack.popTagState();
					position2.popTagStack();
					return processElement(li, elem, true);
				}
				break;
			}
			default:
				// Tags are processed only when no UDT updates are pending and the tag's datasource
				// is present; otherwise the tag is passed through unprocessed.
				if ((udtUpdates == null) && presentDatasource)
					break;
				switch (xmlTag.getXmlType()) {
					case 6:
					case 8:
					case 10:
					case 21:
					case 24:
					case 27:
					case 29:
						// Pushed as skipped so the matching end tag finds it via
						// isEndTagToNonEvaulatedTag and is passed through too.
						runStack.pushTagState(xmlTag, true);
						break;
					default:
						break;
				}
				position2.popTagStack();
				return processElement(li, elem, true);
		}

		// Validation runs once per tag object, on the first processing pass, guarded by the
		// validated flag.
		if (!xmlTag.isValidated()) {
			TagPropUtil.handleTagConversions(xmlTag);	// only do here to prevent error messages on non-process runs
			getDataSource(xmlTag.getDatasource()).validateTag(xmlTag);
			getDataSource(xmlTag.getDatasource()).approveDenyModifySelect(xmlTag);
			xmlTag.setValidated(true);
		}
		if (LOG.isDebugEnabled())
			LOG.debug("Applying tag " + StringUtil.toLogText(xmlTag.safeToText()));
		header.setTagsApplied(true);
		
		if (report.getDebugHandler() != null) {
			debugTag = currentTag2;
			DebugSupport.check(report.getDebugHandler().isPaused());
			boolean breakpoint = debugCommand.getExecute() == 1 || report.getDebugHandler().isPaused();
			// Execute code 1 or a paused handler always stops; code 2 stops only on tags whose id
			// attribute matches a breakpoint GUID.
			if (!breakpoint && debugCommand.getBreakpointGuids() != null && debugCommand.getExecute() == 2) {
				for (int ind=0; ind<debugCommand.getBreakpointGuids().length; ind++) {
					if (debugCommand.getBreakpointGuids()[ind].equals(currentTag2.getAttribute("id"))) {
						breakpoint = true;
						break;
					}
				}
			}
			if (breakpoint) {
				DebugSupport.check(importInfos2.size() != 0);
				final String[] importStack = getFieldNames(importInfos2.size() == 0);
				debugCommand = report.getDebugHandler().datasourceBreakpointHit(dataContext.getNode(xmlTag.getDatasource()).getDatasourceState(dataContext.getNodeStack()), importStack, new EvsavoDocument.Tag(currentTag2), debugDocument, new EvsavoDocument(document));
				if (debugCommand.getExecute() == 0)
					throw new DebugException(0);
			}
		}

		if (report.getEventHandler() != null) {
			final Map map = report.getEventHandler().processTag(xmlTag.getXmlType(), xmlTag.getAttributes());
			// The event handler's map replaces all attributes; it is copied first in case it is
			// the same map as the tag's attributes, which clear() would otherwise empty.
			if (map != null) {
				final Map tmp = new HashMap();
				tmp.putAll(map);
				xmlTag.getAttributes().clear();
				xmlTag.getAttributes().putAll(tmp);
			}
		}
		final DocIterator di;
		try {
			di = processTag2(elem, li, level, xmlTag);
		} catch (final TagException | DataSourceException | TemplateParseException | OutputLimitationException e) {
			e.setFullTag(xmlTag.safeToText());
			throw e;
		} catch (final TinyException e) {
			// TinyException and IllegalArgumentException are wrapped into the declared exception
			// types so callers see only report exceptions.
			throw new DataSourceException(e.getMessage(), e, 0);
		} catch (final IllegalArgumentException ex) {
			throw new TemplateParseException(ex.getMessage(), ex, 5);
		}
		// The tag stack is popped only on success; on an exception the pushed tag stays so
		// setDocPos reports this tag.
		position2.popTagStack();
		currentForm = null;
		return di;
	}

	/** Closes a pending mark and all data source iterators once the document has been processed. */
	@Override
	public void finishProcessing() throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
		// A mark still open at document end is closed with a synthesized end element.
		if (pendingMark != null) {
			processElement(null, new ElementMarkEnd(pendingMark), true);
			pendingMark = null;
		}
		runStack.finish();
		closeAllSources();

		if (LOG.isDebugEnabled())
			LOG.debug("Successfully completed applying datasource to document " + header.getDocumentName());
	}
	
	private void cleanupOnError() {
		try {
			closeAllSources();
		} catch (final Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	private void closeAllSources() throws DataSourceException {
		closeStackIterators();
		closeOpenIterators();
	}

	private void closeStackIterators() throws DataSourceException {
		// Closes nodes from the top of the stack down, innermost first.
		for (int i = dataContext.size() - 1; i >= 0; i--)
			dataContext.getNode(i).close();
	}

	private void closeOpenIterators() throws DataSourceException {
		// closeIterator removes the entry from the list, so the loop always takes index 0 until
		// the list is empty.
		while (openIterators.size() > 0)
			closeIterator(openIterators.get(0));
	}
	
	private void closeIterator(final DataSourceIterator iterator) throws DataSourceException {
		iterator.close();
		openIterators.remove(iterator);
	}

	private DataSourceIterator openIterator(final ForEachTag forEachTag, final DataSourceNode topNode, final DataContext nodeStack) throws DataSourceException {
		final DataSourceIterator iterator = topNode.iterator(forEachTag, nodeStack.getNodeStack());
		openIterators.add(iterator);
		return iterator;
	}
	
	public DataContext dataContext;
	private int expansionCount = 0;

	private ConcurrentLinkedDeque<MacroState> macroStatePool = new ConcurrentLinkedDeque<>();
	
	/**
	 * Pooled states are reused and refreshed with the current tag's type and attributes; a new
	 * state is created only when the pool is empty.
	 */
	public MacroState acquireMacroState() {
		if (macroStatePool.size() == 0)
			return new MacroState(currentTag2, report.getEventHandler());
		final MacroState wms = macroStatePool.pop();
		if (currentTag2 != null) {
			wms.setXmlType(currentTag2.getXmlType());
			wms.setAttributes(currentTag2.getAttributes());
		}
		else {
			DebugSupport.fail();
			wms.setXmlType(0);
		}
		return wms;
	}
	
	public void releaseMacroState(final MacroState macroState) {
		// Attributes are cleared on release so the pooled state does not hold the tag's map.
		macroState.setAttributes((Map)null);
		macroStatePool.push(macroState);
	}

	protected TemplateProcessor() {
		properties = new ReportProperties();
		document = new Document();
		header = document.getHeader();
		body = new DocBody(document);
		
		reportInfo = createUtilState();
		defaultUseParentFormat = createHeaderState();	
		dpi = properties.getInt("default.image.dpi");
	}


	protected TemplateProcessor(final Map<String, DataSourceProvider> dataProviders, final Document destDoc, final ProcessReportAPI proc, final ProcessReport.PhoneHomeStats phoneHomeStats, final ErrorHandler errorHandler) throws DataSourceException {
		procApi = proc;
		properties = proc.getProperties();
		this.dataSourceProviders = dataProviders;
		reportInfo = createUtilState();
		defaultUseParentFormat = createHeaderState();	
		dpi = properties.getInt("default.image.dpi");
		this.phoneHomeStats = phoneHomeStats;
		// Counts and names every provider for the usage stats; the names are appended with a ';'
		// separator.
		phoneHomeStats.numDatasources += dataProviders.size();
		for (final DataSourceProvider provider : dataProviders.values()) {
			phoneHomeStats.datasourceNames += provider.getDatasourceName() + ';';
		}
		dataContext = new DataContext();
		for (final Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
			dataContext.push(entry.getValue().getRootNode(), entry.getKey());
		removeMode = RemoveMode.REMOVE_NADA;

		document = destDoc;
		header = destDoc.getHeader();
		body = new DocBody(destDoc);
		report = (ProcessReport)proc;
		initFromProcess(proc, destDoc);
		if (proc.isTrackImports() || (report.getDebugHandler() != null))
			importInfos = new ArrayList<>();
		runStack.init(false);
		currentSection = destDoc.getHeader().getFirstSection();
		try {
			if (proc.getDataMode() != 0) {
				elementStack = new LinkedList<>();
				elementStack.add(((ProcessReport)proc).getDataWriter().getRoot());
				for (final Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
					String name = StringUtils.makeSafeElementName(entry.getKey());
					// A name that reduces to nothing after making it a safe element name falls
					// back to "datasource".
					if (name.length() == 0)
						name = "datasource";
					final DataWriterElement elemDatasource = ((ProcessReport)proc).getDataWriter().getRoot().addElement(name);
					elementStack.add(elemDatasource);
				}
			}
		} catch (TinyException e1) {
			throw new DataSourceException(e1.getMessage(), e1, 0);
		}
		if (errorHandler != null)
			this.errorHandler = errorHandler;
	}


	private TemplateProcessor(final ProcessContext caller, final Document destDoc, final ProcessReportAPI proc) {
		procApi = proc;
		properties = proc.getProperties();
		document = destDoc;
		reportInfo = createUtilState();
		defaultUseParentFormat = createHeaderState();	
		dpi = properties.getInt("default.image.dpi");
		header = destDoc.getHeader();
		body = new DocBody(destDoc);
		report = (ProcessReport)proc;
		final TemplateProcessor src = (TemplateProcessor)caller;
		// A nested processor shares the caller's providers, stats, data context and error handler,
		// so nodes pushed by the caller stay visible.
		this.dataSourceProviders = src.dataSourceProviders;
		this.phoneHomeStats = src.phoneHomeStats;
		this.dataContext = src.dataContext;
		this.errorHandler = src.errorHandler;
		removeMode = RemoveMode.REMOVE_NADA;
		initFromProcess(proc, destDoc);
		if (proc.isTrackImports() || (report.getDebugHandler() != null))
			importInfos = new ArrayList<>();
		runStack.init(false);
		currentSection = destDoc.getHeader().getFirstSection();
	}

	private TemplateProcessor(final ProcessReportAPI proc, final Document destDoc, final UdtUpdate[] udts) {
		properties = proc.getProperties();
		dataSourceProviders = new HashMap<>();
		phoneHomeStats = new ProcessReport.PhoneHomeStats();
		// With UDT updates and an empty provider map, no tag has a present datasource, so every
		// tag is passed through unprocessed.
		udtUpdates = udts;
		removeMode = RemoveMode.REMOVE_NADA;

		reportInfo = createUtilState();
		defaultUseParentFormat = createHeaderState();	
		dpi = properties.getInt("default.image.dpi");
		document = destDoc;
		header = destDoc.getHeader();
		body = new DocBody(destDoc);
		report = (ProcessReport)proc;
		initFromProcess(proc, destDoc);
		dataContext = new DataContext();
		runStack.init(false);
		currentSection = destDoc.getHeader().getFirstSection();
	}
	
	private static class TableBounds {
		private int startIndex = -1;
		private int endIndex = -1;
		public TableBounds(final DocBody body) {
			final ElementTable table = body.getCurrentTable();
			if (table != null) {
				final int level = table.getNestingLevel();
				startIndex = body.getTableStart(level);
				endIndex = body.getTableEnd(level);
			}
		}
		public int getStartIndex() {
			return startIndex;
		}
		public int getEndIndex() {
			return endIndex;
		}
	}

	
	private static class VerticalMerge {
		ElementCell mCell;
		int mRowIndex;
		
		public VerticalMerge(final ElementCell firstVertParent, final int firstVertRowIndex) {
			mCell = firstVertParent;
			mRowIndex = firstVertRowIndex;
		}
		public boolean hasCell() {
			return mCell != null;
		}
		public void release() {
			// A vertical merge spanning fewer than two rows is removed on release.
			if (mCell != null && mCell.getMergedRowCount() < 2)
				mCell.removeVerticalMerge();
			mCell = null;
		}
	}

	private static class ParaCharPair {
		ElementPara para = null;
		ElementChar character = null;
	};

	public int levelMarker = 0;

	public enum LinkState {
		LINK_NONE,
		LINK_GOOD,
		LINK_EMPTY;

		public static LinkState[] copyValues() {
			return values().clone();
		}
		public static LinkState fromName(final String name) {
			return Enum.valueOf(LinkState.class, name);
		}
	};

	private DocBody currentBody;
	public ElementSection currentSection;

	private boolean defaultUseParentFormat;

	private boolean finishedFlag = false;
	private DocIterator fallbackIterator = null;
	private Set<BaseTag> forEachStartTags = new HashSet<>();
	private DocBody body;

	private DocumentPosition position = new DocumentPosition();
	private DocumentPosition headerPosition = new DocumentPosition();
	/**
	 * Starts pointing at the body position; the tag stack and error positions use whichever
	 * position this references.
	 */
	private DocumentPosition position2 = position;
	public ElementStateStack runStack = new ElementStateStack();
	private Stack<Object> caseValues = new Stack<>();
	private Map<SwitchTag, ArrayList<ElementSection>> switchSections = new HashMap<>();
	private SwitchTag currentSwitch = null;
	private boolean skipCase = false;
	private boolean inSwitch;

	private ImportState reportInfo;

	// report processing
	private ProcessReport report;
	private Document document;
	private DocHeader header;
	private Map<String, DataSourceProvider> dataSourceProviders;
	private ErrorHandler errorHandler = new ErrorHandler();
	private List<DataSourceIterator> openIterators = new ArrayList<>();
	private boolean finalFlag;
	UdtUpdate[] udtUpdates;
	
	public DebugCommand debugCommand;
	private BaseTag debugTag;
	public EvsavoDocument debugDocument;
	private int tocNestCount = 0;
	private int indexNestCount = 0;

	private BaseTag currentTag;
	private int pendingDepth;
	private int pendingRowIndex;
	private int pendingColumnIndex;
	private boolean deleteRowPending = false;
	private boolean repeatRow = false;
	private boolean hasOutput = false;

	private BaseTag currentTag2;
	
	private ElementWorksheet currentWorksheet;
	private final List<ElementWorksheet> worksheets = new ArrayList<>();
	private Stack<ElementSection> sectionStack = new Stack<>();
	private Stack<ElementSection> headerSectionStack = new Stack<>();
	private ElementMarkEnd pendingMarkEnd;
	private IElementForm currentForm;
	private DocIterator savedIterator = null;
	private ChartModel chartModel = new ChartModel();
	private final TagRegistry tagRegistry = new TagRegistry();
	private CellCopier cellCopier = new CellCopier();
	private final Map<String, ImportPair<ImportTag, ElementSection>> importSections = new HashMap<>();

	// datasource mode
	private int levelMax = 0;
	private boolean suppressOutput;
	private int listLevel = -1;
	private ListIndexProperty listIndexProperty = null;
	private int listNumber = -1;

	private ArrayList<String> variables;
	private boolean isEvaluate = false;
	private List<BaseAccessProvider> accessProviders = null;
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	public List<ImportInfo> importInfos;
	public List<List<ImportInfo>> importInfos2 = new ArrayList<>();
	private ElementMark pendingMark = null;
	private LinkedList<DataWriterElement> elementStack;
	/** number of elements processed between timeout checks. */
	private static int defaultTimeoutCount = 1000;
	private int timeoutCounter = defaultTimeoutCount;
	private ProcessReport.PhoneHomeStats phoneHomeStats;
	public int expand = 0;
	public RemoveMode removeMode;
	private static final String[] WORD_EXTENSIONS = { "docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml" };
	private static final String[] IMAGE_EXTENSIONS = { "bmp", "dib", "gif", "jpeg", "jpg", "png", "tif", "tiff" };

	public enum RemoveMode {REMOVE_NADA, REMOVE_NO, REMOVE_YES;
    public static RemoveMode[] copyValues() {
        return values().clone();
    }
    public static RemoveMode fromName(final String name) {
        return valueOf(RemoveMode.class, name);
    }
}
	private static final ClassLogger LOG = ClassLogger.getLogger(TemplateProcessor.class);

	private static boolean debugLogging = false;

	private boolean inForEachRow = false;

	private int dpi = 96;

	private static boolean selectClassic = net.evsavo.xmlreport.SystemProperties.Props.getBoolean("select.test-classic");

	private Locale locale;	
}
