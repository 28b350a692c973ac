/*
 * Normalizes tag attribute values by rewriting the true/false overwrite-parent-headers flag into
 * header mode names.
 */
package net.evsavo.tags;

public class TagPropUtil {

    public static BaseTag handleTagConversions(BaseTag tag) {
        // map true/false values of overwrite-parent-headers to header modes
        if(tag.containsAttribute("overwrite-parent-headers")) {
            tag.setAttribute("overwrite-parent-headers", getOverwriteParentHeaderValue(tag.getAttribute("overwrite-parent-headers")));
        }
        return tag;
    }

    /**
     * Maps "true" to "none" and "false", null or empty to "first"; any other value, such as an
     * existing mode name, passes through unchanged.
     */
    public static String getOverwriteParentHeaderValue(String tagAttrib) {
        if(tagAttrib == null ||  tagAttrib.isEmpty()) return "first";
        if(tagAttrib.equals("true")) return "none";
        if(tagAttrib.equals("false")) return "first";
        return tagAttrib;
    }
}
