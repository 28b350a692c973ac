/*
 * Expands template tags into the output document. expand is the single entry point: it verifies
 * the element and copies it through when its data source is unknown. Otherwise it validates the
 * tag once and dispatches on the tag's XML type to a handler. Out, import, link, bookmark and
 * chart tags evaluate against the shared DataContext and add elements to the context body, while
 * for-each, if and switch tags push an ExpansionState scope at their start and remove it at their
 * end. Every handler returns the DocIterator the caller must continue from, and loops rerun their
 * body by returning a fresh snapshot of the iterator saved at the start tag. Inside tables the
 * context's ForEachManager and LogicTagProcessor stacks hold the loop and branch state and the
 * CellMerger aligns copied cells, while evaluation failures go to the ErrorHandler, which either
 * rethrows them or records an Issue and lets processing continue.
 */
package net.evsavo.report.data;

import com.itextpdf.text.BadElementException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.ChartPart;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartXmlSupport;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.chartml.ChartSheetBuilder;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.DataModeWriter;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Log;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.report.data.exception.ForeachTagException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.foreach.CellRange;
import net.evsavo.report.data.foreach.ForEachBreakHandler;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.report.data.foreach.ForEachGroupType;
import net.evsavo.report.data.foreach.ForEachManager;
import net.evsavo.report.data.logic.CellSpan;
import net.evsavo.report.data.logic.LogicBlock;
import net.evsavo.report.data.logic.LogicGroup;
import net.evsavo.report.data.logic.LogicTagProcessor;
import net.evsavo.report.data.logic.LogicType;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.EndLinkTag;
import net.evsavo.tags.EndSwitchTag;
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
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.ValueFormatter;
import net.evsavo.util.Pair;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.whitespace.WhitespaceMode;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.PropertyValue;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.spreadsheet.conditional.ConditionalFormat;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.context.StyleMerger;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;

import org.apache.commons.io.IOUtils;

/**
 * All the tag processing is done here.
 */
class TagProcessor extends BaseElementExpander {
    private static final Log logger = Log.getLogger(TagProcessor.class);

    /**
     * Data-context stack shared with every evaluator built below; findNode(tag.getDatasource())
     * and nodesArray() on it also feed each errorHandler.check call.
     */
    private final DataContext nodeStack;
    /**
     * Filters tags whose data source the context's providers do not know; expand consults it
     * before validation so such tags are copied instead of evaluated.
     */
    private final DataSourceTagFilter sourceChecker;
    /**
     * One break handler given to every LEGACY ForEachGroup built in setLegacyGroup, so all scoped
     * loops of this processor share it.
     */
    private final ForEachBreakHandler tableHandler;
    /**
     * Style state handed to every DocumentImporter call, so successive imports by this processor
     * share it rather than each starting fresh.
     */
    private StyleMerger importState;
    /**
     * Writes the data-mode record of each tag: startTag may return an XmlWriter to which handlers
     * add attributes, and endTag closes the record of paired tags.
     */
    private DataModeWriter dataModeWriter;

    /**
     * Decides per tag and exception whether a failure is rethrown or recorded as an Issue and
     * skipped; expand also uses it for verify mode.
     */
    private ErrorHandler errorHandler;

    TagProcessor(DataProcessor context, DataContext nodeStack, ErrorHandler errorHandler) throws DataSourceException {
        super(context);
        this.nodeStack = nodeStack;
        // Built after super(context) because it needs the inherited bodyState; the filter and
        // data-mode writer below both read the context's data source providers.
        this.tableHandler = new ForEachBreakHandler(context, this.bodyState);
        this.errorHandler = errorHandler;
        this.sourceChecker = new DataSourceTagFilter(context.getDataSourceProviders());
        this.importState = new StyleMerger();
        this.dataModeWriter = new DataModeWriter(context.getReport(), context.getDataSourceProviders());
    }

    /**
     * Handle writing a value associated with an outtag element.
     */
    private DocIterator dispatchOut(OutTag tag, DocIterator si) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // Tags in a skipped section produce nothing and return si unchanged.
        if (context.isSkipped(tag))
            return si;            // this if structure must be skipped

        // output the text, image, template or pdf of the out tag.
        switch (tag.getAttribute("type")) {
            // Dispatch is on the raw type attribute: BITMAP and SVG share the image path, the
            // three template encodings share outTemplate, and any other value, such as NUMBER,
            // DATE or TIME, is formatted as text.
            case "BITMAP":
            case "SVG":
                return outBitmap(tag, si);
            case "BARCODE":
                return outBarcode(tag, si);
            case "TEMPLATE":
            case "BASE64_TEMPLATE":
            case "HEX_TEMPLATE":
                return outTemplate(tag, si);
            case "PDF":
                return outPdf(tag, si);
            default:
                return outText(tag, si);
        }
    }

    /**
     * Handle an out tag that comes back as a bitmap. The image is added to the DocModel.
     */
    private DocIterator outBitmap(final OutTag tag, DocIterator si) throws DataSourceException, IOException, TagException {
        ElementPict pict;

        try {
            // BitmapTagHandler yields the image stream; the display check runs before the
            // data-mode start, so a hidden tag leaves no record.
            InputStream data = new BitmapTagHandler(tag, nodeStack, context).evaluate();
            if (!TagDisplayChecker.isDisplayed(tag, data, context, nodeStack))
                return si;

            // The data-mode start is written even when the stream then turns out null or empty, in
            // which case no picture is added.
            dataModeWriter.startTag(tag, null);
            if (data == null || data.available() == 0)
                return si;
            // When the template already holds a picture at this spot, the new image reuses that
            // picture and the type attribute; otherwise the type comes from stringToTypeNoError on
            // an empty string.
            if (tag.getData() instanceof ElementPict)
                pict = new ElementPict(context.getHeader(), data, (ElementPict) tag.getData(), tag.getAttribute("type"));
            else
                pict = new ElementPict(context.getHeader(), data, tag, HtmlImage.stringToTypeNoError(""));
            // The picture stretches within default EdgeInsets and is marked as tagged output; the
            // stream is closed only after ElementPict has been built from it.
            pict.setStretch(new ElementPict.ElementStretch(new EdgeInsets()));
            pict.setTagged(true);
            data.close();
        }
        catch (DataSourceException e1) {
            // Shared error policy: a failure the handler will not ignore is logged and rethrown,
            // otherwise an Issue is recorded and the tag adds nothing.
            if (!errorHandler.ignore(tag, e1)) {
                logger.error("outBitmap", e1);
                throw e1;
            }
            String msg = "Error generating bitmap: " + e1.getMessage();
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return si;
        }

        // A duplicate of the picture is added rather than pict itself, and its description is the
        // evaluated alt text.
        ElementPict toAdd = ((ElementPict) Element.dup(pict));
        toAdd.setDescription(getImageAltText(tag));
        context.getBody().addElement(toAdd);
        return si;
    }

    /**
     * Takes an out tag and gets the alt-txt for the image.  Looks at the image-alt-text, then processes it, to determine what its final value should be.
     *
     * @param tag The out tag that we are finding the image-alt-text for
     * @return The image-alt-txt as calculated.  If nothing is there, or the select returned null, then the original image-alt-text is returned.
     * @throws DataSourceException
     */
    private String getImageAltText(final BaseTag tag) throws DataSourceException, TagException {
        // The attribute is treated as a select expression: a throwaway OutTag carries it with the
        // tag's datasource and TagValueEvaluator resolves it. Example: image-alt-text "Company
        // logo" whose evaluation returns null comes back as the literal "Company logo"; an empty
        // or missing attribute is returned unevaluated.
        String altImageText = tag.getAttribute("image-alt-text");
        if (!StringUtils.isNullOrEmpty(tag.getAttribute("image-alt-text"))) {
            Map<String, String> tempTagProps = new HashMap<>();
            tempTagProps.put("select", tag.getAttribute("image-alt-text")); // set select prop
            tempTagProps.put("datasource", tag.getAttribute("datasource")); //set datasource

            //create temporary out tag from this info
            OutTag tempOut = new OutTag(tempTagProps, true, false);

            //fetch the value from evaluator
            Object rawOut = new TagValueEvaluator(tempOut, nodeStack, context).evaluate();
            // A non-null result is converted with toString, so whatever type the evaluator returns
            // becomes text.
            altImageText = (rawOut == null) ? tag.getAttribute("image-alt-text") : rawOut.toString();
        }
        return altImageText;
    }

    /**
     * Handle an out tag that is a barcode result. The image is added to the DocModel.
     *
     * @param tag tag being processed
     */
    private DocIterator outBarcode(final OutTag tag, DocIterator si) throws DataSourceException, IOException, TagException {
        ElementPict pict;

        // The evaluated value is checked and then stringified, null becoming the empty string;
        // that string is what is encoded, recorded in data mode and used as the picture
        // description.
        Object rawVal = new TagValueEvaluator(tag, nodeStack, context).evaluate();
        errorHandler.check(tag, rawVal, nodeStack.findNode(tag.getDatasource()), nodeStack.nodesArray());
        String value = rawVal == null ? "" : rawVal.toString();
        if (!TagDisplayChecker.isDisplayed(tag, value, context, nodeStack))
            return si;

        dataModeWriter.startTag(tag, value);

        DocHeader destHdr = context.getHeader();
        // Fallback size in twips when neither a template picture nor width/height attributes
        // supply one.
        int widthTwips = 1440, heightTwips = 720; // defaults if nothing provided

        // if the data already holds a pict block, its image determines the width and height,
        // otherwise the width and height properties are used.
        if (tag.getData() instanceof ElementPict) {
            // The template picture's cached bytes are loaded only to read its extent; this pict is
            // replaced by the barcode picture built below.
            final ElementPict thumbnail = (ElementPict) tag.getData();
            ByteArrayInputStream stream = new ByteArrayInputStream(destHdr.getPicture(thumbnail.getCacheIndex()).getData());
            pict = new ElementPict(destHdr, stream, tag, 0);
            widthTwips = pict.getExtent().getWidth();
            heightTwips = pict.getExtent().getHeight();
        }
        else {
            // width and height go through Integer.parseInt, so a non-numeric attribute throws
            // NumberFormatException here, before the try below.
            if (tag.containsAttribute("width"))
                widthTwips = Integer.parseInt(tag.getAttribute("width"));
            if (tag.containsAttribute("height"))
                heightTwips = Integer.parseInt(tag.getAttribute("height"));
        }
        try {
            // Resolution comes from the default.image.dpi report property, 96 when it is absent,
            // and is passed to generateBarcode with the barcode-format attribute, the value and
            // the size.
            PropertyValue dpiPropValue = context.getReport().getProperties().get("default.image.dpi");
            int dpi = (dpiPropValue != null) ? dpiPropValue.getInt() : 96;
            byte[] data = TagUtils.generateBarcode(dpi, tag.getAttribute("barcode-format"), value, widthTwips, heightTwips);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);

            pict = new ElementPict(destHdr, stream, tag, 0);
            pict.setTagged(true);
            pict.setDescription(value);
            context.getBody().addElement((pict));
        }
        catch (Exception e) {
            // Any failure from generation or picture creation is wrapped as a DataSourceException
            // carrying the value; when it is not ignored, the tag's properties are attached before
            // it is logged and thrown.
            DataSourceException dse = new DataSourceException("Error generating barcode", value, e, 1);
            if (!errorHandler.ignore(tag, dse)) {
                dse.setProperties(tag);
                logger.error("outBarcode", dse);
                throw dse;
            }
            // Ignored failures record an Issue naming the value, for example Invalid barcode
            // '12AB', and add no picture.
            String msg = "Invalid barcode";
            if (value != null)
                msg = String.format("Invalid barcode '%s'", value);
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return si;
        }

        return si;
    }

    /**
     * Handle an out tag that comes back as a template containing text from an input file. The file is imported and
     * created in the DocModel.
     *
     * @param tag the outtag that we are processing
     * @throws IOException
     * @throws DataSourceException
     */
    private DocIterator outTemplate(final OutTag tag, DocIterator si) throws DataSourceException, TemplateParseException, TagException, OutputLimitationException, IOException, InvalidImportException {
        // The container supplies both the stream and its encoding; the encoding is passed on to
        // the importer unchanged.
        InputDataContainer cont = new InputContainerReader(tag, nodeStack, context).evaluate();
        InputStream data = cont.getInputStream();
        String encoding = cont.getEncoding();

        // decodeTemplate converts the stream according to the tag; a null result means there is
        // nothing to import and the tag adds nothing.
        if ((data = TagUtils.decodeTemplate(data, tag)) == null)
            return si;

        if (!TagDisplayChecker.isDisplayed(tag, data, context, nodeStack))
            return si;

        dataModeWriter.startTag(tag, null);

        // use-parent-format and inline count only when they hold a true string;
        // overwrite-parent-headers is normalised by TagPropUtil before importDocument compares it
        // with "none".
        boolean useParentFormat = StringUtils.isTrueString(tag.getAttribute("use-parent-format"));
        boolean inline = StringUtils.isTrueString(tag.getAttribute("inline"));
        String maintainParentHeaders = TagPropUtil.getOverwriteParentHeaderValue(tag.getAttribute("overwrite-parent-headers"));

        // Out-tag imports use FULL strip mode, no section placement and no file name, with
        // child-style use decided by BaseTag.useChildStyles from the tag and the report
        // properties.
        return importDocument(si, null, data, ImportTag.StripMode.FULL, null, encoding, BaseTag.useChildStyles(tag, context.getReport().getProperties()),
                useParentFormat, true, inline, maintainParentHeaders);
    }

    /**
     * Import a document.
     *
     * @param filename       name of file being imported
     * @param data           data to import
     * @param stripMode      how much of the imported doc we want to include (see ImportTag.StripMode)
     * @param sectionWhere   where to put the section
     * @param fromTag        true if called from an import tag, else it is from an out tag.
     * @return entry for this document
     */
    private DocIterator importDocument(DocIterator si, String filename, InputStream data, ImportTag.StripMode stripMode,
                                       String sectionWhere, String encoding, boolean useChildStyles,
                                       boolean useParentFormat, boolean fromTag, boolean inline, String maintainParentHeaders) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException {
        // A new DocumentImporter is made per call but importState is the processor-wide
        // StyleMerger; the last flag is true only when maintainParentHeaders equals "none", so a
        // null value gives false.
        return new DocumentImporter(context)
                .importTemplate(si, data, encoding, stripMode, sectionWhere, filename, useChildStyles,
                        useParentFormat, fromTag, inline, importState, "none".equals(maintainParentHeaders));
    }

    /**
     * Handle an out tag that is a PDF. We use an ElementPdf element to handle this.
     *
     * @param tag tag being processed
     */
    private DocIterator outPdf(final OutTag tag, DocIterator si) throws DataSourceException, IOException, TagException, InvalidImportException {
        // The value must evaluate to a byte array; any other type, including null, is only logged
        // at info level and nothing is added.
        Object rawVal = new TagValueEvaluator(tag, nodeStack, context).evaluate();
        if (logger.isDebugEnabled())
            logger.debug(String.format("%s: evaluated to '%s'", tag.safeToText(), TagUtils.truncateValue(rawVal)));
        if (!TagDisplayChecker.isDisplayed(tag, rawVal, context, nodeStack))
            return si;

        dataModeWriter.startTag(tag, null);

        // The bytes are wrapped in a stream for ElementPdf, which also receives the tag.
        if (rawVal instanceof byte[])
            context.getBody().addElement(new ElementPdf(tag, new ByteArrayInputStream((byte[]) rawVal)));
        else
            logger.info(String.format("%s: '%s' does't represent an array of PDF bytes", tag.safeToText(), TagUtils.truncateValue(rawVal)));

        return si;
    }

    /**
     * Handle an out tag that results in plain text. The text is formatted before we add it here.
     *
     * @param tag tag being processed
     */
    private DocIterator outText(final OutTag tag, DocIterator si) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException, IOException, TableForEachExpansionHandlerException {
        try {
            // Order matters: display check, then errorHandler.check, then unboxing, so the check
            // sees the value as evaluated while formatting works on the unboxed one.
            Object val = new TagValueEvaluator(tag, nodeStack, context).evaluate();
            if (logger.isDebugEnabled())
                logger.debug(String.format("%s: evaluated to '%s'", tag.safeToText(), TagUtils.truncateValue(val)));
            if (!TagDisplayChecker.isDisplayed(tag, val, context, nodeStack))
                return si;

            errorHandler.check(tag, val, nodeStack.findNode(tag.getDatasource()), nodeStack.nodesArray());
            val = EvsavoWrapper.unbox(val);
            // The data-mode record gets the value formatted with the tag's own format and the
            // context locale, before any cell-based format is chosen below.
            dataModeWriter.startTag(tag, tag.formatText(val, null, context.getLocale(), false, false).getText());
            // A null value still adds an empty text element, so the tag's parent and any condition
            // formatting in addTextElement still apply.
            if (val == null) {
                addTextElement("", tag, si);
                return si;
            }

            if (val == null) {
                addTextElement("", tag, si);
                return si;
            }
            boolean addAsText = true;

            ValueFormatter.FormattedValue result = null;
            Object rawValue = val;

            // These two drive the cell handling below; a tableDepth of -1 is treated as being
            // outside any table.
            boolean isExcelTemplate = context.getHeader().isExcelFormat();
            int tableDepth = context.getBody().findNestedTableLevel();
            String format = tag.getFormat();

            // With no format on the tag inside an Excel template cell, the cell's own number
            // format code is borrowed; if it has none, TIME tags get "hh:mm:ss a" and every other
            // type "General".
            if (format.isEmpty() && isExcelTemplate && tableDepth != -1) {
                String fmt = context.getHeader().getWorkbook().getFormatCode(context.getBody().getCellAt(tableDepth).getProps().resolveNumberFormat());
                if (fmt != null && fmt.length() > 0)
                    format = fmt;
                else {
                    if (tag.getAttribute("type").equals("TIME"))
                        format = "hh:mm:ss a";
                    else format = "General";
                }

            }

            //if the format is SHORT|MEDIUM... and they provided a specific pattern, we need to get rid of the format.
            String textFormat = format;
            // An explicit pattern attribute wins over the named styles SHORT, MEDIUM, LONG and
            // FULL: formatText then receives a null format instead of the style name.
            if (tag.containsAttribute("pattern") && (format.equals("SHORT") || format.equals("MEDIUM") || format.equals("LONG") || format.equals("FULL")))
                textFormat = null;

            Locale locale = context.getLocale();
            // result is the text written by default; it is recomputed below when a string value is
            // converted to a number or a date.
            result = tag.formatText(rawValue, textFormat, locale, false, false);
            if (logger.isDebugEnabled())
                logger.debug("formatText(" + rawValue + ", " + textFormat + ", " + locale + ")");

            // The converted format is used from here on, both for the number format registered on
            // the cell and for reformatting converted strings.
            if (format.length() > 0)
                format = OutTag.convertFormat(format);
            DocBody destBody = context.getBody();
            DocHeader destHdr = context.getHeader();
            if (tableDepth != -1) {
                final ElementCell cell = destBody.getCellAt(tableDepth);
                // A cell that already has content (isEmpty(true) false) is cleared of value and
                // type and the text is simply appended; only an empty cell gets a typed value and
                // a number format.
                if (!cell.isEmpty(true)) { //resets cell's value and data type
                    cell.setValue((Object) null);
                    cell.setCellType((byte) 0);
                }
                else {
                    // cellFormatNumber starts as the cell's current format; the branches below may
                    // replace it, and any change gives the cell its own props further down.
                    int cellFormatNumber = cell.getProps().resolveNumberFormat();
                    if (isExcelTemplate) {
                        String _fmt = destHdr.getWorkbook().getFormatCode(cell.getProps().resolveNumberFormat());
                        // A format is registered in the workbook only when the cell has no code of
                        // its own and the tag format is non-empty and not General.
                        if (_fmt.length() == 0 && format.length() > 0 && !format.contains("General")) {
                            cellFormatNumber = destHdr.getWorkbook().getOrAddNumberFormat(format);
                        }

                        // A format containing '@' blocks conversion and resets the cell type to 0,
                        // so the value stays text.
                        boolean okToConvert = (format != null && format.indexOf('@') == -1);
                        if (!okToConvert) {
                            cell.setCellType((byte) 0);
                        }
                        //we can only take the string and convert it to these types.
                        else if (rawValue instanceof String) {
                            // String values are tried first as a localized number, then as a date
                            // for the tag's type and format; a successful parse replaces rawValue
                            // and reformats result with the converted format. Example: "12.5" with
                            // format "0.00" becomes a Number when parseLocalized accepts it for
                            // the locale.
                            Number num = NumberUtils.parseLocalized((String) rawValue, locale);
                            if (num != null) {
                                rawValue = num;
                                result = tag.formatText(rawValue, format, locale, false, false);
                            }
                            else {
                                Object date = StringTagFormatter.dataToRaw((String) rawValue, tag.getAttribute("type"), format, locale, false);
                                if (date instanceof Date) {
                                    rawValue = date;
                                    result = tag.formatText(rawValue, format, locale, false, false);
                                }
                            }
                        }
                    }
                    else if (format.length() > 0) {
                        // Outside Excel templates a non-empty format is always registered on the
                        // workbook.
                        cellFormatNumber = destHdr.getWorkbook().getOrAddNumberFormat(format);
                    }

                    boolean hasType = tag.getAttribute("type") != null && tag.getAttribute("type").length() > 0;
                    // When no format is known, the type attribute picks a built-in format id,
                    // CURRENCY registering a dollar format; without a type, Date values get id 14
                    // and Number values id 2.
                    if (format.length() == 0) {
                        //uses the format from the out tag's type attribute
                        if (hasType) {
                            switch (tag.getAttribute("type")) {
                                case "NUMBER":
                                    cellFormatNumber = 3;
                                    break;
                                case "CURRENCY":
                                    cellFormatNumber = destHdr.getWorkbook().getOrAddNumberFormat("\"$\"#,##0.00");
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
                        }
                        else if (rawValue instanceof Date)
                            cellFormatNumber = 14; //14==date
                        else if (rawValue instanceof Number) {
                            cellFormatNumber = 2;
                        }
                    }

                    //if we found a format other than the one currently on the cell.
                    if (cellFormatNumber != cell.getProps().resolveNumberFormat()) {
                        cell.setProps(new ElementCellProps(cell, cell.getProps())); //expand it to its own format.
                        cell.getProps().setNumberFormat(cellFormatNumber); //add new format
                        cell.setConditionalFormatApplied(true);
                    }

                    // The value is cleared first, so a value that is neither number nor date
                    // leaves the cell empty with type 0.
                    cell.setValue((Object) null);

                    // Numbers, Dates and EvsavoDateTime values are stored in the cell with type 1
                    // for numbers and 6 for the others, except that a cell already of type 2 keeps
                    // that type.
                    if (rawValue instanceof Number || rawValue instanceof Date || rawValue instanceof EvsavoDateTime) {
                        DebugException2.breakIf(!(rawValue instanceof Date));
                        cell.setValue(rawValue);

                        //unless the cell is declared a string, set the type from the value.
                        if (cell.getCellType() != 2) {
                            if (rawValue instanceof Number)
                                cell.setCellType((byte) 1);
                            else
                                cell.setCellType((byte) 6);
                        }

                        // Outside Excel templates, or when the cell type is 0, the text is always
                        // written; in an Excel template the typed value may be enough.
                        addAsText = !isExcelTemplate || cell.getCellType() == 0;

                        //if we have a type attribute, a pattern or a text format writes out the text.
                        if (!addAsText && hasType) {
                            // With a type attribute, a pattern, or an empty or '@' format, still
                            // forces the text to be written beside the typed value.
                            if (tag.getAttribute("pattern") != null && tag.getAttribute("pattern").length() > 0) {
                                addAsText = true;
                            }
                            else {
                                addAsText = (format == null) || (format.length() == 0) || (format.indexOf('@') != -1);
                            }
                        }

                        //if none of the previous things applied the value is written as plain text, unless there is a condition
                        if (!addAsText && !tag.containsAttribute("condition") && !(isExcelTemplate && hasType)) {
                            // Plain path: the formatted text goes straight to processElement and
                            // the method returns, bypassing the tab and newline splitting of
                            // writeText and the condition formatting of addTextElement. Example:
                            // an Excel cell with no number format, no type, format "0.00" and
                            // value "12.5" parsed as a number gets type 1, addAsText stays false,
                            // and this path is taken.
                            ElementText textElem = new ElementText(result.getText());
                            return context.processElement(textElem, si);
                        }
                    }
                    else {
                        // Values of any other type keep cell type 0 and are written as text.
                        cell.setCellType((byte) 0);
                    }
                }
            }
            // Reached for cells that already had content, cells that must show text, and all
            // output outside tables.
            writeText(result.getText(), tag, si);
        }
        catch (DataSourceException | NumberFormatException | IOException e) {
            // DataSourceException, NumberFormatException and IOException share one policy; a
            // DataSourceException without a tag gets this tag attached before it is rethrown.
            if (!errorHandler.ignore(tag, e)) {
                if (e instanceof DataSourceException && ((DataSourceException) e).getTag() == null)
                    ((DataSourceException) e).setProperties(tag); //attach our tag before rethrowing
                logger.error("outText", e);
                throw e;
            }
            String msg = "Error generating out text: " + e.getMessage();
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return si;
        }
        return si;
    }

    /**
     * Splits text at tabs and newlines unless the lookup mode is IGNORE or TRIM or the output is
     * an Excel workbook, in which case the whole text becomes one element. A tab becomes an
     * ElementTab; a newline becomes an ElementEoln in LINEBREAK mode, or else a paragraph break
     * that ends the current paragraph and reopens copies of it and of its last character. Example:
     * "a", tab, "b" yields text "a", a tab element, then text "b"; the text before each break is
     * added even when it is empty.
     */
    private void writeText(String text, OutTag tag, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        StringBuffer textBuffer = new StringBuffer();
        WhitespaceMode expandOutSetting = context.getLookup();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // The break test combines the whitespace mode, the character and the output format;
            // characters that do not break are buffered.
            boolean breakForControlChars = expandOutSetting != WhitespaceMode.IGNORE && expandOutSetting != WhitespaceMode.TRIM && (ch == '\n' || ch == '\t') && !context.getHeader().isExcelFormat();
            if (!breakForControlChars) {
                textBuffer.append(ch);
            }
            else {
                addTextElement(textBuffer.toString(), tag, si);
                textBuffer.setLength(0);
                if (ch == '\t') {
                    context.processElement(new ElementTab(), si);
                }
                else {
                    if (expandOutSetting == WhitespaceMode.LINEBREAK) {
                        context.processElement(new ElementEoln(1), si);
                    }
                    else {
                        //newline as paragraph break
                        ElementChar charOn = context.getBody().findLastChar();
                        // The paragraph of the body's last character is closed, then copies of
                        // that paragraph and character are processed so the text after the newline
                        // starts a new paragraph shaped like it.
                        ElementPara paraOn = charOn.getElementPara();
                        context.processElement(new ElementParaEnd(paraOn), si);
                        context.processElement(paraOn.copy(1, 0), si);
                        context.processElement(charOn.copy(1, 0), si);
                    }
                }
            }
        }

        // Text after the last break, or the whole text when nothing split, is flushed here; an
        // empty remainder adds nothing.
        if (textBuffer.length() > 0)
            addTextElement(textBuffer.toString(), tag, si);
    }

    /**
     * Gives the text the tag's parent and processes it, then fetches the body's last element as
     * the ElementText to format, so a condition attribute is applied to the element now in the
     * body rather than the local one.
     */
    private void addTextElement(String text, OutTag tag, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        ElementText elementText = new ElementText(text);
        elementText.setParent(tag.getParent()); //copy over from the tag.
        context.processElement(elementText, si);
        elementText = (ElementText) context.getBody().getLastElement();

        if (tag.containsAttribute("condition")) {
            // ConditionalFormat receives the original text along with the element and a fresh
            // MacroState for this tag.
            ConditionalFormat.apply(context, nodeStack, tag, elementText, new MacroState(tag, context.getReport().getEventHandler()), text);
        }
    }

    /**
     * update nodeStack as we start processing a for-each tag in the template. New scope for data source path created
     * on top of current path.
     */
    private DocIterator handleForEach(ForEachTag tag, DocIterator si) throws DataSourceException, TagException {
        // A for-each recorded as the context's current tag is cleared when reached here; skipped
        // tags and tags that already own a scope (a merge group) return without evaluating.
        if (context.getForEachTag() != null && context.getForEachTag() == tag)
            context.setForEachTag((ForEachTag) null);
        if (context.isSkipped((Element) tag))
            return si;
        if (context.getForEachScope(tag) != null)
            return si; // part of a merge group
        // The body's last element goes to context.addElement before evaluation, on both the table
        // and the scoped path.
        context.addElement(bodyState.getLastElement());

        try {
            // ForEachEvaluator supplies the data iterator; its count is written into the data-mode
            // record as a count attribute.
            DataSourceIterator dsi = new ForEachEvaluator(tag, nodeStack, context)
                    .evaluate();
            assert dsi != null : "Iterator should not return null";
            errorHandler.check(tag, dsi, nodeStack.findNode(tag.getDatasource()), nodeStack.nodesArray());
            XmlWriter elemDataXml = dataModeWriter.startTag(tag, null);
            if (elemDataXml != null) {
                elemDataXml.addNamespace2("count", dsi != null ? Integer.toString(dsi.getCount()) : "0");
                dataModeWriter.addElement(elemDataXml, tag);
            }
            // Inside a table expansion the ForEachManager owns the group; otherwise a LEGACY group
            // is built for this tag alone.
            ForEachManager currentTableForEachExpansionHandler = context.peekExpansion();
            if (currentTableForEachExpansionHandler != null)
                return handleTableForEach(currentTableForEachExpansionHandler, tag, dsi, si);
            return handleScopedForEach(tag, dsi, si);
        }
        catch (Exception e) {
            // Any exception is rethrown unless ignored; an ignored failure records no Issue and
            // processing continues at si.
            if (!errorHandler.ignore(tag, e)) {
                logger.error("handleForEach", e);
                throw e;
            }
        }
        return si;
    }

    /**
     * Table path: a scope is pushed and bound to the manager's group for this tag, then the
     * manager decides whether the first iteration has data.
     */
    private DocIterator handleTableForEach(ForEachManager currentTableForEachExpansionHandler, ForEachTag tag, DataSourceIterator dsi, DocIterator si) throws ForeachTagException, DataSourceException {
        createTableForEachScope(currentTableForEachExpansionHandler, tag, si, dsi);
        return continueTableForEach(currentTableForEachExpansionHandler, tag, si);
    }

    /**
     * Scoped path: a new LEGACY group wraps the iterator, and its first next call decides whether
     * the body runs.
     */
    private DocIterator handleScopedForEach(ForEachTag tag, DataSourceIterator dsi, DocIterator si) throws ForeachTagException, DataSourceException {
        ExpansionState currentForEachScope = createForEachScope(tag, si, dsi);
        return continueScopedForEach(currentForEachScope, tag, si);
    }

    /**
     * When the manager reports data, the template cell holding the tag is copied into the current
     * output cell; without data nothing more happens here.
     */
    private DocIterator continueTableForEach(ForEachManager currentTableForEachExpansionHandler, ForEachTag tag, DocIterator si) throws ForeachTagException, DataSourceException {
        boolean containsData = currentTableForEachExpansionHandler.handleForEachTag(tag, si, nodeStack);
        if (containsData)
            copyForEachCell(tag);
        return si;
    }

    /**
     * Without data the group collapses to its start column and skipToEnd moves si to the end of
     * the loop, so an empty data set emits nothing for the body.
     */
    private DocIterator continueScopedForEach(ExpansionState scope, ForEachTag tag, DocIterator si) throws ForeachTagException, DataSourceException {
        boolean containsData = scope.group.next(si, nodeStack);
        if (containsData)
            copyForEachCell(tag);
        else {
            scope.group.collapseToStartColumn();
            scope.group.skipToEnd(si);
        }
        return si;
    }

    /**
     * Copy the cell holding the for-each tag to the current destination cell.
     *
     * @param tag the for-each tag
     */
    private void copyForEachCell(ForEachTag tag) {
        // Acts only for a tag inside a template cell; the current output cell is filled from that
        // cell via copyFrom.
        ElementCell srcCell = (ElementCell) tag.getParentOfType(Element.TYPE_CELL);
        if (srcCell != null) {
            ElementCell destCell = bodyState.getCurrentCell();
            // The vertical merge span and parent are read before copyFrom and restored after it,
            // so the output cell keeps its vertical merge state.
            int vMerge = destCell.getVertMergeSpan();

            // fill in the new cell start from the source
            ElementCell parent = destCell.getVertMergeParent();
            destCell.copyFrom(srcCell, false, true);
            // The cell is placed at the row's column span minus its own colspan; for example a row
            // spanning 5 columns with a 2-column cell puts it at index 3.
            destCell.setColumnIndex(bodyState.getCurrentRow().getColumnSpan() - destCell.getColSpan());
            destCell.setVertMergeSpan(vMerge);
            destCell.setVertMergeParent(parent);
            // The table's CellMerger then relates the template cell to its copy using this tag's
            // scope group.
            context.getMerger(srcCell.getRow().getTable()).processMerge(srcCell, destCell, context.getForEachScope(tag).group, context);
        }
    }

    /**
     * Order is required: the scope must exist before the group is attached, and the group before
     * its iterators are set according to its type.
     */
    private ExpansionState createForEachScope(ForEachTag tag, DocIterator si, DataSourceIterator dsi) {
        ExpansionState scope = newForEachScope(tag);
        setLegacyGroup(scope, tag);
        initScopeGroup(scope, dsi, si, scope.group.getGroupType());
        return scope;
    }

    private ExpansionState createTableForEachScope(ForEachManager currentTableForEachExpansionHandler, ForEachTag tag, DocIterator si, DataSourceIterator dsi) {
        ExpansionState scope = newForEachScope(tag);
        ForEachGroup group = currentTableForEachExpansionHandler.findGroupByStartTag(tag);
        if (group != null)
            scope.group = group;
        assert group != null : "Group should not be null for foreach tag inside table";
        initScopeGroup(scope, dsi, si, group.getGroupType());
        return scope;
    }

    /**
     * Pushes a data-source scope and resets it for a loop: no logic cursor, this tag, EXPANSION
     * mode and not yet expanding, which handleEndForEach sets later.
     */
    private ExpansionState newForEachScope(ForEachTag tag) {
        context.pushScope(); // push new data source context level
        ExpansionState scope = context.currentScope();
        scope.cursor = null;
        scope.tag = tag;
        scope.mode = ExpansionMode.EXPANSION;
        scope.expanding = false;
        return scope;
    }

    /**
     * Row-based groups resume from the context iterator at the current row index, keeping one
     * already set; other groups resume from a snapshot of si. restartForEach returns a snapshot of
     * this iterator for each further item.
     */
    private void initScopeGroup(ExpansionState scope, DataSourceIterator dsi, DocIterator si, ForEachGroupType expansionType) {
        ForEachGroup group = scope.group;
        if (expansionType == ForEachGroupType.ROW_BLOCK || expansionType == ForEachGroupType.ROW) {
            if (group.getBodyIterator() == null)
                group.setBodyIterator(context.getIterator(bodyState.getRowIndex()).snapshot());
        }
        else {
            group.setBodyIterator(si.snapshot());
        }
        group.setDataIterator(dsi);
    }

    /**
     * LEGACY groups use the shared tableHandler and an UNSET uniform range.
     */
    private void setLegacyGroup(ExpansionState scope, ForEachTag tag) {
        scope.group = new ForEachGroup(tag, ForEachGroupType.LEGACY, tableHandler);
        scope.group.setUniformRange(CellRange.UNSET);
    }

    /**
     * handle end for-each tag by jumping to its start tag
     */
    private DocIterator handleEndForEach(final EndForEachTag tag, DocIterator si) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // A missing scope, or a non-empty group that still has an unfinished child, leaves this
        // end tag without effect.
        ExpansionState scope = findScope(tag);
        if (scope == null)
            return si;
        if (!scope.group.isEmpty() && scope.group.hasUnfinishedChild())
            return si;
        ForEachTag startTag = scope.group.getStartTag();
        // Marks the scope as expanding and records the first end tag reached as the group's end.
        scope.expanding = true;
        if (scope.group.getEndTag() == null)
            scope.group.setEndTag(tag);

        ForEachGroupType expansionType = scope.group.getGroupType();
        // delete-row applies only to non-LEGACY groups: the current row goes to
        // context.addElement, and ROW and ROW_BLOCK groups also force-delete it.
        if (tag.isDeleteRow() && expansionType != ForEachGroupType.LEGACY) {
            deleteRow();
            if (expansionType == ForEachGroupType.ROW || expansionType == ForEachGroupType.ROW_BLOCK)
                bodyState.getCurrentRow().setForceDelete(true);
        }

        context.addElement(bodyState.getLastElement());
        ElementCell startCell = (ElementCell) (startTag.getParentOfType(Element.TYPE_CELL));
        ForEachManager currentTableForEachExpansionHandler = context.peekExpansion();
        // After a table-path end, the table's logic handler is popped once no expansion remains
        // and every logic group in it is complete.
        if (currentTableForEachExpansionHandler != null) {
            si = handleEndTableForEach(currentTableForEachExpansionHandler, si, scope, tag, startCell);
            if (context.peekExpansion() == null && context.peekTable() != null && context.peekTable().isAllComplete())
                context.popTable();
            return si;
        }
        return handleEndScopedForEach(si, scope, startCell);
    }


    private DocIterator handleEndTableForEach(ForEachManager currentTableForEachExpansionHandler, DocIterator si,
                                              ExpansionState scope, EndForEachTag endTag, ElementCell startCell) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, IOException {
        // Groups the current manager does not own fall back to the scoped path.
        if (!currentTableForEachExpansionHandler.hasGroup(scope.group))
            return handleEndScopedForEach(si, scope, startCell);
        ForEachGroup group = scope.group;
        ForEachTag startTag = (ForEachTag) scope.tag;
        boolean moreData = currentTableForEachExpansionHandler.handleEndForEachTag(endTag, si, nodeStack);
        // More data: row-based groups only end the row in the merger and carry on with si, while
        // other groups jump back via restartForEach.
        if (moreData) {
            if (group.getGroupType() == ForEachGroupType.ROW_BLOCK || group.getGroupType() == ForEachGroupType.ROW)
                return finishGroup(si, group);
            return restartForEach(scope, startTag, startCell);
        }
        // Out of data: a COLUMN group marks the end column, and other non-LEGACY groups pass the
        // first adjacent row block to their left, if any, to setEndRowGroup.
        if (group.getGroupType() == ForEachGroupType.COLUMN)
            currentTableForEachExpansionHandler.setEndColumn(true);
        else if (group.getGroupType() != ForEachGroupType.LEGACY) {
            List<ForEachGroup> adjacentRowBlockGroups = context.peekExpansion().getRowBlocksLeft(
                    bodyState.getRowIndex(), group.getInnerRange().left, true);
            if (!adjacentRowBlockGroups.isEmpty())
                context.setEndRowGroup(adjacentRowBlockGroups.get(0));
        }
        // Cells are merged here unless the group has already merged them.
        if (!group.hasMergedCells()) {
            CellMerger cellMerger = context.getMerger(currentTableForEachExpansionHandler.getTable());
            cellMerger.mergeCells();
        }
        // When the loop has no bottom bound and the current output table has no content, every row
        // and then the table itself are passed to context.addElement.
        if (group.getInnerRange().bottom == CellRange.UNSET &&
                bodyState.getCurrentTable() != null && bodyState.getCurrentTable().hasNoContent()) {
            for (int i = 0; i < bodyState.getCurrentTable().getRowCount(); i++) {
                final ElementRow row = bodyState.getCurrentTable().getRow(i);
                context.addElement(row);
            }
            context.addElement((Element) bodyState.getCurrentTable());
        }
        return finishScope(si, scope);
    }

    private DocIterator handleEndScopedForEach(DocIterator si, ExpansionState scope,
                                               ElementCell startCell)
            throws TagException, DataSourceException, OutputLimitationException,
            TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, IOException {
        ForEachTag startTag = (ForEachTag) scope.tag;
        // nextWithBreak advances the data iterator with the body state available for break
        // handling; true means another item follows.
        boolean moreData = scope.group.nextWithBreak(bodyState, si, nodeStack);
        if (moreData)
            return restartForEach(scope, startTag, startCell);
        return finishScope(si, scope);
    }

    private DocIterator restartForEach(ExpansionState scope, ForEachTag startTag, ElementCell startCell)
            throws OutputLimitationException, TemplateParseException,
            TableForEachExpansionHandlerException, InvalidImportException, DataSourceException, TagException, IOException {
        // A fresh snapshot of the iterator saved at the start replaces the caller's si, which is
        // what makes the loop body run again.
        DocIterator si = scope.group.getBodyIterator().snapshot();
        // For a start tag inside a cell, the merger of the table being expanded ends the current
        // row before the next item is set up.
        if (startCell != null)
            context.getMerger(context.peekExpansion().getTable()).endRow(bodyState.getRowIndex());
        finishForEachTag(si, startTag, startCell, scope.group);
        return si;
    }

    private DocIterator finishGroup(DocIterator si, ForEachGroup group) {
        // Ends the row in the merger; a ROW group always becomes the end row group, a ROW_BLOCK
        // group only when no adjacent row block lies to the right of the current cell.
        context.getMerger(context.peekExpansion().getTable()).endRow(bodyState.getRowIndex());
        if (group.getGroupType() == ForEachGroupType.ROW)
            context.setEndRowGroup(group);
        else {
            List<ForEachGroup> adjacentRowBlockGroups = context.peekExpansion()
                    .getRowBlocksRight(bodyState.getRowIndex(), bodyState.getCellIndex(), true);
            if (adjacentRowBlockGroups.isEmpty())
                context.setEndRowGroup(group);
        }
        return si;
    }

    private DocIterator finishScope(DocIterator si, ExpansionState scope) throws OutputLimitationException,
            TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, DataSourceException, TagException, IOException {
        // Teardown runs in a fixed order: remove the scope, close its data-mode record, then copy
        // rows up to si.
        context.removeScope(scope);
        dataModeWriter.endTag(scope.tag);
        bodyState.copyRows(si);
        // The table is finished only for a legacy tag when the manager exists with all groups
        // done, no pop is delayed by the loop state, and the inner range is missing or has no
        // bottom bound; tableExpHandlerDoneExpanding being true also guarantees peekExpansion is
        // non-null for finishTable.
        boolean tableExpHandlerDoneExpanding = context.peekExpansion() != null && context.peekExpansion().allGroupsFinished();
        Pair<Boolean, Integer> delayedPop = context.getLoopState();
        boolean isDelayed = delayedPop.first;
        boolean foreachEndsOutsideOfTable = scope.group == null
                || scope.group.getInnerRange() == null || scope.group.getInnerRange().bottom == CellRange.UNSET;
        if (((ForEachTag) scope.tag).isLegacy() && tableExpHandlerDoneExpanding && !isDelayed
        && foreachEndsOutsideOfTable)
            context.finishTable(context.peekExpansion().getTable());
        return si;
    }

    private void alignRowOrderCells(ForEachTag startTag, ElementCell startCell) {
        // Only row-order loops positioned past the first cell and first row of a table map cells.
        // Example: at cell index 3 with a 2-cell template start row, template cells 0 and 1 are
        // mapped to output cells 0 and 1.
        boolean isNotFirstCellOrRow =
                bodyState.getCurrentTable() != null && bodyState.getCellIndex() > 0 && bodyState.getRowIndex() > 0;
        if (!startTag.isRowOrder() || !isNotFirstCellOrRow)
            return;
        ElementRow startRow = startCell.getRow();
        int numCells = Math.min(bodyState.getCellIndex(), startRow.getCellCount());
        for (int i = 0; i < numCells; i++) {
            final ElementCell srcStartCell = startRow.getCell(i);
            context.getMerger(srcStartCell.getRow().getTable()).mapCell(srcStartCell, bodyState.getCurrentRow().getCell(i));
        }
    }

    /**
     * Find the scope matching an end tag.
     */
    private ExpansionState findScope(final EndForEachTag tag) {
        return context.findExpansionScope(tag);
    }

    private void finishForEachTag(DocIterator si, ForEachTag startTag, ElementCell startCell, ForEachGroup group)
            throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // Column-order loops copy across and others copy down; a character is then inserted and
        // row-order cells aligned.
        if (startTag.isColumnOrder()) {
            copyColumnOrder(startTag);
        }
        else {
            copyRowCell(startTag, group);
        }
        insertChar(context, si);
        alignRowOrderCells(startTag, startCell);
    }

    /**
     * Insert a character element at the current position.
     */
    private void insertChar(ReportContext context, DocIterator si)
            throws OutputLimitationException,
            TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        // The body's character preceding the element si points at is processed again at the
        // current position.
        ElementChar chr = bodyState.findPrecedingChar(si.peek());
        context.processElement(chr, si);
    }

    // Handle <#foreach> with order of "column" i.e. copy elements across the page to create this item.
    private void copyColumnOrder(ForEachTag startTag) {
        ElementCell srcCell = (ElementCell) startTag.getParentOfType(Element.TYPE_CELL);
        if (srcCell != null) {
            ElementCell destCell = bodyState.getCurrentCell();

            // Pending merges are applied before the new cell is related to its template cell.
            context.getMerger(srcCell.getRow().getTable()).mergeCells();
            context.getMerger(srcCell.getRow().getTable()).processMerge(srcCell, destCell, context.getForEachScope(startTag).group, context);
        }
        ElementPara srcPara = (ElementPara) startTag.getParentOfType(Element.TYPE_PARA);
        if (srcPara != null) {
            // The body's last element is taken as the paragraph the new item starts in and
            // receives the template paragraph's style.
            ElementPara destPara = (ElementPara) bodyState.getLastElement();
            destPara.copyFrom(srcPara); // copy over the style information
        }
    }

    // Handle <#foreach> with order of "row" i.e. copy elements below to create this item.
    private void copyRowCell(ForEachTag startTag, ForEachGroup group) {
        // when end tag not in its own table row, cannot copy the whole cell to the destination
        ElementCell endFetCell = (ElementCell) group.getEndTag().getParentOfType(Element.TYPE_CELL);
        // When the end tag's cell has content before the end tag, the cell and paragraph are not
        // copied; the row copy and column placement still happen.
        boolean contentBeforeEndTag = endFetCell != null && endFetCell.hasContentBefore(group.getEndTag());

        // Create new table rows below the last row so far processed by the foreach.
        ElementRow srcRow = (ElementRow) startTag.getParentOfType(Element.TYPE_ROW);
        if (srcRow != null) {
            ElementRow destRow = bodyState.getCurrentRow();
            // The output row index is saved before copyFrom and restored after it, so the copied
            // row keeps its position.
            int prevRowIndex = destRow.getIndex();

            // make a copy of the row above to use for the next row in the iteration
            destRow.copyFrom(srcRow, false, true);
            destRow.setIndex(prevRowIndex);
        }

        ElementCell srcCell = (ElementCell) startTag.getParentOfType(Element.TYPE_CELL);
        if (srcCell != null) {
            ElementCell destCell = bodyState.getCurrentCell();

            if (!contentBeforeEndTag)
                destCell.copyFrom(srcCell, false, true);
            boolean groupIsSameCellLegacy = group != null && group.getGroupType() == ForEachGroupType.LEGACY
                    && group.getInnerRange().isSingleCell();
            // The column index is the row's column span minus 1 for a single-cell legacy group or
            // a group spanning several rows, else the span itself; for example a row spanning 4
            // columns gives index 3 or 4.
            boolean shouldAdjustColInd = groupIsSameCellLegacy || !group.getInnerRange().isSingleRow();
            int columnAdjust = shouldAdjustColInd ? 1 : 0;
            destCell.setColumnIndex(destCell.getRow().getColumnSpan() - columnAdjust);
            context.getMerger(srcCell.getRow().getTable()).processMerge(srcCell, destCell, context.getForEachScope(startTag).group, context);
        }

        ElementPara srcPara = (ElementPara) startTag.getParentOfType(Element.TYPE_PARA);
        if (srcPara != null && !contentBeforeEndTag) {
            ElementPara destPara = (ElementPara) bodyState.getLastElement();
            destPara.copyFrom(srcPara);
        }
    }

    /**
     * Handle an if tag: evaluate it and start a new logic scope.
     *
     * @param tag an if tag
     */
    private DocIterator handleIf(IfTag tag, DocIterator si) throws DataSourceException, TagException {
        if (context.isSkipped(tag))
            return si;

        LogicTagProcessor logicHandler = context.peekTable();
        // An order other than empty or content needs a table's LogicTagProcessor; outside a table
        // it is rejected with a TagException.
        if (logicHandler == null && !tag.getAttribute("order").isEmpty() && !tag.getAttribute("order").equals("content"))
            throw new TagException(10, "If tag with order of type " + tag.getAttribute("order") + " must be inside a table", tag);

        // A matching checkbox is updated before the tag is evaluated, from the data node's own
        // isIf result.
        checkCheckBox(tag);
        context.addElement(bodyState.getLastElement());

        boolean exists = false;
        try {
            exists = new IfEvaluator(tag,
                    nodeStack, context)
                    .evaluate();
            if (logger.isDebugEnabled())
                logger.debug(String.format("%s: evaluated to '%s'", tag.safeToText(), exists));
        }
        catch (DataSourceException e1) {
            if (!errorHandler.ignore(tag, e1)) {
                logger.error("handleIf", e1);
                throw e1;
            }
            String msg = "Error handling if tag: " + e1.getMessage();
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return si;
        }
        // errorHandler.check sees Boolean.TRUE for a true condition and null for a false one.
        errorHandler.check(tag, exists ? Boolean.TRUE : null, nodeStack.findNode(tag.getDatasource()), nodeStack.nodesArray());
        XmlWriter elemDataXml = dataModeWriter.startTag(tag, null);
        if (elemDataXml != null) {
            elemDataXml.addNamespace2("value", (exists ? "true" : "false"));
            dataModeWriter.addElement(elemDataXml, tag);
        }
        // setLogicGroup pushes the scope and, inside a table only, sets its cursor to the
        // handler's group for this tag; outside a table the cursor read next is whatever the new
        // scope holds.
        setLogicGroup(tag, logicHandler);
        LogicGroup logicGroup = context.currentScope().cursor;
        if (logicHandler != null)
            logicHandler.processIfTag(tag, logicGroup, exists);
        // False condition: outside a table setInForEach(true) is called; inside, a non-inline
        // group aligns its first block, and a group starting at column 0 with no bottom bound also
        // passes the current row to context.addElement.
        if (!exists) {
            if (logicHandler == null)
                context.setInForEach(true);
            if (logicHandler != null && !isInlineLogicGroup(logicGroup)) {
                alignLogicBlock(logicGroup.getFirstBlock());
                if (logicGroup.getBounds().left == 0 && logicGroup.getBounds().bottom == CellSpan.UNSET)
                    context.addElement(bodyState.getCurrentRow());
            }
        }
        return si;
    }

    private boolean isInlineLogicGroup(LogicGroup logicGroup) {
        // Only CONTENT groups can be inline. A single-cell group is inline unless content sits
        // before its start or after its end; a multi-cell group is inline only with content after
        // its end and a bottom bound set.
        if (logicGroup.getType() != LogicType.CONTENT)
            return false;
        if (logicGroup.isSingleCell()) {
            if (logicGroup.getCurrentBlock().isContentAfterEnd() || logicGroup.getCurrentBlock().isContentBeforeStart())
                return false;
        }
        else if (!logicGroup.getCurrentBlock().isContentAfterEnd() || logicGroup.getBounds().bottom == CellRange.UNSET)
            return false;
        return true;
    }

    /**
     * Only inside a table is the scope's cursor set to the handler's start group and activated.
     */
    private void setLogicGroup(IfTag tag, LogicTagProcessor logicHandler) {
        context.pushScope(); // push new data source context level
        context.currentScope().tag = tag;
        context.currentScope().mode = ExpansionMode.LOGIC;
        if (logicHandler != null) {
            context.currentScope().cursor = logicHandler.findStartGroup(tag);
            context.currentScope().cursor.setActive(true);
        }
    }

    /**
     * Unlike an if, the switch result is stored as the scope value for evaluateCase, and
     * setInForEach(true) is called before any case decides.
     */
    private void beginSwitch(SwitchTag tag, Object result, LogicTagProcessor logicHandler) {
        context.pushScope(); // push new data source context level
        context.currentScope().value = result;
        context.currentScope().tag = tag;
        context.currentScope().mode = ExpansionMode.LOGIC;
        context.setInForEach(true);
        if (logicHandler != null) {
            context.currentScope().cursor = logicHandler.findStartGroup(tag);
            context.currentScope().cursor.setActive(true);
        }
    }

    /**
     * Acts only at the start of a cell: an empty output cell that is not under a BLOCK with
     * content outside it is passed to context.addElement, marked dropped first when
     * shouldDropLogicBlock says so.
     */
    private void alignLogicBlock(LogicBlock logicBlock) {
        if (!context.getBody().isAtCellStart())
            return;
        ElementCell currentCell = context.getBody().getCurrentCell();
        boolean blockTypeWithContentBeforeOrAfter =
                logicBlock.getLogicType() == LogicType.BLOCK
                        && logicBlock.hasContentOutside();
        if (currentCell != null && currentCell.isEmpty(true)
                && !blockTypeWithContentBeforeOrAfter) {
            if (shouldDropLogicBlock(logicBlock)) {
                currentCell.setDropped(true);
            }
            context.addElement(currentCell);
        }
    }

    /**
     * Without a table expansion nothing is dropped. Otherwise a BLOCK with no content outside, or
     * a CONTENT block with nothing before or after that spans every column, is dropped; in a
     * 4-column table, bounds left 0 and right 3 span the row.
     */
    private boolean shouldDropLogicBlock(LogicBlock logicBlock) {
        if (context.peekExpansion() == null) {
            return false;
        }
        ElementTable srcTable = context.peekExpansion().getTable();
        CellRange bounds = logicBlock.getBounds();
        boolean blockTypeWithNoContentBeforeOrAfter =
                logicBlock.getLogicType() == LogicType.BLOCK
                        && !logicBlock.hasContentOutside();
        boolean contentWithNoContentBeforeOrAfter =
                logicBlock.getLogicType() == LogicType.CONTENT
                        && !logicBlock.isContentBeforeStart()
                        && !logicBlock.isContentAfterEnd();
        boolean contentTakesUpWholeRowWithNoContentBeforeOrAfter =
                contentWithNoContentBeforeOrAfter
                        && bounds.left == 0
                        && bounds.right == srcTable.getColumnCount() - 1;
        return blockTypeWithNoContentBeforeOrAfter
                || contentTakesUpWholeRowWithNoContentBeforeOrAfter;
    }

    /**
     * If the current list body holds a content control that is a checkbox whose name equals the
     * tag's nickname attribute, its checked state is set from the data node's isIf; otherwise
     * nothing changes.
     */
    private void checkCheckBox(IfTag tag) throws DataSourceException {

        // if the last element appears to be a checkbox.
        ListBody elemBody = context.getBody().getCurrentListBody();
        if (elemBody.hasType(Element.TYPE_CONTENT_CONTROL)) {
            ElementContentControl prevForm = (ElementContentControl) elemBody.findByType(Element.TYPE_CONTENT_CONTROL);
            if (prevForm instanceof IElementFormCheckBox) {
                IElementFormCheckBox formCheckBox = (IElementFormCheckBox) prevForm;
                if (((formCheckBox.getName().equals(tag.getAttribute("nickname"))))) {
                    boolean check = nodeStack.findNode(tag.getDatasource()).isIf(tag, nodeStack.nodesArray(), new MacroState(tag, context.getReport().getEventHandler()));
                    formCheckBox.setChecked(check);
                }
            }
        }
    }

    /**
     * Inside a table the logic handler switches branches; outside, only an else at the same level
     * as the open if scope calls setInForEach with the negation of isSkipped for this tag.
     */
    private DocIterator handleElse(ElseTag tag, DocIterator si) {
        LogicTagProcessor logicHandler = context.peekTable();
        if (logicHandler != null)
            logicHandler.processElseTag(tag);
        else if (matchesTagLevel(BaseTag.IF, context.currentScope().tag, tag)) {
            context.setInForEach(!context.isSkipped(tag));
            if (logger.isDebugEnabled())
                logger.debug(String.format("%s: %s",
                        tag.safeToText(), context.isSkipped(tag) ? "skip" : "handle"));
        }
        // The data-mode record of the current scope's tag is closed at the else, whichever branch
        // runs.
        dataModeWriter.endTag(context.currentScope().tag);

        // A skipped else inside a table only realigns the current block's cell.
        if (logicHandler != null && context.isSkipped(tag)) {
            alignLogicBlock(context.currentScope().cursor.getCurrentBlock());
            return si;
        }
        // At a table end the current cell becomes the merge cell, and an empty one takes the
        // colspan of the else's horizontally merged template cell.
        if (logicHandler != null && bodyState.isAtTableEnd()) {
            context.setMergeCell(bodyState.getCurrentCell());
            alignElseCell(tag);
        }
        context.addElement(bodyState.getLastElement());
        return si;
    }

    /**
     * Only an empty output cell changes, and only when the else's template cell is horizontally
     * merged; that colspan is then copied.
     */
    private void alignElseCell(ElseTag tag) {
        ElementCell currentDestCell = bodyState.getCurrentCell();
        if (!currentDestCell.isEmpty(true))
            return;
        ElementCell srcCell = (ElementCell) tag.getParentOfType(Element.TYPE_CELL);
        if (srcCell != null) {
            if (!srcCell.isHorizMerged())
                return;
            currentDestCell.setColSpan(srcCell.getColSpan());
        }
    }

    private DocIterator handleEndIf(EndIfTag tag, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        // Inside a table the handler returns the finished group, or null while the group is still
        // open, and then the end tag does nothing more. Outside a table an end-if at a different
        // level from the open if throws at level 1 and returns when skipped at deeper levels.
        LogicTagProcessor logicHandler = context.peekTable();
        LogicGroup finishedLogicGroup = null;
        if (logicHandler != null) {
            finishedLogicGroup = logicHandler.processEndIfTag(tag);
        }
        else if (!matchesTagLevel(BaseTag.IF, context.currentScope().tag, tag)) {
            if (tag.getLevel() == 1)
                throw new TagException(31, "No matching If tag found for End-If tag", tag);
            else if (context.isSkipped(tag))
                return si;
        }

        if (finishedLogicGroup == null && logicHandler != null)
            return si;
        // delete-row force-deletes the current row when there is one and passes it to
        // context.addElement; deleteRow only warns outside a table.
        if (tag.isDeleteRow()) {
            if (bodyState.getCurrentRow() != null)
                bodyState.getCurrentRow().setForceDelete(true);
            deleteRow();
        }
        // setInForEach(false) runs once the end-if is accepted, before the table pop and the skip
        // check.
        context.setInForEach(false);

        // The table's logic handler is popped when all its groups are complete, any expansion has
        // finished, and either no output table is current or more than one table is stacked.
        boolean tableExpHandlerDoneExpanding = context.peekExpansion() == null || context.peekExpansion().allGroupsFinished();
        if (logicHandler != null && logicHandler.isAllComplete()) {
            if (tableExpHandlerDoneExpanding && (bodyState.getCurrentTable() == null || context.getTableStack().size() > 1))
                context.popTable();
        }
        if (context.isSkipped(tag))
            return si;

        if (logger.isDebugEnabled())
            logger.debug(String.format("%s:", tag.safeToText()));

        // Outside tables finishedLogicGroup is null, and findScopeForGroup is given that null.
        ExpansionState scope = context.findScopeForGroup(finishedLogicGroup);
        // For a finished CONTENT group whose first block has nothing before its start, when the
        // end tag lies outside all its blocks, the output cell's props are reset and it is
        // recopied from the end tag's template cell, keeping its column index.
        if (context.peekExpansion() != null && finishedLogicGroup != null) {
            if (finishedLogicGroup.findBlock(tag) == null) {
                if (isFinishedContentGroup(finishedLogicGroup)) {
                    ElementCell destCell, srcCell;
                    srcCell = (ElementCell) tag.getParentOfType(Element.TYPE_CELL);
                    destCell = bodyState.getCurrentCell();
                    if (srcCell != null && destCell != null) {
                        int priorIndex = destCell.getColumnIndex();
                        destCell.setProps((ElementCellProps) null);
                        destCell.copyFrom(srcCell, false, true);
                        destCell.setColumnIndex(priorIndex);
                    }
                }
            }
        }
        dataModeWriter.endTag(scope.tag);

        context.addElement(bodyState.getLastElement());

        // A character is inserted unless a BLOCK group (or no group) ends while the body is
        // outside a paragraph and the next element ends the last paragraph of its cell.
        boolean isParaEndOfCell = (si.peek() instanceof ElementParaEnd)
                && ((ElementParaEnd)si.peek()).getPara().getNext()==null;
        boolean currentlyInPara =
                ((finishedLogicGroup != null
                        && (finishedLogicGroup.getType() != LogicType.BLOCK))
                        || context.getBody().isInPara())
                        || !isParaEndOfCell;
        // Rows are copied up to si before the character is inserted and before the scope is
        // removed.
        bodyState.copyRows(si);
        if (currentlyInPara)
            insertChar(context, si);
        context.removeScope(scope);
        return si;
    }

    /**
     * True only for CONTENT groups whose first block has nothing before its start.
     */
    private boolean isFinishedContentGroup(LogicGroup finishedLogicGroup) {
        if (finishedLogicGroup.getType() != LogicType.CONTENT)
            return false;
        if (finishedLogicGroup.getFirstBlock().isContentBeforeStart())
            return false;
        return true;
    }

    /**
     * Helper for handleEndIf. Checks whether the If tag is in a row above its corresponding EndIf.
     *
     * @param ifTag    the if tag from the file
     * @param endIfTag the endif tag from the file
     * @return true if the if is above the end, false if it is at or below.
     */
    @SuppressWarnings("UnusedDeclaration")
    private boolean isIfAboveEndIf(IfTag ifTag, EndIfTag endIfTag) {
        // Compares the template row indexes of the two tags' cells; a tag outside any cell counts
        // as not above.
        ElementCell ifCell = (ElementCell) ifTag.getParentOfType(Element.TYPE_CELL);
        ElementCell endIfCell = (ElementCell) endIfTag.getParentOfType(Element.TYPE_CELL);
        if (ifCell == null || endIfCell == null)
            return false;
        else
            return ifCell.getRow().getIndex() < endIfCell.getRow().getIndex();
    }

    private DocIterator handleSwitch(SwitchTag tag, DocIterator si) throws DataSourceException, TagException {
        if (context.isSkipped(tag))
            return si;
        LogicTagProcessor logicHandler = context.peekTable();
        Object result;
        try {
            // SwitchTagHandler gives the switch result; evaluation errors follow the
            // ignore-or-rethrow policy.
            result = new SwitchTagHandler(tag, nodeStack,
                    context)
                    .evaluate();
        }
        catch (DataSourceException e1) {
            if (!errorHandler.ignore(tag, e1)) {
                logger.error("handleSwitch", e1);
                throw e1;
            }
            String msg = "Error handling switch tag: " + e1.getMessage();
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return si;
        }
        // The result is checked and stored as the scope value before the data-mode record, which
        // carries a value attribute only for a non-null result.
        errorHandler.check(tag, result, nodeStack.findNode(tag.getDatasource()), nodeStack.nodesArray());
        beginSwitch(tag, result, logicHandler);
        XmlWriter elemDataXml = dataModeWriter.startTag(tag, null);
        if (elemDataXml != null) {
            if (result != null)
                elemDataXml.addNamespace2("value", (result.toString()));
            dataModeWriter.addElement(elemDataXml, tag);
        }
        return si;
    }

    private DocIterator handleCase(CaseTag tag, DocIterator si) throws DataSourceException, TagException {
        LogicTagProcessor logicHandler = context.peekTable();
        // The case is evaluated before the skip check, so its expression runs even in a skipped
        // section; in a table, processCaseTag receives the result.
        boolean result = evaluateCase(tag);
        if (logicHandler != null) {
            logicHandler.processCaseTag(tag, result);
            context.setInForEach(false);
        }
        else if (matchesTagLevel(BaseTag.SWITCH, context.currentScope().tag, tag))
            context.setInForEach(false);
        if (context.isSkipped(tag))
            return si;
        // Once a case has made the scope active, later cases call setInForEach(true) and cannot
        // become active, so only the first matching case takes effect.
        if (context.currentScope().active) {
            context.setInForEach(true);
            return si;
        }
        // Otherwise this case's result becomes the scope's active flag and setInForEach receives
        // its negation.
        context.currentScope().active = result;
        context.setInForEach(!result);
        return si;
    }

    private DocIterator handleEndSwitch(final EndSwitchTag tag, DocIterator si) {
        LogicTagProcessor logicHandler = context.peekTable();
        LogicGroup finishedLogicGroup = null;
        // As with end-if, the table handler returns the finished group; the table's logic handler
        // is popped only when no output table is current and all its groups are complete.
        if (logicHandler != null) {
            finishedLogicGroup = logicHandler.processEndSwitchTag(tag);
            context.setInForEach(false);
        }
        else if (matchesTagLevel(BaseTag.SWITCH, context.currentScope().tag, tag))
            context.setInForEach(false);
        ExpansionState scope = context.findScopeForGroup(finishedLogicGroup);
        if (logicHandler != null && bodyState.getCurrentTable() == null && logicHandler.isAllComplete())
            context.popTable();
        if (context.isSkipped(tag))
            return si;
        // The data-mode record is closed before the scope found for the group is removed.
        dataModeWriter.endTag(context.currentScope().tag);
        context.removeScope(scope);
        return si;
    }

    private DocIterator handleSet(final SetTag tag, DocIterator si) throws DataSourceException, TagException {
        if (context.isSkipped(tag))
            return si;

        try {
            // The set tag is evaluated for its effect on the data context; afterwards the body is
            // advanced with si.
            new SetTagHandler(tag, nodeStack, context).evaluate();
            dataModeWriter.startTag(tag, null);
            context.getBody().advanceBody(si);
            return si;
        }
        catch (DataSourceException e1) {
            if (!errorHandler.ignore(tag, e1)) {
                logger.error("handleSet", e1);
                throw e1;
            }
            String msg = "Error handling set tag: " + e1.getMessage();
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return si;
        }
    }

    private DocIterator handleQuery(final QueryTag tag, DocIterator si) throws DataSourceException, TagException {
        if (context.isSkipped(tag))
            return si;
        try {
            Object result = (new QueryTagHandler(tag, nodeStack, context).evaluate());
            // Only whether the query returned something is checked: Boolean.TRUE for a non-null
            // result, null otherwise.
            errorHandler.check(tag, result != null ? Boolean.TRUE : null, nodeStack.findNode(tag.getDatasource()), nodeStack.nodesArray());
            dataModeWriter.startTag(tag, null);
            return si;
        }
        catch (DataSourceException e1) {
            if (!errorHandler.ignore(tag, e1)) {
                logger.error("handleQuery", e1);
                throw e1;
            }
            String msg = "Error handling retreive data tag: " + e1.getMessage();
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return si;
        }
    }

    private DocIterator handleImport(ImportTag tag, DocIterator si) throws DataSourceException, IOException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        if (context.isSkipped(tag))
            return si;

        String filename;
        try {
            // ImportEvaluator gives the file name; evaluation errors follow the ignore-or-rethrow
            // policy.
            filename = new ImportEvaluator(tag, nodeStack, context).evaluate();
        }
        catch (DataSourceException e1) {
            if (!errorHandler.ignore(tag, e1)) {
                logger.error("handleImport", e1);
                throw e1;
            }
            String msg = "Error handling import tag: " + e1.getMessage();
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return si;
        }
        if (!TagDisplayChecker.isDisplayed(tag, filename, context, nodeStack))
            return si;

        errorHandler.check(tag, filename, nodeStack.findNode(tag.getDatasource()), nodeStack.nodesArray());

        // An empty evaluated name falls back to the default attribute; a name still empty means
        // nothing is imported and no data-mode record is written.
        if (StringUtils.isNullOrEmpty(filename) && tag.containsAttribute("default"))
            filename = tag.getAttribute("default");
        if (filename == null || filename.length() == 0)
            return si;

        XmlWriter elemDataXml = dataModeWriter.startTag(tag, null);
        // The value attribute holds the name before normalisation and cache mapping.
        if (elemDataXml != null)
            elemDataXml.addNamespace2("value", filename);

        filename = FileUtils2.normalizeSeparators(filename.trim());

        String cachedResourceExtension = null; // we use this to get the template type, since the file name ends in .resourceCache
        if (filename != null && filename.contains("file://resources/")) {
            String cachePath = ProcessReport.cacheHandler.getCachDir();
            String tmpFileName = filename.substring("file://resources/".length()) + ".resourceCache";
            cachedResourceExtension = ProcessReport.cacheHandler.getFileExtension(tmpFileName);
            filename = Paths.get(cachePath, tmpFileName).toString();
        }


        //  Get the file data
        String basedir = context.getReport().getProperties().getString("base.directory");
        // resolveUrl builds the connection string from which the access provider is chosen and the
        // import is read relative to base.directory.
        String url = resolveUrl(tag, filename, basedir);
        BaseAccessProvider provider;
        LoadStream data;
        try {
            provider = TagUtils.getAccessProvider(url, basedir);
            data = provider.readImport(url, basedir);
            // A file name reported by the loaded stream replaces the requested one for extension
            // detection, linking and the importer.
            if (data != null && !StringUtils.isNullOrEmpty(data.getFilename())) {
                filename = data.getFilename();
            }
        }
        catch (Exception e) {
            // Load failures are wrapped with the password scrubbed from the URL; ignored failures
            // record no Issue and import nothing.
            DataSourceException dse = new DataSourceException("Could not load file: " + StringUtils.scrubPassword(url),
                    e, 27);
            if (!errorHandler.ignore(tag, dse)) {
                logger.error("handleImport", dse);
                throw e;
            }
            return si;
        }

        String ext;
        if (cachedResourceExtension != null) {
            ext = cachedResourceExtension;
        }
        else {
            // The extension is the lowercased text after the last dot, or empty without a dot;
            // Report.DOCX gives docx.
            int ind = filename.lastIndexOf('.');
            ext = (ind > -1 ? filename.substring(ind + 1).toLowerCase() : "");
        }

        String type;
        if (tag.containsAttribute("type"))
            type = tag.getAttribute("type").toLowerCase();
        else
            type = "";

        // Document extensions and any name containing http import as templates unless the
        // lowercased type attribute is bitmap.
        boolean isKnownTemplate = (TagUtils.isDocumentExtension(ext) || filename.contains("http"))
                && !type.equals("bitmap");
        //  Import data according to the file type
        if (isKnownTemplate) {
            if (elemDataXml != null)
                dataModeWriter.addElement(elemDataXml, tag);

            // Defaults differ from out-tag templates: use-child-styles and use-parent-format are
            // on unless present and not true, while inline is off unless present and true.
            boolean useChildStyles = tag.getAttribute("use-child-styles") == null
                    || StringUtils.isTrueString(tag.getAttribute("use-child-styles"));
            boolean useParentFormat = !tag.containsAttribute("use-parent-format")
                    || StringUtils.isTrueString(tag.getAttribute("use-parent-format"));
            boolean isInline = tag.containsAttribute("inline") && StringUtils.isTrueString(tag.getAttribute("inline"));
            String maintainParentHeaders = TagPropUtil.getOverwriteParentHeaderValue(tag.getAttribute("overwrite-parent-headers"));

            // Import tags pass their own inline strip mode, the break attribute as section
            // placement and the resolved file name, with no encoding.
            si = importDocument(si, filename, data.getStream(), tag.getInlineMode(),
                    tag.getAttribute("break"), null, useChildStyles, useParentFormat, false, isInline, maintainParentHeaders);
            data.close();
            // Only this template branch calls endTag for the record started above.
            if (elemDataXml != null)
                dataModeWriter.endTag(tag);
        }
        else if (ext.equals("pdf")) {
            context.getBody().addElement(new ElementPdf(tag, data.getStream()));
            data.close();
        }
        else if (ext.equals("txt")) {
            // txt files are read whole, and importText's returned iterator becomes the method's
            // result.
            byte[] buf = IOUtils.toByteArray(data.getStream());
            data.close();
            return importText(buf, si);
        }
        else if (ImageHandler.CanHandle(ext) || type.equals("bitmap")) {
            // Pictures are built from the stream and extension; a linked picture records the file
            // name as its target, and the alt text is evaluated as for out tags.
            ElementPict block = ElementPict.create(tag, context.getHeader(), data.getStream(), ext);
            if (block.isLinked()) {
                DocHeader.PictData pd = context.getHeader().getPicture(block.getCacheIndex());
                pd.setTargetName(filename);
            }
            String altText = getImageAltText(tag);
            block.setDescription(altText);
            context.getBody().addElement(block);
            data.close();
        }
        else if (ImageHandler.CanHandle(ext) || ext.equals("bitmap")) {
            // nothing is added
        }
        else {
            // Unsupported extensions throw a TagException carrying the file name, or an empty
            // message when the name is empty.
            if (filename.length() == 0)
                throw new TagException(16,
                        "", tag);
            else
                throw new TagException(4,
                        filename, tag);
        }
        return si;
    }

    /**
     * Decodes the bytes with the platform default charset and adds them at the current position.
     * IGNORE mode adds the whole text as one element; otherwise tabs become ElementTab and
     * newlines become ElementEoln in NEWLINE mode or a paragraph break. Example: "x", newline, "y"
     * in PARAGRAPH mode gives text x, a paragraph end, a new paragraph and character, then text y.
     */
    private DocIterator importText(byte[] importData, DocIterator si) throws OutputLimitationException, TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, DataSourceException, TagException, IOException {
        //  Treat nicely so that newlines work properly
        String importText = new String(importData);
        // The character and paragraph are captured once before the loop, so every paragraph break
        // copies the same pair.
        ElementChar charOn = context.getBody().findLastChar();
        ElementPara paraOn = charOn.getElementPara();
        WhitespaceMode expandSetting = getExpandOutMode();
        if (expandSetting == WhitespaceMode.IGNORE)
            context.getBody().addElement(new ElementText(importText));
        else {
            int startIndex = 0;
            for (int i = 0; i < importText.length(); i++) {
                switch (importText.charAt(i)) {
                    case '\t':
                        si = context.processElement(new ElementText(importText.substring(startIndex, i)), si);
                        si = context.processElement(new ElementTab(), si);
                        startIndex = i + 1;
                        break;
                    case '\n':
                        si = context.processElement(new ElementText(importText.substring(startIndex, i)), si);
                        if (expandSetting == WhitespaceMode.NEWLINE) {
                            si = context.processElement(new ElementEoln(1), si);
                        }
                        else {
                            // newline as paragraph break
                            si = context.processElement(new ElementParaEnd(paraOn), si);
                            si = context.processElement(paraOn.copy(1, 0), si);
                            si = context.processElement(charOn.copy(1, 0), si);
                        }
                        startIndex = i + 1;
                        break;
                }
            }
            // Text after the last tab or newline is added; text ending in a break adds nothing
            // more.
            if (startIndex != importText.length())
                si = context.processElement(new ElementText(importText.substring(startIndex)), si);
        }
        return si;
    }

    /**
     * Maps the expand.out.text report property, compared exactly in lower case, to a
     * WhitespaceMode; any other value gives PARAGRAPH.
     */
    private WhitespaceMode getExpandOutMode() {
        WhitespaceMode expandSetting;
        switch (context.getReport().getProperties().getString("expand.out.text")) {
            case ("newline"):
                expandSetting = WhitespaceMode.NEWLINE;
                break;
            case ("ignore"):
                expandSetting = WhitespaceMode.IGNORE;
                break;
            case ("trim"):
                expandSetting = WhitespaceMode.TRIM;
                break;
            default:
                expandSetting = WhitespaceMode.PARAGRAPH;
                break;
        }
        return expandSetting;
    }

    private DocIterator handleLink(LinkTag tag, DocIterator si) throws DataSourceException, TagException {
        if (context.isSkipped(tag))
            return si;
        String val;
        try {
            // LinkEvaluator gives the target; the data-mode record gets it as value even when it
            // is empty.
            val = new LinkEvaluator(tag, nodeStack, context).evaluate();
        }
        catch (DataSourceException e1) {
            if (!errorHandler.ignore(tag, e1)) {
                logger.error("handleLink", e1);
                throw e1;
            }
            String msg = "Error handling link tag: " + e1.getMessage();
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return si;
        }
        XmlWriter elemDataXml = dataModeWriter.startTag(tag, null);
        if (elemDataXml != null)
            elemDataXml.addNamespace2("value", (val));
        // An empty target adds no link element.
        if (StringUtils.isNullOrEmpty(val))
            return si;
        //  Create a new link block
        ElementLink link = new ElementLink(val, tag.isBookmark() ? 1: 0);
        context.getBody().addElement(link);
        return si;
    }

    private DocIterator handleEndLink(final EndLinkTag tag, DocIterator si) {
        if (context.isSkipped(tag))
            return si;
        // create corresponding end link element
        context.getBody().addElement(new ElementLinkEnd());
        return si;
    }

    private DocIterator handleBookmark(final BookmarkTag tag, DocIterator si) throws DataSourceException, TagException {
        if (context.isSkipped(tag))
            return si;
        String val;
        try {
            // The same LinkEvaluator produces the bookmark name; an empty name adds no mark.
            val = new LinkEvaluator(tag, nodeStack, context).evaluate();
        }
        catch (DataSourceException e1) {
            if (!errorHandler.ignore(tag, e1)) {
                logger.error("handleBookmark", e1);
                throw e1;
            }
            String msg = "Error handling bookmark tag: " + e1.getMessage();
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return si;
        }
        if (StringUtils.isNullOrEmpty(val))
            return si;
        // The mark is registered on the context before it is added to the body.
        final ElementMark mark = new ElementMark(val, true);
        context.setMark(mark);
        context.getBody().addElement(mark);
        return si;
    }

    /**
     * Updates the URL in order to properly connect to the requested resource, using AccessProvider and any
     * connection-string of the tag.
     */
    private String resolveUrl(final BaseTag tag, String filename, String basedir) {
        // A name without ';' is wrapped as a Url= property; one containing ';' is taken as a
        // connection string already.
        String url = (filename.contains(";") ? filename : ("Url=" + filename));

        // merge the connection-string parameters of the tag into the url.
        if (tag.containsAttribute("connection-string")) {
            String connStr = tag.getAttribute("connection-string");
            // The provider is looked up from the tag's connection string first, then from the url;
            // with none the connection string is appended as is, otherwise both are parsed and
            // merged with the url's properties winning.
            BaseAccessProvider provider = TagUtils.getAccessProvider(connStr, basedir);
            if (provider == null)
                provider = TagUtils.getAccessProvider(url, basedir);
            if (provider == null) {
                url += (';' + tag.getAttribute("connection-string"));
            }
            else {
                Map<String, String> mapUrl = provider.getConnectionStringProperties(url);
                Map<String, String> mapConnStr = provider.getConnectionStringProperties(connStr);
                mapConnStr.putAll(mapUrl); // mapUrl settings override mapConnStr
                url = provider.createConnectionString(mapConnStr);
            }
        }

        //add if missing
        String protocol = StringUtils.getConnectionStringProperty(url, "AccessProvider");
        // Example: a/b.docx, when neither it nor the base directory is a URL, becomes
        // Url=a/b.docx;AccessProvider=FileSystem; while a URL in either gives
        // AccessProvider=AllHttp.
        if (StringUtils.isNullOrEmpty(protocol))
            url += ';' + "AccessProvider=" + (!FileUtils2.isUrl(filename) && !FileUtils2.isUrl(basedir) ?
                    "FileSystem;" : "AllHttp");

        return url;
    }

    /**
     * Inserts the chart of a chart tag into the resulting document.
     *
     * @param tag  the tag from the template
     * @param elem the ElementChart from the template.
     */
    private DocIterator handleChart(ChartTag tag, DocIterator si, ElementChart elem) throws DataSourceException, IOException, TagException, TemplateParseException {
        if (context.isSkipped(tag))
            return si;
        // The data set is built once and drives either path: a copied chart element when the
        // report keeps the same OpenXML, or rendering otherwise.
        dataModeWriter.startTag(tag, null);
        IChartDataSet data = new ChartDataSetBuilder(tag, nodeStack, context).evaluate();

        if (context.getReport().isSameOpenXml())
            return renderSameOpenXml(elem, data, si);
        else // create picture
            return renderChart(elem, tag, data, si);
    }

    /**
     * The template chart is duplicated so the data attaches to a copy, and ChartSheetBuilder
     * writes the data into it before it is added.
     */
    private DocIterator renderSameOpenXml(ElementChart elem, IChartDataSet data, DocIterator si) {
        // copy out the chart
        elem = (ElementChart) Element.dup(elem);
        elem.setChartData(data);
        new ChartSheetBuilder().writeChartData(elem);
        context.getBody().addElement(elem);
        return si;
    }

    private DocIterator renderChart(ElementChart elem, ChartTag tag, IChartDataSet data, DocIterator si)
            throws TagException, IOException, DataSourceException, TemplateParseException {
        // build ChartML
        Pair<Integer, Integer> dim = getChartDimensions(elem);
        // ChartML is built first at the template element's size, on both paths below; buildChartML
        // failures surface as RuntimeException.
        ChartModel chartml = buildChartML(tag, data, dim.first, dim.second);

        elem = (ElementChart)Element.dup(elem);
        DocHeader destHdr = context.getDocument().getHeader();
        try {
            // Data beyond isChartWithinLimits takes the chart-XML path: the copy's chart XML is
            // populated from the data, its drawing description updated, and the element added.
            // Data within the limits, or a failure of that path, goes on to image rendering.
            if (!isChartWithinLimits(tag, data)) {
                // Do classic chart render. Assign the classic chart.
                String populated = ChartXmlSupport.generateChartXml(elem.getChartXml(), (ChartTag) elem.getTag(), data, destHdr.getOfficeVersion());
                elem.setChartXml(populated);
                String xml = ChartXmlSupport.updateDrawingDescription(elem.getDrawingXml(), null);
                elem.setDrawingXml(xml);
                elem.setTagged(true);
                elem.setChartData(data);
                context.getBody().addElement(elem);
                return si;
            }
        }
        catch (TinyException | BadElementException e) {
            // A chart-XML failure is logged and the copy's chart XML cleared before image
            // rendering is tried.
            logger.error("Handle classic rendering", e);
            elem.setChartXml(null);
        }

        // render the chart to an image using ChartML
        try {
            ChartProvider provider = context.getReport().getChartProvider();
            // A missing ChartProvider ends rendering with a TagException.
            if (provider == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);

            int imageFormat = context.getReport().getChartRenderType();
            // The provider renders ChartML and data at the template size, locale, theme and the
            // report's render type; the stream becomes a picture with the same extent.
            ElementPict pict = new ElementPict(destHdr, provider.buildChart(chartml, data, dim.first, dim.second,
                    context.getLocale(), destHdr.getTheme(), imageFormat, destHdr).getStream(), tag, imageFormat);
            pict.setExtent(new Extent(dim.first, dim.second));
            // Excel output gets a fixed TextWrap and scale 1; other formats take the template's
            // scale.
            if (destHdr.isExcelFormat()) {
                pict.msoWrap = new TextWrap((byte) 110);
                pict.setScaleX(1L);
            }
            else
                pict.setScaleX(elem == null ? 0L : elem.getScaleX());
            pict.setTagged(true);
            context.getBody().addElement(pict);
        }
        finally {
            // The data set is closed after image rendering whether or not it succeeds.
            data.close();
        }
        return si;
    }

    private Pair<Integer, Integer> getChartDimensions(ElementChart elem) {
        return new Pair<>(elem.getExtent().getWidth(), elem.getExtent().getHeight());
    }

    private ChartModel buildChartML(ChartTag tag, IChartDataSet data, int width, int height) throws IOException, DataSourceException {
        ChartModel chartml;
        try {
            DocHeader destHdr = context.getDocument().getHeader();
            // The result is cast to ChartPart to set its width and height, then the data set
            // applies itself to the ChartML.
            chartml = ChartXmlSupport.buildChartTagResult(tag, data, destHdr.getOfficeVersion());
            ((ChartPart) chartml).setWidth(width);
            ((ChartPart) chartml).setHeight(height);
            data.applyChartML(chartml, destHdr);
        }
        catch (TinyException | BadElementException | TagException error) {
            throw new RuntimeException("Error processing ChartML for classic chart tag: " + tag.safeToText());
        }
        return chartml;
    }

    /**
     * Limits: at most 255 graphs, at most 4000 points for a 3D graph or 32000 otherwise, and at
     * most 256000 points in total, a graph's points being the sum over its series' plot points.
     * Example: two flat graphs of 30000 points each pass with a total of 60000, while one 3D graph
     * of 5000 points fails.
     */
    private boolean isChartWithinLimits(ChartTag tag, IChartDataSet data) {
        boolean okToDoChart;
        // limit the number of graphs, the points per graph and the total number of points.
        okToDoChart = true;
        if (data.graphs().size() > 255)
            okToDoChart = false;
        else {
            int totalPoints = 0;
            for (int i = 0; i < data.graphs().size(); i++) {
                IGraphDataSet thisGraph = data.graphs().get(i);
                boolean is3D = tag.is3D(i);
                int numPoints = 0;
                for (IChartSeries series : thisGraph.getSeries())
                    numPoints += series.getPlotPoints().length;

                // && binds tighter than ||, so this reads (3D and over 4000) or (flat and over
                // 32000); the scan stops at the first failing graph.
                if (is3D && numPoints > 4000 || (!is3D && numPoints > 32000))
                    okToDoChart = false;
                else {
                    totalPoints += numPoints;
                    if (totalPoints > 256000)
                        okToDoChart = false;
                }
                if (!okToDoChart)
                    break;
            }
        }
        return okToDoChart;
    }

    /**
     * Determine if a case tag should now be active.
     */
    private boolean evaluateCase(CaseTag tag) throws DataSourceException, TagException {
        // A default case always matches. Otherwise a null result never matches, a result equal to
        // the switch value or Boolean.TRUE matches, and any other value matches unless its
        // lowercase text is "false" or "0". Example: case result 0 matches a switch value 0 by
        // equality but not a switch value 5.
        if (isDefaultCase(tag))
            return true;
        Object result = (new CaseTagHandler(tag,
                nodeStack, context)
                .evaluate());
        if (result == null)
            return false;
        if (result.equals(context.currentScope().value))
            return true;
        if (result instanceof Boolean)
            if ((Boolean) result)
                return true;
        String tmp = result.toString().toLowerCase();
        if (tmp.equals("false") || tmp.equals("0"))
            return false;
        else
            return true;
    }

    /**
     * Return true if the given case tag is a default case.
     */
    private boolean isDefaultCase(CaseTag tag) {
        // defaultCase counts only when it holds a true string.
        String tmp = tag.getAttribute("defaultCase");
        return StringUtils.isTrueString(tmp);
    }

    private boolean matchesTagLevel(final int startTagType, BaseTag startTag, BaseTag endTag) {
        // True when the open scope's tag has the given type and the same nesting level as the
        // branch or end tag.
        if (isTagType(startTagType, startTag) && startTag.getLevel() == endTag.getLevel())
            return true;
        return false;
    }

    private void deleteRow() {
        // The current row is passed to context.addElement; outside a table only a warning is
        // logged.
        ElementRow rowIn = bodyState.getCurrentRow();
        if (rowIn != null)
            context.addElement(rowIn);
        else
            logger.warn("Delete row not in a table");
    }

    private DataSourceProvider getDataSource(BaseTag tag) throws DataSourceException {
        // Lookup by name; an empty name takes the first provider in the map's iteration order, and
        // an unknown name throws a DataSourceException of subtype 0 carrying the tag's properties.
        String name = tag.getDataSourceName();
        DataSourceProvider provider = context.getDataSourceProviders().get(name);
        if (provider != null)
            return provider;
        else if (name.isEmpty()) {
            provider = context.getDataSourceProviders().values().iterator().next();
            return provider;
        }
        else {
            String message = String.format("Data source name '%s' does not exist.", name);
            int subType = 0;
            DataSourceException exception = new DataSourceException(message, subType);
            exception.setProperties(tag);
            throw exception;
        }
    }

    private void validateTag(BaseTag tag) throws DataSourceException, TagException {
        // Conversions run before the provider validates, and approveDenyModifySelect runs after on
        // the same provider; the flag is set last, so a step that throws leaves the tag to be
        // validated again.
        if (tag.isValidated())
            return;

        TagPropUtil.handleTagConversions(tag);
        getDataSource(tag).validateTag(tag);
        getDataSource(tag).approveDenyModifySelect(tag);
        tag.setValidated(true);
    }

    /**
     * Process the tag of an element.
     *
     * @param elem element expanded
     * @param si   current position in the document
     * @return pointer to new entry for si
     */
    @Override
    DocIterator expand(Element elem, DocIterator si) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // Verify mode checks the element before anything else.
        BaseTag tag = TagUtils.getBaseTag(elem);

        //if verify mode is on, ensure this tag is okay to process further
        if (errorHandler.isVerifyOn()) {
            errorHandler.verify(elem);
        }

        // Tags whose data source is not recognised in the current scope are copied through with a
        // warning and never validated or evaluated.
        if (sourceChecker.process(tag, context.currentScope())) {
            logger.warn(String.format("%s: references unknown datasource '%s'",
                    tag.safeToText(), tag.getDataSourceName()));
            return copyElement(elem, si);
        }

        // Validation runs once per tag; validateTag returns early once the tag is flagged
        // validated.
        validateTag(tag);
        try {
            // Loop variants (foreach, repeat, rowexpand, columnexpand) share one start and one end
            // handler, and the direct out variants share dispatchOut.
            switch (tag.getXmlType()) {
                case BaseTag.ELSE:
                    si = handleElse((ElseTag) tag, si);
                    break;
                case BaseTag.FOREACH:
                case BaseTag.REPEAT:
                case BaseTag.ROWEXPAND:
                case BaseTag.COLUMNEXPAND:
                    si = handleForEach((ForEachTag) tag, si);
                    break;
                case BaseTag.END_FOREACH:
                case BaseTag.END_REPEAT:
                case BaseTag.END_ROWEXPAND:
                case BaseTag.END_COLUMNEXPAND:
                    si = handleEndForEach((EndForEachTag) tag, si);
                    break;
                case BaseTag.IF:
                    si = handleIf((IfTag) tag, si);
                    break;
                case BaseTag.END_IF:
                    si = handleEndIf((EndIfTag) tag, si);
                    break;
                case BaseTag.SWITCH:
                    si = handleSwitch((SwitchTag) tag, si);
                    break;
                case BaseTag.CASE:
                    si = handleCase((CaseTag) tag, si);
                    break;
                case BaseTag.END_SWITCH:
                    si = handleEndSwitch((EndSwitchTag) tag, si);
                    break;
                case BaseTag.SET:
                    si = handleSet((SetTag) tag, si);
                    break;
                case BaseTag.QUERY:
                    si = handleQuery((QueryTag) tag, si);
                    break;
                case BaseTag.LINK:
                    si = handleLink((LinkTag) tag, si);
                    break;
                case BaseTag.END_LINK:
                    si = handleEndLink((EndLinkTag) tag, si);
                    break;
                case BaseTag.BOOKMARK:
                    si = handleBookmark((BookmarkTag) tag, si);
                    break;
                case BaseTag.IMPORT:
                    si = handleImport((ImportTag) tag, si);
                    break;
                case BaseTag.CHART:
                    si = handleChart((ChartTag) tag, si, (ElementChart) elem);
                    break;
                case BaseTag.OUT:
                case BaseTag.TEXT:
                case BaseTag.NUMBER:
                case BaseTag.DATE:
                case BaseTag.IMAGE_DIRECT:
                case BaseTag.DOCUMENT_DIRECT:
                    si = dispatchOut((OutTag) tag, si);
                    break;
                case BaseTag.IMAGE_INDIRECT:
                case BaseTag.DOCUMENT_INDIRECT:
                    // Indirect image and document tags are converted to an ImportTag that carries
                    // the original tag's data, then imported.
                    ImportTag convertedTag = (ImportTag) tag.convert(9);
                    convertedTag.setData(tag.getData());
                    si = handleImport(convertedTag, si);
                    break;
                default:
                    // Unknown types only log a warning and leave si unchanged.
                    logger.warn(String.format("%s: unknown tag", tag.safeToText()));
                    break;
            }
        }
        catch (DataSourceException ex) {
            // In verify mode a DataSourceException of subtype 2 becomes a VERIFY warning; all
            // others propagate.
            if (!errorHandler.isVerifyOn() || ex.getSubType() != 2)
                throw ex;
            errorHandler.getErrors().add(Issue.newWarning(Issue.Type.VERIFY, tag, ex.getMessage()));
        }

        return si;
    }
}
