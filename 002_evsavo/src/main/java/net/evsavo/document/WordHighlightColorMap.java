package net.evsavo.document;

public class WordHighlightColorMap {
}
