package net.evsavo.chart;

import java.util.List;

import net.evsavo.chart.chartdirector.ChartConstants;
import net.evsavo.chart.chartdirector.ChartFillFactory;
import net.evsavo.chart.chartml.ChartElement;
import net.evsavo.chart.chartml.ColorStyle;
import net.evsavo.document.DocHeader;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.drawingml.color.BaseColor;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.color.ColorTransformation;
import net.evsavo.format.drawingml.color.SolidFill;

/**
 * Chooses a series color either from a fixed palette table or from the chart color style applied
 * to the theme.
 */
public class SeriesColorPicker
{
	private final ChartFillFactory fillBrush;
	private ChartElement chart;
	private DocHeader docHeader;
	private ColorStyle colorStyle;

    public SeriesColorPicker(ChartElement chart, ChartFillFactory fillBrush)
    {
        this.colorStyle  = chart.getColorStyle();
        this.docHeader = chart.getDocHeader();
        this.chart  = chart;
        this.fillBrush = fillBrush;
    }

    /**
     * Both paths return an int color; the style path relies on the fill factory returning an
     * Integer.
     */
    public int pickColor(int index, int count) {
       if (isHardcodedPalette()) {
           return getPaletteColor(index, count);
       } else {
    	   BaseFill styleFill = getFill(index, count);
           return (Integer)fillBrush.createFill(styleFill);
       }
    }

    public BaseFill getFill(int index, int count) {
        if (isHardcodedPalette()) {
            return SolidFill.createFromRgbInt(getPaletteColor(index, count));
         } else {
        	 // Scheme colors repeat by index modulo their count.
        	 List<XmlValueProperty>colors =colorStyle.schemeColors;
        	 String colorName = colors.get(index % colors.size()).getValue();
        	 ColorTransformation variation = colorStyle.getVariationForData(index, count);
        	 BaseFill styleFill;
        	 if( !hasStyleFill() ) {
                 styleFill = new SolidFill();
        	 } else {
        	   styleFill=chart.getChartStyle().dataPoint.shapeProps.getFill();
        	   // The style fill is cloned so replacing its placeholder color leaves the shared
        	   // style unchanged.
        	   styleFill =(BaseFill)styleFill.clone();
        	 }
        	 final BaseColor.SchemeColor replaceColor = new BaseColor.SchemeColor();
        	 replaceColor.assign(variation);
        	 replaceColor.themeName = colorName;
        	 
        	 styleFill.replacePlaceholderColor(replaceColor);

        	 
        	 return styleFill;
        }
    }

    private boolean hasStyleFill() {
       // The style fill is used only when every link exists and the fill is not marked as set.
       return (chart.getChartStyle() != null && chart.getChartStyle().dataPoint != null && chart.getChartStyle().dataPoint.shapeProps != null && chart.getChartStyle().dataPoint.shapeProps.getFill() != null && !chart.getChartStyle().dataPoint.shapeProps.isFillSet());
	}

	// palettes are chosen by the number of data items, the last one serves counts above 30
	private int getPaletteColor(int index, int count) {
        // Tables are indexed by count minus one; counts up to 30 pick their own table and larger
        // counts use the last. A count of zero or less fails.
        int[] hardcodedPalette = (int[]) ChartConstants.PALETTE_BY_COUNT[29];
        if (count <= 30) {
             hardcodedPalette  = (int[]) ChartConstants.PALETTE_BY_COUNT[count - 1];
        }
        return hardcodedPalette[index % count];
    }

    /**
     * The fixed palette applies when no theme XML or color style exists, or when style id -2 meets
     * an Office theme whose accent1 is 4F81BD.
     */
    private boolean isHardcodedPalette() {
        if (docHeader.getTheme() == null || docHeader.getTheme().getXml() == null) {
            return true;
        }

        if (colorStyle == null || colorStyle.schemeColors.isEmpty()) {
            return true;
        }
        
   	    String themeAccent1Color = docHeader.getTheme().getColor("accent1").getValue();
   	    boolean is2010OfficeTheme =  docHeader.getTheme().getXml().contains("<a:clrScheme name=\"Office") && themeAccent1Color.equals("4F81BD");
        boolean isHardcodedStyle = (colorStyle.styleId == -2);
        return  (isHardcodedStyle && is2010OfficeTheme );
    }
}
