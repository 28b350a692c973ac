package net.evsavo.format.docx;

import net.evsavo.chart.chartml.chartparts.ChartPartLoader;
import net.evsavo.format.OpenXmlPackage;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.font.DocxTemplate;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Reads a DOCX or DOCM package into a Document. FormatParser makes one for file types 8 and 12
 * and has the package call it for each part (see WordMLParser).
 */
public class DocxParser extends DocxTemplate {

    /**
     * @param zipArchive  the package being read.
     * @param parseFlags  parse options.
     * @param properties  report properties.
     */
    public DocxParser(OpenXmlPackage zipArchive, int parseFlags, ReportProperties properties) throws TemplateParseException {
        // The package may be null; then templateType keeps whatever the superclass set.
        super(zipArchive, parseFlags, properties);
        // A macro-enabled package keeps its own type, so the header format matches what the
        // package sets when it parses.
        if (zipArchive != null)
            templateType = zipArchive.getFileType();
        chartRef = new ChartPartLoader(this);
    }
}
