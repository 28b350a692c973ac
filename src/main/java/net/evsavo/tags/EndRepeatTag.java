/*
 * Closing tag for a repeat block that reuses the end-of-forEach behaviour from EndForEachTag but
 * reports its own name, mode, XML type and </wr:repeat> text forms.
 */
package net.evsavo.tags;

import java.util.Map;

public class EndRepeatTag extends EndForEachTag {
	public EndRepeatTag(Map map, boolean selfContained, int nestLevel, boolean ignoreErrors) throws TagException {
		super (map, selfContained, nestLevel, ignoreErrors);
	}
		
    public EndRepeatTag(EndRepeatTag src, int level) {
        super(src, level);
    }

    EndRepeatTag(EndRepeatTag src) {
        super(src);
    }

    @Override
    public EndRepeatTag duplicate(int copyProps, int copyBody)
       {
       return new EndRepeatTag(this);
       }

    @Override
    public String tagNodeName()
       {
        return "End Repeat";
       }

    @Override
    public int getMode() {
        // The mode is fixed at -1, whatever the attributes hold.
        return -1;
    }

    @Override
    public String toText(boolean obfuscatePasswords) throws TagException {
        return toTagText("</wr:repeat", 28, false, obfuscatePasswords);
    }

    @Override
    public String toDisplay(int type) {
        return toDisplay(type, ":repeat]");
    }

    @Override
    public int getXmlType() {
        return END_REPEAT;
    }

    @Override
    public String toString() {
        return "</wr:repeat[" + level + "]>";
    }

	@Override
	public boolean isDeleteRow() {
		// Overrides the inherited answer, so an end-repeat never deletes its row, regardless of
		// its attributes.
		return false;
	}
}
