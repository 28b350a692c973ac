/*
 * Holds a set of error-handling options from a text list. A ';' anywhere makes ';' the delimiter,
 * and otherwise ',' is used. Entries are lowercased and trimmed, so "Ignore type error; Node must
 * exist" enables ignoreType and nodeMustExist. Lookups lowercase the option name, so matching is
 * case-insensitive.
 */
package net.evsavo.tags;

import java.util.HashMap;
import java.util.Map;

public class ErrorHandling {
    private Map<String, Boolean> values = new HashMap<>();
    
    ErrorHandling(String options) {
    	String delimeter = ",";
    	
    	if (options.contains(";"))
    		delimeter = ";";
    	
    	String[] list = options.split(delimeter);
    	
    	for (String value : list) {
            values.put(value.toLowerCase().trim(), true);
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
    	return values.containsKey(value.toLowerCase());
    }
}
