package net.evsavo.xmlreport;

/**
 * PDF-specific settings. Font levels and compression levels are 0..2. ALLOW_xxx values are single
 * bits, ALLOW_ALL is their union (511), and the accepted versions are 1.2 to 1.7.
 */
public interface ProcessPdfAPI extends ProcessReportAPI {

    /**
     * not to embed any fonts
     */
    public static final int FONT_INTERNAL = 0;

    /**
     * minimize embeding fonts
     */
    public static final int FONT_NO_EMBED = 1;

    /**
     * completely embed fonts
     */
    public static final int FONT_EMBEDED = 2;

    /**
     * no compression
     */
    public static final int COMP_NONE = 0;

    /**
     * faster compression
     */
    public static final int COMP_FAST = 1;

    /**
     * compress more aggressively.
     */
    public static final int COMP_MAX = 2;


    /**
     * no operation allowed.
     */
    public static final int ALLOW_NONE = 1;

    /**
     * allow assembly (adding/removing/modifying pages).
     */
    public static final int ALLOW_ASSEMBLY = 2;

    /**
     * allow copying content.
     */
    public static final int ALLOW_COPY = 4;

    /**
     * allow degraded printing.
     */
    public static final int ALLOW_DEGRADED_PRINTING = 8;

    /**
     * allow filling in form fields.
     */
    public static final int ALLOW_FILL_IN = 16;

    /**
     * allow modifying annotations.
     */
    public static final int ALLOW_MOD_ANNOTATIONS = 32;

    /**
     * allow modifying the contents.
     */
    public static final int ALLOW_MOD_CONTENTS = 64;

    /**
     * allow printing.
     */
    public static final int ALLOW_PRINTING = 128;

    /**
     * allow screen readers (text readers).
     */
    public static final int ALLOW_SCREEN_READERS = 256;

    /**
     * mask - all operations allowed.
     */
    public static final int ALLOW_ALL = 511;

    /**
     * PDF 1.2.
     */
    public static final String VERSION_1_2 = "1.2";

    /**
     * PDF 1.3.
     */
    public static final String VERSION_1_3 = "1.3";

    /**
     * PDF 1.4.
     */
    public static final String VERSION_1_4 = "1.4";

    /**
     * PDF 1.5.
     */
    public static final String VERSION_1_5 = "1.5";

    /**
     * PDF 1.6.
     */
    public static final String VERSION_1_6 = "1.6";

    /**
     * PDF 1.7.
     */
    public static final String VERSION_1_7 = "1.7";

    /**
     * Implementations return TYP_PDF.
     */
    @Override
    public int getReportType();

    public void setFontLevel(int level);

    public int getFontLevel();

    public void setCompressionLevel(int level);

    public int getCompressionLevel();

    public void setIncludeHeaderFooterOnPdfImport(boolean includeHeaderFooter);

    public boolean getIncludeHeaderFooterOnPdfImport();

    public void setOwnerPassword(String password);

    public String getOwnerPassword();

    public void setUserPassword(String password);

    public String getUserPassword();

    public void setSecurity(int mode);

    public int getSecurity();

    public void setKeyLength(int len);

    public int getKeyLength();

    public boolean isPdfA();

    public void setPdfA(boolean pdfaMode);

    public String getPdfVersion();

    public void setPdfVersion(String version);

}
