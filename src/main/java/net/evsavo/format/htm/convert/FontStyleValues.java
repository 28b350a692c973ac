/*
 * Style value strings for underlined text and for italic text.
 */
package net.evsavo.format.htm.convert;

abstract class FontStyleValues
{
  public static final String UNDERLINE = "underline";
  public static final String ITALIC    = "italic";
}
