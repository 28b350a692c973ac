/*
 * Maps a data point's index to a tint or shade from a chart color style bound from XML through
 * JAXB annotations. The meth attribute picks a cycle type, and getVariationForData dispatches on
 * it. The cycle type takes the listed variations in turn, moving on after each full pass over the
 * scheme colors. The linear types compute evenly stepped values that run from shade to tint, and
 * the reversed types mirror the index first.
 */
package net.evsavo.chart.chartml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.drawingml.color.ColorTransformation;

@XmlRootElement(name = "colorStyle")
public class ColorStyle extends BaseXmlProperty {

    private static final int MIN_STEP = 2000;
    private static final int TINT_START = 70000;
    private static final int MIDPOINT = 100000;
    public enum CycleType {CYCLE, WITHINLINEAR, ACROSSLINEAR, WITHINLINEARREVERSED, ACROSSLINEARREVERSED;

        public static CycleType fromValue(String v) {
                    // Upper-cases the attribute, so "withinLinear" maps to WITHINLINEAR; a value
                    // matching no constant makes Enum.valueOf throw IllegalArgumentException.
                    return valueOf(v.toUpperCase());
                }
    }
    @XmlElement(name = "variation")
    public List<ColorTransformation> variations = new ArrayList<ColorTransformation>();
    @XmlElement(name = "schemeClr")
    public List<XmlValueProperty> schemeColors = new ArrayList<XmlValueProperty>();


    @XmlAttribute
    public int styleId;
    @XmlAttribute(name = "meth")
    private String method;

    /**
     * Returns CycleType for how the theme colors are ultimately
     * applied and varied in the chart.
     */
    public CycleType getCycleType() {
        // A color style without meth behaves as CYCLE.
        if(method == null) return CycleType.CYCLE;

        return CycleType.fromValue(method);
    }

    public ColorTransformation getVariationForData(int index, int dataCount) {
        switch(getCycleType()) {
            case WITHINLINEAR:
                return getWithinLinearVariation(index, dataCount);
            case WITHINLINEARREVERSED:
                return getWithinLinearReversedVariation(index, dataCount);
            case ACROSSLINEAR:
                return getAcrossLinearVariation(index, dataCount);
            case ACROSSLINEARREVERSED:
                return getAcrossLinearReversedVariation(index, dataCount);
            default:
                return getDefaultVariation(index);
        }
    }

    /**
     * Gets the default variation (for CYCLE and undefined methods).
     *
     * Each full round through the scheme colors moves on to the next variation.
     */
    private ColorTransformation getDefaultVariation(int index) {
        if (variations.size() == 0) return new ColorTransformation();

        // For example, with 6 scheme colors and 3 variations, index 7 gives 7 / 6 = 1 and uses
        // variation 1, while index 20 gives 3 % 3 = 0 and wraps to variation 0.
        int variationIndex = index == 0 || schemeColors.isEmpty()? 0 : (index / schemeColors.size());

        return variations.get(variationIndex % variations.size());
    }

    private ColorTransformation getWithinLinearVariation(int index, int dataCount) {
        int totalRange = TINT_START + MIDPOINT - MIN_STEP;
        // For example, with dataCount 3: the step is 168000 / 5 = 33600, so index 0 gives 136400
        // (shade 63600), index 1 gives 102800 (shade 97200) and index 2 gives 69200 (tint 69200).
        int stepSize = totalRange / (dataCount + 2);

        int shadeStart = TINT_START - stepSize;
        int transformVal = shadeStart + MIDPOINT - (index * stepSize);

        return createTransformation(transformVal);
    }

    private ColorTransformation getWithinLinearReversedVariation(int index, int dataCount) {
        // Mirrors the index, so with 3 points index 0 gets the value index 2 would get unreversed.
        return getWithinLinearVariation(dataCount - index - 1, dataCount);
    }

    private ColorTransformation getAcrossLinearVariation(int index, int dataCount) {
        int totalRange = TINT_START + MIDPOINT - MIN_STEP;
        // dataCount must be at least 1. For example, with dataCount 4 the step is 42000, so the
        // values run 170000, 128000, 86000 and 44000, which become shade 30000, shade 72000, tint
        // 86000 and tint 44000.
        int stepSize = totalRange / dataCount;

        int tintStart = TINT_START + MIDPOINT;
        int transformVal = tintStart - (index * stepSize);

        return createTransformation(transformVal);
    }

    private ColorTransformation getAcrossLinearReversedVariation(int index, int dataCount) {
        return getAcrossLinearVariation(dataCount - index - 1, dataCount);
    }

    /**
     * A value of exactly 100000 is not above the midpoint, so it becomes a tint of 100000.
     */
    private ColorTransformation createTransformation(int transformVal) {
        ColorTransformation transformation = new ColorTransformation();

        // Values above the midpoint become a shade mirrored around it, the rest a tint.
        if(transformVal > MIDPOINT) {
            transformation.shade.setValue(String.valueOf(MIDPOINT - (transformVal - MIDPOINT)));
        } else {
            transformation.tint.setValue(String.valueOf(transformVal));
        }

        return transformation;
    }
}
