/*
 * Carries a tag-validation failure as a category code, a count for missing end tags and the tag
 * involved. Every constructor builds its message through buildMessage. buildMessage puts any
 * cause's message first, then a sentence chosen by the category with the caller's text inserted,
 * turning curly quotes in both into straight ones. The copy constructor reuses the source's
 * category, level and tag with new text and chains the source as cause.
 */
package net.evsavo.tags;

import java.io.Serializable;

import net.evsavo.env.EvsavoException;

/**
 * Exception thrown if data in a tag is invalid.
 */
public class TagException  extends EvsavoException implements Serializable {

	/**
	 * Category codes. MULTIPLE_NODE_VALUES, UNEXPECTED_CASE, CHART_PROVIDER_NOT_LOADED and
	 * IF_NOT_FOUND have no case in buildMessage and get the generic 'TagException - ' text.
	 */
	final static public int UNEXPECTED_ELSE = 2;
	final static public int ILLEGAL_FILE_TYPE = 4;
	final static public int MISSING_FILE = 5;
	final static public int BAD_FILE = 6;
	final static public int BAD_BITMAP = 7;
	final static public int BAD_HTML = 8;
	final static public int NESTED_LINK = 9;
	final static public int WRONG_ATTRIBUTES = 10;
	final static public int SELF_CONTAINED = 11;
	final static public int NOT_SELF_CONTAINED = 12;
	final static public int UNKNOWN_TAG = 13;
	final static public int ILLEGAL_ATTRIBUTE_NAME = 14;
	final static public int IN_TABLE = 15;
	final static public int NO_NODE_VALUE = 16;
	final static public int MULTIPLE_NODE_VALUES = 17;
	final static public int ILLEGAL_LOCATION = 18;
	final static public int MISSING_END_FOREACH = 19;
	final static public int MISSING_END_IF = 20;
	final static public int MISSING_END_LINK = 21;
	final static public int UNEXPECTED_END_FOREACH = 22;
	final static public int UNEXPECTED_END_IF = 23;
	final static public int UNEXPECTED_END_LINK = 24;
	final static public int MISSING_END_SWITCH= 25;
	final static public int UNEXPECTED_END_SWITCH = 26;
	final static public int UNEXPECTED_CASE = 27;
	final static public int CHART_TYPE_NOT_IN_CHARTML = 28;
	final static public int CHART_PROVIDER_NOT_LOADED = 29;
	final static public int ANCHOR_NOT_FOUND = 30;
	final static public int IF_NOT_FOUND = 31;

	private int type = 0;
	/**
	 * Only the copy constructor and the (type, level, tag) constructor store it; the others leave
	 * 0. That includes the five-argument constructor, which uses level only in the message text.
	 */
	private int level = 0; // used for missing end tags - the number missing
	private BaseTag tag;

	/**
	 * Create a new TagException.
	 */
	public TagException(int type, BaseTag tag) {
		// With no text the message is just the category sentence. For WRONG_ATTRIBUTES it becomes
		// 'Incorrect attributes in the command:' once the trailing space is trimmed.
		super(buildMessage("", type, 0, null));
		this.type = type;
		this.tag = tag;
	}

	/**
	 * Create a new TagException.
	 */
	public TagException(int type, String txt, BaseTag tag) {
		super(buildMessage(txt, type, 0, null));
		this.type = type;
		this.tag = tag;
	}

	/**
	 * Create a new TagException.
	 */
	public TagException(int type, String txt, BaseTag tag, Throwable cause) {
		// The cause is passed up, and its message is also placed before the text.
		super(buildMessage(txt, type, 0, cause), cause);
		this.type = type;
		this.tag = tag;
	}

	/**
	 * Create a new TagException.
	 */
	public TagException(int type, int level, String txt, BaseTag tag, Throwable cause) {
		// The cause's message goes into the text, but null is passed up as the cause.
		super(buildMessage(txt, type, level, cause), null);
		this.type = type;
		this.tag = tag;
	}

	/**
	 * Create a new TagException from existing one.
	 */
	public TagException(TagException src, String txt) {
		// The new text replaces the source's. The source's message is not repeated, because
		// buildMessage gets no cause, but the source is chained.
		super(buildMessage(txt, src.type, src.level, null), src);
		this.type = src.type;
		this.level = src.level;
		this.tag = src.tag;
	}

	/**
	 * Create a new TagException.
	 */
	public TagException(int type, int level, BaseTag tag) {
		// Example: MISSING_END_IF with level 2 gives 'Template ended with 2 missing [EndIf] tags';
		// with level 1 the s is dropped.
		super(buildMessage(null, type, level, null), null);
		this.type = type;
		this.level = level;
		this.tag = tag;
	}

	/**
	 * Get the tag triggering this exception (if available).
	 */
	public BaseTag getTag() {
		return tag;
	}

	/**
	 * Get the type of the exception.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Return the error level (used for missing endFors and endIfs).
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Create a relevant error message to go with the error.
	 */
	private static String buildMessage(String message, int type, int level, Throwable cause) {
		// Example: a cause message 'x' with WRONG_ATTRIBUTES and text 'y' gives 'x: Incorrect
		// attributes in the command: y'.
		String baseMessage = "";
		if (cause != null) {
			baseMessage = normalizeQuotes(cause.getMessage());
		}
		String appendMessage = "";
		if (message != null) {
			appendMessage = normalizeQuotes(message);
		}

		StringBuffer buf = new StringBuffer(baseMessage);
		// The separator is added only when a cause supplied non-empty text.
		if (buf.length() > 0){
			buf.append(": ");
		}
		switch (type) {
			case UNEXPECTED_ELSE:
				buf.append("A <wr:else/> with no matching (preceeding) <wr:if...>");
				break;
			case ILLEGAL_FILE_TYPE:
				buf.append("filename ").append(appendMessage).append(" does not end in BMP, GIF, JP(E)G, PDF, PNG, PNM, RAW, TIFF, TXT, RTF, WBMP, or XML");
				break;
			case MISSING_FILE:
				buf.append("file: ").append(appendMessage).append(" could not be found");
				break;
			case BAD_FILE:
				buf.append("File I/O error reading: ").append(appendMessage);
				break;
			case BAD_BITMAP:
				buf.append("Bad bitmap in file: ").append(appendMessage);
				break;
			case BAD_HTML:
				buf.append("Bad html: ").append(appendMessage);
				break;
			case NESTED_LINK:
				buf.append("nested <link:...> command: ").append(appendMessage);
				break;
			case WRONG_ATTRIBUTES:
				buf.append("Incorrect attributes in the command: ").append(appendMessage);
				break;
			case SELF_CONTAINED:
				buf.append("Tag cannot be self-contained: ").append(appendMessage);
				break;
			case NOT_SELF_CONTAINED:
				buf.append("Tag must be self-contained: ").append(appendMessage);
				break;
			case UNKNOWN_TAG:
				buf.append("An unknown tag: ").append(appendMessage);
				break;
			case ILLEGAL_ATTRIBUTE_NAME:
				buf.append("Has ${} in var or varStatus in command: ").append(appendMessage);
				break;
			case IN_TABLE:
				buf.append("Tag ").append(appendMessage).append(" cannot be placed inside a table");
				break;
			case NO_NODE_VALUE:
				buf.append("Tag ").append(appendMessage).append(" has no value in it's node.");
				break;
			case ILLEGAL_LOCATION:
				buf.append("Tag ").append(appendMessage).append(" - cannot be placed at this location.");
				break;
			case MISSING_END_FOREACH:
				// The missing-end cases add the caller's text through appendSuffix, and only when
				// it is non-empty, instead of inline as the other cases do.
				buf.append("Template ended with ").append(level).append(" missing [EndForEach] tag").append(level > 1? "s":"");
				appendSuffix(appendMessage, buf);
				break;
			case MISSING_END_IF:
				buf.append("Template ended with ").append(level).append(" missing [EndIf] tag").append(level > 1? "s":"");
				appendSuffix(appendMessage, buf);
				break;
			case MISSING_END_LINK:
				buf.append("Template ended with ").append(level).append(" missing [EndLink] tag").append(level > 1? "s":"");
				appendSuffix(appendMessage, buf);
				break;
			case MISSING_END_SWITCH:
				buf.append("Template ended with ").append(level).append(" missing [EndSwitch] tag").append(level > 1? "s":"");
				appendSuffix(appendMessage, buf);
				break;
			case UNEXPECTED_END_FOREACH:
				buf.append("An end tag </wr:forEach> with no preceeding start tag: ").append(appendMessage);
				break;
			case UNEXPECTED_END_IF:
				buf.append("An end tag </wr:if> with no preceeding start tag: ").append(appendMessage);
				break;
			case UNEXPECTED_END_LINK:
				buf.append("An end tag </wr:link> with no preceeding start tag: ").append(appendMessage);
				break;
			case UNEXPECTED_END_SWITCH:
				buf.append("An end tag </wr:switch> with no preceeding start tag: ").append(appendMessage);
				break;
			case CHART_TYPE_NOT_IN_CHARTML:
				buf.append("Tag ").append(appendMessage).append(" specifies chart types that do not appear in the Office chart.");
				break;
			case ANCHOR_NOT_FOUND:
				buf.append("Tag ").append(appendMessage).append(" - matching forEach tag not found.");
				break;
			default:
				buf.append("TagException - ").append(appendMessage);
				break;
		}
		// Trimming drops the trailing space left when the inserted text is empty.
		return buf.toString().trim();
	}

	private static void appendSuffix(String message, StringBuffer buffer) {
		if (message == null || message.isEmpty()) {
			return;
		}
		buffer.append(": ").append(message);
	}

	/**
	 * Returns an empty string for null, so callers never get null. Replaces each of the three
	 * single-quote characters listed with an apostrophe and each of the three double-quote
	 * characters with a straight double quote, keeping the length.
	 */
	private static String normalizeQuotes(String text) {
		if (text == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer(text);
		for (int i = 0; i < buf.length(); i++) {
			char c = buf.charAt(i);
			if ((c == '\u2018') || (c == '\u2019') || (c == '\u0092')) {
				buf.setCharAt(i, '\'');
			} else if ((c == '\u201c') || (c == '\u201d') || (c == '\u0094')) {
				buf.setCharAt(i, '\"');
			}
		}
		return buf.toString();
	}

}
