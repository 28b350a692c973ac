package net.evsavo.document.element;

/**
 * Something that holds paragraph properties (a paragraph, a style, a list level, the document
 * defaults).
 */
public interface ParaPropsHolder {
    /**
     * Gets the paragraph properties.
     */
    ElementParaProps getParaProps();
}
