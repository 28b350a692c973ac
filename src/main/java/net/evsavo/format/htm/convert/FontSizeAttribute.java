package net.evsavo.format.htm.convert;

import net.evsavo.format.TemplateParseException;

/**
 * A null value defaults to size keyword "3". Other values are trimmed and lower-cased before
 * parsing.
 */
class FontSizeAttribute
    extends CssAttribute
{
  private double size;

  public FontSizeAttribute(String value)
  {
    super(CssAttributeNames.CSS_FONT_SIZE);

    if( value == null )
    {
      value = "3";
    } // end if( value == null )
    else
    {
      value = value.trim().toLowerCase();
    } // end else

    try
    {
      size = CssValueParser.parseSize(value);
    } // end try(parseFontSize())
    catch(TemplateParseException ex)
    {
      try
      {
        size = CssValueParser.getKeywordSize("3");
      } // end try(parseFontSizeKeyword())
      catch(TemplateParseException ex2)
      {
        throw new RuntimeException("Internal error setting default font " +
                                   "size in HtmlParser.");
      } // end catch(TemplateParseException)
    } // end catch(TemplateParseException)
  } // end constructor


  public double getSize()
  {
    return size;
  }
} // end class FontSizeAttribute
