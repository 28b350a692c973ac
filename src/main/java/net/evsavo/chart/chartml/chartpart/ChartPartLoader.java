/*
 * Loads the chart part that a picture element of a DOCX, XLSX or PPTX package points to into a
 * chart element, using the package's top folder for the parser type. createChart resolves the
 * picture's relationship id to a part path, then loadChartPart reads the chart XML, marks short
 * line-break separators, records the worksheet name and the XML, and walks the chart's own
 * relationships. An .xlsx target is loaded as the chart's workbook and parsed into a document,
 * images are registered with the parser, and other targets are stored as parts. When the chart has
 * no relationships file and previews are enabled, a tagged chart gets an empty workbook and data
 * set instead.
 */
package net.evsavo.chart.chartml.chartpart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.chartml.ChartNamespaces;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.basic.BasicChartDataSet;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.FormatParser;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.ZipParser;
import net.evsavo.format.docx.DocxParser;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.pptx.PptxParser;
import net.evsavo.format.wordml.WordMlParser;
import net.evsavo.format.xlsx.XlsxParser;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtil;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.AlreadyProcessedException;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessDocx;
import net.evsavo.xmlreport.ProcessPptx;
import net.evsavo.xmlreport.ProcessXlsx;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.SetupException;

import org.apache.commons.io.IOUtils;

public class ChartPartLoader {
    private final static ClassLogger LOG = ClassLogger.getLogger(ChartPartLoader.class);

    /**
     * Start of the generated workbook name in embedEmptyWorkbook, followed by the chart's unique
     * id and .xlsx.
     */
    public static final String PREVIEW_PREFIX = "Evsavo_ChartPreview_";
    public static final String DATA_PREFIX = "Evsavo_ChartData_";

    /**
     * 1 for DOCX, 2 for XLSX, 3 for PPTX; only the value 2 changes behaviour here, selecting the
     * Excel relationship lookup in resolvePartPath.
     */
    private final int parserType;
    /**
     * Top folder of the package parts ("word", "xl" or "ppt"); chart paths, linked parts and
     * images are all built under it.
     */
    private final String basePath;
    private final FormatParser parser;
    private final ReportProperties reportProperties;

    /**
     * The parser must be a DocxParser, XlsxParser or PptxParser, otherwise parserType throws
     * IllegalArgumentException before any other field is set.
     */
    public ChartPartLoader(FormatParser parser) {
        this.parser = parser;
        this.parserType = parserType(parser);
        this.basePath = parserName(parser);
        this.reportProperties = parser.getReportProperties();
    }

    private int parserType(FormatParser parser) {
        if (parser instanceof DocxParser) {
            return 1;
        } else if (parser instanceof XlsxParser) {
            return 2;
        } else if (parser instanceof PptxParser) {
            return 3;
        }
        throw new IllegalArgumentException("Unknown parser: " + parser.getClass().getName());
    }

    private String parserName(FormatParser parser) {
        if (parser instanceof DocxParser) {
            return "word";
        } else if (parser instanceof XlsxParser) {
            return "xl";
        } else if (parser instanceof PptxParser) {
            return "ppt";
        }
        throw new IllegalArgumentException("Unknown parser: " + parser.getClass().getName());
    }

    /**
     * True when the parser's processor is the native processor class matching the parser family;
     * an unmatched parser hits DebugSupport.fail and yields false. In loadChartPart its result
     * feeds copyXlsx and parseXlsx, which are then set to true on the next line.
     */
    public boolean hasNativeProcessor() {
        if (parser instanceof WordMlParser) {
            // in some cases, we need to check if we are in document mode, in which case
            // we won't have a ProcessDocx
            return (parser.getProcessor() instanceof ProcessDocx);
        } else if (parser instanceof XlsxParser) {
            return (parser.getProcessor() instanceof ProcessXlsx);
        } else if (parser instanceof PptxParser) {
            return (parser.getProcessor() instanceof ProcessPptx);
        } else {
            DebugSupport.fail();
            return false;
        }
    }

    /**
     * The chart element is created before the part is read so that loadChartPart can fill it in
     * and return the same object.
     */
    public ElementChartBase createChart(ElementPict pictOn, FormatParser.Attributes attrs) throws TemplateParseException {
        ElementChartBase elementChart = createChartBase(pictOn);

        String relId = attrs.get("r:id");
        String chartPartPath = resolvePartPath(relId);
        return loadChartPart(chartPartPath, elementChart);
    }

    /**
     * A chart tag gives a tagged ElementChart whose tag is cut down to its object attributes and
     * whose alt text comes from chart-alt-text; without a tag the chart is kept as an
     * ElementChartNative.
     */
    private ElementChartBase createChartBase(ElementPict pict) {
        ElementChartBase chart;

        ChartTag tag = findChartTag(pict);
        if (tag != null) {
            chart = ElementChart.create(pict);

            // keep only the tag's object attributes
            tag.reduceToObjectAttributes();

            chart.setTag(tag);
            chart.setAltText(tag.getAttribute("chart-alt-text"));
        } else {
            chart = ElementChartNative.create(pict);
        }

        return chart;
    }

    /**
     * A ChartTag already attached to the picture wins; otherwise the picture's description is
     * tried as tag text.
     */
    private ChartTag findChartTag(ElementPict pict) {
        if (pict.getTag() instanceof ChartTag) {
            return (ChartTag) pict.getTag();
        }
        return parseChartTag(pict.getDescription());
    }

    private ChartTag parseChartTag(String description) {
        try {
            // Only descriptions beginning with <wr:chart are parsed; null, empty or other text,
            // and any TagException while parsing, give null, so the chart is then handled as
            // native.
            if (StringUtils.isNullOrEmpty(description) || !description.startsWith("<wr:chart")) {
                return null;
            }
            return (ChartTag) BaseTag.factory(description, 0, true);
        } catch (TagException e) {
            return null;
        }
    }

    /**
     * Pairs the parsed separator nodes with occurrences of <c:separator> in the raw text, in
     * order, so the trailing line break can be checked in the raw characters.
     */
    private void markSeparatorNewlines(XmlDocument docChart, String originalXml) {
        XmlNodeList seps = docChart.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:separator");

        int start = 0;
        String nodeString = "<c:separator>";
        for (Iterator<XmlElement> it = seps.iterator(); it.hasNext(); ) {
            XmlElement sepNode = it.next();
            int open = originalXml.indexOf(nodeString, start);
            int close = originalXml.indexOf("</" + "c:separator" + ">", open+1);

            // Each search resumes just past the previous opening tag, so successive nodes are
            // matched to successive occurrences.
            start = open+1;

            // a short separator ending in a line break is replaced by the new line token
            if (open >= 0 && close > open && close - open <= nodeString.length() + 5 && originalXml.charAt(close - 1) == '\n')
                sepNode.setText("%WR_NEW_LINE%");
        }
    }

    private ElementChartBase loadChartPart(String chartPartPath, ElementChartBase elementChart) throws TemplateParseException {
        String importFilename = null;
        try {
            byte[] chartFileBytes = parser.getPackage().readPart(chartPartPath);
            // A null or empty part is recorded with null chart XML under the part's file name, and
            // no relationships are read.
            if (chartFileBytes == null || chartFileBytes.length == 0) {
                DebugSupport.fail();
                // empty chart part
                elementChart.setChartXml(FileUtil.getFileName(chartPartPath), (String)null);
            } else {
                XmlDocument docChart = XmlDocument.load(new ByteArrayInputStream(chartFileBytes));

                markSeparatorNewlines(docChart, new String(chartFileBytes, StandardCharsets.UTF_8));

                // The worksheet name is taken from the first 'c:f' formula that names one.
                // If present, we'll store the name in the chart.
                String worksheetName = findWorksheetName(docChart);
                if (!StringUtils.isNullOrEmpty(worksheetName)) {
                    elementChart.setWorksheetName(worksheetName);
                }

                // Serialised after markSeparatorNewlines has changed docChart, so the new line
                // tokens are part of the stored XML.
                elementChart.setChartXml(FileUtil.getFileName(chartPartPath), docChart.toXml(false));

                // Look for the _rels file, which will tell us if the chart uses
                // an attached Excel workbook, an image, or nothing at all.
                chartPartPath = FileUtil.toBackslashPath(chartPartPath);
                int pos = chartPartPath.lastIndexOf('\\');
                // Example: word/charts/chart1.xml becomes word\charts\chart1.xml, and the rels
                // part name is word\charts\_rels\chart1.xml.rels.
                String chartRelsPartFilename = chartPartPath.substring(0, pos) + "\\_rels" + chartPartPath.substring(pos)+ ".rels";
                byte[] chartRelsPartBytes = parser.getPackage().readPart(chartRelsPartFilename);

                // Without a rels file the chart has no workbook, image or other linked part; the
                // else branch may embed an empty workbook instead.
                if (chartRelsPartBytes != null) {
                    elementChart.setChartRels(new File(chartRelsPartFilename).getName(),
                            new String(chartRelsPartBytes, StandardCharsets.UTF_8));

                    XmlDocument chartRelsDoc = XmlDocument.load(new ByteArrayInputStream(chartRelsPartBytes));
                    XmlNodeList relElems = chartRelsDoc.selectNodes("ns", "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship");
                    boolean containsOLERef = false;

                    boolean gotEmbeddedExcelFile = false;
                    for (Iterator<XmlElement> relsIter = relElems.iterator(); relsIter.hasNext(); ) {
                        XmlElement relElem = relsIter.next();

                        // importFilename keeps the latest target so the FileNotFoundException
                        // handler below can name the linked file.
                        importFilename = relElem.getAttribute("Target");
                        String target = importFilename;
                        String type = relElem.getAttribute("Type");

                        // Any target containing .xlsx is taken as the chart's workbook, whether it
                        // is a package part or an external file (see loadExcelChart).
                        if (StringUtils.strContains(target, ".xlsx")) {
                            // A native chart with a native processor only needs the workbook copied,
                            // otherwise the workbook is also read to fill the chart data.
                            // Both are currently always done.

                            boolean copyXlsx = (elementChart instanceof ElementChartNative) && (hasNativeProcessor()); // Copy the existing one.
                            boolean parseXlsx = (elementChart instanceof ElementChartNative) && (!hasNativeProcessor());// Read it.
                            parseXlsx = copyXlsx = true;
                            if (copyXlsx || parseXlsx) {
                                // loadExcelChart must run first, since populateFromXlsx parses the
                                // workbook bytes it stores on the chart.
                                loadExcelChart(target, elementChart);

                                if (parseXlsx) {
                                    // Parse the workbook into a document for the chart.
                                    populateFromXlsx(elementChart);
                                }
                            }
                            gotEmbeddedExcelFile = true;
                        } else if (target != null) {
                            // Other targets are resolved against the base folder's charts
                            // directory and read from the package.
                            importFilename = FileUtil.combine(basePath + "/charts/", target);
                            byte[] bytes = parser.getPackage().readPart(importFilename);
                            if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(type)) {
                                // The path is passed through ensureCorrectExtension with the image
                                // bytes, then the base folder and one separator character are cut
                                // off and basePath plus '/' is put back in front.
                                String filename = basePath + "/" + ImageHandler.ensureCorrectExtension(importFilename, bytes).substring(basePath.length() + 1);
                                int pcInd = parser.addImage(filename, HtmlImage.stringToTypeNoError(importFilename), bytes, false);
                                // The image index returned by the parser is stored on the chart
                                // keyed by the relationship Id.
                                elementChart.addImage(pcInd, relElem.getAttribute("Id"));
                            } else {
                                // other related parts are stored with the chart
                                String contentType = parser.getPackage().getContentType(target);
                                // The content type is looked up with the raw relationship target,
                                // while the part is stored under the combined path.
                                elementChart.addPart(importFilename, contentType, bytes);
                            }
                        }
                    }

                    // A chart without a workbook relationship is logged and loading continues.
                    if (!gotEmbeddedExcelFile) {
                        if (LOG.isEnabled())
                            LOG.log("Embedded XLSX data not found for native chart.");
                        if (containsOLERef) {
                            throw new TemplateParseException(new TemplateParseException(
                                    "OLE reference detected. Note: only default, Office 2007+ style, embedded XLSX data stores are supported.",
                                    2), 2, parser.getContext(), parser.getOffset());
                        }
                    }
                } else {
                    // An empty workbook is embedded only for tagged charts when the document
                    // settings ask for chart previews; any listed failure is rethrown as a
                    // TemplateParseException with the original as cause and its message as
                    // context.
                    if (parser.getDocument().getSettings().isCreateChartPreview() && (elementChart instanceof ElementChart)) {
                        try {
                            embedEmptyWorkbook((ElementChart)elementChart, chartRelsPartFilename);
                        } catch (SetupException | OutputLimitationException | AlreadyProcessedException | TemplateParseException | DataSourceException | TagException | IllegalArgumentException e) {
                            throw new TemplateParseException(e, 2, e.getMessage(), 0);
                        }
                    }
                }
            }

            return elementChart;
        } catch (TinyException | IOException e) {
            // A FileNotFoundException after a relationship target was read is reported as a
            // missing linked file naming that target; every other XML or I/O failure is wrapped
            // with the parser's context and offset.
            if ((e instanceof FileNotFoundException) && (!StringUtils.isNullOrEmpty(importFilename)))
                throw new TemplateParseException("Linked file: " + importFilename + " not found", e, 3);
            throw new TemplateParseException(e, 2, parser.getContext(), parser.getOffset());
        }
    }

    /**
     * Returns the sheet name of the first range of the first c:f formula that has one, or an empty
     * string, in which case loadChartPart leaves the chart's worksheet name unset.
     */
    private String findWorksheetName(XmlDocument chartDocument) {
        XmlNodeList formulaNodes = chartDocument.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:f");
        Iterator<XmlElement> formulaNodeIter = formulaNodes.iterator();
        while (formulaNodeIter.hasNext()) {
            XmlElement formulaNode = formulaNodeIter.next();
            String name = net.evsavo.util.RangeReference.parse(formulaNode.getText())[0].getSheetName();
            if (!StringUtils.isNullOrEmpty(name))
                return name;
        }
        return "";
    }

    /**
     * Returns the path of the part a relationship id points to, prefixed with the base folder
     * of the document type. Leading '.', '/' and '\' characters of the relationship target are removed.
     */
    private String resolvePartPath(String id) {
        // Find path to chart's XML part
        StringBuilder filename =
                parserType == 2 ?
                new StringBuilder(parser.getPackage().getExcelRelationship(id).getTarget())
                : new StringBuilder(parser.getPackage().getRelationship(id).getTarget());

        // For a doc, XL or PPT we now have a path like "../charts/chart1.xml".
        // Remove the leading "../" or so.
        while ((filename.length() > 0) &&
                (filename.charAt(0) == '.' || filename.charAt(0) == '/' || filename.charAt(0) == '\\')) {
            filename.deleteCharAt(0);
        }

        // Example: a DOCX target of ../charts/chart1.xml becomes word/charts/chart1.xml; for XLSX
        // the id is looked up among the Excel relationships instead.
        return basePath + '/' + filename.toString(); // store it with the .xml extension
    }

    private void loadExcelChart(String excelFileName, ElementChartBase chart) throws IOException {
        boolean inDocxFile;

        byte[] excelFileBytes = null;
        // A relative name (path type 1) that is not a local file is read as a package part under
        // the charts directory and flagged as inside the package; any other name is opened as a
        // stream, read fully and flagged as external.
        if ((FileUtil.getPathType(excelFileName) == 1) && !new File(excelFileName).exists()) {
            inDocxFile = true;
            excelFileName = FileUtil.combine(basePath + "/charts/", excelFileName);
            excelFileBytes = parser.getPackage().readPart(excelFileName);
        } else {
            // absolute path
            DebugSupport.check(!excelFileName.startsWith("file"));
            inDocxFile = false;
            InputStream stream = FileUtil.openStream(excelFileName);
            excelFileBytes = FileUtil.readAll(stream);
            stream.close();
        }

        chart.setWorkbook(excelFileName, excelFileBytes, inDocxFile);
    }

    /**
     * Unpacks the stored workbook bytes with a ZipParser, runs a full XlsxParser over them and
     * attaches the resulting document under the workbook's name; loadExcelChart must have set the
     * bytes first.
     */
    private void populateFromXlsx(ElementChartBase chart) throws IOException, TinyException {
        ZipParser zipParser =
                new ZipParser(9, new ByteArrayInputStream(chart.getWorkbookBytes()),
                        reportProperties);
        XlsxParser xlsxParser = new XlsxParser(zipParser, 0, reportProperties);
        zipParser.parse(xlsxParser);
        Document xlsxDoc = xlsxParser.getDocument();

        chart.setWorkbookDocument(chart.getWorkbookName(), xlsxDoc);
    }

    /**
     * Gives a tagged chart without relationships a generated workbook so a preview can be built:
     * the bundled rels template gets a unique workbook name, the bundled empty workbook is stored
     * under embeddings, a data set is built from the tag, the chart XML gets an external data
     * reference, and the chart model is populated.
     */
    private void embedEmptyWorkbook(ElementChart chartOn, String chartRelsPartFilename) throws IOException, SetupException, TagException, DataSourceException, TemplateParseException, AlreadyProcessedException, OutputLimitationException, IllegalArgumentException {
        // note: this must match chart[suffix].xml.rels file (or at least the xlsx part).
        String xlsxFilename = PREVIEW_PREFIX + chartOn.getUniqueId() + ".xlsx";
        String colorFilename = "colors" + chartOn.getUniqueId() + ".xml";
        String styleFilename = "style" + chartOn.getUniqueId() + ".xml";

        LoadStream stream = SystemWrapper.loadResource("chart1_onlyXlsx.xml.rels", 31);
        String chartRels = IOUtils.toString(stream.getStream(), "UTF8");
        stream.close();
        // For example a chart whose unique id is 7 refers to Evsavo_ChartPreview_7.xlsx in its
        // rels, and the same name is used for the embedded workbook below.
        chartRels = chartRels.replace("EmptyOneWorksheet.xlsx", xlsxFilename);
        chartOn.setChartRels(new File(chartRelsPartFilename).getName(), chartRels);

        // note: this must match chart[suffix].xml.rels file (or at least the xlsx part).
        stream = SystemWrapper.loadResource("EmptyOneWorksheet.xlsx", 31);
        chartOn.setWorkbook(basePath + "\\embeddings\\" + xlsxFilename, IOUtils.toByteArray(stream.getStream()), true);
        stream.close();

        // The type of the first data of the first graph sets the x-axis type, defaulting to cat
        // when the tag leaves it empty.
        String xAxisType = chartOn.getTag().getAttribute(
                BaseTag.indexProperty("graph{0}-data{1}-type", 0, 0));
        if (StringUtils.isNullOrEmpty(xAxisType))
            xAxisType = "cat";

        IChartDataSet chartData = new BasicChartDataSet(
                chartOn.getTag().getAttribute(ChartTag.indexProperty("graph{0}-type", 0)),
                xAxisType);

        chartOn.setDataSet(chartData);
        ChartModel pcx = new ChartModel();

        // Reparses the chart XML stored earlier by loadChartPart and appends to its root a
        // c:externalData element with r:id rId3 and a c:autoUpdate child whose val is 0.
        XmlDocument docChart = XmlDocument.load(chartOn.getChartXml());
        XmlElement root = docChart.getRootElement();
        XmlElement element = root.addElement(ChartNamespaces.CONTEXT, "c:externalData");
        element = element.addAttribute(ChartNamespaces.CONTEXT, "r:id", "rId3");
        element = element.addElement(ChartNamespaces.CONTEXT, "c:autoUpdate");
        element.setAttribute("val",  Integer.toString(0));

        // The new XML replaces the stored one and the chart is marked changed before populate
        // runs, so populate sees both the data set and the updated XML.
        chartOn.replaceChartXml(docChart.toXml(false));
        chartOn.setChanged(true);

        pcx.populate(chartOn);
    }
}
