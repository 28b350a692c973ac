/*
 * Translates between the attribute names used in tags and the labels shown for them, using one
 * table filled when the class loads. getDisplayName maps a property name to its label, and
 * getPropertyName runs the reverse search over the same table. Both hand back their argument
 * unchanged when no entry matches, so unknown names pass through as they are.
 */
package net.evsavo.tags;

import java.util.HashMap;
import java.util.Map;

public class TagPropNamesUtil {

    // property name to display name
    public static final Map<String, String> propertyMap = new HashMap<String, String>();

    static {
        // Each label in this table is distinct, which keeps the reverse lookup in getPropertyName
        // unambiguous.
        propertyMap.put("nickname", "Display Name");
        propertyMap.put("var", "Variable Name");
        propertyMap.put("varStatus", "Status Variable Name");
        propertyMap.put("type", "Type");
        propertyMap.put("format", "Format");
        propertyMap.put("condition", "Condition");
        propertyMap.put("reference-type", "Reference Type");
        propertyMap.put("datasource", "Data Source");
        propertyMap.put("defaultCase", "Default Case");
        propertyMap.put("barcode-format", "Barcode");
        propertyMap.put("notEmpty", "Not Empty");
        propertyMap.put("deleteRow", "Delete Row");
        propertyMap.put("image-alt-text", "Alternative Image Text");
        propertyMap.put("chart-alt-text", "Alternative Chart Text");
        propertyMap.put("image-crop", "Crop Image");
        propertyMap.put("image-size", "Resize Image");
        propertyMap.put("image-source", "Select Image Source");
        propertyMap.put("horz-align", "Horizontal Alignment");
        propertyMap.put("horz-position", "Horizontal Position");
        propertyMap.put("vert-align", "Vertical Alignment");
        propertyMap.put("vert-position", "Vertical Position");
        propertyMap.put("height", "Height");
        propertyMap.put("width", "Width");
        propertyMap.put("begin", "Begin");
        propertyMap.put("step", "Step");
        propertyMap.put("end", "End");
        propertyMap.put("restart", "Restart");
        propertyMap.put("break", "Break");
        propertyMap.put("name", "Name");
        propertyMap.put("block", "Block");
        propertyMap.put("order", "Order");
        propertyMap.put("use-parent-format", "Use Parent Format");
        propertyMap.put("use-child-styles", "Import Child Styles");
        propertyMap.put("inline", "Inline");
        propertyMap.put("connection-string", "Authentication String");
        propertyMap.put("default", "Default Text");
        propertyMap.put("display", "Display");
        propertyMap.put("enabled", "Enabled");
        propertyMap.put("description", "Description");
        propertyMap.put("wrap", "Wrap");
        propertyMap.put("overwrite-parent-headers", "Maintain Parent Headers");
        propertyMap.put("anchor", "Anchor");
        propertyMap.put("input", "Input Format");
        propertyMap.put("error-handling", "Error Handling");
        propertyMap.put("formula-expansion", "Formula Expansion");
        propertyMap.put("vertical-merge-across-iterations", "Vertical Merge Across Iterations");
        propertyMap.put("horizontal-merge-across-iterations", "Horizontal Merge Across Iterations");
    }

    /**
     * Falls back to the name itself, e.g. "horz-align" gives "Horizontal Alignment" while "foo"
     * stays "foo"; null finds no key and is returned as null.
     */
    public static String getDisplayName(String propName) {
        if (propertyMap.containsKey(propName)) return propertyMap.get(propName);
        return propName;
    }

    /**
     * Linear scan over the labels with exact case-sensitive comparison, e.g. "Data Source" gives
     * "datasource"; an unmatched label comes back unchanged.
     */
    public static String getPropertyName(String propName) {
        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            if (entry.getValue().equals(propName)) return entry.getKey();
        }

        return propName;
    }
}
