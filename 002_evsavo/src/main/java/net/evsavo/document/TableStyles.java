package net.evsavo.document;

public class TableStyles {
}
