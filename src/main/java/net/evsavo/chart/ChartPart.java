package net.evsavo.chart;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.env.Log;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.BinaryPart;

/**
 * Chart model whose accessors are reused for other data: the property value holds the chart XML
 * and the name and title hold the drawing element XML.
 */
public class ChartPart implements ChartModel {

    /**
     * Both stay -1 until set; getRowCount returns the width and getColumnCount the height.
     */
    private int width = -1;
    private int height = -1;
    private static Log log = Log.getLogger(ChartPart.class);

    private ElementChartBase chart;
    private String chartXml;

    @Override
    public ElementChartBase getChartElement() {
        return chart;
    }

    @Override
    public void setProperty(String key, String value) {
        this.chartXml = value;
    }

    @Override
    public String getName() {
        return chartXml;
    }

    @Override
    public void setName(String name) {
        this.drawingElement = name;
    }

    public String getTitle() {
        return drawingElement;
    }

    @Override
    public void setTitle(String title) {
    	String newChartRelId = title;
        XmlDocument tinyDoc = parseXml(drawingElement);
        XmlElement2 chartElem = (XmlElement2)tinyDoc.selectSingleNodeWithNamespace("c",
                "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:chart");
        chartElem.addAttribute("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", newChartRelId);
        try {
            // The XML is reserialized and replaces the stored drawing string.
            drawingElement = tinyDoc.toXmlString(false);
        }
        catch(TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public List<BinaryPart> getSeries() {
        return null;
    }

    public HashMap getExtraProperties() {
        return null;
    }

    public String getType() {
        return null;
    }

    public int getRowCount() {
        return width;
    }

    public int getColumnCount() {
        return height;
    }

    public ChartPart(ElementChartBase chart) {
        this.chart = chart;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Parse failures are logged and rethrown unchecked, so callers need no checked handling.
     */
    private static XmlDocument parseXml(String xmlString) {
        try {
            // UTF-8 bytes are fed to the parser, so the text must carry no conflicting encoding.
            return XmlDocument.parse(new ByteArrayInputStream(xmlString.getBytes("UTF8")));
        }
        catch(TinyException e) {
            String EM = "Error reading xml string.";
            log.error(EM, e);
            throw new RuntimeException(EM,e);
        }
        catch(UnsupportedEncodingException e1) {
            String EM = "Error reading xml string.";
            log.error(EM, e1);
            throw new RuntimeException(EM,e1);
        }
    }

    private String drawingElement;

    public Map getChartProperties() {
        return getExtraProperties();
    }

    @Override
    public String getChartXml() {
        return chartXml;
    }

    @Override
    public void setDrawingXml(String drawingElement) {
        this.drawingElement = drawingElement;
    }

    @Override
    public String getDrawingXml() {
        return drawingElement;
    }

    @Override
    public String getRelsXml() {
        return chart == null ? null : chart.getRelsXml();
    }

    @Override
    public Map<String, Integer> getCategoryIndexes() {
        return chart == null ? null : chart.getCategoryIndexes();
    }
}
