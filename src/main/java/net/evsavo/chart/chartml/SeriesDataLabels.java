package net.evsavo.chart.chartml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * Data label settings of a chart group or a series (c:dLbls), or of one data point (c:dLbl): what
 * the label shows, where it goes, its number format and its text and shape properties. Settings
 * a label does not make come from the chart style and the chart's text properties.
 */
public class SeriesDataLabels {

    private static final String C_NS = "http://schemas.openxmlformats.org/drawingml/2006/chart";

    private final ChartStyle style;
    private final TextProperties globalTxPr;

    /**
     * The flags are tri-state: null means the element is absent, so the value can be inherited or
     * defaulted. The has methods tell absent apart from an explicit false.
     */
    private Boolean deleted;
    private Boolean showValue;
    private Boolean showCatName;
    private Boolean showSerName;
    private Boolean showPercent;
    private String separator;
    private String dlblPos;
    private ChartElement.NumberFormatElement numFormat;
    private TextProperties textProps;
    private ShapeProps shapeProps;
    /** Overrides of single data points (c:dLbl), keyed by c:idx. */
    private final Map<Integer, SeriesDataLabels> labelOverrides = new HashMap<Integer, SeriesDataLabels>();

    public SeriesDataLabels(XmlElement2 ndDLbls, ChartStyle style, TextProperties globalTxPr) {
        this.style = style;
        this.globalTxPr = globalTxPr;

        // c:delete is never copied from the series to point labels, so a point label is deleted
        // only by its own c:delete.
        deleted = readBoolean(ndDLbls, "c:delete");
        showValue = readBoolean(ndDLbls, "c:showVal");
        showCatName = readBoolean(ndDLbls, "c:showCatName");
        showSerName = readBoolean(ndDLbls, "c:showSerName");
        showPercent = readBoolean(ndDLbls, "c:showPercent");

        XmlElement2 ndSeparator = (XmlElement2) ndDLbls.selectSingleNodeWithNamespace("c", C_NS, "c:separator");
        if (ndSeparator != null)
            separator = ndSeparator.getText();

        XmlElement2 ndPos = (XmlElement2) ndDLbls.selectSingleNodeWithNamespace("c", C_NS, "c:dLblPos");
        if (ndPos != null)
            dlblPos = ndPos.getAttributeValue("val");

        XmlElement2 ndNumFmt = (XmlElement2) ndDLbls.selectSingleNodeWithNamespace("c", C_NS, "c:numFmt");
        if (ndNumFmt != null)
            numFormat = new ChartElement.NumberFormatElement(ndNumFmt);

        XmlElement2 ndTxPr = (XmlElement2) ndDLbls.selectSingleNodeWithNamespace("c", C_NS, "c:txPr");
        if (ndTxPr != null)
            textProps = TextProperties.createFromXml(ndTxPr.asXml(), TextProperties.class);

        XmlElement2 ndSpPr = (XmlElement2) ndDLbls.selectSingleNodeWithNamespace("c", C_NS, "c:spPr");
        if (ndSpPr != null)
            shapeProps = ShapeProps.createFromXml(ndSpPr.asXml(), ShapeProps.class);

        XmlNodeList ndlsDLbl = ndDLbls.selectNodesWithNamespace("c", C_NS, "c:dLbl");
        if (ndlsDLbl != null) {
            for (Iterator<XmlElement2> it = ndlsDLbl.iterator(); it.hasNext(); ) {
                XmlElement2 ndDLbl = it.next();
                XmlElement2 ndIdx = (XmlElement2) ndDLbl.selectSingleNodeWithNamespace("c", C_NS, "c:idx");
                // A c:dLbl without c:idx cannot be keyed to a point, so it is skipped.
                if (ndIdx == null)
                    continue;
                SeriesDataLabels override = new SeriesDataLabels(ndDLbl, style, globalTxPr);
                // Runs after all of this object's own fields are read above, so the override
                // copies the series' final values. Moving this loop earlier would copy nulls.
                override.inheritFrom(this);
                // A non-numeric val throws NumberFormatException. A later c:dLbl with the same idx
                // replaces the earlier one.
                labelOverrides.put(Integer.valueOf(ndIdx.getAttributeValue("val")), override);
            }
        }
    }

    /** A point label takes the settings it does not make itself from its series' labels. */
    private void inheritFrom(SeriesDataLabels parent) {
        // Only fields the point leaves unset are filled. The number format, text and shape
        // properties are the series' own instances, shared by assignment.
        if (showValue == null) showValue = parent.showValue;
        if (showCatName == null) showCatName = parent.showCatName;
        if (showSerName == null) showSerName = parent.showSerName;
        if (showPercent == null) showPercent = parent.showPercent;
        if (separator == null) separator = parent.separator;
        if (dlblPos == null) dlblPos = parent.dlblPos;
        if (numFormat == null) numFormat = parent.numFormat;
        if (textProps == null) textProps = parent.textProps;
        if (shapeProps == null) shapeProps = parent.shapeProps;
    }

    private static Boolean readBoolean(XmlElement2 nd, String name) {
        XmlElement2 ndVal = (XmlElement2) nd.selectSingleNodeWithNamespace("c", C_NS, name);
        if (ndVal == null)
            return null;
        String val = ndVal.getAttributeValue("val");
        // CT_Boolean: a missing val means true.
        return val == null || "1".equals(val) || "true".equals(val) || "on".equals(val);
    }

    public boolean hasDeleted() {
        return deleted != null;
    }

    public boolean isDeleted() {
        // An absent c:delete reads as false here.
        return deleted != null && deleted;
    }

    public boolean hasShowValue() {
        return showValue != null;
    }

    public boolean isShowValue() {
        return showValue != null && showValue;
    }

    public boolean hasShowCatName() {
        return showCatName != null;
    }

    public boolean isShowCatName() {
        return showCatName != null && showCatName;
    }

    public boolean hasShowSerName() {
        return showSerName != null;
    }

    public boolean isShowSerName() {
        return showSerName != null && showSerName;
    }

    public boolean hasShowPercent() {
        return showPercent != null;
    }

    public boolean isShowPercent() {
        return showPercent != null && showPercent;
    }

    /** Whether a label shows anything: not deleted, and showing the value, a name or the percent. */
    public boolean isAnyShown() {
        // A deleted series hides everything, including point labels that would show something.
        if (isDeleted())
            return false;
        if (isShowValue() || isShowCatName() || isShowSerName() || isShowPercent())
            return true;
        // A series that shows nothing still counts when one point label shows something. The point
        // overrides already carry the inherited series flags.
        for (SeriesDataLabels override : labelOverrides.values())
            if (override.isAnyShown())
                return true;
        return false;
    }

    /**
     * The text between the parts of a label: the c:separator text, else the default of the office
     * applications (a new line for pie charts, a comma and a space for the others).
     */
    public String getSeparator(boolean isPie) {
        if (separator != null)
            return separator;
        // With value 12 and percent 34%, a pie label reads "12\n34%" and other charts read "12,
        // 34%".
        return isPie ? "\n" : ", ";
    }

    /** The c:dLblPos value ("ctr", "inEnd", "outEnd", "bestFit", "l", "r", "t", "b", "inBase"), or null. */
    public String getDlblPos() {
        return dlblPos;
    }

    public boolean isBestFit() {
        // Only an explicit or inherited "bestFit" counts. An absent c:dLblPos gives false here,
        // unlike DataLabelsProps.getPosition, which defaults to bestFit.
        return "bestFit".equals(dlblPos);
    }

    public boolean hasNumFormat() {
        return numFormat != null;
    }

    public ChartElement.NumberFormatElement getNumFormat() {
        return numFormat;
    }

    public boolean hasTextProps() {
        return textProps != null;
    }

    /** The label's text properties, else the chart's. */
    public TextProperties resolveTextProps() {
        return textProps != null ? textProps : globalTxPr;
    }

    public ShapeProps getShapeProps() {
        return shapeProps;
    }

    /** The label's shape properties, else those of the chart style's data labels. */
    public ShapeProps resolveShapeProps() {
        if (shapeProps != null)
            return shapeProps;
        // Null when neither the label nor the style's data label sets shape properties.
        return style != null && style.dataLabel != null ? style.dataLabel.shapeProps : null;
    }

    /** The settings of one data point's label (c:dLbl with that c:idx), or null when it has none. */
    public SeriesDataLabels getLabelOverride(int index) {
        // Looks the override up by the point's c:idx value. Points without their own c:dLbl give
        // null.
        return labelOverrides.get(index);
    }
}
