/*
 * Stores a text-decoration value untouched and returns it through getDecoration.
 */
package net.evsavo.format.htm.convert;

class TextDecorationAttribute
    extends CssAttribute
    implements TextDecorationProvider
{
  private final String decoration;

  public TextDecorationAttribute(String value)
  {
    super(CssAttributeNames.CSS_TEXT_DECORATION);
    // Kept exactly as passed, with no trimming or case folding, and may be null.
    decoration = value;
  } // end constructor


  public String getDecoration()
  {
    return decoration;
  } // end method getDecoration()
} // end class TextDecorationAttribute
