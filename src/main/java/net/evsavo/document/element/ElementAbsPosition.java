/*
 * Holds the explicit placement of a positioned element: left and top offsets, what each axis is
 * relative to, alignment, padding, two wrap settings, a hidden flag, and flags for tag creation
 * and forced wrapping. Each field may be null, and its getter then returns a shared static
 * default. getBounds combines the resolved left and top with the width and height that subclasses
 * supply. equals and hashCode cover the same nine nullable fields on top of the superclass, and
 * scale rounds left and top after the superclass scale runs.
 */
package net.evsavo.document.element;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.drawing.RelativeFrom;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.table.ElementTable;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Elements whose position can be specified directly.
 */
public abstract class ElementAbsPosition extends ElementPosition {
	public ElementAbsPosition() {
	}

	public ElementAbsPosition(ElementAbsPosition src) {
		// Property objects are assigned, not duplicated, so the source and the copy share the same
		// instances.
		super(src);
		this.top = src.top;
		this.left = src.left;
		this.horzRelativeFrom = src.horzRelativeFrom;
		this.vertRelativeFrom = src.vertRelativeFrom;
		this.horzAlign = src.horzAlign;
		this.vertAlign = src.vertAlign;
		this.padding = src.padding;
		this.w10Wrap = src.w10Wrap;
		this.msoWrap = src.msoWrap;
		this.hidden = src.hidden;
		this.createdFromTag = src.createdFromTag;
		this.forceWrap = src.forceWrap;
	}

	public void copyFrom(ElementAbsPosition src) {
		// Copies the same fields as the copy constructor, but into an existing element; superclass
		// state goes through copyPosition.
		super.copyPosition(src);
		this.top = src.top;
		this.left = src.left;
		this.horzRelativeFrom = src.horzRelativeFrom;
		this.vertRelativeFrom = src.vertRelativeFrom;
		this.horzAlign = src.horzAlign;
		this.vertAlign = src.vertAlign;
		this.padding = src.padding;
		this.w10Wrap = src.w10Wrap;
		this.msoWrap = src.msoWrap;
		this.hidden = src.hidden;
		this.createdFromTag = src.createdFromTag;
		this.forceWrap = src.forceWrap;
	}

	/**
    * Copy the position-related data from the src element into this element.
    *
    * @param src   The source element.
    */
	public void copyLayoutFrom(ElementAbsPosition src) {
		// Only placement fields are copied, so createdFromTag, forceWrap and all superclass state
		// keep this element's values.
		this.top = src.top;
		this.left = src.left;
		this.horzRelativeFrom = src.horzRelativeFrom;
		this.vertRelativeFrom = src.vertRelativeFrom;
		this.horzAlign = src.horzAlign;
		this.vertAlign = src.vertAlign;
		this.padding = src.padding;
		this.w10Wrap = src.w10Wrap;
		this.msoWrap = src.msoWrap;
		this.hidden = src.hidden;
	}

	/**
	 * The left (X position) of this element, or null if not set.
	 */
	public Integer left;


	public int getLeft() {
		// An unset left reads as 0, so an unplaced element's bounds start at the origin.
		return left == null ? 0 : left.intValue();
	}

	/**
	 * The top (Y position) of this element, or null if not set.
	 */
	public Integer top;


	public int getTop() {
		return top == null ? 0 : top.intValue();
	}


	/**
	 * The width of this element.
	 */
	public abstract int getWidth();


	public abstract int getHeight();


	/**
	 * The left, top, width and height of this element.
	 */
	public RectangleInt getBounds() {
		// A new rectangle is built on each call, so a caller may change it without touching the
		// element.
		return new RectangleInt(getLeft(), getTop(), getWidth(), getHeight());
	}

	public RectangleInt getOuterBounds() {
		// Outer and content bounds are the plain bounds at this level.
		return getBounds();
	}

	public RectangleInt getContentBounds() {
		return getBounds();
	}


	/**
	 * What the horizontal position is relative to.
	 */
	public HorizontalRelativeFrom horzRelativeFrom;

	public HorizontalRelativeFrom getHorzRelativeFrom() {
		return getPosX(false);
	}

	public HorizontalRelativeFrom getPosX(boolean isPptx) {
		// An unset value falls back to a shared default chosen by isPptx (byte 0 normally, byte 2
		// for pptx); getHorzRelativeFrom always passes false.
		if (horzRelativeFrom == null) {
			if (isPptx)
				return defaultPosXPptx;
			else
				return defaultPosX;
		}
		else
			return horzRelativeFrom;
	}

	/**
	 * Every element without horzRelativeFrom gets one of these same two instances.
	 */
	private static HorizontalRelativeFrom defaultPosX = new HorizontalRelativeFrom((byte) 0);
	private static HorizontalRelativeFrom defaultPosXPptx = new HorizontalRelativeFrom((byte) 2);

	/**
	 * What the vertical position is relative to.
	 */
	public RelativeFrom vertRelativeFrom;

	public RelativeFrom getVertRelativeFrom() {
		return getPosY(false);
	}

	public RelativeFrom getPosY(boolean isPptx) {
		// Same fallback rule as getPosX; getVertRelativeFrom always passes false.
		if (vertRelativeFrom == null) {
			if (isPptx)
				return defaultPosYPptx;
			else
				return defaultPosY;
		}
		else
			return vertRelativeFrom;
	}

	private static RelativeFrom defaultPosY = new RelativeFrom((byte) 0);
	private static RelativeFrom defaultPosYPptx = new RelativeFrom((byte) 2);


	public HorzAlignProperty horzAlign;

	public HorzAlignProperty getHorzAlign() {
		// Null gives the shared '!' default; '*' is resolved from the table properties only for an
		// ElementTable, and any other element returns '*' unchanged.
		if (horzAlign == null)
			return defaultHorzAlign;
		if (horzAlign.getValue() == '*' && this instanceof ElementTable)
			return ((ElementTable)this).getProps().resolveAlignment();
		return horzAlign;
	}

	private static HorzAlignProperty defaultHorzAlign = new HorzAlignProperty('!');


	public VertAlignProperty vertAlign;

	public VertAlignProperty getVertAlign() {
		if (vertAlign == null)
			return defaultVertAlign;
		// Same rule as getHorzAlign, using the table's vertical alignment.
		if (vertAlign.getValue() == '*' && this instanceof ElementTable)
			return ((ElementTable)this).getProps().resolveVerticalAlignment();
		return vertAlign;
	}

	private static VertAlignProperty defaultVertAlign = new VertAlignProperty('!');

	/**
	 * Inner padding.
	 */
	public EdgeInsets padding;


	public EdgeInsets getPadding() {
		// The fallback is one shared EdgeInsets of 180, 0, 180, 0, in the order the constructor
		// takes them.
		if (padding == null)
			return defaultPadding;
		return padding;
	}

	/**
	 * True when no padding is set, so the element's own margins stand in for it (for a table,
	 * its cell margins).
	 */
	public boolean usesMargins() {
		// Stays true while padding is null, even though getPadding then reports the default
		// insets.
		return padding == null;
	}

	private static EdgeInsets defaultPadding = new EdgeInsets(180, 0, 180, 0);


	public void setPadding(Integer left, Integer top, Integer right, Integer bottom) {
		// The first call builds padding from the four arguments; later calls replace it with
		// padding.copyWith on the existing value.
		if (padding == null)
			padding = new EdgeInsets(left, top, right, bottom);
		else
			padding = padding.copyWith(left, top, right, bottom);
	}


	/**
	 * Wrap object around text (if any.)
	 * getWrap() combines w10Wrap and msoWrap.
	 */
	public TextWrap w10Wrap;
	public TextWrap msoWrap;

	public TextWrap getWrap() {
		// Example cases: both null gives the default (inline unless a subclass overrides); only
		// one set returns that one; both set returns TextWrap.merge of the two.
		if (w10Wrap == null && msoWrap == null)
			return getDefaultWrap();
		if (w10Wrap == null)
			return msoWrap;
		if (msoWrap == null)
			return  w10Wrap;
		return TextWrap.merge(w10Wrap, msoWrap);
	}

	/**
	 * Wrap object around text (if any.)
	 */
	public TextWrap getMsoWrap() {
		// Ignores w10Wrap, so it can differ from getWrap when both are set.
		if (msoWrap != null)
			return msoWrap;
		return getDefaultWrap();
	}


	public TextWrap getW10Wrap() {
		if (w10Wrap != null)
			return w10Wrap;
		return getDefaultWrap();
	}


	public boolean isWrapNone() {
		// Tests the combined wrap from getWrap, so either source alone can make this false.
		return getWrap().getType() == TextWrap.INLINE;
	}


	private static final TextWrap DEFAULT_WRAP = new TextWrap(TextWrap.INLINE);

	/**
	 * Subclasses may override this to change the fallback used by getWrap, getMsoWrap and
	 * getW10Wrap together.
	 */
	protected TextWrap getDefaultWrap() {
		return DEFAULT_WRAP;
	}


	public Boolean hidden;


	public boolean isHidden() {
		// An unset hidden flag reads as false.
		return hidden == null ? false : hidden.booleanValue();
	}


	protected boolean createdFromTag = false;

	public boolean isCreatedFromTag() {
		return createdFromTag;
	}

	public void setCreatedFromTag(boolean createdFromTag) {
		this.createdFromTag = createdFromTag;
	}


	/**
	 * True if wrap is forced, or this is a picture with a text wrap other than none.
	 */
	public boolean isFloating() {
		// forceWrap makes any subclass floating; without it, only an ElementPict can float.
		if (forceWrap)
			return true;
		if (!(this instanceof ElementPict))
			return false;
		TextWrap wrap = getWrap();
		// The null check covers a subclass whose getDefaultWrap returns null.
		return wrap != null && wrap.getType() != TextWrap.INLINE;
	}

	private boolean forceWrap = false;

	public void setForceWrap(boolean value) {
		forceWrap = value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Superclass equality must hold before any field here is compared.
		if (!super.equals(o)) return false;

		ElementAbsPosition that = (ElementAbsPosition) o;

		// hidden, createdFromTag and forceWrap are not compared, so elements that differ only in
		// these are equal.
		if (top != null ? !top.equals(that.top) : that.top != null) return false;
		if (left != null ? !left.equals(that.left) : that.left != null) return false;
		if (horzRelativeFrom != null ? !horzRelativeFrom.equals(that.horzRelativeFrom) : that.horzRelativeFrom != null) return false;
		if (vertRelativeFrom != null ? !vertRelativeFrom.equals(that.vertRelativeFrom) : that.vertRelativeFrom != null) return false;
		if (horzAlign != null ? !horzAlign.equals(that.horzAlign) : that.horzAlign != null) return false;
		if (vertAlign != null ? !vertAlign.equals(that.vertAlign) : that.vertAlign != null) return false;
		if (padding != null ? !padding.equals(that.padding) : that.padding != null) return false;
		if (w10Wrap != null ? !w10Wrap.equals(that.w10Wrap) : that.w10Wrap != null) return false;
		if (msoWrap != null ? !msoWrap.equals(that.msoWrap) : that.msoWrap != null) return false;

		return true;
	}


	@Override
	public int hashCode() {
		// Uses the same nine fields as equals, so equal elements get equal hash codes.
		int result = super.hashCode();
		result = 31 * result + (top != null ? top.hashCode() : 0);
		result = 31 * result + (left != null ? left.hashCode() : 0);
		result = 31 * result + (horzRelativeFrom != null ? horzRelativeFrom.hashCode() : 0);
		result = 31 * result + (vertRelativeFrom != null ? vertRelativeFrom.hashCode() : 0);
		result = 31 * result + (horzAlign != null ? horzAlign.hashCode() : 0);
		result = 31 * result + (vertAlign != null ? vertAlign.hashCode() : 0);
		result = 31 * result + (padding != null ? padding.hashCode() : 0);
		result = 31 * result + (w10Wrap != null ? w10Wrap.hashCode() : 0);
		result = 31 * result + (msoWrap != null ? msoWrap.hashCode() : 0);
		return result;
	}


	@Override
	public String toString() {
		// The relative-from fields are labelled posX and posY; alignment and the flags are not
		// printed.
		return new ToStringBuilder(this)
				.append("left", left)
				.append("top", top)
				.append("w10Wrap", w10Wrap)
				.append("msoWrap", msoWrap)
				.append("padding", padding)
				.append("posX", horzRelativeFrom)
				.append("posY", vertRelativeFrom)
				.appendSuper(super.toString())
				.toString();
	}


	@Override
	public void scale(ElementSection section, double pct) {
		// Runs the superclass scale before adjusting the offsets here.
		super.scale(section, pct);

		// Rounds half up: left 100 at pct 1.5 gives 150, left 101 gives 151.5 + 0.5 = 152; a null
		// offset stays null and still reads as 0.
		if (left != null)
			left = (int)(left * pct + 0.5);
		if (top != null)
			top = (int)(top * pct + 0.5);
    }
}
