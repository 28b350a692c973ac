package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.Document;
import net.evsavo.xmlreport.ProcessReport;

/**
 * A template reader that builds a Document from a non-package input such as HTML.
 */
public interface InputFormat {
    /**
     * Reads the template into the document.
     */
    void parse(InputStream in) throws TemplateParseException, IOException;

    /**
     * The document filled in by parse.
     */
    Document getDocument();

    /**
     * Same ProcessReport role as getReport and setReport in FormatReader, under other names.
     * Nothing links the two interfaces.
     */
    ProcessReport getProcessReport();

    void setProcessReport(ProcessReport proc);

    /**
     * Releases what the reader holds once the document has been taken.
     */
    void close();
}
