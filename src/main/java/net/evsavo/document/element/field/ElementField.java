package net.evsavo.document.element.field;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IElementBody;
import net.evsavo.document.LangProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.XmlEscaper;

/**
 * Base class for field elements. This is what holds fields such as a PAGE field or a STYLEREF field.
 */
public abstract class ElementField extends Element implements IElementBody, IElementPageBreak {
    /**
     * Our current run fonts, etc.
     */
    protected ElementChar charField;
    /**
     * This is the ListBody of children for this field.
     */
    protected ListBody body;

    private LangProperty lang;
    private Element previousElement;
    private Element nextElement;

    /**
     * Our instruction - what field this is.
     */
    protected String instruction;
    /**
     * the first word of the instruction.
     */
    private String command;
    /**
     * true if this is a simple field.
     */
    protected boolean isSimple;

    /**
     * A value object to hold the information we need for the fields in the current position in the current document.
     */
    public static class FieldData {
        /**
         * This increments with each new page.
         */
        private int index = 1;
        /**
         * The page number we are currently on.
         */
        private int pageNum;

        private int sectionStartPage;
        /**
         * True at the start of a section or when a page is forced to start one.
         */
        private boolean newPage = true;
        private DocHeader docHeader;
        private ElementSection section;
        /**
         * This increments at the start of each section, so actually this is 1 based.
         */
        private int sectionCount = 1;
        private Date date = new Date();
        /**
         * Pending flag, cleared at a new page or section.
         */
        private boolean pending;

        /**
         * The page number starts at the first section's restart number, so a restart at 5 makes
         * the first page 5.
         */
        public FieldData(DocHeader docHdr) {
            this.index = 1;
            this.sectionStartPage = docHdr.getSection().getRestartPageNum().getValue();
            this.pageNum = this.sectionStartPage;
            this.newPage = true;
            this.docHeader = docHdr;
            this.section = docHdr.getSection();
            sectionCount = 1;
            this.date = docHdr.getCreationDate();
            this.pending = false;
        }

        public FieldData(FieldData src) {
            this.index = src.index;
            this.pageNum = src.pageNum;
            this.sectionStartPage = src.sectionStartPage;
            this.newPage = src.newPage;
            this.docHeader = src.docHeader;
            this.section = src.section;
            sectionCount = src.sectionCount;
            date = src.date;
            this.pending = src.pending;
        }

        /**
         * index always grows by one per page, while pageNum can be reset by enterSection or
         * lowered by decrementPage.
         */
        public void nextPage(boolean forceSectionStart) {
            index++;
            ++pageNum;
            // A page is also new while the page number has not passed the section's first page, so
            // the first page after a restart counts as new.
            this.newPage = forceSectionStart || (pageNum <= sectionStartPage);
            if (newPage)
                pending = false;
        }

        /**
         * Increments sectionCount and clears pending even when the page number does not restart;
         * the page numbers carry on otherwise.
         */
        public void enterSection(ElementSection section, int startPage) {
            if (section.getPageNumRestart().getValue()) {
                sectionStartPage = section.getRestartPageNum().getValue();
                // The new number is offset by startPage: a restart at 1 with startPage 2 gives
                // page 3.
                pageNum = sectionStartPage + startPage;
            }
            this.section = section;
            sectionCount++;
            newPage = true;
            pending = false;
        }

        public int getIndex() {
            return index;
        }

        public int getPageNum() {
            return pageNum;
        }

        public boolean isNewPage() {
            return newPage;
        }

        public DocHeader getDocHeader() {
            return docHeader;
        }

        public ElementSection getSection() {
            return section;
        }

        public int getSectionCount() {
            return sectionCount;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date now) {
            date = now;
        }

        public void decrementPage() {
            --pageNum;
        }

        public void setPending(boolean value) {
            pending = value;
        }

        public boolean isPending() {
            return pending;
        }
    }

    /**
     * Default constructor.
     *
     * @param isSimple       True if this is a simple field.
     * @param charField      The first character run / paragraph mark of the field.
     * @param instruction    The instruction text.
     * @param body           This field's body - this is a list of children.
     */
    protected ElementField(boolean isSimple, ElementChar charField, String instruction, ListBody body) {
        // Only the first word of the split instruction is kept as the command; an empty
        // instruction gives an empty command.
        String[] cmds = splitCommand(instruction);
        command = cmds.length == 0 ? "" : cmds[0];
        this.isSimple = isSimple;
        // The run properties are copied, so later changes to the caller's ElementChar do not reach
        // this field.
        this.charField = charField == null ? null : new ElementChar(charField);
        this.instruction = instruction;
        if (body == null)
            this.body = new ListBody(this);
        else {
            this.body = body;
            // A given body is reparented to this field rather than copied.
            body.setParent(this);
        }
    }

    /**
     * Copy constructor.
     *
     * @param src The ElementField to copy from.
     */
    protected ElementField(ElementField src, int copyMode) {
        super(src);
        this.isSimple = src.isSimple;
        this.command = src.command;
        this.instruction = src.instruction;
        // The copy shares the run properties and neighbour links with the source; only the body is
        // copied, by copyMode.
        this.charField = src.charField;
        this.lang = src.lang;
        this.previousElement = src.previousElement;
        this.nextElement = src.nextElement;
        this.body = copyBody(this, src.body, copyMode);
    }

    /**
     * Returns the close field element.
     */
    @Override
    public Element getElement() {
        return new ElementFieldEnd(this);
    }

    public boolean hasEnd() {
        return true;
    }

    /**
     * Returns false for the ADVANCE, COMPARE, DOCVARIABLE, EQ, GOTOBUTTON, IF, LINK, MACROBUTTON, PRINT, RD, TA,
     * TC and TOA fields, true for all others.
     */
    public boolean isUnknownField() {
        if (command.equals("ADVANCE") || command.equals("COMPARE") || command.equals("DOCVARIABLE") || command.equals("EQ") ||
                command.equals("GOTOBUTTON") || command.equals("IF") || command.equals("LINK") || command.equals("MACROBUTTON") ||
                command.equals("PRINT") || command.equals("RD") || command.equals("TA") || command.equals("TC") ||
                command.equals("TOA"))
            return false;

        return true;
    }

    /**
     * Returns true if this was a simple field.
     */
    public boolean isSimple() {
        return isSimple;
    }

    /**
     * Returns the first word of the instruction, such as "PAGE".
     */
    public String getCommand() {
        return command;
    }

    /**
     * Returns how this is formatted (run/paragraph properties).
     */
    public ElementChar getCharField() {
        return charField;
    }

    /**
     * Returns the instruction/fieldCode of this field.
     */
    public String getInstruction() {
        return instruction;
    }

    /**
     * Returns the list of children of this field.
     */
    @Override
    public ListBody getListBody() {
        return body;
    }

    /**
     * Returns the bounds of the body on the given line.
     */
    public RectangleInt getBounds(ElementLine lineOn) {
        return body.computeBounds(lineOn, 0, false);
    }

    public LangProperty getLang() {
        return lang;
    }

    public void setLang(LangProperty lang) {
        this.lang = lang;
    }

    /**
     * Updates the field for the current position. Does nothing by default.
     */
    public void updateField(FieldData fd, ElementChar prevChar, Document document) {
    }

    /**
     * Updates the field up to the given end element. By default the same as updateField.
     */
    public void updateFieldUntil(FieldData fd, ElementChar prevChar, Document document, Element endElement) {
        updateField(fd, prevChar, document);
    }

    @Override
    public boolean hasListBody() {
        return false;
    }

    /**
     * Returns the type of this element.
     */
    @Override
    public int getType() {
        return 5;
    }

    @Override
    public Element getBefore() {
        return previousElement;
    }

    @Override
    public void setBefore(Element previous) {
        previousElement = previous;
    }

    @Override
    public Element getAfter() {
        return nextElement;
    }

    @Override
    public void setAfter(Element next) {
        nextElement = next;
    }

    /**
     * Returns the bounds of the first text element in the body, sized to the given line (or to the font size
     * if there is no line). Returns null if the body has no text element.
     */
    public RectangleInt layoutOn(ElementLine line) throws IOException, OutputLimitationException {
        DocIterator it = new DocIterator(body);
        while (it.hasNext()) {
            Element element = it.advance();
            if (element instanceof ElementText) {
                ElementText pos = (ElementText) element;
                int y;
                int height;
                if (line != null) {
                    // The box runs from the line's ascent above the baseline, less half the
                    // leading, giving the full line height.
                    y = pos.getPosY() - line.getAscent() - line.getLeading() / 2;
                    height = line.getAscent() + line.getDescent() + line.getLeading();
                } else if (charField != null) {
                    DebugException2.breakIfDebug();
                    // Without a line the height is the font size times 20; a missing run falls
                    // back to 12 times 20.
                    height = charField.getEffectiveFontSize() * 20;
                    y = pos.getPosY() - height;
                } else {
                    DebugException2.breakIfDebug();
                    height = 12 * 20;
                    y = pos.getPosY() - height;
                }
                return new RectangleInt(pos.getPosX(), y, pos.getWidth(), height);
            }
        }

        return null;
    }

    /**
     * Returns the character properties of this field.
     */
    public ElementChar getChar() {
        return getCharField();
    }

    // the string created by this field (ignoring any character formatting).
    public String getResultText() {
        StringBuilder sb = new StringBuilder();
        DocIterator it = new DocIterator(body);
        while (it.hasNext()) {
            Element elem = it.advance();
            if (elem instanceof ElementText)
                sb.append(((ElementText) elem).getText());
            else if (elem instanceof BaseTag) {
                // Tag text is XML-escaped while plain text is appended as it stands.
                sb.append(XmlEscaper.escape(((BaseTag) elem).safeToText(), true));
            }
        }
        return sb.toString();
    }

    /**
     * Parse the given text and return a field containing the given element, if it recognizes it. If not, it just creates a text
     * element for the child. Checked exceptions are wrapped in a RuntimeException.
     *
     * @param hdr         The document header.
     * @param charField   The run/paragraph properties of the first character element in the field.
     * @param isSimple    True if this field is from a simple field tag.
     * @param instruction The instruction/field text of the field.
     * @param elem        The element to place the field around.
     * @return The created field element.
     */
    public static Element[] createWithElement(DocHeader hdr, ElementChar charField, boolean isSimple,
                                              String instruction, Element elem) {

        ListBody body = new ListBody();
        body.append(elem);
        return createField(hdr, charField, isSimple, null, instruction, body);
    }

    /**
     * Parse the given string as a field and return it, if it recognizes it. If not, it just creates a text
     * element for the children. Checked exceptions are wrapped in a RuntimeException.
     *
     * @param hdr              The document header.
     * @param charField        The run/paragraph properties of the first character element in the field.
     * @param isSimple         True if this field is from a simple field tag.
     * @param instruction      The instruction/field text of the field.
     * @param body             The list of elements to represent the 'result' of the field.
     * @return The created field element.
     */
    public static Element[] createField(DocHeader hdr, ElementChar charField, boolean isSimple, String ffData,
                                        String instruction, ListBody body) {
        try {
            return parseField(hdr, charField, null, isSimple, ffData, instruction, body);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Parse the given text and return a field containing the given element, if it recognizes it. If not, it just
     * creates a text element for the child.
     *
     * @param hdr         The document header.
     * @param charField   This is the run fonts, etc. for the field.
     * @param isSimple    True if this field is from a simple field tag.
     * @param instruction The instruction/field text of the field.
     * @param elem        The element to place the field around.
     * @return The created field element.
     * @throws TemplateParseException   If there is an error in the syntax of a tag in the template - attribute missing, etc.
     * @throws TinyException            If there is a syntax error in the XML document.
     */
    public static Element[] createFieldChecked(DocHeader hdr, ElementChar charField, boolean isSimple, String instruction, Element elem)
            throws TemplateParseException, TinyException {
        ListBody body = new ListBody();
        body.append(elem);
        return parseField(hdr, charField, null, isSimple, null, instruction, body);
    }

    /**
     * Parse the given string as a field and return it, if it recognizes it. If not, it just creates a text
     * element for the children.
     *
     * @param hdr           The document header.
     * @param charField     The run/paragraph properties of the first character element in the field.
     * @param isSimple      True if this field is from a simple field tag.
     * @param instruction   The instruction/field text of the field.
     * @param body          The list of elements to represent the 'result' of the field.
     * @return The created field element.
     * @throws TemplateParseException   If there is an error in the syntax of a tag in the template - attribute missing, etc.
     * @throws TinyException            If there is a syntax error in the XML document.
     */
    public static Element[] parseField(DocHeader hdr, ElementChar charField, LangProperty dateTimeLocale, boolean isSimple,
                                       String ffData, String instruction, ListBody body)
            throws TemplateParseException, TinyException {
        instruction = instruction.trim();
        String[] items = splitCommand(instruction);

        String field = items.length == 0 ? "" : items[0];
        // An instruction starting with an escaped page token is handled as a PAGE field.
        if (field.startsWith("\\\\page\\")) {
            DebugException2.breakIfDebug();
            field = "PAGE";
        }

        // Fix missing NUMPAGES{}, PAGE{}, PRINTDATE{}, PAGEREF{}, etc.
        if (body != null && body.size() == 0 && (field.equals("NUMPAGES") || field.equals("PAGE") || field.equals("PRINTDATE") || field.equals("PAGEREF") || field.equals("SECTION") || field.equals("SECTIONPAGES")))
            body.append(new ElementText("1"));

        if (field.equals("AUTOTEXTLIST")) {
            // check for bookmark tags and if we find them, move them out of the body and around the tag field.
            boolean hasBookmark = false;
            for (Iterator iterator = body.iterator(); iterator.hasNext(); ) {
                Element element = (Element) iterator.next();
                if (element instanceof ElementMark || element instanceof ElementMarkEnd) {
                    // Any bookmark start or end counts; the scan stops at the first one, since one
                    // is enough to take the slower split path below.
                    hasBookmark = true;
                    break;
                }
            }
            ArrayList<Element> before = null;
            ArrayList<Element> after = null;
            if (hasBookmark) {
                before = new ArrayList<Element>();
                after = new ArrayList<Element>();
                // Bookmarks before the first non-bookmark child go in front of the tag; every
                // later bookmark, even one mixed in among content, goes after it.
                boolean addBefore = true;
                for (Iterator<Element> iterator = body.iterator(); iterator.hasNext();) {
                    Element element = iterator.next();
                    if (element instanceof ElementMark || element instanceof ElementMarkEnd) {
                        if (addBefore)
                            before.add(element);
                        else
                            after.add(element);
                        // Removing through the iterator keeps the body's iteration valid while the
                        // bookmarks are taken out of the field.
                        iterator.remove();
                    } else
                        addBefore = false;
                }
            }
            ElementFieldTag tag = new ElementFieldTag(isSimple, instruction, body);
            // With no tag text the bookmarks have already been taken out of the body, so the
            // unknown field holds only the remaining children and the bookmarks are placed around it.
            if (tag.getTagText() == null) {
                ArrayList<Element> unk = new ArrayList<Element>();
                if (hasBookmark)
                    unk.addAll(before);
                unk.add(new ElementFieldUnknown(isSimple, instruction, body));
                if (hasBookmark)
                    unk.addAll(after);
                return unk.toArray(new Element[unk.size()]);
            }
            if (!hasBookmark)
                return new Element[]{tag};
            // Opening forEach, if and case tags move every bookmark after the tag, so the
            // bookmarks sit inside the block the tag opens.
            if (tag.getTagText().startsWith("<wr:forEach") || tag.getTagText().startsWith("<wr:if") || tag.getTagText().startsWith("<wr:case")) {
                after.addAll(before);
                before.clear();
            } else if (tag.getTagText().startsWith("</wr:")) {
                before.addAll(after);
                after.clear();
            }
            ArrayList<Element> arr = new ArrayList<Element>();
            arr.addAll(before);
            arr.add(tag);
            arr.addAll(after);
            return arr.toArray(new Element[arr.size()]);
        }
        if (field.equals("FORMCHECKBOX")) {
            // the box is drawn in Wingdings (ElementFieldFormCheckBox), which the writers look up in the header
            hdr.findOrAddFont(new FontAttributes("Wingdings"));
            return new Element[]{new ElementFieldFormCheckBox(ffData, charField, instruction, body)};
        } else if (field.equals("FORMDROPDOWN")) {
            return new Element[]{new ElementFieldFormDropDown(ffData, charField, instruction, body)};
        } else if (field.equals("FORMTEXT")) {
            return new Element[]{new ElementFieldFormText(ffData, charField, instruction, body)};
        } else if (field.equals("INDEX")) {
            return new Element[]{new ElementFieldIndex(isSimple, instruction, body)};
        } else if (field.equals("KEYWORDS") && hdr.getKeywords() != null && hdr.getKeywords().length() > 0) {
            return new Element[]{new ElementFieldKeywords(isSimple, charField, instruction, body, hdr.getKeywords())};
        } else if (field.equals("NUMPAGES")) {
            return new Element[]{new ElementFieldNumPages(isSimple, instruction, body)};
        } else if (field.equals("PAGE")) {
            return new Element[]{new ElementFieldPage(isSimple, instruction, body)};
        } else if (field.equals("PAGEREF")) {
            return new Element[]{new ElementFieldPageRef(isSimple, instruction, body)};
        } else if (field.equals("PRINTDATE")) {
            ElementFieldPrintDate fldPrintDate = new ElementFieldPrintDate(isSimple, instruction, body);
            fldPrintDate.setLang(dateTimeLocale);
            return new Element[]{fldPrintDate};
        } else if (field.equals("SECTION")) {
            return new Element[]{new ElementFieldSectionNum(isSimple, instruction, body)};
        } else if (field.equals("SECTIONPAGES")) {
            return new Element[]{new ElementFieldSectionNumPages(isSimple, instruction, body)};
        } else if (field.equals("SUBJECT") && hdr.getSubject() != null && hdr.getSubject().length() > 0) {
            return new Element[]{new ElementFieldSubject(isSimple, charField, instruction, body, hdr.getSubject())};
        } else if (field.equals("PRINT")) {
            return new Element[]{new ElementFieldPrint(isSimple, charField, instruction, body, null)};
        } else if (field.equals("TITLE") && hdr.getTitle() != null && hdr.getTitle().length() > 0) {
            return new Element[]{new ElementFieldTitle(isSimple, charField, instruction, body, hdr.getTitle())};
        } else if (field.equals("TOC")) {
            return new Element[]{new ElementFieldTOC(isSimple, instruction, body)};
        } else if (field.equals("XE")) {
            return new Element[]{new ElementFieldIndexEntry(isSimple, instruction, body)};
        } else if (field.equals("STYLEREF")) {
            return new Element[]{new ElementFieldStyleRef(isSimple, charField, instruction, body)};
        } else if (field.equals("REF") || field.equals("HYPERLINK")) {
            ElementLink link = ElementLink.parse(instruction);
            // A REF or HYPERLINK the link parser rejects gives just the body's children, with no
            // field wrapper.
            if (link == null) {
                Element[] rtn = new Element[body.size()];
                for (int off = 0; off < body.size(); off++)
                    rtn[off] = body.get(off);
                return rtn;
            }
            // The body is wrapped in a link start and a link end: two more slots than children.
            Element[] rtn = new Element[body.size() + 2];
            rtn[0] = link;
            for (int off = 0; off < body.size(); off++)
                rtn[off + 1] = body.get(off);
            rtn[rtn.length - 1] = new ElementLinkEnd();
            return rtn;
        } else if (field.equals("SYMBOL")) {
            // symbol can be: { SYMBOL 35 \f "Times New Roman" \s 15 } (font/size stuff) or: { SYMBOL 157 \* MERGEFORMAT }
            ElementChar chr = null;
            char ch = 0;
            for (int pos = 1; pos < items.length; pos++) {
                if (items[pos].equals("\\f")) {
                    // Reads the next item with no bounds check, so a trailing \f with no font name
                    // throws.
                    FontAttributes font = hdr.findFontByName(items[pos+1]);
                    if (font != null) {
                        if (chr == null)
                            chr = new ElementChar(charField);
                        chr.setFontNames(font.getDisplayName(), null, null, null, null, null, null, null, null);
                    }
                    pos++;
                } else if (items[pos].equals("\\s")) {
                    // Point size is turned into half-points, rounded: \s 10.5 gives 21.
                    int fs = (int) (Float.parseFloat(items[pos+1]) * 2.0 + .49);
                    // Only a size that differs from the field's run gets its own run properties.
                    if (fs != charField.getEffectiveFontSize()) {
                        if (chr == null)
                            chr = new ElementChar(charField);
                        chr.setFontSize(fs);
                    }
                    pos++;
                } else if (items[pos].equals("\\*")) {
                    pos++;
                } else
                    ch = (char) Integer.parseInt(items[pos]);
            }
            // A SYMBOL with no character code yields no elements at all.
            if (ch == 0) {
                DebugException2.breakIfDebug();
                return new Element[0];
            }
            if (chr != null)
                return new Element[]{chr, new ElementText(new String(new char[]{ch}))};
            return new Element[]{new ElementText(new String(new char[]{ch}))};
        } else {
            ElementFieldUnknown fieldUnk = (new ElementFieldUnknown(isSimple, instruction, body));
            fieldUnk.setLang(dateTimeLocale);
            return new Element[]{fieldUnk};
        }
    }

    /**
     * Called to see if the given object is equal to this one.
     *
     * @param obj The object to check to see if it is equal to this one.
     * @return True if they are equal. False if different.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementField))
            return false;
        ElementField fld = (ElementField) obj;
        if (!fld.instruction.equals(instruction))
            return false;
        if (fld.isSimple != isSimple)
            return false;
        if (!fld.command.equals(command))
            return false;
        if ((fld.lang == null) != (lang == null))
            return false;
        if (lang != null && !fld.lang.equals(lang))
            return false;
        // Bodies are compared only by size, not by content.
        return fld.body.size() == body.size();
    }

    /**
     * Returns the hashcode for this object.
     */
    @Override
    public int hashCode() {
        // Uses the body's hash though equals only compares body sizes, so two equal fields need
        // not hash alike.
        return super.hashCode() ^ instruction.hashCode() ^ body.hashCode();
    }

    /**
     * Returns a string representation of the object. In general, the
     * toString method returns a string that "textually represents"
     * this object.
     *
     * @return A string representation of the object.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("refId:" + getReferenceId() + " command:" + command + ' ' + instruction + '[');
        for (Iterator it = body.iterator(); it.hasNext(); ) {
            Element elem = (Element) it.next();
            buf.append(elem.toString()).append(", ");
        }
        return buf.toString() + "]";
    }

    /**
     * Sets the first text element of the field to the given text, widening it if the text got longer.
     *
     * @param result The text to set the field to.
     */
    protected void setResultText(String result) {
        ElementText elemText = null;
        DocIterator docIt = new DocIterator(body);
        while (docIt.hasNext()) {
            Element elemOn = docIt.advance();
            if (elemOn instanceof ElementText) {
                elemText = (ElementText) elemOn;
                break;
            }
        }
        if (elemText == null)
            return;

        // Returns early when the text is unchanged, which also skips the division for an empty old
        // text unless the new text is empty too.
        if (result.equals(elemText.getText()))
            return;
        // Ratio of new to old length: "9" to "10" gives 2.0, which doubles the width; shorter text
        // keeps the old width.
        float increase = (float) result.length() / (float) elemText.getText().length();

        elemText.setText(result);
        if (increase > 1)
            elemText.setWidth((int) (elemText.getWidth() * increase));
    }

    /**
     * Parse a string such as 'STYLEREF "Heading 1"' into its different parts: 'STYLEREF', 'Heading 1'
     *
     * @param command The command string to parse.
     * @return An array of segments from the command.
     */
    public static String[] splitCommand(String command) {
        command = command.trim();
        ArrayList arr = new ArrayList();
        for (int ind = 0; ind < command.length();) {
            StringBuffer txt = new StringBuffer();
            // A token opening with a quote runs up to its closing quote, spaces included, and the
            // quotes are dropped.
            boolean inQuote = command.charAt(ind) == '\"';
            if (!inQuote)
                txt.append(command.charAt(ind));
            ind++;
            while (ind < command.length() && (inQuote || command.charAt(ind) != ' ')) {
                char ch = command.charAt(ind++);
                if (ch == '\"')
                    inQuote = !inQuote;
                else
                    txt.append(ch);
            }
            // A lone quote with nothing after it would give an empty token, so it is kept as one
            // quote character.
            if (txt.length() == 0 && inQuote)
                txt.append('\"'); // malformed, kept as a lone quote
            arr.add(txt.toString());
            // Runs of spaces between tokens are skipped, so no empty tokens come from repeated
            // spaces.
            while (ind < command.length() && (command.charAt(ind) == ' '))
                ind++;
        }
        String[] rtn = new String[arr.size()];
        for (int n = 0; n < rtn.length; n++)
            rtn[n] = (String) arr.get(n);
        return rtn;
    }

    /**
     * Returns the queriable name of this class of data, such as 'styles' or 'fields'.
     */
    @Override
    public String queryableName() {
        return "fields";
    }
}
