package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;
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
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.ImportPair;
import net.evsavo.util.StringUtils;
import net.evsavo.util.dataxml.DataWriterElement;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.xsnv.ElementStateStack;
import net.evsavo.xmlreport.xsnv.table.TableCellData;

/**
 * This does the actual work of copying the template to the report.
 */
public class TemplateProcessor implements ProcessContext {

    private static final ClassLogger LOG = ClassLogger.a(TemplateProcessor.class);

    public enum LinkState {
        LINK_NONE, LINK_GOOD, LINK_EMPTY
    }

    public enum RemoveState {
        REMOVE_NADA, REMOVE_NO, REMOVE_YES
    }

    private ProcessReport report;
    private DocIterator currentIterator = null;
    private boolean deleteRowPending;

    private Document document;

    private DocHeader header;

    private DocBody body;

    private int nestingLevel = 0;

    private int lastTagLevel = -1;

    public ElementSection currentSection;

    private ElementWorksheet currentWorksheet;

    private ErrorHandler errorHandler = new ErrorHandler();

    private boolean finishedFlag = false;

    private DocIterator fallbackIterator = null;

    /**
     * Section stack, used when processing the foreach loop.
     */
    private Stack<ElementSection> sectionStack = new Stack<>();

    /**
     * Section stack, used when processing the foreach loop, to remember the sections to return to.
     */
    private Stack<ElementSection> savedSections = new Stack<>();

    /**
     * A list of the import elements that we have encountered.
     */
    public List<List<ImportInfo>> importInfos2 = new ArrayList<>();

    private Set<BaseTag> forEachStartTags = new HashSet<>();

    public DataContext dataContext;

    public ElementStateStack runStack = new ElementStateStack();

    // the output tree populator
    private LinkedList<DataWriterElement> elementStack;

    private boolean endedForEach = false;

    public int expansionCount = 0;

    private static class TableBounds {

    	private int startIndex = -1;
    	private int endIndex = -1;
    	
        public TableBounds(DocBody body) {
            ElementTable table = body.l();
            if (table != null) {
                int level = table.F();
                startIndex = body.k(level);
                endIndex = body.n(level);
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
     * Process a iterator loop.
     */
    @SuppressWarnings({"squid:MethodCyclomaticComplexity"})
    private DocIterator processForEach(DocIterator li, ForEachTag tag) throws TableForEachExpansionHandlerException, TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {

        // Find the table style (conditional format) that covers the cell the forEach starts in.
        ElementTable currentTable = body.l();
        net.evsavo.document.TableStyleProps currentTableStyleOn = null;
        int indexCurrentTableStyle = -1;
        if (currentTable != null) {
            currentTable.a(tag);
            // Styles are scanned until h(i) returns null; when several ranges cover the cell, the
            // last one scanned wins and its index is kept so the updated style can be written back
            // to the same slot.
            for (int i = 0; currentTable.f().h(i) != null; i++) {
                net.evsavo.document.TableStyleProps s = currentTable.f().h(i);
                int row = body.z();
                int cell = body.B();
                net.evsavo.document.PointInt startp = s.n();
                net.evsavo.document.PointInt endp = s.o();
                // Cell is compared as cell + 1 while row is compared as is, so the style's X
                // coordinates are one-based against the zero-based cell index here; a style
                // spanning X 1 to 3 covers cells 0 to 2.
                if (startp.getY() <= row && endp.getY() >= row && startp.getX() <= cell + 1 && s.o().getX() >= cell + 1) {
                    currentTableStyleOn = s;
                    indexCurrentTableStyle = i;
                }
            }
        }
        int originRow = 0, originCell = 0;
        if (currentTableStyleOn != null) {
            // The origin row is the style's end row, not its start row; rows the loop adds are
            // measured from there when styles below are shifted after the loop.
            originRow = currentTableStyleOn != null ? currentTableStyleOn.o().getY() : 0;
            originCell = currentTableStyleOn != null ? currentTableStyleOn.n().getX() : 0;
        }

        if (!tag.isLegacy() && body.t()) {
            this.handleIterator(li);
            ElementTable table = li.s();
            if (table != null || this.finishedFlag) {

                // When the iterator is not inside a table but processing has finished, the table
                // is taken from the fallback iterator instead.
                TableCellData tableData = (table != null) ? new TableCellData(table, tag) : new TableCellData(fallbackIterator.s(), tag);

                // The overlap test uses the table's cell data, so a forEach whose start and end
                // cells pair up inside one table is expanded as a whole table and returns here
                // without opening the iterator below.
                if (hasOverlappingPair(tag, tableData.c)) {
                    li = expandForEachTable(tag, li, tableData, !header.l());
                    return li;
                }
            }
        }

        this.forEachStartTags.add(tag);
        DataSourceIterator itNode = null;
        try {
            itNode = openIterator(tag, dataContext.a(tag.getDataSourceName()), dataContext);
        }
        catch (DataSourceException dse) {
            if (!this.errorHandler.ignore(tag, dse)) {
                LOG.b("processForEach", dse);
                throw dse;
            }
            return advanceTagIteration(itNode, tag, li, false);
        }
        this.errorHandler.check(tag, itNode, dataContext.a(tag.getDatasource()), this.dataContext.b());

        // OK, write out the for loop tag.
        DataWriterElement elemDataXml = createDataElement((BaseTag) tag, (String) null);
        if (elemDataXml != null)
        	elemDataXml.e("count", itNode != null ? Integer.toString(itNode.getCount()) : "0");

        // The forEach tag element itself is removed from the output; the result decides later
        // whether a paragraph and character must be restored at the end.
        boolean removed = body.a(li);

        if (itNode != null && itNode.hasNext()) {
            ElementPara beginPara = runStack.b().e();
            ElementChar beginChar = runStack.b().f();
            ElementTextbox beginTb = (ElementTextbox) tag.getParentOfType(29);
            DocBody beginDoc = body.C();
            boolean atParaStart = body.o() instanceof ElementPara && ((ElementPara) body.o()).G();
            String brk = tag.getAttribute("break");
            // An empty break attribute is treated as no break at all.
            if (brk != null && brk.length() == 0)
                brk = null;
            String restart = (String) tag.getAttributes().get("restart");
            runStack.a(tag, false, restart != null && restart.equals("true"));

            // level at the start has to match the level at the end.
            int levelWhile = tag.getLevel();

            Element nextElem = li.b();
            if (elemDataXml != null)
                elementStack.add(elemDataXml);
            int fei = 0;
            Integer slideBreak = null;
            // A numeric break is a row count per slide only when the document type supports it;
            // slideBreak then replaces the named break, and a value that fails to parse leaves brk
            // as the named break.
            if (!StringUtils.isNullOrEmpty(brk) && document.g().m() && Character.isDigit(brk.charAt(0))) {
                try {
                    slideBreak = Integer.valueOf(brk);
                    brk = null;
                }
                catch (NumberFormatException e1) {
                }
            }

            boolean doSlideBreak = false;
            int rowIndTableSB = 0;
            Deque<ImportPair<CellMergeTracker, ElementTable>> deferredVertMergeInfo = new ArrayDeque<>();

            boolean firstLoop = true;

            while (itNode.hasNext()) {
                DataSourceNode node = (DataSourceNode) itNode.next();
                dataContext.a(node, tag.getDatasource());

                if (slideBreak != null) {
                    // On the first row the textbox or table at level 1 is prepared, and the
                    // table's current row index is kept so later copies can repeat the header rows
                    // above it.
                    if (fei == 0) {
                        if (body.f(1) instanceof ElementTextbox) {
                            ElementTextbox tbOn = (ElementTextbox) body.f(1);
                            tbOn.g(0);
                        }
                        else if (body.g(1)) {
                            body.e(1).a(nestingLevel);
                            rowIndTableSB = body.k(1);
                        }
                    }
                    fei++;
                    // After slideBreak rows a new slide is started and the counter restarts at 1,
                    // so with slideBreak 3 rows 1 to 3 share a slide and row 4 starts the next.
                    if (fei > slideBreak) {
                        fei = 1;
                        doSlideBreak = true;

                        currentSection.c(++nestingLevel);
                    }

                    if (doSlideBreak) {
                        if (body.f(1) instanceof ElementTextbox) {
                            boolean inTable = body.t();
                            ElementTable tableOn = null;
                            ElementRow rowOn = null;
                            ElementCell cellOn = null;
                            ElementPara tableParaOn = null;
                            int tableDepth = inTable ? body.r() : -1;

                            ElementTextbox tbOn = (beginTb != null) ? beginTb : (ElementTextbox) body.f(1);
                            if (inTable) {
                                tableOn = tbOn.getPrev() instanceof ElementTable ? (ElementTable) tbOn.getPrev() : body.e(tableDepth);
                                rowOn = body.j(tableDepth);
                                cellOn = body.m(tableDepth);
                                tableParaOn = (ElementPara) body.o();
                            }

                            // pop back to level 1
                            while (body.d() > 1)
                                body.e();

                            currentSection = new ElementSection(currentSection, true);
                            currentSection.a(1);
                            body.a(currentSection);

                            ElementTextbox newTb = tbOn.a(1, 0);
                            newTb.g(nestingLevel);
                            body.a(newTb);

                            ElementPara paraOn = (ElementPara) tbOn.c().get(0);
                            ElementPara newPara = paraOn.a(1, 0);
                            body.a(newPara);

                            ElementChar charOn = (ElementChar) paraOn.c().get(0);
                            ElementChar newChar = charOn.a(1, 0);
                            body.a(newChar);

                            // Add the table header for the new textbox
                            if (inTable && tbOn.h(15)) {
                                while (body.d() > 1)
                                    body.e();
                                tbOn.c().d(tbOn.i(15));
                                copyTableHeaderAndRow(li, tableOn, rowOn, cellOn, tableParaOn, rowIndTableSB);
                            }
                        }
                        else if (body.e(1) instanceof ElementTable) {
                            ElementTable tableOn = body.e(1);
                            ElementRow rowOn = body.j(1);
                            ElementCell cellOn = body.m(1);
                            ElementPara paraOn = (ElementPara) body.o();

                            // pop back to level 1
                            while (body.d() > 1)
                                body.e();

                            currentSection = new ElementSection(currentSection, true);
                            currentSection.a(1);
                            body.a(currentSection);

                            if (deleteRowPending) {
                                hideRowIfEmpty(rowOn);
                                this.deleteRowPending = false;
                            }

                            removeHiddenRows(tableOn);

                            // A table left with no rows after hidden rows are removed is dropped,
                            // and the nesting level that the break raised is lowered again.
                            if (tableOn.U() == 0) {
                                body.i();
                                currentSection.c(--nestingLevel);
                            }

                            copyTableHeaderAndRow(li, tableOn, rowOn, cellOn, paraOn, rowIndTableSB);
                        }
                        else {
                            DebugSupport.a();
                            LOG.d("Invalid state in slide-breaking ForEachTag.");
                        }
                        doSlideBreak = false;
                    }
                }

                if (brk != null) {
                    // Named breaks are only allowed when the loop is at table depth 1 or less;
                    // deeper nesting raises a tag error.
                    if (li.z() > 1) {
                        DebugSupport.a();
                        throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
                    }
                    else {
                        boolean insBreak = true;
                        boolean isFirstPara = document.i() == 0;

                        // When not in a spreadsheet and either not in a table or at its first
                        // cell, a break is inserted only if the section already has content before
                        // this point; the backward scan stops at a section boundary.
                        if (!header.l() && (!body.q() ||
                                (body.q() && body.z() == 0 && body.B() == 0))) {
                            insBreak = false;
                            ListIterator<Element> liChk = body.a(0).listIterator(body.a(0).size());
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
                            removeHiddenRows(body.l());

                            boolean adjustTable = li.j() > 1;

                            // In a spreadsheet only a sheet break needs the table trimmed; other
                            // breaks there keep the table as it is.
                            if (adjustTable && (header.l()) && !brk.equals("sheet")) {
                                adjustTable = false;
                            }

                            if (adjustTable) {
                                trimToDepth(this.body, li.z() > 0 ? 0 : 1);
                            }

                            if (header.l()) {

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
                                        if (!report.getKeepBlankSheets() && document.k() instanceof ElementWorksheet)
                                            document.l();

                                        currentWorksheet = new ElementWorksheet(currentWorksheet, true);
                                        currentWorksheet.c(name);
                                    }
                                    else {
                                        currentWorksheet = new ElementWorksheet(currentSection, name);
                                    }
                                    li = appendElement(li, currentWorksheet, true);

                                }
                                else {
                                    // Any non-sheet break in a spreadsheet marks the
                                    // second-to-last table row, and only from the second row
                                    // onward, since the first row needs no break before it.
                                    if (!itNode.isFirst()) {
                                        ElementTable table = body.l();
                                        ElementRow row = null;
                                        if (table.U() > 1) {
                                            row = table.g(table.U() - 2);
                                            row.g(1);
                                        }
                                    }
                                }
                            }
                            else if (header.k()) {
                                if (isFirstPara)
                                    ;
                                else {
                                    ElementSection sect = null;
                                    // Section type 1, 2 or 3 is chosen for page, even and odd
                                    // breaks; any other value is an error.
                                    switch (brk) {
                                        case "page":
                                            sect = new ElementSection(currentSection, true);
                                            sect.a(1);
                                            break;
                                        case "even":
                                            sect = new ElementSection(currentSection, true);
                                            sect.a(2);
                                            break;
                                        case "odd":
                                            sect = new ElementSection(currentSection, true);
                                            sect.a(3);
                                            break;
                                        default:
                                            DebugSupport.a();
                                            throw new TagException(10, "Unknown value break='" + brk + "'", tag);
                                    }

                                    // The eight header and footer entries of the new section are
                                    // reset so it does not carry over the previous section's
                                    // settings.
                                    for (int ind = 0; ind < 8; ind++)
                                        sect.o(ind).b(false);

                                    if (isFirstPara) {
                                        body.a(beginPara);
                                    }

                                    if (adjustTable && body.o() != null)
                                        body.e();

                                    body.a(sect);
                                    currentSection = sect;

                                    if (adjustTable) {
                                        // After a break inside a table, a fresh paragraph and
                                        // character copied from the loop start are appended so the
                                        // table can be rebuilt below the break.
                                        li = appendElement(li, runStack.b().e().a(3, 0), true);
                                        li = appendElement(li, runStack.b().f().a(3, 0), true);
                                    }
                                }
                            }

                            // A trailing paragraph is closed off here when the template's next
                            // element is the end of a paragraph, so the loop body does not open a
                            // second one.
                            if (body.b(0) instanceof ElementPara && nextElem instanceof ElementParaEnd) {
                                body.c(0);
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
                                    currentWorksheet.c(name);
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

                DocIterator liSub = li.f();

                // Content controls opened and closed inside the body are counted; a close with
                // none open means the end forEach sits outside the control that holds the start
                // tag.
                while (liSub != null && liSub.hasNext()) {
                    Element newElem = liSub.c();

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
                        if (header.m() && !savedSections.isEmpty() && !savedSections.peek().equals(currentSection)) {
                            replaceSection = isEndTagLeading(currentIterator, endFE);
                        }
                    }

                    liSub = newElem.accept(this, liSub, levelWhile);

                    // a nested non-legacy forEach that is still inside the same table ends this loop
                    if (!this.header.l() && newElem instanceof ForEachTag && !((ForEachTag) newElem).isLegacy() &&
                            li.s() != null && li.s() == liSub.s())
                    {
                        this.dataContext.a();
                        node.close();
                        this.runStack.c();
                        return liSub;
                    }

                    // Vertical merge info is queued once per table; cells are merged only after
                    // all rows exist, because the merge spans rows that are not written yet.
                    if (newElem.getType() == 17 && body.g() instanceof ElementTable) {
                        Object o1 = liSub.I();
                        DebugSupport.a(!(o1 instanceof CellMergeTracker));
                        CellMergeTracker vmi = (CellMergeTracker) o1;
                        ElementTable table = (ElementTable) body.g();
                        if (deferredVertMergeInfo.size() == 0 || deferredVertMergeInfo.peek().c != table)
                            deferredVertMergeInfo.push(new ImportPair<>(vmi, table));
                    }

                    // Once expansion has begun, run formatting differences are applied to each
                    // element, except for characters flagged by a().
                    if (expansionCount > 0) {
                        if (newElem instanceof ElementChar && ((ElementChar) newElem).a())
                            continue;
                        applyExplicitDiff(newElem, body, currentRunState().e(), currentRunState().e());
                    }

                    // Put the section into the correct spot
                    if (header.m() && newElem instanceof ElementSection && ((ElementSection) newElem).f() == 1) {
                        sectionStack.push((ElementSection) newElem);
                        pushNoPop = true;
                    }
                    else if (header.m() && !sectionStack.empty() && !savedSections.empty() && (isClosingCurrentSection(newElem) || !replaceSection)) {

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
                            if (liSub.b() instanceof ElementSectionEnd) {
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
                    if (header.m() && sectionStack.size() > 0 && sectionStack.size() == savedSections.size()) {
                        swapSection(sectionStack.peek(), savedSections.peek().a(3, 3));
                        sectionStack.pop();
                    }

                    // Between rows the iterator is rewound to the loop start; the result again
                    // tracks whether the start paragraph was removed.
                    removed = body.a(li);

                    finishSkippedSection(beginDoc, li, beginPara, beginChar, removed);

                    this.runStack.d().b(true);

                    // copy the attributes of the starting paragraph to the new paragraph
                    if (atParaStart && body.o() instanceof ElementPara && ((ElementPara) body.o()).G()) {
                        if (beginDoc.o() instanceof ElementPara)
                            ((ElementPara) body.o()).a((ElementPara) beginDoc.o(), 47);
                        else
                            AssertException._assert(false);
                    }
                }
                else {
                    savedSections.pop();
                    if (pushNoPop && !sectionStack.empty())
                        sectionStack.pop();
                }

                this.dataContext.a();

                node.close();

                if (cellRange != null) {
                    ElementTable table = body.l();
                    boolean pop = false;
                    // Outside a table the last element is entered as a table for the range
                    // calculation and left again at the end.
                    if (table == null) {
                        body.c(body.g());
                        table = body.l();
                        pop = true;
                    }
                    int level = table.F();
                    int row = body.k(level);
                    int effectiveRow = body.l(level) - 1;
                    int col = body.n(level);
                    boolean addCellRange = false;
                    // The range is only recorded when the loop ended somewhere other than the cell
                    // where its range starts.
                    if (cellRange.a().getX() != col || cellRange.a().getY() != effectiveRow)
                        addCellRange = true;
                    // The end cell is the one before the current position; at column 0 it wraps to
                    // the last cell of the previous row, so a loop ending at row 5 column 0 ends
                    // at row 4's last cell.
                    if (col > 0) {
                        col--;
                    }
                    else if (row > 0) {
                        effectiveRow--;

                        col = body.l().g(effectiveRow).t() - 1;
                    }
                    if (currentTableStyleOn != null) {
                        net.evsavo.document.PointInt pt;
                        // The covering style grows to the right when the loop ended past its
                        // origin column, otherwise it grows down to the last row written.
                        if (originCell < col) {
                            pt = new net.evsavo.document.PointInt(col + 1, currentTableStyleOn.o().getY());
                        }
                        else
                            pt = new net.evsavo.document.PointInt(currentTableStyleOn.o().getX(), effectiveRow);
                        currentTableStyleOn = currentTableStyleOn.a(null, pt);
                        DebugSupport.a();
                        currentTable.f().a(indexCurrentTableStyle, currentTableStyleOn);
                    }
                    if (addCellRange) {
                        if (col < 0)
                            col = 0;
                        cellRange.a(effectiveRow, col);
                        currentWorksheet.a(cellRange);
                    }
                    if (pop)
                        body.e();
                }

            }

            // Merges are done in reverse order of discovery, innermost table first, as the deque
            // is used as a stack.
            while (deferredVertMergeInfo.size() > 0) {
                ImportPair<CellMergeTracker, ElementTable> vmip = deferredVertMergeInfo.pop();
                vmip.b.mergeTableCells(vmip.c);
            }

            // The first entry of the data output stack is never removed here.
            if (elemDataXml != null && elementStack != null && elementStack.size() > 1)
                elementStack.removeLast();

            // shift the table styles below the loop by the rows the loop added
            if (body.k() != null) {
                for (int i = 0; body.k().f().h(i) != null; i++) {
                    net.evsavo.document.TableStyleProps s = body.k().f().h(i);
                    net.evsavo.document.PointInt startp = s.n();
                    net.evsavo.document.PointInt endp = s.o();
                    // Styles at or below the origin row are moved down by the rows the loop added,
                    // which is zero when no covering style was found or grown.
                    if (startp.getY() >= originRow) {
                        if (currentTableStyleOn != null) {
                            s = s.a(
                                    new net.evsavo.document.PointInt(startp.getX(), startp.getY() + currentTableStyleOn.o().getY() - originRow),
                                    new net.evsavo.document.PointInt(endp.getX(), endp.getY() + currentTableStyleOn.o().getY() - originRow));
                            body.k().f().a(i, s);
                        }
                    }
                }
            }

            this.runStack.c();
            beginDoc.D();

            // move to the matching end forEach tag
            while (li.hasNext()) {
                Element tst = li.c();
                this.handleElementType(tst, li);
                BaseTag xmlTag = (tst instanceof BaseTag) ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).j();
                if (xmlTag != null && EndForEachTag.isEndForEachTag(xmlTag.getXmlType()) && xmlTag.getLevel() == levelWhile) {
                    // When the end tag sits deeper than the output body, a table is reopened so
                    // the end tag is matched at the same depth: a table flagged by av() is
                    // replaced by a copy and the end tag's row is used, otherwise the last output
                    // row is reused.
                    if (li.j() > body.d() && body.g() instanceof ElementTable) {
                        ElementTable lastTable = (ElementTable) body.g();
                        ElementRow lastRow;
                        if (((ElementTable) body.g()).av()) {
                            ElementTable replacementTable = lastTable.a(1, 0);
                            body.i();
                            body.a((Element) replacementTable);
                            lastRow = (ElementRow) xmlTag.getParentOfType(16);
                        }
                        else {
                            body.c(lastTable);
                            body.a(lastTable.U() - 1, li.H());
                            lastRow = lastTable.W();
                        }
                        body.a(lastRow.a(1, 0));
                        for (int i = 0; i < lastRow.t(); i++) {
                            ElementCell cell = lastRow.c(i).a(1, 0);
                            body.a(cell);
                        }
                        body.a(beginPara.a(1, 0));
                        body.a(beginChar.a(1, 0));
                        DebugSupport.a(li.j() != body.d());
                    }
                    body.a(li);
                    closeIterator(itNode);
                    // When the start paragraph was removed and nothing is open at the end, a new
                    // paragraph and character copied from the start are added so later content has
                    // somewhere to go.
                    if ((removed) && li.j() > body.d() && li.J() != null &&
                            body.o() == null && beginPara != null && beginChar != null) {
                        body.a(beginPara.a(1, 0));
                        body.a(beginChar.a(1, 0));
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
            Element elem = li.c();
            if (elem instanceof ElementPara) {
                // Empty paragraphs before the end tag's paragraph are skipped; any other paragraph
                // before it means the end tag does not lead.
                if (endFE.getParentOfType(6).equals(elem)) {
                    for (Iterator iterator = ((ElementPara) endFE.getParentOfType(6)).c().iterator(); iterator.hasNext();) {
                        Element child = (Element) iterator.next();
                        if (child instanceof ElementChar)
                            continue;
                        else
                            return (child instanceof EndForEachTag && child.equals(endFE)) ? true : false;
                    }
                }
                else {
                    if (((ElementPara) elem).G())
                        continue;
                    else
                        return false;
                }
            }
        }
        return false;
    }
}
