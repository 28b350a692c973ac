package net.evsavo.xmlreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.evsavo.document.DocBody;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataContext;

@SuppressWarnings("RedundantIfStatement")
public class TemplateProcessor implements ProcessContext {

    private static final ClassLogger LOG = ClassLogger.getLogger(TemplateProcessor.class);

    public DataContext dataContext;
    public int expansionCount = 0;
    private Locale locale;

    /**
     * A list of all updates made to UDTs.
     */
    UdtUpdate[] udtUpdates;

    public List<List<ImportInfo>> importInfos2 = new ArrayList<>();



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
            caseResult = dataContext.getDataSource(foundSwitch != null ? foundSwitch.getDatasource() : searchedTag.getDatasource()).getCase(searchedTag, dataContext.getParameters(),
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
            if ((cell != null) && (cell.getVertMergeCount() < 2))
                cell.clearVertMerge();

            cell = null;
        }
    }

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
            if (!cell.isVertMerged())
                return;

            if (cell.isVertMergeFirst())
                referenceCells.put(cell.getReferenceId(), null);
            else {
                // A continuation cell takes one off the count of the first cell it merges into,
                // keyed by the parent's reference id.
                ElementCell destFirst = tableCells.get(cell.getVertMergeParent().getReferenceId());
                if (destFirst != null)
                    destFirst.setVertMergeCount(destFirst.getVertMergeCount() - 1);
                else
                    DebugSupport.trap();       // Vertical merge info is inconsistent.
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
            if (!destCell.isVertMergeContinuation() || !referenceCells.containsKey(srcReferenceId))
                return;

            ElementCell first = referenceCells.get(srcReferenceId);
            if (first == null) {
                // The first continuation copied for a reference id becomes the new first cell, and
                // later ones attach to it and raise its count.
                referenceCells.put(srcReferenceId, destCell);
                destCell.makeVertMergeFirst();
            }
            else {
                destCell.setVertMergeParent(first);
                first.setVertMergeCount(first.getVertMergeCount() + 1);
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
                int columnOn = rowOn.getProperties().getColumnsBefore();

                for (int indexCell = 0; indexCell < rowOn.getCellCount(); indexCell++) {
                    ElementCell cellOn = rowOn.getCell(indexCell);

                    // Grows the per-column list so every column this cell covers has a slot,
                    // counting columns skipped before the row and earlier spans.
                    for (int index = listCellInfo.size(); index < (columnOn + cellOn.getColumnSpan()); index++)
                        listCellInfo.add(new VerticalMerge(null, 0));

                    VerticalMerge vmci = listCellInfo.get(columnOn);
                    if (cellOn.isVertMergeContinuation()) {
                        // A continuation only joins the merge above when that first cell spans the
                        // same number of columns; otherwise it starts a new merge at this column.
                        if (vmci.hasCell()  &&  vmci.cell.getColumnSpan() == cellOn.getColumnSpan()) {
                            cellOn.setVertMergeParent(vmci.cell);
                            vmci.cell.setVertMergeCount(vmci.cell.getVertMergeCount() + 1);
                        }
                        else {
                            vmci.release();
                            cellOn.makeVertMergeFirst();
                            listCellInfo.set(columnOn, new VerticalMerge(cellOn, indexRow));
                        }
                    }
                    else if (cellOn.isVertMergeFirst()) {
                        vmci.release();
                        cellOn.setVertMergeCount(1);
                        listCellInfo.set(columnOn, new VerticalMerge(cellOn, indexRow));
                    }
                    else
                        vmci.release();

                    // Columns covered by the extra span of this cell cannot carry a merge from
                    // above, so those slots are closed.
                    for (int index = 1; index < cellOn.getColumnSpan(); index++)
                        listCellInfo.get(columnOn + index).release();
                    columnOn += cellOn.getColumnSpan();
                }
            }

            // Closes merges still open at the bottom of the table so one-cell merges lose their
            // flag.
            for (VerticalMerge vmci : listCellInfo)
                vmci.release();
        }
    }

    private static class TableBounds {
        /**
         * Both indexes stay -1 when the body has no current table.
         */
        private int startIndex = -1;
        private int endIndex = -1;

        public TableBounds(DocBody body) {
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getNestingLevel();
                // Start and end come from the body at the current table's nesting level, so nested
                // tables give the inner table's range.
                startIndex = body.getTableStart(level);
                endIndex = body.getTableEnd(level);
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

        /**
         * Returns a copy so callers can change the array without touching the enum's values.
         */
        public static LinkState[] copyValues() { return (LinkState[])values().clone(); }
        /**
         * Throws IllegalArgumentException for a name that is not one of the constants, and
         * NullPointerException for null.
         */
        public static LinkState fromName(String name) { return Enum.valueOf(LinkState.class, name); }
    }

    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES;

        public static RemoveMode[] copyValues() { return (RemoveMode[])values().clone(); }
        public static RemoveMode fromName(String name) { return Enum.valueOf(RemoveMode.class, name); }
    }
}
