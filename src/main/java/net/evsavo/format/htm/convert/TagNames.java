/*
 * Holds lowercase HTML tag name constants and builds three lists from them once, when the class is
 * loaded. The static block first fills allTagNames in a fixed order of 91 names. It then builds
 * inlineTagNames by mixing single names with contiguous runs that range() copies out of
 * allTagNames by position. blockTagNames is built only from named constants. range() reads
 * allTagNames, so any list built from positions must be built after allTagNames is filled.
 */
package net.evsavo.format.htm.convert;

import java.util.ArrayList;
import java.util.List;

/**
 * Constants for HTML tag names.
 */
abstract class TagNames {
    /**
     * rootTag is not added to allTagNames, so range() and the lists built from it never include
     * it.
     */
    public static final String rootTag = "#root";
    /**
     * Every tag constant is a lowercase string. anchorTag is the first name added below, so it
     * sits at index 0 and starts the range(0, 3) run.
     */
    public static final String anchorTag = "a";
    public static final String abbrTag = "abbr";
    public static final String acronymTag = "acronym";
    public static final String addressTag = "address";
    public static final String appletTag = "applet";
    public static final String areaTag = "area";
    /**
     * boldTag holds "b" and sits at index 6. It lies outside the ranges used below, so it has to
     * be added to inlineTagNames on its own.
     */
    public static final String boldTag = "b";
    public static final String baseTag = "base";
    public static final String basefontTag = "basefont";
    public static final String bdoTag = "bdo";
    public static final String bigTag = "big";
    public static final String blockquoteTag = "blockquote";
    public static final String bodyTag = "body";
    public static final String brTag = "br";
    public static final String buttonTag = "button";
    public static final String captionTag = "caption";
    public static final String centerTag = "center";
    public static final String citeTag = "cite";
    public static final String codeTag = "code";
    public static final String colTag = "col";
    public static final String colgroupTag = "colgroup";
    public static final String ddTag = "dd";
    public static final String delTag = "del";
    public static final String dfnTag = "dfn";
    public static final String dirTag = "dir";
    public static final String divTag = "div";
    public static final String dlTag = "dl";
    public static final String dtTag = "dt";
    public static final String emTag = "em";
    public static final String fieldsetTag = "fieldset";
    public static final String fontTag = "font";
    public static final String formTag = "form";
    public static final String frameTag = "frame";
    public static final String framesetTag = "frameset";
    public static final String h1Tag = "h1";
    public static final String h2Tag = "h2";
    public static final String h3Tag = "h3";
    public static final String h4Tag = "h4";
    public static final String h5Tag = "h5";
    public static final String h6Tag = "h6";
    public static final String headTag = "head";
    public static final String hrTag = "hr";
    public static final String htmlTag = "html";
    /**
     * italicTag holds "i" and sits at index 43. Like boldTag, it reaches inlineTagNames only
     * through its own add call.
     */
    public static final String italicTag = "i";
    public static final String iframeTag = "iframe";
    public static final String imgTag = "img";
    public static final String inputTag = "input";
    public static final String insTag = "ins";
    public static final String isindexTag = "isindex";
    public static final String kbdTag = "kbd";
    public static final String labelTag = "label";
    public static final String legendTag = "legend";
    public static final String liTag = "li";
    public static final String linkTag = "link";
    public static final String mapTag = "map";
    public static final String menuTag = "menu";
    public static final String metaTag = "meta";
    public static final String noframesTag = "noframes";
    public static final String noscriptTag = "noscript";
    public static final String objectTag = "object";
    public static final String olTag = "ol";
    public static final String optgroupTag = "optgroup";
    public static final String optionTag = "option";
    /**
     * pTag sits at index 63. The range(65, 68) run starts two places later, so p is added by name
     * rather than by range.
     */
    public static final String pTag = "p";
    public static final String paramTag = "param";
    public static final String preTag = "pre";
    public static final String qTag = "q";
    public static final String sTag = "s";
    public static final String sampTag = "samp";
    public static final String scriptTag = "script";
    public static final String selectTag = "select";
    public static final String smallTag = "small";
    public static final String spanTag = "span";
    public static final String strikeTag = "strike";
    public static final String strongTag = "strong";
    public static final String styleTag = "style";
    public static final String subTag = "sub";
    public static final String supTag = "sup";
    public static final String tableTag = "table";
    public static final String tbodyTag = "tbody";
    public static final String tdTag = "td";
    public static final String textareaTag = "textarea";
    public static final String tfootTag = "tfoot";
    public static final String thTag = "th";
    public static final String theadTag = "thead";
    public static final String titleTag = "title";
    public static final String trTag = "tr";
    public static final String ttTag = "tt";
    /**
     * underlineTag holds "u" and sits at index 88, between tt and ul. It reaches inlineTagNames
     * only through range(87, 89).
     */
    public static final String underlineTag = "u";
    public static final String ulTag = "ul";
    public static final String varTag = "var";
    /**
     * The order in which tags are added to allTagNames is significant: the range() calls below use
     * fixed positions in it. Inserting, removing or reordering a tag shifts every later index and
     * silently changes inlineTagNames.
     */
    public static final List<String> allTagNames = new ArrayList<>();
    /**
     * This field has no initializer and is final, so the static block must assign it exactly once.
     * It holds 39 names, with no duplicates among them.
     */
    public static final List<String> inlineTagNames;
    /**
     * This is assigned once in the static block, with 12 names, each added by its constant rather
     * than by index.
     */
    public static final List<String> blockTagNames;

    static {
        // Java runs static initializers in source order. allTagNames is created above this block,
        // so the list already exists when these adds run.
        allTagNames.add(TagNames.anchorTag);
        allTagNames.add(TagNames.abbrTag);
        allTagNames.add(TagNames.acronymTag);
        allTagNames.add(TagNames.addressTag);
        allTagNames.add(TagNames.appletTag);
        allTagNames.add(TagNames.areaTag);
        allTagNames.add(TagNames.boldTag);
        allTagNames.add(TagNames.baseTag);
        allTagNames.add(TagNames.basefontTag);
        allTagNames.add(TagNames.bdoTag);
        allTagNames.add(TagNames.bigTag);
        allTagNames.add(TagNames.blockquoteTag);
        allTagNames.add(TagNames.bodyTag);
        allTagNames.add(TagNames.brTag);
        allTagNames.add(TagNames.buttonTag);
        allTagNames.add(TagNames.captionTag);
        allTagNames.add(TagNames.centerTag);
        allTagNames.add(TagNames.citeTag);
        allTagNames.add(TagNames.codeTag);
        allTagNames.add(TagNames.colTag);
        allTagNames.add(TagNames.colgroupTag);
        allTagNames.add(TagNames.ddTag);
        allTagNames.add(TagNames.delTag);
        allTagNames.add(TagNames.dfnTag);
        allTagNames.add(TagNames.dirTag);
        allTagNames.add(TagNames.divTag);
        allTagNames.add(TagNames.dlTag);
        allTagNames.add(TagNames.dtTag);
        allTagNames.add(TagNames.emTag);
        allTagNames.add(TagNames.fieldsetTag);
        allTagNames.add(TagNames.fontTag);
        allTagNames.add(TagNames.formTag);
        allTagNames.add(TagNames.frameTag);
        allTagNames.add(TagNames.framesetTag);
        allTagNames.add(TagNames.h1Tag);
        allTagNames.add(TagNames.h2Tag);
        allTagNames.add(TagNames.h3Tag);
        allTagNames.add(TagNames.h4Tag);
        allTagNames.add(TagNames.h5Tag);
        allTagNames.add(TagNames.h6Tag);
        allTagNames.add(TagNames.headTag);
        allTagNames.add(TagNames.hrTag);
        allTagNames.add(TagNames.htmlTag);
        allTagNames.add(TagNames.italicTag);
        allTagNames.add(TagNames.iframeTag);
        allTagNames.add(TagNames.imgTag);
        allTagNames.add(TagNames.inputTag);
        allTagNames.add(TagNames.insTag);
        allTagNames.add(TagNames.isindexTag);
        allTagNames.add(TagNames.kbdTag);
        allTagNames.add(TagNames.labelTag);
        allTagNames.add(TagNames.legendTag);
        allTagNames.add(TagNames.liTag);
        allTagNames.add(TagNames.linkTag);
        allTagNames.add(TagNames.mapTag);
        allTagNames.add(TagNames.menuTag);
        allTagNames.add(TagNames.metaTag);
        allTagNames.add(TagNames.noframesTag);
        allTagNames.add(TagNames.noscriptTag);
        allTagNames.add(TagNames.objectTag);
        allTagNames.add(TagNames.olTag);
        allTagNames.add(TagNames.optgroupTag);
        allTagNames.add(TagNames.optionTag);
        allTagNames.add(TagNames.pTag);
        allTagNames.add(TagNames.paramTag);
        allTagNames.add(TagNames.preTag);
        allTagNames.add(TagNames.qTag);
        allTagNames.add(TagNames.sTag);
        allTagNames.add(TagNames.sampTag);
        allTagNames.add(TagNames.scriptTag);
        allTagNames.add(TagNames.selectTag);
        allTagNames.add(TagNames.smallTag);
        allTagNames.add(TagNames.spanTag);
        allTagNames.add(TagNames.strikeTag);
        allTagNames.add(TagNames.strongTag);
        allTagNames.add(TagNames.styleTag);
        allTagNames.add(TagNames.subTag);
        allTagNames.add(TagNames.supTag);
        allTagNames.add(TagNames.tableTag);
        allTagNames.add(TagNames.tbodyTag);
        allTagNames.add(TagNames.tdTag);
        allTagNames.add(TagNames.textareaTag);
        allTagNames.add(TagNames.tfootTag);
        allTagNames.add(TagNames.thTag);
        allTagNames.add(TagNames.theadTag);
        allTagNames.add(TagNames.titleTag);
        allTagNames.add(TagNames.trTag);
        allTagNames.add(TagNames.ttTag);
        allTagNames.add(TagNames.underlineTag);
        allTagNames.add(TagNames.ulTag);
        // This last add puts var at index 90, making 91 entries. Every range() end used below is
        // 89 or less, so all of them are within bounds.
        allTagNames.add(TagNames.varTag);
        // Indexes used below: a=0, address=3, caption=15, code=18, h1=34, h6=39, pre=65, samp=68,
        // small=71, strong=74, sub=76, sup=77, tt=87, ul=89.
        inlineTagNames = new ArrayList<>();
        // range(0, 3) copies four names: a, abbr, acronym and address. applet and area (indexes 4
        // and 5) are skipped.
        inlineTagNames.addAll(range(0, 3));     // tags a through address
        // b (index 6) and big (index 10) are not next to each other, so each is added singly
        // rather than through a range.
        inlineTagNames.add(TagNames.boldTag);
        inlineTagNames.add(TagNames.bigTag);
        // range(15, 18) copies caption, center, cite and code, leaving out col and colgroup at 19
        // and 20.
        inlineTagNames.addAll(range(15, 18));    // tags caption through code
        // del, dfn, div, em and font (indexes 22, 23, 25, 28 and 30) are scattered, so each is
        // added by name.
        inlineTagNames.add(TagNames.delTag);
        inlineTagNames.add(TagNames.dfnTag);
        inlineTagNames.add(TagNames.divTag);
        inlineTagNames.add(TagNames.emTag);
        inlineTagNames.add(TagNames.fontTag);
        // range(34, 39) covers the six headings h1 to h6.
        inlineTagNames.addAll(range(34, 39));    // tags h1 through h6
        // ins, i, kbd, li and p come from indexes 47, 43, 49, 52 and 63. Their order in
        // inlineTagNames does not follow allTagNames.
        inlineTagNames.add(TagNames.insTag);
        inlineTagNames.add(TagNames.italicTag);
        inlineTagNames.add(TagNames.kbdTag);
        inlineTagNames.add(TagNames.liTag);
        inlineTagNames.add(TagNames.pTag);
        // range(65, 68) copies pre, q, s and samp. This is how pre becomes inline.
        inlineTagNames.addAll(range(65, 68));    // tags pre through samp
        // range(71, 74) copies small, span, strike and strong, leaving out select at 70 and style
        // at 75.
        inlineTagNames.addAll(range(71, 74));    // tags small through strong
        // range(76, 77) covers exactly two names, sub and sup, because both ends are inclusive.
        inlineTagNames.addAll(range(76, 77));    // tags sub and sup
        // Index 90 (var) is not in this range, so var is not inline.
        inlineTagNames.addAll(range(87, 89));    // tags tt through ul
        // div, h1 to h6, p and pre appear in both the inline and the block lists.
        blockTagNames = new ArrayList<>();
        // The block list uses names only, so reordering allTagNames cannot change it. This is
        // unlike inlineTagNames.
        blockTagNames.add(TagNames.divTag);
        blockTagNames.add(TagNames.h1Tag);
        blockTagNames.add(TagNames.h2Tag);
        blockTagNames.add(TagNames.h3Tag);
        blockTagNames.add(TagNames.h4Tag);
        blockTagNames.add(TagNames.h5Tag);
        blockTagNames.add(TagNames.h6Tag);
        blockTagNames.add(TagNames.pTag);
        blockTagNames.add(TagNames.preTag);
        // table, td and th appear only in this list. None of them falls in an inline range or an
        // inline single add.
        blockTagNames.add(TagNames.tableTag);
        blockTagNames.add(TagNames.tdTag);
        blockTagNames.add(TagNames.thTag);
    }

     /**
      * Returns the tag names from allTagNames between the two indices, both inclusive.
      */
     public static List<String> range(int start, int end) {
         // A new ArrayList is built on every call. Changing the returned list therefore leaves
         // allTagNames as it was.
         List<String> range = new ArrayList<>();
         // Both ends are included, so range(76, 77) returns two names. An index outside 0 to
         // size()-1 throws IndexOutOfBoundsException.
         for (int i = start; i < end +1; i++)
             range.add(allTagNames.get(i));
         // range(start, end) returns end - start + 1 names. For example, range(87, 89) gives three
         // names (tt, u and ul). If start is greater than end, the loop never runs and the
         // returned list is empty.
         return range;
    }
}
