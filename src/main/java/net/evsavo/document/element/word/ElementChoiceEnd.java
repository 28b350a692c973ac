package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Pseudo end marker that closes an ElementChoice. getOwner returns that choice.
 */
public class ElementChoiceEnd extends ElementPsuedoEnd {
    private ElementChoice choice;

    /**
     * Constructor.
     */
    public ElementChoiceEnd(ElementChoice choice) {
        this.choice = choice;
    }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementChoiceEnd(ElementChoiceEnd src) {
        super(src);
        // The owner reference is shared, not copied.
        this.choice = src.choice;
    }

    /**
     * Returns a copy of this element.
     */
    public ElementChoiceEnd copy(int copyProps, int copyBody) {
        return new ElementChoiceEnd(this);
    }

    /**
     * Returns our parent (for pseudo elements).
     */
    @Override
    public Element getOwner() {
        return choice;
    }

    /**
     * Returns true if the other object is also an ElementChoiceEnd.
     */
    @Override
    public boolean equals(Object obj) {
        // Equal to any other ElementChoiceEnd whatever its owner. hashCode is not overridden to
        // match.
        if (!(obj instanceof ElementChoiceEnd))
            return false;
        return true;
    }

    /**
     * Returns a constant identifying the type of this element.
     */
    @Override
    public int getType() {
        return 42;
    }

    @Override
    public String toString() {
        return "choiceEnd";
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }
}
