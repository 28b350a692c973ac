/*
 * Lists the two pen alignment values, ctr and in.
 */
package net.evsavo.document.element.drawing;

public enum PenAlignment {
    ctr, in;
}
