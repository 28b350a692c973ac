package net.evsavo.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.evsavo.env.xml.TinyException;

public class ChartXmlSupportTest {

    /**
     * A bar chart with one series named "Old" holding one point; the tool must replace it with its
     * own sample data, so "Old" may not survive.
     */
    private static final String CHART = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">"
        + "<c:chart><c:plotArea><c:layout/><c:barChart><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/>"
        + "<c:ser><c:idx val=\"0\"/><c:order val=\"0\"/><c:tx><c:v>Old</c:v></c:tx>"
        + "<c:val><c:numRef><c:f>Sheet1!$B$2</c:f><c:numCache><c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>1</c:v></c:pt></c:numCache></c:numRef></c:val>"
        + "</c:ser><c:axId val=\"1\"/><c:axId val=\"2\"/></c:barChart>"
        + "<c:catAx><c:axId val=\"1\"/><c:axPos val=\"b\"/><c:crossAx val=\"2\"/></c:catAx>"
        + "<c:valAx><c:axId val=\"2\"/><c:axPos val=\"l\"/><c:crossAx val=\"1\"/></c:valAx>"
        + "</c:plotArea></c:chart></c:chartSpace>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test gets a fresh temporary folder, so the fixed name "out.xml" never collides across
     * tests.
     */
    private File run(String chartXml) throws Exception {
        File in = tmp.newFile();
        File out = new File(tmp.getRoot(), "out.xml");
        Files.write(in.toPath(), chartXml.getBytes(StandardCharsets.UTF_8));
        ChartXmlSupport.main(new String[]{in.getPath(), out.getPath()});
        return out;
    }

    @Test
    public void fillsAChartWithTheSampleData() throws Exception {
        String xml = new String(Files.readAllBytes(run(CHART).toPath()), StandardCharsets.UTF_8);
        // The -1 limit keeps trailing empty pieces, so pieces minus one always counts the
        // occurrences, e.g. "a<c:ser>b<c:ser>" gives 3 pieces, so 2 series.
        assertEquals(6, xml.split("<c:ser>", -1).length - 1);
        assertTrue(xml.contains("<c:v>Series 6</c:v>"));
        assertTrue(xml.contains("<c:v>category 2</c:v>"));
        assertFalse(xml.contains("Old"));
    }

    @Test
    public void malformedChartXmlIsRefused() throws Exception {
        try {
            // Cutting before "</c:chart>" leaves chart and chartSpace unclosed, which the reader
            // must refuse.
            run(CHART.substring(0, CHART.indexOf("</c:chart>")));
            fail("malformed chart xml was read");
        } catch (TinyException expected) {
        }
    }

    /**
     * Chart XML is UTF-8: the tool reads it as UTF-8 whatever the platform's default charset, so a
     * title that is not ASCII comes out as it went in (run in a JVM whose default charset is ASCII).
     */
    @Test
    public void readsTheChartAsUtf8() throws Exception {
        File in = tmp.newFile();
        File out = new File(tmp.getRoot(), "out.xml");
        String title = "<c:title><c:tx><c:rich><a:p xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><a:r>"
                + "<a:t>Ums\u00e4tze \u20ac</a:t></a:r></a:p></c:rich></c:tx></c:title>";
        Files.write(in.toPath(), CHART.replace("<c:chart>", "<c:chart>" + title).getBytes(StandardCharsets.UTF_8));
        // A separate JVM is needed because file.encoding only takes effect at JVM start; inheritIO
        // keeps the child from blocking on a full output pipe.
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=US-ASCII", "-cp",
                System.getProperty("java.class.path"), ChartXmlSupport.class.getName(), in.getPath(), out.getPath()).inheritIO().start();
        assertEquals(0, java.waitFor());
        // Decoded as UTF-8 explicitly so this JVM's own default charset cannot hide a wrong
        // encoding.
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("<a:t>Ums\u00e4tze \u20ac</a:t>"));
    }
}
