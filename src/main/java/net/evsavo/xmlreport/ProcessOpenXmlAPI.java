package net.evsavo.xmlreport;

/**
 * Interface for creating and processing an OpenXml report.
 */
public interface ProcessOpenXmlAPI extends ProcessReportAPI {

    /**
     * Whether drawings from the OpenXml output from the templateView should be copied to the current template,
     * or ignored. Note that this only applies to shapes saved directly as Drawing Xml (not on sheets).
     * Copy of drawings on sheets is controlled with copy-shapes.
     *
     * @return true if drawings from the OpenXml output from the templateView should be copied to the current template.
     */
    boolean isCopyDrawings();

    /**
     * Sets whether drawings from the OpenXml output from the templateView should be copied to the current template.
     *
     * @param setCopyShapes true if drawings from the OpenXml output from the templateView should be copied to the current template.
     */
    void setCopyDrawings(boolean setCopyShapes);


    /**
     * Whether shapes from the OpenXml output from the templateView should be copied to the current template,
     * or ignored. Note that this only applies to shapes saved
     * as shapes on the sheet (not directly as a Drawing Xml). Copy of shapes saved directly as Drawing Xml
     * is controlled with copyDrawings.
     *
     * @return true if shapes from the OpenXml output from the templateView should be copied to the current report.
     */
    boolean isCopyShapes();

    /**
     * Sets whether shapes from the OpenXml output from the templateView should be copied to the output report.
     *
     * @param setCopyShapes true if shapes from the OpenXml output from the templateView should be copied to the output report.
     */
    void setCopyShapes(boolean setCopyShapes);


    /**
     * Whether we should write charts (embedded xml) out as actual OpenXml charts (exist only in excel), even if
     * we already wrote them out as graphics).
     *
     * @return true if we should write charts (embedded xml) out as actual Excel charts.
     */
    boolean isChartsAsCharts();


    /**
     * Sets whether we should write charts (embedded xml) out as actual OpenXml charts (exist only in excel), even if
     * we already wrote them out as graphics).
     *
     * @param writeAsChart true if we should write charts (embedded xml) out as actual OpenXml charts (exist only in excel), even if
     *                     we already wrote them out as graphics).
     */
    void setChartsAsCharts(boolean writeAsChart);


    /**
     * Whether we should force a calculation on load.
     *
     * @return true if true we should force a calculation when the workbook is opened.
     */
    boolean isRecalculateOnOpen();

    /**
     * Sets whether we should force a calculation on load.
     *
     * @param recalc true if we should force a calculation when the workbook is opened.
     */
    void setRecalculateOnOpen(boolean recalc);

}
