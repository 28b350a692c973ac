package net.evsavo.xmlreport;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleResolver;
import net.evsavo.util.datawriter.DataWriterElement;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.xsnv.ElementStateStack;
import net.evsavo.xmlreport.xsnv.StackRun;

/**
 * Processes the XML/template and returns the processed document.
 */
public class TemplateProcessor implements ProcessContext {

    private static final ClassLogger    LOG = ClassLogger.getLogger(TemplateProcessor.class);

    private final ReportProperties properties;

    private ErrorHandler errorHandler = new ErrorHandler();
    private int dpi = 96;

    //region data access fields and methods /per DataContext instance/
    /** The DataContext (all the functions to access outside data). */
    public DataContext dataContext;
    /** The number of DataContexts we've merged. */
    public int expansionCount = 0;
    //endregion


    /////////////////////////////////////////////////////////////////////
    // Generic process fields and methods.


    private ProcessReport report;
    private java.util.Locale locale;
    private Document document;
    private DocHeader header;
    private DocBody body;
    UdtUpdate[] udtUpdates;
    public ElementSection currentSection;
    public List<List<ImportInfo>> importInfos2 = new ArrayList<>();
    /** This is a stack of all of the elements of the document's data.xml. */
    private LinkedList<DataWriterElement> elementStack;
    /** RunStack is a stack of the XSNV tags in the order they appear in the template. */
    public ElementStateStack runStack = new ElementStateStack();

    /** Used to process SWITCH/CASE tags. */
    private Stack<Object> caseValues = new Stack<>();
    /** Used to process SWITCH/CASE tags. */
    private Map<SwitchTag, ArrayList<net.evsavo.document.element.ElementSection>> switchSections = new HashMap<>();
    /** Used to process SWITCH/CASE tags. */
    private SwitchTag currentSwitch = null;

    /**
     * Tracks the parent cell of a vertical merge while running through the rows of a table.
     */
    private static class VerticalMerge {
        /** The cell that is the base of the vertical merge. */
        ElementCell cell;
        /** The row index of the parent cell of the vertical merge. */
        int rowIndex;

        /**
         * @param firstVertParent The row with the parent cell of the current vertical merge.
         * @param firstVertRowIndex The row index of the row with the parent cell of the current vertical merge.
         */
        public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
            this.cell = firstVertParent;
            this.rowIndex = firstVertRowIndex;
        }

        /** True if there is a pointer to a parent cell. */
        public boolean hasCell() {
            return cell != null;
        }

        /** Mark the cell as completed so it doesn't try to merge up in the next row. */
        public void release() {
            // A cell with a merge count below 2 spans only itself, so its merge flag is cleared
            // and the cell is not left half merged.
            if (cell != null) {
                if (cell.getMergeCount() < 2)
                    cell.clearMerge(); // dont leave CELL in a merge state
            }

            cell = null;
        }
    }

    /** The start and end index in the body of the current table, or -1 if not in a table. */
    private static class TableBounds {
        private int startIndex = -1;
        private int endIndex = -1;

        /**
         * Both bounds stay -1 when the body is not inside a table; otherwise they come from the
         * current table's nesting level.
         */
        public TableBounds(DocBody body) {
            final ElementTable table = body.getCurrentTable();

            if (table != null) {
                final int level = table.getLevel();

                startIndex = body.getTableStart(level);
                endIndex = body.getTableEnd(level);
            }
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    /** A paragraph and character element pair marking a point in the document. */
    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar character = null;
    }

    /** The state of a link. */
    public enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY
    }

    /** Whether something is to be removed. */
    public enum RemoveState {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES
    }



    private DocIterator processBarcode(final DocIterator running, final OutTag out) throws DataSourceException, IOException, TagException, TinyException, TemplateParseException, OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException {
        // handle barcode tag
        String data = null;
        ElementPict pd = null;
        try {
            Object result;
            final MacroState ms = acquireMacroState();
            if ((out.getAttribute("equation") != null) && (out.getAttribute("equation").length() > 0)) {
                // If the equation fails, the plain select value is used instead, so one bad
                // equation does not stop the report.
                try {
                    final String equation = out.getAttribute("equation");
                    result = MacroEvaluator.evaluate(ms, equation, null, this.dataContext.getProvider(out.getDatasource()), dataContext.getVariables(), LocaleResolver.resolveLocale(report, locale), properties);
                } catch (final Exception e) {
                    LOG.error("processOut", e);
                    DebugSupport.trap();
                    // so it sort of works - lets see what happens.
                    result = dataContext.getProvider(out.getDatasource()).getOut(out, dataContext.getVariables(), LocaleResolver.resolveLocale(report, locale), ms);
                }
            } else
                result = dataContext.getProvider(out.getDatasource()).getOut(out, dataContext.getVariables(), LocaleResolver.resolveLocale(report, locale), ms);
            // The macro state is released only on the success path; an exception thrown by getOut
            // skips this call.
            releaseMacroState(ms);
            // A null result is kept as an empty string here so the data element and display
            // condition still see a value; the null check below then decides the output.
            data = (result == null) ? "" : result.toString();
            createDataElement(out, data);
            // A non-null result from the display condition means the tag is hidden, so nothing is
            // drawn.
            if (applyDisplayCondition(out.getAttribute("display"), data, running, out.getDatasource()) != null)
                return running;

            // A missing value draws no barcode; debug mode puts a visible marker text in its
            // place.
            if (result == null) {
                if (report.isDebugMode())
                    return (processElement(running, new ElementText("Nonexistent node: " + out.toText()), true));
                return (running);
            }
            // The default size is 1440 x 720 twips, one inch by half an inch, used when the tag
            // has neither a picture nor width or height attributes.
            int w = 1440;
            int h = 1440 / 2;
            // When the tag holds a picture, that picture's size takes over and any width or height
            // attributes are ignored; the ElementPict built here only supplies the size and is
            // then replaced by the barcode picture.
            if (out.getData() instanceof net.evsavo.document.element.ElementPict) {
                final net.evsavo.document.element.ElementPict pict = (net.evsavo.document.element.ElementPict)out.getData();
                final ByteArrayInputStream in = new java.io.ByteArrayInputStream(header.getPicture(pict.getPictureId()).getData());
                pd = new ElementPict(header, in, out, 0);
                w = pd.getSize().getWidth();
                h = pd.getSize().getHeight();
            } else {
                // Integer.valueOf throws NumberFormatException on a non-numeric value, and that is
                // not a DataSourceException, so the ignore-errors handling below does not catch
                // it.
                if (out.containsAttribute("width"))
                    w = Integer.valueOf(out.getAttribute("width"));
                if (out.containsAttribute("height"))
                    h = Integer.valueOf(out.getAttribute("height"));
            }

            // Any failure in encoding or building the picture is wrapped as a DataSourceException
            // carrying the data, so the ignore-type handling below treats every barcode failure
            // the same way.
            try {
                byte[] bits = encodeBarcode(dpi, out.getAttribute("barcode-format"), data, w, h);
                final ByteArrayInputStream in = new java.io.ByteArrayInputStream(bits);
                pd = new ElementPict(header, in, out, 0);
                in.close();
                pd.setGenerated(true);
                pd.setAltText(data);
            } catch (Exception ex) {
                // generic catch turned into this type
                if (ex instanceof DataSourceException) {
                    final DataSourceException dse = (DataSourceException)ex;
                }
                final DataSourceException ex2 = new DataSourceException("Barcode generation exception", data, ex, 1);
                ex2.setProperties(out);
                throw ex2;
            }
        } catch (DataSourceException dse) {
            // With ignore-type error handling the failure is recorded as an issue and the tag
            // produces no output, instead of stopping the report.
            if (out.getErrorHandling().ignoreType()) {
                String errormessage = "invalid barcode";
                // data is null only if the failure came before the value was read, so the message
                // can show the text only when it exists.
                if (data != null)
                    errormessage = String.format("invalid barcode '%s'", data);
                errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, out, errormessage));
                return (running);
            }
            LOG.error("processBarcode", dse); // log because we rethrow without doing anything
            throw dse;
        }
        return (processElement(running, pd, true));
    }


    /**
     * Encode a barcode.
     * @param dpi the DPI for the resulting graphic. Needed to get the right pixel size for the barcode width and height parameters.
     * @param barcodeFormat the barcode format type.
     * @param data the text to use as the barcode text.
     * @param widthTwips the desired width of the resulting barcode in twips (1/1440 inch)
     * @param heightTwips the desired height of the resulting barcode in twips (1/1440 inch)
     * @return the bitmap of the barcode.
     * @throws WriterException
     * @throws IOException
     * @throws DataSourceException
     */
    public static byte[] encodeBarcode (final int dpi, final String barcodeFormat, final String data, final int widthTwips, final int heightTwips) throws WriterException, IOException, DataSourceException {
        Writer writer = null;
        BarcodeFormat format;

        // The format names must match exactly, case included; a null name throws
        // NullPointerException from the string switch before the default branch can run.
        switch (barcodeFormat) {
            case "QR-Code":
                writer = new QRCodeWriter();
                format = BarcodeFormat.QR_CODE;
                break;
            case "Code-39":
                writer = new Code39Writer();
                format = BarcodeFormat.CODE_39;
                break;
            case "Code-93":
                writer = new Code93Writer();
                format = BarcodeFormat.CODE_93;
                break;
            case "Code-128":
                writer = new Code128Writer();
                format = BarcodeFormat.CODE_128;
                break;
            case "Data-Matrix":
                writer = new DataMatrixWriter();
                format = BarcodeFormat.DATA_MATRIX;
                break;
            case "PDF-417":
                writer = new PDF417Writer();
                format = BarcodeFormat.PDF_417;
                break;
            case "UPC-A":
                writer = new UPCAWriter();
                format = BarcodeFormat.UPC_A;
                break;
            case "UPC-E":
                writer = new UPCEWriter();
                format = BarcodeFormat.UPC_E;
                break;
            case "EAN-8":
                writer = new EAN8Writer();
                format = BarcodeFormat.EAN_8;
                break;
            case "EAN-13":
                writer = new EAN13Writer();
                format = BarcodeFormat.EAN_13;
                break;
            case "Aztec":
                writer = new AztecWriter();
                format = BarcodeFormat.AZTEC;
                break;
            case "Codabar":
                writer = new CodaBarWriter();
                format = BarcodeFormat.CODABAR;
                break;
            case "ITF-14":
                writer = new ITFWriter();
                format = BarcodeFormat.ITF;
                break;
            default: throw new IllegalArgumentException("Unknown barcode format " + barcodeFormat);
        }

        final BitMatrix bitMatrix;
        try {
            // Twips convert to pixels as twips * dpi / 1440, truncated; at 96 dpi the default 1440
            // x 720 twips gives 96 x 48 pixels. The pixel size is a minimum hint to the writer,
            // which may enlarge it to fit the symbol.
            bitMatrix = writer.encode(data, format, widthTwips * dpi / 1440, heightTwips * dpi / 1440, new HashMap<>());
        } catch (IllegalArgumentException iae) {
            // Only this one Code 39 length error becomes a DataSourceException with a hint; every
            // other IllegalArgumentException, including one from an unknown format name, passes
            // out unchanged.
            if (format == BarcodeFormat.CODE_39 && iae.getMessage().contains("less than 80 digits long")) {
                String message = iae.getMessage() + ". Try using the Fluent UPPER() macro on the tag to prevent automatic encoding of lower case characters in Code 39.";
                throw new DataSourceException(message, data, iae, 1);
            }

            throw iae;
        }

        final BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);
        final byte[] bitmap = ImageHandler.imageToBitmap(bufferedImage, dpi, 1);
        return bitmap;
    }



    /**
     * Process a SWITCH tag - all the rest the tags inside the switch-endswitch must be CASE tags or RESULT tags.
     *
     * @param running      The current running location in the document.
     * @param switchTag     The switch tag found to process.
     * @return the current running location in the document.
     * @throws DataSourceException
     * @throws TagException
     * @throws TinyException
     * @throws OutputLimitationException
     * @throws IOException
     * @throws TemplateParseException
     * @throws InvalidImportException
     */
    private DocIterator processSwitch(final DocIterator running, final SwitchTag switchTag) throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // The start point is taken before any child tags are skipped, so the leading paragraph and
        // character can be restored or copied after the switch is resolved.
        final ParaCharPair sp = findStartPoint();
        final boolean canRemove = body.isRemovable(running);
        runStack.push(switchTag, false);
        Object selectedNodeValue = null;

        if (!switchTag.hasNode()) {
            selectedNodeValue = null;
        } else {
            final HashMap<String, String> attr = new HashMap<>();
            attr.put("select", switchTag.getNode());
            attr.put("datasource", switchTag.getDatasource());
            // The switch reads its value through a synthetic out tag that uses the switch's select
            // and datasource, so it gets the same lookup rules as an out tag.
            OutTag outTag = (OutTag)net.evsavo.tags.BaseTag.factory(12, attr, 0, false);

            try {
                final MacroState macroState = acquireMacroState();
                dataContext.getProvider(switchTag.getDatasource()).addSwitch(switchTag, this.dataContext.getVariables());
                selectedNodeValue =  this.dataContext.getProvider(switchTag.getDatasource()).getOut(outTag, this.dataContext.getVariables(), locale, macroState);
                releaseMacroState(macroState);
            } catch (final DataSourceException dse) {
                // An ignored data error drops the whole switch block; the switch is still pushed
                // on runStack at that point.
                if (errorHandler.ignore(switchTag, dse)) {
                    return running;
                }
				LOG.error("processSwitch", dse);
                throw dse;
            }
        }

        // FIXME: Would like to throw this if select is not found
        errorHandler.check(switchTag, selectedNodeValue, dataContext.getProvider(switchTag.getDatasource()), this.dataContext.getVariables());

        // The selected value goes on the data element only when it is non-null; a switch with no
        // node writes no value attribute.
        final DataWriterElement elemDataXml = this.createDataElement((BaseTag) switchTag, (String)null);
        if (elemDataXml != null) {
            if (selectedNodeValue != null) {
                elemDataXml.setAttribute("value", selectedNodeValue.toString());
            }
            elementStack.add(elemDataXml);
        }

        // The switch's sections start with the current one, and currentSwitch is reset so later
        // sections are collected for this switch.
        if (document.getSettings().isTrackingSections()) {
            ArrayList<ElementSection> tmparr = new ArrayList<>();
            tmparr.add(currentSection);
            switchSections.put(switchTag, tmparr);
            currentSwitch = null;
        }

        boolean found = false;
        // Children are skipped until a case matches, the end switch is reached, or the document
        // runs out; non-case tags in between are passed over.
        for (;;) {
            BaseTag child = skipToEndTag(switchTag, running, canRemove);
            // Running out of document without an end switch leaves the selected value on
            // caseValues, so a later tag can still use it.
            if (child == null && !running.hasNext()) {
                caseValues.add(selectedNodeValue); // this must be a RESULT - or missing end switch
                break;
            }

            if (child instanceof EndSwitchTag) {
                // The switch entry is popped only when the end switch comes before any match; on a
                // match it stays on runStack so processCase can verify nesting and later skip to
                // the end.
                runStack.pop();
                break;
            }

            if (!(child instanceof CaseTag))
                continue;

            // Cases under a switch that has a node must use that switch's datasource, because the
            // value was read from it.
            if (switchTag.hasNode() && !switchTag.getDatasource().equals(child.getDatasource()))
                throw new TagException(10, "Case tag must have same datasource as switch tag", child);

            // A switch with no node passes null, so each case is judged without a value from the
            // switch.
            found = matchCase((CaseTag)child, switchTag.hasNode() ? selectedNodeValue : null, switchTag);
            if (found)
                break;
        }

        if (found) {
            // On a match inside a removable region the leading paragraph and character are copied
            // back, unless the body is in insert mode.
            if (canRemove && !body.isInserted()) {
                body.append(sp.para.copy(1, 0));
                body.append(sp.character.copy(1, 0));
            }
            DebugSupport.assertTrue(body.getDepth() < 2);
            return running;
        }
        // With no match the skipped region is dropped, and only the leading elements are put back.
        insertLeadingElements(running, sp);
        DebugSupport.assertTrue(body.getDepth() < 2);
        return running;
    }



    /**
     * A case is valid only when the top of runStack is a switch; a case outside a switch block
     * throws a TagException.
     */
    private static void verifyCaseInSwitch(StackRun tagRun, CaseTag caseTag) throws TagException {
        if (!(tagRun.hasEntry() == true && tagRun.getEntry().getTag() instanceof SwitchTag)) {
            throw new TagException(26, "Case tag must be in a switch block", caseTag);
        }
    }

    /**
     * Reaching a case while running means an earlier case matched and its content is done, so
     * every later case is skipped through to the end switch.
     */
    private DocIterator processCase(final DocIterator running, final CaseTag caseTag) throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        verifyCaseInSwitch(runStack.peek(), caseTag);

        final boolean canRemove = body.isRemovable(running);
        BaseTag tmp;
        // The loop ends only on an end switch; skipToEndTag must return one in the end, or this
        // loop never finishes.
        do {
            // we always skip the CASE's we do not need to do - we will always break at the end, "/SWITCH"
            tmp = skipToEndTag(caseTag, running, canRemove);
        } while (!(tmp instanceof EndSwitchTag));
        // This pop removes the switch entry that processSwitch left on the stack after a match.
        runStack.pop();
        return running;
    }

}
