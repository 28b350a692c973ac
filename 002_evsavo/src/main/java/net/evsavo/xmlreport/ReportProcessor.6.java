package net.evsavo.xmlreport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.LocaleHelper;
import net.evsavo.util.StringUtils;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.StyleMerger;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * The (internal to the library) class that generates a report using an existing template and an existing data source.
 */

public class ReportProcessor implements ProcessorContext {

    private static final Log log = Log.getLogger(ReportProcessor.class);
    /**
     * True if inline is on by default.
     */
    private static boolean defaultInline = false;

    /**
     * Filled on first use by findAccessProvider.
     */
    private List<BaseAccessProvider> accessProviders = null;

    private final ReportProperties properties;

    /**
     * The current state of reporting errors.
     */
    private ErrorHandler errorHandler = new ErrorHandler();
    /**
     * Default for the use-parent-format attribute of an import tag.
     */
    private boolean defaultUseParentFormat;
    /**
     * The current state of the datasource, so we know what we need to export to write data retriever files for the next
     * phase.
     */
    private StyleMerger datasourceState = new StyleMerger();

    /**
     * Import tags whose import is deferred to output time (XLSX templates), with the section each one is in.
     */
    private Map<ImportTag, ElementSection> importSections = new HashMap<ImportTag, ElementSection>();
    /**
     * The stack of datasources, so when we import them, we can push a new one and pop it when we leave the import.
     */
    public DataSourceStack dataSources;
    /**
     * Number of Groups tags nested inside the currently active one.
     */
    public int counter = 0;
    /**
     * The calling ProcessReport object,
     */
    private ProcessReport processReport;
    /**
     * The locale passed in by user, or use the JVM default.
     */
    private java.util.Locale locale;
    /**
     * The output document header we are building.
     */
    private DocHeader docHeader;

    /**
     * The output document body we are building.
     */
    private DocBody body;
    /**
     * The current section - since the body can be sections, this contains the header/footer that currently applies and
     * if the tag needs in indentLevel attribute, that is also in here. Will always be SectionBody types (SectionHeader
     * and SectionFooter are inside this one) except SectionHeader and SectionFooter thenmselves can be put in directly.
     */
    public ElementSection currentSection;

    /**
     * The current position in the template. Only non-null when getDebugInfo is true or we are processing a template
     * that imports other templates.
     */
    private DocumentPosition position = mainPosition;

    /**
     * A list of all the &lt;import&gt; tags we processed in the current template. Only non-null when getDebugInfo is
     * true or we are processing a template that imports other templates.
     */
    public List<ImportInfo> importInfos;
    /**
     * nested importInfos
     */
    public List<List<ImportInfo>> importInfos2 = new ArrayList<List<ImportInfo>>();

    /**
     * The stack of nested xml elements we are currently in, so we know where to write the attributes.
     */
    private java.util.LinkedList<XmlWriter> elementStack;

    /**
     * data used for handling &lt;table-foreach&gt;, one for each level of nesting
     */
    private static class VerticalMerge {

        ElementCell cell;
        int rowIndex;

        public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return null != cell;
        }

        public void release() {
            // A merge spanning fewer than two rows is cleared. Either way, the cell reference is
            // dropped, so hasCell is false afterward.
            if (null != cell && cell.getVertMergeSpan() < 2) {
                cell.clearVertMerge();
            } 
            cell = null;
        }
    }

    private static class TableRange {

        private int startIndex = -1, endIndex = -1;

        /**
         * Both indexes stay -1 when the body has no current table.
         */
        public TableRange(DocBody body) {
            ElementTable table = body.findTable();
            if (null != table) {
                int level = table.getNestLevel();
                startIndex = body.getRowNumAt(level);
                endIndex = body.getColumnAt(level);
            } 
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    public enum LinkStatus {

        LINK_NONE, LINK_GOOD, LINK_EMPTY;

        /**
         * Returns a fresh array each call, so callers may change it freely.
         */
        public static LinkStatus[] copyValues() {
            return (LinkStatus[]) values().clone();
        }

        public static LinkStatus fromName(String name) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null.
            return Enum.valueOf(LinkStatus.class, name);
        }
    }

    /**
     * Process an import tag. Reads the selected file and inserts it as a template, PDF, text or image.
     *
     * @param li The document position
     * @param tag   The tag to process.
     * @param isPendingImport true if this import was deferred and is processed now
     *
     * @return the document position after the import
     *
     * @throws TagException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     * @throws InvalidImportException
     * @throws TinyException
     * @throws IOException
     */
    private DocIterator processImport2(DocIterator li, ImportTag tag, boolean isPendingImport)
            throws TagException, DataSourceException, TemplateParseException, OutputLimitationException,
            TinyException, java.io.IOException, InvalidImportException, TableForEachExpansionHandlerException {
        String filename;
        String cachedResourceExtension = "";
        String select = tag.getAttribute("select");
        DataSourceNode datasourceNode;
        try {
            MacroState macroState = acquireMacroState();
            datasourceNode = this.dataSources.findNode(tag.getDatasource());
            // Resource imports are evaluated through the datasource only when its provider has
            // parameters. Otherwise the select text is used literally.
            if (select.contains("file://resources/")) {
                if (!datasourceNode.getDataSourceProvider().getParameters().isEmpty()) {
                    select = datasourceNode.getImport(tag, this.dataSources.nodesArray(), LocaleHelper
                            .chooseParseLocale(processReport, locale), macroState);
                } 
                String cachePath = ProcessReport.cacheHandler.getCachDir();
                String tmpFileName = select.substring(("file://resources/").length(), select.length()) + ".resourceCache";
                // Both paths are made absolute and normalized before the prefix test, so a name
                // with ".." segments that resolves outside the cache directory is rejected here
                // rather than opened.
                java.nio.file.Path cacheBase = Paths.get(cachePath).toAbsolutePath().normalize();
                java.nio.file.Path cacheFile = Paths.get(cachePath, tmpFileName).toAbsolutePath().normalize();
                if (!cacheFile.startsWith(cacheBase)) {
                    throw new DataSourceException("Import tag resource is outside the cache directory " + select, 12);
                }
                // Kept so the real content type can replace the "resourcecache" extension once the
                // file is read.
                cachedResourceExtension = ProcessReport.cacheHandler.getFileExtension(tmpFileName);
                filename = Paths.get(cachePath,tmpFileName).toString();
                log.info("processImport() - CACHE PATH: " + filename);
            } else {
                filename =
                        datasourceNode.getImport(tag, this.dataSources.nodesArray(), LocaleHelper.chooseParseLocale(
                        processReport, locale), macroState);
            } 
            releaseMacroState(macroState);
        } catch (DataSourceException dse) {
            // if error has been ignored, just return
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processImport", dse);
                throw dse;
            } 
            // When the error handler accepts the failure, nothing is inserted and the position is
            // unchanged.
            return li;
        }

        errorHandler.check(tag, filename, this.dataSources.findNode(tag.getDatasource()), this.dataSources
                .nodesArray());
        position.setImportFilename(filename);

        // A non-null result means the display attribute decided the output, so the file is never
        // opened. The import is recorded with code 0, as for imports that insert nothing.
        DocIterator rtn = this.evaluateDisplay(tag.getAttribute("display"), filename, li, tag.getDatasource());
        if (null != rtn) {
            DebugException2.breakIf(null != importInfos);
            if (null != importInfos) {
                importInfos.add(new ImportInfo(0, tag.toText(), filename));
            } 
            return rtn;
        } 

        // The default is used only when select evaluated to null or empty, not when loading fails
        // (that case is handled at line 322).
        if (tag.containsAttribute("default") && (null == filename || filename.length() == 0)) {
            filename = tag.getAttribute("default");
            if (null != filename && filename.length() > 0) {
                position.setImportFilename(filename);
            } 
        } 

        // In debug mode an empty name inserts a visible placeholder. Otherwise the tag produces
        // nothing.
        if (null == filename || filename.length() == 0) {
            DebugException2.breakIf(null != importInfos);
            if (null != importInfos) {
                importInfos.add(new ImportInfo(0, tag.toText(), null));
            } 
            if (processReport.isDebugMode()) {
                return this.processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            } else {
                return li;
            } 
        } else {

            filename = FileUtils2.normalizeSeparators(filename.trim());
        } 
        try {
            if (tag.containsAttribute("connection-string")) {
                String val = tag.getAttribute("connection-string").trim();
                // A value of the form "${name}" is looked up in the report parameters, e.g.
                // "${conn}" looks up "conn". The tag's attribute is overwritten with the result,
                // so later reads see the resolved string. A missing parameter is an error.
                if (val.startsWith("${") && val.endsWith("}")) {
                    Object connStr = processReport.getParameters().get(val.substring(2, val.length() - 1));
                    if (null == connStr) {
                        throw new DataSourceException("Import tag has undefined connection string " + val, 12);
                    } 
                    tag.getAttributes().put("connection-string", connStr.toString());
                } 
            } 

            // use import tag to tell us how to access data source
            LoadStream data = null;
            String url = filename;
            try {
                String baseDirectory = processReport.getProperties().getString("base.directory");

                // process the data source
                try {
                    url = buildConnectionUrl(tag, filename, baseDirectory);
                    if (log.isDebugEnabled()) {
                        log.debug("read import tag file. connection string = " + StringUtils.scrubPassword(url));
                    } 
                    BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
                    if (null == provider) {
                        throw new DataSourceException("Import tag uses unsupported connection string " + url, 12);
                    } 
                    data = provider.readImport(url, baseDirectory);
                } catch (Exception ex) {
                    try {
                        if (tag.containsAttribute("default")) // try the default file
                        {
                            filename = tag.getAttribute("default");
                            if (null != filename && filename.length() > 0) {
                                // make sure filename is simple
                                DebugException2.breakIf(filename.indexOf(';') != -1);
                                DebugException2.breakIf(tag.containsAttribute("connection-string"));

                                position.setImportFilename(filename);

                                url = buildConnectionUrl(tag, filename, baseDirectory);
                                if (log.isDebugEnabled()) {
                                    log.debug("read import tag default file. connection string = " + StringUtils
                                                .scrubPassword(url));
                                } 
                                BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
                                if (null == provider) {
                                    DebugException2.breakIfDebug();
                                    throw new DataSourceException("Import tag uses unsupported connection string " + url,
                                                                  12);
                                } 
                                data = provider.readImport(url, baseDirectory);
                            } 
                        } 

                        if (null == data) {
                            throw ex;
                        } 
                    } catch (Exception exGetDefault) {
                        // Non-DataSourceException failures are wrapped with code 27 and the URL is
                        // password-scrubbed before it goes into the message.
                        DataSourceException dse;
                        if (exGetDefault instanceof DataSourceException) {
                            dse = (DataSourceException) exGetDefault;
                        } else {
                            dse = new DataSourceException("Could not load file: "
                                        + StringUtils.scrubPassword(url), exGetDefault, 27);
                        } 
                        throw dse;
                    } 
                } 

            } catch (DataSourceException e) {
                // The datasource adds its own context to the exception, and the full tag text and
                // attributes are attached before it is logged and rethrown.
                DataSourceProvider provider = datasourceNode.getDataSourceProvider();
                provider.populateDatasourceException(e, tag, this.dataSources.nodesArray());
                e.setFullTag(tag.safeToText());
                e.setProperties(tag);
                log.warn(e.getMessage(), e);
                throw e;
            } 

            // A provider that returned no stream is reported as a load error against the path
            // resolved from the base directory.
            if (null == data) {
                filename = FileUtils2.resolvePath(processReport.getBaseDirectory(), filename);

                DebugException2.breakIf(null != importInfos);
                if (null != importInfos) {
                    importInfos.add(new ImportInfo(0, tag.toText(), filename));
                } 
                throw new TagException(6, filename, tag);
            } 

            XmlWriter elemDataXml = this.addNamedElement((BaseTag) tag, (String) null);
            if (null != elemDataXml) {
                DebugException2.breakIfDebug();
                elemDataXml.addNamespace2("value", filename);
            } 
            // Holds the name as resolved from the tag, before the provider may report a different
            // one. The XLSX check and a linked image's target use this name.
            String importFileName = filename;
            // The provider's own filename, when it has one, decides the extension and is what
            // position reports.
            if (null != data && null != data.getFilename() && data.getFilename().length() > 0) {

                filename = data.getFilename();
                position.setImportFilename(filename);
            } 
            int ind = filename.lastIndexOf('.');
            String ext;
            if (ind == -1) {
                ext = "";

            } else {
                ext = filename.substring(ind + 1).toLowerCase();
            } 
            {

                if (tag.containsAttribute("type")) {
                    String type = tag.getAttribute("type").toLowerCase();
                    if (type.equals("hex_template") || type.equals("base64_template")) {
                        type = "template";
                    } 
                    // A type of "bitmap" on an .svg file keeps "svg" so the image is handled as
                    // SVG. Any other type attribute replaces the extension outright.
                    if (!type.equals("bitmap") || !ext.equals("svg")) {
                        ext = type;
                    } 
                } 

                ext = ext.toLowerCase();

            } 

            // A cached resource carries its true extension separately. An empty cached extension
            // leaves "resourcecache", which matches no handler and ends in the unsupported-type
            // TagException.
            if (ext.equals("resourcecache")) {
                if (null != cachedResourceExtension && !cachedResourceExtension.isEmpty()) {
                    ext = cachedResourceExtension;
                } 
            } 

            if (isDocumentExtension(ext) || ext.equals("template")) {
                // Imports of xls* files into an XLSX template are recorded with the section they
                // belong to and produce no output now. When the deferred import runs later,
                // isPendingImport is true, so it is not deferred a second time.
                if (!isPendingImport && processReport.isTemplateTypeXLSX()
                            && FilenameUtils.getExtension(importFileName).startsWith("xls")) {
                    // we need to fill these out at output time, since Excel does not support file imports
                    importSections.put(tag, currentSection);
                    return li;
                } 
                if (null != elemDataXml) {
                    DebugException2.breakIfDebug();
                    // While the nested document is imported, its data elements are written beneath
                    // this tag's element. It is popped again once the import returns.
                    elementStack.add(elemDataXml);
                } 
                if (null != importInfos) {
                    importInfos.add(new ImportInfo(1, tag.toText(), data.getFilename()));
                } 

                // use-parent-format and inline fall back to the processor defaults when the tag
                // omits them. An attribute counts as set only when its value is exactly "true".
                li = this.importDocument(li, filename, data.getStream(), tag.getInlineMode(), tag.getAttribute("break"), null,
                        BaseTag.useChildStyles(tag, this.properties), tag.containsAttribute("use-parent-format")
                                    ? tag.getAttribute("use-parent-format").equals("true") : this.defaultUseParentFormat,
                                      false, tag.containsAttribute("inline") ? tag.getAttribute("inline").equals("true")
                                    : defaultInline, this.datasourceState, StringUtils.isTrueString(tag.getAttribute("overwrite-parent-headers")));
                // Closed only after importDocument has consumed the stream.
                data.close();

                if (null != elemDataXml) {
                    DebugException2.breakIfDebug();
                    elementStack.removeLast();
                } 

                return li;
            } 

            if (ext.equals("pdf")) {
                DebugException2.breakIf(null != importInfos);
                if (null != importInfos) {
                    importInfos.add(new ImportInfo(3, tag.toText(), data.getFilename()));
                } 
                body.addElement(new ElementPdf(tag, data.getStream()));
                data.close();
                return li;
            } 

            if (ext.equals("txt")) {
                DebugException2.breakIf(null != importInfos);
                if (null != importInfos) {
                    importInfos.add(new ImportInfo(4, tag.toText(), data.getFilename()));
                } 
                // standard text file
                byte[] buf = IOUtils.toByteArray(data.getStream());
                data.close();
                return this.insertText(li, new String(buf));
            } 

            if (ImageHandler.CanHandle(ext) || ext.equals("bitmap")) {
                // Linked only when image-source is "linked", the file is not SVG, and type is
                // absent or exactly "BITMAP". This compare is case-sensitive, unlike the
                // lower-cased type above.
                boolean isLinked = false;
                if (tag.containsAttribute("image-source") && "linked".equals(tag.getAttribute("image-source"))) {
                    if (!ext.equals("svg")) {
                        if ("BITMAP".equals(tag.getAttribute("type")) || !tag.containsAttribute("type")) {
                            isLinked = true;
                        } 
                    } 
                } 

                try {
                    if (null != importInfos) {
                        importInfos.add(new ImportInfo(2, tag.toText(), data.getFilename()));
                    } 

                    MacroState macroState = acquireMacroState();
                    ElementPict block = createPicture(tag, data.getStream(), ext, dataSources, macroState);

                    releaseMacroState(macroState);

                    // The cached picture keeps the tag-side file name as its link target, not the
                    // provider's name.
                    if (isLinked) {
                        DocHeader.PictData pd = docHeader.getPicture(block.getCacheIndex());

                        pd.setTargetName(importFileName);
                    } 

                    li = this.processElement(li, block, true);
                    data.close();
                    return li;
                } catch (DataSourceException e) {
                    if (!tag.getErrorHandling().ignoreType()) {
                        log.warn("processBitmap", e);
                        throw e;
                    } 
                    String msg = "invalid bitmap";
                    errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
                    return li;
                } 
            } 

            DebugException2.breakIf(null != importInfos);
            if (null != importInfos) {
                importInfos.add(new ImportInfo(0, tag.toText(), data.getFilename()));
            } 
            // An empty name and an unsupported extension raise different TagException codes.
            if (0 == filename.length()) {
                throw new TagException(16, "", tag);
            } 
            throw new TagException(4, filename, tag);
        } catch (FileNotFoundException fnfe) {
            log.warn("processImport", fnfe);
            if (filename.indexOf(':') < 2) {
                File file = new File(filename);
                if (!file.isAbsolute()) {
                    if (null != processReport.getBaseDirectory() && processReport.getBaseDirectory().length() > 0) {
                        file = new File(processReport.getBaseDirectory(), filename);
                    } 
                    filename = file.getAbsolutePath();
                } 
            } 
            if (!processReport.isDebugMode()) {
                throw new TagException(5, filename, tag);
            } else {
                return this.processElement(li, new ElementText("File not found: " + filename), true);
            } 
        } catch (java.io.IOException ioe) {
            log.warn("processImport", ioe);
            // improve error reporting
            if (null != filename && filename.indexOf(';') == -1) {
                try {
                    File fullFilename = new File(filename);
                    if (!fullFilename.isAbsolute() && null != processReport.getBaseDirectory() && processReport
                            .getBaseDirectory().length() != 0) {
                        fullFilename = new File(processReport.getBaseDirectory(), filename);
                    } 
                    filename = filename + " (" + fullFilename.getAbsolutePath() + ')';
                } catch (Exception ex) {
                    DebugException2.breakIfDebug();
                } 

            } 
            String msg = null == ioe.getMessage() ? filename : filename + ", " + ioe.getMessage();

            // processReport is null-checked here, unlike on the other paths.
            if (null == processReport || !processReport.isDebugMode()) {
                throw new TagException(6, msg, tag, ioe);
            } else {
                return this.processElement(li, new net.evsavo.document.element.ElementText("File IO error: " + msg), true);
            } 
        } 
    }

    /**
     * Create the picture element for a tag from the image stream.
     */
    private ElementPict createPicture(BaseTag tag, InputStream stream, String ext, DataSourceStack nodeStack, MacroState wms)
            throws DataSourceException, IOException, TagException {

        ElementPict pict;
        // An OutTag takes its picture type from its type attribute. Other tags take it from the
        // file extension.
        if (tag.getData() instanceof ElementPict) {
            // type override
            if (tag instanceof OutTag) {
                // this is an IMG, but we want to make it into a bitmap the way we would from a bitmap
                // field so we treat it the same...
                pict = new ElementPict(docHeader, stream, (ElementPict) tag.getData(), tag.getAttribute("type"));
            } else {
                pict = new ElementPict(docHeader, stream, (ElementPict) tag.getData(), HtmlImage.stringToTypeNoError(ext));
            } 
        } else {
            // we don't have bitmap data so any data here is being returned by the datasource and we need to render
            // that data to a picture
            log.warn("The tag " + tag.safeToText() + " should have type='BITMAP' set");
            // Data that is not already a picture is rendered to one and stretched with zero
            // insets.
            pict = new ElementPict(docHeader, stream, tag, HtmlImage.stringToTypeNoError(ext));
            pict.setStretch(new ElementPict.ElementStretch(new EdgeInsets()));
        } 
        // by definition, this picture was generated by a tag
        pict.setTagged(true);

        // A non-empty alt text is evaluated as a select against the tag's datasource. A null
        // result falls back to the literal attribute text.
        String altImageText = tag.getAttribute("image-alt-text");
        if (!StringUtils.isNullOrEmpty(tag.getAttribute("image-alt-text"))) {
            Map tempTagProps = new HashMap();
            tempTagProps.put("select", tag.getAttribute("image-alt-text"));
            tempTagProps.put("datasource", tag.getAttribute("datasource"));
            OutTag tempOut = new OutTag(tempTagProps, true, false);
            Object rawOut = nodeStack.findNode(tag.getDatasource()).getOut(tempOut, nodeStack.nodesArray(), this.locale, wms);
            altImageText = (rawOut == null) ? tag.getAttribute("image-alt-text") : rawOut.toString();
        } 
        pict.setDescription(altImageText);
        return pict;
    }

    private boolean computeTablesTracked() {
        return properties.getBoolean("use.parent.format");
    }

    /**
     * Build a connection string from an import tag.
     *
     * @param tag               The import tag.
     * @param filename          The filename to open, which may be a connection string.
     * @param baseDirectory     The base directory.
     *
     * @return the connection string
     */
    private String buildConnectionUrl(BaseTag tag, String filename, String baseDirectory) {
        String url;
        // import file can be either "file.xml" or "url=file.xml;connection-string=a/b"
        if (filename.contains(";")) {
            url = filename;
            if (log.isDebugEnabled()) {
                log.debug("\"url\" returned by import tag select is a connection string. connStr = " + StringUtils
                            .scrubPassword(filename));
            } 
        } else {
            url = "Url=" + filename;
        } 

        if (tag.containsAttribute("connection-string")) {
            // there are odd cases where select looks like a connection string (like "file:test.txt")
            String connStr = tag.getAttribute("connection-string");
            // The connection-string attribute is tried first, then the URL. With neither
            // recognized, the attribute is appended raw.
            BaseAccessProvider provider = findAccessProvider(connStr, baseDirectory);
            if (null == provider) {
                provider = findAccessProvider(url, baseDirectory);
            } 
            if (null == provider) {
                DebugException2.breakIfDebug();
                url += ";" + tag.getAttribute("connection-string");
            } else {
                Map mapUrl = provider.getConnectionStringProperties(url);
                Map mapConnStr = provider.getConnectionStringProperties(connStr);
                // properties from the url override those from connection-string
                mapConnStr.putAll(mapUrl);
                url = provider.createConnectionString(mapConnStr);
            } 
        } 

        String protocol = StringUtils.getConnectionStringProperty(url, "AccessProvider");
        // With no AccessProvider given, the file system is chosen unless the name or base
        // directory is a URL. For example, "a.xml" becomes "Url=a.xml;AccessProvider=FileSystem;".
        if (null == protocol || protocol.length() == 0) {
            String type =
                    (!FileUtils2.isUrl(filename) && !FileUtils2.isUrl(baseDirectory)) ? "FileSystem;" : "AllHttp";
            url += ";AccessProvider=" + type;
        } 
        return url;
    }

    private BaseAccessProvider findAccessProvider(final String connectionString, final String baseDir) {
        // Providers are loaded on first lookup and reused for the rest of this processor's life.
        if (null == accessProviders) {
            accessProviders = AccessProviderFactory.providers();
        } 
        return AccessProviderFactory.getAccessProvider(accessProviders, connectionString, baseDir);
    }

    /**
     * Process a Bitmap tag: fetch the bitmap and insert it as an image.
     *
     * @param li The document position
     * @param tag   The tag to process.
     *
     * @return the document position after the image
     *
     * @throws DataSourceException
     * @throws IOException
     * @throws TagException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     * @throws TinyException
     */
    private DocIterator processBitmap(DocIterator li, OutTag tag)
            throws DataSourceException, IOException, TagException, TinyException, TemplateParseException,
                   OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException {
        java.io.InputStream stream = null;
        ElementPict block;
        try {
            MacroState wms = acquireMacroState();
            stream = this.dataSources.findNode(tag.getDatasource()).getBitmap(tag, this.dataSources.nodesArray(), wms);
            releaseMacroState(wms);

            XmlWriter elemDataXml = this.addNamedElement((BaseTag) tag, (String) null);

            // Gives display evaluation a value without reading the stream: null for no stream, ""
            // for an empty one, and "fake" otherwise.
            String fakeVal = null == stream ? null : stream.available() == 0 ? "" : "fake";
            if (null != this.evaluateDisplay(tag.getAttribute("display"), fakeVal, li, tag.getDatasource())) {
                return li;
            }

            // A stream with nothing available is treated as no image.
            if (null == stream || stream.available() == 0) {
                if (processReport.isDebugMode()) {
                    return this.processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
                }
                return li;
            }

            block = this.createPicture(tag, stream, "", this.dataSources, wms);
            stream.close();

            // Data-mode bit 8 writes the cached picture bytes as base64 text into the data
            // element.
            if (null != elemDataXml && (processReport.getDataMode() & 8) != 0) {
                DebugException2.breakIfDebug();
                byte[] data = net.evsavo.env.Base64Encoder.encode(this.docHeader.getPicture(block.getCacheIndex())
                            .getData(), true);
                // write the picture data as base64 text
                elemDataXml.addNamespace2(net.evsavo.env.EvsavoWrapper.encodeUTF8(data));
            }
        } catch (DataSourceException dse) {
            if (!tag.getErrorHandling().ignoreType()) {
                log.warn("processBitmap", dse);
                throw dse;
            }
            String msg = "invalid bitmap";
            // The message quotes the start of the returned content, cut to 27 characters plus "
            // ..." when longer.
            if (null != stream) {
                String result = org.apache.commons.io.IOUtils.toString(stream);
                msg =
                        String.format("invalid bitmap '%s'", result.length() > 27 ? result.substring(0, 27) + " ..."
                                            : result);
            } 
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return li;
        } 

        return this.processElement(li, block, true);
    }
}
