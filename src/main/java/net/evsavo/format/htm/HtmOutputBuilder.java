package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import net.evsavo.document.Document;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OutputBuilderRenderer;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessHtml;

/**
 * An output builder that writes HTML using font, list and center tags.
 */
public class HtmOutputBuilder extends BaseOutputBuilder {
    /**
     * If true the next char tag will need to output a font tag. This is set in a paragraph tag.
     */
    private boolean needFontTag = true;

    /**
     * Construct the builder.
     *
     * @param document3 The document to render.
     * @param file      The output file.
     * @param process   The process instance.
     */
    public HtmOutputBuilder(Document document3, OutputStream file, ProcessHtml process) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        super(document3, file, process);
        // This builder only handles a CSS type of 0; other values fail the assertion before
        // initialize runs.
        AssertException._assert(process.getCssType() == 0);

        // initialize is called last, after the CSS type is checked.
        super.initialize();
    }


    @Override
    protected void writeBodyStart(StringBuilder bldr) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        super.writeBodyStart(bldr);

        // write the page header, only when writing the full file and headers & footers are requested.
        if (this.fullFile && this.getProcessHtml().getHeadersFooters()) {
            // Only the first page header is written, once, at the top of the body.
            PageHeader header = this.document3.getHeader().getSection().getHeader(0);
            OutputBuilderRenderer renderer = new OutputBuilderRenderer(header.getBody(), this, null);
            renderer.renderAll(true);
        }
    }


    @Override
    protected void writeBodyAttributes(StringBuilder bldr) throws IOException {
        // we can only set body attributes (such as background color) on full file (no page breaks).
        if (!fullFile || this.document3.getHeader().getBackground() == null)
            return;

        // The color is resolved through the document's color table and written as a hex value
        // after '#'.
        bldr.append(" bgcolor=\"#" + this.document3.getHeader().getBackground().resolve(this.document3.getHeader().getTheme()).getValue());
        bldr.append("\"");
    }


    @Override
    protected void writeBodyExtras(StringBuilder bldr) throws IOException {
        // size must be 1-7, face must be valid font name.
        bldr.append("<basefont size=\"2\" face=\"" +
                this.document3.getHeader().findFontByName(this.document3.getHeader().getDefaultChar().resolveFont().getName()).getDisplayName() + "\">\r\n");
    }


    @Override
    public void writeCell(ElementCell elem) throws IOException {
        // a cell merged into the cell above it is not written.
        if (elem.getVertMergeParent() != null)
            return;

        writer.write("\r\n");
        StringBuffer rtn = new StringBuffer("<td ");
        // use the percentage width if the cell has one, else the width in pixels.
        if (elem.getProps().getWidthSpec().getType() == 'p')
            rtn.append("width=\"" + elem.getProps().getWidthSpec().getWidth() / 50 + "%\" ");
        else
            rtn.append("width=\"" + UnitConverter.twipsToPixels(elem.getProps().getTwipsWidth(), this.cssDpi) + "\" ");
        // A row height that converts to 0 pixels writes no height attribute.
        if (UnitConverter.twipsToPixels(this.currentRow.getRowProps().getRowHeight(), this.cssDpi) != 0)
            rtn.append("height=\"").append(UnitConverter.twipsToPixels(this.currentRow.getRowProps().getRowHeight(), this.cssDpi)).append("\" ");
        if (elem.getColSpan() != 1)
            rtn.append(" colspan=\"" + elem.getColSpan() + "\"");
        if (elem.getVertMergeSpan() > 0)
            rtn.append(" rowspan=\"" + elem.getVertMergeSpan() + "\"");
        rtn.append(" valign=\"");
        // A code other than 't', 'c' or 'b' leaves valign empty.
        switch (elem.getProps().resolveVerticalAlignment().getValue()) {
            case 't':
                rtn.append("top");
                break;
            case 'c':
                rtn.append("middle");
                break;
            case 'b':
                rtn.append("bottom");
                break;
        }

        rtn.append("\">");
        // The cell tag is pushed so it closes with the other open tags.
        this.pushTag(CELL_TAG);
        writer.write(rtn.toString());
        this.bodyStarted = true;

        // collect the cell's text in a buffer when writing tags in a top level table.
        if (options.getWriteTags() != 0 && this.getTableDepth() == 1) {
            this.cellWriter = writer;
            this.cellBuffer = new StringWriter();
            writer = new BufferedWriter(this.cellBuffer);
        }
    }


    @Override
    public void writeChar(ElementChar elem) throws IOException {
        // Characters in a cell covered by a vertical merge are skipped, which matches writeCell.
        ElementCell cellParent = (ElementCell) elem.getParentOfType(2);
        if (cellParent != null && cellParent.getVertMergeParent() != null)
            return;

        // Character tags that no longer apply are closed first, so the font tag can be compared
        // against what is still open.
        this.closeCharTags(elem);

        // Colors and backgrounds are compared with !=, which compares references, not color
        // values.
        if (this.needFontTag || !elem.resolveFont().getFontKey().equals(currentChar.resolveFont().getFontKey()) ||
                elem.getEffectiveFontSize() != currentChar.getEffectiveFontSize() || elem.getForeColor() != currentChar.getForeColor() ||
                elem.getBackground() != currentChar.getBackground()) {
            ListWrapper tags = null;
            // font tag must be inside any tags that are open, so close them (and reopen later).
            if (!this.needFontTag)
                tags = this.closeTagsOfType(5, false);

            // font tag is outside of everything (except current paragraph).
            this.writer.write("<font size=\"" + toHtmlFontSize(elem.getEffectiveFontSize()) + "\" face=\"" +
                    this.document3.getHeader().findFontByName(elem.resolveFont().getName()).getDisplayName() + "\" color=\"");
            if (elem.getForeColor() != null)
                this.writer.write("#" + elem.getForeColor().resolve(this.document3.getHeader().getTheme(), null).getValue() + "\">");
            else
                this.writer.write("#000000\">");
            this.pushTag(FONT_TAG);

            // Tags closed to make room for the font tag are reopened inside it, so nesting stays
            // valid.
            if (tags != null)
                this.reopenTags(tags);
            this.needFontTag = false;
        }

        this.openCharTags(elem);
    }


    @Override
    public void writePara(ElementPara elem, ElementChar nextChar) throws IOException {
        ElementCell cellParent = (ElementCell) elem.getParentOfType(2);
        if (cellParent != null && cellParent.getVertMergeParent() != null)
            return;

        if (this.currentPara != null) {
            // close the character tags left open in the previous paragraph.
            if (!this.needFontTag)
                this.closeTagsOfType(5, true);

            // close the previous paragraph's list item and lists, or its paragraph tag.
            if (this.currentPara.getParaProps().getList() != null) {
                this.closeTagsOfType(7, false);

                int endLevel = -1;
                // When the new paragraph continues the same list, lists are closed only down to
                // the level above its own, so the list it belongs to stays open.
                if (elem.getParaProps().hasListIndex() && this.currentPara.getParaProps().getList() != null &&         // endLevel controls if go to this level but not past it.
                        this.currentPara.getParaProps().getList().getListId() == elem.getParaProps().getList().getListId())
                    endLevel = elem.getParaProps().getListLevel();

                // Lists close from the previous paragraph's level downward; with endLevel -1 every
                // level down to 0 is closed.
                for (int levelOn = this.currentPara.getParaProps().getListLevel(); levelOn > endLevel; levelOn--) {
                    // Each level is looked up so the matching ol or ul end tag is written.
                    boolean ordered = this.document3.getHeader().getParaSubList(this.currentPara.getParaProps().getListIndex().getIndex(), levelOn).hasPositions();
                    if (ordered) {
                        this.closeTagsOfType(8, false);
                    } else {
                        this.closeTagsOfType(17, false);
                    }
                }
            } else {
                this.closeTagsOfType(9, false);
            }

            writer.write("\r\n");
        }

        if (elem.getParaProps().getList() != null) {
            // A list item is reused for the same list id at the same or a deeper previous level,
            // whose deeper lists were closed above; otherwise a new list is opened.
            boolean reuseList = this.currentPara != null && this.currentPara.getParaProps().getList() != null &&
                    this.currentPara.getParaProps().getList().getListId() == elem.getParaProps().getList().getListId() &&
                    this.currentPara.getParaProps().getListLevel() >= elem.getParaProps().getListLevel();
            if (reuseList) {
                this.writer.write("<li>");
                this.pushTag(LIST_ITEM_TAG);
            } else {
                boolean ordered = elem.getParaProps().getList().hasPositions();
                if (ordered) {
                    // Format types 4, 5, 7 and 8 map to HTML list types a, i, A and I; any other
                    // type uses the default numbering.
                    switch (elem.getParaProps().getList().getNumFormat().getValue()) {
                        case 4:
                            this.writer.write("<ol TYPE=\"a\"><li>");
                            break;
                        case 5:
                            this.writer.write("<ol TYPE=\"i\"><li>");
                            break;
                        case 7:
                            this.writer.write("<ol TYPE=\"A\"><li>");
                            break;
                        case 8:
                            this.writer.write("<ol TYPE=\"I\"><li>");
                            break;
                        default:
                            this.writer.write("<ol><li>");
                            break;
                    }
                    // The list tag is pushed before the list item so they are closed in reverse
                    // order.
                    this.pushTag(ORDERED_LIST_TAG);
                    this.pushTag(LIST_ITEM_TAG);
                } else {
                    writer.write("<ul><li>");
                    this.pushTag(UNORDERED_LIST_TAG);
                    this.pushTag(LIST_ITEM_TAG);
                }
            }
        } else
            this.pushTag(this.paraTag);

        // Every paragraph starts without a font tag, so the first character of it writes one.
        this.needFontTag = true;
        if (elem.getParaProps().getAlignment().getValue() == 'c') {
            // Centered paragraphs are wrapped in a center tag; other justifications add nothing.
            this.writer.write("<center>");
            this.pushTag(CENTER_TAG);
        }

        this.currentPara = elem;

        this.bodyStarted = true;
    }
}
