package net.evsavo.format.pptx;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

/**
 * Base of the PPTX element handlers. PptxParser looks a handler up in the map of the parent
 * element's frame and calls it for the element's start, its character data and its end. The
 * default calls do nothing, so a plain ElementHandler ignores its element; the children of an
 * element whose handler installs no map are only kept as XML under the element's node, where
 * every element of the part is kept.
 * <p/>
 * Handlers are shared by every parser (the maps are static), so they keep no state of their own:
 * all of it lives on the parser passed to each call.
 */
public class ElementHandler {

    /**
     * Prefix to namespace URI of the parts of a presentation, for XPath lookups on captured
     * fragments and for creating elements.
     */
    public static final Map<String, String> namespaces;

    static {
        // The map is built mutable, then wrapped, so the static map shared by all parsers cannot
        // be changed.
        Map<String, String> map = new HashMap<String, String>();
        map.put("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
        map.put("p", "http://schemas.openxmlformats.org/presentationml/2006/main");
        map.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        map.put("pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");
        map.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
        map.put("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
        map.put("dc", "http://purl.org/dc/elements/1.1/");
        map.put("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
        map.put("p14", "http://schemas.microsoft.com/office/powerpoint/2010/main");
        map.put("a14", "http://schemas.microsoft.com/office/drawing/2010/main");
        map.put("adec", "http://schemas.microsoft.com/office/drawing/2017/decorative");
        map.put("o", "urn:schemas-microsoft-com:office:office");
        map.put("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        map.put("x", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
        map.put("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
        map.put("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram");
        namespaces = Collections.unmodifiableMap(map);
    }

    /**
     * Called when the element starts. The element's frame is already on the parser, so a map set
     * here with PptxParser.setHandlers governs the element's children.
     */
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
    }

    /**
     * Character data of the element; text split by the source arrives in several calls.
     */
    void characters(PptxParser parser, String qName, String text) throws TemplateParseException {
    }

    /**
     * Called when the element ends, before its frame is popped.
     */
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
    }

    /**
     * Starts capturing the element that is starting: its node, which collects the element's
     * children as they are read, is kept until popFragment. Every push must be matched by one pop
     * in endElement.
     */
    protected void pushElement(PptxParser parser) throws TemplateParseException {
        // The element's frame is already pushed when startElement runs, so the last node on the
        // path is the element starting now.
        parser.fragments.add(parser.elementPath.getLast());
    }

    /**
     * Ends the capture begun by pushElement and returns the captured element as the root of a
     * document.
     */
    protected XmlDocument popFragment(PptxParser parser) throws TemplateParseException {
        // Captures nest, so the last one pushed, the innermost, is the one an ending element pops.
        XmlElement node = parser.fragments.removeLast();
        StringBuilder xml = new StringBuilder();
        // A sorted set declares each prefix once and in a fixed order. For example, a:gs and
        // a:srgbClr give one "a".
        Set<String> prefixes = new TreeSet<String>();
        appendXml(xml, node, prefixes);
        // The fragment is cut from its part, so the prefixes it uses are declared on its root. A
        // prefix of a namespace not known here gets a stand-in URI, so the fragment still parses.
        StringBuilder decls = new StringBuilder();
        for (String prefix : prefixes) {
            // xmlns and xml are reserved, and a prefix already declared on the root would become a
            // duplicate attribute and fail the parse.
            if (prefix.equals("xmlns") || prefix.equals("xml") || node.hasAttribute("xmlns:" + prefix))
                continue;
            String uri = namespaces.get(prefix);
            if (uri == null)
                uri = "urn:evsavo:undeclared:" + prefix;
            decls.append(" xmlns:").append(prefix).append("=\"").append(uri).append('"');
        }
        // The declarations go right after the tag name, before the root's attributes. For example,
        // "<a:gs" has length 1 + 4 = 5.
        xml.insert(1 + node.getTag().length(), decls);
        try {
            return XmlDocument.parse(xml.toString());
        } catch (TinyException e) {
            // A parse failure is reported with the parser's current path and element count.
            throw new TemplateParseException(e, 2, parser.getCurrentPath(), parser.getElementCount());
        }
    }

    /**
     * Writes a captured node as XML and collects the prefixes it uses. Attribute values and text
     * are escaped, since they can hold markup such as the tags in a picture's description.
     */
    private static void appendXml(StringBuilder xml, XmlElement node, Set<String> prefixes) {
        xml.append('<').append(node.getTag());
        addPrefix(prefixes, node.getTag());
        // A node may have no attribute list at all, so it is skipped rather than iterated.
        if (node.getAttributes() != null) {
            for (XmlAttribute attr : node.getAttributes()) {
                xml.append(' ').append(attr.getName()).append("=\"").append(escape(attr.getValue())).append('"');
                addPrefix(prefixes, attr.getName());
            }
        }
        xml.append('>');
        // Text takes precedence: a node with text is written without its children.
        if (node.getText() != null)
            xml.append(escape(node.getText()));
        else {
            for (XmlElement child : node.getChildren())
                appendXml(xml, child, prefixes);
        }
        xml.append("</").append(node.getTag()).append('>');
    }

    private static void addPrefix(Set<String> prefixes, String qName) {
        int colon = qName.indexOf(':');
        // A name needs a non-empty prefix; both "x" and ":x" add nothing.
        if (colon > 0)
            prefixes.add(qName.substring(0, colon));
    }

    private static String escape(String text) {
        // A null value is written as an empty string, so the output is never the literal "null".
        if (text == null)
            return "";
        // "&" is replaced first, so the entities added after it are not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
