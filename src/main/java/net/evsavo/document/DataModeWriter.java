package net.evsavo.document;

import java.util.LinkedList;
import java.util.Map;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.StringUtils;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Writes the data tree of the report (see ProcessReport.setDataMode): one element per processed tag, nested
 * under the elements of the tags that enclose it.
 */
public class DataModeWriter {

    private final ProcessReport report;

    /** The open elements, the writer's root and one per data source first. null if data mode is off. */
    private LinkedList<XmlWriter> elementStack;

    /** The tag of each open element of elementStack (null for the root and data source elements). */
    private LinkedList<BaseTag> tagStack;

    public DataModeWriter(ProcessReport report, Map<String, DataSourceProvider> dataProviders) throws DataSourceException {
        this.report = report;
        try {
            // When data mode is 0, both stacks stay null and every other method does nothing. Each
            // data source gets its own element directly under the root. elementStack and tagStack
            // always grow and shrink together.
            if (report.getDataMode() != 0) {
                elementStack = new LinkedList<>();
                tagStack = new LinkedList<>();
                elementStack.add(report.getDataWriter().getRoot());
                tagStack.add(null);
                for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
                    String name = StringUtils.makeSafeElementName(entry.getKey());
                    // A name that reduces to nothing after making it a safe element name falls
                    // back to "datasource".
                    if (name.length() == 0)
                        name = "datasource";
                    elementStack.add(report.getDataWriter().getRoot().writeText(name));
                    tagStack.add(null);
                }
            }
        }
        catch (TinyException e) {
            // The TinyException from the writer is rethrown as DataSourceException with code 0.
            throw new DataSourceException(e.getMessage(), e, 0);
        }
    }

    /**
     * Add the element of a tag to the data tree, under the innermost open element.
     *
     * @param tag  the tag being processed.
     * @param text the text of the element, null for none.
     * @return the new element, null if data mode is off.
     */
    public XmlWriter startTag(BaseTag tag, String text) throws DataSourceException {
        if (elementStack == null)
            return null;

        String name = tag.getAttribute("nickname");
        // A nickname in square brackets, such as "[Total]", is used without them: "Total". Names
        // that are empty after cleaning fall back to the tag's node name.
        if ((name.length() > 1) && (name.charAt(0) == '[') && (name.charAt(name.length() - 1) == ']'))
            name = name.substring(1, name.length() - 1);
        // A lone "[" is kept because stripping needs length above 1. "[]" strips to empty and
        // falls back to the node name.
        name = StringUtils.makeSafeElementName(name);
        if (name == null || name.length() == 0)
            name = tag.tagNodeName();
        try {
            // The element is written under the innermost open element but is not opened. Later
            // tags nest under it only after addElement. Mode 3 writes the select and the text, and
            // mode 5 writes every attribute and the text.
            XmlWriter element = elementStack.getLast().writeText(name);
            // Mode bits: 4 copies every tag attribute, otherwise 2 writes only the select. Bit 1
            // also adds the text when there is some.
            if ((report.getDataMode() & 4) != 0)
                for (Object o1 : tag.getAttributes().entrySet()) {
                    Map.Entry entry = (Map.Entry) o1;
                    element.addNamespace2((String) entry.getKey(), (String) entry.getValue());
                }
            else if ((report.getDataMode() & 2) != 0)
                element.addNamespace2("select", tag.getNode());
            if (((report.getDataMode() & 1) != 0) && (text != null))
                element.endElement(text);
            return element;
        }
        catch (TinyException e) {
            throw new DataSourceException(e.getMessage(), e, 0);
        }
    }

    /**
     * Open the element of a tag, so the elements of the tags it encloses are written under it until endTag.
     *
     * @param element the element returned by startTag.
     * @param tag     the tag of the element.
     */
    public void addElement(XmlWriter element, BaseTag tag) {
        if (elementStack == null || element == null)
            return;
        // A null element, which startTag returns when data mode is off, is ignored.
        elementStack.add(element);
        tagStack.add(tag);
    }

    /**
     * Close the element of a tag, if it is the innermost open element. The root is never closed.
     *
     * @param tag the tag whose element was opened with addElement.
     */
    public void endTag(BaseTag tag) {
        // Tags are compared by identity. An end for any tag but the innermost opened one is
        // ignored. The root and data source elements have a null tag, so they are never removed.
        if (elementStack == null || elementStack.size() <= 1 || tag == null || tagStack.getLast() != tag)
            return;
        elementStack.removeLast();
        tagStack.removeLast();
    }
}
