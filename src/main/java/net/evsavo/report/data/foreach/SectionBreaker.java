/*
 * Starts a new output section when a foreach tag's break attribute asks for one. handleBreak picks
 * the section from that attribute, then the document format picks how it is inserted. For Word,
 * Excel and PowerPoint, the section is added to the shared ReportContext body and becomes the
 * current section. Where output was inside a table, textbox or paragraph, duplicates of those
 * containers are processed again, outermost first, so output continues in the same structure.
 * Table positions come from the TableExpander shared with the caller.
 */
package net.evsavo.report.data.foreach;

import java.io.IOException;
import java.util.ListIterator;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ReportContext;
import net.evsavo.report.data.TableExpander;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;

public class SectionBreaker {
    private final static Log log = Log.getLogger(SectionBreaker.class);

    private final ReportContext context;
    private final TableExpander bodyState;

    public SectionBreaker(ReportContext context, TableExpander bodyState) {
        this.context = context;
        this.bodyState = bodyState;
    }

    public void handleBreak(ForEachTag tag, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        // Lowercased so the keywords match in any case.
        String brk = tag.getAttribute("break").toLowerCase();
        ElementSection sect = null;
        switch (brk) {
            case "sheet":
                sect = new ElementWorksheet(context.getSection(), "Sheet1");
                break;
            case "page":
                // For page, the document's elements are scanned from the start. A break is made
                // only once something other than an empty paragraph exists, so leading empty
                // paragraphs alone never trigger one.
                ListIterator li = context.getDocument().getIterator();
                boolean firstContent = true;
                while (li.hasNext() && firstContent) {
                    Element el = (Element) li.next();
                    switch (el.getType()) {
                        case Element.TYPE_PARA:
                            ElementPara para = (ElementPara) el;
                            if (!(para.isEmptyOrChar()))
                                firstContent = false;
                            break;
                        default:
                            firstContent = false;
                            break;
                    }
                }
                if (!firstContent)
                    sect = createSection(1, context);
                break;
            case "even":
                // The case label picks the break type passed to setPageBreak: page is 1, even is
                // 2, odd is 3.
                sect = createSection(2, context);
                break;
            case "odd":
                sect = createSection(3, context);
                break;
            default:
                try {
                    // A number means one break every N iterations. For example, with "5", indexes
                    // 5 and 10 break while 0 and 3 do not. Text that is not a number only logs a
                    // warning.
                    int rowsPerBreak = Integer.parseInt(brk);
                    int currentBreak = context.getTagState().getIndex();
                    if (currentBreak > 0 && currentBreak % rowsPerBreak == 0)
                        sect = createSection(1, context);
                } catch (NumberFormatException e) {
                    log.warn("Invalid break property value in PPTX foreach: " + brk);
                }
                break;
        }
        // Formats other than the three below get no section.
        if (sect != null) {
            if (context.getHeader().isWordDocument())
                startNestedSection(sect, si);
            else if (context.getHeader().isExcelFormat())
                startSection(sect, si);
            else if (context.getHeader().isPowerPointFormat())
                startSlideSection(sect, si);
        }
    }

    private ElementSection createSection(int type, ReportContext ctx) {
        // The new section builds on the current one, and all eight of its headers (indices 0 to 7)
        // are disabled.
        ElementSection sect = new ElementSection(ctx.getSection(), true);
        sect.setPageBreak(type);

        // turn off the headers/footers.
        for (int i = 0; i < 8; i++) {
            PageHeader doc = sect.getHeader(i);
            doc.setEnabled(false);
        }

        return sect;
    }

    private void startSection(ElementSection sect, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        DocBody destBody = context.getBody();
        Document destDoc = context.getDocument();
        // The current table, row and cell are captured before advanceToEnd, which drops the
        // expander's hold on them.
        ElementTable table = bodyState.getCurrentTable();
        ElementRow row = bodyState.getCurrentRow();
        ElementCell cell = bodyState.getCurrentCell();

        // Looked up before the section is appended, so they are the last paragraph and character
        // of the content before the break.
        ElementPara prevPara = destDoc.findParaBefore(destDoc.getElementCount());
        ElementChar prevChar = destDoc.findCharBefore(destDoc.getElementCount());

        // forget about the current (copied) table
        bodyState.advanceToEnd();

        // finish off the table/paragraph
        destBody.mergeAdjacentTables();
        destBody.addElement(sect);
        context.setSection(sect);

        // copy the existing parts of the table
        context.processElement(Element.dup(table), si);
        context.processElement(Element.dup(row), si);
        context.processElement(Element.dup(cell), si);
        context.processElement(Element.dup(prevPara), si);
        context.processElement(Element.dup(prevChar), si);
    }

    private void startNestedSection(ElementSection sect, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        // Depth 1 means the iterator is at the base document level. The section is then added
        // directly, and no containers are rebuilt.
        boolean atBaseDoc = (si.depth() == 1);
        DocBody destBody = context.getBody();

        if (!atBaseDoc) {
            if (destBody.getCurrentBody() != null)
                destBody.mergeAdjacentTables();
        }

        destBody.addElement(sect);
        context.setSection(sect);

        if (!atBaseDoc) {
            Document destDoc = context.getDocument();
            ElementPara prevPara = destDoc.findParaBefore(destDoc.getElementCount());
            ElementChar prevChar = destDoc.findCharBefore(destDoc.getElementCount());

            context.processElement(Element.dup(prevPara), si);
            context.processElement(Element.dup(prevChar), si);
        }
    }

    private void startSlideSection(ElementSection sect, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        DocBody destBody = context.getBody();
        Document destDoc = context.getDocument();
        ElementPara prevPara = destDoc.findParaBefore(destDoc.getElementCount());
        ElementChar prevChar = destDoc.findCharBefore(destDoc.getElementCount());

        if (destBody.getBodyAt(1) instanceof ElementTextbox) {
            ElementTextbox tbOn = (ElementTextbox) destBody.getBodyAt(1);

            // Merges repeatedly until the body depth reaches 1, which relies on each merge
            // lowering the depth.
            while (destBody.getDepth() > 1) {
                destBody.mergeAdjacentTables();
            }

            destBody.addElement(sect);
            context.setSection(sect);

            // The textbox copy is processed first so the duplicated paragraph and character land
            // inside it.
            ElementTextbox newTb = tbOn.copy(1, 0);
            context.processElement(newTb, si);

            // copy the existing parts of the textbox
            context.processElement(Element.dup(prevPara), si);
            context.processElement(Element.dup(prevChar), si);
        } else if (destBody.getTableAt(1) instanceof ElementTable) {
            ElementTable table = bodyState.getCurrentTable();
            ElementRow row = bodyState.getCurrentRow();
            ElementCell cell = bodyState.getCurrentCell();

            // forget about the current (copied) table
            bodyState.advanceToEnd();

            // finish off the table/paragraph
            destBody.mergeAdjacentTables();
            destBody.addElement(sect);
            context.setSection(sect);

            // copy the existing parts of the table
            context.addElement(row.getTable().getLastRow());
            if (table.getRowCount() == 0)
                destBody.mergeAdjacentTables();
            ElementTable newTable = (ElementTable) Element.dup(table);
            context.processElement(newTable, si);
            context.processElement(Element.dup(row), si);
            context.processElement(Element.dup(cell), si);
            context.processElement(Element.dup(prevPara), si);
            context.processElement(Element.dup(prevChar), si);

            // reindex rows after the algorithm has finished.
            newTable.reindexRows();
        } else {
            // With neither a textbox nor a table at depth 1, no section is added. The error is
            // only logged.
            DebugException2.breakIfDebug();
            log.error("Invalid state in slide-breaking ForEachTag.");
        }
    }
}
