/*
 * Runs a template into a CSV report. Construction and processing are handled by ProcessReport, and
 * this class keeps its CSV options as csv.* keys in the shared properties, which each getter reads
 * back.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

public class ProcessCsv extends ProcessReport implements ProcessCsvAPI {

    public ProcessCsv(InputStream template) throws net.evsavo.util.LicenseException, net.evsavo.xmlreport.SetupException {
        super(template);
    }

    public ProcessCsv(InputStream template, OutputStream report) throws net.evsavo.util.LicenseException, net.evsavo.xmlreport.SetupException {
        super(template, report);
    }

    public ProcessCsv(InputStream xmlData, InputStream template, OutputStream report) throws net.evsavo.env.DataConnectionException, net.evsavo.util.LicenseException, net.evsavo.xmlreport.SetupException {
        super(xmlData, template, report);
    }

    private ProcessCsv(ProcessCsv src, OutputStream out) throws AlreadyProcessedException, net.evsavo.util.LicenseException, SetupException {
        super(src, out);
    }

    /**
     * Makes a new CSV engine for another output through the private copy constructor.
     */
    public ProcessReportAPIBase duplicate(OutputStream out) throws AlreadyProcessedException, net.evsavo.util.LicenseException, SetupException {
        return new ProcessCsv(this, out);
    }

    public int getReportType() {
        return 12;
    }

    public String getReportTypeString() {
        return "csv";
    }

    /**
     * Rejects any mode with bit 0x10 set, so 0x11 also fails. Other modes are accepted and not
     * stored here.
     */
    public void setDataMode(int mode) {
        // 0x10 is the embedded data mode
        if ((mode & 0x10) != 0)
            throw new IllegalArgumentException("the CSV format does not support embedded data");
    }

    // csv options
    public boolean isTrimWhitespace() {
        return getProperties().getBoolean("csv.trim_whitespace");
    }

    public void setTrimWhitespace(boolean trimWhitespace) {
        // Stored under the same key that isTrimWhitespace reads, so the two must stay matched.
        getProperties().set("csv.trim_whitespace", trimWhitespace);
    }


    public char getCellSeparator() {
        return getProperties().getChar("csv.cell_separator");
    }

    public void setCellSeparator(char separator) {
        // The value is written as a char property, which getCellSeparator reads back.
        getProperties().set("csv.cell_separator", separator);
    }


    public char getQuoteChar() {
        return getProperties().getChar("csv.quote_char");
    }

    public void setQuoteChar(char quoteChar) {
        getProperties().set("csv.quote_char", quoteChar);
    }


    public String getNewline() {
        return getProperties().getString("csv.newline");
    }

    public void setNewline(String newline) {
        // The newline is stored as a string, so it may be more than one character.
        getProperties().set("csv.newline", newline);
    }


}
