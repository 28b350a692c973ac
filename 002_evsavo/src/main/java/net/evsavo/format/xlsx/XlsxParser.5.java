package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.drawing.RelativeFrom;
import net.evsavo.document.element.excel.CellNumberFormat;
import net.evsavo.document.element.excel.ExcelFont;
import net.evsavo.env.DebugException2;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.IXmlDocument;
import net.evsavo.env.xml.IXmlElement2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.XmlHelper;
import net.evsavo.format.XmlHelper.NamespaceAttributes;
import net.evsavo.format.ZipPackage;
import net.evsavo.format.drawingml.DrawingMLParser;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.StringUtils;
import net.evsavo.util.UnitConverter;

import org.apache.commons.io.IOUtils;

public class XlsxParser extends net.evsavo.format.ReportHandler {

    private Map<String, ElementHandler> tableHandlers;
    private Map<String, ElementHandler> drawingHandlers;
    private Map<String, ElementHandler> anchorFromHandlers;
    private Map<String, ElementHandler> anchorToHandlers;
    private Map<String, ElementHandler> fillPatternHandlers;
    private Map<String, ElementHandler> calcHandlers;
    private Map<String, ElementHandler> anchorHandlers;
    public ArrayList<TableStyle> tableStyles;
    private Document document;
    private boolean inDrawing;
    private ArrayList<SheetDrawing> drawings;
    private int drawingIndex;
    private int lastRow = -1;
    private int lastCol = -1;
    private int lastStyle = -1;
    private String pendingText = "";
    private ElementBlock currentBlock;
    private SheetDrawing currentDrawing;
    protected int parseMode;
    private ZipPackage zipFile;

    private class ElementHandler {
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
        }

        void characters(XlsxParser handler, String localName, String chars) {
        }

        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
        }
    }

    private Map<String, ElementHandler> sheetHandlers;

    private class FontNameHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser handler, String localName, String chars) {
            handler.document.getHeader().setTitle(handler.document.getHeader().getTitle() + chars);
        }
    }

    private class CaptionAppendHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser handler, String localName, String chars) {
            handler.document.getHeader().setSubject(handler.document.getHeader().getSubject() + chars);
        }
    }

    private class FontColorHandler2 extends ElementHandler {
        @Override
        public void characters(XlsxParser handler, String localName, String chars) {
            handler.document.getHeader().setCreator(handler.document.getHeader().getCreator() + chars);
        }
    }

    /** The current font we are working on. */
    private FontAttributes currentFont;

    private class FontHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            FontAttributes font = new FontAttributes();
            font.setName(attrs.get("val"));

            handler.currentFont = handler.document.getHeader().addFont(font);
            // font details are only tracked when not in compression mode
            if (!handler.document.getHeader().isCompressed())
                handler.setProcs(fontHandlers);
        }

        @Override
        void endElement(XlsxParser handler, String localName) {
            if ((handler.compressionLevel != 9) && (handler.compressionLevel != 11))
                handler.currentFont = null;
        }
    }

    private class VertAlignHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            String value = attrs.get("val");
            if ("superscript".equals(value))
                handler.getActiveFont().attributes.setVertAlign(1);
            else if ("subscript".equals(value))
                handler.getActiveFont().attributes.setVertAlign(2);
            else
                DebugException2.breakIfDebug();
        }
    }

    /** Reads the workbook code name. */
    private class CodeNameHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            String str = attrs.get("codeName");
            if ((str != null) && (str.length() > 0))
                handler.getWorkbook().getCodeName().setValue(str);
        }
    }

    /** Just read in the data. */
    private class EmbeddedBlobHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) throws TemplateParseException {
            try {
                handler.xmlReader.beginCapture();
            }
            catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, handler.getFilename(),
                        handler.lineNumber);
            }
        }

        @Override
        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
            try {
                handler.getWorkbook().getEmbeddedXml().setValue(handler.xmlReader.endCapture());
            }
            catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, handler.getFilename(),
                        handler.lineNumber);
            }
        }
    }

    private class ExternalLinkHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(pivotCacheHandlers);
        }
    }

    private class BorderHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(fontNameHandlers);
        }
    }

    private class CellFontHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) throws TemplateParseException, TinyException {
            super.startElement(handler, localName, attrs);
            handler.setProcs(listProcs);
        }
    }

    private void parseDiagram(String xml) throws TinyException {
        try {
            DrawingMLParser drawingParser = new DrawingMLParser(zipFile);
            IXmlDocument tinyDoc = IXmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
            IXmlElement2 drawingElem = (IXmlElement2)tinyDoc.selectSingleNode("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram",
                    "//dgm:relIds");
            if (drawingElem != null) {
                drawingParser.addFile(drawingElem.getAttribute("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                drawingParser.addFile(drawingElem.getAttribute("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                drawingParser.addFile(drawingElem.getAttribute("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                drawingParser.addFile(drawingElem.getAttribute("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
            }
            currentDrawing.drawing = drawingParser.getDrawing();
            currentDrawing.drawing.setDiagramXml(xml);
            drawings.add(currentDrawing);
        }
        catch (UnsupportedEncodingException e) {
            throw new TinyException(e);
        }
    }

    private int anchorCol;
    private int anchorColOffset;
    private int anchorRow;
    private int anchorRowOffset;

    private class FromAnchorHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            anchorCol = anchorColOffset = anchorRow = anchorRowOffset = 0;
            handler.setProcs(anchorFromHandlers);
        }

        @Override
        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
            handler.currentDrawing.topLeft = new PointInt(anchorCol, anchorRow);
            handler.currentBlock.setLocation(new PointInt(anchorCol, anchorRow));
            // position relative to the anchor cell
            handler.currentBlock.posX2 = new HorizontalRelativeFrom((byte)51);
            handler.currentBlock.posY2 = new RelativeFrom((byte)51);
            handler.currentBlock.left = UnitConverter.emuToTwips(anchorColOffset);
            handler.currentBlock.top = UnitConverter.emuToTwips(anchorRowOffset);
        }
    }

    private class ToAnchorHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            anchorCol = anchorColOffset = anchorRow = anchorRowOffset = 0;
            handler.setProcs(anchorToHandlers);
        }

        @Override
        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
            handler.currentDrawing.bottomRight = new PointInt(anchorCol, anchorRow);
            handler.currentDrawing.extent = new PointInt(UnitConverter.emuToTwips(anchorColOffset),
                    UnitConverter.emuToTwips(anchorRowOffset));
        }
    }

    private class ExtentHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            anchorCol = anchorColOffset = anchorRow = anchorRowOffset = 0;
            int cx = Integer.parseInt(attrs.get("cx"));
            int cy = Integer.parseInt(attrs.get("cy"));

            handler.currentBlock.setSize(new Extent(UnitConverter.emuToTwips(cx), UnitConverter.emuToTwips(cy)));
        }
    }

    private class ColIndexHandler extends ElementHandler {
        @Override
        void characters(XlsxParser handler, String localName, String chars) {
            anchorCol = Integer.parseInt(chars);
        }
    }

    private class ColOffsetHandler extends ElementHandler {
        @Override
        void characters(XlsxParser handler, String localName, String chars) {
            anchorColOffset = Integer.parseInt(chars);
        }
    }

    private class RowIndexHandler extends ElementHandler {
        @Override
        void characters(XlsxParser handler, String localName, String chars) {
            anchorRow = Integer.parseInt(chars);
        }
    }

    private class RowOffsetHandler extends ElementHandler {
        @Override
        void characters(XlsxParser handler, String localName, String chars) {
            anchorRowOffset = Integer.parseInt(chars);
        }
    }

    private class FillHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(fillPatternHandlers);
        }
    }

    private class BorderStyleHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(calcHandlers);
        }
    }

    private class DrawingNameHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) throws TemplateParseException {
            String desc = attrs.get("descr");
            handler.currentPict.setDescription(desc);

            handler.currentPict.setName(attrs.get("name"));

            if ((desc != null) && (desc.startsWith("<wr:") || desc.startsWith("</wr:"))) {
                try {
                    BaseTag tag = BaseTag.factory(desc, 0, true);
                    tag.reduceToObjectAttributes();
                    handler.currentPict.setTag(tag);
                }
                catch (TagException te) {
                    throw new TemplateParseException(te, 2, handler.getFilename(), handler.lineNumber);
                }
            }
        }
    }

    private class TextBoxHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(fontNameHandlers2);
        }
    }

    /** Handles the Blip element (a picture). */
    private class BlipHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) throws TemplateParseException {
            String embedId = attrs.get("r:embed");
            if (!StringUtils.isNullOrEmpty(embedId)) {
                handler.loadImage(embedId, true, false);
                return;
            }
            embedId = attrs.get("r:link");
            if (!StringUtils.isNullOrEmpty(embedId)) {
                handler.loadImage(embedId, true, true);
            }
        }
    }

    private int loadImage(String embedId, boolean isDrawing, boolean isLink) throws TemplateParseException {
        net.evsavo.format.Relationship relationship = (isDrawing ? zipFile.getDrawingRelationship(embedId) : zipFile.getRelationship(embedId));
        String filename = isLink ? relationship.getTarget() :
                FileUtils2.combinePath("xl/media/", relationship.getTarget());

        if (bookmarks.containsKey(filename)) {
            currentPict.setRelId(embedId);
            currentPict.setCacheIndex(bookmarks.get(filename));
            currentPict.setLegit(true);
            return bookmarks.get(filename);
        }

        // load in and add image
        byte[] data;
        if (!isLink) {
            data = zipFile.getPartData(filename);
            if (data == null) {
                DebugException2.breakIfDebug();
                return -1;
            }
        } else {
            try {
                URL url = new URL(filename);
                InputStream input = url.openStream();
                data = IOUtils.toByteArray(input);
                input.close();
            }
            catch (IOException e) {
                throw new TemplateParseException(e, 2, "Linked file: " + filename, getLineNumber());
            }
        }

        // detect & fix if filename does not have proper extension
        filename = ImageHandler.ensureCorrectExtension(filename, data);

        int ind = document.getHeader().addImage(filename, HtmlImage.stringToTypeNoError(filename), data, false);
        bookmarks.put(filename, ind);
        currentPict.setRelId(embedId);
        currentPict.setCacheIndex(ind);
        currentPict.setLegit(true);
        return ind;
    }

    private class ShapeGeometryHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            // insets to crop picture on
            handler.currentPict.setCrop(parseInsets(handler.currentBlock, attrs));
        }
    }

    private class ShapeHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(relHandlers);
        }
    }

    private class TransformHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) throws TinyException, TemplateParseException {
            if (attrs.contains("rot"))
                handler.currentPict.setRotation(Integer.valueOf(attrs.get("rot")));
            if (attrs.contains("flipH"))
                handler.currentPict.setFlipH(XmlHelper.parseBoolean(attrs.get("flipH")));
            if (attrs.contains("flipV"))
                handler.currentPict.setFlipV(XmlHelper.parseBoolean(attrs.get("flipV")));
            handler.setProcs(contentHandlers);
        }
    }

    private EdgeInsets parseInsets(ElementBlock blockOn, NamespaceAttributes attrs) {
        Integer left = null;
        Integer top = null;
        Integer right = null;
        Integer bottom = null;
        String num = attrs.get("l");
        if (num != null)
            left = Integer.valueOf(num);
        num = attrs.get("r");
        if (num != null)
            right = Integer.valueOf(num);
        num = attrs.get("t");
        if (num != null)
            top = Integer.valueOf(num);
        num = attrs.get("b");
        if (num != null)
            bottom = Integer.valueOf(num);
        return new EdgeInsets(left, top, right, bottom);
    }

    private class StretchHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(bookHandlers);
        }

        @Override
        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
            // the fill rect may be omitted, so default to an empty stretch
            if (handler.currentPict.getStretch() == null)
                handler.currentPict.setStretch(new ElementPict.ElementStretch(null));
        }
    }

    private class FillRectHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            DebugException2.breakIf(attrs.size() > 0);

            // insets to crop picture on
            handler.currentPict.setStretch(new ElementPict.ElementStretch(parseInsets(handler.currentBlock, attrs)));
        }
    }

    private class GraphicFrameHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) throws TemplateParseException {
            try {
                handler.xmlReader.beginCapture();
                handler.setProcs(graphicHandlers);
            }
            catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, handler.getFilename(),
                        handler.lineNumber);
            }
        }

        @Override
        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
            try {
                if (handler.currentChart == null) {
                    DebugException2.breakIfDebug();
                    handler.xmlReader.discardCapture();
                    return;
                }

                String xmlGraphicFrame = handler.xmlReader.endCapture();

                handler.currentChart.setGraphicFrameXml(xmlGraphicFrame);
            }
            catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, handler.getFilename(),
                        handler.lineNumber);
            }
        }
    }

    private class CellRefHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(graphicNameHandlers);
        }
    }

    private class AxisHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(graphicDataHandlers);
        }
    }

    private class LegendHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(chartHandlers2);
        }
    }

    private class GraphicDataHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) throws TemplateParseException {
            handler.currentBlock = handler.currentChart = handler.chartFactory.createChart(handler.currentPict, attrs);
        }
    }

    private class HyperlinkHandler2 extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(numFmtHandlers);
        }
    }

    /** If provided this is the table style we are reading. */
    public TableStyle currentTableStyle;

    private class NumFmtHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            // number format of the table style being read, else a workbook number format
            if (handler.currentTableStyle != null) {
                int id = Integer.parseInt(attrs.get("numFmtId"));
                String format = attrs.get("formatCode");
                CellNumberFormat numberFormat = new CellNumberFormat(id, format);
                handler.currentTableStyle.setNumberFormat(numberFormat);
            } else
                handler.getWorkbook().addNumberFormat(Integer.parseInt(attrs.get("numFmtId")), attrs.get("formatCode"));
        }
    }

    private class CellStyleHandler2 extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(tableHandlers);
        }
    }

    private class SchemeFontHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(fontHandlers2);
            handler.defaultFont = new FontAttributes();
            handler.fillIndex = handler.patternIndex = null;
            handler.fillColor = null;
            handler.bold = handler.italic = handler.underline = handler.strike = null;
            handler.fontName = null;
            handler.alignmentIndex = null;
        }

        @Override
        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
            handler.defaultFont.mergeInUse(handler.getWorkbook().getBaseFont());

            handler.getWorkbook().addFont(new ExcelFont(handler.defaultFont, handler.fillIndex, handler.patternIndex,
                    handler.fillColor, handler.bold, handler.italic, handler.underline, handler.strike, handler.fontName));

            // now we have our default font, see if we can use it to build our font
            FontAttributes font = handler.getDocHeader().addFont(handler.getWorkbook().getLastFont().attributes);

            // fall back to the base font's family
            int family = handler.getWorkbook().getLastFont().attributes.getFamily();
            if ((family != 8) && (font.getFamily() == 8))
                font.setFamily(family);

            if (handler.alignmentIndex != null)
                font.setCharSet(handler.alignmentIndex);
        }
    }

    private class PlainFontHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.setProcs(fontHandlers2);
            handler.defaultFont = new FontAttributes();
            handler.fillIndex = handler.patternIndex = null;
            handler.fillColor = null;
            handler.bold = handler.italic = handler.underline = handler.strike = null;
            handler.fontName = null;
        }

        @Override
        void endElement(XlsxParser handler, String localName) throws TinyException, TemplateParseException {
            handler.defaultFont.mergeInUse(handler.getWorkbook().getBaseFont());
            handler.getWorkbook().addFont(new ExcelFont(handler.defaultFont, handler.fillIndex, handler.patternIndex,
                    handler.fillColor, handler.bold, handler.italic, handler.underline, handler.strike, handler.fontName));

            handler.currentTableStyle.setFont(handler.getWorkbook().getLastFont());
            handler.getWorkbook().removeLastFont();
        }
    }

    private class FontSizeHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            // Excel uses float
            handler.patternIndex = (int)(Float.parseFloat(attrs.get("val")) * 2.0f + 0.5f);
        }
    }

    private class FontColorHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            String rgb = attrs.get("rgb");
            if (rgb != null) {
                // keep only the last 6 hex digits
                if (rgb.length() > 6)
                    rgb = rgb.substring(rgb.length() - 6);
                handler.fillColor = new ColorProperty(rgb);
                return;
            }

            String indexed = attrs.get("indexed");
            if (indexed != null) {
                int val = Integer.parseInt(indexed);
                RgbColor clr = handler.getWorkbook().getIndexedColor(val);
                if (clr != null) {
                    ExcelFont font = handler.getWorkbook().getLastFont();
                    ExcelFont dupe = font.derive(null, null, font.color == null ?
                            new ColorProperty(new RgbProperty(clr)) :
                            font.color.copyWithIndex(new RgbProperty(clr), null, null, null, val), null, null, null, null, null);
                    handler.fillColor = dupe.color;
                    return;
                }
            }

            String theme = attrs.get("theme");
            if ((theme != null) && (theme.length() > 0)) {
                int ind = Integer.parseInt(theme);
                RgbProperty clr = new RgbProperty(handler.getDocHeader().getTheme().getThemeColor(ind));

                Integer[] tintShade;
                String tint = attrs.get("tint");
                if (tint != null)
                    tintShade = ColorProperty.parseTintPair(tint);
                else
                    tintShade = new Integer[]{null, null};
                handler.fillColor = new ColorProperty(clr, theme, tintShade[0], tintShade[1]);
            }
        }
    }

    private class FontNameHandler3 extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.defaultFont.setName(attrs.get("val"));
        }
    }

    private class FontFamilyHandler2 extends ElementHandler {
        @Override
        void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            FontAttributes font = handler.defaultFont;
            switch (Integer.parseInt(attrs.get("val"))) {
                case 1:
                    font.setFamily(6);
                    break;

                case 2:
                    font.setFamily(4);
                    break;

                case 3:
                    font.setFamily(3);
                    break;

                case 4:
                    font.setFamily(5);
                    break;

                case 5:
                    font.setFamily(2);
                    break;

                default:
                    break;
            }
        }
    }

    private class BoldHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.bold = parseBool(attrs.get("val"));
        }
    }

    private class ItalicHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.italic = parseBool(attrs.get("val"));
        }
    }

    private class BooleanValueHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.underline = parseBool(attrs.get("val"));
        }
    }

    private class ShadowHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            handler.strike = parseBool(attrs.get("val"));
        }
    }

    private class FontVertAlignHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser handler, String localName, NamespaceAttributes attrs) {
            String value = attrs.get("val");
            if ("superscript".equals(value))
                handler.fillIndex = 1;
            else if ("subscript".equals(value))
                handler.fillIndex = 2;
            else
                DebugException2.breakIfDebug();
        }
    }

    private boolean parseBool(String attr) {
        return XmlHelper.parseBoolean(attr) || (attr == null);
    }

}
