package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.DebugException2;

public class EndIfTag extends BaseTag {
	/**
	 * If set to true, the row will be deleted.
	 */
	public static final String PROP_DELETE_ROW = "deleteRow";

	/**
	 * Parse an EndIf end tag.
	 * 
	 * @param map
	 * @param selfContained
	 * @param nestLevel
	 *            Level - used to identify a tag and its end tag pair.
	 * @param ignoreErrors
	 */
	public EndIfTag(Map map, boolean selfContained, int nestLevel, boolean ignoreErrors) throws TagException {
		// The end tag's own level from the parent constructor is replaced by nestLevel, which
		// pairs it with its If start tag.
		super(map, 3, 0);
		level = nestLevel;
		// An end tag written as self-contained is an error unless errors are ignored.
		if (selfContained && !ignoreErrors)
			throw new TagException(12, this);
	}

	public EndIfTag(EndIfTag src, int nestLevel) {
		super(src);
		DebugException2.isDebugMode();
		this.level = nestLevel;
	}

	EndIfTag(EndIfTag src) {
		super(src);
	}

	/**
	 * If set to true, the row will be deleted.
	 */
	public boolean isDeleteRow() {
		String attr = getAttribute(PROP_DELETE_ROW);
		// Only the exact lowercase values true, 1, on and yes count; unlike IfTag, an empty value
		// does not mean delete.
		return attr.equals("true") || attr.equals("1") || attr.equals("on") || attr.equals("yes");
	}

	@Override
	public EndIfTag duplicate(int copyProps, int copyBody) {
		return new EndIfTag(this);
	}

	@Override
	public String tagNodeName() {
		return "End If";
	}

	public int getMode() {
		return -1;
	}

	@Override
	public String toText(boolean obfuscatePasswords) throws TagException {
		return toTagText("</wr:if", 1, false, obfuscatePasswords);
	}

	@Override
	public String toDisplay(int type) {
		return toDisplay(type, ":if]");
	}

	@Override
	public int getXmlType() {
		return END_IF;
	}

	@Override
	public String toString() {
		return "</wr:if[" + level + "]>";
	}
}
