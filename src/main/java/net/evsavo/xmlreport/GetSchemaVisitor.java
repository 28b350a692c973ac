/*
 * Builds an XML schema listing every tag in a template so that tags can be offered as tree nodes.
 * process walks the document once with a DocIterator, keeping a stack of open XmlWriter nodes:
 * block start tags push a node, and their end tags pop it, so tags inside a block are written as
 * its children. Top-level tables are written as table/row/cell nodes with their cell tags kept
 * flat. appendTagNode writes one tag node. main loads a template through ProcessTxt, whose
 * buildSchema produces the schema file.
 */
package net.evsavo.xmlreport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlWriter;

public class GetSchemaVisitor {

    /**
     * Process the document to generate the schema containing the tags and their properties.
     *
     * @param docToken       The template document.
     * @param xmlSchema      Where to write the XML schema data to.
     * @throws java.io.IOException
     * @throws net.evsavo.tags.TagException
     */
    public static void process(Document docToken, OutputStream xmlSchema) throws IOException, TagException {
        // Every XmlWriter call here can throw TinyException; the catch at the end turns it into a
        // TagException so callers see only the declared exceptions.
        try {
            XmlDocumentWriter doc = XmlWriterFactory.create(xmlSchema, false);
            doc.startElement("Evsavo Reports UDT schema file");
            XmlWriter root = doc.writeText("evsavo-user-tags");
            root.startElement("These tag elements become the tree nodes in the UDT window.\n" +
                    "You may also place a <folder> node in the list (see end of file).");
            // The top of this stack is where the next node is written. It starts with the "tags"
            // node, which must stay on the stack so the closing folder example can be written
            // there.
            ArrayList<XmlWriter> stack = new ArrayList<>();
            stack.add(root.writeText("tags"));

            int numTables = 0;
            // End tags are written without popping while nestIgnore is at least the stack size;
            // each such end tag decrements nestIgnore.
            int nestIgnore = 0; // number of levels of for-each/if to ignore
            // Makes the explanatory text go in only once, just before the first non-end tag.
            boolean firstTag = true;
            for (DocIterator di = new DocIterator(docToken); di.hasNext(); ) {
                Element elem = di.advance();
                if (elem instanceof BaseTag) {
                    BaseTag tag = (BaseTag) elem;
                    switch (tag.getXmlType()) {
                        case BaseTag.END_FOREACH:
                        case BaseTag.END_IF:
                        case BaseTag.END_LINK:
                        case BaseTag.END_SWITCH:
                        case BaseTag.END_DRILL_DOWN:
                        case BaseTag.END_REPEAT:
                        case BaseTag.END_ROWEXPAND:
                            // This is the usual case, and appendTagNode pops the block this end
                            // tag closes. Otherwise the end tag has no open level left to close,
                            // so it is written with inTable set to true so that nothing is popped.
                            if (nestIgnore < stack.size())
                                appendTagNode(elem, stack, false);
                            else {
                                DebugException2.breakIfDebug(); // end mismatch
                                nestIgnore--;
                                appendTagNode(elem, stack, true);
                            }
                            break;
                        default:
                            // The first non-end tag of the document gets the explanatory text
                            // above it.
                            if (firstTag) {
                                firstTag = false;
                                stack.get(stack.size() - 1).startElement("Evsavo tags are placed using their name and " +
                                        "attributes for their properties.\n" +
                                        "forEach, if, and link nodes may have tags, text, and folder nodes between the start and end node.\n" +
                                        "You may also add the description attribute which will be the tooltip for this node in the UDT window.");
                            }
                            appendTagNode(elem, stack, false);
                            break;
                    }
                } else if ((elem instanceof ElementTable) && (di.depth() <= 2)) {
                    // we don't process tables inside tables
                    if (numTables == 0)
                        stack.get(stack.size() - 1).startElement("Each table has a name, description, 1..N rows and each row has 1..N cells.\n" +
                                "Each row must have the same number of cells. Merging of cells is not supported.\n" +
                                "The contents of each cell can be tags, text, and/or folders.");
                    // numTables is 1-based in output: the first table is named "table 1" and
                    // described as "table 1 description"; the table help text is written only
                    // while the count is still 0.
                    ElementTable tabl = (ElementTable) elem;
                    numTables++;
                    XmlWriter tablElem = stack.get(stack.size() - 1).writeText("table");
                    tablElem.addNamespace2("name", "table " + numTables);
                    tablElem.addNamespace2("description", "table " + numTables + " description");
                    // Records the stack size before the cells are walked, so any levels left over
                    // afterwards can be dropped and counted.
                    int stackDepth = stack.size();
                    for (int r = 0; r < tabl.getRowCount(); r++) {
                        ElementRow row = tabl.getRow(r);
                        XmlWriter rowElem = tablElem.writeText("row");
                        for (int c = 0; c < row.getCellCount(); c++) {
                            ElementCell cell = row.getCell(c);
                            XmlWriter cellElem = rowElem.writeText("cell");
                            // Each cell gets its own one-entry stack. Its tags are appended with
                            // inTable true, so block tags in a cell never push or pop and the
                            // shared stack is left alone.
                            ArrayList<XmlWriter> cellStack = new ArrayList<>();
                            cellStack.add(cellElem);
                            for (Iterator iterator = cell.getBody().iterator(); iterator.hasNext(); ) {
                                Element elemCell = (Element) iterator.next();
                                // Text elements in a cell become a "text" child holding the text.
                                // Tags become tag nodes, and any other element in the cell is
                                // skipped.
                                if (elemCell instanceof ElementText)
                                    cellElem.writeText("text").endElement(((ElementText) elemCell).getText());
                                else if (elemCell instanceof BaseTag) {
                                    appendTagNode(elemCell, cellStack, true);
                                }
                            }
                        }
                    }
                    // Pops any levels above the recorded depth, then adds the number of levels
                    // that are missing below it to nestIgnore. The later end tags for those levels
                    // are then written without popping.
                    while (stackDepth < stack.size()) {
                        DebugException2.breakIfDebug(); // end mismatch
                        stack.remove(stack.size() - 1);
                    }
                    DebugException2.breakIf(stackDepth != stack.size());
                    nestIgnore += stackDepth - stack.size();
                }
            }
            // The folder example closes the list under whatever node is on top of the stack, and
            // finish must come after it so that it is part of the output.
            stack.get(stack.size() - 1).startElement("folder example:\n" +
                    "<folder name='Folder name' description='Place folder description here'>\n" +
                    "<out select='/node' nickname='My node'/>\n" +
                    "</folder>\n");
            doc.finish();
        }
        catch (TinyException te) {
            // Wraps the writer failure as tag problem 8 and keeps the original exception as the
            // cause.
            throw new TagException(8, te.getMessage(), null, te);
        }
    }

    /**
     * Writes one tag as a child of the top of the stack. Unless inTable is set, it also pushes the
     * node for a block start tag or pops the top for a block end tag.
     */
    private static void appendTagNode(Element elem, ArrayList<XmlWriter> stack, boolean inTable) throws TinyException {
        BaseTag tag = (BaseTag) elem;
        // Spaces in the tag's node name become hyphens, so "for each" is written as element
        // "for-each".
        String elementName = tag.tagNodeName().replace(' ', '-');
        XmlWriter tagElem = stack.get(stack.size() - 1).writeText(elementName);
        // Each of the tag's attributes is copied onto the node as a name/value pair.
        for (Object o : tag.getAttributes().entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            tagElem.addNamespace2((String) entry.getKey(), (String) entry.getValue());
        }
        if (!inTable) {
            switch (tag.getXmlType()) {
                case BaseTag.END_FOREACH:
                case BaseTag.END_IF:
                case BaseTag.END_LINK:
                case BaseTag.END_SWITCH:
                case BaseTag.END_DRILL_DOWN:
                case BaseTag.END_REPEAT:
                case BaseTag.END_ROWEXPAND:
                    // Removes the node opened by the matching start tag, so following tags go back
                    // to the enclosing level.
                    stack.remove(stack.size() - 1);
                    break;
                case BaseTag.FOREACH:
                case BaseTag.IF:
                case BaseTag.LINK:
                case BaseTag.SWITCH:
                case BaseTag.DRILL_DOWN:
                case BaseTag.REPEAT:
                case BaseTag.ROWEXPAND:
                    // Makes the start tag the parent for the tags that follow. A placeholder
                    // "text" child shows where content may go.
                    stack.add(tagElem);
                    tagElem.writeText("text").endElement("optionally add text and/or tags here");
                    break;
            }
        }
    }

    /**
     * Expects exactly two arguments, the template path and the schema path. With any other count
     * it prints usage and returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: GetSchemaVisitor template_file schema_file");
            return;
        }
        // When a file cannot be opened, the absolute path is printed first and then the
        // FileNotFoundException is rethrown.
        InputStream template;
        try {
            template = new FileInputStream(args[0]);
        }
        catch (FileNotFoundException fnf) {
            System.err.println("File not found: " + new File(args[0]).getAbsolutePath());
            throw fnf;
        }
        System.out.println("Template: " + new File(args[0]).getAbsolutePath());
        OutputStream schema;
        try {
            schema = new FileOutputStream(args[1]);
        }
        catch (FileNotFoundException fnf) {
            System.err.println("File not found: " + new File(args[1]).getAbsolutePath());
            throw fnf;
        }
        System.out.println("  Report: " + new File(args[1]).getAbsolutePath());

        // processSetup has to run before buildSchema. The schema stream is closed here, after the
        // schema is built.
        ProcessReportAPI report = new ProcessTxt(template);
        report.processSetup();
        report.buildSchema(schema);
        schema.close();
        System.out.println("Schema file created");
    }
}
