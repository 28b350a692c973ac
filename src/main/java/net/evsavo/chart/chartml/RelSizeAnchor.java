/*
 * Reads a chart-drawing relative anchor: its from and to corner coordinates, parsed as doubles,
 * and the text body of its shape if it has one.
 */
package net.evsavo.chart.chartml;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.text.TextBody;

public class RelSizeAnchor {
    
    private TextBody textBody;
    
    /**
     * In the chart-drawing schema these coordinates are fractions of the chart's width and height,
     * not absolute units.
     */
    private double fromX;
    private double fromY;
    private double toX;
    private double toY;
    
    public RelSizeAnchor(XmlElement2 ndRelSizeAnchor) {
        // All four coordinate elements must exist and hold parseable numbers; Double.parseDouble
        // throws NumberFormatException otherwise.
        String sFromX = ndRelSizeAnchor.selectSingleNodeWithNamespace("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:from/cdr:x").getText();
        fromX = Double.parseDouble(sFromX);
        
        String sFromY = ndRelSizeAnchor.selectSingleNodeWithNamespace("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:from/cdr:y").getText();
        fromY = Double.parseDouble(sFromY);
        
        String sToX = ndRelSizeAnchor.selectSingleNodeWithNamespace("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:to/cdr:x").getText();
        toX = Double.parseDouble(sToX);
        
        String sToY = ndRelSizeAnchor.selectSingleNodeWithNamespace("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:to/cdr:y").getText();
        toY = Double.parseDouble(sToY);
        
        // The text body is optional; without cdr:sp/cdr:txBody, textBody stays null and
        // getTextBody returns null.
        XmlElement2 ndTxBody = (XmlElement2)ndRelSizeAnchor.selectSingleNodeWithNamespace("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:sp/cdr:txBody");
        if(ndTxBody != null) {
            textBody = TextBody.createFromXml(ndTxBody.asXml(), TextBody.class);
        }
    }

    public double getFromX() {
        return fromX;
    }

    public double getFromY() {
        return fromY;
    }

    public double getToX() {
        return toX;
    }

    public double getToY() {
        return toY;
    }
    
    public TextBody getTextBody() {
        return textBody;
    }
}
