package net.evsavo.format.htm.convert;

import java.io.Serializable;

/**
 * Represents a source code element: an HTML tag or a text element.
 *
 */
abstract class HtmlElementBase implements Serializable {

    // This is the parent node.
    private AttributedTag parent;

    /**  True if the element is marked as skipped. */
    private boolean skipped = false;

    /**
     * This is the parent node.
     * */
    
    public AttributedTag getParent() {
        // Null until setParent runs; being non-transient, it is serialized along with this
        // element.
        return parent;
    }

    public void setParent (AttributedTag parent) {
        // Only this field changes; the parent's child list is not touched here.
        this.parent = parent;
    }

    public boolean getSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }
}
