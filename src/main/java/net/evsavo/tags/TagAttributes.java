/*
 * Describes, per tag type, which attributes a document tag may carry, and checks tags against
 * those descriptions. Each TagAttributes pairs a tag type number with a color, an optional select
 * item, an array of TagItem descriptors and a datasource flag. The select item's allowed list
 * names the mutually exclusive select attributes. The static validateTag entry point picks the
 * first description whose type matches the tag, then checks the select attributes, the required
 * attributes and each present attribute's name and value. It throws TagException with code 10 on
 * the first failure, and TagItem display names are resolved through TagPropNamesUtil as each item
 * is built.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.RgbColor;
import net.evsavo.util.StringUtils;

/**
 * Info on attributes (and names) for a specific type of the xml tag in the dom document.
 *
 */
public class TagAttributes {
    /**
     * Matched against BaseTag.getXmlType() to choose this description during validation.
     */
    private int tagType;
    private RgbColor color;
    /**
     * Only its allowed list and its required flag are read by validateTag; the flag decides
     * whether a tag must carry one of those names.
     */
    private TagItem select; // the allowed select names are in its allowed list.
    /**
     * Searched in array order during validation; the first item whose name matches an attribute
     * and accepts its value ends the search.
     */
    private TagItem[] attributes;
    /**
     * Only consulted in strict validation; otherwise a datasource attribute is skipped just like
     * bean.
     */
    private boolean useDatasource;

    /**
     * An attribute allowed on a tag type.
     *
     */
    public static class TagItem {
        /** integer */
        public static final int TYPE_INT = 0;
        /** string */
        public static final int TYPE_STRING = 1;
        /** valid variable name */
        public static final int TYPE_VARIABLE = 2;
        /** one of an enumerated list */
        public static final int TYPE_ENUM = 3;
        /** single-select list */
        public static final int TYPE_SELECT = 4;
        /** true or false */
        public static final int TYPE_BOOLEAN = 5;
        /** one of an enumerated list with added extras */
        public static final int TYPE_ENUM_PLUS = 6;
        /** enumerated list - the value is not checked against it */
        public static final int TYPE_ENUM_NOCHECK = 7;
        /** formatting */
        public static final int TYPE_FORMATTING = 8;
        /** conditional formatting */
        public static final int TYPE_CONDITIONAL_FORMATTING = 9;
        /** variables - not checked here. */
        public static final int TYPE_VARIABLES = 11;
        /** multiple selections from an enumerated list. */
        public static final int TYPE_MULTIPLE_ENUM = 12;
        /** connection string for connecting to a data source */
        public static final int TYPE_CONNECTION_STRING = 13;
        /** anchor */
        public static final int TYPE_ANCHOR = 14;

        /** show on the tag sheet */
        public static final int DISPLAY_TAG = 0;
        /** show on the tag sheet and on its section sheet */
        public static final int DISPLAY_COMMON = 1;
        /** show only on its section sheet */
        public static final int DISPLAY_HIDE = 2;
        /** only shown on shape (chart / image) tags */
        public static final int DISPLAY_SHAPE_TAG = 3;
        /** only shown on text tags */
        public static final int DISPLAY_TEXT_TAG = 4;

        /**
         * Section labels kept in section; the validation in this class does not read them.
         */
        public static final String SECTION_BASIC = "Basic";
        public static final String SECTION_ADVANCED = "Advanced";
        public static final String SECTION_IMAGE = "Image";
        public static final String SECTION_CHART = "Chart";
        public static final String SECTION_FOREACH_EXPANSION = "ForEach Tag Expansion";
        public static final String SECTION_IF_STRUCTURE = "If Tag Structure";
        public static final String SECTION_IMPORT = "Import Handling";
        public static final String SECTION_OPTIONAL = "Optional";

        private String name;
        private String description;
        private int type;
        private boolean required;
        /**
         * For enum types, the exact case-sensitive values accepted; for the select item, the
         * attribute names treated as select attributes.
         */
        private String[] allowed;
        /**
         * Only set by the two constructors that take no name; every other constructor leaves it
         * null.
         */
        private int[] selectType;
        private String defaultValue;
        /**
         * Stays DISPLAY_TAG unless a constructor with a leading display argument is used.
         */
        private int display = 0;
        /**
         * Stays null unless a constructor supplies a section, or the tp2Only constructor forces
         * SECTION_ADVANCED.
         */
        private String section = null;
        private String propEnabled;
        /**
         * validateTag skips the missing-attribute check for non-zero values and lets a rejected
         * enum value fall through to other items of the same name.
         */
        private int templateType; // 0 = normal property; other values relax validation
        private boolean tp2Only;
        private boolean xsnvOnly;
        /**
         * Derived once from name at construction, e.g. "var" becomes "Variable Name"; names not in
         * the table are kept as they are.
         */
        private String displayName;

        /**
         * Nameless descriptor for the select attribute: required defaults to true, and since name
         * is null, displayName comes back null too.
         */
        public TagItem(String[] allowed, int[] selectType, int type) {
            this.name = null;
            this.description = null;
            this.type = type;
            this.required = true;
            this.allowed = allowed;
            this.selectType = selectType;
            this.defaultValue = null;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(this.name);
        }

        /**
         * Same as the nameless constructor above, but with the required flag passed in.
         */
        public TagItem(String[] allowed, int[] selectType, int type, boolean required) {
            this.name = null;
            this.description = null;
            this.type = type;
            this.required = required;
            this.allowed = allowed;
            this.selectType = selectType;
            this.defaultValue = null;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(this.name);
        }

        /**
         * Named constructors without a default value leave selectType, section and propEnabled
         * unset unless passed, and templateType stays 0.
         */
        public TagItem(String name, String description, int type, boolean required, String[] allowed) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = allowed;
            this.defaultValue = null;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(String name, int templateType, String description, int type, boolean required, String[] allowed) {
            this.name = name;
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = allowed;
            this.defaultValue = null;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(String name, int templateType, String description, int type, boolean required, String[] allowed, String section) {
            this.name = name;
            this.section = section;
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = allowed;
            this.defaultValue = null;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        /**
         * Every constructor that takes a defaultValue sets required to false, whatever the other
         * arguments are.
         */
        public TagItem(String name, String description, int type, String defaultValue, String[] allowed) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(String name, int templateType, String description, int type, String defaultValue, String[] allowed) {
            this.name = name;
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(String name, String description, int type, String defaultValue, String[] allowed, String section) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        /**
         * The only constructor that sets tp2Only without xsnvOnly; it also always puts the item in
         * the Advanced section.
         */
        public TagItem(String name, String description, int type, String defaultValue, String[] allowed, boolean tp2Only) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.tp2Only = tp2Only;
            this.section = SECTION_ADVANCED;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        /**
         * Only constructor that can set xsnvOnly.
         */
        public TagItem(String name, String description, int type, String defaultValue, String[] allowed, String section, boolean tp2Only, boolean xsnvOnly) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.section = section;
            this.tp2Only = tp2Only;
            this.xsnvOnly = xsnvOnly;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(String name, String description, int type, String defaultValue, String[] allowed, String section, String propEnabled) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = propEnabled;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        /**
         * Constructors with a leading int take the display mode, one of the DISPLAY_ constants;
         * the others keep DISPLAY_TAG.
         */
        public TagItem(int display, String name, String description, int type, String defaultValue, String[] allowed, String section, String propEnabled) {
            this.display = display;
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = propEnabled;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(int display, String name, String description, int type, String defaultValue, String[] allowed, String section) {
            this.display = display;
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(int display, String name, String description, int type, String defaultValue, String[] allowed) {
            this.display = display;
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        /**
         * Constructors without an allowed array set allowed to null, so they fit types that
         * validateTag does not compare against a list.
         */
        public TagItem(String name, String description, int type, boolean required) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(String name, String description, int type, boolean required, String section) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.section = section;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(String name, String description, int type, boolean required, String section, String propEnabled) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.section = section;
            this.propEnabled = propEnabled;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(int display, String name, String description, int type, boolean required, String section, String propEnabled) {
            this.display = display;
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.section = section;
            this.propEnabled = propEnabled;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(int display, String name, String description, int type, boolean required, String section) {
            this.display = display;
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.section = section;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(int display, String name, String description, int type, boolean required) {
            this.display = display;
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(String name, int templateType, String description, int type, String defaultValue, String[] allowed, String section) {
            this.name = name;
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(String name, int templateType, String description, int type, String defaultValue, String[] allowed, String section, String propEnabled) {
            this.name = name;
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = propEnabled;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        /**
         * Passing a non-zero templateType here exempts a required item from the missing-attribute
         * check.
         */
        public TagItem(String name, int templateType, String description, int type, boolean required, String section, String propEnabled) {
            this.name = name;
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.section = section;
            this.propEnabled = propEnabled;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(int display, String name, int templateType, String description, int type, boolean required, String section, String propEnabled) {
            this.display = display;
            this.name = name;
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.section = section;
            this.propEnabled = propEnabled;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public TagItem(int display, String name, int templateType, String description, int type, boolean required, String section) {
            this.display = display;
            this.name = name;
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.section = section;
            this.propEnabled = null;
            this.displayName = TagPropNamesUtil.getDisplayName(name);
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getTemplateType() {
            return templateType;
        }

        public String getDescription() {
            return description;
        }

        public int getType() {
            return type;
        }

        public boolean isRequired() {
            return required;
        }

        /**
         * Returns the stored array itself, so changes made by a caller reach this item.
         */
        public String[] getAllowed() {
            return allowed;
        }

        public int[] getSelectType() {
            return selectType;
        }

        public String getDefault() {
            return defaultValue;
        }

        public int getDisplay() {
            return display;
        }

        public String getSection() {
            return section;
        }

        public boolean isTp2Only() {
            return tp2Only;
        }

        public boolean isXsnvOnly() {
            return xsnvOnly;
        }

        public String getPropEnabled() {
            return propEnabled;
        }
    }

    /**
     * Contructor.
     *
     * @param tagType Tag type.
     * @param color Tag color.
     * @param select Select attribute.
     * @param attributes Other tag attributes
     * @param useDatasource If true, includes datasource attribute.
     */
	public TagAttributes(int tagType, RgbColor color, TagItem select, TagItem[] attributes, boolean useDatasource) {
		// The attributes array is stored as given, so later changes to it by the caller affect
		// validation.
		this.tagType = tagType;
		this.color = color;
        this.select = select;
        this.attributes = attributes;
        this.useDatasource = useDatasource;
    }

    /**
     * Get tag type.
     */
	public int getTagType() {
		return tagType;
	}

    /**
     * Get tag color.
     */
	public RgbColor getColor() {
		return color;
	}

    /**
     * Get select attribute. If null there is no select attribute. Otherwise its allowed names are the select attributes.
     *
     */
	public TagItem getSelect() {
		return select;
	}

    /**
     * Other tag attributes.
     */
	public TagItem[] getAttributes() {
		return attributes;
	}

    /**
     * Other tag attributes.
     */
	public TagItem[] setAttributes(TagItem[] attributes) {
        // Replaces the attribute list and returns the same array it was given.
        this.attributes = attributes;
        return attributes;
    }

    /**
     * If true, includes datasource attribute.
     */
	public boolean isUseDatasource() {
		return useDatasource;
	}

    /**
     * Validate the tag.
     *
     * @param xmlTag The tag to validate.
     * @param tagAttrs Array of allowed attributes / properties
     * @param strict If true it is an exact match. If false, unknown attributes are allowed.
     * @throws TagException If the tag is not valid.
     */
    public static void validateTag(BaseTag xmlTag, TagAttributes[] tagAttrs, boolean strict) throws TagException {
        // Only the first description whose tag type equals the tag's XML type is applied; when
        // none matches, attribute checks are skipped and only the special checks below run.
        for (int ind = 0; ind < tagAttrs.length; ind++) {
            if (tagAttrs[ind].getTagType() == xmlTag.getXmlType()) {
                validateTag(xmlTag, tagAttrs[ind], strict);
                break;
            }
        }

        // special checks...
        if (xmlTag instanceof OutTag) {
            OutTag tag = (OutTag) xmlTag;
            if (tag.containsAttribute("wrap")) {
                // A wrap attribute is only accepted on an OutTag whose type attribute equals
                // "BITMAP" exactly, so type='bitmap' is refused.
                if (!tag.getAttribute("type").equals("BITMAP"))
                    throw new TagException(10, "Wrap can only be used with type='BITMAP'", xmlTag);
            }
        }

    }


    /**
     * Validate the tag.
     *
     * @param xmlTag The tag to validate.
     * @param ta The allowed attributes for this tag type.
     * @param strict If true it is an exact match. If false, unknown attributes are allowed.
     * @throws TagException If the tag is not valid.
     */
    public static void validateTag(BaseTag xmlTag, TagAttributes ta, boolean strict) throws TagException {
        // Raw map keyed by attribute name; values are cast to String where they are checked below.
        Map attr = xmlTag.getAttributes();

        // bean
        boolean hasBean = attr.get("bean") != null;
        // select
        if (ta.getSelect() != null) {
            // errMsg holds the first select name found, and finding a second one throws, so with
            // allowed {a, b} and both set the message is "Cannot have both a and b".
            String errMsg = null;
            for (int selOn = 0; selOn < ta.getSelect().getAllowed().length; selOn++) {
                if (attr.get(ta.getSelect().getAllowed()[selOn]) != null) {
                    if (errMsg != null)
                        throw new TagException(10, "Cannot have both " + errMsg + " and " + ta.getSelect().getAllowed()[selOn], xmlTag);
                    errMsg = ta.getSelect().getAllowed()[selOn];
                }
            }
            // Reached for a required select when no bean attribute is present and either no select
            // attribute was found or the tag's node is null or empty; a bean attribute waives the
            // requirement.
            if ((errMsg == null || xmlTag.getNode() == null || xmlTag.getNode().length() == 0) && ta.getSelect().isRequired() && !hasBean) {
                // a chart tag without the first graph's select property fails here.
                if (xmlTag instanceof ChartTag && !attr.containsKey(ChartTag.indexProperty("graph{0}-select", 0)))
                    throw new TagException(10, "Must have a select attribute", xmlTag);

                // apart from a chart tag with the first graph's select, only a case tag with defaultCase='true' may have no select attribute
                if (!(xmlTag instanceof CaseTag) && !(xmlTag instanceof ChartTag))
                    throw new TagException(10, "Must have a select attribute", xmlTag);
                // From here only CaseTag and ChartTag remain; chart tags pass, and a case tag
                // passes only if defaultCase, trimmed and lower-cased, is "true", so " TRUE " is
                // accepted and "yes" throws.
                String val = (String) attr.get("defaultCase");
                if (!(xmlTag instanceof ChartTag) && (val == null || !val.toLowerCase().trim().equals("true")))
                    throw new TagException(10, "Must have a select attribute", xmlTag);

            }
        }

        // check for missing attributes that are required
        for (int itemOn = 0; itemOn < ta.getAttributes().length; itemOn++) {
            // Any map entry, even an empty string, satisfies a required item; only an absent or
            // null entry fails.
            TagAttributes.TagItem item = ta.getAttributes()[itemOn];
            // only check for required ones that are normal (template type 0).
            if (item.isRequired() && item.getTemplateType() == 0) {
                if (attr.get(item.getName()) == null)
                    throw new TagException(10, "Missing attribute " + item.getName(), xmlTag);
            }
        }

        // check for bad attributes
        if (strict && attr.get("datasource") != null && !ta.isUseDatasource())
            throw new TagException(10, "Datasource is not a legal attribute for this tag", xmlTag);

        // Each present attribute is checked by name and value; bean and datasource are skipped
        // outright, so outside strict mode a datasource attribute is never refused.
        for (Object o : attr.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // bean and datasource allowed by all
            if (entry.getKey().equals("bean") || entry.getKey().equals("datasource"))
                continue;
            // see if a select
            if (ta.getSelect() != null) {
                // Select names were already checked for exclusivity above, so a matching key is
                // accepted without any value check.
                boolean isSel = false;
                for (int selOn = 0; selOn < ta.getSelect().getAllowed().length; selOn++) {
                    if (entry.getKey().equals(ta.getSelect().getAllowed()[selOn])) {
                        isSel = true;
                        break;
                    }
                }
                if (isSel)
                    continue;
            }

            // gotIt marks an attribute that an item recognized and accepted; isEnum records that
            // some same-named template enum item rejected the value.
            boolean gotIt = false;
            boolean isEnum = false;
            for (int itemOn = 0; itemOn < ta.getAttributes().length; itemOn++) {
                TagItem item = ta.getAttributes()[itemOn];
                // Items are compared by exact name; several items may share a name, and the scan
                // moves on past a template enum item that rejected the value.
                if (!item.getName().equals(entry.getKey()))
                    continue;
                gotIt = true;
                // check type
                switch (item.getType()) {


                    // Integer.parseInt accepts "12" and "-3" but throws on "1.5", " 7" or anything
                    // outside int range.
                    case TagAttributes.TagItem.TYPE_INT:
                        try {
                            Integer.parseInt((String) entry.getValue());
                        } catch (NumberFormatException e) {
                            throw new TagException(10, "Attribute " + entry.getKey() + " requires an integer for it's value", xmlTag);
                        }
                        break;
                    case TagAttributes.TagItem.TYPE_VARIABLE:
                        // Acceptance rests entirely on StringUtils.isVariableName.
                        if (!StringUtils.isVariableName((String) entry.getValue()))
                            throw new TagException(10, "Attribute " + entry.getKey() + " name is limited to a-z, 0-9, & -_", xmlTag);
                        break;
                    case TagAttributes.TagItem.TYPE_ENUM:
                        // Exact case-sensitive match against the allowed list, e.g. allowed
                        // {"left", "right"} rejects "Left".
                        boolean gotEnum = false;
                        for (int enumOn = 0; enumOn < item.getAllowed().length; enumOn++) {
                            if (item.getAllowed()[enumOn].equals(entry.getValue())) {
                                gotEnum = true;
                                break;
                            }
                        }
                        if (!gotEnum) {
                            // template properties are really strings, so let them beat us up if the value is wrong!
                            if (item.getTemplateType() == 0)
                                throw new TagException(10, "Attribute " + entry.getKey() + " has an illegal value", xmlTag);
                            // A template item's mismatch is not thrown here; the item is treated
                            // as unmatched so that a later item with the same name may still
                            // accept the value.
                            gotIt = false;
                            isEnum = true;
                        }
                        break;
                    // STRING and all other types, including BOOLEAN and SELECT, get no value check
                    // here.
                    case TagAttributes.TagItem.TYPE_STRING:
                    default:
                        break;
                }
                // Stop at the first item that accepted the value.
                if (gotIt)
                    break;
            }

            // A template enum value that no same-named item accepted is still refused, only after
            // the whole item list has been searched rather than at once.
            if (isEnum && !gotIt)
                throw new TagException(10, "Attribute " + entry.getKey() + " has an illegal value", xmlTag);
            // Chart attributes starting with "graph" or "format-" need not be listed among the
            // items; any that do match an item were already type-checked above.
            if (xmlTag instanceof ChartTag && (((String) entry.getKey()).startsWith("graph") || ((String) entry.getKey()).startsWith("format-")))
                continue;
            // Unknown names fail only in strict mode and only when no bean attribute is present;
            // in every other case they are allowed.
            if (strict && !gotIt && !hasBean)
                throw new TagException(10, "The attribute " + entry.getKey() + " is not recognized", xmlTag);
        }
    }

}
