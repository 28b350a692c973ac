package net.evsavo.document.element.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.document.Background;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IntProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.xlsx.SheetInfo;
import net.evsavo.xmlreport.FontMeasurer;

/**
 * The workbook part of a spreadsheet document: the sheets, the defined names, and the style sheet
 * (number formats, fonts, fills, borders, cell formats, cell style formats, differential formats
 * and the indexed color palette), the pivot caches, tables and connections.
 */
public class ElementWorkbook implements Serializable {

    /** First id given to a number format added by the workbook (ids below are built in). */
    private static final int FIRST_CUSTOM_FORMAT = 164;

    /** The built in number formats, by id. */
    private static final Map<Integer, String> BUILTIN_FORMATS = new HashMap<Integer, String>();

    static {
        // Only the ids listed here are known as built in. Any other id below 164, including 0, has
        // no entry, so getFormatCode gives "" unless the workbook defines it.
        BUILTIN_FORMATS.put(1, "0");
        BUILTIN_FORMATS.put(2, "0.00");
        BUILTIN_FORMATS.put(3, "#,##0");
        BUILTIN_FORMATS.put(4, "#,##0.00");
        BUILTIN_FORMATS.put(9, "0%");
        BUILTIN_FORMATS.put(10, "0.00%");
        BUILTIN_FORMATS.put(11, "0.00E+00");
        BUILTIN_FORMATS.put(12, "# ?/?");
        BUILTIN_FORMATS.put(13, "# ??/??");
        BUILTIN_FORMATS.put(14, "m/d/yyyy");
        BUILTIN_FORMATS.put(15, "d-mmm-yy");
        BUILTIN_FORMATS.put(16, "d-mmm");
        BUILTIN_FORMATS.put(17, "mmm-yy");
        BUILTIN_FORMATS.put(18, "h:mm AM/PM");
        BUILTIN_FORMATS.put(19, "h:mm:ss AM/PM");
        BUILTIN_FORMATS.put(20, "h:mm");
        BUILTIN_FORMATS.put(21, "h:mm:ss");
        BUILTIN_FORMATS.put(22, "m/d/yyyy h:mm");
        BUILTIN_FORMATS.put(37, "#,##0 ;(#,##0)");
        BUILTIN_FORMATS.put(38, "#,##0 ;[Red](#,##0)");
        BUILTIN_FORMATS.put(39, "#,##0.00;(#,##0.00)");
        BUILTIN_FORMATS.put(40, "#,##0.00;[Red](#,##0.00)");
        BUILTIN_FORMATS.put(45, "mm:ss");
        BUILTIN_FORMATS.put(46, "[h]:mm:ss");
        BUILTIN_FORMATS.put(47, "mmss.0");
        BUILTIN_FORMATS.put(48, "##0.0E+0");
        BUILTIN_FORMATS.put(49, "@");
    }

    /** The default indexed color palette (indexes 0 to 63). */
    private static final int[] DEFAULT_PALETTE = {
            0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
            0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
            0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
            0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
            0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
            0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
            0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
            0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333};

    /**
     * One sheet of the workbook as listed in workbook.xml.
     */
    public static class Sheet implements Serializable {
        private String name;
        private final int id;
        private final String relationshipId;
        private boolean hidden;

        /**
         * The sheet name and hidden flag can change later; id and relationshipId are fixed.
         */
        public Sheet(String name, int id, String relationshipId, boolean hidden) {
            this.name = name;
            this.id = id;
            this.relationshipId = relationshipId;
            this.hidden = hidden;
        }

        public Sheet(Sheet src) {
            this(src.name, src.id, src.relationshipId, src.hidden);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /** The sheetId of the sheet. */
        public int getId() {
            return id;
        }

        /** The relationship id of the sheet's part. */
        public String getRelationshipId() {
            return relationshipId;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }
    }

    /**
     * A defined name (named range or formula), global or local to a sheet.
     */
    public static class DefinedName implements Serializable {
        private final String name;
        /** Index of the sheet the name is local to; not set for a global name. */
        private final IntProperty localSheetId = new IntProperty();
        /** True if the name is hidden. */
        public boolean hidden;
        /** The formula (reference) of the name. */
        private String formula = "";

        public DefinedName(String name) {
            this.name = name;
        }

        /**
         * localSheetId is final, so the value is assigned into this object's own property and not
         * shared with the source.
         */
        public DefinedName(DefinedName src) {
            this.name = src.name;
            this.localSheetId.assign(src.localSheetId);
            this.hidden = src.hidden;
            this.formula = src.formula;
        }

        public String getName() {
            return name;
        }

        public IntProperty getLocalSheetId() {
            return localSheetId;
        }

        public String getFormula() {
            return formula;
        }

        public void setFormula(String formula) {
            this.formula = formula;
        }
    }

    /**
     * getSheet takes a position in this list, in the order the sheets were added, not a sheetId.
     */
    private List<Sheet> sheets = new ArrayList<Sheet>();
    private List<DefinedName> definedNames = new ArrayList<DefinedName>();
    /**
     * A TreeMap keeps the ids in ascending order, so getOrAddNumberFormat returns the lowest id
     * with a matching code.
     */
    private Map<Integer, String> numberFormats = new TreeMap<Integer, String>();
    private List<ExcelFont> fonts = new ArrayList<ExcelFont>();
    private List<Background> fills = new ArrayList<Background>();
    private List<CellBorders> borders = new ArrayList<CellBorders>();
    private List<CellFormat> cellFormats = new ArrayList<CellFormat>();
    private List<CellFormat> cellStyleFormats = new ArrayList<CellFormat>();
    /** The named cell styles (x:cellStyles). */
    private List<CellStyle> namedCellStyles = new ArrayList<CellStyle>();
    /** Measures the fonts for the output; not kept when serialized. */
    private transient FontMeasurer fontMeasurer;
    private List<TableStyle> dxfs = new ArrayList<TableStyle>();
    /**
     * When this is empty the default palette is used. Entries here replace the default ones from
     * index 0 upward.
     */
    private List<RgbColor> indexedColors = new ArrayList<RgbColor>();
    private List<PivotCache> pivotCaches = new ArrayList<PivotCache>();
    private List<SheetInfo> tables = new ArrayList<SheetInfo>();
    private List<XmlDocument> connections = new ArrayList<XmlDocument>();

    public ElementWorkbook() {
    }

    /**
     * Copy constructor. The lists are copied; the sheets and defined names are copied, the style
     * objects are shared.
     */
    public ElementWorkbook(ElementWorkbook src) {
        // Sheets and defined names have setters, so each gets its own copy, and renaming or hiding
        // one in the copy leaves the source alone.
        for (Sheet sheet : src.sheets)
            sheets.add(new Sheet(sheet));
        for (DefinedName dn : src.definedNames)
            definedNames.add(new DefinedName(dn));
        numberFormats.putAll(src.numberFormats);
        fonts.addAll(src.fonts);
        fills.addAll(src.fills);
        borders.addAll(src.borders);
        cellFormats.addAll(src.cellFormats);
        cellStyleFormats.addAll(src.cellStyleFormats);
        namedCellStyles.addAll(src.namedCellStyles);
        // The measurer is shared. Because the field is transient, it is null after deserialization
        // until setFontMeasurer is called.
        fontMeasurer = src.fontMeasurer;
        dxfs.addAll(src.dxfs);
        indexedColors.addAll(src.indexedColors);
        pivotCaches.addAll(src.pivotCaches);
        tables.addAll(src.tables);
        connections.addAll(src.connections);
        currentFill = src.currentFill;
        // New property objects, so setting the code name or raw XML on the copy does not change
        // the source.
        codeName = new StringProperty(src.codeName);
        rawXml = new StringProperty(src.rawXml);
        firstSheet = src.firstSheet;
        lastSheet = src.lastSheet;
    }

    /*****************************************************************************
     * Sheets and defined names.
     *****************************************************************************/

    public void addSheet(String name, int id, String relationshipId, boolean hidden) {
        sheets.add(new Sheet(name, id, relationshipId, hidden));
    }

    public Sheet getSheet(int index) {
        return sheets.get(index);
    }

    public int getSheetCount() {
        return sheets.size();
    }

    public void addDefinedName(DefinedName name) {
        definedNames.add(name);
    }

    public Iterator<DefinedName> getDefinedNames() {
        return definedNames.iterator();
    }

    /**
     * Gets a defined name local to a sheet.
     *
     * @param name       the name (e.g. _xlnm.Print_Area).
     * @param sheetIndex the index of the sheet.
     * @return the defined name, or null if there is none.
     */
    public DefinedName getDefinedName(String name, int sheetIndex) {
        // Only names local to the given sheet match. A global name with the same text is never
        // returned.
        for (DefinedName dn : definedNames)
            if (dn.getName().equals(name) && dn.getLocalSheetId().isSet() && dn.getLocalSheetId().getValue() == sheetIndex)
                return dn;
        return null;
    }

    /** Row ranges such as $1:$2 in a print titles reference. */
    private static final Pattern ROW_RANGE = Pattern.compile("\\$?(\\d+):\\$?(\\d+)");

    /**
     * Gets the header rows of a sheet: the rows of its print titles.
     *
     * @param sheetIndex the index of the sheet.
     * @return the first and last header row (0 based), or null if the sheet has no print title rows.
     */
    public int[] getHeaderRowIndices(int sheetIndex) {
        DefinedName dn = getDefinedName("_xlnm.Print_Titles", sheetIndex);
        if (dn == null)
            return null;
        // Only the first row range is used. For example, "Sheet1!$1:$3" gives {0, 2}, and a
        // formula with only column ranges gives null.
        Matcher m = ROW_RANGE.matcher(dn.getFormula());
        if (!m.find())
            return null;
        return new int[]{Integer.parseInt(m.group(1)) - 1, Integer.parseInt(m.group(2)) - 1};
    }

    /*****************************************************************************
     * Number formats.
     *****************************************************************************/

    /**
     * Adds (or replaces) a number format read from the style sheet.
     */
    public void addNumberFormat(int id, String formatCode) {
        // An existing id is overwritten, so a later definition replaces an earlier one.
        numberFormats.put(id, formatCode);
    }

    /**
     * Gets the format code of a number format.
     *
     * @param id the number format id.
     * @return the format code; empty for General or an unknown id.
     */
    public String getFormatCode(int id) {
        // The workbook's own definition of an id wins over the built-in code with the same id.
        String code = numberFormats.get(id);
        if (code == null)
            code = BUILTIN_FORMATS.get(id);
        return code == null ? "" : code;
    }

    /**
     * Gets the id of a number format code, adding it to the workbook if it is not there.
     *
     * @param formatCode the format code.
     * @return the number format id.
     */
    public int getOrAddNumberFormat(String formatCode) {
        for (Map.Entry<Integer, String> entry : numberFormats.entrySet())
            if (entry.getValue().equals(formatCode))
                return entry.getKey();
        // A built-in id is returned only if the workbook has not redefined it, because then that
        // id would mean the workbook's code.
        for (Map.Entry<Integer, String> entry : BUILTIN_FORMATS.entrySet())
            if (entry.getValue().equals(formatCode) && !numberFormats.containsKey(entry.getKey()))
                return entry.getKey();
        // This is checked after both maps, so a workbook that stores "General" under an id gets
        // that id back. Otherwise 0 is returned and nothing is added.
        if ("General".equals(formatCode))
            return 0;
        // New ids take the first free id from 164 upward, so gaps are reused. For example, with
        // 164 and 166 taken, the new code gets 165.
        int id = FIRST_CUSTOM_FORMAT;
        while (numberFormats.containsKey(id))
            id++;
        numberFormats.put(id, formatCode);
        return id;
    }

    /*****************************************************************************
     * Fonts, fills, borders and formats.
     *****************************************************************************/

    public void addFont(ExcelFont font) {
        fonts.add(font);
    }

    public ExcelFont getFont(int index) {
        return fonts.get(index);
    }

    public int fontCount() {
        return fonts.size();
    }

    /**
     * The base font of the workbook: the attributes of font 0, which the Normal style uses. Before
     * any font is read this is a font with nothing set.
     */
    public FontAttributes getBaseFont() {
        // A font with null attributes also gives an empty FontAttributes. It is a new object on
        // each call, so changes to it are not kept.
        return fonts.isEmpty() || fonts.get(0).attributes == null ? new FontAttributes() : fonts.get(0).attributes;
    }

    /** Sets what measures the fonts for the output. */
    public void setFontMeasurer(FontMeasurer fontMeasurer) {
        this.fontMeasurer = fontMeasurer;
    }

    /** The font added last, null if none. */
    public ExcelFont getLastFont() {
        return fonts.isEmpty() ? null : fonts.get(fonts.size() - 1);
    }

    public void addFill(Background fill) {
        fills.add(fill);
    }

    public Background getFill(int index) {
        return fills.get(index);
    }

    public int fillCount() {
        return fills.size();
    }

    public void addBorder(CellBorders border) {
        borders.add(border);
    }

    public CellBorders getBorder(int index) {
        return borders.get(index);
    }

    public int borderCount() {
        return borders.size();
    }

    /** Adds a cell format (xf of cellXfs). */
    public void addCellFormat(CellFormat format) {
        cellFormats.add(format);
    }

    public CellFormat getCellFormat(int index) {
        return cellFormats.get(index);
    }

    public int cellFormatCount() {
        return cellFormats.size();
    }

    /** The cell format added last, null if none. */
    public CellFormat getCellXf() {
        // The reader uses this to reach the format it has just added.
        return cellFormats.isEmpty() ? null : cellFormats.get(cellFormats.size() - 1);
    }

    /** Adds a cell style format (xf of cellStyleXfs). */
    public void addCellStyle(CellFormat format) {
        // Both overloads are named addCellStyle, and the argument type picks the list.
        // getCellStyle(int) reads the cell style formats, not the named styles.
        cellStyleFormats.add(format);
    }

    /** Adds a named cell style (x:cellStyle). */
    public void addCellStyle(CellStyle style) {
        namedCellStyles.add(style);
    }

    public CellFormat getCellStyle(int index) {
        return cellStyleFormats.get(index);
    }

    public int cellStyleCount() {
        return cellStyleFormats.size();
    }

    /** The cell style format added last, null if none. */
    public CellFormat getCellStyleXf() {
        return cellStyleFormats.isEmpty() ? null : cellStyleFormats.get(cellStyleFormats.size() - 1);
    }

    /** Adds a differential format (dxf). */
    public void addDxf(TableStyle dxf) {
        dxfs.add(dxf);
    }

    /** Adds a color of the workbook's own palette (replacing the default palette, in order). */
    public void addIndexedColor(RgbColor color) {
        indexedColors.add(color);
    }

    /**
     * Gets a color of the palette: the workbook's own palette if it has one, else the default.
     *
     * @return the color; index 64 (system foreground) is black, 65 (system background) white.
     */
    public RgbColor getIndexedColor(int index) {
        // A palette shorter than 64 entries falls back to the default for the higher indexes. For
        // example, with 8 workbook colors, index 10 comes from the default table.
        if (index < indexedColors.size())
            return indexedColors.get(index);
        if (index >= 0 && index < DEFAULT_PALETTE.length) {
            int rgb = DEFAULT_PALETTE[index];
            // Worked example: 0x123456 splits into red 0x12 (18), green 0x34 (52) and blue 0x56
            // (86).
            return new RgbColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
        }
        // Every index of 64 or more other than 65 gives black.
        return index == 65 ? RgbColor.WHITE : RgbColor.BLACK;
    }

    /*****************************************************************************
     * Pivot caches, tables and connections.
     *****************************************************************************/

    public void addPivotCache(PivotCache cache) {
        pivotCaches.add(cache);
    }

    /**
     * Gets a pivot cache by the relationship id of its definition.
     *
     * @return the cache, or null if there is none.
     */
    public PivotCache getPivotCache(String relationshipId) {
        // relationshipId must not be null. If several caches share an id, the first one added is
        // returned.
        for (PivotCache pc : pivotCaches)
            if (relationshipId.equals(pc.getRelationshipId()))
                return pc;
        return null;
    }

    public void addTable(SheetInfo table) {
        tables.add(table);
    }

    /**
     * Gets a table by its name.
     *
     * @return the table, or null if there is none.
     */
    public SheetInfo getTable(String name) {
        // name must not be null. If several tables share a name, the first one added is returned.
        for (SheetInfo table : tables)
            if (name.equals(table.getName()))
                return table;
        return null;
    }

    /** Adds a connections part (connections.xml). */
    public void addConnections(XmlDocument connectionsXml) {
        connections.add(connectionsXml);
    }

    /*****************************************************************************
     * The fill being read, and other values of the workbook.
     *****************************************************************************/

    /** The fill being read from the style sheet (not yet added with addFill). */
    private Background currentFill;

    /** The code name of the workbook (workbookPr codeName). */
    private StringProperty codeName = new StringProperty();

    /** The workbookProtection element, captured as read (raw XML). */
    private StringProperty rawXml = new StringProperty();

    /** Name of the first and the last sheet to output. */
    private String firstSheet;
    private String lastSheet;

    /** Starts reading a fill: it becomes the fill being read. */
    public void setDefaultBackground(Background fill) {
        // The fill is not in the fill list until it is passed to addFill.
        currentFill = fill;
    }

    /** The fill being read. */
    public Background getDefaultBackground() {
        return currentFill;
    }

    public void setFill(int index, Background fill) {
        // Replaces an existing entry, so the index must already be in the list.
        fills.set(index, fill);
    }

    public void setBorders(int index, CellBorders border) {
        borders.set(index, border);
    }

    public void setFont(int index, ExcelFont font) {
        fonts.set(index, font);
    }

    /** Removes the font added last (a font read for a differential format, not the font table). */
    public void removeLastFont() {
        // Does nothing when there are no fonts.
        if (!fonts.isEmpty())
            fonts.remove(fonts.size() - 1);
    }

    public StringProperty getCodeName() {
        return codeName;
    }

    public StringProperty getRawXml() {
        return rawXml;
    }

    public String getFirstSheet() {
        return firstSheet;
    }

    public void setFirstSheet(String firstSheet) {
        this.firstSheet = firstSheet;
    }

    public void setLastSheet(String lastSheet) {
        this.lastSheet = lastSheet;
    }
}
