package net.evsavo.document.element;

import java.util.Random;

import net.evsavo.env.Log;

/**
 * This element marks a mark/bookmark.
 **/
public class ElementMark extends Element {
	private static final Log log = Log.getLogger(ElementMark.class);

	private static Random random = new Random();

	/**
	 * Create a bookmark name to pass to ElementMark().
	 *
	 * @return a bookmark name
	 */
	public static String generateTocName() {
		// Gives _Toc plus a random non-negative int. Nothing here checks that the name is not
		// already in use.
		return "_Toc" + random.nextInt(Integer.MAX_VALUE);
	}

	/**
	 * The name for this mark.
	 */
	private String name;

	/**
	 * The displayed name. Set to the name when created.
	 */
	private String displayName;

	/**
	 * A tag for the mark.
	 */
	private String tag;

	/** The text for the link. */
	private String text;


	/**
	 * The TOC level this mark is for.
	 */
	private int tocLevel;

	/**
	 * Create an ElementMark for this document.
	 * 
	 * @param name The bookmark name to use.
	 */
	public ElementMark(String name) {
		this.name = name;
		setDisplayName(name);
		// Text starts empty rather than null, so equals, hashCode and toString can use it
		// directly.
		text = "";
	}

	/**
	 * Create an ElementMark for this document.
	 *
	 * @param name The bookmark name to use.
	 * @param makeSafe If true, will make it a valid name for Word.
	 */
	public ElementMark(String name, boolean makeSafe) {
		// Only this constructor sanitizes. setName and the one-argument constructor store the name
		// exactly as given.
		if (makeSafe)
			name = sanitizeName(name);
		this.name = name;
		setDisplayName(name);
		text = "";
	}

	/**
	 * Make the name fit Word's bookmark naming rules: only letters and digits (spaces become underscores),
	 * no leading digits, and at most 40 chars. Logs a warning if the name was changed.
	 *
	 * @param val The desired name for the mark.
	 * @return a (safe) version of the bookmark name.
	 */
	private String sanitizeName(String val) {
		// Characters kept: letters and digits, including non-ASCII ones. Spaces become underscores
		// and every other character is dropped.
		val = val.trim();

		StringBuffer buf = new StringBuffer();
		for (int ind = 0; ind < val.length(); ind++) {
			char ch = val.charAt(ind);
			if (Character.isLetterOrDigit(ch))
				buf.append(ch);
			else if (ch == ' ')
				buf.append('_');
		}

		// can't start with a digit
		while (buf.length() > 0 && Character.isDigit(buf.charAt(0)))
			buf.deleteCharAt(0);

		// length limited to 40 chars
		String rtn = (buf.length() > 40) ? buf.substring(0, 40) : buf.toString();
		// Compares against the trimmed value, so removing only surrounding whitespace logs no
		// warning.
		if (!rtn.equals(val))
			log.warn("The bookmark '" + val + "' was renamed '" + rtn + "' due to Word naming requirements");
		return rtn;
	}

	/**
	 * Copy Constructor (do not copy body or container (set null)).
	 * 
	 * @param src Element to copy from.
	 */
	public ElementMark(ElementMark src) {
		super(src);

		name = src.name;
		tocLevel = src.tocLevel;
		setDisplayName(src.displayName);
		text = src.text;
		tag = src.tag;
	}

	/**
	 * Return true if this is the same element as the other (checking name and text).
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof ElementMark))
			return false;
		ElementMark mark = (ElementMark) obj;

		// Only name and text count. tag, displayName and tocLevel are ignored. A null name or text
		// throws NullPointerException.
		return mark.name.equals(name) && mark.text.equals(text);
	}

	/**
	 * Return the hash code of the name and text.
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Uses the same two fields as equals, so equal marks hash the same.
		return name.hashCode() ^ text.hashCode();
	}

	public String queryableName() {
		return "marks";
	}

	/**
	 * Create a copy of this element and return it. Note that the new element will have no container or parent.
	 *
	 * @param copyProps    not used.
	 * @param copyBody     not used.
	 * @return the copied element
	 */
	public ElementMark copyElement(int copyProps, int copyBody) {
		return new ElementMark(this);
	}

	/**
	 * Return the Element type.
	 *
	 * @return the type of element this is.
	 */
	public int getType() {
		return 23;
	}

	/**
	 * Return the mark/bookmark name for this element.
	 *
	 * @return the mark/bookmark name for this element.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the mark/bookmark name for this element.
	 *
	 * @param name The desired bookmark name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Return the displayed name.
	 *
	 * @return the displayed name.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Set the displayed name.
	 *
	 * @param name The new name to use.
	 */
	public void setDisplayName(String name) {
		displayName = name;
	}

	/**
	 * Return the tag for this element.
	 *
	 * @return the tag for this element.
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Set the tag for this element.
	 *
	 * @param name The desired tag.
	 */
	public void setTag(String name) {
		tag = name;
	}

	/**
	 * Return the text for the link.
	 *
	 * @return the text for the link.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Set the text for the link.
	 *
	 * @param text The text to use.
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Set which level of TOC this mark is for.
	 *
	 * @param tocLevel The level of TOC to use.
	 */
	public void setTocLevel(int tocLevel) {
		this.tocLevel = tocLevel;
	}

	/**
	 * Return which level of TOC this mark is for.
	 *
	 * @return which level of TOC this mark is for.
	 */
	public int getTocLevel() {
		return tocLevel;
	}

	/**
	 * Return a description of this Object.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "{mark:" + name + "; " + text + "}";
	}

	public Element duplicate(int p1, int p2) {
		return copyElement(p1,p2);
	}

	/**
	 * The TOC level a mark has until one is set (the level of a new mark).
	 */
	public static int defaultLevel() {
		return 0;
	}
}
