package net.evsavo.document.element.drawing;

public class ByteValue {
}
