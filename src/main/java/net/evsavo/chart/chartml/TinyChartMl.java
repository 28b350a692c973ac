package net.evsavo.chart.chartml;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;

/**
 * A chart XML (c:chartSpace) loaded into the project's XML document model, written back out as
 * one normalized document.
 */
public class TinyChartMl {

    private final XmlDocument document;

    public TinyChartMl(String chartSpaceXml) throws TinyException {
        // Parsing happens at construction, so malformed XML fails here with TinyException rather
        // than on output.
        document = XmlDocument.parse(chartSpaceXml);
    }

    public XmlDocument getDocument() {
        return document;
    }

    /** The chart space as XML text, with its declaration. */
    public String getChartSpaceXml() throws TinyException {
        return document.toXmlString(false);
    }
}
