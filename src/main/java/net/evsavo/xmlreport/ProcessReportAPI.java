package net.evsavo.xmlreport;

import java.util.Locale;

/**
 * Constants shared by the report engines.
 */
public interface ProcessReportAPI extends ProcessReportAPIBase {

    /**
     * for getRenderExtent()
     */
    public static final int RENDER_EXTENT_ALL = 0x00;

    /**
     * for getRenderExtent()
     */
    public static final int RENDER_EXTENT_CROP_MARGINS = 0x01;

    /**
     * for getRenderExtent()
     */
    public static final int RENDER_EXTENT_CROP_HEADER_AND_FOOTER = 0x02;

    /**
     * for getRenderExtent()
     */
    public static final int RENDER_EXTENT_CROP_TO_CONTENT = 0x04;

    /**
     * for getRenderExtent()
     */
    public static final int RENDER_EXTENT_CROP_EVERYTHING = 0x07;

    /**
     * RTF report type. See getReportType.
     */
    public static final int TYP_RTF = 0x01;

    /**
     * PDF report type. See getReportType.
     */
    public static final int TYP_PDF = 0x02;

    /**
     * HTML report type. See getReportType.
     */
    public static final int TYP_HTML = 0x03;

    /**
     * Text report type. See getReportType.
     */
    public static final int TYP_TXT = 0x04;

    /**
     * DocX report type. See getReportType.
     */
    public static final int TYP_DOCX = 0x08;

    /**
     * XlsX report type. See getReportType.
     */
    public static final int TYP_XLSX = 0x09;

    /**
     * PptX report type. See getReportType.
     */
    public static final int TYP_PPTX = 0x0a;

    /**
     * Printer report type. See getReportType.
     */
    public static final int TYP_PRINTER = 0x0b;

    /**
     * CSV report type. See getReportType.
     */
    public static final int TYP_CSV = 0x0c;

    /**
     * Image report type. See getReportType.
     */
    public static final int TYP_IMAGE = 0x0d;

    /**
     * PostScript report type. See getReportType.
     */
    public static final int TYP_PS = 0x0e;

    /**
     * Default char set.
     */
    public static final int CHARSET_DEFAULT = 0x01;

    /**
     * Full unicode char set.
     */
    public static final int CHARSET_UNICODE = 0x02;

    /**
     * Escaped RTF char set.
     */
    public static final int CHARSET_RTF = 0x03;

    /**
     * The standard java default locale.
     */
    public static final Locale LOCALE_DEFAULT = Locale.getDefault();

    /**
     * The locale returned by EvsavoReports.getDefaultLocale().
     */
    public static final Locale LOCALE_SYSTEM = EvsavoReports.getDefaultLocale();

    /**
     * Tag style: text.
     */
    public static final int TAG_STYLE_TEXT = 0x00;

    /**
     * Tag style: field.
     */
    public static final int TAG_STYLE_FIELD = 0x01;

    /**
     * Tag style: field (2007).
     */
    public static final int TAG_STYLE_FIELD_2007 = 0x02;

    /**
     * Never copy metadata from the template to the report.
     */
    public static final int COPY_METADATA_NEVER = 0;

    /**
     * Metadata is copied to the report only if there is no datasource in the template.
     */
    public static final int COPY_METADATA_IF_NO_DATASOURCE = 1;

    /**
     * Always copy metadata from the template to the report.
     */
    public static final int COPY_METADATA_ALWAYS = 2;

    /**
     * Hyphenation is off.
     */
    public static final int HYPHENATE_OFF = 0;

    /**
     * Use the template setting for hyphenation.
     */
    public static final int HYPHENATE_TEMPLATE = 1;

    /**
     * Hyphenation is on.
     */
    public static final int HYPHENATE_ON = 2;

    /**
     * Hidden mode: show content that is set to not print.
     */
    public static final int HIDDEN_SHOW_NO_PRINT = 0x01;

    /**
     * Hidden mode: show hidden sheets.
     */
    public static final int HIDDEN_SHOW_HIDDEN_SHEETS = 0x02;

    /**
     * Hidden mode: show all hidden rows and columns.
     */
    public static final int HIDDEN_SHOW_ALL_ROWS_COLUMNS = 0x04;

    /**
     * Hidden mode: ignore the print range.
     */
    public static final int HIDDEN_IGNORE_PRINT_RANGE = 0x08;

    /**
     * Data mode: include the data.
     */
    public static final int DATA_MODE_DATA = 0x01;

    /**
     * Data mode: include the select.
     */
    public static final int DATA_MODE_SELECT = 0x02;

    /**
     * Data mode: include all attributes.
     */
    public static final int DATA_MODE_ALL_ATTRIBUTES = 0x04;

    /**
     * Data mode: include bitmaps.
     */
    public static final int DATA_MODE_INCLUDE_BITMAPS = 0x08;

    /**
     * Data mode: embed the data in the report.
     */
    public static final int DATA_MODE_EMBED = 0x10;

    /**
     * Embedded objects are dropped.
     */
    public static final int MODE_PROCESS_EMBEDDED_DROP = 0x00;

    /**
     * Embedded objects are copied unprocessed.
     */
    public static final int MODE_PROCESS_EMBEDDED_COPY = 0x01;

    /**
     * Embedded objects are processed if data was applied.
     */
    public static final int MODE_PROCESS_EMBEDDED_IF_DATA_APPLIED = 0x02;

    /**
     * Embedded objects are always processed.
     */
    public static final int MODE_PROCESS_EMBEDDED_ALWAYS = 0x03;

    /**
     * Embedded objects keep their original screenshot.
     */
    public static final int MODE_PROCESS_EMBEDDED_KEEP_ORIGINAL_SCREENSHOT = 0x04;

    /**
     * Track template errors.
     */
    public static final int ERROR_HANDLING_TRACK_ERRORS = 0x01;

    /**
     * Verify the report.
     */
    public static final int ERROR_HANDLING_VERIFY = 0x02;

    /**
     * No error tracking or verification.
     */
    public static final int ERROR_HANDLING_NONE = 0x00;

    /**
     * Track errors and verify.
     */
    public static final int ERROR_HANDLING_ALL = ERROR_HANDLING_TRACK_ERRORS | ERROR_HANDLING_VERIFY;

    /**
     * Error handling only.
     */
    public static final int ERROR_HANDLING_ONLY = 0x04;
}
