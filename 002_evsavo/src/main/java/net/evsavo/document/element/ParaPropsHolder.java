package net.evsavo.document.element;

public interface ParaPropsHolder {
}
