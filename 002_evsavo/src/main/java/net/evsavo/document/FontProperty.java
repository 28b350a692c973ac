package net.evsavo.document;

public class FontProperty {
}
