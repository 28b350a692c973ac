package net.evsavo.document.element;

import java.io.Serializable;

/**
 * A toggle property like bold or italics, with 3 states: off, on and toggle.
 */
public final class ToggleProp implements Serializable {
    /**
     * This is the state for "off".
     */
    public static final int STATE_OFF = 0;
    /**
     * This is the state for "on".
     */
    public static final int STATE_ON = 1;
    /**
     * This is the state for "toggle".
     */
    public static final int STATE_TOGGLE = 2;

    /**
     * An instance of a ToggleProp for state off.
     */
    public static final ToggleProp OFF = new ToggleProp(STATE_OFF);

    /**
     * An instance of a ToggleProp for state on.
     */
    public static final ToggleProp ON = new ToggleProp(STATE_ON);
    /**
     * An instance of a ToggleProp for state toggle.
     */
    public static final ToggleProp TOGGLE = new ToggleProp(STATE_TOGGLE);

    private final int state;

    /**
     * Create a new ToggleProp.
     *
     * @param state        0=off, 1=on, 2=toggle. Or use the consts STATE_OFF, STATE_ON, STATE_TOGGLE.
     */
    public ToggleProp(int state) {
        this.state = state;
    }

    /**
     * Create a new ToggleProp.
     *
     * @param on true if on, false otherwise
     */
    public ToggleProp(boolean on) {
        this.state = on ? STATE_ON : STATE_OFF;
    }

    /**
     * Get the state (0=off, 1=on, 2=toggle). Use the consts STATE_OFF, STATE_ON, STATE_TOGGLE.
     *
     * @return the state.
     */
    public int getState() {
        return state;
    }

    /**
     * Whether this is on. Toggle is returned as true.
     *
     * @return <code>true</code> if on or toggle, <code>false</code> otherwise.
     */
    public boolean isOn() {
        // TOGGLE counts as on here.
        return state == 1 || state == 2;
    }

    /**
     * Compare two ToggleProp for null-safe equality.
     *
     * @param prop1 the instance to compare.
     * @param prop2 the instance to compare with.
     * @return true if they are equal.
     */
    public static boolean areEqual(ToggleProp prop1, ToggleProp prop2) {
        // If exactly one argument is null they are not equal; if both are null they are equal.
        if ((prop1 == null) ^ (prop2 == null))
            return false;
        if (prop1 == null)
            return true;
        return prop1.state == prop2.state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes is exact here because the class is final.
        if (o == null || getClass() != o.getClass()) return false;

        ToggleProp that = (ToggleProp) o;

        if (state != that.state) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return state;
    }

    @Override
    public String toString() {
        // Any state other than 0 or 1 prints as "toggle".
        return "ToggleProp{" +
                (state == 0 ? "off" : (state == 1 ? "on" : "toggle")) +
                '}';
    }
}
