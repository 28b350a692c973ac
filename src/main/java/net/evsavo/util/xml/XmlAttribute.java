/*
 * Holds one XML attribute as a name and a string value, with helpers for namespace declarations
 * and prefixes.
 */
package net.evsavo.util.xml;

import java.io.Serializable;

public class XmlAttribute implements Serializable {
    private String name;
    private String value;

    public XmlAttribute(String _name, int _value) {
        name = _name;
        value = Integer.toString(_value);
    }

    public XmlAttribute(String _name, String _value) {
        name = _name;
        value = _value;
    }

    public XmlAttribute(XmlAttribute src) {
        name = src.name;
        value = src.value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setIntValue(int value) {
        this.value = Integer.toString(value);
    }

    public boolean isNamespaceDeclaration() {
        return name.startsWith("xmlns:") || name.equals("xmlns");
    }

    /**
     * xmlns gives an empty string. Otherwise the result is the part after the first colon, so
     * xmlns:a gives a and x:y:z gives y:z.
     */
    public String getLocalName() {
        if (name.equals("xmlns"))
            return "";
        if (name.contains(":"))
            return name.substring(name.indexOf(':') + 1);
        return name;
    }

    public boolean matches(XmlAttribute toTest) {
        if (toTest == null)
            return false;
        if (toTest == this)
            return true;
        // Both the name and the value must be equal, and toTest's value must be non-null.
        return (toTest.name.equals(this.name) && toTest.value.equals(this.value));
    }

    public boolean hasSameName(XmlAttribute toTest) {
        return (toTest.name.equals(this.name));
    }

    @Override
    public String toString() {
        // The leading space lets XmlAttributes join attributes straight after a tag name; the
        // value is written as stored.
        return " " + name + "=\"" + value + "\"";
    }
}
