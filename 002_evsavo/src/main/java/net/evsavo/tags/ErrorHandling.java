/*
 * Parses a semicolon-separated list of option phrases into a set of flags and answers
 * case-insensitive queries about them, with each public method testing for one fixed phrase.
 */
package net.evsavo.tags;

import java.util.HashMap;
import java.util.Map;

public class ErrorHandling {
    /**
     * Keys are lowercased phrases and each value is true, so only the presence of a key matters.
     */
    private Map<String, Boolean> options;

    ErrorHandling(String values) {
        options = new HashMap<String, Boolean>();
        String[] list = values.split(";");
        for (String value: list) {
            // Entries are not trimmed, so a phrase matches only when it is written without spaces
            // around the semicolons.
            options.put(value.toLowerCase(), true);
        }
    }

    public boolean ignoreType() {
        return hasOption("Ignore type error");
    }

    public boolean ignoreFormatting() {
        return hasOption("Ignore formatting error");
    }

    public boolean ignoreSelect() {
        return hasOption("Ignore select error");
    }

    public boolean nodeMustExist() {
        return hasOption("Node must exist");
    }

    public boolean nodeMustNotReturnNull() {
        return hasOption("Node must not return NULL");
    }

	public boolean reportError() {
        return hasOption("Treat warning as error");
    }

    private boolean hasOption(String value) {
        return options.containsKey(value.toLowerCase());
    }
}
