package net.evsavo.document;

public class VertAlignProperty {
}
