package net.evsavo.document.element.content_control;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Represents the end of a content control in Word. This class is a place holder in the element stream
 * that refers back to the content control it ends.
 */
public class ElementContentControlEnd extends ElementPsuedoEnd {
    private ElementContentControl control;

    /**
     * Marks the end of a content control in the element stream and holds the control it closes.
     */
    public ElementContentControlEnd(ElementContentControl control) {
        this.control = control;
    }

    public ElementContentControlEnd copyEnd(int copyProps, int copyBody) {
        // The copy points at the same control, not at a copy of it.
        return new ElementContentControlEnd(control);
    }

    @Override
    public boolean equals(Object obj) {
        // Any two end markers compare equal, whatever control they close; matchesStart is the
        // check that compares by identity.
        return obj instanceof ElementContentControlEnd;
    }

    /**
     * @return the content control this end belongs to.
     */
    public ElementContentControl getControl() {
        return control;
    }

    @Override
    public Element getOwner() {
        return control;
    }

    public boolean matchesStart(ElementContentControl ctrlStart) {
        // Matches only the very same control object, never an equal copy.
        if (ctrlStart != control)
            return false;
        else
            return true;
    }

    @Override
    public int getType() {
        return 33;
    }

    @Override
    public String toString() {
        return "ElementContentControlEnd";
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copyEnd(copyProps, copyBody);
    }
}
