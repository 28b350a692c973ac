package net.evsavo.tags;

import java.util.Map;

/**
 * The BookmarkTag class represents bookmarks.
 */
public class BookmarkTag extends BaseTag {

	/**
	 * Create an BookmarkTag object by cloning the source object.
	 *
	 * @param src The object to copy the objects internals from.
	 */
	BookmarkTag(BookmarkTag src) {
		super(src);
	}

	/**
	 * Create a BookmarkTag object with the given attributes (only valid on self-contained tags).
	 *
	 * @param attributeList Attributes of the object.
	 * @param containedBetween True if the tag is self-contained.
	 * @param ignoreErrors	If True then Warnings will not result in a thrown exception. If it is False then 
	 *						Warnings result in both a thrown exception and the error code being set.
	 * @throws TagException During parsing error.
	 */
	public BookmarkTag(Map attributeList, boolean containedBetween, boolean ignoreErrors) throws TagException {
		// Bookmarks must be self-contained; the check is skipped when errors are ignored.
		super(attributeList, 26, 0);
		if (!containedBetween && !ignoreErrors)
			throw new TagException(12, this);
	}

	/**
	 * Create a copy of this object.
	 *
	 * @param copyProps Not used.
	 * @param copyBody Not used.
	 * @return The object that is the duplicate.
	 */
	public BookmarkTag duplicate(int copyProps, int copyBody) {
		// Both arguments are ignored; the copy always carries the full state of this tag.
		return new BookmarkTag(this);
	}

	/**
	 * Get the (translatable) name of this tag type..
	 */
	public String tagNodeName() {
		return "Bookmark";
	}

	/**
	 * Create a String representation of this object (the XML).
	 *
	 * @return	The XML text representing the object.
	 */
	public String toText(boolean obfuscatePassword) throws TagException {
		// The true flag marks the tag as self-contained when written as XML.
		return toTagText("<wr:bookmark", 26, true, obfuscatePassword);
	}

	/**
	 * Create a 'short' String representation of this object (the text).
	 *
	 * @return	The 'short' text representation of the child tag.
	 */
	public String toDisplay(int docType) {
		return toDisplay(docType,"[bookmark]");
	}

	/**
	 * Get the type of this tag (XML_XXX) for quick identification.
	 */
	public int getXmlType() {
		// Must match the type passed to the superclass constructor and to toTagText.
		return 26;
	}

	/**
	 * Return a String representation of this object (XML text).
	 */
	public String toString() {
		return "<wr:bookmark ... />";
	}
}
