package net.evsavo.xmlreport;

import java.io.OutputStream;
import java.util.Map;

/**
 * A simple class representing the output report and number of pages.
 */
public class BatchResult {
    private OutputStream output;
    private int numPages;
    private Map<String,String> batchParameters;

    /**
     * The stream and map are stored as passed, not copied, so later changes to the map show
     * through getBatchParameters.
     */
    public BatchResult(OutputStream report, int numPages, Map<String,String> batchParameters) {
        output = report;

        this.numPages = numPages;

        this.batchParameters = batchParameters;
    }

    /**
     * @return An output stream for where the generated report was written to.
     */
    public OutputStream getOutput() {
        // The stream is returned as is; this class neither flushes nor closes it.
        return output;
    }

    /**
     * @return How many pages were generated.
     */
    public int getNumPages() {
        return numPages;
    }

    /**
     * @return A Map of &lt;batch-parameter&gt; items in the batch that generated this report.
     */
    public Map<String,String> getBatchParameters() {
        return batchParameters;
    }


}
