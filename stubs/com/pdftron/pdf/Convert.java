/*
 * STAND-IN for com.pdftron.pdf.Convert (PDFTron PDFNet SDK), not the real library. officeToPdf
 * hands on to LibreOffice's headless conversion (Debian: libreoffice-writer-nogui, -calc-nogui,
 * -impress-nogui) and loads the PDF it writes into the target document; the options are ignored.
 */
package com.pdftron.pdf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import com.pdftron.common.PDFNetException;

public final class Convert {

    private Convert() {
    }

    public static void officeToPdf(PDFDoc target, String officeFilePath, Object options) throws PDFNetException {
        Path dir = null;
        try {
            dir = Files.createTempDirectory("officeToPdf");
            // a profile of its own, so conversions running at the same time don't share one
            Process soffice = new ProcessBuilder("soffice", "-env:UserInstallation=" + dir.resolve("profile").toUri(),
                    "--headless", "--convert-to", "pdf", "--outdir", dir.toString(), officeFilePath).redirectErrorStream(true).start();
            String log = new String(soffice.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            soffice.waitFor();
            String name = new File(officeFilePath).getName();
            Path pdf = dir.resolve(name.replaceFirst("\\.[^.]*$", "") + ".pdf");
            if (!Files.isRegularFile(pdf))
                throw new PDFNetException("Office to PDF conversion of " + officeFilePath + " failed: " + log);
            target.load(Files.readAllBytes(pdf));
        } catch (IOException | InterruptedException e) {
            throw new PDFNetException("Office to PDF conversion of " + officeFilePath + " failed: " + e.getMessage(), e);
        } finally {
            if (dir != null)
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                } catch (IOException e) {
                    // a temp folder left behind
                }
        }
    }
}
