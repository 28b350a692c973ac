package net.evsavo.document.element;

import net.evsavo.document.Background;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlElementProperty;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.XmlEscaper;

/** a paragraph element. */
public class ElementPara extends ElementLine implements IElementBody, net.evsavo.document.element.IElementPageBreak {

	/** logger for this class. */
	private static final Log logger = Log.getLogger(ElementPara.class);

	/**
	 * Paragraph-level integer property, starting at 1 for a new para; it is not reset by reset()
	 * or copied by the copy constructors.
	 */
	public IntProperty getLineProperty() { return lineProperty; }
	public void setLineProperty(int p) { lineProperty.setValue(p); }
	private IntProperty lineProperty = new IntProperty(1);

	/** bullet to the left of the para. */
	private String bullet;
	/** x position of start of para. */
	private int xPos;
	/** rectangle drawn for the full paragraph. */
	private RectangleInt rect;
	/** true if this para is collapsed. */
	private boolean collapsed;
	/** number of lines in this para. */
	private int numLines;
	/** the page number of this para. */
	private int fieldIndex;
	/** true if the style has been applied. */
	private boolean styleApplied;

	/** the "a:pPr" element, if any (null if none). */
	private XmlElementProperty pPr;
	/** the "a:endParaRPr" element, if any (null if none). */
	private XmlElementProperty endParaRPr;

	/** properties of this paragraph. */
	private ParaPropsHolder unusedMarker;
	/**
	 * Owned by this para: every constructor and reset() build a new ElementParaProps bound to this
	 * para rather than sharing the source's instance.
	 */
	private ElementParaProps paraProps;
	/** the elements in this paragraph. */
	private ListBody body;

	/** the previous para (for layout). May be null. */
	private ElementPara previous;
	/** the next para (for layout). May be null. */
	private ElementPara next;


	/** default constructor. */
	public ElementPara() {
		// init() creates body, props and rect before reset(), because reset() calls resetLayout(),
		// which zeroes rect and would fail if rect were null.
		init();
	}

	/** duplicates an object
	 @param src object to duplicate */
	public ElementPara(final ElementPara src) {
		super(src);
		// Defaults are set first so that copyFrom below overwrites them with the source values;
		// the body is given capacity only and is not filled with copies of the source's children.
		bullet = "*";
		numLines = 1;
		fieldIndex = 1;
		body = new ListBody(src.body.size(), this);
		rect = new RectangleInt();
		// Props must exist before copyFrom, because copyProps calls paraProps.copyFrom and would
		// fail on a null.
		paraProps = new ElementParaProps(this, src.paraProps);
		copyFrom(src);
	}

	/** creates a para with a copy of these properties. */
	public ElementPara(final ElementParaProps paraProps) {
		init();
		// Replaces the blank props made by init() with a copy of the given props bound to this
		// para.
		this.paraProps = new ElementParaProps(this, paraProps);
		fieldIndex = 1;
	}

	/** copy constructor
	 @param src the object to copy
	 @param copyProps COPY_... - whether to copy the properties
	 @param copyBody COPY_... - whether to copy the body */
	public ElementPara(final ElementPara src, final int copyProps, final int copyBody) {
		super(src);
		bullet = src.bullet;
		xPos = src.xPos;
		// The rect is copied, so later layout of the copy never moves the source's rectangle.
		rect = new RectangleInt(src.rect);
		collapsed = src.collapsed;
		numLines = src.numLines;
		fieldIndex = src.fieldIndex;
		styleApplied = src.styleApplied;
		if (src.pPr != null)
			pPr = new XmlElementProperty(src.pPr);
		if (src.endParaRPr != null)
			endParaRPr = new XmlElementProperty(src.endParaRPr);
		// For any copyProps value other than 0, 1 or 3, no case matches and paraProps stays null;
		// hashCode, equals and computeWidth would then throw.
		switch (copyProps) {
			case 0:
				paraProps = new ElementParaProps(this);
				break;
			case 1:
			case 3:
				paraProps = new ElementParaProps(this, src.paraProps);
				break;
		}
		// Body copying is delegated, so copyBody picks a shallow, deep or empty body.
		body = copyBody(this, src.body, copyBody);
	}

	/** returns true if this para has a tag with this type. */
	public boolean hasTag(final int tagType) {
		return (findTag(tagType) != null);
	}

	/** finds the first tag with this type (null if not found). */
	public BaseTag findTag(final int tagType) {
		// Only direct children are scanned; tags nested inside child elements are not found.
		for (final Element pElems : getListBody()) {
			if ((pElems instanceof BaseTag) && (((BaseTag)pElems).getXmlType() == tagType))
				return (BaseTag)pElems;
		}
		return null;
	  }

	/** returns true if this para has a element with this type. */
	public boolean hasElement(final int elemType) {
		return (findElement(elemType) != null);
	}

	/** finds the first element with this type (null if not found). */
	public Element findElement(final int elemType) {
		for (final Element pElems : getListBody()) {
			if (pElems.getType() == elemType)
				return pElems;
		}
		return null;
	  }

	/** copies this object
	 @return duplicate of this object
	 @param copyProps COPY_... - whether to copy the properties
	 @param copyBody COPY_... - whether to copy the body */
	public ElementPara copy(final int copyProps, final int copyBody) {return new ElementPara(this, copyProps, copyBody);}

	/** returns the previous para (for layout). May be null. */
	public ElementPara getPrevious() {
		return previous;
	}

	/** sets the previous item in the list. should NOT be used externally. */
	@Override
	public void setBefore(final Element previous) {
		// The cast throws ClassCastException if the neighbour is not a para.
		this.previous = (ElementPara)previous;
	}

	/** returns the next para (for layout). May be null. */
	public ElementPara getNextPara() {
		return next;
	}

	/** sets the next item in the list. should NOT be used externally. */
	@Override
	public void setAfter(final Element next) {
		this.next = (ElementPara)next;
	}

	/** returns the next para (same as getNextPara). */
	@Override
	public Element getAfter() {
		return next;
	}

	/** returns the previous para (same as getPrevious). */
	@Override
	public Element getBefore() {
		return previous;
	}

	/** resets the layout (position, lines, etc.). */
	public void resetLayout() {
		super.resetLayout();
		// Zeroing rect and setting numLines back to 1 leaves a single empty line, ready for layout
		// to run again.
		rect.zero();
		numLines = 1;
	}

	/** returns a hash to be used for equals */
	public int hashCode() {return super.hashCode() ^ paraProps.hashCode();}

	/**
	 * initialize the element (anything that can't be done from base constructor)
	 */
	private void init() {
		body = new ListBody(this);
		paraProps = new ElementParaProps(this);
		rect = new RectangleInt();
		reset();
	}

	/** calculates the rectangle (x and width, too, if calculateX is true). */
	public void calculateRect(final boolean calculateX) {
		final RectangleInt r = body.computeBounds(this, 0, false);
		// When calculateX is false only the vertical extent is updated, and the x and width from
		// an earlier layout are kept.
		if (calculateX)
			rect = r;
		else {
			rect.y = r.y;
			rect.height = r.height;
		}
	}

	/** resets the layout and the properties of this para. */
	public void reset() {
		resetLayout();
		// Discards all paragraph properties, not only layout, so a style must be applied again
		// afterwards.
		paraProps = new ElementParaProps(this);
		bullet = "*";
		xPos = 0;
		numLines = 1;
		fieldIndex = 1;
		styleApplied = false;
		collapsed = false;
	}

	/** makes sure pPr and endParaRPr is set. */
	private void ensureProps() {
		if (pPr == null)
			pPr = new XmlElementProperty("a:pPr");
		if (endParaRPr == null)
			endParaRPr = new XmlElementProperty("a:endParaRPr");
	}

	/** copies all the layout properties from one element to another.
	 @param src item to copy from*/
	public void copyFrom(final ElementPara src) {
		super.copyFrom(src);
		// The merge mode passed is fixed at 47 for every layout copy.
		copyProps(src, 47);
		bullet = src.bullet;
		xPos = src.xPos;
		numLines = src.numLines;
		fieldIndex = src.fieldIndex;
		styleApplied = src.styleApplied;
		collapsed = src.collapsed;
		rect = new RectangleInt(src.rect);
	}

	/** copies all the properties from one element to another (including pPr and endParaRPr)
	 @param src item to copy from
	 @param mode the merge mode */
	public void copyProps(final ElementPara src, final int mode) {
		paraProps.copyFrom(src.paraProps);
		if (src.pPr != null) {
			// pPr and endParaRPr are created lazily, and only when the source has them, so a copy
			// from a para without them adds nothing.
			ensureProps();
			pPr.merge(src.pPr, mode);
		}
		if (src.endParaRPr != null) {
			ensureProps();
			endParaRPr.merge(src.endParaRPr, mode);
		}
	}

	public boolean equals(final Object obj) {
		if (!(obj instanceof ElementPara))
			return false;
		final ElementPara para = (ElementPara)obj;

		if (!super.equals(obj))
			return false;
		if (!paraProps.equals(para.paraProps))
			return false;
		// numLines and rect are compared here, but bullet, xPos, collapsed and pPr are not.
		if (para.numLines != numLines)
			return false;
		if (!rect.equals(para.rect))
			return false;
		return true;
	}

	/** returns the element type of a para. */
	public int getType() {return 6;}

	/** returns the width allowed for this para.
	 @param sect the section containing this para.
	 @param isColumnable true if the section columns may be used.
	 @param colOn the column the para is in.
	 @param table the table containing the cell (may be null).
	 @param row the row the cell is in (may be null).
	 @param cell the cell the para is in (may be null).
	 @param firstLine if true then this is the first line of a para. */
	public int computeWidth(final ElementSection sect, final boolean isColumnable, final int colOn, final ElementTable table, final ElementRow row, final ElementCell cell, final boolean firstLine) {
		int width;
		if (cell == null) {
			// With several columns, colOn is clamped to the last column, so an out-of-range column
			// uses the last column's width.
			if (isColumnable && sect.getColumns().getColumnCount() > 1)
				width = sect.getColumns().getColumn(Math.min(colOn, sect.getColumns().getColumnCount()-1)).getWidth();
			else
				width = sect.getTextWidth();
		} else if (cell.getProps().resolveTextDirection().isVertical()) {
			DebugException2.breakIf(cell.isVertMergeStart() && null != cell.getBounds());
			DebugException2.breakIf(!cell.isVertMergeStart() || null == cell.getBounds());
			// text area of the cell, from its merge bounds or from the table
			final RectangleInt cellRect = (cell.isVertMergeStart() && (null != cell.getBounds())) ? cell.getBounds() : table.getCellRect(table.indexOfRow(row), row.findCellIndex(cell), ElementTable.RECT_AREA.TEXT);
			width = cellRect.height;
		} else {
			// Horizontal cell: width = cell width − margins − visible side borders, e.g. 2880 −
			// 108 − 108 − 15 − 15 = 2634.
			width = cell.getProps().getTwipsWidth() - cell.getProps().resolvePadding().getLeft() - cell.getProps().resolvePadding().getRight();
			if (!cell.getProps().getBorderProperty().getLeft().isNone())
				width -= cell.getProps().getBorderProperty().getLeft().getWidth();
			if (!cell.getProps().getBorderProperty().getRight().isNone())
				width -= cell.getProps().getBorderProperty().getRight().getWidth();
		}
		// Indents are subtracted from the available width last; the first line may use a different
		// total.
		return width - paraProps.getIndent().getTotalIndent(firstLine);
	}

	/** returns the font size of the first character, in twips or zero. */
	public int getFontSizeTwips() {
		// Falls back to the props' default char when the body is empty or does not start with a
		// char.
		final ElementChar chr = ((body.size() > 0) && (body.getFirst() instanceof ElementChar)) ? (ElementChar)body.getFirst() : paraProps.getParaMark();
		if (chr == null)
			return 0;
		// Font size is multiplied by 10 to give twips, e.g. a value of 24 gives 240.
		return chr.getEffectiveFontSize()*10;
	}


	/** sets the "a:pPr" element of this para.
	 @param pPrElement Property element "<a:pPr>". */
	public void applyPPr(final XmlElement2 pPrElement) {
		ensureProps();
		// The getters also call ensureProps, so they never return null, but calling them creates
		// empty elements that copyProps will then merge.
		pPr.setElement(pPrElement);
	}

	/** returns the "a:pPr" properties of this para.
	 @returns Property element "<a:pPr>". */
	public XmlElementProperty getPPr() {
		ensureProps();
		return pPr;
	}

	/** sets the "a:endParaRPr" element of this para.
	 @param endParaRPrElement Property element "<a:endParaRPr>". */
	public void applyEndParaRPr(final XmlElement2 endParaRPrElement) {
		ensureProps();
		endParaRPr.setElement(endParaRPrElement);
	}

	/** returns the "a:endParaRPr" properties of this para.
	 @returns Property element "<a:endParaRPr>". */
	public XmlElementProperty getEndParaRPr() {
		ensureProps();
		return endParaRPr;
	}

	  /** get the paragraph properties.
		@return the properties of this paragraph. */
	public ElementParaProps getParaProps() {
		return paraProps;
	  }

	/** returns the tab position in twips found from the left indent plus the bullet width.
	 @param bulletTwips the width of the bullet in twips. */
	public int getBulletIndent(final int bulletTwips) {
		// Takes the tab found from left indent + bullet width, so the text after a bullet lines up
		// at the next tab stop.
		return getParaProps().getTabs(null).getTabOrDefault(getParaProps().getIndent().getLeft() + bulletTwips).getPosition();
	}


	/** get the rectangle drawn for the full paragraph.
		@return the rectangle drawn for the full paragraph. */
	public RectangleInt getRect() {
		return rect;
	  }

	/** get true if this para is collapsed.
		@return true if this para is collapsed. */
	public boolean isCollapsed() {
		return collapsed;
	  }

	/** set true if this para is collapsed.
		@param collapsed true if this para is collapsed. */
	public void setCollapsed(final boolean collapsed) {
		this.collapsed = collapsed;
	  }

	/** get the number of lines in this para.
		@return the number of lines in this para. */
	public int getNumLines() {
		return numLines;
	  }

	/** set the number of lines in this para.
		@param numLines the number of lines in this para. */
	public void setNumLines(final int numLines) {
		this.numLines = numLines;
	  }


	/** a line (an end of line taken out of the body) no longer counts toward the number of lines.
		@param line the line removed. */
	public void removeLine(final ElementLine line) {
		this.numLines--;
	  }

	/** get the height of the last line of this para (the para itself when it has no end of line).
		@return the height of the last line, in twips. */
	public int getLastLineHeight() {
		ElementLine lastLine = this;
		for (final Element element : body) {
			if (element instanceof ElementLine)
				lastLine = (ElementLine)element;
		}
		return lastLine.getLineHeight();
	  }

	/** is all the text of this para hidden (an empty para: are its run properties hidden).
		@return true if no text of this para shows. */
	public boolean isHidden() {
		final boolean hiddenMark = getFirstChar().isHidden();
		boolean hidden = hiddenMark;
		boolean hasText = false;
		for (final Element element : body) {
			if (element instanceof ElementChar)
				hidden = ((ElementChar)element).isHidden();
			else if (element instanceof ElementDisplay) {
				if (!hidden)
					return false;
				hasText = true;
			}
		}
		// an empty para is hidden when its (first) run properties are.
		return hasText || hiddenMark;
	  }

	/** get the page this para is on.
		@return the page this para is on. */
	public int getFieldIndex() {
		return fieldIndex;
	  }

	  /** strip any soft elements. */
	  public void stripSoftElements() {
		  body.stripSoft();
	  }

	  /** set the field data for this element.
		@param fd the field data to set it to.
		@param elem the ElementChar containing the field. */
	  public void setFieldIndex(final ElementField.FieldData fd, final ElementChar elem) {
		  // Only the page number is kept; elem is not used.
		  fieldIndex = fd.getPageNum();
	  }


	public boolean isStyleApplied() {
		return styleApplied;
	}

	public void setStyleApplied(final boolean styleApplied) {
		this.styleApplied = styleApplied;
	}

	/** bullet to the left of the para. */
	public String getBullet() {
		return bullet;
	}

	/** bullet to the left of the para. */
	public void setBullet(final String bullet) {
		this.bullet = bullet;
	}

	/** x position of start of para. */
	public int getXPos() {
		return xPos;
	}

	/** x position of start of para. */
	public void setXPos(final int xPos) {
		this.xPos = xPos;
	}

	/** returns true if this is a simple para with only char objects and marks. */
	public boolean isSimpleInline() {
		for (final Element element : body) {
			switch (element.getType()) {
				case TYPE_CHAR:
				case TYPE_EOLN:
				case TYPE_TAB:
				case TYPE_TEXT:
				case TYPE_LINK:
				case TYPE_LINK_END:
				case TYPE_SYMBOL:
					break;
				default:
					// Any other element type makes the para non-simple; the debug break flags
					// types that are not expected here.
					DebugException2.breakIfDebug();
					return false;
			}
		}
		return true;
	}

	/** returns true if this is a simple para with only char objects. */
	public boolean isSimpleInlineStrict() {
		for (final Element element : body) {
			// Same as isSimpleInline but without type 4.
			switch (element.getType()) {
				case TYPE_CHAR:
				case TYPE_TAB:
				case TYPE_TEXT:
				case TYPE_LINK:
				case TYPE_LINK_END:
				case TYPE_SYMBOL:
					break;
				default:
					DebugException2.breakIfDebug();
					return false;
			}
		}
		return true;
	}

	/** returns the first ElementChar in the para (the properties' char if none). */
	public ElementChar getFirstChar() {
		if ((body.size() > 0) && (body.getFirst() instanceof ElementChar))
			return (ElementChar)body.getFirst();
		// Reached only when the first element is not a char; the loop below searches for a char
		// later in the body.
		DebugException2.breakIfDebug();
		for (final Element element : body) {
			if (element instanceof ElementChar)
				return (ElementChar)element;
		}
		return paraProps.getParaMark();
	}

	/** returns true if the paragraphs have the same borders. false otherwise.
	 @param paraBrdr paragraph to check against this paragraph. */
	public boolean hasSameBorders(final ElementPara paraBrdr) {
		return (getParaProps().getBorderProperty().getBottom().equals(paraBrdr.getParaProps().getBorderProperty().getBottom()) &&
				getParaProps().getBorderProperty().getLeft().equals(paraBrdr.getParaProps().getBorderProperty().getLeft()) &&
				getParaProps().getBorderProperty().getRight().equals(paraBrdr.getParaProps().getBorderProperty().getRight()) &&
				getParaProps().getBorderProperty().getTop().equals(paraBrdr.getParaProps().getBorderProperty().getTop()));
	}

	/** returns true if the paragraphs have the same background. false otherwise.
	 @param paraBrdr paragraph to check against this paragraph. */
	public boolean hasSameBackground(final ElementPara paraBrdr) {
		final Background thisBackground = getParaProps().getBackground();
		final Background thatBackground = paraBrdr.getParaProps().getBackground();
		// Returns false when this para's colour or pattern is null, even if both paras have none.
		return ((thisBackground.getColor() != null) && thisBackground.getColor().equals(thatBackground.getColor()) &&
				(thisBackground.getPattern() != null) && thisBackground.getPattern().equals(thatBackground.getPattern()));
	}

	public String toString() {
		final StringBuffer buf = new StringBuffer("para:" + getReferenceId() + paraProps.toString() + ((numLines != 0) ? (",nLines:" + numLines) : ""));
		if (rect != null)
			buf.append(',').append("rect[").append(rect.toString()).append(']');
		return buf.toString();
	}

	/** returns the Element as an XML element string. */
	public String toXmlString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("<p>");

		final DocIterator it = new DocIterator(body);
		while(it.hasNext()) {
			final Element elem = it.advance();
			// Text and tag text are escaped before being appended.
			if (elem instanceof ElementText)
				sb.append(XmlEscaper.escape(((ElementText)elem).getText(), true));
			else if (elem instanceof ElementEoln)
				sb.append("<br/>");
			else if (elem instanceof BaseTag)
				sb.append(XmlEscaper.escape(((BaseTag)elem).safeToText(), true));
		}

		sb.append("</p>");
		return sb.toString();
	}

	@Override
	public ListBody getListBody() {return body;}

	/** returns true if this para is empty or contains just an ElementChar. */
	public boolean isEmptyOrChar() {
		// A null or empty body counts as empty.
		if ((null == body) || (body.size() == 0))
			return true;
		if (body.size() > 1)
			return false;
		return (body.getFirst() instanceof ElementChar);
	}

	/** returns true if a text element comes before any block element (needs at least two elements). */
	public boolean hasLeadingText() {
		if ((null == body) || (body.size() < 2))
			return false;
		for (final Element elem : body) {
			if (elem instanceof ElementText)
				return true;
			if (elem instanceof ElementBlock)
				return false;
		}
		return false;
	}

	/** returns true if this is an ElementChar followed by an ElementMark or ElementMarkEnd. */
	public boolean isCharThenMark() {
		if (body.size() != 2)
			return false;
		return ((body.get(0) instanceof ElementChar) && ((body.get(1) instanceof ElementMark) || (body.get(1) instanceof ElementMarkEnd)));
	}

	/** returns true if this para contains a Block element. */
	public boolean containsBlock() {
		if ((null == body) || (body.size() == 0))
			return false;
		final DocIterator it = new DocIterator(body);
		while(it.hasNext()) {
			final Element elem = it.advance();
			if (elem instanceof ElementBlock)
				return true;
		}
		return false;
	}

	/** returns true if this para contains a Block element with a floating wrap type. */
	public boolean hasFloatingWrap() {
		if ((null == body) || (body.size() == 0))
			return false;
		final DocIterator it = new DocIterator(body);
		while(it.hasNext()) {
			final Element elem = it.advance();
			if (elem instanceof ElementBlock) {
				final TextWrap wrap = ((ElementBlock)elem).getWrap();
				// Types 110 and 104 count as not floating; any other set type counts as floating.
				if ((null != wrap) && wrap.hasType() && (wrap.getType() != TextWrap.NONE) && (wrap.getType() != TextWrap.THROUGH))
					return true;
			}
		}
		return false;
	}

	/** returns the matching wrapped block whose bottom is lowest (null if none). */
	public ElementBlock findAnchorBlock() {
		if ((null == body) || (body.size() == 0))
			return null;
		ElementBlock block = null;
		final DocIterator it = new DocIterator(body);
		while(it.hasNext()) {
			final Element elem = it.advance();
			if (elem instanceof ElementBlock) {
				final ElementBlock blk = (ElementBlock)elem;
				final TextWrap wrap = blk.getWrap();
				// The && binds before the ||, so a type of 116 matches even when hasType() is
				// false, and wrap is used again here.
				if ((null != wrap) && (wrap.hasType() && (wrap.getType() == TextWrap.TOP_AND_BOTTOM) || wrap.getType() == TextWrap.TIGHT)) {
					if (block == null)
						block = blk;
					else if ((blk.getPosY() + blk.getExtent().getHeight()) > (block.getPosY() + block.getExtent().getHeight()))
						block = blk;
				}
			}
		}
		return block;
	}

	/**
	 * Returns TRUE for three possibilities:
	 * 1) The para is completely empty
	 * 2) The para is only an ElementChar
	 * 3) The para has only whitespace text (after the first element)
	 */
	public boolean isBlankAfterFirst() {
		boolean ret;
		if ((null == body) || (body.size() == 0)) {
			ret = true;
		} else if (body.size() > 1) {
			ret = false;
			// The first element is skipped; every later element must be text made only of spaces,
			// and tabs or newlines count as content.
			for (int i=1; i < body.size(); i++) {
				if (!(body.get(i) instanceof ElementText)) {
					ret = false;
					break;
				}
				final ElementText text = (ElementText)body.get(i);
				if (!text.getText().replace(" ", "").equals("")) {
					ret = false;
					break;
				}
				ret = true;
			}
		} else
			ret = (body.getFirst() instanceof ElementChar);

		return ret;
	}

	/** returns true if this contains at least one break, mark or import marker and otherwise only ElementChars. */
	public boolean hasOnlyMarkers() {
		if ((null == body) || (body.size() == 0))
			return false;
		boolean hasMarkers = false;
		for (final Element element : body) {
			if ((element instanceof ElementBreak) || (element instanceof ElementMark) ||
				(element instanceof ElementMarkEnd) || (element instanceof ElementImportStart) ||
				(element instanceof ElementImportEnd))
				hasMarkers = true;
			else if (!(element instanceof ElementChar))
				return false;
		}
		return hasMarkers;
	}

	/** returns true if this has only markers and a break follows. */
	public boolean isBreakOnly() {
		return (hasOnlyMarkers() && isBreakFollowing());
	}

	/** sets the diff properties (for a diff paragraph) into this paragraph. */
	public void setDiffAsExplicit(final Element desiredProperties) {
		getParaProps().setDiffAsExplicit(((ElementPara)desiredProperties).getParaProps());
	}

	/** returns the end marker for this para. */
	@Override
	public Element getElement() {return new ElementParaEnd(this);}
	/** returns false for a para. */
	@Override
	public boolean hasListBody() {return false;}

	/** returns ONLY the text of the body (including tags). */
	public String getPlainText() {
		final StringBuilder sb = new StringBuilder();
		final DocIterator it = new DocIterator(body);
		while(it.hasNext()) {
			final Element elem = it.advance();
			if (elem instanceof ElementText)
				sb.append(((ElementText)elem).getText());
			else if (elem instanceof BaseTag)
				sb.append(XmlEscaper.escape(((BaseTag)elem).safeToText(), true));
		}

		return sb.toString();
	  }

	/** returns the string to be used to access the element in the model (paras, images, etc.). */
	public String queryableName() {
		return "paras";
	}

	/** Clears the cached layout values (properties). */
	public void clearCache() {
		paraProps.clearCache();
	}

	/** scales the position, rectangle and properties of this para. */
	@Override
	public void scale(final ElementSection section, final double pct) {
		// Scales the base position first, then the para's own rect, xPos and props by the same
		// factor.
		super.scale(section, pct);
		scaleRect(section, rect, pct);
		xPos = scaleX(section, xPos, pct);
		paraProps.scale(pct);
		}


	public boolean isFooter() {
	 	// Case-insensitive match of "footer" anywhere in the style name.
	 	if ((getParaProps().getStyle() != null) && (getParaProps().getStyle().toLowerCase().contains("footer"))) {
	 		return true;
	 	} else {
	 		return false;
	 	}
	}

	@Override
	public Element duplicate(int copyProps, int copyBody) {
		return copy(copyProps, copyBody);
	}

	/** returns the next element in linked elements, or null if not linked. */
	public Element getNextLinked() {return getNextPara();}
		/** returns the last element in linked elements, or null if not linked. */
	public Element getPreviousLinked() {return getPrevious();}

	/** Set during layout once a block wrapped on the same line as this paragraph's text. */
	public boolean sameLineWrap;
}
