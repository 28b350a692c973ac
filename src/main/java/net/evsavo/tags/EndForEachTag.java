package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.DebugException2;

/**
 * The EndForEachTag class represents the &lt;/wr:forEach&gt; tag.
 * <br/>&nbsp;
 */
public class EndForEachTag extends BaseTag
{
    /** Name of the deleteRow property. **/
	public static final String PROP_DELETE_ROW	= "deleteRow";

	/**
	 * Create an EndForEachTag object.
	 *
	 * @param props Map containing the attributes (if any) of the tag.
     * @param containedBetween True if the tag is self-contained.
	 * @param nestLevel	The starting level of nesting.
     * @param ignoreErrors	If True then Warnings will not result in a thrown exception. If it is False then
     *						Warnings result in both a thrown exception and the error code being set.
	 * @throws TagException If error was thrown during parsing.
	 */
	public EndForEachTag(Map props, boolean containedBetween, int nestLevel, boolean ignoreErrors) throws TagException {
		super(props, 2, 0);
		this.level = nestLevel;
		// A self-contained end foreach always throws, whatever ignoreErrors is.
		if (containedBetween)
			throw new TagException(12, this);
	}

	/**
	 * Create an EndForEachTag object by cloning the source object (with an updated level).
	 *
	 * @param src The object to copy the objects internals from.
	 */
	public EndForEachTag(EndForEachTag src, int level)
	{
		super(src);
		DebugException2.breakIfDebug();
		this.level = level;
	}

	/**
	 * Create an EndForEachTag object by cloning the source object.
	 *
	 * @param src The object to copy the objects internals from.
	 */
	EndForEachTag(EndForEachTag src)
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
	public EndForEachTag duplicate(int copyProps, int copyBody)
	{
		return new EndForEachTag(this);
	}

	/**
	 * Get the (translatable) name of this tag type..
	 */
	public String tagNodeName()
	{
		return "End ForEach";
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
		// The type passed to toTagText is 1 here, not the 2 returned by getXmlType.
		return toTagText("</wr:forEach", 1, false, obfuscatePassword);
	}

	/**
	 * Create a 'short' String representation of this object (the text).
	 *
	 * @return	The 'short' text representation of the child tag.
	 */
	public String toDisplay(int docType)
	{
		return toDisplay(docType,":forEach]");
	}

	/**
	 * Get the type of this tag (XML_XXX) for quick identification.
	 */
	public int getXmlType()
	{
		return END_FOREACH;
	}

	/**
	 * Return a String representation of this object (XML text).
	 */
	public String toString()
	{
		return "</wr:forEach[" + level + "]>";
	}

    /**
     * Return true if the deleteRow attribute is set to true.
     * @return true if the deleteRow attribute is set to true.
     */
    public boolean isDeleteRow() {
        // Only the exact lowercase values true, 1, on and yes count as set.
        String attr = getAttribute(PROP_DELETE_ROW);
        return attr.equals("true") || attr.equals("1") || attr.equals("on") || attr.equals("yes");
    }

    /** The array of end foreach type tags. **/
    public static int[] END_FOREACH_TAG_TYPES = {END_FOREACH, END_REPEAT, END_ROWEXPAND, END_COLUMNEXPAND};

    /**
     * Determine if a node type is part of the end foreach tag type family.
     *
     * @param xmlTagType  The XML tag type (XML_XXX, usually the value of the getXmlType function).
     *
     * @return   True if this is an end foreach type of node.
     */
    public static boolean isEndForEachTag(int xmlTagType) {
        // Includes 32 from the end column expand tag; every subclass type must be listed here and
        // in the array.
        return xmlTagType == END_FOREACH || xmlTagType == END_REPEAT || xmlTagType == END_ROWEXPAND || xmlTagType == END_COLUMNEXPAND;
    }
}
