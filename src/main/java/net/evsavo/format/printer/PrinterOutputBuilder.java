/*
 * Chooses the page renderer for printing and hands it to PageOutputBuilder: PrinterPageOutput,
 * which draws directly, in legacy printer mode, and PrintingPdfOutputBuilder otherwise.
 */
package net.evsavo.format.printer;

import java.io.IOException;

import net.evsavo.document.Document;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.xmlreport.ProcessPrinter;

/**
 * Output builder that sends the report to a printer.
 */
public class PrinterOutputBuilder extends PageOutputBuilder {
    public PrinterOutputBuilder(Document wrDoc, ProcessPrinter process) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        super(wrDoc, process, process.isUseLegacyPrinterMode() ? new PrinterPageOutput(wrDoc, process) : new PrintingPdfOutputBuilder(wrDoc, process));

        // Both renderer constructors run the same Android check, so on Android the exception is
        // raised while the super argument is built.
        if (SystemWrapper.isAndroid())
            throw  new UnsupportedOperationException("Printer output is not supported on Android (no java.awt.* support)");
    }
}
