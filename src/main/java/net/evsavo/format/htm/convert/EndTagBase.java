/*
 * Base for closing tags: it passes no attribute string and holds an optional link to the matching
 * open tag, which stays null until setOpenTag is called.
 */
package net.evsavo.format.htm.convert;

abstract class EndTagBase extends TagElement {
    private AttributedTag openTag = null;
    
    protected EndTagBase(String tagName) {
        super(tagName, null);
    }
    
    public void setOpenTag(AttributedTag openTag) {
        this.openTag = openTag;
    }
    
    public AttributedTag getOpenTag() {
        return this.openTag;
    }

}
