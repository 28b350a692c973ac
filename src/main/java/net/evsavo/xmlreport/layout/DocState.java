/*
 * Bundles the settings that stay fixed for one layout pass: the process report, the document
 * header, the font measurer and the hyphenation flag. The constructor sets them once and the
 * getters only read them.
 */
package net.evsavo.xmlreport.layout;

import net.evsavo.document.DocHeader;
import net.evsavo.xmlreport.FontMeasurer;
import net.evsavo.xmlreport.ProcessReport;

public class DocState {
    private FontMeasurer formatter = null;
    private ProcessReport process;
    private DocHeader header = null;
    private boolean hyphenateBreaks;

    public DocState(ProcessReport process, DocHeader header, FontMeasurer formatter, boolean hyphenateBreaks) {
        this.process = process;
        this.header = header;
        this.formatter = formatter;
        this.hyphenateBreaks = hyphenateBreaks;
    }

    /**
     * Copies all four fields from src, so the measurer, process and header objects are shared with
     * src rather than duplicated.
     */
    public DocState(DocState src) {
        this.formatter = src.formatter;
        this.process = src.process;
        this.header = src.header;
        this.hyphenateBreaks = src.hyphenateBreaks;
    }

    public FontMeasurer getFormatter() {
        return formatter;
    }

    public ProcessReport getProcess() {
        return process;
    }

    public DocHeader getHeader() {
        return header;
    }

    public boolean getHyphenateBreaks() {
        return hyphenateBreaks;
    }
}
