/*
 * Turns the text of an HTML tag, name first, into tag objects, and is the base those objects
 * share, holding the tag name, parsed attributes, a CSS attribute list and a level. parse splits
 * the text at its first space into a name and attribute text and detects a trailing slash. It then
 * matches the name, ignoring case, against a fixed chain of start and end names that mostly map
 * one-to-one onto tag classes. Names in the special list become generic start or end tags, and any
 * other name yields no tag. Subclasses hand their name and attribute text to the protected
 * constructor, which builds the attribute list with the new tag as owner.
 */
package net.evsavo.format.htm.convert;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.format.TemplateParseException;

abstract class TagElement extends HtmlElementBase {

    /**
     * Lower-case names that parse turns into generic start or end tags when no dedicated branch
     * matched them. isSpecialTag lowercases its input before looking here, so any new entry must
     * be added in lower case or it will never match.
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
     * Always returns a two-element array. The first slot holds the start, end or standalone tag.
     * The second holds a matching end tag only when a paired start tag was written self-closed.
     * For example, "b/" yields a BoldTag then a BoldEndTag, "br/" yields a BrTag and null, and
     * "blink" yields two nulls. A null tagText throws a NullPointerException at the first indexOf.
     */
    public static TagElement[] parse(final String tagText) throws TemplateParseException {
        // Defaults to the whole text, so a bare name such as "b" or "/b" passes through without
        // any splitting.
        String tagName = tagText;
        // Stays null unless the text after the first space is at least three characters long and
        // contains an '='. So "a=b" is kept, while "a=" or a lone "checked" leaves no attribute
        // text at all.
        String tagAttrs = null;
        boolean isSelfContainedForm = false;
        // Only a plain space separates the name from its attributes. A tab or line break right
        // after the name stays inside tagName, which only the trim in the special-tag check later
        // removes.
        int spaceInd = tagText.indexOf(' ');
        if (spaceInd != -1) {
            tagName = tagText.substring(0, tagText.indexOf(' '));
            // A name followed by just one space, as in "p ", fails this test: tagAttrs stays null
            // and the tag is not treated as self-closed.
            if (spaceInd + 1 < tagText.length()) {
                tagAttrs = tagText.substring(tagText.indexOf(' ') + 1);
                // A trailing slash marks the tag as self-closed and is cut from the attribute
                // text. For example, "img src=a.png /" leaves "src=a.png ", while "br /" leaves an
                // empty string that the length check turns into null.
                if (tagText.endsWith("/")) {
                    isSelfContainedForm = true;
                    tagAttrs = tagAttrs.substring(0, tagAttrs.length() - 1);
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
        // Processing instructions, comments and declarations are recognised by prefix alone and
        // always returned without a second tag. Only tagName is passed on, never the attribute
        // text, so "!-- note --" reaches CommentTag as just "!--".
        if (tagName.startsWith("?")) {
            return new TagElement[]{new ProcessingInstructionTag(tagName), null};
        }
        // Must be tested before the plain "!" prefix below, since every comment also starts with
        // "!" and would otherwise become a DeclarationTag.
        if (tagName.startsWith("!--")) {
            return new TagElement[]{new CommentTag(tagName), null};
        }
        if (tagName.startsWith("!")) {
            return new TagElement[]{new DeclarationTag(tagName), null};
        }
        // Matched ignoring case, like every name below, so "#ROOT" also yields a RootTag. It takes
        // no attributes and never gets a paired end tag.
        if (tagName.equalsIgnoreCase("#root")) {
            return new TagElement[]{new RootTag(), null};
        }
        // Paired elements all follow one pattern. The start class receives the raw attribute text.
        // When the tag was self-closed, the second slot holds the same class that the matching
        // "/name" branch further down returns, so "html/" gives the same pair as "html" followed
        // by "/html".
        if (tagName.equalsIgnoreCase("html")) {
            TagElement[] retVal = new TagElement[]{new HtmlStartTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new HtmlEndTag();
            }
            return retVal;
        }
        // For a, abbr, acronym and address, the start tag is the WithAttrs class and the plain
        // class serves as the end tag. This matches what the "/a", "/abbr", "/acronym" and
        // "/address" branches return.
        if (tagName.equalsIgnoreCase("a")) {
            TagElement[] retVal = new TagElement[]{new ATagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new ATag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("abbr")) {
            TagElement[] retVal = new TagElement[]{new AbbrTagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new AbbrTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("acronym")) {
            TagElement[] retVal = new TagElement[]{new AcronymTagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new AcronymTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("address")) {
            TagElement[] retVal = new TagElement[]{new AddressTagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new AddressTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("big")) {
            TagElement[] retVal = new TagElement[]{new BigTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new BigEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("body")) {
            TagElement[] retVal = new TagElement[]{new BodyTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new BodyEndTag();
            }
            return retVal;
        }
        // Each branch compares the whole name, so the order among these branches has no effect:
        // "b" never catches "big" or "body", and the reverse holds too. Only the prefix tests
        // above depend on their order.
        if (tagName.equalsIgnoreCase("b")) {
            TagElement[] retVal = new TagElement[]{new BoldTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new BoldEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("caption")) {
            TagElement[] retVal = new TagElement[]{new CaptionTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new CaptionEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("cite")) {
            TagElement[] retVal = new TagElement[]{new CiteTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new CiteEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("code")) {
            TagElement[] retVal = new TagElement[]{new CodeTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new CodeEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("div")) {
            TagElement[] retVal = new TagElement[]{new DivTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new DivEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("dd")) {
            TagElement[] retVal = new TagElement[]{new DdTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new DdEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("dfn")) {
            TagElement[] retVal = new TagElement[]{new DfnTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new DfnEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("dt")) {
            TagElement[] retVal = new TagElement[]{new DtTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new DtEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("em")) {
            TagElement[] retVal = new TagElement[]{new EmTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new EmEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("font")) {
            TagElement[] retVal = new TagElement[]{new FontTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new FontEndTag();
            }
            return retVal;
        }
        // Heading names h1 to h6 map onto HeadingNFormat start objects with HeadingNEndTag ends.
        // For example, "h2/" yields a Heading2Format with null attributes and a Heading2EndTag.
        if (tagName.equalsIgnoreCase("h1")) {
            TagElement[] retVal = new TagElement[]{new Heading1Format(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new Heading1EndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("h2")) {
            TagElement[] retVal = new TagElement[]{new Heading2Format(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new Heading2EndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("h3")) {
            TagElement[] retVal = new TagElement[]{new Heading3Format(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new Heading3EndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("h4")) {
            TagElement[] retVal = new TagElement[]{new Heading4Format(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new Heading4EndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("h5")) {
            TagElement[] retVal = new TagElement[]{new Heading5Format(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new Heading5EndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("h6")) {
            TagElement[] retVal = new TagElement[]{new Heading6Format(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new Heading6EndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("i")) {
            TagElement[] retVal = new TagElement[]{new ItalicTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new ItalicEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("kbd")) {
            TagElement[] retVal = new TagElement[]{new KbdTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new KbdEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("li")) {
            TagElement[] retVal = new TagElement[]{new LiTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new LiEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("ol")) {
            TagElement[] retVal = new TagElement[]{new OlTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new OlEndTag();
            }
            return retVal;
        }
        // A self-closed "p/" has no space, so ParagraphTag receives null attribute text, followed
        // by a ParagraphEndTag in the second slot.
        if (tagName.equalsIgnoreCase("p")) {
            TagElement[] retVal = new TagElement[]{new ParagraphTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new ParagraphEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("pre")) {
            TagElement[] retVal = new TagElement[]{new PreTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new PreEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("q")) {
            TagElement[] retVal = new TagElement[]{new QTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new QEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("samp")) {
            TagElement[] retVal = new TagElement[]{new SampTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new SampEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("small")) {
            TagElement[] retVal = new TagElement[]{new SmallTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new SmallEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("span")) {
            TagElement[] retVal = new TagElement[]{new SpanTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new SpanEndTag();
            }
            return retVal;
        }
        // Both "strike" and "s" produce the same StrikeTag and StrikeEndTag pair. The end branches
        // likewise accept "/strike" and "/s" alike.
        if (tagName.equalsIgnoreCase("strike") || tagName.equalsIgnoreCase("s")) {
            TagElement[] retVal = new TagElement[]{new StrikeTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new StrikeEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("strong")) {
            TagElement[] retVal = new TagElement[]{new StrongTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new StrongEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("sub")) {
            TagElement[] retVal = new TagElement[]{new SubTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new SubEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("sup")) {
            TagElement[] retVal = new TagElement[]{new SupTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new SupEndTag();
            }
            return retVal;
        }
        // Table cells, rows, headers and tables get the same self-closing handling. For example,
        // "td/" yields a TdTag followed at once by a TdEndTag.
        if (tagName.equalsIgnoreCase("td")) {
            TagElement[] retVal = new TagElement[]{new TdTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new TdEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("th")) {
            TagElement[] retVal = new TagElement[]{new ThTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new ThEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("tr")) {
            TagElement[] retVal = new TagElement[]{new TrTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new TrEndTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("table")) {
            TagElement[] retVal = new TagElement[]{new TableTag(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new TableEndTag();
            }
            return retVal;
        }
        // Like a, abbr, acronym and address above: tt, u and ul use a WithAttrs start class and
        // reuse the plain class as their end tag.
        if (tagName.equalsIgnoreCase("tt")) {
            TagElement[] retVal = new TagElement[]{new TeletypeTagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new TeletypeTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("u")) {
            TagElement[] retVal = new TagElement[]{new UnderlineTagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new UnderlineTag();
            }
            return retVal;
        }
        if (tagName.equalsIgnoreCase("ul")) {
            TagElement[] retVal = new TagElement[]{new UnorderedListTagWithAttrs(tagAttrs), null};
            if (isSelfContainedForm) {
                retVal[1] = new UnorderedListTag();
            }
            return retVal;
        }
        // br and img never get a second tag, even when written self-closed as "br/" or "img
        // src=a.png /". Their attribute text is still passed on.
        if (tagName.equalsIgnoreCase("br")) {
            return new TagElement[]{new BrTag(tagAttrs), null};
        }
        if (tagName.equalsIgnoreCase("img")) {
            return new TagElement[]{new ImgTag(tagAttrs), null};
        }
        // End-tag names carry their leading slash, which stays attached only when no space comes
        // before it, as in "/div". Attribute text after a space on an end tag, as in "/div x=y",
        // is parsed into tagAttrs but never used.
        if (tagName.equalsIgnoreCase("/html")) {
            return new TagElement[]{new HtmlEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/a")) {
            return new TagElement[]{new ATag(), null};
        }
        if (tagName.equalsIgnoreCase("/abbr")) {
            return new TagElement[]{new AbbrTag(), null};
        }
        if (tagName.equalsIgnoreCase("/acronym")) {
            return new TagElement[]{new AcronymTag(), null};
        }
        if (tagName.equalsIgnoreCase("/address")) {
            return new TagElement[]{new AddressTag(), null};
        }
        if (tagName.equalsIgnoreCase("/big")) {
            return new TagElement[]{new BigEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/body")) {
            return new TagElement[]{new BodyEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/b")) {
            return new TagElement[]{new BoldEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/caption")) {
            return new TagElement[]{new CaptionEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/cite")) {
            return new TagElement[]{new CiteEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/code")) {
            return new TagElement[]{new CodeEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/div")) {
            return new TagElement[]{new DivEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/dd")) {
            return new TagElement[]{new DdEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/dfn")) {
            return new TagElement[]{new DfnEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/dt")) {
            return new TagElement[]{new DtEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/em")) {
            return new TagElement[]{new EmEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/font")) {
            return new TagElement[]{new FontEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/h1")) {
            return new TagElement[]{new Heading1EndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/h2")) {
            return new TagElement[]{new Heading2EndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/h3")) {
            return new TagElement[]{new Heading3EndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/h4")) {
            return new TagElement[]{new Heading4EndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/h5")) {
            return new TagElement[]{new Heading5EndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/h6")) {
            return new TagElement[]{new Heading6EndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/i")) {
            return new TagElement[]{new ItalicEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/kbd")) {
            return new TagElement[]{new KbdEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/li")) {
            return new TagElement[]{new LiEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/ol")) {
            return new TagElement[]{new OlEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/p")) {
            return new TagElement[]{new ParagraphEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/pre")) {
            return new TagElement[]{new PreEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/q")) {
            return new TagElement[]{new QEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/samp")) {
            return new TagElement[]{new SampEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/small")) {
            return new TagElement[]{new SmallEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/span")) {
            return new TagElement[]{new SpanEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/strike") || tagName.equalsIgnoreCase("/s")) {
            return new TagElement[]{new StrikeEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/strong")) {
            return new TagElement[]{new StrongEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/sub")) {
            return new TagElement[]{new SubEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/sup")) {
            return new TagElement[]{new SupEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/th")) {
            return new TagElement[]{new ThEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/td")) {
            return new TagElement[]{new TdEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/tr")) {
            return new TagElement[]{new TrEndTag(), null};
        }
        if (tagName.equalsIgnoreCase("/table")) {
            return new TagElement[]{new TableEndTag(), null};
        }
        // Closing tt, u and ul return the plain classes that the self-closed start branches above
        // also use as their ends.
        if (tagName.equalsIgnoreCase("/tt")) {
            return new TagElement[]{new TeletypeTag(), null};
        }
        if (tagName.equalsIgnoreCase("/u")) {
            return new TagElement[]{new UnderlineTag(), null};
        }
        if (tagName.equalsIgnoreCase("/ul")) {
            return new TagElement[]{new UnorderedListTag(), null};
        }

        // Fallback for names in SPECIAL_TAG_NAMES. trim removes tabs or line breaks left by the
        // space-only split, and the name is lower-cased, so "SCRIPT" gives
        // GenericStartTag("script") and "/Script" gives GenericEndTag("script"). Attribute text
        // and any self-closing slash are not used here.
        if (isSpecialTag(tagName.trim())) {
            if (tagName.startsWith("/")) {
                return new TagElement[]{new GenericEndTag(tagName.substring(1).trim().toLowerCase()), null};
            }
            else {
                return new TagElement[]{new GenericStartTag(tagName.trim().toLowerCase()), null};
            }
        }

        // Unknown names return two nulls instead of throwing, so callers must check the first
        // slot. For example, "hr" and "blink" both end up here.
        return new TagElement[]{null, null};
    }

    /**
     * Accepts a name with or without one leading slash and compares it lower-cased. So "/FORM" and
     * "form" both count as special, while "formx" does not, because contains needs an exact match.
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
     * Stored exactly as given. SampTag passes the fixed name "samp", while declaration and
     * processing-instruction tags keep the raw text before the first space, such as "!DOCTYPE".
     */
    private final String tagName;

    /**
     * Built once in the constructor from the attribute text, with this tag as its owner. The
     * reference is final and never changes afterwards.
     */
    private final AttributeList attributeList;

    /**
     * Never null. The constructor starts it as an empty CssAttributeList, and setAttributes
     * replaces a null argument with a new empty list.
     */
    private CssAttributeList attributes;

    /**
     * Plain int that stays 0 until setLevel is called. Nothing in this class reads it.
     */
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

    /**
     * Returns false instead of failing when there is no attribute list. Otherwise it is true
     * exactly when findAttribute returns a match for the name.
     */
    public boolean hasAttribute(String name) {
        if (attributeList == null) {
            return false;
        }
        return attributeList.findAttribute(name) != null;
    }

    /**
     * Same lookup as hasAttribute, but it returns the match itself, or null when there is no list
     * or no attribute with that name.
     */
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
        // Passing null discards any earlier CSS attributes by installing a fresh empty list, so
        // getAttributes still needs no null check afterwards.
        if (attributes == null) {
            this.attributes = new CssAttributeList();
        } else {
            this.attributes = attributes;
        }
    }

    /**
     * Every subclass calls this through super. tagAttrs may be null, as DeclarationTag and
     * ProcessingInstructionTag pass, and the attribute list is still created from it. The CSS
     * attribute list starts empty here, so it is usable before setAttributes is ever called.
     */
    protected TagElement(String tagName, String tagAttrs) {
        this.tagName = tagName;
        this.attributeList = new AttributeList(tagAttrs, this);
        if (attributes == null) {
            attributes = new CssAttributeList();
        }
    }
}
