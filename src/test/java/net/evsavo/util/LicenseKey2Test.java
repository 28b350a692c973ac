package net.evsavo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseKey2Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int refusalCode(String path) throws Exception {
        try {
            LicenseKey2.main(new String[]{path});
        } catch (LicenseException ex) {
            return ex.getCode();
        }
        fail(path + " was read as a licence");
        return 0;
    }

    @Test
    public void aFileThatIsNotALicenceIsRefused() throws Exception {
        File madeUp = tmp.newFile("made-up.uue");
        Files.write(madeUp.toPath(), "this is a made-up file, not a licence of any kind at all".getBytes(StandardCharsets.US_ASCII));
        assertEquals(2, refusalCode(madeUp.getPath()));
        assertEquals(9, refusalCode(new File(tmp.getRoot(), "absent.uue").getPath()));
    }
}
