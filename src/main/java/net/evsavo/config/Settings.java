package net.evsavo.config;

/**
 * Settings of the host the engine runs in.
 */
public class Settings {
    /** Set by a host that wants verbose output; off by default. */
    public static boolean verbose;
}
