package net.evsavo.format.drawingml.color;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.chart.ChartColor;
import net.evsavo.env.Log;
import net.evsavo.format.htm.convert.ColorParser;
import net.evsavo.util.StringUtils;

/**
 * Represents a base color element in DrawingML tree.  It defines a color, which should always be in a DrawingML
 * in a specific element, such as a fill, border, or font color.
 * The sub-types {@code SchemeColor}, {@code SrgbColor} and {@code SystemColor} represent the single, 'base' color of
 * the element.  {@code BaseColor} extends {@code ColorTransformation} to include a series of zero or more color
 * transformations, which can be used to change the base color.
 */
public class BaseColor extends ColorTransformation {
    public static Log log = Log.getLogger(BaseColor.class);

    @XmlRootElement(name = "schemeClr")
    public static class SchemeColor extends BaseColor {
        @XmlAttribute(name = "val")
        public String themeName;

        /**
         * Starts from the transformations shared by all base colors and then attaches the theme
         * name to resolve against.
         */
        @Override
        public ChartColor getColor() {
            ChartColor color = super.getColor();
            color = color.withThemeColor(themeName);
            return color;
        }

        public void assign(SchemeColor transformation) {
            super.assign(transformation);
            this.themeName = transformation.themeName;
        }
    }

    @XmlRootElement(name = "srgbClr")
    public static class SrgbColor extends BaseColor {
        @XmlAttribute(name = "val")
        public String srgbValColor;

        /**
         * Applies the literal RGB hex on top of the shared transformations.
         */
        @Override
        public ChartColor getColor() {
            ChartColor color = super.getColor();
            color = color.withRgb(srgbValColor);
            return color;
        }

        public String getSrgbValue() {
            return srgbValColor;
        }

        public void setSrgbValue(String srgbValColor) {
            this.srgbValColor = srgbValColor;
        }
    }

    @XmlRootElement(name = "prstClr")
    public static class PresetColor extends BaseColor {
        @XmlAttribute(name = "val")
        private String presetColorName;

        public String getPresetColorName() {
            return presetColorName;
        }

        /**
         * The preset name is looked up in the named color table, its dk, lt and med prefixes
         * spelt out as dark, light and medium.
         */
        @Override
        public ChartColor getColor() {
            ChartColor color = super.getColor();
            color = color.withColor(ColorParser.findNamedColor(presetColorName.replaceFirst("^dk(?=[A-Z])", "dark")
                    .replaceFirst("^lt(?=[A-Z])", "light").replaceFirst("^med(?=[A-Z])", "medium")));
            return color;
        }
    }

    @XmlRootElement(name="sysClr")
    public static class SystemColor extends BaseColor {

        @XmlAttribute(name="val")
        public String systemColorName;

        @XmlAttribute(name="lastClr")
        public String lastClr;

        private static final Map<String, Color> colorMap = new HashMap<>();

        /**
         * Order of preference: a mapped system color, then the lastClr RGB, then black with a
         * warning.
         */
        @Override
        public ChartColor getColor() {
            ChartColor color = super.getColor();
            if (colorMap.containsKey(systemColorName)) {
                // Join the system colors with the color transformations
                color = color.withColor(colorMap.get(systemColorName));
            } else if (!StringUtils.isNullOrEmpty(lastClr)) {
                color = color.withRgb(lastClr);
            } else {
                log.warn("No system color for the value " + systemColorName + ". Using 000000 instead.");
                color = color.withRgb("000000");
            }
            return color;
        }
    }

    /**
     * Built lazily from the transformations on first use and reused afterwards.
     */
    private ChartColor color;

    /**
     * Only lumMod, lumOff, satMod, shade and tint feed the constructor; unset ones are passed as
     * null.
     */
    public ChartColor getColor() {
        if (color == null) {
            color = new ChartColor(lumMod.isSet() ? Integer.valueOf(lumMod.getValue()) : null,
                    lumOff.isSet() ? Integer.valueOf(lumOff.getValue()) : null,
                    satMod.isSet() ? Integer.valueOf(satMod.getValue()) : null,
                    shade.isSet() ? Integer.valueOf(shade.getValue()) : null,
                    tint.isSet() ? tint.getValue() : null
            );
        }
        // The full transformation is attached again on every call, including calls after the
        // first.
        color = color.withTransformation(this);
        return color;
    }
}
