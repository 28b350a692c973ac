/*
 * Checks that each if-block sits beside, around or inside the column foreach groups of the table
 * processor on top of the report context. placeIfTag classifies the opening tag against each
 * column group and stores the placements in placementsByTag. endIf checks the closing tag's cell
 * against each stored placement, throws TagException code 18 on a bad fit, and then drops the
 * entry. endIf checks only start tags that placeIfTag recorded.
 */
package net.evsavo.report.data.conditional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.report.data.ReportContext;
import net.evsavo.report.data.foreach.ExpansionBounds;
import net.evsavo.report.data.foreach.ExpansionType;
import net.evsavo.report.data.foreach.ForEachTableProcessor;
import net.evsavo.report.data.foreach.ForeachGroup;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;

/** Checks the placement of if tags relative to the column foreach groups of the current table.
 *
 **/
public class IfPlacementManager {
    private ReportContext context;
    /**
     * State shared by placeIfTag and endIf: the placements of each open if-tag, one for each
     * column group that did not ignore it.
     */
    private Map<IfTag , List<IfPlacement>> placementsByTag;

    public IfPlacementManager(ReportContext ctx) {
        this.context = ctx;
        this.placementsByTag = new HashMap<>();
    }

    public void placeIfTag(IfTag tag) throws TagException {
        ForEachTableProcessor tableProcessor = context.peekGroup();
        if (tableProcessor == null) {
            // was outside of any group
            return;
        }
        int tagRow = ((ElementCell)tag.getParentOfType(Element.TYPE_CELL)).getRow().getIndex();
        int tagCol = ((ElementCell)tag.getParentOfType(Element.TYPE_CELL)).getColumnIndex();
        List<ForeachGroup> columnGroups = tableProcessor.getColumnGroups();
        // Groups are tried in list order. On the first nested placement the loop stops, and
        // addPlacement has already replaced any placements recorded for earlier groups.
        for (ForeachGroup group: columnGroups) {
            boolean isUnique = placeInGroup(tag, group , tagRow, tagCol);
            if (isUnique) {
                // A tag nested in one group can not belong to another group
                return;
            }
        }


    }

    /**
     * Classifies the tag against one group's template bounds and records it, returning true only
     * for NESTED. The checks run in order, and a later match overrides an earlier one.
     */
    private boolean placeInGroup(IfTag tag , ForeachGroup group, int tagRow , int tagCol) throws TagException {
        ExpansionBounds groupInitialBounds = group.getTemplateBounds();
        TagPosition tagPosition = new TagPosition(groupInitialBounds, tagRow , tagCol);

        // If the tag is completely after the group, ignore it
        if ((tagPosition.endsOnRow  && tagPosition.endsBeforeCol) || tagPosition.endsBeforeRow) {
            // A tag below the group, or on its last row to the right of its columns, records
            // nothing for this group.
            return false;
        }
        // Find out where the tag is located within the group
        PlacementType logicPlacementType = null;
        if (groupInitialBounds.containsForTypeDefault(ExpansionType.COLUMN,  tagRow ,tagCol) ) {
            logicPlacementType = PlacementType.NESTED;
        }

        // Example with bounds rows 2-3 and columns 1-2: a tag at row 2 column 0 is BEFORE, and a
        // tag at row 3 or row 0, column 0, is BEFORE_COLUMNS.
        if ((tagPosition.startsOnRow || tagPosition.spansRow || tagPosition.endsOnRow || tagPosition.startsAfterRow ) && tagPosition.startsAfterCol ) {
            logicPlacementType = tagPosition.startsOnRow ? PlacementType.BEFORE : PlacementType.BEFORE_COLUMNS;
        }
        // Example with the same bounds: a tag at row 2 column 4 is AFTER, while a tag at row 3
        // column 4 was already ignored above.
        if ((tagPosition.startsOnRow || tagPosition.spansRow || tagPosition.endsOnRow ) && tagPosition.endsBeforeCol) {
            logicPlacementType = PlacementType.AFTER;
        }
        // Reached for a tag inside the columns on a row outside the group.
        if (logicPlacementType == null) {
            throw new TagException(18 , "Placment type could not be determined", tag);
        }
        IfPlacement placement = new IfPlacement(tag , group , logicPlacementType ,  tagRow , tagCol );
        addPlacement(tag, placement);
        if (logicPlacementType == PlacementType.NESTED) {
            // If logic tag is nested in group then it could not be nested in another group
            return true;
        }
        return false;
    }

    /**
     * Removal happens only after every check passes, so a thrown TagException leaves the entry in
     * the map.
     */
    public void endIf(IfTag startTag , EndIfTag endTag) throws TagException {
        if (startTag == null  || !placementsByTag.containsKey(startTag) ) {
            return;
        }
        // Get position of tag
        int rowIndex = ((ElementCell)endTag.getParentOfType(Element.TYPE_CELL)).getRow().getIndex();
        int columnIndex = ((ElementCell)endTag.getParentOfType(Element.TYPE_CELL)).getColumnIndex();
        List<IfPlacement> placements = placementsByTag.get(startTag);
        for (IfPlacement placement : placements) {
           checkPlacement( placement,  endTag,  rowIndex, columnIndex);
        }
        placementsByTag.remove(startTag);
    }

    private void checkPlacement(IfPlacement placement , EndIfTag endTag , int rowIndex , int colIndex) throws TagException {
        ForeachGroup group = placement.group;
        ExpansionBounds groupInitialBounds = group.getTemplateBounds();
        TagPosition tagPosition = new TagPosition(groupInitialBounds, rowIndex , colIndex);
        switch (placement.type) {
            case NESTED: checkNestedEnd(groupInitialBounds , rowIndex , colIndex , endTag); break;
            case BEFORE: checkBefore( tagPosition, endTag); break;
            case BEFORE_COLUMNS: checkBeforeColumns(placement, tagPosition, endTag, rowIndex); break;
            case AFTER: checkAfterColumns(placement, tagPosition, endTag, rowIndex);break;
            default: break;
        }
    }

    private void checkNestedEnd(ExpansionBounds groupBounds, int rowIndex, int colIndex , EndIfTag endTag) throws TagException {
        if (!groupBounds.containsForTypeDefault(ExpansionType.COLUMN, rowIndex , colIndex  ) ) {
            throw new TagException(18 ,
                    "Invalid placement of end-if tag with column foreach group. If-group must be nested" , endTag);
        }
    }

    /**
     * With bounds rows 2-3 and columns 1-2, an end at row 2 column 0, row 3 column 4 or row 5
     * passes, and an end at row 3 column 0 throws.
     */
    private void checkBefore( TagPosition tagPosition, EndIfTag endTag) throws TagException {
        if (tagPosition.startsOnRow && tagPosition.startsAfterCol ) {
            return;
        }
        if (tagPosition.endsOnRow && tagPosition.endsBeforeCol ) {
            return;
        }
        if (tagPosition.endsBeforeRow) {
            return;
        }
        throw new TagException(18 ,
                "Invalid placement of end-if tag with column foreach group. Column foreach group must be fully nested in if-block" , endTag);
    }

    private void checkBeforeColumns(IfPlacement placement, TagPosition tagPosition, EndIfTag endTag, int rowIndex) throws TagException {
        // The end must be on the start row or above it, and to the left of the group's columns.
        // With columns 1-2 and a start at row 3, an end at row 3 column 0 passes and an end at row
        // 3 column 2 throws.
        if (rowIndex == placement.row &&  tagPosition.startsAfterCol) {
            return;
        }
        if (rowIndex <= placement.row && !tagPosition.withinColumns && !tagPosition.endsBeforeCol) {
            return;
        }
        throw new TagException(18 ,
                "Invalid placement of end-if tag with column foreach group. End-if must be placed before the column block." , endTag);
    }

    private void checkAfterColumns(IfPlacement placement, TagPosition tagPosition, EndIfTag endTag, int rowIndex) throws TagException {
        // Start at row 2 column 4, group rows 2-3 and columns 1-2: an end at row 2 column 5 or row
        // 3 column 0 passes, and an end at row 3 column 1 or row 5 throws. An end above the start
        // row matches no branch and passes.
        int rowDiff = rowIndex - placement.row;
        if (rowDiff == 0  && tagPosition.endsBeforeCol) {
            return;
        }
        if (rowDiff == 1 && tagPosition.startsAfterCol) {
            return;
        }
        if (rowDiff == 1 && (tagPosition.withinColumns || tagPosition.endsBeforeCol)) {
            throw new TagException(18 ,
                    "Invalid placement of end-if tag with column foreach group.If-block intersects the column block" , endTag);
        }
        if (rowDiff > 1) {
            throw new TagException(18 ,
                    "Invalid placement of end-if tag with column foreach group.If-block intersects the column block" , endTag);
        }
    }

    private void addPlacement(IfTag tag , IfPlacement placement) {
        // A nested placement replaces any list with an unmodifiable single-element one. placeIfTag
        // stops right after it, so nothing is appended to that list in the same call.
        if (placement.type == PlacementType.NESTED) {
            placementsByTag.put(tag , Collections.singletonList(placement));
            return;
        }
        if (!placementsByTag.containsKey(tag)) {
            placementsByTag.put(tag , new ArrayList<>());
        }
        placementsByTag.get(tag).add(placement);
    }

}
