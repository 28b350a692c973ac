/*
 * Parses a size value into one of two units. Pixel values such as 15px are stored as ten times
 * their size in twipsWidth, percentages go to percentWidth, and bare numbers set twipsWidth at
 * twenty per unit and also set pixelWidth. Widths not set stay -1, and getUnit stays null when
 * nothing matched or parsing failed.
 */
package net.evsavo.format.htm.convert;

import net.evsavo.format.TemplateParseException;
import net.evsavo.util.number.NumberUtils;

abstract class ValueAttribute extends HtmlAttribute {

    private int twipsWidth = -1;
    private int pixelWidth = -1;
    private int percentWidth = -1;
    private String widthUnit = null;
    public static final String UNIT_TWIPS = "width_twips";
    public static final String UNIT_PERCENT = "width_percent";

    public ValueAttribute(String name, String value, TagElement tag) {
        super(name, value, tag);

        if (CssValueParser.isPxSize(value)) {
            try {
                this.twipsWidth = (int) (10 * CssValueParser.parsePxSize(value));
                this.widthUnit = UNIT_TWIPS;
            } catch (TemplateParseException ex) {
                net.evsavo.env.DebugException2.breakIfDebug();
            }
        } else if (CssValueParser.isPercentSize(value)) {
            try {
                // The parsed percent is cast to int, which drops any fraction.
                this.percentWidth = (int) CssValueParser.parsePercentSize(value);
                this.widthUnit = UNIT_PERCENT;
            } catch (TemplateParseException ex) {
                net.evsavo.env.DebugException2.breakIfDebug();
            }
        } else if (NumberUtils.isNumeric(value)) {
            // For 15 this gives 300 twips and 15 pixels; for 2.7 the casts give 54 and 2.
            this.twipsWidth = (int) (20 * new Double(value));
            this.pixelWidth = (int) (new Double(value).doubleValue());
            this.widthUnit = UNIT_TWIPS;
        }
    }

    public int getTwips() {
        return this.twipsWidth;
    }

    public int getPixels() {
        return this.pixelWidth;
    }

    public int getPercent() {
        return this.percentWidth;
    }

    public String getUnit() {
        return this.widthUnit;
    }
}
