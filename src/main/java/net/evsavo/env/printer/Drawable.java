package net.evsavo.env.printer;

import java.awt.Graphics2D;

/**
 * Instances of classes that implement this interface can be drawn on a Graphics object.
 */
public interface Drawable
{
    /**
     * Draw this object on the Graphics context.
     * @param g The Graphics context to draw on.
     */
    int draw(Graphics2D g);
}
