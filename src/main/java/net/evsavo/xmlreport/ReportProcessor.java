package net.evsavo.xmlreport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedDeque;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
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
import com.itextpdf.text.BadElementException;
import net.evsavo.chart.ChartPart;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartXmlSupport;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.chartml.ChartSheetBuilder;
import net.evsavo.chart.chartml.chartparts.ChartTitles;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.debug.DebugException;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.debug.IDebugHandler;
import net.evsavo.document.AssertDocBody;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableBody;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementImportEnd;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.HexCodec;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.LocaleSymbols;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.DrawingMLGraphics;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.ArrayChecks;
import net.evsavo.util.AssertException;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.LocaleHelper;
import net.evsavo.util.LocaleParser;
import net.evsavo.util.Pair;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils;
import net.evsavo.util.ValueFormatter;
import net.evsavo.util.XmlEscaper;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.util.state.StateHolder;
import net.evsavo.util.whitespace.WhitespaceMode;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.MergeTracker;
import net.evsavo.xmlreport.context.ParseState;
import net.evsavo.xmlreport.context.SpreadsheetState;
import net.evsavo.xmlreport.context.StyleMerger;
import net.evsavo.xmlreport.context.TableChecks;
import net.evsavo.xmlreport.context.TagStack;
import net.evsavo.xmlreport.context.TagState;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.layout.PageBreakSplitter;
import net.evsavo.xmlreport.spreadsheet.conditional.FormatProcessor;
import net.evsavo.xmlreport.xsnv.cellgrid.CellGridIterator;
import net.evsavo.xmlreport.xsnv.cellgrid.CellGridRowIterator;
import net.evsavo.xmlreport.xsnv.cellgrid.CellTarget;
import net.evsavo.xmlreport.xsnv.cellgrid.DestinationCursor;
import net.evsavo.xmlreport.xsnv.cellgrid.TableGrid;
import net.evsavo.xmlreport.xsnv.cellgrid.TagPosition;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The (internal to the library) class that generates a report using an existing template and an existing data source.
 */
public class ReportProcessor implements ProcessorContext {

    /**
     * vertical cell merging info.
     */
    private static class VerticalMerge {
        ElementCell cell;
        int rowIndex;

        public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
            this.cell = firstVertParent;
            this.rowIndex = firstVertRowIndex;
        }

        /**
         * return true if we have a cell we are tracking for vertical merging.
         * @return true if we have a cell we are tracking for vertical merging.
         */
        public boolean hasCell() {
            return cell != null;
        }

        /**
         * clear stored cell.
         */
        public void release() {
            // A vertical merge spanning fewer than two rows merges nothing, so its merge marking
            // is cleared on release.
            if (cell != null) {
                if (cell.getVertMergeSpan() < 2)
                    cell.clearVertMerge();
            }
            cell = null;
        }
    }

    /**
     * table start/ending cell idexes.
     */
    private static class TableRange {
        private int startIndex = -1;
        private int endIndex = -1;

        /**
         * Both indexes stay -1 when the body is not inside a table.
         */
        public TableRange(DocBody body) {
            ElementTable table = body.findTable();
            if (table != null) {
                int level = table.getNestLevel();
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

    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar character = null;
    }

	public enum LinkState {
		LINK_NONE, LINK_GOOD, LINK_EMPTY;

		/** Returns a copy of the values. */
		public static LinkState[] copyValues() {
			return values().clone();
		}

		/** Returns an enum value by its name. */
		public static LinkState fromName(String name) {
			return Enum.valueOf(LinkState.class, name);
		}
	}


    /** helper class to calculate vertical merge spans */
    private static class CellMapHolder {
        private Map<Integer, ElementCell> firstCellsById = new Hashtable<Integer, ElementCell>();
        private Map<Integer, ElementCell> pendingCells = new HashMap<Integer, ElementCell>();
        private boolean changed;

        private void visitCell(ElementCell cell) {
            changed = true;
            if (!cell.isMerged())
                return;

            if (cell.isVertMergeStart()) {
                // A null value marks a merge start whose first follower is not known yet;
                // attachToSource relies on the key being present.
                pendingCells.put(cell.getReferenceId(), null);
                return;
            }

            ElementCell destFirst = firstCellsById.get(cell.getVertMergeParent().getReferenceId());
            if (destFirst != null)
                destFirst.setVertMergeSpan(destFirst.getVertMergeSpan() - 1);
            else
                net.evsavo.env.DebugException2.breakIfDebug();
        }

        private void attachToSource(int srcReferenceId, ElementCell destCell) {
            // destCell has a vertical merge parent and the key, srcReferenceId, is the first cell in the vertical merge:
            // link to first cell and increase span
            if (destCell.hasVertMergeParent() && pendingCells.containsKey(srcReferenceId)) {
                ElementCell first = pendingCells.get(srcReferenceId);
                if (first == null) {
                    // The first follower takes over as the top of the merge, and later followers
                    // link to it and raise its span.
                    pendingCells.put(srcReferenceId, destCell);
                    destCell.resetVertMerge();
                } else {
                    destCell.setVertMergeParent(first);
                    first.setVertMergeSpan(first.getVertMergeSpan() + 1);
                }
            }
        }

        private void forgetCell(ElementCell cell) {
            pendingCells.remove(cell.getReferenceId());
        }

        /**
         * goes through a table and finds and corrects vertical merges.<br>
         * Note: we do not check or correct horizontal merges.
         * @param table table to be checked
         */
        private void mergeVerticalCells(ElementTable table) {
            // With no rows there is no row 0 to size the column list from.
            if (table.getRowCount() == 0)
                return;
            // The capacity is only a hint; the list grows below whenever a row reaches past its
            // end.
            List<VerticalMerge> listCellInfo = new ArrayList<VerticalMerge>(table.getRow(0).getCellCount());
            for (int indexRow = 0; indexRow < table.getRowCount(); indexRow++) {
                ElementRow rowOn = table.getRow(indexRow);
                // Counting starts at the row's start column, so cells of an indented row line up
                // with the same columns in other rows.
                int columnOn = rowOn.getRowProps().getGridBefore();
                for (int indexCell = 0; indexCell < rowOn.getCellCount(); indexCell++) {
                    ElementCell cellOn = rowOn.getCell(indexCell);
                    // increase size of list if needed
                    for (int index = listCellInfo.size(); index < columnOn + cellOn.getColSpan(); index++)
                        listCellInfo.add(new VerticalMerge(null, 0));
                    VerticalMerge vmci = listCellInfo.get(columnOn);

                    if (cellOn.hasVertMergeParent()) {
                        // A continuation joins the open merge only if it has the same column span
                        // as the top cell; otherwise it becomes the top of a new merge.
                        if (vmci.hasCell() && (vmci.cell.getColSpan() == cellOn.getColSpan())) {
                            cellOn.setVertMergeParent(vmci.cell);
                            vmci.cell.setVertMergeSpan(vmci.cell.getVertMergeSpan() + 1);
                        } else {
                            // failed - release the previous merge and start a new one here
                            vmci.release();
                            cellOn.resetVertMerge();
                            listCellInfo.set(columnOn, new VerticalMerge(cellOn, indexRow));
                        }
                    } else if (cellOn.isVertMergeStart()) {
                        vmci.release();
                        // The top counts itself, so a span of 1 here becomes 2 once the first
                        // continuation below joins.
                        cellOn.setVertMergeSpan(1);
                        listCellInfo.set(columnOn, new VerticalMerge(cellOn, indexRow));
                    } else {
                        // A cell outside any merge ends whatever merge was open in its column.
                        vmci.release();
                    }

                    // deal with col spanning columns
                    for (int indexSubCol = 1; indexSubCol < cellOn.getColSpan(); indexSubCol++) {
                        VerticalMerge vmcei = listCellInfo.get(columnOn + indexSubCol);
                        vmcei.release();
                    }
                    columnOn += cellOn.getColSpan();
                }
            }
            // Merges still open after the last row are closed, which clears any that never reached
            // two rows.
            for (VerticalMerge vmci : listCellInfo)
                vmci.release();
        }
    }
	
	/** The logger object for this class. */
	private static final Log log = Log.getLogger(ReportProcessor.class);


	/**
	 * True if inline is on by default.
	 */
	private static boolean defaultInline = false;

	/**
	 * Filled on first use by findAccessProvider.
	 */
	private List<BaseAccessProvider> accessProviders = null;

	public enum ReportValue {
		REMOVE_NADA, REMOVE_NO, REMOVE_YES;

		/** Returns a copy of the values. */
		public static ReportValue[] copyValues() {
			return values().clone();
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

	/**
	 * When true at the last column of a grid row, that destination row is marked for removal; the
	 * flag is reset at every row end.
	 */
	private boolean deleteRowPending;
	/**
	 * Set while an end foreach may decide the row removal.
	 */
	private boolean endForEachPending;

	private boolean keepValue = false;

	/**
	 * Level of the false if being skipped. Only an else or end if at exactly this level ends the
	 * skip; 0 when not skipping.
	 */
	private int depth = 0;

	private boolean flagX = false;
	private boolean flagY = false;
	
	private int levelCount = 0;
	
	/**
	 * -1 means no iterator index has been recorded yet.
	 */
	private int lastIteratorIndex = -1;
	private ListIndexProperty listIndex = null;
	/**
	 * -1 means no list level has been remapped yet.
	 */
	private int currentTagLevel = -1;

	/**
	 * The current state of reporting errors.
	 */
	private ErrorHandler errorHandler = new ErrorHandler();

	/**
	 * The tag whose matching end tag is still searched for in the following cells.
	 */
	private BaseTag pendingTag;
	/**
	 * Set to -1 whenever an end tag clears the pending tag.
	 */
	private int ifEndIndex;
	private int endOffset;


	/** How line breaks and tabs in inserted text are handled. */
	private WhitespaceMode expandMode;

	/** true if we track tables in workbooks (sheets). */
	private boolean defaultUseParentFormat;
	

	private DocBody currentBody;

	private int defaultDpi = 96;

	private static boolean classicSelect = SystemProperties.Props.getBoolean("select.test-classic");

	/** Open iterators, so they can be closed if an exception occurs. */
	private List<DataSourceIterator> activeIterators = new ArrayList<DataSourceIterator>();
	
	/**
	 * Tracks the source and destination cells of column order expansions.
	 */
	private final MergeTracker columnExpansionState = new MergeTracker();
	
	/** State handed to the document importer. **/
	private StyleMerger datasourceState = new StyleMerger();

	/** The sections for each import. */
	private Map<ImportTag, ElementSection> importSections = new HashMap<ImportTag, ElementSection>();

	/** The current list of data sources. */
	public DataSourceStack dataSources;
	/** Depth of dataSources when this processor started; nodes below it belong to the caller. */
	private int baseDepth;
	
	/**
	 * Number of Groups tags nested inside the currently active one.
	 */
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
	/**
	 * If true, the guids of UDTs met are added to guids.
	 */
	private boolean collectGuids = false;
	private ArrayList<String> guids;

	/** The current debugger command. */
	public DebugCommand debugCommand;

	/** The last tag hit - if a TagException or DatasourceException occurs, this is the tag that caused it. */
	private BaseTag lastTag;

	/** The template document for the debugger. */
	public EvsavoDocument debugDocument;

	/**
	 * Whether a flagged last paragraph is removed when the next paragraph starts.
	 */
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
	/** current form object we are filling in, or null if not a form **/
	private IElementForm currentForm;

	// the current position in the template that is being processed.
	private DocumentPosition mainPosition = new DocumentPosition();
	private DocumentPosition endPosition = new DocumentPosition();
	/** What the current document position is. */
	private DocumentPosition position = mainPosition;

	/** Date format for printing date. */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	/**
	 * Set at table start and consumed at the matching table end.
	 */
	private boolean emptyForEachRow = false;

	/** The imports, if tracked. */
	public List<ImportInfo> importInfos;

	/**
	 * nested importInfos: one list per document being imported, the innermost last
	 */
	public List<List<ImportInfo>> nestedImportInfos = new ArrayList<List<ImportInfo>>();

	/** The list an import is recorded in: that of the innermost document being imported. */
	private List<ImportInfo> importInfosNow() {
		return nestedImportInfos.isEmpty() ? importInfos : nestedImportInfos.get(nestedImportInfos.size() - 1);
	}

	/** A mark whose end has not been added yet. */
	private ElementMark pendingMark = null;

	/** Where the data output is written, NULL if we aren't doing data output. */
	private LinkedList<XmlWriter> elementStack;
	/** Number of tags processed between timeout checks. */
	private static int timeoutInterval = 1000;
	/** Tags left until the next timeout check. */
	private int timeoutCounter = timeoutInterval;
	/**
	 * The currently active tags on the stack
	 */
	public TagStack tagStack = new TagStack();
	/**
	 * Results stack.
	 */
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
			xsnv.finish();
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
		// copy returns and after processTag).
		currentTag = xmlTag;
		// if we are in an EndNote or FootNote, then we want to push the tag on that docs tag stack.
		position.pushTagStack(xmlTag);

		xmlTag = normalizeTag(xmlTag);
		boolean presentDatasource = dataProviders != null && dataProviders.containsKey(xmlTag.getDatasource());

		// set the current level from the tag type
		switch (xmlTag.getXmlType()) {
		case BaseTag.END_FOREACH: 
		case BaseTag.END_IF: 
		case BaseTag.END_LINK:
		case BaseTag.END_SWITCH:
		case BaseTag.END_DRILL_DOWN:
		case BaseTag.END_REPEAT:
		case BaseTag.END_ROWEXPAND:
			this.currentLevel = xmlTag.getLevel() - 1;
			break;
		case BaseTag.FOREACH:
		case BaseTag.IF:
		case BaseTag.LINK:
		case BaseTag.SWITCH:
		case BaseTag.DRILL_DOWN:
		case BaseTag.REPEAT:
		case BaseTag.ROWEXPAND:
		case BaseTag.COLUMNEXPAND:
			this.currentLevel = xmlTag.getLevel();
			break;
		}

		switch (xmlTag.getXmlType()) {
		// Type 3 joins the no-data check below at level 0 or less, or when its if was copied
		// unprocessed (its data source not in this call). Otherwise it goes straight on to processing.
		case BaseTag.END_IF:
			if ((this.currentLevel > 0) && (this.udtUpdates == null) && presentDatasource)
				break;
		case BaseTag.ELSE:
		case BaseTag.END_FOREACH:
		case BaseTag.END_LINK: 
		case BaseTag.END_SWITCH:
		case BaseTag.CASE: 
		case BaseTag.END_DRILL_DOWN:
		case BaseTag.END_REPEAT:
		case BaseTag.END_ROWEXPAND:
		case BaseTag.END_COLUMNEXPAND:
			ts = this.tagStack.topTag();
			// While the top tag state is in no-data mode, these tags are copied unprocessed. All
			// types except 1 and 23 also remove that top entry.
			if ((ts != null) && ts.isNoData()) {
				if ((xmlTag.getXmlType() != BaseTag.ELSE) && (xmlTag.getXmlType() != BaseTag.CASE))
					this.tagStack.removeTag();
				this.position.popTagStack();
				return processElement(li, elem2, true);	// this tag is in ignore mode (part of a block with no data) - ignore it
			}
			break;
		default: 
			// Other types run only in a normal (non-update) processor and only when their data
			// source is one of the providers. Otherwise they are copied as they are.
			if ((this.udtUpdates == null) && presentDatasource)
				break;
			switch (xmlTag.getXmlType()) {
			case BaseTag.FOREACH: 
			case BaseTag.IF: 
			case BaseTag.LINK: 
			case BaseTag.SWITCH: 
			case BaseTag.DRILL_DOWN: 
			case BaseTag.REPEAT: 
			case BaseTag.ROWEXPAND:
				// Even when copied unprocessed, these types still push an entry marked true onto
				// the tag stack.
				this.tagStack.pushTag(xmlTag, true);
				break;
			}
			
			this.position.popTagStack();
			
			return processElement(li, elem2, true);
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
				DebugException2.breakIf(this.nestedImportInfos.size() != 0);
				String[] importStack = this.getListNames((nestedImportInfos.size() == 0));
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
			di = processTag(elem2, li, level, xmlTag);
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
	public void finish() throws TagException, DataSourceException, OutputLimitationException, IOException, 
		TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
		if (this.pendingMark != null) {
			processElement(null, new ElementMarkEnd(pendingMark), true);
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
		// Nodes are closed from the top of the stack down to the first one this processor added.
		for (int i=dataSources.size()-1;i>=baseDepth;i--) {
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
		
		// finish pops this state at the end.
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
					XmlWriter elemDatasource = ((ProcessReport)proc).getDataWriter().getRoot().writeText(name);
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
		this.baseDepth = src.dataSources.size();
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
			locale = doc.getHeader().getDefaultChar().getLocale();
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

    public ProcessReport getProcessReport() {
        return processReport;
    }

    protected void setProcessReport(ProcessReport processReport) {
        this.processReport = processReport;
    }

    /**
     * Sets the current Tag being processed.
     *
     * @param currentTag  Current Tag being processed.
     */
    protected void setCurrentTag(BaseTag currentTag) {
        this.currentTag = currentTag;
    }

    protected void setLocale(Locale locale) {
        this.locale = locale;
    }
    /**
     * Utility method to pull a list of all UDT guids in a template. The template is walked with a
     * processor that has no UDT updates, and the guid of each UDT mark or content control met is recorded.
     *
     * @param proc   Report engine to use to update the document.
     * @param src Source document to walk.
     * @return List of all UDT guids found.
     */
    static public List<String> collectUdtGuids(ProcessReportAPI proc, Document src) throws DataSourceException, IOException, TagException, TemplateParseException,
            OutputLimitationException, TinyException, InvalidImportException {
        Document dest = new Document(src.getHeader());
        // An empty, non-null update array keeps expandUdt running, so guids get recorded, while no
        // UDT is ever replaced.
        ReportProcessor processor = new ReportProcessor(proc, dest, new UdtUpdate[0]);
        processor.collectGuids = true;
        processor.guids = new ArrayList<String>();
        try {
            for (DocIterator li = new DocIterator(src); li.hasNext(); ) {
                Element elem = li.advance();
                // accept may return a different iterator, so the loop continues from whatever
                // iterator it returns.
                li = elem.accept(processor, li, 0);
            }
            // Flushes any open state before the guids are returned.
            processor.finish();
        } catch (TableForEachExpansionHandlerException ex) {
            throw new DataSourceException(ex.getMessage(), ex, 0);
        }
        return processor.guids;
    }

    /* moves the value, evaluate/test or select attribute into the tag's node as needed */
    private BaseTag normalizeTag(BaseTag tag) throws DataSourceException {
        // classicSelect, read once when the class loads, turns off the value and evaluate/test
        // rewriting. It also enables the select rewriting.
        boolean testSelectToo = classicSelect;
        switch (tag.getXmlType()) {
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
                // value is checked first, then evaluate/test, then select/url. Only the first one
                // present is moved into the node.
                if (tag.containsAttribute("value") && !testSelectToo) {
                    String val = tag.getAttribute("value");
                    // A value becomes a quoted literal. For example, value="abc" gives node 'abc,
                    // and value="'abc" is kept unchanged.
                    if (!val.startsWith("'"))
                        val = "'" + val;
                    tag.getAttributes().remove("value");
                    tag.setNode(val);
                }
                else if ((tag.containsAttribute("evaluate") || tag.containsAttribute("test")) && !testSelectToo) {
                    // If both evaluate and test are present, evaluate is used and test stays as an
                    // attribute.
                    String key = tag.containsAttribute("evaluate") ? "evaluate" : "test";
                    String val = tag.getAttribute(key);
                    // Prefixes an equals sign when missing. For example, a+b becomes =a+b.
                    if (!val.startsWith("="))
                        val = "=" + val;
                    else {
                        DebugException2.breakIfDebug();
                    }
                    tag.getAttributes().remove(key);
                    tag.setNode(val);
                }
                else if (tag.containsAttribute("select") || tag.containsAttribute("url")) {
                    String key = tag.containsAttribute("select") ? "select" : "url";
                    String val = tag.getAttribute(key);
                    // Values already starting with an apostrophe or an equals sign are left as
                    // they are.
                    if (!val.startsWith("'") && !val.startsWith("=")) {
                        if (testSelectToo) {
                            int qm = getDataSourceProvider(tag.getDatasource()).getQueryMode(val, tag);
                            // A non-zero query mode from the datasource marks the select with a
                            // leading exclamation mark.
                            if (qm != 0)
                                val = "!" + val;
                            tag.getAttributes().remove("select");
                            tag.setNode(val);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return tag;
    }

    /**
     * Returns the cell map state stored at the iterator's current level, creating it if there is none.
     *
     * @param iterator specified iterator.
     * @return the state stored on the iterator.
     */
    private static CellMapHolder getIteratorState(DocIterator iterator) {
        // Lazily attaches a cell map holder to the iterator's current level. Later calls at the
        // same level return the same holder.
        Object data = iterator.currentData();
        if (data instanceof CellMapHolder)
            return (CellMapHolder) data;
        CellMapHolder stateHolder = new CellMapHolder();
        iterator.setData(stateHolder);
        return stateHolder;
    }

    private static CellMapHolder getIteratorStateAt(DocIterator iterator, int level) {
        Object data = iterator.dataAt(level);
        if (data instanceof CellMapHolder)
            return (CellMapHolder) data;
        // The holder is stored first and then read back, so the caller gets the instance held by
        // the iterator.
        iterator.setDataAt(level, new CellMapHolder());
        return (CellMapHolder) iterator.dataAt(level);
    }

    private DocIterator processElement(Element elem, DocIterator li)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        if (udtUpdates != null) {
            elem = expandUdt(elem, li);
        }

        // A pending bookmark is closed before the first element that is neither type 3 nor type 9.
        // This keeps those two types inside the bookmark.
        if (pendingMark != null && elem.getType() != Element.TYPE_CHAR && elem.getType() != Element.TYPE_TEXT) {
            li = processElement(li, new ElementMarkEnd(pendingMark), true);
            pendingMark = null;
        }

        switch (elem.getType()) {
            case Element.TYPE_BREAK:
                if (((ElementBreak) elem).getBreakType() == 1)
                    position.incrementParaNumber();
                break;
            case Element.TYPE_CELL:
                // The position's table stack is pushed whenever its depth lags the number of
                // tables the iterator is inside. This keeps cell, row and table counters aligned
                // with the nesting.
                if (position.getTableDepth() < li.tableCount())
                    position.pushTableStack();
                position.getTableOn().nextCol();
                break;
            case Element.TYPE_PARA:
                position.incrementParaNumber();
                break;
            case Element.TYPE_TABLE:
                // Only tables at the outermost level advance the table number. Nested tables do
                // not.
                if (li.tableCount() == 1)
                    position.incrementTableNumber();
                if (position.getTableDepth() < li.tableCount())
                    position.pushTableStack();
                // Each table gets a fresh cell map, so vertical merges never carry over from a
                // previous table.
                li.setData(new CellMapHolder());
                break;
            case Element.TYPE_ROW:
                if (position.getTableDepth() < li.tableCount())
                    position.pushTableStack();
                position.getTableOn().nextRow();
                break;
            case Element.TYPE_TABLE_END:
                if (position.getTableDepth() >= li.tableCount())
                    position.popTableStack();

                // inside a for-each loop the vertical cells are not merged
                if (tagStack.topTag() != null && ForEachTag.isForEachTag(tagStack.topTag().getTag().getXmlType()))
                    break;

                getIteratorState(li).mergeVerticalCells(body.getCurrentTable());
                break;
            case Element.TYPE_ROW_END:
                getIteratorState(li).changed = false;
                break;
            case Element.TYPE_SECTION:
                position.incrementSectionNumber();
                currentForm = null;
                break;
            case Element.TYPE_HEADER:
                // process headers as child state
                endPosition.restartHeader();
                // Headers and footers are counted on endPosition under a child tag state. Case 22
                // switches back to mainPosition and pops that state.
                position = endPosition;
                tagStack.pushState(false);
                currentForm = null;
                break;
            case Element.TYPE_HEADER_END:
                position = mainPosition;
                tagStack.popState();
                currentForm = null;
                break;
            case Element.TYPE_IMPORT_START:
                position.pushImportStack((ElementImportStart) elem);
                break;
            case Element.TYPE_IMPORT_END:
                position.popImportStack();
                break;
            default:
                break;
        }

        // Every paragraph resets removeMode. A blank paragraph flagged for removal is therefore
        // deleted only when the very next paragraph starts, and only if it is still the last
        // element written.
        if (elem instanceof ElementPara) {
            // if last para was flagged as para to delete, and this para is new then delete
            if (removeMode == ReportValue.REMOVE_YES && !body.getCurrentListBody().isEmpty() && body.getCurrentListBody().getLast() instanceof ElementPara
                    && ((ElementPara) body.getCurrentListBody().getLast()).isBlankAfterFirst()) {
                body.getCurrentListBody().removeLast();
                tagStack.currentState().setPrevPara((ElementPara) null);
            }
            removeMode = ReportValue.REMOVE_NADA;
        }

        // Position counters are updated before the element is written, so the written element sees
        // its own numbers.
        return processElement(li, elem, true);
    }

    /**
     * If the element starts a UDT that has a matching update, writes the element, imports the update's
     * doclet in its place and skips the original UDT content. Guids met are collected if collectGuids is set.
     *
     * @param elem       Element to check if UDT or not.
     * @param li         Position of the element.
     * @return the last element read.
     */
    private Element expandUdt(Element elem, DocIterator li) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException,
            InvalidImportException, TableForEachExpansionHandlerException {
        byte[] newDoc = null;
        ElementMark newDocMark = null;
        ElementContentControl newDocCtrl = null;
        boolean inline = true;

        if (elem instanceof ElementMark && ((ElementMark) elem).getName().startsWith("_UDT")) {
            String guid = ((ElementMark) elem).getName();
            if (collectGuids)
                guids.add(guid);
            // Takes the last 32 characters of the mark name and rebuilds the dashed guid form used
            // by the updates. For example, 32 hex digits become an 8-4-4-4-12 string of 36
            // characters. A name shorter than 32 characters makes substring throw.
            StringBuffer buf = new StringBuffer(guid.substring(guid.length() - 32, guid.length()));
            // The dashes are inserted from the highest index down, so each index still refers to
            // the undashed string. Inserting at 8 first would shift the later positions.
            buf.insert(20, '-');
            buf.insert(16, '-');
            buf.insert(12, '-');
            buf.insert(8, '-');
            guid = buf.toString();

            // find udt to do
            for (UdtUpdate udt : udtUpdates) {
                // Guids are compared ignoring case. The first matching update wins.
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    newDocMark = (ElementMark) elem;
                    newDoc = ((UdtUpdate.Doclet) udt).getFile();
                    break;
                }
            }
        } else if (elem instanceof ElementContentControl && ((ElementContentControl) elem).hasUdtName()) {
            String guid = ((ElementContentControl) elem).getUdtName();
            if (collectGuids)
                guids.add(guid);
            // find udt to do
            for (UdtUpdate udt : udtUpdates) {
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    newDocCtrl = (ElementContentControl) elem;
                    newDoc = ((UdtUpdate.Doclet) udt).getFile();
                    // For a content control, only control type 2 is imported inline. Bookmarks
                    // keep inline set to true.
                    inline = newDocCtrl.getMode() == 2;
                    break;
                }
            }
        }

        if (newDoc != null) {
            // write the mark element
            UdtUpdate[] saveUpdt = udtUpdates;
            // While the doclet is imported, processElement skips UDT expansion because udtUpdates
            // is null. This stops a UDT inside the imported doclet from being expanded again. The
            // array is restored once the original content has been skipped.
            udtUpdates = null;  // no UDTs in imported template
            processElement(li, elem, true);

            // add the new doc
            ByteArrayInputStream newDocIs = new ByteArrayInputStream(newDoc);
            // Inline imports drop only the doclet's leading paragraph. A content control of type 2
            // overrides this and strips fully.
            ImportTag.StripMode strip = inline ? ImportTag.StripMode.SINGLE_LEADING_PARA : ImportTag.StripMode.NOTHING;
            if (elem instanceof ElementContentControl) {
                ElementContentControl ctrl = (ElementContentControl) elem;
                if (ctrl.getMode() == 2)
                    strip = ImportTag.StripMode.FULL;
            }
            DocumentImporter podImporter = new DocumentImporter(this);
            podImporter.importTemplate(li, newDocIs, null, strip, null, null, true, false, false, false, datasourceState, false);
            newDocIs.close();

            // and skip to the mark end
            if (newDocMark != null) {
                // Skips the original UDT content up to the end mark that matches this start. If no
                // match exists, the iterator is left exhausted.
                for (; li.hasNext(); ) {
                    elem = li.advance();
                    if (elem instanceof ElementMarkEnd) {
                        ElementMarkEnd markEnd = (ElementMarkEnd) elem;
                        if (markEnd.matches(newDocMark))
                            break;
                    }
                }
            }
            else if (newDocCtrl != null) {
                for (; li.hasNext(); ) {
                    elem = li.advance();
                    if (elem instanceof ElementContentControlEnd) {
                        ElementContentControlEnd ctrlEnd = (ElementContentControlEnd) elem;
                        if (ctrlEnd.matchesStart(newDocCtrl))
                            break;
                    }
                }
            }

            // skip nested levels, only the outer level goes on from here
            while (li.effectiveDepth() > body.getDepth() && li.hasNext())
                li.advance();
            udtUpdates = saveUpdt;
        }
        return elem;
    }

    /**
     * Processes the current tag against the datasource.
     *
     * @param elem       the current element.
     * @param li         Position of the element.
     * @param nestlevel  nesting level of the tag.
     * @param tag        the tag of the element.
     * @return the new position (may be the same as passed in).
     * @throws TagException                if there is something wrong with a tag.
     * @throws DataSourceException         If anything goes wrong accessing the datasource.
     */
    private DocIterator processTag(Element elem, DocIterator li, int nestlevel, BaseTag tag) throws TagException, InvalidImportException, DataSourceException, IOException,
            TemplateParseException, OutputLimitationException, TinyException, IllegalArgumentException, TableForEachExpansionHandlerException {
        try {
            switch (tag.getXmlType()) {
                case BaseTag.OUT:
                case BaseTag.TEXT:
                case BaseTag.NUMBER:
                case BaseTag.DATE:
                case BaseTag.IMAGE_DIRECT:
                case BaseTag.DOCUMENT_DIRECT:
                    // When a text form field has the same name as the tag's nickname, the tag's
                    // output fills the field instead of the document.
                    if (currentForm instanceof IElementFormText) {
                        IElementFormText formText = (IElementFormText) currentForm;
                        if (formText.getName().equals(tag.getAttribute("nickname"))) {
                            /** find out what tag created and delete it **/
                            DebugException2.breakIfDebug();
                            // Text already in the last element before the output is kept as a
                            // prefix. This lets output appended to the same text element be split
                            // off.
                            String test = "";
                            Element elem2 = body.getCurrentListBody().getLast();
                            if (elem2 instanceof ElementText)
                                test = ((ElementText) elem2).getText();
                            li = processOut(li, (OutTag) tag);
                            // text should be 1 text element
                            elem2 = body.getCurrentListBody().getLast();
                            // If the output did not end in a text element, the field is left
                            // unchanged.
                            if (!(elem2 instanceof ElementText)) {
                                DebugException2.breakIfDebug();
                                return li;
                            }
                            ElementText elem3 = (ElementText) elem2;
                            // For example, with "Name: " before and "Name: Bob" after, the field
                            // gets "Bob" and the text goes back to "Name: ". Otherwise the whole
                            // last text element becomes the value and is removed.
                            if (test.length() > 0 && elem3.getText().startsWith(test)) {
                                ((IElementFormText) currentForm).setValue(elem3.getText().substring(test.length()));
                                elem3.setText(elem3.getText().substring(0, test.length()));
                            }
                            else {
                                ((IElementFormText) currentForm).setValue(((ElementText) elem2).getText());
                                body.getCurrentListBody().removeLast();
                            }
                            return li;
                        }
                    }
                    if (tag.getAttribute("type").equals("BITMAP") || tag.getAttribute("type").equals("SVG"))
                        return processBitmap(li, (OutTag) tag);
                    else if (tag.getAttribute("type").equals("BARCODE"))
                        return insertBarcode(li, (OutTag) tag);
                    else {
                        boolean isTemplate = tag.getAttribute("type").equals("TEMPLATE") || tag.getAttribute("type").equals(
                                "BASE64_TEMPLATE") || tag.getAttribute("type").equals("HEX_TEMPLATE");
                        if (isTemplate || isDocumentExtension(tag.getAttribute("type"))) {
							/* Pull out the byte[] or InputStream */
                            try {
                                MacroState macroState = acquireMacroState();
                                InputDataContainer dataContainer = dataSources.findNode(tag.getDatasource()).getOutStream((OutTag) tag, dataSources.nodesArray(), macroState);
                                releaseMacroState(macroState);
                                InputStream is = dataContainer.getInputStream();
                                String encoding = dataContainer.getEncoding();

                                if (tag instanceof OutTag && is != null) {
                                    // Base64 and hex templates are read fully into memory and
                                    // decoded before import. Any decoding failure is reported as a
                                    // template parse error.
                                    if (tag.getAttribute("type").equals("BASE64_TEMPLATE")) {
                                        try {
                                            byte[] buffer = org.apache.commons.io.IOUtils.toByteArray(is);
                                            byte[] buffer2 = Base64Encoder.decode(buffer);
                                            is = new ByteArrayInputStream(buffer2);
                                        } catch (Exception e) {
                                            throw new TemplateParseException("Error decoding BASE64_TEMPLATE (tag=" + ((OutTag) elem).toTextNoGuid() + ")", e,
                                                    4);
                                        }
                                    }
                                    else if (tag.getAttribute("type").equals("HEX_TEMPLATE")) {
                                        try {
                                            byte[] buffer = org.apache.commons.io.IOUtils.toByteArray(is);
                                            byte[] buffer2 = HexCodec.decode(buffer);
                                            is = new ByteArrayInputStream(buffer2);
                                        } catch (Exception e) {
                                            throw new TemplateParseException("Error decoding HEX_TEMPLATE (tag=" + ((OutTag) elem).toTextNoGuid() + ")", e,
                                                    4);
                                        }
                                    }
                                }

                                // The string value only tells evaluateDisplay whether the stream
                                // had data available. Its content is never imported.
                                String value = is != null && is.available() != 0 ? "fake" : null;

                                // Without a display attribute, the test is "notEmpty" when no data
                                // is available and an empty string otherwise.
                                String val = tag.containsAttribute("display") ? tag.getAttribute("display") : ((value == null) ? "notEmpty" : "");
                                // A non-null result means display suppressed the tag, so nothing
                                // is imported and the position is unchanged.
                                if (evaluateDisplay(val, value, li, tag.getDatasource()) != null)
                                    return li;

                                addNamedElement(tag, (String) null);
                                boolean useParentFormat = defaultUseParentFormat;
                                if (tag.containsAttribute("use-parent-format"))
                                    useParentFormat = tag.getAttribute("use-parent-format").equals("true");
                                boolean inline = defaultInline;
                                if (tag.containsAttribute("inline"))
                                    inline = tag.getAttribute("inline").equals("true");
                                if (tag.containsAttribute("condition")) {
                                    li = applyConditionalFormatting(li, (OutTag) tag, "", null, true);
                                    // Conditional formatting forces the import to use the parent
                                    // format, overriding use-parent-format.
                                    useParentFormat = true;
                                }
                                return importDocument(li, null, is, ImportTag.StripMode.FULL, null, encoding, BaseTag.useChildStyles(tag, properties), useParentFormat,
                                        true, inline, datasourceState, false);

                            } catch (DataSourceException ex) {
                                // The tag is attached to the exception before the error handler
                                // decides whether to ignore it. An ignored error leaves the
                                // position unchanged.
                                ex.setProperties(tag);
                                if (!errorHandler.ignore(tag, ex))
                                    throw ex;
                                return li;
                            }
                        }
                        return processOut(li, (OutTag) tag);
                    }
                case BaseTag.IF:
                    // A checkbox whose name matches the nickname gets the if result as its checked
                    // state. The if tag, its body and its end tag are removed from the output.
                    if (currentForm instanceof IElementFormCheckBox) {
                        IElementFormCheckBox formCheckBox = (IElementFormCheckBox) currentForm;
                        if (formCheckBox.getName().equals(tag.getAttribute("nickname"))) {
                            // lookup the if and save value
                            MacroState macroState = acquireMacroState();
                            boolean verdict = dataSources.findNode(tag.getDatasource()).isIf((IfTag) tag, dataSources.nodesArray(), macroState);
                            releaseMacroState(macroState);

                            // remove if tag, body, end tag
                            li = expandTagBody(tag, li, false);

                            formCheckBox.setChecked(verdict);
                            return li;
                        }
                    }

                    return processIf(li, (IfTag) tag);
                case BaseTag.IMPORT:
                    return processImport(li, (ImportTag) tag, false);
                case BaseTag.LINK:
                    return processLink(li, (LinkTag) tag);
                case BaseTag.QUERY:
                    return processQuery(li, (QueryTag) tag);
                case BaseTag.END_FOREACH:
                case BaseTag.END_IF:
                case BaseTag.END_LINK:
                case BaseTag.END_SWITCH:
                case BaseTag.END_DRILL_DOWN:
                case BaseTag.END_REPEAT:
                case BaseTag.END_ROWEXPAND:
                case BaseTag.END_COLUMNEXPAND:
                    return processEndTag(li, tag, nestlevel);
                case BaseTag.SET:
                    return processSet(li, (SetTag) tag);
                case BaseTag.CHART:
                    return processChart(li, (ChartTag) tag, (elem instanceof ElementChart) ? (ElementChart) elem : null);
                case BaseTag.ELSE:
                    return processTagBody(li, tag);
                case BaseTag.FOREACH:
                case BaseTag.REPEAT:
                case BaseTag.ROWEXPAND:
                case BaseTag.COLUMNEXPAND:
                    if (currentForm instanceof IElementFormDropDown) {
                        IElementFormDropDown formList = (IElementFormDropDown) currentForm;
                        if (formList.getName().equals(tag.getAttribute("nickname"))) {
                            // A single break marks where the loop output starts. Each iteration's
                            // text is collected back to this break and removed, leaving the break
                            // for the next iteration.
                            body.addElement(new ElementBreak(1));
                            List<String> itemList = new ArrayList<String>();

                            ForEachTag xmlTag = (ForEachTag)tag;
                            DataSourceIterator itNode = openIterator(xmlTag, dataSources.findNode(tag.getDataSourceName()), dataSources);
                            tagStack.pushLoopTag(xmlTag, false, false);
                            int levelWhile = xmlTag.getLevel();
                            while (itNode.hasNext()) {
                                DataSourceNode node = (DataSourceNode) itNode.next();
                                dataSources.addNode(node, tag.getDatasource());
                                DocIterator liSub = li.snapshot();

                                for (; liSub != null && liSub.hasNext(); ) {
                                    Element newElem = liSub.advance();
                                    if (newElem instanceof BaseTag)
                                        liSub = newElem.accept(this, liSub, levelWhile); /* recurse */
                                }
                                dataSources.popNode();
                                node.close();
                                StringBuffer txt = new StringBuffer();
                                DebugException2.breakIfDebug();
                                for (; body.getCurrentListBody().size() > 0; ) {
                                    Element elem2 = body.findTopElement();
                                    if (elem2 instanceof ElementBreak)
                                        break;
                                    else if (elem2 instanceof ElementText)
                                        txt.insert(0, ((ElementText) elem2).getText());
                                    body.getLastElement();
                                }
                                // Iterations that produce no text add no item.
                                if (txt.length() > 0)
                                    itemList.add(txt.toString());
                            }

                            tagStack.removeTag();
                            closeIterator(itNode);

                            // remove the last break
                            body.getLastElement();
                            formList.setItems(itemList.toArray(new String[itemList.size()]));
                            // skip forward all the body tags
                            for (; ; ) {
                                // If no matching end for-each is found, the iterator is returned
                                // exhausted.
                                if (!li.hasNext()) {
                                    DebugException2.breakIfDebug();
                                    return li;
                                }
                                Element elem2 = li.advance();
                                tag = (elem2 instanceof BaseTag) ? (BaseTag) elem2 : null;
                                if (elem2 instanceof IElementWithTag)
                                    tag = ((IElementWithTag) elem2).getTag();
                                // Only the end tag at the loop's own level closes the body. Nested
                                // loops' end tags are passed over.
                                if (tag != null && EndForEachTag.isEndForEachTag(tag.getXmlType()) && tag.getLevel() == levelWhile)
                                    break;
                            }
                            // and update document to new body
                            body.advanceBody(li);
                            itNode.close();

                            return li;
                        }
                    }
                    return processForEach(li, (ForEachTag) tag);
                case BaseTag.BOOKMARK:
                    return processBookmark(li, (BookmarkTag) tag);
                case BaseTag.SWITCH: {
                    return processSwitch(li, (SwitchTag) tag);
                }
                case BaseTag.IMAGE_INDIRECT:
                case BaseTag.DOCUMENT_INDIRECT:
                    // turn this tag into an import tag
                    ImportTag newTag = ((ImportTag) tag.convert(9));
                    newTag.setData(tag.getData());
                    return processImport(li, newTag, false);
                case BaseTag.CASE: {
                    return processCase(li, (CaseTag) tag);
                }
                case BaseTag.DRILL_DOWN:
                    return processDrillDown(li, (DrillDownTag) tag);
            }
            // Any tag type not handled above is an error.
            throw new TagException(13, "tag type: " + tag.getXmlType(), tag);
        } catch (DataSourceException ex) {
            // In verify mode, a subtype 2 datasource error becomes a warning and processing
            // continues at the same position.
            if (errorHandler.isVerifyOn() && ex.getSubType() == 2) {
                errorHandler.getErrors().add(Issue.newWarning(Issue.Type.VERIFY, tag, ex.getMessage()));
                return li;
            }
            throw ex;
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    /**
     * Process a single element by looking for tag in it and processing.
     *
     * @param li           the items in datasources.
     * @param elem         the element to process.
     * @param handlePrevText true if we should handle text that was "near by", false if we have an
     *                     element that causes the previous text to be ended, like a table or column break.
     * @return the new position of li (some tags move the position).
     */
    private DocIterator processElement(DocIterator li, Element elem, boolean handlePrevText) throws TableForEachExpansionHandlerException, DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException {
        // The loop-started flag is consumed on the first element after a loop begins. If that
        // element equals the table already on top of the output, the table is only registered
        // again and nothing is copied.
        if (tagStack.topTag() != null && tagStack.topTag().isLoopStarted()) {
            tagStack.topTag().setLoopStarted(false);
            if (elem.getType()== Element.TYPE_TABLE) {      // beginning of inner table
                Element endElem = body.findTopElement();
                if (endElem instanceof ElementTable && elem.equals(endElem)) {
                    body.addTable((ElementTable)endElem);
                    return li;                          // no change to anything else
                }
            }
        }
        // Pending text must be flushed before this element is added, or it would end up after it
        // in the output.
        if (handlePrevText)
            flushPendingText();
        switch (elem.getType()) {
            case Element.TYPE_CELL:
                {
                    boolean shiftedCell = false;
                    // A worksheet cell is shifted when the cells already written to the output row
                    // do not match the template cell index, so it now lands in a different column.
                    if (worksheet != null) {
                        shiftedCell = li.currentCellIndex() != body.getCurrentRow().getCellCount();
                    }
                    CellMapHolder vmInfo = getIteratorState(li);
                    vmInfo.forgetCell((ElementCell) elem);
                    // See if we need to reset the row span of this cell.
                    ElementCell srcCell = (ElementCell)elem;
                    elem = copyCell( li, elem, shiftedCell );
                    ElementCell dupCell = (ElementCell)elem;

                    if ( vmInfo.changed && srcCell.isMerged() ) {
                        vmInfo.visitCell(srcCell);
                        dupCell.clearVertMerge();
                    }

                    // The copy is linked to its source merge parent by reference id, so the
                    // duplicate rows of a vertical merge point at the duplicated parent.
                    if ( dupCell.hasVertMergeParent() ) {
                        int srcMergeParentRefId = srcCell.getVertMergeParent().getReferenceId();
                        vmInfo.attachToSource(srcMergeParentRefId, dupCell);
                    }

                    // A shifted cell's width is rebuilt from the worksheet columns it now covers.
                    // For example, colIndex 2 and colSpan 2 over column widths 1440 and 720 give
                    // 2160 twips. If endColumn is not below the column count, the width is left
                    // unchanged.
                    if ( shiftedCell ) {
                        int colIndex = body.getCurrentRow().getCellOffset(body.getCurrentRow().getCellCount());
                        int endColumn = colIndex + dupCell.getColSpan();
                        if ( endColumn < worksheet.getColumnCount() ) {
                            // the shifted cell takes the width of the worksheet columns it now spans
                            int twips = 0;
                            for (int ind = colIndex; ind < endColumn; ind++) {
                                if ( ind >= worksheet.getColumnCount() ) {
                                    DebugException2.breakIfDebug();
                                    break;
                                }
                                twips += worksheet.getColumnWidth(ind);
                            }

                            dupCell.getProps().setWidthSpec(null, twips);
                            dupCell.getProps().setTwipsWidth(twips);
                        }
                    }

                    tagStack.currentState().clearResult();
                    break;
                }

            case Element.TYPE_CHAR:
                {
                    IElementBody bodyOn = body.getCurrentBody();
                    if (bodyOn instanceof ElementPara) {
                        ElementPara paraOn = (ElementPara) bodyOn;
                        ListBody list = paraOn.getListBody();
                        boolean lookup = true;
                        // Walks back from the end of the paragraph, stepping over type-26
                        // elements. The scan stops at the first element of any other type.
                        for (ListIterator<Element> it = list.listIterator(list.size()); lookup&&it.hasPrevious();) {
                            Element el = it.previous();
                            switch (el.getType()) {
                                case Element.TYPE_CHAR:
                                    if (el.equals(elem))
                                        return li; // paragraph ends with a page break already
                                    break;
                                case Element.TYPE_PDF:
                                    break;
                                default:
                                    lookup = false;
                            }
                        }
                    }

                    if (((ElementChar) elem).isHidden() &&
                        isSkippedHiddenChar())
                        return li;

                    // An ElementChar on top of the output is replaced by this one, unless the two
                    // are equal.
                    Element lastChar = body.findTopElement();
                    if ( lastChar instanceof ElementChar ) {
                        if ( lastChar.equals(elem) )
                            return li; // paragraph ends with a page break already
                        body.getLastElement();
                    }

                    // Returns without adding when there is no template body and the output is less
                    // than two levels deep.
                    if (li.currentBody() == null && body.getDepth() < 2) {
                        DebugException2.breakIfDebug();
                        return li;  // nothing to add the character to
                    }

                    elem = elem.duplicate(1, 0);
                    tagStack.currentState().setPrevChar((ElementChar)elem);
                    break;
                }
            case Element.TYPE_FIELD:
            case Element.TYPE_ROW:
            case Element.TYPE_TEXTBOX:
            case Element.TYPE_CONTENT_CONTROL:
                elem = elem.duplicate(1, 0);
                if (elem instanceof IElementForm) {
                    currentForm = (IElementForm)elem;
                    // A form with a null or empty name is copied but not kept as currentForm.
                    if (currentForm.getName() == null || currentForm.getName().length() == 0) {
                        currentForm = null;
                        break;
                    }
                }
                break;
            case Element.TYPE_PARA:
                {
                    if (log.isDebugEnabled())
                        log.debug("Completed paragraph " + tagStack.currentState().getText());
                    // Paragraph text is only collected when debug logging is on, so it only needs
                    // clearing then.
                    if (log.isDebugEnabled())
                        tagStack.currentState().clearText();
                    elem = elem.duplicate(1, 0);
                    tagStack.currentState().setPrevPara((ElementPara)elem);

                    // drop trailing break characters from the current list body
                    ListBody listBody = body.getCurrentListBody();
                    // The size() > 1 test always leaves at least one element, even if that element
                    // is a break.
                    while (listBody.size() > 1 && listBody.getLast().getType() == Element.TYPE_CHAR)
                        listBody.removeLast();

                    ElementPara para = (ElementPara) elem;
                    // List paragraphs are registered twice: once as list paragraphs and once as
                    // ordinary paragraphs.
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
            case Element.TYPE_TEXT:
                {
                    if ( log.isDebugEnabled() )
                        tagStack.currentState().appendText(((ElementText) elem).getText());

                    Element prevText = body.findTopElement();
                    // Consecutive text is appended to the previous text element. The early return
                    // means this element itself is never added.
                    if (prevText instanceof ElementText) {
                        ((ElementText)prevText).appendText(((ElementText) elem).getText());
                        return li; // merged into the previous text
                    }

                    if ( body.isCurrentBodyFlag() ) {
                        ElementCell cell = body.getCurrentCell();
                        DebugException2.breakIfDebug();
                        if ( !cell.isEmpty(true) && !cell.isBlankPara() ) {
                            // force the stored cell value and type to be cleared
                            cell.setRawValue((Object) null);
                            cell.setCellType((byte) 0);
                        }
                    }
                    elem = elem.duplicate(1, 0);
                    break;
                }
            // emptyForEachRow is reset at every table start and only set for Excel and PowerPoint.
            // It flags a last row that holds nothing but the for-each tags: a first cell with
            // three body elements, the third an EndForEachTag. In PowerPoint it also flags a first
            // paragraph of two elements ending in an EndForEachTag.
            case Element.TYPE_TABLE:
                emptyForEachRow = false;
                if  (docHeader.isExcelFormat() || docHeader.isPowerPointFormat()) {
                    ElementTable table2 = (ElementTable)elem;
                    if  (table2.getRowCount() >0) {
                        // this detects that the for-each tag in a row by itself. if so, we remove the table's row.
                        ElementRow row = table2.getLastRow();
                        if  (row.getCellCount()==0)
                            emptyForEachRow = true;
                        else {
                            ListBody cellBody = row.getCell(0).getBody();
                            if  (cellBody.size()==3 && cellBody.get(2) instanceof EndForEachTag)
                                emptyForEachRow = true;
                            else if  (docHeader.isPowerPointFormat() && cellBody.size()>0 && cellBody.get(0) instanceof ElementPara) {
                                ElementPara p = (ElementPara)cellBody.get(0);
                                if  (p.getListBody().size()==2 && p.getListBody().get(1) instanceof EndForEachTag)
                                    emptyForEachRow = true;
                            }
                        }
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            case Element.TYPE_TABLE_END:
                {
                    // The loop ends only once mergeAdjacentTables leaves a table current.
                    if (li.currentTable() != null && body.findTable() != null) {
                        // unwind until a table is current
                        while (body.getCurrentTable() == null)
                            body.mergeAdjacentTables();
                    }

                    ElementTable table = body.getCurrentTable();
                    // The flag is confirmed against the output row. Each cell must be empty, or
                    // hold exactly two elements with a paragraph first. Any other content keeps
                    // the row.
                    if  (emptyForEachRow && table.getRowCount()>0) {
                        // this detects just tags in the row. if so, we remove the row
                        ElementRow row = table.getLastRow();
                        for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
                            ListBody cellBody = row.getCell(cellOn).getBody();
                            if  (cellBody.size()!=0 && !(cellBody.size()==2 && cellBody.getFirst() instanceof ElementPara)) {
                                emptyForEachRow = false;
                                break;
                            }
                        }

                        if  (emptyForEachRow) {
                            table.removeRows(table.getRowCount()-1,1);
                            emptyForEachRow = false;
                        }
                    }
                    break;
                }
            case Element.TYPE_CELL_END:
                if ( docHeader.isExcelFormat() ) {
                    ElementCell cellDest = body.getCurrentCell();
                    if ( cellDest.isBlankPara() && cellDest.isTextCell() ) {
                        ElementText elemText = (ElementText) ((ElementPara) cellDest.getBody().getFirst()).getListBody().getLast();
                        StringBuilder text = elemText.getBuffer();
                        // text starting with '=' is a formula, evaluate it
                        if ( text.length() > 1 && text.charAt(0) == '=' ) {
                            cellDest.setFormula(elemText.getText());
                            try {
                                elemText.setText(MacroEvaluator.evaluate(text.toString(), null, null, properties).toString());
                            } catch (DataSourceException e1) {
                                cellDest.getBody().removeLast();
                            }
                        }
                    }
                }
                tagStack.currentState().clearResult();
                break;
            case Element.TYPE_SECTION:
                elem = new ElementSection((ElementSection)elem, false);
                currentSection = (ElementSection)elem;
                break;
            case Element.TYPE_HEADER:
                {
                    ElementHeader elemHdr = (ElementHeader)elem;
                    currentSection.getHeader(elemHdr.getHeaderIndex()).copySettingsFrom(elemHdr.getHeader());
                    break;
                }
            case Element.TYPE_MARK:
                {
                    elem = elem.duplicate(1, 0);
                    ElementMark mark = (ElementMark)elem;
                    // "_Toc" bookmarks get a name from generateTocName. The matching end mark is
                    // built now and kept in markEnd.
                    if ( mark.getName().startsWith("_Toc") ) {
                        mark.setName(ElementMark.generateTocName());
                        markEnd = new ElementMarkEnd(mark);
                    }
                    break;
                }
            case Element.TYPE_MARK_END:
                // The end of a renamed "_Toc" bookmark is replaced by the end mark built with its
                // start. markEnd is cleared so it is used only once.
                if ( markEnd == null || !((ElementMarkEnd)elem).getStart().getName().startsWith("_Toc") ) {
                    elem = elem.duplicate(1, 0);
                    break;
                }

                elem = markEnd;
                markEnd = null;
                break;
            case Element.TYPE_WORKSHEET: // a drilled sheet
                elem = new ElementWorksheet((ElementWorksheet)elem, false);
                // The drilled sheet becomes both the current section and the worksheet used for
                // cell-width shifting above.
                currentSection = worksheet = (ElementWorksheet)elem;
                break;
            case Element.TYPE_ALTERNATE_CONTENT:
            case Element.TYPE_CHOICE:
            case Element.TYPE_FALLBACK:
            case Element.TYPE_FOOTNOTE:
            case Element.TYPE_SHAPE:
            case Element.TYPE_GROUP_SHAPE:
                elem = elem.duplicate(1, 0);
                break;
            case Element.TYPE_OBJECT:
                {
                    // Mode 0 skips embedded processing: the template object is added as it is,
                    // without duplicating it.
                    if ( reportApi.getModeProcessEmbedded() == 0 )
                        break;
                    ElementObject elemObject = (ElementObject)elem;
                    if ( reportApi.getModeProcessEmbedded() == 1 ) {
                        // copy the container and leave the embedded data intact
                        DocHeader.EmbedData embedData = docHeader.getEmbed(elemObject.getEmbedIndex());
                        if ( embedData != null && embedData.getData() != null ) {
                            int index = docHeader.addEmbed(embedData.getName(), embedData.getData(),
                                    embedData.getRelationship());
                            ElementObject createdObject = new ElementObject(elemObject);
                            createdObject.setEmbedIndex(index);
                            elem = createdObject;
                            break;
                        }
                        DebugException2.breakIfDebug();
                        elem = elem.duplicate(1, 0);
                        break;
                    }
                    // A Word document object with no bytes but with a name is loaded through a
                    // matching access provider and imported in place. Returning early means the
                    // object itself is never added. An unsupported connection string throws
                    // DataSourceException.
                    if ( elemObject.isDocument() && docHeader.isWordFormat() ) {
                        // a linked document with no data of its own is imported in place
                        DocHeader.EmbedData embedData = docHeader.getEmbed(elemObject.getEmbedIndex());
                        byte[] data = embedData.getData();
                        boolean haveData = data != null && data.length > 0;
                        if ( !haveData ) {
                            LoadStream loadStream = null;
                            String filename = embedData.getName();
                            if ( haveData || !StringUtils.isNullOrEmpty(embedData.getName()) ) {
                                if ( !haveData ) {
                                    if ( filename.startsWith("file://") )
                                        filename = filename.substring(8);
                                    String url = buildConnectionUrl(new ImportTag(new HashMap<>(), true, true),
                                                                    filename, processReport.getBaseDirectory());
                                    if ( log.isDebugEnabled() )
                                        log.debug("read linked embedded file. connection string = " + StringUtils.scrubPassword(url));
                                    BaseAccessProvider provider = findAccessProvider(url, processReport.getBaseDirectory());
                                    if (provider == null)
                                        throw new DataSourceException("Embedded file uses unsupported connection string " + url, 12);
                                    loadStream = provider.readImport(url, processReport.getBaseDirectory());
                                    data = IOUtils.toByteArray(loadStream.getStream());
                                }

                                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                                li = importDocument(li, filename, stream, ImportTag.StripMode.NOTHING,
                                        null, null, BaseTag.useChildStyles(null, properties),
                                        false, false, false, datasourceState, false);
                                stream.close();
                                if ( loadStream != null )
                                    loadStream.close();
                                return li;
                            }
                        }
                    }

                    elem = processEmbeddedObject( elemObject );
                    elem = elem.duplicate(1, 0);
                    break;
                }
            case Element.TYPE_DRAWING:
                elem = elem.duplicate(1, 0);
                break;
            case Element.TYPE_FOOTNOTE_REFERENCE:
                {
                    int refId = docHeader.getOrCreateFootnoteId( ((ElementFootnoteReference)elem).getRefId() );
                    elem = elem.duplicate(1, 0);
                    ((ElementFootnoteReference)elem).setRefId( refId );
                    break;
                }
            case Element.TYPE_SECTION_END:
                // Imports deferred for the current section run at this element, and the element
                // itself is not added.
                processPendingImports(li, currentSection);
                return li;

            default:
                // Other types are duplicated only when the row depth is above 1. Otherwise the
                // template instance itself is added.
                if ( getRowDepth() > 1 )
                    elem = elem.duplicate(1, 0);
                break;
        }

        // Block elements record their column and row within the innermost table.
        if ( body.hasAnyTable() && elem instanceof ElementBlock ) {
            int tableDepth = body.countTables();
            ((ElementBlock)elem).setTopLeft(new PointInt(body.getColumnAt(tableDepth), body.getRowNumAt(tableDepth)));
        }

        // An import start followed by a worksheet inside a table saves the current body, merges
        // the open tables and pops one table level, so the imported sheet is not added inside the
        // table. The saved body is restored below once an import end is on top.
        if ( elem instanceof ElementImportStart && elem.getNext() instanceof ElementWorksheet && position.getTableDepth() > 0) {
            currentBody = body.snapshotBody();
            body.mergeAdjacentTables();
            position.popTableStack();
        }

        // When the output ends with an import end, building switches back to the body saved above.
        // A paragraph end that would follow a cell directly is then dropped instead of added.
        Element beforeAdd = body.findTopElement();
        if ( beforeAdd instanceof ElementImportEnd &&
             currentBody != null ) {
            body = currentBody;
            if ( body.findTopElement() instanceof ElementCell && elem instanceof ElementParaEnd )
                return li;
        }

        body.addElement(elem);
        switch ( elem.getType() ) {
            case Element.TYPE_PARA:
                updateListIndex((ElementPara)elem);
                break;
            case Element.TYPE_TABLE_END:
                {
                    if ( body.findTopElement() == null )
                        break;

                    ElementTable table2;    // the table may be followed by an import end
                    if ( body.findTopElement() instanceof ElementImportEnd )
                        table2 = (ElementTable)body.findTopElement().getPrev();
                    else
                        table2 = (ElementTable)body.findTopElement();
                    // Rows marked while the table was built are removed at table end. A table left
                    // with no rows is taken out of the output.
                    removeMarkedRows(table2);
                    if ( table2.getRowCount() == 0 ) {
                        body.getLastElement();
                    }
                    break;
                }
            case Element.TYPE_ROW_END:
                {
                    // A pending row delete applies to the row just added, and marks it only if
                    // every cell is blank.
                    if ( deleteRowPending ) {
                        markRowForRemoval(body.findTable().getLastRow());
                        deleteRowPending = false;
                    }

                    // Determine if row is same length as table to see if dimension info is dirty
                    ElementRow srcRow = li.currentRow();
                    ElementTable dstInnerTable = body.findTable();
                    ElementRow dstRow = dstInnerTable.getLastRow();
                    if ( srcRow != null && dstRow != null ) {
                        int srcNumCells = srcRow.getCellCount(); // cells in source row
                        int dstNumCells  = dstRow.getCellCount(); // cells in inner table output so far
                        int dstTrueNumCells = dstRow.getColumnSpan();
                        int dstNumCols  = dstInnerTable.getEstimatedColumnCount();

                        // The table is marked dirty when the output row has a different cell count
                        // from the source row, or its span differs from the estimated column
                        // count. For example, a 3-cell source row written as 2 cells sets dirty.
                        if ( srcNumCells != dstNumCells || dstTrueNumCells != dstNumCols )
                            dstInnerTable.dirty = true;
                    }

                    // This clears dirty again for the row ending a for-each inside a worksheet.
                    if ( currentTag instanceof EndForEachTag && worksheet != null )
                            dstInnerTable.dirty = false;
                    break;
                }
            default:
                break;
        }

        return li;
    }

    /**
     * Pending imports are collected first and removed in a second loop, because removing from
     * importSections while walking its key set would throw ConcurrentModificationException. Only
     * imports whose section is this exact section instance (==) run here.
     */
    private void processPendingImports(DocIterator di, ElementSection section) throws OutputLimitationException, TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, DataSourceException, TagException, IOException {
        if ( importSections.isEmpty() )
            return;

        List<ImportTag> toDoImports = new ArrayList<>();
        for ( ImportTag pendingImport : importSections.keySet() ) {
            ElementSection importSection = importSections.get(pendingImport);
            if ( importSection == section )
                toDoImports.add(pendingImport);
        }

        for ( ImportTag pendingImport : toDoImports ) {
            processImport(di, pendingImport, true);
            importSections.remove(pendingImport);
        }
    }

    /**
     * Returns the object unchanged when it has no embedded bytes or is not a worksheet,
     * presentation or document. Otherwise the embedded file is run as its own report with this
     * processor as context.
     */
    private Element processEmbeddedObject(ElementObject elemObject) throws DataSourceException, TagException, InvalidImportException, TableForEachExpansionHandlerException {
        DocHeader.EmbedData embedData = docHeader.getEmbed(elemObject.getEmbedIndex());
        if ( embedData == null || embedData.getData() == null)
            return elemObject;

        ProcessReport procEmbed;
        try {
            if ( elemObject.isWorksheet() )
                procEmbed = new ProcessXlsx(new ByteArrayInputStream(embedData.getData()));
            else if ( elemObject.isPresentation() )
                procEmbed = new ProcessPptx(new ByteArrayInputStream(embedData.getData()));
            else if ( !elemObject.isDocument() ) {
                if ( log.isInfoEnabled() )
                    log.info( "Don't know how to process embedded objects of type " + elemObject.getOleType());
                return elemObject;
            }
            else
                procEmbed = new ProcessDocx(new ByteArrayInputStream(embedData.getData()));
        }
        catch (SetupException e) {
            throw new DataSourceException("Error opening embedded object " + embedData.getName(), e, 0);
        }

        byte[] createdReport;
        int indexScreenShot = -1;
        try {
            procEmbed.processSetup(16384);
            Document doc = applyDatasources(this, null, procEmbed.docToken, procEmbed, null, null, phoneHomeStats, errorHandler);
            // In modes 2 and 4, an embedded file whose tags were not processed keeps its original
            // bytes in a new embed entry.
            if ( !doc.getHeader().isProcessedTags() && ( reportApi.getModeProcessEmbedded() == 2 ||
                                reportApi.getModeProcessEmbedded() == 4 ) ) {
                int index = docHeader.addEmbed(embedData.getName(), embedData.getData(),
                        embedData.getRelationship());
                ElementObject createdObject = new ElementObject(elemObject);
                createdObject.setEmbedIndex(index);
                return createdObject;
            }

            procEmbed.docToken = doc;
            procEmbed.processComplete();
            // This relies on the embedded processor writing to a ByteArrayOutputStream; any other
            // stream type fails the cast.
            createdReport = ((ByteArrayOutputStream)procEmbed.getReport()).toByteArray();
            // Outside mode 4, page "0" of the generated report is rendered, and the image at index
            // 0 becomes the object's PNG screenshot.
            if ( reportApi.getModeProcessEmbedded() != 4 ) {
                // render the first page of the created report as a png preview
                int dpi = DrawingMLGraphics.getDPI();
                ProcessImage img = new ProcessImage(new ByteArrayInputStream(createdReport),
                        1, dpi);
                img.setRenderPages("0");
                img.setRenderExtent(7);
                img.processSetup();
                img.processComplete();
                BufferedImage imageThumbnail = ImageHandler.bitmapToImage(img.getPages().get(0),
                        1);
                byte[] png = ImageHandler.imageToBitmap(imageThumbnail, dpi, 1);
                indexScreenShot = docHeader.addPicture(null, 1, png, false);
            }
        }
        catch (AlreadyProcessedException | TemplateParseException | IOException | OutputLimitationException |
                SetupException e) {
            throw new DataSourceException("Error parsing embedded object " + embedData.getName(), e, 0);
        }

        int index = docHeader.addEmbed(embedData.getName(), createdReport,
                embedData.getRelationship());
        ElementObject createdObject = new ElementObject(elemObject);
        createdObject.setEmbedIndex(index);
        if ( indexScreenShot != -1 )
            createdObject.setCacheIndex(indexScreenShot);
        return createdObject;
    }

    private void updateListIndex(ElementPara para) throws DataSourceException {
        // update paragraph list index since we may be inside a new foreach tag group
        // We want a unique count for each foreach tag group
        if ( !para.getParaProps().hasListIndex() )
            return;

        // When the top tag resets lists and shouldRestartList agrees, a numbered list index is
        // remapped through mapListIndex. The new index is kept in listIndex so later paragraphs
        // with the same original index reuse it.
        TagState ts = tagStack.topTag();
        ListIndexProperty li = tagStack.currentState().getPrevPara().getParaProps().getListIndex();
        if ( ts!=null && ts.isResetLists() && shouldRestartList(li) ) {
            currentTagLevel = li.getIndex();
            if ( li!=null && !li.isOff() && docHeader.getParaListForIndex(li.getIndex()).isNumbered() ) {
                int i = ts.mapListIndex(docHeader, li.getIndex());
                ListIndexProperty newLi = new ListIndexProperty(i);
                tagStack.currentState().getPrevPara().getParaProps().setListIndex(newLi);
                listIndex = newLi;
            }
        } else if ( currentTagLevel != -1 && listIndex != null &&
                currentTagLevel == li.getIndex() )
            tagStack.currentState().getPrevPara().getParaProps().setListIndex(listIndex);
    }

    /**
     * Returns true when an active iterator belongs to a for-each on the main tag stack and this is
     * the first check, the iterator index has moved, or the list index differs from
     * currentTagLevel. It records lastIteratorIndex as a side effect.
     */
    private boolean shouldRestartList(ListIndexProperty li) throws DataSourceException {
        for ( DataSourceNode node : dataSources.nodesArray() ) {
            if ( node.getIterator() == null )
                continue;

            for ( int i=mainPosition.getTagStack().length-1; i>=0; i-- ) {
                if ( mainPosition.getTagStack()[i].getTag() instanceof ForEachTag ) {
                    ForEachTag forEachTag = (ForEachTag)mainPosition.getTagStack()[i].getTag();
                    if ( node.getIterator().getTag() == forEachTag ) {
                        if ( lastIteratorIndex == -1 ||
                                lastIteratorIndex != node.getIterator().getIndex() ||
                                li.getIndex() != currentTagLevel ) {
                            lastIteratorIndex = dataSources.nodesArray()[0].getIterator().getIndex();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only rows whose cells are all blank are marked. rowsRemoved tells removeMarkedRows there is
     * work to do.
     */
    private void markRowForRemoval(ElementRow row) {
        if ( row == null )
            return;

        if ( row.allCellsBlank(true) ) {
            row.markAdjusted();
            rowsRemoved = true;
        }
    }

    /**
     * Looks for all rows marked for removal and removes them all
     */
    private void removeMarkedRows(ElementTable table) {
        // Does nothing unless a row was marked. Rows are reindexed after removal, and the flag is
        // reset.
        if ( !rowsRemoved )
            return;

        Iterator it = table.rowIterator();
        while ( it.hasNext() ) {
            ElementRow row = (ElementRow)it.next();
            if ( row.isAdjusted() )
                it.remove();
        }
        table.reindexRows();
        rowsRemoved = false;
    }

    /**
     * Make sure that any text we did not yet add is added.
     */
    private void flushPendingText() {
        StringBuilder prevCellText = tagStack.currentState().getResultText();
        if ( prevCellText != null && prevCellText.length() > 0 ) {
            body.addElement(new ElementText(prevCellText));
            tagStack.currentState().clearResult();
        }
    }

    private boolean charOrParaAdded = false;
	/**
	 * handle a chart tag.
	 * @param cur current position in body document.
	 * @param tag chart tag.
	 * @param chartEl chart element of the template.
	 * @return updated cur.
	 * @throws TagException
	 * @throws TinyException
	 *  @throws IOException
	 */
	private DocIterator processChart(DocIterator cur, ChartTag tag, ElementChart chartEl) throws TagException, IOException, 
		DataSourceException, TemplateParseException, TinyException, OutputLimitationException, IllegalArgumentException, InvalidImportException, TableForEachExpansionHandlerException {

		// Checked before anything else, so a missing chart element neither writes a named element
		// nor counts toward the chart stats.
		if (null == chartEl)
			throw new IllegalArgumentException("Chart element cannot be null");

		addNamedElement(tag, null);
        phoneHomeStats.incrementCharts(); // For PhoneHome
		
		// The data set is fetched once and shared by both output paths.
		final IChartDataSet chartData = getChartData(tag);
		// In same-OpenXml mode the template chart is kept as a native chart with the data
		// attached. Otherwise renderChart picks native chart XML or an image.
		if(processReport.isSameOpenXml()) 
			return processChartSimple(chartEl, chartData, cur);
		else
			return renderChart(chartEl, tag, chartData, cur);
	}

    private IChartDataSet getChartData(ChartTag tag) throws DataSourceException {
    	final IChartDataSet data = dataSources.findNode(tag.getDatasource()).getData(tag, dataSources.nodesArray(), locale);
    	// Titles are built from the same data source node that supplied the data.
    	data.setTitles(new ChartTitles(dataSources.findNode(tag.getDatasource()), dataSources.nodesArray(), tag, locale));
    	return data;
    }

    private DocIterator processChartSimple(ElementChart chartEl, IChartDataSet data, DocIterator cur)
    		throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException {
		// The data and preparation go on the element returned by copy, not on chartEl as passed
		// in.
		chartEl = chartEl.copy(1, 0);
		chartEl.setChartData(data);
		chartConverter.writeChartData(chartEl);
		return processElement(cur, chartEl, true);
	}

	private DocIterator renderChart(ElementChart chartEl, ChartTag tag, IChartDataSet chartData, DocIterator cur)
			throws TableForEachExpansionHandlerException, TagException, IOException, DataSourceException, TemplateParseException,
			OutputLimitationException, InvalidImportException {

		// The size comes from the template's extent. ChartML is built before the size limits are
		// checked, so a ChartML failure throws even for charts that would take the native XML
		// path.
		Pair<Integer, Integer> chartDimensions = getChartSize(chartEl);
		ChartModel chartml = buildChartML(tag, chartData, chartDimensions.first, chartDimensions.second);
		chartEl = chartEl.copy(1, 0);

		try {

			//
			// Charts too large to render as an image are written as native chart XML:
			//
			if (!canRenderChart(tag, chartData)) {
				
				// Chart is over the limits in canRenderChart. It is written as chart XML filled
				// with the data, and no image is made. The data set stays attached to the element;
				// it is closed only on the image path below.
				chartEl.setChartXml(ChartXmlSupport.generateChartXml(chartEl.getChartXml(), (ChartTag)chartEl.getTag(), chartData, docHeader.getOfficeVersion()));
				String xml = ChartXmlSupport.updateDrawingDescription(chartEl.getDrawingXml(), null);
				chartEl.setDrawingXml(xml);
				chartEl.setTagged(true);
				chartEl.setChartData(chartData);
				return processElement(cur, chartEl, true);
			}
						
		} catch (TinyException | BadElementException e) {
			// If building the chart XML fails, the XML is cleared and the chart falls through to
			// image rendering.
			DebugException2.breakIfDebug();
			log.warn("processChart", e);
			chartEl.setChartXml(null);
		} catch (TableForEachExpansionHandlerException e) {
			throw new RuntimeException(e);
		}
		
		//
		// Render all other charts as images:
		//
		try {
			final ChartProvider chartProvider = processReport.getChartProvider();
			if(chartProvider == null)
				throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.",  null);
				
			final int imageFormat = processReport.getChartRenderType();
			ElementPict pict = new ElementPict(	docHeader, 
					chartProvider.buildChart(chartml, chartData, chartDimensions.first, chartDimensions.second, locale, docHeader.getTheme(), imageFormat, docHeader).getStream(), 
					tag, imageFormat );
			// The image gets the same width and height it was rendered at.
			pict.setExtent(new Extent(chartDimensions.first, chartDimensions.second));
			// Excel output gets a fixed text wrap and z-order 1. Other formats keep the template's
			// z-order.
			if (docHeader.isExcelFormat()) {
				pict.msoWrap = new TextWrap((byte) 110);
				pict.setZIndex(1);
			} else {
				pict.setZIndex(null == chartEl ? 0 : chartEl.getZIndex());
			}		
			pict.setTagged(true);
			return processElement(cur, pict,  true);
		} finally {
			chartData.close();
		}
	}

	/**
	 * Width is first and height is second in the pair.
	 */
	private Pair<Integer, Integer> getChartSize(ElementChart chart) {
		return new Pair<Integer, Integer>(chart.getExtent().getWidth(), chart.getExtent().getHeight());
	}

	private ChartModel buildChartML(ChartTag tag, IChartDataSet chartData, int chartWidth, int chartHeight) throws IOException, DataSourceException {
		try {
			ChartModel chartml = ChartXmlSupport.buildChartTagResult(tag, chartData, docHeader.getOfficeVersion());
			((ChartPart) chartml).setWidth(chartWidth);
			((ChartPart) chartml).setHeight(chartHeight);
			chartData.applyChartML(chartml, docHeader);
			return chartml;
		} catch (TinyException | BadElementException | TagException error) {
			throw new RuntimeException("Error processing ChartML for classic chart tag: " + tag.safeToText());
		}
	}

	/**
	 * Returns false when the chart is too busy to render as an image. The limits are: more than
	 * 255 graphs; more than 4000 points in a 3D graph or 32000 in a flat one; or more than 256000
	 * points over all graphs. Each limit is exceeded only when strictly greater.
	 */
	private boolean canRenderChart(ChartTag chartTag, IChartDataSet chartData) {
		boolean okToDoChart = true;

		// Check for valid # of graphs in chart:
		if (chartData.graphs().size() > 255) {
			DebugException2.breakIfDebug();
			return false;
		} else {

			// Check for valid # of points in chart:
			int totalPoints = 0;
			// Points are summed over every series of a graph, and the running total is checked
			// after each graph. Example: eight flat graphs of 30000 points reach 240000 and pass;
			// a ninth brings the total to 270000 and fails.
			for (int i = 0; i < chartData.graphs().size(); i++) {
				// 3D is decided per graph index, so each graph gets its own per-graph limit.
				boolean is3D = chartTag.is3D(i);
				int numPoints = 0;
				for (Object series : chartData.graphs().get(i).getSeries()) {
					numPoints += ((IChartSeries) series).getPlotPoints().length;
				}

				// Chart points check:
				boolean isChartTooBusy = (is3D && numPoints > 4000) || (!is3D && numPoints > 32000);
				if (isChartTooBusy) {
					okToDoChart = false;
					break;
				}

				// Total chart points check:
				totalPoints += numPoints;
				if (totalPoints > 256000) {
					okToDoChart = false;
					break;
				}
			}

		}
		return okToDoChart;
	}

	/**
	 * handle an out tag.
	 * @param cur current position in body document.
	 * @param tag out tag.
	 * @return updated cur.
	 * @throws TagException
	 * @throws TinyException
	 *  @throws IOException
	 */
	private DocIterator processOut(DocIterator cur, OutTag tag) throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, 
                                               TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
		boolean addAsText = true;
		ValueFormatter.FormattedValue result = null;
		Object obj = null;

		boolean isExcelTemplate = docHeader.isExcelFormat();
		final int tableDepth = body.findNestedTableLevel();
		String format = tag.getFormat();

		String originalFormat = format;
		tag.scrubUnneededCharacterCodes();

		// first see if we should pull the formatting from cell.
		if (format.isEmpty() && isExcelTemplate && tableDepth != -1) {
			// grab field XML format string and apply it to value below
			String fmt = docHeader.getWorkbook().getFormatCode(body.getCellAt(tableDepth).getProps().resolveNumberFormat());
			// With no format on the tag, an Excel template inside a table takes the cell's format
			// code. If the cell has none, TIME falls back to "hh:mm:ss a" and anything else to
			// "General", so format is no longer empty on this path.
			if (null != fmt && fmt.length() > 0)
				format = fmt;
			else {
				if (tag.getAttribute("type").equals("TIME"))
					format = "hh:mm:ss a";
				else
					format = "General";
			}
		}

		try {
			// An empty select evaluates nothing. obj and result stay null, and only the display
			// and debug handling below can add output.
			if (tag.getNode().length() > 0) {
				MacroState wms = acquireMacroState();
				// An equation takes precedence. If it throws for any reason, the plain selected
				// value is used instead.
				if (null != tag.getAttribute("equation") && tag.getAttribute("equation").length() > 0) {
					try {
                        final String equation = tag.getAttribute("equation");
						obj = MacroEvaluator.evaluate(wms, equation, null, dataSources.findNode(tag.getDatasource()), dataSources.nodesArray(), locale, properties);
                    } catch (Exception e1) {
						log.warn("processOut", e1);
						DebugException2.breakIfDebug();
						// otherwise just grab value without equation
						obj = dataSources.findNode(tag.getDatasource()).getOut(tag, dataSources.nodesArray(), LocaleHelper.chooseParseLocale(processReport,locale), wms);
					}
				} else
					obj = dataSources.findNode(tag.getDatasource()).getOut(tag, dataSources.nodesArray(), LocaleHelper.chooseParseLocale(processReport,locale), wms);
				releaseMacroState(wms);

				// The check runs before the null test, so a missing value can be reported or raise
				// here.
				errorHandler.check(tag, obj, dataSources.findNode(tag.getDatasource()), dataSources.nodesArray());
				if (processReport.getDataMode() != 0) {
					addNamedElement(tag, tag.formatText(obj, null, locale, false,false).getText());
				}

				if (null != obj) {
					// Values are unboxed before the type tests below.
					obj = EvsavoWrapper.unbox(obj);

					// For PDF the value must be a byte array. The element is added and the method
					// returns at once, skipping display, condition, paragraph and field-index
					// handling.
					if (tag.getAttribute("type").equals("PDF")) {
						ElementPdf pdf = new ElementPdf(tag, new ByteArrayInputStream((byte[]) obj));
						body.addElement(pdf);
						return cur;
					}

					String formatArg = format;
					// With a pattern attribute, a named style (SHORT, MEDIUM, LONG, FULL) is not
					// passed to formatText.
					if (tag.containsAttribute("pattern")) {
						if (format.equals("SHORT") || format.equals("MEDIUM") || format.equals("LONG") || format.equals("FULL"))
							formatArg = null;
					}

					result = tag.formatText(obj, formatArg, locale, false, false);
					if (log.isDebugEnabled())
						log.debug("formatText(" + obj + ", " + formatArg + ", " + locale + ")");

					// The format is converted only after the first formatText, so later formatting
					// and cell number formats use the converted string.
					if (format.length() > 0)
						format = OutTag.convertFormat(format);

					if (tableDepth != -1) {
						ElementCell cell = body.getCellAt(tableDepth);
						// A cell that already holds content keeps its format. It loses any raw
						// value, and the text is still added below.
						if (!cell.isEmpty(true)) {
							// If cell has something in it already (like a picture), take it no further:
							cell.setRawValue(null);
							cell.setCellType((byte) 0);
						} else {
							
							int cellFormatNumber = cell.getProps().resolveNumberFormat();
	
							if (isExcelTemplate) {
								String excelFormat = docHeader.getWorkbook().getFormatCode(cell.getProps().resolveNumberFormat());
								// A cell with no format code of its own gets the tag's format
								// added to the workbook, unless that format contains "General".
								if ((null == excelFormat || excelFormat.length() == 0) && (format.length() > 0) && !format.contains( "General") )
									// def format - lets add in
									cellFormatNumber = docHeader.getWorkbook().getOrAddNumberFormat(format);
									
								// Do not set format if it contains @:
								boolean okToConvert = format != null && format.indexOf('@') == -1;
								
								if (!okToConvert)  { 
									cell.setCellType((byte) 0);
								} else {
									// if string, now is time to convert it.
									if (obj instanceof String) {
										// A string value is tried first as a locale number, then
										// as a date for the tag's type. On success the display
										// text is reformatted from the converted value.
										Number num = NumberUtils.parseLocalized((String) obj, locale);
										if (null != num) {
											obj = num;
											result = tag.formatText(obj, format, locale, false, false);
										} else {
											Object date = StringTagFormatter.dataToRaw((String) obj, tag.getAttribute("type"), format, locale, false);
											if (date instanceof Date) {
												obj = date;
												result = tag.formatText(obj, format, locale, false, false);
											}
										}
									}
								}
							} else {
								// Outside Excel templates, any non-empty format is added to the
								// workbook.
								if (format.length() > 0) {
									cellFormatNumber = docHeader.getWorkbook().getOrAddNumberFormat(format);
								}
							}
							
							boolean hasType = tag.getAttribute("type") != null && tag.getAttribute("type").length() > 0;
							// The type attribute, or the value's class, picks a number format only
							// when the tag gives no format. An unknown type leaves the cell's
							// format as it is.
							if (format.length() == 0) {
								if (hasType) {
									switch (tag.getAttribute("type")) {
										case "NUMBER":
											cellFormatNumber = 3;
											break;
										case "CURRENCY":
											cellFormatNumber = docHeader.getWorkbook().getOrAddNumberFormat("\"$\"#,##0.00");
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
								} else if (obj instanceof Date) {
									cellFormatNumber = 14;
								} else if (obj instanceof Number) {
									cellFormatNumber = 2;
								}
							}
							// Props are replaced and the cell is flagged only when the format id
							// actually changes.
							if (cellFormatNumber != cell.getProps().resolveNumberFormat()) {
								cell.setProps(new ElementCellProps(cell, cell.getProps())); 
								cell.getProps().setNumberFormat(cellFormatNumber);	// update the format id
								cell.setConditionalFormatApplied(true);
							}
	
							// Cleared first, so a value that is neither a number nor a date leaves
							// no raw value.
							cell.setRawValue(null);
							if (obj instanceof Number || obj instanceof Date || obj instanceof EvsavoDateTime) {
								DebugException2.breakIf(obj instanceof Date);
								cell.setRawValue(obj);
								// A cell already of type 2 keeps its type.
								if (cell.getCellType() != 2)
									cell.setCellType(obj instanceof Number ? (byte) 1 : (byte) 6);
	
								// Non-Excel output always adds text. In Excel only a type-0 cell
								// does. With a type attribute, a pattern forces text; otherwise
								// text is added when the format is empty or contains '@'.
								addAsText = !isExcelTemplate || (cell.getCellType() == 0);
								if (!addAsText && hasType) {
									if (null != tag.getAttribute("pattern") && tag.getAttribute("pattern").length() > 0)
										addAsText = true;
									else
										addAsText = (null == format) || format.length() == 0 || format.indexOf('@') != -1;
								}
	
								// The format is recorded only for values stored raw, with no
								// condition, and not for typed tags in Excel templates.
								if (!addAsText && !tag.containsAttribute("condition") && !(isExcelTemplate && hasType))
									tagStack.currentState().appendResult(result);
							} else {
								cell.setCellType((byte) 0);
							}
						}
					}
				}
			}
		} catch (DataSourceException dse) {
			// An ignored error returns cur with nothing added: no text, paragraph or field index.
			// A DataSourceException is tagged with this tag if it has none.
			if (!errorHandler.ignore(tag, dse)) {
				if (null == dse.getTag())
					dse.setProperties(tag);
				log.warn("processOut", dse);
				throw dse;
			}
			return cur;
		} catch (NumberFormatException nfe) {
			if (!errorHandler.ignore(tag, nfe)) {
				log.warn("processOut", nfe);
				throw nfe;
			}
			return cur;
		} catch (IOException pfe) {
			if (!errorHandler.ignore(tag, pfe)) {
				log.warn("processOut", pfe);
				// A read failure is rethrown as a DataSourceException unless the tag ignores it.
				throw new DataSourceException("Error processing PDF read from tag select", pfe, 1);
			}
			return cur;
		}

		ElementPara prevPara = tagStack.currentState().getPrevPara();
		ElementChar prevChar = tagStack.currentState().getPrevChar();
		ElementPara newPara = null;
		ElementChar newChar = null;

		// With no current body, a paragraph and character run are started, copied from the
		// previous state when present, so the text has a container. They are closed with
		// ElementParaEnd below.
		if (body.getCurrentBody() == null) {
			if (null != prevPara)
				newPara = prevPara.copy(0, 0);
			else
				newPara = new ElementPara();

			if (null != prevChar)
				newChar = prevChar.copy(3, 0);
			else
				newChar = new ElementChar();

			body.addElement(newPara);
			body.addElement(newChar);
			tagStack.currentState().setPrevPara(newPara);
			tagStack.currentState().setPrevChar(newChar);
		}

		// The display attribute is tried first. If it yields an iterator, no text is inserted here
		// and the table cell loses its raw value and type.
		DocIterator rtn = evaluateDisplay(tag.getAttribute("display"), null == result ? null : result.getText(), cur, tag.getDatasource());
		if (null != rtn) {
			tagStack.currentState().reset();
			if (tableDepth != -1) {
				ElementCell cell = body.getCellAt(tableDepth);
				cell.setRawValue(null);
				cell.setCellType((byte) 0);
			}
			cur = rtn;
		} else if (tag.containsAttribute("condition")) {
			// A condition receives "" when there is no formatted value.
			cur = applyConditionalFormatting(cur, tag, result == null ? "" : result.getText(), obj, false);
		} else if (null == result && processReport.isDebugMode())
			cur = processElement(cur, new ElementText("Nonexistent node: " + tag.toText()), true);
		else if (addAsText && null != result && result.getText().length() > 0) {
			// A colored value gets a character element with that fore color before the text. The
			// iterator from processElement is not kept.
			if (null != result.getColor()) {
				ElementChar chrColor;
				ElementChar chr = tagStack.currentState().getPrevChar();
				if (null != chr)
					chrColor = new ElementChar(chr);
				else
					chrColor = new ElementChar();
				chrColor.setForeColor( new ColorProperty(result.getColor()));
				processElement(cur, chrColor, false);
			}
			
			cur = insertText(cur, result.getText());
		}

		if (null != newPara) {
			tagStack.currentState().setPrevPara(newPara);
			tagStack.currentState().setPrevChar(newChar);
			body.appendElement(new ElementParaEnd(newPara));
		}
		// Runs on every path that reaches here, after the text is inserted.
		copyFieldIndex(body, cur);
		return cur;
	}

	/**
	 * If there is a field index at the cursor and a text at the top of dest, add a copy of the field index
	 * holding that text to dest.
	 *
	 * @param dest document to copy to.
	 * @param src document to copy from.
	 */
	private void copyFieldIndex(DocBody dest, DocIterator src) {
		// Acts only when the next source element is a field index entry and the top of dest is
		// text. It then advances src past the entry.
		if (!(src.peek() instanceof ElementFieldIndexEntry) || !(dest.findTopElement() instanceof ElementText))
			return;

		ElementFieldIndexEntry xe = ((ElementFieldIndexEntry) src.advance());
		xe = new ElementFieldIndexEntry(xe, 3);
		ElementText text = (ElementText) dest.findTopElement();
		xe.setText(text.getText());
		dest.addElement(xe);
	}
	
    /**
     * Add a named element to the namespace of a data output stream. Does nothing if processReport.getDataMode() ==
     * 0.
     *
     * @param tag tag being read from report.
     * @param text the text of the element, otherwise null.
     * @return the element stream just written to.
     * @throws DataSourceException
     * @throws TinyException
     */
    private XmlWriter addNamedElement(BaseTag tag, String text) throws DataSourceException, TinyException {
		if (processReport.getDataMode() == 0)
			return null;
        // Brackets around a nickname are stripped, so "[Total]" gives "Total" and "[]" gives "".
        // An empty or unusable name falls back to the tag's node name.
        String name = tag.getAttribute("nickname");
        if (name.length() > 1 && name.charAt(0) == '[' && name.charAt(name.length() - 1) == ']')
            name = name.substring(1, name.length() - 1);
        name = StringUtils.makeSafeElementName(name);
        if (null == name || name.length() == 0)
            name = tag.tagNodeName();
        XmlWriter element = elementStack.getLast().writeText(name);
        // Bit 4 writes every attribute and takes precedence over bit 2, which writes only the
        // select. Bit 1 closes the element with the text when text is non-null.
        if ((processReport.getDataMode() & 4) != 0) {
            for (Object o : tag.getAttributes().entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                element.addNamespace2((String) entry.getKey(), (String) entry.getValue());
            }
        } else if ((processReport.getDataMode() & 2) != 0) {
			DebugException2.breakIfDebug();
            element.addNamespace2("select", tag.getNode());
        }
		if ((processReport.getDataMode() & 1) != 0 && null != text)
			element.endElement(text);
        return element;
    }

    /**
     * Apply conditional formatting to an excel out tag.
     *
     * @param cur location to add element to.
     * @param tag out tag to parse and evaluate.
     * @param s string returned by out tag. It will be added to the document.
     * @param obj node returned by the select.
     * @param isTemplate if true, the character after the text is not added.
     */
    private DocIterator applyConditionalFormatting(DocIterator cur, OutTag tag, String s, Object obj, boolean isTemplate)  throws DataSourceException, InvalidImportException, TagException, OutputLimitationException, TemplateParseException, IOException, TableForEachExpansionHandlerException {
        String property = null;
        try {
            if (!tag.containsAttribute("condition"))
                return cur;

            property = tag.getAttribute("condition");

            String convertedToSingleLine = org.apache.commons.lang3.StringUtils.trim(property);
            // Syntax: sets separated by ";;", each "condition::formatting[::stopIfTrue]",
            // formatting settings separated by "//". Example: "c1::f1//f2;;c2::f3::true" applies
            // f1 and f2 when c1 holds, then f3 and stops when c2 holds. An empty attribute yields
            // no sets and plain text.
            String[] sets = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens( convertedToSingleLine , ";;");
            if (sets.length == 0) {
                return insertText(cur, s);
            }

            // Both start as copies of the current character. Settings change preChar only;
            // postChar is written after the text to restore the run.
            ElementChar preChar = new ElementChar(tagStack.currentState().getPrevChar());
            ElementChar postChar = new ElementChar(tagStack.currentState().getPrevChar());
            ElementCell cell = null;
            if (body.hasAnyTable()) {
                cell = body.getCellAt(body.findNestedTableLevel());
                if (cell.getCellType() == 7)
                    cell.setCellType((byte) 0);
            }
            for (String set : sets) {
                String[] conditionSet = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(org.apache.commons.lang3.StringUtils.trim(set), "::");

                // A set without formatting is skipped.
                if (conditionSet.length < 2) {
                    continue;
                }

                String condition = org.apache.commons.lang3.StringUtils.trim(conditionSet[0]);
                String formatting = org.apache.commons.lang3.StringUtils.trim(conditionSet[1]);
                String stopIfTrue = conditionSet.length >= 3 ? org.apache.commons.lang3.StringUtils.trim(conditionSet[2]) : "false";

                // Conditions are evaluated as formulas, so a missing leading "=" is added.
                if (!condition.startsWith("=")) {
                    log.info(String.format("Condition [%s] doesn't start with [%s].  Fixing.", condition, "="));
                    condition = "=" + condition;
                }
                MacroState wms = acquireMacroState();
                boolean result = MacroEvaluator.evaluateBoolean(condition, null, dataSources.findNode(tag.getDatasource()), dataSources.nodesArray(), locale, wms, properties);
                releaseMacroState(wms);
                if (result) {
                    if (null != cell)
                        cell.setConditionalFormatApplied(true);
                    String[] formatSettings = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(org.apache.commons.lang3.StringUtils.trim(formatting), "//");
                    for (String formatSetting : formatSettings) {
                        String format = org.apache.commons.lang3.StringUtils.trim(formatSetting);

                        // Each setting gets a fresh processor and state but shares preChar and the
                        // cell. A non-empty text from a later setting overrides earlier ones.
                        FormatProcessor formatProccesor = new FormatProcessor();
                        SpreadsheetState xsnvState = createState(preChar, cell);
                        formatProccesor.apply( format, tag, xsnvState, obj);

                        // When text is set by text="" don't insert the default value.
                        if (!org.apache.commons.lang3.StringUtils.isEmpty(xsnvState.result))
                            s = xsnvState.result;
                    }
                    // Every true set applies in order unless a matched set has stopIfTrue "true",
                    // in any case.
                    if (stopIfTrue.equalsIgnoreCase("true"))
                        break;
                }
            }

            if (!preChar.equals(postChar))
                cur = processElement(cur, preChar, true);

            cur = insertText(cur, s);
            if (null != postChar && !isTemplate)
                cur = processElement(cur, postChar, true);

            return cur;
        } catch (Exception exc) {
            log.warn("applyConditionalFormatting(" + property + ")", exc);
            cur = insertText(cur, s);
            return cur;
        }
    }

    private SpreadsheetState createState(ElementChar preChar, ElementCell cell) {
        SpreadsheetState state = new SpreadsheetState();
        state.charOn = preChar;
        state.cellOn = cell;
        state.locale = locale;
        state.setReport(this);
        state.header = docHeader;
        return state;
    }
	
	private DocIterator processQuery(DocIterator cur, QueryTag tag) throws DataSourceException, TinyException {
		try {
			boolean resultExists = dataSources.findNode(tag.getDatasource()).addQuery(tag, dataSources.nodesArray());
			// A query with no result is reported to the error handler as a null value.
			errorHandler.check(tag, resultExists ? true : null, dataSources.findNode(tag.getDatasource()), dataSources.nodesArray());
			body.advanceBody(cur); // keep up-to-date
			addNamedElement(tag, null);
			return cur;
		} catch (DataSourceException dse) {
			if (errorHandler.ignore(tag, dse))
				return cur;
			log.warn("processQuery", dse);
			throw dse;
		}
	}

    private DocIterator processSet(DocIterator li, SetTag tag)
        throws DataSourceException, TinyException
    {
        try
        {
            MacroState wms = acquireMacroState();
            DataSourceNode top = dataSources.findNode(tag.getDatasource());
            top.addSet(tag, dataSources.nodesArray(), LocaleHelper.chooseParseLocale(processReport, locale), wms);
            releaseMacroState(wms);

            /* Check param constraints */
            Object rawValue = this.processReport.getParameters().get(tag.getAttribute("var"));
            // The raw parameter value is taken from the report parameters by the tag's var
            // attribute, not from the set result.
            errorHandler.check(tag, rawValue, dataSources.findNode(tag.getDatasource()), dataSources.nodesArray());
            
            addNamedElement(tag, (String) null);
            body.advanceBody(li);
        }
        catch (DataSourceException dse)
        {
            // Errors the handler ignores are swallowed. The iterator is returned without advancing
            // past the tag.
            if (!errorHandler.ignore(tag, dse))
            {
                log.warn("processSet", dse);
                throw dse;
            }
        }
        return li;
    }
    
    /**
     * Evaluates an If tag. If it is true the tag is pushed onto the tag stack, otherwise its body is processed as
     * false and the start paragraph is restored.
     *
     * @param li
     * @param tag the If being processed
     * @return the iterator
     */
    private DocIterator processIf(DocIterator li, IfTag tag)
        throws IOException, DataSourceException, InvalidImportException, OutputLimitationException, TagException, TemplateParseException, TinyException, TableForEachExpansionHandlerException
    {
        String ds = tag.getDatasource();
        DataSourceNode top = dataSources.findNode(ds);
        DataSourceNode[] nodes = dataSources.nodesArray();
        boolean exists;
        try {
            MacroState wms = acquireMacroState();
            exists = top.isIf(tag, nodes, wms);
            releaseMacroState(wms);
        }
        catch (DataSourceException dse)
        {
            if (!errorHandler.ignore(tag, dse))
            {
                log.warn("processIf", dse);
                throw dse;
            }
            // An ignored evaluation error is handled like a false condition, but the body is
            // expanded without the removed flag.
            expandTagBody(tag, li, false);
            return li;
        }
        // A false If directly after a ForEach marks the ForEach end as pending, so the loop can
        // close while the false body is dropped.
        if ((exists == false) && precededByForEach(tag))
            endForEachPending = true;
        /* Check param constraints */
        errorHandler.check(tag, exists ? Boolean.TRUE : null, top, nodes);
        
        // Captured before advanceBody so the paragraph and first char the tag sits in can be
        // rebuilt after a false body is thrown away.
        ParaCharPair start = captureAnchor();

        boolean removed =  body.advanceBody(li);
        XmlWriter elemDataXml;
        elemDataXml = addNamedElement(tag, (String) null);
        if (elemDataXml != null) 
        {
            elemDataXml.addNamespace2("value", exists ? "true" : "false");
            elementStack.add(elemDataXml);
        }
        if (exists)
        {
            tagStack.pushTag(tag, false);
            if ((body.getCurrentBody() instanceof ElementPara) && (li.peek() instanceof ElementPara))
                body.mergeAdjacentTables();
            pendingTag = null;
            ifEndIndex = -1;
            endOffset = -1;
            return li;
        }

        int stackSize = tagStack.currentState().tagCount();
        if (removed)
            expandTagBody(tag, li, true);
        else
            expandTagBody(tag, li, false);
        // The first entry of elementStack is never removed. An entry is dropped only when
        // expanding the false body left the tag stack depth as it was.
        if ((elementStack != null) && (elementStack.size() > 1) && (stackSize == tagStack.currentState().tagCount()))
            // the tag stack did not change, so drop the entry added for this tag
            elementStack.removeLast();
        
        // put back elements before cleanup
        insertStartElements(li, start);
        if ((li.peek() instanceof ElementParaEnd) && (body.getCurrentBody() instanceof ElementPara) && (body.findTopElement() instanceof ElementChar)
            && (body.getCurrentListBody().size() == 1))
        {
            boolean doRemove = true;
            if (((ElementPara) body.getCurrentBody()).getParent() instanceof PageHeader)
            {
                // check if we are the only element in body
                PageHeader headerParent = (PageHeader) ((ElementPara) body.getCurrentBody()).getParent();
                // A paragraph that is the only element of a page header is kept.
                doRemove = headerParent.getBody().size() != 1;
            }
            // Outside a table the empty paragraph is always removed. Inside one, it is removed
            // only if something other than paragraph ends follows before the cell end. Reaching a
            // cell end or the end of input keeps it, so the cell is not left without a paragraph.
            find_if_doRemove:
            if (body.hasAnyTable())
            {
                // in a table, remove only if something other than para ends follows before the cell end
                doRemove = false;
                // A snapshot is scanned so the look-ahead does not move li.
                DocIterator di = li.snapshot();
                Element next;
                do
                {
                    if (!di.hasNext())
                        break find_if_doRemove;
                    next = di.advance();
                    if (next instanceof ElementCellEnd)
                        break find_if_doRemove;
                } while (next instanceof ElementParaEnd);
                doRemove = true;
            }
            if (doRemove)
            {
                body.mergeAdjacentTables();
                body.getLastElement();
                // The paragraph is closed here, so the pseudo end that follows in the template
                // must not close another one.
                body.setSkipNextPseudoEnd(true);
            }
        }
        if ((body.getCurrentBody() instanceof ElementPara) && (li.peek() instanceof ElementPara) && (body.getDepth() > li.depth()))
            body.mergeAdjacentTables();
        DebugException2.breakIf((body.getDepth() == 1) && (li.peek() instanceof ElementText));
        return li;
    }

    /**
     * Finds the last paragraph in the parent list of the current body and its first char. The scan
     * stops at a table. Either field may stay null, which breakIf reports.
     */
    private ParaCharPair captureAnchor()
    {
        ParaCharPair start = new ParaCharPair();
        // Below depth 2 there is no parent list to search, so the top element is reopened first.
        if (body.getDepth() < 2)
        {
            body.appendElement(body.findTopElement());
            body.setSkipNextPseudoEnd(false);
        }
        if (body.getDepth() >= 2)
        {
            ListBody bodyParent = body.getListBodyAt(body.getDepth() - 2);
            ListIterator<Element> it = bodyParent.listIterator(bodyParent.size());
            Element elem;
            while (it.hasPrevious())
            {
                elem = it.previous();
                if (elem instanceof ElementPara)
                {
                    start.para = (ElementPara) elem;
                    for (Element elem2 : start.para.getListBody())
                    {
                        if (elem2 instanceof ElementChar)
                        {
                            start.character = (ElementChar) elem2;
                            break;
                        }
                    }
                    break;
                }
                if (elem instanceof ElementTable)
                {
                    DebugException2.breakIfDebug();
                    break;
                }
            }
        }
        else
        {
            DebugException2.breakIfDebug();
        }
        DebugException2.breakIf((start.para == null) || (start.character == null));
        return start;
    }

    /**
     * Rebuilds the start paragraph after a tag body has been expanded, so output continues in a
     * paragraph with the same properties.
     */
    private void insertStartElements(DocIterator li, ParaCharPair start)
    {
        if ((start.para != null) && (body.getCurrentBody() == null))
        {
            ListBody listBody = body.getCurrentListBody();
            int insertTopAt = listBody.size();
            ListIterator it = listBody.listIterator(listBody.size());
            // Scans backwards over marks. If the last other element is a paragraph, content
            // control or table, nothing is inserted. With an empty list, insertion is at index 0.
            // If the list holds only marks, the copy goes at the end.
            while (it.hasPrevious())
            {
                Element elem = (Element)it.previous();
                if (elem instanceof ElementMark)
                    continue;
                if (elem instanceof ElementPara)
                    insertTopAt = -1;
                else if (elem instanceof ElementContentControlBase)
                    insertTopAt = -1;
                else if (elem instanceof ElementTable)
                    insertTopAt = -1;
                else
                    insertTopAt = it.nextIndex();
                break;
            }
            if (insertTopAt >= 0)
            {
                Element elemNext = li.peek();
                // A copy is inserted only if more non-paragraph content follows. Otherwise the
                // next template paragraph supplies one.
                if ((elemNext != null) && !(elemNext instanceof ElementPara))
                {
                    // copy of the start para holding a copy of its first char
                    listBody.insertAt(insertTopAt, start.para.copy(3, 0));
                    ((ElementPara) listBody.get(insertTopAt)).getListBody().append(start.character.copy(3, 0));
                }
            }
        }
        if (body.getCurrentBody() == null)
        {
            if (body.findTopElement() instanceof IElementBody)
            {
                body.appendElement(body.findTopElement());
                body.setSkipNextPseudoEnd(false);
            }
            else
            {
                // restore start para and start char
                body.addElement(start.para.copy(3, 0));
                // If no start char was found, a new char takes the char props of the start
                // paragraph's style.
                Element newChar = start.character != null ? start.character.copy(3, 0) : new ElementChar(getHeader().getCharProps(start.para.getParaProps().getStyle()));
                body.addElement(newChar);
            }
        }
    }

    /*
     * Processes the body of a tag, then restores the paragraph it started in. An empty paragraph left behind in an
     * empty cell is removed again.
     */
    private DocIterator processTagBody(DocIterator li, BaseTag elem)
        throws IOException, DataSourceException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException
    {
        // Same anchor, expand and restore sequence as the false branch of processIf, but the body
        // is always expanded.
        ParaCharPair start = captureAnchor();
        boolean removed = body.advanceBody(li);
        expandTagBody(elem, li, removed);
        if ((elementStack != null) && (elementStack.size() > 1))
            elementStack.removeLast();
        insertStartElements(li, start);
        if ((body.getDepth() > 1) && (body.getElementAt(body.getDepth() - 2) instanceof ElementPara))
        {
            ElementPara lastPara = (ElementPara) body.getElementAt(body.getDepth() - 2);
            if (lastPara.isEmptyOrChar() && (li.peek() instanceof ElementParaEnd))
            {
                StringBuilder cellText = tagStack.currentState().getResultText();
                // An empty or char-only paragraph followed by a paragraph end is closed only while
                // no cell text has been collected.
                if ((cellText == null) || (cellText.length() == 0))
                {
                    body.appendElement(lastPara.getElement());
                    body.getLastElementAt(body.getDepth() - 1);
                    body.setSkipNextPseudoEnd(true);
                }
            }
        }

        return li;
    }

    /**
     * Returns null when the end tag's level is at or below level, which tells the caller to stop.
     * Otherwise it returns li.
     */
    private DocIterator processEndTag(DocIterator li, BaseTag elem, int level)
        throws IOException, DataSourceException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException
    {
        if (tagStack.topTag().getTag().getXmlType() == BaseTag.LINK || tagStack.topTag().getTag().getXmlType() == BaseTag.DRILL_DOWN)
        {
            // A link end is emitted only for LINK_GOOD. An empty link opened nothing, so it gets
            // no end element.
            if (tagStack.currentState().getLinkState() == LinkState.LINK_GOOD)
                processElement(li, new ElementLinkEnd(), true);
            tagStack.removeTag();
            tagStack.currentState().setLinkState(LinkState.LINK_NONE);
            return li;
        }
        if (!ForEachTag.isForEachTag(tagStack.topTag().getTag().getXmlType()) && (tagStack.topTag().getTag().getXmlType() != BaseTag.SWITCH))
        {
            boolean doRemove = true;
            // Same table look-ahead as in processIf: in a table the body is advanced only if
            // non-paragraph-end content comes before the cell end.
            find_doRemove:
            if (body.hasAnyTable())
            {
                // in a table, remove only if something other than para ends follows before the cell end
                doRemove = false;
                DocIterator di = li.snapshot();
                Element next;
                do
                {
                    if (!di.hasNext())
                        break find_doRemove;
                    next = di.advance();
                    if (next instanceof ElementCellEnd)
                        break find_doRemove;
                } while (next instanceof ElementParaEnd);
                doRemove = true;
            }
            if (doRemove)
                body.advanceBody(li);
        }
        int xmlType = tagStack.topTag().getTag().getXmlType();
        if ((xmlType == BaseTag.IF) || (xmlType == BaseTag.ELSE) || (xmlType == BaseTag.SWITCH))
        {
            tagStack.removeTag();
            TagState newTs = tagStack.topTag();
            // The value of keepValue comes from the tag now on top, read after the end tag's own
            // tag is removed.
            if ((newTs != null) && (elem.getXmlType() == BaseTag.END_IF) && (xmlType == BaseTag.IF))
                keepValue = newTs.isNoData();
            if ((elementStack != null) && (elementStack.size() > 1))
                elementStack.removeLast();
        }

        // Evaluated on every EndForEach, so a previous pending row delete is overwritten.
        if (elem instanceof EndForEachTag)
            deleteRowPending = isDeleteRowScope(elem);

        if (elem.getLevel() <= level)
            return null;

        // Closing an open paragraph here keeps following inline content from landing outside a
        // paragraph.
        if ((body.getCurrentBody() == null) && !(li.peek() instanceof IElementBody)
            && !(li.peek() instanceof ElementTable) && (body.findTopElement() instanceof ElementPara))
        {
            /* ends with an open para, so add it first */
            body.appendElement(body.findTopElement());
            body.setSkipNextPseudoEnd(false);
        }
        if ((elem instanceof EndForEachTag) && (level == 0) && (getRowDepth() < elem.getLevel()))
            ignoreFlag = true;
        return li;
    }

    /**
     * Process the link tag.
     *
     * @param li
     * @param tag  the Link being processed
     * @throws TableForEachExpansionHandlerException 
     * @throws TagException 
     */
    private DocIterator processLink(DocIterator li, LinkTag tag)
        throws TableForEachExpansionHandlerException, IOException, DataSourceException, TagException, TinyException, OutputLimitationException, TemplateParseException, InvalidImportException
    {
        String val;
        try {
          val = dataSources.findNode(tag.getDatasource()).getLink(tag, dataSources.nodesArray());
        }
        catch (DataSourceException dse)
        {
            if (!errorHandler.ignore(tag, dse))
            {
                log.warn("processLink", dse);
                throw dse;
            }
            return li;
        }
        XmlWriter elemDataXml = addNamedElement(tag, (String) null);
        if (elemDataXml != null)
            elemDataXml.addNamespace2("value", val);
        // Links cannot nest. The check comes after addNamedElement, so the named element is
        // already written when it throws.
        if (tagStack.currentState().getLinkState() != LinkState.LINK_NONE)
            throw new TagException(9, null, tag);

        if (val == null)
            val = "";
        String typ = tag.getAttribute("type");
        boolean isBookmark = (typ != null) && typ.equals("bookmark");
        if (isBookmark)
            val = toBookmarkName(val);

        if (val.length() != 0)
        {
            ElementLink link = new ElementLink(val, isBookmark ? 1 : 0);
            li = processElement(li, link, true);
            tagStack.currentState().setLinkState(LinkState.LINK_GOOD);
        } else
            tagStack.currentState().setLinkState(LinkState.LINK_EMPTY);
        tagStack.pushTag(tag, false);
        return li;
    }
    

    private DocIterator processDrillDown(DocIterator li, DrillDownTag tag)
        throws TagException, IOException, DataSourceException, OutputLimitationException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException
    {
        String val;
        try {
          val = dataSources.findNode(tag.getDatasource()).getLink(tag, dataSources.nodesArray());
      }
        catch (DataSourceException dse)
        {
            if (!errorHandler.ignore(tag, dse))
            {
                log.warn("processLink", dse);
                throw dse;
            }
            return li;
        }

        if (val == null)
        {
            // Outside debug mode a missing node is an error. In debug mode the tag text is written
            // into the report and the raw node name is used as the target.
            if (!processReport.isDebugMode())
                throw new DataSourceException("Nonexistent node: " + tag.safeToText(), 1);
            processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            val = tag.getNode();
        }
        ProcessReport.DrillDownTemplate ddInfo = processReport.getDrillDownInfo();
        if (ddInfo == null)
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);
        
        // A value without ':' is treated as a name and resolved against the drill-down template
        // directory.
        if (val.indexOf(':') == -1)
            val = SystemWrapper.resourceName(ddInfo.getTemplateDir(), val, 24);
        else
            DebugException2.breakIf(val.contains("http"));
        
        // Builds wddp:/<encoded target>?<pipe>=<encoded guid>, followed by &props=name:value;
        // pairs when variables are given.
        StringBuffer buf = new StringBuffer("wddp:/");

        if ((val.length() > 0) && ((val.charAt(0) == '/') || (val.charAt(0) == '\\')))
            val = "file://" + val;
        buf.append(LocaleSymbols.encode(val)).append('?');
        buf.append(ddInfo.getPipeName()).append('=').append(LocaleSymbols.encode(ddInfo.getGuid()));
        
        String variables = tag.getAttribute("variables");
        if ((variables != null) && (variables.length() > 0))
        {
            buf.append("&props=");
            StringUtils.DelimTokenizer tok = new StringUtils.DelimTokenizer(variables, ";");
            while (tok.hasMoreTokens())
            {
                String pair = tok.nextToken();
                int pos = pair.indexOf(':');
                // A pair with no ':' is skipped.
                if (pos == -1)
                {
                    DebugException2.breakIfDebug();
                    continue;
                }
                buf.append(LocaleSymbols.encode(pair.substring(0, pos))).append(':');
                
                try {
                    String propVal = evaluateSelect(pair.substring(pos + 1), tag.getDatasource(), false);
                    // The characters '=', ':' and ';' are escaped in the value before encoding, so
                    // a value cannot break the pair or key=value separators.
                    propVal = StringUtils.escapeString(propVal, "=:;");
                    buf.append(LocaleSymbols.encode(propVal));
                }
                catch (Exception ex)
                {
                    // if not as select, assume direct text
                    buf.append(pair.substring(pos + 1));
                }
                buf.append(';');
            }
        }

        ElementLink link = new ElementLink(buf.toString(), 2);
        li = processElement(li, link, true);
        tagStack.currentState().setLinkState(LinkState.LINK_GOOD);
        tagStack.pushTag(tag, false);
        return li;
    }

    private DocIterator processBookmark(DocIterator li, BookmarkTag tag)
        throws IOException, DataSourceException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException
    {
        String val;
        try {
            val = dataSources.findNode(tag.getDatasource()).getLink(tag, dataSources.nodesArray());
        } 
        catch (DataSourceException dse)
        {
            if (!errorHandler.ignore(tag, dse))
            {
                log.warn("processBookmark", dse);
                throw dse;
            }
            return li;
        }

        /* Check param constraints */
        errorHandler.check(tag, val, dataSources.findNode(tag.getDatasource()), dataSources.nodesArray());
        
        if (val == null)
        {
            if (processReport.isDebugMode())
                return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            return li;
        }
        // The mark keeps the unmodified text as its display tag. Only the mark name is sanitized.
        String displayName = val;
        val = toBookmarkName(val);
        if (val.length() > 0)
        {
            // The mark is stored in pendingMark as well as being processed.
            pendingMark = new ElementMark(val);
            pendingMark.setTag(displayName);
            pendingMark.setTocLevel(1);
            return processElement(li, pendingMark, true);
        }
        return li;
    }

    // turn the passed in value into a valid bookmark/link name (and tell user if it does change this name)
    private String toBookmarkName(String val)
    {
        val = val.trim();
        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < val.length(); ind++)
        {
            char ch = val.charAt(ind);
            if (Character.isLetterOrDigit(ch))
                buf.append(ch);
            else if (ch == ' ')
                buf.append('_');
        }
        // a name that is only a number gets a leading letter
        try 
        {
            // A purely numeric name such as "123" becomes "N123". A number that is too large for
            // an int, such as "99999999999", fails parseInt, loses all its digits and ends up as
            // "". Callers treat an empty result as "no bookmark".
            Integer.parseInt(buf.toString());
            buf.insert(0, "N");
        } 
        catch (Exception e) 
        {
            // not a number
        }
        // the first character must not be a digit
        while ((buf.length() > 0) && Character.isDigit(buf.charAt(0)))
            buf.deleteCharAt(0);
        // limit to 40 characters
        String rtn = buf.length() > 40 ? buf.substring(0, 40) : buf.toString();
        // The comparison is with the trimmed value, so surrounding spaces alone do not trigger the
        // log message.
        if (!rtn.equals(val))
            log.info("The bookmark '" + val + "' was renamed '" + rtn + "' due to Word naming requirements");
        return rtn;
    }

    /**
     * Process an import tag. Reads the selected file and inserts it as a template, PDF, text or image.
     *
     * @param li The document position
     * @param tag   The tag to process.
     * @param isPendingImport true if this import was deferred and is processed now
     *
     * @return the document position after the import
     *
     * @throws TagException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     * @throws InvalidImportException
     * @throws TinyException
     * @throws IOException
     */
    private DocIterator processImport(DocIterator li, ImportTag tag, boolean isPendingImport)
            throws TagException, DataSourceException, TemplateParseException, OutputLimitationException,
            TinyException, java.io.IOException, InvalidImportException, TableForEachExpansionHandlerException {
        String filename;
        String cachedResourceExtension = "";
        String select = tag.getAttribute("select");
        DataSourceNode datasourceNode;
        try {
            MacroState macroState = acquireMacroState();
            datasourceNode = this.dataSources.findNode(tag.getDatasource());
            // Resource imports are evaluated through the datasource only when its provider has
            // parameters. Otherwise the select text is used literally.
            if (select.contains("file://resources/")) {
                if (!datasourceNode.getDataSourceProvider().getParameters().isEmpty()) {
                    select = datasourceNode.getImport(tag, this.dataSources.nodesArray(), LocaleHelper
                            .chooseParseLocale(processReport, locale), macroState);
                } 
                String cachePath = ProcessReport.cacheHandler.getCachDir();
                String tmpFileName = select.substring(("file://resources/").length(), select.length()) + ".resourceCache";
                // Both paths are made absolute and normalized before the prefix test, so a name
                // with ".." segments that resolves outside the cache directory is rejected here
                // rather than opened.
                java.nio.file.Path cacheBase = Paths.get(cachePath).toAbsolutePath().normalize();
                java.nio.file.Path cacheFile = Paths.get(cachePath, tmpFileName).toAbsolutePath().normalize();
                if (!cacheFile.startsWith(cacheBase)) {
                    throw new DataSourceException("Import tag resource is outside the cache directory " + select, 12);
                }
                // Kept so the real content type can replace the "resourcecache" extension once the
                // file is read.
                cachedResourceExtension = ProcessReport.cacheHandler.getFileExtension(tmpFileName);
                filename = Paths.get(cachePath,tmpFileName).toString();
                log.info("processImport() - CACHE PATH: " + filename);
            } else {
                filename =
                        datasourceNode.getImport(tag, this.dataSources.nodesArray(), LocaleHelper.chooseParseLocale(
                        processReport, locale), macroState);
            } 
            releaseMacroState(macroState);
        } catch (DataSourceException dse) {
            // if error has been ignored, just return
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processImport", dse);
                throw dse;
            } 
            // When the error handler accepts the failure, nothing is inserted and the position is
            // unchanged.
            return li;
        }

        errorHandler.check(tag, filename, this.dataSources.findNode(tag.getDatasource()), this.dataSources
                .nodesArray());
        position.setImportFilename(filename);

        // A non-null result means the display attribute decided the output, so the file is never
        // opened. The import is recorded with code 0, as for imports that insert nothing.
        DocIterator rtn = this.evaluateDisplay(tag.getAttribute("display"), filename, li, tag.getDatasource());
        if (null != rtn) {
            DebugException2.breakIf(null != importInfos);
            if (null != importInfos) {
                importInfosNow().add(new ImportInfo(0, tag.toText(), filename));
            } 
            return rtn;
        } 

        // The default is used only when select evaluated to null or empty, not when loading fails
        // (that case is handled at line 322).
        if (tag.containsAttribute("default") && (null == filename || filename.length() == 0)) {
            filename = tag.getAttribute("default");
            if (null != filename && filename.length() > 0) {
                position.setImportFilename(filename);
            } 
        } 

        // In debug mode an empty name inserts a visible placeholder. Otherwise the tag produces
        // nothing.
        if (null == filename || filename.length() == 0) {
            DebugException2.breakIf(null != importInfos);
            if (null != importInfos) {
                importInfosNow().add(new ImportInfo(0, tag.toText(), null));
            } 
            if (processReport.isDebugMode()) {
                return this.processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            } else {
                return li;
            } 
        } else {

            filename = FileUtils2.normalizeSeparators(filename.trim());
        } 
        try {
            if (tag.containsAttribute("connection-string")) {
                String val = tag.getAttribute("connection-string").trim();
                // A value of the form "${name}" is looked up in the report parameters, e.g.
                // "${conn}" looks up "conn". The tag's attribute is overwritten with the result,
                // so later reads see the resolved string. A missing parameter is an error.
                if (val.startsWith("${") && val.endsWith("}")) {
                    Object connStr = processReport.getParameters().get(val.substring(2, val.length() - 1));
                    if (null == connStr) {
                        throw new DataSourceException("Import tag has undefined connection string " + val, 12);
                    } 
                    tag.getAttributes().put("connection-string", connStr.toString());
                } 
            } 

            // use import tag to tell us how to access data source
            LoadStream data = null;
            String url = filename;
            try {
                String baseDirectory = processReport.getProperties().getString("base.directory");

                // process the data source
                try {
                    url = buildConnectionUrl(tag, filename, baseDirectory);
                    if (log.isDebugEnabled()) {
                        log.debug("read import tag file. connection string = " + StringUtils.scrubPassword(url));
                    } 
                    BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
                    if (null == provider) {
                        throw new DataSourceException("Import tag uses unsupported connection string " + url, 12);
                    } 
                    data = provider.readImport(url, baseDirectory);
                } catch (Exception ex) {
                    try {
                        if (tag.containsAttribute("default")) // try the default file
                        {
                            filename = tag.getAttribute("default");
                            if (null != filename && filename.length() > 0) {
                                // make sure filename is simple
                                DebugException2.breakIf(filename.indexOf(';') != -1);
                                DebugException2.breakIf(tag.containsAttribute("connection-string"));

                                position.setImportFilename(filename);

                                url = buildConnectionUrl(tag, filename, baseDirectory);
                                if (log.isDebugEnabled()) {
                                    log.debug("read import tag default file. connection string = " + StringUtils
                                                .scrubPassword(url));
                                } 
                                BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
                                if (null == provider) {
                                    DebugException2.breakIfDebug();
                                    throw new DataSourceException("Import tag uses unsupported connection string " + url,
                                                                  12);
                                } 
                                data = provider.readImport(url, baseDirectory);
                            } 
                        } 

                        if (null == data) {
                            throw ex;
                        } 
                    } catch (Exception exGetDefault) {
                        // Non-DataSourceException failures are wrapped with code 27 and the URL is
                        // password-scrubbed before it goes into the message.
                        DataSourceException dse;
                        if (exGetDefault instanceof DataSourceException) {
                            dse = (DataSourceException) exGetDefault;
                        } else {
                            dse = new DataSourceException("Could not load file: "
                                        + StringUtils.scrubPassword(url), exGetDefault, 27);
                        } 
                        throw dse;
                    } 
                } 

            } catch (DataSourceException e) {
                // The datasource adds its own context to the exception, and the full tag text and
                // attributes are attached before it is logged and rethrown.
                DataSourceProvider provider = datasourceNode.getDataSourceProvider();
                provider.populateDatasourceException(e, tag, this.dataSources.nodesArray());
                e.setFullTag(tag.safeToText());
                e.setProperties(tag);
                log.warn(e.getMessage(), e);
                throw e;
            } 

            // A provider that returned no stream is reported as a load error against the path
            // resolved from the base directory.
            if (null == data) {
                filename = FileUtils2.resolvePath(processReport.getBaseDirectory(), filename);

                DebugException2.breakIf(null != importInfos);
                if (null != importInfos) {
                    importInfosNow().add(new ImportInfo(0, tag.toText(), filename));
                } 
                throw new TagException(6, filename, tag);
            } 

            XmlWriter elemDataXml = this.addNamedElement((BaseTag) tag, (String) null);
            if (null != elemDataXml) {
                DebugException2.breakIfDebug();
                elemDataXml.addNamespace2("value", filename);
            } 
            // Holds the name as resolved from the tag, before the provider may report a different
            // one. The XLSX check and a linked image's target use this name.
            String importFileName = filename;
            // The provider's own filename, when it has one, decides the extension and is what
            // position reports.
            if (null != data && null != data.getFilename() && data.getFilename().length() > 0) {

                filename = data.getFilename();
                position.setImportFilename(filename);
            } 
            int ind = filename.lastIndexOf('.');
            String ext;
            if (ind == -1) {
                ext = "";

            } else {
                ext = filename.substring(ind + 1).toLowerCase();
            } 
            {

                if (tag.containsAttribute("type")) {
                    String type = tag.getAttribute("type").toLowerCase();
                    if (type.equals("hex_template") || type.equals("base64_template")) {
                        type = "template";
                    } 
                    // A type of "bitmap" on an .svg file keeps "svg" so the image is handled as
                    // SVG. Any other type attribute replaces the extension outright.
                    if (!type.equals("bitmap") || !ext.equals("svg")) {
                        ext = type;
                    } 
                } 

                ext = ext.toLowerCase();

            } 

            // A cached resource carries its true extension separately. An empty cached extension
            // leaves "resourcecache", which matches no handler and ends in the unsupported-type
            // TagException.
            if (ext.equals("resourcecache")) {
                if (null != cachedResourceExtension && !cachedResourceExtension.isEmpty()) {
                    ext = cachedResourceExtension;
                } 
            } 

            if (isDocumentExtension(ext) || ext.equals("template")) {
                // Imports of xls* files into an XLSX template are recorded with the section they
                // belong to and produce no output now. When the deferred import runs later,
                // isPendingImport is true, so it is not deferred a second time.
                if (!isPendingImport && processReport.isTemplateTypeXLSX()
                            && FilenameUtils.getExtension(importFileName).startsWith("xls")) {
                    // we need to fill these out at output time, since Excel does not support file imports
                    importSections.put(tag, currentSection);
                    return li;
                } 
                if (null != elemDataXml) {
                    DebugException2.breakIfDebug();
                    // While the nested document is imported, its data elements are written beneath
                    // this tag's element. It is popped again once the import returns.
                    elementStack.add(elemDataXml);
                } 
                ImportInfo importInfo = null;
                if (null != importInfos) {
                    importInfosNow().add(importInfo = new ImportInfo(1, tag.toText(), data.getFilename()));
                    nestedImportInfos.add(new ArrayList<ImportInfo>());
                } 

                // use-parent-format and inline fall back to the processor defaults when the tag
                // omits them. An attribute counts as set only when its value is exactly "true".
                li = this.importDocument(li, filename, data.getStream(), tag.getInlineMode(), tag.getAttribute("break"), null,
                        BaseTag.useChildStyles(tag, this.properties), tag.containsAttribute("use-parent-format")
                                    ? tag.getAttribute("use-parent-format").equals("true") : this.defaultUseParentFormat,
                                      false, tag.containsAttribute("inline") ? tag.getAttribute("inline").equals("true")
                                    : defaultInline, this.datasourceState, StringUtils.isTrueString(tag.getAttribute("overwrite-parent-headers")));
                // Closed only after importDocument has consumed the stream.
                data.close();
                if (null != importInfo) {
                    importInfo.addChildren(nestedImportInfos.remove(nestedImportInfos.size() - 1));
                } 

                if (null != elemDataXml) {
                    DebugException2.breakIfDebug();
                    elementStack.removeLast();
                } 

                return li;
            } 

            if (ext.equals("pdf")) {
                DebugException2.breakIf(null != importInfos);
                if (null != importInfos) {
                    importInfosNow().add(new ImportInfo(3, tag.toText(), data.getFilename()));
                } 
                body.addElement(new ElementPdf(tag, data.getStream()));
                data.close();
                return li;
            } 

            if (ext.equals("txt")) {
                DebugException2.breakIf(null != importInfos);
                if (null != importInfos) {
                    importInfosNow().add(new ImportInfo(4, tag.toText(), data.getFilename()));
                } 
                // standard text file
                byte[] buf = IOUtils.toByteArray(data.getStream());
                data.close();
                return this.insertText(li, new String(buf));
            } 

            if (ImageHandler.CanHandle(ext) || ext.equals("bitmap")) {
                // Linked only when image-source is "linked", the file is not SVG, and type is
                // absent or exactly "BITMAP". This compare is case-sensitive, unlike the
                // lower-cased type above.
                boolean isLinked = false;
                if (tag.containsAttribute("image-source") && "linked".equals(tag.getAttribute("image-source"))) {
                    if (!ext.equals("svg")) {
                        if ("BITMAP".equals(tag.getAttribute("type")) || !tag.containsAttribute("type")) {
                            isLinked = true;
                        } 
                    } 
                } 

                try {
                    if (null != importInfos) {
                        importInfosNow().add(new ImportInfo(2, tag.toText(), data.getFilename()));
                    } 

                    MacroState macroState = acquireMacroState();
                    ElementPict block = createPicture(tag, data.getStream(), ext, dataSources, macroState);

                    releaseMacroState(macroState);

                    // The cached picture keeps the tag-side file name as its link target, not the
                    // provider's name.
                    if (isLinked) {
                        DocHeader.PictData pd = docHeader.getPicture(block.getCacheIndex());

                        pd.setTargetName(importFileName);
                    } 

                    li = this.processElement(li, block, true);
                    data.close();
                    return li;
                } catch (DataSourceException e) {
                    if (!tag.getErrorHandling().ignoreType()) {
                        log.warn("processBitmap", e);
                        throw e;
                    } 
                    String msg = "invalid bitmap";
                    errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
                    return li;
                } 
            } 

            DebugException2.breakIf(null != importInfos);
            if (null != importInfos) {
                importInfosNow().add(new ImportInfo(0, tag.toText(), data.getFilename()));
            } 
            // An empty name and an unsupported extension raise different TagException codes.
            if (0 == filename.length()) {
                throw new TagException(16, "", tag);
            } 
            throw new TagException(4, filename, tag);
        } catch (FileNotFoundException fnfe) {
            log.warn("processImport", fnfe);
            if (filename.indexOf(':') < 2) {
                File file = new File(filename);
                if (!file.isAbsolute()) {
                    if (null != processReport.getBaseDirectory() && processReport.getBaseDirectory().length() > 0) {
                        file = new File(processReport.getBaseDirectory(), filename);
                    } 
                    filename = file.getAbsolutePath();
                } 
            } 
            if (!processReport.isDebugMode()) {
                throw new TagException(5, filename, tag);
            } else {
                return this.processElement(li, new ElementText("File not found: " + filename), true);
            } 
        } catch (java.io.IOException ioe) {
            log.warn("processImport", ioe);
            // improve error reporting
            if (null != filename && filename.indexOf(';') == -1) {
                try {
                    File fullFilename = new File(filename);
                    if (!fullFilename.isAbsolute() && null != processReport.getBaseDirectory() && processReport
                            .getBaseDirectory().length() != 0) {
                        fullFilename = new File(processReport.getBaseDirectory(), filename);
                    } 
                    filename = filename + " (" + fullFilename.getAbsolutePath() + ')';
                } catch (Exception ex) {
                    DebugException2.breakIfDebug();
                } 

            } 
            String msg = null == ioe.getMessage() ? filename : filename + ", " + ioe.getMessage();

            // processReport is null-checked here, unlike on the other paths.
            if (null == processReport || !processReport.isDebugMode()) {
                throw new TagException(6, msg, tag, ioe);
            } else {
                return this.processElement(li, new net.evsavo.document.element.ElementText("File IO error: " + msg), true);
            } 
        } 
    }

    /**
     * Create the picture element for a tag from the image stream.
     */
    private ElementPict createPicture(BaseTag tag, InputStream stream, String ext, DataSourceStack nodeStack, MacroState wms)
            throws DataSourceException, IOException, TagException {

        ElementPict pict;
        // An OutTag takes its picture type from its type attribute. Other tags take it from the
        // file extension.
        if (tag.getData() instanceof ElementPict) {
            // type override
            if (tag instanceof OutTag) {
                // this is an IMG, but we want to make it into a bitmap the way we would from a bitmap
                // field so we treat it the same...
                pict = new ElementPict(docHeader, stream, (ElementPict) tag.getData(), tag.getAttribute("type"));
            } else {
                pict = new ElementPict(docHeader, stream, (ElementPict) tag.getData(), HtmlImage.stringToTypeNoError(ext));
            } 
        } else {
            // we don't have bitmap data so any data here is being returned by the datasource and we need to render
            // that data to a picture
            log.warn("The tag " + tag.safeToText() + " should have type='BITMAP' set");
            // Data that is not already a picture is rendered to one and stretched with zero
            // insets.
            pict = new ElementPict(docHeader, stream, tag, HtmlImage.stringToTypeNoError(ext));
            pict.setStretch(new ElementPict.ElementStretch(new EdgeInsets()));
        } 
        // by definition, this picture was generated by a tag
        pict.setTagged(true);

        // A non-empty alt text is evaluated as a select against the tag's datasource. A null
        // result falls back to the literal attribute text.
        String altImageText = tag.getAttribute("image-alt-text");
        if (!StringUtils.isNullOrEmpty(tag.getAttribute("image-alt-text"))) {
            Map tempTagProps = new HashMap();
            tempTagProps.put("select", tag.getAttribute("image-alt-text"));
            tempTagProps.put("datasource", tag.getAttribute("datasource"));
            OutTag tempOut = new OutTag(tempTagProps, true, false);
            Object rawOut = nodeStack.findNode(tag.getDatasource()).getOut(tempOut, nodeStack.nodesArray(), this.locale, wms);
            altImageText = (rawOut == null) ? tag.getAttribute("image-alt-text") : rawOut.toString();
        } 
        pict.setDescription(altImageText);
        return pict;
    }

    private boolean computeTablesTracked() {
        return properties.getBoolean("use.parent.format");
    }

    /**
     * Build a connection string from an import tag.
     *
     * @param tag               The import tag.
     * @param filename          The filename to open, which may be a connection string.
     * @param baseDirectory     The base directory.
     *
     * @return the connection string
     */
    private String buildConnectionUrl(BaseTag tag, String filename, String baseDirectory) {
        String url;
        // import file can be either "file.xml" or "url=file.xml;connection-string=a/b"
        if (filename.contains(";")) {
            url = filename;
            if (log.isDebugEnabled()) {
                log.debug("\"url\" returned by import tag select is a connection string. connStr = " + StringUtils
                            .scrubPassword(filename));
            } 
        } else {
            url = "Url=" + filename;
        } 

        if (tag.containsAttribute("connection-string")) {
            // there are odd cases where select looks like a connection string (like "file:test.txt")
            String connStr = tag.getAttribute("connection-string");
            // The connection-string attribute is tried first, then the URL. With neither
            // recognized, the attribute is appended raw.
            BaseAccessProvider provider = findAccessProvider(connStr, baseDirectory);
            if (null == provider) {
                provider = findAccessProvider(url, baseDirectory);
            } 
            if (null == provider) {
                DebugException2.breakIfDebug();
                url += ";" + tag.getAttribute("connection-string");
            } else {
                Map mapUrl = provider.getConnectionStringProperties(url);
                Map mapConnStr = provider.getConnectionStringProperties(connStr);
                // properties from the url override those from connection-string
                mapConnStr.putAll(mapUrl);
                url = provider.createConnectionString(mapConnStr);
            } 
        } 

        String protocol = StringUtils.getConnectionStringProperty(url, "AccessProvider");
        // With no AccessProvider given, the file system is chosen unless the name or base
        // directory is a URL. For example, "a.xml" becomes "Url=a.xml;AccessProvider=FileSystem;".
        if (null == protocol || protocol.length() == 0) {
            String type =
                    (!FileUtils2.isUrl(filename) && !FileUtils2.isUrl(baseDirectory)) ? "FileSystem;" : "AllHttp";
            url += ";AccessProvider=" + type;
        } 
        return url;
    }

    private BaseAccessProvider findAccessProvider(final String connectionString, final String baseDir) {
        // Providers are loaded on first lookup and reused for the rest of this processor's life.
        if (null == accessProviders) {
            accessProviders = AccessProviderFactory.providers();
        } 
        return AccessProviderFactory.getAccessProvider(accessProviders, connectionString, baseDir);
    }

    /**
     * Process a Bitmap tag: fetch the bitmap and insert it as an image.
     *
     * @param li The document position
     * @param tag   The tag to process.
     *
     * @return the document position after the image
     *
     * @throws DataSourceException
     * @throws IOException
     * @throws TagException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     * @throws TinyException
     */
    private DocIterator processBitmap(DocIterator li, OutTag tag)
            throws DataSourceException, IOException, TagException, TinyException, TemplateParseException,
                   OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException {
        java.io.InputStream stream = null;
        ElementPict block;
        try {
            MacroState wms = acquireMacroState();
            stream = this.dataSources.findNode(tag.getDatasource()).getBitmap(tag, this.dataSources.nodesArray(), wms);
            releaseMacroState(wms);

            XmlWriter elemDataXml = this.addNamedElement((BaseTag) tag, (String) null);

            // Gives display evaluation a value without reading the stream: null for no stream, ""
            // for an empty one, and "fake" otherwise.
            String fakeVal = null == stream ? null : stream.available() == 0 ? "" : "fake";
            if (null != this.evaluateDisplay(tag.getAttribute("display"), fakeVal, li, tag.getDatasource())) {
                return li;
            }

            // A stream with nothing available is treated as no image.
            if (null == stream || stream.available() == 0) {
                if (processReport.isDebugMode()) {
                    return this.processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
                }
                return li;
            }

            block = this.createPicture(tag, stream, "", this.dataSources, wms);
            stream.close();

            // Data-mode bit 8 writes the cached picture bytes as base64 text into the data
            // element.
            if (null != elemDataXml && (processReport.getDataMode() & 8) != 0) {
                DebugException2.breakIfDebug();
                byte[] data = net.evsavo.env.Base64Encoder.encode(this.docHeader.getPicture(block.getCacheIndex())
                            .getData(), true);
                // write the picture data as base64 text
                elemDataXml.endElement(net.evsavo.env.EvsavoWrapper.encodeUTF8(data));
            }
        } catch (DataSourceException dse) {
            if (!tag.getErrorHandling().ignoreType()) {
                log.warn("processBitmap", dse);
                throw dse;
            }
            String msg = "invalid bitmap";
            // The message quotes the start of the returned content, cut to 27 characters plus "
            // ..." when longer.
            if (null != stream) {
                String result = org.apache.commons.io.IOUtils.toString(stream);
                msg =
                        String.format("invalid bitmap '%s'", result.length() > 27 ? result.substring(0, 27) + " ..."
                                            : result);
            } 
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return li;
        } 

        return this.processElement(li, block, true);
    }

    private DocIterator insertBarcode( DocIterator li, OutTag tag) throws DataSourceException, IOException, TagException, TinyException, TemplateParseException, OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException {
		String text = null;
		DocIterator rc = li;
        ElementPict thumbnail = null;
        try {
            Object barcdo = null;
            MacroState macroState = acquireMacroState();
            if (tag.getAttribute("equation") != null && tag.getAttribute("equation").length() > 0) {
                try {
                    String equation = tag.getAttribute("equation");
                    barcdo = MacroEvaluator.evaluate(macroState, equation, null, dataSources.findNode(tag.getDatasource()),
	                        dataSources.nodesArray(), LocaleHelper.chooseParseLocale(processReport, locale), properties);
                } catch (Exception ex) {
                    // some course of our admittedly limited functionality could not handle it, try it directly
                    log.warn("processOut", ex);
                    DebugException2.breakIfDebug();
                    barcdo = dataSources.findNode(tag.getDatasource()).getOut(tag, dataSources.nodesArray(), LocaleHelper.chooseParseLocale(processReport, locale), macroState);
                }
            }
            else
                barcdo = dataSources.findNode(tag.getDatasource()).getOut(tag, dataSources.nodesArray(), LocaleHelper.chooseParseLocale(processReport, locale), macroState);
            releaseMacroState(macroState);
            
            // A null value becomes an empty string only for naming and display. The null check
            // below still sees the original value.
            text = (barcdo == null ? "" : barcdo.toString());
			addNamedElement(tag, text);	
	        // A non-null result from the display evaluation means the tag is not shown, so nothing
	        // is inserted.
	        if (evaluateDisplay(tag.getAttribute("display"), text, li, tag.getDatasource()) != null)
	        	return rc;
	        
	        if (barcdo == null) {
		        if (processReport.isDebugMode())
		        	return processElement(rc, new ElementText("Nonexistent node: " + tag.toText()), true);
		        return rc;
	        }
	        
	        // The default size is one inch by half an inch, 96 × 48 pixels at the default 96 dpi.
	        // The template picture or the width and height attributes override it.
	        int width = 1440;
	        int height = 720;
	        if (tag.getData() instanceof ElementPict) {
	        	// work with what was grabbed from the template.
	            ElementPict tmpPict = (ElementPict) tag.getData();
	            // The template picture is loaded only to read its size. The barcode picture built
	            // below replaces this thumbnail.
	            ByteArrayInputStream is = new ByteArrayInputStream(docHeader.getPicture(tmpPict.getCacheIndex()).getData());
	            thumbnail = new ElementPict(docHeader, is, tag, 0);
	            width = thumbnail.getExtent().getWidth();
	            height = thumbnail.getExtent().getHeight();
	        }
	        else {
	            if (tag.containsAttribute("width"))
	            	width = Integer.valueOf(tag.getAttribute("width"));
	            if (tag.containsAttribute("height"))
	            	height = Integer.valueOf(tag.getAttribute("height"));
	        }
	        
	        try {
                byte[] buf = encodeBarcode(defaultDpi, tag.getAttribute("barcode-format"), text, width, height);
	            ByteArrayInputStream is = new ByteArrayInputStream(buf);
	            thumbnail = new ElementPict(docHeader, is, tag, 0);
			    is.close();
	            thumbnail.setTagged(true);
	            thumbnail.setDescription(text);
	        }
	        catch (Exception e) {
	        	if (e instanceof DataSourceException) {
	        		DataSourceException inner = (DataSourceException) e;
	        	}
	        
	        	// Every encoding failure is wrapped as a DataSourceException, so the tag's error
	        	// handling decides below whether to record it or rethrow. This includes an unknown
	        	// format (IllegalArgumentException) and a missing format, since a switch on a null
	        	// string throws NullPointerException.
	        	DataSourceException dse = new DataSourceException("Barcode generation exception", text, e, 1);
                dse.setProperties(tag);
	        	throw dse;
	        }
        }
        catch(DataSourceException dse)
        {
            // When errors are ignored, an issue is recorded and the iterator comes back unchanged,
            // so no picture is output for this tag.
            if(tag.getErrorHandling().ignoreType())
            {
                // add it to the error list and go on
                String msg = "invalid barcode";
                if(text != null)
                    msg = String.format("invalid barcode '%s'", text);
                errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
                return rc;
            }
            else
            {
                log.warn("processBarcode", dse);
                throw dse;
            }
        }

		return processElement(rc, thumbnail, true);
    }
		
	/**
	 * Barcode encoding helper method.
	 * @throws IOException on error.
	 * @throws WriterException on error.
     * @throws DataSourceException on error.
     */
	public static byte[] encodeBarcode(int dpi, String type, String dataToEncode, int width, int height) throws WriterException, IOException, DataSourceException {
        Writer writer;
        BarcodeFormat format;
		switch (type)
		{
		case "Aztec":
            writer = new AztecWriter();
            format = BarcodeFormat.AZTEC;
			break;
		case "Codabar":
            writer = new CodaBarWriter();
            format = BarcodeFormat.CODABAR;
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
		case "EAN-8":
            writer = new EAN8Writer();
            format = BarcodeFormat.EAN_8;
			break;
		case "EAN-13":
            writer = new EAN13Writer();
            format = BarcodeFormat.EAN_13;
			break;
		case "ITF-14":
            writer = new ITFWriter();
            format = BarcodeFormat.ITF;
			break;
		case "PDF-417":
            writer = new PDF417Writer();
            format = BarcodeFormat.PDF_417;
			break;
		case "QR-Code":
            writer = new QRCodeWriter();
            format = BarcodeFormat.QR_CODE;
			break;
		case "UPC-A":
            writer = new UPCAWriter();
            format = BarcodeFormat.UPC_A;
			break;
		case "UPC-E":
            writer = new UPCEWriter();
            format = BarcodeFormat.UPC_E;
			break;
		default:
			throw new IllegalArgumentException("Unknown barcode format " + type);
		}

        // Width and height arrive in 1/1440 inch and become pixels at the given dpi, e.g. 1440 ×
        // 96 / 1440 = 96 and 720 × 96 / 1440 = 48. Integer division truncates, so a size under
        // 1440 / dpi gives 0.
        BitMatrix bar = writer.encode( dataToEncode, format, width * dpi / 1440, height * dpi / 1440, new HashMap<EncodeHintType, Object>());
        BufferedImage image = MatrixToImageWriter.toBufferedImage(bar);
		return ImageHandler.imageToBitmap(image, dpi, 1);
	}

    /**
	 * process a switch tag.
	 * @param li the report iterator.
	 * @param switchTag the switch tag in the iterator.
	 * @return the iterator (same as passed in).
     * @throws DataSourceException on errors.
     */
	private DocIterator processSwitch(DocIterator li, SwitchTag switchTag) throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
		DocIterator rc = li;

		// The anchor is captured before the body advances, so the paragraph and character that
		// precede the switch can be recloned or reinserted later.
		ParaCharPair start = captureAnchor();
		
		boolean unadvanced = body.advanceBody(rc);

		tagStack.pushTag(switchTag, false);

        Object value = null;
		if (switchTag.hasNode()) {
			// we add an out tag so we get the replacement work
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("select", switchTag.getNode());
            map.put("datasource", switchTag.getDatasource());
			// The switch's select and datasource are wrapped in an out tag so the switch value
			// gets the same lookup and replacement as an out tag.
			OutTag tag = (OutTag)BaseTag.factory(BaseTag.OUT, map, 0, false);
	        try {
	            MacroState macroState = acquireMacroState();
	            // The switch is registered with the node before its value is read.
	            dataSources.findNode(switchTag.getDatasource()).addSwitch(switchTag, dataSources.nodesArray());
	            value = dataSources.findNode(switchTag.getDatasource()).getOut(tag, dataSources.nodesArray(), locale, macroState);
	            releaseMacroState(macroState);
	        } catch (DataSourceException ex) {
                if (!errorHandler.ignore(switchTag, ex)) {
                    log.warn("processSwitch", ex);
                    throw ex;
	        	}

                // An ignored lookup error returns the iterator without scanning for a matching
                // case.
                return li;
	        }
		}
		errorHandler.check(switchTag, value, dataSources.findNode(switchTag.getDatasource()), dataSources.nodesArray());

        XmlWriter elemDataXml = addNamedElement((BaseTag) switchTag, (String) null);
        if (elemDataXml != null) {
            if (value != null)
                elemDataXml.addNamespace2("value", value.toString());
            elementStack.add(elemDataXml);
        }

        boolean inCase = false;
        // find the first case statement that matches
		for (;;) {
			BaseTag endTag = findEndTag(switchTag, rc, unadvanced);
			// The document ran out with no end tag. The switch value is pushed onto results and
			// the scan stops.
			if (endTag == null && !rc.hasNext()) {
				results.add(value);
				break;
			}

			// Reaching the end-switch with no matching case pops the switch tag here.
			if (endTag instanceof EndSwitchTag) {
				tagStack.removeTag();
				break;
			}
			
			// Tags other than case and end-switch are skipped while looking for a matching case.
			if(!(endTag instanceof CaseTag))
				continue;
			
			// When the switch selects a node, each case must use the same datasource, because the
			// value came from that datasource.
			if (switchTag.hasNode() && !switchTag.getDatasource().equals(endTag.getDatasource()))
				throw new TagException(10, "Case tag must have same datasource as switch tag", endTag);

			// A switch without a node passes null as the value, leaving the match to the case tag
			// itself.
			inCase = matchesCase((CaseTag)endTag, (switchTag.hasNode() ? value : null), switchTag);
			
			if (inCase) {
				// so we reclone any elements pulled in before the switch tag as each matching case tag might need it (before items in case tag).
				if (unadvanced && !body.isInPara())
					{
					body.addElement(start.para.copy(1, 0));
					body.addElement(start.character.copy(1, 0));
					}
				break;
			}
		}

        if(inCase)
        {
            DebugException2.breakIf(body.getDepth() < 2);
            return rc;
        }
        
        // no match
        insertStartElements(rc, start);
 		DebugException2.breakIf(body.getDepth() < 2);
		return rc;
    }

    private static void checkCaseLocation(ParseState sr, CaseTag tag) throws TagException {
        if (sr.hasTags() && (sr.topTag().getTag() instanceof SwitchTag))
            return;
        throw new TagException(26, "Case tag must be in a switch block", tag);
    }

	/**
	 * process a case tag. Must be in a switch range.
	 * @param di the report iterator.
	 * @param tag the case tag in the iterator.
	 * @return the iterator (same as passed in).
	 * @throws TagException problem with the way the tags are nested/used in the template
     * @throws DataSourceException on errors.
	 */
	private DocIterator processCase(DocIterator di, CaseTag tag) throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // A case tag is valid only when the innermost open tag is a switch.
        checkCaseLocation(tagStack.currentState(), tag);
		DocIterator li = di;

		boolean unadvanced = body.advanceBody(li);

		// Reaching a case tag here means the content of the matched case has ended. Everything up
		// to the end-switch is skipped, and any later cases are not output.
		for (;;) {
			// we found our matching case tag earlier, but wait for the next end (should switch)
			BaseTag endTag = findEndTag(tag, li, unadvanced);
			if (endTag instanceof EndSwitchTag)
				break;
		}
		
		// This pops the switch tag pushed in processSwitch.
		tagStack.removeTag();		
		return li;	
	}

    /**
     * Processes a forEach tag, repeating its contents once for each node of its data.
     *
     * @param li  the iterator (on the body).
     * @param tag the forEach tag.
     * @return the iterator to continue with.
     */
    private DocIterator processForEach(DocIterator li, ForEachTag tag)
            throws TableForEachExpansionHandlerException, TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {

        ElementTable currentTable = body.findTable();
        TableStyleProps currentTableStyleOn = null;
        int indexCurrentTableStyle = -1;

        if (null != currentTable) {
            currentTable.setForEachTag(tag);
            // Scanning stops at the first index that returns null, so style indexes must be
            // contiguous from 0.
            for (int i = 0; currentTable.getProps().getTableStyleAt(i) != null; i++) {
                TableStyleProps tbs = currentTable.getProps().getTableStyleAt(i);
                int row = body.getCurrentRowNum();
                int cell = body.getCurrentColumn();
                PointInt startp = tbs.getStartPoint();
                PointInt endp = tbs.getEndPoint();
                // The column is compared as cell + 1, so current column 2 matches a style whose X
                // range covers 3. When several styles match, the last one in index order wins.
                if (startp.getY() <= row && endp.getY() >= row && startp.getX() <= cell + 1
                        && tbs.getEndPoint().getX() >= cell + 1) {
                    currentTableStyleOn = tbs;
                    indexCurrentTableStyle = i;
                }
            }
        }

        int originRow = 0;
        int originCell = 0;
        if (currentTableStyleOn != null) {
            // The origin is the matched style's end row and start column. It is used after the
            // loop to extend that style and shift the styles below it.
            originRow = currentTableStyleOn.getEndPoint().getY();
            originCell = currentTableStyleOn.getStartPoint().getX();
        }

        if (!tag.isLegacy() && body.hasAnyTable()) {
            unwindLegacyForEach(li);
            ElementTable table = li.innermostTable();
            if (table != null) {
                TableGrid tableData = new TableGrid(table, tag);
                // When the table grid lists this tag among its forEach pairs, the grid expansion
                // handles it and returns early, and the data-driven loop below never runs.
                if (containsForEachTag(tag, tableData.forEachPairs)) {
                    li = expandForEach(tag, li, tableData, !docHeader.isExcelFormat());
                    return li;
                }
            }
        }

        // is there data for this tag? If so, we duplicate it for each set of data we run into.
        DataSourceIterator itNode = null;
        try {
            itNode = openIterator(tag, dataSources.findNode(tag.getDataSourceName()), dataSources);
        } catch (DataSourceException dse) {
            // In this path itNode is always null, and the tag is handled as having no data, with
            // removed passed as false.
            if (errorHandler.ignore(tag, dse)) {
                return processTagWithData(itNode, tag, li, false);
            }
            log.warn("processForEach", dse);
            throw dse;
        }

        errorHandler.check(tag, itNode, dataSources.findNode(tag.getDatasource()), dataSources.nodesArray());

        XmlWriter elemDataXml = addNamedElement((BaseTag) tag, null);
        if (elemDataXml != null)
            elemDataXml.addNamespace2("count", itNode != null ? Integer.toString(itNode.getCount()) : "0");

        boolean removed = body.advanceBody(li);

        if (null != itNode && itNode.hasNext()) {
            ElementPara beginPara = tagStack.currentState().getPrevPara();
            ElementChar beginChar = tagStack.currentState().getPrevChar();
            ElementTextbox beginTb = (ElementTextbox) tag.getParentOfType(Element.TYPE_TEXTBOX);
            DocBody beginDoc = body.copyBody();
            boolean atParaStart = (body.getCurrentBody() instanceof ElementPara) && ((ElementPara) body.getCurrentBody()).isEmptyOrChar();
            String brk = tag.getAttribute("break");
            // An empty break= is treated the same as a missing one.
            if (null != brk && brk.length() == 0) brk = null;
            String restart = (String) tag.getAttributes().get("restart");
            // Only the exact, case-sensitive value "true" enables restart.
            tagStack.pushLoopTag(tag, false, restart != null && restart.equals("true"));
            int levelWhile = tag.getLevel();
            Element nextElem = li.peek();

            if (elemDataXml != null) {
                elementStack.add(elemDataXml);
            }

            // a numeric break= on PowerPoint breaks to a new slide every n items
            int fei = 0;
            Integer slideBreak = null;
            // A numeric break= only counts as a slide break for PowerPoint and only if its first
            // character is a digit. If parsing fails, brk keeps its text and goes through the
            // break= handling below.
            if (!StringUtils.isNullOrEmpty(brk) && document.getHeader().isPowerPointFormat() && Character.isDigit(brk.charAt(0))) {
                try {
                    slideBreak = Integer.valueOf(brk);
                    brk = null;
                } catch (NumberFormatException nfe) {
                }
            }
            boolean doSlideBreak = false;
            int rowIndTableSB = 0;

            Deque<Pair<CellMapHolder, ElementTable>> deferredVertMergeInfo = new ArrayDeque<Pair<CellMapHolder, ElementTable>>();

            boolean firstLoop = true;
            while (itNode.hasNext()) {
                DataSourceNode node = (DataSourceNode) itNode.next();
                // Each addNode here is matched by the popNode and close after the item, except on
                // the early return for an aligned forEach.
                dataSources.addNode(node, tag.getDatasource());

                if (slideBreak != null) {
                    // On the first item the textbox index is reset, or the table start and row
                    // number are recorded. The later table redraw uses that row number.
                    if (fei == 0) {
                        if (body.getBodyAt(1) instanceof ElementTextbox) {
                            ElementTextbox tbOn = (ElementTextbox) body.getBodyAt(1);
                            tbOn.setIndex(0);
                        } else if (body.isBodyFlagAt(1)) {
                            body.getTableAt(1).setStartIndex(levelCount);
                            rowIndTableSB = body.getRowNumAt(1);
                        }
                    }
                    fei++;
                    // With break=3, items 1 to 3 fill the current slide. Item 4 resets fei to 1
                    // and opens a new section whose index is the incremented levelCount.
                    if (fei > slideBreak) {
                        fei = 1;
                        doSlideBreak = true;
                        currentSection.setSectionIndex(++levelCount);
                    }
                    if (doSlideBreak) {
                        if (body.getBodyAt(1) instanceof ElementTextbox) {

                            // store the table info.
                            boolean inTable = body.hasAnyTable();
                            ElementTable tableOn = null;
                            ElementRow rowOn = null;
                            ElementCell cellOn = null;
                            ElementPara tableParaOn = null;
                            int tableDepth = inTable ? body.findNestedTableLevel() : -1;

                            // store the TB info.
                            ElementTextbox tbOn = (beginTb != null) ? beginTb : (ElementTextbox) body.getBodyAt(1);
                            if (inTable) {
                                tableOn = (tbOn.getPrev() instanceof ElementTable) ? (ElementTable) tbOn.getPrev() : body.getTableAt(tableDepth);
                                rowOn = body.getRowAt(tableDepth);
                                cellOn = body.getCellAt(tableDepth);
                                tableParaOn = (ElementPara) body.getCurrentBody();
                            }

                            // re-create tb after page break section, similar to the information before table split.
                            while (body.getDepth() > 1)
                                body.mergeAdjacentTables();
                            currentSection = new ElementSection(currentSection, true);
                            currentSection.setPageBreak(1);
                            body.addElement(currentSection);
                            ElementTextbox newTb = tbOn.copy(1, 0);
                            newTb.setIndex(levelCount); // lets the tb after the section break to show index of the next section
                            body.addElement(newTb);
                            // This requires the textbox's first child to be a paragraph whose
                            // first child is a char. Any other shape fails the casts.
                            ElementPara paraOn = (ElementPara) tbOn.getListBody().get(0);
                            ElementPara newPara = paraOn.copy(1, 0);
                            body.addElement(newPara);
                            ElementChar charOn = (ElementChar) paraOn.getListBody().get(0);
                            ElementChar newChar = charOn.copy(1, 0);
                            body.addElement(newChar);

                            // if the tb is in a table
                            if (inTable && tbOn.hasChildOfType(Element.TYPE_TABLE)) {
                                while (body.getDepth() > 1) // in cases when there are more than one paras and tables after the tb
                                    body.mergeAdjacentTables();
                                tbOn.getListBody().remove(tbOn.getChildOfType(Element.TYPE_TABLE));
                                // redraw the table
                                copyTableWithHeader(li, tableOn, rowOn, cellOn, tableParaOn, rowIndTableSB);
                            }
                        } else if (body.getTableAt(1) instanceof ElementTable) {
                            ElementTable tableOn = body.getTableAt(1);
                            ElementRow rowOn = body.getRowAt(1);
                            ElementCell cellOn = body.getCellAt(1);
                            ElementPara paraOn = (ElementPara) body.getCurrentBody();

                            while (body.getDepth() > 1)
                                body.mergeAdjacentTables();
                            currentSection = new ElementSection(currentSection, true);
                            currentSection.setPageBreak(1);
                            body.addElement(currentSection);
                            // A pending row removal is applied to the row at the break before the
                            // marked rows are removed.
                            if (deleteRowPending) {
                                // apply the pending row removal
                                markRowForRemoval(rowOn);
                                deleteRowPending = false;
                            }
                            removeMarkedRows(tableOn);
                            // When the table has no rows left, the section index steps back by
                            // one.
                            if (tableOn.getRowCount() == 0) {
                                body.getLastElement();
                                currentSection.setSectionIndex(--levelCount);
                            }
                            // re-create table after page break section, similar to the information before table split.
                            copyTableWithHeader(li, tableOn, rowOn, cellOn, paraOn, rowIndTableSB);

                        } else {
                            DebugException2.breakIfDebug();
                            log.error("Invalid state in slide-breaking ForEachTag.");
                            // Nothing we can do, so don't do anything...
                        }

                        doSlideBreak = false;
                    }
                }
                if (null != brk) {
                    // A break= inside a nested table (more than one table level) is rejected.
                    if (li.tableCount() > 1) {
                        DebugException2.breakIfDebug();
                        throw new TagException(18, "Can not place break= in a forEach tag in a nested table",
                                tag);
                    }

                    boolean insBreak = true;

                    // Insert a break only if we are in a word doc and the previous thing before us on the body is not a break.
                    // There could be a lot of junk (like images) before the break.
                    boolean isFirstPara = (document.getElementCount() == 0);
                    // Outside a table, or at its first cell, the top body is scanned backwards. A
                    // section stops the scan with no break. A paragraph or any element that is
                    // neither paragraph nor table forces a break. If only tables precede, no break
                    // is inserted.
                    if (!docHeader.isExcelFormat() && (!body.isCurrentBodyFlag() || ((body.isCurrentBodyFlag()) && (body.getCurrentRowNum() == 0) && (body.getCurrentColumn() == 0)))) {
                        insBreak = false;
                        ListIterator liChk = body.getListBodyAt(0).listIterator(body.getListBodyAt(0).size());
                        while (liChk.hasPrevious()) {
                            Element elem = (Element) liChk.previous();
                            isFirstPara = false;
                            if (elem instanceof ElementSection)
                                break;
                            if (!(elem instanceof ElementPara || elem instanceof ElementTable)) {
                                insBreak = true;
                                break;
                            }
                            if (elem instanceof ElementPara) { // deal with cases when there are one or more extra paragraphs before the start tag
                                insBreak = true;
                                break;
                            }
                        }
                        // isFirstPara stays true only when both the document and the top body list
                        // are empty.
                        if (isFirstPara)
                            insBreak = true;
                    }
                    if (insBreak) {
                        boolean adjustTable = li.depth() > 1;
                        // For Excel, the table depth is only adjusted for sheet breaks.
                        if (adjustTable && docHeader.isExcelFormat() && !brk.equals("sheet"))
                            adjustTable = false; // we need to run code for sheet breaks for Excel.
                        if (adjustTable)
                            trimToDepth(body, li.tableCount() > 0 ? 0 : 1);
                        if (docHeader.isExcelFormat()) {
                            if (brk.equals("sheet")) {
                                String name = tag.getAttribute("name");
                                if (StringUtils.isNullOrEmpty(name))
                                    name = "Sheet1";
                                else
                                    name = evaluateSelect(name, tag.getDatasource(), false);
                                if (worksheet != null) {
                                    if (!processReport.getKeepBlankSheets() && document.getFirstElement() instanceof ElementWorksheet) {
                                        document.getLastElement();
                                    }
                                    worksheet = new ElementWorksheet(worksheet, true);
                                    worksheet.setName(name);
                                } else {
                                    worksheet = new ElementWorksheet(currentSection, name);
                                }
                                li = processElement(li, worksheet, true);
                            } else if (!itNode.isFirst()) // if not, insert a break after the previous row
                            {
                                ElementTable table = body.findTable();
                                if (table.getRowCount() > 1)
                                {
                                    ElementRow row = table.getRow(table.getRowCount() - 2);
                                    row.setBreakAfter(1);
                                }
                            }
                        } else if (docHeader.isWordFormat() && !isFirstPara) {
                            ElementSection sect;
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
                                    throw new TagException(10, "Unknown value break='" + brk + "'",
                                            tag);
                            }
                            // All 8 header and footer slots are disabled on the inserted section.
                            for (int ind = 0; ind < 8; ind++)
                                sect.getHeader(ind).setEnabled(false); // turn off all headers/footers
                            if (isFirstPara) {
                                body.addElement(beginPara); // at this point it can only be the top element
                            }
                            if (adjustTable && body.getCurrentBody() != null) // if it is empty,no table to merge
                                body.mergeAdjacentTables();
                            body.addElement(sect);
                            currentSection = sect;
                            if (adjustTable) {
                                // make sure we have a written para
                                li = processElement(li, tagStack.currentState().getPrevPara().copy(3, 0),
                                        true);
                                li = processElement(li, tagStack.currentState().getPrevChar().copy(3, 0),
                                        true);
                            }
                        }
                        if (body.getElementAt(0) instanceof ElementPara && nextElem instanceof ElementParaEnd) {
                            body.getLastElementAt(0);
                        }
                        // pad out the body to adjust table depth so everything lines up again
                        if (adjustTable) {
                            // Pads the body back to the depth recorded in beginDoc so table levels
                            // line up again.
                            padToDepth(body, beginDoc, li);
                        }
                    } else if (brk.equals("sheet") && worksheet != null) {
                        // similar to previous block here, just processes the sheet name
                        String name = tag.getAttribute("name");
                        if (name != null)
                            name = evaluateSelect(name, tag.getDatasource(), false);
                        if (name != null && name.length() > 0)
                            worksheet.setName(name);
                    }
                }

                ElementWorksheet.CellRange cellRange = worksheetCellRange(worksheet, body);
                boolean pushNoPop = false;
                // Pushed once per loop and popped after the last item. It gives PowerPoint section
                // replacement a section to copy.
                if (firstLoop) {
                    sectionBackStack.push(currentSection);
                    firstLoop = false;
                }
                int contentControlsContained = 0;
                boolean endFEContentControlError = false;
                EndForEachTag endFE = null;
                boolean endLegacyNextIt = false;
                // Each item replays the loop body from a snapshot, so li itself stays at the start
                // tag until the skip loop after the last item moves it past the end tag.
                DocIterator liSub = li.snapshot();
                while (liSub != null && liSub.hasNext()) {
                    Element newElem = liSub.advance();
                    // Content controls opened inside the body must close inside it. An unmatched
                    // close is an error only when an End ForEach tag was also seen.
                    if (newElem instanceof ElementContentControl) {
                        contentControlsContained++;
                    } else if (newElem instanceof ElementContentControlEnd) {
                        if (contentControlsContained > 0) {
                            contentControlsContained--;
                        } else {
                            endFEContentControlError = true;
                        }
                    } else if (newElem instanceof EndForEachTag) {
                        endFE = (EndForEachTag) newElem;
                    }

                    // add the element to the doc.
                    liSub = newElem.accept(this, liSub, levelWhile);
                    // if next for is aligned to the current table exit for loop
                    if (!docHeader.isExcelFormat() && newElem instanceof ForEachTag && !(((ForEachTag) newElem).isLegacy())
                            && li.innermostTable() != null && li.innermostTable() == liSub.innermostTable()) {
                        dataSources.popNode();
                        node.close();
                        tagStack.removeTag();
                        return liSub;
                    } else if (newElem.getType() == Element.TYPE_TABLE_END) {
                        if (body.findTopElement() instanceof ElementTable) {
                            Object o1 = liSub.currentData();
                            DebugException2.breakIf(!(o1 instanceof CellMapHolder));
                            CellMapHolder vmi = (CellMapHolder) o1;
                            ElementTable table = (ElementTable) body.findTopElement();
                            // add this one if there is no item or the top item is for a different table.
                            if (deferredVertMergeInfo.size() == 0 || deferredVertMergeInfo.peek().second != table)
                                deferredVertMergeInfo.push(new Pair<CellMapHolder, ElementTable>(vmi, table));
                        }
                    }

                    // An unset char skips diffing, and it also skips the section tracking and
                    // legacy-end checks below.
                    if (counter > 0) {
                        if ((newElem instanceof ElementChar) && ((ElementChar) newElem).isUnset()) {
                            continue;
                        }
                        applyExplicitDiff(newElem, body, this.getHeader().getTheme(), this.getHeader().getTheme());
                    }
                    // PowerPoint sections with page break 1 are tracked so their matching end can
                    // pop them.
                    if (docHeader.isPowerPointFormat() && newElem instanceof ElementSection &&
                            ((ElementSection) newElem).getPageBreak() == 1) {
                        pendingSections.push((ElementSection) newElem);
                        pushNoPop = true;
                    } else if (docHeader.isPowerPointFormat() && newElem instanceof ElementSectionEnd &&
                            ((ElementSectionEnd) newElem).getSection().getPageBreak() == 1 &&
                            !pendingSections.empty() &&
                            ((ElementSectionEnd) newElem).getSection() == pendingSections.peek()) {
                        pendingSections.pop();
                        pushNoPop = false;
                    }

                    // Set by the check below, this leaves the replay one element after the
                    // sheet-break forEach is seen.
                    if (endLegacyNextIt)
                        break;
                    if (ignoreFlag && newElem instanceof ForEachTag && (((ForEachTag) newElem).isRowOrder() || ((ForEachTag) newElem).isColumnOrder()) &&
                            brk != null && brk.equals("sheet") && liSub.peek() instanceof ElementSectionEnd) {
                        ignoreFlag = false;
                        endLegacyNextIt = true;
                    }
                }

                if (endFEContentControlError && endFE != null)
                    throw new TagException(18, "An End ForEach tag cannot be outside of the Start ForEach tag's Content Control.", endFE);
                // an out's text still pending at the end tag goes into its cell before the body moves on
                flushPendingText();

                if (itNode.hasNext()) {
                    // When every open section has a backing copy, the pending section is replaced
                    // with a fresh copy before the next item starts.
                    if (docHeader.isPowerPointFormat() && pendingSections.size() > 0 && pendingSections.size() == sectionBackStack.size()) {
                        replaceSection(pendingSections.peek(), sectionBackStack.peek().copy(3, 3));
                        pendingSections.pop();
                    }
                    // the next item goes on where this one ended: a cell's value held with no text (an Excel
                    // number out) is written as its text, as a DOCX cell holds it, or the next out replaces it
                    int cellLevel = body.findNestedTableLevel();
                    if (cellLevel != -1 && body.getCellAt(cellLevel).getRawValue() != null && body.getCellAt(cellLevel).isEmpty(true)) {
                        ElementCell cell = body.getCellAt(cellLevel);
                        body.addElement(new ElementText(cell.getFormattedValue()));
                        cell.setRawValue(null);
                        cell.setCellType((byte) 0);
                    }
                    // Moves the body forward for the next item and repairs the paragraph and char
                    // state skipped at the start.
                    removed = this.body.advanceBody(li);
                    repairSkipped(beginDoc, li, beginPara, beginChar, removed);
                    tagStack.topTag().setLoopStarted(true);
                    // If the loop began at an empty paragraph, the next item's empty paragraph
                    // gets the original paragraph's properties.
                    if (atParaStart && (body.getCurrentBody() instanceof ElementPara) && ((ElementPara) body.getCurrentBody()).isEmptyOrChar()) {
                        if (beginDoc.getCurrentBody() instanceof ElementPara)
                            ((ElementPara) body.getCurrentBody()).copyProps((ElementPara) beginDoc.getCurrentBody(), 47);
                        else
                            AssertException._assert(false);
                    }
                } else {
                    sectionBackStack.pop();
                    // The last item also pops a section it pushed without a matching end.
                    if (pushNoPop && !pendingSections.empty())
                        pendingSections.pop();
                }

                dataSources.popNode();
                node.close();

                // add merge range to the worksheet;
                if (cellRange != null) {
                    ElementTable table = body.findTable();
                    boolean pop = false;
                    // With no table at the current depth, the top element is appended temporarily
                    // and merged back after the range is recorded.
                    if (table == null) {
                        body.appendElement(body.findTopElement());
                        table = body.findTable();
                        pop = true;
                    }
                    int level = table.getNestLevel();
                    int row = body.getRowNumAt(level);
                    // A range is only added when the position differs from the range start,
                    // meaning this item wrote cells.
                    int effectiveRow = body.getCellIndexAt(level) - 1;
                    int col = body.getColumnAt(level);
                    boolean addCellRange = false;
                    if (cellRange.getStart().getX() != col || cellRange.getStart().getY() != effectiveRow)
                        addCellRange = true;
                    // Steps back to the last written cell. At column 0 it wraps to the previous
                    // row's last cell, and with row 0 the column is clamped to 0 below.
                    if (col > 0) {
                        col = col - 1;
                    } else if (row > 0) {
                        effectiveRow = effectiveRow - 1;
                        col = body.findTable().getRow(effectiveRow).getCellCount() - 1;
                    }

                    if (currentTableStyleOn != null) {
                        PointInt pt = null;
                        // If the loop moved right of the origin column, the style's end X becomes
                        // col + 1 and its end Y is kept. Otherwise the end X is kept and the end Y
                        // becomes effectiveRow.
                        if (originCell < col) {
                            pt = new PointInt(col + 1, currentTableStyleOn.getEndPoint().getY());
                        } else {
                            pt = new PointInt(currentTableStyleOn.getEndPoint().getX(), effectiveRow);
                        }
                        currentTableStyleOn = currentTableStyleOn.withPoints(null, pt);
                        DebugException2.breakIfDebug();
                        currentTable.getProps().setTableStyleAt(indexCurrentTableStyle, currentTableStyleOn);
                    }

                    if (addCellRange) {
                        if(col < 0){
                            col = 0;
                        }
                        cellRange.setEnd(effectiveRow, col);
                        worksheet.addRange(cellRange);
                    }
                    if (pop) {
                        body.mergeAdjacentTables();
                    }
                }
            }

            // apply the deferred vertical merges
            while (deferredVertMergeInfo.size() > 0) {
                Pair<CellMapHolder, ElementTable> vmip = deferredVertMergeInfo.pop();
                vmip.first.mergeVerticalCells(vmip.second);
            }

            // pop the data source element
            if (elemDataXml != null && elementStack != null && elementStack.size() > 1) {
                elementStack.removeLast();
            }

            if (body.getCurrentTable() != null) {
                for (int i = 0; body.getCurrentTable().getProps().getTableStyleAt(i) != null; i++) {
                    TableStyleProps style = body.getCurrentTable().getProps().getTableStyleAt(i);
                    PointInt startp = style.getStartPoint();
                    PointInt endp = style.getEndPoint();
                    // Styles starting at or below originRow move down by the growth. With
                    // originRow 4 and the new end row 9, each shifts 5 rows.
                    if (startp.getY() >= originRow && currentTableStyleOn != null) {
                        style = style.withPoints(
                                new PointInt(startp.getX(), startp.getY() + currentTableStyleOn.getEndPoint().getY() - originRow),
                                new PointInt(endp.getX(), endp.getY() + currentTableStyleOn.getEndPoint().getY() - originRow));
                        body.getCurrentTable().getProps().setTableStyleAt(i, style);
                    }
                }
            }
            tagStack.removeTag();

            // loop until we match our tag
            beginDoc.resetBodies();
            while (li.hasNext()) {
                Element tst = li.advance();
                this.handleElementType(tst, li);
                BaseTag xmlTag = (tst instanceof BaseTag ? (BaseTag) tst : null);
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();
                if (xmlTag != null && EndForEachTag.isEndForEachTag(xmlTag.getXmlType()) && xmlTag.getLevel() == levelWhile) {
                    // promote the current body back to the foreach-end's layer
                    if (li.depth() > body.getDepth() && body.findTopElement() instanceof ElementTable) { // only execute this block for tables nested
                        ElementTable lastTable = (ElementTable) body.findTopElement();
                        body.appendElement(lastTable);
                        // set the cell position to the last
                        body.selectCell(lastTable.getRowCount() - 1, li.currentCellIndex());
                        // add new row
                        ElementRow lastRow = lastTable.getLastRow();
                        body.addElement(lastRow.copyRow(1, 0));
                        // add cells to new row
                        for (int i = 0; i < lastRow.getCellCount(); i++) {
                            ElementCell cell = (lastRow.getCell(i)).copy(1, 0);
                            body.addElement(cell);
                        }
                        // add para and chars
                        body.addElement(beginPara.copy(1, 0));
                        body.addElement(beginChar.copy(1, 0));
                        DebugException2.breakIf(li.depth() != body.getDepth());
                    }
                    body.advanceBody(li);
                    closeIterator(itNode);
                    // If the start tag's paragraph was removed and the body has no current
                    // element, a fresh paragraph and char are added.
                    if (removed && li.depth() > body.getDepth() && li.currentBody() != null && body.getCurrentBody() == null && beginPara != null && beginChar != null) {
                        body.addElement(beginPara.copy(1, 0));
                        body.addElement(beginChar.copy(1, 0));
                    }
                    return li;
                }
            }
            // Reaching the end without a matching End ForEach tag asserts.
            closeIterator(itNode);
            AssertException._assert(false);
            return li;
        }
        // Reached when there is no iterator or it has no items.
        return processTagWithData(itNode, tag, li, removed);
    }

    /**
     * Rows 0 to rowIndTableSB - 1 are copied as header rows, together with every cell and its
     * content; 0 copies none. The body row, cell and paragraph follow, so the elements are added
     * in the order they occur in the template.
     */
    private void copyTableWithHeader(DocIterator li, ElementTable tableOn, ElementRow rowOn, ElementCell cellOn, ElementPara paraOn, int rowIndTableSB) {

        //create new table element
        ElementTable newTable = tableOn.copy(1,0);
        newTable.setStartIndex(levelCount);
        body.addElement((Element) newTable);

        for (int rsb = 0; rsb < rowIndTableSB;rsb++){
            ElementRow hdrRowOn = tableOn.getRow(rsb);
            ElementRow newHdrRow = hdrRowOn.copyRow(1,0);
            body.addElement(newHdrRow);
            for (int ci = 0; ci < hdrRowOn.getCellCount(); ci++) {
                ElementCell hdrCellOn = hdrRowOn.getCell(ci);
                ElementCell newHdrCell = copyCell(li, hdrCellOn, false);
                body.addElement(newHdrCell);

                // copy the contents of the header cell
                DocIterator hdrCellBody = new DocIterator(hdrCellOn.getBody());
                while(hdrCellBody.hasNext()) {
                    Element element = hdrCellBody.advance();
                    body.addElement(element.duplicate(1, 0));
                }
            }
        }

        //create new row element for body
        ElementRow newRow = rowOn.copyRow(1, 0);
        body.addElement(newRow);

        //copy in new cell elements for the body cells
        ElementCell newCell = copyCell(li, cellOn, false);
        body.addElement(newCell);

        //copy in new para element
        ElementPara newTablePara = paraOn.copy(1, 0);
        body.addElement(newTablePara);
    }

    /**
     * Acts only when the current state holds a legacy for each. Tags are then popped from the top
     * until a for each is reached, or a tag whose parent table is not li's innermost table.
     */
    private void unwindLegacyForEach(DocIterator li){
        // Inside a legacy for each, pop the tags above the nearest for each
        // that belong to the table the iterator is in.
        ArrayList<TagState> tsList = tagStack.currentState().getTags();
        boolean betweenForEach = false;
        for (TagState ts : tsList) {
            BaseTag tag = ts.getTag();
            if( ForEachTag.isForEachTag(tag.getXmlType()) && ((ForEachTag) tag).isLegacy()){
                betweenForEach = true;
                break;
            }
        }
        if(betweenForEach){
            TagState ts;
            while( (ts = tagStack.topTag()) != null){
                BaseTag tag = ts.getTag();
                if( ForEachTag.isForEachTag(tag.getXmlType()) ){
                    break;
                }
                ElementTable table = (ElementTable)tag.getParentOfType(Element.TYPE_TABLE);
                if( table != null && table == li.innermostTable() ){
                    tagStack.removeTag();
                }
                else{
                    break;
                }
            }
        }
    }

    private ElementWorksheet.CellRange worksheetCellRange(ElementWorksheet wks, DocBody dest){
        if(wks != null){
            // dest must hold a table, because the result of findTable is dereferenced. Returns
            // null when wks is null.
            int level = dest.findTable().getNestLevel();
            int rowIndex = dest.getCellIndexAt(level) - 1;
            int cellIndex = dest.getColumnAt(level);
            return new ElementWorksheet.CellRange(rowIndex, cellIndex);
        }
        return null;
    }

    public static void applyExplicitDiff(Element existingElem, DocBody destBody, Theme masterTheme, Theme childTheme) {
        // Pseudo ends are skipped. The diff applies only when the top element has exactly the same
        // class, and the theme diff only when the two theme objects differ.
        if(!(existingElem instanceof ElementPsuedoEnd)) {
            Element insertedElement = destBody.findTopElement();
            if (insertedElement != null && existingElem.getClass() == insertedElement.getClass()) {
                insertedElement.setDiffAsExplicit(existingElem);
                if (masterTheme != childTheme) {
                    insertedElement.setThemeDiffAsExplicit(childTheme, masterTheme);
                }
            }
        }
    }

    /**
     * The table is taken before expansion so its spans can be fixed once the body has left every
     * table.
     */
    private DocIterator processTagWithData(DataSourceIterator itNode, BaseTag tag, DocIterator it, boolean removed) throws DataSourceException, TagException, OutputLimitationException, IOException,
                                                                            TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        if (itNode != null) {
            closeIterator(itNode);
        }
        ElementTable table = body.findTable();

        expandTagBody(tag, it, removed);

        // fix cell spans
        if (!body.hasAnyTable() && table != null && table.dirty) {
            table.fixCellSpans();
        }

        if (body.getCurrentBody() == null && it.peek().getType() == Element.TYPE_PARA_END) {
            body.setSkipNextPseudoEnd(true);
        }
        return it;
    }

    /**
     * Run any dynamic select statements, such as editUrl="+concat(../abc/@Name, '.html')+".
     * @param select the Select string
     * @param datasource the data source tag to use
     * @param isSelect tells if we are processing OutTag Select data. Otherwise we are processing OutTag Value data.
     * @return resulting string
     * @throws DataSourceException data source error.
     */
    private String evaluateSelect(String select, String datasource, boolean isSelect) throws DataSourceException {
        // An empty select returns "" without reaching any data source.
        if (select.length() == 0)
            return "";

        Map<String, String> map = new HashMap<String, String>();
        // isSelect decides whether the expression goes in as the select or the value attribute.
        // The datasource attribute is set only when it is non-empty.
        if (isSelect)
            map.put("select", select);
        else
            map.put("value", select);
        if (datasource.length() > 0)
            map.put("datasource", datasource);

        try {
            OutTag tag = new OutTag(map, true, false);
            final MacroState wms = acquireMacroState();
            Object value = dataSources.findNode(datasource).getOut(tag, dataSources.nodesArray(), locale, wms);
            releaseMacroState(wms);
            String val;
            // Dates always use the fixed pattern yyyy-MM-dd'T'HH:mm:ss.SSS, whatever the locale.
            // Other values go through toString and then the tag's text formatting.
            if (value instanceof Date)
                val = dateFormat.format((Date) value);
            else
                val = value.toString();

            if (val != null)
                val = tag.formatText(val, null, locale, false, false).getText();

            return val;
        } catch (TagException te) {
            // A TagException reaches callers as a DataSourceException with code 0.
            log.warn("psuedoOut", te);
            throw new DataSourceException(te.getMessage(), te, 0);
        }
    }

    private DocIterator expandForEach(ForEachTag startTag, DocIterator li, TableGrid tableData, boolean wholeTable) throws TableForEachExpansionHandlerException, TagException, DataSourceException,
            IOException, TemplateParseException, OutputLimitationException, InvalidImportException {
        ElementTable destTable;
        CellGridIterator tableIter;
        DestinationCursor continueData;
        if (wholeTable) {
            // A whole-table expansion empties the table and starts the cursor at -1, so the first
            // cell lands at row 0, column 0.
            destTable = body.findTable();
            destTable.removeRows(0, destTable.getRowCount());
            tableIter = new CellGridIterator(tableData.cells);
            continueData = new DestinationCursor(tableIter, null, -1, -1);
        } else { // just expand this cell. remove last row from the copy.
            // Break by sheet removes only the scope cell of the last row and refills that row from
            // the scope column. Otherwise the last row is dropped and output appends after the
            // rest; for example, 4 rows leave 3 and destRow 3.
            destTable = body.findTable();
            int destRow = 0;
            int start = 0;
            // removes the last row of table, or only the scope cell when the enclosing for each breaks by sheet
            BaseTag tagAbove = tagStack.topTag() != null ? tagStack.topTag().getTag() : null;
            if(tagAbove != null && tagAbove instanceof ForEachTag && "sheet".equals(tagAbove.getAttribute("break"))){
                ElementRow currentRow = destTable.getRow(destTable.getRowCount()-1);
                currentRow.removeCells(tableData.scopeColumn, 1);
                destRow = destTable.getRowCount() -1;
                start = tableData.scopeColumn;
            } else {
                destTable.removeRows(destTable.getRowCount() - 1, 1);
                destRow = destTable.getRowCount();
            }
            tableIter = new CellGridIterator(tableData.cells, tableData.scopeRow, start, tableData.cells.length - 1, tableData.cells[tableData.cells.length - 1].length - 1);
            continueData = new DestinationCursor(tableIter, null, destRow, -1);
        }

        // Set the table's column order property
        if (startTag.isColumnOrder()) {
            destTable.setColumnExpansion(true);
        }
        while (tableIter.hasNext()) {
            continueData = expandCellRow(li, continueData, tableData, startTag.getLevel());
            tableIter = continueData.endIterator;

            // Rows are only marked here and removed after the loop, so rows are not shifted under
            // the cursor while it is still expanding.
            if (tableIter.isLastColumn()) {
                if (deleteRowPending) {
                    ElementRow row = body.findTable().getLastRow();
                    markRowForRemoval(row);
                }
                deleteRowPending = false;
            }
        }
        removeMarkedRows(destTable);

        // padShortRows reads row 0, so it needs at least one row. Excel output is left unpadded.
        if (!docHeader.isExcelFormat() && destTable.getRowCount() > 0){
            padShortRows(destTable);
        }

        if (docHeader.isPowerPointFormat())
            splitIntoSlides(startTag, destTable);

        if (body.getCurrentBody() instanceof ElementPara)
            body.appendElement(new ElementParaEnd((ElementPara) body.getCurrentBody()));

        if (body.hasAnyTable()) {
            body.addElement(new ElementTableEnd(destTable));
        }

        // remove empty table here if needed
        if (TableChecks.isEmptyTable(destTable)) {
            body.getLastElement();
        }
        while (!li.isTopFirst()) {
            li.advance();
        }

        int dstTableDepth = body.countTables();                                              // remove nested tables from stack.
        // Keeps at most one more table level on li than the destination holds. For example, with 1
        // destination table li keeps 2.
        while ((li.tableCount() > (dstTableDepth + 1))) {
            li.popIterator();
        }
        return li.detachTop();
    }

    // pads rows that are shorter than the first row out to its width
    private void padShortRows(ElementTable table)
    {
        boolean inCellPara = false;

        if (body.hasAnyTable() && body.getCurrentTable() == null && body.getCurrentBody() instanceof ElementPara)
        {
            inCellPara = true;
            body.mergeAdjacentTables();
        }

        // Row 0's column span is the target width. Each shorter row gets cells appended one at a
        // time until it reaches that width.
        int colsPerRow0 = table.getRow(0).getColumnSpan();
        for (int i = 1; i < table.getRowCount(); i++)
        {
            int colsPerRow;
            while ((colsPerRow = table.getRow(i).getColumnSpan()) < colsPerRow0)
            {
                // Row i is selected and the state refreshed before each add, so the default para
                // and char come from the current state.
                body.selectCellInRow(i, -1);

                tagStack.currentState().refresh();

                // last column of previous row ;
                int lastColIdx = colsPerRow - 1;
                // The new cell takes the column span of the previous row's cell at this row's
                // current last column. For example, with row 0 spanning 5 and row i spanning 3, it
                // copies the span of row i-1's cell at column 2.
                int numHorzMerge = table.getRow(i-1).getCellForColumn(lastColIdx).getColSpan();

                // last column of current row
                int currentIdx = table.getRow(i).getCellCount() - 1;

                ElementCell srcCell = table.getRow(i).getCell(currentIdx);
                ElementCell cell = new ElementCell(srcCell, false, true);

                // A vertically merged cell is linked to the cell one to the right of its parent,
                // matching the column the new cell fills.
                if (srcCell.isMerged())
                {
                    ElementCell mergeParent = srcCell.getVertMergeParent();
                    ElementRow parentRow = mergeParent.getRow();
                    ElementCell newParent = parentRow.getCell(currentIdx + 1);
                    cell.setVertMergeParent(newParent);
                }

                cell.setColSpan(numHorzMerge);

                ElementPara para = null;
                // Every added cell holds a paragraph with a char mark. They are copied from the
                // source cell when present, else from the state's defaults.
                if (srcCell.getBody().size() > 0 && srcCell.getBody().getFirst() instanceof ElementPara)
                {
                    para = ((ElementPara) srcCell.getBody().getFirst()).copy(1, 0);
                }

                if (para == null)
                {
                    para = tagStack.currentState().getDefaultPara().copy(1, 0);  // always copies the paragraph since there is no para in this cell
                }

                // Make sure the para has a char mark.
                ElementChar chr = null;
                if (para.getListBody().size() > 0  &&  para.getListBody().getFirst() instanceof ElementChar)
                {
                    chr =  (ElementChar)para.getListBody().getFirst();
                    chr = chr.copy(1, 0);
                }
                if (chr == null)
                    chr = tagStack.currentState().getDefaultChar().copy(1, 0);
                para.getListBody().append(chr);

                cell.getBody().append(para);
                body.addElement(cell);
            }
        }

        // The last paragraph of the last cell becomes current again, because the body was in a
        // cell paragraph when padding started.
        if (inCellPara) {
            ElementRow lastRow = table.getRow(table.getRowCount() - 1);
            ElementPara lastPara = (ElementPara) lastRow.getLastCell().getBody().getLast();
            body.appendElement(lastPara);
        }
    }

    private void splitIntoSlides(ForEachTag startTag, ElementTable destTable) {
        Integer slideBreakEveryRow = getSlideBreak(startTag);
        // Only runs when break parses as an integer, so break="sheet" never splits slides.
        if (slideBreakEveryRow != null && body.isBodyFlagAt(1)) {

            // add a section break and continue with next slide
            int slideBreakCount = 0;
            body.getTableAt(1).setStartIndex(0);

            // add the header rows
            int headerRowCount = destTable.getRowCount() - body.getRowNumAt(1);
            for (int i1 = 0; i1 < headerRowCount; i1++) {
                ElementRow headerRow = destTable.getRow(i1);
                headerRow.getRowProps().setHeader(true);
            }
            destTable.countHeaderRows();

            // The break count is of body rows. For example, break 10 with 2 header rows splits
            // once a table exceeds 12 rows; the tail moves to a new table that gets the header
            // rows copied.
            slideBreakEveryRow += headerRowCount;

            while (destTable.getRowCount() > slideBreakEveryRow) {
                slideBreakCount += 1;

                currentSection.setSectionIndex(slideBreakCount);

                // copy everything after slideBreakEveryRow into a new table and add it
                body.mergeAdjacentTables();

                ElementTable newTable = PageBreakSplitter.cloneTailTable(destTable, slideBreakEveryRow,
                        processReport.isReportTypeOpenXml());
                PageBreakSplitter.copyHeaderRows(newTable);

                // unlink the two tables
                destTable.setAfter((Element) null);
                newTable.setBefore((Element) null);

                // number the new table by its slide
                newTable.setStartIndex(slideBreakCount);

                // add section break
                currentSection = new ElementSection(currentSection, true);
                currentSection.setPageBreak(1);
                body.addElement(currentSection);

                // add an empty para and char for the section to flush into
                body.addElement(new ElementPara());
                body.addElement(new ElementChar());

                // add the next table for this slide
                body.mergeAdjacentTables();
                body.addElement((Element) newTable);
                destTable = newTable;
            }
        }
    }

    /**
     * Returns null when break is missing, empty or not an integer. Any other integer, including
     * negative ones, is returned as is.
     */
    public Integer getSlideBreak(ForEachTag tag) {
        String breakProp = tag.getAttribute("break");
        Integer slideBreak = null;
        if(breakProp != null && breakProp.length() != 0) {
            try {
                slideBreak = new Integer(breakProp);
            } catch(NumberFormatException ex) {
                // if not an integer ignore this and return null
                return null;
            }
        }
        return slideBreak;
    }

    private DestinationCursor expandCellRow(DocIterator li, DestinationCursor continueData, TableGrid tableData, int level) throws TableForEachExpansionHandlerException,
            TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
        CellGridIterator tableIter = continueData.endIterator;
        // oldRow stays -1 until the iterator has visited a cell, so the first cell moves the
        // cursor neither by row nor by column.
        int oldRow = -1;
        if (tableIter.rowIndex != -1)
            oldRow = tableIter.currentCell().row;
        CellTarget currentCellData = tableIter.nextCell();
        int row = currentCellData.row;
        int column = currentCellData.column;
        ElementTable srcTable = li.innermostTable();
        ElementTable destTable = body.findTable();
        // assuming we are just expanding nested for eachs, we start wherever we left off.

        if (continueData.destRow == -1) {
            // A cursor at -1 restarts at the first cell. This happens for a whole-table expansion,
            // or after expandNestedForEach emptied the table.
            continueData.destColumn = 0;
            continueData.destRow = 0;
        } else if (!keepValue && !flagY && !flagX) {
            if (oldRow != -1) { // if -1 just continue from prior location.
                // Reached only while keepValue, flagX and flagY are all false, so cells skipped by
                // a false if or an unmatched case leave no gap in the destination. A grid row
                // change starts a new destination row at column 0; otherwise the next column is
                // used.
                if (oldRow != row) {
                    continueData.destRow++; // new cell and we are on a row change
                    continueData.destColumn = 0;
                } else {
                    continueData.destColumn++; // if not last on row, increment the column
                }
            }
        }
        // if not skipped, copy into current cell (select cell & set value)
        if (!tableData.isRowDeleted(row) && !keepValue && !flagX && !flagY) {
            // check if the table contains this row
            if (continueData.destRow >= destTable.getRowCount()) {
                // The destination grows by one row, taken from the source table's row, once the
                // cursor has passed its last row.
                addRowFrom(srcTable, row);
            }
            // select cell and set text
            if (!tableData.isCellIgnored(row, column)) {
                expandCellRow(tableData.cells, row, column, continueData.destRow, continueData.destColumn, false, false, false, false);
            }
        }

        DocIterator cellDocIter = new DocIterator(tableData.cells[row][column].body);
        while(cellDocIter.hasNext()) {
            Element elem = cellDocIter.peek();
            if((elem instanceof ForEachTag) && !keepValue && !flagX && !flagY){
                // A nested for each takes over the rest of this cell. Scanning stops after
                // stepping past its tag.
                continueData = expandNestedForEach(li, tableIter, cellDocIter, tableData, ((ForEachTag)elem).isRowOrder());

                // Move the cell iterator passed the ForEachTag we have just processed above
                if(cellDocIter.hasNext()) {
                    cellDocIter.advance();
                }
                break;
            }
            else if( elem instanceof IfTag && !keepValue && ((IfTag)elem).getLevel() <= level) {
                boolean process = false;
                final MacroState wms = acquireMacroState();
                // Only ifs at or above this for each's level are evaluated here. A false result
                // marks the row for deletion, pushes the if with its flag true, and skips
                // everything until an else or end if at the same level (depth).
                boolean result = dataSources.findNode(((IfTag)elem).getDatasource()).isIf((IfTag)elem, dataSources.nodesArray(), wms);
                if (!result) {
                    keepValue = true;
                    depth = ((IfTag)elem).getLevel();

                    BaseTag tag =(IfTag)elem;
                    markDeleteRow(tag);
                    tagStack.pushTag((IfTag)elem, true);

                    cellDocIter.advance();
                    continue;
                }

                // look for the end if in this cell before any for each
                DocIterator check = new DocIterator(tableData.cells[row][column].body);
                // If the end if sits in this cell before any for each, accept handles the whole
                // if. Otherwise the if stays open on the tag stack, and it is pushed only once: it
                // is compared by equals against the current state.
                while(check.hasNext()){
                    Element checkElem = check.peek();
                    if(checkElem instanceof ForEachTag){
                        break;
                    }
                    else if(checkElem instanceof EndIfTag){
                        process = true;
                        break;
                    }
                    check.advance();
                }

                cellDocIter.advance();
                if(process){
                    if (!tableData.isRowDeleted(row)) {
                        cellDocIter = elem.accept(this, cellDocIter, 0);
                    }
                    continue;
                } else {
                    ArrayList<TagState> tsList = tagStack.currentState().getTags();
                    boolean stillInScope = false;
                    for (TagState ts : tsList) {
                        BaseTag tag = ts.getTag();
                        if(tag.equals(elem)) {
                            stillInScope = true;
                            break;
                        }
                    }
                    if(!stillInScope) {
                        tagStack.pushTag((IfTag) elem, false);
                    }
                    continue;
                }
            }
            else if (elem instanceof CaseTag) {
                // A case with no pending switch result is skipped. On a match the result is popped
                // and all switch flags are cleared. A mismatch sets flagX, so the clause's content
                // is not copied.
                if (!continueData.flagged) {
                    flagX = true;
                    cellDocIter.advance();
                    continue;
                }
                boolean equals = matchesCase((CaseTag)elem, results.peek());
                if (!equals) {
                    flagX = true;
                }
                else {
                    flagX = false;
                    continueData.flagged = false;
                    flagY = false;
                    results.pop();
                }
                cellDocIter.advance();
                continue;
            }
            else if (((elem instanceof EndIfTag) ||
                      (elem instanceof ElseTag)) &&
                     keepValue &&
                     ((BaseTag)elem).getLevel() == depth &&
                     ((BaseTag)elem).getLevel() <= level) {
                // Only the else or end if at the recorded depth ends the skip, so nested ifs
                // inside the skipped part are passed over. An else ends it too, so content after
                // it is kept. Only an end if is handed to accept.
                if (keepValue) {
                    BaseTag tag = tagStack.topTag().getTag();
                    markDeleteRow(tag);
                }
                keepValue = false;
                depth = 0;
                tagStack.topTag().setNoData(false);
                if(elem instanceof EndIfTag)
                    cellDocIter = elem.accept(this, cellDocIter, 0);
                cellDocIter.advance();
                continue;
            }
            else if (elem instanceof EndSwitchTag && flagX) {
                flagX = false;
                flagY = false;
               // This does not advance the iterator. The next pass peeks the same end switch with
               // flagX cleared, so it falls through to the general branch below and is accepted
               // there.
               continue;
            }
            else if (elem instanceof SwitchTag) {
                cellDocIter.advance();
                // The iterator moves past the switch before accept. If accept pushed a new result,
                // flagY and the cursor's flag make the following content wait for its matching
                // case.
                int currentSwitchResults = results.size();

                if (!flagX && !keepValue && !tableData.isRowOrCellIgnored(row, column) && !flagY) {
                    cellDocIter = elem.accept(this, cellDocIter, 0);
                }
                //if there are new results then flag true
                if (results.size() > currentSwitchResults) {
                    continueData.flagged = true;
                    flagY = true;
                }
                continue;
            }

            cellDocIter.advance();
            if (!flagX && !keepValue && !tableData.isRowOrCellIgnored(row, column ) && !flagY) {
                cellDocIter = elem.accept(this, cellDocIter, 0);
            }
        }

        currentCellData.visited = true;

        return continueData;
    }

    private DestinationCursor expandNestedForEach(DocIterator li, CellGridIterator tableIter, DocIterator startOfForEachIter, TableGrid tableData, boolean isRowOrder) throws TagException, DataSourceException,
    IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {

        // The start position is kept so that a row left untouched and blank by the nested for each
        // can be recognised.
        ElementCell currentCell = body.findCell();
        int startDestCell = currentCell.getColumnIndex();
        int startDestRow = currentCell.getRow().getIndex();

        DestinationCursor continueData = expandTableForEach(li, tableIter, startOfForEachIter, tableData, false);
        tableIter = continueData.endIterator;

        // scan the rest of this cell for more nested for eachs
        DocIterator endOfForEachIter = continueData.cellIterator;
        // A snapshot is used to scan the rest of the cell, so further for eachs expand too. Other
        // elements are accepted only if the grid cell is not ignored.
        DocIterator remainderOfCellIter = endOfForEachIter.snapshot();
        while( remainderOfCellIter.hasNext()) {
            Element cellElem = remainderOfCellIter.peek();
            if((cellElem instanceof ForEachTag)){
                continueData = expandNestedForEach(li, tableIter, remainderOfCellIter, tableData, ((ForEachTag)cellElem).isRowOrder());
                break;
            }
            remainderOfCellIter.advance();
            if(!tableData.isRowOrCellIgnored(tableIter.rowIndex, tableIter.columnIndex))
                remainderOfCellIter = cellElem.accept(this, remainderOfCellIter, 0);
        }

        // remove the row if the nested for each left it blank
        ElementRow currentRow = body.findRow();
        if (currentRow != null  &&  currentRow.getCellCount() > 0) {
            // Only row-order for eachs remove their blank row.
            if( isRowOrder ){
                // If all the cells are blank AND the current cell hasn't changed since we start this row
                currentCell = body.findCell(); //Keep checking against the last cell
                int endDestCell = currentCell.getColumnIndex();
                int endDestRow = currentCell.getRow().getIndex();
                ElementTable destTable = this.getBody().findTable();
                if( startDestCell==endDestCell && startDestRow==endDestRow
                    && destTable != null && destTable.getRow(endDestRow).allCellsBlank(true))
                {
                    // The end tag's row still has cells to write into this row (a multi-row
                    // forEach without data): it is marked at the row's end, if it stays blank.
                    if (!tableIter.isLastColumn()) {
                        deleteRowPending = true;
                        return continueData;
                    }
                    destTable.removeRows(startDestRow, 1);

                    // set destCursor to point to the last element
                    if( destTable.getRowCount() > 0 ) {
                        continueData.destRow = Math.max(0, continueData.destRow-1);
                        continueData.destColumn = Math.max(0, destTable.getRow(continueData.destRow).getCellCount()-1);
                    }
                    else {
                        // With the table empty, -1 makes the next cell restart at row 0, column 0.
                        continueData.destRow = -1;
                        continueData.destColumn = -1;
                    }
                }
            }
        }
        return continueData;
    }

    /**
     * Check if the given cell is blank: every element is a paragraph holding nothing but chars and
     * end for each tags that delete their row.
     */
    private boolean isCellBlank(CellTarget cellData)
    {
        for (int i = 0; i < cellData.body.size(); i++)
        {
            Element elem = cellData.body.get(i);
            if (!(elem instanceof ElementPara))
                return false;

            ElementPara para = (ElementPara)elem;
            if (para.isEmptyOrChar())
                continue;

            int ct = 0;
            for (int j = 0; j < para.getListBody().size(); j++) {
                if (!(para.getListBody().get(j) instanceof ElementChar) && !((para.getListBody().get(j) instanceof EndForEachTag) && ((EndForEachTag)(para.getListBody().get(j))).isDeleteRow()))
                    ct++;
            }
            if (ct > 0)
                return false;
        }
        return true;
    }

    /**
     * Merge the blank cells at the bottom of a column, up to endRow, into one vertical merge.
     * @param destTable table to merge in
     * @param startRow first row that may be merged
     * @param column column to merge
     * @param endRow last row that may be merged
     * @param cellData source cell; if it is blank endRow is merged too
     */
    private void mergeVerticalCells(ElementTable destTable, int startRow, int column, int endRow, CellTarget cellData)
    {
        // The source cell's own row joins the merge only when that cell is blank. Otherwise the
        // merge stops one row above endRow.
        int startMerge = 0;
        int endMerge = isCellBlank(cellData) ? endRow : endRow - 1;

        // Scans up from endRow for the first non-empty cell, or for a cell that already ends a
        // merge; in that case the merge starts below it. If no such cell is found, startMerge
        // stays 0.
        for (int i = endRow; i >= startRow; i--)
        {
            if (destTable.getRow(i).getCell(column).isVertMergeLast()) {
                startMerge = i + 1;
                break;
            }
            if (!destTable.getRow(i).getCell(column).isEmpty(true))
            {
                startMerge = i;
                break;
            }
        }

        // Nothing lies below startMerge to merge.
        if (startMerge >= endMerge)
            return;

        ElementCell vertMergeParent = destTable.getRow(startMerge).getCell(column);
        vertMergeParent.resetVertMerge();
        // For example, startMerge 2 and endMerge 4 give span 2. Rows 3 and 4 point at row 2's cell
        // and are emptied, and row 4 is marked last.
        vertMergeParent.setVertMergeSpan(endMerge - startMerge);

        for (int i = startMerge + 1; i <= endMerge; i++)
        {
            ElementCell cell = destTable.getRow(i).getCell(column);
            cell.setVertMergeParent(vertMergeParent);
            cell.setVertMergeSpan(0);
            cell.getBody().clear();
        }
        destTable.getRow(endMerge).getCell(column).setVertMerge(true);
    }

    private boolean completed = false;

    /**
     * Destination column and row where the pending tag was met. A column above -1 makes every
     * element of the last foreach cell go through the pending-tag branch.
     */
    private int pendingIfColumn;

    private int pendingIfRow;

    /**
     * Expands one table <foreach> whose start tag sits at the current cell, writing one copy of
     * the source cells per data record into the destination table. The returned cursor holds the
     * source cell and the element iterator right after the matching end tag, plus the destination
     * row and column reached. startOnExistingCell keeps the destination column from being reset to
     * the source column when the source moves to a new row.
     */
    private DestinationCursor expandTableForEach(DocIterator li, CellGridIterator tableIter,
                                                 DocIterator startOfForEachIter, TableGrid tableData,
                                                 boolean startOnExistingCell)
            throws TagException, DataSourceException, IOException, TemplateParseException,
            OutputLimitationException, InvalidImportException,
            TableForEachExpansionHandlerException {

        if (ArrayChecks.anyNull(li, tableData.cells
                , tableIter
                , startOfForEachIter
                , tableData.forEachPairs)) {
            String msg = "Something terrible has happened and the attempt to process this <foreach> has failed." +
                    " Apologies.";
            throw new DataSourceException(msg, 0);
        }

        if (!(startOfForEachIter.peek() instanceof ForEachTag)) {
            BaseTag unexpected = startOfForEachIter.peek() instanceof BaseTag ? (BaseTag) startOfForEachIter.peek() : null;
            throw new TagException(
                    13,
                    "Expected <foreach> for table expansion not found.",
                    unexpected);
        }
        ForEachTag tag = (ForEachTag) startOfForEachIter.advance();
        DocIterator endOfForEachDocIterator = null;
        CellGridIterator endOfForEachCellDataIterator = null;
        ElementTable srcTable = li.innermostTable();
        ElementTable destTable = body.findTable();
        if (tag.isColumnOrder())
            destTable.setColumnExpansion(true);

        final boolean isRowOrder = tag.isRowOrder();
        final boolean isBlock = tag.isBlock();

        // Counts nesting of block foreach expansions. Every path that returns must decrement it
        // again, and the padding near the end only runs when it is exactly 1, for the outermost
        // block.
        if (isBlock)
            tableData.columnCount++;

        TagPosition endTagIterPos = null;
        TagPosition startTagIterPos = null;
        // Match by identity, so two equal-looking <foreach> tags are never confused.
        for (int i = 0; i < tableData.forEachPairs.size(); i++) {
            Pair<TagPosition, TagPosition> pair = tableData.forEachPairs.get(i);
            if (pair.first.tag == tag) {    // find the unique <foreach> index (identity)
                endTagIterPos = pair.second;
                startTagIterPos = pair.first;
                break;
            }
        }
        // Every foreach handled here must have its end tag recorded in the same table.
        if (endTagIterPos == null) {
            throw new TagException(19, 1,
                    "The table contains at least one [ForEach] tag with order other than 'legacy'. In this case, ensure that each [ForEach] tag defined within the Word table has its ending tag ([EndForEach]) inside the same table.", tag, null);
        }

        // Captured before the tag is pushed; copies of them reopen the paragraph and character run
        // in every repeated foreach cell.
        ElementPara forEachBeginPara = tagStack.currentState().getPrevPara();
        ElementChar forEachBeginChar = tagStack.currentState().getPrevChar();

        int srcForEachRow = tableIter.currentCell().row;
        int srcForEachColumn = tableIter.currentCell().column;
        // The <foreach> cell is the last cell written so far in the destination row at the current
        // table depth.
        int destForEachRow = body.getRowNumAt(body.countTables());
        int destForEachColumn = destTable.getRow(destForEachRow).getCellCount() - 1;

        int destCurrentRow = destForEachRow;
        int destCurrentColumn = destForEachColumn;

        DataSourceIterator itNode;
        // The tag is pushed once for the whole loop and removed after it, or in the no-record
        // path.
        itNode = openIterator(tag, dataSources.findNode(tag.getDataSourceName()), dataSources);
        tagStack.pushTag(tag, false);

        // No records. Close the iterator, drop the empty destination cell (column order, multi-row
        // foreach only), then skip the source up to the end tag and write what follows it in that
        // cell.
        if (!itNode.hasNext()) {   // no nodes to process - ignore it
            closeIterator(itNode);

            if (destForEachRow != endTagIterPos.row && !isRowOrder) {
                ElementCell currentCell = destTable.getRow(destForEachRow).getCell(destCurrentColumn);
                if (currentCell.isEmpty(true)) {
                    destTable.getRow(destForEachRow).removeCells(destCurrentColumn, 1);
                    TableBody tb = body.getTableBody(body.findNestedTableLevel());
                    // Pull the table body's column index back one when it now points past the
                    // shortened row. It never goes below zero.
                    if (tb.getCellIndex() >= destTable.getRow(destForEachRow).getCellCount()
                            && tb.getCellIndex() > 0) {
                        tb.setCellIndex(tb.getCellIndex() - 1);
                    }
                }
            }

            // For a non-block foreach the caller resumes at the end tag's cell. A block overwrites
            // this below with the position after the block.
            CellGridIterator endForEachCellDataIterator = tableIter.copy();
            endForEachCellDataIterator.rowIndex = endTagIterPos.row;
            endForEachCellDataIterator.columnIndex = endTagIterPos.column;

            //if <foreach> isn't processed (no data) then skip this <foreach>, and write the rest of the <foreach> cell
            //until we hit <endforeach>
            DocIterator cellDocIterator = new DocIterator(tableData.cells[endTagIterPos.row]
                    [endTagIterPos.column].body);

            //find </foreach>
            while (cellDocIterator.hasNext()) {
                Element next = cellDocIterator.advance();

                if (next instanceof EndForEachTag) {
                    // Balances the pushTag done before the record loop.
                    tagStack.removeTag();
                    break;
                }
            }

            boolean forEachToTheRight = false;
            if (isBlock) {
                //in ignored cells only </if> is processed

                tableIter.rowIndex = endTagIterPos.row;
                tableIter.columnIndex = endTagIterPos.column;

                while (cellDocIterator.hasNext()) {
                    Element elem = cellDocIterator.advance();
                    if (elem instanceof ElementPara && body.isInPara()) {
                        body.mergeAdjacentTables();
                    }
                    // </if> is processed even in ignored cells so <if> and </if> stay paired on
                    // the tag stack; every other element is dropped there.
                    if (elem instanceof EndIfTag || !tableData.isRowOrCellIgnored(tableIter.rowIndex,
                            tableIter.columnIndex)) {
                        cellDocIterator = elem.accept(this, cellDocIterator, 0);
                    }
                }
                int srcPostBlockStartRow = srcForEachRow;
                // Cells right of the block span from the column after the end tag to the last
                // column of the end tag's row, over the foreach's source rows.
                int srcPostBlockStartColumn = endTagIterPos.column + 1;
                int srcPostBlockEndRow = endTagIterPos.row;
                int srcPostBlockEndColumn = tableData.cells[endTagIterPos.row].length - 1;

                //write the cells to the right of the block, if any
                if (srcPostBlockStartColumn < tableData.cells[srcForEachRow].length) {
                    int destPostBlockCurrentRow = destForEachRow;

                    CellGridIterator postBlockCellDataIterator =
                            new CellGridRowIterator(tableData.cells, srcPostBlockStartRow, srcPostBlockStartColumn,
                                    srcPostBlockEndRow, srcPostBlockEndColumn);

                    // if there is at least one more cell to process - do it here - else for the rest
                    if (postBlockCellDataIterator.hasNext()) {
                        CellTarget postBlockCellData = postBlockCellDataIterator.nextCell();

                        expandCellRow(tableData.cells, postBlockCellDataIterator.rowIndex,
                                postBlockCellDataIterator.columnIndex
                                , destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount()
                                , isBlock, isRowOrder, false, true);

                        DocIterator liSub =
                                new DocIterator(tableData.cells[postBlockCellDataIterator.rowIndex]
                                        [postBlockCellDataIterator.columnIndex].body);
                        while (liSub.hasNext()) {
                            Element nextElem = liSub.peek();
                            // A nested foreach in a trailing cell expands itself. If it reached a
                            // lower destination row, continue from there and remember that it did.
                            if (nextElem instanceof ForEachTag) {
                                DestinationCursor continueData
                                        = expandTableForEach(li, postBlockCellDataIterator, liSub, tableData, true);
                                if (continueData.destRow > destCurrentRow) {
                                    destCurrentRow = continueData.destRow;
                                    destCurrentColumn = continueData.destColumn;
                                    forEachToTheRight = true;
                                }
                                break;
                            }
                            liSub.advance();
                            if (!tableData.isRowOrCellIgnored(postBlockCellDataIterator.rowIndex,
                                    postBlockCellDataIterator.columnIndex)) {
                                liSub = nextElem.accept(this, liSub, 0);
                            }

                        }
                        postBlockCellData.visited = true;
                    }

                    while (postBlockCellDataIterator.hasNext()) {
                        int oldRow = postBlockCellDataIterator.currentCell().row;
                        CellTarget postBlockCellData = postBlockCellDataIterator.nextCell();
                        int currentRow = postBlockCellData.row;

                        if (oldRow != currentRow) {

                            // Source row changes step to the next destination row, but no rows are
                            // added here. The walk stops at the table's last row.
                            if (destPostBlockCurrentRow >= destTable.getRowCount() - 1) {
                                break;
                            }

                            destPostBlockCurrentRow++;
                        }
                        if (!postBlockCellData.visited ||
                                srcPostBlockStartRow != destPostBlockCurrentRow) {

                            expandCellRow(tableData.cells, postBlockCellDataIterator.rowIndex,
                                    postBlockCellDataIterator.columnIndex, destPostBlockCurrentRow,
                                    destTable.getRow(destPostBlockCurrentRow).getCellCount(), true, isRowOrder,
                                    false, false);

                            DocIterator liSub =
                                    new DocIterator(tableData.cells[postBlockCellDataIterator.rowIndex]
                                            [postBlockCellDataIterator.columnIndex].body);
                            while (liSub.hasNext()) {
                                Element nextElem = liSub.peek();
                                if (nextElem instanceof ForEachTag) {
                                    DestinationCursor continueData
                                            = expandTableForEach(li, postBlockCellDataIterator, liSub, tableData,
                                            true);
                                    if (continueData.destRow > destCurrentRow) {
                                        destCurrentRow = continueData.destRow;
                                        destCurrentColumn = continueData.destColumn;
                                        forEachToTheRight = true;
                                    }
                                    break;
                                }
                                liSub.advance();
                                if (!tableData.isRowOrCellIgnored(postBlockCellDataIterator.rowIndex,
                                        postBlockCellDataIterator.columnIndex)
                                        && (!(tag instanceof ForEachTag) || !(nextElem instanceof EndForEachTag))) {
                                    liSub = nextElem.accept(this, liSub, 0);
                                }
                            }
                        }
                        postBlockCellData.visited = true;
                    }

                    //--------Expand the rest  of the rows--------
                    int maxRowLength = destTable.getRow(0).getCellCount();
                    for (int numRow = 1; numRow < destTable.getRowCount(); numRow++) {

                        while (destTable.getRow(numRow).getColumnSpan() < maxRowLength) {

                            if (!postBlockCellDataIterator.hasNext()) {
                                postBlockCellDataIterator.reset();
                            }

                            postBlockCellDataIterator.nextCell();
                            expandCellRow(tableData.cells, postBlockCellDataIterator.rowIndex,
                                    postBlockCellDataIterator.columnIndex,
                                    numRow, destTable.getRow(numRow).getCellCount(),
                                    false, isRowOrder, false, false);
                        }

                    }
                }

                // Skipped when row order applies or a trailing foreach already moved the
                // destination further down.
                if (!isRowOrder && !forEachToTheRight) {

                    int destStartRow = destCurrentRow;
                    int startRow = srcForEachRow;
                    int endRow = endTagIterPos.row;

                    boolean endForEachIsIgnored = tableData.isRowOrCellIgnored(endRow, endTagIterPos.column);
                    int rowHeight = endRow - startRow;
                    if (endForEachIsIgnored) rowHeight--;

                    // Make the destination as tall as the block's source rows. Example: foreach at
                    // source row 2 and end tag at row 4 give a height of 2, or 1 if the end cell
                    // is ignored. Starting at destination row 5 the block ends at row 7, so a
                    // table with 6 rows (last index 5) gets 2 rows copied from source row 2.
                    int destEndRow = destStartRow + rowHeight;
                    int rowsBehind = destEndRow - (destTable.getRowCount() - 1);

                    for (int i = 0; i < rowsBehind; i++) {
                        addRowFrom(srcTable, startRow);
                    }

                    // make sure the last row holds the cells left of the <foreach>
                    int lastRowIdx = destTable.getRowCount() - 1;
                    // Make sure the last row holds cells up to the one left of the <foreach>
                    // column.
                    if (destTable.getRow(lastRowIdx).getCellCount() < startTagIterPos.column) {
                        expandCellRow(tableData.cells, endTagIterPos.row,
                                startTagIterPos.column - 1,
                                destTable.getRowCount() - 1,
                                startTagIterPos.column - 1,
                                isBlock, isRowOrder, true, false);
                    }

                    // if rows were added, continue at the start of the last row
                    if (lastRowIdx > destCurrentRow) {
                        destCurrentColumn = 0;
                    }
                    destCurrentRow = lastRowIdx;
                }

                // The caller resumes at the last cell of the end tag's row, after the whole block.
                tableIter.rowIndex = srcPostBlockEndRow;
                tableIter.columnIndex = srcPostBlockEndColumn;
                endForEachCellDataIterator = tableIter;

                tableData.columnCount--;
            }
            return new DestinationCursor(endForEachCellDataIterator, cellDocIterator, destCurrentRow,
                    destCurrentColumn);
        }
        // Column order registers source/destination pairs for the cells left of the foreach so
        // merges there are kept. Example: foreach in column 3 with 2 destination cells registers
        // columns 0 and 1.
        if (tag.isColumnOrder()) {
            //to save possible merged cells to the left
            int numIterations = Math.min(srcForEachColumn, destTable.getRow(destCurrentRow).getCellCount());
            columnExpansionState.pushScope();
            for (int i = 0; i < numIterations; i++) {
                columnExpansionState.registerCell(tableData.cells[srcForEachRow][i].cell,
                        destTable.getRow(destCurrentRow).getCell(i));
            }

        }

        boolean isFirstPass = true;

        int nodeCount = 0;

        ElementChar forEachPrevChar = null;
        ElementPara forEachPrevPara = null;

        ElementRow rowAbove = null;
        DestinationCursor previousTCD = null;
        // Each record is added to the data source stack for the duration of its pass and popped
        // and closed afterwards.
        while (itNode.hasNext()) {
            DataSourceNode node = (DataSourceNode) itNode.next();
            nodeCount++;
            dataSources.addNode(node, tag.getDatasource());
            columnExpansionState.pushCell(tableData.cells[srcForEachRow][srcForEachColumn].cell,
                    destTable.getRow(destCurrentRow).getCell(destCurrentColumn), isFirstPass);
            if (!isRowOrder) {
                columnExpansionState.captureFallback();
            }

            // On later records in non row order, restore the text position recorded on the first
            // record, so each repetition continues from the same paragraph and character state.
            if (!isFirstPass && !isRowOrder && forEachPrevChar != null && forEachPrevPara != null) {
                tagStack.currentState().setPrevChar(forEachPrevChar);
                tagStack.currentState().setPrevPara(forEachPrevPara);
            }
            //if tag <foreach>...</foreach> is in a single cell
            if (srcForEachRow == endTagIterPos.row && srcForEachColumn == endTagIterPos.column) {
                DocIterator firstCellIter = startOfForEachIter.snapshot();
                while (firstCellIter.hasNext()) {

                    Element elem = firstCellIter.peek();
                    if (elem instanceof ForEachTag) {
                        //a <foreach> of an inner table is expanded on its own
                        if (areDistinctTables(li.innermostTable(), firstCellIter.innermostTable())) {
                            TableGrid innerTableData = new TableGrid(firstCellIter.innermostTable());
                            firstCellIter =
                                    expandForEach((ForEachTag) elem, firstCellIter, innerTableData, true).detachTop();
                        } else {
                            DestinationCursor tcd = expandTableForEach(li, tableIter, firstCellIter, tableData, false);
                            firstCellIter = tcd.cellIterator;
                        }
                    } else if (elem instanceof EndForEachTag) {
                        firstCellIter.advance();
                        endOfForEachDocIterator = firstCellIter.snapshot();
                        endOfForEachCellDataIterator = tableIter;
                        break;
                    } else {
                        firstCellIter.advance();
                        if (!tableData.isRowOrCellIgnored(tableIter.rowIndex, tableIter.columnIndex)) {
                            firstCellIter = elem.accept(this, firstCellIter, 0);
                        }
                    }
                }
                dataSources.popNode();
                node.close();
                if (isRowOrder)
                    columnExpansionState.popMerge();
            } else {
                // Flushes pending text before a new cell is started for this record.
                flushPendingText();

                // The first record writes into the existing destination cell. Later records create
                // new cells.
                if (isFirstPass) {
                    isFirstPass = false;
                    rowAbove = destCurrentRow > 0 ? destTable.getRow(destCurrentRow - 1) : null;

                    if (!isRowOrder) {
                        forEachPrevChar = tagStack.currentState().getPrevChar();
                        forEachPrevPara = tagStack.currentState().getPrevPara();
                    }
                } else {
                    if (isRowOrder) {
                        // Non-block row order first fills the rest of the current row from the
                        // source row's remaining cells. A horizontally merged previous cell stops
                        // this.
                        if (!isBlock) {
                            boolean inHorzMerge = destCurrentColumn > 0
                                    ? destTable.getRow(destCurrentRow).getCell(destCurrentColumn - 1).isHorizMerged()
                                    : false;

                            int numCellsInRow = tableData.rowWidths[endTagIterPos.row] - 1;
                            int numCellsInRowOld = tableIter.columnEnd;
                            while (!inHorzMerge && ++destCurrentColumn <= numCellsInRow) {
                                expandCellRow(tableData.cells, endTagIterPos.row, destCurrentColumn,
                                        destCurrentRow, destCurrentColumn,
                                        false, true, false, false);
                            }
                        }

                        // Row order puts the next record one row below the last row the previous
                        // record's nested expansion reached. Without a nested expansion it goes
                        // one row below the current row. The column always returns to the foreach
                        // column.
                        if (previousTCD != null) {
                            destCurrentRow = previousTCD.destRow;
                            destCurrentRow++;
                        } else
                            destCurrentRow++;
                        destCurrentColumn = destForEachColumn;

                        if (destCurrentRow >= destTable.getRowCount() && !tableData.isRowDeleted(tableIter.rowIndex)) {
                            // A scheduled removal marks the table's current last row before a new
                            // row is copied in, so the row added here is never the one removed.
                            if (deleteRowPending) {
                                markRowForRemoval(body.findTable().getLastRow());
                                deleteRowPending = false;
                            }
                            addRowFrom(srcTable, srcForEachRow);
                        }
                    } else {
                        // Column order keeps the foreach row and appends each record's cell at its
                        // end.
                        destCurrentRow = destForEachRow;
                        destCurrentColumn = destTable.getRow(destCurrentRow).getCellCount();
                    }

                    // The new foreach cell is opened with copies of the paragraph and character
                    // run that began the foreach.
                    if (!tableData.isRowOrCellIgnored(tableIter.rowIndex, tableIter.columnIndex)) {
                        expandCellRow(tableData.cells, srcForEachRow, srcForEachColumn, destCurrentRow,
                                destCurrentColumn, isBlock, isRowOrder, false, false);

                        body.addElement(forEachBeginPara.copy(1, 0));
                        body.addElement(forEachBeginChar.copy(3, 0));
                    }
                }

                boolean endIteration = false;
                DestinationCursor tcd = null;
                DocIterator firstCellIter = startOfForEachIter.snapshot();
                while (firstCellIter.hasNext()) {

                    Element elem = firstCellIter.peek();
                    if (elem instanceof ForEachTag) {
                        if (areDistinctTables(li.innermostTable(), firstCellIter.innermostTable())) {
                            TableGrid innerTableData = new TableGrid(firstCellIter.innermostTable());
                            firstCellIter = expandForEach((ForEachTag) elem, firstCellIter, innerTableData,
                                    true).detachTop();

                        } else {
                            tcd = expandTableForEach(li, tableIter.copy(), firstCellIter.snapshot(), tableData, false);
                            firstCellIter = tcd.cellIterator;
                        }
                    } else if (elem instanceof EndForEachTag) {
                        firstCellIter.advance();
                        endOfForEachCellDataIterator = tcd.endIterator;
                        endOfForEachDocIterator = firstCellIter.snapshot();
                        endIteration = true;
                        break;
                    } else {
                        firstCellIter.advance();

                        // Once a nested expansion ran, ignoring is decided at the cell where it
                        // ended.
                        int endForEachRowIndex = tcd != null ? tcd.endIterator.rowIndex : tableIter.rowIndex;
                        int endForEachCellIndex = tcd != null ? tcd.endIterator.columnIndex : tableIter.columnIndex;

                        if (!tableData.isRowOrCellIgnored(endForEachRowIndex, endForEachCellIndex)
                                && pendingTag == null) {
                            firstCellIter = elem.accept(this, firstCellIter, 0);
                        }
                    }
                }

                tableData.cells[srcForEachRow][srcForEachColumn].visited = true;

                CellGridIterator cellIter = tableIter.copy();
                // A block only walks the rectangle from the foreach cell to the end tag cell. The
                // indices are reset so the walk starts at the foreach cell.
                if (isBlock) {   // copy just the foreach cells
                    cellIter = new CellGridRowIterator(tableIter.cells, tableIter.rowIndex, tableIter.columnIndex,
                            endTagIterPos.row, endTagIterPos.column);
                    cellIter.rowIndex = tableIter.rowIndex;
                    cellIter.columnIndex = tableIter.columnIndex;
                }

                while (cellIter.hasNext() && !endIteration) {
                    int oldRow = cellIter.currentCell().row;
                    int oldColumn = cellIter.currentCell().column;

                    // go to the next avail cell
                    CellTarget currentCellData = cellIter.nextCell();
                    int currentRow = currentCellData.row;
                    int currentColumn = currentCellData.column;

                    // Block in non row order: skip the cells left of the foreach column while the
                    // destination has that row. This assumes the row contains that column.
                    if (isBlock && !isRowOrder) {
                        //skip the cells to the left of <foreach> for column ordered report
                        if (destTable.getRowCount() > currentRow && currentColumn < tableIter.columnIndex) {
                            //find column which is equal to the foreach's one
                            while (cellIter.currentCell().column != tableIter.columnIndex) {
                                currentCellData = cellIter.nextCell();
                            }
                            currentRow = currentCellData.row;
                            currentColumn = currentCellData.column;
                        }
                    }

                    // look for the </if> of the pending tag in the cells to the left
                    if (isBlock && pendingTag != null) {
                        for (int i = 0; i < currentColumn; i++) {
                            CellTarget tempTCD = tableData.cells[currentRow][i];
                            DocIterator cellContentsIter = new DocIterator(tempTCD.body);
                            while (cellContentsIter.hasNext()) {

                                Element elem = cellContentsIter.advance();

                                if (elem instanceof EndIfTag && ((EndIfTag) elem).getLevel() == pendingTag.getLevel
                                        ()) {

                                    pendingTag = null;
                                    i = currentColumn; // get out of the loop

                                    break;
                                }
                            }
                        }
                    }
                    
                    currentCellData.visited = true;
                    boolean inColumnForeach = false;
                    
                    for (int i = 0; i < activeIterators.size(); i++) {
                        if (activeIterators.get(i).getTag().isColumnOrder()) {
                            inColumnForeach = true;
                            break;
                        }
                    }

                    boolean inForeachRow = currentRow >= startTagIterPos.row && currentRow <= endTagIterPos.row;
                    // Cells are skipped only in Excel output inside a column foreach, within the
                    // foreach rows, at or past the row's recorded width.
                    boolean alreadyProcessedLastRelevantCellInRow = tableData.rowWidths != null
                            && tableData.rowWidths[currentRow] <= currentColumn;
                    boolean canSkipAddingCells = inColumnForeach && inForeachRow && alreadyProcessedLastRelevantCellInRow
                            && docHeader.isExcelFormat();
                    // Move the destination cursor by the same offset the source cursor moved.
                    // Example: source moves from (2,3) to (3,1), giving offsets +1 and -2, so
                    // destination (5,7) becomes (6,5). Because a new row began, the column is then
                    // reset to 1, unless this expansion started on an existing cell. Ignored
                    // cells, a pending tag or a skippable Excel cell leave the cursor where it is.
                    if (!tableData.isRowOrCellIgnored(cellIter.rowIndex, cellIter.columnIndex) && pendingTag == null && !canSkipAddingCells) {
                        //move the destination position by the same offset as the source position
                        int rowOffset = currentRow - oldRow;
                        destCurrentRow += rowOffset;
                        int columnOffset = currentColumn - oldColumn;
                        destCurrentColumn += columnOffset;
                        if (rowOffset > 0 && !startOnExistingCell) {
                            //have to reset the column on a new row
                            destCurrentColumn = currentColumn;
                        }
                    }

                    //for column order, do not go past the end of the destination row
                    if (!isRowOrder
                            && destTable.getRowCount() > destCurrentRow && destTable.getRow(destCurrentRow).getCellCount() <= destCurrentColumn) {
                        if(pendingTag == null)
                            destCurrentColumn = destTable.getRow(destCurrentRow).getCellCount();
                    }
                    
                    boolean containEndForEach = currentRow == endTagIterPos.row && currentColumn == endTagIterPos
                            .column;
                    // After the first record, a column foreach does not rewrite cells left of the
                    // foreach column; the cells right of its end tag's column (in the rows above
                    // the end tag) it writes once, with the last record, as a block writes them.
                    boolean skippedColumn = inColumnForeach && currentColumn < srcForEachColumn && !itNode.isFirst()
                            || tag.isColumnOrder() && currentColumn > endTagIterPos.column && itNode.hasNext();
                    
                    if (!tableData.isRowDeleted(cellIter.rowIndex) && pendingTag == null && !canSkipAddingCells) {

                        // Grow the destination by copying the source row when the cursor runs past
                        // its end.
                        if (destCurrentRow >= destTable.getRowCount()) {
                            addRowFrom(srcTable, currentRow);
                        }

                        if (!tableData.isCellIgnored(cellIter.rowIndex, cellIter.columnIndex) && !skippedColumn) {
                            expandCellRow(tableData.cells, currentRow, currentColumn, destCurrentRow,
                                    destCurrentColumn, isBlock, isRowOrder, false, true);
                        }
                    }

                    // end if this cell has the foreach end (can be same or different from begin)
                    if (containEndForEach) {
                        DocIterator lastCellIter = new DocIterator(tableData.cells[currentCellData.row][currentCellData
                                .column].body);
                        // look for </if> of a pending if in this last foreach cell.
                        while (lastCellIter.hasNext()) {
                            if (pendingTag != null && lastCellIter.peek() instanceof ElseTag
                                    && pendingTag.getLevel() == ((ElseTag) lastCellIter.peek()).getLevel()) {
                                lastCellIter = expandTagBody(pendingTag, lastCellIter, false);
                                continue;
                            }
                            Element elem = lastCellIter.advance();
                            // While a tag is pending, elements are skipped. Only its else and an
                            // </if> of the same level act, the latter merging the cells skipped
                            // since the tag was met.
                            if (pendingTag != null && (pendingIfColumn > -1 || elem.getType() != Element.TYPE_PARA
                                    && elem.getType() != Element.TYPE_CHAR)) {

                                // process only the </if> of the pending tag
                                if (elem instanceof EndIfTag) {
                                    EndIfTag endIf = (EndIfTag) elem;
                                    if (pendingTag.getLevel() == endIf.getLevel()) {
                                        mergeSkippedCell(currentRow, currentColumn, destCurrentRow, tableData);
                                    }
                                }
                            } else if (elem instanceof EndForEachTag) {
                                endOfForEachDocIterator = lastCellIter.snapshot();
                                endOfForEachCellDataIterator = cellIter.copy();
                                endIteration = true;

                                if (tag.isRowOrder() && destTable.getRow(destCurrentRow).getCellCount() >
                                        srcForEachColumn &&
                                        destTable.getRow(destCurrentRow).getCell(srcForEachColumn)
                                                .isMerged()) {
                                    mergeVerticalCells(destTable, srcForEachRow, srcForEachColumn,
                                            destCurrentRow, currentCellData);
                                }
                                
                                // Row removal is scheduled only when an end foreach was awaited
                                // and precededByEndIf holds for this tag. The awaiting flag is
                                // cleared in either case.
                                if (endForEachPending && precededByEndIf((EndForEachTag) elem)) {
                                    deleteRowPending = isDeleteRowScope((EndForEachTag) elem);
                                }
                                endForEachPending = false;
                                break;
                            } else {
                                boolean ignore = tableData.isRowOrCellIgnored(cellIter.rowIndex,
                                        cellIter.columnIndex);

                                // the </if> of the open <if> is always processed
                                if (elem instanceof EndIfTag && tagStack.currentState().topTag().getTag() instanceof IfTag) {
                                    IfTag ifTag = (IfTag) tagStack.currentState().topTag().getTag();
                                    EndIfTag endIfTag = (EndIfTag) elem;
                                    if (ifTag.getLevel() == endIfTag.getLevel()) {
                                        ignore = false;
                                    }
                                }

                                if (!ignore)
                                    lastCellIter = elem.accept(this, lastCellIter, 0);
                            }
                        }
                    } else {
                        // Without a nested foreach this cursor has no element iterator, so the end
                        // tag search below is skipped.
                        DestinationCursor continueData = new DestinationCursor(tableIter, null, -1, -1);

                        DocIterator liSub =
                                new DocIterator(tableData.cells[currentRow][currentColumn].body);
                        while (!skippedColumn && liSub.hasNext()) {
                            Element nextElem = liSub.peek();
                            //ignore elements, if there is pending /if - we need to find it (or its else)
                            if (pendingTag != null) {
                                if (nextElem instanceof ElseTag && pendingTag.getLevel() == ((ElseTag) nextElem).getLevel()) {
                                    liSub = expandTagBody(pendingTag, liSub, false);
                                    continue;
                                }
                                liSub.advance();

                                if (nextElem instanceof EndIfTag) {
                                    EndIfTag endIf = (EndIfTag) nextElem;
                                    if (pendingTag.getLevel() == endIf.getLevel()) {
                                        mergeSkippedCell(currentRow, currentColumn, destCurrentRow, tableData);
                                    }
                                }

                                continue;
                            }
                            if (nextElem instanceof ForEachTag) {
                                ForEachTag innerFet = (ForEachTag) nextElem;
                                // The end is unknown (-1), and nextCell marks this cell as the
                                // start.
                                CellGridIterator itr =
                                        new CellGridIterator(tableData.cells, currentRow, currentColumn,
                                                -1, -1);
                                // mark this as a start since it's the start
                                itr.nextCell();
                                continueData = expandTableForEach(li, itr, liSub, tableData, false);
                                // Only a nested foreach with an irregular step moves this walk to
                                // the cell where it ended.
                                if (innerFet.containsIrregularStep()) {
                                    cellIter = continueData.endIterator;
                                }
                                break;
                            } else {
                                nextElem = liSub.advance();
                                if (!tableData.isRowOrCellIgnored(cellIter.rowIndex,
                                        cellIter.columnIndex)) {
                                    liSub = nextElem.accept(this, liSub, 0);
                                }

                                // Remember the destination cell where the pending tag was met.
                                if (pendingTag != null) {
                                    pendingIfColumn = body.getColumnAt(body.countTables());
                                    pendingIfRow = body.getRowNumAt(body.countTables());
                                }
                            }
                        }

                        CellGridIterator newEndOfForEachCellDataIterator = continueData.endIterator;
                        DocIterator endForEachIter = continueData.cellIterator;

                        //If the End tag of the current foreach and the End tag of the child foreach
                        //are located in the same cell then allow to expand the End tag of the parent
                        // and don't jump into another cell
                        boolean expansionInSameCell = newEndOfForEachCellDataIterator.rowStart ==
                                newEndOfForEachCellDataIterator.rowIndex &&
                                newEndOfForEachCellDataIterator.startKey == newEndOfForEachCellDataIterator
                                .columnIndex &&
                                newEndOfForEachCellDataIterator.startKey == newEndOfForEachCellDataIterator
                                        .endKey;
                        if (endForEachIter != null) {
                            if (!expansionInSameCell) {
                                cellIter = newEndOfForEachCellDataIterator;
                                destCurrentRow = continueData.destRow;
                                destCurrentColumn = continueData.destColumn;
                            }

                            // Process the rest of the nested end cell until this foreach's own end
                            // tag.
                            DocIterator lastCellIter = endForEachIter.snapshot();
                            while (lastCellIter.hasNext()) {

                                Element elem = lastCellIter.advance();
                                if (elem instanceof EndForEachTag) {
                                    endOfForEachDocIterator = lastCellIter.snapshot();
                                    endOfForEachCellDataIterator = cellIter.copy();
                                    endIteration = true;
                                    break;
                                } else {
                                    if (!tableData.isRowOrCellIgnored(cellIter.rowIndex,
                                            cellIter.columnIndex)) {
                                        lastCellIter = elem.accept(this, lastCellIter, 0);
                                    }
                                }
                            }
                        }
                    }
                }
                dataSources.popNode();
                node.close(); // close the data source node
                if (isRowOrder)
                    columnExpansionState.popScope();

                // After the last record, inside a column order parent, the spanning cell above is
                // limited to the record count. Example: span 5 with 3 records becomes 3. This also
                // applies when the span equals the foreach's column width.
                if (!itNode.hasNext() && !isRowOrder && rowAbove != null) {
                    ElementCell cellAbove = rowAbove.getLastCell();
                    ParseState parseState = tagStack.currentState();
                    boolean parentColumnExpand = false;
                    if (parseState.getTags().size() >= 2) {
                        // The parent is the second entry from the top of the tag states.
                        TagState parentTagState = parseState.getTags().get(parseState.getTags().size() - 2);

                        Tag parentTag = parentTagState.getTag();
                        if (parentTag != null && parentTag instanceof ForEachTag) {
                            ForEachTag parentForeach = (ForEachTag) parentTag;
                            parentColumnExpand = parentForeach.isColumnOrder();
                        }
                    }
                    //inside a column order parent, limit the span of the cell above to the number of records
                    if (parentColumnExpand &&
                            (cellAbove.getColSpan() > nodeCount ||
                                    ((endTagIterPos.actualColumn -
                                            startTagIterPos.actualColumn == cellAbove.getColSpan() - 1)))) {
                        cellAbove.setColSpan(nodeCount);
                    }
                }

                // Row order uses this to place the next record below the nested expansion.
                previousTCD = tcd;
            }
        }

        if (tag.isColumnOrder()) {
            // Column order keeps its per-record entries on the tracker until here and pops
            // nodeCount + 1 times, for example 4 pops after 3 records. Row order pops inside the
            // loop instead.
            for(int i =0; i <= nodeCount; i++) {
                columnExpansionState.popScope();
            }
        }

        tagStack.removeTag();

        closeIterator(itNode);

        // Both end positions must have been found. Otherwise a missing </foreach> is reported.
        if (endOfForEachDocIterator != null && endOfForEachCellDataIterator != null) {
            // fill the rows up to the length of the foreach row
            if (isBlock && tableData.columnCount == 1) {
                CellGridIterator cellIter =
                        new CellGridRowIterator(tableIter.cells, tableIter.rowIndex, tableIter.columnIndex,
                                endTagIterPos.row, endTagIterPos.column);
                int startRowLength = destTable.getRow(destForEachRow).getCellCount();
                for (int numRow = destForEachRow; numRow < destTable.getRowCount(); numRow++) {
                    while (destTable.getRow(numRow).getCellCount() < startRowLength) {
                        if (!cellIter.hasNext()) {
                            cellIter.reset();
                        }
                        cellIter.nextCell();
                        expandCellRow(tableData.cells, cellIter.rowIndex, cellIter.columnIndex, numRow,
                                destForEachColumn + (cellIter.columnIndex - cellIter.columnStart), false, isRowOrder,
                                false, false);
                    }
                }
            }

            if (isBlock) {
                // A paragraph body after the end tag, while the destination is outside a
                // paragraph, re-appends the top paragraph and keeps the next pseudo end. Otherwise
                // that pseudo end is skipped.
                if (endOfForEachDocIterator.currentBody() instanceof ElementPara &&
                        !(body.getCurrentBody() instanceof ElementPara)
                        && body.findTopElement() instanceof ElementPara) {
                    body.appendElement(body.findTopElement());
                    body.setSkipNextPseudoEnd(false);
                } else {

                    body.setSkipNextPseudoEnd(true);
                }

                //in ignored cells only </if> is processed
                while (endOfForEachDocIterator.hasNext()) {

                    Element elem = endOfForEachDocIterator.advance();
                    if (elem instanceof ElementPara && body.isInPara()) {
                        body.mergeAdjacentTables();
                    }
                    if (elem instanceof EndIfTag || !tableData.isRowOrCellIgnored(tableIter.rowIndex,
                            tableIter.columnIndex)) {
                        endOfForEachDocIterator = elem.accept(this, endOfForEachDocIterator, 0);
                    }
                }
                int srcPostBlockStartRow = srcForEachRow;
                int srcPostBlockStartColumn = endTagIterPos.column + 1;
                int srcPostBlockEndRow = endTagIterPos.row;
                int srcPostBlockEndColumn = tableData.cells[endTagIterPos.row].length - 1;

                if (srcPostBlockStartColumn < tableData.cells[srcForEachRow].length) {
                    int destPostBlockCurrentRow = destForEachRow;

                    CellGridIterator postBlockCellDataIterator =
                            new CellGridRowIterator(tableData.cells, srcPostBlockStartRow, srcPostBlockStartColumn,
                                    srcPostBlockEndRow, srcPostBlockEndColumn);

                    if (postBlockCellDataIterator.hasNext()) {
                        CellTarget postBlockCellData = postBlockCellDataIterator.nextCell();
                        expandCellRow(tableData.cells, postBlockCellDataIterator.rowIndex,
                                postBlockCellDataIterator.columnIndex,
                                destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(),
                                isBlock, isRowOrder, false, false);
                        DocIterator liSub =
                                new DocIterator(tableData.cells[postBlockCellDataIterator.rowIndex]
                                        [postBlockCellDataIterator.columnIndex].body);
                        while (liSub.hasNext()) {
                            Element nextElem = liSub.peek();
                            if (nextElem instanceof ForEachTag) {
                                DestinationCursor continueData
                                        = expandTableForEach(li, postBlockCellDataIterator, liSub, tableData,
                                        false);
                                if (continueData.destRow > destCurrentRow) {
                                    destCurrentRow = continueData.destRow;
                                    destCurrentColumn = continueData.destColumn;
                                }
                                break;
                            }
                            liSub.advance();
                            if (!tableData.isRowOrCellIgnored(postBlockCellDataIterator.rowIndex,
                                    postBlockCellDataIterator.columnIndex)) {
                                liSub = nextElem.accept(this, liSub, 0);
                            }

                        }
                        postBlockCellData.visited = true;
                    }

                    while (postBlockCellDataIterator.hasNext()) {
                        int oldRow = postBlockCellDataIterator.currentCell().row;
                        CellTarget postBlockCellData = postBlockCellDataIterator.nextCell();
                        int currentRow = postBlockCellData.row;

                        if (oldRow != currentRow) {

                            if (destPostBlockCurrentRow >= destTable.getRowCount() - 1) {
                                break;
                            }

                            destPostBlockCurrentRow++;
                        }

                        if (!postBlockCellData.visited ||
                                srcPostBlockStartRow != destPostBlockCurrentRow) {

                            expandCellRow(tableData.cells, postBlockCellDataIterator.rowIndex,
                                    postBlockCellDataIterator.columnIndex, destPostBlockCurrentRow,
                                    destTable.getRow(destPostBlockCurrentRow).getCellCount(), true, isRowOrder,
                                    false, false);

                            DocIterator liSub =
                                    new DocIterator(tableData.cells[postBlockCellDataIterator.rowIndex]
                                            [postBlockCellDataIterator.columnIndex].body);
                            while (liSub.hasNext()) {
                                Element nextElem = liSub.peek();
                                if (nextElem instanceof ForEachTag) {
                                    DestinationCursor continueData
                                            = expandTableForEach(li, postBlockCellDataIterator, liSub, tableData,
                                            false);
                                    if (continueData.destRow > destCurrentRow) {
                                        destCurrentRow = continueData.destRow;
                                        destCurrentColumn = continueData.destColumn;
                                    }
                                    break;
                                }
                                liSub.advance();
                                if (!tableData.isRowOrCellIgnored(postBlockCellDataIterator.rowIndex,
                                        postBlockCellDataIterator.columnIndex)
                                        && (!(tag instanceof ForEachTag) || !(nextElem instanceof EndForEachTag))) {
                                    liSub = nextElem.accept(this, liSub, 0);
                                }
                            }
                        }
                        postBlockCellData.visited = true;
                    }

                    //--------Expand the rest  of the rows--------
                    if (!document.getHeader().isExcelFormat()) {

                        int maxRowLength = destTable.getRow(0).getCellCount();

                        for (int numRow = 1; numRow < destTable.getRowCount(); numRow++) {

                            while (destTable.getRow(numRow).getColumnSpan() < maxRowLength) {

                                if (!postBlockCellDataIterator.hasNext()) {
                                    postBlockCellDataIterator.reset();
                                }

                                postBlockCellDataIterator.nextCell();
                                expandCellRow(tableData.cells, postBlockCellDataIterator.rowIndex,
                                        postBlockCellDataIterator.columnIndex, numRow,
                                        destTable.getRow(numRow).getCellCount(), false, isRowOrder,
                                        false, false);
                            }
                        }
                    }
                }
                tableIter.rowIndex = srcPostBlockEndRow;
                tableIter.columnIndex = srcPostBlockEndColumn;
                endOfForEachCellDataIterator = tableIter;
            }

            if (isBlock)
                tableData.columnCount--;

            // The returned row is where the last nested expansion ended, if any ran.
            if (previousTCD != null) {
                destCurrentRow = previousTCD.destRow;
            }

            return new DestinationCursor(endOfForEachCellDataIterator, endOfForEachDocIterator, destCurrentRow,
                    destCurrentColumn);
        }

        // Reached when the loop ended without finding the end tag.
        throw new TagException(13,
                "Expected </wr:foreach> iterator for table expansion not found.", tag);
    }

    /**
     * figure out if we have two seperate table objects.
     *
     * @param table1 first table.
     * @param table2 second table.
     * @return true if they are two seperate, non-null tables.
     */
    private boolean areDistinctTables(ElementTable table1, ElementTable table2) {
        // Compares identity, so two equal but separate table objects count as distinct.
        return table1 != null && table2 != null && table1 != table2;
    }

    /**
     * Insert the given row into the end of the given table.
     *
     * @param srcTabl table to insert row into.
     * @param srcRow  row in the table to copy.
     */
    private void addRowFrom(ElementTable srcTabl, int srcRow) {
        ElementRow row = new ElementRow(srcTabl.getRow(srcRow), 3, 0);
        // Adjacent tables are merged before appending, unless the current body flag is set, so the
        // row joins the existing table.
        if (!body.isCurrentBodyFlag())
            body.mergeAdjacentTables();
        body.addElement(row);
    }

    /**
     * make some interior cells in a table with a for each loop correct.
     *
     * @param cellData      cell info (cell and body), indexed by row and then by column.
     * @param srcRow        the row from where we are copying.
     * @param srcCol        the column/indentation from where we are copying.
     * @param destRow       the row in the table where we are copying to.
     * @param destCellIndex the cell column index in the table.
     * @param inBlock       true if we have been in block, false if between blocks.
     * @param isRow         true if this is the td/tr building (vs correcting an extended cell)
     * @param isCorrection  true if the cells before or above have been deleted.
     * @param useDestColumn if we should output a cell against destination col even if src col > dest col
     */
    private void expandCellRow(CellTarget[][] cellData, int srcRow, int srcCol, int destRow, int destCellIndex, boolean inBlock, boolean isRow, boolean isCorrection, boolean useDestColumn)
            throws TableForEachExpansionHandlerException, IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, InvalidImportException {

        // The current tag state is reset so each generated cell starts clean.
        tagStack.currentState().reset();

        // any cells in the row above this cell must have already been produced or we need to do it right now
        if (destRow != 0 && body.findTable() != null) {
            int checkBlankRow = destRow - 1;
            int checkBlankColumn = destCellIndex;
            ElementRow row = body.findTable().getRow(checkBlankRow);
            // The row above does not reach this column yet, so its missing cells are built first.
            // The recursion always moves to a smaller row and stops at row 0.
            if (checkBlankColumn >= row.getColumnSpan()) {
                // go up to the top of the table, even if that is incorrect for the indentation shifts.
                if (isRow)
                    expandCellRow(cellData, srcRow, srcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, false, false);
                else if (!docHeader.isExcelFormat() || isCorrection)
                    expandCellRow(cellData, srcRow > 0 ? srcRow - 1 : 0, srcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, true, false);
            }
        }

        // if the cell before the current one in this row does not exist, build it
        if (destCellIndex != 0 && body.findTable() != null) {
            int checkBlankRow = destRow;
            int checkBlankColumn = destCellIndex - 1;
            ElementRow row = body.findTable().getRow(checkBlankRow);
            // The cell to the left is missing in this row, so it is built first. The recursion
            // moves one column left each time and stops at column 0.
            if (checkBlankColumn >= row.getColumnSpan()) {
                // the cell we want content from is either in the previous column or, if requested, the destination's previous column
                int innerSrcCol = srcCol > 0 ? srcCol - 1
                        : srcCol;
                if (useDestColumn && destCellIndex > 0)
                    innerSrcCol = destCellIndex - 1;
                expandCellRow(cellData, srcRow, innerSrcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, false, useDestColumn);
                // clean up
                if (inBlock) {
                    // Marked visited before replaying, so the correction pass below does not
                    // process these contents a second time.
                    cellData[srcRow][innerSrcCol].visited = true;
                    // Saved before replaying the cell because dispatching its elements can change
                    // pendingTag.
                    BaseTag skipIfBefore = pendingTag;
                    DocIterator cellContentsIter = new DocIterator(cellData[srcRow][innerSrcCol].body);
                    while (cellContentsIter.hasNext()) {
                        Element elem = cellContentsIter.advance();
                        // While a tag is pending, only EndIf and Else elements are dispatched and
                        // everything else in the cell is skipped, so a false condition hides the
                        // cell's content until its else or end.
                        if (pendingTag != null && !(elem instanceof EndIfTag) && !(elem instanceof ElseTag))
                            continue;
                        cellContentsIter = elem.accept(this, cellContentsIter, 0);
                    }
                    // For a correction, the pending tag is put back to what it was before
                    // replaying the neighbour cell, so a tag opened or closed inside that cell
                    // does not leak into the current one.
                    if(isCorrection)
                        pendingTag = skipIfBefore;
                } else {
                    // Outside a block, the filler cell gets a copy of the current para and char so
                    // it is not left empty.
                    body.addElement(tagStack.currentState().getPrevPara().copy(1, 0));
                    body.addElement(tagStack.currentState().getPrevChar().copy(1, 0));
                }
            }
        }
        if (!body.isCurrentBodyFlag())
            body.mergeAdjacentTables();

        // a pending if tag that deletes its row removes this row
        if (pendingTag != null && ((IfTag) pendingTag).isDeleteRow()) {
            markRowForRemoval(body.getCurrentTable().getRow(destRow));
            return;
        }

        if (!isRow && isCorrection) {
            ElementRow row = body.getCurrentTable().getRow(destRow);
            if (row.getCellCount() > 0) {
                ElementCell cell = row.getLastCell();
                int colSpan = cell.getColSpan();
                if (colSpan > 1) {
                    // When correcting, a last cell that already spans columns is widened by one
                    // instead of adding a new cell, and nothing else is emitted for this position.
                    cell.setColSpan(colSpan + 1);
                    return;
                }
            }
        }

        body.selectCellInRow(destRow, -1);
        ElementCell cell;
        ElementCell srcCell;
        // A source row with fewer cells than srcCol gets an empty cell, and srcCell is null when
        // it is passed to the vertical merge tracking.
        if (cellData[srcRow].length > srcCol) {
            cell = new ElementCell(cellData[srcRow][srcCol].cell, false, true);
            srcCell = cellData[srcRow][srcCol].cell;
        } else {
            cell = new ElementCell();
            srcCell = null;
        }
        if (cell.isMerged()) {
            columnExpansionState.mergeVertical(srcCell, cell, body.getCurrentTable(), destRow, destCellIndex, isRow);
        }
        body.addElement(cell);
        // they may use no loop, just tags
        if (isCorrection && srcCell != null && !cellData[srcRow][srcCol].visited) {
            cellData[srcRow][srcCol].visited = true;
            DocIterator cellContentsIter = new DocIterator(cellData[srcRow][srcCol].body);
            while (cellContentsIter.hasNext()) {
                Element elem = cellContentsIter.advance();
                cellContentsIter = elem.accept(this, cellContentsIter, 0);
            }
        }
    }

    /**
     * Does the given ForEach enclose a nested ForEach.
     *
     * @param tag      the outer loop to check
     * @param tagPairs map of tags.
     * @return true if we have a nested table inside.
     */
    private boolean containsForEachTag(ForEachTag tag, List<Pair<TagPosition, TagPosition>> tagPairs) {
        for (Pair<TagPosition, TagPosition> pair : tagPairs) {
            // Matches only the start position of each pair, and uses equals and not identity.
            if (pair.first.tag.equals(tag))
                return true;
        }
        return false;
    }

    /**
     * We duplicate the origial cell, but we need to update the vert merge information as we
     * are potentially shifting the cells.
     *
     * @param docIterator Current document iterator.
     * @param elem the original cell
     * @param forceNewProps force the inheritance chain to be rebuilt
     * @return the new cell to use
     */
    private ElementCell copyCell(DocIterator docIterator, Element elem, boolean forceNewProps) {
        ElementCell destCell = new ElementCell((ElementCell) elem, false, forceNewProps);
        CellMapHolder vmInfo = getIteratorState(docIterator);
        if (destCell.isVertMergeStart()) {
            // Merge-start copies are indexed by the template cell's reference id, so continuation
            // cells copied later can point at the copy and not at the template cell. A start cell
            // must be copied before its continuations.
            vmInfo.firstCellsById.put(elem.getReferenceId(), destCell);
        }
        if (destCell.hasVertMergeParent()) {
            ElementCell parent = vmInfo.firstCellsById.get(((ElementCell) elem).getVertMergeParent().getReferenceId());
            destCell.setVertMergeParent(parent);
        }
        return destCell;
    }

    /**
     * Process the display property of a tag.  Defaults supported are: "always", "notNull", "notEmpty".
     * Anything else is evaluated as an expression against the data source.
     *
     * @param display string representing the display tag.
     * @param val       the current displayed value.
     * @param li iterator over elements (we have just advanced past the tag).
     * @param dataName the data source to evaluate the expression against.
     * @return null to keep going, else li to skip the tag.
     */
    private DocIterator evaluateDisplay(String display, String val, DocIterator li, String dataName) throws DataSourceException {
        // An empty display is treated like "always". The return convention is null to keep the tag
        // and li to skip it.
        if (display.equals("always") || display.length() == 0) {
            removeMode = ReportValue.REMOVE_NO;
            return null;
        }

        if (display.equals("notNull")) {
            if (val != null) {
                removeMode = ReportValue.REMOVE_NO;
                return null;
            }
            // Once any tag in the section has been displayed (REMOVE_NO), a later hidden tag does
            // not switch the section to removal.
            if (removeMode != ReportValue.REMOVE_NO)
                removeMode = ReportValue.REMOVE_YES;
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notNull");
            return li;
        }

        if (display.equals("notEmpty")) {
            if ((val != null) && (val.length() > 0)) {
                removeMode = ReportValue.REMOVE_NO;
                return null;
            }
            if (removeMode != ReportValue.REMOVE_NO)
                removeMode = ReportValue.REMOVE_YES;
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notEmpty");
            return li;
        }

        // The macro state is released on both the true and false paths of the expression.
        MacroState wms = acquireMacroState();
        if (dataSources.findNode(dataName).evaluate(display, dataSources.nodesArray(), wms)) {
            releaseMacroState(wms);
            removeMode = ReportValue.REMOVE_NO;
            return null;
        }
        releaseMacroState(wms);

        if (removeMode != ReportValue.REMOVE_NO)
            removeMode = ReportValue.REMOVE_YES;
        if (log.isDebugEnabled())
            log.debug("tag ignored - display=false()");
        return li;
    }

    /**
     * Is the given char a Rtl language char.
     *
     * @param ch the char to test.
     * @return true if it is a rtl char.
     */
    private boolean isRtlChar(char ch) {
        if (Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.ARABIC
                || Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.HEBREW
                || Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.DEVANAGARI)
            return true;
        return false;
    }

    /**
     * Check if the para has multiple chars in a single para.
     */
    private boolean hasMultipleChars(ElementPara para) {
        int charCt = 0;
        for (Iterator iterator = para.getListBody().iterator(); iterator.hasNext();) {
            Element element = (Element) iterator.next();
            if (element instanceof ElementChar)
                charCt++;
            // Stops at the second char run instead of counting them all.
            if (charCt > 1)
                return true;
        }
        return false;
    }

    /**
     * Insert Text into the Body, splitting it into char runs by text direction and handling tabs and line breaks
     * as set by the expand mode.
     *
     * @param li the document iterator.
     * @param buf the text to insert.
     * @return li.
     */
    private DocIterator insertText(DocIterator li,  String buf) throws TableForEachExpansionHandlerException, DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        if (buf.length() == 0)
            return li;

        // Trimming happens after the empty check, so whitespace-only text in TRIM mode still
        // writes an empty text element.
        if (expandMode == WhitespaceMode.TRIM)
            buf = buf.trim();
        ElementChar chrStartOfInsert = null;
        try {
            ElementChar charOn = tagStack.currentState().getPrevChar();
            boolean foundStartChar = charOn != null;
            // Without a current char, a fresh one is built from the header. foundStartChar stays
            // false, so no original char is restored afterwards.
            if (charOn == null) {
                DebugException2.breakIfDebug();
                charOn = new ElementChar(getHeader());
            }

            // we split the string into seperate char runs by region (text direction).
            // This also takes care of tabs and line breaks.
            int start = 0;
            int region = charOn.getCharset();
            // region 1 is treated as the default region 0
            if (region == 1)
                region = 0;

            for (int ind = 0; ind < buf.length(); ind++) {
                char ch = buf.charAt(ind);
                if (charOn.isBold() && isRtlChar(ch)) {
                    charOn.setBoldCs(new ToggleProp(true));
                }
                if (charOn.isItalic() && isRtlChar(ch)) {
                    charOn.setItalicCs(new ToggleProp(true));
                }

                // inside an rtl region only a non-space char following a space is treated as ltr.
                boolean ltr = region != 2;
                // Inside a right-to-left region, a non-space char directly after a space is
                // classified as left-to-right.
                if (ch != ' ' && ind > 0 && buf.charAt(ind - 1) == ' ')
                    ltr = true;
                int regionChar = LocaleParser.getCharRegion(ch, charOn.getChainedFont().getName(), ltr, charOn.getLocale());
                // region 1 is treated as the default region 0
                if (regionChar == 1)
                    regionChar = 0;

                byte directionality = Character.getDirectionality(ch);
                // the first char is in another region: start a new char run for it
                if (regionChar != region && ind == 0 && ind == start
                        && directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS
                        && directionality != Character.DIRECTIONALITY_WHITESPACE
                        && directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR) {
                    charOn = new ElementChar(charOn);
                    charOn.setCharset(regionChar);
                    // Region 2 is the one run as right-to-left.
                    charOn.ltr = regionChar != 2;
                    li = processElement(li, charOn, false);
                    li = processElement(li, new ElementText(buf.substring(start, ind + 1)), true);
                    start++;
                    region = regionChar;
                }

                // if we hit a tab or line break, or a char in another region, we output the text up to here.
                boolean breakForControlChars = expandMode != WhitespaceMode.IGNORE && expandMode != WhitespaceMode.TRIM && ((ch == '\n') || (ch == '\t')) && (worksheet == null);
                if (ind > start && (breakForControlChars
                        || region != regionChar
                        && directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS
                        && directionality != Character.DIRECTIONALITY_WHITESPACE
                        && directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR)) {
                    // A new char run is started only when the pending text's region differs from
                    // the current run. The first template char replaced this way is remembered so
                    // it can be restored in the finally block.
                    if (region != charOn.getCharset()) {
                        if (foundStartChar && chrStartOfInsert == null)
                            chrStartOfInsert = charOn;
                        charOn = new ElementChar(charOn);
                        charOn.setCharset(region);
                        charOn.ltr = region != 2;
                        li = processElement(li, charOn, false);
                    }

                    // now output the text up to here
                    li = processElement(li, new ElementText(buf.substring(start, ind)), true);
                    // The char that ended the run starts the next one. For a control char, start
                    // is moved past it below.
                    start = ind;
                    region = regionChar;
                }

                // now add the tab/para/break - be careful to add after para/char or else table para/chr pairs break
                if (breakForControlChars) {
                    if (ch == '\t')
                        li = processElement(li, new ElementTab(), true);
                    else if (expandMode == WhitespaceMode.LINEBREAK)
                        li = processElement(li, new ElementEoln(1), true);
                    else {
                        li = processElement(li, new ElementParaEnd(tagStack.currentState().getPrevPara()), true);
                        li = processElement(li, tagStack.currentState().getPrevPara().copy(1, 0), true);
                        li = processElement(li, tagStack.currentState().getPrevChar().copy(1, 0), true);
                    }
                    // Skips the tab or newline itself so it is not also written as text.
                    start = ind + 1;
                }
            }

            // if the remaining text is in another region we add a new char segment for it.
            if (region != charOn.getCharset()) {
                // add and output a new char
                if (foundStartChar && chrStartOfInsert == null)
                    chrStartOfInsert = charOn;
                charOn = new ElementChar(charOn);
                charOn.setCharset(region);
                charOn.ltr = region != 2;
                li = processElement(li, charOn, false);
            }

            // finally output text
            li = processElement(li, new ElementText(buf.substring(start)), true);
            return li;
        }
        finally {
            if (chrStartOfInsert != null) {
                // Runs in finally so the template's original char run is restored after the
                // inserted text, even when processing throws, and later template text keeps its
                // formatting. The iterator this returns is discarded.
                processElement(li, chrStartOfInsert, false);
            }
        }
    }

    private WhitespaceMode createWorkArea() {
        // Any value other than these three selects PARAGRAPH. A null property value throws
        // NullPointerException from the string switch.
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
     * Copies the elements following a tag into a skip body until the tag at the same level that ends or
     * continues it is reached.
     *
     * @param elem starting tag to process.
     * @param li iterator over infomration.
     * @param removed true if this tag is in a section we do not process.
     * @return li.
     */
    private DocIterator expandTagBody(BaseTag elem, DocIterator li, boolean removed) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException, TableForEachExpansionHandlerException {

        if (elem.getXmlType() == BaseTag.IF)
            pendingTag = elem;
        int levelIf = elem.getLevel();

        ElementPara endPara = tagStack.currentState().getPrevPara();
        ElementChar endChar = tagStack.currentState().getPrevChar();
        // At body level with no open list body, a para and char are added first so the skipped
        // range is attached to a paragraph.
        if (body.isCurrentBodyFlag() && body.getCurrentListBody() == null) {
            body.mergeAdjacentTables();
            if (body.getCurrentBody() == null) {
                body.addElement(endPara.copy(1, 0));
                body.addElement(endChar.copy(1, 0));
            }
        }

        // Elements between the start and end tag are copied here and not into the output. The copy
        // is reset in finally.
        DocBody skipDoc = body.copyBody();
        try {
            ElementSection pptxSectionToReplace = null;
            ElementSection sectionToReplaceItWith = null;
            boolean isEndOfSlide = false;
            // A PowerPoint If tag that ends its paragraph, inside a textbox followed by a section,
            // is at the end of a slide. Section handling below is then skipped.
            if (docHeader.isPowerPointFormat() && elem instanceof IfTag && elem.getNext() == null) {
                ElementPara para = (ElementPara) elem.getParent();
                if (para.getParent() instanceof ElementTextbox)
                    isEndOfSlide = para.getParent().getNext() instanceof ElementSection;
            }
            /*
             * Using the parsed tags look for the end tag (using level).
             */
            while (li.hasNext()) {
                Element tst = li.advance();
                BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();

                if (xmlTag == null) {
                    // we need to keep the current chr and pr
                    switch (tst.getType()) {
                        case Element.TYPE_CHAR:
                            endChar = (ElementChar) tst;
                            break;
                        case Element.TYPE_PARA:
                            endPara = (ElementPara) tst;
                            break;
                    }

                    handleElementType(tst, li);

                    if (tst instanceof ElementCell) {
                        ElementCell cellDelete = (ElementCell) tst;
                        // Cells go through copyCell with new props so vertical merge links point
                        // at the copies. The iterator state is flagged as changed.
                        skipDoc.addElement(copyCell(li, tst, true));
                        if (cellDelete.isMerged()) {
                            getIteratorState(li).visitCell(cellDelete);
                        }
                        getIteratorState(li).changed = true;
                    } else if (docHeader.isPowerPointFormat() && tst instanceof ElementSectionEnd
                            && ((ElementSectionEnd) tst).getSection().getPageBreak() == 1
                            && pptxSectionToReplace == null && !isEndOfSlide) {
                        // Only the first page-break section end is recorded for replacement.
                        pptxSectionToReplace = ((ElementSectionEnd) tst).getSection();
                        skipDoc.addElement(pptxSectionToReplace.copy(1, 0));
                    } else if (tst instanceof ElementSection && ((ElementSection) tst).getPageBreak() == 1 && !isEndOfSlide) {
                        if (docHeader.isWordFormat())
                            skipDoc.addElement(tst.duplicate(1, 0));
                        else if (docHeader.isPowerPointFormat() && sectionToReplaceItWith != null)
                            skipDoc.addElement(sectionToReplaceItWith.copy(1, 0));
                        // The latest page-break section is remembered. Word writes each one into
                        // the skip body, while PowerPoint writes the previously remembered one.
                        sectionToReplaceItWith = (ElementSection) tst;
                    } else {
                        if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1) {
                            // a paragraph end at the top level of a removed section is dropped
                        } else
                            skipDoc.addElement(tst.duplicate(1, 0));
                    }
                } else {
                    // Section replacement is attempted on every tag met in the skipped range, not
                    // only on the matching end tag.
                    if (docHeader.isPowerPointFormat() && pptxSectionToReplace != null && sectionToReplaceItWith != null)
                        replaceSection(pptxSectionToReplace, sectionToReplaceItWith);
                    else if (docHeader.isWordFormat() && sectionToReplaceItWith != null) {
                        // is this a start section and is there no text before so should be replaced?
                        Element prev = elem.getPrev();
                        // The parent is taken before prev is walked backwards.
                        Element parent = prev.getParent();
                        // first check from the point we are at up to the previous paragraph in the one we are on - if any
                        boolean doReplace = true;
                        // The section is replaced only if everything before the start tag in its
                        // paragraph is a control tag or a char run.
                        while ((prev != null) && doReplace) {
                            if (!isControlTag(prev)) {
                                doReplace = false;
                                break;
                            }
                            prev = prev.getPrev();
                        }
                        // now following any empty paragraphs, can we get back to a section start point?
                        prev = parent.getPrev();
                        while (prev != null) {
                            if ((prev instanceof ElementPara) && ((ElementPara) prev).isEmptyOrChar()) {
                                prev = prev.getPrev();
                                continue;
                            }
                            if (!(prev instanceof ElementSection))
                                doReplace = false;
                            break;
                        }

                        if (doReplace) {
                            boolean result = replaceCurrentSection(sectionToReplaceItWith);
                            // Cleared only on success, so a later tag can try the replacement
                            // again.
                            if (result)
                                sectionToReplaceItWith = null;
                        }
                    }

                    // only a tag on the same level as the starting tag ends the processing of this tag.
                    switch (xmlTag.getXmlType()) {

                        case BaseTag.ELSE:
                            // Only an end tag at the same nesting level as the start tag closes
                            // it. Deeper end tags are skipped over.
                            if (xmlTag.getLevel() != levelIf)
                                continue;
                            pendingTag = null;
                            ifEndIndex = -1;
                            endOffset = -1;
                            tagStack.pushTag(xmlTag, false);
                            repairSkipped(skipDoc, li, endPara, endChar, removed);
                            markDeleteRow(elem);

                            if (body.getCurrentBody() != null && body.getCurrentBody() instanceof ElementPara && endPara != null) {
                                ElementPara destPara = (ElementPara) body.getCurrentBody();
                                // An empty destination paragraph takes the paragraph properties of
                                // the last paragraph in the skipped range.
                                if (destPara.isEmptyOrChar() && !endPara.getParaProps().equals(destPara.getParaProps()))
                                    destPara.getParaProps().copyFrom(endPara.getParaProps());
                            }

                            return li;

                        case BaseTag.END_FOREACH:
                        case BaseTag.END_IF:
                        case BaseTag.END_REPEAT:
                        case BaseTag.END_ROWEXPAND:
                        case BaseTag.END_COLUMNEXPAND:
                            if (xmlTag.getLevel() != levelIf)
                                continue;
                            // Only this tag type clears the pending state and pops the tag stack,
                            // and the pop happens only if the top tag is at the start tag's level.
                            if (xmlTag.getXmlType() == BaseTag.END_IF) {
                                pendingTag = null;
                                ifEndIndex = -1;
                                endOffset = -1;
                                TagState ts = getDocumentState().topTag();
                                if (ts != null && ts.getTag().getLevel() == levelIf)
                                    getDocumentState().removeTag();
                            }
                            repairSkipped(skipDoc, li, endPara, endChar, removed);
                            markDeleteRow(elem);
                            // After the end tag, the nesting level drops to one below the end
                            // tag's level.
                            currentLevel = xmlTag.getLevel() - 1;
                            // If content was consumed and no body is open, either the following
                            // paragraph end absorbs the next pseudo end, or a para and char are
                            // reopened so later text has a container.
                            if (li.recentElement(0) != null && body.getCurrentBody() == null) {
                                if (li.peek() instanceof ElementParaEnd)
                                    body.setSkipNextPseudoEnd(true);
                                else {
                                    body.addElement(endPara.copy(1, 0));
                                    body.addElement(endChar.copy(1, 0));
                                }
                            }
                            // When the iterator is deeper than the output body, the coming pseudo
                            // end has no matching open body and is skipped.
                            if (li.depth() > body.getDepth() && li.peek() instanceof ElementPsuedoEnd)
                                body.setSkipNextPseudoEnd(true);
                            return li;

                        default:
                            continue;
                    }
                }
            }
        } finally {
            skipDoc.resetBodies();
            if (body.hasAnyTable()) {
                int depth = body.indexOfTable(body.countTables());
                // A table opened in the skipped range that has no cell yet is marked unchanged at
                // its depth.
                if (body.getColumnAt(depth) <= 0 && li.depth() > depth) // mark a newly table (depth>0) with no cell for updating
                    getIteratorStateAt(li, depth).changed = false;
            }
        }
        // Reaching the end of the document without a matching tag breaks the rule that every start
        // tag has an end tag.
        AssertException._assert(false);
        return li;
    }

    private boolean isControlTag(Element elem) {
        if (elem instanceof IfTag || elem instanceof EndIfTag || elem instanceof ElseTag || elem instanceof ElementChar)
            return true;
        return false;
    }

    private void handleElementType(Element element, DocIterator li) {
        switch (element.getType()) {
            case Element.TYPE_TABLE:
                // Installs a fresh per-iterator cell map, so merge ids from an earlier table do
                // not resolve in this one.
                li.setData(new CellMapHolder());
                break;
            case Element.TYPE_ROW_END:
                getIteratorState(li).changed = false;
                break;
            default:
                break;
        }
    }

    /**
     * Do we want to delete out this row (for this iterator row/state).
     *
     * @param tag the tag to check.
     * @return true if it is a 'end row' for a table.
     */
    private boolean isDeleteRowScope(BaseTag tag) {
        if (!EndForEachTag.isEndForEachTag(tag.getXmlType()))
            return false;
        EndForEachTag endForEachTag = (EndForEachTag) tag;
        // check the tag scope for a non-legacy ForEach
        if (endForEachTag.isDeleteRow() && body.hasAnyTable()) {
            for (DocumentPosition.TagEntry tagPosition : getPosition().getTagStack()) {
                BaseTag tagInScope = tagPosition.getTag();
                if (ForEachTag.isForEachTag(tagInScope.getXmlType())) {
                    ForEachTag forEachTagInScope = (ForEachTag) tagInScope;
                    if (!forEachTagInScope.isLegacy())
                        return true;
                }
            }
        }
        return deleteRowPending;
    }

    /**
     * check if we want to delete this row (for this iterator row/state).
     */
    private void markDeleteRow(BaseTag startTag) {
        // This only ever sets the flag to true. It never clears it.
        if ((startTag instanceof IfTag) && ((IfTag) startTag).isDeleteRow() && body.hasAnyTable())
            deleteRowPending = true;
    }

    private boolean       debugMode     = false;
    /**
     * Set to true if something occurs which we cannot handle (yet?) - repeating exclusion of tags within a table,
     * an in tag within another, etc.
     */
    private boolean unsupportedFound         = false;
    /**
     * Set to true every time we use something from the data source - if we try to re-do a section and they are both
     * still false, that indicates an infinite loop and we throw an error.
     */
    private boolean dataSourceUsed         = false;
    private StateHolder     stateHolder;

    /**
     * Walks the iterator over the skipped content up to the end tag at elem's level. Everything it
     * passes is copied into a copy of the current body so the table structure can be rebuilt
     * afterwards. The last char and para seen are tracked so repairSkipped can recreate them.
     * Running out of elements without a match fails the assertion below.
     */
    private BaseTag findEndTag(BaseTag elem, DocIterator li, boolean removed) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException, TableForEachExpansionHandlerException {
        int levelIf = elem.getLevel();
        ElementPara endPara = tagStack.currentState().getPrevPara();
        ElementChar endChar = tagStack.currentState().getPrevChar();

        DocBody skipDoc = body.copyBody();
        
        try {
            while (li.hasNext()) {
                Element tst = li.advance();


        // The element is either a tag itself or wraps one; anything else is content to copy.
        BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
        if(tst instanceof IElementWithTag)
            xmlTag = ((IElementWithTag) tst).getTag();
        if (xmlTag == null) {
            // skip till the end (and count tables)

            switch (tst.getType()) {
                case Element.TYPE_CHAR:
                    endChar = (ElementChar) tst;
                    break;
                case Element.TYPE_PARA:
                    endPara = (ElementPara) tst;
                    break;
            }

            if (tst instanceof ElementCell) {
                skipDoc.addElement(copyCell(li, tst, true));
            }
            else {
                //if the body is another document, we may need to skip the paraend tag,
                //since we are going to reopen the table in skip, so no need to close the cell, row and table.
                if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1) {
                    continue;
                }
                skipDoc.addElement(tst.duplicate(1, 0));
            }
        }
        else
            switch (xmlTag.getXmlType()) {
                // Only an end tag at the same level as the opening tag stops the skip; tags at
                // other levels are passed over. Both tag types repair the body before the tag is
                // returned.
                case BaseTag.END_SWITCH:
                    if (xmlTag.getLevel() == levelIf)
                    {
                        repairSkipped(skipDoc, li, endPara, endChar, removed);
                        return xmlTag;
                    }
                    break;
                case BaseTag.CASE:
                    if (xmlTag.getLevel() == levelIf) {
                        repairSkipped(skipDoc, li, endPara, endChar, removed);
                        return xmlTag;
                    }
                    break;
            }
            }
        }
        finally {
            // Runs on every exit, including the returns after repairSkipped and any thrown
            // exception.
            skipDoc.resetBodies();
        }
        AssertException._assert(false);     // we should have found an end before now
        return null;
    }

    /**
     * Restores the body after a skip and reconciles it with where the iterator now is: table
     * depth, vertical merges, cell, row and table properties, and the para/char pair that
     * following content needs. Each step reads the body as the previous step left it, so their
     * order matters.
     */
    void repairSkipped(DocBody skipDoc, DocIterator li, ElementPara endPara, ElementChar endChar, boolean removed) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        assert (skipDoc != null);

        skipDoc.restoreBody();

        // is destination in a table, and has there been at least one row created?
        boolean destInTable = (body.countTables() > 0);
        alignTableDepth(body, skipDoc, li);
        // we have since changed where we are adding stuff.
        if (!li.hasNext())
            return;

        // re-add the end char/para stuff we just stripped if needed
        Element endElem = body.findTopElement();
        Element nextElem = li.peek();
        if (endElem == null) { //nothing added/existing till now in current body
            if (nextElem instanceof ElementPsuedoEnd)
                body.setSkipNextPseudoEnd(true);
            return;
        }

        boolean setSkipNext = false;

        if (nextElem instanceof ElementPsuedoEnd) {
            // we might have moved to a new row, so nextElem is wrong
            nextElem = li.iteratorAt(li.depth() - 2).peekNext();
            setSkipNext = true;
        }

        AssertException._assert(endElem.getType() != Element.TYPE_ROW); // never should be true

        if (nextElem == null)
            return;

        // ensure that no vertical merges in the table go past its end.
        if (endElem.getType() == Element.TYPE_TABLE) {
            ElementTable table = (ElementTable) endElem;
            for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
                ElementRow row = table.getRow(rowIndex);
                for (int cellIndex = 0; cellIndex < row.getCellCount(); cellIndex++) {
                    ElementCell cell = row.getCell(cellIndex);
                    // Clamp vertical merges to the rows left from here down. With 5 rows, a cell
                    // in row 3 spanning 4 gets numVertMerged 5-3=2, so its span becomes 2. A cell
                    // in the last row gets 1 and loses the merge entirely.
                    int numVertMerged = table.getRowCount() - rowIndex;
                    if (cell.isVertMergeStart() && cell.getVertMergeSpan() >= numVertMerged) {
                        if (numVertMerged <= 1)
                            cell.clearVertMerge();
                        else
                            cell.setVertMergeSpan(numVertMerged);
                    }
                }
            }

            // After a table, unless the next element's type is 15, 19 or 6, copies of the last
            // seen para and char are processed so that following content has a paragraph to go
            // into.
            if (nextElem.getType() != Element.TYPE_TABLE
                    && nextElem.getType() != Element.TYPE_CELL_END
                    && nextElem.getType() != Element.TYPE_PARA) {
                processElement(li, endPara.copy(3, 0), false);
                processElement(li, endChar.copy(3, 0), false);
            }
        }

        // When content was kept, a char ending in a cell that is otherwise empty is cleared so no
        // empty cell remains, and that cell becomes the end element.
        if (!removed && endElem.getType() == Element.TYPE_CHAR &&
                body.isBodyFlagAt(body.getDepth() - 2) && body.getCellAt(body.getDepth() - 2).isEmpty(true)) {
            body.mergeAdjacentTables();
            // don't leave an empty cell
            body.getCurrentCell().clearBody();
            endElem = body.getCurrentCell();
            AssertException._assert(endElem.getType() == Element.TYPE_CELL);
        }

        // end element is a cell: copy the cell and row properties across from the skipped part and make sure
        // the cell has a placeholder para/char pair.
        if (endElem.getType() == Element.TYPE_CELL) {
            ElementCell endCell = (ElementCell) endElem;

            assert (skipDoc.countTables() > 0);
            // Index of the innermost table in the skipped copy. The copies below take cell, row
            // and table properties from there.
            int skipTableIndex = skipDoc.indexOfTable(skipDoc.countTables());
            boolean skipDocHasRows = skipDoc.getTableAt(skipTableIndex).hasRows();

            // Outside Excel, the end cell takes the template cell's settings: from the iterator
            // when it still reaches that table, otherwise from the skipped copy.
            if (!docHeader.isExcelFormat() && skipDocHasRows) { //check that it is not a new row
                if (li.depth() > skipTableIndex && li.tableAt(skipTableIndex) != null)
                    endCell.copyFrom(li.cellAt(skipTableIndex), false, true);
                else // ex. called from import doc
                    endCell.copyFrom(skipDoc.getCellAt(skipTableIndex), false, true);
            } else if (skipDocHasRows) {
                ElementCell cellSrc = skipDoc.getCellAt(skipTableIndex);
                // In Excel, properties are copied only when they differ, and the end cell keeps
                // its own width value, units and twips.
                if (!endCell.getProps().equals(cellSrc.getProps())) {
                    //keep cell width
                    int width = endCell.getProps().getWidthSpec().getWidth();
                    char widthUnits = endCell.getProps().getWidthSpec().getType();
                    int widthTwips = endCell.getProps().getTwipsWidth();

                    endCell.getProps().copyFrom(cellSrc.getProps());
                    endCell.getProps().setWidthSpec(widthUnits, width);
                    endCell.getProps().setTwipsWidth(widthTwips);
                    endCell.inheritCfRules(cellSrc);
                }
            }

            ElementTable destBodyTable = body.findTable();
            ElementRow destBodyRow = destBodyTable.getLastRow();
            // Row properties are copied only into a row holding a single cell, and table
            // properties only into a single-row table. Rows and tables that already hold output
            // keep their own settings.
            if (destInTable && destBodyRow.getCellCount() == 1 && skipDocHasRows) {
                destBodyRow.copyFrom(skipDoc.getRowAt(skipTableIndex), false, false);
                if (destBodyTable.getRowCount() == 1)
                    destBodyTable.copyFrom(skipDoc.getTableAt(skipTableIndex), false);
            }

            // no para follows, so we need to add the placeholder char/para pair
            if ((nextElem == null) || nextElem.getType() != Element.TYPE_PARA)
            {
                processElement(li, endPara.copy(1, 0), false);
                processElement(li, endChar.copy(1, 0), false);
                endElem = body.findTopElement();
            }

            // Recorded after the cell is final, so the stored start cell is the output cell.
            if (endCell.isVertMergeStart())
                recordVerticalMerge(endCell, li);
        }

        // if end elem is a char, there is more after it (or the char is not endPara) and
        // it is not a new body (so 2 chars are not
        // next to each other)
        if (endElem instanceof ElementChar) {
            // Skipped when the body already ends with this same char, to avoid a second copy.
            if (!endElem.equals(endChar))
                processElement(li, endChar.copy(3, 0), false);
        } else if (endElem.getType() != Element.TYPE_PARA && endElem.getType() != Element.TYPE_TABLE &&
                !tagStack.currentState().getPrevChar().equals(endChar) &&
                body.getCurrentBody() instanceof ElementPara) {
            processElement(li, endChar.copy(3, 0), false);
        }

        if (setSkipNext && body.getCurrentBody() == null)
            body.setSkipNextPseudoEnd(true);

        // create a paragraph to put stuff into if if needed
        if (li.currentBody() instanceof ElementPara &&
                !(nextElem instanceof ElementParaEnd) &&
                body.getCurrentBody() == null) {
            if (body.findTopElement() instanceof ElementPara) {
                // we have just the "beginning" of the para, not the char
                body.appendElement(body.findTopElement());
                body.setSkipNextPseudoEnd(false);
            } else if (!(body.findTopElement() instanceof ElementTable) && !li.inTable() && !(nextElem instanceof ElementPara)) {
                body.addElement(endPara.copy(3, 0));
                body.addElement(endChar.copy(3, 0));
                body.setSkipNextPseudoEnd(false);
            }
        }
    }

    /**
     * Points the vertical-merge entry for the template cell the iterator is on at its output copy,
     * so later rows of the merge can find their start. The source cell's reference id must already
     * have an entry.
     */
    private void recordVerticalMerge(ElementCell cell, DocIterator li) {
        assert (cell.isVertMergeStart()) : cell;
        int tableDepth = li.tableCount();
        assert (tableDepth > 0) : tableDepth;
        int tableIndex = li.tableLevel(tableDepth);
        int rowInd = li.rowIndexAt(tableIndex);
        int cellInd = li.cellIndexAt(tableIndex);
        ElementTable table = li.tableAt(tableIndex);
        assert (table != null) : tableIndex;
        ElementRow row = table.getRow(rowInd);
        assert (row != null) : rowInd;
        ElementCell srcCell = row.getCell(cellInd);
        assert (srcCell != null) : cellInd;
        int refId = srcCell.getReferenceId();
        // record the start cell for vertical merges in this table.
        CellMapHolder vmInfo = getIteratorStateAt(li, tableIndex);
        assert (vmInfo.firstCellsById.containsKey(refId));
        vmInfo.firstCellsById.put(refId, cell);
    }

    /**
     * Makes start hold as many nested tables as match. Extra tables are trimmed first. Missing
     * ones are reopened by continuing the last row of a matching table, and whatever is still
     * missing is copied from the iterator by padToDepth. The loop stops as soon as a continuation
     * is not possible.
     */
    private void alignTableDepth(DocBody start, DocBody match, DocIterator li) {
       
        // remove any extra tables
        trimToDepth(start, match.countTables());


        // while we have fewer tables then skip, see if we are at a start of a matching table row and if so recreate
        // the table (we seem to only need a table & row as long as we start at a row).
        while (start.countTables() < match.countTables()) {
            // if doc ends with a non deleted char, go on to see if a match is still possible
            Element elem = start.findTopElement();
            if (elem == null) {
                DebugException2.breakIfDebug();
                break;
            }

            if (elem instanceof ElementChar) {
                ListBody listBody = start.getListBodyAt(start.getDepth() - 2);   // go up a level to see if we are the final char of a table (just after 2ndLast is ElementTable)
                if (listBody.size() < 2)
                    break;

                if (!(listBody.getLast() instanceof ElementPara)) {
                    DebugException2.breakIfDebug();//should be para
                    break;
                }
                // From here on, elem is the element before the trailing para, and it must be a
                // table for the merge to go on.
                elem = listBody.get(listBody.size() - 2);
                if (!(elem instanceof ElementTable))
                    break;

                // the body ends with a table followed by an empty para.  merge it with whatever follows it
                // (the start of the table in this location).
                if (!((ElementPara) listBody.getLast()).isEmptyOrChar()) {
                    DebugException2.breakIf(start.hasAnyTable());
                    break;
                }

                start.mergeAdjacentTables();
                start.getLastElement();
            }

            if(elem.getType()!=Element.TYPE_TABLE)
                break;
            ElementTable table = (ElementTable) elem;

            // if there is a table but no row, skip it - these sometimes happen in headers/footers
            if (!table.hasRows())
                break;

            // see if the top element is the same table we have the row from (if so, we can envision adding another row to the end - if not, end will be a cell which is not what we want)
            ElementRow row = table.getLastRow();
            int depth = match.countTables();
            int index = match.indexOfTable(depth);
            // Continue only when the skipped copy's innermost table ends with this same row;
            // otherwise a new row here would not line up.
            if (!match.getTableAt(index).hasRows() || !match.getRowAt(index).equals(row))
                break;

            // create a new table at this level.
            start.addTable(table);
            // add row (instance from head row document)
            ElementRow startRow = li.rowAt(li.tableCount());
            start.addElement(startRow.copyRow(3, 0));
            // add this cell's copy
            ElementCell cell=startRow.getCell(0);
            ElementCell newCell=copyCell(li, cell, true);
            start.addElement(newCell);
            // the top element should not be a table now.
            DebugException2.breakIf(start.findTopElement().getType() == Element.TYPE_TABLE);
        }

        // if we care about following tables, use them to fill in gaps. This helps in lists where conditional
        // statements change the number of table columns.
        padToDepth(start, match, li);
    }

    /**
     * Adds one table level per pass, copying table, row and cell from the iterator at the next
     * depth. It then copies the last para of that cell and that para's last char, so the cell ends
     * with content. A para without any char fails the assertion; a cell with no para adds nothing
     * more.
     */
    private void padToDepth(DocBody adjustee, DocBody desired, DocIterator li) {
        // if we care about following tables, use them to fill in gaps. This helps in lists where conditional
        // statements change the number of table columns.
        while (adjustee.countTables() < desired.countTables()) {
            if (adjustee.getCurrentBody() != null)
                adjustee.mergeAdjacentTables();

            // we have a new cell.  if the last element in the current cell is an empty paragraph,
            // and the start of the current paragraph is that paragraph, we can drop it - the ends will
            // be created when the new current cell is added.
            Element mostRecentElem = body.getCurrentListBody().getMostRecent();
            if (mostRecentElem != null && mostRecentElem instanceof ElementPara) {
                ElementPara para = (ElementPara) mostRecentElem;
                if (para.getParent() instanceof ElementCell && ((ElementCell)para.getParent()).getBody().size() == 1) {
                    ElementCell cell = (ElementCell) para.getParent();
                    if (cell.getBody().getFirst() instanceof ElementPara && para.isEmptyOrChar()) {
                        cell.getBody().clear();
                    }
                }
            }
            // Level of the next table adjustee is missing, one deeper than what it has now.
            int depth = li.tableLevel(adjustee.countTables() + 1);
            adjustee.addElement((Element) li.tableAt(depth).copy(3, 0));
            adjustee.addElement(li.rowAt(depth).copyRow(3, 0));
            ElementCell cell = li.cellAt(depth);
            adjustee.addElement(copyCell(li, cell, true));
            
            // we are at the end of a cell.  find the last para in the cell and inject a copy of it
            // (and its last char) back into the cell.
            ListIterator liCell = cell.getBody().listIterator((cell.getBody().size()));
            boolean addedPara = false;
            while ((liCell.hasPrevious()) && !addedPara) {
                Element elem = (Element) liCell.previous();
                switch (elem.getType()) {
                    case Element.TYPE_PARA:
                        // just take that para
                        // and the last char we find on it and move on.
                        adjustee.addElement(elem.duplicate(3, 0));

                        ListIterator liBody = ((ElementPara) elem).getListBody().listIterator((((ElementPara) elem).getListBody().size()));
                        boolean foundChar = false;
                        while (liBody.hasPrevious()) {
                            Element elemBody = (Element) liBody.previous();
                            if (elemBody instanceof ElementChar) {
                                adjustee.addElement(elemBody.duplicate(3, 0));
                                foundChar = true;
                                break;
                            }
                        }
                        AssertException._assert(foundChar);
                        addedPara = true;
                        break;
                    default:
                        break;
                } // switch
            } // while
        } // while
    }

    /**
     * Removes nested tables until adjustee has desiredDepth of them. An empty last cell is
     * dropped, then an empty last row, and rows that remain get their trailing space and grid
     * columns recorded. A table left with no rows is removed from its list body. The loop ends
     * early when there is no current table.
     */
    private static void trimToDepth(DocBody adjustee, int desiredDepth) {
        if (adjustee.countTables() > desiredDepth && adjustee.getCurrentBody() != null)
            adjustee.mergeAdjacentTables();

        // remove any extra tables
        while (adjustee.countTables() > desiredDepth) {
            ElementTable table = adjustee.getCurrentTable();
            if (table == null) {
                DebugException2.breakIfDebug();
                break;
            }
            ElementRow row = table.getLastRow();

            // if last cell of the row in this table is empty it went over - remove it.
            if (row.getLastCell().isEmpty(true))
                row.removeCells(row.getCellCount() - 1, 1);

            // if the row is empty now, remove it as well
            if (row.getCellCount() == 0)
                table.removeRows(table.getRowCount() - 1, 1);
            else {
                // set the space after the row's cells and the number of grid columns it no longer covers.
                if (table.getRowCount() > 1) {
                    int cellWidth = 0;
                    int ind;
                    for (ind = 0; ind < row.getCellCount(); ind++)
                            cellWidth += row.getCell(ind).getProps().getTwipsWidth();
                    // With a 9000-twip table whose cells add up to 6000, widthAfter is 3000. A
                    // negative result is stored as 0.
                    int twipsAfter = table.getProps().getTwipsWidth() - cellWidth; // number of twips after the cells of this row.
                    row.getRowProps().setTwipsAfter(Math.max(twipsAfter, 0));
                    int numCells = 0;
                    // Count the grid columns the cells still cover, a whole column at a time. With
                    // three 3000-twip columns and 6000 twips of cells, two columns are used up, so
                    // gridAfter is 3-2=1. A partly covered column counts as covered.
                    for (ind = 0; ind < table.getColumnWidthCount(); ind++) {
                        if (cellWidth <= 0)
                            break;
                        cellWidth -= table.getColumnWidth(ind).getColumnWidth();
                        numCells++;
                    }
                    row.getRowProps().setGridAfter(table.getColumnWidthCount() - numCells);
                }
            }
            adjustee.mergeAdjacentTables();

            // if last elem of a table is an empty table - remove it.
            if (table.getRowCount() == 0) {
                ListBody body = adjustee.getCurrentListBody();
                if (body.getLast().getType() == Element.TYPE_TABLE && ((ElementTable) body.getLast()).getRowCount() == 0) {
                    body.removeLast();
                    // if we are back at the specified depth - make the last element the top element again.
                    if (body.size() > 0 && adjustee.countTables() == desiredDepth) {
                        adjustee.appendElement(body.getLast());
                        adjustee.setSkipNextPseudoEnd(false);
                    }
                }
            }
        }
    }

    /**
     * Matched ignoring case and without a leading dot, so ".docx" does not match. Null or empty
     * never matches.
     */
    private static boolean isDocumentExtension(String ext){

        if(ext==null||ext.length()==0){
            return false;
        }
        for(String extDoc: docExtensions){
            if(ext.compareToIgnoreCase(extDoc)==0){
                return true;
            }
        }
        return false;
    }

    /**
     * Same matching rules as isDocumentExtension, against the image list.
     */
    private static boolean isImageExtension(String ext){

        if(ext==null||ext.length()==0){
            return false;
        }
        for(String extDoc: imageExtensions){
            if(ext.compareToIgnoreCase(extDoc)==0){
                return true;
            }
        }
        return false;
    }


    private DocIterator importDocument(DocIterator li,
            String filename, InputStream data, ImportTag.StripMode stripMode, String sectionWhere, String encoding,
                                       boolean useChildStyles, boolean useParentFormat, boolean fromTag,
                                       boolean inline, StyleMerger templateImportUtils, boolean overwriteParentHeaders)
            throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {

    	// Counted before the import runs, so a failed import is still counted.
    	++phoneHomeStats.numTemplateImports;
    	
    	DocumentImporter importer = new DocumentImporter(this);
        
		return importer.importTemplate(li, data, encoding,
				stripMode,sectionWhere, filename, useChildStyles, useParentFormat,fromTag, inline, templateImportUtils, overwriteParentHeaders);

    }

    /**
     * Replaces the current section in the document with this one (removes the old one, inserts this one in its
     * place).
     *
     * @param sectionToReplaceItWith - Section that replaces the old one in the document.
     * @return true if the current section was found and replaced.
     */
    private boolean replaceCurrentSection(ElementSection sectionToReplaceItWith) {
        ListBody lb = document.getBody();
        Element mostRecent = lb.getMostRecent();
        // find the current section
        for (int i = lb.size() - 1; i >= 0; i--) {
            Element currentEl = lb.get(i);
            // Matched by identity, searching from the end.
            if (this.currentSection == currentEl) {
                lb.removeAt(i);
                lb.insertAt(i, sectionToReplaceItWith);
                // The list's most recent element is put back as it was before the swap.
                lb.setMostRecent(mostRecent);
                if (this.currentSection == currentEl)
                    this.currentSection = sectionToReplaceItWith;
                return true;
            }
        }

        return false;
    }


    private void replaceSection(ElementSection pptxSectionToReplace, ElementSection pptxSectionToReplaceItWith) {
        ListBody lb = document.getBody();
        Element mostRecent = lb.getMostRecent();
        // find the last section with the same paper size
        for (int i = lb.size() - 1; i >= 0; i--) {
            Element currentEl = lb.get(i);
            // The last section whose paper size value equals the given one is replaced; at most
            // one section changes. If that section was current, currentSection follows the new
            // one.
            if (currentEl instanceof ElementSection &&
                    pptxSectionToReplace.getPaperSize().getValue().equals(((ElementSection) currentEl).getPaperSize().getValue())) {
                lb.removeAt(i);
                lb.insertAt(i, pptxSectionToReplaceItWith);
                lb.setMostRecent(mostRecent);
                if (this.currentSection == currentEl)
                    this.currentSection = pptxSectionToReplaceItWith;
                break;
            }
        }
    }

    /**
     * Chars in between are passed over. The first non-char predecessor decides, and no predecessor
     * gives false.
     */
    private boolean precededByForEach(IfTag tag){		
   	    Element prev=tag.getPrev();
   	    while(prev!=null){
		   if(prev instanceof ElementChar){
			   prev=prev.getPrev();
		   }
		   else {
			   return prev instanceof ForEachTag;
		   }
   	    }
   	    return false;
    }

    /**
     * Same walk as precededByForEach, looking for an EndIfTag.
     */
    private boolean precededByEndIf(EndForEachTag tag){
   	    Element prev=tag.getPrev();
   	    while(prev!=null){
		   if(prev instanceof ElementChar){
			   prev=prev.getPrev();
		   }
		   else {
   	            return prev instanceof EndIfTag;
		   }
   	    }
   	    return false;
    }
    

    /**
     * Gets the named data source, or the first one if the name is empty.
     *
     * @param name Name of the data source.
     * @return Data source with specified name or the first one for an empty name.
     * @throws DataSourceException if there is no data source with that name.
     */
    private DataSourceProvider getDataSourceProvider(String name) throws DataSourceException {
        DataSourceProvider provider = dataProviders.get(name);
        if (provider != null)
            return provider;

        // An empty name with no exact entry takes whichever provider the map iterates first; an
        // empty map throws NoSuchElementException here. name must not be null, since length() is
        // called on it when no entry matches.
        if (name.length() == 0) {
            //There is no name - return default data provider
            provider = dataProviders.values().iterator().next();
            return provider;
        }

        String message = String.format("Data source name '%s' does not exist.", name);
        DataSourceException exception = new DataSourceException(message, 0);
        exception.setProperties(getCurrentTag());
        throw exception;
    }

    public ReportProperties getReportProperties() {
        return properties;
    }

    /**
     * Get the body that is current right now.
     */
    @Override
    public DocBody getBody() {
        return body;
    }

    /**
     * Get the document with all the sections, headers and footers (which is being created).
     */
    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public DocHeader getHeader(){return docHeader;}


    @Override
    public ProcessReport getReport() {
        return getProcessReport();
    }
    /**
     * Get the locale used when processing the current tag.
     */
    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void onBeforeProcess() {
        // Must pair with onAfterProcess so counter tracks how deeply process calls are nested.
        counter++;
    }

    @Override
    public void onAfterProcess() {
        counter--;
    }


    @Override
    public DocumentPosition getPosition() {
        return position;
    }

    /**
     * Returns the tag being processed. It is used by DataSourceProviders
     * who need to know what tag they are trying to process.
     */
    @Override
    public BaseTag getCurrentTag() {
        return currentTag;
    }

    /**
     * Gets the file names of the imports, from the main import list or from the innermost secondary list.
     *
     * @param mainList   true if the main importInfos list is used or false if the secondary is used.
     * @return Array of the import file names.
     */
    @Override
    public String[] getListNames(boolean mainList) {
        // With mainList false, nestedImportInfos must hold at least one list; the last one is the
        // innermost import.
        List list = mainList ? importInfos : nestedImportInfos.get(nestedImportInfos.size() - 1);
        String[] list2 = new String[list.size()];
        for (int ind = 0; ind < list.size(); ind++)
            list2[ind] = ((ImportInfo) list.get(ind)).getFilename();

        return list2;
    }

    /**
     * Returns the depth related to rows and for loops.
     */
    @Override
    public int getRowDepth() {
        return currentLevel;
    }

    /**
     * Gets the document state which is used to process the data source.
     */
    @Override
    public TagStack getDocumentState() {
        return tagStack;
    }

    @Override
    public void acceptValue(ReportValue value) {
       removeMode=value;
    }
    
    /**
     * Clears pendingTag. When both skip indexes are set and the destination row is endOffset, the
     * empty cell at that row and ifEndIndex takes the current grid cell's properties and
     * inheritCfRules. Both indexes are then reset to -1, so later calls do nothing until they are
     * set again.
     */
    private void mergeSkippedCell(int currentRow,int currentColumn, int destCurrentRow,TableGrid tableData) {
        pendingTag=null;
		if (ifEndIndex>=0 && endOffset>=0 && destCurrentRow == endOffset) {
            ElementCell skippedStartCell = body.findTable().getRow(endOffset).getCell(ifEndIndex);
            if(skippedStartCell.isEmpty(true)){
                ElementCell currentCell=tableData.cells[currentRow][currentColumn].cell;
                skippedStartCell.getProps().copyFrom(currentCell.getProps());
                skippedStartCell.inheritCfRules(currentCell);
            }
        }
        ifEndIndex = -1;
        endOffset = -1;
    }
 
    private boolean matchesCase(CaseTag searchedTag,Object switchResult)
    	throws DataSourceException, TagException{
    	return matchesCase(searchedTag,switchResult,null);
    }
    
    private boolean matchesCase(CaseTag searchedTag,Object switchResult,SwitchTag switchTag)
    	throws DataSourceException, TagException{
        MacroState wms=null;

        // default case we match
        String isDefault=searchedTag.getAttribute("defaultCase");
        if (isDefault!=null && !isDefault.equals("") && (isDefault.toLowerCase().equals("true")
                || isDefault.toLowerCase().equals("on") || isDefault.toLowerCase().equals("yes"))) return true;

        Object caseResult=null;

        try{
            wms=acquireMacroState();
            caseResult=
                dataSources.findNode(switchTag!=null?switchTag.getDatasource():searchedTag.getDatasource()).getCase(searchedTag,dataSources.nodesArray(),locale,wms);
            releaseMacroState(wms);
        }
        catch(DataSourceException dse){
            log.warn("processSwitch",dse);
            throw dse;
        }

        catch(TagException te){
            log.warn("processSwitch",te);
            throw te;
        }
        // Equality is used only when both results have exactly the same class, so Integer 1
        // against Long 1 falls through to the truthiness test below.
        if (switchResult!=null && caseResult!=null && switchResult.getClass()==caseResult.getClass())
            return switchResult.equals(caseResult);
        // When the classes differ or either side is null, the case matches on its own truthiness:
        // Boolean true, a number whose intValue is non-zero, or any value whose text is not
        // "false" or "0", ignoring case. So 0.5 matches, because its text is "0.5", while Integer
        // 0 and Boolean false do not. A null case result never matches.
        if (caseResult!=null && ((caseResult instanceof Boolean && (Boolean)caseResult)
                            ||  (caseResult instanceof Number && ((Number)caseResult).intValue()!=0) ||
                        (!caseResult.toString().toLowerCase().equals("false") &&
                            !caseResult.toString().toLowerCase().equals("0")))){
                       return true;
                    }
        return false;
    }

    public List<List<ImportInfo>> importInfoLists = new ArrayList<>();

    /**
     * Hidden text is left out of the report by the writers, which see its hidden character
     * properties; only when the hidden mode shows content that is set not to print are they
     * skipped, so the text shows.
     */
    private boolean isSkippedHiddenChar() {
        return (reportApi.getHiddenMode() & ProcessReportAPI.HIDDEN_SHOW_NO_PRINT) != 0;
    }

}
