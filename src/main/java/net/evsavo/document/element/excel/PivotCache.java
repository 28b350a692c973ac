/*
 * Holds one pivot cache: its id, its relationship id, its file name, the raw XML bytes of its
 * cache definition and the records added to it. updateCacheSource rewrites that definition so its
 * worksheet source follows the current sheet data. A table-based source is first replaced by the
 * table's sheet and location. The ref's end row is then moved down while the worksheet has cell
 * ranges there, and the XML is serialized back into definition. A definition must be set before
 * that call.
 */
package net.evsavo.document.element.excel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.ListIterator;

import net.evsavo.document.Document;
import net.evsavo.env.Log;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.xlsx.SheetInfo;

/**
 * A Pivot table cache.
 */
public class PivotCache implements Serializable {
    private int cacheId;
    private String relationshipId;
    /**
     * Serialized cache definition XML; both update methods replace it with newly encoded bytes.
     */
    private byte[] definition;
    private String fileName;
    private ArrayList<PivotCacheRecord> records;

    private static Log LOG = Log.getLogger(PivotCache.class);

    /**
     * Create a new Pivot Cache object
     *
     * @param cacheId cache id.
     * @param rId     relationship id
     */
    public PivotCache(int cacheId, String rId) {
        this.cacheId = cacheId;
        this.relationshipId = rId;
        records = new ArrayList<PivotCacheRecord>();
    }

    public void setRelationshipId(String rId) {
        relationshipId = rId;
    }

    public String getRelationshipId() {
        return relationshipId;
    }

    public int getCacheId() {
        return cacheId;
    }

    public void setDefinition(byte[] content) {
        definition = content;
    }

    public byte[] getDefinition() {
        return definition;
    }

    public void setFileName(String filename) {
        this.fileName = filename;
    }

    public String getFileName() {
        return fileName;
    }

    public void addRecord(PivotCacheRecord pcr) {
        records.add(pcr);
    }

    /**
     * toArray returns a new array in insertion order, so changing it does not change the cache.
     */
    public Object[] getRecords() {
        return records.toArray();
    }

    public void updateCacheSource(Document doc) {
        final InputStream input = new ByteArrayInputStream(definition);
        XmlDocument xml = null;
        XmlElement2 element = null;
        String refSheetName = null;

        try {
            xml = XmlDocument.parse(input);
            element = (XmlElement2) xml.selectSingleNodeWithNamespace("x", "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "//x:pivotCacheDefinition/x:cacheSource/x:worksheetSource");

            // With no worksheetSource node, the definition is left untouched.
            if (element == null)
                return;

            //if it is connect to a table
            if (isTableSource(element))
                updateTableSource(doc, xml, element);

            // For a table source, this reads the sheet name that updateTableSource just wrote.
            refSheetName = element.getAttributeValue("sheet");

            if (element.hasAttribute("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"))
                element.removeAttribute("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

        } catch (TinyException e) {
            // If parsing fails before the sheet name is read, refSheetName stays null and the
            // method returns below.
            LOG.warn("updateCacheSource(doc)", e);
        }

        if (refSheetName == null)
            return;

        ElementWorksheet wks = null;
        // The first worksheet whose name equals the sheet attribute is used; with no match,
        // nothing more changes.
        ListIterator li = doc.getIterator();
        while (li.hasNext()) {
            final Object o = li.next();
            if ((o instanceof ElementWorksheet) && (((ElementWorksheet) o).getName().equals(refSheetName))) {
                wks = (ElementWorksheet) o;
                break;
            }
        }

        if (wks == null)
            return;

        String ref = element.getAttributeValue("ref");//A1:C2

        int pos = ref.indexOf(":");
        String refFrom = null;
        String refTo = null;
        if (pos != -1) {
            refFrom = ref.substring(0, pos);
            refTo = ref.substring(pos + 1);
        }

        pos = -1;
        // The first digit separates the column letters from the row, so "C2" gives "C" and "2".
        for (int i = 0; i < refTo.length(); i++) {
            if (Character.isDigit(refTo.charAt(i))) {
                pos = i;
                break;
            }
        }

        String lastColStr = refTo.substring(0, pos);
        String lastRowStr = refTo.substring(pos);

        int lastCol = 0;
        // Letters are read as base 26 with A as 1: "C" is 3 and "AB" is 1*26+2 = 28.
        for (int i = 0; i < lastColStr.length(); i++)
            lastCol = lastCol * 26 + (lastColStr.charAt(i) - 'A') + 1;

        int lastRow = Integer.parseInt(lastRowStr);

        // findRange takes a zero-based row and column, hence the minus ones.
        ElementWorksheet.CellRange cr = wks.findRange(lastRow - 1, lastCol - 1);
        if (cr != null) {
            // Each lower row in the same column that also holds a range extends the source. For
            // ref A1:C2 with ranges at C2 and C3 but not C4, lastRow goes 2, 3, 4 and the new ref
            // is A1:C3.
            while (cr != null) {
                lastRow++;
                cr = wks.findRange(lastRow - 1, lastCol - 1);
            }

            ref = refFrom + ":" + lastColStr + String.valueOf(lastRow - 1);
            element.addAttributeChecked("ref", ref);
        } else {
            // With no range at the end cell, the end keeps its row.
            ref = refFrom + ":" + lastColStr + String.valueOf(lastRow);
            element.addAttributeChecked("ref", ref);
        }

        element = (XmlElement2) xml.selectSingleNodeWithNamespace("x", "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "//x:pivotCacheDefinition");
        element.addAttributeChecked("recordCount", String.valueOf(lastRow - 1)); //1 header row, rests are records

        // refreshOnLoad asks the spreadsheet application to rebuild the cache from its source when
        // the workbook is opened.
        element.addAttributeChecked("refreshOnLoad", "1");

        element.addAttributeChecked("missingItemsLimit", "0");

        try {
            // UTF8 is a charset every Java runtime must support, so the wrapped exception is not
            // expected in practice.
            definition = xml.toXmlString(false).getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Turns a table-based worksheetSource into a sheet-based one. The table name is looked up in
     * the workbook, and the table's sheet name and location replace the relationship id and name
     * attributes. A workbook in the header and a matching table are required; only assertions
     * check for them.
     */
    private void updateTableSource(Document doc, XmlDocument xml, XmlElement2 element) throws TinyException {
        assert (element.hasAttribute("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships") && element.hasAttribute("name")) : element;

        final String tableName = element.getAttributeValue("name");

        //remove the no-longer used attributes
        element.removeAttribute("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        element.removeAttribute("name");

        //add sheet and ref attributes
        final ElementWorkbook book = doc.getHeader().getWorkbook();
        assert (book != null);
        final SheetInfo table = book.getTable(tableName);
        assert (table != null);
        element.addAttributeChecked("sheet", table.getSheetName());
        element.addAttributeChecked("ref", table.getLocation());

        // Updated here too because updateCacheSource returns early when the worksheetSource node
        // is missing. Note this uses the platform default charset.
        definition = xml.toXmlString(false).getBytes();
    }

    /**
     * A source counts as a table only when it has both a relationship id and a name attribute.
     */
    private boolean isTableSource(XmlElement2 element) {
        return (element.hasAttribute("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships") && element.hasAttribute("name"));
    }

}
