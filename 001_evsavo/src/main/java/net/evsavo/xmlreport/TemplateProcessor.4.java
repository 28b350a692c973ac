package net.evsavo.xmlreport;

import com.itextpdf.text.BadElementException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.evsavo.chart.ChartBuilder;
import net.evsavo.chart.ChartMLBase;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartML;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.chartml.chartpart.ChartTitles;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.drawing.PictureType;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.DrawingMLGraphics;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.Pair;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.xsnv.ElementStateStack;
import net.evsavo.xmlreport.xsnv.TagState;

/**
 * Wrapper around the Document and the different types of Body and Header.
 *
 * @see net.evsavo.document.DocBody
 * @see net.evsavo.document.DocHeader
 * @see net.evsavo.document.Document
 */
public class TemplateProcessor implements ProcessContext {

    /**
     * logger.
     */
    private static final ClassLogger LOG = ClassLogger.getLogger(TemplateProcessor.class);

    private ProcessReportAPI procApi;

    private ChartModel chartModel = new ChartModel();

    // figuring out when to apply the list index to a ListParagraphPr
    private int lastTagLevel = -1;
    private ListIndexProperty listIndex = null;
    private int lastRowIndex = -1;

    private ErrorHandler errorHandler = new ErrorHandler();

    private int depth;

    /** current data to apply to formulas. */
    public DataContext dataContext;

    private ProcessReport report;

    private ProcessReport.PhoneHomeStats phoneHomeStats;

    private Locale locale;

    private DocHeader header;

    private DocBody body;

    private DocumentPosition docPosition = new DocumentPosition();

    public List<List<ImportInfo>> importStack = new ArrayList<>();

    /** stack to handle the run tags. */
    public ElementStateStack runStack = new ElementStateStack();

    private boolean finalFlag;

    private static class VerticalMerge {
        ElementCell cell;
        int rowIndex;

        public VerticalMerge(ElementCell cell, int rowIndex) {
            this.cell = cell;
            this.rowIndex = rowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        public void release() {
            if(cell != null) {
                // Releasing a merge whose count is below 2 clears the merge mark, since a merge
                // that covers only one cell has nothing to join. The cell reference is dropped in
                // every case.
                if(cell.getVMergeCount() < 2) {
                    cell.clearVMerge();
                }
            }
            cell = null;
        }

    }

    public enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY
    }

    private Element processEmbedded(ElementObject elemObject) throws  DataSourceException, TagException, InvalidImportException, TableForEachExpansionHandlerException {
        DocHeader.EmbedData pair = header.getEmbedData(elemObject.getEmbedName());
        if (pair != null && pair.getData() != null) {
            // any tags in the embedded object are processed and the result is embedded in its place.
            ProcessReport procEmbed;
            try {

                if (elemObject.isXlsx())
                    procEmbed = new ProcessXlsx(new ByteArrayInputStream(pair.getData()));
                else if (elemObject.isPptx())
                    procEmbed = new ProcessPptx(new ByteArrayInputStream(pair.getData()));
                else if (elemObject.isDocx())
                    procEmbed = new ProcessDocx(new ByteArrayInputStream(pair.getData()));
                else {
                    if (LOG.isDebugEnabled())
                        LOG.debug("Don't know how to process embedded objects of type " + elemObject.getTypeName());
                    // Unsupported embedded types are returned as the same element, with no new
                    // embed entry.
                    return elemObject;
                }

            } catch (SetupException e) {
                throw new DataSourceException("Error opening embedded object " + pair.getName(), e, 0);
            }
            try {
                // The embedded report must be set up before its template is built into a Document
                // and before docToken is replaced with the result.
                procEmbed.processSetup(16384);
                Document doc = buildEmbeddedDocument(this, null, procEmbed.docToken, procEmbed, null, null, phoneHomeStats, errorHandler);
                // The processed copy replaces the original when the embedded document has tags, or
                // when the embedded-processing mode is neither 2 nor 4. Otherwise the original
                // bytes are re-added unchanged below.
                if (doc.getStatistics().hasTags() || (procApi.getModeProcessEmbedded() != 2 && procApi.getModeProcessEmbedded() != 4)) {
                    procEmbed.docToken = doc;
                    procEmbed.processComplete();
                    // convert back into a byte array.
                    byte[] result = ((ByteArrayOutputStream) procEmbed.getReport()).toByteArray();

                    int imageIndex = -1;
                    // Mode 4 keeps the processed bytes but skips rendering a preview image. In
                    // that case imageIndex stays -1 and no image is attached.
                    if (procApi.getModeProcessEmbedded() != 4) {
                        int dpi = DrawingMLGraphics.getDPI();
                        ProcessImage procImg = new ProcessImage(new ByteArrayInputStream(result), 1, dpi);
                        // Only the first page is rendered. get(0) relies on this setting returning
                        // at least one page.
                        procImg.setRenderPages("0");
                        procImg.setRenderExtent(7);
                        procImg.processSetup();
                        procImg.processComplete();
                        // The rendered page is decoded and re-encoded at the drawing DPI before
                        // being added as a header image.
                        BufferedImage theImage = ImageHandler.bitmapToImage((byte[]) procImg.getPages().get(0), 1);

                        byte[] imgBytes = ImageHandler.imageToBitmap(theImage, dpi, 1);
                        imageIndex = header.addImage(null, 1, imgBytes, false);
                    }

                    // now we have the result, but its in a byte array, so need to add it to the header and  create an object
                    int index = header.addEmbedData(pair.getName(), result, pair.getContentType());
                    ElementObject ret = new ElementObject(elemObject);
                    ret.setEmbedIndex(index);
                    // attach the rendered image of it, if one was created.
                    if (imageIndex != -1)
                        ret.setImageIndex(imageIndex);
                    return ret;
                }
            }   catch (AlreadyProcessedException|TemplateParseException|IOException|OutputLimitationException|SetupException e) {
                throw new DataSourceException("Error parsing embedded object " + pair.getName(), e, 0);
            }
            // This is reached only when the processed result was not used. The original data is
            // still copied into this header, because embed indexes are per header.
            int index = header.addEmbedData(pair.getName(), pair.getData(), pair.getContentType());
            ElementObject ret = new ElementObject(elemObject);
            ret.setEmbedIndex(index);
            return ret;
        }
        return elemObject;
    }

    /**
     * If any parapr has list index, apply it.
     *
     */
    private void applyParaListIndex(ElementPara elem)
            throws DataSourceException {
        if (! elem.getParaProps().isListParagraph())
            return;
        TagState cur = runStack.getTagState();
        ListIndexProperty listIndexT = runStack.current().getPara().getParaProps().getListIndex();
        // A list paragraph inside a forEach iteration gets a new list index only when its template
        // list is a list start and not fixed. This makes each iteration number its own list.
        if (cur != null && cur.isList() && isInForEachIteration(listIndexT)) {
            // Remembering the template list index lets later paragraphs of the same list, outside
            // a new iteration, reuse the replacement index.
            lastRowIndex = listIndexT.getIndex();
            // if para layout is a list start (first paragraph is list 9) and they used @list then use
            // that list instead (say behave as if list 9 isn't set).
            if (listIndexT != null && !listIndexT.isFixed() && header.getListDefinition(listIndexT.getIndex()).isListStart()) {
                int index = cur.nextListIndex(header, listIndexT.getIndex());
                // clone current ListIndex so subsequent items don't get its index.
                ListIndexProperty listIndexNew = new ListIndexProperty(index);
                runStack.current().getPara().getParaProps().setListIndex(listIndexNew);
                listIndex = listIndexNew;
            }
        } else {
            // A paragraph whose template list matches the last remapped list is given the same
            // replacement index, so it keeps counting in that list.
            if (lastRowIndex != -1 && listIndex != null && lastRowIndex == listIndexT.getIndex()) {
                // reapply the same index to the ListParagraphProperty
                runStack.current().getPara().getParaProps().setListIndex(listIndex);
            }
        }

    }

    /**
     * Return true if a foreach iteration on the tag stack starts the list anew.
     *
     * @param listIndex
     * @return
     *      True for a new iteration or a different list index, false otherwise.
     *
     * @throws DataSourceException
     */
    private boolean isInForEachIteration(ListIndexProperty listIndex) throws DataSourceException {
        for (DataSourceNode dsn : dataContext.getNodes()) {
            if (dsn.getIterator() != null) {
                for (int i=docPosition.getTagStack().length-1; i >=0; i--) {
                    if (docPosition.getTagStack()[i].getTag() instanceof ForEachTag) {
                        ForEachTag tag = (ForEachTag) docPosition.getTagStack()[i].getTag();
                        // This is true only when the iterator belongs to a forEach on the tag
                        // stack, and either no level has been recorded yet, the iteration index
                        // has changed, or the list differs from the last one. Otherwise repeated
                        // paragraphs of one iteration would restart the list.
                        if (dsn.getIterator().getTag() == tag
                                && (lastTagLevel == -1 || lastTagLevel != dsn.getIterator().getIndex() || listIndex.getIndex() != lastRowIndex)) {
                            // The recorded level always comes from the first data node's iterator,
                            // even when a different node matched.
                            lastTagLevel = dataContext.getNodes()[0].getIterator().getIndex();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * If the <code>row<code/> is a row to be hidden, do so now.
     *
     * @param row     ElementRow to either process or not.
     */
    private void hideRowIfEmpty(ElementRow row) {
        // finalFlag records that some row was hidden, so removeHiddenRows only walks the table
        // when there is something to drop.
        if (row == null || !row.shouldHide(true))
            return;
        row.hide();
        finalFlag = true;
    }

    /**
     * Remove row marked for hiding from the table.<br/>
     * This will prevent pagination from copying out rows at the <br/>
     * top of the page crushing the content.
     */
    private void removeHiddenRows(ElementTable tbl) {
        // Removal happens through the iterator so the row list can be changed during the walk.
        // updateRows is then called to bring the table's row data back in line.
        if (finalFlag == false || tbl == null)
            return;
        Iterator iterRow = tbl.rowIterator();
        while (iterRow.hasNext()) {
            ElementRow rw = (ElementRow) iterRow.next();
            if (rw.isHidden())
                iterRow.remove();
        }
        tbl.updateRows();
        // The flag is reset after one table is cleaned, so the next table is only walked if more
        // rows are hidden.
        finalFlag = false;
        return;
    }

    /**
     * Close out the pending text.
     */
    private void flushPendingText() {
        StringBuilder sb = runStack.current().getPendingText();
        // Empty or null pending text adds no element, and the buffer is cleared only after it has
        // been added.
        if (sb != null && sb.length() > 0) {
            body.add(new ElementText(sb));
            runStack.current().clearPendingText();
        }
    }

    /**
     * Replace the chart with an image and process it.
     *
     * @param iterator
     * @param ct        ChartTag containing current chart
     * @return iterator to use, may be new.
     * @throws java.io.IOException
     * @throws TemplateParseException
     * @throws net.evsavo.env.OutputLimitationException
     * @throws InvalidImportException
     * @throws IllegalArgumentException
     * @throws DataSourceException
     */
    private DocIterator processChart(DocIterator iterator, ChartTag ct,
                                     ElementChart elemChart)
            throws TagException, java.io.IOException, DataSourceException, TemplateParseException,
            net.evsavo.env.xml.TinyException, OutputLimitationException, IllegalArgumentException, InvalidImportException, TableForEachExpansionHandlerException {
        if (elemChart == null)
            throw new IllegalArgumentException("Chart element cannot be null");
        // The data element for the tag is created before reading chart data, so the data context
        // nodes reflect this tag.
        createDataElement((BaseTag) ct, (String) null);
        phoneHomeStats.incrementCharts();
        IChartDataSet data = getChartData(ct);
        // When the output has the same Open XML format, the chart stays a native chart carrying
        // its data. Otherwise it goes through the rendering path.
        if (this.report.isSameOpenXml()) {
            return processChartSameOpenXml(elemChart, data, iterator);
        } else {
            return processChartRendered(elemChart, ct, data, iterator);
        }
    }

    private IChartDataSet getChartData(ChartTag ct) throws DataSourceException {
        IChartDataSet ret = dataContext.getDataSource(ct.getDatasource()).getData(ct, dataContext.getNodes(), locale);
        // Titles are evaluated with the same data source, nodes and locale as the data itself.
        ret.setTitles(new ChartTitles(dataContext.getDataSource(ct.getDatasource()), dataContext.getNodes(), ct, locale));
        return ret;
    }

    /**
     * We are running a chart for the same Open XML format we are processing against.
     * @param iterator Current DocIterator
     * @param data Current Chart Data
     * @return The Current DocIterator
     */
    private DocIterator processChartSameOpenXml(ElementChart elemChart, IChartDataSet data, DocIterator iterator)
            throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException,
            InvalidImportException, TableForEachExpansionHandlerException {
        // A copy is modified and registered with the chart model, so the template element stays
        // unchanged for later iterations.
        elemChart = elemChart.copy(1, 0);
        elemChart.setData(data);
        chartModel.add(elemChart);
        return processElement(iterator, elemChart, true);
    }

    /**
     * We are running a chart under a rendered Open XML format. We aim to convert the chartml to chartml for the DWCI
     * and insert it as an image on current layout.
     * @param iterator Current DocIterator
     * @param data Current Chart Data
     * @return The Current DocIterator
     */
    private DocIterator processChartRendered(ElementChart elemChart, ChartTag ct, IChartDataSet data, DocIterator iterator)
            throws TableForEachExpansionHandlerException, TagException, IOException, DataSourceException,
            TemplateParseException, OutputLimitationException, InvalidImportException {
        Pair<Integer, Integer> dim = getChartSize(elemChart);
        // The ChartML is built before the limit check because the picture path below needs it; a
        // failure here becomes a RuntimeException rather than the fallback taken for later errors.
        ChartML inChart = buildChartML(ct, data, dim.first.intValue(), dim.second.intValue());

        elemChart = elemChart.copy(1, 0);
        try {
            // When the data exceeds the limits, the chart is kept as chart XML populated with the
            // data, and the method returns without drawing a picture. Within the limits, control
            // falls through to the picture rendering below.
            boolean okToDoChart = isChartWithinLimits(ct, data);
            if (!okToDoChart) {
                String xmlPopulated = ChartBuilder.populateChartXml(elemChart.getChartXml(), (ChartTag) elemChart.getTag(), data, header.getTheme());
                elemChart.setPopulatedXml(xmlPopulated);

                String xml = ChartBuilder.normalizeChartXml(elemChart.getStyleXml(), null);
                elemChart.setStyleXml(xml);
                elemChart.setGenerated(true);
                elemChart.setData(data);
                return processElement(iterator, elemChart, true);
            }
        } catch (TinyException | BadElementException error) {
            // fall back to rendering the chart as a picture
            DebugSupport.breakPoint();
            LOG.debug("processChart", error);
            elemChart.setPopulatedXml(null);
        } catch (TableForEachExpansionHandlerException e) {
            throw new RuntimeException(e);
        }

        // The finally block closes the data set after either the picture is built or an exception
        // is thrown. The early return above exits before this try, so that path does not close it
        // here.
        try {
            ChartProvider chartRenderer = report.getChartProvider();
            if (chartRenderer == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
            int renderType = report.getChartRenderType();
            ElementPict elem = new ElementPict(header, chartRenderer.buildChart(inChart, data, dim.first.intValue(), dim.second.intValue(),
                    locale, header.getDefaultFont(), renderType, header).getData(), ct, renderType);
            elem.setSize(new DrawingSize(dim.first, dim.second));
            // Anchored pictures use a fixed picture type and shape id 1. Otherwise the picture
            // keeps the chart's shape id so the replacement takes the chart's place.
            if (header.isPictureAnchored()) {
                elem.pictureType = new PictureType((byte) 110);
                elem.setShapeId(1L);
            } else
                elem.setShapeId(elemChart == null ? 0L : elemChart.getShapeId());
            elem.setGenerated(true);
            return processElement(iterator, elem, true);

        } finally {
             data.close();
        }
    }

    /**
     * The width and height of the chart.
     */
    private Pair<Integer, Integer> getChartSize(ElementChart chart) {
        return new Pair<>(chart.getExtent().getWidth(), chart.getExtent().getHeight());
    }

    /**
     * Build the ChartML for the chart tag at the given size.
     *
     * @param ct tag to process
     * @param data data that fulfills the tag.
     * @param chartWidth chart width
     * @param chartHeight chart height
     * @return new chartml.
     * @throws IOException
     * @throws DataSourceException
     */
    private ChartML buildChartML(ChartTag ct, IChartDataSet data, int chartWidth, int chartHeight)
            throws IOException, DataSourceException {
        try {
            // Width and height are set before applyChartML so the data is applied to a chart of
            // the final size.
            ChartML inChart = ChartBuilder.createChartML(ct, data, header.getTheme());
            ((ChartMLBase)inChart).setWidth(chartWidth);
            ((ChartMLBase)inChart).setHeight(chartHeight);
            data.applyChartML(inChart, header);
            return inChart;
        } catch (TinyException | BadElementException | TagException error) {
            throw new RuntimeException("Error processing ChartML for classic chart tag: " + ct.safeToText());
        }
    }

    /**
     * Is this chart too big for the embedded chart renderer?
     * @param chartTag The chart tag that this chart data is for
     * @param data The chart data to test against the chart tag
     * @return True if this chart will fit inside the embedded chart renderer's constraints
     */
    private boolean isChartWithinLimits(ChartTag chartTag, IChartDataSet data) {
        // Limits are a maximum of 255 graphs, at most 4000 points per 3D graph or 32000 per other
        // graph, and 256000 points in total. For example, three 2D graphs of 30000 points pass
        // each per-graph check, but the running total reaches 90000, which is still under 256000.
        boolean okToDoChart = true;
        // no more than 255 graphs
        if (data.graphs().size() > 255) {
            DebugSupport.breakPoint();
            okToDoChart = false;
        } else {
            // and in total no more than 256000 datapoints
            int dataPointsProcessed = 0;
            for (int i = 0; i < data.graphs().size(); ++i) {
                // 3D graphs allow at most 4000 points, others 32000.
                boolean is3D = chartTag.is3D(i);
                int dataPointsInSeries = 0;
                for (Object series : ((IGraphDataSet) data.graphs().get(i)).getSeries()) {
                    dataPointsInSeries += ((IChartSeries) series).getPlotPoints().length;
                }
                // One graph over its own limit ends the check at once, without counting the
                // remaining graphs.
                if ((is3D && dataPointsInSeries > 4000) || (!is3D && dataPointsInSeries > 32000)) {
                    okToDoChart = false;
                    return okToDoChart;
                }
                dataPointsProcessed += dataPointsInSeries;
                if (dataPointsProcessed > 256000) {
                    okToDoChart = false;
                    return okToDoChart;
                }
            }
        }
        return okToDoChart;
    }
}
