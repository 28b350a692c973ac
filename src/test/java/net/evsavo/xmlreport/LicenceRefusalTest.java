package net.evsavo.xmlreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.evsavo.util.LicenseException;
import net.evsavo.util.UUEncode;

/** With no licence present, the report API and the tools stop at the licence check. */
public class LicenceRefusalTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportAndToolStopWithoutALicence() throws Exception {
        try {
            new ProcessPdf(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
            fail("a report was started without a licence");
        } catch (LicenseException ex) {
            assertEquals(1, ex.getCode());
        }

        File src = tmp.newFile("in.txt");
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        File dest = new File(tmp.getRoot(), "out.uue");
        try {
            UUEncode.main(new String[]{src.getPath(), dest.getPath()});
            fail("a tool ran without a licence");
        } catch (LicenseException ex) {
            assertEquals("License error 1", ex.getMessage());
        }
        assertFalse(dest.exists());
    }
}
