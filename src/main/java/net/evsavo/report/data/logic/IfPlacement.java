package net.evsavo.report.data.logic;

import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.tags.IfTag;

/**
 * Stores group, row, column and tag information for when an if tag has been registered.
 *
 */
public class IfPlacement {
    public IfTag ifTag;
    public ForEachGroup parentGroup;
    public Placement placement;
    public int rowIndex;
    public int colIndex;

    /**
     * Stores where an if tag sits relative to its foreach group and the cell it was found in.
     */
    public IfPlacement(IfTag startIf, ForEachGroup parentGroup, Placement logicPlacementType, int rowIndex, int colIndex) {
        this.ifTag = startIf;
        this.parentGroup = parentGroup;
        this.placement = logicPlacementType;
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
    }
}
