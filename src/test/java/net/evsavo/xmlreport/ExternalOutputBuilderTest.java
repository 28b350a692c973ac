package net.evsavo.xmlreport;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

import com.itextpdf.text.pdf.PdfReader;

import net.evsavo.env.PDFTronOutputBuilder;
import net.evsavo.util.OfficeToPdfEngine;

/**
 * Job 54: a PDF report made by an external output builder from the report written as DOCX. Both
 * converters (the OfficeToPDF.exe stand-in and PDFTron's stand-in) hand on to LibreOffice, whose
 * name stands in the PDF's producer.
 */
public class ExternalOutputBuilderTest {

    private static void assertConverted(ProcessPdf proc, ByteArrayOutputStream out) throws Exception {
        Templates.run(proc);
        PdfReader reader = new PdfReader(out.toByteArray());
        String producer = reader.getInfo().get("Producer");
        assertTrue(producer, producer.contains("LibreOffice"));
        Templates.assertFilled(Templates.pdfText(reader));
    }

    /** OfficeToPdfEngine, named by the setting output.builder; the setting OfficeToPdf.exe points at the stand-in. */
    @Test
    public void officeToPdfEngine() throws Exception {
        System.setProperty(SystemProperties.OFFICE_TO_PDF, new File("stubs/officetopdf/OfficeToPDF.exe").getAbsolutePath());
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ProcessPdf proc = Templates.openPdf(ProcessPdf.class, Templates.docx(Templates.LINES), out);
            proc.getProperties().set(ReportProperties.USE_EXTERNAL_OUTPUT_BUILDER, true);
            proc.getProperties().set(ReportProperties.OUTPUT_BUILDER, OfficeToPdfEngine.class.getName());
            assertConverted(proc, out);
        } finally {
            System.clearProperty(SystemProperties.OFFICE_TO_PDF);
        }
    }

    /** PDFTronOutputBuilder, set by the call. */
    @Test
    public void pdfTronOutputBuilder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProcessPdf proc = Templates.openPdf(ProcessPdf.class, Templates.docx(Templates.LINES), out);
        proc.setUseExternalOutputBuilder(true);
        proc.setOutputBuilder(new PDFTronOutputBuilder());
        assertConverted(proc, out);
    }
}
