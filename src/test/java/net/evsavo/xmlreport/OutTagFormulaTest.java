package net.evsavo.xmlreport;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import net.evsavo.datasource.dom4j.Dom4jDataSource;

/** Job 29, formula part: an out tag's equation is evaluated against the data as the report is built. */
public class OutTagFormulaTest {

    private static String report(String paragraphs) throws Exception {
        String template = "<html><body>" + paragraphs + "</body></html>";
        String data = "<r><a>7</a><b>ab cd</b></r>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProcessTxt report = BehindLicence.open(ProcessTxt.class,
            new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), out);
        report.processSetup();
        report.processData(new Dom4jDataSource(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8))), "");
        BehindLicence.complete(report);
        return out.toString("UTF-8");
    }

    @Test
    public void outTagEquationsUseTheData() throws Exception {
        String text = report("<p>mod=&lt;wr:out select=\"/r/a\" equation='=MOD(DATA(\"/r/a\"),3)'/&gt;;</p>"
            + "<p>proper=&lt;wr:out select=\"/r/b\" equation='=PROPER(DATA(\"/r/b\"))'/&gt;;</p>");
        assertTrue(text, text.contains("mod=1;"));
        assertTrue(text, text.contains("proper=Ab Cd;"));
    }

    @Test
    public void aBadEquationFallsBackToTheSelectedValue() throws Exception {
        String text = report("<p>bad=&lt;wr:out select=\"/r/a\" equation='=MOD(DATA(\"/r/a\"),'/&gt;;</p>");
        assertTrue(text, text.contains("bad=7;"));
    }

    @Test
    public void textFormatsThatReadAsNumbersAreTakenAsWritten() throws Exception {
        String text = report("<p>pad=&lt;wr:out select=\"/r/a\" equation='=TEXT(DATA(\"/r/a\"),\"000\")'/&gt;;</p>"
            + "<p>dec=&lt;wr:out select=\"/r/a\" equation='=TEXT(DATA(\"/r/a\")/4,\"0.00\")'/&gt;;</p>");
        assertTrue(text, text.contains("pad=007;"));
        assertTrue(text, text.contains("dec=1.75;"));
    }

    @Test
    public void anEvaluateExpressionMayOpenWithAParenthesis() throws Exception {
        String text = report("<p>&lt;wr:forEach select=\"/r\" var=\"x\"&gt;</p>"
            + "<p>twice=&lt;wr:out evaluate='(${x}/a)*2'/&gt;;</p><p>&lt;/wr:forEach&gt;</p>");
        assertTrue(text, text.contains("twice=14;"));
    }

    @Test
    public void textFormatsTimesAndMixedDigitsAsExcelDoes() throws Exception {
        String text = report("<p>ten=&lt;wr:out select=\"/r/a\" equation='=TEXT(45000+10/24,\"h:mm:ss\")'/&gt;;</p>"
            + "<p>night=&lt;wr:out select=\"/r/a\" equation='=TEXT(0.25/24,\"h:mm\")'/&gt;;</p>"
            + "<p>secs=&lt;wr:out select=\"/r/a\" equation='=TEXT(1.5/1440,\"mm:ss\")'/&gt;;</p>"
            + "<p>mixed=&lt;wr:out select=\"/r/a\" equation='=TEXT(5.5,\"00-0.00\")'/&gt;;</p>");
        assertTrue(text, text.contains("ten=10:00:00;"));
        assertTrue(text, text.contains("night=0:15;"));
        assertTrue(text, text.contains("secs=01:30;"));
        assertTrue(text, text.contains("mixed=00-5.50;"));
    }
}
