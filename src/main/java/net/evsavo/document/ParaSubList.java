package net.evsavo.document;

import java.io.Serializable;
import java.util.List;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.NumberingFormat;

/** This represents a nested list in a list in a paragraph/document (aka list[x,y]) */
public class ParaSubList implements Serializable, IPropParent {
    /** no list type */
    public static final int LIST_NONE = 0;
    /** bullet list type */
    public static final int LIST_BULLET = 1;
    /** numbered list type */
    public static final int LIST_NUMBER = 2;
    /** ID of list (list in list definition). */
    private int listId = -1;
    /** number format for this level. */
    public NumberingFormat numFormat = new NumberingFormat(NumberingFormat.FORMAT_NONE);
    /** positions of all levels in a numbered list. */
    private int[] positions = new int[0];
    /** start of the list */
    private IntProperty start = new IntProperty(0);
    /** restart of the list */
    private IntProperty restart;
    /** text for bullet list */
    private String bulletText;
    /** true if list is numbered */
    private BoolProperty numbered = new BoolProperty(false);
    /** true if a list entry for this list has been found in the document. */
    private boolean inUse = false;
    /** level of the list. ie List[X.x.x.x.x.x.X.X.x] */
    private int level;
    /** data about how the paragraph renders (tabs, indents, etc). */
    private ElementParaProps paraProps;
    /** the paragraph's character definition for the number (eg space after). */
    private ElementChar elementChar;
    /** alignment property for the list */
    public HorzAlignProperty align;
    /** spacing between numbers */
    private IntProperty spacing = new IntProperty(0);
    /** style name (if any). */
    private String style;
    /** true if the whole text is appended after each number replacement (set for PowerPoint headers). */
    private boolean mirrored = false;
    /** the parent list this belongs to.  */
    private ParaList parentList;

    /**
     * Create an blank (default) list type object.
     *
     * @param parent the parent object.
     * @param level  what level this is (0=outer level).
     */
    public ParaSubList(ParaList parent, int level) {
        this.parentList = parent;
        this.restart = new IntProperty();
        this.elementChar = new ElementChar(this);
        this.level = level;
        this.style = null;
        this.align = new HorzAlignProperty('l');
        // PowerPoint-format documents append the whole text after each number. See formatText.
        if (parent.getHeader().isPowerPointFormat())
            mirrored = true;
        // default bullet char is an o
        bulletText = "o";
        paraProps = new ElementParaProps(this);

        // Every new sub-list starts with one left tab stop at 720 with a space leader.
        addTab(720, 'l', ' ');
    }

    /**
     * Create a (deep) copy of the specified object.
     *
     * @param parent the parent object.
     * @param src    the source object.
     */
    public ParaSubList(ParaList parent, ParaSubList src) {
        this.parentList = parent;
        this.listId = src.listId;
        this.numFormat = new NumberingFormat(src.numFormat);
        // Positions are copied element by element so the copy does not share the array with the
        // source.
        this.positions = new int[src.positions.length];
        System.arraycopy(src.positions, 0, this.positions, 0, this.positions.length);
        this.numbered = new BoolProperty(src.numbered);
        this.start = new IntProperty(src.start);
        this.restart = new IntProperty(src.restart);
        this.spacing = new IntProperty(src.spacing);
        this.bulletText = src.bulletText;
        this.inUse = src.inUse;
        this.level = src.level;
        // align is shared with the source, not copied, so changing it through one list also
        // changes the other.
        this.align = src.align;
        // Paragraph properties and character data are rebuilt with this object as their parent,
        // not the source.
        this.paraProps = new ElementParaProps(this, src.paraProps);
        this.elementChar = new ElementChar(this, src.elementChar);
        style = src.style;
        mirrored = src.mirrored;
    }

    /**
     * Sets the ID of the list (list in list definition).
     *
     * @param id the ID of the list (list in list definition).
     */
    public void setListId(int id) {
        listId = id;
    }

    /** Returns the ID of the list (list in list definition). */
    public int getListId() {
        return listId;
    }

    /** level of the list. ie List[X.x.x.x.x.x.X.X.x]*/
    public int getLevel() {
        return level;
    }

    public NumberingFormat getNumFormat() {
        return this.numFormat;
    }

    /** spacing between numbers */
    public IntProperty getSpacing() {
        return spacing;
    }

    /** alignment */
    public HorzAlignProperty getAlign() {
        return align;
    }

    /** true if list is numbered */
    public BoolProperty getNumbered() {
        return this.numbered;
    }

    /** start of the list */
    public IntProperty getStart() {
        return this.start;
    }

    /** restart of the list */
    public IntProperty getRestart() {
        return this.restart;
    }

    /** data about how the list renders (tabs, indents, etc). */
    public IndentProperty getIndent() {
        return this.paraProps.getIndent();
    }

    /**
     * Set the indents for all lines in the list.
     */
    public void setIndent(Integer left, Integer right, Integer firstLine, Integer hanging) {
        this.paraProps.setIndent(left, right, firstLine, hanging);
    }

    /** data about how the paragraph renders (tabs, indents, etc). */
    public TabsProperty getTabs() {
        return this.paraProps.getTabs((ElementSection)null);
    }

    /** Returns true if at least one tab is specifically defined for the sub-list. */
    public boolean hasTabs() {
        // True only when a tab collection exists and holds at least one entry. Passing no section
        // reads the tabs defined on the list itself.
        return this.paraProps.getTabs((ElementSection)null) != null && this.paraProps.getTabs((ElementSection)null).getCount() > 0;
    }

    /** the paragraph's character definition for the number (eg space after). */
    public ElementChar getElementChar() {
        return this.elementChar;
    }

    /** data about how the list renders (tabs, indents, etc). */
    public ElementParaProps getParaProps() {
        return this.paraProps;
    }

    /** Returns the name of the parent, or null if there is no parent */
    @Override
    public String getParentName() {
        // The style name serves as the parent name, so a list with no style has no parent.
        return this.style;
    }

    /** Returns true if this object is an inline element */
    @Override
    public boolean isInlineParent() {
        return false;
    }

    @Override
    public ParaSubList getParaSubList() {
        return null;
    }

    /** Set the style name (if any). */
    public void setStyle(String style) {
        this.style = style;
    }

    /** positions of all levels in a numbered list. */
    public boolean hasPositions() {
        return this.positions != null && this.positions.length > 0;
    }

    /** Sets the text for bullet list. */
    public void setBulletText(String text) {
        this.bulletText = text;
    }

    /** positions of all levels in a numbered list. */
    public void setPositions(int[] positions) {
        // A null argument is stored as an empty array, so positions is never null after this call.
        if (positions == null)
            this.positions = new int[0];
        else {
            // The array is copied so later changes by the caller do not alter this list's
            // positions.
            this.positions = new int[positions.length];
            System.arraycopy(positions, 0, this.positions, 0, positions.length);
        }
    }

    /** positions of all levels in a numbered list. */
    public int[] getPositions() {
        // This returns the internal array, so changes made by the caller affect formatting.
        return this.positions;
    }

    /** Returns the text for bullet list.
     * @param convertChars TRUE if character codes in the 0xF000 range are to be mapped to their low 12 bits
     */
    public String getText(boolean convertChars) {
        // Without conversion the stored text is returned as is, so callers see the 0xF000-range
        // codes unchanged.
        if (!convertChars)
            return bulletText;
        // map wingdings/symbol characters out of the 0xF000 range
        StringBuffer rtn = new StringBuffer();
        for (int ind = 0; ind < bulletText.length(); ind++) {
            // Only characters whose top four bits are all set are folded to their low 12 bits. For
            // example, 0xF0B7 becomes 0x0B7; other characters pass through unchanged.
            if ((bulletText.charAt(ind) & 0xF000) == 0xF000)
                rtn.append((char)(bulletText.charAt(ind) & 0xFFF));
            else
                rtn.append(bulletText.charAt(ind));
        }
        return rtn.toString();
    }

    /** Formats the test for bullet list.
     *
     * @param levels the count for all list, the part of the list count for this list.
     * @param convertChars TRUE if character codes in the 0xF000 range are to be mapped to their low 12 bits
     * @param bRtl true if the level should be put out right-to-left (instead of left-to-right).
     */
    public String formatText(int[] levels, boolean convertChars, boolean bRtl) {
        String text = getText(convertChars);
        int[] positions = this.positions;
        StringBuilder rtn = new StringBuilder();
        // Each character of the text is either copied as is or, when its index is one of the
        // positions, replaced by the formatted count for a level.
        for (int ind = 0; ind < text.length(); ind++) {
            int num = -1;
            int lvl = -1;
            for (int chk = 0; chk < positions.length; chk++) {
                if (ind == positions[chk]) {
                    // The last position maps to this sub-list's own level and earlier positions to
                    // outer levels. For example, with level 2 and three positions, chk 0,1,2 give
                    // lvl 0,1,2.
                    lvl = chk + this.level + 1 - positions.length;
                    // A level with no count (null levels or an index out of range) is rendered as
                    // 0 rather than skipped, so the placeholder character is still replaced.
                    if (levels == null || !(0 <= lvl && lvl < levels.length))
                        num = 0;
                    else
                        num = levels[lvl];
                    break;
                }
            }
            // num stays -1 only when no position matched this index. A matched position always
            // yields a count of 0 or more, so -1 is never rendered as a number.
            if (num != -1) {
                // The format comes from the sub-list of the referenced level, so outer counts in a
                // multi-level number use their own level's style.
                NumberingFormat numFmt = findNumFormat(lvl, levels);
                rtn.append(numFmt.formatNumber(num));
                // In mirrored mode the whole text, placeholders included, is appended after each
                // replaced number without further substitution.
                if (mirrored)
                    rtn.append(text);
            } else {
                rtn.append(text.charAt(ind));
            }
        }
        return rtn.toString();
    }

    // get the numbering format of the given level, or this list's own format if the level is out of range
    private NumberingFormat findNumFormat(int lvl, int[] levels) {
        ParaList parentList = this.getParentList();
        List<ParaSubList> subList = parentList.subLists;
        // Falls back to this sub-list's own format when lvl is -1 or beyond the parent's
        // sub-lists.
        if (lvl >= 0 && lvl < subList.size())
            return subList.get(lvl).numFormat;
        return this.numFormat;
    }

    public void addTab(int position, char tabStop, char leader) {
        this.paraProps.addTab(new TabAttributes(position, tabStop, leader));
    }

    public void addTab(TabAttributes tab) {
        this.paraProps.addTab(tab);
    }

    /**
     * If true, a list entry for this list has been found in the document.
     *
     * @param inUse true if in use.
     */
    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    /**
     * If true, a list entry for this list has been found in the document.
     *
     * @return true if in use, false if not.
     */
    public boolean isInUse() {
        return inUse;
    }

    /** The parent list this belongs to. */
    public ParaList getParentList() {
        return parentList;
    }

    /** The document header object. */
    @Override
    public DocHeader getDocHeader() {
        return this.parentList.getHeader();
    }

    /**
     * Returns the element for the paragraph.
     *
     * @return the element object if this a paragraph element; otherwise null.
     */
    @Override
    public ElementPara getElementPara() {
        return null;
    }

    /**
     * Returns the element for the table.
     *
     * @return the element object if this a table element; otherwise null.
     */
    @Override
    public ElementTable getElementTable() {
        return null;
    }

    /**
     * Returns the element for the table row.
     *
     * @return the element object if this a table row element; otherwise null.
     */
    @Override
    public ElementRow getElementRow() {
        return null;
    }

    /**
     * Returns the element for the table cell.
     *
     * @return the element object if this a table cell element; otherwise null.
     */
    @Override
    public ElementCell getElementCell() {
        return null;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("subList{");
        buf.append("id:").append(listId);
        buf.append(",bul:").append(bulletText).append("(");
        for (int ind = 0; ind < bulletText.length(); ind++)
            buf.append("x").append(Integer.toHexString(bulletText.charAt(ind)));
        buf.append(")");
        buf.append(",num:").append(numFormat);
        buf.append(",algn:").append(align.getValue());
        buf.append(",start:").append(start.getValue());
        buf.append(",").append(elementChar);
        buf.append(",Ind:").append(getIndent());
        buf.append(",tab:").append(getTabs());
        // positions is never null through the constructors and setter shown; an empty array prints
        // as "pos[]".
        if (positions != null) {
            buf.append(",pos[");
            for (int ind = 0; ind < positions.length; ind++)
                if (ind == positions.length - 1)
                    buf.append("").append(positions[ind]);
                else
                    buf.append("").append(positions[ind]).append(",");
            buf.append("]");
        }
        buf.append("}");
        return buf.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ParaSubList))
            return false;
        ParaSubList subList = (ParaSubList)obj;
        // align is compared by reference, so two lists with equal but separate alignments are
        // not equal.
        if (!this.numFormat.equals(subList.numFormat))
            return false;
        if (this.level != subList.level)
            return false;
        if (this.align != subList.align)
            return false;
        if (!this.numbered.equals(subList.numbered))
            return false;
        if (!this.start.equals(subList.start))
            return false;
        if (!this.restart.equals(subList.restart))
            return false;
        if (!this.paraProps.equals(subList.paraProps))
            return false;
        if (!equalStrings(this.bulletText, subList.bulletText))
            return false;
        if (!equalStrings(this.style, subList.style))
            return false;
        if (!this.elementChar.equals(subList.elementChar))
            return false;
        return true;
    }

    /**
     * Two nulls count as equal; a null and a non-null never do.
     */
    private static boolean equalStrings(String str1, String str2) {
        if (str1 == null && str2 == null)
            return true;
        if (str1 == null || str2 == null)
            return false;
        return str1.equals(str2);
    }
}
