package net.evsavo.tags;

import java.util.Map;

/**
 * The EndColumnExpandTag class represents the &lt;/wr:columnExpand&gt; tag.
 */
public class EndColumnExpandTag extends EndForEachTag
{
	/**
	 * Create an EndColumnExpandTag object.
	 *
	 * @param props	Map containing the attributes (if any) of the tag.
	 * @param containedBetween True if the tag is self-contained.
	 * @param ignoreErrors  If True then Warnings will not result in a thrown exception. If it is False then
	 *						Warnings result in both a thrown exception and the error code being set.
	 * @throws TagException If error was thrown during parsing.
	 */
	public EndColumnExpandTag(Map props, boolean containedBetween, int nestLevel, boolean ignoreErrors) throws TagException {
		// Self-containment and level handling come from the end foreach constructor.
		super(props, containedBetween, nestLevel, ignoreErrors);
	}

	/**
	 * Create an EndColumnExpandTag object by cloning the source object (with an updated level).
	 *
	 * @param src The object to copy the objects internals from.
	 */
	public EndColumnExpandTag(EndColumnExpandTag src, int level)
	{
		// Used when the copy needs a different nest level than its source.
		super(src, level);
	}

	/**
	 * Create an EndColumnExpandTag object by cloning the source object.
	 *
	 * @param src The object to copy the objects internals from.
	 */
	EndColumnExpandTag(EndColumnExpandTag src)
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
	public EndColumnExpandTag duplicate(int copyProps, int copyBody)
	{
		return new EndColumnExpandTag(this);
	}

	/**
	 * Get the (translatable) name of this tag type..
	 */
	public String tagNodeName()
	{
		return "End Column";
	}

    /**
     * Return the mode of this tag.
     * @return the mode of processing this tag (always -1).
     */
    @Override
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
		// Written with type 32, matching getXmlType and the end foreach type family.
		return toTagText("</wr:columnExpand", 32, false, obfuscatePassword);
	}

	/**
	 * Create a 'short' String representation of this object (the text).
	 *
	 * @return	The 'short' text representation of the child tag.
	 */
	public String toDisplay(int docType)
	{
		return toDisplay(docType,":columnExpand]");
	}

	/**
	 * Get the type of this tag (XML_XXX) for quick identification.
	 */
	public int getXmlType()
	{
		return END_COLUMNEXPAND;
	}

	/**
	 * Return a String representation of this object (XML text).
	 */
	public String toString()
	{
		return "</wr:columnExpand[" + level + "]>";
	}
}
