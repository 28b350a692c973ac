/*
 * Holds the fixed catalogue of template tag types and the attributes each tag accepts, in two
 * static tables with lookup methods. typeNames maps a tag type number to its name by array
 * position, and TypeToEnum and EnumToType read it in each direction. tagAttrs holds one
 * TagAttributes per supported type number, and getTagAttr finds an entry by a linear scan. Both
 * tables are filled once during class initialization. While tagAttrs is built, the private build
 * helpers run, and the OutTag type lists come from the date-both property read through
 * EvsavoWrapper at that moment. Nothing is rebuilt later, so a property change after the class has
 * loaded leaves the lists as they were.
 */
package net.evsavo.datasource;

import net.evsavo.document.RgbColor;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagAttributes.TagItem;

/**
 * A class to define and hold a static list of the various static tags used in a template. This class
 * contains the actual supported tags/attributes. Other classes read this data or use this data to
 * read in the templates.
 */
public class DataSourceTags {
    /**
     * Each array position is a tag type number, and the hard-coded numbers in tagAttrs depend on
     * it (for example 33 is TextTag, 12 is OutTag). New names must be appended at the end:
     * inserting one in the middle would shift every later number and put the names out of step
     * with tagAttrs. Positions 0 and 20 hold empty names. Positions 36/37 and 38/39 repeat a name,
     * so the reverse lookup in TypeToEnum only ever yields the lower number of each pair.
     */
    private static String[] typeNames = {
        "",                 //0
        "ElseTag",          //1
        "EndForEachTag",    //2
        "EndIfTag",         //3
        "EndLinkTag",       //4
        "EscapeTag",        //5
        "ForEachTag",       //6
        "HtmlTag",          //7
        "IfTag",            //8
        "ImportTag",        //9
        "LinkTag",          //10
        "QueryTag",         //11
        "OutTag",           //12
        "FunctionTag",      //13
        "SetTag",           //14
        "ChartTag",         //15
        "MatrixTag",        //16
        "RowTag",           //17
        "ColumnTag",        //18
        "EndMatrixTag",     //19
        "",                 //20
        "SwitchTag",        //21
        "EndSwitchTag",     //22
        "CaseTag",          //23
        "DrillDownTag",     //24
        "EndDrillDownTag",  //25
        "BookmarkTag",      //26
        "RepeatTag",        //27
        "EndRepeatTag",     //28
        "RowExpandTag",     //29
        "EndRowExpandTag",  //30
        "ColumnExpandTag",  //31
        "EndColumnExpandTag",//32
        "TextTag",          //33
        "NumberTag",        //34
        "DateTag",          //35
        "ImageTag",         //36
        "ImageTag",         //37
        "DocumentTag",      //38
        "DocumentTag"       //39
    };


    /**
     * Return the type for a tag as defined in the XmlTag enum.
     * @param typeName The name of the tag type.
     * @return the XmlTag enum.
     */
    static public int TypeToEnum(String typeName) {
        // Linear scan from position 0 with an exact, case-sensitive match, returning the first
        // hit. "ImageTag" therefore returns 36 and never 37, and "DocumentTag" returns 38 and
        // never 39. An empty string matches position 0 before position 20, so it returns 0.
        for (int ind = 0; ind < typeNames.length; ind++) {
            // The argument is the receiver of equals, so passing null throws a
            // NullPointerException on the first pass instead of reaching the fallback return.
            if (typeName.equals(typeNames[ind]))
                return ind;
        }

        // Any name not found falls through to 0, the same result an empty name gives, so a caller
        // cannot tell "unknown" from position 0. For example "ifTag" (lower-case i) returns 0
        // because the comparison is case-sensitive, and "IfTag" returns 8.
        return 0;
    }


    /**
     * Return the type for a tag as defined in the XmlTag enum.
     * @param tagEnum The XmlTag enum.
     * @return the name of the tag type.
     */
    static public String EnumToType(int tagEnum) {
        // Plain array access with no range check: numbers below 0 or above 39 throw
        // ArrayIndexOutOfBoundsException, and 0 or 20 return an empty string. Round trips are not
        // guaranteed for the duplicated names. EnumToType(37) gives "ImageTag", and feeding that
        // back to TypeToEnum gives 36, not 37.
        return typeNames[tagEnum];
    }


    /**
     * Return the TagAttribute that matches the tagType.
     * @param tagAttrs The array being searched.
     * @param tagType The type to find.
     * @return the TagAttribute that matches the tagType.
     */
    public static TagAttributes getTagAttr(TagAttributes[] tagAttrs, int tagType) {
        // Scans the given array in order and returns the first entry whose getTagType equals
        // tagType. The array is a parameter, so any TagAttributes array works, not only tagAttrs.
        // A null array, or a null element reached before a match, throws NullPointerException.
        // Cost grows with the array length, which is 31 entries for tagAttrs.
        for (int ind = 0; ind < tagAttrs.length; ind++) {
            // Compares plain ints, so the number must match exactly the first argument given to
            // the TagAttributes constructor in the table.
            if (tagAttrs[ind].getTagType() == tagType)
                return tagAttrs[ind];
        }
        // Reached when no entry carries the requested number. With tagAttrs this happens for 0 and
        // 20 and for the types named in typeNames that have no entry: 5, 7, 13 and 16 to 19. For
        // example, getTagAttr(tagAttrs, 5) throws here with the message "unknown tag type 5".
        // Callers that may pass such numbers must catch this unchecked exception.
        throw new IndexOutOfBoundsException("unknown tag type " + tagType);
    }

    /**
     * The four allowed values of every "enabled" attribute, each declared with "on" as its
     * default. The same array object is passed to every enabled item, so changing its contents
     * would affect all tags at once. It must stay declared above tagAttrs. The build helpers read
     * it while tagAttrs is being initialized, and a method body is not checked for forward
     * references, so if it were declared lower they would silently receive null.
     */
    private static final String[] enabledValues = new String[] { "on", "off", "engine-only", "autotag-only"};
    /**
     * Property key read by the three OutTag type-list builders during class initialization. As a
     * compile-time constant string, it is usable from those builders wherever it is declared,
     * unlike enabledValues.
     */
    public static final String VALUE_DATE_BOTH = "date-both";

    /**
     * Built once, when the class initializes, as a public static final array of 31 entries. The
     * first constructor argument of each entry is its tag type number, and it must equal that
     * tag's position in typeNames. getTagAttr returns the first match, so a duplicated number
     * would hide the later entry; as listed, each number appears once. Else and end tags pass null
     * in place of the select/value/evaluate item, and so does the chart entry. Image and document
     * types each have two entries (37/36 and 39/38), built from the same helper with fresh item
     * arrays.
     */
    public static final TagAttributes[] tagAttrs = {
        // lookups go through getTagAttr, so the order of this array does not matter

        // @formatter:off
        // ChartTag
        new TagAttributes(15, RgbColor.BLACK,
                null,
                new TagItem[] {
                        new TagItem(4, "width",
                                "The chart width", 1, false),
                        new TagItem(4, "height",
                                "The chart height", 1, false),
                        new TagItem(3, "anchor", 9,
                                "Place chart tag after the forEach with this ${var} value.", 14,
                                false, "Advanced", null),
                        new TagItem(3, "anchor", 10,
                                "Place chart tag after the forEach with this ${var} value.", 14,
                                false, "Advanced", null),
                        new TagItem(2, "series-per-graph",
                                "Series per graph in the form \"[3,5,2]\"", 1, false),
                        new TagItem(1, "nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        new TagItem(1, "chart-alt-text", "The alternative text accessibility description for this chart", 1, false)
                },
                true),
        // DateTag
        new TagAttributes(35, new RgbColor(0, 0, 255),
                new TagItem(
                        new String[] { "select", "value", "evaluate" },
                        new int[] {0, 1, 2}, 4),
                new TagItem[] {
                        new TagItem("default",
                                "The text to substitute in if the node does not exist.", 1, false, "Advanced"),
                        new TagItem("format", "This pattern will format the data. It uses the Excel format commands.",
                                8, false),
                        new TagItem("condition", "This is used to set up conditional formatting rules.", 9, false),
                        new TagItem("var", "The name used to access this value later in the document.", 2, false),
                        new TagItem("display",
                                "If an empty value should be displayed.", 1, false, "Advanced"),
                        new TagItem("nickname",
                                "The title for this tag.", 1, false),
                        new TagItem(1, "description",
                                "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled",
                                "If true this tag is processed, if false it is ignored.", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),
        // ElseTag
        new TagAttributes(1, new RgbColor(0, 255, 0), null,
                new TagItem[] {
                        new TagItem("var", "The name used to access this value later in the document.", 2, false),
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                },
                false),
        // EndForEachTag
        new TagAttributes(2, new RgbColor(255, 125, 10), null,
                new TagItem[] {
                        new TagItem("deleteRow", "Suppress this row on output (requires foreach order be set to 'row' or 'column').", 3,
                                "false", new String[] { "false", "true" }),
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                },
                false),
        // EndIfTag
        new TagAttributes(3, new RgbColor(0, 153, 0), null,
                new TagItem[] {
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                },
                false),
        // EndLinkTag
        new TagAttributes(4, new RgbColor(222, 169, 0), null,
                new TagItem[] {
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                },
                false),
        // ForEachTag
        new TagAttributes(6, new RgbColor(255, 125, 10),
                new TagItem(
                        new String[] { "select" },
                        new int[] {0}, 4),
                new TagItem[] {
                        new TagItem("var",
                                "The name used to access this node in the loop.", 2, false),
                        new TagItem("varStatus",
                                "The name used to access the loop status.", 2, false),
                        new TagItem("begin",
                                "The row to start with (default 0).", 0, false, "Advanced"),
                        new TagItem("step",
                                "How many rows to advance each loop (default 1)", 0, false, "Advanced"),
                        new TagItem("end",
                                "The last row to process (default infinity).", 0, false, "Advanced"),
                        new TagItem("restart",
                                "Restart numbered lists each loop.", 3, "false", new String[] { "false", "true" }, "Advanced"),

                        new TagItem("break", 8, "Place a section break at the start of each iteration.", 3,
                                "", new String[] { "", "page", "even", "odd" }, "Advanced"),
                        new TagItem("break", 9, "Place a worksheet break at the start of each iteration.", 3,
                                "", new String[] { "", "sheet", "page" }, "Advanced"),
                        new TagItem("break", 10, "Create new slides after this many iterations.", 0, false,
                                "Advanced", null),
                        new TagItem("name", 9, "The worksheet name when creating new worksheet.", 4, false,
                                "Advanced", "break:sheet"),

                        new TagItem("order", "How to expand the foreach (default legacy).", 3,
                                "legacy", new String[] { "legacy", "row", "column" }),
                        new TagItem("block", "Expand the foreach as a block (entire foreach must be in a table).", 3,
                                "false", new String[] { "false", "true" }),
                        new TagItem("formula-expansion",
                                "How to expand Excel formulas within this foreach.", 3,
                                "row", new String[] { "row", "block" }, "Advanced"),

                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),
        // IfTag
        new TagAttributes(8, new RgbColor(0, 153, 0),
                new TagItem(
                        new String[] { "select", "value", "evaluate" },
                        new int[] {0, 1, 2}, 4),
                new TagItem[] {
                        new TagItem("var",
                                "The name used to access this value later in the document.", 2, false),
                        new TagItem("notEmpty", "The node cannot be empty.", 3,
                                "false", new String[] { "false", "true" }),
                        new TagItem("deleteRow", "Attempt to delete the last empty row after the IF block is skipped.", 3,
                                "true", new String[] { "false", "true" }),
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        new TagItem("order", "The 'shape' in which content will be deleted if false", 3,
                                "row", new String[] { "row", "content", "block"}, true),
                        buildErrorHandlingAttribute()
                },
                true),
        // ImportTag
        new TagAttributes(9, new RgbColor(112, 48, 160),
                new TagItem(
                        new String[] { "select", "value", "evaluate" },
                        new int[] {0, 1, 2}, 4),
                new TagItem [] {
                        new TagItem("type", 8, "Force the file type.", 3, false,
                                new String[] { "", "BITMAP", "PDF", "TEMPLATE", "TXT" }),
                        new TagItem("type", 9, "Force the file type.", 3, false,
                                new String[] { "", "BITMAP", "PDF", "TEMPLATE", "TXT" }),
                        new TagItem("type", 10, "Force the file type.", 3, false,
                                new String[] { "", "BITMAP", "TEMPLATE", "TXT" }),
                        new TagItem("display",
                                "If an empty value should be displayed.", 1, false),
                        new TagItem("connection-string", "Specify the connection string used to access the file.", 13, false),
                        // Bitmap attributes
                        new TagItem("image-alt-text", "The description of the image for accessibility options.",
                                1, false, "Bitmap", "type:BITMAP"),
                        new TagItem("image-size", "How to determine the bitmap size.", 3,
                                "", new String[] { "", "bitmap", "specified", "specified-width", "specified-height", "container" },
                                "Bitmap", "type:BITMAP"),
                        new TagItem("image-crop", "Set if the image should be cropped.", 3,
                                "", new String[] { "", "fit", "fill" },
                                "Bitmap", "type:BITMAP"),
                        new TagItem("image-source", "Set if the image should be inline (embedded) or linked to.", 3,
                                "", new String[] { "", "inline", "linked" },
                                "Bitmap", "type:BITMAP"),
                        new TagItem(4, "height", "The height of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
                        new TagItem(4, "width", "The width of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
                        new TagItem(4, "horz-align", "Horizontal alignment for the bitmap.", 3,
                                "", new String[] { "", "left", "center", "right" },
                                "Bitmap", "type:BITMAP"),
                        new TagItem(4, "vert-align", "Vertical alignment for the bitmap.", 3,
                                "", new String[] { "", "top", "center", "bottom" },
                                "Bitmap", "type:BITMAP"),
                        new TagItem(4, "horz-position", "Horizontal positioning for the bitmap.", 3,
                                "", new String[] { "", "column", "inline", "margin", "page" },
                                "Bitmap", "type:BITMAP"),
                        new TagItem(4, "vert-position", "Vertical positioning for the bitmap.", 3,
                                "", new String[] { "", "inline", "line", "margin", "para", "page" },
                                "Bitmap", "type:BITMAP"),
                        new TagItem(4, "wrap", "How to wrap text around the image.", 3,
                                "", new String[] { "", "INLINE", "FRONT", "BEHIND", "SQUARE" },
                                "Bitmap", "type:BITMAP"),
                        // Template attributes
                        new TagItem("inline", "If the imported file should be inserted inline in the document.", 3,
                                "false", new String[] { "true", "false" }, "Document", "type:TEMPLATE"),
                        new TagItem("use-parent-format", "If the imported file use the parent's formatting at the start.", 3,
                                "false", new String[] { "true", "false" }, "Document", "type:TEMPLATE"),
                        new TagItem("use-child-styles", "Use styles of the document being imported.", 3,
                                "", new String[] { "", "true", "false" }, "Document", "type:TEMPLATE"),
                        new TagItem("overwrite-parent-headers", 8, "If set to true, the imported template will overwrite the current headers and footers of the base template with its own headers and footers.", 3,
                                "false", new String[] { "", "true", "false" }, "Document", "type:TEMPLATE"),
                        new TagItem("break", 8, "If the imported file should have section breaks before/after it.", 12,
                                "", new String[] { "", "distinct", "even", "odd", "page", "before-page", "after-page", "before-inline", "after-inline" },
                                "Document", "type:TEMPLATE"),
                        new TagItem(3, "anchor", 9,
                                "Place import (bitmap) tag after the forEach or set tag with this ${var} value.", 14,
                                false, "Advanced", "type:BITMAP"),
                        new TagItem(3, "anchor", 10,
                                "Place import (bitmap) tag after the forEach or set tag with this ${var} value.", 14,
                                false, "Advanced", "type:BITMAP"),
                        new TagItem("default", "The file location if the node does not exist.", 1, false),

                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),
        // LinkTag
        new TagAttributes(10, new RgbColor(222, 169, 0),
                new TagItem(
                        new String[] { "select", "value", "evaluate" },
                        new int[] {0, 1, 2}, 4),
                new TagItem [] {
                        new TagItem("var", "The name used to access this value later in the document.", 2, false),
                        new TagItem("type", "What type of link.", 3,
                                "", new String[] { "", "link", "bookmark" }),
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),
        // OutTag
        new TagAttributes(12, new RgbColor(0, 0, 255),
                new TagItem(
                        new String[] { "select", "value", "evaluate" },
                        new int[] {0, 1, 2}, 4),
                new TagItem[] {
                        new TagItem("default", "The text to substitute in if the node does not exist (text only).", 1, false, "Advanced"),
                        // type
                        new TagItem("type", 8, "What type of data this will display.", 7,
                                "", buildWordOutTagTypes()),
                        new TagItem("type", 9, "What type of data this will display.", 7,
                                "", buildXlsxOutTagTypes()),
                        new TagItem("type", 10, "What type of data this will display.", 7,
                                "", buildPptxOutTagTypes()),

                        new TagItem("input",
                                "This pattern is passed to DecimalFormat/SimpleDateFormat to read the data.", 1, false, "Advanced", "type::DATE:NUMBER"),
                        new TagItem(2, "pattern",
                                "This pattern is passed to DecimalFormat/SimpleDateFormat to format the data.", 1, false),
                        new TagItem("format", "This pattern will format the data. It uses the Excel format commands.",
                                8, false),
                        new TagItem("condition", "This is used to set up conditional formatting rules", 9, false,
                                null, "type::DATE:NUMBER:TXT"),
                        // Bitmap attributes
                        new TagItem("image-alt-text", "The description of the image for accessibility options.",
                                1, false, "Bitmap", "type:BITMAP"),
                        new TagItem("image-size", "How to determine the bitmap size.", 3,
                                "", new String[] { "", "bitmap", "specified", "specified-width", "specified-height", "container" },
                                "Bitmap", "type:BITMAP"),
                        new TagItem("image-crop", "Set if the image should be cropped.", 3,
                                "", new String[] { "", "fit", "fill" },
                                "Bitmap", "type:BITMAP"),
                        new TagItem(4, "height", "The height of the bitmap in twips.", 0, false, "Bitmap", "type:BARCODE:BITMAP"),
                        new TagItem(4, "width", "The width of the bitmap in twips.", 0, false, "Bitmap", "type:BARCODE:BITMAP"),
                        new TagItem(4, "horz-align", "Horizontal alignment for the bitmap.", 3,
                                "", new String[] { "", "left", "center", "right" },
                                "Bitmap", "type:BITMAP"),
                        new TagItem(4, "vert-align", "Vertical alignment for the bitmap.", 3,
                                "", new String[] { "", "top", "center", "bottom" },
                                "Bitmap", "type:BITMAP"),
                        new TagItem(4, "horz-position", "Horizontal positioning for the bitmap.", 3,
                                "", new String[] { "", "column", "inline", "margin", "page" },
                                "Bitmap", "type:BITMAP"),
                        new TagItem(4, "vert-position", "Vertical positioning for the bitmap.", 3,
                                "", new String[] { "", "inline", "line", "margin", "para", "page" },
                                "Bitmap", "type:BITMAP"),
                        new TagItem(4, "wrap", "How to wrap text arond the image.", 3,
                                "", new String[] { "", "INLINE", "FRONT", "BEHIND", "SQUARE" },
                                "Bitmap", "type:BITMAP"),
                        // Template attributes
                        new TagItem("use-parent-format", "If the imported file use the parent's formatting at the start.", 3,
                                "false", new String[] { "true", "false" }, "Document", "type:TEMPLATE"),
                        new TagItem("use-child-styles", "Use styles of the document being imported.", 3,
                                "", new String[] { "", "true", "false" }, "Document", "type:TEMPLATE"),
                        new TagItem(3, "anchor", 9,
                                "Place out (bitmap) tag after the forEach or set tag with this ${var} value.", 14,
                                false, "Advanced", "type:BARCODE:BITMAP"),
                        new TagItem(3, "anchor", 10,
                                "Place out (bitmap) tag after the forEach or set tag with this ${var} value.", 14,
                                false, "Advanced", "type:BARCODE:BITMAP"),
                        // BARCODE
                        new TagItem("barcode-format", "Which barcode format to render.", 3,
                                "", new String[] { "", "Code-39", "Code-128", "ITF-14", "QR-Code", "UPC-A", "UPC-E"},
                                "Barcode", "type:BARCODE"),

                        new TagItem("var", "The name used to access this value later in the document.", 2, false),
                        new TagItem("display",
                                "If an empty value should be displayed.", 1, false, "Advanced"),

                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),

        // @formatter:on
        // TextTag
        new TagAttributes(33, new RgbColor(0, 0, 255),
                new TagItem(
                        new String[] { "select", "value", "evaluate" },
                        new int[] {0, 1, 2}, 4),
                new TagItem[] {
                        new TagItem("default", "The text to substitute in if the node does not exist.", 1, false, "Advanced"),
                        new TagItem("condition", "This is used to set up conditional formatting rules.", 9, false),
                        new TagItem("var", "The name used to access this value later in the document.", 2, false),
                        new TagItem("display",
                                "If an empty value should be displayed.", 1, false, "Advanced"),
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored.", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),
        // NumberTag
         new TagAttributes(34, new RgbColor(0, 0, 255),
                new TagItem(
                        new String[] { "select", "value", "evaluate" },
                        new int[] {0, 1, 2}, 4),
                new TagItem[] {
                        new TagItem("default", "The text to substitute in if the node does not exist.", 1, false, "Advanced"),
                        new TagItem("condition", "This is used to set up conditional formatting rules.", 9, false),
                        new TagItem("var", "The name used to access this value later in the document.", 2, false),
                        new TagItem("display",
                                "If an empty value should be displayed.", 1, false, "Advanced"),
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored.", 3, "on", enabledValues),
                        new TagItem("format", "This pattern will format the data. It uses the Excel format commands.",
                                8, false)
                },
                true),
        // QueryTag
        new TagAttributes(11, new RgbColor(255, 0, 102),
                new TagItem(
                        new String[] { "select" },
                        new int[] {0}, 4, false),
                new TagItem[] {
                        new TagItem("var", "The name of this query.", 2, true),
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),
        // SetTag
        new TagAttributes(14, new RgbColor(128, 128, 0),
                new TagItem(
                        new String[] { "select", "value", "evaluate" },
                        new int[] {0, 1, 2}, 4, false),
                new TagItem[] {
                        new TagItem("var", "The name of this variable.", 2, true),
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem("type", "Convert value to this type (if set)..", 3,
                                "", new String[] { "", "DATE", "NUMBER", "TXT" }),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),
        // SwitchTag
        new TagAttributes(21, new RgbColor(192, 0, 0),
                new TagItem(
                        new String[] { "select", "value", "evaluate" },
                        new int[] {0, 1, 2}, 4, false),
                new TagItem[] {
                        new TagItem("var", "The name of this query.", 2, false),
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),
        // EndSwitchTag
         new TagAttributes(22, new RgbColor(192, 0, 0),
                null,
                new TagItem[] {
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                },
                false),

        // CaseTag
        new TagAttributes(23, new RgbColor(255, 0, 0),
                new TagItem(
                        new String[] { "select", "value", "evaluate" },
                        new int[] {0, 1, 2}, 4),
                new TagItem[] {
                        new TagItem("var", "The name used to access this value later in the document.", 2, false),
                        new TagItem("notEmpty", "The node cannot be empty.", 3,
                                "false", new String[] { "false", "true" }),
                        new TagItem("defaultCase", "If true this tag is the default setting if no cases above were true.", 3,
                                "false", new String[] { "true", "false" }),
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),
        // DrillDownTag
        new TagAttributes(24, RgbColor.BLACK,
                new TagItem(
                        new String[] { "select", "value", "evaluate" },
                        new int[] {0, 1, 2}, 4),
                new TagItem[] {
                        new TagItem("variables", "The variables to pass to the linked template.", 11, false),
                        new TagItem("nickname", "The display text for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),
        // EndDrillDownTag
         new TagAttributes(25, RgbColor.BLACK,
                 null,
                 new TagItem[] {
                         new TagItem("nickname", "The title for this tag.", 1, false),
                         new TagItem(1, "description", "A full description of this tag.", 1, false),
                         new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                 },
                 false),
        // BookmarkTag
        new TagAttributes(26, new RgbColor(0, 102, 255),
                new TagItem(
                        new String[] { "select", "value", "evaluate" },
                        new int[] {0, 1, 2}, 4, false),
                new TagItem[] {
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),

        // RepeatTag
        new TagAttributes(27, new RgbColor(255, 125, 10),
                new TagItem(
                        new String[] { "select" },
                        new int[] {0}, 4),
                new TagItem[] {
                        new TagItem("var",
                                "The name used to access this node in the loop.", 2, false),
                        new TagItem("varStatus",
                                "The name used to access the loop status.", 2, false),
                        new TagItem("begin",
                                "The row to start with (default 0).", 0, false, "Advanced"),
                        new TagItem("step",
                                "How many rows to advance each loop (default 1)", 0, false, "Advanced"),
                        new TagItem("end",
                                "The last row to process (default infinity).", 0, false, "Advanced"),
                        new TagItem("restart",
                                "Restart numbered lists each loop.", 3, "false", new String[] { "false", "true" }, "Advanced"),

                        new TagItem("break", 8, "Place a section break at the start of each iteration.", 3,
                                "", new String[] { "", "page", "even", "odd" }, "Advanced"),
                        new TagItem("break", 9, "Place a worksheet break at the start of each iteration.", 3,
                                "", new String[] { "", "sheet", "page" }, "Advanced"),
                        new TagItem("break", 10, "Create new slides after this many iterations.", 0, false,
                                "Advanced", null),
                        new TagItem("name", 9, "The worksheet name when creating new worksheet.", 4, false,
                                "Advanced", "break:sheet"),

                        new TagItem("formula-expansion",
                                "How to expand Excel formulas within this repeat.", 3,
                                "row", new String[] { "row", "block" }, "Advanced"),
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),
        // EndRepeatTag
        new TagAttributes(28, new RgbColor(255, 125, 10),
                null,
                new TagItem[] {
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                },
                false),
        // RowExpandTag
        new TagAttributes(29, new RgbColor(255, 125, 10),
                new TagItem(
                        new String[] { "select" },
                        new int[] {0}, 4),
                new TagItem[] {
                        new TagItem("var",
                                "The name used to access this node in the loop.", 2, false),
                        new TagItem("varStatus",
                                "The name used to access the loop status.", 2, false),
                        new TagItem("begin",
                                "The row to start with (default 0).", 0, false, "Advanced"),
                        new TagItem("step",
                                "How many rows to advance each loop (default 1)", 0, false, "Advanced"),
                        new TagItem("end",
                                "The last row to process (default infinity).", 0, false, "Advanced"),
                        new TagItem("restart",
                                "Restart numbered lists each loop.", 3, "false", new String[] { "false", "true" }, "Advanced"),

                        new TagItem("break", 8, "Place a section break at the start of each iteration.", 3,
                                "", new String[] { "", "page", "even", "odd" }, "Advanced"),
                        new TagItem("break", 9, "Place a worksheet break at the start of each iteration.", 3,
                                "", new String[] { "", "sheet", "page" }, "Advanced"),
                        new TagItem("break", 10, "Create new slides after this many iterations.", 0, false,
                                "Advanced", null),
                        new TagItem("name", 9, "The worksheet name when creating new worksheet.", 4, false,
                                "Advanced", "break:sheet"),
                        new TagItem("block", "Expand the rows as a block (entire row expand must be in a table).",
                                3, "false", new String[] { "false", "true" }),
                        new TagItem("formula-expansion",
                                "How to expand Excel formulas within this row expand.", 3,
                                "row", new String[] { "row", "block" }, "Advanced"),

                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),
        // EndRowExpandTag
        new TagAttributes(30, new RgbColor(255, 125, 10),
                null,
                new TagItem[] {
                        new TagItem("deleteRow", "Suppress this row on output .", 3,
                                "false", new String[] { "false", "true" }),
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                },
                false),
        // ColumnExpandTag
        new TagAttributes(31, new RgbColor(255, 125, 10),
                new TagItem(
                        new String[] { "select" },
                        new int[] {0}, 4),
                new TagItem[] {
                        new TagItem("var",
                                "The name used to access this node in the loop.", 2, false),
                        new TagItem("varStatus",
                                "The name used to access the loop status.", 2, false),
                        new TagItem("begin",
                                "The row to start with (default 0).", 0, false, "Advanced"),
                        new TagItem("step",
                                "How many rows to advance each loop (default 1)", 0, false, "Advanced"),
                        new TagItem("end",
                                "The last row to process (default infinity).", 0, false, "Advanced"),
                        new TagItem("restart",
                                "Restart numbered lists each loop.", 3, "false", new String[] { "false", "true" }, "Advanced"),

                        new TagItem("break", 8, "Place a section break at the start of each iteration.", 3,
                                "", new String[] { "", "page", "even", "odd" }, "Advanced"),
                        new TagItem("break", 9, "Place a worksheet break at the start of each iteration.", 3,
                                "", new String[] { "", "sheet", "page" }, "Advanced"),
                        new TagItem("break", 10, "Create new slides after this many iterations.", 0, false,
                                "Advanced", null),
                        new TagItem("name", 9, "The worksheet name when creating new worksheet.", 4, false,
                                "Advanced", "break:sheet"),
                        new TagItem("formula-expansion",
                                "How to expand Excel formulas within this row expand.", 3,
                                "row", new String[] { "row", "block" }, "Advanced"),

                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
                },
                true),
        // EndColumnExpandTag
        new TagAttributes(32, new RgbColor(255, 125, 10),
                null,
                new TagItem[] {
                        new TagItem("deleteRow", "Suppress this row on output .", 3,
                                "false", new String[] { "false", "true" }),
                        new TagItem("nickname", "The title for this tag.", 1, false),
                        new TagItem(1, "description", "A full description of this tag.", 1, false),
                        new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                },
                false),

        // ImageTag
         new TagAttributes(37, new RgbColor(0, 0, 255),
                 new TagItem(
                         new String[] { "select", "value", "evaluate" },
                         new int[] {0, 1, 2}, 4),
                 buildImageAttributes(),
                 true),
         new TagAttributes(36, new RgbColor(0, 0, 255),
                 new TagItem(
                         new String[] { "select", "value", "evaluate" },
                         new int[] {0, 1, 2}, 4),
                 buildImageAttributes(),
                 true),
        // DocumentTag
         new TagAttributes(39, new RgbColor(112, 48, 160),
                 new TagItem(
                         new String[] { "select", "value", "evaluate" },
                         new int[] {0, 1, 2}, 4),
                 buildDocumentAttributes(),
                 true),
        new TagAttributes(38, new RgbColor(112, 48, 160),
                new TagItem(
                        new String[] { "select", "value", "evaluate" },
                        new int[] {0, 1, 2}, 4),
                buildDocumentAttributes(),
                true)
        };

    /**
     * Called twice while tagAttrs is initialized, once for type 37 and once for type 36. Each call
     * returns a new array of new TagItem objects, including a new error-handling item, so the two
     * entries share no items. They do share the enabledValues array object. Because this runs
     * inside the static initialization of tagAttrs, any static field it reads must already be
     * initialized by then, which holds only for fields declared above tagAttrs.
     */
    private static TagItem[] buildImageAttributes() {
        // The bitmap items here are passed without a trailing condition string, unlike the
        // matching OutTag and ImportTag items, which carry "type:BITMAP" or "type:BARCODE:BITMAP".
        // The list also has reference-type (direct or indirect, default direct), connection-string
        // and image-source. OutTag's bitmap items include no image-source item.
        return new TagItem[] {
                new TagItem ("reference-type", "Specify whether the image is referenced directly within the datasource, or is linked externally.",
                        3, "direct", new String[] { "direct", "indirect" }),
                new TagItem("connection-string", "Specify the connection string used to access the file.", 13, false),
                new TagItem("image-alt-text", "The description of the image for accessibility options.",
                        1, false, "Bitmap"),
                new TagItem("image-size", "How to determine the bitmap size.", 3,
                        "", new String[] { "", "bitmap", "specified", "specified-width", "specified-height", "container" },
                        "Bitmap"),
                new TagItem("image-crop", "Set if the image should be cropped.", 3,
                        "", new String[] { "", "fit", "fill" },
                        "Bitmap"),
                new TagItem("image-source", "Set if the image should be inline (embedded) or linked to.", 3,
                        "", new String[] { "", "inline", "linked" },
                        "Bitmap"),
                new TagItem(4, "height", "The height of the bitmap in twips.", 0, false, "Bitmap"),
                new TagItem(4, "width", "The width of the bitmap in twips.", 0, false, "Bitmap"),
                new TagItem(4, "horz-align", "Horizontal alignment for the bitmap.", 3,
                        "", new String[] { "", "left", "center", "right" },
                        "Bitmap"),
                new TagItem(4, "vert-align", "Vertical alignment for the bitmap.", 3,
                        "", new String[] { "", "top", "center", "bottom" },
                        "Bitmap"),
                new TagItem(4, "horz-position", "Horizontal positioning for the bitmap.", 3,
                        "", new String[] { "", "column", "inline", "margin", "page" },
                        "Bitmap"),
                new TagItem(4, "vert-position", "Vertical positioning for the bitmap.", 3,
                        "", new String[] { "", "inline", "line", "margin", "para", "page" },
                        "Bitmap"),
                new TagItem(4, "wrap", "How to wrap text arond the image.", 3,
                        "", new String[] { "", "INLINE", "FRONT", "BEHIND", "SQUARE" },
                        "Bitmap"),
                new TagItem(3, "anchor", 9,
                        "Place out (bitmap) tag after the forEach or set tag with this ${var} value.", 14,
                        false, "Advanced"),
                new TagItem(3, "anchor", 10,
                        "Place out (bitmap) tag after the forEach or set tag with this ${var} value.", 14,
                        false, "Advanced"),
                new TagItem("default", "The file location if the node does not exist.", 1, false),
                new TagItem("display", "If an empty value should be displayed.", 1, false, "Advanced"),
                new TagItem("nickname", "The title for this tag.", 1, false),
                new TagItem(1, "description", "A full description of this tag.", 1, false),
                new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                        buildErrorHandlingAttribute()
        };
    }

    /**
     * Called twice while tagAttrs is initialized, for types 39 and 38. Each call builds new items,
     * so the two entries hold separate TagItem objects and a separate error-handling item, with
     * only enabledValues shared. The same initialization-order rule applies as for
     * buildImageAttributes: any static field read here must be declared above tagAttrs.
     */
    private static TagItem[] buildDocumentAttributes() {
        // Unlike the ImportTag type lists, these offer BASE64_TEMPLATE and HEX_TEMPLATE and no
        // BITMAP. The variant keyed 10 drops PDF: the 8 and 9 variants have six choices each and
        // the 10 variant has five. The section "break" item exists only in the variant keyed 8,
        // with the empty string as its default.
        return new TagItem[] {
                new TagItem("reference-type", "Specify whether the document is referenced directly within the datasource, or is linked externally.",
                        3, "direct", new String[] { "direct", "indirect" }),
                new TagItem("break", 8, "If the imported file should have section breaks before/after it.",
                        12, "", new String[]{"", "distinct", "even", "odd", "page", "before-page", "after-page", "before-inline", "after-inline"},
                        "Document"),
                new TagItem("inline", "If the imported file should be inserted inline in the document.", 3,
                        "false", new String[]{"true", "false"}, "Document"),
                new TagItem("use-child-styles", "Use styles of the document being imported.", 3,
                        "", new String[]{"", "true", "false"}, "Document"),
                new TagItem("use-parent-format", "If the imported file use the parent's formatting at the start.", 3,
                        "false", new String[] { "true", "false" }, "Document"),
                new TagItem("type", 8, "Force the file type.", 3, false,
                        new String[] { "", "PDF", "TEMPLATE", "BASE64_TEMPLATE", "HEX_TEMPLATE", "TXT" }),
                new TagItem("type", 9, "Force the file type.", 3, false,
                        new String[] { "", "PDF", "TEMPLATE", "BASE64_TEMPLATE", "HEX_TEMPLATE", "TXT" }),
                new TagItem("type", 10, "Force the file type.", 3, false,
                        new String[] { "", "TEMPLATE", "BASE64_TEMPLATE", "HEX_TEMPLATE", "TXT" }),
                new TagItem("default", "The file location if the node does not exist.", 1, false),
                new TagItem("display", "If an empty value should be displayed.", 1, false, "Advanced"),
                new TagItem("nickname", "The title for this tag.", 1, false),
                new TagItem(1, "description", "A full description of this tag.", 1, false),
                new TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
                buildErrorHandlingAttribute()
        };
    }

    /**
     * Supplies the choices for OutTag's "type" item keyed 8. It runs once, during class
     * initialization, so the date-both property is sampled once per class load. It returns 12
     * choices when the property equals "true" in any letter case, and 11 otherwise, the only
     * difference being BOTH.
     */
    private static String[] buildWordOutTagTypes() {
        // Any Exception from the property lookup is caught here. Otherwise it would escape the
        // static initializer of tagAttrs, class initialization would fail with
        // ExceptionInInitializerError, and no method of this class could be used. Errors other
        // than Exception are not caught.
        try {
            // Returns null when the property is absent, which leads to the 11-entry list below
            // rather than an exception.
            String value = EvsavoWrapper.getProperty(VALUE_DATE_BOTH);
            // The null check must come first, because calling equalsIgnoreCase on null would throw
            // and end in the catch. "TRUE" and "True" select the longer list, while "yes", "1" or
            // an empty value all fall to the default.
            if ((value != null) && value.equalsIgnoreCase("true")) {
                // Twelve choices, with BOTH placed between SVG and DATE. Apart from the leading
                // empty entry, the rest are in alphabetical order.
                return new String[] { "", "BARCODE", "BASE64_TEMPLATE", "BITMAP", "SVG", "BOTH", "DATE", "HEX_TEMPLATE", "NUMBER", "PDF", "TEMPLATE", "TXT" };
            }
        } catch (Exception e) {
            // Only prints the stack trace, then continues to the default return, so a failed
            // lookup behaves exactly like an absent property.
            e.printStackTrace();
        }
        // The same order without BOTH, leaving 11 choices. Example: with the property unset the
        // list starts "", BARCODE, BASE64_TEMPLATE, BITMAP, SVG, DATE.
        return new String[] { "", "BARCODE", "BASE64_TEMPLATE", "BITMAP", "SVG", "DATE", "HEX_TEMPLATE", "NUMBER", "PDF", "TEMPLATE", "TXT" };
    }

    /**
     * Supplies the choices for OutTag's "type" item keyed 9, and likewise runs once at class
     * initialization with the same property check and fallback as the other two builders.
     */
    private static String[] buildXlsxOutTagTypes() {
        // Catches any Exception so that a failing lookup cannot abort the static initialization of
        // tagAttrs.
        try {
            // The same date-both key as the other builders, read again here rather than shared, so
            // each builder performs its own lookup.
            String value = EvsavoWrapper.getProperty(VALUE_DATE_BOTH);
            // Case-insensitive match on "true", guarded against a null (absent) property.
            if ((value != null) && value.equalsIgnoreCase("true")) {
                // Twelve choices including BOTH, PDF and SVG.
                return new String[] { "", "BARCODE", "BASE64_TEMPLATE", "BITMAP", "SVG", "BOTH", "DATE", "HEX_TEMPLATE", "NUMBER", "PDF", "TEMPLATE", "TXT" };
            }
        } catch (Exception e) {
            // Prints the trace and falls through to the return below.
            e.printStackTrace();
        }
        // Holds the same twelve entries in the same order as the branch above. The result is
        // therefore identical whether the property is "true", absent, or the lookup throws, and
        // BOTH is always offered here.
        return new String[] { "", "BARCODE", "BASE64_TEMPLATE", "BITMAP", "SVG", "BOTH", "DATE", "HEX_TEMPLATE", "NUMBER", "PDF", "TEMPLATE", "TXT" };
    }

    /**
     * Supplies the choices for OutTag's "type" item keyed 10, read once at class initialization
     * like the others. Neither of its lists contains PDF, so PDF never appears as a choice for
     * this variant whatever the property says.
     */
    private static String[] buildPptxOutTagTypes() {
        // Keeps a property lookup failure from breaking class initialization; on failure the
        // nine-entry default is used.
        try {
            // Looks up the date-both key once for this builder.
            String value = EvsavoWrapper.getProperty(VALUE_DATE_BOTH);
            // Null-guarded, case-insensitive test, so only a value spelling true selects the
            // longer list.
            if ((value != null) && value.equalsIgnoreCase("true")) {
                // Eleven choices: adds both SVG and BOTH to the default list.
                return new String[] { "", "BARCODE", "BASE64_TEMPLATE", "BITMAP", "SVG", "BOTH", "DATE", "HEX_TEMPLATE", "NUMBER", "TEMPLATE", "TXT" };
            }
        } catch (Exception e) {
            // Prints the trace and continues to the default list.
            e.printStackTrace();
        }
        // Nine choices, with neither SVG nor BOTH. Worked example: the property set to "True"
        // gives 11 choices for this variant, while unset, misspelled or failing gives 9. The
        // Word-named builder, by contrast, gains only BOTH.
        return new String[] { "", "BARCODE", "BASE64_TEMPLATE", "BITMAP", "DATE", "HEX_TEMPLATE", "NUMBER", "TEMPLATE", "TXT" };
    }

    /**
     * Returns a new TagItem on every call, so every tag that lists it gets its own instance. It
     * appears in the lists of DateTag, ForEachTag, IfTag, ImportTag, LinkTag, OutTag, TextTag,
     * QueryTag, SetTag, SwitchTag, CaseTag, DrillDownTag, BookmarkTag, RepeatTag, RowExpandTag and
     * ColumnExpandTag. It is also in both image and document helper lists. NumberTag, ChartTag,
     * ElseTag and every end tag leave it out.
     */
    private static TagItem buildErrorHandlingAttribute() {
        // Offers six fixed option strings and is grouped under "Advanced", like the other optional
        // items. It is built the same way as the other option-list items: a name, help text, a
        // kind number, a default and the choices.
        return new TagItem("error-handling", "Select how to handle the errors during the template generation.", 12, "",
                new String[] {"Ignore type error", "Ignore formatting error", "Ignore select error", "Node must exist",
                "Node must not return NULL", "Treat warning as error"}, "Advanced");
    }
}
