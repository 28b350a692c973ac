package net.evsavo.document;

public class Border {
}
