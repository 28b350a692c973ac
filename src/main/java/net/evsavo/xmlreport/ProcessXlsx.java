package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import net.evsavo.document.StringProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;
import net.evsavo.util.LicenseManager;

/**
 * This is the class to process an Open XML report to XLSX format.
 */
public class ProcessXlsx extends ProcessOpenXml implements ProcessXlsxAPI {

    /**
     * Creates a report processor based on the template specified.
     *
     * @param template an open input stream that contains the template.
     * @throws net.evsavo.util.LicenseException             If the license key has expired.
     * @throws net.evsavo.xmlreport.SetupException on a setup error.
     */
    public ProcessXlsx(InputStream template) throws LicenseException, SetupException {
        super(template);
        // Every constructor sets recalculate-on-open after super so formulas are recalculated when
        // the workbook is opened.
        this.setRecalculateOnOpen(true);
    }

    /**
     * Creates a report processor based on the template specified, and with an output stream.
     *
     * @param template an open input stream that contains the template.
     * @param report   an open output stream that is ready for the XLSX results of the run.
     * @throws net.evsavo.util.LicenseException             If the license key has expired.
     * @throws net.evsavo.xmlreport.SetupException on a setup error.
     */
    public ProcessXlsx(InputStream template, OutputStream report) throws LicenseException, SetupException {
        super(template, report);
        this.setRecalculateOnOpen(true);
    }

    /**
     * Creates a report processor based on the data, template and output stream specified.
     *
     * @param xmlData  an open input stream that contains the data.
     * @param template an open input stream that contains the template.
     * @param report   an open output stream that is ready for the XLSX results of the run.
     * @throws net.evsavo.env.DataConnectionException
     *                             if there was a problem with the data
     * @throws net.evsavo.util.LicenseException
     *                             if there was a problem with the license
     * @throws net.evsavo.xmlreport.SetupException
     *                             on a setup error
     */
    public ProcessXlsx(InputStream xmlData, InputStream template, OutputStream report) throws DataConnectionException,
            LicenseException, SetupException {
        super(xmlData, template, report);
        this.setRecalculateOnOpen(true);
    }

    /**
     * Creates a copy of src that writes its report to newStream.
     */
    private ProcessXlsx(ProcessXlsx src, OutputStream newStream)
            throws AlreadyProcessedException, LicenseException, SetupException {
        super(src, newStream);
        // Set again on copies, so a duplicate also recalculates on open whatever src had.
        this.setRecalculateOnOpen(true);
    }

    /**
     * Creates a report processor from another report processor.
     *
     * @param src the report we are using as a template
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *          if src cannot be copied
     */
    public ProcessXlsx(ProcessReport src)
            throws AlreadyProcessedException, LicenseException, SetupException {
        // Builds an XLSX processor from a processor of any type; throws AlreadyProcessedException
        // when src cannot be copied.
        super(src);
        this.setRecalculateOnOpen(true);
    }

    @Override
    public ProcessReportAPIBase duplicate(OutputStream outputStream) throws AlreadyProcessedException, LicenseException,
            SetupException {
        // Uses the private copy constructor so the duplicate stays XLSX and recalculates on open.
        return new ProcessXlsx(this, outputStream);
    }

    @Override
    public int getReportType() {
        // Numeric report type for XLSX; it must match getReportTypeString().
        return 9;
    }

    @Override
    public String getReportTypeString() {
        return "xlsx";
    }

    /*
     * Protects the workbook and each worksheet.
     */
    @Override
    protected void protect(LicenseManager keyWrapper) {
        // The document-level protection runs first; the workbook and sheet protection below is
        // added on top of it.
        super.protect(keyWrapper); // protect the doc itself

        // Replaces any existing workbook protection with a fixed SHA-512 hash and salt and locks
        // the workbook structure.
        StringProperty pro = this.docToken.getHeader().getWorkbook().getRawXml();
        pro.setValue("<workbookProtection xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" " +
                "workbookAlgorithmName=\"SHA-512\" workbookHashValue=" +
                "\"AsUBLqoNgb9cxu3ZGb2YWJjWQl2YC20vdhBxOXjT4Obm4Fk3wXX3omZw7Vgdv9dbrkEyS7eILg65cTDqRy30xg==\" " +
                "workbookSaltValue=\"lN2si99HJuVMhUd0ljktuw==\" workbookSpinCount=\"100000\" lockStructure=\"1\"/>");

        for (Iterator iterator = this.docToken.getBody().iterator(); iterator.hasNext();) {
            Element el = (Element) iterator.next();
            // Only body elements of type 28 are cast to ElementWorksheet; every other element is
            // skipped.
            if (el.getType() == Element.TYPE_WORKSHEET) {
                ElementWorksheet wks = (ElementWorksheet) el;
                pro = wks.getDataSource();
                // Each worksheet gets the same fixed sheetProtection XML, which also locks objects
                // and scenarios.
                pro.setValue("<sheetProtection xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" " +
                        "algorithmName=\"SHA-512\" hashValue=\"IuyH4GHn3AeA+7kR+lwGotqPrRjWKDKmSQ4zNhUkmfDA0nYN" +
                        "Uv+po2JNgl66dDTDLuLtr6I1l3vVuKkacqHSKA==\" saltValue=\"EHV08jUtcdoBUC4dmmhX3g==\" spin" +
                        "Count=\"100000\" sheet=\"1\" objects=\"1\" scenarios=\"1\"/>");

            }
        }
    }
}
