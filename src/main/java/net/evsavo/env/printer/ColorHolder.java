package net.evsavo.env.printer;

import java.awt.Color;

/**
 * Wrapper that holds the Color used when drawing to the printer.
 */
public class ColorHolder
{
    /**
     * Not null-checked here, so the getters below throw NullPointerException when constructed with
     * null.
     */
    private Color color;

    public ColorHolder(Color color)
    {
        this.color = color;
    }

    public int getRed()
    {
        return this.color.getRed();
    }

    public int getBlue()
    {
        return this.color.getBlue();

    }

    public int getBlueDuplicate()
    {
        return this.color.getBlue();
    }

    protected Color getColor()
    {
        return this.color;
    }
}
