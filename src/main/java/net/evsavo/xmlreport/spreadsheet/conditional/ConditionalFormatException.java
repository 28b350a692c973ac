package net.evsavo.xmlreport.spreadsheet.conditional;

/**
 * Thrown when we can't parse a conditional format code.
 *
 */
public class ConditionalFormatException extends Exception {
    /** The conditional format code. */
    private final String formatCode;

    /**
     * Only the code is stored, and getMessage builds the text from it.
     */
    public ConditionalFormatException(String formatCode) {
        this.formatCode = formatCode;
    }

    @Override
    public String getMessage() {
        return "Failed to parse conditional format code: " + formatCode;
    }
}
