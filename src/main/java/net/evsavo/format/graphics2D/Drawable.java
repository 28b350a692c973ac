package net.evsavo.format.graphics2D;

import java.awt.Graphics2D;

/**
 * Anything that can paint itself onto a Graphics2D context.
 */
public interface Drawable {
   /**
    * This method draws the graphic into the {@link Graphics2D java.awt.Graphics2D}
    * context.
    * 
    * @param graphics the {@link Graphics2D java.awt.Graphics2D} to
    *		use to draw the graphic.
    * @return a result value of the drawing.
    */
   public int draw(Graphics2D graphics);
}
