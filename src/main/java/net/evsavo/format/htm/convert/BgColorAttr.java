/*
 * Parses a bgcolor value into a Color by trying an HTML hex string, then a named color, then a CSS
 * absolute rgb value; getColor returns null when no form matches.
 */
package net.evsavo.format.htm.convert;

import java.awt.Color;

import net.evsavo.format.TemplateParseException;
import net.evsavo.util.StringUtils;

class BgColorAttr extends HtmlAttribute implements ColorProvider {

    private Color color;

    public BgColorAttr(String value, TagElement tag) {
        super(HtmlAttrNames.BGCOLOR, value, tag);

        // A parse failure is swallowed after a debug hook call, so color stays null instead of the
        // constructor throwing.
        try {
            if (StringUtils.isHtmlHexColorVal(value)) {
                color = StringUtils.getColorFromHtmlHexColorString(value);
            }
            else if (NamedColorParser.isNamedColor(value)) {
                color = NamedColorParser.colorFromName(value);
            }
            else if (StringUtils.isCssAbsRGBColorVal(value)) {
                color = StringUtils.getColorFromCssAbsRGBColorVal(value);
            }
        }
        catch(TemplateParseException ex) {
            net.evsavo.env.DebugException2.breakIfDebug();
        }
    }

    @Override
    public Color getColor() {
        return color;
    }
}
