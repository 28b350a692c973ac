/*
 * Holds the colour scheme read from a DrawingML theme part. parse creates an empty Theme and hands
 * it to a Parser, which calls handle for each element. Each handle returns itself, or the nested
 * object that matches a recognised element in the DrawingML main namespace: Theme gives way to its
 * ColorScheme on clrScheme, and ColorScheme gives way to one of its colour slots on a known slot
 * name. Each slot records the val attribute of an srgbClr element. Slots that the XML never fills
 * stay black.
 */
package net.evsavo.format.drawingml;

import java.util.HashMap;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlElement2;

public class Theme implements Parsable {
    public static Theme parse(String xml) throws TinyException {
        Theme theme = new Theme();
        new Parser()
                .parse(xml, theme);
        return theme;
    }

    private Theme() {
    }

    private ColorScheme colorScheme = new ColorScheme();

    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    @Override
    public Parsable handle(Parser parser, XmlElement2 elem, QualifiedName name) {
        // The namespace URI and the local name must both match. A clrScheme element in another
        // namespace leaves handling on the Theme itself.
        if (name.uri.equals("http://schemas.openxmlformats.org/drawingml/2006/main") && name.localName.equals("clrScheme")) {
            return colorScheme;
        }
        return this;
    }

    public static class ColorScheme implements Parsable {
        private static final String[] KNOWN_COLORS = {
                "dk1",
                "lt1",
                "dk2",
                "lt2",
                "accent1",
                "accent2",
                "accent3",
                "accent4",
                "accent5",
                "accent6",
                "hlink",
                "folHlink"
        };

        private java.util.HashMap colors;

        public ColorScheme() {
            // Every known slot is created up front with a black default. getColor on a known name
            // therefore never returns null, even when the theme omits that colour.
            colors = new HashMap(KNOWN_COLORS.length);

            for (int i = 0; i < KNOWN_COLORS.length; i++) {
                colors.put(KNOWN_COLORS[i], new ColorSchemeColor());
            }
        }

        public ColorSchemeColor getColor(String name) {
            if (!containsColor(name)) {
                // Names outside the twelve known slots throw an unchecked exception rather than
                // returning null.
                throw new RuntimeException("Color scheme does not contain color '" + name + "'");
            }

            return (ColorSchemeColor) colors.get(name);
        }

        @Override
        public Parsable handle(Parser parser, XmlElement2 elem, QualifiedName name) {
            // Only the twelve known slot names in the DrawingML namespace switch handling to a
            // slot. Any other child stays with the scheme.
            if (name.uri.equals("http://schemas.openxmlformats.org/drawingml/2006/main") && containsColor(name.localName)) {
                return (ColorSchemeColor) colors.get(name.localName);
            }
            return this;
        }

        private boolean containsColor(String name) {
            return colors.containsKey(name);
        }
    }

    public static class ColorSchemeColor implements Parsable {
        private String value;             // 6 digit hex

        public ColorSchemeColor() {
            value = "000000";
        }

        public String getValue() {
            return value;
        }

        public String getHexValue() {
            return "0x" + value;
        }

        public int getIntValue() {
            // For example, "4F81BD" becomes "0x4F81BD", which Integer.decode turns into 5210557.
            return Integer.decode(getHexValue());
        }

        @Override
        public Parsable handle(Parser parser, XmlElement2 elem, QualifiedName name) {
            // Only srgbClr updates the value. Other colour elements under a slot leave the
            // previous value, or the "000000" default, in place.
            if (name.uri.equals("http://schemas.openxmlformats.org/drawingml/2006/main") && name.localName.equals("srgbClr")) {
                value = elem.getAttributeValue("val");
            }
            return this;
        }
    }
}
