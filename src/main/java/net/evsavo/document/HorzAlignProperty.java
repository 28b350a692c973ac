package net.evsavo.document;

import net.evsavo.env.DebugException2;

/**
 * Horizontal alignment property used for both Word and spreadsheet formats, with conversions
 * to and from Word, spreadsheet and CSS values.
 */
public final class HorzAlignProperty extends AlignProperty
{
  // general alignment
	/** Default. */
	public static final char GENERAL = '*';
  /** Horizontally justified. */
	public static final char JUSTIFY = 'j';
  /** Horizontally center aligned. */
	public static final char CENTER = 'c';
	/** Center across selection (continuous). */
	public static final char CENTER_CONTINUOUS = 'x';
  /** Horizontally distributed. */
	public static final char DISTRIBUTE = 'd';
  /** Horizontally filled. */
	public static final char FILL = 'f';
  /** Horizontally high kashida. */
	public static final char HIGH_KASHIDA = 'h';
  /** Horizontally left aligned. */
	public static final char LEFT = 'l';
  /** Horizontally low kashida. */
	public static final char LOW_KASHIDA = 'k';
  /** Horizontally medium kashida. */
	public static final char MEDIUM_KASHIDA = 'm';
  /** Horizontally display as if aligned to tabs. */
  public static final char NUM_TAB = 'n';
  /** Horizontally right aligned. */
	public static final char RIGHT = 'r';
  /** Horizontally distributed (Thai). */
	public static final char THAI_DISTRIBUTE = 'z';

	// Word only
  /** Horizontally inside aligned.*/
	public static final char INSIDE = 'i';
  /** Horizontally outside aligned.*/
	public static final char OUTSIDE = 'o';

	/** Pseudo property GENERAL. */
	public static final HorzAlignProperty GENERAL_PROPERTY = new HorzAlignProperty(GENERAL);
  /** Pseudo property LEFT. */
	public static final HorzAlignProperty LEFT_PROPERTY = new HorzAlignProperty(LEFT);
  /** Pseudo property CENTER. */
	public static final HorzAlignProperty CENTER_PROPERTY = new HorzAlignProperty(CENTER);
  /** Pseudo property RIGHT. */
	public static final HorzAlignProperty RIGHT_PROPERTY = new HorzAlignProperty(RIGHT);

/**
 * Create an alignment.
 */
	public HorzAlignProperty(char value)
	{
     super(value);
	}

  /** Check if this property uses the "stretch to fit the text to the column width" option. */
	public boolean isStretching()
	{
		// These are the alignments that spread text across the full width.
		return (value == JUSTIFY || value == DISTRIBUTE || value == HIGH_KASHIDA || value == LOW_KASHIDA || value == MEDIUM_KASHIDA);
	}

  /** Check if this property should be aligned to the start edge of the box. */
	public boolean isStartAligned()
  {
  	// '*' is the same as GENERAL; '!' has no named constant in this class.
  	return value == '*' || value == '!' || value == GENERAL || value == LEFT;
	}


  /** Parse the alignment the same as the paragraph and general alignment. */
	public static char parseWordAlign(String val)
  {
  	// Matching is case-sensitive. An unknown value breaks in debug builds and otherwise gives
  	// LEFT; a null value throws.
  	if (val.equals("left"))
    	return LEFT;
    else if (val.equals("center"))
      return CENTER;
	  else if (val.equals("right"))
    	return RIGHT;
    else if (val.equals("both"))
    	return JUSTIFY;
    else if (val.equals("absolute"))
    	return 'a';
    else if (val.equals("general"))
			return HorzAlignProperty.GENERAL;
    else if (val.equals("inside"))
    	return HorzAlignProperty.INSIDE;
    else if (val.equals("outside"))
    	return HorzAlignProperty.OUTSIDE;
    else if (val.equals("centerContinuous"))
    	return 'x';
    else if (val.equals("distribute"))
    	return 'd';
    else if (val.equals("highKashida"))
    	return 'h';
    else if (val.equals("lowKashida"))
    	return 'k';
    else if (val.equals("mediumKashida"))
    	return 'm';
		else if (val.equals("numTab"))
    	return 'n';
    else if (val.equals("thaiDistribute"))
    	return 'z';
	  else
    {
      DebugException2.breakIfDebug();
    	return LEFT;
    }
  }

  /** Convert this alignment to a sting the same as the paragraph and general alignment. */
	public String toWordValue()
  {
  	switch (value)
    {
      case LEFT:
      	return "left";
      case CENTER:
      	return "center";
      case RIGHT:
      	return "right";
      case JUSTIFY:
      	return "both";
      case 'a':
      	return "absolute";
      case INSIDE:
      	return "inside";
      case OUTSIDE:
      	return "outside";
      case 'x':
       	return "centerContinuous";
      case 'd':
       	return "distribute";
      // FILL has no Word value of its own and is written as "distribute", so it reads back as
      // DISTRIBUTE.
      case 'f':
       	return "distribute";
			case 'h':
       	return "highKashida";
			case 'k':
       	return "lowKashida";
      case 'm':
       	return "mediumKashida";
      case 'n':
       	return "numTab";
     	case 'z':
      	return "thaiDistribute";
      default:
        return "left";
    }
	}


  /** Parse the alignment the same as the spreadsheet alignment. */
	public static char parseSpreadsheetAlign(String val)
  {
	  // Unknown values break in debug builds and otherwise give GENERAL.
	  if (val.equals("general"))
	  	return GENERAL;
		else if (val.equals("left"))
	  	return LEFT;
    else if (val.equals("center"))
      return CENTER;
	  else if (val.equals("right"))
    	return RIGHT;
	  else if (val.equals("centerContinuous"))
    	return CENTER_CONTINUOUS;
	  else if (val.equals("distributed"))
    	return DISTRIBUTE;
	  else if (val.equals("fill"))
    	return FILL;
	  else if (val.equals("justify"))
    	return JUSTIFY;
	  else
    {
      DebugException2.breakIfDebug();
    	return GENERAL;
    }
  }

  /** Convert this alignment to a sting the same as the spreadsheet alignment. */
	public String toSpreadsheetValue()
  {
  	switch (value)
    {
      case GENERAL:
      	return "general";
      case LEFT:
      	return "left";
      case CENTER:
      	return "center";
      case RIGHT:
      	return "right";
      case CENTER_CONTINUOUS:
      	return "centerContinuous";
      case DISTRIBUTE:
      	return "distributed";
      case FILL:
      	return "fill";
      case JUSTIFY:
      	return "justify";
      default:
    		return "general";
    }
  }

  /**
   * Convert to CSS text-align value. Generally same as toSpreadsheetValue but CSS
   * does not have fill or distributed, so return justify or left.
   */
	public String toCssTextAlign()
  {
  	// Distribute and fill have no CSS equivalent and become justify; every other value becomes
  	// left.
  	switch (value)
    {
      case LEFT:
      	return "left";
      case GENERAL:
      	return "left";
      case CENTER:
      	return "center";
      case RIGHT:
      	return "right";
			case 'd':
       	return "justify";
			case 'f':
       	return "justify";
 		case 'j':
      	return "justify";
      default:
    		return "left";
    }
	}

  /** Convert this alignment to a sting the same as the paragraph and general alignment. */
	public String toInsideOutsideValue()
  {
  	switch (value)
    {
      case LEFT:
      	return "left";
      case GENERAL:
      	return "left";
      case CENTER:
      	return "center";
      case RIGHT:
      	return "right";
      case INSIDE:
      	return "inside";
      case OUTSIDE:
      	return "outside";
      default:
    		return "left";
    }
	}

  /** Check if this property distributes the text over the line (distribute or thai distribute). */
	public boolean isDistributed()
	{
		return value == DISTRIBUTE || value == THAI_DISTRIBUTE;
	}
}
