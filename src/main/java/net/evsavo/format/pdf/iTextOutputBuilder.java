package net.evsavo.format.pdf;

import com.itextpdf.licensekey.LicenseKey;
import com.itextpdf.text.AccessibleElementId;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfStructureElement;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import net.evsavo.document.Document;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.format.DocumentRenderer;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.util.BitScrambler;
import net.evsavo.util.CheckBoxSymbols;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Renders laid-out lines, pictures, shapes and form fields into a PDF through iText, and
 * optionally builds the tagged structure tree needed for PDF/UA output. Layout coordinates are in
 * twips and are divided by 20 to get PDF points; PDF y runs up from the page bottom, so y values
 * are flipped against the page or paper height.
 */
public class iTextOutputBuilder extends Latin1Checker implements DocumentRenderer {
    int imageCount = 0;
    int shapeCount = 0;
    protected static Log log = Log.getLogger(iTextOutputBuilder.class);

    /**
     * The page being written. Set at the start of each page.
     */
    private PageOutputBuilder pageBuilder = null;

    private boolean checkGlyphs;
    private boolean rgbBlendingSpace;

    /**
     * Set once the warning that justify is converted to left align when character spacing is set has been logged.
     */
    protected static boolean justifyWarned = false;

    /**
     * The current link we are working on (through ElementLink() and ElementLinkEnd() elements) or null if we
     * not on a link.
     */
    protected ElementLink currentLink = null;

    /**
     * Ensure we are licensed to use itext functionality. Only once.
     */
    private static AtomicBoolean licenseLoaded = new AtomicBoolean(false);

    private ElementPara lastPara;

    /// <summary>
    /// Keeps track of the paragraph element so we can create marked content for bullet point paragraphs
    /// </summary>
    private PdfStructureElement paragraphStruct;
    // The struct stack for a tagged PDF
    private Stack<PdfStructureElement> structStack = new Stack<>();
    // Used to create link tags for marked content on only the parts of the text that are links
    private ArrayList<Integer> phraseLinks = new ArrayList<>();
    // Keeps track of the indexes CHUNKS in the phrase that are link ends.  This is to keep track
    // of discontinuous link chunks in the same sentence
    private ArrayList<Integer> linkEndIndexes = new ArrayList<>();
    // The table stack for tagged PDFs
    private Stack<ElementTable> tableStack = new Stack<>();
    // The cell stack for tagged PDFs
    private Stack<ElementCell> cellStack = new Stack<>();
    //The row stack for tagged PDFs
    private Stack<ElementRow> rowStack = new Stack<>();
    // Used to keep track of if this text is part of a bullet list and needs the P tags merged in
    private boolean forceText = false;
    private int currentListId = -1;
    private int currentListLevel = -1;
    // The parent of the list item struct
    private PdfStructureElement listStruct;
    // The parent of the bullet point struct
    private PdfStructureElement listItemStruct;
    private PdfStructureElement bulletStruct;
    private Map<Integer, PdfStructureElement> listLevelStructs = new HashMap<>();
    private List<PendingPDFItem> pendingItems = new ArrayList<>();
    private boolean taggedPdf;
    private boolean inHeaderTagged;
    private boolean inFooterTagged;

    // Tracks the open marked content tags so that they are balanced and nested correctly.
    private Stack<PdfName> markedContentStack = new Stack<>();

    protected OutputStream outputStream;
    protected PdfReportWriter output;

    /**
     * Create a PDF output object.
     *
     * @param rtfDoc  to read from.
     * @param file    to write PDF output to, or null to write to memory.
     * @param process report requested this.
     */
    public iTextOutputBuilder(Document rtfDoc, OutputStream file, ProcessReport process)
            throws IOException {
        loadLicense(process);
        if (file == null)
            file = new ByteArrayOutputStream();
        this.outputStream = file;
        checkGlyphs = process.getProperties().getBoolean("check.for.glyphs");
        rgbBlendingSpace = process.getProperties().getBoolean("pdf.rgbTransparencyBlendingSpace");
        output = createOutputBuilder(rtfDoc, file, process, rgbBlendingSpace);
        taggedPdf = process instanceof ProcessPdf ? ((ProcessPdf)process).isPdfUA() : false;
    }

    protected PdfReportWriter createOutputBuilder(Document rtfDoc, OutputStream file, ProcessReport process, boolean rbgTransparencyBlend) throws IOException {
        return new PdfReportWriter(rtfDoc, file, process, rgbBlendingSpace);
    }

    /**
     * Load our PDF license.
     *
     * @param process report requested this.
     */
    private static void loadLicense(ProcessReport process) {
        // getAndSet makes only the first caller in the JVM try to load the key; every later
        // builder returns here, even if that first attempt skipped the license or threw.
        if (licenseLoaded.getAndSet(true))
            return;

        if(process.isSkipITextLicense())
            return;

        LoadStream keyStream = null;
        // xml sent UUE encoded and encrypted with BitScrambler. The scramble order and key here are placeholders.
        BitScrambler scrambler = new BitScrambler(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31},
                new byte[]{0, 0, 0, 0});
        try {
            // The key resource is base64 text; it is decoded and then unscrambled before iText
            // reads it as the license.
            keyStream = SystemWrapper.loadResource("itextkey.uue", 0x1f);

            InputStream license = keyStream.getStream();
            byte[] buf = FileUtils2.readAllBytes(license);
            byte[] data = Base64Encoder.decode(buf);
            byte[] xml = scrambler.decode(data);
            // replace trailing null chars with spaces
            for (int ind = xml.length - 1; ind > 0; ind--) {
                if (xml[ind] != 0)
                    break;
                xml[ind] = ' ';
            }
            LicenseKey.loadLicenseFile(new ByteArrayInputStream(xml));
        } catch (IOException e) {
            // Any I/O failure while reading the key aborts PDF generation, and the builder cannot
            // be used after that.
            throw new EvsavoRuntimeException("Error loading itext key. Unable to generate PDF output.");
        }
    }

    @Override
    public void startPage(PageOutputBuilder parent) {
        pageBuilder = parent;
        output.setPageOutputBuilder(parent);
    }

    @Override
    public int getCurrentY() {
        return output.getPageHeight();
    }

    @Override
    public void drawBorder(int width, int height, int leftMargin, int rightMargin, int topMargin, int bottomMargin, RgbColor background) {
        output.setPageSetup(width, height, leftMargin, rightMargin, topMargin, bottomMargin, background);
    }

    /**
     * Cache key for fonts. Every field takes part in equals, and textColor and fontName must not
     * be null, or equals and hashCode throw.
     */
    private static class FontProps {
        String fontName;
        boolean bold;
        boolean italic;
        float displaySize;
        boolean codePageOk;
        java.awt.Color textColor;

        public FontProps(String fontName, boolean bold, boolean italic, float displaySize, boolean codePageOk, Color textColor) {
            this.fontName = fontName;
            this.bold = bold;
            this.italic = italic;
            this.displaySize = displaySize;
            this.codePageOk = codePageOk;
            this.textColor = textColor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FontProps fontProps = (FontProps) o;

            if (bold != fontProps.bold) return false;
            if (codePageOk != fontProps.codePageOk) return false;
            // Sizes are compared exactly as floats, so 11.5 and 11.50001 are separate cache
            // entries.
            if (displaySize != fontProps.displaySize) return false;
            if (italic != fontProps.italic) return false;
            if (!textColor.equals(fontProps.textColor)) return false;
            if (!fontName.equals(fontProps.fontName)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = fontName.hashCode();
            result += bold ? 31 : 0;
            result += italic ? 37 : 0;
            result += codePageOk ? 41 : 0;
            // The size is cut to an int in the hash (11.5 gives 11). Keys that differ only in
            // fractional size collide, but equals still tells them apart.
            result ^= (int) displaySize;
            result ^= textColor.hashCode();
            return result;
        }
    }

    private Map<FontProps, Font> fontCache = new HashMap<>();

    /**
     * A font plus flags saying bold or italic must be drawn by hand because the font lacks those
     * glyphs.
     */
    protected static class FontAndAttributes {
        protected Font font;
        // set when the font has no bold/italic glyphs, so bold/italic must be rendered by hand
        private boolean renderBold;
        private boolean renderItalic;

        public FontAndAttributes(Font font, boolean renderBold, boolean renderItalic) {
            this.font = font;
            this.renderBold = renderBold;
            this.renderItalic = renderItalic;
        }

        public Font getFont() {
            return font;
        }

        public boolean isRenderBold() {
            return renderBold;
        }

        public boolean isRenderItalic() {
            return renderItalic;
        }

        @Override
        public String toString() {
            return "FontAndAttributes{" +
                    "font=" + font +
                    ", renderBold=" + renderBold +
                    ", renderItalic=" + renderItalic +
                    '}';
        }
    }

    /**
     * Returns the cached font for this char format. When glyph checking is on and bold or italic
     * text in charset 2 or 3 has a character the styled font lacks, it falls back to the plain
     * font and flags bold and italic for simulation.
     */
    protected FontAndAttributes resolveFont(ElementChar chrFormat, String text, float fontSize, boolean codePageOk) throws IOException, OutputLimitationException {
        FontProps props = new FontProps(chrFormat.getFontName(), chrFormat.isBoldForCharset(), chrFormat.isItalicForCharset(),
                fontSize, codePageOk, chrFormat.getForeColorRgb().getJavaColor());

        // Fonts are cached per builder with their color already set, which is why the color is
        // part of the key.
        Font font = fontCache.get(props);
        if (font == null) {
            font = output.getFont(props.fontName, chrFormat.isBoldForCharset(), chrFormat.isItalicForCharset(), fontSize, /*isCacheable*/true, codePageOk);
            BaseColor itextColor = CheckBoxSymbols.toBaseColor(props.textColor);
            font.setColor(itextColor);
            fontCache.put(props, font);
        }
        // Every character must exist in the styled base font. A single missing glyph switches the
        // whole run to the plain face.
        if (checkGlyphs && (chrFormat.isBoldForCharset() || chrFormat.isItalicForCharset()) && (chrFormat.getCharset() == 2 || chrFormat.getCharset() == 3)) {
            boolean haveGlyphs = true;
            for (int index = 0; index < text.length(); index++) {
                if (!font.getBaseFont().charExists(text.charAt(index))) {
                    haveGlyphs = false;
                    break;
                }
            }
            if (haveGlyphs)
                return new FontAndAttributes(font, false, false);
            // try without the bold / italic.
            log.warn("The font " + props.fontName + "(" + (props.bold ? " bold," : "") + (props.italic ? "italic" : "") +
                    "cannot render the text " + text + ". Using normal style for font and will transform the glyphs");
            props = new FontProps(chrFormat.getFontName(), false, false, fontSize, codePageOk, chrFormat.getForeColorRgb().getJavaColor());
            font = fontCache.get(props);
            if (font == null) {
                font = output.getFont(props.fontName, false, false, fontSize, /*isCacheable*/true, codePageOk);
                BaseColor itextColor = CheckBoxSymbols.toBaseColor(props.textColor);
                font.setColor(itextColor);
                fontCache.put(props, font);
            }
            // The plain font is returned with the requested bold and italic flags set, so
            // createStyledPhrase fakes them with a 25-degree skew and a 0.5-point fill-and-stroke
            // outline.
            return new FontAndAttributes(font, chrFormat.isBoldForCharset(), chrFormat.isItalicForCharset());
        }
        return new FontAndAttributes(font, false, false);
    }

    /**
     * Writes a list of LineElements to the open ContentByte using ColumnText
     *
     * @param elements to write.
     * @param sect     Current section.
     * @param markOn   Any mark on this line (null if none).
     * @param crop     crop rectangle.
     * @param para     paragraph containing this line.
     * @param line     this line.
     * @param chrOn    The default character element.
     * @param mode     how to print the line.
     * @param rotation if not 0, rotation to put on this text line.
     * @param cellOn   current cell (null if not in a cell).
     * @param rowOn    current row (null if not in a row).
     * @param tableOn  current table (null if not in a table).
     */
    @Override
    public void renderElements(ArrayList<Element> elements, ElementSection sect, ElementMark markOn, RectangleInt crop,
                         ElementPara para, ElementLine line, ElementChar chrOn, int mode, float rotation,
                         ElementCell cellOn, ElementRow rowOn, ElementTable tableOn, boolean inHeader, boolean inFooter)
            throws IOException, OutputLimitationException {
        forceText = false;
        if (taggedPdf) {
            if (!inHeaderTagged && inHeader) {
                beginArtifactOfType(LayoutName.header);
            } else if (inHeaderTagged && !inHeader) {
                endTaggedRegion();
            }
            if (!inFooterTagged && inFooter) {
                beginArtifactOfType(LayoutName.footer);
            } else if (inFooterTagged && !inFooter) {
                endTaggedRegion();
            }
            inHeaderTagged = inHeader;
            inFooterTagged = inFooter;
            if(!inFooter && !inHeader) {
                openStructure(para, cellOn, rowOn, tableOn);
            }
        }

        if (elements.isEmpty())
            return;

        Phrase phrase = new Phrase();

        ElementChar nextChar = chrOn;
        int baseline = line.getBaseline();
        int xMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        // For rotated lines, y extents start at the extremes so only the text positions set them.
        // For unrotated lines, they start from the line's ascent and descent around the baseline.
        int yMin = rotation == 0f ? line.getBaseline() - line.getAscent() : Integer.MAX_VALUE;
        int yMax = rotation == 0f ? line.getBaseline() + line.getDescent() : Integer.MIN_VALUE;
        boolean someSpacing = false;
        int algn = -1;
        boolean haveTab = false;
        int runDirection = PdfWriter.RUN_DIRECTION_LTR;

        // The current link chunks, used for marked content.  We'll keep this around so we can clear the list every time
        phraseLinks.clear();

        for (Element elemOn : elements) {
            if (elemOn instanceof ElementTab) {
                ElementTab tabOn = (ElementTab) elemOn;
                // Zero-width tabs are ignored. Tabs without a leader only set haveTab, which stops
                // justified stretching from widening the right edge; they draw nothing.
                if (tabOn.getWidth() <= 0)
                    continue;

                haveTab = true;
                if (!tabOn.getAttributes().hasLeader())
                    continue;
                xMin = Math.min(xMin, tabOn.getPosition());
                xMax = Math.max(xMax, tabOn.getPosition() + tabOn.getWidth());
                // for tabs only use the chars font - not for the character we actually use.
                FontAndAttributes fnt = resolveFont(nextChar, "", nextChar.getRenderFontSize(), true);
                Phrase tab = createTabPhrase(tabOn, fnt.getFont(), nextChar);

                // Add all chunks from the tab phrase to the phrase
                addPhraseChunks(phrase, tab, forceText);

                // A right-aligned tab with a leader forces right alignment for the whole line,
                // overriding the paragraph alignment.
                if (tabOn.getAttributes().getAlignment() == 'r')
                    algn = com.itextpdf.text.Element.ALIGN_RIGHT;
            } else if (elemOn instanceof ElementChar) {
                nextChar = (ElementChar) elemOn;
                //the direction of space can be determined by the following text run
                if(mode != 1 && runDirection == PdfWriter.RUN_DIRECTION_LTR) {
                    runDirection = getRunDirection(nextChar);
                }
            } else if (elemOn instanceof ElementLink) {
                currentLink = ((ElementLink) elemOn);
            } else if (elemOn instanceof ElementLinkEnd) {
                currentLink = null;
                // Record the end of this link in a list of link ends to handle multiple, discontinuous links in one sentence for the marked content
                linkEndIndexes.add(phrase.size());
            } else if (elemOn instanceof ElementText) {
                // Text with an explicit font size of 0 is skipped completely; it adds no chunk and
                // does not count toward the extents.
                if (nextChar != null && nextChar.getFontSize() != null && nextChar.getFontSize() == 0)
                    continue;

                ElementText textOn = (ElementText) elemOn;

                xMin = Math.min(xMin, textOn.getPosX());
                int rightEdge = textOn.getPosX() + textOn.getWidth();
                if (!haveTab && para.getParaProps().getAlignment().isStretching())
                    rightEdge = Math.max(rightEdge, textOn.getRightEdge());
                xMax = Math.max(xMax, rightEdge);

                // if right aligned, widen the extent by the indent
                if (elemOn instanceof ElementText && para.getParaProps().getAlignment().equals(HorzAlignProperty.RIGHT_PROPERTY)) {
                    ElementText elemText = (ElementText) elemOn;
                    xMin -= elemText.getIndentTwips();
                    xMax += elemText.getIndentTwips();
                }

                if (rotation != 0f && para.getParaProps().getAlignment() != null && para.getParaProps().getAlignment().equals(HorzAlignProperty.CENTER_PROPERTY))
                    yMin = Math.min(yMin, textOn.getPosY());
                else
                    yMin = Math.min(yMin, textOn.getPosY() - line.getAscent());
                yMax = Math.max(yMax, textOn.getPosY() + line.getDescent());

                String text = textOn.getText();
                // Case is changed before cleaning, so all-caps text is measured and drawn in upper
                // case.
                String elemText = nextChar.isAllCaps() ? text.toUpperCase() : text;
                StringBuilder buf = new StringBuilder();

                // control characters become spaces, the hyphen variants become a plain hyphen
                for (int ind = 0; ind < elemText.length(); ind++) {
                    char characterOn = elemText.charAt(ind);
                    // Control characters below 0x20 become spaces, and the soft, non-breaking and
                    // plain hyphens all become '-'. The string keeps its length, so positions are
                    // unchanged.
                    if (characterOn < 0x20)
                        buf.append(' ');//bad character
                    else
                        switch (characterOn) {
                            case '\u00ad':
                            case '-':
                            case '\u2011':
                            case '\u2010':
                                buf.append('-');
                                break;
                            default:
                                buf.append(characterOn);
                                break;
                        }
                }
                elemText = buf.toString();

                FontAndAttributes fnt = resolveFont(nextChar, elemText, nextChar.getRenderFontSize(), isLatin1(elemText));
                // symbol fonts: map the private use area characters to their low byte
                if (fnt.getFont().getBaseFont() != null && fnt.getFont().getBaseFont().isFontSpecific()) {
                    buf.delete(0, buf.length());
                    for (int ind = 0; ind < elemText.length(); ind++) {
                        // Fonts with their own symbol encoding expect the single-byte code.
                        // Private-use characters whose top nibble is F are reduced to their low
                        // byte; for example, U+F0A7 becomes 0xA7.
                        if ((elemText.charAt(ind) & 0xf000) == 0xf000)
                            buf.append((char) (elemText.charAt(ind) & 0x00ff));
                        else
                            buf.append(elemText.charAt(ind));
                    }
                    elemText = buf.toString();
                }

                // Scale is a percent (100 gives 1.0). Spacing is in twips, so 40 gives 2 points.
                float scale = nextChar.getEffectiveScaleChars() / 100f;
                float spacing = nextChar.getEffectiveSpacing() / 20f;
                if (spacing != 0)
                    someSpacing = true;

                // The warning is logged once per JVM, because justifyWarned is static.
                if (someSpacing && para.getParaProps().getAlignment().isStretching() && !justifyWarned) {
                    log.warn("PDF output converts justify align to left align if character spacing (condensed or expanded) is set.");
                    justifyWarned = true;
                }
                if (!nextChar.isSmallCaps()) {
                    String s = elemText;
                    FontAndAttributes font = fnt;
                    float scaling = scale;
                    float spacing1 = spacing;
                    Chunk nextChunk = new Chunk(s, font.font);
                    nextChunk.setCharacterSpacing(spacing1);
                    nextChunk.setHorizontalScaling(scaling);
                    addPhraseChunks(phrase, createStyledPhrase(nextChar, fnt.isRenderBold(), fnt.isRenderItalic(), nextChunk, line, currentLink), forceText);
                    continue;
                }

                // Small caps: runs of lowercase letters are drawn upper-cased in a smaller font,
                // and other runs use the normal font. A new chunk starts at each case change, so
                // "Hello" becomes "H" in the full size font and "ELLO" in the reduced one. Bold
                // and italic simulation always follows the full-size font's flags.
                FontAndAttributes fntSmallCaps = resolveFont(nextChar, elemText, ElementChar.scaleForScript((float) nextChar.getRenderFontSize()), isLatin1(elemText));
                // isLower starts from the first character, so no empty chunk is emitted before the
                // first run.
                boolean isLower = !StringUtils.isNullOrEmpty(elemText) && Character.isLowerCase(elemText.charAt(0));
                buf.delete(0, buf.length());
                for (int ind = 0; ind < elemText.length(); ind++) {
                    char ch = elemText.charAt(ind);
                    if (Character.isLowerCase(ch) != isLower) {
                        String s = buf.toString();
                        FontAndAttributes fontAttrs = isLower ? fntSmallCaps : fnt;
                        float scaling = scale;
                        float spacing1 = spacing;
                        Chunk nextChunk = new Chunk(s, fontAttrs.font);
                        nextChunk.setCharacterSpacing(spacing1);
                        nextChunk.setHorizontalScaling(scaling);
                        addPhraseChunks(phrase, createStyledPhrase(nextChar, fnt.isRenderBold(), fnt.isRenderItalic(), nextChunk, line, currentLink), forceText);
                        buf.delete(0, buf.length());
                    }
                    buf.append(Character.toUpperCase(ch));
                    isLower = Character.isLowerCase(ch);
                }
                String s = buf.toString();
                FontAndAttributes fontAttrs = isLower ? fntSmallCaps : fnt;
                float scaling = scale;
                float spacing1 = spacing;
                Chunk nextChunk = new Chunk(s, fontAttrs.font);
                nextChunk.setCharacterSpacing(spacing1);
                nextChunk.setHorizontalScaling(scaling);
                addPhraseChunks(phrase, createStyledPhrase(nextChar, fnt.isRenderBold(), fnt.isRenderItalic(), nextChunk, line, currentLink), forceText);
            } else {
                DebugException2.breakIfDebug();
                throw new IllegalArgumentException("writeLineBuffer cannot process elements of type " + elemOn.getClass().getName());
            }
        }

        // A line ending in a tab is switched from mode 0 or 2 to mode 3. For justified paragraphs,
        // getAlignment returns left for mode 3, so text before a trailing tab is not stretched.
        if (elements.get(elements.size() - 1) instanceof ElementTab && (mode == 0 || mode == 2))
            mode = 3;

        // The extents are still at their start values when the line has only chars, links,
        // zero-width tabs or tabs without leaders. In that case the paragraph rectangle is used.
        if (xMin == Integer.MAX_VALUE) {
            DebugException2.breakIfDebug();
            xMin = para.getRect().x;
        }
        if (xMax == Integer.MIN_VALUE) {
            DebugException2.breakIfDebug();
            xMax = para.getRect().getRight();
        }

        try {
            // In tagged output, a list-item line is held back as a pending bullet unless
            // openStructure set forceText, meaning the paragraph's P tag already exists and this
            // is a continuation line.
            boolean writeText = !taggedPdf || !para.getParaProps().hasListIndex() || forceText;

            writeLine(sect, markOn, crop, para, runDirection, mode, someSpacing, phrase, baseline, rotation, new RectangleInt(xMin, yMin, xMax - xMin, yMax - yMin), algn, writeText, inHeader, inFooter);
        } catch (DocumentException e) {
            throw new IOException("writeLineBuffer()", e);
        }
    }

    protected void writeLine(ElementSection sect, ElementMark markOn, RectangleInt crop, ElementPara
            para, int runDirection, int mode, boolean someSpacing, Phrase phrase, int baseline, float rotation, RectangleInt
                                     textExtent, int algn, boolean writeText, boolean inHeader, boolean inFooter) throws IOException, DocumentException {
        try {
            if (crop != null) {
                output.directContent.saveState();
                // The crop rectangle is flipped to PDF coordinates: its bottom is measured from
                // the paper height, then everything is divided by 20 to get points.
                output.directContent.rectangle(crop.x / 20f, (sect.getPaperHeight().getValue() - crop.getBottom()) / 20f, crop.width / 20f, crop.height / 20f);
                output.directContent.clip();
                output.directContent.newPath();
            }

            if (algn == -1)
                algn = getAlignment(para, mode);
            // Rotated text is always drawn left-aligned, whatever the paragraph alignment.
            if (rotation != 0)  //we only handle rare rotation text
                algn = com.itextpdf.text.Element.ALIGN_LEFT;
            float xOn = textExtent.x / 20f;
            // Only unrotated lines that are not justified get widened; a justified line must keep
            // its exact extent so the text stretches across it.
            if (rotation == 0 && (mode == 1 || !para.getParaProps().getAlignment().isStretching())) {
                // give the column room around the text so it is not clipped
                int xtra = crop == null ? 120 : 360;

                textExtent.setTop(textExtent.y - xtra);
                textExtent.setBottom(textExtent.getBottom() + xtra);

                // The extent is widened in the direction the text grows, so iText still places the
                // text at its aligned edge without wrapping. Left grows to the page or crop right
                // edge, right grows to the page or crop left edge, and center grows equally on
                // both sides by the larger gap.
                switch (algn) {
                    case com.itextpdf.text.Element.ALIGN_LEFT:
                        int right = (crop == null) ? sect.getPaperWidth().getValue() : crop.getRight();
                        textExtent.setRight(Math.max(right, textExtent.getRight()));
                        break;
                    case com.itextpdf.text.Element.ALIGN_CENTER:
                        int xtraLeft = (textExtent.x - (crop == null ? 0 : crop.x));
                        int xtraRight = ((crop == null ? sect.getPaperWidth().getValue() : crop.getRight()) - textExtent.getRight());
                        int xtraLarger = Math.max(xtraLeft, xtraRight);
                        if (xtraLarger > 0) {
                            textExtent.setLeft(textExtent.x - xtraLarger);
                            textExtent.setRight(textExtent.getRight() + xtraLarger);
                        }
                        break;
                    case com.itextpdf.text.Element.ALIGN_RIGHT:
                        int left = (crop == null) ? 0 : crop.x;
                        textExtent.setLeft(Math.min(left, textExtent.x));
                        break;
                    default:
                        break;
                }
            }

            // This runs after the extent is widened, so widening follows the logical alignment
            // while the column gets the mirrored alignment for right-to-left runs.
            algn = adjustAlignment(algn, runDirection);

            if (rotation != 0) {
                float x = textExtent.x / 20f;
                // Rotated text is anchored at the extent bottom for angles under 180 and at its
                // top otherwise. showText does the positioning, so the column path below is
                // skipped.
                float y = (sect.getPaperHeight().getValue() - (rotation < 180 ? textExtent.getBottom() : textExtent.y)) / 20f;
                tagPhrase(phrase, false);
                output.showText(x, y, phrase, runDirection, rotation, algn);
                return;
            }

            BidiColumnText textToWrite = new BidiColumnText(output.directContent);

            NoTrimBidiLine bidi = new NoTrimBidiLine();
            textToWrite.setBidiLine(bidi);

            textToWrite.setAlignment(algn);
            textToWrite.setRunDirection(runDirection);
            //this only works for justify
            if(para.getParaProps().getAlignment().isStretching())
                textToWrite.setSpaceCharRatio(10000000f);

            if (!someSpacing) {
                if (writeText) {
                    int pageHeight = pageBuilder.getPageHeight();
                    // When the rendered page height differs from the section's paper height,
                    // footer lines keep their distance from the bottom edge. Example: paper 15840,
                    // baseline 15000, page 16000 gives diff 840 and a new baseline of 15160.
                    float ratio = (float) pageHeight / sect.getPaperHeight().getValue();
                    if (inFooter && ratio != 1)
                    {
                        int diff = sect.getPaperHeight().getValue() - baseline;
                        baseline = pageHeight - diff;
                    }

                    // Pending items are bullet labels held back from earlier list-item lines, so
                    // this line's text is the list body. Its chunks are tagged under bulletStruct
                    // only when pending items exist.
                    boolean isBulletPoint = pendingItems.size() > 0;

                    if(phraseLinks.size() > 1 && taggedPdf)
                        phrase = mergeLinkChunks(phrase);

                    // Add marked content tags for tagged PDFs
                    tagPhrase(phrase, isBulletPoint);
                    // The column is only 3 points tall, from 1 point below to 2 points above the
                    // baseline, with a leading of 2. It is measured from pageHeight, not paper
                    // height, so footer text follows the rebased baseline set above. Example:
                    // pageHeight 15840 and baseline 14400 give a column from 71 to 74 points.
                    textToWrite.setSimpleColumn(phrase, textExtent.x / 20f, (pageHeight - baseline) / 20f - 1, textExtent.getRight() / 20f + 1,
                            (pageHeight - baseline) / 20f + 2, 2f, algn);

                    // The body is written before the pending bullet columns, so each bullet's LBL
                    // structure is created after the LBody paragraph has been tagged.
                    textToWrite.go();
                    for (PendingPDFItem e : pendingItems) {
                        ColumnText ttw = e.columnText;
                        // Each pending bullet is tagged with its own saved link index list,
                        // because phraseLinks has since been cleared and refilled for this line.
                        tagPhraseLinks(e.phrase, false, e.links);
                        ttw.go();
                    }
                    pendingItems.clear();
                }
                else
                {
                    textToWrite.setSimpleColumn(phrase, textExtent.x / 20f, (sect.getPaperHeight().getValue() - baseline) / 20f - 1, textExtent.getRight() / 20f + 1,
                            (sect.getPaperHeight().getValue() - baseline) / 20f + 2, 2f, algn);
                    // phraseLinks is cleared at the start of every line, so the pending item needs
                    // its own copy of the link indexes. Deferred columns use paper height rather
                    // than page height, because they are positioned before the footer rebasing is
                    // known.
                    PendingPDFItem pending = new PendingPDFItem(phrase, textToWrite, (ArrayList<Integer>)phraseLinks.clone());
                    pendingItems.add(pending);
                }
            }
            else {
                // character spacing: write each character as its own phrase at its own position
                for (Object item : phrase.getChunks()) {
                    Chunk chunk = (Chunk) item;
                    float spacingPts = chunk.getCharacterSpacing();
                    String text = chunk.getContent();
                    for (int ind = 0; ind < text.length();
                         ind += StringUtils.getSurrogatableLength(text, ind)) {
                        DebugException2.breakIf(StringUtils.getSurrogatableLength(text, ind) > 1);
                        String chOn = StringUtils.getSurrogatableString(text, ind);
                        // A lone space is written as a no-break space, so each one-character
                        // column still places a glyph that advances by its width.
                        if (chOn.equalsIgnoreCase(" "))
                            chOn = new String("\u00A0");
                        Chunk chunkLetter = new Chunk(chOn, chunk.getFont());
                        chunkLetter.setAttributes(chunk.getAttributes());

                        Phrase subPhrase = new Phrase();
                        subPhrase.add(chunkLetter);

                        tagPhrase(subPhrase, false);

                        // The column is one point wider than the glyph, so the single character
                        // fits without wrapping.
                        float width = chunkLetter.getWidthPoint();
                        textToWrite.setSimpleColumn(subPhrase, xOn, (sect.getPaperHeight().getValue() - baseline) / 20f - 1, xOn + width + 1,
                                (sect.getPaperHeight().getValue() - baseline) / 20f + 2, 2f, algn);
                        textToWrite.go();
                        // With character spacing, every character is its own column, moved right
                        // by its glyph width plus the chunk's spacing in points. Example: width
                        // 5.5 and spacing 1 put the next character 6.5 points further along.
                        xOn += width + spacingPts;
                    }
                }
            }
        } finally {
            // The graphics state is restored only if it was saved above, so the clip from a crop
            // never leaks into later drawing, even when writing throws.
            if (crop != null)
                output.directContent.restoreState();
        }
    }

    // Start an artifact
    private void beginArtifactOfType(PdfName subtype) {
        output.directContent.setSuppressTagging(true);
        PdfDictionary pdfDict = new PdfDictionary();
        pdfDict.put(PdfName.SUBTYPE, subtype);
        beginMarkedSequence(PdfName.ARTIFACT, pdfDict, false);
    }

    // Ends the last marked content sequence and turns tagging back on
    private void endTaggedRegion() {
        endMarkedContent();
        output.directContent.setSuppressTagging(false);
    }

    private void beginListItem(ElementPara para){
        int listIndex = para.getParaProps().getNumbering().getIndex();
        int listLevel = para.getParaProps().getListLevel();
        // Another list at the same or an outer level ends the open lists; it is not nested in them.
        // At a deeper level it opens a new L (below) and the outer levels stay recorded.
        if(listIndex != currentListId && listLevel <= currentListLevel)
            endLists();

        // Each list level pushes L, LI and LBody onto structStack, although the first item of a
        // new level pushes only LI and LBody above an L that was pushed once. A new item at the
        // same level pops the previous LI and LBody and reuses that level's L.
        if(listLevel == currentListLevel) {
            // If the list levels are the same, pop the last list item and body off and reuse the list struct.
            structStack.pop();

            structStack.pop();
            listStruct = listLevelStructs.get(listLevel);
        }
        // Going up levels pops three structs for each deeper level that has an entry, and then the
        // LI and LBody of the target level, so the next item is opened inside the existing L.
        if(listLevel < currentListLevel){
            for(int i = currentListLevel; i > listLevel; i--){
                if(listLevelStructs.get(i) != null){
                    listLevelStructs.remove(i);
                    structStack.pop();
                    structStack.pop();
                    structStack.pop();
                }
            }
            listStruct = listLevelStructs.get(listLevel);
            if(listStruct != null){
                structStack.pop();
                structStack.pop();
            }

            currentListLevel = listLevel;
        }
        // A new L is created for the first item, for a new list, or for a deeper level. It becomes
        // the parent of the following LI.
        if(listStruct == null || listIndex != currentListId || listLevel > currentListLevel)
        {
            currentListId = listIndex;
            AccessibleElementId listId = new AccessibleElementId();
            PdfStructureElement structList = new TaggedStructureElement(getParentStructure(), PdfName.L, listId);

            // Record the struct against the AccessibleElementId we created as the id.  This
            // creates a link between the struct and the marked content in the page
            getStructureTree().saveStructElement(listId, structList);
            listLevelStructs.put(listLevel, structList);
            listStruct = structList;
            currentListLevel = listLevel;

            // Push this struct onto the stack so it is the parent
            structStack.push(structList);
        }

        AccessibleElementId listItem = new AccessibleElementId();
        PdfStructureElement structListItem = new TaggedStructureElement(listStruct, PdfName.LI, listItem);
        // Record the struct against the AccessibleElementId we created as the id.  This
        // creates a link between the struct and the marked content in the page
        getStructureTree().saveStructElement(listItem, structListItem);
        listItemStruct = structListItem;
        // Push this struct onto the stack so it is the parent
        structStack.push(structListItem);

        // The label struct is not pushed. Bullet text is tagged against bulletStruct directly,
        // while body text goes under LBody, which stays on top of the stack.
        AccessibleElementId bulletItem = new AccessibleElementId();
        PdfStructureElement bulletItemStruct = new TaggedStructureElement(listItemStruct, PdfName.LBL, bulletItem);
        // Record the struct against the AccessibleElementId we created as the id.  This
        // creates a link between the struct and the marked content in the page
        getStructureTree().saveStructElement(bulletItem, bulletItemStruct);
        bulletStruct = bulletItemStruct;

        AccessibleElementId listBody = new AccessibleElementId();
        PdfStructureElement structListItemBody = new TaggedStructureElement(structListItem, PdfName.LBODY, listBody);
        // Record the struct against the AccessibleElementId we created as the id.  This
        // creates a link between the struct and the marked content in the page
        getStructureTree().saveStructElement(listBody, structListItemBody);
        // Push this struct onto the stack so it is the parent
        structStack.push(structListItemBody);
    }

    private void endLists(){
        // Assumes three structs on the stack for every recorded level, matching the pushes in
        // beginListItem.
        int numPops = listLevelStructs.size() * 3;

        for(int i = 0; i < numPops; i++){
            structStack.pop();
        }

        listStruct = null;
        listItemStruct = null;
        bulletStruct = null;
        currentListLevel = -1;
        currentListId = -1;
        listLevelStructs.clear();
    }

    /// <summary>
    /// create a tab character.  itext does not directly support the tab as a character we can write,
    /// so we compute the width and add that many leader chars.
    /// </summary>
    /// <param name="tab"></param>
    /// <param name="fnt"></param>
    /// <param name="chr"></param>
    /// <returns></returns>
    protected Phrase createTabPhrase(ElementTab tab, final Font fnt, ElementChar chr) {
        char content = tab.getAttributes().getLeader();

        Chunk chnk = new Chunk("" + content, fnt) {
            @Override
            public String getContent() {
                return super.getContent();
            }

            @Override
            public Font getFont() {
                return super.getFont();
            }
        };

        float tabWidth = tab.getWidth();
        float chunkWidth = chnk.getWidthPoint() * 20;
        // Widths in twips: the leader chunk's point width is multiplied by 20. A 1440-twip tab
        // with a 100-twip leader gets 14 leader characters; any remainder is left blank.
        int multiple = (int) (tabWidth / chunkWidth);    // number of leader chars

        StringBuilder result = new StringBuilder(multiple);
        while (multiple-- > 0)
            result.append(content);
        Chunk tabChunk = new Chunk(result.toString(), fnt);
        if (chr.hasHighlight()) {
            RgbColor backColor = chr.getHighlightColor();
            // WHITE_ALT counts as no highlight, so no background is drawn for it.
            if (!backColor.equals(RgbColor.WHITE_ALT)) {
                BaseColor itextBackColor = backColor.getITextColor();
                tabChunk.setBackground(itextBackColor, 0, 0, 0, 1);
            }
        }
        UnderlineProperty underline = chr.getEffectiveUnderline();
        if (underline.getType() != 0) {
            BaseColor itextColor = underline.getColor().resolve(output.document.getHeader().getTheme(), /*def*/null).getITextColor();
            float underDblWidth = 9f;
            float underThickWidth = 31f;
            float underSnglWidth = 17f;
            float underMult = 0;
            switch (underline.getType()) {
                // Underline types: 11 is double, drawn as two thin lines; 12 is single; 13 is
                // thick; 14 underlines words only. Other types draw nothing. Tab underlines are
                // not scaled by font size, unlike text underlines.
                case 11: //fake double by 2 underlines!
                    tabChunk.setUnderline(itextColor, underDblWidth / 20, underMult, -2.75f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    tabChunk.setUnderline(itextColor, underDblWidth / 20, underMult, -1f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    break;

                case 12:
                    tabChunk.setUnderline(itextColor, underSnglWidth / 20, underMult, -1.75f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    break;

                case 13: {
                    tabChunk.setUnderline(itextColor, underThickWidth / 20, underMult, -1.25f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    break;
                }

                case 14: {
                    return underlineChunkWords(tabChunk, underSnglWidth, underMult, itextColor);
                }
            }
        }
        Chunk chunk = tabChunk;
        return new Phrase(chunk);
    }

    /**
     * Sets the link, text rise, skew, bold, highlight, strikethrough and underline properties onto a chunk, then returns the
     * resulting Phrase so that it can be added into the current phrase.
     *
     * @param chr
     * @param chnk
     * @param line
     * @return
     */
    protected Phrase createStyledPhrase(ElementChar chr, boolean renderBold, boolean renderItalic, Chunk chnk, ElementLine line, ElementLink link) {
        if(link != null) {
            output.setLinkAction(chnk, link);
        }
        boolean omitVertShift = false;

        // Text in a vertically centered cell with baseline vertical alignment gets no text rise,
        // so centering is not shifted.
        ElementCell cell = (ElementCell) chr.getParentOfType(2);
        if (cell != null) {
            omitVertShift = cell.getProps().resolveVerticalAlignment().getValue() == 'c' && chr.getEffectiveVertAlign() == 0;
        }

        // Offset is in twips; a positive value raises the text. 120 twips gives a 6-point rise.
        int vertShift = chr.getPositionOffset(chr.getCharset());
        if (vertShift != 0 && !omitVertShift)
            chnk.setTextRise(vertShift / 20f);
        if (renderItalic) {
            chnk.setSkew(0, 25);
        }
        if (renderBold) {
            chnk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE, .5f, null);
        }
        if (chr.hasHighlight()) { 
            RgbColor backColor = chr.getHighlightColor();
            if(backColor != null && !backColor.equals(RgbColor.WHITE_ALT)) {
              BaseColor itextBackColor = backColor.getITextColor();
              chnk.setBackground(itextBackColor, 0, 0, 0, 1);
            }
        }
        if (chr.getEffectiveStrikeThrough() != 0) {
            // The strike line sits at about a quarter of the ascent: an ascent of 230 twips gives
            // 60 twips, or 3 points above the baseline. Type 2 draws two lines 20 twips below and
            // 18 twips above that point.
            float sy = line.getAscent() / 3.83f;
            float strikeWidth = .75f;
            float strikeMult = 0f;

            BaseColor itextForeColor = chr.getForeColorRgb().getITextColor();
            switch (chr.getEffectiveStrikeThrough()) {
                case 1:
                    chnk.setUnderline(itextForeColor, strikeWidth, strikeMult, sy / 20f, strikeMult, PdfContentByte.LINE_CAP_BUTT);
                    break;
                case 2:
                    chnk.setUnderline(itextForeColor, strikeWidth, strikeMult, (sy - 20f) / 20f, strikeMult, PdfContentByte.LINE_CAP_BUTT);
                    chnk.setUnderline(itextForeColor, strikeWidth, strikeMult, (sy + 18f) / 20f, strikeMult, PdfContentByte.LINE_CAP_BUTT);
                    break;
            }
        }

        UnderlineProperty underline = chr.getEffectiveUnderline();
        if (underline.getType() != 0) {
            BaseColor color = underline.getColor().resolve(output.document.getHeader().getTheme(), /*def*/null).getITextColor();
            // Underline thickness scales with size, and 24 gives a factor of 1. At size 48, a
            // single underline is 34 twips (1.7 points) thick. Offsets below the baseline do not
            // scale.
            float scale = chr.getFontSize() != null ? chr.getFontSize() / 24f : 1f;
            float underDblWidth = 9f * scale;
            float underThickWidth = 31f * scale;
            float underSnglWidth = 17f * scale;
            float underMult = 0f;
            switch (underline.getType()) {
                case 11: //fake double by 2 underlines!
                    chnk.setUnderline(color, underDblWidth / 20, underMult, -2.75f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    chnk.setUnderline(color, underDblWidth / 20, underMult, -1f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    break;

                case 12:
                    chnk.setUnderline(color, underSnglWidth / 20, underMult, -1.75f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    break;

                case 13:
                    chnk.setUnderline(color, underThickWidth / 20, underMult, -1.25f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    break;

                case 14: // spaces do not get underlined
                    return underlineChunkWords(chnk, underSnglWidth, underMult, color);
            }
        }
        Chunk chunk = chnk;
        return new Phrase(chunk);
    }

    /// <summary>
    /// Creates a Phrase with automatic word underlines.
    /// </summary>
    /// <param name="chnk">The original chunk, with attributes preserved.</param>
    /// <param name="underSnglWidth"></param>
    /// <param name="underMult"></param>
    /// <returns></returns>
    protected Phrase underlineChunkWords(Chunk chnk, float underSnglWidth, float underMult, BaseColor color) {
        Phrase toReturn = new Phrase();
        String origText = chnk.getContent();
        String spaceBuffer = "";
        int index = 0;
        while (index != -1) {
            // Each pass either moves leading spaces into spaceBuffer or emits the spaces gathered
            // so far followed by the next word. The remaining text always starts at a space, so
            // the loop ends when no space is left.
            index = origText.indexOf(' ');
            if (index != -1) {
                if (index == 0) {
                    spaceBuffer += origText.substring(0, index + 1); // NOT substring(index), that would loop forever
                    origText = origText.substring(index + 1);
                } else {
                    String s = spaceBuffer;
                    Font font = chnk.getFont();
                    toReturn.add(new Chunk(s, font) {
                        @Override
                        public String getContent() {
                            return super.getContent();
                        }

                        @Override
                        public Font getFont() {
                            return super.getFont();
                        }
                    });
                    spaceBuffer = "";
                    String s1 = origText.substring(0, index);
                    Font font1 = chnk.getFont();
                    Chunk toUnderline = new Chunk(s1, font1) {
                        @Override
                        public String getContent() {
                            return super.getContent();
                        }

                        @Override
                        public Font getFont() {
                            return super.getFont();
                        }
                    };
                    toUnderline.setUnderline(color, underSnglWidth / 20, underMult, -1.75f, underMult, PdfContentByte.LINE_CAP_BUTT);
                    toReturn.add(toUnderline);
                    origText = origText.substring(index);
                }
            }
        }
        // Whatever follows the last space is the final word; the spaces before it are emitted
        // first.
        if (origText.length() > 0) {
            if (spaceBuffer.length() > 0) {
                String s = spaceBuffer;
                String s1 = spaceBuffer;
                Font font = chnk.getFont();
                toReturn.add(new Chunk(s1, font) {
                    @Override
                    public String getContent() {
                        return super.getContent();
                    }

                    @Override
                    public Font getFont() {
                        return super.getFont();
                    }
                });
            }
            String s = origText;
            Font font = chnk.getFont();
            Chunk toUnderline = new Chunk(s, font) {
                @Override
                public String getContent() {
                    return super.getContent();
                }

                @Override
                public Font getFont() {
                    return super.getFont();
                }
            };
            toUnderline.setUnderline(color, underSnglWidth / 20, underMult, -1.75f, underMult, PdfContentByte.LINE_CAP_BUTT);
            toReturn.add(toUnderline);
        }
        return toReturn;
    }

    protected int getRunDirection(ElementChar runProps)
    {
        if(!runProps.isLtr())
            return PdfWriter.RUN_DIRECTION_RTL;
        return PdfWriter.RUN_DIRECTION_LTR;
    }

    /**
     * Mode 1 is always left. In justified paragraphs, modes 2 and 4 justify every line including
     * the last, modes 3, 5 and 6 fall back to left, and any other mode uses plain justify. Unknown
     * alignment values default to left.
     */
    protected int getAlignment(ElementPara para, int mode) {
        if (mode == 1)
            return com.itextpdf.text.Element.ALIGN_LEFT;

        char algn = para.getParaProps().getAlignment().getValue();

        if (para.getParaProps().getAlignment().isStretching()) {
                switch (mode) {
                    case 2:
                    case 4:
                        return com.itextpdf.text.Element.ALIGN_JUSTIFIED_ALL;
                    case 3:
                    case 5:
                    case 6:
                        return com.itextpdf.text.Element.ALIGN_LEFT;
                    default:
                        return com.itextpdf.text.Element.ALIGN_JUSTIFIED;
                }
        }
        switch (algn) {
            case 'r':
                return com.itextpdf.text.Element.ALIGN_RIGHT;
            case 'c':
                return com.itextpdf.text.Element.ALIGN_CENTER;
            case 'l':
            default:
                return com.itextpdf.text.Element.ALIGN_LEFT;
        }
    }

    // mirror left and right alignment for right to left runs
    protected int adjustAlignment(int align, int runDirection) {
        // Left and right swap for right-to-left runs; center and justify are unchanged.
        if (runDirection != PdfWriter.RUN_DIRECTION_RTL)
            return align;
        switch (align) {
            case com.itextpdf.text.Element.ALIGN_LEFT:
                return com.itextpdf.text.Element.ALIGN_RIGHT;
            case com.itextpdf.text.Element.ALIGN_RIGHT:
                return com.itextpdf.text.Element.ALIGN_LEFT;
            default:
                return align;
        }
   }

    @Override
    public void drawMark(ElementMark elem, int xMark, int yMark, int tocOn, String[] tocText) {
        output.addMark(elem, xMark, yMark, tocOn, tocText);
    }

    @Override
    public void drawPicture(int height, RectangleInt crop, final ElementPict elem, int defaultDPI, ElementLink linkOn, int level, boolean inHeader, boolean inFooter)
            throws IOException, OutputLimitationException {
        // Imported PDF pages are drawn without tags, because they cannot carry alt text.
        if (taggedPdf && elem.getPdf() == null) { //we can't alt drawn PDFs
            if (inHeader || inFooter) {
                // An Artifact is opened only when no header or footer artifact is already open, so
                // nesting stays balanced.
                if (!inHeaderTagged && !inFooterTagged)
                    beginArtifactOfType(inHeader ? LayoutName.header : LayoutName.footer);
                output.drawPicture(elem, crop, defaultDPI, linkOn, level);

                if (!inHeaderTagged && !inFooterTagged)
                    endTaggedRegion();
            } else {
                // Throws before anything is drawn if a non-decorative image has no description.
                checkAlternativeText(elem);
                //Either way (shape or not), handle blocks the same
                endPictureTagging(elem);

                //Start an element for the image with the appropriate id set
                if (!elem.isDecorative()) {
                    // The Figure struct is started as marked content before drawing, so the
                    // image's content lands inside it. Its id links the struct to the drawn image.
                    AccessibleElementId pId = new AccessibleElementId();
                    PdfStructureElement structPict = new TaggedStructureElement(getParentStructure(), PdfName.FIGURE, pId);
                    beginStructElement(structPict);

                    Image i = output.drawPicture(elem, crop, defaultDPI, linkOn, level);
                    if (i != null) {
                        i.setId(pId);
                        structPict.put(PdfName.ALT, new PdfString(elem.getDescription()));
                        structPict.setAttribute(PdfName.BBOX, i.getAccessibleAttribute(PdfName.BBOX));
                        structPict.setAttribute(PdfName.HEIGHT, new PdfNumber(i.getHeight()));
                        structPict.setAttribute(PdfName.WIDTH, new PdfNumber(i.getWidth()));
                        structPict.setAttribute(PdfName.O, PdfName.LAYOUT);
                        structPict.setAttribute(LayoutName.placement, LayoutName.block);

                        // The struct is registered only when an image was actually drawn; the
                        // marked content is closed below in either case.
                        getStructureTree().saveStructElement(pId, structPict);
                    }
                } else {
                    //Tag it as a artifact as it is purely for decoration and therefore does not have any semantic content associated with it

                    beginMarkedTag(PdfName.ARTIFACT);
                    output.drawPicture(elem, crop, defaultDPI, linkOn, level);
                }
                endMarkedContent();
            }
        } else {
            output.drawPicture(elem, crop, defaultDPI, linkOn, level);
        }
    }

    /**
     * Perform housekeeping to end taggging of the previous block
     */
    private void endPictureTagging(ElementPict elem) {
        //Close off the content marker for headers and footers tagging
        if (inHeaderTagged || inFooterTagged) {        //End the last Artifact
            endTaggedRegion();
            if (inHeaderTagged)
                inHeaderTagged = false;
            if (inFooterTagged)
                inFooterTagged = false;
        }

        //End lists
        if (!listLevelStructs.isEmpty() && elem.getParentOfType(6) != null) {
            ElementPara para = (ElementPara) elem.getParentOfType(6);
            //Close bullet list
            if (!para.getParaProps().hasListIndex()) {
                endLists();
            }
        }
        if (!tableStack.empty() && elem.getParentOfType(15) == null) {
            popTables();
        }
    }

    /**
     * Each table level holds a cell, a row and a table, each with its own struct, so three structs
     * are popped per level. The stacks must stay in step for this to work.
     */
    private void popTables() {
        while (tableStack.size() > 0) {
            cellStack.pop();
            structStack.pop();
            rowStack.pop();
            structStack.pop();
            tableStack.pop();
            structStack.pop();
        }
    }

    /**
     * Ensure Alt description is set if the user always wants it set.
     */
    private void checkAlternativeText(ElementPict elem) throws OutputLimitationException {
        boolean isShape = elem instanceof ElementShape;
        if (isShape)
            shapeCount++;
        else
            imageCount++;

        //Enforce users needing to have Alternative text present in all images and shapes
        if (taggedPdf && !elem.isDecorative() && (elem.getDescription() == null || elem.getDescription().equals(""))) {
            int elementNum = isShape ? shapeCount : imageCount;
            String imageStr;
            switch (elementNum) {
                case 1:
                    imageStr = "1st";
                    break;
                case 2:
                    imageStr = "2nd";
                    break;
                case 3:
                    imageStr = "3rd";
                    break;
                // Any count above 3 just gets "th" appended to the number.
                default:
                    imageStr = elementNum + "th";
                    break;
            }
            if (isShape)
                imageStr = imageStr + " shape ";
            else
                imageStr = imageStr + " image ";

            throw new OutputLimitationException(10, "The " + imageStr + "in your document, " + elem.getName() + ", is missing Alternative Text." +
                    " Please add Alternative Text to the image and try again.");
        }
    }

    @Override
    public void drawShape(ElementShape shape, Theme theme, boolean inHeader, boolean inFooter) throws IOException, OutputLimitationException {
        if (!inHeader && !inFooter) {
            checkAlternativeText(shape);
            endPictureTagging(shape);
        }

        // Header and footer shapes get a temporary artifact only if one is not already open. Body
        // shapes are first checked for alt text and close earlier tagging.
        boolean handleHeaderFooter = (inHeader || inFooter) && !inHeaderTagged && !inFooterTagged;
        if (handleHeaderFooter)
            beginArtifactOfType(inHeader ? LayoutName.header : LayoutName.footer);
        output.drawShape(shape, theme);
        if (handleHeaderFooter)
            endTaggedRegion();
    }

    @Override
    public void drawPdf(ElementPdf elem, ElementSection sectOn, boolean insertNewPage, Runnable handleHeaderAndFooter) throws IOException, OutputLimitationException {
        output.importPdfPages(elem, sectOn, insertNewPage, handleHeaderAndFooter);
    }

    @Override
    public boolean hasContent() {
        return true;
    }

    @Override
    public void drawText(RectangleInt extent, ElementParaProps paraProps, ElementChar charProps, String name, String text, boolean multiLine, boolean enabled) throws IOException, OutputLimitationException {
        float llx = extent.x / 20f;
        // Form field y is flipped against the page height from getCurrentY; lly is the bottom edge
        // in points.
        float lly = (getCurrentY() - (extent.y + extent.height)) / 20f;  //we use 0 for the bottom.
        float urx = (extent.x + extent.width) / 20f;
        float ury = (getCurrentY() - (extent.y)) / 20f;

        output.addTextField(llx, lly, urx, ury, paraProps, charProps, name, text, multiLine, enabled);
    }

    @Override
    public void drawField(RectangleInt extent, String name, int indexSelected, String[] choices, boolean enabled, ElementChar formatting) throws IOException, OutputLimitationException {
        float llx = extent.x / 20f;
        float lly = (getCurrentY() - (extent.y + extent.height)) / 20f;  //we use 0 for the bottom.
        float urx = (extent.x + extent.width) / 20f;
        float ury = (getCurrentY() - (extent.y)) / 20f;

        output.addComboField(llx, lly, urx, ury, name, indexSelected, choices, enabled, formatting);
    }

    @Override
    public void drawCheckBox(RectangleInt extent, IElementFormCheckBox form) throws IOException, OutputLimitationException {
        float llx = extent.x / 20f;
        float lly = (getCurrentY() - (extent.y + extent.height)) / 20f;  //we use 0 for the bottom.
        float urx = (extent.x + extent.width) / 20f;
        float ury = (getCurrentY() - (extent.y)) / 20f;

        output.addCheckBox(llx, lly, urx, ury, form);
    }

    @Override
    public void drawTextElement(RectangleInt extent, ElementText text) throws IOException, OutputLimitationException {
        float llx = extent.x / 20f;
        float lly = (getCurrentY() - (extent.y + extent.height)) / 20f;  //we use 0 for the bottom.
        float urx = (extent.x + extent.width) / 20f;
        float ury = (getCurrentY() - (extent.y)) / 20f;

        output.addTextCheckBox(llx, lly, urx, ury, text);
    }

    @Override
    public void flush() {
        output.closeDocument();
    }

    @Override
    public void onClose() throws IOException {
        PdfDocumentImpl doc = output.documentWriter.getPdfDocument();
        ArrayList<PdfAnnotation> annos = doc.getAnnotations();
        for (PdfAnnotation anno : annos) {
            // The link annotation's Contents is set to its URI or GoTo destination text, giving
            // each link a text description. Only URI and GoTo actions are handled.
            if (anno.get(PdfName.SUBTYPE) == PdfName.LINK) {
                PdfDictionary action = (PdfDictionary)anno.get(PdfName.A);
                PdfName sAttribute = (PdfName)action.get(PdfName.S);
                if(sAttribute == PdfName.URI)
                {
                    PdfString uri = (PdfString)action.get(PdfName.URI);
                    anno.put(PdfName.CONTENTS, new PdfString(uri.toString()));
                } else if(sAttribute == PdfName.GOTO) {
                    PdfString goToDest = ((PdfString)action.get(PdfName.D));
                    anno.put(PdfName.CONTENTS, new PdfString(goToDest.toString()));
                }
            }
        }
    }

    @Override
    public void finishEmptyPage() throws IOException, OutputLimitationException {
        output.writeInvisibleText();
    }

    @Override
    public void reset()
    {
        output.newPage();
    }

    @Override
    public void startSection(int defaultDPI, ElementSection sectOn) throws IOException {
        output.addBackgroundImage(defaultDPI, sectOn);
    }

    @Override
    public int measureText(ElementChar bulletChar, String text) throws IOException, OutputLimitationException {
        return output.getTextWidth(bulletChar, text);
    }

    @Override
    public void moveTo(float x, float y) {
        output.lineTo(x, y);
    }

    @Override
    public void closePath() {
        output.stroke();
    }

    @Override
    public void lineTo(float x, float y) {
        output.moveTo(x, y);
    }

    @Override
    public void stroke() {
        output.closePath();
    }

    @Override
    public void fill() {
        output.fillStroke();
    }

    @Override
    public void setLineWidth(float width) {
        output.setLineWidth(width);
    }

    @Override
    public void setColor(int red, int green, int blue) {
        output.setStrokeColor(red, green, blue);
    }

    @Override
    public void restore() {
        try {
            output.flushOutput();
        } catch (IOException e) {
            log.warn("writeContentToStream()", e);
        }
    }

    @Override
    public void setRgb(float unitsOn, float unitsOff, float phase) {
        output.setLineDash(unitsOn, unitsOff, phase);
    }

    @Override
    public void save() {
        output.clearLineDash();
    }

    @Override
    public void setFillColor(int red, int green, int blue) {
        output.setFillColor(red, green, blue);
    }

    @Override
    public void drawRectangle(float x, float y, float w, float h) {
        output.drawRectangle(x, y, w, h);
    }

    @Override
    public void drawRoundRect(float x, float y, float w, float h, int red, int green, int blue) {
        output.fillRectangle(x, y, w, h, red, green, blue);
    }

    //BEGIN PDF TAGGING CODE
    /**
     * Forgets the last paragraph and closes any open header/footer artifact.
     */
    @Override
    public void onStart()
    {
        // Forgets the last paragraph, so openStructure opens a new P, and closes any artifact
        // still open for a header or footer.
        boolean paraWasNull = lastPara == null;
        lastPara = null;

        // Close the Artifact content if previous to this segment
        if(inHeaderTagged || inFooterTagged)
        {
            endMarkedContent();
            output.directContent.setSuppressTagging(false);
        }
    }

    /**
     * Gets the parent structure in the tree
     * @return
     */
    public PdfStructureElement getParentStructure() {
        if (!structStack.empty()) {
            return structStack.peek();
        }
        return getRootStructure();
    }

    /**
     * Gets the root struct element
     * @return
     */
    public PdfStructureElement getRootStructure()
    {
        return output.documentWriter.getPdfDocument().getStructElement(output.documentWriter.getPdfDocument().getId());
    }

    public PdfDocumentImpl getStructureTree() {
        return output.documentWriter.getPdfDocument();
    }

    /**
     * Iterates through the list of chunks in the phrase and tags each chunk, as a link if it is part of a link.
     * @param p
     */
    public void tagPhrase(Phrase p, boolean isBulletPoint){
        tagPhraseLinks(p, isBulletPoint, phraseLinks);
    }
    public void tagPhraseLinks(Phrase p, boolean isBulletPoint, ArrayList<Integer> phraseLinks) {
        // Header and footer text sits inside an Artifact and gets no structure elements.
        if (!taggedPdf || inHeaderTagged || inFooterTagged) {
            return;
        }

        for (int i = 0; i < p.size(); i++) {
            com.itextpdf.text.Element e = p.get(i);
            if(e instanceof Chunk)
            {
                // Chunks whose index is in the link list become Link elements, and all others
                // become NonStruct. They hang under the bullet label for pending bullets and under
                // the current P otherwise.
                PdfName elType = PdfName.NONSTRUCT;
                if (phraseLinks.contains(i)) {
                    elType = PdfName.LINK;
                }
                PdfStructureElement structToUse = isBulletPoint ? bulletStruct : paragraphStruct;
                // The chunk's own id ties the new struct to the marked content that iText writes
                // for that chunk.
                PdfStructureElement chunkStructure = new TaggedStructureElement(structToUse, elType, ((Chunk)e).getId());
                getStructureTree().saveStructElement(((Chunk)e).getId(), chunkStructure);
            }
        }
    }

    /**
     * Takes chunks of links that are broken up and turns them into a single chunk.
     * @param p
     */
    private Phrase mergeLinkChunks(Phrase p)
    {
        Phrase toReturn = new Phrase();
        Chunk currentChunk = null;
        // The index of the current link in the Phrase
        int startLink = -1;

        for(int i = 0; i < p.size(); i++)
        {
            com.itextpdf.text.Element e = p.get(i);
            // Only process link chunks - we'll just add non-link chunks as is
            if(e instanceof Chunk && phraseLinks.contains(i))
            {
                // The current chunk is the current link element.
                if(currentChunk == null)
                {
                    //Set up a virtual chunk that will join the link portions
                    startLink = toReturn.size();
                    currentChunk = (Chunk)e;
                }
                // Append this link chunk to the current merged link chunk
                else
                {
                    // Later pieces are appended as text into the first chunk, so the merged chunk
                    // keeps the first piece's font and attributes.
                    currentChunk.append(String.valueOf((Chunk)e));
                }

                //Remove the index of this chunk so we don't tag it again.
                phraseLinks.remove(phraseLinks.indexOf(i));

                // A link end recorded right after this chunk closes the merged chunk, so two
                // separate links next to each other stay separate.
                if(linkEndIndexes.contains(i + 1))
                {
                    addLinkChunk(toReturn, currentChunk, startLink);
                    currentChunk = null;
                }
            }
            else
            {
                //If we have been working on a merged chunk, we'll add it to our new phrase

                if(currentChunk != null)
                {
                    addLinkChunk(toReturn, currentChunk, startLink);

                    currentChunk = null;
                }
                //Add non-link chunks and other elements
                toReturn.add(e);
            }
        }

        if(currentChunk != null)
        {
            addLinkChunk(toReturn, currentChunk, startLink);
            currentChunk = null;
        }
        return toReturn;
    }

    private void addLinkChunk(Phrase toReturn, Chunk currentChunk, int index)
    {
        toReturn.add(currentChunk);
        // The merged chunk's position in the new phrase is recorded as a link index.
        phraseLinks.add(index);
    }

    /**
     * Help method to add a phrase to the ones that need to be tagged.
     * While in a link, the index of each added chunk is recorded as a link chunk.
     * @param phraseBase the parent phrase that will have these added.
     * @param phraseToAdd the phrase to add to the end of the base phrase
     * @param isBulletText is it bullet text?
     */
    private void addPhraseChunks(Phrase phraseBase, Phrase phraseToAdd, boolean isBulletText)
    {
        Iterator phraseIt = phraseToAdd.iterator();
        while (phraseIt.hasNext()) {
            if (currentLink != null) {
                phraseLinks.add(phraseBase.size());
            }
            phraseBase.add((com.itextpdf.text.Element) phraseIt.next());
        }
    }

    @Override
    public boolean isEmpty(){
        return taggedPdf;
    }

    /**
     * A bullet-label column already laid out, waiting to be written and tagged after its list body
     * text.
     */
    class PendingPDFItem{
        public Phrase phrase;
        public ColumnText columnText;
        public ArrayList<Integer> links;

        public PendingPDFItem(Phrase phrase, ColumnText textToWrite, ArrayList<Integer> links)
        {
            this.phrase = phrase;
            this.columnText = textToWrite;
            this.links = links;
        }
    }

    /**
     * Opens and/or pushes the appropriate structures as the content starts.
     * @param paraOn
     * @param cellOn
     * @param rowOn
     * @param tableOn
     */
    private void openStructure(ElementPara paraOn, ElementCell cellOn, ElementRow rowOn, ElementTable tableOn) {
        //Close the current cell, row and table if they had been previously opened
        // If there are currently items on the tableStack and the tableOn is an inner table then we don't need to do this
        boolean innerTable = false;
        // The current table is nested when its parent cell is the open table; the enclosing cell,
        // row and table stay open in that case.
        if(!tableStack.empty() && tableOn != null && tableOn.getParentOfType(15) == tableStack.peek())
            innerTable = true;

        if(!innerTable) {
            if(!cellStack.empty() && cellStack.peek() != cellOn) {
                // Previous cell
                cellStack.pop();
                structStack.pop();
            }
            if(!rowStack.empty() && rowStack.peek() != rowOn){
                // Previous row
                rowStack.pop();
                structStack.pop();
            }

            if(!tableStack.empty() && tableStack.peek() != tableOn){
                // Previous table
                tableStack.pop();
                structStack.pop();
            }
        }

        boolean newRow = false;
        boolean newCell = false;

        if(innerTable) {
            if (!cellStack.empty()) {
                // This will happen when we have closed one inner table and are out but are still in the parent cell
                if (tableOn != null && tableOn.getParentOfType(2) != cellStack.peek()) {
                    cellStack.pop();
                    structStack.pop();
                    newCell = true;
                }
            }
            if(!rowStack.empty()){
                if(tableOn != null && tableOn.getParentOfType(16) != rowStack.peek()) {
                    rowStack.pop();
                    structStack.pop();
                    newRow = true;
                }
            }
            if(newRow){
                // Open a new row tag for the row of the parent cell.
                AccessibleElementId pId = new AccessibleElementId();
                PdfStructureElement structRow = new TaggedStructureElement(getParentStructure(), PdfName.TR, pId);
                getStructureTree().saveStructElement(pId, structRow);
                structStack.push(structRow);
                rowStack.push((ElementRow)tableOn.getParentOfType(16));
            }
            if(newCell){
                AccessibleElementId pId = new AccessibleElementId();
                PdfStructureElement structCell = new TaggedStructureElement(getParentStructure(), PdfName.TD, pId);
                getStructureTree().saveStructElement(pId, structCell);
                structStack.push(structCell);
                cellStack.push((ElementCell)tableOn.getParentOfType(2));
            }
        }

        // Table
        if(tableOn != null && (tableStack.empty() || tableStack.peek() != tableOn)){
            // Any open lists end before a table, row or cell starts, so list structs never span
            // table structs.
            endLists();
            AccessibleElementId pId = new AccessibleElementId();
            PdfStructureElement structTable = new TaggedStructureElement(getParentStructure(), PdfName.TABLE, pId);
            getStructureTree().saveStructElement(pId, structTable);
            structStack.push(structTable);
            tableStack.push(tableOn);
        }

        // Row
        if(rowOn != null && (rowStack.empty() || rowStack.peek() != rowOn)){
            endLists();
            AccessibleElementId pId = new AccessibleElementId();
            PdfStructureElement structRow = null;
            structRow = new TaggedStructureElement(getParentStructure(), PdfName.TR, pId);
            getStructureTree().saveStructElement(pId, structRow);
            structStack.push(structRow);
            rowStack.push(rowOn);
        }

        // Cell
        if(cellOn != null && (cellStack.empty() || cellStack.peek() != cellOn)){
            endLists();
            // If the cell is a vertically merged child cell, we don't put new structures here
            if(!cellOn.hasVertMergeParent()) {
                AccessibleElementId pId = new AccessibleElementId();
                PdfStructureElement structCell;
                // Cells in header rows become TH with column scope.
                if (rowOn != null && rowOn.getRowProps().getHeaderRow() != null && rowOn.getRowProps().getHeaderRow().equals(true)) {
                    structCell = new TaggedStructureElement(getParentStructure(), PdfName.TH, pId);
                    structCell.setAttribute(PdfName.SCOPE, PdfName.COLUMN);
                } else
                    structCell = new TaggedStructureElement(getParentStructure(), PdfName.TD, pId);
                structCell.setAttribute(PdfName.O, PdfName.TABLE);
                if (cellOn.isHorizMerged())
                    structCell.setAttribute(PdfName.COLSPAN, new PdfNumber(cellOn.getColSpan()));
                if (cellOn.getVertMergeSpan() > 1)
                    structCell.setAttribute(PdfName.ROWSPAN, new PdfNumber(cellOn.getVertMergeSpan()));
                getStructureTree().saveStructElement(pId, structCell);
                structStack.push(structCell);
                cellStack.push(cellOn);
            }
        }

        // Paragraph
        // Only tag the paragraphs we end up writing to - do not duplicate the P tags.
        if(taggedPdf && (lastPara == null || lastPara != paraOn) && !paraOn.isHidden()) {
            if(paraOn.getParaProps().hasListIndex()){
                beginListItem(paraOn);
            } else if(lastPara != null && lastPara.getParaProps().hasListIndex())
                endLists(); // We're leaving a list, so close our list tags.
            // onStart clears lastPara, so it is set again right after the new P is created.
            onStart();
            AccessibleElementId pId = new AccessibleElementId();
            // A paragraph in a heading style ("heading 1" to "heading 6") is tagged H1 to H6.
            ParaStyle paraStyle = output.document.getHeader().getStyleByName(paraOn.getParaProps().getStyle());
            int headingLevel = paraStyle == null ? -1 : paraStyle.getHeadingLevel();
            PdfName structName = headingLevel >= 1 && headingLevel <= 6 ? new PdfName("H" + headingLevel) : PdfName.P;
            PdfStructureElement structP = new TaggedStructureElement(getParentStructure(), structName, pId);
            getStructureTree().saveStructElement(pId, structP);
            // Set the current paragraph struct so we know the parent of links in a bullet list
            paragraphStruct = structP;
            lastPara = paraOn;
        } else {
            // A continuation line of a list-item paragraph is written straight away instead of
            // being deferred as a bullet.
            if(lastPara != null && lastPara.getParaProps().hasListIndex())
                forceText = true;
        }
    }

    /**
     * Suppresses tagging and begins an artifact marked content block.
     */
    @Override
    public void beginArtifact() {
        output.directContent.setSuppressTagging(true);
        beginMarkedTag(LayoutName.ARTIFACT);
    }

    /**
     * Ends the last marked content sequence and turns tagging back on unless we are in a header or footer.
     */
    @Override
    public void endMarkedSequence() {
        endMarkedContent();
        if(!inFooterTagged && !inHeaderTagged)
            output.directContent.setSuppressTagging(false);
    }

    /// <summary>
    /// Begins a structure element
    /// </summary>
    /// <param name="elem">The struct Element</param>
    private void beginStructElement(PdfStructureElement elem)
    {
        output.directContent.beginMarkedContentSequence(elem);
        markedContentStack.push(elem.getStructureType());
    }

    /// <summary>
    /// Begins a marked content block with a PDF tag
    /// </summary>
    /// <param name="tag">The tag type</param>
    private void beginMarkedTag(PdfName tag)
    {
        output.directContent.beginMarkedContentSequence(tag);
        markedContentStack.push(tag);
    }

    /**
     *  Begins a marked content block of type tag with properties accessibleProps
     * @param tag The tag type to use
     * @param accessibleProps Dictionary containing the properties for this marked content section
     * @param inline Set to true if this is an inline marked content sequence
     */
    private void beginMarkedSequence(PdfName tag, PdfDictionary accessibleProps, boolean inline)
    {
        // Opening a sequence first closes an open Artifact, so header or footer artifacts never
        // wrap body content.
        if(isInArtifact())
            endMarkedContent();
        
        output.directContent.beginMarkedContentSequence(tag, accessibleProps, inline);
        markedContentStack.push(tag);
    }

    // Ends the last marked content sequence, if any is open
    private void endMarkedContent()
    {
        // Does nothing on an empty stack, so extra end calls cannot unbalance the content stream.
        if (markedContentStack.isEmpty())
            return;
        output.directContent.endMarkedContentSequence();
        markedContentStack.pop();
    }

    /**
     * Check if we are currently in an artifact
     * @return true if we're currently in an artifact.
     */
    private boolean isInArtifact(){
        return markedContentStack.contains(PdfName.ARTIFACT);
    }
    //END PDF TAGGING CODE

}
