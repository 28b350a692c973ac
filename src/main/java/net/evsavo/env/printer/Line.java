/*
 * A single straight segment with its own stroke width and color, drawn onto a Graphics2D as one of
 * a page's drawables; PolyLine builds chains of these.
 */
package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class Line implements Drawable
{
    private float x1;
    private float x2;
    private float y1;
    private float y2;

    private float width;

    private boolean dashed;
    private float unitsOn;
    private float unitsOff;

    private ColorHolder color;


    public Line(float x1, float y1, float x2, float y2, float width, Color color, boolean dashed, float unitsOn, float unitsOff){
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;

        this.width = width;
        this.color = new ColorHolder(color);

        this.dashed = dashed;
        this.unitsOn = unitsOn;
        this.unitsOff = unitsOff;
    }

    public float getWidth(){
        return this.width;
    }

    public float getX1(){
        return this.x1;
    }

    public void setX1(float x){
        this.x1 = x;
    }

    public float getY1(){
        return this.y1;
    }

    public void setY1(float y){
        this.y1 = y;
    }

    public float getX2(){
        return this.x2;
    }

    public void setX2(float x){
        this.x2 = x;
    }

    public float getY2(){
        return this.y2;
    }

    public void setY2(float y){
        this.y2 = y;
    }

    @Override
    public String toString(){
        String retVal = "";

        // For a line from 0,0 to 5,2.5 this gives [(0.0,0.0), (5.0,2.5)].
        retVal = "[(" + this.x1 + "," + this.y1 + "), (" + this.x2 + "," + this.y2 + ")]";

        return retVal;
    }

    @Override
    public int draw(Graphics2D g2d) {
        // The color and stroke are set on the shared Graphics and stay in effect for whatever is
        // drawn after this line.
        g2d.setColor(color.getColor());

        //TODO: take care of dash parameters.
        if(!dashed)
            g2d.setStroke(new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));

        // Coordinates are truncated, not rounded, so an end at 10.7 is drawn at 10. With
        // CAP_SQUARE the stroke extends half its width past each end.
        g2d.drawLine((int)x1, (int)y1, (int)x2, (int)y2);

        return 0;
    }
}
