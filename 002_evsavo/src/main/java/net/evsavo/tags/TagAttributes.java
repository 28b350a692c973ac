/*
 * Describes which attributes each kind of tag accepts, and checks a parsed tag against that
 * description. A TagItem records one attribute: its name, value kind, whether it is required, its
 * allowed values, default, display placement, section and enabling attribute. A TagAttributes
 * groups the TagItems for one tag type with an optional select item, whose allowed list names
 * mutually exclusive attribute keys. validateTag finds the TagAttributes for the tag's XML type
 * and checks, in order, select exclusivity and presence, required attributes, datasource use, and
 * each present attribute's value. It throws a WRONG_ATTRIBUTES TagException at the first failure.
 */
package net.evsavo.tags;

import java.util.Iterator;
import java.util.Map;

import net.evsavo.document.RgbColor;
import net.evsavo.util.StringUtils;

public class TagAttributes {

	/**
	 * Describes one attribute a tag may carry. The constructors differ only in which fields they
	 * set. Any constructor taking a default value forces required to false, and those without a
	 * display argument leave DISPLAY_TAG. templateType stays 0 and tp2Only false unless passed,
	 * and only the two nameless constructors set selectType.
	 */
	public static class TagItem {

		/**
		 * Value kinds. validateTag checks values only for TYPE_INT, TYPE_VARIABLE and TYPE_ENUM;
		 * an attribute of any other kind is accepted once its name matches an item.
		 */
		public static final int TYPE_INT = 0;
		public static final int TYPE_STRING = 1;
		public static final int TYPE_VARIABLE = 2;
		public static final int TYPE_ENUM = 3;
		public static final int TYPE_SELECT = 4;
		public static final int TYPE_BOOLEAN = 5;
		public static final int TYPE_ENUM_PLUS = 6;
		public static final int TYPE_ENUM_NOCHECK = 7;
		public static final int TYPE_FORMATTING = 8;
		public static final int TYPE_CONDITIONAL_FORMATTING = 9;
		public static final int TYPE_VARIABLES = 11;
		public static final int TYPE_MULTIPLE_ENUM = 12;
		public static final int TYPE_CONNECTION_STRING = 13;
		public static final int TYPE_ANCHOR = 14;

		/**
		 * Placement codes returned by getDisplay; constructors without a display argument keep
		 * DISPLAY_TAG.
		 */
		public static final int DISPLAY_TAG = 0;
		public static final int DISPLAY_COMMON = 1;
		public static final int DISPLAY_HIDE = 2;
		public static final int DISPLAY_SHAPE_TAG = 3;
		public static final int DISPLAY_TEXT_TAG = 4;

		public static final String SECTION_ADVANCED = "Advanced";

		/** The actual name of the attribute. */
		private String name;
		private String description;
		private int type;
		private boolean required;
		/**
		 * For the select item, the attribute keys that may serve as the select; for TYPE_ENUM, the
		 * accepted values. validateTag reads its length in both uses, so it must be non-null
		 * there.
		 */
		private String[] allowed;
		private int[] selectType;
		private String defaultValue;
		private int display = DISPLAY_TAG;
		private String section = null;
		private String propEnabled;
		/**
		 * Zero unless a constructor sets it. A non-zero value exempts the item from the
		 * missing-attribute check and lets a TYPE_ENUM mismatch fall through to a later item with
		 * the same name.
		 */
		private int templateType;
		private boolean tp2Only;

		/**
		 * Leaves name null and forces required to true. Such an item suits the select slot, where
		 * validateTag reads only allowed and required. Items in the attributes array need a name,
		 * because validateTag calls getName().equals on each.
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
		}

		/**
		 * Same as the constructor above, but the caller decides required instead of it being fixed
		 * to true.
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
		}

		/**
		 * Named item with no default; selectType and section stay null.
		 */
		public TagItem(String name, String description, int type, boolean required, String[] allowed) {
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = required;
			this.allowed = allowed;
			this.defaultValue = null;
			this.propEnabled = null;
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
		}

		/**
		 * Passing a default value always makes the item optional.
		 */
		public TagItem(String name, String description, int type, String defaultValue, String[] allowed) {
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = false;
			this.allowed = allowed;
			this.defaultValue = defaultValue;
			this.propEnabled = null;
		}

		/**
		 * The only constructor that sets tp2Only; it also places the item in SECTION_ADVANCED
		 * without asking the caller.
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
		}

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
		}

		/**
		 * Constructors taking no allowed array set it to null. A TYPE_ENUM item needs one, since
		 * validateTag reads its length.
		 */
		public TagItem(String name, String description, int type, boolean required) {
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = required;
			this.allowed = null;
			this.defaultValue = null;
			this.propEnabled = null;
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
		}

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
		}

		public String getName() {
			return name;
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

		/** Restrict TYPE_STRING to n,s,w, or e -OR- the allowed values if TYPE_ENUM. */
		public String[] getAllowed() {
			return allowed;
		}

		/** Restrict TYPE_SELECT to n,s,w, or e & select types/values. */
		public int[] getSelectType() {
			return selectType;
		}

		public String getDefault() {
			return defaultValue;
		}

		/**
		 * One of the DISPLAY_ values.
		 */
		public int getDisplay() {
			return display;
		}

		/**
		 * Use SECTION_ADVANCED to show on the Advanced tab.
		 */
		public String getSection() {
			return section;
		}

		/**
		 * If true, only show on TP2.
		 */
		public boolean isTp2Only() {
			return tp2Only;
		}

		/**
		 * If not null, then name of boolean attribute in template that is checked first before attempting to display.
		 */
		public String getPropEnabled() {
			return propEnabled;
		}
	}

	/////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////
	private int tagType;
	private RgbColor color;
	/**
	 * This shows up in the tree as:
	 * <wr:xxx name="node">
	 * If null: does not allow select tag.
	 */
	private TagItem select;
	/**
	 * Items checked by validateTag; it must be non-null, since both validation loops read its
	 * length.
	 */
	private TagItem[] attributes;
	private boolean useDatasource;

	/**
	 * Stores the arrays as passed, without copying, so later changes to them are seen through this
	 * object.
	 */
	public TagAttributes(int tagType, RgbColor color, TagItem select, TagItem[] attributes, boolean useDatasource) {
		this.tagType = tagType;
		this.color = color;
		this.select = select;
		this.attributes = attributes;
		this.useDatasource = useDatasource;
	}

	public int getTagType() {
		return tagType;
	}

	public RgbColor getColor() {
		return color;
	}

	/**
	 * null = does not have node attribute
	 */
	public TagItem getSelect() {
		return select;
	}

	/**
	 * Attributes of this tag.
	 */
	public TagItem[] getAttributes() {
		return attributes;
	}

	/**
	 * Replaces the item array and returns the same array that was passed in.
	 */
	public TagItem[] setAttributes(TagItem[] attributes) {
		this.attributes = attributes;
		return attributes;
	}

	/**
	 * If true, show the Datasource attribute
	 */
	public boolean isUseDatasource() {
		return useDatasource;
	}

	/**
	 * Determine if a tag is valid and throw a TagException if not.
	 * @param tagAttrs is the valid items.
	 * @param xmlTag is the tag to verify.
	 * @param strict true = throw exception if attribute not recognized; false=allow unrecognized attributes.
	 * @throws TagException if bad item.
	 */
	static public void validateTag(BaseTag xmlTag, TagAttributes[] tagAttrs, boolean strict) throws TagException {
		// Only the first entry whose tag type equals the tag's XML type is applied. If none
		// matches, no attribute checks run and only the wrap rule below applies.
		for (int ind = 0; ind < tagAttrs.length; ind++) {
			if (tagAttrs[ind].getTagType() == xmlTag.getXmlType()) {
				validateTag(xmlTag, tagAttrs[ind], strict);
				break;
			}
		}
		// Applies to every OutTag, whatever its description. A wrap attribute requires type to
		// equal BITMAP exactly, case included, so type='bitmap' still throws.
		if (xmlTag instanceof OutTag) {
			OutTag tag = (OutTag) xmlTag;
			if (tag.containsAttribute("wrap")){
				if (!tag.getAttribute("type").equals("BITMAP")){
					throw new TagException(TagException.WRONG_ATTRIBUTES, "Wrap can only be used with type='BITMAP'", xmlTag);
				}

			}
		}
	}

	/**
	 * Determine if a tag is valid and throw a TagException if not.
	 * @param ta is the valid items.
	 * @param xmlTag is the tag to verify.
	 * @param strict true = throw exception if attribute not recognized; false=allow unrecognized attributes.
	 * @throws TagException if bad item.
	 */
	static public void validateTag(BaseTag xmlTag, TagAttributes ta, boolean strict) throws TagException {
		// Attribute names map to values; the value checks further down cast those values to
		// String.
		Map attr = xmlTag.getAttributes();
		// if there is a bean than there is no datasource
		boolean hasBean = (attr.get("bean") != null);

		// make sure we only have one of the select attributes - or possibly none
		Iterator it;
		if (ta.getSelect() != null) {
			String errMsg = null;
			// errMsg holds the first select key found, and finding a second throws. Example: with
			// allowed {x, y} and both present, the text is 'Cannot have both x and y'.
			for (int selOn = 0; selOn < ta.getSelect().getAllowed().length; selOn++) {
				if (attr.get(ta.getSelect().getAllowed()[selOn]) != null) {
					if (errMsg != null) {
						throw new TagException(TagException.WRONG_ATTRIBUTES, "Cannot have both " + errMsg + " and " + ta
								.getSelect().getAllowed()[selOn], xmlTag);
					}
					errMsg = ta.getSelect().getAllowed()[selOn];
				}
			}
			// Throws when no select key is present or the tag's node is null or empty, but only if
			// the select item is required and no bean is set. A chart tag instead passes if the
			// key ChartTag.indexProperty builds for index 0 exists. A case tag passes if
			// defaultCase, trimmed and lower-cased, equals true, so ' TRUE ' passes.
			if (((errMsg == null) ||
					(xmlTag.getNode() == null) || (xmlTag.getNode().length() == 0)) && ta.getSelect().isRequired() && (! hasBean)) {
				if (xmlTag instanceof ChartTag) {
					if (!attr.containsKey(ChartTag.indexProperty("graph{0}-select", 0))) {
						throw new TagException(TagException.WRONG_ATTRIBUTES, "Must have a select attribute", xmlTag);
					}
				} else if (!(xmlTag instanceof CaseTag)) {
					throw new TagException(TagException.WRONG_ATTRIBUTES, "Must have a select attribute", xmlTag);
				} else {
					String val = (String)attr.get("defaultCase");
					if ((val == null) || (! val.toLowerCase().trim().equals("true"))) {
						throw new TagException(TagException.WRONG_ATTRIBUTES, "Must have a select attribute", xmlTag);
					}
				}
			}
		}

		// loop through all possible attributes and verify their value
		for (int itemOn = 0; itemOn < ta.getAttributes().length; itemOn++) {
			TagItem item = ta.getAttributes()[itemOn];
			// A key mapped to null counts as missing. Items with a non-zero templateType are never
			// treated as required here.
			if (item.isRequired() && (item.getTemplateType() == 0) && (attr.get(item.getName()) == null)) {
				throw new TagException(TagException.WRONG_ATTRIBUTES, "Missing attribute " + item.getName(), xmlTag);
			}
		}

		// Only in strict mode; a non-strict check accepts a datasource on any tag.
		if (strict && (attr.get("datasource") != null) && (! ta.isUseDatasource())){
			throw new TagException(TagException.WRONG_ATTRIBUTES, "Datasource is not a legal attribute for this tag", xmlTag);
		}

		// loop through all items and verify their value
		it = attr.entrySet().iterator();
		Map.Entry entry;
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			// bean and datasource were handled above and are never matched against items.
			if (entry.getKey().equals("bean") || (entry.getKey().equals("datasource"))) {
				continue;
			}
			// Select keys were checked above, so they skip both the per-item value checks and the
			// strict recognition test.
			if (ta.getSelect() != null) {
				boolean isSel = false;
				for (int selOn = 0; selOn < ta.getSelect().getAllowed().length; selOn++) {
					if (entry.getKey().equals(ta.getSelect().getAllowed()[selOn])) {
						isSel = true;
						break;
					}
				}
				if (isSel) {
					continue;
				}
			}

			boolean gotIt = false;
			boolean isEnum = false;
			// Scans the items by name and stops at an accepted match. A TYPE_ENUM mismatch on an
			// item with non-zero templateType resets gotIt and keeps scanning, so several items
			// sharing a name act as alternative value lists.
			for (int itemOn = 0; itemOn < ta.getAttributes().length; itemOn++) {
				TagItem item = ta.getAttributes()[itemOn];
				if (item.getName().equals(entry.getKey())) {
					gotIt = true;
					// check attribute details
					switch (item.getType()) {
						case TagItem.TYPE_INT:
							try {
								// Accepts only what Integer.parseInt accepts: '12' and '-3' pass,
								// while '1.5' or ' 12' throw.
								Integer.parseInt((String) entry.getValue());
							} catch (NumberFormatException ex) {
								throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute " + entry
										.getKey() + " requires an integer for it's value", xmlTag);
							}
							break;

						case TagItem.TYPE_VARIABLE:
							// StringUtils.isVariableName alone decides whether the value is valid.
							if (! StringUtils.isVariableName((String) entry.getValue())) {
								throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute "
										+ entry.getKey() + " name is limited to a-z, 0-9, & -_", xmlTag);
							}
							break;

						case TagItem.TYPE_ENUM:
							boolean gotEnum = false;
							for (int enumOn = 0; enumOn < item.getAllowed().length; enumOn++) {
								// Exact, case-sensitive comparison with each allowed value.
								if (item.getAllowed()[enumOn].equals(entry.getValue())) {
									gotEnum = true;
									break;
								}
							}
							if (! gotEnum) {
								if (item.getTemplateType() == 0) {
									throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute "
											+ entry.getKey() + " has an illegal value", xmlTag);
								} else {
									// Records the enum failure in isEnum for the check after the
									// loop, but keeps scanning.
									gotIt = false;
									isEnum = true;
								}
							}
							break;
					}
					// Reached only after a name match. It continues after a fall-through mismatch
					// and otherwise stops at the first accepted item.
					if (! gotIt) {
						continue;
					}
					break;
				}
			}

			// Example: two items named k with non-zero templateType, allowed {a} and {b}. Value b
			// fails the first item, passes the second and is accepted. Value c fails both, leaving
			// isEnum true and gotIt false, so this throws.
			if (isEnum && (! gotIt)){
				throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute " + entry.getKey() + " has an illegal value", xmlTag);
			}

			// if strict, then the attribute must be in the list
			if (!(xmlTag instanceof ChartTag && (((String) entry.getKey()).startsWith("graph")
					|| ((String) entry.getKey()).startsWith("format-"))
					|| (!strict || gotIt || hasBean))) {
				throw new TagException(TagException.WRONG_ATTRIBUTES, "The attribute " + entry.getKey() + " is not recognized", xmlTag);
			}
		}
	}

}
