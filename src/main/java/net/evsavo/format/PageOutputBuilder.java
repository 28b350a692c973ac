package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.content_control.ElementContentControlPlainText;
import net.evsavo.document.element.drawing.Borders;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementPptxConnectorShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.ShapeProperties;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldUnknown;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ColumnProperties;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.image.ImageRenderer;
import net.evsavo.format.pptx.ElementHandler;
import net.evsavo.util.AssertException;
import net.evsavo.util.UnitConverter;
import net.evsavo.xmlreport.FontMeasurer;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.layout.DocState;
import net.evsavo.xmlreport.layout.TextMeasurer;

/**
 * Processes an iterator for a document display it as a paginated report in a DocumentRenderer.
 * The elements of each page are buffered as render items and painted when the page is complete.
 */
public abstract class PageOutputBuilder extends OutputBuilder {

    /**
     * The log for the class.
     */
    private static Log log = Log.getLogger(PageOutputBuilder.class);
    /**
     * Where this page is going.
     */
    protected DocumentRenderer pageWriter;
    /**
     * The document being laid out into pages.
     */
    protected Document document2;
    protected SortedBlockList pageItems = new SortedBlockList(); // Rendering items
    private ArrayList<Element> lineElements = new ArrayList<Element>();
    /**
     * If anything pending in the current buffer.
     */
    boolean hasPendingText;
    /**
     * True once the headers and footers of the current page have been rendered.
     */
    private boolean pageStarted = false;
    /**
     * If anything is render pending.
     */
    boolean needsFlush;
    /**
     * The last char found in the doc - used when outputting break.
     */
    private ElementChar currentChar;
    /**
     * If any content has been written to this page yet. If not, we can push out empty header/footers.
     */
    public boolean pageEmpty = true;
    /**
     * The X location for the current (pending) character.
     */
    private int currentX = 0;
    /**
     * The Y location for the current (pending) character.
     */
    private int currentY = 0;
    /**
     * The last line start (paragraph or end of line) reached.
     */
    private ElementLine lastLine = null;
    /**
     * The number of line ends since the last paragraph start.
     */
    private int lineCount = 0;
    /**
     * The textbox being written, null if not in a textbox.
     */
    private ElementTextbox currentTextbox;
    /**
     * The current (pending) paragraph pending format (current is pendPara).
     */
    private ElementPara currentPara;
    /**
     * The previous paragraph with format of content.
     */
    private ElementPara lastBorderPara;
    /**
     * The previous paragraph rendered.
     */
    public ElementPara previousPara;
    /**
     * True if content on page after the border para.
     */
    private boolean hasContent;
    /**
     * The section we are working on to build pending lines.
     */
    private ElementSection section;
    /**
     * The section we are going to set as current but haven't yet (it will be set after we flush what's in 'section').
     */
    private ElementSection pendingSection;
    /**
     * The top location of the column (to draw lines).
     */
    private int minTop;
    /**
     * The bottom location of the column (to draw lines).
     */
    private int maxBottom;
    /**
     * The last tab we hit.
     */
    private ElementTab lastTab = null;

    /**
     * A pending bullet line, written after the next line buffer flush.
     */
    private RenderItem.TextRun pendingLineBuffer;
    /**
     * The current mark for which we are collecting data. This is set after the mark is output.
     */
    private ElementMark currentMark;
    /**
     * The left side of any tags (used when currentMark != null).
     */
    private int markLeft;
    /**
     * The top side of any tags (used when currentMark != null).
     */
    private int markTop;
    /**
     * The subList for the bullet item. Non-null if a bullet is currently being written.
     */
    private ParaSubList bulletSubList = null;
    /**
     * The paragraph we are hold a border in (null if no border pending).
     */
    private ElementPara borderPara = null;
    /**
     * The currently active link.
     */
    ElementLink currentLink = null;
    /**
     * The height of the page in twips.
     */
    private int pageHeightTwips = 15840;
    /**
     * Used for writing text in a textbox - rotation of the text block.
     */
    private float rotation = 0;

    /**
     * The number of column breaks we've output since last wrote a line of text.
     */
    private int columnBreakCount = 0;

    /**
     * The object with all the data for the fields.
     */
    private ElementField.FieldData fieldData;
    /**
     * True to output a page break before next set of elements (if not inappropriate). Triggered by PageBreak
     * (and column break base of column count).
     */
    private boolean pendingPageBreak = false;
    /**
     * True if on first sheet (skip page break before if true).
     */
    private boolean firstSheet = true;
    /**
     * The dpi to use for images.
     */
    private int imageDpi = 96;
    /**
     * True if to process PDF headers and footers.
     */
    private boolean includePdfHeaderFooter;

    /**
     * When adding a table, the state of the document needs to be saved and restored (plus offsets of blocks) as if
     * the table had its own completly separate context.
     */
    private class State {

        /**
         * The saved value for this.
         */
        private ElementChar savedChar;
        /**
         * The saved value for this.
         */
        private boolean savedPageEmpty;
        /**
         * The saved value for this.
         */
        private int savedX;
        /**
         * The saved value for this.
         */
        private int savedY;
        /**
         * The saved value for this.
         */
        private ElementPara savedPara;
        /**
         * The saved value for this.
         */
        private ElementPara savedPreviousPara;
        /**
         * The saved value for this.
         */
        private ElementLine savedLine;
        /**
         * The saved value for this.
         */
        private int savedLineCount;
        /**
         * The saved value for this.
         */
        private ElementTab savedTab;
        /**
         * The saved value for this.
         */
        private ParaSubList savedBulletSubList;
        /**
         * The saved value for this.
         */
        private ElementPara savedBorderPara;
        /**
         * True to output a page break before next set of elements (if not inappropriate).
         */
        private boolean savedPendingPageBreak;
        /**
         * The saved column break count.
         */
        private int savedBreakCount;
        /**
         * The saved value for this.
         */
        private boolean savedPageStarted;
        private Stack<ElementCell> savedCellStack;
        private Stack<ElementRow> savedRowStack;
        private Stack<ElementTable> savedTableStack;

        /**
         * Create a copy of the data.
         */
        State() {
            savedChar = currentChar;
            savedPageEmpty = pageEmpty;
            savedPageStarted = pageStarted;
            savedX = currentX;
            savedY = currentY;
            savedPara = currentPara;
            savedPreviousPara = previousPara;
            savedLine = lastLine;
            savedLineCount = lineCount;
            savedTab = lastTab;
            savedBulletSubList = bulletSubList;
            savedBorderPara = borderPara;
            savedPendingPageBreak = pendingPageBreak;
            savedBreakCount = columnBreakCount;
            // The stacks are saved by reference. resetState assigns new stacks instead of clearing
            // them, so the saved ones stay intact.
            savedCellStack = cellStack;
            savedRowStack = rowStack;
            savedTableStack = tableStack;
        }

        /**
         * Restore this class's data to the saved figures (part of popTablePositions).
         */
        void restore() {
            currentChar = savedChar;
            pageEmpty = savedPageEmpty;
            pageStarted = savedPageStarted;
            currentX = savedX;
            currentY = savedY;
            // A null saved paragraph does not overwrite the current one. A paragraph found inside
            // the nested content remains available when nothing was set before.
            if (savedPara != null)
                currentPara = savedPara;
            if (savedPreviousPara != null)
                previousPara = savedPreviousPara;
            lastLine = savedLine;
            lineCount = savedLineCount;
            lastTab = savedTab;
            bulletSubList = savedBulletSubList;
            borderPara = savedBorderPara;
            pendingPageBreak = savedPendingPageBreak;
            columnBreakCount = savedBreakCount;
            rowStack = savedRowStack;
            cellStack = savedCellStack;
            tableStack = savedTableStack;
        }
    }

    /**
     * Each push saves a State. pops must match pushes, so that the headers, footers, textboxes and
     * tables rendered in between leave the main flow's position untouched.
     */
    private LinkedList<State> stateStack = new LinkedList<State>();

    /**
     * <p>pushTablePositions.</p>
     */
    @Override
    protected void pushTablePositions() {
        // The base class saves its table data first. This class's fields are then saved and reset,
        // so the nested content starts with empty line, border and table stacks.
        super.pushTablePositions();
        stateStack.add(new State());
        resetState();
    }

    /**
     * <p>popTablePositions.</p>
     */
    @Override
    protected void popTablePositions() {
        // The base class is popped first, then this class's fields are restored in reverse order
        // of the push.
        super.popTablePositions();
        State state = stateStack.removeLast();
        state.restore();
    }

    /**
     * <p>resetState.</p>
     */
    protected void resetState() {
        // A fresh default character gives nested content neutral formatting. It does not inherit
        // from the surrounding text.
        currentChar = new ElementChar();
        pageEmpty = true;
        pageStarted = false;
        currentX = 0;
        currentY = 0;
        currentPara = null;
        lineCount = 0;
        lastLine = null;
        lastTab = null;
        bulletSubList = null;
        borderPara = null;
        pendingPageBreak = false;
        columnBreakCount = 0;
        // New stack instances are needed here. Clearing them would empty the stacks held by a
        // saved State.
        cellStack = new Stack<ElementCell>();
        rowStack = new Stack<ElementRow>();
        tableStack = new Stack<ElementTable>();
    }

    /**
     * The next element in the document.
     *
     * @param elem The element just read.
     * @throws java.io.IOException If a problem writing the output file.
     */
    @Override
    public void writeElement(Element elem) throws IOException,
            OutputLimitationException, TinyException {
        super.writeElement(elem);

        // The type codes listed here do not count as page content for paragraph-border grouping.
        switch (elem.getType()) {
            case Element.TYPE_CHAR:
            case Element.TYPE_EOLN:
            case Element.TYPE_FIELD:
            case Element.TYPE_PARA:
            case Element.TYPE_TAB:
            case Element.TYPE_TEXT:
            case Element.TYPE_LINK:
            case Element.TYPE_LINK_END:
            case Element.TYPE_MARK:
            case Element.TYPE_MARK_END:
            case Element.TYPE_FIELD_END:
            case Element.TYPE_CONTENT_CONTROL:
            case Element.TYPE_CONTENT_CONTROL_END:
            case Element.TYPE_CONTENT_CONTROL_TAG:
            case Element.TYPE_PARA_END:
            case Element.TYPE_ALTERNATE_CONTENT:
            case Element.TYPE_ALTERNATE_CONTENT_END:
            case Element.TYPE_CHOICE:
            case Element.TYPE_CHOICE_END:
            case Element.TYPE_FALLBACK:
            case Element.TYPE_FALLBACK_END:
            case Element.TYPE_SYMBOL:
                break;

            // These block types count as content only when they are not empty.
            case Element.TYPE_PICT:
            case Element.TYPE_CHART:
            case Element.TYPE_CHART_NATIVE:
            case Element.TYPE_SHAPE:
                ElementBlock block = (ElementBlock) elem;
                if (!block.isEmptyBlock())
                    hasContent = true;
                break;

            // Every other element type counts as content between bordered paragraphs. This forces
            // the next bordered paragraph to start a new border group.
            default:
                hasContent = true;
                break;
        }
    }

    /**
     * <p>endElement.</p>
     *
     * @param elem a {@link net.evsavo.document.element.Element} object.
     */
    @Override
    public void endElement(Element elem) {
        super.endElement(elem);
        switch (elem.getType()) {
            case Element.TYPE_PARA:
                // Ending an element of this type clears the content flag, so the following
                // bordered paragraph can join the current group.
                hasContent = false;
                break;
        }
        // previousElement is kept so flushPdfs can tell whether the document ended on an imported
        // PDF.
        previousElement = elem;
    }

    private static class TableLevel {

        RgbColor background = null;
        RectangleInt cellRect = null;
    }

    protected void drawTable(ElementTable table) {
        if (table.getRowCount() == 0)
            return;
        RenderItem.TableBorders poTable = new RenderItem.TableBorders(document2.getHeader().getTheme(), table);
        pageItems.add(currentTextbox, poTable, isInHeaderOrFooter());
    }

    protected void flushParaBorders() throws IOException {
        // Both ends of the group must be known. The range drawn runs from borderPara through
        // currentPara.
        if (borderPara == null || currentPara == null)
            return;

        if (!borderPara.getParaProps().getBorderProperty().hasNoBorders()) {
            RenderItem.ParaBorder poParas = new RenderItem.ParaBorder(document2.getHeader().getTheme(), borderPara, currentPara);
            pageItems.add(currentTextbox, poParas, isInHeaderOrFooter());
        }

        if (!borderPara.getParaProps().getBackground().isEmpty()) {
            RenderItem.ParaShading poParas = new RenderItem.ParaShading(document2.getHeader().getTheme(), borderPara, currentPara);
            pageItems.add(currentTextbox, poParas, isInHeaderOrFooter());
        }

        // Clearing borderPara closes the group, so a second call draws nothing.
        borderPara = null;
    }

    /**
     * <p>Constructor for PageOutputBuilder.</p>
     *
     * @param rtfDoc     a {@link net.evsavo.document.Document} object.
     * @param process    a {@link net.evsavo.xmlreport.ProcessReport} object.
     * @param pageWriter a {@link net.evsavo.format.DocumentRenderer} object.
     * @throws java.io.IOException                 if any.
     * @throws net.evsavo.env.OutputLimitationException if any.
     * @throws net.evsavo.env.xml.TinyException         if any.
     * @throws net.evsavo.format.TemplateParseException if any.
     */
    public PageOutputBuilder(Document rtfDoc, ProcessReport process, DocumentRenderer pageWriter)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        super(process, rtfDoc);

        imageDpi = process.getProperties().getInt("default.image.dpi");
        writeFieldsAsFields = process.getProperties().getBoolean("report.write-fields-as-fields");
        includePdfHeaderFooter = process.getProperties().getBoolean("pdf.includeHeaderFooterOnPdfImport");
        cellPageMap = new HashMap<ElementCell, Integer>();
        document2 = rtfDoc;
        section = rtfDoc.getHeader().getSection();
        currentMark = null;
        resetState();
        initLayout();
        fieldData = new ElementField.FieldData(document2.getHeader());
        hasPendingText = false;
        needsFlush = false;
        this.pageWriter = pageWriter;
        this.pageWriter.startPage(this);
        // The page height comes from the renderer's starting y after the first page starts. Every
        // later page re-reads it.
        pageHeightTwips = this.pageWriter.getCurrentY();
        // Image output does not draw section borders on the first page.
        if (!(pageWriter instanceof ImageRenderer)) {
            writeDocumentInfo();
        }
        // These sentinels mean no paragraph seen. drawColumnLines skips drawing while they remain.
        minTop = Integer.MAX_VALUE;
        maxBottom = Integer.MIN_VALUE;

        if (process instanceof ProcessPdf) {
            pdfUA = ((ProcessPdf) process).isPdfUA();
            // PDF/UA keeps render items in document order rather than sorted, so the tag order
            // follows reading order.
            pageItems.unsorted = pdfUA;
        }

        // Hyphenation applies only to page-based reports. It is on when the property is "on", or
        // when it is "template" and the document turns on auto hyphenation.
        boolean hyphenateBreaks = process.isPageBasedReport() && (process.getProperties().getString("report.hyphenate").equals("on") ||
                process.getProperties().getString("report.hyphenate").equals("template") &&
                        document2.getHeader().getHyphenateProp().isSet());

        lineBreaker = new FontMeasurer(hyphenateBreaks ? 1 : 0, process.getProperties());
        lineBreaker.setEmbedFontMap(document2.getHeader().baseFonts);
        layoutContext = new DocState(process, document2.getHeader(), lineBreaker, hyphenateBreaks);
    }

    private void initLayout() {

    }

    /**
     * <p>Getter for the field <code>section</code>.</p>
     *
     * @return a {@link net.evsavo.document.element.ElementSection} object.
     */
    public ElementSection getSection() {
        return section;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isPaginated() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeSection(ElementSection elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        drawColumnLines();

        int numPgBrks = elem.getPageBreakOutput();

        // The new section takes effect only at the next page or column, so the text still pending
        // keeps the old margins.
        pendingSection = elem; // at new column or new page, this will become the section (i.e. our margins)
        fieldData.enterSection(elem, -1);
        if (numPgBrks > 0)
            insertPageBreaks(numPgBrks);
        if (elem.getBackground() != null && elem.getBackground().getPictureIndex() != null)
            pageWriter.startSection(imageDpi, elem);

        // Markup without text is dropped rather than written under the new section.
        if (!hasPendingText)
            lineElements.clear();

        // Remaining buffered text is written with the current section before the section changes.
        if (lineElements.size() > 0) {
            RenderItem.TextRun poLineBuffer = new RenderItem.TextRun(lineElements, section, currentMark, getClipRect(), currentPara, lastLine, currentChar, 3, rotation, getCurrentCell(), getCurrentRow(), getCurrentTable(), inHeader, inFooter);
            pageItems.add(currentTextbox, poLineBuffer, isInHeaderOrFooter());
            lineElements.clear();
            hasPendingText = false;
        }
        // A pending bullet is discarded once its text has been flushed.
        if (!hasPendingText)
            pendingLineBuffer = null;

        // Column-break counting and the separator-line range restart with each section.
        columnBreakCount = 0;
        minTop = Integer.MAX_VALUE;
        maxBottom = Integer.MIN_VALUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptElement(Element elem) throws IOException, OutputLimitationException
            , TinyException, TemplateParseException {
        // Inside a field whose result is hidden, everything is skipped except field ends. Nested
        // fields are still pushed so that their ends pop the stack in matching pairs.
        if (inHiddenField() && !(elem instanceof ElementFieldEnd)) {
            if (elem instanceof ElementField)
                fieldStack.push((ElementField) elem);
            return false;
        }

        // While a content control or form field is drawn as a form, its children are skipped until
        // the matching end element.
        if (contentControlDepth > 0 && !(elem instanceof ElementContentControlEnd))
            return false;

        if (formFieldDepth > 0 && !(elem instanceof ElementFieldEnd))
            return false;

        // A deferred page break takes effect just before the next element that is not a PDF and
        // not a pseudo end. This stops a trailing break from producing a blank page.
        if (pendingPageBreak && !(elem instanceof ElementPdf) && !(elem instanceof ElementPsuedoEnd)) {
            // page break before this
            pendingPageBreak = false;
            startNewPage(false, true, false);
        }

        // Elements are accepted only when they are not inside a hidden table row, nor in a header or
        // footer the main story passes: those are drawn on each page by renderHeadersFooters; nor in
        // the footnotes the document passes first: the layout places their copies on the pages.
        return !getIterator().isInvisible() && getIterator().getStoryMode() == DocIterator.STORY_MAIN;
    }

    /**
     * <p>resetCellLayout.</p>
     */
    private void resetCellLayout() {
    }

    /**
     * If current char is any markup not already in the list (nearly all of the time), add it to the list.
     */
    private void addCurrentChar() {
        // Only one character-properties element is kept per buffered line, so repeated calls add
        // nothing.
        if (lineElements.size() == 0 || !containsChar(lineElements))
            lineElements.add(currentChar);
    }

    /**
     * Returns true if a char is in the passed list.
     *
     * @param elems The elements to search.
     * @return True if a char is in the passed list.
     */
    private boolean containsChar(ArrayList<Element> elems) {
        for (Element next : elems) {
            if (next instanceof ElementChar)
                return true;
        }
        return false;
    }

    /**
     * Render any pending page.
     *
     * @throws java.io.IOException                 If a problem writing the output file.
     * @throws net.evsavo.env.OutputLimitationException If a problem writing the output file.
     * @throws net.evsavo.env.xml.TinyException         If a problem writing the output file.
     * @throws net.evsavo.format.TemplateParseException If a problem writing the output file.
     * @throws net.evsavo.env.InvalidImportException    If a problem creating the output document.
     */
    protected void renderPendingPage()
            throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        renderHeadersFooters(false);
    }

    /**
     * Renders the headers and footers for the current page.
     *
     * @param forceProcessing True to force header/footer processing even if top/inside a header/footer.
     * @throws java.io.IOException                 If a problem writing the output file.
     * @throws net.evsavo.env.OutputLimitationException If a problem writing the output file.
     * @throws net.evsavo.env.xml.TinyException         If a problem writing the output file.
     * @throws net.evsavo.format.TemplateParseException If a problem writing the output file.
     * @throws net.evsavo.env.InvalidImportException    If a problem creating the output document.
     */
    protected void renderHeadersFooters(boolean forceProcessing) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        // Headers and footers are rendered once per page and never from inside a header, footer or
        // textbox, unless the caller forces it, as happens for imported PDF pages.
        if (!forceProcessing && (isInHeaderOrFooter() || pageStarted || currentTextbox != null)) // already rendered page
            return;
        // This is set before rendering, so header/footer content that reaches this method again
        // returns at once.
        pageStarted = true;

        // When this render-extent bit is set, only pending text is flushed and no headers or
        // footers are drawn.
        if ((options.getRenderExtent() & 2) != 0) {
            flushLines(3);
            return;
        }

        // A fresh page, or field data with nothing pending, is treated as a first page when
        // choosing which header/footer variant applies.
        boolean treatAsFirstPage = fieldData.isNewPage() || !fieldData.isPending();
        int hdr = section.resolvePageType(fieldData.getIndex(), true, treatAsFirstPage);
        int ftr = section.resolvePageType(fieldData.getIndex(), false, treatAsFirstPage);

        // Pending body text must go into the page items before the header moves the line state.
        flushLines(3); // finish any pending actions

        inHeader = true;
        PageHeader header = section.getHeader(hdr);
        if (header != null && header.hasBody()) {
            // The header is laid out in its own saved context, so its paragraphs, tables and
            // positions do not disturb the body text that follows.
            pushTablePositions(); // we allow page layouts independent of where the table was written in the input doc
            currentChar = new ElementChar();
            OutputBuilderRenderer od = new OutputBuilderRenderer(header.getBody(), this, section);
            od.renderAll(true);
            // Open paragraph borders and text inside the header are flushed before the main state
            // is restored. Otherwise they would be drawn with body coordinates.
            flushParaBorders();
            flushLines(3);
            popTablePositions(); // return to main page positions

            // Only non-default header variants are recorded in renderedHeaders.
            if (hdr != 0)
                renderedHeaders.add(header);
        }

        inHeader = false;
        inFooter = true;
        header = section.getHeader(ftr);
        renderHeaderFooter(header, ftr, 4);
        // Elements left in the line buffer by the footer are discarded so they do not leak into
        // the body's next line.
        lineElements.clear();
        inFooter = false;
    }

    private void renderHeaderFooter(PageHeader item, int itemType, int handledType) throws TemplateParseException, OutputLimitationException, InvalidImportException, IOException {

        if (item != null && item.hasBody()) {
            pushTablePositions(); // we allow page layouts independent of where the table was written in the input doc
            currentChar = new ElementChar();
            OutputBuilderRenderer od = new OutputBuilderRenderer(item.getBody(), this, section);
            od.renderAll(true);
            flushParaBorders();
            flushLines(3);
            popTablePositions(); // return to main page positions

            // Items whose type differs from handledType are recorded as rendered.
            if (itemType != handledType)
                renderedHeaders.add(item);
        }
    }

    /**
     * <p>writeTable.</p>
     *
     * @param elem a {@link net.evsavo.document.element.table.ElementTable} object.
     * @throws java.io.IOException if any.
     */
    @Override
    public void writeTable(ElementTable elem) throws IOException {
        // Text before a table must be flushed so that it does not join the first cell's line.
        flushLines(3);
        // The table is pushed even when empty, because writeTableEnd always pops.
        tableStack.push(elem);
        if (elem.getRowCount() == 0)
            return;
        // Table rows mark the field data pending, which affects the first-page choice of
        // header/footer.
        fieldData.setPending(true);
        setData(new TableLevel());
    }

    /**
     * <p>writeTableEnd.</p>
     *
     * @param elem a {@link net.evsavo.document.element.table.ElementTableEnd} object.
     * @throws java.io.IOException if any.
     */
    @Override
    public void writeTableEnd(ElementTableEnd elem) throws IOException {
        // The pop happens before the empty-table return, matching the unconditional push.
        tableStack.pop();
        if (elem.getTable().getRowCount() == 0)
            return;
        AssertException._assert(lineElements.size() == 0);
        AssertException._assert(getData() != null);

        drawTable(elem.getTable());
    }

    /**
     * <p>writeRow.</p>
     *
     * @param elem a {@link net.evsavo.document.element.table.ElementRow} object.
     * @throws java.io.IOException if any.
     */
    @Override
    public void writeRow(ElementRow elem) throws IOException {
        rowStack.push(elem);
        // Hidden rows are still pushed so that writeRowEnd's pop stays balanced.
        if (elem.isHidden())
            return;
        AssertException._assert(lineElements.size() == 0);
        if (elem.getCellCount() == 0)
            return;
        fieldData.setPending(true);
        AssertException._assert(getData() != null);
        ((TableLevel) getData()).background = null;
    }

    /**
     * <p>writeRowEnd.</p>
     *
     * @param elem a {@link net.evsavo.document.element.table.ElementRowEnd} object.
     * @throws java.io.IOException                 if any.
     * @throws net.evsavo.env.OutputLimitationException if any.
     */
    @Override
    public void writeRowEnd(ElementRowEnd elem) throws IOException, OutputLimitationException {
        // A row's text is flushed before the row is popped, while the row is still reported as
        // current for the TextRun.
        flushLines(3);
        rowStack.pop();
    }

    /**
     * <p>writeCell.</p>
     *
     * @param elem a {@link net.evsavo.document.element.table.ElementCell} object.
     * @throws java.io.IOException if any.
     */
    @Override
    public void writeCell(ElementCell elem) throws IOException {
        cellStack.push(elem);

        // Cells in hidden rows are pushed for balance but draw nothing.
        ElementRow cellRow = (ElementRow) elem.getParent();
        if (cellRow.isHidden())
            return;

        ((TableLevel) getData()).cellRect = elem.getCrop();

        drawCellBackground(elem);

        resetCellLayout();
        fieldData.setPending(true);
        // This records the page where a vertically merged group first appears. Only the first cell
        // of the group sets it.
        if (elem.getVertMergeParent() != null && cellPageMap.get(elem.getVertMergeParent()) == null)
            cellPageMap.put(elem.getVertMergeParent(), pageNumber);

        if (hasTables()) {
            // Cell text direction is stored as clockwise degrees and converted to the renderer's
            // rotation. For example, 90 becomes 270 and 0 stays 0; the modulo keeps 0 from
            // becoming 360.
            rotation = (360 - getCell().getProps().resolveTextDirection()
                    .getAngle()) % 360;
        }
    }

    /**
     * A clipped textbox takes priority. Inside a table the current cell's crop is used. Outside
     * both there is no clip.
     */
    private RectangleInt getClipRect() {
        if (currentTextbox != null && currentTextbox.isTextPastEnd())
            return new RectangleInt(currentTextbox.getPosX(), currentTextbox.getPosY(), currentTextbox.getWidth(), currentTextbox.getHeight());
        if (getTableDepth() == 0)
            return null;
        Object tl = getData();
        if (!(tl instanceof TableLevel))
            return null;
        return ((TableLevel) tl).cellRect;
    }

    private void drawCellBackground(ElementCell elem) {
        // In a vertical merge, the top cell draws the shading for the whole merge, so the lower
        // cells skip it.
        if (elem.getVertMergeParent() != null)
            return; // let top-most cell of this shading render it

        ((TableLevel) getData()).background = null;
        if (elem.getProps().getBackground().isEmpty())
            return;

        RenderItem.CellShading cellBackground = new RenderItem.CellShading(document2.getHeader().getTheme(), getTable(), getRowIndex(), getCellIndex());
        pageItems.add(currentTextbox, cellBackground, isInHeaderOrFooter());
        ElementChar firstChar = Element.getFirstChar(elem);
        ((TableLevel) getData()).background = elem.getProps().getBackground().resolve(elem.findDocHeader().getTheme(), firstChar);
    }

    /**
     * <p>writeCellEnd.</p>
     *
     * @param elem a {@link net.evsavo.document.element.table.ElementCellEnd} object.
     * @throws java.io.IOException if any.
     */
    @Override
    public void writeCellEnd(ElementCellEnd elem) throws IOException {
        // The cell's text is flushed with the cell flag while the clip rectangle and the cell
        // stack still describe this cell.
        flushLineBuffer(3, true);
        ((TableLevel) getData()).cellRect = null;
        rotation = 0;
        cellStack.pop();
    }

    /**
     * <p>writeChar.</p>
     *
     * @param elem a {@link net.evsavo.document.element.ElementChar} object.
     * @throws java.io.IOException if any.
     */
    @Override
    public void writeChar(ElementChar elem) throws IOException {
        ListIterator<Element> li = lineElements.listIterator(lineElements.size());
        Element element;
        while (li.hasPrevious()) {
            element = li.previous();
            if (!(element instanceof ElementChar))
                continue;
            ElementChar ec = (ElementChar) element;
        }
        lineElements.add(elem);
        currentChar = elem;
    }

    /**
     * <p>writeEoln.</p>
     *
     * @param elem a {@link net.evsavo.document.element.ElementEoln} object.
     * @throws java.io.IOException if any.
     */
    @Override
    public void writeEoln(ElementEoln elem) throws IOException {
        // This break type flushes with mode 5. Every other line end uses mode 2.
        if (elem.getBreakType() == 1)
            flushLines(5);
        else
            flushLines(2);
        // The line end becomes the reference line for later layout. lineCount counts lines since
        // the paragraph start.
        lastLine = elem;
        lineCount++;
    }

    /**
     * <p>writePara.</p>
     *
     * @param elem a {@link net.evsavo.document.element.ElementPara} object.
     * @param nextChar a {@link net.evsavo.document.element.ElementChar} object.
     * @throws java.io.IOException                 if any.
     * @throws net.evsavo.env.OutputLimitationException if any.
     */
    @Override
    public void writePara(ElementPara elem, ElementChar nextChar) throws IOException, OutputLimitationException {
        // Tracking is filled in from the previous paragraph only when this page has none yet.
        initParaTracking(previousPara);

        updateParaBorders(elem);

        // Borders are settled before the text is flushed, and the text is flushed before
        // currentPara changes. Pending text therefore belongs to the previous paragraph.
        flushLines(3);
        previousPara = elem;
        currentPara = elem;
        lastLine = elem;
        lineCount = 0;

        // Each paragraph widens the vertical range that column separator lines will cover.
        minTop = Math.min(minTop, elem.getRect().y);
        maxBottom = Math.max(maxBottom, elem.getRect().getBottom());

        // A bullet is drawn only on the first paragraph of a list item that has a bullet and some
        // real content.
        if (elem.getParaProps().hasListIndex() && elem.getBullet() != null && elem.getPrevious() == null && !elem.hasOnlyMarkers()) {//bullet
            drawBullet(elem, nextChar);
        }
    }

    /**
     * When a para ends, renders any pending page and marks the field data pending if the paragraph has content.
     *
     * @param elem a {@link net.evsavo.document.element.ElementParaEnd} object.
     * @throws net.evsavo.env.OutputLimitationException if any.
     * @throws java.io.IOException                 if any.
     * @throws net.evsavo.format.TemplateParseException if any.
     * @throws net.evsavo.env.InvalidImportException    if any.
     */
    @Override
    public void writeParaEnd(ElementParaEnd elem)
            throws OutputLimitationException, TemplateParseException, InvalidImportException, IOException {
        renderPendingPage();
        if (!elem.getPara().isEmptyOrChar())
            fieldData.setPending(true);
    }

    private void initParaTracking(ElementPara prePara) {

        // initialize this section if this is the first para to hit this page
        if (currentPara == null)
            currentPara = prePara;
        if (lastLine == null)
            lastLine = prePara;
    }

    private void drawBullet(ElementPara elem, ElementChar nextChar) throws OutputLimitationException, IOException {
        bulletSubList = elem.getParaProps().getParaSubList();
        ElementChar bulletChar = elem.getParaProps().getBulletChar();
        // A label with no font of its own (an HTML list's) is drawn in the font of its paragraph's first run, unless layout
        // gave it a glyph fallback font (ReportLayout.applyFontSubstitution).
        if ((bulletChar.getFont() == null) && (nextChar != null) && bulletChar.getFontName().equals(bulletChar.getCharsetFontName())) {
            bulletChar = new ElementChar(bulletChar.getPropParent(), bulletChar);
            bulletChar.setFontNameOverride(nextChar.getFontName());
        }
        bulletChar.ltr = !elem.getParaProps().isRtl();

        // The bullet sits at the paragraph top plus spacing before, unless the first real text
        // element gives a y position. Markup, absolute positions and alternate content are skipped
        // over.
        int y = elem.getRect().y + elem.getParaProps().getSpacing().getBefore().intValue();
        for (Iterator iterator = elem.getListBody().iterator(); iterator.hasNext(); ) {
            Element elemOn = (Element) iterator.next();
            if (elemOn instanceof ElementChar)
                continue; // skip any character markup

            if (elemOn instanceof ElementAbsPosition || elemOn instanceof ElementAlternateContent)
                continue;

            if (elemOn instanceof ElementText)
                y = ((ElementText) elemOn).getPosY();
            break;
        }

        ElementText bulletText = new ElementText(elem.getBullet());
        bulletText.setPosX(elem.getXPos());
        bulletText.setPosY(y);
        bulletText.setWidth(pageWriter.measureText(bulletChar, elem.getBullet()));
        ArrayList<Element> bulletElements = new ArrayList<Element>();
        bulletElements.add(bulletChar);
        bulletElements.add(bulletText);
        // The bullet is held as pending and added after the next line flush, so it comes after its
        // paragraph's first text in the page items.
        pendingLineBuffer = new RenderItem.TextRun(bulletElements, section, currentMark, getClipRect(), elem, lastLine, bulletChar, 1, rotation, getCurrentCell(), getCurrentRow(), getCurrentTable(), inHeader, inFooter);

        bulletSubList = null;
    }

    private void flushLines(int mode) throws IOException {
        flushLineBuffer(mode, false);
    }

    private void flushLineBuffer(int mode, boolean cellEnd) throws IOException {
        // Text is written only when something is pending. For PDF/UA an empty cell still produces
        // a TextRun so that the cell exists in the tagged structure.
        if (hasPendingText || (cellEnd && pdfUA)) { // for pdfUA, an empty cell is still written
            RenderItem.TextRun poLineBuffer = new RenderItem.TextRun(lineElements, section, currentMark, getClipRect(), previousPara, lastLine, currentChar, mode, rotation, getCurrentCell(), getCurrentRow(), getCurrentTable(), inHeader, inFooter);
            pageItems.add(currentTextbox, poLineBuffer, isInHeaderOrFooter());
            hasPendingText = false;
        }
        // The line buffer is cleared even when nothing was pending. Leftover markup, tabs and
        // links are discarded.
        lineElements.clear();
        // Any pending bullet is added after the line's text.
        if (pendingLineBuffer != null)
            flushPendingLine();
    }

    private void flushPendingLine() throws IOException {
        pageItems.add(currentTextbox, pendingLineBuffer, isInHeaderOrFooter());
        pendingLineBuffer = null;
    }

    /**
     * Paragraph borders and shading are batched. Consecutive paragraphs with the same borders and
     * background and no content between them share one border drawing, which runs from borderPara
     * to currentPara.
     */
    private void updateParaBorders(ElementPara elem) throws IOException {

        // The same paragraph may be reported more than once, for example after a page split, and
        // is handled only once.
        if (elem == lastBorderPara)
            return; // already processed
        lastBorderPara = elem;

        // Shading counts only for paragraphs with real content. Borders count even on empty
        // paragraphs.
        boolean hasBB = (!elem.isEmptyOrChar() && !elem.getParaProps().getBackground().isEmpty()) || !elem.getParaProps().getBorderProperty().hasNoBorders();
        if (borderPara == null && hasBB)
            borderPara = elem; // something with a border, we need to consider for borders
        else if (borderPara != null && !hasBB)
            flushParaBorders(); // this does not (no border to draw), so need to draw the last one
        else if (borderPara != null && hasBB && (hasContent ||
                !elem.hasSameBorders(borderPara) || !elem.hasSameBackground(borderPara))) {
            // content in between or formatting changes, so flush the last one and start new
            flushParaBorders();
            borderPara = elem;
        }
    }

    Border columnBorder = Border.create(1, 4, ColorProperty.whiteColor);

    private void drawColumnLines() {

        // The pending section's column settings are used when it exists, because it governs the
        // columns now being closed.
        ElementSection section = pendingSection != null ? pendingSection : this.section;

        // Lines are drawn only when separators are turned on, there is more than one column, and
        // at least one paragraph has widened minTop/maxBottom from their sentinel values.
        if (!section.getColumns().isSeparator() ||
                section.getColumns().getColumnCount() <= 1 || minTop == Integer.MAX_VALUE || maxBottom == Integer.MIN_VALUE)
            return;

        // Draw the lines only if there was more than one column and at least one line of text was drawn.
        // minTop and maxBottom hold the vertical range of the text in the columns.

        ColumnProperties colProps = section.getColumns();

        // This starts half a gap to the left of the left margin, so each step lands in the middle
        // of a column gap. For example, with a 1440 margin, 720 spacing and a 4320 first column,
        // the first line is at 1080 + 4320 + 720 = 6120. That is 360 past the end of the column.
        int x = section.getMarginLeft() - colProps.getSpacing().intValue() / 2;
        // A line is drawn only between columns, so n columns give n-1 lines.
        for (int i = 0; i < colProps.getColumnCount() - 1; ++i) {
            ColumnProperties.Column col = colProps.getColumn(i);
            x += col.getWidth() + colProps.getSpacing().intValue();

            RenderItem.LineDrawing lineSegment = new RenderItem.LineDrawing(document2.getHeader().getTheme(), columnBorder, new PointInt(x, minTop), new PointInt(x, maxBottom));
            pageItems.add(currentTextbox, lineSegment, isInHeaderOrFooter());
        }
    }

    private Stack<ElementField> fieldStack = new Stack<ElementField>();
    private int contentControlDepth = 0;
    private int formFieldDepth = 0;
    private boolean writeFieldsAsFields = true;
    private List<PageHeader> renderedHeaders = new ArrayList<PageHeader>();

    /**
     * The next field in the document.
     *
     * @param field The element just read.
     */
    @Override
    public void writeField(ElementField field) throws IOException, OutputLimitationException {

        // Every field is pushed here, and writeFieldEnd pops one per end.
        fieldStack.push(field);

        // if doing fields as fields and it's a field we understand (including nested fields)
        if (writeFieldsAsFields && pageWriter.hasContent() && field instanceof IElementForm) {
            flushLines(0);
            IElementForm form = (IElementForm) field;
            field.updateField(fieldData, currentChar, document2);
            // A form that was drawn hides its children until the matching end, tracked by
            // formFieldDepth.
            if (drawForm(form)) {
                formFieldDepth++;
                return;
            }
        }

        // if not recording unknown fields
        if (!field.isUnknownField())
            return;

        // The field's line width is measured before and after its value is recalculated. A
        // difference means the field's result changed size, so neighbouring positioned elements on
        // the line must be shifted.
        int beforeWidth = field.getBounds(lastLine).width;
        // When the section has a previous element, the update runs up to the section. Otherwise it
        // runs up to the field itself.
        Element endElem = section.getPrev() != null ? section : field;
        field.updateFieldUntil(fieldData, currentChar, document2, endElem);
        int afterWidth = field.getBounds(lastLine).width;

        // Equal widths mean the recalculated value takes the same space, so nothing on the line
        // needs to move.
        if (beforeWidth == afterWidth)
            return; // field is on same line

        if (!(field.getParent() instanceof ElementPara))
            return;

        ElementPara parent = (ElementPara) field.getParent();

        int align = parent.getParaProps().getAlignment().getValue();
        ElementTab startTab = null;
        // see if the field is logically to the right or left/center justified
        // left of this field?
        DocIterator di = new DocIterator(parent.getListBody());
        while (di.hasNext()) {
            Element elemOn = di.advance();
            if (elemOn.getReferenceId() == field.getReferenceId())
                break;

            if (!(elemOn instanceof ElementTab))
                continue;

            startTab = (ElementTab) elemOn;
            align = startTab.getAttributes().getAlignment();
        }

        int leftAjust, rightAdjust;
        // Splits the width change of a recalculated field between the text before it and the text
        // after it, based on alignment. For example, if the field grew by 300 twips, right
        // alignment moves the earlier text 300 left and nothing right. Center moves 150 left and
        // 150 right. Left alignment, and any other value, moves only the following text 300 right.
        int adjust = afterWidth - beforeWidth;
        switch (align) {
            case 'r':
                leftAjust = adjust;
                rightAdjust = 0;
                break;

            case 'c':
                leftAjust = adjust / 2;
                rightAdjust = adjust / 2;
                break;

            case 'l':
                leftAjust = 0;
                rightAdjust = adjust;
                break;

            default:
                leftAjust = 0;
                rightAdjust = adjust;
                break;
        }

        // from where we are (or start of para) until next tab, adjust
        int mode = startTab == null ? 1 : 0; // 0 = before, 1 = in, 2 = after, 3 = done (i.e. reached field end)
        di = new DocIterator(parent.getListBody());
        while (di.hasNext()) {
            Element elemOn = di.advance();

            // Before the starting tab nothing is shifted. The walk only watches for the tab's
            // reference id.
            if (mode == 0) {
                if (elemOn.getReferenceId() == startTab.getReferenceId())
                    mode = 1;
                continue;
            }

            // A following tab starts a new tab stop, and positions beyond it are not affected by
            // this field.
            if (elemOn instanceof ElementTab)
                break;

            if (mode == 1 && elemOn.getReferenceId() == field.getReferenceId()) {
                mode = 2;
                continue;
            }

            // Only the end element that belongs to this same field (matched by reference id)
            // closes it. Nested field ends are ignored.
            if (mode == 2 && elemOn instanceof ElementFieldEnd && ((ElementFieldEnd) elemOn).getField().getReferenceId() == field.getReferenceId()) {
                mode = 3;
                continue;
            }

            if (!(elemOn instanceof ElementPosition))
                continue;
            ElementPosition position = (ElementPosition) elemOn;

            // Positions from the start of the run through the field's own content take the left
            // shift. Positions after the field end take the right shift.
            if (mode == 1 || mode == 2) // in field itself or after, then move left side
                position.setPosX(position.getPosX() - leftAjust);
            else // move right side
                position.setPosX(position.getPosX() + rightAdjust);
        }
    }

    /**
     * The end of the current field in the document.
     *
     * @param elem The element just read.
     */
    @Override
    public void writeFieldEnd(ElementFieldEnd elem) throws IOException, OutputLimitationException {
        // The size guard keeps an unmatched end from failing on an empty stack.
        if (fieldStack.size() > 0)
            fieldStack.pop();

        if (!writeFieldsAsFields || !pageWriter.hasContent())
            return;

        if (!(elem.getField() instanceof IElementForm))
            return;

        // The depth is only reduced for form ends, under the same conditions under which it was
        // increased.
        if (formFieldDepth > 0) {
            formFieldDepth--;
        }
    }

    private boolean inHiddenField() {
        for (ElementField fieldOn : fieldStack) {
            if (!fieldOn.isUnknownField())
                return true;
        }
        return false;
    }

    /**
     * The next content control in the document.
     *
     * @param elem The element just read.
     */
    @Override
    public void writeContentControl(ElementContentControl elem) throws IOException, OutputLimitationException {
        flushLines(0);

        if (writeFieldsAsFields && pageWriter.hasContent() && elem instanceof IElementForm) {
            elem.applyChar(currentChar);
            if (drawForm((IElementForm) elem))
                contentControlDepth++;
        }
    }

    /**
     * The end of the current content control in the document.
     *
     * @param elem The element just read.
     */
    @Override
    public void writeContentControlEnd(ElementContentControlEnd elem) throws IOException, OutputLimitationException {

        if (!writeFieldsAsFields) // not doing fields as Drawing Objects
            return;

        if (!pageWriter.hasContent())
            return;

        if (!(elem.getControl() instanceof IElementForm))
            return;

        // The depth never goes below zero.
        if (contentControlDepth > 0)
            contentControlDepth--;
    }

    private boolean drawForm(IElementForm form) throws IOException, OutputLimitationException {
        // A form with no layout on the current line is not drawn. The false return makes the
        // caller skip its form depth.
        RectangleInt extent = form.layoutOn(lastLine);

        if (extent == null)
            return false;

        // A plain-text control takes paragraph and character properties from its first paragraph,
        // and takes its text from that paragraph or from its first text element.
        if (form instanceof ElementContentControlPlainText) {
            ElementContentControlPlainText textCtrl = (ElementContentControlPlainText) form;

            ElementParaProps paraProps = null;
            ElementChar chrProps = null;
            String text = ((IElementFormText) form).getValue();

            if (textCtrl.getListBody().size() > 0) {
                Element element = textCtrl.getListBody().getFirst();
                ElementPara para = element instanceof ElementPara ? (ElementPara) element : textCtrl.getParent() instanceof ElementPara ? (ElementPara) textCtrl.getParent() : null;

                if (para != null) {
                    paraProps = para.getParaProps();

                    if (para.getListBody().size() > 0 && para.getListBody().getFirst() instanceof ElementChar)
                        chrProps = (ElementChar) para.getListBody().getFirst();

                    text = element instanceof ElementText ? ((ElementText) element).getText() : para.getPlainText();
                }
            }

            pageWriter.drawText(extent, paraProps, chrProps, form.getName(), text, textCtrl.isMultiLine(), form.isEditable());
        } else if (form instanceof IElementFormText)
            pageWriter.drawText(extent, null, null, form.getName(), ((IElementFormText) form).getValue(), false, form.isEditable());
        else if (form instanceof IElementFormDropDown)
            pageWriter.drawField(extent, form.getName(), ((IElementFormDropDown) form).getItemCount(), ((IElementFormDropDown) form).getItems(), form.isEditable(), form.getChar());
        else if (form instanceof IElementFormCheckBox)
            pageWriter.drawCheckBox(extent, (IElementFormCheckBox) form);

        return true;
    }

    /**
     * The next display text in the document.
     *
     * @param elem The element just read.
     * @throws java.io.IOException                    on any error.
     * @throws net.evsavo.env.OutputLimitationException on any error.
     */
    @Override
    public void writeDisplay(ElementDisplay elem) throws IOException, OutputLimitationException, TemplateParseException, InvalidImportException {
        // Hidden characters and hidden table rows produce no output at all.
        boolean isHidden = currentChar.isHidden();
        ElementRow parentRow = (ElementRow) elem.getParentOfType(16);
        boolean parentRowHidden = parentRow != null && parentRow.isHidden();
        if (isHidden || parentRowHidden)
            return;
        // Character properties must be in the line buffer before any text, so that the TextRun
        // knows its formatting.
        addCurrentChar();
        // worst case, something has changed the char properties, but we are on the same line. in that case, split the line text here
        if (!lineElements.isEmpty() && lineElements.get(lineElements.size() - 1) instanceof ElementDisplay && !(elem.getParent() instanceof ElementContentControl)) {
            ElementDisplay display = (ElementDisplay) lineElements.get(lineElements.size() - 1);
            if (!currentPara.getParaProps().isRtl()) {

                // In left-to-right text, the new element must start where the previous one ends.
                if (Math.abs(display.getPosX() + display.getWidth() - elem.getPosX()) > 2) {
                    flushLines(0);
                }
            }
            else
            {
                DebugException2.breakIfDebug();
                // In right-to-left text, the new element can sit on either side of the previous
                // one. A flush happens only when it touches neither edge.
                if (Math.abs(elem.getPosX() + elem.getWidth() - display.getPosX()) > 2 && Math.abs(display.getPosX() + display.getWidth() - elem.getPosX()) > 2 )
                {
                    flushLines(0);
                }
            }
        }
        List<ElementText> textElems = new ArrayList<>();
        // Only text that contains a checkbox glyph is split. All other text goes through as one
        // element.
        if (elem.getText().contains("☒") || elem.getText().contains("☐"))
        {
            textElems = splitCheckboxes((ElementText)elem);
            // Null means the text was only checkboxes, which were already drawn, so there is
            // nothing left to buffer.
            if (textElems == null)
                return;
        }
        if (textElems.isEmpty())
            textElems.add((ElementText)elem);
        for(ElementText textElem : textElems)
        {
            // Text inside an unknown field whose instruction is page or numpages is replaced with
            // the value for this output. pageNumber is zero based, hence the +1.
            if (textElem.getParent() instanceof ElementFieldUnknown)
            {
                ElementFieldUnknown field = (ElementFieldUnknown)textElem.getParent();
                String val = textElem.getText();
                if (field.getInstruction().equals("page"))
                    val = String.valueOf(pageNumber + 1);
                else if (field.getInstruction().equals("numpages"))
                    val = String.valueOf(document2.getHeader().getPageCount());
                textElem.setText(val);
            }
            lineElements.add(textElem);
            // Any visible text marks the buffer as pending and the page as non-empty. This later
            // decides whether flushing writes a TextRun and whether the page is finished as empty.
            hasPendingText = true;
            pageEmpty = false;
        }
    }

    private final float checkboxScale = .75F;
    private List<ElementText> splitCheckboxes(ElementText elem) throws OutputLimitationException, IOException {
        List<ElementText> textElems = new ArrayList<>();
        String text = elem.getText();
        RectangleInt paraRect = ((ElementPara)elem.getParent()).getRect();
        // Segments are laid out left to right from the paragraph's left edge. currentXPos advances
        // by each text segment's measured width.
        int currentXPos = paraRect.getX();
        int checkboxSize = paraRect.getHeight();
        // The checkbox is drawn as a square 75% of the paragraph height. For example, 240 twips
        // becomes 180.
        int scaledCheckboxSize = (int)(checkboxSize * checkboxScale);
        int fontSize = currentChar.getRenderFontSize();
        String fontName = currentChar.getFontName();

        // Font name and size are adjusted the same way the layout does, so that measured segment
        // widths match the rendered text.
        if (layoutContext.getProcess() != null)
        {
            fontName = layoutContext.getProcess().adjustFontName(layoutContext.getHeader(), fontName);
            fontSize = layoutContext.getProcess().adjustFontSize(fontSize);
        }

        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            // Each checkbox glyph is drawn directly as its own element. The text before it becomes
            // a separate measured segment.
            if (c == '\u2610' || c == '\u2612')
            {

                String newStr = sb.toString();
                sb.setLength(0);
                if (!newStr.isEmpty())
                {
                    ElementText newTextElem = createTextSegment(elem, newStr, currentXPos, fontSize, fontName);
                    textElems.add(newTextElem);
                    // currentXPos also advances past each checkbox, so the text after one starts
                    // where the checkbox ends.
                    currentXPos += newTextElem.getWidth();
                }

                ElementText checkboxElemText = new ElementText(elem);
                checkboxElemText.setText(String.valueOf(c));
                checkboxElemText.setPosX(currentXPos);
                checkboxElemText.setWidth(scaledCheckboxSize);

                RectangleInt extent = new RectangleInt(currentXPos, paraRect.getY(), scaledCheckboxSize, scaledCheckboxSize);

                pageWriter.drawTextElement(extent, checkboxElemText);
                currentXPos += scaledCheckboxSize;
            }
            else
                sb.append(c);
        }

        if (sb.length() > 0)
        {
            String newStr = sb.toString();
            textElems.add(createTextSegment(elem, newStr, currentXPos, fontSize, fontName));
        }

        // A string made only of checkboxes yields no text segments. Null tells the caller to add
        // nothing to the line.
        if (textElems.isEmpty())
            return null;

        return textElems;
    }
    private ElementText createTextSegment(ElementText elem, String newStr, int currentXPos, int fontSize, String fontName) throws OutputLimitationException, IOException {
        ElementText newElemText = new ElementText(elem);

        // The width is measured with the current character's properties plus the adjusted font,
        // not the original element's width.
        int width = TextMeasurer.measureText(layoutContext, currentChar, newStr, fontSize,fontName);

        newElemText.setPosX(currentXPos);
        newElemText.setWidth(width);
        newElemText.setText(newStr);

        return newElemText;
    }
    /**
     * <p>writeLink.</p>
     *
     * @param elem a {@link net.evsavo.document.element.ElementLink} object.
     * @throws java.io.IOException if any.
     */
    @Override
    public void writeLink(ElementLink elem) throws IOException {
        lineElements.add(elem);
        currentLink = elem;
    }

    /**
     * <p>writeLinkEnd.</p>
     *
     * @param elem a {@link net.evsavo.document.element.ElementLinkEnd} object.
     * @throws java.io.IOException                 if any.
     * @throws net.evsavo.env.OutputLimitationException if any.
     */
    @Override
    public void writeLinkEnd(ElementLinkEnd elem) throws IOException, OutputLimitationException {
        lineElements.add(elem);
        currentLink = null;
    }

    /**
     * The next mark (tag) in the document.
     *
     * @param elem The element just read.
     */
    @Override
    public void writeMark(ElementMark elem) throws IOException {
        // must flush lines first (especially with tags), but beware setting properties since line will follow the mark
        if (hasPendingText)
            flushLines(6);
        // A mark still open when a new one starts is emitted first, with the bounds gathered so
        // far.
        if (currentMark != null)
            emitMark(currentMark);
        currentMark = elem;
        // -1 means no bounds collected yet.
        markTop = -1;
        markLeft = -1;
    }

    /**
     * Extends the bounds of the current mark.
     *
     * @param left The left side of an element to include in the marks bounds.
     * @param top  The top side of an element to include in the marks bounds.
     */
    public void extendMarkBounds(int left, int top) {

        // Negative coordinates are clamped to 0, so -1 stays free as the not-set marker.
        left = Math.max(left, 0);
        top = Math.max(top, 0);

        if (markLeft == -1) {
            markLeft = left;
            markTop = top;
            return;
        }

        markLeft = Math.min(markLeft, left);
        markTop = Math.min(markTop, top);
    }


    /**
     * The end of the current mark (tag) in the document.
     *
     * @param elem The element just read.
     */
    @Override
    public void writeMarkEnd(ElementMarkEnd elem) throws IOException {
        if (hasPendingText)
            flushLines(3);
        // A mark is emitted when it has bounds, or when the end names the same mark. Either way it
        // is then cleared.
        if (currentMark != null && (markLeft != -1 || currentMark.getName().equals(elem.getStart().getName()))) {
            emitMark(currentMark);
            currentMark = null;
            return;
        }
        currentMark = null;
    }

    private void emitMark(ElementMark elem) throws IOException {
        String[] arr;
        // A null or empty description gives an empty array. Otherwise the trimmed text is the only
        // entry.
        if (elem.getText() == null || elem.getText().length() <= 0)
            arr = new String[0];
        else {
            arr = new String[1];
            arr[0] = elem.getText().trim();
        }
        pageWriter.drawMark(elem, markLeft, markTop, 0, arr);
    }

    /**
     * <p>writePict.</p>
     *
     * @param elem a {@link net.evsavo.document.element.ElementPict} object.
     * @throws java.io.IOException                 if any.
     * @throws net.evsavo.env.OutputLimitationException if any.
     * @throws net.evsavo.format.TemplateParseException if any.
     * @throws net.evsavo.env.InvalidImportException    if any.
     */
    @Override
    public void writePict(ElementPict elem) throws IOException, OutputLimitationException, TemplateParseException, InvalidImportException {
        // When the picture is the last element of the current paragraph, the pending text is
        // flushed with mode 0. Otherwise mode 2 is used.
        if (currentPara == elem.getParent() && currentPara.getListBody().getLast() == elem)
            flushLines(0);
        else
            flushLines(2);

        if (currentMark != null)
            extendMarkBounds(elem.getPosX(), elem.getPosY());

        // in a header/footer table, crop the picture to its cell
        RectangleInt crop;
        // Cropping applies only to inline pictures in a header/footer table. It does not apply
        // when the picture is laid out in its cell, when it is absolute, or when cropping is
        // disabled in the document header.
        if (isInHeaderOrFooter() && hasTables()
                && !elem.getLayoutInCell().getValue()
                && !elem.getPosition().isAbsolute() && !document2.getHeader().isCropDisabled()) {
            crop = getTable().getCellRect(getRowIndex(), getCellIndex(), ElementTable.RECT_AREA.PADDING);
            if (getTable().getRow(getRowIndex()).getRowProps().getFixedHeight() != null)
            {
                // This gives a header/footer cell with a fixed row height a bottom at least 5%
                // below its top. For example, a crop top of 2000 gives 2100. The bottom is moved
                // there only if that extends past the cell's own height.
                float yBottom = (crop.getY() * 1.05f);
                if ((yBottom - crop.getY()) > crop.getHeight())
                    crop.setBottom((int)yBottom);
            }
        } else
            crop = null;

        // Pictures are keyed by the picture element rather than the current textbox.
        pageItems.add(elem, new RenderItem.PictureItem(elem, currentLink, crop, inHeader, inFooter), isInHeaderOrFooter());
        pageEmpty = false;
        // A picture counts as page content, so headers and footers are rendered now if that has
        // not happened yet.
        renderPendingPage();
    }


    /**
     * The next line_break (character based) in the document.
     *
     * @param elem The element just read.
     */
    @Override
    public void writeBreak(ElementBreak elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        // Buffered text is written before the break. Mode 3 is used when the break ends the
        // paragraph and mode 2 when it does not.
        if (hasPendingText) {
            boolean endOfPara = !elem.isInline();
            if (!endOfPara) {
                // An inline break still counts as paragraph end when a paragraph follows, when it
                // is last, or when it follows the last paragraph.
                if (elem.getNext() instanceof ElementPara)
                    endOfPara = true;
                else if (elem.isLast()) {
                    DebugException2.breakIfDebug();
                    endOfPara = true;
                } else if (elem.getPrev() instanceof ElementPara)
                    endOfPara = ((ElementPara) elem.getPrev()).getNext() == null;
                else if (elem.getBreakType() == 3 && elem.getParent() instanceof ElementCell) {
                    ElementCell cell = (ElementCell) elem.getParent();
                    endOfPara = cell.getNextCell().isEmpty(true);
                    DebugException2.breakIf(endOfPara);
                    DebugException2.breakIf(!endOfPara);
                }

            }
            int mode = endOfPara ? 3 : 2;

            RenderItem.TextRun poLineBuffer = new RenderItem.TextRun(lineElements, section, currentMark, getClipRect(), currentPara, lastLine, currentChar, mode, rotation, getCurrentCell(), getCurrentRow(), getCurrentTable(), inHeader, inFooter);
            pageItems.add(currentTextbox, poLineBuffer, isInHeaderOrFooter());
            lineElements.clear();
            hasPendingText = false;
            if (pendingLineBuffer != null) {
                flushPendingLine();
                pendingLineBuffer = null;
            }
        }

        switch (elem.getBreakType()) {
            case 1:
            case 2:
                // A page break breaks at once only when nothing follows it in its paragraph and
                // the next block is not an imported PDF. Otherwise the break is deferred, so a
                // following PDF can supply the page.
                boolean breakNow = elem.getNext() == null &&
                        (elem.getParent() == null || elem.getParent().getNext() == null ||
                                !(elem.getParent().getNext() instanceof ElementPdf));
                handlePageEnd(breakNow);
                break;
            case 5:
            case 6:
                columnBreakCount++;
                // if this is enough to force a break, indicate the page should be broken here
                if (columnBreakCount >= (pendingSection != null ? pendingSection : section).getColumns().getColumnCount())
                    handlePageEnd(false);
                break;

        }
    }

    private void insertPageBreaks(int numPgBreaks) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // Only the last inserted page break draws section borders.
        for (int k = 0; k < numPgBreaks; k++) {
            startNewPage(true, (k == numPgBreaks - 1), false);
        }
        columnBreakCount = 0;
    }


    /**
     * An immediate break starts the page now and renders its headers. A deferred break waits for
     * the next accepted element, although buffered pictures are painted now.
     */
    private void handlePageEnd(boolean breakNow) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        // The page ending gets its headers and footers if no paragraph end on it has drawn them
        // (a break inside the page's first paragraph).
        renderPendingPage();
        if (breakNow) {
            startNewPage(false, true, false);
            renderPendingPage();
        } else {
            pendingPageBreak = true;
            if (hasPendingPicture())
                renderBuffers();
        }
        // Any page end restarts the column-break count.
        columnBreakCount = 0;
    }

    /**
     * <p>writeWorksheet.</p>
     *
     * @param elem a {@link net.evsavo.document.element.excel.ElementWorksheet} object.
     * @throws java.io.IOException                    if any.
     * @throws net.evsavo.env.OutputLimitationException if any.
     * @throws net.evsavo.env.xml.TinyException        if any.
     * @throws net.evsavo.format.TemplateParseException if any.
     * @throws net.evsavo.env.InvalidImportException    if any.
     */
    @Override
    public void writeWorksheet(ElementWorksheet elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        // Every worksheet after the first starts on a new page, which is deferred.
        if (!firstSheet)
            handlePageEnd(false);
        firstSheet = false;

        // A worksheet is both the current and the pending section, so the next page start applies
        // its layout.
        pendingSection = elem;
        section = elem;
        renderPendingPage();

        minTop = Integer.MAX_VALUE;
        maxBottom = Integer.MIN_VALUE;
    }


    /**
     * <p>writeTab.</p>
     *
     * @param elem a {@link net.evsavo.document.element.ElementTab} object.
     * @throws java.io.IOException if any.
     */
    @Override
    public void writeTab(ElementTab elem) throws IOException {
        int mode = 3;
        // If a break follows the tab anywhere later in the paragraph, the text before the tab is
        // flushed with mode 0 instead of 3.
        for (Element elemOn = elem.getNext(); elemOn != null; elemOn = elemOn.getNext()) {
            if (elemOn instanceof ElementBreak) {
                mode = 0;
                break;
            }
        }
        flushLines(mode);

        lineElements.add(elem);
        lastTab = elem;
        // Only aligned tabs count as pending text by themselves.
        if (elem.getAttributes().isAligned())
            hasPendingText = true;
    }

    /**
     * <p>writePdf.</p>
     *
     * @param elem a {@link net.evsavo.document.element.ElementPdf} object.
     * @throws java.io.IOException                 if any.
     * @throws net.evsavo.env.OutputLimitationException if any.
     * @throws net.evsavo.format.TemplateParseException if any.
     */
    @Override
    public void writePdf(ElementPdf elem) throws IOException, OutputLimitationException, TemplateParseException {

        // A PDF gets a new page when a break is pending or the current page already has content.
        boolean createPage = pendingPageBreak || !pageEmpty;

        // Header/footer rendering throws checked exceptions, which the Runnable cannot declare.
        // They travel wrapped in a RuntimeException and are unwrapped below.
        Runnable handleHeaderFooter = () -> {
            try {
                if (includePdfHeaderFooter)
                    renderHeadersFooters(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };

        try {
            pageWriter.drawPdf(elem, section, createPage, handleHeaderFooter);
        } catch (RuntimeException re) {
            // IOException, OutputLimitationException and TemplateParseException are rethrown with
            // their original type. Anything else propagates as the RuntimeException.
            if (re.getCause() instanceof Exception) {
                Exception innerException = (Exception) re.getCause();

                if (innerException instanceof IOException)
                    throw (IOException) innerException;
                else if (innerException instanceof OutputLimitationException)
                    throw (OutputLimitationException) innerException;
                else if (innerException instanceof TemplateParseException)
                    throw (TemplateParseException) innerException;
            }

            throw re;
        }

        // The PDF's page satisfies a pending break, so the break is not applied a second time.
        if (createPage)
            pendingPageBreak = false;
        pageEmpty = false;

        // The base writeElement is called directly, so this class's content tracking does not run
        // for the PDF.
        super.writeElement(elem);
    }

    /**
     * <p>writeFootnote.</p>
     *
     * @param elem a {@link net.evsavo.document.element.word.ElementFootnote} object.
     * @throws java.io.IOException                 if any.
     * @throws net.evsavo.env.OutputLimitationException if any.
     */
    @Override
    public void writeFootnote(ElementFootnote elem) throws IOException, OutputLimitationException {
        // This footnote type draws no separator.
        if (elem.getFootnoteType() == null || elem.getFootnoteType().intValue() == 3)
            return;

        if (elem.getListBody().size() == 0)
            return;

        // The separator is placed using the first paragraph's rectangle, at its vertical middle.
        if (!(elem.getListBody().getFirst() instanceof ElementPara))
            return;

        RectangleInt rect = ((ElementPara) elem.getListBody().getFirst()).getRect();
        Border footnoteLine = Border.create(1, 4, ColorProperty.whiteColor);

        int y = rect.y + rect.height / 2;
        if (elem.getFootnoteType() == null)
            return;
        switch (elem.getFootnoteType().intValue()) {
            case 4: {
                // This type draws a short rule one third of the paragraph width. Type 2 draws a
                // rule across the full width.
                RenderItem.LineDrawing lineSegment = new RenderItem.LineDrawing(document2.getHeader().getTheme(), footnoteLine, new PointInt(rect.x, y), new PointInt(rect.x + rect.width / 3, y));
                pageItems.add(currentTextbox, lineSegment, isInHeaderOrFooter());
            }
            break;

            case 2: {
                RenderItem.LineDrawing contLineSegment = new RenderItem.LineDrawing(document2.getHeader().getTheme(), footnoteLine, new PointInt(rect.x, y), new PointInt(rect.x + rect.width, y));
                pageItems.add(currentTextbox, contLineSegment, isInHeaderOrFooter());
            }
        }
    }

    /**
     * <p>writeTextbox.</p>
     *
     * @param textbox a {@link net.evsavo.document.element.word.ElementTextbox} object.
     * @throws java.io.IOException                 if any.
     */
    @Override
    public void writeTextbox(ElementTextbox textbox) throws IOException {
        // Body text is flushed before the textbox context is pushed, so it is not clipped or
        // rotated as textbox content.
        flushLines(6);
        pushTablePositions();
        currentTextbox = textbox;

        // Rotation applies only to textboxes with rotated text direction. It uses the same
        // clockwise conversion as table cells.
        if (textbox.getLayoutFlow().getValue() > 0 && textbox.isVertical())
            rotation = (360 - textbox.getRotation()) % 360;

        // A PPTX shape of a preset geometry other than rect, or rotated, has its fill and line drawn in that geometry (ShapeDrawer).
        XmlElement2 geometry = textbox.getShapeOrPic() == null || textbox.getShapeOrPic().getSpPr() == null ? null
                : (XmlElement2) textbox.getShapeOrPic().getSpPr().selectSingleNode(ElementHandler.namespaces, "./a:prstGeom");
        if (geometry != null && (!"rect".equals(geometry.getAttributeValue("prst")) || textbox.getRotationUnits() != 0)) {
            StringBuilder spPr = new StringBuilder("<wps:spPr xmlns:wps='http://schemas.microsoft.com/office/word/2010/wordprocessingShape'"
                    + " xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main'>");
            appendFlips(spPr, textbox.getShapeOrPic().getXfrm()).append(geometry);
            Theme theme = document2.getHeader().getTheme();
            if (textbox.getBackground() != null && !textbox.getBackground().isEmpty() && !textbox.getBackground().isTransparent()
                    && textbox.getBackground().getColor() != null)
                spPr.append("<a:solidFill><a:srgbClr val='").append(textbox.getBackground().resolve(theme).getValue())
                        .append("'/></a:solidFill>");
            Border border = textbox.getBorder();
            if (border != null && !border.isEmpty() && !border.isHidden()) {
                RgbColor clr = (border.getColor() == null) ? null : border.getColor().resolve(theme, null);
                spPr.append("<a:ln w='").append(UnitConverter.twipsToEmu(border.getWidth())).append("'><a:solidFill><a:srgbClr val='")
                        .append((clr == null ? RgbColor.BLACK : clr).getValue()).append("'/></a:solidFill>");
                // the template line's dash and arrow heads
                for (String part : new String[] {"a:prstDash", "a:headEnd", "a:tailEnd"}) {
                    Object node = textbox.getShapeOrPic().getSpPr().selectSingleNode(ElementHandler.namespaces, "./a:ln/" + part);
                    if (node != null)
                        spPr.append(node);
                }
                spPr.append("</a:ln>");
            }
            ElementShape shape = new ElementShape((Boolean) null);
            // its place, size and rotation only: without the slide's wrap it is drawn under its text, as the box's background is
            shape.copyPosition(textbox);
            shape.setExtent(textbox.getExtent());
            shape.setRotation(textbox.getRotation());
            // the layout puts a rotated box's top at its rotated bounds, and a shape's left too (BlockLayout)
            shape.setPosX(textbox.centerXOffset(textbox.getPosX()));
            ShapeProperties props = new ShapeProperties();
            props.setXml(spPr.append("</wps:spPr>").toString());
            shape.setShapeProps(props);
            // the box's fill and line only frame its text (in a tagged PDF an artifact, as the box's background is)
            shape.setDecorative(true);
            pageItems.add(shape, new RenderItem.ShapeItem(shape, theme, inHeader, inFooter), isInHeaderOrFooter());
            return;
        }
        if (textbox.getBorder() != null && !textbox.getBorder().isEmpty()) {
            RenderItem.TextboxBorder poTextbox = new RenderItem.TextboxBorder(document2.getHeader().getTheme(), textbox);
            pageItems.add(currentTextbox, poTextbox, isInHeaderOrFooter());
        }
        if (textbox.getBackground() != null && !textbox.getBackground().isEmpty()) {
            RenderItem.TextboxBackground poTextbox = new RenderItem.TextboxBackground(document2.getHeader().getTheme(), textbox);
            pageItems.add(currentTextbox, poTextbox, isInHeaderOrFooter());
        }

    }

    /**
     * A PPTX connector (p:cxnSp) is drawn at its a:xfrm in its geometry and line (its dash and arrow heads, ShapeDrawer), its
     * line's width and colour given by its p:style where its a:ln gives none.
     */
    @Override
    public void writeConnectorShape(ElementPptxConnectorShape connector) {
        XmlElement2 xfrm = connector.getShape().getXfrm();
        if (xfrm == null || connector.getShape().getSpPr() == null)
            return;
        ElementShape shape = new ElementShape((Boolean) null);
        XmlElement2 off = (XmlElement2) xfrm.selectSingleNode(ElementHandler.namespaces, "./a:off");
        XmlElement2 ext = (XmlElement2) xfrm.selectSingleNode(ElementHandler.namespaces, "./a:ext");
        shape.setPosX(UnitConverter.emuStringToTwips(off.getAttributeValue("x")));
        shape.setPosY(UnitConverter.emuStringToTwips(off.getAttributeValue("y")));
        shape.setExtent(new Extent(UnitConverter.emuStringToTwips(ext.getAttributeValue("cx")), UnitConverter.emuStringToTwips(ext.getAttributeValue("cy"))));
        if (xfrm.hasAttribute("rot"))
            shape.setRotation(Integer.valueOf(xfrm.getAttributeValue("rot")));
        String wps = " xmlns:wps='http://schemas.microsoft.com/office/word/2010/wordprocessingShape' xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main'>";
        StringBuilder spPr = appendFlips(new StringBuilder("<wps:spPr").append(wps), xfrm);
        for (Iterator<XmlElement2> it = connector.getShape().getSpPr().selectNodes(ElementHandler.namespaces, "./a:prstGeom | ./a:ln").iterator(); it.hasNext(); )
            spPr.append(it.next());
        ShapeProperties props = new ShapeProperties();
        props.setXml(spPr.append("</wps:spPr>").toString());
        shape.setShapeProps(props);
        if (connector.getShape().getStyle() != null) {
            Borders style = new Borders();
            StringBuilder xml = new StringBuilder("<wps:style").append(wps);
            for (Iterator<XmlElement2> it = connector.getShape().getStyle().selectNodes(ElementHandler.namespaces, "./*").iterator(); it.hasNext(); )
                xml.append(it.next());
            style.setXml(xml.append("</wps:style>").toString());
            shape.setStyle(style);
        }
        pageItems.add(shape, new RenderItem.ShapeItem(shape, document2.getHeader().getTheme(), inHeader, inFooter), isInHeaderOrFooter());
    }

    /** An a:xfrm of a template's flips only: the drawer mirrors a shape in its box (an a:off would offset it again). */
    private static StringBuilder appendFlips(StringBuilder spPr, XmlElement2 xfrm) {
        spPr.append("<a:xfrm");
        for (String flip : new String[] {"flipH", "flipV"})
            if (xfrm != null && xfrm.hasAttribute(flip))
                spPr.append(' ').append(flip).append("='").append(xfrm.getAttributeValue(flip)).append('\'');
        return spPr.append("/>");
    }

    /**
     * <p>writeTextboxEnd.</p>
     *
     * @param textboxend a {@link net.evsavo.document.element.word.ElementTextboxEnd} object.
     * @throws java.io.IOException                 if any.
     */
    @Override
    public void writeTextboxEnd(ElementTextboxEnd textboxend) throws IOException {
        flushLines(3);
        // Text is flushed before the pop, while the textbox clip still applies. After the pop the
        // previous line state returns.
        popTablePositions(); // return to previous position
        currentTextbox = null;
        rotation = 0;
    }

    /**
     * <p>flushPdfs.</p>
     *
     * @throws java.io.IOException                    if any.
     * @throws net.evsavo.env.OutputLimitationException if any.
     * @throws net.evsavo.env.xml.TinyException        if any.
     * @throws net.evsavo.format.TemplateParseException if any.
     */
    @Override
    public void flushPdfs() throws IOException, OutputLimitationException, TinyException, TemplateParseException {

        // push out last paragraph borders
        if (borderPara != null)
            flushParaBorders();

        drawColumnLines();

        // push out any pending text
        flushLines(3);

        // Draw the page
        renderBuffers();

        if (pdfUA)
            pageWriter.onClose();

        // When the document ends on an imported PDF, a trailing break would only add an empty
        // page.
        if (previousElement instanceof ElementPdf)
            pendingPageBreak = false;
        if (pendingPageBreak)
        {
            pendingPageBreak = false;
            startNewPage(false, true, false);
        }

        finishPage();
        // close the page
        pageWriter.flush();

        super.flushPdfs();
    }

    /**
     * finishEmptyPage is called only for a page with no content.
     */
    protected void finishPage() throws IOException, OutputLimitationException {
        if (pageEmpty)
            pageWriter.finishEmptyPage();
    }

    /**
     * <p>startNewPage.</p>
     *
     * @param forceSectionstart a boolean.
     * @param showHeader        a boolean.
     * @param insertedPdf       a boolean.
     * @throws java.io.IOException                 if any.
     * @throws net.evsavo.env.OutputLimitationException if any.
     * @throws net.evsavo.env.xml.TinyException         if any.
     * @throws net.evsavo.format.TemplateParseException if any.
     */
    public void startNewPage(boolean forceSectionstart, boolean showHeader, boolean insertedPdf)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        startPage(forceSectionstart, showHeader, insertedPdf, true);

    }


    /**
     * Finishes the current page (if inserting a page) and starts the next one.
     *
     * @param forceSectionStart True to start a new section in the field data.
     * @param showHeader        True to write the document info for the new page.
     * @param insertedPdf       Not used.
     * @param insertPage        True to finish the current page and count a new one.
     * @throws java.io.IOException                 if any.
     * @throws net.evsavo.env.OutputLimitationException if any.
     * @throws net.evsavo.env.xml.TinyException         if any.
     * @throws net.evsavo.format.TemplateParseException if any.
     */
    public void startPage(boolean forceSectionStart, boolean showHeader, boolean insertedPdf, boolean insertPage)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {

        // The order matters. Text, borders and separator lines must be in pageItems before
        // renderBuffers paints and clears them. After that, anything added belongs to the next
        // page.
        if (insertPage) {
            if (hasPendingText)
                flushLines(3);
            flushParaBorders();
            drawColumnLines();

            // Draw the page
            renderBuffers();

            if (pdfUA)
                pageWriter.onClose();

            borderPara = null;

            // draw the tables still open at this page break
            for (int level = 1; level < getTableDepth(); level++) {
                if (getDataAt(level) != null)
                    drawTable(getTableAt(level));
            }

            finishPage();
        }

        // A pending section's paper size, margins and background take effect only at the page
        // start. Margins use the index of the page about to start.
        if (pendingSection != null) {
            section = pendingSection;
            pendingSection = null;
            RgbColor background;
            // With header version 10 the section's own background is used. Otherwise the document
            // page background is used.
            if (document2.getHeader().getFormat() == 10) {
                background = section.background == null || section.background.getColor() == null ? null : section.background.resolve(document2.getHeader().getTheme());
            } else
                background = document2.getHeader().getBackground() == null ? null : document2.getHeader().getBackground().resolve(document2.getHeader().getTheme());
            pageWriter.drawBorder(section.getPaperWidth().getValue(), section.getPaperHeight().getValue(),
                    section.computeLeftMargin(pageNumber + 1), section.computeRightMargin(pageNumber + 1),
                    section.getMarginTop(), section.getMarginBottom(), background);
        }
        // start the page
        pageWriter.reset();
        // The page number and field data advance only for a real inserted page.
        if (insertPage) {
            pageNumber++;
            fieldData.nextPage(forceSectionStart);
        }

        pageHeightTwips = pageWriter.getCurrentY();

        // draw the header for this page
        if (showHeader) {
            writeDocumentInfo();
        }

        // initialize state
        if (insertPage) {
            pageEmpty = true;
            pageStarted = false;
        }
    }

    /**
     * Items are painted in the order of pageItems and then released. An unknown item type stops
     * painting with an exception.
     */
    private void renderBuffers() throws IOException, OutputLimitationException {
        RenderItem po;
        Iterator it = pageItems.iterator();
        while (it.hasNext()) {
            po = (RenderItem) it.next();
            if (po.getObject() instanceof RenderItem.TextRun) {
                ((RenderItem.TextRun) po.getObject()).paint(pageWriter);
            } else if (po.getObject() instanceof RenderItem.PictureItem) {
                ((RenderItem.PictureItem) po.getObject()).paint(pageWriter, pageHeightTwips, imageDpi);
            } else if (po.getObject().getClass() == RenderItem.ShapeItem.class) {
                ((RenderItem.ShapeItem) po.getObject()).paint(pageWriter, pageHeightTwips);
            } else if (po.getObject() instanceof RenderItem.ParaBorder) {
                ((RenderItem.ParaBorder) po.getObject()).paint(pageWriter, pageHeightTwips);
            } else if (po.getObject() instanceof RenderItem.ParaShading) {
                ((RenderItem.ParaShading) po.getObject()).paint(pageWriter, pageHeightTwips);
            } else if (po.getObject() instanceof RenderItem.CellShading) {
                ((RenderItem.CellShading) po.getObject()).paint(pageWriter, pageHeightTwips);
            } else if (po.getObject() instanceof RenderItem.TableBorders) {
                ((RenderItem.TableBorders) po.getObject()).paint(pageWriter, pageHeightTwips);
            } else if (po.getObject() instanceof RenderItem.LineDrawing) {
                ((RenderItem.LineDrawing) po.getObject()).paint(pageWriter, pageHeightTwips);
            } else if (po.getObject() instanceof RenderItem.TextboxBorder) {
                ((RenderItem.TextboxBorder) po.getObject()).paint(pageWriter, pageHeightTwips);
            } else if (po.getObject() instanceof RenderItem.TextboxBackground) {
                ((RenderItem.TextboxBackground) po.getObject()).paint(pageWriter, pageHeightTwips);
            } else
                throw new IllegalArgumentException("unsupported class " + po.getClass().getName());
        }
        releaseBuffers();
    }

    /**
     * Releases the painted render items.
     */
    protected void releaseBuffers() {
        pageWriter.releaseBuffers();
        pageItems.clear();
    }

    /**
     * Used on deferred breaks to paint the buffer early when it holds a picture.
     */
    private boolean hasPendingPicture() {
        RenderItem po;
        Iterator it = pageItems.iterator();
        while (it.hasNext()) {
            po = (RenderItem) it.next();
            if (po.getObject() instanceof RenderItem.PictureItem)
                return true;
        }
        return false;
    }

    /**
     * <p>writeDocumentInfo.</p>
     */
    protected void writeDocumentInfo() {
        RenderItem.drawSectionBorders(document2.getHeader().getTheme(), pageWriter, pageHeightTwips, section, fieldData);
    }


    /**
     * Create the first line of this in the first paragraph (might be header
     * or footer - doesn't matter).
     *
     * @param elem The element to draw.
     */
    private void drawPlaceholderText(ElementContentControl elem) {
        ElementText elemText = null;
        DocIterator di = new DocIterator(elem.getListBody());
        while (di.hasNext()) {
            Element next = di.advance();
            if (next instanceof ElementText) {
                elemText = (ElementText) next;
                break;
            }
        }

        DebugException2.breakIf(elemText == null); // place holder control without text

        RectangleInt extent = elem.layoutOn(lastLine);

        StringBuilder sb = new StringBuilder();
        int spaceWidthTwips = 49;
        // Non-breaking spaces fill the control's width, taking about 49 twips per space. For
        // example, 1000 twips gives 20 spaces.
        for (int i = 0; i < extent.getWidth() / spaceWidthTwips; i++) {
            sb.append("\u00a0");
        }

        ElementText newText = elemText.copy(1, 0);
        newText.setText(sb.toString());
        newText.setWidth(extent.getWidth());

        // Placeholder text goes first on the buffered line and carries the control name as its
        // comment.
        lineElements.add(0, newText);
        newText.setComment(elem.getName());

        pageEmpty = false;
        hasPendingText = true;
    }

    /**
     * <p>writeShape.</p>
     *
     * @param elem a {@link net.evsavo.document.element.drawing.ElementShape} object.
     * @throws java.io.IOException                 a file access error.
     * @throws net.evsavo.env.OutputLimitationException if the output generated would exceed the
     *                                      license capabilities.
     * @throws net.evsavo.env.xml.TinyException         if a bad data was detected.
     */
    @Override
    public void writeShape(ElementShape elem) throws IOException
            , OutputLimitationException, TinyException {
        RenderItem.ShapeItem shape = new RenderItem.ShapeItem(elem, document2.getHeader().getTheme(), inHeader, inFooter);
        pageItems.add(elem, shape, isInHeaderOrFooter());
    }

    /**
     * <p>writeShapeEnd.</p>
     *
     * @param elem a {@link net.evsavo.document.element.drawing.ElementShapeEnd} object.
     * @throws java.io.IOException                 a file access error.
     * @throws net.evsavo.env.OutputLimitationException if the output generated would exceed the
     *                                      license capabilities.
     * @throws net.evsavo.env.xml.TinyException         if a bad data was detected.
     */
    @Override
    public void writeShapeEnd(ElementShapeEnd elem) throws IOException
            , OutputLimitationException, TinyException {

    }

    /**
     * <p>writeGroupShape.</p>
     *
     * @param elem a {@link net.evsavo.document.element.drawing.ElementGroupShape} object.
     * @throws java.io.IOException                 if any.
     * @throws net.evsavo.env.OutputLimitationException if any.
     * @throws net.evsavo.env.xml.TinyException         if any.
     */
    @Override
    public void writeGroupShape(ElementGroupShape elem) throws IOException
            , OutputLimitationException, TinyException {

    }

    /**
     * <p>writeGroupShapeEnd.</p>
     *
     * @param elem a {@link net.evsavo.document.element.drawing.ElementGroupShapeEnd} object.
     * @throws java.io.IOException                 if any.
     * @throws net.evsavo.env.OutputLimitationException if any.
     * @throws net.evsavo.env.xml.TinyException         if any.
     */
    @Override
    public void writeGroupShapeEnd(ElementGroupShapeEnd elem) throws IOException
            , OutputLimitationException, TinyException {

    }

    private Stack<ElementCell> cellStack = new Stack<ElementCell>();
    private Stack<ElementRow> rowStack = new Stack<ElementRow>();
    private Stack<ElementTable> tableStack = new Stack<ElementTable>();
    private HashMap<ElementCell, Integer> cellPageMap;

    private ElementTable getCurrentTable() {
        return tableStack.empty() ? null : tableStack.peek();
    }

    private ElementCell getCurrentCell() {
        return cellStack.empty() ? null : cellStack.peek();
    }

    private ElementRow getCurrentRow() {
        return rowStack.empty() ? null : rowStack.peek();
    }

    private Element previousElement;

    /**
     * True while the header is rendered.
     */
    private boolean inHeader;
    /**
     * True while the footer is rendered.
     */
    private boolean inFooter;

    private boolean isInHeaderOrFooter() {
        return inHeader || inFooter;
    }

    /**
     * The current page number (zero based).
     */
    public int pageNumber;

    private boolean pdfUA;

    /**
     * <p>Getter for the field <code>pageHeightTwips</code>.</p>
     *
     * @return a int.
     */
    public int getPageHeight() {
        return pageHeightTwips;
    }

    private FontMeasurer lineBreaker;
    private DocState layoutContext;
}
