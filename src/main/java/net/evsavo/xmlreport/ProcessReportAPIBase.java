package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.models.ICacheHandler;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.errorhandling.ErrorInfo;

/**
 * The common methods that all report processors (ProcessRtf, ProcessTxt, ProcessXlsx, etc.) implement. This lets you
 * write a single method that will produce any type of report based on a template.
 */
public interface ProcessReportAPIBase {


    /**
     * @return the report's rendering extent (portion of the report page to render).
     */
    public int getRenderExtent();

    /**
     * Sets the extent (portion of the report page) to render.
     *
     * @param renderExtent the report's rendering extent (portion of the report page to render).
     */
    public void setRenderExtent(int renderExtent);

    /**
     * @return a semi-colon separated list of the pages to render.
     */
    public String getRenderPages();

    /**
     * @param pages a semi-colon separated list of the pages to render.
     */
    public void setRenderPages(String pages);

    /**
     * @param charset the character set (Code Page) to use.
     */
    public void setCharset(int charset);

    /**
     * @return the character set (Code Page).
     */
    public int getCharset();

    /**
     * Sets the locale to use when formatting.
     *
     * @param locale the locale to use in report.
     */
    public void setLocale(Locale locale);

    /**
     * Returns the locale used when formatting values in the report.
     */
    public Locale getLocale();

    /**
     * Sets the license key.
     *
     * @param license the new license key
     */
    public void setLicense(String license);

    /**
     * @return the output report type for this report.
     */
    public int getReportType();

    /**
     * Short lowercase name of the output format, such as "rtf", "txt" or "xlsx" in the processors
     * here.
     */
    public String getReportTypeString();

    /**
     * True when the output is laid out in pages; the TXT processor returns true.
     */
    public boolean isPageBasedReport();

    /**
     * True when the output format is a spreadsheet format.
     */
    public boolean isReportTypeExcel();

    /**
     * True when the output format is a word processing format.
     */
    public boolean isReportTypeWord();

    /**
     * @param description the description property to store in the saved document.
     */
    public void setDescription(String description);

    /**
     * Returns the Description property stored in the saved document.
     */
    public String getDescription();

    /**
     * @param title the Title property to store in the saved document.
     */
    public void setTitle(String title);

    /**
     * Returns the Title property stored in the saved document.
     */
    public String getTitle();

    /**
     * @param subject the Subject property to store in the saved document.
     */
    public void setSubject(String subject);

    /**
     * Returns the Subject property stored in the saved document.
     */
    public String getSubject();

    /**
     * @param keywords the Keywords property to store in the saved document.
     */
    public void setKeywords(String keywords);

    /**
     * Returns the Keywords property stored in the saved document.
     */
    public String getKeywords();

    /**
     * @param debugMode true to run in 'debug' mode.
     */
    public void setDebugMode(boolean debugMode);

    /**
     * Returns true when running in 'debug' mode.
     */
    public boolean isDebugMode();

    /**
     * @param parameters the constant parameters.
     */
    public void setParameters(Map<String, Object> parameters);

    /**
     * Returns the constant parameters set by setParameters.
     */
    public Map<String, Object> getParameters();

    /**
     * Sets the information used for partial processing (drill down).
     *
     * @param drillDownInfo the drill down information.
     */
    public void setDrillDownInfo(ProcessReport.DrillDownTemplate drillDownInfo);

    /**
     * Returns the drill down information used for partial processing.
     */
    public ProcessReport.DrillDownTemplate getDrillDownInfo();

    /**
     * @param baseDirectory the directory used to find dependent files.
     */
    public void setBaseDirectory(String baseDirectory);

    /**
     * @return the directory used to find dependent files.
     */
    public String getBaseDirectory();

    /**
     * @return how much debug and formatting information to add/write.
     */
    public int getWriteTags();

    /**
     * Tells us how much debug and formatting information to add/write.
     *
     * @param writeTags how much information to add/write.
     */
    public void setWriteTags(int writeTags);

    /**
     * @param templateVersion the number of the version this template expects.
     */
    public void setTemplateVersion(int templateVersion);

    /**
     * @return the number of the version this template expects.
     */
    public int getTemplateVersion();

    /**
     * @return true if says to preserve (not re-flow) the POD framing.
     */
    public boolean isPreservePodFraming();

    /**
     * Tells us to preserve (not re-flow) the POD framing.
     */
    public void setPreservePodFraming(boolean preservePodFraming);

    /**
     * @return true if is to record the imports.
     */
    public boolean isTrackImports();

    /**
     * Sets if is to record the imports.
     *
     * @param trackImports true if is to record the imports.
     */
    public void setTrackImports(boolean trackImports);

    /**
     * @return true if is to remove unused formats.
     */
    public boolean isRemoveUnusedFormats();

    /**
     * Tells if to remove unused formats.
     *
     * @param removeUnusedFormats true if is to remove unused formats.
     */
    public void setRemoveUnusedFormats(boolean removeUnusedFormats);

    /**
     * @param timeout the maximum number of seconds to wait for data from a data source call.
     */
    public void setTimeout(int timeout);

    /**
     * @return the maximum number of seconds to wait for data from a data source call.
     */
    public int getTimeout();

    /**
     * @param copyMetadata controls the way the metadata (document properties like Title) is copied from the
     *                     template to the output.
     */
    public void setCopyMetadata(int copyMetadata);

    /**
     * @return how the metadata (document properties like Title) is copied from the template to the output.
     */
    public int getCopyMetadata();

    /**
     * @param hyphenate controls if to hyphenate long words on wrap.
     */
    public void setHyphenate(int hyphenate);

    /**
     * @return if to hyphenate long words on wrap.
     */
    public int getHyphenate();

    /**
     * @param showHiddenData how to handle hidden PODs.
     */
    public void setHiddenMode(int showHiddenData);

    /**
     * @return how to handle hidden PODs.
     */
    public int getHiddenMode();

    /**
     * Sets how to handle the data. Values can be or'd if applicable.
     *
     * @param dataMode how to handle the data.
     **/
    public void setDataMode(int dataMode);

    /**
     * @return how to handle the data.
     */
    public int getDataMode();

    /**
     * @return true if is for formatter interface.
     */
    public boolean isLayoutDocument();

    /**
     * @param layoutDocument true if is for formatter interface.
     */
    public void setLayoutDocument(boolean layoutDocument);

    /**
     * @return true if there currently is an external output builder we will be using.
     */
    public boolean isUseExternalOutputBuilder();

    /**
     * @param useExternalOutputBuilder true to use an external output builder.
     */
    public void setUseExternalOutputBuilder(boolean useExternalOutputBuilder);

    /**
     * @param builder the output builder to use for the next report we process.
     */
    public void setOutputBuilder(IOutputBuilderEngine builder);

    /**
     * @return the output builder.
     */
    public IOutputBuilderEngine getOutputBuilder();

    /**
     * Opaque data handed to or from the output builder; its type depends on the builder in use.
     */
    public Object getOutputBuilderData();

    /**
     * Stores opaque data for the output builder; this interface places no constraint on its type.
     */
    public void setOutputBuilderData(Object data);

    /**
     * @return the output stream for the data.
     */
    public OutputStream getDataStream() throws IOException, AlreadyProcessedException;

    /**
     * Sets the stream the data is written to, which getDataStream returns.
     */
    public void setDataStream(OutputStream out);

    /**
     * Number of pages in the generated report.
     */
    public int getNumPages();


    /**
     * True once tags in the template have been processed.
     */
    public boolean hasProcessedTags();

    /**
     * Returns the mode used when processing embedded content.
     */
    public int getModeProcessEmbedded();

    /**
     * Sets the mode used when processing embedded content.
     */
    public void setModeProcessEmbedded(int mode);

    /**
     * The full process method, which runs setup, data processing and completion.
     * @throws net.evsavo.util.LicenseException
     *          If the key has expired.
     * @throws java.io.IOException
     *          If a file read error occurred.
     * @throws net.evsavo.format.TemplateParseException
     *          If the template file could not be parsed.
     * @throws IllegalArgumentException
     *          If the arguments do not meet the requirements.
     * @throws net.evsavo.tags.TagException
     *          If a tag process error occurred.
     * @throws AlreadyProcessedException
     * @throws net.evsavo.env.DataSourceException
     *          If an error occurred interfacing with the data source.
     * @throws OutputLimitationException
     */
    public void process() throws LicenseException, IOException, TemplateParseException,
            IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * This does everything needed to setup the report up to the point where we are ready to process data.
     *
     * @throws net.evsavo.format.TemplateParseException passed through exception
     * @throws net.evsavo.tags.TagException           passed through exception
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *                                             when setup process has already been called
     * @throws net.evsavo.util.LicenseException       If the key has expired.
     * @throws net.evsavo.env.InvalidImportException
     *                                             when an import is not allowed.
     */
    public void processSetup() throws AlreadyProcessedException, TemplateParseException,
            IOException, TagException, DataSourceException, LicenseException, OutputLimitationException,
            InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * This does everything needed to setup the report up to the point where we are ready to process data.
     *
     * @param downloadAllExternals which external resources to download.
     * @throws net.evsavo.xmlreport.SetupException         to tell them setup cannot be called again.
     * @throws net.evsavo.format.TemplateParseException passed through exception
     * @throws net.evsavo.tags.TagException           passed through exception
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *                                             when setup process has already been called
     * @throws net.evsavo.util.LicenseException       If the key has expired.
     * @throws net.evsavo.env.InvalidImportException
     *                                             when an import is not allowed.
     */
    public void processSetup(int downloadAllExternals) throws AlreadyProcessedException, TemplateParseException,
            IOException, TagException, DataSourceException, LicenseException, OutputLimitationException, SetupException,
            InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * This does everything needed to setup the report up to the point where we are ready to process data.
     *
     * @param downloadAllExternals which external resources to download.
     * @param useCache             the cache handler to use.
     * @throws net.evsavo.xmlreport.SetupException         to tell them setup cannot be called again.
     * @throws net.evsavo.format.TemplateParseException passed through exception
     * @throws net.evsavo.tags.TagException           passed through exception
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *                                             when setup process has already been called
     * @throws net.evsavo.util.LicenseException       If the key has expired.
     * @throws net.evsavo.env.InvalidImportException
     *                                             when an import is not allowed.
     */
    public void processSetup(int downloadAllExternals, ICacheHandler useCache) throws AlreadyProcessedException,
            TemplateParseException, IOException, TagException, DataSourceException, LicenseException,
            OutputLimitationException, SetupException, InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * Set an object that will be called to handle events.
     */
    public void setEventHandler(EvsavoEventHandler eventHandler);

    /**
     * Returns the object set by setEventHandler.
     */
    public EvsavoEventHandler getEventHandler();

    /**
     * Writes the schema used by this processor.
     *
     * @param out stream to write it to
     * @throws net.evsavo.env.DataSourceException
     *          error processing the data source
     */
    public void buildSchema(OutputStream out) throws IOException, DataSourceException, TagException, AlreadyProcessedException;

    /**
     * Processes the data from a single datasource.
     *
     * @param datasource the datasource to use.
     * @param podName    the name of the datasource.
     * @throws java.io.IOException if an error occurred reading/processing the data.
     * @throws net.evsavo.env.DataSourceException
     *                             if there was a problem with the data source
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *                             when already processed
     * @throws net.evsavo.tags.TagException
     * @throws net.evsavo.env.InvalidImportException
     *                             when an import is not allowed.
     */
    public void processData(DataSourceProvider datasource, String podName) throws IOException, TagException,
            AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException,
            TinyException, InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * Processes the data from the datasources.
     *
     * @param dataSources dictionary of datasources. Key is datasource name.
     * @throws java.io.IOException if an error occurred reading/processing the data.
     * @throws net.evsavo.env.DataSourceException
     *                             if there was a problem with the data source
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *                             when already processed
     * @throws net.evsavo.tags.TagException
     * @throws net.evsavo.env.InvalidImportException
     *                             when an import is not allowed.
     */
    public void processData(Map<String /*name*/, DataSourceProvider> dataSources) throws IOException, TagException,
            AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException,
            TinyException, InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * Get the list of the POD tags that are used in the template.
     * @throws net.evsavo.env.DataSourceException
     * 		if there was an underlying error with the datasource.
     * @throws java.io.IOException
     * 		if there was an error accessing the input template file.
     * @throws net.evsavo.tags.TagException
     * 		if an error occured processing the tags in the template.
     * @throws net.evsavo.format.TemplateParseException
     * 		if there was an error parsing the template file.
     * @throws net.evsavo.env.OutputLimitationException
     * 		if the limits for the license were exceeded.
     */
    public List<String> findPodsUsed() throws DataSourceException, IOException, TagException,
            TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * Completes the process after a call to processData() and writes the completed document.
     *
     * @throws java.io.IOException           if an  error occurred while reading or writing.
     * @throws net.evsavo.tags.TagException    if an error occurs while processing the tags.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *                             when processComplete has already been called
     * @throws net.evsavo.env.DataSourceException
     *                             if an error occured reading the data.
     * @throws net.evsavo.env.OutputLimitationException
     *                             if the limits for the license were exceeded.
     * @throws net.evsavo.env.InvalidImportException
     *                             when an import is not allowed.
     */
    public long processComplete() throws IOException, TagException, AlreadyProcessedException, DataSourceException,
            LicenseException, OutputLimitationException, TemplateParseException, TinyException, InvalidImportException;

    /**
     * Sets up batch processing.
     *
     * @throws java.io.IOException if an error occurred reading/processing the data.
     * @throws net.evsavo.env.DataSourceException
     *                             if there was a problem with the data source
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *                             when already processed
     * @throws net.evsavo.tags.TagException
     */
    public void batchSetup(Map<String, DataSourceProvider> dataSources, String dataPodName, Map<String, String>
            startParameters) throws IOException, TagException, AlreadyProcessedException, DataSourceException,
            TemplateParseException, OutputLimitationException;

    /**
     * Processes the next report of the batch.
     *
     * @param out the stream the report is written to
     * @return the result of this batch step
     * @throws IOException                passed through exception
     * @throws net.evsavo.format.TemplateParseException
     *                                    passed through exception
     * @throws OutputLimitationException
     * @throws net.evsavo.env.InvalidImportException
     *                                    when an import is not allowed.
     * @throws net.evsavo.report.data.exception.TableForEachExpansionHandlerException
     */
    public BatchResult batchNext(OutputStream out)
            throws IOException, TagException, AlreadyProcessedException, DataSourceException,
            TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * @return info logged on imports.
     */
    public ImportInfo[] getImportInfo();

    /**
     * Sets which errors are recorded.
     *
     * @param trackErrors which errors to record.
     */
    public void setTrackErrors(int trackErrors);

    /**
     * @return the collected errors (if errors collected).
     */
    public ErrorInfo getErrorInfo();


    /**
     * Returns the stream the report is written to; throws AlreadyProcessedException when it can no
     * longer be returned.
     */
    public OutputStream getReport() throws AlreadyProcessedException;

    /**
     * To close the report and free all resources associated with it.
     */
    public void close();

    /**
     * Duplicates the report, so you have a fresh copy of the template that you can put newly processed data in.
     *
     * @param outputStream the stream the duplicate writes its report to.
     */
    public ProcessReportAPIBase duplicate(OutputStream outputStream) throws AlreadyProcessedException,
            LicenseException, SetupException;

    /**
     * @return the ReportProperties object that holds the settings used during the processing of this object.
     */
    public ReportProperties getProperties();


}
