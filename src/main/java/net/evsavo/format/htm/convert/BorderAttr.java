/*
 * Turns a border attribute value into an integer width, falling back to 0 for blank input, text
 * with no leading number, or a value the pixel parser rejects.
 */
package net.evsavo.format.htm.convert;

import net.evsavo.format.TemplateParseException;
import net.evsavo.util.StringUtils;
import net.evsavo.util.number.NumberUtils;

/**
 * The border width attribute, stored as ten times the parsed pixel size.
 */

class BorderAttr extends HtmlAttribute {

    private int borderWidth;

    public BorderAttr(String value, TagElement tag) {
        super(HtmlAttrNames.BORDER, value, tag);

        if(value == null || value.trim().length() <= 0) {
            borderWidth = 0;
            return;
        }
        
        value = value.trim();
        // A bare number such as 2 becomes 2px so it goes through the same pixel parser as explicit
        // pixel values.
        if(NumberUtils.isNumeric(value)) {
            value += "px";
        }
        
        String sizeStr = null;
        if(CssValueParser.isPxSize(value)) {
            sizeStr = value;
        }
        else {
            //get the number, forget anything else
            sizeStr = StringUtils.getStartNumStr(value);
            // For 3em the leading 3 is kept and reparsed as 3px, dropping the unit; text with no
            // leading number, such as thin, gives width 0.
            if(sizeStr == null) {
                borderWidth = 0;
                return;
            }
            
            sizeStr += "px";
        }
        
        try {
            borderWidth = (int)(10 * CssValueParser.parsePxSize(sizeStr));
        }
        catch(TemplateParseException ex) {
            borderWidth = 0;
        }
    }
    
    public int getBorderWidth() {
        return borderWidth;
    }
}
