package net.evsavo.format.postscript;

import java.io.IOException;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.graphics2D.Graphics2DOutputBuilder;
import net.evsavo.xmlreport.ProcessPostScript;

/*
 * This class controls the output functions
 *
 */
public class PostScriptOutputBuilder extends Graphics2DOutputBuilder {


    /**
     * Creates an output builder that outputs to a stream.
     *
     * @param wrDoc    the parsed Evsavo document.
     * @param fs       the output stream.
     * @param process  the settings/parameters controlling the run.
     * @throws IOException            if there is I/O problem reading the template.
     * @throws net.evsavo.env.xml.TinyException         if there is an XML format problem reading the template.
     * @throws net.evsavo.format.TemplateParseException for general parsing errors.
     */
    public PostScriptOutputBuilder(net.evsavo.document.Document wrDoc, java.io.OutputStream fs, ProcessPostScript process)
            throws IOException, OutputLimitationException, net.evsavo.env.xml.TinyException, net.evsavo.format.TemplateParseException {
        // The renderer is created before the superclass constructor runs, so it cannot use
        // anything the builder sets up.
        super(wrDoc, process, new PostScriptRenderer(wrDoc, fs, process));
    }

    @Override
    public void writeField(net.evsavo.document.element.field.ElementField field) throws IOException, OutputLimitationException {
        // Only PRINT fields carry raw PostScript; every other field type is rendered normally.
        if (!(field instanceof net.evsavo.document.element.field.ElementFieldPrint))
            super.writeField(field);
        else {
            String command = field.getInstruction();
            command = command.trim();
            // The keyword is matched only in all-upper or all-lower case, and 5 is the length of
            // "PRINT".
            if (command.startsWith("PRINT") || command.startsWith("print"))
                command = command.substring(5).trim();

            // After the \p switch, the next space-separated token is an argument and is dropped.
            // If there is no space, indexOf gives -1, so pos+1 is 0 and nothing more is removed.
            if (command.startsWith("\\p")) {
                command = command.substring(2).trim();
                int pos = command.indexOf(' ');
                command = command.substring(pos + 1).trim();
            }

            // 14 is the length of "\* MERGEFORMAT".
            if (command.endsWith("\\* MERGEFORMAT"))
                command = command.substring(0, command.length() - 14).trim();

            // Only one matching pair of outer quotes is removed; the text in between is written
            // verbatim.
            if (command.startsWith("\"") && command.endsWith("\""))
                command = command.substring(1, command.length() - 1);

            ((PostScriptRenderer)pageWriter).writeCommand(command);
        }
    }
}
