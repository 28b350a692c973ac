package net.evsavo.document.element;

/**
 * Marker interface.
 */
public interface IElementCopy {
   // no methods - marker interface
}
