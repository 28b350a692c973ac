package net.evsavo.document.element.table;

public class ElementRowProps {
}
