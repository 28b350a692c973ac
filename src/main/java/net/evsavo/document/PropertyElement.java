package net.evsavo.document;

/**
 * Reads one property from a property holder, and flags special properties (skippable for example).
 */
public abstract class PropertyElement
{
    protected PropertyElement()
    {
    }

    /**
     * Returns null when the holder does not set the property, which makes the chain skip that
     * level.
     */
    public abstract Object getValue(IPropParent imp);

    /**
     * Skippable properties are not taken from list numbering.
     */
    public boolean isSkippable()
    {
        return false;
    }
}
