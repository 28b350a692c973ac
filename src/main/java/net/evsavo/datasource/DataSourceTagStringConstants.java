/*
 * Holds the user-facing descriptions of datasource tag properties as public static String fields,
 * one sentence of help text per property. The fields are grouped by the kind of tag they describe:
 * general tag settings, images, looping, table expansion, imports, dates, display and enablement.
 * Related properties sometimes get separate fields so each tag kind can show wording that fits it,
 * as with the row-deletion, ordering, break and display variants.
 */
package net.evsavo.datasource;

/**
 * Contains the UI descriptions of the datasource tag properties.
 */

public class DataSourceTagStringConstants {

    /**
     * General settings that apply to every tag: which datasource it reads and how it appears in
     * the template.
     */
    public static String DATASOURCE = "The datasource that is used to process this tag.";
    public static String DISPLAY_NAME = "How this tag will be displayed in the template.";

    /**
     * Settings for tags that output data: the value's type, its display format, conditional
     * formatting, and the variable names other tags use to reach the data and its loop status.
     */
    public static String TYPE = "Specify the type of data being referenced (Text, Number, Date, Template, ect).";
    public static String FORMAT  = "Set the format pattern to use when displaying the data.";
    public static String CONDITION = "Create conditions to apply formatting changes to the Date Tag output when met.";
    public static String VARIABLE_NAME = "The name used to access the data from this tag.";
    public static String VARIABLE_STATUS = "The name used to access status information about this tag (index in loop, count in loop, ect).";


    /**
     * Image and embedded-document properties; the alignment and position texts list the choices
     * each setting offers.
     */
    public static String REFERENCE_TYPE = "Specify if the data (image, document, ect) is directly in the datasource or linked externally via a URL, File Path, or Connection String.";
    public static String DEFAULT_CASE = "If true this tag is the default setting if no cases above were true.";
    public static String BARCODE_FORMAT = "Which barcode format to render in the document.";
    public static String NOT_EMPTY = "Controls Tag behavior for NULL or empty results.";
    public static String DELETE_ROW_IF = "Controls behavior when evaluation is false inside a table row.";
    /**
     * Unlike DELETE_ROW_IF, which covers an if tag evaluating to false, this text covers a forEach
     * tag that should not repeat its own table row.
     */
    public static String DELETE_ROW_FOREACH = "Set to ‘true’ to avoid repeating the row the endForEach tag is in if inside a table.";
    public static String IMAGE_ALT_TEXT = "Alternative description of the image used when generating PDF/UA-1 output.";
    public static String IMAGE_CROP = "Specify image size while maintaining aspect ratio.";
    public static String IMAGE_SIZE = "Specify the image size.";
    public static String IMAGE_SOURCE = "Specify if the resulting data should be embedded or linked.";
    public static String HORZ_ALIGN = "Set image alignment: left, center, or right.";
    public static String HORZ_POSITION = "Specify image position relative to column, inline, margin, or page.";
    public static String VERT_ALIGN = "Set image alignment: top, center, or bottom.";
    public static String VERT_POSITION = "Set image position relative to inline, line, margin, page, or paragraph";
    /**
     * Twips are 1/20 of a point, so 1440 twips is 72 points, one inch; WIDTH uses the same unit.
     */
    public static String HEIGHT = "Set the image height in twips (1/20th of a point)";
    public static String WIDTH = "Set the image width in twips (1/20th of a point)";
    public static String WRAP = "Specify image placement: inline, front, behind, or square.";


    /**
     * Loop range settings. BEGIN and END describe row positions, and STEP selects every nth
     * element, so a step of 2 keeps every second one.
     */
    public static String BEGIN = "The row of data returned by the select to start with (Deafult 0).";
    public static String BREAK = "Set section break type for each iteration (Word/Excel).";
    /**
     * Slide-deck counterpart of BREAK, which describes section breaks for word-processing and
     * spreadsheet output.
     */
    public static String BREAK_PPTX = "Set slide break for each iteration.";
    public static String END = "Set the last row or node to return (zero-based index).";
    public static String RESTART = "Restart numbered list after each iteration if true.";
    public static String STEP = "Return every nth data element in the set.";

    /**
     * Spreadsheet and table expansion settings; ORDER_FOREACH and ORDER_IF give separate wording
     * for the same ordering idea in loop and conditional tags.
     */
    public static String FORMULA_EXPAND = "Should Excel native formulas be re-written on a row by row basis or should they be re-written to encompass the expansion block. Row is recommended."; 
    public static String BLOCK = "Expand table rows in a contiguous block if true / Expand rows in a block if true.";
    public static String ORDER_FOREACH = "Control expansion of table: row or column.";
    public static String ORDER_IF = "The 'shape' in which content will be deleted if false.";

    /**
     * Settings for importing a child document or image into the parent template.
     */
    public static String INLINE = "Should the imported image or document be placed inline or continue in a new section.";
    public static String USE_CHILD_STYLES = "Override style with imported document.";
    public static String USE_PARENT_FORMAT = "Should the imported file start out using the parent document’s para format or the para format from the child?";
    public static String OVERWRITE_PARENT_HEADERS = "If set to true, the imported template will overwrite the current headers and footers of the base template with its own headers and footers.";
    public static String CONNECTION_STRING = "Authentication for imported outside resource (document or image).";

    /**
     * Describes parsing dates that the datasource stores as strings, as opposed to FORMAT, which
     * governs output.
     */
    public static String INPUT_FORMAT = "Set format for parsing date data that’s in string format in the data source.";
    public static String DEFAULT_TEXT = "Set text for missing or empty fields.";

    public static String DISPLAY = "Set to determine whether or not to display data.";
    public static String DISPLAY_IMPORT = "Set to determine whether or not to display imported File.";

    /**
     * Description and enablement texts apply to any tag.
     */
    public static String DESCRIPTION = "A brief description of this Tag.";
    public static String ENABLED = "Set Tag execution on/off/engine only/autotag only during output generation.";

    public static String DEFAULT = "The file location if the node does not exist.";

    /**
     * DISPLAY_SHAPE and DISPLAY_CHART hold the same text, so shapes and charts show identical
     * help.
     */
    public static String DISPLAY_SHAPE = "Place out (bitmap) tag after the forEach or set tag with this ${var} value.";
    public static String DISPLAY_CHART = "Place out (bitmap) tag after the forEach or set tag with this ${var} value.";

    /**
     * Name used for a worksheet that the tag creates.
     */
    public static String NAME = "The worksheet name when creating new worksheet.";

}
