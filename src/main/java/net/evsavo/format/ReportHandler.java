package net.evsavo.format;

import net.evsavo.xmlreport.ReportProperties;

/**
 * Abstract report handler that adds progress and completion callbacks.
 */
public abstract class ReportHandler extends BaseFormat {
    /**
     * Progress and finish calls are left to each concrete handler.
     */
    protected ReportHandler(ReportProperties properties) {
        super(properties);
    }

    /**
     * Sets progress.
     * @param progress
     */
    public abstract void setProgress(int progress) ;

    /**
     * Called when the report is finished.
     */
    public abstract void finish() ;
}
