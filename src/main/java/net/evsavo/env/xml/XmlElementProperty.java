package net.evsavo.env.xml;

import net.evsavo.document.Property;
import net.evsavo.format.pptx.ElementHandler;

/**
 * A property holding an XML element.
 */
public class XmlElementProperty extends Property {
    private XmlElement2 element;
    private boolean valueSet;



    public XmlElementProperty(String qName) {
        // qName must contain a colon, and its prefix must be a key in ElementHandler.namespaces.
        // Otherwise the namespace is null.
        String prefix = qName.substring(0, qName.indexOf(":"));
        String namespace = ElementHandler.namespaces.get(prefix);
        this.element = XmlElement2.createElement(qName, "xmlns:" + prefix, namespace);
        this.valueSet = false;
    }

    public XmlElementProperty(XmlElementProperty src) {
        // The element is shared, not copied, so changes made through either property show in both.
        this.element = src.element;
        this.valueSet = src.valueSet;
    }


    /**
     * Copy the value to the current value, but ONLY if not set for current.
     *
     * @param src  The original value.
     */
    public void assignIfUnset(XmlElementProperty src) {
        if (!valueSet && src.valueSet)
            setElement(src.getElement());
    }

    public void merge(XmlElementProperty src, int mode) {
        if (!calcAssignMode(valueSet, src.valueSet, mode))
            return;

        boolean areEqual;
        if (!useEqual(mode))
            areEqual = true;
        else if (element == null)
            areEqual = src.element == null;
        else
            areEqual = element.equals(src.element);

        boolean valueCopied = false;
        // the source element is not copied when mode has bit 0x400 set
        if ((mode & 0x400) == 0)  {
            element = src.element;
            valueCopied = true;
        }

        valueSet = calcSet(areEqual, valueSet, src.valueSet, valueCopied, mode);
    }

    /**
     * Resets the value to an empty element with the same qualified name and marks it as not set.
     */
    @Override
    public void reset() {
        // Needs a non-null element that has a prefixed name.
        String qName = element.getQualifiedName();
        String prefix = qName.substring(0, qName.indexOf(":"));
        String namespace = ElementHandler.namespaces.get(prefix);
        element = XmlElement2.createElement(qName, "xmlns:" + prefix, namespace);

        valueSet = false;
    }

    public XmlElement2 getElement() {
        return element;
    }

    public void setElement(XmlElement2 value) {
        element = value;
        valueSet = true;
    }
    public void copyFrom(XmlElementProperty src) {
        element = src.element;
        valueSet = src.valueSet;
    }

    @Override
    public boolean isSet() {
        return valueSet;
    }

    public void assignElement(XmlElement2 value) {
        // Unlike setElement, this leaves valueSet unchanged.
        element = value;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XmlElementProperty that = (XmlElementProperty) o;

        if (valueSet != that.valueSet) return false;
        // Elements are compared by reference, so two equal but distinct elements differ. hashCode
        // is not overridden to match.
        if (element != that.element) return false;

        return true;
    }

}
