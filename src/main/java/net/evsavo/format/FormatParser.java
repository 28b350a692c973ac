/*
 * Reads an Open XML package from a stream, chooses a format-specific handler from the package's
 * file type, and drives the package parse through that handler so that getDocument can return the
 * built document afterwards. A report set through setReport before parse supplies the
 * ReportProperties and is handed to the chosen handler; without one, a fresh ReportProperties is
 * used. TinyExceptions from the XML layer become TemplateParseException, carrying the handler's
 * path and element count when a handler exists.
 */
package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.Document;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.docx.DocxParser;
import net.evsavo.format.xlsx.XlsxParser;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportProperties;

public class FormatParser implements FormatReader {
    private int version;

    private ReportContext formatHandler;
    private int parseFlags;
    private ProcessReport report;

    public FormatParser (int version, int parseFlags) {
        this.version = version;
        this.parseFlags = parseFlags;
    }

    @Override
    public void parse(InputStream in) throws TemplateParseException, IOException {
        ReportProperties properties = report != null ? report.getProperties() : new ReportProperties();

        try {
            OpenXmlPackage zipParser = new OpenXmlPackage(version, in, properties);

            // File types 8 and 12 go to DocxParser, 9 and 11 to XlsxParser, 10 and 13 to
            // PptxParser; any other value throws TemplateParseException with code 1 before the
            // package is parsed.
            switch (zipParser.getFileType()) {
                case 8:
                case 12:
                    formatHandler = new DocxParser(zipParser, parseFlags, properties);
                    formatHandler.setReport(report);
                    break;
                case 9:
                case 11:
                    formatHandler = new XlsxParser(zipParser, parseFlags, properties);
                    formatHandler.setReport(report);
                    break;
                case 10:
                case 13:
                    formatHandler = new net.evsavo.format.pptx.PptxParser(zipParser, properties);
                    formatHandler.setReport(report);
                    break;
                default:
                    net.evsavo.env.DebugException2.breakIfDebug();
                    throw new TemplateParseException(1);
            }
            // From here on, version holds the detected file type instead of the value given to the
            // constructor.
            version = zipParser.getFileType();
            zipParser.parse(formatHandler);
            // A WR_DATA sheet left out of the parse (no flag 1) is still read for the template's
            // auto-tag data (its batch forEach), by the parser's own parse with flag 1.
            if ((formatHandler instanceof XlsxParser) && ((XlsxParser) formatHandler).skippedDataSheet()) {
                // Second pass over the same package with bit 1 added to the flags; only its header
                // auto-tag data is kept, copied onto the main document's header.
                XlsxParser dataParser = new XlsxParser(zipParser, parseFlags | 1, properties);
                dataParser.setReport(report);
                zipParser.parse(dataParser);
                formatHandler.getDocument().getHeader().setAutoTagData(dataParser.getDocument().getHeader().getAutoTagData());
            }
            zipParser.clear();
        } catch (TinyException te) {
            // A TemplateParseException raised inside a handler arrives wrapped in TinyException
            // and is rethrown unchanged.
            if (te.getCause() instanceof TemplateParseException)
                throw ((TemplateParseException) te.getCause());
            if (formatHandler == null)
                throw new TemplateParseException(te, 2, "", 0);
            throw new TemplateParseException(te, 2, formatHandler.getCurrentPath(), formatHandler.getElementCount());
        }
    }

    @Override
    public void close() {
        formatHandler.cleanup();
    }

    public int getVersion() {
        return version;
    }

    @Override
    public Document getDocument() {
        return formatHandler.getDocument();
    }

    @Override
    public void setReport(ProcessReport proc) {
        report = proc;
    }

    @Override
    public ProcessReport getReport() {
        return report;
    }

    public ReportContext getFormatHandler() {
        return formatHandler;
    }
}
