package net.evsavo.format.wordml;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.format.OpenXmlPackage;
import net.evsavo.format.Template;
import net.evsavo.format.TemplateParseException;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A WordprocessingML template: the WordML parser used through the Template interface, so a
 * template stream can be parsed into a Document and the template reused for another job.
 */
public class WordMLTemplate extends WordMLParser implements Template {

    /**
     * @param docxFile       package of the template (may be null when parse is given a stream).
     * @param templateType   8 for DOCX, 12 for DOCM.
     * @param parseFlags     parse options.
     * @param properties     report properties.
     */
    public WordMLTemplate(OpenXmlPackage docxFile, int templateType, int parseFlags, ReportProperties properties) {
        super(docxFile, templateType, parseFlags, properties);
    }

    @Override
    public void parse(InputStream template) throws TemplateParseException, IOException {
        parseTemplate(template);
    }

    @Override
    public void reset() {
        cleanup();
    }

    @Override
    public void setProcessReport(ProcessReport pt) {
        setReport(pt);
    }

    @Override
    public ProcessReport getProcessReport() {
        return getReport();
    }
}
