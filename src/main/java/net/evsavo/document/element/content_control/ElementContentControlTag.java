/*
 * A content control that holds a BaseTag in place of a body, together with the character
 * properties it is shown with and a flag recording whether the tag has filled its contents. The
 * constructor that takes only a tag copies the geometry and layout of a picture in the tag's data
 * into the tag's attribute map as strings, so later code can read them by name. Copies share the
 * tag and character-property objects with the source, and duplicate goes through copy.
 */
package net.evsavo.document.element.content_control;

import net.evsavo.document.IElementWithTag;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.DebugException2;
import net.evsavo.tags.BaseTag;

public class ElementContentControlTag extends ElementContentControlBase implements IElementWithTag  {
	private BaseTag tag = null;

	/** The character properties the control is shown with, null if none. */
	private ElementChar charProps = null;

	public ElementContentControlTag(int mode, String sdtPr, String sdtEndPr) {
		super(mode, sdtPr, sdtEndPr);
	}
	
    public ElementContentControlTag(ElementContentControlBase src, BaseTag tag) {
        super(src);
        this.tag = tag;
        // Character properties are taken only from sources that are ElementContentControl
        // instances; any other source leaves charProps null.
        if (src instanceof ElementContentControl)
            this.charProps = ((ElementContentControl) src).getChar();
    }

    public ElementContentControlTag(ElementContentControlTag src) {
		super(src);
		this.tag = src.tag;
		this.charProps = src.charProps;
	}

	/**
	 * Neither argument is used. The copy shares tag and charProps with this control, and tagged is
	 * not carried over, so the copy starts with tagged false.
	 */
	public ElementContentControlTag copy(int copyProps, int copyBody) {
        return new ElementContentControlTag(this);
    }


	/**
	 * The tag must not be null, since its data is read at once.
	 */
	public ElementContentControlTag(BaseTag _tag) {
		this.mode = 0;
		this.tag = _tag;
		
		// Only ElementPict data is read; for any other data the tag's attributes are left as they
		// are.
		if (this.tag.getData() instanceof ElementPict) {
			final ElementPict pict = (ElementPict)this.tag.getData();
			// left and top are written only when they are set, while width and height are always
			// written for a picture.
			if (pict.left != null)
				this.tag.getAttributes().put("left", Integer.toString(pict.getLeft()));
			if (pict.top != null)
				this.tag.getAttributes().put("top", Integer.toString(pict.getTop()));
			this.tag.getAttributes().put("width", Integer.toString(pict.getWidth()));
			this.tag.getAttributes().put("height", Integer.toString(pict.getHeight()));
			
			// Wrap types i, s, b and n map to INLINE, SQUARE, SQUARE and, depending on the
			// behind-document flag, BEHIND or FRONT. Any other type writes no wrap attribute.
			switch (pict.getWrap().getType()) {
			case 'i':
				this.tag.getAttributes().put("wrap", "INLINE");
				break;
			case 's':
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("wrap", "SQUARE");
				break;
			case 'n':
				DebugException2.breakIf(!pict.getBehindDoc().getValue());
				DebugException2.breakIf(pict.getBehindDoc().getValue());
				this.tag.getAttributes().put("wrap", pict.getBehindDoc().getValue() ? "BEHIND" : "FRONT");
				break;
			case 'b':
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("wrap", "SQUARE");
				break;
			}
				
			// The relative-from codes map to names (0 inline, 1 margin, 2 page, 10 column); an
			// unlisted code leaves horz-position unset.
			switch (pict.getHorzRelativeFrom().getValue()) {
			case 0:
				this.tag.getAttributes().put("horz-position", "inline");
				break;
			case 2:
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("horz-position", "page");
				break;
			case 1:
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("horz-position", "margin");
				break;
			case 10:
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("horz-position", "column");
				break;
			}
				
			// The vertical axis follows the same scheme, with 20 mapping to para and 21 to line.
			switch (pict.getVertRelativeFrom().getValue()) {
			case 0:
				this.tag.getAttributes().put("vert-position", "inline");
				break;
			case 2:
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("vert-position", "page");
				break;
			case 1:
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("vert-position", "margin");
				break;
			case 21:
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("vert-position", "line");
				break;
			case 20:
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("vert-position", "para");
				break;
			}
				
			// The alignment letters l, r and c, and t, b and c on the vertical axis, map to words.
			// Any other value writes no alignment attribute.
			switch (pict.getHorzAlign().getValue()) {
			case 'l':
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("horz-align", "left");
				break;
			case 'r':
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("horz-align", "right");
				break;
			case 'c':
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("horz-align", "center");
				break;
			}
				
			switch (pict.getVertAlign().getValue()) {
			case 't':
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("vert-align", "top");
				break;
			case 'b':
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("vert-align", "bottom");
				break;
			case 'c':
				DebugException2.breakIfDebug();
				this.tag.getAttributes().put("vert-align", "center");
				break;
			}
		}
	}

	/**
	 * @return a reference to our tag.
	 */
	@Override
	public BaseTag getTag() {return tag;}

	/**
	 * @return the character properties the control is shown with (those of the first run of the
	 * control it was made from), null if none.
	 */
	public ElementChar getCharProps() {return charProps;}
	
	@Override
	public void setTag(BaseTag tag) {
			this.tag = tag;
	}

	public boolean hasTag() { return tag != null;}

	/** True once the tag has been used to populate the contents. */
	private boolean tagged;

	@Override
	public boolean isTagged() {
		return tagged;
	}

	@Override
	public void setTagged(boolean tagged) {
		this.tagged = tagged;
	}
	
	@Override
	public int getType() {
		return 34;
	}
	
	@Override
	public String toString() {
		if (tag != null)
			return "ElementContentControlTag tag=" + tag.safeToText();
		return "ElementContentControlTag";
	}

	@Override
	public String queryableName() {
		return "contentcontroltags";
	}

	@Override
	public Element duplicate(int copySecurity, int copyBody) {
		return copy(copySecurity, copyBody);
	}
}
