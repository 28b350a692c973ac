package net.evsavo.chart.chartml.series;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.env.ClassLogger;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.drawingml.shape.ShapeProps;

public class LineChartProperties {
    private String grouping;
    private List<SeriesProperties> seriesProps;
    private ShapeProps seriesShapeProps;

    public static ClassLogger LOG = ClassLogger.getLogger(LineChartProperties.class);

    public LineChartProperties(XmlElement ndLineChart) {
        XmlElement ndGrouping = (XmlElement) ndLineChart.selectSingleNode(
                "c",
                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "c:grouping");

        if (ndGrouping == null) {
            grouping = "clustered";
        } else {
            grouping = ndGrouping.getAttribute("val");
        }

        seriesProps = new ArrayList<SeriesProperties>();

        XmlNodeList list = ndLineChart.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");
        int autoSymbolCounter = 0;
        for (Iterator<XmlElement> it = list.iterator(); it.hasNext(); ) {
            XmlElement ndSer = it.next();
            SeriesProperties markerProps = new SeriesProperties(ndSer);
            // only a single shapeProps is kept: the one of the last series
            seriesShapeProps = createShapeProps(ndSer);

            if (markerProps.getSymbol().equals("auto")) {
                //Auto Symbols are selected by order.
                markerProps.setSymbolIndex(autoSymbolCounter);
                autoSymbolCounter++;
            }

                /* If markers/data labels are available for all series, make sure that they're stored in the
                 * sequence counted by the order element.
                 */
            XmlElement ndOrder = (XmlElement) ndSer.selectSingleNode(
                    "c",
                    "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "c:order");

            if (ndOrder != null && ndOrder.hasAttribute("c:order", "http://schemas.openxmlformats.org/drawingml/2006/chart")) {
                int order = Integer.valueOf(ndOrder.getAttributeValue("c:order", "http://schemas.openxmlformats.org/drawingml/2006/chart"));
                while (order >= seriesProps.size()) {
                    seriesProps.add(null);
                }
                seriesProps.set(order, markerProps);
            } else {
                seriesProps.add(markerProps);
            }
        }
    }

    private ShapeProps createShapeProps(XmlElement ndSer) {
        XmlElement ndMarker = (XmlElement) ndSer.selectSingleNode(
                "c",
                "http://schemas.openxmlformats.org/drawingml/2006/chart",
                ".//c:spPr");
        if (ndMarker != null) {
            return ShapeProps.createFromXml(ndMarker.getOuterXml(), ShapeProps.class);
        }

        return null;
    }

    public String getGrouping() {
        return grouping;
    }

    public SeriesProperties getPointProps(int orderSeries, int indexDataPoint) {
        if (orderSeries >= seriesProps.size())
            return null;

        SeriesProperties seriesProp = seriesProps.get(orderSeries);

        if (indexDataPoint == -1) {
            return seriesProp.hasProperties() ? seriesProp : null;
        } else {
            SeriesProperties dataPointProp = seriesProp.getPointProperties(indexDataPoint);
            if (dataPointProp != null) {
                return dataPointProp;
            } else {
                return seriesProp.hasProperties() ? seriesProp : null;
            }
        }
    }

    public ShapeProps getShapeProps() {
        return seriesShapeProps;
    }
}
