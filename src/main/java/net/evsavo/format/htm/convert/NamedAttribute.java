/*
 * Parses an attribute value as a whole-number count, floored at 1 by the constructor: non-numbers
 * such as abc, and values such as 0 or -3, all become 1.
 */
package net.evsavo.format.htm.convert;

class NamedAttribute extends HtmlAttribute {

    private int intValue = 1;
    protected NamedAttribute(String name, String value, TagElement tag) {
        super(name, value, tag);
        try {
            intValue = Integer.parseInt(value);
        }
        catch(NumberFormatException ex) {
            intValue = 1;
        } 
        if(intValue < 1) {
            intValue = 1;
        }
    }

    /**
     * @return the numeric value, or 1 if not numeric or less than 1
     */
    public int getIntValue() {
        return intValue;
    }
    
    /**
     * Stores newval as given, without the constructor's floor of 1.
     */
    public void setValue(int newval) {
        this.intValue = newval;
    }
}
