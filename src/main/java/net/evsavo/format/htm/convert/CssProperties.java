/*
 * String constants for CSS property names, spelled in the lowercase hyphenated form used inside
 * style declarations, so code building or reading style text shares one spelling.
 */
package net.evsavo.format.htm.convert;

/**
 * Defines common CSS property names.
 */
class CssProperties {
   public static final String alignContent = "align-content";
   public static final String backgroundColor = "background-color";
   public static final String borderStyle = "border-style";
   public static final String borderCollapse = "border-collapse";
   public static final String borderColor = "border-color";
   public static final String borderSpacing = "border-spacing";
   /**
    * Border properties are split into style, color, width, spacing and collapse; no combined
    * border shorthand is defined here.
    */
   public static final String borderWidth = "border-width";
   /**
    * The name color matches the HTML color attribute in AttributeNames, but the two constants are
    * separate and can change independently.
    */
   public static final String color = "color";
   public static final String columnWidth = "column-width";
   public static final String fontFamily = "font-family";
   public static final String fontSize = "font-size";
   public static final String fontStyle = "font-style";
   public static final String fontVariant = "font-variant";
   public static final String fontWeight = "font-weight";
   public static final String height = "height";
   public static final String lineHeight = "line-height";
   /**
    * Margins and padding are listed per side only, with no shorthand margin or padding property,
    * so each edge is named on its own.
    */
   public static final String marginTop = "margin-top";
   public static final String marginBottom = "margin-bottom";
   public static final String marginLeft = "margin-left";
   public static final String marginRight = "margin-right";
   public static final String opacity = "opacity";
   public static final String paddingTop = "padding-top";
   public static final String paddingBottom = "padding-bottom";
   public static final String paddingLeft = "padding-left";
   public static final String paddingRight = "padding-right";
   public static final String tableLayout = "table-layout";
   public static final String textAlign = "text-align";
   public static final String textDecoration = "text-decoration";
   public static final String textJustify = "text-justify";
   public static final String visibility = "visibility";
   public static final String verticalAlign = "vertical-align";
   public static final String width = "width";
   public static final String zIndex = "z-index";
}
