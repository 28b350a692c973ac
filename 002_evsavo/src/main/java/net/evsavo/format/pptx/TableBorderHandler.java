package net.evsavo.format.pptx;

import net.evsavo.document.Border;

class TableBorderHandler extends BorderHandler {
    @Override
    protected Border getBorder(PptxParser state) {
        // Border handling goes to the border of whichever table style is current, so
        // state.tableStyle must be set first.
        return state.tableStyle.getBorders().getBorder();
	}
}
