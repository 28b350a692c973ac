package net.evsavo.document.element;

import net.evsavo.document.element.field.ElementField;
import net.evsavo.env.DebugException2;
import net.evsavo.util.AssertException;

/**
 * This element marks the start of a link.
 **/
public class ElementLink extends Element {
	/**
	 * Link type constants.
	 */
	public static final int bookmarkType = 0;
	/**
	 * bookmarkLinkType is set by HYPERLINK with the \l switch and by REF.
	 */
	public static final int bookmarkLinkType = 1;
	/**
	 * parse never produces referenceType.
	 */
	public static final int referenceType = 2;

	/** The URL or bookmark reference to be launched. */
	private String url;

	/** One of the constants above, indicating what kind of link to perform. */
	private int type;

	/** The relationship id, such as rId1. */
	private String relationshipId;

	/** Create an empty/generic ElementLink. */
	private ElementLink() {
	}

	/**
	 * Return an Element for the specified link field command, or null if it holds no link.
	 * 
	 * @param command the field command, such as HYPERLINK or REF.
	 */
	public static ElementLink parse(String command) {
		// Words of the command; items[0] is the field name and the rest are switches and
		// arguments.
		String[] items = ElementField.splitCommand(command);
		String url = null;
		int type;

		// For HYPERLINK, the first argument that is not a switch is the URL. Any later ones are
		// ignored unless \l sets the bookmark.
		if (items[0].equals("HYPERLINK")) {
			type = bookmarkType;
			for (int ind = 1; ind < items.length; ind++) {
				// \l takes the next word as the bookmark and overrides any URL already read.
				if (items[ind].equals("\\l")) {
					if (ind + 1 < items.length) {
						type = bookmarkLinkType;
						ind++;
						url = items[ind];
					}
				} else if (items[ind].equals("\\m") || items[ind].equals("\\n") || items[ind].equals("\\o"))
					;
				else if (items[ind].equals("\\t")) {
					DebugException2.breakIfDebug(); // we don't know what this does!
					// Skips the argument that follows \t so it is not taken as the URL.
					ind++;
				} else if (url == null)
					url = items[ind];
			}
		} else if (items[0].equals("REF")) {
			type = bookmarkLinkType;
			boolean isHyper = false;
			for (int ind = 1; ind < items.length; ind++) {
				if (items[ind].equals("\\d") || items[ind].equals("\\f") || items[ind].equals("\\n") || items[ind].equals("\\p") || items[ind].equals("\\r")
						|| items[ind].equals("\\t") || items[ind].equals("\\w"))
					;
				else if (items[ind].equals("\\h"))
					isHyper = true;
				else {
					// For REF, every argument that is not a switch overwrites url, so the last one
					// wins.
					url = items[ind];

					// a REF names a bookmark, so it should not contain spaces
					DebugException2.breakIf(items[ind].indexOf(' ') != -1);
				}
			}
		} else {
			// Any other field name is rejected; callers get null.
			AssertException._assert(false);
			return null;
		}

		// A command with no usable argument yields no link at all, rather than an empty one.
		if (url == null)
			return null;

		return new ElementLink(url, type);
	}


	/**
	 * Return an Element containing a link to the specified page or bookmark.
	 * 
	 * @param base URL of web page or bookmark reference to be launched.
	 * @param type One of the constants above, indicating what kind of link to perform.
	 */
	public ElementLink(String base, int type) {
		// The target is trimmed; a null base throws NullPointerException.
		url = base.trim();
		this.type = type;
	}

	/**
	 * Return an Element containing a link to the specified page and rId.
	 *
	 * @param base URL of web page or bookmark reference to be launched.
	 * @param rId the relationship id.
	 */
	public ElementLink(String base, String rId) {
		url = base.trim();
		relationshipId = rId;
		// A link built with a relationship id is always bookmarkType.
		this.type = bookmarkType;
	}

	/**
	 * Copy Constructor (do not copy body or container (set null)).
	 * 
	 * @param src Element to copy from.
	 */
	public ElementLink(ElementLink src) {
		super(src);

		url = src.url;
		type = src.type;
		relationshipId = src.relationshipId;
	}


	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ElementLink))
			return false;

		ElementLink elementLink = (ElementLink) o;

		if (type != elementLink.type)
			return false;
		// relationshipId is not compared, so links that differ only in rId are equal.
		if (!url.equals(elementLink.url))
			return false;

		return true;
	}

	public int hashCode() {
		int result = url.hashCode();
		// For example, url hash 10 and type 1 give 29 * 10 + 1 = 291.
		result = 29 * result + type;
		return result;
	}

	/**
	 * Create a copy of this element and return it. Note that the new element will have no container or parent.
	 *
	 * @param copyProps    not used.
	 * @param copyBody     not used.
	 * @return the copied element
	 */
	public ElementLink copyElement(int copyProps, int copyBody) {
		return new ElementLink(this);
	}

	/**
	 * Return the Element type.
	 *
	 * @return the type of element this is.
	 */
	public int getType() {
		return 12;
	}

	/**
	 * Return the URL or bookmarkName associated with this link.
	 *
	 * @return the URL or bookmarkName associated with this link.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * One of the constants (bookmarkType, etc.) indicating the type of link this is.
	 *
	 * @return one of the constants (bookmarkType, etc.) indicating the type of link this is.
	 */
	public int getLinkType() {
		return type;
	}

	/**
	 * Return the relationship id.
	 *
	 * @return the relationship id.
	 */
	public String getRelationshipId() {
		return relationshipId;
	}

	/**
	 * Set the relationship id.
	 *
	 * @param rId the relationship id.
	 */
	public void setRelationshipId(String rId) {
		relationshipId = rId;
	}

	/**
	 * Return a description of this Object.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "{link:" + url + "}";
	}

	public Element duplicate(int p1, int p2) {
		return copyElement(p1, p2);
	}
}
