package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.DocIterator;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableIterator;
import net.evsavo.document.TabsProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugException2;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.ProcessTxtAPI;
import net.evsavo.xmlreport.ProcessXlsx;
import net.evsavo.xmlreport.TextLineBreaker;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.TextFormats.FontFormat;
import net.evsavo.xmlreport.TextFormats.FormatBase;
import net.evsavo.xmlreport.TextFormats.TextRun;

class TextLineBuilder {
    private DocState docState;

    /**
     * List of block elements contained in text that wrap top and bottom--if the line is taller, these
     * are moved down to fit the line. Cleared every line.
     */
    List<ElementBlock> blockElements = new ArrayList<>();

    ArrayList<FormatBase> runParts = new ArrayList<>();
    ArrayList<TextRunEntry> runEntries = new ArrayList<>();

    public TextLineBuilder(DocState docState) {
        this.docState = docState;
    }

    void layoutRun(DocIterator docIterator, StoryState storyOn, ArrayList<ElementAbsPosition> listAbsElements, LinkedList<Element> textRun, ElementChar charTextRun, boolean justBody) throws IOException, OutputLimitationException {
        // nothing to lay out if the run has no display elements
        boolean noText = true;
        for (Element element : textRun) {
            if (element instanceof ElementDisplay) {
                noText = false;
                break;
            }
        }

        if (noText)
            return;

        TableIterator tiTextContent = null;
        int startRunIndex = -1;
        int tiDepth = docIterator.depth();
        Element firstElement = textRun.get(0);
        // Walks outward from the current depth until a body containing the run's first element is
        // found, matched by reference id. startRunIndex is that element's index, so insertions
        // after the removal below land where the run used to start.
        while (tiDepth >= 0 && startRunIndex == -1) {
            --tiDepth;
            tiTextContent = docIterator.iteratorAt(tiDepth);
            int index = 0;
            for (Element elemOn : tiTextContent.getBody()) {
                if (elemOn.getReferenceId() == firstElement.getReferenceId()) {
                    startRunIndex = index;
                    break;
                }
                index++;
            }
        }

        // Collects the wrapping blocks on the same line as the run. Each line or break before the
        // run clears the list, and the first line or break after the run's start ends the scan.
        blockElements.clear();
        boolean inTextLine = false;
        for (Element elemOn : tiTextContent.getBody()) {
            if (elemOn.getReferenceId() == firstElement.getReferenceId())
                inTextLine = true;
            if (elemOn instanceof ElementLine || elemOn instanceof ElementBreak) {
                if (inTextLine)
                    break;
                blockElements.clear();
            } else if (elemOn instanceof ElementBlock) {
                ElementBlock block = (ElementBlock)elemOn;
                if (block.getWrap().getType() == 105)
                    blockElements.add(block);
            }
        }

        // convert runs into source data for text layout classes
        runParts.clear();
        runEntries.clear();
        int offsetElement = 0;
        for (Element element : textRun) {
            switch (element.getType()) {
                case Element.TYPE_CHAR:
                    // a char indicates all following text uses the char's format
                    ElementChar chr = (ElementChar) element;
                    runParts.add(new FontFormat(chr.isBold(), chr.isItalic(),
                            chr.isSmallCaps(), chr.isAllCaps(), chr.getEffectiveScaleChars(), chr.getEffectiveSpacing(), chr.getDocFontName(docState), chr.getDocFontSize(docState), fontFamily(chr),
                            chr.getLocale()));
                    runEntries.add(new TextRunEntry(chr, offsetElement, 0));
                    break;

                default:
                    ElementDisplay disp = (ElementDisplay) element;
                    String text = disp.getText();
                    if (element instanceof ElementSymbol) {
                        ElementSymbol sym = (ElementSymbol) disp;
                        switch (sym.getSymbolType()) {
                            case 1: // soft hyphen
                                text = "\u00AD";
                                break;

                            case 2: // non-breaking hyphen
                                text = "\u2011";
                                break;

                            default:
                                break;
                        }
                    }
                    runParts.add(new TextRun(text));
                    runEntries.add(new TextRunEntry(disp, offsetElement, text.length()));
                    offsetElement += text.length();
                    break;
            }
        }

        // The layout needs a font before the first text. If the run does not open with a char, a
        // copy built from charTextRun is put at index 0 of both lists.
        if (!(textRun.get(0) instanceof ElementChar)) {
            // if no char at the start, make one for the code
            runParts.add(0, new FontFormat(charTextRun.isBold(), charTextRun.isItalic(),
                    charTextRun.isSmallCaps(), charTextRun.isAllCaps(), charTextRun.getEffectiveScaleChars(), charTextRun.getEffectiveSpacing(), charTextRun.getDocFontName(docState),
                    charTextRun.getDocFontSize(docState), fontFamily(charTextRun), charTextRun.getLocale()));
            runEntries.add(0, new TextRunEntry(charTextRun, 0, 0));
            // Marked emitted so the later insert loops never add this entry to the document.
            runEntries.get(0).emitted = true; // fake entry not in document, but need for simplicity
        }
        // After the step above, entry 0 always holds an ElementChar.
        ElementChar charOn = (ElementChar) runEntries.get(0).element;


        // remove text elements from document
        for (Element elemOn : textRun) {
            // Run elements are removed from the body by reference id. Laid-out pieces are then
            // inserted back at startRunIndex, which may be split across several lines.
            for (Iterator<Element> iterator = tiTextContent.getBody().iterator(); iterator.hasNext(); ) {
                Element elemBody = iterator.next();
                if (elemBody.getReferenceId() == elemOn.getReferenceId()) {
                    iterator.remove();
                    break;
                }
            }
        }
        tiTextContent.seekTo(startRunIndex);

        // create the TextLineBreaker formatter
        TextLineBreaker pf = docState.getFormatter().getLayout();
        pf.setRuns(runParts);
        String textOn = pf.getText();
        if (!textOn.isEmpty())
            storyOn.state.inRun = true;

        // Wrapping is off for single-line stories and for text output that does not use soft line
        // ends. In those cases the available width below becomes Integer.MAX_VALUE.
        boolean noLineWrap = storyOn.getNoTextBreak() || (docState.getProcess() instanceof ProcessTxtAPI && !((ProcessTxtAPI) docState.getProcess()).isUseSoftEoln());
        if (!noLineWrap && docIterator.depth() >= 2) {
            // could be a header in a table--if cell not wrapped, skip wrapping
            TableIterator tiTable = docIterator.iteratorAt(docIterator.depth() - 2);
            noLineWrap = tiTable.isInTable() && (!tiTable.getCurrentCell().getProps().resolveWrapText());
        }
        int trailingHeight = docIterator.totalHeight();

        Element container = docIterator.enclosingCell();

        // chrOn:number of characters from start of text already handled this element
        int chrOn = 0, lastLineDescentLeading = 0, currentSpaceWidth = 0;
        ElementText textPrev = null;
        // Each pass lays out one line, or the part of a line up to a blocking object. The pass
        // ends when the layout position reaches the end of the text.
        while (pf.getPosition() < pf.getLength()) {
            boolean partLine = false;
            int twips;
            if (noLineWrap)
                twips = Integer.MAX_VALUE;
            else
                twips = Math.max(storyOn.state.rightX - storyOn.state.lastPara.getParaProps().getIndent().getRight() - storyOn.state.textX + storyOn.state.tabOffset, 0);
            // On a freshly started empty line the break must place text. Elsewhere an empty result
            // is acceptable.
            boolean noTextThisLineOk = (storyOn.state.lineBreak != LayoutState.LineBreakType.EMPTY_LINE);

            // Height is ten twips per font-size unit or the line's existing text height, whichever
            // is larger. For example, size 24 gives 240.
            int yHeight = Math.max((charOn.getDocFontSize(docState) * 1440) / 144, storyOn.state.line.getTextHeight());
            int xRightmost = storyOn.state.rightX - storyOn.state.para.getParaProps().getIndent().getRight();

            // if there is a floating image blocking the region, we need to skip the region and try again.
            // (also allow word-wrapping around images)
            ElementAbsPosition elemInWay = null;
            for (ElementAbsPosition block : listAbsElements) {
                if (docIterator.containsBlock(block))
                    continue;

                // ignore blocks in other containers
                if ((container != null) && (block.getParentOfType(container.getType()) != container))
                    continue;

                RectangleInt rectBlock = block.getBounds();
                EdgeInsets padding = block.getPadding();
                int xStart = rectBlock.getX();
                int yStart = rectBlock.getY();
                int cx = rectBlock.getWidth();
                int cy = rectBlock.getHeight();
                // a table with no padding set uses its cell margins
                if ((block.getType() == Element.TYPE_TABLE) && block.usesMargins()) {
                    padding = ((ElementTable) block).getProps().resolvePadding();
                }
                xStart -= padding.getLeft();
                yStart -= padding.getTop();
                cx += padding.getRight();
                cy += padding.getBottom();

                // skip blocks that do not overlap this line vertically
                if ((storyOn.state.yTop + yHeight < yStart) || (rectBlock.getY() + cy <= storyOn.state.yTop))
                    continue;

                // Blocks with this wrap push the line below them instead of narrowing it.
                if (block.getWrap().getType() == 98) {
                    // if above current line, we start the line below it
                    storyOn.state.yTop = rectBlock.getY() + cy;
                    continue;
                }

                // The current x is inside the block. Text restarts at its right edge and the width
                // shrinks by the distance skipped.
                if ((xStart <= storyOn.state.textX) && (storyOn.state.textX < rectBlock.getX() + cx)) {
                    // "now" is inside the image, adjust left
                    twips -= ((rectBlock.getX() + cx) - storyOn.state.textX);
                    storyOn.state.textX = rectBlock.getX() + cx;
                    noTextThisLineOk = true;    // 1st char may hit obj
                    elemInWay = block;
                }
                // The block starts at or after x, so this pass may only use the space up to the
                // block. partLine marks that more text may follow past it.
                if (storyOn.state.textX <= xStart) {
                    // an object will start at this letter, go no further
                    xRightmost = xStart;
                    int wid = xStart - storyOn.state.textX;
                    if (wid < twips) {
                        twips = wid;
                        partLine = true;
                        noTextThisLineOk = true;    // 1st char may hit obj
                        elemInWay = block;
                    }
                }
            }
            // When text must be placed but no width is left, one twip lets breakLine still return
            // at least a minimal line.
            if (!noTextThisLineOk && (twips <= 0)) {
                // no space to hold even one character, allow one twip
                twips = 1;
            }
            TextMetrics tbl;
            // With no positive width there is no break; tbl stays null and charCount stays 0.
            tbl = (twips <= 0) ? null : pf.breakLine(twips, noTextThisLineOk, docState.getHyphenateBreaks());
            int textWidth = 0, charCount = 0;
            if (tbl != null) {
                // tbl.getCharacterCount() is the # of chars on the line (not including eoln)
                // tbl.getAdvance() is the space used (not including final space, if any)
                textWidth = (int)((tbl.isSoftHyphen() ? tbl.getHyphenAdvance() : tbl.getAdvance()) * 20.0F);
                storyOn.state.line.setWidth(textWidth + storyOn.state.line.getWidth());
                storyOn.state.line.setLeading(Math.max(storyOn.state.line.getLeading(), (int) (tbl.getLeading() * 20.0F)));
                // the line grows to hold this text's ascent (whole twips, rounded up) above the descent it already has
                LineShifter.propagateShift(docIterator, docIterator.depth() - 1, docIterator.topIterator().previousIndex(),
                        storyOn.state.line, false, false, (int) Math.ceil(tbl.getAscent() * 20.0F) + storyOn.state.line.getDescent());
                storyOn.state.line.setDescent(
                        Math.max(storyOn.state.line.getDescent(), (int) Math.ceil(tbl.getDescent() * 20.0F)));
                charCount = tbl.getCharacterCount();

                // find where the trailing spaces of this pass start
                int spacePos = chrOn+charCount;
                while (spacePos > chrOn && Character.isSpaceChar(textOn.charAt(spacePos-1))) {
                    spacePos--;
                }

                // width of the trailing spaces; if this pass is only spaces, add them to the previous text element's
                if (textPrev != null && spacePos <= chrOn) {
                    currentSpaceWidth = textPrev.getTrailingSpaceWidth() + pf.measureRange(spacePos, chrOn+charCount);
                } else {
                    currentSpaceWidth = pf.measureRange(spacePos, chrOn+charCount);
                }
            }

            // elemInWay is point where text should wrap to.
            if ((elemInWay != null) && (textWidth == 0) && (storyOn.state.textX < elemInWay.getPosX())) {
                storyOn.state.textX = elemInWay.getPosX()+1;
                continue;
            }

            // A centered or other non-left tab already pushed text right. The tab offset moves the
            // text back by its width, or half of it when centered. shiftElements walks back
            // through the enclosing bodies until it reaches the tab.
            if ((storyOn.state.tabOffset > 0) && (storyOn.state.tab != null)) {
                DebugException2.breakIf(storyOn.state.tab.getAttributes().getAlignment() == '#');
                int shift = textWidth;
                if (storyOn.state.tab.getAttributes().getAlignment() == 'c')
                    shift /= 2;
                Map<Integer, Element> adjustedElements = new HashMap<>();
                for (int level=tiDepth; level >= 0; --level) {
                    IElementBody elemBody = docIterator.bodyAt(level);
                    if (elemBody == null)
                        break;

                    if (shiftElements(elemBody.getListBody(), shift, adjustedElements))
                        break;

                    // stop at text frames and textboxes
                    DebugException2.breakIf(docIterator.isFrame(level));
                    DebugException2.breakIf(docIterator.bodyAt(level) instanceof ElementTextbox);
                    if (docIterator.isFrame(level))
                        break;
                    if (docIterator.enclosingCell() instanceof ElementTextbox)
                        break;
                }
                // The amount shifted is taken off both the pending offset and the current x.
                storyOn.state.tabOffset -= shift;
                storyOn.state.textX -= shift;
            }
            int textHeight = storyOn.state.line.getTextHeight(), lineHeight = storyOn.state.line.getLineHeight();
            // A line with no text height yet takes the height computed for this pass.
            if (textHeight < 1) {
                textHeight = yHeight;
                storyOn.state.line.setTextHeight(textHeight);
            }
            lineHeight = Math.max(lineHeight, textHeight);
            SpacingProperty propSpacing = storyOn.state.lastPara.getParaProps().getSpacing();
            // Applies only from the second pass on, since lastLineDescentLeading starts at 0. Rule
            // -1 uses the absolute spacing value exactly. Other non-zero rules use it as a minimum
            // against descent, leading and ascent.
            if ((lastLineDescentLeading > 0) && (propSpacing.getLine() != null) && (propSpacing.getLineRule() != 0)) {
                int spacing;
                if (propSpacing.getLineRule() == -1)
                    spacing = Math.abs(propSpacing.getLine());
                else
                    spacing = Math.max(Math.abs(propSpacing.getLine()), lastLineDescentLeading + storyOn.state.line.getAscent());
                storyOn.state.yTop += spacing - lastLineDescentLeading - storyOn.state.line.getAscent();
            }
            // Saved for the next pass's line-spacing adjustment.
            lastLineDescentLeading = storyOn.state.line.getDescent() + storyOn.state.line.getLeading();

            if (storyOn.state.tabAttributes != null) {
                // skip is the distance from x to the tab stop, less the part of the text that
                // belongs before the stop. For a stop at leftX+2880, x at leftX+1440 and a
                // centered width of 600, skip is 1440 - 300 = 1140.
                int skip = storyOn.state.leftX + storyOn.state.tabAttributes.getPosition() - storyOn.state.textX;
                switch (storyOn.state.tabAttributes.getAlignment()) {
                    // move the text after a centered, right or decimal tab back by the part of its width
                    // that goes before the tab position.
                    case 'c':
                        // centered
                        skip -= textWidth / 2;
                        break;

                    case 'r':
                        // right aligned
                        skip -= textWidth;
                        break;

                    case '#': {
                        // line up at decimal point
                        int widthToDecimal = textWidth;
                        // For a decimal tab, the part up to the last '.' goes before the stop.
                        // With no '.', the whole width does.
                        String textThisPass = textOn.substring(chrOn, chrOn + charCount);
                        int decimalOffset = textThisPass.lastIndexOf('.');
                        if (decimalOffset != -1)
                            widthToDecimal = pf.measureRange(chrOn, chrOn + decimalOffset);
                        skip -= widthToDecimal;
                        break;
                    }

                    default:
                        skip = 0;
                        break;
                }

                // move it over if we can
                if (skip > 0) {
                    storyOn.state.tab.setWidth(skip);
                    storyOn.state.line.setWidth(skip + storyOn.state.line.getWidth());
                    storyOn.state.textX += skip;
                    storyOn.state.tabOffset = skip;
                }

                // Right-aligned tab attributes are kept for later passes. All other kinds are used
                // once.
                if (storyOn.state.tabAttributes.getAlignment() != 'r') {
                    storyOn.state.tabAttributes = null;
                    storyOn.state.tab = null;
                }
            }

            // offEnd is the end offset, in the run text, of the characters placed this pass.
            int offEnd = chrOn + charCount;
            if (charCount > 0) {
                // record all new elements in list but don't add to document until we discover if we're going
                // to put on the line or on a new one

                // advance to the entry holding chrOn
                int indInfo = 0;
                // Skips entries that end before chrOn. Zero-length format entries at chrOn are
                // kept so their format is applied.
                while ((runEntries.get(indInfo).offset + runEntries.get(indInfo).length) < chrOn)
                    ++indInfo;

                // add all elements (text and other) to this line
                while (chrOn < offEnd) {
                    // Every loop step advances indInfo, so entries are used in order and each is
                    // visited at most once per pass.
                    TextRunEntry item = runEntries.get(indInfo++);
                    if (!(item.element instanceof ElementDisplay)) {
                        // a non-text item: use it for the font properties and add it to the output
                        if (item.element instanceof ElementChar)
                            charOn = (ElementChar) item.element;
                        else {
                            DebugException2.breakIfDebug();
                        }

                        // emitted keeps a format element from being inserted twice when its text
                        // spans several lines.
                        if (!item.emitted) {
                            tiTextContent.insertElement(item.element);
                            item.emitted = true;
                        }
                        continue;
                    }

                    // if this run started on another line, skip it
                    if ((item.offset + item.length) <= chrOn)
                        continue;

                    // A text element may be cut at the line end. blockEnd is the end of the part
                    // that goes on this line.
                    int blockEnd = Math.min(item.offset + item.length, offEnd);

                    int twipsVertShift = charOn.getPositionOffset(charOn.getCharset());

                    ElementDisplay blk;
                    boolean addedHyphen = false;
                    if (!(item.element instanceof ElementText)) {
                        blk = (ElementDisplay)item.element;

                        // only display soft hyphen if at end of line.
                        if ((blockEnd == offEnd) && (blk instanceof ElementSymbol)) {
                            ElementSymbol sym = (ElementSymbol)blk;
                            if (sym.getSymbolType() == 1) {
                                sym.setDisplay(true);
                            }
                        }
                    } else {
                        // a part of the text.  Add it to this line and add a text element to document
                        String chunkText = textOn.substring(chrOn, blockEnd);
                        // When breakLine hyphenated, a soft hyphen is added to the last chunk. Its
                        // extra width is added below.
                        if ( tbl.isSoftHyphen() && (blockEnd == offEnd ) ) {
                            chunkText += '\u00AD';
                            addedHyphen = true;
                        }
                        // Raised or lowered text is measured at half the font size. The line's
                        // ascent or descent grows to hold it.
                        if ( twipsVertShift > 0 ) {
                            TextMetrics supTbl = docState.getFormatter().layoutText( chunkText, charOn.getDocFontName(docState), charOn.getDocFontSize(docState)/2.0F, 0 );
                            int ascent = (int)((supTbl.getAscent() * 20.0F) + twipsVertShift);
                            LineShifter.propagateShift(docIterator,tiDepth,tiTextContent.previousIndex(), storyOn.state.line, false, false, ascent);
                        } else if ( twipsVertShift < 0 ) {
                            TextMetrics supTbl = docState.getFormatter().layoutText( chunkText, charOn.getDocFontName(docState), charOn.getDocFontSize(docState)/2.0F, 0 );
                            int descent = (int) (supTbl.getDescent() * 20.0F - twipsVertShift);
                            storyOn.state.line.setDescent(Math.max(storyOn.state.line.getDescent(),descent));
                        }

                        // A whole element is reused and only its text is trimmed. A partial one
                        // becomes a new ElementText, and the rest stays in the entry for the next
                        // line.
                        if (blockEnd == item.offset + item.length) {
                            // full text block
                            blk = (ElementDisplay)item.element;

                            // if we removed the trailing spaces, fix up the text in the element.
                            if (!chunkText.equals(blk.getText())) {
                                ((ElementText)blk).setText(chunkText);
                            }
                        } else {
                            blk = new ElementText(chunkText);
                        }
                    }

                    boolean isCenteredInCell = false;
                    // the baseline stands the line's ascent and leading below its top; the descent goes below it
                    int lineAdjust = storyOn.state.line.getLineHeight() - storyOn.state.line.getDescent();

                    /////////////////////////////////////////////////////////////////////////////
                    //     centering characters within table
                    ElementCell cell;

                    cell = (ElementCell) blk.getParentOfType(Element.TYPE_CELL);
                    if (cell != null) {
                        isCenteredInCell = ((cell.getProps().resolveVerticalAlignment().getValue() == 'c') && (charOn.getEffectiveVertAlign() == 0));
                        if (isCenteredInCell) {
                            // In a vertically centered cell, text sits at three quarters of the
                            // line height. For example, 400 gives 300.
                            lineAdjust = lineHeight - (lineHeight / 4);
                        }
                    }

                    // a soft hyphen that is not at the end of the line has no width
                    int width = 0;
                    // A soft hyphen in the middle of a line gets width 0. Everything else is
                    // measured over its range.
                    if ((blockEnd == offEnd) || !(blk instanceof ElementSymbol) || (((ElementSymbol)blk).getSymbolType() != 1)) {
                        width = pf.measureRange(chrOn, blockEnd);
                    }
                    if ( addedHyphen )
                        width += (int)((tbl.getHyphenAdvance() - tbl.getAdvance()) * 20.0F);
                    blk.setWidth(width);
                    blk.setPosX(storyOn.state.textX);

                    blk.setPosY(storyOn.state.yTop + lineAdjust);
                    blk.setRightEdge(xRightmost);
                    // The vertical shift is not applied to text centered in a cell.
                    if (!isCenteredInCell && (twipsVertShift != 0)) {
                        blk.setPosY(blk.getPosY() - twipsVertShift);
                    }

                    // we only care about trailing whitespace in text elements
                    if (blk instanceof ElementText) {
                        ElementText blkTxt = (ElementText) blk;
                        // The trailing-space width goes to the first text element placed after the
                        // break was measured. It is then reset, so later chunks get 0.
                        blkTxt.setTrailingSpaceWidth(currentSpaceWidth);
                        textPrev = blkTxt;
                        currentSpaceWidth = 0;
                    }

                    tiTextContent.insertElement(blk);

                    // x and chrOn advance together. The loop ends when chrOn reaches offEnd.
                    storyOn.state.textX += width;
                    chrOn = blockEnd;
                }
                // yStart never moves up; it only grows to cover the bottom of this line.
                storyOn.state.yStart = Math.max(storyOn.state.yStart, storyOn.state.yTop + lineHeight);
            }

            // The pass stopped at a block. If text was placed, the line may break there. If not, x
            // moves past the block. Either way, the remaining text is laid out on the same line.
            if (partLine && (chrOn < pf.getLength())) {
                if (charCount > 0) {
                    // if at least one character written, process line.
                    storyOn.state.setLineBreak(LayoutState.LineBreakType.CAN_BREAK);
                    continue;
                }

                if (elemInWay != null) {
                    // moved over by a block that starts at "now": continue after it
                    storyOn.state.textX = elemInWay.getBounds().getRight();
                }
                // no room on this line, continue on next.
                continue;
            }

            // shift down blocks wrap top_bottom to fit the line
            for (ElementBlock block : blockElements) {
                if (storyOn.state.line.getLineHeight() > block.getBounds().getHeight()) {
                    block.setPosY(storyOn.state.yTop + storyOn.state.line.getLineHeight() - block.getBounds().getHeight());
                }
            }

            // if more text, create a new line Eoln and repeat
            if (chrOn < pf.getLength()) {
                storyOn.state.line = new ElementEoln(2);
                // numLines counts line-end elements, so it grows once per wrap.
                storyOn.state.lastPara.setNumLines(storyOn.state.lastPara.getNumLines() + 1); // this is actually the number of Eolns
                tiTextContent.insertElement(storyOn.state.line);
                applyIndent(storyOn.state);
                storyOn.state.setLineBreak(LayoutState.LineBreakType.EMPTY_LINE);
                storyOn.state.yTop += lineHeight;
                storyOn.state.countPage(storyOn.hasRoomFor(trailingHeight));

                propSpacing = storyOn.state.lastPara.getParaProps().getSpacing();
                // Multiple line spacing is in 240ths. For example, textHeight 240 and line 360 add
                // 240*360/240 - 240 = 120 twips between lines.
                if ((propSpacing.getLineRule() == 0) && (propSpacing.getLine() != null)) {
                    // multiple line spacing: move the text down.
                    int interHeight = ((textHeight * Math.abs(storyOn.state.lastPara.getParaProps().getSpacing().getLine())) / 240) - textHeight;
                    storyOn.state.yTop += interHeight;
                    storyOn.state.line.setInterlineSpacing(interHeight);
                }

                blockElements.clear();
            } else {
                // done: record whether the line may break after the last character
                storyOn.state.setLineBreak(StringUtils.isSplitCharacter(textOn.charAt(textOn.length() - 1)) ? LayoutState.LineBreakType.CAN_BREAK : LayoutState.LineBreakType.NOT_BREAK);
            }
        }

        // add any runEntries not yet placed in the document
        for (TextRunEntry item : runEntries) {
            if (item.offset >= pf.getPosition() && !item.emitted) {
                tiTextContent.insertElement(item.element);
            }
        }
        // With justBody the caller owns the iterator, so it is not completed. Otherwise the cursor
        // goes past the element that ended the run (the one just returned), as before the run was
        // put back, so that element is not returned and laid out a second time.
        if (!justBody) {
            tiTextContent.complete();
            if (tiTextContent.getContentIterator().hasNext() && tiTextContent.peekNext() == docIterator.recentElement(0))
                tiTextContent.getContentIterator().next();
        }
    }

    /**
     * Lays out one paragraph on its own, with no right limit and no floating blocks. The state is
     * pushed on entry and popped on exit, so the caller's layout state is left as it was.
     */
    public void layoutParagraph(StoryState storyOn, LayoutState state, ElementPara para) throws IOException, OutputLimitationException {
        storyOn.pushCopy(state);      // save current state to stack

        storyOn.state.lastPara = para;
        storyOn.state.para = para;
        storyOn.state.line = para;
        storyOn.state.resetLineState();
        storyOn.state.rightX = Integer.MAX_VALUE;  // no right limit

        LinkedList<Element> textRun = new LinkedList<>();
        for (Element element : para.getListBody()) {
            textRun.add(element);
        }

        // inHeader is computed here but not read in this method.
        boolean inHeader = (para.getParentOfType(Element.TYPE_HEADER) != null) || (para.getParentOfType(Element.TYPE_PAGE_HEADER) != null);

        DocIterator di = new DocIterator(para);
        // The iterator stops at the paragraph end, so only the paragraph's own body is walked.
        di.stopAt(ElementParaEnd.class);
        layoutRun(di, storyOn, new ArrayList<>(), textRun, para.getFirstChar(), true);

        storyOn.popState(false, false);   // restore state on exit
    }

    private static class TextRunEntry {
        // chars and display elements are entries, so they can be put back in the output stream

        Element element;    // ElementChar, ElementText, or ElementSymbol; ElementText/ElementSymbol = a part of a text element
        int offset;         // character offset of the element's text in the run
        int length;
        boolean emitted;    // already added to the document

        private TextRunEntry(Element element, int offset, int length) {
            this.element = element;
            this.offset = offset;
            this.length = length;
            this.emitted = false;
        }
    }

    /**
     * The family of the char's font in the document's font table, by which the PDF writer picks a
     * font it does not find, as TextMeasurer measures; 4 (sans serif) for a font the table lacks.
     */
    private int fontFamily(ElementChar chr) {
        FontAttributes font = docState.getHeader().findFontByName(chr.getDocFontName(docState));
        return (font != null) ? font.getFamily() : 4;
    }

    /**
     * Moves x to the start of a new line. Without a paragraph it is the left edge. Otherwise it
     * uses the paragraph's explicit left indent, or, when properties exist but no left indent is
     * set, the indent of the list level.
     */
    private void applyIndent(LayoutState stateOn) {
        if (stateOn.lastPara == null) {
            stateOn.textX = stateOn.leftX;
            return;
        }

        if (!stateOn.lastPara.getParaProps().hasProperties()) {
            stateOn.textX = stateOn.leftX + stateOn.lastPara.getParaProps().getIndent().getLeft();
        } else if (stateOn.lastPara.getParaProps().getIndent().getLeft() != null) {
            stateOn.textX = stateOn.leftX + stateOn.lastPara.getParaProps().getIndent().getLeft();
        } else {
            // auto indent is paraSub indent value
            ParaSubList list = docState.getHeader().getParaSubList(stateOn.lastPara.getParaProps().getNumbering().getListId(), stateOn.lastPara.getParaProps().getListLevel());
            stateOn.textX = stateOn.leftX + list.getIndent().getLeft();
        }
    }

    /**
     * Shift all elements on the line to the left by the number specified--used for centered tabs.
     * @param body the elements to shift, walked from the end
     * @param twips distance to shift
     * @param adjustedElements table of adjusted elements
     * @return true once a line or tab is reached
     */
    private boolean shiftElements(ListBody body, int twips, Map<Integer, Element> adjustedElements) {
        // Walks backward from the end, so elements after the tab move and the walk stops at the
        // tab or at the start of the line. Reference ids in adjustedElements keep an element from
        // being shifted twice across nested levels.
        ListIterator li = body.listIterator(body.size());
        while (li.hasPrevious()) {
            Element elem = (Element) li.previous();

            // only adjust each element once
            Integer key = elem.getReferenceId();
            if (adjustedElements.containsKey(key))
                continue;
            adjustedElements.put(key, elem);

            if (elem instanceof ElementPosition)
                ((ElementPosition)elem).setPosX(((ElementPosition) elem).getPosX() - twips);
            else if ((elem instanceof IElementBody) && shiftElements(((IElementBody)elem).getListBody(), twips, adjustedElements))
                return true;
            else if (elem instanceof ElementLine)
                return true;
            else if (elem instanceof ElementTab) {
                ((ElementTab) elem).setWidth(((ElementTab) elem).getWidth() - twips);
                return true;
            }
        }
        return false;
    }

    /**
     * Places a tab and sets its width to the next stop. alreadyMoved is the distance carried over
     * when a left tab has to continue on the next line. A copy of the tab is kept for that retry.
     */
    void layoutTab(DocIterator docIterator, StoryState storyOn, ElementTab elem, int alreadyMoved) throws IOException, OutputLimitationException {
        ElementTab prevElement = new ElementTab(elem);
        // A pending non-left tab is closed first: x moves to at least its stop before the new tab
        // starts.
        if ((storyOn.state.tab != null) && (storyOn.state.tab.getAttributes().getAlignment() != 'l'))
            storyOn.state.textX = Math.max(storyOn.state.textX, storyOn.state.tab.getAttributes().getPosition() + storyOn.state.leftX);
        storyOn.state.tab = elem;

        if (!storyOn.state.tab.isAbsolute()) {
            // If the text is left of the indent, the tab goes to the indent.
            TabsProperty chainedTabs = storyOn.state.para.getParaProps().getCalculatedTabList(storyOn.currentSection);
            // Stops are measured from leftX. The next defined stop after x is used. If x is left
            // of the left indent and the indent comes before that stop, the indent is used
            // instead. If no stop is found, a default tab is used.
            storyOn.state.tabAttributes = chainedTabs.findNextTab(storyOn.state.textX - storyOn.state.leftX);
            if ((storyOn.state.tabAttributes == null) || ((storyOn.state.textX < storyOn.state.leftX + storyOn.state.para.getParaProps().getIndent().getLeft())
                    && (storyOn.state.para.getParaProps().getIndent().getLeft() < storyOn.state.tabAttributes.getPosition()))) {
                if ((storyOn.state.textX < storyOn.state.leftX + storyOn.state.para.getParaProps().getIndent().getLeft()) && ((storyOn.state.tabAttributes == null) || (storyOn.state.lastPara.getParaProps().getIndent().getLeft() < storyOn.state.tabAttributes.getPosition()))) {
                    storyOn.state.tabAttributes = new TabAttributes(storyOn.state.para.getParaProps().getIndent().getLeft());
                } else {
                    DebugException2.breakIf(storyOn.state.tabAttributes != null);
                    storyOn.state.tabAttributes = chainedTabs.getTabOrDefault(storyOn.state.textX - storyOn.state.leftX);
                }
            }
            if (((!(docState.getProcess() instanceof ProcessXlsx)) && (storyOn.state.tab.getAttributes() == null)) || ((storyOn.state.tab.getAttributes() != null) && (storyOn.state.tab.getAttributes().getAlignment() == storyOn.state.tabAttributes.getAlignment())))
                storyOn.state.tab.setAttributes(storyOn.state.tabAttributes);
        } else {
            boolean firstLine = storyOn.state.line instanceof ElementPara;
            // Absolute tabs are placed relative to the margin ('m') or to the line start of the
            // paragraph's first or later line, minus the column's left edge.
            int left = (storyOn.state.tab.getRelativeTo() == 'm') ? 0 : (firstLine ? storyOn.state.lastPara.getParaProps().getFirstLineStart() : storyOn.state.lastPara.getParaProps().getLineStart()) - storyOn.currentSection.getColumns().getColumnLeftEdge(storyOn.state.sectionIndex);
            int right;

            // compute the rightmost boundary of the tab area
            ElementCell cell = (ElementCell) elem.getParentOfType(Element.TYPE_CELL);
            if (cell == null) {
                right = storyOn.state.lastPara.computeWidth(storyOn.currentSection, storyOn.isMainStory(), 0, null, null, null, firstLine);
            } else {
                ElementRow row = cell.getRow();
                ElementTable table = row.getTable();
                right = storyOn.state.lastPara.computeWidth(storyOn.currentSection, storyOn.isMainStory(), cell.getColumnIndex(), table, row, cell, firstLine);
            }

            if ((storyOn.state.tabAttributes == null) && (storyOn.state.tab != null)) {
                // need to make sure tab attributes parsed correctly
                storyOn.state.tabAttributes = storyOn.state.tab.getAttributes();
            }
            if (storyOn.state.tabAttributes == null) {
                DebugException2.breakIfDebug();
                storyOn.state.tabAttributes = new TabAttributes();
            }
            int position;
            switch (storyOn.state.tabAttributes.getAlignment()) {
                case '#':
                    // decimal not supported here, so go left
                    DebugException2.breakIfDebug();
                    position = left;
                    break;

                case 'c':
                    DebugException2.breakIfDebug();
                    // Center is half the span from left to right. For example, left 0 and right
                    // 8640 give 4320.
                    position = (right-left)/2;
                    break;

                case 'l':
                    DebugException2.breakIfDebug();
                    position = left;
                    break;

                case 'r':
                    position = right;
                    break;

                default:
                    DebugException2.breakIfDebug();
                    position = left;
                    break;
            }

            storyOn.state.tabAttributes = new TabAttributes(position, storyOn.state.tabAttributes.getAlignment(), storyOn.state.tabAttributes.getLeader());
            storyOn.state.tab.setAttributes(storyOn.state.tabAttributes);
        }

        // The start is measured back from x by what was already moved, and clamped to 0.
        storyOn.state.tab.setPosition(Math.max(0, storyOn.state.textX - alreadyMoved));

        // A left stop past the right edge cannot fit on this line.
        if ((storyOn.state.tabAttributes.getAlignment() == 'l')
                && ((storyOn.state.leftX + storyOn.state.tabAttributes.getPosition()) > storyOn.state.rightX)) {
            // we are already over the right point - move over on the next line (if not first)
            if (alreadyMoved != 0)
                storyOn.state.tab.setPosition(storyOn.state.rightX - storyOn.state.leftX - 1);
            else {
                // If this is the only tab on the line, the line ends and layoutTab is called again
                // with the overshoot. If not, the tab stretches to the right edge.
                if (storyOn.state.tab.getNext() == null) {
                    // only tab on line and it's clearly over the edge
                    int remaining = storyOn.state.leftX + storyOn.state.tabAttributes.getPosition() - storyOn.state.rightX;

                    applyIndent(storyOn.state);

                    storyOn.state.setLineBreak(LayoutState.LineBreakType.EMPTY_LINE);
                    storyOn.state.yTop += storyOn.state.line.getTotalHeight();
                    storyOn.state.textX = storyOn.state.leftX + storyOn.state.para.getParaProps().getIndent().getLeft();
                    storyOn.state.countPage(storyOn.hasRoomFor(docIterator.totalHeight()));
                    storyOn.state.tab = null;
                    layoutTab(docIterator, storyOn, prevElement, remaining);
                    return;
                } else
                    storyOn.state.tab.setWidth(storyOn.state.rightX - (storyOn.state.leftX + storyOn.state.tabAttributes.getPosition()));
            }
        }

        // now position chars immediately after tab
        storyOn.state.tabOffset = 0;
        // Width runs from the tab's start to its stop. Only a left tab moves x to its end now.
        // Other tabs wait until the following text is measured.
        storyOn.state.tab.setWidth(storyOn.state.leftX + storyOn.state.tabAttributes.getPosition() - storyOn.state.tab.getPosition());
        if (storyOn.state.tabAttributes.getAlignment() == 'l')
            storyOn.state.textX = storyOn.state.tab.getPosition() + storyOn.state.tab.getWidth();
        storyOn.state.setLineBreak(LayoutState.LineBreakType.CAN_BREAK);
    }
}
