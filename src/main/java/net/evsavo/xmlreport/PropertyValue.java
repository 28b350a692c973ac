package net.evsavo.xmlreport;

import java.util.StringTokenizer;

import net.evsavo.util.StringUtils;

/**
 * The value of a property with type and constraints.
 */
public class PropertyValue {
    private final String value;

    private final boolean isFlags;
    private final String[] allowedValues;
    private final int min;
    private final int max;

    private PropertyValue( String value, boolean isFlags, String[] allowedValues, int min, int max ) {
        this.value = (value != null ? value : "");
        this.isFlags = isFlags;
        this.allowedValues = allowedValues == null ? null : allowedValues.clone();
        this.min = min;
        this.max = max;
    }

    public PropertyValue(PropertyValue src, String newVal) {
        this.value = (newVal != null ? newVal : "");
        this.isFlags = src.isFlags;
        this.allowedValues = src.allowedValues == null ? null : src.allowedValues.clone();
        this.min = src.min;
        this.max = src.max;
    }

    /** no constraints */
    public PropertyValue( String value ) {
        this( value, false, null, Integer.MIN_VALUE, Integer.MAX_VALUE );
    }

    /** values must be from list */
    public PropertyValue( String value, String[] allowedValues ) {
        this( value, false, allowedValues, Integer.MIN_VALUE, Integer.MAX_VALUE );
    }

    /** values must be from list */
    public PropertyValue( String value, boolean isFlags, String[] allowedValues ) {
        this( value, isFlags, allowedValues, Integer.MIN_VALUE, Integer.MAX_VALUE );
    }

    /** no constraints */
    public PropertyValue( int value ) {
        this( String.valueOf(value) );
    }

    /** values must be between min and max inclusive */
    public PropertyValue( int value, int min, int max ) {
        this( String.valueOf(value), false, null, min, max );
    }

    /** no constraints */
    public PropertyValue( char value ) {
        this( String.valueOf(value) );
    }

    /** values must be one of the boolean strings */
    public PropertyValue( boolean value ) {
        this( String.valueOf(value), new String[] {"true", "false", "1", "0", "on", "off", "yes", "no"} );
    }

    public boolean isFlags() { return isFlags; }

    public String[] getAllowedValues() { return allowedValues; }

    public int getMin() { return min; }

    public int getMax() { return max; }

    public String getValue() { return value; }

    public int getInt() { return StringUtils.isNullOrEmpty(value) ? 0 :
            (value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value)); }

    public char getChar() { return StringUtils.isNullOrEmpty(value) ? '\u0000' : value.charAt(0); }

    public boolean getBoolean() { return StringUtils.isNullOrEmpty(value) ? false : !("false".equals(value) || "0".equals(value) || "off".equals(value) || "no".equals(value)); }

    public boolean isAllowed(String value) {
        if( this.allowedValues != null ) {
            if( !this.isFlags ) {
                for (int index = 0; index < allowedValues.length; index++) {
                    if (allowedValues[index].equals(value))
                        return true;
                }
                return false;
            } else if (!StringUtils.isNullOrEmpty(value)) {
                StringTokenizer tok = new StringTokenizer(value, ";");
                while (tok.hasMoreTokens()) {
                    String item = tok.nextToken();
                    boolean match = false;
                    for (int index = 0; index < allowedValues.length; index++) {
                        if (allowedValues[index].equals(item)) {
                            match = true;
                            break;
                        }
                    }
                    if (!match)
                        return false;
                }
            }
        }
        if(min != Integer.MIN_VALUE || max != Integer.MAX_VALUE) {
            int num = Integer.valueOf(value);
            return( min <= num && num <= max );
        }
        return true;
    }
}
