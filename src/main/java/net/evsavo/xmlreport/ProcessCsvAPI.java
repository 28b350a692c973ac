/*
 * Declares the CSV engine's API: the report type code plus getters and setters for whitespace
 * trimming, cell separator, quote character and newline.
 */
package net.evsavo.xmlreport;

public interface ProcessCsvAPI extends ProcessReportAPI {
    public int getReportType();

    public boolean isTrimWhitespace();
    public void setTrimWhitespace(boolean trimWhitespace);

    public char getCellSeparator();
    public void setCellSeparator(char separator);

    public char getQuoteChar();
    public void setQuoteChar(char quoteChar);

    public String getNewline();
    public void setNewline(String newline);

}
