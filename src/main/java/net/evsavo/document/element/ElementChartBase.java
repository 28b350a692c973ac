package net.evsavo.document.element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.BinaryPart;
import net.evsavo.util.StringUtils;

public abstract class ElementChartBase extends ElementPict implements ChartModel
{
    private static final Log log = Log.getLogger(ElementChartBase.class);

    /**
     * (Docx) name of the part that contains the chart (often ends up being chart1.xml, etc.).
     */
    private String chartPartName;

    /**
     * (Docx) contents of chart1.xml, etc.
     */
    private String chartXml;

    /**
     * (Docx) relationship id for the chart in the .rels file (used to retarget chart to a new file).
     */
    private String chartRelId;

    /** (docx) references and names of referenced parts (images, embedded workbooks, etc.) */
    private List<BinaryPart> referencedParts = new ArrayList<BinaryPart>();

    /** Picture docheader indexes of the pictures referenced by the chart, keyed by relationship ID. */
    private Map<String, Integer> pictureIndexByRelId = new HashMap<String, Integer>();

    /**
     * Data set for the chart.
     */
    private IChartDataSet chartData;

    /**
     * Files associated with this chart.
     */
    protected List<File> files = new ArrayList<File>();

    /**
     * Name of Excel file with the data for the spreadsheet (from the original document).
     */
    private String fileName;

    /**
     * True if the Excel file is embedded in the zip file.
     */
    private boolean excelInZip;
    /**
     * Excel file content, the bytes of the file.
     */
    private byte[] excelData;

    private Document document;
    private ElementTable worksheetTable;

    private String excelSheetName;

    ElementChartBase()
    {
    }

    public ElementChartBase(ElementChartBase src)
    {
        // Shallow base copy: prstGeom and shapeOrPic are shared with src, not duplicated. The
        // extent, effect extent, zIndex, behindDoc and gfxData are copied here, because the
        // copyFrom call below skips them.
        super(src, false);
        copyFrom(src);
    }


    /**
     * Copies the common details from a similar object to this one.
     * @param src The source to copy from.
     */
    public void copyFrom(ElementChartBase src)
    {
        // copyFrom skips extent, effectExtent, zIndex, behindDoc, gfxData, prstGeom and
        // shapeOrPic, so a chart assigned this way keeps its own size and geometry.
        super.assignFromNoExtent(src);
        fileName = src.fileName;
        excelInZip = src.excelInZip;
        excelData = src.excelData;
        document = src.document;
        excelSheetName = src.excelSheetName;
        chartPartName = src.chartPartName;
        chartXml = src.chartXml;
        drawingXml = src.drawingXml;
        // The list and map are copied, so adding or putting on one chart never changes the other.
        // The BinaryPart entries, the excelData bytes and the chartData object stay shared.
        referencedParts = new ArrayList<BinaryPart>(src.referencedParts);
        pictureIndexByRelId = new HashMap<String, Integer>(src.pictureIndexByRelId);
        chartRelId = src.chartRelId;
        chartData = src.chartData;
        worksheetTable = src.worksheetTable;
        relsFileName = src.relsFileName;
        relsXml = src.relsXml;
    }

    /**
     * Creates a chart element from a picture element.
     * @param src the picture element
     */
    protected ElementChartBase(ElementPict src)
    {
        // Only block and layout state comes from the picture. Every chart field starts null or
        // empty, so loadDefaults() is true until Excel data or a sheet name is set.
        super(src, false);
        assignFromNoExtent(src);
        // The parent is copied explicitly so the new chart sits in the same place in the tree as
        // the picture it replaces.
        this.setParent(src.getParent());
    }

    /** Implement ChartModel.getChartElement()
     *
     */
    @Override
    public ElementChartBase getChartElement()
    {
        return this;
    }

    public boolean loadDefaults()
    {
        // True only when the chart has neither embedded Excel bytes nor a named worksheet to read
        // from.
        return !hasExcelData() && !usesExcelSheet();
    }

    public boolean hasExcelData()
    {
        return excelData != null;
    }

    public boolean usesExcelSheet()
    {
        // Embedded bytes take priority: a sheet name counts only while excelData is null.
        return excelSheetName != null && !hasExcelData();
    }

    public static int dataTypeOf(String baseTagTypeString)
    {
        // The constants are compared against the argument, so a null or unknown tag gives -1
        // instead of throwing.
        if ("category".equals(baseTagTypeString))
            return 2;
        if ("number".equals(baseTagTypeString))
            return 1;
        if ("date".equals(baseTagTypeString))
            return 3;
        return -1;
    }

    /** Create an XmlDocument from an xml string
     *
     * @param xmlString the xml
     * @return parsed XmlDocument
     */
    protected static XmlDocument parseXml(String xmlString)
    {
        XmlDocument doc;
        try
        {
            // The string is encoded as UTF-8 before parsing. A parse failure is logged and
            // rethrown unchecked, so callers need not declare TinyException. A null string throws
            // before parsing.
            doc = XmlDocument.parse(new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8)));
        }
        catch (TinyException e)
        {
            String errorMessage = "Error reading xml string.";
            log.warn(errorMessage, e);
            throw new RuntimeException(errorMessage, e);
        }
        return doc;
    }

    public void attachDocument(String fileName, Document doc)
    {
        this.fileName = fileName;
        this.document = doc;
        // The lookup runs only after the document is stored, because findWorksheetTable returns
        // early while document is null.
        findWorksheetTable();
    }

    private void findWorksheetTable()
    {
        // Does nothing until both a document and a non-empty sheet name are present. Whichever of
        // attachDocument and setExcelSheetName runs second performs the lookup.
        if (document == null || StringUtils.isNullOrEmpty(excelSheetName))
            return;

        // The first table found is kept. Setting another sheet name afterwards does not replace it
        // unless setWorksheetTable is called.
        if (worksheetTable != null)
            return;

        // the table for a worksheet is the element that follows it in the body
        Iterator<Element> iterator = document.getBody().iterator();
        while (iterator.hasNext())
        {
            Object elem = iterator.next();
            if (elem instanceof ElementWorksheet && ((ElementWorksheet)elem).getName().equals(excelSheetName))
            {
                // Relies on the matching worksheet being immediately followed by its table in the
                // body. If it is the last element, next() throws; if the next element is not a
                // table, the cast throws.
                worksheetTable = (ElementTable)iterator.next();
                return;
            }
        }
    }

    /**
     * Sets the Excel data.
     * @param fileName Name of Excel file.
     * @param excelFile The bytes of the file.
     * @param excelFileInZipFile True if the excel file is an embedded resource, false if you loaded the file from the file system.
     */
    public void setExcelFile(String fileName, byte[] excelFile, boolean excelFileInZipFile)
    {
        this.fileName = fileName;
        this.excelData = excelFile;
        this.excelInZip = excelFileInZipFile;
    }

    /**
     * Name of Excel file with the data for the chart (from the original document).
     */
    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fname)
    {
        this.fileName = fname;
    }

    /**
     * Excel file content, the bytes of the file.
     */
    public byte[] getExcelData()
    {
        return excelData;
    }

    /**
     * True if the Excel file is embedded in the zip file.
     */
    public boolean isExcelInZip()
    {
        return excelInZip;
    }

    public Document getDocument()
    {
        return document;
    }

    /** Get chart worksheet name in workbook
     *
     * @return the worksheet name.
     */
    public String getExcelSheetName()
    {
        return excelSheetName;
    }

    /**
     * Set excel data sheet name
     * @param excelDataSheetName sheet name
     */
    public void setExcelSheetName(String excelDataSheetName)
    {
        this.excelSheetName = excelDataSheetName;
        // Resolves the table now if a document is already attached; otherwise attachDocument does
        // it later.
        findWorksheetTable();
    }

    @Override
    public void setProperty(String filename, String xml)
    {
        this.chartPartName = filename;
        this.chartXml = xml;
    }

    public void setChartXml(String xml)
    {
        this.chartXml = xml;
    }

    /**
     * (Docx) name of the part that contains the chart (often ends up being chart1.xml, etc.).
     */
    public String getChartPartName()
    {
        return chartPartName;
    }

    /**
     * (Docx) contents of chart*.xml.
     */
    @Override
    public String getChartXml()
    {
        return chartXml;
    }

    /** (Docx) drawing xml that references the chart. */
    private String drawingXml;

    @Override
    public void setDrawingXml(String drawingElement)
    {
        this.drawingXml = drawingElement;
    }

    /**
     * (Docx) contents of drawingN.xml that references the chart
     */
    @Override
    public String getDrawingXml()
    {
        return drawingXml;
    }

    /**
     * (Docx) relationship id for the chart in the .rels file (used to retarget chart to a new file).
     */
    public String getChartRelId()
    {
        return chartRelId;
    }

    /**
     * (Docx) relationship id for the chart in the .rels file (used to retarget chart to a new file)
     */
    @Override
    public void setTitle(String newChartRelId) throws TinyException
    {
        // With no drawing xml, only the id is stored. Otherwise the drawing must contain a c:chart
        // element, whose r:id is rewritten so the drawing points at the new relationship.
        if (!StringUtils.isNullOrEmpty(drawingXml))
        {
            XmlDocument tinyDoc = parseXml(drawingXml);
            XmlElement2 chartElem = (XmlElement2)tinyDoc.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:chart");
            chartElem.addAttribute("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", newChartRelId);
            this.drawingXml = tinyDoc.toXmlString(false);
        }
        this.chartRelId = newChartRelId;
    }

    public void addReferencedPart(String partName, String contentType, byte[] data)
    {
        referencedParts.add(new BinaryPart(partName, contentType, data));
    }

    /**
     * (Docx) references to embedded or linked files (images, etc.) referred to by the chart.
     */
    @Override
    public List<BinaryPart> getSeries()
    {
        // Returns the live list, so callers that add to it change this chart.
        return referencedParts;
    }

    public void setReferencedParts(List<BinaryPart> referencedFiles)
    {
        // The list is stored as given, not copied.
        this.referencedParts = referencedFiles;
    }

    public void putPictureIndex(int pictureDocHeaderIndex, String chartRelationshipId)
    {
        // Keyed by relationship id, so a second call with the same id replaces the earlier picture
        // index.
        pictureIndexByRelId.put(chartRelationshipId, pictureDocHeaderIndex);
    }

    /**
     * Get the map of picture indexes in the document that are also linked to this chart (if any).
     * The map is keyed based on the relationship in the chart relationship (.rels) file. See map result's values
     * for the actual index in the document header of the picture.
     * @return the picture indexes for the chart
     */
    @Override
    public Map<String, Integer> getCategoryIndexes()
    {
        return pictureIndexByRelId;
    }

    /**
     *  Adjusts the targets of the relationships corresponding to the pictures referred to in this chart
     *  in the chart relationships (.rels) file based on the corresponding picture in the header.
     */
    public void updatePictureTargets(DocHeader hdr) throws TinyException
    {
        // Each pass re-parses the current relsXml and writes it back, so later entries build on
        // earlier rewrites. An empty map leaves relsXml unchanged.
        for(Map.Entry<String, Integer> entry : pictureIndexByRelId.entrySet())
        {
            String rId = entry.getKey();
            int pcInd = entry.getValue();   // picture index
            DocHeader.PictData pictData = hdr.getPicture(pcInd);    // pic data from the header
            XmlDocument relsDoc = XmlDocument.parse(new ByteArrayInputStream(getRelsXml().getBytes(StandardCharsets.UTF_8)));
            XmlElement2 ndRelationship = (XmlElement2)relsDoc.
                    selectSingleNodeWithNamespace("ns", "http://schemas.openxmlformats.org/package/2006/relationships",
                            "//ns:Relationship[@Id = '" + rId + "']");
            String target = ndRelationship.getAttributeValue("Target");
            // Keeps the folder part of the old target and swaps only the file name. For example,
            // "../media/image3.png" with new file "image7.png" becomes "../media/image7.png". A
            // target with no '/' gives an empty prefix, since lastIndexOf returns -1 and -1 + 1 is
            // 0.
            String path = target.substring(0, target.lastIndexOf('/') + 1);
            ndRelationship.addAttributeChecked("Target", path + pictData.getName());   // set a new link
            relsXml = relsDoc.toXmlString(false);
        }
    }

    /**
     * Updates the pictures index map with the new indices in the document header so that the indices refer to the
     * right pictures.
     * @param pictIndexMap map of old index to new index
     */
    public void remapPictureIndices(HashMap<Integer, Integer> pictIndexMap)
    {
        DebugException2.breakIfDebug();
        for(Map.Entry<String, Integer> entry : pictureIndexByRelId.entrySet())
        {
            // Negative indices are left unchanged. Every non-negative index must be a key in
            // pictIndexMap, or unboxing the missing value throws.
            if (entry.getValue() > -1)
            {
                int newInd = pictIndexMap.get(entry.getValue());
                entry.setValue(newInd);
            }
        }
    }

    public IChartDataSet getChartData()
    {
        return chartData;
    }

    public void setChartData(IChartDataSet chartData)
    {
        this.chartData = chartData;
    }

    /**
     * The data series of the chart data set by the report, empty if no data is set.
     */
    public List<IChartSeries> getDataSeries()
    {
        if (chartData == null)
            return new ArrayList<IChartSeries>();
        return chartData.getAllSeriesData();
    }

    public ElementTable getWorksheetTable()
    {
        return worksheetTable;
    }

    public void setWorksheetTable(ElementTable chartWorksheet)
    {
        this.worksheetTable = chartWorksheet;
    }

    public String getChartId()
    {
        if (StringUtils.isNullOrEmpty(chartPartName))
            return "";

        // Takes the first run of digits in the part name. For example, "/word/charts/chart12.xml"
        // gives "12"; a name with no digits gives "".
        Matcher fileIdMatcher = Pattern.compile("[0-9]+").matcher(chartPartName);
        if (fileIdMatcher.find())
            return fileIdMatcher.group(0);

        return "";
    }

    public String getChartObjectId()
    {
        String chartId = getChartId();
        if (StringUtils.isNullOrEmpty(chartId))
            return "";
        // For example, chart id "12" gives "12c". Without an id the result stays "" rather than a
        // bare "c".
        return chartId + "c";
    }

    /** name of the .rels file related to this chart drawing */
    private String relsFileName;

    public String getRelsFileName()
    {
        return relsFileName;
    }

    /** The xml of the .rels file related to this chart drawing */
    private String relsXml;

    @Override
    public String getRelsXml()
    {
        return relsXml;
    }

    public void setRels(String filename, String xml)
    {
        this.relsFileName = filename;
        this.relsXml = xml;
    }

    /**
     * Changes the target of the relationship id in the current chart's .rels file.
     * @param rId relationship id
     * @param target the target
     */
    public void retargetRelationship(String rId, String target)
    {
        DebugException2.breakIfDebug();
        XmlDocument doc = parseXml(relsXml);
        XmlElement2 chartRefElem = (XmlElement2)doc.selectSingleNodeWithNamespace("r", "http://schemas.openxmlformats.org/package/2006/relationships",
                "//r:Relationship[@Id='" + rId + "']");
        // The rId must match an existing Relationship in relsXml. The old Target is removed before
        // the new one is added, so the element ends up with a single Target.
        chartRefElem.removeAttribute("Target");
        chartRefElem.addAttributeChecked("Target", target);
        this.relsXml = doc.toXmlString(false);
    }

    public List<File> getFiles()
    {
        return files;
    }

    public void addFile(File file)
    {
        files.add(file);
    }

    public void setFiles(List<File> files)
    {
        this.files = files;
    }

    @Override
    public String queryableName()
    {
        return "charts";
    }

    /**
     * Generic class to represent a drawing part or relationship part.
     */
    public static abstract class Part
    {
        /**
         * The relationship ID of this part.
         */
        private String parentRelsId;

        /** The relative path to the file */
        private String filename;

        /** Constructs a file part
         *
         * @param parentRelsId the relationship id of this part
         * @param filename relative path to the file
         */
        public Part(String parentRelsId, String filename)
        {
            DebugException2.breakIfDebug();
            this.parentRelsId = parentRelsId;
            this.filename = filename;
        }

        /** The relationship ID of this part.
         *
         * @return the rId
         */
        public String getParentRelsId()
        {
            DebugException2.breakIfDebug();
            return parentRelsId;
        }

        /** The relative path to the file */
        public String getFilename()
        {
            DebugException2.breakIfDebug();
            return filename;
        }
    }

    /**
     * Represents a docx drawing part
     */
    public static class ChartDrawingPart extends Part
    {
        /**
         * The xml contents of the drawing part.
         */
        private String xml;

        /**
         * Images referenced by the drawing part.
         */
        private ImagePart[] images;

        /** Constructs a file part
         *
         * @param chartRelsId id of the relationship
         * @param filename relative path to the file
         * @param xml the xml string
         */
        public ChartDrawingPart(String chartRelsId, String filename, String xml)
        {
            super(chartRelsId, filename);
            this.xml = xml;
            DebugException2.breakIfDebug();
        }

        /** The xml string */
        public String getXml()
        {
            DebugException2.breakIfDebug();
            return xml;
        }

        /** Returns true if there are any images. */
        public boolean hasImages()
        {
            DebugException2.breakIfDebug();
            return images != null && images.length > 0;
        }

        /** Images referenced by the drawing part.
         */
        public ImagePart[] getImages()
        {
            DebugException2.breakIfDebug();
            return images;
        }
    }

    /**
     * Represents a docx part holding the bytes of a file.
     */
    public static class ImagePart extends Part
    {
        private byte[] data;

        /** Constructs a file part
         *
         * @param chartRelsId id of the relationship
         * @param filename relative path to the file
         * @param data the bytes of the file (its content)
         */
        public ImagePart(String chartRelsId, String filename, byte[] data)
        {
            super(chartRelsId, filename);
            this.data = data;
            DebugException2.breakIfDebug();
        }

        /** Returns the data (contents of the file) */
        public byte[] getData()
        {
            DebugException2.breakIfDebug();
            return data;
        }
    }

    /**
     * Collects every c:f formula element in the chart xml. The nodes belong to doc, so edits made
     * through getFormulaNodes show up in toXmlString.
     */
    public static class ChartFormulaUpdater
    {
        List<XmlElement2> formulaNodes = new ArrayList<XmlElement2>();
        XmlDocument doc;

        public ChartFormulaUpdater(String chartXml)
        {
            doc = ElementChartBase.parseXml(chartXml);
            XmlNodeList nodeList = doc.selectNodesWithNamespace("c",
                    "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:f");
            Iterator formulaNodeIter = nodeList.iterator();
            while(formulaNodeIter.hasNext())
            {
                XmlElement2 formulaNode = (XmlElement2) formulaNodeIter.next();
                formulaNodes.add(formulaNode);
            }
        }

        public List<XmlElement2> getFormulaNodes()
        {
            return formulaNodes;
        }

        public String toXmlString() throws TinyException
        {
            return doc.toXmlString(false);
        }
    }
}
