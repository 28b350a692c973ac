package net.evsavo.datasource.abstract_datasource;

/**
 * The value of a field of a result row, with the mode that value is to be read in.
 */
public class FieldResult
{
    /** The field's value. */
    private Object value;
    /** How the value is to be read (the parse mode). */
    private int mode;

    /** Initialize this instance with the value and its mode. */
    public FieldResult(Object value, int mode)
    {
        // Value and mode are stored as given. Nothing checks that the mode suits the value.
        this.value = value;
        this.mode = mode;
    }

    /** The field's value. */
    public Object getValue()
    {
        return value;
    }

    /** How the value is to be read (the parse mode). */
    public int getMode()
    {
        return mode;
    }
}
