/*
 * Lays out a parsed document onto pages by reacting to element callbacks from the OutputBuilder
 * traversal. Text, tabs, links and character formatting are gathered in lineBuffer and turned into
 * LineBuffer operations. Those operations, along with pictures, shapes, borders, cell backgrounds
 * and column separators, go into renderQueue, which is replayed against pageWriter when a page is
 * finished or in finish. Per-context state (current formatting, paragraph, line, bullet, border
 * run and the table, row and cell stacks) is saved and restored by pushState/popState around
 * headers, footers and textboxes. Page breaks can be deferred through pendingPageBreak and are
 * then taken in shouldProcess before the next element. While a field is incomplete, or a rendered
 * form or content control is open, element output is suppressed.
 */
package net.evsavo.format;

import java.awt.Font;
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
import net.evsavo.document.TabAttributes;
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
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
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
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.image.ImageHelper;
import net.evsavo.util.AssertException;
import net.evsavo.util.BreakUtil;
import net.evsavo.xmlreport.LineBreaker;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.pagelayout.DocState;
import net.evsavo.xmlreport.pagelayout.TextMeasure;

public abstract class PageOutputBuilder extends OutputBuilder
{
    private static ClassLogger LOG = ClassLogger.getLogger(PageOutputBuilder.class);

    /**
     * Saves the current state on stateStack and then resets to defaults, so nested content such as
     * a header, footer or textbox starts from a clean line state. Each call must be matched by
     * popState, which restores the snapshot taken here.
     */
    @Override
    protected void pushState()
    {
        super.pushState();
        stateStack.add(new State());
        resetState();
    }

    /**
     * Restores the snapshot pushed most recently; LinkedList.removeLast throws
     * NoSuchElementException if there is no matching pushState.
     */
    @Override
    protected void popState()
    {
        super.popState();
        final State saved = stateStack.removeLast();
        saved.restore();
    }

    /**
     * Snapshot of the per-context fields. The three stacks are kept by reference, but resetState
     * installs new Stack instances after the snapshot, so nested content never pushes onto the
     * saved stacks.
     */
    private class State
    {
        private ElementChar savedChar;
        private boolean savedPageEmpty;
        private int savedLeftIndent;
        private int savedRightIndent;
        private ElementPara savedPara;
        private ElementPara savedPreviousPara;
        private ElementLine savedLastLine;
        private int savedLineNumber;
        private ElementTab savedLastTab;
        private ParaSubList savedBulletList;
        private ElementPara savedBorderPara;
        private boolean savedPendingPageBreak;
        private int savedBreakCount;
        private boolean savedSectionStarted;
        private Stack<ElementCell> savedCellStack;
        private Stack<ElementRow> savedRowStack;
        private Stack<ElementTable> savedTableStack;

        State()
        {
            savedChar = currentChar;
            savedPageEmpty = pageEmpty;
            savedSectionStarted = sectionStarted;
            savedLeftIndent = leftIndent;
            savedRightIndent = rightIndent;
            savedPara = currentPara;
            savedPreviousPara = previousPara;
            savedLastLine = lastLine;
            savedLineNumber = lineNumber;
            savedLastTab = lastTab;
            savedBulletList = bulletList;
            savedBorderPara = borderPara;
            savedPendingPageBreak = pendingPageBreak;
            savedBreakCount = breakCount;
            savedCellStack = cellStack;
            savedRowStack = rowStack;
            savedTableStack = tableStack;
        }

        void restore()
        {
            currentChar = savedChar;
            pageEmpty = savedPageEmpty;
            sectionStarted = savedSectionStarted;
            leftIndent = savedLeftIndent;
            rightIndent = savedRightIndent;
            // The current and previous paragraph are restored only when the snapshot held a
            // non-null value, so a paragraph reached inside nested content stays current if the
            // outer context had none yet.
            if (savedPara != null)
                currentPara = savedPara;
            if (savedPreviousPara != null)
                previousPara = savedPreviousPara;
            lastLine = savedLastLine;
            lineNumber = savedLineNumber;
            lastTab = savedLastTab;
            bulletList = savedBulletList;
            borderPara = savedBorderPara;
            pendingPageBreak = savedPendingPageBreak;
            breakCount = savedBreakCount;
            rowStack = savedRowStack;
            cellStack = savedCellStack;
            tableStack = savedTableStack;
        }
    };

    /**
     * Receives page setup, drawing, bookmark and form calls; the constructor assigns it and
     * registers this builder with it.
     */
    protected PageWriter pageWriter;

    /**
     * The doc we are currently processing.
     */
    private Document document = null;

    /**
     * Operations waiting for the current page, run in insertion order by executeRenderQueue and
     * emptied by flushRenderers.
     */
    protected RenderQueue renderQueue = new RenderQueue();

    /**
     * The current line of text (in process of being built).
     */
    private ArrayList<Element> lineBuffer = new ArrayList<>();

    /**
     * Set when lineBuffer holds text or a leader tab that must be emitted; flushLineBuffer queues
     * a line operation only while this is set, or at a cell end under PDF/UA.
     */
    boolean linePending;

    private boolean sectionStarted = false;
    boolean forceFlush;

    /**
     * The formatting properties for the current ElementText element.
     */
    private ElementChar currentChar;

    /**
     * True while nothing has been written to the current page.
     */
    public boolean pageEmpty = true;

    private int leftIndent = 0;
    private int rightIndent = 0;

    /**
     * Element that began the current line: the paragraph after processPara, or the latest
     * end-of-line after processEoln; passed to line operations and used to measure fields and
     * forms.
     */
    private ElementLine lastLine = null;

    /**
     * Reset to 0 by each paragraph and incremented by each end-of-line.
     */
    private int lineNumber = 0;

    /**
     * Non-null between processTextbox and processTextboxEnd; it keys render-queue entries, can
     * supply the clip rectangle, and blocks header/footer rendering while set.
     */
    private ElementTextbox currentTextbox;

    private ElementPara currentPara;

    /**
     * Paragraph last passed to handleBorderPara, so a second call for the same paragraph is
     * ignored.
     */
    private ElementPara lastBorderPara;

    /**
     * Paragraph most recently seen by processPara; flushLineBuffer uses it as the owner of the
     * line it queues.
     */
    public ElementPara previousPara;

    /**
     * Set by beginElement for most element types and cleared when an element of type 6 ends; while
     * set, handleBorderPara starts a new border run even for matching borders.
     */
    private boolean hasNonBlockContent;

    private ElementSection currentSection;

    /**
     * Section waiting to take effect; startPage moves it into currentSection and applies its page
     * setup.
     */
    private ElementSection pendingSection;

    /**
     * Vertical extent of paragraphs tracked since the section started; the MAX_VALUE/MIN_VALUE
     * pair means nothing was tracked and makes drawColumnLines draw nothing.
     */
    private int sectionMinY;
    private int sectionMaxY;

    /**
     * The last (most recent) tab we found.
     */
    private ElementTab lastTab = null;

    /**
     * Bullet line built by queueBulletLine, queued ahead of the next flushed line so the bullet
     * precedes the paragraph's text in the queue.
     */
    private RenderOp.LineBuffer bulletBuffer;

    private ElementMark currentMark;

    /**
     * Top-left corner of the open bookmark; -1 means no bounds have been recorded since
     * processMark.
     */
    private int markMinX;

    private int markMinY;

    /**
     * Current bullet info.
     */
    private ParaSubList bulletList = null;

    /**
     * First paragraph of the current run of paragraphs that share borders or shading; null when no
     * run is open.
     */
    private ElementPara borderPara = null;

    /**
     * Link open between processLink and processLinkEnd; picture draws take it so an image inside a
     * link carries it.
     */
    ElementLink currentLink = null;

    /**
     * The page height (twips).
     */
    private int pageHeight = 15840;

    /**
     * The angle to rotate the text (degrees, 0 - 359).
     */
    private float cellRotation = 0;

    /**
     * Number of consecutive column breaks. If the break count reaches the number of columns in a section, then we
     * break the section.
     */
    private int breakCount = 0;

    /**
     * Page and section counters used to evaluate fields; advanced by startSection and nextPage and
     * read for header choice.
     */
    private ElementField.FieldData fieldData;

    /**
     * True if a page break is waiting to be taken.
     */
    private boolean pendingPageBreak = false;

    /**
     * Lets the first worksheet start without a preceding page break.
     */
    private boolean firstWorksheet = true;

    /**
     * The resolution (Dot Per Inch) to use if the images do not specify one.
     */
    private int dpi = 96;

    /**
     * Should we import headers and footers when importing a pdf.
     */
    private boolean includeHeaderFooterOnImport;

    /**
     * Previous states.
     */
    private LinkedList<State> stateStack = new LinkedList<>();

    /** If true, we are processing a header right now. */
    private boolean inHeader;

    /** If true, we are processing a footer right now. */
    private boolean inFooter;

    /**
     * Maps a merge-owner cell to the page number where a cell merged into it was first processed;
     * an entry is added only when absent, so the first page is kept.
     */
    private HashMap<ElementCell, Integer> cellIndexMap;

    /**
     * Last element passed to endElement; finish checks whether it was a pdf insert.
     */
    private Element lastElement;

    /**
     * Current page number. Zero based (so page 1 is 0).
     */
    public int pageNumber;

    /**
     * Fields that have begun and not yet ended; while any of them is incomplete, shouldProcess
     * suppresses elements.
     */
    private Stack<ElementField> fieldStack = new Stack<>();

    /**
     * Counts content controls and form fields rendered as form inputs; while either is positive,
     * shouldProcess skips elements until the matching end element.
     */
    private int contentControlDepth = 0;
    private int fieldFormDepth = 0;

    private boolean writeFieldsAsFields = true;

    /**
     * Headers and footers rendered with an index other than the one compared against in the render
     * code.
     */
    private List<PageHeader> renderedHeaders = new ArrayList<>();

    private Stack<ElementCell> cellStack = new Stack<>();
    private Stack<ElementRow> rowStack = new Stack<>();
    private Stack<ElementTable> tableStack = new Stack<>();

    /**
     * Resets the per-context fields to defaults. The stacks are replaced instead of cleared so a
     * State snapshot keeps its own instances. previousPara, currentTextbox and currentMark are not
     * touched here.
     */
    protected void resetState()
    {
        currentChar = new ElementChar();

        pageEmpty = true;

        sectionStarted = false;
        leftIndent = 0;
        rightIndent = 0;

        currentPara = null;

        lineNumber = 0;
        lastLine = null;

        lastTab = null;

        bulletList = null;

        borderPara = null;

        pendingPageBreak = false;

        breakCount = 0;
        cellStack = new Stack<>();
        rowStack = new Stack<>();
        tableStack = new Stack<>();
    }

    /**
     * Decides whether an element counts as non-block content: the first listed types leave the
     * flag unchanged, the four types cast to ElementBlock set it only when the block is not empty,
     * and every other type sets it.
     */
    @Override
    public void beginElement(Element elem) throws IOException, OutputLimitationException, TinyException
    {
        super.beginElement(elem);
        switch (elem.getType())
                {
            case 3 :
            case 4 :
            case 5 :
            case 6 :
            case 8 :
            case 9 :
            case 12 :
            case 13 :
            case 23 :
            case 24 :
            case 25 :
            case 31 :
            case 33 :
            case 34 :
            case 35 :
            case 39 :
            case 40 :
            case 41 :
            case 42 :
            case 43 :
            case 44 :
            case 55 :
                break;

            case 7 :
            case 32 :
            case 38 :
            case 59 :
                if (!((ElementBlock)elem).isEmpty())
                    hasNonBlockContent = true;
                break;

            default :
                hasNonBlockContent = true;
                break;
                }
    }

    /**
     * Ending an element of type 6 clears hasNonBlockContent; every element is remembered as
     * lastElement.
     */
    @Override
    public void endElement(Element elem)
    {
        super.endElement(elem);
        switch (elem.getType())
        {
            case 6:
                hasNonBlockContent = false;
                break;
        }
        lastElement = elem;
    }


    /**
     * Per-table-level data pushed by processTable: the resolved background of the current cell and
     * the clip rectangle of the current cell.
     */
    private static class TableLevel
    {
        RgbColor backgroundColor = null;
        RectangleInt clipRect = null;
    }

    /**
     * Tables without rows produce no operation; otherwise a border operation is queued in the
     * current textbox and header/footer context.
     */
    protected void queueTable(ElementTable table)
    {
        if (table.getRowCount() == 0)
            return;

        RenderOp.TableBorders poTable = new RenderOp.TableBorders(document.getDocHeader().getTheme(), table);
        renderQueue.add(currentTextbox, poTable, isInHeaderOrFooter());
    }

    /**
     * Closes the open border run from borderPara to currentPara: borders add a ParaBorderTop
     * operation and shading a ParaBorderBottom operation. Both paragraphs must be set; if either
     * is null nothing is queued and borderPara stays pending.
     */
    protected void flushPendingBorders() throws IOException
    {
        if (borderPara != null && currentPara != null)
        {
            if (!borderPara.getParaProps().getBorders().isEmpty())
            {
                RenderOp.ParaBorderTop poParas = new RenderOp.ParaBorderTop(document.getDocHeader().getTheme(), borderPara, currentPara);
                renderQueue.add(currentTextbox, poParas, isInHeaderOrFooter());
            }

            if (!borderPara.getParaProps().getShading().isEmpty())
            {
                RenderOp.ParaBorderBottom poParas = new RenderOp.ParaBorderBottom(document.getDocHeader().getTheme(), borderPara, currentPara);
                renderQueue.add(currentTextbox, poParas, isInHeaderOrFooter());
            }

            borderPara = null;
        }
    }

    /**
     * Reads image dpi, field and pdf-import settings, binds the page writer and sets up line
     * breaking. The page writer is wired before the first page is initialised because
     * initPageWriter reads pageHeight from it.
     */
    public PageOutputBuilder(Document rtfDoc, ProcessReport process, PageWriter pageWriter)
        throws IOException, OutputLimitationException, TinyException, TemplateParseException
    {
        super(process, rtfDoc);
        this.dpi = process.getProperties().getInt("default.image.dpi");
        this.writeFieldsAsFields = process.getProperties().getBoolean("report.write-fields-as-fields");
        this.includeHeaderFooterOnImport = process.getProperties().getBoolean("pdf.includeHeaderFooterOnPdfImport");
        this.cellIndexMap = new HashMap<>();

        this.document = rtfDoc;
        this.currentSection = rtfDoc.getDocHeader().getFirstSection();

        currentMark = null;

        resetState();

        unusedHook();
        fieldData = new ElementField.FieldData(document.getDocHeader());

        linePending = false;
        forceFlush = false;

        this.pageWriter = pageWriter;
        this.pageWriter.setOutputBuilder(this);
        // Page height comes from the writer, so it must be read before initPageWriter uses it to
        // set up the first page.
        pageHeight = this.pageWriter.getPageHeight();
        // For images, the first page has not been started yet.
        if (!(pageWriter instanceof ImageHelper))
            initPageWriter();

        // Sentinels meaning no paragraph extent tracked yet for column separators.
        sectionMinY = Integer.MAX_VALUE;
        sectionMaxY = Integer.MIN_VALUE;

        if (process instanceof ProcessPdf) {
            isPdfUA = ((ProcessPdf) process).isPdfUA();
            renderQueue.pdfUA = isPdfUA;
        }

        // Hyphenation is enabled only for page-based reports when report.hyphenate is "on", or is
        // "template" and the document header has hyphenation set; the LineBreaker then receives 1
        // instead of 0.
        final boolean hyphenateBreaks = process.isPageBasedReport() && (
            process.getProperties().getString("report.hyphenate").equals("on") ||
            (process.getProperties().getString("report.hyphenate").equals("template") && document.getDocHeader().getHyphenation().isSet())
        );

        this.lineBreaker = new LineBreaker(hyphenateBreaks ? 1 : 0, process.getProperties());
        lineBreaker.setLanguage(document.getDocHeader().language);

        this.fontAdjuster = new DocState(process, document.getDocHeader(), lineBreaker, hyphenateBreaks);
    }

    private void unusedHook()
    {
    }

    public ElementSection getCurrentSection()
    {
        return currentSection;
    }

    @Override
    protected boolean isPageBased()
    {
        return true;
    }

    /**
     * Separator lines for the ending section are drawn first, using its extents, before
     * pendingSection is replaced. Presentations with no page break count are given one so each
     * slide starts a page, except when nothing is queued, which would produce an empty slide.
     * pendingSection is set before breakPages so startPage applies the new section's page setup.
     * For example, a section with two page breaks and a break type other than 1 calls startNewPage
     * twice and shows the header only on the second.
     */
    @Override
    public void processSection(ElementSection elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException
    {
        drawColumnLines();
        int numPgBrks = elem.getPageBreakCount();
        if ((numPgBrks == 0) && document.getDocHeader().isPresentation())
            numPgBrks = 1;

        pendingSection = elem;
        final boolean continuousBreak = elem.getBreakType() == 0;
        final int startPage = continuousBreak ? 0 : -1;
        fieldData.startSection(elem, startPage);
        final boolean isEmptySlide = document.getDocHeader().isPresentation() && renderQueue.size() == 0;
        if (((numPgBrks > 0) || (elem.getBreakType() == 1)) && !isEmptySlide)
        {
            // With no page breaks but break type 1 a single page is forced through startNewPageAt
            // instead of the loop in breakPages.
            final boolean forcePage = (numPgBrks == 0) && (elem.getBreakType() == 1);
            breakPages(numPgBrks, forcePage);
        }

        if ((elem.getBackgroundFill() != null) && (elem.getBackgroundFill().getImage() != null))
            pageWriter.addSectionBackground(dpi, elem);

        // A buffer without pending content is discarded; a pending one is queued as a closing line
        // in the old section before the counters are reset.
        if (!linePending)
            lineBuffer.clear();
        if (lineBuffer.size() > 0)
        {
            // End of line, draw the line of text.
            RenderOp.LineBuffer poLineBuffer = new RenderOp.LineBuffer(lineBuffer, currentSection, currentMark,
                getClipArea(), currentPara, lastLine, currentChar, 3, cellRotation,
                getCurrentCell(), getCurrentRow(), getCurrentTable(), inHeader, inFooter);
            renderQueue.add(currentTextbox, poLineBuffer, isInHeaderOrFooter());
            lineBuffer.clear();
            linePending = false;
        }

        if (!linePending)
            bulletBuffer = null;

        breakCount = 0;

        sectionMinY = Integer.MAX_VALUE;
        sectionMaxY = Integer.MIN_VALUE;
    }

    // Return false to stop processing this element.
    @Override
    public boolean shouldProcess(Element elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException
    {
       // We will complete fields esp. page fields before writing anything out.
       if (hasIncompleteField() && !(elem instanceof ElementFieldEnd))
       {
           // Nested fields inside an incomplete one are still pushed, so each ElementFieldEnd,
           // which is let through, pops its own entry and the stack stays balanced.
           if (elem instanceof ElementField)
               fieldStack.push((ElementField)elem);

           return false;
       }

       if (contentControlDepth > 0 && !(elem instanceof ElementContentControlEnd))
           return false;

       if (fieldFormDepth > 0 && !(elem instanceof ElementFieldEnd))
           return false;

        // A pending page break is taken before anything other than a pdf insert.
        if (pendingPageBreak && !(elem instanceof ElementPdf) && !(elem instanceof ElementPsuedoEnd))
        {
            pendingPageBreak = false;
            startNewPage(false, true, false);
        }

        // Elements inside a skipped region of the context are refused even after a pending break
        // was taken.
        return getContext().getSkipDepth() == 0;
    }

    /**
     * Set from ProcessPdf in the constructor; when true, structure is closed at each page end and
     * cell ends queue a line even without pending text.
     */
    private boolean isPdfUA;

    private void clearCellState()
    {
    }

    /**
     * Makes sure display text has character formatting in the buffer: currentChar is added only
     * when the buffer holds no ElementChar yet.
     */
    private void bufferCurrentChar()
    {
        if ((lineBuffer.size() == 0) || !containsChar(lineBuffer))
            lineBuffer.add(currentChar);
    }

    private boolean containsChar(ArrayList<Element> elems)
    {
        for (final Element next : elems)
        {
            if (next instanceof ElementChar)
                return true;
        }
        return false;
    }

    protected void renderCurrentSection() throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        renderHeadersAndFooters(false, currentSection);
    }

    protected void renderSection(ElementSection section) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        renderHeadersAndFooters(false, section);
    }

    /**
     * Renders header and footer once per page: sectionStarted blocks repeats, and the call is
     * skipped inside headers, footers and textboxes unless forceProcessing is true. When bit 2 of
     * the render extent is set only pending lines are flushed. Header and footer indexes are
     * chosen from the page index, treating the page as first when fieldData reports a first page
     * or has not started. Each part runs between pushState and popState with a fresh ElementChar,
     * so the body's line, paragraph and table state resumes afterwards.
     */
    protected void renderHeadersAndFooters(boolean forceProcessing, ElementSection section) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        if (!forceProcessing && (isInHeaderOrFooter() || sectionStarted || (currentTextbox != null)))
            return;

        sectionStarted = true;
        if ((process.getRenderExtent() & 2) != 0)
        {
            // sectionStarted is already set here, so later calls on this page return early even
            // though nothing was rendered.
            flushLines(3);
            return;
        }

        // header
        boolean treatAsFirstPage = fieldData.isFirstPage() || !fieldData.isStarted();
        final int hdr = section.getHeaderIndex(fieldData.getPageIndex(), true, treatAsFirstPage);
        final int ftr = section.getHeaderIndex(fieldData.getPageIndex(), false, treatAsFirstPage);

        // Body text is queued before inHeader is set, so it is not marked as header content.
        flushLines(3);
        inHeader = true;
        PageHeader header = section.getHeader(hdr);
        if (header != null && header.hasContent())
        {
            pushState();
            currentChar = new ElementChar();
            final HeaderRenderer renderer = new HeaderRenderer(header.getContent(), this, section);
            renderer.run(true);
            flushPendingBorders();

            flushLines(3);
            popState();
            if (hdr != 0)
                renderedHeaders.add(header);
        }
        inHeader = false;

        // footer
        inFooter = true;
        header = section.getHeader(ftr);
        renderHeaderItem(header, ftr, 4, section);

        // Anything left in the buffer after the footer is discarded so it does not leak into the
        // body.
        lineBuffer.clear();
        inFooter = false;
    }

    /**
     * Renders one header or footer item the same way as the header block above and records it in
     * renderedHeaders when itemType differs from handledType; items without content are ignored.
     */
    private void renderHeaderItem(PageHeader item, int itemType, int handledType, ElementSection section) throws TemplateParseException, OutputLimitationException, InvalidImportException, IOException
    {
        if (item != null && item.hasContent())
        {
            pushState();
            currentChar = new ElementChar();
            final HeaderRenderer renderer = new HeaderRenderer(item.getContent(), this, section);
            renderer.run(true);
            flushPendingBorders();

            flushLines(3);
            popState();
            if (itemType != handledType)
                renderedHeaders.add(item);
        }
    }

    /**
     * Text before the table is flushed first. The table is pushed even when it has no rows so the
     * pop in processTableEnd stays balanced; only tables with rows get a TableLevel and mark the
     * page as having content.
     */
    @Override
    public void processTable(ElementTable elem) throws IOException
    {
        flushLines(3);
        tableStack.push(elem);
        if (elem.getRowCount() == 0)
            return;

        fieldData.setPageHasContent(true);

        pushTableLevel(new TableLevel());
    }

    /**
     * Borders are queued at the table end, after every cell background and line of the table, so
     * they are executed after them. The asserts require that all cell text was flushed and that a
     * table level exists.
     */
    @Override
    public void processTableEnd(ElementTableEnd elem) throws IOException
    {
        tableStack.pop();
        if (elem.getTable().getRowCount() == 0)
            return;

        AssertException._assert(lineBuffer.size() == 0);
        AssertException._assert(getTableLevel() != null);

        queueTable(elem.getTable());
    }

    /**
     * The row is pushed before the hidden and empty checks so processRowEnd always has an entry to
     * pop. The level's background is cleared until the first cell of the row sets it again.
     */
    @Override
    public void processRow(ElementRow elem) throws IOException
    {
        rowStack.push(elem);
        if (elem.isHidden())
            return;

        AssertException._assert(lineBuffer.size() == 0);
        if (elem.getCellCount() == 0)
            return;

        fieldData.setPageHasContent(true);


        // We will clear this when we re-set after flushing backgrounds at the start of the cell.
        AssertException._assert(getTableLevel() != null);
        ((TableLevel)getTableLevel()).backgroundColor = null;
    }

    @Override
    public void processRowEnd(ElementRowEnd elem) throws IOException, OutputLimitationException
    {
        // Lines still pending in the row are queued before the row is popped so they are
        // attributed to it.
        flushLines(3);
        rowStack.pop();
    }

    /**
     * The cell is pushed before the hidden-row check so processCellEnd always pops a matching
     * entry. Visible cells set the clip rectangle, queue their background and record merge owners.
     * Rotation is (360 − angle) % 360, so an angle of 90 gives 270 and an angle of 0 gives 0.
     */
    @Override
    public void processCell(ElementCell elem) throws IOException
    {
        cellStack.push(elem);

        final ElementRow cellRow = (ElementRow)elem.getParent();
        if (cellRow.isHidden())
            return;

        ((TableLevel)getTableLevel()).clipRect = elem.getClipRect();

        queueCellBackground(elem);
        clearCellState();
        fieldData.setPageHasContent(true);

        if ((elem.getMergeOwner() != null) && (cellIndexMap.get(elem.getMergeOwner()) == null))
            cellIndexMap.put(elem.getMergeOwner(), pageNumber);

        if (isInTable())
            cellRotation = (360 - getCell().getCellProps().getTextDirection().getAngle()) % 360;
    }

    /**
     * Clip precedence: a clipped textbox's own rectangle wins; outside tables there is no clip;
     * inside a table the current level's cell clip is used when the level is a TableLevel.
     */
    private RectangleInt getClipArea()
    {
        if ((currentTextbox != null) && currentTextbox.isClipped())
            return new RectangleInt(currentTextbox.getX(), currentTextbox.getY(), currentTextbox.getBoxWidth(), currentTextbox.getBoxHeight());

        if (getTableDepth() == 0)
            return null;

        final Object tl = getTableLevel();
        if (!(tl instanceof TableLevel))
            return null;

        return ((TableLevel)tl).clipRect;
    }

    /**
     * Cells merged into another cell queue nothing, since the owner's background covers them. A
     * cell without shading only clears the stored background so the table background shows.
     * Otherwise a background operation is queued and the shading color is resolved against the
     * theme and the cell's first character and stored on the level.
     */
    private void queueCellBackground(ElementCell elem)
    {
        if (elem.getMergeOwner() != null)
            return;

        ((TableLevel)getTableLevel()).backgroundColor = null;
        if (elem.getCellProps().getShading().isEmpty())
            return; // just bail, table background shows through

        final RenderOp.CellBackground cellBackground = new RenderOp.CellBackground(document.getDocHeader().getTheme(), getTable(), getRowIndex(), getColumnIndex());
        renderQueue.add(currentTextbox, cellBackground, isInHeaderOrFooter());
        final ElementChar firstChar = Element.getFirstChar(elem);

        ((TableLevel)getTableLevel()).backgroundColor = elem.getCellProps().getShading().resolve(elem.findDocHeader().getTheme(), firstChar);
    }

    @Override
    public void processCellEnd(ElementCellEnd elem) throws IOException
    {
        // NOTE: always call even if no clip (clears the line buffer).
        flushLineBuffer(3, true);
        ((TableLevel)getTableLevel()).clipRect = null;
        cellRotation = 0;
        cellStack.pop();
    }

    /**
     * The formatting element is appended to the line so later text uses it, and becomes the
     * current formatting for lines queued afterwards.
     */
    @Override
    public void processChar(ElementChar elem) throws IOException
    {
        final ListIterator<Element> li = lineBuffer.listIterator(lineBuffer.size());
        while (li.hasPrevious())
        {
            final Element element = li.previous();
            if (!(element instanceof ElementChar))
                continue;

            final ElementChar ec = (ElementChar) element;
        }

        lineBuffer.add(elem);
        currentChar = elem;
    }

    /**
     * A break type of 1 flushes with mode 5 and any other with mode 2; the end-of-line then
     * becomes the line reference for following text.
     */
    @Override
    public void processEoln(ElementEoln elem) throws IOException
    {
        if (elem.getBreakType() == 1)
            flushLines(5);
        else
            flushLines(2);
        lastLine = elem;
        lineNumber++;
    }

    /**
     * Border handling runs before currentPara is updated, so a closing run ends at the previous
     * paragraph. Pending lines of the previous paragraph are flushed next, then the references
     * move to this paragraph. Extents are tracked for body text, and in headers or footers only
     * for sections with a column separator inside an element of type 58. Only a paragraph's first
     * fragment gets a bullet: split and continued paragraphs are skipped.
     */
    @Override
    public void processPara(ElementPara elem, ElementChar nextChar) throws IOException, OutputLimitationException
    {
        initParaRefs(previousPara);
        handleBorderPara(elem);

        flushLines(3);
        previousPara = elem;
        currentPara = elem;
        lastLine = elem;
        lineNumber = 0;

        final boolean trackSecMinY = (!inHeader && !inFooter) || ((currentSection != null) && currentSection.getColumns().hasSeparator() && (currentSection.getParentOfType(58) != null));
        if (trackSecMinY)
        {
            sectionMinY = Math.min(sectionMinY, elem.getBounds().y);
            sectionMaxY = Math.max(sectionMaxY, elem.getBounds().getBottom());
        }
        if (elem.getParaProps().hasBullet() && (elem.getBulletText() != null) && (elem.getSplitSource() == null) && !elem.isContinued())
            queueBulletLine(elem, nextChar);
    }

    /**
     * Rendering the section here makes sure the header and footer exist on any page that receives
     * a paragraph; a blank paragraph does not mark the page as having content.
     */
    @Override
    public void processParaEnd(ElementParaEnd elem) throws OutputLimitationException, TemplateParseException, InvalidImportException, IOException
    {
        renderCurrentSection();
        if (!elem.getPara().isBlank())
            fieldData.setPageHasContent(true);
    }

    /**
     * Fills currentPara and lastLine from the given paragraph only when they are still null.
     */
    private void initParaRefs(ElementPara prePara)
    {
        if (currentPara == null)
            currentPara = prePara;
        if (lastLine == null)
            lastLine = prePara;
    }

    /**
     * The bullet's y defaults to the paragraph top plus its first-line offset. The first child
     * that is not formatting, absolute position or alternate content decides: a text element
     * supplies its own y, anything else keeps the default. A tab is placed at the bullet's right
     * edge; for example bullet x 720 and measured width 180 put the tab at 900, with its width
     * taken from the bullet tab setting or 0 when unset.
     */
    private void queueBulletLine(ElementPara elem, ElementChar nextChar) throws OutputLimitationException, IOException
    {
        bulletList = elem.getParaProps().getSubList();
        ElementChar bulletChar = elem.getParaProps().getBulletChar();
        bulletChar.leftToRight = !elem.getParaProps().isRightToLeft();
        // If the paragraph starts with a text element, the bullet goes on the line of that text.
        int y = elem.getBounds().y + elem.getFirstLineOffset();

        for (Element elemOn : elem.getChildren())
        {
            if (elemOn instanceof ElementChar || elemOn instanceof ElementAbsPosition || elemOn instanceof ElementAlternateContent)
                continue; // doesn't matter

            if (elemOn instanceof ElementText)
                y = ((ElementText)elemOn).getY();
            break; // its what ever happens first (note cannot be a para br because of condition at start)
        }

        ElementText bulletText = new ElementText(elem.getBulletText());
        bulletText.setX(elem.getBulletX());
        bulletText.setY(y);
        bulletText.setWidth(pageWriter.measureText(bulletChar, elem.getBulletText()));
        ArrayList<Element> bulletElements = new ArrayList<>();
        bulletElements.add(bulletChar);
        bulletElements.add(bulletText);

        final int bulletRight = bulletText.getX() + bulletText.getWidth();
        int tabWidth = 0;
        if (elem.getParaProps().getTabSettings().getBulletTabWidth() != null)
            tabWidth = elem.getParaProps().getTabSettings().getBulletTabWidth();
        final TabAttributes tabAttributes = new TabAttributes(tabWidth);
        final ElementTab tab = new ElementTab(tabAttributes);
        tab.setPosition(bulletRight);
        tab.setTabWidth(tabWidth);
        bulletElements.add(tab);

        // The bullet line uses mode 1 and is kept in bulletBuffer until the next flush, which
        // queues it just before the paragraph's first line.
        bulletBuffer = new RenderOp.LineBuffer(bulletElements, currentSection, currentMark, getClipArea(), elem, lastLine, bulletChar, 1, cellRotation,
                getCurrentCell(), getCurrentRow(), getCurrentTable(), inHeader, inFooter);
        bulletList = null;
    }

    private void flushLines(int mode) throws IOException
    {
        flushLineBuffer(mode, false);
    }

    /**
     * The bullet is queued first so it precedes its line. A line operation is created only for
     * pending content, or at a cell end under PDF/UA even when the buffer is empty. The buffer is
     * cleared in every case, so content that never set linePending, such as formatting or link
     * markers alone, is dropped.
     */
    private void flushLineBuffer(int mode, boolean cellEnd) throws IOException
    {
        if (bulletBuffer != null)
            flushBulletLine();

        if (linePending || (cellEnd && isPdfUA)) {
            // End of line, draw the line of text.
            RenderOp.LineBuffer poLineBuffer = new RenderOp.LineBuffer(lineBuffer, currentSection, currentMark, getClipArea(), previousPara, lastLine, currentChar, mode, cellRotation,
                    getCurrentCell(), getCurrentRow(), getCurrentTable(), inHeader, inFooter);
            renderQueue.add(currentTextbox, poLineBuffer, isInHeaderOrFooter());
            linePending = false;
        }
        lineBuffer.clear();
    }

    private void flushBulletLine() throws IOException
    {
        renderQueue.add(currentTextbox, bulletBuffer, isInHeaderOrFooter());
        bulletBuffer = null;
    }

    /**
     * A paragraph counts as bordered when it has borders, or when it is not blank and has shading;
     * a blank paragraph with only shading does not. Transitions: a bordered paragraph with no open
     * run opens one; an unbordered paragraph closes the run; a bordered paragraph closes and
     * reopens the run when borders or shading differ or non-block content appeared since the run
     * started.
     */
    private void handleBorderPara(ElementPara elem) throws IOException
    {
        if (elem == lastBorderPara)
            return;

        lastBorderPara = elem;

        final boolean hasBB = !elem.isBlank() && !elem.getParaProps().getShading().isEmpty() || !elem.getParaProps().getBorders().isEmpty();

        if ((borderPara == null) && hasBB)
            borderPara = elem; // start of a border set
        else if ((borderPara != null) && !hasBB) // start of a non-bordered set
            flushPendingBorders();
        else if ((borderPara != null) && hasBB && (hasNonBlockContent || !elem.hasSameBorders(borderPara) || !elem.hasSameShading(borderPara)))
        {
            flushPendingBorders(); // beginning of new set with different borders
            borderPara = elem;
        }
    }

    Border columnBorder = Border.create(1, 4, ColorProperty.DEFAULT);
    /**
     * Draws count − 1 vertical separators spanning the tracked paragraph extent. x starts half a
     * gap left of the margin and each step adds a column width plus spacing, landing in the middle
     * of the gap: margin 1440, spacing 720 and first width 4320 give 1440 − 360 + 4320 + 720 =
     * 6120. Nothing is drawn without a separator, with one column, or when no extent was tracked.
     */
    private void drawColumnLines()
    {
        final ElementSection section = pendingSection != null ? pendingSection : currentSection;
        if (!section.getColumns().hasSeparator() || (section.getColumns().getCount() <= 1) || (sectionMinY == Integer.MAX_VALUE) || (sectionMaxY == Integer.MIN_VALUE))
            return;

        final ColumnProperties colProps = section.getColumns();
        int x = section.getLeftMargin() - colProps.getSpacing() / 2;
        for (int index = 0; index < colProps.getCount() - 1; index++)
        {
            ColumnProperties.Column column = colProps.getColumn(index);
            x += column.getWidth() + colProps.getSpacing();
            RenderOp.LineSegment lineSegment = new RenderOp.LineSegment(document.getDocHeader().getTheme(), columnBorder,
                new PointInt(x, sectionMinY), new PointInt(x, sectionMaxY));
            renderQueue.add(currentTextbox, lineSegment, isInHeaderOrFooter());
        }
    }

    /**
     * Form fields are rendered as form inputs when forms are supported and enabled; on success
     * fieldFormDepth makes shouldProcess skip the field's content until its end. Other fields wait
     * until complete, then are updated, and if their width changed the positioned elements of the
     * same paragraph are shifted to keep the line aligned.
     */
    @Override
    public void processField(ElementField field) throws IOException, OutputLimitationException
    {
        fieldStack.push(field);
        if (writeFieldsAsFields && pageWriter.supportsForms())
        {
            if (field instanceof IElementForm)
            {
                flushLines(0);
                IElementForm form = (IElementForm) field;
                field.evaluate(fieldData, currentChar, document);
                if (renderForm(form))
                {
                    fieldFormDepth++;
                    return;
                }
            }
        }

        if (!field.isComplete())
            return;

        // The field is going to update the last line which only includes the field and not any real contents. So we
        // need to change where the field starts for any content rendered *after* it (on the same line) to the right
        // when it changes text length or other places the whole end of line is offset (e.g. right aligned tabs).
        // When RIGHT/CENTER align, we need to process the elems *before* this one as well.
        final int beforeWidth = field.getBounds(lastLine).width;
        // The update is bounded by the current section when it has a previous sibling, otherwise
        // by the field itself.
        final Element endElem = currentSection.getPrev() != null ? currentSection : field;
        field.update(fieldData, currentChar, document, endElem);
        final int afterWidth = field.getBounds(lastLine).width;
        if (beforeWidth == afterWidth)
            return;

        if (!(field.getParent() instanceof ElementPara))
            return;

        // find the tab marker
        final ElementPara parent = (ElementPara)field.getParent();
        int align = parent.getParaProps().getAlignment().getCode();
        ElementTab startTab = null;
        DocIterator di = new DocIterator(parent.getChildren());
        while (di.hasNext())
        {
            final Element elemOn = di.nextElement();
            if (elemOn.getReferenceId() == field.getReferenceId())
                break;
            if (!(elemOn instanceof ElementTab))
                continue;
            startTab = (ElementTab)elemOn;
            align = startTab.getAttributes().getAlignment();
        }

        // Worked example: width 200 grows to 500, adjust 300. Case 99 moves elements before and
        // inside the field left by 150 and elements after it right by 150; case 108 and the
        // default move only later elements right by 300; case 114 moves earlier elements left by
        // 300. Integer halving drops a remainder, so adjust 301 gives 150 each way.
        final int adjust = afterWidth - beforeWidth;
        int leftAjust;
        int rightAdjust;
        switch (align)
        {
            case 99 :
                leftAjust = adjust / 2;
                rightAdjust = adjust / 2;
                break;

            case 108 :
                // only adjust stuff after name field
                leftAjust = 0;
                rightAdjust = adjust;
                break;

            case 114 :
                // whole line must be adjusted.
                leftAjust = adjust;
                rightAdjust = 0;
                break;

            default :
                leftAjust = 0;
                rightAdjust = adjust;
                break;
        }

        // 0 = waiting to find tab, 1 = waiting to get to field, 2 = inside the field, 3 = after the field
        int mode = startTab == null ? 1 : 0;
        // Second pass: in mode 0 tabs are only compared against startTab, so the starting tab
        // itself does not end the pass; from mode 1 on, the next tab ends it, so only the run up
        // to the following tab stop is shifted.
        di = new DocIterator(parent.getChildren());
        while (di.hasNext())
        {
            final Element elemOn = di.nextElement();
            if (mode == 0)
            {
                if (elemOn.getReferenceId() == startTab.getReferenceId())
                    mode = 1;
            }
            else if (elemOn instanceof ElementTab)
                break;
            else if ((mode == 1) && ((elemOn.getReferenceId() == field.getReferenceId())))
            {
                mode = 2;
            }
            else if ((mode == 2) && (elemOn instanceof ElementFieldEnd) && (((ElementFieldEnd)elemOn).getField().getReferenceId() == field.getReferenceId()))
                mode = 3;
            else if (elemOn instanceof ElementPosition)
            {
                final ElementPosition position = (ElementPosition)elemOn;
                if ((mode == 1) || (mode == 2))
                    position.setX(position.getX() - leftAjust);
                else
                    position.setX(position.getX() + rightAdjust);
            }
        }
    }

    @Override
    public void processFieldEnd(ElementFieldEnd elem) throws IOException, OutputLimitationException
    {
        // The pop is guarded so an end element without a stacked field does not throw
        // EmptyStackException.
        if (fieldStack.size() > 0)
            fieldStack.pop();

        // This mirrors the increment in processField. It is guarded at zero, like content
        // controls.
        if (writeFieldsAsFields && pageWriter.supportsForms() && elem.getField() instanceof IElementForm && fieldFormDepth > 0)
            fieldFormDepth--;
    }

    /**
     * Checks every stacked field, not just the innermost, so an incomplete outer field keeps
     * suppressing output.
     */
    private boolean hasIncompleteField()
    {
        for (ElementField fieldOn : fieldStack)
        {
            if (!fieldOn.isComplete())
                return true;
        }
        return false;
    }

    /**
     * Pending text is flushed so it is queued before the form. The depth rises only when the form
     * was rendered; otherwise the control's content is laid out as ordinary text.
     */
    @Override
    public void processContentControl(ElementContentControl elem) throws IOException, OutputLimitationException
    {
        flushLines(0);
        if (writeFieldsAsFields && pageWriter.supportsForms())
        {
            // Render PDF Form input
            if (elem instanceof IElementForm)
            {
                elem.applyCharFormat(currentChar);
                if (renderForm((IElementForm)elem))
                {
                    contentControlDepth++;
                }
            }
        }
    }

    @Override
    public void processContentControlEnd(ElementContentControlEnd elem) throws IOException, OutputLimitationException
    {
        // The decrement mirrors processContentControl and is guarded at zero so an unmatched end
        // cannot make the depth negative.
        if (writeFieldsAsFields && pageWriter.supportsForms() && elem.getControl() instanceof IElementForm && contentControlDepth > 0)
        {
            contentControlDepth--;
        }
    }

    /**
     * Returns false when the form has no extent on the current line, so the caller lays out its
     * content as ordinary text. The plain-text content control is tested before IElementFormText
     * because it is also cast to that type; it takes paragraph properties from its first child
     * paragraph or its parent paragraph, character properties from that paragraph's first child,
     * and text from its first child if that is text, else the paragraph's plain text. True is
     * returned once an extent exists, whichever branch matched.
     */
    private boolean renderForm(IElementForm form) throws IOException, OutputLimitationException
    {
        RectangleInt extent = form.getExtent(lastLine);
        if (extent == null)
            return false; // no best fit, place in char order instead of error
        if (form instanceof ElementContentControlPlainText)
        {
            ElementContentControlPlainText textCtrl = (ElementContentControlPlainText)form;

            ElementParaProps paraProps = null;
            ElementChar chrProps = null;
            String text = ((IElementFormText)form).getText();
            if (textCtrl.getChildren().size() > 0)
            {
                Element element = textCtrl.getChildren().getFirst();
                ElementPara para = (element instanceof ElementPara) ? (ElementPara)element : textCtrl.getParent() instanceof ElementPara ?
                        (ElementPara)textCtrl.getParent() : null;
                if (para != null)
                {
                    paraProps = para.getParaProps();
                    if (para.getChildren().size() > 0 && para.getChildren().getFirst() instanceof ElementChar)
                        chrProps = (ElementChar)para.getChildren().getFirst();
                    text = element instanceof ElementText ? ((ElementText) element).getText() : para.getPlainText();
                }
            }
            pageWriter.addTextField(extent, paraProps, chrProps, form.getFieldName(), text, textCtrl.isMultiLine(), form.getToolTip());
        }
        else if (form instanceof IElementFormText)
        {
            pageWriter.addTextField(extent, null, null, form.getFieldName(), ((IElementFormText)form).getText(), false, form.getToolTip());
        }
        else if (form instanceof IElementFormDropDown)
        {
            pageWriter.addDropDown(extent, form.getFieldName(), ((IElementFormDropDown)form).getItems(), ((IElementFormDropDown)form).getValues(), ((IElementFormDropDown)form).getSelectedIndex(),  form.getToolTip(), form.isEditable());
        }
        else if (form instanceof IElementFormCheckBox)
        {
            pageWriter.addCheckBox(extent, (IElementFormCheckBox)form);
        }
        return true;
    }

    /**
     * Visible text only: text with hidden formatting or inside a hidden row is ignored. Adjacent
     * display runs stay on one line when the gap is at most 2 units; for left-to-right text,
     * previous x 1000 and width 300 with new x 1301 stay together, while new x 1310 flushes first.
     * For right-to-left text a flush happens only when neither edge meets within 2 units. Runs
     * inside a content control are never split this way.
     */
    @Override
    public void processDisplay(ElementDisplay elem) throws IOException, OutputLimitationException, TemplateParseException, InvalidImportException
    {
        boolean isHidden = currentChar.isHidden();
        ElementRow parentRow = (ElementRow)elem.getParentOfType(16);
        boolean parentRowHidden = parentRow != null && parentRow.isHidden();

        if (!isHidden && !parentRowHidden)
        {
            bufferCurrentChar();
            if(!lineBuffer.isEmpty())
            {
                if (lineBuffer.get(lineBuffer.size() - 1) instanceof ElementDisplay &&
                    !(elem.getParent() instanceof ElementContentControl))
                {
                    ElementDisplay display = (ElementDisplay) lineBuffer.get(lineBuffer.size() - 1);

                    if (!currentPara.getParaProps().isRightToLeft())
                    {
                        if (Math.abs((display.getX() + display.getWidth()) - elem.getX()) > 2)
                            flushLines(0);
                    }
                    else
                    {
                        DebugSupport.pause();
                        if (Math.abs((elem.getX() + elem.getWidth()) - display.getX()) > 2)
                            if (Math.abs((display.getX() + display.getWidth()) - elem.getX()) > 2)
                                flushLines(0);
                    }

                }
            }

            //check which checkbox glyphs can be found in the font and inject spaces between text that has checkboxes
            List<ElementText> textElems = new ArrayList<>();
            // When the font, as seen by java.awt.Font, cannot display both checkbox characters,
            // the text is split and the boxes are drawn separately; a null result means only boxes
            // were present and were already drawn, so no text is added.
            if (elem.getText().contains("\u2612") || elem.getText().contains("\u2610"))
            {
                final String fontAscii = currentChar.getFont().getAsciiName();
                boolean fontContainsChar = fontAscii != null && new Font(fontAscii, Font.PLAIN, 12).canDisplay('\u2610') && new Font(fontAscii, Font.PLAIN, 12).canDisplay('\u2612');
                if (!fontContainsChar)
                {
                    textElems = splitCheckboxText((ElementText) elem);
                    if (textElems == null)
                    {
                        return; //no font fallback
                    }
                }
            }
            if (textElems.isEmpty()) // happens if no checkbox elements were replaced
                textElems.add((ElementText) elem);
            for (ElementText textElem : textElems)
            {
                if (textElem.getParent() instanceof ElementFieldUnknown)
                {
                    ElementFieldUnknown field = (ElementFieldUnknown) textElem.getParent();
                    String val = textElem.getText();
                    // Page fields show pageNumber + 1 because pageNumber is zero based; numpages
                    // shows the document's page count.
                    if (field.getFieldCode().equals("page"))
                    {
                        val = String.valueOf(pageNumber + 1);
                    }
                    else if (field.getFieldCode().equals("numpages"))
                    {
                        val = String.valueOf(document.getDocHeader().getPageCount());
                    }
                    textElem.setText(val);
                }
                lineBuffer.add(textElem);
                linePending = true;
                pageEmpty = false;
            }
        }
    }

    /**
     * Walks the text, collecting ordinary characters into runs. At each checkbox character the
     * pending run becomes a measured text element, then the box is drawn immediately through
     * addCheckBoxGlyph as a square 0.75 times the paragraph height, for example 240 giving 180,
     * and x advances by the run width or the box size. x starts at the paragraph's left edge, and
     * the parent is cast to ElementPara. Returns null when the text held only checkboxes.
     */
    private List<ElementText> splitCheckboxText(ElementText elem) throws OutputLimitationException, IOException
    {
        List<ElementText> textElems = new ArrayList<>();
        String text = elem.getText();
        RectangleInt paraRect = ((ElementPara) elem.getParent()).getBounds();
        int currentXPos = paraRect.getX();
        int checkboxSize = paraRect.getHeight();
        int scaledCheckboxSize = (int) (checkboxSize * checkboxScale);
        int fontSize = currentChar.getFontSize();
        String fontName = currentChar.getFontName();
        // When a font mapper exists, the run width is measured with the mapped font name and size,
        // so the split runs match the widths used elsewhere in layout.
        if (fontAdjuster.getFontMapper() != null)
        {
            fontName = fontAdjuster.getFontMapper().adjustFontName(fontAdjuster.getFontSettings(), fontName);
            fontSize = fontAdjuster.getFontMapper().adjustFontSize(fontSize);
        }

        StringBuilder sb = new StringBuilder();
        for (int i1 = 0; i1 < text.length(); i1++)
        {
            char c = text.charAt(i1);
            if (c == '\u2610' || c == '\u2612')
            {
                String newStr = sb.toString();
                sb.setLength(0);
                if (!newStr.isEmpty())
                {
                    ElementText newTextElem = createTextRun(elem, newStr, currentXPos, fontSize, fontName);
                    textElems.add(newTextElem);
                    currentXPos += newTextElem.getWidth();
                }
                ElementText checkboxElemText = new ElementText(elem);
                checkboxElemText.setText(String.valueOf(c));
                checkboxElemText.setX(currentXPos);
                checkboxElemText.setWidth(scaledCheckboxSize);
                RectangleInt extent = new RectangleInt(currentXPos, paraRect.getY(), scaledCheckboxSize, scaledCheckboxSize);
                pageWriter.addCheckBoxGlyph(extent, checkboxElemText);
                currentXPos += scaledCheckboxSize;
            }
            else
            {
                sb.append(c);
            }
        }
        if (sb.length() > 0)
        {
            String newStr = sb.toString();
            textElems.add(createTextRun(elem, newStr, currentXPos, fontSize, fontName));
        }
        if (textElems.isEmpty())
            return null; // only checkboxes, nothing left to add as text
        return textElems;
    }

    /**
     * Copies the source element with new text, x and a width measured through fontAdjuster with
     * the given font name and size.
     */
    private ElementText createTextRun(ElementText elem, String newStr, int currentXPos, int fontSize, String fontName) throws OutputLimitationException, IOException
    {
        ElementText newElemText = new ElementText(elem);
        int width = TextMeasure.measure(fontAdjuster, currentChar, newStr, fontSize, fontName);
        newElemText.setX(currentXPos);
        newElemText.setWidth(width);
        newElemText.setText(newStr);
        return newElemText;
    }

    /**
     * Link start and end markers go into the line so the line renderer knows which text is linked;
     * they do not set linePending.
     */
    @Override
    public void processLink(ElementLink elem) throws IOException
    {
        lineBuffer.add(elem);
        currentLink = elem;
    }

    @Override
    public void processLinkEnd(ElementLinkEnd elem) throws IOException, OutputLimitationException
    {
        lineBuffer.add(elem);
        currentLink = null;
    }

    /**
     * Bookmarks do not nest: an open one is written with its recorded bounds before the new one
     * replaces it. Pending text is flushed with mode 6 first, and bounds reset to -1 until a
     * picture or other caller reports a position.
     */
    @Override
    public void processMark(ElementMark elem) throws IOException
    {
        if (linePending)
            flushLines(6);
        if (currentMark != null)
            writeMark(currentMark);

        currentMark = elem;

        markMinX = markMinY = -1;
    }

    /**
     * Negative coordinates are clamped to 0; the first call stores the point and later calls keep
     * the minimum of each axis. For example (500, -20) then (300, 100) leaves (300, 0).
     */
    public void updateMarkBounds(int left, int top)
    {
        left = Math.max(left, 0);
        top = Math.max(top, 0);

        if (markMinX == -1)
        {
            markMinX = left;
            markMinY = top;
            return;
        }
        markMinX = Math.min(markMinX, left);
        markMinY = Math.min(markMinY, top);
    }

    @Override
    public void processMarkEnd(ElementMarkEnd elem) throws IOException
    {
        if (linePending)
            flushLines(3);
        // Nothing is written when no bookmark is open, or when no bounds were recorded and the end
        // names a different bookmark; a bookmark with bounds is written even if the names differ.
        if ((currentMark == null) || ((markMinX == -1) && !currentMark.getName().equals(elem.getMark().getName())))
            return;

        writeMark(currentMark);
        currentMark = null;
    }

    /**
     * A non-empty description becomes a single trimmed entry; otherwise an empty array is passed
     * with the recorded top-left bounds.
     */
    private void writeMark(ElementMark elem) throws IOException
    {
        String[] arr;
        if ((elem.getDescription() != null) && (elem.getDescription().length() > 0))
        {
            arr = new String[1];
            arr[0] = elem.getDescription().trim();
        }
        else
            arr = new String[0];

        pageWriter.addBookmark(elem, markMinX, markMinY, 0, arr);
    }

    // Note: the image is queued and drawn when the render queue is executed.
    @Override
    public void processPict(ElementPict elem) throws IOException, OutputLimitationException, TemplateParseException, InvalidImportException
    {
        // A picture that is the last child of the current paragraph flushes with mode 0, any other
        // with mode 2.
        if ((currentPara == elem.getParent()) && (currentPara.getChildren().getLast() == elem ))
            flushLines(0);
        else
            flushLines(2);

        if (currentMark != null)
            updateMarkBounds(elem.getX(), elem.getY());

        RectangleInt crop;
        // Only non-fixed, unanchored images in a table cell of a header or footer, outside
        // spreadsheets, are cropped, to the cell's padding rectangle, so their height does not
        // follow the line height.
        if (isInHeaderOrFooter() && isInTable() && !elem.getFixedSize().getValue() && !elem.isAnchored()
                && !document.getDocHeader().isSpreadsheet())
        {
            // keep the image height the same regardless of line height
            crop = getTable().getCellRect(getRowIndex(), getColumnIndex(), ElementTable.RECT_AREA.PADDING);
            // But still accept larger line heights for the case of embedded tables
            if (getTable().getRow(getRowIndex()).getRowProps().getExactHeight() != null)
            {
                float yBottom = crop.getY() * 1.05f;
                if (yBottom - crop.getY() > crop.getHeight()) {
                    crop.setBottom((int)yBottom);
                }
            }
        }
        else
            crop = null;

        // The picture is queued under its own element, not the textbox, and the header and footer
        // are rendered afterwards so a page holding only an image still gets them.
        renderQueue.add(elem, new RenderOp.PictureDraw(elem, currentLink, crop, inHeader, inFooter), isInHeaderOrFooter());
        pageEmpty = false;

        renderCurrentSection();
    }

    @Override
    public void processBreak(ElementBreak elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        // Pending text is queued before the break: mode 3 when the break ends its paragraph, mode
        // 2 when the paragraph continues. A break inside a paragraph still counts as ending it
        // when the next sibling is a paragraph, when it is the last child, when the previous
        // paragraph has no continuation, or, for break type 3 in a cell, when the cell layout ends
        // with a paragraph.
        if (linePending)
        {
            boolean endOfPara = !elem.isWithinPara();
            // Check if this break is really just at end of para (wrapping to next line in final implementation)
            if (!endOfPara)
            {
                if (elem.getNext() instanceof ElementPara)
                    endOfPara = true;
                else if (elem.isLast())
                {
                    DebugSupport.pause();
                    endOfPara = true;
                }
                else if (elem.getPrev() instanceof ElementPara)
                    endOfPara = ((ElementPara)elem.getPrev()).getContinuation() == null;
                else if ((elem.getBreakType() == 3) && (elem.getParent() instanceof ElementCell))
                {
                    final ElementCell cell = (ElementCell)elem.getParent();
                    endOfPara = cell.getLayout().endsWithPara(true);
                    DebugSupport.pauseIf(endOfPara);
                    DebugSupport.pauseIf(!endOfPara);
                }
            }

            // End of line, draw the line of text.
            int mode = endOfPara ? 3 : 2;
            RenderOp.LineBuffer poLineBuffer = new RenderOp.LineBuffer(lineBuffer, currentSection, currentMark, getClipArea(), currentPara, lastLine, currentChar, mode,
                    cellRotation, getCurrentCell(), getCurrentRow(), getCurrentTable(), inHeader, inFooter);
            renderQueue.add(currentTextbox, poLineBuffer, isInHeaderOrFooter());
            lineBuffer.clear();
            linePending = false;
            if (bulletBuffer != null)
            {
                flushBulletLine();
                bulletBuffer = null;
            }
        }

        // we intentionally ignore line-breaks
        switch (elem.getBreakType())
        {
            case 1 :
            case 2 :
                // If the last page element is a pdf, don't render the section (which would flush empty page at the end)
                final boolean breakNow = (elem.getNext() == null) && (
                        (elem.getParent() == null) ||
                        (elem.getParent().getNext() == null) ||
                        !(elem.getParent().getNext() instanceof ElementPdf));
                if (breakNow)
                    fieldData.setPageHasContent(true);
                breakToSection(breakNow, BreakUtil.getNextSection(elem));
                break;

            case 5 :
            case 6 :
                // Column breaks move to the next section only after as many breaks as there are
                // columns: with two columns, the first break makes breakCount 1 and stays, the
                // second makes it 2 and defers a page break.
                breakCount++;
                if (breakCount < (pendingSection != null ? pendingSection : currentSection).getColumns().getCount())
                    break;
                // Reached the number of columns, so need to go to next section.
                breakSection(false);
                break;
        }
    }

    /**
     * Without forcing, numPgBreaks pages are started and only the last shows its header; three
     * breaks show headers only on the third. Forcing starts a page without inserting one, so the
     * queue is not executed and pageNumber does not advance.
     */
    private void breakPages(int numPgBreaks, boolean forceNewPage) throws IOException, OutputLimitationException, TinyException, TemplateParseException
    {
        if (!forceNewPage)
        {
            for (int k = 0; k < numPgBreaks; k++)
                startNewPage((numPgBreaks > 0), (k == numPgBreaks - 1), false);
        }
        else
            startNewPageAt(true, true, false, false);
        breakCount = 0;
    }

    private void breakSection(boolean breakNow) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        breakToSection(breakNow, currentSection);
    }

    /**
     * Immediate breaks start the page at once, forcing a section start when a section is given,
     * and render that section's header and footer. Deferred breaks only set pendingPageBreak, so
     * shouldProcess takes them before the next element.
     */
    private void breakToSection(boolean breakNow, ElementSection sectionToUse) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        if (breakNow)
        {
            startPage((sectionToUse != null), true, false, true, sectionToUse);
            renderSection(sectionToUse != null ? sectionToUse : currentSection);
        }
        else
        {
            pendingPageBreak = true;
            // If one of the render ops is a picture, flush the queue now before proceeding.
            if (hasPendingPictures())
                executeRenderQueue();
        }

        breakCount = 0;
    }

    /**
     * Every worksheet after the first defers a page break. The worksheet becomes both current and
     * pending section, so the next startPage applies its page setup, and its extents start fresh.
     */
    @Override
    public void processWorksheet(ElementWorksheet elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        if (!firstWorksheet)
            breakSection(false);
        firstWorksheet = false;
        pendingSection = elem;
        currentSection = elem;
        renderCurrentSection();

        sectionMinY = Integer.MAX_VALUE;
        sectionMaxY = Integer.MIN_VALUE;
    }

    @Override
    public void processTab(ElementTab elem) throws IOException
    {
        int mode = 3;
        // If any later sibling is a break the line is flushed with mode 0, otherwise mode 3.
        for (Element elemOn = elem.getNext(); elemOn != null; elemOn = elemOn.getNext())
        {
            // we have to take any line break
            if (elemOn instanceof ElementBreak)
            {
                mode = 0;
                break;
            }
        }

        // The flush happens before the tab is added, so each tab starts a new buffer; a leader tab
        // sets linePending so its line is drawn even with no text after it.
        flushLines(mode);

        lineBuffer.add(elem);
        lastTab = elem;
        if (elem.getAttributes().hasLeader())
            linePending = true;
    }

    @Override
    public void processPdf(ElementPdf elem) throws IOException, OutputLimitationException, TemplateParseException
    {
        // A new page is needed when a break is pending or the current page already has content.
        final boolean createPage = pendingPageBreak || !pageEmpty;
        // Runnable cannot throw checked exceptions, so header rendering wraps them in
        // RuntimeException and the catch below rethrows IOException, OutputLimitationException and
        // TemplateParseException as themselves; any other cause leaves the RuntimeException as is.
        Runnable handleHeaderFooter = () ->
        {
            try
            {
                if(includeHeaderFooterOnImport)
                    renderHeadersAndFooters(true, currentSection);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        };

        try
        {
            pageWriter.insertPdf(elem, currentSection, createPage, handleHeaderFooter);
        }
        catch (RuntimeException re)
        {
            if (re.getCause() instanceof Exception)
            {
                final Exception innerException = (Exception) re.getCause();

                if (innerException instanceof IOException)
                    throw (IOException) innerException;
                else if (innerException instanceof OutputLimitationException)
                    throw (OutputLimitationException) innerException;
                else if (innerException instanceof TemplateParseException)
                    throw (TemplateParseException)innerException;
            }

            throw re;
        }
        if (createPage)
            pendingPageBreak = false;
        pageEmpty = false;
        super.processPdf(elem);
    }

    @Override
    public void processFootnote(ElementFootnote elem) throws IOException, OutputLimitationException
    {
        // Render type 3 draws nothing. Other types need a first child paragraph; the line sits at
        // that paragraph's vertical middle.
        if (elem.getRenderType().intValue() == 3)
            return;

        if ((elem.getChildren().size() == 0) || !(elem.getChildren().getFirst() instanceof ElementPara))
            return; // no para - should never happen

        final RectangleInt rect = ((ElementPara)elem.getChildren().getFirst()).getBounds();
        final Border footnoteLine = Border.create(1, 4, ColorProperty.DEFAULT);
        final int y = rect.y + rect.height / 2;
        if(elem.getRenderType() != null)
        {
            // Type 2 spans the full paragraph width, type 4 one third of it; x 1440 and width 9000
            // end the short line at 4440.
            switch (elem.getRenderType())
            {
                case 2:
                    final RenderOp.LineSegment contLineSegment = new RenderOp.LineSegment(document.getDocHeader().getTheme(), footnoteLine, new PointInt(rect.x, y), new PointInt(rect.x + rect.width, y));
                    renderQueue.add(currentTextbox, contLineSegment, isInHeaderOrFooter());
                    break;
                case 4:
                    final RenderOp.LineSegment lineSegment = new RenderOp.LineSegment(document.getDocHeader().getTheme(), footnoteLine, new PointInt(rect.x, y), new PointInt(rect.x + rect.width / 3, y));
                    renderQueue.add(currentTextbox, lineSegment, isInHeaderOrFooter());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void processTextbox(ElementTextbox textbox) throws IOException
    {
        // Outer text is flushed before pushState so it is queued outside the textbox, and the
        // textbox content starts with fresh line and table state.
        flushLines(6);
        pushState();
        currentTextbox = textbox;

        // Rotated textboxes with a positive text direction rotate their text by (360 − angle) %
        // 360, like cells.
        if ((currentTextbox.getTextDirection() > 0) && currentTextbox.isRotatedText())
            cellRotation = (360 - currentTextbox.getRotationAngle()) % 360;

        if ((currentTextbox.getBorder() != null) && !currentTextbox.getBorder().isEmpty())
        {
            RenderOp.TextboxBorder poTextbox = new RenderOp.TextboxBorder(document.getDocHeader().getTheme(), currentTextbox);
            renderQueue.add(currentTextbox, poTextbox, isInHeaderOrFooter());
        }
        if ((currentTextbox.getFill() != null) && !currentTextbox.getFill().isEmpty())
        {
            RenderOp.TextboxFill poTextbox = new RenderOp.TextboxFill(document.getDocHeader().getTheme(), currentTextbox);
            renderQueue.add(currentTextbox, poTextbox, isInHeaderOrFooter());
        }
    }

    @Override
    public void processTextboxEnd(ElementTextboxEnd textboxend) throws IOException
    {
        // Textbox text is flushed before popState so it is queued under the textbox.
        // currentTextbox and cellRotation are not in State, so they are cleared explicitly.
        flushLines(3);
        popState();
        currentTextbox = null;
        cellRotation = 0;
    }

    @Override
    public void finish() throws IOException, OutputLimitationException, TinyException, TemplateParseException
    {
        // Closing order: border run and column lines are queued, remaining text is flushed, the
        // queue is executed, then a deferred break is taken unless a pdf insert ended the
        // document, an empty last page is closed, and the writer is finalised and closed.
        if (borderPara != null)
            flushPendingBorders();
        drawColumnLines();
        flushLines(3);
        executeRenderQueue();

        if (isPdfUA)
            pageWriter.closeStructure();

        // A pdf insert as the last element already completed its page.
        if ((lastElement instanceof ElementPdf))
            pendingPageBreak = false;

        if (pendingPageBreak)
        {
            pendingPageBreak = false;
            startNewPage(false, true, false);
        }

        flushEmptyPage();
        pageWriter.applyReport(process);
        pageWriter.close();
        super.finish();
    }

    /**
     * Closes the current page through the writer only when nothing was written to it.
     */
    protected void flushEmptyPage() throws IOException, OutputLimitationException
    {
        // If the page is empty (started but no elements or breaks to create lines) make sure it is closed only once.
        if (pageEmpty)
            pageWriter.closeEmptyPage();
    }

    /**
     * Inserts a new page in the current section; see startPage for the sequence.
     */
    public void startNewPage(boolean forceSectionstart, boolean showHeader, boolean insertedPdf) throws IOException, OutputLimitationException, TinyException, TemplateParseException
    {
        startPage(forceSectionstart, showHeader, insertedPdf, true, currentSection);
    }

    public void startNewPageAt(boolean forceSectionstart, boolean showHeader, boolean insertedPdf, boolean insertPage) throws IOException, OutputLimitationException, TinyException, TemplateParseException
    {
        startPage(forceSectionstart, showHeader, insertedPdf, insertPage, currentSection);
    }

    /**
     * When insertPage is true the current page is finished first: lines, border run and column
     * lines are queued, the queue is executed, and an empty page is closed. Borders of open tables
     * are queued after the queue is emptied, so they are drawn with the next page. A pending
     * section then becomes current and sets page size, margins and background before beginPage.
     * Inserting advances pageNumber and fieldData, and clears pageEmpty and sectionStarted so the
     * next content renders headers again.
     */
    public void startPage(boolean forceSectionStart, boolean showHeader, boolean insertedPdf, boolean insertPage, ElementSection sectionToUse) throws IOException, OutputLimitationException, TinyException, TemplateParseException
    {
        if (insertPage)
        {
            if (linePending)
                flushLines(3);
            flushPendingBorders();
            drawColumnLines();
            executeRenderQueue();

            if (isPdfUA)
                pageWriter.closeStructure();

            borderPara = null;

            // queue the borders of every table level still open, starting with the outer most.
            for (int level = 1; level < getTableDepth(); level++)
            {
                if (getTableLevelAt(level) != null)
                    queueTable(getTableAt(level));
            }
            flushEmptyPage();
        }

        if (forceSectionStart && sectionToUse != currentSection) //force section start on given section on start before processing page
        {
            fieldData.startSection(sectionToUse, -1);
        }

        if (pendingSection != null) // may both be section begin and section end (like page break before titles)
        {
            currentSection = pendingSection;
            pendingSection = null;
            RgbColor background;
            // Page definition 10 takes the background from the section's page background when it
            // has a color; any other uses the document-wide background, resolved against the
            // theme.
            if (document.getDocHeader().getPageDefinition() == 10)
                background = (currentSection.pageBackground != null) && (currentSection.pageBackground.getColor() != null) ? currentSection.pageBackground.resolve(document.getDocHeader().getTheme()) : null;
            else
                background = document.getDocHeader().getBackground() == null ? null : document.getDocHeader().getBackground().resolve(document.getDocHeader().getTheme());
            // Margins are looked up with pageNumber + 1, computed before the increment below.
            pageWriter.setPageSetup(currentSection.getPageWidth().getValue(), currentSection.getPageHeight().getValue(),
                currentSection.getTopMargin(pageNumber + 1), currentSection.getBottomMargin(pageNumber + 1),
                currentSection.getRightMargin(), currentSection.getGutter(), background);
        }
        pageWriter.beginPage();

        if (insertPage)
        {
            pageNumber++;
            fieldData.nextPage(forceSectionStart);
        }

        // Page height is read again because page setup may have changed it; the writer is
        // initialised only when the header is to be shown.
        pageHeight = pageWriter.getPageHeight();
        if (showHeader)
            initPageWriter();

        if (insertPage)
        {
            pageEmpty = true;
            sectionStarted = false;
        }
    }

    /**
     * Replays queued operations in insertion order, dispatching on the wrapped operation's type;
     * pictures also receive dpi, and ShapeDraw is matched by exact class only. An unrecognised
     * type throws IllegalArgumentException. The writer is flushed and the queue emptied at the
     * end.
     */
    private void executeRenderQueue() throws IOException, OutputLimitationException
    {
        final Iterator it = renderQueue.iterator();
        while (it.hasNext())
        {
            final RenderOp po = (RenderOp)it.next();
            if (po.getOp() instanceof RenderOp.LineBuffer)
                ((RenderOp.LineBuffer)po.getOp()).render(pageWriter);
            else if (po.getOp() instanceof RenderOp.PictureDraw)
                ((RenderOp.PictureDraw)po.getOp()).render(pageWriter, pageHeight, dpi);
            else if (po.getOp().getClass() == RenderOp.ShapeDraw.class)
                ((RenderOp.ShapeDraw)po.getOp()).render(pageWriter, pageHeight);
            else if (po.getOp() instanceof RenderOp.ParaBorderTop)
                ((RenderOp.ParaBorderTop)po.getOp()).render(pageWriter, pageHeight);
            else if (po.getOp() instanceof RenderOp.ParaBorderBottom)
                ((RenderOp.ParaBorderBottom)po.getOp()).render(pageWriter, pageHeight);
            else if (po.getOp() instanceof RenderOp.CellBackground)
                ((RenderOp.CellBackground)po.getOp()).render(pageWriter, pageHeight);
            else if (po.getOp() instanceof RenderOp.TableBorders)
                ((RenderOp.TableBorders)po.getOp()).render(pageWriter, pageHeight);
            else if (po.getOp() instanceof RenderOp.LineSegment)
                ((RenderOp.LineSegment)po.getOp()).render(pageWriter, pageHeight);
            else if (po.getOp() instanceof RenderOp.TextboxBorder)
                ((RenderOp.TextboxBorder)po.getOp()).render(pageWriter, pageHeight);
            else if (po.getOp() instanceof RenderOp.TextboxFill)
                ((RenderOp.TextboxFill)po.getOp()).render(pageWriter, pageHeight);
            else
                throw new IllegalArgumentException("unsupported class " + po.getClass().getName());
        }

        flushRenderers();
    }

    protected void flushRenderers()
    {
        pageWriter.flush();
        renderQueue.clear();
    }

    /**
     * True when any queued operation is a picture; breakToSection then executes the queue before
     * deferring the break.
     */
    private boolean hasPendingPictures()
    {
        final Iterator it = renderQueue.iterator();
        while (it.hasNext())
        {
            final RenderOp po = (RenderOp) it.next();
            if (po.getOp() instanceof RenderOp.PictureDraw)
                return true;
        }
        return false;
    }

    protected void initPageWriter()
    {
        RenderOp.initPage(document.getDocHeader().getTheme(), pageWriter, pageHeight, currentSection, fieldData);
    }

    /**
     * Fills a control's extent with non-breaking spaces using the first text descendant as
     * template: count is width / 49 in integer steps, so width 1000 gives 20 spaces. The run is
     * inserted at the front of the line, tagged with the control's field name, and marks the line
     * as pending.
     */
    private void renderPlaceholderText(ElementContentControl elem)
    {
        ElementText elemText = null;
        DocIterator di = new DocIterator(elem.getChildren());
        while (di.hasNext())
        {
            final Element next = di.nextElement();
            if (next instanceof ElementText)
            {
                elemText = (ElementText)next;
                break;
            }
        }
        DebugSupport.pauseIf(elemText == null);
        RectangleInt extent = elem.getExtent(lastLine);
        StringBuilder sb = new StringBuilder();
        int spaceWidthTwips = 49;
        for (int i = 0; i < extent.getWidth() / spaceWidthTwips; i++)
            sb.append("\u00A0");

        final ElementText newText = elemText.derive(1, 0);

        newText.setText(sb.toString());
        newText.setWidth(extent.getWidth());
        lineBuffer.add(0, newText);
        newText.setTag(elem.getFieldName());
        pageEmpty = false;
        linePending = true;
    }

    /**
     * Shapes are queued under their own element with header/footer flags; end and group callbacks
     * add nothing.
     */
    @Override
    public void processShape(ElementShape elem) throws IOException, OutputLimitationException, TinyException
    {
        final RenderOp.ShapeDraw shape = new RenderOp.ShapeDraw(elem, document.getDocHeader().getTheme(), inHeader, inFooter);
        renderQueue.add(elem, shape, isInHeaderOrFooter());
    }

    @Override
    public void processShapeEnd(ElementShapeEnd elem) throws IOException, OutputLimitationException, TinyException
    {
    }

    @Override
    public void processGroupShape(ElementGroupShape elem) throws IOException, OutputLimitationException, TinyException
    {

    }

    @Override
    public void processGroupShapeEnd(ElementGroupShapeEnd elem) throws IOException, OutputLimitationException, TinyException
    {

    }

    /**
     * Returns null when no table is open; the row and cell getters below behave the same way.
     */
    private ElementTable getCurrentTable()
    {
        return tableStack.empty() ? null : tableStack.peek();
    }

    private ElementCell getCurrentCell()
    {
        return cellStack.empty() ? null : cellStack.peek();
    }

    private ElementRow getCurrentRow()
    {
        return rowStack.empty() ? null : rowStack.peek();
    }

    private boolean isInHeaderOrFooter()
    {
        return inHeader || inFooter;
    }

    public int getPageHeight()
    {
        return pageHeight;
    }

    /**
     * Created in the constructor; fontAdjuster supplies font mapping and text measurement for
     * checkbox splitting.
     */
    private LineBreaker lineBreaker;
    private DocState fontAdjuster;
    /**
     * Side of a split checkbox as a fraction of the paragraph height.
     */
    private final float checkboxScale = 0.75f;
}
