/*
 * Binds one legend entry's idx and delete elements; getDeleteValue returns an empty string when
 * delete is absent.
 */
package net.evsavo.chart.chartml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.document.xml.XmlValueProperty;

@XmlRootElement(name="LegendEntryProperty")
public class LegendEntry extends BaseXmlProperty {
    
    @XmlElement(name="idx")
    private XmlValueProperty idx;
    
    @XmlElement(name="delete")
    private XmlValueProperty delete;

    /**
     * Requires the idx element to be present.
     */
    public String getIndex() {
        return idx.getValue();
    }
    
    public String getDeleteValue() {
        return delete==null ? "" : delete.getValue();
    }
    
}
