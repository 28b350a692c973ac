package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * The a:bottom border of a table style cell; its line is read into the parser's current border.
 */
class BottomBorderHandler extends BorderHandler {
    /**
     * Returns the parser's shared border object rather than a new one.
     */
    @Override
    protected Border getBorder(PptxParser parser) {
        return parser.border;
    }
}
