package net.evsavo.util.whitespace;

/**
 * Specifies how the whitespace must be handled through the document generation.
 *
 */
public enum WhitespaceMode {

    /**
     * Whitespace won't be handled at all and everything will be copied over
     * unaltered.  Caution: this may lead to unpredictable behavior!
     */
    IGNORE,

    /**
     * Line-breaks will be substituted with separate paragraphs (DEPRECATED; use NEWLINE instead).
     */
    @Deprecated LINEBREAK,

    /**
     * Line-breaks (and newline symbols outside paragraphs) will be substituted with separate paragraphs. Empty paragraphs will be dropped.
     */
    NEWLINE,

    /**
     * Newline symbols outside paragraphs will be dropped. Empty paragraphs will be dropped without substitution.
     */
    PARAGRAPH,

    /**
     * Newline symbols outside paragraphs and empty paragraphs will be dropped.
     */
    TRIM;

    /**
     * Returns a fresh array each call, so callers may modify it without affecting other callers.
     */
    public static WhitespaceMode[] copyValues() {
        return values().clone();
    }

    /**
     * Name must match a constant exactly, including case; otherwise IllegalArgumentException, and
     * a null name throws NullPointerException.
     */
    public static WhitespaceMode fromName(String name) {
        return Enum.valueOf(WhitespaceMode.class, name);
    }

}
