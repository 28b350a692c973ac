package net.evsavo.xmlreport;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.chartdirector.ChartDirectorProvider;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.xml.SaxonDataSource;
import net.evsavo.debug.IDebugHandler;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.LicenseChecker;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.license.LicenseClient;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.format.OutputBuilderRenderer;
import net.evsavo.format.FormatParser;
import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.pptx.PptxOutputBuilder;
import net.evsavo.format.wordml.WordMLOutputBuilder;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.htm.convert.HtmlFormat;
import net.evsavo.report.data.DataProcessorSelector;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.models.ICacheHandler;
import net.evsavo.util.LicenseException;
import net.evsavo.env.LicenseLoader;
import net.evsavo.util.LicenseManager;
import net.evsavo.util.LicenseResponse;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.ErrorInfo;
import net.evsavo.xmlreport.layout.ContentFormatter;
import net.evsavo.xmlreport.layout.ReportLayout;

/**
 * The base of every report engine (ProcessPdf, ProcessDocx, ...). It reads the template, applies the
 * data sources to it and writes the report in the format of the subclass.
 * <p/>
 * The calls are made in this order:
 * <ol>
 * <li>the constructor - checks the license and takes the template (and output) stream.</li>
 * <li>processSetup() - parses the template into a Document and picks up its tags.</li>
 * <li>processData(datasource, name) - once per data source (or processData(Map) for all at once).</li>
 * <li>processComplete() - lays out the report and writes it to the output stream.</li>
 * </ol>
 * process() does all of the above for the data passed to the constructor.
 * <p/>
 * Copying caveats: a copy (duplicate or the copy constructors) takes a copy of the document as it
 * stands, so data already applied is copied, not reprocessed.
 */
public abstract class ProcessReport implements ProcessReportAPI {

    /**
     * Statistics on a report run, sent with the usage report of the license.
     */
    public static class PhoneHomeStats {
        public int numDatasources;
        public int numTemplateImports;
        public int numTags;
        public String datasourceTypes = "";
        private int numCharts;

        /**
         * The chart count only goes up, one per chart added to the report.
         */
        public void incrementCharts() {
            numCharts++;
        }

        public int getNumCharts() {
            return numCharts;
        }

        public int getNumTags() {
            return numTags;
        }

        public String getDatasourceTypes() {
            return datasourceTypes;
        }
    }

    /**
     * Where drill-down links point: the directory of the drill-down templates, and the pipe and guid
     * that identify the caller.
     */
    public static class DrillDownTemplate {
        private String templateDir;
        private String pipeName;
        private String guid;

        public DrillDownTemplate(String templateDir, String pipeName, String guid) {
            this.templateDir = templateDir;
            this.pipeName = pipeName;
            this.guid = guid;
        }

        public String getTemplateDir() {
            return templateDir;
        }

        public String getPipeName() {
            return pipeName;
        }

        public String getGuid() {
            return guid;
        }
    }

    /**
     * A data source type (1 = SQL, 2 = XML) and name for clean().
     */
    public static class CleanDatasource {
        private int type;
        private String name;
        private boolean smartQuote;

        public CleanDatasource(int type, String name, boolean smartQuote) {
            this.type = type;
            this.name = name;
            this.smartQuote = smartQuote;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public boolean isSmartQuote() {
            return smartQuote;
        }
    }

    /**
     * Writes the data tree (see setDataMode) to the data stream.
     */
    public static class DataWriter {
        private XmlDocumentWriter doc;
        private XmlWriter root;

        DataWriter(OutputStream out) throws TinyException {
            doc = XmlWriterFactory.create(out, false);
            root = doc.startElement("evsavo-data");
        }

        public XmlWriter getRoot() {
            return root;
        }

        /**
         * The root element must be ended before the document is finished.
         */
        void finish() throws IOException, TinyException {
            root.endElement("evsavo-data");
            doc.finish();
        }
    }

    /** Major version of this engine. */
    private static final int VERSION_MAJOR = 24;
    /** Full version of this engine. */
    private static final String VERSION = VERSION_MAJOR + ".0.0";

    /** Template types (as FormatParser reports them; 3 for HTML, 2 for PDF). */
    private static final int TEMPLATE_PDF = 2;
    private static final int TEMPLATE_HTML = 3;

    /** The cache of downloaded resources, set by processSetup. */
    public static ICacheHandler cacheHandler;

    private static Log log = Log.getLogger(ProcessReport.class);

    /** The license, loaded once by init(). */
    private static LicenseManager licenseManager;

    /** The document: the template after processSetup, the report after processData. */
    protected Document docToken;
    /** The license this engine runs under. */
    protected LicenseManager keyWrapper;
    /** The template parameters. */
    protected Map<String, Object> parameters;
    /** true once processComplete was called. */
    protected boolean processCompleteCalled;
    /** true once batchSetup was called. */
    protected boolean processBatchInitCalled;

    private ReportProperties properties;
    private InputStream template;
    private OutputStream report;
    private int templateType;
    private boolean processSetupCalled;
    private Map<String, DataSourceProvider> constructorData;

    private Locale locale;
    private boolean debugMode;
    private DrillDownTemplate drillDownInfo;
    private boolean preservePodFraming;
    private int timeout;
    private long startTime;
    private int dataMode;
    private OutputStream dataStream;
    private DataWriter dataWriter;
    private IOutputBuilderEngine outputBuilder;
    private Object outputBuilderData;
    private EvsavoEventHandler eventHandler;
    private IDebugHandler debugHandler;
    private ChartProvider chartProvider;
    private int numPages;
    private List<ImportInfo> importInfos = new ArrayList<ImportInfo>();
    /** Chart part names the imports of this report added; a later import's part with a taken name is renamed. */
    private final ArrayList<String> importedChartFiles = new ArrayList<String>();
    private ErrorHandler errorHandler = new ErrorHandler();
    private PhoneHomeStats phoneHomeStats = new PhoneHomeStats();

    /** The template as it stood after processSetup, for batch runs. */
    private Document setupDoc;
    private DataSourceIterator batchIterator;
    private Map<String, DataSourceProvider> batchDataSources;
    private Map<String, String> batchParameters;

    /**
     * For subclasses that supply the document by other means.
     */
    protected ProcessReport() {
        // With no template stream, processSetup makes an empty document unless a subclass sets
        // docToken first.
        init();
        keyWrapper = licenseManager;
        properties = new ReportProperties();
    }

    /**
     * Initializes the processing of a report template.
     *
     * @param template input stream containing the report template.
     * @throws LicenseException if no valid license found.
     * @throws SetupException on a setup error.
     */
    protected ProcessReport(InputStream template) throws LicenseException, SetupException {
        this(template, (OutputStream) null);
    }

    /**
     * Initializes the processing of a report template to produce a report on the output stream.
     *
     * @param template input stream containing the report template.
     * @param report   output stream to write the report to; if null, getReport returns the report.
     * @throws LicenseException if no valid license found.
     * @throws SetupException on a setup error.
     */
    protected ProcessReport(InputStream template, OutputStream report) throws LicenseException, SetupException {
        init();
        keyWrapper = licenseManager;
        open(template, report);
    }

    /**
     * The first step after the license check: takes the template and the report stream.
     */
    void open(InputStream template, OutputStream report) {
        // The properties are replaced here, so settings made before open are lost. Only the
        // constructors call it.
        properties = new ReportProperties();
        this.template = template;
        this.report = report;
    }

    /**
     * Initializes the processing of a report template with xml data, to produce a report on the output stream.
     *
     * @param xmlData  input stream containing the xml data, used as the default (unnamed) data source.
     * @param template input stream containing the report template.
     * @param report   output stream to write the report to.
     * @throws DataConnectionException if the xml data cannot be read.
     * @throws LicenseException if no valid license found.
     * @throws SetupException on a setup error.
     */
    protected ProcessReport(InputStream xmlData, InputStream template, OutputStream report) throws DataConnectionException, LicenseException, SetupException {
        this(template, report);
        constructorData = new HashMap<String, DataSourceProvider>();
        // The xml data becomes the default data source (pod name ""), which process() applies.
        constructorData.put("", new SaxonDataSource(xmlData));
    }

    /**
     * Initializes the processing of a report template with a data source, to produce a report on the output stream.
     *
     * @param dp       the data source, used as the default (unnamed) data source.
     * @param template input stream containing the report template.
     * @param report   output stream to write the report to.
     * @throws LicenseException if no valid license found.
     * @throws SetupException on a setup error.
     */
    protected ProcessReport(DataSourceProvider dp, InputStream template, OutputStream report) throws LicenseException, SetupException {
        this(template, report);
        constructorData = new HashMap<String, DataSourceProvider>();
        constructorData.put("", dp);
    }

    /**
     * Copy constructor - creates one object from the data of another, writing to a new stream.
     *
     * @param src    the engine to copy; must be between processSetup and processComplete.
     * @param report output stream to write the report to.
     */
    protected ProcessReport(ProcessReport src, OutputStream report) throws AlreadyProcessedException, LicenseException, SetupException {
        // A copy is made only between processSetup and processComplete, because the copy goes on
        // to take more data and is completed on its own.
        if ((!src.processSetupCalled) || src.processCompleteCalled)
            throw new AlreadyProcessedException(AlreadyProcessedException.copyOutsideWindow);
        init();
        keyWrapper = licenseManager;
        copyFrom(src);
        this.report = report;
        // The copy counts as set up, so processData and processComplete work but processSetup
        // throws setupTwice.
        processSetupCalled = true;
    }

    /**
     * Wraps the document of an engine that processed it, so it can be written in another format.
     *
     * @param src the engine that processed the document.
     */
    protected ProcessReport(ProcessReport src) throws AlreadyProcessedException, LicenseException, SetupException {
        // Unlike the copy constructor above, this one also accepts a completed engine and carries
        // its complete flag over. It writes the same processed document in another format.
        if (!src.processSetupCalled)
            throw new AlreadyProcessedException(AlreadyProcessedException.setupMissing);
        init();
        keyWrapper = licenseManager;
        copyFrom(src);
        processSetupCalled = true;
        processCompleteCalled = src.processCompleteCalled;
    }

    /**
     * Builds from a Document already in memory, with no template stream to parse.
     *
     * @param document the document to write.
     */
    protected ProcessReport(Document document) throws SetupException {
        // processSetup is still needed afterwards. Since there is no template stream, it keeps
        // this document.
        init();
        keyWrapper = licenseManager;
        properties = new ReportProperties();
        docToken = document;
    }

    /**
     * The document goes through the Document copy constructor, and parameters and import infos go
     * into new collections. setupDoc, the output builder and the event handler are shared with the
     * source. The template stream, the data writer, chart provider, error handler and stats are
     * not taken over.
     */
    private void copyFrom(ProcessReport src) {
        properties = new ReportProperties(src.properties);
        docToken = new Document(src.docToken);
        setupDoc = src.setupDoc;
        templateType = src.templateType;
        locale = src.locale;
        debugMode = src.debugMode;
        drillDownInfo = src.drillDownInfo;
        preservePodFraming = src.preservePodFraming;
        timeout = src.timeout;
        dataMode = src.dataMode;
        outputBuilder = src.outputBuilder;
        outputBuilderData = src.outputBuilderData;
        eventHandler = src.eventHandler;
        parameters = src.parameters == null ? null : new HashMap<String, Object>(src.parameters);
        importInfos = new ArrayList<ImportInfo>(src.importInfos);
    }

    /**
     * Initializes the engine: registers the callbacks and functions set in the properties, loads
     * the license and starts its session (LicenseManager.initSession). Called by every constructor;
     * call it first in a tool.
     *
     * @throws LicenseException if there is no valid license, or it has expired.
     */
    public static synchronized void init() throws LicenseException {
        // The license is loaded once for all engines. The expiry check and initSession run on
        // every call.
        if (licenseManager == null) {
            SystemWrapper.registerEvsavoCallbacks();
            licenseManager = LicenseManager.loadLicenseManager();
        }
        // checked on every call, so a license that expires while loaded refuses the next report
        if (licenseManager.license.isExpired())
            throw new LicenseException(1, "the license expired " + licenseManager.license.getExpires());
        licenseManager.initSession();
    }

    /**
     * @return the version of this engine.
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * @return the major version of this engine.
     */
    public static int getVersionMajor() {
        return VERSION_MAJOR;
    }

    /**
     * Writes a status line to the log.
     *
     * @param text    the line.
     * @param isError true if it reports an error.
     */
    public static void statLine(String text, boolean isError) {
        if (isError)
            log.error(text);
        else
            log.info(text);
    }

    /**
     * Writes a banner line to the log, closing a block of status lines.
     */
    public static void statBanner() {
        log.info("------------------------------------------------------------");
    }

    /**
     * Cleans a template: merges split tags and writes it back in the given format with the given
     * tag style.
     *
     * @param template       the template.
     * @param cleaned        where the cleaned template is written.
     * @param cleanedType    the report type to write (8/12 DOCX, 9/11 XLSX, 10 PPTX).
     * @param removeUnused   true to remove unused styles.
     * @param tagStyle       one of the TAG_STYLE_xxx values.
     * @param datasources    the data sources of the template.
     * @param paramMode      the SQL parameter mode (0 substitution, 1 parameters, 2 parameters always).
     * @param version        the version the template was created with, 0 or less if not known.
     * @param fixExpressions true to attempt to fix evaluable expressions.
     */
    public static void clean(InputStream template, OutputStream cleaned, int cleanedType, boolean removeUnused, int tagStyle,
                             CleanDatasource[] datasources, int paramMode, int version, boolean fixExpressions)
            throws LicenseException, SetupException, IOException, TemplateParseException, TagException, AlreadyProcessedException,
            DataSourceException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        ProcessReport proc;
        // The cleaned output must be an Office format: 8 and 12 give DOCX, 9 and 11 give XLSX, and
        // 10 gives PPTX. Any other type, including 13, is rejected.
        switch (cleanedType) {
            case 8:
            case 12:
                proc = new ProcessDocx(template, cleaned);
                break;
            case 9:
            case 11:
                proc = new ProcessXlsx(template, cleaned);
                break;
            case 10:
                proc = new ProcessPptx(template, cleaned);
                break;
            default:
                throw new IllegalArgumentException("Unknown template type: " + cleanedType);
        }
        proc.setRemoveUnusedFormats(removeUnused);
        proc.setWriteTags(tagStyle);
        proc.getProperties().setApiInt(ReportProperties.SQL_PARAMETERS, paramMode);
        // Only SQL data sources (type 1) affect the smart-quote setting. When several are given,
        // the last one wins.
        for (CleanDatasource ds : datasources) {
            if (ds.getType() == 1)
                proc.getProperties().set(ReportProperties.SQL_SMART_QUOTE, ds.isSmartQuote());
        }
        // A version of 0 or less leaves the template version setting as it is.
        if (version > 0)
            proc.setTemplateVersion(version);
        // Setup and complete run with no data applied, so the template is written back with its
        // tags in the style set above.
        proc.processSetup();
        proc.processComplete();
    }

    //==========================================================
    // the report path
    //==========================================================

    public void process() throws LicenseException, IOException, TemplateParseException, IllegalArgumentException,
            TagException, AlreadyProcessedException, DataSourceException, OutputLimitationException, TinyException, InvalidImportException {
        try {
            // Uses processSetup(0, null), so the cache already set (if any) is kept.
            processSetup();
            if (constructorData != null)
                processData(constructorData);
        } catch (TableForEachExpansionHandlerException e) {
            throw new DataSourceException("Error in TableForEachExpansionHandler", e, 0);
        }
        processComplete();
    }

    public void processSetup() throws AlreadyProcessedException, TemplateParseException, IOException, TagException,
            DataSourceException, LicenseException, OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException {
        try {
            processSetup(0, null);
        } catch (SetupException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void processSetup(int downloadAllExternals) throws AlreadyProcessedException, TemplateParseException, IOException,
            TagException, DataSourceException, LicenseException, OutputLimitationException, SetupException, InvalidImportException,
            TableForEachExpansionHandlerException {
        processSetup(downloadAllExternals, null);
    }

    public void processSetup(int downloadAllExternals, ICacheHandler useCache) throws AlreadyProcessedException,
            TemplateParseException, IOException, TagException, DataSourceException, LicenseException,
            OutputLimitationException, SetupException, InvalidImportException, TableForEachExpansionHandlerException {
        // The flag is set before the template is loaded, so a setup that fails part way cannot be
        // retried on the same engine. The next call throws setupTwice.
        if (processSetupCalled)
            throw new AlreadyProcessedException(AlreadyProcessedException.setupTwice);
        processSetupCalled = true;
        // The clock starts here, not in processComplete. Both checkTimeout and the time
        // processComplete returns include data processing. For example, setup at t=1000 ms and a
        // finished report at t=4500 ms return 3500.
        startTime = System.currentTimeMillis();
        // cacheHandler is static, so a cache passed here is used by every engine in the process,
        // not only this one. A null argument leaves the current cache in place.
        if (useCache != null)
            cacheHandler = useCache;

        // With no template stream, a document set by the Document constructor is kept. Only when
        // there is neither is an empty document created.
        if (template != null)
            docToken = loadTemplate(template, 0, null, null, false, null, null, false);
        else if (docToken == null)
            docToken = new Document();
        // setupDoc holds the document as setup left it. batchSetup scans it, and each batchNext
        // restarts from it.
        setupDoc = docToken;

        // setDataMode must be called before processSetup, because the data writer is created only
        // here. With no stream set, the data is written to memory and can be read back through
        // getDataStream.
        if (dataMode != 0) {
            if (dataStream == null)
                dataStream = new ByteArrayOutputStream();
            dataWriter = new DataWriter(dataStream);
        }
    }

    /**
     * Reads a template into a Document and picks up its tags: a zip (Office) template through
     * FormatParser, a PDF as a single PDF element, an empty stream as an empty document, else HTML
     * through HtmlFormat.
     *
     * @param in              the template.
     * @param parseFlags      the flags for the parser.
     * @param parentHdr       the header of the document this is imported into, null if not an import.
     * @param parentBody      the body this is imported into, null if not an import.
     * @param isImport        true if this is a document imported into the report.
     * @param encoding        the encoding of an HTML template, null if not known.
     * @param importStack     names of the reports being imported, for the debugger.
     * @param useChildStyles  true to keep the styles of an imported document.
     * @return the template with its tags picked up.
     */
    public Document loadTemplate(InputStream in, int parseFlags, DocHeader parentHdr, DocBody parentBody, boolean isImport,
                                 String encoding, String[] importStack, boolean useChildStyles)
            throws IOException, TemplateParseException, TagException, DataSourceException, OutputLimitationException,
            InvalidImportException {
        if (!(in instanceof BufferedInputStream))
            in = new BufferedInputStream(in);
        // The first bytes are read only to pick the parser, and reset() rewinds so the parser sees
        // the whole stream. mark/reset needs a BufferedInputStream, which is why any other stream
        // is wrapped above. The read limit of 8 covers the 4 bytes read here.
        in.mark(8);
        byte[] head = new byte[4];
        // A stream shorter than 4 bytes gives a len below 4, so each test below checks len before
        // it looks at head.
        int len = in.readNBytes(head, 0, head.length);
        in.reset();

        Document doc;
        int type;
        // An empty stream becomes an empty document of type 0, which getTemplateTypeString reports
        // as "".
        if (len == 0) {
            type = 0;
            doc = new Document();
        } else if ((len >= 2) && (head[0] == 'P') && (head[1] == 'K')) {
            FormatParser parser = new FormatParser(0, parseFlags);
            parser.setReport(this);
            parser.parse(in);
            type = parser.getVersion();
            doc = parser.getDocument();
        } else if ((len == 4) && (head[0] == '%') && (head[1] == 'P') && (head[2] == 'D') && (head[3] == 'F')) {
            type = TEMPLATE_PDF;
            doc = new Document();
            doc.getBody().append(new ElementPdf(null, in));
        } else {
            type = TEMPLATE_HTML;
            HtmlFormat html = isImport ? new HtmlFormat(parentHdr, parentBody, encoding, useChildStyles) : new HtmlFormat();
            html.setProcessReport(this);
            html.parse(in);
            doc = html.getDocument();
        }
        // An empty or PDF template gets the default fonts and styles that the parsers give theirs.
        if ((type == 0) || (type == TEMPLATE_PDF))
            doc.getHeader().completeDefaults(true, EvsavoReports.getDefFontSize(getProperties().get(ReportProperties.OFFICE_VERSION).getInt()));
        // Only the top template sets templateType. An import keeps the type of the report it goes
        // into, so the isTemplateType checks stay true to the outer template.
        if (!isImport)
            templateType = type;

        try {
            // The TableForEach handler error is reported as a DataSourceException with code 0.
            return TemplateBodyProcessor.convert(this, doc, debugMode, importStack);
        } catch (TableForEachExpansionHandlerException e) {
            throw new DataSourceException("Error in TableForEachExpansionHandler", e, 0);
        }
    }

    public void processData(DataSourceProvider datasource, String podName) throws IOException, TagException,
            AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException,
            TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        Map<String, DataSourceProvider> map = new HashMap<String, DataSourceProvider>();
        // A null pod name is stored as "", the default data source.
        map.put(podName == null ? "" : podName, datasource);
        processData(map);
    }

    public void processData(Map<String, DataSourceProvider> dataSources) throws IOException, TagException,
            AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException,
            TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        if (!processSetupCalled)
            throw new AlreadyProcessedException(AlreadyProcessedException.setupMissing);
        if (processCompleteCalled)
            throw new AlreadyProcessedException(AlreadyProcessedException.applyOutsideWindow);
        applyData(dataSources, null, null);
    }

    private void applyData(Map<String, DataSourceProvider> dataSources, DataSourceIterator iterator, Map<String, String> batchParams)
            throws IOException, TagException, DataSourceException, TemplateParseException, OutputLimitationException, InvalidImportException {
        // Every provider gets this engine's properties, and the parameters if any are set, before
        // the document is processed.
        for (DataSourceProvider provider : dataSources.values()) {
            provider.setProperties(properties);
            if (parameters != null)
                provider.setParameters(parameters);
        }
        docToken = DataProcessorSelector.processDocument(null, dataSources, docToken, this, iterator, batchParams,
                phoneHomeStats, errorHandler);
    }

    public List<String> findPodsUsed() throws DataSourceException, IOException, TagException, TemplateParseException,
            OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        TemplateInfo info = TemplateScanner.buildTemplateInfo(docToken);
        return new ArrayList<String>(Arrays.asList(info.getPodGuids()));
    }

    public void buildSchema(OutputStream out) throws IOException, DataSourceException, TagException, AlreadyProcessedException {
        if (!processSetupCalled)
            throw new AlreadyProcessedException(AlreadyProcessedException.setupMissing);
        GetSchemaVisitor.process(docToken, out);
    }

    public long processComplete() throws IOException, TagException, AlreadyProcessedException, DataSourceException,
            LicenseException, OutputLimitationException, TemplateParseException, TinyException, InvalidImportException {
        if (!processSetupCalled)
            throw new AlreadyProcessedException(AlreadyProcessedException.setupMissing);
        if (processCompleteCalled)
            throw new AlreadyProcessedException(AlreadyProcessedException.completeTwice);
        // The flag is set before the license steps, so a run refused by the license still counts
        // as completed. A second call throws completeTwice.
        processCompleteCalled = true;

        // the license steps at the start of the report run: machine and thread limits, the usage
        // check of web licenses, and for a license that phones home, asking its server to start
        LicenseChecker session = keyWrapper.getSession();
        session.reportOverLicense();
        session.checkWebLicense();
        String msgGuid = null;
        int nonce = 0;
        // Only a license that phones home does this handshake. The nonce the server returns is
        // sent back with the usage report at the end.
        if (keyWrapper.hasApiKeyOrLicense()) {
            msgGuid = UUID.randomUUID().toString();
            LicenseClient.RequestTicket ticket;
            try {
                // Any failure while reaching the license server is reported as LicenseException
                // 27, and a refusal from the server as 28.
                ticket = keyWrapper.authorizeMachine(null, msgGuid, false);
            } catch (Exception ex) {
                throw new LicenseException("Failed asking the License server to start a report.", ex, 27);
            }
            LicenseResponse response = LicenseResponse.fromXml(LicenseClient.fetchResponse(ticket));
            if (!response.isSuccess())
                throw new LicenseException(28, response.getMessage());
            nonce = response.getNonce();
        }

        // The watermark is added to the document before writeReport, so it ends up in the written
        // report.
        if (keyWrapper.license.isDemo())
            protect(keyWrapper);
        keyWrapper.incrementReportCount();
        session.sendThreadStart();
        long time;
        try {
            // sendThreadEnd is in the finally block so every sendThreadStart is matched, even when
            // writing the report throws.
            time = writeReport();
        } finally {
            session.sendThreadEnd();
        }

        // the license steps at the end of the report run
        session.sendRanReport();
        if (msgGuid != null && keyWrapper.license.isReportUsage())
            keyWrapper.reportUsage(msgGuid, Integer.toString(nonce), getTemplateTypeString(), getReportTypeString(),
                    numPages, phoneHomeStats);
        return time;
    }

    /**
     * The step of processComplete after the license's rights are applied: lays out the document
     * and writes the report.
     */
    long writeReport() throws IOException, TagException, DataSourceException, OutputLimitationException,
            TemplateParseException, TinyException, InvalidImportException {
        // With no report stream, the report is written to memory, and getReport returns that
        // stream.
        if (report == null)
            report = new ByteArrayOutputStream();

        // An external builder (set by the call, else named by the setting) makes the report from
        // the report written in the template's own Office format.
        IOutputBuilderEngine external = !isUseExternalOutputBuilder() ? null : outputBuilder != null ? outputBuilder
                : SystemWrapper.loadCustomOutputBuilders(properties.getString(ReportProperties.OUTPUT_BUILDER));
        // The external builder needs the report in the template's own Office format, so it is used
        // only for an OpenXml template and only if it accepts this engine.
        boolean useExternal = external != null && isTemplateTypeOpenXml() && external.canBuild(this);

        try {
            // Page layout is skipped when the external builder is used, because that builder makes
            // the final report itself.
            if (isPageBasedReport() && !useExternal)
                ContentFormatter.layout(this, docToken, false);
            else if (isLayoutDocument())
                ReportLayout.layoutReport(this, docToken);
        } catch (EquationException e) {
            throw new DataSourceException("processComplete()", e, 1);
        }
        errorHandler.verify(docToken);

        ByteArrayOutputStream office = new ByteArrayOutputStream();
        // With an external builder, the document is first written in the template's format to the
        // in-memory office buffer. Template types other than DOCX and XLSX (10 and 13) are written
        // as PPTX.
        OutputBuilder builder = !useExternal ? OutputBuilder.createBuilder(docToken, this, report) : isTemplateTypeDOCX()
                ? new WordMLOutputBuilder(docToken, office, this) : isTemplateTypeXLSX()
                ? new XlsxOutputBuilder(docToken, office, this) : new PptxOutputBuilder(docToken, office, this);
        // The render is paginated only under the same condition as the page layout above.
        new OutputBuilderRenderer(docToken, builder).render(isPageBasedReport() && !useExternal);
        try {
            if (useExternal)
                external.buildReport(this, outputBuilderData, new ByteArrayInputStream(office.toByteArray()), report);
        } catch (EvsavoException e) {
            throw new IOException(e.getMessage(), e);
        }
        report.flush();

        // The page count comes from the external builder if it was used, else from the layout for
        // page-based reports. Every other report counts as 1 page.
        numPages = useExternal ? external.getPageCount() : isPageBasedReport() ? docToken.getHeader().getPageCount() : 1;

        // The data tree is closed only after the report is written, so it holds everything the run
        // added.
        if (dataWriter != null)
            dataWriter.finish();

        return System.currentTimeMillis() - startTime;
    }

    public void batchSetup(Map<String, DataSourceProvider> dataSources, String dataPodName, Map<String, String> startParameters)
            throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException {
        if (!processSetupCalled)
            throw new AlreadyProcessedException(AlreadyProcessedException.setupMissing);
        if (processBatchInitCalled)
            throw new AlreadyProcessedException(AlreadyProcessedException.setupTwice);
        processBatchInitCalled = true;

        TemplateInfo info;
        try {
            // The batch forEach is looked up in the template as setup left it, not in a document
            // that data was already applied to.
            info = TemplateScanner.buildTemplateInfo(setupDoc);
        } catch (TinyException | InvalidImportException e) {
            throw new DataSourceException(e.getMessage(), e, 0);
        }
        if (info.getBatchForEach() == null)
            throw new TagException(0, "the template has no batch forEach", null);
        ForEachTag tag = (ForEachTag) BaseTag.factory(info.getBatchForEach(), 0, false);
        // A null pod name selects the default (unnamed) data source, the same as in processData.
        DataSourceProvider provider = dataSources.get(dataPodName == null ? "" : dataPodName);
        DataSourceNode root = provider.getRootNode();
        // The iterator is kept open across batchNext calls and is closed when it runs out or by
        // close().
        batchIterator = root.iterator(tag, new DataSourceNode[]{root});
        batchDataSources = dataSources;
        batchParameters = startParameters;
    }

    public BatchResult batchNext(OutputStream out) throws IOException, TagException, AlreadyProcessedException,
            DataSourceException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException,
            TableForEachExpansionHandlerException {
        if (!processBatchInitCalled)
            throw new AlreadyProcessedException(AlreadyProcessedException.setupMissing);
        // When the rows are exhausted, the iterator is closed and null is returned, so a caller
        // loops until null.
        if (!batchIterator.hasNext()) {
            batchIterator.close();
            return null;
        }
        // Each run gets its own copy of the start parameters. This copy goes to the data step and
        // is returned in the BatchResult.
        Map<String, String> params = batchParameters == null ? null : new HashMap<String, String>(batchParameters);
        // Each run starts again from the setup document, and the complete flag is cleared so that
        // processComplete accepts another run. Every run goes through the license steps again.
        docToken = setupDoc;
        processCompleteCalled = false;
        report = out;
        applyData(batchDataSources, batchIterator, params);
        processComplete();
        return new BatchResult(out, numPages, params);
    }

    /**
     * Applies the license's rights to the document. For a demo license the watermark is added.
     *
     * @param keyWrapper the license.
     */
    protected void protect(LicenseManager keyWrapper) {
        // A demo license adds the watermark only if it has footer text.
        if (keyWrapper.license.hasFooter())
            addWatermark();
    }

    /**
     * Adds the watermark text as a paragraph at the end of the body.
     */
    protected void addWatermark() {
        ElementPara para = new ElementPara();
        // The watermark paragraph is an ElementChar followed by the footer text, appended after
        // all other body content.
        para.getListBody().append(new ElementChar());
        para.getListBody().append(new ElementText(getWatermarkText()));
        docToken.getBody().append(para);
    }

    /**
     * @return the watermark text of the license.
     */
    protected String getWatermarkText() {
        return keyWrapper.license.getFooter();
    }

    /**
     * Throws a TimeoutException if the report has run longer than the timeout.
     */
    public void checkTimeout() {
        // timeout is in seconds, and 0 or less turns the check off. The 1000L keeps the product in
        // long arithmetic. For example, 30 gives 30000 ms since processSetup.
        if ((timeout > 0) && (System.currentTimeMillis() - startTime > timeout * 1000L))
            throw new TimeoutException(TimeoutException.TIMEOUT);
    }

    public void addImportInfo(List<ImportInfo> infos) {
        // Infos are appended with no check for duplicates.
        importInfos.addAll(infos);
    }

    public ImportInfo[] getImportInfo() {
        return importInfos.toArray(new ImportInfo[importInfos.size()]);
    }

    public ArrayList<String> getImportedChartFiles() {
        // Returns the live list, so names added by an import stay visible to later imports in the
        // same report.
        return importedChartFiles;
    }

    public void setTrackErrors(int trackErrors) {
        errorHandler.setTrackErrors(trackErrors);
    }

    public ErrorInfo getErrorInfo() {
        return errorHandler;
    }

    public OutputStream getReport() throws AlreadyProcessedException {
        // The report exists only after processComplete. When no stream was given, this is the
        // in-memory stream writeReport created.
        if (!processCompleteCalled)
            throw new AlreadyProcessedException(AlreadyProcessedException.completeMissing);
        return report;
    }

    public int getNumPages() {
        return numPages;
    }

    public boolean hasProcessedTags() {
        // False after close(), which drops the document.
        return docToken != null && docToken.getHeader().isProcessedTags();
    }

    public void close() {
        // Releases the chart provider and the open batch iterator. A failure to close the iterator
        // is logged, not thrown, so the references are still dropped.
        if (chartProvider != null)
            chartProvider.close();
        chartProvider = null;
        if (batchIterator != null) {
            try {
                batchIterator.close();
            } catch (DataSourceException e) {
                log.warn("closing the batch data source failed: " + e.getMessage());
            }
        }
        batchIterator = null;
        docToken = null;
        setupDoc = null;
    }

    //==========================================================
    // what the template and the report are
    //==========================================================

    public abstract int getReportType();

    public abstract String getReportTypeString();

    public boolean isPageBasedReport() {
        return false;
    }

    public boolean isReportTypeExcel() {
        return getReportType() == TYP_XLSX;
    }

    public boolean isReportTypeWord() {
        return getReportType() == TYP_DOCX;
    }

    public boolean isReportTypePpt() {
        return getReportType() == TYP_PPTX;
    }

    public boolean isReportTypeOpenXml() {
        return isReportTypeWord() || isReportTypeExcel() || isReportTypePpt();
    }

    public boolean isTemplateTypeDOCX() {
        return (templateType == 8) || (templateType == 12);
    }

    public boolean isTemplateTypeXLSX() {
        return (templateType == 9) || (templateType == 11);
    }

    public boolean isTemplateTypeOpenXml() {
        // Types 8 to 13 are the Office formats, docx through pptm, as getTemplateTypeString lists
        // them.
        return (templateType >= 8) && (templateType <= 13);
    }

    /**
     * @return true if the template and the report are the same OpenXml format (DOCX to DOCX, ...).
     */
    public boolean isSameOpenXml() {
        switch (templateType) {
            case 8:
            case 12:
                return isReportTypeWord();
            case 9:
            case 11:
                return isReportTypeExcel();
            case 10:
            case 13:
                return isReportTypePpt();
        }
        return false;
    }

    /**
     * @return the file extension of the template type.
     */
    public String getTemplateTypeString() {
        switch (templateType) {
            case TEMPLATE_PDF:
                return "pdf";
            case TEMPLATE_HTML:
                return "html";
            case 8:
                return "docx";
            case 9:
                return "xlsx";
            case 10:
                return "pptx";
            case 11:
                return "xlsm";
            case 12:
                return "docm";
            case 13:
                return "pptm";
        }
        // Type 0 (empty template) and any unlisted type give "".
        return "";
    }

    /**
     * @return the name of the data processor in use.
     */
    public String getDataProcessorVersion() {
        return DataProcessorSelector.getProcessorName(this);
    }

    //==========================================================
    // fonts and pdf settings (overridden by the formats that use them)
    //==========================================================

    public String adjustFontName(DocHeader hdr, String fontName) {
        return fontName;
    }

    public int adjustFontSize(int size) {
        return size;
    }

    public boolean isPdfA() {
        return properties.getBoolean(ReportProperties.PDF_ARCHIVE);
    }

    public boolean isPdfUA() {
        return properties.getBoolean(ReportProperties.PDF_UNIVERSAL_ACCESSIBILITY);
    }

    public int getCompressionLevel() {
        return properties.getApiInt(ReportProperties.PDF_COMPRESSION_LEVEL);
    }

    public String getPdfVersion() {
        return properties.getString(ReportProperties.PDF_VERSION);
    }

    public int getFontLevel() {
        return properties.getApiInt(ReportProperties.PDF_FONT_LEVEL);
    }

    public boolean isSkipITextLicense() {
        return properties.getBoolean(ReportProperties.SKIP_ITEXT_LICENSE);
    }

    public boolean isUseTemplateLocaleToParseData() {
        return properties.getBoolean(ReportProperties.USE_TEMPLATE_LOCALE_FOR_DATA_PARSING);
    }

    //==========================================================
    // charts, license, handlers
    //==========================================================

    public ChartProvider getChartProvider() {
        // Created on first use with the properties as they stand at that time.
        if (chartProvider == null)
            chartProvider = new ChartDirectorProvider(properties);
        return chartProvider;
    }

    /**
     * @return the image format charts are rendered to (HtmlImage.BITMAP_xxx / RENDER_xxx).
     */
    public int getChartRenderType() {
        // Only an HTML report uses the configured chart extension. Every other format gets PNG.
        if (getReportType() == TYP_HTML)
            return HtmlImage.stringToTypeNoError(properties.getString(ReportProperties.HTML_CHART_EXTENSION));
        return HtmlImage.BITMAP_PNG;
    }

    /**
     * @return the company the license is issued to, null if the report holds no license.
     */
    public String getCompany() {
        return keyWrapper == null ? null : keyWrapper.license.getCompany();
    }

    /**
     * @return the maximum number of pages the license allows in a report, 0 for no limit.
     */
    public int getMaxReportPages() {
        // A missing license or license key means no page limit.
        return keyWrapper == null || keyWrapper.licenseKey == null ? 0 : keyWrapper.licenseKey.getMaxPages();
    }

    /**
     * @return the product of the license entry (2 is AutoTag).
     */
    public int getLicenseProcessCount() {
        return keyWrapper == null || keyWrapper.licenseKey == null ? 0 : keyWrapper.licenseKey.getProduct();
    }

    public IDebugHandler getDebugHandler() {
        return debugHandler;
    }

    public DataWriter getDataWriter() {
        return dataWriter;
    }

    public void setEventHandler(EvsavoEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public EvsavoEventHandler getEventHandler() {
        return eventHandler;
    }

    public void setLicense(String license) {
        // This sets a static field, so the license text applies to every engine in the process.
        LicenseLoader.licenseText = license;
    }

    //==========================================================
    // properties
    //==========================================================

    public ReportProperties getProperties() {
        return properties;
    }

    public int getRenderExtent() {
        return properties.getApiInt(ReportProperties.REPORT_RENDER_EXTENT);
    }

    public void setRenderExtent(int renderExtent) {
        properties.setApiInt(ReportProperties.REPORT_RENDER_EXTENT, renderExtent);
    }

    public String getRenderPages() {
        return properties.getString(ReportProperties.REPORT_RENDER_PAGES);
    }

    public void setRenderPages(String pages) {
        properties.set(ReportProperties.REPORT_RENDER_PAGES, pages);
    }

    public void setCharset(int charset) {
        properties.set(ReportProperties.REPORT_CHARSET, charset);
    }

    public int getCharset() {
        return properties.getInt(ReportProperties.REPORT_CHARSET);
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        // A locale set by setLocale comes first, then the REPORT_LOCALE setting if it is not
        // empty, then the default.
        if (locale != null)
            return locale;
        String name = properties.getString(ReportProperties.REPORT_LOCALE);
        if ((name != null) && (name.length() > 0))
            return EvsavoReports.loadLocale(name);
        return EvsavoReports.getDefaultLocale();
    }

    public void setDescription(String description) {
        properties.set(ReportProperties.REPORT_DESCRIPTION, description);
    }

    public String getDescription() {
        return properties.getString(ReportProperties.REPORT_DESCRIPTION);
    }

    public void setTitle(String title) {
        properties.set(ReportProperties.REPORT_TITLE, title);
    }

    public String getTitle() {
        return properties.getString(ReportProperties.REPORT_TITLE);
    }

    public void setSubject(String subject) {
        properties.set(ReportProperties.REPORT_SUBJECT, subject);
    }

    public String getSubject() {
        return properties.getString(ReportProperties.REPORT_SUBJECT);
    }

    public void setKeywords(String keywords) {
        properties.set(ReportProperties.REPORT_KEYWORDS, keywords);
    }

    public String getKeywords() {
        return properties.getString(ReportProperties.REPORT_KEYWORDS);
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public Map<String, Object> getParameters() {
        // a report run without parameters has an empty set of them
        if (parameters == null)
            parameters = new HashMap<String, Object>();
        return parameters;
    }

    public void setDrillDownInfo(DrillDownTemplate drillDownInfo) {
        this.drillDownInfo = drillDownInfo;
    }

    public DrillDownTemplate getDrillDownInfo() {
        return drillDownInfo;
    }

    public void setBaseDirectory(String baseDirectory) {
        properties.set(ReportProperties.BASE_DIRECTORY, baseDirectory);
    }

    public String getBaseDirectory() {
        return properties.getString(ReportProperties.BASE_DIRECTORY);
    }

    public int getWriteTags() {
        return properties.getApiInt(ReportProperties.WRITE_TAGS);
    }

    public void setWriteTags(int writeTags) {
        properties.setApiInt(ReportProperties.WRITE_TAGS, writeTags);
    }

    public void setTemplateVersion(int templateVersion) {
        properties.set(ReportProperties.REPORT_TEMPLATE_VERSION, templateVersion);
    }

    public int getTemplateVersion() {
        return properties.getInt(ReportProperties.REPORT_TEMPLATE_VERSION);
    }

    public boolean isPreservePodFraming() {
        return preservePodFraming;
    }

    public void setPreservePodFraming(boolean preservePodFraming) {
        this.preservePodFraming = preservePodFraming;
    }

    public boolean isTrackImports() {
        return properties.getBoolean(ReportProperties.REPORT_TRACK_IMPORTS);
    }

    public void setTrackImports(boolean trackImports) {
        properties.set(ReportProperties.REPORT_TRACK_IMPORTS, trackImports);
    }

    public boolean isRemoveUnusedFormats() {
        return properties.getBoolean(ReportProperties.REPORT_REMOVE_UNUSED_FORMATS);
    }

    public void setRemoveUnusedFormats(boolean removeUnusedFormats) {
        properties.set(ReportProperties.REPORT_REMOVE_UNUSED_FORMATS, removeUnusedFormats);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setCopyMetadata(int copyMetadata) {
        properties.setApiInt(ReportProperties.OPENXML_COPY_METADATA, copyMetadata);
    }

    public int getCopyMetadata() {
        return properties.getApiInt(ReportProperties.OPENXML_COPY_METADATA);
    }

    public void setHyphenate(int hyphenate) {
        properties.setApiInt(ReportProperties.REPORT_HYPHENATE, hyphenate);
    }

    public int getHyphenate() {
        return properties.getApiInt(ReportProperties.REPORT_HYPHENATE);
    }

    public void setHiddenMode(int showHiddenData) {
        properties.setApiInt(ReportProperties.REPORT_HIDDEN_MODE, showHiddenData);
    }

    public int getHiddenMode() {
        return properties.getApiInt(ReportProperties.REPORT_HIDDEN_MODE);
    }

    public void setDataMode(int dataMode) {
        this.dataMode = dataMode;
    }

    public int getDataMode() {
        return dataMode;
    }

    public boolean isLayoutDocument() {
        return properties.getBoolean(ReportProperties.LAYOUT_DOCUMENT);
    }

    public void setLayoutDocument(boolean layoutDocument) {
        properties.set(ReportProperties.LAYOUT_DOCUMENT, layoutDocument);
    }

    public boolean isUseExternalOutputBuilder() {
        return properties.getBoolean(ReportProperties.USE_EXTERNAL_OUTPUT_BUILDER);
    }

    public void setUseExternalOutputBuilder(boolean useExternalOutputBuilder) {
        properties.set(ReportProperties.USE_EXTERNAL_OUTPUT_BUILDER, useExternalOutputBuilder);
    }

    public void setOutputBuilder(IOutputBuilderEngine builder) {
        outputBuilder = builder;
    }

    public IOutputBuilderEngine getOutputBuilder() {
        return outputBuilder;
    }

    public Object getOutputBuilderData() {
        return outputBuilderData;
    }

    public void setOutputBuilderData(Object data) {
        outputBuilderData = data;
    }

    public OutputStream getDataStream() throws IOException, AlreadyProcessedException {
        // Null unless a stream was set, or until processSetup runs with a data mode other than 0.
        return dataStream;
    }

    public void setDataStream(OutputStream out) {
        dataStream = out;
    }

    public boolean getKeepBlankSheets() {
        return properties.getBoolean(ReportProperties.KEEP_BLANK_SHEETS);
    }

    public int getModeProcessEmbedded() {
        return properties.getApiInt(ReportProperties.REPORT_MODE_PROCESS_EMBEDDED);
    }

    public void setModeProcessEmbedded(int mode) {
        properties.setApiInt(ReportProperties.REPORT_MODE_PROCESS_EMBEDDED, mode);
    }
}
