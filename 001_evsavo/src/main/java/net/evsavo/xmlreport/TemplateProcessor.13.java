package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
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
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.ImportPair;
import net.evsavo.util.LocaleUtils;
import net.evsavo.util.text.ImportState;
import net.evsavo.xmlreport.xsnv.CellCopier;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.xsnv.ElementStateStack;
import net.evsavo.xmlreport.xsnv.TagState;
import net.evsavo.xmlreport.xsnv.table.CellData;
import net.evsavo.xmlreport.xsnv.table.CellPosition;
import net.evsavo.xmlreport.xsnv.table.TableCellData;

/**
 * Processes a template document, inserting data.
 */
public class TemplateProcessor implements ProcessContext {
    /**
     * The default logger.
     */
    private static final ClassLogger LOG = ClassLogger.getLogger(TemplateProcessor.class);
    /**
     * Properties for report.
     */
    private final ReportProperties properties;
    /**
     * Last (most recent) tag level.
     */
    private int lastTagLevel = -1;
    /**
     * Current tag we are processing.
     */
    private BaseTag currentTag;

    private int pendingDepth;
    private int depth;
    /**
     * How line breaks and tabs in inserted text are handled.
     */
    private ImportState reportInfo;
    /**
     * Current body we are working with.
     */
    private DocBody currentBody;

    /**
     * Cell copier.
     */
    private final CellCopier cellCopier = new CellCopier();

    /**
     * Set when processing of a cell's contents is to stop early.
     */
    private boolean finishedFlag = false;
    /**
     * Iterator to fall back to while a block inside a cell is processed.
     */
    private DocIterator fallbackIterator = null;
    /**
     * The current data we are processing from.
     */
    public DataContext dataContext;

    public int expansionCount = 0;
    /**
     * Current header (defines the styles and such used in the document).
     */
    private DocHeader header;
    /**
     * Body the output is written to.
     */
    private DocBody body;

    public int levelMarker = 0;

    UdtUpdate[] udtUpdates;
    /**
     * Whether the section or field found is to be removed.
     */
    public RemoveMode removeMode;

    private ElementWorksheet currentWorksheet;

    public List<List<ImportInfo>> importInfos2 = new ArrayList<>();
    public ElementStateStack runStack = new ElementStateStack();

    private boolean hasOverlappingPair(ForEachTag tag, TableCellData tableData) {
        //Find the current tag in the pairs
        ImportPair<CellPosition, CellPosition> currentTagPair = null;
        // If more than one pair ends on this tag, the last one found is used.
        for (int i = 0; i < tableData.tagPairs.size(); i++) {
            ImportPair<CellPosition, CellPosition> pair = tableData.tagPairs.get(i);
            if (pair.second.tag == tag) {
                currentTagPair = pair;
            }
        }

        if (currentTagPair == null) {
            return false;
        }

        //Check if there is an overlapping pair

        for (int i = 0; i < tableData.tagPairs.size(); i++) {
            ImportPair<CellPosition, CellPosition> pair = tableData.tagPairs.get(i);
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
        if (!body.isOpen())
            body.open();
        body.add(row);
    }

    private void expandTableCell(CellData[][] cellData, TableCellData tableData, DocIterator li, int srcRow, int srcCol, int destRow,
                                 int destCellIndex, boolean inBlock, boolean isRow, boolean isCorrection, boolean useDestColumn) throws TableForEachExpansionHandlerException, IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, InvalidImportException {
        // Every call, including the recursive ones, starts from a reset run state, so paragraph
        // and character markers come from the current template cell.
        runStack.current().reset();
        //if to the left of a different row that we are inserting, make sure that row doesn't have an extra cell in it (copied from the row above in 1st pass)
        if (destRow != 0 && body.getLastTable() != null) {
            int checkBlankRow = destRow - 1;
            int checkBlankColumn = destCellIndex;

            ElementRow row = body.getLastTable().getRow(checkBlankRow);
            //If amount of cells in row is less than the given position (means that there was an eaten cell)
            if (checkBlankColumn >= row.getColumnCount()) {
                if (isRow) {
                    expandTableCell(cellData, tableData, li, srcRow, srcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, false, false);
                } else {
                    // For a column expansion in a spreadsheet the missing cell above is left
                    // absent, unless this call is itself a correction.
                    if (header.isSpreadsheet() && !isCorrection) {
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
        if (destCellIndex != 0 && body.getLastTable() != null) {
            int checkBlankRow = destRow;
            int checkBlankColumn = destCellIndex - 1;

            ElementRow row = body.getLastTable().getRow(checkBlankRow);
            //If amount of cells in row is less than the given position (means that there was an eaten cell)
            if (checkBlankColumn >= row.getColumnCount()) {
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
                    cellData[srcRow][innerSrcCol].processed = true;
                    BaseTag skipIfBefore = currentTag;
                    boolean isCellToLeftOfTableData = innerSrcCol < tableData.startColumn;
                    //Iterate through all the elements of cell content
                    DocIterator cellContentsIter = new DocIterator(cellData[srcRow][innerSrcCol].contents);
                    while (cellContentsIter.hasNext()) {
                        Element elem = cellContentsIter.nextElement();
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
                    body.add(runStack.current().getPara().copy(1, 0));
                    body.add(runStack.current().getChar().copy(1, 0));
                }
            }
        }
        //If body is not open, open it
        if (!body.isOpen())
            body.open();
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
                    int hm = cell.getHorizontalMerge();
                    if (hm > 1) {
                        cell.setHorizontalMerge(hm + 1);
                        return;
                    }
                }
            }
        }
        //Add the cell to the row along with copy of the existing style
        body.setPosition(destRow, -1);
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
            cellCopier.copyCell(srcTemplateCell, cell, body.getCurrentTable(), destRow, destCellIndex, isRow);
        }
        body.add(cell);
        if (isCorrection) {
            //If not been processed yet
            if (!cellData[srcRow][srcCol].processed) {
                cellData[srcRow][srcCol].processed = true;
                //Check current cell contents for tags
                DocIterator cellContentsIter = new DocIterator(cellData[srcRow][srcCol].contents);
                while (cellContentsIter.hasNext()) {
                    Element elem = cellContentsIter.nextElement();
                    cellContentsIter = elem.accept(this, cellContentsIter, 0);
                }
            }
        }
    }

    private boolean containsTagPair(ForEachTag tag, List<ImportPair<CellPosition, CellPosition>> tagPairs) {
        for (ImportPair<CellPosition, CellPosition> pair : tagPairs) {
            // Pairs are matched with equals here, while hasOverlappingPair compares by reference.
            if (pair.second.tag.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    private ElementCell copyCellWithParent(DocIterator docIterator, Element elem, boolean forceNewProps) {
        ElementCell destCell = new ElementCell((ElementCell) elem, false, forceNewProps);
        CellMergeTracker vmInfo = stateOf(docIterator);
        // Merge starts are recorded by reference id, so later continue cells in the same table can
        // be linked to the copied parent instead of the template one.
        if (destCell.isMergeStart())
            vmInfo.tableCells.put(elem.getReferenceId(), destCell);
        if (destCell.isMergeContinue()) {
            ElementCell parent = (ElementCell) vmInfo.tableCells.get(((ElementCell) elem).getMergeParent().getReferenceId());
            destCell.setMergeParent(parent);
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
            if (dataContext.getProvider(dataName).evaluate(display, dataContext.getCurrentNode(), wms)) {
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
        for (Iterator iterator = para.getChildren().iterator(); iterator.hasNext();) {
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
        if (reportInfo == ImportState.TRIM)
            buf = buf.trim();
        int start = 0;

        ElementChar chrStartOfInsert = null;
        try {
            ElementChar charOn = runStack.current().getChar();
            boolean foundStartChar = charOn != null;
            if (charOn == null) {
                DebugSupport.trap();
                charOn = new ElementChar(getDocHeader());
            }

            // work out the text region of each character; region 1 is handled as region 0
            int region = charOn.getRegion();
            // Region 1 is folded into region 0, here and for each character, so the two never
            // cause a split.
            if (region == 1)
                region = 0;

            for (int ind = 0; ind < buf.length(); ind++) {
                char ch = buf.charAt(ind);
                if (charOn.isBold() && isRtlChar(ch))
                    charOn.setComplexBold(new ToggleProp(true));
                if (charOn.isItalic() && isRtlChar(ch))
                    charOn.setComplexItalic(new ToggleProp(true));

                // region 2 is not left to right
                boolean _ltr = region != 2;

                // a character that follows a space is treated as left to right
                if (ch != ' ' && ind > 0 && buf.charAt(ind - 1) == ' ')
                    _ltr = true;

                int regionChar = LocaleUtils.getCharRegion(ch, charOn.getFont().getHint(), _ltr, charOn.getLanguage().getId());
                if (regionChar == 1)
                    regionChar = 0;

                byte directionality = Character.getDirectionality(ch);

                // if we are at the head of the string and switching type but not moving to a neutral character, then alter our reference character to use the new type.
                if (regionChar != region && ind == 0 && ind == start && directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS && directionality != Character.DIRECTIONALITY_WHITESPACE && directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR) {
                    // The first character of the insert has a different region, so a new character
                    // run is started before any text is written; the first character is written
                    // with it and start moves past it.
                    charOn = new ElementChar(charOn);
                    charOn.setRegion(regionChar);
                    charOn.ltr = (regionChar != 2);
                    li = processElement(li, charOn, false);

                    li = processElement(li, new ElementText(buf.substring(start, ind + 1)), true);
                    start++;
                    region = regionChar;
                }

                // they can be using a tab or eoln, so handle that.
                boolean breakForControlChars = reportInfo != ImportState.IGNORE && reportInfo != ImportState.TRIM && (ch == '\n' || ch == '\t') && currentWorksheet == null;

                // if we are making a transition, split things up
                // a direction change on a neutral character is ignored.
                if (ind > start && (breakForControlChars || (region != regionChar && directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS && directionality != Character.DIRECTIONALITY_WHITESPACE && directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR))) {
                    // A new character run is emitted only when the tracked region differs from the
                    // run's region; chrStartOfInsert keeps the run in force before the insert so
                    // it can be restored afterwards.
                    if (region != charOn.getRegion()) {
                        if (foundStartChar && chrStartOfInsert == null)
                            chrStartOfInsert = charOn;
                        charOn = new ElementChar(charOn);
                        region = charOn.getRegion();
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
                    else if (reportInfo == ImportState.LINEBREAK)
                        li = processElement(li, new ElementEoln(1), true);
                    else {
                        li = processElement(li, new ElementParaEnd(runStack.current().getPara()), true);
                        li = processElement(li, runStack.current().getPara().copy(1, 0), true); // just paragraph marker
                        li = processElement(li, runStack.current().getChar().copy(1, 0), true); // just character marker
                    }
                    // The control character itself is replaced by the tab, line break or paragraph
                    // above, so the next text segment starts just after it.
                    start = ind + 1;
                }
            }
            // The tail segment may be in a region other than the current run, so a matching run is
            // added before the last text.
            if (region != charOn.getRegion()) {
                if (foundStartChar && chrStartOfInsert == null)
                    chrStartOfInsert = charOn;
                charOn = new ElementChar(charOn);
                charOn.setRegion(region);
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

    private ImportState resolveTextMode() {
        // Any value other than newline, ignore or trim, including an empty one, yields paragraph
        // mode.
        switch (properties.getString("expand.out.text")) {
            case "newline":
                return ImportState.LINEBREAK;
            case "ignore":
                return ImportState.IGNORE;
            case "trim":
                return ImportState.TRIM;
        }
        return ImportState.PARAGRAPH;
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
        if (elem.getXmlType() == 8)
            currentTag = elem;

        // make sure the body has a paragraph to add to
        int levelIf = elem.getLevel();
        ElementPara endPara = runStack.current().getPara();
        ElementChar endChar = runStack.current().getChar();
        // An open body with no current element gets a paragraph and character marker so the
        // skipped content has somewhere to attach.
        if (body.isOpen() && body.getCurrent() == null) {
            body.open();
            if (body.getLastElement() == null) {
                body.add(endPara.copy(1, 0));
                body.add(endChar.copy(1, 0));
            }
        }

        DocBody skipDoc = body.createSubBody();
        try {
            ElementSection pptxSectionToReplace = null;
            ElementSection sectionToReplaceItWith = null;
            DocIterator sectionToReplaceStartIter = null;
            ElementSection sectionForIter = null;

            // a tag that ends a presentation textbox followed by a section is at the end of a slide
            boolean isEndOfSlide = false;
            // In a presentation an if that ends a textbox followed by a section is the end of a
            // slide; slide sections are then left alone.
            if (header.isPresentation() && elem instanceof IfTag) {
                if (elem.getNext() == null) {
                    ElementPara para = (ElementPara) elem.getParent();
                    if (para.getParent() instanceof ElementTextbox)
                        isEndOfSlide = (para.getParent().getNext() instanceof ElementSection);
                }
            }

            while (li.hasNext()) {
                Element tst = li.nextElement();
                BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();
                // The position of the last section seen is kept so it can be replaced in the body
                // later.
                if (li.getCurrent() instanceof ElementSection)
                    sectionToReplaceStartIter = li.copy();

                if (xmlTag == null) {
                    // remember the last character and paragraph passed
                    switch (tst.getType()) {
                        case 3:
                            endChar = (ElementChar) tst;
                            break;
                        case 6:
                            endPara = (ElementPara) tst;
                            break;
                    }

                    handleElementType(tst, li);

                    // Skipped cells are still copied to keep the table shape; a merged cell is
                    // marked and the row is flagged as changed.
                    if (tst instanceof ElementCell) {
                        ElementCell cellDelete = (ElementCell) tst;
                        skipDoc.add(copyCellWithParent(li, tst, true));
                        if (cellDelete.isMerged())
                            stateOf(li).markCell(cellDelete);

                        stateOf(li).dirty = true;
                        continue;
                    }

                    if (header.isPresentation() && tst instanceof ElementSectionEnd && ((ElementSectionEnd) tst).getSection().getSectionType() == 1 && pptxSectionToReplace == null && !isEndOfSlide) {
                        // leaving a section
                        pptxSectionToReplace = ((ElementSectionEnd) tst).getSection();
                        skipDoc.add(pptxSectionToReplace.copy(1, 0));
                        continue;
                    }

                    if (tst instanceof ElementSection && ((ElementSection) tst).getSectionType() == 1 && !isEndOfSlide) {
                        if (header.isWordProcessing()) {
                            skipDoc.add(tst.duplicate(1, 0));
                        } else if (header.isPresentation() && sectionToReplaceItWith != null) {
                            skipDoc.add(sectionToReplaceItWith.copy(1, 0));
                        }
                        sectionToReplaceItWith = (ElementSection) tst;
                        continue;
                    }

                    // a paragraph end right at the start of the skipped block is not copied when removing
                    if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1)
                        continue;

                    skipDoc.add(tst.duplicate(1, 0));
                    continue;
                }

                if (header.isPresentation() && pptxSectionToReplace != null && sectionToReplaceItWith != null) {
                    // put back the section that was left
                    swapSection(pptxSectionToReplace, sectionToReplaceItWith);
                } else if (header.isWordProcessing() && sectionToReplaceItWith != null) {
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
                        if (parentPrev instanceof ElementPara && ((ElementPara) parentPrev).isBlank()) {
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
                    case 1:
                        // ignore nested tags
                        if (xmlTag.getLevel() != levelIf)
                            continue;
                        currentTag = null;
                        pendingDepth = -1;
                        depth = -1;
                        runStack.unwind(xmlTag, false);
                        finishSkippedSection(skipDoc, li, endPara, endChar, removed);
                        // take over the properties of the last paragraph passed
                        if (body.getLastElement() != null && body.getLastElement() instanceof ElementPara && endPara != null) {
                            ElementPara destPara = (ElementPara) body.getLastElement();
                            // A blank paragraph left at the end of the output takes the properties
                            // of the last paragraph skipped, so spacing after the removed block
                            // stays as in the template.
                            if (destPara.isBlank() && !endPara.getProperties().equals(destPara.getProperties()))
                                destPara.getProperties().copyFrom(endPara.getProperties());
                        }
                        return li;
                    case 2:
                    case 3:
                    case 28:
                    case 30:
                    case 32:
                        // ignore nested tags
                        if (xmlTag.getLevel() != levelIf)
                            continue;
                        // For type 3 the if state is cleared and the field entry is popped only
                        // when it belongs to this level.
                        if (xmlTag.getXmlType() == 3) {
                            currentTag = null;
                            pendingDepth = -1;
                            depth = -1;
                            TagState ts = getFieldStack().peek();
                            if (ts != null && ts.getTag().getLevel() == levelIf)
                                getFieldStack().pop();
                        }

                        // add what's been copied so far
                        finishSkippedSection(skipDoc, li, endPara, endChar, removed);
                        pushStartTag(elem);
                        // Output goes on one level above the tag that ended the skip.
                        levelMarker = xmlTag.getLevel() - 1;
                        // if we are nested in a paragraph, put in the missing paragraph end
                        if (li.getParagraph() != null && body.getLastElement() == null) {
                            if (li.getCurrent() instanceof ElementParaEnd)
                                body.addParaEnd(true);
                            else {
                                body.add(endPara.copy(1, 0));// just paragraph marker
                                body.add(endChar.copy(1, 0)); // just character marker
                            }
                        }
                        if (li.getDepth() > body.getDepth() && li.getCurrent() instanceof ElementPsuedoEnd)
                            body.addParaEnd(true);
                        return li;
                }
            }
        } finally {
            // The sub-body is always closed, even when the skip exits early or throws.
            skipDoc.close();
            if (body.isInTable()) {
                int depth = body.getDepthOf(body.getCurrentElement());
                // nothing left in the table row at this depth, so the row is no longer marked
                if (body.getRowEnd(depth) <= 0 && li.getDepth() > depth)
                    stateAt(li, depth).dirty = false;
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
            case 15:
                li.push(new CellMergeTracker());
                break;
            case 18:
                stateOf(li).dirty = false;
                break;
        }
    }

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

        public void release() {
            if (cell != null) {
                // A vertical merge that spans fewer than two rows is cleared when released, so a
                // single cell is not left marked as merged.
                if (cell.getMergedRowCount() < 2)
                    cell.clearVerticalMerge();
            }
            cell = null;
        }
    }

    /**
     * Row range of the last table in a body.
     */
    private static class TableBounds {
        // The top index of the table row
        private int startIndex = -1;
        // The bottom index of the table row
        private int endIndex = -1;

        public TableBounds(DocBody body) {
            ElementTable table = body.getLastTable();
            if (table != null) {
                int level = table.getLevel();
                // Both indices stay at -1 when the body has no table.
                startIndex = body.getRowStart(level);
                endIndex = body.getRowEnd(level);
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
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;

        public static LinkState[] copyValues() {
            // values() returns a new array on each call; clone makes one more copy.
            return values().clone();
        }

        public static LinkState fromName(String name) {
            return Enum.valueOf(LinkState.class, name);
        }
    }

    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES;

        public static RemoveMode[] copyValues() {
            return values().clone();
        }

        public static RemoveMode fromName(String name) {
            return Enum.valueOf(RemoveMode.class, name);
        }
    }
}
