/*
 * Parses a bar chart element in the constructor into its grouping, direction, gap width and
 * overlap, plus colors for series that are inverted when negative. Grouping, gap width and overlap
 * fall back to "clustered", 150 and 0 when their elements are absent. For each series marked for
 * inversion, the fill color found under its first extension is stored, keyed by the series c:idx,
 * together with a true flag in a second map. isInverted and getSeriesColor only read those maps,
 * so every answer is fixed once construction ends.
 */
package net.evsavo.chart.chartml.plot;

import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.drawingml.shape.ShapeProps;

public class BarChartProps {
    private String grouping;

    private String barDirection;

    private int gapWidth;


    private int overlap;


    /**
     * Used for a quick lookup to find inverted series.
     */
    private HashMap<Integer,Boolean> invertedSeries = new HashMap<Integer,Boolean>();

    /**
     * Store the colors corresponding to the series, if specified.
     */
    private HashMap<Integer,Integer> seriesColors = new HashMap<Integer,Integer>();

    public static final int DEFAULT_SERIES_LIMIT = 15;


    public BarChartProps(XmlElement2 ndBarChart) {
        XmlElement2 ndGrouping = (XmlElement2) ndBarChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
        if (ndGrouping == null)
            grouping = "clustered";
        else
            grouping = ndGrouping.getAttributeValue("val");

        XmlElement2 ndBarDir = (XmlElement2) ndBarChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
        // No default is supplied here, so the chart element must contain a c:barDir child.
        barDirection = ndBarDir.getAttributeValue("val");

        XmlElement2 ndGapWidth = (XmlElement2) ndBarChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:gapWidth");
        if (ndGapWidth == null)
            gapWidth = 150;
        else
            gapWidth = Integer.parseInt(ndGapWidth.getAttributeValue("val"));

        XmlElement2 ndOverlap = (XmlElement2) ndBarChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlap");
        if (ndOverlap == null)
            overlap = 0;
        else
            overlap = Integer.parseInt(ndOverlap.getAttributeValue("val"));

        // The relative path matches only the direct c:ser children of this chart element.
        XmlNodeList seriesElements = ndBarChart.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");
        if (seriesElements != null) {
            Iterator itDPt = seriesElements.iterator();
            while (itDPt.hasNext()) {
                XmlElement2 seriesElementOn = (XmlElement2) itDPt.next();
                XmlElement2 invertElement = (XmlElement2) seriesElementOn.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "c:invertIfNegative");
                if (invertElement != null) {
                    // Stores this series as an inverted series...
                    String invert = invertElement.getAttributeValue("val");
                    // Only the exact string "1" counts, so a val such as "true" leaves the series
                    // out of both maps.
                    if ("1".equals(invert)) {
                        XmlElement2 seriesIdElement = (XmlElement2) seriesElementOn.selectSingleNodeWithNamespace("c",
                                "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:idx");
                        // The c:idx value, not the position in the list, becomes the key that
                        // isInverted and getSeriesColor are queried with.
                        Integer seriesId = Integer.parseInt(seriesIdElement.getAttributeValue("val"));

                        // The "c:extLst/c:ext" path is relative, so it matches only the extensions
                        // of this series.
                        XmlNodeList exts = seriesElementOn.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:extLst/c:ext");
                        XmlElement2 formatShapeElement = null;
                        // only the first extension is checked
                        Iterator exIt = exts.iterator();
                        if (exIt.hasNext()) {
                            XmlElement2 ext = (XmlElement2) exIt.next();
                            formatShapeElement = (XmlElement2) ext.selectSingleNodeWithNamespace("c14",
                                    "http://schemas.microsoft.com/office/drawing/2007/8/2/chart", "c14:invertSolidFillFmt/c14:spPr");
                        }
                        // Without an inversion fill the series is skipped entirely, so isInverted
                        // reports false even though c:invertIfNegative is "1".
                        if (formatShapeElement == null)
                            continue;

                        ShapeProps shapeProps = ShapeProps.createFromXml(formatShapeElement.asXml(), ShapeProps.class);

                        String val = shapeProps.getFill().getColor().resolve(null, null).getValue();
                        // The hex string is parsed as a long so that values above
                        // Integer.MAX_VALUE do not throw; the cast keeps the low 32 bits, for
                        // example "FF0000" gives 16711680.
                        int colorVal = (int) Long.parseLong(val, 16);

                        // Both maps are filled together, so a series found in invertedSeries
                        // always has a color in seriesColors.
                        invertedSeries.put(seriesId, true);
                        seriesColors.put(seriesId, colorVal);
                    }
                }
            }

        }
    }

    public String getGrouping() {
        return grouping;
    }

    public String getBarDirection() {
        return barDirection;
    }

    public boolean isBar() {
        // This is true only for the value "bar"; any other direction, such as "col", gives false.
        return getBarDirection().equals("bar");
    }

    public int getGapWidth() {
        return gapWidth;
    }

    public int getOverlap() {
        return overlap;
    }


    /**
     * A series not stored in the map reports false.
     */
    public boolean isInverted(int series) {
        if (invertedSeries.containsKey(series))
            return invertedSeries.get(series);
        return false;
    }

    /**
     * A series without a stored color reports -1.
     */
    public int getSeriesColor(int series) {
        if (seriesColors.containsKey(series))
            return seriesColors.get(series);
        return -1;
    }
}
