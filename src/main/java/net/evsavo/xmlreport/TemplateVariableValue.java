/*
 * Holds one value of a template variable, together with its name, label and reference kind. The
 * three field-setting constructors replace a null name, label or value with an empty string, so
 * getValue does not return null from them. The copy constructor copies the fields as they are and
 * shares the value object with its source. convertValueToJavaRuntime is the only method that
 * changes the value after construction.
 */
package net.evsavo.xmlreport;

import net.evsavo.util.datetime.EvsavoDateTime;

public class TemplateVariableValue {
    private String name;
    private VALUE_REFERENCE valueReference;
    private String label;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public VALUE_REFERENCE getValueReference() {
        return valueReference;
    }

    public String getLabel() {
        return label;
    }

    public Object getValue() {
        return value;
    }

    public void convertValueToJavaRuntime() {
        if (value instanceof EvsavoDateTime) {
            // The value field is replaced in place, so every list holding this object sees the
            // change.
            value = ((EvsavoDateTime)value).getTemporal();
        }
    }

    public TemplateVariableValue(String name, VALUE_REFERENCE valueReference, String label, Object value) {
        this.name = name != null ? name : "";
        this.valueReference = valueReference;
        this.label = label != null ? label : "";
        this.value = value != null ? value : "";
    }

    public TemplateVariableValue(VALUE_REFERENCE valueReference, Object value) {
        this.name = "";
        this.valueReference = valueReference;
        this.value = value != null ? value : "";
        this.label = "";
    }

    public TemplateVariableValue(VALUE_REFERENCE valueReference, Object value, String label) {
        this.name = "";
        this.valueReference = valueReference;
        this.label = label != null ? label : "";
        this.value = value != null ? value : "";
    }

    public TemplateVariableValue(TemplateVariableValue src) {
        this.name = src.name;
        this.valueReference = src.valueReference;
        this.label = src.label;
        this.value = src.value;
    }

    public enum VALUE_REFERENCE {
        LITERAL,
        PARAM_VALUE,
        SELECT
    }
}
