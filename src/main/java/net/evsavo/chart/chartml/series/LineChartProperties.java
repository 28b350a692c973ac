/*
 * Reads a line chart XML element into its grouping, per-series marker properties and one
 * shape-properties object. The constructor fills a list of MarkerProps indexed by each series'
 * c:order value, gives auto markers consecutive symbol numbers in document order, and keeps the
 * c:spPr of the last series read. getPointProps then answers marker lookups by series order and
 * data-point index.
 */
package net.evsavo.chart.chartml.series;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.env.Log;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.chart.chartml.plot.MarkerProps;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.drawingml.shape.ShapeProps;

public class LineChartProperties {
    private String grouping;
    private List<MarkerProps> seriesProps;
    private ShapeProps seriesShapeProps;

    public static Log LOG = Log.getLogger(LineChartProperties.class);

    public LineChartProperties(XmlElement2 ndLineChart) {
        XmlElement2 ndGrouping = (XmlElement2) ndLineChart.selectSingleNodeWithNamespace(
                "c",
                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "c:grouping");

        if (ndGrouping == null) {
            // A missing c:grouping element defaults to clustered.
            grouping = "clustered";
        } else {
            grouping = ndGrouping.getAttributeValue("val");
        }

        seriesProps = new ArrayList<MarkerProps>();

        XmlNodeList list = ndLineChart.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");
        // Counts only auto-symbol series, so the first one met gets symbol 0 and the next gets 1,
        // whatever their order values.
        int autoSymbolCounter = 0;
        for (Iterator<XmlElement2> it = list.iterator(); it.hasNext(); ) {
            XmlElement2 ndSer = it.next();
            MarkerProps markerProps = new MarkerProps(ndSer);
            // only a single shapeProps is kept: the one of the last series
            seriesShapeProps = createShapeProps(ndSer);

            if (markerProps.getSymbol().equals("auto")) {
                //Auto Symbols are selected by order.
                markerProps.assignAutoSymbol(autoSymbolCounter);
                autoSymbolCounter++;
            }

                /* If markers/data labels are available for all series, make sure that they're stored in the
                 * sequence counted by the order element.
                 */
            XmlElement2 ndOrder = (XmlElement2) ndSer.selectSingleNodeWithNamespace(
                    "c",
                    "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "c:order");

            String orderVal = ndOrder == null ? null : ndOrder.getAttributeValue("val");
            if (orderVal != null && !orderVal.isEmpty()) {
                int order = Integer.valueOf(orderVal);
                // Example: with an empty list, a series of order 2 pads the list with nulls to
                // size 3 and is set at index 2; a series without order is appended at the end. A
                // non-numeric order throws NumberFormatException, and a repeated order replaces
                // the earlier series.
                while (order >= seriesProps.size()) {
                    seriesProps.add(null);
                }
                seriesProps.set(order, markerProps);
            } else {
                seriesProps.add(markerProps);
            }
        }
    }

    private ShapeProps createShapeProps(XmlElement2 ndSer) {
        // .//c:spPr matches at any depth below the series, not only a direct child; the result is
        // null when none is found.
        XmlElement2 ndMarker = (XmlElement2) ndSer.selectSingleNodeWithNamespace(
                "c",
                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                ".//c:spPr");
        if (ndMarker != null) {
            return ShapeProps.createFromXml(ndMarker.asXml(), ShapeProps.class);
        }

        return null;
    }

    public String getGrouping() {
        return grouping;
    }

    /**
     * Returns null when orderSeries is past the list end. Index -1 asks for the series itself;
     * otherwise a data-point entry wins, and the series props are the fallback, returned only when
     * the series has a marker.
     */
    public MarkerProps getPointProps(int orderSeries, int indexDataPoint) {
        if (orderSeries >= seriesProps.size())
            return null;

        MarkerProps seriesProp = seriesProps.get(orderSeries);

        if (indexDataPoint == -1) {
            return seriesProp.hasMarker() ? seriesProp : null;
        } else {
            MarkerProps dataPointProp = seriesProp.getDataPointProps(indexDataPoint);
            if (dataPointProp != null) {
                return dataPointProp;
            } else {
                return seriesProp.hasMarker() ? seriesProp : null;
            }
        }
    }

    public ShapeProps getShapeProps() {
        return seriesShapeProps;
    }
}
