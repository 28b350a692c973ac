/*
 * Holds footnote and endnote settings: a list of footnote ids, an optional number format and three
 * int properties for restart mode, start number and position. The restart and position codes
 * convert to and from their names through paired get and set methods, and the setters ignore
 * unknown names, leaving the value unchanged. assign merges another instance under a mode, isSet
 * and reset cover all five fields, and equals and hashCode leave the ids out. findSeparatorId
 * reads this instance's ids first and then the document-level settings held by the header.
 */
package net.evsavo.document.element.word;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.evsavo.document.DocHeader;
import net.evsavo.document.IntProperty;
import net.evsavo.document.Property;
import net.evsavo.env.DebugException2;

/**
 * This is set at the document and section level to define the settings/parameters/format
 * for footnotes and endnotes.
 */
public class FootnoteSettings extends Property {

    public FootnoteSettings() {
        restartMode = new IntProperty(RESTART_CONTINUOUS);
        startNumber = new IntProperty(1);
        position = new IntProperty(POSITION_BENEATH_TEXT);
    }

    /**
     * NumberingFormat holds only a final field, so the format reference is shared; the ids and int
     * properties are copied.
     */
    public FootnoteSettings(FootnoteSettings src) {
        footnoteIds.addAll(src.footnoteIds);

        numberFormat = src.numberFormat;
        restartMode = new IntProperty(src.restartMode);
        startNumber = new IntProperty(src.startNumber);
        position = new IntProperty(src.position);
    }

    /**
     * go through the footnotes; the first one which is a separator is ours.
     * @return the id of the separator ElementFootnote.
     */
    public int findSeparatorId(DocHeader header) {
        // Footnotes listed on this instance win; the first one of type 4 is taken as the
        // separator.
        for (Integer id : footnoteIds) {
            ElementFootnote fn = header.getFootnote(id);
            if (fn.getFootnoteType() == 4)
                return id;
        }

        // If none here is type 4, the same search runs over the document-level settings that the
        // header returns.
        for (Integer id : header.getFootnoteSettings().footnoteIds) {
            ElementFootnote fn = header.getFootnote(id);
            if (fn.getFootnoteType() == 4)
                return id;
        }

        // With no type 4 footnote in either list, the first document-level id is returned; an
        // empty list makes get(0) throw IndexOutOfBoundsException.
        return header.getFootnoteSettings().footnoteIds.get(0);
    }

    public NumberingFormat getNumberFormat() {
        // An unset format reads as decimal, so callers never get null, but isSet and equals still
        // see the field as unset.
        if (numberFormat == null)
            return DEFAULT_NUMBER_FORMAT;

        return numberFormat;
    }

    public static final int RESTART_CONTINUOUS = 0;
    public static final int RESTART_EACH_PAGE = 1;
    public static final int RESTART_EACH_SECT = 2;

    public IntProperty getRestartMode() {
        return restartMode;
    }

    public String getRestartName() {
        switch (restartMode.getValue()) {
            case RESTART_CONTINUOUS:
                return "continuous";
            case RESTART_EACH_PAGE:
                return "eachPage";
            case RESTART_EACH_SECT:
                return "eachSect";
            default:
                // Codes outside the three constants fall back to the "continuous" name.
                DebugException2.breakIfDebug();
                return "continuous";
        }
    }

    /**
     * Matching is exact and case sensitive; any other string, including a differently cased one,
     * leaves the mode as it was, and a null val throws NullPointerException.
     */
    public void setRestartName(String val) {
        if (val.equals("continuous"))
            restartMode.setValue(RESTART_CONTINUOUS);
        else if (val.equals("eachPage"))
            restartMode.setValue(RESTART_EACH_PAGE);
        else if (val.equals("eachSect"))
            restartMode.setValue(RESTART_EACH_SECT);
    }

    public IntProperty getStartNumber() {
        return startNumber;
    }


    public static final int POSITION_BENEATH_TEXT = 0;
    public static final int POSITION_DOC_END = 1;
    public static final int POSITION_PAGE_BOTTOM = 2;
    public static final int POSITION_SECT_END = 3;

    public IntProperty getPosition() {
        return position;
    }

    public String getPositionName() {
        switch (position.getValue()) {
            case POSITION_BENEATH_TEXT:
                return "beneathText";
            case POSITION_DOC_END:
                return "docEnd";
            case POSITION_PAGE_BOTTOM:
                return "pageBottom";
            case POSITION_SECT_END:
                return "sectEnd";
            default:
                DebugException2.breakIfDebug();
                return "continuous";
        }
    }

    /**
     * Same exact matching as setRestartName: only the four names change the position, and anything
     * else leaves it alone.
     */
    public void setPositionName(String val) {
        if (val.equals("beneathText"))
            position.setValue(POSITION_BENEATH_TEXT);
        else if (val.equals("docEnd"))
            position.setValue(POSITION_DOC_END);
        else if (val.equals("pageBottom"))
            position.setValue(POSITION_PAGE_BOTTOM);
        else if (val.equals("sectEnd"))
            position.setValue(POSITION_SECT_END);
    }

    public void addFootnoteId(int id) {
        footnoteIds.add(id);
    }

    public Iterator footnoteIdIterator() {
        return footnoteIds.iterator();
    }

    /**
     * @param mode flags for the settings mode.
     */
    public void assign(FootnoteSettings src, int mode) {
        // The id list is replaced only when calcAssignMode accepts the two set states and bit
        // 0x400 of mode is clear; because the ifs are nested, either condition failing keeps the
        // current ids.
        if (calcAssignMode(isSet(), src.isSet(), mode))
            if ((mode & 0x400) == 0) {
                footnoteIds.clear();
                footnoteIds.addAll(src.footnoteIds);
            }

        // Unlike the ids, the format reference is always taken from src, even when src has none,
        // while the three int properties apply mode themselves.
        numberFormat = src.numberFormat;
        restartMode.assign(src.restartMode, mode);
        startNumber.assign(src.startNumber, mode);
        position.assign(src.position, mode);
    }

    @Override
    public boolean isSet() {
        return ((footnoteIds.size() > 0) || (numberFormat != null) || restartMode.isSet() || startNumber.isSet() || position.isSet());
    }

    @Override
    public void reset() {
        footnoteIds.clear();
        numberFormat = null;
        restartMode.reset();
        startNumber.reset();
        position.reset();
    }

    /**
     * note that footnoteIds isn't part of the equals!
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        FootnoteSettings that = (FootnoteSettings) o;

        if (!Objects.equals(numberFormat, that.numberFormat)) return false;
        if (!restartMode.equals(that.restartMode)) return false;
        if (!startNumber.equals(that.startNumber)) return false;
        if (!position.equals(that.position)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so two settings that differ only in their ids
        // hash alike.
        int result = Objects.hashCode(numberFormat);
        result = 31 * result + restartMode.hashCode();
        result = 31 * result + startNumber.hashCode();
        result = 31 * result + position.hashCode();
        return result;
    }


    /**
     * Ids keep insertion order and may repeat, since addFootnoteId appends without checking.
     */
    private List< Integer> footnoteIds = new ArrayList< Integer>();
    public NumberingFormat numberFormat;
    private IntProperty restartMode;
    private IntProperty startNumber;
    private IntProperty position;

    private static final NumberingFormat DEFAULT_NUMBER_FORMAT = new NumberingFormat(NumberingFormat.FORMAT_DECIMAL);
}
