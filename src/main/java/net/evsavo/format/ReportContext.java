package net.evsavo.format;

import net.evsavo.document.Theme;
import net.evsavo.env.xml.XmlListener;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Shared data of a template being parsed into a report document.
 */
public interface ReportContext extends XmlListener, ReportListener {
	/**
	 * Path of the elements being parsed, for error messages.
	 */
	String getCurrentPath();

	/**
	 * Number of elements parsed so far, for error messages.
	 */
	int getElementCount();

	Theme getTheme();

	OpenXmlPackage getPackage();

	/**
	 * Adds a named picture of the given bitmap type to the document and returns its index; isLink
	 * tells whether the picture is only linked.
	 */
	int addImage(String name, int type, byte[] bytes, boolean isLink);

	ReportProperties getProperties();
}
