package net.evsavo.chart.chartml;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * The chart title (c:chart/c:title): its rich text, overlay flag and manual position.
 */
public class ChartTitle {

    private static final String C_NS = "http://schemas.openxmlformats.org/drawingml/2006/chart";

    private RichTextBody richText;
    private String overlay;
    private Double[] manualLayout;
    private TextProperties textProperties;

    /**
     * @param ndTitle    the c:title element
     * @param globalTxPr the chart's text properties, used when the title has none of its own
     */
    public ChartTitle(XmlElement2 ndTitle, TextProperties globalTxPr) {
        // Only rich text is read; a title whose text is a cell reference (c:strRef) gets the empty
        // body set below.
        XmlElement2 ndRich = (XmlElement2) ndTitle.selectSingleNodeWithNamespace("c", C_NS, "c:tx/c:rich");
        if (ndRich != null)
            richText = RichTextBody.createFromXml(ndRich.asXml(), RichTextBody.class);

        XmlElement2 ndOverlay = (XmlElement2) ndTitle.selectSingleNodeWithNamespace("c", C_NS, "c:overlay");
        // Kept raw and null when there is no c:overlay; callers must read "1" or "0" themselves.
        if (ndOverlay != null)
            overlay = ndOverlay.getAttributeValue("val");

        XmlElement2 ndX = (XmlElement2) ndTitle.selectSingleNodeWithNamespace("c", C_NS, "c:layout/c:manualLayout/c:x");
        XmlElement2 ndY = (XmlElement2) ndTitle.selectSingleNodeWithNamespace("c", C_NS, "c:layout/c:manualLayout/c:y");
        // Both c:x and c:y are needed, and w and h are not read. E.g. x 0.3 and y 0.05 give {0.3,
        // 0.05}. A missing or non-numeric val makes Double.valueOf throw.
        if (ndX != null && ndY != null)
            manualLayout = new Double[] {Double.valueOf(ndX.getAttributeValue("val")), Double.valueOf(ndY.getAttributeValue("val"))};

        XmlElement2 ndTxPr = (XmlElement2) ndTitle.selectSingleNodeWithNamespace("c", C_NS, "c:txPr");
        // The title's own c:txPr replaces the chart's properties as a whole; the two are not
        // merged.
        textProperties = ndTxPr != null ? TextProperties.createFromXml(ndTxPr.asXml(), TextProperties.class) : globalTxPr;
        // A title with no text of its own shows the default text ("Chart Title" in the office
        // applications is not written to the file, so no text is shown here).
        if (richText == null)
            richText = new RichTextBody();
    }

    public RichTextBody getRichText() {
        return richText;
    }

    /** The c:overlay value ("1", "0", ...), or null when absent. */
    public String getOverlay() {
        return overlay;
    }

    public boolean hasManualLayout() {
        return manualLayout != null;
    }

    /** The manual position: {x fraction, y fraction} of the chart size. */
    public Double[] getManualLayout() {
        return manualLayout;
    }

    /**
     * The run properties of the title: those of its first run, else the default run properties of
     * its first paragraph, else those of the chart's text properties.
     */
    public TextRunProperties getRunProperties() {
        if (richText != null && richText.getParagraphs() != null && !richText.getParagraphs().isEmpty()) {
            RichTextBody.RichParagraph para = richText.getParagraphs().get(0);
            // The first run wins even when later runs are styled differently.
            if (para.getRuns() != null && !para.getRuns().isEmpty() && para.getRuns().get(0).charProperties != null)
                return para.getRuns().get(0).charProperties;
            if (para.getDefaultProperties() != null)
                return para.getDefaultProperties();
        }
        // Can be null, when neither the title nor the chart sets run properties.
        return textProperties == null ? null : textProperties.getRunProperties();
    }
}
