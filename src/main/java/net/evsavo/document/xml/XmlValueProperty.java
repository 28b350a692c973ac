/*
 * Lets JAXB read and write string, boolean, int and double properties as an element whose one
 * "val" attribute holds the value. Each setter stores the value in the inherited property and also
 * in a private field marked @XmlTransient. Each getter reads from the superclass, and its
 * @XmlAttribute makes "val" the bound attribute. Every type binds through a subclass of
 * PropertyMarshalAdapter, which filters what gets written. The assign methods copy a value only
 * when the source is set.
 */
package net.evsavo.document.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.DoubleProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.Property;
import net.evsavo.document.StringProperty;

/**
 * Properties that have the kind of XML of:
 * <pre>
 *  &lt;Property val="is it true?"/>
 * </pre>
 * Properties that are not set are not written out when marshalled.
 */
@XmlJavaTypeAdapter(XmlValueProperty.XmlValueMarshalAdapter.class)
public class XmlValueProperty extends StringProperty {
    @XmlTransient
    protected String value;

    @Override
    @XmlAttribute(name = "val")
    public String getValue() {
        return super.getValue();
    }

    @Override
    public void setValue(String setValue) {
        super.setValue(setValue);
        value = setValue;
    }

    /**
     * Copies only from a set source, so an unset source leaves this property's value and set state
     * untouched, because setValue is never called.
     */
    public void assign(XmlValueProperty assignFrom) {
        if (assignFrom.isSet())
            setValue(assignFrom.getValue());
    }

    protected static class XmlValueMarshalAdapter extends PropertyMarshalAdapter<XmlValueProperty> {
    }
    /**
     * The boolean, int and double variants repeat the string pattern: the getter is bound as
     * "val", the setter mirrors into a transient field, and the adapter binds the class.
     */
    @XmlJavaTypeAdapter(XmlBooleanProperty.BooleanMarshalAdapter.class)
    public static class XmlBooleanProperty extends BoolProperty {
        @XmlTransient
        private boolean value;

        public XmlBooleanProperty() {
        }

        @Override
        @XmlAttribute(name = "val")
        public boolean getValue() {
            return super.getValue();
        }

        @Override
        public void setValue(boolean setValue) {
            super.setValue(setValue);
            this.value = setValue;
        }

        public void assign(final XmlBooleanProperty assignFrom) {
            if (assignFrom.isSet())
                setValue(assignFrom.getValue());
        }

        protected static class BooleanMarshalAdapter extends PropertyMarshalAdapter<XmlBooleanProperty> {
        }
    }

    @XmlJavaTypeAdapter(XmlIntProperty.IntMarshalAdapter.class)
    public static class XmlIntProperty extends IntProperty {
        @XmlTransient
        private int value;

        public XmlIntProperty() {
        }

        @Override
        @XmlAttribute(name = "val")
        public int getValue() {
            return super.getValue();
        }

        @Override
        public void setValue(int setValue) {
            super.setValue(setValue);
            this.value = setValue;
        }

        public void assign(final XmlIntProperty assignFrom) {
            if (assignFrom.isSet())
                setValue(assignFrom.getValue());
        }

        protected static class IntMarshalAdapter extends PropertyMarshalAdapter<XmlIntProperty> {
        }
    }

    @XmlJavaTypeAdapter(XmlDoubleProperty.DoubleMarshalAdapter.class)
    public static class XmlDoubleProperty extends DoubleProperty {
        @XmlTransient
        private double value;

        public XmlDoubleProperty() {
        }

        @Override
        @XmlAttribute(name = "val")
        public double getValue() {
            return super.getValue();
        }

        @Override
        public void setValue(double setValue) {
            super.setValue(setValue);
            this.value = setValue;
        }

        public void assign(final XmlDoubleProperty assignFrom) {
            if (assignFrom.isSet())
                setValue(assignFrom.getValue());
        }

        protected static class DoubleMarshalAdapter extends PropertyMarshalAdapter<XmlDoubleProperty> {

        }
    }

    /**
     * Bound and value types are the same, so the adapter changes nothing except by filtering on
     * marshal.
     */
    protected static class PropertyMarshalAdapter<E extends Property> extends XmlAdapter<E, E> {
        @Override
        public E unmarshal(E property) throws Exception {
            // Returns the unmarshalled property as JAXB built it.
            return property;
        }

        @Override
        public E marshal(E property) throws Exception {
            // The null check runs first, so isSet is never called on a null property; a null or
            // unset property marshals to null.
            if (property == null || !property.isSet())
                return null;
            return property;
        }
    }

}
