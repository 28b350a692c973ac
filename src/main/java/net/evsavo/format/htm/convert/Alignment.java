/*
 * String constants for the right, left, top and bottom alignment values.
 */
package net.evsavo.format.htm.convert;

class Alignment {

    public static final String RIGHT = "right";

    public static final String LEFT = "left";

    public static final String TOP = "top";

    public static final String BOTTOM = "bottom";

}
