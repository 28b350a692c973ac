package net.evsavo.report.data;

import java.io.IOException;

import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.conditional.IfPlacementManager;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.foreach.SectionBreaker;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

/**
 * Base for the node processor's element handlers, which expand template elements into the
 * destination document. The node processor's counterpart of BaseElementExpander.
 */
public abstract class BaseElementProcessor {

    protected final ReportContext context;
    protected final TableExpander cursor;
    protected final SectionBreaker expander;
    protected final IfPlacementManager transformer;

    /**
     * The section breaker shares this processor's table expander, so breaks act on the same table,
     * row and cell state.
     */
    BaseElementProcessor(ReportContext ctx) {
        this.context = ctx;
        // Created before the section breaker, because the breaker is given this expander.
        cursor = new TableExpander(ctx);
        expander = new SectionBreaker(ctx, cursor);
        // Given only the context, so it does not share this processor's table expander.
        transformer = new IfPlacementManager(ctx);
    }

    /**
     * Returns the iterator to continue from, which lets a subclass consume more than the given
     * element.
     */
    abstract DocIterator processElement(Element elem, DocIterator si) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * Copies the element as it stands, with no expansion.
     */
    protected DocIterator appendElement(Element el, DocIterator si) {
        // A duplicate is added so the template element itself is never put into the destination.
        context.getBody().addElement(Element.dup(el));
        // Returning the given iterator means only this one element was consumed, and the caller
        // continues right after it.
        return si;
    }

    protected boolean isTagOfType(int type, BaseTag tag) {
        // A null tag counts as not matching rather than throwing.
        return tag != null && tag.getXmlType() == type;
    }

    public ReportContext getContext() {
        return context;
    }

    public TableExpander getCursor() {
        return cursor;
    }

    public SectionBreaker getExpander() {
        return expander;
    }
}
