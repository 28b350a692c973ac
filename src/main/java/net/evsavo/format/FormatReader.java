package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.Document;
import net.evsavo.xmlreport.ProcessReport;

/**
 * A template reader over an Open XML package (DOCX, XLSX, PPTX): it picks the parser for the
 * package and builds a Document from it.
 */
public interface FormatReader {
    /**
     * Reads the whole package into the document.
     */
    void parse(InputStream in) throws TemplateParseException, IOException;

    /**
     * Releases what the parser holds; valid only after parse.
     */
    void close();

    /**
     * The document filled in by parse.
     */
    Document getDocument();

    /**
     * This is named setReport here but setProcessReport in InputFormat. The two interfaces share
     * no supertype, so a class that implements both needs both pairs.
     */
    void setReport(ProcessReport proc);

    ProcessReport getReport();
}
