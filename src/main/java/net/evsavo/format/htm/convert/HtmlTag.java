package net.evsavo.format.htm.convert;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a single HTML tag.
 *
 */
public class HtmlTag {
    /**
     * The name of the HTML tag represented by this object.
     */
    private String name;
    private List<HtmlTagAttribute> attributes;
    /**
     * The HTML tag, if any, containing this HTML tag.
     */
    private HtmlTag parent;
    private List<HtmlTag> children;
    /**
     * For text tags, the actual human readable text.
     */
    private String text;
    /**
     * The position of the tag in its hierarchy.
     */
    private int level;
    /**
     * True if it's a closing tag.
     */
    private boolean closing;
    /**
     * Keeps the reference of the preceding sibling.
     */
    private HtmlTag previousSibling;

    /**
     * Initializes a new instance of the HtmlTag class.
     * param name The name of the tag.
     */
    public HtmlTag(String name) {
        setName(name);
        parent = null;
        attributes = new ArrayList<HtmlTagAttribute>();
        children = new ArrayList<HtmlTag>();
        // The level starts unset at -1.
        level = -1;
        closing = false;
        this.previousSibling = null;
    }

    /**
     * Creates a new HtmlTag copied from the source. A closing copy gets empty attribute
     * and child lists.
     */
    public HtmlTag(HtmlTag src, boolean closing) {
        // The copy shares parent and previous sibling with the source but is not added to the
        // parent's child list. Text is not copied, so it stays null.
        name = src.name;
        parent = src.parent;
        level = src.level;
        previousSibling = src.previousSibling;
        this.closing = closing;

        if (closing) {
            attributes = new ArrayList<HtmlTagAttribute>();
            children = new ArrayList<HtmlTag>();
        } else {
            // New lists holding the same attribute and child objects. Adding to or removing from
            // the copy's lists leaves the source's lists unchanged, but changing an element shows
            // in both.
            attributes = new ArrayList<HtmlTagAttribute>(src.attributes);
            children = new ArrayList<HtmlTag>(src.children);
        }
    }

    /**
     * Registers this tag as the last child of parent. Level and previous sibling are left unset.
     */
    public HtmlTag(String name, HtmlTag parent) {
        this(name);
        this.parent = parent;

        if (this.parent != null) {
            this.parent.addChild(this);
        }
    }

    /**
     * closing is set after the parent call, so the tag is already in the parent's child list
     * whether it is closing or not.
     */
    public HtmlTag(String name, HtmlTag parent, boolean closing) {
        this(name, parent);
        this.closing = closing;
    }

    /**
     * Adds an attribute to the list of attributes used by the HTML tag represented by this object.
     */
    public void addAttribute(HtmlTagAttribute attribute) {
        attributes.add(attribute);
    }

    public void addNamedAttribute(String name, String value, boolean css) {
        attributes.add(new HtmlTagAttribute(name, value, css));
    }

    /**
     * The name of the HTML tag, for example "tr".
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the HTML tag. Spaces are removed from it.
     *
     * @param name The name of the HTML tag represented by this object.
     */
    public void setName(String name) {
        // Only the plain space character is removed, so "t d" becomes "td" while tabs stay. A null
        // name throws NullPointerException.
        this.name = name.replaceAll(" ", "");
    }

    /**
     * True if it's a closing tag.
     */
    public boolean isClosing() {
        return closing;
    }

    /**
     * The list of attributes used by the HTML tag represented by this object.
     */
    public List<HtmlTagAttribute> getAttributes() {
        return attributes;
    }

    /**
     * Searches attribute list for the attribute of the same name.
     *
     * Returns the attribute or NULL if not found. Does not include parent scopes.
     * param attr not NULL attribute name.
     * return found attribute or NULL.
     */
    private HtmlTagAttribute findOwnAttribute(String attr) {
        // Names compare exactly and case-sensitively. When names repeat, the first in the list
        // wins.
        for (HtmlTagAttribute attribute : attributes) {
            if (attribute.getName().equals(attr)) {
                return attribute;
            }
        }
        return null;
    }


    /**
     * Searches attribute list for the attribute of the same name.
     * Returns the attribute or NULL if not found.
     *
     * param attr not NULL attribute name.
     * param searchParents "TRUE" if the parent tags should be included in the search.
     * return found attribute or NULL.
     */
    public HtmlTagAttribute findAttribute(String attr, boolean searchParents) {
        HtmlTagAttribute tagAttr = findOwnAttribute(attr);
        if (tagAttr != null) {
            return tagAttr;
        }

        if (searchParents) {
            // Ancestors are searched nearest first, and CSS and non-CSS attributes count alike.
            for (HtmlTag parent = this.getParent(); parent != null; parent = parent.getParent()) {
                tagAttr = parent.findOwnAttribute(attr);
                if (tagAttr != null) {
                    return tagAttr;
                }
            }
        }

        return null;
    }

    /**
     * Returns a list of attributes that's part of the tag, and whose names contain the "attr"
     * parameter. This does not look up parent tags, only the list of attributes that's part of this
     * tag.
     * param attr The part of the attribute name to match.
     * return List of attributes of this tag whose names contain the specified text.*/
    public List<HtmlTagAttribute> findAttributesContaining(String attr) {
        List<HtmlTagAttribute> rets = new ArrayList<HtmlTagAttribute>();
        for (HtmlTagAttribute attribute : attributes) {
            // Substring match, so "padding" finds both "padding-left" and "padding-top". An empty
            // string matches every attribute.
            if (attribute.getName().contains(attr)) rets.add(attribute);
        }
        return rets;
    }

    /**
     * Returns the effective CSS attribute of the specified name, if any, from this tag
     * and, if requested, its parent tags.
     * param attr The name of the attribute to locate.
     * param searchParents True if parent HTML elements should be included in the search, and false if not.
     * return Effective attribute, if found, and null if not found.*/
    public HtmlTagAttribute findEffectiveAttribute(String attr, boolean searchParents) {
        // Only CSS attributes are considered, because the search goes through
        // getEffectiveAttributes.
        for (HtmlTagAttribute attribute : getEffectiveAttributes(searchParents)) {
            if (attribute.getName().equals(attr)) return attribute;
        }
        return null;
    }

    /**
     * Builds the CSS attributes that apply to this tag. Own CSS attributes come first, then those
     * of ancestors from nearest to farthest, and for each name only the first one met is kept.
     * Non-CSS attributes are never returned.
     */
    public List<HtmlTagAttribute> getEffectiveAttributes(boolean searchParents) {
        List<HtmlTagAttribute> retList = new ArrayList<HtmlTagAttribute>();

        // Populate the initial list with this tag's own CSS attributes first.
        for (HtmlTagAttribute attr : attributes) {
            if (attr.isCss() && !containsAttribute(retList, attr)) {
                retList.add(attr);
            }
        }

        if (searchParents) {
            // Add CSS attributes from this tag's parents whose names are not yet present.
            for (HtmlTag parentTag = parent; parentTag != null; parentTag = parentTag.getParent()) {
                for (HtmlTagAttribute attr : parentTag.getAttributes()) {
                    // hasSameNameAttribute looks at all own attributes, CSS or not, so an own
                    // non-CSS "width" keeps a parent's CSS "width" out of the result.
                    if (attr.isCss() && !containsAttribute(retList, attr) && !hasSameNameAttribute(attributes, attr)) {
                        retList.add(attr);
                    }
                }
            }
        }

        return retList;
    }

    /**
     * Exact, case-sensitive compare against these six lower-case names, so "TD" is not a table
     * tag.
     */
    public boolean isTableTag() {

        return getName().equals("td")
                || getName().equals("th")
                || getName().equals("tr")
                || getName().equals("table")
                || getName().equals("tbody")
                || getName().equals("thead");
    }


    /**
     * Returns true if the specified list of tag attributes already contains an attribute of the
     * same name.
     * param list The attribute list to check.
     * param tagAttr The attribute to check in the list.
     * return True if the list already contains the attribute, and false if not.*/
    private boolean containsAttribute(List<HtmlTagAttribute> list, HtmlTagAttribute tagAttr) {
        for (HtmlTagAttribute attr : list) {
            if (tagAttr.getName().equals(attr.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the specified tag attribute list contains an attribute whose name is
     * the same as the specified tag attribute.
     * param tagAttrs The tag attribute list.
     * param parentAttr The attribute from a parent tag.
     * @return "true" if the list of attributes has an attribute with the same name, "false"
     * otherwise.*/
    private boolean hasSameNameAttribute(List<HtmlTagAttribute> tagAttrs, HtmlTagAttribute parentAttr) {
        for (HtmlTagAttribute attr : tagAttrs) {
            if (attr.getName().equals(parentAttr.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the specified attribute exists on this tag.
     * param attr Name of the attribute to look for.
     * @return "true" if the attribute exists. "false" otherwise.
     */
    public boolean hasAttribute(String attr) {
        for (HtmlTagAttribute attribute : attributes) {
            if (attribute.getName().equals(attr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the specified attribute exists on this tag, or parent tags.
     * param attr Name of the attribute to look for.
     * param searchParents True to search parent of HTML elements.
     * @return "true" if the attribute exists. "false" otherwise.
     */
    public boolean hasAttributeInScope(String attr, boolean searchParents) {
        for (HtmlTagAttribute attribute : attributes) {
            if (attribute.getName().equals(attr)) {
                return true;
            }
        }

        if (searchParents) {
            for (HtmlTag parent = getParent(); parent != null; parent = parent.getParent()) {
                boolean found = parent.hasAttribute(attr);
                if (found) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true if an attribute name of this tag contains the root followed by "-" and
     * the side. This checks for example padding-left or padding-right.
     * param attr The root of the attribute name.
     * param side The "right" or "left" string value to use for one-sided attributes.
     * @return "true" if the tag has the one-sided attribute. "false" otherwise.
     */
    public boolean hasSidedAttribute(String attr, String side) {
        for (HtmlTagAttribute attribute : attributes) {
            // A substring test: attr "border" with side "left" matches "border-left",
            // "border-left-width" and "border-left-color".
            if (attribute.getName().contains(attr + "-" + side)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if this tag has the attribute named root, side and specifier joined
     * by "-". This checks for example border-right-style or border-right-color.
     * param attr The root of the attribute name.
     * param side The "right" or "left" string value to use for one-sided attributes.
     * param specifier The last part of the attribute name.
     * @return "true" if the tag has the one-sided attribute. "false" otherwise.
     */
    public boolean hasSpecifiedSidedAttribute(String attr, String side, String specifier) {
        for (HtmlTagAttribute attribute : attributes) {
            // Exact compare, unlike hasSidedAttribute: for "border", "right" and "style" only
            // "border-right-style" matches.
            if (attribute.getName().equals(attr + "-" + side + "-" + specifier)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the value of the 'attributes' field.
     * param attributes The new value of the field.
     */
    public void setAttributes(List<HtmlTagAttribute> attributes) {
        // The list is kept as given, not copied, so later changes by the caller show in this tag.
        this.attributes = attributes;
    }

    /**
     * The HTML tag, if any, containing this HTML tag.
     */
    public HtmlTag getParent() {
        return parent;
    }

    /**
     * The HTML tag, if any, containing this HTML tag.
     */
    public void setParent(HtmlTag parent) {
        // Only this field changes. Neither the old nor the new parent's child list is updated.
        this.parent = parent;
    }

    /**
     * The list of tags contained within this HTML tag, if any. A closing tag doesn't have any
     * children, so the list is empty.
     */
    public List<HtmlTag> getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    public void setChildren(List<HtmlTag> children) {
        this.children = children;
    }

    public void addChild (HtmlTag tag) {
        // Does not set the child's parent or previous sibling, and the same tag can be added
        // twice.
        children.add(tag);
    }

    /**
     * For text tags, the actual human readable text.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * For text tags, the actual human readable text.
     */
    public String getText() {
        return text;
    }

    /**
     * The position of the tag in its hierarchy.
     */
    public int getLevel() {
        return level;
    }

    /**
     * The position of the tag in its hierarchy.
     */
    public void setLevel(int level) {
        // A value of -1 means the level has not been set.
        this.level = level;
    }

    /**
     * Keeps the reference of the preceding sibling.
     */
    public HtmlTag getPreviousSibling() {
        return previousSibling;
    }

    /**
     * Keeps the reference of the preceding sibling.
     */
    public void setPreviousSibling (HtmlTag prev) {
        previousSibling = prev;
    }

    /**
     * Returns this tag or the nearest parent tag whose name is in tagTypes and that has the
     * attribute attr. If none is found, null is returned.
     */
    public HtmlTag findAncestor(ArrayList<String> tagTypes, String attr) {
        // This tag itself is checked first, so the result can be this. Names in tagTypes must
        // match the stored name case-sensitively. The recursion is as deep as the ancestry.
        if(tagTypes.contains(getName()) && hasAttribute(attr)) {
            return this;
        }

        HtmlTag pTag = getParent();
        if(pTag == null) {
            return null;
        }

        return getParent().findAncestor(tagTypes, attr);
    }

    @Override
    public String toString() {
        String tag = "<" + name;
        for (HtmlTagAttribute attribute : attributes) {
            // Only non-CSS attributes are printed, each after two spaces and unquoted. A td with
            // width 10 and text "x" gives "<td  width=10>x".
            if (!attribute.isCss()) tag += "  " + attribute.getName() + "=" + attribute.getValue();
        }
        tag += ">" ;
        if(text != null) {
            tag += text;
        }
        return tag;
    }
}
