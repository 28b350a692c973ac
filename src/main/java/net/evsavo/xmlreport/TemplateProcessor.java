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
import net.evsavo.env.Log;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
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
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.tags.TagPropUtil;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.LocaleResolver;
import net.evsavo.util.XmlEscaper;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.context.MergeTracker;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.xsnv.ElementStateStack;
import net.evsavo.xmlreport.context.StyleMerger;
import net.evsavo.xmlreport.context.TagState;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;
import org.apache.commons.lang3.StringEscapeUtils;
import java.io.ByteArrayInputStream;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.HexCodec;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.xmlreport.errorhandling.Issue;
import org.apache.commons.io.IOUtils;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementImportEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.util.macro.MacroEvaluator;
import com.itextpdf.text.BadElementException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartSheetBuilder;
import net.evsavo.chart.chartml.chartparts.ChartTitles;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.drawingml.DrawingMLGraphics;
import net.evsavo.util.Pair;
import java.util.Date;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.ValueFormatter;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.datetime.EvsavoDateTime;
import java.nio.file.Paths;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.env.SystemWrapper;
import java.io.File;
import java.io.FileNotFoundException;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.format.htm.HtmlImage;
import org.apache.commons.io.FilenameUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import net.evsavo.tags.EndSwitchTag;
import java.util.ArrayDeque;
import java.util.Deque;
import net.evsavo.document.TableStyleProps;
import net.evsavo.util.AssertException;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.document.TableBody;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.util.LocaleParser;
import java.util.Hashtable;
import net.evsavo.xmlreport.xsnv.cellgrid.CellGridIterator;
import net.evsavo.xmlreport.xsnv.cellgrid.CellGridRowIterator;
import net.evsavo.xmlreport.xsnv.cellgrid.CellTarget;
import net.evsavo.chart.ChartPart;
import net.evsavo.chart.ChartXmlSupport;
import net.evsavo.xmlreport.xsnv.cellgrid.DestinationCursor;
import net.evsavo.util.FileUtils2;
import net.evsavo.env.LocaleSymbols;
import net.evsavo.xmlreport.layout.PageBreakSplitter;
import net.evsavo.xmlreport.context.ParseState;
import net.evsavo.xmlreport.context.TableChecks;
import net.evsavo.xmlreport.xsnv.cellgrid.TableGrid;
import net.evsavo.xmlreport.xsnv.cellgrid.TagPosition;
import net.evsavo.util.whitespace.WhitespaceMode;
import net.evsavo.util.xml.XmlWriter;

/** Applies a datasource to a template document. */
public class TemplateProcessor implements ProcessorContext {

	/** Applies the datasources to a template document and returns the generated document. */
	public static Document processDocument(final ProcessorContext caller, final Map<String, DataSourceProvider> dataProviders, final Document src, final ProcessReport proc, final DataSourceIterator batchIterator, final Map<String, String> batchParameters, final ProcessReport.PhoneHomeStats phoneHomeStats, final ErrorHandler errorHandler) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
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
		AssertDocBody.assertDocument(src);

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
				xsnv.dataContext.addNode(batchNode, batchIterator.getTag().getDatasource());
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
					final Element elem = li.advance();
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
				te.setDocPos(xsnv.currentPosition);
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
							final Object result = batchNode.getOut(outTag, xsnv.dataContext.nodesArray(), LocaleResolver.resolveLocale(xsnv.report, xsnv.locale), xsnv.acquireMacroState());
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
				// The batch node must be popped before finish closes the remaining
				// stack, otherwise it would be closed twice.
				xsnv.dataContext.popNode();
				batchNode.close();
			}
			// Must run before buildDocument so a pending mark is closed and all iterators are
			// released first.
			xsnv.finish();
			final Document dst = xsnv.getDocument();
			dst.refreshSheetTables();
			dst.resetCaches();
			AssertDocBody.assertDocument(dst);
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
		return importer.mergeChild(src, podDocument, ImportTag.StripMode.FULL, useChildStyles, false);
	}

	private ProcessReportAPI procApi;
	private final ReportProperties properties;

	@Override
	public DocIterator visit(final Element elem, final DocIterator li, final int level) throws TableForEachExpansionHandlerException, TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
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
			final ElementField fieldStart = ((ElementFieldEnd)elem).getField();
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
			return handleElement(elem, li);
		
		if ((tocNestCount > 0) || (indexNestCount > 0)) {		// never apply datasource in TOC or Index fields
			final Element elem2 = new ElementText(xmlTag.getFullTag());
			return handleElement(elem2, li);
		}
		phoneHomeStats.numTags++;
		processingTag = xmlTag;
		currentPosition.pushTagStack(xmlTag);
		xmlTag = convertSelectAttributes(xmlTag);
		final boolean presentDatasource = (dataSourceProviders != null) && dataSourceProviders.containsKey(xmlTag.getDatasource());
		switch (xmlTag.getXmlType()) {
			case BaseTag.END_FOREACH:
			case BaseTag.END_IF:
			case BaseTag.END_LINK:
			case BaseTag.END_SWITCH:
			case BaseTag.END_DRILL_DOWN:
			case BaseTag.END_REPEAT:
			case BaseTag.END_ROWEXPAND:
				// These types set levelMarker one below the tag's level; the second group sets it
				// to the level itself. levelMarker then gates whether type 3 falls through to the
				// skip handling.
				levelMarker = xmlTag.getLevel() - 1;
				break;
			case BaseTag.FOREACH:
			case BaseTag.IF:
			case BaseTag.LINK:
			case BaseTag.SWITCH:
			case BaseTag.DRILL_DOWN:
			case BaseTag.REPEAT:
			case BaseTag.ROWEXPAND:
			case BaseTag.COLUMNEXPAND:
				levelMarker = xmlTag.getLevel();
				break;
			default:
				break;
		}
		
		final BaseTag finalXmlTag = xmlTag;
		// True when a tag at this same level was skipped, meaning this tag closes a block that was
		// never evaluated.
		final boolean isEndTagToNonEvaulatedTag = runStack.currentState().getTags().stream().anyMatch(tagState -> tagState.getTag().getLevel() == finalXmlTag.getLevel() && tagState.isNoData());
		switch (xmlTag.getXmlType()) {
			case BaseTag.END_IF:
				if ((levelMarker > 0) && !isEndTagToNonEvaulatedTag)
					break;
				// falls through
			case BaseTag.ELSE:
			case BaseTag.END_FOREACH:
			case BaseTag.END_LINK:
			case BaseTag.END_SWITCH:
			case BaseTag.CASE:
			case BaseTag.END_DRILL_DOWN:
			case BaseTag.END_REPEAT:
			case BaseTag.END_ROWEXPAND:
			case BaseTag.END_COLUMNEXPAND: {
				// tags belonging to a skipped tag are passed through unprocessed
				final TagState ts = runStack.topTag();
				if (((ts != null) && ts.isNoData()) || isEndTagToNonEvaulatedTag) {
					// Types 1 and 23 do not pop a tag state when skipped; all other listed types
					// do, keeping the run stack balanced with its pushes.
					if ((xmlTag.getXmlType() != BaseTag.ELSE) && (xmlTag.getXmlType() != BaseTag.CASE))
						runStack.removeTag();
					currentPosition.popTagStack();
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
					case BaseTag.FOREACH:
					case BaseTag.IF:
					case BaseTag.LINK:
					case BaseTag.SWITCH:
					case BaseTag.DRILL_DOWN:
					case BaseTag.REPEAT:
					case BaseTag.ROWEXPAND:
						// Pushed as skipped so the matching end tag finds it via
						// isEndTagToNonEvaulatedTag and is passed through too.
						runStack.pushTag(xmlTag, true);
						break;
					default:
						break;
				}
				currentPosition.popTagStack();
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
			LOG.debug("Applying tag " + XmlEscaper.unescape(xmlTag.safeToText(), true));
		header.setProcessedTags(true);
		
		if (report.getDebugHandler() != null) {
			debugTag = processingTag;
			DebugException2.breakIf(!report.getDebugHandler().isPaused());
			boolean breakpoint = debugCommand.getExecute() == 1 || report.getDebugHandler().isPaused();
			// Execute code 1 or a paused handler always stops; code 2 stops only on tags whose id
			// attribute matches a breakpoint GUID.
			if (!breakpoint && debugCommand.getBreakpointGuids() != null && debugCommand.getExecute() == 2) {
				for (int ind=0; ind<debugCommand.getBreakpointGuids().length; ind++) {
					if (debugCommand.getBreakpointGuids()[ind].equals(processingTag.getAttribute("id"))) {
						breakpoint = true;
						break;
					}
				}
			}
			if (breakpoint) {
				DebugException2.breakIf(nestedImportInfos.size() == 0);
				final String[] importStack = getListNames(nestedImportInfos.size() == 0);
				debugCommand = report.getDebugHandler().datasourceBreakpointHit(dataContext.findNode(xmlTag.getDatasource()).getDatasourceState(dataContext.nodesArray()), importStack, new EvsavoDocument.Tag(processingTag), debugDocument, new EvsavoDocument(document));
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
			di = processTag(elem, li, level, xmlTag);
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
		currentPosition.popTagStack();
		currentForm = null;
		return di;
	}

	/** Closes a pending mark and all data source iterators once the document has been processed. */
	@Override
	public void finish() throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
		// A mark still open at document end is closed with a synthesized end element.
		if (pendingMark != null) {
			processElement(null, new ElementMarkEnd(pendingMark), true);
			pendingMark = null;
		}
		runStack.pop();
		closeAllSources();

		if (LOG.isDebugEnabled())
			LOG.debug("Successfully completed applying datasource to document " + header.getTitle());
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
		final DataSourceIterator iterator = topNode.iterator(forEachTag, nodeStack.nodesArray());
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
			return new MacroState(processingTag, report.getEventHandler());
		final MacroState wms = macroStatePool.pop();
		if (processingTag != null) {
			wms.setXmlType(processingTag.getXmlType());
			wms.setAttributes(processingTag.getAttributes());
		}
		else {
			DebugException2.breakIfDebug();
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
		
		reportInfo = resolveTextMode();
		defaultUseParentFormat = createHeaderState();	
		dpi = properties.getInt("default.image.dpi");
	}


	protected TemplateProcessor(final Map<String, DataSourceProvider> dataProviders, final Document destDoc, final ProcessReportAPI proc, final ProcessReport.PhoneHomeStats phoneHomeStats, final ErrorHandler errorHandler) throws DataSourceException {
		procApi = proc;
		properties = proc.getProperties();
		this.dataSourceProviders = dataProviders;
		reportInfo = resolveTextMode();
		defaultUseParentFormat = createHeaderState();	
		dpi = properties.getInt("default.image.dpi");
		this.phoneHomeStats = phoneHomeStats;
		// Counts and names every provider for the usage stats; the names are appended with a ';'
		// separator.
		phoneHomeStats.numDatasources += dataProviders.size();
		for (final DataSourceProvider provider : dataProviders.values()) {
			phoneHomeStats.datasourceTypes += provider.getDatasourceName() + ';';
		}
		dataContext = new DataContext();
		for (final Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
			dataContext.addNode(entry.getValue().getRootNode(), entry.getKey());
		removeMode = RemoveMode.REMOVE_NADA;

		document = destDoc;
		header = destDoc.getHeader();
		body = new DocBody(destDoc);
		report = (ProcessReport)proc;
		initFromProcess(proc, destDoc);
		if (proc.isTrackImports() || (report.getDebugHandler() != null))
			importInfos = new ArrayList<>();
		runStack.push(false);
		currentSection = destDoc.getHeader().getSection();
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
					final XmlWriter elemDatasource = ((ProcessReport)proc).getDataWriter().getRoot().writeText(name);
					elementStack.add(elemDatasource);
				}
			}
		} catch (TinyException e1) {
			throw new DataSourceException(e1.getMessage(), e1, 0);
		}
		if (errorHandler != null)
			this.errorHandler = errorHandler;
	}


	private TemplateProcessor(final ProcessorContext caller, final Document destDoc, final ProcessReportAPI proc) {
		procApi = proc;
		properties = proc.getProperties();
		document = destDoc;
		reportInfo = resolveTextMode();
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
		runStack.push(false);
		currentSection = destDoc.getHeader().getSection();
	}

	private TemplateProcessor(final ProcessReportAPI proc, final Document destDoc, final UdtUpdate[] udts) {
		properties = proc.getProperties();
		dataSourceProviders = new HashMap<>();
		phoneHomeStats = new ProcessReport.PhoneHomeStats();
		// With UDT updates and an empty provider map, no tag has a present datasource, so every
		// tag is passed through unprocessed.
		udtUpdates = udts;
		removeMode = RemoveMode.REMOVE_NADA;

		reportInfo = resolveTextMode();
		defaultUseParentFormat = createHeaderState();	
		dpi = properties.getInt("default.image.dpi");
		document = destDoc;
		header = destDoc.getHeader();
		body = new DocBody(destDoc);
		report = (ProcessReport)proc;
		initFromProcess(proc, destDoc);
		dataContext = new DataContext();
		runStack.push(false);
		currentSection = destDoc.getHeader().getSection();
	}
	
	private static class TableBounds {
		private int startIndex = -1;
		private int endIndex = -1;
		public TableBounds(final DocBody body) {
			final ElementTable table = body.getCurrentTable();
			if (table != null) {
				final int level = table.getNestLevel();
				startIndex = body.getRowNumAt(level);
				endIndex = body.getColumnAt(level);
			}
		}
		public int getStartIndex() {
			return startIndex;
		}
		public int getEndIndex() {
			return endIndex;
		}
	}

    /**
     * Holds information on vertical merged cells.  Used to temporarily
     * hold the first vertical merged cell and it's row for each column.
     */
    private static class VerticalMerge {

        @SuppressWarnings("WeakerAccess")
        ElementCell cell;
        @SuppressWarnings("WeakerAccess")
        int rowIndex;

        /**
         * Quick constructor.
         *
         * @param firstVertParent the first cell in the vert merge.
         * @param firstVertRowIndex the row for the first cell in the vert merge.
         */
        public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        /**
         * Returns true if this holds an actual ElementCell.
         *
         * @return true if this holds a cell.
         */
        public boolean hasCell() {
            return cell != null;
        }

        /**
         * Releases the cell - do not use again.
         */
        public void release()
        {
            // A first cell that ended up with fewer than two cells in its merge is not really
            // merged, so its vertical merge flag is cleared.
            if ((cell != null) && (cell.getVertMergeSpan() < 2))
                cell.clearVertMerge();

            cell = null;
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
	private DocumentPosition currentPosition = position;
	public ElementStateStack runStack = new ElementStateStack();
	private Stack<Object> caseValues = new Stack<>();
	private Map<SwitchTag, ArrayList<ElementSection>> switchSections = new HashMap<>();
	private SwitchTag currentSwitch = null;
	private boolean skipCase = false;
	private boolean inSwitch;

	private WhitespaceMode reportInfo;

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
	private int depth;
	private int lastBlockLevel;
	private boolean deleteRowPending = false;
	private boolean repeatRow = false;
	private boolean endedForEach = false;

	private BaseTag processingTag;
	
	private ElementWorksheet currentWorksheet;
	private final List<ElementWorksheet> worksheets = new ArrayList<>();
	private Stack<ElementSection> sectionStack = new Stack<>();
	private Stack<ElementSection> savedSections = new Stack<>();
	private ElementMarkEnd pendingMarkEnd;
	private IElementForm currentForm;
	private DocIterator currentIterator = null;
	private ChartSheetBuilder chartModel = new ChartSheetBuilder();
	private final StyleMerger importState = new StyleMerger();
	private MergeTracker cellCopier = new MergeTracker();
	private final Map<String, Pair<ImportTag, ElementSection>> pendingImports = new HashMap<>();

	// datasource mode
	private int nestingLevel = 0;
	private boolean suppressOutput;
	private int lastTagLevel = -1;
	private ListIndexProperty listIndex = null;
	private int lastRowIndex = -1;

	private ArrayList<String> guids;
	private boolean collectGuids = false;
	private List<BaseAccessProvider> accessProviders = null;
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	public List<ImportInfo> importInfos;
	public List<List<ImportInfo>> nestedImportInfos = new ArrayList<>();
	private ElementMark pendingMark = null;
	private LinkedList<XmlWriter> elementStack;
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
	private static final Log LOG = Log.getLogger(TemplateProcessor.class);

	private static boolean defaultInline = false;

	private boolean inForEachRow = false;

	private int dpi = 96;

	private static boolean selectClassic = net.evsavo.xmlreport.SystemProperties.Props.getBoolean("select.test-classic");

	private Locale locale;


    /**
     * Flags and tracks merged cells.
     */
    private static class CellMergeTracker {

        private Map<Integer, ElementCell> tableCells = new Hashtable<>();
        private Map<Integer, ElementCell> referenceCells = new HashMap<>();

        /**
         * Set to true when something is in the table.
         */
        private boolean dirty;

        /**
         * Call with every cell in the table/report before any other function is called.
         *
         * @param cell the cell to mark.
         */
        private void markCell(ElementCell cell) {
            dirty = true;
            // Cells not in a vertical merge only set the dirty flag.
            if (!cell.isMerged())
                return;

            if (cell.isVertMergeStart())
                referenceCells.put(cell.getReferenceId(), null);
            else {
                // A continuation cell takes one off the count of the first cell it merges into,
                // keyed by the parent's reference id.
                ElementCell destFirst = tableCells.get(cell.getVertMergeParent().getReferenceId());
                if (destFirst != null)
                    destFirst.setVertMergeSpan(destFirst.getVertMergeSpan() - 1);
                else
                    DebugException2.breakIfDebug();       // Vertical merge info is inconsistent.
            }
        }

        /**
         * Marks the vertical merged cells from their source tables.
         *
         * @param srcReferenceId  the reference id for the cell(s) in the source table.
         * @param destCell  the destination cell.
         */
        private void linkCell(int srcReferenceId, ElementCell destCell) {
            // Only continuations whose source first cell was marked are linked; other cells are
            // left as they are.
            if (!destCell.hasVertMergeParent() || !referenceCells.containsKey(srcReferenceId))
                return;

            ElementCell first = referenceCells.get(srcReferenceId);
            if (first == null) {
                // The first continuation copied for a reference id becomes the new first cell, and
                // later ones attach to it and raise its count.
                referenceCells.put(srcReferenceId, destCell);
                destCell.resetVertMerge();
            }
            else {
                destCell.setVertMergeParent(first);
                first.setVertMergeSpan(first.getVertMergeSpan() + 1);
            }
        }

        /**
         * Forgets the reference entry for this cell.
         *
         * @param cell the cell to forget.
         */
        private void unlinkCell(ElementCell cell) {
            // After this, continuations for the same reference id are no longer linked until the
            // cell is marked again.
            referenceCells.remove(cell.getReferenceId());
        }

        /**
         * Run through the table and merge the vertical merged cells.
         */
        private void mergeTableCells(ElementTable table) {
            // An empty table has no row 0 to size the list from.
            if (table.getRowCount() == 0)
                return;

            List<VerticalMerge> listCellInfo = new ArrayList<>(table.getRow(0).getCellCount());
            for (int indexRow = 0; indexRow < table.getRowCount(); indexRow++) {
                ElementRow rowOn = table.getRow(indexRow);
                // Columns before the row shift the start, so cells are tracked by grid column, not
                // by cell index.
                int columnOn = rowOn.getRowProps().getGridBefore();

                for (int indexCell = 0; indexCell < rowOn.getCellCount(); indexCell++) {
                    ElementCell cellOn = rowOn.getCell(indexCell);

                    // Grows the per-column list so every column this cell covers has a slot,
                    // counting columns skipped before the row and earlier spans.
                    for (int index = listCellInfo.size(); index < (columnOn + cellOn.getColSpan()); index++)
                        listCellInfo.add(new VerticalMerge(null, 0));

                    VerticalMerge vmci = listCellInfo.get(columnOn);
                    if (cellOn.hasVertMergeParent()) {
                        // A continuation only joins the merge above when that first cell spans the
                        // same number of columns; otherwise it starts a new merge at this column.
                        if (vmci.hasCell()  &&  vmci.cell.getColSpan() == cellOn.getColSpan()) {
                            cellOn.setVertMergeParent(vmci.cell);
                            vmci.cell.setVertMergeSpan(vmci.cell.getVertMergeSpan() + 1);
                        }
                        else {
                            vmci.release();
                            cellOn.resetVertMerge();
                            listCellInfo.set(columnOn, new VerticalMerge(cellOn, indexRow));
                        }
                    }
                    else if (cellOn.isVertMergeStart()) {
                        vmci.release();
                        cellOn.setVertMergeSpan(1);
                        listCellInfo.set(columnOn, new VerticalMerge(cellOn, indexRow));
                    }
                    else
                        vmci.release();

                    // Columns covered by the extra span of this cell cannot carry a merge from
                    // above, so those slots are closed.
                    for (int index = 1; index < cellOn.getColSpan(); index++)
                        listCellInfo.get(columnOn + index).release();
                    columnOn += cellOn.getColSpan();
                }
            }

            // Closes merges still open at the bottom of the table so one-cell merges lose their
            // flag.
            for (VerticalMerge vmci : listCellInfo)
                vmci.release();
        }
    }



	private int lastIndex = -1;

	/*
	 * level of the if tag that set repeatRow
	 */
	private int nestingDepth = 0;


    public int counter = 0;

  private boolean finished = false;

  private int count = 0;

  private int firstIndex = -1;

  private BaseTag pendingTag;

  private int mergeCount;

  private boolean active;

  private DocBody savedBody;


    /**
     * The locale comes from the process if there is one, otherwise from the document's default
     * style. LocaleResolver.DEFAULT_LOCALE is used when neither gives one.
     */
    private void initFromProcess(ProcessReportAPI proc, Document doc) {
        if (proc != null) {
            locale = proc.getLocale();
        } else if (doc != null) {
            locale = doc.getHeader().getDefaultChar().getLocale();
        }
        if (locale == null)
            locale = LocaleResolver.DEFAULT_LOCALE;
        if (LOG.isDebugEnabled())
            LOG.debug("Using locale " + locale);
    }


	protected void setHeader(DocHeader header) {
        this.header = header;
    }


    public static List<String> collectUdtGuids(ProcessReportAPI proc, Document src) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
        Document dest = new Document(src.getHeader());
		// Processing runs into a throwaway document, with no UDT updates, only to record the UDT
		// identifiers it meets.
		TemplateProcessor xsnv = new TemplateProcessor(proc, dest, new UdtUpdate[0]);
		xsnv.collectGuids = true;
		xsnv.guids = new ArrayList<String>();

        try {
            // Each accept processes one element and returns the iterator to continue from. This
            // may have skipped ahead past nested content.
            for (DocIterator li = new DocIterator(src); li.hasNext(); li = li.advance().accept(xsnv, li, 0)) {
                ;
            }

            xsnv.finish();
        } catch (TableForEachExpansionHandlerException e) {
            // A table forEach expansion failure is rethrown as a DataSourceException with code 0,
            // since this method does not declare it.
            throw new DataSourceException(e.getMessage(), e, 0);
        }

		return xsnv.guids;
	}


    public ProcessReport getProcessReport() {
        return report;
    }


    protected void setProcessReport(ProcessReport proc) {
        report = proc;
    }


    protected void setProcessingTag(BaseTag tag) {
        processingTag = tag;
    }


    protected void setLocale(Locale locale) {
        this.locale = locale;
    }


    // Moves the value/evaluate/test/select attribute of a tag into its node text.
    private BaseTag convertSelectAttributes(BaseTag xmlTag) throws DataSourceException {
        // selectClassic is read once per class load from select.test-classic.
        boolean testSelectToo = selectClassic;
        switch (xmlTag.getXmlType()) {
            case BaseTag.IF:
            case BaseTag.IMPORT:
            case BaseTag.LINK:
            case BaseTag.OUT:
            case BaseTag.SET:
            case BaseTag.TEXT:
            case BaseTag.NUMBER:
            case BaseTag.DATE:
            case BaseTag.IMAGE_DIRECT:
            case BaseTag.IMAGE_INDIRECT:
            case BaseTag.DOCUMENT_DIRECT:
            case BaseTag.DOCUMENT_INDIRECT:
                {
                    if (xmlTag.containsAttribute("value") && !testSelectToo) {
                        String select = xmlTag.getAttribute("value");
                        // A value attribute becomes a quoted literal node. An existing leading
                        // quote is not doubled.
                        if (!select.startsWith("'"))
                            select = "'" + select;
                        xmlTag.getAttributes().remove("value");
                        xmlTag.setNode(select);
                        return xmlTag;
                    }
                    // This reads as (no evaluate and no test) or testSelectToo. In classic mode
                    // the select path is always taken, even when evaluate or test is present.
                    if (!xmlTag.containsAttribute("evaluate") && !xmlTag.containsAttribute("test") || testSelectToo) {
                        if (!xmlTag.containsAttribute("select") && !xmlTag.containsAttribute("url"))
                            return xmlTag;
                        String key = xmlTag.containsAttribute("select") ? "select" : "url";
                        String select = xmlTag.getAttribute(key);
                        // Select values that already start with a quote or "=" are left as
                        // attributes. Conversion to a node happens only in classic mode.
                        if (!select.startsWith("'") && !select.startsWith("=")) {
                            if (testSelectToo) {
                                // In classic mode, a select whose query mode is non-zero is marked
                                // with a leading "!".
                                if (getDataSource(xmlTag.getDatasource()).getQueryMode(select, xmlTag) != 0)
                                    select = "!" + select;
                                xmlTag.getAttributes().remove("select");
                                xmlTag.setNode(select);
                                return xmlTag;
                            }
                            return xmlTag;
                        }
                        return xmlTag;
                    }
                    String key = xmlTag.containsAttribute("evaluate") ? "evaluate" : "test";
                    String select = xmlTag.getAttribute(key);
                    // Evaluate and test values always become "=" expressions. A value that already
                    // has "=" keeps a single one.
                    if (!select.startsWith("="))
                        select = "=" + select;
                    else
                        DebugException2.breakIfDebug();
                    xmlTag.getAttributes().remove(key);
                    xmlTag.setNode(select);
                    return xmlTag;
                }
            default:
                return xmlTag;
        }
    }


    /**
     * Iterator state is created lazily and stored on the iterator, so later calls at the same
     * position share it. Any other kind of user data is replaced.
     */
    private static CellMergeTracker getIteratorState(DocIterator iterator) {
        Object obj = iterator.currentData();
        if (obj instanceof CellMergeTracker)
            return (CellMergeTracker) obj;
        CellMergeTracker vmi = new CellMergeTracker();
        iterator.setData(vmi);
        return vmi;
    }


    private static CellMergeTracker getIteratorState(DocIterator iterator, int depth) {
        Object obj = iterator.dataAt(depth);
        if (obj instanceof CellMergeTracker)
            return (CellMergeTracker) obj;
        // The state is read back after storing, so the returned object is the one the iterator
        // holds.
        iterator.setDataAt(depth, new CellMergeTracker());
        return (CellMergeTracker) iterator.dataAt(depth);
    }


    // Updates the document position for a non-tag element and copies it to the output.
    private DocIterator handleElement(Element elem, DocIterator li) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        if (udtUpdates != null)
            elem = expandUdt(elem, li);
        // An open mark is closed before every element except types 3 and 9, so those two can stay
        // inside the mark.
        if (pendingMark != null && elem.getType() != Element.TYPE_CHAR && elem.getType() != Element.TYPE_TEXT) {
            li = processElement(li, new ElementMarkEnd(pendingMark), true);
            pendingMark = null;
        }
        switch (elem.getType()) {
            case Element.TYPE_BREAK:
                if (((ElementBreak) elem).getBreakType() == 1)
                    currentPosition.incrementParaNumber();
                break;
            case Element.TYPE_CELL:
                // The position table stack is pushed only when the input is nested deeper than the
                // position already tracks. This keeps the two depths in step when entering a
                // table.
                if (currentPosition.getTableDepth() < li.tableCount())
                    currentPosition.pushTableStack();
                currentPosition.getTableOn().nextCol();
                break;
            case Element.TYPE_PARA:
                currentPosition.incrementParaNumber();
                break;
            case Element.TYPE_TABLE:
                // Table numbers count only top-level tables; nested tables do not increment it.
                if (li.tableCount() == 1)
                    currentPosition.incrementTableNumber();
                if (currentPosition.getTableDepth() < li.tableCount())
                    currentPosition.pushTableStack();
                // Each new table starts with fresh iterator state, which replaces any state left
                // from a previous table.
                li.setData(new CellMergeTracker());
                break;
            case Element.TYPE_ROW:
                if (currentPosition.getTableDepth() < li.tableCount())
                    currentPosition.pushTableStack();
                currentPosition.getTableOn().nextRow();
                break;
            case Element.TYPE_TABLE_END:
                if (currentPosition.getTableDepth() >= li.tableCount())
                    currentPosition.popTableStack();
                // When a forEach is on top of the run stack, the end index is left for the forEach
                // to manage.
                if (runStack.topTag() != null && ForEachTag.isForEachTag(runStack.topTag().getTag().getXmlType()))
                    break;
                getIteratorState(li).mergeTableCells(body.getCurrentTable());
                break;
            case Element.TYPE_ROW_END:
                getIteratorState(li).dirty = false;
                break;
            case Element.TYPE_SECTION:
                currentPosition.incrementSectionNumber();
                currentForm = null;
                break;
            case Element.TYPE_HEADER:
                headerPosition.restartHeader();
                // headerPosition is restarted each time a header begins, and the run stack
                // switches with it.
                currentPosition = headerPosition;
                runStack.push(false);
                currentForm = null;
                break;
            case Element.TYPE_HEADER_END:
                currentPosition = position;
                runStack.pop();
                currentForm = null;
                break;
            case Element.TYPE_IMPORT_START:
                currentPosition.pushImportStack((ElementImportStart) elem);
                break;
            case Element.TYPE_IMPORT_END:
                currentPosition.popImportStack();
                break;
            default:
                break;
        }
        // removeMode applies to a single paragraph. At each new paragraph the previous output
        // paragraph is dropped only if it is blank and was marked REMOVE_YES, and the mode then
        // resets to REMOVE_NADA.
        if (elem instanceof ElementPara) {
            // remove the previous paragraph if it is empty and marked for removal
            if (removeMode == RemoveMode.REMOVE_YES && !body.getCurrentListBody().isEmpty() && body.getCurrentListBody().getLast() instanceof ElementPara
                    && ((ElementPara) body.getCurrentListBody().getLast()).isBlankAfterFirst()) {
                body.getCurrentListBody().removeLast();
                // The current run state must stop referring to the paragraph that was just
                // removed.
                runStack.currentState().setPrevPara((ElementPara) null);
            }
            removeMode = RemoveMode.REMOVE_NADA;
        }
        return processElement(li, elem, true);
    }


    // Returns the new input iterator position to process the next element
    private DocIterator processTag(Element elem, DocIterator li, int level, BaseTag xmlTag) throws TagException, InvalidImportException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, IllegalArgumentException, TableForEachExpansionHandlerException {
        try {
            switch (xmlTag.getXmlType()) {
                case BaseTag.OUT:
                case BaseTag.TEXT:
                case BaseTag.NUMBER:
                case BaseTag.DATE:
                case BaseTag.IMAGE_DIRECT:
                case BaseTag.DOCUMENT_DIRECT:
                    if (currentForm instanceof IElementFormText) {
                        IElementFormText formText = (IElementFormText) currentForm;
                        if (formText.getName().equals(xmlTag.getAttribute("nickname"))) {
                            // it is an out and a text field!
                            DebugException2.breakIfDebug();
                            // finalText is the text already at the end of the output before the
                            // out runs. It is used to split the new output from the existing text.
                            String finalText = "";
                            Element endElem = body.getCurrentListBody().getLast();
                            if (endElem instanceof ElementText)
                                finalText = ((ElementText) endElem).getText();
                            li = processOut(li, (OutTag) xmlTag);
                            endElem = body.getCurrentListBody().getLast();
                            if (endElem instanceof ElementText) {
                                ElementText endText = (ElementText) endElem;
                                // When the out appended to existing text, only the appended suffix
                                // becomes the field value and the text element is cut back to its
                                // earlier content. Otherwise the whole new text becomes the value
                                // and the element is removed.
                                if (finalText.length() > 0 && endText.getText().startsWith(finalText)) {
                                    ((IElementFormText) currentForm).setName(endText.getText().substring(finalText.length()));
                                    endText.setText(endText.getText().substring(0, finalText.length()));
                                    return li;
                                }
                                ((IElementFormText) currentForm).setName(endText.getText());
                                body.getCurrentListBody().removeLast();
                                return li;
                            }
                            DebugException2.breakIfDebug();
                            return li;
                        }
                    }

                    if (xmlTag.getAttribute("type").equals("BITMAP") || xmlTag.getAttribute("type").equals("SVG")) {
                        li = processBitmap(li, (OutTag) xmlTag);
                        break;
                    }

                    if (xmlTag.getAttribute("type").equals("BARCODE")) {
                        li = processBarcode(li, (OutTag) xmlTag);
                        break;
                    }

                    final boolean isTemplate = xmlTag.getAttribute("type").equals("TEMPLATE") || xmlTag.getAttribute("type").equals("BASE64_TEMPLATE") || xmlTag.getAttribute("type").equals("HEX_TEMPLATE");
                    if (!isTemplate && !isWordDocExtension(xmlTag.getAttribute("type"))) {
                        li = processOut(li, (OutTag) xmlTag);
                        break;
                    }

                    try {
                        MacroState wms = acquireMacroState();
                        InputDataContainer dataContainer = dataContext.findNode(xmlTag.getDatasource()).getOutStream((OutTag)xmlTag, dataContext.nodesArray(), wms);
                        releaseMacroState(wms);

                        InputStream data = dataContainer.getInputStream();
                        String encoding = dataContainer.getEncoding();

                        if (xmlTag instanceof OutTag && data != null) {
                            // BASE64 and HEX templates are read fully into memory and decoded
                            // before import. Any decode failure is reported as a
                            // TemplateParseException with code 4.
                            if (xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")) {
                                try {
                                    byte[] encoded = IOUtils.toByteArray(data);
                                    byte[] template = Base64Encoder.decode(encoded);
                                    data = new ByteArrayInputStream(template);
                                } catch (Exception e1) {
                                    throw new TemplateParseException("Error decoding BASE64_TEMPLATE (tag=" + ((OutTag) elem).toTextNoGuid() + ")", e1, 4);
                                }
                            } else if (xmlTag.getAttribute("type").equals("HEX_TEMPLATE")) {
                                try {
                                    byte[] encoded = IOUtils.toByteArray(data);
                                    byte[] template = HexCodec.decode(encoded);
                                    data = new ByteArrayInputStream(template);
                                } catch (Exception e1) {
                                    throw new TemplateParseException("Error decoding HEX_TEMPLATE (tag=" + ((OutTag) elem).toTextNoGuid() + ")", e1, 4);
                                }
                            }
                        }

                        // Only whether fakeVal is null matters to the display test. A stream with
                        // no data, or one reporting zero bytes available, counts as empty.
                        String fakeVal = (data == null || data.available() == 0 ? null : "fake");
                        // Without an explicit display attribute, empty data is tested as
                        // "notEmpty", so the tag produces nothing. Non-empty data gets an empty
                        // condition.
                        String display = xmlTag.containsAttribute("display") ? xmlTag.getAttribute("display") : (fakeVal == null ? "notEmpty" : "");
                        // A non-null result means the display condition suppressed the output, so
                        // no element or import is created.
                        if (applyDisplayCondition(display, fakeVal, li, xmlTag.getDatasource()) != null)
                            return li;

                        createDataElement(xmlTag, (String) null);

                        boolean usepf;                  //  if true, should use font & style of parent
                        boolean inline;                 //  if true, should actually be a para at start of currentish para
                        if (xmlTag.containsAttribute("use-parent-format"))
                            usepf = xmlTag.getAttribute("use-parent-format").equals("true");
                        else
                            usepf = defaultUseParentFormat;
                        if (xmlTag.containsAttribute("inline"))
                            inline = xmlTag.getAttribute("inline").equals("true");
                        else
                            inline = defaultInline;

                        if (xmlTag.containsAttribute("condition")) {
                            //  process any condition formatting tags and create a paragraph at the
                            //  end for any activated if content.
                            li = applyConditionalFormatting(li, (OutTag) xmlTag, "",
                                    null, true);
                            // Conditional formatting forces the parent format on, whatever
                            // use-parent-format said.
                            usepf = true;
                        }
                        String overwriteParentHeader = TagPropUtil.getOverwriteParentHeaderValue(xmlTag.getAttribute("overwrite-parent-headers"));
                        li = importTemplate(li, null, data, ImportTag.StripMode.FULL, null, encoding, BaseTag.useChildStyles(xmlTag, properties), usepf, true, inline, importState, overwriteParentHeader);
                    } catch (DataSourceException e1) {
                        // The tag is attached to the exception before asking the error handler.
                        // Only exceptions the handler does not ignore propagate.
                        e1.setProperties(xmlTag);
                        if (!errorHandler.ignore(xmlTag, e1))
                            throw e1;
                    }
                    break;

                case BaseTag.LINK:
                    li = processLink(li, (LinkTag) xmlTag);
                    break;

                case BaseTag.DRILL_DOWN:
                    li = processDrillDown(li, (DrillDownTag) xmlTag);
                    break;

                case BaseTag.BOOKMARK:
                    li = processBookmark(li, (BookmarkTag) xmlTag);
                    break;

                case BaseTag.QUERY:
                    li = processQuery(li, (QueryTag) xmlTag);
                    break;

                case BaseTag.FOREACH:
                case BaseTag.REPEAT:
                case BaseTag.ROWEXPAND:
                case BaseTag.COLUMNEXPAND:
                    ForEachTag forTag = (ForEachTag) xmlTag;

                    if (currentForm instanceof IElementFormDropDown) {
                        IElementFormDropDown formList = (IElementFormDropDown) currentForm;
                        if (formList.getName().equals(xmlTag.getAttribute("nickname"))) {
                            // This break marks where each row's output begins, so the loop below
                            // knows where to stop collecting text.
                            body.addElement(new ElementBreak(1));

                            // it is a foreach and a list box!
                            List<String> items = new ArrayList<String>();
                            DataSourceIterator itNode = openIterator(forTag, dataContext.findNode(xmlTag.getDataSourceName()), dataContext);

                            runStack.pushLoopTag(forTag, false, false);

                            // for each row of the data, process the insides.
                            int levelWhile = forTag.getLevel();
                            while (itNode.hasNext()) {
                                DataSourceNode node = (DataSourceNode) itNode.next();
                                dataContext.addNode(node, xmlTag.getDatasource());

                                for (DocIterator liSub = li.snapshot(); liSub != null && liSub.hasNext();) {
                                    Element newElem = liSub.advance();
                                    if (newElem instanceof BaseTag)
                                        liSub = newElem.accept(this, liSub, levelWhile);
                                }

                                dataContext.popNode();
                                node.close();

                                StringBuffer buf = new StringBuffer();
                                DebugException2.breakIfDebug();
                                // Output is removed backwards up to the break, and each piece of
                                // text is prepended so the item keeps its original order. Rows
                                // that produce no text add no item.
                                while (body.getCurrentListBody().size() > 0) {
                                    Element elemOn = body.findTopElement();
                                    if (elemOn instanceof ElementBreak) {
                                        break;
                                    }
                                    if (elemOn instanceof ElementText)
                                        buf.insert(0, ((ElementText) elemOn).getText());
                                    body.getLastElement();
                                }

                                if (buf.length() > 0)
                                    items.add(buf.toString());
                            }
                            runStack.removeTag();
                            closeIterator(itNode);
                            // Removes the break added before the loop.
                            body.getLastElement(); // remove final break

                            formList.setItems(items.toArray(new String[items.size()]));

                            // Endforeach
                            while (true) {
                                if (!li.hasNext()) {
                                    DebugException2.breakIfDebug();
                                    return li;
                                }
                                Element nextElem = li.advance();
                                xmlTag = nextElem instanceof BaseTag ? (BaseTag) nextElem : null;
                                if (nextElem instanceof IElementWithTag)
                                    xmlTag = ((IElementWithTag) nextElem).getTag();
                                if ((xmlTag != null) && (EndForEachTag.isEndForEachTag(xmlTag.getXmlType())) && (xmlTag.getLevel() == levelWhile))
                                    break;
                            }

                            body.advanceBody(li);
                            itNode.close();
                            return li;
                        }
                    }
                    li = processForEach(li, forTag);
                    break;

                case BaseTag.END_FOREACH:
                case BaseTag.END_IF:
                case BaseTag.END_LINK:
                case BaseTag.END_SWITCH:
                case BaseTag.END_DRILL_DOWN:
                case BaseTag.END_REPEAT:
                case BaseTag.END_ROWEXPAND:
                case BaseTag.END_COLUMNEXPAND:
                    li = processTagAtLevel(li, xmlTag, level);
                    break;

                case BaseTag.ELSE:
                    li = processOut(li, (OutTag) xmlTag);
                    break;

                case BaseTag.IMPORT:
                    li = processImport(li, (ImportTag) xmlTag, false);
                    break;

                case BaseTag.IMAGE_INDIRECT:
                case BaseTag.DOCUMENT_INDIRECT:
                    // These tag types are processed as type 9 imports. Data is copied because
                    // convert does not carry it over.
                    ImportTag convertedTag = (ImportTag) xmlTag.convert(9);
                    convertedTag.setData(xmlTag.getData());
                    li = processImport(li, convertedTag, false);
                    break;

                case BaseTag.IF:
                    if (currentForm instanceof IElementFormCheckBox) {
                        IElementFormCheckBox formCheckBox = (IElementFormCheckBox) currentForm;
                        if (formCheckBox.getName().equals(xmlTag.getAttribute("nickname"))) {
                            // it is an if and a check box!
                            MacroState wms = acquireMacroState();
                            boolean check = dataContext.findNode(xmlTag.getDatasource()).isIf((IfTag) xmlTag, dataContext.nodesArray(), wms);
                            releaseMacroState(wms);
                            // For a check box, the If's content is skipped and only the evaluated
                            // result is kept, as the checked state.
                            li = skipRemovedBlock(xmlTag, li, false);
                            formCheckBox.setChecked(check);
                            break;
                        }
                    }
                    li = processIf(li, (IfTag) xmlTag);
                    break;

                case BaseTag.SET:
                    li = processSet(li, (SetTag) xmlTag);
                    break;

                case BaseTag.SWITCH:
                    li = processSwitch(li, (SwitchTag) xmlTag);
                    break;

                case BaseTag.CASE:
                    li = processCase(li, (CaseTag) xmlTag);
                    break;

                case BaseTag.CHART:
                    li = processChart(li, (ChartTag) xmlTag, ((elem instanceof ElementChart) ? (ElementChart) elem : null));
                    break;

                default:
                    throw new TagException(13, "tag type: " + xmlTag.getXmlType(), xmlTag);
            }
        } catch (DataSourceException ex) {
            // In verify mode, data source errors of subtype 2 become warnings and processing
            // continues. All other errors propagate.
            if (errorHandler.isVerifyOn() && ex.getSubType() == 2) {
                errorHandler.getErrors().add(Issue.newWarning(Issue.Type.VERIFY, xmlTag, ex.getMessage()));
            } else
                throw ex; // for other exceptions, re-throw as before
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        return li;
    }


    private Element expandUdt(Element elem, DocIterator li) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        byte[] doclet = null;
        ElementMark mark = null;
        ElementContentControl ctrl = null;
        boolean insertInline = true;
        if (elem instanceof ElementMark && ((ElementMark) elem).getName().startsWith("_UDT")) {
            String guid = ((ElementMark) elem).getName();
            if (collectGuids)
                guids.add(guid);
            // format the last 32 characters as a dashed GUID
            StringBuffer buf = new StringBuffer(guid.substring(guid.length() - 32, guid.length()));
            buf.insert(20, '-');
            buf.insert(16, '-');
            buf.insert(12, '-');
            buf.insert(8, '-');
            guid = buf.toString();
            for (UdtUpdate udt : udtUpdates) {
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    mark = (ElementMark) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    break;
                }
            }
        } else if (elem instanceof ElementContentControl && ((ElementContentControl) elem).hasUdtName()) {
            String guid = ((ElementContentControl) elem).getUdtName();
            if (collectGuids)
                guids.add(guid);
            for (UdtUpdate udt : udtUpdates) {
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    ctrl = (ElementContentControl) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    insertInline = ((ElementContentControl) elem).getMode() == 2;
                    break;
                }
            }
        }

        if (doclet != null) {
            // udtUpdates is cleared so that processElement on this same element does not call
            // expandUdt again and recurse. It is restored once the doclet import has completed
            // normally.
            UdtUpdate[] saveUdts = udtUpdates; // Clear while processing to not loop
            udtUpdates = null;
            // The mark or content control itself is copied to the output before the doclet
            // contents are imported.
            processElement(li, elem, true);

            ByteArrayInputStream file = new ByteArrayInputStream(doclet);
            // Inline inserts drop only the doclet's leading paragraph. Otherwise nothing is
            // stripped, except that control type 2 always gets FULL stripping.
            ImportTag.StripMode stripMode = (insertInline ? ImportTag.StripMode.SINGLE_LEADING_PARA : ImportTag.StripMode.NOTHING);
            if (elem instanceof ElementContentControl) {
                ElementContentControl c = (ElementContentControl) elem;
                if (c.getMode() == 2)
                    stripMode = ImportTag.StripMode.FULL;
            }
            DocumentImporter podImporter = new DocumentImporter(this);
            podImporter.importTemplate(li, file, null, stripMode, null, null, true, false, false, false, importState, false);
            file.close();

            // The original content inside the mark or control is consumed and discarded up to its
            // matching end element, because the doclet replaces it. If the end element is never
            // found, the rest of the input is consumed.
            if (mark != null) {
                while (li.hasNext()) {
                    elem = li.advance();
                    if (elem instanceof ElementMarkEnd && ((ElementMarkEnd) elem).matches(mark))
                        break;
                }
            } else if (ctrl != null) {
                while (li.hasNext()) {
                    elem = li.advance();
                    if (elem instanceof ElementContentControlEnd && ((ElementContentControlEnd) elem).matchesStart(ctrl))
                        break;
                }
            }

            // skip input nested deeper than the body
            while (li.depth() > body.getDepth() && li.hasNext())
                li.advance();

            udtUpdates = saveUdts;
        }

        // Returns the last element read, which is the matching end element when a replacement
        // happened. Otherwise the original element is returned unchanged.
        return elem;
    }


    private DocIterator processElement(DocIterator li, Element elem, boolean handlePrevText)
            throws TableForEachExpansionHandlerException, DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException {
        // A pending state on the top of the run stack is cleared by whichever element comes next.
        // If that element is the same table that was last added to the body, the table is closed
        // instead of being copied again.
        if (runStack.topTag() != null && runStack.topTag().isLoopStarted()) {
            runStack.topTag().setLoopStarted(false);
            if (elem.getType() == Element.TYPE_TABLE) {
                Element endElem = body.findTopElement();
                if ((endElem instanceof ElementTable) && elem.equals(endElem)) {
                    // Close Element Table.
                    body.addTable((ElementTable)endElem);
                    return li;
                }
            }
        }
        if (handlePrevText)
            flushPendingText();
        switch (elem.getType()) {
            case Element.TYPE_CELL: { // Cell
                boolean shiftedCell = false;
                if (currentWorksheet != null) {
                    // if we copy a Cell and have a column number that does not match, we need to adjust the
                    // column width of the copy.
                    shiftedCell = li.currentCellIndex() != body.getCurrentRow().getCellCount();
                }

                CellMergeTracker vmInfo = getIteratorState(li);
                vmInfo.unlinkCell((ElementCell)elem);
                ElementCell srcCell = (ElementCell)elem;
                elem = copyCellWithParent(li, elem, shiftedCell);
                ElementCell dupCell = (ElementCell)elem;

                // The first cell of a vertical merge has its merge cleared on the copy, and the
                // source cell is recorded so the merge can be rebuilt later. Cells that have a
                // merge parent are tracked by that parent's reference id.
                if (vmInfo.dirty && srcCell.isVertMergeStart()) {
                    vmInfo.markCell(srcCell);
                    dupCell.clearVertMerge();  // don't show vertical merge at this point.
                }
                if (dupCell.hasVertMergeParent()) {
                    int srcMergeParentRefId = srcCell.getVertMergeParent().getReferenceId();
                    vmInfo.linkCell(srcMergeParentRefId, dupCell);
                }

                if (shiftedCell) {
                    // Set the cell width to the sum of the widths of the columns it now covers.
                    int colIndex = body.getCurrentRow().getCellOffset(body.getCurrentRow().getCellCount());
                    int endColumn = colIndex + dupCell.getColSpan();
                    if (endColumn < currentWorksheet.getColumnCount()) {
                        int twips = 0;
                        for(int ind = colIndex; ind <  endColumn; ind++){
                            if(ind >= currentWorksheet.getColumnCount()){
                                DebugException2.breakIfDebug();
                                break;
                            }
                            twips += currentWorksheet.getColumnWidth(ind);
                        }
                        dupCell.getProps().setWidthSpec(null, twips);
                        dupCell.getProps().setTwipsWidth(twips);
                    }
                }
                runStack.currentState().clearResult();
                break;
            }
            case Element.TYPE_CHAR: { // ElementChar : text character
                IElementBody bodyOn = body.getCurrentBody();
                if (bodyOn instanceof ElementPara) {
                    // see if we already have this character
                    ElementPara paraOn = (ElementPara) bodyOn;
                    ListBody list = paraOn.getListBody();
                    boolean lookup = true;
                    // This scans backwards through the paragraph's children and skips type-26
                    // elements. The scan stops at the first element of any other type, so only a
                    // run of characters at the end is checked for a duplicate.
                    for (ListIterator<Element> it = list.listIterator(list.size()); lookup && it.hasPrevious();) {
                        Element el = it.previous();
                        switch (el.getType()) {
                            case Element.TYPE_CHAR: if (el.equals(elem)) return li; break; // we already have it in the stream - skip it!
                            case Element.TYPE_PDF: break;
                            default: lookup = false;
                        }
                    }
                }
                if (((ElementChar)elem).isHidden() && (report.getHiddenMode() & ProcessReportAPI.HIDDEN_SHOW_NO_PRINT) == 0)
                    return li;
                // check but ignore if already in output stream.
                Element lastChar = body.findTopElement();
                if (lastChar instanceof ElementChar) {
                    if (lastChar.equals(elem))
                        return li; // we already have it in the stream - skip it!
                    // If the last element in the body is a different character, it is removed
                    // before this one is added.
                    body.getLastElement(); // otherwise remove it (we assume it is a placeholder and we are about to replace it)
                }
                if (li.currentBody() == null && body.getDepth() < 2) {
                    DebugException2.breakIfDebug();
                    return li;
                }

                elem = elem.duplicate(1, 0);
                runStack.currentState().setPrevChar((ElementChar)elem);

                break;
            }
            case Element.TYPE_FIELD:
            case Element.TYPE_ROW:
            case Element.TYPE_TEXTBOX:
            case Element.TYPE_CONTENT_CONTROL:
                elem = elem.duplicate(1, 0);
                if (elem instanceof IElementForm) {
                    currentForm = (IElementForm)elem;
                    if (currentForm.getName() == null || currentForm.getName().length() == 0)
                        currentForm = null; // a form without a name is not tracked
                }
                break;
            case Element.TYPE_PARA: { // Paragraph
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Completed paragraph " + runStack.currentState().getText());
                    runStack.currentState().clearText();
                }
                elem = elem.duplicate(1, 0);
                runStack.currentState().setPrevPara((ElementPara)elem);
                ListBody body =	this.body.getCurrentListBody();
                // Character elements at the end of the current list are deleted when a paragraph
                // closes, but the list always keeps at least one element.
                while (body.size() > 1 && body.getLast().getType() == Element.TYPE_CHAR)
                	body.removeLast();
                ElementPara para = (ElementPara)elem;
                if (para.getParaProps().hasListIndex())
                	document.setFirstPara(para);
                document.setLastPara(para);

                break;
            }
            case Element.TYPE_PICT:
            case Element.TYPE_CHART:
            case Element.TYPE_CHART_NATIVE:
                elem = elem.duplicate(1, 0);
                break;
            case Element.TYPE_TEXT: { // Regular text
                if (LOG.isDebugEnabled()) {
                    String txt = ((ElementText)elem).getText();
                    runStack.currentState().appendText(txt);

                }
                // If the text comes immediately after the last text, combine them (makes parsing simpler).
                Element prevText = body.findTopElement();
                // Consecutive text runs are merged into the previous ElementText, so the new
                // element is never added to the body.
                if (prevText instanceof ElementText) {
                    ((ElementText)prevText).appendText(((ElementText)elem).getText());
                    return li;
                }
                if (body.isCurrentBodyFlag()) {
                    // clear the value and page break of a cell that has no content
                    ElementCell cell = body.getCurrentCell();
                    DebugException2.breakIfDebug();
                    if (!cell.isEmpty(true) && !cell.isBlankPara()) {
                        cell.setValue((Object)null);
                        cell.setCellType((byte) 0);
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            }
            case Element.TYPE_TABLE: // Table
                inForEachRow = false;
                // This only applies to spreadsheet and xlsx output. The flag marks a table whose
                // last row holds nothing but the EndForEachTag. It is checked again when the table
                // ends (type 17) and the row is deleted if it is still empty.
                if (header.isExcelFormat() || header.isExcelFormat()) {
                    // Detect a last row that only holds the EndForEachTag; it is removed when the table ends.
                    ElementTable table = (ElementTable)elem;
                    if (table.getRowCount() > 0) {
                        ElementRow row = table.getLastRow();
                        if (row.getCellCount() == 0) {
                            inForEachRow = true;
                        } else {
                            ListBody cellBody = row.getCell(0).getBody();
                            if (cellBody.size() == 3 && cellBody.get(2) instanceof EndForEachTag) {
                                inForEachRow = true;
                            } else if (header.isExcelFormat() && cellBody.size() > 0 && cellBody.get(0) instanceof ElementPara) {
                                ElementPara p = (ElementPara)cellBody.get(0);
                                if (p.getListBody().size() == 2 && p.getListBody().get(1) instanceof EndForEachTag) {
                                    inForEachRow = true;
                                }
                            }
                        }
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            case Element.TYPE_TABLE_END: {
                if (li.currentTable() != null && body.findTable() != null) {
                    // move out to the body that is the table itself
                    while (body.getCurrentTable() == null) {
                        body.mergeAdjacentTables();
                    }
                }
                ElementTable table = body.getCurrentTable();
                if (inForEachRow && table.getRowCount() > 0) {
                    ElementRow row = table.getLastRow();
                    for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
                        ListBody cellBody = row.getCell(cellOn).getBody();
                        // A cell counts as blank if its body is empty or holds exactly two
                        // elements with a paragraph first. One cell with other content keeps the
                        // row.
                        if (!(cellBody.size() == 0 || cellBody.size() == 2 && cellBody.getFirst() instanceof ElementPara)) {
                                inForEachRow = false; // this row has something to display
                            break;
                        }
                    }
                    if (inForEachRow) {
                        table.removeRows(table.getRowCount() - 1, 1);
                        inForEachRow = false;
                    }
                }

                break;
			}
            case Element.TYPE_CELL_END:
                if (header.isExcelFormat()) {
                    ElementCell cellDest = body.getCurrentCell();
                    if (cellDest.isBlankPara() && cellDest.isTextCell()) {
                        ElementText elemText = (ElementText)((ElementPara)cellDest.getBody().getFirst()).getListBody().getLast();
                        StringBuilder text = elemText.getBuffer();
                        // A text of at least two characters that starts with '=' is treated as a
                        // formula. The formula text is kept on the cell and the text is replaced
                        // by its evaluated value. If evaluation fails, the cell's last body
                        // element is deleted.
                        if (text.length() > 1 && text.charAt(0) == '=') {
                            // it is a formula
                            cellDest.setFormula(elemText.getText());
                            try {
                                elemText.setText(MacroEvaluator.evaluate(text.toString(), null, null, properties).toString());
                            } catch (DataSourceException e1) {
                                cellDest.getBody().removeLast(); // remove the paragraph
                            }
                        }
                    }
                }
                runStack.currentState().clearResult();
                break;
            case Element.TYPE_SECTION: // Section
                elem = new ElementSection((ElementSection)elem, false);
                currentSection = (ElementSection)elem;
                // A copy of the iterator is kept so that later processing can go back to the start
                // of the section.
                currentIterator = li.snapshot();
                break;
            case Element.TYPE_HEADER: { // ElementHeader
                ElementHeader elemHdr = (ElementHeader)elem;
                currentSection.getHeader(elemHdr.getHeaderIndex()).copySettingsFrom(elemHdr.getHeader());
                break;
            }
            case Element.TYPE_MARK:
                elem = elem.duplicate(1, 0);
                ElementMark mark = (ElementMark)elem;
                // Marks whose names start with "_Toc" get a new id. If a mark has no end, an end
                // mark is created and used in place of the next "_Toc" end mark.
                if (mark.getName().startsWith("_Toc")) {
                    // _Toc marks get a new id; if there is no end mark we create one.
                    mark.setName(ElementMark.generateTocName());
                    if (mark.getDisplayName() == null)
                        pendingMarkEnd = new ElementMarkEnd(mark);
                }
                break;
            case Element.TYPE_MARK_END:
                if (pendingMarkEnd != null) {
                    if (((ElementMarkEnd)elem).getStart().getName().startsWith("_Toc")) {
                        // use the end mark created for the _Toc mark
                        elem = pendingMarkEnd;
                        pendingMarkEnd = null;
                        break;
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            case Element.TYPE_WORKSHEET: // Worksheet
                elem = new ElementWorksheet((ElementWorksheet)elem, false);
                currentSection = currentWorksheet = (ElementWorksheet)elem;
                break;
				
			case Element.TYPE_TEXTBOX_END: { // ElementTextboxEnd
                ElementTextbox textbox = ((ElementTextboxEnd)elem).getTextbox();
                if(textbox.hasChildOfType(Element.TYPE_IMPORT_START)){ // the text box contains an import
                    return li;
                }
                break;
            }
			
            case Element.TYPE_ALTERNATE_CONTENT:
            case Element.TYPE_CHOICE:
            case Element.TYPE_FALLBACK: case Element.TYPE_FOOTNOTE:
            case Element.TYPE_SHAPE:
            case Element.TYPE_GROUP_SHAPE:
                 elem = elem.duplicate(1, 0);
                 break;
            case Element.TYPE_OBJECT: { // Element Object
                // Mode 0 leaves the object as it is in the template. Mode 1 copies its embed data
                // into the output header. Any other mode may read a linked file and import it as a
                // template.
                if (procApi.getModeProcessEmbedded() == 0) {
                    break;
                }
                ElementObject elemObject = (ElementObject)elem;

                // Mode 1: bring the embedded data in with the object.
                if (procApi.getModeProcessEmbedded() == 1) {
                    net.evsavo.document.DocHeader.EmbedData embedData = header.getEmbed(elemObject.getEmbedIndex());
                    if (embedData == null || embedData.getData() == null) {
                        DebugException2.breakIfDebug();
                        elem = elem.duplicate(1, 0);
                        break;
                    }
                    int index = header.addEmbed(embedData.getName(), embedData.getData(), embedData.getRelationship());
                    ElementObject createdObject = new ElementObject(elemObject);
                    createdObject.setEmbedIndex(index);
                    elem = createdObject;
                    break;
                }

                if (elemObject.isLinked() && header.isWordFormat()) {
                    net.evsavo.document.DocHeader.EmbedData embedData = header.getEmbed(elemObject.getEmbedIndex());
                    byte[] data = embedData.getData();
                    boolean haveData = data != null && data.length > 0;
                    if (!haveData) {
                        LoadStream loadStream = null;
                        String filename = embedData.getName();
                        if (haveData || !StringUtils.isNullOrEmpty(embedData.getName())) {
                            if (!haveData) {
                                // a link: read the data from the linked file
                                if (filename.startsWith("file://"))
                                    filename = filename.substring(8);
                                ImportTag tag = new ImportTag(new HashMap<>(), true, true);
                                String url = buildImportUrl(tag, filename, report.getBaseDirectory());
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("read linked embedded file. connection string = " + StringUtils.scrubPassword(url));
                                }
                                BaseAccessProvider provider = findAccessProvider(url, report.getBaseDirectory());
                                if (provider == null)
                                    throw new DataSourceException("Embedded file uses unsupported connection string " + url, 12);
                                loadStream = provider.readImport(url, report.getBaseDirectory());
                                data = IOUtils.toByteArray(loadStream.getStream());
                            }
                            ByteArrayInputStream stream = new ByteArrayInputStream(data);

                            li = importTemplate(li, filename, stream, ImportTag.StripMode.NOTHING, null, null,
                                    BaseTag.useChildStyles(null, properties),
                                    false, false, false, importState, "first");
                            stream.close();
                            if (loadStream != null)
                                loadStream.close();
                            return li;
                        }
                    }
                }
                elem = processEmbedded(elemObject);

                elem = elem.duplicate(1, 0);
                break;
            }
            case Element.TYPE_DRAWING:
                elem = elem.duplicate(1, 0);
                break;
            case Element.TYPE_FOOTNOTE_REFERENCE: // ElementFootnoteReference
                int id = header.getOrCreateFootnoteId(((ElementFootnoteReference)elem).getRefId());
                elem = elem.duplicate(1, 0);
                ((ElementFootnoteReference)elem).setRefId(id);
                break;

            case Element.TYPE_SECTION_END: {
                // Type 63 is never added to the body. It only triggers the pending imports of the
                // current section, and in section mode it triggers the removal of empty sections
                // inside the current switch.
                processPendingImports(li, currentSection);

                if (header.isPowerPointFormat()) {
                    runStack.findState(BaseTag.SWITCH);
                    if (!switchSections.isEmpty() && currentSwitch != null) {
                        removeEmptySwitchSections();
                    }
                }

                return li;
            }
            default:
                if (getRowDepth() > 1)
                    elem = elem.duplicate(1, 0);
                break;
        }

        // Block elements inside a table record the column and row of the innermost table at the
        // time they are added.
        if (body.hasAnyTable() && elem instanceof ElementBlock) {
            // in table (or table in table)
            int tableDepth = body.countTables();
            ((ElementBlock)elem).setTopLeft(new PointInt(body.getColumnAt(tableDepth), body.getRowNumAt(tableDepth)));
        }

        // An import of a worksheet inside a table: keep the current body to return to and leave the table.
        if (elem instanceof ElementImportStart && elem.getNext() instanceof ElementWorksheet){
            // The body is saved and one table level is left. When the matching ElementImportEnd
            // becomes the last element of the body, the saved body is restored.
            if (currentPosition.getTableDepth() > 0){
                    currentBody = body.snapshotBody();
                    body.mergeAdjacentTables();
                    currentPosition.popTableStack();
            }
        }
        // at the end of the import go back to the saved body
        if (body.findTopElement() instanceof ElementImportEnd && currentBody != null){
            body = currentBody;

            if(currentBody.findTopElement() instanceof ElementCell && elem instanceof ElementParaEnd) {
               return li;
            }
        }

        if (elem instanceof ElementSection && header.isPowerPointFormat()) {
            TagState switchTagState = runStack.findState(BaseTag.SWITCH);
            if (switchTagState != null) {
                // In section mode, each section copied inside a switch is recorded under that
                // switch so that it can be removed later if it turns out to be empty.
                switchSections.get((SwitchTag) switchTagState.getTag()).add(currentSection);
            }
        }

        body.addElement(elem);
        switch (elem.getType()) {
            case Element.TYPE_PARA:
                applyParaListIndex((ElementPara)elem);
                break;
            case Element.TYPE_TABLE_END:
                if (body.findTopElement() == null)
                    break;
                ElementTable table;
                // If an import ended the table, the table is the element just before the
                // ElementImportEnd.
                if(body.findTopElement() instanceof ElementImportEnd) {
                    table = (ElementTable) (body.findTopElement().getPrev());
                }
                else{
                    table = (ElementTable)body.findTopElement();
                }
                removeHiddenRows(table);
                // Tables with no rows left after hidden rows are removed are deleted, except in
                // Excel reports.
                if (table.getRowCount() == 0 && !procApi.isReportTypeExcel()) {
                    // remove empty tables unless the report is Excel
                    body.getLastElement();
                }
                break;
            case Element.TYPE_ROW_END: {
                if (deleteRowPending) {
                    hideRowIfEmpty(body.findTable().getLastRow());
                    deleteRowPending = false;
                }
                ElementRow srcRow = li.currentRow();
                ElementTable dstInnerTable = body.findTable();
                ElementRow dstRow = dstInnerTable.getLastRow();
                if (srcRow != null && dstRow != null) {
                    int srcNumCells = srcRow.getCellCount();
                    int dstNumCells = dstRow.getCellCount();
                    int dstTrueNumCells = dstRow.getColumnSpan();
                    int dstNumCols = dstInnerTable.getColumnCount();

                    // The table is marked irregular when the copied row's cell count differs from
                    // the source row's, or when its true cell count differs from the table's
                    // column count. A row ending an EndForEachTag in a worksheet clears this mark.
                    if (srcNumCells != dstNumCells || dstTrueNumCells != dstNumCols) {
                        dstInnerTable.dirty = true;
                    }
                }

                if (currentTag instanceof EndForEachTag) {
                    if (currentWorksheet != null) {
                        dstInnerTable.dirty = false;
                    }
                }
                break;
            }
        }
        return li;
    }


    /**
     * This removes any sections that are contained within a switch tag that do not have any content in the section.
     */
    private void removeEmptySwitchSections() {
        ArrayList<ElementSection> sections = switchSections.get(currentSwitch);

        // For each section, check if there is content. If so, remove it from the map
        LinkedHashMap<ElementSection, ArrayList<Element>> sectionElems = new LinkedHashMap<ElementSection, ArrayList<Element>>();
        for (ElementSection section : sections) {
            sectionElems.put(section, new ArrayList<Element>());
            // A section is treated as empty only if every element up to its ElementSectionEnd is
            // an empty paragraph or an empty textbox. Any other element type counts as content,
            // because isEmpty stays false.
            for (Element e = section.getNext(); e != null && !(e instanceof ElementSectionEnd); e = e.getNext()) {
                boolean isEmpty = false;
                switch (e.getType()) {
                    case Element.TYPE_PARA:
                        isEmpty = ((ElementPara)e).isEmptyOrChar();
                        break;
                    case Element.TYPE_TEXTBOX:
                        isEmpty = !((ElementTextbox)e).hasText();
                        break;
                }
                if (!isEmpty) {
                    // the section has content - keep it.
                    sectionElems.remove(section);
                    break;
                }
            }
        }

        // The keys are reversed so that later sections are removed first. Removing an earlier
        // section would shift the document index of every later one.
        List<ElementSection> reversedKeys = new ArrayList<ElementSection>(sectionElems.keySet());
        Collections.reverse(reversedKeys);

        // remove in reverse order so the indexes of the sections not yet handled stay valid
        for (ElementSection section : reversedKeys) {
            int start = document.getBody().indexOf(section);
            int end = start + sectionElems.get(section).size();
            // Sections are deleted from the end index down to the start, so each removeAt leaves
            // the lower indexes unchanged. The section element itself is at start and is removed
            // last. Because no elements are ever added to the per-section lists, end equals start
            // and only the section element is removed.
            for (int i = end; i >= start; i--) {
                document.removeElementAt(i);
            }
        }
    }


    /**
     * Check if there are any pending imports for the provided section, and if so process them.
     * @param di    The current DocIterator.
     * @param section   The currently executed ElementSection.
     * @throws OutputLimitationException
     * @throws TemplateParseException
     * @throws net.evsavo.report.data.exception.TableForEachExpansionHandlerException
     * @throws InvalidImportException
     * @throws DataSourceException
     * @throws net.evsavo.tags.TagException
     * @throws java.io.IOException
     */
    private void processPendingImports(DocIterator di, ElementSection section) throws OutputLimitationException, TemplateParseException,
            TableForEachExpansionHandlerException, InvalidImportException, DataSourceException, TagException, IOException {
        if (pendingImports.isEmpty()) {
            return;
        }

        List<ImportTag> toDoImports = new ArrayList<ImportTag>();
        Map<ImportTag, String> importTagMap = new HashMap<ImportTag, String>();
        // Removing entries from pendingImports while looping over its key set would break the
        // iteration. That is why the matching tags are collected here and removed in the second
        // loop.
        for (String pendingImport : pendingImports.keySet()) {

            // Fetch the ImportTag and it's ElementSection container
            Pair<ImportTag, ElementSection> importTuple = pendingImports.get(pendingImport);
            ImportTag importTag = importTuple.first;
            ElementSection importSection = importTuple.second;

            // Only include those which belong to the current section being iterated over.
            if (importSection == section) {
                // duplicate the tag (since we will be changing it) and set its select to the import path
                ImportTag tagToProcess = importTag.duplicate(3, 3);
                tagToProcess.setAttribute("select", buildSelectAttribute(tagToProcess, pendingImport));
                toDoImports.add(tagToProcess);
                importTagMap.put(tagToProcess, pendingImport);

                boolean isInline = false;
                if (tagToProcess.containsAttribute("inline")) {
                    String inlineStr = tagToProcess.getAttribute("inline");
                    isInline = inlineStr.equals("true");
                }
                if (importSection instanceof ElementWorksheet && isInline) {
                    worksheets.add((ElementWorksheet) importSection);
                }
            }
        }

        // Import all pending imports of the current section.
        for (ImportTag pendingImport : toDoImports) {
            processImport(di, pendingImport, true);
            pendingImports.remove(importTagMap.get(pendingImport));
        }

        // Every worksheet collected so far is marked for inline merging, and then the list is
        // cleared. A worksheet therefore only carries over if it was added in this call.
        for (ElementWorksheet inlineImportSec : worksheets) {
            inlineImportSec.setMergeInline(true);
        }

        worksheets.clear();
    }


    private String buildSelectAttribute(ImportTag tag, String importFilePath) {
        String exisitngSelect = tag.getAttribute("select");

        if (exisitngSelect.contains("${")) {
            // This replaces the text from the first "${" up to the first "}" in the string. If a
            // "}" appears before the "${", the end index is smaller than the start index and
            // substring throws. An opening quote is put in front of the result. For example, with
            // select "${x}/a" and the path "p.xml", the result is "'p.xml/a".
            String replacementPorition = exisitngSelect.substring(exisitngSelect.indexOf("${"), exisitngSelect.indexOf("}") + 1);
            return "'" + exisitngSelect.replace(replacementPorition, importFilePath);
        }
        return exisitngSelect;
    }


    private Element processEmbedded(ElementObject elemObject) throws  DataSourceException, TagException, InvalidImportException, TableForEachExpansionHandlerException {
        DocHeader.EmbedData pair = header.getEmbed(elemObject.getEmbedIndex());
        if (pair != null && pair.getData() != null) {
            // any tags in the embedded object are processed and the result is embedded in its place.
            ProcessReport procEmbed;
            try {

                if (elemObject.isWorksheet())
                    procEmbed = new ProcessXlsx(new ByteArrayInputStream(pair.getData()));
                else if (elemObject.isPresentation())
                    procEmbed = new ProcessPptx(new ByteArrayInputStream(pair.getData()));
                else if (elemObject.isDocument())
                    procEmbed = new ProcessDocx(new ByteArrayInputStream(pair.getData()));
                else {
                    if (LOG.isDebugEnabled())
                        LOG.debug("Don't know how to process embedded objects of type " + elemObject.getOleType());
                    // Unsupported embedded types are returned as the same element, with no new
                    // embed entry.
                    return elemObject;
                }

            } catch (SetupException e) {
                throw new DataSourceException("Error opening embedded object " + pair.getName(), e, 0);
            }
            try {
                // The embedded report must be set up before its template is built into a Document
                // and before docToken is replaced with the result.
                procEmbed.processSetup(16384);
                Document doc = processDocument(this, null, procEmbed.docToken, procEmbed, null, null, phoneHomeStats, errorHandler);
                // The processed copy replaces the original when the embedded document has tags, or
                // when the embedded-processing mode is neither 2 nor 4. Otherwise the original
                // bytes are re-added unchanged below.
                if (doc.getHeader().isProcessedTags() || (procApi.getModeProcessEmbedded() != 2 && procApi.getModeProcessEmbedded() != 4)) {
                    procEmbed.docToken = doc;
                    procEmbed.processComplete();
                    // convert back into a byte array.
                    byte[] result = ((ByteArrayOutputStream) procEmbed.getReport()).toByteArray();

                    int imageIndex = -1;
                    // Mode 4 keeps the processed bytes but skips rendering a preview image. In
                    // that case imageIndex stays -1 and no image is attached.
                    if (procApi.getModeProcessEmbedded() != 4) {
                        int dpi = DrawingMLGraphics.getDPI();
                        ProcessImage procImg = new ProcessImage(new ByteArrayInputStream(result), 1, dpi);
                        // Only the first page is rendered. get(0) relies on this setting returning
                        // at least one page.
                        procImg.setRenderPages("0");
                        procImg.setRenderExtent(7);
                        procImg.processSetup();
                        procImg.processComplete();
                        // The rendered page is decoded and re-encoded at the drawing DPI before
                        // being added as a header image.
                        BufferedImage theImage = ImageHandler.bitmapToImage(procImg.getPages().get(0), 1);

                        byte[] imgBytes = ImageHandler.imageToBitmap(theImage, dpi, 1);
                        imageIndex = header.addPicture(null, 1, imgBytes, false);
                    }

                    // now we have the result, but its in a byte array, so need to add it to the header and  create an object
                    int index = header.addEmbed(pair.getName(), result, pair.getRelationship());
                    ElementObject ret = new ElementObject(elemObject);
                    ret.setEmbedIndex(index);
                    // attach the rendered image of it, if one was created.
                    if (imageIndex != -1)
                        ret.setCacheIndex(imageIndex);
                    return ret;
                }
            }   catch (AlreadyProcessedException|TemplateParseException|IOException|OutputLimitationException|SetupException e) {
                throw new DataSourceException("Error parsing embedded object " + pair.getName(), e, 0);
            }
            // This is reached only when the processed result was not used. The original data is
            // still copied into this header, because embed indexes are per header.
            int index = header.addEmbed(pair.getName(), pair.getData(), pair.getRelationship());
            ElementObject ret = new ElementObject(elemObject);
            ret.setEmbedIndex(index);
            return ret;
        }
        return elemObject;
    }


    /**
     * If any parapr has list index, apply it.
     *
     */
    private void applyParaListIndex(ElementPara elem)
            throws DataSourceException {
        if (! elem.getParaProps().hasListIndex())
            return;
        TagState cur = runStack.topTag();
        ListIndexProperty listIndexT = runStack.currentState().getPrevPara().getParaProps().getListIndex();
        // A list paragraph inside a forEach iteration gets a new list index only when its template
        // list is a list start and not fixed. This makes each iteration number its own list.
        if (cur != null && cur.isResetLists() && isInForEachIteration(listIndexT)) {
            // Remembering the template list index lets later paragraphs of the same list, outside
            // a new iteration, reuse the replacement index.
            lastRowIndex = listIndexT.getIndex();
            // if para layout is a list start (first paragraph is list 9) and they used @list then use
            // that list instead (say behave as if list 9 isn't set).
            if (listIndexT != null && !listIndexT.isOff() && header.getParaListForIndex(listIndexT.getIndex()).isNumbered()) {
                int index = cur.mapListIndex(header, listIndexT.getIndex());
                // clone current ListIndex so subsequent items don't get its index.
                ListIndexProperty listIndexNew = new ListIndexProperty(index);
                runStack.currentState().getPrevPara().getParaProps().setListIndex(listIndexNew);
                listIndex = listIndexNew;
            }
        } else {
            // A paragraph whose template list matches the last remapped list is given the same
            // replacement index, so it keeps counting in that list.
            if (lastRowIndex != -1 && listIndex != null && lastRowIndex == listIndexT.getIndex()) {
                // reapply the same index to the ListParagraphProperty
                runStack.currentState().getPrevPara().getParaProps().setListIndex(listIndex);
            }
        }

    }


    /**
     * Return true if a foreach iteration on the tag stack starts the list anew.
     *
     * @param listIndex
     * @return
     *      True for a new iteration or a different list index, false otherwise.
     *
     * @throws DataSourceException
     */
    private boolean isInForEachIteration(ListIndexProperty listIndex) throws DataSourceException {
        for (DataSourceNode dsn : dataContext.nodesArray()) {
            if (dsn.getIterator() != null) {
                for (int i=position.getTagStack().length-1; i >=0; i--) {
                    if (position.getTagStack()[i].getTag() instanceof ForEachTag) {
                        ForEachTag tag = (ForEachTag) position.getTagStack()[i].getTag();
                        // This is true only when the iterator belongs to a forEach on the tag
                        // stack, and either no level has been recorded yet, the iteration index
                        // has changed, or the list differs from the last one. Otherwise repeated
                        // paragraphs of one iteration would restart the list.
                        if (dsn.getIterator().getTag() == tag
                                && (lastTagLevel == -1 || lastTagLevel != dsn.getIterator().getIndex() || listIndex.getIndex() != lastRowIndex)) {
                            // The recorded level always comes from the first data node's iterator,
                            // even when a different node matched.
                            lastTagLevel = dataContext.nodesArray()[0].getIterator().getIndex();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * If the <code>row<code/> is a row to be hidden, do so now.
     *
     * @param row     ElementRow to either process or not.
     */
    private void hideRowIfEmpty(ElementRow row) {
        // finalFlag records that some row was hidden, so removeHiddenRows only walks the table
        // when there is something to drop.
        if (row == null || !row.allCellsBlank(true))
            return;
        row.markAdjusted();
        finalFlag = true;
    }


    /**
     * Remove row marked for hiding from the table.<br/>
     * This will prevent pagination from copying out rows at the <br/>
     * top of the page crushing the content.
     */
    private void removeHiddenRows(ElementTable tbl) {
        // Removal happens through the iterator so the row list can be changed during the walk.
        // updateRows is then called to bring the table's row data back in line.
        if (finalFlag == false || tbl == null)
            return;
        Iterator iterRow = tbl.rowIterator();
        while (iterRow.hasNext()) {
            ElementRow rw = (ElementRow) iterRow.next();
            if (rw.isAdjusted())
                iterRow.remove();
        }
        tbl.reindexRows();
        // The flag is reset after one table is cleaned, so the next table is only walked if more
        // rows are hidden.
        finalFlag = false;
        return;
    }


    /**
     * Close out the pending text.
     */
    private void flushPendingText() {
        StringBuilder sb = runStack.currentState().getResultText();
        // Empty or null pending text adds no element, and the buffer is cleared only after it has
        // been added.
        if (sb != null && sb.length() > 0) {
            body.addElement(new ElementText(sb));
            runStack.currentState().clearResult();
        }
    }


    /**
     * Replace the chart with an image and process it.
     *
     * @param iterator
     * @param ct        ChartTag containing current chart
     * @return iterator to use, may be new.
     * @throws java.io.IOException
     * @throws TemplateParseException
     * @throws net.evsavo.env.OutputLimitationException
     * @throws InvalidImportException
     * @throws IllegalArgumentException
     * @throws DataSourceException
     */
    private DocIterator processChart(DocIterator iterator, ChartTag ct,
                                     ElementChart elemChart)
            throws TagException, java.io.IOException, DataSourceException, TemplateParseException,
            net.evsavo.env.xml.TinyException, OutputLimitationException, IllegalArgumentException, InvalidImportException, TableForEachExpansionHandlerException {
        if (elemChart == null)
            throw new IllegalArgumentException("Chart element cannot be null");
        // The data element for the tag is created before reading chart data, so the data context
        // nodes reflect this tag.
        createDataElement((BaseTag) ct, (String) null);
        phoneHomeStats.incrementCharts();
        IChartDataSet data = getChartData(ct);
        // When the output has the same Open XML format, the chart stays a native chart carrying
        // its data. Otherwise it goes through the rendering path.
        if (this.report.isSameOpenXml()) {
            return processChartSameOpenXml(elemChart, data, iterator);
        } else {
            return processChartRendered(elemChart, ct, data, iterator);
        }
    }


    private IChartDataSet getChartData(ChartTag ct) throws DataSourceException {
        IChartDataSet ret = dataContext.findNode(ct.getDatasource()).getData(ct, dataContext.nodesArray(), locale);
        // Titles are evaluated with the same data source, nodes and locale as the data itself.
        ret.setTitles(new ChartTitles(dataContext.findNode(ct.getDatasource()), dataContext.nodesArray(), ct, locale));
        return ret;
    }


    /**
     * We are running a chart for the same Open XML format we are processing against.
     * @param iterator Current DocIterator
     * @param data Current Chart Data
     * @return The Current DocIterator
     */
    private DocIterator processChartSameOpenXml(ElementChart elemChart, IChartDataSet data, DocIterator iterator)
            throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException,
            InvalidImportException, TableForEachExpansionHandlerException {
        // A copy is modified and registered with the chart model, so the template element stays
        // unchanged for later iterations.
        elemChart = elemChart.copy(1, 0);
        elemChart.setChartData(data);
        chartModel.writeChartData(elemChart);
        return processElement(iterator, elemChart, true);
    }


    /**
     * We are running a chart under a rendered Open XML format. We aim to convert the chartml to chartml for the DWCI
     * and insert it as an image on current layout.
     * @param iterator Current DocIterator
     * @param data Current Chart Data
     * @return The Current DocIterator
     */
    private DocIterator processChartRendered(ElementChart elemChart, ChartTag ct, IChartDataSet data, DocIterator iterator)
            throws TableForEachExpansionHandlerException, TagException, IOException, DataSourceException,
            TemplateParseException, OutputLimitationException, InvalidImportException {
        Pair<Integer, Integer> dim = getChartSize(elemChart);
        // The ChartML is built before the limit check because the picture path below needs it; a
        // failure here becomes a RuntimeException rather than the fallback taken for later errors.
        ChartModel inChart = buildChartML(ct, data, dim.first.intValue(), dim.second.intValue());

        elemChart = elemChart.copy(1, 0);
        try {
            // When the data exceeds the limits, the chart is kept as chart XML populated with the
            // data, and the method returns without drawing a picture. Within the limits, control
            // falls through to the picture rendering below.
            boolean okToDoChart = isChartWithinLimits(ct, data);
            if (!okToDoChart) {
                String xmlPopulated = ChartXmlSupport.generateChartXml(elemChart.getChartXml(), (ChartTag) elemChart.getTag(), data, header.getOfficeVersion());
                elemChart.setChartXml(xmlPopulated);

                String xml = ChartXmlSupport.updateDrawingDescription(elemChart.getDrawingXml(), null);
                elemChart.setDrawingXml(xml);
                elemChart.setTagged(true);
                elemChart.setChartData(data);
                return processElement(iterator, elemChart, true);
            }
        } catch (TinyException | BadElementException error) {
            // fall back to rendering the chart as a picture
            DebugException2.breakIfDebug();
            LOG.debug("processChart", error);
            elemChart.setChartXml(null);
        } catch (TableForEachExpansionHandlerException e) {
            throw new RuntimeException(e);
        }

        // The finally block closes the data set after either the picture is built or an exception
        // is thrown. The early return above exits before this try, so that path does not close it
        // here.
        try {
            ChartProvider chartRenderer = report.getChartProvider();
            if (chartRenderer == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
            int renderType = report.getChartRenderType();
            ElementPict elem = new ElementPict(header, chartRenderer.buildChart(inChart, data, dim.first.intValue(), dim.second.intValue(),
                    locale, header.getTheme(), renderType, header).getStream(), ct, renderType);
            elem.setExtent(new Extent(dim.first, dim.second));
            // Anchored pictures use a fixed picture type and shape id 1. Otherwise the picture
            // keeps the chart's shape id so the replacement takes the chart's place.
            if (header.isExcelFormat()) {
                elem.msoWrap = new TextWrap((byte) 110);
                elem.setZIndex(1L);
            } else
                elem.setZIndex(elemChart == null ? 0L : elemChart.getZIndex());
            elem.setTagged(true);
            return processElement(iterator, elem, true);

        } finally {
             data.close();
        }
    }


    /**
     * The width and height of the chart.
     */
    private Pair<Integer, Integer> getChartSize(ElementChart chart) {
        return new Pair<>(chart.getExtent().getWidth(), chart.getExtent().getHeight());
    }


    /**
     * Build the ChartML for the chart tag at the given size.
     *
     * @param ct tag to process
     * @param data data that fulfills the tag.
     * @param chartWidth chart width
     * @param chartHeight chart height
     * @return new chartml.
     * @throws IOException
     * @throws DataSourceException
     */
    private ChartModel buildChartML(ChartTag ct, IChartDataSet data, int chartWidth, int chartHeight)
            throws IOException, DataSourceException {
        try {
            // Width and height are set before applyChartML so the data is applied to a chart of
            // the final size.
            ChartModel inChart = ChartXmlSupport.buildChartTagResult(ct, data, header.getOfficeVersion());
            ((ChartPart)inChart).setWidth(chartWidth);
            ((ChartPart)inChart).setHeight(chartHeight);
            data.applyChartML(inChart, header);
            return inChart;
        } catch (TinyException | BadElementException | TagException error) {
            throw new RuntimeException("Error processing ChartML for classic chart tag: " + ct.safeToText());
        }
    }


    /**
     * Is this chart too big for the embedded chart renderer?
     * @param chartTag The chart tag that this chart data is for
     * @param data The chart data to test against the chart tag
     * @return True if this chart will fit inside the embedded chart renderer's constraints
     */
    private boolean isChartWithinLimits(ChartTag chartTag, IChartDataSet data) {
        // Limits are a maximum of 255 graphs, at most 4000 points per 3D graph or 32000 per other
        // graph, and 256000 points in total. For example, three 2D graphs of 30000 points pass
        // each per-graph check, but the running total reaches 90000, which is still under 256000.
        boolean okToDoChart = true;
        // no more than 255 graphs
        if (data.graphs().size() > 255) {
            DebugException2.breakIfDebug();
            okToDoChart = false;
        } else {
            // and in total no more than 256000 datapoints
            int dataPointsProcessed = 0;
            for (int i = 0; i < data.graphs().size(); ++i) {
                // 3D graphs allow at most 4000 points, others 32000.
                boolean is3D = chartTag.is3D(i);
                int dataPointsInSeries = 0;
                for (Object series : data.graphs().get(i).getSeries()) {
                    dataPointsInSeries += ((IChartSeries) series).getPlotPoints().length;
                }
                // One graph over its own limit ends the check at once, without counting the
                // remaining graphs.
                if ((is3D && dataPointsInSeries > 4000) || (!is3D && dataPointsInSeries > 32000)) {
                    okToDoChart = false;
                    return okToDoChart;
                }
                dataPointsProcessed += dataPointsInSeries;
                if (dataPointsProcessed > 256000) {
                    okToDoChart = false;
                    return okToDoChart;
                }
            }
        }
        return okToDoChart;
    }


    /** process a evsavo output tag.
     *
     * @param li is the iterator of the output tag.
     * @param tag is the output tag.
     * @return the iterator of the output tag.
     * @throws DataSourceException
     * @throws TagException
     * @throws TinyException
     * @throws OutputLimitationException
     * @throws IOException
     * @throws TemplateParseException
     * @throws InvalidImportException
     * @throws TableForEachExpansionHandlerException
     */
    private DocIterator processOut(DocIterator li, OutTag tag) throws DataSourceException, TagException, TinyException,
        OutputLimitationException, IOException, TemplateParseException, InvalidImportException,
        TableForEachExpansionHandlerException {
        boolean addAsText = true;
        ValueFormatter.FormattedValue result = null; // formatted value
        Object rawValue = null; // assume node missing.
        boolean isExcelTemplate = header.isExcelFormat();
        int tableDepth = body.findNestedTableLevel(); // -1 means there is no parent table.
        String format = tag.getFormat();
        String originalFormat = format;

        // Strips character codes from the tag before any value is fetched or formatted, so every
        // later formatText call sees the cleaned tag.
        tag.scrubUnneededCharacterCodes();

        /**
         * used for Excel Reports.
         * This will set the format attribute to the current cells format or General if that is not set.
         */
        if ((format.isEmpty() && isExcelTemplate) && tableDepth != -1) {
            // Excel out tag with no format inside a table: take the cell's own number format so
            // the value keeps the look the template gave the cell.
            String fmt = header.getWorkbook().getFormatCode(body.getCellAt(tableDepth).getProps().resolveNumberFormat());
            if (fmt != null && fmt.length() > 0)
                format = fmt;
            else {
                // The cell has no number format, so a TIME tag falls back to a 12-hour clock
                // pattern and every other type to "General".
                if (tag.getAttribute("type").equals("TIME"))
                    format = "hh:mm:ss a";
                else
                    format = "General";
            }
        }

        try {
            // A tag with an empty node never reads data, so rawValue and result stay null and the
            // display, condition and debug branches below see no value.
            if (tag.getNode().length() > 0) {
                MacroState wms = acquireMacroState();
                // An equation overrides the plain select. If evaluating it throws, the error is
                // logged and the tag's normal getOut result is used instead, so a bad equation
                // never stops the report.
                if (tag.getAttribute("equation") != null && tag.getAttribute("equation").length() > 0) {
                    try {
                        String equation = tag.getAttribute("equation");
                        rawValue = MacroEvaluator.evaluate(wms, equation, null,
                            dataContext.findNode(tag.getDatasource()), dataContext.nodesArray(), locale, properties);
                    } catch (Exception e) {
                        LOG.error("processOut", e);
                        DebugException2.breakIfDebug();
                        rawValue = dataContext.findNode(tag.getDatasource()).getOut(tag, dataContext.nodesArray(),
                            LocaleResolver.resolveLocale(report, locale),
                            wms);
                    }
                } else {
                    rawValue = dataContext.findNode(tag.getDatasource()).getOut(tag, dataContext.nodesArray(),
                        LocaleResolver.resolveLocale(report, locale), wms);
                }
                // Released only on the normal path. If getOut throws a DataSourceException, the
                // state is not released before the catch below.
                releaseMacroState(wms);

                // Checked before the null test below, so a missing value reaches the error handler
                // even though nothing is written for it.
                errorHandler.check(tag, rawValue, dataContext.findNode(tag.getDatasource()),
                    dataContext.nodesArray());
                // record the value in the data xml
                if (report.getDataMode() != 0) {
                    // The data xml records the unformatted text (null format), not the text shown
                    // in the report.
                    createDataElement(tag, tag.formatText(rawValue, null, locale, false,
                        false).getText());
                }
                if (rawValue != null) {
                    rawValue = EvsavoWrapper.unbox(rawValue);
                    // A PDF out embeds the raw bytes as its own element and returns at once. No
                    // paragraph, display, condition or index-entry handling runs for it, and the
                    // value must be a byte[] or the cast throws.
                    if (tag.getAttribute("type").equals("PDF")) {
                        body.addElement(new ElementPdf(tag, new ByteArrayInputStream((byte[]) rawValue)));
                        return li;
                    }
                    String textFormat = format;
                    // With a pattern attribute, the named date styles SHORT/MEDIUM/LONG/FULL are
                    // dropped, so the tag's pattern decides the output instead.
                    if (tag.containsAttribute("pattern") && (format.equals("SHORT") || format.equals("MEDIUM") || format.equals("LONG") || format.equals("FULL")) )
                        textFormat = null;
                    
                    result = tag.formatText(rawValue, textFormat, locale, false, false);
                    if (LOG.isDebugEnabled())
                        LOG.debug("formatText(" + rawValue + ", " + textFormat + ", " + locale
                            + ")");

                    // The converted form is used for cell format lookups and the re-formatting
                    // below. The first formatText above used the unconverted textFormat.
                    if (format.length() > 0)
                        format = OutTag.convertFormat(format);

                    if (tableDepth != -1) {
                        ElementCell cell = body.getCellAt(tableDepth);

                        // Untyped cell: the cell stores no value and the output is plain text. A
                        // string that parses as a number, or failing that as a date, is
                        // re-formatted with the format so the text reads like typed data.
                        if (!cell.isEmpty(true)) {
                            cell.setValue((Object) null);
                            cell.setCellType( (byte) 0);
                            
                            if ((textFormat != null && !textFormat.isEmpty()) && rawValue instanceof String) {
                                Number num = net.evsavo.util.number.NumberUtils.parseLocalized((String)rawValue, locale);
                                
                                if (num != null) {
                                    rawValue = num;
                                    result = tag.formatText(rawValue, format, locale, false, false);
                                } else {
                                    Object date = StringTagFormatter.dataToRaw((String)rawValue, tag.getAttribute("type"), format, locale, false);
                                    if (date instanceof Date) {
                                     rawValue = date;
                                     result = tag.formatText(rawValue, format, locale, false, false);
                                    }
                                }
                                
                                String cellText = cell.getText();
                                //If the format is in "$12.00$" position double check that the format is correct.
                                if (textFormat.startsWith("$") && cellText.endsWith("$"))
                                {
                                    result = new ValueFormatter.FormattedValue(result.getText().replace("$",""), result.getColor());
                                }
                            }
                        } else {
                            // Typed cell: works out the number-format index the cell should end up
                            // with, starting from the one it has.
                            int cellFormatNumber = cell.getProps().resolveNumberFormat();

                            if (isExcelTemplate) {
                                // Spreadsheet output: an out format replaces the cell's format
                                // only when the cell has none and the format is not "General".
                                String _fmt = header.getWorkbook().getFormatCode(cell.getProps().resolveNumberFormat());
                                if (_fmt.length() == 0 && format.length() > 0 && !format.contains("General"))
                                    cellFormatNumber = header.getWorkbook().getOrAddNumberFormat(format);
                                // An '@' in the format means text, so the cell becomes untyped and
                                // string values are not parsed into numbers or dates.
                                boolean okToConvert = (format != null && format.indexOf('@') == -1);
                                if (!okToConvert)
                                    cell.setCellType( (byte) 0);
                                else {
                                    if (rawValue instanceof String) {
                                        Number num = net.evsavo.util.number.NumberUtils.parseLocalized((String)rawValue, locale);
                                        
                                        if (num != null) {
                                            rawValue = num;
                                            result = tag.formatText(rawValue, format, locale, false, false);
                                        } else {
                                            Object date = StringTagFormatter.dataToRaw((String)rawValue, tag.getAttribute("type"), format, locale, false);
                                            if (date instanceof Date) {
                                             rawValue = date;
                                             result = tag.formatText(rawValue, format, locale, false, false);
                                            }
                                        }
                                    }
                                }
                            } else if (format.length() > 0)
                                cellFormatNumber = header.getWorkbook().getOrAddNumberFormat(format);

                            boolean hasType = (tag.getAttribute("type") != null && tag.getAttribute("type").length() > 0);
                            
                            //We need to have formatting so we set the standard type formatting if we have no formatting yet.
                            if (format.length() == 0) {
                                 if (hasType) {
                                     switch (tag.getAttribute("type")) {
                                         case "NUMBER":
                                             cellFormatNumber = 3;
                                             break;
                                         case "CURRENCY":
                                             // Currency is found by its pattern string, not by a
                                             // fixed index.
                                             cellFormatNumber = header.getWorkbook().getOrAddNumberFormat("\"$\"#,##0.00");
                                             break;
                                         case "PERCENT":
                                             cellFormatNumber = 10;
                                             break;
                                         case "BOTH":
                                             cellFormatNumber = 22;
                                             break;
                                         case "DATE":
                                             cellFormatNumber = 14;
                                             break;
                                         case "TIME":
                                             cellFormatNumber = 21;
                                             break;
                                     }
                                 } else {
                                     if (rawValue instanceof Date)
                                        cellFormatNumber = 14;
                                     else if (rawValue instanceof Number)
                                        cellFormatNumber = 2;
                                 }
                            }
                            
                            // The cell properties are copied before the change, so the properties
                            // object the cell held before is not altered, and the cell is marked
                            // modified so the change is written.
                            if (cellFormatNumber != cell.getProps().resolveNumberFormat()) {
                                    cell.setProps(new ElementCellProps(cell, cell.getProps()));
                                    cell.getProps().setNumberFormat(cellFormatNumber);
                                    cell.setConditionalFormatApplied(true);
                            }

                            //Changing to check for null since will have null and empty string.
                            if (cell.getRawValue() != null && rawValue != null && rawValue instanceof String && ((String) rawValue).isEmpty()) {
                                ValueFormatter.FormattedValue tempResult = tag.formatText(cell.getRawValue(), format, locale, false, false);
                                ParseState currRun = this.runStack.currentState();
                                if (currRun.getResultText().toString() != null && !currRun.getResultText().toString().equals(tempResult.getText())) {
                                    currRun.clearResult();
                                    currRun.appendResult(tempResult);
                                }
                                cell.setValue((Object) null);
                            }
                            
                            // Only numbers, dates and EvsavoDateTime are stored as typed cell
                            // values. Anything else makes the cell untyped text.
                            if (rawValue instanceof Number || rawValue instanceof Date || rawValue instanceof EvsavoDateTime) {
                                DebugException2.breakIf( (rawValue instanceof Date));
                                cell.setValue(rawValue);
                                // Value type 2 is left as it is. Otherwise 1 marks a number and 6
                                // a date or time.
                                if (cell.getCellType() != 2) {
                                    if (rawValue instanceof Number)
                                        cell.setCellType( (byte) 1);
                                    else
                                        cell.setCellType( (byte) 6);
                                }
                                // In spreadsheet output a typed value goes into the cell itself
                                // and is not inserted as text. A pattern, or an empty or '@'
                                // format, on a typed tag forces text after all.
                                addAsText = !isExcelTemplate || cell.getCellType() == 0;

                                if (!addAsText && hasType) {
                                    if (tag.getAttribute("pattern") != null && tag.getAttribute("pattern").length() > 0)
                                        addAsText = true;
                                    else
                                        addAsText = (format == null || format.length() == 0 || format.indexOf('@') != -1);
                                }

                                // Written as a cell value: the formatted result is kept only as
                                // run format, and only when no condition will set formatting
                                // later. In spreadsheet output a type attribute also blocks it.
                                if (!addAsText) {
                                    if (!tag.containsAttribute("condition")
                                        && (!isExcelTemplate || !hasType)) {
                                        runStack.currentState().appendResult(result);
                                    }
                                }
                            } else
                                cell.setCellType( (byte) 0);
                        }
                    }
                }
            }
        }
        catch (DataSourceException e) {
            // if exception, then not found (and we are not ignoring them, default to show that node
            if (!errorHandler.ignore(tag, e)) {
                // beef up message
                if (e.getTag() == null)
                    e.setProperties(tag);
                LOG.error("processOut", e);
                throw e;
            }
            return li;
        }
        catch (java.lang.NumberFormatException e) {
            if (!errorHandler.ignore(tag, e)) {
                LOG.error("processOut", e);
                throw e;
            }
            return li;
        }
        catch (IOException e) {
            if (!errorHandler.ignore(tag, e)) {
                LOG.error("processOut", e);
                // IO errors can only come from reading PDF bytes here, so they are wrapped as a
                // DataSourceException with that message.
                throw new DataSourceException("Error processing PDF read from tag select",
                    e, 1);
            }
            return li;
        }

        ElementPara prevPara = runStack.currentState().getPrevPara();
        ElementChar prevChar = runStack.currentState().getPrevChar();
        ElementPara newPara = null;
        ElementChar newChar = null;

        // No open parent (the output is outside any paragraph): opens a new paragraph and char
        // copied from the current run, so the text has a container and keeps its style.
        if (body.getCurrentBody() == null) {
            if (prevPara != null)
                newPara = prevPara.copy(0, 0);
            else
                newPara = new ElementPara();

            if (prevChar != null)
                newChar = prevChar.copy(3, 0);
            else
                newChar = new ElementChar();

            body.addElement(newPara);
            body.addElement(newChar);

            runStack.currentState().setPrevPara(newPara);
            runStack.currentState().setPrevChar(newChar);
        }

        // display overrides everything...
        DocIterator rtn = applyDisplayCondition(tag.getAttribute("display"), result == null ? null : result.getText(), li, tag.getDatasource());
        // A display attribute replaces all output for the tag. The run is reset, and any typed
        // value already put in the cell is cleared so it does not show either.
        if (rtn != null) {
            runStack.currentState().reset();

            if (tableDepth != -1) {
                ElementCell cell = body.getCellAt(tableDepth);
                cell.setValue((Object) null);
                cell.setCellType( (byte) 0);
            }
            li = rtn;
        }
        else if (tag.containsAttribute("condition")) {
            li = applyConditionalFormatting(li, tag, result == null ? "" : result.getText(), rawValue, false);
        }
        else if (result == null && report.isDebugMode()) {
            li = processElement(li, new ElementText("Nonexistent node: "
                + tag.toText()), true);
        }
        else if (addAsText && result != null && result.getText().length() > 0) {
            // The formatter asked for a colour, so a char element with that colour goes in ahead
            // of the text. The iterator it returns is not kept.
            if (result != null && result.getColor() != null) {
                ElementChar ch = runStack.currentState().getPrevChar();
                ElementChar chrColor = (ch != null) ? new ElementChar(ch) : new ElementChar();
                chrColor.setForeColor(new ColorProperty(result.getColor()));
                processElement(li, chrColor, false);
            }
            li = insertText(li, result.getText());
        }

        // Closes the paragraph opened above. The saved newPara and newChar are set again because
        // nested processing may have changed the current run.
        if (newPara != null) {
            //we have added element -- put back so they can be removed with the tags
            //  Note this must use the original newElementPara/Char, if bdy was null,
            //  it may no longer be the current element.
            runStack.currentState().setPrevPara(newPara);
            runStack.currentState().setPrevChar(newChar);
            
            body.appendElement(new ElementParaEnd(newPara));
        }
        
        
        // Runs on every path that falls through, so an index entry right after the out tag picks
        // up the text just written.
        copyIndexEntry(body, li);
        return li;
    }

    
    /**
     * If the iterator is at an index entry and the body just got text, adds a copy of the entry holding that text.
     */
    private void copyIndexEntry(DocBody dest, DocIterator src)
    {
        // Only acts when the next template element is an index entry and the last body element is
        // the text just written. Otherwise nothing is consumed.
        if (! (src.peek() instanceof ElementFieldIndexEntry))
            return;
        if (! (dest.findTopElement() instanceof ElementText))
            return;
        
        // advance moves the iterator past the entry, so the template's own entry is not
        // processed again. A copy with the output text is added instead.
        ElementFieldIndexEntry xe = (ElementFieldIndexEntry)src.advance();
        xe = new ElementFieldIndexEntry(xe, 3); // take a copy
        
        ElementText text = (ElementText)dest.findTopElement();
        xe.setText(text.getText());
        
        dest.addElement(xe);
    }


    /** add an element to the data.xml file.
     *
     * @param tag is the tag we are adding to data.xml.
     * @param text is any out tag we are formatting.
     * @throws DataSourceException
     * @throws TinyException
     */
    private XmlWriter createDataElement(BaseTag tag, String text) throws DataSourceException,
        TinyException {
        // Data mode 0 means no data xml. Callers get null and must allow for it.
        if (report.getDataMode() == 0)
            return null;

        String name = tag.getAttribute("nickname");
        // A nickname in square brackets, such as "[Total]", is used without them: "Total". Names
        // that are empty after cleaning fall back to the tag's node name.
        if ((name.length() > 1) && (name.charAt(0) == '[') && (name.charAt(name.length() - 1) == ']'))
            name = name.substring(1, name.length() - 1);
        name = StringUtils.makeSafeElementName(name);
        if (name == null || name.length() == 0)
            name = tag.tagNodeName();
        XmlWriter element = elementStack.getLast().writeText(name);
        // Mode bits: 4 copies every tag attribute, otherwise 2 writes only the select. Bit 1 also
        // adds the text when there is some.
        if ((report.getDataMode() & 4) != 0)
            for (Object o1 : tag.getAttributes().entrySet()) {
            Map.Entry entry = (Map.Entry) o1;
            element.addNamespace2((String) entry.getKey(),
                (String) entry.getValue());
            }
        else if ((report.getDataMode() & 2) != 0) {
            DebugException2.breakIfDebug();
            element.addNamespace2("select", tag.getNode());
        }
        if (((report.getDataMode() & 1) != 0) && ((text != null)))
            element.endElement(text);

        return element;
    }


    /** apply any conditional formatting to the out we just wrote.
     *
     * @param li
     * @param tag
     * @param formattedText
     * @return
     * @throws DataSourceException
     * @throws InvalidImportException
     * @throws TagException
     * @throws OutputLimitationException
     * @throws TemplateParseException
     * @throws IOException
     * @throws TableForEachExpansionHandlerException
     */
    private DocIterator applyConditionalFormatting (DocIterator li, OutTag tag,
        String formattedText, Object rawValue, boolean isTemplate) throws DataSourceException, InvalidImportException,
        TagException, OutputLimitationException, TemplateParseException,
        IOException, TableForEachExpansionHandlerException {
        String property = null;
        try {
            if (!tag.containsAttribute("condition"))
                return li;
            property = tag.getAttribute("condition");
            // Rules are split on ";;", and each rule is "condition::formatting::stopIfTrue". The
            // formatting is split further on "//". Rules with fewer than two parts are skipped.
            String[] sets = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(property.trim(), ";;");
            if (sets.length == 0)
                return insertText(li, formattedText);

            // Two copies of the current char: preChar is changed by the matching rules, and
            // postChar restores the original style after the text.
            ElementChar preChar = new ElementChar(runStack.currentState().getPrevChar());
            ElementChar postChar = new ElementChar(runStack.currentState().getPrevChar());
            ElementCell cell = null;
            if (body.hasAnyTable()) {
                cell = body.getCellAt(body.findNestedTableLevel());
                // Type 7 is cleared to untyped as soon as any condition is present, before any
                // rule is evaluated.
                if (cell.getCellType() == 7)
                    cell.setCellType( (byte) 0);
            }

            for (String set : sets) {
                String[] conditionSet = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(set.trim(), "::");
                if (conditionSet.length < 2)
                    continue;

                String condition = conditionSet[0].trim();
                String formatting = conditionSet[1].trim();
                String stopIfTrue = conditionSet.length >= 3 ? conditionSet[2].trim()
                    : "false";

                // check condition is good format
                if (!condition.startsWith("=") ) {
                    LOG.warn(String.format("Condition [%s] doesn't start with [%s].  Fixing.", condition,
                        "="));
                    condition = "=" + condition;
                }

                // evaluate it
                MacroState wms = acquireMacroState();
                boolean result = MacroEvaluator.evaluateBoolean(condition, null, dataContext.findNode(tag.getDatasource()),
                    dataContext.nodesArray(), locale, wms, properties);
                releaseMacroState(wms);
                if (!result)
                    continue;

                if (cell != null)
                    cell.setConditionalFormatApplied(true);

                String[] formatSettings = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(formatting.trim(), "//");
                for (String formatSetting : formatSettings) {
                    formatSetting = formatSetting.trim();

                    // handle the specific format specifier...
                    net.evsavo.xmlreport.spreadsheet.conditional.FormatProcessor formatProccesor = new net.evsavo.xmlreport.spreadsheet.conditional.FormatProcessor();
                    net.evsavo.xmlreport.xsnv.XsnvState xsnvState = createXsnvState(preChar, cell);
                    
                    formatProccesor.apply(formatSetting, tag, xsnvState, rawValue);
                    
                    // A format setting may replace the displayed text. An empty replacement keeps
                    // the previous text.
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(xsnvState.result))
                        formattedText = xsnvState.result;
                }

                if (stopIfTrue.equalsIgnoreCase("true"))
                    break;
            }

            // The styled char is emitted only when a rule changed it. The closing char is always
            // emitted unless isTemplate is set.
            if (!preChar.equals(postChar))
                li = processElement(li, preChar, true);
            li = insertText(li, formattedText);
            if (postChar != null && !isTemplate)
                li = processElement(li, postChar, true);
        }
        catch (Exception e) {
            // we are dorking with formatting so don't let an exception here take out the entire program -- just throw warning and continue.
            LOG.error("applyConditionalFormatting(" + property + ")", e);
            li = insertText(li, formattedText);
        }

        return li;
    }

    
    private net.evsavo.xmlreport.xsnv.XsnvState createXsnvState(ElementChar preChar, ElementCell cell) {
        net.evsavo.xmlreport.xsnv.XsnvState state = new net.evsavo.xmlreport.xsnv.XsnvState();
        state.charOn = preChar;
        state.cellOn = cell;
        state.locale = locale;
        state.setContext(this);
        state.header = header;
        
        return state;
    }

    
    /**
     * We want to get the paragraph and character element just above the current if block we are removing.
     * @return
     */
    private ParaCharPair findStartPoint()
    {
        // Finds the paragraph and char just before the removed block, so insertLeadingElements can
        // put the same style back in front of what follows.
        ParaCharPair start = new ParaCharPair();

        // At depth under 2 the last element is closed first. The check below then decides whether
        // there is a parent list to search.
        if (body.getDepth() < 2) {
            body.appendElement(body.findTopElement());
            body.setSkipNextPseudoEnd(false); // mark it as no longer in
        }

        if (body.getDepth() >= 2) {
            ListBody bodyParent = body.getListBodyAt(body.getDepth()-2);
            
            // walk back to the last paragraph; stop at a table
            ListIterator<Element> it = bodyParent.listIterator(bodyParent.size());
                            
            // Walks back from the end of the parent list. The first paragraph found gives the
            // start, with its first char. A table stops the search with nothing found.
            while (it.hasPrevious()) {
                Element elem = it.previous();
                if (elem instanceof ElementPara) {
                    start.para = (ElementPara)elem;
                    // find the first character element
                    for (Object elem2 : start.para.getListBody()) {
                        if (elem2 instanceof ElementChar) {
                            start.character = (ElementChar)elem2;
                            break;
                        }
                    }
                    break;
                } else if (elem instanceof ElementTable) {
                    DebugException2.breakIfDebug();
                    break;
                }
            }
        } else
            DebugException2.breakIfDebug();
    
        DebugException2.breakIf(start.para == null || start.character == null);
        return start;
    }


    /**
     * Process a query tag.
     *
     * @param li is the iterator at the query tag.
     * @param tag is the query tag.
     */
    private DocIterator processQuery(DocIterator li, QueryTag tag) throws DataSourceException, TinyException {
        try {
            boolean resultExists = dataContext.findNode(tag.getDatasource()).addQuery(tag, dataContext.nodesArray());

            errorHandler.check(tag, (resultExists) ? Boolean.valueOf(true) : null, dataContext.findNode(tag.getDatasource()),
                dataContext.nodesArray());
            // Marks this position in the body before the data element is written.
            body.advanceBody(li);

            createDataElement((BaseTag) tag, (String) null);
        }
        catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                LOG.error("processQuery", dse);
                throw dse;
            }
            return li;
        }

        return li;
    }


    /**
     * Process a set tag.
     *
     * @param li is the iterator at the set tag.
     * @param tag is the set tag.
     */
    private DocIterator processSet(DocIterator li, SetTag tag) throws DataSourceException, TinyException {
        try {
            MacroState wms = acquireMacroState();

            DataSourceNode top = dataContext.findNode(tag.getDatasource());
            top.addSet(tag, dataContext.nodesArray(), LocaleResolver.resolveLocale(report, locale),
                wms);

            releaseMacroState(wms);
            // The value the set tag stored is read back from the report parameters under the var
            // name, so the error handler can see whether it was set.
            Object rawValue = report.getParameters().get(tag.getAttribute("var"));
            errorHandler.check(tag, rawValue, dataContext.findNode(tag.getDatasource()),
                dataContext.nodesArray());
            createDataElement((BaseTag) tag, (String) null);
            body.advanceBody(li);
        }
        catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                LOG.error("processSet", dse);
                throw dse;
            }
        }

        return li;
    }


    /** process an if tag during a processTemplate call.
     *
     * @param li is the data context for the template.
     * @param tag is the IF tag.
     * @return the li to continue processing from.
     * @throws DataSourceException
     * @throws InvalidImportException
     * @throws IOException
     * @throws OutputLimitationException
     * @throws TagException
     * @throws TemplateParseException
     * @throws TinyException
     * @throws TableForEachExpansionHandlerException
     */
    private DocIterator processIf(DocIterator li, IfTag tag) throws DataSourceException, InvalidImportException,
        IOException, OutputLimitationException, TagException,
        TemplateParseException, TinyException, TableForEachExpansionHandlerException {
        boolean exists;
        int stackSize;
        String ds = tag.getDatasource();
        DataSourceNode top = dataContext.findNode(ds);
        DataSourceNode[] nodes = dataContext.nodesArray();
        try {
            MacroState wms = acquireMacroState();

            exists = top.isIf(tag, nodes, wms);

            releaseMacroState(wms);
        }
        catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                LOG.error("processIf", dse);
                throw dse;
            }
            // A data-source error the handler ignores counts as a false condition: the block is
            // skipped without the removal flag.
            skipRemovedBlock(tag, li, false);
            return li;
        }
        
        // A false if right after a forEach suppresses output.
        if (!exists && isPrecededByForEach(tag)) {
            suppressOutput = true;
        }
        errorHandler.check(tag, (exists) ? Boolean.valueOf(true) : null, top, nodes);
        // find out where we will insert the leading elements.
        ParaCharPair start = findStartPoint();
        boolean removed = body.advanceBody(li);

        XmlWriter elemDataXml = createDataElement((BaseTag) tag, (String) null);
        // The if's data element is pushed onto the stack so nested tags write under it while the
        // block runs.
        if (elemDataXml != null) {
            elemDataXml.addNamespace2("value", (exists) ? "true" : "false");
            elementStack.add(elemDataXml);
        }
        
        if (exists) {
            // True branch: the run state is pushed and processing continues inside the block.
            // currentTag, pendingDepth and depth are reset, so a return from nested processing
            // does not act on stale if state.
            runStack.pushTag(tag, false);

            // this just causes problems
            if (body.getCurrentBody() instanceof ElementPara && li.peek() instanceof ElementPara)
                body.mergeAdjacentTables();

            // clear the elementif in case we "fall out" of one of the recursive processElement calls.
            currentTag = null;
            pendingDepth = -1;
            depth = -1;
            return li;
        }

        stackSize = runStack.currentState().tagCount();
        // Level read before skipping. The data element is popped only when skipping left the run
        // stack at the same level, and the root element is never removed.
        skipRemovedBlock(tag, li, removed);
        // drop the data xml element only if the run stack level is unchanged.
        if (elementStack != null && elementStack.size() > 1 && stackSize == runStack.currentState().tagCount())
            elementStack.removeLast();
        insertLeadingElements(li, start);

        // Removing the block can leave a paragraph holding only a char. Such a paragraph is
        // dropped unless it is the only child of a page header, or it sits in a table cell with
        // only paragraph ends before the cell end, since the cell needs it.
        if (li.peek() instanceof ElementParaEnd && body.getCurrentBody() instanceof ElementPara && body.findTopElement() instanceof ElementChar
            && body.getCurrentListBody().size() == 1) {
            // only remove if not only char.
            boolean doRemove = true;
            if (((ElementPara) body.getCurrentBody()).getParent() instanceof PageHeader) {
                PageHeader headerParent = (PageHeader) ((ElementPara) body.getCurrentBody()).getParent();

                doRemove = headerParent.getBody().size() != 1;
            }
            if (body.hasAnyTable()) {
                doRemove = false; // do not remove in table cell -- it will remove the <cptcell>, which have to be there.

                DocIterator di = li.snapshot();
                while (di.hasNext()) {
                    Element next = di.advance();
                    if (next instanceof ElementCellEnd)
                        break;
                    if (!(next instanceof ElementParaEnd)) {
                        doRemove = true; // not end cell, not paraend, means we have
                        break;
                    }
                }
            }
            if (doRemove) {
                body.mergeAdjacentTables();
                body.getLastElement();
                body.setSkipNextPseudoEnd(true);
            }
        }

        // this just causes problems
        if (body.getCurrentBody() instanceof ElementPara && li.peek() instanceof ElementPara) {
            // remove any char we might have left behind
            if (body.getDepth() > li.depth())
                body.mergeAdjacentTables();
        }

        DebugException2.breakIf(body.getDepth() == 1 && li.peek() instanceof ElementText);
        return li;
    }


    /**
     * Restores a paragraph and char run for text that follows a removed tag when the body has no
     * open paragraph. Trailing marks are skipped when looking back; a paragraph, content control
     * or table at the end means no leading paragraph is inserted at the top.
     */
    private void insertLeadingElements(DocIterator li, ParaCharPair start) {
        if ((start.para != null) && (body.getCurrentBody() == null)) {
            ListBody listBody = body.getCurrentListBody();
            int insertTopAt = listBody.size();
            for (ListIterator it = listBody.listIterator(listBody.size()); it.hasPrevious(); ) {
                Element elem = (Element)it.previous();
                if (elem instanceof ElementMark) {
                    continue;
                }
                if (elem instanceof ElementPara) {
                    insertTopAt = -1;
                } else if (elem instanceof ElementContentControlBase) {
                    insertTopAt = -1;
                } else if (elem instanceof ElementTable) {
                    insertTopAt = -1;
                } else {
                    // nextIndex() after previous() is the index of the element just read, so the
                    // paragraph is inserted before that trailing element.
                    insertTopAt = it.nextIndex();
                }
                break;
            }
            if (insertTopAt >= 0) {
                Element elemNext = li.peek();
                // Inserts only if more non-paragraph content follows, since that content needs a
                // paragraph to live in.
                if ((elemNext != null) && !(elemNext instanceof ElementPara)) {
                    // Assumes start.character is non-null on this path; the fallback below builds
                    // a char from the paragraph properties only when appending.
                    listBody.insertAt(insertTopAt, start.para.copy(3, 0));
                    ((ElementPara)listBody.get(insertTopAt)).getListBody().append(start.character.copy(3, 0));
                }
            }
        }
        if (body.getCurrentBody() == null) {
            if ((body.findTopElement() instanceof IElementBody)) {
                body.appendElement(body.findTopElement());
                body.setSkipNextPseudoEnd(false);
            } else {
                body.addElement(start.para.copy(3, 0));
                Element newChar = (start.character != null) ? start.character.copy(3, 0) : new ElementChar(getHeader().getCharProps(start.para.getParaProps().getStyle()));
                body.addElement(newChar);
            }
        }
    }


    /**
     * Removes a closing tag from the output, drops the record level it opened, then repairs
     * paragraph structure. The start point is captured before removal because removeTag changes
     * the body.
     */
    private DocIterator closeTag(DocIterator li, BaseTag elem)
        throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException,
               TableForEachExpansionHandlerException {
        ParaCharPair start = findStartPoint();
        boolean removed = body.advanceBody(li);
        skipRemovedBlock(elem, li, removed);

        if ((elementStack != null) && (elementStack.size() > 1)) {
            // the records have been tossed, we need to advance to the next record
            elementStack.removeLast();
        }

        insertLeadingElements(li, start);

        // If removal left an empty paragraph just before the current one and the template
        // paragraph ends next, the current element is dropped and output falls back to the
        // paragraph's parent, unless text is still pending for the current cell.
        if ((body.getDepth() > 1) && (body.getElementAt(body.getDepth() - 2) instanceof ElementPara)) {
            ElementPara lastPara = (ElementPara)body.getElementAt(body.getDepth() - 2);
            if ((lastPara.isEmptyOrChar()) && (li.peek() instanceof ElementParaEnd)) {
                StringBuilder cellText = runStack.currentState().getResultText();
                if ((cellText == null) || (cellText.length() == 0)) {
                    body.appendElement(lastPara.getParent());
                    if (body.getElementAt(body.getDepth() - 1) != null)
                        body.getLastElementAt(body.getDepth() - 1);

                    body.setSkipNextPseudoEnd(true);
                }
            }
        }

        return li;
    }


    /**
     * Handles an end tag against the run stack. Returns null when the tag's level is at or below
     * the caller's level, which tells the caller to stop processing at this level.
     */
    private DocIterator processTagAtLevel(DocIterator li, BaseTag elem, int level)
        throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException,
               TableForEachExpansionHandlerException {
        // Types 10 and 24 close a link. The link end is written only if a link was actually
        // opened; an empty link was pushed without writing an ElementLink.
        if ((runStack.topTag().getTag().getXmlType() == BaseTag.LINK) || (runStack.topTag().getTag().getXmlType() == BaseTag.DRILL_DOWN)) {
            if (runStack.currentState().getLinkState() == ReportProcessor.LinkState.LINK_GOOD)
                processElement(li, new ElementLinkEnd(), true);

            runStack.removeTag();
            runStack.currentState().setLinkState(ReportProcessor.LinkState.LINK_NONE);
            return li;
        }

        if ((!ForEachTag.isForEachTag(runStack.topTag().getTag().getXmlType())) && (runStack.topTag().getTag().getXmlType() != BaseTag.SWITCH)) {
            boolean doRemove = true;
            // Inside a table row the tag is kept if only paragraph ends remain before the cell
            // end. Removing it would leave the cell with no paragraph.
            if (this.body.hasAnyTable()) // see if in empty row
            {
                doRemove = false;
                for (DocIterator di = li.snapshot(); di.hasNext(); ) {
                    Element next = di.advance();
                    if ((next instanceof ElementCellEnd)) {
                        break;
                    }
                    if (!(next instanceof ElementParaEnd)) {
                        doRemove = true;
                        break;
                    }
                }
            }
            if (doRemove)
                this.body.advanceBody(li);
        }

        int xmlType = runStack.topTag().getTag().getXmlType();
        if (((xmlType == BaseTag.IF) || (xmlType == BaseTag.ELSE) || (xmlType == BaseTag.SWITCH)) && (elem.getLevel() <= runStack.topTag().getTag().getLevel())) {
            // Pops one state per nesting level between the open tag and this end tag. For example,
            // a top tag at level 3 closed by an end tag at level 2 pops 2 states.
            int levelDiff = (runStack.topTag().getTag().getLevel() - elem.getLevel()) + 1;
            for (int i = 0; i < levelDiff; i++)
                runStack.removeTag();

            TagState newTs = runStack.topTag();
            if ((newTs != null) && (elem.getXmlType() == BaseTag.END_IF) && (xmlType == BaseTag.IF))
                repeatRow = newTs.isNoData();

            if ((elementStack != null) && (elementStack.size() > 1)) {
                // the records have been tossed, we need to advance to the next record
                elementStack.removeLast();
            }
        }

        if ((elem instanceof EndForEachTag))
            deleteRowPending = isRowDeletionScope(elem);

        if (elem.getLevel() <= level)
            return null;

        if ((body.getCurrentBody() == null) && (!(li.peek() instanceof IElementBody)) && (!(li.peek() instanceof ElementTable)) &&
            ((body.findTopElement() instanceof ElementPara))) {
            body.appendElement(body.findTopElement());
            body.setSkipNextPseudoEnd(false);
        }

        // Marks that a ForEach opened inside this call's start level has ended at the outermost
        // level.
        if ((elem instanceof EndForEachTag) && (level == 0) && (getRowDepth() < elem.getLevel())) {
            endedForEach = true;
        }

        return li;
    }


    /**
     * Opens a link from the data value. Only one link may be open per run state, so a nested link
     * throws a TagException. An empty value still pushes the tag so its end tag pops it, but
     * records LINK_EMPTY so no link end is written.
     */
    private DocIterator processLink(DocIterator li, LinkTag tag)
        throws TableForEachExpansionHandlerException, TagException, DataSourceException, TinyException, OutputLimitationException,
               IOException, TemplateParseException, InvalidImportException {
        String val;
        try {
            val = dataContext.findNode(tag.getDatasource()).getLink(tag, dataContext.nodesArray());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                LOG.debug("processLink", dse);
                throw dse;
            }
            return li;
        }

        XmlWriter elemDataXml = createDataElement((BaseTag)tag, (String)null);
        if (elemDataXml != null) {
            elemDataXml.setAttribute("value", val);
        }

        if (runStack.currentState().getLinkState() != ReportProcessor.LinkState.LINK_NONE)
            throw new TagException(9, null, tag);

        if (val == null)
            val = "";

        String typ = tag.getAttribute("type");
        boolean isBookmark = (typ != null) && (typ.equals("bookmark"));
        if (isBookmark)
            val = toBookmarkName(val);

        if (val.length() == 0) {
            runStack.currentState().setLinkState(ReportProcessor.LinkState.LINK_EMPTY);
            runStack.pushTag(tag, false);
            return li;
        }

        ElementLink link = new ElementLink(val, isBookmark ? 1 : 0);
        li = processElement(li, link, true);
        runStack.currentState().setLinkState(ReportProcessor.LinkState.LINK_GOOD);
        runStack.pushTag(tag, false);
        return li;
    }


    /**
     * Builds a "wddp:/" link to the drill-down template, with the target and every property value
     * URL-encoded. A missing node is fatal unless in debug mode, in which case the message is
     * written and the raw node is used as the target.
     */
    private DocIterator processDrillDown(DocIterator li, DrillDownTag tag)
        throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException,
               TableForEachExpansionHandlerException {
        String val;
        try {
            val = dataContext.findNode(tag.getDatasource()).getLink(tag, dataContext.nodesArray());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                LOG.debug("processLink", dse);
                throw dse;
            }
            return li;
        }

        if (val == null) {
            if (!report.isDebugMode()) {
                throw new DataSourceException("Nonexistent node: " + tag.safeToText(), 1);
            }
            processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            // even if node not found, still create link...
            val = tag.getNode();
        }

        ProcessReport.DrillDownTemplate ddInfo = this.report.getDrillDownInfo();
        if (ddInfo == null) {
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);
        }

        // A value without ':' is a template name resolved against the drill-down template
        // directory; otherwise it is expected to be a URL.
        if (val.indexOf(':') == -1) {
            val = SystemWrapper.resourceName(ddInfo.getTemplateDir(), val, 24);
        } else {
            DebugException2.breakIf(!val.contains("http"));
        }

        StringBuffer buf = new StringBuffer("wddp:/");
        // Absolute paths starting with '/' or '\' are turned into file URLs before encoding.
        if ((val.length() > 0) && ((val.charAt(0) == '/') || (val.charAt(0) == '\\')))
            val = "file://" + val;
        buf.append(LocaleSymbols.encode(val)).append('?');
        buf.append(ddInfo.getPipeName()).append('=').append(LocaleSymbols.encode(ddInfo.getGuid()));

        String variables = tag.getAttribute("variables");
        if ((variables != null) && (variables.length() > 0)) {
            buf.append("&props=");
            // Each "name:expr" pair in variables is separated by ';'. The expression is evaluated,
            // and its '=', ':' and ';' are escaped so they cannot split the props list; if
            // evaluation fails, the raw expression text is appended unencoded.
            for (StringUtils.DelimTokenizer tok = new StringUtils.DelimTokenizer(variables, ";");
                 tok.hasMoreTokens(); ) {
                String pair = tok.nextToken();
                int pos = pair.indexOf(':');
                if (pos == -1) {
                    DebugException2.breakIfDebug();
                    continue;
                }
                buf.append(LocaleSymbols.encode(pair.substring(0, pos))).append(':');
                try {
                    String propVal = evaluateOutValue(pair.substring(pos + 1), tag.getDatasource(), false);
                    propVal = StringUtils.escapeString(propVal, "=:;");
                    buf.append(LocaleSymbols.encode(propVal));
                } catch (Exception ex) {
                    buf.append(pair.substring(pos + 1));
                }
                buf.append(';');
            }
        }
        ElementLink link = new ElementLink(buf.toString(), 2);
        li = processElement(li, link, true);
        runStack.currentState().setLinkState(ReportProcessor.LinkState.LINK_GOOD);
        runStack.pushTag(tag, false);
        return li;
    }


    /**
     * Writes a bookmark mark named from the data value. A null value writes a message only in
     * debug mode, and a value that filters down to an empty name writes nothing.
     */
    private DocIterator processBookmark(DocIterator li, BookmarkTag tag)
        throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException,
               TableForEachExpansionHandlerException {
        String val;
        try {
            val = dataContext.findNode(tag.getDatasource()).getLink(tag, dataContext.nodesArray());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                LOG.debug("processBookmark", dse);
                throw dse;
            }
            return li;
        }
        errorHandler.check(tag, val, dataContext.findNode(tag.getDatasource()), dataContext.nodesArray());
        if (val == null) {
            if (report.isDebugMode()) {
                return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            }
        } else {
            String displayName = val;
            val = toBookmarkName(val);
            if (val.length() > 0) {
                // Kept as the pending mark until it has been processed.
                this.pendingMark = new ElementMark(val);
                this.pendingMark.setDisplayName(displayName);
                this.pendingMark.setTocLevel(1);
                return processElement(li, pendingMark, true);
            }
        }
        return li;
    }


    /**
     * Turns a data value into a bookmark name: keeps letters and digits, maps spaces to
     * underscores and drops every other character. A name that parses as an int gets an "N"
     * prefix, otherwise leading digits are stripped, and the result is cut to 40 characters.
     * Example: " 2024 Q1 Sales!" becomes "Q1_Sales", and "123" becomes "N123".
     */
    private String toBookmarkName(String val) {
        val = val.trim();
        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < val.length(); ind++) {
            char ch = val.charAt(ind);
            if (Character.isLetterOrDigit(ch))
                buf.append(ch);
            else if (ch == ' ')
                buf.append('_');
        }
        try {
            // Only an all-digit name that fits in an int gets the prefix; a longer digit run fails
            // to parse and falls to the loop below, which strips every digit and leaves an empty
            // name.
            Integer.parseInt(buf.toString());
            buf.insert(0, "N");
        } catch (Exception e) {
            while ((buf.length() > 0) && (Character.isDigit(buf.charAt(0)))) {
                buf.deleteCharAt(0);
            }
        }

        String rtn = (buf.length() > 40) ? buf.substring(0, 40) : buf.toString();
        // val is the trimmed input, not the filtered name, so any change made by the filter,
        // prefix or cut logs a warning.
        if (!rtn.equals(val)) {
            LOG.warn("The bookmark '" + val + "' was renamed '" + rtn + "' due to Word naming requirements");
        }
        return rtn;
    }


    /**
     * Resolve the cached path and cached extension for an import.
     */
    private Pair<String, String> resolveCachedImport(ImportTag tag, DataSourceNode datasourceNode,
                                                           String select, MacroState macroState)
        throws DataSourceException {
        // Providers with parameters pick the import from the active data context, replacing the
        // caller's select.
        if (!datasourceNode.getDataSourceProvider().getParameters().isEmpty()) {
            // figure out based on the current/active import
            select = datasourceNode.getImport(tag, dataContext.nodesArray(), LocaleResolver.resolveLocale(report, locale), macroState);
        }

        String cachePath = ProcessReport.cacheHandler.getCachDir();
        // drop the file://resources/ prefix
        String tmpFileName = select.substring("file://resources/".length(), select.length()) +
                             ".resourceCache";
        String cachedResourceExtension = ProcessReport.cacheHandler.getFileExtension(tmpFileName);
        String filename = Paths.get(cachePath, tmpFileName).toString();

        LOG.debug("processImport() - CACHE PATH: " + filename);
        return new Pair<>(filename, cachedResourceExtension);
    }


	private DocIterator processImport(DocIterator li, ImportTag tag,
                                       boolean isPendingImport) throws TagException, DataSourceException,
			TemplateParseException, OutputLimitationException, TinyException,
			IOException, InvalidImportException,
			TableForEachExpansionHandlerException {
		String select = tag.getAttribute("select");
		String cachedResourceExtension = "";
		DataSourceNode datasourceNode;
		String filename;
		try {
			MacroState macroState = acquireMacroState();
			datasourceNode = dataContext.findNode(tag.getDatasource());

            // Selects pointing at the cached resource area are resolved through the resource
            // cache, which also yields the real extension of the cached item; that extension
            // replaces "resourcecache" later.
            if (select.contains("file://resources/")) {
                Pair<String,String> ret = resolveCachedImport(tag, datasourceNode, select, macroState);
                filename = ret.first;
                cachedResourceExtension = ret.second;
            } else {
                filename = datasourceNode.getImport(tag, dataContext.nodesArray(), LocaleResolver.resolveLocale(report, locale), macroState);
				if (filename != null && filename.contains("file://resources/")) {
					Pair<String,String> ret = resolveCachedImport(tag, datasourceNode, filename, macroState);
					filename = ret.first;
					cachedResourceExtension = ret.second;
				}
            }
			// Not reached when the lookup throws, so the macro state is only released on success.
			releaseMacroState(macroState);
		} catch(DataSourceException dse) {
			if (!errorHandler.ignore(tag, dse)) {
				LOG.error("processImport", dse);
				throw dse;
			}
			// An ignored data source error drops the import and leaves the iterator where it was.
			return li;
		}

		errorHandler.check(tag, filename, dataContext.findNode(tag.getDatasource()), dataContext.nodesArray());

		currentPosition.setImportFilename(filename);

		// A non-null iterator means the display condition suppressed output; the import is
		// recorded with kind 0 and nothing is read.
		DocIterator rtn = applyDisplayCondition(tag.getAttribute("display"),
				filename, li, tag.getDatasource());
		if (rtn != null) {
			DebugException2.breakIf(importInfos == null);
			if (importInfos != null)
				importInfos.add(new ImportInfo(0,
						tag.toText(), filename));
			return rtn;
		}
		// The "default" attribute is tried first only when the select produced nothing; a second
		// use follows if reading the selected file fails.
		if (tag.containsAttribute("default")
				&& (filename == null || filename.length() == 0)) {
			filename = tag.getAttribute("default");
			if (filename != null && filename.length() > 0)
				currentPosition.setImportFilename(filename);
		}
		// Nothing to import: in debug mode a visible marker text replaces the tag, otherwise the
		// tag yields no output.
		if (filename == null || filename.length() == 0) {
			DebugException2.breakIf(importInfos == null);
			if (importInfos != null)
				importInfos.add(new ImportInfo(0,
						tag.toText(), null));
			if (report.isDebugMode())
				return processElement(li,
						new ElementText("Nonexistent node: " + tag.toText()),
						true);
			return li;
		}

		filename = FileUtils2.normalizeSeparators(filename.trim());

		try {
			if (tag.containsAttribute("connection-string")) {
				String val = tag.getAttribute("connection-string").trim();
				// A value written as ${name} is replaced by the report parameter of that name,
				// e.g. "${conn}" looks up "conn"; an unknown name fails with code 12.
				if (val.startsWith("${") && val.endsWith("}")) {
					Object connStr = report.getParameters().get(
							val.substring(2, val.length() - 1));
					if (connStr == null)
						throw new DataSourceException(
								"Import tag has undefined connection string "
										+ val,
								12);

					tag.getAttributes().put("connection-string",
							connStr.toString());
				}
			}

			LoadStream data = null;
			String url = filename;
			try {
				String baseDirectory = report.getProperties().getString("base.directory");
				try {
					url = buildImportUrl(tag, filename, baseDirectory);

					if (LOG.isDebugEnabled())
						LOG.debug("read import tag file. connection string = "
								+ StringUtils.scrubPassword(url));

					BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
					if (provider == null)
						throw new DataSourceException(
								"Import tag uses unsupported connection string "
										+ url,
								12);
					if (filename.startsWith("http") && filename.contains(";")) {
						data = provider.readImport(
								url,
								baseDirectory);
					} else {
						data = provider.readImport(url, baseDirectory);
					}
				} catch (Exception ex) {
					try {
						if (tag.containsAttribute("default")) {
							filename = tag.getAttribute("default");
							if (filename != null && filename.length() > 0) {
								DebugException2.breakIf(!filename.contains(";"));
								DebugException2.breakIf(!tag.containsAttribute("connection-string"));
								currentPosition.setImportFilename(filename);
								url = buildImportUrl(tag, filename, baseDirectory);

								if (LOG.isDebugEnabled())
									LOG.debug("read import tag default file. connection string = "
											+ StringUtils.scrubPassword(url));

								BaseAccessProvider provider = findAccessProvider(
										url, baseDirectory);
								if (provider == null) {
									DebugException2.breakIfDebug();
									throw new DataSourceException(
											"Import tag uses unsupported connection string "
													+ url,
											12);
								}
								data = provider.readImport(url,
										baseDirectory);
							}
						}
						if (data == null)
							throw ex;
					} catch (Exception e) {
						// Non data source failures are wrapped with code 27 so the outer handler
						// can attach tag details; the url is scrubbed of passwords before it
						// appears in the message.
						DataSourceException dse = null;
						if (e instanceof DataSourceException) {
							dse = (DataSourceException) e;
						} else {
							dse = new DataSourceException(
									"Could not load file: "
											+ StringUtils.scrubPassword(url), e,
									27);
						}
						throw dse;
					}
				}
			} catch (DataSourceException e) {
				// Adds tag, stack and properties to the exception before the error handler decides
				// whether to ignore it.
				DataSourceProvider provider = datasourceNode.getDataSourceProvider();
				provider.populateDatasourceException(e, tag, dataContext.nodesArray());
				e.setFullTag(tag.safeToText());
				e.setProperties(tag);
				if (!errorHandler.ignore(tag, e)) {
					LOG.error("processImport", e);
					throw e;
				}
				return li;
			}

			XmlWriter elemDataXml = null;
			// A provider returning no data is reported as code 6 with the full path resolved
			// against the report base directory.
			if (data == null) {
				filename = FileUtils2.resolvePath(
								report.getBaseDirectory(),
								filename);
				DebugException2.breakIf(importInfos == null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(0,
							tag.toText(), filename));

				throw new TagException(6,
						filename, tag);
			} else {
				elemDataXml = createDataElement((BaseTag) tag, (String) null);
				if (elemDataXml != null) {
					DebugException2.breakIfDebug();
					elemDataXml.setAttribute("value", filename);
				}
			}

			// Keeps the name as selected; the provider may report a different filename, which then
			// drives the extension.
			String importFileName = filename;
			if (data != null && data.getFilename() != null
					&& data.getFilename().length() > 0) {
				filename = data.getFilename();
				currentPosition.setImportFilename(filename);
			}

			// The extension comes from the last dot, e.g. "logo.PNG" gives "png"; a name without a
			// dot gives "".
			String ext;
			int ind = filename.lastIndexOf('.');
			if (ind == -1)
				ext = "";
			else
				ext = filename.substring(ind + 1).toLowerCase();
			// An explicit type overrides the extension, except that type "bitmap" on an svg file
			// keeps "svg" so it is still handled as svg.
			if (tag.containsAttribute("type")) {
				String type = tag.getAttribute("type")
						.toLowerCase();
				if (type.equals("hex_template")
						|| type.equals("base64_template"))
					type = "TEMPLATE";
				if (type.equals("bitmap") && ext.equals("svg")) {
				} else {
					ext = type;
				}
			}
			ext = ext.toLowerCase();

			// resource cache handle here
			if (ext.equals("resourcecache") && cachedResourceExtension != null && !cachedResourceExtension.isEmpty()) {
				ext = cachedResourceExtension;
			}

			// Word documents and templates are imported as nested templates.
			if (isWordDocExtension(ext) || ext.equals("template")) {
				// Inside an xlsx report, an xls import seen for the first time is parked by
				// filename with its tag and section, and returns without output; a later call with
				// isPendingImport set processes it.
				if ((!isPendingImport) && report.isTemplateTypeXLSX()
						&& FilenameUtils.getExtension(importFileName).startsWith("xls")) {
					pendingImports.put(filename, new Pair<ImportTag, ElementSection>(tag,
							currentSection));
					return li;
				}

				// The data element stays on the element stack only while the nested template is
				// imported, and is popped right after.
				if (elemDataXml != null) {
					DebugException2.breakIfDebug();
					elementStack.add(elemDataXml);
				}
				if (importInfos != null)
					importInfos.add(new ImportInfo(1,
							tag.toText(), data.getFilename()));

				// The parent format and inline flags fall back to the class defaults when the tag
				// lacks the attribute; only the exact text "true" enables them.
				String maintainParentHeaders = TagPropUtil.getOverwriteParentHeaderValue(tag.getAttribute("overwrite-parent-headers"));
				li = importTemplate(
								li,
								filename,
								data.getStream(),
								tag.getInlineMode(),
								tag.getAttribute("break"),
								null,
								BaseTag.useChildStyles(tag, properties),
								(tag.containsAttribute("use-parent-format") ? tag
										.getAttribute(
												"use-parent-format")
										.equals("true") : defaultUseParentFormat),
								false,
								(tag.containsAttribute("inline") ? tag
										.getAttribute(
												"inline")
										.equals("true") : defaultInline),
								importState, maintainParentHeaders);
				data.close();

				if (elemDataXml != null) {
					DebugException2.breakIfDebug();
					elementStack.removeLast();
				}
				return li;
			}

			if (ext.equals("pdf")) {
				DebugException2.breakIf(importInfos == null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(3,
							tag.toText(), data.getFilename()));

				body.addElement(new ElementPdf(tag, data.getStream()));
				data.close();
				return li;
			}

			if (ext.equals("txt")) {
				DebugException2.breakIf(importInfos == null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(4,
							tag.toText(), data.getFilename()));

				// The text is decoded with the platform default charset.
				byte[] buf = IOUtils.toByteArray(data.getStream());
				data.close();
				return insertText(li, new String(buf));
			}

			// Anything that is neither a template, pdf, text nor an image type is rejected: code
			// 16 when the name is empty, else code 4.
			if (!ImageHandler.CanHandle(ext) && !ext.equals("bitmap")) {
				DebugException2.breakIf(importInfos == null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(
							0,
							tag.toText(), data.getFilename()));
				if (filename.length() == 0)
					throw new TagException(
							16, "",
							tag);
				throw new TagException(4,
						filename, tag);
			}

			// ImageHandler canHandle = true

			boolean isLinked = false;

			// Linking is only done for non-svg images with type BITMAP or no type; the picture
			// data then records the name as selected rather than the provider's name.
			if (tag.containsAttribute("image-source") &&
					"linked".equals(tag.getAttribute("image-source")) &&
					!ext.equals("svg") && 
					("BITMAP".equals(tag.getAttribute("type")) ||
					!tag.containsAttribute("type"))) {
				
				isLinked = true;
			}
			
			try {
				if (importInfos != null)
					importInfos.add(new ImportInfo(2,
							tag.toText(), data.getFilename()));
				MacroState macroState = acquireMacroState();
				ElementPict block = buildPicture(tag, data.getStream(),
						ext, dataContext, macroState);
				releaseMacroState(macroState);
				
				if (isLinked) {
					DocHeader.PictData pd = header.getPicture(block.getCacheIndex());
					pd.setTargetName(importFileName);
				}
				li = processElement(li, block, true);
			} catch (DataSourceException e) {
				// When the tag ignores type errors, a bad image is logged as an issue and the tag
				// produces no output.
				if (tag.getErrorHandling().ignoreType()) {
					String msg = "invalid bitmap";
					errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
					return li;
				}
				LOG.error("processBitmap", e);
				throw e;
			}

			data.close();
			return li;
		} catch (FileNotFoundException fnfe) {
			LOG.error("processImport", fnfe);
			// Only names without a drive or scheme colon past index 1 are made absolute against
			// the base directory for the message.
			if (filename.indexOf(':') < 2) {
				File file = new File(filename);
				if (!file.isAbsolute()) {
					if (report.getBaseDirectory() != null
							&& report.getBaseDirectory().length() > 0)
						file = new File(report.getBaseDirectory(), filename);
					filename = file.getAbsolutePath();
				}
			}
			if (report.isDebugMode())
				return processElement(li,
						new ElementText("File not found: " + filename),
						true);
			throw new TagException(5, filename,
					tag);
		} catch (IOException ioe) {
			LOG.error("processImport", ioe);
			// Connection strings (with ';') are not turned into file paths for the message.
			if (filename != null && filename.indexOf(';') == -1) {
				try {
					File fullFilename = new File(filename);
					if (!fullFilename.isAbsolute()
							&& report.getBaseDirectory() != null
							&& report.getBaseDirectory().length() != 0) {
						fullFilename = new File(report.getBaseDirectory(),
								filename);
					}
					filename += " (" + fullFilename.getAbsolutePath() + ')';
				} catch (Exception ex) {
					DebugException2.breakIfDebug();
				}
			}
			String msg = (ioe.getMessage() == null ? filename : filename
					+ ", " + ioe.getMessage());
			if (report != null && report.isDebugMode()) {
				return processElement(li, new ElementText(
						"File IO error: " + msg), true);
			}
			throw new TagException(6, msg, tag,
					ioe);
		}
	}


	private ElementPict buildPicture(BaseTag tag, InputStream stream,
			String ext, DataContext nodeStack, MacroState macroState) throws DataSourceException,
			IOException, TagException {
		ElementPict pict;
		// Tags without picture data get a new picture with default stretch settings; OutTag takes
		// its type from the attribute, others from the extension.
		if (!(tag.getData() instanceof ElementPict)) {
			LOG.warn("The tag " + tag.safeToText()
					+ " should have type='BITMAP' set");
			pict = new ElementPict(header, stream, tag,
					HtmlImage.stringToTypeNoError(ext));
			pict.setStretch(new ElementPict.ElementStretch(
					new net.evsavo.document.element.drawing.EdgeInsets()));
		} else if (tag instanceof OutTag) {
			pict = new ElementPict(header, stream, (ElementPict) tag.getData(),
					tag.getAttribute("type"));
		} else {
			pict = new ElementPict(header, stream, (ElementPict) tag.getData(),
					HtmlImage.stringToTypeNoError(ext));
		}

		// By definition, this picture was generated by a tag.
		pict.setTagged(true);

		String altImageText = tag.getAttribute("image-alt-text");
		// Alt text is evaluated as a select against the tag's data source; a null result falls
		// back to the literal attribute text.
		if (!StringUtils.isNullOrEmpty(tag.getAttribute("image-alt-text"))) {
			Map tempTagProps = new HashMap();
			tempTagProps.put("select", tag.getAttribute("image-alt-text"));
			tempTagProps.put("datasource", tag.getAttribute("datasource"));
			OutTag tempOut = new OutTag(tempTagProps, true, false);
			Object rawOut = nodeStack
					.findNode(tag.getDatasource())
					.getOut(tempOut, nodeStack.nodesArray(), locale, macroState);
			altImageText = (rawOut == null) ? tag.getAttribute("image-alt-text") : rawOut.toString();
		}
		pict.setDescription(altImageText);

		return pict;
	}


	/** whether imports use the parent's format, from the report properties. */
	private boolean createHeaderState() {
		return properties.getBoolean("use.parent.format");
	}


	/**
	 * build a url from the import filename and connection string.
	 */
	private String buildImportUrl(BaseTag tag, String filename,
			String baseDirectory) {
		String url;
		// A semicolon filename not starting with http is already a connection string; anything
		// else is wrapped as "Url=...".
		if (filename.contains(";") && !filename.startsWith("http")) {
			url = filename;
			if (LOG.isDebugEnabled())
				LOG.debug("\"url\" returned by import tag select is a connection string. connStr = "
						+ StringUtils.scrubPassword(filename));
		} else {
			url = "Url=" + filename;
		}
		// Provider is found from the tag's connection string first, then from the url. Url
		// properties are put over the tag's, so they win on duplicate keys.
		if (tag.containsAttribute("connection-string")) {
			String connStr = tag.getAttribute("connection-string");
			BaseAccessProvider provider = findAccessProvider(connStr,
					baseDirectory);
			if (provider == null)
				provider = findAccessProvider(url, baseDirectory);
			if (provider == null) {
				DebugException2.breakIfDebug();
				url += ';' + tag.getAttribute("connection-string");
			} else {
				Map mapUrl = provider.getConnectionStringProperties(url);
				Map mapConnStr = provider.getConnectionStringProperties(connStr);
				mapConnStr.putAll(mapUrl);
				url = provider.createConnectionString(mapConnStr);
			}
		}

		String prot = StringUtils.getConnectionStringProperty(url,
				"AccessProvider");
		// Without an AccessProvider property, http names or base directories use AllHttp and
		// everything else uses FileSystem.
		if (prot == null || prot.length() == 0) {
			url += ";AccessProvider="
					+ ((FileUtils2.isUrl(filename) || FileUtils2.isUrl(baseDirectory)) ? "AllHttp"
							: "FileSystem;");
		}
		return url;
	}


	private BaseAccessProvider findAccessProvider(String connectionString,
			String baseDir) {
		// Providers are loaded once, on first lookup, and reused.
		if (accessProviders == null)
			accessProviders = AccessProviderFactory.providers();
		return AccessProviderFactory.getAccessProvider(accessProviders,
				connectionString, baseDir);
	}


	/**
	 * Reads the bitmap for the tag and adds it to the current place in
	 * the report.
	 */
	private DocIterator processBitmap(DocIterator li, OutTag tag)
			throws DataSourceException, IOException, TagException,
			TinyException, TemplateParseException, OutputLimitationException,
			InvalidImportException, TableForEachExpansionHandlerException {
		InputStream stream = null;
		ElementPict block;
		try {
			MacroState macroState = acquireMacroState();
			stream = dataContext.findNode(tag.getDatasource())
					.getBitmap(tag, dataContext.nodesArray(), macroState);
			releaseMacroState(macroState);
	
			XmlWriter elemDataXml = createDataElement((BaseTag) tag,
					(String) null);
	
			// The display condition only needs emptiness: null for no stream, "" for an empty
			// stream, and a placeholder otherwise.
			String fakeVal = (stream == null ? null : (stream.available() == 0 ? ""
					: "fake"));
			if (applyDisplayCondition(tag.getAttribute("display"), fakeVal, li,
					tag.getDatasource()) != null)
				return li;
	
			if (stream == null || stream.available() == 0) {
				if (report.isDebugMode())
					return processElement(
							li,
							new ElementText("Nonexistent node: "
									+ tag.toText()), true);
				return li;
			}
	
			// An empty extension lets the picture type come from the tag data or stream.
			block = buildPicture(tag, stream, "", dataContext, macroState);
			stream.close();
	
			// Data mode bit 8 asks for the picture bytes to be written as base64 text into the
			// data element.
			if (elemDataXml != null
					&& (report.getDataMode() & 8) != 0) {
				DebugException2.breakIfDebug();
				byte[] data = Base64Encoder.encode(
						header.getPicture(block.getCacheIndex()).getData(), true);
				elemDataXml.endElement(EvsavoWrapper.encodeUTF8(data));
			}
		} catch (DataSourceException dse) {
			if (tag.getErrorHandling().ignoreType()) {
				String msg = "invalid bitmap";
				if (stream != null) {
					// The stream content goes into the issue message, cut to 27 characters plus "
					// ..." when longer.
					String result = IOUtils.toString(stream);
					msg = (String.format("invalid bitmap '%s'", result.length() > 27 ?
							result.substring(0, 27) + " ..." :
								result));
				}
				errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
				return li;
			}
			LOG.error("processBitmap", dse);
			throw dse;
		}

		return (processElement(li, block, true));
	}




    private DocIterator processBarcode(final DocIterator running, final OutTag out) throws DataSourceException, IOException, TagException, TinyException, TemplateParseException, OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException {
        // handle barcode tag
        String data = null;
        ElementPict pd = null;
        try {
            Object result;
            final MacroState ms = acquireMacroState();
            if ((out.getAttribute("equation") != null) && (out.getAttribute("equation").length() > 0)) {
                // If the equation fails, the plain select value is used instead, so one bad
                // equation does not stop the report.
                try {
                    final String equation = out.getAttribute("equation");
                    result = MacroEvaluator.evaluate(ms, equation, null, this.dataContext.findNode(out.getDatasource()), dataContext.nodesArray(), LocaleResolver.resolveLocale(report, locale), properties);
                } catch (final Exception e) {
                    LOG.error("processOut", e);
                    DebugException2.breakIfDebug();
                    // so it sort of works - lets see what happens.
                    result = dataContext.findNode(out.getDatasource()).getOut(out, dataContext.nodesArray(), LocaleResolver.resolveLocale(report, locale), ms);
                }
            } else
                result = dataContext.findNode(out.getDatasource()).getOut(out, dataContext.nodesArray(), LocaleResolver.resolveLocale(report, locale), ms);
            // The macro state is released only on the success path; an exception thrown by getOut
            // skips this call.
            releaseMacroState(ms);
            // A null result is kept as an empty string here so the data element and display
            // condition still see a value; the null check below then decides the output.
            data = (result == null) ? "" : result.toString();
            createDataElement(out, data);
            // A non-null result from the display condition means the tag is hidden, so nothing is
            // drawn.
            if (applyDisplayCondition(out.getAttribute("display"), data, running, out.getDatasource()) != null)
                return running;

            // A missing value draws no barcode; debug mode puts a visible marker text in its
            // place.
            if (result == null) {
                if (report.isDebugMode())
                    return (processElement(running, new ElementText("Nonexistent node: " + out.toText()), true));
                return (running);
            }
            // The default size is 1440 x 720 twips, one inch by half an inch, used when the tag
            // has neither a picture nor width or height attributes.
            int w = 1440;
            int h = 1440 / 2;
            // When the tag holds a picture, that picture's size takes over and any width or height
            // attributes are ignored; the ElementPict built here only supplies the size and is
            // then replaced by the barcode picture.
            if (out.getData() instanceof net.evsavo.document.element.ElementPict) {
                final net.evsavo.document.element.ElementPict pict = (net.evsavo.document.element.ElementPict)out.getData();
                final ByteArrayInputStream in = new java.io.ByteArrayInputStream(header.getPicture(pict.getCacheIndex()).getData());
                pd = new ElementPict(header, in, out, 0);
                w = pd.getExtent().getWidth();
                h = pd.getExtent().getHeight();
            } else {
                // Integer.valueOf throws NumberFormatException on a non-numeric value, and that is
                // not a DataSourceException, so the ignore-errors handling below does not catch
                // it.
                if (out.containsAttribute("width"))
                    w = Integer.valueOf(out.getAttribute("width"));
                if (out.containsAttribute("height"))
                    h = Integer.valueOf(out.getAttribute("height"));
            }

            // Any failure in encoding or building the picture is wrapped as a DataSourceException
            // carrying the data, so the ignore-type handling below treats every barcode failure
            // the same way.
            try {
                byte[] bits = encodeBarcode(dpi, out.getAttribute("barcode-format"), data, w, h);
                final ByteArrayInputStream in = new java.io.ByteArrayInputStream(bits);
                pd = new ElementPict(header, in, out, 0);
                in.close();
                pd.setTagged(true);
                pd.setDescription(data);
            } catch (Exception ex) {
                // generic catch turned into this type
                if (ex instanceof DataSourceException) {
                    final DataSourceException dse = (DataSourceException)ex;
                }
                final DataSourceException ex2 = new DataSourceException("Barcode generation exception", data, ex, 1);
                ex2.setProperties(out);
                throw ex2;
            }
        } catch (DataSourceException dse) {
            // With ignore-type error handling the failure is recorded as an issue and the tag
            // produces no output, instead of stopping the report.
            if (out.getErrorHandling().ignoreType()) {
                String errormessage = "invalid barcode";
                // data is null only if the failure came before the value was read, so the message
                // can show the text only when it exists.
                if (data != null)
                    errormessage = String.format("invalid barcode '%s'", data);
                errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, out, errormessage));
                return (running);
            }
            LOG.error("processBarcode", dse); // log because we rethrow without doing anything
            throw dse;
        }
        return (processElement(running, pd, true));
    }



    /**
     * Encode a barcode.
     * @param dpi the DPI for the resulting graphic. Needed to get the right pixel size for the barcode width and height parameters.
     * @param barcodeFormat the barcode format type.
     * @param data the text to use as the barcode text.
     * @param widthTwips the desired width of the resulting barcode in twips (1/1440 inch)
     * @param heightTwips the desired height of the resulting barcode in twips (1/1440 inch)
     * @return the bitmap of the barcode.
     * @throws WriterException
     * @throws IOException
     * @throws DataSourceException
     */
    public static byte[] encodeBarcode (final int dpi, final String barcodeFormat, final String data, final int widthTwips, final int heightTwips) throws WriterException, IOException, DataSourceException {
        Writer writer = null;
        BarcodeFormat format;

        // The format names must match exactly, case included; a null name throws
        // NullPointerException from the string switch before the default branch can run.
        switch (barcodeFormat) {
            case "QR-Code":
                writer = new QRCodeWriter();
                format = BarcodeFormat.QR_CODE;
                break;
            case "Code-39":
                writer = new Code39Writer();
                format = BarcodeFormat.CODE_39;
                break;
            case "Code-93":
                writer = new Code93Writer();
                format = BarcodeFormat.CODE_93;
                break;
            case "Code-128":
                writer = new Code128Writer();
                format = BarcodeFormat.CODE_128;
                break;
            case "Data-Matrix":
                writer = new DataMatrixWriter();
                format = BarcodeFormat.DATA_MATRIX;
                break;
            case "PDF-417":
                writer = new PDF417Writer();
                format = BarcodeFormat.PDF_417;
                break;
            case "UPC-A":
                writer = new UPCAWriter();
                format = BarcodeFormat.UPC_A;
                break;
            case "UPC-E":
                writer = new UPCEWriter();
                format = BarcodeFormat.UPC_E;
                break;
            case "EAN-8":
                writer = new EAN8Writer();
                format = BarcodeFormat.EAN_8;
                break;
            case "EAN-13":
                writer = new EAN13Writer();
                format = BarcodeFormat.EAN_13;
                break;
            case "Aztec":
                writer = new AztecWriter();
                format = BarcodeFormat.AZTEC;
                break;
            case "Codabar":
                writer = new CodaBarWriter();
                format = BarcodeFormat.CODABAR;
                break;
            case "ITF-14":
                writer = new ITFWriter();
                format = BarcodeFormat.ITF;
                break;
            default: throw new IllegalArgumentException("Unknown barcode format " + barcodeFormat);
        }

        final BitMatrix bitMatrix;
        try {
            // Twips convert to pixels as twips * dpi / 1440, truncated; at 96 dpi the default 1440
            // x 720 twips gives 96 x 48 pixels. The pixel size is a minimum hint to the writer,
            // which may enlarge it to fit the symbol.
            bitMatrix = writer.encode(data, format, widthTwips * dpi / 1440, heightTwips * dpi / 1440, new HashMap<>());
        } catch (IllegalArgumentException iae) {
            // Only this one Code 39 length error becomes a DataSourceException with a hint; every
            // other IllegalArgumentException, including one from an unknown format name, passes
            // out unchanged.
            if (format == BarcodeFormat.CODE_39 && iae.getMessage().contains("less than 80 digits long")) {
                String message = iae.getMessage() + ". Try using the Fluent UPPER() macro on the tag to prevent automatic encoding of lower case characters in Code 39.";
                throw new DataSourceException(message, data, iae, 1);
            }

            throw iae;
        }

        final BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);
        return ImageHandler.imageToBitmap(bufferedImage, dpi, 1);
    }




    /**
     * Process a SWITCH tag - all the rest the tags inside the switch-endswitch must be CASE tags or RESULT tags.
     *
     * @param running      The current running location in the document.
     * @param switchTag     The switch tag found to process.
     * @return the current running location in the document.
     * @throws DataSourceException
     * @throws TagException
     * @throws TinyException
     * @throws OutputLimitationException
     * @throws IOException
     * @throws TemplateParseException
     * @throws InvalidImportException
     */
    private DocIterator processSwitch(final DocIterator running, final SwitchTag switchTag) throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // The start point is taken before any child tags are skipped, so the leading paragraph and
        // character can be restored or copied after the switch is resolved.
        final ParaCharPair sp = findStartPoint();
        final boolean canRemove = body.advanceBody(running);
        runStack.pushTag(switchTag, false);
        Object selectedNodeValue = null;

        if (!switchTag.hasNode()) {
            selectedNodeValue = null;
        } else {
            final HashMap<String, String> attr = new HashMap<>();
            attr.put("select", switchTag.getNode());
            attr.put("datasource", switchTag.getDatasource());
            // The switch reads its value through a synthetic out tag that uses the switch's select
            // and datasource, so it gets the same lookup rules as an out tag.
            OutTag outTag = (OutTag)net.evsavo.tags.BaseTag.factory(BaseTag.OUT, attr, 0, false);

            try {
                final MacroState macroState = acquireMacroState();
                dataContext.findNode(switchTag.getDatasource()).addSwitch(switchTag, this.dataContext.nodesArray());
                selectedNodeValue =  this.dataContext.findNode(switchTag.getDatasource()).getOut(outTag, this.dataContext.nodesArray(), locale, macroState);
                releaseMacroState(macroState);
            } catch (final DataSourceException dse) {
                // An ignored data error drops the whole switch block; the switch is still pushed
                // on runStack at that point.
                if (errorHandler.ignore(switchTag, dse)) {
                    return running;
                }
				LOG.error("processSwitch", dse);
                throw dse;
            }
        }

        // FIXME: Would like to throw this if select is not found
        errorHandler.check(switchTag, selectedNodeValue, dataContext.findNode(switchTag.getDatasource()), this.dataContext.nodesArray());

        // The selected value goes on the data element only when it is non-null; a switch with no
        // node writes no value attribute.
        final XmlWriter elemDataXml = this.createDataElement((BaseTag) switchTag, (String)null);
        if (elemDataXml != null) {
            if (selectedNodeValue != null) {
                elemDataXml.setAttribute("value", selectedNodeValue.toString());
            }
            elementStack.add(elemDataXml);
        }

        // The switch's sections start with the current one, and currentSwitch is reset so later
        // sections are collected for this switch.
        if (header.isPowerPointFormat()) {
            ArrayList<ElementSection> tmparr = new ArrayList<>();
            tmparr.add(currentSection);
            switchSections.put(switchTag, tmparr);
            currentSwitch = null;
        }

        boolean found = false;
        // Children are skipped until a case matches, the end switch is reached, or the document
        // runs out; non-case tags in between are passed over.
        for (;;) {
            BaseTag child = skipToEndTag(switchTag, running, canRemove);
            // Running out of document without an end switch leaves the selected value on
            // caseValues, so a later tag can still use it.
            if (child == null && !running.hasNext()) {
                caseValues.add(selectedNodeValue); // this must be a RESULT - or missing end switch
                break;
            }

            if (child instanceof EndSwitchTag) {
                // The switch entry is popped only when the end switch comes before any match; on a
                // match it stays on runStack so processCase can verify nesting and later skip to
                // the end.
                runStack.removeTag();
                break;
            }

            if (!(child instanceof CaseTag))
                continue;

            // Cases under a switch that has a node must use that switch's datasource, because the
            // value was read from it.
            if (switchTag.hasNode() && !switchTag.getDatasource().equals(child.getDatasource()))
                throw new TagException(10, "Case tag must have same datasource as switch tag", child);

            // A switch with no node passes null, so each case is judged without a value from the
            // switch.
            found = matchCase((CaseTag)child, switchTag.hasNode() ? selectedNodeValue : null, switchTag);
            if (found)
                break;
        }

        if (found) {
            // On a match inside a removable region the leading paragraph and character are copied
            // back, unless the body is in insert mode.
            if (canRemove && !body.isInPara()) {
                body.addElement(sp.para.copy(1, 0));
                body.addElement(sp.character.copy(1, 0));
            }
            DebugException2.breakIf(body.getDepth() >= 2);
            return running;
        }
        // With no match the skipped region is dropped, and only the leading elements are put back.
        insertLeadingElements(running, sp);
        DebugException2.breakIf(body.getDepth() >= 2);
        return running;
    }




    /**
     * A case is valid only when the top of runStack is a switch; a case outside a switch block
     * throws a TagException.
     */
    private static void verifyCaseInSwitch(ParseState tagRun, CaseTag caseTag) throws TagException {
        if (!(tagRun.hasTags() == true && tagRun.topTag().getTag() instanceof SwitchTag)) {
            throw new TagException(26, "Case tag must be in a switch block", caseTag);
        }
    }


    /**
     * Reaching a case while running means an earlier case matched and its content is done, so
     * every later case is skipped through to the end switch.
     */
    private DocIterator processCase(final DocIterator running, final CaseTag caseTag) throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        verifyCaseInSwitch(runStack.currentState(), caseTag);

        final boolean canRemove = body.advanceBody(running);
        BaseTag tmp;
        // The loop ends only on an end switch; skipToEndTag must return one in the end, or this
        // loop never finishes.
        do {
            // we always skip the CASE's we do not need to do - we will always break at the end, "/SWITCH"
            tmp = skipToEndTag(caseTag, running, canRemove);
        } while (!(tmp instanceof EndSwitchTag));
        // This pop removes the switch entry that processSwitch left on the stack after a match.
        runStack.removeTag();
        return running;
    }


    /**
     * Process a iterator loop.
     */
    @SuppressWarnings({"squid:MethodCyclomaticComplexity"})
    private DocIterator processForEach(DocIterator li, ForEachTag tag) throws TableForEachExpansionHandlerException, TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {

        // Find the table style (conditional format) that covers the cell the forEach starts in.
        ElementTable currentTable = body.findTable();
        net.evsavo.document.TableStyleProps currentTableStyleOn = null;
        int indexCurrentTableStyle = -1;
        if (currentTable != null) {
            currentTable.setForEachTag(tag);
            // Styles are scanned until h(i) returns null; when several ranges cover the cell, the
            // last one scanned wins and its index is kept so the updated style can be written back
            // to the same slot.
            for (int i = 0; currentTable.getProps().getTableStyleAt(i) != null; i++) {
                net.evsavo.document.TableStyleProps s = currentTable.getProps().getTableStyleAt(i);
                int row = body.getCurrentRowNum();
                int cell = body.getCurrentColumn();
                net.evsavo.document.PointInt startp = s.getStartPoint();
                net.evsavo.document.PointInt endp = s.getEndPoint();
                // Cell is compared as cell + 1 while row is compared as is, so the style's X
                // coordinates are one-based against the zero-based cell index here; a style
                // spanning X 1 to 3 covers cells 0 to 2.
                if (startp.getY() <= row && endp.getY() >= row && startp.getX() <= cell + 1 && s.getEndPoint().getX() >= cell + 1) {
                    currentTableStyleOn = s;
                    indexCurrentTableStyle = i;
                }
            }
        }
        int originRow = 0, originCell = 0;
        if (currentTableStyleOn != null) {
            // The origin row is the style's end row, not its start row; rows the loop adds are
            // measured from there when styles below are shifted after the loop.
            originRow = currentTableStyleOn != null ? currentTableStyleOn.getEndPoint().getY() : 0;
            originCell = currentTableStyleOn != null ? currentTableStyleOn.getStartPoint().getX() : 0;
        }

        if (!tag.isLegacy() && body.hasAnyTable()) {
            this.handleIterator(li);
            ElementTable table = li.innermostTable();
            if (table != null || this.finishedFlag) {

                // When the iterator is not inside a table but processing has finished, the table
                // is taken from the fallback iterator instead.
                TableGrid tableData = (table != null) ? new TableGrid(table, tag) : new TableGrid(fallbackIterator.innermostTable(), tag);

                // The overlap test uses the table's cell data, so a forEach whose start and end
                // cells pair up inside one table is expanded as a whole table and returns here
                // without opening the iterator below.
                if (hasOverlappingPair(tag, tableData)) {
                    li = expandForEachTable(tag, li, tableData, !header.isExcelFormat());
                    return li;
                }
            }
        }

        this.forEachStartTags.add(tag);
        DataSourceIterator itNode = null;
        try {
            itNode = openIterator(tag, dataContext.findNode(tag.getDataSourceName()), dataContext);
        }
        catch (DataSourceException dse) {
            if (!this.errorHandler.ignore(tag, dse)) {
                LOG.warn("processForEach", dse);
                throw dse;
            }
            return advanceTagIteration(itNode, tag, li, false);
        }
        this.errorHandler.check(tag, itNode, dataContext.findNode(tag.getDatasource()), this.dataContext.nodesArray());

        // OK, write out the for loop tag.
        XmlWriter elemDataXml = createDataElement((BaseTag) tag, (String) null);
        if (elemDataXml != null)
        	elemDataXml.addNamespace2("count", itNode != null ? Integer.toString(itNode.getCount()) : "0");

        // The forEach tag element itself is removed from the output; the result decides later
        // whether a paragraph and character must be restored at the end.
        boolean removed = body.advanceBody(li);

        if (itNode != null && itNode.hasNext()) {
            ElementPara beginPara = runStack.currentState().getPrevPara();
            ElementChar beginChar = runStack.currentState().getPrevChar();
            ElementTextbox beginTb = (ElementTextbox) tag.getParentOfType(Element.TYPE_TEXTBOX);
            DocBody beginDoc = body.copyBody();
            boolean atParaStart = body.getCurrentBody() instanceof ElementPara && ((ElementPara) body.getCurrentBody()).isEmptyOrChar();
            String brk = tag.getAttribute("break");
            // An empty break attribute is treated as no break at all.
            if (brk != null && brk.length() == 0)
                brk = null;
            String restart = (String) tag.getAttributes().get("restart");
            runStack.pushLoopTag(tag, false, restart != null && restart.equals("true"));

            // level at the start has to match the level at the end.
            int levelWhile = tag.getLevel();

            Element nextElem = li.peek();
            if (elemDataXml != null)
                elementStack.add(elemDataXml);
            int fei = 0;
            Integer slideBreak = null;
            // A numeric break is a row count per slide only when the document type supports it;
            // slideBreak then replaces the named break, and a value that fails to parse leaves brk
            // as the named break.
            if (!StringUtils.isNullOrEmpty(brk) && document.getHeader().isPowerPointFormat() && Character.isDigit(brk.charAt(0))) {
                try {
                    slideBreak = Integer.valueOf(brk);
                    brk = null;
                }
                catch (NumberFormatException e1) {
                }
            }

            boolean doSlideBreak = false;
            int rowIndTableSB = 0;
            Deque<Pair<CellMergeTracker, ElementTable>> deferredVertMergeInfo = new ArrayDeque<>();

            boolean firstLoop = true;

            while (itNode.hasNext()) {
                DataSourceNode node = (DataSourceNode) itNode.next();
                dataContext.addNode(node, tag.getDatasource());

                if (slideBreak != null) {
                    // On the first row the textbox or table at level 1 is prepared, and the
                    // table's current row index is kept so later copies can repeat the header rows
                    // above it.
                    if (fei == 0) {
                        if (body.getBodyAt(1) instanceof ElementTextbox) {
                            ElementTextbox tbOn = (ElementTextbox) body.getBodyAt(1);
                            tbOn.setIndex(0);
                        }
                        else if (body.isBodyFlagAt(1)) {
                            body.getTableAt(1).setStartIndex(nestingLevel);
                            rowIndTableSB = body.getRowNumAt(1);
                        }
                    }
                    fei++;
                    // After slideBreak rows a new slide is started and the counter restarts at 1,
                    // so with slideBreak 3 rows 1 to 3 share a slide and row 4 starts the next.
                    if (fei > slideBreak) {
                        fei = 1;
                        doSlideBreak = true;

                        currentSection.setSectionIndex(++nestingLevel);
                    }

                    if (doSlideBreak) {
                        if (body.getBodyAt(1) instanceof ElementTextbox) {
                            boolean inTable = body.hasAnyTable();
                            ElementTable tableOn = null;
                            ElementRow rowOn = null;
                            ElementCell cellOn = null;
                            ElementPara tableParaOn = null;
                            int tableDepth = inTable ? body.findNestedTableLevel() : -1;

                            ElementTextbox tbOn = (beginTb != null) ? beginTb : (ElementTextbox) body.getBodyAt(1);
                            if (inTable) {
                                tableOn = tbOn.getPrev() instanceof ElementTable ? (ElementTable) tbOn.getPrev() : body.getTableAt(tableDepth);
                                rowOn = body.getRowAt(tableDepth);
                                cellOn = body.getCellAt(tableDepth);
                                tableParaOn = (ElementPara) body.getCurrentBody();
                            }

                            // pop back to level 1
                            while (body.getDepth() > 1)
                                body.mergeAdjacentTables();

                            currentSection = new ElementSection(currentSection, true);
                            currentSection.setPageBreak(1);
                            body.addElement(currentSection);

                            ElementTextbox newTb = tbOn.copy(1, 0);
                            newTb.setIndex(nestingLevel);
                            body.addElement(newTb);

                            ElementPara paraOn = (ElementPara) tbOn.getListBody().get(0);
                            ElementPara newPara = paraOn.copy(1, 0);
                            body.addElement(newPara);

                            ElementChar charOn = (ElementChar) paraOn.getListBody().get(0);
                            ElementChar newChar = charOn.copy(1, 0);
                            body.addElement(newChar);

                            // Add the table header for the new textbox
                            if (inTable && tbOn.hasChildOfType(Element.TYPE_TABLE)) {
                                while (body.getDepth() > 1)
                                    body.mergeAdjacentTables();
                                tbOn.getListBody().remove(tbOn.getChildOfType(Element.TYPE_TABLE));
                                copyTableHeaderAndRow(li, tableOn, rowOn, cellOn, tableParaOn, rowIndTableSB);
                            }
                        }
                        else if (body.getTableAt(1) instanceof ElementTable) {
                            ElementTable tableOn = body.getTableAt(1);
                            ElementRow rowOn = body.getRowAt(1);
                            ElementCell cellOn = body.getCellAt(1);
                            ElementPara paraOn = (ElementPara) body.getCurrentBody();

                            // pop back to level 1
                            while (body.getDepth() > 1)
                                body.mergeAdjacentTables();

                            currentSection = new ElementSection(currentSection, true);
                            currentSection.setPageBreak(1);
                            body.addElement(currentSection);

                            if (deleteRowPending) {
                                hideRowIfEmpty(rowOn);
                                this.deleteRowPending = false;
                            }

                            removeHiddenRows(tableOn);

                            // A table left with no rows after hidden rows are removed is dropped,
                            // and the nesting level that the break raised is lowered again.
                            if (tableOn.getRowCount() == 0) {
                                body.getLastElement();
                                currentSection.setSectionIndex(--nestingLevel);
                            }

                            copyTableHeaderAndRow(li, tableOn, rowOn, cellOn, paraOn, rowIndTableSB);
                        }
                        else {
                            DebugException2.breakIfDebug();
                            LOG.error("Invalid state in slide-breaking ForEachTag.");
                        }
                        doSlideBreak = false;
                    }
                }

                if (brk != null) {
                    // Named breaks are only allowed when the loop is at table depth 1 or less;
                    // deeper nesting raises a tag error.
                    if (li.tableCount() > 1) {
                        DebugException2.breakIfDebug();
                        throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
                    }
                    else {
                        boolean insBreak = true;
                        boolean isFirstPara = document.getElementCount() == 0;

                        // When not in a spreadsheet and either not in a table or at its first
                        // cell, a break is inserted only if the section already has content before
                        // this point; the backward scan stops at a section boundary.
                        if (!header.isExcelFormat() && (!body.isCurrentBodyFlag() ||
                                (body.isCurrentBodyFlag() && body.getCurrentRowNum() == 0 && body.getCurrentColumn() == 0))) {
                            insBreak = false;
                            ListIterator<Element> liChk = body.getListBodyAt(0).listIterator(body.getListBodyAt(0).size());
                            while (liChk.hasPrevious()) {
                                Element elem = liChk.previous();
                                isFirstPara = false;

                                if (elem instanceof ElementSection)
                                    break;

                                if (!(elem instanceof ElementPara) && !(elem instanceof ElementTable)) {
                                    insBreak = true;
                                    break;
                                }

                                if (elem instanceof ElementPara) {
                                    insBreak = true;
                                    break;
                                }
                            }

                            // With nothing before the loop in the section, a break is still
                            // inserted for the first paragraph of the document.
                            if (isFirstPara)
                                insBreak = true;

                        }

                        if (insBreak) {
                            removeHiddenRows(body.findTable());

                            boolean adjustTable = li.depth() > 1;

                            // In a spreadsheet only a sheet break needs the table trimmed; other
                            // breaks there keep the table as it is.
                            if (adjustTable && (header.isExcelFormat()) && !brk.equals("sheet")) {
                                adjustTable = false;
                            }

                            if (adjustTable) {
                                trimToDepth(this.body, li.tableCount() > 0 ? 0 : 1);
                            }

                            if (header.isExcelFormat()) {

                                if (brk.equals("sheet")) {
                                    String name = tag.getAttribute("name");
                                    if (StringUtils.isNullOrEmpty(name)) {
                                        // A sheet break without a name attribute names the new
                                        // sheet "Sheet1"; a given name is evaluated against the
                                        // current row.
                                        name = "Sheet1";
                                    }
                                    else {
                                        name = evaluateOutValue(name, tag.getDatasource(), false);
                                    }

                                    if (currentWorksheet != null) {
                                        // An empty previous worksheet is dropped unless the report
                                        // keeps blank sheets.
                                        if (!report.getKeepBlankSheets() && document.getFirstElement() instanceof ElementWorksheet)
                                            document.getLastElement();

                                        currentWorksheet = new ElementWorksheet(currentWorksheet, true);
                                        currentWorksheet.setName(name);
                                    }
                                    else {
                                        currentWorksheet = new ElementWorksheet(currentSection, name);
                                    }
                                    li = processElement(li, currentWorksheet, true);

                                }
                                else {
                                    // Any non-sheet break in a spreadsheet marks the
                                    // second-to-last table row, and only from the second row
                                    // onward, since the first row needs no break before it.
                                    if (!itNode.isFirst()) {
                                        ElementTable table = body.findTable();
                                        ElementRow row = null;
                                        if (table.getRowCount() > 1) {
                                            row = table.getRow(table.getRowCount() - 2);
                                            row.setBreakAfter(1);
                                        }
                                    }
                                }
                            }
                            else if (header.isWordFormat()) {
                                if (isFirstPara)
                                    ;
                                else {
                                    ElementSection sect = null;
                                    // Section type 1, 2 or 3 is chosen for page, even and odd
                                    // breaks; any other value is an error.
                                    switch (brk) {
                                        case "page":
                                            sect = new ElementSection(currentSection, true);
                                            sect.setPageBreak(1);
                                            break;
                                        case "even":
                                            sect = new ElementSection(currentSection, true);
                                            sect.setPageBreak(2);
                                            break;
                                        case "odd":
                                            sect = new ElementSection(currentSection, true);
                                            sect.setPageBreak(3);
                                            break;
                                        default:
                                            DebugException2.breakIfDebug();
                                            throw new TagException(10, "Unknown value break='" + brk + "'", tag);
                                    }

                                    // The eight header and footer entries of the new section are
                                    // reset so it does not carry over the previous section's
                                    // settings.
                                    for (int ind = 0; ind < 8; ind++)
                                        sect.getHeader(ind).setEnabled(false);

                                    if (isFirstPara) {
                                        body.addElement(beginPara);
                                    }

                                    if (adjustTable && body.getCurrentBody() != null)
                                        body.mergeAdjacentTables();

                                    body.addElement(sect);
                                    currentSection = sect;

                                    if (adjustTable) {
                                        // After a break inside a table, a fresh paragraph and
                                        // character copied from the loop start are appended so the
                                        // table can be rebuilt below the break.
                                        li = processElement(li, runStack.currentState().getPrevPara().copy(3, 0), true);
                                        li = processElement(li, runStack.currentState().getPrevChar().copy(3, 0), true);
                                    }
                                }
                            }

                            // A trailing paragraph is closed off here when the template's next
                            // element is the end of a paragraph, so the loop body does not open a
                            // second one.
                            if (body.getElementAt(0) instanceof ElementPara && nextElem instanceof ElementParaEnd) {
                                body.getLastElementAt(0);
                            }

                            if (adjustTable) {
                                padAdjusteeToDepth(body, beginDoc, li);
                            }

                        }
                        else {
                            if (brk.equals("sheet") && currentWorksheet != null) {
                                String name = tag.getAttribute("name");
                                if (name != null)
                                    name = evaluateOutValue(name, tag.getDatasource(), false);
                                if (name != null && name.length() > 0) {
                                    currentWorksheet.setName(name);
                                }
                            }
                        }
                    }
                }

                ElementWorksheet.CellRange cellRange = cellRangeFor(currentWorksheet, body);

                boolean pushNoPop = false;
                if (firstLoop) {
                    // The section in effect at the first row is remembered once, so each row can
                    // return to it and it is popped after the last row.
                    savedSections.push(currentSection);
                    firstLoop = false;
                }

                int contentControlsContained = 0;
                boolean endFEContentControlError = false;
                EndForEachTag endFE = null;

                boolean endLegacyNextIt = false;
                boolean replaceSection = true;

                DocIterator liSub = li.snapshot();

                // Content controls opened and closed inside the body are counted; a close with
                // none open means the end forEach sits outside the control that holds the start
                // tag.
                while (liSub != null && liSub.hasNext()) {
                    Element newElem = liSub.advance();

                    if (newElem instanceof ElementContentControl) {
                        contentControlsContained++;
                    }
                    else if (newElem instanceof ElementContentControlEnd) {
                        if (contentControlsContained > 0) {
                            contentControlsContained--;
                        }
                        else {
                            endFEContentControlError = true;
                        }
                    }
                    else if (newElem instanceof EndForEachTag) {
                        endFE = ((EndForEachTag) newElem);
                        // For document types that track sections, when the current section differs
                        // from the one saved at loop start, whether the end tag starts its
                        // paragraph decides if the section is replaced.
                        if (header.isPowerPointFormat() && !savedSections.isEmpty() && !savedSections.peek().equals(currentSection)) {
                            replaceSection = isEndTagLeading(currentIterator, endFE);
                        }
                    }

                    liSub = newElem.accept(this, liSub, levelWhile);

                    // a nested non-legacy forEach that is still inside the same table ends this loop
                    if (!this.header.isExcelFormat() && newElem instanceof ForEachTag && !((ForEachTag) newElem).isLegacy() &&
                            li.innermostTable() != null && li.innermostTable() == liSub.innermostTable())
                    {
                        this.dataContext.popNode();
                        node.close();
                        this.runStack.removeTag();
                        return liSub;
                    }

                    // Vertical merge info is queued once per table; cells are merged only after
                    // all rows exist, because the merge spans rows that are not written yet.
                    if (newElem.getType() == Element.TYPE_TABLE_END && body.findTopElement() instanceof ElementTable) {
                        Object o1 = liSub.currentData();
                        DebugException2.breakIf(!(o1 instanceof CellMergeTracker));
                        CellMergeTracker vmi = (CellMergeTracker) o1;
                        ElementTable table = (ElementTable) body.findTopElement();
                        if (deferredVertMergeInfo.size() == 0 || deferredVertMergeInfo.peek().second != table)
                            deferredVertMergeInfo.push(new Pair<>(vmi, table));
                    }

                    // Once expansion has begun, run formatting differences are applied to each
                    // element, except for characters flagged by a().
                    if (expansionCount > 0) {
                        if (newElem instanceof ElementChar && ((ElementChar) newElem).isUnset())
                            continue;
                        applyExplicitDiff(newElem, body, getHeader().getTheme(), getHeader().getTheme());
                    }

                    // Put the section into the correct spot
                    if (header.isPowerPointFormat() && newElem instanceof ElementSection && ((ElementSection) newElem).getPageBreak() == 1) {
                        sectionStack.push((ElementSection) newElem);
                        pushNoPop = true;
                    }
                    else if (header.isPowerPointFormat() && !sectionStack.empty() && !savedSections.empty() && (isClosingCurrentSection(newElem) || !replaceSection)) {

                        sectionStack.pop();

                        if (!replaceSection) {
                            currentSection = savedSections.peek();
                        }
                        replaceSection = true;

                        pushNoPop = false;

                    }

                    if (endLegacyNextIt)
                        break;

                    // A row- or column-order forEach that follows an ended forEach stops the body
                    // at a section end for sheet breaks, so the next row starts a new sheet.
                    if (endedForEach && newElem instanceof ForEachTag && ((ForEachTag) newElem).isRowOrder() || endedForEach && newElem instanceof ForEachTag && ((ForEachTag) newElem).isColumnOrder())
                        if (brk != null && brk.equals("sheet")) {
                            if (liSub.peek() instanceof ElementSectionEnd) {
                                endedForEach = false;
                                endLegacyNextIt = true;
                            }
                        }
                }
                // Checked only after the body is written so the error can point to the end tag
                // itself.
                if (endFEContentControlError && endFE != null)
                    throw new TagException(18, "An End ForEach tag cannot be outside of the Start ForEach tag's Content Control.", endFE);

                if (itNode.hasNext()) {
                    // A section opened in this row replaces a copy of the saved section when both
                    // stacks are the same depth, so the next row starts from the original section
                    // settings.
                    if (header.isPowerPointFormat() && sectionStack.size() > 0 && sectionStack.size() == savedSections.size()) {
                        swapSection(sectionStack.peek(), savedSections.peek().copy(3, 3));
                        sectionStack.pop();
                    }

                    // Between rows the iterator is rewound to the loop start; the result again
                    // tracks whether the start paragraph was removed.
                    removed = body.advanceBody(li);

                    finishSkippedSection(beginDoc, li, beginPara, beginChar, removed);

                    this.runStack.topTag().setLoopStarted(true);

                    // copy the attributes of the starting paragraph to the new paragraph
                    if (atParaStart && body.getCurrentBody() instanceof ElementPara && ((ElementPara) body.getCurrentBody()).isEmptyOrChar()) {
                        if (beginDoc.getCurrentBody() instanceof ElementPara)
                            ((ElementPara) body.getCurrentBody()).copyProps((ElementPara) beginDoc.getCurrentBody(), 47);
                        else
                            AssertException._assert(false);
                    }
                }
                else {
                    savedSections.pop();
                    if (pushNoPop && !sectionStack.empty())
                        sectionStack.pop();
                }

                this.dataContext.popNode();

                node.close();

                if (cellRange != null) {
                    ElementTable table = body.findTable();
                    boolean pop = false;
                    // Outside a table the last element is entered as a table for the range
                    // calculation and left again at the end.
                    if (table == null) {
                        body.appendElement(body.findTopElement());
                        table = body.findTable();
                        pop = true;
                    }
                    int level = table.getNestLevel();
                    int row = body.getRowNumAt(level);
                    int effectiveRow = body.getCellIndexAt(level) - 1;
                    int col = body.getColumnAt(level);
                    boolean addCellRange = false;
                    // The range is only recorded when the loop ended somewhere other than the cell
                    // where its range starts.
                    if (cellRange.getStart().getX() != col || cellRange.getStart().getY() != effectiveRow)
                        addCellRange = true;
                    // The end cell is the one before the current position; at column 0 it wraps to
                    // the last cell of the previous row, so a loop ending at row 5 column 0 ends
                    // at row 4's last cell.
                    if (col > 0) {
                        col--;
                    }
                    else if (row > 0) {
                        effectiveRow--;

                        col = body.findTable().getRow(effectiveRow).getCellCount() - 1;
                    }
                    if (currentTableStyleOn != null) {
                        net.evsavo.document.PointInt pt;
                        // The covering style grows to the right when the loop ended past its
                        // origin column, otherwise it grows down to the last row written.
                        if (originCell < col) {
                            pt = new net.evsavo.document.PointInt(col + 1, currentTableStyleOn.getEndPoint().getY());
                        }
                        else
                            pt = new net.evsavo.document.PointInt(currentTableStyleOn.getEndPoint().getX(), effectiveRow);
                        currentTableStyleOn = currentTableStyleOn.withPoints(null, pt);
                        DebugException2.breakIfDebug();
                        currentTable.getProps().setTableStyleAt(indexCurrentTableStyle, currentTableStyleOn);
                    }
                    if (addCellRange) {
                        if (col < 0)
                            col = 0;
                        cellRange.setEnd(effectiveRow, col);
                        currentWorksheet.addRange(cellRange);
                    }
                    if (pop)
                        body.mergeAdjacentTables();
                }

            }

            // Merges are done in reverse order of discovery, innermost table first, as the deque
            // is used as a stack.
            while (deferredVertMergeInfo.size() > 0) {
                Pair<CellMergeTracker, ElementTable> vmip = deferredVertMergeInfo.pop();
                vmip.first.mergeTableCells(vmip.second);
            }

            // The first entry of the data output stack is never removed here.
            if (elemDataXml != null && elementStack != null && elementStack.size() > 1)
                elementStack.removeLast();

            // shift the table styles below the loop by the rows the loop added
            if (body.getCurrentTable() != null) {
                for (int i = 0; body.getCurrentTable().getProps().getTableStyleAt(i) != null; i++) {
                    net.evsavo.document.TableStyleProps s = body.getCurrentTable().getProps().getTableStyleAt(i);
                    net.evsavo.document.PointInt startp = s.getStartPoint();
                    net.evsavo.document.PointInt endp = s.getEndPoint();
                    // Styles at or below the origin row are moved down by the rows the loop added,
                    // which is zero when no covering style was found or grown.
                    if (startp.getY() >= originRow) {
                        if (currentTableStyleOn != null) {
                            s = s.withPoints(
                                    new net.evsavo.document.PointInt(startp.getX(), startp.getY() + currentTableStyleOn.getEndPoint().getY() - originRow),
                                    new net.evsavo.document.PointInt(endp.getX(), endp.getY() + currentTableStyleOn.getEndPoint().getY() - originRow));
                            body.getCurrentTable().getProps().setTableStyleAt(i, s);
                        }
                    }
                }
            }

            this.runStack.removeTag();
            beginDoc.resetBodies();

            // move to the matching end forEach tag
            while (li.hasNext()) {
                Element tst = li.advance();
                this.handleElementType(tst, li);
                BaseTag xmlTag = (tst instanceof BaseTag) ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();
                if (xmlTag != null && EndForEachTag.isEndForEachTag(xmlTag.getXmlType()) && xmlTag.getLevel() == levelWhile) {
                    // When the end tag sits deeper than the output body, a table is reopened so
                    // the end tag is matched at the same depth: a table flagged by av() is
                    // replaced by a copy and the end tag's row is used, otherwise the last output
                    // row is reused.
                    if (li.depth() > body.getDepth() && body.findTopElement() instanceof ElementTable) {
                        ElementTable lastTable = (ElementTable) body.findTopElement();
                        ElementRow lastRow;
                        if (((ElementTable) body.findTopElement()).isCreatedFromAdjustment()) {
                            ElementTable replacementTable = lastTable.copy(1, 0);
                            body.getLastElement();
                            body.addElement((Element) replacementTable);
                            lastRow = (ElementRow) xmlTag.getParentOfType(Element.TYPE_ROW);
                        }
                        else {
                            body.appendElement(lastTable);
                            body.selectCell(lastTable.getRowCount() - 1, li.currentCellIndex());
                            lastRow = lastTable.getLastRow();
                        }
                        body.addElement(lastRow.copyRow(1, 0));
                        for (int i = 0; i < lastRow.getCellCount(); i++) {
                            ElementCell cell = lastRow.getCell(i).copy(1, 0);
                            body.addElement(cell);
                        }
                        body.addElement(beginPara.copy(1, 0));
                        body.addElement(beginChar.copy(1, 0));
                        DebugException2.breakIf(li.depth() != body.getDepth());
                    }
                    body.advanceBody(li);
                    closeIterator(itNode);
                    // When the start paragraph was removed and nothing is open at the end, a new
                    // paragraph and character copied from the start are added so later content has
                    // somewhere to go.
                    if ((removed) && li.depth() > body.getDepth() && li.currentBody() != null &&
                            body.getCurrentBody() == null && beginPara != null && beginChar != null) {
                        body.addElement(beginPara.copy(1, 0));
                        body.addElement(beginChar.copy(1, 0));
                    }
                    return li;
                }

            }

            closeIterator(itNode);
            // Reaching here means no matching end forEach was found after the loop body.
            AssertException._assert(false);
            return li;
        }
        else {//no rows, so skip over the empty foreach
            return advanceTagIteration(itNode, tag, li, removed);
        }
    }


    /**
     * Checks whether the end forEach tag is the first non-character element of its paragraph, skipping
     * empty paragraphs before it.
     *
     * @param snapshot - the iterator's snapshot to get data from.
     * @return boolean of the endTag status.
     */
    private boolean isEndTagLeading(DocIterator snapshot, EndForEachTag endFE) {
        // The scan advances the given iterator itself rather than a copy.
        DocIterator li = snapshot;
        while (li.hasNext()) {
            Element elem = li.advance();
            if (elem instanceof ElementPara) {
                // Empty paragraphs before the end tag's paragraph are skipped; any other paragraph
                // before it means the end tag does not lead.
                if (endFE.getParentOfType(Element.TYPE_PARA).equals(elem)) {
                    for (Iterator iterator = ((ElementPara) endFE.getParentOfType(Element.TYPE_PARA)).getListBody().iterator(); iterator.hasNext();) {
                        Element child = (Element) iterator.next();
                        if (child instanceof ElementChar)
                            continue;
                        else
                            return (child instanceof EndForEachTag && child.equals(endFE)) ? true : false;
                    }
                }
                else {
                    if (((ElementPara) elem).isEmptyOrChar())
                        continue;
                    else
                        return false;
                }
            }
        }
        return false;
    }


	/**
	 * returns true if newElem is the EOSection for the current (most inner) section.
	 * @param newElem element to check
	 * @return true if newElem is the EOSection for the current (most inner) section.
	 */
	private boolean isClosingCurrentSection(Element newElem) {
		// Only sections of kind 1 are matched, and only the innermost open section; an end for an
		// outer section gives false.
		return newElem instanceof ElementSectionEnd && ((ElementSectionEnd) newElem).getSection().getPageBreak() == 1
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
		newTable.setStartIndex(this.nestingLevel);
		body.addElement((Element) newTable);

		// Header rows 0 to rowIndTableSB-1 are copied with their full cell content; the current
		// row gets only its cell and para, which processing fills.
		for (int rsb = 0; rsb < rowIndTableSB; rsb++) {
			ElementRow hdrRowOn = tableOn.getRow(rsb);
			final ElementRow newHdrRow = hdrRowOn.copyRow(1, 0);
			body.addElement(newHdrRow);
			for (int ci = 0; ci < hdrRowOn.getCellCount(); ci++) {
				final ElementCell hdrCellOn = hdrRowOn.getCell(ci);
				final ElementCell newHdrCell = copyCellWithParent(li, hdrCellOn, false);
				body.addElement(newHdrCell);
				final DocIterator hdrCellBody = new DocIterator(hdrCellOn.getBody());
				while (hdrCellBody.hasNext()) {
					final Element e = hdrCellBody.advance();
					body.addElement(e.duplicate(1, 0));
				}
			}
		}
		final ElementRow newRow = rowOn.copyRow(1, 0);
		body.addElement(newRow);
		final ElementCell newCell = copyCellWithParent(li, cellOn, false);
		body.addElement(newCell);
		final ElementPara newTablePara = paraOn.copy(1, 0);
		body.addElement(newTablePara);
	}


	/**
	 * When inside a legacy for-each, pops the tag states above the innermost for-each that belong to the table li is in.
	 * @param li iterator over the template
	 */
	private void handleIterator(DocIterator li) {
		// Check if we are in a for loop that is a legacy tag and return if not.
		ArrayList<TagState> tsList = runStack.currentState().getTags();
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
			TagState ts = runStack.topTag();
			if (ts == null)
				return;
			BaseTag tag = ts.getTag();
			if (ForEachTag.isForEachTag(tag.getXmlType()))
				return;

			// stop if the tag is not in the same table
			ElementTable table = (ElementTable)tag.getParentOfType(Element.TYPE_TABLE);
			if (table == null || (table != li.currentTable()))
				return;

			runStack.removeTag();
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
			int level = dest.findTable().getNestLevel();
			// The row index is one less than the body's, since the body has already moved past the
			// current row.
			int rowIndex = dest.getCellIndexAt(level) - 1;
			int cellIndex = dest.getColumnAt(level);
			return new ElementWorksheet.CellRange(rowIndex, cellIndex);
		}
		return null;
	}


	/** Is true iff specified element or an ancestor is a paragraph w/ imported style (a char's style comes with its paragraph)
	 *
	 * @param elem to test.
	 * @return true iff has.
	 */
	private static boolean hasImportedStyle(Element elem) {
		// Every ancestor is checked, so an imported style on an outer paragraph also counts.
		boolean styleSetFromImport = false;
		while (elem != null) {
			switch (elem.getType()) {
				case Element.TYPE_PARA: {
					styleSetFromImport |= ((ElementPara) elem).isStyleApplied();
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
		Element insertedElement = destBody.findTopElement();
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

		ElementTable table = body.findTable();
		skipRemovedBlock(tag, it, removed);
		// check to see if we are ending the body of the table.
		if ((!body.hasAnyTable()) && table != null && table.dirty)
			table.fixCellSpans();

		// Element type 35 at the template position with no current output element marks an end as
		// pending.
		if (body.getCurrentBody() == null && it.peek().getType() == Element.TYPE_PARA_END)
			body.setSkipNextPseudoEnd(true);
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
			Object value = dataContext.findNode(datasource).getOut(tag, dataContext.nodesArray(), locale, wms);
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
	private DocIterator expandForEachTable(ForEachTag startTag, DocIterator li, TableGrid tableData, boolean wholeTable)
			throws TableForEachExpansionHandlerException, TagException, DataSourceException, IOException, TemplateParseException,
			OutputLimitationException, InvalidImportException {
		ElementTable destTable;
		CellGridIterator tableIter;
		DestinationCursor continueData;
		if (wholeTable) {
			destTable = body.findTable();
			// remove all rows
			destTable.removeRows(0, destTable.getRowCount());
			tableIter = new CellGridIterator(tableData.cells);
			continueData = new DestinationCursor(tableIter, null, -1, -1);
		} else {
			destTable = body.findTable();
			int destRow = 0;
			int start = 0;
			BaseTag tagAbove = runStack.topTag() != null ? runStack.topTag().getTag() : null;
			// A surrounding for-each with break "sheet" keeps writing into the last row, replacing
			// the cell at startColumn instead of dropping the row.
			if (tagAbove != null && tagAbove instanceof ForEachTag && tagAbove.getAttribute("break").equals("sheet")) {
				// We are inside another foreach loop that breaks by sheet, so continue in the last row
				ElementRow currentRow = destTable.getRow(destTable.getRowCount() - 1);
				currentRow.removeCells(tableData.scopeColumn, 1);
				destRow = destTable.getRowCount() - 1;
				start = tableData.scopeColumn;
			} else {
				// remove the last row
				destTable.removeRows(destTable.getRowCount() - 1, 1);
				destRow = destTable.getRowCount();
			}
			tableIter = new CellGridIterator(tableData.cells, tableData.scopeRow, start, tableData.cells.length - 1,
					tableData.cells[tableData.cells.length - 1].length - 1);
			continueData = new DestinationCursor(tableIter, null, destRow, -1);
		}

		if (startTag.isColumnOrder())
			destTable.setColumnExpansion(true);
		while (tableIter.hasNext()) {
			continueData = expandTableRow(li, continueData, tableData, startTag.getLevel());
			tableIter = continueData.endIterator;
			// Hidden rows are removed only at a row end so cells of a partly built row stay in
			// place.
			if (tableIter.isLastColumn()) {
				if (deleteRowPending)
					removeHiddenRows(body.findTable());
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
				if ((li.peek() instanceof BaseTag)) {
					BaseTag tag = (BaseTag) li.peek();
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
		if (!header.isExcelFormat() && destTable.getRowCount() > 0)
			fillMissingCells(destTable);

		if (header.isPowerPointFormat())
			splitTableIntoSlides(startTag, destTable);
		// end the current paragraph
		if (body.getCurrentBody() instanceof ElementPara)
			body.appendElement(new ElementParaEnd((ElementPara) body.getCurrentBody()));
		if (body.hasAnyTable())
			body.addElement(new ElementTableEnd(destTable));
		if (TableChecks.isEmptyTable(destTable))
			body.getLastElement();
		// move li to the end of the table, then up to the level of the destination table
		while (!li.isTopFirst())
			li.advance();
		int dstTableDepth = body.countTables();
		while (li.depth() > dstTableDepth + 1)
			li.popIterator();
		return li.snapshot();
	}


	/**
	 * Adds cells to every row that has fewer columns than the first row. Each added cell is horizontally merged like the last cell of the row
	 * above.
	 * @param table
	 */
	private void fillMissingCells(ElementTable table) {
		boolean inCellPara = false;
		// A paragraph open in a cell is closed before cells are added and reopened afterwards.
		if (body.hasAnyTable() && body.getCurrentTable() == null && body.getCurrentBody() instanceof ElementPara) {
			inCellPara = true;
			body.mergeAdjacentTables();
		}

		int colsPerRow0 = table.getRow(0).getColumnSpan();
		for (int i = 1; i < table.getRowCount(); i++) {
			// add cells to row i
			int colsPerRow;
			// One cell is added per pass until row i has as many columns as row 0.
			while ((colsPerRow = table.getRow(i).getColumnSpan()) < colsPerRow0) {
				body.selectCellInRow(i, -1);
				runStack.currentState().refresh();
				// horizontally merge the missing cell like the cell in row i - 1.
				int lastColIdx = colsPerRow-1;
				// The new cell copies the horizontal merge of the cell in the row above at the
				// current last column of row i.
				int numHorzMerge = table.getRow(i-1).getCellForColumn(lastColIdx).getColSpan();
				int currentIdx = table.getRow(i).getCellCount()-1;
				ElementCell srcCell = table.getRow(i).getCell(currentIdx);
				ElementCell cell = new ElementCell(srcCell, false, true);
				// Check if this cell is part of a merge, so that the merge parent can be set on the new cell
				if (srcCell.isMerged()) {
					ElementCell mergeParent = srcCell.getVertMergeParent();
					ElementRow parentRow = mergeParent.getRow();
					// The merge parent moves one cell right in its own row, to stand beside the
					// new cell.
					ElementCell newParent = parentRow.getCell(currentIdx+1);
					cell.setVertMergeParent(newParent);
				}
				cell.setColSpan(numHorzMerge);

				ElementPara para = null;
				// If the source cell starts with a paragraph use a copy of it
				if (srcCell.getBody().size() > 0 && srcCell.getBody().getFirst() instanceof ElementPara)
					para = ((ElementPara)srcCell.getBody().getFirst()).copy(1, 0);
				// Otherwise copy the current paragraph
				if (para == null)
					para = runStack.currentState().getDefaultPara().copy(1, 0);
				// Look to get the char from the paragraph, otherwise copy the current char
				ElementChar chr = null;
				if (para.getListBody().size() > 0 && para.getListBody().getFirst() instanceof ElementChar)
					chr = ((ElementChar)para.getListBody().getFirst()).copy(1, 0);
				if (chr == null)
					chr = runStack.currentState().getDefaultChar().copy(1, 0);
				// Add the char to the paragraph
				para.getListBody().append(chr);
				// Add para to the cell
				cell.getBody().append(para);
				// Add cell to the row
				body.addElement(cell);
			}
		}
		// If we ended the current paragraph above, reopen the last paragraph
		if (inCellPara) {
			ElementRow lastRow = table.getRow(table.getRowCount() - 1);
			ElementPara lastPara = (ElementPara)lastRow.getLastCell().getBody().getLast();
			body.appendElement(lastPara);
		}
	}



	/** Splits the table into a new table in a new section every slideBreakEveryRow rows (plus the header rows), when the for-each has a
	 * numeric break attribute. */
	private void splitTableIntoSlides(ForEachTag startTag, ElementTable destTable) {
		Integer slideBreakEveryRow = parseBreakAttribute(startTag);
		if (slideBreakEveryRow == null)
			return;

		int slideBreakCount = 0;
		if (body.isBodyFlagAt(1)) {
			body.getTableAt(1).setStartIndex(0);

			// Rows before region 1 starts are treated as header rows.
			int headerRowCount = destTable.getRowCount()-body.getRowNumAt(1);
			for (int i1 = 0; i1 < headerRowCount; i1++) {
				destTable.getRow(i1).getRowProps().setHeader(true);
			}
			destTable.countHeaderRows();

			// the header rows aren't counted in the break so offset the break number by them.
			slideBreakEveryRow += headerRowCount;
			ElementTable newTable;
			// Each split starts a new section of kind 1 with an empty para and char, then adds the
			// remainder table, until it fits.
			while (destTable.getRowCount() > slideBreakEveryRow) {
				slideBreakCount++;
				currentSection.setSectionIndex(slideBreakCount);
				body.mergeAdjacentTables();

				newTable = PageBreakSplitter.cloneTailTable(destTable, slideBreakEveryRow, report.isReportTypeOpenXml());

				PageBreakSplitter.copyHeaderRows(newTable);

				destTable.setAfter((Element) null);
				newTable.setBefore((Element) null);
				newTable.setStartIndex(slideBreakCount);

				// create a new section and the setup paragraph and character
				currentSection = new ElementSection(currentSection, true);

				currentSection.setPageBreak(1);

				body.addElement(currentSection);

				body.addElement(new ElementPara());
				body.addElement(new ElementChar());

				body.mergeAdjacentTables();

				body.addElement((Element) newTable);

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
	private DestinationCursor expandTableRow(DocIterator li, DestinationCursor continueData,
			TableGrid tableData, int level)
			throws TableForEachExpansionHandlerException, TagException, DataSourceException, IOException, TemplateParseException,
			OutputLimitationException, TinyException, InvalidImportException {
		CellGridIterator tableIter = continueData.endIterator;
		int oldRow = -1;
		if (tableIter.rowIndex != -1)
			oldRow = tableIter.currentCell().row;
		CellTarget currentCellData = tableIter.nextCell();
		int row = currentCellData.row;
		int column = currentCellData.column;
		// After processing has finished, li no longer points into the source table, so the
		// fallback iterator supplies it.
		ElementTable srcTable = !finishedFlag ? li.currentTable() : fallbackIterator.currentTable();
		ElementTable destTable = body.findTable();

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
		if (!tableData.isRowDeleted(row) && !repeatRow && !skipCase && !inSwitch) {
			// A source row is appended once the destination row passes the end of the output
			// table; each template row is added once per data row.
			if (continueData.destRow >= destTable.getRowCount())
				addSourceRow(srcTable, row);

			if (!tableData.isCellIgnored(row, column))
				expandTableCell(tableData.cells, tableData, li, row, column, continueData.destRow, continueData.destColumn, false, false, false, false);
		}

		DocIterator cellDocIter = new DocIterator(tableData.cells[row][column].body);

		// handle items in the cell
		while (cellDocIter.hasNext()) {
			final Element elem = cellDocIter.peek();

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
				boolean result = dataContext.findNode(((IfTag) elem).getDatasource()).isIf((IfTag) elem, dataContext.nodesArray(), wms);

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
					runStack.pushTag(tag, true);
					// Update location of the iterator
					cellDocIter.advance();
					continue;
				}

				// Evaluated as true, check if the end if is in this cell before any for loop
				DocIterator check = new DocIterator(tableData.cells[row][column].body);
				while (check.hasNext()) {
					Element e1 = check.peek();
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
					if (!tableData.isRowDeleted(row)) {
						cellDocIter = elem.accept(this, cellDocIter, 0);
					}
					continue;
				}

				ArrayList<TagState> tsList = runStack.currentState().getTags();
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
					runStack.pushTag((IfTag)elem, false);
				continue;
			}
			if (elem instanceof CaseTag) {
				// With no switch waiting for a match, every case is skipped, including cases after
				// one that already matched.
				if (!continueData.flagged) {
					skipCase = true;
					// Update location of the iterator
					cellDocIter.advance();
					continue;
				}
				// Check if the case value matches the one set in the stack
				boolean equals = matchCase((CaseTag)elem, caseValues.peek());

				if (equals) {
					skipCase = false;
					continueData.flagged = false;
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
					BaseTag tag = runStack.topTag().getTag();
					pushStartTag(tag);
				}
				// The skipped block has finished
				repeatRow = false;
				nestingDepth = 0;
				runStack.topTag().setNoData(false);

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

				if (!skipCase && !repeatRow && !tableData.isRowOrCellIgnored(row, column) && !inSwitch)
					cellDocIter = elem.accept(this, cellDocIter, 0);

				// A new switch value was pushed
				if (caseValues.size() > currentSwitchResults) {
					continueData.flagged = true;
					inSwitch = true;
				}
				continue;
			}

			// Update location of the iterator
			cellDocIter.advance();

			// Ordinary content is left out while in a skipped if, case or switch, or in a cell the
			// table data marks as skipped.
			if (skipCase || repeatRow || tableData.isRowOrCellIgnored(row, column) || inSwitch)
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

		currentCellData.visited = true;
		return continueData;
	}


    /**
     * Repeat the marked row for every  item that exists in the record.
     *
     * @param li        Location of the start of the forEach in the row.
     * @param tableIter iterator for all cells in the table.
     * @return Where to continue in the table.
     */
    private DestinationCursor expandForEachRows(DocIterator li, CellGridIterator tableIter,
                                                          DocIterator startOfForEachIter, TableGrid tableData, boolean isRowOrder) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        DestinationCursor continueData;

        // find the row and cell that the forEach is in, so we can tell afterwards whether anything was added.
        ElementCell currentCell = body.getCurrentCell();
        // Capture the destination position before expansion so it can be compared with the
        // position afterwards.
        int startDestCell = currentCell.getColumnIndex();
        int startDestRow = currentCell.getRow().getIndex();

        continueData = expandTable(li, tableIter, startOfForEachIter, tableData, false);
        tableIter = continueData.endIterator;
        DocIterator endOfForEachIter = continueData.cellIterator;
        // continue with what follows the end of the forEach
        DocIterator remainderOfCellIter = endOfForEachIter.snapshot();

        while (remainderOfCellIter.hasNext()) {
            Element cellElem = remainderOfCellIter.peek();
            // A following forEach in the same cell is expanded recursively, and that call's result
            // replaces continueData.
            if (cellElem instanceof ForEachTag) {
                continueData = expandForEachRows(li, tableIter, remainderOfCellIter, tableData, ((ForEachTag) cellElem).isRowOrder());
                break;
            }
            remainderOfCellIter.advance();
            // Cells already filled by the expansion are skipped so their content is not processed
            // twice.
            if (!tableData.isRowOrCellIgnored(tableIter.rowIndex, tableIter.columnIndex)) {
                remainderOfCellIter = cellElem.accept(this, remainderOfCellIter, 0);
            }
        }


        ElementRow currentRow = body.getCurrentRow();

        // Blank-row removal applies only to row-ordered forEach expansion and only when a current
        // row with cells exists.
        if ((currentRow != null) && (currentRow.getCellCount() > 0) && isRowOrder) {
            // check to see if we have a blank record (all the fields empty). If so remove the row.
            currentCell = body.getCurrentCell();
            int endDestCell = currentCell.getColumnIndex();
            int endDestRow = currentCell.getRow().getIndex();

            // Find the table
            ElementTable destTable = getBody().getCurrentTable();
            // The destination cell did not move during expansion, so no data was written; delete
            // the row only if it is also blank.
            if ((startDestCell == endDestCell) && (startDestRow == endDestRow) && (destTable != null) &&
                    destTable.getRow(endDestRow).allCellsBlank(true)) {
                destTable.removeRows(startDestRow, 1);
                if (destTable.getRowCount() > 0) {
                    // The forEach row was deleted, so step back one row (never below 0) and
                    // continue at that row's last cell.
                    continueData.destRow = Math.max(0, continueData.destRow - 1);
                    continueData.destColumn = Math.max(0, destTable.getRow(continueData.destRow).getCellCount() - 1);
                } else {
                    // Deleting the row emptied the table, so -1 marks that there is no row or cell
                    // to continue from.
                    continueData.destRow = -1;
                    continueData.destColumn = -1;
                }
            }
        }

        return continueData;
    }



    /**
     * Check to see if the cell is empty.
     *
     * @param cellData Data for the cell.
     * @return true if the cell is empty.
     */
    private boolean isCellBlank(CellTarget cellData) {
        // check if any paragraph has any elements other than chars
        for (int i = 0; i < cellData.body.size(); i++) {
            Element elem = cellData.body.get(i);
            // Any element other than a paragraph, such as a nested table, makes the cell
            // non-blank.
            if (!(elem instanceof ElementPara)) {
                return false;
            }
            ElementPara para = (ElementPara) elem;
            if (!para.isEmptyOrChar()) {
                int ct = 0;
                for (int j = 0; j < para.getListBody().size(); j++) {
                    // Characters and EndForEachTags that delete the row do not count as content;
                    // any other element makes the paragraph non-blank.
                    if (!(para.getListBody().get(j) instanceof ElementChar) && !((para.getListBody().get(j) instanceof EndForEachTag) &&
                            ((EndForEachTag) para.getListBody().get(j)).isDeleteRow()))
                        ct++;
                }
                if (ct > 0) {
                    return false;
                }
            }
        }

        // A cell with no elements counts as blank.
        return true;
    }


    /**
     * Merge the cells above and below this cell.
     *
     * @param destTable Destination table being modified.
     * @param startRow  First row of this cell
     * @param column    column to merge.
     * @param endRow    Last row of this cell
     * @param cellData  cell image to merge with cells above/below it. (may not be the same as at startRow/column!)
     */
    private void mergeVerticalCells(ElementTable destTable, int startRow, int column, int endRow, CellTarget cellData) {
        // A blank cell merges down through endRow, otherwise the merge stops one row above it.
        int startMerge = 0;
        // A blank cell may join the merge down through endRow; a cell with content keeps its own
        // row, so the merge stops one row above it.
        int endMerge = isCellBlank(cellData) ? endRow : endRow - 1;
        // walk up from current row looking for break (either non-merged cell or vert-merge end)
        for (int i = endRow; i >= startRow; i--) {
            // Walk upward from endRow to find where the current vertical run begins; if no break
            // is found before startRow, startMerge stays 0.
            if (destTable.getRow(i).getCell(column).isVertMergeLast()) {
                // found vert-merge end, so nothing above us to merge
                startMerge = i + 1;
                break;
            } else if (!destTable.getRow(i).getCell(column).isEmpty(true)) {
                // found non-merged, so first to go in vert-merge is this cell
                startMerge = i;
                break;
            }
        }

        // Only if we are not the only cell in the merge do we really merge.
        if (startMerge >= endMerge) {
            return;
        }

        ElementCell vertMergeParent = destTable.getRow(startMerge).getCell(column);
        vertMergeParent.resetVertMerge();
        // The parent records how many rows follow it in the merge, e.g. rows 2 through 5 give a
        // count of 3.
        vertMergeParent.setVertMergeSpan(endMerge - startMerge);
        for (int i = startMerge + 1; i <= endMerge; i++) {
            ElementCell cell = destTable.getRow(i).getCell(column);
            cell.setVertMergeParent(vertMergeParent);
            cell.setVertMergeSpan(0);

            // merged cells keep no content of their own
            cell.getBody().clear();
        }
        // Marking the last row as the merge end is what stops a later upward walk from extending
        // this run.
        destTable.getRow(endMerge).getCell(column).setVertMerge(true);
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
	private DestinationCursor expandTable(
			DocIterator li, CellGridIterator tableIter,
			net.evsavo.document.DocIterator startOfForEachIter,
			TableGrid tableData, boolean startOnExistingCell)
			throws TagException, DataSourceException, IOException,
			TemplateParseException, OutputLimitationException,
			InvalidImportException, TableForEachExpansionHandlerException {

		// The conflict check runs before the foreach tag is consumed. A failure therefore leaves
		// startOfForEachIter unmoved.
		if (net.evsavo.util.ArrayChecks.anyNull(li, tableData.cells, tableIter,
				startOfForEachIter, tableData.forEachPairs))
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
				.advance();

		net.evsavo.document.DocIterator endOfForEachDocIterator = null;
		CellGridIterator endOfForEachCellDataIterator = null;

		// After processing has finished, the document iterator no longer points at the source
		// table, so the fallback iterator supplies it.
		ElementTable srcTable = !finishedFlag ? li.currentTable()
				: fallbackIterator.currentTable();
		ElementTable destTable = body.findTable();

		// mark the table as modified
		if (tag.isColumnOrder())
			destTable.setColumnExpansion(true);

		boolean isRowOrder = tag.isRowOrder();
		boolean isBlock = tag.isBlock();
		// A block foreach goes one level deeper unless it overlaps another tag pair and the
		// previous expansion was at a deeper level. lastBlockLevel is updated afterwards in every
		// case, so the next expansion compares against this one.
		if (isBlock)
			if (!hasOverlappingPair(tag,
					tableData) || this.lastBlockLevel <= tableData.columnCount)
				tableData.columnCount += 1;

		this.lastBlockLevel = tableData.columnCount;
		TagPosition endTagIterPos = null;
		TagPosition startTagIterPos = null;

		// Pairs are matched by tag identity, not by equality. Only the pair whose start is this
		// exact tag gives the end position.
		for (int i = 0; i < tableData.forEachPairs.size(); i++) {
			Pair<TagPosition, TagPosition> pair = tableData.forEachPairs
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
		ElementPara beginPara = runStack.currentState().getPrevPara();
		ElementChar beginChar = runStack.currentState().getPrevChar();

		int srcForEachRow = tableIter.currentCell().row,
				srcForEachColumn = tableIter.currentCell().column,
				srcForEachTrueColumn = tableIter.currentCell().span;
		// The destination column is the last cell of the current destination row, because the cell
		// holding the foreach has just been added there. With 4 cells in the row, the column is 3.
		int destForEachRow = body.getRowNumAt(body.countTables()),
				destForEachColumn = destTable.getRow(destForEachRow).getCellCount() - 1,
				destCurrentRow = destForEachRow,
				destCurrentColumn = destForEachColumn;

		// The iterator is opened before the tag is pushed, and it is closed on every normal exit
		// of this method.
		DataSourceIterator itNode = openIterator(tag,
				dataContext.findNode(tag.getDataSourceName()), dataContext);
		runStack.pushTag(tag, false);

		boolean isFirstPass = true;
		int nodeCount = 0;
		ElementChar forEachPrevChar = null;
		ElementPara forEachPrevPara = null;
		ElementRow rowAbove = null;
		
		DestinationCursor previousTCD = null;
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

				if (currentCell.isEmpty(true)) {
					// Reduce horizontal merge down by 1 because now one cell disappeared.
					destTable.getRow(destForEachRow).removeCells(destCurrentColumn, 1);
					
					TableBody tb = body.getTableBody(body.findNestedTableLevel());

					// The table body count drops by one only while it is at least the row's cell
					// count, and it never drops below zero.
					if (tb.getCellIndex() >= destTable
							.getRow(destForEachRow).getCellCount()
							&& tb.getCellIndex() > 0) {
						tb.setCellIndex(tb.getCellIndex() - 1);
					}
				}
			}

			CellGridIterator endForEachCellDataIterator = tableIter
					.copy();
			endForEachCellDataIterator.rowIndex = endTagIterPos.row;
			endForEachCellDataIterator.columnIndex = endTagIterPos.column;

			net.evsavo.document.DocIterator cellDocIterator = new net.evsavo.document.DocIterator(
					tableData.cells[endTagIterPos.row][endTagIterPos.column].body);

			// Scanning stops at the end-foreach, and the run pushed for this tag is popped. The
			// rest of the cell after the end tag is left for the block handling below.
			while (cellDocIterator.hasNext()) {
				net.evsavo.document.element.Element next = cellDocIterator.advance();
				if (next instanceof EndForEachTag) {
					this.runStack.removeTag();
					break;
				}
			}

			boolean forEachToTheRight = false;
			// A block also processes the rest of the end tag's cell and the cells right of the block.
			if (isBlock) {
				// The source iterator is moved onto the end tag's cell, so the ignore checks below
				// test that cell.
				tableIter.rowIndex = endTagIterPos.row;
				tableIter.columnIndex = endTagIterPos.column;
				while (cellDocIterator.hasNext()) {
					net.evsavo.document.element.Element elem = cellDocIterator.advance();

					if (elem instanceof ElementPara && body.isInPara())
						body.mergeAdjacentTables();

					// Do not filter the EndIf tag in case something is excluded by filter.
					if (elem instanceof EndIfTag || !tableData.isRowOrCellIgnored(tableIter.rowIndex, tableIter.columnIndex)) {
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
					CellGridIterator postBlockCellDataIterator = new CellGridRowIterator(
							tableData.cells, srcPostBlockStartRow, srcPostBlockStartColumn,
							srcPostBlockEndRow, srcPostBlockEndColumn);

					// The first post-block cell is handled apart from the rest. Its copy is
					// appended at the end of the destination foreach row, and a nested foreach
					// inside it is expanded with startOnExistingCell set.
					if (postBlockCellDataIterator.hasNext()) {
						CellTarget postBlockCellData = postBlockCellDataIterator.nextCell();

						expandTableCell(tableData.cells, tableData, li, postBlockCellDataIterator.rowIndex,
								postBlockCellDataIterator.columnIndex, destPostBlockCurrentRow,
								destTable.getRow(destPostBlockCurrentRow).getCellCount(), isBlock,
								isRowOrder, false, true);

						net.evsavo.document.DocIterator liSub = new net.evsavo.document.DocIterator(
								tableData.cells[postBlockCellDataIterator.rowIndex][postBlockCellDataIterator.columnIndex].body);
						while (liSub.hasNext()) {
							net.evsavo.document.element.Element nextElem = liSub.peek();

							if (!(nextElem instanceof ForEachTag)) {
								liSub.advance();
								if (!tableData.isRowOrCellIgnored(postBlockCellDataIterator.rowIndex,
										postBlockCellDataIterator.columnIndex))
									liSub = nextElem.accept(this, liSub, 0);
								continue;
							}
							DestinationCursor continueData = expandTable(
									li, postBlockCellDataIterator, liSub,
									tableData, true);
							// A nested expansion that reached lower rows moves the current
							// destination position down. The flag then stops the row copying done
							// for plain blocks.
							if (continueData.destRow > destCurrentRow) {
								destCurrentRow = continueData.destRow;
								destCurrentColumn = continueData.destColumn;
								forEachToTheRight = true;
							}
							break;
						}

						postBlockCellData.visited = true;
					}

					while (postBlockCellDataIterator.hasNext()) {

						int oldRow = postBlockCellDataIterator.currentCell().row;
						CellTarget postBlockCellData = postBlockCellDataIterator.nextCell();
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
						if (postBlockCellData.visited
								&& srcPostBlockStartRow == destPostBlockCurrentRow) {
							continue;
						}

						expandTableCell(tableData.cells, tableData, li, postBlockCellDataIterator.rowIndex,
								postBlockCellDataIterator.columnIndex, destPostBlockCurrentRow,
								destTable.getRow(destPostBlockCurrentRow).getCellCount(),
								true, isRowOrder, false, false);

						net.evsavo.document.DocIterator liSub = new net.evsavo.document.DocIterator(
								tableData.cells[postBlockCellDataIterator.rowIndex][postBlockCellDataIterator.columnIndex].body);
						while (liSub.hasNext()) {
							net.evsavo.document.element.Element nextElem = liSub.peek();

							if (nextElem instanceof ForEachTag) {
								DestinationCursor continueData = expandTable(
										li, postBlockCellDataIterator, liSub,
										tableData, true);
								if (continueData.destRow > destCurrentRow) {
									destCurrentRow = continueData.destRow;
									destCurrentColumn = continueData.destColumn;
									forEachToTheRight = true;
								}

								break;
							}

							liSub.advance();

							if (!tableData.isRowOrCellIgnored(
									postBlockCellDataIterator.rowIndex,
									postBlockCellDataIterator.columnIndex)
									&& !(tag instanceof net.evsavo.tags.ForEachTag && nextElem instanceof EndForEachTag))
								liSub = nextElem.accept(this, liSub, 0);
						}

						postBlockCellData.visited = true;
					}

					// When ragged rows are not allowed, every row is padded to the first row's
					// cell count. The post-block cells are reused cyclically, with a reset once
					// the iterator is exhausted.
					if (!header.isExcelFormat()) {

						int maxRowLength = destTable.getRow(0).getCellCount();
						for (int numRow = 1; numRow < destTable
								.getRowCount(); numRow++) {
							while (destTable.getRow(numRow).getColumnSpan() < maxRowLength) {

								if (!postBlockCellDataIterator.hasNext()) {
									postBlockCellDataIterator.reset();
								}

								postBlockCellDataIterator.nextCell();
								expandTableCell(tableData.cells, tableData, li,
										postBlockCellDataIterator.rowIndex,
										postBlockCellDataIterator.columnIndex,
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
					boolean endForEachIsIgnored = tableData.isRowOrCellIgnored(endRow, endTagIterPos.column);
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

				tableIter.rowIndex = srcPostBlockEndRow;
				tableIter.columnIndex = srcPostBlockEndColumn;

				endForEachCellDataIterator = tableIter;
				tableData.columnCount--;
			}

			return new DestinationCursor(
					endForEachCellDataIterator, cellDocIterator,
					destCurrentRow, destCurrentColumn);
		}

		//copy column order once
		if (tag.isColumnOrder()) {
			// Only the columns left of the foreach are copied, and never more than the destination
			// row holds. With the foreach in column 3 and a 2-cell row, 2 columns are copied.
			int numIterations = Math.min(srcForEachColumn,
					destTable.getRow(destCurrentRow).getCellCount());
			cellCopier.pushScope();
			for (int i = 0; i < numIterations; i++)
				cellCopier.registerCell(tableData.cells[srcForEachRow][i].cell,
						destTable.getRow(destCurrentRow).getCell(i));
		}

		while (itNode.hasNext()) {
			DataSourceNode node = (DataSourceNode) itNode.next();

			nodeCount++;

			// Each node is pushed before its cell is copied and processed, and popped once that
			// node is done. Tags evaluated inside the cell therefore see this node.
			this.dataContext.addNode(node, tag.getDatasource());
			cellCopier.pushCell(tableData.cells[srcForEachRow][srcForEachColumn].cell,
					destTable.getRow(destCurrentRow).getCell(destCurrentColumn),
					isFirstPass);
			// set to the detail text style.
			if (!isRowOrder)
				cellCopier.captureFallback();
			// Every copy after the first gets the paragraph and character style captured on the
			// first pass. That style is still present even where no other content sets it.
			if (!isFirstPass && !isRowOrder && forEachPrevChar != null
					&& forEachPrevPara != null) {
				runStack.currentState().setPrevChar(forEachPrevChar);
				runStack.currentState().setPrevPara(forEachPrevPara);
			}
			// When the foreach and its end tag share one cell, only that cell's elements are
			// processed for each node. The cell walk below is skipped, and no new destination
			// cells are created.
			if ((srcForEachRow == endTagIterPos.row)
					&& (srcForEachColumn == endTagIterPos.column)) {
				// The foreach and its end tag share one cell.
				DocIterator firstCellIter = startOfForEachIter.snapshot();
				while (firstCellIter.hasNext()) {
					net.evsavo.document.element.Element elem = firstCellIter
							.peek();
					if (elem instanceof ForEachTag) {
						// A nested foreach in a different table needs its own table data, because
						// the cell iterator of this table does not apply to it.
						if (areDistinctTables(li.currentTable(), firstCellIter.currentTable())) {
							// cellIterator cant be reused for last table
							TableGrid innerTableData = new TableGrid(
									firstCellIter.currentTable());
							firstCellIter = expandForEachTable(
									(ForEachTag) elem, firstCellIter, innerTableData, true).detachTop();

						} else {
							// its possible to use same celliterator
							DestinationCursor continueData = expandTable(li,
									tableIter, firstCellIter, tableData, false);
							firstCellIter = continueData.cellIterator;
						}
					} else if (elem instanceof EndForEachTag) {
						firstCellIter.advance();
						endOfForEachDocIterator = firstCellIter.snapshot();
						endOfForEachCellDataIterator = tableIter;
						break;
					} else {
						firstCellIter.advance();
						if (!tableData.isRowOrCellIgnored(tableIter.rowIndex,
								tableIter.columnIndex))
							firstCellIter = elem
									.accept(this, firstCellIter, 0);
					}
				}
				this.dataContext.popNode();
				node.close();
				if (isRowOrder) {
					cellCopier.popMerge();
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
					forEachPrevChar = runStack.currentState().getPrevChar();
					forEachPrevPara = runStack.currentState().getPrevPara();
				}
			} else {
				if (isRowOrder) {
					if (!isBlock) {
						// Filling stops at once if the cell left of the current one is
						// horizontally merged. Otherwise the remaining cells of the source row are
						// copied, up to the source row's last cell index.
						boolean inHorzMerge = (destCurrentColumn > 0) ? destTable.getRow(destCurrentRow).getCell(destCurrentColumn - 1).isHorizMerged() : false;
						int numCellsInRow = (tableData.rowWidths[tableIter.rowStart]) - 1;
						int numCellsInRowOld = tableIter.columnEnd;

						while (!inHorzMerge && ++destCurrentColumn <= numCellsInRow) {

							expandTableCell(tableData.cells, tableData, li, tableIter.rowStart, destCurrentColumn,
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

								body.addElement(paraToAddCopy);
								body.addElement(charToAddCopy);

								this.runStack.currentState().setPrevPara(paraToAddCopy);
								this.runStack.currentState().setPrevChar(charToAddCopy);
							}
						}
					}

					// After a nested expansion, the next node starts on the row below that
					// expansion's last row, not merely on the row below the previous copy.
					if (previousTCD != null) {
						destCurrentRow = previousTCD.destRow + 1;
					} else {
						destCurrentRow++;
					}

					destCurrentColumn = destForEachColumn;

					// A source row is appended only when the next row is past the table's end and
					// the source row is not excluded. Pending hidden rows are removed first, so
					// they do not sit between the copies.
					if (destCurrentRow >= destTable.getRowCount() &&
							!tableData.isRowDeleted(tableIter.rowIndex)) {
						if (deleteRowPending) {
							removeHiddenRows(body.findTable());
							deleteRowPending = false;
						}

						addSourceRow(srcTable, srcForEachRow);
					}
				} else {
					// Outside row order, each node appends a cell at the end of the foreach row.
					destCurrentRow = destForEachRow;
					destCurrentColumn = destTable.getRow(destCurrentRow).getCellCount();
				}
				if (!tableData.isRowOrCellIgnored(tableIter.rowIndex, tableIter.columnIndex)) {
					expandTableCell(tableData.cells, tableData, li, srcForEachRow,
							srcForEachColumn, destCurrentRow, destCurrentColumn, isBlock,
							isRowOrder, false, false);
					ElementPara paraToAdd = beginPara.copy(1, 0);
					ElementChar charToAdd = beginChar.copy(3, 0);
					body.addElement(paraToAdd);
					body.addElement(charToAdd);
					this.runStack.currentState().setPrevPara(paraToAdd);
					this.runStack.currentState().setPrevChar(charToAdd);
				}
			}

			boolean endIteration = false;
			DestinationCursor tcd = null;
			net.evsavo.document.DocIterator firstCellIter = startOfForEachIter.snapshot();
			while (firstCellIter.hasNext()) {
				net.evsavo.document.element.Element elem = firstCellIter.peek();

				if (elem instanceof ForEachTag) {
					// Inner table and current table are distinct.
					if (areDistinctTables(li.currentTable(), firstCellIter.currentTable())) {
						// Cannot reuse same cell iterator (tableIter).
						TableGrid innerTableData = new TableGrid(firstCellIter.currentTable());
						firstCellIter = expandForEachTable(
								(ForEachTag) elem, firstCellIter, innerTableData, true).detachTop();
					} else {
						// Possible to use same cell iterator (tableIter).
						tcd = expandTable(li, tableIter.copy(), firstCellIter.snapshot(), tableData, false);

						firstCellIter = tcd.cellIterator;
					}
				} else if (!(elem instanceof EndForEachTag)) {
					firstCellIter.advance();

					// After a nested expansion, the ignore check uses the cell where that
					// expansion ended, not the foreach cell.
					int endForEachRowIndex = tcd != null ? tcd.endIterator.rowIndex : tableIter.rowIndex;
					int endForEachCellIndex = tcd != null ? tcd.endIterator.columnIndex : tableIter.columnIndex;
					if (!tableData.isRowOrCellIgnored(endForEachRowIndex, endForEachCellIndex) && this.currentTag == null) {
						firstCellIter = elem.accept(this, firstCellIter, 0);
					}
				} else {
					firstCellIter.advance();
					endOfForEachCellDataIterator = tcd.endIterator;
					endOfForEachDocIterator = firstCellIter.snapshot();
					endIteration = true;
					break;
				}
			}

			// The foreach cell is marked processed once per node, before the remaining cells are
			// walked.
			tableData.cells[srcForEachRow][srcForEachColumn].visited = true;
			if(isBlock && !isRowOrder){
				// A nested block left a different block level. The cell walk is skipped for this
				// node, and on the last node at level 0 the nested end position becomes this
				// expansion's end.
				boolean blockLevelDiffers = lastBlockLevel != tableData.columnCount;
				if(blockLevelDiffers && tcd != null){
					if(tableData.columnCount == 0 && !itNode.hasNext()){
						endOfForEachCellDataIterator = tcd.endIterator;
						endOfForEachDocIterator = tcd.cellIterator;
						break;
					}
					else
						continue;
				}
			}
			
			CellGridIterator cellIter = tableIter.copy();
			// A block iterator confines the walk to the rectangle from the foreach cell to the end
			// tag's cell. The walk starts at the foreach cell's position.
			if (isBlock) {
				cellIter = new CellGridRowIterator(tableIter.cells, tableIter.rowIndex, tableIter.columnIndex,
						endTagIterPos.row, endTagIterPos.column);
				cellIter.rowIndex = tableIter.rowIndex;
				cellIter.columnIndex = tableIter.columnIndex;
			}


			while (cellIter.hasNext() && !endIteration) {
				int oldRow = cellIter.currentCell().row, oldColumn = cellIter.currentCell().column;
				CellTarget currentCellData = cellIter.nextCell();

				int currentRow = currentCellData.row,
						currentColumn = currentCellData.column;

				// Current we are processing top block.
				if (isBlock && !isRowOrder) {
					// If we move to second row, we need to start from the current table column.
					if (destTable.getRowCount() > currentRow && currentColumn < tableIter.columnIndex) {
						// Just move it.
						while (cellIter.currentCell().column != tableIter.columnIndex)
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
						CellTarget tempTCD = tableData.cells[currentRow][i];
						DocIterator cellContentsIter = new DocIterator(tempTCD.body);
						while (cellContentsIter.hasNext()) {
							Element elem = cellContentsIter.advance();
							if ((elem instanceof EndIfTag)
									&& ((EndIfTag) elem).getLevel() == this.currentTag.getLevel()) {
								this.currentTag = null;
								i = currentColumn;
								break;
							}
						}
					}
				}
				currentCellData.visited = true;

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
				boolean alreadyProcessedLastRelevantCellInRow = tableData.rowWidths != null && tableData.rowWidths[currentRow] <= currentColumn;

				//enumerate through column headers # of times of columns
				boolean canSkipAddingCells = inColumnForeach && inForeachRow && alreadyProcessedLastRelevantCellInRow && header.isExcelFormat();
				
				if (!tableData.isRowOrCellIgnored(cellIter.rowIndex, cellIter.columnIndex) && this.currentTag == null && !canSkipAddingCells) {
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
					int numHorzMergedBefore = srcForEachTrueColumn - srcTable.getRow(currentRow).getCellIndexForColumn(srcForEachTrueColumn);

					beforeStartForeachTrueColumn = (inColumnForeach
							&& currentColumn + numHorzMergedBefore < srcForEachTrueColumn && !itNode.isFirst());
				}

				if (!tableData.isRowDeleted(cellIter.rowIndex) && this.currentTag == null && !canSkipAddingCells) {

					boolean addedNewRow = false;

					// A destination row is added from the matching source row only when the
					// position has run past the table's last row.
					if (destCurrentRow >= destTable.getRowCount()) {
						addSourceRow(srcTable, currentRow);
					}

					if (!tableData.isCellIgnored(cellIter.rowIndex, cellIter.columnIndex) && !beforeStartForeachTrueColumn) {
						expandTableCell(tableData.cells, tableData, li, currentRow, currentColumn,
								destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false, true);

					}
				}

				boolean sameCellInnerForeach = false;

				if (containEndForEach) {

					net.evsavo.document.DocIterator lastCellIter = new net.evsavo.document.DocIterator(
							tableData.cells[currentCellData.row][currentCellData.column].body);

					while (lastCellIter.hasNext()) {
						net.evsavo.document.element.Element elem = lastCellIter.advance();

						// While an if tag skips content, only its matching end-if is applied.
						if (this.currentTag != null && (pendingDepth > -1 || elem.getType() != Element.TYPE_PARA && elem.getType() != Element.TYPE_CHAR)) {
							if (elem instanceof EndIfTag) {
								EndIfTag endIf = (EndIfTag) elem;
								if (this.currentTag.getLevel() == endIf.getLevel()) {
									applySkippedCell(currentRow, currentColumn, destCurrentRow, tableData);
								}
							}
							continue;
						} else if (elem instanceof EndForEachTag) {
							endOfForEachDocIterator = lastCellIter.snapshot();
							endOfForEachCellDataIterator = cellIter.copy();
							endIteration = true;
							
							// In row order, if the foreach column of the final row is vertically
							// merged, the merge is stretched over the rows produced.
							if ((tag.isRowOrder() && destTable.getRow(destCurrentRow).getCellCount() > srcForEachColumn && destTable.getRow(destCurrentRow).getCell(srcForEachColumn).isMerged())) {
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
							if(elem instanceof EndIfTag && runStack.currentState().topTag().getTag() instanceof IfTag){
								IfTag ifTag = (IfTag) runStack.currentState().topTag().getTag();
								EndIfTag endIfTag = (EndIfTag) elem;
								if(ifTag.getLevel() == endIfTag.getLevel())
									ignore = false;
								else
									ignore = tableData.isRowOrCellIgnored(cellIter.rowIndex, cellIter.columnIndex);
							}
							else
								ignore = tableData.isRowOrCellIgnored(cellIter.rowIndex, cellIter.columnIndex);
							
							if (!ignore) {
								lastCellIter = elem.accept(this, lastCellIter, 0);
							}
						}

					}

				} else {
					/**
					Here we look at the document cells, that is, evaluate any code inside the cells.
					*/
					DestinationCursor continueData = new DestinationCursor(
							tableIter, null, -1, -1);

					net.evsavo.document.DocIterator liSub = new net.evsavo.document.DocIterator(
							tableData.cells[currentRow][currentColumn].body);

					while (liSub.hasNext()) {
						net.evsavo.document.element.Element nextElem = liSub.peek();

						/**
						 * While an if tag skips content the rest of this cell is passed over; only its matching
						 * end-if is applied.
						 */
						if (this.currentTag != null) {
							liSub.advance();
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
							nextElem = liSub.advance();
							if (!tableData.isRowOrCellIgnored(cellIter.rowIndex, cellIter.columnIndex)) {
								liSub = nextElem.accept(this, liSub, 0);
							}
							
							
							/**
							 * An if tag started skipping: remember where in the body.
							 */
							if (this.currentTag != null) {
								// The body's column index goes into pendingDepth and its row index
								// into depth.
								pendingDepth = this.body.getColumnAt(this.body.countTables());
								depth = this.body.getRowNumAt(this.body.countTables());
							}
							continue;
						}
						ForEachTag innerFet = (ForEachTag) nextElem;

						int currentCellDataIteratorRow = cellIter.rowIndex;
						int currentCellDataIteratorColumn = cellIter.columnIndex;

						// The nested expansion gets a fresh iterator already advanced onto the
						// current cell, so this walk's own iterator is not moved.
						CellGridIterator itr = new CellGridIterator(tableData.cells, currentRow, currentColumn, -1, -1);
						itr.nextCell();

						continueData = expandTable(li, itr, liSub, tableData, false);

						int cellIteratorRowAfterExpansion = continueData.endIterator.rowIndex;
						int cellIteratorColumnAfterExpansion = continueData.endIterator.columnIndex;

						// When the nested foreach ended in the same cell, the outer position is
						// kept.
						if (currentCellDataIteratorRow == cellIteratorRowAfterExpansion && currentCellDataIteratorColumn == cellIteratorColumnAfterExpansion) {
							sameCellInnerForeach = true;
						}

						// A nested foreach with an irregular step continues from where it ended,
						// even when that is the same cell.
						if (innerFet.containsIrregularStep()) {
							cellIter = continueData.endIterator;
						}
						break;
					}

					CellGridIterator newEndOfForEachCellDataIterator = continueData.endIterator;
					DocIterator endForEachIter = continueData.cellIterator;

					if (endForEachIter != null) {
						if (!sameCellInnerForeach) {
							cellIter = newEndOfForEachCellDataIterator;
							destCurrentRow = continueData.destRow;
							destCurrentColumn = continueData.destColumn;
						}

						net.evsavo.document.DocIterator lastCellIter = endForEachIter
								.snapshot();

						while (lastCellIter.hasNext()) {
							net.evsavo.document.element.Element elem = lastCellIter.advance();

							if (elem instanceof EndForEachTag) {
								endOfForEachDocIterator = lastCellIter.snapshot();
								endOfForEachCellDataIterator = cellIter.copy();
								endIteration = true;
								break;
							} else if (!tableData.isRowOrCellIgnored(cellIter.rowIndex,
									cellIter.columnIndex)) {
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
				cellCopier.popScope();

			// On the last node of a foreach that is not in row order, fit the vertical merge of the cell above
			// to the number of nodes when the parent foreach expands by columns.
			if (!itNode.hasNext() && !isRowOrder && rowAbove != null) {
				ElementCell cellAbove = rowAbove.getLastCell();
				ParseState stackRun = runStack.currentState();
				boolean parentColumnExpand = false;
				
				//only check one levels above
				if(stackRun.getTags().size() >= 2){
					TagState parentTagState = stackRun.getTags().get(stackRun.getTags().size() - 2);
					Tag parentTag = parentTagState.getTag();
					if(parentTag != null && parentTag instanceof ForEachTag){
						ForEachTag parentForeach = (ForEachTag)parentTag;
						if(parentForeach.isColumnOrder())
							parentColumnExpand = true;
					}
				}
				
				if (parentColumnExpand){
					if(
							cellAbove.getColSpan() > nodeCount ||
									(endTagIterPos.actualColumn - startTagIterPos.actualColumn) == (cellAbove.getColSpan() - 1))
						cellAbove.setColSpan(nodeCount);
				}
			}

			previousTCD = tcd;
		}

		// One pop per node plus one. With 3 nodes there are 4 pops.
		if (tag.isColumnOrder()) {
			for (int i = 0; i <= nodeCount; i++)
				cellCopier.popScope();
		}
		runStack.removeTag();
		closeIterator(itNode);

		// Reaching here without an end position means no node reached the end tag, for example
		// when all cells were skipped.
		if (endOfForEachDocIterator == null || endOfForEachCellDataIterator == null)
			throw new TagException(13,
					"Expected </wr:foreach> iterator for table expansion not found.", tag);

		// At the outermost block, destination rows from the foreach row down are padded to the
		// foreach row's length. Block cells are reused cyclically at offsets from the block's
		// start column.
		if (isBlock && tableData.columnCount == 1) {
			CellGridIterator cellIter = new CellGridRowIterator(tableIter.cells,
					tableIter.rowIndex, tableIter.columnIndex, endTagIterPos.row,
					endTagIterPos.column);
			int startRowLength = destTable.getRow(destForEachRow).getCellCount();

			for (int numRow = destForEachRow; numRow < destTable.getRowCount(); numRow++) {
				while (destTable.getRow(numRow).getCellCount() < startRowLength) {

					if (!cellIter.hasNext()) {
						cellIter.reset();
					}

					cellIter.nextCell();
					expandTableCell(tableData.cells, tableData, li, cellIter.rowIndex,
							cellIter.columnIndex, numRow, destForEachColumn
									+ cellIter.columnIndex - cellIter.columnStart,
							false, isRowOrder, false, false);
				}
			}
		}

		if (isBlock) {

			// When the end tag is followed by a paragraph and the body lost its last paragraph,
			// that paragraph is put back. Otherwise the removal stands.
			if (endOfForEachDocIterator.currentBody() instanceof ElementPara
					&& !(this.body.getLastElement() instanceof ElementPara)
					&& this.body.findTopElement() instanceof ElementPara) {
				this.body.appendElement(this.body.findTopElement());// put the removed paragraph back in its place.
				this.body.setSkipNextPseudoEnd(false);
			} else {
				this.body.setSkipNextPseudoEnd(true);
			}

			while (endOfForEachDocIterator.hasNext()) {
				net.evsavo.document.element.Element elem = endOfForEachDocIterator
						.advance();

				if (elem instanceof ElementPara && this.body.isInPara())
					this.body.mergeAdjacentTables();

				// Do not filter the EndIf tag in case something is excluded by filter.
				if (elem instanceof EndIfTag || !tableData.isRowOrCellIgnored(tableIter.rowIndex, tableIter.columnIndex)) {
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
			boolean parentForeachTagIsSheetBreak = (runStack.topTag() != null && runStack
					.topTag().getTag() instanceof ForEachTag && runStack
					.topTag().getTag().getAttribute("break")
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

				CellGridIterator postBlockCellDataIterator = new CellGridRowIterator(
						tableData.cells, srcPostBlockStartRow, srcPostBlockStartColumn,
						srcPostBlockEndRow, srcPostBlockEndColumn);

				if (postBlockCellDataIterator.hasNext()) {
					CellTarget postBlockCellData = postBlockCellDataIterator.nextCell();

					expandTableCell(tableData.cells, tableData, li, postBlockCellDataIterator.rowIndex,
							postBlockCellDataIterator.columnIndex, destPostBlockCurrentRow,
							destTable.getRow(destPostBlockCurrentRow).getCellCount(), isBlock,
							isRowOrder, false, false);

					net.evsavo.document.DocIterator liSub = new net.evsavo.document.DocIterator(
							tableData.cells[postBlockCellDataIterator.rowIndex][postBlockCellDataIterator.columnIndex].body);
					while (liSub.hasNext()) {
						net.evsavo.document.element.Element nextElem = liSub.peek();

						if (!(nextElem instanceof ForEachTag)) {
							liSub.advance();
							if (!tableData.isRowOrCellIgnored(postBlockCellDataIterator.rowIndex,
									postBlockCellDataIterator.columnIndex))
								liSub = nextElem.accept(this, liSub, 0);
							continue;
						}
						DestinationCursor continueData = expandTable(
								li, postBlockCellDataIterator, liSub, tableData, false);
						if (continueData.destRow > destCurrentRow) {
							destCurrentRow = continueData.destRow;
							destCurrentColumn = continueData.destColumn;
						}
						break;
					}

					postBlockCellData.visited = true;
				}

				while (postBlockCellDataIterator.hasNext()) {

					int oldRow = postBlockCellDataIterator.currentCell().row;
					CellTarget postBlockCellData = postBlockCellDataIterator.nextCell();
					int currentRow = postBlockCellData.row;

					if (oldRow != currentRow) {
						if (destPostBlockCurrentRow < destTable.getRowCount() - 1)
							destPostBlockCurrentRow++;
						else
							break;
					}

					if (postBlockCellData.visited && srcPostBlockStartRow == destPostBlockCurrentRow) {
						continue;
					}

					expandTableCell(tableData.cells, tableData, li, postBlockCellDataIterator.rowIndex,
							postBlockCellDataIterator.columnIndex, destPostBlockCurrentRow,
							destTable.getRow(destPostBlockCurrentRow).getCellCount(), true,
							isRowOrder, false, false);

					net.evsavo.document.DocIterator liSub = new net.evsavo.document.DocIterator(
							tableData.cells[postBlockCellDataIterator.rowIndex][postBlockCellDataIterator.columnIndex].body);
					while (liSub.hasNext()) {
						net.evsavo.document.element.Element nextElem = liSub.peek();

						if (nextElem instanceof ForEachTag) {
							DestinationCursor continueData = expandTable(
									li, postBlockCellDataIterator, liSub,
									tableData, false);
							if (continueData.destRow > destCurrentRow) {
								destCurrentRow = continueData.destRow;
								destCurrentColumn = continueData.destColumn;
							}
							break;
						}

						liSub.advance();

						if (!tableData.isRowOrCellIgnored(
								postBlockCellDataIterator.rowIndex,
								postBlockCellDataIterator.columnIndex)
								&& !(tag instanceof net.evsavo.tags.ForEachTag && nextElem instanceof EndForEachTag))
							liSub = nextElem.accept(this, liSub, 0);
					}

					postBlockCellData.visited = true;
				}

				if (!header.isExcelFormat()) {

					int maxRowLength = destTable.getRow(0).getCellCount();
					for (int numRow = 1; numRow < destTable
							.getRowCount(); numRow++) {
						while (destTable.getRow(numRow).getColumnSpan() < maxRowLength) {

							if (!postBlockCellDataIterator.hasNext()) {
								postBlockCellDataIterator.reset();
							}

							postBlockCellDataIterator.nextCell();
							expandTableCell(tableData.cells, tableData, li,
									postBlockCellDataIterator.rowIndex,
									postBlockCellDataIterator.columnIndex,
									numRow,
									destTable.getRow(numRow).getCellCount(),
									false, isRowOrder, false, false);
						}
					}

				}

			}
			// The returned source position is the last cell of the end tag's row, so the caller
			// resumes after the block.
			tableIter.rowIndex = srcPostBlockEndRow;
			tableIter.columnIndex = srcPostBlockEndColumn;

			endOfForEachCellDataIterator = tableIter;
		}

		if (isBlock) {
			tableData.columnCount--;
		}
		// After a nested expansion, the returned row is the last row that expansion reached.
		if (previousTCD != null) {
			destCurrentRow = previousTCD.destRow;
		}
		return new DestinationCursor(
				endOfForEachCellDataIterator, endOfForEachDocIterator,
				destCurrentRow, destCurrentColumn);
	}


    private boolean hasOverlappingPair(ForEachTag tag, TableGrid tableData) {
        //Find the current tag in the pairs
        Pair<TagPosition, TagPosition> currentTagPair = null;
        // If more than one pair ends on this tag, the last one found is used.
        for (int i = 0; i < tableData.forEachPairs.size(); i++) {
            Pair<TagPosition, TagPosition> pair = tableData.forEachPairs.get(i);
            if (pair.second.tag == tag) {
                currentTagPair = pair;
            }
        }

        if (currentTagPair == null) {
            return false;
        }

        //Check if there is an overlapping pair

        for (int i = 0; i < tableData.forEachPairs.size(); i++) {
            Pair<TagPosition, TagPosition> pair = tableData.forEachPairs.get(i);
            if (pair != currentTagPair) {
                // Two pairs overlap when their end positions share a row and column.
                if (pair.second.row == currentTagPair.second.row && pair.second.column == currentTagPair.second.column) {
                    return true;
                }
            }
        }

        return false;
    }


    private boolean areDistinctTables(ElementTable t1, ElementTable t2) {
        return t1 != null && t2 != null && t1 != t2;
    }


    private void addSourceRow(ElementTable srcTabl, int srcRow) {
        //Create a new row
        ElementRow row = new ElementRow(srcTabl.getRow(srcRow), 3, 0);
        if (!body.isCurrentBodyFlag())
            body.mergeAdjacentTables();
        body.addElement(row);
    }


    private void expandTableCell(CellTarget[][] cellData, TableGrid tableData, DocIterator li, int srcRow, int srcCol, int destRow,
                                 int destCellIndex, boolean inBlock, boolean isRow, boolean isCorrection, boolean useDestColumn) throws TableForEachExpansionHandlerException, IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, InvalidImportException {
        // Every call, including the recursive ones, starts from a reset run state, so paragraph
        // and character markers come from the current template cell.
        runStack.currentState().reset();
        //if to the left of a different row that we are inserting, make sure that row doesn't have an extra cell in it (copied from the row above in 1st pass)
        if (destRow != 0 && body.findTable() != null) {
            int checkBlankRow = destRow - 1;
            int checkBlankColumn = destCellIndex;

            ElementRow row = body.findTable().getRow(checkBlankRow);
            //If amount of cells in row is less than the given position (means that there was an eaten cell)
            if (checkBlankColumn >= row.getColumnSpan()) {
                if (isRow) {
                    expandTableCell(cellData, tableData, li, srcRow, srcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, false, false);
                } else {
                    // For a column expansion in a spreadsheet the missing cell above is left
                    // absent, unless this call is itself a correction.
                    if (header.isExcelFormat() && !isCorrection) {
                        //noop, do nothing, excel behavior
                    } else {
                        //columns can always have an extra row inserted, which is then corrected on the next pass
                        expandTableCell(cellData, tableData, li, srcRow > 0 ? srcRow - 1 : 0, srcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, true, false);
                    }
                }
            }
        }

        // Likewise the cell to the left must exist; the recursion goes leftwards until the row is
        // full up to destCellIndex.
        if (destCellIndex != 0 && body.findTable() != null) {
            int checkBlankRow = destRow;
            int checkBlankColumn = destCellIndex - 1;

            ElementRow row = body.findTable().getRow(checkBlankRow);
            //If amount of cells in row is less than the given position (means that there was an eaten cell)
            if (checkBlankColumn >= row.getColumnSpan()) {
                // The source column steps left with the destination but never below 0; with
                // useDestColumn the destination index is used, since the destination can lie
                // further right than the source.
                int innerSrcCol = srcCol > 0 ? srcCol - 1 : srcCol;
                //This is used to get the correct src column index because the destColumn can be greater than the source (this should never be negative).
                if (useDestColumn && destCellIndex > 0) {
                    innerSrcCol = destCellIndex - 1;
                }

                //recursively insert destCellIndex-1
                expandTableCell(cellData, tableData, li, srcRow, innerSrcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, false, useDestColumn);
                if (inBlock) {
                    //Mark the current cell as processed
                    cellData[srcRow][innerSrcCol].visited = true;
                    BaseTag skipIfBefore = currentTag;
                    boolean isCellToLeftOfTableData = innerSrcCol < tableData.scopeColumn;
                    //Iterate through all the elements of cell content
                    DocIterator cellContentsIter = new DocIterator(cellData[srcRow][innerSrcCol].body);
                    while (cellContentsIter.hasNext()) {
                        Element elem = cellContentsIter.advance();
                        //While inside a skipped if, only the else and end of the if are handled
                        if (currentTag != null && !(elem instanceof EndIfTag) && !(elem instanceof ElseTag)) {
                            continue;
                        }
                        //When traversing the cell's elements we should fix inner blocks only if the current cell is on the left side of the tableData (to the left of show cells)
                        if (elem instanceof ForEachTag && ((ForEachTag) elem).isBlock() && isCellToLeftOfTableData) {
                            fallbackIterator = li;
                            finishedFlag = true;
                        }

                        cellContentsIter = elem.accept(this, cellContentsIter, 0);

                        if (finishedFlag) {
                            fallbackIterator = null;
                            finishedFlag = false;
                            break;
                        }
                    }
                    //Used to return the currentTag to the previous state
                    if (isCorrection) {
                        // A correction must not leave the if state of the cell it walked in force
                        // for the cell being placed.
                        currentTag = skipIfBefore;
                    }
                } else {
                    //Not in a block: just add a paragraph and character marker
                    body.addElement(runStack.currentState().getPrevPara().copy(1, 0));
                    body.addElement(runStack.currentState().getPrevChar().copy(1, 0));
                }
            }
        }
        //If body is not open, open it
        if (!body.isCurrentBodyFlag())
            body.mergeAdjacentTables();
        //Check if the destination cell is hidden with IF tag
        if (currentTag != null && ((IfTag) currentTag).isDeleteRow()) {
            //We must check only a cell that we currently process as not all the cells are created at the moment.
            hideRowIfEmpty(body.getCurrentTable().getRow(destRow));
            return;
        } else {
            //For a column being corrected, widen a horizontally merged cell instead of adding a cell
            if (!isRow && isCorrection) {
                ElementRow row = body.getCurrentTable().getRow(destRow);
                if (row.getCellCount() > 0) {
                    ElementCell cell = row.getLastCell();
                    int hm = cell.getColSpan();
                    if (hm > 1) {
                        cell.setColSpan(hm + 1);
                        return;
                    }
                }
            }
        }
        //Add the cell to the row along with copy of the existing style
        body.selectCellInRow(destRow, -1);
        ElementCell srcTemplateCell;
        ElementCell cell;
        // A source row shorter than srcCol gets a plain new cell with no template to copy from.
        if (cellData[srcRow].length > srcCol) {
            cell = new ElementCell(cellData[srcRow][srcCol].cell, false, true);
            srcTemplateCell = cellData[srcRow][srcCol].cell;
        } else {
            cell = new ElementCell();
            srcTemplateCell = null;
        }
        // Merged cells need their merge spans rebuilt against the destination table at this row
        // and column.
        if (cell.isMerged()) {
            cellCopier.mergeVertical(srcTemplateCell, cell, body.getCurrentTable(), destRow, destCellIndex, isRow);
        }
        body.addElement(cell);
        if (isCorrection) {
            //If not been processed yet
            if (!cellData[srcRow][srcCol].visited) {
                cellData[srcRow][srcCol].visited = true;
                //Check current cell contents for tags
                DocIterator cellContentsIter = new DocIterator(cellData[srcRow][srcCol].body);
                while (cellContentsIter.hasNext()) {
                    Element elem = cellContentsIter.advance();
                    cellContentsIter = elem.accept(this, cellContentsIter, 0);
                }
            }
        }
    }


    private boolean containsTagPair(ForEachTag tag, List<Pair<TagPosition, TagPosition>> tagPairs) {
        for (Pair<TagPosition, TagPosition> pair : tagPairs) {
            // Pairs are matched with equals here, while hasOverlappingPair compares by reference.
            if (pair.second.tag.equals(tag)) {
                return true;
            }
        }
        return false;
    }


    private ElementCell copyCellWithParent(DocIterator docIterator, Element elem, boolean forceNewProps) {
        ElementCell destCell = new ElementCell((ElementCell) elem, false, forceNewProps);
        CellMergeTracker vmInfo = getIteratorState(docIterator);
        // Merge starts are recorded by reference id, so later continue cells in the same table can
        // be linked to the copied parent instead of the template one.
        if (destCell.isVertMergeStart())
            vmInfo.tableCells.put(elem.getReferenceId(), destCell);
        if (destCell.hasVertMergeParent()) {
            ElementCell parent = vmInfo.tableCells.get(((ElementCell) elem).getVertMergeParent().getReferenceId());
            destCell.setVertMergeParent(parent);
        }
        return destCell;
    }


    private DocIterator applyDisplayCondition(String display, String val, DocIterator li, String dataName) throws DataSourceException {
        // An empty display value counts as always.
        if (display.equals("always") || display.length() == 0) {
            removeMode = RemoveMode.REMOVE_NO;
            return null;
        } else if (display.equals("notNull")) {
            if (val != null) {
                removeMode = RemoveMode.REMOVE_NO;
                return null;
            }
            // REMOVE_YES is set only while removal has not been turned off; once REMOVE_NO is set,
            // a later failed condition leaves it on.
            if (removeMode != RemoveMode.REMOVE_NO)
                removeMode = RemoveMode.REMOVE_YES;
            if (LOG.isDebugEnabled())
                LOG.debug("tag ignored - display=notNull");
            // Returning the iterator means the tag is skipped; null means it goes ahead as normal.
            return li;
        } else if (display.equals("notEmpty")) {
            if (val != null && val.length() > 0) {
                removeMode = RemoveMode.REMOVE_NO;
                return null;
            }
            if (removeMode != RemoveMode.REMOVE_NO)
                removeMode = RemoveMode.REMOVE_YES;
            if (LOG.isDebugEnabled())
                LOG.debug("tag ignored - display=notEmpty");
            return li;
        } else {
            // The macro state is released on both outcomes before removeMode changes; if evaluate
            // throws it is not released.
            MacroState wms = acquireMacroState();
            if (dataContext.findNode(dataName).evaluate(display, dataContext.nodesArray(), wms)) {
                releaseMacroState(wms);
                removeMode = RemoveMode.REMOVE_NO;
                return null;
            }
            releaseMacroState(wms);
            if (removeMode != RemoveMode.REMOVE_NO)
                removeMode = RemoveMode.REMOVE_YES;
            if (LOG.isDebugEnabled())
                LOG.debug("tag ignored - display=false()");
            return li;
        }
    }


    private boolean isRtlChar(char t) {
        if (Character.UnicodeBlock.of(t) == Character.UnicodeBlock.ARABIC
                || Character.UnicodeBlock.of(t) == Character.UnicodeBlock.HEBREW
                || Character.UnicodeBlock.of(t) == Character.UnicodeBlock.DEVANAGARI)
            return true;
        return false;
    }


    private boolean hasMultipleChars(ElementPara para) {
        int charCt = 0;
        for (Iterator iterator = para.getListBody().iterator(); iterator.hasNext();) {
            // Counting stops at the second character run, so the answer is known without walking
            // the rest of the paragraph.
            Element e = (Element) iterator.next();
            if (e instanceof ElementChar) {
                charCt++;
            }
            if (charCt > 1) {
                return true;
            }
        }
        return false;
    }


    private DocIterator insertText(DocIterator li, String buf) throws TableForEachExpansionHandlerException, DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        // An empty value adds nothing, not even a character run.
        if (buf.length() == 0)
            return li;

        // Trim is applied before anything is split, so leading and trailing line feeds and tabs in
        // the value are dropped rather than turned into breaks.
        if (reportInfo == WhitespaceMode.TRIM)
            buf = buf.trim();
        int start = 0;

        ElementChar chrStartOfInsert = null;
        try {
            ElementChar charOn = runStack.currentState().getPrevChar();
            boolean foundStartChar = charOn != null;
            if (charOn == null) {
                DebugException2.breakIfDebug();
                charOn = new ElementChar(getHeader());
            }

            // work out the text region of each character; region 1 is handled as region 0
            int region = charOn.getCharset();
            // Region 1 is folded into region 0, here and for each character, so the two never
            // cause a split.
            if (region == 1)
                region = 0;

            for (int ind = 0; ind < buf.length(); ind++) {
                char ch = buf.charAt(ind);
                if (charOn.isBold() && isRtlChar(ch))
                    charOn.setBoldCs(new ToggleProp(true));
                if (charOn.isItalic() && isRtlChar(ch))
                    charOn.setItalicCs(new ToggleProp(true));

                // region 2 is not left to right
                boolean _ltr = region != 2;

                // a character that follows a space is treated as left to right
                if (ch != ' ' && ind > 0 && buf.charAt(ind - 1) == ' ')
                    _ltr = true;

                int regionChar = LocaleParser.getCharRegion(ch, charOn.getChainedFont().getName(), _ltr, charOn.getLocale());
                if (regionChar == 1)
                    regionChar = 0;

                byte directionality = Character.getDirectionality(ch);

                // if we are at the head of the string and switching type but not moving to a neutral character, then alter our reference character to use the new type.
                if (regionChar != region && ind == 0 && ind == start && directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS && directionality != Character.DIRECTIONALITY_WHITESPACE && directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR) {
                    // The first character of the insert has a different region, so a new character
                    // run is started before any text is written; the first character is written
                    // with it and start moves past it.
                    charOn = new ElementChar(charOn);
                    charOn.setCharset(regionChar);
                    charOn.ltr = (regionChar != 2);
                    li = processElement(li, charOn, false);

                    li = processElement(li, new ElementText(buf.substring(start, ind + 1)), true);
                    start++;
                    region = regionChar;
                }

                // they can be using a tab or eoln, so handle that.
                boolean breakForControlChars = reportInfo != WhitespaceMode.IGNORE && reportInfo != WhitespaceMode.TRIM && (ch == '\n' || ch == '\t') && currentWorksheet == null;

                // if we are making a transition, split things up
                // a direction change on a neutral character is ignored.
                if (ind > start && (breakForControlChars || (region != regionChar && directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS && directionality != Character.DIRECTIONALITY_WHITESPACE && directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR))) {
                    // A new character run is emitted only when the tracked region differs from the
                    // run's region; chrStartOfInsert keeps the run in force before the insert so
                    // it can be restored afterwards.
                    if (region != charOn.getCharset()) {
                        if (foundStartChar && chrStartOfInsert == null)
                            chrStartOfInsert = charOn;
                        charOn = new ElementChar(charOn);
                        charOn.setCharset(region);
                        charOn.ltr = (region != 2);
                        li = processElement(li, charOn, false);
                    }

                    // Text up to but not including the current character belongs to the previous
                    // run; for "ab\ncd" with a break at index 2, "ab" is written here and start
                    // becomes 2.
                    li = processElement(li, new ElementText(buf.substring(start, ind)), true);
                    start = ind;
                    region = regionChar;
                }

                // a tab becomes a tab; an eoln becomes a line break or a new paragraph depending on the mode.
                if (breakForControlChars) {
                    if (ch == '\t')
                        li = processElement(li, new ElementTab(), true);
                    else if (reportInfo == WhitespaceMode.LINEBREAK)
                        li = processElement(li, new ElementEoln(1), true);
                    else {
                        li = processElement(li, new ElementParaEnd(runStack.currentState().getPrevPara()), true);
                        li = processElement(li, runStack.currentState().getPrevPara().copy(1, 0), true); // just paragraph marker
                        li = processElement(li, runStack.currentState().getPrevChar().copy(1, 0), true); // just character marker
                    }
                    // The control character itself is replaced by the tab, line break or paragraph
                    // above, so the next text segment starts just after it.
                    start = ind + 1;
                }
            }
            // The tail segment may be in a region other than the current run, so a matching run is
            // added before the last text.
            if (region != charOn.getCharset()) {
                if (foundStartChar && chrStartOfInsert == null)
                    chrStartOfInsert = charOn;
                charOn = new ElementChar(charOn);
                charOn.setCharset(region);
                charOn.ltr = (region != 2);
                li = processElement(li, charOn, false);
            }
            li = processElement(li, new ElementText(buf.substring(start)), true);

            return li;
        } finally {
            // Restores the character run that was in force before the insert, so text after the
            // field keeps the template's formatting even when an exception is thrown.
            if (chrStartOfInsert != null)
                processElement(li, chrStartOfInsert, false);
        }
    }


    private WhitespaceMode resolveTextMode() {
        // Any value other than newline, ignore or trim, including an empty one, yields paragraph
        // mode.
        switch (properties.getString("expand.out.text")) {
            case "newline":
                return WhitespaceMode.LINEBREAK;
            case "ignore":
                return WhitespaceMode.IGNORE;
            case "trim":
                return WhitespaceMode.TRIM;
        }
        return WhitespaceMode.PARAGRAPH;
    }


    /**
     * Skip everything in the body until the tag that ends this one at the same level.
     *
     * @param elem       Starting tag to handle
     * @param li         Position in document
     * @param removed    <c>true</c> if this is a remove (vs if false)
     * @return New (adjusted) position in base document.
     */
    private DocIterator skipRemovedBlock(BaseTag elem, DocIterator li, boolean removed) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException, TableForEachExpansionHandlerException {
        // Tag type 8 becomes the current tag, which turns on skipped-if handling for the elements
        // that follow.
        if (elem.getXmlType() == BaseTag.IF)
            currentTag = elem;

        // make sure the body has a paragraph to add to
        int levelIf = elem.getLevel();
        ElementPara endPara = runStack.currentState().getPrevPara();
        ElementChar endChar = runStack.currentState().getPrevChar();
        // An open body with no current element gets a paragraph and character marker so the
        // skipped content has somewhere to attach.
        if (body.isCurrentBodyFlag() && body.getCurrentListBody() == null) {
            body.mergeAdjacentTables();
            if (body.getLastElement() == null) {
                body.addElement(endPara.copy(1, 0));
                body.addElement(endChar.copy(1, 0));
            }
        }

        DocBody skipDoc = body.copyBody();
        try {
            ElementSection pptxSectionToReplace = null;
            ElementSection sectionToReplaceItWith = null;
            DocIterator sectionToReplaceStartIter = null;
            ElementSection sectionForIter = null;

            // a tag that ends a presentation textbox followed by a section is at the end of a slide
            boolean isEndOfSlide = false;
            // In a presentation an if that ends a textbox followed by a section is the end of a
            // slide; slide sections are then left alone.
            if (header.isPowerPointFormat() && elem instanceof IfTag) {
                if (elem.getNext() == null) {
                    ElementPara para = (ElementPara) elem.getParent();
                    if (para.getParent() instanceof ElementTextbox)
                        isEndOfSlide = (para.getParent().getNext() instanceof ElementSection);
                }
            }

            while (li.hasNext()) {
                Element tst = li.advance();
                BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();
                // The position of the last section seen is kept so it can be replaced in the body
                // later.
                if (li.peek() instanceof ElementSection)
                    sectionToReplaceStartIter = li.snapshot();

                if (xmlTag == null) {
                    // remember the last character and paragraph passed
                    switch (tst.getType()) {
                        case Element.TYPE_CHAR:
                            endChar = (ElementChar) tst;
                            break;
                        case Element.TYPE_PARA:
                            endPara = (ElementPara) tst;
                            break;
                    }

                    handleElementType(tst, li);

                    // Skipped cells are still copied to keep the table shape; a merged cell is
                    // marked and the row is flagged as changed.
                    if (tst instanceof ElementCell) {
                        ElementCell cellDelete = (ElementCell) tst;
                        skipDoc.addElement(copyCellWithParent(li, tst, true));
                        if (cellDelete.isMerged())
                            getIteratorState(li).markCell(cellDelete);

                        getIteratorState(li).dirty = true;
                        continue;
                    }

                    if (header.isPowerPointFormat() && tst instanceof ElementSectionEnd && ((ElementSectionEnd) tst).getSection().getPageBreak() == 1 && pptxSectionToReplace == null && !isEndOfSlide) {
                        // leaving a section
                        pptxSectionToReplace = ((ElementSectionEnd) tst).getSection();
                        skipDoc.addElement(pptxSectionToReplace.copy(1, 0));
                        continue;
                    }

                    if (tst instanceof ElementSection && ((ElementSection) tst).getPageBreak() == 1 && !isEndOfSlide) {
                        if (header.isWordFormat()) {
                            skipDoc.addElement(tst.duplicate(1, 0));
                        } else if (header.isPowerPointFormat() && sectionToReplaceItWith != null) {
                            skipDoc.addElement(sectionToReplaceItWith.copy(1, 0));
                        }
                        sectionToReplaceItWith = (ElementSection) tst;
                        continue;
                    }

                    // a paragraph end right at the start of the skipped block is not copied when removing
                    if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1)
                        continue;

                    skipDoc.addElement(tst.duplicate(1, 0));
                    continue;
                }

                if (header.isPowerPointFormat() && pptxSectionToReplace != null && sectionToReplaceItWith != null) {
                    // put back the section that was left
                    swapSection(pptxSectionToReplace, sectionToReplaceItWith);
                } else if (header.isWordFormat() && sectionToReplaceItWith != null) {
                    // replace the section only if nothing but conditional tags and characters precede the tag
                    // and nothing but empty paragraphs lie between its parent and a section.
                    Element prev = elem.getPrev();
                    // The parent is read before the walk, so prev must not be null here.
                    Element parent = prev.getParent();
                    boolean doReplace = true;
                    // The section is replaced only when every earlier sibling of the tag is an if,
                    // else, end-if or a character run.
                    while (prev != null && doReplace) {
                        if (isConditionalElement(prev))
                            prev = prev.getPrev();
                        else {
                            doReplace = false;
                            break;
                        }
                    }
                    Element parentPrev = parent.getPrev();
                    // Blank paragraphs before the parent are passed over; anything other than a
                    // section before them cancels the replacement.
                    while (parentPrev != null) {
                        if (parentPrev instanceof ElementPara && ((ElementPara) parentPrev).isEmptyOrChar()) {
                            parentPrev = parentPrev.getPrev();
                            continue;
                        }

                        if (!(parentPrev instanceof ElementSection))
                            doReplace = false;
                        break;
                    }

                    if (doReplace) {
                        boolean result = replaceSectionInBody(sectionToReplaceItWith, sectionToReplaceStartIter);
                        if (result) {
                            sectionToReplaceItWith = null;
                            sectionForIter = null;
                            sectionToReplaceStartIter = null;
                        }
                    } else {
                        // With no replacement, the saved position is dropped so a later tag does
                        // not reuse it.
                        sectionToReplaceStartIter = null;
                        sectionForIter = null;
                    }
                }

                switch (xmlTag.getXmlType()) {
                    case BaseTag.ELSE:
                        // ignore nested tags
                        if (xmlTag.getLevel() != levelIf)
                            continue;
                        currentTag = null;
                        pendingDepth = -1;
                        depth = -1;
                        runStack.pushTag(xmlTag, false);
                        finishSkippedSection(skipDoc, li, endPara, endChar, removed);
                        // take over the properties of the last paragraph passed
                        if (body.getLastElement() != null && body.getLastElement() instanceof ElementPara && endPara != null) {
                            ElementPara destPara = (ElementPara) body.getLastElement();
                            // A blank paragraph left at the end of the output takes the properties
                            // of the last paragraph skipped, so spacing after the removed block
                            // stays as in the template.
                            if (destPara.isEmptyOrChar() && !endPara.getParaProps().equals(destPara.getParaProps()))
                                destPara.getParaProps().copyFrom(endPara.getParaProps());
                        }
                        return li;
                    case BaseTag.END_FOREACH:
                    case BaseTag.END_IF:
                    case BaseTag.END_REPEAT:
                    case BaseTag.END_ROWEXPAND:
                    case BaseTag.END_COLUMNEXPAND:
                        // ignore nested tags
                        if (xmlTag.getLevel() != levelIf)
                            continue;
                        // For type 3 the if state is cleared and the field entry is popped only
                        // when it belongs to this level.
                        if (xmlTag.getXmlType() == BaseTag.END_IF) {
                            currentTag = null;
                            pendingDepth = -1;
                            depth = -1;
                            TagState ts = getDocumentState().topTag();
                            if (ts != null && ts.getTag().getLevel() == levelIf)
                                getDocumentState().removeTag();
                        }

                        // add what's been copied so far
                        finishSkippedSection(skipDoc, li, endPara, endChar, removed);
                        pushStartTag(elem);
                        // Output goes on one level above the tag that ended the skip.
                        levelMarker = xmlTag.getLevel() - 1;
                        // if we are nested in a paragraph, put in the missing paragraph end
                        if (li.recentElement(0) != null && body.getLastElement() == null) {
                            if (li.peek() instanceof ElementParaEnd)
                                body.setSkipNextPseudoEnd(true);
                            else {
                                body.addElement(endPara.copy(1, 0));// just paragraph marker
                                body.addElement(endChar.copy(1, 0)); // just character marker
                            }
                        }
                        if (li.depth() > body.getDepth() && li.peek() instanceof ElementPsuedoEnd)
                            body.setSkipNextPseudoEnd(true);
                        return li;
                }
            }
        } finally {
            // The sub-body is always closed, even when the skip exits early or throws.
            skipDoc.resetBodies();
            if (body.hasAnyTable()) {
                int depth = body.indexOfTable(body.countTables());
                // nothing left in the table row at this depth, so the row is no longer marked
                if (body.getColumnAt(depth) <= 0 && li.depth() > depth)
                    getIteratorState(li, depth).dirty = false;
            }
        }
        // The walk should always reach a matching end tag; running out of elements breaks that
        // rule.
        AssertException._assert(false); // should never get here
        return li;
    }


    private boolean isConditionalElement(Element elem) {
        if (elem instanceof IfTag || elem instanceof EndIfTag || elem instanceof ElseTag || elem instanceof ElementChar)
            return true;
        return false;
    }


    private void handleElementType(Element element, DocIterator li) {
        switch (element.getType()) {
            // Type 15 starts a new merge tracker on the iterator; type 18 clears the changed flag
            // of the current level.
            case Element.TYPE_TABLE:
                li.setData(new CellMergeTracker());
                break;
            case Element.TYPE_ROW_END:
                getIteratorState(li).dirty = false;
                break;
        }
    }


  private boolean isRowDeletionScope(final BaseTag tag)
  {
    // Row deletion applies when an end-for-each that deletes rows is inside a table and some
    // non-legacy for-each is on the tag stack; otherwise a pending delete set by an if tag
    // decides.
    if ( !EndForEachTag.isEndForEachTag( tag.getXmlType() ) )
    {
      return false;
    }
    final EndForEachTag endForEachTag = (EndForEachTag) tag;
    if ( endForEachTag.isDeleteRow() && body.hasAnyTable() )
    {
      for ( final DocumentPosition.TagEntry tagPosition : getPosition().getTagStack() )
      {
        final BaseTag tagInScope = tagPosition.getTag();
        if ( ForEachTag.isForEachTag( tagInScope.getXmlType() ) )
        {
          ForEachTag forEachTagInScope = (ForEachTag) tagInScope;
          if ( !forEachTagInScope.isLegacy() )
          {
            return true;
          }
        }
      }
    }
    return deleteRowPending;
  }


  private void pushStartTag(final BaseTag startTag)
  {
    // Only an if tag that deletes rows inside a table marks a row deletion as pending.
    if ((startTag instanceof IfTag) && ((IfTag) startTag).isDeleteRow() && body.hasAnyTable()) {
      deleteRowPending = true;
    }
  }


  private BaseTag skipToEndTag(BaseTag elem, DocIterator li, boolean removed)
          throws DataSourceException, TagException,
          OutputLimitationException, TemplateParseException, IOException, InvalidImportException, TableForEachExpansionHandlerException {
    // The block ends at the first end tag with the same level as the tag that started it; end tags
    // of nested blocks at other levels are passed over.
    int levelIf = elem.getLevel();
    ElementPara endPara = runStack.currentState().getPrevPara();
    ElementChar endChar = runStack.currentState().getPrevChar();
    // capture all the skipped text.
    DocBody skipDoc = body.copyBody();
    // When the starting tag is not itself a switch, the enclosing switch is taken from the parent
    // state on the run stack, so a non-switch tag here needs a parent state that holds a SwitchTag
    // or the cast fails.
    SwitchTag switchTag = elem instanceof SwitchTag ? (SwitchTag) elem : (SwitchTag) runStack.topTag().getTag();
    try {
      while (li.hasNext()) {
        Element tst = li.advance();
        BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
        if ( tst instanceof IElementWithTag )
        {
          xmlTag = ((IElementWithTag) tst).getTag();
        }

        if (xmlTag == null) {
          switch (tst.getType()) {
            case Element.TYPE_CHAR:
              endChar = (ElementChar) tst;
              break;
            case Element.TYPE_PARA:
              endPara = (ElementPara) tst;
              break;
            default:
              break;
          }

          if ( tst instanceof ElementCell ) {
            // Cells are copied along with their parent row and table so the captured content keeps
            // a valid table structure.
            skipDoc.addElement( copyCellWithParent(li, tst, true) );
            continue;
          } 
          
          // When the block is removed, paragraph ends at the top level of the captured content are
          // dropped, so the removed block leaves no empty paragraph behind.
          if ( tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1 )
          {
            continue;
          }

          skipDoc.addElement(tst.duplicate(1, 0));
          continue;
        }

        switch (xmlTag.getXmlType()) {
          case BaseTag.END_SWITCH: {
            if (xmlTag.getLevel() != levelIf)
              continue;

            // restore the enclosing switch from its tag state.
            TagState tagState = runStack.findState(BaseTag.SWITCH);
            if (tagState != null) {
              currentSwitch = (SwitchTag) tagState.getTag();
            }
            
            finishSkippedSection( skipDoc, li, endPara, endChar, removed );

            return xmlTag;
          }
          case BaseTag.CASE: {
            if (xmlTag.getLevel() != levelIf)
              continue;

            finishSkippedSection( skipDoc, li, endPara, endChar, removed );

            return xmlTag;
          }
          default:
            continue;
        }
      }
    } finally {
      skipDoc.resetBodies();
    }

    // Reaching the end of the template without a matching end tag breaks the invariant that every
    // block is closed.
    AssertException._assert( false );
    return null;
  }


  /**
   * Writes the content captured while skipping a block into the output body and closes off the open
   * paragraph, row and table structure around it.
   * @param skipDoc the skipped content
   * @param li the template iterator
   * @param endPara the last paragraph seen
   * @param endChar the last character run seen
   * @param removed true if the skipped block is removed
   */
  void finishSkippedSection( DocBody skipDoc, final DocIterator li,
                             ElementPara endPara, ElementChar endChar, boolean removed )
          throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {

    assert( skipDoc != null );

    // The captured content must be closed before its table depth is read, because every later step
    // compares depths with it.
    skipDoc.restoreBody();
    // Whether the output was inside a table is read before its depth is changed, so the
    // row-property copy below sees the depth from before the skip.
    boolean destInTable = body.countTables() > 0;
    // bring the output to the table depth of the skipped content.
    fixMergedRowDepth( body, skipDoc, li );

    // nothing more to do at the end of the template.
    if ( !li.hasNext() ) {
      return;
    }

    Element endElem = body.findTopElement();
    Element nextElem = li.peek();
    if (endElem == null) {
      if (nextElem instanceof ElementPsuedoEnd) {
        body.setSkipNextPseudoEnd(true);
      }
      return;
    }
    boolean setSkipNext = false;

    if (nextElem instanceof ElementPsuedoEnd) {
      // A pseudo end only marks the end of the current frame, so the element that really follows
      // is read from the enclosing frame, two frames from the top of the stack.
      nextElem = li.iteratorAt(li.depth() - 2).peekNext();
      setSkipNext = true;
    }
    AssertException._assert(endElem.getType() != Element.TYPE_ROW);

    if (nextElem == null)
      return;

    if (endElem.getType() == Element.TYPE_TABLE) {
      ElementTable endTable = (ElementTable) endElem;
      for (int rowIndex = 0; rowIndex < endTable.getRowCount(); ++rowIndex) {
        final ElementRow endTableRow = endTable.getRow(rowIndex);
        for (int cellIndex = 0; cellIndex < endTableRow.getCellCount(); ++cellIndex) {
          final ElementCell endTableCell = endTableRow.getCell(cellIndex);
          // Rows left from this one to the end of the table, including this one; with 5 rows and
          // the cell in row 3 (index 2), 3 rows remain, so a merge of 4 is cut to 3.
          int numVertMerged = endTable.getRowCount() - rowIndex;
          // limit vertical merges to the rows that remain in the table.
          if ( endTableCell.isVertMergeStart() && endTableCell.getVertMergeSpan() >= numVertMerged ) {

            // A merge that spans one row or fewer is no merge, so it is cleared instead of being
            // set to 1.
            if (numVertMerged <= 1)
              endTableCell.clearVertMerge();
            else {
              endTableCell.setVertMergeSpan( numVertMerged );
            }
          }
        }
      }

      // When a table is followed by something other than a table, section or paragraph, a
      // paragraph and character run are opened so the following content does not land straight
      // after the table.
      if (nextElem.getType() != Element.TYPE_TABLE && nextElem.getType() != Element.TYPE_CELL_END && nextElem.getType() != Element.TYPE_PARA) {
        processElement(li, endPara.copy(3, 0), false);
        processElement(li, endChar.copy(3, 0), false);
      }
    }

    // An empty cell left open two levels down is popped and reset when the block is kept, so the
    // content continues in that cell and not in a new run.
    if (!removed && endElem.getType() == Element.TYPE_CHAR && body.isBodyFlagAt(body.getDepth() - 2) && body.getCellAt(body.getDepth() - 2).isEmpty(true)) {
      body.mergeAdjacentTables();
      body.getCurrentCell().clearBody();
      endElem = body.getCurrentCell();
      AssertException._assert(endElem.getType() == Element.TYPE_CELL);
    }

    if (endElem.getType() == Element.TYPE_CELL) {
      ElementCell endCell = (ElementCell) endElem;

      assert( skipDoc.countTables() > 0 );
      int skipTableIndex = skipDoc.indexOfTable( skipDoc.countTables() );
      boolean skipDocHasRows = skipDoc.getTableAt(skipTableIndex).hasRows();
      // While the header is unlocked the whole cell is copied from the template, or from the
      // captured content when the template iterator no longer holds that table.
      if (!header.isExcelFormat() && skipDocHasRows) {
        final boolean li_hasThisTable = li.depth() > skipTableIndex && li.tableAt(skipTableIndex) != null;
        final ElementCell cellSrc = li_hasThisTable ? li.cellAt(skipTableIndex) : skipDoc.getCellAt(skipTableIndex);
        endCell.copyFrom( cellSrc, false, true );
      } else if ( skipDocHasRows ) {
        // take the cell properties from the skipped cell, keeping the current width.
        ElementCell cellSrc = skipDoc.getCellAt(skipTableIndex);
        if ( !endCell.getProps().equals( cellSrc.getProps() ) )
        {
          // The width is saved before the copy and written back after it, so the copied properties
          // never change the width of the output cell.
          int width = endCell.getProps().getWidthSpec().getWidth();
          char widthUnits = endCell.getProps().getWidthSpec().getType();
          int widthTwips = endCell.getProps().getTwipsWidth();
          endCell.getProps().copyFrom( cellSrc.getProps() );
          endCell.getProps().setWidthSpec( Character.valueOf( widthUnits ), Integer.valueOf( width ) );
          endCell.getProps().setTwipsWidth( widthTwips );
          endCell.inheritCfRules( cellSrc );
        }
      }

      final ElementTable destBodyTable = body.getCurrentTable();
      final ElementRow destBodyRow = destBodyTable.getLastRow();
      // only bring over the row props if this is the only cell of the row.
      if ( destInTable && destBodyRow.getCellCount() == 1 && skipDocHasRows )
      {
        destBodyRow.copyFrom( skipDoc.getRowAt(skipTableIndex), false, false );

        if ( destBodyTable.getRowCount() == 1 )
        {
          destBodyTable.copyFrom( skipDoc.getTableAt( skipTableIndex ), false );
        }
      }

      if (nextElem == null || nextElem.getType() != Element.TYPE_PARA) {
        processElement(li, endPara.copy(1, 0), false);
        processElement(li, endChar.copy(1, 0), false);
        endElem = body.findTopElement();
      }

      // The merged output cell is registered so later rows of the same template cell can be merged
      // with it.
      if ( endCell.isVertMergeStart() ) {
        recordVerticalMergeCell( endCell, li );
      }
    }

    if (endElem instanceof ElementChar) {
      if (!endElem.equals(endChar))
        processElement(li, endChar.copy(3, 0), false);
    } else if (endElem.getType() == Element.TYPE_PARA || endElem.getType() == Element.TYPE_TABLE) {
    } else if (runStack.currentState().getPrevChar().equals(endChar)) {
    } else if (body.getCurrentBody() instanceof ElementPara) {
      processElement(li, endChar.copy(3, 0), false);
    }

    if ( setSkipNext && body.getCurrentBody() == null )
    {
      body.setSkipNextPseudoEnd( true );
    }

    // If the template is still inside a paragraph, the output paragraph is reopened, or a new one
    // opened, so the text after the block continues in the same paragraph.
    if ( li.currentBody() instanceof ElementPara && !(nextElem instanceof ElementParaEnd) && body.getCurrentBody() == null) {
      if ( body.findTopElement() instanceof ElementPara )
      {
        body.appendElement( body.findTopElement() );
        body.setSkipNextPseudoEnd( false );
      }
      else if ( !(body.findTopElement() instanceof ElementTable) && !li.inTable() && !(nextElem instanceof ElementPara) )
      {
        int propsMode = 3;
        int bodyMode = 0;
        body.addElement(endPara.copy(propsMode, bodyMode));
        body.addElement(endChar.copy(propsMode, bodyMode));

        body.setSkipNextPseudoEnd(false);
      }
    }
  }


  /**
   * Records a vertically merged output cell in the merge state of the template table it came from.
   * @param cell the vertically merged output cell
   * @param li the template iterator
   */
  private void recordVerticalMergeCell( ElementCell cell, DocIterator li )
  {
    assert( cell.isVertMergeStart() ) : cell;
    int tableDepth = li.tableCount();
    assert( tableDepth > 0 ) : tableDepth;
    int tableIndex = li.tableLevel( tableDepth );
    int rowInd = li.rowIndexAt( tableIndex );
    int cellInd = li.cellIndexAt( tableIndex );
    ElementTable table = li.tableAt( tableIndex );
    assert( table != null ) : tableIndex;
    ElementRow row = table.getRow( rowInd );
    assert( row != null ) : rowInd;
    ElementCell srcCell = row.getCell( cellInd );
    assert( srcCell != null ) : cellInd;
    int refId = srcCell.getReferenceId();
    final CellMergeTracker vmInfo = getIteratorState( li, tableIndex );
    // The template cell must already be registered in the merge state of its table; this replaces
    // the entry with the output cell.
    assert( vmInfo.tableCells.containsKey( refId ) );
    vmInfo.tableCells.put( refId, cell );
  }


  /**
   * Brings the table depth of start to that of match, re-opening the tables, rows and cells of the
   * template where the skipped content ended inside a nested row.
   * @param start the output body
   * @param match the skipped content
   * @param li the template iterator
   */
  private void fixMergedRowDepth( DocBody start, DocBody match, DocIterator li )
  {
    // Depth is first trimmed down, then raised by re-opening the template's last row when it
    // matches the captured row, and finally padded with fresh copies of the template's table, row
    // and cell.
    trimToDepth( start, match.countTables() );
    while ( start.countTables() < match.countTables() )
    {
      Element elem = start.findTopElement();
      if ( elem == null )
      {
        DebugException2.breakIfDebug();
        break;
      }

      if ( elem instanceof ElementChar ) {
        ListBody body_ = start.getListBodyAt( start.getDepth() - 2 );
        // An empty paragraph that follows a table is removed, so the table itself becomes the end
        // element and its row can be reopened.
        if ( body_.size() < 2 ) break;
        if ( !( body_.getLast() instanceof ElementPara) ) {
          DebugException2.breakIfDebug();
          break;
        }
        elem = body_.get( body_.size() - 2 );
        if ( !(elem instanceof ElementTable) ) break;
        if ( !( (ElementPara) body_.getLast() ).isEmptyOrChar() ) {
          DebugException2.breakIf(!start.hasAnyTable());
          break;
        }
        start.mergeAdjacentTables();
        start.getLastElement();
      }

      if ( elem.getType() != Element.TYPE_TABLE ) break;
      ElementTable table = (ElementTable) elem;

      if ( !table.hasRows() ) break;
      ElementRow row = table.getLastRow();

      int depth = match.countTables();
      int index = match.indexOfTable( depth );
      if ( !match.getTableAt( index ).hasRows() ) break;
      // The last output row is reopened only when it is the same row the captured content ended
      // in; otherwise the loop stops and padding adds new structure instead.
      if ( !match.getRowAt( index ).equals( row ) ) break;

      {
        start.addTable( table );
        int tableDepth = li.tableCount();
        int targetTableIndex = li.tableLevel( tableDepth );
        ElementRow startRow = li.rowAt( targetTableIndex );
        start.addElement( startRow.copyRow( 3, 0 ) );
        ElementCell cell = startRow.getCell( 0 );
        ElementCell newCell = copyCellWithParent( li, cell, true );
        start.addElement( newCell );
      }

      DebugException2.breakIf(start.findTopElement().getType() != Element.TYPE_TABLE);
    }

    padAdjusteeToDepth( start, match, li );
  }


  /**
   * Opens the template's tables, rows and cells in adjustee until it reaches the table depth of desired.
   * @param adjustee the body to deepen
   * @param desired the body whose table depth is wanted
   * @param li Current template token.
   */
  private void padAdjusteeToDepth( DocBody adjustee, DocBody desired, DocIterator li )
  {
    while ( adjustee.countTables() < desired.countTables() )
    {
      if ( adjustee.getCurrentBody() != null ) {
        adjustee.mergeAdjacentTables();
      }

      // A cell whose only content is an empty paragraph is emptied before a nested table is added,
      // so no blank line is left above the table.
      Element mostRecentElem = body.getCurrentListBody().getMostRecent();
      if ( mostRecentElem != null && mostRecentElem instanceof ElementPara )
      {
        ElementPara para = (ElementPara) mostRecentElem;
        if ( para.getParent() instanceof ElementCell && ((ElementCell) para.getParent()).getBody().size() == 1 ) {
          ElementCell cell = (ElementCell) para.getParent();
          if ( cell.getBody().getFirst() instanceof ElementPara && para.isEmptyOrChar() ) {
            cell.getBody().clear(); // remove the cell's only, empty paragraph.
          }
        }
      }

      // copy the start of the template's table, row and cell.
      int depth = li.tableLevel(adjustee.countTables() + 1);
      adjustee.addElement((Element) li.tableAt(depth).copy(3, 0));
      adjustee.addElement(li.rowAt(depth).copyRow(3, 0));

      ElementCell cell = li.cellAt(depth);
      adjustee.addElement(copyCellWithParent(li, cell, true));

      // finish with the last paragraph of the cell and its last character run.
      ListIterator liCell = cell.getBody().listIterator( cell.getBody().size() );
      boolean addedPara = false;
      // Only the last paragraph of the template cell and its last character run are added; the
      // assertion requires that paragraph to hold a character run.
      while ( liCell.hasPrevious() && !addedPara ) {
        Element elem = (Element) liCell.previous();
        switch ( elem.getType() ) {
          case Element.TYPE_PARA:
            adjustee.addElement( elem.duplicate( 3, 0 ) );
            ListIterator liBody = ((ElementPara) elem).getListBody().listIterator( ((ElementPara) elem).getListBody().size() );
            boolean foundChar = false;
            while ( liBody.hasPrevious() ) {
              Element elemBody = (Element) liBody.previous();
              if ( elemBody instanceof ElementChar ) {
                adjustee.addElement( elemBody.duplicate( 3, 0 ) );
                foundChar = true;
                break;
              }
            }
            AssertException._assert( foundChar );
            addedPara = true;
            break;
          default:
            break;
        }
      }
    }
  }


  private static void trimToDepth( DocBody adjustee, int desiredDepth )
  {
    // An open paragraph or run is closed first so the pops below close tables, rows and cells.
    if ( adjustee.countTables() > desiredDepth && adjustee.getCurrentBody() != null )
    {
      adjustee.mergeAdjacentTables();
    }

    while ( adjustee.countTables() > desiredDepth )
    {
      ElementTable table = adjustee.getCurrentTable();
      if ( table == null ) {
        DebugException2.breakIfDebug();
        return;
      }

      ElementRow row = table.getLastRow();
      // A trailing empty cell is dropped, and a row left with no cells is dropped as well.
      if ( row.getLastCell().isEmpty( true ) )
      {
        row.removeCells( row.getCellCount() - 1, 1 );
      }
      if ( row.getCellCount() == 0 )
      {
        table.removeRows( table.getRowCount() - 1, 1 );
      }
      else
      {
        // record the width and number of columns left after the row's cells.
        if ( table.getRowCount() > 1 )
        {
          int ind;
          int cellWidth = 0;
          for ( ind = 0; ind < row.getCellCount(); ++ind ) cellWidth += row.getCell( ind ).getProps().getTwipsWidth();
          // Width after is the table width less the widths of the remaining cells, never below
          // zero; with a table of 9000 twips and cells of 6000, it is 3000.
          int twipsAfter = table.getProps().getTwipsWidth() - cellWidth;
          row.getRowProps().setTwipsAfter( Math.max( twipsAfter, 0 ) );

          int numCells = 0;
          // Columns are counted until the cell widths are used up; what is left over gives the
          // number of cells after; with columns 3000, 3000 and 3000 and cells totalling 6000, 2
          // columns are used and 1 is after.
          for ( ind = 0; ind < table.getColumnCount() && cellWidth > 0; ++ind )
          {
            cellWidth -= table.getColumnWidth( ind ).getColumnWidth();
            numCells += 1;
          }
          row.getRowProps().setGridAfter( table.getColumnCount() - numCells );
        }
      }

      adjustee.mergeAdjacentTables();

      if ( table.getRowCount() == 0 ) {
        ListBody body = adjustee.getCurrentListBody();
        // A table left with no rows is removed from the output, and the element before it is
        // reopened only at the target depth.
        if ( body.getLast().getType() == Element.TYPE_TABLE && ((ElementTable) body.getLast()).getRowCount() == 0 ) {
          body.removeLast();

          if ( body.size() > 0 ) {
            // the empty table is removed even when the depth does not match.
            if ( adjustee.countTables() == desiredDepth ) {
              adjustee.appendElement( body.getLast() );
              adjustee.setSkipNextPseudoEnd(false);
            }
          }
        }
      }
    }
  }


  private static boolean isWordDocExtension(String ext) {
    if (ext == null || ext.length() == 0)
      return false;
    for (String extDoc : WORD_EXTENSIONS)
      if (ext.compareToIgnoreCase(extDoc) == 0)
        return true;
    return false;
  }


  private static boolean isImageExtension(String ext) {
    if (ext == null || ext.length() == 0)
      return false;
    for (String extDoc : IMAGE_EXTENSIONS)
      if (ext.compareToIgnoreCase(extDoc) == 0)
        return true;
    return false;
  }


  /**
   * Import a template.
   * @param template Current template being processed.
   * @param filename Filename of the file.
   * @param data The stream that is the file as input.
   * @param stripMode "mode" attribute of the import element.
   * @param sectionWhere Section specified by the "where" attribute of the import element
   * @param encoding The encoding of the file.
   * @param useChildStyles "useChildStyles" attribute of the import element
   * @param useParentFormat "useParentFormat" attribute of the import element
   * @param fromTag Is this an import tag vs strip tag
   * @param inline "inline" attribute of the import element
   * @param templateImportUtils Utilities for the import tag.
   */
  private DocIterator importTemplate( DocIterator template, String filename, InputStream data, ImportTag.StripMode stripMode,
                              String sectionWhere, String encoding, boolean useChildStyles,
                              boolean useParentFormat, boolean fromTag,
                              boolean inline, StyleMerger templateImportUtils, String maintainParentHeaders )
    throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException
  {
    ++phoneHomeStats.numTemplateImports;
    return new DocumentImporter( this ).importTemplate( template, data, encoding, 
                                                        stripMode, sectionWhere, filename, useChildStyles, useParentFormat, fromTag, inline,
                                                        templateImportUtils, "none".equals(maintainParentHeaders));
    
  }


  /**
   * Replace the section being processed with the new section and process the new section's contents.
   * @param sectionToReplaceItWith
   * @param sectionIter
   * @return true if the section being processed was found
   */
  private boolean replaceSectionInBody(ElementSection sectionToReplaceItWith, DocIterator sectionIter) {
    ListBody lb = document.getBody();
    Element mostRecent = lb.getMostRecent();
    boolean replaced = false;

    for (int i = lb.size() - 1; i >= 0; i--) {
      Element currentEl = lb.get(i);
      List<Element> addBackElements = new ArrayList<Element>();
      // The elements after the replaced section are detached and added back after the new section
      // has been processed, so the new content goes in at the position of the old section.
      if (currentSection == currentEl) {
        // take out the elements after the section to add them back afterwards.
        for (int j = i + 1; j < lb.size(); j++) {
          addBackElements.add(lb.removeAt( j ));
        }
        lb.removeAt( i );
        
        //restart processing at replaced section
        processSectionContents(sectionIter, sectionToReplaceItWith);
        lb.addAll( addBackElements );
        lb.setMostRecent( mostRecent );
        replaced = true;
        if (currentSection == currentEl) {
          currentSection = sectionToReplaceItWith;
        }
        
        break;
      }
    }
    return replaced;
  }


  private void processSectionContents(DocIterator sectionIter, ElementSection sectionToReplaceItWith) {
    // The output is popped back to its top level before processing starts in the replacement
    // section.
    while ( body.getDepth() > 1 )
    {
      body.mergeAdjacentTables();
    }

    final Element terminatingElem = sectionIter.peek();

    try {
      sectionIter.reset( sectionToReplaceItWith );

      while ( sectionIter.hasNext() ) {
        Element elem = sectionIter.advance();
        if ( errorHandler.isVerifyOn() ) {
          errorHandler.verify( elem );
        }
        sectionIter = elem.accept( this, sectionIter, 0 );

        // if we have reached the end, quit.
        if ( sectionIter.peek() == terminatingElem ) {
          break;
        }
      }

    } catch (Exception ie) {
      LOG.error("Error processing section for insert", ie );
    }
  }


  /**
   * Replace the last section whose name matches sectionToReplace with the replacement.
   * @param sectionToReplace
   * @param replacement
   */
  private void swapSection(ElementSection sectionToReplace, ElementSection replacement) {
    ListBody lb = document.getBody();
    Element mostRecent = lb.getMostRecent();
    for (int i = lb.size() - 1; i >= 0; i--) {
      Element currentEl = lb.get(i);
      // replace only if both names (values) match.
      if (!(currentEl instanceof ElementSection))
        continue;
      // Sections are matched by name value from the end of the list, so only the last section with
      // that name is replaced.
      if (!sectionToReplace.getSectionName().getValue().equals(((ElementSection) currentEl).getSectionName().getValue()))
        continue;

      lb.removeAt( i );
      lb.insertAt( i, replacement );
      lb.setMostRecent( mostRecent );
      if (currentSection == currentEl) {
        currentSection = replacement;
      }
      break;
    }
  }


  /**
   * Checks if the If tag is preceded by a ForEach tag, skipping character runs in between.
   * @param tag
   * @return True if a ForEach tag precedes the If tag.
   */
  private boolean isPrecededByForEach(IfTag tag) {
    Element prev = tag.getPrev();
    // Character runs between the tags are skipped, so formatting runs do not hide a directly
    // preceding tag.
    while ( prev != null ) {
      if ( prev instanceof ElementChar ) {
        prev = prev.getPrev();
      } else {
        if ( prev instanceof ForEachTag ) {
          return true;
        }
        else {
          return false;
        }
      }
    }
    return false;
  }


  /**
   * This will check if the EndForEach tag is preceded by an EndIf tag, skipping character runs in between.
   * @param tag
   * @return True if the EndForEach tag follows an EndIf tag.
   */
  private boolean isPrecededByEndIf( EndForEachTag tag ) {
    Element prev = tag.getPrev();
    while ( prev != null ) {
      if ( prev instanceof ElementChar ) {
        prev = prev.getPrev();
      } else {
        return  ( prev instanceof EndIfTag ) ;
      }
    }
    return false;
  }


  private DataSourceProvider getDataSource(String name) throws DataSourceException {
    DataSourceProvider provider = dataSourceProviders.get( name );
    if ( provider != null) {
      return provider;
    }
    // An empty name selects the first provider in the map; this needs at least one provider to be
    // present.
    if ( name.length() == 0) {
      provider = dataSourceProviders.values().iterator().next();
      return provider;
    }
    DataSourceException exception = new DataSourceException( String.format( "Data source name '%s' does not exist.", name ), 0 );
    exception.setProperties(getCurrentTag());
    throw exception;
  }

  
  
  public ReportProperties cleanupTags() {
    return properties;
  }


  @Override
  public DocBody getBody()
  {
    return body;
  }


  @Override
  public Document getDocument()
  {
    return document;
  }


  @Override
  public DocHeader getHeader()
  {
    return header;
  }


  @Override
  public ProcessReport getReport()
  {
    return getProcessReport();
  }


  @Override
  public Locale getLocale()
  {
    return locale;
  }


  @Override
  public void onBeforeProcess()
  {
    expansionCount += 1;
  }


  @Override
  public void onAfterProcess()
  {
    expansionCount -= 1;
  }


  @Override
  public DocumentPosition getPosition()
  {
    return currentPosition;
  }


  @Override
  public BaseTag getCurrentTag()
  {
    return currentTag;
  }


  @Override
  public String[] getListNames( final boolean useMainList )
  {
    // Without the main list the most recent list in nestedImportInfos is used, so that list must not be
    // empty.
    List listImports = useMainList ? importInfos : nestedImportInfos.get( nestedImportInfos.size() - 1 );
    String[] importStack = new String[listImports.size()];
    for ( int ind = 0; ind < listImports.size(); ++ind )
    {
      importStack[ind] = ( (ImportInfo) listImports.get( ind ) ).getFilename();
    }

    return importStack;
  }


  @Override
  public int getRowDepth()
  {
    return levelMarker;
  }


  @Override
  public ElementStateStack getDocumentState()
  {
    return runStack;
  }


  @Override
  public void acceptValue( final ReportProcessor.ReportValue value )
  {
    removeMode = RemoveMode.valueOf( value.name() );
  }


  /**
   * Copies the formatting of the current table cell into a pending empty cell of the output table when the
   * destination row matches.
   * @param currentRow
   * @param currentColumn
   * @param destCurrentRow
   * @param tableData
   */
  private void applySkippedCell( final int currentRow, final int currentColumn, final int destCurrentRow,
                                       final TableGrid tableData )
  {
    pendingTag = null;

    // The pending cell is only filled when the destination row is the recorded one; in every case
    // the pending state is reset to -1 afterwards.
    if ( pendingDepth >= 0 && depth >= 0 && destCurrentRow == depth )
    {
      ElementCell skippedStartCell = body.getCurrentTable().getRow( depth ).getCell( pendingDepth );
      // Formatting is copied only into a cell that is still empty, so a cell with content keeps
      // its own look.
      if ( skippedStartCell.isEmpty( true ) )
      {
        ElementCell currentCell = tableData.cells[currentRow][currentColumn].cell;
        skippedStartCell.getProps().copyFrom( currentCell.getProps() );
        skippedStartCell.inheritCfRules( currentCell );
      }
    }

    pendingDepth = -1;
    depth = -1;
  }




    /**
     * Return true if this CaseTag matches this switch value.
     *
     * @param searchedTag   The searched CASE tag in the table.
     * @param switchResult  The switch value we're looking for.
     * @return true for match.
     * @throws DataSourceException if the data source fails to evaluate the case.
     * @throws TagException if the case tag is invalid.
     */
    private boolean matchCase(CaseTag searchedTag, Object switchResult) throws DataSourceException, TagException {
        return matchCase(searchedTag, switchResult, null);
    }


    /**
     * Return true if this CaseTag matches this switch value.
     *
     * @param searchedTag   The searched CASE tag in the table.
     * @param switchResult  The switch value we're looking for.
     * @param foundSwitch   Optional switch tag value that defines the input data source
     * @return true for match.
     * @throws DataSourceException if the data source fails to evaluate the case.
     * @throws TagException if the case tag is invalid.
     */
    private boolean matchCase(CaseTag searchedTag, Object switchResult, SwitchTag foundSwitch) throws DataSourceException, TagException
    {
        String isDefault = searchedTag.getAttribute("defaultCase");
        // A case flagged defaultCase as "true", "on" or "yes" (any letter case) matches every
        // switch value without evaluating its data source.
        if (isDefault != null  &&  !isDefault.equals("")  &&  (isDefault.toLowerCase().equals("true") || isDefault.toLowerCase().equals("on") || isDefault.toLowerCase().equals("yes")))
            return true;
        Object caseResult;
        try {
            MacroState matchCtx = acquireMacroState();
            // The switch's data source wins over the case's own, so cases inside a switch are
            // evaluated against the source the switch names.
            caseResult = dataContext.findNode(foundSwitch != null ? foundSwitch.getDatasource() : searchedTag.getDatasource()).getCase(searchedTag, dataContext.nodesArray(),
                    locale, matchCtx);
            // The macro state is released only on success; when getCase throws, the acquired state
            // is not handed back.
            releaseMacroState(matchCtx);
        }
        catch (DataSourceException | TagException dse) {
            LOG.error("processSwitch", dse);
            throw dse;
        }
        // Same-class values compare with equals, so an Integer 1 against a Long 1 falls through to
        // the truth test below instead of comparing as equal.
        if (switchResult != null  &&  caseResult != null  &&  switchResult.getClass() == caseResult.getClass())
            return switchResult.equals(caseResult);
        // When the types differ or either side is null, the case is judged on its own truth: a
        // true Boolean, a nonzero integer part of a Number, or any value whose text is not "false"
        // or "0" matches. So a case yielding 0.5 as a Double fails the Number test (intValue is 0)
        // but still matches through its text "0.5".
        if (caseResult != null  &&  ((caseResult instanceof Boolean  &&  (Boolean)caseResult)  ||  (caseResult instanceof Number  &&  ((Number)caseResult).intValue() != 0)  ||
                (!caseResult.toString().toLowerCase().equals("false") && !caseResult.toString().toLowerCase().equals("0"))))
            return true;
        return false;
    }
}
