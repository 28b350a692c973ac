package net.evsavo.xmlreport;

import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.LicenseException;

/**
 * Framework class for creating and processing an HTML report.  This is actually a dual class - it will create
 * a single file or a collection of files (HTML and css) depending.
 */
public interface ProcessHtmlAPI extends ProcessReportAPI {
    /**
     * Sets spec to HTML 2.0
     */
    int HTML_2 = 1;
    /**
     * Sets spec to HTML 4.1
     */
    int HTML_4_1 = 2;
    /**
     * Sets spec to IE5
     */
    int IE5 = 3;
    /**
     * Sets spec to IE5.5
     */
    int IE5_5 = 4;
    /**
     * Sets spec to IE6
     */
    int IE6 = 5;
    /**
     * Sets spec to XHTML.
     */
    int XHTML = 6;
    /**
     * Do not include a link to a stylesheet (for img, span, p, and div tags) and do not output any
     * stylesheet (css) data.
     */
    int CSS_NO = 0;
    /**
     * Output a stylesheet (for img, span, p, and div tags) and include a link to it in the HTML so it
     * will be used.
     */
    int CSS_INCLUDE = 1;
    /**
     * Write the stylesheet (for img, span, p, and div tags) to the separate stream passed to setCss and
     * include a link to it in the HTML using the filename passed to setCss.
     */
    int CSS_SEPARATE = 2;
    /**
     * Do not generate a stylesheet (for img, span, p, and div tags) but include a link to it in the HTML
     * so it will be used (assumes the CSS stylesheet exists at that place). Do not output the CSS data.
     * The name parameter of setCss supplies the name (part of the url).
     */
    int CSS_EXISTS = 3;

    /**
     * Duplicate this ProcessHtml object but put the new one into another OutputStream.
     * Use this if you are processing multiple reports with the same template.
     *
     * @param out the new output stream for the new ProcessHtml object.
     * @param css Stream for cascading stylesheet data (for img, span, p, and div tags) for the new object.
     * @return The new ProcessHtml object - identical to current object except uses a different output stream.
     * @throws AlreadyProcessedException
     * @throws LicenseException
     *
     * @throws net.evsavo.xmlreport.SetupException
     */
    ProcessHtmlAPI duplicate(OutputStream out, OutputStream css) throws AlreadyProcessedException, LicenseException, SetupException;

    /**
     * Return the report type enumeration value for html.
     *
     * @return the report type enumeration value for html.
     */
    int getReportType();


    /**
     * Add a name to the list of filenames for images. The number of names has to at least equal the
     * total number of images you expect (we will only write out as many as needed). Only used if isEmbedImages
     * is false.
     *
     * @param img name for an image file.
     * @throws IllegalArgumentException
     *          if setImagePath already passed values (cannot set both)
     */
    void addImageName(HtmlImage img);


    /**
     * Add a groups of names to the list of filenames for images. The number of names has to at least equal the
     * total number of images you expect (we will only write out as many as needed). Only used if isEmbedImages
     * is false.
     *
     * @param imgs names for image files
     * @throws IllegalArgumentException
     *          if setImagePath already passed values (cannot set both)
     */
    void addImageNames(ArrayList<HtmlImage> imgs);


    /**
     * Set the paths where the generated files should be written and the stub for the filenames.
     *
     * @param file   the path that the files are written to (writing files).
     * @param html   the path (included as part of the filepaths for images &amp; style sheets (for loading
     *               into the browser).
     * @param prefix stub for the html filenames (i.e. Report would generate the filenames Report-1.png,
     *               Report-2.png, etc).
     */
    void setImagePath(String file, String html, String prefix);


    /**
     * Return the path where the images &amp; css data is written to.
     *
     * @return place the images &amp; css data is written to.
     */
    String getFilePath();


    /**
     * Return the path showing the path to the images &amp; css data (to be put into the html pages
     * loaded into the browser).
     *
     * @return the path showing the path to the images &amp; css data (to be put into the html pages
     *         loaded into the browser)
     */
    String getHtmlPath();


    /**
     * Return stub for the html filenames being generated.
     *
     * @return stub for the filenames generated
     */
    String getFilePrefix();


    /**
     * If isEmbedImages is false, this is the list of image filenames written out.
     *
     * @return list of filenames written out (if isEmbedImages is false).
     */
    ArrayList<HtmlImage> getImageNames();


    /**
     * This determines if the report written out is a single html file - possibly including embedded
     * images and/or CSS file.  If the file is processed as multiple streams (images and one or more html
     * pages), this is set to false.  Applies to all new template &amp; duplicates.
     *
     * @param setFull the new fullFile value
     */
    void setFullFile(boolean setFull);


    /**
     * This determines if the report written out is a single html file - possibly including embedded
     * images and/or CSS file.  If the file is processed as multiple streams (images and one or more html
     * pages), this is set to false.
     *
     * @return true if the report written out is a single html file - possibly including embedded
     *         images and/or CSS file.
     */
    boolean isFullFile();


    /**
     * Tells if and how the CSS stylesheet data is to be used.
     *
     * @param type   one of the CSS_* integer values - tells the type of processing to do.
     * @param stream if type is ProcessHtmlAPI.CSS_SEPARATE, stream for CSS data.
     * @param name   if type is ProcessHtmlAPI.CSS_SEPARATE or ProcessHtmlAPI.CSS_EXISTS, filename (part of url)
     *               to load the filename (in &lt;head&gt &lt;/head&gt;). You should be sure you call setImagePath so the final URL
     *               path is correct.
     * @throws IllegalArgumentException
     *          if you pass in a stream and it is not needed for the type (for SEPARATE you must pass one in,
     *          and for all others you can't pass in a stream).
     */
    void setCss(int type, OutputStream stream, String name) throws IllegalArgumentException;


    /**
     * Return how the CSS stylesheet data is being created. It is the type passed in setCss.
     *
     * @return how CSS stylesheet support is created (one of the CSS_* values)
     */
    int getCssType();


    /**
     * Return filename for the CSS stylesheet data used for the link tag.
     *
     * @return the css filename used, or "" (empty string) if none was set.
     */
    String getCssFilename();


    /**
     * Return the OutputStream used when writing out style sheet data (if used).
     *
     * @return the OutputStream used when writing out style sheet data (if used).
     */
    OutputStream getCssStream();


    /**
     * Sets whether to create html, xhtml, or whatever. It defaults to html.
     *
     * @param spec set to one of ProcessHtmlAPI.HTML_2, HTML_4_1, IE5, IE5_5, IE6, or XHTML.
     * @throws IllegalArgumentException if the spec is unknown
     */
    void setSpec(int spec) throws IllegalArgumentException;


    /**
     * Determine whether to create html, xhtml, or whatever.
     *
     * @return the HTML spec we are using.
     */
    int getSpec();


    /**
     * Tells whether the report to be created includes a header and footer for webpages (has a head start tags
     * at the top and head end, body end, and html end tags at the bottom).
     * It defaults to false. Applies to the current ProcessHtml object only.
     *
     * @param headerOn if true, part of report to write out a header &amp; footer
     */
    void setHeadersFooters(boolean headerOn);


    /**
     * Returns true if the report to be created includes a header and footer for webpages (has a head start tags
     * at the top and head end, body end, and html end tags at the bottom). If not, returns false.
     *
     * @return returns true if report written to include a header &amp; footer, false if no header or footer.
     */
    boolean getHeadersFooters();


    /**
     * Tells whether we write out the full page width to pgWidth (i.e. includes
     * left and right margin widths as well as the page width) instead of
     * inWidth (the main body text width). It defaults to true. Applies to the current ProcessHtml object only.
     *
     * @param useOn true if content should use pgWidth else uses inWidth.
     */
    void setUseTemplatePageWidth(boolean useOn);


    /**
     * Returns true if we write out the full page width (i.e. includes
     * left and right margin widths as well as the page width) instead of
     * inWidth (the main body text width). Returns false if we write out inWidth.
     *
     * @return true if we use the full page width; false if we use the main body text width
     */
    boolean getUseTemplatePageWidth();


    /**
     * Whether we write out the images into the html file as embedded images or as individual png files.
     *
     * @return true if we write out the images into the html file as embedded images otherwise we create as png files.
     */
    boolean isEmbedImages();

    /**
     * Sets whether we write out the images into the html file as embedded images or as individual png files.
     *
     * @param embedImages true if we write out the images into the html file as embedded images otherwise we create as png files.
     */
    void setEmbedImages(boolean embedImages);


    /**
     * Whether we split the single report up into a list of separate pages.
     * If you set this you must use the constructors that passes in an ArrayList, not a single
     * OutputStream.
     *
     * @return true if we split the single report up into a list of pages.
     */
    boolean isSplitPages();

    /**
     * Whether we split the single report up into a list of separate pages.
     *
     * @param splitPages set to true if we want to split the pages.  If you set this you must use the constructors
     *                   that passes in an ArrayList, not a single OutputStream.
     */
    void setSplitPages(boolean splitPages);

}
