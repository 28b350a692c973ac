package net.evsavo.xmlreport.pagelayout;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.Border;
import net.evsavo.document.DocIterator;
import net.evsavo.document.PageHeader;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.drawing.WrapProperties;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementFallback;
import net.evsavo.document.element.word.ElementFallbackEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.util.SectionUtil;

class SectionLayout {
  private DocState docState;

  public SectionLayout(DocState docState) {
    this.docState = docState;
  }

  /**
   * Lays out the start of a new section: applies its page breaks, inherits the headers of the prior
   * section, starts a new page if needed and computes the page bounds.
   * 
   * @param docIterator
   * @param storyOn
   * @param section
   * @param handlerPictures
   * @param handlerMisc
   * @param indexStartPage 
   * @throws OutputLimitationException 
   * @throws IOException 
   */
  public void layoutSection(DocIterator docIterator, StoryState storyOn, ElementSection section, PictureHandler handlerPictures,
      MiscHandler handlerMisc, int indexStartPage) throws IOException, OutputLimitationException {
    // The requested break count depends on the document's current page count and the prior
    // section, so it is read before that count is increased below.
    int numPgBrks = section.getPageBreakCount(docState.getDocument().getPageCount(), storyOn.section);

    // unless this is the first section, remove one of the page breaks if the page already has data
    // or a page break follows the section, so we do not create an unneeded blank page.
    if(!docIterator.getPosition().isFirstSection() && (storyOn.layout.hasData && storyOn.pageHasData ||
        ((section.getNext() instanceof ElementBreak) && ((ElementBreak)section.getNext()).getBreakType() == 1)))
      numPgBrks = Math.max(0, numPgBrks - 1);

    // The trimmed count is stored back on the section so later passes see the same number of
    // breaks that is laid out here.
    section.setPageBreakCount(numPgBrks);

    // A continuous section ending a multi-column layout starts below the tallest column so the new
    // content never overlaps text in any column; skipped when the document suppresses the column
    // bottom.
    if (numPgBrks == 0 && storyOn.usesColumns() && storyOn.section != null && storyOn.section.getColumns().isMultiColumn() && !docState.getDocument().getSuppressColumnBottom().getValue()) {
      // first calc the bottom based on the current col settings.
      for (int ind = 0; ind < storyOn.section.getColumns().getCount(); ind++)
        storyOn.layout.currentY = Math.max(storyOn.layout.currentY, storyOn.layout.columnBottoms[ind]);
    }

    // headers/footers not set in this section are taken from the prior section.
    for (int ind = 0; ind < 8; ind++) {
      // There are eight header/footer slots; indexes 0-3 are headers and 4-7 footers, as
      // beginHeader and endHeader treat them.
      if (!section.getPageHeader(ind).isDefined() && storyOn.section != null)
        section.getPageHeader(ind).copyFrom(storyOn.section.getPageHeader(ind).getDefinition());
    }
    // This must come after the copy loop, which still reads the prior section's headers through
    // storyOn.section.
    storyOn.section = section;

    // look for next header/footer elements we will need.
    int startPage = (numPgBrks == 0) ? 0 : -1; // continuous vs new page type
    // 0 marks a continuous section and -1 one that begins on a new page.
    storyOn.getPages().startSection(section, startPage);

    // finalize current page block and start new page block (if need one)
    boolean breakPage = docState.getDocument().isPagePerSection() ? !storyOn.layout.hasData : numPgBrks > 0;
    if (breakPage) {
      // In page-per-section mode a section with no breaks still counts one page, so the page count
      // and newPage loop advance by exactly one.
      if (numPgBrks == 0 && docState.getDocument().isPagePerSection()) // count as a page break.
        numPgBrks = 1;
      docState.getDocument().setPageCount(docState.getDocument().getPageCount() + numPgBrks);

      for (int index = 0; index < numPgBrks; index++) {
        storyOn.getPages().newPage(true);
      }

      storyOn.pageSection = storyOn.section;

      // The page is finished and pending pictures flushed before startPage, so they land on the
      // page they belong to.
      handlerMisc.finishPage(docIterator, indexStartPage, storyOn.layout, false);
      handlerPictures.flushPending();

      storyOn.startPage();

      // we have data in the col.
      storyOn.layout.hasData = true;
      storyOn.pageHasData = true;
    }
    else {
      // A continuous section takes over the page section only when SectionUtil.hasParaBreak
      // reports a paragraph break.
      if (SectionUtil.hasParaBreak(section))
        storyOn.pageSection = storyOn.section;

      storyOn.continuePage();
    }

    // if new section has different col, handle that here.
    computePageBounds(storyOn);
  }

  /** Computes and sets the top and bottom bounds of the page in storyOn.layout.
   * If we are creating columns, we create storyOn.layout.columnBottoms with an entry for each col.
   * 
   * @param storyOn
   */
  public void computePageBounds(StoryState storyOn) {
    // The top margin is per page index, so a section may have a different margin on its first
    // page.
    storyOn.layout.top = storyOn.section.getTopMarginForPage(storyOn.getPages().getPageIndex());
    // Multi-column layout starts in column 0 with the bottom at the first column's height;
    // columnBottoms is reallocated empty for each section's column count.
    if (storyOn.usesColumns() && storyOn.section.getColumns().isMultiColumn()) {
      storyOn.layout.columnIndex = 0;
      storyOn.layout.bottom = storyOn.layout.top + storyOn.section.getColumns().getColumn(0).getHeight();
      storyOn.layout.columnBottoms = new int[storyOn.section.getColumns().getCount()];
    }
    else
      storyOn.layout.bottom = storyOn.section.getPageHeight().getValue() - storyOn.section.getBottomMarginForPage(storyOn.getPages().getPageIndex());
  }
  
  /**
   * Sets up layout of a header or footer: records its slot, attaches its data and places currentY
   * at the header margin or at the footer margin measured up from the paper bottom.
   */
  public void beginHeader(DocIterator docIterator, StoryState storyOn, ElementHeader header) throws IOException, OutputLimitationException {
      storyOn.setHeaderIndex(header.getIndex());
      storyOn.section.getPageHeader(header.getIndex()).setHeaderData(header.getHeaderData());
      // Marking the column as holding data keeps header content from triggering a page break.
      storyOn.layout.hasData = true; // headers NEVER cross a page
      storyOn.setInBody(false);
      switch (storyOn.getHeaderIndex()) {
        // footers
        case 4:
        case 5:
        case 6:
        case 7:
          // Slots 4-7 are footers; they are laid out downward from the footer position and moved
          // up by their height in endHeader.
          storyOn.layout.currentY = storyOn.section.getPaperHeight().getValue() - storyOn.section.getFooterMargin();
          break;
        default:
          storyOn.layout.currentY = storyOn.section.getHeaderMargin();
      }
  }

  /** called when a header on a page is complete.  We measure its height and store it in the header.
   * For a footer, we then reduce the y value of everything in it by that height.
   * 
   * @param docIterator
   * @param storyOn
   * @param endHeader
   * @param headerAbsolutePosObjects
   */
  public void endHeader(DocIterator docIterator, StoryState storyOn, ElementHeaderEnd endHeader, ArrayList<ElementAbsPosition> headerAbsolutePosObjects) {
    int ind = storyOn.getHeaderIndex();
    // Wrapped blocks are clamped to this top margin so content above the margin does not enlarge
    // the measured height.
    int  topMargin = storyOn.pageSection.getTopMargin();

    PageHeader pageHdr = storyOn.section.getPageHeader(ind);
    pageHdr.setAbsolutePosObjects(headerAbsolutePosObjects);
    // hdrMin/hdrMax start at the extremes so the first measured element sets both; with nothing
    // measured the height stays at the extreme difference.
    int hdrMin  = Integer.MAX_VALUE;
    int hdrMax  = Integer.MIN_VALUE;
    int hdrMaxBlock  = 0;
    
    DocIterator li = new DocIterator(pageHdr.getElements());
    while (li.hasNext()) {
      Element elem = li.nextElement();
      // Fallback content duplicates its primary content, so it is skipped to avoid measuring it
      // twice.
      if (elem instanceof ElementFallback)
        li.skipTo(ElementFallbackEnd.class);
      // we ignore images if behind the text
      if (li.isBehindText())
        continue;
      if ((elem instanceof ElementPict) && ((ElementPict)elem).getBehindText().getValue())
        continue;

      if (elem.getType() == 15) { // table
        RectangleInt rect = ((ElementTable)elem).getTableRect();
        hdrMin = Math.min(hdrMin, rect.y);
        hdrMax = Math.max(hdrMax, rect.y + rect.height);
        continue;
      }  
      
      if (elem instanceof ElementBlock) {
        ElementBlock block = (ElementBlock)elem;
        // Inner elements of shapes and textboxes are skipped; only the block's own bounds count.
        if (block instanceof ElementShape)
          li.skipTo(ElementShapeEnd.class);
        else if (block instanceof ElementTextbox)
          li.skipTo(ElementTextboxEnd.class);
        WrapProperties wrap = block.getWrap();
        if (wrap != null && wrap.isWrapping() && wrap.affectsFlow() && block.getStatus() != 1) {
          // blocks anchored to the page are measured separately from the header content.
          if (block.getPositionProperties().isAnchoredToPage()) {
            // Page-anchored blocks are tracked apart and only affect header height, via
            // hdrMaxBlock below.
            hdrMaxBlock = Math.max(hdrMaxBlock, block.getBounds().getBottom());
            continue;
          }
          int y = Math.max(topMargin, block.getY());
          hdrMin = Math.min(hdrMin, y);
          hdrMax = Math.max(hdrMax, block.getBounds().getBottom());
        }
        continue;
      }

      if (elem.getType() == 6) { // paragraph
        RectangleInt rect = ((ElementPara)elem).getParaRect();
        hdrMin = Math.min(hdrMin, rect.y);
        // bottom border is not included in rect.  need to add its height.
        int additionalHeight = bottomBorderSpace((ElementPara) elem);
        hdrMax = Math.max(hdrMax, rect.y + rect.height + additionalHeight);
        continue;
      }

      // Rows of skipped tables take no space and are not measured.
      if ((elem instanceof ElementRow) && ! li.getCurrentTable().isSkipped()) {
        RectangleInt rect = ((ElementRow)elem).getRowRect();
        hdrMin = Math.min(hdrMin, rect.y);
        hdrMax = Math.max(hdrMax, rect.y + rect.height);
      }
    }

    int height = hdrMax - hdrMin;
    // For headers only, page-anchored blocks extend the height to their bottom measured from the
    // header margin, e.g. a block ending at 1500 with a header margin of 700 gives at least 800.
    if (hdrMaxBlock > 0 && ind < 4) {
      int heightBlocks = hdrMaxBlock - storyOn.section.getHeaderMargin();
      height = Math.max(height, heightBlocks);
    }
    
    pageHdr.setHeight(height);

    // if this is a footer, we move everything in it up by "skipped amount".
    if (ind >= 4 && height > 0) {
      DocIterator li1 = new DocIterator(pageHdr.getElements());
      while (li1.hasNext()) {
        Element elem = li1.nextElement();
        // ignore images behind text.
        if (li1.isBehindText())
          continue;

        // ignore skipped rows of tables.
        if (li1.isInTable() && li1.getTableAt(li1.getTableDepth()).isSkipped())
          continue;

        switch (elem.getType()) {
          case 2: { // cell
            ElementCell cell = (ElementCell)elem;
            if (cell.getCellRect() != null)
              cell.getCellRect().y  -= height;
            break;
          }

          case 6: // paragraph
            ((ElementPara)elem).getParaRect().y -= height;
            break;

          case 7:
          case 45: {
            ElementBlock blk = (ElementBlock)elem;
            // Page-anchored blocks keep their position unless they sit inside a table, which is
            // itself moved.
            if (blk.getPositionProperties().isAnchoredToPage() && !li1.isInTable())
              break;
            blk.setY(blk.getY() - height);
            break;
          }

          case 9:
            ((ElementPosition)elem).setY(((ElementPosition)elem).getY() - height);
            break;

          case 15: { // table
            ElementTable table = (ElementTable)elem;
            // A page-anchored table stays in place and all its nested elements are skipped, using
            // the depth counter to find the matching table end.
            if (!table.getPositionProperties().isAnchoredToPage()) 
              ((ElementPosition)elem).setY(((ElementPosition)elem).getY() - height);
            else {
              // skip all the table stuff in the header
              int depth = 0;
              while (li1.hasNext()) {
                elem = li1.nextElement();
                if (elem instanceof ElementTable)
                  depth++;
                if ((elem instanceof ElementTableEnd) && --depth < 0)
                  break;
              }
            }
            break;
          }

          case 16: // row
            ((ElementRow)elem).getRowRect().y -= height;
            break;

          case 29: { // textbox
            ElementBlock txtBox = (ElementBlock)elem;
            if (!txtBox.getPositionProperties().isAnchoredToPage())
              txtBox.setY(txtBox.getY() - height);
            else {
              // A page-anchored textbox in a footer stays in place and its inner elements are
              // skipped so they are not moved either.
              while (li1.hasNext() && !(elem instanceof ElementTextboxEnd))
                elem = li1.nextElement();
            }
            break;
          }

          case 59:
            ((ElementPosition)elem).setY(((ElementPosition)elem).getY() - height);
            break;

          default:
            break;
        }
      }
    }

    // -1 marks that no header or footer is being laid out.
    storyOn.setHeaderIndex(-1);
  }



  /**
   * If this is the last item in the header and the paragraph has a bottom border, 
   * returns the size of that border.
   * @param elem
   * @return the additional height
   */
  private int bottomBorderSpace(ElementPara elem) {
    int additionalHeight = 0;
    Border bottomBrdr = (elem.getProperties().getBorders() != null) ? elem.getProperties().getBorders().getBottom() : null;

    // Only the last paragraph of the header has its border added, as it is the one that can extend
    // past the measured rectangles.
    if (elem.getNext() == null && bottomBrdr != null) {
      if (bottomBrdr.getWidth() != null)
        additionalHeight = bottomBrdr.getWidth() + bottomBrdr.getSpace();
    }
    return additionalHeight;
  }


  /**
   * Starts laying out a worksheet.
   * 
   * @param docIterator the iterator that iterates through elements
   * @param storyOn the storyState currently doing
   * @param worksheet the block we are working in
   * @throws OutputLimitationException 
   * @throws IOException 
   */
  public void beginWorksheet(DocIterator docIterator, StoryState storyOn, ElementWorksheet worksheet) throws IOException, OutputLimitationException {
    // Sheets whose names start with "WR_DATA" are flagged as data sheets.
    storyOn.setDataSheet(worksheet.getSheetName().startsWith("WR_DATA"));
    storyOn.pageSection = worksheet;
    storyOn.section = worksheet;
    storyOn.layout.hasData = true;
    // A single-page story never starts a new page per worksheet.
    if (!storyOn.isSinglePage()) {
      storyOn.startPage();
      storyOn.pageHasData = true;
    }
    // Worksheets never lay out in columns.
    storyOn.setUseColumns(false);
  }
}
