package net.evsavo.chart.chartml;

import java.util.List;
import java.util.Map;

import net.evsavo.document.element.ElementChartBase;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BinaryPart;

/**
 * A chart as the renderers and the report see it: the chart element of the document it comes from,
 * its chart XML (chartSpace) and the parts the chart part refers to. Implemented by the chart
 * elements of the document model (ElementChartBase) and by a generated chart (ChartPart).
 */
public interface ChartModel {

    /** The document element of the chart. */
    ElementChartBase getChartElement();

    /** Sets the chart XML (chartSpace) of the given part name. */
    void setProperty(String key, String value);

    String getName();

    void setName(String name);

    /** Retargets the chart's relationship id (r:id of the c:chart reference). */
    void setTitle(String title) throws TinyException;

    /** The parts (images, embedded workbook, styles) the chart part refers to. */
    List<BinaryPart> getSeries();

    /** The chart XML (chartSpace). */
    String getChartXml();

    void setDrawingXml(String drawingElement);

    String getDrawingXml();

    /** The chart part's relationships XML. */
    String getRelsXml();

    /** Document header picture indexes of the pictures the chart refers to, keyed by relationship id. */
    Map<String, Integer> getCategoryIndexes();
}
