package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.BaseChart;
import ChartDirector.Layer;
import ChartDirector.PlotArea;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import net.evsavo.chart.chartml.AxesRange;
import net.evsavo.chart.chartml.ChartAxis;
import net.evsavo.chart.chartml.SeriesDataLabels;
import net.evsavo.chart.chartml.plot.ChartModel;
import net.evsavo.format.number.FormatResult;
import net.evsavo.format.number.FormatCodeFormatter;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.util.StringUtils;

public class DataLabelPlacer {


    // the chart margins on each side for each chart, so that a margin grown to fit an earlier data label
    // outside the plot area is not reduced again by a later one; a chart's entries go with the chart
    private static final java.util.Map<BaseChart, Integer> leftMargins = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<BaseChart, Integer>());
    private static final java.util.Map<BaseChart, Integer> rightMargins = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<BaseChart, Integer>());
    private static final java.util.Map<BaseChart, Integer> topMargins = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<BaseChart, Integer>());
    private static final java.util.Map<BaseChart, Integer> bottomMargins = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<BaseChart, Integer>());

    /*****
     * Create a data label and add it to the layer.
     * @param dsInd  series we are building labels for
     * @param ptInd  data point of series to build the label for
     * @param yVal value of the data point
     */
    public static void buildDataLabel(final ChartModel graph, final Axis yAxis, final Layer lyr,
                                      final BaseChart chart, final int dsInd, final int ptInd, final double yVal, final String serTitle,
                                      final Object xval, final AxesRange xyChartProps, final SeriesDataLabels labelProps,
                                      final Integer dlblMaxWidthPx, final double dpiScaleFactor, final boolean isBarOrientation,
                                      final TextBox measurer, final ChartDirectorRenderer baseDriver) {
        if ((labelProps == null) || (!labelProps.isAnyShown()))
            return;

        final ChartAxis vertAxLeft = xyChartProps.getThirdAxis();
        final ChartAxis vertAxRight = xyChartProps.getFourthAxis();
        final ChartAxis horzAxBot = xyChartProps.getFirstAxis();
        final ChartAxis horzAxTop = xyChartProps.getSecondAxis();

        // default font of the data labels
        double dlblFontSz = 10;
        String dlblTypeface = "Calibri";
        String sFontSz = null;
        String sTypeface = null;

        // only override if <dLbls> has text props set
        if (labelProps.hasTextProps()) {
            final TextProperties defTxProps = labelProps.resolveTextProps();
            // These checks always pass because both strings are still null at this point.
            if (sFontSz == null) {
                sFontSz = defTxProps.getRunProperties().getFontSize();
                // apply the text settings.
                if (sFontSz != null) {
                    dlblFontSz = ChartConstants.parseFontSize(sFontSz);
                }
            }
            if (sTypeface == null) {
                sTypeface = defTxProps.getRunProperties().getTypeface().getValue();
                if (sTypeface != null) {
                    dlblTypeface = sTypeface;
                }
            }
        }

        // The measuring box is given the same font, scaled size and max width as the label so that
        // its width and height can be used for placement.
        measurer.setFontStyle(dlblTypeface);
        measurer.setFontSize(dlblFontSz * dpiScaleFactor);

        if (dlblMaxWidthPx != null) {
            measurer.setMaxWidth(dlblMaxWidthPx);
        }

        // determine value of the data label
        // TODO:  This supports only numeric data labels
        String sNumFmt = "General";
        // Without a number format, "General" is used.
        if (labelProps.hasNumFormat()) {
            sNumFmt = labelProps.getNumFormat().getFormatCode();
        }

        // apply the number format string to the chart value, then format the value as a percent
        FormatCodeFormatter formatter = new FormatCodeFormatter(sNumFmt, true);
        FormatResult formatResult = formatter.format(yVal);
        String sValue = formatResult.getText();
        // Some number formats drop the sign, so a negative value gets a leading minus here if the
        // formatted text lacks one.
        if ((yVal < 0) && (!sValue.startsWith("-"))) {
            sValue = "-" + sValue;
        }
        // The percent text is the raw value formatted with 0%, so 0.25 becomes 25%; it does not
        // divide by the series total.
        formatter = new FormatCodeFormatter("0%", true);
        formatResult = formatter.format(yVal);
        final String sPercent = formatResult.getText();

        // optionally the series title, then the category, the value and the percent
        final StringBuffer dlblFormat = new StringBuffer();
        final String separator = labelProps.getSeparator(false);
        boolean valBefore = false;

        if ((labelProps.hasShowSerName() && (labelProps.isShowSerName()))
                && ((serTitle != null) && (!serTitle.isEmpty()))) {
            dlblFormat.append(serTitle);
            valBefore = true;
        }
        if ((labelProps.hasShowCatName() && labelProps.isShowCatName()) && (xval != null)) {
            if (valBefore)
                dlblFormat.append(separator);
            final String sXVal = xval.toString();
            dlblFormat.append(sXVal);
            valBefore = true;
        }
        if (labelProps.hasShowValue() && labelProps.isShowValue()) {
            if (valBefore)
                dlblFormat.append(separator);
            dlblFormat.append(sValue);
            valBefore = true;
        }
        if (labelProps.hasShowPercent() && labelProps.isShowPercent()) {
            if (valBefore)
                dlblFormat.append(separator);
            dlblFormat.append(sPercent);
        }
        // TODO: consider the Callout properties?  may not be possible?
        dlblFormat.insert(0, baseDriver.getDriver().getDataLabelStyleText(labelProps, StringUtils.isNullOrEmpty(dlblTypeface)));
        final String label = dlblFormat.toString();

        final TextBox tbDataLabel = lyr.addCustomDataLabel(dsInd, ptInd, label, dlblTypeface);

        if (dlblMaxWidthPx != null) {
            tbDataLabel.setMaxWidth(dlblMaxWidthPx);
        }
        measurer.setText(label);

        // TODO:  consider Underline textrun property for data labels?
        // TODO:  consider supporting bullets/auto-fit otherwise?

        // apply the text color and the background fill of the label properties
        final TextProperties textProps = labelProps.resolveTextProps();
        if (textProps != null) {
            final BaseFill fill = textProps.getRunProperties().getFill();
            if (fill != null) {
                final int foreColor = (Integer) baseDriver.getDriver().getFillFactory().createFill(fill);
                tbDataLabel.setFontColor(foreColor);
            }
        }
        final ShapeProps shapeProps = labelProps.getShapeProps();
        if ((shapeProps != null) && (shapeProps.getFill() != null)) {
            final int backColor = (Integer) baseDriver.getDriver().getFillFactory().createFill(shapeProps.getFill());
            tbDataLabel.setBackground(backColor);
        }

        // bar chart:
        //   <dLbl> can specify whether the datalabel starts in the bar
        if ("barChart".equals(graph.getChartType())) {
            final double yMin = yAxis.getMinValue();
            final double yMax = yAxis.getMaxValue();
            final XYChart xyChart = (XYChart) chart;

            // Centred placement applies when the position is "ctr", or when no position is given
            // and the bars are stacked or percent stacked.
            if ("ctr".equals(labelProps.getDlblPos()) || ((labelProps.getDlblPos() == null) &&
                    (("stacked".equals(graph.getBarProps().getGrouping())) || ("percentStacked".equals(graph.getBarProps().getGrouping()))))) {
                // centered in the bar
                tbDataLabel.setFontStyle(dlblTypeface);
                tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

                // Alignment codes 2, 4, 5 and 6 are ChartDirector constants for bottom, right,
                // centre and left.
                tbDataLabel.setAlignment(5);

                // stacked bars keep the default placement
                if ((!"stacked".equals(graph.getBarProps().getGrouping())) && (!"percentStacked".equals(graph.getBarProps().getGrouping()))) {
                    if (isBarOrientation) {
                        final double baseLine = (vertAxLeft.hasCrossesAt()) ? vertAxLeft.getCrossesAt() : 0.0;
                        // center between the visible start of the bar and its value
                        double cVal;
                        // The bar is drawn from the base line clamped into the axis range, so the
                        // centre is the midpoint of that visible start and the value. With an axis
                        // from 0 to 100, a base line of 0 and a value of 60, the centre is at 30.
                        if (baseLine <= yMin)
                            cVal = (yMin + yVal) / 2.0;
                        else if (baseLine < yMax)
                            cVal = (baseLine + yVal) / 2.0;
                        else
                            cVal = (yMax + yVal) / 2.0;

                        // place text at center of its bar
                        final int absLeftX = (int)(lyr.getYCoor(cVal) - (measurer.getWidth() / 2.0));
                        final int absRightX = absLeftX + measurer.getWidth();
                        if (absLeftX < lyr.getYCoor(yMin)) {
                            final int distToY = lyr.getYCoor(yMin) - absLeftX;
                            tbDataLabel.setPos(distToY, 0);
                        } else if (absRightX > lyr.getYCoor(yMax)) {
                            final int distToY = absRightX - lyr.getYCoor(yMax);
                            tbDataLabel.setPos(-distToY, 0);
                        }
                    }
                    else {
                        final double baseLine = (horzAxBot.hasCrossesAt()) ? horzAxBot.getCrossesAt() : 0.0;
                        // center between the visible start of the bar and its value
                        double cVal;
                        if (baseLine <= yMin)
                            cVal = (yMin + yVal) / 2.0;
                        else if (baseLine < yMax)
                            cVal = (baseLine + yVal) / 2.0;
                        else
                            cVal = (yMax + yVal) / 2.0;

                        // place text at center of its bar
                        final int absTopY = (int)(lyr.getYCoor(cVal) - (measurer.getHeight() / 2.0));
                        final int absBotY = absTopY + measurer.getHeight();
                        // In a column chart the pixel y grows downwards, so the minimum sits at
                        // the bottom and the label is moved up when its bottom edge goes below it.
                        if (absBotY > lyr.getYCoor(yMin)) {
                            final int distToY = absBotY - lyr.getYCoor(yMin);
                            tbDataLabel.setPos(0, -distToY);
                        } else if (absTopY < lyr.getYCoor(yMax)) {
                            final int distToY = lyr.getYCoor(yMax) - absTopY;
                            tbDataLabel.setPos(0, distToY);
                        }
                    }
                }
            } else if ("inBase".equals(labelProps.getDlblPos())) {
                // inside base
                tbDataLabel.setFontStyle(dlblTypeface);
                tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

                // goal: datalabels should not be extending beyond the plot area border
                if (isBarOrientation) {
                    tbDataLabel.setAlignment(4);

                    if ((!"stacked".equals(graph.getBarProps().getGrouping())) && (!"percentStacked".equals(graph.getBarProps().getGrouping()))) {
                        final double baseLine = (vertAxLeft.hasCrossesAt()) ? vertAxLeft.getCrossesAt() : 0.0;

                        int absLeftX;
                        int absRightX;

                        // A bar runs toward the minimum when the value is under the axis minimum,
                        // or lies inside the range and under the base line.
                        if ((yVal < yMin)||((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax))) {
                            // bar extends to the left, place the label's right edge at the base line
                            if (baseLine < yMax) {
                                // The label's right edge is set on the base line, or on the axis
                                // maximum when the base line is beyond it.
                                absLeftX = lyr.getYCoor(baseLine) - measurer.getWidth();
                            }
                            else { // base line is already above the max value in this chart
                                absLeftX = lyr.getYCoor(yMax) - measurer.getWidth();
                            }
                        }
                        else {
                            // bar extends to the right, place the label's left edge at the base line
                            if (baseLine > yMin) {
                                // The label's left edge is set on the base line, or on the axis
                                // minimum when the base line is below it.
                                absLeftX = lyr.getYCoor(baseLine);
                            }
                            else { // base line is already below the min value in this chart
                                absLeftX = lyr.getYCoor(yMin);
                            }
                        }
                        absRightX = absLeftX + measurer.getWidth();

                        // verify that the placed datalabel is not outside the plot area
                        if (absLeftX < lyr.getYCoor(yMin)) {
                            final int distToY = lyr.getYCoor(yMin) - absLeftX;
                            tbDataLabel.setPos(distToY, 0);
                        }
                        else if (absRightX > lyr.getYCoor(yMax)) {
                            final int distToY = absRightX - lyr.getYCoor(yMax);
                            tbDataLabel.setPos(-distToY, 0);
                        }
                    }
                }
                else {
                    tbDataLabel.setAlignment(2);

                    if ((!"stacked".equals(graph.getBarProps().getGrouping())) && (!"percentStacked".equals(graph.getBarProps().getGrouping()))) {
                        final double baseLine = (horzAxBot.hasCrossesAt()) ? horzAxBot.getCrossesAt() : 0.0;

                        int absTopY;
                        int absBotY;

                        if ((yVal < yMin)||((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax))) {
                            // bar extends downwards, place the label's top edge at the base line
                            if (baseLine < yMax) {
                                absTopY = lyr.getYCoor(baseLine);
                            }
                            else {
                                absTopY = lyr.getYCoor(yMax);
                            }
                        }
                        else {
                            // bar extends upwards, place the label's bottom edge at the base line
                            if (baseLine > yMin) {
                                absTopY = lyr.getYCoor(baseLine) - measurer.getHeight();
                            }
                            else {
                                absTopY = lyr.getYCoor(yMin) - measurer.getHeight();
                            }
                        }
                        absBotY = absTopY + measurer.getHeight();

                        // verify that the placed datalabel bottom edge is not below chart area
                        if (absBotY > lyr.getYCoor(yMin)) {
                            final int distToY = absBotY - lyr.getYCoor(yMin);
                            tbDataLabel.setPos(0, -distToY);
                        }
                        else if (absTopY < lyr.getYCoor(yMax)) {
                            // verify that the placed datalabel top edge is not above chart area
                            final int distToY = lyr.getYCoor(yMax) - absTopY;
                            tbDataLabel.setPos(0, distToY);
                        }
                    }
                }
            } else if ("inEnd".equals(labelProps.getDlblPos())) {
                // inside end
                // goal: datalabels should not be extending beyond the plot area border
                tbDataLabel.setFontStyle(dlblTypeface);
                tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
                if ((!"stacked".equals(graph.getBarProps().getGrouping())) && (!"percentStacked".equals(graph.getBarProps().getGrouping())))
                {
                    int absLeftX;
                    int absRightX;
                    int absTopY;
                    int absBotY;
                    if (isBarOrientation) {
                        final double baseLine = (vertAxLeft.hasCrossesAt()) ? vertAxLeft.getCrossesAt() : 0.0;
                        if ((yVal < yMin)||((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax))) {
                            // bar extends to the left, place the label's left edge at the value
                            absLeftX = lyr.getYCoor(yVal);
                        }
                        else {
                            // bar extends to the right, place the label's right edge at the value
                            absLeftX = lyr.getYCoor(yVal) - measurer.getWidth();
                        }
                        absRightX = absLeftX + measurer.getWidth();

                        // verify that the placed datalabel is not outside the plot area
                        if (absLeftX < lyr.getYCoor(yMin)) {
                            final int distToY = lyr.getYCoor(yMin) - absLeftX;
                            tbDataLabel.setPos(distToY, 0);
                        }
                        else if (absRightX > lyr.getYCoor(yMax)) {
                            final int distToY = absRightX - lyr.getYCoor(yMax);
                            tbDataLabel.setPos(-distToY, 0);
                        }
                    }
                    else {
                        final double baseLine = (horzAxBot.hasCrossesAt()) ? horzAxBot.getCrossesAt() : 0.0;
                        if ((yVal < yMin)||((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax))) {
                            // bar extends downwards, place the label's bottom edge at the value
                            absTopY = lyr.getYCoor(yVal) - measurer.getHeight();
                        }
                        else {
                            // bar extends upwards, place the label's top edge at the value
                            absTopY = lyr.getYCoor(yVal);
                        }
                        absBotY = absTopY + measurer.getHeight();

                        // verify that the placed datalabel bottom edge is not below chart area
                        if (absBotY > lyr.getYCoor(yMin)) {
                            final int distToY = absBotY - lyr.getYCoor(yMin);
                            tbDataLabel.setPos(0, -distToY);
                        }
                        else if (absTopY < lyr.getYCoor(yMax)) {
                            // verify that the placed datalabel top edge is not above chart area
                            final int distToY = lyr.getYCoor(yMax) - absTopY;
                            tbDataLabel.setPos(0, distToY);
                        }
                    }
                }
            } else if (isBarOrientation) {
                // outside end
                // goal: datalabels should not be extending beyond the plot area border
                // modify chart plot area margins so that datalabels always just fit in plot area

                final PlotArea pa = xyChart.getPlotArea();
                tbDataLabel.setFontStyle(dlblTypeface);
                tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

                final double baseLine = (vertAxLeft.hasCrossesAt()) ? vertAxLeft.getCrossesAt() : 0.0;
                int absLeftX;
                int absRightX;
                if ((yVal < yMin)||((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax))) {
                    // bar extends to the left, place the label left of the bar end
                    final int distToY = -measurer.getWidth();
                    tbDataLabel.setPos(distToY, 0);
                    absLeftX = lyr.getYCoor(yVal) - measurer.getWidth();
                }
                else {
                    // bar extends to the right, place the label right of the bar end
                    final int distToY = measurer.getWidth();
                    tbDataLabel.setPos(distToY, 0);
                    absLeftX = lyr.getYCoor(yVal);
                }
                absRightX = absLeftX + measurer.getWidth();

                // verify that the placed datalabel left edge is not outside the plot area
                if (absLeftX < pa.getLeftX()) {
                    final int distToY = pa.getLeftX() - absLeftX;
                    int leftMarg = distToY;
                    int rightMarg = 0;
                    // don't reduce label margins if we already increased each side to fit other labels earlier
                    if (leftMargins.containsKey(chart))
                        leftMarg = Math.max(leftMarg, leftMargins.get(chart));
                    if (rightMargins.containsKey(chart))
                        rightMarg = rightMargins.get(chart);
                    leftMargins.put(chart, leftMarg);
                    xyChart.yAxis().setMargin(rightMarg, leftMarg);
                }
                else if (absRightX > pa.getRightX()) {
                    final int distToY = absRightX - pa.getRightX();
                    int leftMarg = 0;
                    int rightMarg = distToY;
                    // don't reduce label margins if we already increased each side to fit other labels earlier
                    if (rightMargins.containsKey(chart))
                        rightMarg = Math.max(rightMarg, rightMargins.get(chart));
                    if (leftMargins.containsKey(chart))
                        leftMarg = leftMargins.get(chart);
                    rightMargins.put(chart, rightMarg);
                    xyChart.yAxis().setMargin(rightMarg, leftMarg);
                }
            } else {
                // outside end
                // goal: datalabels should not be extending beyond the plot area border
                // modify chart plot area margins so that datalabels always just fit in plot area
                final PlotArea pa = xyChart.getPlotArea();
                tbDataLabel.setFontStyle(dlblTypeface);
                tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
                final double baseLine = (horzAxBot.hasCrossesAt()) ? horzAxBot.getCrossesAt() : 0.0;
                int absTopY;
                int absBottomY;
                // A bar ends below the base line when the value is under it or under the axis
                // minimum; the label then goes below the bar end instead of above it.
                boolean extendEnds = ((yVal < baseLine) || (yVal < yMin));

                // gap between the bar end and the label
                final double spacer = (dlblFontSz * 0.5d)*dpiScaleFactor;

                if (extendEnds)
                {
                    final int distToY = (int)(measurer.getHeight() + spacer);
                    tbDataLabel.setPos(0, distToY);
                    absTopY = lyr.getYCoor(yVal) + tbDataLabel.getTopY();
                    absBottomY = absTopY + measurer.getHeight();
                }
                else {
                    final int distToY = -(int)(measurer.getHeight() + spacer);
                    tbDataLabel.setPos(0, distToY);
                    absTopY = lyr.getYCoor(yVal) + tbDataLabel.getTopY();
                    absBottomY = absTopY + measurer.getHeight();
                }

                // verify that the placed datalabel top edge is not above the plot area
                if (absTopY < pa.getTopY()) {
                    final int distToY = pa.getTopY() - absTopY;
                    int topMarg = distToY;
                    int bottomMarg = 0;
                    // don't reduce label margins if we already increased each side to fit other labels earlier
                    if (topMargins.containsKey(chart))
                        topMarg = Math.max(topMarg, topMargins.get(chart));
                    if (bottomMargins.containsKey(chart))
                        bottomMarg = bottomMargins.get(chart);
                    topMargins.put(chart, topMarg);
                    xyChart.yAxis().setMargin(topMarg, bottomMarg);
                }
                else if (absBottomY > pa.getBottomY()) {
                    // verify that the placed datalabel bottom edge is not below the plot area
                    final int distToY = absBottomY - pa.getBottomY();
                    int bottomMarg = distToY;
                    int topMarg = 0;
                    // don't reduce label margins if we already increased each side to fit other labels earlier
                    if (bottomMargins.containsKey(chart))
                        bottomMarg = Math.max(bottomMarg, bottomMargins.get(chart));
                    if (topMargins.containsKey(chart))
                        topMarg = topMargins.get(chart);
                    bottomMargins.put(chart, bottomMarg);
                    xyChart.yAxis().setMargin(topMarg, bottomMarg);
                }
            }
        }
        else if ("lineChart".equals(graph.getChartType()) || "scatterChart".equals(graph.getChartType())) {
            tbDataLabel.setFontStyle(dlblTypeface);
            tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
            if ("ctr".equals(labelProps.getDlblPos())) {
                tbDataLabel.setAlignment(5);
            } else if ("l".equals(labelProps.getDlblPos())) {
                tbDataLabel.setAlignment(6);
            } else if ((labelProps.getDlblPos() == null) || ("r".equals(labelProps.getDlblPos()))) {
                // TODO: need to switch these when left axis marker score is left of previous in horz orient
                tbDataLabel.setAlignment(4);
            } else if ("t".equals(labelProps.getDlblPos())) {
                // Top moves the label up 5 pixels and bottom moves it down 20, each scaled for the
                // output.
                int newY = tbDataLabel.getTopY() - (int)(5 * dpiScaleFactor);
                tbDataLabel.setPos(tbDataLabel.getLeftX(), newY);
            } else if ("b".equals(labelProps.getDlblPos())) {
                int newY = tbDataLabel.getTopY() + (int)(20 * dpiScaleFactor);
                tbDataLabel.setPos(tbDataLabel.getLeftX(), newY);
            }
        } else if ("bubbleChart".equals(graph.getChartType())) {
            tbDataLabel.setFontStyle(dlblTypeface);
            tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
            if ("ctr".equals(labelProps.getDlblPos())) {
                tbDataLabel.setAlignment(5);
            } else if ("l".equals(labelProps.getDlblPos())) {
                tbDataLabel.setAlignment(6);
            } else if ((labelProps.getDlblPos() == null) || ("r".equals(labelProps.getDlblPos()))) {
                // TODO: need to switch these when left axis marker score is left of previous in horz orient
                tbDataLabel.setAlignment(4);
            } else if ("t".equals(labelProps.getDlblPos())) {
                // top keeps the default placement
            } else if ("b".equals(labelProps.getDlblPos())) {
                tbDataLabel.setAlignment(2);
            }
        }  else if ("areaChart".equals(graph.getChartType())) {
            tbDataLabel.setFontStyle(dlblTypeface);
            tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
            if (("stacked".equals(graph.getAreaProps().getGrouping()))) {
                tbDataLabel.setAlignment(5);
            }
            if ("outEnd".equals(labelProps.getDlblPos()))
            {
                // An outside-end area label is moved up 20 scaled pixels.
                int newY = tbDataLabel.getTopY() - (int)(20 * dpiScaleFactor);
                tbDataLabel.setPos(tbDataLabel.getLeftX(), newY);
            }
        }
    }
}
