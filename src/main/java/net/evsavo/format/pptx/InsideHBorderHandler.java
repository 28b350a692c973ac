package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * The a:insideH border of a table style cell; its line is read into the parser's current border.
 */
class InsideHBorderHandler extends BorderHandler {
    /**
     * Shares parser.border with the other edge handlers, and each edge writes into it.
     */
    @Override
    protected Border getBorder(PptxParser parser) {
        return parser.border;
    }
}
