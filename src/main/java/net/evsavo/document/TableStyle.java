package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.excel.CellAlignment;
import net.evsavo.document.element.excel.CellNumberFormat;
import net.evsavo.document.element.excel.ExcelFont;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTableProps;

/**
 * A set of properties that applies to a table or a part of a table.
 */
public class TableStyle extends ParaStyle implements Serializable, IBorderProps {
    /**
     * All the table properties.
     */
    private ElementTableProps tableProps;

    /**
     * All the row properties.
     */
    private ElementRowProps rowProps;

    /**
     * All the cell properties.
     */
    private ElementCellProps cellProps;

    /**
     * Styles that are part of this style.
     */
    private TableStyles tableStyles;

    /**
     * If this is true, the tableStyles property should be ignored.
     */
    private boolean ignoreTableStyles;

    /**
     * The parse state that made this style the default table style (pptx), 0 if it is not one.
     */
    private int defaultTableStyle;

    private CellNumberFormat numberFormat;

    private ExcelFont font;

    public CellAlignment excelProps;

    /**
     * constructor used when we are manually creating through code.
     *
     * @param doc     Given style sheet, created before body.
     * @param styleId the Id to give this style.
     */
    public TableStyle(Document doc, String styleId) {
        // 3 is the same type code that every constructor of this class gives ParaStyle.
        super(doc, styleId, 3);
        initProps();
    }

    /**
     * Constructor used to create the default style for the document.
     *
     * @param hdr the document header to associate to, or NULL if none.
     */
    public TableStyle(DocHeader hdr) {
        super(hdr, 3);
        initProps();
    }

    /**
     * Make a copy of the source TableStyle (the copy belongs to the new DocHeader).
     *
     * @param header the document header that gets a copy of the source.
     * @param src    the source style to copy.
     */
    public TableStyle(DocHeader header, TableStyle src) {
        super(header, src);

        // Each property set is copied with this style as its owner, so changes to the copy do not
        // reach src. tableStyles, by contrast, is shared.
        tableProps = new ElementTableProps(this, src.tableProps);
        rowProps = new ElementRowProps(this, src.rowProps);
        cellProps = new ElementCellProps(this, src.cellProps);
        this.tableStyles = src.tableStyles;     //we copy the reference.
        defaultTableStyle = src.defaultTableStyle;
        // numberFormat and font stay null in the copy when they are null in src.
        if (src.numberFormat != null)
            numberFormat = new CellNumberFormat(src.numberFormat);
        if (src.font != null)
            font = new ExcelFont(src.font);
        excelProps = new CellAlignment(src.excelProps);
    }

    /**
     * Make a copy of a style as a TableStyle.
     *
     * @param header the document header that gets a copy of the source.
     * @param src    the source style to copy.
     */
    public TableStyle(DocHeader header, ParaStyle src) {
        super(header, src);
        // Set after super because src may be a plain ParaStyle of another type. The table, row and
        // cell properties start at their defaults and are not taken from src.
        type = 3;
        initProps();
    }

    private void initProps() {
        tableProps = new ElementTableProps(this);
        rowProps = new ElementRowProps(this);
        cellProps = new ElementCellProps(this);
        excelProps = new CellAlignment();
    }

    /**
     * Return the table properties.
     */
    public ElementTableProps getTableProps() {
        return tableProps;
    }

    /**
     * Return the row properties.
     */
    public ElementRowProps getRowProps() {
        return rowProps;
    }

    /**
     * Return the cell properties.
     */
    public ElementCellProps getCellProps() {
        return cellProps;
    }

    /**
     * this means we are using this style only based on its properties - we do not want any linked styles.
     */
    public void setIgnoreTableStyles(boolean ignoreTableStyles) {
        this.ignoreTableStyles = ignoreTableStyles;

    }

    public void setDefaultTableStyle(int defaultTableStyle) {
        this.defaultTableStyle = defaultTableStyle;
    }

    public TableStyles getTableStyles() {
        // While ignoreTableStyles is set, callers get null even if a TableStyles was assigned.
        if (ignoreTableStyles)
            return null;
        return tableStyles;
    }

    public void setTableStyles(TableStyles _tblStyles) {
        tableStyles = _tblStyles;
    }

    @Override
    public Background getBackground() {
        // The background and borders of a table style are those of its cell properties.
        return cellProps.getBackground();
    }

    @Override
    public BorderProperty getBorderProperty() {
        return cellProps.getBorderProperty();
    }

    @Override
    public void setBorders(Border left, Border top, Border right, Border bottom, Border horizontal,
                           Border vertical, Border between) {
        cellProps.setBorders(left, top, right, bottom, horizontal, vertical, between);
    }

    public void setNumberFormat(CellNumberFormat format) {
        this.numberFormat = format;
    }

    public CellNumberFormat getNumberFormat() {
        return numberFormat;
    }

    public void setFont(ExcelFont font) {
        this.font = font;
    }

    public ExcelFont getFont() {
        return font;
    }

    public CellAlignment getExcelProps() {
        return excelProps;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance is never equal to a TableStyle.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TableStyle that = (TableStyle) o;

        // Every constructor sets the three property objects, so they are compared without null
        // checks. excelProps is a public field that can be reassigned, hence its null check.
        if (!tableProps.equals(that.tableProps)) return false;
        if (!rowProps.equals(that.rowProps)) return false;
        if (!cellProps.equals(that.cellProps)) return false;
        if (tableStyles != null ? !tableStyles.equals(that.tableStyles) : that.tableStyles != null) return false;
        if (numberFormat != null ? !numberFormat.equals(that.numberFormat) : that.numberFormat != null) return false;
        if (font != null ? !font.equals(that.font) : that.font != null) return false;
        if (excelProps != null ? !excelProps.equals(that.excelProps) : that.excelProps != null)
            return false;

        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        // Hashes the same fields that equals compares, so equal styles hash alike.
        result = 31 * result + tableProps.hashCode();
        result = 31 * result + rowProps.hashCode();
        result = 31 * result + cellProps.hashCode();
        result = 31 * result + (tableStyles != null ? tableStyles.hashCode() : 0);
        result = 31 * result + (numberFormat != null ? numberFormat.hashCode() : 0);
        result = 31 * result + (font != null ? font.hashCode() : 0);
        result = 31 * result + (excelProps != null ? excelProps.hashCode() : 0);
        return result;
    }
}
/* end TableStyle.java
*********************************************************************/
