/*
 * Reads one axis element of a chart's plot area in the constructor and stores each setting in a
 * field that the getters return. Each child is looked up by a path relative to the axis, in the
 * chart namespace under prefix c. A missing child leaves its field null or false, except the major
 * tick mark and the label position, which get defaults. When the axis lacks min, max, major unit
 * or minor unit, the value is taken from a c:valAx sibling under the same parent. Text properties
 * come from the axis' own c:txPr, else from the chart-wide set passed in, else from a new empty
 * set.
 */
package net.evsavo.chart.chartml;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * An axis of a ChartML chart, read from its XML element.
 */
public class ChartAxis {

    private ShapeProps shapeProps;
    /**
     * The axis' own c:txPr element, kept so callers can reach its raw XML; null when the axis has
     * none.
     */
    private XmlElement2 txPrNode = null;
    private TextProperties textProperties;
    private ChartElement.GridlinesElement majorGridlines = null;
    private ChartElement.GridlinesElement minorGridlines = null;
    private String majorTickMark = null;
    private String minorTickMark = null;
    private String tickLblPos = null;
    /**
     * False only when the label position is "none", including the default "nextTo" case.
     */
    private boolean hasTickLabels = false;
    private Integer tickLabelOffset = null;
    /**
     * True when the axis' c:spPr has a:ln/a:noFill, meaning the axis line itself is not drawn.
     */
    private boolean lineNoFill = false;
    /**
     * Raw val of c:delete; the boolean below is derived from it.
     */
    private String deleteValue = null;
    private boolean deleted = false;

    private Axes.AxisTitle title = null;
    private ChartElement.NumberFormatElement numberFormat;
    private Double min;
    private Double max;
    private Double majorUnit;
    private Double minorUnit;
    private String majorTimeUnit;
    private String minorTimeUnit;
    private Integer tickLabelSkip;
    private String crossBetween;
    private Double crossesAt;
    private boolean contiguousDates;
    /**
     * At most one of these four flags is true, chosen by the val of c:axPos.
     */
    private boolean leftPos = false;
    private boolean rightPos = false;
    private boolean bottomPos = false;
    private boolean topPos = false;
    private String axisId;
    /**
     * Package-visible, so code in this package can change it without the setter.
     */
    String baseTimeUnit;
    private XmlElement2 titleElement;

    public ChartAxis(XmlElement2 ndAxis, boolean dateCanBeContiguous, TextProperties globalTxPr) {
        // Starting from the chart-wide set lets an axis without c:txPr inherit it; an axis c:txPr
        // below replaces the whole set rather than merging with it.
        textProperties = globalTxPr != null? globalTxPr : new TextProperties();
        // For example, a dateAx is contiguous only when dateCanBeContiguous is true, a valAx
        // always is, and any other axis kind never is.
        if (dateCanBeContiguous)
            contiguousDates = (ndAxis.getName().equals("dateAx")) || (ndAxis.getName().equals("valAx"));
        else
            contiguousDates = (ndAxis.getName().equals("valAx"));

        txPrNode = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
        if(txPrNode != null) {
            textProperties = TextProperties.createFromXml(txPrNode.asXml(), TextProperties.class);
        }

        XmlElement2 ndMajorGridlines = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines");
        // The second argument tells the gridlines object whether it is the major (true) or minor
        // (false) set.
        if (ndMajorGridlines != null)
            majorGridlines = new ChartElement.GridlinesElement(ndMajorGridlines, true);
        XmlElement2 ndMinorGridlines = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines");
        if (ndMinorGridlines != null)
            minorGridlines = new ChartElement.GridlinesElement(ndMinorGridlines, false);

        XmlElement2 ndMajorTickMark = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTickMark");
        // A missing major tick mark defaults to "cross", while a missing minor one stays null,
        // which hasMinorTickMark reads as no marks.
        if (ndMajorTickMark == null)
            majorTickMark = "cross";
        else
            majorTickMark = ndMajorTickMark.getAttributeValue("val");
        XmlElement2 ndMinorTickMark = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTickMark");
        if (ndMinorTickMark != null)
            minorTickMark = ndMinorTickMark.getAttributeValue("val");
        XmlElement2 ndTickLblPos = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblPos");
        // An axis with no c:tickLblPos element has its labels next to the axis, the default.
        if (ndTickLblPos == null)
            tickLblPos = "nextTo";
        else
            tickLblPos = ndTickLblPos.getAttributeValue("val");
        // For example, "low" or the default "nextTo" gives true, and "none" gives false.
        hasTickLabels = !"none".equals(tickLblPos);
        
        XmlElement2 ndTickLblOffset = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:lblOffset");
        // Parsed with the Integer constructor, so a non-numeric val throws NumberFormatException.
        if (ndTickLblOffset != null)
        	tickLabelOffset = new Integer(ndTickLblOffset.getAttributeValue("val"));
        
		// Line style.
		XmlElement2 ndSpPr = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
		if (ndSpPr != null) {

			// Shape properties are only set when c:spPr exists; otherwise getShapeProps returns
			// null.
			shapeProps = ShapeProps.createFromXml(ndSpPr.asXml(), ShapeProps.class);

			// See if line is 'noFill'.
			XmlElement2 ndNoFill = (XmlElement2) ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:noFill");
			// Only a noFill directly under the line element counts, so a noFill for the shape's
			// area leaves this false.
			lineNoFill = (ndNoFill != null);
		}

		// Delete node.
		XmlElement2 ndDelete = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete");
		if (ndDelete != null) {
			deleteValue = ndDelete.getAttributeValue("val");
			// Only "on", "1" and "true" mark the axis deleted; any other value, such as "0" or
			// "false", leaves it shown.
			deleted = ("on".equals(deleteValue) || "1".equals(deleteValue) || "true".equals(deleteValue)); 
		}

        XmlElement2 ndAxId = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId");
        if (ndAxId != null)
            axisId = ndAxId.getAttributeValue("val");

        XmlElement2 ndTitle = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
        if (ndTitle != null)
            title = new Axes.AxisTitle(ndTitle);
        // Kept even when null, so getTitleElement and hasTitle agree about whether a title exists.
        titleElement = ndTitle;

        XmlElement2 ndNumFmt = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt");
        if (ndNumFmt != null)
            numberFormat = new ChartElement.NumberFormatElement(ndNumFmt);

        XmlElement2 ndMin = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling/c:min");
        if (ndMin != null)
            min = new Double(ndMin.getAttributeValue("val"));
        else {
            // The path from the parent selects the first c:valAx under it that has a min, which
            // lets an axis without its own range share the value axis' range.
            ndMin = (XmlElement2) ndAxis.getParent().selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:valAx/c:scaling/c:min");
            if (ndMin != null)
                min = new Double(ndMin.getAttributeValue("val"));
        }
        // Same fallback as min: the first c:valAx sibling with a max supplies it.
        XmlElement2 ndMax = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling/c:max");
        if (ndMax != null)
            max = new Double(ndMax.getAttributeValue("val"));
        else {
            ndMax = (XmlElement2) ndAxis.getParent().selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:valAx/c:scaling/c:max");
            if (ndMax != null)
                max = new Double(ndMax.getAttributeValue("val"));
        }

        // Major and minor units use the same sibling c:valAx fallback as min and max; the time
        // units below have no fallback.
        XmlElement2 ndMajorUnit = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorUnit");
        if (ndMajorUnit != null)
            majorUnit = new Double(ndMajorUnit.getAttributeValue("val"));
        else {
            ndMajorUnit = (XmlElement2) ndAxis.getParent().selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:valAx/c:majorUnit");
            if (ndMajorUnit != null)
                majorUnit = new Double(ndMajorUnit.getAttributeValue("val"));
        }
        XmlElement2 ndMinorUnit = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorUnit");
        if (ndMinorUnit != null)
            minorUnit = new Double(ndMinorUnit.getAttributeValue("val"));
        else {
            ndMinorUnit = (XmlElement2) ndAxis.getParent().selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:valAx/c:minorUnit");
            if (ndMinorUnit != null)
                minorUnit = new Double(ndMinorUnit.getAttributeValue("val"));
        }

        XmlElement2 ndMajorTimeUnit = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTimeUnit");
        if (ndMajorTimeUnit != null)
            majorTimeUnit = ndMajorTimeUnit.getAttributeValue("val");
        XmlElement2 ndMinorTimeUnit = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTimeUnit");
        if (ndMinorTimeUnit != null)
            minorTimeUnit = ndMinorTimeUnit.getAttributeValue("val");
        // Left null when absent; setBaseTimeUnit can supply it later.
        XmlElement2 ndBaseTimeUnit=(XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:baseTimeUnit");
        if(ndBaseTimeUnit!=null)
            baseTimeUnit = ndBaseTimeUnit.getAttributeValue("val");

        XmlElement2 ndTickLblSkip = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblSkip");
        if (ndTickLblSkip != null)
            tickLabelSkip = new Integer(ndTickLblSkip.getAttributeValue("val"));

        XmlElement2 ndCrossBetween = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:crossBetween");
        if (ndCrossBetween != null)
            crossBetween = ndCrossBetween.getAttributeValue("val");
        XmlElement2 ndCrossesAt = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:crossesAt");
        // No sibling fallback here; absence leaves crossesAt null, which hasCrossesAt reports.
        if (ndCrossesAt != null)
            crossesAt = Double.parseDouble(ndCrossesAt.getAttributeValue("val"));

        XmlElement2 ndAxPos = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axPos");
        // c:axPos is read without a null check, so the axis element must contain it; a val other
        // than l, r, b or t leaves all four flags false.
        leftPos = "l".equals(ndAxPos.getAttributeValue("val"));
        rightPos = "r".equals(ndAxPos.getAttributeValue("val"));
        bottomPos = "b".equals(ndAxPos.getAttributeValue("val"));
        topPos = "t".equals(ndAxPos.getAttributeValue("val"));

    }

    public XmlElement2 getTxPrNode() {
        return txPrNode;
    }

    public TextProperties getTextProperties() {
        return textProperties;
    }

    public boolean hasMajorGridlines() {
        return majorGridlines != null;
    }

    public ChartElement.GridlinesElement getMajorGridlines() {
        return majorGridlines;
    }

    public boolean hasMinorGridlines() {
        return minorGridlines != null;
    }

    public ChartElement.GridlinesElement getMinorGridlines() {
        return minorGridlines;
    }

    public String getMajorTickMark() {
        return majorTickMark;
    }

    /**
     * True for the "cross" default and for any value other than "none".
     */
    public boolean isMajorTickMarked() {
        return !"none".equals(getMajorTickMark());
    }

    public String getMinorTickMark() {
        return minorTickMark;
    }

    /**
     * Both a missing c:minorTickMark (null) and an explicit "none" mean no minor marks.
     */
    public boolean hasMinorTickMark() {
        return getMinorTickMark() != null && !"none".equals(getMinorTickMark());
    }

    public String getTickLblPos() {
        return tickLblPos;
    }
    
    /**
     * Unboxes the stored Integer, so it can only be used for an axis that had c:lblOffset.
     */
    public int getTickLabelOffset() {
        return tickLabelOffset;
    }

    /**
     * Defines if the axis shows labels for the tick marks that it shows.
     * @return Returns true if tick mark labels are shown.
     */
    public boolean hasTickLabels() {
        return hasTickLabels;
    }

    public boolean isLineNoFill() {
		return lineNoFill;
	}

    public String getDeleteValue() {
		return deleteValue;
	}

    public boolean isDeleted() {
		return deleted;
	}

	/**
	 * An axis whose labels are set to "none" counts as not visible even when it is not deleted.
	 */
	public boolean isVisible() {
		return hasTickLabels() && !isDeleted();
	}

    /** The axis' c:title element, or null when it has none. */
    public XmlElement2 getTitleElement() {
        return titleElement;
    }

    public boolean hasTitle() {
        return title != null;
    }

    /**
     * Call only when hasTitle is true, since title stays null when the axis has no c:title.
     */
    public RichTextBody getTitleBody() {
        return title.getRich();
    }

    public boolean hasNumberFormat() {
        return numberFormat != null;
    }

    public ChartElement.NumberFormatElement getNumberFormat() {
        return numberFormat;
    }

    public boolean hasScaling() {
        // Minor unit and minor time unit do not count towards scaling here.
        return hasMin() || hasMax() || hasMajorUnit() || hasMajorTimeUnit();
    }

    public boolean hasMin() {
        return min != null;
    }

    public Double getMin() {
        return min;
    }

    public boolean hasMax() {
        return max != null;
    }

    public Double getMax() {
        return max;
    }

    public boolean hasMajorUnit() {
        return majorUnit != null;
    }

    public Double getMajorUnit() {
        return majorUnit;
    }

    public boolean hasMinorUnit() {
        return minorUnit != null;
    }

    public Double getMinorUnit() {
        return minorUnit;
    }

    public boolean hasMajorTimeUnit() {
        return majorTimeUnit != null;
    }

    public String getMajorTimeUnit() {
        return majorTimeUnit;
    }
    public void setMajorTimeUnit(String mtu) {
        // Replaces the parsed value; hasMajorTimeUnit and hasScaling follow the new value, and
        // null clears it.
        majorTimeUnit = mtu;
    }

    public boolean hasMinorTimeUnit() {
        return minorTimeUnit != null;
    }

    public String getMinorTimeUnit() {
        return minorTimeUnit;
    }

    public boolean hasBaseTimeUnit(){
        return baseTimeUnit!=null;
    }

    public String getBaseTimeUnit(){
        return baseTimeUnit;
    }

    public void setBaseTimeUnit(String value){
        // Replaces the parsed value; null makes hasBaseTimeUnit return false.
        baseTimeUnit=value;
    }

    public boolean hasTickLabelSkip() {
        return tickLabelSkip != null;
    }

    public Integer getTickLabelSkip() {
        return tickLabelSkip;
    }

    public String getCrossBetween() {
        return crossBetween;
    }

    public boolean hasCrossesAt() {
        return crossesAt != null;
    }

    public double getCrossesAt() {
        // Unboxes the stored Double, so check hasCrossesAt first.
        return crossesAt;
    }

    public boolean isDateContiguous() {
        return contiguousDates;
    }

    public boolean isLeft() {
        return leftPos;
    }

    public boolean isRight() {
        return rightPos;
    }

    public boolean isBottom() {
        return bottomPos;
    }

    public boolean isTop() {
        return topPos;
    }

    public boolean isLeftOrRight() {
        return isRight() || isLeft();
    }

    public String getAxisId() {
        return axisId;
    }

    public ShapeProps getShapeProps() {
		return shapeProps;
	}

    public boolean isRightAngleRotation() {
        // The rotation is converted with ChartConstants before the check. Only 0, ±90 and ±180
        // degrees count as right angles; 270 does not.
        double rotation = net.evsavo.chart.chartdirector.ChartConstants.toChartRotation(getTextProperties().getBodyProperties().getRotation(), false);
        // The comparison is exact, so a converted value of 89.9 is not treated as a right angle.
        return rotation == 0 || rotation == -90 || rotation == 90 || rotation == -180 || rotation == 180;
    }
    
}
