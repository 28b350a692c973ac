/*
 * Reads the grouping of an area chart element once, in the constructor, and returns it unchanged
 * from its getter.
 */
package net.evsavo.chart.chartml.plot;

import net.evsavo.env.xml.XmlElement2;

public class AreaChartProps {

    /**
     * Grouping type, standard is default.
     * stacked
     * percentStacked
     * standard
     */
    private String grouping;


    public AreaChartProps(XmlElement2 ndAreaChart) {
        XmlElement2 ndGrouping = (XmlElement2) ndAreaChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
        // When there is no c:grouping child, "standard" is used; otherwise the val attribute is
        // copied without checking it against the listed values.
        if (ndGrouping == null)
            grouping = "standard";
        else
            grouping = ndGrouping.getAttributeValue("val");
    }


    public String getGrouping() {
        return grouping;
    }

}
