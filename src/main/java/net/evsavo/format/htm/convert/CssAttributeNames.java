/*
 * CSS property names that the attribute classes pass to their CssAttribute superclass constructor
 * as their names.
 */
package net.evsavo.format.htm.convert;

abstract class CssAttributeNames
{
  public static final String CSS_BACKGROUND_COLOR = "background-color";
  public static final String CSS_COLOR            = "color";
  public static final String CSS_FONT_FAMILY      = "font-family";
  public static final String CSS_FONT_SIZE        = "font-size";
  public static final String CSS_WIDTH            = "width";
  public static final String CSS_TEXT_DECORATION  = "text-decoration";
} // end class CssAttributeNames
