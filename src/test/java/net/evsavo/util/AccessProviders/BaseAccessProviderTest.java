package net.evsavo.util.AccessProviders;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class BaseAccessProviderTest {

    private static final String EMBEDDED = "AccessProvider=EmbeddedResource;Url=net/evsavo/util/AccessProviders/embedded.txt;Resource=";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String mainOutput(String connectionString) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            BaseAccessProvider.main(new String[]{connectionString});
        } finally {
            System.setOut(old);
        }
        return buf.toString("UTF-8");
    }

    private static void assertContent(String expected, String output) {
        assertTrue(output, output.contains("url content:" + System.lineSeparator() + expected));
    }

    @Test
    public void readsAFileByItsPath() throws Exception {
        File file = tmp.newFile("data.xml");
        Files.write(file.toPath(), "<r>file</r>".getBytes(StandardCharsets.UTF_8));
        assertContent("<r>file</r>", mainOutput("Url=" + file.getAbsolutePath()));
    }

    @Test
    public void readsOverHttpOnLoopback() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data.xml", exchange -> {
            byte[] body = "<r>http</r>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "Url=http://127.0.0.1:" + server.getAddress().getPort();
            assertContent("<r>http</r>", mainOutput(base + "/data.xml"));
            try {
                mainOutput(base + "/absent.xml");
                fail("a missing page was read");
            } catch (IOException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().contains("404"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void readsAnEmbeddedResource() throws Exception {
        assertContent("embedded resource text", mainOutput(EMBEDDED + "thread"));
    }

    @Test
    public void missingOrUnsupportedResourcesFail() throws Exception {
        try {
            mainOutput("Url=" + new File(tmp.getRoot(), "absent.xml").getAbsolutePath());
            fail("a missing file was read");
        } catch (FileNotFoundException expected) {
        }
        try {
            mainOutput(EMBEDDED + "disk");
            fail("an unknown resource kind was read");
        } catch (IllegalArgumentException ex) {
            assertTrue(ex.getMessage().contains("disk"));
        }
    }
}
