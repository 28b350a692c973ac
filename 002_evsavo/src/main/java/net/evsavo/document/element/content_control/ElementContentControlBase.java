package net.evsavo.document.element.content_control;

public class ElementContentControlBase {
}
