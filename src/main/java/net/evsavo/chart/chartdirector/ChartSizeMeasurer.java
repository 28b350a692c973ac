/*
 * Measures the size of text and of the legend for ChartLayout, using the ChartDirector chart that
 * the driver holds. Text is measured by adding a text box off the canvas, styled from the run
 * properties, and reading back the box's size. The legend size comes from the legend already on
 * the chart. Both results go through twipsToPixels at the renderer's dpi.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.TextBox;

import java.awt.Dimension;

import net.evsavo.chart.ChartLayout;
import net.evsavo.chart.chartml.ChartElement;
import net.evsavo.chart.chartml.Legend;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * Implements {@link ChartLayout} for custom Chart Director chart size measuring.
 */
public class ChartSizeMeasurer extends ChartLayout {

    private CDChartDriver driver;

    public ChartSizeMeasurer(CDChartDriver driver, ChartElement chartml) {
        super(chartml);
        this.driver = driver;
    }

    /**
     * Without a driver, the field stays null, and each measure method below reads it.
     */
    public ChartSizeMeasurer(ChartElement chartml) {
        super(chartml);
    }

    @Override
    public Dimension measureText(TextProperties textProperties, String text) {
        // measure by adding a text box outside the visible chart area
        TextBox measuringBox = createMeasuringBox(textProperties, text);

        Dimension dimension = new Dimension((int) ChartConstants.twipsToPixels(measuringBox.getWidth(),
                driver.driver.getDpi()), (int) ChartConstants.twipsToPixels(measuringBox.getHeight(),
                driver.driver.getDpi()));
        return dimension;
    }

    @Override
    public Dimension measureTextWithLimit(TextProperties textProperties, String text, int maxWidthPx) {
        TextBox measuringBox = createMeasuringBox(textProperties, text);
        // A limit of -1 leaves the box unbounded. Any other value wraps the text at that width.
        if (maxWidthPx != -1)
            measuringBox.setMaxWidth(maxWidthPx);
        Dimension dimension = new Dimension((int) ChartConstants.twipsToPixels(measuringBox.getWidth(),
                driver.driver.getDpi()), (int) ChartConstants.twipsToPixels(measuringBox.getHeight(),
                driver.driver.getDpi()));
        return dimension;
    }

    private TextBox createMeasuringBox(TextProperties textProperties, String text) {
        TextRunProperties runProperties = textProperties.getRunProperties();
        // Point sizes are scaled by dpi / 96, so 12 pt at 192 dpi gives 24.
        double fontSize = runProperties.getFontSizePts() * driver.driver.getScale();
        // Each call adds a new text box to the chart. Placing it at (-9999, -9999) keeps it off
        // the canvas.
        TextBox measuringBox = driver.chart.addText(-9999, -9999, text, runProperties.getTypeface().getValue(), fontSize);
        // The background colour and zero border make the measuring box invisible.
        measuringBox.setBackground(0xFF000000, 0);
        int angle = ChartConstants.toChartRotation(textProperties.getBodyProperties().getRotation(), false);
        measuringBox.setFontAngle(angle);
        return measuringBox;
    }

    @Override
    public Dimension measureLegend(Legend legend) {
        // The legend argument is not read here. The size comes from the chart's own legend, so
        // that legend must already exist.
        int width = driver.chart.getLegend().getWidth();
        int height = driver.chart.getLegend().getHeight();
        // Converted with the renderer's dpi, as in measureText.
        return new Dimension((int) ChartConstants.twipsToPixels(width, driver.driver.getDpi()),
                (int) ChartConstants.twipsToPixels(height, driver.driver.getDpi()));
    }

}
