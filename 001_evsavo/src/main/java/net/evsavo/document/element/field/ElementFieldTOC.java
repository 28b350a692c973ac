/*
 * Models a table-of-contents field: the constructor reads the switches in its command text into
 * inclusion flags, an inclusive level range, a style-to-level map, a separator and hyperlink and
 * page-number options. getOutlineLevel uses those settings to decide which TOC level, if any, a
 * paragraph style earns. rebuildEntries takes the ParaPair records aimed at this field, first
 * harvests per-level and per-link entry styles from the old body, then clears the body and writes
 * one styled paragraph per entry with an optional bullet, link, text, tab and PAGEREF field.
 * alignPageNumbers later walks this field and any chained TOC fields, refreshing each PAGEREF's
 * page number and shifting the text or tab when the number's measured width changes.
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
import net.evsavo.document.TabsProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DebugSupport;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.AssertException;
import net.evsavo.util.ImportPair;
import net.evsavo.xmlreport.TextMeasurer;

/**
 * Inclusion flags are bits ORed into one int; a command that sets none of them (for example one
 * with only \h or \n) falls back to FLAG_OUTLINE at the end of the parsing constructor.
 */
public class ElementFieldTOC extends ElementField
{
    // include Outline levels (in styles or direct)
    public static final int FLAG_OUTLINE = 1;
    // include list levels
    public static final int FLAG_LIST_LEVELS = 2;
    // include paragraphs from styles
    public static final int FLAG_STYLES = 4;
    // include paragraphs that have SEQ fields - the ones that are sequential with this toc (like Figure #1 and Figure #2 or Table 1, Table 2)
    public static final int FLAG_SEQUENTIAL = 8;

    /**
     * Bitmask of the FLAG_ constants; tested with & in getOutlineLevel and usesSequentialStyles.
     */
    private int flags = 0;
    /**
     * minLevel and maxLevel form an inclusive range that filters entries in rebuildEntries; a
     * range argument to \o replaces both values, while \t pairs can only widen them.
     */
    private int minLevel = 1;
    private int maxLevel = 3;
    /**
     * Set by \h; makes each entry sit inside an ElementLink/ElementLinkEnd pair and adds \h to its
     * PAGEREF command.
     */
    private boolean hyperlinks = false;
    /**
     * Keys are lowercased style names from the \t switch, so lookups in getOutlineLevel are
     * case-insensitive.
     */
    private Map<String, Integer> styleLevels = null;
    /**
     * Set by \p; when non-null, the entry text is followed by this string instead of a tab, but a
     * page number is still written if showPageNumbers holds.
     */
    private String separator = null;
    /**
     * Cleared by \n; controls both the page-number tab and the PAGEREF field of each entry.
     */
    private boolean showPageNumbers = true;

    /**
     * Copies only the parsed switch settings; the super call gets null for the body, so the new
     * field starts with no entries. The style map is put into a new HashMap so later \t changes on
     * one copy do not reach the other.
     */
    public ElementFieldTOC(ElementFieldTOC src)
    {
        super(false, null, src.command, null);
        flags = src.flags;
        minLevel = src.minLevel;
        maxLevel = src.maxLevel;
        hyperlinks = src.hyperlinks;
        styleLevels = new HashMap<String, Integer>(src.styleLevels);
        separator = src.separator;
        showPageNumbers = src.showPageNumbers;
    }

    /**
     * Same settings copy as above, but the base part is copied through the copyMode-aware super
     * constructor.
     */
    public ElementFieldTOC(ElementFieldTOC src, int copyMode)
    {
        super(src, copyMode);
        flags = src.flags;
        minLevel = src.minLevel;
        maxLevel = src.maxLevel;
        hyperlinks = src.hyperlinks;
        styleLevels = new HashMap<String, Integer>(src.styleLevels);
        separator = src.separator;
        showPageNumbers = src.showPageNumbers;
    }

    /**
     * Only a copy with copyBody equal to 0 is allowed (asserted); copyProps is not used here.
     */
    public ElementFieldTOC copy(int copyProps, int copyBody)
    {
        AssertException._assert(copyBody == 0);
        return new ElementFieldTOC(this, copyBody);
    }


    /**
     * items[0] is the field name, so parsing starts at index 1. Example: "TOC \o 1-3 \h" gives
     * items[1] "\o", which sets FLAG_OUTLINE; "1-3" does not start with a backslash, so it is
     * consumed as the range (min 1, max 3); "\h" then sets hyperlinks.
     */
    public ElementFieldTOC(boolean isSimple, String command, ListBody body)
    {
        super(isSimple, null, command, body);

        styleLevels = new HashMap<String, Integer>();
        String[] items = splitCommand(command);

        for (int ind = 1; ind < items.length; ind++)
        {
            // \n turns page numbers off; a following token that starts with a digit is treated as
            // its argument and skipped.
            if (items[ind].equalsIgnoreCase("\\n"))
            {
                showPageNumbers = false;
                if ((ind < (items.length - 1)) && (items[ind+1].length() > 0) && (items[ind+1].charAt(0) != '\\') && Character.isDigit(items[ind+1].charAt(0)))
                {
                    DebugSupport.breakpoint();
                    ind++;
                }
            }
            else if (items[ind].equalsIgnoreCase("\\p"))
            {
                // The separator is the next token taken as is, even if it begins with a backslash.
                if (ind < (items.length - 1))
                {
                    ind++;
                    separator = items[ind];
                }
            }
            else if (items[ind].equalsIgnoreCase("\\h"))
            {
                hyperlinks = true;
            }
            else if (items[ind].equalsIgnoreCase("\\c"))
            {
                flags |= FLAG_SEQUENTIAL;
            }
            else if (items[ind].equalsIgnoreCase("\\l"))
            {
                DebugSupport.breakpoint();
                AssertException._assert(false);
                flags |= FLAG_LIST_LEVELS;
                if (ind < (items.length - 1))
                {
                    ind++;
                    parseLevelRange(items[ind]);
                }
            }
            else if (items[ind].equalsIgnoreCase("\\o"))
            {
                // The level range after \o is optional; it is read only when the next token is not
                // another switch.
                flags |= FLAG_OUTLINE;
                if ((ind < (items.length - 1)) && (items[ind+1].charAt(0) != '\\'))
                {
                    ind++;
                    parseLevelRange(items[ind]);
                }
            }
            else if (items[ind].equalsIgnoreCase("\\t"))
            {
                // The argument is a comma list of name,level pairs. Example: "Title,1,Note,5"
                // stores title to 1 and note to 5 and widens maxLevel from 3 to 5. A trailing name
                // with no level is dropped by the break below.
                flags |= FLAG_STYLES;
                StringTokenizer tok = new StringTokenizer(items[++ind], ",");
                while (tok.hasMoreTokens())
                {
                    String name = tok.nextToken().trim();
                    if (!tok.hasMoreTokens())
                        break;
                    // A level that is not a number makes Integer.parseInt throw
                    // NumberFormatException out of the constructor.
                    int num = Integer.parseInt(tok.nextToken().trim());
                    styleLevels.put(name.toLowerCase(), num);
                    if (num < minLevel)
                        minLevel = num;
                    if (num > maxLevel)
                        maxLevel = num;
                }
            }
            else if ((ind < (items.length - 1)) && (items[ind+1].charAt(0) != '\\'))
                ind++;
        }

        // A command with only \h, \n, \p or unknown switches still builds an outline-based TOC.
        if (flags == 0)
        {
            flags = FLAG_OUTLINE;
        }
    }

    /**
     * Splits at the dash and parses both sides; the length assertion limits it to single-digit
     * ranges. Example: "2-4" gives pos 1, minLevel 2, maxLevel 4.
     */
    private void parseLevelRange(String nums)
    {
        AssertException._assert(nums.length() == 3);
        int pos = nums.indexOf('-');
        minLevel = Integer.parseInt(nums.substring(0, pos));
        maxLevel = Integer.parseInt(nums.substring(pos+1));
    }

    public int getFlags()
    {
        return flags;
    }


    @Override
    public boolean isTocField()
    {
        return true;
    }

    /**
     * During expansion we save all the markers to a List that based on the field's type (TOC, table, image, or
     * misc.) decides where they should be placed in the document where the actual TOC/Table/Image/etc. is
     * fully recreated.
     */
    public void rebuildEntries(DocHeader hdr, ElementSection sectOn, ElementPara paraOn, List listParas, Map<String, List<ElementMark>> markMap) throws TemplateParseException
    {
        // With no section given, the header's default section supplies the right edge for the
        // page-number tab.
        if (sectOn == null)
            sectOn = hdr.getDefaultSection();
        // Subtracted from the computed right edge when placing the page-number tab.
        final int PAGE_OFFSET = 10;

        ElementChar lastChar = null;
        boolean skipPara = false;
        // Indexed by the number in a "TOCn" style name found in the old body; null slots mean no
        // props for that level.
        ArrayList<ElementParaProps> listProps = new ArrayList<ElementParaProps>();
        // Maps a link target in an old entry paragraph to that paragraph's style, used only in \c
        // mode.
        Map<String, ParaStyle> sequentialTocStyles = new HashMap<String, ParaStyle>();


        // figure out what the TOC1-3 paragraph styles are
        for (Iterator iterator = body.iterator(); iterator.hasNext();)
        {
            Element elem = (Element) iterator.next();
            if (!(elem instanceof ElementPara))
                continue;

            ElementParaProps props = ((ElementPara) elem).getProps();
            // In \c mode the styles are keyed by link target rather than by TOC level, so
            // collectTocProps is skipped.
            if (usesSequentialStyles())
            {
                recordSequentialStyle(elem, props, hdr, sequentialTocStyles);
                continue;
            }
            collectTocProps(props, listProps);
        }

        // The old entries are discarded only after their styles were harvested; tocBody wraps the
        // same body, so every add below refills this field.
        body.clear();

        DocBody tocBody = new DocBody(body, hdr );

        Map<Integer, int[]> listNumbers = new HashMap<Integer, int[]>();   // maps the list id to the number used to date
        // paraOn must be non-null here. The tab position is paraOn's right edge in the section
        // minus PAGE_OFFSET plus its left indent, and the tab is right-aligned with a '.' leader.
        int twips = paraOn.calcRightEdge(sectOn, true, 0, null, null, null, true) - PAGE_OFFSET;
        twips += paraOn.getProps().getIndents().getLeft().intValue();
        TabAttributes tabPageNum = new TabAttributes(twips, 'r', '.');

        for (Object listPara : listParas)
        {
            ParaPair pp = (ParaPair)listPara;

            // Entries are matched to this field by reference, so pairs collected for another TOC
            // instance are ignored.
            if (pp.getToc() != this)
                continue;

            //if this is the default text used from this TOC field, add the text and move to next entry
            if (pp.isDefaultText())
            {
                //only add the default text once to guard against the same TOC field on the template several times
                if (isOnlyEntryForToc(pp, listParas))
                    tocBody.add(pp.getPara());
                continue;
            }

            // Entries whose level lies outside the inclusive minLevel..maxLevel range are left
            // out.
            int level = pp.getLevel();
            if (level < minLevel || maxLevel < level)
                continue;

            // Without a mark, a fresh name from ElementMark.createName becomes the link and
            // PAGEREF target.
            String refId = pp.getMark() != null ? pp.getMark().getName() : ElementMark.createName();
            String originalRefId = pp.getMark() != null ? pp.getMark().getOriginalName() : null;
            String bullet = null;
            // Counters are advanced before formatting, so the bullet shows this paragraph's own
            // number.
            updateListNumbers(hdr, pp.getPara(), listNumbers, true);
            if (pp.getPara().getProps().isList())
            {
                // figure out the bullet number
                ParaList paraList = hdr.getListForIndex(pp.getPara().getProps().getListRef().getId());
                // The counter array is keyed by the list id, which is the same key
                // updateListNumbers uses.
                int[] numbers = (int[]) listNumbers.get(paraList.getId());
                ParaSubList list = hdr.getSubList(pp.getPara().getProps().getListRef().getId(), pp.getPara().getProps().getListLevel());
                bullet = list.formatNumber(numbers, true, false);
            }

            if (skipPara)
            {
                // if we skipped the last paragraph (was empty) then adjust it
                ParaStyle style = hdr.getTocStyle(level);
                if ((style != null) && ((paraOn.getProps().getStyleName() == null) || !style.getName().equals(paraOn.getProps().getStyleName())))
                {
                    paraOn.getProps().copyFrom(style.getParaProps());
                    paraOn.getProps().setStyleName(style.getName());
                }
            } else
            {
                ParaStyle style;

                // In \c mode the style comes from the entry's original mark name matched against
                // the link targets recorded earlier; otherwise the header's TOC style for this
                // level is used.
                if (usesSequentialStyles())
                {
                    style = originalRefId != null ? sequentialTocStyles.get(originalRefId) : null;
                } else
                {
                    style = hdr.getTocStyle(level);
                }

                // With no entry style, the paragraph takes the props of the header's level-1 style
                // without setting its style name, or plain defaults if that style is missing too.
                if (style == null)
                {
                    style = hdr.getStyleForLevel(1);
                    if (style != null)
                        paraOn = new ElementPara(style.getParaProps());
                    else
                        paraOn = new ElementPara();
                } else
                {
                    paraOn = new ElementPara(style.getParaProps());
                    paraOn.getProps().setStyleName(style.getName());
                }

                paraOn.getProps().copyFrom(paraOn.getProps());
                // Props harvested from an old TOCn paragraph are merged in when one exists for
                // this level. Example: level 2 with listProps of size 3 and a non-null slot 2
                // merges that slot.
                if (listProps.size() > level && listProps.get(level) != null)
                    paraOn.getProps().mergeFrom(listProps.get(level));

                tocBody.add(paraOn);

                // TOC; Heading first char updated
                ElementChar chrOn;
                // Character props come from the chosen style, else from the header's style named
                // on the new paragraph.
                if (style != null && style.getCharProps() != null)
                    chrOn = new ElementChar(style.getCharProps());
                else
                    chrOn = new ElementChar(hdr.getParaStyle(paraOn.getProps().getStyleName()).getCharProps());
                chrOn.copyFrom(chrOn);
                tocBody.add(chrOn);
            }

            if (bullet != null && bullet.length() > 0)
            {
                // The bullet text is added before the entry text, and the same prefix is pushed
                // into the matching marks of markMap so that mark text agrees with the entry.
                String bulletAndSpace = bullet + " ";
                tocBody.add(new ElementText(bulletAndSpace));
                prefixMarkText(pp, bulletAndSpace, markMap);
            }

            if (hyperlinks)
            {
                // The link opened here is closed after the page reference, so both text and page
                // number fall inside it.
                ElementLink link = new ElementLink(refId, 1);
                tocBody.add(link);
            }

            if (separator == null)
            {
                // We need to handle where there was a tab in the original text. For instance,
                // if there was a mark on a figure caption, the text could be:
                // Figure 1 \tab text for caption

                //first check if the paragraph without the marks has a tab
                boolean paraContainsTabs = pp.getPara().getElements().containsType(8);

                // With tabs in the source paragraph, the text is split around its tab; otherwise
                // the plain collected text is used.
                if (paraContainsTabs)
                    addTabbedText(pp, tocBody);
                else
                    tocBody.add(new ElementText(pp.getText()));

                if (showPageNumbers && (tabPageNum != null))
                {
                    // if there was a tab override this, else fall back to default for TOC/TOF/TOT
                    if (pp.getTabs() != null)
                    {
                        // The entry's own tabs replace the paragraph's tabs, and a bare ElementTab
                        // uses them.
                        paraOn.getProps().setTabs(pp.getTabs());
                        tocBody.add(new ElementTab());
                    } else
                    {
                        // The default page-number tab is added only when the paragraph has no
                        // tabs; a new TabAttributes is built so each paragraph holds its own copy.
                        if ((paraOn.getProps().getTabs((ElementSection) null) == null) || (paraOn.getProps().getTabs((ElementSection) null).getCount() == 0))
                            paraOn.getProps().addTab(new TabAttributes(tabPageNum.getPosition(), tabPageNum.getAlignment(), tabPageNum.getLeader()));
                        tocBody.add(new ElementTab(tabPageNum));
                    }
                }
            } else
                tocBody.add(new ElementText(pp.getText() + separator));

            // if we were supposed to show the page we set it to the page number (or use the PAGEREF if not)
            if (showPageNumbers)
            {
                // TOC; Page ref on right updated
                ElementFieldPageRef pr = (ElementFieldPageRef) createFields(hdr, lastChar, true, "PAGEREF " + refId + (hyperlinks ? " \\h" : ""), new ElementText(java.lang.Integer.toString(pp.getPara().getPageNumber())))[0];
                pr.setPara(pp.getPara());
                tocBody.add(pr);
                tocBody.add(new ElementFieldEnd(pr));
            }

            if (hyperlinks)
                tocBody.add(new ElementLinkEnd());

            if (!skipPara)
                tocBody.add(new ElementParaEnd(paraOn));
            skipPara = false;
        }
    }

    /**
     * Returns false when the pair has no TOC or when any other pair in the list (by equals) points
     * to an equal TOC. So default text is written only when it is the sole pair for that field.
     */
    private boolean isOnlyEntryForToc(ParaPair pp, List<ParaPair> listParas)
    {
        if (pp.getToc() == null)
            return false;

        //go through list and see if only the one entry has this toc field
        ElementFieldTOC toc = pp.getToc();

        for (ParaPair paraPair : listParas)
        {
            if (paraPair.equals(pp))
                continue;

            if (toc.equals(paraPair.getToc()))
                return false;
        }
        return true;
    }

    /**
     * Adds text to the given DocBody removing the SEQ contents and dealing with tabs.
     */
    private void addTabbedText(ParaPair pp, DocBody tocBody)
    {
        ImportPair<Integer, Integer> loopIndices = findMarkRange(pp);
        int startIndex = loopIndices.first;
        int endIndex = loopIndices.second;

        //if an appropriate mark was found then split the text at the tab if a tab exists
        if (startIndex != -1)
        {
            ElementTab tab = splitAtTab(startIndex, endIndex, pp, tocBody);

            //if tab is null then a tab wasn't added so add the original para text
            if (tab != null)
                return;
        }
        
        //add the entire text if it wasn't added after the mark
        tocBody.add(new ElementText(pp.getText()));
    }

    /**
     * Add the text and tab given the original parapair and the start and end indices. Includes the text in between the
     * given indices. This method assumes there is only one tab element in the indexed range.
     *
     * @return the tab added, or null if the range holds no tab
     */
    private ElementTab splitAtTab(int startIndex, int endIndex, ParaPair pp, DocBody tocBody)
    {
        // Walks the indices strictly between startIndex and endIndex. Text and field results
        // before the first tab form the left part; after it, text and field results form the right
        // part and any later tab is not copied. Other element kinds add nothing.
        ElementTab tab = null;
        StringBuilder textBeforeTab = new StringBuilder();
        StringBuilder textAfterTab = new StringBuilder();
        for (int i = startIndex + 1; i < endIndex; i++)
        {
            Element e = (Element) pp.getPara().getElements().get(i);

            if (tab == null)
            {
                if (e instanceof ElementTab)
                    tab = new ElementTab((ElementTab) e);
                else if (e instanceof ElementText)
                    textBeforeTab.append(((ElementText) e).getText());
                else if (e instanceof ElementField)
                {
                    ElementField seq = (ElementField) e;
                    textBeforeTab.append(seq.getResultText());
                }
            } else
            {
                if (e instanceof ElementText)
                    textAfterTab.append(((ElementText) e).getText());
                else if (e instanceof ElementField)
                {
                    ElementField seq = (ElementField) e;
                    textAfterTab.append(seq.getResultText());
                }
            }
        }

        if (tab == null)
            return null;

        //add the text/tab
        tocBody.add(new ElementText(textBeforeTab.toString()));
        tocBody.add(tab);
        tocBody.add(new ElementText(textAfterTab.toString()));
        return tab;
    }

    /**
     * Searches the given paraPair to find index range between the first mark and its corresponding markend.
     * The endIndex must reach its corresponding markend. If the startIndex is greater than -1 then a suitable startIndex was found.
     */
    private ImportPair<Integer, Integer> findMarkRange(ParaPair pp)
    {
        // endIndex defaults to the last element index, so with no closing markend the range runs
        // to the paragraph's end.
        int startIndex = -1;
        int endIndex = pp.getPara().getElements().size() - 1;

        //use a stack to keep track of nested marks
        java.util.Stack<ElementMark> markStack = new java.util.Stack<ElementMark>();

        //search paragraph for matching mark and markend pair
        for (int i = 0; i < pp.getPara().getElements().size(); i++)
        {
            Element e = (Element) pp.getPara().getElements().get(i);
            // Each mark moves startIndex to itself, so the range starts after the last mark seen
            // before the closing markend.
            if (e instanceof ElementMark)
            {
                startIndex = i;
                markStack.push((ElementMark) e);
            } else if (e instanceof ElementMarkEnd)
            {
                if (!markStack.isEmpty())
                {
                    markStack.pop();
                    // A markend right after its mark marks an empty bookmark; the start moves past
                    // it and the search goes on. Example: [Mark, Text, Tab, Text, MarkEnd] gives
                    // start 0, end 4, so splitAtTab reads indices 1 to 3.
                    if (i == startIndex + 1)
                        startIndex = i;
                    else if (markStack.isEmpty())
                    {
                        endIndex = i;
                        break;
                    }
                }
            }
        }

        return new ImportPair<Integer, Integer>(startIndex, endIndex);
    }

    /**
     * Paragraphs without a style name or without the element findFirst(12) returns are ignored;
     * otherwise the link target maps to the style object looked up by name. A later paragraph with
     * the same target overwrites an earlier one.
     */
    private void recordSequentialStyle(Element elem, ElementParaProps props, DocHeader hdr, Map<String, ParaStyle> sequentialTocStyles)
    {
        if (props.getStyleName() == null)
            return;

        //get the link id from the para
        ElementLink linkInPara = (ElementLink) ((ElementPara) elem).findFirst(12);

        if (linkInPara == null)
            return;

        //add the paraStyle to a list which will match up the link id's to those found in field-toc's
        ParaStyle style = hdr.getParaStyle(props.getStyleName());
        sequentialTocStyles.put(linkInPara.getTarget(), style);
    }

    /**
     * Matches style names starting with "TOC" in any case. Example: "TOC2" gives substring "2",
     * num 2; the list is padded with nulls up to index 2 and slot 2 is filled only if still empty,
     * so the first paragraph of each level wins. "TOC Heading" fails parsing and is ignored.
     */
    private void collectTocProps(ElementParaProps props, List<ElementParaProps> listProps)
    {
        if (props.getStyleName() == null || !props.getStyleName().toUpperCase().startsWith("TOC"))
            return;

        int num;
        try
        {
            num = Integer.parseInt(props.getStyleName().substring(3).trim());
        } catch (NumberFormatException ex)
        {
            return;
        }

        while (listProps.size() <= num)
            listProps.add(null);
        if (listProps.get(num) == null)
            listProps.set(num, props);
    }

    /**
     * markMap is keyed by entry text; only marks whose name equals the mark found in the source
     * paragraph get the prefixed text, so other entries with the same text are not changed.
     */
    private static void prefixMarkText(ParaPair pp, String bulletText, Map<String, List<ElementMark>> markMap)
    {
        String paraText = pp.getText();

        //if the reference id does not exist, exit
        if (pp.getPara().findFirst(23) == null)
            return;
        
        String paraToc = ((ElementMark) pp.getPara().findFirst(23)).getName();

        List<ElementMark> marksForText = markMap.get(paraText);

        if (marksForText != null)
        {
            //loop through the marks from this text, find the correct toc entry and prefix its text with bulletText
            for (ElementMark mark : marksForText)
            {
                if (mark.getName().equals(paraToc))
                    mark.setText(bulletText + paraText);
            }
        }
    }

    /**
     * Keeps one counter array per list id, one slot per level, and with incLast advances the slot
     * for this paragraph's level. Example: a level-1 paragraph with no counters and starts of 1
     * builds [1,1], drops it to [1,0], then increments to [1,1]; the next level-1 paragraph gives
     * [1,2]; a level-0 paragraph then truncates to [1] and increments to [2].
     */
    private static void updateListNumbers(DocHeader destHdr, ElementPara thisPara, Map<Integer, int[]> listNumbers, boolean incLast)
    {
        if (thisPara.getProps().isList())
        {
            ParaListIndex listIndex = destHdr.getListIndex(thisPara.getProps().getListRef().getId());
            ParaList list = destHdr.getList(listIndex.getListId());
            Integer id = list.getId();
            int[] numbers = (int[]) listNumbers.get(id);
            if ((numbers != null) && (numbers.length > thisPara.getProps().getListLevel()))
            {
                // Going back up to a shallower level cuts off the deeper slots, so those levels
                // restart from their start values the next time they appear.
                if (numbers.length > (thisPara.getProps().getListLevel() + 1))
                {
                    int[] tmp = new int[thisPara.getProps().getListLevel() + 1];
                    System.arraycopy(numbers, 0, tmp, 0, tmp.length);
                    numbers = tmp;
                    listNumbers.put(id, numbers);
                } else if (listIndex.hasStartOverride(thisPara.getProps().getListLevel()))
                {
                    // if not incrementing always over-ride it (so it starts at proper spot)
                    numbers[thisPara.getProps().getListLevel()] = listIndex.getStartOverride(thisPara.getProps().getListLevel());
                    if (incLast)
                        numbers[thisPara.getProps().getListLevel()]--;
                    listNumbers.put(id, numbers);
                }
            } else
            {
                // A first or deeper paragraph builds a new array from overrides, level start
                // values or 1, then copies the existing shallower counters over it so parent
                // numbers carry on.
                int[] tmp = new int[thisPara.getProps().getListLevel() + 1];
                for (int ind = 0; ind < tmp.length; ind++)
                {
                    // if we are overriding the level use the start number in the child level
                    if (listIndex.hasStartOverride(ind))
                    {
                        tmp[ind] = listIndex.getStartOverride(ind);
                        continue;
                    }

                    if (ind < listIndex.getLevelCount(list))
                        tmp[ind] = listIndex.getLevel(ind, list).getStart().getValue();
                    else
                        tmp[ind] = 1;
                }

                if (numbers != null)
                    System.arraycopy(numbers, 0, tmp, 0, numbers.length);
                numbers = tmp;
                listNumbers.put(id, numbers);

                // The decrement cancels the final increment, so the first number at a new level
                // equals its start value.
                if (incLast)
                    numbers[thisPara.getProps().getListLevel()]--;
            }
            if (incLast)
                numbers[thisPara.getProps().getListLevel()]++;
        }
    }

    /**
     * Tracks, while scanning, the current alignment (paragraph alignment, then the last tab's),
     * the last character run and the last tab. For each PAGEREF it recomputes the page number,
     * measures the new text and shifts text and tab by the width change. Example: right alignment,
     * old width 100, new 150 gives diffLeft 50, so the text's left edge and the tab position both
     * move 50 lower.
     */
    public void alignPageNumbers(DocHeader hdr, List<ParaPair> listParas)
    {
        char align = 'l';
        ElementChar chrOn = null;
        ElementFieldTOC tocElement;
        ElementTab tabOn = null;
        int diffLeft;
        int diffRight = 0;

        for (Element elemOn = this; elemOn instanceof ElementFieldTOC; elemOn = ((ElementFieldTOC)elemOn).getNext() )
        {
            tocElement = (ElementFieldTOC)elemOn;
            DocIterator itBody = new DocIterator(tocElement.body);
            while (itBody.hasNext())
            {
                Element elem = itBody.nextElement();

                if (elem instanceof ElementPara)
                {
                    // A new paragraph resets the character run and any pending shift.
                    align = ((ElementPara)elem).getProps().getAlignment().getCode();
                    chrOn = null;
                    diffRight = 0;
                }
                else if (elem instanceof ElementTab)
                {
                    tabOn = (ElementTab)elem;
                    align = tabOn.getAttributes().getAlignment();
                    // A left-aligned width change is carried in diffRight and applied here, but
                    // only to a tab yielded right after the PAGEREF; any other element clears it
                    // first.
                    if (diffRight != 0)
                    {
                        DebugSupport.breakpoint();
                        tabOn.setPosition(tabOn.getPosition() - diffRight);
                        diffRight = 0;
                    }
                }
                else
                {
                    diffRight = 0;
                    if (elem instanceof ElementChar)
                        chrOn = (ElementChar)elem;
                    else if (elem instanceof ElementPosition)
                        tabOn = null;
                    else if (elem instanceof ElementFieldPageRef)
                    {
                        ElementFieldPageRef pr = (ElementFieldPageRef)elem;
                        for (ParaPair pp : listParas)
                        {
                            // The entry is found by matching reference ids between the field's
                            // paragraph and the collected pair.
                            if (pp.getPara().getReferenceId() != pr.getPara().getReferenceId())
                                continue;

                            // The old width is read before setPageNumber changes the text; with no
                            // character run it stays 0 and no measuring is done.
                            int width = 0;
                            if (chrOn != null)
                            {
                                ElementText text = tocElement.findTextChild(pr);
                                if (text != null)
                                    width = text.getWidth();
                            }

                            // this is the new page and it is not ready yet so calculate it
                            int pNum = pp.getPara().getPageNumber();
                            // The page number is the paragraph's stored page plus one for every
                            // element of type 1 inside it.
                            for (Iterator iterator = pp.getPara().getElements().iterator(); iterator.hasNext();)
                            {
                                Element el = (Element) iterator.next();
                                if (el.getType() == 1)
                                    pNum++;
                            }

                            pr.setPageNumber(pNum);
                            if (chrOn != null)
                            {
                                ElementText text = tocElement.findTextChild(pr);
                                if (text != null)
                                {
                                    FontAttributes fa = hdr.getFont(chrOn.getCharProps().getFontIndex());
                                    int textWidth = 0;
                                    // A failure while measuring leaves textWidth at 0, and the
                                    // shift is then taken against that zero width.
                                    try
                                    {
                                        textWidth = (int)(textMeasurer.measure(fa.getFontName(), chrOn.getFontSize() / 2.0f, fa.getFontStyle(), 0, text.getText(), true) * 20);
                                    } catch (Exception e)
                                    {
                                        DebugSupport.breakpoint();
                                    }

                                    if (textWidth != width)
                                    {
                                        text.setWidth(textWidth);
                                        switch (align)
                                        {
                                            default:
                                            case 'l':
                                                diffLeft = 0;
                                                diffRight = textWidth - width;
                                                break;

                                            case 'r':
                                                diffLeft = textWidth - width;
                                                diffRight = 0;
                                                break;

                                            case 'c':
                                                DebugSupport.breakpoint();
                                                diffRight = (textWidth - width) / 2;
                                                diffLeft = diffRight;
                                                break;

                                            case 'd':
                                            case 'j':
                                                DebugSupport.breakpoint();
                                                diffLeft = 0;
                                                diffRight = 0;
                                                break;
                                        }
                                        
                                        // we need to move the text to the left by the difference if the tab is right align,
                                        text.setLeft(text.getLeft() - diffLeft);
                                        if (tabOn != null) // move the tab by the same difference
                                            tabOn.setPosition(tabOn.getPosition() - diffLeft);
                                    }
                                }
                            }

                            // Only the first pair matching this PAGEREF is used.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks only at the direct children of the PAGEREF body and returns the first text element, or
     * null if there is none.
     */
    private ElementText findTextChild(ElementFieldPageRef pr)
    {
        for (Iterator iterator = pr.body.iterator(); iterator.hasNext();)
        {
            Element elem = (Element) iterator.next();
            if (elem instanceof ElementText)
                return (ElementText) elem;
        }
        return null;
    }


    /**
     * Returns the TOC level for the given style, taken from the \t style list or from the outline level.
     * Returns -1 if no TOC/Table entry.
     */
    public int getOutlineLevel(DocHeader hdr, String styleName)
    {
        if ((flags & FLAG_STYLES) != 0)
        {
            // findParaStyle must return a style here; its result is dereferenced without a check.
            ParaStyle style = hdr.findParaStyle(styleName, 1);
            Integer level = styleLevels.get(style.getDisplayName().toLowerCase());
            if (level == null)
                level = styleLevels.get(style.getName().toLowerCase());
            if (level != null)
                return level;
        }

        if ((flags & FLAG_OUTLINE) != 0)
        {
            ParaStyle styleOn = hdr.findParaStyle(styleName, 1);
            int level = styleOn.getLevel();
            if ((level < minLevel) || (level > maxLevel))
                level = -1;

            if ((level == -1) && (styleOn.getParaProps() != null) && (styleOn.getParaProps().getOutlineLevel() != null))
                level = styleOn.getParaProps().getOutlineLevel().intValue() + 1;

            while ((level == -1) && (styleOn.getBasedOn() != null) && (styleOn.getBasedOn().length() > 0))
            {
                styleOn = hdr.findParaStyle(styleOn.getBasedOn(), 1);
                level = styleOn.getLevel();
            }

            if ((minLevel <= level) && (level <= maxLevel))
                return level;
        }

        if ((flags & FLAG_LIST_LEVELS) != 0)
        {
            AssertException._assert(false); // list levels are not supported
        }
        return -1;
    }

    /**
     * True if this TOC was built with the \c switch (entries come from sequence fields).
     */
    public boolean usesSequentialStyles()
    {
        return ((flags & FLAG_SEQUENTIAL) != 0);
    }

    /**
     * Fixed name by which this element kind is looked up in queries.
     */
    @Override
    public String queryableName()
    {
        return "fieldtoc";
    }

    @Override
    public String toString()
    {
        return "field-toc{" + super.toString() + "}";
    }

    /**
     * Delegates to copy, so the same copyBody == 0 rule applies.
     */
    @Override
    public Element duplicate(int copyProps, int copyBody)
    {
        return copy(copyProps, copyBody);
    }

    /**
     * One collected TOC entry: its level, source paragraph, optional mark, display text, owning
     * TOC, optional tab override and whether it is the field's default text. The values are set
     * once in the constructor and have no setters.
     */
    public static class ParaPair
    {
        private int level;
        private ElementPara para;
        private ElementMark mark;
        private String text;
        private ElementFieldTOC toc;
        private TabsProperty tabs;
        private boolean defaultText;

        public ParaPair(int level, ElementPara para, ElementMark mark, String text, ElementFieldTOC toc, TabsProperty tabs, boolean defaultText)
        {
            this.level = level;
            this.para = para;
            this.mark = mark;
            this.text = text;
            this.toc = toc;
            this.tabs = tabs;
            this.defaultText = defaultText;
        }

        public int getLevel()
        {
            return level;
        }

        public ElementPara getPara()
        {
            return para;
        }

        public ElementMark getMark()
        {
            return mark;
        }

        public String getText()
        {
            return text;
        }

        public ElementFieldTOC getToc()
        {
            return toc;
        }

        public TabsProperty getTabs()
        {
            return tabs;
        }

        public boolean isDefaultText()
        {
            return defaultText;
        }
    }

    /** LOGGER */
    private static ClassLogger LOG = ClassLogger.getLogger(ElementFieldTOC.class);

    /**
     * One measurer is shared by all instances and is used only by alignPageNumbers to measure
     * page-number text widths.
     */
    private static TextMeasurer textMeasurer = new TextMeasurer(0, null);
}
