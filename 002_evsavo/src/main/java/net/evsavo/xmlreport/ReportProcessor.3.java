package net.evsavo.xmlreport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementImportEnd;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.DrawingMLGraphics;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtils;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.StyleMerger;
import net.evsavo.xmlreport.context.TagStack;
import net.evsavo.xmlreport.context.TagState;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import org.apache.commons.io.IOUtils;

/**
 * Reads and processes a template, generating a report.
 */
public class ReportProcessor implements ProcessorContext {
    private static final Log log = Log.getLogger(ReportProcessor.class);
    private List<BaseAccessProvider> accessProviders = null;
    private ProcessReportAPI reportApi;
    // report properties
    private final ReportProperties properties;
    private boolean deleteRowPending;
    /**
     * -1 means no iterator index has been recorded yet.
     */
    private int lastIteratorIndex = -1;
    private ListIndexProperty listIndex = null;
    /**
     * -1 means no list level has been remapped yet.
     */
    private int currentTagLevel = -1;
    private ErrorHandler errorHandler = new ErrorHandler();
    private int endOffset;
    private DocBody currentBody;
    private StyleMerger datasourceState = new StyleMerger();
    private Map<ImportTag, ElementSection> importSections = new HashMap<>();
    // the datasources that are currently active.
    public DataSourceStack dataSources;
    public int counter = 0;
    private ProcessReport processReport;
    private ProcessReport.PhoneHomeStats phoneHomeStats;

    // the current document being built.
    private Document document;
    private DocHeader docHeader;
    // body that new elements are added to.
    private DocBody body;
    private BaseTag currentTag;
    // the current section.
    public ElementSection currentSection;
    // the current worksheet - null if not drilling a sheet.
    private ElementWorksheet worksheet;
    private ElementMarkEnd markEnd;
    private IElementForm currentForm;  // the current regular form, null for none
    // the current position in the template that is being processed.
    private DocumentPosition mainPosition = new DocumentPosition();
    private DocumentPosition position = mainPosition;
    /**
     * Set at table start and consumed at the matching table end.
     */
    private boolean emptyForEachRow = false;
    public List<List<ImportInfo>> importInfos2 = new ArrayList<List<ImportInfo>>();
    /**
     * The currently active tags on the stack
     */
    public TagStack tagStack = new TagStack();
    private boolean rowsRemoved;

    /**
     * Tracks the cell that starts a vertical merge and its row index.
     */
    private static class VerticalMerge {
        ElementCell cell;
        int rowIndex;

        public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        /**
         * Drops the vertical merge when the cell ends up spanning fewer than two rows. hasCell is
         * false afterwards.
         */
        public void release() {
            if ( cell != null && cell.getRowSpan() < 2 )
                cell.clearVertMerge();
            cell = null;
        }
    }

    private static class TableRange {
        private int startIndex = -1;
        private int endIndex = -1;

        /**
         * Both indexes stay -1 when the body has no table.
         */
        public TableRange(DocBody body) {
            ElementTable table = body.findTable();

            if ( table != null ) {
                int level = table.getLevel();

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

    public enum LinkStatus {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;

        /**
         * Returns a new array, so changing it does not affect the enum.
         */
        public static LinkStatus[] copyValues() {
            return values().clone();
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static LinkStatus fromName(String name){
            return valueOf(LinkStatus.class, name);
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
            if (elem.getType()== 15) {      // beginning of inner table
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
            case 2:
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

                            dupCell.getProps().setWidth(null, twips);
                            dupCell.getProps().setWidthTwips(twips);
                        }
                    }

                    tagStack.currentState().clearPendingText();
                    break;
                }

            case 3:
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
                                case 3:
                                    if (el.equals(elem))
                                        return li; // paragraph ends with a page break already
                                    break;
                                case 26:
                                    break;
                                default:
                                    lookup = false;
                            }
                        }
                    }

                    if (((ElementChar) elem).isHidden() &&
                        isSkippedHiddenChar(((ElementChar) elem).getCharValue()))
                        return li;

                    // An ElementChar on top of the output is replaced by this one, unless the two
                    // are equal.
                    Element lastChar = body.findTopElement();
                    if ( lastChar instanceof ElementChar ) {
                        if ( lastChar.equals(elem) )
                            return li; // paragraph ends with a page break already
                        body.removeLastElement();
                    }

                    // Returns without adding when there is no template body and the output is less
                    // than two levels deep.
                    if (li.currentBody() == null && body.getDepth() < 2) {
                        DebugException2.breakIfDebug();
                        return li;  // nothing to add the character to
                    }

                    elem = elem.duplicate(1, 0);
                    tagStack.currentState().addChar((ElementChar)elem);
                    break;
                }
            case 5:
            case 16:
            case 29:
            case 31:
                elem = elem.duplicate(1, 0);
                if (elem instanceof IElementForm) {
                    currentForm = (IElementForm)elem;
                    // A form with a null or empty name is copied but not kept as currentForm.
                    if (currentForm.getFormName() == null || currentForm.getFormName().length() == 0) {
                        currentForm = null;
                        break;
                    }
                }
                break;
            case 6:
                {
                    if (log.isDebugEnabled())
                        log.debug("Completed paragraph " + tagStack.currentState().getParaText());
                    // Paragraph text is only collected when debug logging is on, so it only needs
                    // clearing then.
                    if (log.isDebugEnabled())
                        tagStack.currentState().clearParaText();
                    elem = elem.duplicate(1, 0);
                    tagStack.currentState().setPara((ElementPara)elem);

                    // drop trailing break characters from the current list body
                    ListBody listBody = body.getCurrentListBody();
                    // The size() > 1 test always leaves at least one element, even if that element
                    // is a break.
                    while (listBody.size() > 1 && listBody.getLast().getType() == 3)
                        listBody.removeLast();

                    ElementPara para = (ElementPara) elem;
                    // List paragraphs are registered twice: once as list paragraphs and once as
                    // ordinary paragraphs.
                    if (para.getParaProps().hasListIndex())
                        document.addListPara(para);
                    document.addPara(para);
                    break;
                }
            case 7:
            case 32:
            case 38:
                elem = elem.duplicate(1, 0);
                break;
            case 9:
                {
                    if ( log.isDebugEnabled() )
                        tagStack.currentState().appendParaText(((ElementText) elem).getText());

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
            case 15:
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
            case 17:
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
            case 19:
                if ( docHeader.isExcelFormat() ) {
                    ElementCell cellDest = body.getCurrentCell();
                    if ( cellDest.isBlankPara() && cellDest.isTextCell() ) {
                        ElementText elemText = (ElementText) ((ElementPara) cellDest.getBody().getFirst()).getListBody().getLast();
                        StringBuilder text = elemText.getTextBuilder();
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
                tagStack.currentState().clearPendingText();
                break;
            case 20:
                elem = new ElementSection((ElementSection)elem, false);
                currentSection = (ElementSection)elem;
                break;
            case 21:
                {
                    ElementHeader elemHdr = (ElementHeader)elem;
                    currentSection.getHeader(elemHdr.getHeaderIndex()).setContent(elemHdr.getHeader());
                    break;
                }
            case 23:
                {
                    elem = elem.duplicate(1, 0);
                    ElementMark mark = (ElementMark)elem;
                    // "_Toc" bookmarks get a name from generateTocName. When there is no display
                    // name, the matching end mark is built now and kept in markEnd.
                    if ( mark.getName().startsWith("_Toc") ) {
                        mark.setName(ElementMark.generateTocName());
                        if ( mark.getDisplayName() == null )
                            markEnd = new ElementMarkEnd(mark);
                    }
                    break;
                }
            case 24:
                // The end of a renamed "_Toc" bookmark is replaced by the end mark built with its
                // start. markEnd is cleared so it is used only once.
                if ( markEnd == null || !((ElementMarkEnd)elem).getStart().getName().startsWith("_Toc") ) {
                    elem = elem.duplicate(1, 0);
                    break;
                }

                elem = markEnd;
                markEnd = null;
                break;
            case 28: // a drilled sheet
                elem = new ElementWorksheet((ElementWorksheet)elem, false);
                // The drilled sheet becomes both the current section and the worksheet used for
                // cell-width shifting above.
                currentSection = worksheet = (ElementWorksheet)elem;
                break;
            case 39:
            case 41:
            case 43:
            case 48:
            case 59:
            case 61:
                elem = elem.duplicate(1, 0);
                break;
            case 45:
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
                            int index = docHeader.addEmbed(embedData.getName2(), embedData.getData(),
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
                            String filename = embedData.getName2();
                            if ( haveData || !StringUtils.isNullOrEmpty(embedData.getName2()) ) {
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
            case 46:
                elem = elem.duplicate(1, 0);
                break;
            case 47:
                {
                    int refId = docHeader.getOrCreateFootnoteId( ((ElementFootnoteReference)elem).getRefId() );
                    elem = elem.duplicate(1, 0);
                    ((ElementFootnoteReference)elem).setRefId( refId );
                    break;
                }
            case 63:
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
            ((ElementBlock)elem).setTablePosition(new PointInt(body.getColumnAt(tableDepth), body.getRowNumAt(tableDepth)));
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
            case 6:
                updateListIndex((ElementPara)elem);
                break;
            case 17:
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
                        body.removeLastElement();
                    }
                    break;
                }
            case 18:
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
            processImport2(di, pendingImport, true);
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
                    log.info( "Don't know how to process embedded objects of type " + elemObject.getTypeName());
                return elemObject;
            }
            else
                procEmbed = new ProcessDocx(new ByteArrayInputStream(embedData.getData()));
        }
        catch (SetupException e) {
            throw new DataSourceException("Error opening embedded object " + embedData.getName2(), e, 0);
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
                int index = docHeader.addEmbed(embedData.getName2(), embedData.getData(),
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
                BufferedImage imageThumbnail = ImageHandler.bitmapToImage((byte[])img.getPages().get(0),
                        1);
                byte[] png = ImageHandler.imageToBitmap(imageThumbnail, dpi, 1);
                indexScreenShot = docHeader.addPicture(null, 1, png, false);
            }
        }
        catch (AlreadyProcessedException | TemplateParseException | IOException | OutputLimitationException |
                SetupException e) {
            throw new DataSourceException("Error parsing embedded object " + embedData.getName2(), e, 0);
        }

        int index = docHeader.addEmbed(embedData.getName2(), createdReport,
                embedData.getRelationship());
        ElementObject createdObject = new ElementObject(elemObject);
        createdObject.setEmbedIndex(index);
        if ( indexScreenShot != -1 )
            createdObject.setScreenShotIndex(indexScreenShot);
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
        ListIndexProperty li = tagStack.currentState().getPara().getParaProps().getListIndex();
        if ( ts!=null && ts.isResetLists() && shouldRestartList(li) ) {
            currentTagLevel = li.getIndex();
            if ( li!=null && !li.isOff() && docHeader.getParaListForIndex(li.getIndex()).isNumbered() ) {
                int i = ts.mapListIndex(docHeader, li.getIndex());
                ListIndexProperty newLi = new ListIndexProperty(i);
                tagStack.currentState().getPara().getParaProps().setListIndex(newLi);
                listIndex = newLi;
            }
        } else if ( currentTagLevel != -1 && listIndex != null &&
                currentTagLevel == li.getIndex() )
            tagStack.currentState().getPara().getParaProps().setListIndex(listIndex);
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
        StringBuilder prevCellText = tagStack.currentState().getPendingText();
        if ( prevCellText != null && prevCellText.length() > 0 ) {
            body.addElement(new ElementText(prevCellText));
            tagStack.currentState().clearPendingText();
        }
    }
}
