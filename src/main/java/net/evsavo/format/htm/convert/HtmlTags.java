/*
 * Defines, as string constants, the lower-case tag names used by the conversion, along with four
 * category keys, and builds one shared set of tag names that close automatically. The constants
 * need no setup. The set is filled once, by the static initializer, when the class is first
 * initialized. From then on every caller reads the same ten entries, unless code adds more through
 * the public field.
 */
package net.evsavo.format.htm.convert;

import java.util.HashSet;

/**
 * Lower-case tag names and category keys, all in the same lower-case form.
 */
class HtmlTags {

    /**
     * The '#' keeps the root name from clashing with any real tag. TagElement.parse matches it,
     * ignoring case, to create the root tag.
     */
    public static final String ROOT = "#root";

    /**
     * GLOBAL, EVENT, BLOCK and TEXT are category keys, not tag names. Every constant from ANCHOR
     * onward is a tag name, and they are ordered alphabetically by value, not by constant name.
     */
    public static final String GLOBAL = "global";

    public static final String EVENT = "event";

    public static final String BLOCK = "block";

    public static final String TEXT = "text";

    /**
     * ANCHOR, BOLD, ITALIC and UNDERLINE are named for what their tags mean, but each holds a
     * one-letter tag ("a", "b", "i", "u"). A comparison must use the value, never the constant's
     * name.
     */
    public static final String ANCHOR = "a";

    public static final String ABBR = "abbr";

    public static final String ACRONYM = "acronym";

    public static final String ADDRESS = "address";

    public static final String APPLET = "applet";

    public static final String AREA = "area";

    public static final String BOLD = "b";

    public static final String BASE = "base";

    public static final String BASEFONT = "basefont";

    public static final String BDI = "bdi";

    public static final String BDO = "bdo";

    public static final String BIG = "big";

    public static final String BLOCKQUOTE = "blockquote";

    public static final String BODY = "body";

    public static final String BR = "br";

    public static final String BUTTON = "button";

    public static final String CAPTION = "caption";

    public static final String CENTER = "center";

    public static final String CITE = "cite";

    public static final String CODE = "code";

    public static final String COL = "col";

    public static final String COLGROUP = "colgroup";

    public static final String DATA = "data";

    public static final String DD = "dd";

    public static final String DEL = "del";

    public static final String DFN = "dfn";

    public static final String DIR = "dir";

    public static final String DIV = "div";

    public static final String DL = "dl";

    public static final String DT = "dt";

    public static final String EM = "em";

    public static final String FIELDSET = "fieldset";

    public static final String FONT = "font";

    public static final String FORM = "form";

    public static final String FRAME = "frame";

    public static final String FRAMESET = "frameset";

    /**
     * Each heading level has its own constant with no numeric form. Code that recognises any
     * heading must test all six values, as the auto-close set does.
     */
    public static final String H1 = "h1";

    public static final String H2 = "h2";

    public static final String H3 = "h3";

    public static final String H4 = "h4";

    public static final String H5 = "h5";

    public static final String H6 = "h6";

    /**
     * HEAD ("head") and HEADER ("header") are distinct entries, and one is a prefix of the other.
     * A prefix match instead of full equality would confuse them.
     */
    public static final String HEAD = "head";

    public static final String HEADER = "header";

    public static final String HR = "hr";

    public static final String HTML = "html";

    public static final String ITALIC = "i";

    public static final String IFRAME = "iframe";

    public static final String IMG = "img";

    public static final String INPUT = "input";

    public static final String INS = "ins";

    public static final String ISINDEX = "isindex";

    public static final String KBD = "kbd";

    public static final String LABEL = "label";

    public static final String LEGEND = "legend";

    public static final String LI = "li";

    public static final String LINK = "link";

    public static final String MAP = "map";

    public static final String MENU = "menu";

    public static final String META = "meta";

    public static final String NOFRAMES = "noframes";

    public static final String NOSCRIPT = "noscript";

    public static final String OBJECT = "object";

    public static final String OL = "ol";

    public static final String OPTGROUP = "optgroup";

    public static final String OPTION = "option";

    public static final String P = "p";

    public static final String PARAM = "param";

    public static final String PRE = "pre";

    public static final String Q = "q";

    public static final String S = "s";

    public static final String SAMP = "samp";

    public static final String SCRIPT = "script";

    public static final String SECTION = "section";

    public static final String SELECT = "select";

    public static final String SMALL = "small";

    public static final String SPAN = "span";

    public static final String STRIKE = "strike";

    public static final String STRONG = "strong";

    public static final String STYLE = "style";

    public static final String SUB = "sub";

    public static final String SUP = "sup";

    public static final String TABLE = "table";

    public static final String TBODY = "tbody";

    public static final String TD = "td";

    public static final String TEXTAREA = "textarea";

    public static final String TFOOT = "tfoot";

    public static final String TH = "th";

    public static final String THEAD = "thead";

    public static final String TITLE = "title";

    public static final String TR = "tr";

    public static final String TT = "tt";

    public static final String UNDERLINE = "u";

    public static final String UL = "ul";

    public static final String VAR = "var";

    /**
     * Tags whose open element is closed when a like tag starts. Entries are lower case, so look up
     * names already in lower case. The set is public and mutable.
     */
    public static HashSet<String> AUTO_CLOSE_TAGS = new HashSet<String>();

    static {
        // This block can fill the set only because the field initializer above it runs first. Java
        // runs static initializers in textual order, so moving this block above the declaration
        // would throw a NullPointerException when the class initializes.
        AUTO_CLOSE_TAGS.add(H1);
        AUTO_CLOSE_TAGS.add(H2);
        AUTO_CLOSE_TAGS.add(H3);
        AUTO_CLOSE_TAGS.add(H4);
        AUTO_CLOSE_TAGS.add(H5);
        AUTO_CLOSE_TAGS.add(H6);
        // The set holds ten names: the six headings plus li, p, td and th. A HashSet ignores a
        // repeated add, so listing a name twice would change nothing.
        AUTO_CLOSE_TAGS.add(LI);
        AUTO_CLOSE_TAGS.add(P);
        AUTO_CLOSE_TAGS.add(TD);
        // Both table-cell tags are listed, so each one can end its own open element. Entries added
        // later at runtime stay for every later lookup, because the field is static.
        AUTO_CLOSE_TAGS.add(TH);
    }
}
