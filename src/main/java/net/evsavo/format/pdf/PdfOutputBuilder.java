/*
 * Builds PDF output for a document by handing the page layout work to the shared page builder. An
 * iText-specific builder writes to the given stream. Symbols are drawn as hyphen text.
 */
package net.evsavo.format.pdf;

import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.Document;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.xmlreport.ProcessPdf;

public class PdfOutputBuilder extends PageOutputBuilder {

    public PdfOutputBuilder(Document rtfDoc, OutputStream file, ProcessPdf process)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // The iText builder receives the same document, stream and process as the base builder.
        super(rtfDoc, process, new iTextOutputBuilder(rtfDoc, file, process));
    }


    @Override
    public void writeSymbol(ElementSymbol elem) throws IOException, OutputLimitationException, TemplateParseException, InvalidImportException {
        // both symbol types are rendered as a plain hyphen; type 1 only when displayed
        switch (elem.getSymbolType()) {
            case 1:
                // A type 1 symbol that is not displayed produces no output.
                if (elem.isDisplay())
                {
                    ElementText elemT = new ElementText(elem);
                    elemT.setText("-");

                    writeDisplay(elemT);
                }
                break;

            case 2:
                ElementText elemT = new ElementText(elem);
                elemT.setText("-");

                writeDisplay(elemT);
                break;

            // Symbol types other than 1 and 2 are dropped silently.
            default:
                break;
        }
    }
}
