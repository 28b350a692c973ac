package net.evsavo.document.element.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlWriter;

/**
 * The widths of all columns in a worksheet.
 */
public class ColumnWidths implements Serializable {
    /**
     * Kept sorted by column with non-overlapping spans. getLastColumn and the insert in
     * setColumnWidth rely on this order.
     */
    private List<ColumnInfo> columns;
    /**
     * Used to convert between twips and the width units that ColumnInfo stores.
     */
    private double maxDigitWidth;

    ColumnWidths() {
        columns = new ArrayList<ColumnInfo>();
    }

    ColumnWidths(double maxDigitWidthTwips) {
        columns = new ArrayList<ColumnInfo>();
        maxDigitWidth = maxDigitWidthTwips;
    }

    ColumnWidths(ColumnWidths src) {
        // The list is copied so the two objects can change independently, but the ColumnInfo
        // objects themselves are shared.
        columns = new ArrayList<ColumnInfo>(src.columns);
        maxDigitWidth = src.maxDigitWidth;
    }

    /**
     * Add a column to the list.  Columns should be added in order.
     *
     * @param column the new column.
     */
    public void addColumn(ColumnInfo column) {
        columns.add(column);
    }

    /**
     * Set the width of a column by its index.  If the column does not exist, it is created.
     *
     * @param indexColumn the index of the column.
     * @param twips       the new width in twips.
     */
    void setColumnWidth(int indexColumn, int twips) {
        for (int index = 0; index < columns.size(); index++) {
            ColumnInfo column = columns.get(index);
            // The index here is zero-based while ColumnInfo spans are one-based, hence the +1.
            // Note that the whole span gets the new width, not only this column.
            if ((column.getMinColumn() <= indexColumn + 1) && (indexColumn + 1 <= column.getMaxColumn())) {
                ColumnInfo.ColumnBuilder builder = new ColumnInfo.ColumnBuilder(column);
                builder.setWidthTwips(twips, maxDigitWidth);
                columns.set(index, builder.build());
                return;
            }
        }

        ColumnInfo cnew = new ColumnInfo.ColumnBuilder().setWidthTwips(twips, maxDigitWidth).setMinColumn(indexColumn + 1).setMaxColumn(indexColumn + 1).build();
        // The new one-column entry goes before the first span that starts after it, which keeps
        // the list sorted.
        for (int index = 0; index < columns.size(); index++) {
            ColumnInfo column = columns.get(index);
            if (cnew.getMaxColumn() < column.getMinColumn()) {
                columns.add(index, cnew);
                return;
            }
        }

        columns.add(cnew);
    }

    /**
     * Get a column by index. Column needs to exist.
     *
     * @param indexColumn the index of the column.
     * @return The column.
     */
    public ColumnInfo getColumn(int indexColumn) {
        ColumnInfo col = findColumn(indexColumn);
        if (col != null)
            return col;

        throw new IndexOutOfBoundsException();
    }

    /**
     * Returns a column by index.
     *
     * @param indexColumn the index of the column.
     * @return the column or null if it doesn't exist.
     */
    public ColumnInfo findColumn(int indexColumn) {
        for (ColumnInfo column : columns)
            if ((column.getMinColumn() <= indexColumn + 1) && (indexColumn + 1 <= column.getMaxColumn()))
                return column;

        return null;
    }

    /**
     * Removes column. If column does not exist, nothing happens.
     *
     * @param indexColumn the index of the column.
     */
    public void removeColumn(int indexColumn) {
        for (Iterator<ColumnInfo> iterator = columns.iterator(); iterator.hasNext(); ) {
            ColumnInfo column = iterator.next();
            if ((column.getMinColumn() <= indexColumn + 1) && (indexColumn + 1 <= column.getMaxColumn()))
                iterator.remove();
        }
    }

    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Get the last column in existance.
     *
     * @return 0 if no columns, else the index of the last column.
     */
    public int getLastColumn() {
        // Returns the one-based max of the last span, so it is 0 only when there are no columns.
        if (columns == null || columns.size() == 0)
            return 0;

        return (columns.get(columns.size() - 1).getMaxColumn());
    }

    /**
     * Writes the XML for all of the columns. cols
     * <p/>
     * If no columns, nothing written..
     *
     * @param xmlWorksheet the worksheet to write the columns to.
     */
    public void writeCols(XmlWriter xmlWorksheet) throws TinyException {
        if (columns.size() == 0)
            return;

        XmlWriter xmlCols = xmlWorksheet.writeText("cols");
        for (ColumnInfo column : columns)
            column.writeXml(xmlCols);
    }

    /**
     * Get the width of a column by index.
     *
     * @return the width of the column in twips.
     */
    public int getColumnWidth(int i) {
        ColumnInfo column = getColumn(i);
        return ColumnInfo.widthToTwips(column.getWidth(), maxDigitWidth);
    }

    /**
     * Removes all columns at or past the given index; a column spanning it is cut down to end there.
     *
     * @param indexMaxColumn the last column to keep.
     */
    public void truncateColumns(int indexMaxColumn) {
        ColumnInfo.ColumnBuilder builder = null;
        for (Iterator<ColumnInfo> iterator = columns.iterator(); iterator.hasNext(); ) {
            ColumnInfo column = iterator.next();

            if (column.getMaxColumn() < indexMaxColumn) {
                continue;
            } else if (column.getMinColumn() <= indexMaxColumn) {
                builder = new ColumnInfo.ColumnBuilder(column);
                builder.setMaxColumn(indexMaxColumn);
            }

            iterator.remove();
        }

        if (builder != null)
            columns.add(builder.build());
    }
}
