package net.evsavo.document.element.word;

public class ElementPerm {
}
