/*
 * Keeps a font-family value exactly as given, without trimming it or splitting the list of
 * families.
 */
package net.evsavo.format.htm.convert;

class FontFamilyAttribute
    extends CssAttribute
{
  private final String family;

  public FontFamilyAttribute(String value)
  {
    super(CssAttributeNames.CSS_FONT_FAMILY);
    family = value;
  }

  public String getFamily()
  {
    return family;
  }
}
