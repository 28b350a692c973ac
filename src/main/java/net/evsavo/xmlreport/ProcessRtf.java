package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * This is the class used to process a report to RTF format.
 */
public class ProcessRtf extends ProcessReport implements ProcessRtfAPI {

    /**
     * Creates a report processor based on the template specified.
     *
     * @param template an open input stream that contains the template.
     * @throws net.evsavo.util.LicenseException             If the license key has expired.
     * @throws net.evsavo.xmlreport.SetupException on a setup error.
     */
    public ProcessRtf(InputStream template) throws LicenseException, SetupException {
        // Everything else is set up by ProcessReport; RTF adds no extra defaults.
        super(template);
    }

    /**
     * Creates a report processor based on the template specified, and with an output stream.
     *
     * @param template an open input stream that contains the template.
     * @param report   an open output stream that is ready for the RTF results of the run.
     * @throws net.evsavo.util.LicenseException             If the license key has expired.
     * @throws net.evsavo.xmlreport.SetupException on a setup error.
     */
    public ProcessRtf(InputStream template, OutputStream report) throws LicenseException, SetupException {
        // The report stream passed here receives the RTF output.
        super(template, report);
    }

    /**
     * Creates a report processor based on the data, template and output stream specified.
     *
     * @param xmlData  an open input stream that contains the data.
     * @param template an open input stream that contains the template.
     * @param report   an open output stream that is ready for the RTF results of the run.
     * @throws net.evsavo.env.DataConnectionException
     *                             if there was a problem with the data
     * @throws net.evsavo.util.LicenseException
     *                             if there was a problem with the license
     * @throws net.evsavo.xmlreport.SetupException
     *                             on a setup error
     */
    public ProcessRtf(InputStream xmlData, InputStream template, OutputStream report) throws DataConnectionException,
            LicenseException, SetupException {
        // Reads the data from xmlData, so a data problem surfaces here as DataConnectionException.
        super(xmlData, template, report);
    }

    /**
     * Creates a copy of src that writes its report to newStream.
     */
    private ProcessRtf(ProcessRtf src, OutputStream newStream)
            throws AlreadyProcessedException, LicenseException, SetupException {
        // Private so copies are made only through duplicate(), which keeps the copy the same RTF
        // type.
        super(src, newStream);
    }

    @Override
    public ProcessReportAPIBase duplicate(OutputStream outputStream) throws AlreadyProcessedException, LicenseException,
            SetupException {
        // Each processor type builds its own copy so the duplicate keeps its report type and
        // settings.
        return new ProcessRtf(this, outputStream);
    }

    @Override
    public int getReportType() {
        // Numeric report type for RTF; it must match getReportTypeString() and stay distinct from
        // the other formats (TXT is 4, XLSX is 9).
        return 1;
    }

    @Override
    public String getReportTypeString() {
        return "rtf";
    }

    @Override
    public void setCopyAllTags(boolean copyAllTags) {
        // Stored under "rtf.copy_unknown", so setCopyAllTags and isCopyAllTags share one property
        // key.
        getProperties().set("rtf.copy_unknown", copyAllTags);
    }

    @Override
    public boolean isCopyAllTags() {
        return getProperties().getBoolean("rtf.copy_unknown");
    }

    @Override
    public boolean isExtraPict() {
        // Read from the "rtf.extra_pict" property that setExtraPict writes.
        return getProperties().getBoolean("rtf.extra_pict");
    }

    @Override
    public void setExtraPict(boolean extraPict) {
        getProperties().set("rtf.extra_pict", extraPict);
    }
}
