package net.evsavo.util.macro.function;

/**
 * A token that is not a Function but takes a parenthesized argument list: the parser adds each
 * argument as a child, as it does for functions.
 */
public abstract class ParameterizedToken extends Token {

    /**
     * The priority is handed unchanged to Token.
     */
    public ParameterizedToken(int priority) {
        super(priority);
    }
}
