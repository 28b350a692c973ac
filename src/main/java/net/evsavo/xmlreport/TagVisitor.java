package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.TagException;

/**
 * Visitor called from the accept calls of elements.
 */
public interface TagVisitor {

    /**
     * Handles one tag and modifies state as appropriate.
     * @param elem Element we are visiting
     * @param iter DocIterator positioned at element
     * @param level the level passed to accept.
     * @return the iterator to continue with.
     */
     DocIterator visit(Element elem, DocIterator iter, int level) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException;

     /**
      * Called after all elements have been visited.
      */
     void finish() throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException;
}
