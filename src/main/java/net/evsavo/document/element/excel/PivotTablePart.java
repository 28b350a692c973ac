package net.evsavo.document.element.excel;

import java.io.Serializable;

/**
 * A Pivot table part.
 */
public class PivotTablePart implements Serializable {
    /**
     * Relationship id of this part, which may be reassigned through setRelationshipId.
     */
    private String relationshipId;
    /**
     * The raw part bytes are held as given; no copy is made.
     */
    private byte[] content;
    private String fileName;
    private String value;

    /**
     * Create a new Pivot table part object
     * @param rId   relationship id
     * @param content	the part content
     */
    public PivotTablePart(String rId, byte[] content) {
        this.relationshipId = rId;
        this.content = content;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setRelationshipId(String rId) {
        relationshipId = rId;
    }

    public String getRelationshipId() {
        return relationshipId;
    }

    public byte[] getContent() {
        return content;
    }

    public void setFileName(String filename) {
        this.fileName = filename;
    }

    public String getFileName() {
        return fileName;
    }
}
