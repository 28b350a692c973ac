package net.evsavo.chart.chartml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.shape.TextRunProperties;

/**
 * The chart style part (cs:chartStyle, chartStyleN.xml) of a chart: the default look of its data
 * points and data labels. A chart without a style part gets an empty style: every entry present,
 * none of them set.
 */
@XmlRootElement(name = "chartStyle")
public class ChartStyle extends BaseXmlProperty {

    /**
     * Both entries start non-null, as do the references inside them, so callers can read
     * dataLabel.fontRef.idx without null checks; only idx itself may be null.
     */
    @XmlElement(name = "dataLabel")
    public ChartStyleSet dataLabel = new ChartStyleSet();

    @XmlElement(name = "dataPoint")
    public ChartStyleSet dataPoint = new ChartStyleSet();

    /**
     * One style entry (cs:dataLabel, cs:dataPoint, ...): references into the theme and direct
     * shape and text properties.
     */
    public static class ChartStyleSet extends BaseXmlProperty {

        @XmlElement(name = "lnRef")
        public StyleReference lineStyle = new StyleReference();

        @XmlElement(name = "fillRef")
        public StyleReference fillRef = new StyleReference();

        @XmlElement(name = "effectRef")
        public StyleReference effectRef = new StyleReference();

        @XmlElement(name = "fontRef")
        public StyleReference fontRef = new StyleReference();

        /**
         * shapeProps and defRPr stay null when the entry has no spPr or defRPr.
         */
        @XmlElement(name = "spPr")
        public ShapeProps shapeProps;

        @XmlElement(name = "defRPr")
        public TextRunProperties defRPr;

        /** The default text run properties of the entry, or null when it has none. */
        public TextRunProperties getDefaultRunProps() {
            return defRPr;
        }
    }

    /** A reference into the theme (cs:lnRef, cs:fontRef, ...) by index. */
    public static class StyleReference extends BaseXmlProperty {

        /**
         * Kept as the text of the attribute; nothing here parses it as a number.
         */
        @XmlAttribute(name = "idx")
        public String idx;
    }
}
