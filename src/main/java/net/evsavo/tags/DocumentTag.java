package net.evsavo.tags;

import java.util.Map;

/**
 * The DocumentTag class represents the &lt;wr:document&gt; tag.
 */
public class DocumentTag extends OutTag
{
	/** Property key indicating how to extract the text from this document - &quot;direct&quot; or &quot;indirect&quot;. **/
	public static final String PROP_REFERENCE		= "reference-type";

	/**
	 * Values for the reference-type attribute.
	 */
	public static final String DIRECT = "direct";
	public static final String INDIRECT = "indirect";

	/**
	 * Create an DocumentTag object by cloning the source object.
	 *
	 * @param src The object to copy the objects internals from.
	 */
	DocumentTag(DocumentTag src)
	{
		super(src);
	}

	/**
	 * Create a DocumentTag object with the given attributes.
	 *
	 * @param attributeList Attributes of the object.
	 * @param containedBetween True if the tag is self-contained.
	 * @param ignoreErrors	If True then Warnings will not result in a thrown exception. If it is False then 
	 *						Warnings result in both a thrown exception and the error code being set.
	 * @throws TagException During parsing error.
	 */
	public DocumentTag(Map attributeList, boolean containedBetween, boolean ignoreErrors) throws TagException
	{
		super(attributeList,containedBetween, ignoreErrors);
    	// Only non-direct references, with type 39, get their connection string processed at
    	// construction.
    	if (getXmlType() == DOCUMENT_INDIRECT)
        	handleConnectionString();
	}

	/**
	 * Create a copy of this object.
	 *
	 * @param copyProps Not used.
	 * @param copyBody Not used.
	 * @return The object that is the duplicate.
	 */
	public DocumentTag duplicate(int copyProps, int copyBody)
	{
		return new DocumentTag(this);
	}

	/**
	 * Get the (translatable) name of this tag type..
	 */
	public String tagNodeName()
	{
		return "Document";
	}

	/**
	 * Create a String representation of this object (the XML).
	 *
	 * @return	The XML text representing the object.
	 */
	public String toText(boolean obfuscatePassword) throws TagException
	{
		// Uses getXmlType so the written type follows the reference-type attribute.
		return toTagText("<wr:document", getXmlType(), true, obfuscatePassword);
	}

	/**
	 * Create a 'short' String representation of this object (the text).
	 *
	 * @return	The 'short' text representation of the child tag.
	 */
	public String toDisplay(int docType)
	{
		return toDisplay(docType,"[document]");
	}

	/**
	 * Get the type of this tag (XML_XXX) for quick identification.
	 */
	public int getXmlType()
	{
		// A missing attribute or the value direct gives 38; any other value gives 39.
		if (containsAttribute(PROP_REFERENCE) && !getAttribute(PROP_REFERENCE).equals(DIRECT))
			return DOCUMENT_INDIRECT;
		return DOCUMENT_DIRECT;
	}

	/**
	 * Return a String representation of this object (XML text).
	 */
	public String toString()
	{
		return "<wr:document ... />";
	}
}
