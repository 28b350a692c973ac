package net.evsavo.format.htm.convert;

import net.evsavo.env.DebugException2;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.number.NumberUtils;

/**
 * Width held as twips or as a percent. getUnit says which one is set; the other stays -1, and both
 * stay -1 with a null unit when nothing matched.
 */
class CssWidthAttribute
    extends CssAttribute
{
  private int    twips   = -1;
  private int    percent = -1;
  private String unit    = null;

  public static final String WIDTH_TWIPS_UNIT   = "width_twips";
  public static final String WIDTH_PERCENT_UNIT = "width_percent";

  /**
   * An unmatched value leaves both twips and percent at -1 and unit null.
   */
  public CssWidthAttribute(String value)
  {
    super(CssAttributeNames.CSS_WIDTH);

    // Pt and px values share one branch and the same scale factor of 10.
    if( CssValueParser.isPtSize(value) || CssValueParser.isPxSize(value) )
    {
      try
      {
        // Scaled by 10 and truncated. For example, a parsed 7.25 gives 72 twips.
        twips = (int)(10.0 * CssValueParser.parseSize(value));
        unit = WIDTH_TWIPS_UNIT;
      } // end try
      catch(TemplateParseException ex)
      {
        // On a parse failure unit stays null and twips stays -1.
        DebugException2.breakIfDebug();
      } // end catch(TemplateParseException)
    }
    else if( CssValueParser.isPercentSize(value) )
    {
      try
      {
        // Truncated toward zero, so 33.9 gives 33.
        percent = (int)CssValueParser.parsePercentSize(value);
        unit = WIDTH_PERCENT_UNIT;
      } // end try
      catch(TemplateParseException ex)
      {
        DebugException2.breakIfDebug();
      } // end catch(TemplateParseException)
    }
    else if( NumberUtils.isNumeric(value) )
    { // A plain number counts 20 twips per unit.
      // For example, "36" gives 720 twips.
      twips = (int)(20.0 * new Double(value).doubleValue());
      unit = WIDTH_TWIPS_UNIT;
    } // end else if( NumberUtils.isNumeric(value) )
  } // end constructor


  public int getTwips()
  {
    return twips;
  } // end method getTwips()


  public int getPercent()
  {
    return percent;
  } // end method getPercent()


  public String getUnit()
  {
    return unit;
  } // end method getUnit()
} // end class CssWidthAttribute
