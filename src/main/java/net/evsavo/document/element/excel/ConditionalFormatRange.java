/*
 * Tracks where one conditional formatting rule applies. The constructor parses a rule XML string,
 * keeps one space-separated part of its sqref attribute as the original range, and keeps the
 * rule's cfRule element. Callers then add the rule's cells through addCell. getRangeAddress turns
 * the cells that have content back into an A1-style reference, or returns the original range if
 * there are none.
 */
package net.evsavo.document.element.excel;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.util.SpreadsheetRefs;

public class ConditionalFormatRange {

    ElementWorksheet.CellRange range;
    XmlElement2 ruleElement;
    List<ElementCell> cells;

    public ConditionalFormatRange(String ruleXmlString) {
        parseRule(ruleXmlString, 0);
    }

    public ConditionalFormatRange(String ruleXmlString, int index) {
        parseRule(ruleXmlString, index);
    }

    private void parseRule(String ruleXmlString, int index) {
        cells = new ArrayList<ElementCell>();
        XmlDocument ruleXml = XmlDocument.parse(ruleXmlString);
        XmlElement2 root = ruleXml.getRoot();
        String allRangeParts[] = root.getAttributeValue("sqref").split(" ");
        // index picks which space-separated sqref part to use; an index at or past the number of
        // parts throws ArrayIndexOutOfBoundsException.
        String targetRangePart = allRangeParts[index];
        String rangeParts[] = targetRangePart.split(":");
        // A part without a colon is a single cell, so the range starts and ends on that cell.
        if (rangeParts.length == 1)
            range = new ElementWorksheet.CellRange(rangeParts[0],rangeParts[0]);
        else
            range = new ElementWorksheet.CellRange(rangeParts[0],rangeParts[1]);
        ruleElement = (XmlElement2)root.selectSingleNodeWithNamespace("x",
                "http://schemas.openxmlformats.org/spreadsheetml/2006/main",
                "//x:cfRule");
    }

    public void addCell(ElementCell cell) {
        cells.add(cell);
    }

    /**
     * Returns the address covering all non-empty added cells, or the original range if no cell with content was added.
     */
    public String getRangeAddress() {
        // The bounds start inverted so that the first non-empty cell sets all four.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;

        // With no added cell that has content the original range is written back unchanged.
        if (cells.stream().allMatch(cell -> cell.getBody().size() == 0)) {
            // allMatch is also true when no cell was added at all, so an empty list falls back to
            // the original range.
            minX = range.getStart().getX();
            minY = range.getStart().getY();
            maxX = range.getEnd().getX();
            maxY = range.getEnd().getY();
        } else {

            for (ElementCell cell : cells) {
                // Cells with an empty body do not widen the bounds.
                if (cell.getBody().size() == 0)
                    continue;
                int row = cell.getRow().getIndex();
                int col = cell.getColumnIndex();
                minX = Math.min(minX, col);
                minY = Math.min(minY, row);
                maxX = Math.max(maxX, col);
                maxY = Math.max(maxY, row);
            }
        }

        // Rows are held zero-based, so one is added: non-empty cells at rows 0 and 3 give rows 1
        // and 4.
        String start = SpreadsheetRefs.CellRef.columnLetters(minX) + (minY + 1);
        String end = SpreadsheetRefs.CellRef.columnLetters(maxX) + (maxY + 1);

        // A one-cell box is written as a single reference rather than as a pair.
        if (start.equals(end))
            return start;
        return start + ":" + end;
    }

    public XmlElement2 getRuleElement() {
        return ruleElement;
    }
}
