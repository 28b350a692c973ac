/*
 * Declares the settings a printing report engine exposes: the target printer and tray, a separate
 * printer and tray for the first page, the copy count, the job name and duplex mode, plus the
 * printer configuration object behind them.
 */
package net.evsavo.xmlreport;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.printer.PrinterConfiguration;

/**
 * A print only API.
 */
public interface ProcessPrinterAPI extends ProcessReportAPI {

    public void setPrinter(String printer);

    public String getPrinter();

    public void setCopies(int copies);

    public int getCopies();

    public void setTray(int tray);

    public int getTray();

    public void setFirstPagePrinter(String printer);

    public String getFirstPagePrinter();

    public void setFirstPageTray(int tray);

    public int getFirstPageTray();

    public PrinterConfiguration getPrinterConfiguration();

    public void setJobName(String name);

    public String getJobName();

    /**
     * Callers must handle OutputLimitationException, which this method declares.
     */
    public void setDuplex(PrinterConfiguration.Duplex value) throws OutputLimitationException;

    public PrinterConfiguration.Duplex getDuplex();
}
