package net.evsavo.document;

public class PointInt {
}
