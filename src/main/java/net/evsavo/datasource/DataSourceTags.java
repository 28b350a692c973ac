/*
 * Maps tag type names to integer codes through the positional typeNames array. The static tagAttrs
 * table then describes, for each code, the attributes a tag of that type accepts. TypeToEnum and
 * EnumToType convert between a name and its array index, and getTagAttr finds the table entry
 * whose tag type equals that index, so the codes passed to the TagAttributes constructors must
 * stay in step with the positions in typeNames. The table is built once, during class
 * initialisation. Its entries call private builders for the image and document item lists, a
 * common error-handling item, and three OutTag "type" value lists. The contents of those three
 * lists depend on the VALUE_DATE_BOTH property, read through EvsavoWrapper.getProperty while the
 * table is being built.
 */
package net.evsavo.datasource;

import net.evsavo.document.RgbColor;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.tags.TagAttributes;

/**
 * Tag type names and the attributes each tag type offers.
 */
public class DataSourceTags {
    // indexed by tag type
    static private String[] typeNames = {"", "ElseTag", "EndForEachTag", "EndIfTag", "EndLinkTag", "EscapeTag",
            "ForEachTag", "HtmlTag", "IfTag", "ImportTag", "LinkTag", "QueryTag", "OutTag", "FunctionTag", "SetTag",
            "ChartTag", "MatrixTag", "RowTag", "ColumnTag", "EndMatrixTag", "", "SwitchTag",
            "EndSwitchTag", "CaseTag", "DrillDownTag", "EndDrillDownTag",
            "BookmarkTag", "RepeatTag", "EndRepeatTag", "RowExpandTag", "EndRowExpandTag", "ColumnExpandTag",
            "EndColumnExpandTag",
            "TextTag", "NumberTag", "DateTag", "ImageTag", "ImageTag", "DocumentTag", "DocumentTag"};

    /**
     * Returns the first index whose name equals typeName. The table lists "ImageTag" at 36 and 37
     * and "DocumentTag" at 38 and 39, so those names always give 36 and 38. The empty string
     * matches index 0 first, so the blank entry at 20 is never returned. A null typeName throws
     * NullPointerException, since equals is called on it.
     */
    static public int TypeToEnum(String typeName) {
        // This is a linear scan over about forty entries. A name that appears twice resolves to
        // its lowest index, so reordering the array changes what existing names map to.
        for (int ind = 0; ind < typeNames.length; ind++) {
            // The comparison is case-sensitive: "iftag" does not match "IfTag" and falls through
            // to 0.
            if (typeName.equals(typeNames[ind]))
                return ind;
        }
        // unknown names map to 0
        return 0;
    }

    /**
     * This is the inverse of TypeToEnum for indices 0 to typeNames.length - 1. Any other value
     * throws ArrayIndexOutOfBoundsException. Index 0 and index 20 both return the empty string.
     * Index 37 returns "ImageTag", but TypeToEnum("ImageTag") gives back 36, so the round trip is
     * not exact for the duplicated names.
     */
    static public String EnumToType(int tagEnum) {
        // No range check is made here. Callers must pass a value that is already inside the table.
        return typeNames[tagEnum];
    }

    /**
     * Returns the first entry whose tag type equals tagType. Entry order in the array therefore
     * decides the winner if two entries ever share a type. For example, 37 finds the first
     * ImageTag entry and 36 finds the second.
     */
    static public TagAttributes getTagAttr(TagAttributes[] tagAttrs, int tagType) {
        // A null element in tagAttrs would throw NullPointerException on getTagType, because the
        // array is walked without null checks.
        for (int ind = 0; ind < tagAttrs.length; ind++) {
            // The test compares against the integer code given as the first TagAttributes
            // constructor argument, which is also the typeNames index, so the two lookups chain.
            // For example, TypeToEnum("OutTag") gives 12, and this test then matches the OutTag
            // entry. An unknown name becomes 0 in TypeToEnum, and no entry in the static table
            // uses 0, so that chain ends in the exception below. The same happens for 7 (HtmlTag)
            // and for 16 to 20, which also have no entry. With the static table, a miss compares
            // all 31 entries before throwing.
            if (tagAttrs[ind].getTagType() == tagType)
                return tagAttrs[ind];
        }
        // A tag type with no entry is reported as IndexOutOfBoundsException rather than returning
        // null. Callers never receive null from this method. Types such as 5 (EscapeTag) or 13
        // (FunctionTag) have no entry in tagAttrs, so they end here.
        throw new IndexOutOfBoundsException("unknown tag type " + tagType);
    }

    /**
     * This must stay declared above tagAttrs and the build methods' callers. Static fields are
     * initialised in textual order, so if it were moved below tagAttrs, every "enabled" item would
     * capture null as its value list. The first entry, "on", is also the default passed for every
     * "enabled" item.
     */
    private final static String[] enabledValues = {"on", "off", "engine-only", "autotag-only"};
    /**
     * This is the property key read by the out-tag type builders. Because it is a compile-time
     * constant, its position relative to tagAttrs does not matter during static initialisation.
     */
    public final static String VALUE_DATE_BOTH = "date-both";

    /**
     * There is one entry per tag type, keyed by the first constructor argument, which matches the
     * index in typeNames (ChartTag 15, DateTag 35, and so on). Lookups go through getTagAttr by
     * type, not by position, so entries may appear in any order. Every helper call inside this
     * initialiser builds fresh arrays and items, so no two tag types share an item instance. The
     * helpers and enabledValues run during class initialisation, so any exception thrown there
     * would fail loading of the class.
     */
    public final static TagAttributes[] tagAttrs = {
            // ChartTag
            new TagAttributes(15, RgbColor.BLACK, null, new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem(4, "width", "The width of the chart.", 1, false, "Chart")
                    ,new TagAttributes.TagItem(4, "height", "The height of the chart.", 1, false, "Chart")
                    ,new TagAttributes.TagItem(3, "anchor", 9, DataSourceTagStringConstants.DISPLAY_CHART, 14, false, "Advanced", null)
                    ,new TagAttributes.TagItem(3, "anchor", 10, DataSourceTagStringConstants.DISPLAY_CHART, 14, false, "Advanced", null)
                    ,new TagAttributes.TagItem(2, "series-per-graph", "Series per graph in the form \"[3,5,2]\"", 1, false, "Chart")
                    ,new TagAttributes.TagItem(1, "nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    ,new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Optional")
                    ,new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    ,new TagAttributes.TagItem(1, "chart-alt-text", "The alternative text accessibility description for this chart", 1, false, "Chart")
                    ,new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
            }, true)

            // DateTag
            ,new TagAttributes(35, new RgbColor(0, 0, 255), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("default", DataSourceTagStringConstants.DEFAULT_TEXT, 1, false, "Optional")
                    ,new TagAttributes.TagItem("format", DataSourceTagStringConstants.FORMAT, 8, false, "Basic")
                    ,new TagAttributes.TagItem("condition", DataSourceTagStringConstants.CONDITION, 9, false, "Basic")
                    ,new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, false, "Basic")
                    ,new TagAttributes.TagItem("display", DataSourceTagStringConstants.DISPLAY, 1, false, "Optional")
                    ,new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    ,new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Optional")
                    ,new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    ,new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    ,buildErrorHandlingAttribute()
            }, true)

            // ElseTag
            ,new TagAttributes(1, new RgbColor(0, 255, 0), null, new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, false, "Basic")
                    ,new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    ,new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Optional")
                    ,new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
            }, false)

            // EndForEachTag
            ,new TagAttributes(2, new RgbColor(255, 125, 10), null, new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("deleteRow", DataSourceTagStringConstants.DELETE_ROW_FOREACH, 3, "false", new String[]{"false", "true"}, "Basic")
                    ,new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    ,new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Optional")
                    ,new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
            }, false)

            // EndIfTag
            ,new TagAttributes(3, new RgbColor(0, 153, 0), null, new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    ,new TagAttributes.TagItem("deleteRow", DataSourceTagStringConstants.DELETE_ROW_IF, 3, "false", new String[]{"false", "true"}, "Basic", true, false)
                    ,new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Optional")
                    ,new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
            }, false)

            // EndLinkTag
            ,new TagAttributes(4, new RgbColor(222, 169, 0), null, new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    ,new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Optional")
                    ,new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
            }, false)

            // ForEachTag
            ,new TagAttributes(6, new RgbColor(255, 125, 10), new TagAttributes.TagItem(new String[]{"select"}, new int[]{0}, 4), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, false, "Basic")
                    ,new TagAttributes.TagItem("varStatus", DataSourceTagStringConstants.VARIABLE_STATUS, 2, false, "Basic")

                    ,new TagAttributes.TagItem("begin", DataSourceTagStringConstants.BEGIN, 0, false, "ForEach Tag Expansion")
                    ,new TagAttributes.TagItem("step", DataSourceTagStringConstants.STEP, 0, false, "ForEach Tag Expansion")
                    ,new TagAttributes.TagItem("end", DataSourceTagStringConstants.END, 0, false, "ForEach Tag Expansion")

                    ,new TagAttributes.TagItem("restart", DataSourceTagStringConstants.RESTART, 3, "false", new String[]{"false", "true"}, "ForEach Tag Expansion")

                    ,new TagAttributes.TagItem("break", 8, DataSourceTagStringConstants.BREAK, 3, "", new String[]{"", "page", "even", "odd"}, "ForEach Tag Expansion")
                    ,new TagAttributes.TagItem("break", 9, DataSourceTagStringConstants.BREAK, 3, "", new String[]{"", "sheet", "page"}, "ForEach Tag Expansion")
                    ,new TagAttributes.TagItem("break", 10, DataSourceTagStringConstants.BREAK, 0, false, "ForEach Tag Expansion", null)
                    ,new TagAttributes.TagItem("name", 9, DataSourceTagStringConstants.NAME, 4, false, "ForEach Tag Expansion", "break:sheet")

                    ,new TagAttributes.TagItem("order", DataSourceTagStringConstants.ORDER_FOREACH, 3, "legacy", new String[]{"legacy", "row", "column"}, "ForEach Tag Expansion")
                    ,new TagAttributes.TagItem("block", DataSourceTagStringConstants.BLOCK, 3, "false", new String[]{"false", "true"}, "ForEach Tag Expansion")
                    ,new TagAttributes.TagItem("formula-expansion", DataSourceTagStringConstants.FORMULA_EXPAND, 3, "row", new String[]{"row", "block"}, "ForEach Tag Expansion")
                    ,new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    ,new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Optional")
                    ,new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    ,new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    ,buildErrorHandlingAttribute()
            }, true)

            // IfTag
            ,new TagAttributes(8, new RgbColor(0, 153, 0), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, false, "Basic")
                    ,new TagAttributes.TagItem("notEmpty", DataSourceTagStringConstants.NOT_EMPTY, 3, "false", new String[]{"false", "true"}, "Basic")
                    ,new TagAttributes.TagItem("deleteRow", DataSourceTagStringConstants.DELETE_ROW_IF, 3, "true", new String[]{"false", "true"}, "Basic", false, true)
                    ,new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    ,new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Optional")
                    ,new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    ,new TagAttributes.TagItem("order", DataSourceTagStringConstants.ORDER_IF, 3, "content", new String[]{"content", "row", "block"}, "If Tag Structure", true, false)
                    ,new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    ,buildErrorHandlingAttribute()
            }, true)

            // ImportTag
            ,new TagAttributes(9, new RgbColor(112, 48, 160), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("type", 8, DataSourceTagStringConstants.TYPE, 3, false, new String[]{"", "BITMAP", "PDF", "TEMPLATE", "TXT"}, "Basic")
                    ,new TagAttributes.TagItem("type", 9, DataSourceTagStringConstants.TYPE, 3, false, new String[]{"", "BITMAP", "PDF", "TEMPLATE", "TXT"}, "Basic")
                    ,new TagAttributes.TagItem("type", 10, DataSourceTagStringConstants.TYPE, 3, false, new String[]{"", "BITMAP", "TEMPLATE", "TXT"}, "Basic")
                    ,new TagAttributes.TagItem("display", DataSourceTagStringConstants.DISPLAY_IMPORT, 1, false, "Optional")

                    ,new TagAttributes.TagItem("connection-string", DataSourceTagStringConstants.CONNECTION_STRING, 13, false, "Import Handling")
                    ,new TagAttributes.TagItem("image-alt-text", DataSourceTagStringConstants.IMAGE_ALT_TEXT, 1, false, "Image", "type:BITMAP")
                    ,new TagAttributes.TagItem("image-size", DataSourceTagStringConstants.IMAGE_SIZE, 3, "", new String[]{"", "bitmap", "specified", "specified-width", "specified-height", "container"}, "Image", "type:BITMAP")
                    ,new TagAttributes.TagItem("image-crop", DataSourceTagStringConstants.IMAGE_CROP, 3, "", new String[]{"", "fit", "fill"}, "Image", "type:BITMAP")
                    ,new TagAttributes.TagItem("image-source", DataSourceTagStringConstants.IMAGE_SOURCE, 3, "", new String[]{"", "inline", "linked"}, "Image", "type:BITMAP")
                    ,new TagAttributes.TagItem(4, "height", DataSourceTagStringConstants.HEIGHT, 0, false, "Image", "type:BITMAP")
                    ,new TagAttributes.TagItem(4, "width", DataSourceTagStringConstants.WIDTH, 0, false, "Image", "type:BITMAP")
                    ,new TagAttributes.TagItem(4, "horz-align", DataSourceTagStringConstants.HORZ_ALIGN, 3, "", new String[]{"", "left", "center", "right"}, "Image", "type:BITMAP")
                    ,new TagAttributes.TagItem(4, "vert-align", DataSourceTagStringConstants.VERT_ALIGN, 3, "", new String[]{"", "top", "center", "bottom"}, "Image", "type:BITMAP")
                    ,new TagAttributes.TagItem(4, "horz-position", DataSourceTagStringConstants.HORZ_POSITION, 3, "", new String[]{"", "column", "inline", "margin", "page"}, "Image", "type:BITMAP")
                    ,new TagAttributes.TagItem(4, "vert-position", DataSourceTagStringConstants.VERT_POSITION, 3, "", new String[]{"", "inline", "line", "margin", "para", "page"}, "Image", "type:BITMAP")
                    ,new TagAttributes.TagItem(4, "wrap", DataSourceTagStringConstants.WRAP, 3, "", new String[]{"", "INLINE", "FRONT", "BEHIND", "SQUARE"}, "Image", "type:BITMAP")

                    ,new TagAttributes.TagItem("inline", DataSourceTagStringConstants.INLINE, 3, "false", new String[]{"true", "false"}, "Import Handling", "type:TEMPLATE")
                    ,new TagAttributes.TagItem("use-parent-format", DataSourceTagStringConstants.USE_PARENT_FORMAT, 3, "false", new String[]{"true", "false"}, "Import Handling", "type:TEMPLATE")
                    ,new TagAttributes.TagItem("use-child-styles", DataSourceTagStringConstants.USE_CHILD_STYLES, 3, "", new String[]{"", "true", "false"}, "Import Handling", "type:TEMPLATE")
                    ,new TagAttributes.TagItem("overwrite-parent-headers", 8, DataSourceTagStringConstants.OVERWRITE_PARENT_HEADERS, 3, "first", new String[]{"first", "all", "none"}, "Import Handling", "type:TEMPLATE")
                    ,new TagAttributes.TagItem("break", 8, "If the imported file should have section breaks before/after it.", 12, "", new String[]{"", "distinct", "even", "odd", "page", "before-page", "after-page", "before-inline", "after-inline"}, "Import Handling", "type:TEMPLATE")

                    ,new TagAttributes.TagItem(3, "anchor", 9, "Place import (bitmap) tag after the forEach or set tag with this ${var} value.", 14, false, "Import Handling", "type:BITMAP")
                    ,new TagAttributes.TagItem(3, "anchor", 10, "Place import (bitmap) tag after the forEach or set tag with this ${var} value.", 14, false, "Import Handling", "type:BITMAP")

                    ,new TagAttributes.TagItem("default", DataSourceTagStringConstants.DEFAULT, 1, false, "Basic")
                    ,new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    ,new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Optional")
                    ,new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    ,new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    ,buildErrorHandlingAttribute()
            }, true)

            // LinkTag
            ,new TagAttributes(10, new RgbColor(222, 169, 0), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, false, "Basic")
                    ,new TagAttributes.TagItem("type", "What type of link.", 3, "", new String[]{"", "link", "bookmark"}, "Basic")
                    ,new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    ,new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Optional")
                    ,new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    ,new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    ,buildErrorHandlingAttribute()
            }, true)

            // OutTag
            ,new TagAttributes(12, new RgbColor(0, 0, 255), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("default", DataSourceTagStringConstants.DEFAULT_TEXT, 1, false, "Optional")
                    ,new TagAttributes.TagItem("type", 8, DataSourceTagStringConstants.TYPE, 7, "", buildWordOutTagTypes(), "Basic")
                    ,new TagAttributes.TagItem("type", 9, DataSourceTagStringConstants.TYPE, 7, "", buildXlsxOutTagTypes(), "Basic")
                    ,new TagAttributes.TagItem("type", 10, DataSourceTagStringConstants.TYPE, 7, "", buildPptxOutTagTypes(), "Basic")
                    ,new TagAttributes.TagItem("input", DataSourceTagStringConstants.INPUT_FORMAT, 1, false, "Advanced", "type::DATE:NUMBER")
                    ,new TagAttributes.TagItem(2, "pattern", "This pattern is passed to DecimalFormat/SimpleDateFormat to format the data.", 1, false)

                    , new TagAttributes.TagItem("format", DataSourceTagStringConstants.FORMAT, 8, false, "Basic")
                    , new TagAttributes.TagItem("condition", DataSourceTagStringConstants.CONDITION, 9, false, "Basic", "type::DATE:NUMBER:TXT")
                    , new TagAttributes.TagItem("image-alt-text", DataSourceTagStringConstants.IMAGE_ALT_TEXT, 1, false, "Image", "type:BITMAP")
                    , new TagAttributes.TagItem("image-size", DataSourceTagStringConstants.IMAGE_SIZE, 3, "", new String[]{"", "bitmap", "specified", "specified-width", "specified-height", "container"}, "Image", "type:BITMAP")
                    , new TagAttributes.TagItem("image-crop", DataSourceTagStringConstants.IMAGE_CROP, 3, "", new String[]{"", "fit", "fill"}, "Image", "type:BITMAP")
                    , new TagAttributes.TagItem(4, "height", DataSourceTagStringConstants.HEIGHT, 0, false, "Image", "type:BARCODE:BITMAP")
                    , new TagAttributes.TagItem(4, "width", DataSourceTagStringConstants.WIDTH, 0, false, "Image", "type:BARCODE:BITMAP")
                    , new TagAttributes.TagItem(4, "horz-align", DataSourceTagStringConstants.HORZ_ALIGN, 3, "", new String[]{"", "left", "center", "right"}, "Image", "type:BITMAP")
                    , new TagAttributes.TagItem(4, "vert-align", DataSourceTagStringConstants.VERT_ALIGN, 3, "", new String[]{"", "top", "center", "bottom"}, "Image", "type:BITMAP")
                    , new TagAttributes.TagItem(4, "horz-position", DataSourceTagStringConstants.HORZ_POSITION, 3, "", new String[]{"", "column", "inline", "margin", "page"}, "Image", "type:BITMAP")
                    , new TagAttributes.TagItem(4, "vert-position", DataSourceTagStringConstants.VERT_POSITION, 3, "", new String[]{"", "inline", "line", "margin", "para", "page"}, "Image", "type:BITMAP")
                    , new TagAttributes.TagItem(4, "wrap", DataSourceTagStringConstants.WRAP, 3, "", new String[]{"", "INLINE", "FRONT", "BEHIND", "SQUARE"}, "Image", "type:BITMAP")

                    , new TagAttributes.TagItem("use-parent-format", DataSourceTagStringConstants.USE_PARENT_FORMAT, 3, "false", new String[]{"true", "false"}, "Import Handling", "type:TEMPLATE")
                    , new TagAttributes.TagItem("use-child-styles", DataSourceTagStringConstants.USE_CHILD_STYLES, 3, "", new String[]{"", "true", "false"}, "Import Handling", "type:TEMPLATE")
                    , new TagAttributes.TagItem("overwrite-parent-headers", 8, DataSourceTagStringConstants.OVERWRITE_PARENT_HEADERS, 3, "first", new String[]{"first", "all", "none"}, "Import Handling", "type:TEMPLATE:BASE64_TEMPLATE")
                    , new TagAttributes.TagItem(3, "anchor", 9, DataSourceTagStringConstants.DISPLAY_SHAPE, 14, false, "Import Handling", "type:BARCODE:BITMAP")
                    , new TagAttributes.TagItem(3, "anchor", 10, DataSourceTagStringConstants.DISPLAY_SHAPE, 14, false, "Import Handling", "type:BARCODE:BITMAP")

                    , new TagAttributes.TagItem("barcode-format", DataSourceTagStringConstants.BARCODE_FORMAT, 3, "", new String[]{"", "Code-39", "Code-128", "ITF-14", "QR-Code", "UPC-A", "UPC-E"}, "Basic", "type:BARCODE")

                    , new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, false, "Basic")
                    , new TagAttributes.TagItem("display", DataSourceTagStringConstants.DISPLAY, 1, false, "Optional")
                    , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false)
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    , buildErrorHandlingAttribute()
            }, true)

            // TextTag
            , new TagAttributes(33, new RgbColor(0, 0, 255), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("default", DataSourceTagStringConstants.DEFAULT_TEXT, 1, false, "Optional")
                    , new TagAttributes.TagItem("condition", DataSourceTagStringConstants.CONDITION, 9, false, "Basic")
                    , new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, false, "Basic")
                    , new TagAttributes.TagItem("display", DataSourceTagStringConstants.DISPLAY, 1, false, "Optional")
                    , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    , buildErrorHandlingAttribute()
            }, true)

            // NumberTag
            , new TagAttributes(34, new RgbColor(0, 0, 255), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("default", DataSourceTagStringConstants.DEFAULT_TEXT, 1, false, "Optional")
                    , new TagAttributes.TagItem("condition", DataSourceTagStringConstants.CONDITION, 9, false, "Basic")
                    , new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, false, "Basic")
                    , new TagAttributes.TagItem("display", DataSourceTagStringConstants.DISPLAY, 1, false, "Optional")
                    , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    , new TagAttributes.TagItem("format", DataSourceTagStringConstants.FORMAT, 8, false, "Basic")
            }, true)

            // QueryTag
            , new TagAttributes(11, new RgbColor(255, 0, 102), new TagAttributes.TagItem(new String[]{"select"}, new int[]{0}, 4, false), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, true)
                    , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    , buildErrorHandlingAttribute()
            }, true)

            // SetTag
            , new TagAttributes(14, new RgbColor(128, 128, 0), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4, false), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, true)
                    , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem("type", DataSourceTagStringConstants.TYPE, 3, "", new String[]{"", "DATE", "NUMBER", "TXT"}, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    , buildErrorHandlingAttribute()
            }, true)

            // SwitchTag
            , new TagAttributes(21, new RgbColor(192, 0, 0), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4, false), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, false)
                    , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    , buildErrorHandlingAttribute()
            }, true)

            // EndSwitchTag
            , new TagAttributes(22, new RgbColor(192, 0, 0), null, new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
            }, false)

            // CaseTag
            , new TagAttributes(23, new RgbColor(255, 0, 0), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, false, "Basic")
                    , new TagAttributes.TagItem("notEmpty", DataSourceTagStringConstants.NOT_EMPTY, 3, "false", new String[]{"false", "true"}, "Basic")
                    , new TagAttributes.TagItem("defaultCase", DataSourceTagStringConstants.DEFAULT_CASE, 3, "false", new String[]{"true", "false"}, "Basic")
                    , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    , buildErrorHandlingAttribute()
            }, true)

            // DrillDownTag
            , new TagAttributes(24, RgbColor.BLACK, new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("variables", "The variables to pass to the linked template.", 11, false, "Basic")
                    , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    , buildErrorHandlingAttribute()
            }, true)

            // EndDrillDownTag
            , new TagAttributes(25, RgbColor.BLACK, null, new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
            }, false)

            // BookmarkTag
            , new TagAttributes(26, new RgbColor(0, 102, 255), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4, false), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    , buildErrorHandlingAttribute()
            }, true)

            // RepeatTag
            , new TagAttributes(27, new RgbColor(255, 125, 10), new TagAttributes.TagItem(new String[]{"select"}, new int[]{0}, 4), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, false, "Basic")
                    , new TagAttributes.TagItem("varStatus", DataSourceTagStringConstants.VARIABLE_STATUS, 2, false, "Basic")

                    , new TagAttributes.TagItem("begin", DataSourceTagStringConstants.BEGIN, 0, false, "ForEach Tag Expansion")
                    , new TagAttributes.TagItem("step", DataSourceTagStringConstants.STEP, 0, false, "ForEach Tag Expansion")
                    , new TagAttributes.TagItem("end", DataSourceTagStringConstants.END, 0, false, "ForEach Tag Expansion")

                    , new TagAttributes.TagItem("restart", DataSourceTagStringConstants.RESTART, 3, "false", new String[]{"false", "true"}, "ForEach Tag Expansion")

                    , new TagAttributes.TagItem("break", 8, DataSourceTagStringConstants.BREAK, 3, "", new String[]{"", "page", "even", "odd"}, "ForEach Tag Expansion")
                    , new TagAttributes.TagItem("break", 9, "Place a worksheet break at the start of each iteration.", 3, "", new String[]{"", "sheet", "page"}, "ForEach Tag Expansion")
                    , new TagAttributes.TagItem("break", 10, DataSourceTagStringConstants.BREAK, 0, false, "ForEach Tag Expansion", null)
                    , new TagAttributes.TagItem("name", 9, DataSourceTagStringConstants.NAME, 4, false, "ForEach Tag Expansion", "break:sheet")

                    , new TagAttributes.TagItem("formula-expansion", DataSourceTagStringConstants.FORMULA_EXPAND, 3, "row", new String[]{"row", "block"}, "ForEach Tag Expansion")

                    , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    , buildErrorHandlingAttribute()
            }, true)

            // EndRepeatTag
            , new TagAttributes(28, new RgbColor(255, 125, 10), null, new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
            }, false)

            // RowExpandTag
            , new TagAttributes(29, new RgbColor(255, 125, 10), new TagAttributes.TagItem(new String[]{"select"}, new int[]{0}, 4), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, false, "Basic")
                    , new TagAttributes.TagItem("varStatus", DataSourceTagStringConstants.VARIABLE_STATUS, 2, false, "Basic")

                    , new TagAttributes.TagItem("begin", DataSourceTagStringConstants.BEGIN, 0, false, "ForEach Tag Expansion")
                    , new TagAttributes.TagItem("step", DataSourceTagStringConstants.STEP, 0, false, "ForEach Tag Expansion")
                    , new TagAttributes.TagItem("end", DataSourceTagStringConstants.END, 0, false, "ForEach Tag Expansion")

                    , new TagAttributes.TagItem("restart", DataSourceTagStringConstants.RESTART, 3, "false", new String[]{"false", "true"}, "ForEach Tag Expansion")

                    , new TagAttributes.TagItem("break", 8, DataSourceTagStringConstants.BREAK, 3, "", new String[]{"", "page", "even", "odd"}, "ForEach Tag Expansion")
                    , new TagAttributes.TagItem("break", 9, DataSourceTagStringConstants.BREAK, 3, "", new String[]{"", "sheet", "page"}, "ForEach Tag Expansion")
                    , new TagAttributes.TagItem("break", 10, DataSourceTagStringConstants.BREAK, 0, false, "ForEach Tag Expansion", null)
                    , new TagAttributes.TagItem("name", 9, DataSourceTagStringConstants.NAME, 4, false, "ForEach Tag Expansion", "break:sheet")

                    , new TagAttributes.TagItem("block", DataSourceTagStringConstants.BLOCK, 3, "false", new String[]{"false", "true"}, "ForEach Tag Expansion")
                    , new TagAttributes.TagItem("vertical-merge-across-iterations", "Maintain vertical merge of mertically merged cells across all iterations of row expansion.", 3, "false", new String[]{"false", "true"}, "ForEach Tag Expansion", true, false)
                    , new TagAttributes.TagItem("formula-expansion", DataSourceTagStringConstants.FORMULA_EXPAND, 3, "row", new String[]{"row", "block"}, "ForEach Tag Expansion")

                    , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    , buildErrorHandlingAttribute()
            }, true)

            // EndRowExpandTag
            , new TagAttributes(30, new RgbColor(255, 125, 10), null, new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("deleteRow", DataSourceTagStringConstants.DELETE_ROW_FOREACH, 3, "false", new String[]{"false", "true"}, "Basic")
                    , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
            }, false)

            // ColumnExpandTag
            , new TagAttributes(31, new RgbColor(255, 125, 10), new TagAttributes.TagItem(new String[]{"select"}, new int[]{0}, 4), new TagAttributes.TagItem[]{
                    new TagAttributes.TagItem("var", DataSourceTagStringConstants.VARIABLE_NAME, 2, false, "Basic")
                    , new TagAttributes.TagItem("varStatus", DataSourceTagStringConstants.VARIABLE_STATUS, 2, false, "Basic")

                    , new TagAttributes.TagItem("begin", DataSourceTagStringConstants.BEGIN, 0, false, "ForEach Tag Expansion")
                    , new TagAttributes.TagItem("step", DataSourceTagStringConstants.STEP, 0, false, "ForEach Tag Expansion")
                    , new TagAttributes.TagItem("end", DataSourceTagStringConstants.END, 0, false, "ForEach Tag Expansion")

                    , new TagAttributes.TagItem("restart", DataSourceTagStringConstants.RESTART, 3, "false", new String[]{"false", "true"}, "ForEach Tag Expansion")

                    , new TagAttributes.TagItem("break", 8, DataSourceTagStringConstants.BREAK, 3, "", new String[]{"", "page", "even", "odd"}, "ForEach Tag Expansion")
                    , new TagAttributes.TagItem("break", 9, DataSourceTagStringConstants.BREAK, 3, "", new String[]{"", "sheet", "page"}, "ForEach Tag Expansion")
                    , new TagAttributes.TagItem("break", 10, DataSourceTagStringConstants.BREAK_PPTX, 0, false, "ForEach Tag Expansion", null)
                    , new TagAttributes.TagItem("name", 9, DataSourceTagStringConstants.NAME, 4, false, "ForEach Tag Expansion", "break:sheet")

                    , new TagAttributes.TagItem("horizontal-merge-across-iterations", "Maintain horizontal merge of horizontally merged cells across all iterations of column expansion.", 3, "false", new String[]{"false", "true"}, "ForEach Tag Expansion", true, false)

                    , new TagAttributes.TagItem("formula-expansion", DataSourceTagStringConstants.FORMULA_EXPAND, 3, "row", new String[]{"row", "block"}, "ForEach Tag Expansion")

                    , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                    , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                    , buildErrorHandlingAttribute()
            }, true)

            // EndColumnExpandTag
            , new TagAttributes(32, new RgbColor(255, 125, 10), null,
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("deleteRow", DataSourceTagStringConstants.DELETE_ROW_FOREACH, 3, "false", new String[]{"false", "true"}, "Basic")
                            , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                            , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                            , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                    }, false)

            // ImageTag
            , new TagAttributes(37, new RgbColor(0, 0, 255), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4), buildImageAttributes(), true)
            // ImageTag
            , new TagAttributes(36, new RgbColor(0, 0, 255), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4), buildImageAttributes(), true)

            // DocumentTag
            , new TagAttributes(39, new RgbColor(112, 48, 160), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4), buildDocumentAttributes(), true)

            // DocumentTag
            , new TagAttributes(38, new RgbColor(112, 48, 160), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4), buildDocumentAttributes(), true)
    };

    /**
     * Builds the attribute list shared by both ImageTag type codes, 36 and 37. Each call returns
     * new item objects, so the two entries can be changed independently. Unlike the bitmap
     * attributes on ImportTag and OutTag, these items carry no "type:BITMAP" condition, because
     * the tag itself is always an image.
     */
    private static TagAttributes.TagItem[] buildImageAttributes() {
        // The "anchor" item appears twice, once for 9 and once for 10. The same name is kept per
        // number in the same way as the "break" and "type" items elsewhere in this table.
        return new TagAttributes.TagItem[]{
                new TagAttributes.TagItem("reference-type", DataSourceTagStringConstants.REFERENCE_TYPE, 3, "direct", new String[]{"direct", "indirect"}, "Basic")
                , new TagAttributes.TagItem("connection-string", DataSourceTagStringConstants.CONNECTION_STRING, 13, false, "Import Handling")
                , new TagAttributes.TagItem("image-alt-text", DataSourceTagStringConstants.IMAGE_ALT_TEXT, 1, false, "Image")
                , new TagAttributes.TagItem("image-size", DataSourceTagStringConstants.IMAGE_SIZE, 3, "", new String[]{"", "bitmap", "specified", "specified-width", "specified-height", "container"}, "Image")
                , new TagAttributes.TagItem("image-crop", DataSourceTagStringConstants.IMAGE_CROP, 3, "", new String[]{"", "fit", "fill"}, "Image")
                , new TagAttributes.TagItem("image-source", DataSourceTagStringConstants.IMAGE_SOURCE, 3, "", new String[]{"", "inline", "linked"}, "Image")
                , new TagAttributes.TagItem(4, "height", DataSourceTagStringConstants.HEIGHT, 0, false, "Image")
                , new TagAttributes.TagItem(4, "width", DataSourceTagStringConstants.WIDTH, 0, false, "Image")
                , new TagAttributes.TagItem(4, "horz-align", DataSourceTagStringConstants.HORZ_ALIGN, 3, "", new String[]{"", "left", "center", "right"}, "Image")
                , new TagAttributes.TagItem(4, "vert-align", DataSourceTagStringConstants.VERT_ALIGN, 3, "", new String[]{"", "top", "center", "bottom"}, "Image")
                , new TagAttributes.TagItem(4, "horz-position", DataSourceTagStringConstants.HORZ_POSITION, 3, "", new String[]{"", "column", "inline", "margin", "page"}, "Image")
                , new TagAttributes.TagItem(4, "vert-position", DataSourceTagStringConstants.VERT_POSITION, 3, "", new String[]{"", "inline", "line", "margin", "para", "page"}, "Image")
                , new TagAttributes.TagItem(4, "wrap", DataSourceTagStringConstants.WRAP, 3, "", new String[]{"", "INLINE", "FRONT", "BEHIND", "SQUARE"}, "Image")
                , new TagAttributes.TagItem(3, "anchor", 9, DataSourceTagStringConstants.DISPLAY_SHAPE, 14, false, "Import Handling")
                , new TagAttributes.TagItem(3, "anchor", 10, DataSourceTagStringConstants.DISPLAY_SHAPE, 14, false, "Import Handling")
                , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")
                , new TagAttributes.TagItem("default", DataSourceTagStringConstants.DEFAULT, 1, false, "Optional")
                , new TagAttributes.TagItem("display", DataSourceTagStringConstants.DISPLAY, 1, false, "Optional")
                , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                , buildErrorHandlingAttribute()
        };
    }

    /**
     * Builds the attribute list shared by both DocumentTag type codes, 38 and 39. Each call
     * returns new item objects. The template options carry no "type:TEMPLATE" condition here,
     * unlike on ImportTag and OutTag.
     */
    private static TagAttributes.TagItem[] buildDocumentAttributes() {
        // Here "overwrite-parent-headers" lists "none" first, while ImportTag and OutTag list
        // "first" first. The default stays "first" in all three.
        return new TagAttributes.TagItem[]{
                new TagAttributes.TagItem("reference-type", DataSourceTagStringConstants.REFERENCE_TYPE, 3, "direct", new String[]{"direct", "indirect"}, "Basic")
                , new TagAttributes.TagItem("break", 8, "If the imported file should have section breaks before/after it.", 12, "", new String[]{"", "distinct", "even", "odd", "page", "before-page", "after-page", "before-inline", "after-inline"}, "Import Handling")
                , new TagAttributes.TagItem("inline", DataSourceTagStringConstants.INLINE, 3, "false", new String[]{"true", "false"}, "Import Handling")
                , new TagAttributes.TagItem("use-child-styles", DataSourceTagStringConstants.USE_CHILD_STYLES, 3, "", new String[]{"", "true", "false"}, "Import Handling")
                , new TagAttributes.TagItem("use-parent-format", DataSourceTagStringConstants.USE_PARENT_FORMAT, 3, "false", new String[]{"true", "false"}, "Import Handling")
                , new TagAttributes.TagItem("overwrite-parent-headers", 8, DataSourceTagStringConstants.OVERWRITE_PARENT_HEADERS, 3, "first", new String[]{"none", "first", "all"}, "Import Handling")

                , new TagAttributes.TagItem(1, "datasource", DataSourceTagStringConstants.DATASOURCE, 1, false, "Basic")

                , new TagAttributes.TagItem("type", 8, DataSourceTagStringConstants.TYPE, 3, false, new String[]{"", "PDF", "TEMPLATE", "BASE64_TEMPLATE", "HEX_TEMPLATE", "TXT"}, "Basic")
                , new TagAttributes.TagItem("type", 9, DataSourceTagStringConstants.TYPE, 3, false, new String[]{"", "PDF", "TEMPLATE", "BASE64_TEMPLATE", "HEX_TEMPLATE", "TXT"}, "Basic")
                , new TagAttributes.TagItem("type", 10, DataSourceTagStringConstants.TYPE, 3, false, new String[]{"", "TEMPLATE", "BASE64_TEMPLATE", "HEX_TEMPLATE", "TXT"}, "Basic")

                , new TagAttributes.TagItem("default", DataSourceTagStringConstants.DEFAULT, 1, false, "Optional")
                , new TagAttributes.TagItem("display", DataSourceTagStringConstants.DISPLAY, 1, false, "Optional")
                , new TagAttributes.TagItem("nickname", DataSourceTagStringConstants.DISPLAY_NAME, 1, false, "Basic")
                , new TagAttributes.TagItem(1, "description", DataSourceTagStringConstants.DESCRIPTION, 1, false, "Basic")
                , new TagAttributes.TagItem(1, "enabled", DataSourceTagStringConstants.ENABLED, 3, "on", enabledValues, "Optional")
                , buildErrorHandlingAttribute()
        };
    }

    /**
     * The Word ("type" with 8) value list for OutTag. By default it has no "BOTH". If the
     * VALUE_DATE_BOTH property is "true" in any letter case, "BOTH" is inserted between "SVG" and
     * "DATE". That gives 12 entries instead of 11.
     */
    private static String[] buildWordOutTagTypes() {
        // This is the 11-entry default. Its blank first entry at index 0 is the same "" that the
        // OutTag "type" item with 8 passes as its default. The other OutTag items name values from
        // this list in their conditions, such as "type:BITMAP", "type:TEMPLATE" and
        // "type:BARCODE:BITMAP", so renaming a value here leaves those conditions pointing at a
        // name the list no longer offers. A new array is created on every call, so the item that
        // receives it does not share it with any other item.
        String[] wdArr = new String[]{"", "BARCODE", "BASE64_TEMPLATE", "BITMAP", "SVG", "DATE", "HEX_TEMPLATE",
                "NUMBER", "PDF", "TEMPLATE", "TXT"};

        // Property lookup runs during static initialisation of tagAttrs. Catching here keeps a
        // lookup failure from aborting class loading, and the default list is returned instead.
        try {
            // A missing property yields null, which keeps the default list.
            String value = EvsavoWrapper.getProperty(VALUE_DATE_BOTH);
            // The null test comes first so that a missing property never reaches equalsIgnoreCase.
            // Only the exact word matches, in any letter case. "true", "TRUE" and "True" switch
            // the list, while "yes", "1", "false", the empty string and " true" with a leading
            // space all keep the default.
            if ((value != null) && value.equalsIgnoreCase("true")) {
                // This is the default list with "BOTH" inserted at index 5. Every later entry
                // shifts up by one: "DATE" moves from index 5 to 6 and "TXT" from 10 to 11.
                // Anything that reads these values by position rather than by name sees different
                // entries once the property is set.
                wdArr = new String[]{"", "BARCODE", "BASE64_TEMPLATE", "BITMAP", "SVG", "BOTH", "DATE", "HEX_TEMPLATE",
                        "NUMBER", "PDF", "TEMPLATE", "TXT"};
            }
        } catch (Exception e) {
            // The failure is only printed. The method still returns the default list, so the tag
            // table loads either way.
            e.printStackTrace();
        }

        // The caller gets whichever array was chosen, with either 11 or 12 entries. In the table
        // above this builder is called once, for the OutTag "type" item with 8.
        return wdArr;
    }

    /**
     * The spreadsheet ("type" with 9) value list for OutTag. It contains "BOTH" by default, and
     * the list chosen when the property is "true" has the same 12 entries in the same order. As a
     * result, the property does not change the result here.
     */
    private static String[] buildXlsxOutTagTypes() {
        // This default already equals the Word list in its enabled form: 12 entries, with "BOTH"
        // at index 5 and "DATE" at index 6. The blank entry at index 0 again matches the ""
        // default given to the OutTag "type" item with 9.
        String[] xlsxArr = new String[]{"", "BARCODE", "BASE64_TEMPLATE", "BITMAP", "SVG", "BOTH", "DATE", "HEX_TEMPLATE",
                "NUMBER", "PDF", "TEMPLATE", "TXT"};

        // As in the Word builder, a lookup failure is caught so that static initialisation of
        // tagAttrs still completes.
        try {
            // This is the second of three reads of the same property during initialisation of
            // tagAttrs. The array initialiser evaluates the OutTag items left to right, so the
            // builders run in the order Word (8), spreadsheet (9), presentation (10). A read that
            // throws here is caught locally, so it affects only this list's call and not the other
            // two builders.
            String value = EvsavoWrapper.getProperty(VALUE_DATE_BOTH);
            if ((value != null) && value.equalsIgnoreCase("true")) {
                xlsxArr = new String[]{"", "BARCODE", "BASE64_TEMPLATE", "BITMAP", "SVG", "BOTH", "DATE", "HEX_TEMPLATE",
                        "NUMBER", "PDF", "TEMPLATE", "TXT"};
            }
        } catch (Exception e) {
            // The failure is printed and the default list is returned.
            e.printStackTrace();
        }

        // The returned array has 12 entries whichever branch ran above. It is stored in the OutTag
        // "type" item with 9, where "BITMAP" and "BARCODE" are present for the image and anchor
        // items that name them in their conditions.
        return xlsxArr;
    }

    /**
     * The presentation ("type" with 10) value list for OutTag. By default it has 9 entries, with
     * no "SVG", "BOTH" or "PDF". If the property is "true" in any case, "SVG" and "BOTH" are
     * inserted before "DATE", giving 11 entries. "PDF" is absent from both lists.
     */
    private static String[] buildPptxOutTagTypes() {
        // Compared with the Word default, this list lacks "SVG" and "PDF". It still contains
        // "BITMAP", "BARCODE" and "TEMPLATE", which are the values that the OutTag anchor items
        // with 10 ("type:BARCODE:BITMAP") and the image items ("type:BITMAP") name in their
        // conditions. Index 0 is the "" default passed to the OutTag "type" item with 10.
        String[] arr = new String[]{"", "BARCODE", "BASE64_TEMPLATE", "BITMAP", "DATE", "HEX_TEMPLATE",
                "NUMBER", "TEMPLATE", "TXT"};

        // The lookup is guarded so that a failure leaves the 9-entry default and does not break
        // class loading.
        try {
            // This is the third and last of the separate property reads. Because each builder
            // catches its own failure, one read that throws resets only this list to its 9-entry
            // default, while the lists built by the other two builders keep what their own reads
            // produced.
            String value = EvsavoWrapper.getProperty(VALUE_DATE_BOTH);
            // The test matches the Word builder's test. With "True", the enabled 11-entry list is
            // chosen. With null, "false" or any other text, the 9-entry default stays.
            if ((value != null) && value.equalsIgnoreCase("true")) {
                // "SVG" and "BOTH" are inserted at indices 4 and 5, so "DATE" moves from index 4
                // to 6 and "TXT" from 8 to 10. Because "PDF" is still left out, this enabled list
                // has 11 entries, one fewer than the Word and spreadsheet lists in the same state.
                arr = new String[]{"", "BARCODE", "BASE64_TEMPLATE", "BITMAP", "SVG", "BOTH", "DATE", "HEX_TEMPLATE",
                        "NUMBER", "TEMPLATE", "TXT"};
            }
        } catch (Exception e) {
            // The failure is printed and the 9-entry default list is returned.
            e.printStackTrace();
        }

        // The array returned has 9 or 11 entries, depending on the property test above, and is
        // stored in the OutTag "type" item with 10.
        return arr;
    }

    /**
     * Creates a fresh error-handling item for each caller, so no two tag entries share one
     * instance. Its default is the empty string, which is not one of the six listed values. Each
     * value is a full phrase, and the attribute is stored as whatever the item type 12 does with
     * multiple choices. The order of the six phrases is the order offered for the attribute.
     */
    private static TagAttributes.TagItem buildErrorHandlingAttribute() {
        // The value strings are matched as written, including case and spaces, so renaming one
        // changes the accepted attribute text for every tag that uses this item.
        return new TagAttributes.TagItem("error-handling", "Set errors to warn and not stop output.", 12, "",
                new String[]{"Ignore type error", "Ignore formatting error", "Ignore select error", "Node must exist", "Node must not return NULL", "Treat warning as error"}
                , "Advanced");
    }


}
