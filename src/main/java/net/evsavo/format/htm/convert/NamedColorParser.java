/*
 * Maps the sixteen basic HTML color names to hex strings and turns a name into a Color.
 * isNamedColor and colorFromName match names after trimming and lowercasing them, and the
 * attribute classes call isNamedColor before colorFromName so that only known names reach the
 * converter.
 */
package net.evsavo.format.htm.convert;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Map;

import net.evsavo.format.TemplateParseException;
import net.evsavo.util.StringUtils;

/**
 * Parses common HTML color names and provides access to the underlying color table.
 */
abstract class NamedColorParser {
    /**
     * Keys are the lowercase names below; Hashtable rejects null keys, so containsColor and
     * getHexForColor throw on null.
     */
    private static final Map<String, String> colorHexMap = new Hashtable<String, String>();
    
    private static final String undefinedColorMsg = "An undefined color was requested.";
    private static final String emptyColorMsg = "A null or empty color name was encountered.";
    
    public static final String 
            BLACK = "black",
            SILVER = "silver",
            GRAY = "gray",
            WHITE = "white",
            MAROON = "maroon",
            RED = "red",
            PURPLE = "purple",
            FUCHSIA = "fuchsia",
            GREEN = "green",
            LIME = "lime",
            OLIVE = "olive",
            YELLOW = "yellow",
            NAVY = "navy",
            BLUE = "blue",
            TEAL = "teal",
            AQUA = "aqua";
    
    static {
        colorHexMap.put(BLACK, "#000000");
        colorHexMap.put(SILVER, "#C0C0C0");
        colorHexMap.put(GRAY, "#808080");
        colorHexMap.put(WHITE, "#FFFFFF");
        colorHexMap.put(MAROON, "#800000");
        colorHexMap.put(RED, "#FF0000");
        colorHexMap.put(PURPLE, "#800080");
        colorHexMap.put(FUCHSIA, "#FF00FF");
        colorHexMap.put(GREEN, "#008000");
        colorHexMap.put(LIME, "#00FF00");
        colorHexMap.put(OLIVE, "#808000");
        colorHexMap.put(YELLOW, "#FFFF00");
        colorHexMap.put(NAVY, "#00" + "0080");
        colorHexMap.put(BLUE, "#" + "0000FF");
        colorHexMap.put(TEAL, "#" + "008080");
        colorHexMap.put(AQUA, "#" + "00FFFF");
    }
    
    /**
     * Exact key match with no trimming or case folding, so Red is not found here while red is.
     */
    public static boolean containsColor(String color) {
        return colorHexMap.containsKey(color);
    }
    
    public static String getHexForColor(String color) {
        return colorHexMap.get(color);
    }
    
    /**
     * Normalizes the name, looks up its hex and converts it; for example, " Navy " becomes navy,
     * maps to #000080 and yields that Color. An unknown name throws TemplateParseException with
     * code 2, and a null name fails at trim.
     */
    public static Color colorFromName(String color) throws TemplateParseException {
        color = color.trim().toLowerCase();
        
        if(!containsColor(color)) {
            throw new TemplateParseException(undefinedColorMsg + " " + color + ".", 2);
        }
        
        return StringUtils.getColorFromHtmlHexColorString(getHexForColor(color));
    }
    
    /**
     * Returns false for null or blank input instead of throwing.
     */
    public static boolean isNamedColor(String color) {
        if(color == null || color.trim().length() < 1) return false;
        
        return containsColor(color.trim().toLowerCase());
    }
}
