package net.evsavo.document.element.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.IntProperty;
import net.evsavo.document.PointInt;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.xlsx.drawing.Drawing;
import net.evsavo.util.SpreadsheetRefs;

/**
 * A worksheet element
 */
public class ElementWorksheet extends ElementSection implements Serializable {
    /**
     * the zoom level for the worksheet as a percent.
     */
    private IntProperty zoomLevel = new IntProperty(300);

    /**
     * This sets whether or not to override the config file and display the headers or not.
     */
    private BoolProperty showHeaders = new BoolProperty(false);

    /**
     * This, if set, indicates whether the sheet is hidden or not.  This overrides the config file.
     */
    private BoolProperty visible = new BoolProperty(true);

    /**
     * This sets the first page to start printing on.  This overrides the config file.
     */
    private IntProperty firstPage = new IntProperty(1);

    /**
     * This overrides the config file and sets the scaling type and number.
     * -4 Scaling is not set.
     * -3 Scaling should be adjusted so that max(pages printed wide, pages printed high) pages are printed. This is the value of scale.
     * 0 Automatic Scaling. Automatic scaling should be used to print on a single page.
     * 1 means use no scaling:  This setting will show the same size and number of pages as displayed on the screen.
     * 1+ Scaling (users printed scale percentage).
     */
    private IntProperty scale = new IntProperty(1);

    /**
     * xlsx files only, this overrides the config file and sets the scaling as a percentage (100 = 100% scale, or as is).
     */
    private IntProperty pageScale = new IntProperty(100);

    /**
     * If present, specifies the worksheet view properties for this worksheet. If this element is omitted, the defaults for this element's attributes take effect.
     * The presence of a SheetView element within the SheetViews element indicates that this worksheet is selected. If there are n SheetView elements present under this element, then n-1 views of this worksheet are hidden. The SheetView that is not contained within a CustomSheetView element, if present, is the active sheet view.
     */
    private SheetView sheetView;

    /**
     * if true this sheet is hidden.
     */
    private boolean hidden = false;

    /**
     * The upper left corner of the element.
     */
    private PointInt upperLeft = new PointInt();

    /**
     * The lower right corner of the element.
     */
    private PointInt lowerRight = new PointInt();

    private ColumnWidths columnWidths;

    /**
     * All the column cell ranges.
     */
    private TreeSet<CellRange> ranges = new TreeSet<CellRange>();

    /**
     * The row id's (xlsx only).
     */
    private ArrayList<String> ids = new ArrayList<String>();

    /**
     * whether the table should show grid lines.
     */
    private BoolProperty showGridLines = new BoolProperty(true);

    /**
     * if set, the data source for this worksheet (in xlsx format: sheet=&lt;sheet name&gt; ref=&lt;ref in sheet&gt;).
     */
    private StringProperty dataSource = new StringProperty();

    /**
     * Pivot Tables, Charts, etc.
     */
    private ArrayList<Object> shapes = new ArrayList<Object>();

    /**
     * Conditional formatting
     */
    private ArrayList<ConditionalFormatRange> formatRules = new ArrayList<ConditionalFormatRange>();

    /**
     * the xml of the worksheetpart, if we should apply rules.  Null means no.
     */
    private XmlElement2 xmlNode;

    /**
     * Drawings in the Excel sheet (graphs, static pictures, charts, etc).
     */
    private List<Drawing> drawings = new ArrayList<Drawing>();

    /**
     * the name of the worksheet.
     */
    private String name;

    private Double defaultRowHeight;
    private Integer defaultColumnWidth;
    /** The default column width in characters (defaultColWidth), null if not set. */
    private Double defaultColWidth;

    /**
     * whether the sheet is printed fit to the page.
     */
    private BoolProperty fitToPage = new BoolProperty(false);

    /**
     * Set when the worksheet came from an inline import and is merged into the report's sheets.
     */
    private boolean mergeInline;

    /**
     * Create a worksheet for the given document header.
     *
     * @param docHdr the document header.
     * @param name the name of the worksheet.
     */
    public ElementWorksheet(DocHeader docHdr, String name) {
        super(docHdr);
        this.name = name;
        // Column widths are in characters of the default font's widest digit (Calibri 11: 120 twips).
        columnWidths = new ColumnWidths(120);
    }

    /**
     * Create a worksheet from a section, copying its headers/footers.
     *
     * @param src Template for copying a new worksheet element from.
     * @param name the name of the worksheet.
     */
    public ElementWorksheet(ElementSection src, String name) {
        super(src, true);
        this.name = name;
        columnWidths = new ColumnWidths();
    }

    /**
     * Most containers and properties are copied, but sheetView, xmlNode and the Drawing and
     * PivotTablePart elements are shared with the source, and formatRules is the same list, so
     * adding rules to one worksheet also adds them to the other.
     */
    public ElementWorksheet(ElementWorksheet src, boolean doHdrs) {
        super(src, doHdrs);
        defaultRowHeight = src.defaultRowHeight;
        defaultColumnWidth = src.defaultColumnWidth;
        defaultColWidth = src.defaultColWidth;
        fitToPage = new BoolProperty(src.fitToPage);

        name = src.name;
        zoomLevel = new IntProperty(src.zoomLevel);
        showHeaders = new BoolProperty(src.showHeaders);
        visible = new BoolProperty(src.visible);
        firstPage = new IntProperty(src.firstPage);
        scale = new IntProperty(src.scale);
        pageScale = new IntProperty(src.pageScale);
        sheetView = src.sheetView;
        hidden = src.hidden;
        upperLeft = new PointInt(src.upperLeft);
        lowerRight = new PointInt(src.lowerRight);
        columnWidths = new ColumnWidths(src.columnWidths);
        ranges = new TreeSet<CellRange>(src.ranges);
        ids = new ArrayList<String>(src.ids);
        showGridLines = new BoolProperty(src.showGridLines);
        dataSource = new StringProperty(src.dataSource);
        shapes= new ArrayList<Object>(src.shapes);
        drawings = new ArrayList<Drawing>(src.drawings);
        xmlNode = src.xmlNode;
        formatRules = src.formatRules;
    }

    /**
     * Both flags are ignored; the copy always includes headers and footers.
     */
    public ElementWorksheet copyWorksheet(int copyProps, int copyBody) {
        return new ElementWorksheet(this, true);
    }

    /**
     * Identity is the name plus the corners; other settings are not compared. A null name throws
     * NullPointerException here.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementWorksheet))
            return false;

        ElementWorksheet that = (ElementWorksheet) obj;
        if (!that.upperLeft.equals(this.upperLeft))
            return false;
        if (!that.lowerRight.equals(this.lowerRight))
            return false;
        return that.name.equals(this.name);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so objects that are equal get equal hashes.
        return name.hashCode() ^ upperLeft.hashCode() ^ lowerRight.hashCode();
    }

    public static final class SheetView {
        private static final SpreadsheetRefs.CellRef DEFAULT_TOP_LEFT_CELL = new SpreadsheetRefs.CellRef(0, 0);
        public final Boolean showFormulas;
        public final Boolean showGridLines;
        public final Boolean showOutlineSymbols;
        public final Boolean showRowColHeaders;
        public final Boolean showRuler;
        public final Boolean showWhiteSpace;
        public final Boolean showZeros;
        public final SpreadsheetRefs.CellRef topLeftCell;
        public final Integer zoomScale;
        public final Pane pane;

        public SheetView(Boolean showFormulas, Boolean showGridLines, Boolean showOutlineSymbols, Boolean showRowColHeaders, Boolean showRuler, Boolean showWhiteSpace, Boolean showZeros, SpreadsheetRefs.CellRef topLeftCell, Integer zoomScale, Pane pane) {
            this.showFormulas = showFormulas;
            this.showGridLines = showGridLines;
            this.showOutlineSymbols = showOutlineSymbols;
            this.showRowColHeaders = showRowColHeaders;
            this.showRuler = showRuler;
            this.showWhiteSpace = showWhiteSpace;
            this.showZeros = showZeros;
            this.topLeftCell = topLeftCell;
            this.zoomScale = zoomScale;
            this.pane = pane;
        }

        public SheetView(SheetView src) {
            showFormulas = src.showFormulas;
            showGridLines = src.showGridLines;
            showOutlineSymbols = src.showOutlineSymbols;
            showRowColHeaders = src.showRowColHeaders;
            showRuler = src.showRuler;
            showWhiteSpace = src.showWhiteSpace;
            showZeros = src.showZeros;
            topLeftCell = src.topLeftCell;
            zoomScale = src.zoomScale;
            pane = src.pane;
        }


        public boolean isShowFormulas() {
            // Each unset (null) flag reads as true, and an unset zoom reads as 100 percent.
            return showFormulas == null ? true : showFormulas;
        }

        public boolean isShowGridLines() {
            return showGridLines == null ? true : showGridLines;
        }

        public boolean isShowOutlineSymbols() {
            return showOutlineSymbols == null ? true : showOutlineSymbols;
        }

        public boolean isShowRowColHeaders() {
            return showRowColHeaders == null ? true : showRowColHeaders;
        }

        public boolean isShowRuler() {
            return showRuler == null ? true : showRuler;
        }

        public boolean isShowWhiteSpace() {
            return showWhiteSpace == null ? true : showWhiteSpace;
        }

        public boolean isShowZeros() {
            return showZeros == null ? true : showZeros;
        }

        public SpreadsheetRefs.CellRef getTopLeftCell() {
            // An unset top-left cell reads as the first cell (0,0), shared through one static
            // instance.
            return topLeftCell == null ? DEFAULT_TOP_LEFT_CELL : topLeftCell;
        }

        public int getZoomScale() {
            return zoomScale == null ? 100 : zoomScale;
        }

        public static final class Pane {
            public final String activePane;
            public final String state;
            public final SpreadsheetRefs.CellRef topLeftCell;
            public final Float xSplit;
            public final Float ySplit;

            public Pane(String activePane, String state, SpreadsheetRefs.CellRef topLeftCell, Float xSplit, Float ySplit) {
                this.activePane = activePane;
                this.state = state;
                this.topLeftCell = topLeftCell;
                this.xSplit = xSplit;
                this.ySplit = ySplit;
            }

            public Pane(Pane src) {
                activePane = src.activePane;
                state = src.state;
                topLeftCell = src.topLeftCell;
                xSplit = src.xSplit;
                ySplit = src.ySplit;
            }

            public SpreadsheetRefs.CellRef getTopLeftCell() {
                return topLeftCell == null ? DEFAULT_TOP_LEFT_CELL : topLeftCell;
            }

            public float getXSplit() {
                // An unset split reads as 0, meaning no split on that axis.
                return xSplit == null ? 0.0f : xSplit;
            }

            public float getYSplit() {
                return ySplit == null ? 0.0f : ySplit;
            }
        }
    }


    public void setMergeInline(boolean mergeInline) {
        this.mergeInline = mergeInline;
    }

    public void addDrawing(Object shape) {
        shapes.add(shape);
    }

    /**
     * Bad naming - this gets the shapes (charts, pivot tables, etc).
     *
     * @return the shapes of this worksheet.
     */
    public Object[] rightMarginWithGutter() {
        return shapes.toArray();
    }


    public void addFormatRules(List<ConditionalFormatRange> rules) {
        formatRules.addAll(rules);
    }

    /**
     * Applies each rule to the cells it covers, clipped to the table. Rows past the end stop the
     * row loop, and columns past a row's cell count are skipped. With the open-ended end from
     * CellRange(row, col), the loops reach only the table's edge.
     */
    public void applyFormatRules(ElementTable table) {
        for (ConditionalFormatRange rule : formatRules) {
            CellRange range = rule.range;
            for (int y = range.start.getY(); y <= range.end.getY(); y++) {
                if (y >= table.getRowCount())
                    break;
                ElementRow row = table.getRow(y);
                for (int x = range.start.getX(); x <= range.end.getX() && x < row.getCellCount(); x++) {
                    try {
                        ElementCell elementCell = row.getCell(x);
                        elementCell.addCfRule(rule);
                    } catch (IndexOutOfBoundsException ex) {
                        Log.getLogger(ElementWorksheet.class).info("Failed applying conditional formatting rule: " + rule.ruleElement.asXml());
                    }
                }
            }
        }
    }

    public List<ConditionalFormatRange> getFormatRules() {
        return formatRules;
    }

    public void setXmlNode(XmlElement2 element) {
        xmlNode = element;
    }

    public XmlElement2 getXmlNode() {
        return xmlNode;
    }

    public ColumnWidths getColumnWidths() {
        return columnWidths;
    }


    public static class CellRange implements Serializable, Comparable {
        private PointInt start;
        private PointInt end;


        /**
         * Opens a range at (row, col) with an end of MAX_VALUE on both axes, so it runs to the end
         * of the sheet until setEnd is called. PointInt takes (x=col, y=row).
         */
        public CellRange(int row, int col) {
            start = new PointInt(col, row);
            end = new PointInt(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        public CellRange(CellRange src) {
            DebugException2.breakIfDebug();
            start = new PointInt(src.start);
            end = new PointInt(src.end);
        }

        /**
         * parse input and set range.
         *
         * @param startCell the top left cell of the range in user form.  i.e. "A1", "AB456", etc.
         * @param endCell   the bottom right cell of the range in user form.  i.e. "A1", "AB456", etc.
         */
        public CellRange(String startCell, String endCell) {
            start = parseCell(startCell);
            end = parseCell(endCell);
        }

        /**
         * Parses a cell name such as "AB12" into zero-based (col, row): AB gives 1*26+2=28, so the
         * column is 27 and the row is 11. Letters and digits may be mixed in any order, and other
         * characters are ignored. A cell with no digits gives row -1, and a cell with no letters
         * is clamped to column 0.
         */
        private PointInt parseCell(String cell) {
            int col = 0;
            int row = 0;
            for (char c : cell.toUpperCase().toCharArray()) {
                if ((c >= 'A') && (c <= 'Z')) {
                    // column letters are base 26 (A = 1 ... Z = 26)
                    col *= 26;
                    col += c - 64;
                } else if ((c >= '0') && (c <= '9')) {
                    row *= 10;
                    row += c - 48;
                }
            }
            return new PointInt(Math.max(col - 1, 0), row - 1);
        }


        public PointInt getStart() {
            return start;
        }

        public PointInt getEnd() {
            return end;
        }

        public void setEnd(int row, int col) {
            end = new PointInt(col, row);
        }


        /**
         * Orders ranges by start row, then start column, then end in reverse, so at the same start
         * the larger range sorts first. The differences can overflow when an end is MAX_VALUE and
         * the other end is negative.
         */
        @Override
        public int compareTo(Object o) {
            CellRange cr = (CellRange) o;

            // If two ranges have the same start and the same end, compareTo returns 0 and the
            // TreeSet keeps only the first one added.
            int rtn = start.getY() - cr.start.getY();
            if (rtn != 0)
                return rtn;
            rtn = start.getX() - cr.start.getX();
            if (rtn != 0)
                return rtn;
            rtn = cr.end.getY() - end.getY();
            if (rtn != 0)
                return rtn;
            return cr.end.getX() - end.getX();
        }
    }


    public CellRange addRange(int row, int col) {
        CellRange range = new CellRange(row, col);
        ranges.add(range);
        return range;
    }

    public CellRange addRange(CellRange range) {
        ranges.add(range);
        return range;
    }

    /**
     * Finds the range that holds (row, col). The lookup key runs from (row, col) to (row, col), so
     * with the reversed-end ordering the nearest entry at or below it is the likeliest to cover it. If that
     * entry does not, the loop scans every range up to the key and the last one that matches wins.
     */
    public CellRange findRange(int row, int col) {
        CellRange key = new CellRange(row, col);
        key.setEnd(row, col);

        CellRange rtn = ranges.floor(key);

        if (rtn == null)
            return null;
        // The range starts on this row at or before the column; a range with a single row must
        // also end at or after the column.
        if ((rtn.getStart().getY() == row) && (rtn.getStart().getX() <= col)
                && ((row < rtn.getEnd().getY()) || (col <= rtn.getEnd().getX())))
            return rtn;
        if ((rtn.getStart().getY() < row) && (row < rtn.getEnd().getY()))
            return rtn;
        if ((rtn.getEnd().getY() == row) && (col <= rtn.getEnd().getX()))
            return rtn;

        rtn = null;
        // Ranges are sorted by start row, so once a range starts below the target row, none of the
        // later ones can contain it.
        for (CellRange range : ranges.headSet(key, true)) {
            if (range.getEnd().getY() < row)
                continue;
            if (row < range.getStart().getY())
                break;
            // at this point range start row <= row <= range end row.

            if (range.getStart().getY() == range.getEnd().getY()) {
                if ((range.getStart().getX() <= col) && (col <= range.getEnd().getX()))
                    rtn = range;
                continue;
            }

            if ((range.getStart().getY() == row) && (range.getStart().getX() <= col))
                rtn = range;
            else if ((range.getStart().getY() < row) && (row < range.getEnd().getY()))
                rtn = range;
            else if ((range.getEnd().getY() == row) && (col <= range.getEnd().getX()))
                rtn = range;

            // there could be more than one, full, range hits.  The last in the list is the overriding one.
        }

        return rtn;
    }

    public void addId(String id) {
        ids.add(id);
    }

    /**
     * An index past the end returns null; a negative index throws.
     */
    public String getId(int index) {
        if (index < ids.size())
            return ids.get(index);
        return null;
    }


    /**
     * Returns the type of object this is.
     *
     * @return 28, the worksheet type.
     */
    @Override
    public int getType() {
        // Type code for a worksheet element.
        return 28;
    }

    /**
     * Returns the name of the worksheet.
     *
     * @return The name of the worksheet.
     */
    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets/gets the zoom level for the worksheet as a percent.
     *
     * @return The zoomLevel.
     */
    public IntProperty getZoomLevel() {
        return zoomLevel;
    }

    /**
     * This sets whether or not to override the config file and display the headers or not.
     *
     * @return The showHeaders.
     */
    public BoolProperty getShowHeaders() {
        return showHeaders;
    }

    /**
     * This is set if the table is visible or not it takes precedence over the config file.
     *
     * @return The visible.
     */
    public BoolProperty isVisible() {
        return visible;
    }

    /**
     * This sets the first page to start printing on.  This overrides the config file.
     *
     * @return The firstPage.
     */
    public IntProperty getFirstPage() {
        return firstPage;
    }

    /**
     * This overrides the config file and sets the scaling type and number.
     * -4 Scaling is not set.
     * -3 Scaling should be adjusted so that max(pages printed wide, pages printed high) pages are printed. This is the value of scale.
     * 0 Automatic Scaling. Automatic scaling should be used to print on a single page.
     * 1 means use no scaling:  This setting will show the same size and number of pages as displayed on the screen.
     * 1+ Scaling (users printed scale percentage).
     *
     * @return The scale.
     */
    public IntProperty getScale() {
        return scale;
    }

    public IntProperty getPageScale() {
        return pageScale;
    }

    /**
     * If present, specifies the worksheet view properties for this worksheet. If this element is omitted, the defaults for this element's attributes take effect.
     * The presence of a SheetView element within the SheetViews element indicates that this worksheet is selected. If there are n SheetView elements present under this element, then n-1 views of this worksheet are hidden. The SheetView that is not contained within a CustomSheetView element, if present, is the active sheet view.
     *
     * @return The sheetView.
     */
    public SheetView getSheetView() {
        return sheetView;
    }

    /**
     * If present, specifies the worksheet view properties for this worksheet. If this element is omitted, the defaults for this element's attributes take effect.
     * The presence of a SheetView element within the SheetViews element indicates that this worksheet is selected. If there are n SheetView elements present under this element, then n-1 views of this worksheet are hidden. The SheetView that is not contained within a CustomSheetView element, if present, is the active sheet view.
     *
     * @param sheetView The sheetView.
     */
    public void setSheetView(SheetView sheetView) {
        this.sheetView = sheetView;
    }

    /**
     * If true, this table is a table that should be hidden.  If false, is a visible table (the default).
     *
     * @return If true, this table is a table that should be hidden.  If false, is a visible table (the default).
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * If true, this table is a table that should be hidden.  If false, is a visible table (the default).
     *
     * @param hidden If true, this table is a table that should be hidden.  If false, is a visible table (the default).
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * The upper left corner of the element.
     *
     * @return The upper left corner of the element.
     */
    public PointInt getUpperLeft() {
        return upperLeft;
    }

    /**
     * The upper left corner of the element.
     *
     * @param upperLeft The upper left corner of the element.
     */
    public void setUpperLeft(PointInt upperLeft) {
        this.upperLeft = upperLeft;
    }

    /**
     * The lower right corner of the element.
     *
     * @return The lower right corner of the element.
     */
    public PointInt getLowerRight() {
        return lowerRight;
    }

    /**
     * The lower right corner of the element.
     *
     * @param lowerRight The lower right corner of the element.
     */
    public void setLowerRight(PointInt lowerRight) {
        this.lowerRight = lowerRight;
    }


    /**
     * whether the table should show grid lines.
     *
     * @return whether the table should show grid lines.
     */
    public BoolProperty getShowGridLines() {
        return showGridLines;
    }

    /**
     * return the data source for this worksheet
     *
     * @return the data source for this worksheet
     */
    public StringProperty getDataSource() {
        return dataSource;
    }

    /**
     * return true if the data source contains the string "sheet=" - if so, then the data adapter must handle just this sheet during the match.
     *
     * @return true if the data source contains the string "sheet=" - if so, then the data adapter must handle just this sheet during the match.
     */
    public boolean hasSheetReference() {
        // Only the substring "sheet=" is checked; the value is not parsed.
        if ((dataSource == null) || (dataSource.getValue() == null))
            return false;
        return dataSource.getValue().contains("sheet=");
    }

    /**
     * Set the width of the column at location 'index' to width.
     *
     * @param index The column location.
     * @param type not used.
     * @param width The width of the column at that location.
     */
    public void setColumnWidth(int index, int type, int width) {
        columnWidths.setColumnWidth(index, width);
    }

    public ColumnInfo getColumn(int index) {
        return columnWidths.findColumn(index);
    }

    /**
     * Return the width of the specified column.
     *
     * @param index The 0 based column.
     * @return The width of the column, or the default width if the column is out of range.
     */
    public int getColumnWidth(int index) {
        // Columns out of range fall back to DEFAULT_WIDTH in twips, which is 10 characters at a
        // digit width of 120 twips.
        try {
            return columnWidths.getColumnWidth(index);
        } catch (IndexOutOfBoundsException ex) {
            return ColumnInfo.DEFAULT_WIDTH;
        }
    }


    /**
     * Return number of columns in this table -or- 1 more than the maximum column number.
     *
     * @return number of columns in this table -or- 1 more than the maximum column number.
     */
    public int getColumnCount() {
        return columnWidths.getLastColumn();
    }

    /**
     * Prevents more than maxCells cells from being defined - removes any beyond maxCells.
     *
     * @param maxCells the number of cells to reduce it to
     */
    public void setMaxColumns(int maxCells) {
        columnWidths.truncateColumns(maxCells);
    }

    /**
     * Maintain the list of Drawings ('xdr' in xlsx) in here.
     * @param drawing a drawing
     */
    public void addXlsxDrawing(Drawing drawing) {
        drawings.add(drawing);
    }

    /**
     * Get all the drawings, if any.
     * @return iterator to the drawings
     */
    public Iterator<Drawing> getDrawings() {
        return drawings.iterator();
    }


    /**
     * Used for searching. Returns the name that must be used for getting an object from the immediate parent
     * object.
     *
     * @return Returns the name that must be used for getting an object from the immediate parent object.
     */
    @Override
    public String queryableName() {
        return "worksheets";
    }

    @Override
    public String toString() {
        return "{worksheet:" + name + "}";
    }

    public double getDefaultRowHeight() {
        // When no row height is set, the fallback is the default column width plus 5; with neither
        // set this gives 8+5 = 13.
        return defaultRowHeight == null ? getDefaultColumnWidth() + 5 : defaultRowHeight;
    }

    public void setDefaultRowHeight(double width) {
        defaultRowHeight = width;
    }
    public boolean hasDefaultRowHeight() {
        return defaultRowHeight != null;
    }

    public int getDefaultColumnWidth() {
        return defaultColumnWidth == null ? 8 : defaultColumnWidth;
    }

    public void setDefaultColumnWidth(int width) {
        defaultColumnWidth = width;
    }

    public boolean hasDefaultColumnWidth() {
        return defaultColumnWidth != null;
    }

    public void setDefaultColWidth(double width) {
        defaultColWidth = width;
    }

    /**
     * whether the sheet is printed fit to the page.
     *
     * @return whether the sheet is printed fit to the page.
     */
    public BoolProperty getFitToPage() {
        return fitToPage;
    }


    /**
     * Return a copy of this element.  The arguments are not used; the whole worksheet is copied.
     *
     * @param copyProps not used.
     * @param copyBody  not used.
     * @return A copy of this element.
     */
    @Override
    public ElementSection copy(int copyProps, int copyBody) {
        return copyWorksheet(copyProps, copyBody);
    }

    /**
     * Copy this object.  The arguments are not used; the whole worksheet is copied.
     *
     * @param copyProps not used.
     * @param copyBody  not used.
     * @return A copy of this object.
     */
    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copyWorksheet(copyProps, copyBody);
    }

    /**
     * Layout: number of pages (horizontal page breaks) the sheet was laid out on.
     */
    private int pageCount;

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
