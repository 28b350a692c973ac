package net.evsavo.xmlreport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.evsavo.datasource.xml.SaxonDataSource;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/**
 * Tiny Office templates written in the test, the data they are filled from, and the run of a
 * report through the program's own path behind the licence check.
 */
final class Templates {

    /** The data every template is filled from. */
    static final String DATA = "<root><name>Alice</name><item name='one'/><item name='two'/></root>";

    /** Lines holding an out tag and a forEach over the items: filled, they read "Name: Alice", "Item: one", "Item: two". */
    static final String[] LINES = {"Name: <wr:out select='/root/name'/>", "<wr:forEach select='/root/item' var='item'>",
            "Item: <wr:out select='${item}/@name'/>", "</wr:forEach>"};

    private static final String CT = "http://schemas.openxmlformats.org/package/2006/content-types";
    private static final String REL = "http://schemas.openxmlformats.org/package/2006/relationships";
    private static final String OFFICE_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
    private static final String OOX = "application/vnd.openxmlformats-officedocument.";
    private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String P = "http://schemas.openxmlformats.org/presentationml/2006/main";
    private static final String NS = " xmlns:a='" + A + "' xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships'"
            + " xmlns:p='" + P + "'";

    private Templates() {
    }

    /**
     * Runs the report path as a caller does - setup, data, complete - on an object opened behind
     * the licence check.
     */
    static <T extends ProcessReport> T run(T proc) throws Exception {
        proc.processSetup();
        proc.processData(new SaxonDataSource(in(DATA)), "");
        BehindLicence.complete(proc);
        return proc;
    }

    /** Opens a report object behind the licence check and runs the report path. */
    static <T extends ProcessReport> T run(Class<T> type, byte[] template, OutputStream out) throws Exception {
        return run(open(type, template, out));
    }

    /**
     * Opens a report object behind the licence check, with the field initializers its own class
     * runs in its constructor.
     */
    static <T extends ProcessReport> T open(Class<T> type, byte[] template, OutputStream out) throws Exception {
        T proc = BehindLicence.open(type, new ByteArrayInputStream(template), out);
        if (proc instanceof ProcessOpenXml)
            set(proc, ProcessOpenXml.class, "chartsAsCharts", true);
        if (proc instanceof ProcessHtml) {
            set(proc, ProcessHtml.class, "useTemplatePageWidth", true);
            set(proc, ProcessHtml.class, "imageNames", new ArrayList<Object>());
        }
        if (proc instanceof ProcessImage)
            ((ProcessImage) proc).pages = new ArrayList<byte[]>();
        return proc;
    }

    private static void set(Object proc, Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(proc, value);
    }

    /** The report text holds the filled lines in order and no tag is left. */
    static void assertFilled(String text) {
        assertTrue(text, text.matches("(?s).*Name: Alice\\s+Item: one\\s+Item: two.*"));
        assertFalse(text, text.contains("wr:"));
    }

    static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A DOCX template: one paragraph per line. */
    static byte[] docx(String... lines) throws IOException {
        StringBuilder body = new StringBuilder();
        for (String line : lines)
            body.append(para(line));
        return docxBody(body.toString());
    }

    /** A WordprocessingML paragraph holding the line. */
    static String para(String line) {
        return "<w:p><w:r><w:t xml:space='preserve'>" + esc(line) + "</w:t></w:r></w:p>";
    }

    /** A DOCX template of one paragraph per line whose section has a default header and footer of one line each. */
    static byte[] docxHeaderFooter(String header, String footer, String... lines) throws IOException {
        String w = " xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'"
                + " xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships'";
        String wml = OOX + "wordprocessingml.";
        StringBuilder body = new StringBuilder();
        for (String line : lines)
            body.append(para(line));
        return zip("[Content_Types].xml", types("<Override PartName='/word/document.xml' ContentType='" + wml + "document.main+xml'/>"
                        + "<Override PartName='/word/header1.xml' ContentType='" + wml + "header+xml'/>"
                        + "<Override PartName='/word/footer1.xml' ContentType='" + wml + "footer+xml'/>"),
                "_rels/.rels", rels("rId1", "officeDocument", "word/document.xml"),
                "word/_rels/document.xml.rels", rels("rId7", "header", "header1.xml", "rId8", "footer", "footer1.xml"),
                "word/header1.xml", "<w:hdr" + w + ">" + para(header) + "</w:hdr>",
                "word/footer1.xml", "<w:ftr" + w + ">" + para(footer) + "</w:ftr>",
                "word/document.xml", "<w:document" + w + "><w:body>" + body + "<w:sectPr><w:headerReference w:type='default' r:id='rId7'/>"
                        + "<w:footerReference w:type='default' r:id='rId8'/><w:pgSz w:w='12240' w:h='15840'/></w:sectPr></w:body></w:document>");
    }

    /** A DOCX template with the given body content (paragraphs and tables). */
    static byte[] docxBody(String body) throws IOException {
        return zip("[Content_Types].xml", types("<Override PartName='/word/document.xml' ContentType='" + OOX
                        + "wordprocessingml.document.main+xml'/>"),
                "_rels/.rels", rels("rId1", "officeDocument", "word/document.xml"),
                "word/document.xml", "<w:document xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'><w:body>"
                        + body + "<w:sectPr><w:pgSz w:w='12240' w:h='15840'/><w:pgMar w:top='1440' w:right='1440' w:bottom='1440'"
                        + " w:left='1440' w:header='720' w:footer='720' w:gutter='0'/></w:sectPr></w:body></w:document>");
    }

    /** An XLSX template: one cell per line, down column A of one sheet. */
    static byte[] xlsx(String... lines) throws IOException {
        StringBuilder rows = new StringBuilder();
        StringBuilder strings = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            rows.append("<row r='").append(i + 1).append("'><c r='A").append(i + 1).append("' t='s'><v>").append(i)
                    .append("</v></c></row>");
            strings.append("<si><t xml:space='preserve'>").append(esc(lines[i])).append("</t></si>");
        }
        String main = " xmlns='http://schemas.openxmlformats.org/spreadsheetml/2006/main'";
        return zip("[Content_Types].xml", types("<Override PartName='/xl/workbook.xml' ContentType='" + OOX + "spreadsheetml.sheet.main+xml'/>"
                        + "<Override PartName='/xl/worksheets/sheet1.xml' ContentType='" + OOX + "spreadsheetml.worksheet+xml'/>"
                        + "<Override PartName='/xl/styles.xml' ContentType='" + OOX + "spreadsheetml.styles+xml'/>"
                        + "<Override PartName='/xl/sharedStrings.xml' ContentType='" + OOX + "spreadsheetml.sharedStrings+xml'/>"),
                "_rels/.rels", rels("rId1", "officeDocument", "xl/workbook.xml"),
                "xl/workbook.xml", "<workbook" + main + " xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships'>"
                        + "<sheets><sheet name='Sheet1' sheetId='1' r:id='rId1'/></sheets></workbook>",
                "xl/_rels/workbook.xml.rels", rels("rId1", "worksheet", "worksheets/sheet1.xml", "rId2", "styles", "styles.xml",
                        "rId3", "sharedStrings", "sharedStrings.xml"),
                "xl/worksheets/sheet1.xml", "<worksheet" + main + "><sheetData>" + rows + "</sheetData></worksheet>",
                "xl/sharedStrings.xml", "<sst" + main + " count='" + lines.length + "' uniqueCount='" + lines.length + "'>"
                        + strings + "</sst>",
                "xl/styles.xml", "<styleSheet" + main + "><fonts count='1'><font><sz val='11'/><name val='Calibri'/></font></fonts>"
                        + "<fills count='1'><fill><patternFill patternType='none'/></fill></fills>"
                        + "<borders count='1'><border><left/><right/><top/><bottom/><diagonal/></border></borders>"
                        + "<cellStyleXfs count='1'><xf numFmtId='0' fontId='0' fillId='0' borderId='0'/></cellStyleXfs>"
                        + "<cellXfs count='1'><xf numFmtId='0' fontId='0' fillId='0' borderId='0' xfId='0'/></cellXfs>"
                        + "<cellStyles count='1'><cellStyle name='Normal' xfId='0' builtinId='0'/></cellStyles></styleSheet>");
    }

    /** A PPTX template: one slide with one text box, one paragraph per line. */
    static byte[] pptx(String... lines) throws IOException {
        StringBuilder paras = new StringBuilder();
        for (String line : lines)
            paras.append("<a:p><a:r><a:rPr lang='en-US' sz='1800'><a:latin typeface='Arial'/></a:rPr><a:t>").append(esc(line)).append("</a:t></a:r></a:p>");
        String group = "<p:nvGrpSpPr><p:cNvPr id='1' name=''/><p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr><p:grpSpPr/>";
        String pres = "presentationml.";
        return zip("[Content_Types].xml", types("<Override PartName='/ppt/presentation.xml' ContentType='" + OOX + pres + "presentation.main+xml'/>"
                        + "<Override PartName='/ppt/slides/slide1.xml' ContentType='" + OOX + pres + "slide+xml'/>"
                        + "<Override PartName='/ppt/slideLayouts/slideLayout1.xml' ContentType='" + OOX + pres + "slideLayout+xml'/>"
                        + "<Override PartName='/ppt/slideMasters/slideMaster1.xml' ContentType='" + OOX + pres + "slideMaster+xml'/>"
                        + "<Override PartName='/ppt/theme/theme1.xml' ContentType='" + OOX + "theme+xml'/>"),
                "_rels/.rels", rels("rId1", "officeDocument", "ppt/presentation.xml"),
                "ppt/presentation.xml", "<p:presentation" + NS + "><p:sldMasterIdLst><p:sldMasterId id='2147483648' r:id='rId1'/>"
                        + "</p:sldMasterIdLst><p:sldIdLst><p:sldId id='256' r:id='rId2'/></p:sldIdLst>"
                        + "<p:sldSz cx='9144000' cy='6858000'/><p:notesSz cx='6858000' cy='9144000'/></p:presentation>",
                "ppt/_rels/presentation.xml.rels", rels("rId1", "slideMaster", "slideMasters/slideMaster1.xml",
                        "rId2", "slide", "slides/slide1.xml", "rId3", "theme", "theme/theme1.xml"),
                "ppt/slideMasters/slideMaster1.xml", "<p:sldMaster" + NS + "><p:cSld><p:spTree>" + group + "</p:spTree></p:cSld>"
                        + "<p:clrMap bg1='lt1' tx1='dk1' bg2='lt2' tx2='dk2' accent1='accent1' accent2='accent2' accent3='accent3'"
                        + " accent4='accent4' accent5='accent5' accent6='accent6' hlink='hlink' folHlink='folHlink'/>"
                        + "<p:sldLayoutIdLst><p:sldLayoutId id='2147483649' r:id='rId1'/></p:sldLayoutIdLst></p:sldMaster>",
                "ppt/slideMasters/_rels/slideMaster1.xml.rels", rels("rId1", "slideLayout", "../slideLayouts/slideLayout1.xml",
                        "rId2", "theme", "../theme/theme1.xml"),
                "ppt/slideLayouts/slideLayout1.xml", "<p:sldLayout" + NS + "><p:cSld><p:spTree>" + group + "</p:spTree></p:cSld>"
                        + "</p:sldLayout>",
                "ppt/slideLayouts/_rels/slideLayout1.xml.rels", rels("rId1", "slideMaster", "../slideMasters/slideMaster1.xml"),
                "ppt/slides/slide1.xml", "<p:sld" + NS + "><p:cSld><p:spTree>" + group
                        + "<p:sp><p:nvSpPr><p:cNvPr id='2' name='TextBox 1'/><p:cNvSpPr txBox='1'/><p:nvPr/></p:nvSpPr>"
                        + "<p:spPr><a:xfrm><a:off x='457200' y='457200'/><a:ext cx='8000000' cy='3000000'/></a:xfrm>"
                        + "<a:prstGeom prst='rect'><a:avLst/></a:prstGeom></p:spPr>"
                        + "<p:txBody><a:bodyPr wrap='square'/><a:lstStyle/>" + paras + "</p:txBody></p:sp></p:spTree></p:cSld></p:sld>",
                "ppt/slides/_rels/slide1.xml.rels", rels("rId1", "slideLayout", "../slideLayouts/slideLayout1.xml"),
                "ppt/theme/theme1.xml", theme());
    }

    static String theme() {
        StringBuilder colors = new StringBuilder();
        String[] names = {"dk1", "lt1", "dk2", "lt2", "accent1", "accent2", "accent3", "accent4", "accent5", "accent6", "hlink", "folHlink"};
        for (int i = 0; i < names.length; i++)
            colors.append("<a:").append(names[i]).append("><a:srgbClr val='").append(i == 1 ? "FFFFFF" : "000000").append("'/></a:")
                    .append(names[i]).append('>');
        String font = "<a:latin typeface='Arial'/><a:ea typeface=''/><a:cs typeface=''/>";
        String fill = "<a:solidFill><a:schemeClr val='phClr'/></a:solidFill>";
        String line = "<a:ln w='9525'>" + fill + "</a:ln>";
        String effect = "<a:effectStyle><a:effectLst/></a:effectStyle>";
        return "<a:theme xmlns:a='" + A + "' name='Office'><a:themeElements><a:clrScheme name='Office'>" + colors + "</a:clrScheme>"
                + "<a:fontScheme name='Office'><a:majorFont>" + font + "</a:majorFont><a:minorFont>" + font + "</a:minorFont></a:fontScheme>"
                + "<a:fmtScheme name='Office'><a:fillStyleLst>" + fill + fill + fill + "</a:fillStyleLst><a:lnStyleLst>" + line + line + line
                + "</a:lnStyleLst><a:effectStyleLst>" + effect + effect + effect + "</a:effectStyleLst><a:bgFillStyleLst>" + fill + fill + fill
                + "</a:bgFillStyleLst></a:fmtScheme></a:themeElements></a:theme>";
    }

    static String types(String overrides) {
        return "<Types xmlns='" + CT + "'><Default Extension='rels' ContentType='application/vnd.openxmlformats-package.relationships+xml'/>"
                + "<Default Extension='xml' ContentType='application/xml'/>" + overrides + "</Types>";
    }

    /** Relationships from (id, type, target) triples; the type is the last part of an office relationship type. */
    static String rels(String... triples) {
        StringBuilder out = new StringBuilder("<Relationships xmlns='" + REL + "'>");
        for (int i = 0; i < triples.length; i += 3)
            out.append("<Relationship Id='").append(triples[i]).append("' Type='").append(OFFICE_REL).append(triples[i + 1])
                    .append("' Target='").append(triples[i + 2]).append("'/>");
        return out.append("</Relationships>").toString();
    }

    /** A zip from (name, text) pairs. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>" + entries[i + 1]).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A zip of the given parts (name, text, ...) as they are, and a picture part holding the image as PNG. */
    static byte[] zipWithPng(List<String> parts, String pictureName, BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < parts.size(); i += 2) {
                zip.putNextEntry(new ZipEntry(parts.get(i)));
                zip.write(parts.get(i + 1).getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry(pictureName));
            ImageIO.write(image, "png", zip);
        }
        return bytes.toByteArray();
    }

    /** A chart part (DrawingML chart) of one column series, for templates holding a native chart. */
    static String chartXml() {
        String c = "http://schemas.openxmlformats.org/drawingml/2006/chart";
        String axis = "<c:scaling><c:orientation val='minMax'/></c:scaling>";
        return "<c:chartSpace xmlns:c='" + c + "' xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main'><c:chart>"
                + "<c:plotArea><c:layout/><c:barChart><c:barDir val='col'/><c:grouping val='clustered'/><c:ser><c:idx val='0'/>"
                + "<c:order val='0'/><c:tx><c:v>S</c:v></c:tx><c:cat><c:strLit><c:ptCount val='1'/><c:pt idx='0'><c:v>x</c:v></c:pt>"
                + "</c:strLit></c:cat><c:val><c:numLit><c:ptCount val='1'/><c:pt idx='0'><c:v>9</c:v></c:pt></c:numLit></c:val></c:ser>"
                + "<c:axId val='1'/><c:axId val='2'/></c:barChart><c:catAx><c:axId val='1'/>" + axis + "<c:axPos val='b'/><c:tickLblPos val='nextTo'/><c:crossAx val='2'/>"
                + "</c:catAx><c:valAx><c:axId val='2'/>" + axis + "<c:axPos val='l'/><c:tickLblPos val='nextTo'/><c:crossAx val='1'/></c:valAx></c:plotArea></c:chart>"
                + "</c:chartSpace>";
    }

    /** The parts (name, text, ...) of the one-text-box deck of pptx(), its text box given up for the shape. */
    static List<String> pptxWith(String shape) throws IOException {
        return edited(pptx(), "<p:sp>.*</p:sp>", shape);
    }

    /** The parts (name, text, ...) of a template, in each the first match of each regex replaced by the text after it. */
    static List<String> edited(byte[] template, String... regexAndText) throws IOException {
        List<String> parts = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(template))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*>", "");
                for (int i = 0; i < regexAndText.length; i += 2)
                    text = text.replaceFirst(regexAndText[i], Matcher.quoteReplacement(regexAndText[i + 1]));
                parts.addAll(Arrays.asList(entry.getName(), text));
            }
        }
        return parts;
    }

    /** The text of every XML part of a zip (an Office report), one after another. */
    static String zipText(byte[] zip) throws IOException {
        StringBuilder text = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                if (entry.getName().endsWith(".xml") || entry.getName().endsWith(".rels"))
                    text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
        }
        return text.toString();
    }

    /** A PDF report behind the licence check, with its constructor's step initPdf; iText's own key is skipped by the test. */
    static <T extends ProcessPdf> T openPdf(Class<T> type, byte[] template, OutputStream out) throws Exception {
        T proc = open(type, template, out);
        Method init = ProcessPdf.class.getDeclaredMethod("initPdf");
        init.setAccessible(true);
        init.invoke(proc);
        proc.getProperties().set(ReportProperties.SKIP_ITEXT_LICENSE, true);
        return proc;
    }

    /** The text of every page of a PDF. */
    static String pdfText(PdfReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        return text.toString();
    }
}
