package net.evsavo.env;

import java.util.Map;

import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.QueryTag;

/**
 * If an equation attribute cannot be calculated (because of syntax or other problems such as unknown/unable to be converted to number types), this exception will be thrown.
 * The message/explanation will be included in the exception.
 */
public class EquationException extends EvsavoException {
    public static final int SUB_TYPE_0 = 0;
    public static final int SUB_TYPE_1 = 1;
    public static final int SUB_TYPE_2 = 2;
    public static final int SUB_TYPE_3 = 3;
    public static final int SUB_TYPE_4 = 4;
    public static final int SUB_TYPE_5 = 5;


    private String originalEquation;
    private int subType = SUB_TYPE_0;

    /**
     * Exception triggered when a equation call fails.
     *
     * @param message    the error message
     */
    public EquationException(String message, Throwable cause, int subType) {
        super(message, cause);
        this.subType = subType;
    }

    /**
     * Re-wraps an existing exception with the equation text, keeping its message, cause and
     * subtype.
     */
    public EquationException(final EquationException src, final String originalEquation) {
        super(src.getMessage(), SystemWrapper.getExceptionCause(src));
        this.originalEquation = originalEquation;
        this.subType = src.subType;
    }

    /**
     * Constructor accepting an error message; the values passed are not stored.
     *
     * @param message    the error message
     * @param origSelect the original un altered select
     * @param finalSelect the select caused the error (null if not a select error)
     * @param parameters the parameters used in the equation (null of not appropriate)
     * @param subType    the subType index
     */
    public EquationException(String message, String origSelect, String finalSelect, Map parameters, ForEachTag[] forEachTags, QueryTag[] queryTags, Throwable cause, int subType) {

    }

    /**
     * Convenience constructor taking only a message and subtype.
     */
    public EquationException(String message, int subType) {
        // Only this constructor adds the "EquationException: " prefix to the message.
        super("EquationException: " + message);
        this.subType = subType;
    }

    /**
     * Constructor accepting an error message; the values passed are not stored.
     *
     * @param message    the error message
     * @param origSelect the original un altered select
     * @param finalSelect the select caused the error (null if not a select error)
     * @param parameters the parameters used in the equation (null of not appropriate)
     * @param forEachTags the foreach tags leading up to this one
     * @param subType    the subType index
     */
    public EquationException(String message, String origSelect, String finalSelect, Map parameters, ForEachTag[] forEachTags, QueryTag[] queryTags, int subType) {

    }

}
