/*
 * Content-type entry keyed by a file extension. Its kind is Default and its key label is
 * Extension, and getExtension returns the stored key.
 */
package net.evsavo.format;

public class DefaultContentType extends ContentTypeEntry {
    public DefaultContentType(String extension, String contentType) {
        super(extension, contentType);
    }

    @Override
    public String getKind() {
        return "Default";
    }

    @Override
    public String getKeyLabel() {
        return "Extension";
    }

    public String getExtension() {
        return getValue();
    }
}
