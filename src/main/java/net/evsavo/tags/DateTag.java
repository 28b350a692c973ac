package net.evsavo.tags;

import java.util.Map;

/**
 * The DateTag class represents the &lt;wr:date&gt; tag, an out tag of type DATE.
 */
public class DateTag extends OutTag
{
	/**
	 * Create an DateTag object by cloning the source object.
	 *
	 * @param src The object to copy the objects internals from.
	 */
	DateTag(DateTag src)
	{
		super(src);
	}

	/**
	 * Create a DateTag object with the given attributes.
	 *
	 * @param attributeList Attributes of the object.
	 * @param containedBetween True if the tag is self-contained.
	 * @param ignoreErrors	If True then Warnings will not result in a thrown exception. If it is False then 
	 *						Warnings result in both a thrown exception and the error code being set.
	 * @throws TagException During parsing error.
	 */
	public DateTag(Map attributeList, boolean containedBetween, boolean ignoreErrors) throws TagException
	{
		// The superclass checks self-containment; the type attribute is then forced to DATE,
		// overwriting any supplied value.
		super(attributeList, containedBetween, ignoreErrors);
		attributes.put("type", "DATE");
	}

	/**
	 * Create a copy of this object.
	 *
	 * @param copyProps Not used.
	 * @param copyBody Not used.
	 * @return The object that is the duplicate.
	 */
	public DateTag duplicate(int copyProps, int copyBody)
	{
		return new DateTag(this);
	}

	/**
	 * Get the (translatable) name of this tag type..
	 */
	public String tagNodeName()
	{
		return "Date";
	}

	/**
	 * Create a String representation of this object (the XML).
	 *
	 * @return	The XML text representing the object.
	 */
	public String toText(boolean obfuscatePassword) throws TagException
	{
		// Written with type 35 as a self-contained element.
		return toTagText("<wr:date", 35, true, obfuscatePassword);
	}

	/**
	 * Create a 'short' String representation of this object (the text).
	 *
	 * @return	The 'short' text representation of the child tag.
	 */
	public String toDisplay(int docType)
	{
		return toDisplay(docType, "[date]");
	}

	/**
	 * Get the type of this tag (XML_XXX) for quick identification.
	 */
	public int getXmlType()
	{
		return DATE;
	}

	/**
	 * Return a String representation of this object (XML text).
	 */
	public String toString()
	{
		return "<wr:date ... />";
	}
}
