/*
 * Wraps one Word drawing shape, keeping its shape-property, style, fill and effect XML fragments
 * as strings and reading drawing attributes out of them only when asked. Each getter parses the
 * relevant fragment anew through selectElement and parseXml, runs an XPath against the a/wps/wpg
 * namespace map, and falls back first to the style's theme references and then to a fixed default.
 * Width and height are scaled by the parent ElementGroupShape's ext/chExt ratio when the shape
 * sits in a group. Custom geometry is built with beginPath/endPath, which keep a stack of open
 * paths and move finished ones into the paths list; the nested Path and PathOp types later replay
 * their ops onto a Path2D.
 */
package net.evsavo.document.element.drawing;

import java.awt.Color;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.chart.ChartColor;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.OutlineStyle;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;

/**
 * All the data for an element in the doc.  An element is a paragraph, table, piece of text, piece of drawing
 * etc. of the Word doc.
 */
public class ElementShape extends ElementPict implements IElementBody {

    /** Valid namespace for shape into. */
    static private final Map<String, String> namespaces;

    /**
     * Tri-state flag: null means the flow is unknown, which isNormalEAFlow reports as false, so
     * hasNormalEAFlow is the only way to tell unknown apart from an explicit false.
     */
    private Boolean normalEAFlow = null;

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(final Theme theme) {
        this.theme = theme;
    }

    /**
     * Resolves scheme colours and lnRef line styles; getLineWidth, getLineColor, getFillColor and
     * getLineCap call into it only when the XML names a theme entry, so it must be set before
     * those fall-backs are reached.
     */
    private Theme theme;

    /**
     * The child elements if this is a pict block - lots of elements. May be null.
     */
    private ListBody listBody;

    /**
     * Each of these fields holds one XML fragment of the shape; null means the fragment is absent,
     * which the matching has... method reports.
     */
    private XmlContent fill;
    private EffectXml effects;
    private EffectXml glow;
    private Borders style;
    /**
     * The spPr fragment; the offset, geometry, line, fill, dash, flip, arrow and guide getters all
     * parse it directly, so it must be non-null before any of them is called.
     */
    private ShapeProperties shapeProps;
    private XmlFragment shadow;
    private XmlContent reflection;
    /**
     * Finished paths in the order endPath closed them; stays null until the first endPath.
     */
    private List<Path> paths;
    /**
     * Stack of open paths: the front is the most recently begun path that has not yet been ended.
     */
    private Deque<Path> pendingPaths;

    /** Log output. */
    private static Log log;

    public ElementShape(final Boolean normalEAFlow) {
        init(normalEAFlow);
    }

    /**
     * Construct an element from a subclass that has the same fields (ElementPict type).
     *
     * @param src element to copy.
     */
    public ElementShape(ElementPict src, final Boolean normalEAFlow) {
        super(src, false);
        init(normalEAFlow);
    }

    private void init(final Boolean normalEAFlow) {
        this.normalEAFlow = normalEAFlow;
        // listBody is always created with this shape as owner, so getTextbox can iterate it
        // without a null check.
        listBody = new ListBody(this);
    }

    /**
     * create an element that is a duplicate of this one.
     *
     * @param src element to copy.
     */
    public ElementShape(ElementShape src) {
        // Each XML fragment present in src is wrapped in a new object for the copy, so later
        // changes to the copy's fill, style and the like go to separate objects; the theme is
        // shared.
        super(src, false);
        normalEAFlow = src.normalEAFlow;
        theme = src.theme;
        // The copy gets its own ListBody owned by the copy, not src's list of children.
        listBody = new ListBody(this);

        if (src.fill != null)
            fill = new XmlContent(src.fill);

        if (src.effects != null)
            effects = new EffectXml(src.effects);

        if (src.glow != null)
            glow = new EffectXml(src.glow);

        if (src.style != null)
            style = new Borders(src.style);

        if (src.shapeProps != null)
            shapeProps = new ShapeProperties(src.shapeProps);

        if (src.shadow != null)
            shadow = new XmlFragment(src.shadow);

        if (src.reflection != null)
            reflection = new XmlContent(src.reflection);

        // Only the list is new: LinkedList.addAll adds the same Path references, so ops added to a
        // path through either element show up in both.
        if (src.paths != null) {
            paths = new LinkedList<Path>();
            paths.addAll(src.paths);
        }
    }

    /** True if it is known whether the element is in the normal flow. */
    public boolean hasNormalEAFlow() {
        return normalEAFlow != null;
    }

    /** True is element is in the normal flow, false if not. */
    public boolean isNormalEAFlow() {
        boolean result = false;
        // An unknown flow (null) counts as not normal; a known value is unboxed and returned as
        // is.
        return hasNormalEAFlow() ? normalEAFlow : result;
    }

    /**
     * Get the rectangle bounding this element.  If this pict has a textbox, has a parent of type 2,
     * and the textbox's auto-fit flag is set, the height is set to Integer.MIN_VALUE.
     *
     * @return rectangle bounding this element.
     */
    @Override
    public RectangleInt getBounds() {
        RectangleInt rect = super.getBounds();
        if (getTextbox() != null) {
            // The height override applies only when the shape has a textbox and an ancestor of
            // type TYPE_CELL and the textbox's auto-fit value is true; otherwise the superclass
            // rectangle is returned unchanged.
            if (getParentOfType(TYPE_CELL) != null) {
                ElementTextbox tb = getTextbox();
                if (tb.getAutoFit().getValue())
                    rect.height = Integer.MIN_VALUE;
            }
        }

        return rect;
    }

    public boolean hasFill() {
        return fill != null;
    }

    public XmlContent getFill() {
        return fill;
    }

    public void setFill(final XmlContent fill) {
        this.fill = fill;
    }

    public boolean hasEffects() {
        return effects != null;
    }

    public EffectXml getEffects() {
        return effects;
    }

    public void setEffects(final EffectXml effects) {
        this.effects = effects;
    }

    public boolean hasGlow() {
        return glow != null;
    }

    public EffectXml getGlow() {
        return glow;
    }

    public void setGlow(final EffectXml glow) {
        this.glow = glow;
    }

    public boolean hasStyle() {
        return style != null;
    }

    public Borders getStyle() {
        return style;
    }

    public void setStyle(final Borders style) {
        this.style = style;
    }

    public boolean hasShapeProps() {
        return shapeProps != null;
    }

    public ShapeProperties getShapeProps() {
        return shapeProps;
    }

    public void setShapeProps(final ShapeProperties shapeProps) {
        this.shapeProps = shapeProps;
    }

    public boolean hasShadow() {
        return shadow != null;
    }

    public XmlFragment getShadow() {
        return shadow;
    }

    public void setShadow(final XmlFragment shadow) {
        this.shadow = shadow;
    }

    public boolean hasReflection() {
        return reflection != null;
    }

    public XmlContent getReflection() {
        return reflection;
    }

    public void setReflection(final XmlContent reflection) {
        this.reflection = reflection;
    }

    public int getOffsetX() {
        int x1 = 0;
        // Reads the x attribute of a:off under a:xfrm; 0 when either is absent, and
        // Integer.valueOf throws NumberFormatException on non-numeric text.
        final XmlElement2 element = selectElement(shapeProps.getXml(), "/wps:spPr/a:xfrm/a:off");
        if (element != null && element.hasAttribute("x"))
            x1 += Integer.valueOf(element.getAttributeValue("x"));

        return x1;
    }

    public int getOffsetY() {
        int y = 0;
        // Same lookup as getOffsetX but for the y attribute, with the same default of 0.
        final XmlElement2 element = selectElement(shapeProps.getXml(), "/wps:spPr/a:xfrm/a:off");
        if (element != null && element.hasAttribute("y"))
            y += Integer.valueOf(element.getAttributeValue("y"));

        return y;
    }

    @Override
    public int getWidth() {
        // Inside a group the raw extent is multiplied by the group scale; for example an extent
        // width of 500 with ext cx 2000 and chExt cx 1000 gives 500 * 2.0 = 1000.
        int width = getExtent().getWidth();
        if (getParent() instanceof ElementGroupShape) {
            final ElementGroupShape group = (ElementGroupShape)getParent();
            final double scaling = groupScaleX(group);
            // The int cast truncates toward zero, so 333 * 1.5 = 499.5 becomes 499.
            width = (int)(width * scaling);
        }

        return width;
    }

    @Override
    public int getHeight() {
        // Mirrors getWidth using the cy attributes through groupScaleY.
        int height = getExtent().getHeight();
        if (getParent() instanceof ElementGroupShape) {
            final ElementGroupShape group = (ElementGroupShape)getParent();
            final double scaling = groupScaleY(group);
            height = (int)(height * scaling);
        }

        return height;
    }

    /**
     * The scale is ext cx divided by chExt cx, read from the group's grpSpPr XML. If chExt is
     * absent the divisor is 0, so the result is infinity or NaN, not an exception, because the
     * division is done in double.
     */
    public double groupScaleX(final ElementGroupShape group) {
        int cx = 0;
        String xml = group.getGroupShapeProps().getXml();
        String path = "/wpg:grpSpPr/a:xfrm/a:ext";
        XmlElement2 el = selectElement(xml, path);
        if (el != null)
           cx =  Integer.parseInt(el.getAttributeValue("cx"));

        int ccx = 0;
        path = "/wpg:grpSpPr/a:xfrm/a:chExt";
        el = selectElement(xml, path);
        if (el != null)
            ccx =  Integer.parseInt(el.getAttributeValue("cx"));

        return (double)cx / (double)ccx;
    }

    /**
     * Same calculation as groupScaleX on the cy attributes; ext cy 3000 over chExt cy 1000 gives
     * 3.0, and a missing chExt again yields infinity or NaN.
     */
    public double groupScaleY(final ElementGroupShape group) {
        int cy = 0;
        String xml = group.getGroupShapeProps().getXml();
        String path = "/wpg:grpSpPr/a:xfrm/a:ext";
        XmlElement2 el = selectElement(xml, path);
        if (el != null)
            cy =  Integer.parseInt(el.getAttributeValue("cy"));

        int ccy = 0;
        path = "/wpg:grpSpPr/a:xfrm/a:chExt";
        el = selectElement(xml, path);
        if (el != null)
            ccy =  Integer.parseInt(el.getAttributeValue("cy"));

        return (double)cy / (double)ccy;
    }

    /**
     * Reads x of the group's a:chOff, the origin of the child coordinate space; 0 when chOff is
     * absent.
     */
    public int groupChildOffsetX(final ElementGroupShape group) {
        int x = 0;
        String xml = group.getGroupShapeProps().getXml();
        String path = "/wpg:grpSpPr/a:xfrm/a:chOff";
        XmlElement2 el = selectElement(xml, path);
        if (el != null)
            x =  Integer.valueOf(el.getAttributeValue("x"));

        return x;
    }

    /**
     * Y counterpart of groupChildOffsetX, also 0 when chOff is absent.
     */
    public int groupChildOffsetY(final ElementGroupShape group) {
        int y = 0;
        String xml = group.getGroupShapeProps().getXml();
        String path = "/wpg:grpSpPr/a:xfrm/a:chOff";
        XmlElement2 el = selectElement(xml, path);
        if (el != null)
            y =  Integer.valueOf(el.getAttributeValue("y"));

        return y;
    }

    /**
     * Returns the preset geometry name from the prst attribute of a:prstGeom, or an empty string
     * when the shape has no preset geometry or no prst attribute.
     */
    public String getGeometry() {
        String geometry = "";
        final XmlElement2 element = selectElement(shapeProps.getXml(), "/wps:spPr/a:prstGeom");
        if (element != null && element.hasAttribute("prst"))
            geometry = element.getAttributeValue("prst");

        return geometry;
    }

    public int getLineWidth() {
        // An explicit w attribute on a:ln wins; otherwise the lnRef idx from the style picks a
        // theme line style; 0 when neither is present.
        XmlElement2 element = selectElement(shapeProps.getXml(), "/wps:spPr/a:ln");
        if (element != null && element.hasAttribute("w")) {
            return Integer.valueOf(element.getAttributeValue("w"));
        }

        // try using theme styles
        if (style != null) {
            element = selectElement(style.getXml(), "/wps:style/a:lnRef");
            if (element != null && element.hasAttribute("idx")) {
                final int index = Integer.valueOf(element.getAttributeValue("idx"));
                // The idx value is passed to the theme unchanged; which style a given index maps
                // to is up to Theme.getLineStyle.
                return getTheme().getLineStyle(index).getWidth();
            }
        }
        return 0;
    }

    public Color getLineColor() {
        // Lookup order: explicit sRGB line colour, then scheme colour with modifiers, then noFill,
        // then the style's lnRef colour, then black.
        XmlElement2 element = selectElement(shapeProps.getXml(), "/wps:spPr/a:ln/a:solidFill/a:srgbClr");
        if (element != null)
            return new RgbColor("0x" + element.getAttributeValue("val")).getJavaColor();

        element = selectElement(shapeProps.getXml(), "/wps:spPr/a:ln/a:solidFill/a:schemeClr");
        if (element != null) {
            // Modifiers are applied in the fixed order shade, lumMod, lumOff; each with... call
            // returns a colour that is assigned back, so all present modifiers accumulate before
            // resolve.
            ChartColor color = new ChartColor().withThemeColor(element.getAttributeValue("val"));
            element = selectElement(shapeProps.getXml(), "/wps:spPr/a:ln/a:solidFill/a:schemeClr/a:shade");
            if (element != null)
                color = color.withShade(Integer.valueOf(element.getAttributeValue("val")));

            element = selectElement(shapeProps.getXml(), "/wps:spPr/a:ln/a:solidFill/a:schemeClr/a:lumMod");
            if (element != null)
                color = color.withLumosity(Integer.valueOf(element.getAttributeValue("val")));

            element = selectElement(shapeProps.getXml(), "/wps:spPr/a:ln/a:solidFill/a:schemeClr/a:lumOff");
            if (element != null)
                color = color.withLumosityOffset(Integer.valueOf(element.getAttributeValue("val")));

            return color.resolve(getTheme(), null).getJavaColor();
        }

        // noFill means no line and returns null; it is checked only after the explicit colours, so
        // an explicit colour wins if both appear.
        element = selectElement(shapeProps.getXml(), "/wps:spPr/a:ln/a:noFill");
        if (element != null)
            return null;

        // try using theme styles
        if (style != null) {
            element = selectElement(style.getXml(), "/wps:style/a:lnRef/a:schemeClr");
            if (element != null) {
                ChartColor color = new ChartColor().withThemeColor(element.getAttributeValue("val"));

                element = selectElement(style.getXml(), "/wps:style/a:lnRef/a:schemeClr/a:shade");
                if (element != null)
                    color = color.withShade(Integer.valueOf(element.getAttributeValue("val")));

                element = selectElement(style.getXml(), "/wps:style/a:lnRef/a:schemeClr/a:lumMod");
                if (element != null)
                    color = color.withLumosity(Integer.valueOf(element.getAttributeValue("val")));

                element = selectElement(style.getXml(), "/wps:style/a:lnRef/a:schemeClr/a:lumOff");
                if (element != null)
                    color = color.withLumosityOffset(Integer.valueOf(element.getAttributeValue("val")));

                return color.resolve(getTheme(), null).getJavaColor();
            }
        }

        // Default when nothing matches is black; getFillColor by contrast returns null when it
        // finds nothing.
        return Color.BLACK;
    }

    public Color getFillColor() {
        // sRGB fill is tried before a scheme fill; whichever is found fixes xpath, the parent path
        // for the modifier lookups below.
        XmlElement2 element = selectElement(shapeProps.getXml(), "/wps:spPr/a:solidFill/a:srgbClr");

        ChartColor color;
        String xpath;
        if (element != null) {
            color = new ChartColor().withRgb("0x" + element.getAttributeValue("val"));
            // The trailing slash lets the modifier names be appended directly to form child paths
            // such as .../a:srgbClr/a:shade.
            xpath = "/wps:spPr/a:solidFill/a:srgbClr/";
        } else {
            element = selectElement(shapeProps.getXml(), "/wps:spPr/a:solidFill/a:schemeClr");
            if (element != null) {
                color = new ChartColor().withThemeColor(element.getAttributeValue("val"));
                xpath = "/wps:spPr/a:solidFill/a:schemeClr/";
            } else {
                // With no solid fill colour, color stays null, the modifier block is skipped, and
                // the method moves on to the noFill and style checks.
                color = null;
                xpath = "";
            }
        }

        if (color != null) {
            element = selectElement(shapeProps.getXml(), xpath + "a:shade");
            if (element != null)
                color = color.withShade(Integer.valueOf(element.getAttributeValue("val")));

            element = selectElement(shapeProps.getXml(), xpath + "a:lumMod");
            if (element != null)
                color = color.withLumosity(Integer.valueOf(element.getAttributeValue("val")));

            element = selectElement(shapeProps.getXml(), xpath + "a:lumOff");
            if (element != null)
                color = color.withLumosityOffset(Integer.valueOf(element.getAttributeValue("val")));

            // Unlike the line colour, the fill also honours a:alpha, written either as a
            // percentage string or as thousandths of a percent.
            element = selectElement(shapeProps.getXml(), xpath + "a:alpha");
            if (element != null) {
                float percent;
                String alpha = element.getAttributeValue("val");
                if (alpha.endsWith("%")) {
                    alpha = alpha.substring(0, alpha.length()-1);
                    percent = Float.parseFloat(alpha);
                } else {
                    percent = Float.parseFloat(alpha)/1000;
                }
                // Converts percent to 0–255: "50%" gives 50 and "50000" gives 50000/1000 = 50, and
                // both become round(50*255/100) = round(127.5) = 128.
                color = color.withAlpha(Math.round((percent*255)/100.0f)); // Value between 0 and 255.
            }

            return color.resolve(getTheme(), null).getJavaColor();
        }

        // An explicit noFill returns null, the same value as finding no fill at all at the end, so
        // callers cannot tell the two cases apart.
        element = selectElement(shapeProps.getXml(), "/wps:spPr/a:noFill");
        if (element != null)
            return null;

        // try using theme styles
        if (style != null) {
            // The style fallback applies only the alpha modifier to the fillRef colour; shade,
            // lumMod and lumOff under fillRef are not read.
            element = selectElement(style.getXml(), "/wps:style/a:fillRef/a:schemeClr");
            if (element != null) {
                color = new ChartColor().withThemeColor(element.getAttributeValue("val"));

                element = selectElement(style.getXml(), "/wps:style/a:fillRef/a:schemeClr/a:alpha");
                if (element != null) {
                    DebugException2.breakIfDebug();
                    float percent;
                    String alpha = element.getAttributeValue("val");
                    if (alpha.endsWith("%")) {
                        alpha = alpha.substring(0, alpha.length()-1);
                        percent = Float.parseFloat(alpha);
                    } else {
                        percent = Float.parseFloat(alpha)/1000;
                    }
                    DebugException2.breakIf(percent != 0);
                    color = color.withAlpha(Math.round((percent*255)/100.0f)); // Value between 0 and 255.
                }

                return color.resolve(getTheme(), null).getJavaColor();
            }
        }

        return null;
    }


    public LineElements.Dash getLineDash() {
        // The val attribute must match a Dash constant name exactly, since Enum.valueOf throws
        // IllegalArgumentException otherwise; NONE is returned when there is no prstDash.
        final XmlElement2 element = selectElement(shapeProps.getXml(), "/wps:spPr/a:ln/a:prstDash");
        if (element != null)
            return LineElements.Dash.valueOf(element.getAttributeValue("val"));

        return LineElements.Dash.NONE;
    }

    public boolean isShapeFlipH() {
        return isFlag("flipH");
    }

    public boolean isShapeFlipV() {
        return isFlag("flipV");
    }

    /**
     * Only the values "1" and "true" count as set; "0", "false", any other text or a missing
     * attribute give false.
     */
    private boolean isFlag(final String direction) {
        final XmlElement2 element = selectElement(shapeProps.getXml(), "/wps:spPr/a:xfrm");
        if (element != null) {
            if (element.hasAttribute(direction)) {
                final String value = element.getAttributeValue(direction);
                if (value.equals("1") || value.equals("true")) {
                    return true;
                }
            }
        }
        return false;
    }

    public PenAlignment getPenAlignment() {
        // Always returns ctr without reading any XML.
        return PenAlignment.ctr;
    }

    public LineArrow getHeadEnd() {
        // Missing len or w default to med; the arrow takes its width and colour from getLineWidth
        // and getLineColor, so it matches the line it ends.
        final XmlElement2 element = findArrowElement("/wps:spPr/a:ln/a:headEnd");
        if (element != null) {
            return new LineArrow(element.getAttributeValue("type") != null ? LineArrow.Type.valueOf(element.getAttributeValue("type")) : null,
                    element.getAttributeValue("len") != null ? LineArrow.Size.valueOf(element.getAttributeValue("len")) : LineArrow.Size.med,
                    element.getAttributeValue("w") != null ? LineArrow.Size.valueOf(element.getAttributeValue("w")) : LineArrow.Size.med,
                    getLineWidth(),
                    getLineColor());
        }
        return LineArrow.NONE;
    }

    public LineArrow getTailEnd() {
        // Mirrors getHeadEnd for a:tailEnd, with the same med defaults and the same line width and
        // colour.
        final XmlElement2 element = findArrowElement("/wps:spPr/a:ln/a:tailEnd");
        if (element != null) {
            return new LineArrow(element.getAttributeValue("type") != null ? LineArrow.Type.valueOf(element.getAttributeValue("type")) : null,
                    element.getAttributeValue("len") != null ? LineArrow.Size.valueOf(element.getAttributeValue("len")) : LineArrow.Size.med,
                    element.getAttributeValue("w") != null ? LineArrow.Size.valueOf(element.getAttributeValue("w")) : LineArrow.Size.med,
                    getLineWidth(),
                    getLineColor());
        }
        return LineArrow.NONE;

    }

    public boolean hasArrows() {
        // Compares by identity with LineArrow.NONE, which works because both getters return that
        // shared object when there is no arrow; each call parses the XML several times for each
        // end.
        return (getTailEnd() != LineArrow.NONE) ||
               (getHeadEnd() != LineArrow.NONE);
    }

    private XmlElement2 findArrowElement(final String xPath) {
        final String xml = shapeProps.getXml();
        final XmlElement2 element = selectElement(xml, xPath);
        if (element != null) {
            final String attribute = element.getAttributeValue("type");
            // A missing, empty or "none" type means no arrow, so the element is not returned.
            if (attribute != null && !attribute.isEmpty() && !attribute.equals("none")) {
                return element;
            }
        }
        return null;
    }

    /**
     * Parses the whole XML string on every call; returns null both when the path matches nothing
     * and when parsing fails, the failure being only logged as a warning.
     */
    private XmlElement2 selectElement(final String xml, final String xpath) {
        XmlElement2 element = null;
        try {
            final XmlDocument doc = parseXml(xml);
            final XmlNode node = doc.selectSingleNode((HashMap)namespaces, xpath);
            if (node != null) {
                element = (XmlElement2)node;
            }

        } catch (UnsupportedEncodingException e) {
            log.warn("selectElement(" + xml + ", " + xpath + ")", e);
        } catch (TinyException e) {
            log.warn("selectElement(" + xml + ", " + xpath + ")", e);
        }

        return element;
    }

    /**
     * Starts from an empty list, so a parse failure yields an empty list rather than null and
     * callers can iterate without checking.
     */
    private XmlNodeList selectElements(final String xml, final String xpath) {
        XmlNodeList elements = XmlNodeList.of(new ArrayList<XmlNode>());
        try {
            final XmlDocument document = parseXml(xml);
            elements = document.selectNodes((HashMap)namespaces, xpath);
        } catch (TinyException e) {
            log.warn("selectElement(" + xml + ", " + xpath + ")", e);
        } catch (UnsupportedEncodingException e) {
            log.warn("selectElement(" + xml + ", " + xpath + ")", e);
        }
        return elements;
    }

    private XmlDocument parseXml(final String xml) throws UnsupportedEncodingException, TinyException {
        // The string is encoded as UTF-8 bytes before parsing, which is where
        // UnsupportedEncodingException comes from.
        final ByteArrayInputStream xmlStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        return XmlDocument.parse(xmlStream);
    }

    public ElementTextbox getTextbox() {
        // Returns the first ElementTextbox among the direct children in listBody, or null if there
        // is none.
        for (Element element : listBody) {
            if (element instanceof ElementTextbox)
                return (ElementTextbox)element;
        }
        return null;
    }

    public int getLineCap() {
        // Starts from OutlineStyle.DEFAULT_CAP; an explicit cap on a:ln wins, otherwise the lnRef
        // theme style supplies it, and if neither exists the default stands.
        LineElements.Cap cap = OutlineStyle.DEFAULT_CAP;

        // check the element
        XmlElement2 element = selectElement(shapeProps.getXml(), "/wps:spPr/a:ln");
        if (element != null && element.hasAttribute("cap")) {
            cap = LineElements.Cap.valueOf(element.getAttributeValue("cap"));

        } else {
            // try using theme styles
            if (style != null) {
                element = selectElement(style.getXml(), "/wps:style/a:lnRef");
                if (element != null && element.hasAttribute("idx")) {
                    final int index = Integer.valueOf(element.getAttributeValue("idx"));
                    cap = getTheme().getLineStyle(index).getCap();
                }
            }
        }

        // map the ooxml cap to a plain int value: 0 flat, 1 round, 2 square.
        switch (cap) {
            case flat:
                return 0;
            case rnd:
                return 1;
            case sq:
                return 2;
        }

        // Any Cap value other than the three mapped above falls through to 0, the same result as
        // flat.
        DebugException2.breakIfDebug();
        return 0;
    }

    // 2 for bevel, 1 for round, 0 otherwise.
    public int getLineJoin() {
        // Bevel is checked first, so XML with both bevel and round gives 2; a miter join or no
        // join element gives 0.
        XmlElement2 element = selectElement(shapeProps.getXml(), "/wps:spPr/a:ln/a:bevel");
        if (element != null)
            return 2;

        element = selectElement(shapeProps.getXml(), "/wps:spPr/a:ln/a:round");
        if (element != null)
            return 1;

        return 0;
    }

    public List<Path> getPaths() {
        // Returns the live list rather than a copy, and it is null if no path has been ended yet.
        return paths;
    }

    /**
     * Each begin pushes a new path on the front of the stack and endPath pops the front, so paths
     * nest: begin A, begin B, end, end leaves paths as [B, A].
     */
    public void beginPath(final Integer width, final Integer height) {
        if (pendingPaths == null)
            pendingPaths = new LinkedList<Path>();
        pendingPaths.addFirst(new Path(width, height));
    }

    public void endPath() {
        if (paths == null)
            paths = new LinkedList<Path>();
        // Must follow a matching beginPath: with no begin ever made pendingPaths is null and this
        // throws NullPointerException, and with an empty stack removeFirst throws
        // NoSuchElementException.
        paths.add(pendingPaths.removeFirst());
    }

    public Path getCurrentPath() {
        // Returns the innermost open path, null when the stack is empty; throws
        // NullPointerException if beginPath was never called.
        return pendingPaths.peekFirst();
    }

    @Override
    public ListBody getListBody() {
        return listBody;
    }

    @Override
    public Element getElement() {
        // Returns a new ElementShapeEnd on each call, with this shape as its owner, to mark where
        // the shape ends.
        return new ElementShapeEnd(this);
    }

    @Override
    public boolean hasListBody() {
        return false;
    }

    /**
     * Get the type of this element (i.e. Element.TYPE_PARA, Element.TYPE_BOLD, etc.
     * Valid values are Element.TYPE_xxx.
     * This allows a method to take a type of top level element (para, table, etc.).
     *
     * @return the type of this element or Element.TYPE_ELEMENT if this cannot be an element itself.
     */
    @Override
    public int getType() {
        return 59;
    }

    /**
     * Create a copy of this element (see Element#duplicate() for description).
     *
     * @param props (see {@link #duplicate(int, int)}).
     *
     * @return the new element.
     */
    public ElementShape copy(int props, int body) {
        // props and body are ignored; every copy is a full copy through the copy constructor.
        return new ElementShape(this);
    }

    @Override
    public String queryableName() {
        return "shapes";
    }

    public Map<String, Guide> getGuides() {
        // Collects the a:gd adjust values under prstGeom/avLst keyed by name; non-element nodes
        // are skipped, and a repeated name keeps the later guide.
        final XmlNodeList elements = selectElements(shapeProps.getXml(), "/wps:spPr/a:prstGeom/a:avLst/a:gd");
        final HashMap<String, Guide> guides = new HashMap<String, Guide>();
        final Iterator it = elements.iterator();
        while (it.hasNext()) {
            final XmlNode node = (XmlNode)it.next();
            if (node instanceof XmlElement2) {
                final XmlElement2 element = (XmlElement2)node;
                final String name = element.getAttributeValue("name");
                final String fmla = element.getAttributeValue("fmla");
                final Guide guide = new Guide(name, fmla);
                guides.put(name, guide);
            }
        }

        return guides;
    }

    /**
     * Deep Copy thie element.
     * A deep copy should carry over ALL elements, especially fonts. Copying effectively copies the element
     * in Word.
     * Valid values are xxx_COPY_xxx.
     *
     * @param props   flags for which elements to copy (like identical or all, used in drawing).  Unless use
     *                is known, always use Element.ALL_COPY_PROPS.
     * @param body the flags for what to include in the body copy.
     *
     * @return the new element.
     */
    @Override
    public ElementPict deepCopy(int props, int body) {
        // deepCopy and duplicate both delegate to copy, so all three give the same result.
        return copy(props, body);
    }

    /**
     * Create a copy of this element (see Element#duplicate() for description).
     *
     * @param props (see {@link #duplicate(int, int)}).
     *
     * @return the new element.
     */
    @Override
    public Element duplicate(final int props, final int body) {
        return copy(props, body);
    }

    /**
     * Holds one guide's name and formula string as read from an a:gd element.
     */
    public static class Guide {
        private String name = "";
        private String formula = "";

        public Guide(String name, String fmla) {
            this.name = name;
            this.formula = fmla;
        }

        public double getValue() {
            // Only formulas starting with val are evaluated, from the text after the first space:
            // "val 50000" gives 50000.0, and any other formula gives 0.
            if (formula.startsWith("val")) {
                return Double.valueOf(formula.substring(formula.indexOf(" ") + 1));
            }
            return 0;
        }
    }

    /**
     * One custom-geometry path: width and height of its coordinate space, boxed and so possibly
     * null, plus ops kept in insertion order for replay onto a Path2D.
     */
    public static class Path implements Serializable {

        private final Deque<PathOp> ops = new LinkedList<PathOp>();
        private final Integer width;
        private final Integer height;

        public Path(Integer width, Integer height) {
            this.width = width;
            this.height = height;
        }

        public Integer getWidth() {
            return width;
        }

        public Integer getHeight() {
            return height;
        }

        public void addOp(PathOp op) {
            ops.addLast(op);
        }

        public void addPoint(Point pt) {
            // Adds the point to the most recently added op, so addOp must come first; on an empty
            // deque getLast throws NoSuchElementException.
            ops.getLast().addPoint(pt);
        }

        public Deque<PathOp> getOps() {
            return ops;
        }

        public static class Point implements Serializable {

            private int x;
            private int y;

            public Point(int x, int y) {
                this.x = x;
                this.y = y;
            }

            public int getX() {
                return x;
            }

            public int getY() {
                return y;
            }
        }

        /**
         * Base op: collects its points in order, and its apply draws nothing, so a plain PathOp
         * leaves the Path2D unchanged.
         */
        public static class PathOp implements Serializable {

            private List<Point> points = new ArrayList<Point>();

            public void addPoint(final Point pt) {
                points.add(pt);
            }

            public List<Point> getPoints() {
                return points;
            }

            public void apply(Path2D path) {
                // Default behavior: do nothing.
            }
        }

        public static class LnToOp extends PathOp {

            @Override
            public void apply(final Path2D path2D) {
                // Draws a line to the first point only; any further points in the op are ignored.
                path2D.lineTo(getPoints().get(0).getX(), getPoints().get(0).getY());
            }
        }

        public static class CubicBezToOp extends PathOp {
            @Override
            public void apply(final Path2D path) {
                // Requires an earlier op such as MoveToOp, since Path2D.getCurrentPoint returns
                // null on an empty path and the getX calls below would then throw.
                final Point2D currentPoint = path.getCurrentPoint();
                final Point2D ctrlPoint1 = new Point2D.Double(getPoints().get(0).getX(),getPoints().get(0).getY());
                final Point2D ctrlPoint2 = new Point2D.Double(getPoints().get(1).getX(),getPoints().get(1).getY());
                final Point2D endPoint = new Point2D.Double(getPoints().get(2).getX(),getPoints().get(2).getY());

                CubicCurve2D.Double cubicCurve = new CubicCurve2D.Double(
                     currentPoint.getX(),currentPoint.getY(),
                     ctrlPoint1.getX(),ctrlPoint1.getY(),
                     ctrlPoint2.getX(),ctrlPoint2.getY(),
                     endPoint.getX(),endPoint.getY());
                // With connect set to true the curve's opening moveTo becomes a lineTo to the same
                // current point, keeping one continuous subpath so a later CloseOp closes the
                // whole outline.
                path.append(cubicCurve, true);
            }
        }

        public static class MoveToOp extends PathOp {

            @Override
            public void apply(final Path2D path2D) {
                // Starts a new subpath at the first point; later points in the op are ignored.
                path2D.moveTo(getPoints().get(0).getX(), getPoints().get(0).getY());
            }
        }

        public static class CloseOp extends PathOp {

            @Override
            public void apply(final Path2D path2D) {
                // Joins the current point back to the start of the subpath with a straight
                // segment.
                path2D.closePath();
            }
        }
    }

    static {
        // Runs once when the class is loaded, so the a, wps and wpg prefixes used by every XPath
        // above, and the logger, are ready before any selectElement call.
        namespaces = new HashMap<String, String>();
        namespaces.put("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
        namespaces.put("wps", "http://schemas.microsoft.com/office/word/2010/wordprocessingShape");
        namespaces.put("wpg", "http://schemas.microsoft.com/office/word/2010/wordprocessingGroup");

        // set up logging
        log = Log.getLogger(ElementShape.class);
    }
}
