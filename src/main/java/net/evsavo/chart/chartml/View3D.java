/*
 * Binds a chart's 3D view element and exposes its X and Y rotations as integers, with a fixed
 * perspective value.
 */
package net.evsavo.chart.chartml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.document.xml.XmlValueProperty;

@XmlRootElement(name="view3D")
public class View3D extends BaseXmlProperty {
    
    @XmlElement(name="rotX")
    XmlValueProperty rotX;
    
    @XmlElement(name="rotY")
    XmlValueProperty rotY;
    
    /**
     * Both rotation getters need their element present and holding integer text; Integer.parseInt
     * throws NumberFormatException otherwise.
     */
    public int getRotX() {
        return Integer.parseInt(rotX.getValue());
    }
    
    public int getRotY() {
        return Integer.parseInt(rotY.getValue());
    }
    
    public int getPerspective() {
        return 100;
    }
}
