/*
 * Turns an office document stream into a PDF by staging it in temporary files and running the
 * com.pdftron converter. buildReport writes the source stream to a temp file whose suffix is the
 * report's template type, converts it into a second temp file, copies that PDF to the output
 * stream and deletes both files in finally. convertToPdf stores the page count in an instance
 * field, so getPageCount reports the latest build on this instance and 1 before any build.
 * canBuild accepts only ProcessPdf reports.
 */
package net.evsavo.env;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Convert;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.sdf.SDFDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.util.Pair;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.io.IOUtils;

public class PDFTronOutputBuilder implements IOutputBuilderEngine {

    private static final Log logger = Log.getLogger(PDFTronOutputBuilder.class);

    /**
     * Calls PdfNetManager.ensureInitialized in the constructor, so it runs before any conversion
     * on this instance can start.
     */
    public PDFTronOutputBuilder() {
        PdfNetManager.ensureInitialized();
    }

    @Override
    public void buildReport(ProcessReport report, Object data, InputStream sourceDocument, OutputStream generatedDocument) throws EvsavoException {
        Pair<File, File> tempFiles = null;

        try {
            tempFiles = createTempFiles(report);

            File officeFile = tempFiles.first;
            File pdfFile = tempFiles.second;

            try (FileOutputStream out = new FileOutputStream(officeFile)) {
                IOUtils.copy(sourceDocument, out);
            }

            convertToPdf(officeFile, pdfFile);

            try (FileInputStream in = new FileInputStream(pdfFile)) {
                IOUtils.copy(in, generatedDocument);
            }
        } catch (PDFNetException | IOException ex) {
            // Library and I/O failures are both wrapped so callers only deal with
            // EvsavoException.
            throw new EvsavoException(ex.getLocalizedMessage(), ex);
        } finally {
            // tempFiles stays null when createTempFiles threw, and then there is nothing to
            // delete.
            if (tempFiles != null) {
                deleteFile(tempFiles.first);
                deleteFile(tempFiles.second);
            }
        }
    }

    @Override
    public boolean canBuild(ProcessReport report) {
        return (report instanceof ProcessPdf);
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    private void convertToPdf(File officeFile, File pdfFile) throws PDFNetException {
        PDFDoc pdfdoc = new PDFDoc();
        // The source file is passed by absolute path with null conversion options, and the result
        // is saved to the second temp file in incremental mode.
        Convert.officeToPdf(pdfdoc, officeFile.getAbsolutePath(), null);
        pdfdoc.save(pdfFile.getAbsolutePath(), SDFDoc.SaveMode.INCREMENTAL, null);

        // save the generated PDF page count
        pageCount = pdfdoc.getPageCount();

        // The page count is read before close, because the document cannot be queried after it is
        // closed.
        pdfdoc.close();
    }

    private Pair<File, File> createTempFiles(ProcessReport report) throws IOException {
        String tempFilePrefix = "Evsavo_TempIntermediate_";

        File officeFile = File.createTempFile(tempFilePrefix, "." + report.getTemplateTypeString());
        File pdfFile = File.createTempFile(tempFilePrefix, ".pdf");

        return new Pair<>(officeFile, pdfFile);
    }

    private void deleteFile(File file) {
        if (file != null && !file.delete()) {
            logger.warn(file.getAbsolutePath() + ": unable to delete");
        }
    }

    /**
     * Starts at 1 and is overwritten by every successful conversion.
     */
    private int pageCount = 1;
}
