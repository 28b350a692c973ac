package net.evsavo.document;

public class Hyperlink {
}
