package net.evsavo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoException;
import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.io.IOUtils;

public class OfficeToPdfEngine implements IOutputBuilderEngine
{
    /**
     * Stays null if no executable was found at class load. The engine is then unavailable for the
     * whole run.
     */
    private static File officeExecutable = null;
    private static Log log = Log.getLogger(OfficeToPdfEngine.class);

    // find the executable on start. If cannot find it, just assume it isn't available.
    static {
        String filename = SystemWrapper.findOfficeToPdf();
        if (filename != null) {
            officeExecutable = new File(filename);
        }
    }

    /**
     * Returns if this engine is available (executable found) or not.
     */
    public static boolean isAvailable() {
        DebugException2.breakIfDebug();
        return officeExecutable != null;
    }

    @Override
    public boolean canBuild(ProcessReport report) {
        if (officeExecutable == null) return false;
        // only OpenXml templates to unencrypted, non PDF/A output
        return report.isTemplateTypeOpenXml()
                && report instanceof ProcessPdf
                && !((ProcessPdf) report).isPdfA()
                && StringUtils.isNullOrEmpty(((ProcessPdf) report).getOwnerPassword())
                && StringUtils.isNullOrEmpty(((ProcessPdf) report).getUserPassword());
    }

    @Override
    public void buildReport(ProcessReport report, Object data, InputStream sourceDocument, OutputStream generatedDocument) throws EvsavoException {

        try {
            // copy the source document to a temp file, so the process can open it.
            File srcFile = File.createTempFile("Evsavo_TempIntermediate_", "." + report.getTemplateTypeString());
            FileOutputStream tempFileOutStream = new FileOutputStream(srcFile);
            IOUtils.copy(sourceDocument, tempFileOutStream);
            tempFileOutStream.close();

            // make up a temp filename for the generated pdf
            File destFile = File.createTempFile("Evsavo_TempFinal_", ".pdf");

            // run the process
            ProcessBuilder procBuilder = new ProcessBuilder(
                    officeExecutable.getCanonicalPath(),
                    srcFile.getCanonicalPath(),
                    destFile.getCanonicalPath());
            // Merges stderr into stdout, so a single reader drains everything and the child cannot
            // block on a full pipe.
            procBuilder.redirectErrorStream(true);
            Process process = procBuilder.start();

            // Anything written to stdout/stderr will appear here.
            BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder buf = new StringBuilder();
            String s;
            // Reading to end of stream waits for the converter to close its output. Any output at
            // all is logged as an error.
            while ((s = inStreamReader.readLine()) != null)
                buf.append(s).append('\n');
            if (buf.length() > 0) {
                DebugException2.breakIfDebug();
                log.error("OfficeToPDF.exe:" + buf.toString());
            }

            // pipe the completed temp pdf to the ProcessReport's output stream, then tidy up the temp file.
            FileInputStream tempFileInputStream = new FileInputStream(destFile);
            // The PDF is copied whatever the converter printed. An empty or missing file only
            // fails here or yields empty output.
            IOUtils.copy(tempFileInputStream, generatedDocument);
            generatedDocument.flush();
            tempFileInputStream.close();

            // Temp files are deleted only on success. An exception leaves them behind.
            srcFile.delete();
            destFile.delete();

        } catch (Exception e) {
            log.error("buildReport() failed", e);
            throw new EvsavoException("buildReport error " + e.getMessage(), e);
        }
    }

    @Override
    public int getPageCount() {
        // Always reports one page, whatever the converter produced.
        return 1;
    }
}
