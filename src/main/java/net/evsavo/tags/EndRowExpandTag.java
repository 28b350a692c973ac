/*
 * Closing tag for a rowExpand block that inherits construction and end-of-loop behaviour from
 * EndForEachTag and overrides only the name, the mode, the XML type and the </wr:rowExpand> text
 * forms.
 */
package net.evsavo.tags;

import java.util.Map;

public class EndRowExpandTag extends EndForEachTag {
       public EndRowExpandTag(Map map, boolean selfContained, int nestLevel, boolean ignoreErrors) throws TagException {
               super (map, selfContained, nestLevel, ignoreErrors);
       }

   public EndRowExpandTag(EndRowExpandTag src, int level) {
	       super(src, level);
   }
       
    /**
     * Package-private plain copy used by duplicate, which ignores both of its arguments.
     */
    EndRowExpandTag(EndRowExpandTag src) {
        super(src);
    }

   @Override
   public EndRowExpandTag duplicate(int copyProps, int copyBody)
       {
       return new EndRowExpandTag(this);
       }

    @Override
    public String tagNodeName()
       {
        return "End Row Expand";
       }

    @Override
    public int getMode() {
        // The mode is fixed at -1, the same value that EndRepeatTag and EndSwitchTag return.
        return -1;
    }

    @Override
    public String toText(boolean obfuscatePasswords) throws TagException {
        return toTagText("</wr:rowExpand", 30, false, obfuscatePasswords);
    }

    @Override
    public String toDisplay(int type) {
        return toDisplay(type, ":rowExpand]");
    }

    @Override
    public int getXmlType() {
        return END_ROWEXPAND;
    }

    @Override
    public String toString() {
        return "</wr:rowExpand[" + level + "]>";
    }
}
