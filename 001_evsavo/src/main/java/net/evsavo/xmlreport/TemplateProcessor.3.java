package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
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
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.ImportPair;
import net.evsavo.util.StringUtils;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.xsnv.ElementStateStack;
import net.evsavo.xmlreport.xsnv.TagRegistry;
import net.evsavo.xmlreport.xsnv.TagState;
import org.apache.commons.io.IOUtils;

public class TemplateProcessor implements ProcessContext {
    private static final ClassLogger LOG = ClassLogger.getLogger(TemplateProcessor.class);

    private List<BaseAccessProvider> accessProviders = null;

    private ProcessReportAPI procApi;
    private final ReportProperties properties;

    /** Iterator position at the start of the current section. */
    private DocIterator currentIterator = null;
    private boolean deleteRowPending;

    private int lastTagLevel = -1;
    private boolean defaultUseParentFormat;

    /** The body to return to after an imported worksheet inside a table. */
    private DocBody currentBody;
    private TagRegistry importState = new TagRegistry();

    /** Imports waiting for the end of their section, keyed by import path. */
    private final Map<String, ImportPair<ImportTag, ElementSection>> pendingImports = new HashMap<String, ImportPair<ImportTag, ElementSection>>();

    /** Inline imported worksheets to update once the pending imports are processed. */
    private final List<ElementWorksheet> worksheets = new ArrayList<ElementWorksheet>();

    public int expansionCount = 0;

    private ProcessReport report;

    private Document document;

    private DocHeader header;
    private DocBody body;
    private BaseTag currentTag;
    public ElementSection currentSection;
    private ElementWorksheet currentWorksheet;
    private ElementMarkEnd pendingMarkEnd;
    /** The last copied form element that has a name, else null. */
    private IElementForm currentForm;

    private DocumentPosition currentPosition = position;
    private boolean inForEachRow = false;

    public List<List<ImportInfo>> importInfos = new ArrayList<List<ImportInfo>>();

    public ElementStateStack runStack = new ElementStateStack();

    /** Map of the sections belonging to all currently open SwitchTags. */
    private Map<SwitchTag, ArrayList<ElementSection>> switchSections = new HashMap<SwitchTag, ArrayList<ElementSection>>();
    /** The current SwitchTag on the stack. null if none. */
    private SwitchTag currentSwitch = null;

    private DocIterator processElement(DocIterator li, Element elem, boolean handlePrevText)
            throws TableForEachExpansionHandlerException, DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException {
        // A pending state on the top of the run stack is cleared by whichever element comes next.
        // If that element is the same table that was last added to the body, the table is closed
        // instead of being copied again.
        if (runStack.peek() != null && runStack.peek().isPending()) {
            runStack.peek().setPending(false);
            if (elem.getType() == 15) {
                Element endElem = body.getLast();
                if ((endElem instanceof ElementTable) && elem.equals(endElem)) {
                    // Close Element Table.
                    body.closeTable((ElementTable)endElem);
                    return li;
                }
            }
        }
        if (handlePrevText)
            flushPendingText();
        switch (elem.getType()) {
            case 2: { // Cell
                boolean shiftedCell = false;
                if (currentWorksheet != null) {
                    // if we copy a Cell and have a column number that does not match, we need to adjust the
                    // column width of the copy.
                    shiftedCell = li.getColumn() != body.getWorksheetWriter().getColumn();
                }

                CellMergeTracker vmInfo = stateOf(li);
                vmInfo.track((ElementCell)elem);
                ElementCell srcCell = (ElementCell)elem;
                elem = copyCellWithParent(li, elem, shiftedCell);
                ElementCell dupCell = (ElementCell)elem;

                // The first cell of a vertical merge has its merge cleared on the copy, and the
                // source cell is recorded so the merge can be rebuilt later. Cells that have a
                // merge parent are tracked by that parent's reference id.
                if (vmInfo.isVertStart && srcCell.isVertMergeFirst()) {
                    vmInfo.addVertStart(srcCell);
                    dupCell.clearVerticalMerge();  // don't show vertical merge at this point.
                }
                if (dupCell.hasMergeParent()) {
                    int srcMergeParentRefId = srcCell.getMergeParent().getReferenceId();
                    vmInfo.addMergeChild(srcMergeParentRefId, dupCell);
                }

                if (shiftedCell) {
                    // Set the cell width to the sum of the widths of the columns it now covers.
                    int colIndex = body.getWorksheetWriter().getColumnIndex(body.getWorksheetWriter().getColumn());
                    int endColumn = colIndex + dupCell.getColSpan();
                    if (endColumn < currentWorksheet.getColumnCount()) {
                        int twips = 0;
                        for(int ind = colIndex; ind <  endColumn; ind++){
                            if(ind >= currentWorksheet.getColumnCount()){
                                DebugSupport.trap();
                                break;
                            }
                            twips += currentWorksheet.getColumnWidth(ind);
                        }
                        dupCell.getPosDim().setSize(null, Integer.valueOf(twips));
                        dupCell.getPosDim().setWidth(twips);
                    }
                }
                runStack.current().endCell();
                break;
            }
            case 3: { // ElementChar : text character
                IElementBody bodyOn = body.getCurrentContainer();
                if (bodyOn instanceof ElementPara) {
                    // see if we already have this character
                    ElementPara paraOn = (ElementPara) bodyOn;
                    ListBody list = paraOn.getChildren();
                    boolean lookup = true;
                    // This scans backwards through the paragraph's children and skips type-26
                    // elements. The scan stops at the first element of any other type, so only a
                    // run of characters at the end is checked for a duplicate.
                    for (ListIterator<Element> it = list.listIterator(list.size()); lookup && it.hasPrevious();) {
                        Element el = it.previous();
                        switch (el.getType()) {
                            case 3: if (el.equals(elem)) return li; break; // we already have it in the stream - skip it!
                            case 26: break;
                            default: lookup = false;
                        }
                    }
                }
                if (((ElementChar)elem).isLinked() && hasImportedStyle(((ElementChar)elem).getLinkedElement()))
                    return li;
                // check but ignore if already in output stream.
                Element lastChar = body.getLast();
                if (lastChar instanceof ElementChar) {
                    if (lastChar.equals(elem))
                        return li; // we already have it in the stream - skip it!
                    // If the last element in the body is a different character, it is removed
                    // before this one is added.
                    body.removeLast(); // otherwise remove it (we assume it is a placeholder and we are about to replace it)
                }
                if (li.getParent() == null && body.getDepth() < 2) {
                    DebugSupport.trap();
                    return li;
                }

                elem = elem.duplicate(1, 0);
                runStack.current().addChar((ElementChar)elem);

                break;
            }
            case 5:
            case 16:
            case 29:
            case 31:
                elem = elem.duplicate(1, 0);
                if (elem instanceof IElementForm) {
                    currentForm = (IElementForm)elem;
                    if (currentForm.getName() == null || currentForm.getName().length() == 0)
                        currentForm = null; // a form without a name is not tracked
                }
                break;
            case 6: { // Paragraph
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Completed paragraph " + runStack.current().getText());
                    runStack.current().clearText();
                }
                elem = elem.duplicate(1, 0);
                runStack.current().addPara((ElementPara)elem);
                ListBody body =	this.body.getCurrentList();
                // Character elements at the end of the current list are deleted when a paragraph
                // closes, but the list always keeps at least one element.
                while (body.size() > 1 && body.last().getType() == 3)
                	body.deleteLast();
                ElementPara para = (ElementPara)elem;
                if (para.getProperties().isNumbered())
                	document.addNumberedPara(para);
                document.addPara(para);

                break;
            }
            case 7:
            case 32:
            case 38:
                elem = elem.duplicate(1, 0);
                break;
            case 9: { // Regular text
                if (LOG.isDebugEnabled()) {
                    String txt = ((ElementText)elem).getText();
                    runStack.current().addText(txt);

                }
                // If the text comes immediately after the last text, combine them (makes parsing simpler).
                Element prevText = body.getLast();
                // Consecutive text runs are merged into the previous ElementText, so the new
                // element is never added to the body.
                if (prevText instanceof ElementText) {
                    ((ElementText)prevText).append(((ElementText)elem).getText());
                    return li;
                }
                if (body.isInCell()) {
                    // clear the value and page break of a cell that has no content
                    ElementCell cell = body.getCurrentCell();
                    DebugSupport.trap();
                    if (!cell.hasContent(true) && !cell.hasValue()) {
                        cell.setValue((Object)null);
                        cell.setPageBreak((byte) 0);
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            }
            case 15: // Table
                inForEachRow = false;
                // This only applies to spreadsheet and xlsx output. The flag marks a table whose
                // last row holds nothing but the EndForEachTag. It is checked again when the table
                // ends (type 17) and the row is deleted if it is still empty.
                if (header.isSpreadsheet() || header.isXlsx()) {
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
                            } else if (header.isXlsx() && cellBody.size() > 0 && cellBody.get(0) instanceof ElementPara) {
                                ElementPara p = (ElementPara)cellBody.get(0);
                                if (p.getChildren().size() == 2 && p.getChildren().get(1) instanceof EndForEachTag) {
                                    inForEachRow = true;
                                }
                            }
                        }
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            case 17: {
                if (li.getForEachTable() != null && body.getInnerTable() != null) {
                    // move out to the body that is the table itself
                    while (body.getCurrentTable() == null) {
                        body.pop();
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
                        if (!(cellBody.size() == 0 || cellBody.size() == 2 && cellBody.first() instanceof ElementPara)) {
                                inForEachRow = false; // this row has something to display
                            break;
                        }
                    }
                    if (inForEachRow) {
                        table.deleteRows(table.getRowCount() - 1, 1);
                        inForEachRow = false;
                    }
                }

                break;
			}
            case 19:
                if (header.isSpreadsheet()) {
                    ElementCell cellDest = body.getCurrentCell();
                    if (cellDest.hasValue() && cellDest.hasSingleText()) {
                        ElementText elemText = (ElementText)((ElementPara)cellDest.getBody().first()).getChildren().last();
                        StringBuilder text = elemText.getTextBuilder();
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
                                cellDest.getBody().deleteLast(); // remove the paragraph
                            }
                        }
                    }
                }
                runStack.current().endCell();
                break;
            case 20: // Section
                elem = new ElementSection((ElementSection)elem, false);
                currentSection = (ElementSection)elem;
                // A copy of the iterator is kept so that later processing can go back to the start
                // of the section.
                currentIterator = li.copy();
                break;
            case 21: { // ElementHeader
                ElementHeader elemHdr = (ElementHeader)elem;
                currentSection.getHeader(elemHdr.getHeaderType()).setContent(elemHdr.getContent());
                break;
            }
            case 23:
                elem = elem.duplicate(1, 0);
                ElementMark mark = (ElementMark)elem;
                // Marks whose names start with "_Toc" get a new id. If a mark has no end, an end
                // mark is created and used in place of the next "_Toc" end mark.
                if (mark.getName().startsWith("_Toc")) {
                    // _Toc marks get a new id; if there is no end mark we create one.
                    mark.setId(ElementMark.nextId());
                    if (mark.getEnd() == null)
                        pendingMarkEnd = new ElementMarkEnd(mark);
                }
                break;
            case 24:
                if (pendingMarkEnd != null) {
                    if (((ElementMarkEnd)elem).getMark().getName().startsWith("_Toc")) {
                        // use the end mark created for the _Toc mark
                        elem = pendingMarkEnd;
                        pendingMarkEnd = null;
                        break;
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            case 28: // Worksheet
                elem = new ElementWorksheet((ElementWorksheet)elem, false);
                currentSection = currentWorksheet = (ElementWorksheet)elem;
                break;
				
			case 30: { // ElementTextboxEnd
                ElementTextbox textbox = ((ElementTextboxEnd)elem).getTextbox();
                if(textbox.hasImport()){ // the text box contains an import
                    return li;
                }
                break;
            }
			
            case 39:
            case 41:
            case 43: case 48:
            case 59:
            case 61:
                 elem = elem.duplicate(1, 0);
                 break;
            case 45: { // Element Object
                // Mode 0 leaves the object as it is in the template. Mode 1 copies its embed data
                // into the output header. Any other mode may read a linked file and import it as a
                // template.
                if (procApi.getModeProcessEmbedded() == 0) {
                    break;
                }
                ElementObject elemObject = (ElementObject)elem;

                // Mode 1: bring the embedded data in with the object.
                if (procApi.getModeProcessEmbedded() == 1) {
                    net.evsavo.document.DocHeader.EmbedData embedData = header.getEmbedData(elemObject.getEmbedId());
                    if (embedData == null || embedData.getData() == null) {
                        DebugSupport.trap();
                        elem = elem.duplicate(1, 0);
                        break;
                    }
                    int index = header.addEmbedData(embedData.getFilename(), embedData.getData(), embedData.getProgId());
                    ElementObject createdObject = new ElementObject(elemObject);
                    createdObject.setEmbedIndex(index);
                    elem = createdObject;
                    break;
                }

                if (elemObject.isLinked() && header.importsLinkedObjects()) {
                    net.evsavo.document.DocHeader.EmbedData embedData = header.getEmbedData(elemObject.getEmbedId());
                    byte[] data = embedData.getData();
                    boolean haveData = data != null && data.length > 0;
                    if (!haveData) {
                        LoadStream loadStream = null;
                        String filename = embedData.getFilename();
                        if (haveData || !StringUtils.isNullOrEmpty(embedData.getFilename())) {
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
            case 46:
                elem = elem.duplicate(1, 0);
                break;
            case 47: // ElementFootnoteReference
                int id = header.getFootnoteId(((ElementFootnoteReference)elem).getFootnoteKey());
                elem = elem.duplicate(1, 0);
                ((ElementFootnoteReference)elem).setFootnoteId(id);
                break;

            case 63: {
                // Type 63 is never added to the body. It only triggers the pending imports of the
                // current section, and in section mode it triggers the removal of empty sections
                // inside the current switch.
                processPendingImports(li, currentSection);

                if (document.getSettings().isSectionMode()) {
                    runStack.findState(21);
                    if (!switchSections.isEmpty() && currentSwitch != null) {
                        removeEmptySwitchSections();
                    }
                }

                return li;
            }
            default:
                if (getLevel() > 1)
                    elem = elem.duplicate(1, 0);
                break;
        }

        // Block elements inside a table record the column and row of the innermost table at the
        // time they are added.
        if (body.isInTable() && elem instanceof ElementBlock) {
            // in table (or table in table)
            int tableDepth = body.getTableDepth();
            ((ElementBlock)elem).setTablePosition(new PointInt(body.getColumnIndex(tableDepth), body.getRowIndex(tableDepth)));
        }

        // An import of a worksheet inside a table: keep the current body to return to and leave the table.
        if (elem instanceof ElementImportStart && elem.getNext() instanceof ElementWorksheet){
            // The body is saved and one table level is left. When the matching ElementImportEnd
            // becomes the last element of the body, the saved body is restored.
            if (currentPosition.getTableDepth() > 0){
                    currentBody = body.copyState();
                    body.pop();
                    currentPosition.popTableStack();
            }
        }
        // at the end of the import go back to the saved body
        if (body.getLast() instanceof ElementImportEnd && currentBody != null){
            body = currentBody;

            if(currentBody.getLast() instanceof ElementCell && elem instanceof ElementParaEnd) {
               return li;
            }
        }

        if (elem instanceof ElementSection && document.getSettings().isSectionMode()) {
            TagState switchTagState = runStack.findState(21);
            if (switchTagState != null) {
                // In section mode, each section copied inside a switch is recorded under that
                // switch so that it can be removed later if it turns out to be empty.
                switchSections.get((SwitchTag) switchTagState.getTag()).add(currentSection);
            }
        }

        body.add(elem);
        switch (elem.getType()) {
            case 6:
                applyParaListIndex((ElementPara)elem);
                break;
            case 17:
                if (body.getLast() == null)
                    break;
                ElementTable table;
                // If an import ended the table, the table is the element just before the
                // ElementImportEnd.
                if(body.getLast() instanceof ElementImportEnd) {
                    table = (ElementTable) (body.getLast().getPrev());
                }
                else{
                    table = (ElementTable)body.getLast();
                }
                removeHiddenRows(table);
                // Tables with no rows left after hidden rows are removed are deleted, except in
                // Excel reports.
                if (table.getRowCount() == 0 && !procApi.isReportTypeExcel()) {
                    // remove empty tables unless the report is Excel
                    body.removeLast();
                }
                break;
            case 18: {
                if (deleteRowPending) {
                    hideRowIfEmpty(body.getInnerTable().getLastRow());
                    deleteRowPending = false;
                }
                ElementRow srcRow = li.getCurrentRow();
                ElementTable dstInnerTable = body.getInnerTable();
                ElementRow dstRow = dstInnerTable.getLastRow();
                if (srcRow != null && dstRow != null) {
                    int srcNumCells = srcRow.getCellCount();
                    int dstNumCells = dstRow.getCellCount();
                    int dstTrueNumCells = dstRow.getTrueCellCount();
                    int dstNumCols = dstInnerTable.getColumnCount();

                    // The table is marked irregular when the copied row's cell count differs from
                    // the source row's, or when its true cell count differs from the table's
                    // column count. A row ending an EndForEachTag in a worksheet clears this mark.
                    if (srcNumCells != dstNumCells || dstTrueNumCells != dstNumCols) {
                        dstInnerTable.irregular = true;
                    }
                }

                if (currentTag instanceof EndForEachTag) {
                    if (currentWorksheet != null) {
                        dstInnerTable.irregular = false;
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
                    case 6:
                        isEmpty = ((ElementPara)e).isEmpty();
                        break;
                    case 29:
                        isEmpty = ((ElementTextbox)e).isEmpty();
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
            int start = document.indexOf(section);
            int end = start + sectionElems.get(section).size();
            // Sections are deleted from the end index down to the start, so each removeAt leaves
            // the lower indexes unchanged. The section element itself is at start and is removed
            // last. Because no elements are ever added to the per-section lists, end equals start
            // and only the section element is removed.
            for (int i = end; i >= start; i--) {
                document.removeAt(i);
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
            ImportPair<ImportTag, ElementSection> importTuple = pendingImports.get(pendingImport);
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

    /** The first cell of a vertical merge and the row index it is in. */
    private static class VerticalMerge {
        ElementCell cell;
        int rowIndex;

        public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }
        public boolean hasCell() { return cell != null; }

        /**
         * Call before dropping it.
         */
        public void release() {
            // The merge is cleared on release when fewer than two cells are in it, so a
            // single-cell merge never stays in place.
            if (cell != null && cell.getMergeCount() < 2) {
                cell.clearVerticalMerge();
            }
            cell = null;
        }
    }

    /** Row and column of the innermost table in a body. */
    private static class TablePosition {
        private int row = -1;
        private int column = -1;

        public TablePosition(DocBody body) {
            ElementTable table = body.getInnerTable();
            if (table != null) {
                // The table's level is used as the depth index. Row and column stay at -1 when the
                // body has no table.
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

    public enum LinkStatus {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY
    }
}
