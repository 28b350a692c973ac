/*
 * Turns a CSS background-color value into a java.awt.Color by trying a hex colour first, then a
 * colour name, then an absolute RGB form, and returns the result through getColor().
 */
package net.evsavo.format.htm.convert;

import java.awt.Color;

import net.evsavo.env.DebugException2;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.StringUtils;

class BackgroundColorAttribute
    extends CssAttribute
    implements ColorProvider
{
  /**
   * Stays null when the value matches none of the three forms or when the matching parse throws.
   */
  private Color color;

  public BackgroundColorAttribute(String value)
  {
    super(CssAttributeNames.CSS_BACKGROUND_COLOR);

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
      // The TemplateParseException does not leave the constructor; after the debug hook, color
      // stays null.
      DebugException2.breakIfDebug();
    } // end catch(TemplateParseException)
  } // end constructor


  @Override
  public Color getColor()
  {
    return color;
  } // end method getColor()
} // end class BackgroundColorAttribute
