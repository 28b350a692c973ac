package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.DebugException2;

/**
 * The EndDrillDownTag class represents the &lt;/wr:drillDown&gt; tag.
 */
public class EndDrillDownTag extends BaseTag
{
	/**
	 * Create an EndDrillDownTag object.
	 *
	 * @param props Map containing the attributes (if any) of the tag.
     * @param containedBetween True if the tag is self-contained.
	 * @param nestLevel	The starting level of nesting.
     * @param ignoreErrors	If True then Warnings will not result in a thrown exception. If it is False then
     *						Warnings result in both a thrown exception and the error code being set.
	 * @throws TagException If error was thrown during parsing.
	 */
	public EndDrillDownTag(Map props, boolean containedBetween, int nestLevel, boolean ignoreErrors) throws TagException {
		// Level is set after the superclass call because the superclass is given zero.
		super(props, 25, 0);
		this.level = nestLevel;
		// Unlike the opening tags, this check ignores ignoreErrors, so a self-contained end tag
		// always throws.
		if (containedBetween)
			throw new TagException(12, this);
	}

	/**
	 * Create an EndDrillDownTag object by cloning the source object (with an updated level).
	 *
	 * @param src The object to copy the objects internals from.
	 */
	public EndDrillDownTag(EndDrillDownTag src, int level)
	{
		super(src);
		// Stops in a debugger whenever a copy with a changed level is made.
		DebugException2.breakIfDebug();
		this.level = level;
	}

	/**
	 * Create an EndDrillDownTag object by cloning the source object.
	 *
	 * @param src The object to copy the objects internals from.
	 */
	EndDrillDownTag(EndDrillDownTag src)
	{
		super(src);
	}

	/**
	 * Create a copy of this object.
	 *
	 * @param copyProps Not used.
	 * @param copyBody Not used.
	 * @return The object that is the duplicate.
	 */
	public EndDrillDownTag duplicate(int copyProps, int copyBody)
	{
		return new EndDrillDownTag(this);
	}

	/**
	 * Get the (translatable) name of this tag type..
	 */
	public String tagNodeName()
	{
		return "end-drillDown";
	}

    /**
     * Return the mode of this tag.
     * @return the mode of processing this tag (always -1).
     */
    public int getMode() {
        return -1;
    }

	/**
	 * Create a String representation of this object (the XML).
	 *
	 * @return	The XML text representing the object.
	 */
	public String toText(boolean obfuscatePassword) throws TagException
	{
		// The type passed to toTagText is 1 here, not the 25 returned by getXmlType.
		return toTagText("</wr:drillDown", 1, false, obfuscatePassword);
	}

	/**
	 * Create a 'short' String representation of this object (the text).
	 *
	 * @return	The 'short' text representation of the child tag.
	 */
	public String toDisplay(int docType)
	{
		return toDisplay(docType,":drillDown]");
	}

	/**
	 * Get the type of this tag (XML_XXX) for quick identification.
	 */
	public int getXmlType()
	{
		return END_DRILL_DOWN;
	}

	/**
	 * Return a String representation of this object (XML text).
	 */
	public String toString()
	{
		return "</wr:drillDown>";
	}
}
