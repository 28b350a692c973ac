package net.evsavo.xmlreport;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListBody;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.Formatter;
import net.evsavo.util.LocaleResolver;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.xsnv.ElementStateStack;

/**
 * Processes a template, outputing a completed report.
 */
@SuppressWarnings("rawtypes")
public class TemplateProcessor implements ProcessContext {
    private static final ClassLogger LOG = ClassLogger.getLogger(TemplateProcessor.class);

    private final ReportProperties properties;

    private boolean suppressOutput;
    
    /** what to do about errors. */
    private ErrorHandler errorHandler = new ErrorHandler();

    /** the current tag to be processed. */
    private BaseTag currentTag;

    private int pendingDepth;

    private int depth;

    /** all the data sources we currently have open. */
    public DataContext dataContext;

    /** the report currently being built. */
    private ProcessReport report;

    /** the locale to use. */
    private Locale locale;

    /** the header of the report we are working on. */
    private DocHeader header;

    /** the body of the report we are working on. */
    private DocBody body;

    UdtUpdate[] udtUpdates;

    public List<List<ImportInfo>> importInfos2 = new java.util.ArrayList<>();

    /** the open elements of the data xml. */
    private LinkedList<net.evsavo.util.datawriter.DataWriterElement> elementStack;

    /** the stack of paragraph and character states. */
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

        public void release() {
            if (cell != null && cell.getSpanCount() < 2)
                cell.clearMerge();
            cell = null;
        }
    }

    public enum LinkType {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY
    }

    /** process a evsavo output tag.
     *
     * @param li is the iterator of the output tag.
     * @param tag is the output tag.
     * @return the iterator of the output tag.
     * @throws DataSourceException
     * @throws TagException
     * @throws TinyException
     * @throws OutputLimitationException
     * @throws IOException
     * @throws TemplateParseException
     * @throws InvalidImportException
     * @throws TableForEachExpansionHandlerException
     */
    private DocIterator processOut(DocIterator li, OutTag tag) throws DataSourceException, TagException, TinyException,
        OutputLimitationException, IOException, TemplateParseException, InvalidImportException,
        TableForEachExpansionHandlerException {
        boolean addAsText = true;
        Formatter.FormatResult result = null; // formatted value
        Object rawValue = null; // assume node missing.
        boolean isExcelTemplate = header.isSpreadsheet();
        int tableDepth = body.getTableDepth(); // -1 means there is no parent table.
        String format = tag.getFormat();
        String originalFormat = format;

        // Strips character codes from the tag before any value is fetched or formatted, so every
        // later formatText call sees the cleaned tag.
        tag.scrubUnneededCharacterCodes();

        /**
         * used for Excel Reports.
         * This will set the format attribute to the current cells format or General if that is not set.
         */
        if ((format.isEmpty() && isExcelTemplate) && tableDepth != -1) {
            // Excel out tag with no format inside a table: take the cell's own number format so
            // the value keeps the look the template gave the cell.
            String fmt = header.getNumberFormats().getFormat(body.getCell(tableDepth).getProperties().getFormatNumber());
            if (fmt != null && fmt.length() > 0)
                format = fmt;
            else {
                // The cell has no number format, so a TIME tag falls back to a 12-hour clock
                // pattern and every other type to "General".
                if (tag.getAttribute("type").equals("TIME"))
                    format = "hh:mm:ss a";
                else
                    format = "General";
            }
        }

        try {
            // A tag with an empty node never reads data, so rawValue and result stay null and the
            // display, condition and debug branches below see no value.
            if (tag.getNode().length() > 0) {
                MacroState wms = acquireMacroState();
                // An equation overrides the plain select. If evaluating it throws, the error is
                // logged and the tag's normal getOut result is used instead, so a bad equation
                // never stops the report.
                if (tag.getAttribute("equation") != null && tag.getAttribute("equation").length() > 0) {
                    try {
                        String equation = tag.getAttribute("equation");
                        rawValue = MacroEvaluator.evaluate(wms, equation, null,
                            dataContext.getDataSource(tag.getDatasource()), dataContext.getNodes(), locale, properties);
                    } catch (Exception e) {
                        LOG.error("processOut", e);
                        DebugSupport.trap();
                        rawValue = dataContext.getDataSource(tag.getDatasource()).getOut(tag, dataContext.getNodes(),
                            LocaleResolver.resolveLocale(report, locale),
                            wms);
                    }
                } else {
                    rawValue = dataContext.getDataSource(tag.getDatasource()).getOut(tag, dataContext.getNodes(),
                        LocaleResolver.resolveLocale(report, locale), wms);
                }
                // Released only on the normal path. If getOut throws a DataSourceException, the
                // state is not released before the catch below.
                releaseMacroState(wms);

                // Checked before the null test below, so a missing value reaches the error handler
                // even though nothing is written for it.
                errorHandler.check(tag, rawValue, dataContext.getDataSource(tag.getDatasource()),
                    dataContext.getNodes());
                // record the value in the data xml
                if (report.getDataMode() != 0) {
                    // The data xml records the unformatted text (null format), not the text shown
                    // in the report.
                    createDataElement(tag, tag.formatText(rawValue, null, locale, false,
                        false).getText());
                }
                if (rawValue != null) {
                    rawValue = EvsavoWrapper.unbox(rawValue);
                    // A PDF out embeds the raw bytes as its own element and returns at once. No
                    // paragraph, display, condition or index-entry handling runs for it, and the
                    // value must be a byte[] or the cast throws.
                    if (tag.getAttribute("type").equals("PDF")) {
                        body.add(new ElementPdf(tag, new ByteArrayInputStream((byte[]) rawValue)));
                        return li;
                    }
                    String _fmt2 = format;
                    // With a pattern attribute, the named date styles SHORT/MEDIUM/LONG/FULL are
                    // dropped, so the tag's pattern decides the output instead.
                    if (tag.containsAttribute("pattern") && (format.equals("SHORT") || format.equals("MEDIUM") || format.equals("LONG") || format.equals("FULL")) )
                        _fmt2 = null;
                    
                    result = tag.formatText(rawValue, _fmt2, locale, false, false);
                    if (LOG.isDebugEnabled())
                        LOG.debug("formatText(" + rawValue + ", " + _fmt2 + ", " + locale
                            + ")");

                    // The converted form is used for cell format lookups and the re-formatting
                    // below. The first formatText above used the unconverted _fmt2.
                    if (format.length() > 0)
                        format = OutTag.convertFormat(format);

                    if (tableDepth != -1) {
                        ElementCell cell = body.getCell(tableDepth);

                        // Untyped cell: the cell stores no value and the output is plain text. A
                        // string that parses as a number, or failing that as a date, is
                        // re-formatted with the format so the text reads like typed data.
                        if (!cell.isTypedCell(true)) {
                            cell.setValue((Object) null);
                            cell.setValueType( (byte) 0);
                            
                            if ((_fmt2 != null && !_fmt2.isEmpty()) && rawValue instanceof String) {
                                Number num = net.evsavo.util.number.NumberChecker.parseNumber((String)rawValue, locale);
                                
                                if (num != null) {
                                    rawValue = num;
                                    result = tag.formatText(rawValue, format, locale, false, false);
                                } else {
                                    Object date = StringTagFormatter.dataToRaw((String)rawValue, tag.getAttribute("type"), format, locale, false);
                                    if (date instanceof Date) {
                                     rawValue = date;
                                     result = tag.formatText(rawValue, format, locale, false, false);
                                    }
                                }
                                
                                String cellText = cell.getText();
                                //If the format is in "$12.00$" position double check that the format is correct.
                                if (_fmt2.startsWith("$") && cellText.endsWith("$"))
                                {
                                    result = new Formatter.FormatResult(result.getText().replace("$",""), result.getColor());
                                }
                            }
                        } else {
                            // Typed cell: works out the number-format index the cell should end up
                            // with, starting from the one it has.
                            int cellFormatNumber = cell.getProperties().getFormatNumber();

                            if (isExcelTemplate) {
                                // Spreadsheet output: an out format replaces the cell's format
                                // only when the cell has none and the format is not "General".
                                String _fmt = header.getNumberFormats().getFormat(cell.getProperties().getFormatNumber());
                                if (_fmt.length() == 0 && format.length() > 0 && !format.contains("General"))
                                    cellFormatNumber = header.getNumberFormats().getFormatIndex(format);
                                // An '@' in the format means text, so the cell becomes untyped and
                                // string values are not parsed into numbers or dates.
                                boolean okToConvert = (format != null && format.indexOf('@') == -1);
                                if (!okToConvert)
                                    cell.setValueType( (byte) 0);
                                else {
                                    if (rawValue instanceof String) {
                                        Number num = net.evsavo.util.number.NumberChecker.parseNumber((String)rawValue, locale);
                                        
                                        if (num != null) {
                                            rawValue = num;
                                            result = tag.formatText(rawValue, format, locale, false, false);
                                        } else {
                                            Object date = StringTagFormatter.dataToRaw((String)rawValue, tag.getAttribute("type"), format, locale, false);
                                            if (date instanceof Date) {
                                             rawValue = date;
                                             result = tag.formatText(rawValue, format, locale, false, false);
                                            }
                                        }
                                    }
                                }
                            } else if (format.length() > 0)
                                cellFormatNumber = header.getNumberFormats().getFormatIndex(format);

                            boolean hasType = (tag.getAttribute("type") != null && tag.getAttribute("type").length() > 0);
                            
                            //We need to have formatting so we set the standard type formatting if we have no formatting yet.
                            if (format.length() == 0) {
                                 if (hasType) {
                                     switch (tag.getAttribute("type")) {
                                         case "NUMBER":
                                             cellFormatNumber = 3;
                                             break;
                                         case "CURRENCY":
                                             // Currency is found by its pattern string, not by a
                                             // fixed index.
                                             cellFormatNumber = header.getNumberFormats().getFormatIndex("\"$\"#,##0.00");
                                             break;
                                         case "PERCENT":
                                             cellFormatNumber = 10;
                                             break;
                                         case "BOTH":
                                             cellFormatNumber = 22;
                                             break;
                                         case "DATE":
                                             cellFormatNumber = 14;
                                             break;
                                         case "TIME":
                                             cellFormatNumber = 21;
                                             break;
                                     }
                                 } else {
                                     if (rawValue instanceof Date)
                                        cellFormatNumber = 14;
                                     else if (rawValue instanceof Number)
                                        cellFormatNumber = 2;
                                 }
                            }
                            
                            // The cell properties are copied before the change, so the properties
                            // object the cell held before is not altered, and the cell is marked
                            // modified so the change is written.
                            if (cellFormatNumber != cell.getProperties().getFormatNumber()) {
                                    cell.setProperties(new ElementCellProps(cell, cell.getProperties()));
                                    cell.getProperties().setFormatNumber(cellFormatNumber);
                                    cell.setModified(true);
                            }

                            //Changing to check for null since will have null and empty string.
                            if (cell.getPendingValue() != null && rawValue != null && rawValue instanceof String && ((String) rawValue).isEmpty()) {
                                Formatter.FormatResult tempResult = tag.formatText(cell.getPendingValue(), format, locale, false, false);
                                net.evsavo.xmlreport.xsnv.StackRun currRun = this.runStack.current();
                                if (currRun.getFormat().toString() != null && !currRun.getFormat().toString().equals(tempResult.getText())) {
                                    this.runStack.current().setFormat(tempResult);
                                }
                                cell.setValue((Object) null);
                            }
                            
                            // Only numbers, dates and EvsavoDateTime are stored as typed cell
                            // values. Anything else makes the cell untyped text.
                            if (rawValue instanceof Number || rawValue instanceof Date || rawValue instanceof EvsavoDateTime) {
                                DebugSupport.trapIf( (rawValue instanceof Date));
                                cell.setValue(rawValue);
                                // Value type 2 is left as it is. Otherwise 1 marks a number and 6
                                // a date or time.
                                if (cell.getValueType() != 2) {
                                    if (rawValue instanceof Number)
                                        cell.setValueType( (byte) 1);
                                    else
                                        cell.setValueType( (byte) 6);
                                }
                                // In spreadsheet output a typed value goes into the cell itself
                                // and is not inserted as text. A pattern, or an empty or '@'
                                // format, on a typed tag forces text after all.
                                addAsText = !isExcelTemplate || cell.getValueType() == 0;

                                if (!addAsText && hasType) {
                                    if (tag.getAttribute("pattern") != null && tag.getAttribute("pattern").length() > 0)
                                        addAsText = true;
                                    else
                                        addAsText = (format == null || format.length() == 0 || format.indexOf('@') != -1);
                                }

                                // Written as a cell value: the formatted result is kept only as
                                // run format, and only when no condition will set formatting
                                // later. In spreadsheet output a type attribute also blocks it.
                                if (!addAsText) {
                                    if (!tag.containsAttribute("condition")
                                        && (!isExcelTemplate || !hasType)) {
                                        runStack.current().setFormat(result);
                                    }
                                }
                            } else
                                cell.setValueType( (byte) 0);
                        }
                    }
                }
            }
        }
        catch (DataSourceException e) {
            // if exception, then not found (and we are not ignoring them, default to show that node
            if (!errorHandler.ignore(tag, e)) {
                // beef up message
                if (e.getTag() == null)
                    e.setProperties(tag);
                LOG.error("processOut", e);
                throw e;
            }
            return li;
        }
        catch (java.lang.NumberFormatException e) {
            if (!errorHandler.ignore(tag, e)) {
                LOG.error("processOut", e);
                throw e;
            }
            return li;
        }
        catch (IOException e) {
            if (!errorHandler.ignore(tag, e)) {
                LOG.error("processOut", e);
                // IO errors can only come from reading PDF bytes here, so they are wrapped as a
                // DataSourceException with that message.
                throw new DataSourceException("Error processing PDF read from tag select",
                    e, 1);
            }
            return li;
        }

        ElementPara prevPara = runStack.current().getPara();
        ElementChar prevChar = runStack.current().getChar();
        ElementPara newPara = null;
        ElementChar newChar = null;

        // No open parent (the output is outside any paragraph): opens a new paragraph and char
        // copied from the current run, so the text has a container and keeps its style.
        if (body.getCurrentParent() == null) {
            if (prevPara != null)
                newPara = prevPara.copy(0, 0);
            else
                newPara = new ElementPara();

            if (prevChar != null)
                newChar = prevChar.copy(3, 0);
            else
                newChar = new ElementChar();

            body.add(newPara);
            body.add(newChar);

            runStack.current().setPara(newPara);
            runStack.current().setChar(newChar);
        }

        // display overrides everything...
        DocIterator rtn = applyDisplayCondition(tag.getAttribute("display"), result == null ? null : result.getText(), li, tag.getDatasource());
        // A display attribute replaces all output for the tag. The run is reset, and any typed
        // value already put in the cell is cleared so it does not show either.
        if (rtn != null) {
            runStack.current().reset();

            if (tableDepth != -1) {
                ElementCell cell = body.getCell(tableDepth);
                cell.setValue((Object) null);
                cell.setValueType( (byte) 0);
            }
            li = rtn;
        }
        else if (tag.containsAttribute("condition")) {
            li = applyConditionalFormatting2(li, tag, result == null ? "" : result.getText(), rawValue, false);
        }
        else if (result == null && report.isDebugMode()) {
            li = processElement(li, new ElementText("Nonexistent node: "
                + tag.toText()), true);
        }
        else if (addAsText && result != null && result.getText().length() > 0) {
            // The formatter asked for a colour, so a char element with that colour goes in ahead
            // of the text. The iterator it returns is not kept.
            if (result != null && result.getColor() != null) {
                ElementChar ch = runStack.current().getChar();
                ElementChar chrColor = (ch != null) ? new ElementChar(ch) : new ElementChar();
                chrColor.setColor(new ColorProperty(result.getColor()));
                processElement(li, chrColor, false);
            }
            li = insertText(li, result.getText());
        }

        // Closes the paragraph opened above. The saved newPara and newChar are set again because
        // nested processing may have changed the current run.
        if (newPara != null) {
            //we have added element -- put back so they can be removed with the tags
            //  Note this must use the original newElementPara/Char, if bdy was null,
            //  it may no longer be the current element.
            runStack.current().setPara(newPara);
            runStack.current().setChar(newChar);
            
            body.addEnd(new ElementParaEnd(newPara));
        }
        
        
        // Runs on every path that falls through, so an index entry right after the out tag picks
        // up the text just written.
        copyIndexEntry(body, li);
        return li;
    }
    
    /**
     * If the iterator is at an index entry and the body just got text, adds a copy of the entry holding that text.
     */
    private void copyIndexEntry(DocBody dest, DocIterator src)
    {
        // Only acts when the next template element is an index entry and the last body element is
        // the text just written. Otherwise nothing is consumed.
        if (! (src.current() instanceof ElementFieldIndexEntry))
            return;
        if (! (dest.getLast() instanceof ElementText))
            return;
        
        // nextElement advances the iterator past the entry, so the template's own entry is not
        // processed again. A copy with the output text is added instead.
        ElementFieldIndexEntry xe = (ElementFieldIndexEntry)src.nextElement();
        xe = new ElementFieldIndexEntry(xe, 3); // take a copy
        
        ElementText text = (ElementText)dest.getLast();
        xe.setText(text.getText());
        
        dest.add(xe);
    }

    /** add an element to the data.xml file.
     *
     * @param tag is the tag we are adding to data.xml.
     * @param text is any out tag we are formatting.
     * @throws DataSourceException
     * @throws TinyException
     */
    private net.evsavo.util.datawriter.DataWriterElement createDataElement(BaseTag tag, String text) throws DataSourceException,
        TinyException {
        // Data mode 0 means no data xml. Callers get null and must allow for it.
        if (report.getDataMode() == 0)
            return null;

        String name = tag.getAttribute("nickname");
        // A nickname in square brackets, such as "[Total]", is used without them: "Total". Names
        // that are empty after cleaning fall back to the tag's node name.
        if ((name.length() > 1) && (name.charAt(0) == '[') && (name.charAt(name.length() - 1) == ']'))
            name = name.substring(1, name.length() - 1);
        name = StringUtils.makeSafeElementName(name);
        if (name == null || name.length() == 0)
            name = tag.tagNodeName();
        net.evsavo.util.datawriter.DataWriterElement element = elementStack.getLast().addChild(name);
        // Mode bits: 4 copies every tag attribute, otherwise 2 writes only the select. Bit 1 also
        // adds the text when there is some.
        if ((report.getDataMode() & 4) != 0)
            for (Object o1 : tag.getAttributes().entrySet()) {
            Map.Entry entry = (Map.Entry) o1;
            element.addAttribute((String) entry.getKey(),
                (String) entry.getValue());
            }
        else if ((report.getDataMode() & 2) != 0) {
            DebugSupport.trap();
            element.addAttribute("select", tag.getNode());
        }
        if (((report.getDataMode() & 1) != 0) && ((text != null)))
            element.addText(text);

        return element;
    }

    /** apply any conditional formatting to the out we just wrote.
     *
     * @param li
     * @param tag
     * @param formattedText
     * @return
     * @throws DataSourceException
     * @throws InvalidImportException
     * @throws TagException
     * @throws OutputLimitationException
     * @throws TemplateParseException
     * @throws IOException
     * @throws TableForEachExpansionHandlerException
     */
    private DocIterator applyConditionalFormatting2 (DocIterator li, OutTag tag,
        String formattedText, Object rawValue, boolean isTemplate) throws DataSourceException, InvalidImportException,
        TagException, OutputLimitationException, TemplateParseException,
        IOException, TableForEachExpansionHandlerException {
        String property = null;
        try {
            if (!tag.containsAttribute("condition"))
                return li;
            property = tag.getAttribute("condition");
            // Rules are split on ";;", and each rule is "condition::formatting::stopIfTrue". The
            // formatting is split further on "//". Rules with fewer than two parts are skipped.
            String[] sets = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(property.trim(), ";;");
            if (sets.length == 0)
                return insertText(li, formattedText);

            // Two copies of the current char: preChar is changed by the matching rules, and
            // postChar restores the original style after the text.
            ElementChar preChar = new ElementChar(runStack.current().getChar());
            ElementChar postChar = new ElementChar(runStack.current().getChar());
            ElementCell cell = null;
            if (body.isInTable()) {
                cell = body.getCell(body.getTableDepth());
                // Type 7 is cleared to untyped as soon as any condition is present, before any
                // rule is evaluated.
                if (cell.getValueType() == 7)
                    cell.setValueType( (byte) 0);
            }

            for (String set : sets) {
                String[] conditionSet = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(set.trim(), "::");
                if (conditionSet.length < 2)
                    continue;

                String condition = conditionSet[0].trim();
                String formatting = conditionSet[1].trim();
                String stopIfTrue = conditionSet.length >= 3 ? conditionSet[2].trim()
                    : "false";

                // check condition is good format
                if (!condition.startsWith("=") ) {
                    LOG.warn(String.format("Condition [%s] doesn't start with [%s].  Fixing.", condition,
                        "="));
                    condition = "=" + condition;
                }

                // evaluate it
                MacroState wms = acquireMacroState();
                boolean result = MacroEvaluator.evaluateBoolean(condition, null, dataContext.getDataSource(tag.getDatasource()),
                    dataContext.getNodes(), locale, wms, properties);
                releaseMacroState(wms);
                if (!result)
                    continue;

                if (cell != null)
                    cell.setModified(true);

                String[] formatSettings = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(formatting.trim(), "//");
                for (String formatSetting : formatSettings) {
                    formatSetting = formatSetting.trim();

                    // handle the specific format specifier...
                    net.evsavo.xmlreport.xsnv.format.FormatProcessor formatProccesor = new net.evsavo.xmlreport.xsnv.format.FormatProcessor();
                    net.evsavo.xmlreport.xsnv.XsnvState xsnvState = createXsnvState(preChar, cell);
                    
                    formatProccesor.apply(formatSetting, tag, xsnvState, rawValue);
                    
                    // A format setting may replace the displayed text. An empty replacement keeps
                    // the previous text.
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(xsnvState.text))
                        formattedText = xsnvState.text;
                }

                if (stopIfTrue.equalsIgnoreCase("true"))
                    break;
            }

            // The styled char is emitted only when a rule changed it. The closing char is always
            // emitted unless isTemplate is set.
            if (!preChar.equals(postChar))
                li = processElement(li, preChar, true);
            li = insertText(li, formattedText);
            if (postChar != null && !isTemplate)
                li = processElement(li, postChar, true);
        }
        catch (Exception e) {
            // we are dorking with formatting so don't let an exception here take out the entire program -- just throw warning and continue.
            LOG.error("applyConditionalFormatting(" + property + ")", e);
            li = insertText(li, formattedText);
        }

        return li;
    }
    
    private net.evsavo.xmlreport.xsnv.XsnvState createXsnvState(ElementChar preChar, ElementCell cell) {
        net.evsavo.xmlreport.xsnv.XsnvState state = new net.evsavo.xmlreport.xsnv.XsnvState();
        state.character = preChar;
        state.cell = cell;
        state.locale = locale;
        state.setContext(this);
        state.header = header;
        
        return state;
    }
    

    /**
     * The paragraph and character elements in front of a removed block.
     */
    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar character = null;
    }
    
    /**
     * We want to get the paragraph and character element just above the current if block we are removing.
     * @return
     */
    private ParaCharPair findStartPoint()
    {
        // Finds the paragraph and char just before the removed block, so insertLeadingElements can
        // put the same style back in front of what follows.
        ParaCharPair start = new ParaCharPair();

        // At depth under 2 the last element is closed first. The check below then decides whether
        // there is a parent list to search.
        if (body.getDepth() < 2) {
            body.addEnd(body.getLast());
            body.setInside(false); // mark it as no longer in
        }

        if (body.getDepth() >= 2) {
            ListBody bodyParent = body.getList(body.getDepth()-2);
            
            // walk back to the last paragraph; stop at a table
            ListIterator<Element> it = bodyParent.listIterator(bodyParent.size());
                            
            // Walks back from the end of the parent list. The first paragraph found gives the
            // start, with its first char. A table stops the search with nothing found.
            while (it.hasPrevious()) {
                Element elem = it.previous();
                if (elem instanceof ElementPara) {
                    start.para = (ElementPara)elem;
                    // find the first character element
                    for (Object elem2 : start.para.getChildren()) {
                        if (elem2 instanceof ElementChar) {
                            start.character = (ElementChar)elem2;
                            break;
                        }
                    }
                    break;
                } else if (elem instanceof ElementTable) {
                    DebugSupport.trap();
                    break;
                }
            }
        } else
            DebugSupport.trap();
    
        DebugSupport.trapIf(start.para == null || start.character == null);
        return start;
    }

    /**
     * Process a query tag.
     *
     * @param li is the iterator at the query tag.
     * @param tag is the query tag.
     */
    private DocIterator processQuery(DocIterator li, QueryTag tag) throws DataSourceException, TinyException {
        try {
            boolean resultExists = dataContext.getDataSource(tag.getDatasource()).addQuery(tag, dataContext.getNodes());

            errorHandler.check(tag, (resultExists) ? Boolean.valueOf(true) : null, dataContext.getDataSource(tag.getDatasource()),
                dataContext.getNodes());
            // Marks this position in the body before the data element is written.
            body.mark(li);

            createDataElement((BaseTag) tag, (String) null);
        }
        catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                LOG.error("processQuery", dse);
                throw dse;
            }
            return li;
        }

        return li;
    }

    /**
     * Process a set tag.
     *
     * @param li is the iterator at the set tag.
     * @param tag is the set tag.
     */
    private DocIterator processSet(DocIterator li, SetTag tag) throws DataSourceException, TinyException {
        try {
            MacroState wms = acquireMacroState();

            DataSourceNode top = dataContext.getDataSource(tag.getDatasource());
            top.addSet(tag, dataContext.getNodes(), LocaleResolver.resolveLocale(report, locale),
                wms);

            releaseMacroState(wms);
            // The value the set tag stored is read back from the report parameters under the var
            // name, so the error handler can see whether it was set.
            Object rawValue = report.getParameters().get(tag.getAttribute("var"));
            errorHandler.check(tag, rawValue, dataContext.getDataSource(tag.getDatasource()),
                dataContext.getNodes());
            createDataElement((BaseTag) tag, (String) null);
            body.mark(li);
        }
        catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                LOG.error("processSet", dse);
                throw dse;
            }
        }

        return li;
    }

    /** process an if tag during a processTemplate call.
     *
     * @param li is the data context for the template.
     * @param tag is the IF tag.
     * @return the li to continue processing from.
     * @throws DataSourceException
     * @throws InvalidImportException
     * @throws IOException
     * @throws OutputLimitationException
     * @throws TagException
     * @throws TemplateParseException
     * @throws TinyException
     * @throws TableForEachExpansionHandlerException
     */
    private DocIterator processIf(DocIterator li, IfTag tag) throws DataSourceException, InvalidImportException,
        IOException, OutputLimitationException, TagException,
        TemplateParseException, TinyException, TableForEachExpansionHandlerException {
        boolean exists;
        int stackSize;
        String ds = tag.getDatasource();
        DataSourceNode top = dataContext.getDataSource(ds);
        DataSourceNode[] nodes = dataContext.getNodes();
        try {
            MacroState wms = acquireMacroState();

            exists = top.isIf(tag, nodes, wms);

            releaseMacroState(wms);
        }
        catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                LOG.error("processIf", dse);
                throw dse;
            }
            // A data-source error the handler ignores counts as a false condition: the block is
            // skipped without the removal flag.
            skipRemovedBlock(tag, li, false);
            return li;
        }
        
        // A false if right after a forEach suppresses output.
        if (!exists && isPrecededByForEach(tag)) {
            suppressOutput = true;
        }
        errorHandler.check(tag, (exists) ? Boolean.valueOf(true) : null, top, nodes);
        // find out where we will insert the leading elements.
        ParaCharPair start = findStartPoint();
        boolean removed = body.removeTag(li, true);

        net.evsavo.util.datawriter.DataWriterElement elemDataXml = createDataElement((BaseTag) tag, (String) null);
        // The if's data element is pushed onto the stack so nested tags write under it while the
        // block runs.
        if (elemDataXml != null) {
            elemDataXml.addAttribute("value", (exists) ? "true" : "false");
            elementStack.add(elemDataXml);
        }
        
        if (exists) {
            // True branch: the run state is pushed and processing continues inside the block.
            // currentTag, pendingDepth and depth are reset, so a return from nested processing
            // does not act on stale if state.
            runStack.push(tag, false);

            // this just causes problems
            if (body.getCurrentParent() instanceof ElementPara && li.current() instanceof ElementPara)
                body.pop();

            // clear the elementif in case we "fall out" of one of the recursive processElement calls.
            currentTag = null;
            pendingDepth = -1;
            depth = -1;
            return li;
        }

        stackSize = runStack.current().getLevel();
        // Level read before skipping. The data element is popped only when skipping left the run
        // stack at the same level, and the root element is never removed.
        skipRemovedBlock(tag, li, removed);
        // drop the data xml element only if the run stack level is unchanged.
        if (elementStack != null && elementStack.size() > 1 && stackSize == runStack.current().getLevel())
            elementStack.removeLast();
        insertLeadingElements(li, start);

        // Removing the block can leave a paragraph holding only a char. Such a paragraph is
        // dropped unless it is the only child of a page header, or it sits in a table cell with
        // only paragraph ends before the cell end, since the cell needs it.
        if (li.current() instanceof ElementParaEnd && body.getCurrentParent() instanceof ElementPara && body.getLast() instanceof ElementChar
            && body.getCurrentList().size() == 1) {
            // only remove if not only char.
            boolean doRemove = true;
            if (((ElementPara) body.getCurrentParent()).getParent() instanceof PageHeader) {
                PageHeader headerParent = (PageHeader) ((ElementPara) body.getCurrentParent()).getParent();

                doRemove = headerParent.getChildren().size() != 1;
            }
            if (body.isInTable()) {
                doRemove = false; // do not remove in table cell -- it will remove the <cptcell>, which have to be there.

                DocIterator di = li.copy();
                while (di.hasNext()) {
                    Element next = di.nextElement();
                    if (next instanceof ElementCellEnd)
                        break;
                    if (!(next instanceof ElementParaEnd)) {
                        doRemove = true; // not end cell, not paraend, means we have
                        break;
                    }
                }
            }
            if (doRemove) {
                body.pop();
                body.clearCurrent();
                body.setInside(true);
            }
        }

        // this just causes problems
        if (body.getCurrentParent() instanceof ElementPara && li.current() instanceof ElementPara) {
            // remove any char we might have left behind
            if (body.getDepth() > li.getDepth())
                body.pop();
        }

        DebugSupport.trapIf(body.getDepth() == 1 && li.current() instanceof ElementText);
        return li;
    }
    
}
