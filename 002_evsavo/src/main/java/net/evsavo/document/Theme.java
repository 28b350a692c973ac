package net.evsavo.document;

public class Theme {
}
