/*
 * Builds ChartDirector markup (CDML) text from a rich text body, which the chart then renders as
 * formatted labels. toCdml opens an outer block rotated to the body's angle, then emits one block
 * per paragraph, starting with a formatting tag from the paragraph defaults and followed by a
 * nested block per run with that run's own formatting and text. propertiesToCdml turns one set of
 * run properties into a single tag, using the fill factory for text color and the DPI scale factor
 * for font size.
 */
package net.evsavo.chart.chartdirector;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.chart.ChartColor;
import net.evsavo.format.drawingml.color.FillBrushFactory;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.RichTextBody;

public class ChartTextFormatter {
    private FillBrushFactory<Integer> fillBrush;
    private double dpiScaleFactor;

    public ChartTextFormatter(FillBrushFactory<Integer> fillBrush, double dpiScaleFactor)
    {
        this.fillBrush = fillBrush;
        this.dpiScaleFactor = dpiScaleFactor;
    }


    public String toCdml(RichTextBody textBody, boolean isVertAxis)
    {
        // Uses 11 as the default font size when neither the paragraph nor its runs set one.
        return toCdml(textBody, isVertAxis, 11);
    }

    public String toCdml(RichTextBody richTextBody, boolean isVertAx, double defaultFontSize) {
        if (richTextBody == null)
            return null;

        StringBuffer cdmlBuf = new StringBuffer();

        cdmlBuf.append("<*block,angle=");
        // The rotation is mapped differently for vertical axes, so the same body rotation can give
        // a different chart angle on a value axis.
        int cdAngle = ChartConstants.toChartRotation(richTextBody.getBodyProperties().getRotation(), isVertAx);
        cdmlBuf.append(String.valueOf(cdAngle));
        cdmlBuf.append("*>");

        for (RichTextBody.RichParagraph paragraphOn : richTextBody.getParagraphs()) {
            cdmlBuf.append("<*block*>");

            //Smallest level of formatting to look at.  If a run overloads these properties we use them.
            TextRunProperties defaultProperties = null;
            // A paragraph with exactly one run takes that run's character properties as the
            // paragraph formatting; if those are null, the paragraph defaults are used instead.
            if (paragraphOn.getRuns().size() == 1) {
                 //Apply font settings to entire block
                defaultProperties = paragraphOn.getRuns().get(0).charProperties;
            }

            if (defaultProperties == null)
                defaultProperties = paragraphOn.paragraphProperties.defaultProperties;

            // propertiesToCdml reads its argument directly, so whichever properties are chosen
            // here must be non-null.
            StringBuffer propsBuffer = propertiesToCdml(defaultProperties, defaultFontSize);
            cdmlBuf.append(propsBuffer);

           //Assuming left alignment.
            for (RichTextBody.RichRun run : paragraphOn.getRuns()) {
                StringBuffer runCdmlBuffer = runToCdml(run);
                cdmlBuf.append(runCdmlBuffer);
            }

            // Closes the paragraph block; the final close after the loop ends the outer rotated
            // block.
            cdmlBuf.append("<*/*>");
        }
        cdmlBuf.append("<*/*>");

        return cdmlBuf.toString();
    }

    private StringBuffer runToCdml(RichTextBody.RichRun run) {
        //Need to wrap each run in a block since it may have different formatting
        StringBuffer cdmlBuf = new StringBuffer();

        cdmlBuf.append("<*block*>");
        if (run.charProperties != null) {
            TextRunProperties runProperties = run.charProperties;
            // Passing 0 as the default size means a run writes a size only when it sets one,
            // inheriting the paragraph size otherwise.
            cdmlBuf.append(propertiesToCdml(runProperties, 0));
        }
        cdmlBuf.append(run.getText());
        cdmlBuf.append("<*/*>");
        return cdmlBuf;
    }

    public StringBuffer propertiesToCdml(TextRunProperties properties, double defaultFontSize, boolean addFont) {
        CdmlAttributes block = new CdmlAttributes();

        //Only add the font when it is requested and a typeface, bold or italic is set.
        if (addFont && (properties.getTypeface().isSet() || properties.isBold().isSet()
                || properties.isItalic().isSet())) {
            // Bold and italic are expressed by suffixing the font name, so Arial with both set
            // becomes "Arial Bold Italic".
            String typeface = properties.getTypefaceCDFormat().getValue();
            if (properties.isBold().getValue())
                typeface += " Bold";
            if (properties.isItalic().getValue())
                typeface += " Italic";

            block.addAttribute("font", typeface);
        }

        if (properties.isSubScript())
            block.addAttribute("sub", "1");

        if (properties.isSuperScript())
            block.addAttribute("super", "1");

        double fontSize = defaultFontSize;
        if (properties.getFontSize() != null) {
            fontSize = properties.getFontSizePts();
        }

        // A size of 0 omits the attribute; otherwise points are scaled by DPI, so 11 pt at a
        // factor of 1.5 is written as 16.5.
        if (fontSize != 0.0) {
            block.addAttribute("size", String.valueOf(fontSize * dpiScaleFactor));
        }

        if (properties.getFill() != null) {
            // The text fill goes through the same fill factory as shapes, and the resulting
            // integer is written as a hex color.
            Integer fontColor = fillBrush.createFill(properties.getFill());
            String fontHexColor = ChartColor.toHex(fontColor.intValue());
            block.addAttribute("color", fontHexColor);
        }

        return block.build();
    }

    public StringBuffer propertiesToCdml(TextRunProperties properties, double defaultFontSize) {
        return propertiesToCdml(properties, defaultFontSize, true);
    }

    private static class CdmlAttributes {
        /**
         * Backed by a HashMap, so attribute order in the tag is not fixed and setting an attribute
         * again replaces its value.
         */
        private HashMap<String, String> attributes = new HashMap<String, String>();

        public CdmlAttributes() {
        }

        public void addAttribute(String attributeName, String value) {
            attributes.put(attributeName, value);
        }

        public StringBuffer build() {
            StringBuffer out = new StringBuffer();
            out.append("<*");
            boolean first = true;
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                // Empty values are skipped; a map holding only size 16.5 builds "<*size=16.5*>".
                if (attribute.getValue() != null && attribute.getValue().isEmpty())
                    continue;
                if (!first)
                    out.append(",");
                out.append(attribute.getKey());
                out.append("=");
                out.append(attribute.getValue());
                first = false;
            }
            out.append("*>");
            return out;
        }
    }

}
