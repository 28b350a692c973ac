/*
 * Walks a template once through buildTemplateInfo and collects three things: datasource names used
 * by tags, user data table names from marks and content controls, and variables referenced inside
 * tag nodes that no tag in scope defines. visit runs for each element via accept. It pushes loop,
 * loop-status and switch variables on opening tags and pops them on end tags, and keeps maps of
 * variables defined by query, set and output tags, so a ${name} is recorded only when it is not
 * known at that point. In pptx templates, variables of anchored tags wait in anchorVars until
 * finish merges the remaining ones into referencedVars. finish must run after the last visit.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;

/**
 * Scan through the document looking for variables referenced, datasources and userDataTables.
 */
public class TemplateScanner implements TagVisitor {
    /**
     * Stack of var attributes of the open foreach, repeat, rowexpand and columnexpand tags;
     * loopStatusVars is pushed and popped in step with it.
     */
    private ListWrapper loopVars = new ListWrapper();
    private ListWrapper loopStatusVars = new ListWrapper();
    private ListWrapper collectionVars = new ListWrapper();
    /**
     * Query tags by var attribute; a later query with an empty node removes the var again.
     */
    private Map<String, QueryTag> queryTags = new HashMap<String, QueryTag>();
    /**
     * Tags whose var attribute defines a variable; a set tag with an empty node removes its var.
     */
    private Map<String, BaseTag> setTags = new HashMap<String, BaseTag>();
    private boolean pptx;
    /**
     * Referenced but undefined variable names, stored with key equal to value.
     */
    Map<String, String> referencedVars;
    Map<String, String> datasources = new HashMap<String, String>();
    Map<String, String> udtNames = new HashMap<String, String>();
    /**
     * Maps an anchor attribute to the variable last recorded for it; entries are dropped once both
     * sides are known.
     */
    Map<String, String> anchorVars;
    /**
     * Three tag lists indexed by DocIterator body section 0, 1 and 2.
     */
    List<List<BaseTag>> tagGroups = new ArrayList<List<BaseTag>>();

    /**
     * Create a scanner that collects the info on the document.
     *
     * @param pptx true if the document is a pptx.
     */
    public TemplateScanner(boolean pptx) {
        super();
        referencedVars = new HashMap<String, String>();
        anchorVars = new HashMap<String, String>();
        // Added in order header, body, footnote, so their list positions match body sections 0, 1
        // and 2.
        List<BaseTag> headerTags = new ArrayList<BaseTag>();
        List<BaseTag> documentBodyTags = new ArrayList<BaseTag>();
        List<BaseTag> footNoteTags = new ArrayList<BaseTag>();
        tagGroups.add(headerTags);
        tagGroups.add(documentBodyTags);
        tagGroups.add(footNoteTags);
        this.pptx = pptx;
    }

    /**
     * Called from accept() function of Element.
     *
     * @param elem  Element processing.
     * @param iter  DocIterator
     * @param level unused
     * @return the iterator.
     * @throws net.evsavo.tags.TagException on a bad tag.
     */
    @Override
    public DocIterator visit(Element elem, DocIterator iter, int level) throws TagException {
        BaseTag xmlTag = null;
        if (elem instanceof BaseTag)
            xmlTag = (BaseTag) elem;
        // If an element is both a BaseTag and an IElementWithTag, the tag it carries wins.
        if (elem instanceof IElementWithTag)
            xmlTag = ((IElementWithTag) elem).getTag();
        if (xmlTag == null) {
            // could be a mark or content control with a user data table record.
            if (elem instanceof ElementMark) {
                ElementMark em = (ElementMark) elem;
                // Mark names starting with "_UDT" register the rest of the name, e.g. "_UDTOrders"
                // records "Orders".
                if (em.getName() != null && em.getName().startsWith("_UDT"))
                    udtNames.put(em.getName().substring(4), em.getName().substring(4));
            }
            if (elem instanceof ElementContentControl) {
                ElementContentControl cc = (ElementContentControl) elem;
                if (cc.getUdtName() != null)
                    udtNames.put(cc.getUdtName(), cc.getUdtName());
            }
            // Elements without a tag stop here, so they never reach datasource or variable
            // scanning.
            return iter;
        }

        // tags that use a datasource.
        switch (xmlTag.getXmlType()) {
            case BaseTag.FOREACH:
            case BaseTag.IF:
            case BaseTag.IMPORT:
            case BaseTag.LINK:
            case BaseTag.QUERY:
            case BaseTag.OUT:
            case BaseTag.SET:
            case BaseTag.CHART:
            case BaseTag.SWITCH:
            case BaseTag.DRILL_DOWN:
            case BaseTag.BOOKMARK:
            case BaseTag.REPEAT:
            case BaseTag.ROWEXPAND:
            case BaseTag.COLUMNEXPAND:
            case BaseTag.TEXT:
            case BaseTag.NUMBER:
            case BaseTag.DATE:
            case BaseTag.IMAGE_DIRECT:
            case BaseTag.IMAGE_INDIRECT:
            case BaseTag.DOCUMENT_DIRECT:
            case BaseTag.DOCUMENT_INDIRECT:
                // Each listed tag type records its datasource name once; the get check keeps the
                // first entry.
                String datasourceName = xmlTag.getDatasource();
                if (datasources.get(datasourceName) == null)
                    datasources.put(datasourceName, datasourceName);
                break;
        }

        // record the tag in the group for its body section.
        switch (iter.getBodySection()) {
            case 0:
                tagGroups.get(0).add(xmlTag);
                break;
            case 1:
                tagGroups.get(1).add(xmlTag);
                break;
            case 2:
                tagGroups.get(2).add(xmlTag);
                break;
        }

        String s;
        switch (xmlTag.getXmlType()) {
            case BaseTag.END_FOREACH:
            case BaseTag.END_REPEAT:
            case BaseTag.END_ROWEXPAND:
            case BaseTag.END_COLUMNEXPAND:
                // Both loop stacks are popped together to stay aligned with the pushes for the
                // opening tags.
                loopVars.popTail();
                loopStatusVars.popTail();
                break;

            case BaseTag.FOREACH:
            case BaseTag.REPEAT:
            case BaseTag.ROWEXPAND:
            case BaseTag.COLUMNEXPAND:
                loopVars.add(xmlTag.getAttribute("var"));
                loopStatusVars.add(xmlTag.getAttribute("varStatus"));
                break;

            case BaseTag.QUERY:
                QueryTag qt = (QueryTag) xmlTag;
                s = qt.getNode();
                if (s.length() > 0)
                    queryTags.put(qt.getAttribute("var"), qt);
                else
                    queryTags.remove(qt.getAttribute("var"));
                break;

            case BaseTag.OUT:
            case BaseTag.TEXT:
            case BaseTag.NUMBER:
            case BaseTag.DATE:
            case BaseTag.IMAGE_DIRECT:
            case BaseTag.DOCUMENT_DIRECT:
                // Output-style tags define a variable only when they carry a var attribute.
                if (xmlTag.containsAttribute("var"))
                    setTags.put(xmlTag.getAttribute("var"), xmlTag);
                break;

            case BaseTag.SET:
                SetTag st = (SetTag) xmlTag;
                s = st.getNode();
                if (s.length() > 0)
                    setTags.put(st.getAttribute("var"), st);
                else
                    setTags.remove(st.getAttribute("var"));
                break;

            case BaseTag.SWITCH:
                collectionVars.add(xmlTag.getAttribute("var"));
                break;

            case BaseTag.END_SWITCH:
                collectionVars.popTail();
                break;
        }

        // Example: node "${order.total} and ${@items[0]}" gives "order" (ended by the period at
        // 7), then the search resumes at 8 and gives "@items" (ended by "[" at 27), stripped to
        // "items".
        String select = xmlTag.getNode();
        int ind = 0;
        // The loop stops when no further "${" exists or a "${" has no closing brace.
        while (select.length() > 0) {
            ind = select.indexOf("${", ind);
            if (ind == -1)
                break;
            int endBracket = select.indexOf('}', ind);
            if (endBracket == -1)
                break;
            int endPeriod = select.indexOf('.', ind);
            // The name ends at whichever of '}', '.' or '[' comes first after "${".
            int end = (endPeriod == -1 ? endBracket : Math.min(endBracket, endPeriod));
            int endArray = select.indexOf('[', ind);
            end = (endArray == -1 ? end : Math.min(end, endArray));

            String var = select.substring(ind + 2, end);
            if (var.startsWith("@")) {
                // If it has the @ prefix strip it off.
                var = var.substring(1);
            }
            // The next search starts just past the terminator, so one placeholder is not scanned
            // twice.
            ind = end + 1;

            // Names already recorded, or defined by a query, set or output tag or an open loop or
            // switch scope, are skipped.
            if (var.length() == 0)
                continue;
            if (referencedVars.get(var) != null)
                continue;
            if (queryTags.get(var) != null)
                continue;
            if (setTags.get(var) != null)
                continue;
            if (loopVars.contains(var))
                continue;
            if (loopStatusVars.contains(var))
                continue;
            DebugException2.breakIf(collectionVars.contains(var));
            if (collectionVars.contains(var))
                continue;

            // In pptx, a tag with a non-empty anchor files the variable under its anchor instead
            // of recording it directly.
            if (pptx && null != xmlTag.getAttribute("anchor") && !xmlTag.getAttribute("anchor").isEmpty())
                anchorVars.put(xmlTag.getAttribute("anchor"), var);
            else
                referencedVars.put(var, var);
        }
        // Runs after every tag, so anchors resolved by later definitions are dropped before
        // finish.
        removeResolvedAnchors();
        return iter;
    }

    private void removeResolvedAnchors() {
        // Keys are gathered first and removed afterwards, because removing from anchorVars while
        // iterating its key set would throw ConcurrentModificationException.
        List<String>keysToRemove = new ArrayList<>();
        anchorVars.keySet().forEach(key->{
            if(isKnownVar(key) && isKnownVar(anchorVars.get(key)))
                keysToRemove.add(key);
        });
        keysToRemove.forEach(key-> anchorVars.remove(key));
    }

    /**
     * Checks the same maps and scope stacks as the skip chain in visit.
     */
    private boolean isKnownVar(String var) {
        return referencedVars.get(var) != null
                || queryTags.get(var) != null
                || setTags.get(var) != null
                || loopVars.contains(var)
                || loopStatusVars.contains(var)
                || collectionVars.contains(var);
    }

    @Override
    public void finish() {
        // Anchors still present at the end contribute their variables to referencedVars.
        anchorVars.values().forEach(var -> referencedVars.put(var,var)); // add the anchor variables to the referenced variables.
    }

    /**
     * Get all tags for a document.
     *
     * @param src the template document.
     * @return Document info
     * @throws TagException            if there is an error in a tag.
     * @throws IOException             if an error reading the document file.
     * @throws DataSourceException     if there is an error reading the data source.
     * @throws TemplateParseException  if there is a syntax error in some tag.
     * @throws OutputLimitationException if feature included that is not licensed.
     * @throws TinyException           if a major xml parse error.
     * @throws InvalidImportException  if there was an error with the IImport function.
     */
    public static TemplateInfo buildTemplateInfo(Document src) throws TagException, IOException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
        // The pptx flag comes from the document header and enables anchor handling in visit.
        TemplateScanner scanner = new TemplateScanner(src.getHeader().isPowerPointFormat());
        try {
            DocIterator iter = new DocIterator(src);
            while (iter.hasNext()) {
                // accept calls visit on the scanner, and the iterator it returns continues the
                // walk.
                iter = iter.advance().accept(scanner, iter, 0);
            }
        } catch (TableForEachExpansionHandlerException expansionError) {
            // Rethrown as a DataSourceException that keeps the original message and cause.
            throw new DataSourceException("TableForEachExpansionHandlerException: " + expansionError.getMessage(), expansionError, 0);
        }
        // finish must run before TemplateInfo is built so that unresolved anchor variables appear
        // in referencedVars.
        scanner.finish();

        return new TemplateInfo(src.getHeader().getFormat(), scanner.datasources, scanner.referencedVars, scanner.udtNames, src.getHeader().getAutoTagData(), scanner.tagGroups);
    }
}
