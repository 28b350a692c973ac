package net.evsavo.format.pptx;

import net.evsavo.document.Border;

class TableBorderHandler extends BorderHandler {
    @Override
    protected Border getBorder(PptxParser state) {
        // Border handling goes to the parser's current border, as for the other table style
        // borders.
        return state.border;
	}
}
