package net.evsavo.format.pptx;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.document.Theme;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.Relationships;

/**
 * a PPTX (powerpoint) document theme.
 * <p>
 * Themes are the styling data for slides, slide layouts,
 * and slide master files.
 *
 */
public class PptxTheme extends Theme implements XmlNodeSerializable{
    /**
     * Keyed by relationship id; only the constructor that takes color overrides creates this map,
     * so it stays null after the no-argument constructor.
     */
    private Map<String, Integer> relIndexes;
    private LinkedList<BgFillStyle> themes = new LinkedList<BgFillStyle>();

    public PptxTheme(Map<String, String> themeClrOverrides) {
        colorOverrides = themeClrOverrides;
        relIndexes = new HashMap<String, Integer>();
    }

    public PptxTheme() {}

    /**
     * Takes over a theme read by the theme parser.
     */
    public void setTheme(Theme theme) {
        copyFrom(theme);
    }

    /**
     * Relationships of the theme part, against which the images of its fills are resolved.
     */
    private Relationships relationships = new Relationships();

    public Relationships getRelationships() {
        return relationships;
    }

    /**
     * Throws NullPointerException when the id is not in the map, because the null Integer is
     * unboxed, and also when the no-argument constructor left the map null.
     */
    public int getRelIndex(String rid) { return relIndexes.get(rid); }

    /**
     * Get the background from the latest theme or theme override.
     * (The one that would be in affect if searching through the parse tree.)
     */
    public BgFillStyle getLatestTheme() {
        // The theme's background fill style read last; null if it has none.
        return getBgFillStyle();
    }

    /**
     * Typefaces not starting with "+" are returned as is; the rest are looked up in the theme's
     * font scheme.
     */
    public String resolveTypeface(String typeface) {
        if (!typeface.startsWith("+"))
            return typeface;  //resolved anyway

        // The theme XML is parsed on first use.
        XmlElement2 themeRoot = super.getDocument().getRoot();
        XmlNode fontScheme = themeRoot.selectSingleNode(ElementHandler.namespaces, "//a:themeElements/a:fontScheme");

        //its fair to assume that if the font begins with a + its from majorFont or minorFont:

        String majorMinor = typeface.substring(typeface.indexOf("+")+1, typeface.indexOf("-"));
        // A name such as "+mj-lt" splits into "mj" and "lt"; a "+" name without "-" makes indexOf
        // return -1 and the substring call throws.
        String type = typeface.substring(typeface.indexOf("-")+1);
        String fontName = "";

        // Any prefix other than "mj" falls through to the minor font.
        XmlNode mjMn;
        if(majorMinor.equals("mj")) mjMn = fontScheme.selectSingleNode(ElementHandler.namespaces, "//a:majorFont");
        else mjMn = fontScheme.selectSingleNode(ElementHandler.namespaces, "//a:minorFont");

        // The script part picks the child element to read: "lt" gives a:latin, "ea" gives a:ea,
        // "cs" gives a:cs.
        if(type.equals("lt")){
            fontName = ((XmlElement2)mjMn.selectSingleNode(ElementHandler.namespaces, "a:latin")).getAttributeValue("typeface");
        } else if(type.equals("ea")){
            fontName = ((XmlElement2)mjMn.selectSingleNode(ElementHandler.namespaces, "a:ea")).getAttributeValue("typeface");
        } else if(type.equals("cs")){
            fontName = ((XmlElement2)mjMn.selectSingleNode(ElementHandler.namespaces, "a:cs")).getAttributeValue("typeface");
        }

        // An unrecognised script part returns the empty string rather than the input.
        return fontName;

    }

    /**
     * Get the content of the document as an XmlDocument.  This is used in saving the data to a file.
     */
    @Override
    public XmlDocument getDocument() {
        // The copy is prepared and named, so the theme's own document is never changed by saving.
        XmlDocument doc = XmlDocument.copy(document);
        XmlElement2 themeRoot = doc.getRoot();
        PptxOutputBuilder.prepareForOutput(themeRoot);
        // A name attribute already on the root is kept and the theme name is used only when it is
        // absent.
        if(!themeRoot.hasAttribute("name")) themeRoot.addAttributeChecked("name", name);
        return doc;
    }

    @Override
    public String toString() {
        return document.asXml();
    }
}
