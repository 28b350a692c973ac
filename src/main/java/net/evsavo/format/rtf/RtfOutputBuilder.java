package net.evsavo.format.rtf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldNumPages;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OutputBuilderRenderer;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.ProcessRtf;
import net.evsavo.xmlreport.layout.ParagraphLayout;

/**
 * Writes the document as RTF: paragraphs and runs with their character formatting (font, size,
 * bold, italic, underline, strike-through, color, super/subscript), paragraph indents and list
 * labels, tables, PNG and JPEG pictures, hyperlinks, page number and page count fields, tabs, line
 * and page breaks, and sections with their page size, margins, header and footer. Tables in
 * tables are written as paragraphs of the outer cell.
 */
public class RtfOutputBuilder extends OutputBuilder {

    /** State of one story: the body, or a header or footer while it is rendered. */
    private static class Story {
        StringBuilder rtf = new StringBuilder();
        ElementChar currentChar = null;
        boolean inPara = false;
        /** Depth of open tables; only the outermost becomes an RTF table. */
        int tableDepth = 0;
        /** The row being built: its cells' right edges and its content. */
        StringBuilder rowContent = null;
        List<Integer> cellEdges = new ArrayList<Integer>();
        StringBuilder savedRtf = null;
        boolean linkOpen = false;
    }

    private final OutputStream out;
    private final ProcessRtf process;
    private Story story = new Story();
    private int nestedDepth = 0;
    private boolean finished = false;

    /** Font name to index in the font table. */
    private final Map<String, Integer> fonts = new LinkedHashMap<String, Integer>();
    /** Colors in the color table, as 0xRRGGBB; index 1 up (0 is the automatic color). */
    private final Map<Integer, Integer> colors = new LinkedHashMap<Integer, Integer>();

    /** Each list's numbers so far, for the labels of its paragraphs. */
    private final HashMap<Integer, ParagraphLayout.ListNumbers> listNumbers = new HashMap<Integer, ParagraphLayout.ListNumbers>();

    private ElementSection section;
    private final Deque<String> pendingSections = new ArrayDeque<String>();

    public RtfOutputBuilder(Document doc, OutputStream out, ProcessRtf process) {
        super(process, doc);
        this.out = out;
        this.process = process;
        this.section = doc.getHeader().getSection();
        String defFont = doc.getHeader().getDefaultFont() != null ? doc.getHeader().getDefaultFont().getName() : null;
        fontIndex(StringUtils.isNullOrEmpty(defFont) ? "Times New Roman" : defFont);
    }

    /** Header and footer stories are written with their section (sectionProps), not in the body; footnote stories are not written. */
    @Override
    public boolean acceptElement(Element elem) {
        return getIterator().getStoryMode() == DocIterator.STORY_MAIN;
    }

    // ------------------------------------------------------------------ text

    @Override
    public void writeChar(ElementChar elem) {
        story.currentChar = elem;
    }

    @Override
    public void writeDisplay(ElementDisplay elem) {
        String text = (elem instanceof ElementText) ? ((ElementText) elem).getText() : new ElementText(elem).getText();
        if (StringUtils.isNullOrEmpty(text))
            return;
        ensurePara();
        StringBuilder x = story.rtf;
        x.append('{');
        writeRunProps(x, story.currentChar);
        x.append(' ');
        escape(x, text);
        x.append('}');
    }

    @Override
    public void writeTab(ElementTab elem) {
        ensurePara();
        story.rtf.append("\\tab ");
    }

    @Override
    public void writeEoln(ElementEoln elem) {
        ensurePara();
        story.rtf.append("\\line ");
    }

    @Override
    public void writeBreak(ElementBreak elem) {
        if (elem.isHardPage()) {
            ensurePara();
            story.rtf.append("\\page ");
        } else if (elem.isHardColumn()) {
            ensurePara();
            story.rtf.append("\\column ");
        }
    }

    private void writeRunProps(StringBuilder x, ElementChar chr) {
        x.append("\\plain");
        if (chr == null)
            return;
        String font = chr.getFontName();
        if (!StringUtils.isNullOrEmpty(font))
            x.append("\\f").append(fontIndex(font));
        int halfPoints = chr.getEffectiveFontSize();
        if (halfPoints > 0)
            x.append("\\fs").append(halfPoints);
        if (chr.isBold())
            x.append("\\b");
        if (chr.isItalic())
            x.append("\\i");
        if (chr.getEffectiveUnderline() != null && chr.getEffectiveUnderline().getType() != 0)
            x.append("\\ul");
        if (chr.getEffectiveStrikeThrough() != 0)
            x.append("\\strike");
        if (chr.isAllCaps())
            x.append("\\caps");
        else if (chr.isSmallCaps())
            x.append("\\scaps");
        if (chr.isHidden())
            x.append("\\v");
        int vertAlign = chr.getEffectiveVertAlign();
        if (vertAlign == 1)
            x.append("\\super");
        else if (vertAlign == 2)
            x.append("\\sub");
        RgbColor color = chr.getForeColorRgb();
        if (color != null)
            x.append("\\cf").append(colorIndex(color));
    }

    private int fontIndex(String name) {
        Integer index = fonts.get(name);
        if (index == null) {
            index = fonts.size();
            fonts.put(name, index);
        }
        return index;
    }

    private int colorIndex(RgbColor color) {
        int rgb = (color.getRed() << 16) | (color.getGreen() << 8) | color.getBlue();
        Integer index = colors.get(rgb);
        if (index == null) {
            index = colors.size() + 1;
            colors.put(rgb, index);
        }
        return index;
    }

    /**
     * Appends text with RTF's special characters escaped; characters beyond 7-bit ASCII are
     * written as \\uN with a '?' fallback.
     */
    private static void escape(StringBuilder x, String text) {
        for (int ind = 0; ind < text.length(); ind++) {
            char ch = text.charAt(ind);
            if (ch == '\\' || ch == '{' || ch == '}')
                x.append('\\').append(ch);
            else if (ch == '\n')
                x.append("\\line ");
            else if (ch == '\t')
                x.append("\\tab ");
            else if (ch < 0x20)
                continue;
            else if (ch < 0x80)
                x.append(ch);
            else
                x.append("\\u").append((int) (short) ch).append('?');
        }
    }

    // ------------------------------------------------------------------ paragraphs

    @Override
    public void writePara(ElementPara elem, ElementChar nextChar) {
        if (story.inPara)
            endPara();
        story.rtf.append("\\pard\\plain");
        if (story.tableDepth > 0)
            story.rtf.append("\\intbl");
        String align = paraAlignment(elem);
        if (align != null)
            story.rtf.append(align);
        ElementParaProps props = elem.getParaProps();
        if (props != null) {
            IndentProperty indent = props.getIndent();
            if (indent.getLeft() != null)
                story.rtf.append("\\li").append(indent.getLeft());
            if (indent.getRight() != null)
                story.rtf.append("\\ri").append(indent.getRight());
            if (indent.getFirstLine() != null)
                story.rtf.append("\\fi").append(indent.getFirstLine());
            else if (indent.getHanging() != null)
                story.rtf.append("\\fi").append(-indent.getHanging());
        }
        story.rtf.append(' ');
        // a list paragraph's label, numbered as the page layout numbers it (ReportLayout.paginate), then a tab to its text
        if (props != null && props.hasListNumbering() && elem.getPrevious() == null) {
            ParagraphLayout.updateListNumbers(document.getHeader(), elem, listNumbers);
            int[] numbers = listNumbers.get(document.getHeader().getParaListForIndex(props.getListIndex().getIndex()).getListId()).toIntArray();
            story.rtf.append('{');
            writeRunProps(story.rtf, props.getBulletChar());
            story.rtf.append(' ');
            escape(story.rtf, props.getList().formatText(numbers, true, props.isRtl()));
            story.rtf.append("\\tab}");
        }
        story.inPara = true;
        if (nextChar != null)
            story.currentChar = nextChar;
    }

    @Override
    public void writeParaEnd(ElementParaEnd elem) {
        if (story.inPara)
            endPara();
    }

    private void endPara() {
        story.rtf.append("\\par\n");
        story.inPara = false;
    }

    private void ensurePara() {
        if (story.inPara)
            return;
        story.rtf.append("\\pard\\plain");
        if (story.tableDepth > 0)
            story.rtf.append("\\intbl");
        story.rtf.append(' ');
        story.inPara = true;
    }

    private String paraAlignment(ElementPara elem) {
        if (elem.getParaProps() == null || elem.getParaProps().getAlignment() == null)
            return null;
        switch (elem.getParaProps().getAlignment().toWordValue()) {
            case "center":
                return "\\qc";
            case "right":
                return "\\qr";
            case "both":
                return "\\qj";
            case "distribute":
                return "\\qd";
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ fields

    /** A page number or page count field (PAGE, NUMPAGES) is written as an RTF field around its result, which the reader updates on each page. */
    @Override
    public void writeField(ElementField elem) {
        if (!(elem instanceof ElementFieldPage || elem instanceof ElementFieldNumPages))
            return;
        ensurePara();
        story.rtf.append("{\\field{\\*\\fldinst ");
        escape(story.rtf, elem.getInstruction());
        story.rtf.append("}{\\fldrslt ");
    }

    @Override
    public void writeFieldEnd(ElementFieldEnd elem) {
        if (elem.getField() instanceof ElementFieldPage || elem.getField() instanceof ElementFieldNumPages)
            story.rtf.append("}}");
    }

    // ------------------------------------------------------------------ links

    @Override
    public void writeLink(ElementLink elem) {
        String url = elem.getUrl();
        if (StringUtils.isNullOrEmpty(url) || story.linkOpen)
            return;
        ensurePara();
        StringBuilder x = story.rtf;
        x.append("{\\field{\\*\\fldinst HYPERLINK ");
        if (url.startsWith("#") || elem.getLinkType() == ElementLink.bookmarkLinkType) {
            x.append("\\\\l \"");
            escape(x, url.startsWith("#") ? url.substring(1) : url);
        } else {
            x.append('"');
            escape(x, url);
        }
        x.append("\"}{\\fldrslt ");
        story.linkOpen = true;
    }

    @Override
    public void writeLinkEnd(ElementLinkEnd elem) {
        if (!story.linkOpen)
            return;
        story.rtf.append("}}");
        story.linkOpen = false;
    }

    // ------------------------------------------------------------------ tables

    @Override
    public void writeTable(ElementTable elem) {
        if (story.inPara)
            endPara();
        story.tableDepth++;
    }

    @Override
    public void writeTableEnd(ElementTableEnd elem) {
        if (story.inPara)
            endPara();
        if (story.tableDepth > 0)
            story.tableDepth--;
    }

    @Override
    public void writeRow(ElementRow elem) {
        if (story.tableDepth != 1)
            return;
        story.savedRtf = story.rtf;
        story.rowContent = new StringBuilder();
        story.rtf = story.rowContent;
        story.cellEdges.clear();
    }

    @Override
    public void writeRowEnd(ElementRowEnd elem) {
        if (story.tableDepth != 1 || story.rowContent == null)
            return;
        if (story.inPara)
            endPara();
        StringBuilder x = story.savedRtf;
        x.append("\\trowd\\trgaph108\\trleft0");
        for (int edge : story.cellEdges)
            x.append("\\clbrdrt\\brdrs\\brdrw10\\clbrdrl\\brdrs\\brdrw10\\clbrdrb\\brdrs\\brdrw10\\clbrdrr\\brdrs\\brdrw10\\cellx").append(edge);
        x.append('\n').append(story.rowContent).append("\\row\n");
        story.rtf = x;
        story.rowContent = null;
        story.savedRtf = null;
    }

    @Override
    public void writeCell(ElementCell elem) {
        if (story.tableDepth != 1)
            return;
        int count = story.cellEdges.size() + 1;
        ElementRow row = getRow();
        int cells = (row != null && row.getColumnSpan() > 0) ? row.getColumnSpan() : count;
        // the cell's own width; a cell without one gets an even share of the text width for each column it spans
        int width = elem.getProps().getTwipsWidth() > 0 ? elem.getProps().getTwipsWidth() : textWidth() * Math.max(elem.getColSpan(), 1) / Math.max(cells, 1);
        story.cellEdges.add((count > 1 ? story.cellEdges.get(count - 2) : 0) + width);
    }

    @Override
    public void writeCellEnd(ElementCellEnd elem) {
        if (story.tableDepth != 1)
            return;
        if (story.inPara) {
            story.rtf.append("\\cell\n");
            story.inPara = false;
        } else {
            // the last paragraph of the cell ends the cell rather than the paragraph
            int len = story.rtf.length();
            if (len >= 5 && story.rtf.substring(len - 5).equals("\\par\n"))
                story.rtf.setLength(len - 5);
            else
                story.rtf.append("\\pard\\intbl ");
            story.rtf.append("\\cell\n");
        }
    }

    private int textWidth() {
        if (section == null)
            return 9360;
        int width = section.getPaperWidth().getValue() - section.getMarginLeft() - section.getMarginRight();
        return width > 0 ? width : 9360;
    }

    // ------------------------------------------------------------------ pictures

    @Override
    public void writePict(ElementPict elem) throws IOException {
        DocHeader hdr = document.getHeader();
        int index = elem.getCacheIndex();
        if (index < 0 || index >= hdr.getPictureCount())
            return;
        DocHeader.PictData pict = hdr.getPicture(index);
        if (pict == null || pict.getData() == null)
            return;
        String blip;
        switch (pict.getType()) {
            case HtmlImage.BITMAP_PNG:
                blip = "\\pngblip";
                break;
            case HtmlImage.BITMAP_JPG:
                blip = "\\jpegblip";
                break;
            case HtmlImage.BITMAP_EMF:
                blip = "\\emfblip";
                break;
            default:
                return;
        }
        int widthTwips = elem.getExtent().getWidth();
        int heightTwips = elem.getExtent().getHeight();
        ensurePara();
        StringBuilder x = story.rtf;
        x.append("{\\pict").append(blip);
        if (elem.getPixelWidth() > 0 && elem.getPixelHeight() > 0)
            x.append("\\picw").append(elem.getPixelWidth()).append("\\pich").append(elem.getPixelHeight());
        if (widthTwips > 0 && heightTwips > 0)
            x.append("\\picwgoal").append(widthTwips).append("\\pichgoal").append(heightTwips);
        x.append('\n');
        byte[] data = pict.getData();
        for (int ind = 0; ind < data.length; ind++) {
            x.append(Character.forDigit((data[ind] >> 4) & 0xF, 16)).append(Character.forDigit(data[ind] & 0xF, 16));
            if ((ind % 64) == 63)
                x.append('\n');
        }
        x.append("}");
    }

    // ------------------------------------------------------------------ sections

    @Override
    public void writeSection(ElementSection elem) {
        section = elem;
    }

    @Override
    public void writeSectionEnd(ElementSectionEnd elem) throws IOException, OutputLimitationException {
        if (nestedDepth > 0)
            return;
        if (story.inPara)
            endPara();
        story.rtf.append("\\sect\n");
        ElementSection sect = elem.getSection() != null ? elem.getSection() : section;
        try {
            pendingSections.add(sectionProps(sect));
        } catch (TinyException | TemplateParseException | InvalidImportException e) {
            throw new OutputLimitationException(8, e.getMessage(), e);
        }
        story.rtf.append("\u0000SECT").append(pendingSections.size() - 1).append("\u0000");
    }

    /**
     * @return the section's properties (\\sectd group with page size, margins, header and footer).
     */
    private String sectionProps(ElementSection sect) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        StringBuilder x = new StringBuilder("\\sectd");
        if (sect == null)
            return x.append('\n').toString();
        int w = sect.getPaperWidth().getValue();
        int h = sect.getPaperHeight().getValue();
        x.append("\\pgwsxn").append(w).append("\\pghsxn").append(h);
        if (w > h)
            x.append("\\lndscpsxn");
        x.append("\\marglsxn").append(sect.getMarginLeft()).append("\\margrsxn").append(sect.getMarginRight())
                .append("\\margtsxn").append(sect.getMarginTop()).append("\\margbsxn").append(sect.getMarginBottom()).append('\n');
        String hdr = renderHeader(sect.getHeader(ElementSection.HEADER_DEFAULT), sect);
        if (hdr != null)
            x.append("{\\header ").append(hdr).append("}\n");
        String ftr = renderHeader(sect.getHeader(ElementSection.FOOTER_DEFAULT), sect);
        if (ftr != null)
            x.append("{\\footer ").append(ftr).append("}\n");
        return x.toString();
    }

    private String renderHeader(PageHeader hdr, ElementSection sect) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        if (hdr == null || !hdr.hasBody())
            return null;
        Story saved = story;
        story = new Story();
        nestedDepth++;
        pushTablePositions();
        try {
            new OutputBuilderRenderer(hdr.getBody(), this, sect).renderAll(true);
            if (story.inPara)
                endPara();
        } finally {
            popTablePositions();
            nestedDepth--;
        }
        String rtf = story.rtf.toString();
        story = saved;
        return rtf;
    }

    // ------------------------------------------------------------------ the file

    @Override
    public void finish() throws IOException, OutputLimitationException, TinyException, InvalidImportException {
        if (nestedDepth > 0 || finished)
            return;
        finished = true;
        if (story.inPara)
            endPara();

        // The properties of a section go at its start, before its text: the first section's at the
        // start of the body, each later one's after the \sect that ends the one before it.
        String lastProps;
        try {
            lastProps = sectionProps(section);
        } catch (TemplateParseException e) {
            throw new OutputLimitationException(8, e.getMessage(), e);
        }
        List<String> props = new ArrayList<String>(pendingSections);
        String body = story.rtf.toString();
        // a \sect at the very end of the body would add an empty section
        String lastMarker = props.isEmpty() ? null : "\\sect\n\u0000SECT" + (props.size() - 1) + "\u0000";
        if (lastMarker != null && body.endsWith(lastMarker))
            body = body.substring(0, body.length() - lastMarker.length());
        StringBuilder bodyOut = new StringBuilder();
        bodyOut.append(props.isEmpty() ? lastProps : props.get(0));
        int pos = 0;
        while (true) {
            int start = body.indexOf("\u0000SECT", pos);
            if (start < 0) {
                bodyOut.append(body, pos, body.length());
                break;
            }
            int end = body.indexOf('\u0000', start + 1);
            int index = Integer.parseInt(body.substring(start + 5, end));
            bodyOut.append(body, pos, start);
            bodyOut.append(index + 1 < props.size() ? props.get(index + 1) : lastProps);
            pos = end + 1;
        }

        StringBuilder x = new StringBuilder();
        x.append("{\\rtf1\\ansi\\ansicpg1252\\deff0\\uc1\n{\\fonttbl");
        for (Map.Entry<String, Integer> font : fonts.entrySet()) {
            x.append("{\\f").append(font.getValue()).append("\\fnil ");
            escape(x, font.getKey());
            x.append(";}");
        }
        x.append("}\n{\\colortbl ;");
        for (int rgb : colors.keySet())
            x.append("\\red").append((rgb >> 16) & 0xFF).append("\\green").append((rgb >> 8) & 0xFF).append("\\blue").append(rgb & 0xFF).append(';');
        x.append("}\n");
        DocHeader hdr = document.getHeader();
        x.append("{\\info");
        appendInfo(x, "title", hdr.getTitle());
        appendInfo(x, "subject", hdr.getSubject());
        appendInfo(x, "author", hdr.getAuthor());
        appendInfo(x, "keywords", hdr.getKeywords());
        appendInfo(x, "doccomm", hdr.getDescription());
        x.append("}\n");
        x.append(bodyOut);
        x.append("}\n");
        out.write(x.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static void appendInfo(StringBuilder x, String name, String value) {
        if (StringUtils.isNullOrEmpty(value))
            return;
        x.append("{\\").append(name).append(' ');
        escape(x, value);
        x.append('}');
    }
}
