package net.evsavo.document.element.excel;

public class ElementWorkbook {
}
