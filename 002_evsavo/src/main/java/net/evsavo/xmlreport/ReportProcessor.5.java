package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.LocaleSymbols;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleHelper;
import net.evsavo.util.StringUtils;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.TagStack;
import net.evsavo.xmlreport.context.TagState;

/**
 * Processes the tags of a report template and fills in the report body.
 */
public class ReportProcessor
    implements ProcessorContext
{
    /** The logger object for this class. */
    private static final Log log = Log.getLogger(ReportProcessor.class);

    private boolean deleteRowPending;
    private boolean endForEachPending;

    private boolean keepValue = false;
    private boolean flagX = false;
    
    private ErrorHandler errorHandler = new ErrorHandler();
    
    public DataSourceStack dataSources;

    private ProcessReport processReport;
    private Locale locale;

    private BaseTag pendingTag;
    private int ifEndIndex;
    private int endOffset;


    private DocBody body;

    UdtUpdate[] udtUpdates;

    public List<List<ImportInfo>> importInfos2 = new ArrayList<>();

    private ElementMark pendingMark = null;

    private LinkedList<XmlWriter> elementStack;

    public TagStack tagStack = new TagStack();

    private boolean ignoreFlag = false;

    private static class ParaCharPair
    {
        ElementPara para = null;
        ElementChar character = null;
    }

    public enum LinkStatus
    {
        /**
         * not in a link
         */
        LINK_NONE,
        /**
         * in a link with text
         */
        LINK_GOOD,
        /**
         * in a link with no text
         */
        LINK_EMPTY
    }

    public enum RemoveState
    {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES
    }

    private DocIterator processSet(DocIterator li, SetTag tag)
        throws DataSourceException, TinyException
    {
        try
        {
            MacroState wms = acquireMacroState();
            DataSourceNode top = dataSources.findNode(tag.getDatasource());
            top.addSet(tag, dataSources.nodesArray(), LocaleHelper.chooseParseLocale(processReport, locale), wms);
            releaseMacroState(wms);

            /* Check param constraints */
            Object rawValue = this.processReport.getParameters().get(tag.getAttribute("var"));
            // The raw parameter value is taken from the report parameters by the tag's var
            // attribute, not from the set result.
            errorHandler.check(tag, rawValue, dataSources.findNode(tag.getDatasource()), dataSources.nodesArray());
            
            addNamedElement(tag, (String) null);
            body.advanceBody(li);
        }
        catch (DataSourceException dse)
        {
            // Errors the handler ignores are swallowed. The iterator is returned without advancing
            // past the tag.
            if (!errorHandler.ignore(tag, dse))
            {
                log.warn("processSet", dse);
                throw dse;
            }
        }
        return li;
    }
    
    /**
     * Evaluates an If tag. If it is true the tag is pushed onto the tag stack, otherwise its body is processed as
     * false and the start paragraph is restored.
     *
     * @param li
     * @param tag the If being processed
     * @return the iterator
     */
    private DocIterator processIf(DocIterator li, IfTag tag)
        throws IOException, DataSourceException, InvalidImportException, OutputLimitationException, TagException, TemplateParseException, TinyException, TableForEachExpansionHandlerException
    {
        String ds = tag.getDatasource();
        DataSourceNode top = dataSources.findNode(ds);
        DataSourceNode[] nodes = dataSources.nodesArray();
        boolean exists;
        try {
            MacroState wms = acquireMacroState();
            exists = top.isIf(tag, nodes, wms);
            releaseMacroState(wms);
        }
        catch (DataSourceException dse)
        {
            if (!errorHandler.ignore(tag, dse))
            {
                log.warn("processIf", dse);
                throw dse;
            }
            // An ignored evaluation error is handled like a false condition, but the body is
            // expanded without the removed flag.
            expandTagBody(tag, li, false);
            return li;
        }
        // A false If directly after a ForEach marks the ForEach end as pending, so the loop can
        // close while the false body is dropped.
        if ((exists == false) && precededByForEach(tag))
            endForEachPending = true;
        /* Check param constraints */
        errorHandler.check(tag, exists ? Boolean.TRUE : null, top, nodes);
        
        // Captured before advanceBody so the paragraph and first char the tag sits in can be
        // rebuilt after a false body is thrown away.
        ParaCharPair start = captureAnchor();

        boolean removed =  body.advanceBody(li);
        XmlWriter elemDataXml;
        elemDataXml = addNamedElement(tag, (String) null);
        if (elemDataXml != null) 
        {
            elemDataXml.addAttribute("value", exists ? "true" : "false");
            elementStack.add(elemDataXml);
        }
        if (exists)
        {
            tagStack.pushTag(tag, false);
            if ((body.getCurrentBody() instanceof ElementPara) && (li.peek() instanceof ElementPara))
                body.mergeAdjacentTables();
            pendingTag = null;
            ifEndIndex = -1;
            endOffset = -1;
            return li;
        }

        int stackSize = tagStack.currentState().getStackSize();
        if (removed)
            expandTagBody(tag, li, true);
        else
            expandTagBody(tag, li, false);
        // The first entry of elementStack is never removed. An entry is dropped only when
        // expanding the false body left the tag stack depth as it was.
        if ((elementStack != null) && (elementStack.size() > 1) && (stackSize == tagStack.currentState().getStackSize()))
            // the tag stack did not change, so drop the entry added for this tag
            elementStack.removeLast();
        
        // put back elements before cleanup
        insertStartElements(li, start);
        if ((li.peek() instanceof ElementParaEnd) && (body.getCurrentBody() instanceof ElementPara) && (body.findTopElement() instanceof ElementChar)
            && (body.getCurrentListBody().size() == 1))
        {
            boolean doRemove = true;
            if (((ElementPara) body.getCurrentBody()).getParent() instanceof PageHeader)
            {
                // check if we are the only element in body
                PageHeader headerParent = (PageHeader) ((ElementPara) body.getCurrentBody()).getParent();
                // A paragraph that is the only element of a page header is kept.
                doRemove = headerParent.getBody().size() != 1;
            }
            // Outside a table the empty paragraph is always removed. Inside one, it is removed
            // only if something other than paragraph ends follows before the cell end. Reaching a
            // cell end or the end of input keeps it, so the cell is not left without a paragraph.
            find_if_doRemove:
            if (body.hasAnyTable())
            {
                // in a table, remove only if something other than para ends follows before the cell end
                doRemove = false;
                // A snapshot is scanned so the look-ahead does not move li.
                DocIterator di = li.snapshot();
                Element next;
                do
                {
                    if (!di.hasNext())
                        break find_if_doRemove;
                    next = di.advance();
                    if (next instanceof ElementCellEnd)
                        break find_if_doRemove;
                } while (next instanceof ElementParaEnd);
                doRemove = true;
            }
            if (doRemove)
            {
                body.mergeAdjacentTables();
                body.getLastElement();
                // The paragraph is closed here, so the pseudo end that follows in the template
                // must not close another one.
                body.setSkipNextPseudoEnd(true);
            }
        }
        if ((body.getCurrentBody() instanceof ElementPara) && (li.peek() instanceof ElementPara) && (body.getDepth() > li.depth()))
            body.mergeAdjacentTables();
        DebugException2.breakIf((body.getDepth() == 1) && (li.peek() instanceof ElementText));
        return li;
    }

    /**
     * Finds the last paragraph in the parent list of the current body and its first char. The scan
     * stops at a table. Either field may stay null, which breakIf reports.
     */
    private ParaCharPair captureAnchor()
    {
        ParaCharPair start = new ParaCharPair();
        // Below depth 2 there is no parent list to search, so the top element is reopened first.
        if (body.getDepth() < 2)
        {
            body.appendElement(body.findTopElement());
            body.setSkipNextPseudoEnd(false);
        }
        if (body.getDepth() >= 2)
        {
            ListBody bodyParent = body.getListBodyAt(body.getDepth() - 2);
            ListIterator<Element> it = bodyParent.listIterator(bodyParent.size());
            Element elem;
            while (it.hasPrevious())
            {
                elem = it.previous();
                if (elem instanceof ElementPara)
                {
                    start.para = (ElementPara) elem;
                    for (Element elem2 : start.para.getListBody())
                    {
                        if (elem2 instanceof ElementChar)
                        {
                            start.character = (ElementChar) elem2;
                            break;
                        }
                    }
                    break;
                }
                if (elem instanceof ElementTable)
                {
                    DebugException2.breakIfDebug();
                    break;
                }
            }
        }
        else
        {
            DebugException2.breakIfDebug();
        }
        DebugException2.breakIf((start.para == null) || (start.character == null));
        return start;
    }

    /**
     * Rebuilds the start paragraph after a tag body has been expanded, so output continues in a
     * paragraph with the same properties.
     */
    private void insertStartElements(DocIterator li, ParaCharPair start)
    {
        if ((start.para != null) && (body.getCurrentBody() == null))
        {
            ListBody listBody = body.getCurrentListBody();
            int insertTopAt = listBody.size();
            ListIterator it = listBody.listIterator(listBody.size());
            // Scans backwards over marks. If the last other element is a paragraph, content
            // control or table, nothing is inserted. With an empty list, insertion is at index 0.
            // If the list holds only marks, the copy goes at the end.
            while (it.hasPrevious())
            {
                Element elem = (Element)it.previous();
                if (elem instanceof ElementMark)
                    continue;
                if (elem instanceof ElementPara)
                    insertTopAt = -1;
                else if (elem instanceof ElementContentControlBase)
                    insertTopAt = -1;
                else if (elem instanceof ElementTable)
                    insertTopAt = -1;
                else
                    insertTopAt = it.nextIndex();
                break;
            }
            if (insertTopAt >= 0)
            {
                Element elemNext = li.peek();
                // A copy is inserted only if more non-paragraph content follows. Otherwise the
                // next template paragraph supplies one.
                if ((elemNext != null) && !(elemNext instanceof ElementPara))
                {
                    // copy of the start para holding a copy of its first char
                    listBody.insertAt(insertTopAt, start.para.copy(3, 0));
                    ((ElementPara) listBody.get(insertTopAt)).getListBody().append(start.character.copy(3, 0));
                }
            }
        }
        if (body.getCurrentBody() == null)
        {
            if (body.findTopElement() instanceof IElementBody)
            {
                body.appendElement(body.findTopElement());
                body.setSkipNextPseudoEnd(false);
            }
            else
            {
                // restore start para and start char
                body.addElement(start.para.copy(3, 0));
                // If no start char was found, a new char takes the char props of the start
                // paragraph's style.
                Element newChar = start.character != null ? start.character.copy(3, 0) : new ElementChar(getHeader().getCharProps(start.para.getParaProps().getStyleId()));
                body.addElement(newChar);
            }
        }
    }

    /*
     * Processes the body of a tag, then restores the paragraph it started in. An empty paragraph left behind in an
     * empty cell is removed again.
     */
    private DocIterator processTagBody(DocIterator li, BaseTag elem)
        throws IOException, DataSourceException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException
    {
        // Same anchor, expand and restore sequence as the false branch of processIf, but the body
        // is always expanded.
        ParaCharPair start = captureAnchor();
        boolean removed = body.advanceBody(li);
        expandTagBody(elem, li, removed);
        if ((elementStack != null) && (elementStack.size() > 1))
            elementStack.removeLast();
        insertStartElements(li, start);
        if ((body.getDepth() > 1) && (body.getElementAt(body.getDepth() - 2) instanceof ElementPara))
        {
            ElementPara lastPara = (ElementPara) body.getElementAt(body.getDepth() - 2);
            if (lastPara.isEmptyOrChar() && (li.peek() instanceof ElementParaEnd))
            {
                StringBuilder cellText = tagStack.currentState().getCellText();
                // An empty or char-only paragraph followed by a paragraph end is closed only while
                // no cell text has been collected.
                if ((cellText == null) || (cellText.length() == 0))
                {
                    body.appendElement(lastPara.getElement());
                    body.getLastElementAt(body.getDepth() - 1);
                    body.setSkipNextPseudoEnd(true);
                }
            }
        }

        return li;
    }

    /**
     * Returns null when the end tag's level is at or below level, which tells the caller to stop.
     * Otherwise it returns li.
     */
    private DocIterator processEndTag(DocIterator li, BaseTag elem, int level)
        throws IOException, DataSourceException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException
    {
        if (tagStack.topTag().getTag().getXmlType() == 10 || tagStack.topTag().getTag().getXmlType() == 24)
        {
            // A link end is emitted only for LINK_GOOD. An empty link opened nothing, so it gets
            // no end element.
            if (tagStack.currentState().getLinkStatus() == LinkStatus.LINK_GOOD)
                processElement(li, new ElementLinkEnd(), true);
            tagStack.removeTag();
            tagStack.currentState().setLinkStatus(LinkStatus.LINK_NONE);
            return li;
        }
        if (!ForEachTag.isForEachTag(tagStack.topTag().getTag().getXmlType()) && (tagStack.topTag().getTag().getXmlType() != 21))
        {
            boolean doRemove = true;
            // Same table look-ahead as in processIf: in a table the body is advanced only if
            // non-paragraph-end content comes before the cell end.
            find_doRemove:
            if (body.hasAnyTable())
            {
                // in a table, remove only if something other than para ends follows before the cell end
                doRemove = false;
                DocIterator di = li.snapshot();
                Element next;
                do
                {
                    if (!di.hasNext())
                        break find_doRemove;
                    next = di.advance();
                    if (next instanceof ElementCellEnd)
                        break find_doRemove;
                } while (next instanceof ElementParaEnd);
                doRemove = true;
            }
            if (doRemove)
                body.advanceBody(li);
        }
        int xmlType = tagStack.topTag().getTag().getXmlType();
        if ((xmlType == 8) || (xmlType == 1) || (xmlType == 21))
        {
            tagStack.removeTag();
            TagState newTs = tagStack.topTag();
            // The value of keepValue comes from the tag now on top, read after the end tag's own
            // tag is removed.
            if ((newTs != null) && (elem.getXmlType() == 3) && (xmlType == 8))
                keepValue = newTs.isNoData();
            if ((elementStack != null) && (elementStack.size() > 1))
                elementStack.removeLast();
        }

        // Evaluated on every EndForEach, so a previous pending row delete is overwritten.
        if (elem instanceof EndForEachTag)
            deleteRowPending = isDeleteRowScope(elem);

        if (elem.getLevel() <= level)
            return null;

        // Closing an open paragraph here keeps following inline content from landing outside a
        // paragraph.
        if ((body.getCurrentBody() == null) && !(li.peek() instanceof IElementBody)
            && !(li.peek() instanceof ElementTable) && (body.findTopElement() instanceof ElementPara))
        {
            /* ends with an open para, so add it first */
            body.appendElement(body.findTopElement());
            body.setSkipNextPseudoEnd(false);
        }
        if ((elem instanceof EndForEachTag) && (level == 0) && (getRowDepth() < elem.getLevel()))
            ignoreFlag = true;
        return li;
    }

    /**
     * Process the link tag.
     *
     * @param li
     * @param tag  the Link being processed
     * @throws TableForEachExpansionHandlerException 
     * @throws TagException 
     */
    private DocIterator processLink(DocIterator li, LinkTag tag)
        throws TableForEachExpansionHandlerException, IOException, DataSourceException, TagException, TinyException, OutputLimitationException, TemplateParseException, InvalidImportException
    {
        String val;
        try {
          val = dataSources.findNode(tag.getDatasource()).getLink(tag, dataSources.nodesArray());
        }
        catch (DataSourceException dse)
        {
            if (!errorHandler.ignore(tag, dse))
            {
                log.warn("processLink", dse);
                throw dse;
            }
            return li;
        }
        XmlWriter elemDataXml = addNamedElement(tag, (String) null);
        if (elemDataXml != null)
            elemDataXml.addAttribute("value", val);
        // Links cannot nest. The check comes after addNamedElement, so the named element is
        // already written when it throws.
        if (tagStack.currentState().getLinkStatus() != LinkStatus.LINK_NONE)
            throw new TagException(9, null, tag);

        if (val == null)
            val = "";
        String typ = tag.getAttribute("type");
        boolean isBookmark = (typ != null) && typ.equals("bookmark");
        if (isBookmark)
            val = toBookmarkName(val);

        if (val.length() != 0)
        {
            ElementLink link = new ElementLink(val, isBookmark ? 1 : 0);
            li = processElement(li, link, true);
            tagStack.currentState().setLinkStatus(LinkStatus.LINK_GOOD);
        } else
            tagStack.currentState().setLinkStatus(LinkStatus.LINK_EMPTY);
        tagStack.pushTag(tag, false);
        return li;
    }
    

    private DocIterator processDrillDown(DocIterator li, DrillDownTag tag)
        throws TagException, IOException, DataSourceException, OutputLimitationException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException
    {
        String val;
        try {
          val = dataSources.findNode(tag.getDatasource()).getLink(tag, dataSources.nodesArray());
      }
        catch (DataSourceException dse)
        {
            if (!errorHandler.ignore(tag, dse))
            {
                log.warn("processLink", dse);
                throw dse;
            }
            return li;
        }

        if (val == null)
        {
            // Outside debug mode a missing node is an error. In debug mode the tag text is written
            // into the report and the raw node name is used as the target.
            if (!processReport.isDebugMode())
                throw new DataSourceException("Nonexistent node: " + tag.safeToText(), 1);
            processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            val = tag.getNode();
        }
        ProcessReport.DrillDownTemplate ddInfo = processReport.getDrillDownInfo();
        if (ddInfo == null)
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);
        
        // A value without ':' is treated as a name and resolved against the drill-down template
        // directory.
        if (val.indexOf(':') == -1)
            val = SystemWrapper.resourceName(ddInfo.getTemplateDir(), val, 24);
        else
            DebugException2.breakIf(val.contains("http"));
        
        // Builds wddp:/<encoded target>?<pipe>=<encoded guid>, followed by &props=name:value;
        // pairs when variables are given.
        StringBuffer buf = new StringBuffer("wddp:/");

        if ((val.length() > 0) && ((val.charAt(0) == '/') || (val.charAt(0) == '\\')))
            val = "file://" + val;
        buf.append(LocaleSymbols.encode(val)).append('?');
        buf.append(ddInfo.getPipeName()).append('=').append(LocaleSymbols.encode(ddInfo.getGuid()));
        
        String variables = tag.getAttribute("variables");
        if ((variables != null) && (variables.length() > 0))
        {
            buf.append("&props=");
            StringUtils.DelimTokenizer tok = new StringUtils.DelimTokenizer(variables, ";");
            while (tok.hasMoreTokens())
            {
                String pair = tok.nextToken();
                int pos = pair.indexOf(':');
                // A pair with no ':' is skipped.
                if (pos == -1)
                {
                    DebugException2.breakIfDebug();
                    continue;
                }
                buf.append(LocaleSymbols.encode(pair.substring(0, pos))).append(':');
                
                try {
                    String propVal = evaluateSelect(pair.substring(pos + 1), tag.getDatasource(), false);
                    // The characters '=', ':' and ';' are escaped in the value before encoding, so
                    // a value cannot break the pair or key=value separators.
                    propVal = StringUtils.escapeString(propVal, "=:;");
                    buf.append(LocaleSymbols.encode(propVal));
                }
                catch (Exception ex)
                {
                    // if not as select, assume direct text
                    buf.append(pair.substring(pos + 1));
                }
                buf.append(';');
            }
        }

        ElementLink link = new ElementLink(buf.toString(), 2);
        li = processElement(li, link, true);
        tagStack.currentState().setLinkStatus(LinkStatus.LINK_GOOD);
        tagStack.pushTag(tag, false);
        return li;
    }

    private DocIterator processBookmark(DocIterator li, BookmarkTag tag)
        throws IOException, DataSourceException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException
    {
        String val;
        try {
            val = dataSources.findNode(tag.getDatasource()).getLink(tag, dataSources.nodesArray());
        } 
        catch (DataSourceException dse)
        {
            if (!errorHandler.ignore(tag, dse))
            {
                log.warn("processBookmark", dse);
                throw dse;
            }
            return li;
        }

        /* Check param constraints */
        errorHandler.check(tag, val, dataSources.findNode(tag.getDatasource()), dataSources.nodesArray());
        
        if (val == null)
        {
            if (processReport.isDebugMode())
                return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            return li;
        }
        // The mark keeps the unmodified text as its display tag. Only the mark name is sanitized.
        String displayName = val;
        val = toBookmarkName(val);
        if (val.length() > 0)
        {
            // The mark is stored in pendingMark as well as being processed.
            pendingMark = new ElementMark(val);
            pendingMark.setTag(displayName);
            pendingMark.setTocLevel(1);
            return processElement(li, pendingMark, true);
        }
        return li;
    }

    // turn the passed in value into a valid bookmark/link name (and tell user if it does change this name)
    private String toBookmarkName(String val)
    {
        val = val.trim();
        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < val.length(); ind++)
        {
            char ch = val.charAt(ind);
            if (Character.isLetterOrDigit(ch))
                buf.append(ch);
            else if (ch == ' ')
                buf.append('_');
        }
        // a name that is only a number gets a leading letter
        try 
        {
            // A purely numeric name such as "123" becomes "N123". A number that is too large for
            // an int, such as "99999999999", fails parseInt, loses all its digits and ends up as
            // "". Callers treat an empty result as "no bookmark".
            Integer.parseInt(buf.toString());
            buf.insert(0, "N");
        } 
        catch (Exception e) 
        {
            // not a number
        }
        // the first character must not be a digit
        while ((buf.length() > 0) && Character.isDigit(buf.charAt(0)))
            buf.deleteCharAt(0);
        // limit to 40 characters
        String rtn = buf.length() > 40 ? buf.substring(0, 40) : buf.toString();
        // The comparison is with the trimmed value, so surrounding spaces alone do not trigger the
        // log message.
        if (!rtn.equals(val))
            log.info("The bookmark '" + val + "' was renamed '" + rtn + "' due to Word naming requirements");
        return rtn;
    }
}
