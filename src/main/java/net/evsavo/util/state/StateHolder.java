package net.evsavo.util.state;

/**
 * Holds the state of a report run for the processor that owns it.
 */
public class StateHolder {
}
