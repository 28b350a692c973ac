package net.evsavo.xmlreport;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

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

    /** Job 2. */
    @Test
    public void xlsxTemplate() throws Exception {
        Templates.assertFilled(txt(Templates.xlsx(Templates.LINES)));
    }

    /** Job 3. */
    @Test
    public void pptxTemplate() throws Exception {
        Templates.assertFilled(txt(Templates.pptx(Templates.LINES)));
    }

    /** Job 4: the tags stand in the HTML's text, as an editor writes them. */
    @Test
    public void htmlTemplate() throws Exception {
        StringBuilder html = new StringBuilder("<html><head><title>t</title></head><body>");
        for (String line : Templates.LINES)
            html.append("<p>").append(Templates.esc(line)).append("</p>");
        Templates.assertFilled(txt(html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8)));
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
}
