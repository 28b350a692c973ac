package net.evsavo.xmlreport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

import net.evsavo.datasource.xml.SaxonDataSource;
import net.evsavo.format.TemplateParseException;

/**
 * Jobs 1-4: a template of each input format, holding an out tag and a forEach, read into a
 * Document and filled through a report (written as text, so the test looks at what the parser read).
 */
public class TemplateFormatsTest {

    private static String txt(byte[] template) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessTxt.class, template, out);
        return out.toString("UTF-8");
    }

    private static void setup(byte[] template) throws Exception {
        BehindLicence.open(ProcessTxt.class, new ByteArrayInputStream(template), new ByteArrayOutputStream()).processSetup();
    }

    /** Jobs 1 and 13: DOCX template, TXT report. */
    @Test
    public void docxTemplate() throws Exception {
        Templates.assertFilled(txt(Templates.docx(Templates.LINES)));
    }

    /** Jobs 1 and 5: a footer holding a paragraph and a 2x2 table keeps the header, body and footer table in the PDF. */
    @Test
    public void docxTableInFooterToPdf() throws Exception {
        String cell = "<w:tc><w:tcPr><w:tcW w:w='2000' w:type='dxa'/></w:tcPr>%s</w:tc>";
        String row = "<w:tr>" + cell + cell + "</w:tr>";
        List<String> parts = Templates.edited(Templates.docxHeaderFooter("Head", "Foot", Templates.LINES), Templates.para("Foot"),
                Templates.para("Foot") + "<w:tbl><w:tblGrid><w:gridCol w:w='2000'/><w:gridCol w:w='2000'/></w:tblGrid>"
                        + String.format(row + row, Templates.para("A1"), Templates.para("B1"), Templates.para("A2"), Templates.para("B2")) + "</w:tbl>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), out));
        String pdf = Templates.pdfText(new PdfReader(out.toByteArray()));
        Templates.assertFilled(pdf);
        assertTrue(pdf, pdf.matches("(?s)\\s*Head\\s.*Foot\\s+A1\\s+B1\\s+A2\\s+B2\\s*"));
    }

    /** Job 1: a paragraph indented from the left only (no w:right), into PDF and HTML. */
    @Test
    public void docxLeftIndentToPdfAndHtml() throws Exception {
        byte[] template = Templates.docxBody("<w:p><w:pPr><w:ind w:left='1440'/></w:pPr><w:r><w:t>Indented</w:t></w:r></w:p>");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        Matcher text = Pattern.compile("1 0 0 1 ([\\d.]+) [\\d.]+ Tm\\s+0 Tc\\s+/F\\d+ [\\d.]+ Tf\\s+[\\d.]+ [\\d.]+ [\\d.]+ rg\\s+\\(Indented\\)Tj").matcher(page);
        assertTrue(page, text.find() && Double.parseDouble(text.group(1)) >= 144);
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        Templates.run(ProcessHtml.class, template, html);
        assertTrue(html.toString("UTF-8"), html.toString("UTF-8").contains("Indented"));
    }

    /** Job 2. */
    @Test
    public void xlsxTemplate() throws Exception {
        Templates.assertFilled(txt(Templates.xlsx(Templates.LINES)));
    }

    /** Job 2 to XLSX: rows narrower than the widest row (padded with empty cells by the parser) are written. */
    @Test
    public void xlsxShortRowsToXlsx() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES), "</c></row></sheetData>",
                "</c><c r='B4' t='inlineStr'><is><t>Total</t></is></c></row></sheetData>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, Templates.zip(parts.toArray(new String[0])), out);
        String sheet = Templates.zipText(out.toByteArray());
        Templates.assertFilled(sheet.replaceAll("</(si|c)>", "\n").replaceAll("<[^>]*>", ""));
        assertTrue(sheet, sheet.contains("Total</t>"));
    }

    /**
     * Job 2 to XLSX: merged ranges reaching past the widest row (A1:C1 on a sheet of one column)
     * and past the last row (B6:C7 on a sheet of four rows) are read and written; the second lies
     * below the forEach, so it moves down by the two rows the report gains over the template.
     */
    @Test
    public void xlsxMergeBeyondUsedCellsToXlsx() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES), "</sheetData>",
                "</sheetData><mergeCells count='2'><mergeCell ref='A1:C1'/><mergeCell ref='B6:C7'/></mergeCells>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, Templates.zip(parts.toArray(new String[0])), out);
        String sheet = Templates.zipText(out.toByteArray());
        Templates.assertFilled(sheet.replaceAll("</(si|c)>", "\n").replaceAll("<[^>]*>", ""));
        assertTrue(sheet, sheet.contains("<mergeCell ref=\"A1:C1\"/>") && sheet.contains("<mergeCell ref=\"B8:C9\"/>")
                && sheet.split("<mergeCell ").length == 3);
    }

    /**
     * Job 2 to PDF: a cell style's font from styles.xml (bold, 14 pt, red; the default font's color
     * a theme index, as Excel writes it) and a column's set width.
     */
    @Test
    public void xlsxFontAndColumnWidthToPdf() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES),
                "<fonts count='1'><font>", "<fonts count='2'><font><b/><sz val='14'/><color rgb='FFFF0000'/><name val='Calibri'/></font><font><color theme='1'/>",
                "<cellXfs count='1'><xf numFmtId='0' fontId='0'", "<cellXfs count='2'><xf numFmtId='0' fontId='1' fillId='0' borderId='0' xfId='0' applyFont='1'/><xf numFmtId='0' fontId='0'",
                "<c r='A1' t='s'>", "<c r='A1' s='0' t='s'>", "<sheetData>", "<cols><col min='1' max='1' width='40' customWidth='1'/></cols><sheetData>",
                "</c></row>", "</c><c r='B1' s='1' t='inlineStr'><is><t>Right</t></is></c></row>");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        // "Right" (B1) starts right of the 40 characters of column A, in the red 14 pt font
        Matcher right = Pattern.compile("1 0 0 1 ([\\d.]+) [\\d.]+ Tm\\s+0 Tc\\s+/F\\d+ 14 Tf\\s+1 0 0 rg\\s+\\(Right\\)Tj").matcher(page);
        assertTrue(page, right.find() && Double.parseDouble(right.group(1)) > 300);
    }

    /**
     * Job 2 to PDF: styles.xml whose first font has an indexed color (10, red in the default palette) and a dxf
     * holding a font (as conditional formatting writes it) is read; the cell styled with that font is red.
     */
    @Test
    public void xlsxIndexedFontColorAndDxfFontToPdf() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES),
                "<fonts count='1'><font>", "<fonts count='2'><font><color indexed='10'/><sz val='11'/><name val='Calibri'/></font><font>",
                "<cellXfs count='1'><xf numFmtId='0' fontId='0'", "<cellXfs count='2'><xf numFmtId='0' fontId='1' fillId='0' borderId='0' xfId='0'/><xf numFmtId='0' fontId='0'",
                "<c r='A1' t='s'>", "<c r='A1' s='0' t='s'>", "</c></row>", "</c><c r='B1' s='1' t='inlineStr'><is><t>Red</t></is></c></row>",
                "<cellStyles", "<dxfs count='1'><dxf><font><b/><color rgb='FF9C0006'/></font></dxf></dxfs><cellStyles");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page, Pattern.compile("1 0 0 rg\\s+\\(Red\\)Tj").matcher(page).find());
    }

    /** Job 3. */
    @Test
    public void pptxTemplate() throws Exception {
        Templates.assertFilled(txt(Templates.pptx(Templates.LINES)));
    }

    /**
     * Job 3: a deck made by hand - a master with a background, a title and a text box with
     * an out tag on the first slide, a 2x2 table with tags in its cells and a picture on the second -
     * filled into a PPTX report and a PDF report.
     */
    @Test
    public void pptxDeckToPptxAndPdf() throws Exception {
        String a = "http://schemas.openxmlformats.org/drawingml/2006/main";
        String ns = " xmlns:a='" + a + "' xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships'"
                + " xmlns:p='http://schemas.openxmlformats.org/presentationml/2006/main'";
        String oox = "application/vnd.openxmlformats-officedocument.presentationml.";
        String group = "<p:nvGrpSpPr><p:cNvPr id='1' name=''/><p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr><p:grpSpPr/>";
        String xfrm = "<a:xfrm><a:off x='%d' y='%d'/><a:ext cx='%d' cy='%d'/></a:xfrm>";
        String shape = "<p:sp><p:nvSpPr><p:cNvPr id='%d' name='%s'/><p:cNvSpPr%s/><p:nvPr>%s</p:nvPr></p:nvSpPr><p:spPr>" + xfrm
                + "<a:prstGeom prst='rect'><a:avLst/></a:prstGeom></p:spPr><p:txBody><a:bodyPr wrap='square'/><a:lstStyle/>"
                + "<a:p><a:r><a:rPr lang='en-US' sz='2400'><a:latin typeface='Arial'/></a:rPr><a:t>%s</a:t></a:r></a:p></p:txBody></p:sp>";
        String cell = "<a:tc><a:txBody><a:bodyPr/><a:lstStyle/><a:p><a:r><a:rPr lang='en-US' sz='1800'><a:latin typeface='Arial'/></a:rPr>"
                + "<a:t>%s</a:t></a:r></a:p></a:txBody><a:tcPr/></a:tc>";
        String slide1 = "<p:sld" + ns + "><p:cSld><p:spTree>" + group
                + String.format(shape, 2, "Title 1", "", "<p:ph type='title'/>", 457200, 274638, 8229600, 1143000, "Quarterly Report")
                + String.format(shape, 3, "TextBox 2", " txBox='1'", "", 457200, 2000000, 8000000, 800000,
                        Templates.esc("Name: <wr:out select='/root/name'/>"))
                + "</p:spTree></p:cSld></p:sld>";
        String slide2 = "<p:sld" + ns + "><p:cSld><p:spTree>" + group
                + "<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id='2' name='Table 1'/><p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr>"
                + String.format(xfrm.replace("a:xfrm", "p:xfrm"), 914400, 914400, 6096000, 741680)
                + "<a:graphic><a:graphicData uri='http://schemas.openxmlformats.org/drawingml/2006/table'><a:tbl><a:tblPr/><a:tblGrid>"
                + "<a:gridCol w='3048000'/><a:gridCol w='3048000'/></a:tblGrid><a:tr h='370840'>" + String.format(cell, "Customer")
                + String.format(cell, "Item") + "</a:tr><a:tr h='370840'>" + String.format(cell, Templates.esc("<wr:out select='/root/name'/>"))
                + String.format(cell, Templates.esc("<wr:out select='/root/item[2]/@name'/>")) + "</a:tr></a:tbl></a:graphicData></a:graphic>"
                + "</p:graphicFrame><p:pic><p:nvPicPr><p:cNvPr id='3' name='Picture 2'/><p:cNvPicPr/><p:nvPr/></p:nvPicPr>"
                + "<p:blipFill><a:blip r:embed='rId2'/><a:stretch><a:fillRect/></a:stretch></p:blipFill><p:spPr>"
                + String.format(xfrm, 914400, 3000000, 1828800, 1371600) + "<a:prstGeom prst='rect'><a:avLst/></a:prstGeom></p:spPr></p:pic>"
                + "</p:spTree></p:cSld></p:sld>";
        String[] parts = {"[Content_Types].xml", Templates.types("<Default Extension='png' ContentType='image/png'/>"
                        + "<Override PartName='/ppt/presentation.xml' ContentType='" + oox + "presentation.main+xml'/>"
                        + "<Override PartName='/ppt/slides/slide1.xml' ContentType='" + oox + "slide+xml'/>"
                        + "<Override PartName='/ppt/slides/slide2.xml' ContentType='" + oox + "slide+xml'/>"
                        + "<Override PartName='/ppt/slideLayouts/slideLayout1.xml' ContentType='" + oox + "slideLayout+xml'/>"
                        + "<Override PartName='/ppt/slideMasters/slideMaster1.xml' ContentType='" + oox + "slideMaster+xml'/>"
                        + "<Override PartName='/ppt/theme/theme1.xml' ContentType='application/vnd.openxmlformats-officedocument.theme+xml'/>"),
                "_rels/.rels", Templates.rels("rId1", "officeDocument", "ppt/presentation.xml"),
                "ppt/presentation.xml", "<p:presentation" + ns + "><p:sldMasterIdLst><p:sldMasterId id='2147483648' r:id='rId1'/>"
                        + "</p:sldMasterIdLst><p:sldIdLst><p:sldId id='256' r:id='rId2'/><p:sldId id='257' r:id='rId4'/></p:sldIdLst>"
                        + "<p:sldSz cx='9144000' cy='6858000'/><p:notesSz cx='6858000' cy='9144000'/></p:presentation>",
                "ppt/_rels/presentation.xml.rels", Templates.rels("rId1", "slideMaster", "slideMasters/slideMaster1.xml",
                        "rId2", "slide", "slides/slide1.xml", "rId3", "theme", "theme/theme1.xml", "rId4", "slide", "slides/slide2.xml"),
                "ppt/slideMasters/slideMaster1.xml", "<p:sldMaster" + ns + "><p:cSld><p:bg><p:bgRef idx='1001'><a:schemeClr val='bg1'/>"
                        + "</p:bgRef></p:bg><p:spTree>" + group + "</p:spTree></p:cSld>"
                        + "<p:clrMap bg1='lt1' tx1='dk1' bg2='lt2' tx2='dk2' accent1='accent1' accent2='accent2' accent3='accent3'"
                        + " accent4='accent4' accent5='accent5' accent6='accent6' hlink='hlink' folHlink='folHlink'/>"
                        + "<p:sldLayoutIdLst><p:sldLayoutId id='2147483649' r:id='rId1'/></p:sldLayoutIdLst></p:sldMaster>",
                "ppt/slideMasters/_rels/slideMaster1.xml.rels", Templates.rels("rId1", "slideLayout", "../slideLayouts/slideLayout1.xml",
                        "rId2", "theme", "../theme/theme1.xml"),
                "ppt/slideLayouts/slideLayout1.xml", "<p:sldLayout" + ns + "><p:cSld><p:spTree>" + group + "</p:spTree></p:cSld></p:sldLayout>",
                "ppt/slideLayouts/_rels/slideLayout1.xml.rels", Templates.rels("rId1", "slideMaster", "../slideMasters/slideMaster1.xml"),
                "ppt/slides/slide1.xml", slide1,
                "ppt/slides/_rels/slide1.xml.rels", Templates.rels("rId1", "slideLayout", "../slideLayouts/slideLayout1.xml"),
                "ppt/slides/slide2.xml", slide2,
                "ppt/slides/_rels/slide2.xml.rels", Templates.rels("rId1", "slideLayout", "../slideLayouts/slideLayout1.xml",
                        "rId2", "image", "../media/image1.png"),
                "ppt/theme/theme1.xml", Templates.theme()};
        BufferedImage picture = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, 0xFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        ByteArrayOutputStream deck = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(deck)) {
            for (int i = 0; i < parts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(parts[i]));
                zip.write(("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>" + parts[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("ppt/media/image1.png"));
            zip.write(png.toByteArray());
        }
        byte[] template = deck.toByteArray();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessPptx.class, template, out);
        String slides = Templates.zipText(out.toByteArray()).replaceAll("</(a:p|a:tc)>", "\n").replaceAll("<[^>]*>", "");
        assertFalse(slides, slides.contains("wr:"));
        assertTrue(slides, slides.matches("(?s).*Quarterly Report\\s+Name: Alice\\s.*"));
        assertTrue(slides, slides.matches("(?s).*Customer\\s+Item\\s+Alice\\s+two\\s.*"));
        assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("ppt/media/"));

        String text = pdf(template);
        assertFalse(text, text.contains("wr:"));
        assertTrue(text, text.matches("(?s).*Quarterly Report\\s+Name: Alice\\s.*"));
        assertTrue(text, text.matches("(?s).*Customer\\s+Item\\s+Alice\\s+two\\s.*"));
    }

    /**
     * A chart tag on a native PPTX chart (a graphic frame whose c:chart names the chart part) - one
     * series, one point per item - reaches the PPTX report and the PDF report as the chart's picture.
     */
    @Test
    public void pptxChart() throws Exception {
        byte[] template = pptxChartTemplate(Templates.chartXml());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessPptx.class, template, out);
        String slides = Templates.zipText(out.toByteArray());
        assertTrue(slides, slides.contains("<p:pic>") && slides.contains("cx=\"4572000\" cy=\"2743200\""));
        assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("ppt/media/"));

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        assertTrue(new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1).contains("/Subtype/Image"));
    }

    /** A PPTX template whose slide holds a chart tag on a native chart (graphic frame) of the given chart part. */
    private static byte[] pptxChartTemplate(String chartXml) throws Exception {
        String c = "http://schemas.openxmlformats.org/drawingml/2006/chart";
        String tag = "<wr:chart graph0-type='column:clustered' graph0-select='/root' graph0-series-select='${series}/name'"
                + " graph0-rows-select='${series}/item' graph0-data0-select='${data}/@name' graph0-data0-type='text'"
                + " graph0-data1-select='string-length(${data}/@name)' graph0-data1-type='number'/>";
        String frame = "<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id='2' name='Chart 1' descr=\"" + Templates.esc(tag) + "\"/>"
                + "<p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr><p:xfrm><a:off x='914400' y='914400'/><a:ext cx='4572000' cy='2743200'/>"
                + "</p:xfrm><a:graphic><a:graphicData uri='" + c + "'><c:chart xmlns:c='" + c + "' r:id='rId9'/></a:graphicData></a:graphic>"
                + "</p:graphicFrame>";
        List<String> parts = Templates.pptxWith(frame);
        int types = parts.indexOf("[Content_Types].xml") + 1;
        parts.set(types, parts.get(types).replace("</Types>", "<Override PartName='/ppt/charts/chart1.xml'"
                + " ContentType='application/vnd.openxmlformats-officedocument.drawingml.chart+xml'/></Types>"));
        parts.set(parts.indexOf("ppt/slides/_rels/slide1.xml.rels") + 1, Templates.rels("rId1", "slideLayout", "../slideLayouts/slideLayout1.xml",
                "rId9", "chart", "../charts/chart1.xml"));
        parts.addAll(Arrays.asList("ppt/charts/chart1.xml", chartXml,
                "ppt/charts/_rels/chart1.xml.rels", "<Relationships xmlns='http://schemas.openxmlformats.org/package/2006/relationships'/>"));
        return Templates.zip(parts.toArray(new String[0]));
    }

    /**
     * A native PPTX chart whose chart space is filled with a preset colour (a:prstClr, here 'red', 'dkBlue' and 'medSlateBlue') is drawn
     * with that colour in the PPTX report's chart picture, as the same colour given as a:srgbClr is.
     */
    @Test
    public void pptxChartPresetColourFill() throws Exception {
        String[][] colours = {{"red", "FF0000"}, {"dkBlue", "00008B"}, {"medSlateBlue", "7B68EE"}};
        for (String[] colour : colours) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Templates.run(ProcessPptx.class, pptxChartTemplate(Templates.chartXml().replace("</c:chart>", "</c:chart><c:spPr><a:solidFill>"
                    + "<a:prstClr val='" + colour[0] + "'/></a:solidFill></c:spPr>")), out);
            BufferedImage picture = null;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                    if (entry.getName().startsWith("ppt/media/"))
                        picture = ImageIO.read(new ByteArrayInputStream(zip.readAllBytes()));
            }
            assertTrue(colour[0], picture != null && String.format("%06X", picture.getRGB(5, 5) & 0xFFFFFF).equals(colour[1]));
        }
    }

    /**
     * Solid fills of a PPTX template in the PDF report: a table cell's own border line (a:lnL of its
     * a:tcPr, red) is drawn on the cell's left side, and a run's colour (a:rPr) is its text's, in the cell
     * (green) and in a text box (blue).
     */
    @Test
    public void pptxCellBorderAndRunColourToPdf() throws Exception {
        String frame = "<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id='2' name='Table 1'/><p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr>"
                + "<p:xfrm><a:off x='914400' y='914400'/><a:ext cx='3048000' cy='370840'/></p:xfrm><a:graphic>"
                + "<a:graphicData uri='http://schemas.openxmlformats.org/drawingml/2006/table'><a:tbl><a:tblPr/><a:tblGrid><a:gridCol w='3048000'/>"
                + "</a:tblGrid><a:tr h='370840'><a:tc><a:txBody><a:bodyPr/><a:lstStyle/><a:p><a:r><a:rPr lang='en-US'>"
                + "<a:solidFill><a:srgbClr val='00FF00'/></a:solidFill></a:rPr><a:t>A</a:t></a:r></a:p></a:txBody><a:tcPr><a:lnL w='12700'><a:solidFill><a:srgbClr val='FF0000'/></a:solidFill></a:lnL></a:tcPr></a:tc></a:tr></a:tbl>"
                + "</a:graphicData></a:graphic></p:graphicFrame>";
        String textBox = "<p:sp><p:nvSpPr><p:cNvPr id='3' name='TextBox 2'/><p:cNvSpPr txBox='1'/><p:nvPr/></p:nvSpPr><p:spPr><a:xfrm>"
                + "<a:off x='914400' y='2743200'/><a:ext cx='3048000' cy='914400'/></a:xfrm><a:prstGeom prst='rect'/></p:spPr><p:txBody>"
                + "<a:bodyPr/><a:p><a:r><a:rPr lang='en-US'><a:solidFill><a:srgbClr val='0000FF'/></a:solidFill><a:latin typeface='Arial'/></a:rPr><a:t>B</a:t></a:r></a:p>"
                + "</p:txBody></p:sp>";
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(Templates.pptxWith(frame + textBox).toArray(new String[0])), pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page, page.contains("\n1 0 0 RG\n"));
        assertTrue(page, page.contains("\n0 0 1 rg\n"));
        assertTrue(page, page.contains("\n0 1 0 rg\n"));
    }

    /** Job 4: the tags stand in the HTML's text, as an editor writes them. */
    @Test
    public void htmlTemplate() throws Exception {
        StringBuilder html = new StringBuilder("<html><head><title>t</title></head><body>");
        for (String line : Templates.LINES)
            html.append("<p>").append(Templates.esc(line)).append("</p>");
        Templates.assertFilled(txt(html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Job 4 to PDF: a list item's bullet stands at its indent, left of the item's text, inside the margin. */
    @Test
    public void htmlListToPdf() throws Exception {
        String html = "<html><body><p>Before</p><ol><li>One</li></ol></body></html>";
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, html.getBytes(StandardCharsets.UTF_8), pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        Matcher bullet = Pattern.compile("1 0 0 1 ([\\d.]+) [\\d.]+ Tm\\s+0 Tc\\s+/F\\d+ [\\d.]+ Tf\\s+[\\d. ]+rg\\s+\\(1\\. \\)Tj").matcher(page);
        Matcher item = Pattern.compile("1 0 0 1 ([\\d.]+) [\\d.]+ Tm\\s+0 Tc\\s+/F\\d+ [\\d.]+ Tf\\s+[\\d. ]+rg\\s+\\(One\\)Tj").matcher(page);
        assertTrue(page, bullet.find() && item.find());
        assertTrue(page, 90 < Double.parseDouble(bullet.group(1)) && Double.parseDouble(bullet.group(1)) < Double.parseDouble(item.group(1)));
    }

    /** Job 4: an ol's type attribute numbers its items as the CSS list-style-type does (a, b, ...; it was ignored: 1, 2, ...). */
    @Test
    public void htmlOrderedListTypeToTxt() throws Exception {
        String text = txt("<html><body><ol type='a'><li>One</li><li>Two</li></ol><ol type='I'><li>Three</li></ol></body></html>".getBytes(StandardCharsets.UTF_8));
        assertTrue(text, text.matches("(?s)\\s*a\\.\\s+One\\s+b\\.\\s+Two\\s+I\\.\\s+Three\\s*"));
    }

    /** Job 4 to DOCX: b, i and a span's colour style their runs within a paragraph, and a link keeps its text. */
    @Test
    public void htmlInlineStylesToDocx() throws Exception {
        String html = "<html><body><p>Name: " + Templates.esc("<wr:out select='/root/name'/>") + " <b>bold</b> <i>italic</i>"
                + " <span style='color:#00ff00'>green</span> <a href='http://example.com/'>link here</a>.</p></body></html>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, html.getBytes(StandardCharsets.UTF_8), out);
        String doc = Templates.zipText(out.toByteArray());
        List<String> runs = Arrays.asList(doc.split("</w:r>"));
        assertTrue(doc, doc.replaceAll("<[^>]*>", "").contains("Name: Alice bold italic green link here."));
        assertTrue(doc, runs.stream().anyMatch(r -> r.endsWith(">bold</w:t>") && r.contains("<w:b/>")));
        assertTrue(doc, runs.stream().anyMatch(r -> r.endsWith(">italic</w:t>") && r.contains("<w:i/>")));
        assertTrue(doc, runs.stream().anyMatch(r -> r.endsWith(">green</w:t>") && r.contains("w:val=\"00FF00\"")));
    }

    /** Job 4 to DOCX: a td's valign attribute aligns its cell as CSS vertical-align does (it was ignored). */
    @Test
    public void htmlCellValignToDocx() throws Exception {
        String doc = docxReportXml("<html><body><table><tr height='80'><td valign='bottom'>Low</td></tr></table></body></html>".getBytes(StandardCharsets.UTF_8));
        assertTrue(doc, doc.contains("<w:vAlign w:val=\"bottom\"/>"));
    }

    /** Job 4 to DOCX: a tr's bgcolor attribute shades its cells as its CSS background-color does (it was ignored). */
    @Test
    public void htmlRowBgcolorToDocx() throws Exception {
        String doc = docxReportXml("<html><body><table><tr bgcolor='#ffff00'><td>Shaded</td></tr></table></body></html>".getBytes(StandardCharsets.UTF_8));
        assertTrue(doc, doc.contains("w:fill=\"FFFF00\""));
    }

    /** Job 4: each pre is a paragraph of its own (its text ran into the text around it). */
    @Test
    public void htmlPreParagraphs() throws Exception {
        String text = txt("<html><body><pre>one</pre><pre>two</pre></body></html>".getBytes(StandardCharsets.UTF_8));
        assertTrue(text, text.matches("(?s)\\s*one\\s+two\\s*"));
    }

    /** Job 4 to DOCX: del text is struck through, as s text is, and ins text underlined, as u text is (both were plain). */
    @Test
    public void htmlDelAndInsToDocx() throws Exception {
        List<String> runs = Arrays.asList(docxReportXml("<html><body><p>Price <del>9.99</del> <ins>7.99</ins></p></body></html>".getBytes(StandardCharsets.UTF_8)).split("</w:r>"));
        assertTrue(runs.toString(), runs.stream().anyMatch(r -> r.endsWith(">9.99</w:t>") && r.contains("<w:strike/>")));
        assertTrue(runs.toString(), runs.stream().anyMatch(r -> r.endsWith(">7.99</w:t>") && r.contains("<w:u ")));
    }

    /** Jobs 4 and 28: an img whose src is a file: URL is read from that file (the HTTP provider was asked, and only the alt text came). */
    @Test
    public void htmlImageFromFileUrlToHtml() throws Exception {
        File png = File.createTempFile("picture", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        String html = "<html><body><p><img alt='No picture' src='file://" + png.getAbsolutePath() + "'/></p></body></html>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessHtml.class, html.getBytes(StandardCharsets.UTF_8), out);
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("<img src=\"data:image/png;base64,"));
    }

    /** Job 4 to HTML: a heading (a paragraph with a style) and a table are written. */
    @Test
    public void htmlHeadingAndTableToHtml() throws Exception {
        String html = "<html><body><h1>Report</h1><table border='1'><tr><th>Name</th></tr><tr><td>"
                + Templates.esc("<wr:out select='/root/name'/>") + "</td></tr></table></body></html>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(Templates.open(ProcessHtml.class, html.getBytes(StandardCharsets.UTF_8), out));
        String text = out.toString("UTF-8").replaceAll("<[^>]*>", " ");
        assertTrue(text, text.matches("(?s).*Report\\s+Name\\s+Alice.*"));
    }

    /** The text of a PDF report (ProcessPdf's constructor step initPdf, iText's own key skipped by the test). */
    private static String pdf(byte[] template) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProcessPdf proc = Templates.openPdf(ProcessPdf.class, template, out);
        Templates.run(proc);
        return Templates.pdfText(new PdfReader(out.toByteArray()));
    }

    /**
     * Templates whose content stands in tables, to PDF: an XLSX sheet, and a DOCX table with no
     * table width (w:tblW) and no cell widths, one line a row.
     */
    @Test
    public void tableTemplatesToPdf() throws Exception {
        Templates.assertFilled(pdf(Templates.xlsx(Templates.LINES)));
        StringBuilder table = new StringBuilder("<w:tbl><w:tblPr/><w:tblGrid><w:gridCol w:w='4000'/></w:tblGrid>");
        for (String line : Templates.LINES)
            table.append("<w:tr><w:tc>").append(Templates.para(line)).append("</w:tc></w:tr>");
        Templates.assertFilled(pdf(Templates.docxBody(table.append("</w:tbl>").append(Templates.para("")).toString())));
    }

    /** A DOCX template's tab (no tab stop given) into an HTML report, which lays out no lines: written as spaces. */
    @Test
    public void docxTabToHtml() throws Exception {
        byte[] template = Templates.docxBody("<w:p><w:r><w:t>Left</w:t></w:r><w:r><w:tab/></w:r><w:r><w:t>Right</w:t></w:r></w:p>");
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        Templates.run(Templates.open(ProcessHtml.class, template, html));
        assertTrue(html.toString("UTF-8"), html.toString("UTF-8").matches("(?s).*Left(&nbsp;)+Right.*"));
    }

    /** A DOCX run naming a font the template lists nowhere else (no fontTable.xml, no styles.xml), to HTML: the run's font-family. */
    @Test
    public void docxRunFontNotInFontTableToHtml() throws Exception {
        byte[] template = Templates.docxBody("<w:p><w:r><w:rPr><w:rFonts w:ascii='DejaVu Sans' w:hAnsi='DejaVu Sans'/></w:rPr>"
                + "<w:t xml:space='preserve'>" + Templates.esc(Templates.LINES[0]) + "</w:t></w:r></w:p>");
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        Templates.run(ProcessHtml.class, template, html);
        assertTrue(html.toString("UTF-8"), html.toString("UTF-8").matches("(?s).*p \\{\\s*font-family:DejaVu Sans;.*Name: Alice.*"));
    }

    /** A DOCX template with a Title (26 pt) and a Heading1 paragraph (14 pt), to HTML: each style its own class and rule. */
    @Test
    public void docxParagraphStylesToHtmlClasses() throws Exception {
        List<String> parts = Templates.edited(Templates.docxBody("<w:p><w:pPr><w:pStyle w:val='Title'/></w:pPr><w:r><w:t>Title</w:t></w:r></w:p>"
                        + "<w:p><w:pPr><w:pStyle w:val='Heading1'/></w:pPr><w:r><w:t>Heading</w:t></w:r></w:p>" + Templates.para("Body")),
                "wordprocessingml.document.main\\+xml'/>", "wordprocessingml.document.main+xml'/><Override PartName='/word/styles.xml'"
                        + " ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml'/>");
        parts.addAll(Arrays.asList("word/styles.xml", "<w:styles xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'>"
                + "<w:style w:type='paragraph' w:default='1' w:styleId='Normal'><w:name w:val='Normal'/><w:rPr><w:sz w:val='22'/></w:rPr></w:style>"
                + "<w:style w:type='paragraph' w:styleId='Title'><w:name w:val='Title'/><w:basedOn w:val='Normal'/><w:rPr><w:sz w:val='52'/></w:rPr></w:style>"
                + "<w:style w:type='paragraph' w:styleId='Heading1'><w:name w:val='heading 1'/><w:basedOn w:val='Normal'/><w:rPr><w:b/><w:sz w:val='28'/>"
                + "</w:rPr></w:style></w:styles>"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessHtml.class, Templates.zip(parts.toArray(new String[0])), out);
        String html = out.toString("UTF-8");
        Matcher title = Pattern.compile("<p class='(s\\d+)'>Title").matcher(html);
        Matcher heading = Pattern.compile("<p class='(s\\d+)'>Heading").matcher(html);
        assertTrue(html, title.find() && heading.find() && !title.group(1).equals(heading.group(1))
                && html.matches("(?s).*p\\." + title.group(1) + " \\{[^}]*font-size:26\\.0pt.*")
                && html.matches("(?s).*p\\." + heading.group(1) + " \\{[^}]*font-size:14\\.0pt.*"));
    }

    /**
     * A DOCX template whose default font is the theme's (minorHAnsi, minorEastAsia), the theme's minor font Arial with a Jpan
     * script font, to PDF: the page left empty by two page breaks in a row gets its space in the Latin font, not the Japanese one.
     */
    @Test
    public void docxThemeDefaultFontTwoPageBreaksToPdf() throws Exception {
        String pageBreak = "<w:p><w:r><w:br w:type='page'/></w:r></w:p>";
        List<String> parts = Templates.edited(Templates.docxBody(Templates.para(Templates.LINES[0]) + pageBreak + pageBreak
                        + Templates.para(Templates.LINES[1]) + Templates.para(Templates.LINES[2]) + Templates.para(Templates.LINES[3])),
                "wordprocessingml.document.main\\+xml'/>", "wordprocessingml.document.main+xml'/><Override PartName='/word/styles.xml'"
                        + " ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml'/><Override"
                        + " PartName='/word/theme/theme1.xml' ContentType='application/vnd.openxmlformats-officedocument.theme+xml'/>");
        parts.addAll(Arrays.asList("word/theme/theme1.xml", Templates.theme().replace("</a:minorFont>", "<a:font script='Jpan' typeface='\uFF2D\uFF33 \u660E\u671D'/></a:minorFont>"),
                "word/styles.xml", "<w:styles xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'><w:docDefaults><w:rPrDefault><w:rPr>"
                        + "<w:rFonts w:asciiTheme='minorHAnsi' w:eastAsiaTheme='minorEastAsia' w:hAnsiTheme='minorHAnsi'/></w:rPr></w:rPrDefault></w:docDefaults></w:styles>"));
        Templates.assertFilled(pdf(Templates.zip(parts.toArray(new String[0]))));
    }

    /** A DOCX table in the Table Grid style, beside the default table style, to CSS HTML: the table has its style's class, and its lines are drawn. */
    @Test
    public void docxTableStyleToHtmlClass() throws Exception {
        List<String> parts = Templates.edited(Templates.docxBody("<w:tbl><w:tblPr><w:tblStyle w:val='TableGrid'/></w:tblPr><w:tr><w:tc><w:p><w:r>"
                        + "<w:t>Cell</w:t></w:r></w:p></w:tc></w:tr></w:tbl>" + Templates.para("After")),
                "wordprocessingml.document.main\\+xml'/>", "wordprocessingml.document.main+xml'/><Override PartName='/word/styles.xml'"
                        + " ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml'/>");
        String line = "w:val='single' w:sz='4' w:space='0' w:color='auto'/>";
        parts.addAll(Arrays.asList("word/styles.xml", "<w:styles xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'>"
                + "<w:style w:type='table' w:styleId='TableGrid'><w:name w:val='Table Grid'/><w:tblPr><w:tblBorders><w:top " + line + "<w:left " + line
                + "<w:bottom " + line + "<w:right " + line + "<w:insideH " + line + "<w:insideV " + line + "</w:tblBorders></w:tblPr></w:style>"
                + "<w:style w:type='table' w:default='1' w:styleId='TableNormal'><w:name w:val='Normal Table'/></w:style></w:styles>"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessHtml.class, Templates.zip(parts.toArray(new String[0])), out);
        String html = out.toString("UTF-8");
        Matcher table = Pattern.compile("<table class='(s\\d+)'[^>]*>\\s*<tr>\\s*<td[^>]*border:1pt solid #000000;[^>]*><p>Cell").matcher(html);
        assertTrue(html, table.find() && html.matches("(?s).*table\\." + table.group(1) + " \\{[^}]*border:1pt solid #000000;.*"));
    }

    /** A DOCX bullet list (w:num 2 on abstractNum 0) and numbered list (w:num 1 on abstractNum 1), to HTML: a ul of discs, an ol of decimals (plain HTML too). */
    @Test
    public void docxListsByNumIdToHtml() throws Exception {
        String item = "<w:p><w:pPr><w:numPr><w:ilvl w:val='0'/><w:numId w:val='%s'/></w:numPr></w:pPr><w:r><w:t>%s</w:t></w:r></w:p>";
        List<String> parts = Templates.edited(Templates.docxBody(String.format(item, 2, "Bullet A") + String.format(item, 1, "Number A")),
                "wordprocessingml.document.main\\+xml'/>", "wordprocessingml.document.main+xml'/><Override PartName='/word/numbering.xml'"
                        + " ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml'/>");
        parts.addAll(Arrays.asList("word/numbering.xml", "<w:numbering xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'>"
                + "<w:abstractNum w:abstractNumId='0'><w:lvl w:ilvl='0'><w:numFmt w:val='bullet'/><w:lvlText w:val='\u2022'/></w:lvl></w:abstractNum>"
                + "<w:abstractNum w:abstractNumId='1'><w:lvl w:ilvl='0'><w:start w:val='1'/><w:numFmt w:val='decimal'/><w:lvlText w:val='%1.'/></w:lvl>"
                + "</w:abstractNum><w:num w:numId='1'><w:abstractNumId w:val='1'/></w:num><w:num w:numId='2'><w:abstractNumId w:val='0'/></w:num></w:numbering>"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessHtml.class, Templates.zip(parts.toArray(new String[0])), out);
        String html = out.toString("UTF-8");
        assertTrue(html, html.matches("(?s).*<ul style=\"list-style-type:disc; \"><li[^>]*>\\s*Bullet A</li></ul>"
                + "\\s*<ol style=\"list-style-type:decimal; \"><li[^>]*>\\s*Number A</li></ol>.*"));
        out.reset();
        ProcessHtml plain = Templates.open(ProcessHtml.class, Templates.zip(parts.toArray(new String[0])), out);
        plain.setCss(ProcessHtmlAPI.CSS_NO, null, null);
        Templates.run(plain);
        html = out.toString("UTF-8");
        assertTrue(html, html.matches("(?s).*<ul><li>[^\\n]*Bullet A</font></li></ul>\\s*<ol><li>[^\\n]*Number A</font></li></ol>.*"));
    }

    /** A DOCX paragraph naming a style the template doesn't define, to PDF: laid out in the default style. */
    @Test
    public void docxUndefinedStyleToPdf() throws Exception {
        String text = pdf(Templates.docxBody("<w:p><w:pPr><w:pStyle w:val='NoSuchStyle'/></w:pPr><w:r><w:t>Styled</w:t></w:r></w:p>"
                + Templates.para("Plain")));
        assertTrue(text, text.matches("(?s)\\s*Styled\\s+Plain\\s*"));
    }

    /** A DOCX table with borders on the whole table (w:tblBorders), to PDF: each of its two cells strokes its black box. */
    @Test
    public void docxTableBordersToPdf() throws Exception {
        StringBuilder borders = new StringBuilder("<w:tblBorders>");
        for (String side : new String[]{"top", "left", "bottom", "right", "insideH", "insideV"})
            borders.append("<w:").append(side).append(" w:val='single' w:sz='8' w:space='0' w:color='000000'/>");
        String table = "<w:tbl><w:tblPr>" + borders + "</w:tblBorders></w:tblPr><w:tblGrid><w:gridCol w:w='3000'/><w:gridCol w:w='3000'/>"
                + "</w:tblGrid><w:tr><w:tc>" + Templates.para("A1") + "</w:tc><w:tc>" + Templates.para("B1") + "</w:tc></w:tr></w:tbl>";
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.docxBody(table + Templates.para("")), pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        Matcher stroked = Pattern.compile("\n0 0 0 RG\n(?:[\\d.]+ [\\d.]+ [ml]\n)+(?:h\n)?S\n").matcher(page);
        int boxes = 0;
        while (stroked.find())
            boxes++;
        assertTrue(page, boxes == 2);
    }

    /**
     * A DOCX table in a table style (styles.xml): the style's black grid (w:tblBorders), no spacing
     * after its paragraphs (w:pPr, where the document default gives 10 pt), a bold first row and a
     * shaded first band (w:tblStylePr), the table's w:tblLook asking for both; its own red top border
     * and a cell's own left margin win over the style's. PDF and DOCX reports draw them so.
     */
    @Test
    public void docxTableStyleToPdfAndDocx() throws Exception {
        String grid = "", cell = "<w:tc><w:tcPr><w:tcW w:w='3000' w:type='dxa'/>%s</w:tcPr>%s</w:tc>";
        for (String side : new String[]{"top", "left", "bottom", "right", "insideH", "insideV"})
            grid += "<w:" + side + " w:val='single' w:sz='4' w:space='0' w:color='000000'/>";
        String table = "<w:tbl><w:tblPr><w:tblStyle w:val='Grid'/><w:tblBorders><w:top w:val='single' w:sz='24' w:color='FF0000'/></w:tblBorders>"
                + "<w:tblLook w:firstRow='1' w:noHBand='0'/></w:tblPr><w:tblGrid><w:gridCol w:w='3000'/></w:tblGrid><w:tr>"
                + String.format(cell, "", Templates.para("<wr:out select='/root/name'/>")) + "</w:tr><w:tr>" + String.format(cell, "", Templates.para("Band"))
                + "</w:tr><w:tr>" + String.format(cell, "", Templates.para("Plain")) + "</w:tr><w:tr>"
                + String.format(cell, "<w:tcMar><w:left w:w='720' w:type='dxa'/></w:tcMar>", Templates.para("Own")) + "</w:tr></w:tbl>";
        List<String> parts = Templates.edited(Templates.docxBody(table + Templates.para("After")), "wordprocessingml.document.main\\+xml'/>",
                "wordprocessingml.document.main+xml'/><Override PartName='/word/styles.xml' ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml'/>");
        parts.addAll(Arrays.asList("word/styles.xml", "<w:styles xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'><w:docDefaults>"
                + "<w:pPrDefault><w:pPr><w:spacing w:after='200' w:line='276' w:lineRule='auto'/></w:pPr></w:pPrDefault></w:docDefaults>"
                + "<w:style w:type='table' w:styleId='Grid'><w:name w:val='Grid'/><w:pPr><w:spacing w:after='0' w:line='240' w:lineRule='auto'/></w:pPr>"
                + "<w:tblPr><w:tblBorders>" + grid + "</w:tblBorders><w:tblCellMar><w:left w:w='0' w:type='dxa'/></w:tblCellMar></w:tblPr><w:tblStylePr w:type='firstRow'><w:rPr><w:b/></w:rPr></w:tblStylePr>"
                + "<w:tblStylePr w:type='band1Horz'><w:tcPr><w:shd w:val='clear' w:fill='D3DFEE'/></w:tcPr></w:tblStylePr></w:style></w:styles>"));
        byte[] template = Templates.zip(parts.toArray(new String[0]));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        Map<String, float[]> at = new HashMap<String, float[]>();
        new PdfReaderContentParser(new PdfReader(pdf.toByteArray())).processContent(1, new RenderListener() {
            public void beginTextBlock() {}
            public void endTextBlock() {}
            public void renderImage(ImageRenderInfo info) {}
            public void renderText(TextRenderInfo info) {
                Vector start = info.getBaseline().getStartPoint();
                at.put(info.getText(), new float[]{start.get(0), start.get(1), info.getFont().getPostscriptFontName().contains("Bold") ? 1 : 0});
            }
        });
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        // rows a line apart, not 10 pt more; no left margin but the cell's own half inch; the style's black lines, the own red top, the bands' blue fill
        assertTrue(at.keySet() + page, at.get("Alice")[2] == 1 && at.get("Band")[2] == 0 && at.get("Band")[1] - at.get("Plain")[1] < 18
                && at.get("Band")[0] < 73 && at.get("Own")[0] - at.get("Band")[0] > 35
                && page.contains("\n0 0 0 RG\n") && page.contains("\n1 0 0 RG\n")
                && page.matches("(?s).*\n0\\.827\\d* 0\\.874\\d* 0\\.933\\d* rg\n.*"));
        String xml = docxReportXml(template);
        assertTrue(xml, xml.matches("(?s).*<w:tblBorders><w:top w:val=\"single\" w:sz=\"24\" w:space=\"0\" w:color=\"FF0000\"/>"
                + "<w:left w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"000000\"/>.*<w:tblCellMar><w:top w:w=\"0\" w:type=\"dxa\"/><w:left w:w=\"0\" w:type=\"dxa\"/>.*<w:spacing w:before=\"0\" w:after=\"0\"[^>]*/>"
                + "</w:pPr><w:r><w:rPr><w:rFonts[^>]*><w:b/>.*Alice.*<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D3DFEE\"/>.*Band.*"
                + "<w:tcW w:w=\"3000\" w:type=\"dxa\"/></w:tcPr><w:p>(?:(?!</w:tc>).)*Plain.*<w:tcMar><w:left w:w=\"720\" w:type=\"dxa\"/></w:tcMar>.*Own.*"));
    }

    /**
     * A DOCX template's inline picture is drawn in the PDF report, scaled from the bitmap's pixel size,
     * and the line holding it is as high as the picture: the next paragraph comes below it.
     */
    @Test
    public void docxPictureToPdf() throws Exception {
        String picture = "<w:p><w:r><w:t>Data image:</w:t></w:r></w:p><w:p><w:r><w:drawing><wp:inline xmlns:wp='http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing'>"
                + "<wp:extent cx='914400' cy='685800'/><wp:docPr id='1' name='Picture 1'/><a:graphic xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main'>"
                + "<a:graphicData uri='http://schemas.openxmlformats.org/drawingml/2006/picture'><pic:pic xmlns:pic='http://schemas.openxmlformats.org/drawingml/2006/picture'>"
                + "<pic:blipFill><a:blip r:embed='rId4'/></pic:blipFill></pic:pic></a:graphicData></a:graphic></wp:inline></w:drawing></w:r></w:p>"
                + "<w:p><w:r><w:t>After para</w:t></w:r></w:p>";
        List<String> parts = Templates.edited(Templates.docxBody(picture), "</Types>", "<Default Extension='png' ContentType='image/png'/></Types>",
                "<w:document ", "<w:document xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships' ");
        parts.addAll(Arrays.asList("word/_rels/document.xml.rels", Templates.rels("rId4", "image", "media/image1.png")));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zipWithPng(parts, "word/media/image1.png",
                new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB)), pdf));
        assertTrue(new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1).contains("/Subtype/Image"));
        // the paragraph after the picture starts below it: its text baseline (Tm y) under the image's bottom (cm y)
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        Matcher image = Pattern.compile("([-\\d.]+) ([-\\d.]+) cm\\s*/\\S+ Do").matcher(page), text = Pattern.compile("([-\\d.]+) Tm[^()m]*\\(After para\\)").matcher(page);
        assertTrue(page, image.find() && text.find() && Float.parseFloat(text.group(1)) < Float.parseFloat(image.group(2)));
    }

    /**
     * A DOCX template's WMF picture (placeable, an inch of 1000 units: a square from 200 to 800 filled with a blue
     * brush and outlined with a red pen 100 units wide) is drawn into the HTML report's PNG: filled, and outlined as
     * wide as the pen. The same picture cut short in its header is drawn too (blank), and the report ends.
     */
    @Test(timeout = 60000)
    public void docxWmfPictureToHtml() throws Exception {
        ByteBuffer wmf = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        wmf.putInt(0x9AC6CDD7).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 1000).putShort((short) 1000)
                .putShort((short) 1000).putInt(0).putShort((short) 0);
        wmf.putShort((short) 1).putShort((short) 9).putShort((short) 0x300).putInt(48).putShort((short) 2).putInt(12).putShort((short) 0);
        int[][] records = {{0x020C, 1000, 1000}, {0x02FA, 0, 100, 0, 0xFF, 0}, {0x012D, 0}, {0x02FC, 0, 0, 0xFF, 0}, {0x012D, 1},
                {0x0324, 4, 200, 200, 800, 200, 800, 800, 200, 800}, {0}};
        for (int[] record : records) {
            wmf.putInt(record.length + 2);
            for (int word : record)
                wmf.putShort((short) word);
        }
        for (byte[] picture : new byte[][] {Arrays.copyOf(wmf.array(), wmf.position()), Arrays.copyOf(wmf.array(), 30)}) {
            BufferedImage image = wmfPictureToHtml(picture);
            if (picture.length == wmf.position())
                assertTrue(image.getWidth() + "x" + image.getHeight(), image.getWidth() == 96 && (image.getRGB(48, 48) & 0xFFFFFF) == 0x0000FF
                        && (image.getRGB(17, 48) & 0xFFFFFF) == 0xFF0000);
        }
    }

    /**
     * A DOCX template's WMF picture (placeable, an inch of 1000 units) outlining a square from 200 to 800 with a one
     * pixel red pen: drawn into the HTML report's PNG, a null pen (style 5) leaves the edge unpainted, and a dotted pen
     * (style 2) paints it in dots, some pixels red and some not.
     */
    @Test(timeout = 60000)
    public void docxWmfNullAndDottedPenToHtml() throws Exception {
        for (int style : new int[] {5, 2}) {
            ByteBuffer wmf = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
            wmf.putInt(0x9AC6CDD7).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 1000).putShort((short) 1000)
                    .putShort((short) 1000).putInt(0).putShort((short) 0);
            wmf.putShort((short) 1).putShort((short) 9).putShort((short) 0x300).putInt(48).putShort((short) 1).putInt(12).putShort((short) 0);
            int[][] records = {{0x020C, 1000, 1000}, {0x02FA, style, 0, 0, 0xFF, 0}, {0x012D, 0}, {0x041B, 800, 800, 200, 200}, {0}};
            for (int[] record : records) {
                wmf.putInt(record.length + 2);
                for (int word : record)
                    wmf.putShort((short) word);
            }
            BufferedImage image = wmfPictureToHtml(Arrays.copyOf(wmf.array(), wmf.position()));
            // the top edge, clear of the corners: a column is red where the pen painted a pixel of it
            int red = 0;
            for (int x = 25; x < 70; x++) {
                boolean painted = false;
                for (int y = 17; y <= 21; y++)
                    painted |= (image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF;
                red += painted ? 1 : 0;
            }
            assertTrue(style + ": " + red, style == 5 ? red == 0 : red > 5 && red < 40);
        }
    }

    /** The HTML report's PNG of a DOCX template holding the WMF picture. */
    private static BufferedImage wmfPictureToHtml(byte[] picture) throws Exception {
        List<String> parts = Templates.edited(Templates.docxBody("<w:p><w:r><w:drawing><wp:inline xmlns:wp='http://schemas.openxmlformats.org/drawingml/2006/"
                + "wordprocessingDrawing'><wp:extent cx='914400' cy='914400'/><wp:docPr id='1' name='Picture 1'/><a:graphic xmlns:a='http://schemas.openxmlformats.org/"
                + "drawingml/2006/main'><a:graphicData uri='http://schemas.openxmlformats.org/drawingml/2006/picture'><pic:pic xmlns:pic='http://schemas.openxmlformats.org/"
                + "drawingml/2006/picture'><pic:blipFill><a:blip r:embed='rId4'/></pic:blipFill></pic:pic></a:graphicData></a:graphic></wp:inline></w:drawing></w:r></w:p>"),
                "</Types>", "<Default Extension='wmf' ContentType='image/x-wmf'/></Types>",
                "<w:document ", "<w:document xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships' ");
        parts.addAll(Arrays.asList("word/_rels/document.xml.rels", Templates.rels("rId4", "image", "media/image1.wmf")));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream(), html = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (int i = 0; i < parts.size(); i += 2) {
                zip.putNextEntry(new ZipEntry(parts.get(i)));
                zip.write(parts.get(i + 1).getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("word/media/image1.wmf"));
            zip.write(picture);
        }
        Templates.run(ProcessHtml.class, zipped.toByteArray(), html);
        Matcher png = Pattern.compile("data:image/png;base64,([^\"]+)").matcher(html.toString("UTF-8"));
        assertTrue(html.toString("UTF-8"), png.find());
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png.group(1))));
    }

    /**
     * A DOCX template's Word shape (a red ellipse with a blue line, holding a text box) and VML text box
     * (yellow), their text's tags filled: the PDF report draws the ellipse and the box with their text,
     * and the DOCX report writes them back as a drawing and a VML box holding the filled text.
     */
    @Test
    public void docxShapeAndTextBoxesToPdfAndDocx() throws Exception {
        String body = Templates.para("Top line") + "<w:p><w:r><w:drawing><wp:anchor behindDoc='0'><wp:positionH relativeFrom='column'><wp:posOffset>2000000</wp:posOffset>"
                + "</wp:positionH><wp:positionV relativeFrom='paragraph'><wp:posOffset>0</wp:posOffset></wp:positionV><wp:extent cx='2000000' cy='800000'/><wp:wrapNone/>"
                + "<wp:docPr id='1' name='Oval 1'/><a:graphic><a:graphicData uri='http://schemas.microsoft.com/office/word/2010/wordprocessingShape'><wps:wsp><wps:spPr>"
                + "<a:xfrm><a:off x='0' y='0'/><a:ext cx='2000000' cy='800000'/></a:xfrm><a:prstGeom prst='ellipse'/><a:solidFill><a:srgbClr val='FF0000'/></a:solidFill>"
                + "<a:ln w='25400'><a:solidFill><a:srgbClr val='0000FF'/></a:solidFill></a:ln></wps:spPr><wps:txbx><w:txbxContent>" + Templates.para("BOX <wr:out select='/root/name'/>")
                + "</w:txbxContent></wps:txbx><wps:bodyPr anchor='ctr'/></wps:wsp></a:graphicData></a:graphic></wp:anchor></w:drawing></w:r></w:p>" + Templates.para("Middle line")
                + "<w:p><w:r><w:pict><v:shape style='width:150pt;height:40pt' fillcolor='yellow'><v:textbox><w:txbxContent>" + Templates.para("VML <wr:out select='/root/item[2]/@name'/>")
                + "</w:txbxContent></v:textbox></v:shape></w:pict></w:r></w:p>" + Templates.para("Bottom line");
        byte[] template = Templates.zip(Templates.edited(Templates.docxBody(body), "<w:document ", "<w:document xmlns:wp='http://schemas.openxmlformats.org/drawingml/2006/"
                + "wordprocessingDrawing' xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main' xmlns:v='urn:schemas-microsoft-com:vml'"
                + " xmlns:wps='http://schemas.microsoft.com/office/word/2010/wordprocessingShape' ").toArray(new String[0]));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        PdfReader reader = new PdfReader(pdf.toByteArray());
        String text = Templates.pdfText(reader), page = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("BOX Alice") && text.contains("VML two") && text.contains("Bottom line"));
        // the ellipse is a form drawn on the page, filled red (rg) and stroked blue (RG) along curves (c); the VML box is filled yellow
        PdfDictionary forms = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        String ellipse = new String(PdfReader.getStreamBytes((PRStream) forms.getDirectObject(forms.getKeys().iterator().next())), StandardCharsets.ISO_8859_1);
        assertTrue(ellipse, ellipse.matches("(?s).*1 0 0 rg.* c\\n.*0 0 1 RG.*") && page.contains("1 1 0 rg"));
        String xml = docxReportXml(template);
        assertTrue(xml, xml.matches("(?s).*<wp:anchor .*<wps:wsp>.*prst=\"ellipse\".*FF0000.*<wps:txbx><w:txbxContent>.*BOX Alice.*</wps:wsp>.*"
                + "<v:rect [^>]*fillcolor=\"#FFFF00\"><v:textbox><w:txbxContent>.*VML two.*"));
    }

    /** A DOCX template whose list paragraphs use a decimal numbering level (lvlText '%1.'): the PDF report numbers them 1. and 2., not %1. */
    @Test
    public void docxNumberedListToPdf() throws Exception {
        String item = "<w:p><w:pPr><w:numPr><w:ilvl w:val='0'/><w:numId w:val='1'/></w:numPr></w:pPr><w:r><w:t>%s</w:t></w:r></w:p>";
        List<String> parts = Templates.edited(Templates.docxBody(String.format(item, "First") + String.format(item, "Second")), "</Types>",
                "<Override PartName='/word/numbering.xml' ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml'/></Types>");
        parts.addAll(Arrays.asList("word/_rels/document.xml.rels", Templates.rels("rId2", "numbering", "numbering.xml"), "word/numbering.xml",
                "<w:numbering xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'><w:abstractNum w:abstractNumId='0'>"
                        + "<w:lvl w:ilvl='0'><w:start w:val='1'/><w:numFmt w:val='decimal'/><w:lvlText w:val='%1.'/></w:lvl></w:abstractNum>"
                        + "<w:num w:numId='1'><w:abstractNumId w:val='0'/></w:num></w:numbering>"));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        String text = Templates.pdfText(new PdfReader(pdf.toByteArray()));
        assertTrue(text, text.matches("(?s).*1\\.\\s*First.*2\\.\\s*Second.*") && !text.contains("%1"));
    }

    /**
     * The lists of a DOCX template reach the DOCX report - its numbering part holds each
     * list's levels (a decimal level '%1.', a second level '%1.%2)', a bullet) and each paragraph names
     * its list and level, also the paragraphs a forEach repeats.
     */
    @Test
    public void docxListsToDocx() throws Exception {
        String item = "<w:p><w:pPr><w:numPr><w:ilvl w:val='%s'/><w:numId w:val='%s'/></w:numPr></w:pPr><w:r><w:t xml:space='preserve'>%s</w:t></w:r></w:p>";
        String level = "<w:lvl w:ilvl='%s'><w:start w:val='1'/><w:numFmt w:val='%s'/><w:lvlText w:val='%s'/><w:pPr><w:ind w:left='%s' w:hanging='360'/></w:pPr></w:lvl>";
        List<String> parts = Templates.edited(Templates.docxBody(String.format(item, 0, 1, "First") + String.format(item, 1, 1, "Sub")
                        + Templates.para("<wr:forEach select='/root/item' var='item'>") + String.format(item, 0, 2, Templates.esc("Bullet <wr:out select='${item}/@name'/>"))
                        + Templates.para("</wr:forEach>")), "</Types>",
                "<Override PartName='/word/numbering.xml' ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml'/></Types>");
        parts.addAll(Arrays.asList("word/_rels/document.xml.rels", Templates.rels("rId2", "numbering", "numbering.xml"), "word/numbering.xml",
                "<w:numbering xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'><w:abstractNum w:abstractNumId='0'>"
                        + String.format(level, 0, "decimal", "%1.", 720) + String.format(level, 1, "lowerLetter", "%1.%2)", 1440) + "</w:abstractNum>"
                        + "<w:abstractNum w:abstractNumId='1'>" + String.format(level, 0, "bullet", "\u2022", 720) + "</w:abstractNum>"
                        + "<w:num w:numId='1'><w:abstractNumId w:val='0'/></w:num><w:num w:numId='2'><w:abstractNumId w:val='1'/></w:num></w:numbering>"));
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, Templates.zip(parts.toArray(new String[0])), docx);
        String xml = Templates.zipText(docx.toByteArray());
        Matcher lists = Pattern.compile("<w:abstractNum w:abstractNumId=\"(\\d+)\">(.*?)</w:abstractNum>").matcher(xml);
        assertTrue(xml, lists.find() && lists.group(2).matches("<w:lvl w:ilvl=\"0\"><w:start w:val=\"1\"/><w:numFmt w:val=\"decimal\"/>"
                + "<w:lvlText w:val=\"%1.\"/>.*<w:ind w:left=\"720\".*<w:lvl w:ilvl=\"1\">.*<w:numFmt w:val=\"lowerLetter\"/><w:lvlText w:val=\"%1.%2\\)\"/>.*"));
        String decimal = lists.group(1);
        assertTrue(xml, lists.find() && lists.group(2).contains("<w:numFmt w:val=\"bullet\"/><w:lvlText w:val=\"\u2022\"/>"));
        assertTrue(xml, xml.contains("<w:num w:numId=\"1\"><w:abstractNumId w:val=\"" + decimal + "\"/></w:num><w:num w:numId=\"2\"><w:abstractNumId w:val=\""
                + lists.group(1) + "\"/></w:num>"));
        String numPr = "<w:p><w:pPr><w:numPr><w:ilvl w:val=\"%s\"/><w:numId w:val=\"%s\"/></w:numPr>(<w:ind [^>]*/>)?</w:pPr>(<w:r><w:rPr>.*?</w:rPr>)?<w:t xml:space=\"preserve\">%s</w:t>";
        assertTrue(xml, xml.matches("(?s).*" + String.format(numPr, 0, 1, "First") + ".*" + String.format(numPr, 1, 1, "Sub") + ".*"
                + String.format(numPr, 0, 2, "Bullet one") + ".*" + String.format(numPr, 0, 2, "Bullet two") + ".*"));
        assertTrue(xml, xml.contains("Target=\"numbering.xml\"") && xml.contains("PartName=\"/word/numbering.xml\""));
    }

    /**
     * A footnote of a DOCX template (word/footnotes.xml, its separators named in
     * settings.xml) reaches the reports: the PDF report has the reference's number after the text and
     * the footnote's text at the page foot; the DOCX report the reference and the footnotes part.
     */
    @Test
    public void docxFootnotesToPdfAndDocx() throws Exception {
        String w = "xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'";
        String wml = "application/vnd.openxmlformats-officedocument.wordprocessingml.";
        List<String> parts = Templates.edited(Templates.docxBody("<w:p><w:r><w:t>" + Templates.esc("Name: <wr:out select='/root/name'/>") + "</w:t></w:r>"
                        + "<w:r><w:rPr><w:vertAlign w:val='superscript'/></w:rPr><w:footnoteReference w:id='1'/></w:r><w:r><w:t xml:space='preserve'> said.</w:t></w:r></w:p>"),
                "</Types>", "<Override PartName='/word/footnotes.xml' ContentType='" + wml + "footnotes+xml'/>"
                        + "<Override PartName='/word/settings.xml' ContentType='" + wml + "settings+xml'/></Types>");
        parts.addAll(Arrays.asList("word/_rels/document.xml.rels", Templates.rels("rId2", "footnotes", "footnotes.xml", "rId3", "settings", "settings.xml"),
                "word/settings.xml", "<w:settings " + w + "><w:footnotePr><w:footnote w:id='-1'/><w:footnote w:id='0'/></w:footnotePr></w:settings>",
                "word/footnotes.xml", "<w:footnotes " + w + "><w:footnote w:type='separator' w:id='-1'><w:p><w:r><w:separator/></w:r></w:p></w:footnote>"
                        + "<w:footnote w:type='continuationSeparator' w:id='0'><w:p><w:r><w:continuationSeparator/></w:r></w:p></w:footnote>"
                        + "<w:footnote w:id='1'><w:p><w:r><w:rPr><w:vertAlign w:val='superscript'/></w:rPr><w:footnoteRef/></w:r>"
                        + "<w:r><w:t xml:space='preserve'> As told by Bob.</w:t></w:r></w:p></w:footnote></w:footnotes>"));
        byte[] template = Templates.zip(parts.toArray(new String[0]));
        String page = pdf(template);
        assertTrue(page, page.matches("(?s).*Name: Alice1 said\\..*\\n1 As told by Bob\\..*"));
        String xml = docxReportXml(template);
        assertTrue(xml, xml.matches("(?s).*Name: Alice</w:t></w:r><w:r><w:rPr>((?!</w:r>).)*<w:vertAlign w:val=\"superscript\"/></w:rPr>"
                + "<w:footnoteReference w:id=\"1\"/></w:r>.*"));
        assertTrue(xml, xml.matches("(?s).*<w:footnotes .*<w:footnote w:type=\"separator\" w:id=\"-1\"><w:p><w:r><w:separator/></w:r></w:p></w:footnote>.*"
                + "<w:footnote w:type=\"normal\" w:id=\"1\"><w:p><w:r>.*<w:footnoteRef/></w:r><w:r>.*<w:t xml:space=\"preserve\"> As told by Bob\\.</w:t>.*"));
        assertTrue(xml, xml.contains("Target=\"footnotes.xml\"") && xml.contains("<w:footnotePr><w:footnote w:id=\"-1\"/><w:footnote w:id=\"0\"/></w:footnotePr>"));
        // the writers without footnotes leave the footnote stories out of the body
        for (Class<? extends ProcessReport> type : Arrays.asList(ProcessRtf.class, ProcessXlsx.class, ProcessPptx.class)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Templates.run(type, template, out);
            String text = type == ProcessRtf.class ? out.toString("UTF-8") : Templates.zipText(out.toByteArray());
            assertTrue(type + text, text.contains("Alice") && !text.contains("As told by Bob"));
        }
    }

    /** A DOCX template whose title page has its own header (w:titlePg, a first headerReference) with an out tag, to DOCX: the report keeps it. */
    @Test
    public void docxTitlePageHeaderToDocx() throws Exception {
        List<String> parts = Templates.edited(Templates.docxHeaderFooter("First <wr:out select='/root/name'/>", "Foot", "Body"),
                "w:type='default' r:id='rId7'", "w:type='first' r:id='rId7'", "</w:sectPr>", "<w:titlePg/></w:sectPr>");
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, Templates.zip(parts.toArray(new String[0])), docx);
        String xml = Templates.zipText(docx.toByteArray());
        assertTrue(xml, xml.matches("(?s).*<w:headerReference w:type=\"first\" r:id=\"rId\\d+\"/>.*<w:titlePg/>.*") && xml.contains("First Alice"));
    }

    /**
     * Headers and footers come out once, filled, in their own place: a DOCX default header and footer
     * (each holding an out tag) in the DOCX report's header and footer parts, not in its body; on the
     * PDF page; in the RTF report's header and footer groups; and an XLSX sheet footer on the PDF page,
     * not among the XLSX report's cells.
     */
    @Test
    public void headerAndFooterComeOutOnce() throws Exception {
        byte[] template = Templates.docxHeaderFooter("Top <wr:out select='/root/name'/>", "Bottom <wr:out select='/root/item[1]/@name'/>",
                "Body <wr:out select='/root/name'/>");
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, template, docx);
        String body = "", header = "", footer = "";
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(docx.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "");
                if (entry.getName().equals("word/document.xml"))
                    body = text;
                else if (entry.getName().startsWith("word/header"))
                    header += text;
                else if (entry.getName().startsWith("word/footer"))
                    footer += text;
            }
        }
        assertTrue(body, body.contains("Body Alice") && !body.contains("Top") && !body.contains("Bottom"));
        assertTrue(header, header.contains("Top Alice") && header.split("Top", -1).length == 2);
        assertTrue(footer, footer.contains("Bottom one") && footer.split("Bottom", -1).length == 2);
        String page = pdf(template);
        assertTrue(page, page.contains("Top Alice") && page.split("Top", -1).length == 2);
        ByteArrayOutputStream rtf = new ByteArrayOutputStream();
        Templates.run(ProcessRtf.class, template, rtf);
        String text = rtf.toString("ISO-8859-1");
        assertTrue(text, text.split("Top", -1).length == 2 && text.split("Bottom", -1).length == 2
                && text.matches("(?s).*\\{\\\\header [^}]*Top Alice.*\\{\\\\footer [^}]*Bottom one.*Body Alice.*"));
        List<String> sheet = Templates.edited(Templates.xlsx(Templates.LINES), "</sheetData>",
                "</sheetData><headerFooter><oddFooter>&amp;CPage &amp;P</oddFooter></headerFooter>");
        page = pdf(Templates.zip(sheet.toArray(new String[0])));
        assertTrue(page, page.contains("Page 1") && page.split("Page", -1).length == 2);
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, Templates.zip(sheet.toArray(new String[0])), xlsx);
        String cells = Templates.zipText(xlsx.toByteArray());
        assertTrue(cells, cells.contains("Alice") && !cells.replaceAll("<headerFooter>.*</headerFooter>", "").contains("Page"));
    }

    /** A DOCX table with a cell spanning both columns (w:gridSpan) and a vertical merge (w:vMerge). */
    private static byte[] mergedCellsTemplate() throws Exception {
        String row = "<w:tr><w:tc><w:tcPr>%s</w:tcPr>%s</w:tc>%s</w:tr>";
        String table = "<w:tbl><w:tblPr/><w:tblGrid><w:gridCol w:w='3000'/><w:gridCol w:w='3000'/></w:tblGrid>"
                + String.format(row, "<w:gridSpan w:val='2'/>", Templates.para("Wide"), "")
                + String.format(row, "<w:vMerge w:val='restart'/>", Templates.para("Tall"), "<w:tc>" + Templates.para("B2") + "</w:tc>")
                + String.format(row, "<w:vMerge/>", Templates.para(""), "<w:tc>" + Templates.para("B3") + "</w:tc>") + "</w:tbl>";
        return Templates.docxBody(table + Templates.para(""));
    }

    /** The merged cells' table: the DOCX report keeps both merges. */
    @Test
    public void docxMergedCellsToDocx() throws Exception {
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, mergedCellsTemplate(), docx);
        String xml = Templates.zipText(docx.toByteArray());
        assertTrue(xml, xml.matches("(?s).*<w:gridSpan w:val=\"2\"/>.*Wide.*<w:vMerge w:val=\"restart\"/>.*Tall.*B2.*<w:vMerge/>.*B3.*"));
    }

    /** The merged cells' table to plain HTML: the last row is B3's cell alone, the cell under the vertical merge written nowhere. */
    @Test
    public void docxMergedCellsToPlainHtml() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProcessHtml proc = Templates.open(ProcessHtml.class, mergedCellsTemplate(), out);
        proc.setCss(ProcessHtmlAPI.CSS_NO, null, null);
        Templates.run(proc);
        String html = out.toString("UTF-8").replaceAll("</?font[^>]*>", "");
        assertTrue(html, html.matches("(?s).*rowspan=\"2\"[^>]*>\\s*Tall<br></td>\\s*<td[^>]*>\\s*B2<br></td></tr><tr>\\s*<td[^>]*>\\s*B3<br></td></tr></table>.*"));
    }

    /**
     * A DOCX table between two paragraphs, to PPTX: a table shape (a:tbl in a graphic frame) below
     * the text before it, with the grid's column widths, the cells' filled text and the table's red
     * top border, and the text after it below the table.
     */
    @Test
    public void docxTableToPptx() throws Exception {
        String table = "<w:tbl><w:tblPr><w:tblBorders><w:top w:val='single' w:sz='8' w:space='0' w:color='FF0000'/></w:tblBorders></w:tblPr>"
                + "<w:tblGrid><w:gridCol w:w='3000'/><w:gridCol w:w='3000'/></w:tblGrid><w:tr><w:tc>" + Templates.para("<wr:out select='/root/name'/>")
                + "</w:tc><w:tc>" + Templates.para("B1") + "</w:tc></w:tr></w:tbl>";
        ByteArrayOutputStream pptx = new ByteArrayOutputStream();
        Templates.run(ProcessPptx.class, Templates.docxBody(Templates.para("Before") + table + Templates.para("After")), pptx);
        String slide = Templates.zipText(pptx.toByteArray());
        String line = "<a:lnT w=\"12700\"><a:solidFill><a:srgbClr val=\"FF0000\"/></a:solidFill></a:lnT>";
        Matcher frame = Pattern.compile("(?s).*>Before<.*<p:graphicFrame>.*<a:off x=\"\\d+\" y=\"(\\d+)\"/>.*<a:tbl>.*"
                + "<a:gridCol w=\"1905000\"/><a:gridCol w=\"1905000\"/></a:tblGrid><a:tr [^>]*><a:tc>.*>Alice<.*" + line + ".*>B1<.*" + line
                + ".*</a:tr></a:tbl>.*</p:graphicFrame>.*<a:off x=\"\\d+\" y=\"(\\d+)\"/>.*>After<.*").matcher(slide);
        assertTrue(slide, frame.matches() && Long.parseLong(frame.group(1)) > 457200 && Long.parseLong(frame.group(2)) > Long.parseLong(frame.group(1)));
    }

    /**
     * An XLSX template's merged range (A1:B1, holding an out tag), imported picture (in A2) and number
     * format (#,##0.00 on B3), to XLSX: the sheet keeps the merge, its drawing holds the picture at
     * A2, and B3's style has the number format.
     */
    @Test
    public void xlsxPictureMergeAndNumberFormatToXlsx() throws Exception {
        File png = File.createTempFile("dot", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        List<String> parts = Templates.edited(Templates.xlsx("Name: <wr:out select='/root/name'/>", "<wr:import value='" + png.getAbsolutePath() + "'/>", "x"),
                "<fonts count='1'>", "<numFmts count='1'><numFmt numFmtId='164' formatCode='#,##0.00'/></numFmts><fonts count='1'>",
                "<cellXfs count='1'>", "<cellXfs count='2'>",
                "xfId='0'/></cellXfs>", "xfId='0'/><xf numFmtId='164' fontId='0' fillId='0' borderId='0' xfId='0' applyNumberFormat='1'/></cellXfs>",
                "<c r='A3' t='s'><v>2</v></c>", "<c r='A3' t='s'><v>2</v></c><c r='B3' s='1'><v>1234.5</v></c>",
                "</sheetData>", "</sheetData><mergeCells count='1'><mergeCell ref='A1:B1'/></mergeCells>");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, Templates.zip(parts.toArray(new String[0])), xlsx);
        String xml = Templates.zipText(xlsx.toByteArray());
        assertTrue(xml, xml.contains("Name: Alice") && xml.contains("<mergeCell ref=\"A1:B1\"/>") && xml.contains("<drawing r:id=\"rId1\"/>"));
        assertTrue(xml, xml.matches("(?s).*<xdr:from><xdr:col>0</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>1</xdr:row>.*<a:blip r:embed=\"rId1\"/>.*")
                && xml.contains("Target=\"../media/image1.png\"") && new String(xlsx.toByteArray(), StandardCharsets.ISO_8859_1).contains("xl/media/image1.png"));
        Matcher b3 = Pattern.compile("<c r=\"B3\" s=\"(\\d+)\"><v>1234.5</v>").matcher(xml);
        Matcher xfs = Pattern.compile("<cellXfs[^>]*>(.*)</cellXfs>").matcher(xml);
        assertTrue(xml, b3.find() && xfs.find() && xml.contains("<numFmt numFmtId=\"164\" formatCode=\"#,##0.00\"/>")
                && xfs.group(1).split("<xf ")[Integer.parseInt(b3.group(1)) + 1].startsWith("numFmtId=\"164\""));
    }

    /** A DOCX table whose three cells are 2800 twips wide, to RTF: the cells end at 2800, 5600 and 8400, not spread over the text width. */
    @Test
    public void docxCellWidthsToRtf() throws Exception {
        String cell = "<w:tc><w:tcPr><w:tcW w:w='2800' w:type='dxa'/></w:tcPr>%s</w:tc>";
        String table = "<w:tbl><w:tblPr/><w:tblGrid><w:gridCol w:w='2800'/><w:gridCol w:w='2800'/><w:gridCol w:w='2800'/></w:tblGrid><w:tr>"
                + String.format(cell, Templates.para("<wr:out select='/root/name'/>")) + String.format(cell, Templates.para("B"))
                + String.format(cell, Templates.para("C")) + "</w:tr></w:tbl>";
        ByteArrayOutputStream rtf = new ByteArrayOutputStream();
        Templates.run(ProcessRtf.class, Templates.docxBody(table + Templates.para("")), rtf);
        String text = rtf.toString("ISO-8859-1");
        assertTrue(text, text.matches("(?s).*\\\\cellx2800\\b.*\\\\cellx5600\\b.*\\\\cellx8400\\b.*Alice.*") && !text.contains("cellx3120"));
    }

    /**
     * A DOCX table of two 3000-twip columns and cells, to DOCX: the report's grid and cells keep 3000
     * twips, not half the text width each; the table's red top and double inside borders and cell
     * margins, and the second cell's own nil left border and left margin, are kept (job 8).
     */
    @Test
    public void docxCellWidthsToDocx() throws Exception {
        String cell = "<w:tc><w:tcPr><w:tcW w:w='3000' w:type='dxa'/>%s</w:tcPr>%s</w:tc>";
        String table = "<w:tbl><w:tblPr><w:tblBorders><w:top w:val='single' w:sz='12' w:color='FF0000'/><w:insideV w:val='double' w:sz='4'/></w:tblBorders>"
                + "<w:tblCellMar><w:top w:w='60' w:type='dxa'/><w:left w:w='200' w:type='dxa'/></w:tblCellMar></w:tblPr><w:tblGrid><w:gridCol w:w='3000'/><w:gridCol w:w='3000'/></w:tblGrid><w:tr>"
                + String.format(cell, "", Templates.para("<wr:out select='/root/name'/>")) + String.format(cell, "<w:tcBorders><w:left w:val='nil'/></w:tcBorders>"
                + "<w:tcMar><w:left w:w='400' w:type='dxa'/></w:tcMar>", Templates.para("B")) + "</w:tr></w:tbl>";
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, Templates.docxBody(table + Templates.para("")), docx);
        String xml = Templates.zipText(docx.toByteArray());
        String tcW = "<w:tc><w:tcPr><w:tcW w:w=\"3000\" w:type=\"dxa\"/>";
        assertTrue(xml, xml.matches("(?s).*<w:tblBorders><w:top w:val=\"single\" w:sz=\"12\" w:space=\"0\" w:color=\"FF0000\"/><w:insideV w:val=\"double\" w:sz=\"4\" "
                + "w:space=\"0\" w:color=\"auto\"/></w:tblBorders><w:tblLayout w:type=\"autofit\"/><w:tblCellMar><w:top w:w=\"60\" w:type=\"dxa\"/><w:left w:w=\"200\" "
                + "w:type=\"dxa\"/><w:bottom w:w=\"0\" w:type=\"dxa\"/><w:right w:w=\"108\" w:type=\"dxa\"/></w:tblCellMar></w:tblPr>"
                + "<w:tblGrid><w:gridCol w:w=\"3000\"/><w:gridCol w:w=\"3000\"/></w:tblGrid><w:tr>" + tcW + "</w:tcPr>.*Alice.*" + tcW
                + "<w:tcBorders><w:left w:val=\"nil\" w:sz=\"0\" w:space=\"0\" w:color=\"auto\"/></w:tcBorders><w:tcMar><w:left w:w=\"400\" w:type=\"dxa\"/></w:tcMar></w:tcPr>.*B.*"));
    }

    /**
     * A DOCX table centred (w:jc), its row at least an inch tall (w:trHeight), a red cell (w:shd) with
     * its text in the middle and one with its text at the bottom (w:vAlign): the PDF report places and
     * fills them so, and the DOCX report keeps the four.
     */
    @Test
    public void docxCellShadingAlignmentAndRowHeightToPdfAndDocx() throws Exception {
        String table = "<w:tbl><w:tblPr><w:tblW w:w='6000' w:type='dxa'/><w:jc w:val='center'/></w:tblPr><w:tblGrid><w:gridCol w:w='3000'/><w:gridCol w:w='3000'/>"
                + "</w:tblGrid><w:tr><w:trPr><w:trHeight w:val='1440' w:hRule='atLeast'/></w:trPr><w:tc><w:tcPr><w:shd w:val='clear' w:color='auto' w:fill='FF0000'/>"
                + "<w:vAlign w:val='center'/></w:tcPr>" + Templates.para("Shaded centre") + "</w:tc><w:tc><w:tcPr><w:vAlign w:val='bottom'/></w:tcPr>"
                + Templates.para("Bottom cell") + "</w:tc></w:tr></w:tbl>";
        byte[] template = Templates.docxBody(Templates.para("Top <wr:out select='/root/name'/>") + table + Templates.para("After"));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        Map<String, float[]> at = textAt(pdf.toByteArray());
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        // centred, the 300 pt table starts 84 pt in from the 72 pt margin: its first cell filled red there, 72 pt tall
        assertTrue(at.keySet() + page, page.matches("(?s).*\\n1 0 0 rg\\n(?:1 0 0 RG\\n)?156 [\\d.]+ 150 72 re\\n.*")
                && at.get("Shaded centre")[1] - at.get("Bottom cell")[1] > 20 && at.get("Bottom cell")[1] - at.get("After")[1] < 20);
        String xml = docxReportXml(template);
        assertTrue(xml, xml.matches("(?s).*<w:jc w:val=\"center\"/>.*</w:tblPr>.*<w:trHeight w:val=\"1440\" w:hRule=\"atLeast\"/>.*"
                + "<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"FF0000\"/><w:vAlign w:val=\"center\"/>.*Shaded centre.*<w:vAlign w:val=\"bottom\"/>.*Bottom cell.*"));
    }

    /**
     * A DOCX table whose first row is a header row (w:tblHeader) over a forEach of rows near five inches tall,
     * so the second item runs onto page 2: the PDF report repeats the header there, the DOCX report keeps w:tblHeader.
     */
    @Test
    public void docxRepeatedHeaderRowToPdfAndDocx() throws Exception {
        String row = "<w:tr>%s<w:tc><w:tcPr><w:tcW w:w='4000' w:type='dxa'/></w:tcPr>%s</w:tc></w:tr>";
        byte[] template = Templates.docxBody("<w:tbl><w:tblPr/><w:tblGrid><w:gridCol w:w='4000'/></w:tblGrid>"
                + String.format(row, "<w:trPr><w:tblHeader/></w:trPr>", Templates.para("Heading")) + String.format(row, "", Templates.para("<wr:forEach select='/root/item' var='i'>"))
                + String.format(row, "<w:trPr><w:trHeight w:val='7000' w:hRule='atLeast'/></w:trPr>", Templates.para("Item <wr:out select='${i}/@name'/>"))
                + String.format(row, "", Templates.para("</wr:forEach>")) + "</w:tbl>");
        String text = pdf(template), xml = docxReportXml(template);
        assertTrue(text, text.matches("(?s)\\s*Heading\\s+Item one\\s+Heading\\s+Item two\\s*"));
        assertTrue(xml, xml.matches("(?s).*<w:tbl>.*?</w:tblGrid><w:tr><w:trPr><w:tblHeader/></w:trPr><w:tc>(?:(?!</w:tr>).)*Heading.*"));
    }

    /**
     * A DOCX run highlighted yellow (w:highlight), a red-shaded paragraph between blue top and bottom
     * lines (w:pBdr, w:shd), a run shaded green (w:shd) and a table indented two inches (w:tblInd):
     * the PDF report draws each, and the DOCX report keeps them.
     */
    @Test
    public void docxHighlightShadingParaBordersAndTableIndentToPdfAndDocx() throws Exception {
        String line = "<w:%s w:val='single' w:sz='12' w:space='1' w:color='0000FF'/>";
        String body = Templates.para("Top <wr:out select='/root/name'/>") + "<w:p><w:r><w:rPr><w:highlight w:val='yellow'/></w:rPr><w:t>HIGHLIGHTED</w:t></w:r></w:p>"
                + "<w:p><w:pPr><w:pBdr>" + String.format(line, "top") + String.format(line, "bottom") + "</w:pBdr><w:shd w:val='clear' w:color='auto' w:fill='FF0000'/>"
                + "</w:pPr><w:r><w:t>Red paragraph</w:t></w:r></w:p><w:p><w:r><w:rPr><w:shd w:val='clear' w:color='auto' w:fill='00C000'/></w:rPr><w:t>SHADED RUN</w:t></w:r></w:p>"
                + "<w:tbl><w:tblPr><w:tblInd w:w='2880' w:type='dxa'/><w:tblBorders><w:top w:val='single' w:sz='4'/></w:tblBorders></w:tblPr><w:tblGrid><w:gridCol w:w='3000'/>"
                + "</w:tblGrid><w:tr><w:tc>" + Templates.para("Indented table") + "</w:tc></w:tr></w:tbl>" + Templates.para("After");
        byte[] template = Templates.docxBody(body);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        // yellow and green behind the runs, red across the paragraph's width with a 1.5 pt blue line over and under it, the table 144 pt in from the margin
        assertTrue(page, page.matches("(?s).*\\n1 1 0 rg\\n72 [\\d.]+ [\\d.]+ [\\d.]+ re\\nf\\n.*\\n0 0.75294 0 rg\\n72 [\\d.]+ [\\d.]+ [\\d.]+ re\\nf\\n.*")
                && page.matches("(?s).*\\n1 0 0 rg\\n(?:1 0 0 RG\\n)?72 [\\d.]+ 468 [\\d.]+ re\\n.*\\n1.5 w\\n\\[\\] 0 d\\n0 0 1 RG\\n72 [\\d.]+ m\\n540 [\\d.]+ l\\nS\\n540 [\\d.]+ m\\n72 [\\d.]+ l\\nS\\n.*")
                && textAt(pdf.toByteArray()).get("Indented table")[0] > 216);
        String xml = docxReportXml(template);
        assertTrue(xml, xml.matches("(?s).*<w:highlight w:val=\"yellow\"/></w:rPr><w:t xml:space=\"preserve\">HIGHLIGHTED.*<w:pPr><w:pBdr><w:top w:val=\"single\" w:sz=\"12\" "
                + "w:space=\"0\" w:color=\"0000FF\"/><w:bottom w:val=\"single\" w:sz=\"12\" w:space=\"0\" w:color=\"0000FF\"/></w:pBdr><w:shd w:val=\"clear\" w:color=\"auto\" "
                + "w:fill=\"FF0000\"/></w:pPr>.*<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"00C000\"/></w:rPr><w:t xml:space=\"preserve\">SHADED RUN.*"
                + "<w:tblInd w:w=\"2880\" w:type=\"dxa\"/>.*Indented table.*"));
    }

    /** Each text of the PDF report's first page, at its baseline's start: x and y in points. */
    private static Map<String, float[]> textAt(byte[] pdf) throws Exception {
        Map<String, float[]> at = new HashMap<String, float[]>();
        new PdfReaderContentParser(new PdfReader(pdf)).processContent(1, new RenderListener() {
            public void beginTextBlock() {}
            public void endTextBlock() {}
            public void renderImage(ImageRenderInfo info) {}
            public void renderText(TextRenderInfo info) {
                at.put(info.getText(), new float[]{info.getBaseline().getStartPoint().get(0), info.getBaseline().getStartPoint().get(1)});
            }
        });
        return at;
    }

    /**
     * A DOCX paragraph with a right tab stop (dot leader), spacing and indents, holding an out tag, to
     * DOCX: the report's paragraph keeps the three, in w:pPr's order.
     */
    @Test
    public void docxParaIndentSpacingAndTabsToDocx() throws Exception {
        String para = "<w:p><w:pPr><w:tabs><w:tab w:val='right' w:leader='dot' w:pos='8000'/></w:tabs><w:spacing w:before='120' w:after='240'"
                + " w:line='360' w:lineRule='auto'/><w:ind w:left='1440' w:right='720' w:hanging='360'/></w:pPr><w:r><w:t>"
                + Templates.esc("Name: <wr:out select='/root/name'/>") + "</w:t></w:r><w:r><w:tab/><w:t>12</w:t></w:r></w:p>";
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, Templates.docxBody(para + Templates.para("")), docx);
        String xml = Templates.zipText(docx.toByteArray());
        assertTrue(xml, xml.matches("(?s).*<w:p><w:pPr><w:tabs><w:tab w:val=\"right\" w:leader=\"dot\" w:pos=\"8000\"/></w:tabs>"
                + "<w:spacing w:before=\"120\" w:after=\"240\" w:line=\"360\" w:lineRule=\"auto\"/><w:ind w:left=\"1440\" w:right=\"720\" w:hanging=\"360\"/>"
                + "</w:pPr>.*Name: Alice.*<w:tab/>.*12.*"));
    }

    /** A DOCX paragraph kept with the next, its lines together, after a page break, at outline level 0: the DOCX report's w:pPr keeps the four. */
    @Test
    public void docxParaKeepAndPageBreakToDocx() throws Exception {
        String xml = docxReportXml(Templates.docxBody("<w:p><w:pPr><w:keepNext/><w:keepLines/><w:pageBreakBefore/><w:outlineLvl w:val='0'/></w:pPr>"
                + "<w:r><w:t>" + Templates.esc("Name: <wr:out select='/root/name'/>") + "</w:t></w:r></w:p>"));
        assertTrue(xml, xml.matches("(?s).*<w:pPr><w:keepNext/><w:keepLines/><w:pageBreakBefore/>.*<w:outlineLvl w:val=\"0\"/></w:pPr>.*Name: Alice.*"));
    }

    /** A DOCX template's non-breaking and soft hyphens reach the PDF (A-B) and the DOCX report. */
    @Test
    public void docxHyphensToPdfAndDocx() throws Exception {
        byte[] template = Templates.docxBody("<w:p><w:r><w:t>A</w:t><w:noBreakHyphen/><w:t xml:space='preserve'>B soft C</w:t><w:softHyphen/><w:t>D</w:t></w:r></w:p>");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        String text = Templates.pdfText(new PdfReader(pdf.toByteArray()));
        assertTrue(text, text.contains("A-B soft C"));
        String xml = docxReportXml(template);
        assertTrue(xml, xml.matches("(?s).*A.*\u2011.*B soft C.*\u00AD.*D.*"));
    }

    /** A DOCX template's hidden run (w:vanish) is left out of the TXT report and stays hidden in the DOCX report. */
    @Test
    public void docxHiddenTextToTxtAndDocx() throws Exception {
        byte[] template = Templates.docxBody("<w:p><w:r><w:t xml:space='preserve'>Shown </w:t></w:r><w:r><w:rPr><w:vanish/></w:rPr>"
                + "<w:t>Secret</w:t></w:r><w:r><w:t xml:space='preserve'> after</w:t></w:r></w:p>");
        String text = txt(template);
        assertTrue(text, text.contains("Shown  after") && !text.contains("Secret"));
        String xml = docxReportXml(template);
        assertTrue(xml, xml.matches("(?s).*<w:vanish/>((?!</w:r>).)*Secret.*"));
    }

    /** A DOCX template's symbol (w:sym, Wingdings F0E0) reaches the RTF report in its font. */
    @Test
    public void docxSymbolToRtf() throws Exception {
        ByteArrayOutputStream rtf = new ByteArrayOutputStream();
        Templates.run(ProcessRtf.class, Templates.docxBody("<w:p><w:r><w:rPr><w:rFonts w:ascii='Arial' w:hAnsi='Arial'/></w:rPr><w:t>Mail</w:t>"
                + "</w:r><w:r><w:sym w:font='Wingdings' w:char='F0E0'/></w:r></w:p>"), rtf);
        String text = rtf.toString("ISO-8859-1");
        assertTrue(text, text.matches("(?s).*\\{\\\\f(\\d)\\\\fnil Wingdings;.*Mail\\}\\{\\\\plain\\\\f\\1[^}]* \\\\u-3872\\?\\}.*"));
    }

    /** A DOCX template's PRINTDATE field with an AM/PM picture reaches the PDF report as a time. */
    @Test
    public void docxPrintDateAmPmToPdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.docxBody("<w:p><w:fldSimple w:instr=' PRINTDATE \\@ &quot;h:mm AM/PM&quot; '>"
                + "<w:r><w:t>1:00 PM</w:t></w:r></w:fldSimple></w:p>"), out));
        String pdf = Templates.pdfText(new PdfReader(out.toByteArray()));
        assertTrue(pdf, pdf.matches("(?s)\\s*\\d{1,2}:\\d\\d \\S+\\s*"));
    }

    /**
     * A DOCX template's legacy form fields keep their names: an out tag whose nickname names
     * the text field fills it, an if tag whose nickname names the check box checks it (PDF form fields);
     * the check box's Wingdings is listed in the header, so the TXT report of it is written too.
     */
    @Test
    public void docxFormFieldsToPdfAndTxt() throws Exception {
        String field = "<w:r><w:fldChar w:fldCharType='begin'><w:ffData><w:name w:val='%s'/><w:enabled/>%s</w:ffData></w:fldChar></w:r>"
                + "<w:r><w:instrText xml:space='preserve'> %s </w:instrText></w:r>%s<w:r><w:fldChar w:fldCharType='end'/></w:r>";
        byte[] template = Templates.docxBody("<w:p>" + String.format(field, "Text1", "<w:textInput><w:default w:val='FORMVAL'/></w:textInput>", "FORMTEXT",
                "<w:r><w:fldChar w:fldCharType='separate'/></w:r><w:r><w:t>FORMVAL</w:t></w:r>") + "<w:r><w:t>" + Templates.esc("<wr:out select='/root/name' nickname='Text1'/>")
                + "</w:t></w:r></w:p><w:p>" + String.format(field, "Check1", "<w:checkBox><w:sizeAuto/><w:default w:val='0'/></w:checkBox>", "FORMCHECKBOX", "")
                + "<w:r><w:t>" + Templates.esc("<wr:if select=\"/root/name = 'Alice'\" nickname='Check1'></wr:if>") + "</w:t></w:r></w:p>");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        AcroFields form = new PdfReader(pdf.toByteArray()).getAcroFields();
        assertTrue(form.getFields().keySet().toString(), "Alice".equals(form.getField("Text1")) && !"Off".equals(form.getField("Check1")));
        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        Templates.run(ProcessTxt.class, template, txt);
        assertTrue(txt.toString("UTF-8"), txt.toString("UTF-8").contains("Alice"));
    }

    /**
     * A DOCX template's content controls (a checked check box, a drop-down list showing Blue,
     * a plain text control holding an out tag) stay content controls in the DOCX report, the tag filled,
     * and the check box and the drop-down are PDF form fields.
     */
    @Test
    public void docxContentControlsToDocxAndPdf() throws Exception {
        String sdt = "<w:sdt><w:sdtPr><w:alias w:val='%s'/><w:tag w:val='%s'/>%s</w:sdtPr><w:sdtContent><w:r><w:t xml:space='preserve'>%s</w:t></w:r></w:sdtContent></w:sdt>";
        byte[] template = Templates.docxBody("<w:p>" + String.format(sdt, "Done", "done", "<w14:checkbox xmlns:w14='http://schemas.microsoft.com/office/word/2010/wordml'>"
                        + "<w14:checked w14:val='1'/></w14:checkbox>", "\u2612") + "</w:p><w:p>" + String.format(sdt, "Colour", "colour", "<w:dropDownList>"
                        + "<w:listItem w:displayText='Red' w:value='Red'/><w:listItem w:displayText='Blue' w:value='Blue'/></w:dropDownList>", "Blue") + "</w:p>"
                + String.format(sdt, "City", "city", "<w:text/>", "").replace("<w:r><w:t xml:space='preserve'></w:t></w:r>", Templates.para("City: <wr:out select='/root/name'/>")));
        String xml = docxReportXml(template);
        assertTrue(xml, xml.matches("(?s).*<w:sdt><w:sdtPr[^>]*>.*w14:checkbox.*<w:sdtContent>.*\u2612.*</w:sdtContent></w:sdt>.*"
                + "<w:sdt><w:sdtPr[^>]*>.*<w:dropDownList>.*<w:sdtContent>.*Blue.*</w:sdtContent></w:sdt>.*"
                + "<w:sdt><w:sdtPr[^>]*>.*<w:tag w:val=\"city\"/>.*<w:sdtContent><w:p>.*City: Alice.*</w:sdtContent></w:sdt>.*"));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        AcroFields form = new PdfReader(pdf.toByteArray()).getAcroFields();
        assertTrue(form.getFields().keySet().toString(), form.getFieldType("Done") == AcroFields.FIELD_TYPE_CHECKBOX && !"Off".equals(form.getField("Done"))
                && form.getFieldType("Colour") == AcroFields.FIELD_TYPE_COMBO && "Blue".equals(form.getField("Colour")));
    }

    /** A DOCX template's permission range (everyone may edit) is kept in the DOCX report around its text. */
    @Test
    public void docxPermissionRangeToDocx() throws Exception {
        byte[] template = Templates.docxBody("<w:p><w:r><w:t xml:space='preserve'>Fixed </w:t></w:r><w:permStart w:id='7' w:edGrp='everyone'/>"
                + "<w:r><w:t>Editable text</w:t></w:r><w:permEnd w:id='7'/></w:p>");
        String xml = docxReportXml(template);
        assertTrue(xml, xml.matches("(?s).*Fixed .*<w:permStart w:id=\"7\" w:edGrp=\"everyone\"/>.*Editable text.*<w:permEnd w:id=\"7\"/>.*"));
    }

    /**
     * A DOCX template's embedded object (w:object, its 40 x 20 PNG preview shown at 72 x 36 pt)
     * is drawn as its picture in the PDF report and kept as the object, with its part, in the DOCX report.
     */
    @Test
    public void docxEmbeddedObjectToPdfAndDocx() throws Exception {
        String object = "<w:p><w:r><w:object w:dxaOrig='1440' w:dyaOrig='720'><v:shape id='_x0000_i1025' style='width:72pt;height:36pt'>"
                + "<v:imagedata r:id='rId4'/></v:shape><o:OLEObject Type='Embed' ProgID='Package' ShapeID='_x0000_i1025' DrawAspect='Content'"
                + " ObjectID='_1700000001' r:id='rId5'/></w:object></w:r></w:p>";
        List<String> parts = Templates.edited(Templates.docxBody(object), "</Types>", "<Default Extension='png' ContentType='image/png'/>"
                        + "<Default Extension='bin' ContentType='application/vnd.openxmlformats-officedocument.oleObject'/></Types>",
                "<w:document ", "<w:document xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships' xmlns:v='urn:schemas-microsoft-com:vml'"
                        + " xmlns:o='urn:schemas-microsoft-com:office:office' ");
        parts.addAll(Arrays.asList("word/_rels/document.xml.rels", Templates.rels("rId4", "image", "media/image1.png", "rId5", "oleObject", "embeddings/oleObject1.bin"),
                "word/embeddings/oleObject1.bin", "payload"));
        byte[] zipped = Templates.zipWithPng(parts, "word/media/image1.png", new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, zipped, pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page, page.matches("(?s).*72 0 0 36 [\\d.]+ [\\d.]+ cm\\s*/\\S+ Do.*"));
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, zipped, docx);
        String xml = Templates.zipText(docx.toByteArray());
        Matcher rel = Pattern.compile("<w:object .*<v:imagedata [^>]*r:id=\"(rId\\d+)\".*<o:OLEObject [^>]*ProgID=\"Package\"[^>]*r:id=\"(rId\\d+)\"", Pattern.DOTALL).matcher(xml);
        assertTrue(xml, rel.find() && xml.contains("Id=\"" + rel.group(1) + "\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\"")
                && xml.contains("Id=\"" + rel.group(2) + "\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject\" Target=\"embeddings/oleObject1.bin\""));
    }

    /** A zip that is no Office package (an OpenDocument file), and an Office package of no known kind, are refused at setup. */
    @Test
    public void templateOfNoKnownFormatIsRefused() throws Exception {
        byte[] odt = Templates.zip("mimetype", "application/vnd.oasis.opendocument.text",
                "content.xml", "<office:document-content xmlns:office='urn:oasis:names:tc:opendocument:xmlns:office:1.0'/>");
        byte[] visio = Templates.zip("[Content_Types].xml", "<Types xmlns='http://schemas.openxmlformats.org/package/2006/content-types'>"
                        + "<Default Extension='xml' ContentType='application/xml'/><Override PartName='/visio/document.xml'"
                        + " ContentType='application/vnd.ms-visio.drawing.main+xml'/></Types>",
                "_rels/.rels", "<Relationships xmlns='http://schemas.openxmlformats.org/package/2006/relationships'/>",
                "visio/document.xml", "<VisioDocument/>");
        assertThrows(TemplateParseException.class, () -> setup(odt));
        TemplateParseException ex = assertThrows(TemplateParseException.class, () -> setup(visio));
        assertTrue(ex.getMessage(), ex.getMessage().contains("not a supported template format"));
    }

    /**
     * A shared-string text cell (t='s') whose style is bold keeps its style, as an inline
     * string does: the XLSX report's cell keeps s='1', the PDF report sets it in the bold font.
     */
    @Test
    public void xlsxSharedStringKeepsCellStyle() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES),
                "<fonts count='1'>", "<fonts count='2'>", "</fonts>", "<font><b/><sz val='11'/><name val='Calibri'/></font></fonts>",
                "<cellXfs count='1'>", "<cellXfs count='2'>", "</cellXfs>", "<xf numFmtId='0' fontId='1' fillId='0' borderId='0' xfId='0' applyFont='1'/></cellXfs>",
                "<c r='A1' t='s'>", "<c r='A1' s='1' t='s'>");
        byte[] template = Templates.zip(parts.toArray(new String[0]));
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, template, xlsx);
        String sheet = Templates.zipText(xlsx.toByteArray());
        assertTrue(sheet, Pattern.compile("<c r=\"A1\"[^>]* s=\"1\"").matcher(sheet).find());
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page, page.contains("(Name: Alice)Tj") && new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1).contains("Bold"));
    }

    /**
     * A PPTX table in a graphic frame 283 pt down the slide, under a title at the top, is
     * drawn at its frame's place in the PDF report, as a text box is, not at the slide's top-left.
     */
    @Test
    public void pptxTableAtItsFrameToPdf() throws Exception {
        String title = "<p:sp><p:nvSpPr><p:cNvPr id='2' name='Title 1'/><p:cNvSpPr txBox='1'/><p:nvPr/></p:nvSpPr><p:spPr><a:xfrm>"
                + "<a:off x='457200' y='274638'/><a:ext cx='8229600' cy='1143000'/></a:xfrm><a:prstGeom prst='rect'/></p:spPr><p:txBody>"
                + "<a:bodyPr/><a:p><a:r><a:rPr lang='en-US' sz='2400'><a:latin typeface='Arial'/></a:rPr><a:t>Title</a:t></a:r></a:p></p:txBody></p:sp>";
        String cell = "<a:tc><a:txBody><a:bodyPr/><a:lstStyle/><a:p><a:r><a:rPr lang='en-US' sz='1800'><a:latin typeface='Arial'/></a:rPr>"
                + "<a:t>%s</a:t></a:r></a:p></a:txBody><a:tcPr/></a:tc>";
        String frame = "<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id='3' name='Table 2'/><p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr>"
                + "<p:xfrm><a:off x='1828800' y='3594100'/><a:ext cx='6096000' cy='741680'/></p:xfrm><a:graphic>"
                + "<a:graphicData uri='http://schemas.openxmlformats.org/drawingml/2006/table'><a:tbl><a:tblPr/><a:tblGrid><a:gridCol w='3048000'/>"
                + "<a:gridCol w='3048000'/></a:tblGrid><a:tr h='370840'>" + String.format(cell, "Customer") + String.format(cell, "Item")
                + "</a:tr><a:tr h='370840'>" + String.format(cell, Templates.esc("<wr:out select='/root/name'/>"))
                + String.format(cell, Templates.esc("<wr:out select='/root/item[2]/@name'/>")) + "</a:tr></a:tbl></a:graphicData></a:graphic></p:graphicFrame>";
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(Templates.pptxWith(title + frame).toArray(new String[0])), pdf));
        PdfReader reader = new PdfReader(pdf.toByteArray());
        String page = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        // the slide is 540 pt high: the frame's top, 283 pt down, is at y 257; its left 144 pt in
        Matcher customer = Pattern.compile("1 0 0 1 ([\\d.]+) ([\\d.]+) Tm\\s+0 Tc\\s+/F\\d+ [\\d.]+ Tf\\s+[\\d. ]+rg\\s+\\(Customer\\)Tj").matcher(page);
        assertTrue(page, customer.find() && Double.parseDouble(customer.group(1)) >= 144
                && Double.parseDouble(customer.group(2)) < 257 && Double.parseDouble(customer.group(2)) > 200);
        assertTrue(Templates.pdfText(reader), Templates.pdfText(reader).matches("(?s).*Title.*Customer\\s+Item\\s+Alice\\s+two.*"));
    }

    /**
     * A PPTX table in a graphic frame 283 pt down the slide, below a text box, keeps its frame's place in the
     * PPTX report, as in the PDF report, not put in the text flow at the slide's top over the text box.
     */
    @Test
    public void pptxTableAtItsFrameToPptx() throws Exception {
        String frame = "<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id='3' name='Table 2'/><p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr>"
                + "<p:xfrm><a:off x='1828800' y='3594100'/><a:ext cx='3048000' cy='370840'/></p:xfrm><a:graphic>"
                + "<a:graphicData uri='http://schemas.openxmlformats.org/drawingml/2006/table'><a:tbl><a:tblPr/><a:tblGrid><a:gridCol w='3048000'/>"
                + "</a:tblGrid><a:tr h='370840'><a:tc><a:txBody><a:bodyPr/><a:lstStyle/><a:p><a:r><a:t>Cell</a:t></a:r></a:p></a:txBody><a:tcPr/>"
                + "</a:tc></a:tr></a:tbl></a:graphicData></a:graphic></p:graphicFrame>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessPptx.class, Templates.zip(Templates.edited(Templates.pptx(Templates.LINES), "</p:sp>", "</p:sp>" + frame).toArray(new String[0])), out);
        String slide = Templates.zipText(out.toByteArray());
        assertTrue(slide, slide.matches("(?s).*</p:nvGraphicFramePr><p:xfrm><a:off x=\"1828800\" y=\"3594100\"/>.*>Cell<.*"));
    }

    /** The PPTX report's parts of a slide holding only a table of one Arial cell in a row 740000 EMU high, twice its text's height. */
    private static String pptxTableReport() throws Exception {
        String frame = "<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id='3' name='Table 2'/><p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr>"
                + "<p:xfrm><a:off x='457200' y='457200'/><a:ext cx='3048000' cy='740000'/></p:xfrm><a:graphic>"
                + "<a:graphicData uri='http://schemas.openxmlformats.org/drawingml/2006/table'><a:tbl><a:tblPr/><a:tblGrid><a:gridCol w='3048000'/>"
                + "</a:tblGrid><a:tr h='740000'><a:tc><a:txBody><a:bodyPr/><a:lstStyle/><a:p><a:r><a:rPr lang='en-US' sz='1800'><a:latin typeface='Arial'/>"
                + "</a:rPr><a:t>Cell</a:t></a:r></a:p></a:txBody><a:tcPr/></a:tc></a:tr></a:tbl></a:graphicData></a:graphic></p:graphicFrame>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessPptx.class, Templates.zip(Templates.pptxWith(frame).toArray(new String[0])), out);
        return Templates.zipText(out.toByteArray());
    }

    /** A PPTX table's cell run in Arial (a:latin), no text read before it, to PPTX: the run stays Arial, not Times New Roman. */
    @Test
    public void pptxTableCellFontToPptx() throws Exception {
        String slide = pptxTableReport();
        assertTrue(slide, slide.contains("<a:latin typeface=\"Arial\"/><a:cs typeface=\"Arial\"/></a:rPr><a:t>Cell<"));
    }

    /** A PPTX table's row (a:tr h) higher than its text, to PPTX: the row keeps its height (739775 EMU, rounded through twips). */
    @Test
    public void pptxTableRowHeightToPptx() throws Exception {
        String slide = pptxTableReport();
        assertTrue(slide, slide.contains("<a:tr h=\"739775\">"));
    }

    /**
     * HTML text holding an escaped entity (&amp;gt; in the source) stays, and an if tag whose
     * select is written with it is evaluated.
     */
    @Test
    public void htmlEscapedEntityInTextAndTag() throws Exception {
        String html = "<html><body><p>one &amp;gt; two</p><p>&lt;wr:if select='count(/root/item) &amp;gt; 1'&gt;Many&lt;/wr:if&gt;</p>"
                + "<p>&lt;wr:if select='count(/root/item) &amp;gt; 5'&gt;Lots&lt;/wr:if&gt;</p><p>End</p></body></html>";
        String text = txt(html.getBytes(StandardCharsets.UTF_8));
        assertTrue(text, text.matches("(?s).*one &gt; two\\s+Many\\s+End.*") && !text.contains("Lots") && !text.contains("wr:"));
    }

    /**
     * A PPTX table whose forEach over its rows runs past the slide (30 rows), to PDF: the rows go on
     * to a second page, all in order, with the row after the forEach at the end.
     */
    @Test
    public void pptxTableRowsPastTheSlideToPdf() throws Exception {
        String cell = "<a:tc><a:txBody><a:bodyPr/><a:lstStyle/><a:p><a:r><a:rPr lang='en-US' sz='1800'><a:latin typeface='Arial'/></a:rPr>"
                + "<a:t>%s</a:t></a:r></a:p></a:txBody><a:tcPr/></a:tc>";
        String row = "<a:tr h='370840'>" + cell + cell + "</a:tr>";
        String frame = "<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id='3' name='Table 2'/><p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr>"
                + "<p:xfrm><a:off x='457200' y='457200'/><a:ext cx='6096000' cy='1854200'/></p:xfrm><a:graphic>"
                + "<a:graphicData uri='http://schemas.openxmlformats.org/drawingml/2006/table'><a:tbl><a:tblPr/><a:tblGrid><a:gridCol w='3048000'/>"
                + "<a:gridCol w='3048000'/></a:tblGrid>" + String.format(row, "Number", "Name")
                + String.format(row, Templates.esc("<wr:forEach select='/root/item' var='i'>"), "")
                + String.format(row, Templates.esc("<wr:out select='${i}/@n'/>"), Templates.esc("<wr:out select='${i}/@name'/>"))
                + String.format(row, Templates.esc("</wr:forEach>"), "") + String.format(row, "End", "Table")
                + "</a:tbl></a:graphicData></a:graphic></p:graphicFrame>";
        StringBuilder data = new StringBuilder("<root>");
        StringBuilder rows = new StringBuilder("(?s).*Number\\s+Name");
        for (int i = 1; i <= 30; i++) {
            data.append("<item n='").append(i).append("' name='row").append(i).append("'/>");
            rows.append("\\s+").append(i).append("\\s+row").append(i);
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        ProcessPdf proc = Templates.openPdf(ProcessPdf.class, Templates.zip(Templates.pptxWith(frame).toArray(new String[0])), pdf);
        proc.processSetup();
        proc.processData(new SaxonDataSource(Templates.in(data.append("</root>").toString())), "");
        BehindLicence.complete(proc);
        PdfReader reader = new PdfReader(pdf.toByteArray());
        String text = Templates.pdfText(reader);
        assertTrue(text, reader.getNumberOfPages() >= 2 && text.matches(rows + "\\s+End\\s+Table.*"));
    }

    /**
     * An XLSX template whose workbook marks its second of three sheets hidden (state='hidden'), to
     * PDF: the hidden sheet is not printed, the sheets around it are; to XLSX: the sheet stays, hidden.
     */
    @Test
    public void xlsxHiddenSheetToPdfAndXlsx() throws Exception {
        String type = "<Override PartName='/xl/worksheets/sheet%d.xml' ContentType='application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml'/>";
        String rel = "<Relationship Id='rId%d' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet' Target='worksheets/sheet%d.xml'/>";
        String sheet = "<worksheet xmlns='http://schemas.openxmlformats.org/spreadsheetml/2006/main'><sheetData><row r='1'><c r='A1' t='inlineStr'>"
                + "<is><t>%s</t></is></c></row></sheetData></worksheet>";
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES),
                "</sheets>", "<sheet name='Secret' sheetId='2' state='hidden' r:id='rId4'/><sheet name='Open' sheetId='3' r:id='rId5'/></sheets>",
                "</Relationships>", String.format(rel, 4, 2) + String.format(rel, 5, 3) + "</Relationships>",
                "</Types>", String.format(type, 2) + String.format(type, 3) + "</Types>");
        parts.addAll(Arrays.asList("xl/worksheets/sheet2.xml", String.format(sheet, "Hidden text"), "xl/worksheets/sheet3.xml", String.format(sheet, "Shown text")));
        byte[] template = Templates.zip(parts.toArray(new String[0]));
        String text = pdf(template);
        Templates.assertFilled(text);
        assertTrue(text, text.contains("Shown text") && !text.contains("Hidden text"));
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, template, xlsx);
        String xml = Templates.zipText(xlsx.toByteArray());
        assertTrue(xml, xml.contains("Hidden text") && xml.matches("(?s).*<sheet name=\"Secret\"[^>]* state=\"hidden\"/>.*")
                && !xml.matches("(?s).*<sheet name=\"Open\"[^>]* state=.*"));
    }

    /**
     * An XLSX template of three sheets, the second empty as spreadsheet programs save an unused
     * sheet (sheetData with no rows), to PDF and to XLSX: the sheets around it are filled and
     * written, the empty sheet stays in the workbook.
     */
    @Test
    public void xlsxEmptySheetToPdfAndXlsx() throws Exception {
        String type = "<Override PartName='/xl/worksheets/sheet%d.xml' ContentType='application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml'/>";
        String rel = "<Relationship Id='rId%d' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet' Target='worksheets/sheet%d.xml'/>";
        String main = "<worksheet xmlns='http://schemas.openxmlformats.org/spreadsheetml/2006/main'>";
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES),
                "</sheets>", "<sheet name='Unused' sheetId='2' r:id='rId4'/><sheet name='Last' sheetId='3' r:id='rId5'/></sheets>",
                "</Relationships>", String.format(rel, 4, 2) + String.format(rel, 5, 3) + "</Relationships>",
                "</Types>", String.format(type, 2) + String.format(type, 3) + "</Types>");
        parts.addAll(Arrays.asList("xl/worksheets/sheet2.xml", main + "<dimension ref='A1'/><sheetData/>"
                        + "<pageMargins left='0.7' right='0.7' top='0.75' bottom='0.75' header='0.3' footer='0.3'/></worksheet>",
                "xl/worksheets/sheet3.xml", main + "<sheetData><row r='1'><c r='A1' t='inlineStr'><is><t>Last text</t></is></c></row></sheetData></worksheet>"));
        byte[] template = Templates.zip(parts.toArray(new String[0]));
        String text = pdf(template);
        Templates.assertFilled(text);
        assertTrue(text, text.contains("Last text"));
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, template, xlsx);
        String xml = Templates.zipText(xlsx.toByteArray());
        Templates.assertFilled(xml.replaceAll("</(si|c)>", "\n").replaceAll("<[^>]*>", ""));
        assertTrue(xml, xml.contains("Last text") && xml.contains("<sheet name=\"Unused\""));
    }

    /** Jobs 2 and 13: an XLSX template of two sheets to TXT, each sheet on its own page (not written over the first). */
    @Test
    public void xlsxSheetsToTxt() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES),
                "</sheets>", "<sheet name='Last' sheetId='2' r:id='rId4'/></sheets>",
                "</Relationships>", "<Relationship Id='rId4' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet'"
                        + " Target='worksheets/sheet2.xml'/></Relationships>",
                "</Types>", "<Override PartName='/xl/worksheets/sheet2.xml'"
                        + " ContentType='application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml'/></Types>");
        parts.addAll(Arrays.asList("xl/worksheets/sheet2.xml", "<worksheet xmlns='http://schemas.openxmlformats.org/spreadsheetml/2006/main'>"
                + "<sheetData><row r='1'><c r='A1' t='inlineStr'><is><t>Last text</t></is></c></row></sheetData></worksheet>"));
        String text = txt(Templates.zip(parts.toArray(new String[0])));
        Templates.assertFilled(text);
        assertTrue(text, text.matches("(?s).*Item: two\\s+Last text\\s*"));
    }

    /** Jobs 2 and 13: an XLSX sheet's header and page footer (headerFooter) are written on the TXT report's first page. */
    @Test
    public void xlsxSheetHeaderFooterToTxt() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES), "</sheetData>",
                "</sheetData><headerFooter><oddHeader>&amp;CSheet head</oddHeader><oddFooter>&amp;CPage &amp;P</oddFooter></headerFooter>");
        String text = txt(Templates.zip(parts.toArray(new String[0])));
        assertTrue(text, text.matches("(?s)\\s*Sheet head\\s+Name: Alice.*Item: two\\s+Page 1\\s*"));
    }

    /**
     * Jobs 2 and 9: an XLSX sheet's header and footer (headerFooter) are written to the XLSX report's
     * sheet, the header's tag filled in its left section, the footer's page fields kept; a sheet without them gets none.
     */
    @Test
    public void xlsxSheetHeaderFooterToXlsx() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES), "</sheetData>", "</sheetData><headerFooter><oddHeader>&amp;L"
                + Templates.esc("Name <wr:out select='/root/name'/>") + "&amp;RPrinted</oddHeader><oddFooter>&amp;CPage &amp;P of &amp;N</oddFooter></headerFooter>");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream(), plain = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, Templates.zip(parts.toArray(new String[0])), xlsx);
        Templates.run(ProcessXlsx.class, Templates.xlsx(Templates.LINES), plain);
        String sheet = Templates.zipText(xlsx.toByteArray());
        assertTrue(sheet, sheet.contains("<headerFooter><oddHeader>&amp;LName Alice&amp;RPrinted</oddHeader>"
                + "<oddFooter>&amp;L&amp;CPage &amp;P of &amp;N</oddFooter></headerFooter>"));
        assertFalse(Templates.zipText(plain.toByteArray()).contains("headerFooter"));
    }

    /** An XLSX or PPTX template's keywords (cp:keywords in docProps/core.xml) reach the RTF report's info. */
    @Test
    public void xlsxKeywordsToRtf() throws Exception {
        for (byte[] template : new byte[][] {Templates.xlsx(Templates.LINES), Templates.pptx(Templates.LINES)}) {
            List<String> parts = Templates.edited(template, "</Types>", "<Override PartName='/docProps/core.xml'"
                    + " ContentType='application/vnd.openxmlformats-package.core-properties+xml'/></Types>");
            parts.addAll(Arrays.asList("docProps/core.xml", "<cp:coreProperties xmlns:cp='http://schemas.openxmlformats.org/package/2006/metadata/core-properties'"
                    + " xmlns:dc='http://purl.org/dc/elements/1.1/'><dc:title>Orders</dc:title><cp:keywords>sales, 2026</cp:keywords></cp:coreProperties>"));
            ByteArrayOutputStream rtf = new ByteArrayOutputStream();
            Templates.run(ProcessRtf.class, Templates.zip(parts.toArray(new String[0])), rtf);
            String text = rtf.toString("ISO-8859-1");
            assertTrue(text, text.contains("{\\info{\\title Orders}{\\keywords sales, 2026}}"));
        }
    }

    /**
     * Job 3: a PPTX run naming no font (no a:latin in its a:rPr) in a deck with no default text
     * style is read, keeping the font it has, and filled.
     */
    @Test
    public void pptxRunWithoutFontToTxt() throws Exception {
        List<String> parts = Templates.edited(Templates.pptx(Templates.LINES), "<a:latin typeface='Arial'/>", "");
        Templates.assertFilled(txt(Templates.zip(parts.toArray(new String[0]))));
    }

    /**
     * Job 4 to DOCX: a heading given a colour in a style element keeps its heading style (18 pt,
     * blue), and the table cell after it is set in the body text's style, not in the heading's.
     */
    @Test
    public void htmlStyledHeadingThenTableToDocx() throws Exception {
        String html = "<html><head><style>h2 { color: #0000ff; }</style></head><body><h2>Items</h2>"
                + "<table border='1'><tr><td>cell</td></tr></table></body></html>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, html.getBytes(StandardCharsets.UTF_8), out);
        String doc = Templates.zipText(out.toByteArray());
        List<String> runs = Arrays.asList(doc.split("</w:r>"));
        assertTrue(doc, runs.stream().anyMatch(r -> r.endsWith(">Items</w:t>") && r.contains("w:val=\"0000FF\"") && r.contains("<w:sz w:val=\"36\"/>")));
        assertTrue(doc, runs.stream().anyMatch(r -> r.endsWith(">cell</w:t>") && !r.contains("<w:sz w:val=\"36\"/>")));
    }

    /** Job 4: a paragraph holding &amp;apos; (XML's and HTML5's apostrophe) is read with its apostrophe, not dropped. */
    @Test
    public void htmlAposEntityInText() throws Exception {
        String html = "<html><body><p>Owner&apos;s name: &lt;wr:out select='/root/name'/&gt;</p><p>End</p></body></html>";
        String text = txt(html.getBytes(StandardCharsets.UTF_8));
        assertTrue(text, text.matches("(?s).*Owner's name: Alice\\s+End.*"));
    }

    /**
     * Job 3 to PDF: a text box paragraph's own bullet character and bullet font (a:buChar and
     * a:buFont in its a:pPr) are the bullet drawn, not the default bullet in the default font, in
     * the size of the paragraphs' runs (18 pt).
     */
    @Test
    public void pptxParagraphBulletToPdf() throws Exception {
        String bullet = "<a:p><a:pPr marL='342900' indent='-342900'><a:buFont typeface='Arial'/><a:buChar char='-'/></a:pPr><a:r>";
        List<String> parts = Templates.edited(Templates.pptx("Name: <wr:out select='/root/name'/>", "Second"), "<a:p><a:r>", bullet, "<a:p><a:r>", bullet);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        PdfReader reader = new PdfReader(pdf.toByteArray());
        String text = Templates.pdfText(reader);
        String page = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("- Name: Alice\n- Second"));
        assertTrue(page, Pattern.compile("/F\\d+ 18 Tf\\s+[\\d. ]+rg\\s+\\(-\\)Tj").matcher(page).find());
    }

    /**
     * Job 3 to PDF: text box paragraphs numbered by a:buAutoNum count from 1, or from its startAt.
     */
    @Test
    public void pptxAutoNumberedParagraphsToPdf() throws Exception {
        for (String startAt : new String[]{"", " startAt='3'"}) {
            String number = "<a:p><a:pPr marL='342900' indent='-342900'><a:buAutoNum type='arabicPeriod'" + startAt + "/></a:pPr><a:r>";
            List<String> parts = Templates.edited(Templates.pptx("Name: <wr:out select='/root/name'/>", "Second"), "<a:p><a:r>", number, "<a:p><a:r>", number);
            String text = pdf(Templates.zip(parts.toArray(new String[0])));
            assertTrue(text, text.contains(startAt.isEmpty() ? "1. Name: Alice\n2. Second" : "3. Name: Alice\n4. Second"));
        }
    }

    /**
     * Job 3 to PDF: a paragraph of a body placeholder (p:ph) bulleted by the master's body style,
     * which gives no alignment and no size for its level, is read, with that bullet.
     */
    @Test
    public void pptxPlaceholderBulletWithoutInheritedAlignToPdf() throws Exception {
        List<String> parts = Templates.edited(Templates.pptx("Name: <wr:out select='/root/name'/>"), "<p:nvPr/></p:nvSpPr>", "<p:nvPr><p:ph idx='1'/></p:nvPr></p:nvSpPr>",
                "</p:sldLayoutIdLst>", "</p:sldLayoutIdLst><p:txStyles><p:bodyStyle><a:lvl1pPr marL='342900' indent='-342900'><a:buFont typeface='Arial'/>"
                        + "<a:buChar char='-'/></a:lvl1pPr></p:bodyStyle></p:txStyles>");
        String text = pdf(Templates.zip(parts.toArray(new String[0])));
        assertTrue(text, text.contains("- Name: Alice"));
    }

    /**
     * PPTX placeholder text with no sz of its own takes its level's size from the master's
     * txStyles: a title from titleStyle (44 pt), a body's levels 1 and 2 from bodyStyle (32, 28 pt).
     */
    @Test
    public void pptxPlaceholderLevelSizesFromMasterToPdf() throws Exception {
        String sp = "<p:sp><p:nvSpPr><p:cNvPr id='%s' name='P%1$s'/><p:cNvSpPr/><p:nvPr><p:ph %s/></p:nvPr></p:nvSpPr><p:spPr><a:xfrm>"
                + "<a:off x='457200' y='%s'/><a:ext cx='8000000' cy='2000000'/></a:xfrm></p:spPr><p:txBody><a:bodyPr/><a:lstStyle/>%s</p:txBody></p:sp>";
        String run = "<a:r><a:rPr lang='en-US'/><a:t>%s</a:t></a:r></a:p>";
        List<String> parts = Templates.edited(Templates.pptx(), "<p:sp>.*</p:sp>", String.format(sp, 2, "type='title'", 457200,
                        "<a:p>" + String.format(run, Templates.esc("<wr:out select='/root/name'/>")))
                        + String.format(sp, 3, "idx='1'", 2743200, "<a:p>" + String.format(run, "Level1") + "<a:p><a:pPr lvl='1'/>" + String.format(run, "Level2")),
                "</p:sldLayoutIdLst>", "</p:sldLayoutIdLst><p:txStyles><p:titleStyle><a:lvl1pPr><a:defRPr sz='4400'/></a:lvl1pPr></p:titleStyle>"
                        + "<p:bodyStyle><a:lvl1pPr><a:defRPr sz='3200'/></a:lvl1pPr><a:lvl2pPr><a:defRPr sz='2800'/></a:lvl2pPr></p:bodyStyle></p:txStyles>");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        String content = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(content, content.matches("(?s).* 44 Tf[^T]*\\(Alice\\).* 32 Tf[^T]*\\(Level1\\).* 28 Tf[^T]*\\(Level2\\).*"));
    }

    /**
     * A DOCX template's tab stops (w:tabs) to PDF: the text after a tab stands at its paragraph's left,
     * center, right (with a dot leader) or decimal stop, and with no stop at the half-inch default.
     */
    @Test
    public void docxTabStopsToPdf() throws Exception {
        String[][] paras = {{"left", "3000", "none", "AtLeft"}, {"center", "4680", "none", "AtCenter"},
                {"right", "9350", "dot", "12"}, {"decimal", "6000", "none", "123.45"}, {null, null, null, "AtDefault"}};
        StringBuilder body = new StringBuilder();
        for (String[] p : paras)
            body.append("<w:p><w:pPr>").append(p[0] == null ? "" : "<w:tabs><w:tab w:val='" + p[0] + "' w:leader='" + p[2] + "' w:pos='" + p[1] + "'/></w:tabs>")
                    .append("</w:pPr><w:r><w:t>Before</w:t></w:r><w:r><w:tab/><w:t>").append(p[3]).append("</w:t></w:r></w:p>");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.docxBody(body.append(Templates.para("")).toString()), pdf));
        // each text's start and end x in points; the left margin is at 72
        Map<String, float[]> x = new HashMap<String, float[]>();
        new PdfReaderContentParser(new PdfReader(pdf.toByteArray())).processContent(1, new RenderListener() {
            public void beginTextBlock() {}
            public void endTextBlock() {}
            public void renderImage(ImageRenderInfo info) {}
            public void renderText(TextRenderInfo info) {
                x.put(info.getText(), new float[]{info.getBaseline().getStartPoint().get(0), info.getBaseline().getEndPoint().get(0)});
            }
        });
        String found = x.keySet().toString();
        assertTrue(found, Math.abs(x.get("AtLeft")[0] - 222) < 1 && Math.abs(x.get("AtCenter")[0] + x.get("AtCenter")[1] - 2 * 306) < 2
                && Math.abs(x.get("12")[1] - 539.5) < 1.5 && x.get("123.45")[0] < 372 && x.get("123.45")[1] > 372
                && Math.abs(x.get("AtDefault")[0] - 108) < 1 && found.contains("....."));
    }

    /**
     * Jobs 1, 5, 13 and 30: a 2x2 table nested in a cell of an outer table whose row a forEach
     * repeats is laid out in that cell (its parent's row and cell, not its own, which has none
     * yet), to PDF and TXT.
     */
    @Test
    public void docxNestedTableInForEachRowsToPdfAndTxt() throws Exception {
        String row = "<w:tr><w:tc><w:tcPr><w:tcW w:w='3000' w:type='dxa'/></w:tcPr>%s</w:tc><w:tc><w:tcPr><w:tcW w:w='3000' w:type='dxa'/>"
                + "</w:tcPr>%s</w:tc></w:tr>";
        String inner = "<w:tbl><w:tblPr/><w:tblGrid><w:gridCol w:w='1400'/><w:gridCol w:w='1400'/></w:tblGrid><w:tr><w:tc>" + Templates.para("i11")
                + "</w:tc><w:tc>" + Templates.para("i12") + "</w:tc></w:tr><w:tr><w:tc>" + Templates.para("i21") + "</w:tc><w:tc>"
                + Templates.para("<wr:out select='/root/name'/>") + "</w:tc></w:tr></w:tbl>";
        String outer = "<w:tbl><w:tblPr/><w:tblGrid><w:gridCol w:w='3000'/><w:gridCol w:w='3000'/></w:tblGrid>"
                + String.format(row, Templates.para("<wr:forEach select='/root/item' var='item'>"), Templates.para(""))
                + String.format(row, Templates.para("<wr:out select='${item}/@name'/>"), inner + Templates.para(""))
                + String.format(row, Templates.para("</wr:forEach>"), Templates.para(""))
                + String.format(row, Templates.para("End"), Templates.para("B3")) + "</w:tbl>";
        byte[] template = Templates.docxBody(Templates.para("Before") + outer + Templates.para("After"));
        String filled = "(?s).*Before\\s+one\\s+i11\\s+i12\\s+i21\\s+Alice\\s+two\\s+i11\\s+i12\\s+i21\\s+Alice\\s+End\\s+B3\\s+After\\s*";
        String pdf = pdf(template);
        assertTrue(pdf, pdf.matches(filled));
        String text = txt(template);
        assertTrue(text, text.matches(filled));
    }

    /**
     * Jobs 4 and 13: a table nested in a cell of an HTML table is sized to that cell's text width
     * (the cell's padding taken off once, not twice), so the words in its cells are not broken.
     */
    @Test
    public void htmlNestedTableToTxt() throws Exception {
        String html = "<html><body><table border='1'><tr><td>A2</td><td><table border='1'><tr><td>i11</td><td>i12</td></tr><tr><td>i21</td><td>"
                + Templates.esc("<wr:out select='/root/name'/>") + "</td></tr></table></td></tr><tr><td>A3</td><td>B3</td></tr></table></body></html>";
        String text = txt(html.getBytes(StandardCharsets.UTF_8));
        assertTrue(text, text.matches("(?s).*A2\\s+i11\\s+i12\\s+i21\\s+Alice\\s+A3\\s+B3.*"));
    }

    /** The XLSX template of Templates.xlsx with B2 = 7, B3 = 5 and C3 = SUM(B2:B3), its cached result 12. */
    private static byte[] xlsxWithFormula() throws Exception {
        return Templates.zip(Templates.edited(Templates.xlsx("Name: <wr:out select='/root/name'/>", "x", "y"),
                "<c r='A2' t='s'><v>1</v></c>", "<c r='A2' t='s'><v>1</v></c><c r='B2'><v>7</v></c>",
                "<c r='A3' t='s'><v>2</v></c>", "<c r='A3' t='s'><v>2</v></c><c r='B3'><v>5</v></c><c r='C3'><f>SUM(B2:B3)</f><v>12</v></c>")
                .toArray(new String[0]));
    }

    /** Job 2 to PDF: a formula cell shows its cached result. */
    @Test
    public void xlsxFormulaCachedValueToPdf() throws Exception {
        String text = pdf(xlsxWithFormula());
        assertTrue(text, text.contains("y 5 12"));
    }

    /** Job 2 to XLSX: a formula cell is written as a formula, not as its text. */
    @Test
    public void xlsxFormulaToXlsx() throws Exception {
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, xlsxWithFormula(), xlsx);
        String sheet = Templates.zipText(xlsx.toByteArray());
        assertTrue(sheet, sheet.contains("<c r=\"C3\"><f>SUM(B2:B3)</f></c>"));
    }

    /** Job 2 to XLSX: the formulas of a row a forEach repeats, and of a total under it, follow the rows; another sheet's range stays. */
    @Test
    public void xlsxForEachMovesFormulaRows() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx("<wr:forEach select='/root/item' var='item' order='row'><wr:out select='${item}/@name'/>", "x"),
                "</c></row>", "</c><c r='B1'><f>LEN(A1)</f></c><c r='C1' t='inlineStr'><is><t>&lt;/wr:forEach&gt;</t></is></c></row>",
                "<c r='A2' t='s'><v>1</v></c>", "<c r='A2'><f>COUNTA(A1:A1,Data!A1:A1)</f></c>");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, Templates.zip(parts.toArray(new String[0])), xlsx);
        String sheet = Templates.zipText(xlsx.toByteArray());
        assertTrue(sheet, sheet.contains("<c r=\"B2\"><f>LEN(A2)</f>") && sheet.contains("<c r=\"A3\"><f>COUNTA(A1:A2,Data!A1:A1)</f>"));
    }

    /** Job 2 to XLSX: the formulas of a column a forEach repeats (order='column'), and of a total right of it, follow the columns. */
    @Test
    public void xlsxColumnForEachMovesFormulaColumns() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx("<wr:forEach select='/root/item' var='item' order='column'><wr:out select='${item}/@name'/>",
                "x", "</wr:forEach>"), "</c></row><row r='2'>", "</c><c r='B1'><f>COUNTA(A1:A1)</f></c></row><row r='2'>",
                "<c r='A2' t='s'><v>1</v></c>", "<c r='A2'><f>LEN(A1)</f></c>");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, Templates.zip(parts.toArray(new String[0])), xlsx);
        String sheet = Templates.zipText(xlsx.toByteArray());
        assertTrue(sheet, sheet.contains("<c r=\"B2\"><f>LEN(B1)</f>") && sheet.contains("<c r=\"C1\"><f>COUNTA(A1:B1)</f>"));
    }

    /** Job 2 to XLSX: the cells after a forEach's end tag in the row it repeats are made from that row, not from the sheet's last row. */
    @Test
    public void xlsxForEachRowCellsAfterEndTag() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx("<wr:forEach select='/root/item' var='item' order='row'>", "x"),
                "</c></row>", "</c><c r='B1' t='inlineStr'><is><t>&lt;/wr:forEach&gt;</t></is></c><c r='C1'><f>ROW()</f></c></row>",
                "<c r='A2' t='s'><v>1</v></c>", "<c r='A2' t='s'><v>1</v></c><c r='B2'/><c r='C2'><f>PI()</f></c>");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, Templates.zip(parts.toArray(new String[0])), xlsx);
        String sheet = Templates.zipText(xlsx.toByteArray());
        assertTrue(sheet, sheet.contains("<c r=\"C1\"><f>ROW()</f>") && sheet.contains("<c r=\"C2\"><f>ROW()</f>") && sheet.contains("<c r=\"C3\"><f>PI()</f>"));
    }

    /** Job 2 to PDF: a number cell (B2 = 42.5) of a bold 16 pt cell style is drawn in that font, not the default 11 pt. */
    @Test
    public void xlsxNumberCellFontToPdf() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES),
                "<fonts count='1'>", "<fonts count='2'>", "</fonts>", "<font><b/><sz val='16'/><name val='Arial'/></font></fonts>",
                "<cellXfs count='1'>", "<cellXfs count='2'>", "</cellXfs>", "<xf numFmtId='0' fontId='1' fillId='0' borderId='0' xfId='0' applyFont='1'/></cellXfs>",
                "<c r='A2' t='s'><v>1</v></c>", "<c r='A2' t='s'><v>1</v></c><c r='B2' s='1'><v>42.5</v></c>");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page, page.matches("(?s).*/F\\d+ 16 Tf[^()]*\\(42\\.5\\)Tj.*"));
    }

    /** Job 2 to XLSX: a number cell (B2) and a formula cell (C3) of a bold 16 pt cell style keep that font, not Calibri 11. */
    @Test
    public void xlsxNumberAndFormulaCellFontToXlsx() throws Exception {
        List<String> parts = Templates.edited(xlsxWithFormula(),
                "<fonts count='1'>", "<fonts count='2'>", "</fonts>", "<font><b/><sz val='16'/><name val='Arial'/></font></fonts>",
                "<cellXfs count='1'>", "<cellXfs count='2'>", "</cellXfs>", "<xf numFmtId='0' fontId='1' fillId='0' borderId='0' xfId='0' applyFont='1'/></cellXfs>",
                "<c r='B2'>", "<c r='B2' s='1'>", "<c r='C3'>", "<c r='C3' s='1'>");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, Templates.zip(parts.toArray(new String[0])), xlsx);
        String xml = Templates.zipText(xlsx.toByteArray());
        Matcher cells = Pattern.compile("<c r=\"B2\" s=\"(\\d+)\"><v>7</v>.*<c r=\"C3\" s=\"(\\d+)\"><f>").matcher(xml);
        Matcher xfs = Pattern.compile("<cellXfs[^>]*>(.*)</cellXfs>").matcher(xml);
        assertTrue(xml, cells.find() && xfs.find());
        for (int group = 1; group <= 2; group++) {
            Matcher font = Pattern.compile("fontId=\"(\\d+)\"").matcher(xfs.group(1).split("<xf ")[Integer.parseInt(cells.group(group)) + 1]);
            assertTrue(xml, font.find() && xml.split("<font>")[Integer.parseInt(font.group(1)) + 1].startsWith("<b/><sz val=\"16\"/><name val=\"Arial\"/></font>"));
        }
    }

    /**
     * A DOCX numbering level naming a font the template's font table does not list: the PDF report
     * still numbers its items, with the labels left-aligned and right-aligned (w:lvlJc, which the
     * layout measures to place them).
     */
    @Test
    public void docxNumberingFontNotInFontTableToPdf() throws Exception {
        String item = "<w:p><w:pPr><w:numPr><w:ilvl w:val='0'/><w:numId w:val='1'/></w:numPr></w:pPr><w:r><w:t>%s</w:t></w:r></w:p>";
        for (String align : new String[] {"", "<w:lvlJc w:val='right'/>"}) {
            List<String> parts = Templates.edited(Templates.docxBody(String.format(item, "First") + String.format(item, "Second")), "</Types>",
                    "<Override PartName='/word/numbering.xml' ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml'/></Types>");
            parts.addAll(Arrays.asList("word/_rels/document.xml.rels", Templates.rels("rId2", "numbering", "numbering.xml"), "word/numbering.xml",
                    "<w:numbering xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'><w:abstractNum w:abstractNumId='0'>"
                            + "<w:lvl w:ilvl='0'><w:start w:val='1'/><w:numFmt w:val='decimal'/><w:lvlText w:val='%1.'/>" + align
                            + "<w:rPr><w:rFonts w:ascii='No Such Font' w:hAnsi='No Such Font'/></w:rPr></w:lvl></w:abstractNum>"
                            + "<w:num w:numId='1'><w:abstractNumId w:val='0'/></w:num></w:numbering>"));
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
            String text = Templates.pdfText(new PdfReader(pdf.toByteArray()));
            assertTrue(align + text, text.matches("(?s).*1\\.\\s*First.*2\\.\\s*Second.*"));
        }
    }

    /**
     * An XLSX template with a date cell (numFmtId 14, serial 45414), an out tag of a date (type='DATE')
     * in a date-formatted cell and an out tag of a number in a #,##0.00 cell, to XLSX: each is a
     * number cell (the date as its serial 45414, 2024-05-02) with its format, not text.
     */
    @Test
    public void xlsxDateAndNumberValuesToXlsx() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx("<wr:out select='/root/d' type='DATE'/>", "<wr:out select='/root/n'/>"),
                "<fonts count='1'>", "<numFmts count='1'><numFmt numFmtId='164' formatCode='#,##0.00'/></numFmts><fonts count='1'>",
                "<cellXfs count='1'>", "<cellXfs count='3'>", "xfId='0'/></cellXfs>", "xfId='0'/><xf numFmtId='14' fontId='0' fillId='0' borderId='0'"
                        + " xfId='0' applyNumberFormat='1'/><xf numFmtId='164' fontId='0' fillId='0' borderId='0' xfId='0' applyNumberFormat='1'/></cellXfs>",
                "<c r='A1' t='s'>", "<c r='A1' s='1' t='s'>", "<c r='A2' t='s'><v>1</v></c>", "<c r='A2' s='2' t='s'><v>1</v></c><c r='B2' s='1'><v>45414</v></c>");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        ProcessXlsx proc = Templates.open(ProcessXlsx.class, Templates.zip(parts.toArray(new String[0])), xlsx);
        proc.processSetup();
        proc.processData(new SaxonDataSource(Templates.in("<root><d>2024-05-02</d><n>1234.5</n></root>")), "");
        BehindLicence.complete(proc);
        String xml = Templates.zipText(xlsx.toByteArray());
        Matcher cells = Pattern.compile("<c r=\"A1\" s=\"(\\d+)\"><v>45414(\\.0)?</v></c>.*<c r=\"A2\" s=\"(\\d+)\"><v>1234\\.5</v></c>").matcher(xml);
        Matcher xfs = Pattern.compile("<cellXfs[^>]*>(.*)</cellXfs>").matcher(xml);
        assertTrue(xml, cells.find() && xfs.find() && xml.contains("<c r=\"B2\" s=\"" + cells.group(1) + "\"><v>45414</v></c>")
                && xfs.group(1).split("<xf ")[Integer.parseInt(cells.group(1)) + 1].startsWith("numFmtId=\"14\"")
                && xfs.group(1).split("<xf ")[Integer.parseInt(cells.group(3)) + 1].startsWith("numFmtId=\"164\""));
    }

    /** A DOCX paragraph whose w:spacing gives only w:after, to PDF: laid out, the others taken from the default. */
    @Test
    public void docxSpacingAfterOnlyToPdf() throws Exception {
        String text = pdf(Templates.docxBody("<w:p><w:pPr><w:spacing w:after='240'/></w:pPr><w:r><w:t>Spaced</w:t></w:r></w:p>" + Templates.para("Plain")));
        assertTrue(text, text.matches("(?s)\\s*Spaced\\s+Plain\\s*"));
    }

    /**
     * A DOCX template whose styles.xml gives in w:docDefaults its default run font and size (DejaVu Sans,
     * 11 pt) and paragraph spacing (an inch after), its paragraphs naming none, to PDF: the text is set
     * in that font and size, the second paragraph an inch and a line below the first.
     */
    @Test
    public void docxDefaultFontToPdf() throws Exception {
        List<String> parts = Templates.edited(Templates.docx("Plain", "Next"), "wordprocessingml.document.main\\+xml'/>",
                "wordprocessingml.document.main+xml'/><Override PartName='/word/styles.xml' ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml'/>");
        parts.addAll(Arrays.asList("word/styles.xml", "<w:styles xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'><w:docDefaults>"
                + "<w:rPrDefault><w:rPr><w:rFonts w:ascii='DejaVu Sans' w:hAnsi='DejaVu Sans' w:cs='DejaVu Sans'/><w:sz w:val='22'/></w:rPr></w:rPrDefault>"
                + "<w:pPrDefault><w:pPr><w:spacing w:after='1440'/></w:pPr></w:pPrDefault></w:docDefaults><w:style w:type='paragraph' w:default='1' w:styleId='Normal'><w:name w:val='Normal'/></w:style></w:styles>"));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        PdfReader reader = new PdfReader(pdf.toByteArray());
        PdfDictionary fontDict = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
        String fonts = "";
        for (PdfName key : fontDict.getKeys())
            fonts += fontDict.getAsDict(key).getAsName(PdfName.BASEFONT);
        String page = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        // the two paragraphs' lines, each in the 11 pt font (the text is written as glyph ids)
        Matcher text = Pattern.compile("(?s)1 0 0 1 72 ([\\d.]+) Tm\\s+0 Tc\\s+/F\\d+ 11 Tf.*1 0 0 1 72 ([\\d.]+) Tm\\s+0 Tc\\s+/F\\d+ 11 Tf").matcher(page);
        assertTrue(fonts + page, fonts.contains("DejaVuSans") && Templates.pdfText(reader).matches("(?s)\\s*Plain\\s+Next\\s*") && text.find()
                && Double.parseDouble(text.group(1)) - Double.parseDouble(text.group(2)) > 72);
    }

    /**
     * A DOCX template whose styles.xml gives in w:docDefaults its default run size (11 pt) and paragraph
     * spacing (after 200, line 276), to DOCX: the report's styles.xml gives the same defaults.
     */
    @Test
    public void docxDefaultsToDocx() throws Exception {
        List<String> parts = Templates.edited(Templates.docx("Plain", "Next"), "wordprocessingml.document.main\\+xml'/>",
                "wordprocessingml.document.main+xml'/><Override PartName='/word/styles.xml' ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml'/>");
        parts.addAll(Arrays.asList("word/styles.xml", "<w:styles xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'><w:docDefaults>"
                + "<w:rPrDefault><w:rPr><w:sz w:val='22'/></w:rPr></w:rPrDefault><w:pPrDefault><w:pPr><w:spacing w:after='200' w:line='276' w:lineRule='auto'/></w:pPr></w:pPrDefault>"
                + "</w:docDefaults><w:style w:type='paragraph' w:default='1' w:styleId='Normal'><w:name w:val='Normal'/></w:style></w:styles>"));
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, Templates.zip(parts.toArray(new String[0])), docx);
        String xml = Templates.zipText(docx.toByteArray());
        assertTrue(xml, xml.matches("(?s).*<w:docDefaults><w:rPrDefault><w:rPr>.*<w:sz w:val=\"22\"/>.*</w:rPrDefault><w:pPrDefault><w:pPr>"
                + "<w:spacing w:before=\"0\" w:after=\"200\" w:line=\"276\" w:lineRule=\"auto\"/></w:pPr></w:pPrDefault></w:docDefaults>.*"));
    }

    /**
     * A DOCX template whose default paragraph style (w:default='1', Normal) gives DejaVu Serif 20 pt and whose
     * style Small, based on it, 8 pt, to PDF: a paragraph naming no style is set in DejaVu Serif 20 pt, one
     * styled Small in DejaVu Serif 8 pt.
     */
    @Test
    public void docxDefaultParagraphStyleToPdf() throws Exception {
        List<String> parts = Templates.edited(Templates.docxBody(Templates.para("Plain") + "<w:p><w:pPr><w:pStyle w:val='Small'/></w:pPr><w:r><w:t>Tiny</w:t></w:r></w:p>"),
                "wordprocessingml.document.main\\+xml'/>", "wordprocessingml.document.main+xml'/><Override PartName='/word/styles.xml'"
                        + " ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml'/>");
        parts.addAll(Arrays.asList("word/styles.xml", "<w:styles xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'>"
                + "<w:style w:type='paragraph' w:default='1' w:styleId='Normal'><w:name w:val='Normal'/><w:rPr><w:rFonts w:ascii='DejaVu Serif'"
                + " w:hAnsi='DejaVu Serif'/><w:sz w:val='40'/></w:rPr></w:style><w:style w:type='paragraph' w:styleId='Small'><w:name w:val='Small'/>"
                + "<w:basedOn w:val='Normal'/><w:rPr><w:sz w:val='16'/></w:rPr></w:style></w:styles>"));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        // each text's font and its height from descent to ascent line, in points
        Map<String, String> fonts = new HashMap<String, String>();
        Map<String, Float> heights = new HashMap<String, Float>();
        new PdfReaderContentParser(new PdfReader(pdf.toByteArray())).processContent(1, new RenderListener() {
            public void beginTextBlock() {}
            public void endTextBlock() {}
            public void renderImage(ImageRenderInfo info) {}
            public void renderText(TextRenderInfo info) {
                fonts.put(info.getText(), info.getFont().getPostscriptFontName());
                heights.put(info.getText(), info.getAscentLine().getStartPoint().get(1) - info.getDescentLine().getStartPoint().get(1));
            }
        });
        assertTrue(fonts + " " + heights, fonts.get("Plain").contains("DejaVuSerif") && fonts.get("Tiny").contains("DejaVuSerif")
                && Math.abs(heights.get("Plain") / heights.get("Tiny") - 2.5) < 0.05);
    }

    /**
     * Job 3 to PDF: a text box's single outline (a:ln cmpd='sng', or no cmpd, DrawingML's default
     * single line) is stroked in its a:solidFill colour (red), not in black; a line of a:noFill is not.
     */
    @Test
    public void pptxTextBoxOutlineColourToPdf() throws Exception {
        for (String ln : Arrays.asList("<a:ln w='25400' cmpd='sng'>", "<a:ln w='25400'>", "<a:ln w='25400'><a:noFill/>")) {
            List<String> parts = Templates.edited(Templates.pptx("Name: <wr:out select='/root/name'/>"), "</a:prstGeom></p:spPr>",
                    "</a:prstGeom>" + ln + (ln.contains("noFill") ? "" : "<a:solidFill><a:srgbClr val='FF0000'/></a:solidFill>") + "</a:ln></p:spPr>");
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
            String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
            assertTrue(ln + page, Pattern.compile("\\n2 w\\s+(1 0 0 RG\\s+)?36 504 m\\s+([\\d.]+ [\\d.]+ l\\s+){3}h\\s+S\\n").matcher(page).find()
                    != ln.contains("noFill"));
        }
    }

    /**
     * Job 3: a PPTX shape with no text body (a red ellipse with a blue line, as PowerPoint and LibreOffice write a shape
     * left empty) is drawn in the PDF report and kept in the PPTX report, as a shape holding text is.
     */
    @Test
    public void pptxShapeWithoutTextToPdfAndPptx() throws Exception {
        byte[] template = Templates.zip(Templates.edited(Templates.pptx(Templates.LINES), "</p:sp>", "</p:sp><p:sp><p:nvSpPr><p:cNvPr id='3' name='Oval 2'/>"
                + "<p:cNvSpPr/><p:nvPr/></p:nvSpPr><p:spPr><a:xfrm><a:off x='6000000' y='5000000'/><a:ext cx='2000000' cy='1000000'/></a:xfrm><a:prstGeom prst='ellipse'>"
                + "<a:avLst/></a:prstGeom><a:solidFill><a:srgbClr val='FF0000'/></a:solidFill><a:ln w='25400'><a:solidFill><a:srgbClr val='0000FF'/></a:solidFill>"
                + "</a:ln></p:spPr></p:sp>").toArray(new String[0]));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        // the ellipse is a form drawn on the page (pptxEllipseShapeToPdf)
        PdfDictionary forms = new PdfReader(pdf.toByteArray()).getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        String page = new String(PdfReader.getStreamBytes((PRStream) forms.getDirectObject(forms.getKeys().iterator().next())), StandardCharsets.ISO_8859_1);
        assertTrue(page, page.contains("1 0 0 rg") && page.contains("0 0 1 RG"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessPptx.class, template, out);
        String slide = Templates.zipText(out.toByteArray()).replaceAll(" xmlns:\\w+=\"[^\"]*\"", "");
        assertTrue(slide, slide.contains("<a:prstGeom prst=\"ellipse\"><a:avLst/></a:prstGeom><a:solidFill><a:srgbClr val=\"FF0000\"/>"));
    }

    /**
     * Job 3: a PPTX text box inside markup-compatibility content (mc:AlternateContent, as PowerPoint wraps a text box holding
     * an equation) is read from its mc:Fallback into the PDF report, its tags filled; the mc:Choice is left out.
     */
    @Test
    public void pptxAlternateContentFallbackToPdf() throws Exception {
        List<String> parts = Templates.edited(Templates.pptx(Templates.LINES));
        int slide = parts.indexOf("ppt/slides/slide1.xml") + 1;
        parts.set(slide, parts.get(slide).replaceFirst("(<p:sp>.*</p:sp>)", "<mc:AlternateContent xmlns:mc='http://schemas.openxmlformats.org/markup-compatibility/2006'>"
                + "<mc:Choice xmlns:a14='http://schemas.microsoft.com/office/drawing/2010/main' Requires='a14'><p:sp><p:nvSpPr><p:cNvPr id='3' name='Choice'/>"
                + "<p:cNvSpPr/><p:nvPr/></p:nvSpPr><p:spPr/><p:txBody><a:bodyPr/><a:lstStyle/><a:p><a:r><a:rPr lang='en-US'/><a:t>Choice</a:t></a:r></a:p>"
                + "</p:txBody></p:sp></mc:Choice><mc:Fallback>$1</mc:Fallback></mc:AlternateContent>"));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        String text = Templates.pdfText(new PdfReader(pdf.toByteArray()));
        Templates.assertFilled(text);
        assertFalse(text, text.contains("Choice"));
    }

    /** Job 3: a run made bold and italic in a PPTX title placeholder (a:rPr b='1' i='1') is bold and italic in the PDF report. */
    @Test
    public void pptxPlaceholderRunBoldItalicToPdf() throws Exception {
        byte[] template = Templates.zip(Templates.edited(Templates.pptx("Name: <wr:out select='/root/name'/>"), "<p:cNvSpPr txBox='1'/><p:nvPr/>",
                "<p:cNvSpPr/><p:nvPr><p:ph type='title'/></p:nvPr>", "<a:rPr lang='en-US' sz='1800'><a:latin typeface='Arial'/>",
                "<a:rPr lang='en-US' sz='1800' b='1' i='1'><a:latin typeface='DejaVu Sans'/>").toArray(new String[0]));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        String text = Templates.pdfText(new PdfReader(pdf.toByteArray()));
        assertTrue(text, text.contains("Name: Alice"));
        assertTrue(new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1).contains("DejaVuSans-BoldOblique"));
    }

    /**
     * Job 3: the text of a shape as PowerPoint draws it, its runs giving no colour, takes its style's font colour
     * (p:style a:fontRef of lt1, white) in the PDF report.
     */
    @Test
    public void pptxShapeStyleFontColourToPdf() throws Exception {
        byte[] template = Templates.zip(Templates.edited(Templates.pptx(Templates.LINES), "</p:spPr>", "</p:spPr><p:style><a:lnRef idx='0'>"
                + "<a:schemeClr val='accent1'/></a:lnRef><a:fillRef idx='0'><a:schemeClr val='accent1'/></a:fillRef><a:effectRef idx='0'>"
                + "<a:schemeClr val='accent1'/></a:effectRef><a:fontRef idx='minor'><a:schemeClr val='lt1'/></a:fontRef></p:style>").toArray(new String[0]));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page, page.matches("(?s).*1 1 1 rg\\s+\\(Name: Alice\\)Tj.*"));
    }

    /** Job 3: a PPTX text box run's hyperlink (a:hlinkClick to an external relationship) is a link in the PDF and HTML reports. */
    @Test
    public void pptxRunHyperlinkToPdfAndHtml() throws Exception {
        byte[] template = Templates.zip(Templates.edited(Templates.pptx(Templates.LINES), "<a:latin typeface='Arial'/></a:rPr><a:t>Name",
                "<a:latin typeface='Arial'/><a:hlinkClick r:id='rId5'/></a:rPr><a:t>Name", "slideLayout1.xml'/></Relationships>",
                "slideLayout1.xml'/><Relationship Id='rId5' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink'"
                        + " Target='http://example.com/' TargetMode='External'/></Relationships>").toArray(new String[0]));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        PdfReader reader = new PdfReader(pdf.toByteArray());
        Templates.assertFilled(Templates.pdfText(reader));
        assertTrue(new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1).contains("/URI(http://example.com/)"));
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        Templates.run(ProcessHtml.class, template, html);
        assertTrue(html.toString("UTF-8"), html.toString("UTF-8").matches("(?s).*<a href=\"http://example.com/\">Name: Alice</a>.*"));
    }

    /**
     * Job 3: a shape as PowerPoint draws it, its fill and line given by its style (p:style: a:fillRef idx 1 of accent1,
     * red in the theme here) and none in its p:spPr, is filled in the PDF report and keeps its style in the PPTX report.
     */
    @Test
    public void pptxShapeStyleFillToPdfAndPptx() throws Exception {
        String style = "<p:style><a:lnRef idx='2'><a:schemeClr val='accent1'><a:shade val='50000'/></a:schemeClr></a:lnRef><a:fillRef idx='1'>"
                + "<a:schemeClr val='accent1'/></a:fillRef><a:effectRef idx='0'><a:schemeClr val='accent1'/></a:effectRef><a:fontRef idx='minor'>"
                + "<a:schemeClr val='lt1'/></a:fontRef></p:style>";
        byte[] template = Templates.zip(Templates.edited(Templates.pptx(Templates.LINES), "</p:spPr>", "</p:spPr>" + style,
                "<a:accent1><a:srgbClr val='000000'/>", "<a:accent1><a:srgbClr val='FF0000'/>").toArray(new String[0]));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page, page.contains("1 0 0 rg"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessPptx.class, template, out);
        String slide = Templates.zipText(out.toByteArray()).replaceAll(" xmlns:\\w+=\"[^\"]*\"", "");
        Templates.assertFilled(slide.replaceAll("</a:p>", "\n").replaceAll("<[^>]*>", ""));
        assertTrue(slide, slide.contains("</p:spPr><p:style><a:lnRef idx=\"2\">") && slide.contains("<a:fillRef idx=\"1\"><a:schemeClr val=\"accent1\"/>"));
    }

    /**
     * A PPTX text box shaped as an ellipse (a:prstGeom 'ellipse', a red fill and a blue line): the PDF report draws its fill
     * and line as an ellipse (a form of curves, c) under its text, not as a rectangle on the page, its text filled as before; the
     * image report draws the ellipse too.
     */
    @Test
    public void pptxEllipseShapeToPdf() throws Exception {
        byte[] template = Templates.zip(Templates.edited(Templates.pptx(Templates.LINES), "<a:prstGeom prst='rect'><a:avLst/></a:prstGeom>",
                "<a:prstGeom prst='ellipse'><a:avLst/></a:prstGeom><a:solidFill><a:srgbClr val='FF0000'/></a:solidFill>"
                        + "<a:ln w='25400'><a:solidFill><a:srgbClr val='0000FF'/></a:solidFill></a:ln>").toArray(new String[0]));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        PdfReader reader = new PdfReader(pdf.toByteArray());
        Templates.assertFilled(Templates.pdfText(reader));
        String page = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        PdfDictionary forms = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        assertTrue(page, forms != null && !page.contains("1 0 0 rg") && page.indexOf(" Do") < page.indexOf("(Name: Alice)"));
        String ellipse = new String(PdfReader.getStreamBytes((PRStream) forms.getDirectObject(forms.getKeys().iterator().next())), StandardCharsets.ISO_8859_1);
        assertTrue(ellipse, ellipse.matches("(?s).*1 0 0 rg.* c\\n.*0 0 1 RG.*"));
        // the image report alike: red at the ellipse's centre, none at its box's corner (the slide is 10 by 7.5 inches)
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(Templates.run(Templates.open(ProcessImage.class, template, null)).getPages().get(0)));
        float dpi = png.getWidth() / 10f;
        assertTrue((png.getRGB((int) (4.9f * dpi), (int) (2.1f * dpi)) & 0xFFFFFF) == 0xFF0000 && (png.getRGB((int) (0.6f * dpi), (int) (3.7f * dpi)) & 0xFFFFFF) != 0xFF0000);
    }

    /**
     * A PPTX group (p:grpSp) whose child space (a:chOff 0 0, a:chExt 4 by 2 inches) is twice its size (a:ext 2 by 1 inches,
     * a:off at 5 by 3.75 inches) draws its child rectangle (at 2 inches in the child space, 2 inches wide) in the PDF report
     * scaled into the group: at 6 inches, 1 inch wide.
     */
    @Test
    public void pptxGroupChildSpaceToPdf() throws Exception {
        List<String> parts = Templates.pptxWith("<p:grpSp><p:nvGrpSpPr><p:cNvPr id='4' name='Group'/><p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr><p:grpSpPr><a:xfrm>"
                + "<a:off x='4572000' y='3429000'/><a:ext cx='1828800' cy='914400'/><a:chOff x='0' y='0'/><a:chExt cx='3657600' cy='1828800'/></a:xfrm></p:grpSpPr>"
                + "<p:sp><p:nvSpPr><p:cNvPr id='5' name='Child'/><p:cNvSpPr/><p:nvPr/></p:nvSpPr><p:spPr><a:xfrm><a:off x='1828800' y='0'/><a:ext cx='1828800'"
                + " cy='1828800'/></a:xfrm><a:prstGeom prst='rect'><a:avLst/></a:prstGeom><a:solidFill><a:srgbClr val='FF0000'/></a:solidFill></p:spPr></p:sp></p:grpSp>");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page, page.contains("1 0 0 rg") && page.contains("432 198 72 72 re"));
    }

    /**
     * A picture (p:pic) in a PPTX group at 2 by 0 inches of the group's child space (a:chExt 4 by 2 inches, twice the group's
     * a:ext), 2 by 2 inches big, is placed in the PDF report scaled into the group (at 5 by 3.75 inches): at 6 by 3.75 inches,
     * 1 inch big.
     */
    @Test
    public void pptxGroupPictureToPdf() throws Exception {
        List<String> parts = Templates.edited(Templates.pptx(Templates.LINES), "<p:sp>", "<p:grpSp><p:nvGrpSpPr><p:cNvPr id='4' name='Group'/><p:cNvGrpSpPr/>"
                + "<p:nvPr/></p:nvGrpSpPr><p:grpSpPr><a:xfrm><a:off x='4572000' y='3429000'/><a:ext cx='1828800' cy='914400'/><a:chOff x='0' y='0'/><a:chExt"
                + " cx='3657600' cy='1828800'/></a:xfrm></p:grpSpPr><p:pic><p:nvPicPr><p:cNvPr id='5' name='Picture'/><p:cNvPicPr/><p:nvPr/></p:nvPicPr><p:blipFill>"
                + "<a:blip r:embed='rId2'/><a:stretch><a:fillRect/></a:stretch></p:blipFill><p:spPr><a:xfrm><a:off x='1828800' y='0'/><a:ext cx='1828800'"
                + " cy='1828800'/></a:xfrm><a:prstGeom prst='rect'><a:avLst/></a:prstGeom></p:spPr></p:pic></p:grpSp><p:sp>", "<Default Extension='xml'",
                "<Default Extension='png' ContentType='image/png'/><Default Extension='xml'", "slideLayout1.xml'/></Relationships>", "slideLayout1.xml'/>"
                        + "<Relationship Id='rId2' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/image' Target='../media/image1.png'/></Relationships>");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, deckWithPng(parts), pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page, page.contains("72 0 0 72 432 198 cm"));
    }

    /** A PPTX picture (p:pic) with no a:xfrm and no placeholder to take one from: the PDF report is made, its text filled. */
    @Test
    public void pptxPictureWithoutXfrmToPdf() throws Exception {
        List<String> parts = Templates.edited(Templates.pptx(Templates.LINES), "<p:sp>", "<p:pic><p:nvPicPr><p:cNvPr id='5' name='Picture'/><p:cNvPicPr/>"
                + "<p:nvPr/></p:nvPicPr><p:blipFill><a:blip r:embed='rId2'/><a:stretch><a:fillRect/></a:stretch></p:blipFill><p:spPr><a:prstGeom prst='rect'>"
                + "<a:avLst/></a:prstGeom></p:spPr></p:pic><p:sp>", "<Default Extension='xml'", "<Default Extension='png' ContentType='image/png'/><Default Extension='xml'",
                "slideLayout1.xml'/></Relationships>", "slideLayout1.xml'/><Relationship Id='rId2' Type='http://schemas.openxmlformats.org/officeDocument/2006/"
                        + "relationships/image' Target='../media/image1.png'/></Relationships>");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, deckWithPng(parts), pdf));
        Templates.assertFilled(Templates.pdfText(new PdfReader(pdf.toByteArray())));
    }

    /**
     * A PPTX picture cropped (a:srcRect l and r of 25%) from a 200 by 100 image - red, blue, blue, green by quarters - shows
     * only its blue middle in its box (2 by 1 inches at 1 by 1 inch) in the image report: blue at both ends, not red and green.
     */
    @Test
    public void pptxCroppedPictureToImage() throws Exception {
        List<String> parts = Templates.edited(Templates.pptx(Templates.LINES), "<p:sp>", "<p:pic><p:nvPicPr><p:cNvPr id='5' name='Picture'/><p:cNvPicPr/>"
                + "<p:nvPr/></p:nvPicPr><p:blipFill><a:blip r:embed='rId2'/><a:srcRect l='25000' r='25000'/><a:stretch><a:fillRect/></a:stretch></p:blipFill>"
                + "<p:spPr><a:xfrm><a:off x='914400' y='914400'/><a:ext cx='1828800' cy='914400'/></a:xfrm><a:prstGeom prst='rect'><a:avLst/></a:prstGeom>"
                + "</p:spPr></p:pic><p:sp>", "<Default Extension='xml'", "<Default Extension='png' ContentType='image/png'/><Default Extension='xml'",
                "slideLayout1.xml'/></Relationships>", "slideLayout1.xml'/><Relationship Id='rId2' Type='http://schemas.openxmlformats.org/officeDocument/2006/"
                        + "relationships/image' Target='../media/image1.png'/></Relationships>");
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++)
                image.setRGB(x, y, x < 50 ? 0xFF0000 : x < 150 ? 0x0000FF : 0x00FF00);
        byte[] deck = Templates.zipWithPng(parts, "ppt/media/image1.png", image);
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(Templates.run(Templates.open(ProcessImage.class, deck, null)).getPages().get(0)));
        float dpi = png.getWidth() / 10f;
        int left = png.getRGB((int) (1.1f * dpi), (int) (1.5f * dpi)) & 0xFFFFFF;
        int right = png.getRGB((int) (2.9f * dpi), (int) (1.5f * dpi)) & 0xFFFFFF;
        assertTrue(Integer.toHexString(left) + " " + Integer.toHexString(right), left == 0x0000FF && right == 0x0000FF);
    }

    /**
     * Job 3: a PPTX run of a theme colour (a:schemeClr tx1, black) highlighted yellow (a:highlight of an a:srgbClr), as
     * PowerPoint writes it, keeps its own colour in the PDF report, not the highlight's.
     */
    @Test
    public void pptxHighlightedThemeColourRunToPdf() throws Exception {
        byte[] template = Templates.zip(Templates.edited(Templates.pptx(Templates.LINES), "<a:latin typeface='Arial'/></a:rPr><a:t>Name",
                "<a:solidFill><a:schemeClr val='tx1'/></a:solidFill><a:highlight><a:srgbClr val='FFFF00'/></a:highlight>"
                        + "<a:latin typeface='Arial'/></a:rPr><a:t>Name").toArray(new String[0]));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page, page.contains("0 0 0 rg\n(Name: Alice)Tj"));
    }

    /** Job 3: a PPTX table whose a:tblPr flags are spelt true (xsd:boolean, as XmlBeans writes them): the PDF report is made, its cell filled. */
    @Test
    public void pptxTableFlagsSpeltTrueToPdf() throws Exception {
        String frame = "<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id='2' name='Table 1'/><p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr>"
                + "<p:xfrm><a:off x='914400' y='914400'/><a:ext cx='3048000' cy='370840'/></p:xfrm><a:graphic>"
                + "<a:graphicData uri='http://schemas.openxmlformats.org/drawingml/2006/table'><a:tbl><a:tblPr firstRow='true' bandRow='true'/>"
                + "<a:tblGrid><a:gridCol w='3048000'/></a:tblGrid><a:tr h='370840'><a:tc><a:txBody><a:bodyPr/><a:lstStyle/><a:p><a:r><a:rPr lang='en-US'/>"
                + "<a:t>" + Templates.esc("Name: <wr:out select='/root/name'/>") + "</a:t></a:r></a:p></a:txBody><a:tcPr/></a:tc></a:tr></a:tbl>"
                + "</a:graphicData></a:graphic></p:graphicFrame>";
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(Templates.pptxWith(frame).toArray(new String[0])), pdf));
        assertTrue(Templates.pdfText(new PdfReader(pdf.toByteArray())).contains("Name: Alice"));
    }

    /** Job 3: a picture on the PPTX slide master (a logo) is in the HTML report of a slide of two text boxes once, not once a text box. */
    @Test
    public void pptxMasterPictureOnceToHtml() throws Exception {
        List<String> parts = Templates.edited(Templates.pptx(Templates.LINES), "<p:grpSpPr/></p:spTree></p:cSld><p:clrMap", "<p:grpSpPr/><p:pic><p:nvPicPr>"
                + "<p:cNvPr id='5' name='Logo'/><p:cNvPicPr/><p:nvPr/></p:nvPicPr><p:blipFill><a:blip r:embed='rId9'/><a:stretch><a:fillRect/></a:stretch>"
                + "</p:blipFill><p:spPr><a:xfrm><a:off x='8229600' y='228600'/><a:ext cx='685800' cy='685800'/></a:xfrm><a:prstGeom prst='rect'><a:avLst/>"
                + "</a:prstGeom></p:spPr></p:pic></p:spTree></p:cSld><p:clrMap", "<Default Extension='xml'", "<Default Extension='png' ContentType='image/png'/>"
                + "<Default Extension='xml'", "\\.\\./theme/theme1.xml'/></Relationships>", "../theme/theme1.xml'/><Relationship Id='rId9'"
                + " Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/image' Target='../media/image1.png'/></Relationships>",
                "</p:sp></p:spTree>", "</p:sp><p:sp><p:nvSpPr><p:cNvPr id='9' name='TextBox 9'/><p:cNvSpPr txBox='1'/><p:nvPr/></p:nvSpPr><p:spPr><a:xfrm>"
                + "<a:off x='457200' y='4572000'/><a:ext cx='8000000' cy='900000'/></a:xfrm><a:prstGeom prst='rect'><a:avLst/></a:prstGeom></p:spPr>"
                + "<p:txBody><a:bodyPr/><a:lstStyle/><a:p><a:r><a:rPr lang='en-US' sz='1800'/><a:t>Second</a:t></a:r></a:p></p:txBody></p:sp></p:spTree>");
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        Templates.run(ProcessHtml.class, deckWithPng(parts), html);
        String text = html.toString("UTF-8");
        assertTrue(text, text.indexOf("<img") >= 0 && text.indexOf("<img") == text.lastIndexOf("<img") && text.contains("Second"));
    }

    /** A PPTX deck of the given parts (name, text, ...) with a 4x4 ppt/media/image1.png. */
    private static byte[] deckWithPng(List<String> parts) throws Exception {
        return Templates.zipWithPng(parts, "ppt/media/image1.png", new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
    }

    /** The forms (shapes drawn by ShapeDrawer) on the first page of a PDF report, one after another, each after its /BBox. */
    private static String pdfForms(ByteArrayOutputStream pdf) throws Exception {
        PdfDictionary forms = new PdfReader(pdf.toByteArray()).getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        StringBuilder text = new StringBuilder();
        for (PdfName name : forms == null ? new java.util.HashSet<PdfName>() : forms.getKeys())
            text.append(forms.getAsStream(name).getAsArray(PdfName.BBOX)).append(new String(PdfReader.getStreamBytes((PRStream) forms.getAsStream(name)), StandardCharsets.ISO_8859_1));
        return text.toString();
    }

    /**
     * A PPTX rectangle (3 by 1 inches) turned 90 degrees (a:xfrm rot) with a red fill is drawn turned about its centre in the
     * PDF report: a form 1 inch wide and 3 high at its turned bounds, not a rectangle on the page, nor cut to the box.
     */
    @Test
    public void pptxRotatedShapeToPdf() throws Exception {
        byte[] template = Templates.zip(Templates.edited(Templates.pptx(Templates.LINES), "<a:xfrm><a:off x='457200' y='457200'/><a:ext cx='8000000' cy='3000000'/>",
                "<a:xfrm rot='5400000'><a:off x='1828800' y='1828800'/><a:ext cx='2743200' cy='914400'/>", "</a:prstGeom>",
                "</a:prstGeom><a:solidFill><a:srgbClr val='FF0000'/></a:solidFill>").toArray(new String[0]));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page + pdfForms(pdf), page.contains("q 1 0 0 1 216 252 cm") && pdfForms(pdf).startsWith("[0, 0, 72, 216]"));
    }

    /**
     * A PPTX right triangle mirrored (a:xfrm flipH) is drawn mirrored in the PDF report: its right angle at the box's bottom
     * right (in its form of 144 by 72 points, y going up, the path's corner at 144 0 between the points above and left of it),
     * not at the bottom left.
     */
    @Test
    public void pptxFlippedShapeToPdf() throws Exception {
        byte[] template = Templates.zip(Templates.edited(Templates.pptx(Templates.LINES), "<a:xfrm><a:off x='457200' y='457200'/><a:ext cx='8000000' cy='3000000'/>",
                "<a:xfrm flipH='1'><a:off x='914400' y='914400'/><a:ext cx='1828800' cy='914400'/>", "prst='rect'",
                "prst='rtTriangle'", "</a:prstGeom>", "</a:prstGeom><a:solidFill><a:srgbClr val='00FF00'/></a:solidFill>").toArray(new String[0]));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        assertTrue(pdfForms(pdf), pdfForms(pdf).matches("(?s)\\[0, 0, 144, 72\\].*0 1 0 rg\\s+144 0 m\\s+144 72 l\\s+0 0 l\\s+h\\s+f.*"));
    }

    /**
     * A PPTX line shape (a:prstGeom 'line') with a dashed blue line (a:prstDash 'dash') and an arrow head at its end
     * (a:tailEnd 'triangle') is drawn dashed, with a filled arrow head, in the PDF report.
     */
    @Test
    public void pptxLineDashAndArrowToPdf() throws Exception {
        List<String> parts = Templates.pptxWith("<p:sp><p:nvSpPr><p:cNvPr id='4' name='Line'/><p:cNvSpPr/><p:nvPr/></p:nvSpPr><p:spPr><a:xfrm><a:off x='914400'"
                + " y='914400'/><a:ext cx='3657600' cy='0'/></a:xfrm><a:prstGeom prst='line'><a:avLst/></a:prstGeom><a:ln w='38100'><a:solidFill><a:srgbClr"
                + " val='0000FF'/></a:solidFill><a:prstDash val='dash'/><a:tailEnd type='triangle'/></a:ln></p:spPr></p:sp>");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        assertTrue(pdfForms(pdf), pdfForms(pdf).matches("(?s).*\\[[\\d.]+ [\\d.]+ \\]0 d.*0 0 1 RG.* l\\s+S\\s+0 0 1 rg(\\s+[\\d.]+ [\\d.]+ [ml]){3}\\s+h\\s+f.*"));
    }

    /** A PPTX connector (p:cxnSp, a:prstGeom 'straightConnector1') with a dashed line and an arrow head is drawn in the PDF report. */
    @Test
    public void pptxConnectorToPdf() throws Exception {
        List<String> parts = Templates.pptxWith("<p:cxnSp><p:nvCxnSpPr><p:cNvPr id='4' name='Connector'/><p:cNvCxnSpPr/><p:nvPr/></p:nvCxnSpPr><p:spPr><a:xfrm>"
                + "<a:off x='914400' y='914400'/><a:ext cx='3657600' cy='0'/></a:xfrm><a:prstGeom prst='straightConnector1'><a:avLst/></a:prstGeom><a:ln w='38100'>"
                + "<a:solidFill><a:srgbClr val='0000FF'/></a:solidFill><a:prstDash val='dash'/><a:tailEnd type='triangle'/></a:ln></p:spPr></p:cxnSp>");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page + pdfForms(pdf), page.contains("q 1 0 0 1 72 ") && pdfForms(pdf).matches("(?s).*\\[[\\d.]+ [\\d.]+ \\]0 d.*0 0 1 RG.* l\\s+S.*"));
    }

    /**
     * PPTX body placeholder text with no sz of its own takes its size from the master's placeholder's
     * own list style (a:lstStyle, 20 pt) before the master's txStyles (bodyStyle, 32 pt).
     */
    @Test
    public void pptxPlaceholderSizeFromMasterPlaceholderToPdf() throws Exception {
        String sp = "<p:sp><p:nvSpPr><p:cNvPr id='2' name='Body'/><p:cNvSpPr/><p:nvPr><p:ph %s idx='1'/></p:nvPr></p:nvSpPr><p:spPr><a:xfrm><a:off x='457200'"
                + " y='457200'/><a:ext cx='8000000' cy='2000000'/></a:xfrm></p:spPr><p:txBody><a:bodyPr/><a:lstStyle>%s</a:lstStyle><a:p><a:r><a:rPr lang='en-US'/>"
                + "<a:t>%s</a:t></a:r></a:p></p:txBody></p:sp>";
        List<String> parts = Templates.edited(Templates.pptx(), "<p:sp>.*</p:sp>", String.format(sp, "", "", Templates.esc("<wr:out select='/root/name'/>")),
                "<p:grpSpPr/></p:spTree></p:cSld><p:clrMap", "<p:grpSpPr/>" + String.format(sp, "type='body'", "<a:lvl1pPr><a:defRPr sz='2000'/></a:lvl1pPr>", "Text")
                        + "</p:spTree></p:cSld><p:clrMap",
                "</p:sldLayoutIdLst>", "</p:sldLayoutIdLst><p:txStyles><p:bodyStyle><a:lvl1pPr><a:defRPr sz='3200'/></a:lvl1pPr></p:bodyStyle></p:txStyles>");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        String content = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(content, content.matches("(?s).* 20 Tf[^T]*\\(Alice\\).*"));
    }

    /**
     * A DOCX template whose paragraph style Tabbed gives a right tab stop at 9000 twips, a paragraph
     * of that style holding no stop of its own, to PDF: the text after its tab ends at that stop
     * (72 + 450 points), not at the half-inch default.
     */
    @Test
    public void docxStyleTabStopToPdf() throws Exception {
        List<String> parts = Templates.edited(Templates.docxBody("<w:p><w:pPr><w:pStyle w:val='Tabbed'/></w:pPr><w:r><w:t>Before</w:t></w:r><w:r><w:tab/><w:t>Right</w:t></w:r></w:p>"),
                "wordprocessingml.document.main\\+xml'/>", "wordprocessingml.document.main+xml'/><Override PartName='/word/styles.xml'"
                        + " ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml'/>");
        parts.addAll(Arrays.asList("word/styles.xml", "<w:styles xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'>"
                + "<w:style w:type='paragraph' w:styleId='Tabbed'><w:name w:val='Tabbed'/><w:pPr><w:tabs><w:tab w:val='right' w:pos='9000'/></w:tabs></w:pPr></w:style></w:styles>"));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        Map<String, Float> ends = new HashMap<String, Float>();
        new PdfReaderContentParser(new PdfReader(pdf.toByteArray())).processContent(1, new RenderListener() {
            public void beginTextBlock() {}
            public void endTextBlock() {}
            public void renderImage(ImageRenderInfo info) {}
            public void renderText(TextRenderInfo info) {
                ends.put(info.getText(), info.getBaseline().getEndPoint().get(0));
            }
        });
        assertTrue(ends.toString(), Math.abs(ends.get("Right") - 522) < 1);
    }

    /**
     * Job 1 to PDF: footnote numbering set in the template (w:numFmt lowerRoman in settings.xml's
     * w:footnotePr, w:numStart 3 in the body's w:sectPr) numbers the two references and their
     * footnotes iii and iv, not 1 and 2.
     */
    @Test
    public void docxFootnoteNumberingToPdf() throws Exception {
        String w = "xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'";
        String wml = "application/vnd.openxmlformats-officedocument.wordprocessingml.";
        String ref = "<w:r><w:rPr><w:vertAlign w:val='superscript'/></w:rPr><w:footnoteReference w:id='%d'/></w:r><w:r><w:t xml:space='preserve'> %s</w:t></w:r>";
        String note = "<w:footnote w:id='%d'><w:p><w:r><w:rPr><w:vertAlign w:val='superscript'/></w:rPr><w:footnoteRef/></w:r><w:r><w:t xml:space='preserve'> %s</w:t></w:r></w:p></w:footnote>";
        List<String> parts = Templates.edited(Templates.docxBody("<w:p><w:r><w:t>Said</w:t></w:r>" + String.format(ref, 1, "and") + String.format(ref, 2, "done.") + "</w:p>"),
                "</Types>", "<Override PartName='/word/footnotes.xml' ContentType='" + wml + "footnotes+xml'/>"
                        + "<Override PartName='/word/settings.xml' ContentType='" + wml + "settings+xml'/></Types>",
                "<w:sectPr>", "<w:sectPr><w:footnotePr><w:numStart w:val='3'/></w:footnotePr>");
        parts.addAll(Arrays.asList("word/_rels/document.xml.rels", Templates.rels("rId2", "footnotes", "footnotes.xml", "rId3", "settings", "settings.xml"),
                "word/settings.xml", "<w:settings " + w + "><w:footnotePr><w:numFmt w:val='lowerRoman'/><w:footnote w:id='-1'/></w:footnotePr></w:settings>",
                "word/footnotes.xml", "<w:footnotes " + w + "><w:footnote w:type='separator' w:id='-1'><w:p><w:r><w:separator/></w:r></w:p></w:footnote>"
                        + String.format(note, 1, "By Bob.") + String.format(note, 2, "By Ann.") + "</w:footnotes>"));
        String page = pdf(Templates.zip(parts.toArray(new String[0])));
        assertTrue(page, page.matches("(?s).*Saidiii andiv done\\..*\\niii By Bob\\..*\\niv By Ann\\..*"));
    }

    /**
     * Job 1 to PDF: a DOCX template of two sections (the first ended by a paragraph's w:sectPr of
     * type nextPage), each with a footnote: page 1's footnote stands at the foot of page 1, and the
     * second section's own w:footnotePr (upperLetter, restarting at 5) numbers its footnote E.
     */
    @Test
    public void docxFootnotesPerSectionToPdf() throws Exception {
        String w = "xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'";
        String wml = "application/vnd.openxmlformats-officedocument.wordprocessingml.";
        String ref = "<w:r><w:rPr><w:vertAlign w:val='superscript'/></w:rPr><w:footnoteReference w:id='%d'/></w:r><w:r><w:t xml:space='preserve'> %s</w:t></w:r>";
        String note = "<w:footnote w:id='%d'><w:p><w:r><w:rPr><w:vertAlign w:val='superscript'/></w:rPr><w:footnoteRef/></w:r><w:r><w:t xml:space='preserve'> %s</w:t></w:r></w:p></w:footnote>";
        List<String> parts = Templates.edited(Templates.docxBody("<w:p><w:r><w:t>One</w:t></w:r>" + String.format(ref, 1, "said.") + "</w:p>"
                        + "<w:p><w:pPr><w:sectPr><w:type w:val='nextPage'/><w:pgSz w:w='12240' w:h='15840'/></w:sectPr></w:pPr></w:p>"
                        + "<w:p><w:r><w:t>Two</w:t></w:r>" + String.format(ref, 2, "said.") + "</w:p>"),
                "</Types>", "<Override PartName='/word/footnotes.xml' ContentType='" + wml + "footnotes+xml'/>"
                        + "<Override PartName='/word/settings.xml' ContentType='" + wml + "settings+xml'/></Types>",
                "<w:sectPr><w:pgSz w:w='12240' w:h='15840'/><w:pgMar", "<w:sectPr><w:type w:val='nextPage'/><w:footnotePr><w:numFmt w:val='upperLetter'/>"
                        + "<w:numStart w:val='5'/><w:numRestart w:val='eachSect'/></w:footnotePr><w:pgSz w:w='12240' w:h='15840'/><w:pgMar");
        parts.addAll(Arrays.asList("word/_rels/document.xml.rels", Templates.rels("rId2", "footnotes", "footnotes.xml", "rId3", "settings", "settings.xml"),
                "word/settings.xml", "<w:settings " + w + "><w:footnotePr><w:numFmt w:val='lowerRoman'/><w:footnote w:id='-1'/></w:footnotePr></w:settings>",
                "word/footnotes.xml", "<w:footnotes " + w + "><w:footnote w:type='separator' w:id='-1'><w:p><w:r><w:separator/></w:r></w:p></w:footnote>"
                        + String.format(note, 1, "By Bob.") + String.format(note, 2, "By Ann.") + "</w:footnotes>"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), out));
        PdfReader reader = new PdfReader(out.toByteArray());
        String one = PdfTextExtractor.getTextFromPage(reader, 1), two = PdfTextExtractor.getTextFromPage(reader, 2);
        assertTrue(one, one.matches("(?s)Onei said\\.\\ni By Bob\\.\\s*"));
        assertTrue(two, two.matches("(?s)TwoE said\\.\\nE By Ann\\.\\s*"));
    }

    /**
     * Job 1 to PDF: a DOCX template of two sections whose second section's w:sectPr has w:type
     * continuous gives one page holding both sections' text; with w:type oddPage, the second
     * section starts on page 3, page 2 left blank.
     */
    @Test
    public void docxContinuousSectionToPdf() throws Exception {
        for (String[] typeAndPages : new String[][] {{"continuous", "One\nTwo|"}, {"oddPage", "One||Two|"}}) {
            List<String> parts = Templates.edited(Templates.docxBody("<w:p><w:pPr><w:sectPr/></w:pPr><w:r><w:t>One</w:t></w:r></w:p><w:p><w:r><w:t>Two</w:t></w:r></w:p>"),
                    "<w:sectPr><w:pgSz", "<w:sectPr><w:type w:val='" + typeAndPages[0] + "'/><w:pgSz");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), out));
            PdfReader reader = new PdfReader(out.toByteArray());
            StringBuilder pages = new StringBuilder();
            for (int page = 1; page <= reader.getNumberOfPages(); page++)
                pages.append(PdfTextExtractor.getTextFromPage(reader, page).trim()).append('|');
            assertTrue(typeAndPages[0] + ": " + pages, pages.toString().equals(typeAndPages[1]));
        }
    }

    /**
     * Job 1 to PDF and DOCX: a DOCX section of two columns (w:cols, w:num 2, w:space 720) prints its
     * 100 lines down the left column (x 72) and on in the right one (x 324); the column break after
     * them in the right column balances the two on page 1, all above the bottom margin, and starts
     * page 2, where a column break in the left column sends the text after it to the right one. The
     * DOCX report keeps w:cols.
     */
    @Test
    public void docxSectionColumnsToPdfAndDocx() throws Exception {
        StringBuilder body = new StringBuilder();
        for (int line = 1; line <= 100; line++)
            body.append(Templates.para("Line " + line + " <wr:out select='/root/name'/>"));
        String columnBreak = "<w:p><w:r><w:t>%s</w:t><w:br w:type='column'/></w:r></w:p>";
        byte[] template = Templates.zip(Templates.edited(Templates.docxBody(body + String.format(columnBreak, "Before") + String.format(columnBreak, "Middle")
                + Templates.para("After")), "</w:sectPr>", "<w:cols w:num='2' w:space='720'/></w:sectPr>").toArray(new String[0]));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, template, pdf));
        PdfReader reader = new PdfReader(pdf.toByteArray());
        // each text as page@x:text, x in points, and the lowest baseline
        StringBuilder texts = new StringBuilder();
        float[] lowest = {Float.MAX_VALUE};
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            int pageOn = page;
            new PdfReaderContentParser(reader).processContent(page, new RenderListener() {
                public void beginTextBlock() {}
                public void endTextBlock() {}
                public void renderImage(ImageRenderInfo info) {}
                public void renderText(TextRenderInfo info) {
                    texts.append(pageOn).append('@').append(Math.round(info.getBaseline().getStartPoint().get(0))).append(':').append(info.getText()).append('\n');
                    lowest[0] = Math.min(lowest[0], info.getBaseline().getStartPoint().get(1));
                }
            });
        }
        assertTrue(texts.toString(), texts.toString().matches("(?s)1@72:Line 1 Alice\n.*1@72:Line 50 Alice\n.*1@324:Line 100 Alice\n1@324:Before\n2@72:Middle\n2@324:After\n"));
        assertTrue(texts + " " + lowest[0], lowest[0] >= 72);
        String xml = docxReportXml(template);
        assertTrue(xml, xml.contains("<w:cols w:num=\"2\" w:space=\"720\"/></w:sectPr>"));
    }

    /**
     * Job 1 to PDF: a DOCX template whose run names the font Body Font, which only word/fontTable.xml
     * describes (w:altName DejaVu Serif, w:family roman), is set in DejaVu Serif, not Helvetica.
     */
    @Test
    public void docxFontTableAltNameToPdf() throws Exception {
        List<String> parts = Templates.edited(Templates.docxBody("<w:p><w:r><w:rPr><w:rFonts w:ascii='Body Font'/></w:rPr><w:t>Body</w:t></w:r></w:p>"),
                "</Types>", "<Override PartName='/word/fontTable.xml' ContentType='application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml'/></Types>");
        parts.addAll(Arrays.asList("word/fontTable.xml", "<w:fonts xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'><w:font w:name='Body Font'>"
                + "<w:altName w:val='DejaVu Serif'/><w:family w:val='roman'/><w:pitch w:val='variable'/></w:font></w:fonts>"));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        PdfReader reader = new PdfReader(pdf.toByteArray());
        PdfDictionary fontDict = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
        String fonts = "";
        for (PdfName key : fontDict.getKeys())
            fonts += fontDict.getAsDict(key).getAsName(PdfName.BASEFONT);
        assertTrue(fonts, fonts.contains("DejaVuSerif") && !fonts.contains("Helvetica") && Templates.pdfText(reader).trim().equals("Body"));
    }

    /**
     * Job 8: a DOCX template of two sections, the second continuous with its own footnote numbering
     * (upperLetter from 5, restarting each section) over the document's lowerRoman, to DOCX: the
     * report's settings.xml and last w:sectPr keep both numberings and the continuous start.
     */
    @Test
    public void docxSectionTypeAndFootnoteNumberingToDocx() throws Exception {
        String w = "xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'";
        String wml = "application/vnd.openxmlformats-officedocument.wordprocessingml.";
        List<String> parts = Templates.edited(Templates.docxBody(Templates.para("One") + "<w:p><w:pPr><w:sectPr/></w:pPr></w:p><w:p><w:r><w:t>Two</w:t></w:r>"
                        + "<w:r><w:footnoteReference w:id='1'/></w:r></w:p>"),
                "</Types>", "<Override PartName='/word/footnotes.xml' ContentType='" + wml + "footnotes+xml'/>"
                        + "<Override PartName='/word/settings.xml' ContentType='" + wml + "settings+xml'/></Types>",
                "<w:sectPr><w:pgSz", "<w:sectPr><w:footnotePr><w:numFmt w:val='upperLetter'/><w:numStart w:val='5'/><w:numRestart w:val='eachSect'/>"
                        + "</w:footnotePr><w:type w:val='continuous'/><w:pgSz");
        parts.addAll(Arrays.asList("word/_rels/document.xml.rels", Templates.rels("rId2", "footnotes", "footnotes.xml", "rId3", "settings", "settings.xml"),
                "word/settings.xml", "<w:settings " + w + "><w:footnotePr><w:numFmt w:val='lowerRoman'/><w:footnote w:id='-1'/></w:footnotePr></w:settings>",
                "word/footnotes.xml", "<w:footnotes " + w + "><w:footnote w:type='separator' w:id='-1'><w:p><w:r><w:separator/></w:r></w:p></w:footnote>"
                        + "<w:footnote w:id='1'><w:p><w:r><w:footnoteRef/></w:r><w:r><w:t> By Ann.</w:t></w:r></w:p></w:footnote></w:footnotes>"));
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, Templates.zip(parts.toArray(new String[0])), docx);
        String xml = Templates.zipText(docx.toByteArray());
        assertTrue(xml, xml.matches("(?s).*<w:sectPr><w:footnotePr><w:numFmt w:val=\"upperLetter\"/><w:numStart w:val=\"5\"/><w:numRestart w:val=\"eachSect\"/>"
                + "</w:footnotePr><w:type w:val=\"continuous\"/><w:pgSz .*</w:body>.*<w:footnotePr><w:numFmt w:val=\"lowerRoman\"/><w:footnote w:id=.*"));
    }

    /**
     * Job 2 to PDF: a cell style's solid fill (styles.xml fills, fillId 1) is read and painted behind
     * the cell, not a crash; in a theme color made lighter (fgColor theme 4, black in this theme, tint
     * 0.6, Excel's "Lighter 60%") it is painted 60% toward white, not 40%.
     */
    @Test
    public void xlsxThemeTintFillToPdf() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES), "</fill></fills>",
                "</fill><fill><patternFill patternType='solid'><fgColor theme='4' tint='0.6'/><bgColor indexed='64'/></patternFill></fill></fills>",
                "<cellXfs count='1'>", "<cellXfs count='2'>", "</cellXfs>", "<xf numFmtId='0' fontId='0' fillId='1' borderId='0' xfId='0' applyFill='1'/></cellXfs>",
                "<c r='A1' t='s'>", "<c r='A1' s='1' t='s'>", "</Types>", "<Override PartName='/xl/theme/theme1.xml' ContentType='application/vnd.openxmlformats-officedocument.theme+xml'/></Types>",
                "sharedStrings.xml'/></Relationships>", "sharedStrings.xml'/><Relationship Id='rId4' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme' Target='theme/theme1.xml'/></Relationships>");
        parts.addAll(Arrays.asList("xl/theme/theme1.xml", Templates.theme()));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zip(parts.toArray(new String[0])), pdf));
        String page = new String(new PdfReader(pdf.toByteArray()).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page, page.matches("(?s).*0\\.6 0\\.6 0\\.6 rg\\s+0\\.6 0\\.6 0\\.6 RG\\s+[\\d. ]+ re\\s+B.*\\(Name: Alice\\)Tj.*"));
    }

    /**
     * Job 9: an XLSX template's look to XLSX: column A's width (30 characters), row 1's height (30 pt),
     * A1's yellow fill and A3's centred, wrapped text are written to the report's sheet and styles.
     */
    @Test
    public void xlsxColumnWidthRowHeightFillAndAlignmentToXlsx() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES), "</fill></fills>",
                "</fill><fill><patternFill patternType='solid'><fgColor rgb='FFFFFF00'/><bgColor indexed='64'/></patternFill></fill></fills>",
                "<cellXfs count='1'>", "<cellXfs count='3'>", "</cellXfs>", "<xf numFmtId='0' fontId='0' fillId='1' borderId='0' xfId='0' applyFill='1'/>"
                        + "<xf numFmtId='0' fontId='0' fillId='0' borderId='0' xfId='0' applyAlignment='1'><alignment horizontal='center' vertical='center' wrapText='1'/></xf></cellXfs>",
                "<sheetData><row r='1'><c r='A1' t='s'>", "<cols><col min='1' max='1' width='30' customWidth='1'/></cols><sheetData><row r='1' ht='30' customHeight='1'><c r='A1' s='1' t='s'>",
                "<c r='A3' t='s'>", "<c r='A3' s='2' t='s'>");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, Templates.zip(parts.toArray(new String[0])), xlsx);
        String xml = Templates.zipText(xlsx.toByteArray());
        Matcher cells = Pattern.compile("<cols><col min=\"1\" max=\"1\" width=\"30\\.0\\d*\" customWidth=\"1\"/></cols><sheetData><row r=\"1\" ht=\"30\\.0\" "
                + "customHeight=\"1\"><c r=\"A1\" s=\"(\\d+)\".*<c r=\"A3\" s=\"(\\d+)\"").matcher(xml);
        Matcher xfs = Pattern.compile("<cellXfs[^>]*>(.*)</cellXfs>").matcher(xml);
        assertTrue(xml, cells.find() && xfs.find() && xml.contains("<fill><patternFill patternType=\"solid\"><fgColor rgb=\"FFFFFF00\"/></patternFill></fill></fills>")
                && xfs.group(1).split("<xf ")[Integer.parseInt(cells.group(1)) + 1].contains("fillId=\"2\" ")
                && xfs.group(1).split("<xf ")[Integer.parseInt(cells.group(2)) + 1].contains("<alignment horizontal=\"center\" vertical=\"center\" wrapText=\"1\"/>"));
    }

    /**
     * An XLSX template's cell style of Calibri 16 pt bold in 1F4E79 with thin black borders,
     * to XLSX: A1's font and borders are written to the report's styles, not Calibri 11 bold with
     * none; A3, of the default style, stays without a style.
     */
    @Test
    public void xlsxCellFontAndBordersToXlsx() throws Exception {
        String thin = "<left style='thin'><color rgb='FF000000'/></left><right style='thin'><color rgb='FF000000'/></right>"
                + "<top style='thin'><color rgb='FF000000'/></top><bottom style='thin'><color rgb='FF000000'/></bottom>";
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES),
                "<fonts count='1'>", "<fonts count='2'>", "</fonts>", "<font><b/><sz val='16'/><color rgb='FF1F4E79'/><name val='Calibri'/></font></fonts>",
                "<borders count='1'>", "<borders count='2'>", "</borders>", "<border>" + thin + "<diagonal/></border></borders>",
                "<cellXfs count='1'>", "<cellXfs count='2'>", "</cellXfs>", "<xf numFmtId='0' fontId='1' fillId='0' borderId='1' xfId='0' applyFont='1' applyBorder='1'/></cellXfs>",
                "<c r='A1' t='s'>", "<c r='A1' s='1' t='s'>");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, Templates.zip(parts.toArray(new String[0])), xlsx);
        String xml = Templates.zipText(xlsx.toByteArray());
        Matcher a1 = Pattern.compile("<c r=\"A1\" s=\"(\\d+)\"").matcher(xml);
        Matcher xfs = Pattern.compile("<cellXfs[^>]*>(.*)</cellXfs>").matcher(xml);
        assertTrue(xml, a1.find() && xfs.find() && xml.contains("<c r=\"A3\" t=\"inlineStr\">"));
        Matcher xf = Pattern.compile("fontId=\"(\\d+)\" fillId=\"0\" borderId=\"(\\d+)\"").matcher(xfs.group(1).split("<xf ")[Integer.parseInt(a1.group(1)) + 1]);
        assertTrue(xml, xf.find() && xml.split("<font>")[Integer.parseInt(xf.group(1)) + 1].startsWith("<b/><sz val=\"16\"/><color rgb=\"FF1F4E79\"/><name val=\"Calibri\"/></font>")
                && xml.split("<border>")[Integer.parseInt(xf.group(2)) + 1].startsWith(thin.replace('\'', '"')));
    }

    /** Jobs 2 and 11: an XLSX cell's thin borders and another's double bottom border are drawn in the HTML report (a CSS line style is written). */
    @Test
    public void xlsxCellBordersToHtml() throws Exception {
        String thin = "<left style='thin'/><right style='thin'/><top style='thin'/><bottom style='thin'/>";
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES),
                "<borders count='1'>", "<borders count='3'>", "</borders>", "<border>" + thin + "<diagonal/></border>"
                        + "<border><left/><right/><top/><bottom style='double'/><diagonal/></border></borders>",
                "<cellXfs count='1'>", "<cellXfs count='3'>", "</cellXfs>", "<xf numFmtId='0' fontId='0' fillId='0' borderId='1' xfId='0' applyBorder='1'/>"
                        + "<xf numFmtId='0' fontId='0' fillId='0' borderId='2' xfId='0' applyBorder='1'/></cellXfs>",
                "<c r='A1' t='s'>", "<c r='A1' s='1' t='s'>", "<c r='A3' t='s'>", "<c r='A3' s='2' t='s'>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessHtml.class, Templates.zip(parts.toArray(new String[0])), out);
        String html = out.toString("UTF-8");
        assertTrue(html, html.matches("(?s).*border:[\\d.]+pt solid #000000;.*Name: Alice.*border-bottom:[\\d.]+pt double #000000;.*Item: one.*"));
    }

    /** Jobs 2 and 11: a title merged over the sheet's three columns (A1:C1) is one cell of the HTML report's row, no empty cells after it. */
    @Test
    public void xlsxMergedTitleToHtml() throws Exception {
        List<String> parts = Templates.edited(Templates.xlsx(Templates.LINES), "<c r='A2' t='s'><v>1</v></c>",
                "<c r='A2' t='s'><v>1</v></c><c r='B2' t='inlineStr'><is><t>b</t></is></c><c r='C2' t='inlineStr'><is><t>c</t></is></c>",
                "</sheetData>", "</sheetData><mergeCells count='1'><mergeCell ref='A1:C1'/></mergeCells>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessHtml.class, Templates.zip(parts.toArray(new String[0])), out);
        String html = out.toString("UTF-8");
        assertTrue(html, html.matches("(?s).*<tr>\\s*<td\\s+colspan=\"3\"[^>]*>.*Name: Alice.*") && !html.contains("colspan='"));
    }

    /** Job 4 to DOCX: an ol's numbering names its start, 1, so Word and LibreOffice number its items from 1, not 0. */
    @Test
    public void htmlOrderedListStartsAtOneInDocx() throws Exception {
        String doc = docxReportXml("<html><body><ol><li>First</li></ol></body></html>".getBytes(StandardCharsets.UTF_8));
        assertTrue(doc, doc.matches("(?s).*<w:lvl w:ilvl=\"0\"><w:start w:val=\"1\"/><w:numFmt w:val=\"decimal\"/>.*"));
    }

    /** Job 4 to DOCX: a table cell whose text starts with a b tag is written, that word bold, not a crash. */
    @Test
    public void htmlCellStartingBoldToDocx() throws Exception {
        String doc = docxReportXml("<html><body><table border='1'><tr><td><b>Bold</b> cell</td></tr></table></body></html>".getBytes(StandardCharsets.UTF_8));
        assertTrue(doc, doc.contains("> cell</w:t>") && Arrays.stream(doc.split("</w:r>")).anyMatch(r -> r.endsWith(">Bold</w:t>") && r.contains("<w:b/>")));
    }

    /** Job 4 to DOCX: after a heading and a paragraph given CSS, a table's th text is still bold. */
    @Test
    public void htmlStyledParagraphThenHeaderCellToDocx() throws Exception {
        String html = "<html><head><style>h2, p { color: #008000; }</style></head><body><h2>Title</h2><p>one</p>"
                + "<table border='1'><tr><th>Head</th></tr></table></body></html>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, html.getBytes(StandardCharsets.UTF_8), out);
        String doc = Templates.zipText(out.toByteArray());
        assertTrue(doc, Arrays.stream(doc.split("</w:r>")).anyMatch(r -> r.endsWith(">Head</w:t>") && r.contains("<w:b/>")));
    }

    /** Job 4 to DOCX: two divs in a row give two lines, one break between them, not a blank line. */
    @Test
    public void htmlDivsOneBreakApartToDocx() throws Exception {
        String doc = docxReportXml("<html><body><div>one</div><div>two</div></body></html>".getBytes(StandardCharsets.UTF_8)).replaceAll("<w:rPr>.*?</w:rPr>", "");
        assertTrue(doc, doc.contains(">one</w:t></w:r><w:r><w:br/></w:r><w:r><w:t xml:space=\"preserve\">two</w:t>"));
    }

    /**
     * Job 1 to PDF: a DOCX template's floating picture (wp:anchor, 3 in from the page's left and 5 in
     * from its top, wrapNone in front of the text) is drawn at that place, not in the text flow.
     */
    @Test
    public void docxAnchoredPictureToPdf() throws Exception {
        String picture = "<w:p><w:r><w:t>Text under</w:t></w:r><w:r><w:drawing><wp:anchor behindDoc='0' xmlns:wp='http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing'>"
                + "<wp:positionH relativeFrom='page'><wp:posOffset>2743200</wp:posOffset></wp:positionH><wp:positionV relativeFrom='page'><wp:posOffset>4572000</wp:posOffset></wp:positionV>"
                + "<wp:extent cx='914400' cy='685800'/><wp:wrapNone/><wp:docPr id='1' name='Picture 1'/><a:graphic xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main'>"
                + "<a:graphicData uri='http://schemas.openxmlformats.org/drawingml/2006/picture'><pic:pic xmlns:pic='http://schemas.openxmlformats.org/drawingml/2006/picture'>"
                + "<pic:blipFill><a:blip r:embed='rId4'/></pic:blipFill></pic:pic></a:graphicData></a:graphic></wp:anchor></w:drawing></w:r></w:p>";
        List<String> parts = Templates.edited(Templates.docxBody(picture), "</Types>", "<Default Extension='png' ContentType='image/png'/></Types>",
                "<w:document ", "<w:document xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships' ");
        parts.addAll(Arrays.asList("word/_rels/document.xml.rels", Templates.rels("rId4", "image", "media/image1.png")));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, Templates.zipWithPng(parts, "word/media/image1.png",
                new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB)), pdf));
        // 72 x 54 pt drawn with its left at 216 pt (3 in) and its top 360 pt (5 in) below the page's top
        PdfReader reader = new PdfReader(pdf.toByteArray());
        String page = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        Matcher image = Pattern.compile("72 0 0 54 ([-\\d.]+) ([-\\d.]+) cm\\s*/\\S+ Do").matcher(page);
        assertTrue(page, image.find() && Math.abs(Float.parseFloat(image.group(1)) - 216) < 1
                && Math.abs(reader.getPageSize(1).getHeight() - 360 - 54 - Float.parseFloat(image.group(2))) < 1 && page.contains("(Text under)"));
    }

    /**
     * Job 4 to PDF: a td's align='right' right-aligns its text in the cell, a td's style='text-align:center'
     * centres it, and a th's align='left' keeps it left, not centred (the cells under them hold left-aligned text).
     */
    @Test
    public void htmlCellAlignmentToPdf() throws Exception {
        String html = "<html><body><table border='1'><tr><td align='right'>Right</td><td style='text-align:center'>Centre</td><th align='left'>Left</th>"
                + "</tr><tr><td>x1</td><td>x2</td><td>x3</td></tr></table></body></html>";
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, html.getBytes(StandardCharsets.UTF_8), pdf));
        // each text's start and end x in points
        Map<String, float[]> x = new HashMap<String, float[]>();
        new PdfReaderContentParser(new PdfReader(pdf.toByteArray())).processContent(1, new RenderListener() {
            public void beginTextBlock() {}
            public void endTextBlock() {}
            public void renderImage(ImageRenderInfo info) {}
            public void renderText(TextRenderInfo info) {
                x.put(info.getText(), new float[]{info.getBaseline().getStartPoint().get(0), info.getBaseline().getEndPoint().get(0)});
            }
        });
        float textWidth = x.get("Right")[1] - x.get("x1")[0];
        assertTrue(x.keySet() + " " + textWidth, textWidth > 100 && Math.abs(x.get("Centre")[0] + x.get("Centre")[1] - 2 * x.get("x2")[0] - textWidth) < 1
                && Math.abs(x.get("Left")[0] - x.get("x3")[0]) < 0.1);
    }

    /** Job 4 to PDF: a forEach written between table rows repeats its row, one row an item. */
    @Test
    public void htmlForEachBetweenRowsToPdf() throws Exception {
        String html = "<html><body><table border='1'><tr><th>Name</th></tr>" + Templates.esc("<wr:forEach select='/root/item' var='i'>")
                + "<tr><td>" + Templates.esc("<wr:out select='${i}/@name'/>") + "</td></tr>" + Templates.esc("</wr:forEach>") + "</table></body></html>";
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, html.getBytes(StandardCharsets.UTF_8), pdf));
        String text = Templates.pdfText(new PdfReader(pdf.toByteArray()));
        assertTrue(text, text.matches("(?s)\\s*Name\\s+one\\s+two\\s*"));
    }

    /** Job 4 to DOCX: after list items given CSS (a rule and a style attribute, one nested), a table's th text is still bold. */
    @Test
    public void htmlStyledListItemThenHeaderCellToDocx() throws Exception {
        String html = "<html><head><style>li { color: #008000; }</style></head><body><ul><li style='font-size:14pt'>one<ul><li>two</li></ul></li></ul>"
                + "<table border='1'><tr><th>Head</th></tr></table></body></html>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, html.getBytes(StandardCharsets.UTF_8), out);
        String doc = Templates.zipText(out.toByteArray());
        assertTrue(doc, Arrays.stream(doc.split("</w:r>")).anyMatch(r -> r.endsWith(">Head</w:t>") && r.contains("<w:b/>")));
    }

    /**
     * An HTML template whose list items hold paragraphs (<li><p>..</p></li>), to PDF and DOCX: each item's label and
     * text on one line, indented as an <li>text</li> item is; a second p of an item stays in it, unlabelled.
     */
    @Test
    public void htmlListItemParagraphsToPdfAndDocx() throws Exception {
        byte[] html = ("<html><body><p>Before</p><ul><li><p>First bullet</p></li><li><p>Second bullet</p><p>More</p></li><li>Plain bullet</li></ul>"
                + "<ol><li><p>First number</p></li></ol><p>After</p></body></html>").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Templates.run(Templates.openPdf(ProcessPdf.class, html, pdf));
        String text = Templates.pdfText(new PdfReader(pdf.toByteArray()));
        assertTrue(text, text.matches("(?s)\\s*Before\\s+\u2022 First bullet\\s+\u2022 Second bullet\\s+More\\s+\u2022 Plain bullet\\s+1\\. First number\\s+After\\s*"));
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, html, docx);
        String doc = Templates.zipText(docx.toByteArray());
        assertTrue(doc, doc.split("<w:numPr>").length == 5 && Pattern.compile("<w:p><w:pPr><w:ind w:left=\"720\"(?:(?!</w:p>).)*>More<").matcher(doc).find());
        for (String item : new String[]{"First bullet", "Second bullet", "Plain bullet", "First number"})
            assertTrue(doc, Pattern.compile("<w:p><w:pPr><w:numPr>(?:(?!</w:p>).)*<w:ind w:left=\"720\" w:right=\"0\" w:hanging=\"360\"/></w:pPr>"
                    + "(?:(?!</w:p>).)*>" + item + "<").matcher(doc).find());
    }

    /** An HTML template with paragraphs after an hr and inside an article (tags the reader doesn't know), to TXT. */
    @Test
    public void htmlParagraphsAfterHrAndInArticleToTxt() throws Exception {
        String text = txt(("<html><body><p>One</p><hr><p>Name: " + Templates.esc("<wr:out select='/root/name'/>")
                + "</p><article><p>Two</p></article></body></html>").getBytes(StandardCharsets.UTF_8));
        assertTrue(text, text.matches("(?s)\\s*One\\s+Name: Alice\\s+Two\\s*"));
    }

    /** An HTML template's style block with class selectors (p.note, .big, td.num), to DOCX: each styles its runs. */
    @Test
    public void htmlClassSelectorsToDocx() throws Exception {
        String html = "<html><head><style>p.note { color: #ff0000; font-weight: bold; } .big { font-size: 20pt; } td.num { text-align: right; }</style>"
                + "</head><body><p class='note'>Red note</p><p class='big other'>Big text</p><p>Plain</p>"
                + "<table border='1'><tr><td class='num'>12</td></tr></table></body></html>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, html.getBytes(StandardCharsets.UTF_8), out);
        String doc = Templates.zipText(out.toByteArray());
        List<String> runs = Arrays.asList(doc.split("</w:r>"));
        assertTrue(doc, runs.stream().anyMatch(r -> r.endsWith(">Red note</w:t>") && r.contains("<w:b/>") && r.contains("w:val=\"FF0000\"")));
        assertTrue(doc, runs.stream().anyMatch(r -> r.endsWith(">Big text</w:t>") && r.contains("<w:sz w:val=\"40\"/>")));
        assertTrue(doc, Pattern.compile("<w:jc w:val=\"right\"/>(?:(?!</w:p>).)*>12<").matcher(doc).find());
    }

    /** An HTML template's s (struck text, as strike), to DOCX: the run is struck. */
    @Test
    public void htmlStruckTextToDocx() throws Exception {
        String doc = docxReportXml("<html><body><p>Price <s>12.00</s> 9.00</p></body></html>".getBytes(StandardCharsets.UTF_8));
        assertTrue(doc, Arrays.stream(doc.split("</w:r>")).anyMatch(r -> r.endsWith(">12.00</w:t>") && r.contains("<w:strike/>")));
    }

    /**
     * A slide paragraph's space before given as a percentage (a:spcPct 150%, from the master's body
     * style) of its largest run: 54 pt (1080 twips) before the 36 pt paragraph, 27 pt (540 twips)
     * before the 18 pt one after it.
     */
    @Test
    public void pptxSpaceBeforePercentToDocx() throws Exception {
        List<String> parts = Templates.edited(Templates.pptx("Name: <wr:out select='/root/name'/>", "Second"), "</p:sldLayoutIdLst>",
                "</p:sldLayoutIdLst><p:txStyles><p:bodyStyle><a:lvl1pPr><a:spcBef><a:spcPct val='150000'/></a:spcBef></a:lvl1pPr></p:bodyStyle></p:txStyles>",
                "sz='1800'", "sz='3600'");
        String xml = docxReportXml(Templates.zip(parts.toArray(new String[0])));
        assertTrue(xml, xml.matches("(?s).*<w:spacing w:before=\"1080\"[^>]*/>(?:(?!<w:p>).)*>Name: Alice<.*<w:spacing w:before=\"540\"[^>]*/>(?:(?!<w:p>).)*>Second<.*"));
    }

    /** A deployment's own file access provider (named by ImportFileClass), which serves no file. */
    public static class NoFileAccess extends net.evsavo.util.AccessProviders.protocols.FileSystemAccessProvider {
        @Override
        public Response readImport(String connectionString, String baseDirectory) throws java.io.IOException {
            throw new java.io.IOException("no file is served");
        }
    }

    /**
     * An XLSX template's picture linked (r:link, TargetMode External) to a file, to XLSX: the
     * picture is read into the report; and the link is read through the access provider, as an
     * imported file is, so a deployment's provider that serves no file fails the template.
     */
    @Test
    public void xlsxLinkedPictureReadThroughAccessProvider() throws Exception {
        File png = File.createTempFile("linked", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        String r = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
        List<String> parts = Templates.edited(Templates.xlsx("x"), "<worksheet ", "<worksheet xmlns:r='" + r + "' ",
                "</sheetData>", "</sheetData><drawing r:id='rId5'/>");
        parts.addAll(Arrays.asList("xl/worksheets/_rels/sheet1.xml.rels", Templates.rels("rId5", "drawing", "../drawings/drawing1.xml"),
                "xl/drawings/drawing1.xml", "<xdr:wsDr xmlns:xdr='http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing'"
                        + " xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main' xmlns:r='" + r + "'><xdr:twoCellAnchor>"
                        + "<xdr:from><xdr:col>1</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>1</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:from>"
                        + "<xdr:to><xdr:col>3</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>4</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:to>"
                        + "<xdr:pic><xdr:nvPicPr><xdr:cNvPr id='2' name='Picture 1'/><xdr:cNvPicPr/></xdr:nvPicPr><xdr:blipFill>"
                        + "<a:blip r:link='rId1'/><a:stretch><a:fillRect/></a:stretch></xdr:blipFill><xdr:spPr><a:prstGeom prst='rect'/>"
                        + "</xdr:spPr></xdr:pic><xdr:clientData/></xdr:twoCellAnchor></xdr:wsDr>",
                "xl/drawings/_rels/drawing1.xml.rels", Templates.rels("rId1", "image", png.toURI().toString()).replace("'/>", "' TargetMode='External'/>")));
        byte[] template = Templates.zip(parts.toArray(new String[0]));
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        Templates.run(ProcessXlsx.class, template, xlsx);
        assertTrue(new String(xlsx.toByteArray(), StandardCharsets.ISO_8859_1).contains("xl/media/image1.png"));
        System.setProperty("ImportFileClass", NoFileAccess.class.getName());
        try {
            assertThrows(TemplateParseException.class, () -> Templates.run(ProcessXlsx.class, template, new ByteArrayOutputStream()));
        } finally {
            System.clearProperty("ImportFileClass");
        }
    }

    /**
     * A DOCX template's native chart whose workbook is linked (c:externalData, TargetMode External),
     * as a file: URL or a plain path, to DOCX with the chart's tag image-source='linked': the workbook
     * is read (at parse and again to be written with the chart); and it is read through the access
     * provider, so a deployment's provider that serves no file fails the template.
     */
    @Test
    public void docxChartLinkedWorkbookReadThroughAccessProvider() throws Exception {
        File workbook = File.createTempFile("linked", ".xlsx");
        workbook.deleteOnExit();
        java.nio.file.Files.write(workbook.toPath(), Templates.xlsx("x"));
        String c = "http://schemas.openxmlformats.org/drawingml/2006/chart";
        String r = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
        String tag = "<wr:chart graph0-type='column:clustered' graph0-select='/root' graph0-series-select='${series}/name'"
                + " graph0-rows-select='${series}/item' graph0-data0-select='${data}/@name' graph0-data0-type='text'"
                + " graph0-data1-select='string-length(${data}/@name)' graph0-data1-type='number' image-source='linked'/>";
        List<byte[]> templates = new java.util.ArrayList<byte[]>();
        for (String target : new String[]{workbook.toURI().toString(), workbook.getAbsolutePath()}) {
            List<String> parts = Templates.edited(Templates.docx("x"), "<w:p>.*</w:p>", "<w:p><w:r><w:drawing><wp:inline"
                    + " xmlns:wp='http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing'><wp:extent cx='4572000' cy='2743200'/>"
                    + "<wp:docPr id='1' name='Chart 1' descr=\"" + Templates.esc(tag) + "\"/><a:graphic xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main'>"
                    + "<a:graphicData uri='" + c + "'><c:chart xmlns:c='" + c + "' xmlns:r='" + r + "' r:id='rId9'/></a:graphicData></a:graphic>"
                    + "</wp:inline></w:drawing></w:r></w:p>", "</Types>", "<Override PartName='/word/charts/chart1.xml'"
                    + " ContentType='application/vnd.openxmlformats-officedocument.drawingml.chart+xml'/></Types>");
            parts.addAll(Arrays.asList("word/_rels/document.xml.rels", Templates.rels("rId9", "chart", "charts/chart1.xml"),
                    "word/charts/chart1.xml", Templates.chartXml().replace("</c:chartSpace>", "<c:externalData xmlns:r='" + r + "' r:id='rId1'/></c:chartSpace>"),
                    "word/charts/_rels/chart1.xml.rels", Templates.rels("rId1", "oleObject", target).replace("'/>", "' TargetMode='External'/>")));
            templates.add(Templates.zip(parts.toArray(new String[0])));
        }
        for (byte[] template : templates) {
            ByteArrayOutputStream docx = new ByteArrayOutputStream();
            Templates.run(ProcessDocx.class, template, docx);
            assertTrue(new String(docx.toByteArray(), StandardCharsets.ISO_8859_1).contains("xl/worksheets/sheet1.xml"));
        }
        System.setProperty("ImportFileClass", NoFileAccess.class.getName());
        try {
            for (byte[] template : templates)
                assertThrows(TemplateParseException.class, () -> Templates.run(ProcessDocx.class, template, new ByteArrayOutputStream()));
        } finally {
            System.clearProperty("ImportFileClass");
        }
    }

    /**
     * Job 1: section columns counted (w:num) with no spacing given share the text width with Word's
     * default gap of 720 between them.
     */
    @Test
    public void docxColumnsCountedWithoutSpacingUseTheDefaultGap() throws Exception {
        net.evsavo.document.element.word.ColumnProperties cols =
                new net.evsavo.document.element.word.ColumnProperties(null, 2, null, null, null).withCalculatedColumns(10000);
        org.junit.Assert.assertEquals(2, cols.getColumnCount());
        org.junit.Assert.assertEquals(4640, cols.getColumn(1).getWidth());
        org.junit.Assert.assertEquals(720, cols.getColumn(0).getSpace());
    }

    /**
     * Job 2: a conditional format's area whose placed cells all came out empty is written as the
     * area the template gave (B2:C4), not one built from no cell at all.
     */
    @Test
    public void xlsxConditionalFormatOverEmptyCellsKeepsItsArea() throws Exception {
        net.evsavo.document.element.excel.ConditionalFormatRange rule = new net.evsavo.document.element.excel.ConditionalFormatRange(
                "<conditionalFormatting xmlns='http://schemas.openxmlformats.org/spreadsheetml/2006/main' sqref='B2:C4'>"
                + "<cfRule type='cellIs' priority='1'/></conditionalFormatting>");
        rule.addCell(new net.evsavo.document.element.table.ElementCell());
        rule.addCell(new net.evsavo.document.element.table.ElementCell());
        org.junit.Assert.assertEquals("B2:C4", rule.getRangeAddress());
    }

    /** The parts of the DOCX report of a template, as text. */
    private static String docxReportXml(byte[] template) throws Exception {
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        Templates.run(ProcessDocx.class, template, docx);
        return Templates.zipText(docx.toByteArray());
    }
}
