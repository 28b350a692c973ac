package net.evsavo.document;

public class UnderlineProperty {
}
