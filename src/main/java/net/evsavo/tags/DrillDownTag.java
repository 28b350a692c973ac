package net.evsavo.tags;

import java.util.Map;

/**
 * The DrillDownTag class represents the &lt;wr:drillDown&gt; tag.
 */
public class DrillDownTag extends BaseTag
{
	/**
	 * Name of the variables property.
	 **/
	public static final String PROP_VARIABLES		= "variables";

	/**
	 * Create an DrillDownTag object by cloning the source object.
	 *
	 * @param src The object to copy the objects internals from.
	 */
	DrillDownTag(DrillDownTag src)
	{
		super(src);
	}

	/**
	 * Create a DrillDownTag object with the given attributes.
	 *
	 * @param attributeList Attributes of the object.
	 * @param containedBetween True if the tag is self-contained.
	 * @param ignoreErrors	If True then Warnings will not result in a thrown exception. If it is False then 
	 *						Warnings result in both a thrown exception and the error code being set.
	 * @throws TagException During parsing error.
	 */
	public DrillDownTag(Map attributeList, boolean containedBetween, int nestLevel, boolean ignoreErrors)
																		throws TagException
	{
		// Drill-down needs an end tag, so a self-contained form is rejected unless errors are
		// ignored.
		super(attributeList, 24, nestLevel);
		if (containedBetween && !ignoreErrors)
		{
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
	public DrillDownTag duplicate(int copyProps, int copyBody)
	{
		return new DrillDownTag(this);
	}

	/**
	 * Get the (translatable) name of this tag type..
	 */
	public String tagNodeName()
	{
		return "drillDown";
	}

	/**
	 * Create a String representation of this object (the XML).
	 *
	 * @return	The XML text representing the object.
	 */
	public String toText(boolean obfuscatePassword) throws TagException
	{
		return toTagText("<wr:drillDown", 24, false, obfuscatePassword);
	}

	/**
	 * Create a 'short' String representation of this object (the text).
	 *
	 * @return	The 'short' text representation of the child tag.
	 */
	public String toDisplay(int docType)
	{
		// A non-empty nickname is always shown in preference to the file name.
		if (attributes.containsKey("nickname") && attributes.get("nickname").length() > 0)
			return checkLength(attributes.get("nickname"));
		else {
			String filename = getNode();
			if (filename != null && filename.length() > 0) {
			   // get rid of the trailing extension
			    int pos = filename.lastIndexOf('.');
			    // A name with no dot keeps its whole text.
			    if (pos != -1)
			        filename = filename.substring(0, pos);
			    // get rid of the directory path
			    filename = filename.substring(filename.lastIndexOf('/') + 1);
			    // Both separators are stripped, so paths in either style reduce to the bare name;
			    // "C:\\r\\sales.docx" shows as "sales".
			    filename = filename.substring(filename.lastIndexOf('\\') + 1);
			    filename = filename.trim();
				// A name that is empty after trimming falls back to the generic label.
				if (filename.length() > 0)
					return filename;
			}
		}
		return toDisplay(docType,"[drillDown");
	}

	/**
	 * Get the type of this tag (XML_XXX) for quick identification.
	 */
	public int getXmlType()
	{
		return DRILL_DOWN;
	}

	/**
	 * Return a String representation of this object (XML text).
	 */
	public String toString()
	{
		return "<wr:drillDown ... >";
	}
}
