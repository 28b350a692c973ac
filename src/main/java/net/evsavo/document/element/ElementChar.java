package net.evsavo.document.element;

import java.util.Locale;
import java.util.Objects;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.IPropParent;
import net.evsavo.document.LangProperty;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PropertyChaining;
import net.evsavo.document.PropertyElement;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.Theme;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.FieldData;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.format.pptx.ElementHandler;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.context.ThemeResolver;
import net.evsavo.xmlreport.layout.DocState;

/**
 * An XML Document API to describe the character properties (including font) for subelements of paragraphs. Setter
 * methods only store the direct value. Accessor methods for effective values resolve the value through the property
 * hierarchy (direct, style, document defaults, ...) and use the default if nothing is set.
 * <p/>
 * Toggle properties (bold, italic, etc) can be defined to several states - on (true), off (false) and toggle (meaning
 * toggle the value from the current state).
 */

public class ElementChar extends Element implements IPropParent {

    /**
     * ascii character set
     */
    public final static int REGION_ASCII = 0;
    /**
     * high ansi character set
     */
    public final static int REGION_HANSI = 1;
    /**
     * complex script character set
     */
    public final static int REGION_CS = 2;
    /**
     * language not known
     */
    public final static int HINT_DEFAULT = 0;
    /**
     * language is an East Asian one
     */
    public final static int HINT_EAST_ASIA = 1;
    /**
     * language is a complex script one
     */
    public final static int HINT_CS = 2;
    private FontProperty font;
    private int charset;
    private String fontNameOverride;
    private Integer fontSize;
    private Integer fontSizeCs;
    private ToggleProp bold;
    private ToggleProp boldCs;
    private ToggleProp italic;
    private ToggleProp italicCs;
    private UnderlineProperty underline;
    private LangProperty lang;
    private RgbProperty highlight;
    private Background background;
    private ColorProperty foreColor;
    private ToggleProp hidden;
    private ToggleProp allCaps;
    private ToggleProp smallCaps;
    public Boolean ltr;
    public Boolean complexScript;
    private ToggleProp shadow;
    private ToggleProp emboss;
    private ToggleProp outline;
    private Boolean engrave;
    private Integer scaleChars;
    private Integer strikeThrough;
    private Integer position;
    private Integer vertAlign;
    public XmlElement2 runProps; // the <a:rPr> element
    private String style;
    /**
     * name of animation, if there is one
     */
    public String textEffect;
    /**
     * set if there is a field code on this chunk of text
     */
    public FieldData fieldCode;
    private Integer kern;
    private Integer spacing;
    private Float fontSizeScale;

    // Multiplier applied to a font size to get the superscript/subscript character size.
    private static Float SCRIPT_SCALE = 0.65f;

    // if reference to parent (not just cached style lookup), this is it
    private IPropParent parentProps;


    // cached values
    private FontProperty resolvedFont;       // the resolved font (taking into consideration direct and indirect values)
    private FontProperty chainedFont;        // the font from direct, style, (list) & defaults
    private Boolean cachedBold, cachedBoldCs, cachedItalic, cachedItalicCs;
    private LangProperty cachedLang;
    private Integer cachedFontSize, cachedFontSizeCs;
    private Boolean cachedHidden;
    private Boolean cachedAllCaps, cachedSmallCaps;
    private Integer cachedPosition, cachedVertAlign;
    private Background cachedBackground;
    private RgbProperty cachedHighlight;
    private ColorProperty cachedForeColor;
    private UnderlineProperty cachedUnderline;
    private Integer cachedScaleChars, cachedStrikeThrough;
    private Boolean cachedShadow, cachedEmboss, cachedOutline, cachedEngrave;
    private Integer cachedKern, cachedSpacing;

    // create static to save on overhead
    private static ProcessLang processLang = new ProcessLang();
    private static ProcessFont processFont = new ProcessFont();
    private static ProcessColor processColor = new ProcessColor();
    private static ProcessToggle processToggle = new ProcessToggle();

    /**
     * Constructs a <code>ElementChar</code> with no properties set.
     */
    public ElementChar() {
        super();

        initDefaults();
    }

    /**
     * Constructs a <code>ElementChar</code> with no properties set.
     *
     * @param propParent
     *         properties for our parent. Used to resolve derived characteristics.
     */
    public ElementChar(IPropParent propParent) {
        super();
        initDefaults();

        parentProps = propParent;
    }

    /**
     * Constructs a <code>ElementChar</code> that is a copy of the one supplied.
     *
     * @param propParent
     *         properties for our parent. Used to resolve derived characteristics.
     * @param src
     *         the ElementChar to duplicate.
     */
    public ElementChar(IPropParent propParent, ElementChar src) {
        super(src);
        copyFields(src, true);

        parentProps = propParent;
    }

    /**
     * Constructs a <code>ElementChar</code> that is a copy of the one supplied.
     *
     * @param src
     *         the ElementChar to duplicate.
     */
    public ElementChar(ElementChar src) {
        super(src);
        copyFields(src, true);
    }

    /**
     * Constructs a <code>ElementChar</code> that is a copy of the one supplied.
     *
     * @param src
     *         the ElementChar to duplicate.
     * @param deepCopy
     *         if true, deep copy (e.g. reinstantiate objects), else shallow copy (e.g. copy refs)
     */
    public ElementChar(ElementChar src, boolean deepCopy) {
        super(src);
        copyFields(src, deepCopy);
    }


    // process the constructors
    public ElementChar copy(int copyProps, int copyBody) {
        switch (copyProps) {
            case 0:
                return new ElementChar();
            case 1:
                return new ElementChar(this, false);
            case 3:
                return new ElementChar(this, true);
            default:
                throw new IllegalArgumentException("unknown copyProps = " + copyProps);
        }
    }

    /**
     * A deep copy clones only font, fieldCode and runProps. Every other property object is shared
     * with src in both modes. The parent link and the caches are not copied.
     */
    private void copyFields(ElementChar src, boolean deepCopy) {
        if (deepCopy) {
            hidden = src.hidden; // not deep copy
            allCaps = src.allCaps; // not deep copy
            smallCaps = src.smallCaps; // not deep copy
            highlight = src.highlight; // not deep copy
            background = src.background; // not deep copy
            foreColor = src.foreColor; // not deep copy
            scaleChars = src.scaleChars; // not deep copy
            position = src.position; // not deep copy
            vertAlign = src.vertAlign; // not deep copy
            strikeThrough = src.strikeThrough; // not deep copy
            underline = src.underline; // not deep copy
            shadow = src.shadow; // not deep copy
            emboss = src.emboss; // not deep copy
            outline = src.outline; // not deep copy
            engrave = src.engrave; // not deep copy
            style = src.style; // string
            ltr = src.ltr;
            complexScript = src.complexScript;
            if (src.font != null)
                font = new FontProperty(src.font);
            charset = src.charset;
            fontNameOverride = src.fontNameOverride;
            fontSize = src.fontSize;
            fontSizeCs = src.fontSizeCs;
            bold = src.bold; // not deep copy
            boldCs = src.boldCs; // not deep copy
            italic = src.italic; // not deep copy
            italicCs = src.italicCs; // not deep copy
            lang = src.lang; // not deep copy
            textEffect = src.textEffect; // string
            if (src.fieldCode != null)
                fieldCode = new FieldData(src.fieldCode);
            kern = src.kern;
            spacing = src.spacing;
            if (src.runProps != null)
                runProps = new XmlElement2(src.runProps);
        } else {
            hidden = src.hidden; // not deep copy
            allCaps = src.allCaps; // not deep copy
            smallCaps = src.smallCaps; // not deep copy
            highlight = src.highlight; // not deep copy
            background = src.background; // not deep copy
            foreColor = src.foreColor; // not deep copy
            scaleChars = src.scaleChars; // not deep copy
            position = src.position; // not deep copy
            vertAlign = src.vertAlign; // not deep copy
            strikeThrough = src.strikeThrough; // not deep copy
            underline = src.underline; // not deep copy
            shadow = src.shadow; // not deep copy
            emboss = src.emboss; // not deep copy
            outline = src.outline; // not deep copy
            engrave = src.engrave; // not deep copy
            style = src.style; // string
            ltr = src.ltr;
            complexScript = src.complexScript;
            font = src.font;
            charset = src.charset;
            fontNameOverride = src.fontNameOverride;
            fontSize = src.fontSize;
            fontSizeCs = src.fontSizeCs;
            bold = src.bold; // not deep copy
            boldCs = src.boldCs; // not deep copy
            italic = src.italic; // not deep copy
            italicCs = src.italicCs; // not deep copy
            lang = src.lang; // not deep copy
            textEffect = src.textEffect; // string
            fieldCode = src.fieldCode; // not deep copy
            kern = src.kern;
            spacing = src.spacing;
            runProps = src.runProps; // not deep copy
        }
    }


    /**
     * font, fontSize, fontSizeCs, charset, ltr, complexScript and fontNameOverride are not
     * checked. A char that sets only a font or size still counts as unset.
     */
    public boolean isUnset() {
        if ((hidden == null) && (allCaps == null) && (smallCaps == null) && (highlight == null) && (background == null) &&
                (scaleChars == null) && (position == null) && (vertAlign == null) && (strikeThrough == null) && (underline == null) &&
                (shadow == null) && (emboss == null) && (outline == null) && (engrave == null) && (style == null) && (foreColor == null) &&
                (italic == null) && (bold == null) && (boldCs == null) && (italicCs == null) && (lang == null) && (textEffect == null) &&
                (fieldCode == null) && (kern == null) && (spacing == null) && (runProps == null))
            return true;

        return false;
    }

    /**
     * Initialize all the property values to their defaults. Called by the Element constructors.
     */
    private void initDefaults() {
        smallCaps = null;
        allCaps = null;
        hidden = null;
        background = null;
        foreColor = null;
        strikeThrough = null;
        vertAlign = null;
        position = null;
        scaleChars = null;
        underline = null;
        outline = null;
        emboss = null;
        shadow = null;
        engrave = null;
        style = null;
        ltr = true;
        complexScript = false;
        font = null;
        charset = REGION_ASCII;
        fontSize = null;
        fontSizeCs = null;
        boldCs = null;
        bold = null;
        italicCs = null;
        italic = null;
        lang = null;
        textEffect = null;
        fieldCode = null;
        spacing = null;
        kern = null;
    }


    /**
     * Is this char properties in a bullet property
     *
     * @return true if is
     */
    public boolean isBulletParent() {
        return (parentProps instanceof ElementParaProps);
    }

    /**
     * Set the run properties from OOXML - does not duplicate them.
     *
     * @param value
     *         <rPr> element
     */
    public void setRunProps(XmlElement2 value) {
        runProps = value;
    }

    /**
     * Get the run properties from OOXML - does not duplicate them. If no run props exist, create an empty set.
     *
     * @return <rPr> element
     */
    public XmlElement2 getRunProps() {
        ensureRunProps();
        return runProps;
    }

    /**
     * Update the hyperlink info on this char, if hyperlink.
     *
     * @param srcRels
     *         source relationships (original file)
     * @param destRels
     *         destination relationships (where copying to)
     */
    public void remapHyperlinks(Relationships srcRels, Relationships destRels) {
        if (runProps == null)
            return;
        XmlElement2 hlink = (XmlElement2) runProps.selectSingleNode(ElementHandler.namespaces, "./a:hlinkClick");
        if (hlink == null)
            return; // not a hyperlink
        String rId = hlink.getAttributeValue("r:id", ElementHandler.namespaces.get("r"));
        if (StringUtils.isNullOrEmpty(rId))
            return; // not a hyperlink

        // If the relationship id does not exist in the source, the link element is removed.
        Relationship rel = srcRels.getById(rId);
        if (rel == null)
            hlink.detach(); // remove bogus link

        else if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink")) {
            if (rel.getTarget().toLowerCase().startsWith("wrdp://"))
                hlink.detach(); // remove wrdp:// link

            else {
                // make sure there is a link in new doc with the correct target
                XmlElement2 ndRelationship = destRels.addRelationshipWithMode("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink",
                        rel.getTarget(), "External").toXml().getRoot();
                String idStr = ndRelationship.getAttributeValue("Id");
                int newRId = Integer.parseInt(idStr.substring(3));
                // add link with destination doc id
                hlink.addAttribute("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "rId" + newRId);
            }
        } else {
            // Links to image relationships are removed. Links of other relationship types are left
            // untouched.
            if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")) {
                // remove image link
                hlink.detach();
            }
       }
    }

    /**
     * Get the type of element this is.
     *
     * @return the type.
     */
    @Override
    public int getType() {
        // The value 3 identifies ElementChar among the element types.
        return 3;
    }

    /**
     * Set the paragraph style - must be set or style references will be ignored.
     *
     * @param paraStyle
     *         the style object.  Must be set before reference used.
     */
    public void setParentStyle(ParaStyle paraStyle) {
        parentProps = paraStyle;
    }

    /**
     * Set the header info (if any) in the doc - must be set or header/footer references will be ignored.
     *
     * @param header
     *         the DocHeader (set to null if no header info for text).
     */
    public void setParentHeader(DocHeader header) {
        parentProps = header;
    }

    /**
     * Is the bold property on. Resolves property from style if available.
     *
     * @return true if bold.
     */
    public boolean isBold() {
        if (cachedBold != null)
            return cachedBold;

        // The anonymous reader pulls the raw bold field from each ElementChar in the chain, so the
        // chaining code can read the same field at every level.
        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).bold;
            }
        };

        // The result is cached until setBold, setBoldRegion, setStyle, copyFrom or clearCache
        // resets it. A style change made elsewhere is not seen until clearCache is called.
        cachedBold = resolveBoolProp(propElement, false);
        return cachedBold;
    }

    /**
     * Is the bold (in complex script) property on. Resolves property from style if available.
     *
     * @return true if bold.
     */
    public boolean isBoldCs() {
        if (cachedBoldCs != null)
            return cachedBoldCs;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).boldCs;
            }
        };

        cachedBoldCs = resolveBoolProp(propElement, false);
        return cachedBoldCs;
    }

    /**
     * Is the bold in the specified region property on. Resolves property from style if available.
     *
     * @param region
     *         region to query bold on (REGION_*)
     *
     * @return true if bold.
     */
    public boolean isBoldRegion(int region) {
        return (region == REGION_CS) ? isBoldCs() : isBold();
    }

    /**
     * Set the bold property for the specified region. Bypasses any style or theme value, though property hierarchy will
     * still override (e, g, if text has direct bold value, direct value overrides our set value).
     *
     * @param region
     *         region to set bold on (REGION_*)
     * @param value
     *         true if on, false if off.
     */
    public void setBoldRegion(int region, boolean value) {
        if (region == REGION_CS) {
            boldCs = new ToggleProp(value);
            cachedBoldCs = null;
        } else {
            bold = new ToggleProp(value);
            cachedBold = null;
        }
    }

    /**
     * Is the bold property for the requested character set on. Resolves property from style if available. Uses the
     * charset property to determine which bold property to use.
     *
     * @return the bold property.
     */
    public boolean isBoldForCharset() {
        return (charset == REGION_CS) ? isBoldCs() : isBold();
    }

    /**
     * Is the italic property on. Resolves property from style if available.
     *
     * @return true if italic.
     */
    public boolean isItalic() {
        if (cachedItalic != null)
            return cachedItalic;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).italic;
            }
        };

        cachedItalic = resolveBoolProp(propElement, false);
        return cachedItalic;
    }

    /**
     * Is the italic (in complex script) property on. Resolves property from style if available.
     *
     * @return true if italic.
     */
    public boolean isItalicCs() {
        if (cachedItalicCs != null)
            return cachedItalicCs;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).italicCs;
            }
        };

        cachedItalicCs = resolveBoolProp(propElement, false);
        return cachedItalicCs;
    }

    /**
     * Is the italic in the specified region property on. Resolves property from style if available.
     *
     * @param region
     *         region to query italic on (REGION_*)
     *
     * @return true if italic.
     */
    public boolean isItalicRegion(int region) {
        return (region == REGION_CS) ? isItalicCs() : isItalic();
    }

    /**
     * Set the italic property for the specified region. Bypasses any style or theme value, though property hierarchy
     * will still override (e, g, if text has direct italic value, direct value overrides our set value).
     *
     * @param region
     *         region to set italic on (REGION_*)
     * @param value
     *         true if on, false if off.
     */
    public void setItalicRegion(int region, boolean value) {
        if (region == REGION_CS) {
            italicCs = new ToggleProp(value);
            cachedItalicCs = null;
        } else {
            italic = new ToggleProp(value);
            cachedItalic = null;
        }
    }

    /**
     * Is the italic property for the requested character set on. Resolves property from style if available. Uses the
     * charset property to determine which item property to use.
     *
     * @return the italic property.
     */
    public boolean isItalicForCharset() {
        return (charset == REGION_CS) ? isItalicCs() : isItalic();
    }

    /**
     * Get the language for this object, combined with all states.
     *
     * @return the language property.
     */
    public LangProperty resolveLang() {
        if (cachedLang != null)
            return cachedLang;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return ((ElementChar) property).lang;
            }
        };

        cachedLang = (LangProperty) resolveProperty(propElement, LangProperty.DEFAULT, processLang, false);
        return cachedLang;
    }

    /**
     * Get the left to right property. If not set, uses the direction of the parent paragraph.
     *
     * @return left to right property.
     */
    public boolean isLtr() {
        // The constructors set ltr to true, so the paragraph fallback only applies after ltr is
        // set to null from outside. With no paragraph, the result is left to right.
        if (ltr != null)
            return ltr;

        DebugException2.breakIfDebug(); // this is likely a bug since we should always set this
        ElementPara parentPara = getElementPara();
        if (parentPara == null) {
            DebugException2.breakIfDebug(); // bug? should never get char properties not in para
            return true;
        }
        DebugException2.breakIfDebug();
        // if para props are rtl, so are the chars in it.
        return !parentPara.getParaProps().isRtl();
    }

    /**
     * Set the char properties as the explicit value for this char - overriding anything inherited.
     *
     * @param desiredProperties
     *         the desired character properties.
     */
    @Override
    public void setDiffAsExplicit(Element desiredProperties) {
        // For each property, an explicit value is written only where this char has no direct value
        // and its resolved value differs from the resolved value of desiredProperties. Existing
        // direct values are kept. The getters called along the way fill the caches, which is why
        // clearCache runs at the end.
        ElementChar origChar = (ElementChar) desiredProperties;
        if ((allCaps == null) && (isAllCaps() != origChar.isAllCaps()))
            allCaps = new ToggleProp(origChar.isAllCaps());
        if ((bold == null) && (isBold() != origChar.isBold()))
            bold = new ToggleProp(origChar.isBold());
        if ((boldCs == null) && (isBoldCs() != origChar.isBoldCs()))
            boldCs = new ToggleProp(origChar.isBoldCs());
        if ((emboss == null) && (isEmboss() != origChar.isEmboss()))
            emboss = new ToggleProp(origChar.isEmboss());
        if (!resolveFont().equals(origChar.resolveFont())) {
            // With no direct font, the other char's chained font is copied as-is, including theme
            // references that have not been resolved.
            if (font == null)
                font = origChar.getChainedFont();
            else {
                // see if can just add some direct font name, else set as explicit as theme
                FontProperty origFont = origChar.getChainedFont();
                // Per region, a direct name on this char that has no theme reference of its own
                // wins, and the theme reference is dropped. Otherwise a theme reference (this
                // char's first, then the other's) is used and the direct name is cleared. Only
                // when neither exists is the other char's direct name used.
                String asciiTheme = (this.font.getAsciiTheme() != null) ? this.font.getAsciiTheme() : origFont.getAsciiTheme();
                String hAnsiTheme = (this.font.getHAnsiTheme() != null) ? this.font.getHAnsiTheme() : origFont.getHAnsiTheme();
                String csTheme = (this.font.getCsTheme() != null) ? this.font.getCsTheme() : origFont.getCsTheme();
                String eastAsiaTheme = (this.font.getEastAsiaTheme() != null) ? this.font.getEastAsiaTheme() : origFont.getEastAsiaTheme();
                String ascii;
                if ((this.font.getAscii() != null) && (this.font.getAsciiTheme() == null)) {
                    ascii = this.font.getAscii();
                    asciiTheme = null;
                } else
                    ascii = (asciiTheme != null) ? null : origFont.getAscii();
                String hAnsi;
                if ((this.font.getHAnsi() != null) && (this.font.getHAnsiTheme() == null)) {
                    hAnsi = this.font.getHAnsi();
                    hAnsiTheme = null;
                } else
                    hAnsi = (hAnsiTheme != null) ? null : origFont.getHAnsi();
                String cs;
                if ((this.font.getCs() != null) && (this.font.getCsTheme() == null)) {
                    cs = this.font.getCs();
                    csTheme = null;
                } else
                    cs = (csTheme != null) ? null : origFont.getCs();
                String eastAsia;
                if ((this.font.getEastAsia() != null) && (this.font.getEastAsiaTheme() == null)) {
                    eastAsia = this.font.getEastAsia();
                    eastAsiaTheme = null;
                } else
                    eastAsia = (eastAsiaTheme != null) ? null : origFont.getEastAsia();
                Integer hint = (this.font.getHint() != null) ? this.font.getHint() : origFont.getHint();
                font = new FontProperty(ascii, hAnsi, cs, eastAsia, asciiTheme, hAnsiTheme, csTheme, eastAsiaTheme, hint);
            }
        }
        if ((fontSize == null) && (getEffectiveFontSize() != origChar.getEffectiveFontSize()))
            fontSize = origChar.getEffectiveFontSize();
        if ((fontSizeCs == null) && (getEffectiveFontSizeCs() != origChar.getEffectiveFontSizeCs()))
            fontSizeCs = origChar.getEffectiveFontSizeCs();
        if ((hidden == null) && (isHidden() != origChar.isHidden()))
            hidden = new ToggleProp(origChar.isHidden());
        if ((italic == null) && (isItalic() != origChar.isItalic()))
            italic = new ToggleProp(origChar.isItalic());
        if ((italicCs == null) && (isItalicCs() != origChar.isItalicCs()))
            italicCs = new ToggleProp(origChar.isItalicCs());
        if ((kern == null) && (getEffectiveKern() != origChar.getEffectiveKern()))
            kern = origChar.getEffectiveKern();
        if ((outline == null) && (isOutline() != origChar.isOutline()))
            outline = new ToggleProp(origChar.isOutline());
        if ((position == null) && (getEffectivePosition() != origChar.getEffectivePosition()))
            position = origChar.getEffectivePosition();
        if ((scaleChars == null) && (getEffectiveScaleChars() != origChar.getEffectiveScaleChars()))
            scaleChars = origChar.getEffectiveScaleChars();
        if ((shadow == null) && (isShadow() != origChar.isShadow()))
            shadow = new ToggleProp(origChar.isShadow());
        if ((smallCaps == null) && (isSmallCaps() != origChar.isSmallCaps()))
            smallCaps = new ToggleProp(origChar.isSmallCaps());
        if ((spacing == null) && (getEffectiveSpacing() != origChar.getEffectiveSpacing()))
            spacing = origChar.getEffectiveSpacing();
        if ((strikeThrough == null) && (getEffectiveStrikeThrough() != origChar.getEffectiveStrikeThrough()))
            strikeThrough = origChar.getEffectiveStrikeThrough();
        if ((vertAlign == null) && (getEffectiveVertAlign() != origChar.getEffectiveVertAlign()))
            vertAlign = origChar.getEffectiveVertAlign();

        // Highlights are compared by reference, and a null (auto) highlight on the other side
        // leaves this side unchanged.
        if ((highlight == null) && (getEffectiveHighlight() != origChar.getEffectiveHighlight()))
            highlight = origChar.getEffectiveHighlight();
        // Background, fore color, language and underline are overwritten on any difference, even
        // if this char already has a direct value.
        if (!getEffectiveBackground().equals(origChar.getEffectiveBackground()))
            background = origChar.getEffectiveBackground();
        if (!getForeColorRgb().equals(origChar.getForeColorRgb()))
            foreColor = origChar.getEffectiveForeColor();

        if (!resolveLang().equals(origChar.resolveLang()))
            lang = origChar.resolveLang();

        if (!getEffectiveUnderline().equals(origChar.getEffectiveUnderline()))
            underline = origChar.getEffectiveUnderline();

        // the resolved values were cached while comparing, clear them as the direct props changed
        clearCache();
    }

    /**
     * Set the char properties as the explicit value for this char - overriding anything inherited, but only for
     * theme-based props that are different.
     *
     * @param selfTheme
     *         the source theme.
     * @param otherTheme
     *         the destination theme.
     */
    @Override
    public void setThemeDiffAsExplicit(Theme selfTheme, Theme otherTheme) {
        // The font is rebuilt region by region. Each region whose theme font differs between the
        // two themes gets this theme's resolved name as a direct name, and its theme reference is
        // cleared. This keeps the look after the text moves to the other theme.
        FontProperty fontProp = getChainedFont();
        String asciiTheme = fontProp.getAsciiTheme();
        String hAnsiTheme = fontProp.getHAnsiTheme();
        String csTheme = fontProp.getCsTheme();
        String eastAsiaTheme = fontProp.getEastAsiaTheme();

        Locale locale = getLocale();
        // The locale falls back to US English when the language chain gives no locale for the
        // charset.
        if (locale == null)
            locale = Locale.US;

        String ascii = resolveThemeFont(asciiTheme, selfTheme, otherTheme, locale);
        String hAnsi = resolveThemeFont(hAnsiTheme, selfTheme, otherTheme, locale);
        String cs = resolveThemeFont(csTheme, selfTheme, otherTheme, locale);
        String eastAsia = resolveThemeFont(eastAsiaTheme, selfTheme, otherTheme, locale);

        FontProperty oldFont = fontProp;
        if (ascii != null)
            fontProp = fontProp.update(ascii, fontProp.getHAnsi(), fontProp.getCs(), fontProp.getEastAsia(), null, fontProp.getHAnsiTheme(), fontProp.getCsTheme(), fontProp.getEastAsiaTheme(), fontProp.getHint());
        if (hAnsi != null)
            fontProp = fontProp.update(fontProp.getAscii(), hAnsi, fontProp.getCs(), fontProp.getEastAsia(), fontProp.getAsciiTheme(), null, fontProp.getCsTheme(), fontProp.getEastAsiaTheme(), fontProp.getHint());
        if (cs != null)
            fontProp = fontProp.update(fontProp.getAscii(), fontProp.getHAnsi(), cs, fontProp.getEastAsia(), fontProp.getAsciiTheme(), fontProp.getHAnsiTheme(), null, fontProp.getEastAsiaTheme(), fontProp.getHint());
        if (eastAsia != null)
            fontProp = fontProp.update(fontProp.getAscii(), fontProp.getHAnsi(), fontProp.getCs(), eastAsia, fontProp.getAsciiTheme(), fontProp.getHAnsiTheme(), fontProp.getCsTheme(), null, fontProp.getHint());
        // Reference comparison: setFont is called, and caches cleared, only if at least one update
        // produced a new object.
        if (oldFont != fontProp)
            setFont(fontProp);
    }

    private String resolveThemeFont(String themeFontName, Theme selfTheme, Theme otherTheme, Locale locale) {
        // Returns a font name only when both themes resolve the theme reference to different
        // names. Otherwise it returns null, meaning nothing needs to become explicit.
        String fontName = null;
        if (themeFontName != null) {
            fontName = selfTheme.findFontName(themeFontName, locale);
            String otherFontName = otherTheme.findFontName(themeFontName, locale);
            if ((fontName == null) || (otherFontName == null) || fontName.equals(otherFontName))
                fontName = null;
        }
        return fontName;
    }


    /**
     * Get the direct font name, with no chaining resolution.
     *
     * @return the FontProperty
     */
    public FontProperty getFont() {
        return font;
    }

    /**
     * Set the direct font name, with no chaining resolution.
     *
     * @param fontProp
     *         the direct FontProperty
     */
    public void setFont(FontProperty fontProp) {
        this.font = fontProp;
        resolvedFont = null;
        chainedFont = null; // clear so will be rebuilt
    }

    /**
     * Get the direct font size (half-points), for all regions, with no chaining resolution.
     *
     * @return the font size
     */
    public Integer getFontSize() {
        return fontSize;
    }

    /**
     * Set the explicit the font size. Bypasses any style or theme value, though property hierarchy will still override
     * (e, g, if text has direct bold value, direct value overrides our set value).
     *
     * @param size
     *         the font size (half-points), or null to remove explicit font size
     */
    public void setFontSize(Integer size) {
        fontSize = size;
        cachedFontSize = null;
    }

    /**
     * Get the direct complex script font size (half-points), with no chaining resolution.
     *
     * @return the font size
     */
    public Integer getFontSizeCs() {
        return fontSizeCs;
    }

    /**
     * Set the explicit the complex script font size. Bypasses any style or theme value, though property hierarchy will
     * still override (e, g, if text has direct bold value, direct value overrides our set value).
     *
     * @param sizeCs
     *         the font size (half-points), or null to remove explicit font size
     */
    public void setFontSizeCs(Integer sizeCs) {
        fontSizeCs = sizeCs;
        cachedFontSizeCs = null;
    }

    /**
     * Get the explicit boldness property. There can be 3 states - on/off/toggle. If bold is null, there is no explicit
     * bold property.
     *
     * @return bold property, or null if no explicit attribute.
     */
    public ToggleProp getBold() {
        return bold;
    }

    /**
     * Set a explicit bold property. Bypasses any style or theme value, though property hierarchy will still override
     * (e, g, if text has direct bold value, direct value overrides our set value). There can be 3 states -
     * on/off/toggle. If bold is null, bold is not explicitly set.
     *
     * @param boldValue
     *         bold property, or null if not to be a direct (non-style) property.
     */
    public void setBold(ToggleProp boldValue) {
        bold = boldValue;
        cachedBold = null;
    }

    /**
     * Get the explicit boldness (in complex script) property. There can be 3 states - on/off/toggle. If bold is null,
     * there is no explicit bold property.
     *
     * @return bold property, or null if no explicit attribute.
     */
    public ToggleProp getBoldCs() {
        return boldCs;
    }

    /**
     * Set a explicit bold (in complex script) property. Bypasses any style or theme value, though property hierarchy
     * will still override (e, g, if text has direct bold value, direct value overrides our set value). There can be 3
     * states - on/off/toggle. If bold is null, bold is not explicitly set.
     *
     * @param boldCsValue
     *         bold property, or null if not to be a direct (non-style) property.
     */
    public void setBoldCs(ToggleProp boldCsValue) {
        boldCs = boldCsValue;
        cachedBoldCs = null;
    }

    /**
     * Get the explicit italic property. There can be 3 states - on/off/toggle. If italic is null, there is no explicit
     * italic property.
     *
     * @return italic property, or null if no explicit attribute.
     */
    public ToggleProp getItalic() {
        return italic;
    }

    /**
     * Set a explicit italic property. Bypasses any style or theme value, though property hierarchy will still override
     * (e, g, if text has direct italic value, direct value overrides our set value). There can be 3 states -
     * on/off/toggle. If italic is null, italic is not explicitly set.
     *
     * @param italicValue
     *         italic property, or null if not to be a direct (non-style) property.
     */
    public void setItalic(ToggleProp italicValue) {
        italic = italicValue;
        cachedItalic = null;
    }

    /**
     * Get the explicit italic (in complex script) property. There can be 3 states - on/off/toggle. If italic is null,
     * there is no explicit italic property.
     *
     * @return italic property, or null if no explicit attribute.
     */
    public ToggleProp getItalicCs() {
        return italicCs;
    }

    /**
     * Set a explicit italic (in complex script) property. Bypasses any style or theme value, though property hierarchy
     * will still override (e, g, if text has direct italic value, direct value overrides our set value). There can be 3
     * states - on/off/toggle. If italic is null, italic is not explicitly set.
     *
     * @param italicCsValue
     *         italic property, or null if not to be a direct (non-style) property.
     */
    public void setItalicCs(ToggleProp italicCsValue) {
        italicCs = italicCsValue;
        cachedItalicCs = null;
    }

    /**
     * Get the explicit underline property. If underline is null, there is no explicit underline property.
     *
     * @return explicit underline property, or null if no explicit underline property.
     */
    public UnderlineProperty getUnderline() {
        return underline;
    }

    /**
     * Set a explicit underline property. Bypasses any style or theme value, though property hierarchy will still
     * override (e, g, if text has direct underline value, direct value overrides our set value). If underline is null,
     * underline is not explicitly set.
     *
     * @param underlineValue
     *         explicit underline property, or null if no explicit underline property.
     */
    public void setUnderline(UnderlineProperty underlineValue) {
        underline = underlineValue;
        cachedUnderline = null;
    }

    /**
     * Get the explicit language. If language is not defined, null is returned.
     *
     * @return the language property, or null if not defined.
     */
    public LangProperty getLang() {
        return lang;
    }

    /**
     * Set a explicit language. Bypasses any style or theme value, though property hierarchy will still override. If
     * lang is null, lang is not explicitly set.
     *
     * @param langValue
     *         explicit lang property, or null if no explicit lang property.
     */
    public void setLang(LangProperty langValue) {
        lang = langValue;
        cachedLang = null;
    }

    /**
     * Get the explicit highlight color.
     *
     * @return the explicit highlight color, or null if will use the hierarchy
     */
    public RgbProperty getHighlight() {
        return highlight;
    }

    /**
     * Set a explicit highlight color. Bypasses any style or theme value, though property hierarchy will still override
     * (e, g, if text has direct highlight value, direct value overrides our set value).
     *
     * @param h
     *         the explicit highlight color, or null to not have an override.
     */
    public void setHighlight(RgbProperty h) {
        highlight = h;
        cachedHighlight = null;
    }

    /**
     * Get the explicit background element.
     *
     * @return the explicit background, or null if not set.
     */
    public Background getBackground() {
        return background;
    }

    /**
     * Set a explicit background property. Bypasses any style or theme value, though property hierarchy will still
     * override (e, g, if text has direct background value, direct value overrides our set value).
     *
     * @param backgroundValue
     *         explicit background property, or null if not to be a direct (non-style) property.
     */
    public void setBackground(Background backgroundValue) {
        background = backgroundValue;
        cachedBackground = null;
    }

    /**
     * Get the explicit fore color element.
     *
     * @return the explicit fore color, or null if no explicit fore color.
     */
    public ColorProperty getForeColor() {
        return foreColor;
    }

    /**
     * Set a explicit fore color. Bypasses any style or theme value, though property hierarchy will still override (e, g,
     * if text has direct fore color value, direct value overrides our set value). If value is not set, set it to null.
     *
     * @param foreColorValue
     *         explicit fore color property (null if not to be a direct (non-style) property).
     */
    public void setForeColor(ColorProperty foreColorValue) {
        foreColor = foreColorValue;
        cachedForeColor = null;
    }

    /**
     * Get the explicit hidden property. There can be 3 states - on/off/toggle. If hidden is null, there is no explicit
     * hidden property.
     *
     * @return hidden property, or null if no explicit attribute.
     */
    public ToggleProp getHidden() {
        return hidden;
    }

    /**
     * Set a explicit hidden property. Bypasses any style or theme value, though property hierarchy will still override
     * (e, g, if text has direct hidden value, direct value overrides our set value). There can be 3 states -
     * on/off/toggle. If hidden is null, hidden is not explicitly set.
     *
     * @param hiddenValue
     *         hidden property, or null if not to be a direct (non-style) property.
     */
    public void setHidden(ToggleProp hiddenValue) {
        hidden = hiddenValue;
        cachedHidden = null;
    }

    /**
     * Get the explicit all caps property. There can be 3 states - on/off/toggle. If caps is null, there is no explicit
     * all caps property.
     *
     * @return all caps property, or null if no explicit attribute.
     */
    public ToggleProp getAllCaps() {
        return allCaps;
    }

    /**
     * Set a explicit all caps property. Bypasses any style or theme value, though property hierarchy will still override
     * (e, g, if text has direct all caps value, direct value overrides our set value). There can be 3 states -
     * on/off/toggle. If allCaps is null, all caps is not explicitly set.
     *
     * @param allCapsValue
     *         all caps property, or null if not to be a direct (non-style) property.
     */
    public void setAllCaps(ToggleProp allCapsValue) {
        allCaps = allCapsValue;
        cachedAllCaps = null;
    }

    /**
     * Get the explicit small caps property. There can be 3 states - on/off/toggle. If caps is null, there is no
     * explicit small caps property.
     *
     * @return small caps property, or null if no explicit attribute.
     */
    public ToggleProp getSmallCaps() {
        return smallCaps;
    }

    /**
     * Set a explicit small caps property. Bypasses any style or theme value, though property hierarchy will still
     * override (e, g, if text has direct small caps value, direct value overrides our set value). There can be 3 states
     * - on/off/toggle. If smallCaps is null, small caps is not explicitly set.
     *
     * @param smallCapsValue
     *         small caps property, or null if not to be a direct (non-style) property.
     */
    public void setSmallCaps(ToggleProp smallCapsValue) {
        smallCaps = smallCapsValue;
        cachedSmallCaps = null;
    }

    /**
     * Get the explicit shadow property. There can be 3 states - on/off/toggle. If shadow is null, there is no explicit
     * shadow property.
     *
     * @return shadow property, or null if no explicit attribute.
     */
    public ToggleProp getShadow() {
        return shadow;
    }

    /**
     * Set a explicit shadow property. Bypasses any style or theme value, though property hierarchy will still override
     * (e, g, if text has direct shadow value, direct value overrides our set value). There can be 3 states -
     * on/off/toggle. If shadow is null, shadow is not explicitly set.
     *
     * @param shadowValue
     *         shadow property, or null if not to be a direct (non-style) property.
     */
    public void setShadow(ToggleProp shadowValue) {
        shadow = shadowValue;
        cachedShadow = null;
    }

    /**
     * Get the explicit emboss property. There can be 3 states - on/off/toggle. If emboss is null, there is no explicit
     * emboss property.
     *
     * @return emboss property, or null if no explicit attribute.
     */
    public ToggleProp getEmboss() {
        return emboss;
    }

    /**
     * Set a explicit emboss property. Bypasses any style or theme value, though property hierarchy will still override
     * (e, g, if text has direct emboss value, direct value overrides our set value). There can be 3 states -
     * on/off/toggle. If emboss is null, emboss is not explicitly set.
     *
     * @param embossValue
     *         emboss property, or null if not to be a direct (non-style) property.
     */
    public void setEmboss(ToggleProp embossValue) {
        emboss = embossValue;
        cachedEmboss = null;
    }

    /**
     * Get the explicit outline property. There can be 3 states - on/off/toggle. If outline is null, there is no
     * explicit outline property.
     *
     * @return outline property, or null if no explicit attribute.
     */
    public ToggleProp getOutline() {
        return outline;
    }

    /**
     * Set a explicit outline property. Bypasses any style or theme value, though property hierarchy will still override
     * (e, g, if text has direct outline value, direct value overrides our set value). There can be 3 states -
     * on/off/toggle. If outline is null, outline is not explicitly set.
     *
     * @param outlineValue
     *         outline property, or null if not to be a direct (non-style) property.
     */
    public void setOutline(ToggleProp outlineValue) {
        outline = outlineValue;
        cachedOutline = null;
    }

    /**
     * Get the explicit engrave property. If engrave is null, there is no explicit engrave property.
     *
     * @return engrave property, or null if no explicit attribute.
     */
    public Boolean getEngrave() {
        return engrave;
    }

    /**
     * Set a explicit engrave property. Bypasses any style or theme value, though property hierarchy will still override
     * (e, g, if text has direct engrave value, direct value overrides our set value). If engrave is null, engrave is not
     * explicitly set.
     *
     * @param engraveValue
     *         engrave property, or null if not to be a direct (non-style) property.
     */
    public void setEngrave(Boolean engraveValue) {
        engrave = engraveValue;
        cachedEngrave = null;
    }

    /**
     * Get the explicit character scale percentage (e.g. how much to scale the width of a character). If scaleChars is
     * null, it is not set explicitly.
     *
     * @return how much to scale characters (percent), or null if not set explicitly.
     */
    public Integer getScaleChars() {
        return scaleChars;
    }

    /**
     * Set the character scale percentage (e.g. how much to scale the width of a character). If scaleChars is null, it
     * is not set explicitly.
     *
     * @param scaleCharsValue
     *         how much to scale characters (percent), or null if not to override underlying value.
     */
    public void setScaleChars(Integer scaleCharsValue) {
        scaleChars = scaleCharsValue;
        cachedScaleChars = null;
    }

    /**
     * Get the explicit strike through property. Null means it is not set explicitly.
     *
     * @return strike through property, or null if no explicit attribute.
     */
    public Integer getStrikeThrough() {
        return strikeThrough;
    }

    /**
     * Set a explicit strike-through property. Null means it is not set explicitly.
     *
     * @param strikeThroughValue
     *         strike-through value, or null if not to be a direct (non-style) property.
     */
    public void setStrikeThrough(Integer strikeThroughValue) {
        strikeThrough = strikeThroughValue;
        cachedStrikeThrough = null;
    }

    /**
     * Get the explicit position in half-points by which to raise or lower character in line. Null means it is not set
     * explicitly.
     *
     * @return a positive value represents a raised position and a negative value represents a lowered position. A null
     * means it is not set explicitly.
     */
    public Integer getPosition() {
        return position;
    }

    /**
     * Set a explicit position for the characters.
     *
     * @param positionValue
     *         a positive value represents a raised position and a negative value represents a lowered position. Or null
     *         if should inherit the value.
     */
    public void setPosition(Integer positionValue) {
        position = positionValue;
        cachedPosition = null;
    }

    /**
     * Get the explicit position to move the characters to. Null means it is not set explicitly.
     *
     * @return 0 for no vertical change (the default), 1 for superscript and 2 for subscript. Or null if should inherit
     * the value.
     */
    public Integer getVertAlign() {
        return vertAlign;
    }

    /**
     * Set a explicit move for the characters.
     *
     * @param vertAlignValue
     *         0 for no vertical change (the default), 1 for superscript and 2 for subscript. Or null if should inherit
     *         the value.
     */
    public void setVertAlign(Integer vertAlignValue) {
        vertAlign = vertAlignValue;
        cachedVertAlign = null;
    }

    /**
     * The kerning. This is a getter that ONLY gets the direct property.
     *
     * @return the kerning, or null if not set directly
     */

    public Integer getKern() {
        return kern;
    }

    /**
     * Set the direct kerning.
     *
     * @param kernValue
     *         the kerning, or null if not set directly
     */
    public void setKern(Integer kernValue) {
        kern = kernValue;
        cachedKern = null;
    }

    /**
     * The inter-character spacing. This is a getter that ONLY gets the direct property.
     *
     * @return the spacing, null if not set directly.
     */

    public Integer getSpacing() {
        return spacing;
    }

    /**
     * Set the direct inter-character spacing.
     *
     * @param spacingValue
     *         the spacing (inter-character spacing in a string), null to not modify directly.
     */
    public void setSpacing(Integer spacingValue) {
        spacing = spacingValue;
        cachedSpacing = null;
    }

    /**
     * Set the ratio the font size is scaled by.
     *
     * @param fontSizeScaleValue
     *         the size scale factor as a ratio, or null for none.
     */
    public void setFontSizeScale(Float fontSizeScaleValue) {
        fontSizeScale = fontSizeScaleValue;
    }

    /**
     * Resolve the fore color in this object (replace an indirect color reference with the actual color it refers to).
     *
     * @param resolver
     *         the resolver we are using to express the indirect color into an actual color.
     */
    public void resolveColors(ThemeResolver resolver) {
        resolver.resolveCharTheme(this);
    }

    /**
     * Get the locale of the text for the default region.
     *
     * @return the locale, NULL if not set.
     */
    public Locale getLocale() {
        // charset 3 selects the East Asian locale. Any value other than REGION_CS or 3 uses the
        // Latin locale.
        switch (charset) {
            case REGION_CS:
                return resolveLang().getBidi();
            case 3:
                return resolveLang().getEastAsia();
            default:
                return resolveLang().getLatin();
        }
    }

    /**
     * Get the font name for the default region. If there is an explicit name for the doc, use it. Else use the theme
     * font (if it exists) or the explicit font from the chain of props.
     *
     * @return the font name, NULL if not set.
     */
    public String getFontName() {
        if (fontNameOverride != null)
            return fontNameOverride;

        return getCharsetFontName();
    }

    /**
     * Get the font name for the default region. Uses the theme font (if it exists) or the explicit font from the chain
     * of props.
     *
     * @return the font name, NULL if not set.
     */
    public String getCharsetFontName() {
        return fontNameForRegion(charset);
    }

    /**
     * Get the font name for a region. Uses the theme font (if it exists) or the explicit font from the chain of props.
     *
     * @param region
     *         the region to return the font name if for.
     *
     * @return the font name, NULL if not set.
     */
    public String fontNameForRegion(int region) {
        // Only a direct font on this char is checked for a theme reference here. Theme references
        // that are only inherited through the chain are handled by resolveFont below.
        if (font != null) {
            String themeName = font.getThemeName(region);
            if (themeName != null) {
                // first determine the correct locale for the font
                Locale locale = null;

                // Region 3 is East Asian. Regions 0 and 1 share the Latin locale. Any other value
                // leaves the locale null.
                switch (region) {
                    case 0:
                    case 1:
                        locale = resolveLang().getLatin();
                        break;
                    case 2:
                        locale = resolveLang().getBidi();
                        break;
                    case 3:
                        locale = resolveLang().getEastAsia();
                        break;
                }

                DocHeader docHeader;
                // A DocHeader parent is preferred. Otherwise the enclosing Document's header is
                // used. If neither exists, the code falls through to resolveFont.
                if (parentProps instanceof DocHeader)
                    docHeader = (DocHeader) parentProps;
                else {
                    Document doc = (Document) getParentOfType(TYPE_DOCUMENT);
                    docHeader = (doc != null) ? doc.getHeader() : null;
                }

                if (docHeader != null) {
                    // theme font names beginning with "major" use the major font, else the minor font
                    if (themeName.startsWith("major"))
                        return docHeader.getTheme().getMajorFont(themeName, locale);
                    else
                        return docHeader.getTheme().getMinorFont(themeName, locale);
                }
            }
        }

        FontProperty fonts = resolveFont();
        return fonts.getFontName(region);
    }

    /**
     * Get the font properties that will actually be used to render the text in this area. This resolves the chained
     * values (style, doc defaults) and the indirect values (theme). Uses "Calibri" for names not set at all.
     *
     * @return the accumulated font properties.
     */
    public FontProperty resolveFont() {
        // Resolution order: take the chained font, resolve theme references through the document
        // theme, put "Calibri" in any region with neither a name nor a theme, then fill the rest
        // with direct names. The result is cached until setFont, setFontNames or clearCache.
        if (resolvedFont != null)
            return resolvedFont;

        FontProperty fonts = getChainedFont();

        DocHeader header = getDocHeader();
        // Without a theme, theme references cannot be resolved. Only missing direct names are
        // defaulted, and the theme reference fields are carried through unchanged. The hint
        // defaults to 0 here but is passed through as-is on the themed path.
        if ((header == null) || (header.getTheme() == null)) // if no theme, simplify
        {
            if ((fonts.getAscii() == null) || (fonts.getHAnsi() == null) || (fonts.getCs() == null) || (fonts.getEastAsia() == null)) {
                String ascii = (fonts.getAscii() != null) ? fonts.getAscii() : "Calibri";
                String hAnsi = (fonts.getHAnsi() != null) ? fonts.getHAnsi() : "Calibri";
                String cs = (fonts.getCs() != null) ? fonts.getCs() : "Calibri";
                String eastAsia = (fonts.getEastAsia() != null) ? fonts.getEastAsia() : "Calibri";
                resolvedFont = new FontProperty(ascii, hAnsi, cs, eastAsia, fonts.getAsciiTheme(), fonts.getHAnsiTheme(), fonts.getCsTheme(), fonts.getEastAsiaTheme(),
                        (fonts.getHint() != null) ? fonts.getHint() : 0);
                return resolvedFont;
            }
            // When all four names are present, the chained object itself is cached and returned,
            // not a copy.
            resolvedFont = fonts;
            return fonts; // return directly if all there
        }

        // first resolve any indirect values to a font name
        LangProperty langProp = resolveLang();
        String ascii = (fonts.getAsciiTheme() == null) ? null : resolveFontName(fonts.getAsciiTheme(), header, langProp.getLatin());
        String hAnsi = (fonts.getHAnsiTheme() == null) ? null : resolveFontName(fonts.getHAnsiTheme(), header, langProp.getLatin());
        String cs = (fonts.getCsTheme() == null) ? null : resolveFontName(fonts.getCsTheme(), header, langProp.getBidi());
        String eastAsia = (fonts.getEastAsiaTheme() == null) ? null : resolveFontName(fonts.getEastAsiaTheme(), header, langProp.getEastAsia());

        // 2nd, if no names there at all, slam in default "Calibri".
        if ((ascii == null) && (fonts.getAscii() == null) && (fonts.getAsciiTheme() == null))
            ascii = "Calibri";
        if ((hAnsi == null) && (fonts.getHAnsi() == null) && (fonts.getHAnsiTheme() == null))
            hAnsi = "Calibri";
        if ((cs == null) && (fonts.getCs() == null) && (fonts.getCsTheme() == null))
            cs = "Calibri";
        if ((eastAsia == null) && (fonts.getEastAsia() == null) && (fonts.getEastAsiaTheme() == null))
            eastAsia = "Calibri";

        // finally fill in any remaining values with direct values
        resolvedFont = new FontProperty((ascii != null) ? ascii : fonts.getAscii(), (hAnsi != null) ? hAnsi : fonts.getHAnsi(),
                (cs != null) ? cs : fonts.getCs(), (eastAsia != null) ? eastAsia : fonts.getEastAsia(), fonts.getAsciiTheme(), fonts.getHAnsiTheme(), fonts.getCsTheme(),
                fonts.getEastAsiaTheme(), fonts.getHint());
        return resolvedFont;
    }

    /**
     * Get family-name property. Resolves against hierarchy, but does not resolve theme references (use resolveFont()
     * for that).
     *
     * @return the attribute. Will have values even though nothing was specified explicitly.
     */
    public FontProperty getChainedFont() {
        if (chainedFont != null)
            return chainedFont;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).font;
            }
        };

        chainedFont = (FontProperty) resolveProperty(propElement, new FontProperty(), processFont, false);
        return chainedFont;
    }

    /**
     * Given a theme font reference, return the font name.
     *
     * @param themeFontName
     *         theme font names (w/ variations) to resolve
     * @param header
     *         what theme object to use
     * @param locale
     *         which locale to resolve
     *
     * @return the font name.
     */
    private static String resolveFontName(String themeFontName, DocHeader header, Locale locale) {
        String fontname;
        if (themeFontName.startsWith("major"))
            fontname = header.getTheme().getMajorFont(themeFontName, locale);
        else
            fontname = header.getTheme().getMinorFont(themeFontName, locale);
        // If the document's font list contains the theme font name, that entry's name is returned.
        // This can differ from the theme name, for example in case.
        FontAttributes font = header.findFontByName(fontname);
        if (font != null)
            return font.getName(); // theme font exists in the doc, use that

        // use the given name
        return fontname;
    }

    /**
     * Set the name of the font.
     *
     * @param ascii
     *         value the font property's Ascii, ignored if asciiTheme is set.
     * @param hAnsi
     *         value the font property's hAnsi, ignored if hAnsiTheme is set.
     * @param cs
     *         value the font property's cs, ignored if csTheme is set.
     * @param eastAsia
     *         the font property's eastAsia, ignored if eastAsiaTheme is set.
     * @param asciiTheme
     *         value the font property's Ascii theme reference.
     * @param hAnsiTheme
     *         value the font property's hAnsi theme reference.
     * @param csTheme
     *         value the font property's cs theme reference.
     * @param eastAsiaTheme
     *         the font property's eastAsia theme reference.
     * @param hint
     *         the hint (HINT_*).
     */
    public void setFontNames(String ascii, String hAnsi, String cs, String eastAsia, String asciiTheme, String hAnsiTheme, String csTheme, String eastAsiaTheme, Integer hint) {
        if (this.font == null)
            this.font = new FontProperty(ascii, hAnsi, cs, eastAsia, asciiTheme, hAnsiTheme, csTheme, eastAsiaTheme, hint);
        else
            this.font = font.update(ascii, hAnsi, cs, eastAsia, asciiTheme, hAnsiTheme, csTheme, eastAsiaTheme, hint);
        resolvedFont = null;
        chainedFont = null; // clear so will be rebuilt
    }

    /**
     * Override the font name (if not null) on this char properties. getFontName() returns this name when set.
     *
     * @param fontname
     *         for font.
     */
    public void setFontNameOverride(String fontname) {
        fontNameOverride = fontname;
    }

    /**
     * Get font size (half-points). Resolves property from style if available.
     *
     * @return the font size.
     */
    public int getEffectiveFontSize() {
        if (cachedFontSize != null)
            return cachedFontSize;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).fontSize;
            }
        };

        cachedFontSize = (Integer) resolveProp(propElement, 20);
        return cachedFontSize;
    }

    /**
     * Get font size (half-points) of the complex script region. Resolves property from style if available.
     *
     * @return the font size.
     */
    public int getEffectiveFontSizeCs() {
        if (cachedFontSizeCs != null)
            return cachedFontSizeCs;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).fontSizeCs;
            }
        };

        cachedFontSizeCs = (Integer) resolveProp(propElement, 20);
        return cachedFontSizeCs;
    }

    /**
     * Get font size (half-points) of the requested region. Resolves property from style if available.
     *
     * @param region
     *         region to get font size of (REGION_*)
     *
     * @return the font size.
     */
    public int getFontSizeForRegion(int region) {
        return (region == REGION_CS) ? getEffectiveFontSizeCs() : getEffectiveFontSize();
    }

    /**
     * Set the font size for the specified region. Bypasses any style or theme value, though property hierarchy will
     * still override (e, g, if text has direct value, direct value overrides our set value).
     *
     * @param region
     *         region to set the size on (REGION_*)
     * @param size
     *         the font size (half-points).
     */
    public void setFontSizeForRegion(int region, int size) {
        if (region == REGION_CS) {
            fontSizeCs = size;
            cachedFontSizeCs = null;
        } else {
            fontSize = size;
            cachedFontSize = null;
        }
    }

    /**
     * Get font size (half-points) for the requested character set. Resolves property from style if available. Uses the
     * charset field of the chunk to determine what font size to return.
     *
     * @return the font size.
     */
    public int getFontSizeForCharset() {
        return (charset == REGION_CS) ? getEffectiveFontSizeCs() : getEffectiveFontSize();
    }

    /**
     * Get character set type to use (ASCII, EastAsia or Complex).
     *
     * @return the charset type (REGION_*)
     */
    public int getCharset() {
        return charset;
    }

    /**
     * Set the character set type (ASCII, EastAsia or Complex). This should be set to one of the REGION_* constants.
     *
     * @param charsetValue
     *         the charset type (REGION_*)
     */
    public void setCharset(int charsetValue) {
        this.charset = charsetValue;
    }

    /**
     * Get the font size that was scaled by a superscript/subscript if scaled. Use getRenderFontSize to get the one
     * actually useful for rendering.
     *
     * @param region
     *         the region of the text to scale
     *
     * @return the scaled font size.
     */
    public int getScaledFontSize(int region) {
        // sub/superscript text is reduced to 2/3 of the size
        int rtn = (region == REGION_CS) ? getEffectiveFontSizeCs() : getEffectiveFontSize();
        // Sub- and superscript sizes are reduced to 2/3 with integer division before any
        // fontSizeScale. For example, 24 half-points gives 16. With a scale of 1.5 the result is
        // (int)(16 * 1.5 + 0.5) = 24.
        if (getEffectiveVertAlign() != 0)
            rtn = toPoints(rtn);
        if (fontSizeScale != null)
            return (int) ((rtn * fontSizeScale) + 0.5f);
        return rtn;
    }

    /**
     * Get the fontSizeScale. <p> See {@link ElementChar#setFontSizeScale(Float)} </p>
     *
     * @return the fontSizeScale or null
     */
    public Float getFontSizeScale() {
        return fontSizeScale;
    }

    /**
     * Converts to 2/3 the size of the entered value. Shifting of text is accomplished by a separate property, position.
     *
     * @param halfPoints
     *         the size
     *
     * @return 2/3 of the size
     */
    public static int toPoints(int halfPoints) {
        // The name does not describe the conversion: the result stays in the same unit and is two
        // thirds of the input, truncated. For example, 21 gives 14 and 20 gives 13.
        return (halfPoints * 2) / 3;
    }

    /**
     * Scale a font size to render superscript or subscript.
     *
     * @param halfPoints
     *         the font size
     *
     * @return requested superscript size in same measure as param.
     */
    public static float scaleForScript(float halfPoints) {
        // The factor here is 0.65, which differs from the 2/3 used by toPoints. For example, 24
        // gives 15.6.
        return halfPoints * SCRIPT_SCALE;
    }

    /**
     * Basic text layout uses this to position text to properly render it and its sub/superscript siblings.
     *
     * @param region
     *         the region we are watching
     *
     * @return the position offset
     */
    public int getPositionOffset(int region) {
        // An explicit position takes precedence over vertAlign and is multiplied by 10.
        int pos = getEffectivePosition();
        if (pos != 0)
            return pos * 10;

        int va = getEffectiveVertAlign();
        switch (va) {
            case 1: { // superscript
                // For superscript, the offset is twice the half-point size. For example, 24 gives
                // 48.
                int halfPoints = (region == REGION_CS) ? getEffectiveFontSizeCs() : getEffectiveFontSize();
                return halfPoints * 2;
            }
            case 2: { // subscript
                int _halfPoints = (region == REGION_CS) ? getEffectiveFontSizeCs() : getEffectiveFontSize();
                // For subscript, the offset is -0.8 times the half-point size, truncated toward
                // zero. For example, 24 gives -19.
                return -(_halfPoints * 8) / 10;
            }
            default:
                return 0;
        }
    }

    /**
     * Convenience routine to return the font size to pass to the renderer (same as getScaledFontSize(charset)).
     *
     * @return the font size, scaled if sub/superscript.
     */
    public int getRenderFontSize() {
        return getScaledFontSize(charset);
    }

    /**
     * Is the hidden property on. Resolves property from style if available.
     *
     * @return true if the text is hidden.
     */
    public boolean isHidden() {
        if (cachedHidden != null)
            return cachedHidden;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).hidden;
            }
        };

        cachedHidden = resolveBoolProp(propElement, false);
        return cachedHidden;
    }

    /**
     * Is the all caps property on. Resolves property from style if available.
     *
     * @return true to only show the text as capitals.
     */
    public boolean isAllCaps() {
        if (cachedAllCaps != null)
            return cachedAllCaps;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).allCaps;
            }
        };

        cachedAllCaps = resolveBoolProp(propElement, false);
        return cachedAllCaps;
    }

    /**
     * Is the small caps property on. Always false if this is the bullet char properties.
     *
     * @return true to only show the text in small caps.
     */
    public boolean isSmallCaps() {
        if (cachedSmallCaps != null)
            return cachedSmallCaps;

        // turned off for bullets
        boolean isBulletProps = isBulletParent();

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).smallCaps;
            }
        };

        // Small caps are always off when this char belongs to paragraph props (bullets), whatever
        // the chain says.
        cachedSmallCaps = (!isBulletProps) && resolveBoolProp(propElement, false);
        return cachedSmallCaps;
    }

    /**
     * In half-points, + means raise the text above the alignment line by that amount, - means lower the text under the
     * alignment line by that amount.
     *
     * @return the amount to raise/lower the text.
     */
    public int getEffectivePosition() {
        if (cachedPosition != null)
            return cachedPosition;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).position;
            }
        };

        cachedPosition = (Integer) resolveProp(propElement, 0);
        return cachedPosition;
    }

    /**
     * Get the vertical alignment. Resolves property from style if available.
     *
     * @return 0 for no vertical change, 1 for superscript and 2 for subscript.
     */
    public int getEffectiveVertAlign() {
        if (cachedVertAlign != null)
            return cachedVertAlign;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).vertAlign;
            }
        };

        cachedVertAlign = (Integer) resolveProp(propElement, 0);
        return cachedVertAlign;
    }

    /**
     * Return true if the text does not need to be shifted from the baseline.
     *
     * @return true if no positioning.
     */
    public boolean hasNoPositionShift() // faster than getPositionOffset() != 0
    {
        return ((getEffectiveVertAlign() == 0) && (getEffectivePosition() == 0));
    }

    /**
     * Note that highlight dominates background color.
     *
     * @return Get background/highlight color (RGB) of the text area. Uses highlight color if it exists, else background
     * color. If the color comes from the background and the color is auto, return null.
     */
    public RgbColor getHighlightColor() {
        RgbProperty highlightProp = getEffectiveHighlight();

        if (highlightProp != null)
            return highlightProp.resolveColor(null); // highlight dominates background

        Background color = getEffectiveBackground();

        // Unlike getBackgroundColor, this method does not fall back to paragraph or cell
        // backgrounds.
        if (color.isAuto())
            return null;

        DocHeader hdr = getDocHeader();
        return color.resolve((hdr != null) ? hdr.getTheme() : null, null);
    }

    /**
     * Get background (RGB) of the text area. Uses highlight color if it exists, else background color. If the
     * background is not set on this char, uses the background of the para props and then of the cell props.
     *
     * @return the background color, or null if auto.
     */
    public RgbColor getBackgroundColor() {
        RgbProperty highlightProp = getEffectiveHighlight();

        if (highlightProp != null)
            return highlightProp.resolveColor(null); // highlight dominates background

        Background color = getEffectiveBackground();

        // if not set on the char, try the paragraph and then the cell
        if (color.isAuto()) {
            ElementPara para = getElementPara();
            if (para != null) {
                color = para.getParaProps().getBackground();
                if (color.isAuto()) {
                    ElementCell cell = getElementCell();
                    if (cell != null)
                        color = cell.getProps().getBackground();
                }
            }
        }

        if (color.isAuto())
            return null;

        DocHeader hdr = getDocHeader();
        return color.resolve((hdr != null) ? hdr.getTheme() : null, null);
    }

    /**
     * Has highlight or a background color
     *
     * @return true if has
     */
    public boolean hasHighlight() {
        if (getEffectiveHighlight() != null)
            return true;

        Background background = getEffectiveBackground();
        // A fill color of -1 counts as no background.
        return (background.getFillColor() != null) && (background.getFillColor().intValue() != -1);
    }


    /**
     * Get the background element. Resolves property from style if available.
     *
     * @return what to render
     */
    public Background getEffectiveBackground() {
        if (cachedBackground != null)
            return cachedBackground;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).background;
            }
        };

        cachedBackground = (Background) resolveProp(propElement, Background.NIL);
        return cachedBackground;
    }

    /**
     * Get the highlight of the text area. If the color is auto or not defined at all, return null.
     *
     * @return what to render
     */
    public RgbProperty getEffectiveHighlight() {
        if (cachedHighlight != null)
            return cachedHighlight;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).highlight;
            }
        };

        // AUTO is returned as null and is never cached. Because of this, a char whose effective
        // highlight is auto re-runs the chain lookup on every call.
        RgbProperty color = (RgbProperty) resolveProp(propElement, RgbProperty.AUTO);
        if (color.isAuto())
            return null; // auto means no highlight
        cachedHighlight = color;
        return color;
    }

    /**
     * Return the text color (foreColor). Resolves the color (like theme references in OOXML) and the AUTO color using
     * the background color.
     *
     * @return the foreground color
     */
    public RgbColor getForeColorRgb() {
        // A missing background is replaced with WHITE_ALT before resolving, so an auto fore color
        // is chosen against a background color that is always non-null.
        RgbColor background = getBackgroundColor();
        if (background == null)
            background = RgbColor.WHITE_ALT;
        ColorProperty color = getEffectiveForeColor();

        DocHeader hdr = getDocHeader();
        return color.resolve((hdr != null) ? hdr.getTheme() : null, background);
    }

    /**
     * Get the color of the text foreground (aka text, print out color).
     *
     * @return the color.
     */
    public ColorProperty getEffectiveForeColor() {
        if (cachedForeColor != null)
            return cachedForeColor;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).foreColor;
            }
        };

        cachedForeColor = (ColorProperty) resolveProperty(propElement, ColorProperty.autoColor, processColor, true);
        return cachedForeColor;
    }

    /**
     * The underline setter is all about the color, so this getter guarantees a color is set.
     *
     * @return ALWAYS a underline with a color set.
     */
    public UnderlineProperty getEffectiveUnderline() {
        if (cachedUnderline != null)
            return cachedUnderline;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).underline;
            }
        };

        UnderlineProperty underlineProp = (UnderlineProperty) resolveProperty(propElement, UnderlineProperty.DEFAULT, PropertyChaining.defaultProcessor, true);
        if (underlineProp.getColor() != null) {
            cachedUnderline = underlineProp;
            return underlineProp;
        }

        // When no color is set anywhere in the chain, the underline takes the resolved foreground
        // RGB, so the result always carries a color. The cached value pins that color until the
        // cache is cleared.
        cachedUnderline = new UnderlineProperty(underlineProp.getType(), new ColorProperty(getForeColorRgb()));
        return cachedUnderline;
    }

    /**
     * In percent.
     *
     * @return the percent to scale characters when created.
     */
    public int getEffectiveScaleChars() {
        if (cachedScaleChars != null)
            return cachedScaleChars;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).scaleChars;
            }
        };

        cachedScaleChars = (Integer) resolveProp(propElement, 100);
        return cachedScaleChars;
    }


    /**
     * Get the strike-through value. Resolves property from style if available.
     *
     * @return the strike-through value.
     */
    public int getEffectiveStrikeThrough() {
        if (cachedStrikeThrough != null)
            return cachedStrikeThrough;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).strikeThrough;
            }
        };

        cachedStrikeThrough = (Integer) resolveProp(propElement, 0);
        return cachedStrikeThrough;
    }

    /**
     * Is the shadow property on. Resolves property from style if available.
     *
     * @return true to put a shadow on the text.
     */
    public boolean isShadow() {
        if (cachedShadow != null)
            return cachedShadow;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).shadow;
            }
        };

        cachedShadow = resolveBoolProp(propElement, false);
        return cachedShadow;
    }

    /**
     * Is the emboss property on. Resolves property from style if available.
     *
     * @return true to emboss the text.
     */
    public boolean isEmboss() {
        if (cachedEmboss != null)
            return cachedEmboss;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).emboss;
            }
        };

        cachedEmboss = resolveBoolProp(propElement, false);
        return cachedEmboss;
    }

    /**
     * Is the outline property on. Resolves property from style if available.
     *
     * @return true make the text outline only.
     */
    public boolean isOutline() {
        if (cachedOutline != null)
            return cachedOutline;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).outline;
            }
        };

        cachedOutline = resolveBoolProp(propElement, false);
        return cachedOutline;
    }

    /**
     * Is the engrave property on. Resolves property from style if available.
     *
     * @return true to engrave the text.
     */
    public boolean isEngrave() {
        if (cachedEngrave != null)
            return cachedEngrave;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).engrave;
            }
        };

        Boolean engraveVal = (Boolean) resolveProp(propElement, false);
        cachedEngrave = engraveVal;
        return cachedEngrave;
    }

    /**
     * Get the kerning. Resolves property from style if available.
     *
     * @return the kerning.
     */
    public int getEffectiveKern() {
        if (cachedKern != null)
            return cachedKern;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).kern;
            }
        };

        cachedKern = (Integer) resolveProp(propElement, 0);
        return cachedKern;
    }

    /**
     * Get the inter-character spacing. Resolves property from style if available.
     *
     * @return the spacing.
     */
    public int getEffectiveSpacing() {
        if (cachedSpacing != null)
            return cachedSpacing;

        PropertyElement propElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return (Object) ((ElementChar) property).spacing;
            }
        };

        cachedSpacing = (Integer) resolveProp(propElement, 0);
        return cachedSpacing;
    }

    /**
     * Get the chars font name. If font is in the doc's list of fonts, use that name. Else if available, use the font's
     * alternate name. Else return the font name as recorded.
     *
     * @param docState
     *         what font we have for the doc
     *
     * @return the font name, or an alternate font name if found (NULL if none).
     */
    public String getDocFontName(DocState docState) {
        String fontName = getFontName();

        // If there is a font adjuster, the adjusted name is looked up again. Otherwise the
        // document's spelling of the name replaces the requested one. When the resolved name is
        // not available and the document entry has a non-empty available alternate, the alternate
        // is used.
        FontAttributes fa = docState.getHeader().findFontByName(fontName); // keep the font we originally found through
        if (docState.getProcess() != null) {
            fontName = docState.getProcess().adjustFontName(docState.getHeader(), fontName);
            fa = docState.getHeader().findFontByName(fontName);
        } else if (fa != null)
            fontName = fa.getName();

        boolean useAlternateFont = !docState.getFormatter().isFontAvailable(fontName) && (fa != null);
        if (useAlternateFont) {
            // try the alternate name, if one
            String alternateFont = fa.getAltName();
            if (!org.apache.commons.lang3.StringUtils.isEmpty(alternateFont) && docState.getFormatter().isFontAvailable(alternateFont))
                fontName = alternateFont;
        }

        DebugException2.breakIf((fontName == null) || (fontName.length() == 0));
        return fontName;
    }

    /**
     * Get the char's font height. This is an estimate of the height from the base line to the top of the font (some
     * characters, like &#x2708 extend above this). This value can be used to predict the max line height in a line.
     *
     * @param docState
     *         what font we have for the doc
     *
     * @return the font height.
     */
    public int getDocFontHeight(DocState docState) {
        FontAttributes fa = docState.getHeader().findFontByName(getDocFontName(docState));
        if (fa != null)
            return getDocFontSize(docState);

        // If the document font name is not found, the region's resolved name is tried next. The
        // height 4 is returned when neither is found.
        fa = docState.getHeader().findFontByName(fontNameForRegion(getCharset())); // if none found, use codepage's font
        if (fa != null)
            return getDocFontSize(docState);

        DebugException2.breakIfDebug(); // do we have a bugged font?
        return 4;
    }

    /**
     * Get the char's font size that we need. This is the render font size, adjusted by the doc state if it has an
     * adjuster.
     *
     * @param docState
     *         what font we have for the doc
     *
     * @return the font size.
     */
    public int getDocFontSize(DocState docState) {
        int rtn = getRenderFontSize();
        if (docState.getProcess() != null)
            return docState.getProcess().adjustFontSize(rtn);
        return rtn;
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementChar))
            return false;

        ElementChar src = (ElementChar) obj;

        if (!(ToggleProp.areEqual(src.hidden, hidden)))
            return false;

        if (!(ToggleProp.areEqual(src.allCaps, allCaps)))
            return false;

        if (!(ToggleProp.areEqual(src.smallCaps, smallCaps)))
            return false;

        if ((src.highlight == null) != (highlight == null))
            return false;
        if ((highlight != null) && !src.highlight.equals(highlight))
            return false;

        if ((src.background == null) != (background == null))
            return false;
        if ((background != null) && !src.background.equals(background))
            return false;

        if ((src.foreColor == null) != (foreColor == null))
            return false;
        if ((foreColor != null) && !src.foreColor.equals(foreColor))
            return false;

        if ((src.scaleChars == null) != (scaleChars == null))
            return false;
        if ((scaleChars != null) && !src.scaleChars.equals(scaleChars))
            return false;

        if ((src.position == null) != (position == null))
            return false;
        if ((position != null) && !src.position.equals(position))
            return false;

        if ((src.vertAlign == null) != (vertAlign == null))
            return false;
        if ((vertAlign != null) && !src.vertAlign.equals(vertAlign))
            return false;

        if ((src.strikeThrough == null) != (strikeThrough == null))
            return false;
        if ((strikeThrough != null) && !src.strikeThrough.equals(strikeThrough))
            return false;

        if ((src.underline == null) != (underline == null))
            return false;
        if ((underline != null) && !src.underline.equals(underline))
            return false;

        // ltr and complexScript are Boolean objects compared with !=, so this compares references
        // rather than values.
        if (src.ltr != ltr)
            return false;

        if (src.complexScript != complexScript)
            return false;

        if (!(ToggleProp.areEqual(src.shadow, shadow)))
            return false;

        if (!(ToggleProp.areEqual(src.emboss, emboss)))
            return false;

        if (!(ToggleProp.areEqual(src.outline, outline)))
            return false;

        if ((src.engrave == null) != (engrave == null))
            return false;
        if ((engrave != null) && !src.engrave.equals(engrave))
            return false;

        if ((src.style == null) != (style == null))
            return false;
        if ((style != null) && !src.style.equals(style))
            return false;

        if ((src.font == null) != (font == null))
            return false;
        if ((font != null) && !src.font.equals(font))
            return false;

        if (src.getCharset() != getCharset())
            return false;

        if ((src.fontSize == null) != (fontSize == null))
            return false;
        if ((fontSize != null) && !src.fontSize.equals(fontSize))
            return false;

        if ((src.fontSizeCs == null) != (fontSizeCs == null))
            return false;
        if ((fontSizeCs != null) && !src.fontSizeCs.equals(fontSizeCs))
            return false;

        if (!(ToggleProp.areEqual(src.bold, bold)))
            return false;

        if (!(ToggleProp.areEqual(src.boldCs, boldCs)))
            return false;

        if (!(ToggleProp.areEqual(src.italic, italic)))
            return false;

        if (!(ToggleProp.areEqual(src.italicCs, italicCs)))
            return false;

        if ((src.lang == null) != (lang == null))
            return false;
        if ((lang != null) && !src.lang.equals(lang))
            return false;

        if ((src.fieldCode == null) != (fieldCode == null))
            return false;
        // Field codes are compared by field type only. fontNameOverride and textEffect are not
        // compared.
        if ((fieldCode != null) && (src.fieldCode.getFieldType() != fieldCode.getFieldType()))
            return false;

        if ((src.kern == null) != (kern == null))
            return false;
        if ((kern != null) && !src.kern.equals(kern))
            return false;

        if ((src.spacing == null) != (spacing == null))
            return false;
        if ((spacing != null) && !src.spacing.equals(spacing))
            return false;

        if ((src.runProps == null) != (runProps == null))
            return false;
        if ((runProps != null) && !src.runProps.equals(runProps))
            return false;

        return true;
    }

    /**
     * Resets the properties to their defaults.
     */
    public void reset() {
        initDefaults();
    }


    /**
     * Copy all properties of the source into this char (this char is totally overlayed).
     *
     * @param src
     *         the ElementChar supplying the properties
     */
    public void copyFrom(ElementChar src) {
        // Every direct property is replaced and the caches are cleared, but parentProps and
        // fontSizeScale are kept. runProps is cloned, while fieldCode and the other objects are
        // shared.
        font = src.font;
        fontSize = src.fontSize;
        fontSizeCs = src.fontSizeCs;
        bold = src.bold;
        boldCs = src.boldCs;
        italic = src.italic;
        italicCs = src.italicCs;
        underline = src.underline;
        lang = src.lang;
        hidden = src.hidden;
        allCaps = src.allCaps;
        smallCaps = src.smallCaps;
        ltr = src.ltr;
        complexScript = src.complexScript;
        shadow = src.shadow;
        emboss = src.emboss;
        outline = src.outline;
        engrave = src.engrave;
        scaleChars = src.scaleChars;
        strikeThrough = src.strikeThrough;
        position = src.position;
        vertAlign = src.vertAlign;
        style = src.style;
        textEffect = src.textEffect;
        fieldCode = src.fieldCode;
        kern = src.kern;
        spacing = src.spacing;
        fontNameOverride = src.fontNameOverride;
        charset = src.charset;
        foreColor = src.foreColor;
        background = src.background;
        highlight = src.highlight;
        if (src.runProps != null)
            runProps = new XmlElement2(src.runProps);
        else
            runProps = null;

        clearCache();
    }

    /**
     * The rPr element is created lazily in the drawing namespace, so getRunProps never returns
     * null.
     */
    private void ensureRunProps() {
        if (runProps == null)
            runProps = XmlElement2.createElement("a:rPr", "xmlns:a", ElementHandler.namespaces.get("a"));
    }

    private Object resolveProp(PropertyElement propElement, Object defaultValue) {
        return resolveProperty(propElement, defaultValue, PropertyChaining.defaultProcessor, true);
    }

    private Boolean resolveBoolProp(PropertyElement propElement, Boolean defaultValue) {
        return (Boolean) resolveProperty(propElement, defaultValue, processToggle, true);
    }

    /**
     * Get the value for the property, following chain and doing any extra looking for props no in this element.
     *
     * @param propElement
     *         the property to look up
     * @param defaultValue
     *         used if nothing found as the default
     * @param processProp
     *         the object overriding the chaining class for this property only
     * @param outerIn
     *         if true, look at element props then in parent's -- if false, look at parent's element props then in this
     *         element's
     *
     * @return the final value of the property -- defaultValue if not set anywhere.
     */
    public Object resolveProperty(PropertyElement propElement, Object defaultValue, PropertyChaining.ProcessProperty processProp, boolean outerIn) {
        // Level 1 starts the chain at this char.
        return PropertyChaining.resolveProperty(this, 1, propElement, defaultValue, processProp, outerIn);
    }

    /**
     * Get the parent that owns this property.
     *
     * @return the parent that owns this property, or null if not set.
     */
    public IPropParent getPropParent() {
        return parentProps;
    }

    /**
     * Get the current doc default header. If not attached to a doc or if the doc isn't using header, return null.
     *
     * @return the DocHeader object -- null if not set.
     */
    @Override
    public DocHeader getDocHeader() {
        // The char's own tree is searched first, then the property parent.
        DocHeader hdr = findDocHeader();
        if (hdr != null)
            return hdr;

        // see if our parent has the header
        if (parentProps == null)
            return null;
        return parentProps.getDocHeader();
    }

    /**
     * Get the parent style name that owns this property.
     *
     * @return the style name, or null if not set.
     */
    @Override
    public String getParentName() {
        return style;
    }

    /**
     * Get the style that owns this property.
     *
     * @return the style name that owns this property, or null if not set.
     */
    public String getStyle() {
        return style;
    }

    /**
     * Set the style that owns this property.
     *
     * @param styleValue
     *         the style name that owns this property, or null if not set.
     */
    public void setStyle(String styleValue) {
        style = styleValue;
        clearCache();
    }

    /**
     * true if the parent is inline paragraph properties
     *
     * @return true if inline
     */
    @Override
    public boolean isInlineParent() {
        if (parentProps instanceof ElementParaProps) {
            if (((ElementParaProps) parentProps).isInlineParent())
                return true;
        }

        return false;
    }

    /**
     * Get the parent para text that this char belongs to, or null if none.
     *
     * @return the para text
     */
    @Override
    public ParaSubList getParaSubList() {
        if (parentProps instanceof ElementParaProps)
            return parentProps.getParaSubList();

        return null;
    }

    /**
     * Get the parent para that owns this property. Convenience routine to avoid having to walk up hierarchy. Returns null if there is no parent at that level.
     *
     * @return the parent para owner, or null if none.
     */
    @Override
    public ElementPara getElementPara() {
        // The number passed to getParentOfType names an element type. The property parent is used
        // only when no such ancestor exists.
        ElementPara para = (ElementPara) getParentOfType(TYPE_PARA);
        if (para != null)
            return para;
        if (parentProps == null)
            return null;
        return parentProps.getElementPara();
    }

    /**
     * Get the parent's table that owns this property. Convenience routine to avoid having to walk up hierarchy. Returns
     * null if there is no parent at that level.
     *
     * @return the parent's table that owns this property, or null if no parent's table.
     */
    @Override
    public ElementTable getElementTable() {
        ElementTable table = (ElementTable) getParentOfType(TYPE_TABLE);
        if (table != null)
            return table;
        if (parentProps == null)
            return null;
        return parentProps.getElementTable();
    }

    /**
     * Get the parent's row that owns this property. Convenience routine to avoid having to walk up hierarchy. Returns
     * null if there is no parent at that level.
     *
     * @return the parent's row that owns this property, or null if no parent's row.
     */
    @Override
    public ElementRow getElementRow() {
        ElementRow row = (ElementRow) getParentOfType(TYPE_ROW);
        if (row != null)
            return row;
        if (parentProps == null)
            return null;
        return parentProps.getElementRow();
    }

    /**
     * Get the parent's cell that owns this property. Convenience routine to avoid having to walk up hierarchy. Returns
     * null if there is no parent at that level.
     *
     * @return the parent's cell that owns this property, or null if no parent's cell.
     */
    @Override
    public ElementCell getElementCell() {
        ElementCell cell = (ElementCell) getParentOfType(TYPE_CELL);
        if (cell != null)
            return cell;
        if (parentProps == null)
            return null;
        return parentProps.getElementCell();
    }

    /**
     * clear cached value. Called when make a mod that will effect the value of one of them.
     */
    @Override
    public void clearCache() {
        resolvedFont = null;
        chainedFont = null;
        cachedBold = null;
        cachedBoldCs = null;
        cachedItalic = null;
        cachedItalicCs = null;
        cachedLang = null;
        cachedFontSize = null;
        cachedFontSizeCs = null;
        cachedHidden = null;
        cachedAllCaps = null;
        cachedSmallCaps = null;
        cachedPosition = null;
        cachedVertAlign = null;
        cachedBackground = null;
        cachedHighlight = null;
        cachedForeColor = null;
        cachedUnderline = null;
        cachedScaleChars = null;
        cachedStrikeThrough = null;
        cachedShadow = null;
        cachedEmboss = null;
        cachedOutline = null;
        cachedEngrave = null;
        cachedKern = null;
        cachedSpacing = null;
    }


    /**
     * Get a hashcode for this object. Not guaranteed unique but close.
     *
     * @return the hashcode.
     */
    @Override
    public int hashCode() {
        int rtn = ((font == null) ? 0 : font.hashCode()) ^
                ((fontSize == null) ? 0 : fontSize.hashCode()) ^
                ((fontSizeCs == null) ? 0 : fontSizeCs.hashCode()) ^
                ((scaleChars == null) ? 0 : scaleChars.hashCode()) ^
                ((strikeThrough == null) ? 0 : strikeThrough.hashCode()) ^
                ((position == null) ? 0 : position.hashCode()) ^
                ((vertAlign == null) ? 0 : vertAlign.hashCode()) ^
                ((kern == null) ? 0 : kern.hashCode()) ^
                ((spacing == null) ? 0 : spacing.hashCode()) ^
                ((underline != null) ? underline.hashCode() : 0) ^
                ((fieldCode == null) ? 0 : Objects.hashCode(fieldCode.getFieldType()));

        if (style != null)
            rtn ^= style.hashCode();
        if (bold != null)
            rtn ^= (bold.hashCode() << 2);
        if (italic != null)
            rtn ^= (italic.hashCode() << 3);
        if (allCaps != null)
            rtn ^= (allCaps.hashCode() << 3);
        if (smallCaps != null)
            rtn ^= (smallCaps.hashCode() << 4);
        if (shadow != null)
            rtn ^= (shadow.hashCode() << 6);
        if (emboss != null)
            rtn ^= (emboss.hashCode() << 7);
        if (outline != null)
            rtn ^= (outline.hashCode() << 1);
        if (engrave != null)
            rtn ^= (engrave.hashCode() << 2);
        if (hidden != null)
            rtn ^= (hidden.hashCode() << 3);
        if (boldCs != null)
            rtn ^= (boldCs.hashCode() << 4);
        if (italicCs != null)
            rtn ^= (italicCs.hashCode() << 5);
        if (highlight != null)
            rtn ^= (highlight.hashCode() << 6);
        if (runProps != null)
            rtn ^= (runProps.hashCode() << 7);

        return rtn;
    }

    /**
     * Get a String for this object. For debugging only.
     *
     * @return the String.
     */
    @Override
    public String toString() {
        return ("char{" + ((bold != null) ? ("bold=" + bold + ",") : "") + ((italic != null) ? ("italic=" + italic + ",") : "") + "Fnt:" + font + ",FntSz:" + fontSize + ',' +
                (ltr ? "LTR," : "RTL,") + (complexScript ? "CS," : "") +
                ((allCaps != null) ? ("allCaps=" + allCaps + ",") : "") + ((smallCaps != null) ? ("smallCaps=" + smallCaps + ",") : "") +
                ((foreColor == null && background == null) ? "" : "clr:" + foreColor + ',' + background + ',')
                + ((underline != null) ? underline : "") + "style:" + (style) + "}");
    }


    /**
     * Get name of this element. Used for queries by name.
     *
     * @return name of this element.
     */
    @Override
    public String queryableName() {
        return "chars";
    }

    /**
     * Scale the position that needs it in this element and its children.
     *
     * @param section
     *         the section (page) in use
     * @param pct
     *         the amount to scale the element
     */
    @Override
    public void scale(ElementSection section, double pct) {
        super.scale(section, pct);

        // Only the direct font sizes are scaled. Inherited sizes are not.
        if (fontSize != null)
            fontSize = scaleWidth(fontSize, pct);
        if (fontSizeCs != null)
            fontSizeCs = scaleWidth(fontSizeCs, pct);
    }

    /**
     * true is all props defaulted
     *
     * @return true if default
     */
    public boolean isDefault() {
        // This compares against a freshly constructed char, which has ltr true, complexScript
        // false and charset REGION_ASCII.
        ElementChar testChr = new ElementChar();
        if (this.equals(testChr))
            return true;

        return false;
    }

    /**
     * Duplicate this ElementChar.
     *
     * @param copyProps
     *         how much to copy
     * @param copyBody
     *         how much of the content to copy.
     *
     * @return a new Element object that matches this object.  No children are added.
     */
    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }


    /**
     * Internal class to process toggle properties.
     */
    public static class ProcessToggle implements PropertyChaining.ProcessProperty {
        @Override
        public PropertyChaining.ProcessStatus process(Object combinedResult, Object thisLevel, int hierarchy, int tableStyleType, int propertyType) {
            Boolean toggleValue = (Boolean) combinedResult;
            ToggleProp thisToggle = (ToggleProp) thisLevel;

            if ((hierarchy == 7) || (hierarchy == 3)) {
                // state: 0 = off, 1 = on, 2 = toggle
                switch (thisToggle.getState()) {
                    case 0:
                        return new PropertyChaining.ProcessStatus(Boolean.FALSE, true);
                    case 1:
                        return new PropertyChaining.ProcessStatus(Boolean.TRUE, true);

                    case 2: {
                        // A toggle at hierarchy level 3 resolves to on rather than flipping the
                        // running value.
                        if (hierarchy == 3)
                            return new PropertyChaining.ProcessStatus(Boolean.TRUE, true);

                        return new PropertyChaining.ProcessStatus(toggleValue ? false : true, true);
                    }
                }
            }

            // Outside levels 7 and 3, "off" is not absolute. It leaves the inherited value alone,
            // and "on" or "toggle" both invert it. For example, a chain of on, on gives false.
            if (thisToggle.getState() == 0)
                return new PropertyChaining.ProcessStatus(toggleValue, true); // go with the existing value
            else
                return new PropertyChaining.ProcessStatus(toggleValue ^ Boolean.TRUE, true); // just toggle the value in the prop chain
        }
    }

    /**
     * Internal class to process FontProperty. A direct font name at a level clears the theme reference inherited for
     * that region.
     */
    private static class ProcessFont implements PropertyChaining.ProcessProperty {
        @Override
        public PropertyChaining.ProcessStatus process(Object combinedResult, Object thisLevel, int hierarchy, int tableStyleType, int propertyType) {
            FontProperty combinedFont = (FontProperty) combinedResult;
            String ascii = combinedFont.getAscii();
            String hAnsi = combinedFont.getHAnsi();
            String cs = combinedFont.getCs();
            String eastAsia = combinedFont.getEastAsia();
            String asciiTheme = combinedFont.getAsciiTheme();
            String hAnsiTheme = combinedFont.getHAnsiTheme();
            String csTheme = combinedFont.getCsTheme();
            String eastAsiaTheme = combinedFont.getEastAsiaTheme();
            Integer hint = combinedFont.getHint();

            FontProperty thisFont = (FontProperty) thisLevel;
            // The direct-name checks must come before the theme checks. Reversing them would let a
            // direct name wipe out a theme reference set on the same level.
            if (thisFont.getAscii() != null) {
                ascii = thisFont.getAscii();
                asciiTheme = null;
            }
            if (thisFont.getHAnsi() != null) {
                hAnsi = thisFont.getHAnsi();
                hAnsiTheme = null;
            }
            if (thisFont.getCs() != null) {
                cs = thisFont.getCs();
                csTheme = null;
            }
            if (thisFont.getEastAsia() != null) {
                eastAsia = thisFont.getEastAsia();
                eastAsiaTheme = null;
            }
            if (thisFont.getAsciiTheme() != null)
                asciiTheme = thisFont.getAsciiTheme();
            if (thisFont.getHAnsiTheme() != null)
                hAnsiTheme = thisFont.getHAnsiTheme();
            if (thisFont.getCsTheme() != null)
                csTheme = thisFont.getCsTheme();
            if (thisFont.getEastAsiaTheme() != null)
                eastAsiaTheme = thisFont.getEastAsiaTheme();
            if (thisFont.getHint() != null)
                hint = thisFont.getHint();

            return new PropertyChaining.ProcessStatus(new FontProperty(ascii, hAnsi, cs, eastAsia, asciiTheme, hAnsiTheme, csTheme, eastAsiaTheme, hint), false);
        }
    }

    /**
     * Internal class to process color properties.
     */
    private static class ProcessColor implements PropertyChaining.ProcessProperty {
        @Override
        public PropertyChaining.ProcessStatus process(Object combinedResult, Object thisLevel, int hierarchy, int tableStyleType, int propertyType) {
            // we don't combine them - sub dominates colors

            return new PropertyChaining.ProcessStatus(thisLevel, true);
        }
    }

    /**
     * Internal class to process LangProperty.
     */
    private static class ProcessLang implements PropertyChaining.ProcessProperty {
        @Override
        public PropertyChaining.ProcessStatus process(Object combinedResult, Object thisLevel, int hierarchy, int tableStyleType, int propertyType) {
            LangProperty combinedLang = (LangProperty) combinedResult;

            LangProperty thisLang = (LangProperty) thisLevel;
            // For example, an inherited Latin locale plus a level that sets only the
            // complex-script locale keeps the inherited Latin locale.
            if ((thisLang.getLatin() != null) || (thisLang.getBidi() != null) || (thisLang.getEastAsia() != null)) {
                combinedLang = new LangProperty((thisLang.getLatin() != null) ? thisLang.getLatin() : combinedLang.getLatin(),
                        (thisLang.getBidi() != null) ? thisLang.getBidi() : combinedLang.getBidi(),
                        (thisLang.getEastAsia() != null) ? thisLang.getEastAsia() : combinedLang.getEastAsia());
            }

            return new PropertyChaining.ProcessStatus(combinedLang, false);
        }
    }
}
