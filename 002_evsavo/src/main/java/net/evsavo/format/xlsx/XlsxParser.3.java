package net.evsavo.format.xlsx;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.CellBorders;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.ExcelFont;
import net.evsavo.format.Relationship;
import net.evsavo.format.ReportHandler;

public class XlsxParser extends ReportHandler {

   /**
    * Every callback defaults to doing nothing, so a handler overrides only the events it needs.
    */
   private class ElementHandler
   {
      void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs)
         throws net.evsavo.format.TemplateParseException, net.evsavo.env.xml.TinyException
      {
      }

      void characters(XlsxParser parser, String qName, String s)
      {
      }

      void endElement(XlsxParser parser, String qname)
         throws net.evsavo.env.xml.TinyException, net.evsavo.format.TemplateParseException
      {
      }
   }

   private Map<String, ElementHandler> fontHandlers;
   private Map<String, ElementHandler> tableHandlers;
   private Map<String, ElementHandler> rowHandlers;
   private Map<String, ElementHandler> numFmtHandlers;
   private Map<String, ElementHandler> fontHandlers2;
   private Map<String, ElementHandler> sheetHandlers;
   /** table styles */
   public java.util.ArrayList<net.evsavo.document.TableStyle> tableStyles2;
   /** the style we are currently collecting info for */
   public net.evsavo.document.TableStyle currentStyle;

   /** load the images that the theme references */
   public void loadThemeImages(net.evsavo.document.Theme theme)
   {
      if (theme == null)
         return;
      if (theme.getRelationships() == null)
         return;
      // Only image relationships are loaded. Other types are passed over.
      for (Relationship relationship : theme.getRelationships()) {
         if (relationship.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
            loadImage(relationship.getTarget());
         else {
            net.evsavo.env.DebugException2.breakIfDebug();
         }
      }
   }

   private void loadImage(String filename)
   {
      // Everything up to the last "../" is dropped and "xl/" is prefixed. For example,
      // "../media/image1.png" becomes "xl/media/image1.png". A target without "../" is prefixed as
      // is.
      int index = filename.lastIndexOf("../");
      if (index != -1)
         filename = filename.substring(index + 3);
      filename = "xl/" + filename; // make the name relative to the root so we can find it in the file

      // imageIndexes is keyed by the prefixed name, so each part is read and added to the header
      // at most once.
      if (imageIndexes.containsKey(filename))
         return;

      byte[] data = zipFile.getPartData(filename);
      int ind = document.getDocHeader().addPicture(filename, net.evsavo.format.htm.HtmlImage.stringToTypeNoError(filename), data, false);
      imageIndexes.put(filename, ind);
   }

   private void copyAttributes(net.evsavo.env.xml.SaxAttributes attrs, net.evsavo.util.xml.XmlElement2 element)
   {
      for (int i = 0; i < attrs.getLength(); i++)
         element.addAttribute(new net.evsavo.util.xml.XmlAttribute2(attrs.getQName(i), attrs.getValue(i)));
   }


   private class AuthorTextHandler extends ElementHandler {
      @Override
      public void characters(XlsxParser parser, String qName, String text) {
         // Text may arrive in several chunks, so each chunk is appended to the value already
         // stored. The same holds for the other property text handlers.
         parser.document.getDocHeader().setAuthor(parser.document.getDocHeader().getAuthor() + text);
      }
   }

   private class DescriptionTextHandler extends ElementHandler {
      @Override
      public void characters(XlsxParser parser, String qName, String text) {
         parser.document.getDocHeader().setDescription(parser.document.getDocHeader().getDescription() + text);
      }
   }

   private class KeywordsTextHandler extends ElementHandler {
      @Override
      public void characters(XlsxParser parser, String qName, String text) {
         parser.document.getDocHeader().setKeywords(parser.document.getDocHeader().getKeywords() + text);
      }
   }

   private class SubjectTextHandler extends ElementHandler {
      @Override
      public void characters(XlsxParser parser, String qName, String text) {
         parser.document.getDocHeader().setSubject(parser.document.getDocHeader().getSubject() + text);
      }
   }

   private class TitleTextHandler extends ElementHandler {
      @Override
      public void characters(XlsxParser parser, String qName, String text) {
         parser.document.getDocHeader().setTitle(parser.document.getDocHeader().getTitle() + text);
      }
   }

   private class FontHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs) {
         net.evsavo.document.FontAttributes font = new net.evsavo.document.FontAttributes();
         font.setName(attrs.get("val"));
         // currentFont refers to the value returned by the header, so the family and charset
         // handlers change that object.
         parser.currentFont = parser.document.getDocHeader().addFontCopy(font);

         // The font child handlers are switched in only when the header is not in Excel format.
         if (!parser.document.getDocHeader().isExcelFormat()) {
            parser.setProcs(XlsxParser.this.fontHandlers);
         }
      }

      @Override
      void endElement(XlsxParser parser, String qName)
      {
         // When compressionLevel is 9 or 11, currentFont is kept past the font element. The run's
         // end handler applies its display name to the run and clears it then.
         if ((parser.compressionLevel != 9) && (parser.compressionLevel != 11))
            parser.currentFont = null;
      }
   }

   private class FontIndexHandler extends ElementHandler
   {
      @Override
      public void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs)
      {
         // Requires currentFont to be set by an enclosing font element. The radix depends on
         // compressionLevel: "10" reads as 10 at level 9 or 11, and as 16 otherwise.
         parser.currentFont.setCharSet(Integer.parseInt(attrs.get("val"), ((parser.compressionLevel == 9) || (parser.compressionLevel == 11)) ? 10 : 16));
      }
   }

   private class FontFamilyHandler3 extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs) {
         // Family elements outside a font element are ignored.
         if (parser.currentFont == null)
            return;

         String family = attrs.get("val");
         switch(family)
         {
            case "0":
            {
               parser.currentFont.setFamily(8);
               break;
            }
            case "1":
            {
               parser.currentFont.setFamily(6);
               break;
            }
            case "2":
            {
               parser.currentFont.setFamily(4);
               break;
            }
            case "3":
            {
               parser.currentFont.setFamily(3);
               break;
            }
            case "4":
            {
               parser.currentFont.setFamily(5);
               break;
            }
            case "5":
            {
               parser.currentFont.setFamily(2);
               break;
            }
            // Values other than "0" to "5" trip the assert and leave the family unchanged.
            default:
               net.evsavo.util.AssertException._assert(false);
               break;
         }
      }
   }

   private class RunHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs)
      {
         // Each run starts from a copy of runChar. The formatting handlers below write only into
         // fieldChar.
         parser.currentProps().fieldChar = new net.evsavo.document.element.ElementChar(parser.currentProps().runChar);
         parser.currentProps().fieldChar.ltr = true;

         if (parser.cellPending)
            parser.currentProps().inText = true;

         parser.setProcs(XlsxParser.this.chartHandlers);
      }

      @Override
      void endElement(XlsxParser parser, String qname)
      {
         // The font collected inside this run is applied at run end and then dropped, so it does
         // not carry over to the next run.
         if ((parser.compressionLevel == 9) || (parser.compressionLevel == 11)) {
            if (parser.currentFont != null)
               parser.currentProps().fieldChar.setFont(new net.evsavo.document.FontProperty(parser.currentFont.getDisplayName()));
            parser.currentFont = null;
         }

         // use original if no change to save memory
         if (!parser.cellPending && parser.currentProps().fieldChar.equals(parser.currentProps().spanChar))
         {
            // An unchanged run outside a pending cell shares the spanChar instance instead of
            // keeping its own copy.
            parser.currentProps().fieldChar = parser.currentProps().spanChar;
            return;
         }

         // combine runs with same formatting
         Element elemLast = parser.currentElement();
         // When the last element has type 3, spanChar is updated in place and fieldChar becomes
         // that object, so nothing new is appended to listBody.
         if ((elemLast != null) && (elemLast.getType() == 3))
         {
            parser.currentProps().spanChar.copyFrom(parser.currentProps().fieldChar);
            parser.currentProps().fieldChar = parser.currentProps().spanChar;
            return;
         }

         // The appended run becomes spanChar, so the next run is compared against it.
         parser.currentProps().listBody.append(parser.currentProps().fieldChar);
         parser.currentProps().spanChar = parser.currentProps().fieldChar;
      }
   }

   private class ColorHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs)
      {
         String color = null;

         if (parser.currentStyle != null) {
            String atr = attrs.get("theme");
            if (atr != null) {
               int ind = Integer.parseInt(atr);
               net.evsavo.document.RgbProperty clr = new net.evsavo.document.RgbProperty(parser.getDocHeader().getTheme().getColor(ind));
               String tint = attrs.get("tint");
               Integer[] tintShade;
               if (tint != null) {
                  net.evsavo.env.DebugException2.breakIfDebug();
                  tintShade = net.evsavo.document.ColorProperty.parseTintPair(tint);
               }
               else
                  tintShade = new Integer[]{null, null};
               parser.currentProps().fieldChar.setForeColor(new net.evsavo.document.ColorProperty(clr, atr, tintShade[0], tintShade[1]));
               return;
            }
         }

         // A theme attribute wins over rgb and indexed. With no tint, both tint and shade are
         // passed as null.
         String atr = attrs.get("theme");
         if (atr != null) {
            int ind = Integer.parseInt(atr);

            net.evsavo.document.RgbProperty clr = new net.evsavo.document.RgbProperty(parser.getDocHeader().getTheme().getColor(ind));
            String tint = attrs.get("tint");
            Integer[] tintShade;
            if (tint != null)
               tintShade = net.evsavo.document.ColorProperty.parseTintPair(tint);
            else
               tintShade = new Integer[]{null, null};

            parser.currentProps().fieldChar.setForeColor(new net.evsavo.document.ColorProperty(clr, atr, tintShade[0], tintShade[1]));
            return;
         }

         // rgb and indexed are only read when compressionLevel is 9 or 11. Otherwise, a color
         // without a theme attribute sets nothing.
         if ((parser.compressionLevel == 9) || (parser.compressionLevel == 11)) {
            color = attrs.get("rgb");
            if ((color != null) && (color.length() > 6))
               color = color.substring(color.length() - 6);  // alpha stored in front, not back
            else
            {
               // Reached when rgb is absent or at most 6 characters long. An indexed attribute
               // then takes precedence over a short rgb value.
               String index = attrs.get("indexed");
               if (index != null)
               {
                  int clrIndex = Integer.parseInt(index);
                  net.evsavo.document.RgbColor rgb = parser.getWorkbook().getIndexedColor(clrIndex);
                  parser.currentProps().fieldChar.setForeColor(new net.evsavo.document.ColorProperty(new net.evsavo.document.RgbColor(rgb), clrIndex));
                  return;
               }
            }
         }
         if (color == null)
            return;
         parser.currentProps().fieldChar.setForeColor(new net.evsavo.document.ColorProperty(color));
      }
   }

   private class BoldHandler2 extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs) {
         parser.currentProps().fieldChar.setBold(net.evsavo.document.element.ToggleProp.ON);
      }
   }

   private class ItalicHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs) {
         parser.currentProps().fieldChar.setItalic(net.evsavo.document.element.ToggleProp.ON);
      }
   }

   private class UnderlineHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs) {
         parser.currentProps().fieldChar.setUnderline(new net.evsavo.document.UnderlineProperty(12));
      }
   }

   private class FontSizeHandler2 extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs) {
         // At level 9 or 11 the value is doubled, then rounded half up: "10.5" gives 21 and "10.3"
         // gives 21. Otherwise "11.5" gives 12.
         float sz = Float.parseFloat(attrs.get("val"));
         if (((parser.compressionLevel == 9) || (parser.compressionLevel == 11)))
            sz *= 2;

         parser.currentProps().fieldChar.setFontSize(Integer.valueOf((int) (sz + 0.5)));
      }
   }

   private class VertAlignHandler extends ElementHandler {
      @Override
      public void startElement(XlsxParser parser, final String qName, final net.evsavo.format.BaseFormat.NamespaceAttributes attrs) {
         // Values other than superscript and subscript leave the vertical alignment unchanged.
         final String value = attrs.get("val");
         if ("superscript".equals(value))
            parser.currentProps().fieldChar.setVertAlign(Integer.valueOf(1));
         else if ("subscript".equals(value))
            parser.currentProps().fieldChar.setVertAlign(Integer.valueOf(2));
         else
            net.evsavo.env.DebugException2.breakIfDebug();
      }

   }

   private void addDefaultStyles()
   {
      addStyle("Normal", 1);
      addStyle("DefaultParagraphFont", 2);
      addStyle("TableNormal", 3);
      addStyle("NoList", 4);
   }

   private void addStyle(String name, int type)
   {
      // A default style is added only when none exists for that type, so styles already read from
      // the template are kept.
      if (getDocHeader().getDefaultStyle(type) == null) {

         net.evsavo.document.ParaStyle style = net.evsavo.document.ParaStyle.create(getDocument(), "Normal", type);
         net.evsavo.env.DebugException2.breakIfDebug();
         style.setDisplayName(name);
         style.setDefaultStyle(true);
         int defaultFontSize = 10 * 2;
         net.evsavo.env.DebugException2.breakIf(style.getCharProps().getEffectiveFontSize() != defaultFontSize);
         style.getCharProps().setFontSize(Integer.valueOf(defaultFontSize));
         style.getCharProps().setFontSizeCs(Integer.valueOf(defaultFontSize));

         // Depends on completeDefaults having set the default character font. If no font has that
         // name, one is built for it.
         String fontName = document.getDocHeader().getDefaultChar().getFont().getFontName();
         net.evsavo.env.DebugException2.breakIf(fontName == null);
         net.evsavo.document.FontAttributes font = document.getDocHeader().findFontByName(fontName);
         if (font == null)
            font = buildFontAttributes(this, fontName);
         style.getCharProps().setFontNames(font.getDisplayName(), null, null, null, null, null, null, null, null);

         getDocHeader().addStyle(style);
      }
   }

   private class ParagraphHandler extends ElementHandler {

      @Override
      public void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs)
      {
         parser.setProcs(XlsxParser.this.drawingHandlers);
         parser.currentProps().inText = true;
      }
   }

   private class ColumnHandler3 extends ElementHandler
   {
      @Override
      void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs)
      {
         parser.setProcs(XlsxParser.this.headerFooterHandlers);
      }
   }

   private class PushContainerHandler extends ElementHandler {
      @Override
      void startElement(final XlsxParser parser, final String qName, final net.evsavo.format.BaseFormat.NamespaceAttributes attrs) {
         parser.setProcs(XlsxParser.this.mergeAnchorHandlers);
      }

   }

   private class CellHandler extends ElementHandler
   {
      @Override
      void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs)
      {
         parser.setProcs(XlsxParser.this.commentHandlers);
         parser.currentProps().inText = true;
      }
   }

   private class SheetFormatHandler extends ElementHandler
   {
      @Override
      void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs)
      {
         if (attrs.contains("defaultColWidth"))
            parser.worksheet.setDefaultColWidth(Double.parseDouble(attrs.get("defaultColWidth")));
         if (attrs.contains("baseColWidth"))
            parser.worksheet.setBaseColWidth(Integer.parseInt(attrs.get("baseColWidth")));
         // The height is scaled by 20 and truncated, so "12.75" gives 255 and "15" gives 300.
         if (attrs.contains("defaultRowHeight"))
            parser.worksheet.getDefaultRowHeight().setValue((int)(Float.parseFloat(attrs.get("defaultRowHeight")) * 20));
      }
   }

   private class PatternFillHandler extends ElementHandler
   {
      @Override
      void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs)
      {
         parser.setProcs(XlsxParser.this.fillColorHandlers);
         String type = attrs.get("patternType");
         net.evsavo.document.Background lastFill = new net.evsavo.document.Background(type);

         // Requires currentStyle to be set. Each pattern fill replaces the style's background with
         // a new one built from patternType.
         parser.currentStyle.getCellProps().setBackground(lastFill);
      }
   }

   private class FillHandler extends ElementHandler
   {
      @Override
      void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs)
      {
         parser.setProcs(XlsxParser.this.fillHandlers);
      }
   }

   private class CellFormula {
      public net.evsavo.document.PointInt cell;
      public String formula;

      private CellFormula(net.evsavo.document.PointInt refCell, String formula) {
         this.cell = refCell;
         this.formula = formula;
      }
   }

   private class CellRefHandler extends ElementHandler
   {
      @Override
      void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs)
      {
         parser.setProcs(XlsxParser.this.graphicNameHandlers);
      }
   }

   public class DrawingInfo
   {
      public String name;
      public net.evsavo.document.element.ElementPict pict = new net.evsavo.document.element.ElementPict();
      public net.evsavo.document.PointInt topLeft;
      public net.evsavo.document.PointInt bottomRight;
      public net.evsavo.document.PointInt extent;

      ElementDrawing drawing;

      /**
       * Offsets, crop insets and all three points start at zero, and no drawing is attached yet.
       */
      public DrawingInfo() {
         pict.horzRelativeFrom = new net.evsavo.document.element.drawing.HorizontalRelativeFrom((byte) 2);
         pict.vertRelativeFrom = new net.evsavo.document.element.drawing.RelativeFrom((byte) 2);
         pict.setCropInsets(0, 0, 0, 0);
         topLeft = new net.evsavo.document.PointInt(0, 0);
         bottomRight = new net.evsavo.document.PointInt(0, 0);
         extent = new net.evsavo.document.PointInt(0, 0);
         drawing = null;
      }
   }

   private class TableRangeHandler2 extends ElementHandler {

      @Override
      public void startElement(XlsxParser parser, String qName, net.evsavo.format.BaseFormat.NamespaceAttributes attrs)
      {
         if (parser.paraStyle == null)
            parser.paraStyle = net.evsavo.document.ParaStyle.create(parser.getDocHeader(), 1);

         // ref must contain a colon. For example, "A1:C5" splits into start "A1" and end "C5".
         String location = attrs.get("ref");
         String endp = location.substring(location.indexOf(":") + 1, location.length());
         String startp = location.substring(0, location.indexOf(":"));
         net.evsavo.document.PointInt ptStart = net.evsavo.util.SpreadsheetRefs.CellRef.parsePoint(startp);
         net.evsavo.document.PointInt ptEnd = net.evsavo.util.SpreadsheetRefs.CellRef.parsePoint(endp);
         // The first range creates the props. Later ranges replace them with copies that carry the
         // new points.
         if (parser.tableStyleProps == null)
            parser.tableStyleProps = new net.evsavo.document.TableStyleProps(ptStart, ptEnd);
         else
            parser.tableStyleProps = parser.tableStyleProps.withPoints(ptStart, ptEnd);
      }
   }

   // Register the handlers for the top-level elements
   private void initHandlers() {
      // Each content type maps to the handlers for its root element.
      Map<String, ElementHandler> coreFileProperties = new HashMap<String, ElementHandler>();
      coreFileProperties.put("cp:coreProperties",  new CorePropertiesHandler());

      Map<String, ElementHandler> styles = new HashMap<String, ElementHandler>();
      styles.put("x:styleSheet", new StyleSheetHandler());

      Map<String, ElementHandler> workbook = new HashMap<String, ElementHandler>();
      workbook.put("x:workbook", new WorkbookHandler());

      Map<String, ElementHandler> sharedStringTable = new HashMap<String, ElementHandler>();
      sharedStringTable.put("x:sst", new SharedStringsHandler());

      Map<String, ElementHandler> tableDefinition = new HashMap<String, ElementHandler>();
      tableDefinition.put("x:table", new TableDefHandler());

      Map<String, ElementHandler> drawings = new HashMap<String, ElementHandler>();
      drawings.put("xdr:wsDr", new DrawingsHandler());

      Map<String, ElementHandler> worksheet = new HashMap<String, ElementHandler>();
      worksheet.put("x:worksheet", new WorksheetHandler());

      contentTypeHandlers = new java.util.HashMap<>();
      contentTypeHandlers.put("application/vnd.openxmlformats-package.core-properties+xml", coreFileProperties);
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml", styles);
      // Normal, template and macro-enabled workbooks share one handler map.
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml", workbook);
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.template.main+xml", workbook);
      contentTypeHandlers.put("application/vnd.ms-excel.sheet.macroEnabled.main+xml", workbook);
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml", sharedStringTable);
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml", tableDefinition);
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.drawing+xml", drawings);
      contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml", worksheet);
   }

   /** element depth below which handlers are skipped, -1 if none are skipped */
   private int skipDepth;
   protected int parseFlags;
   private boolean autoSize = true;


   private int anchorCol;
   private int anchorColOffset;
   private int anchorRow;
   private int anchorRowOffset;

   private void addTable(final net.evsavo.env.xml.SaxAttributes tableAttributes)
   {
      // The table's display name must not already exist in the workbook. The asserts check that it
      // is absent before adding and found after.
      assert ((getWorkbook() != null) && (getCurrentWorksheet() != null) && (tableAttributes.getValue("ref") != null) && (tableAttributes.getValue("displayName") != null));
      final SheetInfo table = new SheetInfo();
      table.setName(tableAttributes.getValue("displayName"));
      table.setLocation(tableAttributes.getValue("ref"));
      final String sheetName = getCurrentWorksheet().getName();
      assert ((sheetName != null) && (sheetName.length() > 0)) : sheetName;
      table.setSheetName(sheetName);
      assert (getWorkbook().findTable(table.getName()) == null);
      getWorkbook().addTable(table);
      assert (getWorkbook().findTable(table.getName()) == table);
   }

   private boolean cellFormatApplied;
   private boolean inStyleSheet;
   private net.evsavo.util.xml.XmlElement2 currentXmlElement;
   private ElementWorksheet worksheet;

   private net.evsavo.document.DocHeader getDocHeader()
   {
      assert (getDocument() != null);
      return getDocument().getDocHeader();
   }

   private ElementWorkbook getWorkbook()
   {
      assert (getDocHeader() != null);
      return getDocHeader().getWorkbook();
   }

   private void setupDefaults()
   {
      // Defaults must be completed before the styles are added, because addStyle reads the default
      // character font.
      document.getDocHeader().completeDefaults(true, net.evsavo.xmlreport.EvsavoReports.getDefFontSize(getProperties().get("word.version").getValue()));
      addDefaultStyles();
   }

   public Relationship context;

   private List<HandlerEntry> contextStack;
   private ElementHandler currentHandler;
   private String currentName2;
   private int markupCompatState = 0;


   private class HandlerEntry {
      public String name;
      public Map<String, ElementHandler> handlers;

      public HandlerEntry(String name) {
         this.name = name;
         this.handlers = null;
      }
   }

   private ListWrapper elementNames = new ListWrapper();

   /** the attribute stack */
   private ListWrapper attrStack = new ListWrapper();

   @Override
   public void endElement(String namespaceURI, String lName, String qName) throws net.evsavo.env.xml.TinyException {
      // Both stacks are popped before anything else, so peekTail below gives the parent element's
      // attributes.
      elementNames.remove(elementNames.size() - 1);
      attrStack.remove(attrStack.size() - 1);

      // get parent
      if ((cellFormatApplied) || (inStyleSheet)) {
         // currentXmlElement is moved to the parent only while a cell format or the style sheet is
         // being read. If the stack is empty, it keeps its old value.
         if (attrStack.size() != 0)
            currentXmlElement = (net.evsavo.util.xml.XmlElement2) attrStack.peekTail();

         // resolve indexed colors once the whole style sheet has been read
         if (inStyleSheet && lName.equals("styleSheet")) {
            // Fills, borders and fonts whose colors carry an index are replaced by copies holding
            // the palette RGB plus the same index. Entries with no indexed color keep their
            // original object.
            ElementWorkbook workbook = getWorkbook();
            for (int ind = 0; ind < workbook.getFillCount(); ind++) {
               Background bkgnd = workbook.getFill(ind);

               ColorProperty clrBkgnd = resolveColor(workbook, bkgnd.getBackgroundColor());
               ColorProperty clrPattern = resolveColor(workbook, bkgnd.getPatternColor());

               // A fill is rewritten only when at least one of its two colors was indexed.
               if ((clrPattern != null) || (clrBkgnd != null))
                  workbook.setFill(ind, bkgnd.derive(clrPattern, clrBkgnd, null, null, null, null));
            }

            for (int ind = 0; ind < workbook.getBorderCount(); ind++) {
               CellBorders brdr = workbook.getBorders(ind);

               ColorProperty clr = resolveColor(workbook, brdr.getLeft().getColor());
               Border left = clr == null ? null : brdr.getLeft().derive(null, null, clr);

               clr = resolveColor(workbook, brdr.getTop().getColor());
               Border top = clr == null ? null : brdr.getTop().derive(null, null, clr);

               clr = resolveColor(workbook, brdr.getRight().getColor());
               Border right = clr == null ? null : brdr.getRight().derive(null, null, clr);

               clr = resolveColor(workbook, brdr.getBottom().getColor());
               Border bottom = clr == null ? null : brdr.getBottom().derive(null, null, clr);

               clr = resolveColor(workbook, brdr.getDiagonal().getColor());
               Border diagonal = clr == null ? null : brdr.getDiagonal().derive(null, null, clr);

               // Sides whose color was not indexed are passed as null. The set is rewritten only
               // when at least one side changed.
               if ((left != null) || (top != null) || (right != null) || (bottom != null) || (diagonal != null))
                  workbook.setBorders(ind, brdr.withBorders(left, top, right, bottom, diagonal));
            }

            for (int ind = 0; ind < workbook.getFontCount(); ind++) {
               ExcelFont font = workbook.getFont(ind);

               ColorProperty clr = resolveColor(workbook, font.color);
               if (clr != null)
                  workbook.setFont(ind, font.derive(null, null, clr, null, null, null, null, null));
            }
         }
      }

      try {
         String name = qualifyName(namespaceURI, lName);

         // The table is finished before any end handler for x:worksheet runs, so that handler sees
         // rows that are already trimmed and padded.
         if (name.equals("x:worksheet")) {
            finishTable();
         }

         if (skipDepth == -1) {
            // the innermost entry that has handlers gets the end tag
            for (ListIterator<HandlerEntry> iter = contextStack.listIterator(contextStack.size() - 1); iter.hasPrevious(); ) {
               // The iterator was opened at size - 1, so this first previous() returns the entry
               // at size - 2. The entry for the element being closed is skipped, and the search
               // starts at its parent. Only the first entry with a handler map is asked. If that
               // map has no handler for this name, the search still stops there.
               HandlerEntry entry = iter.previous();

               if (entry.handlers != null) {
                  ElementHandler ctrl = entry.handlers.get(name);
                  if (ctrl != null)
                     ctrl.endElement(this, name);
                  break;
               }
            }
         }
         // The entry is popped only after dispatch, so an end handler still sees the element's own
         // entry on contextStack. The stack must hold that entry on every end tag.
         contextStack.remove(contextStack.size() - 1);
         // Clearing currentHandler means text that follows a child's end tag is not delivered to
         // the enclosing element. Text reaches a handler only until the next end tag.
         currentHandler = null;

         // Leaving any markup-compatibility element resets markupCompatState to 0.
         if (name.equals("mc:Choice") || name.equals("mc:Fallback") || name.equals("mc:AlternateContent"))
         {
            markupCompatState = 0;
         }
         // skipDepth is -1 when nothing is skipped, and a stack size is never below -1, so this
         // only fires once the stack has shrunk back above the skipped subtree.
         if (contextStack.size() < skipDepth)
            skipDepth = -1;
      } catch (net.evsavo.format.TemplateParseException ex) {
         throw new net.evsavo.env.xml.TinyException(ex);
      }
   }

   /**
    * Tidies up the current table once its worksheet has been read.
    */
   private void finishTable()
   {
      // A missing table or one with no rows is left alone. Trim flag and grid widths are not set
      // for it.
      if (currentTable != null) {

         if (currentTable.getRowCount() == 0)
            return;

         final net.evsavo.document.element.table.ElementTable table = currentTable;

         // drop the trailing empty cells of each row
         if (aggressiveTrim)
            for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
               // Each row is scanned from its last cell backwards. The scan stops at the first
               // cell that has a raw value, a formula, content, or any merge. For example, in a
               // 5-cell row whose last two cells are blank, colIndexTrimStart ends at 3 and 2
               // cells are removed.
               net.evsavo.document.element.table.ElementRow row = table.getRow(rowOn);
               int colIndexTrimStart = row.getCellCount();
               for (int colOn = row.getCellCount() - 1; colOn >= 0; colOn--) {
                  net.evsavo.document.element.table.ElementCell cell = row.getCell(colOn);
                  if ((cell.getRawValue() != null) || (cell.getFormula() != null) || (!cell.isEmpty(true)) || (cell.isHorizMerged()) || (cell.isMerged()))
                     break;
                  colIndexTrimStart = colOn;
               }
               if (colIndexTrimStart < row.getCellCount())
                  row.removeCells(colIndexTrimStart, row.getCellCount()-colIndexTrimStart);
            }
         table.setTrimTrailing(aggressiveTrim);

         // The maximum is taken after trimming, so padding matches the trimmed rows.
         final int maxCells = maxCellCount(table);

         // rows short of cells get the missing width and cell count after their last cell
         for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
            // Example: with maxCells 6 and a row of 4 cells, numCellsShort is 2. widthAfter is the
            // summed widths of columns 4 and 5, and gridAfter is 2. The width is only set when a
            // worksheet is known, but gridAfter always is.
            final net.evsavo.document.element.table.ElementRow row = table.getRow(rowOn);
            final int numCellsShort = maxCells - row.getCellCount();
            if (numCellsShort > 0) {
               if (worksheet != null) {
                  int twipsAfter = 0;
                  for (int column = row.getCellCount(); column < maxCells; column++)
                     twipsAfter += worksheet.getColumnWidth(column);
                  row.getRowProps().setWidthAfter(twipsAfter);
               }
               row.getRowProps().setGridAfter(numCellsShort);
            }
         }
         // Grid widths are resolved last, after every row has been padded to the same cell count.
         table.resolveGridWidths();

         }
   }

   /**
    * Returns null for a missing color or one without an index. The callers above take null to mean
    * "leave this part unchanged".
    */
   private ColorProperty resolveColor(ElementWorkbook workbook, ColorProperty clr) {
      if ((clr == null) || (!clr.hasIndex()))
         return null;

      return new ColorProperty(workbook.getIndexedColor(clr.getIndex()), clr.getIndex());
   }

   @Override
   public void characters(char ch[], int start, int length) {
      if (currentHandler != null)
         currentHandler.characters(this, currentName2, new String(ch, start, length));
   }


   @Override
   public void startPrefixMapping(String prefix, String uri) {
   }

   @Override
   public void endPrefixMapping(String prefix) {
   }
}
