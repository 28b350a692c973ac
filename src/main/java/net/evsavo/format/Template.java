package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.Document;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Interface supported by all template parsers (as they can parse quite different templates). */
public interface Template {
	int MODE_DEFAULT = 0;
	int MODE_ALT = 1;

	/**
	 * Parse the template specified into a document.
	 */
	void parse(InputStream template) throws TemplateParseException, IOException;
	/**
	 * Reset the template for use in another job. */
	void reset();
    /**
     * Document that parse fills in; read it after parse returns and before reset prepares the
     * template for another job.
     */
    Document getDocument();
    /** Specify the process report we are currently working on.
     * @param pt the current process report.
     */
    void setProcessReport(ProcessReport pt);
    /**
     * Get the process report being used. */
    ProcessReport getProcessReport();
	}
