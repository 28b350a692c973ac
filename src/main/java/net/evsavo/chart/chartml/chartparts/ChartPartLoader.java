/*
 * Turns a chart graphic in a DOCX, XLSX or PPTX template into a chart element that carries its
 * XML, relationships and data. The constructor takes the parser kind and root folder ("word", "xl"
 * or "ppt") from the parser class. buildChart resolves the graphic's r:id to a chart part path and
 * picks a tagged or native chart element from the picture. loadChartPart then reads the part, its
 * .rels file and each target listed there: embedded workbooks are copied and parsed, images are
 * registered with the parser, and other targets are kept as referenced parts. A tagged chart
 * without a .rels file can instead get a generated preview workbook filled with sample data.
 */
package net.evsavo.chart.chartml.chartparts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import net.evsavo.chart.chartml.ChartSheetBuilder;
import net.evsavo.chart.chartml.ChartTypeMaps;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.sample.SampleDataSource;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.OpenXmlPackage;
import net.evsavo.format.docx.DocxParser;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.htm.convert.ImageLoader;
import net.evsavo.format.pptx.PptxParser;
import net.evsavo.format.wordml.WordMLParser;
import net.evsavo.format.xlsx.XlsxParser;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.SpreadsheetRefs;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.AlreadyProcessedException;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessDocx;
import net.evsavo.xmlreport.ProcessPptx;
import net.evsavo.xmlreport.ProcessXlsx;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.SetupException;

import org.apache.commons.io.IOUtils;

/**
 * Handles loading from different OPC package formats.
 */
public class ChartPartLoader {
	private static final Log log = Log.getLogger(ChartPartLoader.class);

	/**
	 * Prefix of the generated preview workbook name; a chart id of 5 gives
	 * Evsavo_ChartPreview_5.xlsx.
	 */
	public static final String chartPreviewPrefix = "Evsavo_ChartPreview_";
	public static final String chartDataPrefix = "Evsavo_ChartData_";

	/**
	 * 1 for DOCX, 2 for XLSX, 3 for PPTX; only 2 is tested, to read drawing relationships instead
	 * of package relationships.
	 */
	private final int parserType;
	/**
	 * Root folder that every part path built here starts with.
	 */
	private final String partFolder;
	private final BaseFormat parser;
	private final ReportProperties reportProperties;

	/**
	 * Any parser class other than the three known ones throws IllegalArgumentException from
	 * computeParserType.
	 */
	public ChartPartLoader(BaseFormat parser) {
		this.parser = parser;
		this.parserType = computeParserType(parser);
		this.partFolder = computeParserFolder(parser);
		this.reportProperties = parser.getProperties();
	}

	private int computeParserType(BaseFormat parser) {
		if (parser instanceof DocxParser)
			return 1;
		if (parser instanceof XlsxParser)
            return 2;
		if (parser instanceof PptxParser)
            return 3;
		throw new IllegalArgumentException("Unknown parser: " + parser.getClass().getName());
	}

	private String computeParserFolder(BaseFormat parser) {
		if (parser instanceof DocxParser)
			return "word";
		if (parser instanceof XlsxParser)
            return "xl";
		if (parser instanceof PptxParser)
            return "ppt";
		throw new IllegalArgumentException("Unknown parser: " + parser.getClass().getName());
	}

	/**
	 * True only when the report processor matches the parser's format; any other parser kind
	 * returns false after a debug break.
	 */
	public boolean hasMatchingProcessor() {
		if (parser instanceof WordMLParser)
			return parser.getReport() instanceof ProcessDocx;

		if (parser instanceof XlsxParser)
			return parser.getReport() instanceof ProcessXlsx;

		if (parser instanceof PptxParser)
			return parser.getReport() instanceof ProcessPptx;

		DebugException2.breakIfDebug();
		return false;
	}

    /**
     * The chart element is created first so that loadChartPart can fill it; attrs must hold the
     * graphic's "r:id".
     */
    public ElementChartBase buildChart(ElementPict pictOn, net.evsavo.format.NamespaceAttributes attrs) throws TemplateParseException {
		ElementChartBase elementChart = createChart(pictOn);
		return loadChartPart(resolveRelationshipPath(attrs.get("r:id")), elementChart);
	}

    /**
     * A tagged picture becomes an ElementChart whose tag keeps only object attributes and whose
     * description comes from chart-alt-text; anything else becomes a native chart.
     */
    private ElementChartBase createChart(ElementPict pict) {
        ChartTag tag = findChartTag(pict);
        ElementChartBase chart;
        if (tag != null) {
            chart = ElementChart.fromPict(pict);
            tag.reduceToObjectAttributes();
            chart.setTag(tag);
            chart.setDescription(tag.getAttribute("chart-alt-text"));
        } else {
            chart = ElementChartNative.fromPict(pict);
        }
        return chart;
    }

    /**
     * A tag already attached to the picture wins over one parsed from its description.
     */
    private ChartTag findChartTag(ElementPict pict) {
		if (pict.getTag() instanceof ChartTag)
			return (ChartTag) pict.getTag();

		return parseChartTag(pict.getDescription());
	}

	/**
	 * Null for an empty description, one not starting with "<wr:chart", or one the tag factory
	 * rejects, so such pictures load as native charts.
	 */
	private ChartTag parseChartTag(String description) {
		try {
			if (StringUtils.isNullOrEmpty(description) || !description.startsWith("<wr:chart"))
				return null;

			return (ChartTag) BaseTag.factory(description, 0, true);
		} catch (TagException e) {
			return null;
		}
	}

	/**
	 * Pairs each c:separator node, in document order, with the next "<c:separator>" found in the
	 * raw text, because the newline test needs the characters as written. For
	 * "<c:separator>\n</c:separator>" close minus open is 14, within the limit of 13 + 5, and the
	 * character before the closing tag is '\n', so the node text becomes %WR_NEW_LINE%.
	 */
	private void markLineBreaks(XmlDocument docChart, String originalXml) {
		XmlNodeList seps = docChart.selectNodesWithNamespace("c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:separator");
		int start = 0;
		final String nodeString = "<c:separator>";
		Iterator<XmlElement2> it = seps.iterator();
		while (it.hasNext()) {
			XmlElement2 sepNode = it.next();
			int open = originalXml.indexOf(nodeString, start);
			int close = originalXml.indexOf("</c:separator>", open + 1);
			start = open + 1;

			// only a short separator ending in a newline is marked
			if (open < 0 || close < 0 || (close - open) > (nodeString.length() + 5))
				continue;

			if (originalXml.charAt(close - 1) == '\n')
                sepNode.setText("%WR_NEW_LINE%");
		}

	}

	/**
	 * An absent or empty chart part stores a null property under the part's base name and returns
	 * the element otherwise unfilled.
	 */
	private ElementChartBase loadChartPart(String chartPartPath, ElementChartBase elementChart) throws TemplateParseException {
		String importFilename = null;
		try {
			byte[] chartFileBytes = parser.getPackage().getPartData(chartPartPath);
			if (chartFileBytes == null || chartFileBytes.length == 0) {
				DebugException2.breakIfDebug();
				elementChart.setProperty(FileUtils2.baseName(chartPartPath), (String) null);
				return elementChart;
			}

			XmlDocument docChart = XmlDocument.parse(new ByteArrayInputStream(chartFileBytes));
			// Must run before the XML is serialized below, so the stored chart XML carries the
			// line-break placeholders.
			markLineBreaks(docChart, new String(chartFileBytes, StandardCharsets.UTF_8));

			String worksheetName = findWorksheetName(docChart);
			if (!StringUtils.isNullOrEmpty(worksheetName))
				elementChart.setExcelSheetName(worksheetName);

			elementChart.setProperty(FileUtils2.baseName(chartPartPath), docChart.toXmlString(false));

			// now that the chart part is loaded, load its relationships
			chartPartPath = FileUtils2.toBackslashes(chartPartPath);
			int pos = chartPartPath.lastIndexOf('\\');
			String chartRelsPartFilename = chartPartPath.substring(0, pos) + "\\_rels" + chartPartPath.substring(pos) + ".rels";
			byte[] chartRelsPartBytes = parser.getPackage().getPartData(chartRelsPartFilename);
			if (chartRelsPartBytes != null) {
				elementChart.setRels(new File(chartRelsPartFilename).getName(), new String(chartRelsPartBytes, StandardCharsets.UTF_8));

				XmlDocument chartRelsDoc = XmlDocument.parse(new ByteArrayInputStream(chartRelsPartBytes));
				XmlNodeList relElems = chartRelsDoc.selectNodesWithNamespace("ns",
						"http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship");
				boolean gotEmbeddedExcelFile = false;
				boolean containsOLERef = false;
				Iterator<XmlElement2> relsIter = relElems.iterator();
				while (relsIter.hasNext()) {
					XmlElement2 relElem = relsIter.next();
					// importFilename follows the current target so a FileNotFoundException can
					// name the linked file.
					String target = importFilename = relElem.getAttributeValue("Target");
                    String type = relElem.getAttributeValue("Type");
					// the embedding is detected by its filename
					if (StringUtils.strContains(target, ".xlsx")) {
						boolean copyXlsx = ((elementChart instanceof ElementChartNative) && hasMatchingProcessor());
						boolean parseXlsx = ((elementChart instanceof ElementChartNative) && !hasMatchingProcessor());
						parseXlsx = copyXlsx = true; // both are always done
						if (copyXlsx || parseXlsx) {
							// The workbook bytes must be stored on the chart before
							// parseEmbeddedXlsx reads them back.
							loadEmbeddedWorkbook(target, elementChart);
							if (parseXlsx)
								parseEmbeddedXlsx(elementChart);
						}
						gotEmbeddedExcelFile = true;
					}
					else if (target != null) {
						// Other targets are resolved against the charts folder; bytes may be null
						// if the package lacks the part.
						String fullPath = importFilename = FileUtils2.combinePath(partFolder + "/charts/", target);
						byte[] bytes = parser.getPackage().getPartData(fullPath);
						// Images go into the parser's image list, and the returned index is mapped
						// to the relationship Id; they are not kept as referenced parts.
						if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(type)) {
						    // The folder prefix and one separator are cut from the corrected path
						    // and added back with '/'.
						    String filename = partFolder + "/" + ImageHandler.ensureCorrectExtension(fullPath, bytes).substring(partFolder.length() + 1);
                            int pcInd = parser.addImage(filename, HtmlImage.stringToTypeNoError(fullPath), bytes, false);
							elementChart.putPictureIndex(pcInd, relElem.getAttributeValue("Id"));
							continue;
						}
						String contentType = parser.getPackage().getContentType(target);
						// Any other target is kept with its content type and raw bytes.
						elementChart.addReferencedPart(fullPath, contentType, bytes);
					}
				}
				// Without an embedded workbook the chart still loads; the absence is only logged
				// at debug level.
				if (!gotEmbeddedExcelFile) {
					if (log.isDebugEnabled())
						log.debug("Embedded XLSX data not found for native chart.");
					if (containsOLERef)
						throw new TemplateParseException(new TemplateParseException(
								"OLE reference detected. Note: only default, Office 2007+ style, embedded XLSX data stores are supported.",
								2), 2,
								parser.getCurrentPath(), parser.getElementCount());
				}

			} else {
				// With no .rels part, only a tagged chart gets a preview, and only when the
				// CHART_PREVIEW property is set; every setup failure is rethrown as
				// TemplateParseException.
				if (parser.getProperties().getBoolean(ReportProperties.CHART_PREVIEW) && (elementChart instanceof ElementChart)) {
					try {
						setupEmptyChart((ElementChart) elementChart, chartRelsPartFilename);
					} catch (SetupException | OutputLimitationException | AlreadyProcessedException
							| TemplateParseException | DataSourceException | TagException | IllegalArgumentException e) {
						throw new TemplateParseException(e, 2, e.getMessage(), 0);
					}
				}
			}

			return elementChart;
		} catch (TinyException | IOException e) {
			// A missing file after a target was read reports it as a linked file; other parse and
			// I/O errors carry the parser's current path and element count.
			if ((e instanceof FileNotFoundException) && !StringUtils.isNullOrEmpty(importFilename))
				throw new TemplateParseException("Linked file: " + importFilename + " not found", e, 3);
			throw new TemplateParseException(e, 2, parser.getCurrentPath(),
					parser.getElementCount());
		}
	}

	/**
	 * Tries to find a worksheet name in the c:f formula values.
	 *
	 * @param chartDocument The chart XML.
	 * @return The sheet name of the first formula that has one, otherwise an empty string.
	 */
	private String findWorksheetName(XmlDocument chartDocument) {
		XmlNodeList formulaNodes = chartDocument.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:f");
		Iterator<XmlElement2> formulaNodeIter = formulaNodes.iterator();
		while (formulaNodeIter.hasNext()) {
			XmlElement2 formulaNode = formulaNodeIter.next();
			// Only the first cell reference of each formula is checked, so "Sheet1!$A$1:$A$5"
			// yields "Sheet1".
			String name = SpreadsheetRefs.parseCells(formulaNode.getText())[0].getSheetName();
			if (!StringUtils.isNullOrEmpty(name))
				return name;
		}
		return "";
	}

	/**
	 * Target "../charts/chart1.xml" loses its leading "../" and becomes "word/charts/chart1.xml"
	 * in a DOCX.
	 */
	private String resolveRelationshipPath(String id) {
		// get the full path to the chart part
		StringBuilder filename = (parserType == 2) ? new StringBuilder(parser.getPackage().getDrawingRelationship(id).getTarget()) :
			new StringBuilder(parser.getPackage().getRelationship(id).getTarget());
		// strip any leading '.', '/' and '\' characters
		while ((filename.length() > 0) &&
				((filename.charAt(0) == '.') || (filename.charAt(0) == '/') || (filename.charAt(0) == '\\')))
			filename.deleteCharAt(0);
		return partFolder + '/' + filename.toString();
	}

	/**
	 * When classifyPath returns 1 and no such file exists on disk, the name is read as a package
	 * part under the charts folder and flagged as inside the package; any other name is read
	 * through a URL stream.
	 */
	private void loadEmbeddedWorkbook(String excelFileName, ElementChartBase chart) throws IOException {
		boolean inDocxFile = false;
		byte[] excelFileBytes;
		if ((FileUtils2.classifyPath(excelFileName) == 1) && !(new File(excelFileName).exists())) {
			// we got a relative path if it isn't a real file
			inDocxFile = true;
			// the name may be a simple path
			excelFileName = FileUtils2.combinePath(partFolder + "/charts/", excelFileName);
			excelFileBytes = parser.getPackage().getPartData(excelFileName);
		} else {
			DebugException2.breakIf(!excelFileName.startsWith("file"));
			InputStream stream = ImageLoader.openUrlStream(excelFileName);
			excelFileBytes = FileUtils2.readAllBytes(stream);
			stream.close();
		}
		chart.setExcelFile(excelFileName, excelFileBytes, inDocxFile);
	}

	/**
	 * Builds an in-memory package from the stored workbook bytes and attaches the parsed document
	 * under the chart's file name; the local parser shadows the field, so the template parser is
	 * left untouched.
	 */
	private void parseEmbeddedXlsx(ElementChartBase chart) throws IOException, TinyException {
		OpenXmlPackage zipParser   = new OpenXmlPackage(9, new ByteArrayInputStream(chart.getExcelData()), reportProperties);
		XlsxParser parser = new XlsxParser(zipParser, 0, reportProperties);
		zipParser.parse(parser);
		Document xlsxDoc = parser.getDocument();
		chart.attachDocument(chart.getFileName(), xlsxDoc);
	}

	/**
	 * File names derive from the chart id. The rels resource gets the preview workbook name, and
	 * an empty workbook is stored under the embeddings folder. Sample data uses the first graph's
	 * type and its first data type, which defaults to "cat". The chart XML gains an externalData
	 * reference with autoUpdate 0 before the preview flag is set and writeChartData fills the
	 * workbook from the chart data set just before.
	 */
	private void setupEmptyChart(ElementChart chartOn, String chartRelsPartFilename) throws IOException, SetupException, TagException, DataSourceException, TemplateParseException, AlreadyProcessedException, OutputLimitationException, IllegalArgumentException {
		String xlsxFilename = chartPreviewPrefix + chartOn.getChartId() + ".xlsx";
		String colorFilename = "colors" + chartOn.getChartId() + ".xml";
		String styleFilename = "style" + chartOn.getChartId() + ".xml";

		LoadStream stream = SystemWrapper.loadResource("chart1_onlyXlsx.xml.rels", 31);
		String chartRels = IOUtils.toString(stream.getStream(), "UTF8");
		stream.close();
		chartRels = chartRels.replace("EmptyOneWorksheet.xlsx", xlsxFilename);
		chartOn.setRels(new File(chartRelsPartFilename).getName(), chartRels);

		stream = SystemWrapper.loadResource("EmptyOneWorksheet.xlsx", 31);
		chartOn.setExcelFile(partFolder + "\\embeddings\\" + xlsxFilename, IOUtils.toByteArray(stream.getStream()), true);
		stream.close();

		String xAxisType = chartOn.getTag().getAttribute(BaseTag.indexProperty("graph{0}-data{1}-type", 0, 0));
		if (StringUtils.isNullOrEmpty(xAxisType))
			xAxisType = "cat";
		IChartDataSet chartData = new SampleDataSource(chartOn.getTag().getAttribute(ChartTag.indexProperty("graph{0}-type", 0)), xAxisType);
		chartOn.setChartData(chartData);

		ChartSheetBuilder pcx = new ChartSheetBuilder();
		XmlDocument docChart = XmlDocument.parse(chartOn.getChartXml());
		XmlElement2 element = docChart.getRoot().addElement(ChartTypeMaps.namespaces, "c:externalData")
				.addAttribute(ChartTypeMaps.namespaces, "r:id", "rId3");
		element.addElement(ChartTypeMaps.namespaces, "c:autoUpdate").addAttributeChecked("val", Integer.toString(0));
		chartOn.setChartXml(docChart.toXmlString(false));
		chartOn.setPreviewChart(true);
		pcx.writeChartData(chartOn);
	}
}
