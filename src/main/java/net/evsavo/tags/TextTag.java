package net.evsavo.tags;

import java.util.Map;

public class TextTag extends OutTag {

	TextTag(TextTag src) {
		super(src);
	}

	public TextTag(Map map, boolean selfContained, boolean ignoreErrors) throws TagException {
		super(map, selfContained, ignoreErrors);
		// Sets type to TXT after the OutTag constructor runs, replacing any type given in the map.
		attributes.put("type", "TXT");
	}

	/**
	 * This method creates a copy of this tag.
	 */
	@Override
	public TextTag duplicate(int copyProps, int copyBody) {
		// The copy flags are ignored; this always makes a full copy through the copy constructor.
		return new TextTag(this);
	}

	/**
	 * The node that represents this object in the XML tree.
	 */
	@Override
	public String tagNodeName() {
		return "Text";
	}

	/**
	 * Return the string representation for this object.
	 *
	 * @return the complete XML representation for the tag.
	 * @throws TagException
	 */
	@Override
	public String toText(boolean obfuscatePasswords) throws TagException {
		// The value 33 passed here matches getXmlType.
		return toTagText("<wr:text", 33, true, obfuscatePasswords);
	}

	@Override
	public String toDisplay(int type) {
		return toDisplay(type, "[text]");
	}

	@Override
	public int getXmlType() {
		return TEXT;
	}

	@Override
	public String toString() {
		return "<wr:text ... />";
	}

}
