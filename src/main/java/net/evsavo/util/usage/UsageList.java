/*
 * Wraps the locally stored usages for JAXB, so the whole file reads and writes as one "Usages"
 * root holding repeated "Usage" elements.
 */
package net.evsavo.util.usage;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Usages")
public class UsageList {
    private List<UsageRequest> usages;

    public UsageList(List<UsageRequest> usages) {
        this.usages = usages;
    }

    /**
     * JAXB needs this no-argument constructor to unmarshal; the list stays null until set.
     */
    public UsageList() {
    }

    @XmlElement(name = "Usage")
    public List<UsageRequest> getUsages() {
        return usages;
    }

    public void setUsages(List<UsageRequest> usages) {
        this.usages = usages;
    }
}
