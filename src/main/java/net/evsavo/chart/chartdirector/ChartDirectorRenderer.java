package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.Box;
import ChartDirector.Chart;
import ChartDirector.LegendBox;
import ChartDirector.TextBox;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import net.evsavo.chart.ChartColor;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.chartml.ChartElement;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.chartml.ChartTitle;
import net.evsavo.chart.chartml.RelSizeAnchor;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.env.ChartImageUtils;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.SystemWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.LayoutOverrides;
import net.evsavo.format.drawingml.shape.OutlineProps;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.util.StringUtils;

/**
 * Renders a chart using ChartDirector.
 */
public class ChartDirectorRenderer {

    private static final Log logger = Log.getLogger(ChartDirectorRenderer.class);
    static {
        Chart.setLicenseCode("XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
    }

    private final ChartProvider.RenderSettings chartOptions;
    private DocHeader docHeader;
    private Locale locale;
    private ChartModel chartXml;
    private IChartDataSet dataSet;
    private String chartDirectorType = null;
    private BaseChart baseChart;
    private ChartElement chartmlDoc;
    private LegendSettings legendSettings;
    private TitleState titleState;
    private AxisScaleList layoutInfo = new AxisScaleList();
    private Font[] allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
    private CDChartDriver driver;
    private int heightPx;
    private int widthPx;

    public ChartWrapper getWrapper() {
        return wrapper;
    }

    public ChartWrapper wrapper;

    /**
     * Constructs a new ChartDirectorRenderer.
     *
     * @param chartXmlData     the chartml DOM
     * @param data             the connection to the data source
     * @param widthTwips       the chart width in twips
     * @param heightTwips      the chart height in twips
     * @param dpi              used for line widths and anything else in different scale we have rendered
     */
    public ChartDirectorRenderer(ChartModel chartXmlData, IChartDataSet data,
                                 int widthTwips, int heightTwips, int dpi,
                                 DocHeader docHeader, Locale locale) {
        this(chartXmlData, data, new ChartProvider.RenderSettings(widthTwips, heightTwips, dpi),
                docHeader, locale);
    }

    /**
     * @param options The settings for rendering.
     */
    public ChartDirectorRenderer(ChartModel chartXmlData, IChartDataSet data,
                                 ChartProvider.RenderSettings options,
                                 DocHeader docHeader, Locale locale) {
        this.docHeader = docHeader == null ? new DocHeader() : docHeader;
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.chartXml = chartXmlData;
        this.dataSet = data;
        this.chartOptions = Objects.requireNonNull(options);
    }

    /**
     * Renders the chart using ChartDirector.
     *
     * @param bitmapFormat the ChartDirector format code for the bitmap format
     * @return the rendered chart
     * @throws TemplateParseException if there are no chart nodes or the chart type is not supported
     */
    public ByteArrayInputStream render(int bitmapFormat) throws TemplateParseException {
        chartmlDoc = new ChartElement(chartXml, docHeader);
        widthPx = (int) ChartConstants.twipsToPixels(chartOptions.widthTwips, chartOptions.dpi);
        heightPx = (int) ChartConstants.twipsToPixels(chartOptions.heightTwips, chartOptions.dpi);

        // The extra size reported by the chartml is added to both dimensions after conversion, so
        // getChartWidthPx and getChartHeightPx can return less than the real canvas size.
        widthPx += chartmlDoc.getExtraSizePx();
        heightPx += chartmlDoc.getExtraSizePx();

        // create the ChartDirector chart
        String officeChartType;
        // Only the first chart node decides the ChartDirector chart type; any further nodes are
        // handled by the driver.
        if (chartmlDoc.getChartNodes().size() == 0)
            throw new TemplateParseException("No chart nodes in chartml.\n\n" +
                    chartXml.getName(), 2);
        officeChartType = chartmlDoc.getChartNodes().get(0).getChartType();
        chartDirectorType = CDChartDriver.getChartTypeForElement(officeChartType);
        try {
            driver = CDChartDriver.createChartDriver(chartDirectorType, this);
        } catch (CDChartDriver.UnsupportedChartDirectorChartTypeException ex) {
            throw new TemplateParseException("Charts of type " + officeChartType +
                    " are not yet supported in this version of DocuForge.", ex, 2);
        }

        // Steps from here run in a fixed order: the chart must exist before the title and legend
        // are added, the legend must be laid out before finishChart, and it is positioned only
        // after the driver has placed the plot.
        baseChart = driver.createChart(widthPx, heightPx);
        baseChart.setAntiAlias(chartOptions.antiAlias, Chart.AntiAlias);
        wrapper = new ChartWrapper(baseChart);

        // The title is configured before prepareChart, so the driver and computeLegendPosition can
        // read titleState.
        if (chartmlDoc.hasTitle()) {
            // render rich text title
            ChartTitle ccTitle = chartmlDoc.getTitle();
            String cdml = getStyleResolver().toCdml(ccTitle.getRichText(), false);
            configureTitle(cdml);
        }

        driver.prepareChart();
        if (chartmlDoc.hasLegend()) {
            // configure the legend
            configureLegend(driver.getLegendFontName());
        }

        // layoutLegend fixes the legend's size, which positionLegend and computeLegendPosition
        // then read through getWidth, getHeight and getTopY.
        baseChart.layoutLegend();
        driver.finishChart();

        // hasLegend tests legendSettings, which is set only inside configureLegend, so this
        // matches chartmlDoc.hasLegend above.
        if (hasLegend()) {
            positionLegend();
        }
        // the layers add their data labels and align their error bars after the legend is placed
        if (driver instanceof XYChartDriver)
            ((XYChartDriver) driver).resetLayers();

        driver.setBackground(getBackgroundColor());
        applyLegendShape();
        if (chartmlDoc.hasUserShapes()) {
            ChartElement.UserShapes us = chartmlDoc.getUserShapes();
            if (us.hasTextBoxes()) {
                ArrayList textBoxes = us.getTextBoxes();
                for (RelSizeAnchor tb : (ArrayList<RelSizeAnchor>) textBoxes) {
                    // Anchor positions are fractions of the chart size; with a 0.25 fraction on an
                    // 800 px wide chart, the text starts at x = 200.
                    int xPx = (int) (tb.getFromX() * baseChart.getWidth());
                    int yPx = (int) (tb.getFromY() * baseChart.getHeight());
                    // Text boxes default to 10 pt, scaled by dpi / 96; at 192 dpi they are drawn
                    // at 20.
                    String cdml = getStyleResolver().toCdml(tb.getTextBody(), false, 10d);
                    baseChart.addText(xPx, yPx, cdml, "", 10d * getScale());
                }
            }
        }

        //apply frame
        applyFrame();

        // after legend has been added
        ByteArrayInputStream png = ChartImageUtils.renderChartBitmap(baseChart, bitmapFormat, chartOptions.dpi);

        // delete the temporary files created by the driver
        for (File file : driver.files) {
            try {
                file.delete();
            } catch (Exception e) {
                DebugException2.breakIfDebug();
            }
        }

        return png;
    }

    /**
     * Builds the legend box and stores legendSettings. lgdTypeface is the driver's default name
     * and is replaced when the legend text properties name a typeface.
     */
    private void configureLegend(String lgdTypeface) {
        if (logger.isDebugEnabled())
            logger.debug("Legend default typeface " + lgdTypeface);

        // store legend settings for later use
        this.legendSettings = new LegendSettings();
        legendSettings.setPosition(chartmlDoc.getLegend().getPosition());
        legendSettings.setOverlay(chartmlDoc.getLegend().isOverlay());
        if ("OVERRIDDEN".equals(legendSettings.getPosition())) {
            legendSettings.setLayoutOverrides(chartmlDoc.getLegend().getLayoutOverrides());
        }

        // legend font
        double lgdFontSzPt = 10;
        String lgdFontPath = null;
        // This colour is used when the legend has no text properties.
        int fontColor = -65534;
        TextProperties textProps = chartmlDoc.getLegend().getTextProperties();
        if (textProps != null) {
            String sFontSz = textProps.getRunProperties().getFontSize();
            if (sFontSz != null)
                lgdFontSzPt = ChartConstants.parseFontSize(sFontSz);
            String sTypeface = textProps.getRunProperties().getTypeface().getValue();
            if (sTypeface != null)
                lgdTypeface = ChartDirectorRenderer.resolveFontName(docHeader.getTheme(), locale, sTypeface);
            TextRunProperties runProps = textProps.getRunProperties();
            if (runProps != null)
                fontColor = (int) driver.getAlternateFillFactory().createFill(runProps.getFill());
        }

        String[] titles = dataSet.getLegendTitles();

        // look up the installed font with the legend's typeface name
        Font font = null;
        for (Font allFont : allFonts) {
            if (lgdTypeface.equals(allFont.getFontName())) {
                font = allFont;
                break;
            }
        }

        // On the JVM, the font file path is read from sun.font internals so ChartDirector can load
        // the exact file. Any failure, including blocked reflective access, leaves lgdFontPath
        // null, and the font is then given by name.
        if (font != null && !SystemWrapper.isDotNet()) { // the font file path is read through JDK internals
            try {
                Class fontUtils = Class.forName("sun.font.FontUtilities");
                Method getFont2D = fontUtils.getDeclaredMethod("getFont2D", java.awt.Font.class);
                Object font2d = getFont2D.invoke(null, font);
                Class physicalFontClass = Class.forName("sun.font.PhysicalFont");
                Field platNameField = physicalFontClass.getDeclaredField("platName");
                platNameField.setAccessible(true);
                lgdFontPath = (String) platNameField.get(font2d); // the path to the font file

                if (logger.isDebugEnabled())
                    logger.debug(String.format("using path %s for font %s", lgdFontPath, lgdTypeface));
            } catch (Throwable ignored) {
                logger.warn(String.format("could not get path for font %s", lgdTypeface));
            }
        }

        // Each entry holds { x px, y px, vertical layout }. An unknown position throws, so every
        // position that LegendSettings can hold must be listed here.
        Object[] legendDims = null;

        // determine the position and orientation of the legend
        if ("r".equals(legendSettings.getPosition()))
            legendDims = new Object[] { widthPx - (int) (66 * getScale()), (int) (heightPx / 2.0d), true };
        else if ("l".equals(legendSettings.getPosition()))
            legendDims = new Object[] { (int) ChartConstants.inchesToPixels(0.15, chartOptions.dpi), (int) (heightPx / 2.0d), true };
        else if ("t".equals(legendSettings.getPosition()))
            legendDims = new Object[] { (int) (widthPx / 2.0d), (int) (4 * getScale()), false };
        else if ("b".equals(legendSettings.getPosition()))
            legendDims = new Object[] { (int) (widthPx / 2.0d), (int) (heightPx - 4 * getScale()), false };
        else if ("tr".equals(legendSettings.getPosition())) {
            // "tr" is anchored 0.75 inch in from the right edge; at 96 dpi that is 72 px.
            legendDims = new Object[] { widthPx - (int) ChartConstants.inchesToPixels(0.75, chartOptions.dpi), (int) (heightPx / 2.0d), true };
        } else if ("OVERRIDDEN".equals(legendSettings.getPosition())) {
            Point posxy = legendSettings.getLayoutOverrides().getPositionForShapeSize(baseChart.getWidth(), baseChart.getHeight());
            // For an overridden layout, the driver's side for the legend decides the orientation:
            // "r" or "l" gives a vertical legend, anything else a horizontal one.
            String fakePos = driver.getLegendPosition(legendSettings);
            legendDims = new Object[] { (int) posxy.getX(), (int) posxy.getY(), "r".equals(fakePos) || "l".equals(fakePos) };
        } else
            throw new RuntimeException("Invalid legend position: " + legendSettings.getPosition() + ".");

        int xPosPx = (int) legendDims[0];
        int yPosPx = (int) legendDims[1];
        boolean isVert = (boolean) legendDims[2];
        // The left margin is half the font size in pixels and the right and top margins are the
        // full size; at 10 pt and 96 dpi these are about 6 and 13 px.
        int marLPx = (int) (ChartConstants.pointsToPixels(lgdFontSzPt, chartOptions.dpi) / 2d);
        int marRPx = ChartConstants.pointsToPixels(lgdFontSzPt, chartOptions.dpi);
        int marTPx = marRPx;

        LegendBox legendBox = baseChart.addLegend(xPosPx, yPosPx, isVert);
        configureLegendKeys(legendBox);

        if ("t".equals(legendSettings.getPosition()) || "b".equals(legendSettings.getPosition())) {
            // Top and bottom legends take 75% of the chart width. Their side margins are dropped,
            // and alignment centres them instead.
            legendBox.setWidth((int) (0.75 * widthPx));

            // zero out margins, add them in with alignment
            marLPx = 0;
            marRPx = 0;

            if ("t".equals(legendSettings.getPosition()))
                legendBox.setAlignment(Chart.TopCenter);
            else
                legendBox.setAlignment(Chart.BottomCenter);
        } else if ("OVERRIDDEN".equals(legendSettings.getPosition())) {
            Dimension sizewh = legendSettings.getLayoutOverrides().getDimensionsForShapeSize(baseChart.getWidth(),
                    baseChart.getHeight());
            legendBox.setWidth(sizewh.width);
            legendBox.setHeight(sizewh.height);
        }

        // An overridden layout gets its margins from computeLegendMargins; any -1 returned keeps
        // the default margin set above.
        if ("OVERRIDDEN".equals(legendSettings.getPosition())) {
            Font font1 = findLegendFont(lgdTypeface, lgdFontSzPt);
            double[] margins;
            margins = computeLegendMargins(legendBox, legendSettings, titles, font1, isVert,  ChartConstants.pointsToPixels(lgdFontSzPt, chartOptions.dpi));
            if (margins[0] != -1) marLPx = (int) margins[0];
            if (margins[1] != -1) marRPx = (int) margins[1];
            if (margins[2] != -1) marTPx = (int) margins[2];
        } else {
            int wrapMultiplier = 1;
            if (isVert) {
                BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                Font font1 = findLegendFont(lgdTypeface, lgdFontSzPt);
                FontMetrics m1 = img.getGraphics().getFontMetrics(font1);
                double widestTitle = measureWidestTitle(titles, m1, titles.length, 1);
                // A vertical legend wraps at 35% of the chart width (see setMaxWidth below), so
                // the row spacing is multiplied by the number of lines the widest title needs. For
                // example, a 300 px title on an 800 px chart gives ceil(300/280) = 2.
                wrapMultiplier = (int) Math.ceil(widestTitle / (widthPx * 0.35d));
            }
            legendBox.setKeySpacing((int) ChartConstants.inchesToPixels(0.04, chartOptions.dpi),
                    (int) ChartConstants.inchesToPixels(0.09375, chartOptions.dpi) * wrapMultiplier);
        }

        if (lgdFontPath != null)
            legendBox.setFontStyle(lgdFontPath); // using full path
        else
            legendBox.setFontStyle(lgdTypeface); // using font name
        // The font size is scaled from points at 96 dpi to the output dpi.
        legendBox.setFontSize((int) (lgdFontSzPt * getScale()));

        legendBox.setKeyBorder(-16777216); // border around the legend key

        legendBox.setBackground(-16777216, -16777216); // border around the legend
        legendBox.setMargin(marLPx, marRPx, marTPx, marTPx); //left, right, top, bottom
        legendBox.setFontColor(fontColor);
        if ("r".equals(legendSettings.getPosition()) || "l".equals(legendSettings.getPosition()))
            legendBox.setMaxWidth((int) (widthPx * 0.35)); // wrap text

        // A horizontal legend whose single-line width exceeds the box uses -2 columns, and
        // otherwise 0 (automatic), as ChartDirector's setCols interprets them.
        if (!isVert && !"OVERRIDDEN".equals(legendSettings.getPosition())) {
            // choose the column layout based on the widest title
            BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            Font font1 = findLegendFont(lgdTypeface, lgdFontSzPt);
            FontMetrics m1 = img.getGraphics().getFontMetrics(font1);
            double widestTitle = measureWidestTitle(titles, m1, titles.length, 1);
            if (widestTitle > legendBox.getWidth())
                legendBox.setCols(-2);
            else
                legendBox.setCols(0);
        }
    }
    /**
     * Keys are 6 pt high. If any graph is a line graph they are three times as wide, 18 pt, so the
     * line sample is visible.
     */
    private void configureLegendKeys(LegendBox legendBox) {
        legendBox.setLineStyleKey();
        int keySzPt = 6;

        int w = keySzPt;
        for (IGraphDataSet graph : dataSet.graphs()) {
            if ("line".equals(graph.getGraphBaseType())) {
                w = w * 3;
                break;
            }
        }

        // width, height
        legendBox.setKeySize(ChartConstants.pointsToPixels(w, chartOptions.dpi),
                ChartConstants.pointsToPixels(keySzPt, chartOptions.dpi));
    }
    /**
     * Get the requested font object or default font object if none found.
     */
    private Font findLegendFont(String lgdTypeface, double lgdFontSz) {
        // formatting
        if (logger.isDebugEnabled())
            logger.debug("Legend find font " + lgdTypeface + ":" + lgdFontSz);

        Font font = null;
        for (Font allFont : allFonts) {
            if (lgdTypeface.equals(allFont.getFontName())) {
                font = allFont;
                break;
            }
        }
        if (font == null)
            font = new Font(lgdTypeface, Font.PLAIN, (int) lgdFontSz);

        font = font.deriveFont((float) (lgdFontSz * getScale()));

        if (logger.isDebugEnabled())
            logger.debug("Legend found font " + font);

        return font;
    }

    /**
     * Figure out the maximum width of the titles given a certain wrapping of the lines.
     *
     * @param titles      flat list of text label strings
     */
    private double measureWidestTitle(String[] titles, FontMetrics fontMetrics, int rows, int cols) {
        double widest = 0;
        for (int i = 0; i < rows; i++) {
            int offset = i * cols;
            if (offset <= titles.length) {
                // get string corresponding to the line
                String text = String.join(" ",
                        Arrays.copyOfRange(titles, offset, Math.min(offset + cols, titles.length)));
                // measure the pixel width plus room for one key per column
                double length = fontMetrics.stringWidth(text) + ChartConstants.pointsToPixels(fontMetrics.getFont().getSize(),
                        chartOptions.dpi) * cols;
                if (length > widest)
                    widest = length;
            }
        }
        return widest;
    }

    /**
     * Computes the margins around the legend and the size of the drawn keys.
     * Position and size of the legend are already set.
     *
     * @param legendBox The CD legend.
     * @param legendData   Legend data (position, overrides)
     * @param titles       The legend captions.
     * @param font         The Java font object for the text.
     * @param isVert       Whether the legend is laid out vertically.
     * @param lgdFontSzPx  Size of the font for the legend text in pixels.
     * @return The left, right and top margins in pixels (-1 means unchanged).
     */
    private double[] computeLegendMargins(LegendBox legendBox,
                                          LegendSettings legendData,
                                          String[] titles,
                                          Font font,
                                          boolean isVert,
                                          double lgdFontSzPx) {
        double marR, marT, marL;
        marT = -1; // means unchanged
        Dimension  sizewh = legendData.getLayoutOverrides().getDimensionsForShapeSize(baseChart.getWidth(),
                baseChart.getHeight());

        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics m1 = img.getGraphics().getFontMetrics(font);
        int cols, rows;
        int dpi = chartOptions.dpi;

        // number of rows and columns
        cols = isVert ? 1 : titles.length;
        rows = isVert ? titles.length : 1;
        if (!isVert) {
            // wrap vertically until it fits the width
            // never go below 1 column
            while (cols > 1 && measureWidestTitle(titles, m1, rows, cols) > sizewh.width) {
                rows *= 2;
                cols = (int) (cols / 2d + 0.5);
            }
        }
        if (rows > titles.length)
            rows = titles.length;
        if (cols > titles.length)
            cols = titles.length;

        if (isVert) {
            // drawn keys are (font height)x(font height)
            legendBox.setKeySize(font.getSize());

            // whitespace around keys
            double emptySpace = sizewh.height - (font.getSize() * rows);

            // The leftover height is split into a gap above and below each row; for example, a 100
            // px box, 4 rows and a 10 px font give (100-40)/4/2 = 7.5 px.
            double spacing = emptySpace / rows / 2d;
            marT = (int) spacing;
            marL = 0;
            marR = 0;

            legendBox.setKeySpacing((int) spacing, (int) spacing);
        } else {
            legendBox.setCols(cols);

            // spread the remaining width evenly between the columns
            legendBox.setHeight(rows * font.getSize());
            double emptySpace = sizewh.width - measureWidestTitle(titles, m1, rows, cols);

            double spaceBetween = emptySpace / cols;
            double hspacing = spaceBetween / 2d;

            double vspacing = sizewh.height - rows * font.getSize();
            if (rows > 0)
                vspacing = vspacing / rows / 2d;
            marT = (int) vspacing; // means vertical alignment adjustment
            // The left margin adds half a key allowance, and the right margin is a full key less
            // than the left, so the content shifts to make room for the key glyphs.
            marL = hspacing + ChartConstants.pointsToPixels(font.getSize(), dpi) / 2;
            marR = marL - ChartConstants.pointsToPixels(font.getSize(), dpi);

            legendBox.setKeySpacing((int) hspacing, (int) vspacing);
        }

        return new double[] { marL, marR, marT };
    }

    /**
     * Figures out the font name to use based on the theme fonts referenced through string symbols.
     * <p/>
     * Font type of +mn-lt corresponds to minor latin font, +mj-lt to major latin, etc.
     *
     * @param fontname if starting with + this requires decoding, otherwise the same string is returned
     * @return name to use
     */
    public static String resolveFontName(Theme theme, Locale locale, String fontname) {
        // Null, empty, and names without a leading '+' pass through unchanged. A '+' code that is
        // not recognised is also returned as given.
        if (StringUtils.isNullOrEmpty(fontname) || fontname.charAt(0) != '+')
            return fontname;
        if (fontname.equals("+mn-lt"))
            return theme.getMinorFont("minorAscii", locale);
        if (fontname.equals("+mn-cs")) {
            DebugException2.breakIfDebug();
            return theme.getMinorFont("minorBidi", locale);
        }
        if (fontname.equals("+mn-ea")) {
            DebugException2.breakIfDebug();
            return theme.getMinorFont("minorEastAsia", locale);
        }
        if (fontname.equals("+mj-lt")) {
            DebugException2.breakIfDebug();
            return theme.getMajorFont("majorAscii", locale);
        }
        if (fontname.equals("+mj-cs")) {
            DebugException2.breakIfDebug();
            return theme.getMajorFont("majorBidi", locale);
        }
        if (fontname.equals("+mj-ea")) {
            DebugException2.breakIfDebug();
            return theme.getMajorFont("majorEastAsia", locale);
        }
        DebugException2.breakIfDebug();
        return fontname;
    }

    /**
     * Uses <code>legendSettings</code> and <code>layoutOverrides</code> to correctly position the legend object.
     */
    private void positionLegend() {
        // An explicit layout override from the chartml wins. Otherwise the position is derived
        // from the side and the title. A (-1, -1) result leaves the legend where layoutLegend put
        // it.
        String legendPos = getLegendSettings().getPosition();
        LegendBox legend = baseChart.getLegend();
        LayoutOverrides override = chartmlDoc.getLegend().getLayoutOverrides();
        Point position;
        if (override != null) {
            position = override.getPositionForShapeSize(widthPx, heightPx);
        } else {
            position = computeLegendPosition(legendPos, legend);
        }
        // Only position coordinates of -1 mean "leave unchanged".
        if (position.x != -1 && position.y != -1 && position != null) {
            legend.setPos(position.x, position.y);
        }
    }


    /**
     * Shift legend over to completely accommodate the title.
     *
     * @param legendPos Side the legend should be placed on ("r", "l", "t").
     * @param legend   The CD legend object.
     * @return The new legend position, or (-1, -1) to leave it unchanged.
     */
    private Point computeLegendPosition(String legendPos, LegendBox legend) {
        // Only "r", "l" and "t" are adjusted. For other sides, "b" and "tr", the result stays (-1,
        // -1).
        Point position = new Point(-1, -1);
        if ("r".equals(legendPos) || "l".equals(legendPos) || "t".equals(legendPos)) {
            int legendTopYPx = legend.getTopY();
            int legendHeightPx = legend.getHeight();
            if ("r".equals(legendPos) || "l".equals(legendPos)) {
                // reduce top by half so the legend is centered
                legendTopYPx = Math.max(legendTopYPx - (int) (legendHeightPx / 2d), 0);
            }
            // offset for the title
            if (hasTitle() && !getTitleState().isOverlay()) {
                TextBox titleBox = getTitleState().getTitleBox();
                if ("t".equals(legendPos))
                    legendTopYPx += titleBox.getTopY() + titleBox.getHeight(); // shift legend below title
                else
                    legendTopYPx += titleBox.getHeight(); // keep it in line
            }
            position.x = legend.getLeftX();
            position.y = legendTopYPx;
        }
        if ("r".equals(legendPos)) {
            // pin the top right corner of the legend (with some margin)
            legend.setPos(position.x, position.y);
            int width = legend.getWidth();
            int lgdRightMar = (int) (8 * getScale());
            position.x = widthPx - width - lgdRightMar;
            position.y = legend.getTopY();
        }
        return position;
    }

    /**
     * Use the ShapeFill element to add the settings to the legend.
     */
    private void applyLegendShape() {
        if (chartmlDoc.hasLegend()) { //if legend is present
            ShapeProps legendShape = chartmlDoc.getLegend().getShapeProps();
            applyBackground(legendShape, baseChart.getLegend());
        }
    }

    private void applyBackground(ShapeProps shapeProps, Box box) {
        // Gradient fills are computed over the box's actual bounds, so this must run after the box
        // is positioned.
        Rectangle2D.Double rect = wrapper.getBounds(box);
        int backgroundColor = fillColorInArea(shapeProps.getFill(), rect);
        OutlineProps outline = shapeProps.getOutlineProps();
        if (outline != null) {
            int borderColor = fillColorInArea(outline.getFill(), rect);
            int borderPx = (int) ChartConstants.twipsToPixels(outline.getWidthTwips(), getDpi());
            int cdBorder = Chart.flatBorder(borderPx);
            box.setBackground(backgroundColor, borderColor, cdBorder);
        } else {
            box.setBackground(backgroundColor, ChartColor.TRANSPARENT_ARGB);
        }
    }

    /**
     * Attempts to use the element for the chart frame.
     */
    private void applyFrame() {
        // The chartml border colour is hex without '#'; RgbColor parses it with the prefix added.
        int borderColor = new RgbColor("#" + chartmlDoc.getBorderColor()).getColor();
        int borderWidth = (int) ChartConstants.twipsToPixels(chartmlDoc.getBorderWidthTwips(), chartOptions.dpi);
        if (chartmlDoc.hasRoundedCorners())
            baseChart.setRoundedFrame(0xFF000000, 45); // equal rounding on all corners, in pixels
        if (!chartmlDoc.hasNoBorder())
            // border width in pixels, border colour in argb
            baseChart.setThickFrame(borderWidth, borderColor);
    }

    /**
     * Configures the title to a borderless box at the top of the chart.
     */
    public void configureTitle(String cdml) {
        titleState = new TitleState();
        titleState.setText(cdml);
        ChartTitle ccTitle = chartmlDoc.getTitle();
        // Overlay is true for "on", "1" or "true"; any other value, including null, means false.
        titleState.setOverlay("on".equals(ccTitle.getOverlay()) ||
                "1".equals(ccTitle.getOverlay()) || "true".equals(ccTitle.getOverlay()));
        Double xFrac = null;
        Double yFrac = null;

        titleState.setManualLayout(ccTitle.hasManualLayout());
        if (ccTitle.hasManualLayout()) {
            Double[] emml = ccTitle.getManualLayout();
            xFrac = emml[0];
            yFrac = emml[1];
            // Manual layout fractions are applied to the specified size without the extra size;
            // for example, 0.1 of 800 px places the title at x = 80.
            double tx = getChartWidthPx() * xFrac; // in pixels
            double ty = getChartHeightPx() * yFrac; // in pixels
            titleState.setTitleBox(baseChart.addTitle2(Chart.TopLeft, cdml));
            titleState.getTitleBox().setPos((int) tx, (int) ty);
        } else {
            titleState.setTitleBox(baseChart.addTitle(titleState.getText()));
            // A title without a manual layout sits 0.13 inch from the top, about 12 px at 96 dpi.
            titleState.getTitleBox().setPos(0, (int) ChartConstants.inchesToPixels(0.13, chartOptions.dpi));
        }
        titleState.getTitleBox().setMargin(0);

        TextRunProperties runProps = ccTitle.getRunProperties();
        if (runProps != null) {
            if (runProps.getFill() != null) {
                BaseFill titleFill = runProps.getFill();
                titleState.getTitleBox().setFontColor(fillColor(titleFill));
            }
        }
    }
    private int fillColor(BaseFill fill) {
        return (int) driver.getFillFactory().createFill(fill);
    }

    private int fillColorInArea(BaseFill fill, Rectangle2D.Double fillCalcArea) {
        return (int) driver.getFillFactory().createFill(fill, fillCalcArea);
    }

    /** @api Used by DriverClasses to access the Chartml settings.*/
    public ChartElement getChartmlDoc() {
        return chartmlDoc;
    }

    /** @api Used by DriverClasses to access to the data being renderered.  */
    public IChartDataSet getDataSet() {
        return dataSet;
    }

    public int getDpi() {
        return chartOptions.dpi;
    }

    /**
     * @return The scaling to apply to scalable measurements [screen resolution 96 DPI = 1 px...].
     */
    protected double getScale() {
        // Measurements are written for 96 dpi, so 192 dpi gives a scale of 2.
        return chartOptions.dpi / 96.0;
    }

    /** @api Used by DriverClasses */
    public ChartTextFormatter getStyleResolver() {
        // A new formatter is created on every call, and it requires the driver to exist.
        return new ChartTextFormatter(driver.getFillFactory(), getScale());
    }

    /**
     * Returns the specified chart width in pixels.
     *
     * @return the specified chart width in pixels
     */
    public int getChartWidthPx() {
        // This excludes chartmlDoc's extra size, unlike widthPx.
        return (int) ChartConstants.twipsToPixels(chartOptions.widthTwips, chartOptions.dpi);
    }

    /**
     * @return The specified chart height in pixels.
     */
    public int getChartHeightPx() {
        return (int) ChartConstants.twipsToPixels(chartOptions.heightTwips, chartOptions.dpi);
    }

    /**
     * @return True if the chart has a legend.
     */
    public boolean hasLegend() {
        return legendSettings != null;
    }

    /**
     * @return Settings set up for the legend, provided a legend exists.
     */
    public LegendSettings getLegendSettings() {
        return legendSettings;
    }

    /**
     * @return True if the chart has a title.
     */
    public boolean hasTitle() {
        return titleState != null;
    }

    /**
     * @return Holds overall chart title and manual layout.
     */
    public TitleState getTitleState() {
        return titleState;
    }

    /**
     * @return The layout information of the chart.
     */
    public AxisScaleList getLayoutInfo() {
        return layoutInfo;
    }

    /**
     * @return the docHeader
     * @see DocHeader for details.
     */
    public DocHeader getDocHeader() {
        return docHeader;
    }

    /** @return The color of the chart background [ARGB alpha-red-green-blue)]. */
    protected int getBackgroundColor() {
        if (chartmlDoc.hasBackgroundColor()) {
            // parse the hex color
            return Integer.parseInt(chartmlDoc.getBackgroundColorHex(), 16);
        }
        ShapeProps chartProps = chartmlDoc.getShapeProps();
        if (chartProps != null) {
            if (chartProps.getFill() != null) {
                BaseFill bgFill = chartProps.getFill();
                return (int) driver.getFillFactory().createFill(bgFill);
            }
        }
        // With no explicit colour and no fill, the background is white.
        return RgbColor.WHITE_ALT.getColor();
    }

    /** @return the driver for the chart. */
    public CDChartDriver getDriver() {
        return driver;
    }

    /**
     * Holder for data related to the legend.
     */
    public static class LegendSettings {

        private String position;
        private boolean overlay;
        private LayoutOverrides layoutOverrides;

        /**
         * @return On what side the legend should be drawn: r, l, t, b, tr or OVERRIDDEN.
         */
        public String getPosition() {
            return position;
        }

        public void setPosition(String legendPos) {
            this.position = legendPos;
        }

        /**
         * @return Whether to overlay the legend over the chart plot.
         */
        public boolean isOverlay() {
            return overlay;
        }

        public void setOverlay(boolean overlayFlag) {
            this.overlay = overlayFlag;
        }

        public LayoutOverrides getLayoutOverrides() {
            return layoutOverrides;
        }

        public void setLayoutOverrides(LayoutOverrides layoutOverrides) {
            this.layoutOverrides = layoutOverrides;
        }
    }

    /**
     * Holder for chart title related data.
     */
    public static class TitleState {

        private String text;
        private boolean overlay = false;
        private boolean manualLayout;
        private TextBox titleBox = null;

        public boolean isOverlay() {
            return overlay;
        }

        public void setOverlay(boolean titleOverlay) {
            this.overlay = titleOverlay;
        }

        public boolean isManualLayout() {
            return manualLayout;
        }

        public void setManualLayout(boolean edgeModeManualLayout) {
            this.manualLayout = edgeModeManualLayout;
        }

        public TextBox getTitleBox() {
            return titleBox;
        }

        public void setTitleBox(TextBox titleBox) {
            this.titleBox = titleBox;
        }

        public String getText() {
            return text;
        }

        public void setText(String cdml) {
            this.text = cdml;
        }
    }
}
