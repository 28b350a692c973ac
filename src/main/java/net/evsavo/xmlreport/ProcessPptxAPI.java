package net.evsavo.xmlreport;

/**
 * Report engine to transform a powerpoint template to a powerpoint report.
 *
 */
public interface ProcessPptxAPI extends ProcessOpenXmlAPI {
    /**
     * Implementations return TYP_PPTX.
     */
    @Override
    public int getReportType();

}
