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
import net.evsavo.document.DocHeader;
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
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.HexCodec;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessContext;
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
import net.evsavo.tags.TagPropUtil;
import net.evsavo.util.LocaleResolver;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.xsnv.ElementStateStack;
import net.evsavo.xmlreport.xsnv.TagRegistry;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;
import org.apache.commons.io.IOUtils;

public class TemplateProcessor implements ProcessContext {
    private static final ClassLogger LOG = ClassLogger.getLogger(TemplateProcessor.class);
    private static boolean defaultInline = false;
    private final ReportProperties properties;

	private ErrorHandler errorHandler = new ErrorHandler();	//  Interface implementation to handle data source exceptions.
    private boolean defaultUseParentFormat;

    /**
	 * If true, the select attribute is also handled by the classic code
	 * (system property select.test-classic).
	 */
	private static boolean selectClassic; static {
		selectClassic = SystemProperties.Props.getBoolean("select.test-classic");
	}

    private TagRegistry importState = new TagRegistry();        //  state of tags being imported in the processor
    public DataContext dataContext;
    public int expansionCount = 0;
    private ProcessReport report;
    private Locale locale;
    private DocHeader header;
    private DocBody body;
	UdtUpdate[] udtUpdates;
	private boolean collectGuids = false;
	private ArrayList<String> guids;
    /**
     * Reset to REMOVE_NADA at every paragraph in handleElement.
     */
    public RemoveMode removeMode;   // SIDE EFFECT!! This purposely gets reset each para
    private BaseTag currentTag2;
    private IElementForm currentForm;
    private DocumentPosition position = new DocumentPosition();
    private DocumentPosition headerPosition = new DocumentPosition();
    /**
     * position2 is the active cursor. It refers to position in the body and to headerPosition
     * between element types 21 and 22, so every position update goes through it.
     */
    private DocumentPosition position2 = position;
	public List<List<ImportInfo>> importInfos2 = new ArrayList<List<ImportInfo>>();

    private ElementMark pendingMark = null;
    public ElementStateStack runStack = new ElementStateStack();

	private static class VerticalMerge {
		ElementCell cell;
		int rowIndex;

        public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

		public boolean hasCell() {
			return cell != null;
		}

        /**
         * The vertical merge is cleared only when the cell ended up spanning fewer than 2 rows.
         * The reference is dropped either way.
         */
        public void release() {
            if (cell != null && cell.getRowSpan() < 2) {
                cell.clearVerticalMerge();
            }
            cell = null;
        }
	}
	private static class TableBounds {
		private int startIndex = -1;
		private int endIndex = -1;
		/**
		 * Both indexes stay -1 when the body has no current table.
		 */
		public TableBounds(DocBody body) {
            ElementTable table = body.getCurrentTable();
			if (table != null) {
				int level = table.getNestLevel();
				startIndex = body.getTableStart(level);
				endIndex = body.getTableEnd(level);
			}
        }

		public int getStartIndex() {
			return startIndex;
		}

		public int getEndIndex() {
			return endIndex;
		}
	}

    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar character = null;
    }

    public enum LinkState {LINK_NONE, LINK_GOOD, LINK_EMPTY}

    public enum RemoveMode {REMOVE_NADA, REMOVE_NO, REMOVE_YES}

    /**
     * The locale comes from the process if there is one, otherwise from the document's default
     * style. LocaleResolver.DEFAULT_LOCALE is used when neither gives one.
     */
    private void initFromProcess(ProcessReportAPI proc, Document doc) {
        if (proc != null) {
            locale = proc.getLocale();
        } else if (doc != null) {
            locale = doc.getDocInfo().getStyles().getDefaultStyle().getLocale();
        }
        if (locale == null)
            locale = LocaleResolver.DEFAULT_LOCALE;
        if (LOG.isDebugEnabled())
            LOG.debug("Using locale " + locale);
    }

	protected void setHeader(DocHeader header) {
        this.header = header;
    }

    public static List<String> collectUdtGuids(ProcessReportAPI proc, Document src) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
        Document dest = new Document(src.getDocInfo());
		// Processing runs into a throwaway document, with no UDT updates, only to record the UDT
		// identifiers it meets.
		TemplateProcessor xsnv = new TemplateProcessor(proc, dest, new UdtUpdate[0]);
		xsnv.collectGuids = true;
		xsnv.guids = new ArrayList<String>();

        try {
            // Each accept processes one element and returns the iterator to continue from. This
            // may have skipped ahead past nested content.
            for (DocIterator li = new DocIterator(src); li.hasNext(); li = li.nextElement().accept(xsnv, li, 0)) {
                ;
            }

            xsnv.finishProcessing();
        } catch (TableForEachExpansionHandlerException e) {
            // A table forEach expansion failure is rethrown as a DataSourceException with code 0,
            // since this method does not declare it.
            throw new DataSourceException(e.getMessage(), e, 0);
        }

		return xsnv.guids;
	}

    public ProcessReport getProcessReport() {
        return report;
    }

    protected void setProcessReport(ProcessReport proc) {
        report = proc;
    }

    protected void setCurrentTag(BaseTag tag) {
        currentTag2 = tag;
    }

    protected void setLocale(Locale locale) {
        this.locale = locale;
    }

    // Moves the value/evaluate/test/select attribute of a tag into its node text.
    private BaseTag convertSelectAttributes(BaseTag xmlTag) throws DataSourceException {
        // selectClassic is read once per class load from select.test-classic.
        boolean testSelectToo = selectClassic;
        switch (xmlTag.getXmlType()) {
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
                {
                    if (xmlTag.containsAttribute("value") && !testSelectToo) {
                        String select = xmlTag.getAttribute("value");
                        // A value attribute becomes a quoted literal node. An existing leading
                        // quote is not doubled.
                        if (!select.startsWith("'"))
                            select = "'" + select;
                        xmlTag.getAttributes().remove("value");
                        xmlTag.setNode(select);
                        return xmlTag;
                    }
                    // This reads as (no evaluate and no test) or testSelectToo. In classic mode
                    // the select path is always taken, even when evaluate or test is present.
                    if (!xmlTag.containsAttribute("evaluate") && !xmlTag.containsAttribute("test") || testSelectToo) {
                        if (!xmlTag.containsAttribute("select") && !xmlTag.containsAttribute("url"))
                            return xmlTag;
                        String key = xmlTag.containsAttribute("select") ? "select" : "url";
                        String select = xmlTag.getAttribute(key);
                        // Select values that already start with a quote or "=" are left as
                        // attributes. Conversion to a node happens only in classic mode.
                        if (!select.startsWith("'") && !select.startsWith("=")) {
                            if (testSelectToo) {
                                // In classic mode, a select whose query mode is non-zero is marked
                                // with a leading "!".
                                if (getDataSource(xmlTag.getDatasource()).getQueryMode(select, xmlTag) != 0)
                                    select = "!" + select;
                                xmlTag.getAttributes().remove("select");
                                xmlTag.setNode(select);
                                return xmlTag;
                            }
                            return xmlTag;
                        }
                        return xmlTag;
                    }
                    String key = xmlTag.containsAttribute("evaluate") ? "evaluate" : "test";
                    String select = xmlTag.getAttribute(key);
                    // Evaluate and test values always become "=" expressions. A value that already
                    // has "=" keeps a single one.
                    if (!select.startsWith("="))
                        select = "=" + select;
                    else
                        DebugSupport.breakpoint();
                    xmlTag.getAttributes().remove(key);
                    xmlTag.setNode(select);
                    return xmlTag;
                }
            default:
                return xmlTag;
        }
    }

    /**
     * Iterator state is created lazily and stored on the iterator, so later calls at the same
     * position share it. Any other kind of user data is replaced.
     */
    private static IteratorState getIteratorState(DocIterator iterator) {
        Object obj = iterator.getUserData();
        if (obj instanceof IteratorState)
            return (IteratorState) obj;
        IteratorState vmi = new IteratorState();
        iterator.setUserData(vmi);
        return vmi;
    }

    private static IteratorState getIteratorState(DocIterator iterator, int depth) {
        Object obj = iterator.getUserData(depth);
        if (obj instanceof IteratorState)
            return (IteratorState) obj;
        // The state is read back after storing, so the returned object is the one the iterator
        // holds.
        iterator.setUserData(depth, new IteratorState());
        return (IteratorState) iterator.getUserData(depth);
    }

    // Updates the document position for a non-tag element and copies it to the output.
    private DocIterator handleElement(Element elem, DocIterator li) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        if (udtUpdates != null)
            elem = expandUdt(elem, li);
        // An open mark is closed before every element except types 3 and 9, so those two can stay
        // inside the mark.
        if (pendingMark != null && elem.getType() != 3 && elem.getType() != 9) {
            li = processElement(li, new ElementMarkEnd(pendingMark), true);
            pendingMark = null;
        }
        switch (elem.getType()) {
            case 1:
                if (((ElementBreak) elem).getBreakType() == 1)
                    position2.incrementParaNumber();
                break;
            case 2:
                // The position table stack is pushed only when the input is nested deeper than the
                // position already tracks. This keeps the two depths in step when entering a
                // table.
                if (position2.getTableDepth() < li.getTableDepth())
                    position2.pushTableStack();
                position2.getTableOn().nextCell();
                break;
            case 6:
                position2.incrementParaNumber();
                break;
            case 15:
                // Table numbers count only top-level tables; nested tables do not increment it.
                if (li.getTableDepth() == 1)
                    position2.incrementTableNumber();
                if (position2.getTableDepth() < li.getTableDepth())
                    position2.pushTableStack();
                // Each new table starts with fresh iterator state, which replaces any state left
                // from a previous table.
                li.setUserData(new IteratorState());
                break;
            case 16:
                if (position2.getTableDepth() < li.getTableDepth())
                    position2.pushTableStack();
                position2.getTableOn().nextRow();
                break;
            case 17:
                if (position2.getTableDepth() >= li.getTableDepth())
                    position2.popTableStack();
                // When a forEach is on top of the run stack, the end index is left for the forEach
                // to manage.
                if (runStack.peek() != null && ForEachTag.isForEachTag(runStack.peek().getTag().getXmlType()))
                    break;
                getIteratorState(li).setEndIndex(body.getLastIndex());
                break;
            case 18:
                getIteratorState(li).open = false;
                break;
            case 20:
                position2.incrementSectionNumber();
                currentForm = null;
                break;
            case 21:
                headerPosition.restartHeader();
                // headerPosition is restarted each time a header begins, and the run stack
                // switches with it.
                position2 = headerPosition;
                runStack.beginHeader(false);
                currentForm = null;
                break;
            case 22:
                position2 = position;
                runStack.endHeader();
                currentForm = null;
                break;
            case 36:
                position2.pushImportStack((ElementImportStart) elem);
                break;
            case 37:
                position2.popImportStack();
                break;
            default:
                break;
        }
        // removeMode applies to a single paragraph. At each new paragraph the previous output
        // paragraph is dropped only if it is blank and was marked REMOVE_YES, and the mode then
        // resets to REMOVE_NADA.
        if (elem instanceof ElementPara) {
            // remove the previous paragraph if it is empty and marked for removal
            if (removeMode == RemoveMode.REMOVE_YES && !body.getElements().isEmpty() && body.getElements().getLast() instanceof ElementPara
                    && ((ElementPara) body.getElements().getLast()).isBlank()) {
                body.getElements().removeLast();
                // The current run state must stop referring to the paragraph that was just
                // removed.
                runStack.getCurrent().setPara((ElementPara) null);
            }
            removeMode = RemoveMode.REMOVE_NADA;
        }
        return processElement(li, elem, true);
    }

    // Returns the new input iterator position to process the next element
    private DocIterator processTag2(Element elem, DocIterator li, int level, BaseTag xmlTag) throws TagException, InvalidImportException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, IllegalArgumentException, TableForEachExpansionHandlerException {
        try {
            switch (xmlTag.getXmlType()) {
                case 12:
                case 33:
                case 34:
                case 35:
                case 36:
                case 38:
                    if (currentForm instanceof IElementFormText) {
                        IElementFormText formText = (IElementFormText) currentForm;
                        if (formText.getName().equals(xmlTag.getAttribute("nickname"))) {
                            // it is an out and a text field!
                            DebugSupport.breakpoint();
                            // finalText is the text already at the end of the output before the
                            // out runs. It is used to split the new output from the existing text.
                            String finalText = "";
                            Element endElem = body.getElements().getLast();
                            if (endElem instanceof ElementText)
                                finalText = ((ElementText) endElem).getText();
                            li = processOut(li, (OutTag) xmlTag);
                            endElem = body.getElements().getLast();
                            if (endElem instanceof ElementText) {
                                ElementText endText = (ElementText) endElem;
                                // When the out appended to existing text, only the appended suffix
                                // becomes the field value and the text element is cut back to its
                                // earlier content. Otherwise the whole new text becomes the value
                                // and the element is removed.
                                if (finalText.length() > 0 && endText.getText().startsWith(finalText)) {
                                    ((IElementFormText) currentForm).setValue(endText.getText().substring(finalText.length()));
                                    endText.setText(endText.getText().substring(0, finalText.length()));
                                    return li;
                                }
                                ((IElementFormText) currentForm).setValue(endText.getText());
                                body.getElements().removeLast();
                                return li;
                            }
                            DebugSupport.breakpoint();
                            return li;
                        }
                    }

                    if (xmlTag.getAttribute("type").equals("BITMAP") || xmlTag.getAttribute("type").equals("SVG")) {
                        li = processBitmap(li, (OutTag) xmlTag);
                        break;
                    }

                    if (xmlTag.getAttribute("type").equals("BARCODE")) {
                        li = processBarcode(li, (OutTag) xmlTag);
                        break;
                    }

                    final boolean isTemplate = xmlTag.getAttribute("type").equals("TEMPLATE") || xmlTag.getAttribute("type").equals("BASE64_TEMPLATE") || xmlTag.getAttribute("type").equals("HEX_TEMPLATE");
                    if (!isTemplate && !isWordDocExtension(xmlTag.getAttribute("type"))) {
                        li = processOut(li, (OutTag) xmlTag);
                        break;
                    }

                    try {
                        MacroState wms = acquireMacroState();
                        InputDataContainer dataContainer = dataContext.getProvider(xmlTag.getDatasource()).getOutStream((OutTag)xmlTag, dataContext.getEvalContext(), wms);
                        releaseMacroState(wms);

                        InputStream data = dataContainer.getInputStream();
                        String encoding = dataContainer.getEncoding();

                        if (xmlTag instanceof OutTag && data != null) {
                            // BASE64 and HEX templates are read fully into memory and decoded
                            // before import. Any decode failure is reported as a
                            // TemplateParseException with code 4.
                            if (xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")) {
                                try {
                                    byte[] encoded = IOUtils.toByteArray(data);
                                    byte[] template = Base64Encoder.decode(encoded);
                                    data = new ByteArrayInputStream(template);
                                } catch (Exception e1) {
                                    throw new TemplateParseException("Error decoding BASE64_TEMPLATE (tag=" + ((OutTag) elem).toTextNoGuid() + ")", e1, 4);
                                }
                            } else if (xmlTag.getAttribute("type").equals("HEX_TEMPLATE")) {
                                try {
                                    byte[] encoded = IOUtils.toByteArray(data);
                                    byte[] template = HexCodec.decode(encoded);
                                    data = new ByteArrayInputStream(template);
                                } catch (Exception e1) {
                                    throw new TemplateParseException("Error decoding HEX_TEMPLATE (tag=" + ((OutTag) elem).toTextNoGuid() + ")", e1, 4);
                                }
                            }
                        }

                        // Only whether fakeVal is null matters to the display test. A stream with
                        // no data, or one reporting zero bytes available, counts as empty.
                        String fakeVal = (data == null || data.available() == 0 ? null : "fake");
                        // Without an explicit display attribute, empty data is tested as
                        // "notEmpty", so the tag produces nothing. Non-empty data gets an empty
                        // condition.
                        String display = xmlTag.containsAttribute("display") ? xmlTag.getAttribute("display") : (fakeVal == null ? "notEmpty" : "");
                        // A non-null result means the display condition suppressed the output, so
                        // no element or import is created.
                        if (applyDisplayCondition(display, fakeVal, li, xmlTag.getDatasource()) != null)
                            return li;

                        createDataElement(xmlTag, (String) null);

                        boolean usepf;                  //  if true, should use font & style of parent
                        boolean inline;                 //  if true, should actually be a para at start of currentish para
                        if (xmlTag.containsAttribute("use-parent-format"))
                            usepf = xmlTag.getAttribute("use-parent-format").equals("true");
                        else
                            usepf = defaultUseParentFormat;
                        if (xmlTag.containsAttribute("inline"))
                            inline = xmlTag.getAttribute("inline").equals("true");
                        else
                            inline = defaultInline;

                        if (xmlTag.containsAttribute("condition")) {
                            //  process any condition formatting tags and create a paragraph at the
                            //  end for any activated if content.
                            li = applyConditionalFormatting2(li, (OutTag) xmlTag, "",
                                    null, true);
                            // Conditional formatting forces the parent format on, whatever
                            // use-parent-format said.
                            usepf = true;
                        }
                        String overwriteParentHeader = TagPropUtil.getOverwriteParentHeaderValue(xmlTag.getAttribute("overwrite-parent-headers"));
                        li = importTemplate(li, null, data, ImportTag.StripMode.FULL, null, encoding, BaseTag.useChildStyles(xmlTag, properties), usepf, true, inline, importState, overwriteParentHeader);
                    } catch (DataSourceException e1) {
                        // The tag is attached to the exception before asking the error handler.
                        // Only exceptions the handler does not ignore propagate.
                        e1.setProperties(xmlTag);
                        if (!errorHandler.ignore(xmlTag, e1))
                            throw e1;
                    }
                    break;

                case 10:
                    li = processLink(li, (LinkTag) xmlTag);
                    break;

                case 24:
                    li = processDrillDown(li, (DrillDownTag) xmlTag);
                    break;

                case 26:
                    li = processBookmark(li, (BookmarkTag) xmlTag);
                    break;

                case 11:
                    li = processQuery(li, (QueryTag) xmlTag);
                    break;

                case 6:
                case 27:
                case 29:
                case 31:
                    ForEachTag forTag = (ForEachTag) xmlTag;

                    if (currentForm instanceof IElementFormDropDown) {
                        IElementFormDropDown formList = (IElementFormDropDown) currentForm;
                        if (formList.getName().equals(xmlTag.getAttribute("nickname"))) {
                            // This break marks where each row's output begins, so the loop below
                            // knows where to stop collecting text.
                            body.add(new ElementBreak(1));

                            // it is a foreach and a list box!
                            List<String> items = new ArrayList<String>();
                            DataSourceIterator itNode = openIterator(forTag, dataContext.getProvider(xmlTag.getDataSourceName()), dataContext);

                            runStack.push(forTag, false, false);

                            // for each row of the data, process the insides.
                            int levelWhile = forTag.getLevel();
                            while (itNode.hasNext()) {
                                DataSourceNode node = (DataSourceNode) itNode.next();
                                dataContext.pushNode(node, xmlTag.getDatasource());

                                for (DocIterator liSub = li.getSubIterator(); liSub != null && liSub.hasNext();) {
                                    Element newElem = liSub.nextElement();
                                    if (newElem instanceof BaseTag)
                                        liSub = newElem.accept(this, liSub, levelWhile);
                                }

                                dataContext.popNode();
                                node.close();

                                StringBuffer buf = new StringBuffer();
                                DebugSupport.breakpoint();
                                // Output is removed backwards up to the break, and each piece of
                                // text is prepended so the item keeps its original order. Rows
                                // that produce no text add no item.
                                while (body.getElements().size() > 0) {
                                    Element elemOn = body.getLastElement();
                                    if (elemOn instanceof ElementBreak) {
                                        break;
                                    }
                                    if (elemOn instanceof ElementText)
                                        buf.insert(0, ((ElementText) elemOn).getText());
                                    body.removeLastElement();
                                }

                                if (buf.length() > 0)
                                    items.add(buf.toString());
                            }
                            runStack.pop();
                            closeIterator(itNode);
                            // Removes the break added before the loop.
                            body.removeLastElement(); // remove final break

                            formList.setItems(items.toArray(new String[items.size()]));

                            // Endforeach
                            while (true) {
                                if (!li.hasNext()) {
                                    DebugSupport.breakpoint();
                                    return li;
                                }
                                Element tst2 = li.nextElement();
                                xmlTag = tst2 instanceof BaseTag ? (BaseTag) tst2 : null;
                                if (tst2 instanceof IElementWithTag)
                                    xmlTag = ((IElementWithTag) tst2).getTag();
                                if ((xmlTag != null) && (EndForEachTag.isEndForEachTag(xmlTag.getXmlType())) && (xmlTag.getLevel() == levelWhile))
                                    break;
                            }

                            body.setPosition(li);
                            itNode.close();
                            return li;
                        }
                    }
                    li = processForEach(li, forTag);
                    break;

                case 2:
                case 3:
                case 4:
                case 22:
                case 25:
                case 28:
                case 30:
                case 32:
                    li = processTagAtLevel(li, xmlTag, level);
                    break;

                case 1:
                    li = processTag(li, xmlTag);
                    break;

                case 9:
                    li = processImport2(li, (ImportTag) xmlTag, false);
                    break;

                case 37:
                case 39:
                    // These tag types are processed as type 9 imports. Data is copied because
                    // convert does not carry it over.
                    ImportTag convertedTag = (ImportTag) xmlTag.convert(9);
                    convertedTag.setData(xmlTag.getData());
                    li = processImport2(li, convertedTag, false);
                    break;

                case 8:
                    if (currentForm instanceof IElementFormCheckBox) {
                        IElementFormCheckBox formCheckBox = (IElementFormCheckBox) currentForm;
                        if (formCheckBox.getName().equals(xmlTag.getAttribute("nickname"))) {
                            // it is an if and a check box!
                            MacroState wms = acquireMacroState();
                            boolean check = dataContext.getProvider(xmlTag.getDatasource()).isIf((IfTag) xmlTag, dataContext.getEvalContext(), wms);
                            releaseMacroState(wms);
                            // For a check box, the If's content is skipped and only the evaluated
                            // result is kept, as the checked state.
                            li = skipRemovedBlock(xmlTag, li, false);
                            formCheckBox.setChecked(check);
                            break;
                        }
                    }
                    li = processIf(li, (IfTag) xmlTag);
                    break;

                case 14:
                    li = processSet(li, (SetTag) xmlTag);
                    break;

                case 21:
                    li = processSwitch(li, (SwitchTag) xmlTag);
                    break;

                case 23:
                    li = processCase(li, (CaseTag) xmlTag);
                    break;

                case 15:
                    li = processChart(li, (ChartTag) xmlTag, ((elem instanceof ElementChart) ? (ElementChart) elem : null));
                    break;

                default:
                    throw new TagException(13, "tag type: " + xmlTag.getXmlType(), xmlTag);
            }
        } catch (DataSourceException ex) {
            // In verify mode, data source errors of subtype 2 become warnings and processing
            // continues. All other errors propagate.
            if (errorHandler.isVerifyOn() && ex.getSubType() == 2) {
                errorHandler.getErrors().add(Issue.newWarning(Issue.Type.VERIFY, xmlTag, ex.getMessage()));
            } else
                throw ex; // for other exceptions, re-throw as before
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        return li;
    }

    private Element expandUdt(Element elem, DocIterator li) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        byte[] doclet = null;
        ElementMark mark = null;
        ElementContentControl ctrl = null;
        boolean insertInline = true;
        if (elem instanceof ElementMark && ((ElementMark) elem).getName().startsWith("_UDT")) {
            String guid = ((ElementMark) elem).getName();
            if (collectGuids)
                guids.add(guid);
            // format the last 32 characters as a dashed GUID
            StringBuffer buf = new StringBuffer(guid.substring(guid.length() - 32, guid.length()));
            buf.insert(20, '-');
            buf.insert(16, '-');
            buf.insert(12, '-');
            buf.insert(8, '-');
            guid = buf.toString();
            for (UdtUpdate udt : udtUpdates) {
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    mark = (ElementMark) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    break;
                }
            }
        } else if (elem instanceof ElementContentControl && ((ElementContentControl) elem).isUdt()) {
            String guid = ((ElementContentControl) elem).getGuid();
            if (collectGuids)
                guids.add(guid);
            for (UdtUpdate udt : udtUpdates) {
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    ctrl = (ElementContentControl) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    insertInline = ((ElementContentControl) elem).getControlType() == 2;
                    break;
                }
            }
        }

        if (doclet != null) {
            // udtUpdates is cleared so that processElement on this same element does not call
            // expandUdt again and recurse. It is restored once the doclet import has completed
            // normally.
            UdtUpdate[] saveUdts = udtUpdates; // Clear while processing to not loop
            udtUpdates = null;
            // The mark or content control itself is copied to the output before the doclet
            // contents are imported.
            processElement(li, elem, true);

            ByteArrayInputStream file = new ByteArrayInputStream(doclet);
            // Inline inserts drop only the doclet's leading paragraph. Otherwise nothing is
            // stripped, except that control type 2 always gets FULL stripping.
            ImportTag.StripMode stripMode = (insertInline ? ImportTag.StripMode.SINGLE_LEADING_PARA : ImportTag.StripMode.NOTHING);
            if (elem instanceof ElementContentControl) {
                ElementContentControl c = (ElementContentControl) elem;
                if (c.getControlType() == 2)
                    stripMode = ImportTag.StripMode.FULL;
            }
            DocumentImporter podImporter = new DocumentImporter(this);
            podImporter.importDocument(li, file, null, stripMode, null, null, true, false, false, false, importState, "first");
            file.close();

            // The original content inside the mark or control is consumed and discarded up to its
            // matching end element, because the doclet replaces it. If the end element is never
            // found, the rest of the input is consumed.
            if (mark != null) {
                while (li.hasNext()) {
                    elem = li.nextElement();
                    if (elem instanceof ElementMarkEnd && ((ElementMarkEnd) elem).matches(mark))
                        break;
                }
            } else if (ctrl != null) {
                while (li.hasNext()) {
                    elem = li.nextElement();
                    if (elem instanceof ElementContentControlEnd && ((ElementContentControlEnd) elem).matches(ctrl))
                        break;
                }
            }

            // skip input nested deeper than the body
            while (li.getDepth() > body.getDepth() && li.hasNext())
                li.nextElement();

            udtUpdates = saveUdts;
        }

        // Returns the last element read, which is the matching end element when a replacement
        // happened. Otherwise the original element is returned unchanged.
        return elem;
    }

}
