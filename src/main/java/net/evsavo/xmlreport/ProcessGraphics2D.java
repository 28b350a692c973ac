package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.Document;
import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Shared base for graphics output engines; it only passes each constructor form on to
 * ProcessReport.
 */
public abstract class ProcessGraphics2D extends ProcessReport {

    /**
     * No-argument form that sets nothing up; subclasses using it must supply the template by other
     * means.
     */
    public ProcessGraphics2D() {
    }

    /**
     * The reporting engine for a graphics reporting product.
     *
     * @param templateStream input stream for the template file.
     * @throws LicenseException It violates your license to call this, or there is no license at all.
     */
    public ProcessGraphics2D(InputStream templateStream) throws LicenseException, SetupException {
        super(templateStream);
    }

    /**
     * The reporting engine for a graphics reporting product.
     *
     * @param templateStream input stream for the template file.
     * @param report         Output stream to which the finished report will be written.
     * @throws LicenseException It violates your license to call this, or there is no license at all.
     */
    public ProcessGraphics2D(InputStream templateStream, OutputStream report) throws LicenseException, SetupException {
        super(templateStream, report);
    }

    /**
     * The reporting engine for a graphics reporting product.
     *
     * @param xmlData        UTF-8 xml input stream: the data with which to run the template to create the report.
     * @param templateStream Input stream for the template file.
     * @param report         Output stream to which the finished report will be written.
     * @throws net.evsavo.env.DataConnectionException
     *          There was a problem reading/connecting the XML datasource.
     * @throws LicenseException        It violates your license to call this, or there is no license at all.
     */
    public ProcessGraphics2D(InputStream xmlData, InputStream templateStream, OutputStream report) throws DataConnectionException, LicenseException, SetupException {
        super(xmlData, templateStream, report);
    }

    /**
     * The reporting engine for a graphics reporting product.
     *
     * @param dp             A DataSourceProvider wrapper for the data source.
     * @param templateStream Input stream for the template file.
     * @param report         Output stream to which the finished report will be written.
     * @throws LicenseException It violates your license to call this, or there is no license at all.
     */
    public ProcessGraphics2D(DataSourceProvider dp, InputStream templateStream, OutputStream report) throws LicenseException, SetupException {
        // Data comes from the provider instead of an XML stream.
        super(dp, templateStream, report);
    }

    /**
     * Wrap the docToken with a reporting engine for a new report.
     *
     * @param src    The doc report we previously processed.
     * @param report Output stream to which the finished report will be written.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *          if called twice.
     * @throws LicenseException        It violates your license to call this, or there is no license at all.
     */
    public ProcessGraphics2D(ProcessReport src, OutputStream report) throws AlreadyProcessedException, LicenseException, SetupException {
        // Reuses the template already processed by src and sends output to report; the superclass
        // throws AlreadyProcessedException when src is in the wrong state.
        super(src, report);
    }

    /**
     * Wrap the docToken with a reporting engine.
     *
     * @param src The doc report we previously processed.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *          if called twice.
     * @throws LicenseException        It violates your license to call this, or there is no license at all.
     */
    public ProcessGraphics2D(ProcessReport src) throws AlreadyProcessedException, LicenseException, SetupException {
        super(src);
    }

    /**
     * Builds from a Document already in memory, with no template stream to parse.
     */
    public ProcessGraphics2D(Document document) throws SetupException {
        super(document);
    }
}
