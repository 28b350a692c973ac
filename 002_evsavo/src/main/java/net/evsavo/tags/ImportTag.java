/*
 * Builds the import tag of XML type 9 from a parsed attribute map, rewriting shorthand attribute
 * values into the forms the rest of the tag code reads, and renders it as a self-closing
 * <wr:import> tag. The constructor normalizes break, url, type and image-size in that order, then
 * sets up the connection string and requires the tag to be self-contained. textTagInObject and
 * reduceToObjectAttributes produce the reduced form used when the tag is embedded in an object,
 * and getInlineMode maps the inline attribute to a strip mode.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.DebugException2;
import net.evsavo.env.image.ImageHandler;

public class ImportTag extends BaseTag {

    /**
     * If "true", the imported content is fully inlined.
     */
    public static final String PROP_INLINE = "inline";
    public static final String PROP_USE_PARENT_FORMAT = "use-parent-format";
    public static final String PROP_USE_CHILD_STYLES = "use-child-styles";
    public static final String PROP_OVERWRITE_PARENT_HEADERS = "overwrite-parent-headers";
    public static final String PROP_BREAK = "break";
    public static final String BREAK_BEFORE_PAGE = "before-page";
    public static final String BREAK_AFTER_PAGE = "after-page";
    public static final String BREAK_BEFORE_INLINE = "before-inline";
    public static final String BREAK_AFTER_INLINE = "after-inline";
    public static final String BREAK_DISTINCT = "distinct";
    public static final String BREAK_TYPE_PAGE = "page";
    public static final String BREAK_TYPE_ODD = "odd";
    public static final String BREAK_TYPE_EVEN = "even";
    public static final String BREAK_TYPE_CONTINUOUS = "continuous";

    /**
     * Can be "inline" or "linked".
     */
    public static final String IMAGE_SOURCE = "image-source";
    public static final String IMAGE_INLINE = "inline";
    public static final String IMAGE_LINKED = "linked";

    /**
     * getInlineMode returns only NOTHING or FULL; SINGLE_LEADING_PARA is not produced there.
     */
    public enum StripMode {
        NOTHING, SINGLE_LEADING_PARA, FULL;
    }

    ImportTag(ImportTag src) {
        super(src);
    }

    public ImportTag(Map map, boolean selfContained, boolean ignoreErrors) throws TagException {
        super(map, 9, 0);
        if (attributes.containsKey(PROP_BREAK)) {
            // The shorthands "both-page" and "both-inline" expand into the two before and after
            // values joined by a semicolon, and any other value is kept.
            if (attributes.get(PROP_BREAK).equals("both-page"))
                attributes.put(PROP_BREAK, "before-page;after-page");
            else if (attributes.get(PROP_BREAK).equals("both-inline"))
                attributes.put(PROP_BREAK, "before-inline;after-inline");
        }
        // A url becomes the select attribute with a "!" prefix, so url="a.docx" gives
        // select="!a.docx" while "!a.docx" is kept as is; url is then dropped, and any earlier
        // select is replaced.
        if (containsAttribute("url")) {
            if (!getAttribute("url").startsWith("!"))
                attributes.put("select", "!" + getAttribute("url"));
            else
                attributes.put("select", getAttribute("url"));
            attributes.remove("url");
        }
        if (containsAttribute("type")) {
            String type = getAttribute("type").toLowerCase();
            // The comparison uses the lowercased type, so "DOCX" or "Html" also become TEMPLATE.
            for (int ind = 0; ind < templateTypes.length; ind++) {
                if (type.equals(templateTypes[ind])) {
                    attributes.put("type", "TEMPLATE");
                    break;
                }
            }
        }
        if (containsAttribute("type")) {
            String type = getAttribute("type").toLowerCase();
            // Image types that the handler accepts become BITMAP, except pdf, which keeps its own
            // type.
            if (ImageHandler.CanHandle(type) && !type.equals("pdf"))
                attributes.put("type", "BITMAP");
        }
        if (containsAttribute("image-size")) {
            String type = getAttribute("image-size");
            if (type.equals("fill-width"))
                attributes.put("image-size", "container");
        }
        handleConnectionString();
        // An import must be self-contained, so any other form fails with code 12 unless errors are
        // ignored; the check comes after the rewrites, so the tag in the exception carries the
        // normalized attributes.
        if (!selfContained && !ignoreErrors)
            throw new TagException(12, this);
    }

    @Override
    public ImportTag duplicate(int copyProps, int copyBody)
       {
       return new ImportTag(this);
       }

    private static String[] templateTypes = {"docx", "htm", "html", "rtf", "xlsx", "xml"};


    @Override
    public String tagNodeName()
       {
        return "Import";
       }

    @Override
    public String toText(boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:import", 9, true, obfuscatePasswords);
    }

    @Override
    public String toDisplay(int type) {
        return toDisplay(type, "[import]");
    }

    /**
     * Return the text representation of this tag as it should be embedded in an object, reduced to the object
     * attributes.
     *
     * @return string representing this tag with only its object attributes
     */
    @Override
    public String textTagInObject() {
        // The reduction runs on a new tag built from this one rather than on this tag.
        ImportTag tag = new ImportTag(this);
        tag.reduceToObjectAttributes();
        DebugException2.breakIfDebug();
        return tag.getFullTag();
    }

    /**
     * Limit the attributes in this tag to only those needed within a Bitmap tag.
     */
    @Override
    public void reduceToObjectAttributes() {
        removeBitmapObjectAttributes();
    }

    @Override
    public boolean isControl() { return false; }

    @Override
    public int getXmlType() {
        return 9;
    }

    @Override
    public String toString() {
        return "<wr:import ... />";
    }

    public StripMode getInlineMode() {
        String attr = getAttribute(PROP_INLINE);
        if ("true".equals(attr))
            return StripMode.FULL;
        return StripMode.NOTHING;
    }
 }
