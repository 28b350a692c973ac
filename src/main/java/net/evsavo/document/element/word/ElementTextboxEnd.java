/*
 * Pseudo end marker that closes an ElementTextbox in the element stream; it keeps a reference to
 * the textbox it ends and reports it as its owner, and copies share that same textbox.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * marks the end of a text box.
 */
public class ElementTextboxEnd extends ElementPsuedoEnd {

    public ElementTextboxEnd(ElementTextbox textbox) {
        this.textbox = textbox;
    }

    public ElementTextboxEnd(ElementTextboxEnd src) {
        super(src);
        textbox = src.textbox;
    }


    public ElementTextboxEnd copy(int copyProps, int copyBody) {
        return new ElementTextboxEnd(this);
    }

    /**
     * Any two end markers compare equal, whatever textbox each one closes.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ElementTextboxEnd);
    }


    public ElementTextbox getTextbox() {
        return textbox;
    }

    @Override
    public Element getOwner() {
        return textbox;
    }

    @Override
    public int getType() {
        // One above the opening textbox's type of 29.
        return 30;
    }

    @Override
    public String toString() {
        return "textBoxEnd";
    }



    @Override
    public Element duplicate(int copyProps, int copyBody) {

        return copy(copyProps, copyBody);
    }

    private ElementTextbox textbox;

}
