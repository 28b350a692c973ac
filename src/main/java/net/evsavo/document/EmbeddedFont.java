/*
 * Holds a font's bytes with the target and original id given at construction; the embedded id and
 * key start null and are filled in later through their setters.
 */
package net.evsavo.document;

public class EmbeddedFont {
    private byte [] data;
    private String target;
    private String originalId;
    private String embeddedId;
    private String key;

    public EmbeddedFont(byte [] fontData, String target, String orid) {
        this.data = fontData;
        this.target = target;
        this.originalId = orid;
    }

    public String getTarget() {
        return target;
    }

    /**
     * Returns the array passed to the constructor itself, so a caller's changes to it show up
     * here.
     */
    public byte [] getData() {
        return data;
    }

    public String getOriginalId() {
        return originalId;
    }

    public String getEmbeddedId() {
        return embeddedId;
    }

    public void setEmbeddedId(String id) {
        this.embeddedId = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
