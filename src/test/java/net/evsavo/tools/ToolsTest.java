package net.evsavo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.evsavo.util.LicenseException;

/** The command-line tools in net.evsavo.tools, each run through its own main as its users run it. */
public class ToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PrintStream realOut = System.out;
    private final PrintStream realErr = System.err;
    private ByteArrayOutputStream out;
    private ByteArrayOutputStream err;

    @Before
    public void capture() {
        out = new ByteArrayOutputStream();
        err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        System.setOut(realOut);
        System.setErr(realErr);
    }

    private String out() {
        synchronized (out) {
            return out.toString();
        }
    }

    @Test
    public void checkJdbcOpensMariaDbAndPostgreSql() {
        CheckJdbc.main(new String[]{"org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/evsavo", "evsavo", "evsavo"});
        CheckJdbc.main(new String[]{"org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/evsavo", "evsavo", "evsavo"});
        String text = out();
        assertEquals(err.toString(), "", err.toString());
        assertTrue(text, text.contains("database jdbc:mariadb://127.0.0.1:3306/evsavo successfully opened!"));
        assertTrue(text, text.contains("database jdbc:postgresql://127.0.0.1:5432/evsavo successfully opened!"));
        assertEquals(text, 2, text.split("All database test operations successful!", -1).length - 1);
    }

    @Test
    public void checkJdbcGivesUsageOnWrongArgumentCount() {
        CheckJdbc.main(new String[]{"org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/evsavo", "evsavo"});
        assertEquals("usage: CheckJdbc jdbc_class database_name [username password]" + System.lineSeparator()
                + "       CheckJdbc -?" + System.lineSeparator(), err.toString());
        assertEquals("", out());
    }

    @Test
    public void cleanTemplatesStopsAtTheLicenceCheck() throws Exception {
        File template = tmp.newFile("report.docx");
        Files.write(template.toPath(), new byte[]{'P', 'K', 3, 4});
        File outDir = tmp.newFolder("cleaned");
        try {
            CleanTemplates.main(new String[]{template.getPath(), outDir.getPath()});
            fail("CleanTemplates ran without a licence");
        } catch (LicenseException ex) {
            assertEquals("License error 1", ex.getMessage());
        }
        assertEquals(0, outDir.list().length);
        assertFalse(out(), out().contains("Cleaning templates:"));
    }

    @Test
    public void listNetAddressPrintsAnAddressOfThisMachine() throws Exception {
        ListNetAddress.main(new String[0]);
        String text = out();
        Matcher m = Pattern.compile("local address = (\\S+)").matcher(text);
        assertTrue(text, m.find());
        InetAddress addr = InetAddress.getByName(m.group(1));
        assertTrue(text, addr.isLoopbackAddress() || NetworkInterface.getByInetAddress(addr) != null);
        assertTrue(text, text.contains("All IP addresses:" + System.lineSeparator() + "     "));
    }

    @Test(timeout = 60000)
    public void listServersPrintsTheServersThatAnswer() throws Exception {
        System.setProperty("multicast.address", "127.0.0.1");
        try (DatagramSocket responder = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            responder.setSoTimeout(200);
            Thread answering = new Thread(() -> {
                byte[] buf = new byte[1024];
                while (!responder.isClosed()) {
                    try {
                        DatagramPacket q = new DatagramPacket(buf, buf.length);
                        responder.receive(q);
                        String cmd = new String(q.getData(), 0, q.getLength(), StandardCharsets.US_ASCII);
                        if (cmd.startsWith("XWR ") && cmd.contains("cmd=QUERY")) {
                            byte[] xwr = "XWR cmd=SERVER;version=20.1.0;cert=0;product=1;ex-product=1;ex-platform=1"
                                    .getBytes(StandardCharsets.US_ASCII);
                            byte[] old = "WR:SERVER:19.0".getBytes(StandardCharsets.US_ASCII);
                            responder.send(new DatagramPacket(xwr, xwr.length, q.getSocketAddress()));
                            responder.send(new DatagramPacket(old, old.length, q.getSocketAddress()));
                        }
                    } catch (SocketTimeoutException ex) {
                        // poll again until closed
                    } catch (Exception ex) {
                        return;
                    }
                }
            });
            answering.setDaemon(true);
            answering.start();

            Thread tool = new Thread(() -> {
                try {
                    ListServers.main(new String[]{"-p" + responder.getLocalPort()});
                } catch (Exception ex) {
                    // interrupted to stop its endless loop
                }
            });
            tool.setDaemon(true);
            tool.start();

            String xwrLine = "  Fluent Java Engine version 20.1.0 at 127.0.0.1 (";
            String oldLine = " version 19.0 at 127.0.0.1 (";
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end && !(out().contains(xwrLine) && out().contains(oldLine)))
                Thread.sleep(100);
            tool.interrupt();
            String text = out();
            assertTrue(text, text.contains("Listening for report servers on port " + responder.getLocalPort()));
            assertTrue(text, text.contains(xwrLine));
            assertTrue(text, text.contains(oldLine));
        } finally {
            System.clearProperty("multicast.address");
        }
    }

    @Test
    public void showFontsStopsAtTheLicenceCheck() throws Exception {
        try {
            ShowFonts.main(new String[0]);
            fail("ShowFonts ran without a licence");
        } catch (LicenseException ex) {
            assertEquals("License error 1", ex.getMessage());
        }
        assertEquals("", out());
    }

    @Test
    public void systemTestProcessesItsBitmaps() throws Exception {
        SystemTest.main(new String[0]);
        String text = out();
        assertTrue(text, text.contains("Testing processing bitmaps - one at a time" + System.lineSeparator()
                + "  all bitmaps processed successfully"));
        assertFalse(err.toString(), err.toString().contains("image_"));
    }

    @Test
    public void systemTestOnAFolderWithoutBitmapsReportsNoSuccess() throws Exception {
        File empty = tmp.newFolder("no_bitmaps");
        SystemTest.main(new String[]{empty.getPath()});
        assertTrue(err.toString(), err.toString().contains("  ERROR - could not load file: " + empty.getPath() + "/image_8.bmp"));
        assertTrue(out(), out().contains("Testing bitmap speed"));
        assertFalse(out(), out().contains("all bitmaps processed successfully"));
    }

    /** Runs SystemTest with Arial and Times Roman resolving to their metric twins (Liberation), in a JVM of its own so the fonts stay there. */
    public static class WithMetricTwins {
        public static void main(String[] args) throws Exception {
            com.itextpdf.text.FontFactory.register(args[0] + "LiberationSans-Regular.ttf", "Arial");
            com.itextpdf.text.FontFactory.register(args[0] + "LiberationSerif-Regular.ttf", "Times Roman");
            SystemTest.main(new String[0]);
        }
    }

    @Test
    public void systemTestJavaAndInternalFontMetricsAgree() throws Exception {
        String fonts = "/usr/share/fonts/truetype/liberation2/";
        org.junit.Assume.assumeTrue(new File(fonts + "LiberationSans-Regular.ttf").isFile() && new File(fonts + "LiberationSerif-Regular.ttf").isFile());
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                WithMetricTwins.class.getName(), fonts).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String text = new String(run.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(text, 0, run.waitFor());
        assertFalse(text, text.contains("ERROR - Arial") || text.contains("ERROR - Times Roman"));
    }

    @Test
    public void xmlPerfEvaluatesTheXpathOnTheFile() throws Exception {
        File xml = tmp.newFile("orders.xml");
        Files.write(xml.toPath(), ("<orders><order><total>1.5</total></order><order><total>3.25</total></order>"
                + "<order><total>10</total></order></orders>").getBytes(StandardCharsets.UTF_8));
        XmlPerf.main(new String[]{xml.getPath(), "sum(/orders/order/total)"});
        String text = out();
        assertTrue(text, text.contains("calling valueOf( sum(/orders/order/total) )"));
        assertTrue(text, text.contains("value = 14.75" + System.lineSeparator() + "all done"));
    }
}
