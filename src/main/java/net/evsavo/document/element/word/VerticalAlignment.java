package net.evsavo.document.element.word;

import net.evsavo.env.DebugException2;
import net.evsavo.util.AssertException;

/**
 * Indicates the page vertical alignment that should be applied to this section. This specifies how text
 * should be placed vertically on the page if there is extra space left over on the page from the main
 * body text. This determines what type of alignment should be used to distribute the text vertically
 * between the top and bottom margins on a given section.
 */
public final class VerticalAlignment
{
	/**
	 * TOP, MIDDLE and BOTTOM are the only values toText() and the string constructor know; JUST
	 * exists only for the anchor form.
	 */
	public final static byte TOP = 0;
	public final static byte MIDDLE = 1;
	public final static byte BOTTOM = 2;
    public final static byte JUST = 10;


	private final byte value;

	public VerticalAlignment(byte value)
	{
		this.value = value;
	}

	/**
	 * Copy constructor.
	 *
	 */
	public VerticalAlignment(VerticalAlignment src)
	{
		value = src.value;
	}

	/**
	 * Accepts only the exact lower-case words "top", "middle" and "bottom"; anything else breaks
	 * in debug builds and falls back to TOP.
	 */
	public VerticalAlignment(String val)
	{
		if (val.equals("top"))
			value = 0;
		else if (val.equals("middle"))
			value = 1;
		else if (val.equals("bottom"))
			value = 2;
		else
		{
			DebugException2.breakIfDebug();
			value = 0;
		}
	}

	public byte getValue()
	{
		return value;
	}

	public String toText()
	{
		switch (value)
		{
		case TOP:						return "top";
		case MIDDLE:					return "middle";
		case BOTTOM:					return "bottom";
		}
		// Reached for JUST or any value outside 0 to 2, so toText() gives "none" for a value that
		// parseAnchor can produce.
		DebugException2.breakIfDebug();
		return "none";
	}

    /**
     * Maps the short anchor codes "t", "ctr", "b" and "just" to a value; a null or unknown code
     * asserts and then falls back to TOP.
     */
    public static byte parseAnchor(String anchor) {
        if ("b".equals(anchor))
            return BOTTOM;
        if ("ctr".equals(anchor))
            return MIDDLE;
        if ("just".equals(anchor))
            return JUST;
        if ("t".equals(anchor))
            return TOP;
        AssertException._assert(false);
        return TOP;
    }
    /**
     * Inverse of parseAnchor, so parsing the result of toXmlAnchor returns the same value for all
     * four constants.
     */
    public String toXmlAnchor() {
        switch (getValue()) {
            case BOTTOM:
                return "b";
            case MIDDLE:
                return "ctr";
            case JUST:
                return "just";
            case TOP:
                return "t";
            default:
                AssertException._assert(false);
                return "t";
        }
    }
}
