/*
 * Declares the XLSX report API; ProcessXlsx returns type 9 and sets recalculate-on-open.
 */
package net.evsavo.xmlreport;

public interface ProcessXlsxAPI extends ProcessOpenXmlAPI {
    @Override
    public int getReportType();
}
