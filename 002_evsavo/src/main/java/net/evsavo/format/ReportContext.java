package net.evsavo.format;

import net.evsavo.document.Theme;
import net.evsavo.env.xml.XmlListener;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Shared data of a report being written.
 */
public interface ReportContext extends XmlListener, ReportListener {
	String getFormatName();

	int getReportType();

	Theme getTheme();

	ReportPackage getPackage();

	/**
	 * Adds a named entry of the given type to the report package; compress selects whether its
	 * bytes are compressed.
	 */
	int addEntry(String name, int type, byte[] bytes, boolean compress);

	ReportProperties getProperties();
}
