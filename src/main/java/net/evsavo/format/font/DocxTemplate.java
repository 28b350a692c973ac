/*
 * Parses a DOCX template by opening the stream as an OpenXmlPackage and installing it as
 * templatePackage only while that package drives parsing into this template. The package is then
 * cleared and the document's parsing is ended. Package errors arrive as TinyException and are
 * unwrapped or rewrapped as TemplateParseException.
 */
package net.evsavo.format.font;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlPackage;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.wordml.WordMLTemplate;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Parses a DOCX template. */
public class DocxTemplate extends WordMLTemplate {


	public DocxTemplate(OpenXmlPackage docxFile, int parseFlags, ReportProperties reportProperties) throws TemplateParseException{
		super(docxFile, 8, parseFlags, reportProperties);
	}

	@Override
	public void parse(InputStream template) throws TemplateParseException, IOException {
        // the package is swapped in only while this template is parsed
        OpenXmlPackage saveZipPackage = templatePackage;
        try {
    		final OpenXmlPackage zipPackage = new OpenXmlPackage(8, template, getProperties());
            templatePackage = zipPackage;
            zipPackage.parse(this);
            zipPackage.clear();
            document.endParsing();
        } catch(TinyException te) {
			// A TemplateParseException carried as the cause is rethrown as it is; any other cause
			// is wrapped with code 2, the current path and the element count.
			if (te.getCause() instanceof TemplateParseException) {
				throw (TemplateParseException) te.getCause();
			}
			throw new TemplateParseException(te, 2, getCurrentPath(), getElementCount());
		} finally {
            // Restores the earlier package even when parsing fails, so later calls see the
            // previous state.
            templatePackage = saveZipPackage;
        }
	}

}
