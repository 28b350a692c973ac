package net.evsavo.chart.chartml.plot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.env.Log;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;

/**
 * Line and scatter chart settings: grouping plus one MarkerProps per series, matched to series by
 * c:order.
 */
public class LineChartProps {

    //TO DO: seriesLines

    private String grouping;

    private List<MarkerProps> markers;

    /**
     * Series order of each entry in markers.
     */
    private List<Integer> markerOrders;

    /**
     * Grouping defaults to "clustered" when c:grouping is absent.
     */
    public LineChartProps(XmlElement2 ndLineChart) {
        XmlElement2 ndGrouping = (XmlElement2) ndLineChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
        if (ndGrouping == null)
            grouping = "clustered";
        else
            grouping = ndGrouping.getAttributeValue("val");

        //line chart has a marker property
        markers = new ArrayList<MarkerProps>();
        markerOrders = new ArrayList<Integer>();
        //find out how many markers are defined for a line chart
        XmlNodeList list = ndLineChart.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");
        // Only series whose symbol is "auto" advance this counter, so the first auto series gets
        // "diamond", the second "square", and so on.
        int autoSymbolCounter = 0;
        // One past the highest order seen so far, used as the order of a series with no explicit
        // order.
        int seriesCount = 0;
        // Assumes the c:ser query never returns null here; an empty list leaves both lists empty.
        for (Iterator<XmlElement2> it = list.iterator(); it.hasNext();) {
            XmlElement2 ndSer = it.next();
            MarkerProps markerProps = new MarkerProps(ndSer);
            if (markerProps.getSymbol().equals("auto")) {
                markerProps.assignAutoSymbol(autoSymbolCounter);
                autoSymbolCounter++;
            }
            XmlElement2 ndOrder = (XmlElement2) ndSer.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:order");
            int order;
            // The order is taken from the val attribute on the c:order element; when missing the
            // series gets seriesCount, e.g. orders 0 and 3 then give the next series 4.
            String orderVal = (ndOrder == null ? null : ndOrder.getAttributeValue("val"));
            if (orderVal == null || orderVal.isEmpty())
                order = seriesCount;
            else
                order = Integer.valueOf(orderVal);
            // markers and markerOrders stay parallel: entry i of each describes the same series.
            markers.add(markerProps);
            markerOrders.add(order);
            seriesCount = Math.max(seriesCount, order + 1);
        }

    }


    public String getGrouping() {
        return grouping;
    }

    /**
     * Returns the marker for a series order and data point, with -1 meaning the series itself;
     * null when nothing should be drawn.
     */
    public MarkerProps getMarkerProps(int orderSeries, int indexDataPoint) {
        MarkerProps seriesProp = null;
        // the last definition for a series order takes precedence
        for (int i = markers.size() - 1; i >= 0; i--) {
            // Integer unboxed against the int argument, so this compares values, not references.
            if (markerOrders.get(i) == orderSeries) {
                seriesProp = markers.get(i);
                break;
            }
        }
        // gaps in the series order have no marker
        if (seriesProp == null)
            return null;
        if (indexDataPoint == -1)
            return (seriesProp.hasMarker() ? seriesProp : null);
        // A data point override wins even if the series has no marker of its own.
        MarkerProps dataPointProp = seriesProp.getDataPointProps(indexDataPoint);
        if (dataPointProp != null)
            return dataPointProp;
        return (seriesProp.hasMarker() ? seriesProp : null);
    }

    public static Log LOG = Log.getLogger(LineChartProps.class);
}
