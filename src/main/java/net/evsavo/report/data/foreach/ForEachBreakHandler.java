/*
 * Turns a foreach tag's break attribute into a new destination section and then reopens the
 * surrounding structure inside it. applyBreak picks the section from the attribute value and then
 * one routine by document format: Word bodies, Excel tables, or PowerPoint textboxes and tables.
 * Each routine adds the section, makes it the context's current section and feeds duplicates of
 * captured table, row, cell, paragraph and character elements back through context.processElement
 * with the caller's iterator. Table state is read from the TableExpander given at construction.
 */
package net.evsavo.report.data.foreach;

import java.io.IOException;
import java.util.ListIterator;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Log;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ReportContext;
import net.evsavo.report.data.TableExpander;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;

/**
 * Applies the break attribute of a foreach tag.
 * <p>
 * For sheet/page/even/odd breaks, this is about adding a new section to the destination.
 */

public class ForEachBreakHandler {
    private static final Log log = Log.getLogger(ForEachBreakHandler.class);

    private final ReportContext context;
    private final TableExpander bodyState;

    public ForEachBreakHandler(ReportContext ctx, TableExpander bodyStateHandler) {
        this.context = ctx;
        this.bodyState = bodyStateHandler;
    }

    /**
     * Given a start tag, determines if it has a break and executes the break if it does.
     *
     * @param tag The foreach tag to break at.
     * @param si  Source tag iterator at this spot.
     */
    public void applyBreak(ForEachTag tag, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        // Lower-casing lets values such as Page or PAGE match the cases below.
        String brk = tag.getAttribute("break").toLowerCase();
        ElementSection sect = null;
        switch (brk) {
            case "sheet":
                // A sheet break always opens a new worksheet section named Sheet1.
                sect = new ElementWorksheet(context.getSection(), "Sheet1");
                break;
            case "page": {
                // Scans the destination from its start and stops at the first element that is not
                // an empty or character-only paragraph; a section is made only if such an element
                // exists, so nothing breaks while the destination holds only empty paragraphs or
                // nothing at all.
                ListIterator li = context.getDocument().getIterator();
                boolean firstContent = true;
                while (li.hasNext() && firstContent) {
                    Element el = (Element) li.next();
                    switch (el.getType()) {
                        case Element.TYPE_PARA:
                            ElementPara para = (ElementPara) el;
                            if (para.isEmptyOrChar() == false)
                                firstContent = false;
                            break;
                        default:
                            firstContent = false;
                            break;
                    }
                }
                if (!firstContent) { // if we are at the top, no break
                    sect = createSection(1, context);
                }
                break;
            }
            case "even":
                // Page and numeric breaks pass 1 to createSection, even passes 2 and odd passes 3.
                sect = createSection(2, context);
                break;
            case "odd":
                sect = createSection(3, context);
                break;
            default: // A single number N can be provided to indicate rows/blocks/slides before a break.
                try {
                    // A number N breaks every N iterations by the tag state's index: with N = 3,
                    // indexes 3, 6 and 9 break while index 0 never does, so the first iteration
                    // stays in the current section. A non-numeric value is only logged and makes
                    // no section.
                    int rowsPerBreak = Integer.parseInt(brk);
                    int currentBreak = context.getTagState().getIndex();
                    if ((currentBreak > 0) && (currentBreak % rowsPerBreak == 0)) {
                        sect = createSection(1, context);
                    }
                    break;
                } catch (NumberFormatException e) {
                    log.warn("Invalid break property value in PPTX foreach: " + brk);
                    break;
                }
        }

        // A section only takes effect through one of the three routines; for a header that is none
        // of Word, Excel or PowerPoint it is built and never added.
        if (sect != null) {
            if (context.getHeader().isWordDocument()) { // a real body
                breakBody(sect, si);
            } else if (context.getHeader().isExcelFormat()) { // a table within main body
                breakTableRows(sect, si);
            } else if (context.getHeader().isPowerPointFormat()) {
                // inside a slide
                breakTextboxOrTable(sect, si);
            }
        }
    }

    private ElementSection createSection(int type, ReportContext ctx) {
        // Every section made here starts with headers 0 through 7 disabled.
        ElementSection sect = new ElementSection(ctx.getSection(), true);
        sect.setPageBreak(type);
        for (int i = 0; i < 8; i++)
            sect.getHeader(i).setEnabled(false);
        return sect;
    }

    /**
     * Breaks out of the current table into a new table expansion.
     * <p>
     * This works by copying the table, row and cell over again.
     */
    private void breakTableRows(ElementSection sect, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        // Table, row, cell and the last paragraph and character are all captured before
        // advanceToEnd and mergeAdjacentTables run, so the copies reflect where the break
        // happened.
        DocBody destBody = context.getBody();
        Document destDoc = context.getDocument();
        ElementTable table = bodyState.getCurrentTable();
        ElementRow row = bodyState.getCurrentRow();
        ElementCell cell = bodyState.getCurrentCell();
        ElementPara prevPara = destDoc.findParaBefore(destDoc.getElementCount());
        ElementChar prevChar = destDoc.findCharBefore(destDoc.getElementCount());

        bodyState.advanceToEnd();

        destBody.mergeAdjacentTables(); // delete existing table
        destBody.addElement(sect);
        context.setSection(sect);
        // Duplicates go in nesting order, outermost first: table, row, cell, paragraph, character.
        context.processElement(Element.dup(table), si);
        context.processElement(Element.dup(row), si);
        context.processElement(Element.dup(cell), si);
        context.processElement(Element.dup(prevPara), si);
        context.processElement(Element.dup(prevChar), si);
    }

    /**
     * Within a main document body, breaks the content appearing up to this point and continues into a new section.
     * <p>
     * This is similar to breakTableRows but for a non-table context.
     */
    private void breakBody(ElementSection sect, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        // Depth 1 on the template iterator means the foreach sits directly in the base document;
        // there the section is just appended, while deeper positions first merge any current body
        // and afterwards reopen with copies of the last paragraph and character.
        boolean atBaseDoc = si.depth() == 1;

        DocBody destBody = context.getBody();
        if (!atBaseDoc) {
            if (destBody.getCurrentBody() != null) {
                destBody.mergeAdjacentTables(); // If not at base doc, replace the existing one
            }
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

    /**
     * Handles case where we are starting a new textbox or a new table.
     */
    private void breakTextboxOrTable(ElementSection sect, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        DocBody destBody = context.getBody();
        Document destDoc = context.getDocument();
        ElementPara prevPara = destDoc.findParaBefore(destDoc.getElementCount());
        ElementChar prevChar = destDoc.findCharBefore(destDoc.getElementCount());
        // Textbox case: merges until the body depth is back to 1, adds the section, then processes
        // a copy of the textbox made with copy(1, 0) ahead of the paragraph and character copies.
        if (destBody.getBodyAt(1) instanceof ElementTextbox) {
            ElementTextbox tbOn = (ElementTextbox) destBody.getBodyAt(1);
            while (destBody.getDepth() > 1)
                destBody.mergeAdjacentTables();
            destBody.addElement(sect);
            context.setSection(sect);
            ElementTextbox newTb = tbOn.copy(1, 0);
            context.processElement(newTb, si);
            context.processElement(Element.dup(prevPara), si);
            context.processElement(Element.dup(prevChar), si);
        } else if (destBody.getTableAt(1) instanceof ElementTable) {
            ElementTable table = bodyState.getCurrentTable();
            ElementRow row = bodyState.getCurrentRow();
            ElementCell cell = bodyState.getCurrentCell();

            bodyState.advanceToEnd();

            destBody.mergeAdjacentTables(); // delete existing table
            destBody.addElement(sect);
            context.setSection(sect);
            // Before reopening, the last row of the current row's table is passed to
            // context.addElement, and if the captured table has no rows another merge runs; the
            // new table's rows are reindexed only after every copy has been processed.
            context.addElement(row.getTable().getLastRow());
            if (table.getRowCount() == 0)
                destBody.mergeAdjacentTables();
            ElementTable newTable = (ElementTable) Element.dup(table);
            context.processElement(newTable, si);
            context.processElement(Element.dup(row), si);
            context.processElement(Element.dup(cell), si);
            context.processElement(Element.dup(prevPara), si);
            context.processElement(Element.dup(prevChar), si);
            newTable.reindexRows();
        } else {
            // Neither a textbox nor a table at depth 1: no section is added and the state is only
            // logged.
            DebugException2.breakIfDebug();
            log.error("Invalid state in slide-breaking ForEachTag.");
        }
    }

}
