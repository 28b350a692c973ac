package net.evsavo.document.element.field;

import java.util.concurrent.atomic.AtomicInteger;

import net.evsavo.document.Document;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.DebugException2;
import net.evsavo.util.AssertException;

/**
 * Index entry (XE) field. Note that the result text for this element is always empty.
 */
public class ElementFieldIndexEntry extends ElementField {

    private String entryName = null;
    private boolean bold = false;
    private boolean italic = false;
    private String xrefTarget = null;
    private int pageNumber = 1;
    private int sequence = 0;
    // next sequence number to assign
    private static AtomicInteger sequenceCounter = new AtomicInteger(1000);

    /**
     * Create an ElementFieldIndexEntry.
     *
     * @param isSimple    true if created from a simple field
     * @param command     instruction code inside the field brackets.
     */
    public ElementFieldIndexEntry(boolean isSimple, String command, ListBody body) {
        super(isSimple, null, command, body);
        // Takes the next number before parsing, so a command that fails an assertion still uses
        // one up.
        assignSequence(this);

        String[] items = splitCommand(command);
        for (int ind = 1; ind < items.length; ind++) {
            // \r and \y are dropped along with their parameter. \f is too, and it also fires the
            // debug hook.
            if (items[ind].equals("\\f") || items[ind].equals("\\r") || items[ind].equals("\\y")) {
                DebugException2.breakIf(items[ind].equals("\\f"));
                ind++;      // skip these and their param
            }
            else if (items[ind].equals("\\b"))
                bold = true;
            else if (items[ind].equals("\\i"))
                italic = true;
            else if (items[ind].equals("\\t"))
                xrefTarget = items[++ind];
            else {
                // Only one name may appear. Every item that is not a known switch is taken as the
                // name.
                AssertException._assert(entryName == null);
                entryName = items[ind];
            }
        }

        AssertException._assert(entryName != null);
    }

    /**
     * Copy Constructor
     *
     * @param src  ElementField to use as the base.
     */
    public ElementFieldIndexEntry(ElementFieldIndexEntry src, int copyMode) {
        super(src, copyMode);
        entryName = src.entryName;
        bold = src.bold;
        italic = src.italic;
        xrefTarget = src.xrefTarget;
        // The sequence is copied, so copies keep the source's order and never draw a new number.
        sequence = src.sequence;
        pageNumber = src.pageNumber;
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
        return new ElementFieldIndexEntry(this, copyBody);
    }

    /**
     * Sets the sequence (order) we use for saving all our entries even if they get moved/etc.
     */
    private static void assignSequence(ElementFieldIndexEntry src) {
        src.sequence = sequenceCounter.getAndIncrement();
    }

    /**
     * Returns the sequence (order) we use for saving all our entries even if they get moved/etc.
     *
     * @return the sequence (order) we use for saving all our entries even if they get moved/etc.
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * Returns the string which is in the Word document between the field-begin and field-end elements. This should be the
     * text that Word put in the cached section of an element.
     *
     * @return the string which is in the Word document between the field-begin and field-end elements.
     */
    public String getCachedText() {
        // Always empty, because an XE field shows nothing in the document.
        return "";
    }

    /**
     * Sets the Entry name for this entry.
     *
     * @param text new name (no special characters allowed).
     */
    public void setText(final String text) {
        entryName = text;
        // Rebuilds the instruction from the name alone, dropping any \b, \i or \t switches. Quotes
        // inside the text are not escaped.
        instruction = String.format("XE \"%s\"", text);
    }

    /**
     * Returns root entry name (everything before a ':').
     *
     * @return root entry name (everything before a ':').
     */
    public String getIndexName() {
        int pos = entryName.indexOf(':');
        if (pos == -1)
            return entryName;
        // For "Fruit:Apple" this returns "Fruit". There is no trim, unlike getSubName.
        return entryName.substring(0, pos);
    }

    /**
     * Returns the entire entry name (as set in the field instruction).
     *
     * @return the entire entry name (as set in the field instruction).
     */
    public String getEntryName() {
        return entryName;
    }

    /**
     * Returns true if there is a sub-entry (ie, true if a ':' in the name).
     *
     * @return true if there is a sub-entry (ie, true if a ':' in the name).
     */
    public boolean hasSubEntry() {
        return entryName.indexOf(':') != -1;
    }

    /**
     * Returns name of the sub-entry (ie, anything past a ':'), trimmed. Returns the trimmed entire name if no sub-entry.
     *
     * @return name of the sub entry (ie, anything past a ':'), trimmed.
     */
    public String getSubName() {
        // With no ':' the result is the whole name trimmed, because indexOf returns -1. "Fruit:
        // Apple " gives "Apple". Only the first ':' splits the name, so "a:b:c" gives "b:c".
        return entryName.substring(entryName.indexOf(':') + 1).trim();
    }

    /**
     * Returns true if bold.
     *
     * @return true if bold.
     */
    public boolean isBold() {
        return bold;
    }

    /**
     * true if italic.
     *
     * @return true if italic.
     */
    public boolean isItalic() {
        return italic;
    }

    /**
     * Returns the cross-reference text, or null if none.
     *
     * @return the cross-reference text, or null if none.
     */
    public String getXrefTarget() {
        return xrefTarget;
    }

    /**
     * Returns pagenumber this entry references.
     *
     * @return pagenumber this entry references.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Returns true if this is an element containing text (ElementText, ElementChar or ElementField(Field)).
     *
     * @return true if this is an element containing text (ElementText, ElementChar or ElementField(Field)).
     */
    public boolean isTextElement() {
        return false;
    }

    /**
     * Updates the (inside end field) result cache in the instruction. Here it only stores the page number.
     *
     * @param fd   FieldData. used to get PageNum.
     * @param elem char element holding the field.
     */
    @Override
    public void updateField(FieldData fd, ElementChar elem, Document doc) {
        // Stores the page on which the field was laid out. The index reads it through
        // getPageNumber when it builds or updates its page lists.
        pageNumber = fd.getPageNum();
    }

    /**
     * Returns a brief, human-friendly string describing the this object.
     * <p/>
     * Subclasses override this as needed.
     *
     * @return a brief, human-friendly string describing the this object.
     */
    @Override
    public String toString() {
        return "field-indexentry{" + super.toString() + ",name:" + entryName + "}";
    }
}
