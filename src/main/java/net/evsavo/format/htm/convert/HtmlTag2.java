package net.evsavo.format.htm.convert;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.format.TemplateParseException;

/**
 * Base for tags built from a single tag text, holding the name, the parsed attribute list and a
 * nesting level.
 */
abstract class HtmlTag2 extends HtmlElementBase {

    /**
     * Tags with no dedicated class; parse maps them, opening or closing, to generic start and end
     * tags under their lower-case name.
     */
    private static final List<String> SPECIAL_TAG_NAMES = new ArrayList<String>();

    static {
        SPECIAL_TAG_NAMES.add("applet");
        SPECIAL_TAG_NAMES.add("button");
        SPECIAL_TAG_NAMES.add("fieldset");
        SPECIAL_TAG_NAMES.add("form");
        SPECIAL_TAG_NAMES.add("frameset");
        SPECIAL_TAG_NAMES.add("head");
        SPECIAL_TAG_NAMES.add("iframe");
        SPECIAL_TAG_NAMES.add("label");
        SPECIAL_TAG_NAMES.add("legend");
        SPECIAL_TAG_NAMES.add("object");
        SPECIAL_TAG_NAMES.add("optgroup");
        SPECIAL_TAG_NAMES.add("option");
        SPECIAL_TAG_NAMES.add("select");
        SPECIAL_TAG_NAMES.add("script");
        SPECIAL_TAG_NAMES.add("style");
        SPECIAL_TAG_NAMES.add("textarea");
        SPECIAL_TAG_NAMES.add("var");
    }

    /**
     * Splits the text between the angle brackets into name and attributes and returns a two-slot
     * array. Slot 0 is the tag, or null if the name is not known. Slot 1 is only set for a
     * self-closed form such as "b/", where it holds the matching end tag.
     */
    public static HtmlTag2[] parse(final String tagText) throws TemplateParseException {
        String tagName = tagText;
        String tagAttrs = null;
        boolean isSelfContainedForm = false;
        // Only the first space splits name from attributes, so "td  x=1" gives a name "td" and
        // attributes " x=1".
        int spaceInd = tagText.indexOf(' ');
        if (spaceInd != -1) {
            tagName = tagText.substring(0, tagText.indexOf(' '));
            // A trailing single space leaves the attributes null, not empty.
            if (spaceInd + 1 < tagText.length()) {
                tagAttrs = tagText.substring(tagText.indexOf(' ') + 1);
                // The trailing slash is only taken from the attribute part. "br /" is self-closed
                // with no attributes; "br/" is handled by the branch below.
                if (tagText.endsWith("/")) {
                    isSelfContainedForm = true;
                    tagAttrs = tagAttrs.substring(0, tagAttrs.length() - 1);
                    // Attribute text shorter than three characters, or without '=', cannot hold
                    // name="..." and is dropped. For example "a=" is dropped but "a=1" is kept.
                    if (tagAttrs.length() < 3 || tagAttrs.indexOf('=') == -1) {
                        tagAttrs = null;
                    }
                } else {
                    if (tagAttrs.length() < 3 || tagAttrs.indexOf('=') == -1) {
                        tagAttrs = null;
                    }
                }
            }
        } else if (tagText.indexOf('/') > 0) {
            isSelfContainedForm = true;
            tagName = tagText.substring(0, tagText.indexOf('/'));
        }
        // Prefix checks come before the name lookup. The "!--" test must come before the plain "!"
        // test, or comments would be parsed as declarations.
        if (tagName.startsWith("?")) {
            return new HtmlTag2[]{new ProcessingInstructionTag(tagName), null};
        }
        if (tagName.startsWith("!--")) {
            return new HtmlTag2[]{new CommentTag(tagName), null};
        }
        if (tagName.startsWith("!")) {
            return new HtmlTag2[]{new DeclarationTag(tagName), null};
        }
        // Names match ignoring case, so "TD" and "td" give the same tag.
        if (tagName.equalsIgnoreCase("#root")) {
            return new HtmlTag2[]{new RootTag(), null};
        }
        if (tagName.equalsIgnoreCase("html")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new HtmlStartTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new HtmlEndTag();
            }
            return retVal;
        }
        // For a, abbr, acronym, address, tt, u and ul the start tag is the *WithAttrs class, and
        // the attribute-less class serves as the end tag. The closing branches below reuse that
        // pairing.
        if (tagName.equalsIgnoreCase("a")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new ATagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new ATag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("abbr")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new AbbrTagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new AbbrTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("acronym")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new AcronymTagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new AcronymTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("address")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new AddressTagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new AddressTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("big")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new BigTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new BigEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("body")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new BodyTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new BodyEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("b")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new BoldTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new BoldEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("caption")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new CaptionTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new CaptionEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("cite")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new CiteTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new CiteEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("code")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new CodeTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new CodeEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("div")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new DivTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new DivEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("dd")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new DdTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new DdEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("dfn")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new DfnTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new DfnEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("dt")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new DtTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new DtEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("em")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new EmTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new EmEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("font")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new FontTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new FontEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("h1")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new Heading1Format(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new Heading1EndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("h2")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new Heading2Format(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new Heading2EndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("h3")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new Heading3Format(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new Heading3EndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("h4")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new Heading4Format(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new Heading4EndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("h5")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new Heading5Format(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new Heading5EndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("h6")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new Heading6Format(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new Heading6EndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("i")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new ItalicTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new ItalicEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("kbd")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new KbdTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new KbdEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("li")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new LiTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new LiEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("ol")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new OlTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new OlEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("p")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new ParagraphTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new ParagraphEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("pre")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new PreTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new PreEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("q")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new QTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new QEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("samp")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new SampTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new SampEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("small")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new SmallTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new SmallEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("span")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new SpanTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new SpanEndTag();
            }
            return retVal;
        }
        // "s" is an alias of "strike" and shares its classes. The same holds for "/s".
        if (tagName.equalsIgnoreCase("strike") || tagName.equalsIgnoreCase("s")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new StrikeTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new StrikeEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("strong")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new StrongTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new StrongEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("sub")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new SubTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new SubEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("sup")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new SupTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new SupEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("td")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new TdTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new TdEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("th")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new ThTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new ThEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("tr")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new TrTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new TrEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("table")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new TableTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new TableEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("tt")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new TeletypeTagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new TeletypeTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("u")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new UnderlineTagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new UnderlineTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("ul")) {
            HtmlTag2[] retVal = new HtmlTag2[]{new UnorderedListTagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new UnorderedListTag();
            }
            return retVal;
        }
        // br and img never get a second slot, even when written self-closed.
        if (tagName.equalsIgnoreCase("br")) {
            return new HtmlTag2[]{new BrTag(tagAttrs), null};
        }
        if (tagName.equalsIgnoreCase("img")) {
            return new HtmlTag2[]{new ImgTag(tagAttrs), null};
        }
        // Closing tags are matched with the leading slash on the name. Their attributes are
        // ignored.
        if (tagName.equalsIgnoreCase("/html")) {
            return new HtmlTag2[]{new HtmlEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/a")) {
            return new HtmlTag2[]{new ATag(), null};
        }
        if (tagName.equalsIgnoreCase("/abbr")) {
            return new HtmlTag2[]{new AbbrTag(), null};
        }
        if (tagName.equalsIgnoreCase("/acronym")) {
            return new HtmlTag2[]{new AcronymTag(), null};
        }
        if (tagName.equalsIgnoreCase("/address")) {
            return new HtmlTag2[]{new AddressTag(), null};
        }
        if (tagName.equalsIgnoreCase("/big")) {
            return new HtmlTag2[]{new BigEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/body")) {
            return new HtmlTag2[]{new BodyEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/b")) {
            return new HtmlTag2[]{new BoldEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/caption")) {
            return new HtmlTag2[]{new CaptionEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/cite")) {
            return new HtmlTag2[]{new CiteEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/code")) {
            return new HtmlTag2[]{new CodeEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/div")) {
            return new HtmlTag2[]{new DivEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/dd")) {
            return new HtmlTag2[]{new DdEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/dfn")) {
            return new HtmlTag2[]{new DfnEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/dt")) {
            return new HtmlTag2[]{new DtEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/em")) {
            return new HtmlTag2[]{new EmEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/font")) {
            return new HtmlTag2[]{new FontEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/h1")) {
            return new HtmlTag2[]{new Heading1EndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/h2")) {
            return new HtmlTag2[]{new Heading2EndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/h3")) {
            return new HtmlTag2[]{new Heading3EndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/h4")) {
            return new HtmlTag2[]{new Heading4EndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/h5")) {
            return new HtmlTag2[]{new Heading5EndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/h6")) {
            return new HtmlTag2[]{new Heading6EndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/i")) {
            return new HtmlTag2[]{new ItalicEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/kbd")) {
            return new HtmlTag2[]{new KbdEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/li")) {
            return new HtmlTag2[]{new LiEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/ol")) {
            return new HtmlTag2[]{new OlEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/p")) {
            return new HtmlTag2[]{new ParagraphEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/pre")) {
            return new HtmlTag2[]{new PreEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/q")) {
            return new HtmlTag2[]{new QEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/samp")) {
            return new HtmlTag2[]{new SampEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/small")) {
            return new HtmlTag2[]{new SmallEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/span")) {
            return new HtmlTag2[]{new SpanEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/strike") || tagName.equalsIgnoreCase("/s")) {
            return new HtmlTag2[]{new StrikeEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/strong")) {
            return new HtmlTag2[]{new StrongEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/sub")) {
            return new HtmlTag2[]{new SubEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/sup")) {
            return new HtmlTag2[]{new SupEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/th")) {
            return new HtmlTag2[]{new ThEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/td")) {
            return new HtmlTag2[]{new TdEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/tr")) {
            return new HtmlTag2[]{new TrEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/table")) {
            return new HtmlTag2[]{new TableEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/tt")) {
            return new HtmlTag2[]{new TeletypeTag(), null};
        }
        if (tagName.equalsIgnoreCase("/u")) {
            return new HtmlTag2[]{new UnderlineTag(), null};
        }
        if (tagName.equalsIgnoreCase("/ul")) {
            return new HtmlTag2[]{new UnorderedListTag(), null};
        }

        // Trimmed because a self-closed name like "form /" can keep a trailing space after the
        // slash branch.
        if (isSpecialTag(tagName.trim())) {
            if (tagName.startsWith("/")) {
                return new HtmlTag2[]{new GenericEndTag(tagName.substring(1).trim().toLowerCase()), null};
            }
            else {
                return new HtmlTag2[]{new GenericStartTag(tagName.trim().toLowerCase()), null};
            }
        }

        // An unknown name returns both slots null rather than throwing, so callers must check slot
        // 0.
        return new HtmlTag2[]{null, null};
    }

    /**
     * Accepts the name with or without a leading slash, in any case.
     */
    private static boolean isSpecialTag(String tagName) {
        String useString = tagName.substring(0);
        if (tagName.startsWith("/")) {
            useString = tagName.substring(1);
        }
        useString = useString.toLowerCase();
        return SPECIAL_TAG_NAMES.contains(useString);
    }

    /**
     * Stored as passed by the subclass, not as written in the source text.
     */
    private final String tagName;

    private final AttributeList attributeList;

    private CssAttributeList attributes;

    private int level;

    /**
     * Gets the level.
     *
     * @return the level.
     */
    public int getLevel() {
        return level;
    }

    /**
     * Sets the level.
     *
     * @param level
     *            The new level value.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Gets the tagName
     *
     * @return the tagName.
     */
    public String getTagName() {
        return tagName;
    }

    /**
     * Get AttributeList
     *
     * @return the AttributeList.
     */
    public AttributeList getAttributeList() {
        return attributeList;
    }

    public boolean hasAttribute(String name) {
        if (attributeList == null) {
            return false;
        }
        return attributeList.findAttribute(name) != null;
    }

    public HtmlAttribute getAttribute(String name) {
        if (attributeList == null) {
            return null;
        }
        return attributeList.findAttribute(name);
    }
    /**
     * Get CssAttributeList
     *
     * @return the CssAttributeList.
     */
    public CssAttributeList getAttributes() {
        return attributes;
    }

    /**
     * Set CssAttributeList.
     * @param attributes
     *            The new CssAttributeList value.
     */
    public void setAttributes(CssAttributeList attributes) {
        if (attributes == null) {
            this.attributes = new CssAttributeList();
        } else {
            this.attributes = attributes;
        }
    }

    /**
     * The attribute list is built even from null attribute text. hasAttribute and getAttribute
     * still guard for a null list.
     */
    protected HtmlTag2(String tagName, String tagAttrs) {
        this.tagName = tagName;
        this.attributeList = new AttributeList(tagAttrs, this);
        if (attributes == null) {
            attributes = new CssAttributeList();
        }
    }
}
