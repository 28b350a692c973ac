package net.evsavo.chart.chartml;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.standard.ChartDataLoader;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.convert.ImageLoader;
import net.evsavo.util.FileUtils2;
import net.evsavo.xmlreport.ProcessReport;

/**
 * The output builders' part for charts: renders a chart as a picture for the outputs that draw
 * charts, and prepares the chart parts of the Office outputs that write charts as charts.
 */
public class ChartPictBuilder {

    private final ProcessReport report;
    private final Document document;

    public ChartPictBuilder(ProcessReport report, Document document) {
        this.report = report;
        this.document = document;
    }

    /**
     * Renders the chart with the report's chart provider into a picture of the chart's size.
     *
     * @param chart the chart
     * @param x     horizontal offset of the picture (twips)
     * @param y     vertical offset of the picture (twips)
     * @return the picture
     */
    public ElementPict createPict(ElementChartBase chart, int x, int y)
            throws DataSourceException, TemplateParseException, IOException, TinyException {
        ChartProvider provider = report.getChartProvider();
        if (provider == null)
            throw new TemplateParseException("ChartProvider is not loaded. Check for mismatched assembly versions.", 28);

        DocHeader header = document.getHeader();
        // A chart no tag filled draws the values its own XML holds.
        IChartDataSet data = chart.getChartData();
        if (data == null) {
            new ChartDataLoader(report, document).loadChartData(chart, true, false);
            data = chart.getChartData();
        }

        Extent extent = chart.getExtent();
        int width = extent.getWidth();
        int height = extent.getHeight();
        int imageFormat = report.getChartRenderType();
        InputStream image = provider.buildChart(chart, data, width, height, header.getLocale(), header.getTheme(),
                imageFormat, header).getStream();

        ElementPict pict = new ElementPict(header, image, chart.getTag(), imageFormat);
        pict.setExtent(new Extent(width, height));
        pict.setTagged(true);
        return pict;
    }

    /**
     * Gives the chart its part names in the written package (chart{n}.xml and its .rels), the first
     * number from chartCount on that no other chart uses, and points its picture relationships at
     * the pictures as they are written.
     *
     * @param chart           the chart
     * @param chartCount      the number of the chart among the written charts
     * @param usedIds         the chart numbers already taken
     * @param chartEntryNames the chart part names already taken
     */
    public void prepareChart(ElementChartBase chart, int chartCount, List<String> usedIds, List<String> chartEntryNames)
            throws TinyException {
        int number = chartCount;
        while (usedIds.contains(Integer.toString(number)) || chartEntryNames.contains("chart" + number + ".xml"))
            number++;
        String partName = "chart" + number + ".xml";
        usedIds.add(Integer.toString(number));
        chartEntryNames.add(partName);

        chart.setProperty(partName, chart.getChartXml());
        if (chart.getRelsXml() != null)
            chart.setRels(partName + ".rels", chart.getRelsXml());
        chart.updatePictureTargets(document.getHeader());
    }

    /**
     * A chart whose workbook is linked (a file, not a part of the template): reads the workbook so
     * it is written into the package with the chart.
     */
    public void linkChart(ElementChartBase chart) throws IOException, InvalidImportException {
        if (chart.isExcelInZip() || chart.getFileName() == null)
            return;
        byte[] workbook;
        try (InputStream in = ImageLoader.openUrlStream(chart.getFileName())) {
            workbook = FileUtils2.readAllBytes(in);
        } catch (IOException e) {
            throw new InvalidImportException(1, "Could not read the chart's linked workbook " + chart.getFileName(), e);
        }
        chart.setExcelFile(chart.getFileName(), workbook, true);
    }
}
