package net.evsavo.format.htm.convert;

/**
 * Keeps the font-family value exactly as given, without trimming or splitting.
 */
class FontFamilyAttribute
    extends HtmlAttribute3
{
  private final String family;

  public FontFamilyAttribute(String value)
  {
    super(CssProperties2.CSS_FONT_FAMILY);
    family = value;
  }

  public String getFamily()
  {
    return family;
  }
}
