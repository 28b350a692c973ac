package net.evsavo.document;

public class TextDirection {
}
