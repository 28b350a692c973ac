package net.evsavo.xmlreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import net.evsavo.document.DocBody;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.report.data.ProcessorContext;

public class ReportProcessor implements ProcessorContext {

    public int counter = 0;
    UdtUpdate[] udtUpdates;
    public List<List<ImportInfo>> importInfoLists = new ArrayList<>();

    /** holds the top cell of a vertical merge and the row it starts on */
    private static class VerticalMerge {
        /** The top cell */
        ElementCell cell;
        /** the row the top of the cell was on */
        int rowIndex;

        public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
            this.cell = firstVertParent;
            this.rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        /** cell may not have ended up with a correct span, so correct on release */
        public void release() {
            if (cell != null) {
                // A merge covering fewer than two rows is no merge, so the top cell drops its
                // merge flags rather than keep a span of 0 or 1.
                if (cell.getVertMergeSpan() < 2)
                    cell.clearVertMerge();
            }

            cell = null;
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
                int columnOn = rowOn.getRowProps().getStartColumn();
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

    /** holds start and end range of a table. */
    private static class TableRange {
        /** top of table */
        private int startIndex = -1;
        /** bottom of table */
        private int endIndex = -1;

        public TableRange(DocBody body) {
            ElementTable table = body.findTable();
            // Without a table both indexes stay -1.
            if (table != null) {
                int level = table.getNestLevel();
                this.startIndex = body.getRowNumAt(level);
                this.endIndex = body.getColumnAt(level);
            }
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

    }

    /** used to hold paired paragraph and character data */
    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar character = null;
    }

    public enum LinkStatus {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;

        public static LinkStatus[] copyValues() {
            return values().clone();
        }

        public static LinkStatus fromName(String name) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null.
            return valueOf(LinkStatus.class, name);
        }

    }

    public enum ReportValue {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES;

        public static ReportValue[] copyValues() {
            return values().clone();
        }

        public static ReportValue fromName(String name) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null.
            return valueOf(ReportValue.class, name);
        }

    }

}
