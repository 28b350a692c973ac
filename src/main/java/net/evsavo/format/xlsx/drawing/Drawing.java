package net.evsavo.format.xlsx.drawing;

import java.io.Serializable;

/**
 * One drawing anchor of a worksheet's drawing part (an xdr:oneCellAnchor or xdr:twoCellAnchor)
 * that is neither a picture nor a chart. Its XML is kept as read so it can be written out again.
 */
public class Drawing implements Serializable {

    private final String xml;

    public Drawing(String xml) {
        this.xml = xml;
    }

    /**
     * @return the anchor's XML as captured from the drawing part.
     */
    public String getXml() {
        return xml;
    }
}
