/*
 * Checks, only in debug mode, that a document's element tree is consistent, throwing
 * IllegalArgumentException at the first broken rule. assertDocument checks that the header's
 * default char props, para props, styles, section page headers and footnotes point back to it. It
 * then walks the whole tree through assertIterator and finally checks that page-break partners sit
 * next to each other in the top-level body. assertBody runs only the tree walk over a standalone
 * body with no header, so checks that need format or list data are skipped. assertIterator checks
 * that each element's parent lists it and that page-break links are mutual, then applies rules
 * specific to each element type; isSimpleBody supports its cell-merge check.
 */
package net.evsavo.document;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.field.ElementFieldTag;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementFootnotesDoc;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugException2;

/**
 * Functional Word document hierarchy.
 */
public class AssertDocBody {
    /**
     * Runs the full set of checks: header back-links first, then the tree walk, then page-break
     * placement. Each check throws IllegalArgumentException on the first mismatch it finds.
     */
    public static void assertDocument(Document doc) {
        // Outside debug mode nothing is checked, so a broken tree passes silently.
        if (!DebugException2.isDebugMode())
            return;

        DocHeader hdr = doc.getHeader();
        // Header back-links are compared by identity, so a header copy with equal contents still
        // fails.
        if (hdr.getDefaultChar().getDocHeader() != hdr)
            throw new IllegalArgumentException("Document.DocHeader.getCharProps().getDocHeader() != Document.getDocHeader()");
        // This compares against a second doc.getHeader() call rather than hdr.
        if (hdr.getParaProps().getDocHeader() != doc.getHeader())
            throw new IllegalArgumentException("Document.DocHeader.getParaProps().getDocHeader() != Document.getDocHeader()");

        // The index in each message is the style's position in getSortedStyles order, not a style
        // identifier.
        int indexPara = 0;
        for (ParaStyle styleOn : hdr.getSortedStyles()) {
            if (styleOn.getHeader() != hdr)
                throw new IllegalArgumentException("Document.DocHeader.ParaStyle[" + indexPara + "].getHdr() != Document.DocHeader");
            // Each style must own both its paragraph props and its character props, checked by
            // identity.
            if (styleOn.getParaProps().getPropParent() != styleOn)
                throw new IllegalArgumentException("Document.DocHeader.ParaStyle[" + indexPara + "].getParaProps().getPropParent() != styleOn");
            if (styleOn.getCharProps().getPropParent() != styleOn)
                throw new IllegalArgumentException("Document.DocHeader.ParaStyle[" + indexPara + "].getRunProps().getPropParent() != styleOn");
            indexPara++;
        }

        // Page headers of the header's section must point back to that same section object.
        for (PageHeader pageHeader : hdr.getSection().getHeaders()) {
            if (pageHeader.getParent() != hdr.getSection())
                throw new IllegalArgumentException("pageHeader.getParent() != hdr.getSection()");
        }

        // Footnote entries come back as Object and are cast. A non-footnote entry raises
        // ClassCastException rather than IllegalArgumentException.
        for (final Object value : hdr.getFootnotes()) {
            final ElementFootnote footnote = (ElementFootnote) value;
            if (footnote.findDocHeader() != hdr)
                throw new IllegalArgumentException("footnote has DocHeader is not the owning DocHeader.");
        }

        // Tree and parent checks run before the page-break position checks below. Those rely on
        // getBefore and getAfter already being mutually linked.
        assertIterator(new DocIterator(doc), doc.getHeader());

        // Only top-level body elements are scanned here, so page breaks inside nested bodies are
        // not position-checked. Their before and after links are still checked for mutuality
        // during the tree walk.
        for (final ListIterator<Element> li = doc.getBody().listIterator(); li.hasNext();) {
            final Element element = li.next();
            if (!(element instanceof IElementPageBreak))
                continue;

            // Example: with body [X, Break, P] and P at index 2, the scan starts at 1, skips the
            // break, stops at 0 and compares body[0] with getBefore.
            IElementPageBreak elemPb = (IElementPageBreak) element;
            if (elemPb.getBefore() != null) {
                // previousIndex is the current element, so the scan starts one before it. Breaks
                // and footnote blocks between a page break and its partner are skipped.
                int index = li.previousIndex() - 1;   // li.previousIndex() is the element we're on
                // The loop stops at index 0 without testing body[0] for being a break. A partner
                // at body[0] is still compared by reference id.
                while (index > 0) {
                    Element elemOn = doc.getBody().get(index);
                    if (!(elemOn instanceof ElementBreak) && !(elemOn instanceof ElementFootnoteBlock))
                        break;
                    index--;
                }
                // index is below zero only when the page break itself is body[0]. Its start of -1
                // skips the loop, and the case counts as a missing partner.
                if (index < 0 || doc.getBody().get(index).getReferenceId() != elemPb.getBefore().getReferenceId())
                    throw new IllegalArgumentException("getPreviousPage() element is not at body[-2]");
            }

            if (elemPb.getAfter() != null) {
                // nextIndex is already one past the current element. Running off the end of the
                // body counts as a missing partner.
                int index = li.nextIndex();
                // Example: with the current element at 3, the scan starts at 4; a footnote block
                // there is skipped and body[5] is compared with getAfter.
                while (index < doc.getBody().size()) {
                    Element elemOn = doc.getBody().get(index);
                    if (!(elemOn instanceof ElementBreak) && !(elemOn instanceof ElementFootnoteBlock))
                        break;
                    index++;
                }
                if (index >= doc.getBody().size() || doc.getBody().get(index).getReferenceId() != elemPb.getAfter().getReferenceId())
                    throw new IllegalArgumentException("getNextPage() element is not at body[+2]");
            }
        }   // for element
    }   // assertDocument

    /**
     * Walks a body that has no owning document, so the header back-link and page-break placement
     * checks do not run.
     */
    public static void assertBody(ListBody body) {
        if (!DebugException2.isDebugMode())
            return;

        assertIterator(new DocIterator(body), null);
    }   // assertBody

    /**
     * Walks every element and checks that its parent really lists it. A null header turns off the
     * checks that need document format or list data.
     */
    private static void assertIterator(DocIterator docIterator, DocHeader header) {
        // advance moves to and returns the next element in the nested walk. peek, used for breaks,
        // looks ahead without moving.
        for (; docIterator.hasNext(); ) {
            final Element element = docIterator.advance();
            // These types have no parent entry in a body list, so the ownership check skips them.
            if (!(element instanceof Document) && !(element instanceof ElementPsuedoEnd) && !(element instanceof ElementHeader) && !(element instanceof ElementHeaderEnd)
                    && !(element instanceof ElementFootnotesDoc) && !(element instanceof ElementFootnote)) {
                // A null parent is reported before any lookup is tried.
                if (element.getParent() == null)
                    throw new IllegalArgumentException("element.parent = null");
                Element parent = element.getParent();
                // Rows live in the table's row list and cells in the row's cell list, not in a
                // ListBody. Those are searched instead.
                if (element instanceof ElementRow && parent instanceof ElementTable) {
                    boolean foundIt = false;
                    for (Iterator it = ((ElementTable) parent).rowIterator(); it.hasNext(); ) {
                        Element elemCheck = (Element) it.next();
                        // Matching is by reference id, not identity, so a copy with the same id
                        // also passes.
                        if (elemCheck.getReferenceId() == element.getReferenceId()) {
                            foundIt = true;
                            break;
                        }
                    }
                    if (!foundIt)
                        throw new IllegalArgumentException("element.parent = " + element.getParent().getReferenceId() + ", parent.body = " + parent.getReferenceId());
                } else if (element instanceof ElementCell && parent instanceof ElementRow) {
                    boolean foundIt = false;
                    for (Iterator it = ((ElementRow) parent).cellListIterator(); it.hasNext(); ) {
                        Element elemCheck = (Element) it.next();
                        if (elemCheck.getReferenceId() == element.getReferenceId()) {
                            foundIt = true;
                            break;
                        }
                    }
                    if (!foundIt)
                        throw new IllegalArgumentException("element.parent = " + element.getParent().getReferenceId() + ", parent.body = " + parent.getReferenceId());
                } else {
                    // Parent kinds are tried in this order. A parent matching none of them is
                    // reported as having no body.
                    ListBody body = parent instanceof Document ? ((Document) parent).getBody()
                            : parent instanceof IElementBody ? ((IElementBody) parent).getListBody()
                            : parent instanceof PageHeader ? ((PageHeader) parent).getBody()
                            : parent instanceof ElementCell ? ((ElementCell) parent).getBody()
                            : null;
                    if (body == null)
                        throw new IllegalArgumentException("element.parent has no body");
                    boolean foundIt = false;
                    // Each element scans its parent's whole body, so a body of n children costs
                    // about n squared comparisons in a full walk.
                    for (Iterator iterator = body.iterator(); iterator.hasNext(); ) {
                        Element elemCheck = (Element) iterator.next();
                        if (elemCheck.getReferenceId() == element.getReferenceId()) {
                            foundIt = true;
                            break;
                        }
                    }
                    // parent was already dereferenced above, so this branch runs only on code
                    // paths where it is never reached.
                    if (parent == null) {
                        parent = element.getParentOfType(Element.TYPE_DOCUMENT);
                    }
                    if (!foundIt)
                        throw new IllegalArgumentException("element.parent = " + element.getParent().getReferenceId() + ", parent.body = " + parent.getReferenceId());
                }
            }

            // Page-break links must be mutual by identity, and each partner must itself be a page
            // break.
            if (element instanceof IElementPageBreak) {
                IElementPageBreak elemPb = (IElementPageBreak) element;
                if (elemPb.getBefore() != null &&
                        (!(elemPb.getBefore() instanceof IElementPageBreak) || ((IElementPageBreak) elemPb.getBefore()).getAfter() != element))
                    throw new IllegalArgumentException("getPreviousPage().getNextPage() does not point to element");
                if (elemPb.getAfter() != null &&
                        (!(elemPb.getAfter() instanceof IElementPageBreak) || ((IElementPageBreak) elemPb.getAfter()).getBefore() != element))
                    throw new IllegalArgumentException("getNextPage().getPreviousPage() does not point to element");
            }

            // The case labels are raw element type codes. Each one casts to the matching element
            // class, so a code and its class must stay paired.
            switch (element.getType()) {
                // Only the element right after this break is compared; peek does not consume it.
                case Element.TYPE_BREAK:
                    final Element elemNext = docIterator.peek();
                    if (!(elemNext instanceof ElementBreak))
                        break;
                    // Example: types 2 then 1 throw, 1 then 1 pass because neither is 2, and any
                    // pair with a type outside 1 and 2 passes.
                    final int typeOn = ((ElementBreak) element).getBreakType();
                    final int typePeek = ((ElementBreak) elemNext).getBreakType();
                    // break types 1 and 2; at least one of the pair must be type 2
                    if ((typeOn == 2 || typePeek == 2)
                            && (typeOn == 1 || typeOn == 2)
                            && (typePeek == 1 || typePeek == 2))
                        throw new IllegalArgumentException("two page breaks in a row");
                    break;
                case Element.TYPE_CELL:
                    final ElementCell cell = (ElementCell) element;
                    // Each cell's props must point back to the cell, matched by reference id.
                    if (cell.getProps().getElementCell().getReferenceId() != cell.getReferenceId())
                        throw new IllegalArgumentException("cell.getProps().getCell() != cell");
                    // A defined width of type 'u' is rejected in every format, even when no header
                    // is given.
                    if (cell.getProps().widthSpec.isDefined() && cell.getProps().widthSpec.getType() == 'u')
                        throw new IllegalArgumentException("TYPE_USE_CELL width cell");
                    // Format 3 skips the negative-width test. Widths of type 'a' are also exempt.
                    if (header != null && header.getFormat() != 3 && cell.getProps().widthSpec.isDefined() && cell.getProps().widthSpec.getType() != 'a' &&
                            cell.getProps().widthSpec.getWidth() < 0)
                        throw new IllegalArgumentException("0 width cell at row " + docIterator.currentRowIndex() + ", col " + docIterator.currentCellIndex());
                    // A vertically merged cell must hold only an empty-style body and a span of 0.
                    // Its merge parent must appear in an earlier row of the same table.
                    if (cell.getVertMergeParent() != null) {
                        // A mergee's body must contain only mark ends and at most one paragraph
                        // holding a char followed by a drawing.
                        if (!isSimpleBody(cell.getBody()))
                            throw new IllegalArgumentException("vert-mergee cell with body");
                        // The span count belongs to the merge start, so a mergee must carry 0.
                        if (cell.getVertMergeSpan() != 0)
                            throw new IllegalArgumentException("vert-mergee cell with numMerged > 0");
                        boolean parentInTable = false;
                        // Only rows above the current row are searched, so a parent in the same
                        // row or below fails.
                        for (int rowOn = 0; rowOn < docIterator.currentRowIndex(); rowOn++) {
                            // findCellIndex returns -1 when the row does not hold the parent cell,
                            // so any other value means it was found.
                            final ElementRow row = docIterator.currentTable().getRow(rowOn);
                            if (row.findCellIndex(cell.getVertMergeParent()) != -1) {
                                parentInTable = true;
                                break;
                            }
                        }
                        if (!parentInTable)
                            throw new IllegalArgumentException("vert-mergee cell's parent not in table");
                    }
                    // A cell marked as the last of a vertical merge must still name its merge
                    // parent.
                    if (cell.isVertMergeLast() && cell.getVertMergeParent() == null)
                        throw new IllegalArgumentException("vert-mergee cell with null VertMergeParent");
                    // Vertical-merge page links on cells must be mutual, in the same way as
                    // page-break links.
                    if (cell.getVertMergePrevPage() != null && cell.getVertMergePrevPage().getVertMergeNextPage() != element)
                        throw new IllegalArgumentException("getVertMergePrevPage() does not point to element");
                    if (cell.getVertMergeNextPage() != null && cell.getVertMergeNextPage().getVertMergePrevPage() != element)
                        throw new IllegalArgumentException("getVertMergeNextPage() does not point to element");
                    break;
                case Element.TYPE_CHAR:
                    // getCurrentPara comes from the walk, so a char placed directly in a cell or
                    // section body fails.
                    if (docIterator.getCurrentPara() == null)
                        throw new IllegalArgumentException("ElementChar not inside para body");
                    final ElementChar chr = (ElementChar) element;
                    // Only negative font sizes are rejected; a size of zero passes.
                    if (chr.getEffectiveFontSize() < 0)
                        throw new IllegalArgumentException("FontSize=" + chr.getEffectiveFontSize());
                    if (chr.getEffectiveFontSizeCs() < 0)
                        throw new IllegalArgumentException("FontSizeCs=" + chr.getEffectiveFontSizeCs());
                    break;
                case Element.TYPE_PARA:
                    // For a body of two or more elements, the start check passes when the first
                    // element is a char, field tag, end-of-line or content control, or when the
                    // second is a char. For example [drawing, char] passes and [drawing, eoln]
                    // fails. A one-element body must be a char, and an empty body passes.
                    final ElementPara para = (ElementPara) element;
                    // The props back-link is checked here by reference id and again below by
                    // identity, so both must hold.
                    if (para.getParaProps().getParent().getReferenceId() != para.getReferenceId())
                        throw new IllegalArgumentException("para.getProps().getParent() != para");
                    // A paragraph body must start with a char. It may instead start with a field
                    // tag, end-of-line or content control when the second element is a char.
                    if (para.getListBody().size() != 0 && !(para.getListBody().getFirst() instanceof ElementChar) && (para.getListBody().size() == 1
                            || !(para.getListBody().getFirst() instanceof ElementFieldTag) && !(para.getListBody().getFirst() instanceof ElementEoln) && !(para.getListBody().getFirst() instanceof ElementContentControl) && !(para.getListBody().get(1) instanceof ElementChar)))
                        throw new IllegalArgumentException("ElementPara body does not start with an ElementChar");
                    // Only direct children are scanned; paragraphs deeper inside nested elements
                    // are not caught here.
                    for (Iterator iterator = para.getListBody().iterator(); iterator.hasNext(); ) {
                        Element elem = (Element) iterator.next();
                        if (elem instanceof ElementPara)
                            throw new IllegalArgumentException("ElementPara body has an ElementPara in it.");
                    }
                    // The list check needs a header, so assertBody skips it. A list index that
                    // resolves to no sublist fails.
                    if (header != null && para.getParaProps().hasListIndex()) {
                        final ParaSubList sublist = para.getParaProps().getParaSubList();
                        if (sublist == null)
                            throw new IllegalArgumentException("para uses nonexistent sublist. listIndex=" + para.getParaProps().getListIndex().getIndex());
                    }
                    if (para.getParaProps().getParent() != para)
                        throw new IllegalArgumentException("para.getProps().getParent() != para");
                    // The tab list is computed with no section, and its parent must be this
                    // paragraph's props.
                    if (para.getParaProps().getCalculatedTabList((ElementSection) null) != null && para.getParaProps().getCalculatedTabList((ElementSection) null).getParent() != para.getParaProps())
                        throw new IllegalArgumentException("para.getProps().getCalculatedTabList().getParent() != para.getProps()");
                    break;
                case Element.TYPE_ROW:
                    final ElementRow row = (ElementRow) element;
                    // Each row's props must point back to the row, matched by reference id.
                    if (row.getRowProps().getElementRow().getReferenceId() != row.getReferenceId())
                        throw new IllegalArgumentException("row.getProps().getRow() != row");
                    break;
                case Element.TYPE_TABLE:
                    final ElementTable table = (ElementTable) element;
                    if (table.getProps().getElementTable().getReferenceId() != table.getReferenceId())
                        throw new IllegalArgumentException("table.getProps().getTable() != table");
                    // Excel-format documents may have empty tables and rows. Otherwise only the
                    // last row is tested for having no cells.
                    if (table.getRowCount() == 0 && header != null && !header.isExcelFormat())
                        throw new IllegalArgumentException("empty table");
                    if (table.getRowCount() != 0 && table.getLastRow().getCellCount() == 0 && header != null && !header.isExcelFormat())
                        throw new IllegalArgumentException("empty rows");
                    // Merge starts are recorded in row order, so a mergee must come after its
                    // start cell in the walk.
                    final Map<ElementCell, ElementCell> vertCells = new HashMap<ElementCell, ElementCell>();
                    // Each row must report its own position as its index, starting at 0.
                    for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
                        final ElementRow elemRow = table.getRow(rowOn);
                        if (elemRow.getIndex() != rowOn)
                            throw new IllegalArgumentException("row[" + rowOn + "].getRowIndex() = " + elemRow.getIndex());
                        // Column indexes must grow by each cell's column span, starting from the
                        // row's start column. For example, start 0 with spans 2 and 1 gives
                        // columns 0 and 2.
                        int columnIndex = elemRow.getRowProps().getGridBefore();
                        for (int cellOn = 0; cellOn < elemRow.getCellCount(); cellOn++) {
                            final ElementCell rowCell = elemRow.getCell(cellOn);
                            if (rowCell.getColumnIndex() != columnIndex)
                                throw new IllegalArgumentException("cell[" + rowOn + "," + cellOn + "].getColumnIndex() = " + rowCell.getColumnIndex());
                            // The parent must already be recorded as a merge start, either in an
                            // earlier row or earlier in the same row. The cell check during the
                            // walk only accepts earlier rows.
                            if (rowCell.getVertMergeParent() != null && !vertCells.containsKey(rowCell.getVertMergeParent()))
                                throw new IllegalArgumentException("cell's vert parent not in the table - mergee at " + rowOn + "," + cellOn);
                            if (rowCell.isVertMergeStart())
                                vertCells.put(rowCell, rowCell);
                            // Besides being recorded, the parent must be flagged both as merged
                            // and as a merge start.
                            if (rowCell.getVertMergeParent() != null && (!rowCell.getVertMergeParent().isMerged() || !rowCell.getVertMergeParent().isVertMergeStart())) {
                                DebugException2.breakIfDebug();
                                throw new IllegalArgumentException("cell [" + rowOn + "," + cellOn + " is a mergee at but it's parent is not marked merge start");
                            }
                            // Example: a row with grid-before 1 and spans 2 and 3 expects its
                            // cells at columns 1 and 3.
                            columnIndex += rowCell.getColSpan();
                        }
                    }
                    break;
                case Element.TYPE_WORKSHEET:
                    // A worksheet is allowed at depth 2 or less; anything deeper counts as a
                    // sub-body.
                    if (docIterator.depth() > 2)
                        throw new IllegalArgumentException("ElementWorksheet inside sub-body");
                    break;
                case Element.TYPE_TEXTBOX:
                    int num = 0;
                    ElementTextbox textbox = (ElementTextbox) element;
                    // Link chains longer than about 21 steps are reported as circular. A long
                    // legitimate chain would be rejected the same way.
                    while (textbox.getPrevTextbox() != null) {
                        textbox = textbox.getPrevTextbox();
                        // The post-increment compares the old count, so steps 1 to 21 pass and the
                        // 22nd step throws.
                        if (num++ > 20)
                            throw new IllegalArgumentException("ElementTextbox.linkPrevTextbox circular links");
                    }
                    num = 0;
                    textbox = (ElementTextbox) element;
                    while (textbox.getNextTextbox() != null) {
                        textbox = textbox.getNextTextbox();
                        if (num++ > 20)
                            throw new IllegalArgumentException("ElementTextbox.linkNextTextbox circular links");
                    }
                    break;
                case Element.TYPE_SECTION:
                    final ElementSection section = (ElementSection) element;
                    // A section is allowed one level deeper when the current section index is not
                    // -1.
                    final int minDepth = docIterator.topIterator().getSectionIndex() == -1 ? 1 : 2;
                    // Example: when the section index is -1, a section at depth 2 throws;
                    // otherwise depth 2 passes and depth 3 throws.
                    if (docIterator.depth() > minDepth)
                        throw new IllegalArgumentException("ElementSection inside sub-body");
                    // A section found in the body must own its page headers, like the header's
                    // section checked in assertDocument.
                    for (PageHeader hdr : section.getHeaders()) {
                        if (hdr.getParent() != section)
                            throw new IllegalArgumentException("hdr.getParent() != section");
                    }
                    break;
            } // switch
        }
    } // assertIterator()

    /** A body that holds nothing but mark ends and a single paragraph of one char followed by a type 46 element. */
    private static boolean isSimpleBody(ListBody body) {
        // A second paragraph fails because the first one sets this flag. An empty body, or one
        // holding only mark ends, returns true.
        boolean alreadyHitPara = false;
        for (Iterator iterator = body.iterator(); iterator.hasNext(); ) {
            Element element = (Element) iterator.next();
            if (element instanceof ElementMarkEnd)
                continue;
            if (!alreadyHitPara && element instanceof ElementPara) {
                alreadyHitPara = true;
                final ListBody paraBody = ((ElementPara) element).getListBody();
                // The paragraph body must be exactly two elements, a char followed by a drawing.
                // Any other paragraph falls through to return false.
                if (paraBody.size() == 2 && paraBody.get(0).getType() == Element.TYPE_CHAR && paraBody.get(1).getType() == Element.TYPE_DRAWING)
                    continue;
            }
            return false;
        }
        return true;
    }
}
