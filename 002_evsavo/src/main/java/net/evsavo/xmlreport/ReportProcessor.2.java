package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.HexCodec;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.StyleMerger;
import net.evsavo.xmlreport.context.TagStack;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;

/**
 * Walks a template and processes its elements and tags against the data sources.
 */
public class ReportProcessor implements ProcessorContext {

    private static boolean defaultInline = false;

    private final ReportProperties properties;

    private static class TableRange {
        /**
         * Both indexes stay -1 when the body has no table.
         */
        private int startIndex = -1;
        private int endIndex = -1;

        public TableRange(DocBody bodyIn) {
            ElementTable tab = bodyIn.findTable();
            if (tab != null) {
                int nlevel = tab.getNestLevel();
                startIndex = bodyIn.getRowNumAt(nlevel);
                endIndex = bodyIn.getColumnAt(nlevel);
            }
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    private static class VerticalMerge {
        ElementCell cell;
        int rowIndex;

        public VerticalMerge(ElementCell cellIn, int rowIndexIn) {
            cell = cellIn;
            rowIndex = rowIndexIn;
        }

        public boolean hasCell() {
            return cell != null;
        }

        public void release() {
            // The cell's merge is cleared only when fewer than two cells take part in it. The
            // reference is always dropped.
            if (cell != null && cell.getVerticalMergeCount() < 2)
                cell.clearVerticalMerge();
            cell = null;
        }
    }

    public enum LinkStatus {
        LINK_NONE, LINK_GOOD, LINK_EMPTY
    }

    public enum ReportValue {
        REMOVE_NADA, REMOVE_NO, REMOVE_YES
    }

    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar character = null;
    }

    private final static Log log = Log.getLogger(ReportProcessor.class);

    public ProcessReport getProcessReport() {
        return processReport;
    }

    protected void setProcessReport(ProcessReport processReport) {
        this.processReport = processReport;
    }

    private int lastIteratorIndex = -1;

    /**
     * Sets the current Tag being processed.
     *
     * @param currentTag  Current Tag being processed.
     */
    protected void setCurrentTag(BaseTag currentTag) {
        this.currentTag = currentTag;
    }

    protected void setLocale(Locale locale) {
        this.locale = locale;
    }

    private ErrorHandler errorHandler = new ErrorHandler();

    /**
     * Default value for the "useParentFormat" parameter.
     */
    private boolean defaultUseParentFormat;
    private static boolean classicSelect = SystemProperties.Props.getBoolean("select.test-classic");
    /**
     * Utility method to pull a list of all UDT guids in a template. The template is walked with a
     * processor that has no UDT updates, and the guid of each UDT mark or content control met is recorded.
     *
     * @param proc   Report engine to use to update the document.
     * @param src Source document to walk.
     * @return List of all UDT guids found.
     */
    static public List<String> collectUdtGuids(ProcessReportAPI proc, Document src) throws DataSourceException, IOException, TagException, TemplateParseException,
            OutputLimitationException, TinyException, InvalidImportException {
        Document dest = new Document(src.getHeader());
        // An empty, non-null update array keeps expandUdt running, so guids get recorded, while no
        // UDT is ever replaced.
        ReportProcessor processor = new ReportProcessor(proc, dest, new UdtUpdate[0]);
        processor.collectGuids = true;
        processor.guids = new ArrayList<String>();
        try {
            for (DocIterator li = new DocIterator(src); li.hasNext(); ) {
                Element elem = li.advance();
                // accept may return a different iterator, so the loop continues from whatever
                // iterator it returns.
                li = elem.accept(processor, li, 0);
            }
            // Flushes any open state before the guids are returned.
            processor.finishProcessing();
        } catch (TableForEachExpansionHandlerException ex) {
            throw new DataSourceException(ex.getMessage(), ex, 0);
        }
        return processor.guids;
    }

    /**
     * If true, the guids of UDTs met are added to guids.
     */
    private boolean collectGuids = false;
    private ArrayList<String> guids;

    /**
     * Whether a flagged last paragraph is removed when the next paragraph starts.
     */
    public ReportValue removeMode;

    private BaseTag currentTag;

    /** current form object we are filling in, or null if not a form **/
    private IElementForm currentForm;

    /* moves the value, evaluate/test or select attribute into the tag's node as needed */
    private BaseTag normalizeTag(BaseTag tag) throws DataSourceException {
        // classicSelect, read once when the class loads, turns off the value and evaluate/test
        // rewriting. It also enables the select rewriting.
        boolean testSelectToo = classicSelect;
        switch (tag.getXmlType()) {
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                // value is checked first, then evaluate/test, then select/url. Only the first one
                // present is moved into the node.
                if (tag.containsAttribute("value") && !testSelectToo) {
                    String val = tag.getAttribute("value");
                    // A value becomes a quoted literal. For example, value="abc" gives node 'abc,
                    // and value="'abc" is kept unchanged.
                    if (!val.startsWith("'"))
                        val = "'" + val;
                    tag.getAttributes().remove("value");
                    tag.setNode(val);
                }
                else if ((tag.containsAttribute("evaluate") || tag.containsAttribute("test")) && !testSelectToo) {
                    // If both evaluate and test are present, evaluate is used and test stays as an
                    // attribute.
                    String key = tag.containsAttribute("evaluate") ? "evaluate" : "test";
                    String val = tag.getAttribute(key);
                    // Prefixes an equals sign when missing. For example, a+b becomes =a+b.
                    if (!val.startsWith("="))
                        val = "=" + val;
                    else {
                        DebugException2.breakIfDebug();
                    }
                    tag.getAttributes().remove(key);
                    tag.setNode(val);
                }
                else if (tag.containsAttribute("select") || tag.containsAttribute("url")) {
                    String key = tag.containsAttribute("select") ? "select" : "url";
                    String val = tag.getAttribute(key);
                    // Values already starting with an apostrophe or an equals sign are left as
                    // they are.
                    if (!val.startsWith("'") && !val.startsWith("=")) {
                        if (testSelectToo) {
                            int qm = getDataSourceProvider(tag.getDatasource()).getQueryMode(val, tag);
                            // A non-zero query mode from the datasource marks the select with a
                            // leading exclamation mark.
                            if (qm != 0)
                                val = "!" + val;
                            tag.getAttributes().remove("select");
                            tag.setNode(val);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return tag;
    }

    /**
     * Returns the cell map state stored at the iterator's current level, creating it if there is none.
     *
     * @param iterator specified iterator.
     * @return the state stored on the iterator.
     */
    private static CellMapHolder getIteratorState(DocIterator iterator) {
        // Lazily attaches a cell map holder to the iterator's current level. Later calls at the
        // same level return the same holder.
        Object data = iterator.currentData();
        if (data instanceof CellMapHolder)
            return (CellMapHolder) data;
        CellMapHolder stateHolder = new CellMapHolder();
        iterator.setData(stateHolder);
        return stateHolder;
    }

    private static CellMapHolder getIteratorStateAt(DocIterator iterator, int level) {
        Object data = iterator.dataAt(level);
        if (data instanceof CellMapHolder)
            return (CellMapHolder) data;
        // The holder is stored first and then read back, so the caller gets the instance held by
        // the iterator.
        iterator.setDataAt(level, new CellMapHolder());
        return (CellMapHolder) iterator.dataAt(level);
    }

    private ElementMark pendingMark = null;

    private DocIterator processElement(Element elem, DocIterator li)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        if (udtUpdates != null) {
            elem = expandUdt(elem, li);
        }

        // A pending bookmark is closed before the first element that is neither type 3 nor type 9.
        // This keeps those two types inside the bookmark.
        if (pendingMark != null && elem.getType() != 3 && elem.getType() != 9) {
            li = writeElement(li, new ElementMarkEnd(pendingMark), true);
            pendingMark = null;
        }

        switch (elem.getType()) {
            case 1:
                if (((ElementBreak) elem).getBreakType() == 1)
                    position.incrementParaNumber();
                break;
            case 2:
                // The position's table stack is pushed whenever its depth lags the number of
                // tables the iterator is inside. This keeps cell, row and table counters aligned
                // with the nesting.
                if (position.getTableDepth() < li.tableCount())
                    position.pushTableStack();
                position.getTableOn().incrementCellNumber();
                break;
            case 6:
                position.incrementParaNumber();
                break;
            case 15:
                // Only tables at the outermost level advance the table number. Nested tables do
                // not.
                if (li.tableCount() == 1)
                    position.incrementTableNumber();
                if (position.getTableDepth() < li.tableCount())
                    position.pushTableStack();
                // Each table gets a fresh cell map, so vertical merges never carry over from a
                // previous table.
                li.setData(new CellMapHolder());
                break;
            case 16:
                if (position.getTableDepth() < li.tableCount())
                    position.pushTableStack();
                position.getTableOn().incrementRowNumber();
                break;
            case 17:
                if (position.getTableDepth() >= li.tableCount())
                    position.popTableStack();

                // inside a for-each loop the vertical cells are not merged
                if (tagStack.topEntry() != null && ForEachTag.isForEachTag(tagStack.topEntry().getTag().getXmlType()))
                    break;

                getIteratorState(li).mergeVerticalCells(body.getCurrentTable());
                break;
            case 18:
                getIteratorState(li).changed = false;
                break;
            case 20:
                position.incrementSectionNumber();
                currentForm = null;
                break;
            case 21:
                // process headers as child state
                endPosition.restartHeader();
                // Headers and footers are counted on endPosition under a child tag state. Case 22
                // switches back to mainPosition and pops that state.
                position = endPosition;
                tagStack.pushState(false);
                currentForm = null;
                break;
            case 22:
                position = mainPosition;
                tagStack.popState();
                currentForm = null;
                break;
            case 36:
                position.pushImportStack((ElementImportStart) elem);
                break;
            case 37:
                position.popImportStack();
                break;
            default:
                break;
        }

        // Every paragraph resets removeMode. A blank paragraph flagged for removal is therefore
        // deleted only when the very next paragraph starts, and only if it is still the last
        // element written.
        if (elem instanceof ElementPara) {
            // if last para was flagged as para to delete, and this para is new then delete
            if (removeMode == ReportValue.REMOVE_YES && !body.getCurrentListBody().isEmpty() && body.getCurrentListBody().getLast() instanceof ElementPara
                    && ((ElementPara) body.getCurrentListBody().getLast()).isBlank()) {
                body.getCurrentListBody().removeLast();
                tagStack.currentState().setLastPara((ElementPara) null);
            }
            removeMode = ReportValue.REMOVE_NADA;
        }

        // Position counters are updated before the element is written, so the written element sees
        // its own numbers.
        return writeElement(li, elem, true);
    }

    /**
     * If the element starts a UDT that has a matching update, writes the element, imports the update's
     * doclet in its place and skips the original UDT content. Guids met are collected if collectGuids is set.
     *
     * @param elem       Element to check if UDT or not.
     * @param li         Position of the element.
     * @return the last element read.
     */
    private Element expandUdt(Element elem, DocIterator li) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException,
            InvalidImportException, TableForEachExpansionHandlerException {
        byte[] newDoc = null;
        ElementMark newDocMark = null;
        ElementContentControl newDocCtrl = null;
        boolean inline = true;

        if (elem instanceof ElementMark && ((ElementMark) elem).getName().startsWith("_UDT")) {
            String guid = ((ElementMark) elem).getName();
            if (collectGuids)
                guids.add(guid);
            // Takes the last 32 characters of the mark name and rebuilds the dashed guid form used
            // by the updates. For example, 32 hex digits become an 8-4-4-4-12 string of 36
            // characters. A name shorter than 32 characters makes substring throw.
            StringBuffer buf = new StringBuffer(guid.substring(guid.length() - 32, guid.length()));
            // The dashes are inserted from the highest index down, so each index still refers to
            // the undashed string. Inserting at 8 first would shift the later positions.
            buf.insert(20, '-');
            buf.insert(16, '-');
            buf.insert(12, '-');
            buf.insert(8, '-');
            guid = buf.toString();

            // find udt to do
            for (UdtUpdate udt : udtUpdates) {
                // Guids are compared ignoring case. The first matching update wins.
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    newDocMark = (ElementMark) elem;
                    newDoc = ((UdtUpdate.Doclet) udt).getFile();
                    break;
                }
            }
        } else if (elem instanceof ElementContentControl && ((ElementContentControl) elem).hasUdtName()) {
            String guid = ((ElementContentControl) elem).getUdtName();
            if (collectGuids)
                guids.add(guid);
            // find udt to do
            for (UdtUpdate udt : udtUpdates) {
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    newDocCtrl = (ElementContentControl) elem;
                    newDoc = ((UdtUpdate.Doclet) udt).getFile();
                    // For a content control, only control type 2 is imported inline. Bookmarks
                    // keep inline set to true.
                    inline = newDocCtrl.getControlType() == 2;
                    break;
                }
            }
        }

        if (newDoc != null) {
            // write the mark element
            UdtUpdate[] saveUpdt = udtUpdates;
            // While the doclet is imported, processElement skips UDT expansion because udtUpdates
            // is null. This stops a UDT inside the imported doclet from being expanded again. The
            // array is restored once the original content has been skipped.
            udtUpdates = null;  // no UDTs in imported template
            writeElement(li, elem, true);

            // add the new doc
            ByteArrayInputStream newDocIs = new ByteArrayInputStream(newDoc);
            // Inline imports drop only the doclet's leading paragraph. A content control of type 2
            // overrides this and strips fully.
            ImportTag.StripMode strip = inline ? ImportTag.StripMode.SINGLE_LEADING_PARA : ImportTag.StripMode.NOTHING;
            if (elem instanceof ElementContentControl) {
                ElementContentControl ctrl = (ElementContentControl) elem;
                if (ctrl.getControlType() == 2)
                    strip = ImportTag.StripMode.FULL;
            }
            DocumentImporter podImporter = new DocumentImporter(this);
            podImporter.importTemplate(li, newDocIs, null, strip, null, null, true, false, false, false, datasourceState, false);
            newDocIs.close();

            // and skip to the mark end
            if (newDocMark != null) {
                // Skips the original UDT content up to the end mark that matches this start. If no
                // match exists, the iterator is left exhausted.
                for (; li.hasNext(); ) {
                    elem = li.advance();
                    if (elem instanceof ElementMarkEnd) {
                        ElementMarkEnd markEnd = (ElementMarkEnd) elem;
                        if (markEnd.matches(newDocMark))
                            break;
                    }
                }
            }
            else if (newDocCtrl != null) {
                for (; li.hasNext(); ) {
                    elem = li.advance();
                    if (elem instanceof ElementContentControlEnd) {
                        ElementContentControlEnd ctrlEnd = (ElementContentControlEnd) elem;
                        if (ctrlEnd.matchesStart(newDocCtrl))
                            break;
                    }
                }
            }

            // skip nested levels, only the outer level goes on from here
            while (li.effectiveDepth() > body.getDepth() && li.hasNext())
                li.advance();
            udtUpdates = saveUpdt;
        }
        return elem;
    }

    /**
     * Processes the current tag against the datasource.
     *
     * @param elem       the current element.
     * @param li         Position of the element.
     * @param nestlevel  nesting level of the tag.
     * @param tag        the tag of the element.
     * @return the new position (may be the same as passed in).
     * @throws TagException                if there is something wrong with a tag.
     * @throws DataSourceException         If anything goes wrong accessing the datasource.
     */
    private DocIterator processTag2(Element elem, DocIterator li, int nestlevel, BaseTag tag) throws TagException, InvalidImportException, DataSourceException, IOException,
            TemplateParseException, OutputLimitationException, TinyException, IllegalArgumentException, TableForEachExpansionHandlerException {
        try {
            switch (tag.getXmlType()) {
                case 12:
                case 33:
                case 34:
                case 35:
                case 36:
                case 38:
                    // When a text form field has the same name as the tag's nickname, the tag's
                    // output fills the field instead of the document.
                    if (currentForm instanceof IElementFormText) {
                        IElementFormText formText = (IElementFormText) currentForm;
                        if (formText.getName().equals(tag.getAttribute("nickname"))) {
                            /** find out what tag created and delete it **/
                            DebugException2.breakIfDebug();
                            // Text already in the last element before the output is kept as a
                            // prefix. This lets output appended to the same text element be split
                            // off.
                            String test = "";
                            Element elem2 = body.getCurrentListBody().getLast();
                            if (elem2 instanceof ElementText)
                                test = ((ElementText) elem2).getText();
                            li = processOut(li, (OutTag) tag);
                            // text should be 1 text element
                            elem2 = body.getCurrentListBody().getLast();
                            // If the output did not end in a text element, the field is left
                            // unchanged.
                            if (!(elem2 instanceof ElementText)) {
                                DebugException2.breakIfDebug();
                                return li;
                            }
                            ElementText elem3 = (ElementText) elem2;
                            // For example, with "Name: " before and "Name: Bob" after, the field
                            // gets "Bob" and the text goes back to "Name: ". Otherwise the whole
                            // last text element becomes the value and is removed.
                            if (test.length() > 0 && elem3.getText().startsWith(test)) {
                                ((IElementFormText) currentForm).setValue(elem3.getText().substring(test.length()));
                                elem3.setText(elem3.getText().substring(0, test.length()));
                            }
                            else {
                                ((IElementFormText) currentForm).setValue(((ElementText) elem2).getText());
                                body.getCurrentListBody().removeLast();
                            }
                            return li;
                        }
                    }
                    if (tag.getAttribute("type").equals("BITMAP") || tag.getAttribute("type").equals("SVG"))
                        return processBitmap(li, (OutTag) tag);
                    else if (tag.getAttribute("type").equals("BARCODE"))
                        return insertBarcode(li, (OutTag) tag);
                    else {
                        boolean isTemplate = tag.getAttribute("type").equals("TEMPLATE") || tag.getAttribute("type").equals(
                                "BASE64_TEMPLATE") || tag.getAttribute("type").equals("HEX_TEMPLATE");
                        if (isTemplate || isDocumentExtension(tag.getAttribute("type"))) {
							/* Pull out the byte[] or InputStream */
                            try {
                                MacroState macroState = acquireMacroState();
                                InputDataContainer dataContainer = dataSources.findNode(tag.getDatasource()).getOutStream((OutTag) tag, dataSources.nodesArray(), macroState);
                                releaseMacroState(macroState);
                                InputStream is = dataContainer.getInputStream();
                                String encoding = dataContainer.getEncoding();

                                if (tag instanceof OutTag && is != null) {
                                    // Base64 and hex templates are read fully into memory and
                                    // decoded before import. Any decoding failure is reported as a
                                    // template parse error.
                                    if (tag.getAttribute("type").equals("BASE64_TEMPLATE")) {
                                        try {
                                            byte[] buffer = org.apache.commons.io.IOUtils.toByteArray(is);
                                            byte[] buffer2 = Base64Encoder.decode(buffer);
                                            is = new ByteArrayInputStream(buffer2);
                                        } catch (Exception e) {
                                            throw new TemplateParseException("Error decoding BASE64_TEMPLATE (tag=" + ((OutTag) elem).toTextNoGuid() + ")", e,
                                                    4);
                                        }
                                    }
                                    else if (tag.getAttribute("type").equals("HEX_TEMPLATE")) {
                                        try {
                                            byte[] buffer = org.apache.commons.io.IOUtils.toByteArray(is);
                                            byte[] buffer2 = HexCodec.decode(buffer);
                                            is = new ByteArrayInputStream(buffer2);
                                        } catch (Exception e) {
                                            throw new TemplateParseException("Error decoding HEX_TEMPLATE (tag=" + ((OutTag) elem).toTextNoGuid() + ")", e,
                                                    4);
                                        }
                                    }
                                }

                                // The string value only tells evaluateDisplay whether the stream
                                // had data available. Its content is never imported.
                                String value = is != null && is.available() != 0 ? "fake" : null;

                                // Without a display attribute, the test is "notEmpty" when no data
                                // is available and an empty string otherwise.
                                String val = tag.containsAttribute("display") ? tag.getAttribute("display") : ((value == null) ? "notEmpty" : "");
                                // A non-null result means display suppressed the tag, so nothing
                                // is imported and the position is unchanged.
                                if (evaluateDisplay(val, value, li, tag.getDatasource()) != null)
                                    return li;

                                addNamedElement(tag, (String) null);
                                boolean useParentFormat = defaultUseParentFormat;
                                if (tag.containsAttribute("use-parent-format"))
                                    useParentFormat = tag.getAttribute("use-parent-format").equals("true");
                                boolean inline = defaultInline;
                                if (tag.containsAttribute("inline"))
                                    inline = tag.getAttribute("inline").equals("true");
                                if (tag.containsAttribute("condition")) {
                                    li = applyConditionalFormatting(li, (OutTag) tag, "", null, true);
                                    // Conditional formatting forces the import to use the parent
                                    // format, overriding use-parent-format.
                                    useParentFormat = true;
                                }
                                return importDocument(li, null, is, ImportTag.StripMode.FULL, null, encoding, BaseTag.useChildStyles(tag, properties), useParentFormat,
                                        true, inline, datasourceState, false);

                            } catch (DataSourceException ex) {
                                // The tag is attached to the exception before the error handler
                                // decides whether to ignore it. An ignored error leaves the
                                // position unchanged.
                                ex.setProperties(tag);
                                if (!errorHandler.ignore(tag, ex))
                                    throw ex;
                                return li;
                            }
                        }
                        return processOut(li, (OutTag) tag);
                    }
                case 8:
                    // A checkbox whose name matches the nickname gets the if result as its checked
                    // state. The if tag, its body and its end tag are removed from the output.
                    if (currentForm instanceof IElementFormCheckBox) {
                        IElementFormCheckBox formCheckBox = (IElementFormCheckBox) currentForm;
                        if (formCheckBox.getName().equals(tag.getAttribute("nickname"))) {
                            // lookup the if and save value
                            MacroState macroState = acquireMacroState();
                            boolean verdict = dataSources.findNode(tag.getDatasource()).isIf((IfTag) tag, dataSources.nodesArray(), macroState);
                            releaseMacroState(macroState);

                            // remove if tag, body, end tag
                            li = expandTagBody(tag, li, false);

                            formCheckBox.setChecked(verdict);
                            return li;
                        }
                    }

                    return processIf(li, (IfTag) tag);
                case 9:
                    return processImport(li, (ImportTag) tag, false);
                case 10:
                    return processLink(li, (LinkTag) tag);
                case 11:
                    return processQuery(li, (QueryTag) tag);
                case 2:
                case 3:
                case 4:
                case 22:
                case 25:
                case 28:
                case 30:
                case 32:
                    return processEndTag(li, tag, nestlevel);
                case 14:
                    return processSet(li, (SetTag) tag);
                case 15:
                    return processChart(li, (ChartTag) tag, (elem instanceof ElementChart) ? (ElementChart) elem : null);
                case 1:
                    return processGenericTag(li, tag);
                case 6:
                case 27:
                case 29:
                case 31:
                    if (currentForm instanceof IElementFormDropDown) {
                        IElementFormDropDown formList = (IElementFormDropDown) currentForm;
                        if (formList.getName().equals(tag.getAttribute("nickname"))) {
                            // A single break marks where the loop output starts. Each iteration's
                            // text is collected back to this break and removed, leaving the break
                            // for the next iteration.
                            body.addElement(new ElementBreak(1));
                            List<String> itemList = new ArrayList<String>();

                            ForEachTag xmlTag = (ForEachTag)tag;
                            DataSourceIterator itNode = openIterator(xmlTag, dataSources.findNode(tag.getDataSourceName()), dataSources);
                            tagStack.pushLoopTag(xmlTag, false, false);
                            int levelWhile = xmlTag.getLevel();
                            while (itNode.hasNext()) {
                                DataSourceNode node = (DataSourceNode) itNode.next();
                                dataSources.addNode(node, tag.getDatasource());
                                DocIterator liSub = li.snapshot();

                                for (; liSub != null && liSub.hasNext(); ) {
                                    Element newElem = liSub.advance();
                                    if (newElem instanceof BaseTag)
                                        liSub = newElem.accept(this, liSub, levelWhile); /* recurse */
                                }
                                dataSources.popNode();
                                node.close();
                                StringBuffer txt = new StringBuffer();
                                DebugException2.breakIfDebug();
                                for (; body.getCurrentListBody().size() > 0; ) {
                                    Element elem2 = body.findTopElement();
                                    if (elem2 instanceof ElementBreak)
                                        break;
                                    else if (elem2 instanceof ElementText)
                                        txt.insert(0, ((ElementText) elem2).getText());
                                    body.removeTopElement();
                                }
                                // Iterations that produce no text add no item.
                                if (txt.length() > 0)
                                    itemList.add(txt.toString());
                            }

                            tagStack.removeTag();
                            closeIterator(itNode);

                            // remove the last break
                            body.removeTopElement();
                            formList.setItems(itemList.toArray(new String[itemList.size()]));
                            // skip forward all the body tags
                            for (; ; ) {
                                // If no matching end for-each is found, the iterator is returned
                                // exhausted.
                                if (!li.hasNext()) {
                                    DebugException2.breakIfDebug();
                                    return li;
                                }
                                Element elem2 = li.advance();
                                tag = (elem2 instanceof BaseTag) ? (BaseTag) elem2 : null;
                                if (elem2 instanceof IElementWithTag)
                                    tag = ((IElementWithTag) elem2).getTag();
                                // Only the end tag at the loop's own level closes the body. Nested
                                // loops' end tags are passed over.
                                if (tag != null && EndForEachTag.isEndForEachTag(tag.getXmlType()) && tag.getLevel() == levelWhile)
                                    break;
                            }
                            // and update document to new body
                            body.advanceBody(li);
                            itNode.close();

                            return li;
                        }
                    }
                    return processForEach(li, (ForEachTag) tag);
                case 26:
                    return processBookmark(li, (BookmarkTag) tag);
                case 21: {
                    return processSwitch(li, (SwitchTag) tag);
                }
                case 37:
                case 39:
                    // turn this tag into an import tag
                    ImportTag newTag = ((ImportTag) tag.convert(9));
                    newTag.setData(tag.getData());
                    return processImport(li, newTag, false);
                case 23: {
                    return processCase(li, (CaseTag) tag);
                }
                case 24:
                    return processDrillDown(li, (DrillDownTag) tag);
            }
            // Any tag type not handled above is an error.
            throw new TagException(13, "tag type: " + tag.getXmlType(), tag);
        } catch (DataSourceException ex) {
            // In verify mode, a subtype 2 datasource error becomes a warning and processing
            // continues at the same position.
            if (errorHandler.isVerifyOn() && ex.getSubType() == 2) {
                errorHandler.getErrors().add(Issue.newWarning(Issue.Type.VERIFY, tag, ex.getMessage()));
                return li;
            }
            throw ex;
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    /** State handed to the document importer. **/
    private StyleMerger datasourceState = new StyleMerger();

    public DataSourceStack dataSources;

    public int counter = 0;

    private ProcessReport processReport;

    private Locale locale;

    private DocBody body;
    /**
     * When null, no UDT expansion or guid collection takes place.
     */
    UdtUpdate[] udtUpdates;

    private DocumentPosition mainPosition = new DocumentPosition();

    private DocumentPosition endPosition = new DocumentPosition();

    /**
     * Points at mainPosition for the body and at endPosition while a header is processed.
     */
    private DocumentPosition position = mainPosition;

    public List<List<ImportInfo>> importInfos2 = new ArrayList<List<ImportInfo>>();

    public TagStack tagStack = new TagStack();
}
