/*
 * The copy constructor gives the copy its own Offset and ImageExtent objects when they are
 * present, so changing a copy's fill or line leaves the source unchanged.
 */
package net.evsavo.document.element.drawing;

/**
 * Holds the fill, the line and two flags of a shape style.
 */
public class ShapeStyle {

    /**
     * These are null until set, and hasFill and hasLine report whether they are present.
     */
    private Offset fill;
    private ImageExtent line;


    private boolean flagC;
    private boolean flagD;

    public ShapeStyle () {
    }

    public ShapeStyle (final ShapeStyle src) {
        if (src.fill != null)
            this.fill = new Offset(src.fill);
        if (src.line != null)
            this.line = new ImageExtent(src.line);
        this.flagC = src.flagC;
        this.flagD = src.flagD;
    }

    public boolean hasFill()
    {
        return fill != null;
    }
    public Offset getFill()
    {
        return fill;
    }
    public void setFill(final Offset val)
    {
        fill = val;
    }

    public boolean hasLine()
    {
        return line != null;
    }
    public ImageExtent getLine()
    {
        return line;
    }
    public void setLine(final ImageExtent val)
    {
        line = val;
    }

    /**
     * The flags can only be switched on. No method here clears them, and both start false.
     */
    public void setFlagC()
    {
        flagC = true;
    }

    public void setFlagD()
    {
        flagD = true;
    }

    public boolean isFlagC()
    {
        return flagC;
    }

    public boolean isFlagD()
    {
        return flagD;
    }

}
