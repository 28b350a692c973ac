package net.evsavo.format.txt;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.Document;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldNumPages;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.EnvUtils;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OutputBuilderRenderer;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.AssertException;
import net.evsavo.util.LocaleParser;
import net.evsavo.xmlreport.FontMeasurer;
import net.evsavo.xmlreport.ProcessTxt;
import net.evsavo.xmlreport.TextMetrics;

public class TxtOutputBuilder extends OutputBuilder
{
    private BufferedWriter writer;
    private Document document4;

    private ElementPara currentPara;

    private ElementLine currentLine;

    private ElementTab currentTab = null;

    private ElementChar currentChar;

    private int tableDepth = 0;

    private ElementSection section;

    private boolean firstSheet = true;

    private ElementField.FieldData fieldData;

    /**
     * These values are in twips (1/20 pt) and are recomputed from the chosen font in the
     * constructor. They are static, so every instance shares the most recently measured values.
     */
    private static int charWidth = 144;     // 12 pt Courier New, characters are 7.2 pt wide

    private static int lineHeight = 313;    // 12pt courier-new-ish
    private static int linePitch = 313;     // 12pt courier-new-ish
    private int rowPage = 0;
    private ListWrapper pages;
    /**
     * Holds the row index and y position of the last placed text, so text at the same y is put on
     * the same row.
     */
    private int lastLine;              // optimization - if same y as last one, use that line.
    private int lastYPos;

    private static class TextLine
    {
        StringBuffer text = new StringBuffer();
        int indent = 0;
    }

    /**
     * Saved states, one for each call of pushTablePositions().
     */
    private ListWrapper stateStack = new ListWrapper();

    /**
     * Snapshot of the current writing position, restored by popTablePositions().
     */
    private class State
    {
        private ElementPara savedPara;
        private ElementLine savedLine;
        private ElementTab savedTab;
        private ElementChar savedChar;
        private int savedRowPage;
        private int savedTableDepth;

        State()
        {
            savedPara = currentPara;
            savedLine = currentLine;
            savedTab = currentTab;
            savedChar = currentChar;
            savedRowPage = rowPage;
            savedTableDepth = tableDepth;
        }

        void restore()
        {
            currentPara = savedPara;
            currentLine = savedLine;
            currentTab = savedTab;
            currentChar = savedChar;
            rowPage = savedRowPage;
            tableDepth = savedTableDepth;
        }
    }


    @Override
    protected void pushTablePositions()
    {
        // save the current state of things (we may have a shiny new one later).
        super.pushTablePositions();
        // Each push must be matched by a popTablePositions, which restores this snapshot. The
        // header and footer rendering in writeHeaders relies on this so it does not disturb the
        // body's position.
        stateStack.add(new State());
    }


    @Override
    protected void popTablePositions()
    {
        super.popTablePositions();
        // get back our previous state of things.
        State var = (State) stateStack.popTail();
        var.restore();
    }


    /**
     * Create a new text output builder.
     *
     * @param document the Document that holds the incoming elements we will process.
     * @param file     the stream we write to.
     * @param process  the text output options.
     */
    public TxtOutputBuilder(Document document, OutputStream file, ProcessTxt process)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        super (process, document);

        section = document.getHeader().getSection();
        String charset;
        // Charset codes 1 and 3 use the document locale's charset, code 2 forces UTF-16, and any
        // other code is mapped directly by LocaleParser.
        switch (process.getCharset())
        {
            case 1:
            case 3:
                charset = LocaleParser.fromLocale(document.getHeader().getLocale());
                break;
            case 2:
                charset = "utf-16";
                break;
            default:
            {
                charset = LocaleParser.charsetName(process.getCharset());
            }
        }

        writer = new BufferedWriter(EnvUtils.wrapWriter(file, charset));
        document4 = document;

        currentChar = new ElementChar(document.getHeader());

        FontMeasurer tf = new FontMeasurer(0, null);
        // The configured size is in twips. It is converted to points and held to at least 6 pt.
        float fs = Math.max(6, process.getFontSize() / 20.0f);
        TextMetrics tbl = tf.layoutText("0123456789", process.getFont(), fs, 3);
        // If the requested font cannot be measured, Courier New is tried, then Courier.
        if (tbl == null)
        {
            tbl = tf.layoutText("0123456789", "Courier New", fs, 3);
            if (tbl == null)
                tbl = tf.layoutText("0123456789", "Courier", fs, 3);
        }

        // all sizes are in twentieths of a point.
        lineHeight = (int)((tbl.getAscent() + tbl.getDescent()) * 20.0);
        linePitch = (int)((tbl.getAscent() + tbl.getDescent() + tbl.getLeading()) * 20.0);
        // the advance covers ten digits, we want the width of one.
        charWidth = (int)((tbl.getAdvance() * 20.0) / 10);

        pages = new ListWrapper();
        pages.add(newPage());
        currentPara = null;
        currentLine = null;
        currentTab = null;

        lastLine = 0;
        lastYPos = 0;

        fieldData = new ElementField.FieldData(document4.getHeader());

        if (getProcess().isShowHeaders())
            writeHeaders();

        tf.reset();
    }


    private ProcessTxt getProcess()
    {
        return (ProcessTxt)options;
    }


    @Override
    protected boolean isPaginated()
    {
        return (true);
    }


    private TextLine[] newPage()
    {
        // Page height in twips divided by line pitch, rounded up, plus one spare row. For example
        // an 11 inch page is 15840 twips; at a pitch of 313 that gives 51 lines, so 52 are
        // allocated.
        int num = (document4.getHeader().getSection().getPaperHeight().getValue() + linePitch - 1) / linePitch;
        num++;      // just to make sure we don't go off the bottom.
        TextLine[] rtn = new TextLine[num];
        for (int ind = 0; ind < num; ind++)
            rtn[ind] = new TextLine();

        return (rtn);
    }


    @Override
    public void writeSection(ElementSection elem)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        section = elem;
        fieldData.enterSection(elem, -1);
        
        // this section requires a page break - do it.
        if (elem.getPageBreakOutput() != 0)
            flushPage();
    }


    @Override
    public void writeWorksheet(ElementWorksheet elem)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        section = elem;
        // the first page, begun in the constructor with the document's section, is counted again from the first sheet
        if (firstSheet)
            fieldData = new ElementField.FieldData(document4.getHeader());
        fieldData.enterSection(elem, -1);

        // the layout starts every worksheet after the first at the top of a new page - do it.
        if (!firstSheet)
            flushPage();
        else if (getProcess().isShowHeaders())
            writeHeaders();
        firstSheet = false;
    }


    private void writeHeaders()
            throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        // The header and footer types are resolved before pushTablePositions, using the current
        // page index and new-page state. fieldData.nextPage afterwards advances the page count for
        // the next call.
        int hdr = section.resolvePageType(fieldData.getIndex(), true, fieldData.isNewPage());
        int ftr = section.resolvePageType(fieldData.getIndex(), false, fieldData.isNewPage());
        pushTablePositions();

        PageHeader header = section.getHeader(hdr);
        if (header.hasBody())
        {
            // A fresh ElementChar keeps body character formatting out of the header and footer
            // text.
            currentChar = new ElementChar();
            OutputBuilderRenderer od = new OutputBuilderRenderer(header.getBody(), this, section);
            od.renderAll(true);
        }

        header = section.getHeader(ftr);
        if (header.hasBody())
        {
            currentChar = new ElementChar();
            OutputBuilderRenderer od = new OutputBuilderRenderer(header.getBody(), this, section);
            od.renderAll(true);
        }
        popTablePositions();
        fieldData.nextPage(false);
    }


    @Override
    public boolean acceptElement(Element elem)
            throws IOException, OutputLimitationException
    {
        // nothing is accepted in mode 2.
        if (getIterator().getStoryMode() == 2)
            return (false);

        // outside the normal mode elements are only accepted when headers are shown.
        if ((getIterator().getStoryMode() != 0) && !getProcess().isShowHeaders())
            return (false);

        return (true);
    }


    @Override
    public void writeField(ElementField elem) throws IOException
    {
        // the headers and footers are drawn between push and pop (writeHeaders): their page
        // number and page count fields give the page fieldData is on, as the PDF path feeds them.
        if (stateStack.size() > 0 && (elem instanceof ElementFieldPage || elem instanceof ElementFieldNumPages))
            elem.updateField(fieldData, currentChar, document4);
    }


    @Override
    public void writeTable(ElementTable elem) throws IOException
    {
        tableDepth++;
    }


    @Override
    public void writeTableEnd(ElementTableEnd elem) throws IOException
    {
        tableDepth--;
        AssertException._assert(tableDepth >= 0);
    }


    @Override
    public void writeRow(ElementRow elem) throws IOException
    {
        setData(rowPage);
    }


    @Override
    public void writeRowEnd(ElementRowEnd elem)
        throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        // Each row stored its starting page index with setData in writeRow. It is restored here so
        // every cell and the row end start from the same page.
        AssertException._assert(tableDepth > 0);
        Integer rowPage = (Integer) getData();
        this.rowPage = rowPage;
        // Only at the outermost table level are the overflow pages written out, leaving just the
        // current page. Nested rows keep theirs until the outer row ends.
        if (tableDepth == 1)
        {
            while (pages.size() > 1)
                flushPage();
        }
        if (elem.getRow().getBreakAfter() == 0)
            return;
        // A break after a nested row cannot flush the page, because the outer row is still open.
        // It moves to the next overflow page instead, creating that page if needed.
        if (tableDepth > 1)
        {
            this.rowPage++;
            if (pages.size() <= this.rowPage)
                pages.add(newPage());
            return;
        }
        flushPage();
    }


    @Override
    public void writeCell(ElementCell elem) throws IOException
    {
        Integer rowPage = (Integer) getData();
        this.rowPage = rowPage;
    }


    @Override
    public void writeCellEnd(ElementCellEnd elem) throws IOException
    {
        Integer rowPage = (Integer) getData();
        this.rowPage = rowPage;
    }


    @Override
    public void writeBreak(ElementBreak elem)
        throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        if (elem.getBreakType() == 3)
        {
            // Break type 3 moves to the next buffered page without writing anything, creating the
            // page when it does not exist yet.
            rowPage++;
            if (pages.size() <= rowPage)
                pages.add(newPage());
            return;
        }

        if (elem.getBreakType() == 1 || elem.getBreakType() == 2)
            flushPage();
    }


    private void flushPage()
            throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException
    {
        // The oldest buffered page is written out. The list is never left empty, because placeText
        // reads pages.get(rowPage).
        writePage((TextLine[])pages.popHead(), -1, false);
        // Steps rowPage back one page to follow the removed head page, never below zero.
        rowPage = Math.max(0, rowPage - 1);
        if (pages.size() == 0)
            pages.add(newPage());
        if (getProcess().isShowHeaders())
            writeHeaders();
    }


    private void writePage(TextLine[] page, int lastRow, boolean eof)
        throws IOException
    {
        // if not printing margins, ignore them.
        int top = 0;
        int left = 0;
        int bottom = page.length;
        // Bit 1 of the render extent means the margins are trimmed. Without it, every row of the
        // page from column 0 is written out.
        if ((getProcess().getRenderExtent() & 1) != 0)
        {
            // adding half a line rounds to the nearest line
            top = (document4.getHeader().getSection().getMarginTop() + (linePitch / 2)) / linePitch;
            left = pointsToColumns(document4.getHeader().getSection().computeLeftMargin(fieldData.getIndex()));
            bottom = (document4.getHeader().getSection().getPaperHeight().getValue()
                      - document4.getHeader().getSection().getMarginBottom()) / linePitch;
            bottom = Math.min(page.length, bottom);
        }

        if (lastRow != -1)
            bottom = Math.min(bottom, lastRow);

        // if there is text in the top margin, start at it
        for (int ind = 0; ind < top; ind++)
        {
            if (page[ind].text.length() > 0)
            {
                top = ind;
                break;
            }
        }
        // if there is text below the bottom, extend down to it
        for (int ind = page.length - 1; ind >= bottom; ind--)
        {
            if (page[ind].text.length() > 0)
            {
                bottom = ind + 1;
                break;
            }
        }

        // on the last page, or when breaking pages, drop the trailing blank lines.
        if (eof || getProcess().isBreakPage())
        {
            for (int ind = page.length - 1; ind > 0 && page[ind].text.length() == 0; ind--)
                bottom = ind;
        }

        for (int ind = top; ind < bottom; ind++)
        {
            String buf = page[ind].text.toString();
            if (left < buf.length())
                writer.write(buf.substring(left));
            writer.write("\r\n");
        }

        // if want pages broke, put a form feed at end of each except last
        if (!eof && getProcess().isBreakPage())
            writer.write("\f");
    }


    @Override
    public void writeChar(ElementChar elem) throws IOException
    {
        currentChar.copyFrom(elem);
    }


    @Override
    public void writeEoln(ElementEoln elem) throws IOException
    {
        currentLine = elem;
    }


    @Override
    public void writePara(ElementPara elem, ElementChar nextChar) throws IOException
    {
        currentPara = elem;
        currentLine = elem;
        currentTab = null;

        // a list paragraph's label (numbered by the page layout, ReportLayout.paginate) at the paragraph's left, on
        // its first line, as PageOutputBuilder draws it
        if (elem.getParaProps().hasListIndex() && elem.getBullet() != null && elem.getPrevious() == null && !elem.hasOnlyMarkers()) {
            ElementText label = new ElementText(elem.getBullet());
            label.setPosX(elem.getXPos());
            label.setPosY(elem.getRect().y + elem.getParaProps().getSpacing().getBefore().intValue());
            for (Element elemOn : elem.getListBody())
                if (elemOn instanceof ElementText) {
                    label.setPosY(((ElementText) elemOn).getPosY());
                    break;
                }
            placeText(label, label.getText());
        }
    }


    @Override
    public void writeTab(ElementTab elem) throws IOException
    {
        currentTab = elem;
    }


    @Override
    public void writeDisplay(ElementDisplay elem) throws IOException
    {
        placeText(elem, elem.getText());
    }


    private void placeText(ElementDisplay elem, String text)
    {
        // only in normal mode
        if (getIterator().getStoryMode() != 0)
            return;

        // skip hidden text
        if (currentChar.isHidden())
            return;

        int yPos = elem.getPosY();
        // if in middle of rows, round up/down and that will get the row, close enough (the text
        // stands on its baseline; the line starts its ascent above that).
        int y = (yPos - currentLine.getAscent() + lineHeight / 2) / lineHeight;

        TextLine[] page = (TextLine[])pages.get(rowPage);
        // Clamps the row so text past the bottom of the page goes onto the last row and does not
        // index past the array.
        y = Math.min(y, page.length - 1);

        // if same y as last one, use that line.
        if (yPos == lastYPos && y != lastLine)
            y = lastLine;
        // in last line and moving to new position - skip already used lines (can get on one line, inline
        // picture pushes out on two and more text comes back onto one).
        else if (y == lastLine && yPos != lastYPos)
        {
            // force down to clear line.
            while (y < page.length && page[y].text.length() > 0)
                y++;
            y = Math.min(y, page.length - 1);
        }

        TextLine tl = page[y];
        lastLine = y;
        lastYPos = yPos;
        StringBuffer line = tl.text;

        // get to x position (approximately).
        int x = pointsToColumns(elem.getPosX()) + tl.indent;
        
        // diff is non-zero only when the text being placed differs in length from the element's
        // own text, for example after substitution. The line is then realigned so the extra or
        // missing characters fall on the side the alignment implies.
        int diff = text.length() - elem.getText().length();
        if (diff != 0)
        {
            // find our attributes - from the tab (if one was just preceeding this text) or
            // failing that, the paragraph.
            char align;
            // A tab's alignment only overrides a left-aligned paragraph. Any other paragraph
            // alignment wins over the tab.
            if ((currentPara.getParaProps().getAlignment().getValue() == 'l') && (currentTab != null))
                align = currentTab.getAttributes().getAlignment();
            else
                align = currentPara.getParaProps().getAlignment().getValue();

            int adjust = 0;
            switch (align)
            {
                case 'j':
                case 'l':
                    tl.indent += diff;
                    break;
                case 'r':
                    x -= adjust = diff;
                    break;
                case 'c':
                    // For centring, half of diff goes to the left (rounded down) and the rest goes
                    // to the indent. With a diff of 5, the text shifts left 2 and the indent grows
                    // by 3.
                    x -= adjust = (diff / 2);
                    tl.indent += (diff - adjust);
                    break;
            }
            // A positive adjust removes leading characters, and a negative one pads the front with
            // spaces. Either way the existing text shifts by the same amount.
            if (adjust > 0)
                line.delete(0, adjust);
            else
                while (adjust++ < 0)
                    line.insert(0, ' ');
        }

        // pad with spaces up to the x position
        int spaces = x - line.length();
        for (int ind = 0; ind < spaces; ind++)
            line.append(' ');

        // A font charset of zero means the text is sent as single bytes; the low 8 bits of each
        // char are kept.
        if (document4.getHeader().findFontByName(currentChar.resolveFont().getName()).getCharSet() != 0)
            line.append(text);
        // some symbol (no pun intended) fonts use unicode chars 0-255 for some special characters (like a star),
        // and then expect us to send these on as single junk character with these values.
        else
            for (int ind = 0; ind < text.length(); ind++)
                line.append((char)(text.charAt(ind) & 0x00ff));
    }


    private int pointsToColumns(int points)
    {
        // Converts twips to columns, rounding to the nearest column. With a charWidth of 144, a
        // value of 216 gives column 2 and a value of 200 gives column 1.
        return ((points + charWidth / 2) / charWidth);
    }


    @Override
    public void flushPdfs()
        throws IOException, OutputLimitationException, TemplateParseException
    {
        while (pages.size() > 0)
        {
            TextLine[] page = (TextLine[])pages.popHead();
            int bottom = page.length;
            // Only the final buffered page has its trailing blank rows cut. Earlier pages keep
            // their full height so page breaks line up.
            if (pages.size() == 0)
                for (; (bottom > 0) && (page[bottom - 1].text.length() == 0); bottom--);
            writePage(page, bottom, pages.size() == 0);
        }
        writer.flush();
        // The writer is flushed before the superclass call, so every buffered line reaches the
        // stream first.
        super.flushPdfs();
    }
}
