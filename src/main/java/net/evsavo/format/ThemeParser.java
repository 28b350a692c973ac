/*
 * Reads a theme part into Theme objects: major and minor fonts, the color scheme, and the fill,
 * line and effect style lists. Handlers keep no state and are held in static maps keyed by
 * qualified element name; an element's handler installs the map for its children on that element's
 * stack frame, and each child is looked up in the nearest enclosing frame that has a map. Each
 * startDocument opens a new current theme, the last one in themes, so one parser can read several
 * theme parts in turn. The theme element and each fill are also captured as raw XML through the
 * reader's fragment calls.
 */
package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.EffectStyle;
import net.evsavo.document.FillStyle;
import net.evsavo.document.OutlineStyle;
import net.evsavo.document.Theme;
import net.evsavo.document.element.drawing.LineElements;
import net.evsavo.env.xml.SaxAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlListener;
import net.evsavo.env.xml.XmlSaxHandler;

class ThemeParser implements XmlListener {

    /**
     * ************* Handler definitions
     */

    private static Map<String, ElementHandler> rootHandlers = new HashMap<String, ElementHandler>();
    static {
        // Only a:theme is recognised at document level; every deeper map becomes active only after
        // its parent's handler installs it, giving the nesting a:theme, a:themeElements, the three
        // schemes, then their slots and values.
        rootHandlers.put("a:theme", new ThemeHandler());
    }

    private static Map<String, ElementHandler> themeElementsHandlers = new HashMap<String, ElementHandler>();
    static {
        themeElementsHandlers.put("a:themeElements", new ThemeElementsHandler());
    }

    private static Map<String, ElementHandler> themeChildHandlers = new HashMap<String, ElementHandler>();
    static {
        themeChildHandlers.put("a:fontScheme", new FontSchemeHandler());
        themeChildHandlers.put("a:clrScheme", new ColorSchemeHandler());
        themeChildHandlers.put("a:fmtScheme", new FormatSchemeHandler());
    }

    private static Map<String, ElementHandler> fontSlotHandlers = new HashMap<String, ElementHandler>();
    static {
        fontSlotHandlers.put("a:majorFont", new MajorFontHandler());
        fontSlotHandlers.put("a:minorFont", new MinorFontHandler());
    }

    private static Map<String, ElementHandler> majorFontHandlers = new HashMap<String, ElementHandler>();
    static {
        // In a:majorFont, a:latin fills two font slots, a:cs and a:ea one each, and each a:font
        // adds a script-specific font; a:minorFont uses the same layout below.
        majorFontHandlers.put("a:latin", new MajorLatinHandler());
        majorFontHandlers.put("a:ea", new MajorEastAsiaHandler());
        majorFontHandlers.put("a:cs", new MajorComplexScriptHandler());
        majorFontHandlers.put("a:font", new MajorFontScriptHandler());
    }

    private static Map<String, ElementHandler> minorFontHandlers = new HashMap<String, ElementHandler>();
    static {
        minorFontHandlers.put("a:latin", new MinorLatinHandler());
        minorFontHandlers.put("a:ea", new MinorEastAsiaHandler());
        minorFontHandlers.put("a:cs", new MinorComplexScriptHandler());
        minorFontHandlers.put("a:font", new MinorFontScriptHandler());
    }

    private static Map<String, ElementHandler> colorSlotHandlers = new HashMap<String, ElementHandler>();
    static {
        // Twelve slot names each get their own ColorSlotHandler instance, but the instances are
        // identical: the element name passed in as qName is what records which slot the following
        // color value belongs to.
        colorSlotHandlers.put("a:accent1", new ColorSlotHandler());
        colorSlotHandlers.put("a:accent2", new ColorSlotHandler());
        colorSlotHandlers.put("a:accent3", new ColorSlotHandler());
        colorSlotHandlers.put("a:accent4", new ColorSlotHandler());
        colorSlotHandlers.put("a:accent5", new ColorSlotHandler());
        colorSlotHandlers.put("a:accent6", new ColorSlotHandler());
        colorSlotHandlers.put("a:hlink", new ColorSlotHandler());
        colorSlotHandlers.put("a:folHlink", new ColorSlotHandler());
        colorSlotHandlers.put("a:dk1", new ColorSlotHandler());
        colorSlotHandlers.put("a:dk2", new ColorSlotHandler());
        colorSlotHandlers.put("a:lt1", new ColorSlotHandler());
        colorSlotHandlers.put("a:lt2", new ColorSlotHandler());
    }

    private static Map<String, ElementHandler> colorValueHandlers = new HashMap<String, ElementHandler>();
    static {
        // Only these two color forms are read; any other child of a slot has no handler and is
        // ignored, so no color is recorded for that slot by this parser.
        colorValueHandlers.put("a:srgbClr", new SrgbColorHandler());
        colorValueHandlers.put("a:sysClr", new SysColorHandler());
    }

    private static Map<String, ElementHandler> formatSchemeHandlers = new HashMap<String, ElementHandler>();
    static {
        formatSchemeHandlers.put("a:fillStyleLst", new FillStyleListHandler());
        formatSchemeHandlers.put("a:lnStyleLst", new LineStyleListHandler());
        formatSchemeHandlers.put("a:effectStyleLst", new EffectStyleListHandler());
        formatSchemeHandlers.put("a:bgFillStyleLst", new BgFillStyleListHandler());
    }

    private static Map<String, ElementHandler> fillHandlers = new HashMap<String, ElementHandler>();
    static {
        // All six fill kinds share FillHandler; whether a fill is a normal or a background fill
        // comes from fillMode, set by the enclosing list's handler.
        fillHandlers.put("a:noFill", new FillHandler());
        fillHandlers.put("a:solidFill", new FillHandler());
        fillHandlers.put("a:gradFill", new FillHandler());
        fillHandlers.put("a:blipFill", new FillHandler());
        fillHandlers.put("a:pattFill", new FillHandler());
        fillHandlers.put("a:grpFill", new FillHandler());
    }

    private static Map<String, ElementHandler> lineHandlers = new HashMap<String, ElementHandler>();
    static {
        // Only a:ln is handled in the line list, so fills nested inside a line style find no
        // handler in this map and never become fill styles.
        lineHandlers.put("a:ln", new LineHandler());
    }

    private static Map<String, ElementHandler> effectHandlers = new HashMap<String, ElementHandler>();
    static {
        effectHandlers.put("a:effectStyle", new EffectStyleHandler());
    }

    /**
     * ************* Instance
     */

    private XmlSaxHandler xmlReader;
    /**
     * Package being read; the theme handler asks it for the current part path and loads that
     * part's rels data from it.
     */
    private OpenXmlPackage docxFile;
    /**
     * Theme handed in by the caller; it becomes the first entry of themes, is what getCurrentTheme
     * returns before any parse, and later themes copy its rels contents.
     */
    private Theme defaultTheme;
    private ArrayList<Theme> themes = new ArrayList<Theme>();

    /**
     * Appends a fresh theme, which becomes the current one.
     */
    public void addTheme() {
        themes.add(new net.evsavo.document.Theme());
    }

    public ArrayList<Theme> getThemes() {
        return themes;
    }

    /**
     * The theme being filled is the last one added; before the first startDocument the list is
     * empty and the default theme is returned instead.
     */
    public Theme getCurrentTheme() {
        if (themes.size() == 0)
            return defaultTheme;
        else
            return themes.get(themes.size() - 1);
    }

    /**
     * Matches the file name stored on each theme; the first match wins, and null comes back when
     * no theme has that name.
     */
    public Theme findTheme(String fileName) {
        for (net.evsavo.document.Theme t : themes)
            if (t.getFileName().equals(fileName))
                return t;
        return null;
    }

    /**
     * Frames are pushed in startElement and popped in endElement; setHandlers writes to whichever
     * frame is on top.
     */
    private List<ParseFrame> stack;     // The handlers for each element
    private int depth;			// Depth of the current element in the parsed template document.
    private int skipDepth;		// Depth from which all elements should be ignored

    ThemeParser(net.evsavo.format.OpenXmlPackage docxFile, Theme theme) {
        this.docxFile = docxFile;
        defaultTheme = theme;
        stack = new net.evsavo.document.ListWrapper();
        // -1 means nothing is being skipped; otherwise it is the stack size at which a skipped
        // element was pushed.
        skipDepth = -1;
        fillMode = FillMode.NONE;
    }

    @Override
    public void startDocument(XmlSaxHandler xmlReader) throws TinyException {
        // The first document reuses the default theme itself; each later one gets a fresh theme
        // that borrows the default theme's rels contents until its own a:theme element replaces
        // them.
        if (themes.size() == 0)
            themes.add(defaultTheme);
        else {       	// we have already parsed another document that has a theme
            addTheme();
            getCurrentTheme().setRelsContents(defaultTheme.getRelsContents());
        }
        this.xmlReader = xmlReader;
        // Root frame whose map lets the first element, a:theme, be found by the upward lookup in
        // startElement.
        stack.add(new ParseFrame(""));
        setHandlers(rootHandlers);
    }

    @Override
    public void endDocument() throws TinyException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws TinyException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws TinyException {
    }

    @Override
    public void startElement(String namespaceURI, String lName, String qName, SaxAttributes attrs) throws TinyException {
        try {
            String name = BaseFormat.qualifyName(namespaceURI, lName);
            stack.add(new ParseFrame(name));
            depth++;
            // Cleared before any early return so that characters are delivered only to an element
            // that actually got a handler.
            currentHandler = null;

            // Inside a skipped subtree the frame is still pushed, so the matching pop in
            // endElement keeps the stack balanced.
            if (skipDepth != -1 && stack.size() >= skipDepth)
                return;

            // find the nearest enclosing element that has handlers
            ListIterator it = stack.listIterator(stack.size() - 1);
            ParseFrame frame;
            // The iterator starts below the new frame, so the walk begins at the parent and climbs
            // until a frame with a map is found; e.g. a:lumMod under a:srgbClr is looked up in
            // colorValueHandlers, because the slot's frame is the nearest one with a map, and is
            // ignored there.
            do {
                if (!it.hasPrevious())
                    return;
                frame = (ParseFrame) it.previous();
            } while (frame.handlers == null);
            currentHandler = (ElementHandler) frame.handlers.get(name);
            if (currentHandler == null) {
                // These wrappers are ignored without skipping, so their children are still matched
                // against the same enclosing map as if the wrapper were absent.
                if (name.equals("w:smartTag") || name.equals("w:customXml"))
                    return;
                // Any other unknown element in the w, o or v namespace is skipped together with
                // its whole subtree; unknown elements in other namespaces are ignored, but their
                // children are still looked up.
                int colon = name.indexOf(':');
                if (colon > 0) {
                    String ns = name.substring(0, colon);
                    if (ns.equals("w") || ns.equals("o") || ns.equals("v"))
                        skipDepth = stack.size();
                }
                return;
            }

            // Remembered so that characters can tell the handler which element the text belongs
            // to.
            currentName = name;
            currentHandler.startElement(this, name, new NamespaceAttributes(attrs));
        } catch (TemplateParseException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void endElement(String namespaceURI, String lName, String qName) throws TinyException {
        try {
            String name = BaseFormat.qualifyName(namespaceURI, lName);
            // Ends are dispatched with the same upward lookup as starts, beginning at the parent
            // frame, so the handler that started an element is the one that ends it; only the
            // first frame with a map is asked, even if it lacks the name.
            if (skipDepth == -1) {
                for (ListIterator it = stack.listIterator(stack.size() - 1); it.hasPrevious(); ) {
                    ParseFrame frame = (ParseFrame) it.previous();
                    if (frame.handlers == null)
                        continue;
                    ElementHandler ctrl = (ElementHandler) frame.handlers.get(name);
                    if (ctrl != null)
                        ctrl.endElement(this, name);
                    break;
                }
            }

            // Popped after dispatch so that the ending handler still sees this element's frame,
            // which FillHandler relies on to find the parent one frame below it.
            stack.remove(stack.size() - 1);
            currentHandler = null;

            // Leaving the skipped element drops the stack below skipDepth and ends skipping; e.g.
            // an unknown w: element pushed at size 5 sets skipDepth to 5, and its own end pops the
            // stack to 4, which resets skipDepth to -1.
            if (stack.size() < skipDepth)
                skipDepth = -1;
        } catch (TemplateParseException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void characters(char buf[], int offset, int len) throws TinyException {
        try {
            // Text goes only to the handler of the element most recently started; every handler
            // here keeps the no-op default, so text content is not read.
            if ((currentHandler != null))
                currentHandler.characters(this, currentName, new String(buf, offset, len));
        } catch (TemplateParseException e) {
            throw new TinyException(e);
        }
    }

    private void setHandlers(Map procs) {
        // Called from a handler's startElement while the top frame is the element being started,
        // so the map applies to that element's descendants.
        stack.get(stack.size() - 1).handlers = procs;
    }

    private ElementHandler currentHandler;
    private String currentName;
    private String currentColorSlot;

    /**
     * name feeds currentPath; handlers stays null unless the element's handler installed a map for
     * its children.
     */
    private static class ParseFrame {
        public String name;
        public Map handlers;

        ParseFrame(String name) {
            this.name = name;
            handlers = null;
        }
    }

    /**
     * This will return a string of the elements in the element stack - which is the XML path to the current element.
     */
    private String currentPath() {
        // The root frame's empty name makes the path start with a slash, and each name is followed
        // by one; e.g. frames "", a:theme, a:themeElements give /a:theme/a:themeElements/.
        StringBuffer path = new StringBuffer();
        for (int ind = 0; ind < stack.size(); ind++)
            path.append(stack.get(ind).name).append('/');
        return path.substring(0, path.length());
    }

    /**
     * Tells FillHandler which theme list a fill element belongs to.
     */
    private enum FillMode {
        /**
         * Not presently collecting fill information.
         */
        NONE,
        /**
         * Collecting fill styles.
         */
        FILL,
        /**
         * Collecting background fill styles.
         */
        BACKGROUND_FILL
    }

    private FillMode fillMode;

    /**
     * Handles the a:theme element: records its name attribute, starts capturing the theme's raw
     * XML, loads the rels part next to the current package part, and stores the part's file name,
     * which findTheme later matches.
     */
    private static class ThemeHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
            try {
                String filenameOn;
                String themeName = attrs == null
                        ? null
                        : attrs.get("name");
                if (themeName != null)
                    parser.getCurrentTheme().setName(themeName);
                // Capture is closed in this handler's endElement, which stores the collected text
                // as the theme's XML.
                parser.xmlReader.startFragment();

                filenameOn = parser.docxFile.getCurrentPath();
                String relsfilename = BaseFormat.relsPathOf(filenameOn);
                parser.getCurrentTheme().setRelsContents(parser.docxFile.getPartData(relsfilename));
                filenameOn = BaseFormat.fileNameOf(filenameOn);
                parser.getCurrentTheme().setFileName(filenameOn);
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.currentPath(), parser.depth);
            }

            parser.setHandlers(themeElementsHandlers);
        }

        @Override
        void endElement(ThemeParser parser, String qName) throws TinyException, TemplateParseException {
            try {
                String xml = parser.xmlReader.endFragment();
                parser.getCurrentTheme().setXml(xml);
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.currentPath(), parser.depth);
            }
        }
    }

    private static class ThemeElementsHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            parser.setHandlers(themeChildHandlers);
        }
    }

    private static class FontSchemeHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            parser.setHandlers(fontSlotHandlers);
        }
    }

    private static class MajorFontHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            parser.setHandlers(majorFontHandlers);
        }
    }

    private static class MajorLatinHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            // The latin typeface fills major slots 0 and 1; a missing or empty typeface leaves
            // both untouched.
            String fontname = attrs.get("typeface");
            if (fontname != null && fontname.length() > 0) {
                parser.getCurrentTheme().setMajorFont(0, fontname);
                parser.getCurrentTheme().setMajorFont(1, fontname);
            }
        }
    }

    private static class MajorEastAsiaHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            String fontname = attrs.get("typeface");
            // a:ea goes to slot 3 and a:cs, handled below, to slot 2; both skip a missing or empty
            // typeface.
            if (fontname != null && fontname.length() > 0)
                parser.getCurrentTheme().setMajorFont(3, fontname);
        }
    }

    private static class MajorComplexScriptHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            String fontname = attrs.get("typeface");
            if (fontname != null && fontname.length() > 0)
                parser.getCurrentTheme().setMajorFont(2, fontname);
        }
    }

    private static class MajorFontScriptHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            String script = attrs.get("script");
            String fontname = attrs.get("typeface");
            // Unlike the fixed slots, script fonts are stored even when script or typeface is
            // absent, so null values reach setMajorScriptFont.
            parser.getCurrentTheme().setMajorScriptFont(script, fontname);
        }
    }

    private static class MinorFontHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            parser.setHandlers(minorFontHandlers);
        }
    }

    private static class MinorLatinHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            // Minor fonts use the same slot numbers as the major ones: latin in 0 and 1, cs in 2,
            // ea in 3.
            String fontname = attrs.get("typeface");
            if (fontname != null && fontname.length() > 0) {
                parser.getCurrentTheme().setMinorFont(0, fontname);
                parser.getCurrentTheme().setMinorFont(1, fontname);
            }
        }
    }

    private static class MinorEastAsiaHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            String fontname = attrs.get("typeface");
            if (fontname != null && fontname.length() > 0)
                parser.getCurrentTheme().setMinorFont(3, fontname);
        }
    }

    private static class MinorComplexScriptHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            String fontname = attrs.get("typeface");
            if (fontname != null && fontname.length() > 0)
                parser.getCurrentTheme().setMinorFont(2, fontname);
        }
    }

    private static class MinorFontScriptHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            String script = attrs.get("script");
            String fontname = attrs.get("typeface");
            parser.getCurrentTheme().setMinorScriptFont(script, fontname);
        }
    }

    private static class ColorSchemeHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            parser.setHandlers(colorSlotHandlers);
        }
    }

    private static class ColorSlotHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            // The slot's element name, e.g. a:accent1, is kept on the parser so that the color
            // child, handled by a different handler, knows where to store its value.
            parser.currentColorSlot = qName;
            parser.setHandlers(colorValueHandlers);
        }
    }

    private static class SrgbColorHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            String colorStr = attrs.get("val");
            // The hex value gets a 0x prefix before parsing, e.g. val FF0000 becomes 0xFF0000.
            net.evsavo.document.RgbColor color = new net.evsavo.document.RgbColor("0x" + colorStr);
            parser.getCurrentTheme().setColor(parser.currentColorSlot, color);
        }
    }

    private static class SysColorHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) {
            // A system color is stored with its name taken from val and its RGB taken from
            // lastClr.
            String colorStr = attrs.get("lastClr");
            net.evsavo.document.RgbColor color = new net.evsavo.document.RgbColor("0x" + colorStr);
            String name = attrs.get("val");
            parser.getCurrentTheme().setSysColor(parser.currentColorSlot, name, color);
        }
    }

    private static class FormatSchemeHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) throws TinyException, TemplateParseException {
            parser.setHandlers(formatSchemeHandlers);
        }
    }

    private static class FillStyleListHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) throws TinyException, TemplateParseException {
            // fillMode stays FILL until this list ends, so each fill child becomes a normal fill
            // style.
            parser.fillMode = FillMode.FILL;
            parser.setHandlers(fillHandlers);
        }

        @Override
        void endElement(ThemeParser parser, String qName) throws TinyException, TemplateParseException {
            // Reset when the list ends so that a fill element outside either list adds no style.
            parser.fillMode = FillMode.NONE;
        }
    }

    private static class BgFillStyleListHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) throws TinyException, TemplateParseException {
            // Same as the fill list, but its children become background fill styles.
            parser.fillMode = FillMode.BACKGROUND_FILL;
            parser.setHandlers(fillHandlers);
        }

        @Override
        void endElement(ThemeParser parser, String qName) throws TinyException, TemplateParseException {
            parser.fillMode = FillMode.NONE;
        }
    }

    private static class FillHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) throws TinyException, TemplateParseException {
            // Each fill child adds one style to the list chosen by fillMode; in NONE mode nothing
            // is added, but the fragment is still captured.
            switch (parser.fillMode) {
                case FILL:
                    parser.getCurrentTheme().addFillStyle(new FillStyle());
                    break;
                case BACKGROUND_FILL:
                    parser.getCurrentTheme().addBgFillStyle(new net.evsavo.format.pptx.BgFillStyle());
                    break;
                default:
                    net.evsavo.env.DebugException2.breakIfDebug();
            }

            try {
                // Capture pairs with endFragment in endElement, which runs for this element
                // because ends use the same lookup as starts.
                parser.xmlReader.startFragment();
            } catch (IOException e) {
                throw new TemplateParseException(e, 2, parser.currentPath(), parser.depth);
            }
        }

        @Override
        void endElement(ThemeParser parser, String qName) throws TinyException, TemplateParseException {
            try {
                String xml = parser.xmlReader.endFragment();
                // Only a background a:blipFill directly under a:bgFillStyleLst keeps its XML: the
                // frame one below the top is the parent because the current frame is not yet
                // popped, and the parsed root becomes the duotone of the theme's background fill
                // style; every other captured fill is dropped.
                if (parser.fillMode == FillMode.BACKGROUND_FILL && qName.equals("a:blipFill")
                        && parser.stack.get(parser.stack.size() - 2).name.equals("a:bgFillStyleLst"))
                    parser.getCurrentTheme().getBgFillStyle().duotone = XmlDocument.parse(xml).getRoot();
            } catch (IOException e) {
                throw new TemplateParseException(e, 2, parser.currentPath(), parser.depth);
            }
        }
    }

    private static class LineStyleListHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) throws TinyException, TemplateParseException {
            parser.setHandlers(lineHandlers);
        }
    }

    private static class LineHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) throws TinyException, TemplateParseException {
            // Absent w or cap attributes are passed as null; a present w must be a decimal integer
            // and cap must match a LineElements.Cap constant name exactly, otherwise valueOf
            // throws.
            OutlineStyle outline = new OutlineStyle(attrs.contains("w") ? Integer.valueOf(attrs.get("w")) : null, attrs.contains("cap") ? LineElements.Cap.valueOf(attrs.get("cap")) : null);
            parser.getCurrentTheme().addLineStyle(outline);
        }
    }

    private static class EffectStyleListHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) throws TinyException, TemplateParseException {
            parser.setHandlers(effectHandlers);
        }
    }

    private static class EffectStyleHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) throws TinyException, TemplateParseException {
            // One empty EffectStyle is added per a:effectStyle; its children are not read, since
            // they are looked up in effectHandlers and do not match.
            parser.getCurrentTheme().addEffectStyle(new EffectStyle());
        }
    }

    /**
     * Default no-op callbacks; each handler overrides only the events it uses and keeps no state
     * of its own, which is why single static instances can serve every parser.
     */
    private static abstract class ElementHandler {
        void startElement(ThemeParser parser, String qName, NamespaceAttributes attrs) throws TinyException, TemplateParseException {
        }

        void characters(ThemeParser parser, String qName, String text) throws TemplateParseException {
        }

        void endElement(ThemeParser parser, String qName) throws TinyException, TemplateParseException {
        }
    }
}
