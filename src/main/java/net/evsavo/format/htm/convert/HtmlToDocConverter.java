package net.evsavo.format.htm.convert;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IPropParent;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.NumberingFormat;
import net.evsavo.env.DebugException2;
import net.evsavo.env.LocaleSymbols;
import net.evsavo.env.Log;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.StringUtils;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Converts a series of HTML tags into a Document.
 */
class HtmlToDocConverter
{
    /**
     * Shared logger for unsupported sizes, unknown border styles, image problems, invalid font
     * sizes and, with the debug property on, tags that are not processed.
     */
    private static final Log LOG = Log.getLogger(HtmlToDocConverter.class);

    /**
     * Font size in half points used when a font-size value can't be read.
     */
    private static final int DEFAULT_FONT_HALF_POINTS = 12 * 2;

    /**
     * Base for modifiers applied when a tag opens. Its applyTag does nothing, so an open handler's
     * effect is only the change it makes after calling it; the char for the later restore is saved
     * by applyCharAlteration, not here.
     */
    private abstract class OpenHandler implements CharModifier
    {
        public void applyTag(final ElementChar theChar, final String tagName)
        {
        }
    }

    /**
     * Base for modifiers applied when a tag closes. Subclasses call applyTag first and then clear
     * their own property, so the clear always wins over whatever formatting applyTag copied in.
     */
    private abstract class CloseHandler implements CharModifier
    {
        /**
         * Restores the char saved for the tag when it was opened. If none was saved and the cursor is at the top
         * level, the char is taken from the master body.
         */
        public void applyTag(final ElementChar theChar, final String tagName)
        {
            // The char saved when this tag opened takes priority. Falling back to the master body
            // applies only at depth 0, and a tag with neither leaves theChar unchanged.
            ElementChar preFormatTagChar = null;
            // The cursor keeps saved chars separately for each tag name, so the lookup only sees
            // chars saved under this name.
            if (!cursor.isCharStackEmpty(tagName))
                preFormatTagChar = cursor.popChar(tagName);
            else if (cursor.depth() == 0)
                preFormatTagChar = masterBody.findCreatedElement(tagName);
            // The saved char's formatting is copied into theChar, replacing what the open tag had
            // changed on it.
            if (preFormatTagChar != null)
                theChar.copyFrom(preFormatTagChar);
        }
    }

    /**
     * Used for span, div and a tags with CSS. It makes no change of its own, so the char's look
     * comes from the inherited style and the tag's CSS that applyCharAlteration applies around it.
     */
    private class GenericOpenHandler extends OpenHandler
    {
        private final HtmlTag tag;

        public GenericOpenHandler(final HtmlTag tag)
        {
            this.tag = tag;
        }

        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, tag.getName());
        }
    }

    /**
     * Only does the base restore for the tag's own name; closeStyles, closeDiv and closeAnchor use
     * it for tags with no fixed property to clear.
     */
    private class GenericCloseHandler extends CloseHandler
    {
        private final HtmlTag tag;

        public GenericCloseHandler(final HtmlTag tag)
        {
            this.tag = tag;
        }

        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, tag.getName());
        }
    }

    /**
     * Turns bold on for both b and strong. The name passed to applyTag has no effect, because the
     * open base method is empty.
     */
    private class BoldOpenHandler extends OpenHandler
    {
        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "b");
            theChar.setBold(ToggleProp.ON);
        }
    }

    /**
     * Gives the char a new Background built from the span's background; a null background leaves
     * the char's own background unchanged.
     */
    private class BackgroundOpenHandler extends OpenHandler
    {
        private final HtmlTag tag;
        private final Background background;

        public BackgroundOpenHandler(final HtmlTag tag, final Background bgcolor)
        {
            this.tag = tag;
            this.background = bgcolor;
        }

        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, tag.getName());
            if (background != null)
                theChar.setBackground(new Background(background));
        }
    }

    /**
     * Looks up the char stack under "b" and then forces bold off. closeStrong uses it too, so a
     * strong close looks under "b" rather than under "strong".
     */
    private class BoldCloseHandler extends CloseHandler
    {
        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "b");
            theChar.setBold(ToggleProp.OFF);
        }
    }

    /**
     * Reads the font tag's color, size and face attributes in that order. An attribute that is
     * absent or unreadable leaves the char's property as it was.
     */
    private class FontOpenHandler extends OpenHandler
    {
        private final HtmlTag tag;

        public FontOpenHandler(final HtmlTag tag)
        {
            this.tag = tag;
        }

        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "font");
            // Colors are tried as names first and then in numeric form; a value neither lookup
            // understands sets no color.
            HtmlTagAttribute tagAttr = tag.findAttribute("color", false);
            if (tagAttr != null)
            {
                Color color = ColorParser.findNamedColor(tagAttr.getValue());
                if (color == null)
                    color = ColorParser.parseColor(tagAttr.getValue());
                if (color != null)
                    theChar.setForeColor(new ColorProperty(new RgbColor(color)));
            }
            tagAttr = tag.findAttribute("size", false);
            if (tagAttr != null)
            {
                // Backslashes are removed from the size attribute in place before parsing, so the
                // tag keeps the cleaned value.
                if (tagAttr.getValue().contains("\\"))
                    tagAttr.setValue(tagAttr.getValue().replace("\\", ""));
                applySize(theChar, tagAttr.getValue());
            }
            tagAttr = tag.findAttribute("face", false);
            if (tagAttr != null)
            {
                String value = tagAttr.getValue();
                applyFontFace(theChar, value);
            }
        }

        /**
         * Sets the font size from an HTML font size (1 to 7), or from a CSS length if it is not a plain number.
         */
        private void applySize(final ElementChar formatting, final String fontSize)
        {
            // For example "5" gives index 4 and 36 half points, which is 18 pt. "12pt" is not an
            // int, so the catch reads it as 12 points and stores 24. "0" or "9" log an error and
            // fall back to size 3, giving 24.
            try
            {
                int size = Integer.parseInt(fontSize);
                if (size < 1 || size > 7)
                {
                    LOG.error(String.format("Invalid font size value: %d.  Valid values are in a range 1 to 7.  Using default (3).", size));
                    size = 3;
                }
                // HTML sizes 1 to 7 map to these half-point sizes, so size 3 gives 24, which is 12
                // pt.
                final int htmlFontSizeToDoublePointsMap[] = {15, 18, 24, 27, 36, 48, 72};
                formatting.setFontSize(htmlFontSizeToDoublePointsMap[size - 1]);
            }
            catch (final NumberFormatException ex)
            {
                // not a plain number, read it as a length in points
                formatting.setFontSize((int) (2 * parseSize(fontSize, UNIT_POINTS)));
            }
        }
    }

    /**
     * Only restores the char saved under "font"; color, size and face need no separate reset
     * because the restored char replaces them all.
     */
    private class FontCloseHandler extends CloseHandler
    {
        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "font");
        }
    }

    private class HeadingOpenHandler extends OpenHandler
    {
        private final HtmlTag tag;

        public HeadingOpenHandler(final HtmlTag tag)
        {
            this.tag = tag;
        }

        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, tag.getName());
            final int level = tag.getLevel();
            theChar.setStyle("Heading " + Integer.toString(level));
        }
    }

    /**
     * Restores the char saved under the heading's own name, h1 to h6, so each level keeps its own
     * saved entries.
     */
    private class HeadingCloseHandler extends CloseHandler
    {
        private final HtmlTag tag;

        public HeadingCloseHandler(final HtmlTag tag)
        {
            this.tag = tag;
        }

        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, tag.getName());
        }
    }

    /**
     * Turns italic on for both i and em; each pushes its inherited entry under its own name in the
     * open method.
     */
    private class ItalicOpenHandler extends OpenHandler
    {
        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "i");
            theChar.setItalic(ToggleProp.ON);
        }
    }

    /**
     * Looks up the char stack under "i" and then forces italic off; closeEmphasis uses it too, so
     * em's close also looks under "i".
     */
    private class ItalicCloseHandler extends CloseHandler
    {
        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "i");
            theChar.setItalic(ToggleProp.OFF);
        }
    }

    /**
     * Used for del, s and strike. Strike-through is set as 1 here and cleared as 0 by the close
     * handler.
     */
    private class StrikeOpenHandler extends OpenHandler
    {
        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "strike");
            theChar.setStrikeThrough(1);
        }
    }

    private class StrikeCloseHandler extends CloseHandler
    {
        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "strike");
            theChar.setStrikeThrough(0);
        }
    }

    /**
     * Vertical alignment code 2 is used for subscript, as SupOpenHandler uses 1; both close
     * handlers set 0.
     */
    private class SubOpenHandler extends OpenHandler
    {
        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "sub");
            theChar.setVertAlign(2);
        }
    }

    private class SubCloseHandler extends CloseHandler
    {
        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "sub");
            theChar.setVertAlign(0);
        }
    }

    private class SupOpenHandler extends OpenHandler
    {
        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "sup");
            theChar.setVertAlign(1);
        }
    }

    private class SupCloseHandler extends CloseHandler
    {
        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "sup");
            theChar.setVertAlign(0);
        }
    }

    /**
     * Underline code 12 is the same value set for CSS text-decoration underline and used in link
     * chars.
     */
    private class UnderlineOpenHandler extends OpenHandler
    {
        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "u");
            theChar.setUnderline(new UnderlineProperty(12));
        }
    }

    /**
     * The underline is set to code 0 only when the char has an underline property at all, so a
     * char that never had one keeps none.
     */
    private class UnderlineCloseHandler extends CloseHandler
    {
        @Override
        public void apply(final ElementChar theChar)
        {
            super.applyTag(theChar, "u");
            if (theChar.getUnderline() != null)
                theChar.setUnderline(new UnderlineProperty(0));
        }
    }

    /**
     * One formatting change that applyCharAlteration applies to a char between copying the
     * inherited style and adding the char to the body.
     */
    private interface CharModifier
    {
        void apply(final ElementChar theChar);
    }

    /**
     * The cursor is created by initHeader, which only the constructor calls, so callers always see
     * the builder over this converter's document body.
     */
    public HtmlDocBodyBuilder getCursor()
    {
        return cursor;
    }

    /**
     * Read only by initDocument, for the word.version value that picks the default font size. A
     * replacement set after the first ensureInitialized has no effect.
     */
    private ReportProperties reportProperties;
    /**
     * One shared instance of each handler that keeps no tag; the font, heading, generic and
     * background handlers hold their tag and are made per call.
     */
    private final BoldOpenHandler boldOpenHandler;
    private final BoldCloseHandler boldCloseHandler;
    private final FontCloseHandler fontCloseHandler;
    private final ItalicOpenHandler italicOpenHandler;
    private final ItalicCloseHandler italicCloseHandler;
    private final StrikeOpenHandler strikeOpenHandler;
    private final StrikeCloseHandler strikeCloseHandler;
    private final SubOpenHandler subOpenHandler;
    private final SubCloseHandler subCloseHandler;
    private final SupOpenHandler supOpenHandler;
    private final SupCloseHandler supCloseHandler;
    private final UnderlineOpenHandler underlineOpenHandler;
    private final UnderlineCloseHandler underlineCloseHandler;
    /**
     * An anchor that sets any of these attribute names gets no blue underlined link char, see
     * allowsHyperlink.
     */
    private final ArrayList<String> linkExcludedAttributes = new ArrayList<>(Arrays.asList("color", "font-weight", "text-decoration"));
    /**
     * Finder over the master body. It supplies the last link at construction and, at depth 0, the
     * char for a tag name when the cursor saved none.
     */
    private final ElementFinder masterBody;
    private Document document;
    /**
     * Appends elements to the document body and reports the current paragraph, char, table, row
     * and cell. It also holds the chars saved per tag name for the close handlers.
     */
    private HtmlDocBodyBuilder cursor;
    /**
     * Set once initDocument has run, so the header is completed and the styles defined only once
     * however many handlers call ensureInitialized.
     */
    private boolean finished;
    /**
     * The link that is open, or null; closeAnchor adds a link end only while it is set, then
     * clears it.
     */
    private ElementLink currentLink;
    /**
     * True between the head open and close tags; addText is skipped while it is set, so title and
     * other head text never reach the body.
     */
    private boolean inHead;
    /**
     * Set when a master body is given; ensurePara then copies the master paragraph with copy(0, 0)
     * for content directly inside table tags.
     */
    private boolean hasMasterDoc;
    /**
     * When true, defineHeadingStyle adds heading styles even if styles with the same ids already
     * exist.
     */
    private boolean useChildStyles;
    /**
     * The master paragraph and its last char. New paragraphs and chars copy them when they are
     * set, instead of being built fresh.
     */
    private ElementPara masterPara;
    private ElementChar masterChar;
    /**
     * Every list level created gets the next id from here, so ids are unique within this
     * converter.
     */
    private int nextListNumId = 58320;

    /**
     * Pairs a tag name with the styled char that tag contributes. pushInlineChar matches entries
     * by name to pop them when the tag closes.
     */
    private static class StackEntry
    {
        private final String tagName;
        private final StyledChar charOn;

        public StackEntry(final String tagName, final StyledChar charOn)
        {
            this.tagName = tagName;
            this.charOn = charOn;
        }
    }

    /**
     * Styled chars in tag order. The top is copied into new chars by applyTagChar and is the base
     * char in applyCharAlteration, so inner tags start from the outer tags' formatting.
     */
    private final Stack<StackEntry> inheritedStack;
    /**
     * Set by handleDiv and closeDiv and cleared by addText, so back-to-back divs with no text
     * between them add only one line break.
     */
    private boolean pendingLineBreak = false;


    /**
     * masterDoc may be null, and then new paragraphs and chars are built fresh. masterPara must be
     * set before initHeader runs, because initHeader renumbers the master paragraph's list into
     * the new header.
     */
    public HtmlToDocConverter(final DocHeader masterHeader, final DocBody masterDoc, final boolean useChildStyles)
    {
        this.reportProperties = new ReportProperties();
        this.masterBody = new ElementFinder(masterDoc);
        // Whatever link the finder returns becomes current, so the next closeAnchor adds its end.
        currentLink = masterBody.findLastLink();
        this.useChildStyles = useChildStyles;

        masterChar = null;
        masterPara = null;
        if (masterDoc != null)
        {
            masterPara = HtmlDocBodyBuilder.asPara(masterDoc);
            masterChar = HtmlDocBodyBuilder.lastChar(masterPara);
            this.hasMasterDoc = true;
        }
        else
            this.hasMasterDoc = false;
        // initHeader creates the Document and the cursor; none of the handler fields below depend
        // on them.
        initHeader(masterHeader);
        boldOpenHandler = new BoldOpenHandler();
        boldCloseHandler = new BoldCloseHandler();
        fontCloseHandler = new FontCloseHandler();
        italicOpenHandler = new ItalicOpenHandler();
        italicCloseHandler = new ItalicCloseHandler();
        strikeOpenHandler = new StrikeOpenHandler();
        strikeCloseHandler = new StrikeCloseHandler();
        subOpenHandler = new SubOpenHandler();
        subCloseHandler = new SubCloseHandler();
        supOpenHandler = new SupOpenHandler();
        supCloseHandler = new SupCloseHandler();
        underlineOpenHandler = new UnderlineOpenHandler();
        underlineCloseHandler = new UnderlineCloseHandler();
        // The inherited-style stack starts empty, so the first chars take only their own tag's
        // CSS.
        inheritedStack = new Stack<>();
    }

    /**
     * Clears the document and the cursor but leaves finished, inheritedStack, currentLink and
     * pendingLineBreak as they were.
     */
    public void reset()
    {
        document.reset();
        cursor.reset();
    }

    public void setReportProperties(final ReportProperties properties)
    {
        this.reportProperties = properties;
    }

    public Document getDocument()
    {
        return this.document;
    }

    public boolean isFinished()
    {
        return this.finished;
    }

    /**
     * Most handlers call this first. Only the first call does work: it completes the header and
     * defines the styles.
     */
    public void ensureInitialized()
    {
        if (!isFinished())
            initDocument();
    }

    /**
     * Dispatches one parsed tag to its open or close method. body, br, img and text ignore their
     * close form, html acts only on close, and head only toggles inHead.
     */
    public void handleTag(final HtmlTag elem, final boolean closeTag)
    {
        switch (elem.getName())
        {
            case "a":
                if (!closeTag)
                    openAnchor(elem);
                else
                    closeAnchor(elem);
                break;
            case "body":
                if (!closeTag)
                    handleBody(elem);
                break;
            case "b":
                if (!closeTag)
                    openBold(elem);
                else
                    closeBold(elem);
                break;
            case "div":
                if (!closeTag)
                    handleDiv(elem);
                else
                    closeDiv(elem);
                break;
            case "em":
                if (!closeTag)
                    openEmphasis(elem);
                else
                    closeEmphasis(elem);
                break;
            case "font":
                if (!closeTag)
                    openFont(elem);
                else
                    closeFont(elem);
                break;
            case "h1":
            case "h2":
            case "h3":
            case "h4":
            case "h5":
            case "h6":
                // All six heading levels share the same handlers; the tag's level picks the style
                // later.
                if (!closeTag)
                    openHeading(elem);
                else
                    closeHeading(elem);
                break;
            case "head":
                inHead = !closeTag;
                break;
            case "html":
                if (closeTag)
                    closeHtml(elem);
                break;
            case "i":
                if (!closeTag)
                    openItalic(elem);
                else
                    closeItalic(elem);
                break;
            case "li":
                if (!closeTag)
                    openListItem(elem);
                else
                    closeListItem(elem);
                break;
            case "ol":
                if (!closeTag)
                    openOrderedList(elem);
                else
                    closeOrderedList(elem);
                break;
            case "p":
            case "pre":
                // pre is handled exactly as p, and its text is still collapsed by addText.
                if (!closeTag)
                    openParagraph(elem);
                else
                    closeParagraph(elem);
                break;
            case "span":
                if (!closeTag)
                    openSpan(elem);
                else
                    closeSpan(elem);
                break;
            case "del":
            case "s":
            case "strike":
                if (!closeTag)
                    openStrike(elem);
                else
                    closeStrike(elem);
                break;
            case "strong":
                if (!closeTag)
                    openStrong(elem);
                else
                    closeStrong(elem);
                break;
            case "sub":
                if (!closeTag)
                    openSub(elem);
                else
                    closeSub(elem);
                break;
            case "sup":
                if (!closeTag)
                    openSup(elem);
                else
                    closeSup(elem);
                break;
            case "table":
                if (!closeTag)
                    openTable(elem);
                else
                    closeTable(elem);
                break;
            case "tr":
                if (!closeTag)
                    openRow(elem);
                else
                    closeRow(elem);
                break;
            case "td":
                if (!closeTag)
                    openCell(elem);
                else
                    closeCell(elem);
                break;
            // th goes through openCell like td; openCell, ensurePara and ensureChar check the name
            // for the header-row flag, centering and bold.
            case "th":
                if (!closeTag)
                    openCell(elem);
                else
                    closeCell(elem);
                break;
            case "ins":
            case "u":
                if (!closeTag)
                    openUnderline(elem);
                else
                    closeUnderline(elem);
                break;
            case "ul":
                if (!closeTag)
                    openList(elem);
                else
                    closeList(elem);
                break;
            case "br":
                if (!closeTag)
                    handleBreak(elem);
                break;
            case "img":
                if (!closeTag)
                    handleImage(elem);
                break;
            case "text":
                // Text inside head is dropped.
                if (!closeTag && !inHead)
                    addText(elem);
                break;
            default:
                if (EvsavoWrapper.getBooleanProperty("debug"))
                    LOG.warn(elem.getName() + ": TAG NOT PROCESSED!");
                break;
        }
    }

    /**
     * Works only for paragraph or table props. Other props throw, but only when the tag has a
     * non-empty align value, and values other than the four keywords set nothing.
     */
    public void applyAlign(final HtmlTag tag, final IPropParent props)
    {
        ElementParaProps paraProps = null;
        ElementTableProps tableProps = null;
        if (props instanceof ElementParaProps)
            paraProps = (ElementParaProps) props;
        else if (props instanceof ElementTableProps)
            tableProps = (ElementTableProps) props;

        HtmlTagAttribute tagAttr = tag.findAttribute("align", true);
        if (tagAttr != null)
        {
            final String alignValStr = tagAttr.getValue();
            if (alignValStr != null && alignValStr.length() > 0)
            {
                if (paraProps != null)
                {
                    if (alignValStr.equalsIgnoreCase("left"))
                        paraProps.setAlignment(new HorzAlignProperty('l'));
                    if (alignValStr.equalsIgnoreCase("center"))
                        paraProps.setAlignment(new HorzAlignProperty('c'));
                    if (alignValStr.equalsIgnoreCase("right"))
                        paraProps.setAlignment(new HorzAlignProperty('r'));
                    if (alignValStr.equalsIgnoreCase("justify"))
                        paraProps.setAlignment(new HorzAlignProperty('j'));
                }
                else if (tableProps != null)
                {
                    if (alignValStr.equalsIgnoreCase("left"))
                        tableProps.setAlignment(new HorzAlignProperty('l'));
                    if (alignValStr.equalsIgnoreCase("center"))
                        tableProps.setAlignment(new HorzAlignProperty('c'));
                    if (alignValStr.equalsIgnoreCase("right"))
                        tableProps.setAlignment(new HorzAlignProperty('r'));
                    if (alignValStr.equalsIgnoreCase("justify"))
                        tableProps.setAlignment(new HorzAlignProperty('j'));
                }
                else
                {
                    throw new NoSuchElementException("No properties for align calculations");
                }
            }
        }
    }

    /**
     * The bgcolor attribute wins over the CSS background-color; no attribute, or a value neither
     * lookup understands, gives null.
     */
    public Color getBackgroundColor(final HtmlTag tag)
    {
        HtmlTagAttribute colorAttr = null;
        if (colorAttr == null)
            colorAttr = tag.findAttribute("bgcolor", false);
        if (colorAttr == null)
            colorAttr = tag.findEffectiveAttribute("background-color", true);
        if (colorAttr != null)
        {
            Color color = ColorParser.findNamedColor(colorAttr.getValue());
            if (color == null)
                color = ColorParser.parseColor(colorAttr.getValue());
            if (color != null)
                return color;
        }
        return null;
    }

    /**
     * The width attribute is preferred over the effective CSS width. The number is rounded before
     * conversion, so "10.6px" becomes 11 px and then 165 twips.
     */
    public void applyWidth(final HtmlTag tag, final ElementProps props)
    {
        HtmlTagAttribute tagAttr = tag.findAttribute("width", false);
        if (tagAttr == null)
            tagAttr = tag.findEffectiveAttribute("width", false);
        if (tagAttr != null)
        {
            // A width with no unit is read as pixels, as parseSize reads sizes.
            switch (unitTypeOf(tagAttr.getValue(), UNIT_PIXELS))
            {
                case UNIT_TWIPS:
                {
                    final int widthTwips = Math.round(tagAttr.getFloatValue());
                    props.setWidthSpec('d', widthTwips);
                    break;
                }
                case UNIT_PIXELS:
                {
                    final int widthPixels = Math.round(tagAttr.getFloatValue());
                    float widthTwips = convertUnits(widthPixels, UNIT_PIXELS, UNIT_TWIPS);
                    props.setWidthSpec('d', (int) widthTwips);
                    break;
                }
                // Points become twips at 20 each, so "12pt" gives 240.
                case UNIT_POINTS:
                {
                    final int widthPts = Math.round(tagAttr.getFloatValue());
                    float widthTwips = convertUnits(widthPts, UNIT_POINTS, UNIT_TWIPS);
                    props.setWidthSpec('d', (int) widthTwips);
                    break;
                }
                // A pica converts at 240 twips, so "2pc" gives 480; em values also land here,
                // since unitTypeOf matches them as picas.
                case UNIT_PICAS:
                {
                    final int widthPica = Math.round(tagAttr.getFloatValue());
                    float widthTwips = convertUnits(widthPica, UNIT_PICAS, UNIT_TWIPS);
                    props.setWidthSpec('d', (int) widthTwips);
                    break;
                }
                case UNIT_PERCENT:
                {
                    final int widthPercent = Math.round(tagAttr.getFloatValue());
                    // Percent widths are stored in fiftieths of a percent, so 100% gives 5000.
                    props.setWidthSpec('p', widthPercent * 50);
                    break;
                }
                // Inches are rounded before conversion, so "1.5in" becomes 2 and then 2880 twips.
                case UNIT_INCHES:
                {
                    final int widthInches = Math.round(tagAttr.getFloatValue());
                    float widthTwips = convertUnits(widthInches, UNIT_INCHES, UNIT_TWIPS);
                    props.setWidthSpec('d', (int) widthTwips);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Only a tag with CSS changes the visible char, through a GenericOpenHandler. pushTagStyle
     * then pushes its style only when there is CSS, so a plain tag pushes nothing here.
     */
    public void applyStyles(final HtmlTag tag)
    {
        if (tag.getEffectiveAttributes(true).size() > 0)
        {
            applyCharAlteration(new GenericOpenHandler(tag), tag);
        }
        pushTagStyle(tag);
    }

    /**
     * Pops the tag's inheritedStack entries first, so the closing char built next takes its base
     * from the style outside the tag.
     */
    public void closeStyles(final HtmlTag tag)
    {
        pushInlineChar(tag, (ElementChar) null);
        applyCharAlteration(new GenericCloseHandler(tag), tag);
    }

    /**
     * Only the body's background is read. It becomes a solid page background in the header, alpha
     * included.
     */
    public void handleBody(final HtmlTag bodyOpenTag)
    {
        ensureInitialized();
        final Color bgColor = getBackgroundColor(bodyOpenTag);
        if (bgColor != null)
        {
            Background bgcolor = new Background("solid", null, new ColorProperty(new RgbColor(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), bgColor.getAlpha())));
            document.getHeader().background = bgcolor;
        }
    }

    /**
     * applyCharAlteration adds the bold char; pushCurrentChar then records it on inheritedStack,
     * so nested tags and later chars start from it until closeBold pops it.
     */
    public void openBold(final HtmlTag boldOpenTag)
    {
        applyCharAlteration(boldOpenHandler, boldOpenTag);
        pushCurrentChar(boldOpenTag);
    }

    public void handleDiv(final HtmlTag tag)
    {
        // A div with no CSS changes no formatting; it only ends the line.
        if (tag.getEffectiveAttributes(true).size() > 0)
        {
            // A div with attributes first removes a trailing char, so the div's own styled char
            // takes its place.
            if (cursor.hasContent())
            {
                if (cursor.lastElement() instanceof ElementChar)
                    cursor.removeLast();
            }
            applyStyles(tag);
        }
        // In a list, divs add no line break. pendingLineBreak stops a second break until text has
        // been added.
        if (cursor.currentPara() != null && !cursor.currentPara().getParaProps().isInList())
        {
            // ensureChar flushes pending text first, so the break lands after the text.
            ensureChar(tag);
            if (!pendingLineBreak)
                cursor.addElement(new ElementEoln(1), tag);
        }
        pendingLineBreak = true;
    }

    /**
     * em reuses the italic handler but pushes its entry under "em", which is the name
     * closeEmphasis pops.
     */
    public void openEmphasis(final HtmlTag tag)
    {
        applyCharAlteration(italicOpenHandler, tag);
        pushCurrentChar(tag);
    }

    /**
     * A new handler is made for each font tag because it reads that tag's attributes.
     */
    public void openFont(final HtmlTag tag)
    {
        applyCharAlteration(new FontOpenHandler(tag), tag);
        pushCurrentChar(tag);
    }

    /**
     * Starts a new paragraph with the heading style and copies the style's char properties into
     * the paragraph's first char.
     */
    public void openHeading(final HtmlTag tag)
    {
        ensureInitialized();
        ensureChar(tag);
        startPara(tag, false);
        // The level indexes HeadingStyleNames.HEADING_NAMES. The style was defined by initStyles
        // through ensureInitialized above, so the lookup finds it.
        cursor.currentPara().getParaProps().setStyle(HeadingStyleNames.HEADING_NAMES[tag.getLevel()]);
        final ParaStyle style = getDocument().getHeader().getStyleByName(cursor.currentPara().getParaProps().getStyle());
        // cursor.currentChar() is the char startPara just added, so the heading style's char props
        // are copied over it.
        applyStyleChar(style.getCharProps(), cursor.currentChar(), tag);
        pushCharStyle(tag, cursor.currentChar());
        applyAlign(tag, cursor.currentPara().getParaProps());
    }

    public void openItalic(final HtmlTag tag)
    {
        applyCharAlteration(italicOpenHandler, tag);
        pushCurrentChar(tag);
    }

    /**
     * Every li starts its own paragraph, marked as a list paragraph with a list index, level and
     * indent.
     */
    public void openListItem(final HtmlTag tag)
    {
        ensureInitialized();
        ensureChar(tag);
        startPara(tag, false);
        // An ol item uses the list number set on its parent in openOrderedList. A ul item shares
        // the one bullet list.
        final int listIndex = (tag.getParent().getName().equals("ol")) ? tag.getParent().getLevel() : bulletListIndex().getIndex();
        // listNestingLevel counts ul and ol ancestors, so an li in a ul nested inside an ol gets
        // level 1.
        final int listLevel = listNestingLevel(tag);
        final ElementPara listPara = cursor.currentPara();
        listPara.getParaProps().setStyle("ListParagraph");
        listPara.getParaProps().setListIndex(new ListIndexProperty(listIndex));
        listPara.getParaProps().setListLevel(listLevel);
        listPara.getParaProps().setInList(true);
        // For level 1, computeIndent gives a left indent of 720 + 720 = 1440 with a hanging indent
        // of 360.
        listPara.getParaProps().setIndent(computeIndent(listLevel, listPara.getParaProps().getIndent()));
        // With CSS the styled char takes the place of the paragraph's char startPara pushed, so
        // closeListItem's one pop leaves the stack as it was, nested items included.
        if (pushCharStyle(tag, cursor.currentChar()) != null)
            inheritedStack.remove(inheritedStack.size() - 2);
    }

    public void openOrderedList(final HtmlTag tag)
    {
        ensureInitialized();
        // The ol's level field holds the index of its list definition; openListItem reads it back
        // from the item's parent.
        HtmlTag parentTagOn = tag.getParent();
        // The search stops only at an ol ancestor, so the li test below is never true and each ol
        // gets a fresh copy of its list.
        while (parentTagOn != null && !parentTagOn.getName().equals("ol"))
            parentTagOn = parentTagOn.getParent();
        if (parentTagOn != null && parentTagOn.getName().equals("li"))
            tag.setLevel(parentTagOn.getLevel());
        else if (tag.hasAttribute("list-style-type") || tag.hasAttribute("type"))
        {
            DebugException2.breakIfDebug();
            // the type attribute (1, a, A, i, I) names the numbering that list-style-type names in CSS
            final String type = tag.hasAttribute("list-style-type") ? tag.findEffectiveAttribute("list-style-type", false).getValue()
                    : OL_TYPES.getOrDefault(tag.findAttribute("type", false).getValue(), "");
            // A value matching none of the names, including "" for an unmapped type attribute,
            // falls to the default ordered list.
            if (type.equals("lower-alpha") || type.equals("lower-latin"))
            {
                tag.setLevel(document.getHeader().duplicateParaList(lowerAlphaList().getIndex()));
            }
            else if (type.equals("lower-roman"))
            {
                tag.setLevel(document.getHeader().duplicateParaList(lowerRomanList().getIndex()));
            }
            else if (type.equals("upper-alpha") || type.equals("upper-latin"))
            {
                tag.setLevel(document.getHeader().duplicateParaList(upperAlphaList().getIndex()));
            }
            else if (type.equals("upper-roman"))
            {
                tag.setLevel(document.getHeader().duplicateParaList(upperRomanList().getIndex()));
            }
            else if (type.equals("decimal"))
            {
                tag.setLevel(document.getHeader().duplicateParaList(decimalList().getIndex()));
            }
            else if (type.equals("decimal-leading-zero"))
            {
                tag.setLevel(document.getHeader().duplicateParaList(decimalZeroList().getIndex()));
            }
            else
            {
                tag.setLevel(document.getHeader().duplicateParaList(defaultOrderedList().getIndex()));
            }
        }
        else
        {
            // With no type, the default ordered format is copied; it uses the same format code 2
            // as decimal.
            tag.setLevel(document.getHeader().duplicateParaList(defaultOrderedList().getIndex()));
        }
    }

    /**
     * A p inside an li either shares the item's paragraph or starts its own; then alignment,
     * background, class style and CSS are applied to the current paragraph and char.
     */
    public void openParagraph(final HtmlTag paraOpenTag)
    {
        ensureInitialized();
        ensureChar(paraOpenTag);
        // A p opening a list item (blank text aside) holds the item's text in the item's paragraph;
        // a later p in the item starts a paragraph indented as the item's text.
        final boolean inItem = paraOpenTag.getParent().getName().equals("li");
        HtmlTag before = paraOpenTag.getPreviousSibling();
        if (before != null && before.getName().equals("text") && before.getText().trim().length() == 0)
            before = before.getPreviousSibling();
        if (inItem && before == paraOpenTag.getParent())
            pushCurrentChar(paraOpenTag);
        else
            startPara(paraOpenTag, false);
        // Only a p that did not join the list paragraph is indented. It gets its level's left
        // indent with the hanging indent set to 0, so level 0 gives left 720 and no hang.
        if (inItem && !cursor.currentPara().getParaProps().isInList())
            cursor.currentPara().getParaProps().setIndent(computeIndent(listNestingLevel(paraOpenTag.getParent()),
                    cursor.currentPara().getParaProps().getIndent()).withOverrides(null, null, null, 0));
        applyAlign(paraOpenTag, cursor.currentPara().getParaProps());
        // An existing paragraph background is updated through withValues; otherwise a new
        // Background with only this color is made.
        final Color bgColor = getBackgroundColor(paraOpenTag);
        if (bgColor != null)
        {
            if (cursor.currentPara().getParaProps().getBackground() == null)
                cursor.currentPara().getParaProps().setBackground(new Background(null, new ColorProperty(new RgbColor(bgColor)), null, null, 0));
            else
                cursor.currentPara().getParaProps().setBackground(cursor.currentPara().getParaProps().getBackground().withValues(null, new ColorProperty(new RgbColor(bgColor)), null, null, 0, null));
        }

        // The class is trimmed and compared case-insensitively with the display names of the
        // header's styles. The first match sets the paragraph style by id, and no match leaves the
        // style as it was.
        final HtmlTagAttribute tagAttr = paraOpenTag.findAttribute("class", false);
        if (tagAttr != null)
        {
            final String classValStr = tagAttr.getValue().trim();
            final Collection styles = document.getHeader().getStyleValues();
            if (styles != null)
            {
                final Iterator stylesIt = styles.iterator();
                while (stylesIt.hasNext())
                {
                    final ParaStyle style = (ParaStyle) stylesIt.next();
                    if (classValStr.equalsIgnoreCase(style.getDisplayName()))
                    {
                        cursor.currentPara().getParaProps().setStyle(style.getStyleId());
                        break;
                    }
                }
            }
        }

        // Applies the p's CSS to the current char and pushes a copy as the paragraph's inherited
        // style; with no CSS nothing is pushed.
        pushCharStyle(paraOpenTag, cursor.currentChar());
    }

    /**
     * A span with a background gets a new char carrying that color through the background handler;
     * other spans go through applyStyles. closeSpan handles both through closeStyles.
     */
    public void openSpan(final HtmlTag spanOpenTag)
    {
        final Color bgColor = getBackgroundColor(spanOpenTag);
        if (bgColor != null)
        {
            // Span backgrounds use the "clear" pattern, while the body background uses "solid".
            Background bgcolor = new Background("clear", null, new ColorProperty(new RgbColor(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), bgColor.getAlpha())));
            applyCharAlteration(new BackgroundOpenHandler(spanOpenTag, bgcolor), spanOpenTag);
            pushCurrentChar(spanOpenTag);
        }
        else
            applyStyles(spanOpenTag);
    }

    public void openStrike(final HtmlTag tag)
    {
        applyCharAlteration(strikeOpenHandler, tag);
        pushCurrentChar(tag);
    }

    public void openStrong(final HtmlTag tag)
    {
        applyCharAlteration(boldOpenHandler, tag);
        pushCurrentChar(tag);
    }

    public void openSub(final HtmlTag tag)
    {
        applyCharAlteration(subOpenHandler, tag);
        pushCurrentChar(tag);
    }

    public void openSup(final HtmlTag tag)
    {
        applyCharAlteration(supOpenHandler, tag);
        pushCurrentChar(tag);
    }

    /**
     * Starts from the general border, lets each side's border attributes override it, and for a td
     * copies the bottom border of the cell above as its top.
     */
    private BorderProperty buildBorder(final HtmlTag tag)
    {
        BorderProperty borderProp = new BorderProperty(null, null, null, null);
        // border is looked up with the flag set and border-width without it; finding either lets
        // parseBorder read them again itself.
        HtmlTagAttribute tagAttr = tag.findAttribute("border", true);
        if (tagAttr == null)
            tagAttr = tag.findAttribute("border-width", false);
        if (tagAttr != null)
        {
            BorderProperty generalProps = parseBorder(tag);
            if (generalProps != null)
            {
                borderProp = borderProp.withBorders(generalProps.getLeft(), generalProps.getTop(), generalProps.getRight(), generalProps.getBottom(),
                        generalProps.getHorizontal(), generalProps.getVertical(), generalProps.getBetween());
            }
        }

        if (tag.hasSidedAttribute("border", "bottom"))
        {
            final Border bottom = parseBorderSide(tag, "bottom");
            if (bottom != null)
            {
                // A bottom side with style 0 gives only a width and color. It keeps the style
                // already set by the general border, or it is stored as given if there is no
                // bottom yet.
                if (bottom.getStyle() != 0)
                    borderProp = borderProp.setBorder("bottom", bottom.getStyle(), bottom.getWidth(), bottom.getColor());
                else
                {
                    if (borderProp.getBottom() != null)
                        borderProp = borderProp.setBorder("bottom", borderProp.getBottom().getStyle(), bottom.getWidth(), bottom.getColor());
                    else
                        borderProp = borderProp.withBorders(null, null, null, bottom, null, null, null);
                }
            }
        }
        if (tag.hasSidedAttribute("border", "top"))
        {
            final Border top = parseBorderSide(tag, "top");
            if (top.getStyle() == 0 && borderProp.getTop() != null)
            {
                if (borderProp.getTop() != null)
                    borderProp = borderProp.setBorder("top", borderProp.getBottom().getStyle(), top.getWidth(), top.getColor());
                else
                    borderProp = borderProp.withBorders(null, top, null, null, null, null, null);
            }
            else
                borderProp = borderProp.setBorder("top", top.getStyle(), top.getWidth(), top.getColor());
        }
        // The left side follows the same rule as the bottom side: style 0 keeps any style already
        // set and takes only the width and color.
        if (tag.hasSidedAttribute("border", "left"))
        {
            final Border left = parseBorderSide(tag, "left");
            if (left.getStyle() != 0)
                borderProp = borderProp.setBorder("left", left.getStyle(), left.getWidth(), left.getColor());
            else
            {
                if (borderProp.getLeft() != null)
                    borderProp = borderProp.setBorder("left", borderProp.getLeft().getStyle(), left.getWidth(), left.getColor());
                else
                    borderProp = borderProp.withBorders(left, null, null, null, null, null, null);
            }
        }
        if (tag.hasSidedAttribute("border", "right"))
        {
            final Border right = parseBorderSide(tag, "right");
            if (right.getStyle() == 0 && borderProp.getRight() != null)
            {
                if (borderProp.getRight() != null)
                    borderProp = borderProp.setBorder("right", borderProp.getLeft().getStyle(), right.getWidth(), right.getColor());
                else
                    borderProp = borderProp.withBorders(null, null, right, null, null, null, null);
            }
            else
                borderProp = borderProp.setBorder("right", right.getStyle(), right.getWidth(), right.getColor());
        }

        // For a cell, take the top border from the bottom border of the cell above.
        if (!borderProp.hasNoBorders() && tag.getName().equals("td") && cursor.currentTable().getRowCount() > 1)
        {
            // The row above is at count - 2 because the current row has already been added. The
            // cell index is the new cell's position, since openCell adds the cell before building
            // its border.
            final int rowInd = cursor.currentTable().getRowCount() - 2;
            final int cellInd = cursor.currentRow().getCellCount() - 1;
            final ElementTable tableOn = cursor.currentTable();
            if (cellInd < tableOn.getRow(rowInd).getCellCount())
            {
                final ElementCell aboveCell = cursor.currentTable().getRow(rowInd).getCell(cellInd);
                if (aboveCell.getProps().getBorderProperty() != null)
                {
                    final BorderProperty aboveCellProps = aboveCell.getProps().getBorderProperty();
                    if (aboveCellProps.getBottom() != null)
                    {
                        final Border aboveCellBottom = aboveCellProps.getBottom();
                        borderProp = borderProp.setBorder("top", aboveCellBottom.getStyle(), aboveCellBottom.getWidth(), aboveCellBottom.getColor());
                    }
                }
            }
        }

        // A result with no sides is returned as null so that callers set no border.
        if (borderProp.getLeft() == null && borderProp.getRight() == null && borderProp.getTop() == null && borderProp.getBottom() == null
                && borderProp.getHorizontal() == null && borderProp.getVertical() == null)
        {
            borderProp = null;
        }
        return borderProp;
    }

    /**
     * Collects every attribute whose name contains border-side into a scratch tag, then reads
     * width, style and color from it. The result starts at style 0, width 0 and no color, so a
     * side that gives only a width keeps style 0, which buildBorder reads as "keep the general
     * style".
     */
    private Border parseBorderSide(final HtmlTag tag, final String side)
    {
        final String type = "border-" + side;
        Border border = Border.create(0, 0, null);
        final List<HtmlTagAttribute> borderAttrs = tag.findAttributesContaining(type);
        final HtmlTag temp = new HtmlTag("temp", null);
        for (final HtmlTagAttribute attr : borderAttrs)
        {
            temp.addAttribute(attr);
        }

        if (temp.hasSidedAttribute(type, "width"))
        {
            final String fullAttr = type + "-width";
            final HtmlTagAttribute tagAttr = temp.findAttribute(fullAttr, false);
            if (tagAttr != null)
            {
                // The width goes through parseSize, so "2px" gives 30 twips and "1pt" gives 20.
                final int borderWidthTwips = Math.round(parseSize(tagAttr.getValue(), UNIT_TWIPS));
                border = border.withValues(null, borderWidthTwips, null);
            }
        }
        if (temp.hasSidedAttribute(type, "style"))
        {
            final String fullAttr = type + "-style";
            final HtmlTagAttribute tagAttr = temp.findAttribute(fullAttr, false);
            if (tagAttr != null)
            {
                final String style = tagAttr.getValue().toLowerCase().trim();
                // The border read so far is passed in, so only the style code changes and the
                // width read above stays.
                border = borderForStyle(style, null, null, border);
            }
        }
        if (temp.hasSidedAttribute(type, "color"))
        {
            final String fullAttr = type + "-color";
            final HtmlTagAttribute tagAttr = temp.findAttribute(fullAttr, false);
            Color color = null;
            color = ColorParser.findNamedColor(tagAttr.getValue());
            if (color == null)
                color = ColorParser.parseColor(tagAttr.getValue());
            border = border.withValues(null, null, new ColorProperty(color.getRed(), color.getGreen(), color.getBlue()));
        }
        return border;
    }

    /**
     * Maps a CSS border style name to the model's code with the same table as borderForStyle: none
     * and hidden share 26, and unknown names log a warning and count as solid.
     */
    private int borderStyleCode(final String type)
    {
        switch (type)
        {
            case "solid":
            case "single":
                return 1;
            case "dashed":
                return 5;
            case "dotted":
                return 4;
            case "double":
                return 3;
            case "hidden":
            case "none":
                return 26;
            default:
                LOG.warn("Border Style: " + type + " is not recognized. Treating as 'solid'");
                return 1;
        }
    }

    /**
     * With an existing border only the style code is replaced and the width and color arguments
     * are ignored; without one, a new border is made from all three.
     */
    private Border borderForStyle(final String style, final Integer width, final ColorProperty color, final Border existingBorder)
    {
        Border border;
        switch (style)
        {
            case "solid":
            case "single":
                border = (existingBorder != null) ? existingBorder.withValues(1, null, null) : Border
                        .create(1, width, color);
                break;
            case "dashed":
                border = (existingBorder != null) ? existingBorder.withValues(5, null, null) : Border
                        .create(5, width, color);
                break;
            case "dotted":
                border = (existingBorder != null) ? existingBorder.withValues(4, null, null) : Border
                        .create(4, width, color);
                break;
            case "double":
                border = (existingBorder != null) ? existingBorder.withValues(3, null, null) : Border
                        .create(3, width, color);
                break;
            case "hidden":
            case "none":
                border = (existingBorder != null) ? existingBorder.withValues(26, null, null) : Border
                        .create(26, width, color);
                break;
            default:
                LOG.warn("Border Style: " + style + " is not recognized. Treating as 'solid'");
                border = (existingBorder != null) ? existingBorder.withValues(1, null, null) : Border
                        .create(1, width, color);
                break;
        }
        return border;
    }

    /**
     * Builds one border used for all four sides from border or border-width, then border-collapse
     * or border-style, then border-color, using black when no color is readable.
     */
    private BorderProperty parseBorder(final HtmlTag tag)
    {
        BorderProperty borderProp = null;
        HtmlTagAttribute tagAttr = tag.findAttribute("border", true);
        if (tagAttr == null)
            tagAttr = tag.findAttribute("border-width", true);
        if (tagAttr != null)
        {
            // border="1" has no unit, so parseSize reads it as 1 pixel, which is 15 twips.
            final int borderWidthTwips = Math.round(parseSize(tagAttr.getValue(), UNIT_TWIPS));
            // A width of 0 gives style 26 on all four sides, the same code used for none and
            // hidden.
            if (borderWidthTwips != 0)
            {
                int borderType = -1;
                // border-collapse sets the style code first: collapse gives 1 and separate gives
                // 3. border-style is read only when collapse set nothing.
                if (tag.hasAttributeInScope("border-collapse", true))
                {
                    if (tag.findEffectiveAttribute("border-collapse", true).getValue().equals("collapse"))
                        borderType = 1;
                    if (tag.findEffectiveAttribute("border-collapse", true).getValue().equals("separate"))
                        borderType = 3;
                }
                if (tag.hasAttributeInScope("border-style", true) && borderType == -1)
                {
                    final String style = tag.findAttribute("border-style", true).getValue();
                    borderType = borderStyleCode(style);
                }
                Color color = null;
                if (tag.hasAttributeInScope("border-color", true))
                {
                    final HtmlTagAttribute colorAttr = tag.findEffectiveAttribute("border-color", true);
                    color = ColorParser.findNamedColor(colorAttr.getValue());
                    if (color == null)
                        color = ColorParser.parseColor(colorAttr.getValue());
                }
                if (color == null)
                    color = Color.black;
                // the border attribute itself switches the border on or off by its value
                if (tagAttr.getName().equals("border") && tagAttr.isUnitless())
                {
                    // So border="2" gives style 1 and width 30 twips, whatever border-collapse or
                    // border-style chose above.
                    if (tagAttr.getIntValue() > 0)
                        borderType = 1;
                    else
                        borderType = 0;
                }
                assert color != null : "Color attribute not null, but Color object can't be resolved";
                final Border border = Border.create(borderType, borderWidthTwips, new ColorProperty(color.getRed(), color.getGreen(), color.getBlue()));
                borderProp = new BorderProperty(border, border, border, border);
            }
            else
            {
                final Border border = Border.create(26, borderWidthTwips, null);
                borderProp = new BorderProperty(border, border, border, border);
            }
        }
        return borderProp;
    }

    /**
     * Flushes pending text, adds a new table and fills its props: border, fixed layout, alignment,
     * cellpadding, background and width. Rows and cells come later through openRow and openCell.
     */
    public void openTable(final HtmlTag tag)
    {
        ensureChar(tag);
        ensureInitialized();
        final ElementTable tableOn = createTable(tag);
        final BorderProperty borderProps = buildBorder(tag);
        tableOn.getProps().setBorder(borderProps);
        // Only table-layout: fixed turns autofit off; closeTable then splits the width evenly
        // among each row's cells.
        if (tag.hasAttribute("table-layout"))
        {
            final HtmlTagAttribute layout = tag.findAttribute("table-layout", false);
            if (layout.getValue().equals("fixed"))
                tableOn.getProps().setAutoFit(false);
        }
        applyAlign(tag, (IPropParent) tableOn.getProps());
        // cellpadding: the space between each cell's border and its content, on all four sides
        final HtmlTagAttribute cellPadding = tag.findAttribute("cellpadding", false);
        if (cellPadding != null)
        {
            // cellpadding="5" has no unit and is read as pixels, giving 75 twips on each side.
            final int padding = Math.round(parseSize(cellPadding.getValue(), UNIT_TWIPS));
            tableOn.getProps().setPadding(new EdgeInsets(padding, padding, padding, padding));
        }

        final Color bgColor = getBackgroundColor(tag);
        if (bgColor != null)
        {
            if (tableOn.getProps().getBackground() != null)
                tableOn.getProps().setBackground(tableOn.getProps().getBackground().withValues(null, new ColorProperty(new RgbColor(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), bgColor.getAlpha())), null, null, 0, null));
            else
                tableOn.getProps().setBackground(new Background(null, new ColorProperty(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue()), null, null, 0, null));
        }
        // Width is applied last; with no width the table keeps the auto width that createTable
        // gave it.
        applyWidth(tag, tableOn.getProps());
    }

    /**
     * ensureTable makes a table if a tr arrives with none open, and the new row is the table's
     * last row from here on.
     */
    public void openRow(final HtmlTag tag)
    {
        ensureInitialized();
        ensureTable(tag);
        final ElementTable tableOn = cursor.currentTable();
        createRow(tableOn, tag);
        final ElementRow rowOn = tableOn.getLastRow();
        HtmlTagAttribute tagAttr = tag.findAttribute("height", false);
        // The height is parsed to twips with unitless values read as pixels, so height="20" gives
        // 300.
        if (tagAttr != null)
            rowOn.getRowProps().setRowHeight(Math.round(parseSize(tagAttr.getValue(), UNIT_TWIPS)));

        // continue the vertical merges of the row above into this row
        if (tableOn.getRowCount() > 1)
        {
            final int prevRowInd = tableOn.getRowCount() - 2;
            final ElementRow prevRow = tableOn.getRow(prevRowInd);
            for (int colInd = 0; colInd < prevRow.getCellCount(); colInd++)
            {
                // Only a run of leading merged cells is carried down. The loop stops at the first
                // column that is not merged or that ends its vertical merge.
                if (!prevRow.getCell(colInd).isMerged() || prevRow.getCell(colInd).isVertMergeLast())
                    break;
                final ElementCell prevCell = prevRow.getCell(colInd);
                // A continuation cell points to the merge's first cell, so every continuation
                // shares one parent and that parent's span.
                ElementCell vertMergeParentCell = prevCell.getVertMergeParent();
                if (vertMergeParentCell == null)
                    vertMergeParentCell = prevCell;
                final ElementCell newVertMergeCell = new ElementCell();
                newVertMergeCell.setVertMergeParent(vertMergeParentCell);
                final char widthUnitsCode = vertMergeParentCell.getProps().widthSpec.getType();
                // The width is copied in two steps: first the unit, then the value, and the value
                // only when the unit is not 'a'. An auto width carries no value.
                newVertMergeCell.getProps().setWidthSpec(widthUnitsCode, null);
                if (widthUnitsCode != 'a')
                    newVertMergeCell.getProps().setWidthSpec(null, vertMergeParentCell.getProps().widthSpec.getWidth());
                // Continuation cells copy the parent's border, so the merged column shows the same
                // edges in each row it covers.
                newVertMergeCell.getProps().setBorder(vertMergeParentCell.getProps().getBorder());
                rowOn.addCell(newVertMergeCell);
                if (vertMergeParentCell.isHorizMerged())
                    newVertMergeCell.setColSpan(vertMergeParentCell.getColSpan());
                final int vertMergeNum = vertMergeParentCell.getVertMergeSpan();
                final int vertMergeParentRowInd = tableOn.getRowIndexOfCell(vertMergeParentCell);
                // A cell whose row offset from its merge parent equals the parent's span is marked
                // as the one that closes the merge. For example, a parent in row 0 with span 3
                // closes when the table has 3 rows.
                if (tableOn.getRowCount() - vertMergeParentRowInd == vertMergeNum)
                {
                    newVertMergeCell.setVertMerge(true);
                }
            }
        }
    }

    /**
     * Adds the cell first, so buildBorder and addVerticalMergedCells see it as the row's last
     * cell, then sets the header flag, border, spans, width, vertical alignment, padding, text
     * alignment and background.
     */
    public void openCell(final HtmlTag tag)
    {
        ensureRow(tag);
        final ElementRow rowOn = cursor.currentRow();
        final ElementCell newCell = new ElementCell();
        final ElementCellProps cellProps = newCell.getProps();
        cursor.addElement(newCell, tag);
        // a row of th cells is a header row (its cells tagged TH in a tagged PDF); a td in it makes it a plain row
        final boolean th = tag.getName().equals("th");
        // For th, th, td: the first th sets the header flag, the second keeps it, the td clears
        // it, and a later th can't set it again because the flag is then off and the cell is not
        // first.
        if (th && rowOn.getCellCount() == 1 || rowOn.getRowProps().isHeader())
            rowOn.getRowProps().setHeader(th);
        final BorderProperty borderProp = buildBorder(tag);
        cellProps.setBorder(borderProp);
        HtmlTagAttribute tagAttr = tag.findAttribute("colspan", true);
        if (tagAttr != null)
        {
            // The colspan is stored as given; addVerticalMergedCells uses it to find the first
            // column to the right of the cell.
            final int colspan = tagAttr.getIntValue();
            newCell.setColSpan(colspan);
        }
        tagAttr = tag.findAttribute("rowspan", true);
        if (tagAttr != null)
        {
            int rowspan = tagAttr.getIntValue();
            // A rowspan of 1 means no vertical merge, so it is stored as 0.
            if (rowspan == 1)
                rowspan = 0;
            newCell.setVertMergeSpan(rowspan);
        }

        // Cells start with auto width, which applyWidth replaces only when a width is given.
        cellProps.setWidthSpec('a', null);
        applyWidth(tag, cellProps);

        tagAttr = tag.findAttribute("vertical-align", true);
        // the valign attribute of the cell or its row, when no CSS vertical-align is given
        if (tagAttr == null)
            tagAttr = tag.findAttribute("valign", true);
        if (tagAttr != null)
        {
            // Values are matched exactly, so any other keyword or a different case leaves the
            // vertical alignment unset.
            final String vAlign = tagAttr.getValue();
            if (vAlign.equals("baseline") || vAlign.equals("text-bottom") || vAlign.equals("bottom"))
                cellProps.setVerticalAlignment(new VertAlignProperty('b'));
            else if (vAlign.equals("text-top") || vAlign.equals("top"))
                cellProps.setVerticalAlignment(new VertAlignProperty('t'));
            else if (vAlign.equals("middle"))
                cellProps.setVerticalAlignment(new VertAlignProperty('c'));
        }

        // CSS padding: the shorthand's one to four values (top, right, bottom, left), then each side's own
        tagAttr = tag.findAttribute("padding", false);
        if (tagAttr != null)
        {
            // For "5px 10px" last is 1, so left and right use sizes[1] (150 twips) and top and
            // bottom use sizes[0] (75). One value sets all four sides; with three, bottom is
            // sizes[2]; with four, left is sizes[3].
            final String[] sizes = tagAttr.getValue().trim().split("\\s+");
            final int last = sizes.length - 1;
            cellProps.setPaddingSides(Math.round(parseSize(sizes[last > 2 ? 3 : Math.min(last, 1)], UNIT_TWIPS)), Math.round(parseSize(sizes[0], UNIT_TWIPS)),
                    Math.round(parseSize(sizes[Math.min(last, 1)], UNIT_TWIPS)), Math.round(parseSize(sizes[last > 1 ? 2 : 0], UNIT_TWIPS)));
        }
        final String[] sides = {"left", "top", "right", "bottom"};
        for (int side = 0; side < sides.length; side++)
        {
            tagAttr = tag.findAttribute("padding-" + sides[side], false);
            if (tagAttr != null)
            {
                // Only this side's entry is filled and the other three are null, so each call
                // passes a value for one side, after the shorthand has set all four.
                final Integer[] padding = new Integer[4];
                padding[side] = Math.round(parseSize(tagAttr.getValue(), UNIT_TWIPS));
                cellProps.setPaddingSides(padding[0], padding[1], padding[2], padding[3]);
            }
        }

        tagAttr = tag.findAttribute("text-align", true);
        if (tagAttr != null)
        {
            // The value is lowercased first, so "Center" is matched too; other values set no
            // alignment.
            switch (tagAttr.getValue().toLowerCase())
            {
                case "left":
                    cellProps.setAlignment(new HorzAlignProperty('l'));
                    break;
                case "center":
                    cellProps.setAlignment(new HorzAlignProperty('c'));
                    break;
                case "right":
                    cellProps.setAlignment(new HorzAlignProperty('r'));
                    break;
                case "justify":
                    cellProps.setAlignment(new HorzAlignProperty('j'));
                    break;
                default:
                    break;
            }
        }

        Color bgColor = getBackgroundColor(tag);
        // a row's bgcolor attribute colours its cells, as its CSS background-color does
        if (bgColor == null && tag.getParent().getName().equals("tr"))
            bgColor = getBackgroundColor(tag.getParent());
        if (bgColor != null)
        {
            if (cellProps.getBackground() != null)
                cellProps.setBackground(cellProps.getBackground().withValues(null, new ColorProperty(new RgbColor(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), bgColor.getAlpha())), null, null, 0, null));
            else
                cellProps.setBackground(new Background(null, new ColorProperty(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue()), null, null, 0, null));
        }
        // Runs last, after the cell's colspan is known, because the walk to the right starts past
        // the new cell's span.
        addVerticalMergedCells(rowOn, newCell);
    }

    private void addVerticalMergedCells(final ElementRow rowOn, final ElementCell newCell)
    {
        if (cursor.currentTable().getRowCount() > 1)
        {
            final ElementTable tableOn = cursor.currentTable();
            // trueCol is the grid column of the new cell, which is the row's last cell, so spans
            // of the cells before it are counted.
            final int trueCol = rowOn.getCellOffset(rowOn.getCellCount() - 1);
            final int prevRowInd = tableOn.getRowCount() - 2;
            final ElementRow prevRow = tableOn.getRow(prevRowInd);
            ElementCell vertMergeParent;
            // The loop walks the previous row to the right of the new cell and adds continuation
            // cells while those columns are vertical merges. It stops at the first one that is
            // not. The step uses the parent's column span, so a merged cell covering 2 columns
            // advances by 2.
            for (int nextTrueCol = trueCol + newCell.getColSpan(); nextTrueCol < prevRow.getColumnSpan(); nextTrueCol += vertMergeParent.getColSpan())
            {
                final ElementCell prevRowNextCell = prevRow.getCellForColumn(nextTrueCol);
                vertMergeParent = null;
                // A cell that starts a merge, or continues one that has not reached its last row,
                // makes this column a continuation; anything else ends the walk.
                if (prevRowNextCell.isVertMergeStart())
                {
                    vertMergeParent = prevRowNextCell;
                }
                else if (prevRowNextCell.hasVertMergeParent() && !prevRowNextCell.isVertMergeLast())
                {
                    vertMergeParent = prevRowNextCell.getVertMergeParent();
                }
                if (vertMergeParent == null)
                    return;
                final ElementCell nextCell = new ElementCell();
                rowOn.addCell(nextCell);
                nextCell.setVertMergeParent(vertMergeParent);
                final int vertMergeNum = vertMergeParent.getVertMergeSpan();
                final int vertMergeParentRowInd = tableOn.getRowIndexOfCell(vertMergeParent);
                // As in openRow, the continuation that reaches the parent's span is marked as the
                // cell that ends the merge.
                if (tableOn.getRowCount() - vertMergeParentRowInd == vertMergeNum)
                {
                    nextCell.setVertMerge(true);
                }
                final char widthUnitsCode = vertMergeParent.getProps().widthSpec.getType();
                nextCell.getProps().setWidthSpec(widthUnitsCode, null);
                if (widthUnitsCode != 'a')
                    nextCell.getProps().setWidthSpec(null, vertMergeParent.getProps().widthSpec.getWidth());
                nextCell.getProps().setBorder(vertMergeParent.getProps().getBorder());
                if (vertMergeParent.isHorizMerged())
                    nextCell.setColSpan(vertMergeParent.getColSpan());
            }
        }
    }

    private HtmlTag findTableTag(final HtmlTag tag)
    {
        HtmlTag tableTag = null;
        HtmlTag parentTagOn = tag.getParent();
        while (parentTagOn != null && tableTag == null)
        {
            if (parentTagOn.getName().equals("table"))
            {
                tableTag = parentTagOn;
            }
            else
                parentTagOn = parentTagOn.getParent();
        }
        return tableTag;
    }

    public void openUnderline(final HtmlTag tag)
    {
        applyCharAlteration(underlineOpenHandler, tag);
        pushCurrentChar(tag);
    }

    /**
     * A ul needs nothing beyond initialization; the shared bullet list is built on demand by the
     * first li.
     */
    public void openList(final HtmlTag tag)
    {
        ensureInitialized();
    }

    public void handleBlockTag(final HtmlTag tag)
    {
        ensureChar(tag);
    }

    /**
     * Pending text is flushed first, so the break lands after it.
     */
    public void handleBreak(final HtmlTag tag)
    {
        ensureChar(tag);
        cursor.addElement(new ElementEoln(1), tag);
    }

    /**
     * Loads the image from src, stores its data in the header and adds a picture sized from width
     * and height or from the image header. Any failure adds the alt text as plain text instead,
     * and an img with no src attribute at all adds nothing.
     */
    public void handleImage(final HtmlTag tag)
    {
        ensureChar(tag);
        ensurePara(tag);
        // The first ensureChar flushes pending text, ensurePara makes sure a paragraph exists, and
        // ensureChar(tag, true) gives it a char with the inherited CSS if it has none.
        ensureChar(tag, true);
        HtmlTagAttribute tagAttr = tag.findAttribute("src", false);
        if (tagAttr != null)
        {
            final String imgSrc = tagAttr.getValue();

            boolean useAlt = false;
            if (imgSrc == null || imgSrc.length() == 0)
            {
                LOG.warn("The image tag has no 'src' attribute.");
                useAlt = true;
            }

            byte[] imgData = null;
            if (!useAlt)
                imgData = ImageLoader.loadImage(imgSrc);
            if (!useAlt && (imgData == null || imgData.length == 0))
            {
                LOG.warn("The image tag has no image data.");
                useAlt = true;
            }

            if (!useAlt)
            {
                try
                {
                    final int defaultDPI = 96;
                    // The header is read with 96 DPI as the fallback resolution on both axes.
                    final ImageInfo imgInfo = ImageHandler.readBitmapHeader(imgData, 0, defaultDPI, defaultDPI);
                    final ElementPict pict = new ElementPict();
                    final DocHeader destHdr = document.getHeader();

                    // addPicture stores the bytes in the header and returns the index the pict
                    // refers to; nextId gives each picture its own number.
                    final int imgInd = destHdr.addPicture(null, imgInfo.getFormat(), imgData, false);
                    pict.setCacheIndex(imgInd);
                    pict.setPicNum(destHdr.nextId());
                    pict.setLegit(true);
                    tagAttr = tag.findAttribute("alt", false);
                    if (tagAttr != null)
                        pict.setDescription(tagAttr.getValue());

                    final HtmlTagAttribute width = tag.findAttribute("width", false);
                    final HtmlTagAttribute height = tag.findAttribute("height", false);
                    if (width != null && height != null)
                    {
                        // Both dimensions must be given for the tag's size to replace the header
                        // size. Unitless values count as pixels here. A value in twips also passes
                        // through unchanged because there is no twips-to-pixels case for it to
                        // match.
                        pict.setPixelWidth(Math.round(convertUnits(width.getFloatValue(), unitTypeOf(width.getValue(), UNIT_PIXELS), UNIT_PIXELS)));
                        pict.setPixelHeight(Math.round(convertUnits(height.getFloatValue(), unitTypeOf(height.getValue(), UNIT_PIXELS), UNIT_PIXELS)));
                    }
                    else
                    {
                        pict.setPixelWidth(imgInfo.getSizeX());
                        pict.setPixelHeight(imgInfo.getSizeY());
                    }
                    pict.setStretch(new ElementPict.ElementStretch(new EdgeInsets()));
                    // A DPI of -1 from the header means unknown, and 96 is used in its place.
                    final int xDPI = (imgInfo.getDpiX() == -1) ? defaultDPI : imgInfo.getDpiX();
                    final int yDPI = (imgInfo.getDpiY() == -1) ? defaultDPI : imgInfo.getDpiY();

                    applyPictSize(pict, tag, xDPI, yDPI);
                    cursor.addElement(pict, tag);
                }
                catch (final Exception ex)
                {
                    // Any exception while reading or placing the image, such as an unreadable
                    // header, switches to the alt text.
                    useAlt = true;
                }
            }

            if (useAlt)
            {
                tagAttr = tag.findAttribute("alt", false);
                if (tagAttr != null)
                {
                    final String altText = tagAttr.getValue();
                    if (altText != null)
                    {
                        final HtmlTag textElem = new HtmlTag("text");
                        textElem.setText(altText);
                        // The alt text takes the image's parent so that addText and ensureChar see
                        // the same table and th context the image would have had.
                        textElem.setParent(tag.getParent());
                        addText(textElem);
                    }
                }
            }
        }
    }

    /**
     * Flushes any text still pending when the html tag closes.
     */
    public void closeHtml(final HtmlTag tag)
    {
        ensureChar(tag);
    }

    public void openAnchor(final HtmlTag anchorOpenTag)
    {
        // Anchors can't be nested. The constructor sets currentLink from the master body's last
        // link, so an open link there also trips this assert.
        assert currentLink == null : "Nested anchor tag";

        ensureInitialized();
        ensureChar(anchorOpenTag);
        ensurePara(anchorOpenTag);

        // An anchor with CSS gets a styled char through the generic handler; one without gets a
        // plain char only when the paragraph has none.
        if (anchorOpenTag.getEffectiveAttributes(true).size() > 0)
        {
            applyCharAlteration(new GenericOpenHandler(anchorOpenTag), anchorOpenTag);
        }
        else
            ensureChar(anchorOpenTag, true);

        String link = null;
        final HtmlTagAttribute tagAttr = anchorOpenTag.findAttribute("href", false);
        if (tagAttr != null)
            link = tagAttr.getValue();
        // With no href, no link element is added, so closeAnchor finds currentLink null and adds
        // no link end.
        if (!StringUtils.isNullOrEmpty(link))
        {
            // Explicit color, weight or decoration on the anchor turn off the default blue
            // underlined styling. In that case no pre-link char is saved, and closeAnchor's pop
            // reaches the catch block.
            final boolean doChar = allowsHyperlink(anchorOpenTag.getAttributes());
            ElementChar prevChar = null;

            if (doChar)
            {
                final ElementPara currPara = cursor.currentPara();
                final ElementChar currChar = HtmlDocBodyBuilder.lastChar(currPara);
                prevChar = currChar;
                // The link char copies the current char and adds a blue single underline and blue
                // text. The char it replaced is pushed under the tag's name so that closeAnchor
                // can restore it.
                final ElementChar tmp = makeHyperlinkChar(currChar);
                cursor.addElement(tmp, null);
            }

            // The link is added after the styled char, so the blue underline covers the link's
            // text.
            currentLink = new ElementLink(link, 0);
            cursor.addElement(currentLink, anchorOpenTag);
            if (doChar)
                cursor.pushChar(anchorOpenTag.getName(), prevChar);
        }
    }

    /**
     * Returns false as soon as any attribute name is in linkExcludedAttributes. Only the list
     * passed in is checked, which openAnchor takes from the tag's own attributes, not inherited
     * ones.
     */
    public boolean allowsHyperlink(final List<HtmlTagAttribute> tagAttributes)
    {
        for (final HtmlTagAttribute tagAtt : tagAttributes)
        {
            final String attName = tagAtt.getName();
            if (linkExcludedAttributes.contains(attName))
                return false;
        }
        return true;
    }

    /**
     * Builds a new char from the current one with a blue underline of code 12 and blue text; the
     * current char is not modified here.
     */
    public ElementChar makeHyperlinkChar(final ElementChar currChar)
    {
        final ElementChar hyperLinkChar = new ElementChar(currChar);
        hyperLinkChar.setUnderline(new UnderlineProperty(12, new ColorProperty("0000FF")));
        hyperLinkChar.setForeColor(new ColorProperty("0000FF"));
        return hyperLinkChar;
    }

    public void closeAnchor(final HtmlTag anchorCloseTag)
    {
        assert anchorCloseTag.isClosing() : "Not a closing anchor tag passed in";

        ensureChar(anchorCloseTag);

        // The link ends before the chars that restore the pre-link format, so the format change
        // falls outside the link.
        if (currentLink != null)
        {
            cursor.addElement(new ElementLinkEnd(), anchorCloseTag);
            currentLink = null;
        }

        boolean removePre = false;
        try
        {
            // With no href no char was saved either, so this pop lands in the catch as well and
            // the swap below is skipped.
            final ElementChar preChar = cursor.popChar(anchorCloseTag.getName());
            final ElementChar newChar = new ElementChar(preChar);
            cursor.addElement(newChar, anchorCloseTag);
            removePre = true;
        }
        catch (final EmptyStackException e)
        {
            LOG.warn(e);
        }

        // The closing char's formatting comes from the base char that applyCharAlteration picks.
        applyCharAlteration(new GenericCloseHandler(anchorCloseTag), anchorCloseTag);

        // The hyperlink-styled char added at open is replaced by the restored pre-link char. The
        // restore char and the close char follow the link end; the restore char, just before the
        // last, is removed and the last is added back.
        if (removePre)
        {
            // drop the element before the last one and put the last one back
            final Element last = cursor.lastElement();
            cursor.removeLast();
            cursor.removeLast();
            cursor.addElement(last, anchorCloseTag);
        }

    }

    /**
     * Adds the bold-off char before popping, so the base char in applyCharAlteration is still the
     * bold entry from openBold and BoldCloseHandler turns bold off on a copy of it.
     */
    public void closeBold(final HtmlTag tag)
    {
        applyBoldClose(tag);
        ensureInitialized();
        pushInlineChar(tag, cursor.currentChar());
    }

    /**
     * If the tag is already on the stack, pops down to and including it. Otherwise pushes the given char for it.
     */
    private void pushInlineChar(final HtmlTag tag, final ElementChar closeElementChar)
    {
        // The stack is searched from the top. If the tag is found, everything down to and
        // including its most recent entry is popped, which also drops inner tags that were left
        // open. If it isn't found, a new entry is pushed only when a char is given.
        final ListIterator<StackEntry> li = inheritedStack.listIterator(inheritedStack.size());
        while (li.hasPrevious())
        {
            final StackEntry tagCharOn = li.previous();
            if (tagCharOn.tagName.equals(tag.getName()))
            {
                while (inheritedStack.size() > 0)
                {
                    if (inheritedStack.pop().tagName.equals(tag.getName()))
                        break;
                }
                return;
            }
        }
        if (closeElementChar != null)
            inheritedStack.push(new StackEntry(tag.getName(), new StyledChar(closeElementChar, tag)));
    }

    /**
     * Pops the div's style entries, then ends its formatting: a div with CSS gets a restoring
     * char, one without gets an empty char. Outside lists it then ends the line, and again after
     * any text still pending.
     */
    public void closeDiv(final HtmlTag tag)
    {
        pushInlineChar(tag, (ElementChar) null);
        // With no paragraph yet there is nothing to end, so no char or break is added.
        if (cursor.currentPara() == null)
            return;

        if (tag != null && tag.getEffectiveAttributes(true).size() > 0)
        {
            applyCharAlteration(new GenericCloseHandler(tag), tag);
        }
        else {
            // A new char is added so text after the div does not continue in the div's char.
            final ElementChar emptyChar = new ElementChar();
            cursor.addElement(emptyChar, null);
        }

        if (!cursor.currentPara().getParaProps().isInList())
        {
            cursor.addElement(new ElementEoln(1), tag);
            pendingLineBreak = true;
            if (cursor.hasText())
            {
                cursor.flushText();
                cursor.addElement(new ElementEoln(1), tag);
            }
        }
    }

    /**
     * Like closeBold, it applies the close before popping, so the base is still the em entry from
     * openEmphasis.
     */
    public void closeEmphasis(final HtmlTag tag)
    {
        applyCharAlteration(italicCloseHandler, tag);
        ensureInitialized();
        pushInlineChar(tag, cursor.currentChar());
    }

    public void closeFont(final HtmlTag tag)
    {
        // Close handlers that pop before applying restore the stack before restoring the char,
        // while bold and italic apply first.
        pushInlineChar(tag, cursor.currentChar());
        applyCharAlteration(fontCloseHandler, tag);
        ensureInitialized();
    }

    public void closeHeading(final HtmlTag tag)
    {
        // The close handler restores the char saved at open before the paragraph is ended.
        applyCharAlteration(new HeadingCloseHandler(tag), tag);
        ensureInitialized();
        ensureChar(tag);
        // openHeading pushed the paragraph's char, the heading style's char and, for a heading with
        // CSS, a third char on top of them: all go, or the heading's style stays for what follows.
        pushInlineChar(tag, (ElementChar) null);
        pushInlineChar(tag, (ElementChar) null);
        pushInlineChar(tag, (ElementChar) null);
        cursor.addElement(new ElementParaEnd((ElementPara) null), tag);
    }

    /**
     * pushInlineChar finds the entry openListItem left under "li" and pops it; the current char
     * passed in is pushed only when no such entry exists.
     */
    public void closeListItem(final HtmlTag tag)
    {
        ensureInitialized();
        ensureChar(tag);
        pushInlineChar(tag, cursor.currentChar());
        cursor.addElement(new ElementParaEnd((ElementPara) null), tag);
    }

    public void closeItalic(final HtmlTag tag)
    {
        pushInlineChar(tag, cursor.currentChar());
        applyCharAlteration(italicCloseHandler, tag);
        ensureInitialized();
    }

    public void closeOrderedList(final HtmlTag tag)
    {
        ensureInitialized();
        pushInlineChar(tag, cursor.currentChar());
    }

    public void closeParagraph(final HtmlTag tag)
    {
        ensureInitialized();
        closeStyles(tag);
        // openParagraph pushed the paragraph's char and, for a paragraph with CSS, a second one
        pushInlineChar(tag, (ElementChar) null);
        cursor.addElement(new ElementParaEnd((ElementPara) null), tag);
    }

    public void closeSpan(final HtmlTag spanCloseTag)
    {
        closeStyles(spanCloseTag);
    }

    public void closeStrike(final HtmlTag tag)
    {
        pushInlineChar(tag, cursor.currentChar());
        applyCharAlteration(strikeCloseHandler, tag);
        ensureInitialized();
    }

    public void closeStrong(final HtmlTag tag)
    {
        pushInlineChar(tag, cursor.currentChar());
        applyBoldClose(tag);
    }

    public void closeSub(final HtmlTag tag)
    {
        pushInlineChar(tag, cursor.currentChar());
        applyCharAlteration(subCloseHandler, tag);
        ensureInitialized();
    }

    public void closeSup(final HtmlTag tag)
    {
        pushInlineChar(tag, cursor.currentChar());
        applyCharAlteration(supCloseHandler, tag);
        ensureInitialized();
    }

    /**
     * Closes open vertical merges in the last row, resolves grid widths, spreads a table height
     * over rows without one, splits a fixed table's width evenly, then adds the table end.
     */
    public void closeTable(final HtmlTag tag)
    {
        // Flushes pending text inside the last cell before the merges are closed.
        ensureChar(tag);
        final ElementTable tableOn = cursor.currentTable();
        if (tableOn != null && tableOn.getRowCount() > 0)
        {
            final ElementRow rowBot = tableOn.getLastRow();
            for (int colInd = 0; colInd < rowBot.getCellCount(); colInd++)
            {
                final ElementCell cell = rowBot.getCell(colInd);
                // Vertical merges still open in the last row are cut off by clearing their span.
                if (cell.isVertMergeStart())
                {
                    cell.setVertMergeSpan(0);
                }
            }
            // Grid widths are resolved only for a table that has rows.
            tableOn.resolveGridWidths();
        }

        HtmlTagAttribute hAttr = tag.findAttribute("height", false);
        if (hAttr != null)
        {
            int height = hAttr.getIntValue();
            int rowHeights = 0;
            int numRowHeights = 0;
            for (int i = 0; i < tableOn.getRowCount(); i++)
            {
                final int rowHeight = tableOn.getRow(i).getRowProps().getRowHeight();
                if (rowHeight > 0)
                {
                    rowHeights += rowHeight;
                    numRowHeights++;
                }
            }
            // Rows without a height share what is left of the table height evenly. For example, a
            // height of 600 with rows of 200, 0 and 0 gives each of the two empty rows 200. Only
            // rows with a height are counted, so the remainder is divided among the others.
            height -= rowHeights;
            numRowHeights = tableOn.getRowCount() - numRowHeights;
            if (numRowHeights > 0)
                height = height / numRowHeights;

            for (int i = 0; i < tableOn.getRowCount(); i++)
            {
                if (tableOn.getRow(i).getRowProps().getRowHeight() <= 0)
                    tableOn.getRow(i).getRowProps().setRowHeight(height);
            }
        }

        // A fixed-layout table splits its width evenly among the cells of each row. For example,
        // 9000 twips across 3 cells gives 3000 each.
        if (tableOn != null && !tableOn.getProps().getAutoFit())
        {
            // Each row is divided by its own cell count, so rows with different numbers of cells
            // get different cell widths.
            int numRows = tableOn.getRowCount();
            for (int i = 0; i < numRows; i++)
            {
                ElementRow row = tableOn.getRow(i);
                int numCells = row.getCellCount();
                for (int j = 0; j < numCells; j++)
                {
                    row.getCell(j).getProps().setWidthSpec('d', tableOn.getProps().getTwipsWidth() / numCells);
                }
            }
        }
        cursor.addElement(new ElementTableEnd((ElementTable) null), tag);
    }

    /**
     * Flushes text, ends the row, and drops any inheritedStack entries left under "tr".
     */
    public void closeRow(final HtmlTag tag)
    {
        ensureChar(tag);
        cursor.addElement(new ElementRowEnd((ElementRow) null), tag);
        pushInlineChar(tag, (ElementChar) null);
    }

    public void closeCell(final HtmlTag tag)
    {
        ensureInitialized();
        ensureChar(tag);
        // An empty cell still gets a paragraph and char before it is closed.
        if (!cursor.hasContent())
            ensureCharContext(tag);
        cursor.addElement(new ElementCellEnd((ElementCell) null), tag);
        pushInlineChar(tag, (ElementChar) null);
    }

    public void closeUnderline(final HtmlTag tag)
    {
        pushInlineChar(tag, cursor.currentChar());
        applyCharAlteration(underlineCloseHandler, tag);
        ensureInitialized();
    }

    public void closeList(final HtmlTag tag)
    {
        ensureInitialized();
        pushInlineChar(tag, cursor.currentChar());
    }

    /**
     * Collapses whitespace and replaces locale symbols, then writes the text into the current char
     * at once. Text that arrives inside a table but outside a cell gets a row and cell of its own.
     */
    public void addText(final HtmlTag textElement)
    {
        // Text between a table's rows (a forEach tag around rows) gets a row of its own, the tag row of a DOCX template.
        final boolean tagRow = cursor.currentTable() != null && !cursor.hasCell();
        if (tagRow)
        {
            createRow(cursor.currentTable(), textElement);
            cursor.addElement(new ElementCell(), textElement);
        }
        // Makes sure a paragraph and a char exist, so text straight after a table, row or cell
        // still has a place to go.
        ensureCharContext(textElement);
        String text = collapseWhitespace(textElement.getText());
        // Text is flushed right away and clears pendingLineBreak, so the next div adds a break.
        text = LocaleSymbols.replaceSymbols(text);
        cursor.appendText(text);
        cursor.flushText();
        pendingLineBreak = false;
        if (tagRow)
        {
            cursor.addElement(new ElementCellEnd((ElementCell) null), textElement);
            cursor.addElement(new ElementRowEnd((ElementRow) null), textElement);
        }
    }

    /**
     * Called when the input ends: initializes if no tag did, and flushes text. With a null tag the
     * new char gets no inherited CSS and no th bold.
     */
    public void flushBody()
    {
        ensureInitialized();
        ensureChar(null);
    }

    /**
     * Dumps the body's element class names as an indented tree, descending into table cells.
     */
    @Override
    public String toString()
    {
        final StringBuffer text = new StringBuffer();
        text.append("Doc" + "\n");
        final ListIterator it = document.getIterator();
        dumpElements(text, it, 0);
        return text.toString();
    }

    /**
     * For a tag with CSS, builds a style char, copies the inherited top into it, applies all the
     * CSS including borders, and pushes it; with no CSS nothing is pushed and null is returned.
     */
    private StyledChar pushTagStyle(final HtmlTag tag)
    {
        if (tag.getEffectiveAttributes(true).size() > 0)
        {
            // A paragraph may be needed first, because text-align, line-height and borders write
            // to the current paragraph.
            if (needsTableChar(tag, tag.getEffectiveAttributes(true)))
                ensurePara(tag);
            final StyledChar newChar = makeStyleChar(tag);
            applyTagChar(newChar, tag);
            applyCssAttrs(newChar, tag.getEffectiveAttributes(true), false);
            inheritedStack.push(new StackEntry(tag.getName(), newChar));
            return newChar;
        }
        return null;
    }

    /**
     * Called for p, li and headings with the paragraph's live char, so the CSS goes onto that char
     * directly and a copy is pushed. It returns null when the tag has no CSS, which openListItem
     * uses to decide whether to drop the entry below.
     */
    private StyledChar pushCharStyle(final HtmlTag tag, final ElementChar charOn)
    {
        if (charOn == null)
        {
            return pushTagStyle(tag);
        }
        if (tag.getEffectiveAttributes(true).size() > 0)
        {
            if (needsTableChar(tag, tag.getEffectiveAttributes(true)))
                ensurePara(tag);
            applyTagChar(charOn, tag);
            applyCssAttrs(charOn, tag.getEffectiveAttributes(true), false);
            // The stack stores a copy of the char after the tag's CSS is applied, so later changes
            // to the live char don't change what is inherited.
            final StyledChar ret = new StyledChar(charOn.copy(3, 0), null);
            inheritedStack.push(new StackEntry(tag.getName(), ret));
            return ret;
        }
        return null;

    }

    /**
     * Records the current char as the tag's inherited style; the matching close removes it through
     * pushInlineChar.
     */
    private void pushCurrentChar(final HtmlTag tag)
    {
        inheritedStack.push(new StackEntry(tag.getName(), new StyledChar(cursor.currentChar(), tag)));
    }

    private StyledChar makeStyleChar(final HtmlTag tag)
    {
        final ElementChar charOn = cursor.currentChar();
        // With no current char, the new style char comes from the master char with its tag left
        // out, or else from the current paragraph. A paragraph is created if there is none.
        if (charOn == null)
        {
            if (masterChar != null)
                return new StyledChar(masterChar.copy(3, 0), null);
            ElementPara paraOn = cursor.currentPara();
            if (paraOn == null)
                paraOn = new ElementPara();
            return new StyledChar(paraOn, tag);
        }
        else
        {
            return new StyledChar(charOn, tag);
        }
    }

    /**
     * Used by ensureChar: the char just added takes the inherited top, or only the tag's text CSS
     * when nothing is inherited.
     */
    private void applyInheritedCss(final HtmlTag tag)
    {
        final ElementChar newChar = cursor.currentChar();
        applyTagChar(newChar, tag);
    }

    private void applyTagChar(final ElementChar newChar, final HtmlTag tag)
    {
        // When a style is inherited from the stack, it replaces the tag's own CSS, which is
        // applied only when nothing is inherited.
        if (!inheritedStack.isEmpty())
        {
            final StyledChar inheritedCssChar = inheritedStack.peek().charOn;
            if (inheritedCssChar != null)
            {
                newChar.copyFrom(inheritedCssChar);
                return;
            }
        }
        // onlyTextProps is true here, so border CSS is not turned into a paragraph border.
        applyCssAttrs(newChar, tag.getEffectiveAttributes(true), true);
    }


    private boolean needsTableChar(HtmlTag tag, List<HtmlTagAttribute> cssAttrs)
    {
        // Tags other than table, tr and td always need a paragraph. Those three need one only for
        // text CSS, or for border CSS outside a table.
        if (!tag.getName().equalsIgnoreCase("table") && !tag.getName().equalsIgnoreCase("tr") && !tag.getName().equalsIgnoreCase("td"))
            return true;
        List<HtmlTagAttribute> borderAttrs = new ArrayList<HtmlTagAttribute>();
        for (int i = 0; i < cssAttrs.size(); i++)
        {
            final HtmlTagAttribute attr = cssAttrs.get(i);
            // Null entries and empty values are skipped, so they never ask for a paragraph.
            if (attr == null || attr.getValue().length() == 0)
                continue;
            switch (attr.getName())
            {
                case "text-align":
                case "text-decoration":
                case "line-height":
                case "color":
                case "font-family":
                case "font-size":
                case "font-style":
                case "font-variant":
                case "font-weight":
                    return true;
                case "border-style":
                case "border-width":
                case "border-color":
                    borderAttrs.add(attr);
                    break;
                default:
                    break;
            }
        }
        if (cursor.currentTable() == null && borderAttrs.size() > 0)
            return true;
        return false;
    }

    /**
     * Applies each known CSS property to the char in list order, so a later duplicate wins and
     * unknown names are ignored. text-align, line-height and borders write to the current
     * paragraph instead of the char.
     */
    private void applyCssAttrs(final ElementChar theChar, final List<HtmlTagAttribute> cssAttrs, final boolean onlyTextProps)
    {
        if (theChar == null)
            return;
        List<HtmlTagAttribute> borderAttrs = new ArrayList<HtmlTagAttribute>();
        for (int i = 0; i < cssAttrs.size(); i++)
        {
            final HtmlTagAttribute attr = cssAttrs.get(i);
            if (attr == null || attr.getValue().length() == 0)
                continue;
            switch (attr.getName())
            {
                case "text-align":
                    applyTextAlign(theChar, attr.getValue());
                    break;
                case "text-decoration":
                    applyTextDecoration(theChar, attr);
                    break;
                case "line-height":
                    applyLineHeight(theChar, attr);
                    break;
                case "color":
                    applyColor(theChar, attr.getValue());
                    break;
                case "font-family":
                    applyFontFamily(theChar, attr.getValue());
                    break;
                case "font-size":
                    applyFontSize(theChar, attr);
                    break;
                case "font-style":
                    applyFontStyle(theChar, attr);
                    break;
                case "font-variant":
                    applyFontVariant(theChar, attr);
                    break;
                case "font-weight":
                    applyFontWeight(theChar, attr);
                    break;
                case "border-style":
                    borderAttrs.add((attr));
                    break;
                case "border-width":
                    borderAttrs.add(attr);
                    break;
                case "border-color":
                    borderAttrs.add(attr);
                    break;
                case "background-color":
                    applyBackgroundColor(theChar, attr.getValue());
                    break;
                default:
                    break;
            }
        }
        // Border CSS on a char becomes a paragraph border, and only outside a table and only when
        // not limited to text properties. A border is made only when border-style is present.
        if (cursor.currentTable() == null && borderAttrs.size() > 0 && !onlyTextProps)
            applyBorderAttrs(theChar, borderAttrs);
    }

    /**
     * Keeps the paragraph's before, line rule and after spacing and changes only the line value;
     * "normal" gives (int) (1.14 * 240) = 273.
     */
    private void applyLineHeight(ElementChar charOn, HtmlTagAttribute attribute)
    {
        SpacingProperty spacing = cursor.currentPara().getParaProps().getSpacing();
        float lineHeight = parseLineHeight(attribute.getValue());
        // The line height is stored as a multiple of 240, so 1.5 gives 360. An unknown value gives
        // 1, which is 240.
        cursor.currentPara().getParaProps().setSpacing(spacing.getBefore(), (int) (lineHeight * 240), spacing.getLineRule(), spacing.getAfter());
    }

    /**
     * Only a plain number, normal or inherit is understood, so "1.5em" or "20px" fail the parse
     * and give 1.
     */
    private float parseLineHeight(String value)
    {
        float ret;
        try
        {
            ret = Float.parseFloat(value);
        }
        catch (NumberFormatException e)
        {
            if (value.toLowerCase().equals("normal"))
                ret = 1.14F;
            else if (value.toLowerCase().equals("inherit"))
            {
                if (cursor.currentPara().getParent() instanceof ElementPara)
                    ret = ((ElementPara) cursor.currentPara().getParent()).getParaProps().getSpacing().getLine().intValue();
                else
                    ret = 1;
            }
            else
                ret = 1;
        }
        return ret;
    }

    /**
     * The last border-width and border-color in the list win; a missing width stays 0 and a
     * missing color stays null. One border is set on all four sides of the current paragraph.
     */
    private void applyBorderAttrs(ElementChar charOn, List<HtmlTagAttribute> attrs)
    {
        String borderType = null;
        int borderWidth = 0;
        ColorProperty borderColor = null;

        for (HtmlTagAttribute attr : attrs)
        {
            if (attr.getName().equals("border-style"))
                borderType = attr.getValue();
            else if (attr.getName().equals("border-width"))
                borderWidth = Math.round(parseSize(attr.getValue(), UNIT_TWIPS));
            else if (attr.getName().equals("border-color"))
            {
                // Border colors are read by name or in numeric form.
                Color color = ColorParser.findNamedColor(attr.getValue());
                if (color == null)
                    color = ColorParser.parseColor(attr.getValue());
                if (color != null)
                    borderColor = new ColorProperty(new RgbColor(color.getRed(), color.getGreen(), color.getBlue()));
            }
        }
        if (borderType == null)
            return;
        Border border = borderForStyle(borderType, borderWidth, borderColor, null);
        cursor.currentPara().getParaProps().setBorder(new BorderProperty(border, border, border, border));
    }

    /**
     * Values are matched exactly, so a value with several keywords, such as "underline
     * line-through", changes nothing.
     */
    private void applyTextDecoration(ElementChar charOn, HtmlTagAttribute attr)
    {
        if (attr.getValue().equals("none") || attr.getValue().equals("initial"))
        {
            charOn.setUnderline(new UnderlineProperty(0));
            charOn.setStrikeThrough(0);
        }
        else if (attr.getValue().equals("underline"))
            charOn.setUnderline(new UnderlineProperty(12));
        else if (attr.getValue().equals("line-through"))
            charOn.setStrikeThrough(1);
    }


    /**
     * Writes to the current paragraph, not the char, which is why needsTableChar asks for a
     * paragraph when text-align is present.
     */
    private void applyTextAlign(ElementChar charOn, String alignAttr)
    {
        if (alignAttr.equalsIgnoreCase("left"))
            cursor.currentPara().getParaProps().setAlignment(new HorzAlignProperty('l'));
        if (alignAttr.equalsIgnoreCase("center"))
            cursor.currentPara().getParaProps().setAlignment(new HorzAlignProperty('c'));
        if (alignAttr.equalsIgnoreCase("right"))
            cursor.currentPara().getParaProps().setAlignment(new HorzAlignProperty('r'));
        if (alignAttr.equalsIgnoreCase("justify"))
            cursor.currentPara().getParaProps().setAlignment(new HorzAlignProperty('j'));
    }

    /**
     * Only parseColor is tried here, without the named-color lookup that the font tag and borders
     * try first.
     */
    private void applyColor(final ElementChar theChar, final String colorAttr)
    {
        Color color = ColorParser.parseColor(colorAttr);
        if (color != null)
            theChar.setForeColor(new ColorProperty(color.getRed(), color.getGreen(), color.getBlue()));
    }

    /**
     * Starts from the char's background, or Background.DEFAULT when it has none, and passes nulls
     * through withValues for every field except the color.
     */
    private void applyBackgroundColor(final ElementChar theChar, final String colorAttr)
    {
        Color color = ColorParser.parseColor(colorAttr);
        if (color != null)
        {
            Background bg = theChar.getBackground();
            if (bg == null)
                bg = Background.DEFAULT;
            bg = bg.withValues(null, new ColorProperty(color.getRed(), color.getGreen(), color.getBlue()), null, null, null, null);
            theChar.setBackground(bg);
        }
    }

    private void applyFontFamily(final ElementChar theChar, final String familyAttr)
    {
        applyFontFace(theChar, familyAttr);
    }

    /**
     * Takes the first family of a comma list and strips quotes, so "'Arial Black', sans-serif"
     * gives Arial Black. The font is added to the header's font table if missing and set on the
     * char; a null value gives an empty name.
     */
    private void applyFontFace(ElementChar theChar, String value)
    {
        final String list = ((value == null) ? "" : value.trim());
        String fontName = list;
        if (list.indexOf(',') != -1)
            fontName = list.substring(0, list.indexOf(',')).trim();
        fontName = StringUtils.replace(fontName, "\"", "");
        fontName = StringUtils.replace(fontName, "'", "");
        final FontAttributes font = new FontAttributes();
        font.setName(fontName);
        document.getHeader().findOrAddFont(font);
        theChar.setFont(new FontProperty(fontName));
    }

    /**
     * The list-style-type of each value of an ol's type attribute.
     */
    private static final Map<String, String> OL_TYPES = Map.of("1", "decimal", "a", "lower-alpha", "A", "upper-alpha", "i", "lower-roman", "I", "upper-roman");

    /**
     * CSS font size keywords.
     */
    private static final HashMap<String, Float> FONT_SIZE_KEYWORDS = new HashMap<String, Float>()
    {
        {
            /* Provide point size values. */
            put("xx-small", 7f);
            put("x-small", 7.5f);
            put("small", 10f);
            put("medium", 12f);
            put("large", 14f);
            put("x-large", 18f);
            put("xx-large", 24f);
        }
    };

    /**
     * With no current char the style char itself is added to the body; otherwise its formatting is
     * copied into the current char. Either way the current char is then pushed as the tag's style.
     */
    private void applyStyleChar(final ElementChar styleChar, final ElementChar charOn, final HtmlTag tag)
    {
        if (charOn == null)
            cursor.addElement(styleChar, tag);
        else
            charOn.copyFrom(styleChar);
        pushCurrentChar(tag);
    }

    /**
     * Keywords are checked first, so "large" gives 28 half points. Otherwise the number is
     * converted from its unit to whole points and doubled: "16px" gives 12 pt and 24. A bare
     * number has no unit and passes through unchanged, so "14" is read as 14 points.
     */
    private void applyFontSize(final ElementChar theChar, final HtmlTagAttribute attr)
    {
        int sizeHalfPts;
        final String value = attr.getValue();
        if (StringUtils.isNullOrEmpty(value))
            /* Invalid attribute value. */
            return;
        final String lcValue = value.toLowerCase().trim();
        /* Check the keywords first. */
        if (FONT_SIZE_KEYWORDS.containsKey(lcValue))
            sizeHalfPts = Math.round(FONT_SIZE_KEYWORDS.get(lcValue) * 2);
        else
        {
            try
            {
                final float sizeUnits = attr.getFloatValue();
                final int unitType = unitTypeOf(value);
                /* Convert to points. */
                final float sizePoints = convertUnits(sizeUnits, unitType, UNIT_POINTS);
                /* The model stores half point sizes. */
                sizeHalfPts = Math.round(sizePoints * 2);
            }
            catch (final Exception ex)
            {
                if (LOG.isInfoEnabled())
                    LOG.info("Error reading font-size of " + value, ex);
                /* Use a default point size. */
                sizeHalfPts = DEFAULT_FONT_HALF_POINTS;
            }
        }
        theChar.setFontSize(sizeHalfPts);
    }

    private void applyFontStyle(final ElementChar charOn, final HtmlTagAttribute attr)
    {
        // "normal" here also clears bold as well as italic.
        if (attr.getValue().equals("normal") || attr.getValue().equals("initial"))
        {
            charOn.setItalic(ToggleProp.OFF);
            charOn.setBold(ToggleProp.OFF);
        }
        else if (attr.getValue().equals("italic") || attr.getValue().equals("oblique"))
            charOn.setItalic(ToggleProp.ON);
    }

    /**
     * Values other than normal, initial and small-caps leave small caps unchanged.
     */
    private void applyFontVariant(final ElementChar charOn, final HtmlTagAttribute attr)
    {
        if (attr.getValue().equals("normal") || attr.getValue().equals("initial"))
            charOn.setSmallCaps(ToggleProp.OFF);
        else if (attr.getValue().equals("small-caps"))
            charOn.setSmallCaps(ToggleProp.ON);
    }

    private void applyFontWeight(final ElementChar charOn, final HtmlTagAttribute attr)
    {
        // Numeric weights above 600 count as bold, so 600 is normal and 700 is bold. "bolder" and
        // "lighter" leave the char unchanged.
        if (attr.getValue().equals("normal") || (NumberUtils.isNumeric(attr.getValue()) && attr.getFloatValue() <= 600))
            charOn.setBold(ToggleProp.OFF);
        else if (attr.getValue().equals("bold") || (NumberUtils.isNumeric(attr.getValue()) && attr.getFloatValue() > 600))
            charOn.setBold(ToggleProp.ON);
    }

    private void applyStyleName(final ElementChar theChar, final String styleName)
    {
        theChar.setStyle(styleName);
    }

    private String collapseWhitespace(final String text)
    {

        // Runs of whitespace become one space, so "a \n\t b" gives "a b". Leading and trailing
        // spaces are kept as a single space.
        if (text == null || text.length() < 1)
            return text;
        final StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            if (Character.isWhitespace(c))
            {
                if ((buf.length() == 0) || (!Character.isWhitespace(buf.charAt(buf.length() - 1))))
                    buf.append(' ');
            }
            else
                buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Each nesting level widens the indent. Rows and cells are printed as fixed labels, and only
     * cell bodies are recursed into.
     */
    private void dumpElements(final StringBuffer text, final ListIterator it, final int level)
    {
        final StringBuffer spaces = new StringBuffer();
        spaces.append(" ");
        for (int levelNum = 0; levelNum < level; levelNum++)
            spaces.append("|  |  |  ");
        final String indent = spaces.toString();
        while (it.hasNext())
        {
            final Element elem = (Element) it.next();
            text.append(indent + "+-" + elem.getClass().getName() + "\n");
            if (elem instanceof ElementTable)
            {
                final ElementTable table = (ElementTable) elem;
                if (table.getRowCount() > 0)
                {
                    for (int rowNum = 0; rowNum < table.getRowCount(); rowNum++)
                    {
                        text.append(indent + "|  +-ElementRow" + "\n");
                        final ElementRow row = table.getRow(rowNum);
                        if (row.getCellCount() > 0)
                        {
                            for (int cellNum = 0; cellNum < row.getCellCount(); cellNum++)
                            {
                                text.append(indent + "|  |  +-ElementCell" + "\n");
                                final ElementCell cell = row.getCell(cellNum);
                                if (cell.getBody().size() > 0)
                                    dumpElements(text, cell.getBody().listIterator(), level + 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A table made here gets autofit and an auto width but none of openTable's attributes.
     */
    private void ensureTable(final HtmlTag tag)
    {
        ensureInitialized();
        ElementTable tableOn = cursor.currentTable();
        if (tableOn == null)
            createTable(tag);
    }

    /**
     * A row made here is added to the current table with an auto width, like a tr's row but
     * without its height.
     */
    private void ensureRow(final HtmlTag tag)
    {
        ensureTable(tag);
        ElementRow rowOn = cursor.currentRow();
        if (rowOn == null)
        {
            final ElementTable tableOn = cursor.currentTable();
            createRow(tableOn, tag);
        }
    }

    /**
     * Returns the cursor's current table after the add, which is the table just added.
     */
    private ElementTable createTable(final HtmlTag tag)
    {
        final ElementTable newTable = new ElementTable();
        newTable.getProps().setAutoFit(true);
        newTable.getProps().setWidthSpec('a', null);
        cursor.addElement(newTable, tag);
        return cursor.currentTable();
    }

    /**
     * Rows start with an auto width; the table argument is not used, since the cursor places the
     * row.
     */
    private void createRow(final ElementTable table, final HtmlTag tag)
    {
        final ElementRow newRow = new ElementRow();
        newRow.getRowProps().setWidthSpec('a', null);
        cursor.addElement(newRow, tag);
    }

    private void ensureCharContext(final HtmlTag tag)
    {
        ensurePara(tag);
        ensureChar(tag, true);
    }

    private void applyCharAlteration(final CharModifier alterMethod, final HtmlTag creatorTag)
    {
        ensureInitialized();

        ensurePara(creatorTag);

        ensureChar(creatorTag, true);
        // The alteration applies only while the cursor has content. When it is empty, the handler
        // is never called. Before the handler is applied, the base char is pushed under the tag's
        // name so the matching close handler can restore it.
        if (cursor.hasContent())
        {
            StyledChar charOn;
            // The base char comes from the innermost inherited style, then from the current char
            // (never for span), then from the master char, and finally from the current paragraph.
            if (!inheritedStack.isEmpty())
                charOn = new StyledChar(inheritedStack.peek().charOn, creatorTag);
            else if (cursor.currentChar() != null && !creatorTag.getName().equals("span"))
                charOn = new StyledChar(cursor.currentChar(), creatorTag);
            else
            {
                if (masterChar != null)
                    charOn = new StyledChar(masterChar, creatorTag);
                else
                    charOn = new StyledChar(cursor.currentPara(), creatorTag);
            }
            // For a close handler this copy is the one its applyTag pops straight back, so the
            // formatting it copies in equals the base char.
            cursor.pushChar(creatorTag.getName(), new ElementChar(charOn));
            // Inherited styles are applied first, then the tag's own change, and then its CSS
            // attributes after the char is added, so CSS overrides the tag's default, for example
            // a b tag with font-weight normal.
            applyTagChar(charOn, creatorTag);
            alterMethod.apply(charOn);
            addChar(charOn, creatorTag);
            applyCssAttrs(charOn, creatorTag.getEffectiveAttributes(true), false);
        }
    }

    private void applyBoldClose(final HtmlTag boldOffTag)
    {
        applyCharAlteration(boldCloseHandler, boldOffTag);
    }

    private StyledChar makeCharFor(final HtmlTag creatorTag)
    {
        ensureInitialized();
        ensureChar(creatorTag);
        ensurePara(creatorTag);
        if (cursor.currentChar() != null)
            return new StyledChar(cursor.currentChar(), creatorTag);
        if (masterChar != null)
        {
            return new StyledChar(masterChar.copy(3, 0), null);
        }
        return new StyledChar(cursor.currentPara(), creatorTag);
    }

    private void addChar(final ElementChar charOn, final HtmlTag tag)
    {
        cursor.addElement(charOn, tag);
    }

    private void startPara(final HtmlTag tag, final boolean seal)
    {
        // With seal set, an empty current paragraph is fixed up before the new one is added. Every
        // caller passes false.
        if (seal)
            cursor.fixEmptyPara();
        ElementPara newPara;
        if (masterPara == null)
        {
            newPara = new ElementPara();
        }
        else
        {
            // Master paragraphs are copied here with copy(3, 0), as master chars are; only
            // ensurePara uses copy(0, 0), for table content.
            newPara = masterPara.copy(3, 0);
        }
        ElementChar newChar;
        cursor.addElement(newPara, tag);
        if (masterChar == null)
        {
            // Each new paragraph gets a first char that copies the master char when there is one,
            // or else a char built from the paragraph. That char is pushed as the tag's inherited
            // style.
            newChar = new StyledChar(newPara, tag);
        }
        else
        {
            newChar = new StyledChar(masterChar.copy(3, 0), null);
        }
        cursor.addElement(newChar, tag);
        pushCurrentChar(tag);
    }

    /**
     * Adds a paragraph only when none is current. Its props come from the master paragraph when
     * there is one, and a table tag's own align attribute is applied to it.
     */
    private void ensurePara(final HtmlTag tag)
    {
        final ElementPara paraOn = cursor.currentPara();
        if (paraOn == null)
        {
            ElementPara newPara;
            if (masterPara == null)
            {
                newPara = new ElementPara();
            }
            else if (hasMasterDoc && tag.getParent() != null && tag.getParent().isTableTag())
            {
                newPara = masterPara.copy(0, 0);
            }
            else
            {
                newPara = masterPara.copy(3, 0);
            }
            if (tag != null && tag.getParent() != null)
            {
                // header cells are centered unless an alignment is given
                if ((tag.getParent().getName().equals("th")))
                {
                    boolean containsAlignment = false;
                    final List<HtmlTagAttribute> attribs = tag.getEffectiveAttributes(true);
                    for (HtmlTagAttribute attr : attribs)
                    {
                        if (attr.getName().equals(HtmlAttrNames.ALIGN))
                        {
                            containsAlignment = true;
                            break;
                        }
                    }
                    if (!containsAlignment)
                        newPara.getParaProps().setAlignment(HorzAlignProperty.CENTER_PROPERTY);
                }
                // a cell's own align attribute aligns its text, as a p's does (CSS text-align comes with the char's CSS)
                if (tag.getParent().isTableTag() && tag.getParent().findAttribute(HtmlAttrNames.ALIGN, false) != null)
                    applyAlign(tag.getParent(), newPara.getParaProps());
            }
            cursor.addElement(newPara, tag);
        }
    }

    /**
     * Does nothing when a char is current. Otherwise adds one from the master char or the current
     * paragraph, and with isApplyInheritedCss copies the inherited top or the tag's text CSS into
     * it.
     */
    private void ensureChar(final HtmlTag tag, final boolean isApplyInheritedCss)
    {
        if (cursor.currentChar() != null)
            return;
        final ElementChar charOn;
        if (masterChar == null)
            charOn = new StyledChar(cursor.currentPara(), tag);
        else
        {
            charOn = new StyledChar(masterChar.copy(3, 0), null);
        }
        if (tag != null && tag.getParent() != null)
        {
            // Text directly inside a th starts bold.
            if ((tag.getParent().getName().equals("th")))
                charOn.setBold(ToggleProp.ON);
        }
        cursor.addElement(charOn, tag);
        if (isApplyInheritedCss && tag != null)
        {
            // applyInheritedCss reads cursor.currentChar(), which is the char just added.
            applyInheritedCss(tag);
        }
    }

    /**
     * Adds a char if the last element sits in a paragraph, then flushes any pending text.
     */
    private void ensureChar(final HtmlTag tag)
    {
        // A new char is added only when the last element sits in a paragraph, and the new char
        // takes the inherited CSS. Pending text is flushed either way.
        if (cursor.hasContent() && cursor.lastElement().getParent() instanceof ElementPara)
            ensureChar(tag, true);
        if (cursor.hasText())
            cursor.flushText();
    }

    private int listNestingLevel(final HtmlTag tag)
    {
        // Only ul and ol ancestors count, and the outermost is level 0. An item with no list
        // ancestor also gets level 0.
        int listLevel = -1;
        HtmlTag parentTagOn = tag.getParent();
        while (parentTagOn != null)
        {
            if (parentTagOn.getName().equals("ul") || parentTagOn.getName().equals("ol"))
                listLevel++;
            parentTagOn = parentTagOn.getParent();
        }
        if (listLevel == -1)
            listLevel = 0;
        return listLevel;
    }

    private void initHeader(final DocHeader masterHdr)
    {
        document = new Document();
        // A master paragraph in a list brings its list definition into the new header and is
        // renumbered to match.
        if (masterPara != null && masterPara.getParaProps().isInList())
        {
            // masterHdr must be non-null whenever the master paragraph is in a list, since its
            // list definition is read from it.
            final int listIndex = masterPara.getParaProps().getListIndex().getIndex();
            final ParaList paraList = masterHdr.getParaListForIndex(listIndex);
            final ParaListIndex paraListIndex = masterHdr.getParaListIndex(listIndex);
            document.getHeader().addParaList(paraList);
            document.getHeader().addParaListIndex(paraListIndex);
            masterPara.getParaProps().setListIndex(new ListIndexProperty(paraListIndex.getIndex()));
        }
        // Styles and theme are copied from the master header only when one is given; format 3 is
        // set either way.
        if (masterHdr != null)
        {
            document.getHeader().copyStylesFrom(masterHdr);
            document.getHeader().setTheme(masterHdr.getTheme());
        }
        document.getHeader().setFormat(3);
        cursor = new HtmlDocBodyBuilder(document.getBody());
    }


    private void initDocument()
    {
        // This runs once. ensureInitialized checks finished, and many handlers call it before use.
        document.getHeader().completeDocument(true, EvsavoReports.getDefFontSize(reportProperties.get("word.version").getInt()), !masterBody.isEmpty());
        initStyles();
        finished = true;
    }

    /**
     * Defines Normal, Default Paragraph Font, Normal Table and List Paragraph, based on Normal,
     * then Heading 1 to 6. Existing styles with the same ids are kept, except headings when
     * useChildStyles is set.
     */
    private void initStyles()
    {
        defineStyle("Normal", "Normal", null, 1);
        defineStyle("DefaultParagraphFont", "Default Paragraph Font", null, 2);
        defineStyle("TableNormal", "Normal Table", null, 3);
        defineStyle("ListParagraph", "List Paragraph", "Normal", 4);
        for (int i = 1; i <= 6; i++)
            defineHeadingStyle(i);
    }

    /**
     * A style with basedOn is created new and linked to its base; one without copies the header's
     * default style of type 1. It becomes the default of its type only when that type has no
     * default yet.
     */
    private void defineStyle(final String id, final String name, final String basedOn, final int type)
    {
        // An existing style of the same id is kept.
        if (getDocument().getHeader().getStyleByName(id) != null)
            return;
        ParaStyle style;
        if (!StringUtils.isNullOrEmpty(basedOn))
        {
            style = ParaStyle.create(getDocument().getHeader(), 1);
            style.setBasedOn(basedOn);
        }
        else {
            style = ParaStyle.copyFor(getDocument().getHeader(), getDocument().getHeader().getDefaultStyle(1));
        }
        style = ParaStyle.withType(style, type);
        style.setDisplayName(name);
        style.setStyleId(id);
        style.setDefaultStyle(getDocument().getHeader().getDefaultStyle(type) == null);
        getDocument().getHeader().addStyle(style);
    }

    private FontAttributes buildFont(final String name)
    {
        final FontAttributes font = new FontAttributes();
        font.setName(name);
        font.setCharSet(0);
        if (name.equals("Times New Roman"))
        {
            font.setFamily(6);
            font.setPitch(2);
        }
        else if (name.equals("Arial"))
        {
            font.setFamily(4);
            font.setPitch(2);
        }
        else if (name.equals("Courier New"))
        {
            font.setFamily(3);
            font.setPitch(1);
        }
        else if (name.equals("Symbol"))
        {
            font.setFamily(7);
            font.setPitch(2);
            font.setCharSet(2);
        }
        else if (name.equals("MS Mincho"))
        {
            font.setFamily(3);
            font.setPitch(1);
            font.setCharSet(128);
        }
        else
        {
            font.setFamily(4);
            font.setPitch(2);
        }
        return getDocument().getHeader().addFontCopy(font);
    }

    private ParaListIndex bulletListIndex()
    {
        final DocHeader hdr = document.getHeader();
        // The bullet list is created once and is afterwards found by the name "ul". Its nine
        // levels cycle the bullets: even levels get a circle, levels 3 and 9 a square, and the
        // rest a dot.
        ParaListIndex listIndex = hdr.getParaListIndexByName("ul");
        if (listIndex != null)
            return listIndex;
        listIndex = new ParaListIndex();
        final ParaList ul = new ParaList(hdr);
        ul.setName("ul");
        ul.setListType(2);
        hdr.addParaList(ul);
        for (int i = 0; i < 9; i++)
        {
            final ParaSubList sublist = new ParaSubList(ul, i);
            sublist.setListId(nextListNumId++);
            sublist.numFormat = new NumberingFormat(NumberingFormat.FORMAT_BULLET);
            if ((i + 1) % 2 == 0)
                sublist.setBulletText("\u25cb");
            else if ((i + 1) % 3 == 0)
                sublist.setBulletText("\u25fe");
            else
                sublist.setBulletText("\u2022");

            // Level 0 indents 720 and each deeper level 720 more, all with a 360 hanging indent.
            IndentProperty indent = computeIndent(i, sublist.getIndent());
            sublist.setIndent(indent.getLeft(), indent.getRight(), indent.getFirstLine(), indent.getHanging());

            listIndex.addSubList(sublist);
            ul.addSubList(sublist);
        }
        listIndex.setListId(ul.getListId());
        hdr.addNamedParaListIndex("ul", listIndex);
        return listIndex;
    }

    private ParaListIndex defaultOrderedList()
    {
        return buildOrderedList("ol", 2);
    }

    private ParaListIndex lowerAlphaList()
    {
        DebugException2.breakIfDebug();
        return buildOrderedList("ol(lower-alpha)", 4);
    }

    private ParaListIndex lowerRomanList()
    {
        DebugException2.breakIfDebug();
        return buildOrderedList("ol(lower-roman)", 5);
    }

    private ParaListIndex upperAlphaList()
    {
        DebugException2.breakIfDebug();
        return buildOrderedList("ol(upper-alpha)", 7);
    }

    private ParaListIndex upperRomanList()
    {
        DebugException2.breakIfDebug();
        return buildOrderedList("ol(upper-roman)", 8);
    }

    private ParaListIndex decimalList()
    {
        DebugException2.breakIfDebug();
        return buildOrderedList("ol(decimal)", 2);
    }

    private ParaListIndex decimalZeroList()
    {
        DebugException2.breakIfDebug();
        return buildOrderedList("ol(decimal-leading-zero)", 3);
    }

    private ParaListIndex buildOrderedList(final String name, final int formatProp)
    {
        final DocHeader hdr = document.getHeader();
        // Each ordered format is built once and found by name. Its levels are numbered from 1, and
        // nextListNumId gives every level a new id.
        ParaListIndex listIndex = hdr.getParaListIndexByName(name);
        if (listIndex != null)
        {
            DebugException2.breakIfDebug();
            return listIndex;
        }

        DebugException2.breakIfDebug();
        listIndex = new ParaListIndex();
        ParaList ol = new ParaList(hdr);
        ol.setName(name);
        ol.setListType(2);
        hdr.addParaList(ol);
        for (int i = 0; i < 9; i++)
        {
            final ParaSubList sublist = new ParaSubList(ol, i);
            sublist.setListId(nextListNumId++);
            sublist.numFormat = new NumberingFormat(formatProp);
            // The bullet text for level i is its 1-based number and a period, so level 0 stores
            // "1. ".
            String bullet = Integer.toString(i + 1) + ". ";
            sublist.setBulletText(bullet);
            sublist.getStart().setValue(1);
            int pos[] = {0};
            sublist.setPositions(pos);
            IndentProperty indent = computeIndent(i, sublist.getIndent());
            sublist.setIndent(indent.getLeft(), indent.getRight(), indent.getFirstLine(), indent.getHanging());
            ol.addSubList(sublist);
        }
        DebugException2.breakIfDebug();
        listIndex.setListId(ol.getListId());
        hdr.addNamedParaListIndex(name, listIndex);
        return listIndex;
    }

    private IndentProperty computeIndent(int level, IndentProperty indentProperty)
    {
        final int afterBullet = 360;
        final int beforeBullet = 720;
        // Each level indents 720 twips more and hangs 360. For example, level 2 gives a left
        // indent of 720 + 1440 = 2160.
        int indent = beforeBullet * level;
        if (indentProperty != null)
            return indentProperty.withOverrides(beforeBullet + indent, null, null, afterBullet);
        else
            return new IndentProperty(beforeBullet + indent, null, null, afterBullet);

    }

    private void defineHeadingStyle(final int headingLevel)
    {
        // With child styles, heading styles are always added, even when one of the same id exists.
        if (!useChildStyles)
        {
            final String styleId = HeadingStyleNames.HEADING_NAMES[headingLevel];
            if (getDocument().getHeader().getStyleByName(styleId) != null)
                return;
        }
        final ParaStyle style = ParaStyle.create(getDocument(), "Normal", 1);
        style.setDisplayName(ParagraphStyleNames.HEADING_STYLE_NAMES[headingLevel]);
        style.setStyleId(HeadingStyleNames.HEADING_NAMES[headingLevel]);
        style.setDefaultStyle(false);
        switch (headingLevel)
        {
            case 1:
                Heading1Format.applyStyle(style.getCharProps());
                break;
            case 2:
                Heading2Format.applyStyle(style.getCharProps());
                break;
            case 3:
                Heading3Format.applyStyle(style.getCharProps());
                break;
            case 4:
                Heading4Format.applyStyle(style.getCharProps());
                break;
            case 5:
                Heading5Format.applyStyle(style.getCharProps());
                break;
            case 6:
                Heading6Format.applyStyle(style.getCharProps());
                break;
            default:
                break;
        }
        getDocument().getHeader().addStyleAutoId(style);
    }

    private static void applyPictSize(final ElementPict pict, final HtmlTag tag, final int xDPI, final int yDPI)
    {
        pict.setExtent(new Extent(pictDimension(tag.findAttribute("width", false), pict, pict.getPixelWidth(), xDPI), pictDimension(tag.findAttribute("height", false), pict, pict.getPixelHeight(), yDPI)));
    }

    private static int pictDimension(final HtmlTagAttribute attr, final ElementPict pict, final int pictPx, final int dpi)
    {
        int twips;
        if (attr != null)
        {
            // Only unitless values are read as twips, so the percent test inside this branch can
            // never be true. A value in any other unit is converted, with unknown units treated as
            // pixels.
            if (unitTypeOf(attr.getValue()) == UNIT_TWIPS)
            {
                twips = Math.round(attr.getFloatValue());
                if (unitTypeOf(attr.getValue()) == UNIT_PERCENT && attr.getFloatValue() > 0)
                {
                    twips = Math.round(convertUnits(attr.getFloatValue(), UNIT_PERCENT, UNIT_TWIPS));
                }
            }
            else
                twips = Math.round(convertUnits(attr.getFloatValue(), unitTypeOf(attr.getValue(), UNIT_PIXELS), UNIT_TWIPS));
        }
        else
        {
            // When the tag gives no size, the image's own pixel size is converted at 15 twips per
            // pixel, ignoring the DPI, and the pict flag records that the size is the native one.
            twips = Math.round(convertUnits(pictPx, UNIT_PIXELS, UNIT_TWIPS));
            pict.setPictFlag(true);
        }
        return twips;
    }


    /**
     * Codes of the units that convertUnits switches on. UNIT_DEFAULT is not among them, so it
     * reaches the default case, which logs and returns the value unchanged.
     */
    public static final int UNIT_TWIPS = 0;
    public static final int UNIT_PIXELS = 1;
    public static final int UNIT_POINTS = 2;
    public static final int UNIT_PICAS = 3;
    public static final int UNIT_PERCENT = 4;
    public static final int UNIT_INCHES = 5;
    /** Returned when a value has no recognized unit. */
    public static final int UNIT_DEFAULT = 10;

    /**
     * With no default, a bare number gives UNIT_DEFAULT, which convertUnits passes through
     * unchanged; applyFontSize relies on this to read "14" as 14 points.
     */
    public static int unitTypeOf(final String value)
    {
        return unitTypeOf(value, UNIT_DEFAULT);

    }

    /**
     * Examines the string to determine which unit is being used.
     */
    public static int unitTypeOf(final String value, final int defaultType)
    {
        // The checks run in order and use substring matching, so "em" counts as picas, "pc" is
        // checked before "pt", and any value containing "in" (such as "inherit") counts as inches.
        // With no match, the given default is returned.
        int type = defaultType;
        if (value.contains("pc") || value.contains("em"))
            type = UNIT_PICAS;
        else if (value.contains("pt"))
            type = UNIT_POINTS;
        else if (value.contains("px"))
            type = UNIT_PIXELS;
        else if (value.contains("%"))
            type = UNIT_PERCENT;
        else if (value.contains("in"))
            type = UNIT_INCHES;
        return type;
    }

    /**
     * Parses a CSS size and converts it to the given unit type. Values without a unit are read as pixels.
     */
    public static float parseSize(final String value, final int unitType)
    {
        // A failed parse is logged and returns 0, so callers get 0 for any value they can't read.
        // Values containing "none" also return 0.
        float retValue = 0;
        String parseValue = value.trim();
        try
        {
            if (parseValue.contains("none"))
            {
                retValue = 0;
            }
            else if (parseValue.contains("pc"))
            {
                // For "1.5pc" in twips: 1.5 × 240 = 360.
                parseValue = parseValue.replace("pc", "");
                retValue = convertUnits(Float.parseFloat(parseValue), UNIT_PICAS, unitType);
            }
            else if (parseValue.contains("pt"))
            {
                parseValue = parseValue.replace("pt", "");
                retValue = convertUnits(Float.parseFloat(parseValue), UNIT_POINTS, unitType);
            }
            else if (parseValue.contains("%"))
            {
                parseValue = parseValue.replace("%", "");
                retValue = convertUnits(Float.parseFloat(parseValue), UNIT_PERCENT, unitType);
            }
            else if (parseValue.contains("in"))
            {
                // "in" is checked after "%", so "0.5in" gives 720 twips.
                parseValue = parseValue.replace("in", "");
                retValue = convertUnits(Float.parseFloat(parseValue), UNIT_INCHES, unitType);
            }
            else
            {
                // This branch also handles "em", which unitTypeOf treats as picas. Here the "em"
                // is left in place, so Float.parseFloat fails and the result is 0.
                parseValue = parseValue.replace("px", "");
                // A bare or px value is read as pixels: "12px" gives 9 points and "12" gives 180
                // twips.
                retValue = convertUnits(Float.parseFloat(parseValue), UNIT_PIXELS, unitType);
            }
        }
        catch (final Exception ex)
        {
            LOG.warn("Unsupported size value: " + parseValue + " in unit type: " + unitType + ". Ommiting value.");
        }
        return retValue;
    }

    /**
     * Converts a value from one unit type to another, truncating the result to a whole number.
     */
    private static float convertUnits(final float value, final int unitType, final int newUnitType)
    {
        // Converts a value between the UNIT_* types, truncating to a whole number. Pixels are
        // taken at 96 per inch, so 1 px = 15 twips and 1 pt = 20 twips; for example 10 px gives
        // 150 twips and 7.5 pt gives 150 twips. Pairs with no case leave the value unchanged.
        float retVal = value;
        switch (unitType)
        {
            // Twips to percent goes through pixels and back to twips, so the result is only the
            // value rounded down to a multiple of 15. For example 100 gives 6 px and then 90.
            case UNIT_TWIPS:
                // 150 twips gives 10 pixels.
                if (newUnitType == UNIT_PIXELS)
                    retVal = (int) (value / 15.0);
                else if (newUnitType == UNIT_POINTS)
                    retVal = (int) (value / .29686);
                else if (newUnitType == UNIT_PICAS)
                    retVal = (int) (value / 3.32088);
                else if (newUnitType == UNIT_PERCENT)
                {
                    retVal = convertUnits(value, unitType, UNIT_PIXELS);
                    retVal = convertUnits(retVal, UNIT_PIXELS, UNIT_TWIPS);
                }
                break;
            case UNIT_PIXELS:
                if (newUnitType == UNIT_TWIPS)
                    retVal = (int) (value * 15.0);
                else if (newUnitType == UNIT_POINTS)
                    retVal = (int) (value * .75);
                else if (newUnitType == UNIT_PICAS)
                    retVal = (int) (value * .625);
                else if (newUnitType == UNIT_PERCENT)
                    retVal = (int) (value * 6.25);
                break;
            // 12 pt to pixels gives (int) (12 * 1.33333) = 15, one short of 16, because the
            // product is truncated.
            case UNIT_POINTS:
                if (newUnitType == UNIT_TWIPS)
                    retVal = (int) (value * 20.0);
                else if (newUnitType == UNIT_PIXELS)
                    retVal = (int) (value * 1.33333);
                else if (newUnitType == UNIT_PICAS)
                    retVal = (int) (value * .83646);
                else if (newUnitType == UNIT_PERCENT)
                    retVal = (int) (value * 8.33333);
                break;
            // One pica is 12 points, 16 pixels and 240 twips here, so 2 picas give 480 twips.
            case UNIT_PICAS:
                if (newUnitType == UNIT_TWIPS)
                    retVal = (int) (value * 240.0);
                else if (newUnitType == UNIT_PIXELS)
                    retVal = (int) (value * 16.0);
                else if (newUnitType == UNIT_POINTS)
                    retVal = (int) (value * 12.0);
                else if (newUnitType == UNIT_PERCENT)
                    retVal = (int) (value * 100.0);
                break;
            // Percent to twips goes through pixels and then back to percent, so the result is not
            // in twips. For example 50 gives (int)(50 * .16) = 8, and then (int)(8 * 6.25) = 50.
            case UNIT_PERCENT:
                if (newUnitType == UNIT_TWIPS)
                {
                    retVal = convertUnits(value, unitType, UNIT_PIXELS);
                    retVal = convertUnits(retVal, UNIT_PIXELS, UNIT_PERCENT);
                }
                else if (newUnitType == UNIT_PIXELS)
                    retVal = (int) (value * .16);
                else if (newUnitType == UNIT_POINTS)
                    retVal = (int) (value * .12);
                else if (newUnitType == UNIT_PICAS)
                    retVal = (int) (value * .01);
                break;
            // One inch is 96 pixels, 72 points and 1440 twips; inches to percent goes to twips
            // first and then through the twips case.
            case UNIT_INCHES:
                if (newUnitType == UNIT_PIXELS)
                    retVal = (int) (value * 96.0f);
                else if (newUnitType == UNIT_TWIPS)
                    retVal = (int) (value * 1440.0f);
                else if (newUnitType == UNIT_PICAS)
                    retVal = (int) (value * 6.0f);
                else if (newUnitType == UNIT_POINTS)
                    retVal = (int) (value * 72.0f);
                else if (newUnitType == UNIT_PERCENT)
                {
                    retVal = convertUnits(value, UNIT_INCHES, UNIT_TWIPS);
                    retVal = convertUnits(retVal, UNIT_TWIPS, UNIT_PERCENT);
                }
                break;
            default:
                // UNIT_DEFAULT and any other code land here, and the value is returned as given.
                LOG.warn("Undefined unit for tag attribute: " + value);
                break;
        }
        return retVal;
    }
}
