package net.evsavo.format.drawingml.shape;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.drawingml.text.RichTextBody;

/**
 * Text run properties (defRPr) read from drawingml xml.
 * <p/>
 * In rich runs the properties set here are applied on top of the <code>defaultProperties</code>
 * obtained from the parent run (see {@link CharProperties}).
 */
@XmlRootElement(name = "defRPr")
public class TextRunProperties extends FillableProperty {
    /**
     * Values are matched against the upper-cased "cap" attribute, so the constant names must stay
     * upper case.
     */
    public enum TextCapsType {
        /**
         * All caps
         */
        ALL,
        NONE,
        /**
         * Not set
         */
        NOTSET,
        SMALL;

        public String value() {
            return name();
        }

        /**
         * A null attribute maps to NOTSET; any string that is not a constant name after
         * upper-casing makes valueOf throw IllegalArgumentException.
         */
        public static TextCapsType fromValue(String value) {
            if (value == null) {
                return NOTSET;
            }
            return valueOf(value.toUpperCase());
        }
    }

    @XmlAttribute(name = "b")
    private String boldRaw;
    /**
     * Note: set in afterUnmarshal from boldRaw.
     */
    private BoolProperty bold = new BoolProperty();

    @XmlAttribute(name = "i")
    private String italicRaw;
    /**
     * Note: set in afterUnmarshal from italicRaw.
     */
    private BoolProperty italic = new BoolProperty();

    @XmlAttribute(name = "cap")
    private String cap;
    // will have positive value for super-script, negative for sub-script
    @XmlAttribute(name = "baseline")
    private int baseline = 0;
    // null means 'not specified'
    @XmlAttribute(name = "sz")
    private String fontSize;

    @XmlElement(name = "latin")
    private TypefaceProperty latinTypeface;
    @XmlElement(name = "ea")
    private TypefaceProperty eaTypeface;
    @XmlElement(name = "cs")
    private TypefaceProperty csTypeface;

    @Override
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        // A missing "b" attribute leaves bold at true but not dirty, so CharProperties can tell it
        // was never set and fall back to the parent run's defaults.
        if (boldRaw == null) {
            bold.setValueNoDirty(true); // setting to 'clean'
        } else {
            // Only the exact string "1" counts as true; "true", "0" or anything else gives false.
            bold.setValue(boldRaw.equals("1"));
        }
        // A missing "i" attribute leaves italic at false and not dirty, so it reads as unset.
        if (italicRaw == null) {
            italic.setValueNoDirty(false);
        } else {
            italic.setValue(italicRaw.equals("1"));
        }
    }

    public TextCapsType getCapsType() {
        return TextCapsType.fromValue(cap);
    }

    /**
     * @return the bold property; never null. When not set in xml its value is 'true'.
     */
    public BoolProperty isBold() {
        return bold;
    }

    /**
     * @return the italic property; never null. When not set in xml its value is 'false'.
     */
    public BoolProperty isItalic() {
        return italic;
    }

    /**
     * A baseline of zero is neither super-script nor sub-script.
     */
    public Boolean isSuperScript() {
        return baseline > 0;
    }

    public Boolean isSubScript() {
        return baseline < 0;
    }

    // can be null
    public String getFontSize() {
        return fontSize;
    }

    /**
     * This only fills in a size when the xml gave none, so a size from xml is never overwritten.
     * The value is stored in hundredths of a point, for example 12 points becomes "1200.0".
     */
    public void setFontSizePts(double fontSizePts) {
        if (fontSize == null) {
            this.fontSize = String.valueOf(fontSizePts * 100);
        }
    }

    /**
     * @return font size in points. The default is 10p.
     */
    public double getFontSizePts() {
        // "sz" is in hundredths of a point, for example "1100" gives 11 points.
        if (fontSize == null) {
            return 10;
        } else {
            return Double.parseDouble(fontSize) / 100;
        }
    }

    /**
     * Returns the latin, complex script or east asian typeface, in that order.
     *
     * @return a non-null instance; "Calibri" when no typeface is defined
     */
    public StringProperty getTypeface() {
        if (latinTypeface != null) {
            return latinTypeface;
        } else if (csTypeface != null) {
            return csTypeface;
        } else if (eaTypeface != null) {
            return eaTypeface;
        } else {
            // fall back on Calibri when none provided
            XmlValueProperty defaultTypeface = new XmlValueProperty();
            defaultTypeface.setValueNoDirty("Calibri");
            return defaultTypeface;
        }
    }

    /**
     * Returns the first typeface (latin, complex script, east asian) whose value does not contain "mn-".
     *
     * @return a non-null instance; "Calibri" when no such typeface is defined
     */
    public StringProperty getTypefaceCDFormat() {

        // The value is read without a null check, so a typeface element without a value would
        // throw here.
        if (latinTypeface != null && !latinTypeface.getValue().contains("mn-")) {
            return latinTypeface;
        } else if (csTypeface != null && !csTypeface.getValue().contains("mn-")) {
            return csTypeface;
        } else if (eaTypeface != null && !eaTypeface.getValue().contains("mn-")) {
            return eaTypeface;
        } else {
            // if nothing valid fall back on calibri
            XmlValueProperty defaultTypeface = new XmlValueProperty();
            defaultTypeface.setValueNoDirty("Calibri");
            return defaultTypeface;
        }
    }

    public static class TypefaceProperty extends XmlValueProperty {
        @Override
        @XmlAttribute(name = "typeface")
        public String getValue() {
            return super.getValue();
        }

        @Override
        public void setValue(String setValue) {
            super.setValue(setValue);
            // This also writes the field directly, so the value stays the same as the JAXB-bound
            // "typeface" attribute.
            value = setValue;
        }
    }

    /**
     * Text properties belonging to RichRun instances (which in turn belong to RichTextBody).
     * Since it extends the TextRunProperties, unmarshaling will fill the base class with values from input xml,
     * while holding a reference to the parent RichRun's defaultProperties instance.
     */
    @XmlRootElement(name = "rPr")
    public static class CharProperties extends TextRunProperties {

        // properties used when the own property of this rich run is not set
        private TextRunProperties defaultProperties;

        @Override
        public BoolProperty isBold() {
            // The parent run's value is used only when the parent set it and this run did not; a
            // value set on this run always wins.
            if (defaultProperties.isBold().isSet() && !super.isBold().isSet()) {
                return defaultProperties.isBold();
            }
            return super.isBold();
        }

        @Override
        public BoolProperty isItalic() {
            if (defaultProperties.isItalic().isSet() && !super.isItalic().isSet()) {
                return defaultProperties.isItalic();
            }
            return super.isItalic();
        }

        @Override
        public StringProperty getTypeface() {
            // The base getTypeface returns a new, clean Calibri property when no typeface exists.
            // In that case isSet is false and the parent's typeface can apply.
            if (defaultProperties.getTypeface().isSet() && !super.getTypeface().isSet()) {
                return defaultProperties.getTypeface();
            }
            return super.getTypeface();
        }

        @Override
        public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
            super.afterUnmarshal(unmarshaller, parent);
            // The parent's defaults must be fetched after the base afterUnmarshal call; when no
            // RichRun supplies them, an empty instance is used so the getters above never see
            // null.
            if (parent instanceof RichTextBody.RichRun) {
                defaultProperties = ((RichTextBody.RichRun) parent).getDefaultProperties();
            }
            if (defaultProperties == null) { // parent is not a RichRun or has no defaults
                defaultProperties = new TextRunProperties();
            }
        }
    }
}
