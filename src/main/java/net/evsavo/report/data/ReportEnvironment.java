package net.evsavo.report.data;

import java.util.Locale;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Interface for tag handling to query the context of a report run.
 */
public interface ReportEnvironment {
    /**
     * @return default locale for tag handling.
     */
    Locale getLocale();

    /**
     * @return the source document which may be a template or an image of the template
     */
    Document getDocument();

    /**
     * @return the current document body which may have already had output appended or inserted.
     */
    DocBody getBody();

    /**
     * @return the current document header.
     */
    DocHeader getHeader();

    /**
     * Used by handlers to query execution in unusual circumstances.
     * 
     * @return the process executing this iteration.
     */
    ProcessReport getProcessReport();
}
