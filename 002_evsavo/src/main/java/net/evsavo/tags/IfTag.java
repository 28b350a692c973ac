/*
 * Conditional tag of XML type 8, built from a parsed attribute map and rendered as <wr:if>; it
 * must enclose content, and it reads deleteRow as a loose boolean.
 */
package net.evsavo.tags;

import java.util.Map;

public class IfTag extends BaseTag {

    public static final String PROP_NOT_EMPTY = "notEmpty";

    public static final String PROP_DELETE_ROW = "deleteRow";
    public static final String PROP_ORDER = "order";


    IfTag(IfTag src) {
        super(src);
    }

    public IfTag(Map map, boolean selfContained, int nestLevel, boolean ignoreErrors) throws TagException {
        super(map, 8, nestLevel);
        // An if must wrap content, so a self-contained one is rejected with code 11 unless errors
        // are ignored.
        if (selfContained && !ignoreErrors)
            throw new TagException(11, this);
    }

    @Override
    public IfTag duplicate(int copyProps, int copyBody)
        {
        return new IfTag(this);
        }

    @Override
    public String tagNodeName()
       {
        return "If";
       }

    @Override
    public String toText(boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:if", 8, false, obfuscatePasswords);
    }

    @Override
    public String toDisplay(int type) {
        return toDisplay(type, "[if:");
    }

    @Override
    public int getXmlType() {
        return 8;
    }

    @Override
    public String toString() {
        return "<wr:if[" + level + "]>";
    }

	public boolean isDeleteRow() {
		String attr = getAttribute(PROP_DELETE_ROW);
		// An empty value counts as true; matching is case-sensitive, so "TRUE" or "Yes" give
		// false.
		return attr.equals("") || attr.equals("true") || attr.equals("1") || attr.equals("on") || attr.equals("yes");
	}	
}
