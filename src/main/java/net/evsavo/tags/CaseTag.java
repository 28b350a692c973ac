package net.evsavo.tags;

import java.util.Map;

/**
 * The CaseTag class represents the &lt;wr:case&gt; tag.
 */
public class CaseTag extends BaseTag
{
	/** Name of the notEmpty property. **/
	public static final String PROP_NOT_EMPTY		= "notEmpty";
	/** Name of the defaultCase property. **/
	public static final String PROP_DEFAULT_CASE	= "defaultCase";

	/**
	 * Create an CaseTag object by cloning the source object.
	 *
	 * @param src The object to copy the objects internals from.
	 */
	CaseTag(CaseTag src)
	{
		super(src);
	}

	/**
	 * Create an CaseTag object with the given attributes (only valid on self-contained tags).
	 *
	 * @param attributeList Attributes of the object.
	 * @param containedBetween True if the tag is self-contained.
	 * @param ignoreErrors	If True then Warnings will not result in a thrown exception. If it is False then 
	 *						Warnings result in both a thrown exception and the error code being set.
	 * @throws TagException During parsing error.
	 */
	public CaseTag(Map attributeList, boolean containedBetween, int nestLevel, boolean ignoreErrors)
															throws TagException
	{
		// Case tags keep the caller's nest level, unlike bookmarks, which are always created at
		// level zero.
		super(attributeList, 23, nestLevel);
		// A case tag must be self-contained unless errors are ignored.
		if (!containedBetween && !ignoreErrors)
		{
			throw new TagException(12, this);
		}
	}

	/**
	 * Create a copy of this object.
	 *
	 * @param copyProps Not used.
	 * @param copyBody Not used.
	 * @return The object that is the duplicate.
	 */
	public CaseTag duplicate(int copyProps, int copyBody)
	{
		return new CaseTag(this);
	}

	/**
	 * Get the (translatable) name of this tag type..
	 */
	public String tagNodeName()
	{
		return "Case";
	}

	/**
	 * Create a String representation of this object (the XML).
	 *
	 * @return	The XML text representing the object.
	 */
	public String toText(boolean obfuscatePassword) throws TagException
	{
		// Written as a self-contained element.
		return toTagText("<wr:case", 23, true, obfuscatePassword);
	}

	/**
	 * Create a 'short' String representation of this object (the text).
	 *
	 * @return	The 'short' text representation of the child tag.
	 */
	public String toDisplay(int docType)
	{
		return toDisplay(docType,"[case:");
	}

	/**
	 * Get the type of this tag (XML_XXX) for quick identification.
	 */
	public int getXmlType()
	{
		return CASE;
	}

	/**
	 * Return a String representation of this object (XML text).
	 */
	public String toString()
	{
		// Shows the nest level and selected node for debugging, not the full XML.
		return "<wr:case[" + level + "] select=" + getNode() +">";
	}
}
