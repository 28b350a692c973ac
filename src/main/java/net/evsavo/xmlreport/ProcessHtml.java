package net.evsavo.xmlreport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;

/**
 * Framework class for creating and processing an HTML report.  This is actually a dual class - it will create
 * a single file or a collection of files (HTML and css) depending.
 */
public class ProcessHtml extends ProcessReport implements ProcessHtmlAPI {
    /**
     * Stream for cascading stylesheet data (for img, span, p, and div tags). Set by setCss or passed in
     * when duplicating.
     */
    private OutputStream cssStream = null;
    /**
     * The path where the images &amp; css files should be saved. Copied to duplicates.
     */
    private String filePath = null;
    /**
     * The path pointing to the filePath directory as part of the url for the images &amp; css files.
     */
    private String htmlPath = null;
    /**
     * The stub for the filenames of the images (1 or more) that will be created.
     */
    private String filePrefix = null;
    /**
     * Whether a full html doc should be written out with headers and footers at the top and bottom.
     */
    private boolean headersFooters = false;
    /**
     * Whether the full template page width is used.
     */
    private boolean useTemplatePageWidth = true;

    /**
     * If embedded images is not true, the list of image filenames written out.
     */
    private ArrayList<HtmlImage> imageNames = new ArrayList<HtmlImage>();

    /**
     * If we are splitting the pages, this array holds streams for the pages.
     */
    private ArrayList<ByteArrayOutputStream> pages;

    /**
     * Shared by all instances; used only to warn when a page stream fails to flush or close in
     * getPagesByteArrays.
     */
    private static Log log = Log.getLogger(ProcessHtml.class);


    /**
     * Initializes the processing of a report template (.wpt).  This assumes some later step will pass this template to be processed.
     *
     * @param template input stream containing the report template (.wpt file).
     * @throws net.evsavo.util.LicenseException
     *          if no valid license found
     * @throws net.evsavo.xmlreport.SetupException
     *          if Open/JDBC ODBC/mail  drivers are the wrong versions
     */
    public ProcessHtml(InputStream template) throws LicenseException, SetupException {
        // The split_pages setting is read from the properties after super has run, so the page
        // list can only be created once the base constructor has finished.
        super(template);

        // When splitting is off, pages stays null, and getPages and getPagesByteArrays both return
        // null.
        if (isSplitPages())
            pages = new ArrayList<ByteArrayOutputStream>();
    }


    /**
     * Initializes the processing of a report template (.wpt) to combine this template with data and produce a single output stream.
     * You can use getReport afterwards to get the report; if it is split (see setSplitPages) then
     * instead use getPages.
     *
     * @param template input stream containing the report template (.wpt file).
     * @param report   output stream to write the report to; may be passed in null (and then set later) if you will be using getReport
     * @throws net.evsavo.util.LicenseException
     *          if no valid license found or the license does not support this function
     * @throws net.evsavo.xmlreport.SetupException
     *          if you do not have the required Open/JDBC ODBC/mail  drivers
     */
    public ProcessHtml(InputStream template, OutputStream report) throws LicenseException, SetupException {
        // A null report is allowed here, because the stream may be set later or the report read
        // with getReport.
        super(template, report);

        // Split pages writes each page to its own stream in pages, so a single caller stream would
        // have nothing to receive; it is rejected rather than ignored.
        if ((isSplitPages()) && (report != null))
            throw new IllegalArgumentException("cannot pass in an OutputStream when html.split_pages is enabled");

        // The list is created only after the stream check passes, so a rejected construction never
        // builds it.
        if (isSplitPages())
            pages = new ArrayList<ByteArrayOutputStream>();
    }


    /**
     * Initializes the processing of a report template (.wpt) to combine this template with data and produce multiple output streams,
     * one per page.
     *
     * @param template input stream containing the report template (.wpt file).
     * @param report   list that holds the streams for the pages
     * @throws net.evsavo.util.LicenseException
     *          if no valid license found or the license does not support this function
     * @throws net.evsavo.xmlreport.SetupException
     *          if you do not have the required Open/JDBC ODBC/mail  drivers
     */
    public ProcessHtml(InputStream template, ArrayList<ByteArrayOutputStream> report) throws LicenseException, SetupException {
        // The caller's list is kept as is, with no copy, so the pages written land directly in the
        // caller's list.
        super(template);
        // This is set even if split_pages is off, but getPages still returns null in that case,
        // because it checks the property and not this field.
        pages = report;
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
     *          if you do not have the required Open/JDBC ODBC/mail  drivers
     */
    public ProcessHtml(InputStream xmlData, InputStream template, OutputStream report) throws IllegalArgumentException, DataConnectionException, LicenseException, SetupException {
        // Loads the data source before the split check runs, so a data connection failure is
        // thrown ahead of any IllegalArgumentException about the stream.
        super(xmlData, template, report);

        // This is the same rule as the two-argument constructor: with split_pages on, output goes
        // only to the page list.
        if ((isSplitPages()) && (report != null))
            throw new IllegalArgumentException("cannot pass in an OutputStream when html.split_pages is enabled");

        // The page list is built only when splitting is on; otherwise output goes to the single
        // report stream.
        if (isSplitPages())
            pages = new ArrayList<ByteArrayOutputStream>();
    }


    /**
     * Initializes the processing of a report template (.wpt) to combine this template with data and produce multiple output streams,
     * one per page.
     *
     * @param xmlData  input stream containing the xml data. This may be xml data, or a data template or zip template.
     *                 <p/>
     *                 It can be a single xml file, a DataTemplate, or a single zip file containing all the source files and the data template
     *                 needed to process this report.  It may be unzipped too if there are multiple source files.  As a special case, a single
     *                 xml source file can be zipped without wrapping it in a data template. It may also be made up of multiple source files in a
     *                 zip file along with a data template.
     * @param template input stream containing the report template (.wpt file).
     * @param report   list that holds the streams for the pages
     * @throws net.evsavo.util.LicenseException
     *          if no valid license found or the license does not support this function
     * @throws net.evsavo.xmlreport.SetupException
     *          if you do not have the required Open/JDBC ODBC/mail  drivers
     */
    public ProcessHtml(InputStream xmlData, InputStream template, ArrayList<ByteArrayOutputStream> report) throws DataConnectionException, LicenseException, SetupException {
        // Passes a null stream on purpose, because every page goes into the report list instead of
        // one output stream.
        super(xmlData, template, null);
        // Takes the caller's list by reference, as the other list constructor does.
        pages = report;
    }


    /**
     * Constructor used by duplicate - creates one object from the data of another.
     */
    private ProcessHtml(ProcessHtml src, OutputStream out, OutputStream css) throws AlreadyProcessedException, LicenseException, SetupException {
        // The base class copies the shared state and gives the copy its own output stream; only
        // the html fields are handled below.
        super(src, out);
        // The css stream is taken from the argument rather than from src, so a duplicate never
        // writes stylesheet data into the original's css stream.
        cssStream = css;

        filePath = src.filePath;
        htmlPath = src.htmlPath;
        filePrefix = src.filePrefix;
        // Debug break when the source already holds image names; processing still goes on, and the
        // names are copied.
        DebugException2.breakIf(src.imageNames.size() > 0);
        // A new list holding the same HtmlImage entries, so adding names to the copy leaves src's
        // list unchanged.
        imageNames = new ArrayList<HtmlImage>(src.imageNames);
        // A new list holding the same stream objects, so pages written by either object reach
        // streams the other one also holds.
        if (src.pages != null)
            pages = new ArrayList<ByteArrayOutputStream>(src.pages);
    }


    /**
     * Duplicate this ProcessHtml object but put the new one into another OutputStream.
     * Use this if you are processing multiple reports with the same template.
     *
     * @param out the new output stream for the new ProcessHtml object.
     * @return The new ProcessHtml object - identical to current  object except uses a different output stream.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     * @throws net.evsavo.util.LicenseException
     *
     * @throws net.evsavo.xmlreport.SetupException
     */
    public ProcessReportAPIBase duplicate(OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
        // A null css stream is passed, so the duplicate has no css stream until setCss is called
        // on it.
        return duplicate(out, null);
    }


    /**
     * Duplicate this template but put the new one into another OutputStream.
     * Use this if you are processing multiple reports with the same template.
     *
     * @param out the new output stream for the new ProcessHtml object.
     * @param css Stream for cascading stylesheet data (for img, span, p, and div tags) for the new object.
     * @return The new ProcessHtml object - identical to current  object except uses a different output stream.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     * @throws net.evsavo.util.LicenseException
     *
     * @throws net.evsavo.xmlreport.SetupException
     */
    public ProcessHtmlAPI duplicate(OutputStream out, OutputStream css) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessHtml(this, out, css);
    }


    /* (non-Javadoc)
    * @see net.evsavo.xmlreport.ProcessReport#process()
    */
    public void process() throws LicenseException, IOException, TemplateParseException, IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException, OutputLimitationException, TinyException, InvalidImportException {
        // The spec is read before the base processing starts.
        getSpec();      // reads the spec setting before processing starts
        super.process();
    }


    /* (non-Javadoc)
    * @see net.evsavo.xmlreport.ProcessReport#setEmbededDataMode(int)
    */
    public void setEmbededDataMode(int mode) {
        // 0x10 is the embedded data flag
        if (0 != (mode & 0x10))
            throw new IllegalArgumentException("the HTML format does not support embedded data");
    }


    /**
     * Return true if this template is trying to support IE 5 or higher.
     *
     * @return true if IE5, IE5_5 or IE6
     */
    public boolean isIE() {
        // getSpec only returns XHTML or HTML_2, so with the shown code this test is never true.
        int type = getSpec();
        if ((type == ProcessHtml.IE5) || (type == ProcessHtml.IE5_5) || (type == ProcessHtml.IE6))
            return true;
        return false;
    }


    /**
     * Returns true if we are supposed to display the header and footer on the top and bottom of each page.
     *
     * @return true if headers &amp; footers should be written out
     */
    public boolean isHeaders() {
        return headersFooters;
    }


    /**
     * Returns true if this report is going to be page based (requires the page map; can not use streaming).
     * You must call this after addTemplate called.
     *
     * @return true if each section is a page based report
     */
    public boolean isPageBasedReport() {
        // Only split output is page based; single-stream html may be streamed.
        return isSplitPages();
    }


    /* (non-Javadoc)
    * @see net.evsavo.xmlreport.ProcessReport#getReportType()
    */
    public int getReportType() {
        // The report type value for html.
        return 3;
    }


    /* (non-Javadoc)
    * @see net.evsavo.xmlreport.ProcessReport#getReportTypeString()
    */
    public String getReportTypeString() {
        return "html";
    }


    /**
     * Add a name to the list of filenames for images. The number of names has to at least equal the
     * total number of images you expect (we will only write out as many as needed). Only used if isEmbedImages
     * is false.
     *
     * @param img name for an image file.
     * @throws IllegalArgumentException
     *          if setImagePath already passed values (cannot set both)
     */
    public void addImageName(HtmlImage img) {
        // Explicit image names and a generated image path exclude each other; whichever is set
        // first locks out the other.
        if (filePath != null)
            throw new IllegalArgumentException("setImagePath already called");
        imageNames.add(img);
    }


    /**
     * Add a groups of names to the list of filenames for images. The number of names has to at least equal the
     * total number of images you expect (we will only write out as many as needed). Only used if isEmbedImages
     * is false.
     *
     * @param imgs names for image files.
     * @throws IllegalArgumentException
     *          if setImagePath already passed values (cannot set both)
     */
    public void addImageNames(ArrayList<HtmlImage> imgs) {
        // Same rule as addImageName; when the check passes, all entries are appended, duplicates
        // included.
        if (filePath != null)
            throw new IllegalArgumentException("setImagePath already called");
        imageNames.addAll(imgs);
    }


    /**
     * Set the paths where the generated files should be written and the stub for the filenames.
     *
     * @param file   the path that the files are written to (writing files).
     * @param html   the path (included as part of the filepaths for images &amp; style sheets (for loading
     *               into the browser).
     * @param prefix stub for the html filenames (i.e. Report would generate the filenames Report-1.png,
     *               Report-2.png, etc). Empty if null.
     * @throws IllegalArgumentException
     *          if addImageName(s) already called
     */
    public void setImagePath(String file, String html, String prefix) {
        // This is the other half of the exclusive rule with addImageName(s).
        if (imageNames.size() > 0)
            throw new IllegalArgumentException("addImageName(s) already called");

        // Trailing separators are removed so that file names can be appended with a single
        // separator.
        filePath = (file == null) ? null : stripTrailingSlashes(file);
        htmlPath = (html == null) ? null : stripTrailingSlashes(html);
        // A null prefix is stored as an empty string, so getFilePrefix never returns null after
        // this call.
        filePrefix = (prefix == null) ? "" : prefix;
    }


    /**
     * For a given pathname, strip off all trailing slashes.
     */
    private String stripTrailingSlashes(String file) {
        // The loop stops at index 0, so a path made only of slashes keeps its first slash: "///"
        // gives "/" and "/" stays "/".
        int ind = file.length() - 1;
        // Both '/' and '\\' count as separators. For example, "out/img\\/" gives "out/img".
        while ((ind > 0) && ((file.charAt(ind) == '/') || (file.charAt(ind) == '\\')))
            ind--;

        // ind is the last character kept, so the length of the result is ind + 1.
        return file.substring(0, ind + 1);
    }


    /**
     * Return the path where the images &amp; css data is written to.
     *
     * @return place the images &amp; css data is written to.
     */
    public String getFilePath() {
        return filePath;
    }


    /**
     * Return the path showing the path to the images &amp; css data (to be put into the html pages
     * loaded into the browser).
     *
     * @return the path showing the path to the images &amp; css data (to be put into the html pages
     *         loaded into the browser)
     */
    public String getHtmlPath() {
        return htmlPath;
    }


    /**
     * Return stub for the html filenames being generated.
     *
     * @return stub for the filenames generated
     */
    public String getFilePrefix() {
        return filePrefix;
    }


    /**
     * If embededImages is false, this is the list of image filenames written out.
     *
     * @return list of filenames written out (if isEmbedImages is false).
     */
    public ArrayList<HtmlImage> getImageNames() {
        // The live list is returned, not a copy, so changes made by the caller affect this object.
        return imageNames;
    }


    /**
     * If we are splitting up the html into individual pages (see setSplitPages), then this stores the
     * generated pages.
     *
     * @return the pages (as ByteArrayOutputStreams) if we are splitting up the html into individual pages,
     *         otherwise null.
     */
    public ArrayList<ByteArrayOutputStream> getPages() {
        // This checks the current property rather than whether the list exists, so it returns null
        // if split_pages was turned off after construction.
        if (isSplitPages())
            return pages;
        return null;
    }


    /**
     * If we are splitting up the html into individual pages (see setSplitPages), then this returns the
     * generated pages as byte arrays. The page streams are flushed and closed.
     *
     * @return the pages (as byte arrays) if we are splitting up the html into individual pages. If you are not
     *         splitting up pages this is null.
     */
    public byte[][] getPagesByteArrays() {
        byte[][] ret;

        // With no page list, this returns null even when split_pages is on.
        if (pages == null)
            return null;

        // The array is sized before the split check, but it is thrown away when splitting is off.
        ret = new byte[pages.size()][];
        if (isSplitPages()) {
            for (int i = 0; i < pages.size(); i++) {
                try {
                    // Each page is flushed and closed before its bytes are read. The method can be
                    // called more than once, because the bytes of a ByteArrayOutputStream can
                    // still be read after close.
                    pages.get(i).flush();
                    pages.get(i).close();
                } catch (Exception e) {
                    // A failure to flush or close is only logged; the bytes buffered so far are
                    // still returned for that page.
                    log.warn("getPagesByteArrays()", e);
                }
                ret[i] = pages.get(i).toByteArray();
            }
            return ret;
        }
        return null;
    }


    /**
     * This determines if the report written out is a single html file - possibly including embedded
     * images and/or CSS file.  If the file is processed as multiple streams (images and one or more html
     * pages), this is set to false.  Applies to all new template &amp; duplicates.
     *
     * @param setFull the new fullFile value
     */
    public void setFullFile(boolean setFull) {
        getProperties().set("html.full_file", setFull);
    }


    /**
     * This determines if the report written out is a single html file - possibly including embedded
     * images and/or CSS file.  If the file is processed as multiple streams (images and one or more html
     * pages), this is set to false.
     *
     * @return true if the report written out is a single html file - possibly including embedded
     *         images and/or CSS file.
     */
    public boolean isFullFile() {
        return getProperties().getBoolean("html.full_file");
    }


    /**
     * Tells if and how the CSS stylesheet data is to be used.
     *
     * @param type   one of the CSS_* integer values - tells the type of processing to do.
     * @param stream if type is ProcessHtmlAPI.CSS_SEPARATE, stream for CSS data.
     * @param name   if type is ProcessHtmlAPI.CSS_SEPARATE or ProcessHtmlAPI.CSS_EXISTS, filename (part of url)
     *               to load the filename (in &lt;head&gt &lt;/head&gt;). You should be sure you call setImagePath so the final URL
     *               path is correct.
     * @throws IllegalArgumentException
     *          if the type is unknown, if you pass in a stream and it is not needed for the type (for SEPARATE you must pass one in,
     *          and for all others you can't pass in a stream), or if the filename is missing or not used.
     */
    public void setCss(int type, OutputStream stream, String name) throws IllegalArgumentException {
        // CSS types are the consecutive values CSS_NO through CSS_EXISTS, 0 to 3.
        if ((type < 0) || (ProcessHtmlAPI.CSS_EXISTS < type))
            throw new IllegalArgumentException("Unknown css type: " + type);

        // Only CSS_SEPARATE writes to a caller stream, so a stream given with any other type is an
        // error rather than being ignored.
        if ((type != ProcessHtmlAPI.CSS_SEPARATE) && (stream != null))
            throw new IllegalArgumentException("Stream passed in for css");
        if ((type == ProcessHtmlAPI.CSS_SEPARATE) && (stream == null))
            throw new IllegalArgumentException("No stream passed in for css");
        // SEPARATE and EXISTS both put a link in the html, so they need a non-empty file name.
        if (((type == ProcessHtmlAPI.CSS_SEPARATE) || (type == ProcessHtmlAPI.CSS_EXISTS)) && ((name == null) || (name.length() == 0)))
            throw new IllegalArgumentException("No css filename passed in");
        // For NO and INCLUDE a name must be null, and an empty string counts as passed in.
        if (((type != ProcessHtmlAPI.CSS_SEPARATE) && (type != ProcessHtmlAPI.CSS_EXISTS)) && (name != null))
            throw new IllegalArgumentException("css filename passed in - but not used");

        // All checks are done before anything is stored, so an invalid call changes nothing.
        getProperties().setApiInt("html.css-type", type);
        cssStream = stream;
        // Null is stored as "", which matches the contract of getCssFilename.
        getProperties().set("html.css-filename", (name == null) ? "" : name);
    }


    /**
     * Return how the CSS stylesheet data is going to be created.
     *
     * @return how CSS stylesheet support is created - one of the CSS_* values
     */
    public int getCssType() {
        return getProperties().getApiInt("html.css-type");
    }


    /**
     * Return filename for the CSS stylesheet data used for the link tag.
     *
     * @return the css filename used, or "" (empty string) if none was set.
     */
    public String getCssFilename() {
        return getProperties().getString("html.css-filename");
    }


    /**
     * Return the OutputStream used when writing out style sheet data (if used) - the one passed in when setCss
     * or duplicate was called.
     *
     * @return the OutputStream used when writing out style sheet data (if used).
     */
    public OutputStream getCssStream() {
        return cssStream;
    }


    /**
     * Sets whether to create html, xhtml, or whatever. It defaults to html.
     *
     * @param spec set to ProcessHtml.HTML_2, ProcessHtml.HTML_4_1, ProcessHtml.IE5, ProcessHtml.IE5_5, ProcessHtml.IE6, or ProcessHtml.XHTML.
     * @throws IllegalArgumentException if spec is below 1 or above 10
     */
    public void setSpec(int spec) throws IllegalArgumentException {
        // Accepts 1 to 10, although only 1 to 6 are named constants. Any accepted value other than
        // XHTML is stored as plain html.
        if ((spec < HTML_2) || (spec > 10))
            throw new IllegalArgumentException("Unknown html spec: " + spec);

        // Only a flag for XHTML is stored, so any other value that is set comes back from getSpec
        // as HTML_2.
        getProperties().set("html.set-xhtml", (spec == ProcessHtmlAPI.XHTML));
    }


    /**
     * Determine whether to create html or xhtml.
     *
     * @return the HTML spec we are using - XHTML if set, otherwise HTML_2.
     */
    public int getSpec() {
        // Only the xhtml flag is kept, so the exact spec passed to setSpec cannot be recovered
        // here.
        if (getProperties().getBoolean("html.set-xhtml"))
            return ProcessHtmlAPI.XHTML;
        return ProcessHtmlAPI.HTML_2;
    }


    /**
     * Tells whether the report to be created includes a header and footer for webpages.
     * It defaults to false. Applies to the current ProcessHtml object only.
     *
     * @param headerOn true if content should include a header &amp; footer.
     */
    public void setHeadersFooters(boolean headerOn) {
        // This is an instance field, not a property, so it is not copied by the duplicate
        // constructor.
        headersFooters = headerOn;
    }


    /**
     * Returns true if the report to be created includes a header and footer for webpages.
     * Returns false if no header or footer (default).
     *
     * @return returns true if report written to include a header &amp; footer, false if no header or footer.
     */
    public boolean getHeadersFooters() {
        return headersFooters;
    }


    /**
     * Tells whether we write out the full page width to pgWidth (i.e. includes
     * left and right margin widths as well as the page width) instead of
     * inWidth (the main body text width). It defaults to true. Applies to the current ProcessHtml object only.
     *
     * @param useOn true if we are to use the full page width
     */
    public void setUseTemplatePageWidth(boolean useOn) {
        // This is an instance field, not a property, and it is not copied to duplicates.
        useTemplatePageWidth = useOn;
    }


    /**
     * Returns true if we write out the full page width (i.e. includes
     * left and right margin widths as well as the page width) instead of
     * inWidth (the main body text width). Returns false if we write out inWidth.
     *
     * @return true if we use the full page width; false if we use the main body text width
     */
    public boolean getUseTemplatePageWidth() {
        return useTemplatePageWidth;
    }


    /**
     * Whether we write out the images into the html file as embedded images or as individual png files.
     *
     * @return true if we write out the images into the html file as embedded images otherwise we create as png files.
     */
    public boolean isEmbedImages() {
        return getProperties().getBoolean("html.embed_images");
    }

    /**
     * Sets whether we write out the images into the html file as embedded images or as individual png files.
     *
     * @param embedImages true if we write out the images into the html file as embedded images otherwise we create as png files.
     */
    public void setEmbedImages(boolean embedImages) {
        getProperties().set("html.embed_images", embedImages);
    }

    /**
     * Whether we split the single report up into a list of separate pages.
     * If you set this you must use the constructors that passes in an ArrayList, not a single
     * OutputStream.
     *
     * @return true if we split the single report up into a list of pages.
     */
    public boolean isSplitPages() {
        return getProperties().getBoolean("html.split_pages");
    }


    /**
     * Check to see if splitPages is enabled in the properties file.
     *
     * @return true if splitPages is enabled in the properties file
     */
    public static boolean isSplitPagesFromProperties() {
        // Reads a freshly built ReportProperties rather than this object's settings, so changes
        // made through setSplitPages are not seen here.
        return new ReportProperties().get("html.split_pages").getBoolean();
    }

    /**
     * Whether we split the single report up into a list of separate pages.
     *
     * @param splitPages set to true if we want to split the pages.  If you set this you must use the constructors
     *                   that passes in an ArrayList, not a single OutputStream.
     */
    public void setSplitPages(boolean splitPages) {
        // Setting this after construction does not create or check the page list; that happens
        // only in the constructors.
        getProperties().set("html.split_pages", splitPages);
    }

}
