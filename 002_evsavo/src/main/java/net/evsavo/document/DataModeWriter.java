package net.evsavo.document;

public class DataModeWriter {
}
