package net.evsavo.document.element.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.env.DebugException2;
import net.evsavo.util.AssertException;

/**
 * Index field. Its body is replaced with the index built from the collected index entries.
 */
public class ElementFieldIndex extends ElementField {
    // \c  Column Count: specifies the number of columns to display
    private int columns;
    // \e  End Separator: specifies the string used to separate the index entries from the index page numbers
    private String headingSeparator;
    // \g  Group Range Separator: specifies the string used to separate the beginning and ending of a grouped page range
    private String rangeSeparator;
    // \k  Cross-reference Separator: specifies the character sequence used to separate multiple cross-references
    private String xrefSeparator;
    // \l  Page Separator: specifies the character sequence used to separate multiple page numbers
    private String pageSeparator;
    // \h  uses format string to write headings of index alphabetical sections ("A", "B"...). If the first character
    // of the string is 'a' or 'A', it is replaced by the section letter (lower or upper case).
    private String headingFormat;
    // \r  run-in: this causes us to put everything on one long sub line, separated with semicolons and not paras/lines. 
    private boolean runIn;

    /**
     * An index word and the entries that reference it.
     */
    public static class WordPair implements Comparable {
        private String word;
        private ArrayList<ElementFieldIndexEntry> entries;
        // pointer to ElementText that we change to change the displayed page numbers
        private ElementText pageText;
        /**
         * pointers to ElementText that we change to change the displayed page numbers of the sub entries, one for
         * each sub entry. Not filled when "run in".
         */
        private ArrayList<ElementText> subTexts;

        public WordPair(String word, ElementFieldIndexEntry entry) {
            this.word = word;
            entries = new ArrayList<ElementFieldIndexEntry>();
            entries.add(entry);
            subTexts = new ArrayList<ElementText>();
        }

        public String getWord() {
            // Returns the word exactly as given to the constructor. Sorting and heading letters
            // use this value, so its first character decides the alphabetical section.
            return word;
        }

        public ArrayList getEntries() {
            return entries;
        }

        public void addEntry(ElementFieldIndexEntry entry) {
            entries.add(entry);
        }

        // sort case insensitive
        @Override
        public int compareTo(Object o) {
            // Compares ignoring case, so a TreeSet of WordPairs treats "Apple" and "apple" as one
            // key. The set keeps whichever was added first and drops the other.
            return word.compareToIgnoreCase(((WordPair) o).word);
        }
    }

    /**
     * A sub entry word with its page numbers and formatting.
     */
    private static class SubPair implements Comparable {
        private String word;
        private ArrayList<Integer> pages;
        private boolean bold, italic;

        public SubPair(String word, ElementFieldIndexEntry entry) {
            this.word = word;
            pages = new ArrayList<Integer>();
            // The first page is stored without a check. addEntry relies on the list never being
            // empty when it reads the last element.
            pages.add(entry.getPageNumber());
            if (entry.isBold())
                bold = true;
            if (entry.isItalic())
                italic = true;
        }

        public String getWord() {
            return word;
        }

        public ArrayList<Integer> getPages() {
            return pages;
        }

        public boolean isBold() {
            return bold;
        }

        public boolean isItalic() {
            return italic;
        }

        // sort case insensitive
        @Override
        public int compareTo(Object o) {
            // Ignores case like WordPair. In the TreeSet, sub entries that differ only in case
            // collapse to one. The map of layoutIndex ignores case the same way.
            return word.compareToIgnoreCase(((SubPair) o).word);
        }

        public void addEntry(ElementFieldIndexEntry entry) {
            // Compares boxed Integers with !=, so two entries on the same page count as equal only
            // while the values sit in the Integer cache (-128 to 127). This check only drops a
            // page equal to the last one, so pages arriving out of order are all kept.
            // formatPageNumbers skips repeats only when they are adjacent.
            if (pages.get(pages.size() - 1) != entry.getPageNumber())
                pages.add(entry.getPageNumber());
            // Bold and italic only ever turn on. One emphasized entry marks the whole sub entry,
            // for example pages 3 and 7 where only page 7 used \b.
            if (entry.isBold())
                bold = true;
            if (entry.isItalic())
                italic = true;
        }
    }

    /**
     * Create an ElementFieldIndex.
     *
     * @param isSimple    true if created from a simple field
     * @param command     instruction code inside the field brackets.
     */
    public ElementFieldIndex(boolean isSimple, String command, ListBody body) {
        // The defaults set here stand unless a switch below overrides them. headingFormat stays
        // null, so no letter headings are written unless \h is given.
        super(isSimple, null, command, body);
        columns = 1;
        headingSeparator = ", ";
        rangeSeparator = " - ";
        xrefSeparator = ". ";
        pageSeparator = ", ";
        runIn = false;

        // Item 0 is the field name, so the loop starts at 1. Each switch that takes a parameter
        // moves ind past it. A switch given as the last item would read past the end of the array.
        String[] items = splitCommand(command);
        for (int ind = 1; ind < items.length; ind++) {
            if (items[ind].equals("\\y"))
                DebugException2.breakIfDebug();
            else if (items[ind].equals("\\b") || items[ind].equals("\\d")
                    || items[ind].equals("\\f") || items[ind].equals("\\p")
                    || items[ind].equals("\\s") || items[ind].equals("\\z")
                    || items[ind].equals("\\*")) {
                DebugException2.breakIf(items[ind].equals("\\b"));
                DebugException2.breakIf(items[ind].equals("\\d"));
                DebugException2.breakIf(items[ind].equals("\\f"));
                DebugException2.breakIf(items[ind].equals("\\p"));
                DebugException2.breakIf(items[ind].equals("\\s"));
                // Covers both the listed switches and \*. Each is dropped together with the item
                // after it, and only the debug hooks take note of it.
                ind++;      // skip these and their param
            } else if (items[ind].equals("\\c")) {
                ind++;
                // Throws NumberFormatException if the item after \c is not an integer. Nothing
                // else in this class reads columns.
                columns = Integer.parseInt(items[ind]);
            } else if (items[ind].equals("\\e")) {
                ind++;
                headingSeparator = items[ind];
            } else if (items[ind].equals("\\g")) {
                DebugException2.breakIfDebug();
                ind++;
                rangeSeparator = items[ind];
            } else if (items[ind].equals("\\h")) {
                ind++;
                headingFormat = items[ind];
                // An empty \h parameter is stored as null. layoutIndex can then call charAt(0) on
                // any non-null format without a length check.
                if (headingFormat.length() == 0)
                    headingFormat = null;
            } else if (items[ind].equals("\\k")) {
                DebugException2.breakIfDebug();
                ind++;
                xrefSeparator = items[ind];
            } else if (items[ind].equals("\\l")) {
                DebugException2.breakIfDebug();
                ind++;
                pageSeparator = items[ind];
            } else if (items[ind].equals("\\r")) {
                DebugException2.breakIfDebug();
                runIn = true;
            } else {
                // Any switch not listed above fails the assertion. A bare word after the field
                // name lands here too.
                AssertException._assert(false);
            }
        }
    }

    /**
     * Copy Constructor
     *
     * @param src  ElementField to use as the base.
     */
    public ElementFieldIndex(ElementFieldIndex src, int copyMode) {
        super(src, copyMode);
        columns = src.columns;
        headingSeparator = src.headingSeparator;
        rangeSeparator = src.rangeSeparator;
        xrefSeparator = src.xrefSeparator;
        pageSeparator = src.pageSeparator;
        runIn = src.runIn;
        // Copies every switch setting. The pageText and subTexts pointers live on the WordPairs,
        // not on this field, so a copy does not carry them.
        headingFormat = src.headingFormat;
    }

    /**
     * Returns a copy of the object (but not a ListIterator's worth, even if this is the head element).
     *
     * @param copyProps If true, duplicate character properties too.
     * @param copyBody  If COPYMODE_NODUP, do NOT duplicate body, if COPYMODE_DUP then duplicate body (but the elements within elements),
     *                  and if COPYMODE_AUTOMATIC automatically decide (ie, duplicate for runs, etc but not headers/footers).
     *                  For empty elements (line/col break) this param is meaningless.
     * @return Element which is the copy.
     */
    @Override
    public Element duplicate(int copyProps, int copyBody) {
        // copyProps is ignored. Only copyBody reaches the copy constructor.
        return new ElementFieldIndex(this, copyBody);
    }

    /**
     * Returns the number of columns to display.
     *
     * @return the number of columns to display.
     */
    public int getColumns() {
        return columns;
    }

    /**
     * Returns the string used to separate the index entries from the index page numbers: default is ", "
     *
     * @return the string used to separate the index entries from the index page numbers.
     */
    public String getHeadingSeparator() {
        return headingSeparator;
    }

    /**
     * Returns the string used to separate the beginning and ending of a grouped page range: default is " - "
     *
     * @return the string used to separate the beginning and ending of a grouped page range.
     */
    public String getRangeSeparator() {
        return rangeSeparator;
    }

    /**
     * Returns the character sequence used to separate multiple cross-references: default is ". "
     *
     * @return the character sequence used to separate multiple cross-references.
     */
    public String getXrefSeparator() {
        return xrefSeparator;
    }

    /**
     * Returns the character sequence used to separate multiple page numbers: default is ", "
     *
     * @return the character sequence used to separate multiple page numbers.
     */
    public String getPageSeparator() {
        return pageSeparator;
    }

    /**
     * True if index should be "run in", false if new lines after entries.
     *
     * @return  true if index should be "run in", false if new lines after entries.
     */
    public boolean isRunIn() {
        return runIn;
    }

    /**
     * Returns true if this is an element containing text (ElementText, ElementChar or ElementField(Field)).
     *
     * @return true if this is an element containing text (ElementText, ElementChar or ElementField(Field)).
     */
    public boolean isTextElement() {
        // Reports itself as text because its body holds the laid out index. ElementFieldIndexEntry
        // returns false.
        return true;
    }

    /**
     * Layout the index. Replaces the body with the index built from setWords.
     *
     * @param hdr     object holding data for this document.
     * @param setWords sorted set of the index words with the ElementFieldIndexEntry put in the document for each.
     */
    public void layoutIndex(DocHeader hdr, TreeSet<WordPair> setWords) {
        // save the tail (at least till we move the section break to the front)
        final ArrayList<Element> endElements = new ArrayList<Element>();

        // we need the section break of this index (if any) to get added at the front
        ElementSection startSection = null;
        // Skips leading empty paragraphs. The first real element decides whether a section break
        // is moved to the front. Anything else stops the search.
        final ListIterator<Element> li = body.listIterator();
        while (li.hasNext()) {
            final Element elem = li.next();
            if (elem instanceof ElementPara && ((ElementPara) elem).isEmptyOrChar())
                continue;
            if (elem instanceof ElementSection)
                startSection = (ElementSection) elem;
            break;
        }

        // Walks back from the end and collects the trailing elements until it meets the last
        // non-empty paragraph, or the text of an old result that is not in a paragraph of its own.
        // add(0, ...) keeps them in document order so they can be re-added after the index.
        final ListIterator<Element> li2 = body.listIterator(body.size());
        while (li2.hasPrevious()) {
            final Element elem = li2.previous();
            if ((elem instanceof ElementPara && !((ElementPara) elem).isEmptyOrChar()) || elem instanceof ElementText)
                break;
            endElements.add(0, elem);
        }

        // Everything in the old body goes away here. Only startSection and endElements survive,
        // and they are re-added below.
        body.clear();
        final DocBody indexBody = new DocBody(body, hdr);

        // need to put back section break
        if (startSection != null)
            indexBody.addElement(startSection);

        // 0 never equals a lowercased first letter in practice, so the first word always starts a
        // new heading. A word that is an empty string would throw on charAt(0).
        char indexLetter = 0;
        for (final Iterator wordIt = setWords.iterator(); wordIt.hasNext(); ) {
            final WordPair pair = (WordPair) wordIt.next();
            if (headingFormat != null) {
                if (Character.toLowerCase(pair.getWord().charAt(0)) != indexLetter) {
                    indexLetter = Character.toLowerCase(pair.getWord().charAt(0));
                    final ParaStyle styleHdr = hdr.getIndexHeadingStyle();
                    final ElementPara paraOn = new ElementPara(styleHdr.getParaProps());
                    indexBody.addElement(paraOn);
                    final ElementChar chrOn = new ElementChar(styleHdr.getCharProps());
                    indexBody.addElement(chrOn);
                    final StringBuilder buf = new StringBuilder(headingFormat);
                    // Only the first character of the format is swapped. With format "A" and the
                    // word "pear", the heading reads "P". Any other leading character is written
                    // unchanged.
                    if (buf.charAt(0) == 'a')
                        buf.setCharAt(0, indexLetter);
                    else if (buf.charAt(0) == 'A')
                        buf.setCharAt(0, Character.toUpperCase(indexLetter));
                    indexBody.addElement(new ElementText(buf.toString()));
                    indexBody.addElement(new ElementParaEnd(paraOn));
                }
            }
            final ParaStyle style = hdr.getIndexStyle(1);

            ElementPara paraOn = new ElementPara(style.getParaProps());
            indexBody.addElement(paraOn);
            ElementChar chrOn = new ElementChar(style.getCharProps());
            indexBody.addElement(chrOn);

            boolean bold = false, italic = false;
            // Holds the page list for the main entry only. Sub entries and cross references each
            // keep their own lists.
            ArrayList<Integer> pageNums = new ArrayList<Integer>();
            final ArrayList<ElementFieldIndexEntry> xrefs = new ArrayList<ElementFieldIndexEntry>();
            final TreeSet<SubPair> subEntries = new TreeSet<SubPair>();
            final Map<String, SubPair> subMap = new TreeMap<String, SubPair>(String.CASE_INSENSITIVE_ORDER);

            for (final Iterator entryIt = pair.getEntries().iterator(); entryIt.hasNext(); ) {
                final ElementFieldIndexEntry entry = (ElementFieldIndexEntry) entryIt.next();
                if (entry.getXrefTarget() != null) {
                    xrefs.add(entry);
                    continue;
                }
                if (entry.hasSubEntry()) {
                    // Sub entries are found by their trimmed name, ignoring case. The size check only
                    // saves a lookup when the map is empty.
                    SubPair subPair = subEntries.size() == 0 ? null : subMap.get(entry.getSubName());
                    if (subPair == null) {
                        subPair = new SubPair(entry.getSubName(), entry);
                        subEntries.add(subPair);
                        subMap.put(entry.getSubName(), subPair);
                    } else {
                        subPair.addEntry(entry);
                    }
                    continue;
                }

                if (entry.isBold())
                    bold = true;
                if (entry.isItalic())
                    italic = true;
                // page numbers are not duplicated
                if (pageNums.size() == 0)
                    pageNums.add(entry.getPageNumber());
                else if (pageNums.get(pageNums.size() - 1) < entry.getPageNumber())
                    pageNums.add(entry.getPageNumber());
            }

            if (pageNums.size() > 0) {
                final String numbers = formatPageNumbers(pageNums);
                // Writes the word with the page numbers only when the word has plain pages.
                // updatePageNumbers later rewrites pageText, so it stays null when the word has
                // only sub entries or cross references.
                pair.pageText = addEntryText(indexBody, bold, italic, chrOn, pair.getWord() + headingSeparator, numbers);
            }

            if (xrefs.size() > 0) {
                DebugException2.breakIf(xrefs.size() > 1);
                boolean firstUse = pageNums.size() == 0;
                // The word is printed once. If page numbers already showed it, each cross
                // reference starts with the separator alone.
                String word = firstUse ? pair.getWord() : "";
                for (final Iterator xrefIt = xrefs.iterator(); xrefIt.hasNext(); ) {
                    final ElementFieldIndexEntry entry = (ElementFieldIndexEntry) xrefIt.next();
                    addEntryText(indexBody, entry.isBold(), entry.isItalic(), chrOn, word + xrefSeparator, entry.getXrefTarget());
                    word = "";
                }
            }

            if (subEntries.size() > 0) {
                final boolean firstUse = pageNums.size() == 0 && xrefs.size() == 0;
                // Only run-in mode uses this buffer. Otherwise the word is written as its own text
                // and each sub entry gets its own level-2 paragraph.
                StringBuffer text = new StringBuffer(firstUse ? pair.getWord() + ": " : ": ");
                if (!runIn && firstUse) {
                    final ElementText textWord = new ElementText(pair.getWord());
                    indexBody.addElement(textWord);
                }
                for (final Iterator<SubPair> subIt = subEntries.iterator(); subIt.hasNext(); ) {
                    final SubPair subPair = subIt.next();
                    final String numbers = formatPageNumbers(subPair.getPages());
                    if (runIn) {
                        DebugException2.breakIfDebug();
                        text.append(subPair.getWord()).append(" ").append(numbers).append(subIt.hasNext() ? "; " : "");
                    } else {
                        final ParaStyle subStyle = hdr.getIndexStyle(2);
                        // Closes the paragraph that is currently open, the level-1 one for the
                        // first sub entry and the previous sub paragraph after that. paraOn then
                        // moves to the new paragraph, so the final ParaEnd below closes the last
                        // sub entry.
                        indexBody.addElement(new ElementParaEnd(paraOn));

                        paraOn = new ElementPara(subStyle.getParaProps());
                        indexBody.addElement(paraOn);
                        chrOn = new ElementChar(subStyle.getCharProps());
                        indexBody.addElement(chrOn);
                        final ElementText textNumbers = addEntryText(indexBody, subPair.isBold(), subPair.isItalic(), chrOn,
                                subPair.getWord() + headingSeparator, numbers);
                        // Stored in the same order as the sorted subEntries. updatePageNumbers
                        // pairs them up again by position.
                        pair.subTexts.add(textNumbers);
                    }
                }
                if (runIn) {
                    DebugException2.breakIfDebug();
                    final ElementText textSub = new ElementText(text.toString());
                    // Marked volatile like the page texts. In run-in mode no subTexts are kept, so
                    // updatePageNumbers cannot rewrite this text.
                    textSub.setVolatile(true);
                    indexBody.addElement(textSub);
                }
            }
            indexBody.addElement(new ElementParaEnd(paraOn));
        }

        // Re-adds the trailing elements after the index. Each paragraph gets a matching ParaEnd
        // right after it.
        for (final Iterator<Element> elementIt = endElements.iterator(); elementIt.hasNext(); ) {
            final Element element = elementIt.next();
            indexBody.addElement(element);
            if (element instanceof ElementPara)
                indexBody.addElement(new ElementParaEnd((ElementPara) element));
        }

    }

    // writes the word and the numbers (bold/italic as requested) and returns the text holding the numbers
    private static ElementText addEntryText(DocBody indexBody, boolean bold, boolean italic, ElementChar chrOn, String word, String numbers) {
        ElementText textNumbers;
        // With emphasis, a copy of chrOn carrying the bold and italic toggles is inserted between
        // the word and the numbers. Only the numbers are emphasized, and the copy leaves the
        // following text formatted that way too.
        if (bold || italic) {
            indexBody.addElement(new ElementText(word));
            final ElementChar chr = new ElementChar(chrOn);
            chr.setBold(new ToggleProp(bold));
            chr.setItalic(new ToggleProp(italic));
            indexBody.addElement(chr);
            textNumbers = new ElementText(numbers);
        } else {
            indexBody.addElement(new ElementText(word));
            textNumbers = new ElementText(numbers);
        }
        // Only the numbers text is volatile and returned, because it is what updatePageNumbers
        // rewrites.
        textNumbers.setVolatile(true);
        indexBody.addElement(textNumbers);
        return textNumbers;
    }

    // formats the page numbers, joining consecutive pages into ranges
    private String formatPageNumbers(ArrayList<Integer> numbers) {
        StringBuffer txt = new StringBuffer();
        // Uses -1 as "nothing written yet", so page numbers are assumed non-negative. Example:
        // [1,2,3,5,7,8] gives "1 - 3, 5, 7 - 8" with the default separators.
        int lastPageNum = -1, pageWritten = -1;
        for (final Iterator<Integer> it = numbers.iterator(); it.hasNext(); ) {
            int num = it.next();
            // Skips only adjacent duplicates. Repeats that are not next to each other are printed
            // twice.
            if (num == lastPageNum)
                continue;
            if (pageWritten == -1) {
                lastPageNum = pageWritten = num;
                txt.append(Integer.toString(num));
            } else if (num == lastPageNum + 1) {
                lastPageNum = num;
            } else {
                if (lastPageNum != pageWritten)
                    txt.append(rangeSeparator).append(Integer.toString(lastPageNum));
                txt.append(pageSeparator).append(Integer.toString(num));
                lastPageNum = pageWritten = num;
            }
        }

        // Closes a range still open at the end, such as 7 - 8 in the example above.
        if (lastPageNum != pageWritten)
            txt.append(rangeSeparator).append(Integer.toString(lastPageNum));

        return txt.toString();
    }

    /**
     * Updates the page numbers in the laid out index from the current pages of the entries.
     *
     * @param setWords sorted set of the index words the index was laid out from.
     */
    public void updatePageNumbers(TreeSet<WordPair> setWords) {
        // Must be given the same set that layoutIndex used. pageText and subTexts come from that
        // earlier run, and pageText is null for a word that had no plain pages then.
        for (final Iterator wordIt = setWords.iterator(); wordIt.hasNext(); ) {
            final WordPair pair = (WordPair) wordIt.next();

            final ArrayList<Integer> pageNums = new ArrayList<Integer>();
            boolean haveXref = false;
            final TreeSet<SubPair> subEntries = new TreeSet<SubPair>();
            final Map<String, SubPair> subMap = new TreeMap<String, SubPair>(String.CASE_INSENSITIVE_ORDER);

            for (final Iterator entryIt = pair.getEntries().iterator(); entryIt.hasNext(); ) {
                final ElementFieldIndexEntry entry = (ElementFieldIndexEntry) entryIt.next();
                if (entry.getXrefTarget() != null) {
                    haveXref = true;
                    continue;
                }
                if (entry.hasSubEntry()) {
                    SubPair subPair = subEntries.size() == 0 ? null : subMap.get(entry.getSubName());
                    if (subPair == null) {
                        subPair = new SubPair(entry.getSubName(), entry);
                        subEntries.add(subPair);
                        subMap.put(entry.getSubName(), subPair);
                    } else {
                        subPair.addEntry(entry);
                    }
                    continue;
                }

                if (pageNums.size() == 0)
                    pageNums.add(entry.getPageNumber());
                else if (pageNums.get(pageNums.size() - 1) < entry.getPageNumber())
                    pageNums.add(entry.getPageNumber());
            }

            if (pageNums.size() > 0) {
                final String numbers = formatPageNumbers(pageNums);
                String text = numbers;
                // Decides whether the stored text holds the word in front of the numbers. Since
                // layoutIndex always writes the word and numbers as separate texts, this checks
                // whether the numbers alone start with the word.
                if (pair.pageText.getText().startsWith(pair.getWord() + headingSeparator))
                    text = pair.getWord() + headingSeparator + numbers;
                if (!text.equals(pair.pageText.getText()))
                    pair.pageText.setText(text);
            }

            // handle changes to the sub pairs
            if (subEntries.size() > 0) {
                boolean firstUse = pageNums.size() == 0 && !haveXref;
                final StringBuffer text = new StringBuffer(firstUse ? pair.getWord() + ": " : ": ");
                int index = 0;
                // Matches sub entries to stored texts by position. If the sorted names changed
                // since layout, numbers go to the wrong lines. Extra sub entries are ignored.
                for (Iterator<SubPair> subIt = subEntries.iterator(); subIt.hasNext() && index < pair.subTexts.size(); index++) {
                    final SubPair subPair = subIt.next();
                    String numbers = formatPageNumbers(subPair.getPages());
                    if (runIn) {
                        DebugException2.breakIfDebug();
                        // The run-in text is rebuilt here but never written back.
                        text.append(subPair.getWord()).append(" ").append(numbers).append(subIt.hasNext() ? "; " : "");
                    } else {
                        if (!numbers.equals(pair.subTexts.get(index).getText()))
                            pair.subTexts.get(index).setText(numbers);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "field-index{" + super.toString() + "}";
    }

}
