package net.evsavo.document.element;

public class ElementParaProps {
}
