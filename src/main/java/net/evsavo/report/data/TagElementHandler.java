/*
 * Evaluates template tags and writes what they produce into the report body. processElement gets
 * each tag element, passes over tags that name an unknown data source, and dispatches the rest by
 * kind to handlers that evaluate them against the data-source node stack. Paired tags
 * (if/else/end-if, switch/case/end-switch, foreach/end-foreach) share state through the context's
 * tag-state levels and its in-foreach flag: an opening tag pushes a level, and the matching
 * closing tag at the same level pops it. While data remains, an end-foreach returns a fresh
 * snapshot of the group's body iterator, so the caller reads the body again. When a
 * ForEachTableProcessor is on the context's group stack, table row and column groups go through
 * it.
 */
package net.evsavo.report.data;

import com.itextpdf.text.BadElementException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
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
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.InputDataContainer;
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
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.report.data.exception.ForeachTagException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.foreach.ExpansionBounds;
import net.evsavo.report.data.foreach.ExpansionType;
import net.evsavo.report.data.foreach.ForEachTableProcessor;
import net.evsavo.report.data.foreach.ForeachGroup;
import net.evsavo.report.data.foreach.SectionBreaker;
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
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.Pair;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils;
import net.evsavo.util.ValueFormatter;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.util.whitespace.WhitespaceMode;
import net.evsavo.xmlreport.ImportInfo;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.StyleMerger;
import net.evsavo.xmlreport.spreadsheet.conditional.ConditionalFormat;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;

import org.apache.commons.io.IOUtils;

/**
 * Uses the inherited context, cursor and transformer. Every handler takes the current document
 * iterator and returns the iterator the caller should continue with.
 */
class TagElementHandler extends BaseElementProcessor {
  private static final Log LOG = Log.getLogger(TagElementHandler.class);

  /**
   * Data-source node stack handed to every evaluator here, so tag values, conditions, iterators
   * and link targets are all resolved against it.
   */
  private final DataSourceStack nodeStack;

  /**
   * Built from the context's data source providers and asked, with the current tag state, at the
   * start of processElement whether a tag names an unknown data source.
   */
  private final DataSourceTagTracker tagFilter;

  /**
   * Handed to every legacy ForeachGroup created here. It is built with the same cursor this
   * handler writes through.
   */
  private final SectionBreaker expansionContext;

  /**
   * One StyleMerger shared by every import this handler performs, whether the template comes from
   * an out tag or an import tag.
   */
  private StyleMerger importContext;

  /**
   * The superclass fields, cursor included, are set before this body runs, so SectionBreaker
   * receives the initialized cursor.
   */
  TagElementHandler(ReportContext ctx, DataSourceStack nodeStack) {
    super(ctx);
    this.nodeStack = nodeStack;
    this.expansionContext = new SectionBreaker(ctx, cursor);
    this.tagFilter = new DataSourceTagTracker(ctx.getDataSourceProviders());
    this.importContext = new StyleMerger();
  }

  /**
   * process an out tag, dispatching on its type
   */
  private DocIterator handleOutTag(OutTag tag, DocIterator si) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
    //no need to expand out elements
    if (context.isTableExpanding())
      return si;

    // Dispatches on the type attribute: BITMAP, BARCODE, the three template types and PDF get
    // their own paths. Any other type value goes to formatted text output.
    switch (tag.getAttribute("type")) {
      case "BITMAP":
        return handleBitmapOut(tag, si);

      case "BARCODE":
          return handleBarcodeOut(tag, si);

      case "TEMPLATE":
      case "BASE64_TEMPLATE":
      case "HEX_TEMPLATE":
          return handleTemplateOut(tag, si);

      case "PDF":
          return handlePdfOut(tag, si);

      default:
          return handleTextOut(tag, si);
    }
  }

  private DocIterator handleBitmapOut(OutTag tag, DocIterator si) throws DataSourceException, IOException, TagException {
    // BitmapHandler yields the image stream. A null stream, or one reporting zero available bytes,
    // emits nothing and leaves the iterator unchanged.
    InputStream data = new BitmapHandler(tag, nodeStack, context).evaluate();
    if (data == null || data.available() == 0)
      return si;

    // The picture is read from the stream before the stream is closed. The element added to the
    // body is a duplicate carrying the alt text, not pict itself.
    ElementPict pict = new ElementPict(context.getHeader(), data, tag, HtmlImage.stringToTypeNoError(""));
    pict.setStretch(new ElementPict.ElementStretch(new EdgeInsets()));
    pict.setTagged(true);
    data.close();

    ElementPict toAdd = (ElementPict) Element.dup(pict);
    toAdd.setDescription(getAltImageText(tag));
    context.getBody().addElement(toAdd);
    return si;
  }

  private String getAltImageText(BaseTag tag) throws DataSourceException, TagException {
    // The image-alt-text attribute is treated as a select expression: a temporary OutTag with that
    // select and the tag's datasource is evaluated, and a null result keeps the literal attribute
    // text. A missing or empty attribute is returned as it is.
    String altImageText = tag.getAttribute("image-alt-text");
    if (!StringUtils.isNullOrEmpty(tag.getAttribute("image-alt-text"))) {
      Map tempTagProps = new HashMap();
      tempTagProps.put("select", tag.getAttribute("image-alt-text"));
      tempTagProps.put("datasource", tag.getAttribute("datasource"));
      OutTag tempOut = new OutTag(tempTagProps, true, false);
      Object rawOut = new TagValueEvaluator(tempOut, nodeStack, context).evaluate();
      altImageText = rawOut == null ? tag.getAttribute("image-alt-text") : rawOut.toString();
    }
    return altImageText;
  }

  private DocIterator handleBarcodeOut(OutTag tag, DocIterator si) throws DataSourceException, IOException, TagException {
    Object rawVal = new TagValueEvaluator(tag, nodeStack, context).evaluate();
    // A null value becomes an empty string, which is still passed to the barcode generator and
    // used as the picture description.
    String value = rawVal == null ? "" : rawVal.toString();

    DocHeader destHdr = context.getHeader();
    // The default size is 1440 by 720 twips. If the tag's data is a picture, that picture's extent
    // sets the size and the width and height attributes are ignored. Otherwise each attribute
    // present overrides its default through Integer.parseInt.
    int widthTwips = 1440, heightTwips = 1440 / 2;
    if (tag.getData() instanceof ElementPict) {
      ElementPict thumbnail = (ElementPict) tag.getData();
      // The picture bytes are fetched from the header's picture cache by cache index and parsed
      // again only to read their extent.
      ByteArrayInputStream stream = new ByteArrayInputStream(destHdr.getPicture(thumbnail.getCacheIndex()).getData());
      ElementPict pict = new ElementPict(destHdr, stream, tag, 0);
      widthTwips = pict.getExtent().getWidth();
      heightTwips = pict.getExtent().getHeight();
    } else {
      if (tag.containsAttribute("width"))
        widthTwips = Integer.parseInt(tag.getAttribute("width"));

      if (tag.containsAttribute("height"))
        heightTwips = Integer.parseInt(tag.getAttribute("height"));
    }

    try {
      // Any failure from barcode generation or picture construction is rethrown as a
      // DataSourceException carrying the value and the tag's properties.
      byte[] data = ReportDataUtils.generateBarcode(300, tag.getAttribute("barcode-format"), value, widthTwips, heightTwips);
      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      ElementPict pict = new ElementPict(destHdr, stream, tag, 0);

      pict.setTagged(true);
      pict.setDescription(value);

      context.getBody().addElement(pict);
    } catch (Exception e) {
      DataSourceException dse = new DataSourceException("Error generating barcode", value, e, 1);
      dse.setProperties(tag);
      throw dse;
    }

    return si;
  }

  /**
   * Insert the template given by the tag's value for the currently pointed-to record.
   */
  private DocIterator handleTemplateOut(OutTag tag, DocIterator si) throws DataSourceException, TemplateParseException, TagException, OutputLimitationException, IOException, InvalidImportException {
    // The container supplies the stream and its encoding. decodeTemplate then processes the stream
    // according to the tag, and a null result inserts nothing.
    InputDataContainer cont =
            new InputContainerReader(tag, nodeStack, context).evaluate();
    InputStream data = cont.getInputStream();
    String encoding = cont.getEncoding();
    data = ReportDataUtils.decodeTemplate(data, tag);
    if (data == null)
      return si;

    // Each flag is on only when its attribute is a true string, so a missing attribute leaves it
    // off.
    boolean useParentFormat = StringUtils.isTrueString(tag.getAttribute("use-parent-format"));
    boolean inline = StringUtils.isTrueString(tag.getAttribute("inline"));
    boolean overwriteParentHeaders = StringUtils.isTrueString(tag.getAttribute("overwrite-parent-headers"));

    // Uses full stripping, no section filter and fromTag set to true, unlike import tags. Whether
    // child styles are used is decided from the tag and the report properties.
    return importDocument(si, null, data, ImportTag.StripMode.FULL, null, encoding, BaseTag.useChildStyles(tag, context.getReport().getProperties()), useParentFormat, true, inline, overwriteParentHeaders);
  }

  private DocIterator importDocument(DocIterator si, String filename, InputStream data, ImportTag.StripMode stripMode, String sectionWhere, String encoding, boolean useChildStyles, boolean useParentFormat, boolean fromTag, boolean inline, boolean overwriteParentHeaders) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException {
    // Requires the context to be a ProcessorContext. The shared importContext is passed along, so
    // style merging carries over from one import to the next.
    return new DocumentImporter((ProcessorContext) context)
            .importTemplate(si, data, encoding, stripMode, sectionWhere, filename, useChildStyles, useParentFormat, fromTag, inline, importContext, overwriteParentHeaders);
  }

  /**
   * Insert a PDF given as an array of bytes by the tag's value.
   */
  private DocIterator handlePdfOut(OutTag tag, DocIterator si) throws DataSourceException, IOException, TagException, InvalidImportException {
    // Only a byte array is inserted as a PDF element. Any other value, null included, is logged as
    // an error and nothing is added.
    Object rawVal = new TagValueEvaluator(tag, nodeStack, context).evaluate();
    if (LOG.isDebugEnabled())
      LOG.debug(String.format("%s: evaluated to '%s'", tag.safeToText(), ReportDataUtils.abbreviateValue(rawVal)));

    if (rawVal instanceof byte[])
      context.getBody().addElement(new ElementPdf(tag, new ByteArrayInputStream((byte[]) rawVal)));
    else
      LOG.error(String.format("%s: '%s' does't represent an array of PDF bytes", tag.safeToText(), ReportDataUtils.abbreviateValue(rawVal)));

    return si;
  }

  private DocIterator handleTextOut(OutTag tag, DocIterator si) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException, IOException, TableForEachExpansionHandlerException {
    // Evaluates and formats the value. When the output position is inside a table, it also sets
    // the cell's number format, raw value and cell type, so spreadsheet cells keep numbers and
    // dates typed.
    Object val = new TagValueEvaluator(tag, nodeStack, context).evaluate();

    if (LOG.isDebugEnabled())
      LOG.debug(String.format("%s: evaluated to '%s'", tag.safeToText(), ReportDataUtils.abbreviateValue(val)));

    // A null value after unboxing still emits an empty text element, so the tag's conditional
    // formatting is still applied.
    val = EvsavoWrapper.unbox(val);

    if (val == null) {
      emitTextElement("", tag, si);
      return si;
    }

    boolean addAsText = true;
    ValueFormatter.FormattedValue result = null;
    Object rawValue = val;

    boolean isExcelTemplate = context.getHeader().isExcelFormat();
    // -1 means the output position is not inside a table. Otherwise the value is the depth passed
    // to getCellAt.
    int tableDepth = context.getBody().findNestedTableLevel();
    String format = tag.getFormat();
    // With no explicit format in a spreadsheet cell, the cell's own format code is used. Failing
    // that, a TIME type gets a clock pattern and every other type General. Outside a table, or in
    // a non-spreadsheet template, the format stays empty and the standard format applies.
    if (format.isEmpty()) {
      if (!isExcelTemplate || tableDepth == -1) {
        //do nothing - the standard format is used
      } else {
        ElementCell cell = context.getBody().getCellAt(tableDepth);
        String fmt = context.getHeader().getWorkbook().getFormatCode(cell.getProps().resolveNumberFormat());
        if (fmt != null && fmt.length() > 0)
          format = fmt;
        else if (tag.getAttribute("type").equals("TIME"))
          format = "hh:mm:ss a";
        else
          format = "General";
      }
    }
    // textFormat is what formatText receives, while format keeps the spec used for cell formats
    // below. A pattern attribute combined with one of the four style names passes null instead, so
    // formatText gets no style name alongside the pattern.
    String textFormat = format;
    //If matching pattern, set format to null
    if (tag.containsAttribute("pattern") && (format.equals("SHORT") || format.equals("MEDIUM") || format.equals("LONG") || format.equals("FULL")))
      textFormat = null;

    Locale locale = context.getLocale();
    result = tag.formatText(rawValue, textFormat, locale, false, false);
    if (LOG.isDebugEnabled())
      LOG.debug("formatText(" + rawValue + ", " + textFormat + ", " + locale + ")");
    // The conversion happens after the first formatting pass. The converted form is used only for
    // cell number formats and for re-formatting parsed values below.
    if (format.length() > 0) {
      format = OutTag.convertFormat(format);
    }

    DocBody destBody = context.getBody();
    DocHeader destHdr = context.getHeader();

    if (tableDepth != -1) {
      ElementCell cell = destBody.getCellAt(tableDepth);
      // If there is existing text in the cell, i.e. not all of the cell's
      // content is in tag(s) and output plaintext, just keep it as text.
      if (!cell.isEmpty(true)) {
        cell.setRawValue((Object) null);
        cell.setCellType((byte) 0);
      } else {
        // Starts from the cell's current format index. The branches below may replace it, and the
        // cell props change only if the final index differs.
        int cellFormatNumber = cell.getProps().resolveNumberFormat();
        if (isExcelTemplate) {
          String _fmt = destHdr.getWorkbook().getFormatCode(cell.getProps().resolveNumberFormat());
          // A spreadsheet cell with no format code of its own receives the tag's format,
          // registered in the workbook, unless that format is empty or contains General.
          if (_fmt.length() == 0 && format.length() > 0 && !format.contains("General")) {
            cellFormatNumber = destHdr.getWorkbook().getOrAddNumberFormat(format);
          }
          // A format containing '@' keeps the value as text, with cell type 0. Otherwise a string
          // is first tried as a localized number, then as a date for the tag's type, and a
          // successful parse is formatted again with the converted format. A string that parses
          // neither way stays a string.
          boolean okToConvert = format != null && format.indexOf('@') == -1;
          if (!okToConvert) {
            cell.setCellType((byte) 0);
          } else {
            if (rawValue instanceof String) {
              Number num = NumberUtils.parseLocalized((String) rawValue, locale);
              if (num != null) {
                rawValue = num;
                result = tag.formatText(rawValue, format, locale, false, false);
              } else {
                Object date = StringTagFormatter.dataToRaw((String) rawValue, tag.getAttribute("type"), format, locale, false);
                if (date instanceof java.util.Date) {
                  rawValue = date;
                  result = tag.formatText(rawValue, format, locale, false, false);
                }
              }
            }
          }
        } else if (format.length() > 0) {
          // In non-spreadsheet templates, a non-empty format is always registered in the workbook
          // and used as the cell's format.
          cellFormatNumber = destHdr.getWorkbook().getOrAddNumberFormat(format);
        }

        boolean hasType = tag.getAttribute("type") != null && tag.getAttribute("type").length() > 0;
        // With no format at all, an untyped tag takes its index from the value's class, and a
        // typed tag from its type name. An unlisted type, or an untyped value that is neither Date
        // nor Number, keeps the cell's index. CURRENCY is the only case that registers a new
        // format string.
        if (format.length() == 0) {
          if (!hasType) {
            if (rawValue instanceof Date)
              cellFormatNumber = 14;
            else if (rawValue instanceof Number)
              cellFormatNumber = 2;
          } else {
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
        }
        // The cell gets new props built from its old ones before the number format is set, and it
        // is flagged as conditionally formatted.
        if (cellFormatNumber != cell.getProps().resolveNumberFormat()) {
          cell.setProps(new ElementCellProps(cell, cell.getProps()));
          cell.getProps().setNumberFormat(cellFormatNumber);
          cell.setConditionalFormatApplied(true);
        }

        // The raw value is cleared first, so a value that is not numeric or a date leaves no raw
        // value behind.
        cell.setRawValue((Object) null);
        // Only numbers, dates and EvsavoDateTime values are stored as raw cell values.
        // Everything else is cell type 0.
        if (!(rawValue instanceof Number || rawValue instanceof Date || rawValue instanceof EvsavoDateTime)) {
          cell.setCellType((byte) 0);
        } else {
          DebugException2.breakIf(rawValue instanceof Date);
          cell.setRawValue(rawValue);
          // A cell already of type 2 keeps its type. Otherwise a Number gives type 1, and a Date
          // or EvsavoDateTime gives type 6. After this branch the cell type is never 0.
          if (cell.getCellType() != 2) {
            if (rawValue instanceof Number)
              cell.setCellType((byte) 1);
            else
              cell.setCellType((byte) 6);
          }
          // Only the early return below reads addAsText. In a spreadsheet the cell type set above
          // is never 0, so it starts false there and true elsewhere. For an untyped tag with no
          // condition attribute, the formatted text then goes through context.processElement as
          // one element, with no tab or newline splitting.
          addAsText = !isExcelTemplate || cell.getCellType() == 0;
          if (!addAsText && hasType) {
            if (tag.getAttribute("pattern") != null && tag.getAttribute("pattern").length() > 0)
              addAsText = true;
            else
              addAsText = format == null || format.length() == 0 || format.indexOf('@') != -1;
          }
          if (!addAsText && !tag.containsAttribute("condition") &&
                  (!isExcelTemplate || !hasType)) {
            ElementText textElem = new ElementText(result.getText());
            return context.processElement(textElem, si);
          }
        }
      }
    }
    // Every other path writes the formatted text through emitWithControlChars, including cells
    // that already hold text and values kept as text.
    emitWithControlChars(result.getText(), tag, si);
    return si;
  }

  private void emitWithControlChars(String text, OutTag tag, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
    StringBuffer textBuffer = new StringBuffer();
    WhitespaceMode expandOutSetting = context.getLookup();

    // Splits the text at newlines and tabs unless the mode is IGNORE or TRIM or the template is a
    // spreadsheet; in those cases the whole string becomes one text element. Example: "a\tb" in
    // LINEBREAK mode emits text "a", a tab element, then text "b". A leading control character
    // first emits an empty text element.
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);

      // 1. if whitespace handling mode is lineBreak or expand then newline char is not written as text
      // 2. TAB char is written as a separate tab element
      boolean breakForControlChars = expandOutSetting != WhitespaceMode.IGNORE &&
              expandOutSetting != WhitespaceMode.TRIM &&
              (ch == '\n' || ch == '\t') &&
              !context.getHeader().isExcelFormat();
      if (!breakForControlChars)
        textBuffer.append(ch);
      else {
        emitTextElement(textBuffer.toString(), tag, si);
        textBuffer.setLength(0);

        if (ch == '\t') {
          context.processElement(new ElementTab(), si);
        } else if (expandOutSetting == WhitespaceMode.LINEBREAK) {
          context.processElement(new ElementEoln(1), si);
        } else {
          //copy formatting of preceding character
          ElementChar charOn = context.getBody().findLastChar();
          ElementPara paraOn = charOn.getElementPara();
          //end previous para
          context.processElement(new ElementParaEnd(paraOn), si);
          //start next paragraph with new line
          context.processElement(paraOn.copy(1, 0), si);
          //add new char (newline)
          context.processElement(charOn.copy(1, 0), si);
        }
      }
    }
    // Flushes the text after the last control character. An empty remainder emits nothing.
    if (textBuffer.length() > 0)
      emitTextElement(textBuffer.toString(), tag, si);
  }

  private void emitTextElement(String text, OutTag tag, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
    // The element gets the tag's parent before it is processed. Afterwards the body's top element
    // is read back as ElementText, and when the tag has a condition attribute, conditional
    // formatting is applied to that element with the raw text.
    ElementText elementText = new ElementText(text);
    elementText.setParent(tag.getParent());
    context.processElement(elementText, si);
    elementText = (ElementText) context.getBody().findTopElement();
    if (tag.containsAttribute("condition"))
      ConditionalFormat.apply(context, nodeStack, tag, elementText, new MacroState(tag, context.getReport().getEventHandler()), text);
  }

  private DocIterator handleForEachTag(ForEachTag tag, DocIterator si) throws DataSourceException, TagException {
    // Clears the context's pending foreach tag when it is this tag; this runs before the expanding
    // check, so it also happens on skipped passes. A tag that already has state is being met again
    // as its body repeats, so no new scope or iterator is created for it.
    if (context.getForEachTag() != null && context.getForEachTag() == tag)
      context.setForEachTag(null);

    //no need to expand ForEach tags
    if (context.isTableExpanding())
      return si;

    //this foreach already has its state
    if (context.getForEachState(tag) != null)
      return si;

    // Hands the cursor's last element to context.addElement before the data iterator is evaluated.
    context.addElement(cursor.getLastElement());
    DataSourceIterator dsi = new ForEachEvaluator(tag, nodeStack, context).evaluate();
    assert (dsi != null) : "Iterator should not return null";

    // A ForEachTableProcessor on top of the context's group stack means table row or column
    // expansion is active, and its declared groups are used in place of a fresh legacy group.
    ForEachTableProcessor currentTableForEachExpansionHandler = context.peekGroup();

    if (currentTableForEachExpansionHandler != null) {
      return  openTableForEachScope(currentTableForEachExpansionHandler, tag, dsi, si);
    } else {
      return openForEachScope(tag, dsi, si);
    }
  }

  private DocIterator openTableForEachScope(ForEachTableProcessor currentTableForEachExpansionHandler, ForEachTag tag, DataSourceIterator dsi, DocIterator si) throws ForeachTagException, DataSourceException {
    createTableForEachScope(currentTableForEachExpansionHandler, tag, si, dsi);
    return startTableForEach(currentTableForEachExpansionHandler, tag, si);
  }

  private DocIterator openForEachScope(ForEachTag tag, DataSourceIterator dsi, DocIterator si) throws ForeachTagException, DataSourceException {
    TagState scope = createForEachScope(tag, si, dsi);
    return startForEach(scope, tag, si);
  }

  private DocIterator startTableForEach(ForEachTableProcessor currentTableForEachExpansionHandler, ForEachTag tag, DocIterator si) throws
          ForeachTagException, DataSourceException {
    // The table processor advances the data. When there is data, the output cell takes the source
    // cell's formatting. Unlike startForEach, nothing is skipped here when the data is empty.
    boolean containsData = currentTableForEachExpansionHandler.handleForEachTag(tag, si, nodeStack);
    if (containsData)
      markTableRowCell(tag);
    return si;
  }

  private DocIterator startForEach(TagState scope, ForEachTag tag, DocIterator si) throws ForeachTagException, DataSourceException {
    // With no first record, the group collapses to its start and the iterator skips to the
    // matching end, so the body is never written.
    boolean containsData = scope.group.advance(si, nodeStack);
    if (containsData) {
      markTableRowCell(tag);
    } else {
      scope.group.collapseToStart();
      scope.group.skipToEnd(si);
    }
    return si;
  }

  private void markTableRowCell(ForEachTag tag) {
    // Applies only when the foreach sits in a template cell. The output cell copies the source
    // cell's formatting, but its vertical merge span and parent are saved before copyFrom and
    // restored after. Its column index is the row's column span minus one; for example, a span of
    // 4 gives index 3.
    ElementCell srcCell = (ElementCell) tag.getParentOfType(Element.TYPE_CELL);
    if (srcCell != null) {
      ElementCell destCell = cursor.getCurrentCell();
      //remember vertical span of destCell
      int vMerge = destCell.getVertMergeSpan();
      ElementCell parent = destCell.getVertMergeParent();
      destCell.copyFrom(srcCell, false, true);
      destCell.setColumnIndex(cursor.getCurrentRow().getColumnSpan() - 1);
      destCell.setVertMergeSpan(vMerge);
      destCell.setVertMergeParent(parent);
      //also track foreach scope for this cell
      context.getPendingTags().mergeCells(srcCell, destCell, context.getForEachState(tag).group);
    }
  }

  private TagState createForEachScope(ForEachTag tag, DocIterator si, DataSourceIterator dsi) {
    // The group must exist before initGroupIterators reads its expansion type. pushForEachScope
    // runs first because it resets the tag state.
    TagState scope = pushForEachScope(tag);
    createLegacyGroup(scope, tag);
    initGroupIterators(scope, dsi, si, scope.group.getExpansionType());
    return scope;
  }

  private TagState createTableForEachScope(ForEachTableProcessor currentTableForEachExpansionHandler, ForEachTag tag, DocIterator si, DataSourceIterator dsi) {
    TagState scope = pushForEachScope(tag);

    // Reuses the group the table processor declared for this start tag. A tag it does not know
    // gets a legacy group, just as outside a table.
    ForeachGroup group = currentTableForEachExpansionHandler.findGroupByStartTag(tag);
    if (group != null)
      scope.group = group;
    else
      createLegacyGroup(scope, tag);

    initGroupIterators(scope, dsi, si, scope.group.getExpansionType());
    return scope;
  }

  private TagState pushForEachScope(ForEachTag tag) {
    // resetState runs before getTagState. The returned state records the tag, and first stays
    // false until the matching end tag sets it.
    context.resetState();

    TagState scope = context.getTagState();
    scope.tag = tag;
    scope.first = false;
    return scope;
  }

  private void initGroupIterators(TagState scope, DataSourceIterator dsi, DocIterator si, ExpansionType expansionType) {
    ForeachGroup group = scope.group;

    // Non-row expansions snapshot the current iterator as the body start. ROW and ROW_BLOCK
    // snapshot the iterator kept for the cursor's current row, and only when the group has no body
    // iterator yet, so a reused table group keeps its first one. The data iterator is replaced
    // every time.
    if (expansionType != ExpansionType.ROW_BLOCK && expansionType != ExpansionType.ROW) {
      group.setBodyIterator(si.snapshot());
    } else if (group.getBodyIterator() == null) { //no more than one body iterator needed
      group.setBodyIterator(context.getIterator(cursor.getRowIndex()).snapshot());
    }

    group.setDataIterator(dsi);
  }

  @SuppressWarnings("Duplicates")
  private void createLegacyGroup(TagState scope, ForEachTag tag) {
    // LEGACY groups start with UNSET bounds.
    scope.group = new ForeachGroup(tag, ExpansionType.LEGACY, expansionContext);

    int bounds = ExpansionBounds.UNSET;
    scope.group.resetBounds(bounds);
  }

  /**
   * Handles the end of a foreach: the body is repeated while there is more data.
   */
  private DocIterator handleEndForEachTag(EndForEachTag tag, DocIterator si) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
    // An end tag with no scope has nothing to repeat and is passed over.
    TagState scope = findEndForEachScope(tag);

    if (scope == null)
      return si;

    // Returns without advancing while a child group is still active, unless this group has empty
    // rows.
    if (!scope.group.isEmptyRows() && scope.group.hasActiveChild())
      return si;

    ForEachTag startTag = scope.group.getStartTag();

    scope.first = true; // really, "restart"

    // The first end tag seen is recorded as the group's end.
    if (scope.group.getEndTag() == null)
      scope.group.setEndTag(tag);

    ExpansionType expansionType = scope.group.getExpansionType();

    // deleteRow applies only to non-legacy groups. For ROW and ROW_BLOCK groups, the cursor's
    // current row is flagged afterwards to force a page break.
    if (tag.isDeleteRow() && expansionType != ExpansionType.LEGACY) {
      deleteCurrentRow();

      if (expansionType == ExpansionType.ROW ||
              expansionType == ExpansionType.ROW_BLOCK) {
        cursor.getCurrentRow().setForcePageBreak(true);
      }
    }

    context.addElement(cursor.getLastElement());

    // startCell is null when the start tag is outside a table cell. The restart steps then skip
    // recording rows for the group.
    ElementCell startCell = (ElementCell) startTag.getParentOfType(Element.TYPE_CELL);

    ForEachTableProcessor currentTableForEachExpansionHandler = context.peekGroup();
    if (currentTableForEachExpansionHandler != null) {
      return endTableForEach(currentTableForEachExpansionHandler, si, scope, tag, startCell);
    } else {
      return endForEach(si, scope, startCell);
    }

  }

  private DocIterator endTableForEach(ForEachTableProcessor currentTableForEachExpansionHandler, DocIterator si, TagState scope, EndForEachTag endTag, ElementCell startCell) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, IOException {
    // A group the table processor does not own is ended the legacy way.
    if (!currentTableForEachExpansionHandler.hasGroup(scope.group))
      return endForEach(si, scope, startCell);

    ForeachGroup group = scope.group;
    ForEachTag startTag = (ForEachTag) scope.tag;

    // With more data, row groups only record their rows and update the current group, while other
    // groups restart the body. A COLUMN group that runs out tells the processor the column has
    // ended. Any other non-legacy group makes the first row block returned to its left current.
    // Every exhausted group then finishes.
    boolean moreData = currentTableForEachExpansionHandler.handleEndForEachTag(endTag, si, nodeStack);
    if (moreData) {
      if (group.getExpansionType() == ExpansionType.ROW_BLOCK ||
              group.getExpansionType() == ExpansionType.ROW) {
        return trackRowGroup(si, group);
      } else {
        return repeatForEachBody(scope, startTag, startCell);
      }
    } else {
      if (group.getExpansionType() == ExpansionType.COLUMN) {
        currentTableForEachExpansionHandler.setColumnEnd(true);
      } else {

        if (group.getExpansionType() != ExpansionType.LEGACY) {
          List<ForeachGroup> adjacentRowBlockGroups = context.peekGroup().findLeftRowBlocks(cursor.getRowIndex(), group.getCurrentBounds().startCol, true); //make the group which has not started yet the current
          if (!adjacentRowBlockGroups.isEmpty())
            context.setCurrentGroup(adjacentRowBlockGroups.get(0));
        }

      }
    }

    return finishForEach(si, scope);
  }

  private DocIterator endForEach(DocIterator si, TagState scope, ElementCell startCell) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, IOException {
    ForEachTag startTag = (ForEachTag) scope.tag;
    // advanceWithBody moves to the next record. True repeats the body; false applies the scope's
    // state and copies rows.
    boolean moreData = scope.group.advanceWithBody(cursor, si, nodeStack);
    if (moreData) {
      return repeatForEachBody(scope, startTag, startCell);
    } else {
      return finishForEach(si, scope);
    }
  }

  /**
   * Returns a new snapshot of the stored body iterator, so the caller resumes at the body start
   * while the stored one stays there for later passes. processElement hands this snapshot back,
   * which is what makes the body repeat.
   */
  private DocIterator repeatForEachBody(TagState scope, ForEachTag startTag, ElementCell startCell) throws OutputLimitationException, TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, DataSourceException, TagException, IOException {
    //required for table handling the next pass of the foreach
    DocIterator si = scope.group.getBodyIterator().snapshot();

    // Applies only for a foreach inside a table cell: it records the current row index against the
    // group.
    if (startCell != null) {
      context.getPendingTags().mergeGroupRows(scope.group, cursor.getRowIndex());
    }

    restartBody(si, startTag, startCell);
    return si;
  }

  /**
   * Here we will track our active declared start of row/column group before moving to next group
   */
  private DocIterator trackRowGroup(DocIterator si, ForeachGroup group) {
    //keep track of which foreach belongs to which row
    context.getPendingTags().mergeGroupRows(group, cursor.getRowIndex());

    // A ROW group becomes current at once. A ROW_BLOCK group becomes current only when
    // findRightRowBlocks returns nothing for this row and column.
    if (group.getExpansionType() == ExpansionType.ROW) {
      context.setCurrentGroup(group);
    } else {
      List<ForeachGroup> adjacentRowBlockGroups = context.peekGroup().findRightRowBlocks(cursor.getRowIndex(), cursor.getCellColumn(), true); //make the group which has not started yet the current
      if (adjacentRowBlockGroups.isEmpty())
        context.setCurrentGroup(group);
    }
    return si;
  }

  private DocIterator finishForEach(DocIterator si, TagState scope) throws OutputLimitationException, TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, DataSourceException, TagException, IOException {
    // Restores context state from the scope before the cursor copies rows for the iterator.
    context.applyState(scope);
    cursor.copyRows(si);
    return si;
  }

  /*
    This is needed in case of "foreach" on a row -
    presumably the current row has to have the same number of columns to inherit from.
    */
  private void inheritRowMerges(ForEachTag startTag, ElementCell startCell) {
    // Applies only to a row-order foreach when the cursor is in a table past the first row and the
    // first cell. Each of the first min(cellIndex, start-row cell count) output cells is
    // registered as a merged child of the matching start-row cell. For example, cellIndex 3 with a
    // two-cell start row registers two pairs.
    boolean isNotFirstCellOrRow = cursor.getCurrentTable() != null && cursor.getCellIndex() > 0 && cursor.getRowIndex() > 0;

    if (startTag.isRowOrder() && isNotFirstCellOrRow) {
      ElementRow startRow = startCell.getRow();
      int numCells = Math.min(cursor.getCellIndex(), startRow.getCellCount());

      for (int i = 0; i < numCells; i++) {
        ElementCell srcStartCell = startRow.getCell(i);
        context.getMergeTracker().addMergedChild(srcStartCell, cursor.getCurrentRow().getCell(i));
      }
    }
  }

  private TagState findEndForEachScope(EndForEachTag tag) {
    return context.getEndForEachState(tag);
  }

  private void restartBody(DocIterator si, ForEachTag startTag, ElementCell startCell) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
    // Column-order groups copy cell and paragraph formatting; all others also copy row formatting.
    // The cursor is then lined up with the preceding character, and row merges are inherited, in
    // that order.
    if (startTag.isColumnOrder()) {
      copyColumnFormat(startTag);
    } else {
      copyRowFormat(startTag);
    }

    alignToPrecedingChar(context, si);
    inheritRowMerges(startTag, startCell);
  }

  /**
   * Advances the character pointed-to by the body iterator to the
   * character we want the cursor to line up. In essence, for a structure:
   * <p>body( other stuff:null, si:[ p[ char, char] ], other stuff2)</p>
   */
  private void alignToPrecedingChar(ReportContext ctx, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
    // The character before the iterator's next element is found with peek and processed through
    // the context.
    ElementChar chr = cursor.findPrecedingChar(si.peek());
    ctx.processElement(chr, si);
  }

  /*
   *  Column control: copies the cell and paragraph formatting of the start tag.
   */
  private void copyColumnFormat(ForEachTag startTag) {
    // Unlike copyRowFormat, the cell formatting is not copied here; the cell pair is only
    // registered with pending tags. The paragraph formatting goes onto the cursor's last element,
    // which is cast to ElementPara.
    ElementCell srcCell = (ElementCell) startTag.getParentOfType(Element.TYPE_CELL);
    if (srcCell != null) {
      ElementCell destCell = cursor.getCurrentCell();
      context.getPendingTags().mergeCells(srcCell, destCell, context.getForEachState(startTag).group);
    }

    ElementPara srcPara = (ElementPara) startTag.getParentOfType(Element.TYPE_PARA);
    if (srcPara != null) {
      ElementPara destPara = (ElementPara) cursor.getLastElement();
      destPara.copyFrom(srcPara);
    }
  }

  /*
   *  Row control: copies the row, cell and paragraph formatting of the start tag.
   */
  private void copyRowFormat(ForEachTag startTag) {
    // The output row keeps its own index after copying from the template row.
    ElementRow srcRow = (ElementRow) startTag.getParentOfType(Element.TYPE_ROW);
    if (srcRow != null) {
      ElementRow destRow = cursor.getCurrentRow();
      int prevRowIndex = destRow.getIndex();
      destRow.copyFrom(srcRow, false, true);
      destRow.setIndex(prevRowIndex);
    }

    ElementCell srcCell = (ElementCell) startTag.getParentOfType(Element.TYPE_CELL);
    if (srcCell != null) {
      ElementCell destCell = cursor.getCurrentCell();
      destCell.copyFrom(srcCell, false, true);
      // The column index is set to the row's full column span, while markTableRowCell uses the
      // span minus one.
      destCell.setColumnIndex(destCell.getRow().getColumnSpan());
      context.getPendingTags().mergeCells(srcCell, destCell, context.getForEachState(startTag).group);
    }

    ElementPara srcPara = (ElementPara) startTag.getParentOfType(Element.TYPE_PARA);
    if (srcPara != null) {
      ElementPara destPara = (ElementPara) cursor.getLastElement();
      destPara.copyFrom(srcPara);
    }
  }

  private DocIterator handleIfTag(IfTag tag, DocIterator si) throws DataSourceException, TagException {
    // The checkbox state and the transformer's placement happen before the condition is evaluated,
    // and only when not expanding.
    if (context.isTableExpanding())
      return si;

    applyCheckBoxState(tag);
    context.addElement(cursor.getLastElement());
    transformer.placeIfTag(tag);
    boolean exists = new IfEvaluator(tag, nodeStack, context).evaluate();
    if (LOG.isDebugEnabled())
      LOG.debug(String.format("%s: evaluated to '%s'", tag.safeToText(), exists));

    //add an if to level or up
    context.resetState(); //tagState reset
    // The new state level holds the if tag, so else and end-if can match it by type and level.
    context.getTagState().tag = tag;

    // A false condition suppresses output up to else or end-if, and may mark the row it starts
    // for deletion (the row goes if it ends blank).
    if (!exists) {
      //the condition is false, so the if branch is skipped
      context.setInForEach(true);
      deleteIfRow(tag);
    }
    return si;
  }

  private void deleteIfRow(IfTag tag) {
    // Applies only when the body has a table and the tag asks for row deletion. Even then, only
    // when the current cell is the first in its row and empty is that row handed to
    // context.addElement.
    if (!context.getBody().hasAnyTable() || !tag.isDeleteRow())
      return;

    ElementCell currentCell = context.getBody().findCell();
    if (currentCell != null && currentCell.isFirstCell() && currentCell.isEmpty(true))
      context.addElement(currentCell.getRow());
  }

  private void applyCheckBoxState(IfTag tag) throws DataSourceException {
    //if the If is on a check box, set the check box from the condition
    ListBody elemBody = context.getBody().getCurrentListBody();
    // Applies only when the current list body has a content control that is a checkbox named like
    // the tag's nickname attribute. The checked state is the tag's condition, evaluated on the
    // tag's data source node.
    if (elemBody.hasType(Element.TYPE_CONTENT_CONTROL)) {
      ElementContentControl prevForm = (ElementContentControl) elemBody.findByType(Element.TYPE_CONTENT_CONTROL);
      if (prevForm instanceof IElementFormCheckBox) {
        IElementFormCheckBox formCheckBox = (IElementFormCheckBox) prevForm;
        if (formCheckBox.getName().equals(tag.getAttribute("nickname"))) {
          boolean check = nodeStack.findNode(tag.getDatasource()).isIf(tag, nodeStack.nodesArray(),
                  new MacroState(tag, context.getReport().getEventHandler()));
          formCheckBox.setChecked(check);
        }
      }
    }
  }

  private DocIterator handleElseTag(ElseTag tag, DocIterator si) {
    //turn on processing for the else branch if needed
    if (sameLevelTag(BaseTag.IF, context.getTagState().tag, tag)) {
      // if we were not handling before we are handling now
      context.setInForEach(!context.isTableExpanding());
      if (LOG.isDebugEnabled())
        LOG.debug(String.format("%s: %s", tag.safeToText(), (context.isTableExpanding() ? "skip" : "handle")));
    }
    // Checked after the flag may have changed, so whether the else branch is written follows the
    // new state.
    if (context.isTableExpanding())
      return si;

    // An if above the table skipped the table start: the else's table, row and cell are opened
    // here, as the default processor's repairSkipped does.
    if (!context.getBody().hasAnyTable() && tag.getParentOfType(Element.TYPE_CELL) != null)
      for (int type : new int[] {15, 16, 2, 6})
        context.getBody().addElement(Element.dup(tag.getParentOfType(type)));
    context.addElement(cursor.getLastElement());
    return si;
  }

  private DocIterator handleEndIfTag(EndIfTag tag, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
    //turn off processing and clean up
    IfTag startTag = null;

    // Only an if at the same level is closed. On the expanding pass, a deleteRow if in a row above
    // this end-if, with the cursor at the table end, drops the current row.
    if (sameLevelTag(BaseTag.IF, context.getTagState().tag, tag)) {
      startTag = (IfTag) context.getTagState().tag;
      if (context.isTableExpanding() && startTag.isDeleteRow() && cursor.isAtTableEnd() && sameTableRowBefore(startTag, tag)) {
        deleteCurrentRow();
      }
      context.setInForEach(false);
    }

    if (context.isTableExpanding())
      return si;

    if (LOG.isDebugEnabled())
      LOG.debug(String.format("%s:", tag.safeToText()));

    // An end-if reached without a matching if on the current level is reported as an error rather
    // than ignored.
    if (startTag == null)
      throw new TagException(31, "No matching If tag found for End-If tag", tag);

    transformer.endIf(startTag, tag);

    context.addElement(cursor.getLastElement());
    // After the transformer closes the if, rows are copied, the cursor is realigned, and one
    // tag-state level is popped, matching the level pushed by handleIfTag.
    cursor.copyRows(si);
    alignToPrecedingChar(context, si);
    context.getPrevTagState(); //back off one level
    return si;
  }

  /**
   * Both the If tag and the end-if must be in the same table with the if on a row before the end-if.
   */
  private boolean sameTableRowBefore(IfTag ifTag, EndIfTag endIfTag) {
    // Example: an if in row 2 with its end-if in row 4 gives true; both in row 3 gives false, as
    // does either tag lying outside a cell.
    ElementCell ifCell = (ElementCell) ifTag.getParentOfType(Element.TYPE_CELL);
    ElementCell endIfCell = (ElementCell) endIfTag.getParentOfType(Element.TYPE_CELL);
    if (ifCell == null || endIfCell == null)
      return false; //not both in a table

    return ifCell.getRow().getIndex() < endIfCell.getRow().getIndex();
  }

  private DocIterator handleSwitchTag(SwitchTag tag, DocIterator si) throws DataSourceException, TagException {
    if (context.isTableExpanding()) {
      return si;
    }
    //add the switch to level or up
    context.resetState(); //tagState reset
    // The switch value is evaluated once and stored with the tag in a new level. The flag is set,
    // as for a false if, until a case clears it.
    context.getTagState().value = new SwitchHandler(tag, nodeStack, context).evaluate();
    context.getTagState().tag = tag;
    context.setInForEach(true);
    return si;
  }

  private DocIterator handleCaseTag(CaseTag tag, DocIterator si) throws DataSourceException, TagException {
    //turn on processing for the case branch if needed
    //this may compare the case value to the current value
    //or check if it is a default value.
    //rather than leave all the cases in we choose the first matching case
    if (sameLevelTag(BaseTag.SWITCH, context.getTagState().tag, tag)) {
      context.setInForEach(false);
    }

    if (context.isTableExpanding()) {
      return si;
    }

    // Only the first matching case runs. Example: with cases A (no match), B (match) and a
    // default, A sets the flag; B clears it and marks matched; the default then sees matched and
    // sets the flag again.
    if (context.getTagState().matched) {
      //a previous case matched, skip this one
      context.setInForEach(true);
      return si;
    }

    //here a case may be matched and turn on processing or not
    context.getTagState().matched = caseMatches(tag);

    context.setInForEach(!context.getTagState().matched);
    return si;
  }

  private DocIterator handleEndSwitchTag(EndSwitchTag tag, DocIterator si) {
    //turn off processing and clean up
    if (sameLevelTag(BaseTag.SWITCH, context.getTagState().tag, tag)) {
      context.setInForEach(false);
    }

    if (context.isTableExpanding())
      return si;

    // Pops the switch's state level, which is reached only when not expanding.
    context.getPrevTagState();
    return si;
  }

  private DocIterator handleSetTag(SetTag tag, DocIterator si) throws DataSourceException, TagException {
    //no need to set user variables inside foreach
    if (context.isTableExpanding())
      return si;

    // After the variable is set, advanceBody moves the body past the tag.
    new SetHandler(tag, nodeStack, context).evaluate();
    context.getBody().advanceBody(si);
    return si;
  }

  private DocIterator handleQueryTag(QueryTag tag, DocIterator si) throws DataSourceException, TagException {
    //no need to run queries inside a foreach
    if (context.isTableExpanding())
      return si;

    new QueryTagHandler(tag, nodeStack, context).evaluate();
    return si;
  }

  private DocIterator handleImportTag(ImportTag tag, DocIterator si) throws DataSourceException, IOException, TagException, OutputLimitationException, TemplateParseException, InvalidImportException {
    //no need to run import tags inside a foreach
    if (context.isTableExpanding())
      return si;

    // An empty evaluated name falls back to the default attribute. If the name is still empty,
    // nothing is imported.
    String filename = new ImportEvaluator(tag, nodeStack, context).evaluate();
    if (StringUtils.isNullOrEmpty(filename) && tag.containsAttribute("default"))
      filename = tag.getAttribute("default");

    if (filename == null || filename.length() == 0)
      return si;

    // The trimmed, separator-normalized name is combined with base.directory into a connection
    // URL, which is read through the matching access provider.
    filename = FileUtils2.normalizeSeparators(filename.trim());
    String basedir = context.getReport().getProperties().getString("base.directory");
    String url = buildConnectionUrl(tag, filename, basedir);

    BaseAccessProvider provider = ReportDataUtils.getAccessProvider(url, basedir);
    LoadStream data = provider.readImport(url, basedir);
    // A file name reported by the loaded stream replaces the requested one, so the extension test
    // uses it.
    if (data != null && !StringUtils.isNullOrEmpty(data.getFilename()))
      filename = data.getFilename();
    // The extension is the text after the last dot, lower-cased. For example, report.DOCX gives
    // docx, and a name without a dot gives an empty extension.
    int ind = filename.lastIndexOf('.');
    String ext = ind > -1 ? filename.substring(ind + 1) : "";
    ext = ext.toLowerCase();
    String type = tag.containsAttribute("type") ? tag.getAttribute("type").toLowerCase() : "";
    // A name is a template when its extension is supported or it contains http, unless the type is
    // bitmap. PDF, plain text and images are tried after that, in that order.
    boolean isKnownTemplate = (ReportDataUtils.isSupportedExtension(ext) || filename.contains("http")) && !type.equals("bitmap");

    if (isKnownTemplate) {
      recordImport(1, tag, data.getFilename());
      // use-parent-format defaults to true when the attribute is absent, inline is on only when
      // present and true, and the break attribute is the section filter.
      si = importDocument(si, filename, data.getStream(), tag.getInlineMode(), tag.getAttribute("break"), null, true, !tag.containsAttribute("use-parent-format") || StringUtils.isTrueString(tag.getAttribute("use-parent-format")), false, tag.containsAttribute("inline") && StringUtils.isTrueString(tag.getAttribute("inline")), StringUtils.isTrueString(tag.getAttribute("overwrite-parent-headers")));
      data.close();
      return si;
    }
    if (ext.equals("pdf")) {
      recordImport(3, tag, data.getFilename());
      context.getBody().addElement(new ElementPdf(tag, data.getStream()));
      data.close();
      return si;
    }

    if (ext.equals("txt")) {
      recordImport(4, tag, data.getFilename());
      // The bytes are decoded with the platform default charset and added as a single text
      // element.
      byte[] buf = IOUtils.toByteArray(data.getStream());
      data.close();

      ElementText textElem = new ElementText(new String(buf));
      context.getBody().addElement(textElem);

      return si;
    }
    if (ImageHandler.CanHandle(ext) ||
            type.equals("bitmap")) {
      recordImport(2, tag, data.getFilename());
      ElementPict block = ElementPict.create(tag, context.getHeader(), data.getStream(), ext);
      // A linked picture records the file name as its target in the header's picture cache.
      if (block.isLinked()) {
        DocHeader.PictData pd = context.getHeader().getPicture(block.getCacheIndex());
        pd.setTargetName(filename);
      }
      String altText = getAltImageText(tag);
      block.setDescription(altText);
      context.getBody().addElement(block);
      data.close();
      return si;
    }
    if (ImageHandler.CanHandle(ext) ||
            ext.equals("bitmap")) {
      return si;
    }

    // Anything not handled above raises a TagException: one code for an empty name, another
    // carrying the name.
    if (filename.length() == 0)
      throw new TagException(16, "", tag);

    throw new TagException(4, filename, tag);
  }

  /**
   * Lists the import for getImportInfo() when imports are tracked, with ReportProcessor's type codes.
   * Inside an imported document it is listed as a child of that document, the last entry at each
   * level of the position's import stack.
   */
  private void recordImport(int type, ImportTag tag, String filename) throws TagException {
    ProcessReport report = context.getReport();
    // Nothing is recorded unless imports are tracked or a debug handler is set.
    if (!report.isTrackImports() && report.getDebugHandler() == null)
      return;
    List<ImportInfo> info = Collections.singletonList(new ImportInfo(type, tag.toText(), filename));
    ImportInfo[] level = report.getImportInfo();
    ImportInfo parent = null;
    // Descends one level per entry of the import stack, each time into the last entry's children.
    // Example: with stack depth 2, top entries [A, B] and B's children [C], parent becomes B and
    // then C, so the entry goes under C. A depth of 0, or an empty top level, adds it at the top.
    for (int n = ((ProcessorContext) context).getPosition().getImportStack().length; n > 0 && level.length > 0; n--)
      level = (parent = level[level.length - 1]).getChildren();
    if (null == parent)
      report.addImportInfo(info);
    else
      parent.addChildren(info);
  }

  private DocIterator handleLinkTag(LinkTag tag, DocIterator si) throws DataSourceException, TagException {
    if (context.isTableExpanding())
      return si;
    String val = new LinkEvaluator(tag, nodeStack, context).evaluate();
    if (StringUtils.isNullOrEmpty(val))
      return si;

    // A null or empty link adds nothing, so no link starts, while the end-link tag still adds its
    // end element when not expanding.
    ElementLink link = new ElementLink(val, tag.isBookmark() ? 1 : 0);
    context.getBody().addElement(link);
    return si;
  }

  private DocIterator handleEndLinkTag(EndLinkTag tag, DocIterator si) {
    if (context.isTableExpanding())
      return si;

    context.getBody().addElement(new ElementLinkEnd());
    return si;
  }

  private DocIterator handleBookmarkTag(BookmarkTag tag, DocIterator si) throws DataSourceException, TagException {
    if (context.isTableExpanding())
      return si;
    String val = new LinkEvaluator(tag, nodeStack, context).evaluate();
    if (StringUtils.isNullOrEmpty(val))
      return si;

    // The mark is both stored on the context and added to the body.
    ElementMark mark = new ElementMark(val, true);
    context.setMark(mark);
    context.getBody().addElement(mark);
    return si;
  }

  /**
   * A name containing ';' is taken as a full connection string; any other name becomes Url=<name>.
   */
  private String buildConnectionUrl(BaseTag tag, String filename, String basedir) {
    String url;
    //if filename already has a connection string, use it as is
    //otherwise it is a Url
    if (filename.contains(";"))
      url = filename;
    else
      url = "Url=" + filename;

    //add any connection string parameters
    if (tag.containsAttribute("connection-string")) {
      String connStr = tag.getAttribute("connection-string");
      // The provider is chosen from the connection-string attribute, or else from the url. With no
      // provider, the attribute is appended as it is. With one, both strings are parsed to maps
      // and merged, so keys from the url override the attribute's.
      BaseAccessProvider provider = ReportDataUtils.getAccessProvider(connStr, basedir);
      if (provider == null)
        provider = ReportDataUtils.getAccessProvider(url, basedir);

      if (provider == null)
        url += ';' + tag.getAttribute("connection-string");
      else {
        Map<String, String> mapUrl = provider.getConnectionStringProperties(url);
        Map<String, String> mapConnStr = provider.getConnectionStringProperties(connStr);
        mapConnStr.putAll(mapUrl); //properties from the url take precedence

        url = provider.createConnectionString(mapConnStr);
      }
    }
    //if no protocol property fill in AccessProvider= FileSystem or Http, etc
    String protocol = StringUtils.getConnectionStringProperty(url, "AccessProvider");
    // Without an AccessProvider property, AllHttp is added when the name or base directory is a
    // URL, and otherwise FileSystem followed by ';'. Example: report.docx under a local base
    // directory with no attribute gives Url=report.docx;AccessProvider=FileSystem;.
    if (StringUtils.isNullOrEmpty(protocol))
      url += ";AccessProvider=" + ((FileUtils2.isUrl(filename) || FileUtils2.isUrl(basedir)) ? "AllHttp" : "FileSystem;");

    return url;
  }

  private DocIterator handleChartTag(ChartTag tag, DocIterator si, ElementChart elem) throws DataSourceException, IOException, TagException, TemplateParseException {
    //no need to build charts inside a foreach
    if (context.isTableExpanding())
      return si;

    // The data is evaluated once. Same-OpenXml reports get a native chart element; all others go
    // through emitRenderedChart.
    IChartDataSet data = new ChartHandler(tag, nodeStack, context).evaluate();

    if (context.getReport().isSameOpenXml())
      return emitOpenXmlChart(elem, data, si);

    return emitRenderedChart(elem, tag, data, si);
  }

  private DocIterator emitOpenXmlChart(ElementChart elem, IChartDataSet data, DocIterator si) {
    // we need to create a copy of the element if we go this route, be fore we add the data etc.
    // otherwise the not expanded element will also have the data etc
    elem = (ElementChart) Element.dup(elem);
    elem.setChartData(data);

    ChartSheetBuilder sheetBuilder = new ChartSheetBuilder();
    // The data is written into the duplicate's chart sheet before the duplicate is added to the
    // body.
    sheetBuilder.writeChartData(elem);

    context.getBody().addElement(elem);

    return si;
  }

  private DocIterator emitRenderedChart(ElementChart elem, ChartTag tag, IChartDataSet data, DocIterator si) throws TagException, IOException, DataSourceException, TemplateParseException {

    // The size comes from the template element's extent, and the ChartML is built before either
    // output path is chosen. A failure while building it surfaces as a RuntimeException.
    Pair<Integer, Integer> dim = chartSize(elem);

    ChartModel chartml = buildChartML(tag, data, dim.first, dim.second);

    elem = (ElementChart) Element.dup(elem);
    DocHeader destHdr = context.getDocument().getHeader();

    try {
      if (!chartWithinLimits(tag, data)) {
        String populated = ChartXmlSupport.generateChartXml(
                elem.getChartXml(),
                (ChartTag) elem.getTag(),
                data, destHdr.getOfficeVersion());
        elem.setChartXml(populated);

        String xml = ChartXmlSupport.updateDrawingDescription(elem.getDrawingXml(), null);
        elem.setDrawingXml(xml);

        elem.setTagged(true);
        elem.setChartData(data);
        context.getBody().addElement(elem);
        return si;
      }
    } catch (TinyException | BadElementException e) {
      // fall back to rendering the chart as an image
      LOG.warn("Handle classic rendering", e);
      // If filling the chart XML throws, the XML is cleared and the chart is drawn as an image
      // instead.
      elem.setChartXml(null);
    }

    // Image path: the report's ChartProvider renders the ChartML at the template size in the
    // report's render type. The finally block closes the data set after this path, whether it
    // succeeds or throws.
    try {
      ChartProvider provider = context.getReport().getChartProvider();
      if (provider == null)
        throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);

      int imageFormat = context.getReport().getChartRenderType();
      ElementPict pict = new ElementPict(destHdr, provider.buildChart(chartml, data, dim.first, dim.second, context.getLocale(), destHdr.getTheme(), imageFormat, destHdr).getStream(), tag, imageFormat);

      pict.setExtent(new Extent(dim.first, dim.second));
      // Spreadsheet output gets a fixed text wrap and a scale of 1; other formats take the
      // template element's scale.
      if (destHdr.isExcelFormat()) {
        pict.msoWrap = new TextWrap((byte) 110);
        pict.setScaleX(1L);
      } else {
        pict.setScaleX(elem == null ? 0 : elem.getScaleX());
      }
      pict.setTagged(true);

      context.getBody().addElement(pict);
      return si;
    } finally {
      data.close();
    }
  }

  private Pair<Integer, Integer> chartSize(ElementChart elem) {
    return new Pair<>(elem.getExtent().getWidth(), elem.getExtent().getHeight());
  }

  /**
   * Builds the ChartML for a chart tag at the given size.
   */
  private ChartModel buildChartML(ChartTag tag, IChartDataSet data, int width, int height) throws IOException, DataSourceException {
    try {
      DocHeader destHdr = context.getDocument().getHeader();
      // Width and height are set on the model before the data set applies its own ChartML
      // settings. The listed checked exceptions are rethrown unchecked with the tag text.
      ChartModel chartml = ChartXmlSupport.buildChartTagResult(tag, data, destHdr.getOfficeVersion());
      ((ChartPart) chartml).setWidth(width);
      ((ChartPart) chartml).setHeight(height);
      data.applyChartML(chartml, destHdr);
      return chartml;
    } catch (TinyException | BadElementException | TagException error) {
      throw new RuntimeException("Error processing ChartML for classic chart tag: " + tag.safeToText());
    }
  }

  private boolean chartWithinLimits(ChartTag tag, IChartDataSet data) {
    boolean okToDoChart = true;

    // More than 255 graphs fails at once. Each graph's points are summed over its series: more
    // than 4000 for a 3D graph or 32000 otherwise fails, and so does a running total above 256000.
    // Example: nine 2D graphs of 30000 points each pass one by one, but the ninth brings the total
    // to 270000.
    if (data.graphs().size() > 255)
      okToDoChart = false;
    else {
      int totalPoints = 0;
      for (int i = 0; i < data.graphs().size(); i++) {
        boolean is3D = tag.is3D(i);
        int numPoints = 0;
        for (IChartSeries series : data.graphs().get(i).getSeries())
          numPoints += series.getPlotPoints().length;

        if ((is3D && numPoints > 4000)
                || (!is3D && numPoints > 32000)) {
          okToDoChart = false;
          break;
        }

        totalPoints += numPoints;
        if (totalPoints > 256000) {
          okToDoChart = false;
          break;
        }
      }
    }
    return okToDoChart;
  }

  /**
   * Determines if this case branch should execute.
   * The conditions are evaluated lazily here in the handler.
   */
  private boolean caseMatches(CaseTag tag) throws DataSourceException, TagException {
    //a default case always matches
    if (isDefaultCase(tag)) {//i.e. <case defaultCase="true">
      return true;
    }

    //evaluate the case tag
    //match if the value equals the current switch value
    Object result = new CaseHandler(tag, nodeStack, context).evaluate();
    // A null result never matches. A value of the switch value's class matches only when equal
    // to it. Otherwise a Boolean true matches, and any other value unless its text is "false" or
    // "0" in any case.
    if (result == null) {
      return false;
    }
    // Example: with a switch value of Integer 5, a case of Integer 5 matches and Integer 6 does
    // not. A case of String "5" differs in class, so it matches because its text is neither false
    // nor 0.
    if (context.getTagState().value != null && result.getClass() == context.getTagState().value.getClass()) {
      return result.equals(context.getTagState().value);
    }
    if (result instanceof Boolean) {
      if ((Boolean) result)
        return true;
    }

    //only a result of "false" or "0" does not match
    String tmp = result.toString().toLowerCase();
    if (tmp.equals("false") || tmp.equals("0")) {
      return false;
    }
    return true;
  }

  private boolean isDefaultCase(CaseTag tag) {
    // The defaultCase attribute must be a true string; a missing attribute is not a default case.
    String tmp = tag.getAttribute("defaultCase");
    return StringUtils.isTrueString(tmp);
  }

  private boolean sameLevelTag(int startTagType, BaseTag startTag, BaseTag endTag) {
    // Both the tag type and the nesting level must agree; a closing tag at another level leaves
    // the state untouched.
    if (isTagOfType(startTagType, startTag) && startTag.getLevel() == endTag.getLevel())
      return true;

    return false;
  }

  /**
   * Hands the cursor's current row to context.addElement. Outside a table, only a warning is
   * logged.
   */
  private void deleteCurrentRow() {
    //remove the current row of the table

    ElementRow rowIn = cursor.getCurrentRow();
    if (rowIn != null) {
      context.addElement(rowIn);
    } else {
      LOG.warn("Delete row not in a table");
    }
  }

  @Override
  DocIterator processElement(Element elem, DocIterator si) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
    // Entry point for every tag element. The element is viewed as a BaseTag before filtering and
    // dispatch.
    BaseTag tag = ReportDataUtils.asBaseTag(elem);

    //detect & ignore tags referring to unknown datasources
    if (tagFilter.handleTag(tag, context.getTagState())) {
      // A tag naming an unknown data source is appended unchanged and not evaluated.
      LOG.warn(String.format("%s: references unknown datasource '%s'", tag.safeToText(), tag.getDataSourceName()));
      return appendElement(elem, si);
    }

    // The four foreach kinds share one handler, and so do their four end kinds, so paired tags
    // stay matched through one path.
    switch (tag.getXmlType()) {
      case BaseTag.OUT:
      case BaseTag.TEXT:
      case BaseTag.NUMBER:
      case BaseTag.DATE:
      case BaseTag.IMAGE_DIRECT:
      case BaseTag.DOCUMENT_DIRECT:
        si = handleOutTag((OutTag) tag, si);
        break;

      case BaseTag.IF:
        si = handleIfTag((IfTag) tag, si);
        break;

      case BaseTag.END_IF:
        si = handleEndIfTag((EndIfTag) tag, si);
        break;

      case BaseTag.ELSE:
        si = handleElseTag((ElseTag) tag, si);
        break;

      case BaseTag.FOREACH:
      case BaseTag.REPEAT:
      case BaseTag.ROWEXPAND:
      case BaseTag.COLUMNEXPAND:
        si = handleForEachTag((ForEachTag) tag, si);
        break;

      case BaseTag.END_FOREACH:
      case BaseTag.END_REPEAT:
      case BaseTag.END_ROWEXPAND:
      case BaseTag.END_COLUMNEXPAND:
        si = handleEndForEachTag((EndForEachTag) tag, si);
        break;

      case BaseTag.SWITCH:
        si = handleSwitchTag((SwitchTag) tag, si);
        break;
      case BaseTag.END_SWITCH:
        si = handleEndSwitchTag((EndSwitchTag) tag, si);
        break;
      case BaseTag.CASE:
        si = handleCaseTag((CaseTag) tag, si);
        break;

      case BaseTag.SET:
        si = handleSetTag((SetTag) tag, si);
        break;
      case BaseTag.QUERY:
        si = handleQueryTag((QueryTag) tag, si);
        break;
      case BaseTag.IMPORT:
        si = handleImportTag((ImportTag) tag, si);
        break;

      case BaseTag.BOOKMARK:
        si = handleBookmarkTag((BookmarkTag) tag, si);
        break;
      case BaseTag.LINK:
        si = handleLinkTag((LinkTag) tag, si);
        break;
      case BaseTag.END_LINK:
        si = handleEndLinkTag((EndLinkTag) tag, si);
        break;

      case BaseTag.CHART:
        si = handleChartTag((ChartTag) tag, si, (ElementChart) elem);
        break;

      case BaseTag.IMAGE_INDIRECT:
      case BaseTag.DOCUMENT_INDIRECT:
        // Indirect image and document tags are converted to import tags that carry the original
        // data, then imported like an import tag.
        ImportTag convertedTag = (ImportTag) tag.convert(9);
        convertedTag.setData(tag.getData());
        si = handleImportTag(convertedTag, si);
        break;

      default:
        // Unknown tag kinds are logged and dropped, and the iterator is returned unchanged.
        LOG.warn(String.format("%s: unknown tag", tag.safeToText()));
        break;
    }

    // The returned iterator may differ from the one passed in, as when an end-foreach restarts its
    // body.
    return si;
  }


}
