package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Framework class for creating and processing a PDF/A report.
 */
public class ProcessPDFA extends ProcessPdf {
    /**
     * Initializes the processing of a report template (.wpt).  This assumes some later step will pass this template to be processed.
     *
     * @param template input stream containing the report template (.wpt file).
     * @throws net.evsavo.util.LicenseException
     *          if no valid license found
     * @throws net.evsavo.xmlreport.SetupException
     *          if you do not have the required Open/JDBC ODBC/mail drivers
     */
    public ProcessPDFA(InputStream template) throws LicenseException, SetupException {
        super(template);
        // This is set after super, so the PDF/A setting is applied to properties that already
        // exist. Every public constructor does the same.
        setPdfA(true);
    }


    /**
     * Initializes the processing of a report template (.wpt) to combine this template with data and produce a single output stream.
     * You can use getReport afterwards to get the report.
     *
     * @param template input stream containing the report template (.wpt file).
     * @param report   output stream to write the report to; may be passed in null (and then set later) if you will be using getReport
     * @throws net.evsavo.util.LicenseException
     *          if no valid license found or the license does not support this function
     * @throws net.evsavo.xmlreport.SetupException
     *          if you do not have the required Open/JDBC ODBC/mail drivers
     */
    public ProcessPDFA(InputStream template, OutputStream report) throws LicenseException, SetupException {
        super(template, report);
        // Same as the template-only constructor: PDF/A mode is forced once the base has been
        // built.
        setPdfA(true);
    }


    /**
     * Initializes the processing of a report template (.wpt) to combine this template with data and produce a single output stream.
     *
     * @param xmlData   input stream containing the xml data. This may be xml data, or a data template or zip template.
     *                  <p/>
     *                  It can be a single xml file, a DataTemplate, or a single zip file containing all the source files and the data template
     *                  needed to process this report.  It may be unzipped too if there are multiple source files.  As a special case, a single
     *                  xml source file can be zipped without wrapping it in a data template. It may also be made up of multiple source files in a
     *                  zip file along with a data template.
     * @param template  input stream containing the report template (.wpt file).
     * @param report    output stream to write the report to; may be passed in null (and then set later) if you will be using getReport
     * @throws net.evsavo.xmlreport.SetupException
     *          if you do not have the required Open/JDBC ODBC/mail drivers
     */
    public ProcessPDFA(InputStream xmlData, InputStream template, OutputStream report) throws DataConnectionException, LicenseException, SetupException {
        super(xmlData, template, report);
        // PDF/A is forced after the data source and template have been loaded by the base.
        setPdfA(true);
    }


    /**
     * Constructor used by duplicate - creates one object from the data of another.
     */
    private ProcessPDFA(ProcessPDFA src, OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
        // setPdfA is not called again here, so the copy relies on src's PDF/A setting being
        // carried over by the base copy.
        super(src, out);
    }


    /**
     * Duplicate this ProcessPDFA object but put the new one into another OutputStream.
     * Use this if you are processing multiple reports with the same template.
     *
     * @param out the new output stream for the new ProcessPDFA object.
     * @return The new ProcessPDFA object - identical to current  object except uses a different output stream.
     * @throws AlreadyProcessedException
     * @throws LicenseException
     *
     * @throws SetupException
     */
    public ProcessPDFA duplicate(OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
        // Returns the subtype, so a caller can keep the PDF/A type without a cast.
        return new ProcessPDFA(this, out);
    }

}
