/*
 * Parses a pie-family chart element in the constructor into data labels, first slice angle,
 * explosion, hole size and slice shapes. When their elements are absent, angle, explosion and hole
 * size default to 0, 0 and 50. Slice shapes are built by two calls to loadSliceShapes, first over
 * the c:dPt points and then over the c:ser elements. Because a key that is already set is never
 * replaced, a point's own shape wins over a series shape with the same idx. The same c:ser/c:dLbls
 * element is read twice, into SeriesDataLabels and into DataLabelsProps.
 */
package net.evsavo.chart.chartml.plot;

import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.chart.chartml.ChartStyle;
import net.evsavo.chart.chartml.DataLabelsProps;
import net.evsavo.chart.chartml.SeriesDataLabels;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;

public class PieChartProps {

    /**
     * Series labels.
     */
    private DataLabelsProps seriesLabels;

    /**
     * Data labels of the series.
     */
    private SeriesDataLabels dataLabels;

    /**
     * Angle (in degrees) of the first slice.  Defaults to 0.
     */
    private double firstSliceAngle;

    /**
     * Distance to "explode" the slices out from the center (every slice is the same distance).  Defaults to 0.
     */
    private int explosion;


    /**
     * Size of the hole in the center.  Defaults to 50.
     */
    private double holeSize;


    /**
     * Shapes of the slices, keyed by idx.
     */
    private HashMap<Integer,ShapeProps> sliceShapes = new HashMap<Integer,ShapeProps>();



    public PieChartProps(XmlElement2 ndPieChart, ChartStyle style, TextProperties globalTxPr) {
        // Only one c:ser/c:dLbls node is taken, so a single label setting stands for the chart.
        XmlElement2 ndDLbls = (XmlElement2) ndPieChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dLbls");
        if (ndDLbls != null) {
            dataLabels = new SeriesDataLabels(ndDLbls, style, globalTxPr);
        }

        XmlElement2 ndFirstSliceAng = (XmlElement2) ndPieChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:firstSliceAng");
        // The angle is parsed as a double, so "90" gives 90.0.
        if (ndFirstSliceAng == null)
            firstSliceAngle = 0;
        else
            firstSliceAngle = Double.parseDouble(ndFirstSliceAng.getAttributeValue("val"));

        // As with the labels, one c:ser/c:explosion node gives a single explosion for every slice.
        XmlElement2 ndExplosion = (XmlElement2) ndPieChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:explosion");
        if (ndExplosion == null)
            explosion = 0;
        else
            explosion = Integer.parseInt(ndExplosion.getAttributeValue("val"));

        XmlElement2 ndHoleSize = (XmlElement2) ndPieChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:holeSize");
        if (ndHoleSize == null)
            holeSize = 50;
        else
            holeSize = Integer.parseInt(ndHoleSize.getAttributeValue("val"));

        XmlNodeList ndlsDPt = ndPieChart.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dPt");

        // This call must come before the series pass, because the first shape stored for an idx is
        // kept.
        loadSliceShapes(ndlsDPt);

        XmlNodeList seriesDirectOverrideElements = ndPieChart.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");

        // This call only fills idx keys that no data point has already set.
        loadSliceShapes(seriesDirectOverrideElements);

        // This is the series data labels override element: <c:ser> - <c:dLbls> - ...

        XmlElement2 dlblElement = (XmlElement2) ndPieChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dLbls");
        if (dlblElement != null) {
            // The element is serialised and parsed again, so this object is separate from
            // dataLabels, although both come from the same XML.
            seriesLabels = DataLabelsProps.createFromXml(dlblElement.asXml(), DataLabelsProps.class);
        }
    }


    /**
     * Both <c:ser> and <c:dPt> can use this to load shapes.
     */
    private void loadSliceShapes(XmlNodeList overrideElements) {
        if (overrideElements == null)
            return;
        Iterator itDPt = overrideElements.iterator();
        while (itDPt.hasNext()) {
            XmlElement2 ndDPt = (XmlElement2) itDPt.next();

            XmlElement2 ndSpPr = (XmlElement2) ndDPt.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
            // Entries without c:spPr leave their idx free for a later entry.
            if (ndSpPr == null)
                continue; // no override for that point

            ShapeProps shapeProps = ShapeProps.createFromXml(ndSpPr.asXml(), ShapeProps.class);

            XmlElement2 ndIdx = (XmlElement2) ndDPt.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:idx");
            // Every entry with a c:spPr needs a numeric c:idx; one without it fails here.
            Integer idx = Integer.parseInt(ndIdx.getAttributeValue("val"));

            // Series and point idx values share one key space. For example, if a point with idx 0
            // is loaded first, a series with c:idx 0 is ignored.
            if (shapeProps != null && sliceShapes.get(idx) == null) {
                sliceShapes.put(idx, shapeProps);
            }
        }
    }

    public HashMap<Integer, ShapeProps> getSliceShapes() {
        // The returned map is the field itself, so changes made by a caller are seen by this
        // object.
        return sliceShapes;
    }

    public SeriesDataLabels getDataLabels() {
        return dataLabels;
    }

    public double getFirstSliceAngle() {
        return firstSliceAngle;
    }

    public int getExplosion() {
        return explosion;
    }

    public double getHoleSize() {
        return holeSize;
    }

    public DataLabelsProps getSeriesLabels() {
        return seriesLabels;
    }

    public static class SliceStyle {
    }
}
