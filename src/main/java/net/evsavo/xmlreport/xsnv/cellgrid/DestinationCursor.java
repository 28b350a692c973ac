package net.evsavo.xmlreport.xsnv.cellgrid;

import net.evsavo.document.DocIterator;
import net.evsavo.tags.EndForEachTag;

/**
 *  Tracks the destination row and column of a cell while cell data is moved into
 *  the target cellgrid.
 */

public class DestinationCursor {
    public CellGridIterator endIterator;
    public DocIterator cellIterator;
    public boolean flagged;
    /**
     * destRow and destColumn begin at the given position and are updated while data moves.
     */
    public int destRow;
    public int destColumn;
    /**
     * The end tag of a loop with no more data, at which the expansion left the table; null while
     * the expansion runs on.
     */
    public EndForEachTag exitTag;

    /**
     * The flagged field is not set here, so it starts false until a caller sets it.
     */
    public DestinationCursor(CellGridIterator endTarget, DocIterator currentCell, int row, int column) {
        this.endIterator = endTarget;
        this.cellIterator = currentCell;
        this.destRow = row;
        this.destColumn = column;
    }
}
