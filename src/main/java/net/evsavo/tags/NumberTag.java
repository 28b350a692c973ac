/*
 * Defines an output tag for numbers. The constructor reuses the output-tag parsing and then
 * overrides the type attribute, and the text, display and string methods render it under the
 * wr:number name.
 */
package net.evsavo.tags;

import java.util.Map;

/**
 * Output tag whose type is always forced to NUMBER.
 */
public class NumberTag extends OutTag {

    NumberTag(NumberTag src) {
        super(src);
    }


    public NumberTag(Map map, boolean selfContained, boolean ignoreErrors) throws TagException {
        super(map, selfContained, ignoreErrors);
        // Any type given by the caller is overwritten.
        attributes.put("type", "NUMBER");
    }

    @Override
    public NumberTag duplicate(int copyProps, int copyBody)
        {
        // Both arguments are ignored, so every duplicate is a full copy made through the copy
        // constructor.
        return new NumberTag(this);
        }


    @Override
    public String tagNodeName()
       {
        return "Number";
       }

    @Override
    public String toText(boolean obfuscatePasswords) throws TagException {
        // The code 34 is passed as a literal here, not read from getXmlType.
        return toTagText("<wr:number", 34, true, obfuscatePasswords);
    }

    @Override
    public String toDisplay(int type) {
        return toDisplay(type, "[number]");
    }

    @Override
    public int getXmlType() {
        return NUMBER;
    }

    @Override
    public String toString() {
        return "<wr:number ... />";
    }
}
