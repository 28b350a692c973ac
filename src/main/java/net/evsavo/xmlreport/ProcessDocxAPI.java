/*
 * Declares the DOCX engine's API: the OpenXml API plus a report type code.
 */
package net.evsavo.xmlreport;

public interface ProcessDocxAPI extends ProcessOpenXmlAPI {
    public int getReportType();
}
