package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EquationException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.FontMeasurer;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Class for various body layout-specific functions.
 */
public class ContentFormatter {
    // layout objects
    // ---------------------------------------------------------------------------
    private ReportLayout moReportLayout;
    private SectionLayout moSectionLayout;
    private TableLayout moTableLayout;
    private ParagraphLayout moParagraphLayout;
    TextLineBuilder moLineLayout;
    private BlockLayout moFloatingLayout;
    private FootnoteManager moFootnoteManager;

    // other members
    // ---------------------------------------------------------------------------
    private Document document;
    private DocState context;

    /**
     * Position at the start of the current page.
     */
    private StoryPosition pageState;

    /**
     * Page start index of the last repeated layout pass.
     */
    private int lastStartIndex = -1;

    /**
     * Position at the start of the current section, for use with column balancing.
     */
    private StoryPosition altPageState;

    /**
     * Number of column balancing passes for the current section.
     */
    private int overflowCount;

    /**
     * Current target height for all columns when balancing columns in a multi-
     * column section.
     */
    private int columnTarget;

    /**
     * Amount of the balance target to adjust by each pass when binary-searching
     * for the correct height with column balancing.
     */
    private int columnDelta;

    /**
     * Minimum column height in twips; used in column balancing. This is computed
     * on the first column overflow pass.
     */
    private int minColumnHeight;

    /**
     * Max column height of the previous column balancing pass.
     */
    private int prevColumnMax;

    /**
     * Smallest max column height seen during column balancing.
     */
    private int firstColumnMax;

    /**
     * Set when the column balance target has fallen back to the smallest max
     * column height; the next balance attempt is then skipped.
     */
    private boolean columnsExhausted;

    /**
     * Position that column balancing rewinds to.
     */
    private StoryPosition overflowState;

    /**
     * Records the number of nested field elements we're inside of.
     */
    private int fieldDepth;

    /**
     * Current layout story, either main document, header or footnote.
     */
    private StoryState storyState;

    /**
     * List of story states, used as a stack while laying out footnotes or
     * headers
     */
    private ArrayList<StoryState> storyStack;

    /**
     * List of non-breaking elements waiting to be added to layout
     */
    private LinkedList<Element> pendingElements;

    /**
     * Run properties to apply to the pending elements
     */
    private ElementChar pendingRunProps;

    /**
     * Run properties current when the last shape started
     */
    private ElementChar shapeRunProps;

    private final int TIMEOUT_CHECK_INTERVAL = 10;
    /**
     * Number of elements laid out between checks of the report timeout.
     */
    private static int TIMEOUT_CHECK_PERIOD = 1000;
    private int checkCountdown = TIMEOUT_CHECK_PERIOD;

    /**
     * Document page count after the last imported PDF, or -1 if there was none.
     */
    private int lastPageCount = -1;

    private static Log log = Log.getLogger(ContentFormatter.class);

    /**
     * Master layout function; this is where document formatting is done.
     */
    public static void layout(ProcessReport proc, Document document, boolean horzPageBreaks)
            throws TagException, DataSourceException, IOException,
            TemplateParseException, OutputLimitationException, TinyException {
        AssertDocBody.assertDocument(document);
        ContentFormatter finalFormat = new ContentFormatter(proc, document);
        try {
            finalFormat.moReportLayout.layoutDocument(true);
        } catch (EquationException e1) {
            throw new DataSourceException("process()", e1, 1);
        }

        // Set page number to 1 for expressions, as we don't know the total page
        // count until layout is done.
        document.getHeader().setPageCount(1);

        AssertDocBody.assertDocument(document);

        DocIterator docIterator = new DocIterator(document);

        // Lay out all elements; at the end, keep going while the last page has to be laid out again.
        if (docIterator.hasNext()) {
            // advanceToNextPage is only reached once the iterator is exhausted, thanks to the
            // short-circuit. If it rewinds the page (returns false), the iterator has been moved
            // back to the page start, so hasNext is true again and the loop repeats. If it returns
            // true, the loop ends.
            do {
                Element element = docIterator.advance();
                finalFormat.layoutElement(element, docIterator, true);

            } while (docIterator.hasNext() ||
                    !finalFormat.advanceToNextPage(docIterator) && docIterator.hasNext());
        }

        AssertDocBody.assertDocument(document);

        // Add any final footnotes and compute the final paginated report.
        finalFormat.moFootnoteManager.placeFootnotes(docIterator, finalFormat.pageState.getIndex(),
                finalFormat.storyState.state, true);
        finalFormat.moReportLayout.paginate(horzPageBreaks);

        // A limit of 0 means no limit. The check runs after pagination, so the full layout is done
        // before a report over the limit is rejected; with a limit of 10, an 11-page report
        // throws.
        int maxPages = proc.getMaxReportPages();
        if ((maxPages != 0) && (document.getHeader().getPageCount() > maxPages))
            throw new LicenseException(4,
                    "This license limits reports to " + maxPages + " pages");

        // Reset the formatter
        finalFormat.context.getFormatter().reset();

        AssertDocBody.assertDocument(document);
    }

    /**
     * Creates all the layout classes and objects.
     */
    private ContentFormatter(ProcessReport process, Document document)
            throws IOException, OutputLimitationException {
        this.document = document;

        // Hyphenation applies only to page-based reports, when the property is "on", or "template"
        // with the template's hyphenate flag set.
        boolean hyphenateBreaks = (process.isPageBasedReport() &&
                ((process.getProperties().getString("report.hyphenate").equals("on"))
                        || (process.getProperties().getString("report.hyphenate").equals("template") &&
                        document.getHeader().getHyphenateProp().isSet())));

        FontMeasurer formatter = new FontMeasurer((hyphenateBreaks) ? 1 : 0, process.getProperties());
        formatter.setEmbedFontMap(document.getHeader().baseFonts);

        this.context = new DocState(process, document.getHeader(), formatter, hyphenateBreaks);

        // Story stack
        this.storyStack = new ArrayList<StoryState>();
        // The document story must exist before the page positions are created, since they capture
        // the current story state.
        pushStory(StoryState.StoryType.DOCUMENT, this.document.getHeader().getSection());

        pendingElements = new LinkedList<Element>();
        pageState = new StoryPosition(storyState);
        altPageState = new StoryPosition(storyState);

        // Create all layout objects, which hold the core layout code.
        moReportLayout = new ReportLayout(process, document, this.context);
        moSectionLayout = new SectionLayout(this.context);
        moTableLayout = new TableLayout(this.context);
        moParagraphLayout = new ParagraphLayout(this.context, process.getProperties());
        moLineLayout = new TextLineBuilder(this.context);
        moFloatingLayout = new BlockLayout(this.context);
        moFootnoteManager = new FootnoteManager(this.context);
    }

    /**
     * Performs the layout for this element and any of its children.
     */
    private void layoutElement(Element element, DocIterator docIterator, boolean canBreakPage)
            throws TagException, IOException, DataSourceException,
            TemplateParseException, OutputLimitationException, TinyException {
        // Post-decrement means the timeout check runs on the call that sees the counter at 0.
        // Starting from 1000, that is the 1001st element, and then every 1001 elements after each
        // reset.
        if (checkCountdown-- <= 0) {
            context.getProcess().checkTimeout();
            checkCountdown = TIMEOUT_CHECK_PERIOD;
        }

        int trailingHeight = docIterator.totalHeight(); //always compute and use this to properly set the status

        /* Special handling for runs: a group of run elements is queued and laid
           out together once a different element is reached. While the last run
           is hidden, the queued elements are laid out instead of queuing more. */
        switch (element.getType()) {
            // Runs, and the types 9, 47, 49 and 55, are queued rather than laid out one by one.
            // The queue is flushed as one line run when any other element type arrives. While the
            // last run is hidden, those four types flush the queue and are not queued themselves.
            case Element.TYPE_CHAR:
                pendingElements.add(element);
                break;
            case Element.TYPE_TEXT:
            case Element.TYPE_FOOTNOTE_REFERENCE:
            case Element.TYPE_FOOTNOTE_REF:
            case Element.TYPE_SYMBOL:
                if (storyState.state.lastChar != null && storyState.state.lastChar.isHidden()) {
                    if (pendingElements.size() > 0) {
                        moLineLayout.layoutRun(docIterator, storyState, moFloatingLayout.getActiveBlocks(),
                                pendingElements, pendingRunProps, false);
                        pendingElements.clear();
                    }
                    break;
                }
                pendingElements.add(element);
                break;
            default:
                if (pendingElements.size() > 0) {
                    moLineLayout.layoutRun(docIterator, storyState, moFloatingLayout.getActiveBlocks(),
                            pendingElements, pendingRunProps, false);
                    pendingElements.clear();
                    if (storyState.state.lastChar != null)
                        pendingRunProps = storyState.state.lastChar;
                }
                break;
        }

        // Early breakout if this element is part of a nested expression
        if ((fieldDepth > 0) || (element instanceof ElementField)) {
            if ((element instanceof ElementField) &&
                    ((fieldDepth > 0) || !((ElementField) element).isUnknownField()))
                fieldDepth++;
            boolean isEnd = element instanceof ElementFieldEnd;
            if (isEnd)
                fieldDepth--;
            if ((fieldDepth > 0) || isEnd) {
                element.setStatus((storyState.hasRoomFor(trailingHeight)) ? (byte) 4 : (byte) 1);
                return;
            }
        }

        // If this item fits at the current position, then clear the status of the
        // element prior to this one, which may have been set to partially laid out.
        if (storyState.hasRoomFor(trailingHeight))
            clearPrevElementStatus(element);

        boolean isPdfBreak = false;

        // Dispatch to a specific layout based on element type
        switch (element.getType()) {
            case Element.TYPE_BREAK: // break
                moFootnoteManager.handleBreak(docIterator, storyState, (ElementBreak) element);
                break;
            case Element.TYPE_CELL: // cell
                storyState.pushState(false);
                moTableLayout.layoutCell(docIterator, storyState, (ElementCell) element);
                break;
            case Element.TYPE_CHAR: // run
                storyState.state.lastChar = (ElementChar) element;
                element.setStatus((storyState.hasRoomFor(trailingHeight)) ? (byte) 4 : (byte) 1);
                break;
            case Element.TYPE_EOLN: // end of line
                moParagraphLayout.endLine(storyState, (ElementEoln) element,
                        moFloatingLayout);
                break;
            case Element.TYPE_FIELD: // field
                storyState.pushState(true);
                moParagraphLayout.layoutField(docIterator, document, storyState, (ElementField) element);
                break;
            case Element.TYPE_PARA: // paragraph
                storyState.pushState(true);
                ElementPara para = (ElementPara) element;
                moParagraphLayout.layoutParagraph(docIterator, storyState, para,
                        moFloatingLayout.getActiveBlocks());

                // Paragraphs in tables may need a leading tab.
                if (docIterator.inTable() && para.getParaProps().getCalculatedTabList(storyState.currentSection).isSingleBarTab()) {
                    DebugException2.breakIfDebug();
                    // The leading tab is laid out once for the paragraph and is not added to the
                    // document body.
                    TabAttributes tabAttrs = new TabAttributes(720, '#', ' ');
                    ElementTab tab = new ElementTab(tabAttrs);
                    moLineLayout.layoutTab(docIterator, storyState, tab, 0);
                }
                break;
            case Element.TYPE_PICT: // picture
                moFloatingLayout.layoutPict(docIterator, storyState, (ElementPict) element,
                        document.getHeader().isExcelFormat());
                // Set up for layout to continue below the shape.
                moFloatingLayout.advanceAfterFloat(storyState, (ElementPict) element);
                break;
            case Element.TYPE_TAB: // tab
                moLineLayout.layoutTab(docIterator, storyState, (ElementTab) element, 0);
                break;
            case Element.TYPE_TEXT:
                if (storyState.state.lastChar != null && storyState.state.lastChar.isHidden())
                    element.setStatus((storyState.hasRoomFor(trailingHeight)) ? (byte) 4 : (byte) 1);
                break;
            case Element.TYPE_FIELD_END: // field end
                moParagraphLayout.layoutFieldEnd(docIterator, storyState, (ElementFieldEnd) element);
                // Pop state at the end of the field, restoring starting position for the
                // fields's paragraph...
                storyState.popState(true, true);
                break;
            case Element.TYPE_CONTENT_CONTROL: // content control
                storyState.pushState(true);
                moParagraphLayout.clampControlToLine(storyState.state, (ElementContentControl) element);
                break;
            case Element.TYPE_CONTENT_CONTROL_END: // content control end
                moParagraphLayout.layoutContentControlEnd(docIterator, storyState, (ElementContentControlEnd) element);
                // Pop state at the end of the content control, restoring starting position for the
                // paragraph...
                storyState.popState(true, true);
                break;
            case Element.TYPE_GROUP_SHAPE: // group shape, mark position
                storyState.pushState(false);
                moFloatingLayout.layoutGroupShape(docIterator, storyState, (ElementGroupShape) element);
                break;
            case Element.TYPE_GROUP_SHAPE_END: // group shape end, restore the position
                moFloatingLayout.endGroupShape(storyState.state, (ElementGroupShapeEnd) element);
                storyState.popState(false, false);
                break;
            case Element.TYPE_TEXTBOX: // textbox, save state
                storyState.pushState(false);
                ElementTextbox textbox = (ElementTextbox) element;
                moFloatingLayout.startTextbox(docIterator, storyState, textbox);
                break;
            case Element.TYPE_TEXTBOX_END: // textbox end
                ElementTextboxEnd endTextbox = (ElementTextboxEnd) element;
                moFloatingLayout.endTextbox(this, docIterator, storyState.state, endTextbox);
                storyState.popState(false, false);
                // The float advance applies to the restored outer state, so it must come after the
                // pop.
                moFloatingLayout.advanceAfterFloat(storyState, (ElementTextbox) endTextbox.getOwner());
                // No room for next object?
                if (!storyState.hasRoomFor(0) && storyState.state.para != null)
                    storyState.state.para.setStatus((byte) 1);
                break;
            case Element.TYPE_ROW: // row
                storyState.state.row = (ElementRow) element;
                moTableLayout.layoutRow(docIterator, storyState, (ElementRow) element);
                break;
            case Element.TYPE_ROW_END: // row end
                ElementRowEnd rowEnd = (ElementRowEnd) element;
                moTableLayout.endRow(this, docIterator, storyState, rowEnd);
                storyState.state.row = null;

                ElementRow row = rowEnd.getRow();
                // Reset the element before the table if this row had to be reset.
                if (!row.getRowProps().isKeepTogether() &&
                        (row.getStatus() == 3)) {
                    Element prevElement = docIterator.currentTable().getPrev();
                    if ((prevElement != null) && (prevElement.getStatus() == 4))
                        prevElement.setStatus((byte) 3);
                }
                break;
            case Element.TYPE_CELL_END: // cell end
                ElementCellEnd cellEnd = (ElementCellEnd) element;
                moTableLayout.endCell(docIterator, storyState, cellEnd);
                // Only update the row size via the child cell for non-repeating rows.
                LayoutState cellState = storyState.state;

                // Pop the cell's layout state, without advancing the y-position
                storyState.popState(false, false);

                // If the cell is merged down, don't update the parent Y; this will be
                // updated on the last cell of the vertical merge cell set...
                if (!cellEnd.getCell().isMerged() || cellEnd.getCell().isVertMergeLast()) {
                    storyState.state.yTop = Math.max(storyState.state.yTop, cellState.yTop);
                    storyState.state.yStart = Math.max(storyState.state.yStart, cellState.yStart);
                }
                break;
            case Element.TYPE_TABLE: // table
                storyState.pushState(true);
                ElementTable tbl = (ElementTable) element;
                moTableLayout.layoutTable(docIterator, storyState, tbl, moFloatingLayout);
                break;
            case Element.TYPE_TABLE_END: // table end
                ElementTableEnd tableEnd = (ElementTableEnd) element;
                ElementTable table = tableEnd.getTable();
                moTableLayout.endTable(docIterator, storyState, tableEnd);
                // The table bottom is recorded as the story's max y before its state is popped.
                storyState.setMaxY(storyState.state.yTop);

                // Floating tables keep the larger vertical position.
                if (table.isFloating()) {
                    // For a floating table, the outer position keeps whichever y start is lower on
                    // the page: the table's or its own.
                    int yMax = storyState.state.yStart;
                    // Pop the table's layout state, without advancing the y-position
                    storyState.popState(false, false);
                    storyState.state.yStart = Math.max(yMax, storyState.state.yStart);

                    // The table, taken off the active blocks when it started, is placed as a
                    // floating block so the text that follows flows around it.
                    moFloatingLayout.deferBlock(docIterator, storyState, table);
                } else {
                    // Pop the table's layout state, including y-position
                    storyState.popState(false, true);
                }

                // Table was not floating; clear the last paragraph and line
                if (!table.isFloating()) {
                    LayoutState layoutState = storyState.state;
                    storyState.state.lastPara = null;
                    layoutState.lastLine = null;
                }
                break;
            case Element.TYPE_SECTION: { // section
                ElementSection section = (ElementSection) element;

                // Is this a section break without a page break, and was there not a previous page break?
                if ((section.getPageBreak() == 0) &&
                        (section.computePageBreak(context.getHeader().getPageCount(),
                                storyState.currentSection) == 0) &&
                        !storyState.state.pendingBreak) {
                    // For column balancing, advance to next column if one exists, otherwise
                    // update the column target...
                    if (balanceColumns(docIterator, false))
                        return;
                }

                // The section start is saved before layoutSection and the page start after it.
                // Both point just past the section element in the top-level body.
                altPageState.reset(docIterator.iteratorAt(0).nextIndex(), storyState);

                moSectionLayout.layoutSection(docIterator, storyState, section,
                        moFloatingLayout, moFootnoteManager, pageState.getIndex());

                pageState.reset(docIterator.iteratorAt(0).nextIndex(), storyState);

                // Reset column balancing for the new section
                overflowCount = 0;

                break;
            }
            case Element.TYPE_SECTION_END: // section end
                ElementSectionEnd end = (ElementSectionEnd) element;

                // Update the section spacing, if appropriate. We need to do this here
                // to prevent column balancing from using our preliminary y value...
                if ((end.getSection().getPageBreak() == 0) &&
                        (storyState.state.lastPara != null) &&
                        (storyState.state.lastPara.getNumLines() > 0))
                    storyState.state.yTop += storyState.state.lastPara.getParaProps().getSpacing().getAfter().intValue();
                element.setStatus((byte) 4);
                break;
            case Element.TYPE_WORKSHEET: // worksheet
                moSectionLayout.layoutWorksheet(docIterator, storyState, (ElementWorksheet) element);
                altPageState.reset(docIterator.iteratorAt(0).nextIndex(), storyState);
                pageState.reset(docIterator.iteratorAt(0).nextIndex(), storyState);
                break;
            case Element.TYPE_HEADER: // header, save position, start header position
                pushStory(StoryState.StoryType.HEADER, storyState.currentSection);
                moSectionLayout.layoutHeader(docIterator, storyState, (ElementHeader) element);
                break;
            case Element.TYPE_HEADER_END: // header end, restore position
                // Active blocks are copied before finishHeader because the live list is cleared
                // once the flow story is restored.
                ArrayList<ElementAbsPosition> headerAbsolutePosObjects = new ArrayList<ElementAbsPosition>();
                headerAbsolutePosObjects.addAll(moFloatingLayout.getActiveBlocks());
                moSectionLayout.finishHeader(docIterator, storyState, (ElementHeaderEnd) element, headerAbsolutePosObjects);
                // Restore story state, and restore the flow position
                popStory();
                // When the flow has no break pending, the page start is taken from the position
                // after the header, so a rewind does not lay the header out again.
                if (storyState.state.noFlowBreak) {
                    storyState.beginPara();
                    pageState.setState(storyState.state);
                    altPageState.getState().yTop = pageState.getState().yTop;
                }

                moFloatingLayout.getActiveBlocks().clear();
                break;
            case Element.TYPE_FOOTNOTE: { // footnote, start the footnote story
                moFloatingLayout.reset();
                // The footnote story uses the page's section, not the current section.
                pushStory(StoryState.StoryType.FOOTNOTE, storyState.pageSection);
                moFootnoteManager.initStoryState(storyState);
                break;
            }
            case Element.TYPE_FOOTNOTE_END: { // footnote end, restore the flow story
                moFloatingLayout.reset();
                popStory();
                break;
            }
            case Element.TYPE_FOOTNOTE_REFERENCE: { // footnote reference
                ElementFootnoteReference xFootnoteRef = (ElementFootnoteReference) element;

                // Check to see if the footnote fits on this page, and if it does not...
                if (!moFootnoteManager.addFootnote(docIterator, storyState, xFootnoteRef)) {
                    // Force a page advance for the current line, making sure we don't have
                    // elements in the current line that will change positions twice...
                    Element elemLine = element;
                    // The footnote does not fit. The line is pushed down, and the elements before
                    // the reference back to and including its ElementLine get status 1, so they
                    // are laid out again at the new position.
                    storyState.state.advanceY();
                    while ((elemLine.getPrev() != null) && !(elemLine instanceof ElementLine)) {
                        elemLine = elemLine.getPrev();
                        elemLine.setStatus((byte) 1);
                    }
                }
                break;
            }
            case Element.TYPE_PDF: // pdf
                ElementPdf pdf = (ElementPdf) element;
                moFloatingLayout.reset();

                // One page is advanced per PDF page, minus one when the PDF starts a new page
                // itself and handlePdf did not insert a break. Example: a 3-page PDF then finishes
                // 2 pages, or 3 when handlePdf inserted a break.
                int numPages = ((ElementPdf) element).getPageCount();
                boolean insertedBreak = moFootnoteManager.handlePdf(docIterator, storyState, pdf);

                boolean decrementPageCount = pdfStartsNewPage(pdf);

                // If a page break output by handlePdf(), do not decrement the page by one.
                if (!insertedBreak && decrementPageCount)
                    numPages--;

                // Advance pages for all but last page (will take care of last page below)
                for (int num = numPages; num > 0; num--)
                    finishPage(false);
                // Recorded so the next PDF can tell whether a page was started in between.
                lastPageCount = context.getHeader().getPageCount();
                storyState.state.noFlowBreak = false;

                // Decide whether the elements after the PDF need a page break.
                Element nextElm = element.getNext();
                // Looks ahead past the PDF. An import start, display, absolute position or table
                // forces a page break, and so does a section without its own page break. So does a
                // paragraph that is neither empty, char, char-then-mark nor break-only, or that
                // has page-break-before. Another PDF, or a section with a page break, ends the
                // scan with no break.
                while (nextElm != null) {
                    if ((nextElm instanceof ElementImportStart) ||
                            (nextElm instanceof ElementDisplay) || (nextElm instanceof ElementAbsPosition) ||
                            (nextElm instanceof ElementTable)) {
                        isPdfBreak = true;
                        break;
                    } else if (nextElm instanceof ElementPdf)
                        break;
                    else if (nextElm instanceof ElementSection) {
                        ElementSection nextSection = (ElementSection) nextElm;
                        if (nextSection.computePageBreak(context.getHeader().getPageCount(),
                                storyState.currentSection) > 0)
                            break;
                        isPdfBreak = true;
                        break;
                    }

                    if (!(nextElm instanceof ElementPara)) {
                        nextElm = nextElm.getNext();
                        continue;
                    }
                    // It is a paragraph element
                    ElementPara nextPara = (ElementPara) nextElm;

                    // If the next element is not an empty para or char followed by mark, it
                    // does not qualify...
                    if (((!nextPara.isEmptyOrChar() && !nextPara.isCharThenMark() &&
                            !nextPara.isBreakOnly())) ||
                            nextPara.getParaProps().isPageBreakBefore()) {
                        isPdfBreak = true;
                        break;
                    }

                    nextElm = nextElm.getNext();
                }

                break;
            case Element.TYPE_DRAWING: // drawing
                moFloatingLayout.layoutDrawing(docIterator, storyState, (ElementDrawing) element);
                break;
            case Element.TYPE_OBJECT: // floating picture
                moFloatingLayout.layoutPict(docIterator, storyState, (ElementPict) element,
                        document.getHeader().isExcelFormat());
                break;
            case Element.TYPE_PARA_END: // paragraph end
                ElementParaEnd paraEnd = (ElementParaEnd) element;
                moParagraphLayout.layoutParaEnd(docIterator, storyState, paraEnd, moFloatingLayout.getActiveBlocks());

                // An empty paragraph will not know what the last line was, so
                // we pass it through by restoring it here...
                ElementLine prevLine = storyState.state.line;
                storyState.popState(true, true);
                storyState.state.lastPara = paraEnd.getPara();
                storyState.state.lastLine = prevLine;
                break;
            case Element.TYPE_CHART:
            case Element.TYPE_CHART_NATIVE: {
                moFloatingLayout.layoutBlock(docIterator, storyState, (ElementBlock) element);
                break;
            }
            case Element.TYPE_SHAPE: { // shape, save position, start shape position
                storyState.pushState(false);
                shapeRunProps = storyState.state.lastChar;
                moFloatingLayout.layoutShape(docIterator, storyState, (ElementShape) element);
                break;
            }
            case Element.TYPE_SHAPE_END: { // shape end, restore position
                ElementShapeEnd shapeEnd = (ElementShapeEnd) element;
                moFloatingLayout.endShape(storyState.state, shapeEnd);
                // Position is kept only when the current line is a manually inserted end of line.
                boolean preservePos = ((storyState.state.line instanceof ElementEoln) &&
                        ((ElementEoln) storyState.state.line).isInsertedManually());
                storyState.popState(preservePos, preservePos);

                // pass through the run properties from the start of the shape
                if (shapeRunProps != null)
                    pendingRunProps = shapeRunProps;
                moFloatingLayout.advanceAfterFloat(storyState, (ElementShape) shapeEnd.getOwner());
                break;
            }
            default:
                element.setStatus((byte) 4);
                break;
        }

        // Only the paragraph-end call made after a break passes false, so that call never advances
        // the page itself.
        if (!canBreakPage)
            return;

        // At the end of this element, if we're running over, see if we can drop down to a new page.
        boolean isSlideBreak = (document.getHeader().getFormat() == 10) &&
                (element instanceof ElementSection);
        boolean isHardColumnBreak = (element instanceof ElementBreak) &&
                (((ElementBreak) element).getBreakType() == 6);
        // A row that forces a break after it, in a single table that has more rows
        boolean isRowHardBreak = ((element instanceof ElementRowEnd) &&
                (((ElementRowEnd) element).getRow().getBreakAfter() == 1) &&
                (docIterator.tableCount() == 1) &&
                (docIterator.currentRowIndex() < (docIterator.currentTable().getRowCount() - 1)));
        boolean isHardBreak = (((element instanceof ElementBreak) &&
                (((ElementBreak) element).getBreakType() == 1)) ||
                isRowHardBreak || isHardColumnBreak || isSlideBreak);
        boolean isRootBreakElement = ((element instanceof ElementParaEnd) || (element instanceof ElementRowEnd) ||
                isHardBreak);

        // If this element can be broken, the document is no longer empty.
        if (isRootBreakElement && !storyState.state.noFlowBreak)
            storyState.setEmptyDocument(false);

        // Exit if we are not running off the page (during the last element, the drop
        // may have already been completed).
        if (!isHardBreak && !isPdfBreak && (storyState.hasRoomFor(trailingHeight) || !isRootBreakElement))
            return;

        // Without page breaks in the output, only hard breaks continue.
        if (!isHardBreak && context.getHeader().isNoPageBreaks())
            return;

        // If dealing with a table, break on the row to cause the header to be
        // repeated at the next level of the document.
        if (element instanceof ElementRowEnd) {
            // The vertical-merge cells of the row before the current one are flagged last-on-page,
            // unless the current row has status 2. A split table with header rows resets the
            // current row; otherwise the row after it is reset.
            if (isRootBreakElement) {
                ElementTable table = docIterator.currentTable();
                ElementRow currentRow = ((ElementRowEnd) element).getRow();
                if (docIterator.currentRowIndex() > 0) {
                    if (currentRow.getStatus() != 2)
                        currentRow = table.getRow(docIterator.currentRowIndex() - 1);

                    Iterator<ElementCell> cells = currentRow.cellIterator();
                    while (cells.hasNext()) {
                        ElementCell cellOn = cells.next();
                        if (cellOn.hasVertMergeParent()) {
                            cellOn.setLastOnPage(true);
                            cellOn.setVertMerge(true);
                        }
                    }
                }
                int offset = (table.isSplit() && (table.getHeaderRowCount() > 0)
                        && (currentRow.getStatus() != 2)) ? 0 : 1;

                // Reset the next row (pointing to one past the current row) height
                if (table.getRowCount() > (docIterator.currentRowIndex() + offset))
                    table.getRow(docIterator.currentRowIndex() + offset).setStatus((byte) 1);
            } else {
                // If row was reset, but is on same page, then continue...
                int status = ((ElementRowEnd) element).getRow().getStatus();
                if ((status == 3) || (status == 4))
                    return;
                // Rows of a floating table don't advance the page
                if (docIterator.currentTable().isFloating())
                    return;
            }
        }

        // Exit if this element is in a nested structure with its parent, such as a
        // cell or para which are part of a table or field. If its parent has room
        // but it does not, then an infinite loop will result. Breaks are still handled.
        if ((docIterator.depth() > 3) && (!(element instanceof ElementBreak)))
            return;
        if (docIterator.depth() == 3) {
            Object elemParent = docIterator.iteratorAt(1).getElement();
            if ((!(elemParent instanceof ElementField)) && (!(elemParent instanceof ElementContentControl)))
                return;
        }

        // Advance to the next column position.
        if (storyState.isMainStory() && storyState.currentSection.getColumns().hasColumns()) {
            // In most cases, we don't break on an element, but rather on its parent,
            // so we need to check for one here and a couple of other special cases,
            // such as a table row which has overflowed.
            if (!(element instanceof ElementBreak) || isHardColumnBreak) {
                // Set the column height; as this is a column property, we shift to the
                // page section, not the document section...
                if (storyState.state.sectionIndex < storyState.currentSection.getColumns().getCount() - 1) {
                    // A zero break position, meaning no paragraph or table ended the column,
                    // records the top margin as the column height.
                    int yMax = (isHardColumnBreak) ? storyState.state.yStart : computeBreakY(docIterator, 5);
                    storyState.state.columnHeights[storyState.state.sectionIndex] =
                            (yMax != 0) ? yMax :
                                    storyState.pageSection.computeTopMargin(storyState.pageSection.getNumPages());
                    // The next column restarts from whichever saved position lies further into the
                    // body: the section start or the page start.
                    storyState.advanceSection(altPageState.getIndex() > pageState.getIndex() ?
                            altPageState.getState() :
                            pageState.getState());

                    // Handle when real columns have run out, but we are
                    // still trying to keep the laid out balance items
                    // together...
                    if ((overflowCount > 0) &&
                            (storyState.state.sectionIndex >= storyState.currentSection.getColumns().getCount() - 1))
                        storyState.state.yLimit = Integer.MAX_VALUE;
                    return;
                } else {
                    // Attempt to balance columns with a new pass if we are not
                    // at the bottom of the page, or if a pass ran the last column past it...
                    boolean beforeEndOfPage = storyState.state.yTop <
                            storyState.pageSection.getPaperHeight().getValue() -
                                    storyState.pageSection.computeBottomMargin(storyState.pageSection.getNumPages()) - 10;
                    if ((beforeEndOfPage) || (overflowCount > 0)) {
                        int yMax = (isHardColumnBreak) ? storyState.state.yStart :
                                computeBreakY(docIterator, 5);
                        if (balanceColumns(docIterator, !beforeEndOfPage || yMax >= storyState.state.yLimit))  //would have overflown
                            return;
                    }
                }
            }
        }

        // Exit if the page has to be laid out again.
        if (!advanceToNextPage(docIterator)) {
            moFootnoteManager.clear();
            return;
        }

        AssertDocBody.assertDocument(document);

        // Hard breaks can't happen on a paragraph if there is not room for the para,
        // as they force a single line to be broken to the next page.
        if (isHardBreak && (docIterator.currentBody() instanceof ElementPara) &&
                !storyState.hasRoomFor(trailingHeight))
            return;

        // Figure out the bottom limit for this page
        // -------------------------------------------------------------------

        boolean onHardPageBreak = false;  //set only on a hard page or column break


        // Compute the break phase of the paragraph to ensure we place the correct
        // beginning of the paragraph on the current page and the bottom on the next.
        if (element instanceof ElementBreak) {
            // Only break types 1 and 6 advance the page here; any other break type returns without
            // a page change.
            switch (((ElementBreak) element).getBreakType()) {
                case 1:
                    onHardPageBreak = true;
                    break;
                case 6:
                    onHardPageBreak = true;
                    break;
                default:
                    DebugException2.breakIfDebug();
                    return;
            }
            Element endElement = null;
            boolean paraSplit = false;
            // Move everything after the break in its paragraph to a new paragraph on the next page.
            if (element.getParent() instanceof ElementPara) {
                ElementPara parentPara = (ElementPara) element.getParent();
                // The paragraph is split only when the break is not its last child and the
                // paragraph sits directly in the Document. Children before the break, and the
                // break itself, get status 3. Children after it move to a copy of the paragraph
                // with status 1.
                if (parentPara.getListBody().getLast().getReferenceId() !=
                        element.getReferenceId() && parentPara.getParent() instanceof Document) {
                    docIterator.resetAll();
                    paraSplit = true;
                    ElementPara paraNextPage = parentPara.copy(3, 0);
                    parentPara.setAfter((Element) paraNextPage);
                    paraNextPage.setBefore((Element) parentPara);
                    paraNextPage.setAfter((Element) null);
                    boolean pastBreak = false;
                    ElementChar runPropsOn = null;
                    ListIterator<Element> it = parentPara.getListBody().listIterator();
                    while (it.hasNext()) {
                        Element elemOn = it.next();
                        if (elemOn.getReferenceId() == element.getReferenceId()) {
                            elemOn.setStatus((byte) 3);
                            pastBreak = true;
                            if (runPropsOn != null)
                                paraNextPage.getListBody().append(new ElementChar(runPropsOn));
                            continue;
                        }

                        if (!pastBreak) {
                            if (elemOn instanceof ElementChar)
                                runPropsOn = (ElementChar) elemOn;
                            elemOn.setStatus((byte) 3);
                            continue;
                        }

                        elemOn.setStatus((byte) 1);
                        it.remove();
                        // Each removal shifts the iterator's stored indexes for this body by one,
                        // keeping them in step with the shortened list.
                        docIterator.shiftBodies(parentPara.getListBody(), it.nextIndex(), -1);
                        paraNextPage.getListBody().append(elemOn);
                    }
                    docIterator.syncAll();
                    TableIterator ti = docIterator.iteratorAt(0);
                    ti.insertElement(paraNextPage);
                    ti.previousElement();

                }

                // Skips any consecutive breaks. A paragraph end found after them is laid out with
                // canBreakPage false, so the paragraph closes on this page without starting a
                // nested page advance.
                for (endElement = docIterator.advance(); endElement instanceof ElementBreak; endElement = docIterator.advance()) ;
                if (!(endElement instanceof ElementParaEnd))
                    docIterator.previousElement();
                else
                    layoutElement(endElement, docIterator, false);
            }
            // A hard column break before the last column moves to the next column and returns
            // without finishing the page. Without a split, the next column starts below the
            // paragraph's height.
            if (((ElementBreak) element).getBreakType() == 6 &&
                    storyState.state.sectionIndex < storyState.currentSection.getColumns().getCount() - 1) {
                storyState.advanceSection(altPageState.getIndex() > pageState.getIndex() ? altPageState.getState() : pageState.getState());
                if (!paraSplit && endElement instanceof ElementParaEnd)
                    storyState.state.yTop += ((ElementParaEnd) endElement).getPara().getRect().getHeight();
                if ((overflowCount > 0) &&
                        (storyState.state.sectionIndex >= storyState.currentSection.getColumns().getCount() - 1))
                    storyState.state.yLimit = Integer.MAX_VALUE;
                return;
            }
        } else if (!isSlideBreak) { // no split for slide breaks
            // Split the paragraph on the current page and its remainder on the next.
            int val = computeBreakY(docIterator, 2);
            if (val == -1)
                return;
        }

        // Advance to the next page number, which should be possible.
        moFootnoteManager.placeFootnotes(docIterator, pageState.getIndex(), storyState.state, false);
        moFloatingLayout.reset();
        if (shouldIncreasePage(docIterator, onHardPageBreak, element))
            finishPage(true);
        // Balancing ends with the page: the next page's last column stops at its bottom again.
        overflowCount = 0;
        storyState.beginPara();
        if (storyState.state.lastPara != null)
            storyState.state.layoutParaStart(docIterator, storyState.state.lastPara);
        pageState.reset(docIterator.iteratorAt(0).nextIndex(), storyState);

        AssertDocBody.assertDocument(document);
    }

    private boolean shouldIncreasePage(DocIterator docIterator, boolean onHardPageBreak, Element element) {
        boolean increaseOnHardBreak = true;
        if (element instanceof ElementBreak) {
            ElementBreak breakElem = (ElementBreak) element;
            boolean hardcolLastCol = isLastColumnBreak(element);
            // A break advances the page count only when it is a hard page break or a hard column
            // break in the last column. It also must not sit in a paragraph followed by a PDF,
            // unless that paragraph also follows a PDF.
            increaseOnHardBreak = (breakElem.isHardPage() || hardcolLastCol) &&
                    (element.getParent() == null ||
                            !(element.getParent().getNext() instanceof ElementPdf) ||
                            element.getParent().getPrev() instanceof ElementPdf);
        }
        boolean isNotElementSectionNext = (!(element instanceof ElementSection) &&
                docIterator.iteratorAt(0).hasNext());
        boolean isPdf = element instanceof ElementPdf;
        boolean isPrevBreak = (element.getPrev() instanceof ElementBreak);

        // Other elements advance the count on a hard break, or when more top-level content follows
        // and the element is not a section. A PDF advances it only when a break precedes it.
        return (onHardPageBreak || isNotElementSectionNext) &&
                (increaseOnHardBreak) &&
                (!isPdf || isPrevBreak);
    }

    private boolean isLastColumnBreak(Element element) {
        if (element instanceof ElementBreak &&
                ((ElementBreak) element).isHardColumn() &&
                storyState.state.sectionIndex == storyState.currentSection.getColumns().getCount() - 1)
            return true;
        return false;
    }

    /**
     * Sets the status of the element prior to this one from partially laid out (4)
     * to 3, for breaks, paragraphs, tables and PDFs following a paragraph, table or PDF.
     *
     * @param element
     */
    private static void clearPrevElementStatus(Element element) {
        Element elemPrev = element.getPrev();
        // Only a paragraph, table or PDF with status 4 moves to 3, and only when the current
        // element is a break, table or PDF. A table right after a paragraph is skipped.
        if (elemPrev != null && elemPrev.getStatus() == 4) {
            // Ignore paragraphs, and tables that follow a paragraph.
            if (((elemPrev instanceof ElementPara && element instanceof ElementTable) ||
                    element instanceof ElementPara))
                return;

            switch (element.getType()) {
                case Element.TYPE_BREAK:
                case Element.TYPE_PARA:
                case Element.TYPE_TABLE:
                case Element.TYPE_PDF:
                    switch (elemPrev.getType()) {
                        case Element.TYPE_PARA:
                        case Element.TYPE_TABLE:
                        case Element.TYPE_PDF:
                            DebugException2.breakIf(elemPrev.getStatus() != 4);
                            elemPrev.setStatus((byte) 3);
                            break;
                    }
            }
        }
    }

    /**
     * Attempts to balance columns by laying a section out more than twice. If
     * it is successful with the balance, it returns, otherwise it continues
     * pushing content down columns after tracking the max column y-values.
     */
    private boolean balanceColumns(DocIterator docIterator, boolean overflow) {
        // If the current overflow count has reached a maximum occurrence
        // for this section, don't balance columns any more...
        if (!storyState.isMainStory() || !storyState.currentSection.getColumns().hasColumns() ||
                (overflowCount > 5) || columnsExhausted) {
            columnsExhausted = false;
            return false;
        }

        // Space after the last paragraph is added before recording this column's height, so
        // balancing compares columns with their trailing spacing included.
        if (storyState.state.lastPara != null)
            storyState.state.yStart += storyState.state.lastPara.getParaProps().getSpacing().getAfter().intValue();
        storyState.state.columnHeights[storyState.state.sectionIndex] = storyState.state.yStart;

        // If starting up for the first time, remember the current advance page
        // object...
        if (overflowCount == 0)
            overflowState = (pageState.getIndex() >= altPageState.getIndex()) ?
                    pageState : altPageState;
        int indexStart = overflowState.getIndex();
        LayoutState stateStart = overflowState.getState();
        overflowState.saveTo(storyState);

        TableIterator tiBody = docIterator.iteratorAt(0);
        int yMax = 0;
        for (int ind = 0; ind < storyState.state.columnHeights.length; ind++) {
            yMax = Math.max(yMax, storyState.state.columnHeights[ind]);
        }

        // Is this the first time through?
        if (overflowCount == 0) {
            // Find the smallest line height of a line on the page
            minColumnHeight = Integer.MAX_VALUE;
            ListIterator liRootBody = tiBody.getBody().listIterator(indexStart);
            while (liRootBody.hasNext() && liRootBody.nextIndex() < tiBody.nextIndex()) {
                Element bodyElement = (Element) liRootBody.next();
                if (!(bodyElement instanceof IElementBody))
                    continue;

                // Scan all elements, taking the min line height
                for (Iterator iterator = ((IElementBody) bodyElement).getListBody().iterator();
                     iterator.hasNext(); ) {
                    Element subElement = (Element) iterator.next();
                    if (subElement instanceof ElementLine)
                        minColumnHeight = Math.min(minColumnHeight, ((ElementLine) subElement).getTotalHeight());

                }
            }

            // Cap the column height to 1/2 inch, with a minimum of 90
            minColumnHeight = Math.max(Math.min(minColumnHeight, 720), 90);

            // Determine the starting target for balance, in the middle
            firstColumnMax = yMax;
            prevColumnMax = yMax;
            int evenColHeight = 0;
            // Averages the part of each column that lies below the section's start. Example: yTop
            // 1440, two columns at 5040 and 2160 give (3600 + 720) / 2 = 2160. The target is then
            // 3600 and the delta 1620.
            for (int ind = 0; ind < storyState.state.columnHeights.length; ind++) {
                if (storyState.state.columnHeights[ind] > stateStart.yTop) {
                    evenColHeight += storyState.state.columnHeights[ind] - stateStart.yTop;
                }
            }
            evenColHeight /= storyState.currentSection.getColumns().getCount();
            evenColHeight = Math.max(evenColHeight, minColumnHeight + 1);
            columnTarget = evenColHeight + stateStart.yTop;
            columnDelta = (int) (evenColHeight * 0.75);
        } else {
            // Start by setting the column target to the previous column max
            columnTarget = prevColumnMax;

            // If the current column delta is >= 1/2 the minimum allowed, and
            // the following conditions are met, continue balancing...
            if ((columnDelta >= (minColumnHeight / 2)) && (overflowCount != 5)) {
                // If the previous column target resulted in a smaller or equal
                // column height for the section's columns, and also fit on the
                // page, reduce the target for the next pass...
                if ((yMax <= prevColumnMax) && !overflow)
                    columnTarget -= columnDelta;

                    // Otherwise, extend the size of the columns...
                else
                    columnTarget += columnDelta;
                columnDelta *= 0.75;

                // Remember the smallest max column height and keep going
                firstColumnMax = Math.min(firstColumnMax, yMax);
                prevColumnMax = yMax;
            } else {
                // If the smallest max reached the limit, don't do any more passes.
                if (firstColumnMax == storyState.state.yLimit) {
                    return false;
                }

                // The target for the balance is the smallest max column height.
                columnTarget = firstColumnMax + 1;
                // The next call to balanceColumns returns false and clears this flag, so the
                // fallback pass is the last one for the section.
                columnsExhausted = true;
            }
        }

        // Cap the column target to the max Y for the page...
        columnTarget = Math.min(columnTarget, storyState.state.computeBottomY(storyState));

        // Reset all elements for this layout pass
        tiBody.getBody().resetLayoutRange(indexStart, tiBody.nextIndex() - indexStart);
        storyState.resetToSection(stateStart);

        // Start at the beginning of this section, for the document max, and
        // ensure all footnotes are removed for this layout pass
        storyState.state.yLimit = columnTarget;
        docIterator.seek(indexStart);
        if (pageState.getIndex() == 0)
            storyState.setEmptyDocument(true);
        moFloatingLayout.restorePass();
        moFootnoteManager.clear();
        overflowCount++;
        // A true result means the iterator was moved back to the section start and layout state
        // was reset. The caller must return without doing any more work for the current element.
        return true;
    }

    /**
     * Returns a negative value if there was no break. Otherwise when a break was inserted
     * it returns the y-value of the last paragraph on the page.
     */
    int computeBreakY(DocIterator docIterator, int breakType) {
        // Initialize the break element to that at our current position if
        // it is a special page element, or a new break if it is a para or table.
        TableIterator ti = docIterator.iteratorAt(0);
        ListBody body = ti.getBody();
        int index = ti.previousIndex();
        ListIterator<Element> li = body.listIterator(index);
        // Walks back over elements with status 4 or 1 to the first element of the page. A type-1
        // break always stops the walk. If the stopper has status 2 the break lands on it;
        // otherwise it lands on the element after it.
        while (li.hasPrevious()) {
            Element element = li.previous();
            if ((!(element instanceof ElementBreak) ||
                    (((ElementBreak) element).getBreakType() != 1)) &&
                    ((element.getStatus() == 4) ||
                    (element.getStatus() == 1)))
                continue; // keep going back to the first element laid out on the page

            if (element.getStatus() != 2)
                li.next();
            index = li.nextIndex();
            break;
        }

        // Don't insert a break between blocks in a section that should go
        // on the same page...
        Element elemBreak = body.get(index);
        // Returns -1 with the document unchanged when the element directly precedes a section
        // (exact class) with page break 1, unless the element is a table. The caller then skips
        // the page advance.
        if ((breakType == 2) && (elemBreak.getNext() != null) &&
                elemBreak.getNext().getClass().equals(ElementSection.class) &&
                (!(elemBreak instanceof ElementTable)))
        {
            ElementSection nextElem = (ElementSection) elemBreak.getNext();
            if (nextElem.getPageBreak() == 1)
                return -1;
        }

        // Set the elemBreak's flag so that it is not reset, as it contains part of
        // the previous page.
        if (elemBreak.getStatus() == 4)
            elemBreak.setStatus((byte) 1);

        // MARK ALL ELEMENTS AS PREVIOUS, RESET THE FIRST ONE ON PAGE
        bodyScan:
        {
            // If any element nested in this body has status 2, the whole body is marked 2. When it
            // came in with status 4 or 3, the nested elements before that point with status 4 drop
            // to 3.
            if ((elemBreak instanceof IElementBody) && (elemBreak.getStatus() != 2)) {
                boolean updatePrev = ((elemBreak.getStatus() == 4) ||
                        (elemBreak.getStatus() == 3));
                IElementBody elemWithBody = (IElementBody) elemBreak;
                DocIterator it = new DocIterator(elemWithBody.getListBody());
                while (it.hasNext()) {
                    Element next = it.advance();
                    if (next.getStatus() == 2) {
                        elemBreak.setStatus((byte) 2);
                        // This means this body and all previous bodies are bad.
                        if (updatePrev) {
                            while (it.hasPrevious()) {
                                Element prev = it.previousElement();
                                if (prev.getStatus() == 4)
                                    prev.setStatus((byte) 3);
                            }
                        }

                        break bodyScan;
                    }
                }
            }
        }

        // Finally insert the break and divide the paragraph based on what we
        // must do for this element.
        boolean prevIsPageBreak = index > 0 && body.get(index - 1) instanceof ElementBreak &&
                ((ElementBreak) body.get(index - 1)).isPageRelated();
        PageBreakSplitter.BreakResult brkElems = PageBreakSplitter.splitElement(elemBreak, breakType, prevIsPageBreak, context.getProcess().isReportTypeOpenXml());

        // Repair the break order when the new break follows an existing break
        if (!brkElems.startsWithBreak && brkElems.elements.size() > 1 &&
                brkElems.elements.get(0) instanceof ElementBreak &&
                index > 0 && body.get(index - 1) instanceof ElementBreak) {
            int typeBodyElement = (((ElementBreak) body.get(index - 1)).getBreakType());
            int typeBreakElement = (((ElementBreak) brkElems.elements.get(0)).getBreakType());
            // Are we inserting a page break after an existing one?
            if (((typeBodyElement == 1) ||
                    (typeBodyElement == 2)) &&
                    ((typeBreakElement == 1) ||
                            (typeBreakElement == 2))) {
                AssertException._assert(false);
                Element elemMove = brkElems.elements.get(1);
                // A table of more than one row is split into itself and a clone instead. The order
                // becomes table, break, clone.
                if (elemMove instanceof ElementTable && ((ElementTable) elemMove).getRowCount() > 1) {
                    ElementTable tableNextPage = PageBreakSplitter.cloneTailTable((ElementTable) elemMove, 1, context.getProcess().isReportTypeOpenXml());
                    PageBreakSplitter.mergeSplitCells(tableNextPage, ((ElementTable) elemMove).getLastRow(),
                            true, context.getProcess().isReportTypeOpenXml());
                    brkElems.elements.set(1, brkElems.elements.get(0));
                    brkElems.elements.set(0, elemMove);
                    brkElems.elements.add(2, tableNextPage);
                    ++brkElems.firstPageCount;
                } else {
                    DebugException2.breakIf(elemMove instanceof ElementTable);
                    // Swap break from previous page before this one, delta style value is preserved
                    brkElems.elements.set(1, brkElems.elements.get(0));
                    brkElems.elements.set(0, elemMove);
                    ++brkElems.firstPageCount;
                }
            }
            else if (((typeBodyElement == 2) || (typeBodyElement == 5))
                    && ((typeBreakElement == 2) || (typeBreakElement == 5))) {
                AssertException._assert(false);
                Element elemMove = brkElems.elements.get(0);
                brkElems.elements.set(0, brkElems.elements.get(1));
                brkElems.elements.set(1, elemMove);
                ++brkElems.firstPageCount;
            }
        }

        // Insert the break elements and update the doc iterator.
        body.removeAt(index);
        body.addAll(index, brkElems.elements);
        // The element at index is replaced by the split result, and the iterator resumes at the
        // first element for the next page. Example: index 7 with firstPageCount 2 seeks to 9.
        int iteratorIndexNextPage = index + brkElems.firstPageCount;

        // Register any TOC fields in the inserted elements.
        for (Element el : brkElems.elements) {
            if (el instanceof IElementBody) {
                DocIterator diBreak = new DocIterator(((IElementBody) el).getListBody());
                while (diBreak.hasNext()) {
                    Element elInBody = diBreak.advance();
                    if (elInBody instanceof ElementFieldTOC)
                        moReportLayout.getLayout().addElement(elInBody);
                }
            }
        }

        if (iteratorIndexNextPage != -1)
            docIterator.seek(iteratorIndexNextPage);
        TableIterator tiNextPage = docIterator.iteratorAt(0);
        // Reset next page items, as they were probably laid out, but ended up at the
        // top of the page, and that layout affects that next pages's footnotes.
        if (tiNextPage.hasNext()) {
            // The first element of the next page is reset because it may already have been laid
            // out at this page's bottom. That stale layout would otherwise affect the next page's
            // footnotes.
            Element elemNext = tiNextPage.getBody().get(tiNextPage.nextIndex());
            elemNext.recurseResetLayout();
        }

        // Compute the last inline para on this page, handling the case of
        // the previous element for the following page being a paragraph...
        Element elemEndOfPage = null;
        // The page ends at the last element before the first break in the split result. If the
        // result starts with a break, the body before the next-page index is searched instead.
        for (Element elem : brkElems.elements) {
            if (elem instanceof ElementBreak)
                break;
            elemEndOfPage = elem;
        }
        if (elemEndOfPage == null) {
            ListIterator<Element> li1 = body.listIterator(iteratorIndexNextPage);
            while (li1.hasPrevious()) {
                Element elemOn = li1.previous();
                if (!(elemOn instanceof ElementBreak)) {
                    elemEndOfPage = elemOn;
                    break;
                }
            }
        }

        // If the selected element does not have a height, check if it is a group with
        // a child para, or a non-para with paras...
        if (!(elemEndOfPage instanceof ElementPara) && !(elemEndOfPage instanceof ElementTable) &&
                (elemEndOfPage instanceof IElementBody)) {
            ListBody endBody = ((IElementBody) elemEndOfPage).getListBody();
            ListIterator<Element> li1 = endBody.listIterator(endBody.size());
            while (li1.hasPrevious()) {
                Element element1 = li1.previous();
                if ((element1 instanceof ElementPara) || (element1 instanceof ElementTable)) {
                    elemEndOfPage = element1;
                    break;
                }
            }
        }

        // Compute the bottom of the last inline para on the page
        if (elemEndOfPage instanceof ElementPara)
            return ((ElementPara) elemEndOfPage).getRect().getBottom() +
                    ((ElementPara) elemEndOfPage).getParaProps().getSpacing().getAfter().intValue();
        else if (elemEndOfPage instanceof ElementTable)
            return ((ElementTable) elemEndOfPage).getLastRow().getBounds().getBottom();
        else return 0;
    }

    /**
     * Returns whether the first row of the table has vertically merged cells.
     */
    private boolean hasMergedCells(ElementTable table) {
        // If the table has no rows, the answer is no
        if (table.getRowCount() == 0)
            return false;

        // Check all of the table row's cells to see if they have vertically
        // merged cells.
        ElementRow row = table.getRow(0);
        for (int i = 0; i < row.getCellCount(); i++) {
            ElementCell cell = row.getCell(i);
            // Only the first row is checked; any cell with a positive vertical merge span counts.
            if (cell.getVertMergeSpan() > 0)
                return true;
        }

        return false;
    }

    /**
     * Checks the floating objects at the end of a page. Returns true if the page can
     * be finished; otherwise rewinds the docIterator to the start of the page for
     * another layout pass and returns false.
     */
    private boolean advanceToNextPage(DocIterator docIterator) throws IOException, OutputLimitationException {
        // Compute the next page
        // -------------------------------------------------------------------

        int pageOn = storyState.pageSection.getNumPages();

        // Absolute objects in the header for this page are deferred into the floating layout
        // before the change check, so they can force another pass.
        int headerInd = storyState.currentSection.resolvePageType(pageOn, true,
                pageOn <= storyState.pageSection.getRestartPageNum().getValue());
        if (moFloatingLayout != null && headerInd > -1) {
            ArrayList<ElementAbsPosition> headerAbsPosElm = storyState.currentSection.getHeader(headerInd).getAbsPosObjects();
            for (ElementAbsPosition elm : headerAbsPosElm)
                moFloatingLayout.deferBlock(docIterator, storyState, elm);
        }

        // The mode is read before beginPass changes the pass state.
        int pagePass = moFloatingLayout.getMode();
        // Nothing to lay out again if no floating object changed.
        if (!moFloatingLayout.hasChanges())
            return true;

        // Save state, as we may need to repeat the pass if a prior page had
        // absolutely positioned objects...
        moFloatingLayout.beginPass();

        if (pagePass > 2){
        	DebugException2.breakIfDebug();
        	log.info("paragraph anchoring absolutely positioned object, and the object itself, pushed to the next page because the object doesn't leave room for the paragraph");
        }

        // Guard against repeating a first pass from the same start index.
        if (pageState.getIndex() <= lastStartIndex && pagePass == 0) {
            AssertException._assert(false);
            pageState.setIndex(lastStartIndex + 1);
        }
        lastStartIndex = pageState.getIndex();

        // Reset all layout from prior iteration.
        int numElements = docIterator.iteratorAt(0).nextIndex() - pageState.getIndex();
        docIterator.iteratorAt(0).getBody().resetLayoutRange(
                pageState.getIndex(), numElements);

        // Move our doc iterator to the saved page start.
        docIterator.seek(pageState.getIndex());
        pageState.saveTo(storyState);
        if (pageState.getIndex() == 0)
            storyState.setEmptyDocument(true);

        // this may be a column in the same section, which is processed before alt page
        if (pageState.getIndex() < altPageState.getIndex())
            altPageState.copyFrom(pageState);

        // Restore the layout state of the page start.
        storyState.state.copyFrom(pageState.getState());

        // Set up the initial section position.
        moSectionLayout.initSectionPosition(storyState);

        AssertDocBody.assertDocument(document);
        // A false result means the caller continues from the page start with restored state.
        return false;
    }

    /**
     * Lays out a body within the given rectangle.
     */
    public void layoutBody(ListBody body, RectangleInt rect)
            throws IOException, OutputLimitationException, DataSourceException, TagException, TemplateParseException, TinyException {
        // Reset the following state, keeping ref to containing layout...
        storyState.pushState(false);
        // The body is laid out inside the rectangle with an unbounded limit. The pushed state
        // keeps the outer position unchanged after the pop.
        storyState.state.textX = storyState.state.leftX = rect.x;
        storyState.state.rightX = rect.getRight();
        storyState.state.yTop = storyState.state.yStart = rect.y;
        storyState.state.yLimit = Integer.MAX_VALUE;

        // Reset layouts
        DocIterator docIterator = new DocIterator(body);
        // Every element is reset first so status from an earlier layout of this body does not
        // carry over.
        for (; docIterator.hasNext(); ) {
            Element element = docIterator.advance();
            element.resetLayout();
        }

        docIterator = new DocIterator(body);

        // Lay out the elements
        for (; docIterator.hasNext(); ) {
            Element element = docIterator.advance();
            layoutElement(element, docIterator, true);
        }
        storyState.popState(false, false);
    }

    /**
     * Lays out the textboxes in a body.
     */
    public void layoutTextboxes(ListBody body, RectangleInt rect)
            throws IOException, OutputLimitationException, DataSourceException, TagException, TemplateParseException, TinyException {
        // Reset the following state, keeping ref to containing layout...
        storyState.pushState(false);

        // Reset layouts
        DocIterator docIterator = new DocIterator(body);
        for (; docIterator.hasNext(); ) {
            Element element = docIterator.advance();
            // Only textboxes are reset and laid out; other elements keep their layout, and the
            // position is not changed.
            if (element instanceof ElementTextbox)
                element.resetLayout();
        }

        docIterator = new DocIterator(body);

        // Lay out the elements
        for (; docIterator.hasNext(); ) {
            Element element = docIterator.advance();
            if (element instanceof ElementTextbox)
                layoutElement(element, docIterator, true);
        }
        storyState.popState(false, false);
    }

    /**
     * Ends current page without setting current docIterator and other status variables.
     */
    public void finishPage(boolean setSectPages) {
        // Finalize the current page and advance to the next page number
        document.getHeader().setPageCount(document.getHeader().getPageCount() + 1);
        if (setSectPages) {
            storyState.pageSection.setNumPages(storyState.pageSection.getNumPages() + 1);
            // A same-page section that differs from the page's section also counts the page.
            // Without setSectPages, only the document page count rises, as for PDF pages.
            if ((storyState.currentSection.getPageBreak() == 0) &&
                    (storyState.currentSection != storyState.pageSection))
                storyState.currentSection.setNumPages(storyState.currentSection.getNumPages() + 1);
        }

        storyState.getFieldData().nextPage(false);
        storyState.getFieldData().setPending(false);
        // The next page takes its page setup from the current section.
        storyState.pageSection = storyState.currentSection;
    }

    /**
     * Pushes a new story state on the stack, used when laying out headers or
     * footnotes.
     */
    private void pushStory(StoryState.StoryType story, ElementSection section)
            throws IOException, OutputLimitationException {
        // The current story is always the top of the stack.
        storyState = new StoryState(story, context, section);
        storyStack.add(storyState);
    }

    /**
     * Removes the last story state off the stack, returning to the
     * content flow from a header or footer...
     */
    private void popStory() {
        storyStack.remove(storyStack.size() - 1);
        storyState = storyStack.get(storyStack.size() - 1);
    }

    private boolean pdfStartsNewPage(ElementPdf pdf) {
        // A page count that changed since the last PDF means a new page was started.
        boolean diffPageCount = (lastPageCount == -1) ? (context.getHeader().getPageCount() == 1) :
                lastPageCount != context.getHeader().getPageCount();
        if (diffPageCount)
            return true;

        // Figure out if the previous element was a page break
        Element prev = pdf.getPrev();
        boolean previousWasBreak = (prev != null && prev.isBreakFollowing());
        // Walks back over empty-or-char paragraphs. The result is false when a break, or an
        // element with a following break, precedes the PDF; otherwise it is true.
        while (!previousWasBreak) {
            if (prev instanceof ElementPara) {
                ElementPara prevPara = (ElementPara) prev;
                if (prevPara.isEmptyOrChar()) {
                    prev = prev.getPrev();
                    continue;
                }
            } else if (prev instanceof ElementBreak) {
                previousWasBreak = true;
                continue;
            }
            break;
        }
        return !previousWasBreak;
    }
}
