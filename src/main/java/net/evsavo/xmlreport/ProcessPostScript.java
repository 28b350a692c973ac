package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DebugException2;
import net.evsavo.util.LicenseException;

/**
 * Transforms a template and data to a PostScript file.
 *
 */
public class ProcessPostScript extends ProcessGraphics2D {

    /**
     * Create an instance of the reports engine using the specified template. No report is generated.
     *
     * @param template Stream of the template.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    public ProcessPostScript(InputStream template)
            throws LicenseException, SetupException {
        super(template);

        // Only this constructor and the copy constructor call the debug hook. The (template,
        // report) constructor does not.
        DebugException2.breakIfDebug();
    }

    /**
     * Create an instance of the reports engine using the specified template and report stream.
     *
     * @param template Stream of the template.
     * @param report   Stream to write report to.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    public ProcessPostScript(InputStream template, OutputStream report)
            throws LicenseException, SetupException {
        super(template, report);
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
    private ProcessPostScript(ProcessPostScript src, OutputStream out)
            throws AlreadyProcessedException, LicenseException, SetupException {
        super(src, out);

        DebugException2.breakIfDebug();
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
        DebugException2.breakIfDebug();
        return new ProcessPostScript(this, out);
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
        return TYP_PS;
    }

    /**
     * Return the file extension for this type, without a leading
     * extension dot.
     *
     * @return the file extension of this engine.
     */
    @Override
    public String getReportTypeString() {
        return "ps";
    }

    /**
     * PostScript output is paginated.
     */
    @Override
    public boolean isPageBasedReport() {
        return true;
    }


    /**
     * Embedded data is not supported by the PostScript format.
     *
     * @param mode One or more of DATA_MODE_XXX.
     * @throws IllegalArgumentException if DATA_MODE_EMBED is set.
     */
    public void setEmbededDataMode(int mode) {
        // Only the EMBED bit is checked. Other modes are accepted without error, and nothing is
        // stored.
        if ((mode & ProcessReportAPI.DATA_MODE_EMBED) != 0)
            throw new IllegalArgumentException("the PostScript format does not support embedded data");
    }
}
