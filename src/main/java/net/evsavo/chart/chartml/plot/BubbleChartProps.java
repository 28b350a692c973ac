package net.evsavo.chart.chartml.plot;

import net.evsavo.env.xml.XmlElement2;

/**
 * Bubble chart settings with the defaults scale 100 and size by "area" applied before the XML is
 * read.
 */
public class BubbleChartProps {

    /**
     * Scale of bubbles in chart, defaults to 100.
     */
    private int bubbleScale;

    /**
     * Determines what value bubbles correspond to. If width then the bubble is the width;
     * if area then the relative area of the bubble in 2 dimensional space.
     * Can be either width or area.
     */
    private String sizeRepresents;


    /**
     * Defaults are set first so each missing element simply leaves its default in place.
     */
    public BubbleChartProps(XmlElement2 ndBubbleChart) {
        bubbleScale = 100;
        sizeRepresents = "area";

        XmlElement2 ndBubbleScale = (XmlElement2) ndBubbleChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:bubbleScale");
        if (ndBubbleScale != null) {
            String sBubbleScale = ndBubbleScale.getAttributeValue("val");
            bubbleScale = Integer.parseInt(sBubbleScale);
        }

        XmlElement2 ndSizeRepresents = (XmlElement2) ndBubbleChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:sizeRepresents");
        if (ndSizeRepresents != null)
            sizeRepresents = ndSizeRepresents.getAttributeValue("val");
    }


    public int getBubbleScale() {
        return bubbleScale;
    }

    public String getSizeRepresents() {
        return sizeRepresents;
    }
}
