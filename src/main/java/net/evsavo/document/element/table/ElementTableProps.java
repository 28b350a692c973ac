package net.evsavo.document.element.table;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.Document;
import net.evsavo.document.IPropParent;
import net.evsavo.document.PropertyChaining;
import net.evsavo.document.PropertyElement;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.CacheBoolean;
import net.evsavo.document.element.CacheInteger;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.env.DebugException2;
import net.evsavo.util.AssertException;

/**
 * <p>
 *  Properties of a table.
 * </p>
 */
public class ElementTableProps extends ElementCellProps {

    /**
     * Left margin for this table, in twips (null for unknown).
     */
    private Integer leftMargin;

    /**
     * True to fit table to contents, false to fit
     * within column heights.   null for unknown.
     */
    private Boolean autoFit;

    /**
     * Cell spacing for this table, in twips (null for unknown).
     */
    private Integer cellSpacing;

    /**
     * Text spacing for this table, in twips (null for unknown).
     */
    private EdgeInsets textSpacing;

    /**
     * The name of this style (null if no style - though may not be the top level element, in which
     * case they are inherited from a higher level; null for unknown).
     */
    private String style;

    // Any other docxml properties not specifcally defined elsewhere but included in the XML.

    private ArrayList<StringProperty> stringProperties;

    /**
     * The matching table style to use.
     * @see #style
     */
    public TableStyleProps tableStyle;

    /**
     * True once the table's own style properties (pptx a:tblPr) were read and applied.
     */
    private boolean applied;

    /**
     * Styles are held by index: getTableStyleAt returns null for an index past the end, but
     * setTableStyleAt needs an index that already exists or it throws.
     */
    private ArrayList<TableStyleProps> tableStyles;

    /**
     * True if this table is left-to-right, false it is right-to-left (null for unknown).
     */
    public Boolean ltr;

    /**
     * True if floating table can overlap.
     */
    private Boolean overlap;

    /**
     * Returns the live list, not a copy, so changes made through it change this object.
     */
    public List<Integer> getColumnWidths() {
        return columnWidths;
    }

    public void setColumnWidths(List<Integer> cols) {
        // The caller must pass an ArrayList or the cast throws ClassCastException; the list is
        // kept as given, so the caller and this object share it.
        columnWidths = (ArrayList<Integer>) cols;
    }

    public void addColumnWidth(int twips) {
        columnWidths.add(twips);
    }

    /**
     * The width of each column in this table, in twips, if known.
     */
    private ArrayList<Integer> columnWidths;

    public List<Integer> getColumnBreaks() {
        return columnBreaks;
    }

    public void setColumnBreaks(ArrayList<Integer> cols) {
        DebugException2.breakIfDebug();
        // Copied, so later changes to cols do not reach this object.
        columnBreaks = new ArrayList<Integer>(cols);
    }


    /**
     * The column break values, one per column.
     */
    private ArrayList<Integer> columnBreaks;

    /**
     * Widths and breaks may differ in length, so each list is trimmed only if it reaches indCol;
     * an index past the end leaves that list as is, and a negative index throws.
     */
    public void removeColumn(int indCol) {
        if (columnWidths.size() > indCol)
            columnWidths.remove(indCol);
        if (columnBreaks.size() > indCol)
            columnBreaks.remove(indCol);
    }

    /**
     * Gets the matching table style.
     */
    public TableStyleProps getTableStyle() {
        return tableStyle;
    }

    public void addStringProperty(StringProperty tbs) {
        stringProperties.add(tbs);
    }

    /**
     * Returns null for an index past the end; a negative index throws.
     */
    public StringProperty getStringProperty(int i) {
        if (i < stringProperties.size())
            return stringProperties.get(i);
        return null;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    public void addTableStyle(TableStyleProps tbs) {
        tableStyles.add(tbs);
    }

    public TableStyleProps getTableStyleAt(int i) {
        if (i < tableStyles.size())
            return tableStyles.get(i);
        return null;
    }

    public void setTableStyleAt(int i, TableStyleProps styleProps) {
        tableStyles.set(i, styleProps);
    }

    /**
     * indicies of header rows (or null)
     */
    private int[] headerRowIndices;

    public int[] getHeaderRowIndices() {
        return headerRowIndices;
    }

    public void setHeaderRowIndices(int[] headerRowIndices) {
        this.headerRowIndices = headerRowIndices;
    }

    /**
     * Cache for autoFit value. Only when this property is accessed
     * will the result of the resolveProperty be cached.
     */
    private CacheBoolean autoFitCache;

    /**
     * Cache for cellSpacing value. Only when this property is accessed
     * will the result of the resolveProperty be cached.
     */
    private CacheInteger cellSpacingCache;

    /**
     * Cache for textSpacing value. Only when this property is accessed
     * will the result of the resolveProperty be cached.
     */
    private EdgeInsets textSpacingCache;

    /**
     * Cache for leftMargin value. Only when this property is accessed
     * will the result of the resolveProperty be cached.
     */
    private CacheInteger leftMarginCache;

    private CacheBoolean overlapCache;

    /**
     * Props owned by an element; resolution starts from parentElement and parentProps stays unset.
     */
    public ElementTableProps(Element parent) {
        super(parent);
        parentElement = parent;
        initLists();
    }

    /**
     * For props hung off a non-element parent. The assertion rejects Element and ElementProps
     * parents, which must use the element constructor.
     */
    public ElementTableProps(IPropParent propParent) {
        super(propParent);
        AssertException._assert(!(propParent instanceof Element) && !(propParent instanceof  ElementProps));
        parentProps = propParent;
        initLists();
    }

    /**
     * Copy constructor.
     */
    public ElementTableProps(Element parent, ElementTableProps src) {
        super(parent, src);
        parentElement = parent;
        // initLists must come before copyFrom, which then replaces the column lists with copies of
        // the source's.
        initLists();
        copyFrom(src);
    }

    /**
     * Copy constructor.
     */
    public ElementTableProps(IPropParent propParent, ElementTableProps src) {
        super(propParent, src);
        AssertException._assert(!(propParent instanceof Element) && !(propParent instanceof  ElementProps));
        parentProps = propParent;
        initLists();
        copyFrom(src);
    }

    private void initLists() {
        columnWidths = new ArrayList();
        columnBreaks = new ArrayList();
        stringProperties = new ArrayList<>();
        tableStyles = new ArrayList<>();
        headerRowIndices = null;
    }

    /**
     * The column lists are copied, so removing columns here never changes src. The
     * stringProperties and tableStyles lists and the headerRowIndices array are shared with src.
     * reset runs last because the new raw fields can change every resolved value.
     */
    public void copyFrom(ElementTableProps src) {
        super.copyFrom(src);
        leftMargin = src.leftMargin;
        cellSpacing = src.cellSpacing;
        tableStyle = src.tableStyle;
        applied = src.applied;
        columnWidths = new ArrayList(src.columnWidths);
        columnBreaks = new ArrayList(src.columnBreaks);
        stringProperties = src.stringProperties;
        tableStyles = src.tableStyles;
        autoFit = src.autoFit;
        textSpacing = src.textSpacing;
        overlap = src.overlap;
        style = src.style;
        ltr = src.ltr;
        headerRowIndices = src.headerRowIndices;
        reset();
    }

    /**
     * This flag indicates if the size of the table is automatically determined
     * by the table contents (when <tt>true</tt>) or
     * whether it is automatically determined by the table column weights (when <tt>false</tt>).
     * @return The value of the property that best matches the current hierarchy.
     * The default value is <tt>true</tt> if there is no existing value.
     * @see #getAutoFit()
     */
    public boolean isAutoFitValue() {
        // Walks the property chain and takes the first non-null autoFit, defaulting to true. The
        // result is cached until a setter or reset clears it.
        if (autoFitCache != null) return autoFitCache.getValue();
        Boolean rtn = (Boolean) resolveProperty(new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (property instanceof ElementTableProps)
                    return ((ElementTableProps) property).autoFit;
                return null;
            }
        }, true);
        autoFitCache = new CacheBoolean(rtn);
        return rtn;
    }
    /**
     * This flag indicates if the size of the table is automatically determined
     * by the table contents (when <tt>true</tt>) or
     * whether it is automatically determined by the table column weights (when <tt>false</tt>).
     */
    public void setAutoFit(boolean autoFit) {
        this.autoFit = autoFit;
        // Clearing the cache makes the next isAutoFitValue call resolve again.
        autoFitCache = null;
    }

    /**
     * Cell spacing for this table.
     */
    public int getCellSpacingValue() {
        // Resolved like autoFit but defaults to 0 twips when no level in the chain sets it.
        if (cellSpacingCache != null) return cellSpacingCache.getValue();
        Integer rtn = (Integer) resolveProperty(new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (property instanceof ElementTableProps)
                    return ((ElementTableProps) property).cellSpacing;
                return null;
            }
        }, 0);
        cellSpacingCache = new CacheInteger(rtn);
        return rtn;
    }

    public int getLeftMarginValue() {
        // Defaults to 0 twips when no level in the chain sets a left margin.
        if (leftMarginCache != null) return leftMarginCache.getValue();
        Integer rtn = (Integer) resolveProperty(new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (property instanceof ElementTableProps)
                    return ((ElementTableProps) property).leftMargin;
                return null;
            }
        }, 0);
        leftMarginCache = new CacheInteger(rtn);
        return rtn;
    }

    /**
     * True if floating table can overlap.
     */
    public boolean isOverlapValue() {
        // Defaults to true when no level in the chain sets overlap.
        if (overlapCache != null) return overlapCache.getValue();
        Boolean rtn = (Boolean) resolveProperty(new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (property instanceof ElementTableProps)
                    return ((ElementTableProps) property).overlap;
                return null;
            }
        }, true);
        overlapCache = new CacheBoolean(rtn);
        return rtn;
    }

    /**
     * Splits the columns between two groups and puts the specified
     * list into the new prop.
     */
    public ElementTableProps splitColumns(int startColumn, int numColumns) {
        // The new props start as a copy of this one, with empty column lists of their own.
        ElementTableProps props = new ElementTableProps(parentElement, this);
        props.columnWidths.clear();
        props.columnBreaks.clear();

        // Clamped to the list size, so a range running past the last column only moves what
        // exists.
        int endCopy = Math.min(columnWidths.size(), startColumn + numColumns);
        DebugException2.breakIf(endCopy > 0 && startColumn < endCopy);
        DebugException2.breakIf(endCopy > 0 && startColumn >= endCopy);
        for(int index = startColumn; index < endCopy; index++) {
            // Removing at startColumn shifts the rest left, so each pass takes the next column.
            // Example: widths [a,b,c,d], startColumn 1, numColumns 2 gives endCopy 3; b then c
            // move out, and this keeps [a,d].
            props.addColumnWidth(
                    columnWidths.remove(startColumn));
        }
        endCopy = Math.min(columnBreaks.size(), startColumn + numColumns);
        DebugException2.breakIf(endCopy > 0 && startColumn < endCopy);
        DebugException2.breakIf(endCopy > 0 && startColumn >= endCopy);
        for(int index = startColumn; index < endCopy; index++) {
            props.columnBreaks.add(
                    columnBreaks.remove(startColumn));
        }
        return props;
    }

    private Object resolveProperty(PropertyElement propElement, Object defaultValue) {
        return resolveProperty(propElement, defaultValue, PropertyChaining.defaultProcessor, true);
    }

    @Override
    public Object resolveProperty(PropertyElement propElement, Object defaultValue,
            PropertyChaining.ProcessProperty processProp, boolean outerIn) {
        // Resolution always starts from this object; the other arguments are passed through
        // unchanged.
        return PropertyChaining.resolveProperty(this, 3,
                propElement, defaultValue, processProp, outerIn);
    }

    /**
     * Returns the DocHeader associated with this object (if possible).
     * If not possible, null is returned.
     * @see DocHeader
     */
    @Override
    public DocHeader getDocHeader() {
        // Looks for the header through the owning element's ancestors first, then the section, and
        // last through parentProps; returns null when none gives one.
        if (parentElement != null) {
            Document doc = (Document) parentElement.getParentOfType(Element.TYPE_DOCUMENT);
            if (doc != null)
                return doc.getHeader();

            ElementSection section = (ElementSection)parentElement.getParentOfType(Element.TYPE_SECTION);
            if (section != null) {
                return section.findDocHeader();
            }
        }
        if (parentProps == null)
            return null;
        return parentProps.getDocHeader();
    }

    @Override
    public String getParentName() {
        // The style name serves as the parent name, so chained lookups follow the named style.
        return style;
    }

    /**
     * Gets the name of this style (null if none).
     */
    public String getStyleName() {
        return style;
    }

    /**
     * Set the name of this style (null if unknown).
     */
    public void setStyle(String style) {
        this.style = style;
        // Every inherited value can change with the style, so all caches are cleared, not just
        // one.
        reset();
    }

    @Override
    public ElementPara getElementPara() {
        return null;
    }

    @Override
    public ElementTable getElementTable() {
        if (parentElement instanceof ElementTable)
            return (ElementTable) parentElement;
        return null;
    }

    @Override
    public ElementRow getElementRow() {
        return null;
    }

    @Override
    public ElementCell getElementCell() {
        return null;
    }


    /**
     * Makes the properties "dirty" so that the next time
     * a property value is retrieved, the values will be recalculated.
     */
    @Override
    public void reset() {
        super.reset();
        leftMarginCache = null;
        autoFitCache = null;
        cellSpacingCache = null;
        textSpacingCache = null;
        overlapCache = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ElementTableProps that = (ElementTableProps) o;

        // Compares raw, unresolved fields only. tableStyle, stringProperties, tableStyles and
        // headerRowIndices are not compared, and hashCode uses the same field set.
        if (leftMargin != null ? !leftMargin.equals(that.leftMargin) : that.leftMargin != null) return false;
        if (autoFit != null ? !autoFit.equals(that.autoFit) : that.autoFit != null) return false;
        if (textSpacing != null ? !textSpacing.equals(that.textSpacing) : that.textSpacing != null) return false;
        if (cellSpacing != null ? !cellSpacing.equals(that.cellSpacing) : that.cellSpacing != null) return false;
        if (style != null ? !style.equals(that.style) : that.style != null) return false;
        if (ltr != null ? !ltr.equals(that.ltr) : that.ltr != null) return false;
        if (overlap != null ? !overlap.equals(that.overlap) : that.overlap != null) return false;
        if (!columnWidths.equals(that.columnWidths)) return false;
        if (!columnBreaks.equals(that.columnBreaks)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (leftMargin != null ? leftMargin.hashCode() : 0);
        result = 31 * result + (autoFit != null ? autoFit.hashCode() : 0);
        result = 31 * result + (textSpacing != null ? textSpacing.hashCode() : 0);
        result = 31 * result + (cellSpacing != null ? cellSpacing.hashCode() : 0);
        result = 31 * result + (style != null ? style.hashCode() : 0);
        result = 31 * result + (ltr != null ? ltr.hashCode() : 0);
        result = 31 * result + (overlap != null ? overlap.hashCode() : 0);
        result = 31 * result + columnWidths.hashCode();
        result = 31 * result + columnBreaks.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ElementTableProps{" +
                "leftMargin=" + leftMargin +
                ", autoFit=" + autoFit +
                ", cellSpacing=" + cellSpacing +
                ", style='" + style + '\'' +
                ", ltr=" + ltr +
                ", overlap=" + overlap +
                ", columnBreaks=" + columnBreaks +
                '}';
    }

    /**
     * Fills only fields left null here, and only when the resolved value differs from the desired
     * one. A value that already resolves the same stays null and keeps following the chain. reset
     * runs afterward because fields may have been set directly.
     */
    public void applyDefaults(ElementTableProps desiredProperties) {
        super.applyDefaults(desiredProperties);
        if (autoFit == null) {
            if (isAutoFitValue() != desiredProperties.isAutoFitValue())
                autoFit = desiredProperties.isAutoFitValue();
        }
        if (textSpacing == null) {
            if (!getTextSpacing().equals(desiredProperties.getTextSpacing()))
                textSpacing = desiredProperties.getTextSpacing();
        }
        if (cellSpacing == null) {
            if (getCellSpacingValue() != desiredProperties.getCellSpacingValue())
                cellSpacing = desiredProperties.getCellSpacingValue();
        }
        if (leftMargin == null) {
            if (getLeftMarginValue() != desiredProperties.getLeftMarginValue())
                leftMargin = desiredProperties.getLeftMarginValue();
        }
        if (overlap == null) {
            if (isOverlapValue() != desiredProperties.isOverlapValue())
                overlap = desiredProperties.isOverlapValue();
        }
        reset();
    }

    public Integer getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(Integer leftMargin) {
        this.leftMargin = leftMargin;
        leftMarginCache = null;
    }

    public Boolean getAutoFit() {
        return autoFit;
    }

    public void setAutoFit(Boolean autoFit) {
        this.autoFit = autoFit;
        autoFitCache = null;
    }

    public Integer getCellSpacing() {
        return cellSpacing;
    }

    public void setCellSpacing(Integer cellSpacing) {
        this.cellSpacing = cellSpacing;
        cellSpacingCache = null;
    }

    public EdgeInsets getTextSpacingRaw() {
        return textSpacing;
    }
    public EdgeInsets getTextSpacing() {
        if (textSpacingCache != null) return textSpacingCache;
        // Unlike the scalar properties, insets are merged side by side with EdgeInsets.COMBINER
        // and resolved with outerIn false. The default is zero on every side.
        textSpacingCache = (EdgeInsets) resolveProperty(new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (property instanceof ElementTableProps)
                    return ((ElementTableProps) property).textSpacing;
                return null;
            }
        }, DEFAULT_TEXT_SPACING, EdgeInsets.COMBINER, false);
        return textSpacingCache;
    }

    /**
     * Builds on the existing raw insets when present, otherwise creates new ones from the four
     * values.
     */
    public void setTextSpacingSides(Integer left, Integer top, Integer right, Integer bottom) {
        if (this.textSpacing == null) {
            this.textSpacing = new EdgeInsets(left, top, right, bottom);
        } else {
            this.textSpacing = this.textSpacing.copyWith(left, top, right, bottom);
        }
        textSpacingCache = null;
    }

    public void setTextSpacing(EdgeInsets textSpacing) {
        this.textSpacing = textSpacing;
        textSpacingCache = null;
    }

    private static final EdgeInsets DEFAULT_TEXT_SPACING
            = new EdgeInsets(0,0,0,0);

    public Boolean getOverlap() {
        return overlap;
    }

    public void setOverlap(Boolean overlap) {
        this.overlap = overlap;
        overlapCache = null;
    }
}
