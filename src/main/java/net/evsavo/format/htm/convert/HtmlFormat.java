/*
 * Converts an HTML byte stream into the program's document model. parse reads the stream as text,
 * lets jsoup build a tree with its XML parser, and buildTags flattens that tree into the shared
 * tags list of opening, text and closing HtmlTag entries. Each entry's attributes come from the
 * allowedAttributes table, and CSS from style elements is gathered into cssRules and applied
 * afterwards. matchTags then walks the raw source, split at each '>', side by side with that list
 * to add closing tags the tree lacks and to drop unknown tags. normalizeTags cleans the text
 * entries, feeds every entry in order to HtmlToDocConverter and finally marks character runs with
 * text direction and region.
 */
package net.evsavo.format.htm.convert;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DebugException2;
import net.evsavo.env.LocaleSymbols;
import net.evsavo.format.InputFormat;
import net.evsavo.util.LocaleParser;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

public class HtmlFormat implements InputFormat {

    /**
     * Tree from the most recent parse call; buildTagTree reads it, so it has to be set before that
     * method runs.
     */
    private Document doc;
    /**
     * Receives every entry of tags in order through handleTag; the document it builds is what
     * getDocument returns.
     */
    private final HtmlToDocConverter builder;

    /**
     * Flat, document-ordered list: buildTags appends to it, parse replaces it with the list
     * matchTags returns, and normalizeTags edits it in place before handing it to the builder. It
     * is always an ArrayList, which the cast in matchHtmlTags depends on.
     */
    private List<HtmlTag> tags;
    /**
     * Keys are the tag names the converter accepts: createTag returns null and matchTags skips a
     * raw tag when its name is missing. Values list the attributes copied from each tag; the
     * global entry is read for every tag in addition to its own list.
     */
    private final Map<String, String[]> allowedAttributes;
    /**
     * Selector to property map, filled by parseCss while style elements are turned into tags and
     * read by applyCssRules once the whole list is built; selectors written together in one rule
     * share one map object.
     */
    private final Map<String, Map<String, Object>> cssRules;
    /**
     * Character set used to read the stream into a string; parse also passes it on to Jsoup.parse.
     */
    private final String encoding;
    /**
     * Report set through setProcessReport and handed back unchanged by getProcessReport.
     */
    private ProcessReport report;

    /**
     * Creates the format without a parent header and body, using utf-8.
     */
    public HtmlFormat() {
        // The converter gets useChildStyles set to true here; the other constructor lets the
        // caller choose it and supply the parent header and body.
        builder = new HtmlToDocConverter(null, null, true);
        this.allowedAttributes = new HashMap<String, String[]>();
        this.cssRules = new HashMap<String, Map<String, Object>>();
        this.tags = new ArrayList<HtmlTag>();
        encoding = "utf-8";
        initAllowedAttributes();
    }

    /**
     * Creates the format for the given parent header, body and encoding (utf-8 if null).
     */
    public HtmlFormat(DocHeader parentHdr, DocBody parentDoc, String encoding, boolean useChildStyles) {
        builder = new HtmlToDocConverter(parentHdr, parentDoc, useChildStyles);
        this.allowedAttributes = new HashMap<String, String[]>();
        this.cssRules = new HashMap<String, Map<String, Object>>();
        this.tags = new ArrayList<HtmlTag>();
        if (encoding == null)
            this.encoding = "utf-8";
        else
            this.encoding = encoding;
        initAllowedAttributes();
    }

    /**
     * Fills the map of known tag names to the attributes read from them.
     */
    private void initAllowedAttributes() {
        // This entry lists tag names rather than attributes; createTag and matchTags only test
        // whether a key is present.
        allowedAttributes.put("block", new String[]{
                "div", "h1", "h2", "h3", "h4", "h5", "h6", "p", "pre", "table", "td", "th"
        });
        // jsoup's document root reports the tag name #root; this empty entry lets buildTags keep
        // it as the first list entry, which matchTags then passes over by starting its tree cursor
        // at 1.
        allowedAttributes.put("#root", new String[]{});
        // Read by createTag for every tag before the tag's own list; a style value is also split
        // into CSS properties there.
        allowedAttributes.put("global", new String[]{
                "class", "hidden", "id", "lang", "style", "title"
        });
        allowedAttributes.put("a", new String[]{
                "href", "hreflang", "name", "rel", "type"
        });

        // An empty list still makes the name accepted, so such tags keep only the global
        // attributes.
        allowedAttributes.put("abbr", new String[]{

        });

        allowedAttributes.put("acronym", new String[]{

        });

        allowedAttributes.put("address", new String[]{

        });

        allowedAttributes.put("applet", new String[]{
                "align", "alt", "download", "height", "hspace", "name", "shape", "target", "vspace", "width"
        });

        allowedAttributes.put("area", new String[]{
                "alt", "coords", "download", "href", "hreflang", "rel", "shape", "target", "type"
        });

        allowedAttributes.put("b", new String[]{

        });

        allowedAttributes.put("base", new String[]{
                "href", "target"
        });

        allowedAttributes.put("basefont", new String[]{
                "color", "face", "size"
        });

        allowedAttributes.put("bdi", new String[]{

        });

        allowedAttributes.put("bdo", new String[]{
                "dir"
        });

        allowedAttributes.put("big", new String[]{

        });

        allowedAttributes.put("blockquote", new String[]{

        });

        allowedAttributes.put("body", new String[]{
                "alink", "background", "bgcolor", "link", "text", "vlink"
        });

        allowedAttributes.put("br", new String[]{

        });

        allowedAttributes.put("button", new String[]{
                "disabled", "name", "type", "value"
        });

        allowedAttributes.put("caption", new String[]{
                "align"
        });

        allowedAttributes.put("center", new String[]{

        });

        allowedAttributes.put("cite", new String[]{

        });

        allowedAttributes.put("code", new String[]{
                "em", "strong", "code", "samp", "kbd", "var"
        });

        allowedAttributes.put("col", new String[]{
                "align", "char", "charoff", "span", "valign", "width"
        });

        allowedAttributes.put("colgroup", new String[]{
                "align", "char", "charoff", "span", "valign", "width"
        });

        allowedAttributes.put("data", new String[]{
                "value"
        });

        allowedAttributes.put("dd", new String[]{

        });

        allowedAttributes.put("del", new String[]{
                "cite", "datetime"
        });

        allowedAttributes.put("dfn", new String[]{

        });

        allowedAttributes.put("dir", new String[]{
                "compact"
        });

        allowedAttributes.put("div", new String[]{
                "align"
        });

        allowedAttributes.put("dl", new String[]{

        });

        allowedAttributes.put("dt", new String[]{

        });

        allowedAttributes.put("em", new String[]{
                "em", "strong", "code", "samp", "kbd", "var"
        });

        allowedAttributes.put("fieldset", new String[]{

        });

        allowedAttributes.put("font", new String[]{
                "color", "face", "size"
        });

        allowedAttributes.put("form", new String[]{
                "accept", "action", "autocomplete", "name", "novalidate", "target",
        });

        allowedAttributes.put("frame", new String[]{
                "frameborder", "marginheight", "marginwidth", "name", "noresize", "scrolling", "src"
        });

        allowedAttributes.put("frameset", new String[]{
                "cols", "rows"
        });

        // Besides align, heading names h1 to h6 get a level in createTag taken from their digit.
        allowedAttributes.put("h1", new String[]{
                "align"
        });

        allowedAttributes.put("h2", new String[]{
                "align"
        });

        allowedAttributes.put("h3", new String[]{
                "align"
        });

        allowedAttributes.put("h4", new String[]{
                "align"
        });

        allowedAttributes.put("h5", new String[]{
                "align"
        });

        allowedAttributes.put("h6", new String[]{
                "align"
        });

        allowedAttributes.put("head", new String[]{

        });

        allowedAttributes.put("header", new String[]{
                "align", "noshade", "size", "width"
        });

        allowedAttributes.put("html", new String[]{
                "xmlns"
        });

        allowedAttributes.put("i", new String[]{

        });

        allowedAttributes.put("iframe", new String[]{
                "align", "frameborder", "height", "longdesc", "marginheight", "marginwidth", "name", "scrolling", "srcdoc", "width"
        });

        allowedAttributes.put("img", new String[]{
                "align", "alt", "border", "height", "hspace", "longdesc", "sizes", "src", "srcset", "vspace", "width"
        });

        allowedAttributes.put("input", new String[]{
                "accept", "align", "alt", "autocomplete", "form", "height", "name", "size", "src", "type", "value", "width"
        });

        allowedAttributes.put("ins", new String[]{
                "cite", "datetime"
        });

        allowedAttributes.put("kbd", new String[]{
                "em", "strong", "code", "samp", "kbd", "var"
        });

        allowedAttributes.put("label", new String[]{
                "for", "form"
        });

        allowedAttributes.put("legend", new String[]{
                "align"
        });

        allowedAttributes.put("li", new String[]{
                "type", "value"
        });

        allowedAttributes.put("link", new String[]{
                "charset", "href", "hreflang", "rel", "sizes", "target", "type"
        });

        allowedAttributes.put("map", new String[]{
                "name"
        });

        allowedAttributes.put("menu", new String[]{
                "lable", "type"
        });

        allowedAttributes.put("meta", new String[]{
                "charset", "content", "name"
        });

        allowedAttributes.put("noframes", new String[]{

        });

        allowedAttributes.put("noscript", new String[]{

        });

        allowedAttributes.put("object", new String[]{
                "align", "border", "classid", "data", "form", "height", "hspace", "name", "standby", "type", "vspace", "width"
        });

        allowedAttributes.put("ol", new String[]{
                "compact", "reversed", "start", "type"
        });

        allowedAttributes.put("optgroup", new String[]{
                "disabled", "lable"
        });

        allowedAttributes.put("option", new String[]{
                "disabled", "lable", "selected", "value"
        });

        allowedAttributes.put("p", new String[]{
                "align"
        });

        allowedAttributes.put("param", new String[]{
                "name", "type", "value", "valuetype"
        });

        allowedAttributes.put("pre", new String[]{
                "width"
        });

        allowedAttributes.put("q", new String[]{
                "cite"
        });

        allowedAttributes.put("s", new String[]{

        });

        allowedAttributes.put("samp", new String[]{
                "em", "strong", "code", "samp", "kbd", "var"
        });

        allowedAttributes.put("script", new String[]{

        });

        allowedAttributes.put("section", new String[]{

        });

        allowedAttributes.put("small", new String[]{

        });

        allowedAttributes.put("span", new String[]{

        });

        allowedAttributes.put("strike", new String[]{

        });

        allowedAttributes.put("strong", new String[]{
                "em", "strong", "code", "samp", "kbd", "var"
        });

        allowedAttributes.put("style", new String[]{
                "type"
        });

        allowedAttributes.put("sub", new String[]{

        });

        allowedAttributes.put("sup", new String[]{

        });

        allowedAttributes.put("table", new String[]{
                "align", "bgcolor", "border", "cellpadding", "cellspacing", "frame", "rules", "sortable", "width", "height", "summary"
        });

        allowedAttributes.put("tbody", new String[]{
                "align", "char", "charoff", "valign"
        });

        allowedAttributes.put("td", new String[]{
                "abbr", "align", "bgcolor", "char", "charoff", "colspan", "headers", "height", "nowrap", "rowspan", "valign", "width"
        });

        allowedAttributes.put("textarea", new String[]{
                "cols", "disabled", "form", "name", "rows", "wrap"
        });

        allowedAttributes.put("tfoot", new String[]{
                "align", "char", "charoff", "valign"
        });

        allowedAttributes.put("th", new String[]{
                "abbr", "align", "bgcolor", "char", "charoff", "colspan", "headers", "height", "nowrap", "rowspan", "valign", "width"
        });

        allowedAttributes.put("thead", new String[]{
                "align", "char", "charoff", "valign"
        });

        allowedAttributes.put("title", new String[]{

        });

        allowedAttributes.put("tr", new String[]{
                "align", "bgcolor", "char", "charoff", "valign", "height"
        });

        allowedAttributes.put("tt", new String[]{

        });

        allowedAttributes.put("u", new String[]{

        });

        allowedAttributes.put("ul", new String[]{
                "compact", "type"
        });

        allowedAttributes.put("var", new String[]{
                "em", "strong", "code", "samp", "kbd", "var"
        });
    }

    /**
     * Cuts the source at every '>' and drops that character, so n '>' characters give n+1 pieces,
     * and the last piece is whatever follows the final '>', possibly empty. A '>' inside text or
     * an attribute value cuts as well. Example: '<p>Hi</p>' gives '<p', 'Hi</p' and ''.
     */
    private List<String> splitByGreaterThan(String html){

        List<String> elems = new ArrayList<>();

        StringBuilder builder = new StringBuilder();
        for (char c : html.toCharArray()){
            if (c == '>'){
                elems.add(builder.toString());
                builder = new StringBuilder();
            }else{
                builder.append(c);
            }
        }
        elems.add(builder.toString());

        return elems;
    }

    /**
     * Whitespace is normalized first so that the text before each '<' can be compared with the
     * normalized tree text in matchTags. Source without any '>' returns the tree list as built.
     */
    private ArrayList<HtmlTag> matchHtmlTags(String html, List<HtmlTag> extractedTags){
        html = normalizeWhitespace(html);

        // return if no tags
        if (!html.contains(">")){
            // The cast holds because tags is created as an ArrayList and is only ever replaced by
            // matchTags results.
            return (ArrayList<HtmlTag>) extractedTags;
        }

        // split the html into usable tags
        List<String> tags = splitByGreaterThan(html);

        // match the tags, return
        return matchTags(tags, extractedTags);
    }

    /**
     * Aligns the raw source pieces with the tree list using two cursors: tag1Ind over pieces and
     * tag2Ind over tree entries, which starts at 1 to pass over the root entry. Raw pieces decide
     * which tags appear and in what order, while tree entries supply the parsed attributes.
     * Matched entries are reused, closing tags the tree lacks are made up, and a tree entry that
     * does not match the current piece is dropped. The loop stops when either side runs out, so
     * anything left on the other side is not returned.
     */
    private ArrayList<HtmlTag> matchTags(List<String> tags, List<HtmlTag> extractedTags){

        int tag1Ind = 0;
        int tag2Ind = 1;

        ArrayList<HtmlTag> realTags = new ArrayList<>();

        while (tag1Ind < tags.size() && tag2Ind < extractedTags.size()){

            HtmlTag check = extractedTags.get(tag2Ind);
            String tag = tags.get(tag1Ind);
            // The piece 'Hi</p' splits into 'Hi' and '/p': the text before the tag and the tag's
            // body without its brackets. Parts after a second '<' are ignored.
            String[] possibleTags = tag.split("<");

            // A piece without '<', such as the text after the last '>', becomes a new text entry
            // and consumes no tree entry. An empty piece splits to one empty part and yields an
            // empty text entry, which normalizeTags removes later; a piece made only of '<' splits
            // to no parts and keeps the piece itself.
            if (possibleTags.length < 2){
                // there is no tag, it should be a piece of text
                HtmlTag temp = new HtmlTag("text", null);

                if (possibleTags.length == 0){
                    temp.setText(tag);
                }else{
                    temp.setText(possibleTags[0]);
                }

                realTags.add(temp);

                tag1Ind++;
                continue;
            }

            String tag1 = possibleTags[0];
            String tag2 = possibleTags[1];

            // check for <tag1>text<tag2 structure
            if (tag1.length() > 0){
                if (check.getName().equalsIgnoreCase("text")){
                    // the tree's text is decoded already (jsoup); only the raw piece is decoded here
                    String check1 = normalizeWhitespace(check.getText());
                    String check2 = decodeText(tag1);

                    if (check1.equals(check2)){
                        // this is a real tag; it hands on the raw piece, as a text piece does, which addText decodes
                        check.setText(tag1);
                        realTags.add(check);

                        // advance to the next tag, since we found a tag
                        tag2Ind++;

                        // Running out of tree entries ends matching here, before the tag part of
                        // this piece is handled.
                        if (tag2Ind >= extractedTags.size()){
                            break;
                        }

                        check = extractedTags.get(tag2Ind);

                    }
                }
            }

            // Closing piece: for example, '/p' gives the tagName 'p'.
            if (tag2.startsWith("/")){
                // this is a closing tag, check if this is valid
                String tagName = tag2.substring(1);
                
                // Unknown names consume the piece only and leave the tree cursor where it is.
                if (allowedAttributes.get(tagName) == null){
                    // invalid tag
                    // this was an inivisible tag or something like that
                    tag1Ind++;
                    continue;
                }
                
                // When the tree entry is the same closing tag, both cursors move on, tag2Ind at
                // the end of the loop. Otherwise a closing entry with no parent is made from the
                // source and only the raw cursor moves, so the tree entry is tried against the
                // next piece.
                if (check.isClosing() && tag2.substring(1).equals(check.getName())){
                    // this is a real tag
                    realTags.add(check);
                    
                    // increment tag1 so we go on to next tag
                    tag1Ind++;
                }else {
                    // force a closing tag
                    HtmlTag temp = new HtmlTag(tag2.substring(1), null, true);
                    realTags.add(temp);
                    
                    // increment tag1Ind so we go on to next tag
                    tag1Ind++;
                    continue;
                }
            } else {
                // this is an opening tag, OR a self-closing tag

                // get the name
                int space = tag2.indexOf(" ");
                // Name extraction, traced: 'br/' is self-closing and becomes 'br'; 'img src=x /'
                // is self-closing and is cut at its first space to 'img'; 'a href=x' is cut to
                // 'a'.
                String tagName = tag2;

                /* <a href= ...>
                 *  a href= ... > */

                boolean selfClosing = tagName.endsWith("/");

                if (selfClosing) {
                    tagName = tagName.substring(0, tagName.length()-1);
                }

                if (space > 0){
                    tagName = tag2.substring(0, space);
                }

                // Unknown opening names consume the piece only.
                if (allowedAttributes.get(tagName) == null){
                    // invalid tag
                    tag1Ind++;
                    continue;
                }

                // A pending tree closing entry cannot pair with an opening piece: nothing is
                // emitted, the raw cursor stays, and the shared tag2Ind++ below drops that tree
                // entry.
                if (check.isClosing()){
                    // if this is a closing tag

                } else if (tagName.equals(check.getName())){
                    // we matched a tag
                    realTags.add(check);

                    // buildTags gives no closing entry for an element whose printed form does not
                    // end in '</name>'. A self-closing source tag therefore gets a closing copy of
                    // the matched entry here, which keeps opens and closes paired for the builder.
                    if (selfClosing) {
                        HtmlTag closingTag = new HtmlTag(check, true);
                        realTags.add(closingTag);
                    }

                    // increment tag1Ind so we go on to next tag
                    tag1Ind++;
                }
            }

            // Reached after an opening match, after a closing match, and when an opening piece
            // meets a tree entry of another name or kind; in that last case the tree entry is
            // skipped while the piece waits for the next one.
            tag2Ind++;
        }

        return realTags;
    }

    /**
     * Removes spaces that follow a line break, then turns each tab, CR, LF and no-break space into
     * one space without merging runs. Example: 'a\r\n  b' loses the two spaces after the LF and
     * becomes 'a  b', with one space for each line-break character.
     */
    private String normalizeWhitespace(String input){

        // strip spaces after newlines
        input = input.replaceAll("\n +", "\n");
        input = input.replaceAll("\r +", "\r");

        // replace carriage returns, new lines, tabs and non-breaking spaces with spaces
        input = input.replaceAll("\t", " ");

        if (input.contains("\r")){
            input = input.replaceAll("\r", " ");
        }

        if (input.contains("\n")){
            input = input.replaceAll("\n", " ");
        }

        if (input.contains("\u00A0")) {
            input = input.replaceAll("\u00A0", " ");
        }

        return input;
    }

    /**
     * Brings a raw source piece into the form of tree text so matchTags can compare the two: the
     * same whitespace normalization first, then entity replacement.
     */
    private String decodeText(String input){
        String output = normalizeWhitespace(input);

        // "&nbsp;" is turned into a plain space before unescaping, because unescapeHtml4 would
        // produce U+00A0, and that would not equal the normalized tree text.
        if (output.contains("&nbsp;")){
            output = output.replaceAll("&nbsp;", " ");
        }

        // decode the remaining HTML entities, as addText does
        output = LocaleSymbols.replaceSymbols(output);

        return output;
    }

    private boolean isSelfClosing(String tag) {
        return tag.endsWith("/>");
    }

    @Override
    public void parse(InputStream file) {
        String html = "";
        try {
            html = IOUtils.toString(file, encoding);
            // The XML parser keeps the tree to the elements written in the source, without the
            // html, head and body elements that jsoup's HTML parser would add. This lets the
            // flattened list line up piece by piece with the raw text in matchTags.
            doc = Jsoup.parse(html, encoding, Parser.xmlParser());

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Order matters: buildTagTree fills tags and applies CSS, matchHtmlTags needs that list to
        // align against the source, and normalizeTags must see the aligned list because that is
        // the one passed to the builder.
        buildTagTree();

        this.tags = matchHtmlTags(html, tags);

        normalizeTags();

        // The builder is flushed before the trailing line breaks are removed, the text runs merged
        // and the parse ended, so the last buffered content is part of the finished document.
        builder.flushBody();
        builder.getDocument().removeTrailingEolns();
        
        builder.getDocument().mergeTextRuns();

        builder.getDocument().endParsing();
    }

    /**
     * Runs four passes over tags in this order: text cleanup, whitespace trimming around
     * auto-close tags, feeding the builder, and marking direction on the built document. The first
     * two edit the list in place and step i back after each removal, so the entry moved into slot
     * i is checked too.
     */
    private void normalizeTags() {
        // drop empty text tags and combine adjacent text tags
        for (int i = 0; i < tags.size(); i++) {
            HtmlTag tag = tags.get(i);

            if (tag.getName().equals("text")){
                if (tag.getText().length() == 0){
                    tags.remove(i);
                    i--;
                    continue;
                }

                // Adjacent text entries are merged into the earlier one. For example, 'a', 'b' and
                // 'c' in a row end as one entry 'abc', because after each removal the merged entry
                // is compared again with the next one.
                if (i != 0) {
                    HtmlTag prevTag = tags.get(i - 1);			
                    if (i > 0 && prevTag.getName().equals("text")) {
                        DebugException2.breakIfDebug();
                        prevTag.setText(prevTag.getText() + tag.getText());
                        tags.remove(i);
                        i--;
                    }
                }
            }
        }

        // Name of the last opened tag from HtmlTags.AUTO_CLOSE_TAGS; any closing tag from that set
        // resets it to null, so with nested such tags the inner close also ends the region of the
        // outer one.
        String tagInside = null;
        for(int i=0;i<tags.size();i++) {
            HtmlTag tag = tags.get(i);

            if (HtmlTags.AUTO_CLOSE_TAGS.contains(tag.getName())) {
                if (!tag.isClosing()){
                    // if opening
                    tagInside = tag.getName();
                }else{
                    // if closing
                    tagInside = null;
                }
            }

            if (tag.getName().equals("text")){
                // if empty space and not within a block tag
                if (tagInside == null && tag.getText().trim().length() == 0) {
                    tags.remove(i);
                    i--;
                    continue;
                }else if (tagInside != null){

                    // if we are within a block tag

                    String text = tag.getText().trim();

                    // Inside, the inner content is trimmed, but one whitespace character is put
                    // back at each end that had some. Example: '  foo \n' becomes ' foo\n'.
                    if (text.length() != tag.getText().length()) {

                        // we have extra whitespace at the begging/end of this tag

                        if (Character.isWhitespace(tag.getText().charAt(tag.getText().length()-1))){
                            text = text + tag.getText().charAt(tag.getText().length()-1);
                        }

                        if (Character.isWhitespace( tag.getText().charAt(0))){
                            text = tag.getText().charAt(0) + text;
                        }

                        tag.setText(text);
                    }
                }
            }
        }

        // Each entry is linked to the one before it in the flat list, which is not necessarily its
        // sibling in the tree. It is then handed to the builder with its closing flag, in list
        // order.
        HtmlTag prevTag = null;

        for (HtmlTag ht : tags){
            ht.setPreviousSibling(prevTag);
            builder.handleTag(ht, ht.isClosing());
            prevTag = ht;

        }

        // LTR support
        List<ElementChar> listCharOn = new ArrayList<ElementChar>();
        // ElementChar entries are collected and the text of ElementText entries is concatenated
        // until an element of any other type ends the group. A group is evaluated only when it has
        // both; otherwise it is discarded.
        StringBuilder buf = new StringBuilder();
        for (Element element : builder.getDocument().getBody()) {
            if (element  instanceof  ElementChar)
                listCharOn.add((ElementChar)element);
            else if (element  instanceof  ElementText) {
                final ElementText textOn = (ElementText)element;
                buf.append(textOn.getText());
            } else {
                if (listCharOn.size() == 0 || buf.length() == 0) {
                    listCharOn.clear();
                    buf.delete(0, buf.length());
                    continue;
                }

                // Direction and region come from the group's whole text. ltr is written only when
                // the text is right-to-left or the region is not 0, so a left-to-right group in
                // region 0 keeps each ElementChar's existing ltr; the charset is set to the region
                // in every case.
                boolean ltr = LocaleParser.detectLtr(buf.toString());
                int region = LocaleParser.detectRegion(buf.toString(), ltr, null, "", "");
                for (ElementChar charOn : listCharOn) {
                    if (!ltr || region != 0)
                        charOn.ltr = ltr;
                    charOn.setCharset(region);
                }
                listCharOn.clear();
                buf.delete(0, buf.length());
            }
        }

        // The last group has no closing element to end it, so it is evaluated here with the same
        // rules.
        if (buf.length() > 0 && listCharOn.size() > 0) {
            boolean ltr = LocaleParser.detectLtr(buf.toString());
            int region = LocaleParser.detectRegion(buf.toString(), ltr, null, "", "");
            for (ElementChar charOn : listCharOn) {
                if (!ltr || region != 0)
                    charOn.ltr = ltr;
                charOn.setCharset(region);
            }
        }
    }

    /**
     * Turns one jsoup node into an HtmlTag under the given parent. It returns null for elements
     * whose name is not in allowedAttributes, for text directly inside title, and for node kinds
     * other than elements and text. jsoup's attr returns an empty string for an absent attribute,
     * so the empty-string tests below skip both missing and empty ones.
     */
    public HtmlTag createTag(Node node, HtmlTag parent) {
        HtmlTag newTag = null;
        if (node instanceof org.jsoup.nodes.Element) {
            org.jsoup.nodes.Element tag = (org.jsoup.nodes.Element) node;

            newTag = new HtmlTag(tag.tagName(), parent);

            if (!allowedAttributes.containsKey(newTag.getName())) {
                return null;
            }

            for (String attr : allowedAttributes.get("global")) {
                if (!tag.attr(attr).equals("")) {

                    if (attr.equals("style")){

                        String[] cssAttrs = tag.attr(attr).split(";");
                        for (String css : cssAttrs){
                            String[] keyVal = css.split(":");
                            if (keyVal.length == 2){
                                newTag.addNamedAttribute(keyVal[0].trim(), keyVal[1].trim(), true);
                            }
                        }
                    }

                    newTag.addNamedAttribute(attr.trim(), tag.attr(attr), false);
                }
            }

            // Then the tag's own attributes are added, as plain (non-CSS) attributes.
            for (String attr : allowedAttributes.get(newTag.getName())) {
                if (!tag.attr(attr).equals("")) {
                    newTag.addNamedAttribute(attr.trim(), tag.attr(attr), false);
                }
            }

            // A style element contributes its rules to cssRules and keeps no text of its own.
            // Rules are only collected while the list is being built; applyCssRules applies them
            // to all tags later, so a stylesheet placed after the tags it targets still reaches
            // them.
            if (newTag.getName().equals("style")) {
                String style = tag.data();
                if (StringUtils.isNullOrEmpty(style)) {
                    // fall back to the text of the child text nodes
                    for (Node child : tag.childNodes()) {
                        if (child instanceof TextNode) {
                            style = style + ((TextNode) child).text();
                        }
                    }
                }

                newTag.setText(style);

                parseCss(newTag.getText());
                newTag.setText("");
            }
            
            // Inheritance runs after the tag's own and style attributes are added, so values set
            // on the tag itself win over the parent's.
            inheritAttributes(newTag);

            // The heading level is the digit in the name: 'h3' gives 3.
            if (newTag.getName().equals("h1")  || newTag.getName().equals("h2") || newTag.getName().equals("h3") || newTag.getName().equals("h4") || newTag.getName().equals("h5") || newTag.getName().equals("h6")) {
                newTag.setLevel(Integer.parseInt(newTag.getName().substring(1,2)));
            }
        } else if (node instanceof TextNode
                // drop text inside the title element (metadata)
                && !node.parent().nodeName().equals("title")) {
            // getWholeText keeps the node's original whitespace; matchTags normalizes it before
            // comparing.
            newTag = new HtmlTag("text", parent);
            newTag.setText(((TextNode) node).getWholeText());
        }

        return newTag;
    }
    
    /**
     * Copies only the parent's CSS attributes, and only those whose name is in this tag's allowed
     * list and not already set on the tag. The parent went through the same step when it was
     * created, so a value flows down the tree as long as each level's list names it. A style color
     * on font reaches a child font, but not a child p, whose list holds only align; stylesheet
     * rules are added later by applyCssRules and are not inherited this way.
     */
    private void inheritAttributes(HtmlTag tag){
        HtmlTag parent = tag.getParent();
        if (parent != null){
            List<HtmlTagAttribute> attributes = parent.getAttributes();
            for (HtmlTagAttribute attribute : attributes){
                boolean inherited = attribute.isCss();
                boolean applicable = Arrays.asList(allowedAttributes.get(tag.getName())).contains(attribute.getName());
                boolean contains = tag.hasAttribute(attribute.getName());

                if (inherited && applicable && !contains){
                    tag.addNamedAttribute(attribute.getName(), attribute.getValue(), true);
                }
            }
        }
    }

    /**
     * Parses a stylesheet into selector-to-properties maps. Comments are removed, CRLF pairs
     * become spaces, and the text is cut at each '}' into rules, each rule at '{' into a selector
     * list and declarations, and the declarations at ';' and ':'. Every selector of a rule is
     * stored in cssRules against one shared map, replacing any earlier rule with the same selector
     * rather than merging. Example: 'p, .x { color: red; }' stores 'p' and '.x' with {color=red}
     * and returns that map under 'p, .x'.
     */
    public Map<String, Map<String, Object>> parseCss(String css) {
        css = css.replaceAll("(?s)/\\*.*?\\*/", "");
        css = css.replaceAll("\r\n", " ");
        css = css.replaceAll("  ", " ");
        css = css.trim();

        String[] elems = css.split("}");
        Map<String, Map<String, Object>> tagAttrMap = new HashMap<String, Map<String, Object>>();

        for (String elem : elems) {
            Map<String, Object> attrMap = new HashMap<String, Object>();

            String[] namePropSplit = elem.split("\\{");
            // Text after the last '}' and pieces with no '{' are skipped.
            if (namePropSplit.length < 2) {
                continue;
            }

            String tagType = namePropSplit[0].trim();
            String[] tags = tagType.split(",");

            String[] attrSplit = namePropSplit[1].trim().split(";");
            for (String attr : attrSplit) {
                // Only the parts before and after the first colon are kept, and a declaration
                // without a colon is skipped.
                String[] nameVal = attr.split(":");
                if (nameVal.length < 2) {
                    continue;
                }

                attrMap.put(nameVal[0].trim(), nameVal[1].trim());
            }

            for (int i = 0; i < tags.length; ++i) {
                cssRules.put(tags[i].trim(), attrMap);
            }
            String tagsCombined = org.apache.commons.lang3.StringUtils.join(tags, ",");
            tagAttrMap.put(tagsCombined, attrMap);
        }
        return tagAttrMap;
    }

    /**
     * Depth-first walk that appends each accepted node before its children and its closing entry
     * after them. Children of a rejected node are attached to the nearest accepted ancestor, so
     * their content is kept. Returns the tag made for elem, or null.
     */
    private HtmlTag buildTags(Node elem, HtmlTag parent) {
        HtmlTag tag = createTag(elem, parent);
        if (tag != null) {
            tags.add(tag);
        }

        for (Node child : elem.childNodes()) {
            // skip text nodes made only of carriage returns, newlines and tabs
            if (child instanceof TextNode){
                TextNode tn = (TextNode) child;
                String text = tn.getWholeText();
                boolean skipThis = true;
                
                for (int i = 0; i < text.length(); i++){
                    if (text.charAt(i) != '\r' && text.charAt(i) != '\n' && text.charAt(i) != '\t'){
                        skipThis = false;
                        break;
                    }
                }
                
                if (skipThis){
                    continue;
                }
            }
            
            buildTags(child, tag != null ? tag : parent);
        }

       // A closing entry, without a parent, is added only when the element's printed form ends
       // with '</name>'. Text entries and elements printed as self-closing get none, and matchTags
       // makes up for that from the source.
       if (tag != null && elem.toString().endsWith(String.format("</%s>", tag.getName()))) {
            tags.add(new HtmlTag(tag.getName(), null, true));
        }

        return tag;
    }

    /**
     * Drops null entries and text entries made only of spaces, both from the flat list and from
     * each entry's children. Only ' ' is stripped for the test, so text containing a tab or
     * newline stays.
     */
    private void removeEmptyTags() {
        Iterator<HtmlTag> it1 = tags.iterator();
        while (it1.hasNext()) {
            HtmlTag tag = it1.next();

            if (tag == null) {
                it1.remove();
                continue;
            }

            if (tag.getName().equals("text")) {
                String text = tag.getText().replace(" ", "");
                if (text.equals(""))
                    it1.remove();
            }

            Iterator<HtmlTag> it = tag.getChildren().iterator();
            while (it.hasNext()) {
                HtmlTag c = it.next();

                if (c == null) {
                    it.remove();
                    continue;
                }

                if (c.getName().equals("text")) {
                    String text = c.getText().replace(" ", "");
                    if (text.equals(""))
                        it.remove();
                }
            }
        }
    }

    private void applyCssRules() {
        for (HtmlTag tag : tags) {
            // CSS rules are matched by tag name and by the tag's classes ("p.x", then ".x", then
            // "p": an earlier match wins). Selectors such as "div p" never match, and values from
            // a style attribute win because existing attributes are kept.
            List<String> selectors = new ArrayList<String>();
            HtmlTagAttribute classAttr = tag.findAttribute("class", false);
            // Example: class='a b' on a p tag tries p.a, .a, p.b, .b and finally p.
            if (classAttr != null)
                for (String name : classAttr.getValue().trim().split("\\s+")) {
                    selectors.add(tag.getName() + "." + name);
                    selectors.add("." + name);
                }
            selectors.add(tag.getName());
            for (String selector : selectors)
            if (cssRules.get(selector) != null) {
                for (Map.Entry<String, Object> attr : cssRules.get(selector).entrySet()) {
                    if (!tag.hasAttribute(attr.getKey())) {
                        tag.addNamedAttribute(attr.getKey(), attr.getValue().toString(), true);
                    }
                }
            }
        }
    }

    /**
     * Needs doc from parse. getAllElements lists the element it is called on first, so the walk
     * starts at the document root. CSS is applied only after the whole list exists, so every
     * stylesheet's rules reach every tag.
     */
    public void buildTagTree() {
        buildTags(doc.getAllElements().first(), null);
        applyCssRules();
    }

    /**
     * Prints the first entry and, recursively, its children to standard output; tags must not be
     * empty.
     */
    public void printTags() {
        printTree(tags.get(0));
    }

    private void printTree(HtmlTag tag) {
        System.out.print(tag.toString());
        for (HtmlTag c : tag.getChildren()) {
            printTree(c);
        }
    }

    /**
     * Returns the live list itself, so changes made by the caller affect this instance.
     */
    public List<HtmlTag> getTags() {
        return tags;
    }

    /**
     * Returns the live map; rules added later by parseCss show up in it.
     */
    public Map<String, Map<String, Object>> getCssRules() {
        return cssRules;
    }

    /**
     * Meaningful only after parse, which flushes and finishes the builder's document.
     */
    @Override
    public net.evsavo.document.Document getDocument() {
        return builder.getDocument();
    }

    @Override
    public ProcessReport getProcessReport() {
        return report;
    }

    @Override
    public void setProcessReport(ProcessReport proc) {
        this.report = proc;
        // proc must not be null, since its properties are read at once and passed to the
        // converter.
        if (builder != null)
            builder.setReportProperties(proc.getProperties());
    }

    /**
     * Does nothing; parse reads the stream but leaves closing it to the caller.
     */
    @Override
    public void close() {

    }
}
