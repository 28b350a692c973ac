package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.printer.PrinterConfiguration;
import net.evsavo.util.LicenseException;
import net.evsavo.util.StringUtils;

/**
 * A ProcessReport that prints documents.
 */
public class ProcessPrinter extends ProcessReport implements ProcessPrinterAPI {
    /**
     * Name used when no printer is given or the given name is null or empty.
     */
    private static final String DEFAULT_PRINTER = "none-specified";
    public static final String DEFAULT_JOB_NAME = "Fluent Reports";
    private String printer;
    private String firstPagePrinter;
    private int tray;
    private int firstPageTray;
    private boolean useLegacyPrinterMode;
    private PrinterConfiguration printerConfiguration;

    /**
     * Create an instance of the reports engine using the specified printer and template.
     *
     * @param templateStream Stream of template to use.
     * @param printer        Name of the printer.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    public ProcessPrinter(InputStream templateStream, String printer)
            throws LicenseException, SetupException {
        // Passing a null output stream is fine, because the report goes to the printer, not a
        // stream.
        super(templateStream, null);
        // One copy by default. Legacy mode is on only when the "printer.mode" property is exactly
        // "legacy". A null property value would throw here.
        configure(printer,1, getProperties().getString("printer.mode").equals("legacy"));
    }


    /**
     * Create an instance of the reports engine using no specified printer and the specified template.
     *
     * @param templateStream Stream of template to use.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    public ProcessPrinter(InputStream templateStream)
            throws LicenseException, SetupException {
        super(templateStream);
        configure(DEFAULT_PRINTER,1, getProperties().getString("printer.mode").equals("legacy"));
    }


    /**
     * Create an instance of the reports engine using the specified printer and data source.
     *
     * @param data                 Provider of the data (field values, tables, etc;).
     * @param template             Stream of template to use.
     * @param printer              Name of printer.
     * @param copies               Number of copies of the report to print.
     * @param useLegacyPrinterMode True to use the legacy printer mode.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    public ProcessPrinter(DataSourceProvider data, InputStream template, String printer, int copies, boolean useLegacyPrinterMode)
            throws LicenseException, SetupException {
        super(data, template, null);
        configure(printer,copies, useLegacyPrinterMode);
    }


    /**
     * Create an instance of the reports engine using the specified printer and data source.
     *
     * @param data     Provider of the data (field values, tables, etc;).
     * @param template Stream of template to use.
     * @param printer  Name of printer.
     * @param copies   Number of copies of the report to print.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    public ProcessPrinter(DataSourceProvider data, InputStream template, String printer, int copies)
            throws LicenseException, SetupException {
        super(data, template, null);
        configure(printer,copies, getProperties().getString("printer.mode").equals("legacy"));
    }


    /**
     * Configure the printer
     *
     * @param printer              name of the printer; null or empty uses DEFAULT_PRINTER.
     * @param copies               number of copies to print.
     * @param useLegacyPrinterMode true to use the legacy printer mode.
     */
    private void configure(String printer, int copies, boolean useLegacyPrinterMode) {
        this.printer = !StringUtils.isNullOrEmpty(printer)? printer : DEFAULT_PRINTER;
        this.useLegacyPrinterMode = useLegacyPrinterMode;
        // The configuration must exist before setJobName and setCopies, which write through to it.
        setPrinterConfiguration(new PrinterConfiguration());
        setJobName(DEFAULT_JOB_NAME);
        setCopies(copies);
    }

    /**
     * Create a second instance based on an original one. Useful when you need 2 reports formats from the same data (e.g. XML and printer); the
     * data is copied, not reprocessed. See comments on ProcessReport() for copying caveats.
     *
     * @param src original server (already setup to process, template read, etc.) to duplicate.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws AlreadyProcessedException the original server has already been processed.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    public ProcessPrinter(ProcessPrinter src)
            throws LicenseException, AlreadyProcessedException, SetupException {
        // The copy gets its own PrinterConfiguration, so changing copies, job name or duplex on
        // one instance does not affect the other.
        super(src, null);

        firstPagePrinter = src.firstPagePrinter;
        firstPageTray = src.firstPageTray;
        // useLegacyPrinterMode is copied, so a duplicate prints in the same mode as the original.
        useLegacyPrinterMode = src.useLegacyPrinterMode;
        printer = src.printer;
        tray = src.tray;
        setPrinterConfiguration(new PrinterConfiguration(src.getPrinterConfiguration()));
        setJobName(src.getJobName());
        setCopies(src.getCopies());
    }


    /**
     * Return a new instance of this exact type of ProcessReportBase. The output stream is not used
     * as the report goes to the printer.
     *
     * @param out not used.
     * @return copy of this class.
     *         NOTE: the data is copied, not reprocessed. See comments on ProcessReport() for copying caveats.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *                            This report has already been processed -
     *                            you cannot reporcess it.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream out)
            throws AlreadyProcessedException, LicenseException, SetupException {
        // The stream argument is ignored; the copy always prints.
        return new ProcessPrinter(this);

    }


    //==========================================================
    // properties
    //==========================================================

    /**
     * Return the type of report created by this implementation (e.g. TYP_RTF, TYP_PDF, etc).
     *
     * @return One of the TYP_xxx constants.
     */
    @Override
    public int getReportType() {
        return TYP_PRINTER;
    }

    /**
     * Return the file extension for this type, without a leading
     * extension dot.
     * <p/>
     * For printer, this always returns "printer".
     *
     * @return the file extension of this engine.
     */
    @Override
    public String getReportTypeString() {
        return "printer";
    }


    /**
     * Embedded data is not supported by the printer format.
     *
     * @param mode One or more of DATA_MODE_XXX.
     * @throws IllegalArgumentException if DATA_MODE_EMBED is set.
     */
    public void setEmbededDataMode(int mode) {
        // Only the EMBED bit is checked. Other modes are accepted without error, and nothing is
        // stored.
        if ((mode & ProcessReportAPI.DATA_MODE_EMBED) != 0)
            throw new IllegalArgumentException("the printer format does not support embedded data");
    }


    /**
     * True if this report is a natually page based.
     *
     * @return See above.
     */
    @Override
    public boolean isPageBasedReport() {
        return true;
    }


    /**
     * Set the printer to print this report on.
     *
     * @param printer name of the printer.
     */
    @Override
    public void setPrinter(String printer) {
        // Unlike configure, this does not replace null or empty with DEFAULT_PRINTER.
        this.printer = printer;
    }

    /**
     * Return the printer to print this report on.
     *
     * @return See above.
     */
    @Override
    public String getPrinter() {
        return printer;
    }

    /**
     * Set the # of copies of the report to print.
     *
     * @param copies Number of copies to print.
     */
    @Override
    public void setCopies(int copies) {
        getPrinterConfiguration().setCopies(copies);
    }

    /**
     * Return the # of copies of the report to print.
     *
     * @return See above.
     */
    @Override
    public int getCopies() {
        return getPrinterConfiguration().getCopies();
    }

    /**
     * Set the printer tray to print this report on.
     *
     * @param tray the printer tray.
     */
    @Override
    public void setTray(int tray) {
        this.tray = tray;
    }

    /**
     * Return the printer tray to print this report on.
     *
     * @return See above.
     */
    @Override
    public int getTray() {
        return tray;
    }

    /**
     * Set the printer to print the first page of this report on.
     *
     * @param printer name of the printer.
     */
    @Override
    public void setFirstPagePrinter(String printer) {
        firstPagePrinter = printer;
    }

    /**
     * Return the printer to print the first page of this report on.
     *
     * @return See above.
     */
    @Override
    public String getFirstPagePrinter() {
        return firstPagePrinter;
    }

    /**
     * Set the printer tray to print the first page of this report on.
     *
     * @param tray the printer tray.
     */
    @Override
    public void setFirstPageTray(int tray) {
        firstPageTray = tray;
    }

    /**
     * Return the printer tray to print the first page of this report on.
     *
     * @return See above.
     */
    @Override
    public int getFirstPageTray() {
        return firstPageTray;
    }


    /**
     * Get the printer configuration.
     *
     * @return the printer configuration
     */
    @Override
    public PrinterConfiguration getPrinterConfiguration() {
        return printerConfiguration;
    }


    /**
     * Set the job name for this print job.
     *
     * @param name name (e.g. "my report").
     */
    @Override
    public void setJobName(String name) {
        getPrinterConfiguration().setJobName(name);
    }


    /**
     * Return the job name of the print job.
     *
     * @return See above.
     */
    @Override
    public String getJobName() {
        return getPrinterConfiguration().getJobName();
    }


    /**
     * Set the default duplex printing for this print job
     *
     * @param value the duplex printing configuration
     *
     * @throws OutputLimitationException if an undefined value is provided
     */
    @Override
    public void setDuplex(PrinterConfiguration.Duplex value) throws OutputLimitationException {
        getPrinterConfiguration().setDuplex(value);
    }

    /**
     * Returns the default duplex printing configuration
     *
     * @return the duplex printing configuration
     */
    @Override
    public PrinterConfiguration.Duplex getDuplex() {
        return getPrinterConfiguration().getDuplex();
    }



    //==========================================================
    // PDF-specific options, fixed for printing
    //==========================================================

    @Override
    public boolean isPdfA() {
        // The PDF-related getters report fixed values for printing: no PDF/A or PDF/UA, version
        // 1.4 and fully embedded fonts.
        return false;
    }

    @Override
    public boolean isPdfUA() {
        return false;
    }

    @Override
    public int getCompressionLevel() {
        // -1 is outside the 0..2 range that ProcessPdf accepts, and marks compression as not
        // applicable.
        return -1;
    }

    @Override
    public String getPdfVersion() {
        return "1.4";
    }

    @Override
    public int getFontLevel() {
        return ProcessPdfAPI.FONT_EMBEDED;
    }

    /**
     * Defines the new printer configuration
     *
     * @param configuration the printer configuration
     */
    private void setPrinterConfiguration(PrinterConfiguration configuration) {
        printerConfiguration = configuration;
    }

    public boolean isUseLegacyPrinterMode() {
        return useLegacyPrinterMode;
    }

    /**
     * Updates both the field and the "printer.mode" property. Constructors that read the property
     * then see the same mode.
     */
    public void setUseLegacyPrinterMode(boolean useLegacyPrinterMode) {
        this.useLegacyPrinterMode = useLegacyPrinterMode;
        getProperties().set("printer.mode",useLegacyPrinterMode ? "legacy": "default");
    }
}
