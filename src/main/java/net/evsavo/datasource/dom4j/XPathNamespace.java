/*
 * Stores a prefix and URI pair, fixed at construction and read only through its getters.
 */
package net.evsavo.datasource.dom4j;

/**
 * A namespace prefix and its URI.
 */
public class XPathNamespace {
    private String prefix;
    private String url;

    public XPathNamespace(String prefix, String url) {
        // A null prefix becomes the empty string, so getPrefix never returns null.
        this.prefix = prefix == null ? "" : prefix;
        this.url = url;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUrl() {
        return url;
    }
}
