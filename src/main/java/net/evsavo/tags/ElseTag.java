package net.evsavo.tags;

import java.util.Map;

/**
 * The ElseTag class represents the &lt;wr:else&gt; tag.
 */
public class ElseTag extends BaseTag
{
	/**
	 * Create an ElseTag object with the given attributes (only valid on self-contained tags).
	 *
	 * @param props	Map containing the attributes (if any) of the tag.
     * @param containedBetween True if the tag is self-contained.
	 * @param nestLevel	The current level of nesting.
     * @param ignoreErrors	If True then Warnings will not result in a thrown exception. If it is False then
    *						Warnings result in both a thrown exception and the error code being set.
*	@throws TagException If error was thrown during parsing.
     */
	public ElseTag(Map props, boolean containedBetween, int nestLevel, boolean ignoreErrors) throws TagException {
		// Created at level zero and then given the nest level passed in.
		super(props, 1, 0);
		this.level = nestLevel;
		// An else must be self-contained unless errors are ignored.
		if (!containedBetween && !ignoreErrors)
			throw new TagException(12, this);
	}

	/**
	 * Create an ElseTag object by cloning the source object.
	 *
	 * @param src The object to copy the objects internals from.
	 */
	ElseTag(ElseTag src)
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
	public ElseTag duplicate(int copyProps, int copyBody)
	{
		return new ElseTag(this);
	}

    /**
     * Return the mode of this tag.
     * @return the mode of processing this tag (always -1).
     */
    public int getMode() {
        // The same fixed mode is returned by every end tag in this package.
        return -1;
    }

	/**
	 * Get the (translatable) name of this tag type..
	 */
	public String tagNodeName()
	{
		return "Else";
	}

	/**
	 * Create a String representation of this object (the XML).
	 *
	 * @return	The XML text representing the object.
	 */
	public String toText(boolean obfuscatePassword) throws TagException
	{
		return toTagText("<wr:else", 1, true, obfuscatePassword);
	}

	/**
	 * Create a 'short' String representation of this object (the text).
	 *
	 * @return	The 'short' text representation of the child tag.
	 */
	public String toDisplay(int docType)
	{
		return toDisplay(docType,"[else]");
	}

	/**
	 * Get the type of this tag (XML_XXX) for quick identification.
	 */
	public int getXmlType()
	{
		return ELSE;
	}

	/**
	 * Return a String representation of this object (XML text).
	 */
	public String toString()
	{
		return "<wr:else " + level + "/>";
	}
}
