/*
 * Models a table-of-contents field. The constructor turns the field's switches into flags, a level
 * range, style-to-level mappings, a separator and hyperlink and page-number options.
 * getLevelForStyle tells a caller at what level, if any, a paragraph style belongs in this table.
 * Qualifying paragraphs come back as ParaPair records. rebuildEntries clears the field body and
 * writes one entry paragraph per matching ParaPair, keeping the props of the TOC-styled paragraphs
 * it removed. updatePageNumbers then walks this field and any TOC fields chained after it, sets
 * each PAGEREF's page number and re-measures its text to shift positions and tab widths.
 */
package net.evsavo.document.element.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.FontMeasurer;

public class ElementFieldTOC extends ElementField {
    /**
     * FLAG_OUTLINE is set by \o, FLAG_LIST by \l and FLAG_STYLES by \t; when none of these
     * switches appears the constructor falls back to FLAG_OUTLINE.
     */
    public static final int FLAG_OUTLINE = 0x1;
    public static final int FLAG_LIST = 0x2;
    public static final int FLAG_STYLES = 0x4;

    private int flags = 0;
    /**
     * Inclusive range of heading levels listed; \o "x-y" replaces it, while levels given in \t
     * only widen it.
     */
    private int minLevel = 1;
    private int maxLevel = 3;
    private boolean hyperlinks = false;
    /**
     * Keys are lowercased style names from the \t argument, so lookups in getLevelForStyle must
     * lowercase too.
     */
    private Map<String, Integer> styleLevels = null;
    /**
     * When set, each entry's text is followed by this string instead of a tab to the right-aligned
     * page-number stop.
     */
    private String separator = null;
    private boolean pageNumbers = true;

    /**
     * Builds the base field from the source's instruction alone (not simple, no char field, no
     * body), then copies the parsed settings instead of re-parsing; the style map is copied into a
     * new HashMap so the two fields don't share it.
     */
    public ElementFieldTOC(ElementFieldTOC src) {
        super(false, null, src.instruction, null);
        this.flags = src.flags;
        this.minLevel = src.minLevel;
        this.maxLevel = src.maxLevel;
        this.hyperlinks = src.hyperlinks;
        this.styleLevels = new HashMap(src.styleLevels);
        this.separator = src.separator;
        this.pageNumbers = src.pageNumbers;
    }

    public ElementFieldTOC(ElementFieldTOC src, int copyMode ) {
        super(src, copyMode);
        this.flags = src.flags;
        this.minLevel = src.minLevel;
        this.maxLevel = src.maxLevel;
        this.hyperlinks = src.hyperlinks;
        this.styleLevels = new HashMap(src.styleLevels);
        this.separator = src.separator;
        this.pageNumbers = src.pageNumbers;
    }

    /**
     * copyProps is ignored, and the assertion only admits copyBody 0.
     */
    public ElementFieldTOC copy(int copyProps, int copyBody) {
        AssertException._assert(copyBody == 0);     // todo: support this at some point
        return new ElementFieldTOC(this, copyBody);
    }


    /**
     * items[0] is the field name, so switch scanning starts at 1; a switch that takes an argument
     * advances ind past it. For example items {"TOC","\o","1-3","\h"} give FLAG_OUTLINE, levels
     * 1..3 and hyperlinks on.
     */
    public ElementFieldTOC(boolean isSimple, String command, ListBody body) {
        super(isSimple, null, command, body);
        styleLevels = new HashMap<String, Integer>();

        String[] items = splitCommand(command);
        int ind;
        for( ind=1; ind<items.length; ind++ ) {
            if( items[ind].equalsIgnoreCase("\\n") ) {
                // removes page numbers (and skips a following level argument if there is one).
                pageNumbers = false;
                // The item after \n is consumed only when it begins with a digit, so a following
                // switch such as \h is still parsed.
                if( ind < (items.length-1) && items[ind+1].length() > 0 && items[ind+1].charAt(0) != '\\' && Character.isDigit(items[ind+1].charAt(0)) ) {
                    DebugException2.breakIfDebug();
                    ind++;
                }
            } else if( items[ind].equalsIgnoreCase("\\p") ) {
                // separator used instead of a tab and page number
                if( ind < (items.length-1) ) {
                    ind++;
                    separator = items[ind];
                }
            } else if( items[ind].equalsIgnoreCase("\\h") ) {
                // headings are hyperlinks
                hyperlinks = true;
            } else if( items[ind].equalsIgnoreCase("\\l") ) {
                // level range handled the same as \o
                DebugException2.breakIfDebug();
                AssertException._assert(false);
                flags |= FLAG_LIST;
                if( ind < (items.length-1) ) {
                    ind++;
                    parseLevelRange(items[ind]);
                }
            } else if( items[ind].equalsIgnoreCase("\\o") ) {
                flags |= FLAG_OUTLINE;
                // The level range after \o is optional; it is taken only when the next item is not
                // itself a switch.
                if( ind < (items.length-1) && items[ind+1].charAt(0) != '\\' ) {
                    ind++;
                    parseLevelRange(items[ind]);
                }
            } else if( items[ind].equalsIgnoreCase("\\t") ) {
                flags |= FLAG_STYLES;
                // paragraph styles used
                StringTokenizer tok = new StringTokenizer(items[++ind], ",");
                while( true ) {
                    if( !tok.hasMoreTokens() )
                        break;
                    String name = tok.nextToken().trim();
                    if( !tok.hasMoreTokens() )
                        break;
                    int num = Integer.parseInt(tok.nextToken().trim());
                    styleLevels.put(name.toLowerCase(), num);
                    if( num < minLevel )
                        minLevel = num;
                    if( num > maxLevel )
                        maxLevel = num;
                }
            } else
                if( ind < (items.length-1) && items[ind+1].charAt(0) != '\\' )
                    ind++;      // unknown, but with value to go with, so skip over it
        }

        if( this.flags == 0 )
            this.flags = FLAG_OUTLINE;
    }

    /**
     * Expects a three-character "d-d" string, so only single-digit levels; for "2-4" the dash is
     * at 1, giving minLevel 2 and maxLevel 4.
     */
    private void parseLevelRange(String nums) {
        AssertException._assert(nums.length() == 3);
        int pos = nums.indexOf('-');
        minLevel = Integer.parseInt(nums.substring(0, pos));
        maxLevel = Integer.parseInt(nums.substring(pos + 1));
    }

    public int getFlags() {
        return flags;
    }

    public boolean hasListBody() {
        return true;
    }

    /**
     * paraOn must be non-null because its width and props size the page-number tab stop. listParas
     * holds ParaPair records, possibly for several TOCs, in the order the entries are to appear.
     */
    public void rebuildEntries(DocHeader hdr, ElementSection sectOn, ElementPara paraOn, List listParas) throws TemplateParseException {
        if( sectOn == null )
            sectOn = hdr.getSection();
        Element elemOn;
        ElementParaProps props;
        int num;
        ElementChar chrOn;
        ElementChar lastChar = null;


        // first remove any old entries (whilst recording the paragraph props).
        boolean skipPara = false;
        // Indexed by TOC level: slot n keeps the props of the first old paragraph whose style is
        // "TOC n", so its formatting carries over into the regenerated entries.
        ArrayList<ElementParaProps> listProps = new ArrayList<ElementParaProps>();

        for( Iterator iterator = this.body.iterator(); iterator.hasNext(); ) {
            elemOn = (Element) iterator.next();

            if( !(elemOn instanceof  ElementPara) )
                continue;
            props = ((ElementPara) elemOn).getParaProps();
            // The "TOC" prefix test is case-insensitive; a style like "toc 2" yields level 2 after
            // trimming, while "TOCHeading" fails parseInt and is ignored.
            if( props.getStyle() == null || !props.getStyle().toUpperCase().startsWith("TOC") )
                continue;
            try {
                num = Integer.parseInt(props.getStyle().substring(3).trim());
            } catch(NumberFormatException ex) {
                continue;
            }
            // Pads with nulls up to index num, and only the first paragraph seen for a level is
            // recorded.
            while( listProps.size() <= num )
                listProps.add(null);
            if( listProps.get(num) == null )
                listProps.set(num, props);
        }
        // The body is cleared only after its TOC paragraph props were harvested above; the new
        // entries are then added through tocBody, built over this cleared body.
        this.body.clear();
        DocBody tocBody = new DocBody(this.body, hdr);

        // Shared across all entries of this rebuild, so successive numbered headings in the same
        // list count upward instead of each restarting.
        Map<Integer, int[]> listNumbers = new HashMap();       // key=listid, value=list level for each char level in the list

        // Right-aligned stop with a '.' leader at the paragraph's content width less 10 twips plus
        // its right indent; a width of 9000 with no right indent puts the stop at 8990.
        int twips = paraOn.computeWidth(sectOn, true, 0, null, null, null, true) - 10;  // minus a pixel
        twips += paraOn.getParaProps().getIndent().getRight();
        TabAttributes tabPageNum = new TabAttributes(twips, 'r', '.');

        for( Object listPara : listParas ) {
            ParaPair pp = (ParaPair) listPara;

            if( pp.getToc() != this )   // skip paragraphs in other tables of contents
                continue;
            if( pp.getLevel() < minLevel || maxLevel < pp.getLevel() )
                continue;

            // The same id names the hyperlink target and the PAGEREF argument, so both point at
            // the heading's existing bookmark or at a newly generated name.
            String refId = (pp.getMark() != null) ? pp.getMark().getName() : ElementMark.generateTocName();
            String bullet = null;
            // Must run before formatting the bullet so the counters already include this
            // paragraph.
            updateListNumbers(hdr, pp.getPara(), listNumbers, true);

            // if the para has a paralist id, we need to update numbering.
            if( pp.getPara().getParaProps().hasListIndex() ) {
                ParaList paraList = hdr.getResolvedParaListForIndex(pp.getPara().getParaProps().getNumbering().getListId());
                int[] numbers = listNumbers.get(paraList.getListId());
                ParaSubList list = hdr.getParaSubList(pp.getPara().getParaProps().getNumbering().getListId(),
                        pp.getPara().getParaProps().getListLevel());
                bullet = list.formatText(numbers, true, false);
            }

            // implement para props
            if( skipPara ) {
                ParaStyle style = hdr.getTocStyle(pp.getLevel());
                if( style != null && (paraOn.getParaProps().getStyle() == null || !style.getStyleId().equals(paraOn.getParaProps().getStyle())) ) {
                    paraOn.getParaProps().copyFrom(style.getParaProps());
                    paraOn.getParaProps().setStyle(style.getStyleId());
                }
            }
            else {
                // Each entry starts a new paragraph from the TOC style for its level, falling back
                // to the default paragraph style, or to bare props when neither exists.
                ParaStyle style = hdr.getTocStyle(pp.getLevel());
                if( style == null ) {
                    style = hdr.getDefaultStyle(ParaStyle.TYPE_PARAGRAPH);
                    if( style != null )
                        paraOn = new ElementPara(style.getParaProps());
                    else
                        paraOn = new ElementPara();
                } else {
                    paraOn = new ElementPara(style.getParaProps());
                    paraOn.getParaProps().setStyle(style.getStyleId());
                }

                paraOn.getParaProps().copyFrom(paraOn.getParaProps());      // copies the props onto themselves
                // Props harvested from an old TOC paragraph at this level override the style's
                // props.
                if( listProps.size() > pp.getLevel() && listProps.get(pp.getLevel()) != null )
                    paraOn.getParaProps().overrideWith(listProps.get(pp.getLevel()));

                tocBody.addElement(paraOn);

                // The entry's first character run takes the TOC style's char props, otherwise
                // those of the style the paragraph names; that style must then exist.
                if( style != null && style.getCharProps() != null )
                    chrOn = new ElementChar(style.getCharProps());
                else {
                    chrOn = new ElementChar(hdr.getStyleByName(paraOn.getParaProps().getStyle()).getCharProps());
                }

                chrOn.copyFrom(chrOn);
                tocBody.addElement(chrOn);
            }

            // insert list numbers.
            if( bullet != null && bullet.length() > 0 )
                tocBody.addElement(new ElementText(bullet+" "));

            // The link opens before the entry text and is closed after the page reference, so the
            // whole entry, page number included, is the link.
            if( hyperlinks ) {
                ElementLink link = new ElementLink(refId, 1);
                tocBody.addElement(link);
            }

            // The run before the entry text starts from the paragraph style's char props, or from
            // the paragraph's first char when it has no style. When a harvested old paragraph for
            // this level has a char style, its char props are applied as explicit differences;
            // otherwise a warning is logged.
            props = (pp.level < listProps.size()) ? listProps.get(pp.level) : null;
            String paraStyle = paraOn.getParaProps().getStyle();
            if( paraStyle != null )
                chrOn = new ElementChar(hdr.getStyleByName(paraOn.getParaProps().getStyle()).getCharProps());
            else
                chrOn = new ElementChar(paraOn.getFirstChar());
            if( props != null && props.getCharStyle() != null )
                chrOn.setDiffAsExplicit(new ElementChar(props.getCharProps()));
            else
                log.warn(String.format("Missing para props for table of contents level %d.", pp.level));

            if( tocBody.findTopElement() instanceof ElementChar ) {
                tocBody.getLastElement();
            }
            tocBody.addElement(chrOn);

            // With no separator the page number sits behind a tab; the paragraph gets the
            // page-number stop only when it has no tab or its tab is at position 0.
            if( separator == null ) {
                tocBody.addElement(new ElementText(pp.getText()));
                if( pageNumbers && tabPageNum != null ) {
                    if( paraOn.getParaProps().findTab((ElementSection) null) == null || paraOn.getParaProps().findTab((ElementSection) null).getPosition() == 0 )
                        paraOn.getParaProps().addTab(new TabAttributes(tabPageNum.getPosition(), tabPageNum.getAlignment(), tabPageNum.getLeader()));
                    tocBody.addElement(new ElementTab(tabPageNum));
                }
            }
            else
                tocBody.addElement(new ElementText(pp.getText()+separator));

            // Emits a PAGEREF field (with \h when entries are links) whose first text is the
            // source paragraph's field index; updatePageNumbers later sets the real value.
            // createWithElement returns an array and only its first element is used.
            if( pageNumbers ) {
                ElementFieldPageRef pr = (ElementFieldPageRef) ElementField.createWithElement(hdr, lastChar, true,
                        "PAGEREF " + refId + (hyperlinks ? " \\h" : ""), new ElementText(Integer.toString(pp.getPara().getFieldIndex())))[0];
                // Links the reference to the source paragraph so updatePageNumbers can match it by
                // reference id.
                pr.setParagraph(pp.getPara());
                tocBody.addElement(pr);
                tocBody.addElement(new ElementFieldEnd(pr));
            }

            if( hyperlinks )
                tocBody.addElement(new ElementLinkEnd());

            if( !skipPara )
                tocBody.addElement(new ElementParaEnd(paraOn));
            skipPara = false;
        }
    }


    // increments the indexes for thisPara (so we can output the list number for thisPara).
    private static void updateListNumbers(DocHeader destHdr, ElementPara thisPara, Map<Integer, int[]> listNumbers, boolean incLast) {
        // numbers[k] is the counter for list level k. If the array already reaches this level,
        // deeper counters are trimmed, or at the same depth the counter is reset to the level
        // number the list index defines. Otherwise a new array is built from index level numbers,
        // sub-list starts or 1, with old counters copied over the prefix. For a first paragraph at
        // level 1 the array becomes [1,1]. A second level-1 paragraph then gives [1,2], and a
        // following level-0 paragraph trims and increments to [2].
        if( thisPara.getParaProps().hasListIndex() ) {
            ParaListIndex listIndex = destHdr.getParaListIndex(thisPara.getParaProps().getNumbering().getListId());
            ParaList list = destHdr.getResolvedParaList(listIndex.getListId());
            Integer id = list.getListId();
            int[] numbers = listNumbers.get(id);
            if( numbers != null && numbers.length > thisPara.getParaProps().getListLevel() ) {
                if( numbers.length > thisPara.getParaProps().getListLevel() + 1 ) {
                    // deeper levels present, trim them.
                    int[] tmp  = new int[thisPara.getParaProps().getListLevel()+1];
                    System.arraycopy(numbers, 0, tmp, 0, tmp.length);
                    numbers = tmp;
                    listNumbers.put(id, numbers);
                } else {
                    // same level, take the level number if the list index defines it.
                    if( listIndex.hasLevel(thisPara.getParaProps().getListLevel())) {
                        numbers[thisPara.getParaProps().getListLevel()] = listIndex.getLevelNumber(thisPara.getParaProps().getListLevel());
                        // The decrement here and the increment at the end cancel, so a level with
                        // an explicit number shows exactly that number.
                        if( incLast )
                            numbers[thisPara.getParaProps().getListLevel()]--;
                        listNumbers.put(id, numbers);
                    }
                }
            } else {
                // level not found - increment (or create) higher level(s)
                int[] tmp = new int[thisPara.getParaProps().getListLevel()+1];
                for( int ind=0; ind<tmp.length; ind++ )
                    if( listIndex.hasLevel(ind) )
                        tmp[ind] = listIndex.getLevelNumber(ind);
                    else
                        if( ind < listIndex.maxSubCount(list) )
                            tmp[ind] = listIndex.resolveSubList(ind, list).getStart().getValue();
                        else
                            tmp[ind] = 1;       // default start is 1
                if( numbers != null )
                    System.arraycopy(numbers, 0, tmp, 0, numbers.length);
                numbers = tmp;
                listNumbers.put(id, numbers);
                if( incLast)
                    numbers[thisPara.getParaProps().getListLevel()]--;
            }
            if( incLast)
                numbers[thisPara.getParaProps().getListLevel()]++;
        }
    }

    /**
     * Walks this TOC and any TOC elements chained after it. Alignment, the current char, the
     * current tab and diffRight are tracked so a re-measured page number can move its text and
     * resize the tab before or after it.
     */
    public void updatePageNumbers(DocHeader hdr, List<ParaPair> listParas) {
        FontAttributes fa;
        int textWidth;
        char align = 'l';
        ElementChar chrOn = null;
        ElementTab tabOn = null;
        DocIterator itBody;
        Element elem;
        int pNum;

        int diffRight = 0;
        for( Element elemOn=this; elemOn instanceof ElementFieldTOC; elemOn=((ElementFieldTOC)elemOn).getNext() ) {
            ElementFieldTOC tocElement = (ElementFieldTOC) elemOn;
            for( itBody = new DocIterator(tocElement.body); itBody.hasNext(); ) {
                elem = itBody.advance();
                // A new paragraph resets alignment to the paragraph's own, forgets the char run
                // and drops any pending rightward shift.
                if( elem instanceof ElementPara ) {
                    align = ((ElementPara)elem).getParaProps().getAlignment().getValue();
                    chrOn = null;
                    diffRight = 0;
                }
                else if( elem instanceof ElementTab ) {
                    tabOn = (ElementTab) elem;
                    align = tabOn.getAttributes().getAlignment();
                    // diffRight is consumed only by a tab that comes straight after the shifted
                    // page number, since any other element clears it.
                    if( diffRight != 0 ) {
                        DebugException2.breakIfDebug();
                        // previous page number moved right by diffRight, so shrink this tab by it.
                        tabOn.setWidth(tabOn.getWidth() - diffRight);
                        diffRight = 0;
                    }
                }
                else {
                    diffRight = 0;
                    if( elem instanceof ElementChar )
                        chrOn = (ElementChar) elem;
                    else if( elem instanceof ElementPosition )
                        tabOn = null;
                    else
                    if( elem instanceof ElementFieldPageRef ) {
                        ElementFieldPageRef pr = (ElementFieldPageRef) elem;

                        // Finds the ParaPair whose paragraph is the one this reference points to;
                        // the loop stops at the first match.
                        for( ParaPair pp : listParas ) {
                            if( pp.getPara().getReferenceId() != pr.getParagraph().getReferenceId() )
                                continue;

                            // width is the page-number text's previously stored indent width,
                            // compared below with the fresh measurement.
                            int width = 0;
                            if( chrOn != null ) {
                                ElementText text = findPageNumberText(pr);
                                if( text != null )
                                    width = text.getIndentTwips();
                            }
                            // Page number is the paragraph's field index plus one for each
                            // TYPE_BREAK element in its body; index 4 with two breaks gives 6.
                            pNum = pp.getPara().getFieldIndex();
                            for( Iterator iterator = pp.getPara().getListBody().iterator(); iterator.hasNext(); ) {
                                Element el = (Element) iterator.next();
                                if( el.getType() == TYPE_BREAK )
                                    pNum++;
                            }

                            pr.setPageNumber(pNum);
                            if( chrOn != null ) {
                                ElementText text = findPageNumberText(pr);
                                if( text != null ) {
                                    fa = hdr.findFontByName(chrOn.resolveFont().getName());
                                    textWidth = 0;
                                    try {
                                        // Font size is halved and the measured value multiplied by
                                        // 20 before comparison; if measuring throws, textWidth
                                        // stays 0.
                                        textWidth = (int) (textMeasurer.measureText(fa.getDisplayName(), chrOn.getEffectiveFontSize()/2f, fa.getFamily(), 0, text.getText(), true) * 20);
                                    } catch( Exception ex ) { DebugException2.breakIfDebug(); }
                                    if( textWidth != width ) {
                                        text.setIndentTwips(textWidth);
                                        int diffLeft;
                                        // For a right-aligned stop the growth shifts text left:
                                        // old 200, new 300 gives diffLeft 100, moving text 100
                                        // left and shrinking the preceding tab by 100. Left
                                        // alignment leaves diffRight 100 for the next tab, centre
                                        // splits the growth in half, and 'j' or 'd' shifts
                                        // nothing.
                                        switch( align ) {
                                            case 'c':
                                                DebugException2.breakIfDebug();
                                                diffLeft = diffRight = (textWidth - width)/2;
                                                break;
                                            case 'j':
                                            case 'd':
                                                diffRight = diffLeft = 0;
                                                DebugException2.breakIfDebug();    // ignore the last tab
                                                break;
                                            case 'r':
                                                diffRight = 0;
                                                diffLeft = textWidth - width;
                                                break;
                                            default:
                                                diffLeft = 0;
                                                diffRight = textWidth - width;
                                                break;
                                        }
                                        text.setPosX(text.getPosX() - diffLeft);
                                        if( tabOn != null )
                                            tabOn.setWidth(tabOn.getWidth()-diffLeft);
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first text element in the reference's body, or null when it has none.
     */
    private ElementText findPageNumberText(ElementFieldPageRef pr) {
        for( Iterator iterator = pr.body.iterator(); iterator.hasNext(); ) {
            Element elem = (Element) iterator.next();
            if( elem instanceof ElementText )
                return (ElementText) elem;
        }
        return null;
    }

    /**
     * Returns the TOC level for a style, or -1 when it is not listed. \t mappings are tried first
     * by display name, then by style id, without range checks. The outline check follows the
     * basedOn chain until a heading level is found. So a style with no heading level, based on a
     * level-2 heading, yields 2 when 2 is within minLevel..maxLevel.
     */
    public int getLevelForStyle(DocHeader hdr, String styleName) {
        if( (this.flags & FLAG_STYLES) != 0 ) {
            ParaStyle style = hdr.getStyleOrDefault(styleName, 1);
            Integer level = styleLevels.get(style.getDisplayName().toLowerCase());
            if( level == null )
                level = styleLevels.get(style.getStyleId().toLowerCase());
            if( level != null )
                return level;
        }

        if( (this.flags & FLAG_OUTLINE) != 0 ) {
            ParaStyle styleOn = hdr.getStyleOrDefault(styleName, 1);
            int level = styleOn.getHeadingLevel();
            while( level == -1 && styleOn.getBasedOn() != null && styleOn.getBasedOn().length() > 0 ) {
                styleOn = hdr.getStyleOrDefault(styleOn.getBasedOn(), 1);
                level = styleOn.getHeadingLevel();
            }
            if( minLevel <= level && level <= maxLevel )
                return level;
        }

        if( (this.flags & FLAG_LIST) != 0 )
            AssertException._assert(false);

        return -1;
    }


    public String queryableName() {
        return "fieldtoc";
    }
    public String toString() {
        return "field-toc{"+super.toString()+"}";
    }
    
    /**
     * Delegates to copy, so the same copyBody restriction applies.
     */
    public Element duplicate(int i, int i1) {
        return copy(i, i1);
    }

    /**
     * Immutable record linking a source paragraph to its TOC level, bookmark, entry text and the
     * TOC it belongs to; rebuildEntries filters on getToc and reads level directly.
     */
    public static class ParaPair {
        private int level;
        private ElementPara para;
        private ElementMark mark;
        private String text;
        private ElementFieldTOC toc;

        public ParaPair(int level, ElementPara para, ElementMark mark, String text, ElementFieldTOC toc) {
            this.level = level;
            this.para = para;
            this.mark = mark;
            this.text = text;
            this.toc = toc;
        }

        public int getLevel() {
            return level;
        }

        public ElementPara getPara() {
            return para;
        }

        public ElementMark getMark() {
            return mark;
        }

        public String getText() {
            return text;
        }

        public ElementFieldTOC getToc() {
            return toc;
        }
    }

    private static Log log = Log.getLogger(ElementFieldTOC.class);

    /**
     * A single static measurer is shared by every instance for page-number widths.
     */
    private static FontMeasurer textMeasurer = new FontMeasurer(0, null);
}
