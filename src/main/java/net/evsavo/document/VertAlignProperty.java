package net.evsavo.document;

import net.evsavo.env.DebugException2;

/**
 * Vertical alignment property used for both Word and spreadsheet formats, with conversions
 * to and from Word and spreadsheet values.
 */
public final class VertAlignProperty extends AlignProperty
{
	/** Vertically top aligned. */
	public static final char TOP = 't';
	/** Vertically center aligned. */
	public static final char CENTER = 'c';
	/** Vertically bottom aligned. */
	public static final char BOTTOM = 'b';
	/** Vertically justified. */
	public static final char JUSTIFY = 'j';
	/** Vertically distributed. */
	public static final char DISTRIBUTE = 'd';
	/** Vertically inside aligned (Word only). */
	public static final char INSIDE = 'i';
	/** Vertically outside aligned (Word only). */
	public static final char OUTSIDE = 'o';

	/** Pseudo property TOP. */
	public static final VertAlignProperty TOP_PROPERTY = new VertAlignProperty(TOP);
	/** Pseudo property CENTER. */
	public static final VertAlignProperty CENTER_PROPERTY = new VertAlignProperty(CENTER);
	/** Pseudo property BOTTOM. */
	public static final VertAlignProperty BOTTOM_PROPERTY = new VertAlignProperty(BOTTOM);

	/**
	 * Create an alignment.
	 */
	public VertAlignProperty(char value)
	{
		super(value);
	}

	/** Parse the Word vertical alignment (w:vAlign, w:vAnchor, wp:align). */
	public static char parseWordAlign(String val)
	{
		// Unknown values fall back to TOP. DISTRIBUTE is never produced, since Word's "both" maps
		// to JUSTIFY.
		if (val.equals("top"))
			return TOP;
		else if (val.equals("center"))
			return CENTER;
		else if (val.equals("bottom"))
			return BOTTOM;
		else if (val.equals("both"))
			return JUSTIFY;
		else if (val.equals("inside"))
			return INSIDE;
		else if (val.equals("outside"))
			return OUTSIDE;
		else
		{
			DebugException2.breakIfDebug();
			return TOP;
		}
	}

	/** Convert this alignment to the Word value. */
	public String toWordValue()
	{
		switch (value)
		{
			case CENTER:
				return "center";
			case BOTTOM:
				return "bottom";
			case JUSTIFY:
				return "both";
			case INSIDE:
				return "inside";
			case OUTSIDE:
				return "outside";
			default:
				// TOP, DISTRIBUTE and any other value are written as "top", so DISTRIBUTE does not
				// survive a Word round trip.
				return "top";
		}
	}

	/** Parse the spreadsheet vertical alignment. */
	public static char parseSpreadsheetAlign(String val)
	{
		// Unknown values fall back to BOTTOM. INSIDE and OUTSIDE are never produced here.
		if (val.equals("top"))
			return TOP;
		else if (val.equals("center"))
			return CENTER;
		else if (val.equals("bottom"))
			return BOTTOM;
		else if (val.equals("justify"))
			return JUSTIFY;
		else if (val.equals("distributed"))
			return DISTRIBUTE;
		else
		{
			DebugException2.breakIfDebug();
			return BOTTOM;
		}
	}

	/** Convert this alignment to the spreadsheet value. */
	public String toSpreadsheetValue()
	{
		switch (value)
		{
			case TOP:
				return "top";
			case CENTER:
				return "center";
			case JUSTIFY:
				return "justify";
			case DISTRIBUTE:
				return "distributed";
			default:
				// BOTTOM, INSIDE, OUTSIDE and any other value are written as "bottom".
				return "bottom";
		}
	}
}
