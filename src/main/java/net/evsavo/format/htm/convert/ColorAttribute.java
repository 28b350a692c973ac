/*
 * Parses a CSS color value into a java.awt.Color. It checks the forms in a fixed order: hex, then
 * named colour, then absolute RGB; the first form that matches is used.
 */
package net.evsavo.format.htm.convert;

import java.awt.Color;

import net.evsavo.env.DebugException2;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.StringUtils;

class ColorAttribute
    extends CssAttribute
{
  /**
   * Null when no form matches or when the matching parse throws TemplateParseException.
   */
  private Color color;

  public ColorAttribute(String value)
  {
    super(CssAttributeNames.CSS_COLOR);

    try
    {
      if( StringUtils.isHtmlHexColorVal(value) )
      {
        color = StringUtils.getColorFromHtmlHexColorString(value);
      }
      else if( NamedColorParser.isNamedColor(value) )
      {
        color = NamedColorParser.colorFromName(value);
      }
      else if( StringUtils.isCssAbsRGBColorVal(value) )
      {
        color = StringUtils.getColorFromCssAbsRGBColorVal(value);
      }
    } // end try
    catch(TemplateParseException ex)
    {
      // The exception is dropped after the debug hook, so getColor() can return null and callers
      // must allow for that.
      DebugException2.breakIfDebug();
    } // end catch(TemplateParseException)
  } // end constructor(String)


  public Color getColor()
  {
    return color;
  } // end method getColor()
} // end class ColorAttribute
