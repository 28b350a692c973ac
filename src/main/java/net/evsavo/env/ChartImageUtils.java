package net.evsavo.env;

import ChartDirector.Axis;
import ChartDirector.BaseChart;
import ChartDirector.Chart;
import ChartDirector.DrawArea;
import ChartDirector.Layer;
import ChartDirector.ScatterLayer;
import ChartDirector.XYChart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import net.evsavo.chart.ChartColor;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.datetime.DateParser;
import net.evsavo.util.datetime.EvsavoDateTime;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;

/**
 * Holder for chart director functionality.
 */
public class ChartImageUtils {

    /** Log. */
    public static net.evsavo.env.Log log = net.evsavo.env.Log.getLogger(net.evsavo.env.ChartImageUtils.class);

    /**
     * Render a chart to an image and return the results in a stream.
     *
     * @param chart        the chart
     * @param bitmapFormat Type of image format.
     * 	@param targetDpi targeted output DPI of bitmap image
     * @return a stream with the image.
     */
    public static ByteArrayInputStream renderChartBitmap(BaseChart chart, int bitmapFormat, int targetDpi) {
        // A NullPointerException from any rendering branch is rethrown below as a chart error.
        try {
            byte[] chartBytes;
            switch (bitmapFormat) {
                case 10: // SVG
                    try {
                        // makeChart2(5) yields SVG output; the XML prolog and DOCTYPE are stripped
                        // so the markup starts at the svg element.
                        chartBytes = chart.makeChart2(5);
                        String svg = new String(chartBytes, "UTF-8");
                        // If there is no DOCTYPE, indexOf("<!DOCTYPE") is -1, the search starts at
                        // 0, and everything up to the first ">" is removed.
                        int end = svg.indexOf(">", svg.indexOf("<!DOCTYPE"));
                        svg = svg.substring(end + 1).trim();
                        chartBytes = svg.getBytes("UTF-8");
                    }
                    catch (UnsupportedEncodingException e) {
                        throw new EvsavoRuntimeException("Couldn't encode SVG file", e);
                    }
                    break;
                case 11:
                    // This format always renders at 300 dpi regardless of targetDpi.
                    chart.setOutputOptions("dpi=300");
                    chartBytes = chart.makeChart2(7);
                    break;
                default:
                    // Any other format code renders PNG and then rewrites its DPI setting to
                    // targetDpi.
                    chartBytes = chart.makeChart2(0);

                    try {
                        ByteArrayOutputStream resultOutputStream = net.evsavo.util.PngDpiChanger.changeDpi(chartBytes, targetDpi);

                        chartBytes = resultOutputStream.toByteArray();
                    }
                    catch (IOException e) {
                        // On failure the PNG is returned with its original DPI setting, not an
                        // error.
                        log.warn("Could not rescale PNG for chart.", e);
                        // just return what we have.
                        return new ByteArrayInputStream(chartBytes);
                    }
                    break;
            }
            return new ByteArrayInputStream(chartBytes);
        }
        catch (NullPointerException npe) {
            // report it as a chart director error
            throw new EvsavoRuntimeException("Unknown chart director error while creating chart.", npe);
        }
    }

    /**
     * Set the x-axis labels to use the common java library to convert the dates.
     * @param chart the chart to have the x-axis labels set.
     * @param dates the array of dates to convert to labels.
     */
    public static void setXAxisLabels(XYChart chart, EvsavoDateTime[] dates) {
        chart.xAxis().setLabels2(DateParser.toDates(dates));
    }

    /**
     * Set the data in a Layer to use the common java library to convert the dates.
     * @param layer the chart whose data you want to convert to a Date[].
     * @param dates the array of dates to convert.
     */
    public static void setLayerXData(Layer layer, EvsavoDateTime[] dates) {
        layer.setXData(DateParser.toDates(dates));
    }

    /**
     * Set the info for a date based axis.
     * @param axis the axis to be changed.
     * @param startDate Starting date/time of the axis.
     * @param endDate End date/time of the axis.
     * @param majorTickSeconds Interval between major ticks in seconds.
     * @param minorTickSeconds Interval between minor ticks in seconds.
     */
    public static void setAxisDateScale(Axis axis, EvsavoDateTime startDate, EvsavoDateTime endDate, double majorTickSeconds, double minorTickSeconds) {
        // Offsets are ignored, so both ends use their local date and time values.
        axis.setDateScale(startDate.getDateIgnoreOffset(), endDate.getDateIgnoreOffset(), majorTickSeconds, minorTickSeconds);
    }

    /**
     * Converts a time value in seconds to a java date.
     * @param epochSeconds the time in seconds.
     * @return corresponding date.
     */
    public static Date epochSecondsToDate(double epochSeconds) {
        return Chart.NTime(epochSeconds);
    }

    /**
     * Given a image in bytes, this method will resize the image and set it as the data symbol.
     *
     * @param scatterLayer The layer in which the symbol will be placed
     * @param dataSetInd Which data set will you be placing this into
     * @param symbolImageData The byte data for the image
     * @param dpi The target dpi
     * @param dpiScaleFactor The factor the image size is scaled by
     * @throws IOException
     */
    public static void setSymbolImage(ScatterLayer scatterLayer, int dataSetInd, byte[] symbolImageData, int dpi , double dpiScaleFactor) throws IOException {

        BufferedImage img = ImageHandler.bitmapToImage(symbolImageData, 1);

        // RESIZE
        int rszW = (int)(img.getWidth()*dpiScaleFactor);
        int rszH = (int)(img.getHeight()*dpiScaleFactor);

        BufferedImage imgResized = new BufferedImage(rszW,rszH,BufferedImage.TYPE_INT_ARGB);
        Graphics g = imgResized.createGraphics();
        // Drawing into the new ARGB image performs the scaling and keeps transparency.
        g.drawImage(img, 0,0,rszW,rszH,null);
        g.dispose();

        img = imgResized;

        // Back to a byte array.
        symbolImageData = ImageHandler.imageToBitmap(img, dpi, 1);
         ByteArrayInputStream stream = new ByteArrayInputStream(symbolImageData);

        // Symbols are set through a DrawArea, so the resized image is written to PNG bytes and
        // loaded back.
        DrawArea drawArea = new DrawArea();
        drawArea.loadPNG(stream);

        scatterLayer.getDataSet(dataSetInd).setDataSymbol(drawArea);
    }

    /**
     * Creates a pattern color in the chart from the pixels of an image.
     *
     * @param imageInput  the image bytes
     * @param chart  the chart to create the pattern color in
     * @return the pattern color
     * @exception IOException  if the image can't be read
     * @exception ImageReadException  if the image can't be read
     */
    public static int setPatternFromImage(byte[] imageInput, BaseChart chart) throws IOException, ImageReadException {
        BufferedImage image;
        image = Imaging.getBufferedImage(imageInput);
        int[] imageArray = new int[image.getWidth() * image.getHeight()];
        // Here row runs over x and col over y, and the index below stores pixels in row-major
        // order: x + y * width.
        for (int row = 0; row < image.getWidth(); row++ )
        {
            for(int col = 0; col < image.getHeight(); col++) {
                // getRGB is rebuilt as a Color without alpha, so transparency in the source image
                // is lost.
                imageArray[row + col*image.getWidth()] = ChartColor.toArgbInt(new Color(image.getRGB(row, col)));
            }
        }
        // The height argument lets the flat array be read back as rows of width pixels.
        return chart.patternColor(imageArray ,image.getHeight());

    }

}
