/*
 * Holds a position mode as a ByteProperty code (0 static, 1 absolute, 2 relative), defaulting to
 * static, and converts it to and from its name.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;
import net.evsavo.env.DebugException2;

public class PositionType extends ByteProperty {
    public static final byte STATIC = 0;
    public static final byte ABSOLUTE = 1;
    public static final byte RELATIVE = 2;

    public PositionType() {
        super(PositionType.STATIC);
    }

    public PositionType(byte val) {
        super(val);
    }

    public PositionType(final ByteProperty src) {
        super(src);
    }

    public String getName() {
        switch (getValue()) {
            case STATIC:
                return "static";
            case ABSOLUTE:
                return "absolute";
            case RELATIVE:
                return "relative";
            default:
                // Unknown codes report as static after the debug break.
                DebugException2.breakIfDebug();
                return "static";
        }
    }

    /**
     * Switching on a null name throws NullPointerException; an unknown name only triggers the
     * debug break and leaves the stored value as it was, unlike the area classes, which reset to
     * page.
     */
    public void setName(final String flip) {
        switch (flip) {
            case "static":
                setValue(PositionType.STATIC);
                break;
            case "absolute":
                setValue(PositionType.ABSOLUTE);
                break;
            case "relative":
                setValue(PositionType.RELATIVE);
                break;
            default:
                DebugException2.breakIfDebug();
                break;
        }
    }

    /**
     * @return true if the position mode is ABSOLUTE.
     */
    public boolean isAbsolute() {
        return getValue() == ABSOLUTE;
    }
}
