package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.Document;
import net.evsavo.xmlreport.ProcessReport;

/**
 * The calls a template parser answers for the report it builds: the document it fills in, the
 * report it works for, reading a further template, and cleanup after the parse.
 */
public interface ReportListener {
	/**
	 * The document built from the template.
	 */
	Document getDocument();

	/**
	 * Sets the report this listener works for; getReport returns it.
	 */
	void setReport(ProcessReport proc);

	ProcessReport getReport();

	/**
	 * Parses a template stream into the document.
	 */
	void parseTemplate(InputStream in) throws TemplateParseException, IOException;

	/**
	 * Drops the state kept while parsing.
	 */
	void cleanup();
}
