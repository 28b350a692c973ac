package net.evsavo.document.element.table;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.IElementBody;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.excel.ConditionalFormatRange;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AssertException;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.SpreadsheetRefs;
import net.evsavo.xmlreport.layout.CharMeasurer;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Represents a cell within a table or excel worksheet.
 */
public class ElementCell extends Element implements IElementPageBreak {

	public static final byte TYPE_STRING = 0;
	public static final byte TYPE_NUMBER = 1;
	public static final byte TYPE_FORMULA = 2;
	public static final byte TYPE_BOOLEAN = 3;
	public static final byte TYPE_ERROR = 4;
	public static final byte TYPE_BLANK = 5;
	public static final byte TYPE_DATE = 6;
	public static final byte TYPE_OTHER = 7;

	private ListBody body;
	private ElementCellProps props;
	private RectangleInt cropRect;

	/**
	 * Used for page break calculations.
	 */
	private int yMaxLine;            // The bottom of the top line we use on the page.

	/**
	 * The number of Rows this cell spans (for vertical row merges).
	 */
	private short vertMergeSpan;

	/**
	 * The Cell this is a vertical merger of, if any (linked to Cell containing vertMergeStart).
	 */
	private ElementCell vertMergeParent;

	/**
	 * True if this is the last cell of a vertical merge.
	 */
	private boolean vertMerge;

	/**
	 * True if this is the last cell of a vertical merge on this ElementCell's page.
	 */
	private boolean lastOnPage;

	/**
	 * The number of Cols this cell spans (for horizontal cell merges).
	 */
	private short colSpan;

	/**
	 * The index of the first column. This is zero indexed, 0 for first column, 1 for second.
	 */
	private int columnIndex;

	/**
	 * True if this is the first cell in a row.
	 */
	private boolean firstCell;

	/**
	 * True if this is the last cell in a row.
	 */
	private boolean lastCell;

	/**
	 * True if this cell contains tags.
	 */
	private boolean containsTags;

	/**
	 * True if this cell is to be dropped from its row rather than kept empty.
	 */
	private boolean dropped;

	/**
	 * True once an else tag has set the row state of a multi-row else block on this cell.
	 */
	private boolean elseState;

	/**
	 * Bounds of the cell in integer coords.
	 */
	private RectangleInt bounds;

	/**
	 * The cell type, one of the TYPE_* values.
	 */
	private byte cellType;

	/**
	 * Flag indicating whether the cell has a conditional format that shades the background
	 */
	private boolean conditionalFormatApplied = false;

	/** The list of conditional formats that apply to this cell */
	private List<ConditionalFormatRange> cfRules = new ArrayList<>();

	/**
	 * Excel formula (ie, "=SUM(A1, B2:C2, F$1, A1:A$5)".
	 */
	private String formula;

    /**
     * A range that points directly back to this cell.
     */
	private SpreadsheetRefs.CellRange range;

	/**
	 * The raw value itself.
	 */
	private Object rawValue;

	/**
	 * If any, the hyperlink on this cell.
	 */
	private Hyperlink hyperlink;

	/**
	 * The source cell of the Excel file.
	 */
	private PointInt sourcePoint;

	private XmlElement2 txBody;         // the PPTx text box.
	private XmlElement2 tcPr;            // the PPTx cell style.

	private ElementCell prevCell;
	private ElementCell nextCell;

	// These are used during page breaks when the cell is the last cell on a page that contains part of a cell that spans
	// pages, and tells us the previous/next pieces in the chain.
	private ElementCell vertMergePrevPage;
	private ElementCell vertMergeNextPage;

	/**
	 * Optional reference to user/model data, so when using Java you can tie data model to view.
	 */
	private Object data;

	public List<ConditionalFormatRange> getCfRules() {
		return cfRules;
	}

	public void addCfRule(ConditionalFormatRange cfRule) {
	    cfRules.add(cfRule);
	}

	/**
	 * The list is shared, not copied: a rule added later through addCfRule on either cell shows on
	 * both. Each rule also records this cell.
	 */
	public void inheritCfRules(ElementCell src) {
		// share the same list of CF rules as the source cell
		this.cfRules = src.cfRules;

		// and we link this cell to the rules
		for(final ConditionalFormatRange rule : cfRules) {
			rule.addCell(this);
		}
	}

	/**
	 * Create a new empty Cell.
	 */
	public ElementCell() {
		props = new ElementCellProps(this);

		cropRect = null;
		body = new ListBody(this);
		yMaxLine = 0;

		vertMergeSpan = 0;
		vertMergeParent = null;
		vertMerge = false;
		colSpan = 1;
		// -1 means no column has been assigned yet.
		columnIndex = -1;
		lastCell = false;
		firstCell = false;
		containsTags = false;
		bounds = null;
		cellType = TYPE_STRING;
		formula = null;
		range = null;
		rawValue = null;
		tcPr = null;
		txBody = null;
		hyperlink = null;
		sourcePoint = null;
	}

	/**
	 * Create a new Excel Cell of the specified value (which can be number, date, or string).
	 *
	 * @param value the Object to set this Cell to contain.
	 */
	public ElementCell(Object value) {
		this();
		setValue(value);
	}

	/**
	 * Create a new Cell that is a duplicate of another Cell (but NOT the owner, typically).
	 *
	 * @param src      - the Cell to duplicate.
	 * @param copyBody - if true the child Elements are copied, if false they are not.
	 * @param copyProps - if true the properties are copied, if false they are not.
	 */
	public ElementCell(ElementCell src, boolean copyBody, boolean copyProps) {
		this(src, copyBody, copyProps, true);
	}

	/**
	 * Create a new Cell that is a duplicate of another Cell (but NOT the owner, typically).
	 *
	 * @param src      - the Cell to duplicate.
	 * @param copyBody - if true the child Elements are copied, if false they are not.
	 * @param copyProps - if true the properties are copied, if false they are not.
	 * @param applyConditionalFormatting - if true the conditional formatting of src is applied
	 */
	public ElementCell(ElementCell src, boolean copyBody, boolean copyProps, boolean applyConditionalFormatting) {
		super(src);
		copyFrom(src, copyBody, copyProps, applyConditionalFormatting);
		if (!copyBody)
			body = new ListBody(src.getBody().size(), this);
	}

	/**
	 * Create a new ElementCell that is a duplicate of this ElementCell.  Note that this does not own the
	 * new ElementCell.
	 *
	 * @param copyBody actually copy the body
	 * @param copyProps actually copy the props
	 * @return the new ElementCell
	 */
	public ElementCell copy(final int copyProps, final int copyBody) {
		return copy(copyProps, copyBody, true);
	}

	/**
	 * Create a new ElementCell that is a duplicate of this ElementCell.  Note that this does not own the
	 * new ElementCell.
	 *
	 * @param copyBody actually copy the body
	 * @param copyProps actually copy the props
	 * @param applyConditionalFormatting whether or not to apply conditional formatting on this copy
	 * @return the new ElementCell
	 */
	public ElementCell copy(final int copyProps, final int copyBody, boolean applyConditionalFormatting) {
		// The shell is built without props or body, and with the requested conditional formatting.
		// Props and body are then set from the int modes. A copyProps of 2, or any value not
		// listed, keeps the props the constructor made from this cell's props.
		final ElementCell rtn = new ElementCell(this, false, false, applyConditionalFormatting);

		switch (copyProps) {
		case 0:
			rtn.props = new ElementCellProps(rtn);
			break;

		case 1:
		case 3:
			rtn.props = new ElementCellProps(rtn, props);
			break;
		}

		rtn.body = copyBody(rtn, body, copyBody);

		return rtn;
	}

	/**
	 * Set the value of this in the template.
	 * WARNING: this will wipe out all formatting and paragraphs and styles on this!
	 *
	 * @param value the Object to set this Cell to contain.
	 */
	public void setValue(Object value) {
		// The body is always cleared first. For null, number and date values the cell is then left
		// with no paragraphs, and the value exists only as the raw value.
		body.clear();
		// A null value leaves any earlier raw value in place; only the type changes to blank.
		if (value == null) {
			cellType = TYPE_BLANK;
			return;
		} else if (value instanceof Number) {
			cellType = TYPE_NUMBER;
			setRawValue(value);
			return;
		} else if (value instanceof Date) {
			cellType = TYPE_DATE;
			setRawValue(value);
			return;
		} else if (value instanceof EvsavoDateTime) {
			cellType = TYPE_DATE;
			setRawValue(value);
			return;
		} else {
			// Any other object is stored as its toString text, in a new paragraph that starts with
			// a default ElementChar followed by the text. No raw value is set.
			cellType = TYPE_STRING;
			final ElementPara para = new ElementPara();
			body.append(para);
			para.getListBody().append(new ElementChar());
			para.getListBody().append(new ElementText(value.toString()));
		}
	}

	/**
	 * Set the value of this cell to a copy of a rich text (such as a shared string): the body is
	 * cleared and one new paragraph holds copies of the passed runs.
	 *
	 * @param value the runs of the text.
	 */
	public void setBodyValue(ListBody value) {
		body.clear();
		cellType = TYPE_STRING;
		final ElementPara para = new ElementPara();
		body.append(para);
		para.getListBody().append(new ElementChar());
		para.getListBody().addAll(value.duplicate(para));
	}

	/**
	 * Return the cell as the appropriate object. This will return the appropriate type
	 * (number, string, date, etc). You probably do not need to call this, but depending
	 * on what your needs are you may want to.
	 *
	 * @return the cell as the appropriate type (number, string, date, etc).
	 * @throws IllegalArgumentException if the cell type is unknown.
	 */
	public Object getValue() {
		switch (cellType) {
			case TYPE_STRING:
				// String cells return the concatenated paragraph text, not the raw value.
				DebugException2.breakIfDebug();
				return getText();
			case TYPE_NUMBER:
			case TYPE_BOOLEAN:
			case TYPE_DATE:
				return getRawValue();
			case TYPE_FORMULA:
				DebugException2.breakIfDebug();
				return getFormula();
			case TYPE_ERROR:
			case TYPE_BLANK:
				return null;
			default:
				throw new IllegalArgumentException("Unknown cell type " + cellType);
		}
	}

	/**
	 * Create a new Cell that contains the exact same properties (IE, font)
	 * as this Cell. The row and table are NOT included in the new Cell.
	 * <p/>
	 * This does NOT copy the body, text, etc.
	 *
	 * @return the new Cell.
	 */
	public ElementCell copyShell() {
		return new ElementCell(this, false, false, false);
	}

	/**
	 * The value 2 is the element type code for a cell; addElement refuses elements with this type.
	 */
	public int getType() {
		return 2;
	}

	public ElementCell getPrevCell() {
		return prevCell;
	}

	public void setPrevElement(Element previous) {
		// The cast requires the neighbor to be an ElementCell; null is allowed.
		prevCell = (ElementCell) previous;
	}

	public ElementCell getVertMergePrevPage() {
		return vertMergePrevPage;
	}

	public void setVertMergePrevPage(ElementCell vertMergePrevPage) {
		this.vertMergePrevPage = vertMergePrevPage;
	}

	public ElementCell getVertMergeNextPage() {
		return vertMergeNextPage;
	}

	public void setVertMergeNextPage(ElementCell vertMergeNextPage) {
		this.vertMergeNextPage = vertMergeNextPage;
	}

	public ElementCell getNextCell() {
		return nextCell;
	}

	/** The previous cell (same as getPrevCell). */
	@Override
	public Element getBefore() {
		return prevCell;
	}

	/** Sets the previous cell (same as setPrevElement). */
	@Override
	public void setBefore(Element previous) {
		setPrevElement(previous);
	}

	/** The next cell (same as getNextCell). */
	@Override
	public Element getAfter() {
		return nextCell;
	}

	/** Sets the next cell (same as setNextElement). */
	@Override
	public void setAfter(Element next) {
		setNextElement(next);
	}

	public void setNextElement(Element next) {
		nextCell = (ElementCell) next;
	}

	/**
	 * Get the Row, if any, that is the parent of this ElementCell.
	 *
	 * @return the parent ElementRow of this, or null if there is none.
	 */
	public ElementRow getRow() {
		return (ElementRow)getParent();
	}

	/**
	 * Check if this is a blank cell. Note that a blank cell may have a format.
	 *
	 * @return true if the cell type is blank or other, false if not.
	 */
	public boolean isBlank() {
		// TYPE_OTHER also counts as blank.
		return cellType == TYPE_BLANK || cellType == TYPE_OTHER;
	}

	/**
	 * Copy an existing Cell into this Cell. This is NOT typically the
	 * owner, and merely holds (by copy) the contents.
	 *
	 * @param src      the Cell to move/copy to this Cell. This Cell is NOT
	 *                 included in the doc list.
	 * @param copyBody if true the child Elements are copied, if false they are not.
	 * @param copyProps if true the proerties are copied, if false they are not.
	 */
	public void copyFrom(ElementCell src, boolean copyBody, boolean copyProps) {
		copyFrom(src, copyBody, copyProps, true);
	}

	/**
	 * Copy an existing Cell into this Cell. This is NOT typically the
	 * owner, and merely holds (by copy) the contents.
	 *
	 * @param src      the Cell to move/copy to this Cell. This Cell is NOT
	 *                 included in the doc list.
	 * @param copyBody if true the child Elements are copied, if false they are not.
	 * @param copyProps if true the proerties are copied, if false they are not.
	 * @param applyConditionalFormatting if true the conditional formatting will be applied
	 */
	public void copyFrom(ElementCell src, boolean copyBody, boolean copyProps, boolean applyConditionalFormatting) {
		// Even when props are not requested, a new props object built from src.props is still
		// created. Only when copyProps is true with props already present are the existing props
		// updated in place.
		if (copyProps) {
			if (props == null)
				props = new ElementCellProps(this, src.props);
			else
				props.copyFrom(src.props);
		} else
			props = new ElementCellProps(this, src.props);

		if (src.cropRect == null)
			cropRect = null;
		else
			cropRect = new RectangleInt(src.cropRect);

		yMaxLine = src.yMaxLine;
		vertMergeSpan = src.vertMergeSpan;
		// The merge parent, formula, raw value, PPTx XML, hyperlink and source point are shared by
		// reference with src. Only cropRect, bounds and range are copied.
		vertMergeParent = src.vertMergeParent;
		colSpan = src.colSpan;
		columnIndex = src.columnIndex;
		vertMerge = src.vertMerge;
		firstCell = src.firstCell;
		lastCell = src.lastCell;
		containsTags = src.containsTags;
		if (src.bounds == null)
			bounds = null;
		else
			bounds = new RectangleInt(src.bounds);
		cellType = src.cellType;
		formula = src.formula;
        this.range = src.range == null ? null : new SpreadsheetRefs.CellRange(src.range);
		rawValue = src.rawValue;
		tcPr = src.tcPr;
		txBody = src.txBody;
		hyperlink = src.hyperlink;
		sourcePoint = src.sourcePoint;

		// The rule list is always shared with src, even when conditional formatting is not
		// applied. The flag only decides whether the rules also register this cell, through
		// inheritCfRules.
		cfRules = src.cfRules;
        if (applyConditionalFormatting) {
			inheritCfRules(src);
        }

		// Without copyBody the body is left unchanged here. The copy constructor then replaces it
		// with an empty ListBody sized to the body of src.
		if (copyBody)
			body = src.body.duplicate(this);

		// Props may have been replaced or rewritten above, so any cached values derived from them
		// are dropped.
		clearCache();
	}


	public void setTxBody(XmlElement2 txBody) {
		this.txBody = txBody;
	}

	public XmlElement2 getTxBody() {
		return txBody;
	}

	public void setTcPr(XmlElement2 tcPr) {
		this.tcPr = tcPr;
	}

	public XmlElement2 getTcPr() {
		return tcPr;
	}

	public ElementCellProps getProps() {
		return props;
	}

	public void setProps(ElementCellProps props) {
		this.props = props;
	}

	public RectangleInt getCrop() {
		return cropRect;
	}

	public void setCrop(RectangleInt crop) {
		cropRect = crop;
	}

	public void setVertMergeSpan(int num) {
		vertMergeSpan = (short) num;
	}

	public int getVertMergeSpan() {
		return (int)vertMergeSpan;
	}

	public void setVertMergeParent(ElementCell parent) {
		vertMergeParent = parent;
	}

	public ElementCell getVertMergeParent() {
		return vertMergeParent;
	}

	public void setVertMerge(boolean merge) {
		vertMerge = merge;
	}

	public void setLastOnPage(boolean lastOnPage) {
		this.lastOnPage = lastOnPage;
	}

	public boolean isLastOnPage() {
		return lastOnPage;
	}

	public boolean isVertMergeStart() {
		return vertMergeSpan > 0;
	}

	public boolean hasVertMergeParent() {
		return vertMergeParent != null;
	}

	public boolean isVertMergeLast() {
		return vertMerge;
	}

	public boolean isMerged() {
		return isVertMergeStart() || hasVertMergeParent() || isVertMergeLast();
	}

	public boolean isHorizMerged() {
		return colSpan > 1;
	}

	public void clearVertMerge() {
		vertMergeSpan = 0;
		vertMergeParent = null;
		vertMerge = false;
		lastOnPage = false;
	}

	public void resetVertMerge() {
		// Unlike clearVertMerge, this leaves a span of 1, so isVertMergeStart and isMerged still
		// return true.
		vertMergeSpan = 1;
		vertMergeParent = null;
		vertMerge = false;
		lastOnPage = false;
	}

	public boolean isFirstCell() {
		return firstCell;
	}

	public void setFirstCell(boolean firstCell) {
		this.firstCell = firstCell;
	}

	public boolean isLastCell() {
		return lastCell;
	}

	public void setLastCell(boolean lastCell) {
		this.lastCell = lastCell;
	}

	/**
	 * @return true if this cell contains tags.
	 */
	public boolean containsTags() {
		return containsTags;
	}

	public void setContainsTags(boolean containsTags) {
		this.containsTags = containsTags;
	}

	/**
	 * @param dropped true if this cell is to be dropped from its row rather than kept empty.
	 */
	public void setDropped(boolean dropped) {
		this.dropped = dropped;
	}

	/**
	 * Set the else state of this cell.
	 *
	 * @param elseState the new else state.
	 * @return the else state this cell had before, so true if a previous else tag set it.
	 */
	public boolean updateElseState(boolean elseState) {
		boolean previous = this.elseState;
		this.elseState = elseState;
		return previous;
	}

	public int getYMaxLine() {
		return yMaxLine;
	}

	/**
	 * This is for internal use sorting page breaks - it should NOT be used otherwise.
	 *
	 * @param yMaxLineOn the maximum height of the first line set to be on this page or zero if none.
	 */
	public void setYMaxLine(int yMaxLineOn) {
		yMaxLine = yMaxLineOn;
	}

	public int getColSpan() {
		return colSpan;
	}

	public void setColSpan(int num) {
		colSpan = (short) num;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public int getLastColumnIndex() {
		// For example, a column index of 3 with a span of 2 gives 4.
		return columnIndex + colSpan -1;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

    /**
     * Check if the cell contains anything. The caller may choose if
     * a small empty paragraph qualifies as being empty.
     *
     * @param blankIsEmpty true if you want a cell that contains only a small blank paragraph treated as empty, false if not.
     * @return true if the cell has no data, false if it does.
     */
	public boolean isEmpty(boolean blankIsEmpty) {
		// A body with no elements is always empty, whatever blankIsEmpty is.
		if (body.size() == 0)
            return true;
        if (!blankIsEmpty)
            return false;
        if (body.size() > 1)
            return false;
        if (!(body.getFirst() instanceof ElementPara))
            return false;
        // With blankIsEmpty, a single paragraph that holds only its character still counts as
        // empty.
        return ((ElementPara) body.getFirst()).isEmptyOrChar();
	}

	/**
	 * Return the last list of elements in this cell - the body can contain Paragraphs, Tables, and other Bodys,
	 * so this is the last list that we can append to. If none is found, an empty paragraph is added.
	 *
	 * @return the last body in body.
	 */
	public ListBody getTextBody() {
		// The body is walked from the end, so the last element that holds a body wins. Elements
		// without a body are skipped.
		for (ListIterator it = getBody().listIterator(getBody().size()); it.hasPrevious(); ) {
			Element element = (Element) it.previous();
			if (element instanceof IElementBody)
				return ((IElementBody) element).getListBody();
			else
				DebugException2.breakIfDebug();
		}

		// Nothing found - insert an empty paragraph.
		ElementPara paraOn = new ElementPara();
		// An empty cell gets a new paragraph holding only an ElementChar, so callers always
		// receive a body they can append to.
		addElement(paraOn);
		paraOn.getListBody().append(new ElementChar());
		return paraOn.getListBody();
	}

	/**
	 * Determine if this is a cell that has no content - just a single paragraph, empty except for the paraagraph char.
	 *
	 * @return true if it is an empty paragraph in a cell.
	 */
	public boolean isBlankPara() {
		return matchesBlankPara(false);
	}

	private boolean matchesBlankPara(boolean checkForNull) {
		if (body.size() != 1 || !(body.getFirst() instanceof ElementPara))
			return false;
		final ListBody paraBody = ((ElementPara) body.getFirst()).getListBody();
		switch (paraBody.size()) {
			case 0:
				return false;

			case 1: {
				if (paraBody.getFirst().getType() != TYPE_TEXT)
					return false;
				return true;
			}

			case 2: {
				if (paraBody.getFirst().getType() != TYPE_CHAR)
					return false;

				if (paraBody.get(1).getType() != TYPE_TEXT)
					return false;

				// With checkForNull set, the paragraph only counts as blank when its leading
				// character has no explicit properties.
				return !checkForNull || ((ElementChar) paraBody.getFirst()).isUnset();
			}

			case 3: {
				if (paraBody.getFirst().getType() != TYPE_CHAR)
					return false;

				if (paraBody.get(1).getType() != TYPE_TEXT)
					return false;

				if (paraBody.get(2).getType() != TYPE_CHAR)
					return false;
				// This is a side effect of a check: a third element of type 3 after the paragraph
				// character is removed from the body. Calling isBlankPara or isNullPara can
				// therefore change the cell.
				paraBody.removeAt(2);

				return !checkForNull || ((ElementChar) paraBody.getFirst()).isUnset();
			}

			default:
				return false;
		}
	}

	/**
	 * Determine if this is a cell that has no content - just a single paragraph, empty except for the paraagraph char,
	 * where the leading character is not explicitly set.
	 *
	 * @return true if it is an empty paragraph in a cell with an unset character.
	 */
	public boolean isNullPara() {
		return matchesBlankPara(true);
	}

	/**
	 * Get the text of all ElementText in the paragraphs of this cell, concatenated. Returns an empty
	 * String if there is none.
	 *
	 * @return the Text in this Cell.
	 */
	public String getText() {
		StringBuilder buf = new StringBuilder();
		for (Element elemInCell : body) {
			if (!(elemInCell instanceof ElementPara))
				continue;

			for (Element elemInPara : ((ElementPara) elemInCell).getListBody()) {
				if (elemInPara instanceof ElementText)
					buf.append(((ElementText) elemInPara).getText());
			}
		}

		return buf.toString();
	}

	/**
	 * If this cell contains a single ElementText, return it.
	 *
	 * @return the sole ElementText, or null if there is not one.
	 */
	public ElementText getSoleText() {
		if (body.size() != 1)
			return null;
		if (!(body.getFirst() instanceof ElementPara))
			return null;
		final ElementPara para = (ElementPara) body.getFirst();
		// Exactly a leading ElementChar and one ElementText must be present. Any extra run, such
		// as a second character change, makes this return null.
		if (para.getListBody().size() != 2)
			return null;
		if (!(para.getListBody().getFirst() instanceof ElementChar))
			return null;
		Element text = para.getListBody().get(1);
		if (!(text instanceof ElementText))
			return null;
		return (ElementText) text;
	}

	/**
	 * Remove the soft elements from the body of this cell. This is a destructive call.
	 */
	public void stripSoftElements() {
		body.stripSoft();
	}

	/**
	 * Return the location and size of the whole cell (not just the data in it), as set by setBounds().
	 *
	 * @return the Excel cell (not text) bounds, or null if not set.
	 */
	public RectangleInt getBounds() {
		return bounds;
	}

   /**
    * Sets the bounds of the ElementCell (not the data in the cell). The rectangle is copied.
    *
    * @param rect the bounds of this cell, or null to clear them.
    */
	public void setBounds(RectangleInt rect) {
		if (rect == null)
     		bounds = null;
		else	
      		bounds = new RectangleInt(rect);
	}

	/**
	 * Get the list iterator of the elements in the body of this cell.
	 *
	 * @return the list iterator of the elements in the body of this cell.
	 */
	public ListIterator getBodyIterator() {
		return body.listIterator();
	}

	public ListBody getBody() {
		return body;
	}

	/**
	 * Return the last element in this Cell, if there is one. If there are no Elements
	 * in the Cell, return null. The cell can contain elements such as paragraphs,
	 * tables, etc.
	 *
	 * @return the last element in this Cell.
	 */
	public Element getLastElement() {
		if (body.size() == 0)
			return null;
		return body.get(body.size() - 1);
	}

	/**
	 * Remove and return the last element in this Cell. The cell can contain elements such as paragraphs,
	 * tables, etc.
	 *
	 * @return the last element in this Cell.
	 */
	public Element getTailElement() {
		// An empty body passes -1 to removeAt.
		return body.removeAt(body.size() - 1);
	}

	/**
	 * Add an Element to this Cell.
	 *
	 * @param elem the Element to append to this.
	 */
	public void addElement(Element elem) {
		// Types 16 and 2 may not be added to a cell body; getType of a cell itself returns 2.
		AssertException._assert(elem.getType() != TYPE_ROW && elem.getType() != TYPE_CELL);
		body.append(elem);
	}

	/**
	 * Add all of the Elements to the last paragraph of this Cell.
	 *
	 * @param list the Collection of Words/Characters/Tags/InLineEquations/Fields/OldEquations/Pictures to append
	 * to the last paragraph of this.
	 */
	public void addAllToPara(Collection list) {
		// Elements go to the last paragraph in the body, even if a table or other element follows
		// it. With no paragraph present the assertion fires.
		for (ListIterator li = body.listIterator(body.size()); li.hasPrevious();) {
			Element elem = (Element) li.previous();
			if (elem instanceof ElementPara) {
				((ElementPara) elem).getListBody().addAll(list);
				return;
			}
		}
		AssertException._assert(false);
	}

	/**
	 * Add an ElementChar or ElementText to the last paragraph of this Cell.
	 *
	 * @param element the ElementChar or ElementText to add to this Cell.
	 */
	public void addToPara(Element element) {
		for (ListIterator li = body.listIterator(body.size()); li.hasPrevious();) {
			Element elem = (Element) li.previous();
			if (elem instanceof ElementPara) {
				((ElementPara) elem).getListBody().append(element);
				return;
			}
		}
		AssertException._assert(false);
	}

	/**
	 * Remove all text and graphics from this cell.
	 */
	public void clearBody() {
		body.clear();
	}

	/**
	 * Get the bounds of the contents of the cell.
	 *
	 * @return the bounds of the contents of the cell.
	 */
	public RectangleInt getContentBounds() {
		int xStart = Integer.MAX_VALUE;
		int yStart = Integer.MAX_VALUE;
		int xEnd = Integer.MIN_VALUE;
		int yEnd = Integer.MIN_VALUE;

		ElementLine lineOn = null;
		for (DocIterator di = new DocIterator(body); di.hasNext();) {
			Element elem = di.advance();
			if (elem instanceof ElementLine)
				lineOn = (ElementLine)elem;

			if (elem instanceof ElementPara) {
				final ElementPara para = (ElementPara) elem;
				final RectangleInt rect = para.getRect();
				// Rectangles are combined as the smallest box that holds them all. Display
				// elements only add height once an ElementLine has been seen, using that line's
				// ascent and descent around their y position.
				xStart = Math.min(xStart, rect.x);
				yStart = Math.min(yStart, rect.y);
				xEnd = Math.max(xEnd, rect.x + rect.width);
				yEnd = Math.max(yEnd, rect.y + rect.height);

			} else if (elem instanceof ElementDisplay) {
				final ElementDisplay disp = (ElementDisplay) elem;
				xStart = Math.min(xStart, disp.getPosX());
				xEnd = Math.max(xEnd, disp.getPosX() + disp.getWidth());
				if (lineOn != null) {
					yStart = Math.min(yStart, disp.getPosY() - lineOn.getAscent());
					yEnd = Math.max(yEnd, disp.getPosY() + lineOn.getDescent());
				}

			} else if (elem instanceof ElementTable) {
				final ElementTable tabl = (ElementTable) elem;
				xStart = Math.min(xStart, tabl.getPosX());
				yStart = Math.min(yStart, tabl.getPosY());
				// The right and bottom edges of a nested table come from the bounds of its last
				// row.
				final RectangleInt rect = tabl.getLastRow().getBounds();
				xEnd = Math.max(xEnd, rect.x + rect.width);
				yEnd = Math.max(yEnd, rect.y + rect.height);

			} else if (elem instanceof ElementBlock) {
				final ElementBlock blk = (ElementBlock) elem;
				xStart = Math.min(xStart, blk.getPosX());
				xEnd = Math.max(xEnd, blk.getPosX() + blk.getWidth());
				yStart = Math.min(yStart, blk.getPosY());
				yEnd = Math.max(yEnd, blk.getPosY() + blk.getHeight());
			}
		}

		// When nothing positioned was found, the extremes are still at their start values, so a
		// 0x0 rectangle at the origin is returned instead of a negative size.
		if (xStart == Integer.MAX_VALUE)
			return new RectangleInt(0, 0, 0, 0);

		return new RectangleInt(xStart, yStart, xEnd - xStart, yEnd - yStart);
	}

	/**
	 * Return the maximum and minimum widths of this - the min is the minimum
	 * the object can be before it can not be broken up into smaller parts
	 * (ie, if text, each string is broken up - "one two" becomes "one" then
	 * "two"), max if the max it can be (ie, if "one two" the max size is
	 * both words on one line).
	 *
	 * @param textHandler the CharMeasurer that sizes/lays out the text.
	 * @return the width of this object in points (72/inch). Index 0 is min, index 1 is max.
	 * @throws IOException
	 * @throws OutputLimitationException
	 */
	public int[] getMinMaxWidth(CharMeasurer textHandler) throws IOException, OutputLimitationException {
		int[] rtn = new int[2];
		rtn[1] = 0;
		rtn[0] = 0;
		ElementChar charOn = null;
		int indentTotal = 0;

		for (DocIterator docIterator = new DocIterator(body); docIterator.hasNext();) {
			final Element element = docIterator.advance();
			// Nested tables are checked before invisibility, so they count even when the iterator
			// reports them as invisible.
			if (element instanceof ElementTable) {
				int[] minMax = ((ElementTable) element).getMinMaxWidths();
				rtn[0] = Math.max(rtn[0], minMax[0]);
				rtn[1] = Math.max(rtn[1], minMax[1]);

			} else if (docIterator.isInvisible()) {
				continue;    // Total invisible element

			} else if (element instanceof ElementChar) {
				charOn = (ElementChar) element;

			} else if (element instanceof ElementPara) {
				final ElementPara para = (ElementPara) element;
				final IndentProperty indents = para.getParaProps().getIndent();
				// The indent is the larger of the left and first-line indents plus the right
				// indent, with each negative indent treated as 0. For example, left 20, first line
				// 36 and right 10 give 46, which is added to each text width measured in that
				// paragraph. An unset first-line indent counts as 0.
				indentTotal = Math.max(Math.max(0, indents.getLeft()), Math.max(0, indents.getFirstLine() == null ? 0 : indents.getFirstLine()));
				indentTotal += Math.max(0, indents.getRight());
				// Text is measured with the latest ElementChar seen. Before any char, the
				// paragraph's default char is used. The char carries across later paragraphs.
				if (charOn == null)
					charOn = para.getParaProps().getParaMark();

			} else if (element instanceof ElementText) {
				final int[] minMax = textHandler.measure(charOn, ((ElementText) element).getText());
				rtn[0] = Math.max(rtn[0], minMax[0] + indentTotal);
				rtn[1] = Math.max(rtn[1], minMax[1] + indentTotal);

			} else if (element instanceof ElementPict) {
				final ElementPict pict = (ElementPict) element;
				// Pictures with wrap type 110 are skipped, as the inline comment says.
				if (pict.getWrap().getType() == TextWrap.NONE)
					continue;      // Does NOT add to the size of the surroundings
				rtn[0] = Math.max(rtn[0], pict.getWidth());
				rtn[1] = Math.max(rtn[1], pict.getWidth());
			}
		}

		return rtn;
	}

	/**
	 * Get the cell type, as one of the TYPE_* types.
	 *
	 * @return the cell type, as one of the TYPE_* types.
	 */
	public byte getCellType() {
		return cellType;
	}

	/**
	 * Set the cell type.
	 *
	 * @param cellType the cell type, as one of the TYPE_* types.
	 */
	public void setCellType(byte cellType) {
		this.cellType = cellType;
	}

	/**
	 * Called to indicate a conditional format was applied to the background of this cell
	 */
	public void setConditionalFormatApplied(boolean isConditionalFormatApplied) {
		this.conditionalFormatApplied = isConditionalFormatApplied;
	}

	/**
   * @return  true if a conditional format was applied to the background of this cell
	 */
	public boolean isConditionalFormatApplied() {
		return conditionalFormatApplied;
	}

	/**
	 * @return true if the cell is a formula, false if not.
	 */
	public boolean isFormula() {
		if (cellType != ElementCell.TYPE_FORMULA)
			return false;

		// The type must be formula and the formula text non-empty; a formula string on a cell of
		// another type returns false.
		return formula != null && formula.length() > 0;
	}

	/**
	 * Excel formula (ie, "=SUM(A1:C2)"), if the cell contains one. If the cell does not
	 * contain a formula, this returns null.
	 *
	 * @return the formula for this cell, or null if it does not contain one.
	 */
	public String getFormula() {
		return formula;
	}

	/**
	 * Set the formula of this cell. Call with null or "" to clear it.
	 *
	 * @param formula the formula, ie "A1+A2/A3".
	 */
	public void setFormula(String formula) {
		this.formula = formula;
	}

    /**
     * A range object that points directly back to this cell.
     *
     * @return a range that points back to this cell
     */
    public SpreadsheetRefs.CellRange getRange() {
        return range;
    }

    /**
	 * Sets the range that points directly back to this cell.
     *
	 * @param range a range that points back to this cell.
	 */
	public void setRange(SpreadsheetRefs.CellRange range) {
		this.range = range;
	}

	/**
	 * The raw value (number, string, boolean, date) of this cell, or null if it contains none.
	 *
	 * @return the raw value itself, or null if it contains none.
	 */
	public Object getRawValue() {
		return rawValue;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * These formatters are static and shared; DecimalFormat and DateFormat are not thread-safe.
	 */
	private static DecimalFormat NUMBER_FORMAT = new DecimalFormat("#.###############");
	private static DateFormat DATE_FORMAT = DateFormat.getDateInstance();

	/**
	 * The raw value of this cell formatted as a string. If you want
	 * it iff it contains a string, use getText() instead.
	 *
	 * @return the raw value of this cell as a string, or null if there is none.
	 */
	public String getFormattedValue() {
		if (rawValue == null)
			return null;
		if (rawValue instanceof Number) {
			String formatted = NUMBER_FORMAT.format(((Number) rawValue).doubleValue());
			// The pattern has no mandatory integer digit, so zero formats as an empty string and
			// is replaced with "0". Up to 15 fraction digits are kept, so 2.5 formats as "2.5".
			if (formatted.length() == 0)
				formatted = "0";
			return formatted;
		} else if (rawValue instanceof Date) {
			return DATE_FORMAT.format((Date) rawValue);
		} else if (rawValue instanceof EvsavoDateTime) {
			return ((EvsavoDateTime) rawValue).toLocalizedString(FormatStyle.SHORT);
		} else
			return rawValue.toString();
	}


	/**
	 * Set the value of this cell (number, string, date).
	 *
	 * @param value the value to set this cell as.
	 */
	public void setRawValue(Object value) {
		rawValue = value;
	}

	/**
	 * If a link was specified in the spreadsheet for this cell, this is the link.
	 *
	 * @return the link in the spreadsheet for this cell, or null if it does not have one.
	 */
	public Hyperlink getHyperlink() {
		return hyperlink;
	}

	/**
	 * Set the Hyperlink of this cell to the specified Hyperlink. This can be null to clear any existing Hyperlink.
	 *
	 * @param hyperlink the Hyperlink to set this cell to.
	 */
	public void setHyperlink(Hyperlink hyperlink) {
		this.hyperlink = hyperlink;
	}

	/**
	 * Get the source cell of this cell. This is for Excel it refers to the original Excel cell this
	 * cell duplicates (inherits formatting from), which may or may not be on the same sheet.
	 *
	 * @return the source cell of this cell.
	 */
	public PointInt getSourcePoint() {
		return sourcePoint;
	}

	/**
	 * Set the source cell of this cell. This is used for Excel, to indicate the parent cell this cell
	 * inherits formatting from.
	 *
	 * @param sourceCell the source cell of this cell.
	 */
	public void setSourcePoint(PointInt sourceCell) {
		if (sourceCell == null)
			sourcePoint = null;
		else
			sourcePoint = new PointInt(sourceCell);
	}

	public boolean isBorderDominant(String side, ElementCell compareCell, String compareSide) {
		BorderProperty compareBorderProps = compareCell.getProps().getBorderProperty();
		Border compareBorder = compareBorderProps.getBorder(compareSide);
		// When the other cell's side has style 0, this border wins. When this side has style 0 or
		// 26, it loses.
		if (compareBorder.getStyle() == 0)
			return true;

		BorderProperty borderProps = getProps().getBorderProperty();
		Border border = borderProps.getBorder(side);
		if (border.getStyle() == 0 || border.getStyle() == 26)
			return false;

		// A side set in only one of the two cells wins over the other. Note that compareInCell
		// looks up `side`, not `compareSide`.
		final boolean inCell = getProps().getBorderProperty() != null && getProps().getBorderProperty().getBorder(side) != null;
		final boolean compareInCell = compareCell.getProps().getBorderProperty() != null && compareCell.getProps().getBorderProperty().getBorder(side) != null;
		if (inCell != compareInCell)
			return inCell;

		// get the theme of the document, if any
		final Document doc = (Document) getParentOfType(TYPE_DOCUMENT);
		Theme theme = null;
		if (doc != null)
			theme = doc.getHeader().getTheme();
		// When both are set, or neither, the thicker border wins, resolved with the document theme
		// when one is found. Equal thickness returns false.
		final double thickness = border.getThickness(theme, borderProps.countBorders());
		return thickness > compareBorder.getThickness(theme, compareBorderProps.countBorders());
	}

	/**
	 * Return true if there is exactly one paragraph in this and it is simple enough to return in an inLine qualifier.
	 *
	 * @return whether we can inline the first paragraph or not.
	 */
	public boolean canInlineFirstPara() {
		final ElementPara firstPara = getSinglePara();
		return firstPara != null && firstPara.isSimpleInline();
	}

	/**
	 * Return true if there is exactly one paragraph in this and it passes the strict inline check.
	 *
	 * @return whether the first paragraph passes the strict inline check or not.
	 */
	public boolean canInlineFirstParaStrict() {
		final ElementPara firstPara = getSinglePara();
		return firstPara != null && firstPara.isSimpleInlineStrict();
	}

	/**
	 * Return the single paragraph, or null if the body holds more than one paragraph or any other element.
	 *
	 * @return the single paragraph, or null.
	 */
	private ElementPara getSinglePara() {
		ElementPara firstPara = null;
		for (Element element : body) {
			// Any non-paragraph element, or a second paragraph, gives null. An empty body also
			// gives null.
			if (!(element instanceof ElementPara)) {
				DebugException2.breakIfDebug();
				return null;
			}

			if (firstPara != null) {
				DebugException2.breakIfDebug();
				return null;
			}
			firstPara = (ElementPara) element;
		}

		return firstPara;
	}

	/**
	 * Called to shrink the text in this element by the specified percent (ie, 0.90).
	 *
	 * @param scale how much to scale it by.
	 */
	public void setScale(float scale) {
		// Both the cell default font and every ElementChar in the body are scaled, nested content
		// included.
		props.setFontSizeScale(scale);
		for (DocIterator di = new DocIterator(body); di.hasNext(); ) {
			final Element elem = di.advance();
			if (elem instanceof ElementChar)
				((ElementChar) elem).setFontSizeScale(scale);
		}
	}

	/**
	 * Turns bold on or off for every ElementChar in the body, nested content included.
	 *
	 * @param bold true for bold.
	 */
	public void setBold(boolean bold) {
		final ToggleProp value = bold ? ToggleProp.ON : ToggleProp.OFF;
		for (DocIterator di = new DocIterator(body); di.hasNext(); ) {
			final Element elem = di.advance();
			if (elem instanceof ElementChar)
				((ElementChar) elem).setBold(value);
		}
	}

	public ElementPara getFirstPara() {
		for (Element element : body) {
				if (element instanceof ElementPara)
					return (ElementPara) element;
		}

		return null;
	}

	/**
	 * Clear the raw value unless this is a number or date cell.
	 */
	public void clearRawValue() {
		// Number and date cells keep their raw value, because for them it is the value itself and
		// the body is empty.
		if (cellType != TYPE_NUMBER && cellType != TYPE_DATE)
			rawValue = null;
	}

	/**
	 * Delete this cell from the table structure. This makes sure that it is removed from
	 * any vertical merges.
	 */
	public void deleteCell() {
		// Unmerged cells need no relinking. The row and table lookups below assume the cell is in
		// a table row.
		if (!isMerged())
			return;

		if (isVertMergeLast()) {
			// A last merge cell only shortens its parent's span by one; once the span is 1 or less
			// the parent no longer spans anything, so its merge state is cleared as well.
			vertMergeParent.vertMergeSpan--;
			if (vertMergeParent.vertMergeSpan <= 1)
				vertMergeParent.clearVertMerge();
			clearVertMerge();
			return;
		}

		final ElementRow rowDelCell = (ElementRow) getParent();
		final ElementTable table = rowDelCell.getTable();
		final int rowOnDelCell = rowDelCell.findIndexInTable();

		if (isVertMergeStart()) {
			// Relink the rest of the merge below this cell
			relinkVertMerge(table, rowOnDelCell + 1, vertMergeSpan - 1);
			clearVertMerge();
			return;
		}

		int rowOnVertParent = ((ElementRow) vertMergeParent.getParent()).findIndexInTable();
		// For example, with the parent at row 2 and this cell at row 5, numAbove is 3. A parent
		// span of 6 then leaves 6 - 3 - 1 = 2 rows below this cell, rows 6 and 7, which are
		// relinked to their own start cell.
		int numAbove = rowOnDelCell - rowOnVertParent;

		// numAbove is the number of rows from the merge parent down to this cell
		relinkVertMerge(table, rowOnDelCell + 1, vertMergeParent.getVertMergeSpan() - numAbove - 1);
		// The parent keeps only the numAbove rows above this cell. When that count is 1, only the
		// parent row is left, so the merge is removed rather than kept with a span of 1.
		if (numAbove <= 1)
			vertMergeParent.clearVertMerge();
		else
			vertMergeParent.vertMergeSpan = (short)numAbove;
		clearVertMerge();
	}

	/**
	 * Re-link all of the parents to the one new parent element.
	 *
	 * @param table the table holding the rows.
	 * @param rowOnStart the row number to start on (ie, 3).
	 * @param numRows the number of rows to relink (ie, 2).
	 */
	private void relinkVertMerge(ElementTable table, int rowOnStart, int numRows) {
		if (numRows <= 0)
			return;		// Nothing below to relink
		// The old parent has to be captured before any relinking. The lower cells are matched by
		// the reference id of their current merge parent, and that is this cell when it is the
		// start, or its parent otherwise.
		ElementCell oldVertMergeParent = isVertMergeStart() ? this : getVertMergeParent();

		// Easy case first
		if (numRows == 1) {
			ElementRow row = table.getRow(rowOnStart);
			for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
				final ElementCell cell = row.getCell(cellOn);
				if (cell.hasVertMergeParent() && cell.getVertMergeParent().getReferenceId() == oldVertMergeParent.getReferenceId()) {
					cell.clearVertMerge();
					break;
				}
			}

		} else {
			ElementRow row = table.getRow(rowOnStart);
			ElementCell cellFirstVertMerge = null;
			for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
				final ElementCell cell = row.getCell(cellOn);
				if (cell.hasVertMergeParent() && cell.getVertMergeParent().getReferenceId() == oldVertMergeParent.getReferenceId()) {
					// The first matching cell becomes the new start of the merge: it drops its
					// parent and takes over the remaining span.
					cellFirstVertMerge = cell;
					cell.vertMergeParent = null;
					cell.vertMergeSpan = (short) numRows;
					break;
				}
			}

			// When more than one row remains, the first row below must hold a cell of this merge;
			// otherwise the merge structure is inconsistent.
			if (cellFirstVertMerge == null)
				throw new IllegalArgumentException("Can't find vert merge child cell");

			// The remaining rows, up to rowOnStart + numRows - 1, point their cells at the new
			// start cell. Only the first matching cell in each row is changed.
			for (int rowOn = rowOnStart + 1; rowOn <= rowOnStart + numRows - 1; rowOn++) {
				row = table.getRow(rowOn);
				for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
					final ElementCell cell = row.getCell(cellOn);
					if (cell.hasVertMergeParent() && cell.getVertMergeParent().getReferenceId() == oldVertMergeParent.getReferenceId()) {
						cell.vertMergeParent = cellFirstVertMerge;
						break;
					}
				}
			}
		}
	}

	/**
	 * Return the position of the specified tag in this cell, counting the paragraphs and the elements in them.
	 *
	 * @param tag the BaseTag to find.
	 * @return the position of the tag, or -1 if it is not found.
	 */
	public int indexOfTag(BaseTag tag) {
		int index = 0;
		for (Element e : body) {
			// The count starts at 1 and includes every paragraph and every element inside a
			// paragraph. The tag is compared by identity, so an equal copy is not found.
			if (e instanceof ElementPara)
				for (Element pElems : ((ElementPara) e).getListBody()) {
					index++;
					if (pElems instanceof BaseTag && pElems == tag)
						return index;
				}

			index++;
		}

		return -1;
	}

	/**
	 * Return true if there is text in this cell before the specified tag, counting the elements of the paragraphs
	 * as indexOfTag does.
	 *
	 * @param tag the BaseTag to find.
	 * @return true if text comes before the tag, false if not or if the tag is not in this cell.
	 */
	public boolean hasContentBefore(BaseTag tag) {
		boolean textFound = false;
		for (Element e : body) {
			if (e instanceof ElementPara)
				for (Element pElems : ((ElementPara) e).getListBody()) {
					if (pElems == tag)
						return textFound;
					if (pElems instanceof ElementText && ((ElementText) pElems).getText().length() > 0)
						textFound = true;
				}
		}

		return false;
	}

	/**
	 * Return true if there is a tag of the specified type in here.
	 *
	 * @param tagType the tag type to search for.
	 * @return true if there is a tag of the specified type in here, false if not.
	 */
	public boolean hasTagType(int tagType) {
		return findTag(new int[] {tagType}) != null;
	}

	/**
	 * Return true if there is a tag of one of the specified types in here.
	 *
	 * @param tagTypes the tag types to search for.
	 * @return true if there is a tag of one of the specified types in here, false if not.
	 */
	public boolean hasAnyTag(int[] tagTypes) {
		return findTag(tagTypes) != null;
	}

	/**
	 * Return the first tag in here of one of the types specifed. This only looks at the first level (cell) and
	 * ignores tags in Tables or Blocks in the cell.
	 *
	 * @param tagTypes the tag types to search for.
	 * @return the first tag in here of one of the types specifed, or null if there is not one with that type.
	 */
	public BaseTag findTag(int[] tagTypes) {
		for (Element e : body) {
			if (e instanceof ElementPara)
				for (Element pElems : ((ElementPara) e).getListBody()) {
					// Only tags placed directly in top-level paragraphs are searched. Tags nested
					// in tables or blocks are skipped.
					if (pElems instanceof BaseTag && ArrayUtils.contains(tagTypes, ((BaseTag) pElems).getXmlType()))
						return (BaseTag) pElems;
				}
		}

		return null;
	}

	/**
	 * Return a list of the tags in here of one of the types specifed. This only looks at the first level (cell) and
	 * ignores tags in Tables or Blocks in the cell.
	 *
	 * @param tagTypes the tag type to find.
	 * @return  a list of the tags in here of one of the types specifed. This never
	 *          returns null.
	 */
	public List<BaseTag> findTags(int[] tagTypes) {
		List<BaseTag> tags = new ArrayList<BaseTag>();
		for (Element e : body) {
			if (e instanceof ElementPara)
				for (Element pElems : ((ElementPara) e).getListBody()) {
					if (pElems instanceof BaseTag && ArrayUtils.contains(tagTypes, ((BaseTag) pElems).getXmlType()))
						tags.add((BaseTag) pElems);
				}
		}

		return tags;
	}

	/**
	 * Count the number of tags in this of the specified type.
	 *
	 * @param tagType the tag type to search for.
	 * @return the number of tags found that match.
	 */
	public int countTags(int tagType) {
		int ct = 0;
		for (Element e : body) {
			if (e instanceof ElementPara)
				for (Element pElems : ((ElementPara) e).getListBody()) {
					if (pElems instanceof BaseTag && ((BaseTag) pElems).getXmlType() == tagType)
						ct++;
				}
		}

		return ct;
	}

	public void adjustHorizMerge(int[] adjust, int start) {
		int origNumHorizMerge = getColSpan();
		int addNumHorizMerge = 0;
		// The adjust values for each column this cell covers, from start, are added to the span.
		// For example, a span of 2 with adjust[start] = 1 and adjust[start + 1] = 0 becomes 3.
		// adjust must reach start + colSpan - 1.
		for (int offset = 0; offset < origNumHorizMerge; offset++)
			addNumHorizMerge += adjust[start + offset];

		setColSpan(origNumHorizMerge + addNumHorizMerge);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ElementCell))
			return false;
		final ElementCell src = (ElementCell) obj;

		if (!src.props.equals(props))
			return false;

		if (src.colSpan != colSpan)
			return false;

		if (src.vertMergeSpan != vertMergeSpan)
			return false;

		if (src.vertMerge != vertMerge)
			return false;

		if (src.firstCell != firstCell)
			return false;

		if (src.lastCell != lastCell)
			return false;

		if (src.containsTags != containsTags)
			return false;

		// Merge parents are compared only for presence, not identity. Body, bounds, column index
		// and PPTx XML are not compared.
		if (src.vertMergeParent == null && vertMergeParent != null)
			return false;

		if (src.vertMergeParent != null && vertMergeParent == null)
			return false;

		if (src.cellType != cellType)
			return false;

		if (!equalStrings(src.formula, formula))
			return false;

		if ((range == null ? true : false) != (src.range == null ? true : false))
			return false;

		if (range != null && !range.equals(src.range))
			return false;

		if (src.rawValue != null && rawValue == null)
			return false;

		if (src.rawValue == null && rawValue != null)
			return false;

		if (src.rawValue != null && rawValue != null && !src.rawValue.equals(rawValue))
			return false;

		if ((hyperlink == null ? true : false) != (src.hyperlink == null ? true : false))
			return false;

		if (hyperlink != null && !hyperlink.equals(src.hyperlink))
			return false;

		return true;
	}

	private boolean equalStrings(String str1, String str2) {
		if (str1 == null && str2 != null)
			return false;

		if (str1 != null && str2 == null)
			return false;

		if (str1 == null)
			return true;

		return str1.equals(str2);
	}


	/**
	 * This covers a subset of the fields equals compares, so equal cells hash the same.
	 */
	public int hashCode() {
		int result = props.hashCode();
		result = 31 * result + (int) vertMergeSpan;
		result = 31 * result + (vertMerge ? 1 : 0);
		result = 31 * result + (int) colSpan;
		result = 31 * result + (firstCell ? 1 : 0);
		result = 31 * result + (lastCell ? 1 : 0);
		result = 31 * result + (containsTags ? 1 : 0);
		result = 31 * result + cellType;
		result = 31 * result + (formula != null ? formula.hashCode() : 0);
		result = 31 * result + (range != null ? range.hashCode() : 0);
		result = 31 * result + (rawValue != null ? rawValue.hashCode() : 0);
		result = 31 * result + (hyperlink != null ? hyperlink.hashCode() : 0);
		return result;
	}

	/**
	 * Describe this as a string.
	 *
	 * @return this as a string.
	 */
	public String toString() {
		return describe(0);
	}

	public String describe(int indent) {
		// The text starts with 16 spaces of indent, then adds 15 more for each level.
		StringBuffer buf = new StringBuffer("                ");
		for (int level = 0; level < indent; level++)
			buf.append("               ");
		buf.append("cell:").append(System.identityHashCode(this)).append("{").append(props.toString())
				.append(colSpan > 1 ? ",hMrg:" + colSpan : "")
				.append(vertMergeSpan > 0 ? ",VMRG_START:" + vertMergeSpan : "")
				.append(vertMergeParent != null && !vertMerge ? ",VMRG_MID" : "")
				.append(vertMerge ? ",VMRG_LAST" : "")
				.append(",body:").append(body.size());
		return buf.toString();
	}

	/**
	 * Generate the html for this element.
	 *
	 * @return html
	 */
	public String toHtml() {
		final StringBuilder sb = new StringBuilder();

		sb.append("<td ");
		if (colSpan > 1)
			sb.append("colspan='" + colSpan + "' ");
		// The rowspan is written straight from vertMergeSpan, so the continuation cells below
		// should not be written out.
		if (vertMergeSpan > 0)
			sb.append("rowspan='" + vertMergeSpan + "' ");
		sb.append(">");

		for (final Element elem : body) {
			if (elem instanceof ElementPara)
				sb.append(((ElementPara) elem).toXmlString());
			else if (elem instanceof ElementTable)
				sb.append(((ElementTable)elem).toMarkup());
		}

		sb.append("</td>");
		return sb.toString();
	}

	public String queryableName() {
		return "cells";
	}

	public void clearCache() {
		props.reset();
	}

	public void scale(ElementSection section, double pct) {
		super.scale(section, pct);
		props.scale(pct);
	}

	public Element duplicate(int copyProps, int copyBody) {
		return copy(copyProps, copyBody);
	}

	public net.evsavo.document.element.Element getNextElement() {
		return getNextCell();
	}

	public net.evsavo.document.element.Element getPrevElement() {
		return getPrevCell();
	}

	/**
	 * True if the cell holds text (type TYPE_STRING).
	 */
	public boolean isTextCell() {
		return cellType == TYPE_STRING;
	}
}
