/*
 * Keeps an element's attributes in a map keyed by attribute name, so putting a second attribute
 * with the same name replaces the first. Iteration, toString and equals all go through the map's
 * values, whose order HashMap leaves unspecified.
 */
package net.evsavo.util.xml;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XmlAttributes implements Serializable, Iterable<XmlAttribute> {

    private HashMap<String, XmlAttribute> attributeMap;

    public XmlAttributes() {
        attributeMap = new HashMap<>();
    }

    public XmlAttributes(XmlAttributes src) {
        if (src.attributeMap == null)
            return;
        // Each attribute is copied, so a later setValue on either set does not reach the other.
        this.attributeMap = new HashMap<>();
        for (Map.Entry<String, XmlAttribute> entry : src.attributeMap.entrySet()) {
            this.attributeMap.put(entry.getKey(), new XmlAttribute(entry.getValue()));
        }
    }


    void put(XmlAttribute attr) {
        attributeMap.put(attr.getName(), attr);
    }

    public XmlAttribute getAttribute(String attrName) {
        if (attributeMap.containsKey(attrName)) {
            return attributeMap.get(attrName);
        } else {
            return null;
        }
    }

    boolean hasAttribute(String attrName) {
        return this.getAttribute(attrName) != null;
    }

    public Iterator<XmlAttribute> iterator() {
        return attributeMap.values().iterator();
    }

    public int size() {
        return attributeMap.size();
    }

    /**
     * Returns the empty string when there are no attributes.
     */
    public String toString() {
        String result = "";
        Iterator iter = this.iterator();
        while (iter.hasNext()) {
            XmlAttribute attr = (XmlAttribute) iter.next();
            String nextPiece = attr.toString();
            result = result + nextPiece;
        }
        return result;
    }

    public boolean equals(Object o) {
        if (!(o instanceof XmlAttributes)) {
            return false;
        }
        // With equal sizes, finding a matching attribute by name for each of this set's attributes
        // proves the two sets equal, whatever their order.
        if (((XmlAttributes) o).attributeMap.size() != this.attributeMap.size()) {
            return false;
        }
        XmlAttributes oList = (XmlAttributes) o;
        Iterator myIter = this.iterator();
        while (myIter.hasNext()) {
            XmlAttribute myAt = (XmlAttribute) myIter.next();
            XmlAttribute oAt = oList.getAttribute(myAt.getName());
            // matches returns false for null, so a name that o lacks ends the check.
            if (!myAt.matches(oAt)) {
                return false;
            }
        }
        return true;
    }

}
