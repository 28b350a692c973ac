package net.evsavo.xmlreport.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;

/**
 * Handles splitting elements (e.g. paragraphs, tables) onto two pages.
 */
public class PageBreakSplitter {

    private static Map<Integer, Integer> resumeRowIndexById = new HashMap<>();

    /**
     * Result of splitting an element across a page break.
     */
    static class BreakResult {
        /** number of leading elements that go on the current page */
        int firstPageCount;
        /** list of elements (need to be added in order) */
        List<Element> elements = new ArrayList<>();
        boolean startsWithBreak;
    }

    /**
     * Seperates <code>el1</code> into two pieces, the first being on the current page and the second being on the next page.
     * This will modify <code>el1</code>.
     * @param el1 existing element
     * @param breakType type of break
     * @param prevIsPageBreak if current page will be page break
     * @param isReportTypeOpenXml if is OpenXml
     * @return The two parts of <code>el1</code>.
     */
    static BreakResult splitElement(Element el1, int breakType, boolean prevIsPageBreak, boolean isReportTypeOpenXml) {
        if (el1 instanceof ElementBreak && ((ElementBreak) el1).getBreakType() == 1) {
            DebugException2.breakIfDebug();
            BreakResult rtn = new BreakResult();
            rtn.elements.add(el1);
            rtn.firstPageCount = 1;
            return rtn;

        } else if (el1 instanceof ElementTable) {
            return PageBreakSplitter.splitTable((ElementTable) el1, breakType, prevIsPageBreak, isReportTypeOpenXml);

        } else {
            return PageBreakSplitter.splitBody(el1, breakType, prevIsPageBreak, isReportTypeOpenXml);
        }
    }

    private static BreakResult splitTable(ElementTable table, int breakType, boolean prevIsPageBreak, boolean isReportTypeOpenXml) {

        // When the current page is a page break, the leading non-header rows with status 4 are
        // turned into status 3 so they are kept on this page; the scan stops at the first
        // non-header row with any other status.
        if (prevIsPageBreak)
            for (int i = 0; i < table.getRowCount(); ++i) {
                ElementRow row = table.getRow(i);
                if (row.getRowProps().isHeader())
                    continue;
                if (row.getStatus() != 4)
                    break;
                row.setStatus((byte) 3);
            }

        // Keep the header rows with the first non-header row
        int statusFirstNonHeaderRow = 0;
        for (int i = 0; i < table.getRowCount(); ++i) {
            ElementRow row = table.getRow(i);
            if (row.getRowProps().isHeader())
                continue;
            statusFirstNonHeaderRow = row.getStatus();
            break;
        }
         // Header rows with status 4 are moved to status 3 only when the first non-header row is
         // status 3 or 2, so headers stay on the page with their first data row; if every row is a
         // header, the status stays 0 and nothing changes.
         if (statusFirstNonHeaderRow == 3 || statusFirstNonHeaderRow == 2) {
             for (int i = 0; i < Math.min(table.getRowCount(), table.getHeaderRowCount()); ++i) {
                 ElementRow row = table.getRow(i);
                 if (!row.getRowProps().isHeader() || row.getStatus() != 4)
                     continue;
                 row.setStatus((byte) 3);
             }
         }


        BreakResult rtn = new BreakResult();
        // scan the rows of this table from the start
        int rowIndex = 0;
        ElementRow row = null;
        // Skips rows already placed on this page (status 3); afterwards row is the first row that
        // is not, or the last row when all of them are status 3. If the table has no rows, row
        // stays null.
        for (; rowIndex < table.getRowCount(); ++rowIndex) {
            row = table.getRow(rowIndex);
            if (row.getStatus() != 3)
                break;
        }
        // Every row fits on this page, so the table stays whole and only a break follows it; the
        // break counts toward the first page only when it is a page break.
        if (rowIndex >= table.getRowCount()) {
            rtn.elements.add(table);
            ElementBreak pageBreak = new ElementBreak(breakType);
            rtn.elements.add(pageBreak);
            rtn.firstPageCount = pageBreak.isPageRelated() ? 2 : 1;
            return rtn;
        }

        // A row with status 2 or another status other than 1 or 4 straddles the break, so its
        // cells are split between this row and a copy that starts the continuation table.
        if (row.getStatus() != 1 && row.getStatus() != 4) {
            // split the row (and put 2nd part at top of next page)
            ElementTable nextTable = PageBreakSplitter.cloneTailTable(table, rowIndex + 1, isReportTypeOpenXml);
            ElementRow rowNext = row.copyRow(3, 0);
            row.setAfter(rowNext);
            rowNext.setBefore(row);
            nextTable.insertRow(0, rowNext);
            row.setSplit(true);
            splitRowCells(row, rowNext, isReportTypeOpenXml);
            // Called before the split row's vertical-merge flags are set, so merge parents found
            // in the new first row are relinked to the cells on the next page.
            mergeSplitCells(nextTable, table.getLastRow(), false, isReportTypeOpenXml);
            for (int indCell = 0; indCell < row.getCellCount(); indCell++) {
                ElementCell cell = row.getCell(indCell);
                if (cell.hasVertMergeParent())
                    cell.setVertMerge(true);
            }
            if (needsRowSplit(table, rowIndex))
                copyHeaderRows(nextTable);
            nextTable.invalidateLayout();
            nextTable.computeRowOffset();

            // lay out the row again, keeping its top where it was
            int y = row.getBounds().y;
            row.layoutRow(table, true, true, false);
            if (row.getBounds().y > y)
                row.getBounds().setTop(y);
            else
                row.getBounds().y = y;
            rowNext.layoutRow(nextTable, false, false, false);
            rtn.elements.add(table);
            rtn.elements.add(new ElementBreak(breakType));
            rtn.elements.add(nextTable);
            rtn.firstPageCount = 2;
            return rtn;
        }

        // move the row to the top of next page
        boolean tablePrevIsPageBreak = table.getPrev() instanceof ElementBreak && ((ElementBreak) table.getPrev()).isPageRelated();
        if (rtn.elements.isEmpty() && breakType == 2 && !tablePrevIsPageBreak)
            rtn.startsWithBreak = true;

        // The first row does not fit, so the whole table moves to the next page with the break
        // placed ahead of it and only the break counting toward this page.
        if (rowIndex == 0) {
            rtn.elements.add(new ElementBreak(breakType));
            rtn.elements.add(table);
            rtn.firstPageCount = 1;
            return rtn;
        }
        ElementTable nextTable = PageBreakSplitter.cloneTailTable(table, rowIndex, isReportTypeOpenXml);
        mergeSplitCells(nextTable, table.getLastRow(), true, isReportTypeOpenXml);

        // The last row on this page is given break-after 2 unless it already has break-after 1,
        // then laid out again with that setting.
        if (table.getLastRow().getBreakAfter() != 1)
            table.getLastRow().setBreakAfter(2);
        table.getLastRow().layoutRow(table, false, true, false);
        // Copy and paste header rows if necessary
        if ((table.getHeaderRowCount() > 0 && rowIndex > table.getHeaderRowCount()) || table.getProps().getHeaderRowIndices() != null) {

            // Verify if the rest of the split table has any content
            boolean empty = true;
            // Header rows are copied only when at least one row of the continuation has a
            // non-blank cell, so an all-blank tail gets no repeated header.
            for (int i = 0; i < nextTable.getRowCount(); i++) {
                if (!nextTable.getRow(i).allCellsBlank(true)) {
                    empty = false;
                }
            }

            if (!empty) {
                copyHeaderRows(nextTable);
            }
        }

        nextTable.computeRowOffset();
        rtn.elements.add(table);
        rtn.elements.add(new ElementBreak(breakType));
        rtn.elements.add(nextTable);
        rtn.firstPageCount = 2;
        return rtn;
    }

    /**
     * Returns whether the header rows have to be copied to the part of the table on the next page.
     * @param table table
     * @param rowIndex row index
     */
    private static boolean needsRowSplit(ElementTable table, int rowIndex) {
        // Headers repeat when the split comes at or after the header rows (unlike the move case,
        // which needs rowIndex to be past them) or when an explicit header range is set, but not
        // when a single data row remains that holds only a break.
        return ((table.getHeaderRowCount() > 0 && rowIndex >= table.getHeaderRowCount()) || table.getProps().getHeaderRowIndices() != null) && !hasSingleRemainingRow(table);
    }

    /**
     * Returns whether the table has a single non-header row and its last row holds only a break.
     * @param table table to check
     */
    private static boolean hasSingleRemainingRow(ElementTable table) {
        boolean onlyOneRow = table.getRowCount() - table.getHeaderRowCount() == 1;
        // With, say, 3 rows and 2 header rows there is one data row; the result is then whatever
        // the last row's isOnlyBreak reports, otherwise false.
        return onlyOneRow ? table.getLastRow().isOnlyBreak() : false;
    }

    /**
     * Moves the rows from <code>rowStart</code> on into a new table that continues this table on the next page.
     * @param table        The table this is from.
     * @param rowStart     The index of the first row to be in the new table.
     * @param isOpenXmlReport if is OpenXml
     * @return The new table.
     */
    public static ElementTable cloneTailTable(ElementTable table, int rowStart, boolean isOpenXmlReport) {
        // The copy becomes the continuation linked after table; splitRows then moves rows rowStart
        // through the end into it.
        ElementTable nextTable = table.copy(3, 0);
        table.setAfter(nextTable);
        nextTable.setBefore(table);
        nextTable.setSplit(true);
        table.splitRows(nextTable, rowStart, table.getRowCount());
        // The boundary rows on both sides change, so the caches of their cells are cleared.
        for (int indRow = 0; indRow < table.getLastRow().getCellCount(); indRow++) {
            ElementCell cell = table.getLastRow().getCell(indRow);
            cell.clearCache();
        }
        if (nextTable.getRowCount() > 0) {
            for (int indRow1 = 0; indRow1 < nextTable.getRow(0).getCellCount(); indRow1++) {
                ElementCell cell1 = nextTable.getRow(0).getCell(indRow1);
                cell1.clearCache();
            }
        }

        // In OpenXml reports, when the table is explicitly right to left but the table is
        // currently reversed, this page's rows are reversed back.
        if (isOpenXmlReport && table.getProps().ltr != null && table.getProps().ltr == false && table.isReversed())
            table.reverseRows();

        return nextTable;
    }

    /**
     * Copies the header rows of the first part of the table and inserts them at the top of <code>table</code>.
     * @param table table to which header rows will be copied
     */
    public static void copyHeaderRows(ElementTable table) {

        // find the whole table, we need it.
        ElementTable firstTable = table.getPrevious();
        while (firstTable.getPrevious() != null)
            firstTable = firstTable.getPrevious();

        // We don't want to copy the whole table.
        if (firstTable.getRowCount() <= firstTable.getHeaderRowCount())
            return;

        ElementRow row;
        int indexStartRow;
        int indexEndRow;

        if (table.getProps().getHeaderRowIndices() == null) {
            indexStartRow = 0;
            DebugException2.breakIf(firstTable.getRowCount() < firstTable.getHeaderRowCount());
            // With no explicit range the header rows 0 through headerRowCount-1 are copied, for
            // example rows 0 to 2 when there are 3 headers, limited by the first table's last row.
            indexEndRow = Math.min(firstTable.getRowCount() - 1, firstTable.getHeaderRowCount() - 1);
        } else {
            // An explicit header range is inclusive at both ends, for example {1, 2} copies rows 1
            // and 2 to indexes 0 and 1.
            indexStartRow = firstTable.getProps().getHeaderRowIndices()[0];
            DebugException2.breakIf(firstTable.getRowCount() < firstTable.getProps().getHeaderRowIndices()[1]);
            indexEndRow = Math.min(firstTable.getRowCount() - 1, firstTable.getProps().getHeaderRowIndices()[1]);
        }

        int indexSrc = indexStartRow, indexDest = 0;
        while (indexSrc <= indexEndRow) {
            row = firstTable.getRow(indexSrc).copyRow(3, 3);
            row.setDuplicatedHeader(true);
            table.insertRow(indexDest, row);
            indexSrc++;
            indexDest++;
        }

        // Copied rows are checked from index 1; each merged cell's parent is searched in the
        // earlier rows of firstTable and repointed at the copy at the same position, so the merge
        // stays inside the copied header.
        int numRows = Math.min(indexEndRow - indexStartRow + 1, table.getRowCount() - 1);
        for (int i = 1; i <= numRows; i++) {
            row = table.getRow(i);
            for (int indCell = 0; indCell < row.getCellCount(); indCell++) {
                int rowCellParent;
                int indCellParent;
                ElementCell parent;
                ElementRow parentRow;
                ElementCell cellCursor = row.getCell(indCell);
                if (!cellCursor.hasVertMergeParent())
                    continue;
                DebugException2.breakIf(table.getProps().getHeaderRowIndices() != null);
                // point the merge parent at the copy of the parent's cell in the copied rows
                for (rowCellParent = 0; rowCellParent < i; rowCellParent++) {
                    // find what cell is the parent
                    if (rowCellParent >= firstTable.getRowCount()) {
                        DebugException2.breakIfDebug();

                    } else {
                        parentRow = firstTable.getRow(rowCellParent);
                        for (indCellParent = 0; indCellParent < parentRow.getCellCount(); indCellParent++) {
                            parent = parentRow.getCell(indCellParent);
                            if (parent.getReferenceId() != cellCursor.getVertMergeParent().getReferenceId())
                                continue;
                            cellCursor.setVertMergeParent(table.getRow(rowCellParent).getCell(indCellParent));
                            // Setting the loop index to i ends the outer search once the parent is
                            // found.
                            rowCellParent = i;
                            break;
                        }
                    }
                }

            }

        }

    }

    /**
     * Fixes up merged cells that are split across page breaks.
     * @param tableSecond the part of the table on the next page
     * @param lastRowInFirstTable the last row of the part of the table on this page
     * @param keepOnPrev true to take one row off the merge span of each parent cell on the first page
     * @param isReportTypeOpenXml if is OpenXml
     */
    public static void mergeSplitCells(ElementTable tableSecond, ElementRow lastRowInFirstTable, boolean keepOnPrev, boolean isReportTypeOpenXml) {
        ElementCell cellFirstPage;
        ElementCell cellSecondPage;
        // Only the first row of the continuation can hold children whose merge parent is on the
        // previous page; a continuation with no rows would fail here.
        ElementRow row = tableSecond.getRow(0);
        boolean breakBody = true;
        for (int indCell = 0; indCell < row.getCellCount(); indCell++) {
            cellFirstPage = null;
            cellSecondPage = row.getCell(indCell);
            if (!cellSecondPage.hasVertMergeParent())
                continue;
            cellFirstPage = cellSecondPage.getVertMergeParent();
            cellFirstPage.setVertMergeNextPage(cellSecondPage);
            cellSecondPage.setVertMergePrevPage(cellFirstPage);
            // split the parent's content between the two pages
            if (breakBody) {
                ListBody[] bodies = PageBreakSplitter.splitBodies(cellFirstPage.getBody(), 3, false, isReportTypeOpenXml);
                cellFirstPage.getBody().clear();
                cellFirstPage.getBody().addAll(bodies[0]);
                cellSecondPage.getBody().addAll(bodies[1]);
            }
            if (keepOnPrev)
                cellFirstPage.setVertMergeSpan(cellFirstPage.getVertMergeSpan() - 1);
            // the cell on the next page becomes the new merge parent
            cellSecondPage.setVertMergeParent(null);
            cellSecondPage.setVertMergeSpan(1);
            cellSecondPage.setVertMerge(false);
            cellSecondPage.setLastOnPage(false);
            // The merge ran on into the following rows: each child is moved to the new parent,
            // adding one to its span and taking one from the old parent's span; the scan stops at
            // the first row with no such child.
            for (int indRow = 1; indRow < tableSecond.getRowCount(); indRow++) {
                ElementRow rowChildren = tableSecond.getRow(indRow);
                boolean hitIt = false;
                for (int indCell1 = 0; indCell1 < rowChildren.getCellCount(); indCell1++) {
                    ElementCell cellChildren = rowChildren.getCell(indCell1);
                    if (cellChildren.getVertMergeParent() != cellFirstPage)
                        continue;
                    cellChildren.setVertMergeParent(cellSecondPage);
                    cellSecondPage.setVertMergeSpan(cellSecondPage.getVertMergeSpan() + 1);
                    cellFirstPage.setVertMergeSpan(cellFirstPage.getVertMergeSpan() - 1);
                    hitIt = true;
                }
                if (!hitIt)
                    break;
            }
            // A span below 2 covers a single cell, so it is no longer a merge and is cleared.
            if (cellFirstPage.getVertMergeSpan() < 2)
                cellFirstPage.clearVertMerge();

            if (cellSecondPage.getVertMergeSpan() < 2)
                cellSecondPage.clearVertMerge();

        }
    }

    /**
     * For each cell in <code>rowThisPage</code>, a matching cell is created and added to <code>rowNextPage</code>.
     * The data of each cell that does not start a vertical merge is split between the two cells.
     * @param rowThisPage row to process
     * @param rowNextPage row to fill
     * @param isReportTypeOpenXml if is OpenXml
     */
    private static void splitRowCells(ElementRow rowThisPage, ElementRow rowNextPage, boolean isReportTypeOpenXml) {
        ElementCell cellThisPage, cellNextPage;
        ListBody[] bodies;
        for (int indCell = 0; indCell < rowThisPage.getCellCount(); indCell++) {
            // clone the cell for the next page
            cellThisPage = rowThisPage.getCell(indCell);
            cellNextPage = cellThisPage.copy(3, 0);
            cellThisPage.setAfter(cellNextPage);
            cellNextPage.setBefore(cellThisPage);
            // A cell that starts a vertical merge keeps all of its content; its copy joins the
            // merge with span 0 and is reset later by mergeSplitCells.
            if (cellThisPage.isVertMergeStart()) {
                cellNextPage.setVertMergeParent(cellThisPage);
                cellNextPage.setVertMergeSpan(0);
            }
            if (!cellThisPage.isVertMergeStart()) {
                // Move data to this-page cell
                bodies = PageBreakSplitter.splitBodies(cellThisPage.getBody(), 3, false, isReportTypeOpenXml);
                cellThisPage.getBody().clear();
                cellThisPage.getBody().addAll(bodies[0]);
                // end the this-page part with a break
                if ((bodies[0].size() == 0 || !(bodies[0].getLast() instanceof ElementBreak)) && !cellThisPage.hasVertMergeParent())
                    cellThisPage.getBody().append(new ElementBreak(3));

                // Move data to next-page cell
                cellNextPage.getBody().addAll(bodies[1]);
            }
            // Add the cloned cell to the second row
            rowNextPage.addCell(cellNextPage);
        }
    }

    /**
     * Seperates <code>ListBody</code> <code>body</code> into two pieces, the first being on the current page and the second being on the next page.
     * This will split each element as necessary.
     * @param body        existing body
     * @param breakType break type
     * @param prevIsPageBreak if previous columns is page break
     * @param isReportTypeOpenXml if is OpenXml
     * @return The two new <code>ListBody</code>'s.
     */
    private static ListBody[] splitBodies(ListBody body, int breakType, boolean prevIsPageBreak, boolean isReportTypeOpenXml) {
        ListBody pair[] = new ListBody[2];
        pair[0] = new ListBody();
        pair[1] = new ListBody();
        // Status 3 stays on this page, status 2 is split through splitElement, and any other
        // status goes to the next page.
        for (Element elementScan : body) {
            if (elementScan.getStatus() == 3) {
                pair[0].append(elementScan);

            } else if (elementScan.getStatus() != 2) {
                pair[1].append(elementScan);
            } else {
                BreakResult rslt = PageBreakSplitter.splitElement(elementScan, breakType, prevIsPageBreak, isReportTypeOpenXml);
                if (rslt.firstPageCount > 0)
                    pair[0].addAll(rslt.elements.subList(0, rslt.firstPageCount));
                if (rslt.elements.size() > rslt.firstPageCount)
                    pair[1].addAll(rslt.elements.subList(rslt.firstPageCount, rslt.elements.size()));
            }
        }
        return pair;
    }

    /**
     * Seperates <code>elementBody</code> into two pieces, the first being on the current page and the second being on the next page.
     * This will modify <code>elementBody</code>.
     * @param elementBody existing body
     * @param breakType type of break
     * @param prevIsPageBreak if previous body is page break
     * @param isReportTypeOpenXml if is OpenXml
     * @return The two parts of <code>elementBody</code>.
     */
    private static BreakResult splitBody(Element elementBody, int breakType, boolean prevIsPageBreak, boolean isReportTypeOpenXml) {

        BreakResult rtn = new BreakResult();
        Element elemBreak = new ElementBreak(breakType);

        // If paragraph is totally on this page:
        if (elementBody.getStatus() == 3) {
            rtn.elements.add(elementBody);
            rtn.elements.add(elemBreak);
            rtn.firstPageCount = 2;
            return rtn;

            // If paragraph is totally on next page:
        } else if (elementBody.getStatus() == 1) {
            rtn.elements.add(elemBreak);
            rtn.elements.add(elementBody);
            rtn.firstPageCount = 1;
            return rtn;

            // If paragraph doesn't support splitting, don't split it:
        } else if (!(elementBody instanceof IElementPageBreak)) {
            rtn.elements.add(elementBody);
            rtn.elements.add(elemBreak);
            rtn.firstPageCount = 2;
            return rtn;

            // Duplicate and adjust the elements:
        } else {
            Element elemNextPage;
            // The copy is the next-page part; it is linked after the original and its own
            // after-link is cleared so the chain ends with it.
            elemNextPage = elementBody.duplicate(3, 0);
            ((IElementPageBreak) elementBody).setAfter(elemNextPage);
            ((IElementPageBreak) elemNextPage).setBefore(elementBody);
            ((IElementPageBreak) elemNextPage).setAfter(null);
            ElementChar charLast = null;
            List<Element> addToThisPage = new ArrayList<Element>();
            ElementChar firstChar = null;
            ListBody bodyNextPage = ((IElementBody) elemNextPage).getListBody();

            boolean nextPage = false; // Switch to indicate when we are no longer on this page.
            boolean firstElement = true; // Switch to let us know when the first element is processed.

            for (Iterator<Element> it = ((IElementBody) elementBody).getListBody().iterator(); it.hasNext(); ) {
                Element elemOn = it.next();

                // A nested table without a status is handled as split across both pages.
                if (elemOn instanceof ElementTable && elemOn.getStatus() == 0) {
                    elemOn.setStatus((byte) 2);
                }


                // Element is on this page, and no parts of it will go on next page:
                if (elemOn.getStatus() == 3 && !nextPage) {
                    if (elemOn instanceof ElementChar)
                        charLast = (ElementChar) elemOn;
                    firstElement = false;
                    continue;

                    // The first char of the body is kept on this page:
                } else if (elemOn instanceof ElementChar && elemOn.getStatus() == 1 && elemOn.equals(((IElementBody) elementBody).getListBody().getFirst())) {
                    elemOn.setStatus((byte) 3);
                    charLast = (ElementChar) elemOn;
                    firstElement = false;
                    continue;
                } else {

                    // Otherwise, we are now on the next page; everything from here on goes on the next page.
                    it.remove();
                    nextPage = true;

                    // If this is a char and the last char was notated:
                    if (charLast != null) {
                        // Delete that char:
                        if (elemOn instanceof ElementChar)
                            charLast = null;

                            // Don't modify eoln:
                        else if (elemOn instanceof ElementEoln)
                            ;

                            // Create new instance of that char to pass to the next page to get the font and size:
                        else {
                            charLast = charLast.copy(3, 1);
                            charLast.setStatus((byte) 1);
                            bodyNextPage.append(charLast);
                            charLast = null;
                        }
                    }

                    // Element is entirely on next page:
                    if (elemOn.getStatus() != 2) {
                        // the first element stays on this page
                        if (firstElement) {
                            if (elemOn instanceof ElementChar)
                                firstChar = (ElementChar) elemOn;
                            addToThisPage.add(elemOn);
                            firstElement = false;
                            // If the next page does not start with a char and our element is not a char, copy the first char
                            // and put it on the next page first.
                        } else if (!(elemOn instanceof ElementChar) && firstChar != null && (bodyNextPage.size() == 0 || !(bodyNextPage.getFirst() instanceof ElementChar))) {
                            bodyNextPage.append(new ElementChar(firstChar));
                            firstChar = null;
                            bodyNextPage.append(elemOn);
                        } else
                            bodyNextPage.append(elemOn);

                        // Element will be on both pages:
                    } else {
                        // split the nested element recursively
                        BreakResult brkElements = splitElement(elemOn, 7, prevIsPageBreak, isReportTypeOpenXml);
                        // A first element must leave something on this page, so a result with
                        // nothing for the first page is forced to put one element here.
                        if (firstElement && brkElements.firstPageCount == 0) {
                            DebugException2.breakIfDebug();
                            brkElements.firstPageCount = 1;
                            firstElement = false;
                        }
                        if (brkElements.firstPageCount > 0)
                            addToThisPage.addAll(brkElements.elements.subList(0, brkElements.firstPageCount));
                        if (brkElements.elements.size() > brkElements.firstPageCount) {
                            if (!(brkElements.elements.get(brkElements.firstPageCount) instanceof ElementChar) && firstChar != null && (bodyNextPage.size() == 0 || !(bodyNextPage.getFirst() instanceof ElementChar))) {
                                bodyNextPage.append(new ElementChar(firstChar));
                                firstChar = null;
                            }
                            bodyNextPage.addAll(brkElements.elements.subList(brkElements.firstPageCount, brkElements.elements.size()));
                        }
                    }
                }
            }

            //After we get done, add those elements that are to go on this page and return:
            if (addToThisPage.size() > 0)
                ((IElementBody) elementBody).getListBody().addAll(addToThisPage);

            if (elementBody instanceof ElementPara) {
                ((ElementPara) elementBody).calculateRect(false);
            }
            if (elemNextPage instanceof ElementPara) {
                ((ElementPara) elemNextPage).calculateRect(false);
                ((ElementPara) elemNextPage).setBullet((String) null);
            }

            rtn.elements.add(elementBody);
            rtn.elements.add(elemBreak);
            rtn.elements.add(elemNextPage);
            rtn.firstPageCount = 2;
            return rtn;
        }
    }
}
