package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Framework class for creating and processing an OpenXml report.  This is just a base class for other
 * Open Xml drivers.  It is not intended to be used on its own.
 */
public abstract class ProcessOpenXml extends ProcessReport implements ProcessOpenXmlAPI {
    /**
     * Whether we write charts (embedded xml) out as actual OpenXml charts (exist only in excel), even if
     * we already wrote them out as graphics). Copied to duplicates.
     */
    private boolean chartsAsCharts = true;

    /**
     * Initializes the processing of a report template (.wpt).  This assumes some later step will pass this template to be processed.
     *
     * @param template input stream containing the report template (.wpt file).
     * @throws net.evsavo.util.LicenseException
     *          if no valid license found
     * @throws net.evsavo.xmlreport.SetupException
     *          if you do not have the required Open/JDBC ODBC/mail drivers
     */
    public ProcessOpenXml(InputStream template) throws LicenseException, SetupException {
        super(template);
    }


    /**
     * Initializes the processing of a report template (.wpt) to combine this template with data and produce a single output stream.
     * You can use getReport afterwards to get the report.
     *
     * @param template input stream containing the report template (.wpt file).
     * @param report   output stream to write the report to; may be passed in null (and then set later) if you will be using getReport
     * @throws net.evsavo.util.LicenseException
     *          if no valid license found or the license does not support this function
     * @throws net.evsavo.xmlreport.SetupException
     *          if you do not have the required Open/JDBC ODBC/mail drivers
     */
    public ProcessOpenXml(InputStream template, OutputStream report) throws LicenseException, SetupException {
        super(template, report);
    }


    /**
     * Initializes the processing of a report template (.wpt) to combine this template with data and produce a single output stream.
     *
     * @param xmlData   input stream containing the xml data. This may be xml data, or a data template or zip template.
     *                  <p/>
     *                  It can be a single xml file, a DataTemplate, or a single zip file containing all the source files and the data template
     *                  needed to process this report.  It may be unzipped too if there are multiple source files.  As a special case, a single
     *                  xml source file can be zipped without wrapping it in a data template. It may also be made up of multiple source files in a
     *                  zip file along with a data template.
     * @param template  input stream containing the report template (.wpt file).
     * @param report    output stream to write the report to; may be passed in null (and then set later) if you will be using getReport
     * @throws net.evsavo.xmlreport.SetupException
     *          if you do not have the required Open/JDBC ODBC/mail drivers
     */
    public ProcessOpenXml(InputStream xmlData, InputStream template, OutputStream report) throws DataConnectionException, LicenseException, SetupException {
        super(xmlData, template, report);
    }


    /**
     * Protected copy constructor - used to create one object from the data of another.
     */
    protected ProcessOpenXml(ProcessOpenXml src, OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
        super(src, out);
        // Only this field needs copying here; the properties-backed settings are handled by the
        // base class.
        chartsAsCharts = src.chartsAsCharts;
    }


    /**
     * Protected constructor used to create one object from the
     * current (common) data of another.
     */
    protected ProcessOpenXml(ProcessReport src) throws AlreadyProcessedException, LicenseException, SetupException {
        // The base class copies the common state; the chart flag is copied only when src is also
        // OpenXml, and otherwise the default of true is kept.
        super(src);

        if (src instanceof ProcessOpenXml) {
            ProcessOpenXml xml = (ProcessOpenXml) src;
            chartsAsCharts = xml.chartsAsCharts;
        }

        // The parameters object is shared, not copied, so changes to it are visible through both
        // objects.
        parameters = src.parameters;
        // Both flags are cleared so the new object runs processing from the start, whatever state
        // src had reached.
        processCompleteCalled = false;
        processBatchInitCalled = false;
    }


    /**
     * Whether the summary information (meta data) from the templateView should be copied to the OpenXml output
     * file.
     *
     * @return the copy-metadata mode.
     */
    public int getCopyMetadata() {
        return getProperties().getApiInt("openxml.copy-metadata");
    }

    /**
     * Sets whether the summary information (meta data) from the templateView should be copied to the OpenXml output
     * file.
     *
     * @param setCopy the copy-metadata mode.
     */
    public void setCopyMetadata(int setCopy) {
        getProperties().setApiInt("openxml.copy-metadata", setCopy);
    }


    /**
     * Whether drawings from the OpenXml output from the templateView should be copied to the current template,
     * or ignored. Note that this only applies to shapes saved directly as Drawing Xml (not on sheets).
     * Copy of drawings on sheets is controlled with copy-shapes.
     *
     * @return true if drawings from the OpenXml output from the templateView should be copied to the current template.
     */
    public boolean isCopyDrawings() {
        return getProperties().getBoolean("openxml.copy-drawings");
    }

    /**
     * Sets whether drawings from the OpenXml output from the templateView should be copied to the current template.
     *
     * @param setCopyShapes true if drawings from the OpenXml output from the templateView should be copied to the current template.
     */
    public void setCopyDrawings(boolean setCopyShapes) {
        getProperties().set("openxml.copy-drawings", setCopyShapes);
    }


    /**
     * Whether shapes from the OpenXml output from the templateView should be copied to the current template,
     * or ignored. Note that this only applies to shapes saved
     * as shapes on the sheet (not directly as a Drawing Xml). Copy of shapes saved directly as Drawing Xml
     * is controlled with copyDrawings.
     *
     * @return true if shapes from the OpenXml output from the templateView should be copied to the current report.
     */
    public boolean isCopyShapes() {
        return getProperties().getBoolean("openxml.copy-shapes");
    }

    /**
     * Sets whether shapes from the OpenXml output from the templateView should be copied to the output report.
     *
     * @param setCopyShapes true if shapes from the OpenXml output from the templateView should be copied to the output report.
     */
    public void setCopyShapes(boolean setCopyShapes) {
        getProperties().set("openxml.copy-shapes", setCopyShapes);
    }


    /**
     * Whether we should write charts (embedded xml) out as actual OpenXml charts (exist only in excel), even if
     * we already wrote them out as graphics).
     * <p/>
     * The default is true.
     *
     * @return true if we should write charts (embedded xml) out as actual Excel charts.
     */
    public boolean isChartsAsCharts() {
        return chartsAsCharts;
    }


    /**
     * Sets whether we should write charts (embedded xml) out as actual OpenXml charts (exist only in excel), even if
     * we already wrote them out as graphics).
     * <p/>
     * The default is true.
     *
     * @param writeAsChart true if we should write charts (embedded xml) out as actual OpenXml charts (exist only in excel), even if
     *                     we already wrote them out as graphics).
     */
    public void setChartsAsCharts(boolean writeAsChart) {
        chartsAsCharts = writeAsChart;
    }


    /**
     * Whether we should force a calculation on load.
     *
     * @return true if true we should force a calculation when the workbook is opened.
     */
    public boolean isRecalculateOnOpen() {
        return getProperties().getBoolean("openxml.recalculate");
    }

    /**
     * Sets whether we should force a calculation on load.
     *
     * @param recalc true if we should force a calculation when the workbook is opened.
     */
    public void setRecalculateOnOpen(boolean recalc) {
        getProperties().set("openxml.recalculate", recalc);
    }

}
