package net.evsavo.document;

/**
 * Maps the Word highlight color names (black, blue, darkBlue, lightGray, ...) to their colors.
 * They are found in the same table as the other color names: names are compared without case, so
 * "darkBlue" finds "darkblue".
 */
class WordHighlightColorMap extends RgbPropertyColorMap {
}
