package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldNumPages;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.drawing.ImageCanvas;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EnvUtils;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.shape.ShapeDrawer;
import net.evsavo.util.FullImage;
import net.evsavo.util.LocaleParser;
import net.evsavo.util.StringUtils;
import net.evsavo.util.UnitConverter;
import net.evsavo.xmlreport.ProcessHtml;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.io.output.StringBuilderWriter;

/**
 * A version of the OutputBuilder interface that can create HTML output.
 */
public class BaseOutputBuilder extends OutputBuilder {
    /**
     * HTML tag for headers.
     */
    protected final static HtmTag HEADER_TAG = new HtmTag(HtmTag.TYPE_HEADER, "", "", false);
    /**
     * HTML tag for links.
     */
    protected final static HtmTag LINK_TAG = new HtmTag(HtmTag.TYPE_LINK, "", "</a>", false);
    /**
     * HTML tag for bold.
     */
    protected final static HtmTag BOLD_TAG = new HtmTag(HtmTag.TYPE_BOLD, "<b>", "</b>", true);
    /**
     * HTML tag for italic.
     */
    protected final static HtmTag ITALIC_TAG = new HtmTag(HtmTag.TYPE_ITALIC, "<i>", "</i>", true);
    /**
     * HTML tag for div tags.
     */
    protected final static HtmTag DIV_TAG = new HtmTag(HtmTag.TYPE_DIV, "", "</div>", false);
    /**
     * HTML tag for span tags.
     */
    protected final static HtmTag SPAN_TAG = new HtmTag(HtmTag.TYPE_SPAN, "", "</span>", true);
    /**
     * HTML tag for font tags.
     */
    protected final static HtmTag FONT_TAG = new HtmTag(HtmTag.TYPE_FONT, "", "</font>", true);
    /**
     * HTML tag for center.
     */
    protected final static HtmTag CENTER_TAG = new HtmTag(HtmTag.TYPE_CENTER, "<center>", "</center>", false);
    /**
     * HTML tag for paragraph.
     */
    protected final static HtmTag PARAGRAPH_TAG = new HtmTag(HtmTag.TYPE_PARAGRAPH, "<p>", "</p>", false);
    /**
     * HTML tag for line break, used in place of paragraphs when the CSS type is 0.
     */
    protected final static HtmTag LINE_BREAK_TAG = new HtmTag(HtmTag.TYPE_PARAGRAPH, "", "<br>", false);
    /**
     * HTML tag for table.
     */
    protected final static HtmTag TABLE_TAG = new HtmTag(HtmTag.TYPE_TABLE, "<table>", "</table>", false);
    /**
     * HTML tag for table row.
     */
    protected final static HtmTag ROW_TAG = new HtmTag(HtmTag.TYPE_ROW, "<tr>", "</tr>", false);
    /**
     * HTML tag for table cell.
     */
    protected final static HtmTag CELL_TAG = new HtmTag(HtmTag.TYPE_CELL, "<td>", "</td>", false);
    /**
     * HTML tag for ordered list.
     */
    protected final static HtmTag ORDERED_LIST_TAG = new HtmTag(HtmTag.TYPE_ORDERED_LIST, "<ol>", "</ol>", false);
    /**
     * HTML tag for unordered list.
     */
    protected final static HtmTag UNORDERED_LIST_TAG = new HtmTag(HtmTag.TYPE_UNORDERED_LIST, "<ul>", "</ul>", false);
    /**
     * HTML tag for list item.
     */
    protected final static HtmTag LIST_ITEM_TAG = new HtmTag(HtmTag.TYPE_LIST_ITEM, "<li>", "</li>", false);
    /**
     * HTML tag for superscript.
     */
    protected final static HtmTag SUPERSCRIPT_TAG = new HtmTag(HtmTag.TYPE_SUPERSCRIPT, "<sup>", "</sup>", true);
    /**
     * HTML tag for subscript.
     */
    protected final static HtmTag SUBSCRIPT_TAG = new HtmTag(HtmTag.TYPE_SUBSCRIPT, "<sub>", "</sub>", true);
    /**
     * HTML tag for underlining.
     */
    protected final static HtmTag UNDERLINE_TAG = new HtmTag(HtmTag.TYPE_UNDERLINE, "<u>", "</u>", true);
    /**
     * HTML tag for strike-through.
     */
    protected final static HtmTag STRIKE_TAG = new HtmTag(HtmTag.TYPE_STRIKE, "<s>", "</s>", true);
    /**
     * HTML tag for heading1.
     */
    protected final static HtmTag HEADING1_TAG = new HtmTag(HtmTag.TYPE_PARAGRAPH, "", "</h1>", false);
    /**
     * HTML tag for heading2.
     */
    protected final static HtmTag HEADING2_TAG = new HtmTag(HtmTag.TYPE_PARAGRAPH, "", "</h2>", false);
    /**
     * HTML tag for heading3.
     */
    protected final static HtmTag HEADING3_TAG = new HtmTag(HtmTag.TYPE_PARAGRAPH, "", "</h3>", false);
    /**
     * HTML tag for heading4.
     */
    protected final static HtmTag HEADING4_TAG = new HtmTag(HtmTag.TYPE_PARAGRAPH, "", "</h4>", false);
    /**
     * HTML tag for heading5.
     */
    protected final static HtmTag HEADING5_TAG = new HtmTag(HtmTag.TYPE_PARAGRAPH, "", "</h5>", false);
    /**
     * HTML tag for heading6.
     */
    protected final static HtmTag HEADING6_TAG = new HtmTag(HtmTag.TYPE_PARAGRAPH, "", "</h6>", false);
    /**
     * HTML tag for heading7.
     */
    protected final static HtmTag HEADING7_TAG = new HtmTag(HtmTag.TYPE_PARAGRAPH, "", "</h7>", false);
    /**
     * HTML tag for heading8.
     */
    protected final static HtmTag HEADING8_TAG = new HtmTag(HtmTag.TYPE_PARAGRAPH, "", "</h8>", false);
    /**
     * HTML tag for heading9.
     */
    protected final static HtmTag HEADING9_TAG = new HtmTag(HtmTag.TYPE_PARAGRAPH, "", "</h9>", false);
    /**
     * Bitmap types we allow for HTML.
     */
    private static final int[] imageTypes = new int[]{1, 5, 2};
    /**
     * HTML tag for paragraph.
     */
    protected HtmTag paraTag = new HtmTag(HtmTag.TYPE_PARAGRAPH, "<p>", "</p>", false);
    /**
     * Output stream.
     */
    protected BufferedWriter writer;
    /**
     * If looking at a cell and wr In a cell, we cache this.
     */
    protected BufferedWriter cellWriter;
    /**
     * When in a header, this is where we save off the normal one.
     */
    protected BufferedWriter savedWriter;
    /**
     * If in a header, this is the markup we build.
     */
    protected StringBuilderWriter headerBuffer;
    /**
     * True while we are writing a header into headerBuffer.
     */
    protected boolean inHeader = false;
    /**
     * When splitting pages, this holds the current page as it is being generated (HTML).
     */
    protected ByteArrayOutputStream pageStream;
    protected StringWriter cellBuffer;
    /**
     * The current document we are processing.
     */
    protected Document document3;
    /**
     * The characteristics of the current output position.
     */
    protected ElementChar currentChar;
    /**
     * The last paragraph we started, or null if it was closed.
     */
    protected ElementPara currentPara;
    /**
     * The currently open tags (TagChairPair records).
     */
    protected ListWrapper tagStack;
    /**
     * The stack of tables we are in to determin the current table-depth.
     */
    protected Stack<ElementTable> tableStack = new Stack<ElementTable>();
    /**
     * The row we are currently in (for things like 'GridBefore').
     */
    protected ElementRow currentRow;
    protected int pendingWidth;
    /**
     * True after the body has started.
     */
    protected boolean bodyStarted;
    /**
     * If true, we write a complete HTML file (doctype, head and body).
     */
    protected boolean fullFile;
    /**
     * The DPI used to convert to pixels.
     */
    protected int cssDpi = 96;
    /**
     * The charset of this document.
     */
    protected String charset = "utf-8";
    /**
     * If true, we are processing this document as UTF-8.
     */
    protected boolean utf8 = true;
    /**
     * The depth of tables we are in. 0 when not in a table; with nested tables it may be higher.
     */
    protected int tableDepth = 0;
    /**
     * The images of this document, keyed by the picture cache index.
     */
    private Map<Integer, HtmlImage> imageMap;
    /**
     * The default DPI for images if not otherwise specified.
     */
    private int defaultImageDpi = 96;
    /**
     * The level of fields we are skipping.
     */
    private int fieldDepth;
    /**
     * The level of content-controls we are skipping.
     */
    private int contentControlDepth;
    /**
     * If true, we write form fields/content-controls as HTML elements (input/select/checkbox).
     */
    private boolean fieldsAsFields = true;
    /**
     * The HTML of the headers (entries 0-3) and the footers (entries 4-7).
     */
    protected String[] headerFooter = new String[8];
    /**
     * The page number and page count fields (PAGE, NUMPAGES) of the headers and footers. Each one's result is
     * written there as a mark (its index here between two U+0001 characters) that appendPageHeader and appendPageFooter fill
     * for the page.
     */
    private ArrayList<ElementField> pageFields = new ArrayList<ElementField>();
    private static final Pattern PAGE_FIELD_MARK = Pattern.compile("\u0001(\\d+)\u0001");
    /**
     * The page number field whose result text comes next, null if none.
     */
    private ElementField pageField;
    /**
     * The page the split pages are on, fed to the page number fields as the PDF path feeds them.
     */
    private ElementField.FieldData fieldData;
    /**
     * While processing one of the headerFooter entries, the index (entry to headerFooter) is kept here.
     */
    protected int currentHeaderIndex;
    /**
     * A series of bits that identify the kind of things we have in the document.
     */
    protected int contentFlags;
    /**
     * Paragraphs.
     */
    protected final int FLAG_PARAGRAPH = 1;
    /**
     * Unordered-lists.
     */
    protected final int FLAG_UNORDERED_LIST = 2;
    /**
     * Ordered-lists.
     */
    protected final int FLAG_ORDERED_LIST = 4;
    /**
     * Tables.
     */
    protected final int FLAG_TABLE = 8;
    /**
     * Images.
     */
    protected final int FLAG_IMAGE = 16;

    /**
     * Create a new instance of this class.
     *
     * @param document The document to process.
     * @param file     The stream to put the output on.
     * @param process  The options controlling the export.
     * @throws java.io.IOException
     * @throws net.evsavo.env.OutputLimitationException
     */
    protected BaseOutputBuilder(Document document, OutputStream file, ProcessHtml process) throws IOException, OutputLimitationException {
        super(process, document);
        document3 = document;

        configureCharset();

        if (getProcessHtml().isSplitPages()) {
            // we fill pageStream with the next page as we go
            pageStream = new ByteArrayOutputStream();
            if (getProcessHtml().getPages() == null)
                throw new NullPointerException("pages ArrayList in ProcessHtml object passed into OutputBuilder constructor must be initialized");
            getProcessHtml().getPages().add(pageStream);
            writer = new BufferedWriter(EnvUtils.wrapWriter(pageStream, charset));
        } else
            writer = new BufferedWriter(EnvUtils.wrapWriter(file, charset));

        contentFlags = computeFlags(document);
    }

    protected BaseOutputBuilder(Document document, ProcessHtml process) throws IOException, OutputLimitationException {
        super(process, document);
        document3 = document;

        configureCharset();
        pageStream = new ByteArrayOutputStream();
        if (getProcessHtml().getPages() == null)
            throw new NullPointerException("pages ArrayList in ProcessHtml object passed into OutputBuilder constructor must be initialized");
        getProcessHtml().getPages().add(pageStream);
        writer = new BufferedWriter(EnvUtils.wrapWriter(pageStream, charset));
        contentFlags = computeFlags(document);
    }

    private int computeFlags(Document doc) {
        int flags = 0;
        boolean paraAdded = false;
        boolean unorderedListAdded = false;
        boolean orderedListAdded = false;
        boolean tableAdded = false;
        boolean imgAdded = false;

        DocIterator docIter = new DocIterator(doc);
        while (docIter.hasNext()) {
            Element elem = docIter.advance();

            if (elem instanceof ElementPara) {
                ElementPara para = (ElementPara) elem;
                if (!paraAdded) {
                    flags += FLAG_PARAGRAPH;
                    paraAdded = true;
                }
                if (para.getParaProps().hasListIndex() && (!unorderedListAdded || !orderedListAdded)) {
                    ParaSubList sublist = doc.getHeader().getParaSubList(para.getParaProps().getListIndex().getIndex(), para.getParaProps().getListLevel());
                    boolean ordered = sublist.hasPositions();
                    if (ordered) {
                        if (!orderedListAdded) {
                            flags += FLAG_ORDERED_LIST;
                            orderedListAdded = true;
                        }
                    } else if (!unorderedListAdded) {
                        flags += FLAG_UNORDERED_LIST;
                        unorderedListAdded = true;
                    }
                }
            }
            if (elem instanceof ElementTable) {
                if (!tableAdded) {
                    flags += FLAG_TABLE;
                    tableAdded = true;
                }
            }
            if (elem instanceof ElementPict) {
                if (!imgAdded) {
                    flags += FLAG_IMAGE;
                    imgAdded = true;
                }
            }
        }

        return flags;
    }

    private void configureCharset() {
        switch (options.getCharset()) {
            case 1:
            case 2:
                charset = "utf-8";
                break;
            case 3:
                charset = LocaleParser.charsetName(document3.getHeader().getCodePage());
                break;
            default:
                charset = LocaleParser.charsetName(options.getCharset());
                break;
        }


        utf8 = charset.equals("utf-8");
    }

    /**
     * Perform any 1-time initializations, reading the settings from the process options and writing the head.
     *
     * @throws java.io.IOException
     * @throws net.evsavo.env.OutputLimitationException
     */
    protected void initialize() throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        defaultImageDpi = getProcessHtml().getProperties().getInt("default.image.dpi");
        fieldsAsFields = getProcessHtml().getProperties().getBoolean("report.write-fields-as-fields");

        fullFile = getProcessHtml().isFullFile();

        // map the existing images by their index
        ArrayList tmp = getProcessHtml().getImageNames();
        imageMap = new HashMap<Integer, HtmlImage>(tmp.size());
        int imageNum = 0;
        for (Object obj : tmp) {
            HtmlImage image = (HtmlImage) obj;
            imageMap.put(imageNum++, image);
        }

        fieldData = new ElementField.FieldData(document3.getHeader());
        tagStack = new ListWrapper();
        pushTag(HEADER_TAG);
        currentChar = new ElementChar();
        currentPara = null;
        if (getProcessHtml().getCssType() == 0)
            paraTag = LINE_BREAK_TAG;
        else
            paraTag = PARAGRAPH_TAG;

        writeHead();
        bodyStarted = true;
    }

    protected ProcessHtml getProcessHtml() {
        return (ProcessHtml) options;
    }

    @Override
    protected boolean isPaginated() {
        return getProcessHtml().isSplitPages();
    }

    @Override
    public boolean acceptElement(Element elem) throws IOException, OutputLimitationException {
        if (fieldDepth > 0 && !(elem instanceof ElementFieldEnd))
            return false;
        if (contentControlDepth > 0 && !(elem instanceof ElementContentControlEnd))
            return false;
        return (getProcessHtml().isSplitPages() || getIterator().getStoryMode() == 0);
    }

    private void writeHead() throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        StringBuilder headBuilder = new StringBuilder();
        writeGeneratorComment(headBuilder);
        writeDocType(headBuilder);
        writeHeadExtras(headBuilder);
        writeBodyStart(headBuilder);
        writeBodyExtras(headBuilder);

        if (getProcessHtml().isSplitPages()) {
            int pageno = getProcessHtml().getPages().size();
            if (pageno != 1)
                appendPageHeader(headBuilder, pageno);
        }

        //write all at the end
        writer.write(headBuilder.toString());
    }

    protected void writeDocType(StringBuilder bldr) throws IOException {
        if (fullFile) {
            String endMeta = "";
            switch (getProcessHtml().getSpec()) {
                default:
                    bldr.append("" +
                            "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\r\n" +
                            " \"http://www.w3.org/TR/html4/loose.dtd\">\r\n");
                    break;
                case 6:
                    bldr.append("" +
                            "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\r\n" +
                            " \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
                    endMeta = "/";
                    break;
                case 1:
                    bldr.append("<!DOCTYPE html PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n");
                    break;
            }

            bldr.append("<html");
            if (getProcessHtml().getSpec() == 6)
                bldr.append(" xmlns=\"http://www.w3.org/1999/xhtml\"");
            if (document3.getHeader().isRtlLocale())
                bldr.append(" dir='").append(document3.getHeader().getDefaultChar().ltr ? "LTR" : "RTL").append("'");
            bldr.append(">\r\n");
            bldr.append("<head>\r\n").
                    append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=").append(charset).append("\"").append(endMeta).append(">\r\n");
            if (options.getLocale().getLanguage().length() > 0)
                bldr.append("<meta http-equiv=\"Content-Language\" content=\"").append(options.getLocale().getLanguage()).append("\"").append(endMeta).append(">\r\n");
            if (document3.getHeader().getTitle() != null && document3.getHeader().getTitle().length() > 0)
                bldr.append("<meta name=\"title\" content=\"").append(escapeHtml(document3.getHeader().getTitle())).append("\"").append(endMeta).append(">\r\n");
            if (document3.getHeader().getSubject() != null && document3.getHeader().getSubject().length() > 0)
                bldr.append("<meta name=\"description\" content=\"").append(escapeHtml(document3.getHeader().getSubject())).append("\"").append(endMeta).append(">\r\n");
            if (document3.getHeader().getKeywords() != null && document3.getHeader().getKeywords().length() > 0)
                bldr.append("<meta name=\"keywords\" content=\"").append(escapeHtml(document3.getHeader().getKeywords())).append("\"").append(endMeta).append(">\r\n");
            if (document3.getHeader().getTitle() != null && document3.getHeader().getTitle().length() > 0)
                bldr.append("<title>").append(escapeHtml(document3.getHeader().getTitle())).append("</title>\r\n");
        }
    }

    private void writeGeneratorComment(StringBuilder bldr) throws IOException {
        String info = EvsavoWrapper.getProperty("report.embed.info");
        if (info == null)
            bldr.append("<!-- windwardreports ver: " + ProcessReport.getVersion() + (SystemWrapper.isJSharp() ? " (.net)" : " (java)") + ", jvm: " +
                    System.getProperty("java.specification.version") + ". os: " + System.getProperty("os.name") + ", osver: " +
                    System.getProperty("os.version") + ", user: " + options.getCompany() + "-->\r\n");
        else if (!info.equals("off"))
            bldr.append("<!-- " + info + " -->\r\n");

    }

    protected void writeHeadExtras(StringBuilder bldr) throws IOException {
    }

    protected void writeBodyStart(StringBuilder bldr) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        if (!fullFile) return;

        bldr.append("</head>\r\n<body");

        writeBodyAttributes(bldr);
        bldr.append(">");
    }

    protected void writeBodyAttributes(StringBuilder bldr) throws IOException {
    }

    protected void writeBodyExtras(StringBuilder bldr) throws IOException {
    }

    protected void appendPageHeader(StringBuilder bldr, int pageno) throws IOException {
        int headerInd = 0;
        if (pageno == 1 && headerFooter[1] != null)
            headerInd = 1;
        else if (pageno % 2 == 0 && headerFooter[3] != null)
            headerInd = 3;
        else if (pageno % 2 == 1 && headerFooter[2] != null)
            headerInd = 2;
        if (headerFooter[headerInd] != null)
            bldr.append(fillPageFields(headerFooter[headerInd]));
    }

    protected void appendPageFooter(StringBuilder bldr, int pageno) throws IOException {
        int headerInd = 4;
        if (pageno == 1 && headerFooter[5] != null)
            headerInd = 5;
        else if (pageno % 2 == 0 && headerFooter[7] != null)
            headerInd = 7;
        else if (pageno % 2 == 1 && headerFooter[6] != null)
            headerInd = 6;
        if (headerFooter[headerInd] != null)
            bldr.append(fillPageFields(headerFooter[headerInd]));
    }

    /**
     * The header or footer's HTML with its page number and page count fields filled for the page fieldData is on.
     */
    private String fillPageFields(String html) {
        Matcher mark = PAGE_FIELD_MARK.matcher(html);
        StringBuffer filled = new StringBuffer();
        while (mark.find()) {
            ElementField field = pageFields.get(Integer.parseInt(mark.group(1)));
            field.updateField(fieldData, null, document3);
            mark.appendReplacement(filled, Matcher.quoteReplacement(escapeHtml(field.getResultText())));
        }
        mark.appendTail(filled);
        return filled.toString();
    }

    /**
     * The start of a *-header. The header output is buffered until the header end.
     *
     * @param elem The element writing out.
     * @throws java.io.IOException
     * @throws net.evsavo.env.OutputLimitationException
     */
    @Override
    public void writeHeader(ElementHeader elem) throws IOException, OutputLimitationException {
        super.writeHeader(elem);
        savedWriter = writer;
        headerBuffer = new StringBuilderWriter();
        writer = new BufferedWriter(headerBuffer);
        inHeader = true;
        headerFooter[elem.getHeaderIndex()] = "<hr />test header/footer<hr />";
        currentHeaderIndex = elem.getHeaderIndex();

        pushTag(new HtmTag(HtmTag.TYPE_HEADER, "", "", false));
    }

    /**
     * The end of an *-header. Store the buffered header and restore the normal output.
     *
     * @param elem the element
     * @throws java.io.IOException
     * @throws net.evsavo.env.OutputLimitationException
     */
    @Override
    public void writeHeaderEnd(ElementHeaderEnd elem) throws IOException, OutputLimitationException {
        super.writeHeaderEnd(elem);
        if (inHeader) {
            closeTagsOfType(HtmTag.TYPE_HEADER, false);
            writer.flush();
            writer.close();
            headerBuffer.flush();
            headerBuffer.close();
            headerFooter[currentHeaderIndex] = headerBuffer.toString();
            writer = savedWriter;
            inHeader = false;

            if (getIterator().peek().getType() != Element.TYPE_HEADER) {
                StringBuilder bldr = new StringBuilder();
                appendPageHeader(bldr, 1);
                writer.write(bldr.toString());
            }
        }
    }

    /**
     * Handle a table.
     *
     * @param elem the table we are currently writing out.
     * @throws java.io.IOException
     */
    @Override
    public void writeTable(ElementTable elem) throws IOException {
        if (currentPara != null) {
            // close the current paragraph
            if (currentPara.getParaProps().hasListIndex()) {
                closeTagsOfType(HtmTag.TYPE_LIST_ITEM, false);      // handles close of LIST_ITEM_TAG

                // close prior level if necessary
                int endLevel = -1;
                for (int levelOn = currentPara.getParaProps().getListLevel(); levelOn > endLevel; levelOn--) {
                    boolean ordered = document3.getHeader().getParaSubList(currentPara.getParaProps().getListIndex().getIndex(), levelOn).hasPositions();
                    if (ordered) {
                        closeTagsOfType(HtmTag.TYPE_ORDERED_LIST, false);
                    } else {
                        closeTagsOfType(HtmTag.TYPE_UNORDERED_LIST, false);
                    }
                }
            }
            closeTagsOfType(HtmTag.TYPE_PARAGRAPH, false);
            writer.write("\r\n");
            currentPara = null;
        }

        int width = (elem.getProps().getBorderProperty().getTop().isNone() ? 0 : elem.getProps().getBorderProperty().getTop().getWidth());

        writer.write("<table border=\"" + net.evsavo.format.htm.UnitConverter.twipsToPixels(width, cssDpi) + "\" cellpadding=\"" + net.evsavo.format.htm.UnitConverter.twipsToPixels(elem.getProps().resolvePadding().getLeft(), cssDpi) + "\" ");
        if (elem.getProps().getWidthSpec().getType() == 'p')
            writer.write("width=\"" + (elem.getProps().getWidthSpec().getWidth() / 50) + "%\" ");
        else if (elem.getProps().getWidthSpec().getType() == 'd')
            writer.write("width=\"" + net.evsavo.format.htm.UnitConverter.twipsToPixels(elem.getProps().getTwipsWidth(), cssDpi) + "\" ");
        if (getProcessHtml().isIE() && elem.getProps().getBorderProperty().getTop().getColor() != null) {
            DebugException2.breakIfDebug();
            writer.write("bordercolor=\"#" + elem.getProps().getBorderProperty().getTop().getColor().resolve(document3.getHeader().getTheme(), null).getValue() + "\" ");
        }
        if (!document3.getHeader().isRtlLocale())
            writer.write(">");
        else if (Boolean.TRUE.equals(elem.getProps().ltr))
            writer.write(" dir='LTR'>");
        else
            writer.write(" dir='RTL'>");

        pushTag(TABLE_TAG);
        tableDepth++;
        tableStack.push(elem);
    }

    /**
     * Handle a table end.
     */
    @Override
    public void writeTableEnd(ElementTableEnd elem) throws IOException {
        closeTagsOfType(HtmTag.TYPE_TABLE, false);
        tableDepth--;
        while (tableStack.size() > tableDepth)
            tableStack.pop();
        bodyStarted = false;
    }

    /**
     * Handle a row.
     */
    @Override
    public void writeRow(ElementRow elem) throws IOException {
        writer.write("<tr>");

        pushTag(ROW_TAG);

        currentRow = elem;

        if (elem.getRowProps().getGridBefore() > 0)
            writer.write("<td colspan='" + elem.getRowProps().getGridBefore() + "'></td>");

        setData(0);
    }

    /**
     * Handle a row end/
     */
    @Override
    public void writeRowEnd(ElementRowEnd elem) throws IOException {
        if (elem.getRow().getRowProps().getGridAfter() > 0)
            writer.write("<td colspan='" + elem.getRow().getRowProps().getGridAfter() + "'></td>");

        closeTagsOfType(HtmTag.TYPE_ROW, false);
    }

    /**
     * Handle a cell end.
     */
    @Override
    public void writeCellEnd(ElementCellEnd elem) throws IOException {
        if (null != cellWriter && 1 == getTableDepth()) {
            writer.flush();
            String text = cellBuffer.getBuffer().toString();

            if (0 != options.getWriteTags() && (text.contains("&lt;wr:") || text.contains("&lt;/wr:"))) {
                // this is a cell which had a wr tag.  If it had more than one wr command, autoTag rollup
                String formula = text.trim();

                // stuff like <sub>
                int start = 0;
                while (start < formula.length() && formula.charAt(start) == '<') {
                    int _end = formula.indexOf('>', start);
                    if (_end != -1)
                        start = _end + 1;
                }
                DebugException2.breakIf(start == 0);
                int end = formula.length() - 1;
                while (end > start && formula.charAt(end) == '>') {
                    int _start = formula.lastIndexOf('<', end);
                    if (_start != -1)
                        end = _start - 1;
                }
                DebugException2.breakIf(end != formula.length() - 1);

                if (start < end) {
                    String strStart = formula.substring(0, start);
                    String strEnd = formula.substring(end + 1);
                    formula = formula.substring(start, end + 1);

                    if (formula.indexOf('<') == -1) {
                        // this is an autoTag rollup
                        StringBuffer buf = new StringBuffer();
                        buf.append(strStart);
                        buf.append("=autotag(\"");

                        int pos;
                        while (formula.length() > 0) {
                            if (formula.length() < 255) {
                                buf.append(formula);
                                break;
                            }

                            pos = formula.substring(0, 255).lastIndexOf(' ');
                            if (pos < 200)
                                pos = 254; /* too little of a chop to be fruitful */
                            buf.append(formula.substring(0, pos));
                            formula = formula.substring(pos);
                            buf.append("\" & \"");
                        }
                        buf.append("\")");
                        buf.append(strEnd);

                        text = buf.toString();
                    }
                } else
                    DebugException2.breakIfDebug();
            }

            cellWriter.write(text);
            cellBuffer.close();

            writer.close();
            writer = cellWriter;
            cellWriter = null;
        }

        closeTagsOfType(HtmTag.TYPE_CELL, false);
    }

    /**
     * Write out a new-page or similar.
     */
    @Override
    public void writeBreak(ElementBreak elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        super.writeBreak(elem);

        if (getProcessHtml().isSplitPages()) {
            switch (elem.getBreakType()) {
                case 1:
                case 2:
                    // the paragraph (or list item) the break splits ends on this page, its laid-out rest starts its own
                    // on the next; the tags around it (table, list) close here and reopen there
                    closeTagsOfType(HtmTag.TYPE_PARAGRAPH, false);
                    closeTagsOfType(HtmTag.TYPE_LIST_ITEM, false);
                    ListWrapper openTags = closeTagsOfType(HtmTag.TYPE_HEADER, false);
                    flushPdfs();
                    fieldData.nextPage(false);
                    writer.flush();
                    writer.close();
                    pageStream.close();
                    pageStream = new ByteArrayOutputStream();
                    getProcessHtml().getPages().add(pageStream);
                    writer = new BufferedWriter(EnvUtils.wrapWriter(pageStream, charset));

                    writeHead();
                    pushTag(HEADER_TAG);
                    reopenTags(openTags);
                    break;
            }
        }
    }

    /**
     * Write out a content control.
     *
     * @param elem the element
     * @throws java.io.IOException
     * @throws net.evsavo.env.OutputLimitationException
     */
    @Override
    public void writeContentControl(ElementContentControl elem) throws IOException, OutputLimitationException {
        if (fieldsAsFields && elem instanceof IElementForm && writeFormControl((IElementForm) elem)) {
            contentControlDepth++;
            return;
        }
    }

    /**
     * Write out the end of a content control.
     *
     * @param elem the element
     * @throws java.io.IOException
     * @throws net.evsavo.env.OutputLimitationException
     */
    @Override
    public void writeContentControlEnd(ElementContentControlEnd elem) throws IOException, OutputLimitationException {
        if (contentControlDepth > 0)
            contentControlDepth--;
    }

    /**
     * Finish the current page: write the footer (when splitting pages) and the closing body and html tags.
     *
     * @throws java.io.IOException
     * @throws net.evsavo.env.OutputLimitationException
     */
    @Override
    public void flushPdfs() throws IOException, OutputLimitationException, TemplateParseException {
        closeTagsOfType(HtmTag.TYPE_HEADER, false);
        if (getProcessHtml().isSplitPages()) {
            StringBuilder footer = new StringBuilder();
            appendPageFooter(footer, getProcessHtml().getPages().size());
            writer.write(footer.toString());
        }

        writer.write("\r\n");
        if (fullFile) {
            if (getProcessHtml().getUseTemplatePageWidth() && getProcessHtml().getCssType() != 0)
                writer.write("</div>");
            writer.write("</body>\r\n</html>\r\n");
        }
        writer.flush();
        super.flushPdfs();
    }

    /**
     * Write out a hard line break (if one).
     */
    @Override
    public void writeEoln(ElementEoln elem) throws IOException {
        if (elem.getBreakType() == 1) {
            if (getProcessHtml().getSpec() == 6)
                writer.write("<br/>");
            else
                writer.write("<br>");
        }
    }


    /**
     * Write out the start of a field.
     */
    @Override
    public void writeField(ElementField elem) throws IOException, OutputLimitationException {
        if (fieldsAsFields && elem instanceof IElementForm) {
            IElementForm form = (IElementForm) elem;
            if (writeFormControl(form)) {
                fieldDepth++;
                return;
            }
            DebugException2.breakIfDebug();
        }

        if (inHeader && (elem instanceof ElementFieldPage || elem instanceof ElementFieldNumPages))
            pageField = elem;

        if (!elem.isUnknownField()) {
            DebugException2.breakIfDebug();
            fieldDepth++;
            return;
        }
    }

    /**
     * Write out the end of a field.
     */
    @Override
    public void writeFieldEnd(ElementFieldEnd elem) throws IOException, OutputLimitationException {
        if (fieldDepth > 0)
            fieldDepth--;
    }

    /**
     * Write out the start of a <A HREF> link.
     */
    @Override
    public void writeLink(ElementLink elem) throws IOException {
        String buf = (elem.getLinkType() != 1 ? "<a href=\"" + escapeHtml(elem.getUrl()) + "\"" : "<a href=\"#" + escapeHtml(elem.getUrl()) + "\"");
        if (currentChar.getForeColor() != null) {
            String htmlColor = "#" + currentChar.getForeColor().toString().substring(2);
            buf += " style=\"color:" + htmlColor + ";\"";
        }
        buf += ">";

        writer.write(buf);
        pushTag(new HtmTag(LINK_TAG, buf));
    }

    public BufferedWriter getWriter() {
        return writer;
    }

    /**
     * Write out the end of a <A HREF> link.
     */
    @Override
    public void writeLinkEnd(ElementLinkEnd elem) throws IOException {
        closeTagsOfType(HtmTag.TYPE_LINK, true);
    }

    /**
     * Write out the start of a <A NAME> link.
     */
    @Override
    public void writeMark(ElementMark elem) throws IOException {
        String buf = "<a name=\"" + escapeHtml(elem.getName()) + "\">";

        writer.write(buf);
        pushTag(new HtmTag(LINK_TAG, buf));
    }

    /**
     * Write out the end of a <A NAME> link.
     */
    @Override
    public void writeMarkEnd(ElementMarkEnd elem) throws IOException {
        closeTagsOfType(HtmTag.TYPE_LINK, true);
    }

    /**
     * Write out a picture or similar object.
     *
     * @param pict the picture from the ReportTemplate to write out.
     * @throws java.io.IOException
     */
    @Override
    public void writePict(ElementPict pict) throws IOException {
        if (pict.getSvg() != null) {
            DebugException2.breakIfDebug();
            try {
                String svg = pict.getSvg().toXmlString(true);
                writer.write(svg);
                return;
            } catch (TinyException e) {
                throw new IOException("Error converting image SVG to XML to write out", e);
            }
        }

        String imgSrc = getImageSrc(pict);

        writer.write("<br>");

        writer.write("<img src=\"");

        writer.write(escapeHtml(imgSrc) + "\"");
        switch (pict.getHorzAlign().getValue()) {
            case 'c':
                writer.write("align =\"middle\"");
                break;
            case 'l':
                writer.write("align =\"left\"");
                break;
            case 'r':
                writer.write("align =\"right\"");
                break;
        }

        writer.write(" width=\"" +
                net.evsavo.format.htm.UnitConverter.twipsToPixels(pict.getWidth(), cssDpi) + "\" height=\"" +
                net.evsavo.format.htm.UnitConverter.twipsToPixels(pict.getHeight(), cssDpi) + "\" />");

        writer.write("<br>");
    }

    @Override
    public void writeTab(ElementTab elem) throws IOException {
        int num = elem.getWidth();
        num = num * 12 / 1440;
        num = Math.max(num, 1);
        String tabChar;
        // Only page layout gives a tab its stop; here a tab without one takes the paragraph's
        // stop the way layout does.
        TabAttributes tab = elem.getAttributes() != null ? elem.getAttributes()
                : currentPara.getParaProps().getTabs(null).getTabOrDefault(elem.getPosition());
        switch (tab.getLeader()) {
            case '\'':
                tabChar = "&middot;";
                break;
            case '-':
                tabChar = "-";
                break;
            case '.':
                tabChar = ".";
                break;
            case '_':
                tabChar = "_";
                break;
            default:
                tabChar = "&nbsp;";
        }
        while (num-- > 0)
            writer.write(tabChar);
    }


    /**
     * Handle a display element.
     *
     * @param elem The iterator position.
     * @throws java.io.IOException
     */
    @Override
    public void writeDisplay(ElementDisplay elem) throws java.io.IOException {
        if (pageField != null) {
            // a page number field's result, filled for each page
            writer.write("\u0001" + pageFields.size() + "\u0001");
            pageFields.add(pageField);
            pageField = null;
        } else
            writeText(elem.getText());
        bodyStarted = false;
    }


    /**
     * Write out the character (bold, italic, etc. attributes) that are at this current position.
     *
     * @param elem the current character properties.
     * @throws java.io.IOException
     */
    protected void openCharTags(ElementChar elem) throws IOException {
        if (elem.isBoldForCharset() && !currentChar.isBoldForCharset()) {
            StringBuilder tag = new StringBuilder();
            appendOpenTag(tag, elem, BOLD_TAG, 0);
            writer.write(tag.toString());
            pushTag(BOLD_TAG);
        }
        if (elem.isItalicForCharset() && !currentChar.isItalicForCharset()) {
            StringBuilder tag = new StringBuilder();
            appendOpenTag(tag, elem, ITALIC_TAG, 0);
            writer.write(tag.toString());
            pushTag(ITALIC_TAG);
        }
        if (elem.getEffectiveUnderline().getType() != 0 && currentChar.getEffectiveUnderline().getType() == 0) {
            StringBuilder tag = new StringBuilder();
            appendOpenTag(tag, elem, UNDERLINE_TAG, 0);
            writer.write(tag.toString());
            pushTag(UNDERLINE_TAG);
        }
        if (elem.getEffectiveStrikeThrough() != 0 && currentChar.getEffectiveStrikeThrough() == 0) {
            StringBuilder tag = new StringBuilder();
            appendOpenTag(tag, elem, STRIKE_TAG, 0);
            writer.write(tag.toString());
            pushTag(STRIKE_TAG);
        }
        if (elem.getEffectiveVertAlign() == 2 && currentChar.getEffectiveVertAlign() != 2) {
            StringBuilder tag = new StringBuilder();
            appendOpenTag(tag, elem, SUBSCRIPT_TAG, 2);
            writer.write(tag.toString());
            pushTag(SUBSCRIPT_TAG);
        }
        if (elem.getEffectiveVertAlign() == 1 && currentChar.getEffectiveVertAlign() != 1) {
            StringBuilder tag = new StringBuilder();
            appendOpenTag(tag, elem, SUPERSCRIPT_TAG, 2);
            writer.write(tag.toString());
            pushTag(SUPERSCRIPT_TAG);
        }

        currentChar.copyFrom(elem);
        currentChar.setParent(elem.getParent());
    }

    /**
     * Close off any character formatting tags that are no longer in play.
     *
     * @param elem the character properties we are now active on.
     * @throws java.io.IOException
     */
    protected void closeCharTags(ElementChar elem) throws IOException {
        // note that we process in reverse order that we open

        if (currentChar.getEffectiveVertAlign() == 1 && elem.getEffectiveVertAlign() != 1)
            closeTagsOfType(HtmTag.TYPE_SUPERSCRIPT, true);
        if (currentChar.getEffectiveVertAlign() == 2 && elem.getEffectiveVertAlign() != 2)
            closeTagsOfType(HtmTag.TYPE_SUBSCRIPT, true);
        if (currentChar.getEffectiveStrikeThrough() != elem.getEffectiveStrikeThrough() && elem.getEffectiveStrikeThrough() == 0)
            closeTagsOfType(HtmTag.TYPE_STRIKE, true);
        if (currentChar.getEffectiveUnderline().getType() != elem.getEffectiveUnderline().getType() && elem.getEffectiveUnderline().getType() == 0)
            closeTagsOfType(HtmTag.TYPE_UNDERLINE, true);
        if (currentChar.isItalicForCharset() && !elem.isItalicForCharset())
            closeTagsOfType(HtmTag.TYPE_ITALIC, true);
        if (currentChar.isBoldForCharset() && !elem.isBoldForCharset())
            closeTagsOfType(HtmTag.TYPE_BOLD, true);
    }

    protected void appendOpenTag(StringBuilder tag, ElementChar elem, HtmTag htmTag, int skipStyles) {
        tag.append(htmTag.startTag.substring(0, htmTag.startTag.lastIndexOf(">")));

        StringBuilder style = new StringBuilder();
        appendStyleSkipping(elem, style, false, skipStyles);
        String styStr = style.toString();
        if (!styStr.isEmpty()) {
            tag.append(" style=\"").append(styStr).append("\"");
        }
        tag.append(">");
    }

    protected void appendStyle(ElementChar chr, StringBuilder styleBuf, boolean lineBreaks) {
        appendStyleSkipping(chr, styleBuf, lineBreaks, 0);
    }

    protected void appendStyleSkipping(ElementChar chr, StringBuilder styleBuf, boolean lineBreaks, int skipStyles) {
    }

    /**
     * Write out text making all the standard replacements ('&lt;' to '&amp;lt;' and the like).
     *
     * @param buf The text to write out.
     * @throws java.io.IOException
     */
    protected void writeText(String buf) throws IOException {
        if (currentChar.isHidden())
            return;

        for (int ind = 0; ind < buf.length(); ind++) {
            switch (buf.charAt(ind)) {
                case '&':
                    writer.write("&amp;");
                    break;
                case '<':
                    writer.write("&lt;");
                    break;
                case '>':
                    writer.write("&gt;");
                    break;
                case '"':
                    writer.write("&quot;");
                    break;
                default:
                    if (!utf8 && document3.getHeader().findFontByName(currentChar.resolveFont().getName()).getCharSet() == 0)
                        writer.write(buf.charAt(ind) & 0xff);
                    else
                        writer.write(buf.charAt(ind));
                    break;
            }
        }
    }


    /**
     * Convert normal font size to HTML ones..
     *
     * @param dblPoints the font size in unit of 1/2 point.
     * @return The equivalent HTML one.
     */
    protected int toHtmlFontSize(int dblPoints) {
        if (dblPoints < 20)
            return 1;
        else if (dblPoints < 24)
            return 2;
        else if (dblPoints < 32)
            return 3;
        else if (dblPoints < 48)
            return 4;
        else if (dblPoints < 64)
            return 5;
        else if (dblPoints < 80)
            return 6;
        else
            return 7;
    }


    /**
     * Get the URL for this image.
     *
     * @param pict The picture to get the image name for.
     * @return URL for the image to place.
     * @throws java.io.IOException
     */
    protected String getImageSrc(ElementPict pict) throws IOException {
        FullImage fi;
        String imgSrc;
        if (imageMap.containsKey(pict.getCacheIndex()) &&
                (!StringUtils.isNullOrEmpty(imageMap.get(pict.getCacheIndex()).getName()) || !StringUtils.isNullOrEmpty(imageMap.get(pict.getCacheIndex()).image.getEncoded()))) {
            HtmlImage img = imageMap.get(pict.getCacheIndex());
            if (getProcessHtml().isEmbedImages())
                imgSrc = "data:" + img.mimeString() + ";base64," + img.image.getEncoded();
            else if (getProcessHtml().getFilePath() != null)
                imgSrc = joinImagePath(getProcessHtml().getHtmlPath(), img.getName());
            else {
                imgSrc = img.getName();
                if (!img.didWrite()) {
                    // the image data has not been written yet
                    DocHeader.PictData pd = document3.getHeader().getPicture(pict.getCacheIndex());
                    fi = ImageHandler.bitmapToBitmap(pd.getData(), pd.getType(), imageTypes, defaultImageDpi, defaultImageDpi, pict.getWidth(), pict.getHeight());
                    img.image.setBitmapType(fi.getFormat());
                    img.image.write(fi.getData());
                }
            }
        } else {
            DocHeader.PictData pd = document3.getHeader().getPicture(pict.getCacheIndex());
            if (pd.isExternal())
                imgSrc = pd.getTargetName();
            else {
                fi = renderPicture(pict);

                String suffix = "." + HtmlImage.typeToStr(fi.getFormat());
                if (getProcessHtml().isEmbedImages()) {
                    imageMap.put(pict.getCacheIndex(), new HtmlImage(true));
                    HtmlImage img = imageMap.get(pict.getCacheIndex());
                    img.image.setBitmapType(fi.getFormat());
                    img.image.write(fi.getData());
                    imgSrc = "data:" + img.mimeString() + ";base64," + img.image.encode(fi.getData());
                } else if (getProcessHtml().getFilePath() != null) {
                    imageMap.put(pict.getCacheIndex(), new HtmlImage(true));
                    HtmlImage img = imageMap.get(pict.getCacheIndex());
                    final StringBuilder prefix = new StringBuilder(getProcessHtml().getFilePrefix());
                    // temp files must be at least 3 characters (prefix+suffix)
                    while (prefix.length() < 3)
                        prefix.append('a');

                    try {
                        // we cache file as temp file near final destination
                        final File file = EnvUtils.createTempFile(getProcessHtml().getFilePath(), prefix.toString(), suffix);
                        img.image.setFileName(file.getAbsolutePath());
                        img.image.setBitmapType(fi.getFormat());
                        imgSrc = joinImagePath(getProcessHtml().getHtmlPath(), file.getName());
                        final FileOutputStream data = new FileOutputStream(file);
                        data.write(fi.getData());
                        data.close();
                    } catch (IOException ioe) {
                        throw new IOException(ioe.getMessage() + " - " + getProcessHtml().getFilePath());
                    }
                } else {
                    imageMap.put(pict.getCacheIndex(), new HtmlImage(true));
                    HtmlImage img = imageMap.get(pict.getCacheIndex());
                    if (getProcessHtml().getHtmlPath() != null) {
                        if (getProcessHtml().getHtmlPath().length() != 0 && !getProcessHtml().getHtmlPath().endsWith("/") && !getProcessHtml().getHtmlPath().endsWith("\\"))
                            img.image.setFileName(getProcessHtml().getHtmlPath() + '/' + (getProcessHtml().getFilePrefix() == null ? "" : getProcessHtml().getFilePrefix()) + (imageMap.size() - 1) + suffix);
                        else
                            img.image.setFileName(getProcessHtml().getHtmlPath() + (getProcessHtml().getFilePrefix() == null ? "" : getProcessHtml().getFilePrefix()) + (imageMap.size() - 1) + suffix);
                    } else
                        img.image.setFileName("image" + (imageMap.size() - 1) + suffix);
                    imgSrc = img.getName();
                    img.image.setBitmapType(fi.getFormat());
                    img.image.write(fi.getData());
                }
            }
        }

        // publish the current list of images
        ArrayList<HtmlImage> imageList = getProcessHtml().getImageNames();
        imageList.clear();
        for (Integer num : imageMap.keySet())
            imageList.add(imageMap.get(num));

        return imgSrc;
    }

    private FullImage renderPicture(ElementPict pict) throws IOException {
        DocHeader.PictData pd = document3.getHeader().getPicture(pict.getCacheIndex());
        FullImage fi;
        if (HtmlImage.isMetafile(pd.getType())) {
            fi = ImageHandler.bitmapToBitmap(pd.getData(), pd.getType(), new int[]{1, 5, 2, 3}, defaultImageDpi, defaultImageDpi, pict.getBounds().getWidth(), pict.getBounds().getHeight());
        } else
            fi = pict.getCroppedImage(document3.getHeader());
        return fi;
    }

    /**
     * Convert a number from 0-255 to a 2 digit hex representation.
     *
     * @param num a value from 0-255.
     * @return The hex string representing this number.
     */
    protected String toHexByte(int num) {
        String rtn = Integer.toHexString(num);
        if (rtn.length() == 2)
            return rtn;
        return "0" + rtn;
    }

    /*--------------------------------------------------------------------------------*/
    /*
     *   HTML functions.
     */

    /**
     * Close all tags down to and including the last one of the given type and return the others that were closed.
     * If restartOthers is true, those others are reopened.
     *
     * @param type          The type of tag to close.
     * @param restartOthers If true, the other tags closed are reopened. If false, they are just closed and returned so
     *                      they can be reopened when needed.
     * @return A list of the tags that were closed off and must be restarted, or null if they have been restarted.
     * @throws java.io.IOException
     */
    protected ListWrapper closeTagsOfType(int type, boolean restartOthers) throws IOException {
        ListWrapper rtn = new ListWrapper();
        boolean gotIt = false;

        ListIterator li = tagStack.listIterator(tagStack.size());
        while (li.hasPrevious()) {
            TagChairPair tcpOn = (TagChairPair) li.previous();
            if (tcpOn.tag.type == type) {
                gotIt = true;
                break;
            }
        }
        if (!gotIt)
            return rtn;     // not here

        ElementChar prevChar = null;
        TagChairPair tcpOn;
        while (!tagStack.isEmpty()) {
            tcpOn = (TagChairPair) tagStack.popTail();
            writer.write(tcpOn.tag.endTag);

            if (tcpOn.tag.charFormatting) {
                switch (tcpOn.tag.type) {
                    case HtmTag.TYPE_BOLD:
                        currentChar.setBold(ToggleProp.OFF);
                        break;
                    case HtmTag.TYPE_ITALIC:
                        currentChar.setItalic(ToggleProp.OFF);
                        break;
                    case HtmTag.TYPE_STRIKE:
                        currentChar.setStrikeThrough(0);
                        break;
                    case HtmTag.TYPE_SUBSCRIPT:
                    case HtmTag.TYPE_SUPERSCRIPT:
                        currentChar.setVertAlign(0);
                        break;
                    case HtmTag.TYPE_UNDERLINE:
                        currentChar.setUnderline(new UnderlineProperty(0));
                        break;
                    default:
                        prevChar = tcpOn.savedChar;
                        break;
                }
            }
            if (tcpOn.tag.type == type)
                break;
            rtn.pushHead(tcpOn);
        }
        if (prevChar != null) {
            currentChar.copyFrom(prevChar);
            currentChar.setParent(prevChar.getParent());
        }

        if (!restartOthers)
            return rtn;

        reopenTags(rtn);
        return null;
    }

    /**
     * Reopen a series of tags that were previously closed off by a call to closeTagsOfType.
     *
     * @param tags The tags to re-open.
     * @throws java.io.IOException
     */
    protected void reopenTags(ListWrapper tags) throws IOException {
        while (!tags.isEmpty()) {
            TagChairPair tcpOn = (TagChairPair) tags.popHead();
            writer.write(tcpOn.tag.startTag);
            pushTag(tcpOn.tag);
        }
    }

    /**
     * Push a new tag onto out open-tag stack.
     *
     * @param tagOn The tag to add to the stack.
     */
    protected void pushTag(HtmTag tagOn) {
        tagStack.add(new TagChairPair(tagOn));
    }

    @SuppressWarnings("ConstantConditions")
    private boolean writeFormControl(IElementForm form) throws IOException, OutputLimitationException {
        RectangleInt extent = form.layoutOn(currentPara);
        if (extent == null) {
            return false;
        }

        if (form instanceof IElementFormText) {
            IElementFormText formText = (IElementFormText) form;
            writer.write("<input name='" + escapeHtml(formText.getName()) + "' type='text' id='" + escapeHtml(formText.getName()) + "'");
            if (formText.getValue() != null)
                writer.write(" value='" + escapeHtml(formText.getValue()) + "'");
            if (formText.getMaxLength() > 0)
                writer.write(" maxlength='" + formText.getMaxLength() + "'");
            writer.write("/>");
        } else if (form instanceof IElementFormDropDown) {
            IElementFormDropDown formList = (IElementFormDropDown) form;
            writer.write("<select name='" + escapeHtml(formList.getName()) + "' id='" + escapeHtml(formList.getName()) + "'>");
            for (int ind = 0; ind < formList.getItems().length; ind++) {
                if (ind != formList.getItemCount())
                    writer.write("<option>" + escapeHtml(formList.getItems()[ind]) + "</option>");
                else
                    writer.write("<option selected='selected'>" + escapeHtml(formList.getItems()[ind]) + "</option>");
            }
            writer.write("</select>");
        } else if (form instanceof IElementFormCheckBox) {
            IElementFormCheckBox formCheck = (IElementFormCheckBox) form;
            writer.write("<input name='" + escapeHtml(formCheck.getName()) + "' type='checkbox' id='" + escapeHtml(formCheck.getName()) + "'");
            if (formCheck.isChecked())
                writer.write(" checked='CHECKED'");
            writer.write("/>");
        }

        return true;
    }

    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int ind = 0; ind < text.length(); ind++) {
            char ch = text.charAt(ind);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch); break;
            }
        }
        return out.toString();
    }

    /**
     * An individual HTML tag.
     */
    protected static class HtmTag {
        /**
         * HTML tag type for bold.
         */
        protected final static int TYPE_BOLD = 1;
        /**
         * HTML tag type for center.
         */
        protected final static int TYPE_CENTER = 2;
        /**
         * HTML tag type for div tag.
         */
        protected final static int TYPE_DIV = 3;
        /**
         * HTML tag type for HEADER tag.
         */
        protected final static int TYPE_HEADER = 4;
        /**
         * HTML tag type for font.
         */
        protected final static int TYPE_FONT = 5;
        /**
         * HTML tag type for italic.
         */
        protected final static int TYPE_ITALIC = 6;
        /**
         * HTML tag type for list item.
         */
        protected final static int TYPE_LIST_ITEM = 7;
        /**
         * HTML tag type for ordered list.
         */
        protected final static int TYPE_ORDERED_LIST = 8;
        /**
         * HTML tag type for paragraph/heading.
         */
        protected final static int TYPE_PARAGRAPH = 9;
        /**
         * HTML tag type for span tag.
         */
        protected final static int TYPE_SPAN = 10;
        /**
         * HTML tag type for strike-through.
         */
        protected final static int TYPE_STRIKE = 11;
        /**
         * HTML tag type for subscript.
         */
        protected final static int TYPE_SUBSCRIPT = 12;
        /**
         * HTML tag type for superscript.
         */
        protected final static int TYPE_SUPERSCRIPT = 13;
        /**
         * HTML tag type for table.
         */
        protected final static int TYPE_TABLE = 14;
        /**
         * HTML tag type for table-cell.
         */
        protected final static int TYPE_CELL = 15;
        /**
         * HTML tag type for table-row.
         */
        protected final static int TYPE_ROW = 16;
        /**
         * HTML tag type for unordered list.
         */
        protected final static int TYPE_UNORDERED_LIST = 17;
        /**
         * HTML tag type for underlining.
         */
        protected final static int TYPE_UNDERLINE = 18;
        /**
         * HTML tag type for a link.
         */
        protected final static int TYPE_LINK = 19;

        int type;
        String startTag;
        String endTag;
        boolean charFormatting;

        HtmTag(int typ, String start, String end, boolean charFormatting) {
            type = typ;
            startTag = start;
            endTag = end;
            this.charFormatting = charFormatting;
        }

        HtmTag(HtmTag src, String start) {
            type = src.type;
            startTag = start;
            endTag = src.endTag;
            charFormatting = src.charFormatting;
        }

        @Override
        public String toString() {
            return startTag + "." + endTag;
        }
    }

    /**
     * Represent one tag on a stack, plus the character formatting in effect when it was opened (for character
     * formatting tags).
     */
    protected class TagChairPair {
        HtmTag tag;
        ElementChar savedChar;

        public TagChairPair(HtmTag tag) {
            this.tag = tag;
            if (tag.charFormatting) {
                savedChar = new ElementChar(currentChar);
                savedChar.setParent(currentChar.getParent());
            } else
                savedChar = null;
        }
    }

    private int shapeDepth = 0;
    private ImageCanvas shapeCanvas;

    private ImageCanvas beginShape(int w, int h) {
        shapeDepth++;
        if (shapeCanvas == null)
            shapeCanvas = new ImageCanvas(w, h);
        return shapeCanvas;
    }

    private void endShape() throws IOException {
        shapeDepth--;
        if (shapeDepth == 0) {
            writer.write(shapeCanvas.toString());
            shapeCanvas = null;
        }
    }

    private String joinImagePath(String htmlPath, String imageFileName) {
        final boolean hasHtmlPath = !StringUtils.isNullOrEmpty(htmlPath);
        return String.format("%s%s%s", hasHtmlPath ? htmlPath : "", hasHtmlPath ? "/" : "", imageFileName);
    }

    @Override
    public void writeShape(ElementShape elem) throws IOException, OutputLimitationException, TinyException {
        beginShape(UnitConverter.emuToTwips(elem.getWidth()), UnitConverter.emuToTwips(elem.getHeight()));
        ShapeDrawer.select(elem, document3.getHeader().getTheme()).draw(shapeCanvas);
    }

    @Override
    public void writeShapeEnd(ElementShapeEnd elem) throws IOException, OutputLimitationException, TinyException {
        endShape();
    }

    @Override
    public void writeGroupShape(ElementGroupShape elem) throws IOException, OutputLimitationException, TinyException {
        beginShape(UnitConverter.emuToTwips(elem.getWidth()), UnitConverter.emuToTwips(elem.getHeight()));
    }

    @Override
    public void writeGroupShapeEnd(ElementGroupShapeEnd elem) throws IOException, OutputLimitationException, TinyException {
        endShape();
    }
}
