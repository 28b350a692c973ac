/*
 * Declares text-report options on the common report API; ProcessTxt stores each in its report
 * properties.
 */
package net.evsavo.xmlreport;

public interface ProcessTxtAPI extends ProcessReportAPI {
    @Override
    public int getReportType();

    public boolean isUseSoftEoln();

    public void setUseSoftEoln(boolean useSoftEoln);

    public boolean isShowHeaders();

    public void setShowHeaders(boolean showHeaders);

    public boolean isBreakPage();

    public void setBreakPage(boolean breakPage);

    public String getFont();

    public void setFont(String font);

    public int getFontSize();

    /**
     * ProcessTxt stores this value as twips; a global txt.font_size setting, times ten, overrides
     * it.
     */
    public void setFontSize(int size);
}
