package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.format.pptx.PresentationParts;
import net.evsavo.util.LicenseException;
import net.evsavo.util.LicenseManager;

/**
 * Transform a powerpoint template to a powerpoint report (*.pptx).
 */
public class ProcessPptx extends ProcessOpenXml implements ProcessPptxAPI {

    /**
     * Create an instance of the reports engine using the specified template.
     *
     * @param template Stream for the template file (*.pptx).
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    public ProcessPptx(InputStream template)
            throws LicenseException, SetupException {
        // PowerPoint report engine. Construction and processing are inherited from ProcessOpenXml;
        // this class adds the type, the extension and the license protection step.
        super(template);
    }

    /**
     * Create an instance of the reports engine using the specified template and report stream.
     *
     * @param template Stream for the template file (*.pptx).
     * @param report   Stream to write report to (*.pptx).
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    public ProcessPptx(InputStream template, OutputStream report)
            throws LicenseException, SetupException {
        super(template, report);
    }

    /**
     * Create an instance of the reports engine from xml data and a template.
     *
     * @param xmlData  Stream of the xml data.
     * @param template Stream for the template file (*.pptx).
     * @param report   Stream to write report to (*.pptx).
     * @throws net.evsavo.env.DataConnectionException
     *                            Cannot connect to the data.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws net.evsavo.xmlreport.SetupException The data/template cannot be parsed/processed.
     */
    public ProcessPptx(InputStream xmlData, InputStream template, OutputStream report)
            throws DataConnectionException, LicenseException, SetupException {
        super(xmlData, template, report);
    }

    /**
     * Create a second instance based on an original one. Useful when you need 2 reports formats from the same data (e.g. XML and printer); the
     * data is copied, not reprocessed. See comments on ProcessReport() for copying caveats.
     *
     * @param src original server (already setup to process, template read, etc.) to duplicate.
     * @param out stream to write the report to.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *          the original server has already been processed.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    private ProcessPptx(ProcessPptx src, OutputStream out)
            throws AlreadyProcessedException, LicenseException, SetupException {
        // Private. Copies are obtained through duplicate, so the copy is always this exact type.
        super(src, out);
    }

    /**
     * Create an instance based on another report processor.
     *
     * @param src the report processor to create this one from.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws net.evsavo.xmlreport.SetupException An error occurred on setting up the processing of the data.
     */
    public ProcessPptx(ProcessReport src)
            throws AlreadyProcessedException, LicenseException, SetupException {
        // Builds a pptx engine from another engine of any report type.
        super(src);
    }

    /**
     * Return a new instance of this exact type of ProcessReportBase.
     *
     * @param out stream to write report to.
     * @return copy of this class. Useful when you need 2 reports formats from the same data (e.g. XML and printer).
     *         NOTE: the data is copied, not reprocessed. See comments on ProcessReport() for copying caveats.
     * @throws net.evsavo.util.LicenseException
     *          if the license is invalid.
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream out)
            throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessPptx(this, out);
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
        return TYP_PPTX;
    }

    /**
     * Return the file extension for this type, without a leading
     * extension dot.
     *
     * @return the file extension of this engine.
     */
    @Override
    public String getReportTypeString() {
        return "pptx";
    }

    /**
     * Checks the license and applies the modify verifier to the presentation.
     *
     * @param keyWrapper License manager.
     */
    @Override
    protected void protect(LicenseManager keyWrapper) {
        // The base license protection runs first. The modify verifier is then applied to the
        // presentation header.
        super.protect(keyWrapper);

        // Assumes docToken and its header already exist, so this step must run after the template
        // has been read.
        PresentationParts pre = docToken.getHeader().getPresentation();
        pre.applyModifyVerifier();
    }
}
