package net.evsavo.env.printer;

import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFDraw;
import com.pdftron.pdf.Rect;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

import net.evsavo.document.ListWrapper;
import net.evsavo.env.Log;
import net.evsavo.env.PdfNetManager;

/**
 * Sends print jobs to a system or network printer according to the specified printer configuration. This class also contains
 * the data to be sent to the printer. This data is stored as a set of pages, each of which draws itself onto the Graphics
 * passed to it during printing.
 */
public class DocumentPrinter implements Pageable {

    /**
     * The name of the printer to send print jobs to
     */
    protected String printerName;

    /**
     * Stores a list of pages to be printed.
     * Each page paints itself onto the Graphics object it is given during the printing process.
     */
    private ListWrapper pages;

    /**
     *  If this property is set, it specifies the orientation of the page to be printed, to be passed to the printer.
     */
    public static final int PORTRAIT = 0;

    /**
     *  If this property is set, it specifies the orientation of the page to be printed, to be passed to the printer.
     */
    public static final int LANDSCAPE = 1;

    private PrinterConfiguration configuration;
    private HashPrintRequestAttributeSet settings;

    /**
     * Shared by all instances.
     */
    private static Log logger = Log.getLogger(DocumentPrinter.class);

    /**
     * Creates a new instance of a Document Printer
     * @param printer the name of the printer to print to
     * @param configuration the printer configuration to use
     */
    public DocumentPrinter(String printer, PrinterConfiguration configuration) {
        // The PDF library has to be initialized before any PDFDoc or PDFDraw is created in
        // printPdf.
        PdfNetManager.ensureInitialized();
        this.configuration = configuration;
        this.printerName = printer;
        pages = new ListWrapper();
    }

    /**
     * Adds a new Page to the set that will be sent to the printer
     * @param page The Page that is to be added to the set.
     */
    public void addPage(Page page) {
        pages.appendTail(page);
    }

    /**
     * Calls the printing methods of the Java AWT to deliver the print job to the printer.
     * @throws PrinterException if the printer cannot be found
     */
    public void print() throws PrinterException {
        PrintService printService = findPrintService();
        PrinterJob printJob = PrinterJob.getPrinterJob();

        try {
            printJob.setPrintService(printService);

            // A null or empty configured job name falls back to a fixed default.
            String jobName = configuration.getJobName() != null && !configuration.getJobName().isEmpty() ? configuration.getJobName() : "Fluent Reports";
            printJob.setJobName(jobName);

            printJob.setPageable(this);
            // Failures, including print errors, are only logged here and never reach the caller;
            // only a missing printer from findPrintService is thrown.
            printJob.print(configuration.getAttributeSet());
        } catch (Exception ex) {
            logger.warn("print()", ex);
        }
    }

    public void printPdf(byte[] pdfBytes) throws PrinterException {
        PrintService printService = findPrintService();
        PrinterJob printJob = PrinterJob.getPrinterJob();
        PDFDoc document = null;
        try {
            document = new PDFDoc(pdfBytes);
            PDFDraw draw = new PDFDraw();
            // Render resolution for each page drawn onto the printer Graphics.
            draw.setDPI(300);
            printJob.setPrintService(printService);
            String jobName = this.configuration.getJobName() != null && !this.configuration.getJobName().isEmpty() ? this.configuration.getJobName() : "Fluent Reports";
            printJob.setJobName(jobName);
            Printable printable = new PdfPagePrinter(document, draw);
            printJob.setPrintable(printable);

            HashPrintRequestAttributeSet printSettings = new HashPrintRequestAttributeSet();
            // Page size and margins are taken from the first page only and applied to the whole
            // job; a PDF with no pages fails here and is reported as a PrinterException.
            Rect pageMediaBox = document.getPage(1).getMediaBox();
            float pageWidth = (float)document.getPage(1).getPageWidth();
            float pageHeight = (float)document.getPage(1).getPageHeight();
            // Margin is the page size minus the media box size, in the same units the PDF library
            // reports.
            float marginX = pageWidth - (float)pageMediaBox.getWidth();
            float marginY = pageHeight - (float)pageMediaBox.getHeight();

            // PDODO: convert MediaPrintableArea to Media
            printSettings.add(new MediaPrintableArea(marginX / 72f, marginY / 72f, (pageWidth - marginX) / 72f, (pageHeight - marginY) / 72f, MediaPrintableArea.INCH));

            // Added to the configuration's attribute set, so the copies and duplex set on it stay.
            configuration.getSettings().addAll(printSettings);
            //do the actual printing !
            printJob.print(this.configuration.getAttributeSet());
        } catch (Exception ex){
            throw new PrinterException("Error printing document.", ex);
        } finally {
            try {
                // Closed in finally so the native document is released even when printing fails; a
                // close error is only logged so it cannot hide the original exception.
                if(document != null)
                    document.close();
            } catch (Exception ex){
                logger.error("Error closing print document", ex);
            }
        }
    }

    // an override point for sub classes
    protected PrintService findPrintService() throws PrinterException {
        PrintService printService = null;
        PrintService[] services = lookupPrintServices();
        if ((services == null) || (services.length < 1)) {
            throw new PrinterException("No local or network printers found.");
        }

        // Match ignores case, and with duplicate names the last match wins.
        for (int i = 0; i < services.length; i++) {
            if (services[i].getName().equalsIgnoreCase(printerName)) {
                printService = services[i];
            }
        }

        if (printService == null) {
            // The message lists every printer found so a wrong name can be corrected.
            String fnfMsg = "Cannot find printer "+ printerName + ".\n" +
                    "The following printers were found:\n";
            for (int i = 0; i < services.length; i++) {
                fnfMsg += services[i].getName() + "\n";
            }
            throw new PrinterException(fnfMsg);
        }

        return printService;
    }

    // an override point for sub classes
    protected PrintService[] lookupPrintServices() {
        return PrintServiceLookup.lookupPrintServices(null, null);
    }

    @Override
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        // Pages are counted from 0 in the order they were added.
        return ((Page)pages.get(pageIndex)).getPageFormat();
    }

    @Override
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
        return (Page)pages.get(pageIndex);
    }

    @Override
    public int getNumberOfPages() {
        return pages.size();
    }
}
