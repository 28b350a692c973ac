package net.evsavo.document.element.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.ConditionalStyleProps;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.IPropParent;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PropertyChaining;
import net.evsavo.document.PropertyElement;
import net.evsavo.document.TextDirection;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.CacheBoolean;
import net.evsavo.document.element.CacheInteger;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.util.AssertException;

/**
 * Maintains all the styling and formatting properties of a table cell element. 
 */
public class ElementCellProps extends ElementProps implements IBorderProps {

    /** Horizontal alignment of a table cell's contents. */
    private HorzAlignProperty alignment;
    /** Properties representing how the contents are aligned along the vertical Y-axis of a table cell. */
    private VertAlignProperty verticalAlignment;
    /** {@code EdgeInsets} containing the padding information used to separate the content in a cell from its border. */
    private EdgeInsets padding;
    /** Border information to display when drawing and formatting the grid of a table cell. */
    private BorderProperty border;
    /** Background property values used to fill or shade between the border of a cell and its contents. */
    private Background background;
    /** Properties representing the direction a table cell's contents should be drawn. */
    private TextDirection textDirection;

    /** Flag indicating whether the text in this cell should be automatically wrapped at the end of the the line. */
    private Boolean wrapText;
    /** Reading order of the cell's text (0 by context, 1 left to right, 2 right to left); null if not set. */
    private Integer readingOrder;
    /** Integer representing the number format of the values contained in the cell. */
    private Integer numberFormat;

    private ConditionalStyleProps conditionalStyle;

    /** List of cell styles, by index. */
    private List<Integer> cellStyles;

    /** Flag indicating whether the contents of a cell should be fit to the size of the cell. */
    private Boolean fitText;

    private Float fontSizeScale;

    /** Horizontal alignment properties for a cell's contents.  */
    private HorzAlignProperty cachedAlignment;
    /** Properties used to align the values contained in a cell vertically along the Y-axis. */
    private VertAlignProperty cachedVerticalAlignment;
    /** Padding values that separate the contents of a cell from its border. */
    private EdgeInsets cachedPadding;
    /** Border information that is formatted and cached for quick use. */
    private BorderProperty cachedBorder;
    /** Properties for filling the background in a cell. */
    private Background cachedBackground;
    /** Text direction property values. */
    private TextDirection cachedTextDirection;
    /** Flag denoting whether the text within a cell should wrap. */
    private CacheBoolean cachedWrapText;
    /** Integer denoting the number format of the values contained in the cell. */
    private CacheInteger cachedNumberFormat;
    /** Boolan denoting whether the contents of the cell should be drawn at a size that scales to the cell size. */
    private CacheBoolean cachedFitText;

    /** {@code Element} which this ElementCellProps describes. */
    protected Element parentElement;

    /** Default horizontal alignment. */
    private static final HorzAlignProperty DEFAULT_ALIGNMENT = new HorzAlignProperty('*');
    /** Vertical alignment flag: top alignment. */
    private static final VertAlignProperty DEFAULT_TOP_ALIGNMENT = new VertAlignProperty('t');
    /** Vertical alignment flag: bottom alignment. */
    private static final VertAlignProperty DEFAULT_BOTTOM_ALIGNMENT = new VertAlignProperty('b');
    /** Default padding values that separate the border from the content of a cell by set amounts on all sides. */
    public static final EdgeInsets DEFAULT_PADDING = new EdgeInsets(108, 0, 108, 0);
    /** Border processors, indexed by which outer edges of the table a cell lies on. */
    private static BorderProperty.ProcessBorder BORDER_PROCESSORS[] = new BorderProperty.ProcessBorder[16];
    /** Default processor to handle border style updates */
    private static BorderProperty.ProcessBorder DEFAULT_BORDER_PROCESSOR;
    /**
     * Packs the four edge flags into a 0 to 15 index, one bit per edge: a cell on the left and
     * bottom edges gives 1 + 8 = 9.
     */
    private static int borderIndex(boolean leftEdge, boolean topEdge, boolean rightEdge, boolean botomEdge) {
        return (leftEdge ? 0x1 : 0) + (topEdge ? 0x2 : 0) + (rightEdge ? 0x4 : 0) + (botomEdge ? 0x8 : 0);
    }
    static {
        // Fills all 16 edge combinations once, so getBorderProperty only looks up a processor and
        // never builds one.
        for (int left = 0; left <= 1; left++)
            for (int top = 0; top <= 1; top++)
                for (int right = 0; right <= 1; right++)
                    for (int bottom = 0; bottom <= 1; bottom++)
                        BORDER_PROCESSORS[borderIndex(left == 1, top == 1, right == 1, bottom == 1)] =
                                new BorderProperty.ProcessBorder(left == 1, top == 1, right == 1, bottom == 1);
        // Used when the props are not tied to a cell, treating the props as lying on all four
        // outer edges.
        DEFAULT_BORDER_PROCESSOR = new BorderProperty.ProcessBorder(true, true, true, true);
    }
    /** Default number format. */
    private static final Integer DEFAULT_NUMBER_FORMAT = 0;

    /*****************************************************************************
     * Constructors and overrides.
     *****************************************************************************/

    /**
     * Creates a new ElementCellProps object.
     *
     * @param parent element
     */
    public ElementCellProps(Element parent) {
        parentElement = parent;
    }

    /**
     * Props built this way take their inherited values from parentProps and have no parentElement,
     * so getElementCell returns null.
     */
    public ElementCellProps(IPropParent propParent) {
        // The parent may be neither an element nor another element's properties
        AssertException._assert(!(propParent instanceof Element));
        AssertException._assert(!(propParent instanceof ElementProps));
        parentProps = propParent;
    }

    /**
     * Constructor that makes a copy of the passed ElementCellProps object.
     * @param src The source ElementCellProps to make a copy of.
     * @param parent The parent element this relates to
     */
    public ElementCellProps(Element parent, ElementCellProps src) {
        super(src);
        parentElement = parent;
        copyFrom(src);
    }

    public ElementCellProps(IPropParent propParent, ElementCellProps src) {
        super(src);
        // The parent may be neither an element nor another element's properties
        AssertException._assert(!(propParent instanceof Element));
        AssertException._assert(!(propParent instanceof ElementProps));
        parentProps = propParent;
        copyFrom(src);
    }

    /**
     * Copies all values from the source properties into this instance.
     * @param src the source properties
     */
    public void copyFrom(ElementCellProps src) {
        super.copyFrom(src);
        alignment = src.alignment;
        verticalAlignment = src.verticalAlignment;
        padding = src.padding;
        wrapText = src.wrapText;
        readingOrder = src.readingOrder;
        numberFormat = src.numberFormat;
        // The style list is copied so that setCellStyle on one instance does not change the other;
        // a null list stays null here.
        if (src.cellStyles != null) {
            cellStyles = new ArrayList<Integer>();
            cellStyles.addAll(src.cellStyles);
        }
        background = src.background;
        border = src.border;
        textDirection = src.textDirection;
        fitText = src.fitText;
        conditionalStyle = src.conditionalStyle;
        // Drops all cached resolved values, since they were resolved against the old field values.
        reset();
    }

    public HorzAlignProperty resolveAlignment() {
        if (cachedAlignment != null)
            return cachedAlignment;
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (property instanceof ElementCellProps) {
                    return ((ElementCellProps)property).alignment;
                }
                return null;
            }
        };
        // The result is cached until a setter or reset clears it; a change made to an ancestor
        // does not clear this cache.
        return cachedAlignment = (HorzAlignProperty) resolveProperty(propertyElement, DEFAULT_ALIGNMENT);
    }

    /**
     * Gets the alignment.
     *
     * @return the alignment
     */
    public HorzAlignProperty getAlignment() {
        return alignment;
    }

    /**
     * Sets the alignment.
     *
     * @param alignment the new alignment
     */
    public void setAlignment(HorzAlignProperty alignment) {
        this.alignment = alignment;
        cachedAlignment = null;
    }

    public VertAlignProperty resolveVerticalAlignment() {
        if (cachedVerticalAlignment != null)
            return cachedVerticalAlignment;
        // Cells default to top alignment, except in Excel-format documents, where they default to
        // bottom.
        VertAlignProperty defVertAlign = DEFAULT_TOP_ALIGNMENT;
        DocHeader docHdr = getDocHeader();
        if (docHdr != null && docHdr.isExcelFormat())
            defVertAlign = DEFAULT_BOTTOM_ALIGNMENT;

        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (property instanceof ElementCellProps) {
                    return ((ElementCellProps)property).verticalAlignment;
                }
                return null;
            }
        };
        return cachedVerticalAlignment = (VertAlignProperty)resolveProperty(propertyElement, defVertAlign);
    }

    /**
     * Gets the vertical alignment.
     *
     * @return the vertical alignment
     */
    public VertAlignProperty getVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * Sets the vertical alignment.
     *
     * @param vertAlignment the new vertical alignment
     */
    public void setVerticalAlignment(VertAlignProperty vertAlignment) {
        this.verticalAlignment = vertAlignment;
        cachedVerticalAlignment = null;
    }

    public EdgeInsets resolvePadding() {
        if (cachedPadding != null)
            return cachedPadding;
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (property instanceof ElementCellProps) {
                    return ((ElementCellProps)property).padding;
                }
                return null;
            }
        };
        // Padding is resolved with a combiner and outerIn set to false, so sides set at different
        // levels are merged instead of the first non-null value winning.
        return cachedPadding = (EdgeInsets)resolveProperty(propertyElement, DEFAULT_PADDING, EdgeInsets.COMBINER, false);
    }

    /**
     * Gets the padding.
     *
     * @return the padding
     */
    public EdgeInsets getPadding() {
        return padding;
    }

    /**
     * Sets the padding.
     *
     * @param padding the new padding
     */
    public void setPadding(EdgeInsets padding) {
        this.padding = padding;
        cachedPadding = null;
    }

    /**
     * Sets individual side padding in each respective anchor direction.
     * @param left left padding
     * @param top top padding
     * @param right right padding
     * @param bottom bottom padding
     */
    public void setPaddingSides(Integer left, Integer top, Integer right, Integer bottom) {
        // Only sides passed as non-null should change an existing padding; a new padding is built
        // from the values as given.
        if (padding == null)
            padding = new EdgeInsets(left, top, right, bottom);
        else
            padding = padding.copyWith(left, top, right, bottom);
        cachedPadding = null;
    }

    /**
     * Gets the background. 
     * @return the background
     */
    @Override
    public Background getBackground() {
        if (cachedBackground != null)
            return cachedBackground;
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (property instanceof ElementCellProps) {
                    return ((ElementCellProps)property).background;
                }
                return null;
            }
        };
        return cachedBackground = (Background) resolveProperty(propertyElement, Background.DEFAULT);
    }

    /**
     * Returns only the value set on this object, unlike getBackground, which resolves through the
     * parents and applies defaults.
     */
    public Background getDirectBackground() {
        return background;
    }

    /**
     * Sets the background.
     *
     * @param background the new background
     */
    public void setBackground(Background background) {
        this.background = background;
        cachedBackground = null;
    }

    @Override
    public BorderProperty getBorderProperty() {
        if (cachedBorder != null)
            return cachedBorder;
        BorderProperty result;
        ElementCell parentCell = getElementCell();
        // The edge-aware path runs only for a real cell; table props, which are also cell props,
        // take the all-edges path.
        if (parentCell != null && !(this instanceof ElementTableProps)) {
            ElementRow parentRow = parentCell.getRow();
            ElementTable parentTable = parentRow.getTable();
            // The top and bottom edges come from the row's index in the table: in a three-row
            // table, row 0 is the top and row 2 is the bottom.
            BorderProperty.ProcessBorder processBorder = BORDER_PROCESSORS[borderIndex(parentCell.isFirstCell(),
                                                                        parentRow.getIndex() == 0,
                                                                        parentCell.isLastCell(),
                                                                        parentRow.getIndex() == parentTable.getRowCount() - 1)];

            PropertyElement propertyElement = new PropertyElement() {
                @Override
                public Object getValue(IPropParent property) {
                    if (property instanceof ElementCellProps) {
                        return ((ElementCellProps)property).border;
                    }
                    else if (property instanceof ElementRowProps && ((ElementRowProps)property).getCellProps() != null) {
                        return ((ElementRowProps)property).getCellProps().getBorder();
                    }
                    return null;
                }
            };
            result = (BorderProperty)resolveProperty(propertyElement, BorderProperty.DEFAULT, processBorder, false);
        }
        else {
            PropertyElement propertyElement = new PropertyElement() {
                @Override
                public Object getValue(IPropParent property) {
                    if (property instanceof ElementCellProps) {
                        return ((ElementCellProps)property).border;
                    }
                    return null;
                }
            };
            result = (BorderProperty)resolveProperty(propertyElement, BorderProperty.DEFAULT, DEFAULT_BORDER_PROCESSOR, false);
        }
        return cachedBorder = result;
    }

    /**
     * Returns only the border set locally, without inheritance or edge processing.
     */
    public BorderProperty getBorder() {
        return border;
    }

    /**
     * Sets the border.
     *
     * @param border the new border
     */
    public void setBorder(BorderProperty border) {
        this.border = border;
        cachedBorder = null;
    }

    /**
     * Sets the edge border for each side.
     * @param left left border
     * @param top top border
     * @param right right border
     * @param bottom bottom border
     */
    public void setOuterBorders(Border left, Border top, Border right, Border bottom) {
        setBorders(left, top, right, bottom, null, null, null);
    }

    /**
     * Sets the cell border for each side.
     * @param left left border
     * @param top top border
     * @param right right border
     * @param bottom bottom border
     * @param horizontal inner horizontal border
     * @param vertical inner vertical border
     * @param between between border
     */
    @Override
    public void setBorders(Border left, Border top, Border right, Border bottom, Border horizontal, Border vertical, Border between) {
        if (border == null) {
            border = new BorderProperty(left, top, right, bottom, horizontal, vertical, between);
        }
        else {
            border = border.withBorders(left, top, right, bottom, horizontal, vertical, between);
        }
        cachedBorder = null;
    }

    public TextDirection resolveTextDirection() {
        if (cachedTextDirection != null)
            return cachedTextDirection;

        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (property instanceof ElementCellProps) {
                    return ((ElementCellProps)property).textDirection;
                }
                return null;
            }
        };
        return cachedTextDirection = (TextDirection)resolveProperty(propertyElement, TextDirection.DEFAULT);
    }

    /**
     * Gets the text direction.
     *
     * @return the text direction
     */
    public TextDirection getTextDirection() {
        return textDirection;
    }

    /**
     * Sets the text direction.
     *
     * @param textDirection the new text direction
     */
    public void setTextDirection(TextDirection textDirection) {
        this.textDirection = textDirection;
        cachedTextDirection = null;
    }

    /**
     * Reads cached flag representing whether the text in this cell should wrap.
     * @return the cached wrapText flag
     */
    public boolean resolveWrapText() {
        if (cachedWrapText != null)
            return cachedWrapText.getValue();

        DocHeader header = getDocHeader();
        // Text wraps by default unless the document is Excel format.
        Boolean wrap = (header == null || !header.isExcelFormat());

        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (property instanceof ElementCellProps) {
                    return ((ElementCellProps)property).wrapText;
                }
                return null;
            }
        };
        Boolean rtn = (Boolean)resolveProperty(propertyElement, wrap);
        // The result is wrapped in CacheBoolean so that the null check on the cache can tell "not
        // resolved" apart from a resolved false.
        cachedWrapText = new CacheBoolean(rtn);
        return rtn;
    }

    /**
     * Gets the wrap text flag.
     *
     * @return the wrapText
     */
    public Boolean getWrapText() {
        return wrapText;
    }

    public void setWrapText(Boolean wrapText) {
        this.wrapText = wrapText;
        cachedWrapText = null;
    }

    /**
     * Gets the reading order (0 by context, 1 left to right, 2 right to left).
     *
     * @return the reading order, or null if not set.
     */
    public Integer getReadingOrder() {
        return readingOrder;
    }

    public void setReadingOrder(Integer readingOrder) {
        this.readingOrder = readingOrder;
    }

    /**
     * Gets the cached number format for a property set.
     *
     * @return numberFormat
     */
    public int resolveNumberFormat() {
        if (cachedNumberFormat != null)
            return cachedNumberFormat.getValue();
        
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (property instanceof ElementCellProps) {
                    return ((ElementCellProps)property).numberFormat;
                }
                return null;
            }
        };
        Integer rtn = (Integer)resolveProperty(propertyElement, DEFAULT_NUMBER_FORMAT);
        cachedNumberFormat = new CacheInteger(rtn);
        return rtn;
    }

    /**
     * Gets the number format for a property set.
     *
     * @return the numberFormat
     */
    public Integer getNumberFormat() {
        return numberFormat;
    }

    /**
     * Sets the number format for a property set.
     *
     * @param numFormat the number format
     */
    public void setNumberFormat(Integer numFormat) {
        this.numberFormat = numFormat;
        cachedNumberFormat = null;
    }

    /**
     * Gets the cellStyle at an index, or null if none is set there.
     * @param index The index of the cellStyle in the cellStyles.
     * @return The cellStyle
     */
    public Integer getCellStyle(int index) {
        // Returns null both when no list exists and when the index is past its end; a null entry
        // inside the list also gives null.
        if (cellStyles == null){
            return null;
        }
        if (index >= cellStyles.size()) {
            return null;
        }
        return cellStyles.get(index);
    }

    /**
     * Gets the cellstyles flags for a property set.
     *
     * @return the cellStyles
     */
    public List<Integer> getCellStyles() {
        return cellStyles;
    }

    /**
     * Checks the cellstyles flags for one flag.
     *
     * @param flag the flag to look for.
     * @return true if the cellStyles hold the flag, false if not or if there are none.
     */
    public boolean hasFlag(int flag) {
        return cellStyles != null && cellStyles.contains(flag);
    }

    /**
     * Gets the cellStyle at an index if it exists, and if not, gets it from the worksheet's column.
     * @param index The index of the cellStyle in the cellStyles.
     * @return The cellStyle
     */
    public Integer resolveCellStyle(int index) {
        Integer style = getCellStyle(index);
        if (style != null) {
            return style;
        }
        // Assumes a table in a worksheet: walks back over chained tables to the first one, whose
        // previous element must be the worksheet, or the cast fails.
        ElementTable table = getElementCell().getRow().getTable();
        while (table.getPrev() instanceof ElementTable) {
            table = (ElementTable) table.getPrev();
        }
        ElementWorksheet sheet = (ElementWorksheet)table.getPrev();
        // The column used is the cell's column plus the style index, so index 2 in column 3 reads
        // the style of column 5.
        return sheet.getColumnWidths().getColumn(getElementCell().getColumnIndex() + index).getStyle();
    }

    /**
     * Sets the cell style at the specified index.
     *
     * @param index The index of the cellStyle in the cellStyles.
     * @param cellStyle the cell style
     */
    public void setCellStyle(int index, Integer cellStyle) {
        if (cellStyles == null) {
            cellStyles = new ArrayList<Integer>();
        }
        // Pads the list with nulls up to the index, so setting index 3 on an empty list gives
        // [null, null, null, style].
        while (cellStyles.size() < index) {
            cellStyles.add(null);
        }
        if (cellStyles.size() == index) {
            cellStyles.add(cellStyle);
        }
        else {
            cellStyles.set(index, cellStyle);
        }
    }

    /**
     * Gets the flag that indicates if the contents of a cell should be resized to fit their enclosing cell.
     * @return boolean
     */
    public boolean resolveFitText() {
        if (cachedFitText != null)
            return cachedFitText.getValue();

        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (property instanceof ElementCellProps) {
                    return ((ElementCellProps)property).fitText;
                }
                return null;
            }
        };
        Boolean rtn = (Boolean)resolveProperty(propertyElement, Boolean.FALSE);
        cachedFitText = new CacheBoolean(rtn);
        return rtn;
    }

    /** Gets the flag that indicates if the contents of a cell should be resized to fit their enclosing cell. */
    public Boolean getFitText() {
        return fitText;
    }

    /**
     * Sets the flag that indicates if the contents of a cell should be resized to fit their enclosing cell.
     */
    public void setFitText(Boolean fitText) {
        this.fitText = fitText;
        cachedFitText = null;
    }

    /**
     * This value is not part of equals, hashCode or copyFrom.
     */
    public Float getFontSizeScale() {
        // When no value is set, the scale is 1, which means no scaling.
        return fontSizeScale != null ? fontSizeScale : 1;
    }

    public void setFontSizeScale(Float fontSizeScale) {
        this.fontSizeScale = fontSizeScale;
    }

    private Object resolveProperty(PropertyElement propElement, Object defaultValue) {
        return resolveProperty(propElement, defaultValue, PropertyChaining.defaultProcessor, true);
    }

    public Object resolveProperty(PropertyElement propElement, Object defaultValue, PropertyChaining.ProcessProperty processProp,
                                   boolean outerIn) {
        // Delegates the parent-chain walk to PropertyChaining, passing this object as the starting
        // point.
        return PropertyChaining.resolveProperty(this, 5, propElement, defaultValue, processProp, outerIn);
    }

    /**
     * Gets the conditional formatting for this ElementCellProps, if any.
     * @return ConditionalStyleProps representing the conditional styles to apply.
     */
    public ConditionalStyleProps getConditionalStyle() {
        return conditionalStyle;
    }

    /**
     * Sets the conditional formatting for this ElementCellProps.
     * @param conditionalStyleProps conditional style attributes to apply in ConditionalStyleProps.
     */
    public void setConditionalStyle(ConditionalStyleProps conditionalStyleProps) {
        this.conditionalStyle = conditionalStyleProps;
    }

    /**
     * Gets the DocHeader for these properties.
     * @return DocHeader the DocHeader.
     */
    @Override
    public DocHeader getDocHeader() {
        if (parentElement != null) {
            // A Document ancestor wins; failing that, the enclosing section is asked; props with
            // no element fall back to parentProps.
            Document doc = (Document)parentElement.getParentOfType(Element.TYPE_DOCUMENT);
            if (doc != null)
                return doc.getHeader();
            ElementSection section = (ElementSection)parentElement.getParentOfType(Element.TYPE_SECTION);
            if (section != null)
                return section.findDocHeader();
        }
        if (parentProps == null)
            return null;
        return parentProps.getDocHeader();
    }

    @Override
    public String getParentName() {
        return null;
    }

    @Override
    public boolean isInlineParent() {
        return false;
    }

    @Override
    public ParaSubList getParaSubList() {
        return null;
    }

    @Override
    public ElementPara getElementPara() {
        return null;
    }

    @Override
    public ElementTable getElementTable() {
        if (parentElement != null)
            return (ElementTable)parentElement.getParentOfType(Element.TYPE_TABLE);
        return null;
    }

    @Override
    public ElementRow getElementRow() {
        if (parentElement != null)
            return (ElementRow)parentElement.getParentOfType(Element.TYPE_ROW);
        return null;
    }

    /**
     * Gets the element cell.
     *
     * @return the element cell
     */
    @Override
    public ElementCell getElementCell() {
        // This cast assumes the parent element is a cell; it is null for props made from an
        // IPropParent.
        return (ElementCell)parentElement;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ElementCellProps that = (ElementCellProps) o;

        if (alignment != null ? !alignment.equals(that.alignment) : that.alignment != null) return false;
        if (verticalAlignment != null ? !verticalAlignment.equals(that.verticalAlignment) : that.verticalAlignment != null)
            return false;
        if (padding != null ? !padding.equals(that.padding) : that.padding != null) return false;
        if (border != null ? !border.equals(that.border) : that.border != null) return false;
        if (background != null ? !background.equals(that.background) : that.background != null) return false;
        if (textDirection != null ? !textDirection.equals(that.textDirection) : that.textDirection != null)
            return false;
        if (wrapText != null ? !wrapText.equals(that.wrapText) : that.wrapText != null) return false;
        if (numberFormat != null ? !numberFormat.equals(that.numberFormat) : that.numberFormat != null) return false;
        if (fitText != null ? !fitText.equals(that.fitText) : that.fitText != null) return false;
        // The lists must match element by element, with nulls allowed; conditionalStyle and
        // fontSizeScale are not compared.
        if ((cellStyles == null) != (that.cellStyles == null)) return false;
        if (cellStyles != null) {
            if (cellStyles.size() != that.cellStyles.size())
                return false;
            for (int index = 0; index < cellStyles.size(); index++)
                if (!Objects.equals(cellStyles.get(index), that.cellStyles.get(index)))
                    return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (alignment != null ? alignment.hashCode() : 0);
        result = 31 * result + (verticalAlignment != null ? verticalAlignment.hashCode() : 0);
        result = 31 * result + (padding != null ? padding.hashCode() : 0);
        result = 31 * result + (border != null ? border.hashCode() : 0);
        result = 31 * result + (background != null ? background.hashCode() : 0);
        result = 31 * result + (textDirection != null ? textDirection.hashCode() : 0);
        result = 31 * result + (wrapText != null ? wrapText.hashCode() : 0);
        result = 31 * result + (numberFormat != null ? numberFormat.hashCode() : 0);
        result = 31 * result + (cellStyles != null ? cellStyles.hashCode() : 0);
        result = 31 * result + (fitText != null ? fitText.hashCode() : 0);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "ElementCellProps{" +
                "alignment=" + alignment +
                ", vertAlignment=" + verticalAlignment +
                ", padding=" + padding +
                ", border=" + border +
                ", background=" + background +
                ", textDirection=" + textDirection +
                ", wrapText=" + wrapText +
                '}';
    }

    public void applyDefaults(ElementCellProps desiredProperties) {
        // A value is copied in only where this object sets none and its resolved value differs, so
        // values that already match stay inherited.
        if (alignment == null && !resolveAlignment().equals(desiredProperties.resolveAlignment()))
            alignment = desiredProperties.resolveAlignment();
        if (background == null && !getBackground().equals(desiredProperties.getBackground()))
            background = desiredProperties.getBackground();
        if (border == null && !getBorderProperty().equals(desiredProperties.getBorderProperty()))
            border = desiredProperties.getBorderProperty();
        if (cellStyles == null) {
            if (desiredProperties.cellStyles != null) {
                cellStyles = new ArrayList<Integer>();
                cellStyles.addAll(desiredProperties.cellStyles);
            }
        }
        if (fitText == null && resolveFitText() !=desiredProperties.resolveFitText())
            fitText = desiredProperties.resolveFitText();
        if (numberFormat == null && resolveNumberFormat() !=desiredProperties.resolveNumberFormat())
            numberFormat = desiredProperties.resolveNumberFormat();
        if (padding == null && !resolvePadding().equals(desiredProperties.resolvePadding()))
            padding = desiredProperties.resolvePadding();
        if (textDirection == null && !resolveTextDirection().equals(desiredProperties.resolveTextDirection()))
            textDirection = desiredProperties.resolveTextDirection();
        if (verticalAlignment == null && !resolveVerticalAlignment().equals(desiredProperties.resolveVerticalAlignment()))
            verticalAlignment = desiredProperties.resolveVerticalAlignment();
        if (wrapText == null && resolveWrapText() !=desiredProperties.resolveWrapText())
            wrapText = desiredProperties.resolveWrapText();
        // Fields changed above would leave the cached resolved values stale.
        reset();
    }

    /** {@inheritDoc} */
    @Override
    public void reset() {
        super.reset();
        cachedAlignment = null;
        cachedVerticalAlignment = null;
        cachedPadding = null;
        cachedBorder = null;
        cachedBackground = null;
        cachedTextDirection = null;
        cachedWrapText = null;
        cachedNumberFormat = null;
        cachedFitText = null;
    }

    /**
     * Scale the cell properties.
     * @param pct percent to scale to
     */
    public void scale(double pct) {
        // Only a 'd' width is scaled, and it is scaled through setWidthAndType so the twips width
        // stays in step.
        if (widthSpec != null && widthSpec.getType() != null && widthSpec.getType() == 'd')
            setWidthAndType(Element.scaleWidth(widthSpec.getWidth(), pct));

        if (border != null)
            border = border.scale(pct);
    }


    /** The width left for the content: the width less the left and right padding. */
    public int getAvailableWidth() {
        EdgeInsets pad = resolvePadding();
        return getTwipsWidth() - pad.getLeft() - pad.getRight();
    }

    /** True if the row of the cell has an exact (fixed) height. */
    public boolean isFixedHeight() {
        ElementRow row = getElementRow();
        return row != null && row.getRowProps().getRowHeight() < 0;
    }
}
