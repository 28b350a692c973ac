/*
 * Renders the document to PDF through iTextOutputBuilder and prints the result as one job: flush
 * completes the PDF, then sends its bytes to a DocumentPrinter. The constructor picks the
 * first-page printer when one is set, otherwise the regular one, and records the page layout from
 * the header's section. drawBorder keeps that layout in step with each border before handing the
 * call to the parent.
 */
package net.evsavo.format.printer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.evsavo.document.Document;
import net.evsavo.document.RgbColor;
import net.evsavo.env.Log;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.env.printer.DocumentPrinter;
import net.evsavo.env.printer.Page;
import net.evsavo.env.printer.PolyLine;
import net.evsavo.env.printer.PrinterException;
import net.evsavo.format.DocumentRenderer;
import net.evsavo.format.pdf.iTextOutputBuilder;
import net.evsavo.xmlreport.ProcessPrinter;
import net.evsavo.xmlreport.ProcessPrinterAPI;

/**
 * Builds the output as a PDF and sends it to a printer.
 */
public class PrintingPdfOutputBuilder extends iTextOutputBuilder implements DocumentRenderer {

    private static Log log = Log.getLogger(PrintingPdfOutputBuilder.class);
    private PrinterOutputBuilder parentBuilder;

    /** Document  being printed to. */
    private DocumentPrinter printer;
    private Page printerWriter;

    /** Document being printed. */
    private Document document;

    private PageProperties pageLayout;

    private float lineWidth = 0;

    /** Tells if the path is open. */
    private boolean pathOpen = false;
    private ProcessPrinterAPI processApi;
    private float dashOffset;
    private float miterLimit;
    private Color strokeColor = Color.black;
    private PolyLine currentPath = new PolyLine();
    private Color fillColor = Color.white;

    /**
     * Creates a new output document. This will declare one default page and prepare for printer.
     *
     * @param wrDoc the document the output is being built for.
     */
    public PrintingPdfOutputBuilder(final Document wrDoc, final ProcessPrinter process)  throws IOException {
        // The parent builder is set up before the Android check runs; null is passed as its second
        // argument.
        super(wrDoc, null, process);

        if (SystemWrapper.isAndroid())
            throw  new UnsupportedOperationException("Printer output is not supported on Android (no java.awt.* support)");

        document = wrDoc;
        this.processApi = process;
        printer = new DocumentPrinter(process.getFirstPagePrinter() != null ? process.getFirstPagePrinter() : process.getPrinter(), process.getPrinterConfiguration());

        // PageProperties takes height before width, the same order used in drawBorder.
        pageLayout = new PageProperties(wrDoc.getHeader().getSection().getPaperHeight().getValue(),
                                              wrDoc.getHeader().getSection().getPaperWidth().getValue(),
                                              wrDoc.getHeader().getSection().computeLeftMargin(1),
                                              wrDoc.getHeader().getSection().computeRightMargin(1),
                                              wrDoc.getHeader().getSection().getMarginTop(),
                                              wrDoc.getHeader().getSection().getMarginBottom());

        // reset is not declared in this class, so this calls the inherited implementation, after
        // printer and pageLayout have been assigned.
        reset();
    }

    @Override
    public void drawBorder(final int width, final int height, int leftMargin, int rightMargin,  int topMargin,
                           int bottomMargin, RgbColor background)
    {
        // The layout is stored before the parent draws the border, with width and height passed in
        // PageProperties' order of height first.
        pageLayout =  new PageProperties(height, width, leftMargin, rightMargin, topMargin, bottomMargin);
        super.drawBorder(width, height, leftMargin, rightMargin, topMargin, bottomMargin, background);
    }

    @Override
    public boolean hasContent() {
        // Always false, as is isEmpty.
        return false;
    }

    /**
     * Flush - writes the PDF document and sends it to the printer.
     */
    @Override
    public void flush() {
        try {
            // The parent flush has to finish the PDF before its bytes are read. outputStream must
            // be a ByteArrayOutputStream or the cast throws ClassCastException, and only
            // PrinterException is wrapped here.
            super.flush();
            printer.printPdf(((ByteArrayOutputStream) outputStream).toByteArray());
        } catch (PrinterException ex) {
            throw new EvsavoRuntimeException("An error occurred while printing the report.", ex);
        }
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
