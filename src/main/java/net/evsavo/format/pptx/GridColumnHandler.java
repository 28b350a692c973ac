/*
 * Converts a grid column's w width from EMU to twips, appends it to the current state's columns
 * list, then pushes STATE_GRID_COL.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.util.UnitConverter;

class GridColumnHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) {
        String wid = attrs.get("w");
        // A missing or non-numeric w makes parseInt throw NumberFormatException.
        int cellWidth_EMU = Integer.parseInt(wid);
        int cellWidth_Twips = UnitConverter.emuToTwips((float) cellWidth_EMU);
        state.currentState().columns.add(cellWidth_Twips);
        state.pushState(PptxParser.STATE_GRID_COL);
    }
}
