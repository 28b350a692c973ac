/*
 * Parses a color attribute value into a Color from an HTML hex string or a named color; CSS rgb
 * values are not tried here, and color stays null when nothing matches.
 */
package net.evsavo.format.htm.convert;

import java.awt.Color;

import net.evsavo.format.TemplateParseException;
import net.evsavo.util.StringUtils;

class ColorAttr extends HtmlAttribute {

    private Color color = null;
    
    public ColorAttr(String value, TagElement tag) {
        super(HtmlAttrNames.COLOR, value, tag);
        
        // Parse errors are swallowed after a debug hook call, leaving color null.
        try {
            if (StringUtils.isHtmlHexColorVal(value)) {
                color = StringUtils.getColorFromHtmlHexColorString(value);
            }
            else if (NamedColorParser.isNamedColor(value)) {
                color = NamedColorParser.colorFromName(value);
            }
        }
        catch(TemplateParseException ex) {
            net.evsavo.env.DebugException2.breakIfDebug();
        }
    }

    public Color getColor() {
        return this.color;
    }
}
