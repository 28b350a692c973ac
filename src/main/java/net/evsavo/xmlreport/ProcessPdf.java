package net.evsavo.xmlreport;

import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Version;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import net.evsavo.document.Document;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.Log;
import net.evsavo.util.LicenseException;
import net.evsavo.util.LicenseManager;

/**
 * PDF report engine. Font registration and the iText version log are process-wide: both are
 * guarded by static flags, so they run at most once per JVM, not once per instance.
 */
public class ProcessPdf extends ProcessReport implements ProcessPdfAPI {

    /**
     * This is true if we set font information.
     */
    private static boolean fontsLoaded = false;


    /**
     * Have we logged the version number yet?
     */
    private static boolean versionLogged = false;

    private static final Log log = Log.getLogger(ProcessPdf.class);

    /**
     * Create an instance of the reports engine using the specified template. No report is generated.
     *
     * @param template Stream of the template.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    public ProcessPdf(InputStream template)
            throws LicenseException, SetupException {
        // The base constructor must run first, because initPdf reads the font level from the
        // properties it sets up.
        super(template);

        initPdf();
    }

    /**
     * Create an instance of the reports engine using the specified template and report stream.
     *
     * @param template Stream of the template.
     * @param report   Stream to write report to (*.pdf).
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    public ProcessPdf(InputStream template, OutputStream report)
            throws LicenseException, SetupException {
        super(template, report);

        initPdf();
    }

    /**
     * Create an instance of the reports engine using the specified xml data source.
     *
     * @param xmlData  Stream of the xml data.
     * @param template Stream for the template file.
     * @param report   Stream to write the report to (*.pdf).
     * @throws net.evsavo.env.DataConnectionException
     *                            Cannot connect to the data.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    public ProcessPdf(InputStream xmlData, InputStream template, OutputStream report)
            throws DataConnectionException, LicenseException, SetupException {
        super(xmlData, template, report);

        initPdf();
    }

    /**
     * Create a second instance based on an original one. Useful when you need 2 reports formats from the same data (e.g. XML and printer); the
     * data is copied, not reprocessed. See comments on ProcessReport() for copying caveats.
     *
     * @param src original server (already setup to process, template read, etc.) to duplicate.
     * @param out stream to write the report to.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *          the original server has already been processed.
     * @throws net.evsavo.util.LicenseException
     *                            The license is invalid or expired.
     * @throws SetupException  An error occurred on setting up the processing of the data.
     */
    protected ProcessPdf(ProcessPdf src, OutputStream out)
            throws AlreadyProcessedException, LicenseException, SetupException {
        // Unlike the public constructors, this does not call initPdf. Fonts are already loaded
        // process-wide, since the source was built through a public constructor.
        super(src, out);
    }

    /**
     * Return a new instance of this exact type of ProcessReportBase.
     *
     * @param out stream to write report to.
     * @return copy of this class. Useful when you need 2 reports formats from the same data (e.g. XML and printer).
     *         NOTE: the data is copied, not reprocessed. See comments on ProcessReport() for copying caveats.
     * @throws LicenseException of the license is invalid.
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream out)
            throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessPdf(this, out);
    }

    /**
     * Private routine called by the public constructors to init PDF.
     */
    private void initPdf() {
        // A NoClassDefFoundError here means iText is missing from the classpath. The error is
        // logged with the classpath and rethrown, so construction fails instead of producing a PDF
        // without fonts.
        try {
            loadFonts(getFontLevel());
            // The check and set are not synchronized, so two engines built at the same time may
            // both log the version. That only duplicates a log line.
            if (!versionLogged) {
                versionLogged = true;
                log.info("iText version: " + Version.getInstance().getVersion());
            }
        } catch (NoClassDefFoundError cnfe) {
            String msg = EvsavoReports.getResource("error.itext", System.getProperty("java.class.path"));
            log.error(msg, cnfe);
            throw cnfe;
        }
    }

    /**
     * Load the pdf fonts.
     *
     * @param fontLevel The font level to load.
     */
    public static void loadFonts(int fontLevel) {
        // Loading is serialized on the class lock. fontsLoaded is set before registration starts,
        // so a failed or partial scan is never retried.
        synchronized (ProcessPdf.class) {
            // FONT_INTERNAL (0) needs no system fonts, so nothing is scanned and fontsLoaded stays
            // false. A later call with level 1 or 2 will still load them.
            if ((fontLevel == 0) || fontsLoaded)
                return;
            fontsLoaded = true;

            log.info("loading pdf fonts");
            // find all the font files
            try {
                // Any exception in this block stops the remaining registrations in it. The
                // font.files scan below still runs.
                FontFactory.registerDirectories();

                // If LOCALAPPDATA is unset (non-Windows), this concatenates to
                // "null\\Microsoft\\Windows\\Fonts", a folder that does not exist.
                String appData = System.getenv("LOCALAPPDATA");
                String localWindowsFonts = appData + "\\Microsoft\\Windows\\Fonts";

                FontFactory.registerDirectory("c:/winnt/fonts");
                FontFactory.registerDirectory("d:/windows/fonts");
                FontFactory.registerDirectory("d:/winnt/fonts");
                FontFactory.registerDirectory(localWindowsFonts);
            } catch (Exception ignored) {
                // folders that cannot be registered are skipped
            }

            String fonts = SystemProperties.Props.getString("font.files");
            if (fonts != null && fonts.length() > 0) {
                // font.files is a ';'-separated list of file paths. Only the folder of each path
                // is registered, so every font in that folder is picked up, not just the named
                // file.
                StringTokenizer tok = new StringTokenizer(fonts, ";");
                while (tok.hasMoreTokens()) {
                    String spec = tok.nextToken();
                    // take the folder part of the spec
                    int ind = spec.lastIndexOf('/');
                    int indBack = spec.lastIndexOf('\\');
                    // Takes the last separator of either kind, so both "a/b/x.ttf" and
                    // "a\\b\\x.ttf" yield folder "a/b" or "a\\b". A bare file name with no
                    // separator has no folder and is skipped.
                    ind = Math.max(ind, indBack);
                    if (ind == -1)
                        continue;

                    File path = new File(spec.substring(0, ind));
                    log.debug("scanning files in " + path.getAbsolutePath());
                    FontFactory.registerDirectory(path.getAbsolutePath());
                }
            }
        }
        // This runs outside the lock and also on the early-return paths, so the low-font warning
        // is repeated on every call, including level 0.
        String[] arr = new String[FontFactory.getRegisteredFonts().size()];
        if (arr.length < 15)
            log.warn("You only have " + arr.length + " fonts loaded. This will limit what fonts can be displayed in a pdf file.");

        if (log.isInfoEnabled())
            log.info(FontFactory.getRegisteredFonts().size() + " fonts loaded");
    }

    /**
     * Return the type of report created by this implementation (e.g. TYP_RTF, TYP_PDF, etc).
     *
     * @return One of the TYP_xxx constants.
     */
    @Override
    public int getReportType() {
        return TYP_PDF;
    }

    /**
     * Return the file extension for this type, without a leading
     * extension dot.
     *
     * @return the file extension of this engine.
     */
    @Override
    public String getReportTypeString() {
        return "pdf";
    }

    /**
     * True if this report is a natually page based.
     *
     * @return See above.
     */
    @Override
    public boolean isPageBasedReport() {
        return true;
    }


    //=========================================================
    // setting page specific stuff
    //=========================================================

    /**
     * Set the level of font embeding required for text in the report and load the fonts
     * if the level requires them.
     *
     * @param level Either FONT_INTERNAL, FONT_NO_EMBED or FONT_EMBEDED.
     */
    @Override
    public void setFontLevel(int level) {
        // The level is stored before loading, so getFontLevel reflects it even if loadFonts
        // returns early.
        getProperties().setApiInt("pdf.font_level", level);
        loadFonts(level);
    }

    /**
     * Return the level of font embeding required for text in the report.
     *
     * @return Either FONT_INTERNAL, FONT_NO_EMBED or FONT_EMBEDED.
     */
    @Override
    public int getFontLevel() {
        return getProperties().getApiInt("pdf.font_level");
    }


    /**
     * Set the level of compression required.
     *
     * @param level Either COMP_NONE, COMP_FAST or COMP_MAX
     */
    @Override
    public void setCompressionLevel(int level) {
        // Only 0..2 (COMP_NONE, COMP_FAST, COMP_MAX) are accepted.
        if (level < 0 || level > 2) {
            throw new IllegalArgumentException(String.format("Invalid compressin level: %s. Should be 0 to 2.", level));
        }

        getProperties().setApiInt("pdf.compression_level", level);
    }

    /**
     * Return the level of compression required.
     *
     * @return Either COMP_NONE, COMP_FAST or COMP_MAX
     */
    @Override
    public int getCompressionLevel() {
        return getProperties().getApiInt("pdf.compression_level");
    }

    /**
     * Set if header and footer should be included on PDF file import.
     *
     * @param includeHeaderFooter True to include header/footer, false otherwise.
     */
    @Override
    public void setIncludeHeaderFooterOnPdfImport(boolean includeHeaderFooter) {
        getProperties().set("pdf.includeHeaderFooterOnPdfImport", includeHeaderFooter);
    }

    /**
     * Return if header or footer should be included on PDF file import.
     *
     * @return See above
     */
    @Override
    public boolean getIncludeHeaderFooterOnPdfImport() {
        return getProperties().getBoolean("pdf.includeHeaderFooterOnPdfImport");
    }

    /**
     * Define the owner password for this PDF file. Used with setUserPassword.
     *
     * @param password Password for owner of PDF.
     */
    @Override
    public void setOwnerPassword(String password) {
        getProperties().set("pdf.owner_password", password);
    }

    /**
     * Return the owner password for this PDF file. Used with setUserPassword.
     *
     * @return Password for owner of PDF.
     */
    @Override
    public String getOwnerPassword() {
        return getProperties().getString("pdf.owner_password");
    }

    /**
     * Define the user password for this PDF file.
     *
     * @param password Password for user of PDF.
     */
    @Override
    public void setUserPassword(String password) {
        getProperties().set("pdf.user_password", password);
    }

    /**
     * Return the user password for this PDF file.
     *
     * @return Password for user of PDF.
     */
    @Override
    public String getUserPassword() {
        return getProperties().getString("pdf.user_password");
    }

    /**
     * Defines the rights of the user when the PDF file is opened.
     *
     * @param mode the allowed modes, a combination of ALLOW_xxx.
     */
    @Override
    public void setSecurity(int mode) {
        // Rejects any bit outside ALLOW_ALL (511, bits 0-8). For example, 512 or a negative value
        // throws.
        if ((mode & ~511) != 0)
            throw new IllegalArgumentException("Illegal value for security = " + mode);
        getProperties().setApiInt("pdf.security", mode);
    }

    /**
     * return the security level currently set for user/owner password.
     */
    @Override
    public int getSecurity() {
        return getProperties().getApiInt("pdf.security");
    }

    /**
     * return the encryption mode.
     */
    public String getEncryption() {
        return getProperties().getString("pdf.security.encryption");
    }

    /**
     * Define the key length for this PDF file.
     *
     * @param len Key length (either 40 or 128).
     */
    @Override
    public void setKeyLength(int len) {
        // Only the two key lengths are accepted. Any other value throws, and nothing is stored.
        if (len != 40 && len != 128)
            throw new IllegalArgumentException("Key must be either 40 or 128");
        getProperties().set("pdf.key_length", len);
    }

    /**
     * Return the key length for this PDF file.
     *
     * @return the key length
     */
    @Override
    public int getKeyLength() {
        return getProperties().getInt("pdf.key_length");
    }

    /**
     * return true if any user/owner password is set and/or one of ALLOW_xxx have
     * been disable.
     */
    public boolean isSecured() {
        // Assumes both password getters return non-null. Secured means either password is
        // non-empty, or any permission differs from the ALLOW_ALL mask.
        return ((getOwnerPassword().length() + getUserPassword().length()) > 0 || getSecurity() != ALLOW_ALL);
    }


    /**
     * Returns true if the pdf in in PDF/A mode.
     *
     * @return See above.
     */
    @Override
    public boolean isPdfA() {
        return getProperties().getBoolean("pdf.PDF_A");
    }

    /**
     * Sets the pdf is in PDF/A mode.
     *
     * @param pdfaMode True if pdf must be in PDF/A mode, false otherwise.
     */
    @Override
    public void setPdfA(boolean pdfaMode) {
        getProperties().set("pdf.PDF_A", pdfaMode);
    }


    /**
     * Returns true if the pdf in in PDF/UA mode.
     *
     * @return See above.
     */
    @Override
    public boolean isPdfUA() {
        return getProperties().getBoolean("pdf.PDF_UA");
    }


    /**
     * Sets the pdf is in PDF/UA mode.
     *
     * @param pdfuaMode True if pdf must be in PDF/UA mode, false otherwise.
     */
    public void setPdfUA(boolean pdfuaMode) {
        getProperties().set("pdf.PDF_UA", pdfuaMode);
    }


    /**
     * Return the current version of the PDF file being generated.
     *
     * @return See above.
     */
    @Override
    public String getPdfVersion() {
        return getProperties().getString("pdf.version");
    }

    /**
     * Set the version of the pdf file to generate. A null or empty version sets "1.4".
     *
     * @param version Version of the pdf file to generate, ending with "1.2" to "1.7".
     */
    @Override
    public void setPdfVersion(String version) {
        // Null or empty falls back to "1.4". Otherwise only a suffix match is checked, so
        // "PDF-1.7" is accepted and stored unchanged.
        if ((version == null) || (version.length() == 0))
            getProperties().set("pdf.version", "1.4");
        else if (!version.endsWith(VERSION_1_2) && !version.endsWith(VERSION_1_3) && !version.endsWith(VERSION_1_4)
                && !version.endsWith(VERSION_1_5) && !version.endsWith(VERSION_1_6) && !version.endsWith(VERSION_1_7))
            throw new IllegalArgumentException("Version " + version + " is not a valid PDF version");
        else
            getProperties().set("pdf.version", version);
    }

    /**
     * Returns the document information from the report.
     *
     * @return See above.
     */
    public Document getDocument() {
        return docToken;
    }

    /**
     * Checks the license and sets the PDF security accordingly.
     *
     * @param keyWrapper License manager.
     */
    @Override
    protected void protect(LicenseManager keyWrapper) {
        super.protect(keyWrapper);
        // ALLOW_NONE is bit value 1, not 0, so the mode always carries that bit. Permissions are
        // only added from here according to the license.
        int mode = ALLOW_NONE;
        if (keyWrapper.license.allowsPrinting() || keyWrapper.licenseKey.isPrintingEnabled())
            mode |= ALLOW_SCREEN_READERS | ALLOW_PRINTING | ALLOW_DEGRADED_PRINTING;
        if (keyWrapper.license.allowsScreenReaders())
            mode |= ALLOW_SCREEN_READERS;
        // This goes through setSecurity, so the mask is validated like user input. The owner
        // password is then set so that the restrictions apply.
        setSecurity(mode);
        setOwnerPassword("secret");
    }
}
