package net.evsavo.document.element;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.Theme;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.TagVisitor;

/**
 * A base class for all document elements.
 */
public abstract class Element implements Serializable {

	public static final int TYPE_DOCUMENT = 0;
   public static final int TYPE_BREAK = 1;
   public static final int TYPE_CELL = 2;
   public static final int TYPE_CHAR = 3;
   public static final int TYPE_EOLN = 4;
   public static final int TYPE_FIELD = 5;
   public static final int TYPE_PARA = 6;
   public static final int TYPE_PICT = 7;
   public static final int TYPE_TAB = 8;
   public static final int TYPE_TEXT = 9;
   //10 is free
   public static final int TYPE_EXT = 11;
   public static final int TYPE_LINK = 12;
   public static final int TYPE_LINK_END = 13;
   //14 is free
   public static final int TYPE_TABLE = 15;
   public static final int TYPE_ROW = 16;
   public static final int TYPE_TABLE_END = 17;
   public static final int TYPE_ROW_END = 18;
   public static final int TYPE_CELL_END = 19;
	public static final int TYPE_SECTION = 20;
   public static final int TYPE_HEADER = 21;
   public static final int TYPE_HEADER_END = 22;
	public static final int TYPE_MARK = 23;
	public static final int TYPE_MARK_END = 24;
   public static final int TYPE_FIELD_END = 25;
	public static final int TYPE_PDF = 26;
	public static final int TYPE_WORKBOOK = 27;
	public static final int TYPE_WORKSHEET = 28;
	public static final int TYPE_TEXTBOX = 29;
	public static final int TYPE_TEXTBOX_END = 30;
	public static final int TYPE_CONTENT_CONTROL = 31;
	public static final int TYPE_CHART = 32;
   public static final int TYPE_CONTENT_CONTROL_END = 33;
   public static final int TYPE_CONTENT_CONTROL_TAG = 34;
	public static final int TYPE_PARA_END = 35;
   public static final int TYPE_IMPORT_START = 36;
   public static final int TYPE_IMPORT_END = 37;
   public static final int TYPE_CHART_NATIVE = 38;
   public static final int TYPE_ALTERNATE_CONTENT = 39;
   public static final int TYPE_ALTERNATE_CONTENT_END = 40;
   public static final int TYPE_CHOICE = 41;
   public static final int TYPE_CHOICE_END = 42;
   public static final int TYPE_FALLBACK = 43;
   public static final int TYPE_FALLBACK_END = 44;
   public static final int TYPE_OBJECT = 45;
   public static final int TYPE_DRAWING = 46;
   public static final int TYPE_FOOTNOTE_REFERENCE = 47;
   public static final int TYPE_FOOTNOTE = 48;
   public static final int TYPE_FOOTNOTE_REF = 49;
   public static final int TYPE_FOOTNOTE_END = 50;
   public static final int TYPE_FOOTNOTES_DOC = 51;
   public static final int TYPE_FOOTNOTES_DOC_END = 52;
	public static final int TYPE_PERM_START = 53;
	public static final int TYPE_PERM_END = 54;
	public static final int TYPE_SYMBOL = 55;
	public static final int TYPE_FOOTNOTES_BLOCK = 56;
	public static final int TYPE_FOOTNOTES_BLOCK_END = 57;
   public static final int TYPE_PAGE_HEADER = 58;
	public static final int TYPE_SHAPE = 59;
	public static final int TYPE_SHAPE_END = 60;
	public static final int TYPE_GROUP_SHAPE = 61;
	public static final int TYPE_GROUP_SHAPE_END = 62;
	public static final int TYPE_SECTION_END = 63;
	public static final int TYPE_PPTX_CONNECTOR_SHAPE = 64;


	public static final byte FF_STATUS_NEXT_PAGE = 1;
   public static final byte FF_STATUS_PARTIAL = 2;
   public static final byte FF_STATUS_ON_PAGE = 3;
   public static final byte FF_STATUS_MAYBE = 4;


   /**
    * Copy mode: the copy gets a new, empty body.
    */
   public static final int COPY_MODE_NEW = 0;
   /**
	 * Copy mode: the copy gets a body built from the source body's elements.
    */
   public static final int COPY_MODE_SHALLOW_ASSIGN = 1;
   /**
	 * Copy mode: the copy gets a deep copy of the source body.
    */
   public static final int COPY_MODE_DEEP_DUPLICATE = 3;
   
   /**
    * The status (like FF_STATUS_NEXT_PAGE) of this object during a format operation. 
    */
   private byte status;
   
   /**
    * The previous sibling of this element, or null.
    */
   private Element prev;
   
   /**
    * The next sibling of this element, or null.
    */
   private Element next;

	/**
	 * Ids come from a plain static counter with no locking, so elements built on several threads
	 * at once may share an id.
	 */
	private static int idCounter = 1;

	// every instance, copies included, gets a new id
	private int referenceId = idCounter++;

	private Element parent;

	private DocHeader hdr;


	/**
	 * Create a new element which is initially not part of any list element body.
	 */
	protected Element() {
   }

	/**
	 * Copies status, parent and header from the source element.
	 */
	protected Element(Element src) {
		status = src.status;
		parent = src.parent;
		hdr = src.hdr;
	}

   /**
    * Copy the layout status of the specified element into this element.
    * 
    * @param src The source element
    */
   /*package*/ void copyStatusFrom(Element src) {
		//referenceId is intentionally not copied
      this.status = src.status;
    }

	/**
	 * Return a new copy of this element.
	 */
	public abstract Element duplicate(int mode, int linkOffset);

	/**
	 * Calls {@link #resetLayout()} on this element and all children.
	 */
	public void recurseResetLayout() {
		DocIterator di;
		// Tables and cells are checked after IElementBody, so a type implementing both takes the
		// list body branch.
		if (this instanceof IElementBody) {
			IElementBody elementBody = (IElementBody) this;
			resetLayout();
			di = new DocIterator(elementBody.getListBody());
		} else if (this instanceof ElementTable) {
			resetLayout();
			ElementTable table = (ElementTable) this;
			boolean allDone = false;
			// Stops after the first zero-width row: that row is still reset, but no row below it
			// is visited.
			for (int rowOn = 0; rowOn < table.getRowCount() && !allDone; rowOn++) {
				ElementRow row = table.getRow(rowOn);
				if (row.getBounds().width == 0) {
					// rows below a zero-width row keep their layout
					allDone = true;
				}
				row.resetLayout();
				Iterator<ElementCell> it = row.cellIterator();
				while (it.hasNext()) {
					it.next().recurseResetLayout();
				}
			}
			// Table children are reset through the rows and cells above, so the body walk below is
			// skipped.
			return;
		} else if (this instanceof ElementCell) {
			resetLayout();
			ElementCell cell = (ElementCell) this;
			di = new DocIterator(cell.getBody());
		} else {
			resetLayout();
			return;
		}
      ElementText textPrev = null;
		// The walk strips break types 2, 3 and 5 and EOLN type 2, and merges runs of adjacent
		// non-volatile text. Removed elements are not reset.
		while (di.hasNext()) {
			Element elementClean = di.advance();
			// text is not merged across a boundary
			if (di.isJustEntered())
				textPrev = null;
			switch (elementClean.getType()) {
			case Element.TYPE_BREAK:
				int type = ((ElementBreak) elementClean).getBreakType();
				// Other break types stay and end any text run, so text is never merged across
				// them.
				if (type == 2 || type == 5 || type == 3) {
					di.remove();
					continue;
				}
				textPrev = null;
				break;
			case Element.TYPE_EOLN:
				if (((ElementEoln) elementClean).getBreakType() == 2) {
					di.remove();
					continue;
				}
				textPrev = null;
				break;
			case Element.TYPE_TEXT:
				ElementText text = (ElementText) elementClean;
				// A volatile text element starts no run and takes no merge. For example, plain "a"
				// followed by plain "b" becomes one element "ab", but "a" followed by volatile "b"
				// stays as two.
				if (text.isVolatile() || textPrev == null || textPrev.isVolatile()) {
					textPrev = text;
					break;
				}
				// merge into the preceding text element
				textPrev.getBuffer().append(text.getText());
				di.remove();
				// Skips resetLayout because the element is no longer in the body.
				continue;
			default:
				textPrev = null;
				break;
			}
			elementClean.resetLayout();
		}
	}

	/**
    * Frees any cached layout information so the element can be laid out again.
    */
   public void resetLayout() {
   }

   /**
    * Remove soft elements from the element structure.
    */
   public void stripSoftElements() {
   }

   /**
    * Return the type of this object. Types are defined in this class in TYPE_* constants.
    */
   public abstract int getType();

   /**
    * Return the status (like FF_STATUS_NEXT_PAGE) of this object during a format operation.
    */
   public byte getStatus() {
      return status;
   }

   public void setStatus(byte status) {
      this.status = status;
    }

	public int getReferenceId() {
		return referenceId;
	}

   /**
    * Return the previous sibling of this element, or null.
    */
   public Element getPrev() {
      return prev;
   }


   /**
    * Sets the previous sibling of this element.
    */
   public void _setPrev(Element prev) {
      this.prev = prev;
   }


   /**
    * Return the next sibling of this element, or null.
    */
   public Element getNext() {
      return next;
   }


   /**
    * Sets the next sibling of this element.
    */
   public void _setNext(Element next) {
      this.next = next;
   }

   /**
    * Compare with the desired properties of the given element.  Any different properties
    * will be set as explicit.  Does nothing by default.
    */
   public void setDiffAsExplicit(Element parent) {
   }

	/**
	 * Theme counterpart of setDiffAsExplicit.  Does nothing by default.
	 */
	public void setThemeDiffAsExplicit(Theme theme, Theme parentTheme) {
	}


   /**
    * The search starts at the parent, so this element itself is never returned even if it has the
    * requested type. The cast is unchecked, so a wrong T fails only where the result is used.
    */
   public <T extends Element> T getParentOfType(int type) {
      Element p = parent;
      for (; p != null; p = p.getParent()) {
         if (p.getType() == type)
			 return (T)p;
      }
		return null;
   }


	/**
	 * Accepts a visitor (via double-dispatching).  This only calls the visitor method for the
	 * object.  If you need further control, override this function.
	 */
	public DocIterator accept(TagVisitor nv, DocIterator li, int level) throws TagException, DataSourceException, IOException,
          TemplateParseException, OutputLimitationException, TinyException,
          InvalidImportException, TableForEachExpansionHandlerException {
      return nv.visit(this, li, level);
	}


	/**
	 * Returns the first character element of the first paragraph in the cell, or null.
	 */
	public static ElementChar getFirstChar(ElementCell e) {
		ListBody body = e.getBody();
		Iterator<Element> bodyIterator = body.iterator();
		ElementPara firstPara = null;
		while (bodyIterator.hasNext()) {
			Element element = bodyIterator.next();
			if (element instanceof ElementPara) {
				return getFirstChar((ElementPara) element);
			}
		}
		return null;
	}


	/**
	 * Returns the first character element in the paragraph, or null.
	 */
	public static ElementChar getFirstChar(ElementPara e) {
		ListBody body = e.getListBody();
		Iterator<Element> bodyIterator = body.iterator();
		ElementPara firstPara = null;
		while (bodyIterator.hasNext()) {
			Element element = bodyIterator.next();
			if (element instanceof ElementChar) {
				return (ElementChar) element;
			}
		}
		return null;
	}


	/**
	 * Creates the body for a copy of an element, according to the copy mode.
	 */
	protected static ListBody copyBody(Element parent, ListBody src, int copyMode) {
		switch (copyMode) {
		case COPY_MODE_NEW:
			return new ListBody(parent);
		case COPY_MODE_SHALLOW_ASSIGN:
			return new ListBody(src, parent);
		case COPY_MODE_DEEP_DUPLICATE:
			return src.duplicate(parent);
		default:
			// Mode 2 is not defined, so it is rejected here like any other unknown value.
			throw new IllegalArgumentException("illegal copy mode " + copyMode);
		}
	}


	/**
	 * True if this element is absolutely positioned.
	 */
	public boolean isAbsolutelyPositioned() {
		return false;
	}


	/**
	 * The document header set on this element, or null.
	 */
	public DocHeader getHdr() {
		return hdr;
   }


	/**
	 * Returns the header set on this element; else the header of the enclosing document;
	 * else the header set on the root element.
	 *
	 * @return the header, or null if none is found.
	 */
	public DocHeader findDocHeader() {
		if (hdr != null)
			return hdr;
		// Falls back to the root's own header only when no Document ancestor exists.
		Document doc = (Document)getParentOfType(Element.TYPE_DOCUMENT);
		if (doc != null) {
			return doc.getHeader();
		}
		if (parent != null) {
			// Walks to the topmost ancestor and uses the header set on that element directly,
			// without looking further.
			Element parentOn = parent;
			while (parentOn.getParent() != null)
				parentOn = parentOn.getParent();
			return parentOn.getHdr();
		}

		return null;
   }


	/**
	 * Returns the number of ancestors of this element.
	 */
	public int getNumParents() {
		int parents = 0;
		for (Element p = parent; p != null; p = p.getParent()) {
			parents++;
		}
		return parents;
	}


	public void setHdr(DocHeader hdr) {
		this.hdr = hdr;
   }


	/**
	 * A string that identifies this element.  Empty by default.
	 */
	public String queryableName() {
		return "";
   }


	/**
	 * Get the parent of this element, if any.
	 */
	public Element getParent() {
		return parent;
	}


	/**
	 * Set the parent of this element.
	 */
	public void setParent(Element parent) {
		this.parent = parent;
	}


	/**
	 * Clears any cached data.  Does nothing by default.
	 */
	public void clearCache() {
	}


   /**
	 * Scale this element (and any children) in size.
	 *
	 * @param section The section this element is in.
     * @param pct The percent to scale the element (1.0 is same size, 2.0 double in size).
     */
	public void scale(ElementSection section, double pct) {
		// Cached data is dropped first, so subclasses that call super before scaling never reuse
		// sizes from before the scale.
		this.clearCache();
    }


   public static int scaleWidth(int width, double scale) {
      // Rounds half up for positive values. For example, 7 at 1.5 gives 10.5, which becomes 10.
      // Negative values round toward zero after the +0.5.
      return (int)(width * scale + 0.5);
	}

	protected static int scaleX(ElementSection section, int x, double scale) {
		if (section == null) {
			DebugException2.breakIfDebug();
			return (int)(x * scale + 0.5);
      }
		// Only coordinates strictly right of the left margin and up to the right edge of the
		// printable area move. The offset from the margin is scaled, so the margin stays fixed.
		// For example, with a 1440 margin, x=2440 at 2.0 becomes 3440.
		if (x > section.getMarginLeft() && section.getPaperWidth().getValue() - section.getMarginRight() >= x)
			return section.getMarginLeft() + (int)((x - section.getMarginLeft()) * scale + 0.5);
		return x;
	}

	protected static int scaleY(ElementSection section, int y, double scale) {
		if (section == null) {
			DebugException2.breakIfDebug();
			return (int)(y * scale + 0.5);
      }
		// The same margin-anchored rule as scaleX, applied on the vertical axis.
		if (y > section.getMarginTop() && section.getPaperHeight().getValue() - section.getMarginBottom() >= y)
			return section.getMarginTop() + (int)((y - section.getMarginTop()) * scale + 0.5);
      return y;
   }


	protected static void scaleRect(ElementSection section, RectangleInt rect, double scale) {
		if (rect == null)
         return;
		if (section == null) {
			DebugException2.breakIfDebug();
			// With no section, all four fields are scaled around the origin.
			rect.set(scaleWidth(rect.x, scale), scaleWidth(rect.y, scale),
				scaleWidth(rect.width, scale), scaleWidth(rect.height, scale));
      }
		else {
			// A rect whose origin lies outside the printable area is left entirely unscaled,
			// including its size.
			if (rect.x < section.getMarginLeft() || section.getPaperWidth().getValue() - section.getMarginRight() < rect.x)
				return;
			if (rect.y < section.getMarginTop() || section.getPaperHeight().getValue() - section.getMarginBottom() < rect.y)
				return;
			rect.set(scaleX(section, rect.x, scale), scaleY(section, rect.y, scale),
				scaleWidth(rect.width, scale), scaleWidth(rect.height, scale));
      }
	}

	public boolean isBreakFollowing() {
		if (getType() == TYPE_SECTION_END)
			return true;

		if (this instanceof IElementBody) {
			DocIterator di = new DocIterator(((IElementBody)this).getListBody());
			while (di.hasNext()) {
				// Any break at any depth of the body counts, and the search stops at the first one
				// found.
				switch (di.advance().getType()) {
				case Element.TYPE_BREAK:
					return true;
				}
			}
		}

		return false;
	}


	public static Element dup(Element elem) {
		// Uses the shallow mode with no link offset, so the copy's body is built from the same
		// source elements.
		return elem.duplicate(COPY_MODE_SHALLOW_ASSIGN, 0);
	}
}
