/*
 * Walks a template document element by element as a TagVisitor and builds a new destination
 * document in which tag text has become tag elements. Run text, character properties and marks are
 * held in a TextBuffer until a structural element arrives. processTagText then scans the buffered
 * text for "<wr:" and "</wr:" tags, and flushText writes the text before each tag back out as
 * runs, with their properties and marks. handleTag tracks block nesting through nestLevel and
 * levelTags, and finish reports any block left open. Spreadsheet autotag formulas are rewritten
 * into tag text, anchored charts and pictures are moved to follow the tag whose var matches their
 * anchor, and alternate content that held a tag is swapped for its fallback at the end. convert
 * drives the whole pass and calls finish itself.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.chart.ChartProvider;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.DebugException;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.drawing.RelativeFrom;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.field.ElementFieldTag;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.EndLinkTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.StringUtils;
import net.evsavo.util.XmlEscaper;

import org.apache.commons.io.IOUtils;

/**
 * Processes the body of a template to:
 * <li>Merge split tags</li>
 * <li>Pick up tags for processing</li>
 * <li>Handle "autotag" macro (spreadsheets)</li>
 * <li>Attach anchored charts and pictures to their tags</li>
 */
public class TemplateBodyProcessor implements TagVisitor
{
    /** Nesting level of block tags (forEach, if, link, switch, drillDown, repeat, rowExpand, columnExpand). */
    private int nestLevel = 0;

    /** set to true if the template version is set and below 10. */
    private boolean legacyVersionBelow10;

    /** set to true if the template version is set and below 15. */
    private boolean legacyVersionBelow15;

    /** Process report, identifying file we are processing, user options, and any other stuff. */
    private ProcessReport report;

    /** document we are reading from (original template copy) */
    private Document sourceDocument;
    /** document we are writing to (new document with  tags removed) */
    private Document destDocument;
    /** body of document we are writing to (new document with  tags removed). */
    private DocBody destBody;

    // all of the below are only used if in debug mode
    /** Temporary document used only for debugging. */
    private EvsavoDocument debugDocument;
    /** Command from user (only during debugging sessions) */
    private DebugCommand debugCommand;
    /** tag we are currently processing */
    private BaseTag currentTag;
    /** Names of the reports being imported, passed to the debug handler. */
    private String[] importStack;

    /** Current section in the output. Headers are attached to it. */
    private ElementSection currentSection;

    /** Open block tag at each nesting level. */
    private Map<Integer, BaseTag> levelTags;

    /** Tag text of the current field tag, with any nickname added. Null once added to the text. */
    private String pendingNickname;

    /** True if in a field that is a tag (as opposed to TOC, etc). */
    private boolean inFieldTag;

    /** The field tag we process to produce the tag. */
    private Element fieldTagElement;

    /** True if charting is enabled (no process report or a chart provider is loaded). */
    private boolean chartingEnabled;

    /** Vertically merged start cells of the output, by reference id of the template cell. */
    private Map<Integer, ElementCell> cellsById;

    /** Autotag formula of the current cell, added to the text at the next element. May be null. */
    private String autoTagText;

    /**
     * Text buffered between structural elements; processTagText replaces this reference with a
     * fresh TextBuffer after each autotag rewrite, so the field itself changes during a pass.
     */
    private TextBuffer textBuffer = new TextBuffer();

    /**
     * Alternate-content blocks open at the current point of the output, innermost last; an entry
     * is pushed at TYPE_ALTERNATE_CONTENT and popped at its end, and handleTag marks every open
     * one as used.
     */
    private LinkedList<AltContentRecord> altContents = new LinkedList<AltContentRecord>();

    /**
     * Every alternate-content block seen in the pass, in output order; finish walks it backwards
     * to replace the used ones.
     */
    private LinkedList<AltContentRecord> allAltContents = new LinkedList<AltContentRecord>();

    /**
     * Textbox records keyed by the value of the textbox's id attribute, so finish can resolve one
     * textbox's link attribute to another.
     */
    private Map<String, TextboxRecord> textboxesByName = new HashMap<String, TextboxRecord>();

    /**
     * Record of the textbox open in the output, or null outside textboxes; handleTag sets its
     * tagged flag.
     */
    private TextboxRecord currentTextbox;

    /**
     * Output copy of the table being built; set when a table copy is added and reset to null at
     * the table end.
     */
    private ElementTable currentTable;

    /**
     * While true, the last character properties before a tag field lose their hidden setting, and
     * paragraphs with a hidden mark are checked for control tags.
     */
    private boolean controlTagCheck = true;

    /**
     * Tags with a non-empty var attribute added in the current anchor scope; attachAnchoredObjects
     * matches anchors against this list. It is cleared at each cell for spreadsheets and at each
     * section for presentations.
     */
    private List<BaseTag> parentTags = new ArrayList<BaseTag>();
    /**
     * Charts and pictures whose tag has an anchor attribute, waiting to be moved after their var
     * tag; scoped and cleared together with parentTags.
     */
    private List<ElementPict> anchoredPicts = new ArrayList<ElementPict>();

    /**
     * Image bytes for the placeholder picture built for BITMAP out and import tags; stays null if
     * the resource fails to load.
     */
    private static byte[] defaultBitmap;

    private static Log log = Log.getLogger(TemplateBodyProcessor.class);

    static {
        // Runs once per class; a load failure is only logged, so the class still initializes and
        // defaultBitmap stays null.
        try {
            LoadStream stream = SystemWrapper.loadResource("Mokulua.jpeg", 31);
            defaultBitmap = IOUtils.toByteArray(stream.getStream());
            stream.close();
        } catch (IOException e) {
            log.error("Error loading default bitmap tag picture", e);
        }
    }

    /** Text accumulated from text elements, with the positions of character properties and marks in it. */
    private static class TextBuffer
    {
        /**
         * Accumulated text; the offsets in charPositions and marks index into it.
         */
        private StringBuffer text = new StringBuffer();
        /**
         * Character properties in ascending offset order, each taking effect at its offset;
         * appends keep that order because they record the current text length.
         */
        private ArrayList<CharPosition> charPositions = new ArrayList<CharPosition>();
        /**
         * Marks and mark ends with their offsets, kept in ascending order the same way as
         * charPositions.
         */
        private ArrayList<MarkPosition> marks = new ArrayList<MarkPosition>();
        /**
         * Offset of the first character flushText has not yet dealt with; text before it was
         * either written out or consumed as tag text.
         */
        private int textStart = 0;
        /**
         * Snapshot from saveState; restoreState uses it to undo quote and entity changes made
         * while testing text that proves not to be a tag.
         */
        private String savedText;
        private int[] savedOffsets;

        /**
         * Character-properties element and the text offset from which it applies.
         */
        private static class CharPosition
        {
            int offset;
            ElementChar character;

            public CharPosition(int off, ElementChar c)
            {
                offset = off;
                character = c;
            }
        }

        /**
         * Mark or mark end and its text offset; both constructors store into the same Element
         * field.
         */
        private static class MarkPosition
        {
            private int offset;
            private Element mark;

            public MarkPosition(int off, ElementMark m)
            {
                offset = off;
                mark = m;
            }

            public MarkPosition(int off, ElementMarkEnd me)
            {
                offset = off;
                mark = me;
            }

            public Element getMark()
            {
                return mark;
            }

            public int getOffset()
            {
                return offset;
            }
        }

        private void appendChar(char ch)
        {
            text.append(ch);
        }

        private void appendText(String str)
        {
            text.append(str);
        }

        /**
         * Records the properties at the current end of the text, so they apply to whatever is
         * appended next.
         */
        private void addCharPosition(ElementChar chr)
        {
            charPositions.add(new CharPosition(text.length(), chr));
        }

        /**
         * Records the mark at the current end of the text; flushText writes it once the output
         * reaches this offset.
         */
        private void addMark(ElementMark mark)
        {
            marks.add(new MarkPosition(text.length(), mark));
        }

        private void addMarkEnd(ElementMarkEnd markEnd)
        {
            marks.add(new MarkPosition(text.length(), markEnd));
        }

        public char charAt(int ind)
        {
            return text.charAt(ind);
        }

        /**
         * Resets the text, positions and marks for the next block of text; any saved snapshot is
         * left as it is.
         */
        private void clear()
        {
            text.delete(0, text.length());
            charPositions.clear();
            marks.clear();
            textStart = 0;
        }

        /**
         * Deletes the range from start up to end and keeps offsets consistent with it. Positions
         * at or before start stay, positions strictly inside the range are dropped, and positions
         * at or after end shift left by its length. Example: deleting 2..5 from "abcdefg" leaves
         * "abfg"; an offset of 2 stays and now labels 'f', 4 is dropped, and 6 becomes 3.
         */
        public void deleteRange(int start, int end)
        {
            for (int index = 0; index < charPositions.size(); ) {
                CharPosition pos = charPositions.get(index);
                // A position exactly at start is kept, because the text that slides into start
                // still begins there.
                if (pos.offset <= start) {
                    index++;
                    continue;
                }
                if (pos.offset < end) {
                    // The index is not advanced because removal shifts the next entry into this
                    // slot.
                    charPositions.remove(index);
                    continue;
                }

                pos.offset -= (end - start);
                index++;
            }
            // Marks follow the same rule as the character positions above.
            for (int index = 0; index < marks.size(); ) {
                MarkPosition pos = marks.get(index);
                if (pos.offset <= start) {
                    index++;
                    continue;
                }
                if (pos.offset < end) {
                    marks.remove(index);
                    continue;
                }

                MarkPosition shifted = pos;
                shifted.offset -= (end - start);
                index++;
            }

            // The text is deleted last, so the loops above still see the original offsets.
            text.delete(start, end);
        }

        /**
         * Linear scan that relies on ascending offsets: returns the first entry that starts
         * exactly at ind, or null as soon as an offset passes ind.
         */
        public CharPosition charPositionAt(int ind)
        {
            if (charPositions.size() == 0)
                return null;

            for (CharPosition pos : charPositions) {
                if (pos.offset == ind)
                    return pos;

                if (pos.offset > ind)
                    return null;
            }
            return null;
        }

        public int getTextStart()
        {
            return textStart;
        }

        public void setTextStart(int textStartInd)
        {
            textStart = textStartInd;
        }

        public int indexOf(String str)
        {
            // Each search builds a String from the whole buffer, so its cost grows with the buffer
            // length.
            return text.toString().indexOf(str);
        }

        public int lastIndexOf(String str)
        {
            return text.toString().lastIndexOf(str);
        }

        public int indexOf(char c, int ind)
        {
            return text.toString().indexOf(c, ind);
        }

        public int indexOf(String str, int ind)
        {
            return text.toString().indexOf(str, ind);
        }

        public int lastIndexOf(char c, int ind)
        {
            return text.toString().lastIndexOf(c, ind);
        }

        /**
         * Shifts only the positions after ind, so a position exactly at ind now labels the
         * inserted character; used with deleteRange to turn a four-character entity into one
         * character.
         */
        public void insertChar(int ind, char ch)
        {
            for (CharPosition pos : charPositions) {
                if (pos.offset <= ind)
                    continue;
                pos.offset++;
            }
            text.insert(ind, ch);
        }

        private int length()
        {
            return text.length();
        }

        /**
         * Removes and returns the first position if it starts at or before index; otherwise
         * returns null and leaves the list unchanged.
         */
        public CharPosition pollCharPosition(int index)
        {
            if (charPositions.size() == 0)
                return null;
            CharPosition pos = firstCharPosition();
            if (pos.offset > index)
                return null;

            charPositions.remove(0);
            return pos;
        }

        private CharPosition firstCharPosition()
        {
            if (charPositions.size() == 0)
                return null;
            return charPositions.get(0);
        }

        private CharPosition lastCharPosition()
        {
            if (charPositions.size() == 0)
                return null;
            return charPositions.get(charPositions.size() - 1);
        }

        public void removeFirstCharPosition()
        {
            charPositions.remove(0);
        }

        /**
         * Drops leading positions that start before index; ascending order lets it stop at the
         * first one at or after index.
         */
        public void discardCharPositionsBefore(int index)
        {
            CharPosition pos;
            while ((pos = firstCharPosition()) != null && pos.offset < index)
                removeFirstCharPosition();
        }

        private MarkPosition firstMark()
        {
            if (marks.size() == 0)
                return null;
            return marks.get(0);
        }

        private MarkPosition lastMark()
        {
            if (charPositions.size() == 0)
                return null;
            return marks.get(marks.size() - 1);
        }

        public void removeFirstMark()
        {
            marks.remove(0);
        }

        /**
         * Drops leading marks that start before index, stopping at the first one at or after it.
         */
        public void discardMarksBefore(int index)
        {
            MarkPosition pos;
            while ((pos = firstMark()) != null && pos.offset < index)
                removeFirstMark();
        }

        public void setCharAt(int i, char c)
        {
            text.setCharAt(i, c);
        }

        public String substring(int start, int end)
        {
            return text.substring(start, end);
        }

        /**
         * Snapshots the text and each character position's offset by list index; restoreState
         * writes them back by the same index.
         */
        public void saveState()
        {
            savedText = text.toString();
            savedOffsets = new int[charPositions.size()];
            for (int ind = 0; ind < charPositions.size(); ind++)
                savedOffsets[ind] = charPositions.get(ind).offset;
        }

        /**
         * Restores the snapshot taken by saveState and then discards it, so every restore needs a
         * matching save first.
         */
        public void restoreState()
        {
            text.delete(0, text.length());
            text.append(savedText);
            for (int ind = 0; ind < charPositions.size(); ind++)
                charPositions.get(ind).offset = savedOffsets[ind];
            savedText = null;
            savedOffsets = null;
        }
    }

    /**
     * Creates a new Processing body object.
     *
     * @param proc  Process report, identifying file we are processing, user options, and any other stuff.
     * @param srcDoc Original document (template).
     * @param destDoc Document where output is to go.
     * @param debugMode If true, we are debugging the template.
     */
    public TemplateBodyProcessor(ProcessReport proc, Document srcDoc, Document destDoc, boolean debugMode)
    {
        report = proc;

        sourceDocument = srcDoc;
        destDocument = destDoc;
        cellsById = new HashMap<Integer, ElementCell>();
        // A template version of 0 counts as unset and raises neither legacy flag; for example
        // version 12 sets legacyVersionBelow15 but not legacyVersionBelow10.
        legacyVersionBelow10 = (proc != null && proc.getTemplateVersion() != 0 && proc.getTemplateVersion() < 10);
        legacyVersionBelow15 = (proc != null && proc.getTemplateVersion() != 0 && proc.getTemplateVersion() < 15);

        ChartProvider chartProvider = (proc == null ? null : proc.getChartProvider());
        if (proc != null && chartProvider == null)
            log.warn("ChartProvider is not loaded. Check for mismatched assembly versions.");

        // With no process report, charting is assumed to be available; with one, it is available
        // only if a chart provider was loaded.
        chartingEnabled = (proc == null || chartProvider != null);
        destBody = new DocBody(destDoc);
        levelTags = new HashMap<Integer, BaseTag>();
        // Starts with the header's section so header elements that come before any section element
        // still have a section to attach to.
        currentSection = destDoc.getHeader().getSection();
    }

    /**
     * Called for each source element in traversal order and always returns the iterator it was
     * given. Structural elements first flush and parse the buffered text and are then copied to
     * destBody. Character properties, text and marks are only buffered, for processTagText to
     * parse when the next structural element arrives.
     */
    @Override
    public DocIterator visit(Element elem, DocIterator li, int level)
            throws TagException
    {
        // Add autotag macro expansion characters before any other content but for character and paragraph elements.
        switch (elem.getType()) {
            // Pending autotag text is appended only when an element other than character
            // properties or a paragraph arrives, so the cell's opening paragraph and run
            // properties are recorded first.
            case Element.TYPE_CHAR:
            case Element.TYPE_PARA:
                break;
            default:
                if (autoTagText != null) {
                    textBuffer.appendText(autoTagText);
                    autoTagText = null;
                }
        }

        // Inside a tag field only text, character properties and the end of this same field are
        // handled; every other element of the field body is dropped.
        if (inFieldTag && ! (elem instanceof ElementText || elem instanceof ElementChar
                || (elem instanceof ElementFieldEnd && ((ElementFieldEnd)elem).getField() == fieldTagElement)))
            return li; // ignore all elements but these inside the wr:field tag

        // inside a field tag only the first character properties are kept, and only while no text has been read.
        if (inFieldTag && elem instanceof ElementChar) {
            // Only character properties that arrive before any text is buffered count, and only
            // the most recent of those is kept at offset 0.
            if (textBuffer.text.length() > 0)  // only set if empty (and inFieldTag)
                return li;
            ElementChar runProps = (ElementChar)elem;

            if (textBuffer.charPositions.size() == 0)
                textBuffer.addCharPosition(runProps);
            else
                textBuffer.charPositions.set(0, new TextBuffer.CharPosition(0, runProps));
            return li;
        }

        switch (elem.getType()) {
            case Element.TYPE_CELL:
                // Spreadsheet anchors resolve within one cell, so var tags and anchored objects
                // from earlier cells are forgotten here.
                if (sourceDocument.getHeader().isExcelFormat()) {
                    parentTags.clear();
                    anchoredPicts.clear();
                }
                processTagText(li.currentBody());
                ElementCell destCell = ((ElementCell)elem).copy(1, 0, false);
                // Vertical-merge start cells are remembered by the template cell's reference id,
                // so continuation cells can be pointed at the output copy instead of the template
                // cell.
                if (destCell.isVertMergeStart())
                    cellsById.put(elem.getReferenceId(), destCell);
                if (destCell.hasVertMergeParent()) {
                    ElementCell parent = cellsById.get(destCell.getVertMergeParent().getReferenceId());
                    destCell.setVertMergeParent(parent);
                }
                destBody.addElement(destCell);
                // A formula that contains autotag(" and a later ") is turned into tag text: the
                // cell's type is set to 0, its formula is cleared, and the text waits in
                // autoTagText until the next element.
                if (destCell.isFormula()) {
                    // autotag support - if the formula is an autotag, clear the table cell and process it as tag text.
                    int start = destCell.getFormula().indexOf("autotag(\"");
                    if (start != -1 && destCell.getFormula().indexOf("\")", start) != -1) {
                        // The leading '=' lets processTagText recognise an autotag that fills the
                        // whole cell and drop the '=' again.
                        autoTagText = '=' + destCell.getFormula();
                        destCell.setCellType((byte) 0);
                        destCell.setFormula((String) null);
                    }
                }
                return li;

            case Element.TYPE_CHAR:
                TextBuffer.CharPosition pos = textBuffer.lastCharPosition();
                // Repeated identical character properties are recorded once, except in
                // presentations, where every one is kept.
                if (pos == null || sourceDocument.getHeader().isPowerPointFormat() || ! pos.character.equals(elem))
                    textBuffer.addCharPosition((ElementChar)elem);
                // else the same character properties as the last ones, so ignore.
                return li;

            case Element.TYPE_FIELD:
                if (!(elem instanceof ElementFieldTag)) {
                    processTagText(li.currentBody());
                    destBody.addElement(elem.duplicate(1, 0));
                    return li;
                }
                ElementFieldTag fieldTag = (ElementFieldTag) elem;
                if (controlTagCheck) {
                    // The most recent character properties lose their hidden setting before the
                    // field's tag text is processed.
                    TextBuffer.CharPosition charPos = textBuffer.lastCharPosition();
                    if (charPos != null && charPos.character.isHidden())
                        charPos.character.setHidden((ToggleProp) null);
                }
                // Text buffered so far belongs to the body outside the field, two levels up the
                // iterator's stack.
                processTagText(li.bodyAt(li.depth() - 2));
                // From here until this field's end, visit buffers only the field's first character
                // properties and its pending tag text.
                inFieldTag = true;
                fieldTagElement = elem;

                // Collect any nickname text in the field body and add it as a nickname attribute of the tag.
                StringBuilder strNickname = new StringBuilder();
                ListBody body = fieldTag.getListBody();
                if(body.size() > 0) {
                    Element first = body.getFirst();
                    // Leading character properties in the field body are recorded so the tag's
                    // text run uses them.
                    if (first instanceof ElementChar)
                        textBuffer.addCharPosition((ElementChar)first);
                    for (Element text : body) {
                        if (text instanceof ElementText)
                            strNickname.append(((ElementText) text).getText());
                    }
                }

                // The tag text waits here and is appended to the buffer at the first text inside
                // the field or at the field end, whichever comes first.
                pendingNickname = fieldTag.getTagText();
                // add nickname attribute if the field contains nick name text.
                if (strNickname.length() > 0) {
                    String nickname = strNickname.toString().trim();
                    if (nickname.length() > 0) {
                        try {
                            // A nickname attribute already in the tag wins. Otherwise the escaped
                            // nickname goes before a closing "/>" or before the final ">", so
                            // <wr:x/> with field text Total becomes <wr:x nickname='Total'/>.
                            if(!pendingNickname.contains("nickname=")) {
                                nickname = " nickname='" + XmlEscaper.escape(nickname, false) + "'";
                                if (pendingNickname.endsWith("/>"))
                                    pendingNickname = pendingNickname.substring(0, pendingNickname.length() - 2) + nickname + "/>";
                                else
                                    pendingNickname = pendingNickname.substring(0, pendingNickname.length() - 1) + nickname + ">";
                            }
                        } catch (Exception e) {
                            // On any failure the tag text stays as it was, without the nickname.
                            DebugException2.breakIfDebug();
                        }
                    }
                }
                return li;

            case Element.TYPE_PARA:
                ElementPara para = (ElementPara) elem;

                boolean hasControlTag = false;
                // A paragraph with a hidden mark is checked for a field tag whose lower-cased text
                // holds a wr start or end tag.
                if (controlTagCheck && para.getParaProps().getParaMark().isHidden()) {
                    for (Element elemOn : para.getListBody()) {
                        if (!(elemOn instanceof ElementFieldTag))
                            continue;

                        String tagText = ((ElementFieldTag) elemOn).getTagText().toLowerCase();
                        if (tagText.contains("<wr:") || tagText.contains("</wr:")) {
                            hasControlTag = true;
                            break;
                        }
                    }
                }

                // The copy is written to the output, so clearing its hidden mark leaves the
                // template paragraph unchanged.
                elem = elem.duplicate(1, 0);
                if (hasControlTag) {
                    // paragraph holds a control tag, so no reason to keep the hidden mark
                    ((ElementPara) elem).getParaProps().getParaMark().setHidden((ToggleProp) null);
                }
                break;

            case Element.TYPE_PICT:
                ElementPict pict = (ElementPict)elem;
                // Pictures without a tag are passed to the output as they are, after the pending
                // text.
                if (pict.getTag() == null) {
                    processTagText(li.currentBody());
                    destBody.addElement(elem);
                    return li; // nothing to disable
                }
                // A picture whose tag is disabled is left out of the output entirely.
                if (isTagDisabled(pict.getTag(), report))
                    return li;
                processTagText(li.currentBody());
                // The tag gets the picture as its data and the output document as its parent,
                // which attachAnchoredObjects relies on when it moves the tag.
                pict.getTag().setData(pict);
                if (log.isDebugEnabled())
                    log.debug("Adding picture " + pict.getTag().safeToText());
                pict.getTag().setParent(destDocument);
                destBody.addElement(pict);
                if (pict.getTag().containsAttribute("anchor"))
                    anchoredPicts.add(pict);
                return li;

            case Element.TYPE_TEXT:
                ElementText eText = (ElementText)elem;

                // Inside a field tag the text is the nickname, which was already added to the tag text.
                if (li.currentBody() != null && inFieldTag) {
                    if (pendingNickname != null) {
                        // add nickname to the tag
                        textBuffer.appendText(pendingNickname);
                        pendingNickname = null;
                        // The appended tag text is parsed against the body outside the field.
                        processTagText(li.bodyAt(li.depth() - 2));
                    }
                } else
                    textBuffer.appendText(eText.getText());
                return li;

            case Element.TYPE_TABLE:
            case Element.TYPE_ROW:
                processTagText(li.currentBody());
                Element copy = elem.duplicate(1, 0);
                destBody.addElement(copy);
                // Only a table copy becomes currentTable; rows are just copied.
                if (copy instanceof ElementTable)
                    currentTable = (ElementTable)copy;
                return li;

            case Element.TYPE_TABLE_END:
                currentTable = null;
                break;

            case Element.TYPE_CELL_END:
                // A cell whose formula holds wr tag text is marked as containing tags, and the
                // spreadsheet scan and anchor attachment below are skipped for it.
                ElementCell cell = destBody.getCurrentCell();
                if (cell.getFormula() != null && (cell.getFormula().contains("<wr:") || cell.getFormula().contains("</wr:"))) {
                    // the formula holds tags
                    DebugException2.breakIfDebug();
                    cell.setContainsTags(true);
                    break;
                }
                // Outside spreadsheets the cell end is simply copied.
                if (!sourceDocument.getHeader().isExcelFormat())
                    break;
                // Scans the output cell's body for any tag element; the first one found marks the
                // cell.
                DocIterator di = new DocIterator(cell.getBody());
                while (di.hasNext()) {
                    Element elemOn = di.advance();
                    if (elemOn instanceof BaseTag) {
                        cell.setContainsTags(true);
                        break;
                    }
                }
                // In spreadsheets, anchored objects are attached at each cell end, using the tags
                // and objects gathered in that cell.
                attachAnchoredObjects(parentTags, anchoredPicts);
                break;

            case Element.TYPE_SECTION:
                // In presentations, anchors resolve within one section, so the lists start empty
                // at each section.
                if (sourceDocument.getHeader().isPowerPointFormat()) {
                    parentTags.clear();
                    anchoredPicts.clear();
                }

                processTagText(li.currentBody());
                // The copied section becomes current so later header elements attach to it.
                currentSection = new ElementSection((ElementSection)elem, false);
                destBody.addElement(currentSection);
                return li;

            case Element.TYPE_HEADER:
                ElementHeader elemHdr = (ElementHeader)elem;
                // Header settings go to the header of the same index in the current output
                // section, and the header element is copied as well.
                currentSection.getHeader(elemHdr.getHeaderIndex()).copySettingsFrom(elemHdr.getHeader());
                processTagText(li.currentBody());
                destBody.addElement(elem);
                return li;

            case Element.TYPE_MARK:
                // Marks keep their place in the text and are written by flushText when the output
                // reaches that offset.
                textBuffer.addMark((ElementMark)elem);
                return li;  // Mark saved and output when needed.

            case Element.TYPE_MARK_END:
                textBuffer.addMarkEnd((ElementMarkEnd)elem);
                return li;

            case Element.TYPE_FIELD_END:
                // End of a tag field: field mode ends, and if no text appeared inside the field
                // the pending tag text is appended and parsed now. The field end itself is not
                // written.
                if (((ElementFieldEnd) elem).getField() instanceof ElementFieldTag) {
                    inFieldTag = false;
                    fieldTagElement = null;
                    if (pendingNickname != null) {
                        // add nickname to the tag
                        textBuffer.appendText(pendingNickname);
                        pendingNickname = null;
                        processTagText(li.bodyAt(li.depth() - 2));
                    }
                    // Character properties recorded for the field would have no text to apply to.
                    if (textBuffer.text.length() == 0)
                        // won't use this char position, delete it
                        textBuffer.charPositions.clear();
                    return li;
                }

                // Ends of other fields flush the text inside the field and are then copied.
                processTagText(li.bodyAt(li.depth() - 2));
                destBody.addElement(elem);
                return li;

            case Element.TYPE_WORKSHEET:
                processTagText(li.currentBody());
                // A worksheet takes the place of the current section, so later headers attach to
                // it.
                currentSection = new ElementWorksheet((ElementWorksheet)elem, false);
                destBody.addElement(currentSection);
                return li;

            case Element.TYPE_TEXTBOX:
                processTagText(li.currentBody());
                // The record captures the alternate-content blocks open at this moment, which
                // finish uses for linked textboxes.
                ElementTextbox textbox = (ElementTextbox)elem.duplicate(1, 0);
                currentTextbox = new TextboxRecord(textbox);
                textboxesByName.put(textbox.getIdAttribute().getValue(), currentTextbox);
                destBody.addElement(textbox);
                return li;

            case Element.TYPE_TEXTBOX_END:
                processTagText(li.bodyAt(li.depth() - 2));
                destBody.addElement(elem);
                // After the end is written, tags no longer mark a textbox as tagged.
                currentTextbox = null;
                return li;

            case Element.TYPE_CONTENT_CONTROL:
                // Text buffered before a content control belongs to the body outside it.
                processTagText(li.bodyAt(li.depth() - 2));
                destBody.addElement(elem.duplicate(1, 0));
                return li;

            case Element.TYPE_CHART:
                ElementChart chart = (ElementChart)elem;
                // A chart with a tag hands itself to the tag; the chart element is then written by
                // the common path after the switch.
                if (chart.getTag() != null) {
                    chart.getTag().setData(chart);
                    chart.getTag().setParent(destDocument);
                    if (chart.getTag().containsAttribute("anchor"))
                        anchoredPicts.add(chart);
                }
                break;

            case Element.TYPE_CONTENT_CONTROL_END:
                processTagText(li.bodyAt(li.depth() - 2));
                destBody.addElement(elem);
                return li;

            case Element.TYPE_CONTENT_CONTROL_TAG:
                processTagText(li.currentBody());
                // The control's character properties go out only if destBody finds no earlier
                // ones, and its tag is handled directly without text parsing.
                appendContentControlText((ElementContentControlTag)elem);
                handleTag(((ElementContentControlTag)elem).getTag());
                return li;

            case Element.TYPE_ALTERNATE_CONTENT:
                // The record stores the list and the index the copy is about to take, so finish
                // can replace the block in place.
                elem = elem.duplicate(1, 0);
                processTagText(li.currentBody());
                altContents.add(new AltContentRecord((ElementAlternateContent)elem, destBody.getCurrentListBody()));
                allAltContents.add(altContents.getLast());
                destBody.addElement(elem);
                return li; // don't add it again at the end after the switch.

            case Element.TYPE_ALTERNATE_CONTENT_END:
                // Closes the innermost open block; alternate-content starts and ends must pair up.
                altContents.removeLast();
                break;

            case Element.TYPE_CHOICE: case Element.TYPE_FALLBACK: case Element.TYPE_FOOTNOTE: case Element.TYPE_SHAPE: case Element.TYPE_GROUP_SHAPE:
                // These elements are written as copies rather than as the template's own objects.
                elem = elem.duplicate(1, 0);
                break;

            case Element.TYPE_SECTION_END:
                // Section ends matter only in presentations, where anchored objects are attached
                // per section; the section end itself is not written.
                if (!sourceDocument.getHeader().isPowerPointFormat())
                    return li;
                attachAnchoredObjects(parentTags, anchoredPicts);
                return li;

            default:
                break;
        }
        // Common path: flush and parse the buffered text, then write the element after it.
        processTagText(li.currentBody());
        destBody.addElement(elem);

        return li;
    }

    /**
     * Adds a copy of the content control's character properties if no character properties have been output yet.
     */
    private void appendContentControlText(ElementContentControlTag elem)
    {
        // Writes a copy of the content control's character properties only if destBody finds none
        // already written and the control has some.
        if (destBody.findLastChar() == null && elem.getCharProps() != null) {
            ElementChar newChar = new ElementChar();
            newChar.copyFrom(elem.getCharProps());
            destBody.addElement(newChar);
        }
    }

    /**
     * Process any charts and pictures that are anchored to a tag. These are moved to go right after the tag.
     * @param listParentTagsInScope tags with a var attribute in scope.
     * @param listAnchoredChartsAndPicts charts and pictures with an anchor attribute.
     * @throws TagException if no tag matches an anchor.
     */
    private void attachAnchoredObjects(List<BaseTag> listParentTagsInScope, List<ElementPict> listAnchoredChartsAndPicts) throws TagException
    {
        // Each anchored chart or picture is moved to directly after the first in-scope tag whose
        // var equals its anchor. For example, a picture with anchor="row" ends up right after the
        // tag carrying var="row".
        for (ElementPict chartOrPict : listAnchoredChartsAndPicts) {
            BaseTag tag = chartOrPict.getTag();
            // Objects without a tag or with an empty anchor are skipped, not reported.
            if (tag == null) {
                DebugException2.breakIfDebug();
                continue;
            }

            String anchor = tag.getAttribute("anchor");
            if (StringUtils.isNullOrEmpty(anchor)) {
                DebugException2.breakIfDebug();
                continue;
            }
            // move all anchored charts and pictures for var X to right after the open X tag
            boolean foundIt = false;
            for (BaseTag tagOn: listParentTagsInScope) {
                if (!anchor.equals(tagOn.getAttribute("var")))
                    continue;

                // If the tag sits in its parent's body the tag is moved; otherwise the chart or
                // picture element itself is moved.
                if (((IElementBody) tag.getParent()).getListBody().contains(tag)) {
                    // the tag is in the body - remove it and add after the var
                    ((IElementBody) tag.getParent()).getListBody().removeByReferenceId(tag);
                    ListBody forParentBody = ((IElementBody) tagOn.getParent()).getListBody();
                    int index = forParentBody.indexOfById(tagOn);
                    forParentBody.insertAt(index + 1, tag);
                } else {
                    // the chart or picture is in the body - remove it and add after the var
                    AssertException._assert(((IElementBody) chartOrPict.getParent()).getListBody().contains(chartOrPict));

                    // The parent is checked before removal, because after insertion it is the var
                    // tag's container.
                    boolean parentWasDocument = false;
                    if (chartOrPict.getParent() != null && (chartOrPict.getParent() instanceof Document ||
                            chartOrPict.getParent().getParent() instanceof Document))
                        parentWasDocument = true;
                    ((IElementBody) chartOrPict.getParent()).getListBody().removeByReferenceId(chartOrPict);
                    ListBody forParentBody = ((IElementBody) tagOn.getParent()).getListBody();
                    int index = forParentBody.indexOfById(tagOn);
                    forParentBody.insertAt(index + 1, chartOrPict);
                    // The flag is set only when an object moved from the document level, or one
                    // level below it, into a paragraph inside a textbox.
                    if (parentWasDocument &&
                            chartOrPict.getParent() instanceof ElementPara &&
                            chartOrPict.getParent().getParent() instanceof ElementTextbox) {
                        chartOrPict.setUnshiftTextbox(true);
                    }
                }

                // Presentation positions are made relative to the var tag's table cell or textbox.
                if (sourceDocument.getHeader().isPowerPointFormat()) {
                    // adjust horizontal/vertical positions relative to cell or textbox anchor
                    ElementCell cell = (ElementCell) tagOn.getParentOfType(Element.TYPE_CELL);
                    if (cell != null) {
                        ElementTable table = cell.getRow().getTable();
                        // Cell offset is the table's left plus the widths of the columns before
                        // the cell; for example left 100 and widths 50 and 70 with the cell in
                        // column 2 give 220, so a left of 300 becomes 80.
                        int cellOffset = table.getLeft();
                        for (int col = 0; col < cell.getColumnIndex(); col++)
                            cellOffset += table.getProps().getColumnWidths().get(col);
                        chartOrPict.getHorzRelativeFrom();
                        chartOrPict.horzRelativeFrom = new HorizontalRelativeFrom((byte) 51);
                        chartOrPict.left -= cellOffset;
                        chartOrPict.getVertRelativeFrom();
                        chartOrPict.vertRelativeFrom = new RelativeFrom((byte) 51);
                        chartOrPict.top -= table.getTop();
                    } else {
                        ElementTextbox textbox = (ElementTextbox)tagOn.getParentOfType(Element.TYPE_TEXTBOX);
                        if (textbox != null) {
                            // Only positions whose relative-from value is 2 are rebased against
                            // the textbox's left or top.
                            HorizontalRelativeFrom horz = chartOrPict.getHorzRelativeFrom();
                            if (horz != null && horz.getValue() == 2) {
                                chartOrPict.horzRelativeFrom = new HorizontalRelativeFrom((byte) 10);
                                chartOrPict.left -= textbox.left;
                            }
                            RelativeFrom vert = chartOrPict.getVertRelativeFrom();
                            if (vert != null && vert.getValue() == 2) {
                                chartOrPict.vertRelativeFrom = new RelativeFrom((byte) 21);
                                chartOrPict.top -= textbox.top;
                            }
                        } else
                            DebugException2.breakIfDebug();
                    }
                }
                foundIt = true;
                break;
            }

            // Reached only after every in-scope tag was tried without a match for the anchor.
            if (!foundIt)
                throw new TagException(30, "Chart tag with anchor=" + anchor, tag);
        }
    }

    /**
     * Check the text that has been accumulating for text tags.
     * @param field Container in which text was found (null if last one in document).
     * @throws TagException if unable to make sense of a tag.
     */
    private void processTagText(IElementBody field)
            throws TagException
    {
        // An empty buffer inside a tag field, a TOC field, or a content control without a udt name
        // only flushes positions and marks.
        if (textBuffer.length() == 0) {
            if (field instanceof ElementFieldTag || field instanceof ElementFieldTOC) {
                flushPending();
                return;
            }
            if (field instanceof ElementContentControl && ! ((ElementContentControl)field).hasUdtName()) {
                flushPending();
                return;
            }
        }

        // Each pass rebuilds the whole buffer into joined: the text before the macro, the macro's
        // quoted pieces with the quotes and the ampersands between them removed, and the text
        // after the closing parenthesis. Passes repeat while autotag(" remains.
        if (sourceDocument.getHeader().isExcelFormat()) {
            int start;
            while ((start = textBuffer.indexOf("autotag(\"")) != -1) {
                TextBuffer joined = new TextBuffer();
                TextBuffer.CharPosition pos;
                // copy remaining string up to the start
                for (int ind = 0; ind < start; ind++) {
                    pos = textBuffer.charPositionAt(ind);
                    if (pos != null)
                        joined.addCharPosition(pos.character);
                    joined.appendChar(textBuffer.charAt(ind));
                }
                pos = textBuffer.charPositionAt(start);
                if (pos != null)
                    joined.addCharPosition(pos.character);

                // copy the macro string
                boolean inQuotes = false;
                boolean handleAmp = false;
                int indEndQuote = 0;
                int endMacro = -1;
                char ch;
                // start + 8 is the quote right after "autotag(", so the macro name is dropped and
                // the quote toggles inQuotes. For example, ="autotag(""<wr:a " & "b/>")" style
                // input, written as =autotag("<wr:a " & "b/>"), becomes <wr:a b/>.
                for (int ind = start + 8; ind < textBuffer.length() && endMacro == -1; ind++) {
                    pos = textBuffer.charPositionAt(ind);
                    switch (ch = textBuffer.charAt(ind)) {
                        case '"':
                            // quoted strings joined with '&' are merged
                            if (handleAmp && ! inQuotes) {
                                // Everything after the last closing quote, such as the spaces
                                // around an ampersand, is deleted when the next quoted string
                                // starts.
                                joined.deleteRange(indEndQuote, joined.length());
                                handleAmp = false;
                            }

                            if (inQuotes)
                                indEndQuote = joined.length();
                            // The quote characters themselves are never copied.
                            inQuotes =! inQuotes;
                            break;
                        case '&':
                            if (inQuotes) {
                                if (pos != null)
                                    joined.addCharPosition(pos.character);
                                joined.appendChar(ch);
                            }
                            else
                                handleAmp = true;
                            break;
                        case ')':
                            if (inQuotes) {
                                if (pos != null)
                                    joined.addCharPosition(pos.character);
                                joined.appendChar(ch);
                                break;
                            }

                            // A closing parenthesis outside quotes ends the macro only when it
                            // directly follows a quote; otherwise it is dropped and scanning
                            // continues.
                            DebugException2.breakIf(textBuffer.charAt(ind - 1) != '"');
                            if (textBuffer.charAt(ind - 1) == '"')
                                endMacro = ind;
                            break;
                        default:
                            if (pos != null)
                                joined.addCharPosition(pos.character);
                            joined.appendChar(ch);
                    }
                }
                // An unterminated macro stops the rewriting, and the buffer is parsed as it is.
                if (endMacro == -1)
                    break;

                // if autotag() is the entire linked cell, then remove the equal sign
                if (start == 1 && joined.charAt(0) == '=' && endMacro == textBuffer.length()-1)
                    joined.deleteRange(0, 1);

                // copy remaining string
                for (int ind = endMacro + 1; ind < textBuffer.length(); ind++) {
                    pos = textBuffer.charPositionAt(ind);
                    if (pos != null)
                        joined.addCharPosition(pos.character);
                    joined.appendChar(textBuffer.charAt(ind));
                }
                // substitute joined for text
                textBuffer = joined;
            }
        }

        // Scans for tags from ind onward; each loop either consumes one tag or skips one false
        // match.
        int ind = 0;

        do {
            int indStartTag = textBuffer.indexOf("<wr:", ind);
            int indEndTag = textBuffer.indexOf("</wr:", ind);

            // Takes the earlier of the next start tag and the next end tag, or -1 if neither; for
            // example "<wr:" at 10 and "</wr:" at 4 gives 4.
            ind = indStartTag == -1 ? indEndTag : (indEndTag == -1 ? indStartTag : Math.min(indStartTag, indEndTag));
            int end = textBuffer.indexOf('>', ind+1);
            // The only normal exit: with no complete tag left, all the remaining text is flushed
            // and the buffer is cleared.
            if (ind == -1 || end == -1) {
                flushPending();
                return;
            }
            // save the text in case we need to restore it
            textBuffer.saveState();

            // convert entities and typographic quotes inside the tag to plain characters.
            for (int i = ind; i < end; i++) {
                switch (textBuffer.charAt(i)) {
                    case 0x2018: case 0x2019: case 0x0092:
                        textBuffer.setCharAt(i, '\'');
                        break;
                    case 0x201c: case 0x201d: case 0x0094:
                        textBuffer.setCharAt(i, '\"');
                        break;
                    case '&':
                        // An '&' in the last three characters cannot start a four-character
                        // entity.
                        if (i > textBuffer.length() - 4)
                            break;

                        if (textBuffer.substring(i, i + 4).equals("&lt;")) {
                            textBuffer.deleteRange(i, i + 4);
                            textBuffer.insertChar(i, '<');
                            // Four characters became one, so end moves back 3 and still points at
                            // the same '>'.
                            end -= 3;
                        } else if (textBuffer.substring(i, i + 4).equals("&gt;")) {
                            textBuffer.deleteRange(i, i + 4);
                            textBuffer.insertChar(i, '>');
                            end -= 3;
                        }
                        break;
                }
            }

            // The tag text includes its closing '>'.
            String tagText = textBuffer.substring(ind, end+1);
            try {
                BaseTag tag = null;
                try {
                    // In presentations a '+' outside single quotes becomes a space before parsing.
                    if(sourceDocument.getHeader().isPowerPointFormat())
                        tagText = decodeTagText(tagText);

                    tag = BaseTag.factory(tagText, nestLevel, false, legacyVersionBelow10);
                    // A null from the factory means the text is no tag: a "<wr:" start is an
                    // error, while "</wr:" text is restored and scanning resumes after its '>'.
                    if (tag == null) {
                        // start tag might be some random <> in the document.
                        if (tagText.startsWith("<wr:"))
                            throw new TagException(13, "not a evsavo tag: " + tagText, null);
                        textBuffer.restoreState();
                        ind = end + 1;
                        continue;
                    }
                    // Writes the text before the tag and moves textStart past it, so the tag's own
                    // text never reaches the output.
                    flushText(ind, end);
                    ind = end + 1;
                } catch (NoSuchElementException ex) {
                    throw new TagException(10, "NoSuchElementException " + ex.getMessage() + ", tag = " + tagText, null);
                }

                // Chart tags written as text are rejected.
                if (tag instanceof ChartTag)
                    throw new TagException(10, "Chart tags must be charts, not text tags. Convert in the designer" + tagText, tag);

                // BITMAP out and import tags become a stretched placeholder picture with the tag
                // as its data, and image-size defaults to "bitmap"; handleTag is not called for
                // them.
                if ((tag instanceof OutTag || tag instanceof ImportTag) && "BITMAP".equals(tag.getAttribute("type"))) {
                    ElementPict pict = null;
                    try {
                        // placeholder bitmap for the tag
                        pict = new ElementPict(destDocument.getHeader(), new ByteArrayInputStream(defaultBitmap), tag, 2);
                        pict.setStretch(new ElementPict.ElementStretch(new EdgeInsets()));
                        if (!tag.containsAttribute("image-size"))
                            tag.setAttribute("image-size", "bitmap");
                    } catch (DataSourceException | IOException e) {
                        throw new TagException(7, "ElementPict ctor " + e.getMessage() + ", tag = " + tagText, tag, e);
                    }
                    tag.setData(pict);
                    tag.reduceToObjectAttributes();
                    destBody.addElement(pict);
                } else
                    handleTag(tag);
            } catch (TagException te) {
                // The failure is rewrapped with the tag text, logged with the whole buffer, and
                // rethrown.
                TagException te1 = new TagException(te, tagText);
                log.warn("Text: " + textBuffer.text, te1);
                throw te1;
            }
        } while (true);
    }

    /** Replaces each '+' outside single quotes with a space. */
    private String decodeTagText(String tagText)
    {
        // Single quotes toggle inQuotes, so a+b='c+d' becomes a b='c+d'.
        StringBuilder builder = new StringBuilder();

        boolean inQuotes = false;
        for (char c : tagText.toCharArray()) {
            if (c == '\'')
                inQuotes =! inQuotes;
            if (c == '+' && ! inQuotes)
                c = ' ';
            builder.append(c);
        }
        return builder.toString();
    }

    private void handleTag(BaseTag tag)
            throws TagException
    {
        // mark the alternate content as used
        for (AltContentRecord altContLoc : altContents)
            altContLoc.used = true;

        // Tags inside a textbox mark its record tagged, which finish uses for linked textboxes.
        if (currentTextbox != null)
            currentTextbox.tagged = true;

        // With a debug handler, a command whose execute value is 1, or a paused handler, hands the
        // tag to the handler; a returned execute value of 0 aborts with DebugException.
        if (report != null && report.getDebugHandler() != null) {
            currentTag = tag;

            DebugException2.breakIf(report.getDebugHandler().isPaused());
            // debugCommand is set in convert before traversal starts, so it is present whenever a
            // debug handler exists.
            if (debugCommand.getExecute() == 1
                    || report.getDebugHandler().isPaused()) {
                debugCommand = report.getDebugHandler().breakoutBreakpointHit(importStack,
                        new EvsavoDocument.Tag(tag), debugDocument, new EvsavoDocument(destDocument));
                if (debugCommand.getExecute() == 0)
                    throw new DebugException(0);
            }
        }

        switch (tag.getXmlType()) {
            // An else must sit directly inside an if at the current level and copies the if's
            // enabled value, so disabling the if also disables the else.
            case BaseTag.ELSE:
                tag.setLevel(nestLevel);
                BaseTag ifTag = levelTags.get(nestLevel);
                if (ifTag == null || ! (ifTag.getXmlType() == BaseTag.IF))
                    throw new TagException(2, "", tag);

                // add enabled attribute if needed
                if (ifTag.containsAttribute("enabled"))
                    tag.getAttributes().put("enabled", ifTag.getAttribute("enabled"));
                break;
            case BaseTag.END_FOREACH: case BaseTag.END_IF: case BaseTag.END_LINK: case BaseTag.END_SWITCH: case BaseTag.END_DRILL_DOWN:
            case BaseTag.END_REPEAT: case BaseTag.END_ROWEXPAND: case BaseTag.END_COLUMNEXPAND:
                // The end tag gets the level of the block it closes before nestLevel drops; a
                // forEach opened at level 2 has its end at level 2, after which nestLevel is back
                // to 1.
                tag.setLevel(nestLevel);
                BaseTag startTag = levelTags.get(nestLevel);
                // With no block open at this level, the error code depends on the kind of end tag.
                if (startTag == null) {
                    int code = (tag instanceof EndIfTag ? 23
                            : (tag instanceof EndLinkTag ? 24
                            : (tag instanceof EndForEachTag ? 22 : 26)));
                    throw new TagException(code, nestLevel + 1, tag);
                }
                // look for a mismatch between start and end tags.
                switch (startTag.getXmlType()) {
                    case BaseTag.FOREACH:
                        if (tag.getXmlType() != BaseTag.END_FOREACH)
                            throw new TagException(22, "Expected end-forEach", startTag);
                        break;
                    case BaseTag.IF:
                        if (tag.getXmlType() != BaseTag.END_IF)
                            throw new TagException(23, "Expected end-if", startTag);
                        break;
                    case BaseTag.LINK:
                        if (tag.getXmlType() != BaseTag.END_LINK)
                            throw new TagException(24, "Expected end-link", startTag);
                        break;
                    case BaseTag.SWITCH:
                        if (tag.getXmlType() != BaseTag.END_SWITCH)
                            throw new TagException(26, "Expected end-switch", startTag);
                        break;
                    case BaseTag.DRILL_DOWN:
                        if (tag.getXmlType() != BaseTag.END_DRILL_DOWN)
                            throw new TagException(24, "Expected end-drillDown", startTag);
                        break;
                    case BaseTag.REPEAT:
                        if (tag.getXmlType() != BaseTag.END_REPEAT)
                            throw new TagException(22, "Expected end-repeat", startTag);
                        break;
                    case BaseTag.ROWEXPAND:
                        if (tag.getXmlType() != BaseTag.END_ROWEXPAND)
                            throw new TagException(22, "Expected end-rowExpand", startTag);
                        break;
                    case BaseTag.COLUMNEXPAND:
                        if (tag.getXmlType() != BaseTag.END_COLUMNEXPAND)
                            throw new TagException(22, "Expected end-columnExpand", startTag);
                        break;
                }
                levelTags.remove(nestLevel);
                nestLevel--;

                // add enabled attribute if needed
                if (startTag.containsAttribute("enabled"))
                    tag.getAttributes().put("enabled", startTag.getAttribute("enabled"));
                break;
            case BaseTag.FOREACH: case BaseTag.IF: case BaseTag.LINK: case BaseTag.SWITCH:
            case BaseTag.DRILL_DOWN: case BaseTag.REPEAT: case BaseTag.ROWEXPAND: case BaseTag.COLUMNEXPAND:
                // The level rises before being stored, so outermost blocks are level 1 and
                // nestLevel 0 means no block is open.
                nestLevel++;
                tag.setLevel(nestLevel);
                levelTags.put(nestLevel, tag);
                break;
            case BaseTag.CHART:
                // A chart tag with no charting engine throws IllegalArgumentException rather than
                // a TagException.
                if (!chartingEnabled)
                    throw new IllegalArgumentException("There is no charting engine loaded - cannot use chart tags");
                break;
            case BaseTag.CASE:
                // A case must sit directly inside a switch at the current level and copies its
                // enabled value.
                tag.setLevel(nestLevel);
                BaseTag switchTag = levelTags.get(nestLevel);
                if (switchTag == null || ! (switchTag.getXmlType() == BaseTag.SWITCH))
                    throw new TagException(27, "", tag);

                // add enabled attribute if needed
                if (switchTag.containsAttribute("enabled"))
                    tag.getAttributes().put("enabled", switchTag.getAttribute("enabled"));
                break;
        }

        // Disabled tags still took part in the nesting above, which keeps starts and ends
        // balanced, but they are neither written nor recorded as var parents.
        if (isTagDisabled(tag, report)) {
            if (log.isDebugEnabled())
                log.debug("tag [" + tag.getLevel() + "] is DISABLED - " + tag.safeToText());
            return;
        }

        if (log.isDebugEnabled())
            log.debug("Adding tag [" + tag.getLevel() + "] " + tag.safeToText());

        // Tags with a var are recorded as possible targets for anchored charts and pictures.
        if (!StringUtils.isNullOrEmpty(tag.getAttribute("var")))
            parentTags.add(tag);

        destBody.addElement(tag);
    }

    private static boolean isTagDisabled(BaseTag tag, ProcessReport proc) throws TagException
    {
        // A missing enabled attribute means the tag is kept.
        if (! tag.containsAttribute("enabled"))
            return false;

        String value = tag.getAttribute("enabled");
        // "off" always disables; "engine-only" disables when the license process count is 2, and
        // "autotag-only" when it is not 2. Any other value keeps the tag. proc is used only for
        // those two values.
        if (! (value.equals("off") || (value.equals("engine-only") && proc.getLicenseProcessCount() == 2)
                || (value.equals("autotag-only") && proc.getLicenseProcessCount() != 2)))
            return false;

        if (log.isDebugEnabled())
            log.debug("Skipping disabled tag " + tag.safeToText());

        return true;
    }

    /**
     * Send text before the tag to the output.
     *
     * @param tagStartInd Start of the tag. The text before it is output.
     * @param tagEndInd End of the tag.
     */
    private void flushText(int tagStartInd, int tagEndInd)
    {
        // Writes the text from textStart up to tagStartInd, putting each character-properties
        // element and mark at its offset, then moves textStart past the tag. Example:
        // "ab<wr:x/>cd" with properties at 0 and 1 writes props, "a", props, "b", and textStart
        // becomes 9.
        TextBuffer.CharPosition charPos;
        TextBuffer.MarkPosition markPos;
        do {
            int endTextRun = tagStartInd;

            // character properties that start at or before the text go first; the text stops at the next ones.
            if ((charPos = textBuffer.firstCharPosition()) != null) {
                // Properties at or before textStart are written before any text and then removed.
                if (charPos.offset <= textBuffer.getTextStart()) {
                    destBody.addElement(charPos.character);
                    textBuffer.removeFirstCharPosition();
                    continue;
                }

                // A text run stops at the next properties change or at the tag, whichever comes
                // first.
                endTextRun = Math.min(charPos.offset, tagStartInd);
            }
            // add any marks at or before the text start.
            while ((markPos = textBuffer.firstMark()) != null && markPos.offset <= textBuffer.getTextStart()) {
                destBody.addElement(markPos.getMark());
                textBuffer.removeFirstMark();
            }

            if (textBuffer.getTextStart() >= endTextRun) {
                // no text left before the tag. Continue after the tag.
                textBuffer.setTextStart(tagEndInd + 1);
                // Character properties inside the tag span are dropped; marks there remain for a
                // later flush.
                textBuffer.discardCharPositionsBefore(textBuffer.getTextStart());
                return;
            }
            // grab the text upto the next character properties or the start of the tag
            String text = textBuffer.substring(textBuffer.getTextStart(), endTextRun);

            // Only spreadsheet text is split at line feeds; "a\n\nb" becomes text "a", two line
            // breaks, then text "b".
            if (! sourceDocument.getHeader().isExcelFormat() || text.indexOf('\n') == -1)
                destBody.addElement(new ElementText(text));
            else {
                // split the text at line feeds, adding a line break for each.
                while (text.length() > 0) {
                    int posBreak = text.indexOf('\n');
                    if (posBreak == -1) {
                        destBody.addElement(new ElementText(text));
                        break;
                    }
                    if (posBreak > 0)
                        destBody.addElement(new ElementText(text.substring(0, posBreak)));
                    text = text.substring(posBreak);
                    while (text.length() > 0 && text.charAt(0) == '\n') {
                        destBody.addElement(new ElementEoln(1));
                        text = text.substring(1);
                    }
                }
            }
            textBuffer.setTextStart(endTextRun);
        } while (true);
    }

    /**
     * Outputs all remaining text and clears the buffer.
     */
    private void flushPending()
    {
        // Passing the buffer length as both the tag start and end writes all the text, properties
        // and marks before clear() resets the buffer.
        flushText(textBuffer.length(), textBuffer.length());
        textBuffer.clear();
    }

    /**
     * Final cleanup.
     *
     * @throws TagException if any.
     */
    @Override
    public void finish()
            throws TagException
    {
        // Parses and flushes any text left after the last element before checking nesting.
        processTagText(null);
        if (nestLevel != 0) {
            String msg = "Missing " + nestLevel + " end(s) for if/forEach/switch";
            log.error(msg);

            // Reports the innermost open block, with the error code chosen by its kind.
            BaseTag baseTag = levelTags.get(nestLevel);
            if (baseTag == null) {
                DebugException2.breakIfDebug();
                throw new TagException(19, nestLevel, null);
            }
            int code = (baseTag instanceof IfTag ? 20
                    : (baseTag instanceof LinkTag ? 21
                    : (baseTag instanceof ForEachTag ? 19 : 25)));
            throw new TagException(code, nestLevel, baseTag);
        }

        // a tagged textbox that links to another textbox marks that textbox's alternate contents as used
        for (Map.Entry<String, TextboxRecord> stringTextboxLocationEntry : textboxesByName.entrySet()) {
            // A tagged textbox with a link attribute marks as used every alternate-content block
            // that was open when the linked textbox started; a leading '#' is stripped, so "#tb2"
            // looks up "tb2".
            Map.Entry entry = stringTextboxLocationEntry;
            TextboxRecord tbl = (TextboxRecord) entry.getValue();
            if (tbl.textbox.getLinkAttribute().isSet() && tbl.tagged) {
                String id = tbl.textbox.getLinkAttribute().getValue();
                if (id.startsWith("#"))
                    id = id.substring(1);
                TextboxRecord tbl2 = textboxesByName.get(id);
                if (tbl2 == null) {
                    DebugException2.breakIfDebug();
                    continue;
                }

                for (Object altContLoc1 : tbl2.altContents) {
                    AltContentRecord altContLoc = (AltContentRecord) altContLoc1;
                    altContLoc.used = true;
                }
            }
        }

        // replace each used alternate content with its fallback (or choice) content
        ListIterator it = allAltContents.listIterator(allAltContents.size());
        // Walking backwards means that replacing one block does not shift the stored positions of
        // earlier blocks in the same list.
        while (it.hasPrevious()) {
            AltContentRecord altContLoc = (AltContentRecord)it.previous();
            if (! altContLoc.used)
                continue;
            int index = altContLoc.position;
            altContLoc.list.removeAt(index);
            // A used block is replaced in place by its fallback elements, or by its choice
            // elements if the fallback is empty.
            ListBody body = altContLoc.alternateContent.getFallback().getListBody();
            if (body.size() == 0)
                body = altContLoc.alternateContent.getChoice().getListBody();
            for (Object aBody : body) {
                Element elem = (Element) aBody;
                altContLoc.list.insertAt(index, elem);
                index++;
            }
        }
    }

    /**
     * Process the template into a document with the tags picked up.
     *
     * @param proc  Process report, identifying file we are processing, user options, and any other stuff.
     * @param src Original document (template).
     * @param debug If true, we are debugging the template.
     * @param importStack Names of the reports being imported, passed to the debug handler.
     * @return Document with tags removed.
     * @throws TagException If problem with the template.
     * @throws DataSourceException If problem with the data source.
     * @throws IOException If problem reading.
     * @throws TemplateParseException If problem parsing the template.
     * @throws OutputLimitationException If the output is limited.
     * @throws InvalidImportException If an import is invalid.
     * @throws TableForEachExpansionHandlerException If failure expanding a table forEach.
     */
    public static Document convert(ProcessReport proc, Document src, boolean debug, String[] importStack)
            throws TagException, DataSourceException, IOException, TemplateParseException,
            OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException
    {
        // The output document is built from the source's header.
        Document dest = new Document(src.getHeader());

        TemplateBodyProcessor processor = new TemplateBodyProcessor(proc, src, dest, debug);
        boolean hasDebugHandler = proc != null && proc.getDebugHandler() != null;
        // Debug state must be set before traversal, because handleTag reads debugCommand whenever
        // a debug handler exists.
        if (hasDebugHandler) {
            processor.debugDocument = new EvsavoDocument(src);
            processor.importStack = importStack;
            processor.debugCommand = proc.getDebugHandler().breakoutNodesStart(importStack, processor.debugDocument);
            if (processor.debugCommand.getExecute() == 0)
                throw new DebugException(0);
        }

        // Presentation textboxes are reordered top to bottom within each section before
        // processing, so tag text reads in vertical order.
        // The presentation parser lists each paragraph's runs after the paragraph; they are moved
        // into their paragraphs.
        if (src.getHeader().isPowerPointFormat()) {
            sortTextboxes(src.getListBody());
            src.rebuildParagraphs();
        }

        try {
            // Each element's accept calls visit on the processor and returns the iterator to
            // continue with.
            for (DocIterator li = new DocIterator(src); li.hasNext(); )
                li = li.advance().accept(processor, li, 0);
        } catch (TagException | DataSourceException | TableForEachExpansionHandlerException e){
            // The debug handler is told which tag was being processed and sees both documents; the
            // exception is then rethrown unchanged.
            if (hasDebugHandler) {
                DebugException2.breakIfDebug();
                proc.getDebugHandler().exceptionHit(e, new EvsavoDocument.Tag(processor.currentTag),
                        processor.debugDocument, new EvsavoDocument(processor.destDocument));
            }
            throw e;
        }
        // finish runs only after the whole source has been visited.
        processor.finish();
        return dest;
    }

    /**
     * Textbox indices are grouped between section elements, and each group is reordered by top
     * within the same slots; textboxes at 3, 5 and 8 with tops 40, 10 and 20 end up with tops 10,
     * 20 and 40.
     */
    private static void sortTextboxes(ListBody body)
    {
        List<Integer> indices = new ArrayList<Integer>();
        for(int i = 0; i < body.size(); i++) {
            Element el = body.get(i);
            if (el.getType() == Element.TYPE_TEXTBOX) {
                indices.add(i);
            } else if (el.getType() == Element.TYPE_SECTION) {
                sortTextboxIndices(indices, body);
                indices.clear();
            }
        }
        // Sorts the group after the last section element.
        sortTextboxIndices(indices, body);
    }

    private static void sortTextboxIndices(List<Integer> indices, ListBody body)
    {
        // Exchange sort over the stored slots; textboxes with equal tops are never swapped.
        for (int i = 0; i < indices.size() - 1; i++) {
            for (int k = i + 1; k < indices.size(); k++) {
                int iIndex = indices.get(i);
                int kIndex = indices.get(k);
                ElementTextbox iBox = (ElementTextbox)body.get(iIndex);
                ElementTextbox kBox = (ElementTextbox)body.get(kIndex);
                if (iBox.getTop() > kBox.getTop()) {
                    body.replaceAt(iIndex, kBox);
                    body.replaceAt(kIndex, iBox);
                }
            }
        }
    }

    /**
     * Where an alternate-content copy was placed, so finish can replace it in place.
     */
    private static class AltContentRecord
    {
        ElementAlternateContent alternateContent;
        ListBody list;
        int position;
        boolean used;

        private AltContentRecord(ElementAlternateContent altCont, ListBody body)
        {
            alternateContent = altCont;
            list = body;
            // The size before the element is added is the index the element then takes.
            position = body.size();
        }
    }

    /**
     * Inner class so the constructor can read the processor's list of open alternate-content
     * blocks.
     */
    private class TextboxRecord
    {
        ElementTextbox textbox;
        ListWrapper altContents;
        boolean tagged;

        private TextboxRecord(ElementTextbox box)
        {
            textbox = box;
            altContents = new ListWrapper();
            // Takes the records open when the textbox starts into a new ListWrapper of its own.
            altContents.addAll(TemplateBodyProcessor.this.altContents);
        }
    }
}
