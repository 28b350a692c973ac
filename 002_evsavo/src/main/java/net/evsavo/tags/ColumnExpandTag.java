package net.evsavo.tags;

import java.util.Map;

/**
 * The ColumnExpandTag class represents the &lt;wr:columnExpand&gt; table tag with order="column".
 */
public class ColumnExpandTag extends ForEachTag
{
	/**
	 * Create an ColumnExpandTag object by cloning the source object.
	 *
	 * @param src The object to copy the objects internals from.
	 */
	public ColumnExpandTag(ColumnExpandTag src)
	{
		super(src);
	}
	/**
	 * Create an ColumnExpandTag object with the given attributes.
	 *
	 * @param attributeList Attributes of the object.
	 * @param containedBetween True if the tag is self-contained.
	 * @param ignoreErrors	If True then Warnings will not result in a thrown exception. If it is False then 
	 *						Warnings result in both a thrown exception and the error code being set.
	 * @throws TagException During parsing error.
	 */
	public ColumnExpandTag(Map attributeList, boolean containedBetween, int nestLevel, boolean ignoreErrors)
															throws TagException
	{
		// Attribute parsing and validation happen in the foreach constructor before the order
		// attribute is checked below.
		super(attributeList, containedBetween, nestLevel, ignoreErrors);

		// Only a missing order or the value column is kept; anything else is logged and removed so
		// the tag stays column ordered.
		if (containsAttribute("order") && !"column".equals(getAttribute("order"))) {
			log.warn("The order property on a new Column Expand tag has been set to something other than column [" + getAttribute("order") + " and has been removed.");
			attributes.remove("order");
		}
		
		// Column expand needs a separate end tag, so a self-contained form is rejected unless
		// errors are ignored.
		if (containedBetween && !ignoreErrors) {
			throw new TagException(11, this);			
		}
	}

	/**
	 * Create a copy of this object.
	 *
	 * @param copyProps Not used.
	 * @param copyBody Not used.
	 * @return The object that is the duplicate.
	 */
	public ColumnExpandTag duplicate(int copyProps, int copyBody)
	{
		return new ColumnExpandTag(this);
	}

	/**
	 * Get the (translatable) name of this tag type..
	 */
	public String tagNodeName()
	{
		return "Column Expand";
	}

	/**
	 * Create a String representation of this object (the XML).
	 *
	 * @return	The XML text representing the object.
	 */
	public String toText(boolean obfuscatePassword) throws TagException
	{
		// Written as an opening tag, closed by the matching end column expand tag with type 32.
		return toTagText("<wr:columnExpand", 31, false, obfuscatePassword);
	}

	/**
	 * Create a 'short' String representation of this object (the text).
	 *
	 * @return	The 'short' text representation of the child tag.
	 */
	public String toDisplay(int docType)
	{
		return toDisplay(docType, "[columnExpand:");
	}

	/**
	 * Get the type of this tag (XML_XXX) for quick identification.
	 */
	public int getXmlType()
	{
		return 31;
	}

	/**
	 * Return a String representation of this object (XML text).
	 */
	public String toString()
	{
		return "<wr:columnExpand[" + level + "]>";
	}

	/**
	 * Determine if this is a column order type of tag.
	 *
	 * @return	True if this is a column order type of tag.
	 */
	public boolean isColumnOrder() {
		// Fixed true because the order attribute can only be absent or column after construction.
		return true;
	}

	/**
	 * Determine if this is a row order type of tag.
	 *
	 * @return	True if this is a row order type of tag.
	 */
	public boolean isRowOrder() {
		return false;
	}

	/**
	 * Determine if this is a legacy type of tag.
	 *
	 * @return	True if this is a legacy type of tag.
	 */
	public boolean isLegacy() {
		return false;
	}

	/**
	 * Determine if this is a block type of tag.
	 *
	 * @return	True if this is a block type of tag.
	 */
	public boolean isBlock() {
		return false;
	}
}
