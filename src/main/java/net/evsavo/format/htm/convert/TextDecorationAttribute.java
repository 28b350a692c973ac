package net.evsavo.format.htm.convert;

/**
 * Keeps the text-decoration value exactly as given; it may be null.
 */
class TextDecorationAttribute
    extends HtmlAttribute3
    implements TextDecorationProvider
{
  private final String decoration;

  public TextDecorationAttribute(String value)
  {
    super(CssProperties2.CSS_TEXT_DECORATION);
    decoration = value;
  } // end constructor


  public String getDecoration()
  {
    return decoration;
  } // end method getDecoration()
} // end class TextDecorationAttribute
