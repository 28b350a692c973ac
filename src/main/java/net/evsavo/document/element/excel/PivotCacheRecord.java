package net.evsavo.document.element.excel;

import java.io.Serializable;

/**
 * A Pivot table cache record.
 */
public class PivotCacheRecord implements Serializable {
    /**
     * Relationship id of this record part, which may be reassigned through setRecordId.
     */
    private String recordId;
    /**
     * The raw record part bytes are held as given; no copy is made.
     */
    private byte[] content;
    private String fileName;

    /**
     * Create a new Pivot Cache Record object
     * @param rId   relationship id
     * @param content	the record content
     */
    public PivotCacheRecord(String rId, byte[] content) {
        this.recordId = rId;
        this.content = content;
    }

    public void setRecordId(String rId) {
        recordId = rId;
    }

    public String getRecordId() {
        return recordId;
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
