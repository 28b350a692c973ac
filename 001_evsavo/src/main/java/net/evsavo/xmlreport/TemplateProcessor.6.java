package net.evsavo.xmlreport;
import java.io.IOException;
import java.nio.file.Paths;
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
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.UrlUtils;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.ImportPair;
import net.evsavo.util.LocaleResolver;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datawriter.DataWriterElement;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.xsnv.ElementStateStack;
import net.evsavo.xmlreport.xsnv.TagState;

/**
 * process the template, writing to the given output
 */
public class TemplateProcessor implements ProcessContext {
    private static final ClassLogger LOG = ClassLogger.getLogger(TemplateProcessor.class);
    /**
     * true if the current row should be deleted but we are waiting for the ForEach end tag before deleting the row.
     */
    private boolean deleteRowPending;
    /**
     * if a tr had a foreach at the start.
     */
    private boolean repeatRow = false;
    private int lastTagLevel = -1;
    /**
     * this is used to ignore data source exceptions - both when processing and evaluating tags.
     */
    private ErrorHandler errorHandler = new ErrorHandler();
    private boolean defaultUseParentFormat;
    public DataContext dataContext;
    private ProcessReport report;
    private Locale locale;
    private DocBody body;
    UdtUpdate[] udtUpdates;

    public List<List<ImportInfo>> importInfos2 = new ArrayList<>();

    /**
     * this is the last mark issued, or null if it has been processed.
     */
    private ElementMark pendingMark = null;

    /**
     * this is the ordered list of elements/records for each level
     */
    private LinkedList<DataWriterElement> elementStack;

    /**
     * this is the ordered list of (prior) data element data states.
     */
    public ElementStateStack runStack = new ElementStateStack();
    private boolean endedForEach = false;

    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar character = null;
    }

    public static enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;

        public static LinkState[] copyValues() {
            return values().clone();
        }

        public static LinkState fromName(String name) {
            return valueOf(LinkState.class, name);
        }
    }

    public static enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES;

        public static RemoveMode[] copyValues() {
            return values().clone();
        }

        public static RemoveMode fromName(String name) {
            return valueOf(RemoveMode.class, name);
        }
    }

    /**
     * Restores a paragraph and char run for text that follows a removed tag when the body has no
     * open paragraph. Trailing marks are skipped when looking back; a paragraph, content control
     * or table at the end means no leading paragraph is inserted at the top.
     */
    private void insertLeadingElements(DocIterator li, ParaCharPair start) {
        if ((start.para != null) && (body.getCurrentPara() == null)) {
            ListBody listBody = body.getListBody();
            int insertTopAt = listBody.size();
            for (ListIterator it = listBody.listIterator(listBody.size()); it.hasPrevious(); ) {
                Element elem = (Element)it.previous();
                if (elem instanceof ElementMark) {
                    continue;
                }
                if (elem instanceof ElementPara) {
                    insertTopAt = -1;
                } else if (elem instanceof ElementContentControlBase) {
                    insertTopAt = -1;
                } else if (elem instanceof ElementTable) {
                    insertTopAt = -1;
                } else {
                    // nextIndex() after previous() is the index of the element just read, so the
                    // paragraph is inserted before that trailing element.
                    insertTopAt = it.nextIndex();
                }
                break;
            }
            if (insertTopAt >= 0) {
                Element elemNext = li.peek();
                // Inserts only if more non-paragraph content follows, since that content needs a
                // paragraph to live in.
                if ((elemNext != null) && !(elemNext instanceof ElementPara)) {
                    // Assumes start.character is non-null on this path; the fallback below builds
                    // a char from the paragraph properties only when appending.
                    listBody.insertElement(insertTopAt, start.para.copy(3, 0));
                    ((ElementPara)listBody.get(insertTopAt)).getBody().addElement(start.character.copy(3, 0));
                }
            }
        }
        if (body.getCurrentPara() == null) {
            if ((body.getLastElement() instanceof IElementBody)) {
                body.setCurrent(body.getLastElement());
                body.setPending(false);
            } else {
                body.add(start.para.copy(3, 0));
                Element newChar = (start.character != null) ? start.character.copy(3, 0) : new ElementChar(getDocHeader().resolveCharAttributes(start.para.getProperties().getCharProperties()));
                body.add(newChar);
            }
        }
    }

    /**
     * Removes a closing tag from the output, drops the record level it opened, then repairs
     * paragraph structure. The start point is captured before removal because removeTag changes
     * the body.
     */
    private DocIterator closeTag(DocIterator li, BaseTag elem)
        throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException,
               TableForEachExpansionHandlerException {
        ParaCharPair start = findStartPoint();
        boolean removed = body.removeTag(li);
        skipRemovedBlock(elem, li, removed);

        if ((elementStack != null) && (elementStack.size() > 1)) {
            // the records have been tossed, we need to advance to the next record
            elementStack.removeLast();
        }

        insertLeadingElements(li, start);

        // If removal left an empty paragraph just before the current one and the template
        // paragraph ends next, the current element is dropped and output falls back to the
        // paragraph's parent, unless text is still pending for the current cell.
        if ((body.size() > 1) && (body.get(body.size() - 2) instanceof ElementPara)) {
            ElementPara lastPara = (ElementPara)body.get(body.size() - 2);
            if ((lastPara.isEmpty()) && (li.peek() instanceof ElementParaEnd)) {
                StringBuilder cellText = runStack.top().getCellText();
                if ((cellText == null) || (cellText.length() == 0)) {
                    body.setCurrent(lastPara.getParent());
                    if (!body.isLocked())
                        body.removeElement(body.size() - 1);

                    body.setPending(true);
                }
            }
        }

        return li;
    }

    /**
     * Handles an end tag against the run stack. Returns null when the tag's level is at or below
     * the caller's level, which tells the caller to stop processing at this level.
     */
    private DocIterator processTagAtLevel(DocIterator li, BaseTag elem, int level)
        throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException,
               TableForEachExpansionHandlerException {
        // Types 10 and 24 close a link. The link end is written only if a link was actually
        // opened; an empty link was pushed without writing an ElementLink.
        if ((runStack.topTag().getTag().getXmlType() == 10) || (runStack.topTag().getTag().getXmlType() == 24)) {
            if (runStack.top().getLinkState() == LinkState.LINK_GOOD)
                processElement(li, new ElementLinkEnd(), true);

            runStack.pop();
            runStack.top().setLinkState(LinkState.LINK_NONE);
            return li;
        }

        if ((!ForEachTag.isForEachTag(runStack.topTag().getTag().getXmlType())) && (runStack.topTag().getTag().getXmlType() != 21)) {
            boolean doRemove = true;
            // Inside a table row the tag is kept if only paragraph ends remain before the cell
            // end. Removing it would leave the cell with no paragraph.
            if (this.body.isInTableRow()) // see if in empty row
            {
                doRemove = false;
                for (DocIterator di = li.duplicate(); di.hasNext(); ) {
                    Element next = di.nextElement();
                    if ((next instanceof ElementCellEnd)) {
                        break;
                    }
                    if (!(next instanceof ElementParaEnd)) {
                        doRemove = true;
                        break;
                    }
                }
            }
            if (doRemove)
                this.body.removeTag(li);
        }

        int xmlType = runStack.topTag().getTag().getXmlType();
        if (((xmlType == 8) || (xmlType == 1) || (xmlType == 21)) && (elem.getLevel() <= runStack.topTag().getTag().getLevel())) {
            // Pops one state per nesting level between the open tag and this end tag. For example,
            // a top tag at level 3 closed by an end tag at level 2 pops 2 states.
            int levelDiff = (runStack.topTag().getTag().getLevel() - elem.getLevel()) + 1;
            for (int i = 0; i < levelDiff; i++)
                runStack.pop();

            TagState newTs = runStack.topTag();
            if ((newTs != null) && (elem.getXmlType() == 3) && (xmlType == 8))
                repeatRow = newTs.isRepeatRow();

            if ((elementStack != null) && (elementStack.size() > 1)) {
                // the records have been tossed, we need to advance to the next record
                elementStack.removeLast();
            }
        }

        if ((elem instanceof EndForEachTag))
            deleteRowPending = isRowDeletionScope(elem);

        if (elem.getLevel() <= level)
            return null;

        if ((body.getCurrentPara() == null) && (!(li.peek() instanceof IElementBody)) && (!(li.peek() instanceof ElementTable)) &&
            ((body.getLastElement() instanceof ElementPara))) {
            body.setCurrent(body.getLastElement());
            body.setPending(false);
        }

        // Marks that a ForEach opened inside this call's start level has ended at the outermost
        // level.
        if ((elem instanceof EndForEachTag) && (level == 0) && (getStartLevel() < elem.getLevel())) {
            endedForEach = true;
        }

        return li;
    }

    /**
     * Opens a link from the data value. Only one link may be open per run state, so a nested link
     * throws a TagException. An empty value still pushes the tag so its end tag pops it, but
     * records LINK_EMPTY so no link end is written.
     */
    private DocIterator processLink(DocIterator li, LinkTag tag)
        throws TableForEachExpansionHandlerException, TagException, DataSourceException, TinyException, OutputLimitationException,
               IOException, TemplateParseException, InvalidImportException {
        String val;
        try {
            val = dataContext.getDataSource(tag.getDatasource()).getLink(tag, dataContext.getVariables());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                LOG.debug("processLink", dse);
                throw dse;
            }
            return li;
        }

        DataWriterElement elemDataXml = createDataElement((BaseTag)tag, (String)null);
        if (elemDataXml != null) {
            elemDataXml.setAttribute("value", val);
        }

        if (runStack.top().getLinkState() != LinkState.LINK_NONE)
            throw new TagException(9, null, tag);

        if (val == null)
            val = "";

        String typ = tag.getAttribute("type");
        boolean isBookmark = (typ != null) && (typ.equals("bookmark"));
        if (isBookmark)
            val = toBookmarkName(val);

        if (val.length() == 0) {
            runStack.top().setLinkState(LinkState.LINK_EMPTY);
            runStack.push(tag, false);
            return li;
        }

        ElementLink link = new ElementLink(val, isBookmark ? 1 : 0);
        li = processElement(li, link, true);
        runStack.top().setLinkState(LinkState.LINK_GOOD);
        runStack.push(tag, false);
        return li;
    }

    /**
     * Builds a "wddp:/" link to the drill-down template, with the target and every property value
     * URL-encoded. A missing node is fatal unless in debug mode, in which case the message is
     * written and the raw node is used as the target.
     */
    private DocIterator processDrillDown(DocIterator li, DrillDownTag tag)
        throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException,
               TableForEachExpansionHandlerException {
        String val;
        try {
            val = dataContext.getDataSource(tag.getDatasource()).getLink(tag, dataContext.getVariables());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                LOG.debug("processLink", dse);
                throw dse;
            }
            return li;
        }

        if (val == null) {
            if (!report.isDebugMode()) {
                throw new DataSourceException("Nonexistent node: " + tag.safeToText(), 1);
            }
            processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            // even if node not found, still create link...
            val = tag.getNode();
        }

        ProcessReport.DrillDownTemplate ddInfo = this.report.getDrillDownInfo();
        if (ddInfo == null) {
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);
        }

        // A value without ':' is a template name resolved against the drill-down template
        // directory; otherwise it is expected to be a URL.
        if (val.indexOf(':') == -1) {
            val = SystemWrapper.resourceName(ddInfo.getTemplateDir(), val, 24);
        } else {
            DebugSupport.assertTrue(val.contains("http"));
        }

        StringBuffer buf = new StringBuffer("wddp:/");
        // Absolute paths starting with '/' or '\' are turned into file URLs before encoding.
        if ((val.length() > 0) && ((val.charAt(0) == '/') || (val.charAt(0) == '\\')))
            val = "file://" + val;
        buf.append(UrlUtils.encode(val)).append('?');
        buf.append(ddInfo.getPipeName()).append('=').append(UrlUtils.encode(ddInfo.getGuid()));

        String variables = tag.getAttribute("variables");
        if ((variables != null) && (variables.length() > 0)) {
            buf.append("&props=");
            // Each "name:expr" pair in variables is separated by ';'. The expression is evaluated,
            // and its '=', ':' and ';' are escaped so they cannot split the props list; if
            // evaluation fails, the raw expression text is appended unencoded.
            for (StringUtils.Tokenizer tok = new StringUtils.Tokenizer(variables, ";");
                 tok.hasMoreTokens(); ) {
                String pair = tok.nextToken();
                int pos = pair.indexOf(':');
                if (pos == -1) {
                    DebugSupport.fail();
                    continue;
                }
                buf.append(UrlUtils.encode(pair.substring(0, pos))).append(':');
                try {
                    String propVal = evaluateOutValue(pair.substring(pos + 1), tag.getDatasource(), false);
                    propVal = StringUtils.escapeString(propVal, "=:;");
                    buf.append(UrlUtils.encode(propVal));
                } catch (Exception ex) {
                    buf.append(pair.substring(pos + 1));
                }
                buf.append(';');
            }
        }
        ElementLink link = new ElementLink(buf.toString(), 2);
        li = processElement(li, link, true);
        runStack.top().setLinkState(LinkState.LINK_GOOD);
        runStack.push(tag, false);
        return li;
    }

    /**
     * Writes a bookmark mark named from the data value. A null value writes a message only in
     * debug mode, and a value that filters down to an empty name writes nothing.
     */
    private DocIterator processBookmark(DocIterator li, BookmarkTag tag)
        throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException,
               TableForEachExpansionHandlerException {
        String val;
        try {
            val = dataContext.getDataSource(tag.getDatasource()).getLink(tag, dataContext.getVariables());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                LOG.debug("processBookmark", dse);
                throw dse;
            }
            return li;
        }
        errorHandler.check(tag, val, dataContext.getDataSource(tag.getDatasource()), dataContext.getVariables());
        if (val == null) {
            if (report.isDebugMode()) {
                return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            }
        } else {
            String displayName = val;
            val = toBookmarkName(val);
            if (val.length() > 0) {
                // Kept as the pending mark until it has been processed.
                this.pendingMark = new ElementMark(val);
                this.pendingMark.setDisplayName(displayName);
                this.pendingMark.setType(1);
                return processElement(li, pendingMark, true);
            }
        }
        return li;
    }

    /**
     * Turns a data value into a bookmark name: keeps letters and digits, maps spaces to
     * underscores and drops every other character. A name that parses as an int gets an "N"
     * prefix, otherwise leading digits are stripped, and the result is cut to 40 characters.
     * Example: " 2024 Q1 Sales!" becomes "Q1_Sales", and "123" becomes "N123".
     */
    private String toBookmarkName(String val) {
        val = val.trim();
        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < val.length(); ind++) {
            char ch = val.charAt(ind);
            if (Character.isLetterOrDigit(ch))
                buf.append(ch);
            else if (ch == ' ')
                buf.append('_');
        }
        try {
            // Only an all-digit name that fits in an int gets the prefix; a longer digit run fails
            // to parse and falls to the loop below, which strips every digit and leaves an empty
            // name.
            Integer.parseInt(buf.toString());
            buf.insert(0, "N");
        } catch (Exception e) {
            while ((buf.length() > 0) && (Character.isDigit(buf.charAt(0)))) {
                buf.deleteCharAt(0);
            }
        }

        String rtn = (buf.length() > 40) ? buf.substring(0, 40) : buf.toString();
        // val is the trimmed input, not the filtered name, so any change made by the filter,
        // prefix or cut logs a warning.
        if (!rtn.equals(val)) {
            LOG.warn("The bookmark '" + val + "' was renamed '" + rtn + "' due to Word naming requirements");
        }
        return rtn;
    }

    /**
     * Resolve the cached path and cached extension for an import.
     */
    private ImportPair<String, String> resolveCachedImport(ImportTag tag, DataSourceNode datasourceNode,
                                                           String select, MacroState macroState)
        throws DataSourceException {
        // Providers with parameters pick the import from the active data context, replacing the
        // caller's select.
        if (!datasourceNode.getDataSourceProvider().getParameters().isEmpty()) {
            // figure out based on the current/active import
            select = datasourceNode.getImport(tag, dataContext.getVariables(), LocaleResolver.resolveLocale(report, locale), macroState);
        }

        String cachePath = ProcessReport.cacheHandler.getCachDir();
        // drop the file://resources/ prefix
        String tmpFileName = select.substring("file://resources/".length(), select.length()) +
                             ".resourceCache";
        String cachedResourceExtension = ProcessReport.cacheHandler.getFileExtension(tmpFileName);
        String filename = Paths.get(cachePath, tmpFileName).toString();

        LOG.debug("processImport() - CACHE PATH: " + filename);
        return new ImportPair<>(filename, cachedResourceExtension);
    }


}
