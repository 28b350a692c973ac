package net.evsavo.report.data.foreach;

import net.evsavo.tags.EndForEachTag;

/** An object that holds an end foreach tag and its position in the document */
class EndTagPosition {
    EndForEachTag endTag;
    int row;
    int col;

    public EndTagPosition(EndForEachTag endTag, int row, int col) {
        this.endTag = endTag;
        this.row = row;
        this.col = col;
    }
}
