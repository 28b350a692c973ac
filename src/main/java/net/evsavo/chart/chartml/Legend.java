/*
 * Binds a chart legend element through JAXB annotations. It answers whether the legend overlays
 * the plot, where it sits, which text and shape properties it has, and which entries are marked
 * deleted.
 */
package net.evsavo.chart.chartml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.drawingml.shape.LayoutOverrides;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;

@XmlRootElement(name="legend")
public class Legend extends BaseXmlProperty {
    
    @XmlElement(name="spPr")
    private ShapeProps shapeProps = new ShapeProps();
    
    @XmlElement(name="legendPos")
    private XmlValueProperty legendPos;
    
    @XmlElement(name="overlay")
    private XmlValueProperty overlay;
    
    @XmlElement(name="txPr")
    private TextProperties textProps;
    
    @XmlElement(name="legendEntry")
    private List<LegendEntry> entries = new ArrayList<LegendEntry>();
    
    @XmlElement(name="layout")
    private LayoutWrapper layout;
    
    /**
     * An absent or unset overlay counts as false; otherwise only "on", "1" or "true" count as
     * true.
     */
    public boolean isOverlay() {
        if(overlay == null || !overlay.isSet()) {
            return false;
        }
        else {
            return "on".equals(overlay.getValue()) || "1".equals(overlay.getValue()) || "true".equals(overlay.getValue());
        }
    }
    
    /**
     * A set manual layout takes precedence over legendPos and is reported by the marker
     * "OVERRIDDEN" instead of a position code.
     */
    public String getPosition() {
        LayoutOverrides lo = getLayoutOverrides();
        if(lo != null && lo.isSet()) {
            return "OVERRIDDEN";
        }
        else {
            // Without a legendPos element the schema default position "r" applies.
            if(legendPos == null) {
                return "r";
            }
            return legendPos.getValue();
        }
    }
    
    public TextProperties getTextProperties() {
        return textProps;
    }
    
    public ShapeProps getShapeProps() {
        return shapeProps;
    }
    
    /**
     * Returns null when the legend has no layout element, and also when the layout has no
     * manualLayout child.
     */
    public LayoutOverrides getLayoutOverrides() {
        if(layout == null) {
            return null;
        }
        
        return layout.manualLayout;
    }
    
    /**
     * Compares Integer.toString(index) with each entry's idx, and the first match decides; only a
     * delete value of exactly "1" counts. Example: index 2 with an entry whose idx is "2" and
     * delete is "1" returns true; with no entry for 2 the result is false.
     */
    public boolean isEntryDeleted(int index) {
        String strIndex = Integer.toString(index);
        
        for(LegendEntry prop : entries) {
            if(strIndex.equals(prop.getIndex())) {
                return "1".equals(prop.getDeleteValue());
            }
        }
        
        return false;
    }
    
    /**
     * Maps the layout element, whose manualLayout child holds the position override.
     */
    private static class LayoutWrapper {
        
        @XmlElement(name="manualLayout")
        public LayoutOverrides manualLayout;
    }
}
