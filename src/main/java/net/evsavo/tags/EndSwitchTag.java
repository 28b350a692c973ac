/*
 * Closing tag for a switch block that extends BaseTag directly with XML type 22 and renders as
 * </wr:switch>; it keeps its own nesting level.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.DebugException2;

public class EndSwitchTag extends BaseTag {
	public EndSwitchTag(Map map, boolean selfContained, int nestLevel, boolean ignoreErrors) throws TagException {
		super (map, 22, 0);
		// The base constructor receives 0, so the nesting level is set here afterwards from
		// nestLevel.
		level = nestLevel;
		// An end-switch written as self-contained is rejected with code 12 unless errors are
		// ignored.
		if (selfContained && !ignoreErrors)
			throw new TagException(12, this);
	}
		
    /**
     * Builds an end-switch from an EndIfTag's state, then overrides its level with the given one.
     */
    public EndSwitchTag(EndIfTag src, int level) {
        super(src);
        DebugException2.breakIfDebug();
        this.level = level;
    }

    EndSwitchTag(EndSwitchTag src) {
        super(src);
    }

    @Override
    public EndSwitchTag duplicate(int copyProps, int copyBody)
       {
       return new EndSwitchTag(this);
       }

    @Override
    public String tagNodeName()
       {
        return "End Switch";
       }

   public int getMode() {
        return -1;
    }


    @Override
    public String toText(boolean obfuscatePasswords) throws TagException {
        return toTagText("</wr:switch", 1, false, obfuscatePasswords);
    }

    @Override
    public String toDisplay(int type) {
        return toDisplay(type, ":switch]");
    }

    @Override
    public int getXmlType() {
        return END_SWITCH;
    }

    @Override
    public String toString() {
        return "</wr:switch[" + level + "]>";
    }
}
