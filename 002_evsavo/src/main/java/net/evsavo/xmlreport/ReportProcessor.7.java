package net.evsavo.xmlreport;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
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
import java.util.Stack;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleHelper;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.ParseState;
import net.evsavo.xmlreport.context.TagStack;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;

/**
 * Takes the report template, its tags and the data and generates the report.
 */
public class ReportProcessor implements ProcessorContext {
    private static final Log log = Log.getLogger(ReportProcessor.class);

	/**
	 * properties set by user.
	 */
	private final ReportProperties properties;

    private ErrorHandler errorHandler = new ErrorHandler();

    private int defaultDpi = 96;

    /**
     * all of the data sources.
     */
    public DataSourceStack dataSources;

    public int counter = 0;
	
	/**
	 * the process tracking of the document. 
	 * It knows what we are inside of while iterating it.
	 */
	private ProcessReport processReport;

	/**
	 * our current locale..
	 */
	private Locale locale;
		
	/**
	 * our in process header (as well as the template).
	 */
	private DocHeader docHeader;

	/**
	 * our in process body (as well as the template).
	 */
	private DocBody body;

	/**
	 * the styles that are modified vs. the template.
	 */
	UdtUpdate[] udtUpdates;

    public List<List<ImportInfo>> importInfos2 = new ArrayList<List<ImportInfo>>();


    private LinkedList<XmlWriter> elementStack;

    /**
     * the stack of the tags we are currently inside of.
     */
    public TagStack tagStack = new TagStack();
  
    private Stack<Object> results = new Stack<Object>();

    /**
     * vertical cell merging info.
     */
    private static class VerticalMerge {
        ElementCell cell;
        int rowIndex;

        public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
            this.cell = firstVertParent;
            this.rowIndex = firstVertRowIndex;
        }

        /**
         * return true if we have a cell we are tracking for vertical merging.
         * @return true if we have a cell we are tracking for vertical merging.
         */
        public boolean hasCell() {
            return cell != null;
        }

        /**
         * clear stored cell.
         */
        public void release() {
            // A vertical merge spanning fewer than two rows merges nothing, so its merge marking
            // is cleared on release.
            if (cell != null) {
                if (cell.getVertMergeSpan() < 2)
                    cell.clearVertMerge();
            }
            cell = null;
        }
    }

    /**
     * table start/ending cell idexes.
     */
    private static class TableRange {
        private int startIndex = -1;
        private int endIndex = -1;

        /**
         * Both indexes stay -1 when the body is not inside a table.
         */
        public TableRange(DocBody body) {
            ElementTable table = body.findTable();
            if (table != null) {
                int level = table.getNestLevel();
                startIndex = body.getRowNumAt(level);
                endIndex = body.getColumnAt(level);
            }
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    private static class ParaCharPair{
        ElementPara para = null;
        ElementChar character = null;
    }

    public enum LinkStatus
    {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;
        public static LinkStatus[] copyValues() { return (LinkStatus[]) values().clone(); }
        /**
         * An unknown name throws IllegalArgumentException.
         */
        public static LinkStatus fromName(String attributeName) { return Enum.valueOf(LinkStatus.class, attributeName); }
    }

    public enum ReportValue {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES;
        public static ReportValue[] copyValues() { return (ReportValue[]) values().clone(); }
        /**
         * An unknown name throws IllegalArgumentException.
         */
        public static ReportValue fromName(String attributeName) { return Enum.valueOf(ReportValue.class, attributeName); }
    }

    private DocIterator insertBarcode( DocIterator li, OutTag tag) throws DataSourceException, IOException, TagException, TinyException, TemplateParseException, OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException {
		String text = null;
		DocIterator rc = li;
        ElementPict thumbnail = null;
        try {
            Object barcdo = null;
            MacroState macroState = acquireMacroState();
            if (tag.getAttribute("equation") != null && tag.getAttribute("equation").length() > 0) {
                try {
                    String equation = tag.getAttribute("equation");
                    barcdo = MacroEvaluator.evaluate(macroState, equation, null, dataSources.findNode(tag.getDatasource()),
	                        dataSources.nodesArray(), LocaleHelper.chooseParseLocale(processReport, locale), properties);
                } catch (Exception ex) {
                    // some course of our admittedly limited functionality could not handle it, try it directly
                    log.warn("processOut", ex);
                    DebugException2.breakIfDebug();
                    barcdo = dataSources.findNode(tag.getDatasource()).getOut(tag, dataSources.nodesArray(), LocaleHelper.chooseParseLocale(processReport, locale), macroState);
                }
            }
            else
                barcdo = dataSources.findNode(tag.getDatasource()).getOut(tag, dataSources.nodesArray(), LocaleHelper.chooseParseLocale(processReport, locale), macroState);
            releaseMacroState(macroState);
            
            // A null value becomes an empty string only for naming and display. The null check
            // below still sees the original value.
            text = (barcdo == null ? "" : barcdo.toString());
			addNamedElement(tag, text);	
	        // A non-null result from the display evaluation means the tag is not shown, so nothing
	        // is inserted.
	        if (evaluateDisplay(tag.getAttribute("display"), text, li, tag.getDatasource()) != null)
	        	return rc;
	        
	        if (barcdo == null) {
		        if (processReport.isDebugMode())
		        	return processElement(rc, new ElementText("Nonexistent node: " + tag.toText()), true);
		        return rc;
	        }
	        
	        // The default size is one inch by half an inch, 96 × 48 pixels at the default 96 dpi.
	        // The template picture or the width and height attributes override it.
	        int width = 1440;
	        int height = 720;
	        if (tag.getData() instanceof ElementPict) {
	        	// work with what was grabbed from the template.
	            ElementPict tmpPict = (ElementPict) tag.getData();
	            // The template picture is loaded only to read its size. The barcode picture built
	            // below replaces this thumbnail.
	            ByteArrayInputStream is = new ByteArrayInputStream(docHeader.getPicture(tmpPict.getCacheIndex()).getBytes());
	            thumbnail = new ElementPict(docHeader, is, tag, 0);
	            width = thumbnail.getSize().getWidth();
	            height = thumbnail.getSize().getHeight();
	        }
	        else {
	            if (tag.containsAttribute("width"))
	            	width = Integer.valueOf(tag.getAttribute("width"));
	            if (tag.containsAttribute("height"))
	            	height = Integer.valueOf(tag.getAttribute("height"));
	        }
	        
	        try {
                byte[] buf = encodeBarcode(defaultDpi, tag.getAttribute("barcode-format"), text, width, height);
	            ByteArrayInputStream is = new ByteArrayInputStream(buf);
	            thumbnail = new ElementPict(docHeader, is, tag, 0);
			    is.close();
	            thumbnail.setTagged(true);
	            thumbnail.setDescription(text);
	        }
	        catch (Exception e) {
	        	if (e instanceof DataSourceException) {
	        		DataSourceException inner = (DataSourceException) e;
	        	}
	        
	        	// Every encoding failure is wrapped as a DataSourceException, so the tag's error
	        	// handling decides below whether to record it or rethrow. This includes an unknown
	        	// format (IllegalArgumentException) and a missing format, since a switch on a null
	        	// string throws NullPointerException.
	        	DataSourceException dse = new DataSourceException("Barcode generation exception", text, e, 1);
                dse.setProperties(tag);
	        	throw dse;
	        }
        }
        catch(DataSourceException dse)
        {
            // When errors are ignored, an issue is recorded and the iterator comes back unchanged,
            // so no picture is output for this tag.
            if(tag.getErrorHandling().ignoreType())
            {
                // add it to the error list and go on
                String msg = "invalid barcode";
                if(text != null)
                    msg = String.format("invalid barcode '%s'", text);
                errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
                return rc;
            }
            else
            {
                log.warn("processBarcode", dse);
                throw dse;
            }
        }

		return processElement(rc, thumbnail, true);
    }
		
	/**
	 * Barcode encoding helper method.
	 * @throws IOException on error.
	 * @throws WriterException on error.
     * @throws DataSourceException on error.
     */
	public static byte[] encodeBarcode(int dpi, String type, String dataToEncode, int width, int height) throws WriterException, IOException, DataSourceException {
        Writer writer;
        BarcodeFormat format;
		switch (type)
		{
		case "Aztec":
            writer = new AztecWriter();
            format = BarcodeFormat.AZTEC;
			break;
		case "Codabar":
            writer = new CodaBarWriter();
            format = BarcodeFormat.CODABAR;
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
		case "EAN-8":
            writer = new EAN8Writer();
            format = BarcodeFormat.EAN_8;
			break;
		case "EAN-13":
            writer = new EAN13Writer();
            format = BarcodeFormat.EAN_13;
			break;
		case "ITF-14":
            writer = new ITFWriter();
            format = BarcodeFormat.ITF;
			break;
		case "PDF-417":
            writer = new PDF417Writer();
            format = BarcodeFormat.PDF_417;
			break;
		case "QR-Code":
            writer = new QRCodeWriter();
            format = BarcodeFormat.QR_CODE;
			break;
		case "UPC-A":
            writer = new UPCAWriter();
            format = BarcodeFormat.UPC_A;
			break;
		case "UPC-E":
            writer = new UPCEWriter();
            format = BarcodeFormat.UPC_E;
			break;
		default:
			throw new IllegalArgumentException("Unknown barcode format " + type);
		}

        // Width and height arrive in 1/1440 inch and become pixels at the given dpi, e.g. 1440 ×
        // 96 / 1440 = 96 and 720 × 96 / 1440 = 48. Integer division truncates, so a size under
        // 1440 / dpi gives 0.
        BitMatrix bar = writer.encode( dataToEncode, format, width * dpi / 1440, height * dpi / 1440, new HashMap<EncodeHintType, Object>());
        BufferedImage image = MatrixToImageWriter.toBufferedImage(bar);
		return ImageHandler.imageToBitmap(image, dpi, 1);
	}

    /**
	 * process a switch tag.
	 * @param li the report iterator.
	 * @param switchTag the switch tag in the iterator.
	 * @return the iterator (same as passed in).
     * @throws DataSourceException on errors.
     */
	private DocIterator processSwitch(DocIterator li, SwitchTag switchTag) throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
		DocIterator rc = li;

		// The anchor is captured before the body advances, so the paragraph and character that
		// precede the switch can be recloned or reinserted later.
		ParaCharPair start = captureAnchor();
		
		boolean unadvanced = body.advanceBody(rc);

		tagStack.pushTag(switchTag, false);

        Object value = null;
		if (switchTag.hasNode()) {
			// we add an out tag so we get the replacement work
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("select", switchTag.getNode());
            map.put("datasource", switchTag.getDatasource());
			// The switch's select and datasource are wrapped in an out tag so the switch value
			// gets the same lookup and replacement as an out tag.
			OutTag tag = (OutTag)BaseTag.factory(12, map, 0, false);
	        try {
	            MacroState macroState = acquireMacroState();
	            // The switch is registered with the node before its value is read.
	            dataSources.findNode(switchTag.getDatasource()).addSwitch(switchTag, dataSources.nodesArray());
	            value = dataSources.findNode(switchTag.getDatasource()).getOut(tag, dataSources.nodesArray(), locale, macroState);
	            releaseMacroState(macroState);
	        } catch (DataSourceException ex) {
                if (!errorHandler.ignore(switchTag, ex)) {
                    log.warn("processSwitch", ex);
                    throw ex;
	        	}

                // An ignored lookup error returns the iterator without scanning for a matching
                // case.
                return li;
	        }
		}
		errorHandler.check(switchTag, value, dataSources.findNode(switchTag.getDatasource()), dataSources.nodesArray());

        XmlWriter elemDataXml = addNamedElement((BaseTag) switchTag, (String) null);
        if (elemDataXml != null) {
            if (value != null)
                elemDataXml.addNamespace2("value", value.toString());
            elementStack.add(elemDataXml);
        }

        boolean inCase = false;
        // find the first case statement that matches
		for (;;) {
			BaseTag endTag = findEndTag(switchTag, rc, unadvanced);
			// The document ran out with no end tag. The switch value is pushed onto results and
			// the scan stops.
			if (endTag == null && !rc.hasNext()) {
				results.add(value);
				break;
			}

			// Reaching the end-switch with no matching case pops the switch tag here.
			if (endTag instanceof EndSwitchTag) {
				tagStack.removeTag();
				break;
			}
			
			// Tags other than case and end-switch are skipped while looking for a matching case.
			if(!(endTag instanceof CaseTag))
				continue;
			
			// When the switch selects a node, each case must use the same datasource, because the
			// value came from that datasource.
			if (switchTag.hasNode() && !switchTag.getDatasource().equals(endTag.getDatasource()))
				throw new TagException(10, "Case tag must have same datasource as switch tag", endTag);

			// A switch without a node passes null as the value, leaving the match to the case tag
			// itself.
			inCase = matchesCase((CaseTag)endTag, (switchTag.hasNode() ? value : null), switchTag);
			
			if (inCase) {
				// so we reclone any elements pulled in before the switch tag as each matching case tag might need it (before items in case tag).
				if (unadvanced && !body.isInPara())
					{
					body.addElement(start.para.copy(1, 0));
					body.addElement(start.character.copy(1, 0));
					}
				break;
			}
		}

        if(inCase)
        {
            DebugException2.breakIf(body.getDepth() < 2);
            return rc;
        }
        
        // no match
        insertStartElements(rc, start);
 		DebugException2.breakIf(body.getDepth() < 2);
		return rc;
    }

    private static void checkCaseLocation(ParseState sr, CaseTag tag) throws TagException {
        if (sr.hasTags() && (sr.topTag().getTag() instanceof SwitchTag))
            return;
        throw new TagException(26, "Case tag must be in a switch block", tag);
    }

	/**
	 * process a case tag. Must be in a switch range.
	 * @param di the report iterator.
	 * @param tag the case tag in the iterator.
	 * @return the iterator (same as passed in).
	 * @throws TagException problem with the way the tags are nested/used in the template
     * @throws DataSourceException on errors.
	 */
	private DocIterator processCase(DocIterator di, CaseTag tag) throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        // A case tag is valid only when the innermost open tag is a switch.
        checkCaseLocation(tagStack.currentState(), tag);
		DocIterator li = di;

		boolean unadvanced = body.advanceBody(li);

		// Reaching a case tag here means the content of the matched case has ended. Everything up
		// to the end-switch is skipped, and any later cases are not output.
		for (;;) {
			// we found our matching case tag earlier, but wait for the next end (should switch)
			BaseTag endTag = findEndTag(tag, li, unadvanced);
			if (endTag instanceof EndSwitchTag)
				break;
		}
		
		// This pops the switch tag pushed in processSwitch.
		tagStack.removeTag();		
		return li;	
	}
}
