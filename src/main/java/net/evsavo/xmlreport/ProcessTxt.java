package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.document.DocHeader;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.LicenseException;
import net.evsavo.util.StringUtils;

/**
 * This is the class used to process a report to TXT format.
 */
public class ProcessTxt extends ProcessReport implements ProcessTxtAPI {

    /**
     * Creates a report processor based on the template specified.
     *
     * @param template an open input stream that contains the template.
     * @throws net.evsavo.util.LicenseException             If the license key has expired.
     * @throws net.evsavo.xmlreport.SetupException on a setup error.
     */
    public ProcessTxt(InputStream template) throws LicenseException, SetupException {
        super(template);
        // Runs after super so the template properties already exist; it only fills in a render
        // extent that is not yet set.
        isExternalBuilderActive();
    }

    /**
     * Creates a report processor based on the template specified, and with an output stream.
     *
     * @param template an open input stream that contains the template.
     * @param report   an open output stream that is ready for the TXT results of the run.
     * @throws net.evsavo.util.LicenseException             If the license key has expired.
     * @throws net.evsavo.xmlreport.SetupException on a setup error.
     */
    public ProcessTxt(InputStream template, OutputStream report) throws LicenseException, SetupException {
        super(template, report);
        // Same default render extent as the single-stream constructor.
        isExternalBuilderActive();
    }

    /**
     * Creates a report processor based on the data, template and output stream specified.
     *
     * @param xmlData  an open input stream that contains the data.
     * @param template an open input stream that contains the template.
     * @param report   an open output stream that is ready for the TXT results of the run.
     * @throws net.evsavo.env.DataConnectionException
     *                             if there was a problem with the data
     * @throws net.evsavo.util.LicenseException
     *                             if there was a problem with the license
     * @throws net.evsavo.xmlreport.SetupException
     *                             on a setup error
     */
    public ProcessTxt(InputStream xmlData, InputStream template, OutputStream report) throws DataConnectionException,
            LicenseException, SetupException {
        super(xmlData, template, report);
        // Same default render extent as the other constructors.
        isExternalBuilderActive();
    }

    /**
     * Creates a copy of src that writes its report to newStream.
     */
    private ProcessTxt(ProcessTxt src, OutputStream newStream)
            throws AlreadyProcessedException, LicenseException, SetupException {
        // Copies src's properties, so the render extent default is not applied again here.
        super(src, newStream);
    }

    @Override
    public ProcessReportAPIBase duplicate(OutputStream outputStream) throws AlreadyProcessedException, LicenseException,
            SetupException {
        return new ProcessTxt(this, outputStream);
    }

    // sets the default render extent if none is set
    private void isExternalBuilderActive() {
        // Leaves any value already set untouched; the default includes "header.and.footer", so
        // headers and footers are hidden until setShowHeaders(true).
        if (!getProperties().isSet("graphics.render-extent"))
            getProperties().set("graphics.render-extent", "margins;header.and.footer;");
    }

    @Override
    public int getReportType() {
        // Numeric report type for TXT; it must match getReportTypeString().
        return 4;
    }

    @Override
    public String getReportTypeString() {
        return "txt";
    }

    @Override
    public boolean isPageBasedReport() {
        return true;
    }

    public void setEmbededDataMode(int mode) {
        // Only bit 0x10 (embedded data) is rejected; any other mode value is accepted without an
        // exception.
        if ((mode & 0x10) != 0)
            throw new IllegalArgumentException("the TXT format does not support embedded data");
    }

    @Override
    public boolean isUseSoftEoln() {
        return getProperties().getBoolean("txt.use_soft_eoln");
    }

    @Override
    public void setUseSoftEoln(boolean useSoftEoln) {
        getProperties().set("txt.use_soft_eoln", useSoftEoln);
    }

    @Override
    public boolean isShowHeaders() {
        String render = getProperties().getString("graphics.render-extent");
        // "header.and.footer" in the render extent means headers are hidden, so the result is the
        // inverse of that test.
        return !render.contains("header.and.footer");
    }

    @Override
    public void setShowHeaders(boolean showHeaders) {
        DebugException2.breakIfDebug();
        String render = getProperties().getString("graphics.render-extent");
        // Example: "margins;header.and.footer;" with showHeaders true becomes "margins;;"; with
        // false, "margins;" becomes "margins;;header.and.footer;".
        if (showHeaders && render.contains("header.and.footer"))
            render = render.replace("header.and.footer", "");
        else if (!showHeaders && !render.contains("header.and.footer"))
            render = render + ';' + "header.and.footer" + ';';
        // Collapses the doubled separators left by the edits above, so the two examples end up as
        // "margins;" and "margins;header.and.footer;".
        render = render.replace(";;", ";");
        getProperties().set("graphics.render-extent", render);
    }

    @Override
    public boolean isBreakPage() {
        return getProperties().getBoolean("txt.break_page");
    }

    @Override
    public void setBreakPage(boolean breakPage) {
        getProperties().set("txt.break_page", breakPage);
    }

    @Override
    public String getFont() {
        return getProperties().getString("txt.font_name");
    }

    @Override
    public void setFont(String font) {
        getProperties().set("txt.font_name", font);
    }

    @Override
    public int getFontSize() {
        // A non-empty global "txt.font_size" overrides the per-report twips setting.
        String size = EvsavoWrapper.getProperty("txt.font_size");
        if (!StringUtils.isNullOrEmpty(size)) {
            DebugException2.breakIfDebug();
            // Multiplies the global value by 10, so "12" gives 120. A non-numeric value throws
            // NumberFormatException.
            return Integer.valueOf(size) * 10;
        }
        return getProperties().getInt("txt.font-size-twips");
    }

    @Override
    public void setFontSize(int twips) {
        // Stored in twips; getFontSize returns this value only when the global "txt.font_size" is
        // empty.
        getProperties().set("txt.font-size-twips", twips);
    }

    public String adjustFontName(DocHeader hdr, String font) {
        // Every font in the template is replaced by the single configured TXT font; hdr and font
        // are not used.
        return getFont();
    }

    @Override
    public int adjustFontSize(int size) {
        // Ignores the requested size and returns the configured size divided by 10, so 120 gives
        // 12.
        return getFontSize() / 10;
    }

    @Override
    protected void addWatermark() {
        // The watermark is added as a centered paragraph with the watermark text, appended at the
        // end of the body.
        ElementPara para = new ElementPara();
        para.getParaProps().setAlignment(new HorzAlignProperty('c'));
        para.getListBody().append(new ElementChar());
        para.getListBody().append(new ElementText(this.getWatermarkText()));
        this.docToken.getBody().append(para);
    }
}
