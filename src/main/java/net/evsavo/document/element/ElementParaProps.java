package net.evsavo.document.element;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IPropParent;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PropertyChaining;
import net.evsavo.document.PropertyElement;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TabsProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.xmlreport.context.ThemeResolver;

/**
 * Maintains the formatting properties of a paragraph (or of a paragraph style, a list level or the
 * document defaults): style, alignment, indents, spacing, borders, shading, tabs, list membership
 * and the keep / page break flags.
 * <p>
 * Each property is held as set here (null when not set). The getters resolve it through the
 * document defaults, the style chain and the list level (PropertyChaining) and cache the result.
 */
public class ElementParaProps implements Serializable, IPropParent, IBorderProps {

    /** Paragraph style (id or name), null if none. */
    private String style;
    /** Horizontal alignment. */
    private HorzAlignProperty alignment;
    /** Indents. */
    private IndentProperty indent;
    /** Spacing before, after and between lines. */
    private SpacingProperty spacing;
    /** Borders. */
    private BorderProperty border;
    /** Shading. */
    private Background background;
    /** Tab stops set here (adds and clears). */
    private TabsProperty tabs;
    /** List (numbering instance) of the paragraph. */
    private ListIndexProperty listIndex;
    /** Level in the list, 0 is the first. */
    private Integer listLevel;
    /** True if the paragraph was put in a list by the HTML converter. */
    private boolean inList;
    /** The character formats of the paragraph's runs in order, as read from a presentation. */
    private List<ElementChar> runFormats = new ArrayList<ElementChar>();
    /** Keep on the same page as the next paragraph. */
    private Boolean keepNext;
    /** Keep all lines on one page. */
    private Boolean keepLines;
    /** Keep on the same page as the previous paragraph. */
    private Boolean keepPrevious;
    /** Start on a new page. */
    private Boolean pageBreakBefore;
    /** Ignore spacing between paragraphs of the same style. */
    private Boolean contextualSpacing;
    /** Suppress line numbers for this paragraph. */
    private Boolean suppressLineNumbers;
    /** Right to left paragraph. */
    private Boolean rtl;
    /** Outline level (0 to 8), null if not set. */
    private Integer outlineLevel;
    /** Properties of the paragraph mark; null until first asked for. */
    private ElementChar paraMark;

    /** Cached resolved values. */
    private transient HorzAlignProperty cachedAlignment;
    /**
     * Resolved values depend on the style chain as well as on this object. Each must be cleared
     * when its own value changes (the setters) or when a style changes (clearCache). Being
     * transient, they are resolved again after deserialization.
     */
    private transient IndentProperty cachedIndent;
    private transient SpacingProperty cachedSpacing;
    private transient BorderProperty cachedBorder;
    private transient Background cachedBackground;
    private transient ListIndexProperty cachedListIndex;
    private transient Integer cachedListLevel;

    /** The paragraph these properties belong to, null if not a paragraph's. */
    protected Element parentElement;
    /** The style, list level or header these properties belong to, null for a paragraph's. */
    protected IPropParent parentProps;

    /** Default alignment: left. */
    private static final HorzAlignProperty DEFAULT_ALIGNMENT = HorzAlignProperty.LEFT_PROPERTY;
    /** Border processor: every side of a paragraph is an outer edge. */
    private static final BorderProperty.ProcessBorder BORDER_PROCESSOR = new BorderProperty.ProcessBorder(true, true, true, true);

    /*****************************************************************************
     * Constructors.
     *****************************************************************************/

    /**
     * Properties of a paragraph.
     *
     * @param parent the paragraph.
     */
    public ElementParaProps(Element parent) {
        // Exactly one owner is set: parentElement for a paragraph's properties, parentProps for
        // the others. getDocHeader and the chain look-ups rely on this.
        parentElement = parent;
    }

    /**
     * Properties of a style, list level or the document defaults.
     *
     * @param propParent the owner.
     */
    public ElementParaProps(IPropParent propParent) {
        parentProps = propParent;
    }

    /**
     * Copy of src for a paragraph.
     */
    public ElementParaProps(Element parent, ElementParaProps src) {
        parentElement = parent;
        if (src != null)
            copyFrom(src);
    }

    /**
     * Copy of src for a style, list level or the document defaults.
     */
    public ElementParaProps(IPropParent propParent, ElementParaProps src) {
        parentProps = propParent;
        if (src != null)
            copyFrom(src);
    }

    /**
     * Copies all values set in src into this object (the owner stays).
     */
    public void copyFrom(ElementParaProps src) {
        // The list is copied, but the ElementChar entries in it are shared with src.
        runFormats = new ArrayList<ElementChar>(src.runFormats);
        style = src.style;
        alignment = src.alignment;
        indent = src.indent;
        spacing = src.spacing;
        border = src.border;
        background = src.background;
        // Tabs are rebuilt with this object as their owner rather than shared with src.
        tabs = src.tabs == null ? null : new TabsProperty(this, src.tabs);
        listIndex = src.listIndex;
        listLevel = src.listLevel;
        inList = src.inList;
        keepNext = src.keepNext;
        keepLines = src.keepLines;
        keepPrevious = src.keepPrevious;
        pageBreakBefore = src.pageBreakBefore;
        contextualSpacing = src.contextualSpacing;
        suppressLineNumbers = src.suppressLineNumbers;
        rtl = src.rtl;
        outlineLevel = src.outlineLevel;
        // The paragraph mark is also copied with this object as owner. A null paraMark stays null
        // until getParaMark creates it.
        paraMark = src.paraMark == null ? null : new ElementChar(this, src.paraMark);
        // All values may have changed, so every cached resolution is dropped.
        clearCache();
    }

    /**
     * Sets every value that is set in over (over wins).
     */
    public void overrideWith(ElementParaProps over) {
        // runFormats, inList and paraMark are left as they are. A set value in over replaces the
        // one here whole; parts of it are not merged.
        if (over.style != null) style = over.style;
        if (over.alignment != null) alignment = over.alignment;
        if (over.indent != null) indent = over.indent;
        if (over.spacing != null) spacing = over.spacing;
        if (over.border != null) border = over.border;
        if (over.background != null) background = over.background;
        // Tabs are replaced as a whole list, not merged stop by stop.
        if (over.tabs != null) tabs = new TabsProperty(this, over.tabs);
        if (over.listIndex != null) listIndex = over.listIndex;
        if (over.listLevel != null) listLevel = over.listLevel;
        if (over.keepNext != null) keepNext = over.keepNext;
        if (over.keepLines != null) keepLines = over.keepLines;
        if (over.keepPrevious != null) keepPrevious = over.keepPrevious;
        if (over.pageBreakBefore != null) pageBreakBefore = over.pageBreakBefore;
        if (over.contextualSpacing != null) contextualSpacing = over.contextualSpacing;
        if (over.suppressLineNumbers != null) suppressLineNumbers = over.suppressLineNumbers;
        if (over.rtl != null) rtl = over.rtl;
        if (over.outlineLevel != null) outlineLevel = over.outlineLevel;
        clearCache();
    }

    /**
     * Takes every value set in src that is not set here (src gives the starting values).
     */
    public void merge(ElementParaProps src) {
        // Same fields as overrideWith, with the opposite precedence: values set here win over src.
        if (style == null) style = src.style;
        if (alignment == null) alignment = src.alignment;
        if (indent == null) indent = src.indent;
        if (spacing == null) spacing = src.spacing;
        if (border == null) border = src.border;
        if (background == null) background = src.background;
        if (tabs == null && src.tabs != null) tabs = new TabsProperty(this, src.tabs);
        if (listIndex == null) listIndex = src.listIndex;
        if (listLevel == null) listLevel = src.listLevel;
        if (keepNext == null) keepNext = src.keepNext;
        if (keepLines == null) keepLines = src.keepLines;
        if (keepPrevious == null) keepPrevious = src.keepPrevious;
        if (pageBreakBefore == null) pageBreakBefore = src.pageBreakBefore;
        if (contextualSpacing == null) contextualSpacing = src.contextualSpacing;
        if (suppressLineNumbers == null) suppressLineNumbers = src.suppressLineNumbers;
        if (rtl == null) rtl = src.rtl;
        if (outlineLevel == null) outlineLevel = src.outlineLevel;
        clearCache();
    }

    /**
     * Sets explicitly, for each value not set here, the resolved value of desiredProperties where
     * it differs from the value resolved here, so this paragraph looks like that one.
     */
    public void setDiffAsExplicit(ElementParaProps desiredProperties) {
        // Only values not set here are filled, and only where the resolved values differ. The
        // getters cache the old resolution while these lines run, so clearCache at the end is
        // needed. Style, tabs, list, keepPrevious, suppressLineNumbers and outline level are not
        // handled.
        if (alignment == null && !getAlignment().equals(desiredProperties.getAlignment()))
            alignment = desiredProperties.getAlignment();
        if (indent == null && !getIndent().equals(desiredProperties.getIndent()))
            indent = desiredProperties.getIndent();
        if (spacing == null && !getSpacing().equals(desiredProperties.getSpacing()))
            spacing = desiredProperties.getSpacing();
        if (border == null && !getBorderProperty().equals(desiredProperties.getBorderProperty()))
            border = desiredProperties.getBorderProperty();
        if (background == null && !getBackground().equals(desiredProperties.getBackground()))
            background = desiredProperties.getBackground();
        if (keepNext == null && isKeepNext() != desiredProperties.isKeepNext())
            keepNext = desiredProperties.isKeepNext();
        if (keepLines == null && isKeepLines() != desiredProperties.isKeepLines())
            keepLines = desiredProperties.isKeepLines();
        if (pageBreakBefore == null && isPageBreakBefore() != desiredProperties.isPageBreakBefore())
            pageBreakBefore = desiredProperties.isPageBreakBefore();
        if (contextualSpacing == null && isContextualSpacing() != desiredProperties.isContextualSpacing())
            contextualSpacing = desiredProperties.isContextualSpacing();
        if (rtl == null && isRtl() != desiredProperties.isRtl())
            rtl = desiredProperties.isRtl();
        clearCache();
    }

    /**
     * Drops the cached resolved values (after a change here or in a style).
     */
    public void clearCache() {
        cachedAlignment = null;
        cachedIndent = null;
        cachedSpacing = null;
        cachedBorder = null;
        cachedBackground = null;
        cachedListIndex = null;
        cachedListLevel = null;
    }

    /**
     * Scales the dimensions set here.
     *
     * @param pct percent to scale by: 1.0 = 100%.
     */
    public void scale(double pct) {
        // Only values set here are scaled. Values inherited from styles stay as they are, so the
        // resolved result may mix scaled and unscaled parts.
        if (indent != null)
            indent = indent.scale(pct);
        if (spacing != null)
            spacing = spacing.scale(pct);
        if (border != null)
            border = border.scale(pct);
        clearCache();
    }

    /**
     * True if any value is set here.
     */
    public boolean hasProperties() {
        // inList, runFormats and paraMark do not count as set values.
        return style != null || alignment != null || indent != null || spacing != null || border != null
                || background != null || tabs != null || listIndex != null || listLevel != null || keepNext != null
                || keepLines != null || keepPrevious != null || pageBreakBefore != null || contextualSpacing != null
                || suppressLineNumbers != null || rtl != null || outlineLevel != null;
    }

    /**
     * The shared chain look-up with the default processor. Borders call PropertyChaining directly
     * with their own processor instead.
     */
    private Object resolve(PropertyElement propElement, Object defaultValue) {
        return PropertyChaining.resolveProperty(this, PropertyChaining.TYPE_PARA, propElement, defaultValue,
                PropertyChaining.defaultProcessor, true);
    }

    /*****************************************************************************
     * Style.
     *****************************************************************************/

    /** Gets the paragraph style, null if none. */
    public String getStyle() {
        return style;
    }

    /** Sets the paragraph style. */
    public void setStyle(String style) {
        this.style = style;
        clearCache();
    }

    /**
     * Gets the style these properties belong to, null if they are not a style's.
     */
    public ParaStyle getCharStyle() {
        // Returns the paragraph style that owns these properties, not a character style.
        return parentProps instanceof ParaStyle ? (ParaStyle) parentProps : null;
    }

    /**
     * Gets the character properties of the style these properties belong to, null if none.
     */
    public ElementChar getCharProps() {
        ParaStyle owner = getCharStyle();
        return owner == null ? null : owner.getCharProps();
    }

    /**
     * True if these are the properties of a list style.
     */
    public boolean isListStyle() {
        return parentProps instanceof ParaStyle && ((ParaStyle) parentProps).getType() == ParaStyle.TYPE_LIST;
    }

    /*****************************************************************************
     * Alignment.
     *****************************************************************************/

    /** Gets the resolved horizontal alignment. */
    public HorzAlignProperty getAlignment() {
        if (cachedAlignment != null)
            return cachedAlignment;
        // Each object in the chain is asked for its own field. Owners that are not
        // ElementParaProps give null and are passed over.
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return property instanceof ElementParaProps ? ((ElementParaProps) property).alignment : null;
            }
        };
        return cachedAlignment = (HorzAlignProperty) resolve(propertyElement, DEFAULT_ALIGNMENT);
    }

    /** Gets the alignment set here, null if not set. */
    public HorzAlignProperty getAlignmentOverride() {
        return alignment;
    }

    public void setAlignment(HorzAlignProperty alignment) {
        this.alignment = alignment;
        // Only this object's cache is cleared. Paragraphs whose resolution reads these values
        // through a style keep their cached results until their own clearCache.
        cachedAlignment = null;
    }

    /*****************************************************************************
     * Indents.
     *****************************************************************************/

    /** Gets the resolved indents (never null). */
    public IndentProperty getIndent() {
        if (cachedIndent != null)
            return cachedIndent;
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return property instanceof ElementParaProps ? ((ElementParaProps) property).indent : null;
            }
        };
        IndentProperty rtn = (IndentProperty) resolve(propertyElement, IndentProperty.ZERO);
        return cachedIndent = rtn;
    }

    /**
     * Sets the indents; a null value keeps the one set before.
     */
    public void setIndent(Integer left, Integer right, Integer firstLine, Integer hanging) {
        // A first call starts from zero left and right, the default getIndent resolves to.
        indent = (indent == null ? IndentProperty.ZERO : indent).withOverrides(left, right, firstLine, hanging);
        cachedIndent = null;
    }

    /**
     * Sets all the indents at once (replacing the ones set before).
     */
    public void setIndent(IndentProperty indent) {
        this.indent = indent;
        cachedIndent = null;
    }

    /**
     * Gets the character formats of the paragraph's runs in order (presentations); add to it.
     */
    public List<ElementChar> getRunFormats() {
        return runFormats;
    }

    /** The start of the lines after the first, in twips from the text margin. */
    public int getLineStart() {
        // A left indent that is not set counts as 0.
        Integer left = getIndent().getLeft();
        return left == null ? 0 : left;
    }

    /** The start of the first line, in twips from the text margin. */
    public int getFirstLineStart() {
        return getIndent().getEffectiveFirstLine();
    }

    /**
     * The offset of the text after a bullet, from the text margin: the bullet starts at the first
     * line indent; the text starts at the left indent when the bullet and a space end before it,
     * else at the next tab stop after them.
     *
     * @param bulletTwips width of the bullet, in twips.
     * @param spaceTwips  width of the space after the bullet, in twips.
     * @return the offset of the text, in twips.
     */
    public int computeBulletOffset(int bulletTwips, int spaceTwips) {
        // Example: with an effective first line of 360, a left indent of 720, a 180 twip bullet
        // and a 90 twip space, the bullet ends at 630 ≤ 720, so the text starts at 720. With a 400
        // twip bullet it ends at 850, and the text goes to the tab found for 850.
        int bulletEnd = getIndent().getEffectiveFirstLine() + bulletTwips + spaceTwips;
        if (bulletEnd <= getLineStart())
            return getLineStart();
        return getCalculatedTabList(null).getTabOrDefault(bulletEnd).getPosition();
    }

    /*****************************************************************************
     * Spacing.
     *****************************************************************************/

    /** Gets the resolved spacing (never null). */
    public SpacingProperty getSpacing() {
        if (cachedSpacing != null)
            return cachedSpacing;
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return property instanceof ElementParaProps ? ((ElementParaProps) property).spacing : null;
            }
        };
        SpacingProperty found = (SpacingProperty) resolve(propertyElement, SpacingProperty.DEFAULT);
        // a spacing that gives only some values (as w:spacing w:after='240') takes the others from the default
        return cachedSpacing = SpacingProperty.DEFAULT.withValues(found.getBefore(), found.getLine(), found.getLineRule(), found.getAfter(),
                found.getAutoBefore(), found.getAutoAfter());
    }

    /**
     * Sets the spacing; a null value keeps the one set before.
     */
    public void setSpacing(Integer before, Integer line, Integer lineRule, Integer after) {
        // The first call keeps nulls in the new spacing. Later calls change only the non-null
        // values.
        if (spacing == null)
            spacing = new SpacingProperty(before, line, lineRule, after);
        else
            spacing = spacing.withValues(before, line, lineRule, after, null, null);
        cachedSpacing = null;
    }

    /**
     * Sets the values of spacing that are not null over the spacing set here.
     */
    public void apply(SpacingProperty spacing) {
        setSpacing(spacing.getBefore(), spacing.getLine(), spacing.getLineRule(), spacing.getAfter());
    }

    /**
     * Not cached, like the flags below, so its setter has no cache to clear.
     */
    public boolean isContextualSpacing() {
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return property instanceof ElementParaProps ? ((ElementParaProps) property).contextualSpacing : null;
            }
        };
        return (Boolean) resolve(propertyElement, Boolean.FALSE);
    }

    public void setContextualSpacing(Boolean contextualSpacing) {
        this.contextualSpacing = contextualSpacing;
    }

    /*****************************************************************************
     * Borders and shading.
     *****************************************************************************/

    /** Gets the resolved borders (never null). */
    public BorderProperty getBorderProperty() {
        if (cachedBorder != null)
            return cachedBorder;
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return property instanceof ElementParaProps ? ((ElementParaProps) property).border : null;
            }
        };
        // Every side is treated as an outer edge. withDefaults fills in the sides the chain left
        // unset.
        BorderProperty rtn = (BorderProperty) PropertyChaining.resolveProperty(this, PropertyChaining.TYPE_PARA, propertyElement,
                BorderProperty.DEFAULT, BORDER_PROCESSOR, false);
        return cachedBorder = BorderProperty.withDefaults(rtn);
    }

    public void setBorder(BorderProperty border) {
        this.border = border;
        cachedBorder = null;
    }

    public void setBorders(Border left, Border top, Border right, Border bottom, Border horizontal, Border vertical, Border between) {
        if (border == null)
            border = new BorderProperty(left, top, right, bottom, horizontal, vertical, between);
        else
            border = border.withBorders(left, top, right, bottom, horizontal, vertical, between);
        cachedBorder = null;
    }

    /** Gets the resolved shading (never null). */
    public Background getBackground() {
        if (cachedBackground != null)
            return cachedBackground;
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return property instanceof ElementParaProps ? ((ElementParaProps) property).background : null;
            }
        };
        return cachedBackground = (Background) resolve(propertyElement, Background.DEFAULT);
    }

    /** Gets the shading set here, null if not set. */
    public Background getDirectBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
        cachedBackground = null;
    }

    /**
     * Renames the theme colors of the shading set here that were renamed on a merge of themes.
     */
    public void resolveColors(ThemeResolver resolver) {
        if (background == null)
            return;
        // remapColor gives null for a color that stays, so the shading is rebuilt only when a
        // color was renamed.
        ColorProperty pattern = remapColor(resolver, background.getPatternColor());
        ColorProperty back = remapColor(resolver, background.getBackgroundColor());
        if (pattern != null || back != null)
            setBackground(background.withValues(pattern, back, null, null, null, null));
    }

    private static ColorProperty remapColor(ThemeResolver resolver, ColorProperty color) {
        // Only theme colors that the resolver renamed to a different name give a new color.
        if (color == null || color.getThemeColor() == null)
            return null;
        String newName = resolver.getRemappedName(color.getThemeColor());
        if (newName == null || newName.equals(color.getThemeColor()))
            return null;
        return color.copyWith(null, newName, null, null);
    }

    /*****************************************************************************
     * Tabs.
     *****************************************************************************/

    /**
     * Gets the tab stops set here (never null).
     *
     * @param section the section (unused; tabs do not depend on it).
     */
    public TabsProperty getTabs(ElementSection section) {
        // With none set, a new empty list is returned on each call and not stored here.
        if (tabs == null)
            return new TabsProperty(this, (TabsProperty) null);
        return tabs;
    }

    /**
     * Adds a tab stop (replacing one at the same position).
     */
    public void addTab(TabAttributes tab) {
        // A stop at the same position is replaced. The new stop goes at the end; the list is not
        // sorted here.
        List<TabAttributes> list = new ArrayList<TabAttributes>();
        if (tabs != null)
            for (TabAttributes tabOn : tabs.getTabList())
                if (tabOn.getPosition() != tab.getPosition())
                    list.add(tabOn);
        list.add(tab);
        tabs = new TabsProperty(this, list);
    }

    /**
     * Sets the tab stops (replacing those set before).
     */
    public void setTabs(List<TabAttributes> tabList) {
        tabs = new TabsProperty(this, tabList);
    }

    /**
     * Gets the tab stops in effect: those of the style chain (root first) and then those set
     * here, each adding its tabs and removing those it clears.
     *
     * @param section the section (unused; tabs do not depend on it).
     */
    public TabsProperty getCalculatedTabList(ElementSection section) {
        // The stops set here go in first. Each style up the basedOn chain is then inserted at the
        // front, giving root-first order, so later levels win. For A based on B: [B, A, own].
        List<TabsProperty> levels = new ArrayList<TabsProperty>();
        levels.add(getTabs(section));
        DocHeader hdr = getDocHeader();
        if (hdr != null && style != null) {
            // guard caps the walk at 64 styles, so a basedOn cycle ends.
            int guard = 0;
            for (ParaStyle ps = hdr.getStyleByName(style); ps != null && guard < 64; guard++) {
                // When these are the style's own properties, their tabs are already at the end and
                // are not added again.
                if (ps.getParaProps() != this)
                    levels.add(0, ps.getParaProps().getTabs(section));
                if (ps.getBasedOn() == null)
                    break;
                ps = hdr.getStyleByName(ps.getBasedOn());
            }
        }
        List<TabAttributes> result = new ArrayList<TabAttributes>();
        for (TabsProperty level : levels) {
            for (TabAttributes tab : level.getTabList()) {
                // A later level removes an earlier stop at the same position. A clear stop removes
                // it and is not added. Example: B sets 720, A clears 720 and sets 1440, giving
                // [1440].
                for (int ind = result.size() - 1; ind >= 0; ind--)
                    if (result.get(ind).getPosition() == tab.getPosition())
                        result.remove(ind);
                if (!tab.isClear())
                    result.add(tab);
            }
        }
        return new TabsProperty(this, result);
    }

    /**
     * Gets the first tab stop in effect, null if there is none.
     */
    public TabAttributes findTab(ElementSection section) {
        TabsProperty list = getCalculatedTabList(section);
        // First in merge order, which is not necessarily the smallest position.
        return list.getCount() == 0 ? null : list.getTab(0);
    }

    /*****************************************************************************
     * Lists.
     *****************************************************************************/

    /** Gets the resolved list index, null if the paragraph is in no list. */
    public ListIndexProperty getListIndex() {
        if (cachedListIndex != null)
            return cachedListIndex;
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return property instanceof ElementParaProps ? ((ElementParaProps) property).listIndex : null;
            }

            @Override
            public boolean isSkippable() {
                return true;
            }
        };
        // The default is null, so a paragraph with no list index anywhere in the chain is in no
        // list.
        ListIndexProperty rtn = (ListIndexProperty) resolve(propertyElement, null);
        cachedListIndex = rtn;
        return rtn;
    }

    public void setListIndex(ListIndexProperty listIndex) {
        this.listIndex = listIndex;
        cachedListIndex = null;
    }

    /** True if the paragraph is in a list (a list index that is not none or off). */
    public boolean hasListIndex() {
        ListIndexProperty ind = getListIndex();
        // A none or off index ends list membership even when a style sets a list.
        return ind != null && !ind.isNone() && !ind.isOff();
    }

    /** Gets the resolved list level (0 is the first). */
    public int getListLevel() {
        if (cachedListLevel != null)
            return cachedListLevel;
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return property instanceof ElementParaProps ? ((ElementParaProps) property).listLevel : null;
            }

            @Override
            public boolean isSkippable() {
                return true;
            }
        };
        // The default is level 0.
        return cachedListLevel = (Integer) resolve(propertyElement, Integer.valueOf(0));
    }

    public void setListLevel(Integer listLevel) {
        this.listLevel = listLevel;
        cachedListLevel = null;
    }

    public void setListLevel(int listLevel) {
        setListLevel(Integer.valueOf(listLevel));
    }

    /**
     * Gets the list (numbering instance) of the paragraph from the document header, null if none: a copy
     * whose list id is its index, which callers hand to the header's look-ups by list index.
     */
    public ParaListIndex getNumbering() {
        DocHeader hdr = getDocHeader();
        if (hdr == null || !hasListIndex() || hdr.getParaListIndex(getListIndex().getIndex()) == null)
            return null;
        // The copy keeps setListId from changing the header's own entry.
        ParaListIndex numbering = new ParaListIndex(hdr.getParaListIndex(getListIndex().getIndex()));
        numbering.setListId(numbering.getIndex());
        return numbering;
    }

    /**
     * Gets the list definition of the paragraph (style links resolved), null if not in a list.
     */
    public ParaList getListFormat() {
        DocHeader hdr = getDocHeader();
        if (hdr == null || !hasListIndex())
            return null;
        return hdr.getResolvedParaListForIndex(getListIndex().getIndex());
    }

    /**
     * Gets the definition of the paragraph's list level, null if not in a list.
     */
    public ParaSubList getList() {
        DocHeader hdr = getDocHeader();
        if (hdr == null || !hasListIndex())
            return null;
        return hdr.getParaSubList(getListIndex().getIndex(), getListLevel());
    }

    /** True if the paragraph's list level has a numbering or bullet text. */
    public boolean hasListNumbering() {
        // Any level definition counts, even one with no number format; hasBullet also checks the
        // format.
        return getList() != null;
    }

    /** True if the paragraph's list level shows a bullet or number. */
    public boolean hasBullet() {
        ParaSubList list = getList();
        return list != null && list.getNumFormat() != null;
    }

    /** True if the HTML converter put the paragraph in a list item. */
    public boolean isInList() {
        return inList;
    }

    public void setInList(boolean inList) {
        this.inList = inList;
    }

    /** Gets the character properties of the bullet or number, null if not in a list. */
    public ElementChar getBulletChar() {
        ParaSubList list = getList();
        return list == null ? null : list.getElementChar();
    }

    /*****************************************************************************
     * Paragraph mark.
     *****************************************************************************/

    /** Gets the character properties of the paragraph mark (created when first asked for). */
    public ElementChar getParaMark() {
        // Created with this object as owner on first use, so copies and merges before then keep it
        // null.
        if (paraMark == null)
            paraMark = new ElementChar(this);
        return paraMark;
    }

    /*****************************************************************************
     * Flags.
     *****************************************************************************/

    private boolean resolveFlag(final int which) {
        // which selects the field: 0 keepNext, 1 keepLines, 2 pageBreakBefore, 3 rtl, 4
        // keepPrevious, any other value suppressLineNumbers. Flags are resolved on every call, not
        // cached.
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                if (!(property instanceof ElementParaProps))
                    return null;
                ElementParaProps props = (ElementParaProps) property;
                switch (which) {
                    case 0:
                        return props.keepNext;
                    case 1:
                        return props.keepLines;
                    case 2:
                        return props.pageBreakBefore;
                    case 3:
                        return props.rtl;
                    case 4:
                        return props.keepPrevious;
                    default:
                        return props.suppressLineNumbers;
                }
            }
        };
        return (Boolean) resolve(propertyElement, Boolean.FALSE);
    }

    public boolean isKeepNext() {
        return resolveFlag(0);
    }

    /**
     * Flags are not cached, so their setters clear nothing.
     */
    public void setKeepNext(Boolean keepNext) {
        this.keepNext = keepNext;
    }

    public boolean isKeepLines() {
        return resolveFlag(1);
    }

    public void setKeepLines(Boolean keepLines) {
        this.keepLines = keepLines;
    }

    public boolean isKeepPrevious() {
        return resolveFlag(4);
    }

    public void setKeepPrevious(Boolean keepPrevious) {
        this.keepPrevious = keepPrevious;
    }

    public boolean isPageBreakBefore() {
        return resolveFlag(2);
    }

    public void setPageBreakBefore(Boolean pageBreakBefore) {
        this.pageBreakBefore = pageBreakBefore;
    }

    public boolean isRtl() {
        return resolveFlag(3);
    }

    public void setRtl(Boolean rtl) {
        this.rtl = rtl;
    }

    /** Suppress line numbers as set here, null if not set. */
    public Boolean getSuppressLineNumbers() {
        // Only the value set here, not resolved through styles.
        return suppressLineNumbers;
    }

    /** Outline level as resolved, null if not set anywhere. */
    public Integer getOutlineLevel() {
        PropertyElement propertyElement = new PropertyElement() {
            @Override
            public Object getValue(IPropParent property) {
                return property instanceof ElementParaProps ? ((ElementParaProps) property).outlineLevel : null;
            }
        };
        // The default is null, so "not set anywhere" stays distinguishable from level 0.
        return (Integer) resolve(propertyElement, null);
    }

    public void setOutlineLevel(Integer outlineLevel) {
        this.outlineLevel = outlineLevel;
    }

    /*****************************************************************************
     * Owner and IPropParent.
     *****************************************************************************/

    /** Gets the paragraph these properties belong to, null if none. */
    public Element getParent() {
        return parentElement;
    }

    /** Gets the style, list level or header these properties belong to, null for a paragraph's. */
    public IPropParent getPropParent() {
        return parentProps;
    }

    @Override
    public DocHeader getDocHeader() {
        // A paragraph finds the header through its Document first, then through its section. A
        // paragraph under neither has a null parentProps and so gets null.
        if (parentElement != null) {
            Document doc = (Document) parentElement.getParentOfType(Element.TYPE_DOCUMENT);
            if (doc != null)
                return doc.getHeader();
            ElementSection section = (ElementSection) parentElement.getParentOfType(Element.TYPE_SECTION);
            if (section != null)
                return section.findDocHeader();
        }
        if (parentProps == null)
            return null;
        return parentProps.getDocHeader();
    }

    @Override
    public String getParentName() {
        // The chain follows the style named here.
        return style;
    }

    @Override
    public boolean isInlineParent() {
        // Only a paragraph element counts as inline. Style, list and default properties do not.
        return parentElement instanceof ElementPara;
    }

    @Override
    public ParaSubList getParaSubList() {
        // A list level's own properties answer with that level. Others give the paragraph's list
        // level, or null.
        if (parentProps instanceof ParaSubList)
            return (ParaSubList) parentProps;
        return getList();
    }

    @Override
    public ElementPara getElementPara() {
        return parentElement instanceof ElementPara ? (ElementPara) parentElement : null;
    }

    @Override
    public ElementTable getElementTable() {
        return parentElement == null ? null : (ElementTable) parentElement.getParentOfType(Element.TYPE_TABLE);
    }

    @Override
    public ElementRow getElementRow() {
        return parentElement == null ? null : (ElementRow) parentElement.getParentOfType(Element.TYPE_ROW);
    }

    @Override
    public ElementCell getElementCell() {
        return parentElement == null ? null : (ElementCell) parentElement.getParentOfType(Element.TYPE_CELL);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ElementParaProps that = (ElementParaProps) o;
        // Compares only the values set here, not resolved ones. inList, runFormats, paraMark and
        // the owner are left out.
        return eq(style, that.style) && eq(alignment, that.alignment) && eq(indent, that.indent)
                && eq(spacing, that.spacing) && eq(border, that.border) && eq(background, that.background)
                && eq(tabs, that.tabs) && eq(listIndex, that.listIndex) && eq(listLevel, that.listLevel)
                && eq(keepNext, that.keepNext) && eq(keepLines, that.keepLines) && eq(keepPrevious, that.keepPrevious)
                && eq(pageBreakBefore, that.pageBreakBefore) && eq(contextualSpacing, that.contextualSpacing)
                && eq(suppressLineNumbers, that.suppressLineNumbers) && eq(rtl, that.rtl)
                && eq(outlineLevel, that.outlineLevel);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Hashes a subset of the fields equals compares, so equal objects still hash alike.
        for (Object o : new Object[]{style, alignment, indent, spacing, border, background, listIndex, listLevel,
                keepNext, keepLines, pageBreakBefore, rtl, outlineLevel})
            result = 31 * result + (o != null ? o.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ElementParaProps{" +
                "style=" + style +
                ", alignment=" + alignment +
                ", indent=" + indent +
                ", spacing=" + spacing +
                ", border=" + border +
                ", background=" + background +
                ", listIndex=" + listIndex +
                ", listLevel=" + listLevel +
                '}';
    }
}
