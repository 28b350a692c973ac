/*
 * Prepares a parsed document for output in two passes. The constructor clears the in-use flags of
 * every font, style, list index, list and sub list, then re-marks a fixed set of defaults. visit()
 * is then called once per element in iterator order: it marks the formats each element references,
 * merges adjacent character runs and text elements, drops some elements, and records sections and
 * block elements. close() must run after the last visit, because it relies on those marks and
 * collections: it moves bookmarks at table edges into neighbouring paragraphs, optionally deletes
 * unmarked formats, chains section headers and renumbers z levels. process() runs the whole
 * sequence.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;

/**
 * Walks a document, marking the fonts, styles and lists in use and merging or removing elements
 * as it goes. A final pass in close() removes unused formats and assigns z levels.
 */
public class RelateNodeVisitor {

    /**
     * Header whose fonts, styles and lists get their in-use flags set by this visitor and, in
     * close(), are pruned by those flags.
     */
    private DocHeader docHeader;

    /**
     * all the block elements (mainly just timages) in the document, so we can reassign z levels
     * to put each at a distinct level.
     */
    private ArrayList<Element> blockElements;

    /**
     * All the sections and worksheets in the document.
     */
    private ArrayList<ElementSection> sections;

    /**
     * The section currently being visited.
     */
    private ElementSection currentSection;

    /**
     * true if we should remove styles, lists and fonts no longer used
     */
    private boolean removeUnusedFormats;

    /**
     * When true some element types are removed while visiting.
     */
    private boolean crossOpenXml;

    /**
     * When elements share vertical merges they will reference a central cell. We must track all of these
     * so that the cells that reference the central cell can match up with cell property details. The
     * central cell must store its ElementCell and have a unique ID (such as the reference ID).
     */
    private Map<Integer, ElementCell> cellsById;

    /**
     * The bookmarks we have to move.
     */
    private List<PendingMark> pendingMarks = new ArrayList<RelateNodeVisitor.PendingMark>();

    private static Log log = Log.getLogger(RelateNodeVisitor.class);

    /**
     * Every flag is cleared before anything is marked, so only what this constructor and the later
     * visits mark survives removal in close(). The header's own section goes into sections first,
     * so that list is never empty even if the body holds no section element.
     */
    public RelateNodeVisitor(DocHeader header, boolean removeUnusedFormats, boolean setCellProps, boolean crossOpenXml) {
        this.removeUnusedFormats = removeUnusedFormats;
        this.crossOpenXml = crossOpenXml;
        cellsById = new HashMap<Integer, ElementCell>();
        blockElements = new ArrayList<Element>();
        sections = new ArrayList<ElementSection>();
        docHeader = header;
        // Starts as the header's section and is replaced at each section element; the column-break
        // check in visit() reads whichever section was seen last.
        currentSection = docHeader.getSection();
        sections.add(currentSection);

        // start off indicating that nothing is in use.
        Iterator iter = docHeader.getFonts().iterator();
        while (iter.hasNext()) {
            FontAttributes font = (FontAttributes) iter.next();
            font.setRegularInUse(false);
            font.setBoldInUse(false);
            font.setItalicInUse(false);
            font.setBoldItalicInUse(false);
        }
        Iterator iter1 = docHeader.getSortedStyles().iterator();
        while (iter1.hasNext()) {
            ParaStyle sty = (ParaStyle) iter1.next();
            sty.setInUse(false);
        }
        Iterator iter2 = docHeader.getSortedParaListIndexes().iterator();
        while (iter2.hasNext()) {
            ParaListIndex list = (ParaListIndex) iter2.next();
            list.setInUse(false);
        }
        Iterator iter3 = docHeader.getSortedParaLists().iterator();
        while (iter3.hasNext()) {
            ParaList list = (ParaList) iter3.next();
            list.setInUse(false);
            Iterator it = list.getSubLists().iterator();
            while (it.hasNext()) {
                ParaSubList sub = (ParaSubList) it.next();
                sub.setInUse(false);
            }
        }

        // Font index 0 is kept whether or not any run uses it.
        FontAttributes fnt = docHeader.getFontByIndex(0);
        if (fnt != null)
            fnt.setRegularInUse(true);

        // The default character font of each of regions 0 to 3 is kept even if no run names it.
        markRegionFont(0);
        markRegionFont(2);
        markRegionFont(3);
        markRegionFont(1);

        // Style index 0 is marked directly; the loop below marks it again along with a fixed set
        // of display names, so these styles survive removal even when unused.
        ParaStyle sty = docHeader.findStyleByIndex(0);
        if (sty != null)
            sty.setInUse(true);

        Iterator iter4 = docHeader.getSortedStyles().iterator();
        while (iter4.hasNext()) {
            sty = (ParaStyle) iter4.next();
            if (sty.getIndex() == 0 || sty.getDisplayName().equals("Normal") || sty.getDisplayName().equals("Default Paragraph Font")
                    || sty.getDisplayName().equals("Normal Table") || sty.getDisplayName().equals("No List")
                    || sty.getDisplayName().equals("Hyperlink"))
                sty.setInUse(true);
        }
    }

    /**
     * Marks the default character font of the given region as in use.
     *
     * @param region
     */
    private void markRegionFont(int region) {
        // Marks only a font already in the header; unlike markCharFormats, a name with no font
        // entry is skipped rather than created.
        FontAttributes font = docHeader.findFontByName(docHeader.getDefaultChar().fontNameForRegion(region));
        if (font != null)
            font.setRegularInUse(true);
    }

    /**
     * Visits one element, marking the formats it uses and merging or removing it where needed.
     *
     * @param docIterator
     * @param elem
     * @throws TagException
     */
    public void visit(DocIterator docIterator, Element elem) throws TagException {
        // Elements removed here go through docIterator.remove(), so the iterator passed in must be
        // positioned on elem. Formats are marked before any merge or removal, so fonts of a run
        // that is merged away still count as used.
        switch (elem.getType()) {
            case Element.TYPE_BREAK: // break
                // A break of type 6 is removed when the most recently visited section is not
                // multi-column; worksheets do not change currentSection.
                if ((((ElementBreak) elem).getBreakType() == 6) && (!currentSection.getColumns().isMultiColumn()))
                    docIterator.remove();
                break;

            case Element.TYPE_CELL: { // cell
                ElementCell cell = (ElementCell) elem;
                // Both flags are cleared here and set again for the row's first and last cell when
                // the row end element is visited.
                cell.setFirstCell(false);
                cell.setLastCell(false);
                // Merge-start cells are registered by reference id, and each dependent cell's
                // parent is replaced with the registered cell of the same id. This relies on the
                // start cell being visited first; Map.get returns null for an id not yet
                // registered.
                if (cell.isVertMergeStart())
                    cellsById.put(elem.getReferenceId(), cell);
                if (cell.hasVertMergeParent()) {
                    ElementCell parent = cellsById.get(cell.getVertMergeParent().getReferenceId());
                    cell.setVertMergeParent(parent);
                }
                elem = cell;
                break;
            }

            case Element.TYPE_CHAR: // character run
                ElementChar chr = (ElementChar) elem;
                // Each of the four regions' fonts is marked, and a font name missing from the
                // header gets a new entry.
                markCharFormats(0, chr);
                markCharFormats(1, chr);
                markCharFormats(3, chr);
                markCharFormats(2, chr);
                if (chr.getStyle() != null)
                    markStyle(chr.getStyle());
                // When the previous sibling is also a run, it takes this run through copyFrom and
                // this run is removed, so a chain of adjacent runs ends up as the first run of the
                // chain.
                Element prevChar = elem.getPrev();
                if (!(prevChar instanceof ElementChar))
                    break;
                ((ElementChar) prevChar).copyFrom((ElementChar) elem);
                docIterator.remove();
                break;

            case Element.TYPE_FIELD: // field
                // A TOC field marks the TOC styles for levels 1 through 9, and an index field the
                // index styles, even though no paragraph uses them yet; a level with no style is
                // skipped.
                if (elem instanceof ElementFieldTOC)
                    for (int lvl = 1; lvl <= 9; lvl++) {
                        ParaStyle tocStyle = docHeader.getTocStyle(lvl);
                        if (tocStyle != null)
                            tocStyle.setInUse(true);
                    }
                if (elem instanceof ElementFieldIndex)
                    for (int lvl = 1; lvl <= 9; lvl++) {
                        ParaStyle indexStyle = docHeader.getIndexStyle(lvl);
                        if (indexStyle != null)
                            indexStyle.setInUse(true);
                    }
                break;

            case Element.TYPE_PICT: // picture
                ((ElementPict) elem).setHdr(docHeader);
                blockElements.add(elem);
                break;

            case Element.TYPE_TABLE: // table
                // A table keeps its style, named by the parent name of its properties.
                if (((ElementTable) elem).getProps().getParentName() != null)
                    markStyle(((ElementTable) elem).getProps().getParentName());
                break;

            // Text boxes, charts, shapes and group shapes are also collected for z renumbering.
            case Element.TYPE_TEXTBOX:
                blockElements.add(elem);
                break;

            case Element.TYPE_CHART:
            case Element.TYPE_SHAPE:
            case Element.TYPE_GROUP_SHAPE:
                blockElements.add(elem);
                break;

            case Element.TYPE_PARA: // paragraph
                ListBody body = ((ElementPara) elem).getListBody();
                // Trailing character runs are stripped, but one element always remains, so a body
                // holding only a run is left alone. The removal is bracketed by savePosition and
                // restorePosition on the iterator.
                if ((body.size() > 1) && (body.getLast() instanceof ElementChar)) {
                    docIterator.savePosition();
                    while ((body.size() > 1) && (body.getLast() instanceof ElementChar))
                        body.removeLast();
                    docIterator.restorePosition();
                }

                ElementPara para = (ElementPara) elem;
                // The header's right-to-left flag is only ever set here, never cleared, so one
                // right-to-left paragraph is enough.
                if (para.getParaProps().isRtl())
                    docHeader.setRtlContent(true);
                // A bullet's run properties mark only their region 0 font.
                ElementChar bulletRunProps = para.getParaProps().getBulletChar();
                if (bulletRunProps != null)
                    markCharFormats(0, bulletRunProps);
                markStyle(para.getParaProps().getStyle());

                markListIndexProps(para.getParaProps());
                break;

            case Element.TYPE_HEADER: // header
                ElementHeader elemHdr = (ElementHeader) elem;
                // Copies the header element's value into the in-use flag of the style at its
                // index, so this case can clear a flag as well as set it.
                docIterator.getHeader().findStyleByIndex(elemHdr.getHeaderIndex()).setInUse(elemHdr.getHeaderValue());
                break;

            case Element.TYPE_TEXT: // text
                // Adjacent text elements are joined: this element's text is appended to the
                // previous one and this element is removed. For example, texts "ab" then "cd"
                // become one element "abcd".
                Element prevText = elem.getPrev();
                if (!(prevText instanceof ElementText))
                    break;
                ((ElementText) prevText).appendText(((ElementText) elem).getText());
                docIterator.remove();
                break;

            case Element.TYPE_SECTION: // section
                // Sections are recorded in document order; close() uses this order to pass headers
                // from one section to the next.
                currentSection = (ElementSection) elem;
                sections.add(currentSection);
                break;

            case Element.TYPE_WORKSHEET: // worksheet
                // Worksheets join the section list but do not become currentSection.
                sections.add((ElementWorksheet) elem);
                break;

            case Element.TYPE_MARK: // bookmark start
                // Bookmarks named _GoBack are dropped; the matching end is dropped through its
                // start's name in the next case.
                if (((ElementMark) elem).getName().equals("_GoBack")) {
                    DebugException2.breakIfDebug();
                    docIterator.remove();
                }
                break;

            case Element.TYPE_MARK_END: // bookmark end
                if (((ElementMarkEnd) elem).getStart().getName().equals("_GoBack")) {
                    DebugException2.breakIfDebug();
                    docIterator.remove();
                }
                break;

            case Element.TYPE_TABLE_END: // table end
                // Only the fourth row (index 3) is checked for the repeat-header flag before the
                // warning is logged.
                ElementTable tabl = ((ElementTableEnd) elem).getTable();
                if (tabl.getRowCount() > 3 && tabl.getRow(3).getRowProps().isHeader()) {
                    log.warn("Table in template has more than 3 rows marked as Heading Rows Repeat");
                }
                // Each cell's source point has the row index as y and, as x, the sum of the column
                // spans of the cells before it in the row. For example, cells with spans 2, 1 and
                // 3 get x values 0, 2 and 3.
                for (int rowOn = 0; rowOn < tabl.getRowCount(); rowOn++) {
                    ElementRow row = tabl.getRow(rowOn);
                    int xcelCellOn = 0;
                    for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
                        ElementCell cell = row.getCell(cellOn);
                        cell.setSourcePoint(new PointInt(xcelCellOn, rowOn));
                        xcelCellOn += cell.getColSpan();
                    }
                }
                break;

            // mark the first and last cell so later we can inherit properties appropriately
            case Element.TYPE_ROW_END: // row end
                // A row with no cells gets neither flag.
                ElementRow row = ((ElementRowEnd) elem).getRow();
                if (row.getCellCount() > 0) {
                    row.getCell(0).setFirstCell(true);
                    row.getLastCell().setLastCell(true);
                }
                break;

            case Element.TYPE_ALTERNATE_CONTENT:
            case Element.TYPE_OBJECT:
            case Element.TYPE_DRAWING:
                // Alternate content, objects and drawings are kept unless crossOpenXml is set.
                if (crossOpenXml) {
                    docIterator.remove();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Marks the font of the given region of a character run as in use, including its bold/italic variant.
     *
     * @param region
     * @param chr
     */
    private void markCharFormats(int region, ElementChar chr) {
        // set the font fields and log them as used/required.
        String name = chr.fontNameForRegion(region);

        // Step 1 - get the regular font (we need it)
        FontAttributes fnt = docHeader.findFontByName(name);
        // A name absent from the header gets a new FontAttributes added through addFontCopy, so
        // later lookups by that name find it.
        if (fnt == null) {
            fnt = new FontAttributes();
            fnt.setName(name);
            docHeader.addFontCopy(fnt);
        }
        fnt.setRegularInUse(true);

        // Exactly one variant flag is set per call, and the complex-script flags count like the
        // plain ones. For example, bold with italicCs marks bold-italic only, not bold and italic
        // separately.
        if (((chr.isBold() || chr.isBoldCs()) && (chr.isItalic() || chr.isItalicCs())))
            fnt.setBoldItalicInUse(true);
        else if (chr.isBold() || chr.isBoldCs())
            fnt.setBoldInUse(true);
        else if (chr.isItalic() || chr.isItalicCs())
            fnt.setItalicInUse(true);
    }

    /**
     * Needs both a list index object and hasListIndex(). The index is marked before its list is
     * looked up, so an index with no list is still kept.
     */
    private void markListIndexProps(ElementParaProps paraProps) {
        if (paraProps.getListIndex() == null)
            return;
        if (!paraProps.hasListIndex())
            return;
        ParaListIndex index = docHeader.getParaListIndex(paraProps.getListIndex().getIndex());
        if (index == null)
            return;
        index.setInUse(true);
        ParaList list = docHeader.getParaListForIndex(paraProps.getListIndex().getIndex());

        if (list == null)
            return;

        markListProps(list, paraProps);
    }

    /**
     * markListProps and markStyleProps call each other. Recursion ends because a sub list already
     * in use returns early here, and a style already in use returns early in markStyleProps.
     */
    private void markListProps(ParaList list, ElementParaProps paraProps) {
        list.setInUse(true);
        ParaSubList sublist = list.getSubList(paraProps.getListLevel());
        if (sublist != null) {
            if (sublist.isInUse())
                return;
            sublist.setInUse(true);
        } else {
            // add sub lists up to the paragraph's level
            while (list.getSubListCount() <= paraProps.getListLevel()) {
                // A missing level is filled by appending sub lists numbered from the current count
                // up to the paragraph's level, all marked in use. For example, a list with 2 sub
                // lists and a paragraph at level 4 gains sub lists 2, 3 and 4.
                sublist = new ParaSubList(list, list.getSubListCount());
                sublist.setInUse(true);
                list.addSubList(sublist);
            }
        }

        // Every sub list's parent style is walked, not only the one at this paragraph's level;
        // numbering-style links also walk their lists, plain style links do not.
        Iterator it = list.getSubLists().iterator();
        while (it.hasNext()) {
            sublist = (ParaSubList) it.next();
            if (sublist.getParentName() != null)
                markStyleProps(sublist.getParentName(), paraProps, true);
        }

        if (list.getNumStyleLink() != null)
            markStyleProps(list.getNumStyleLink(), paraProps, true);

        if (list.getStyleLink() != null)
            markStyleProps(list.getStyleLink(), paraProps, false);

    }

    /**
     * Unknown styles and styles already marked return at once. A style whose paragraph properties
     * are an inline parent also has its own list index marked, and, when walkList is true, that
     * index's list.
     */
    private void markStyleProps(String name, ElementParaProps paraProps, boolean walkList) {
        ParaStyle style = docHeader.getStyleByName(name);
        if (style == null || style.isInUse())
            return;
        style.setInUse(true);

        if (style.getParaProps().isInlineParent() == false)
            return;

        int id = style.getParaProps().getListIndex().getIndex();
        ParaListIndex pli = docHeader.getParaListIndex(id);
        if (pli != null)
            pli.setInUse(true);

        if (walkList) {
            ParaList rootList = docHeader.getParaListForIndex(id);
            if (rootList != null)
                markListProps(rootList, paraProps);
        }
    }

    /**
     * Marks the named style as in use.
     *
     * @param id
     */
    private void markStyle(String id) {
        // Marks only this one style; its based-on chain, list and fonts are followed later, in
        // close(), through markStyleChain.
        if (docHeader == null)
            return;
        ParaStyle sty = docHeader.getStyleByName(id);
        if (sty != null)
            sty.setInUse(true);
    }

    /**
     * Marks the named style and the styles it is based on as in use, along with their lists and fonts.
     *
     * @param id
     */
    private void markStyleChain(String id) {
        // Follows basedOn links upward until the id is null or names no style. Each style in the
        // chain has its list props and region 0 font marked, and its link style is marked by name
        // only, without following that style's own chain.
        while (id != null) {
            ParaStyle sty = docHeader.getStyleByName(id);
            if (sty == null)
                return;
            sty.setInUse(true);

            markListIndexProps(sty.getParaProps());

            markCharFormats(0, sty.getCharProps());

            if (sty.getLinkStyle() != null) {
                ParaStyle styLink = docHeader.getStyleByName(sty.getLinkStyle());
                if (styLink != null && !styLink.isInUse())
                    markStyle(sty.getLinkStyle());
            }

            id = sty.getBasedOn();
        }
    }

    /**
     * Final pass after visiting: moves bookmarks out of tables, removes unused formats if requested,
     * links the headers of each section to the previous one and assigns sequential z levels to the
     * block elements.
     *
     * @param doc The document.
     */
    public void close(Document doc) {
        // A fresh iterator walks the finished document to queue bookmarks that sit at a table's
        // edge. The queued marks are inserted only after this walk ends, so the walk never meets
        // them a second time.
        DocIterator docIterator = new DocIterator(doc);
        while (docIterator.hasNext()) {
            Element element = docIterator.advance();

            moveBookmarksOutOfTable(docIterator, element);
        }

        for (int index = 0; index < pendingMarks.size(); index++) {
            PendingMark markToAdd = this.pendingMarks.get(index);
            // Marks from the table's first cell are appended to the paragraph before the table.
            // Marks from the last cell go to the start of the paragraph after it: at index 1 when
            // that paragraph begins with a character run, so the run stays first, otherwise at
            // index 0.
            if (!markToAdd.startOfPara) {
                markToAdd.para.getListBody().append(markToAdd.mark);
            } else if (markToAdd.para.getListBody().size() > 0
                    && markToAdd.para.getListBody().getFirst() instanceof ElementChar) {
                markToAdd.para.getListBody().insertAt(1, markToAdd.mark);
            } else {
                DebugException2.breakIfDebug();
                markToAdd.para.getListBody().insertAt(0, markToAdd.mark);
            }
        }

        // The order matters. Style chains are expanded before any removal; unused list indexes and
        // lists are removed; the fonts and parent styles of the remaining lists are marked; unused
        // styles are removed; then the remaining styles mark their fonts, and only after that are
        // fonts pruned.
        if (removeUnusedFormats) {
            // Only flags change while the style values are iterated, so markStyleChain inside the
            // loop does not alter the collection.
            Iterator iter = docHeader.getStyleValues().iterator();
            // Mark any styles inherited (for styles, the basedon may be a derivatives parent)...
            while (iter.hasNext()) {
                ParaStyle sty = (ParaStyle) iter.next();
                if (sty.isInUse())
                    markStyleChain(sty.getStyleId());
            }

            // Indexes and lists that no paragraph or style marked are deleted here, before their
            // sub lists would be read below.
            Iterator iter1 = docHeader.getParaListIndexValues().iterator();
            while (iter1.hasNext()) {
                ParaListIndex list = (ParaListIndex) iter1.next();
                if (!list.isInUse())
                    iter1.remove();
            }

            Iterator it = docHeader.getParaListValues().iterator();
            while (it.hasNext()) {
                ParaList list = (ParaList) it.next();
                if (!list.isInUse())
                    it.remove();
            }

            // Each remaining index's sub lists, and those of its list, keep their resolved fonts;
            // a sub list's parent style is marked together with its whole chain. This runs after
            // list removal, so it can keep styles but cannot restore a removed list.
            Iterator iter2 = docHeader.getSortedParaListIndexes().iterator();
            while (iter2.hasNext()) {
                ParaListIndex index = (ParaListIndex) iter2.next();
                Iterator it1 = index.getSubLists().iterator();
                while (it1.hasNext()) {
                    ParaSubList sublist = (ParaSubList) it1.next();
                    if (sublist == null)
                        continue;
                    FontAttributes fnt = docHeader.findFontByName(sublist.getElementChar().resolveFont().getName());
                    if (fnt != null)
                        fnt.setRegularInUse(true);
                }

                ParaList list = docHeader.getParaList(index.getListId());
                DebugException2.breakIf(list == null);
                if (list != null) {
                    Iterator it2 = list.getSubLists().iterator();
                    while (it2.hasNext()) {
                        ParaSubList sublist = (ParaSubList) it2.next();
                        if (sublist == null)
                            continue;
                        FontAttributes fnt = docHeader.findFontByName(sublist.getElementChar().resolveFont().getName());
                        if (fnt != null)
                            fnt.setRegularInUse(true);
                        if (sublist.getParentName() != null) {
                            docHeader.getStyleByName(sublist.getParentName()).setInUse(true);
                            markStyleChain(sublist.getParentName());
                        }
                    }
                }
            }

            // remove the styles that are still not in use.
            iter = docHeader.getStyleValues().iterator();
            while (iter.hasNext()) {
                ParaStyle sty = (ParaStyle) iter.next();
                if (!sty.isInUse())
                    iter.remove();
            }

            // Step 1 - mark the fonts used by the styles.
            Iterator iter3 = docHeader.getSortedStyles().iterator();
            while (iter3.hasNext()) {
                ParaStyle sty = (ParaStyle) iter3.next();
                markCharFormats(0, sty.getCharProps());
            }
            // Step 2 - for any copies of fonts in the fonts list, if not in use but uno font is, turn on.
            Iterator iter4 = docHeader.getFonts().iterator();
            // A font not yet in use copies all variant flags from an in-use font with the same
            // display name. For example, if one "Arial" entry is in use with bold, a second entry
            // of that display name becomes regular and bold in use too.
            while (iter4.hasNext()) {
                FontAttributes font = (FontAttributes) iter4.next();
                if (!font.isRegularInUse())
                    continue;

                Iterator itInner = docHeader.getFonts().iterator();
                while (itInner.hasNext()) {
                    FontAttributes fntInner = (FontAttributes) itInner.next();
                    if (fntInner.isRegularInUse())
                        continue;
                    if (!fntInner.getDisplayName().equals(font.getDisplayName()))
                        continue;
                    fntInner.setRegularInUse(true);
                    fntInner.setBoldInUse(font.isBoldInUse());
                    fntInner.setItalicInUse(font.isItalicInUse());
                    fntInner.setBoldItalicInUse(font.isBoldItalicInUse());
                }
            }
            // Step 3 - remove all the non-used fonts
            Iterator iter5 = docHeader.getFonts().iterator();
            while (iter5.hasNext()) {
                FontAttributes font = (FontAttributes) iter5.next();
                if (!font.isRegularInUse())
                    iter5.remove();
            }

        }

        // Finally, take care of copying headers from last section/workbook to the next section(workbook) if
        // they should be kept as they were not replaced by a later section.
        ElementSection prevSect = null;
        // The first entry and every worksheet inherit from null. Each other section inherits from
        // the entry just before it, which can be a worksheet, since prevSect is updated for every
        // entry.
        Iterator it = sections.iterator();
        while (it.hasNext()) {
            ElementSection mySect = (ElementSection) it.next();

            if (prevSect == null || mySect instanceof ElementWorksheet) {
                mySect.inheritHeaders((ElementSection) null);
                prevSect = mySect;
                continue;
            }

            mySect.inheritHeaders(prevSect);

            prevSect = mySect;
        }

        // Each block's z index becomes the rank of its old value among the distinct old values
        // sorted ascending, so equal old values share a rank. For example, z values 250, 10, 250
        // and 40 give sorted levels 10, 40, 250 and new values 2, 0, 2, 1. The header records the
        // number of distinct levels and the sorted old values.
        if (blockElements.size() > 0) {
            // assign all block elements distinct, sequential z levels in the order of their
            // current z levels.
            ArrayList<Long> levels = new ArrayList<Long>();
            Iterator itBlks = blockElements.iterator();
            while (itBlks.hasNext()) {
                ElementBlock blk = (ElementBlock) itBlks.next();
                boolean alreadyHaveIt = false;
                for (Long l : levels) {
                    long num = l;
                    if (num == blk.getZIndex()) {
                        alreadyHaveIt = true;
                        break;
                    }
                }
                if (!alreadyHaveIt)
                    levels.add(blk.getZIndex());
            }
            long[] lvls = new long[levels.size()];
            for (int ind = 0; ind < lvls.length; ind++)
                lvls[ind] = (long) levels.get(ind);
            Arrays.sort(lvls);

            itBlks = blockElements.iterator();
            while (itBlks.hasNext()) {
                ElementBlock blk = (ElementBlock) itBlks.next();
                for (int ind = 0; ind < lvls.length; ind++)
                    if (lvls[ind] == blk.getZIndex()) {
                        blk.setZIndex((long) ind);
                        break;
                    }
            }
            docHeader.setNumLevels(lvls.length);
            docHeader.setZLevelCache(lvls);
        }

    }

    /**
     * Handles only bookmark starts and ends whose parent is a cell or a paragraph inside a cell. A
     * mark whose partner lies in the same cell body is left alone; otherwise a mark at the table's
     * first or last edge is removed through the iterator and queued for close() to place in the
     * neighbouring paragraph.
     */
    public void moveBookmarksOutOfTable(DocIterator docIterator, Element element) {

        if (!(element instanceof ElementMark) && !(element instanceof ElementMarkEnd)) {
            return;
        }

        ElementCell cell;
        if (element.getParent() instanceof ElementCell) {
            cell = (ElementCell) element.getParent();
        } else if (element.getParent() instanceof ElementPara) {
            ElementPara parent = (ElementPara) element.getParent();
            if (!(parent.getParent() instanceof ElementCell)) {
                return;
            }
            cell = (ElementCell) parent.getParent();
        } else {
            return;
        }

        ListBody body = cell.getBody();

        // The nearest enclosing table; its row count and its siblings decide whether the mark can
        // move.
        ElementTable table = (ElementTable) cell.getParentOfType(Element.TYPE_TABLE);

        if (element instanceof ElementMark) {
            ElementMark mark = null;
            // Scans forward from the start mark: finding its own end later in the same body means
            // the pair is enclosed, and the method returns leaving both in place.
            for (Iterator<Element> it = body.iterator(); it.hasNext();) {
                Element elemOn = it.next();
                if (elemOn.getReferenceId() == element.getReferenceId()) {
                    mark = (ElementMark) element;
                } else if (mark != null && (elemOn instanceof ElementMarkEnd)) {
                    if (((ElementMarkEnd) elemOn).getStart().getReferenceId() == mark.getReferenceId()) {
                        // legal within a block
                        DebugException2.breakIfDebug();
                        return;
                    }
                    DebugException2.breakIfDebug();
                }
            }
        }

        if (element instanceof ElementMarkEnd) {
            ElementMarkEnd markEnd = null;
            // Scans the body backwards from the end for the matching start, so the pair test
            // mirrors the one for starts.
            for (ListIterator<Element> it = body.listIterator(body.size()); it.hasPrevious();) {
                Element elemOn = it.previous();
                if (elemOn.getReferenceId() == element.getReferenceId()) {
                    markEnd = (ElementMarkEnd) element;
                } else if (markEnd != null && elemOn instanceof ElementMark) {
                    if (markEnd.getStart().getReferenceId() == elemOn.getReferenceId()) {
                        // legal within a block
                        DebugException2.breakIfDebug();
                        return;
                    }
                    DebugException2.breakIfDebug();
                }
            }
        }

        // Applies to the first cell of row 0 only. A move needs a paragraph directly before the
        // table and a start or end mark as the cell body's first or second element.
        if (cell.isFirstCell() && cell.getRow().getIndex() == 0) {
            // hoping its directly before the table
            if (table.getPrev() instanceof ElementPara)
                if (body.size() > 0 && (body.getFirst() instanceof ElementMark || body.getFirst() instanceof ElementMarkEnd)
                        || body.size() > 1 && (body.get(1) instanceof ElementMark || body.get(1) instanceof ElementMarkEnd)
                        ) {
                    pendingMarks.add(new PendingMark((ElementPara) table.getPrev(), element, false));
                    docIterator.remove();
                    return;
                }
        }

        // Applies to the last cell of the table's last row. A move needs a paragraph directly
        // after the table, more than one element in the body, and a mark as its last element.
        if (cell.isLastCell() && cell.getRow().getIndex() == table.getRowCount() - 1) {
            // hoping its directly after the table
            if (table.getNext() instanceof ElementPara) {
                int size = body.size();
                if ((size > 1) && (body.get(size - 1) instanceof ElementMark || body.get(size - 1) instanceof ElementMarkEnd)) {
                    pendingMarks.add(new PendingMark((ElementPara) table.getNext(), element, true));
                    docIterator.remove();
                    return;
                }
            }
        }
    }

    /**
     * A bookmark element waiting to be placed in para; startOfPara true means insert at the
     * paragraph's start, false means append at its end.
     */
    class PendingMark {
        ElementPara para;
        Element mark;
        boolean startOfPara;

        public PendingMark(ElementPara inThis, Element mark, boolean startOfPara) {
            this.para = inThis;
            this.mark = mark;
            this.startOfPara = startOfPara;
        }
    }

    /**
     * Visits every element of the document, runs the final pass and optionally removes hidden
     * worksheets with their contents.
     */
    public static Document process(Document src, boolean removeUnusedFormats, boolean setCellProps, boolean removeHiddenWorksheets, boolean crossOpenXml)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {

        // The document's structure is asserted before and after processing. Hidden worksheets are
        // removed only after close(), so formats used only inside them have already been marked
        // and are kept.
        AssertDocBody.assertDocument(src);

        RelateNodeVisitor rnv = new RelateNodeVisitor(src.getHeader(), removeUnusedFormats, setCellProps, crossOpenXml);
        DocIterator docIterator = new DocIterator(src);
        while (docIterator.hasNext()) {
            Element element = docIterator.advance();
            rnv.visit(docIterator, element);
        }
        rnv.close(src);

        // A hidden worksheet and every body element after it are removed until the next worksheet,
        // which ends the removal if it is visible. For example, hidden sheet A, a paragraph, sheet
        // B and a paragraph leave only sheet B and its paragraph.
        if (removeHiddenWorksheets) {
            boolean insideWorksheet = false;
            for (Iterator it = src.getBody().iterator(); it.hasNext();) {
                Element elem = (Element) it.next();
                if (elem instanceof ElementWorksheet && ((ElementWorksheet) elem).isHidden()) {
                    it.remove();
                    insideWorksheet = true;
                } else if (elem instanceof ElementWorksheet) {
                    insideWorksheet = false;
                } else if (insideWorksheet) {
                    it.remove();
                }
            }
        }

        AssertDocBody.assertDocument(src);

        return src;
    }

}
