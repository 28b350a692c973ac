/*
 * Records one if-tag's placement against one column foreach group: the group, the kind of
 * placement, and the row and column of the opening tag's cell.
 */
package net.evsavo.report.data.conditional;

import net.evsavo.report.data.foreach.ForeachGroup;
import net.evsavo.tags.IfTag;

/** Placement record used for cases of if-tags inside ForEach-column groups
 *
 */
public class IfPlacement {

    public IfTag startIf;
    public ForeachGroup group;
    public PlacementType type;
    public int row;
    public int col;

    public IfPlacement( IfTag startIf, ForeachGroup group, PlacementType type, int row, int col) {
        this.startIf = startIf;
        this.group = group;
        this.type = type;
        this.row = row;
        this.col = col;
    }
}
