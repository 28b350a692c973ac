/*
 * Declares RTF-only report options; ProcessRtf stores both flags in its report properties under
 * rtf keys.
 */
package net.evsavo.xmlreport;

public interface ProcessRtfAPI extends ProcessReportAPI {
    @Override
    public int getReportType();

    public void setCopyAllTags(boolean copyAllTags);

    public boolean isCopyAllTags();

    public boolean isExtraPict();

    public void setExtraPict(boolean val);
}
