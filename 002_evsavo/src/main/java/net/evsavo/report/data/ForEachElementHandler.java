package net.evsavo.report.data;

import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSectionEnd;

/**
 * The node processor's handler for every element that is not a tag. The element is copied into
 * the destination body, unless a tag has turned output off (a false if branch, a case that does
 * not match, a table being expanded); then it is dropped, and the tag that turns output on again
 * rebuilds the destination ancestors with TableExpander.copyRows.
 */
class ForEachElementHandler extends BaseElementProcessor {

    ForEachElementHandler(ReportContext ctx) {
        super(ctx);
    }

    @Override
    DocIterator processElement(Element elem, DocIterator si) {
        // A section end is not copied: the destination document ends its sections itself.
        if (context.isTableExpanding() || elem instanceof ElementSectionEnd)
            return si;
        // A bookmark tag's mark still open at the end of a paragraph is ended there.
        if (elem instanceof ElementParaEnd && context.getMark() != null) {
            appendElement(new ElementMarkEnd(context.getMark()), si);
            context.setMark(null);
        }
        return appendElement(elem, si);
    }
}
