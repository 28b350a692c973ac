package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;
import net.evsavo.chart.chartml.ChartSheetBuilder;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.Pair;
import net.evsavo.util.StringUtils;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.TagStack;
import net.evsavo.xmlreport.xsnv.cellgrid.TableGrid;

public class ReportProcessor implements ProcessorContext {
    private final static Log log = Log.getLogger(ReportProcessor.class);
    private ChartSheetBuilder chartConverter = new ChartSheetBuilder();
    private boolean deleteRowPending;
    private boolean flagX = false;
    private boolean flagY = false;
    private int levelCount = 0;
    private ErrorHandler errorHandler = new ErrorHandler();
    public DataSourceStack dataSources;
    public int counter = 0;
    private ProcessReport processReport;
    private Document document;
    private DocHeader docHeader;
    private DocBody body;
    public ElementSection currentSection;
    private ElementWorksheet worksheet;
    private Stack<ElementSection> pendingSections = new Stack<ElementSection>();
    private Stack<ElementSection> sectionBackStack = new Stack<ElementSection>();
    public List<List<ImportInfo>> importInfos2 = new ArrayList<>();
    private LinkedList<XmlWriter> elementStack;
    public TagStack tagStack = new TagStack();
    private boolean ignoreFlag = false;

    private static class TableRange {
        private int startIndex = -1;
        private int endIndex = -1;

        /**
         * Both indexes stay -1 when the body has no table.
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
            for (int i = 0; currentTable.getProps().getStyleAt(i) != null; i++) {
                TableStyleProps tbs = currentTable.getProps().getStyleAt(i);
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
            ElementPara beginPara = tagStack.currentState().getPara();
            ElementChar beginChar = tagStack.currentState().getChar();
            ElementTextbox beginTb = (ElementTextbox) tag.getParentOfType(29);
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
                                tableOn = (tbOn.getPrev() instanceof ElementTable) ? (ElementTable) tbOn.getPrev() : (ElementTable) body.getTableAt(tableDepth);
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
                            ElementPara paraOn = (ElementPara) tbOn.getChildren().get(0);
                            ElementPara newPara = paraOn.copy(1, 0);
                            body.addElement(newPara);
                            ElementChar charOn = (ElementChar) paraOn.getChildren().get(0);
                            ElementChar newChar = charOn.copy(1, 0);
                            body.addElement(newChar);

                            // if the tb is in a table
                            if (inTable && tbOn.hasChildOfType(15)) {
                                while (body.getDepth() > 1) // in cases when there are more than one paras and tables after the tb
                                    body.mergeAdjacentTables();
                                tbOn.getChildren().remove(tbOn.getChildOfType(15));
                                // redraw the table
                                copyTableWithHeader(li, tableOn, rowOn, cellOn, tableParaOn, rowIndTableSB);
                            }
                        } else if (body.getTableAt(1) instanceof ElementTable) {
                            ElementTable tableOn = (ElementTable) body.getTableAt(1);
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
                                li = processElement(li, tagStack.currentState().getPara().copy(3, 0),
                                        true);
                                li = processElement(li, tagStack.currentState().getChar().copy(3, 0),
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
                    } else if (newElem.getType() == 17) {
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

                if (itNode.hasNext()) {
                    // When every open section has a backing copy, the pending section is replaced
                    // with a fresh copy before the next item starts.
                    if (docHeader.isPowerPointFormat() && pendingSections.size() > 0 && pendingSections.size() == sectionBackStack.size()) {
                        replaceSection(pendingSections.peek(), sectionBackStack.peek().copy(3, 3));
                        pendingSections.pop();
                    }
                    // Moves the body forward for the next item and repairs the paragraph and char
                    // state skipped at the start.
                    removed = this.body.advanceBody(li);
                    repairSkipped(beginDoc, li, beginPara, beginChar, removed);
                    tagStack.topTag().setPending(true);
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
                        currentTable.getProps().setStyleAt(indexCurrentTableStyle, currentTableStyleOn);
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
                for (int i = 0; body.getCurrentTable().getProps().getStyleAt(i) != null; i++) {
                    TableStyleProps style = body.getCurrentTable().getProps().getStyleAt(i);
                    PointInt startp = style.getStartPoint();
                    PointInt endp = style.getEndPoint();
                    // Styles starting at or below originRow move down by the growth. With
                    // originRow 4 and the new end row 9, each shifts 5 rows.
                    if (startp.getY() >= originRow && currentTableStyleOn != null) {
                        style = style.withPoints(
                                new PointInt(startp.getX(), startp.getY() + currentTableStyleOn.getEndPoint().getY() - originRow),
                                new PointInt(endp.getX(), endp.getY() + currentTableStyleOn.getEndPoint().getY() - originRow));
                        body.getCurrentTable().getProps().setStyleAt(i, style);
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
                        body.addElement(lastRow.copy(1, 0));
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

}
