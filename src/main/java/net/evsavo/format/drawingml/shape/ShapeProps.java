/*
 * Shape properties bound from an spPr element: the inherited fill, an outline and an effect list,
 * plus an array of per-point override properties that add builds up one element at a time.
 */
package net.evsavo.format.drawingml.shape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.color.Effect;

@XmlRootElement(name = "spPr")
public class ShapeProps extends FillableProperty {
    private ShapeProps[] pieChartOverride;

    @XmlElement(name = "ln")
    private OutlineProps outlineProps;

    @XmlElement(name = "effectLst")
    public List<Effect> effects;

    public boolean isFillSet() {
        return getFill() == null;
    }

    public OutlineProps getOutlineProps() {
        return this.outlineProps;
    }

    public void setPieChartOverride(ShapeProps[] props) {
        this.pieChartOverride = props;
    }

    public ShapeProps[] getPieChartOverride() {
        return pieChartOverride;
    }

    /**
     * Resolves the chosen fill's color against the theme; returns null when getFill finds no fill
     * element.
     */
    public RgbColor getColor(Theme theme) {
        BaseFill fill = getFill();
        if (fill == null)
            return null;
        return fill.getColor().resolve(theme, null);
    }

    /**
     * Helper method for the purposes of parsing Pie Chart Data Point Overrides.
     *
     * @param spPr - the ShapeProps element.
     */
    public void add(XmlElement2 spPr) {
        // The array is copied into a list, the new entry appended and a fresh array stored, so
        // each call grows it by one and keeps earlier entries in order; a null array starts empty.
        List<ShapeProps> pieOverRide;

        if (pieChartOverride != null)
            pieOverRide = new ArrayList<ShapeProps>(Arrays.asList(this.pieChartOverride));
        else
            pieOverRide = new ArrayList<ShapeProps>();

        pieOverRide.add(createFromXml(spPr.asXml(), ShapeProps.class));

        setPieChartOverride(pieOverRide.toArray(new ShapeProps[pieOverRide.size()]));
    }
}
