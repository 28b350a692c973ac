/*
 * Read accessors for the document being built, its body and header, the processing report and the
 * locale.
 */
package net.evsavo.report.data;

import java.util.Locale;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.xmlreport.ProcessReport;

public interface ReportAccess {

    Document getDocument();

    DocBody getBody();

    DocHeader getHeader();

    ProcessReport getReport();

    Locale getLocale();
}
