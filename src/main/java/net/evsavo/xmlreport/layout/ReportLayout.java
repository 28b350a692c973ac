package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

import net.evsavo.chart.datasource.standard.ChartDataLoader;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.document.AssertDocBody;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementImportEnd;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldPageRef;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.field.ElementFieldTag;
import net.evsavo.document.element.table.ColumnAutoWidth;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.FootnoteSettings;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EquationException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.RangeParser;
import net.evsavo.util.SpreadsheetRefs;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.FontMeasurer;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Layout a report, dividing a template into pages and paragraphs and tables into rows and cells.
 */
public class ReportLayout implements CharMeasurer {
    /** process reports. */
    private ProcessReport report;

    /** document being formatted */
    private Document document;

    private DocState docState;

    /** the visitor for generating the index */
    private TocIndexBuilder tocIndex;

    private ElementChar lastChar;

    private boolean checkGlyphs = true;

    private static boolean glyphWarningShown = false;

    /** if true, then we ignore setting color on the markers that surround tags. */
    private boolean ignoreTagColors;

    private boolean hideChartData;

    private static final int[] sortOrder = {1, 4, 5, 2, 3};

    private static Log log = Log.getLogger(ReportLayout.class);

    /**
     * Get a new LayoutReport object.
     *
     * @param report           base report object.
     * @param document         document being processed.
     * @param docState         information about the document and output being generated
     */
    public ReportLayout(ProcessReport report, Document document, DocState docState) {
        this.report = report;
        this.document = document;
        this.docState = docState;

        this.ignoreTagColors = report.getProperties().getBoolean("ignore.tag.colors");
        checkGlyphs = report.getProperties().getBoolean("check.for.glyphs");

        if (!checkGlyphs && !glyphWarningShown) {
            glyphWarningShown = true;
            log.info("check.for.glyphs turned off. Fonts will not be checked to verify they have the necessary glyphs.");
        }

        this.hideChartData = report.getProperties().getBoolean("hide-chart-worksheet-data");
    }


    public TocIndexBuilder getLayout() {
        return tocIndex;
    }

    /**
     * Figure out the layout for a document. This replaces the tag placeholders with their values and arranges the output.
     *
     * @param report           base report object.
     * @param document         document being processed.
     * @throws net.evsavo.tags.TagException if a tag cannot be processed.
     * @throws java.io.IOException            if an I/O error occurs.
     * @throws net.evsavo.format.TemplateParseException
     *                                        if unrecognized tag format detected.
     */
    public static void layoutReport(ProcessReport report, Document document) throws TagException, TemplateParseException,
            OutputLimitationException, IOException, EquationException {
        FontMeasurer formatter = new FontMeasurer(0, report.getProperties());
        DocState docState = new DocState(report, document.getHeader(), formatter, false);
        ReportLayout layoutSetup = new ReportLayout(report, document, docState);
        layoutSetup.layoutDocument(false);
    }

    void layoutDocument(boolean prepForLayout) throws IOException, OutputLimitationException, TagException,
            TemplateParseException, TinyException, EquationException {
        AssertDocBody.assertDocument(document);

        // Trim any extra from the report
        trimReport();

        // workbook header rows
        if (document.getHeader().isExcelFormat())
            applyHeaderRows();

        // A spreadsheet template with non-Excel output formats its tables and applies print
        // settings early, before finishLayout. The flag stops the tables from being formatted a
        // second time below.
        boolean updated = false;
        if (document.getHeader().isExcelFormat() && !docState.getProcess().isReportTypeExcel()) {
            document.formatTables(report.getLocale(), report.isReportTypeExcel());
            updated = true;

            applyPrintSettings();
        }

        if (document.getHeader().isExcelFormat())
            finishLayout();

        if (!updated)
            document.formatTables(report.getLocale(), report.isReportTypeExcel());

        tocIndex = new TocIndexBuilder(docState);
        List<ElementTextbox> allTextboxes = new ArrayList<ElementTextbox>();
        // Footnote markers start at the first section's start number. They are reset at a section
        // when the restart type is 2, and at a page break when it is 1.
        int footnoteMarkerNumber = document.getHeader().getSection().getLineNumbers().getStartNumber().getValue(); // this one incremented as we go
        ElementSection sectOn = document.getHeader().getSection();
        ElementSection sectNext = sectOn;// we set sectOn to sectNext when we do a section/page break
        document.mergeTextRuns();

        List<ElementChartBase> allCharts = new ArrayList<ElementChartBase>();

        // pre-pass to register all the tocs
        ElementPara paraOn = null;
        ElementSection sectionOn = null;
        DocIterator di = new DocIterator(document);
        while (di.hasNext()) {
            Element elem = di.advance();
            if (elem instanceof ElementPara) {
                paraOn = (ElementPara) elem;
            } else if (elem instanceof ElementSection) {
                sectionOn = (ElementSection) elem;
            } else if (elem instanceof ElementFieldTOC) {
                tocIndex.addToc((ElementFieldTOC) elem, paraOn, sectionOn);
                // Clear the context so that the next TOC only gets a paragraph or section seen
                // after this one.
                paraOn = null;
                sectionOn = null;
            }
        }
        // The main pass tracks the most recent run properties in lastChar, because tag replacement
        // and font substitution both style new text from it.
        DocIterator di1 = new DocIterator(document);
        while (di1.hasNext()) {
            Element elem = di1.advance();
            if (elem instanceof ElementChar)
                lastChar = (ElementChar) elem;
            if( elem instanceof ElementChartBase )
                allCharts.add((ElementChartBase) elem);

            replaceTag(docState.getProcess(), docState.getHeader(), lastChar, di1, elem);

            Document.fixPdfElement( di1, elem );

            // collapse an empty paragraph that follows a table at the end of a cell
            fixCellEndPara(elem);

            if (checkGlyphs)
                applyFontSubstitution(lastChar, elem);

            if (elem instanceof ElementTable) {
                ElementTable table = (ElementTable) elem;
                table.countHeaderRows();
                table.renumberRows();
            }
            if (elem instanceof ElementSection) {
                // if a page break after the section, then this is the new base for page breaks.
                sectNext = (ElementSection) elem;
                // Only a section that starts a page becomes the base for footnote numbering; any
                // other section waits until the next page break. Its page break output is set only
                // later, by the layout, so it is computed here as the layout computes it.
                if (sectNext.computePageBreak(0, sectOn) > 0)
                    sectOn = sectNext;
                // footnotes restarting per section restart here
                FootnoteSettings footProp = sectOn.getLineNumbers();
                if (footProp.getRestartMode().getValue() == 2)
                    footnoteMarkerNumber = footProp.getStartNumber().getValue();
            }
            if (elem instanceof ElementBreak && ((ElementBreak) elem).isPageRelated()) {
                // A pending section takes effect at the page break, before its per-page footnote
                // restart is applied.
                sectOn = sectNext;  // if there is a pending page break, then we set the section before restarting.
                FootnoteSettings footProp = sectOn.getLineNumbers();
                if (footProp.getRestartMode().getValue() == 1)
                    footnoteMarkerNumber = footProp.getStartNumber().getValue();
            }
            if (elem instanceof ElementFootnoteReference) {
                ElementFootnoteReference footRef = (ElementFootnoteReference) elem;

                ElementFootnote footnote = document.getHeader().getFootnote(footRef.getRefId());
                // The marker is formatted with the current section's number format, then the
                // counter advances. For example, with a start of 1, the third reference in that
                // run of numbering gets the text for 3.
                String marker = sectOn.getLineNumbers().getNumberFormat().formatNumber(footnoteMarkerNumber);

                footnote.setMarker(marker);
                footnoteMarkerNumber++;

            }
            tocIndex.addElement(elem);

            if (elem instanceof ElementTextbox)
                allTextboxes.add((ElementTextbox) elem);
        }
        ChartDataLoader finalizer = new ChartDataLoader(report, document);
        for( ElementChartBase chartOn : allCharts )
        {
            finalizer.linkChartTable(chartOn);

            // For charts not written as the same Open XML type, native charts and charts that have
            // data series get a second finalize pass.
            if( !report.isSameOpenXml() && (chartOn instanceof ElementChartNative || chartOn instanceof ElementChart && !chartOn.getDataSeries().isEmpty()) )
                finalizer.loadChartData(chartOn, true, false);
        }
        if( document.getHeader().isExcelFormat() && allCharts.size() > 0 )
        {
            // Remove old preview sheets and charts
            // Then if the output is Excel, add the data sheet (worksheet, then its table) of each chart on its own sheet
            for( int index = 0; index < document.getBody().size(); index++ )
            {
                Element elem = document.getBody().get(index);

                if( elem instanceof ElementWorksheet) // worksheet, chart
                {
                    ElementWorksheet worksheet = (ElementWorksheet) elem;

                    if( worksheet.getName().startsWith("Evsavo_ChartPreview_") )
                    {
                        boolean deleteIt = true;
                        for( ElementChartBase chartOn : allCharts) {
                            if (chartOn instanceof ElementChart && chartOn.getExcelSheetName().equals( worksheet.getName() ) ) {
                                deleteIt = false;
                                break;
                            }

                        }
                        if( deleteIt ) {
                            // Each preview sheet is followed by its chart element, so the same
                            // index is removed twice to drop both. The loop index is stepped
                            // back afterward, so the element that slides into this slot is
                            // examined next.
                            document.getBody().removeAt( index );
                            document.getBody().removeAt( index );
                            index--;
                        }
                    }
                }
            }

            if( docState.getProcess().isReportTypeExcel() )
            {
                for( ElementChartBase chartOn : allCharts )
                {
                    if (chartOn instanceof ElementChart) {
                        if (((ElementChart) chartOn).isOwnSheet()) {
                            ElementWorksheet worksheet = new ElementWorksheet( document.getHeader(), chartOn.getExcelSheetName() );
                            if( hideChartData )
                                worksheet.setHidden( true );

                            document.addElement(worksheet);
                            document.addElement(chartOn.getWorksheetTable());
                        }
                    }
                }
            }
        }

        // if Word, move all section changes (up to the next para/table) into the main section
        if( document.getHeader().isWordFormat() ){
            Iterator<Element> it = document.getBody().iterator();
            while( it.hasNext() ){
                Element element = it.next();
                if( element instanceof ElementPara || element instanceof ElementTable )
                    break;
                if( element instanceof ElementSection ){
                    ElementSection sect = (ElementSection)element;
                    sect.resetHeaderDuplicates();
                    document.getHeader().getSection().copyFrom( sect, true );
                    it.remove();
                }
            }
        }

        document.mergeTextRuns();

        // move tags in cells holding only <char><text> into the cell formulas
        List<ElementCell> cellsToClear = new ArrayList<ElementCell>();
        // For Excel output that writes tags, a cell whose only content is a paragraph of
        // <char><text> holding tag markup has that markup moved into the cell formula. Cells are
        // collected first and cleared only after the walk, so the iterator is never disrupted.
        if( docState.getProcess().isReportTypeExcel() && docState.getProcess().getWriteTags() != 0 ) {
            DocIterator di2 = new DocIterator(document);
            while (di2.hasNext()) {
                Element elem = di2.advance();
                if( !(elem instanceof ElementCell) )
                    continue;

                ElementCell cell = (ElementCell) elem;

                if( cell.getBody().size() != 1 || !(cell.getBody().getFirst() instanceof ElementPara) )
                    continue;
                ElementPara para = (ElementPara) cell.getBody().getFirst();
                if( para.getListBody().size() != 2 || !(para.getListBody().getFirst() instanceof ElementChar) || !(para.getListBody().get(1) instanceof ElementText) )
                    continue;    // must be <char><text>
                String formula = ((ElementText) para.getListBody().get(1)).getText();
                if( formula.contains("<wr:") || formula.contains("</wr:") ) {
                    cell.setRawValue( XlsxOutputBuilder.tagValueFor(formula) );
                    // Only tags containing "autotag" keep their markup in the formula; all others
                    // are stripped.
                    if( !formula.contains("autotag"))
                        formula = XlsxOutputBuilder.stripTagMarkup(formula);
                    cell.setFormula( formula );
                    cellsToClear.add(cell);
                }
            }
        }

        if( docState.getProcess().isReportTypeExcel() && docState.getProcess().getWriteTags() != 0 )
            for( ElementCell cell : cellsToClear )
                cell.clearBody();


        // link each continuation textbox into the chain that starts at its first textbox
        for( ElementTextbox tbOn : allTextboxes ) {
            // A link id of zero means the box is not part of a chain and needs no linking.
            if( tbOn.getGroupId() == 0 )
                continue;
            int id = tbOn.getGroupId();
            ElementTextbox tbPrev = null;
            // find the first.
            for( ElementTextbox tb : allTextboxes ) {
                if( tb.getTextboxId() == id ) {
                    tbPrev = tb;
                    break;
                }
            }
            // Every chained box must name an existing first box; if none matches, layout stops
            // with an error instead of leaving a broken chain.
            if( tbPrev == null ){
                String msg = String.format("Could not find the first textbox (id=%s) in the linked chain.", id);
                log.error(msg);
                throw new RuntimeException(msg);
            }
            // Walk forward from the first textbox of the chain until the next one's order is
            // not below this box's order, or the end of the chain. The new box is then spliced in
            // right after it, keeping the chain sorted by order.
            while( tbPrev.getNextTextbox() != null && tbPrev.getNextTextbox().getSequence() < tbOn.getSequence() )
                tbPrev = tbPrev.getNextTextbox();
            DebugException2.breakIf(tbPrev == null);
            tbOn.setNextTextbox(tbPrev.getNextTextbox());
            tbOn.setPrevTextbox(tbPrev);
            tbPrev.setNextTextbox(tbOn);
            if( tbOn.getNextTextbox() != null )
                tbOn.getNextTextbox().setPrevTextbox(tbOn);
        }

        Map<String,ElementTextbox> mapTextboxId = new HashMap<String, ElementTextbox>();
        // ensure all textboxes have unique ids
        int num = 1030;
        for( ElementTextbox tbOn : allTextboxes ) {
            if( tbOn.getIdAttribute() == null || tbOn.getIdAttribute().getValue() == null )
                continue;
            // The first box seen with a given id keeps it; only later duplicates are renamed.
            if( !mapTextboxId.containsKey(tbOn.getIdAttribute().getValue() )) {
                mapTextboxId.put( tbOn.getIdAttribute().getValue(), tbOn );
                continue;
            }

            // check for clashes and fix id
            String startText = tbOn.getIdAttribute().getValue().startsWith("_x0000_s") ? "_x0000_s" : "Text Box ";
            String id = startText + (num++);
            while( mapTextboxId.containsKey(id) )
                id = startText + (num++);
            tbOn.getIdAttribute().setValue(id);
            mapTextboxId.put( tbOn.getIdAttribute().getValue(), tbOn );
            // point the link of the textbox before it in the chain at the new id
            if( tbOn.getPrevTextbox() != null ) {
                DebugException2.breakIfDebug();
                tbOn.getPrevTextbox().getLinkAttribute().setValue("#"+id);
            }
        }

        // Without layout preparation, processing ends here after validation, before TOC
        // resolution, column layout, width setting and worksheet scaling.
        if( !prepForLayout ) {
            AssertDocBody.assertDocument(document);
            return;
        }
        tocIndex.flush();

        tocIndex.resolveEntries();

        // lay out the columns of every table
        DocIterator docIterator = new DocIterator(document);
        while (docIterator.hasNext()) {
            Element elementInDocument = docIterator.advance();
            // Columns are laid out at the table end, after the whole table has been seen. For
            // spreadsheets the position passed is 0 rather than the iterator index.
            if( elementInDocument instanceof ElementTableEnd ) {
                ElementTable table = ((ElementTableEnd) elementInDocument).getTable();
                table.layoutColumns(this, document.getHeader().isExcelFormat(),
                        document.getHeader().isExcelFormat() ? 0 : docIterator.iteratorAt(docIterator.depth() - 2).computeAvailableWidth(docIterator.getSection()), lastChar );
            }
        }

        // Set column widths.
        DocIterator docIterator1 = new DocIterator(document);
        while (docIterator1.hasNext()) {
            Element elementInDocument = docIterator1.advance();
            if (!(elementInDocument instanceof ElementTable))
                continue;
            ElementTable table = (ElementTable) elementInDocument;
            // A top-level table on a sheet is sized to the sum of its column widths, with no upper
            // limit.
            if( document.getHeader().isExcelFormat() && docIterator1.depth() <= 1 ){  // table inside sheet (not inside a table)
                // sum column widths and resize
                int width = 0;
                for(ColumnAutoWidth caw : table.getColumnWidths())
                    width += caw.getColumnWidth();
                table.resizeColumns(width, Integer.MAX_VALUE);
            } else {
                if( document.getHeader().isPowerPointFormat() ) {
                    docIterator1.getSection().setMarginLeft(0);
                    docIterator1.getSection().setMarginRight(0);
                    docIterator1.getSection().setMarginBottom(0);
                    docIterator1.getSection().setMarginTop(0);
                }
                // The element two positions back supplies the available cell width within the
                // current section.
                int width = docIterator1.iteratorAt(docIterator1.depth() - 2).computeAvailableWidth(docIterator1.getSection());
                int widthGridTable = 0;
                for( int widCol : table.getProps().getColumnWidths() )
                    widthGridTable += widCol;
                // Half of the summed grid widths is used as the lower bound for the table width.
                widthGridTable /= 2;
                width = Math.max(width, widthGridTable);
                // Fixed-width layouts cap the width at the available width; otherwise the cap is
                // the paper width.
                table.resizeColumns(width, docIterator1.iteratorAt(docIterator1.depth() - 2).hasContainer() ? width : docIterator1.getSection().getPaperWidth().getValue());
            }
        }

        // Scale every element on a scaled worksheet
        ElementWorksheet worksheet = null;
        DocIterator docIterator2 = new DocIterator(document);
        while (docIterator2.hasNext()) {
            Element element = docIterator2.advance();
            if(element instanceof ElementWorksheet) {
                worksheet = (ElementWorksheet)element;
            } else {
                if( worksheet != null && worksheet.isScaled()  ) {
                    double ratio = worksheet.getScaleRatio();
                    // A zero scale ratio is skipped rather than applied.
                    if( ratio != 0 )
                        element.scale( worksheet, ratio );
                }
            }
        }

        AssertDocBody.assertDocument(document);
    }

    private void applyFontSubstitution(ElementChar chr, Element elem) {
        // Font substitution needs both a text element and the run properties seen before it (or a
        // list label's own). The override goes on that run, not on the text.
        if (!(elem instanceof ElementText) || chr == null)
            return;
        String charFontName = chr.getFontName();
        String fontname = docState.getFormatter().mapFontName(charFontName, ((ElementText) elem).getText());
        if (!fontname.equals(charFontName))
            chr.setFontNameOverride(fontname);
    }

    private void fixCellEndPara(Element elem) {
        if (!(elem instanceof ElementCell))
            return;
        ListBody destCellBody = ((ElementCell) elem).getBody();
        // Applies only when the cell ends with a table followed by a final paragraph. That
        // paragraph is collapsed when it is empty or holds only run properties.
        if( destCellBody.size() < 2 || !(destCellBody.getLast() instanceof ElementPara) || !(destCellBody.get(destCellBody.size()-2) instanceof ElementTable) )
            return;
        ElementPara para = (ElementPara) destCellBody.getLast();
        if( para.isEmptyOrChar() )
            para.setCollapsed(true);
    }

    /**
     * Paginate a report.
     *
     * @param horzPageBreaks if true then split tables that are wider than the page.
     * @throws IOException if an I/O error occurs.
     */
    void paginate(boolean horzPageBreaks) throws IOException {

        // split tables into sheets where we have horizontal page breaks
        if (horzPageBreaks)
            splitWideTables();

        tocIndex.resolveWithoutPageNumbers();

        ElementSection sectOn = document.getHeader().getSection();
        ElementSection sectNext = sectOn;  // we set sectOn to sectNext when we do a section/page break
        int pageOn = 1;
        HashMap<Integer, ParagraphLayout.ListNumbers> listNumbers = new HashMap<Integer, ParagraphLayout.ListNumbers>();

        // iterate the body and spit out the pages
        DocIterator docIterator = new DocIterator(document);
        while (docIterator.hasNext()) {
            Element elementInDocument = docIterator.advance();
            if( log.isInfoEnabled() && elementInDocument instanceof ElementPosition ) {
                ElementPosition pos = (ElementPosition) elementInDocument;
                if( pos.getPosX() <  0 || pos.getPosY() <  0 || pos.getPosX() > sectOn.getPaperWidth().getValue() || pos.getPosY() > sectOn.getPaperHeight().getValue() )
                    log.warn("Object " + pos + " is off page " + pageOn + " anchored at [" + pos.getPosX()+","+pos.getPosY()+"]");
                if (elementInDocument instanceof ElementDisplay) {
                    ElementDisplay disp = (ElementDisplay) elementInDocument;
                    if( disp.getPosX() + disp.getWidth() > sectOn.getPaperWidth().getValue() )
                        log.warn("Object " + pos + " is off page " + pageOn + " right edge at [" + (disp.getPosX()+disp.getWidth())+"]");
                }
                if (elementInDocument instanceof ElementAbsPosition) {
                    ElementAbsPosition abs = (ElementAbsPosition) elementInDocument;
                    if( abs.getPosX() + abs.getWidth() > sectOn.getPaperWidth().getValue() || abs.getPosY() + abs.getHeight() > sectOn.getPaperHeight().getValue() )
                        log.warn("Object " + pos + " is off page " + pageOn + " lower right edge at [" + (abs.getPosX()+abs.getWidth())+","+(abs.getPosY()+abs.getHeight())+"]");
                }
            }

            if (elementInDocument instanceof ElementBreak && ((ElementBreak) elementInDocument).isPageRelated()) {
                pageOn++;
                sectOn = sectNext;  // if there is a pending page break, then we set the section before incrementing the page
            }
            if (elementInDocument instanceof ElementSection) {
                // if a page break after the section, then this is the new base for page breaks.
                sectNext = (ElementSection) elementInDocument;
                // A section that computes a page break for the current page advances the page
                // count at once and becomes the active section.
                if (sectNext.computePageBreak(pageOn, sectNext) > 0) {
                    pageOn++;
                    sectOn = sectNext;
                }
            }

            if (!(elementInDocument instanceof ElementPara)) {
                continue;
            }

            ElementPara paraOn = (ElementPara) elementInDocument;
            // The first line's baseline starts from the paragraph top plus its descent. Each later
            // line moves it by the previous line's height plus its own ascent and descent.
            int baseline = paraOn.getRect().y + paraOn.getDescent();
            ElementLine lineOn = paraOn;
            ElementChar runPropsOn = null;
            boolean baseLineIsEstimate = true;

            // Step through lines and assign baseline
            Stack<Iterator<Element>> itStack = new Stack<Iterator<Element>>();
            {
                Iterator<Element> topIt = paraOn.getListBody().iterator();
                if( topIt.hasNext() )
                    itStack.push(topIt);
            }
            while(!itStack.empty()) {
                if (!itStack.peek().hasNext()) {
                    itStack.pop();
                    continue;
                }
                Element elementInParagraph = itStack.peek().next();
                if (elementInParagraph instanceof ElementLine) {
                    if (lineOn != null) {
                        lineOn.setBaseline(baseline);
                        baseline += lineOn.getLineHeight();
                    }
                    baseLineIsEstimate = true;
                    lineOn = (ElementLine) elementInParagraph;
                    baseline += lineOn.getAscent() + lineOn.getDescent();
                } else if (elementInParagraph instanceof ElementFieldPageRef) {
                    itStack.push( ((ElementFieldPageRef)elementInParagraph).getListBody().iterator());
                } else if (elementInParagraph instanceof ElementContentControl) {
                    for( Iterator<?> iterator = ((ElementContentControl) elementInParagraph).getListBody().iterator(); iterator.hasNext(); ) {
                        Element elem = (Element) iterator.next();
                        if (elem instanceof ElementLine) {
                            if (lineOn != null)
                                lineOn.setBaseline(baseline);
                            lineOn = (ElementLine) elem;
                        }
                    }
                } else if (elementInParagraph.getType() == Element.TYPE_CHAR) {
                    runPropsOn = (ElementChar) elementInParagraph;
                } else if (elementInParagraph instanceof ElementDisplay) {
                    // shifted text is positioned from the baseline of the resized text. In a vertically
                    // centered cell the display position is used as is.
                    boolean isCenteredInCell = false;
                    // The enclosing cell's properties decide whether vertical centering applies.
                    // If so, the display's Y position is used as the baseline unchanged.
                    ElementCellProps cellProps = elementInDocument.getParentOfType(Element.TYPE_CELL) != null ? ((ElementCell) elementInDocument.getParentOfType(Element.TYPE_CELL)).getProps() : null;
                    if( cellProps != null && elementInDocument instanceof ElementPara && cellProps.resolveVerticalAlignment().getValue() == 'c' && runPropsOn != null && runPropsOn.getEffectiveVertAlign() == 0)
                        isCenteredInCell = true;
                    if ( runPropsOn != null ) {
                        if (runPropsOn.hasNoPositionShift() || isCenteredInCell) {
                            baseline = ((ElementDisplay) elementInParagraph).getPosY();
                            baseLineIsEstimate = false;

                        } else if (baseLineIsEstimate) {
                            baseline = ((ElementDisplay) elementInParagraph).getPosY() - runPropsOn.getPositionOffset(runPropsOn.getCharset());
                        }
                    }
                }
            }
            if (lineOn != null) {
                lineOn.setBaseline(baseline);
            }


            // Bullets are computed only for the first piece of a list paragraph. The list numbers
            // accumulate across paragraphs in listNumbers, keyed by list id.
            if( paraOn.getParaProps().hasListNumbering() && paraOn.getPrevious() == null ){
                ParagraphLayout.updateListNumbers(document.getHeader(), paraOn, listNumbers);
                int listIndex = paraOn.getParaProps().getNumbering().getIndex();
                ParaList paraList = document.getHeader().getParaListForIndex( paraOn.getParaProps().getNumbering().getIndex() );
                ParaSubList list = document.getHeader().getParaSubList(listIndex, paraOn.getParaProps().getListLevel());
                int[] numbers = listNumbers.get(paraList.getListId()).toIntArray();
                String bullet = list.formatText(numbers, true, paraOn.getParaProps().isRtl());
                paraOn.setBullet(bullet);
                if (checkGlyphs)
                    applyFontSubstitution(list.getElementChar(), new ElementText(bullet));
            }
        }

        AssertDocBody.assertDocument(document);
    }

    /**
     * Trim an extra body elements from the report.
     */
    private void trimReport() {
        String str = report.getProperties().getString("report.trim");

        // trimMode is 1 for "end.whitespace" and 2 for "end.blank"; any other value or no value
        // leaves the body untouched.
        int trimMode = 0;
        if (str != null) {
            if (str.equals("end.whitespace"))
                trimMode = 1;
            else if (str.equals("end.blank"))
                trimMode = 2;
        }

        if (trimMode > 0) {
            ListBody body = document.getBody();
            // Trailing empty paragraphs, sections and import ends are removed, but at least one
            // body element always remains.
            while (body.size() > 1) {
                Element elem = body.getLast();
                if ((elem instanceof ElementPara && ((ElementPara) elem).isEmptyOrChar()) || elem instanceof ElementSection || elem instanceof ElementImportEnd) {
                    body.removeLast();
                } else if (trimMode == 1 || trimMode < 2 || !(elem instanceof ElementPara)) {
                    return;
                } else
                {
                    ListBody paraBody = ((ElementPara) elem).getListBody();
                    if (paraBody.size() != 2 || !(paraBody.getFirst() instanceof ElementChar) || !(paraBody.getLast() instanceof ElementText))
                        return;
                    String text = ((ElementText) paraBody.getLast()).getText().trim();
                    if (text.trim().length() != 0)
                        return;
                    DebugException2.breakIfDebug();
                    body.removeLast();
                }
            }
        }
    }

    /**
     * Apply the workbook's header row indices to the table of each worksheet.
     */
    private void applyHeaderRows() {
        ElementWorksheet sheetOn = null;

        int indexSheet = -1;
        for (Iterator iterator = document.getBody().iterator(); iterator.hasNext(); ) {
            Element elem = (Element) iterator.next();
            if (elem instanceof ElementWorksheet) {
                indexSheet++;
                continue;
            }
            if (!(elem instanceof ElementTable))
                continue;

            // indexSheet counts the worksheets seen so far, so each table gets the header rows of
            // the sheet it follows.
            int[] headerRowIndices = document.getHeader().getWorkbook().getHeaderRowIndices(indexSheet);
            if (headerRowIndices == null)
                continue;
            ElementTable table = (ElementTable) elem;
            // Header row indices are clamped to the last row of the table, for example [5, 9] on a
            // 4-row table becomes [3, 3].
            headerRowIndices[0] = Math.min(headerRowIndices[0], table.getRowCount() - 1);
            headerRowIndices[1] = Math.min(headerRowIndices[1], table.getRowCount() - 1);
            table.getProps().setHeaderRowIndices(headerRowIndices);
        }
    }


    /**
     * Delete any sheets and rows/columns that are hidden based on the incoming flags.
     */
    private void applyPrintSettings() {
        // first remove hidden sheets and sheets without grid lines unless the hidden mode keeps them
        Iterator it = document.getBody().iterator();
        while (it.hasNext()) {
            Element elem = (Element) it.next();
            if (!(elem instanceof ElementWorksheet))
                continue;
            ElementWorksheet sheet = (ElementWorksheet) elem;
            // Hidden-mode bit 2 keeps hidden sheets and bit 1 keeps sheets without grid lines; if
            // the bit is clear, the matching sheets are removed.
            if ((sheet.isHidden() && (docState.getProcess().getHiddenMode() & 2) == 0) ||
                    (!sheet.getShowGridLines().getValue() && (docState.getProcess().getHiddenMode() & 1) == 0)) {
                DebugException2.breakIf(sheet.isHidden());
                DebugException2.breakIf(!sheet.getShowGridLines().getValue());
                DebugException2.breakIfDebug();
                it.remove();
                // The sheet and the element that follows it are dropped together, which relies on
                // each hidden sheet being followed by at least one more body element.
                it.next();
                it.remove();
            }
        }

        // table & sheet and drop any columns and rows marked hidden or outside of the print area
        if ((docState.getProcess().getHiddenMode() & 4) == 0) {
            ElementWorksheet sheetOn = null;

            int indexSheet = -1;
            for (Iterator iterator = document.getBody().iterator(); iterator.hasNext(); ) {
                Element elem = (Element) iterator.next();
                if (elem instanceof ElementWorksheet) {
                    sheetOn = (ElementWorksheet) elem;
                    indexSheet++;
                    continue;
                }
                if (!(elem instanceof ElementTable)) {
                    DebugException2.breakIf( !(elem instanceof ElementBreak) );
                    continue;
                }

                ElementTable table = (ElementTable) elem;
                SpreadsheetRefs.CellRange printRange = null;
                if ((docState.getProcess().getHiddenMode() & 8) == 0) {
                    ElementWorkbook.DefinedName dn = document.getHeader().getWorkbook().getDefinedName("_xlnm.Print_Area", indexSheet);
                    if (dn != null) {
                        printRange = RangeParser.parseRange(dn.getFormula());
                        // The print range is resolved against the table's size, so open-ended
                        // references get concrete limits.
                        printRange.resolveUnbounded(table.getRowCount(), table.getEstimatedColumnCount());
                    }
                }

                ElementWorksheet.SheetView.Pane	pane = sheetOn.getSheetView() == null ? null : sheetOn.getSheetView().pane;
                if (pane != null) {
                    SpreadsheetRefs.CellRef	topLeftCell = sheetOn.getSheetView().pane.getTopLeftCell();
                    // With a frozen pane, the region between the split and the pane's top-left
                    // cell is passed for removal, in both rows and columns.
                    table.deleteRegion((int) pane.getYSplit(), topLeftCell.getRow().getIndex() - (int) pane.getYSplit(),
                            (int) pane.getXSplit(), topLeftCell.getColumn().getIndex() - (int) pane.getXSplit(), sheetOn.getColumnWidths(), printRange);
                } else
                    table.deleteRegion(0, 0, 0, 0, sheetOn.getColumnWidths(), printRange);
            } // end for each object on list
        }  // end remove hidden
    }


    private void finishLayout() {
    }


    /**
     * Replaces a tag in its original template form with the replaced tags, which can be tags or the replaced values,
     * depending on the flags set in the output settings.
     * <p/>
     * For PowerPoint output, we create a wrdp: link.
     *
     * @param proc        pre-compiled information about the tag to replace.
     * @param docHeader   document header being processed.
     * @param charOn      current text style
     * @param docIterator iterator for the current element being processed
     * @param elem        element containing the tag.
     * @throws net.evsavo.tags.TagException
     *          if the tag cannot be converted.
     */
    public void replaceTag(ProcessReport proc, DocHeader docHeader, ElementChar charOn, DocIterator docIterator, Element elem)
            throws TagException {
        BaseTag tagOn = (BaseTag) (elem instanceof BaseTag ? elem : null);

        // An element carrying a tag that has not yet been written out supplies that tag; otherwise
        // only a tag element itself is replaced.
        if (elem instanceof IElementWithTag && !((IElementWithTag) elem).isTagged())
            tagOn = ((IElementWithTag) elem).getTag();
        if( tagOn == null )
            return;


        // Always give the tag a new ID.
        tagOn.setAttribute("id", BaseTag.generateGuid());

        boolean writeAsObject = proc.isSameOpenXml() && elem instanceof ElementPict;
        boolean fieldsOk = proc.isTemplateTypeDOCX() && proc.isReportTypeWord();

        if( proc.isReportTypePpt() && (proc.getWriteTags() == 1 || (proc.getWriteTags() == 2 && !writeAsObject)) ) {
            String encode = tagOn.toText();
            encode = EvsavoWrapper.encodeURLforPPT(encode);
            encode = "wrdp://" + encode;
            if( elem.getParentOfType(Element.TYPE_PARA) == null )
                insertTagLinkPara(encode, tagOn, elem, docIterator);
            else
                insertTagLink(encode, tagOn, elem, docIterator);
        } else if (proc.getWriteTags() != 0 && (proc.isSameOpenXml() || fieldsOk)) {
            if (writeAsObject)
                tagOn.setData(elem);
            else if (fieldsOk)
                insertFieldTag(docHeader, charOn, docIterator, elem, tagOn);
            else
                docIterator.replaceCurrent(new ElementText(tagOn.toText()));
        } else {
            // When tags are not written in native form, they become plain text; report type 2 uses
            // the tag's nickname.
            docIterator.replaceCurrent(new ElementText(proc.getReportType() == 2 ? tagOn.getNickname() : tagOn.toText()));
        }
    }

    private void insertTagLink(String encode, BaseTag tagOn, Element elem, DocIterator docIterator) {
        elem = new ElementLink(encode, 0);
        docIterator.replaceCurrent(elem);
        docIterator.insertBefore(new ElementText( tagOn.toDisplay(3) ));
        docIterator.insertBefore(new ElementLinkEnd());
    }

    private void insertTagLinkPara(String encode, BaseTag tagOn, Element elem, DocIterator docIterator) {
        ElementPara para = new ElementPara();
        ElementLink link = new ElementLink(encode, 0);
        // lastChar is appended twice, so the run properties appear both before the link and before
        // its text.
        para.getListBody().append(lastChar);
        para.getListBody().append(link);
        para.getListBody().append(lastChar);
        para.getListBody().append( new ElementText(tagOn.toDisplay(3)) );
        para.getListBody().append(new ElementLinkEnd());
        elem = para;
        docIterator.replaceCurrent(elem);
    }

    /**
     * Insert field tags into the mainline text (for output formats that have rich text).
     *
     * @param docHeader   Document header
     * @param charOn      element to get the font properties from.
     * @param docIterator replace the tag we point to.
     * @param originalTag original tag element for reference
     * @param tagOn       replacing tag
     * @throws net.evsavo.tags.TagException
     *          if bad tag.
     */
    private void insertFieldTag(DocHeader docHeader, ElementChar charOn, DocIterator docIterator, Element originalTag, BaseTag tagOn)
            throws TagException {
        // escape the quotes in the tag text
        StringBuilder buf = new StringBuilder(tagOn.toText());
        // Each double quote gets a backslash before it, and the index skips past the inserted
        // character. For example, a"b becomes a\"b inside the field code.
        for (int ind = 0; ind < buf.length(); ind++) {
            if (buf.charAt(ind) == '"') {
                buf.insert(ind, "\\");
                ind += 1;
            }
        }
        String fldStr = "AUTOTEXTLIST \\t \"" + buf.toString() + "\"";
        String rsltStr = bracketTag(tagOn.toDisplay(0));

        Element convertedTag = ElementField.createWithElement(docHeader, charOn, true, fldStr, new ElementText(rsltStr))[0];

        if (!ignoreTagColors && convertedTag instanceof ElementFieldTag) {
            applyTagColor(charOn, tagOn, (ElementFieldTag) convertedTag);
        }
        // wrap the field in a paragraph unless it already sits in one
        boolean originalTagInPara = originalTag.getParent() != null && originalTag.getParent() instanceof ElementPara;
        if( !originalTagInPara ) {
            Element p = originalTag.getParent();
            if( p != null && p instanceof ElementContentControl ) {
                ElementContentControl c = (ElementContentControl) p;
                if( c.getMode() == 2 )
                    originalTagInPara = true;
            }
        }
        if( !originalTagInPara ) {
            ElementPara newTagPara = new ElementPara();
            newTagPara.getListBody().insertAt(0, new ElementChar(charOn));
            newTagPara.getListBody().insertAt(1, convertedTag);
            docIterator.replaceCurrent(newTagPara);
        } else {
            docIterator.replaceCurrent(convertedTag);
        }
    }

    private static String bracketTag(String currentTagStr) {
        // The display text is wrapped in brackets, adding only the missing side. For example, "x]"
        // becomes "[x]". The text must not be empty, because charAt(0) is read.
        int endIndex = currentTagStr.length() - 1;
        if (currentTagStr.charAt(0) == '[' && currentTagStr.charAt(endIndex) == ']')
            return currentTagStr;
        String ret = currentTagStr;
        if (currentTagStr.charAt(0) != '[')
            ret = '[' + ret;
        if (currentTagStr.charAt(endIndex) != ']')
            ret = ret + ']';
        return ret;
    }

    /**
     * Tags are colored based on the type of field they represent. If the tag color is anything but black,
     * we put a char in front of the tag with that color and make the first and last letters of the tag
     * the color of the tag.
     *
     * @param charOn     the formatting to use for the tag - for the font size.
     * @param tagOn      the tag to format with - for the type/color.
     * @param convertedTag the field to format - we add the color chars to it.
     */
    private static void applyTagColor(ElementChar charOn, BaseTag tagOn, ElementFieldTag convertedTag) {
        TagAttributes ta = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, tagOn.getXmlType());
        // Black tags keep their plain look. Other tags get their first and last characters,
        // normally the brackets, in the tag's color.
        if (!ta.getColor().equals(RgbColor.BLACK)) {
            ElementFieldTag field = convertedTag;
            // make the [ and ] the color of the tag
            if (field.getListBody().size() == 1 && field.getListBody().getFirst() instanceof ElementText) {
                ElementText elemText = (ElementText) field.getListBody().getFirst();
                String text = elemText.getText();
                // Only text longer than two characters is split into three parts: the first
                // character, the colored middle, and the last character.
                if (text.length() > 2) {
                    field.getListBody().insertAt(0, new ElementText(text.substring(0, 1)));
                    ElementChar before = new ElementChar(charOn);
                    before.setForeColor(new ColorProperty(ta.getColor()));
                    field.getListBody().insertAt(1, before);
                    field.getListBody().append(new ElementChar(charOn));
                    field.getListBody().append(new ElementText(text.substring(text.length() - 1)));
                    elemText.setText(text.substring(1, text.length() - 1));
                }
                field.getListBody().insertAt(0, new ElementChar(charOn));
            }
        }
    }


    /**
     * Find any tables that are too wide for the sheet/page and break them into parts, each
     * with as much content as will fit to the page. Then insert a HPAGE break at the top of each
     * extra part if that table is visible. If the table is not visible then split at the row breaks.
     */
    private void splitWideTables() {
        if( !docState.getHeader().isExcelFormat() || !docState.getProcess().isPageBasedReport() )
            return;

        AssertDocBody.assertDocument(document);

        ElementWorksheet sheetOn = null;
        ListIterator<Element> li = document.getBody().listIterator();
        while (li.hasNext()) {
            Element elem = li.next();
            if (elem instanceof ElementWorksheet) {
                sheetOn = (ElementWorksheet) elem;
                continue;
            }
            if (!(elem instanceof ElementTable))
                continue;

            ElementTable table = (ElementTable) elem;
            int textWidth = sheetOn.getTextWidth();
            // Tables narrower than the sheet's text width, or with no rows, are not split.
            if (table.getProps().getTwipsWidth() < textWidth || table.getRowCount() == 0)
                continue;

            int indexColBreak = 0;
            int tableLeftWidth = 0;
            // The first page takes as many columns as fit in the text width, but always at least
            // one, even if that column alone is wider.
            for (int colOn = 0; colOn < table.getColumnWidthCount(); colOn++) {
                if (colOn != 0 && tableLeftWidth + table.getColumnWidth(colOn).getColumnWidth() > textWidth)
                    break;
                tableLeftWidth += table.getColumnWidth(colOn).getColumnWidth();
                indexColBreak++;
            }
            if (indexColBreak == table.getColumnWidthCount()) // all fits on the main table
                continue;

            ArrayList<ColumnAutoWidth> colWidths = new ArrayList<ColumnAutoWidth>(table.getColumnWidths());

            // adjustRow is the total width of the columns already placed on earlier pages, and
            // each extracted piece is shifted left by this amount. For example, after columns of
            // 2000 and 3000, the next page moves 5000 to the left.
            int adjustRow = 0;
            for (int index = 0; index < indexColBreak; index++)
                adjustRow += colWidths.get(index).getColumnWidth();
            int startAdjust = indexColBreak;
            ArrayList<ElementTable> tablePages = new ArrayList<ElementTable>();
            // Splitting stops once no row has content at or past the break column, so trailing
            // empty columns do not create pages.
            while (table.getColumnWidthCount() > indexColBreak) {// there are still pages left
                // See if any rows overflow to the next page. If none do we are done.
                boolean allRowsEnded = true;
                for (int index = 0; index < table.getRowCount(); index++) {
                    ElementRow row = table.getRow(index);
                    if( row.getColumnSpan() <= indexColBreak )
                        continue;

                    // Check all cells after index for content
                    boolean allEmpty = true;
                    for( int cellIndex = row.getCellIndexForColumn(indexColBreak); cellIndex < row.getCellCount(); cellIndex++ )
                    {
                        if( !row.getCell(cellIndex).isEmpty(true) )
                        {
                            allEmpty = false;
                            break;
                        }
                    }
                    if( allEmpty )
                        continue;

                    allRowsEnded = false;
                    break;
                }
                if (allRowsEnded)
                    break;

                int numCols = 0;
                int pageWidth = 0;
                for (int colOn = indexColBreak; colOn < table.getColumnWidthCount(); colOn++) {
                    if (colOn != indexColBreak && pageWidth + table.getColumnWidth(colOn).getColumnWidth() > textWidth)
                        break;
                    pageWidth += table.getColumnWidth(colOn).getColumnWidth();
                    numCols++;
                }

                ElementTable nextTable = table.extractColumns(indexColBreak, numCols);
                for (int rowIndex = 0; rowIndex < nextTable.getRowCount(); rowIndex++) {
                    ElementRow row = nextTable.getRow(rowIndex);
                    // The last cell of each piece's rows has its crop cleared, so it is no longer
                    // cut at the old page edge.
                    if( row.getCellCount() > 0 )
                        row.getLastCell().setCrop( (RectangleInt) null );
                }

                // now reset the table width
                tableLeftWidth = 0;
                for (int index = 0; index < nextTable.getColumnWidthCount(); index++)
                    tableLeftWidth += nextTable.getColumnWidth(index).getColumnWidth();
                nextTable.getProps().setTwipsWidth(tableLeftWidth);
                // A default width spec follows the new width; any other width spec is left as is.
                if( nextTable.getProps().getWidthSpec().getType() == 'd' )
                    nextTable.getProps().setWidthSpec('d', tableLeftWidth);

                // Fix all the positions of cells and rows to put them at upper left
                DocIterator di = new DocIterator(nextTable, null, 0);
                while( di.hasNext() )
                {
                    Element element = di.advance();
                    if (element instanceof ElementPosition) {
                        ElementPosition pos = (ElementPosition) element;
                        pos.setPosX(pos.getPosX() - adjustRow);
                    } else if (element instanceof ElementPara) {
                        ElementPara para = (ElementPara) element;
                        para.getRect().x -= adjustRow;
                    } else if (element instanceof ElementCell) {
                        ElementCell cell = (ElementCell) element;
                        if (cell.getCrop() != null)
                            cell.getCrop().x -= adjustRow;

                        if (cell.getBounds() != null)
                            cell.getBounds().x -= adjustRow;
                    } else if (element instanceof ElementRow) {
                        ElementRow row = (ElementRow) element;
                    }
                }

                tablePages.add(nextTable);

                for (int index = startAdjust; index < startAdjust + numCols; index++)
                    adjustRow += colWidths.get(index).getColumnWidth();
                startAdjust += numCols;
            }

            // reset splits on last page
            for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
                if( table.getRow(rowIndex).getCellCount() > 0 )
                    table.getRow(rowIndex).getLastCell().setCrop((RectangleInt) null);
            }

            // now reset the table width
            tableLeftWidth = 0;
            for (int colOn = 0; colOn < table.getColumnWidthCount(); colOn++)
                tableLeftWidth += table.getColumnWidth(colOn).getColumnWidth();
            table.getProps().setTwipsWidth(tableLeftWidth);
            if( table.getProps().getWidthSpec().getType() == 'd' )  // resize if set to default (otherwise leave)
                table.getProps().setWidthSpec('d', tableLeftWidth);

            if (sheetOn.isVisible().getValue())
                insertTablePages(sheetOn, table, li, tablePages);
            else { // not visible so break at row breaks first
                DebugException2.breakIfDebug();
                int numRows = 0;
                for( int rowOn = 0; rowOn < table.getRowCount(); rowOn++ ){
                    ElementRow row = table.getRow(rowOn);
                    numRows++;
                    // For hidden sheets, rows up to each row break (break-after values 1 or 2) are
                    // moved from every column page back under the main table, so pages are split
                    // at row breaks first.
                    if( row.getBreakAfter() == 1 || row.getBreakAfter() == 2  ){
                        for( ElementTable tbl : tablePages ) {
                            tbl = tbl.extractRows(0, numRows);
                            table.insertRows(rowOn+1, tbl );
                            rowOn += numRows;
                        }
                        numRows = 0;
                    }
                }
                insertTablePages(sheetOn, table, li, tablePages);
            }
        }

        AssertDocBody.assertDocument(document);
    }

    private void insertTablePages(ElementWorksheet sheetOn, ElementTable tablePrev, ListIterator<Element> li, ArrayList<ElementTable> tablePages ) {
        for (ElementTable tbl : tablePages) {
            if (tbl.getRowCount() == 0)
                continue;
            // Each column page is preceded by a horizontal page break (type 2), and the tab-stop
            // and page counts go up by one. Empty pages are skipped.
            li.add(new ElementBreak(2));       // horizontal page break
            li.add(tbl);

            document.getHeader().setTabStops(document.getHeader().getTabStops() + 1);
            sheetOn.setPageCount(sheetOn.getPageCount() + 1);
            // Insert the table into the linked list
            tbl.setBefore((Element) tablePrev);
            tbl.setAfter((Element) tablePrev.getNextTable());
            if (tablePrev.getNextTable() != null)
                tablePrev.getNextTable().setBefore((Element) tbl);
            tablePrev.setAfter((Element) tbl);
            tablePrev = tbl;
        }
    }

    /**
     * Measures the given text using the current environment.
     *
     * @param charOn incoming text properties.
     * @param text   text on the line
     * @return the width of the longest word at [0] and the width of the whole text at [1].
     */
    @Override
    public int[] measure(ElementChar charOn, String text) throws IOException, OutputLimitationException {
        int[] rtn = new int[2];
        rtn[1] = rtn[0] = 0;

        // A null run or null text measures as zero width. Empty text also returns zeros, before
        // any font lookup.
        if( charOn == null || text == null ) {
            DebugException2.breakIf( !StringUtils.isNullOrEmpty(text) );
            return rtn;
        }

        int lenText = text.length();
        if (lenText == 0)
            return rtn;
        // Curly quotes are measured as straight quotes.
        text = text.replace('\u2018', '\'').replace('\u2019', '\'').replace('\u201c', '"').replace('\u201d', '"');

        int fontSize = charOn.getRenderFontSize();
        String fontName = charOn.getFontName();

        // the font name and size can be adjusted by the process settings
        if( docState.getProcess() != null ) {
            fontName = docState.getProcess().adjustFontName(docState.getHeader(), fontName );
            fontSize = docState.getProcess().adjustFontSize( fontSize );
        }

        rtn[1] = TextMeasurer.measureText( docState, charOn, text, fontSize, fontName );

        // find the longest word - start and end at word split (or beginning/end)
        int indStart = 0;
        // The longest word is found by scanning runs between split characters. The last run is
        // measured after the loop.
        while( indStart < text.length() && StringUtils.isSplitCharacter(text.charAt(indStart)) )
            indStart++;	// eat any beginning split characters
        int indEnd = indStart;
        while( indEnd < text.length() ) {
            if( !StringUtils.isSplitCharacter(text.charAt(indEnd)) ){
                indEnd++;
                continue;
            }

            // we passed the end of a word - check it
            String subText = text.substring(indStart, indEnd);
            int width = TextMeasurer.measureText( docState, charOn, subText, fontSize, fontName );
            rtn[0] = Math.max(rtn[0], width);

            indStart = indEnd+1;
            while( indStart < text.length() && StringUtils.isSplitCharacter(text.charAt(indStart)) )
                indStart++;	// eat any split characters
            indEnd = indStart;
        }

        // With no split character after the start, the whole text is one word, and its width is
        // the full width. If leading split characters were eaten, the single word is measured
        // separately.
        if( indStart == 0 )
            rtn[0] = rtn[1];  // if no split points, then the longest word is everything
        else {
            // we passed the end of a word - check it
            String subText = text.substring(indStart, text.length());
            int width = TextMeasurer.measureText( docState, charOn, subText, fontSize, fontName );
            rtn[0] = Math.max(rtn[0], width);
        }

        return rtn;
    }

}
