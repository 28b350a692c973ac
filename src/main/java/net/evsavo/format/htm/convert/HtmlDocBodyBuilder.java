/*
 * Builds a document element list from parsed HTML by keeping a stack of frames, each pointing at
 * the ListBody that currently receives new elements. addElement routes each element: paragraphs
 * and tables open frames, rows and cells update the top table frame and redirect its body into the
 * cell, and end markers pop frames. Text is buffered by appendText and becomes elements only in
 * flushText, which splits it into runs by script region and direction and puts an ElementChar
 * before each new run. Per-tag CharStacks hold ElementChars by inline tag name, and reset returns
 * to the root frame and empties them.
 */
package net.evsavo.format.htm.convert;

import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import net.evsavo.document.DocBody;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.util.AssertException;
import net.evsavo.util.LocaleParser;

class HtmlDocBodyBuilder {
	/**
	 * Pending text from appendText; it stays here until flushText turns it into ElementText
	 * elements in the top frame's body and empties it.
	 */
	private final StringBuffer text;
	/**
	 * Frame 0 is the root built from the constructor's list; every pop loop in addElement stops at
	 * size 1 so it stays at the bottom, which reset relies on.
	 */
	private Stack<Frame> frames = new Stack<Frame>();
	/**
	 * Keys are exactly the inline tag names filled in the constructor, so the tag name passed to
	 * pushChar, popChar and isCharStackEmpty must be one of them.
	 */
	private final Map<String, CharStack> charStacks;

	/**
	 * One nesting level: body is the list receiving new elements; a paragraph frame also keeps
	 * para, and a table frame keeps table plus the row and cell currently open.
	 */
	private static class Frame {
		Frame(ListBody bodyElements) {
			this.body = bodyElements;
		}

		Frame(HtmlTag tag, ElementPara para) {
			this.tag = tag;
			this.para = para;
			this.body = para.getListBody();
		}

		/**
		 * A table frame starts with no body; it gets one only when a cell is added.
		 */
		Frame(HtmlTag tag, ElementTable tableOn) {
			this.tag = tag;
			table = tableOn;
		}


		HtmlTag tag;
		ListBody body;
		ElementPara para;
		ElementTable table;
		ElementRow row;
		ElementCell cell;


		boolean hasPara() {
			return para != null;
		}

		boolean hasCell() {
			return cell != null;
		}
	}


	public void reset() {
		// Keeps only the root frame and empties every char stack; the pending text buffer is left
		// as it is.
		Frame root = frames.firstElement();
		frames.clear();
		frames.push(root);
		for (CharStack stack : charStacks.values())
			stack.chars.clear();
	}

	/** class to collect ElementChar's
	 */
	public static class CharStack {
		private final Stack<ElementChar> chars = new Stack<ElementChar>();

		public void push(ElementChar theChar) {
			chars.push(theChar);
		}

		public ElementChar pop() {
			return chars.pop();
		}

		public boolean isEmpty() {
			return chars.isEmpty();
		}
	}


	/**
	 * Returns the current body only when it is an ElementPara; a null DocBody, a null current body
	 * or any other body type gives null.
	 */
	public static ElementPara asPara(DocBody docBody) {
		if (docBody == null)
			return null;

		IElementBody elemBody = docBody.getCurrentBody();
		if (elemBody == null || !(elemBody instanceof ElementPara))
			return null;

		return (ElementPara) elemBody;
	}

	/**
	 * Scans the paragraph's list from the end, so for [Char A, Text, Char B, Text] it returns B; a
	 * null para or one without an ElementChar gives null.
	 */
	public static ElementChar lastChar(ElementPara para) {
		if (para == null)
			return null;

		ListBody body = para.getListBody();

		for (int i = body.size() - 1; i >= 0; i--) {
			if (body.get(i) instanceof ElementChar)
				return (ElementChar) body.get(i);
		}

		return null;
	}


	public HtmlDocBodyBuilder(ListBody bodyElements) {
		frames.push(new Frame(bodyElements));
		this.text = new StringBuffer();
		this.charStacks = new Hashtable<String, CharStack>();
		//put a stack in the hashtable for every inline tag name
		for (int i = 0; i < TagNames.inlineTagNames.size(); i++)
			charStacks.put(TagNames.inlineTagNames.get(i), new CharStack());
	}

	/** Appends a zero-width space when the body holds only a paragraph followed by a character format.
	*/
	public void fixEmptyPara() {
		if (frames.peek().body.size() != 2)
			return;
		Element last = frames.peek().body.getLast();
		if (!(last instanceof ElementChar))
			return;
		final Element secLast = frames.peek().body.get(frames.peek().body.size() - 2);
		if (!(secLast instanceof ElementPara))
			return;

		AssertException._assert(false);

		//a zero-width space (char 200b in unicode)
		frames.peek().body.append(new ElementText("\u200b"));
	}

	public void pushChar(String tagName, ElementChar theChar) {
		charStacks.get(tagName).push(theChar);
	}

	public ElementChar popChar(String tagName) {
		return charStacks.get(tagName).pop();
	}

	public boolean isCharStackEmpty(String tagName) {
		return charStacks.get(tagName).isEmpty();
	}

	public int depth() {
		return frames.size() - 1;        // account for the frame 0
	}

	/** Add a new element to the DocBody.
	 */
	public void addElement(Element elem, HtmlTag tag) {
		// Open paragraph frames are closed first, so a new paragraph or table becomes a sibling of
		// the previous paragraph rather than nested inside it, then it is appended to the
		// enclosing body and gets its own frame.
		if (elem instanceof ElementPara || elem instanceof ElementTable) {
			//if we are currently in a paragraph, close it
			while (frames.size() > 1 && frames.peek().hasPara()) {
				frames.pop();
			}
			frames.peek().body.append(elem);
			if (elem instanceof ElementPara)
				frames.push(new Frame(tag, (ElementPara) elem));
			else if (elem instanceof ElementTable)
				frames.push(new Frame(tag, (ElementTable) elem));
			return;
		}
		if (elem instanceof ElementRow) {
			final ElementRow row = (ElementRow) elem;
			// Rows are not appended to a body but added to the top frame's table, so the top frame
			// must be the table frame here.
			frames.peek().table.addRow(row);
			frames.peek().row = row;
			return;
		}
		if (elem instanceof ElementCell) {
			final ElementCell cell = (ElementCell) elem;
			// The row must have been set by a preceding ElementRow; from here on, appended
			// elements go into the cell's body.
			frames.peek().row.addCell(cell);
			frames.peek().cell = cell;
			frames.peek().body = cell.getBody();
			return;
		}
		if (elem instanceof ElementTableEnd) {
			//can have a cell or para open here
			while (frames.size() > 1 && frames.pop().table == null)
				;
			return;
		}
		if (elem instanceof ElementRowEnd) {
			//can have a cell or para open here
			while (frames.size() > 1 && frames.peek().hasPara()) {
				frames.pop();
			}
			// After closing paragraphs, the table frame forgets its row and cell and loses its
			// body, so content arriving before the next cell has no list to go to; the root frame
			// keeps its body.
			frames.peek().row = null;
			frames.peek().cell = null;
			if (frames.size() > 1)
				frames.peek().body = null;
			return;
		}
		if (elem instanceof ElementCellEnd) {
			//can have a para open here
			while (frames.size() > 1 && frames.peek().hasPara()) {
				frames.pop();
			}
			// Only the cell is cleared; the row stays set so the next ElementCell is added to the
			// same row.
			frames.peek().cell = null;
			if (frames.size() > 1)
				frames.peek().body = null;
			return;
		}
		if (elem instanceof ElementParaEnd) {
			//can have a para open here
			while (frames.size() > 1 && frames.peek().hasPara()) {
				frames.pop();
			}
			return;
		}

		// Any other element, including text and ElementChar, is appended to the top frame's
		// current body.
		frames.peek().body.append(elem);
	}

	public ElementPara currentPara() {
		// A table frame outside a cell has no body, so there is no paragraph to report.
		if (frames.peek().body == null)
			return null;
		if (frames.peek().body.getParent() instanceof ElementPara)
			return (ElementPara) frames.peek().body.getParent();
		return null;
	}

	public boolean currentIsPara() {
		return frames.peek().body.getParent() instanceof ElementPara;
	}

	public ElementChar currentChar() {
		// Walks back through the current body: [Char, Text] gives that Char, but [Char, Para]
		// gives null because a paragraph or table ends the format's reach.
		for (int i = frames.peek().body.size() - 1; i >= 0; i--) {
			Element elem = frames.peek().body.get(i);
			if (elem instanceof ElementPara || elem instanceof ElementTable)
				return null;            // if hit either, then we are no longer char format
			if (elem instanceof ElementChar)
				return (ElementChar) elem;
		}

		return null;
	}

	public boolean hasCell() {
		return frames.peek().hasCell();
	}

	public ElementTable currentTable() {
		return frames.peek().table;
	}

	public ElementRow currentRow() {
		ElementTable tableOn = currentTable();
		if (tableOn == null)
			return null;
		if (tableOn.getRowCount() == 0)
			return null;
		return tableOn.getLastRow();
	}

	public boolean hasContent() {
		return frames.peek().body != null && frames.peek().body.size() > 0;
	}

	public int elementCount() {
		return frames.peek().body.size();
	}

	public Element elementAt(int i) {
		return frames.peek().body.get(i);
	}


	public Element lastElement() {
		return frames.peek().body.getLast();
	}

	public void replaceLast(Element elem) {
		// The last element is removed and the new one appended in its place.
		frames.peek().body.removeLast();
		frames.peek().body.append(elem);
	}

	public void removeLast() {
		frames.peek().body.removeLast();
	}


	public void appendText(String value) {
		text.append(value);
	}

	public boolean hasText() {
		return text.length() > 0;
	}

	public void flushText() {
		if (text.length() == 0)
			return;
		ElementChar charOn = currentChar();
		final boolean foundStartChar = charOn != null;
		// With no format in effect, one is built from the last element's header, so the top body
		// must not be empty here.
		if (!foundStartChar)
			charOn = new ElementChar(frames.peek().body.getLast().getHdr());            // use "random" hdr from last element
		int start = 0;
		// Regions 0 and 1 are folded together here and for each character below, so switching
		// between them alone never splits a run.
		int region = charOn.getCharset();
		if (region == 1)
			region = 0;

		boolean ltr = charOn.isLtr();
		boolean strongDirection = false;
		for (int ind = 0; ind < text.length(); ind++) {
			char ch = text.charAt(ind);
			Boolean chLtr; // is the character LTR or RTL
			boolean strongDirThisChar;
			// Each character is strong left-to-right, strong right-to-left, or neutral (null); a
			// neutral character uses the running direction for the region lookup.
			switch (Character.getDirectionality(ch)) {
			case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
			case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
			case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
				chLtr = true;
				strongDirThisChar = true;
				break;
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
				chLtr = false;
				strongDirThisChar = true;
				break;
			default:
				chLtr = null;
				strongDirThisChar = false;
			}
			final int chRegion = LocaleParser.getRegion(ch, charOn.getChainedFont().isLtr(), chLtr != null ? chLtr : ltr, LocaleParser.getCode(charOn.resolveLang().getLatin()));
			int tmpRegion = chRegion;
			if (tmpRegion == 1)
				tmpRegion = 0;
			// a region change is forced for non-western characters or strong-direction characters
			final boolean forceRegionChange = tmpRegion != region && (tmpRegion != 0 || strongDirThisChar);
			// if the charset has changed then the format might have changed, so create a new element char.
			if ((region != tmpRegion && forceRegionChange) || (chLtr != null && chLtr != charOn.ltr)) {
				// Pending text is written under the previous format; the current character starts
				// the run carried to the new format.
				if (ind > start) {
					// Use the previous markup (first part) so just add the text element and continue
					addElement(new ElementText(text.substring(start, ind)), null);
					start = ind;
				}
				Element lastElem = lastElement();
				// The new format starts from the last element when that is an ElementChar,
				// otherwise from a copy of the current one; after its charset and direction are
				// set, a copy of it is appended.
				charOn = lastElem instanceof ElementChar ? (ElementChar) lastElem : new ElementChar(charOn); // copy
				charOn.setCharset(chRegion);
				// A neutral character gives the new format ltr true only when its region is 2.
				charOn.ltr = chLtr != null ? chLtr : (tmpRegion == 2);
				addElement(new ElementChar(charOn), null);
				if (chLtr != null)
					ltr = chLtr;
				region = tmpRegion;
				strongDirThisChar = false;
			}
			// Bold and italic are mirrored into the complex-script flags only for characters in
			// region 2.
			if (charOn.isBold() && chRegion == 2)
				charOn.setBoldCs(new ToggleProp(true));       // complex-script bold
			if (charOn.isItalic() && chRegion == 2)
				charOn.setItalicCs(new ToggleProp(true));     // complex-script italic
			strongDirection = strongDirThisChar;
		}
		// The text after the last split, or all of it when no split happened, is appended under
		// the format in effect before the buffer is emptied.
		if (start < text.length())
			addElement(new ElementText(text.substring(start)), null);
		text.delete(0, text.length());
	}
}
