package net.evsavo.xmlreport.pagelayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.TabsProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.field.ElementFieldUnknown;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugSupport;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.ImportPair;
import net.evsavo.util.StringUtils;
import net.evsavo.util.Triple;

/**
 * Collects the TOC fields, index fields, paragraphs and marks of a document so the TOC and index
 * fields can be built later.
 */
class TocIndexBuilder {
  private DocState docState;
  /**
   * One entry per TOC field; a later field with the same reference id replaces the earlier one.
   */
  private List<TocTuple> tocEntries;
  private List<IndexTuple> indexEntries;
  /**
   * Index words kept sorted for the index build, with wordPairsByKey giving lookup by word so
   * duplicates merge into one pair.
   */
  private TreeSet<ElementFieldIndex.WordPair> sortedWordPairs;
  private Map<String, ElementFieldIndex.WordPair> wordPairsByKey;
  private ElementSection currentSection;
  private ElementPara tocPara;
  private List<ElementFieldTOC.ParaPair> tocParaPairs;

  /**
   * The paragraph whose text is gathered into pendingText until a boundary element flushes it as a
   * candidate TOC entry.
   */
  private ElementPara pendingPara;
  private String pendingStyleName;
  /**
   * Set for paragraphs without a style name; their style is then inferred from the linked
   * paragraph style of their character runs.
   */
  private boolean linkStyleCandidate;
  private boolean styleMismatch;
  private StringBuffer pendingText;
  private ElementMark currentMark;
  private Map<String, Element> marksByName;
  /**
   * Greater than zero while inside a header or footer, whose content is ignored for TOC and index.
   */
  private int headerDepth;

  private static class TocTuple extends Triple<ElementFieldTOC, ElementSection, ElementPara> {
    public TocTuple(ElementFieldTOC first, ElementSection second, ElementPara third) {
      super(first, second, third);
    }
  }

  private static class IndexTuple extends ImportPair<ElementFieldIndex, ElementPara> {
    public IndexTuple(ElementFieldIndex field, ElementPara para) {
      super(field, para);
    }
  }

  private Map<String, List<ElementMark>> marksByText = new HashMap<>();
  private Map<String, TabsProperty> tabsByLink = new HashMap<>();


  /**  Creates an empty builder.
  * 
  * @param docState The docState of the process
  */
  public TocIndexBuilder(DocState docState) {
    this.docState = docState;
    tocEntries = new ArrayList<>();
    indexEntries = new ArrayList<>();
    sortedWordPairs = new TreeSet<>();
    wordPairsByKey = new HashMap<>();
    tocParaPairs = new ArrayList<>();
    pendingText = new StringBuffer();
    marksByName = new HashMap<>();
  }


  /**  Collects TOC, section, and page model entries to allow TOC/index fields to be resolved later.
   * 
   * @param elemOn The current element being processed. 
   */
  public void collect(Element elemOn) {
    // Marks are tracked before the header check; collectMarks itself counts header depth, so
    // header start and end must always reach it.
    collectMarks(elemOn, true);
    if (headerDepth > 0)
      return;

    if (elemOn instanceof ElementPara) {
      tocPara = (ElementPara)elemOn;
    }
    else if (elemOn instanceof ElementSection) {
      currentSection = (ElementSection)elemOn;
    }
    else if (elemOn instanceof ElementFieldTOC) {
      ElementFieldTOC fieldTOC = (ElementFieldTOC)elemOn;
      // When no paragraph preceded the TOC field, the first paragraph inside it is used, then a
      // new paragraph from paragraph style 1.
      if (tocPara == null) {
        for (Element elem : fieldTOC.getElements()) {
          if (elem instanceof ElementPara) {
            tocPara = (ElementPara)elem;
            break;
          }
        }

        if (tocPara == null) {
          DebugSupport.trap();

          ParaStyle style = docState.getDocument().getParaStyle(1);
          if (style != null)
            tocPara = new ElementPara(style.getProperties());
        }
      }

      for (int index=0; index<tocEntries.size(); index++) {
        if (tocEntries.get(index).first.getReferenceId() == fieldTOC.getReferenceId()) {
          // delete the prior entry since we have a more up to date TOC field at a later
          // point in the document.
          tocEntries.remove(index);
          break;
        }
      }

      // The section and paragraph recorded here are those current when the field is reached, and
      // are passed on when the TOC is rebuilt.
      tocEntries.add(new TocTuple(fieldTOC, currentSection, tocPara));
    }
    else if (elemOn instanceof ElementFieldIndex) {
      indexEntries.add(new IndexTuple((ElementFieldIndex)elemOn, tocPara));
    }

    if (elemOn instanceof ElementFieldIndexEntry) {
      ElementFieldIndexEntry xe = (ElementFieldIndexEntry)elemOn;
      // Entries with the same word share one WordPair; the first sets its place in the sorted set.
      ElementFieldIndex.WordPair pair = wordPairsByKey.get(xe.getWord());
      if (pair != null)
        pair.addEntry(xe);
      else {
        pair = new ElementFieldIndex.WordPair(xe.getWord(), xe);
        sortedWordPairs.add(pair);
        wordPairsByKey.put(xe.getWord(), pair);
      }
    }
  }


  /**
   * Tracks marks and collects the text and style of the paragraphs that may become TOC entries.
   * @param elem
   * @param updateMarks
   */
  private void collectMarks(Element elem, boolean updateMarks) {
    if (elem instanceof ElementHeader) {
      headerDepth++;
      return;
    }

    if (elem instanceof ElementHeaderEnd) {
      headerDepth--;
      return;
    }

    if (headerDepth > 0)
      return;

    if (elem instanceof ElementMarkEnd) {
      if (updateMarks) {
        // An end mark is matched by anchor first, then by name, as TOC marks get a fresh anchor
        // when they start.
        ElementMark mark = (ElementMark)marksByName.get(((ElementMarkEnd)elem).getMark().getAnchor());
        if (mark == null)
          mark = (ElementMark)marksByName.get(((ElementMarkEnd)elem).getMark().getName());

        if (mark != null) {
          ((ElementMarkEnd)elem).setMark(mark);

          // we make the message the text between start and end.
          mark.setMessage(pendingText.toString());
        }
      }
    }
    else if (updateMarks && (elem instanceof ElementMark)) {
      // bookmarks that Word inserts for a TOC (_Toc, FTOC) get a new anchor and mark the paragraph they are in.
      if (((ElementMark)elem).getName().startsWith("_Toc") || ((ElementMark)elem).getName().startsWith("FTOC")) {
        marksByName.put(((ElementMark)elem).getName(), elem);
        ((ElementMark)elem).setAnchor(ElementMark.nextAnchor());

        currentMark = (ElementMark)elem;
      }
      else {
        marksByName.put(((ElementMark)elem).getName(), elem);
      }
      return;
    }

    // collect the text of the current paragraph while its character styles match.
    else if (pendingPara != null && !styleMismatch && (elem instanceof ElementText)) {
      pendingText.append(((ElementText)elem).getText());
    }
    else if (linkStyleCandidate && (elem instanceof ElementChar)) {
      ParaStyle chrStyle = docState.getDocument().getCharStyle(((ElementChar)elem).getCharStyleName());
      // An unknown character style stops text gathering for the rest of the paragraph.
      if (chrStyle == null) {
        styleMismatch = true;
      }
      else {
        String linkStyleName = chrStyle.getLinkedStyleName();
        // A run with no linked style, or one linked to a different style than earlier runs, drops
        // the paragraph as a candidate.
        if (linkStyleName == null || linkStyleName.length() == 0) {
          styleMismatch = false;
          linkStyleCandidate = false;
          pendingPara = null;
        }
        else if (StringUtils.isNullOrEmpty(pendingStyleName)) {
          pendingStyleName = linkStyleName;
          styleMismatch = false;
        }
        else if (!pendingStyleName.equals(linkStyleName)) {
          styleMismatch = false;
          linkStyleCandidate = false;
          pendingPara = null;
        }
      }
    }
    else {
      // A paragraph with a style mismatch is dropped at its end without being flushed.
      if (styleMismatch && (elem instanceof ElementParaEnd)) {
        styleMismatch = false;
        linkStyleCandidate = false;
        pendingPara = null;
      }

      // Pending paragraphs are flushed at the next paragraph, a cell end, header end, line or table,
      // not at every paragraph end.
      if (pendingPara != null && (elem instanceof ElementCellEnd || elem instanceof ElementHeaderEnd
          || elem instanceof ElementLine || elem instanceof ElementTable || elem instanceof ElementPara))
      {
        flushParagraph(pendingPara, pendingStyleName, pendingText);
        pendingPara = null;
      }

      // A new paragraph becomes the pending one and starts gathering into an empty buffer.
      if (elem instanceof ElementPara) {
        pendingText.setLength(0);
        pendingPara = (ElementPara)elem;
        pendingStyleName = (pendingPara.getProperties().getStyleName() != null) ? pendingPara.getProperties().getStyleName() : "";
        linkStyleCandidate = pendingStyleName.length() == 0;
        styleMismatch = false;
      }
    }
  }

  /**
   * Checks if given markPara and level matches with the criteria passed in on ElementFieldTOC instance.
   * EG. \o "1-2" tells that only headings level 1 and level 2 will be included in TOC, other stuff must be filtered out.
   * 
   * @param markPara
   * @param level
   * @param tocOn
   * @return
   */
  private boolean matchesToc(ElementPara markPara, int level, ElementFieldTOC tocOn) {
    // Switch bit 2 limits entries to an outline level range; otherwise a sequence TOC matches by
    // SEQ identifier, and any other TOC accepts all.
    boolean isNumberedToc = (tocOn.getSwitches() & 2) != 0;
    boolean isSequenceToc = tocOn.isSequence();
    String tocInstrText = tocOn.getInstruction();
    
    if (isNumberedToc) {
      return isInLevelRange(level, tocInstrText);
    }

    if (isSequenceToc) {
      return matchesSequence(tocInstrText, markPara);
    } 
    
    return true;  
  }
  
  /**
   * Checks if given level is in [l1, l2] range. Level range will be read out from TOC instruction.
   * EG. \o "1-2" tells that only headings level 1 and level 2 will be included in TOC, other stuff must be filtered out.
   * 
   * @param level
   * @param tocInstrText
   * @return
   */
  private boolean isInLevelRange(int level, String tocInstrText) {
    String rangeStr;
    int[] range;
    // The range is read between the \o switch and the next switch, e.g. \o "1-3" \h gives 1 to 3
    // and \o "2" \h gives 2 to 2.
    int rangeStart = tocInstrText.indexOf("\\o") + 2;
    int rangeEnd = tocInstrText.indexOf('\\', rangeStart);
    rangeStr = tocInstrText.substring(rangeStart,
        rangeEnd == -1 ? tocInstrText.length() : rangeEnd).replace("\"", "").replace(" ", "");
    range = rangeStr.split("-").length > 1 ? new int[] {
        Integer.parseInt(rangeStr.split("-")[0]),
        Integer.parseInt(rangeStr.split("-")[1])} : new int[] {
        Integer.parseInt(rangeStr), Integer.parseInt(rangeStr)};
    
    if (level < range[0] || level > range[1])
      return false;
    
    return true;
  }
  
  /**
   * Checks the \c sequence identifier of the TOC against the SEQ field in the paragraph.
   * EG : \c Figure along with SEQ Figure will put the paragraph in the list of figures.
   * 
   * @param tocInstrText
   * @param markPara
   * @return
   */
  private boolean matchesSequence(String tocInstrText, ElementPara markPara) {
    // its not sufficient to check by style - fields can be in the style of paras
    // that are not in the list of figures.
    int seqIdStart = tocInstrText.indexOf("\\c") + 2;
    int seqIdEnd = tocInstrText.indexOf("\\*", seqIdStart);
    String sequenceIdentifier = tocInstrText.substring(seqIdStart, seqIdEnd == -1 ? tocInstrText.length() : seqIdEnd).replace("\"", "")
        .replace(" ", "").toLowerCase();
    if (!(markPara.getElementOfType(5) instanceof ElementFieldUnknown))
      return false;
    ElementFieldUnknown field = (ElementFieldUnknown)markPara.getElementOfType(5);
    if (field == null)
      return false;
    String fieldCode = field.getFieldCode().toLowerCase();
    // The identifier follows "seq " and ends at \*, e.g. SEQ Figure \* ARABIC gives "figure",
    // compared case-insensitively.
    int seqIndex = fieldCode.indexOf("seq");
    if (seqIndex == -1)
      return false;
    int seqEnd = fieldCode.indexOf("\\*", seqIndex);
    if (seqEnd == -1)
      seqEnd = fieldCode.length();
    String identifier = fieldCode.substring(Math.min(seqIndex + 4, seqEnd), seqEnd).replace("\"", "").replace(" ", "");
    if (!identifier.toLowerCase().equals(sequenceIdentifier))
      return false;
    
    return true;
  }
  
  /**
   * Processes the item collected from TOC into a ParaPair object so that TOC entries (list of entries) are
   * maintained with their title, level, paragraph and bookmark.
   * 
   * @param paraOn
   * @param styleName
   * @param text
   */
  private void flushParagraph(ElementPara paraOn, String styleName, StringBuffer text) {
    // Type 5 unknown fields, such as TC fields, supply the entry text, so such a paragraph is kept
    // even with no text.
    boolean containsUnknownFieldType = paraOn.hasElementOfType(5) &&
        paraOn.getElementOfType(5) instanceof ElementFieldUnknown;

    if ((text.length() == 0) && !containsUnknownFieldType)
      return;

    if (paraOn.hasElementOfType(12) && paraOn.getProperties().getTabs() != null) {
      // we save any tab stops with the link target.
      ElementLink link = (ElementLink)paraOn.getElementOfType(12);
      // Tab stops are stored by link target so a later entry whose mark has that anchor reuses
      // them.
      tabsByLink.put(link.getTarget(), paraOn.getProperties().getTabs());
    }
    
    for (TocTuple tocParaTuple : tocEntries) {
      ElementFieldTOC tocOn = tocParaTuple.first;
      // Each TOC is tried in order; the first that accepts the paragraph takes it and the loop
      // stops.
      int level = tocOn.getLevel(docState.getDocument(), styleName);
      String markText = containsUnknownFieldType ? tcEntryText((ElementFieldUnknown)paraOn.getElementOfType(5)) : text.toString();
     
      // An unleveled paragraph becomes a level 1 entry when the current mark is the target of a
      // link in this TOC and the paragraph holds an element of type 23.
      if (level == -1 && currentMark != null && hasLinkedPara(tocOn, currentMark) && paraOn.hasElementOfType(23)) {
        if (markText.isEmpty())
          markText = text.toString();
        level = 1;
      }
      
      // a TOC whose only element is this paragraph (without a link) takes it as its default item.
      boolean isDefaultItemForToc = !paraOn.hasElementOfType(12) && tocOn.getElements().size() == 1 && tocOn.getElements().get(0).equals(paraOn);
      // Paragraphs styled as TOC entries and blank entries are left out, so a TOC does not list
      // itself.
      if (isDefaultItemForToc || level != -1 && (!styleName.toLowerCase().contains("toc") && !markText.trim().isEmpty())) {     
        boolean isInTocFilter = matchesToc(paraOn, level, tocOn);

        if (isInTocFilter || isDefaultItemForToc) {

          if (currentMark != null) {
            currentMark.setLevel(level);
            currentMark.setMessage(markText);
            // Marks are grouped by entry text so entries with the same text are kept together for
            // the rebuild.
            if (marksByText.containsKey(markText))
              marksByText.get(markText).add(currentMark);
            else {
              List<ElementMark> marks = new ArrayList<>();
              marks.add(currentMark);
              marksByText.put(markText, marks);
            }

            if (tocOn.isSequence())
              currentMark.setSequence(true);
          }

          TabsProperty tabs = (currentMark != null) ? tabsByLink.get(currentMark.getAnchor()) : null;
          tocParaPairs.add(new ElementFieldTOC.ParaPair(level, paraOn, currentMark, markText.trim(), tocOn, tabs, isDefaultItemForToc));
          currentMark = null;  // do this AFTER we use it - ends a paragraph so clean for next.

          break;
        }
      }
    }

    // The buffer is cleared even when no TOC accepts the paragraph, so text never carries over to
    // the next one.
    text.delete(0, text.length());
  }

  /**
   * Checks if a given TOC is referencing given mark using link.
   * 
   * @param tocOn
   * @param markOn
   * @return
   */
  private boolean hasLinkedPara(ElementFieldTOC tocOn, ElementMark markOn) {
    for (Element elem : tocOn.getElements()) {
      if (!(elem instanceof ElementPara))
        continue;
      ElementPara para = (ElementPara)elem;
      if (para.getContents().hasType(12)) {
        ElementLink link = (ElementLink)para.getElementOfType(12);
        if (link.getTarget().equals(markOn.getAnchor()))
          return true;
      }
    }

    return false;
  }
  
  /**
   * Returns the quoted entry text of a TC field code, or an empty string.
   * 
   * @param field
   * @return
   */
  private String tcEntryText(ElementFieldUnknown field) {
    String command = field.getFieldCode();
    
    // Only TC field codes give text: the first straight-quoted part, else text between curly
    // quotes, e.g. TC "Intro" \l 1 gives Intro.
    if (command.startsWith("TC")) {
      String[] parts = command.split("\"");
      
      if (parts.length > 1) {
        return parts[1];
      }
      else {
        int firstInd = command.indexOf(8220); // left double quotation mark
        int lastInd = command.lastIndexOf(8221); // right double quotation mark          
        if (firstInd != -1 && lastInd != -1 && firstInd < lastInd) {
          return command.substring(firstInd + 1, lastInd);
        }
      }
    }
    
    return ""; // text of tc entry
  }

  public void flush() {
    // The last pending paragraph has no following boundary element, so it is flushed here once
    // collection ends.
    if (pendingPara != null)
      flushParagraph(pendingPara, pendingStyleName, pendingText);
  }

  public void resolveTocs() throws TemplateParseException {
    // Rebuilds every TOC and index from the collected data; flush must run first so the last
    // paragraph is included.
    for (TocTuple tuple : tocEntries)
      ((ElementFieldTOC)tuple.first).rebuildEntries(docState.getDocument(), tuple.second, tuple.third, tocParaPairs, marksByText);
    for (IndexTuple tuple : indexEntries)
      ((ElementFieldIndex)tuple.first).rebuildIndex(docState.getDocument(), sortedWordPairs);
  }

  public void refreshTocs() {
    // Page numbers are aligned after layout has placed the entries on pages.
    for (TocTuple tuple : tocEntries)
      ((ElementFieldTOC)tuple.first).alignPageNumbers(docState.getDocument(), tocParaPairs);
    for (IndexTuple tuple : indexEntries)
      ((ElementFieldIndex)tuple.first).alignIndexPageNumbers(sortedWordPairs);
  }
  
  // adds a TOC field with the paragraph and section it belongs to.
  public void addToc(ElementFieldTOC tocElem, ElementPara paraOn, ElementSection sectOn) {
    // Unlike collect, this does not replace an earlier entry with the same reference id.
    tocEntries.add(new TocTuple(tocElem, sectOn, paraOn));
  }
}
