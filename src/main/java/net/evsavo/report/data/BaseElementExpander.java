/*
 * Provides the shared state and helpers for expanders that write template elements into the
 * destination document. Each instance builds one TableExpander from its DataProcessor and hands
 * that same instance to its ForEachBreakHandler, so foreach breaks work on the table, row and cell
 * the expander tracks. Subclasses implement expand, which takes a template element and the
 * template iterator and returns an iterator.
 */
package net.evsavo.report.data;

import java.io.IOException;
import java.util.Map;

import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.foreach.ForEachBreakHandler;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

/**
 * Base for processors that expand template elements into the destination document.
 */
public abstract class BaseElementExpander {

    protected final DataProcessor context;
    protected final TableExpander bodyState;
    protected final ForEachBreakHandler forEachBreaker;

    BaseElementExpander(DataProcessor ctx) {
        this.context = ctx;
        bodyState = new TableExpander(ctx);
        forEachBreaker = new ForEachBreakHandler(ctx, bodyState);
    }

    abstract DocIterator expand(Element el, DocIterator ti) throws DataSourceException, TagException, IOException, TemplateParseException, OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * Pass-through expansion: appends a duplicate of the template element to the current
     * destination body and returns ti unchanged, so the caller's position in the template stays
     * where it was.
     */
    protected DocIterator copyElement(Element el, DocIterator ti) {
        context.getBody().addElement(Element.dup(el)); // stick it in the dest
        return ti;
    }

    protected Map<String, Object> getParameters() {
        return context.getReport().getParameters();
    }

    /**
     * A null tag gives false rather than an exception; isElementType treats a null element the
     * same way.
     */
    protected boolean isTagType(int type, BaseTag tag) {
        return tag != null && tag.getXmlType() == type;
    }

    protected boolean isElementType(int type, Element el) {
        return el != null && el.getType() == type;
    }

    public DataProcessor getContext() {
        return context;
    }

    public TableExpander getBodyState() {
        return bodyState;
    }

    public ForEachBreakHandler getForEachBreaker() {
        return forEachBreaker;
    }
}
