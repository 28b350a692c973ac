package net.evsavo.document;

public class Background {
}
