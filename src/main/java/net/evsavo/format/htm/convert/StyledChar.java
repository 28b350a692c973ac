/*
 * A document character that remembers the HTML tag it came from and, when built by copying, the
 * character it was copied from; toString adds the creator tag's level.
 */
package net.evsavo.format.htm.convert;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;

public class StyledChar extends ElementChar {

    private HtmlTag creatorTag = null;
    private ElementChar previousChar = null;

    /**
     * Starts from a default ElementChar, with previousChar left null.
     */
    public StyledChar(ElementPara para, HtmlTag creatorTag) {
        this.setCreatorTag(creatorTag);
    }

    /**
     * Copies the source char's properties through the base copy constructor, then keeps the source
     * as the previous char.
     */
    public StyledChar(ElementChar srcAndPrevChar, HtmlTag creatorTag) {
        super(srcAndPrevChar);
        this.setCreatorTag(creatorTag);
        this.setPreviousChar(srcAndPrevChar);
    }

    public void setCreatorTag(HtmlTag tag) {
        this.creatorTag = tag;
    }

    /**
     * Returns the HTML tag from which this char was created.
     */
    public HtmlTag getCreatorTag() {
        return this.creatorTag;
    }

    public ElementChar getPreviousChar() {
        //the character this one was copied from
        return this.previousChar;
    }

    public void setPreviousChar(ElementChar prevChar) {
        this.previousChar = prevChar;
    }

    @Override
    public String toString() {
        String retStr = super.toString();
        if (this.creatorTag == null) {
            return retStr;
        }
        // Drops the last character of the base string and closes it again with the level, so a
        // base string ending in } such as {a} becomes {a, level:2}.
        retStr = retStr.substring(0, retStr.length() - 1);
        retStr += ", level:" + this.creatorTag.getLevel() + "}";
        return retStr;
    }
}
