package net.evsavo.format.pptx;

import net.evsavo.document.Border;

/**
 * Border handler that takes the border from the current line source.
 */
class BorderPropsHandler extends BorderHandler {

    /**
     * Expects the current border to have been read when this handler runs.
     */
    @Override
    protected Border getBorder(PptxParser parser) {
        return parser.border;
    }
}
