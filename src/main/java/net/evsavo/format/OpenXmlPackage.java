/*
 * Loads a whole OpenXML zip package into memory and drives the parsing of its XML parts into a
 * report handler. The constructor reads every zip entry, the content-types document and the root
 * relationships, and works out the file type from the main part's content type when it is not
 * given. parse then runs one of three routines: wordprocessing, workbook or presentation. Each
 * routine loads the content-type maps and the main relationships, then calls parsePart on the
 * parts it needs in a fixed order. During each parsePart call the current relation ID, part
 * relationships and path are set, and handler callbacks read them back through the public getters.
 */
package net.evsavo.format;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.document.DocHeader;
import net.evsavo.document.EmbeddedFont;
import net.evsavo.document.PageHeader;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.drawing.ElementPptxConnectorShape;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.document.element.excel.PivotCacheRecord;
import net.evsavo.document.element.excel.PivotTablePart;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.ZipReader;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlListener;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.font.DocxTemplate;
import net.evsavo.format.pptx.PptxPart;
import net.evsavo.format.pptx.PptxParser;
import net.evsavo.format.pptx.PptxTheme;
import net.evsavo.format.pptx.PresentationParts;
import net.evsavo.format.xlsx.PivotCacheHandler;
import net.evsavo.format.xlsx.XlsxParser;
import net.evsavo.util.AssertException;
import net.evsavo.util.FileUtils2;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Data from an OpenXML (.docx, .xlsx, pptx...) stream.
 * Complete storage (memory) of zip file, relations, header information.
 */
public class OpenXmlPackage {
    /**
     * Parsed [Content_Types].xml, kept for the whole life of the package; detectFileType,
     * findContentTypeNodes and getOverrideContentType query it directly rather than through the
     * maps below.
     */
    private XmlDocument contentTypesXml;
    /**
     * Every zip entry with its bytes, in the order ZipReader returned them; getPartData searches
     * this list by exact, backslash-separated name.
     */
    private List<ZipReader.ZipEntryData> zipEntries;
    /**
     * Relationships of the main part, set by each parse routine before its first parsePart call;
     * parsePart iterates it, so parts must only be parsed through those routines.
     */
    private Relationships mainRelations;
    /**
     * Relationships of the part being parsed; parsePart sets it before the SAX parse and nulls it
     * afterwards, so relationship lookups fall back to mainRelations outside a part.
     */
    private Relationships partRelations;

    /**
     * The relation ID, in mainRelations of the doc being parsed (or "" if not found).
     */
    private String currentRelId;
    /**
     * Page headers keyed by the relation ID that was current when storePageHeader was called.
     */
    private Map<String, PageHeader> pageHeaders;
    /**
     * Either the value given to the constructor or the one detectFileType picked; parse and
     * parsePart branch on it.
     */
    private int fileType;
    /**
     * Relationships of the drawing most recently loaded by parseDrawing; it stays null until a
     * drawing has been parsed and is not reset afterwards.
     */
    private Relationships drawingRelations;
    /**
     * Path of the part or drawing whose SAX parse is running, in the slash form built by parsePart
     * or parseDrawing.
     */
    private String currentPath;
    /**
     * Extension to content type, from the Default entries; rebuilt by every loadContentTypes call.
     */
    private Map defaultContentTypes;
    /**
     * Part name, as written in the Override entry and normally with a leading slash, mapped to its
     * content type; null until loadContentTypes runs, so the content-type getters need a parse
     * routine to have started.
     */
    private Map<String, String> overrideContentTypes;

    /**
     * Read in parsePart to decide whether font relationships are loaded.
     */
    private ReportProperties reportProperties;

    /**
     * The main /_rels/.rels file for this document.
     */
    private XmlDocument rootRelsXml;

    static private Log LOG = Log.getLogger(OpenXmlPackage.class);

    /**
     * The key is a relation ID from mainRelations, as stored by storePageHeader.
     */
    public PageHeader getPageHeader(String key) {
        return pageHeaders.get(key);
    }

    /**
     * Keyed by currentRelId, so this must be called while parsePart is running for the header's
     * part; a part with no matching main relation stores under "", and each later store replaces
     * that entry.
     */
    public void storePageHeader(PageHeader hdr) {
        pageHeaders.put(currentRelId, hdr);
    }

    /**
     * Looks the ID up in the relations of the part being parsed, or in mainRelations when no part
     * is in progress.
     */
    public Relationship getRelationship(String key) {
        return getCurrentRelations().getById(key);
    }

    public Relationship getRelationshipByType(String type) {
        return getCurrentRelations().getByType(type);
    }

    /**
     * Return the part relations if they exist, else return mainRelations.
     *
     * @return currentRelations object
     */
    private Relationships getCurrentRelations() {
        return (partRelations != null ? partRelations : mainRelations);
    }

    /**
     * A malformed relationships file is logged and yields an empty set instead of an exception; a
     * missing file already yields an empty set from readRelations.
     */
    public Relationships loadRelations(String filename) {
        try {
            return readRelations(filename);
        } catch (TinyException ex) {
            LOG.warn("Reading relationships from file " + filename + "; Error: " + ex.getMessage(), ex);
            return new Relationships();
        }
    }

    /**
     * Resolves IDs only against the last drawing parseDrawing loaded, so it is meant for callbacks
     * made during that drawing's parse.
     */
    public Relationship getDrawingRelationship(String key) {
        return drawingRelations.getById(key);
    }

    /**
     * The path of the part being parsed, using backslashes.
     *
     * @return path chain
     */
    public String getCurrentPath() {
        return FileUtils2.toBackslashes(currentPath);
    }

    /**
     * The filename (in the package), such as "word\document.xml" of the main document file. The path is using backslashes and does not start with one.

     * @param type       type for rel, like "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument"
     * @param defaultName default name to return if type not found.
     * @return name of main document
     */
    public String getMainPartName(String type, String defaultName) {
        // The type is pasted into the XPath predicate, so it must not contain a double quote.
        XmlNode node = rootRelsXml.selectSingleNodeWithNamespace("r", "http://schemas.openxmlformats.org/package/2006/relationships",
                "/r:Relationships/r:Relationship[@Type=\"" + type + "\"]");
        // No relationship of that type, or a non-element match, gives the caller's default.
        if (!(node instanceof XmlElement2))
            return defaultName;
        // An empty Target is treated the same as a missing one.
        String filename = ((XmlElement2) node).getAttributeValue("Target");
        if (filename == null || filename.length() <= 0)
            return defaultName;

        // Example: Target "/word/document.xml" becomes "word\document.xml"; the default name is
        // returned as given, without this conversion.
        filename = filename.replace('/', '\\');
        if (filename.startsWith("\\"))
            filename = filename.substring(1);

        return filename;
    }

    /**
     * Create a new OpenXmlPackage based on the OpenXML (such as .pptx) passed in.
     *
     * @param fileType      type of file, 0 to detect it from the content types.
     * @param in            document stream to read
     * @param properties    report properties
     * @throws IOException  failure reading
     * @throws TinyException  parser choked
     */
    public OpenXmlPackage(int fileType, InputStream in, ReportProperties properties)
            throws IOException, TinyException {
        // The whole stream is read here; every later part lookup works on these in-memory entries.
        zipEntries = ZipReader.readEntries(in);
        // The content-types and root relationships documents are parsed before detection, because
        // detectFileType reads contentTypesXml.
        contentTypesXml = XmlDocument.parse(openStream("[Content_Types].xml"));
        rootRelsXml = XmlDocument.parse(openStream("_rels\\.rels"));
        // A fileType of 0 asks for detection from the content types.
        if (fileType == 0)
            detectFileType();
        else
            this.fileType = fileType;

        // Created only after the type is known; storePageHeader and getPageHeader rely on it.
        pageHeaders = new HashMap<String, PageHeader>();
        reportProperties = properties;
    }

    private void detectFileType() {
        // The main-part content types are tried in a fixed order: standard spreadsheet,
        // macro-enabled spreadsheet, standard wordprocessing, macro-enabled wordprocessing,
        // standard presentation, macro-enabled presentation. For each, Default entries are checked
        // before Override entries, and the first match sets the type.
        XmlNode mainOverNode = contentTypesXml.selectSingleNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]");
        // The spreadsheet pair is checked first, so a package declaring both a spreadsheet and a
        // wordprocessing main type is treated as a workbook.
        if (mainOverNode == null) {
            mainOverNode = contentTypesXml.selectSingleNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]");
        }
        if (mainOverNode == null) {
            mainOverNode = contentTypesXml.selectSingleNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]");
            if (mainOverNode == null) {
                mainOverNode = contentTypesXml.selectSingleNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                        "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]");
            }

            if (mainOverNode == null) {
                mainOverNode = contentTypesXml.selectSingleNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                        "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]");
                if (mainOverNode == null) {
                    mainOverNode = contentTypesXml.selectSingleNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                            "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]");
                }

                if (mainOverNode == null) {
                    mainOverNode = contentTypesXml.selectSingleNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                            "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]");
                    if (mainOverNode == null) {
                        mainOverNode = contentTypesXml.selectSingleNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]");
                    }

                    if (mainOverNode == null) {
                        mainOverNode = contentTypesXml.selectSingleNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]");
                        if (mainOverNode == null) {
                            mainOverNode = contentTypesXml.selectSingleNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                    "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]");
                        }
                        if (mainOverNode == null) {
                            mainOverNode = contentTypesXml.selectSingleNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                    "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]");
                            if (mainOverNode == null) {
                                mainOverNode = contentTypesXml.selectSingleNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                        "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]");
                            }
                            // When none of the six content types is present the assertion is
                            // raised, and fileType keeps its previous value.
                            if (mainOverNode == null) {
                                AssertException._assert(false);
                            } else {
                                // The codes set in this chain are 9, 11, 8, 12, 10 and 13,
                                // following the order listed at the top of the method.
                                fileType = 13;
                            }
                        } else {
                            fileType = 10;
                        }
                    } else {
                        fileType = 12;
                    }
                } else {
                    fileType = 8;
                }
            } else {
                fileType = 11;
            }
        } else {
            fileType = 9;
        }
    }

    public int getFileType() {
        return fileType;
    }

    public void parse(ReportContext hdlr) throws IOException, TinyException {
        // The format is recorded on the document header before any part is parsed, so handlers can
        // read it.
        hdlr.getDocument().getHeader().setFormat(fileType);
        // The six detected codes are paired by document kind; any other value parses nothing and
        // only ends parsing.
        switch (fileType) {
            // word documents
            case 8:
            case 12:
                parseWordDocument(hdlr);
                break;
            // workbooks
            case 9:
            case 11:
                parseWorkbook(hdlr);
                break;
            // presentations
            case 10:
            case 13:
                parsePresentation(hdlr);
                break;
        }

        // Finalises the document after the kind-specific routine, including when nothing was
        // parsed.
        hdlr.getDocument().endParsing();
    }

    private void parsePresentation(ReportContext hdlr) throws TinyException, IOException {
        // Fills the content-type maps before any part is parsed.
        loadContentTypes();

        // Presentation relationship targets are relative to the ppt folder, which is the prefix
        // parsePart adds for this file type.
        mainRelations = readRelations("ppt/_rels/presentation.xml.rels");

        // Themes are parsed first with a separate ThemeParser, and each one is wrapped in a
        // PptxTheme and added to the style sheet, so the style sheet holds them before the main
        // presentation part is parsed; hdlr must be a PptxParser.
        ThemeParser themeHdlr = new ThemeParser(this, hdlr.getTheme());
        parseParts("application/vnd.openxmlformats-officedocument.theme+xml", themeHdlr, null);
        for (Theme t : themeHdlr.getThemes()) {
            PptxTheme parsedTheme = new PptxTheme();
            parsedTheme.setTheme(t);
            ((PptxParser)hdlr).getStyleSheet().addTheme(parsedTheme);
        }

        // Code 13 was set for the macro-enabled presentation content type, so its main part is
        // searched under that type.
        if (fileType == 13)
            parseParts("application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml", hdlr, null);
        else
            parseParts("application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-package.core-properties+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.presentationml.tags+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.presentationml.tableStyles+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.presentationml.presProps+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.presentationml.viewProps+xml", hdlr, null);

        // Masters and layouts are parsed before the slides.
        parseParts("application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml", hdlr, null);
        // The folder has a trailing backslash because addVbaProject prefixes it directly to
        // relationship targets.
        addVbaProject(hdlr, "ppt\\");
        // Slides are parsed in slide-number order, not content-types order.
        parseSlides("application/vnd.openxmlformats-officedocument.presentationml.slide+xml", hdlr);

        DocHeader header = hdlr.getDocument().getHeader();

        // Relationship targets of master parts are combined with ppt/slideMasters, and those of
        // the slide parts list with ppt/slideLayouts, so the referenced files are found in the zip
        // and copied unchanged.
        addSlideResources(header, header.getPresentation().getMasterParts(), "ppt/slideMasters");
        addSlideResources(header, header.getPresentation().getSlideParts(), "ppt/slideLayouts");
        addMetadataRelations(header.getPresentation());

        // Media, tags and embedded fonts are taken straight from the zip entries, not from
        // relationships.
        addImages(header);
        addTags(header);
        addEmbeddedFonts(header.getPresentation());

        // Defaults are completed with a font size derived from the "word.version" property, so
        // that property must be present.
        header.completeDefaults(true, EvsavoReports.getDefFontSize(hdlr.getProperties().get("word.version").getInt()));
        hdlr.getDocument().endParsing();
    }

    private void addMetadataRelations(PresentationParts presentation) {
        // Only relations whose Target is exactly "metadata" are copied; the comparison is
        // case-sensitive.
        for (Relationship rel : mainRelations) {
            if (rel.getTarget().equals("metadata") == true)
                presentation.getRelationships().add(rel);
        }
    }

    /**
     * Copies each font file under ppt\fonts\ that a main relationship targets into the
     * presentation.
     */
    private void addEmbeddedFonts(PresentationParts presentation) {
        for (int ind=0; ind < zipEntries.size(); ind++) {
            ZipReader.ZipEntryData file = zipEntries.get(ind);
            String fileName = file.getFileName();

            if (fileName.startsWith("ppt\\fonts\\") == false)
                continue;

            // Drops the 4-character "ppt\" prefix and flips separators so the name matches
            // relationship targets: "ppt\fonts\font1.fntdata" becomes "fonts/font1.fntdata".
            fileName = fileName.substring(4).replace("\\", "/");

            for (Iterator<Relationship> itRel = mainRelations.iterator(); itRel.hasNext(); ) {
                Relationship rel = itRel.next();
                // Each matching relation adds its own EmbeddedFont, so a file targeted by two
                // relations is added twice, once per relation ID.
                if (rel.getTarget().equals(fileName) == true) {
                    EmbeddedFont font = new EmbeddedFont(file.getData(), fileName, rel.getId());
                    presentation.addEmbeddedFont(font);
                }
            }
        }
    }

    /**
     * Of each part's relations, only the tags, image, oleObject and vmlDrawing types are copied,
     * all in the same way; other types are ignored.
     */
    private void addSlideResources(DocHeader header, List<PptxPart> slides, String basedir) {
        for (PptxPart sl : slides) {
            for (Relationship rel : sl.getRelationships()) {
                switch (rel.getType()) {

                    // Tag
                    case "http://schemas.openxmlformats.org/officeDocument/2006/relationships/tags":
                        addSlideResource(rel, header, basedir);
                        break;

                    case "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image":
                        addSlideResource(rel, header, basedir);
                        break;

                    case "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject":
                        addSlideResource(rel, header, basedir);
                        break;

                    case "http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing":
                        addSlideResource(rel, header, basedir);
                        break;
                }
            }
        }
    }

    private void addSlideResource(Relationship rel, DocHeader header, String basedir) {
        // The target is relative to the part's folder and is combined with basedir by
        // FileUtils2.combinePath.
        String fname = FileUtils2.combinePath(basedir, rel.getTarget());
        // Check if we already parsed/added this file
        if (header.getBlindCopyFiles().contains(fname) == true) {
            return;
        }
        // getPartData returns null when no zip entry has that name.
        byte[] fdata = getPartData(fname);
        fname = OpenXmlOutputBuilder.mediaFilename(fname);
        header.addBlindCopyFile(fname, fdata);

        // Do we need to look at a rels as well?
        Pattern pat = Pattern.compile("ppt/drawings/vmlDrawing(\\d+)\\.vml");
        Matcher mat = pat.matcher(fname);
        if (mat.matches() == true) {
            fname = String.format("ppt/drawings/_rels/vmlDrawing%s.vml.rels", mat.group(1));
            fdata = getPartData(fname);

            // There may not be an associated rels
            if (fdata != null) {
                header.addBlindCopyFile(fname, fdata);
            }
        }
    }

    private void parseWorkbook(ReportContext hdlr) throws TinyException, IOException {
        // Core properties, theme, styles and shared strings are parsed before the workbook part,
        // which sets up the sheet list read below.
        loadContentTypes();
        mainRelations = readRelations("xl/_rels/workbook.xml.rels");
        parseParts("application/vnd.openxmlformats-package.core-properties+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.theme+xml", new ThemeParser(this, hdlr.getTheme()), null);
        parseParts("application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml", hdlr, null);
        // Code 11 was set for the macro-enabled workbook content type.
        if (fileType == 11)
            parseParts("application/vnd.ms-excel.sheet.macroEnabled.main+xml", hdlr, null);
        else
            parseParts("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml", hdlr, null);

        ElementWorkbook workbook = hdlr.getDocument().getHeader().getWorkbook();

        // connections.xml
        Relationship connectionsRelationship = mainRelations.getByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections");
        // The connections part is optional; its target is relative to xl/.
        if (connectionsRelationship != null) {
            String connectionsXmlPath = "xl/" + connectionsRelationship.getTarget();
            XmlDocument connectionsXml = XmlDocument.parse(openStream(connectionsXmlPath));
            workbook.addConnections(connectionsXml);
        }
        addVbaProject(hdlr, "xl\\");

        // PivotCache Definitions, loaded before the sheets are parsed
        Iterator<Relationship> it = mainRelations.iterator();
        // Every main relation is passed; addPivotCacheDefinition ignores all but pivot cache
        // definitions.
        while (it.hasNext()) {
            Relationship rel = it.next();
            addPivotCacheDefinition(rel, workbook);
        }

        // Sheets are parsed in the workbook's own order, each found through its relation ID in
        // mainRelations; hdlr must be both a ReportHandler and an XlsxParser.
        for (int ind = 0; ind < workbook.getSheetCount(); ind++) {
            String id = workbook.getSheet(ind).getRelationshipId();     // id
            String filename = mainRelations.getById(id).getTarget();    // filename
            ((ReportHandler) hdlr).setProgress(ind);
            ((ReportHandler) hdlr).finish();
            // The leading slash is stripped by parsePart; example: target "worksheets/sheet1.xml"
            // becomes "xl/worksheets/sheet1.xml".
            parsePart("/xl/" + filename, "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml", hdlr);

            ElementWorksheet wks = ((XlsxParser) hdlr).getCurrentWorksheet();
            // The target is cut to its last segment to find the sheet's rels:
            // "worksheets/sheet1.xml" gives "xl/worksheets/_rels/sheet1.xml.rels". A missing rels
            // file gives an empty set, not null.
            filename = filename.substring(filename.lastIndexOf('/')+1,filename.length());
            Relationships excelTableRelations = readRelations("xl/worksheets/_rels/" + filename + ".rels");
            // Walks the table IDs the sheet parse recorded until getId returns null, resolving
            // each in the sheet's rels and keeping only the file name: "../tables/table2.xml"
            // becomes "/xl/tables/table2.xml".
            for (int i1 = 0; ((XlsxParser) hdlr).getCurrentWorksheet().getId(i1) != null; i1++) {
                String tb = wks.getId(i1);
                if (tb != null && excelTableRelations != null)
                    filename = excelTableRelations.getById(tb).getTarget();
                filename = filename.substring(filename.lastIndexOf('/')+1,filename.length());
                filename = "/xl/tables/".concat(filename);
                parsePart(filename, "application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml", hdlr);
            }

            // If we have any PivotTable, we want to load them and add them to the current worksheet.
            // Note that a worksheet may have multiple PivotTable
            if (excelTableRelations != null) {
                // Every relation of the sheet is offered; addPivotTable keeps only the pivot table
                // ones.
                for (Iterator<Relationship> i = excelTableRelations.iterator(); i.hasNext(); ) {
                    Relationship rel = i.next();
                    addPivotTable(rel, workbook, wks);
                }
            }
        }
    }

    private void addPivotCacheDefinition(Relationship rel, ElementWorkbook wkb) throws TinyException, IOException {
        // Matching on the end of the type lets any namespace prefix of the relationship type be
        // accepted.
        if (rel.getType().endsWith("relationships/pivotCacheDefinition") == true) {
            loadPivotCacheDefinition(rel.getId(), "xl/" + rel.getTarget(), wkb);
        }
    }

    private void addPivotTable(Relationship rel, ElementWorkbook wkb, ElementWorksheet wks) throws TinyException {
        // The target is expected to start with "..", which is replaced by "xl":
        // "../pivotTables/pivotTable1.xml" becomes "xl/pivotTables/pivotTable1.xml".
        if (rel.getType().endsWith("relationships/pivotTable") == true) {

            // Be aware of multiples definition in case the XLSX is "illegal"
            // We need to check if relations of type: pivot, pivotCacheDefinition
            loadPivotTable(rel.getId(), "xl" + rel.getTarget().substring(2), wks, wkb);
        }
    }

    private void loadPivotTable(String rId, String filepath, ElementWorksheet wks, ElementWorkbook wkb) throws TinyException {
        // The pivot table is kept as raw bytes under its relation ID, not parsed, and added to the
        // worksheet's drawings.
        PivotTablePart pt = new PivotTablePart(rId, getPartData(filepath));
        wks.addDrawing(pt);

        // Link the pivot table to its cache definition
        addPivotTableRelations(filepath, pt, wkb);
    }

    private void addPivotTableRelations(String filepath, PivotTablePart pt, ElementWorkbook wkb) throws TinyException {
        // Only the file name is kept, so the rels are always looked for under
        // xl/pivotTables/_rels/: "pivotTable1.xml" gives
        // "xl/pivotTables/_rels/pivotTable1.xml.rels".
        int pos = filepath.lastIndexOf("/");
        String filename = filepath.substring(pos + 1);
        String relFilepath = "xl/pivotTables/_rels/" + filename + ".rels";
        Relationships rels = readRelations(relFilepath);
        if (rels != null) {
            for (Iterator<Relationship> it = rels.iterator(); it.hasNext(); ) {
                Relationship rel = it.next();
                addPivotTableRelation(rel, pt, wkb);
            }
        }
    }

    private void addPivotTableRelation(Relationship rel, PivotTablePart pt, ElementWorkbook wkb) {
        // The cache definition's target becomes the pivot table's value; when several are listed,
        // the last one wins.
        if (rel.getType().endsWith("relationships/pivotCacheDefinition") == true) {
            pt.setValue(rel.getTarget());
        }
    }

    private void loadPivotCacheDefinition(String rId, String filepath, ElementWorkbook wkb) throws TinyException, IOException {
        // The cache object is obtained by the workbook relation ID, and the definition is parsed
        // into it by a PivotCacheHandler instead of the report handler.
        PivotCache pc = wkb.getPivotCache(rId);
        parsePart(filepath, "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheDefinition+xml", new PivotCacheHandler(pc));

        // For PivotCache, we expect PivotCacheDefinition and several PivotCacheRecord
        addPivotCacheRelations(filepath, pc);
    }

    private void addPivotCacheRelations(String filepath, PivotCache pc) throws TinyException {
        // The rels folder is fixed: "xl/pivotCache/pivotCacheDefinition1.xml" gives
        // "xl/pivotCache/_rels/pivotCacheDefinition1.xml.rels".
        int pos = filepath.lastIndexOf("/");
        String filename = filepath.substring(pos + 1);
        String relFilepath = "xl/pivotCache/_rels/" + filename + ".rels";
        Relationships rels = readRelations(relFilepath);
        if (rels != null) {
            for (Iterator<Relationship> it = rels.iterator(); it.hasNext(); ) {
                Relationship rel = it.next();
                addPivotCache(rel, pc);
            }
        }
    }

    private void addPivotCache(Relationship rel, PivotCache pc) {
        String relType = rel.getType();
        // Record targets are relative to xl/pivotCache/: "pivotCacheRecords1.xml" becomes
        // "xl/pivotCache/pivotCacheRecords1.xml".
        if (relType.endsWith("relationships/pivotCacheRecords") == true) {
            addPivotCacheRecord(rel.getId(),"xl/pivotCache/" + rel.getTarget(), pc);
        }
    }

    private void addPivotCacheRecord(String rId, String filepath, PivotCache pc) {
        // Records are stored as raw bytes under their relation ID, in rels order.
        PivotCacheRecord pcr = new PivotCacheRecord(rId, getPartData(filepath));
        pc.addRecord(pcr);
    }

    /**
     * Bundles every vbaProject part the main relations point to as a macro on the document header,
     * together with its rels file and the parts those rels name.
     */
    private void addVbaProject(ReportContext hdlr, String folder) throws TinyException {
        for (Iterator<Relationship> it = mainRelations.iterator(); it.hasNext(); ) {
            Relationship rShip = it.next();

            if (rShip.getType().equals("http://schemas.microsoft.com/office/2006/relationships/vbaProject") == true) {
                // Notice: vbaProject can be in either the (xl|word|ppt) folder, in case this function is used for other types of document
                String filename = folder + rShip.getTarget();
                // Example: folder "word\" and target "vbaProject.bin" give "word\vbaProject.bin";
                // getPartData accepts the mixed separators.
                byte[] data = getPartData(filename);
                PackageBundle macro = new PackageBundle(rShip.getTarget(), data);
                hdlr.getDocument().getHeader().addMacro(macro);

                // Example: "word\_rels\vbaProject.bin.rels".
                filename = folder + "_rels\\" + rShip.getTarget() + ".rels";
                Relationships binRels = readRelations(filename);
                // readRelations returns an empty set rather than null for a missing file, so a
                // missing rels gives null relsData and an inner loop with nothing to do.
                if (binRels == null) {
                    continue;
                }

                byte[] relsData = getPartData(filename);
                macro.setRelsContents(relsData);

                for (Iterator<Relationship> binIt = binRels.iterator(); binIt.hasNext(); ) {
                    Relationship binRship = binIt.next();
                    // Only wordVbaData relations are bundled with the macro.
                    if (binRship.getType().equals("http://schemas.microsoft.com/office/2006/relationships/wordVbaData") == true) {
                        String binFilename = folder + binRship.getTarget();
                        byte[] binData = getPartData(binFilename);
                        // The content type is taken from the part's Override entry, if any.
                        String relFilename = "/" + binFilename.replace('\\', '/');
                        macro.addFile(new PackageBundle.PackageFile(binFilename, binData, getOverrideContentType(relFilename)));
                    }
                }
            }
        }
    }

    private void parseWordDocument(ReportContext hdlr) throws TinyException, IOException {
        // Sets hyphenation on the header without marking it dirty.
        hdlr.getDocument().getHeader().getHyphenateProp().setValueNoDirty(true);
        // looks at [Content_Types].xml
        loadContentTypes();
        // The file name can be something other than "word\document.xml"
        String filenameDocument = getMainPartName("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument", "word/document.xml");
        // BaseFormat.relsPathOf derives the main part's rels path, so mainRelations holds the
        // document's relationships rather than the package root's.
        mainRelations = readRelations(BaseFormat.relsPathOf(filenameDocument));

        // Properties, settings, fonts, theme, numbering, styles, footnotes, headers and footers
        // are all parsed before the main document part.
        parseParts("application/vnd.openxmlformats-officedocument.extended-properties+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-package.core-properties+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.theme+xml", new ThemeParser(this, hdlr.getTheme()), null);
        parseParts("application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.wordprocessingml.footnotes+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml", hdlr, null);
        parseParts("application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml", hdlr, null);
        addVbaProject(hdlr, "word\\");
        // Code 12 was set for the macro-enabled document content type; in both branches the main
        // part name is passed as the fallback for a content-type entry without a PartName.
        if (fileType == 12) // Generated by MacroEnabled Template Document
            parseParts("application/vnd.ms-word.document.macroEnabled.main+xml", hdlr, filenameDocument); // main document
        else
            parseParts("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml", hdlr, filenameDocument); // main document

        // Defaults are completed with a font size derived from the "word.version" property.
        hdlr.getDocument().getHeader().completeDefaults(true, EvsavoReports.getDefFontSize(hdlr.getProperties().get("word.version").getInt()));
    }

    private void loadContentTypes() throws TinyException {
        // Reparses the content-types part rather than reusing contentTypesXml, and rebuilds both
        // maps on every call.
        XmlDocument doc = XmlDocument.parse(openStream("[Content_Types].xml"));

        defaultContentTypes = new HashMap<String, String>();
        XmlNodeList list = doc.selectNodesWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Default");
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                XmlElement2 element = (XmlElement2) it.next();
                // A repeated Extension keeps the last ContentType seen.
                defaultContentTypes.put(element.getAttributeValue("Extension"), element.getAttributeValue("ContentType"));
            }
        }

        overrideContentTypes = new HashMap<String, String>();
        list = doc.selectNodesWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override");
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                XmlElement2 element = (XmlElement2) it.next();
                // Keys keep the PartName exactly as written, usually with a leading slash, which
                // is why lookups by part name must use that form.
                overrideContentTypes.put(element.getAttributeValue("PartName"), element.getAttributeValue("ContentType"));
            }
        }
    }

    private Relationships readRelations(String filename) throws TinyException {
        Relationships relationships = new Relationships();

        // A missing rels part yields an empty Relationships, never null.
        InputStream stream = openStream(filename);
        if (stream == null)
            return relationships;

        XmlDocument rels = XmlDocument.parse(stream);
        XmlNodeList list = rels.selectNodesWithNamespace("rel", "http://schemas.openxmlformats.org/package/2006/relationships",
                "/rel:Relationships/rel:Relationship");
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                XmlElement2 node = (XmlElement2) it.next();
                // Each Relationship element becomes one entry, with its Id, Type, Target and
                // TargetMode attributes.
                relationships.add(new Relationship(node.getAttributeValue("Id"), node.getAttributeValue("Type"), node.getAttributeValue("Target"), node.getAttributeValue("TargetMode")));
            }
        }

        return relationships;
    }

    /**
     * Parse the file(s) according to the [Content_Types].xml definition.
     *
     * @param typeName        what type of document to look for ("application/vnd.openxmlformats-officedocument.extended-properties+xml" is the most common).
     * @param hdlr            the handler to call parse events.
     * @param defaultFilename if [Content_Types].xml says the document is there, but does not provide a name (overridden by what it does provide.
     * @throws TinyException on Xml failure.
     * @throws IOException   on stream failure.
     */
    private void parseParts(String typeName, XmlListener hdlr, String defaultFilename)
            throws TinyException, IOException {
        // Override entries are used when any match; Default entries are used only when none do.
        XmlNodeList list = findContentTypeNodes(typeName);
        if (list == null || list.size() == 0)
            return;

        Iterator it = list.iterator();
        while (it.hasNext()) {
            XmlElement2 ndContentType = (XmlElement2) it.next();
            String filename = ndContentType.getAttributeValue("PartName");
            // Default entries carry no PartName, so they are parsed only when the caller supplies
            // defaultFilename.
            if (filename == null || filename.length() == 0) {
                if (defaultFilename == null)
                    continue;
                filename = defaultFilename;
            }
            // glossary is auto-text to be inserted in the document - so can never be items like %fieldname% etc.
            if (filename.toLowerCase().contains("word/glossary/"))
                continue;
            // Parts are parsed in the order their entries appear in the content types.
            parsePart(filename, typeName, hdlr);
        }
    }

    /**
     * Parse the file(s), in pptx only, according to the [Content_Types].xml definition.
     *
     * @param typeName        what type of document to look for ("application/vnd.openxmlformats-officedocument.extended-properties+xml" is the most common).
     * @param hdlr            the handler to call parse events.
     * @param defaultFilename if [Content_Types].xml says the document is there, but does not provide a name (overridden by what it does provide.
     * @throws TinyException on Xml failure.
     * @throws IOException   on stream failure.
     */
    private void parsePartsWithStore(String typeName, XmlListener hdlr, String defaultFilename)
            throws TinyException, IOException {
        // Finds and filters parts the same way as parseParts; hdlr must be a PptxParser.
        XmlNodeList list = findContentTypeNodes(typeName);
        if (list == null || list.size() == 0)
            return;

        PptxParser pptxParser = (PptxParser) hdlr;
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            XmlElement2 node = (XmlElement2) it.next();
            String filename = node.getAttributeValue("PartName");
            if (filename == null || filename.length() == 0) {
                if (defaultFilename == null)
                    continue;
                filename = defaultFilename;
            }
            // glossary is auto-text to be inserted in the document - so can never be items like %fieldname% etc.
            if (filename.toLowerCase().indexOf("word/glossary/") != -1)
                continue;
            parsePart(filename, typeName, hdlr);

            // Store the part in the document header
            pptxParser.getDocument().getHeader().addBlindCopyFile(filename, getPartData(filename));
        }
    }

    /**
     * Get the content type for the matching partname.
     *
     * @param partName  full part (slashes, not backslashes, with leading slash) to look for.
     * @return  the content type for the partName or null if not found.
     */
    public String getContentType(String partName) {
        // Exact match on the Override part name, such as "/ppt/slides/slide1.xml"; it needs
        // loadContentTypes to have run.
        return overrideContentTypes.get(partName);
    }

    /**
     * Get the content type for the matching partname.
     * This version does not look "up" the tree (ie: /parts/slides/slide1.xml will match /*\/slide1.xml). The path delimiters do not matter (i.e. can be slashes or backslashes).
     *
     * @param endOfName  the end of the part name.
     * @return  the content type for the partName or null if not found.
     */
    public String getContentTypeByName(String endOfName) {
        // Leading dots and slashes are stripped: "./slides/slide1.xml" becomes
        // "slides/slide1.xml".
        endOfName = endOfName.replace("\\","/").trim();
        while (endOfName.length() > 0 && (endOfName.charAt(0) == '.' || endOfName.charAt(0) == '/'))
            endOfName = endOfName.substring(1);

        for (Map.Entry<String, String> entry : overrideContentTypes.entrySet()) {
            String fullname = entry.getKey().replace("\\","/").trim();
            // The match must fall on a segment boundary: "/ppt/slides/slide1.xml" matches
            // "slides/slide1.xml", while "/ppt/slides/myslide1.xml" also ends with "slide1.xml"
            // but has 'y' before it and is skipped.
            if (fullname.endsWith(endOfName)) {
                int index = fullname.length() - endOfName.length() - 1;
                if (index >= 0 && fullname.charAt(index) != '/') {
                    DebugException2.breakIfDebug();  // should have had a slash
                    continue;
                }

                // The map is a HashMap, so when several part names match, which one is returned is
                // not defined.
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Get the part name for the first matching content type.
     *
     * @param contentType full/complete content type to look for.
     * @return the matching partName or null if not found.
     */
    public String getPartNameByContentType(String contentType) {
        // Iteration follows HashMap order, so with several parts of the same type the one returned
        // is arbitrary; the name keeps its content-types form.
        for (Map.Entry<String, String> entry : overrideContentTypes.entrySet()) {
            if (entry.getValue().equals(contentType) == true)
                return entry.getKey();
        }
        return null;
    }

    /**
     * The type is inserted into the XPath predicate, so it must not contain a double quote.
     */
    private XmlNodeList findContentTypeNodes(String typeName) {
        XmlNodeList list = contentTypesXml.selectNodesWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override[@ContentType=\"" + typeName + "\"]");
        if (list != null && list.size() > 0) {
            return list;
        }

        return contentTypesXml.selectNodesWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Default[@ContentType=\"" + typeName + "\"]");
    }

    private String getOverrideContentType(String partName) {
        // Queries the parsed content-types XML directly, so unlike getContentType it works before
        // loadContentTypes; the PartName must match exactly.
        XmlElement2 part = (XmlElement2) contentTypesXml.selectSingleNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override[@PartName=\"" + partName + "\"]");
        if (part == null)
            return null;

        return part.getAttributeValue("ContentType");
    }

    /**
     * Orders ElementBlock objects by ascending getZIndex; any other object fails the cast.
     */
    private class PositionComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            ElementBlock elem1 = (ElementBlock)o1;
            ElementBlock elem2 = (ElementBlock)o2;

            // Ascending ZLevel
            int rtn =  Long.compare(elem1.getZIndex(), elem2.getZIndex());
            if (rtn != 0) {
                return rtn;
            }

            // Ascending ZIndex
            return  Long.compare(elem1.getZIndex(), elem2.getZIndex());
        }
    }

    private int getSlideIndex(String filename) {
        // Example: "/ppt/slides/slide12.xml" takes the text between the last "slide" and ".xml",
        // which is "12"; a non-numeric remainder throws NumberFormatException.
        int slideIndex = filename.lastIndexOf("slide");
        int dotXmlIndex = filename.lastIndexOf(".xml");

        String sub = filename.substring(slideIndex + 5, dotXmlIndex);
        return Integer.parseInt(sub);
    }

    private void parseSlides(String typeName, XmlListener hdlr) throws TinyException, IOException {
        XmlNodeList list = findContentTypeNodes(typeName);
        if (list == null || list.size() == 0)
            return;

        // We want to have them properly ordered so we can sort them
        String filenames[] = new String[list.size()];

        for (Iterator it = list.iterator(); it.hasNext(); ) {
            XmlElement2 node = (XmlElement2) it.next();
            String filename = node.getAttributeValue("PartName");
            filenames[getSlideIndex(filename) - 1] = filename;
        }
        for (int index = 0; index < filenames.length; index++) {
            String filename = filenames[index];
            DebugException2.breakIf(filename == null);
            if (filename != null) {
                PptxParser pptxParser = (PptxParser) hdlr;
                // The body size is taken before parsing, so the scan below touches only the
                // elements this slide added.
                int docLen = pptxParser.getDocument().getBody().size();
                parsePart(filename, typeName, hdlr);

                // Group the positioned shapes and connectors of this slide together,
                // at the position of the first of them
                ArrayList pptxObjects = new ArrayList();
                int posInsert = -1;
                // Positioned shapes and connectors are pulled out in order and put back as one
                // contiguous run at the first one's index. Example: added [P1, A, P2, C], with A
                // positioned and C a connector, becomes [P1, A, C, P2]. The insert index stays
                // valid because nothing before it is removed.
                for (ListIterator li = pptxParser.getDocument().getBody().listIterator(docLen); li.hasNext(); ) {
                    Element elemOn = (Element) li.next();
                    if ((elemOn instanceof ElementAbsPosition) == true || (elemOn instanceof ElementPptxConnectorShape) == true) {
                        if (posInsert == -1) {
                            posInsert = li.previousIndex();
                        }
                        pptxObjects.add(elemOn);
                        li.remove();
                    }
                }

                if (pptxObjects.size() > 0) {
                    pptxParser.getDocument().getBody().addAll(posInsert, pptxObjects);
                }
            }
        }
    }

    /**
     * Store the images in the Document header.
     *
     * @param header         target
     */
    private void addImages(DocHeader header) {
        // Every entry under ppt\media\ is registered as a picture whether or not any slide refers
        // to it.
        int ind;
        for (ind = 0; ind < zipEntries.size(); ind++) {
            ZipReader.ZipEntryData file = zipEntries.get(ind);
            String fileName = file.getFileName();

            if (fileName.startsWith("ppt\\media\\") == false)
                continue;

            String name;
            int periodInd = fileName.lastIndexOf('.');
            // The name keeps its folder but loses the extension: "ppt\media\image1.png" gives name
            // "ppt\media\image1" and type text ".png"; a name with no period makes substring
            // throw.
            name = fileName.substring(0, periodInd);

            header.addPicture(name, HtmlImage.stringToType(fileName.substring(fileName.lastIndexOf("."))), file.getData(), false);
        }
    }

    private void addTags(DocHeader header) {
        int ind;
        for (ind = 0; ind < zipEntries.size(); ind++) {
            ZipReader.ZipEntryData file = zipEntries.get(ind);
            String fileName = file.getFileName();

            // Tag parts are copied under their zip name in backslash form, with no duplicate
            // check.
            if (fileName.startsWith("ppt\\tags\\") == false)
                continue;

            header.addBlindCopyFile(fileName, file.getData());
        }
    }

    /**
     * Parse the given file.
     *
     * @param filename        full filename ("word/document.xml")
     * @param contentType     content type for file.
     * @param hdlr            handler for XML data.
     * @throws TinyException  if parser gives problem.
     * @throws IOException    on stream failure.
     */
    private void parsePart(String filename, String contentType, XmlListener hdlr)
            throws TinyException, IOException {
        // BaseFormat handlers are told the content type before any callback, so they can tell
        // which part type is being parsed.
        if (hdlr instanceof BaseFormat)
            ((BaseFormat) hdlr).setContentType(contentType);

        filename = filename.trim();
        // Example: "/word/document.xml" becomes "word/document.xml", the form used to match
        // relationship targets.
        if (filename.startsWith("/"))
            filename = filename.substring(1).trim();

        // find the corresponing rel id for this page (if any) for the post-processing
        currentRelId = "";
        // Targets are prefixed by the folder for the file type and compared exactly: target
        // "header1.xml" in a wordprocessing package matches "word/header1.xml". Without a match
        // currentRelId stays "".
        for (Iterator<Relationship> itRel = mainRelations.iterator(); itRel.hasNext(); ) {
            Relationship rel = itRel.next();
            String relFilename;
            if (this.fileType == 11 || this.fileType == 9)
                relFilename = "xl/" + rel.getTarget();
            else if (this.fileType == 12 || this.fileType == 8)
                relFilename = "word/" + rel.getTarget();
            else
                relFilename = "ppt/" + rel.getTarget();
            if (filename.equals(relFilename) == true) {
                currentRelId = rel.getId();
                break;
            }
        }

        // Get the rels of the current filename
        int pos = filename.lastIndexOf('/');
        if (pos == -1)
            pos = filename.lastIndexOf('\\');
        DebugException2.breakIf(pos == -1);    // we should always have "/"

        // Example: "word/header1.xml" gives "word/_rels/header1.xml.rels".
        String relPartFilename = filename.substring(0, pos + 1) + "_rels/" + filename.substring(pos + 1) + ".rels";
        partRelations = readRelations(relPartFilename);

        // Load the drawings and embedded fonts
        if (partRelations != null) {
            // Drawings are parsed before the part itself, so the handler receives a drawing's
            // content ahead of the part that refers to it.
            for (Iterator<Relationship> it = partRelations.iterator(); it.hasNext(); ) {
                Relationship rel = it.next();

                String type = rel.getType();

                if (type.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing")) {
                    parseDrawing(rel, hdlr);
                }
                else if (reportProperties.getBoolean("use.embedded-fonts") == true && type.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/font") && hdlr instanceof DocxTemplate) {
                    parseEmbeddedFont(rel, (DocxTemplate) hdlr);
                }
            }
        }

        // Set after the drawings are parsed, because parseDrawing also writes currentPath.
        currentPath = filename;
        XmlSaxHandler.parse(openStream(filename), hdlr);
        // Cleared so relationship lookups return to mainRelations once the part is done.
        partRelations = null;
    }

    private void parseDrawing(Relationship rel, XmlListener hdlr) throws IOException {
        // The target is always resolved against xl/worksheets, and the handler must be an
        // XlsxParser.
        String drawFilename = FileUtils2.combinePath("xl/worksheets", rel.getTarget());
        int pos = drawFilename.lastIndexOf('/');
        DebugException2.breakIf(pos == -1);    // we should never have just a filename
        // Example: "xl/drawings/drawing1.xml" gives "xl/drawings/_rels/drawing1.xml.rels", read
        // for getDrawingRelationship.
        String relDrawFilename = drawFilename.substring(0, pos + 1) + "_rels/" + drawFilename.substring(pos + 1) + ".rels";
        drawingRelations = readRelations(relDrawFilename);

        // The drawing content type is swapped in for this parse and the previous one is restored
        // afterwards, so the enclosing part keeps its own type.
        ContentTypeSwap ctSaver = new ContentTypeSwap(hdlr).setContentType("application/vnd.openxmlformats-officedocument.drawing+xml");
        currentPath = drawFilename;
        ((XlsxParser) hdlr).context = rel;
        XmlSaxHandler.parse(openStream(drawFilename), hdlr);
        ((XlsxParser) hdlr).context = null;
        ctSaver.restoreContentType();
    }

    private void parseEmbeddedFont(Relationship rel, DocxTemplate hdlr) {
        // Font targets are resolved against the word folder; the raw bytes go to the handler with
        // the relation ID and target.
        String drawFilename = FileUtils2.combinePath("word", rel.getTarget());
        byte[] fontBytes = getPartData(drawFilename);
        hdlr.addFontData(rel.getId(), fontBytes, rel.getTarget());
    }

    /**
     * Opens a part of the package, or returns null if there is no such part.
     */
    private InputStream openStream(String filename) {
        // Parts are served from the in-memory zip data, so no stream ever needs closing.
        byte[] data = getPartData(filename);
        if (data == null)
            return null;

        return new ByteArrayInputStream(data);
    }

    public byte[] getPartData(String filename) {
        // Names are compared in backslash form, exactly and case-sensitively: "xl/styles.xml" is
        // looked up as "xl\styles.xml". The first entry with that name wins.
        filename = FileUtils2.toBackslashes(filename);
        int ind;
        for (ind = 0; ind < zipEntries.size(); ind++) {
            ZipReader.ZipEntryData file = zipEntries.get(ind);
            if (file.getFileName().equals(filename))
                return file.getData();
        }
        return null;
    }

    /**
     * Return a list of all the (zip) part names, such as "parts\read.xml".
     *
     * @return list of names.
     */
    public List getPartNames() {
        // Names are returned in zip entry order as stored.
        List names = new ArrayList();
        int ind;
        for (ind = 0; ind < zipEntries.size(); ind++) {
            ZipReader.ZipEntryData file = zipEntries.get(ind);
            names.add(file.getFileName());
        }
        return names;
    }

    /**
     * Clear out the data files (for smaller number in memory after their use).
     */
    public void clear() {
        // After this getPartData finds nothing, so no part can be parsed again; the content-type
        // data and mainRelations are kept.
        zipEntries.clear();
        if (partRelations != null)
            partRelations.clear();
        if (pageHeaders != null)
            pageHeaders.clear();
        if (drawingRelations != null)
            drawingRelations.clear();
    }
}
