package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementParaBreak;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.ColumnInfo;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.EquationException;
import net.evsavo.env.Log;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.AssertException;
import net.evsavo.util.TableFormatter;

/**
 * A document containing a header and a body list.
 */
public class Document extends Element implements Serializable, IElementBody {
	private static final Log log = Log.getLogger(Document.class);
    private DocHeader header;
    private ListBody body ;
    private ElementPara firstPara;
	private ElementPara lastPara;

	/**
     * Creates an empty body and header.
     */
    public Document() {
        header = new DocHeader();
        body = new ListBody(this);
    }

    /**
     * Creates an empty body and a header copied from the given one.
     */
    public Document(DocHeader header) {
        this.header = new DocHeader();
        this.header.copyFrom(header, false);
        body = new ListBody(this);
    }


    /**
     * Creates a complete copy of this document. THie is NOT a simple shallow/deep copy.
     *
     * @param src -
     *            the document to copy.
     */
    public Document(Document src) {
		// The source must pass its consistency checks before copying, and the copy is checked
		// again once caches are reset and text runs merged.
		AssertDocBody.assertDocument(src);

        header = new DocHeader(src.header);
        body = src.body.duplicate(this);
		// Caches are cleared after duplication so nothing derived from the source's elements is
		// reused by the new body.
		resetCaches();
		mergeTextRuns();

		AssertDocBody.assertDocument(this);
    }


    /**
     * Sets the first paragraph pointer.
     *
     * @param p -
     *            paragraph
     */
    public void setFirstPara(ElementPara p) {
        firstPara = p;
    }

    /**
     * Gets the first paragraph pointer.
     *
     * @return paragraph
     */
    public ElementPara getFirstPara() {
        return firstPara;
    }

    /**
     * Sets the last paragraph pointer.
     * @param p paragraph
     */
	public void setLastPara(ElementPara p) {
		lastPara = p;
	}

    /**
     * Gets the last paragraph pointer.
     *
     * @return paragraph
     */
	public ElementPara getLastPara() {
		return lastPara;
	}

	/**
     * Gets the current character properties for a specific location in a doc
     * body.
     *
     * @param body -
     *            the list (header, section, ...) containing the location.
     * @param index -
     *            the index within the list to start.
     *
     * @return The current properties of the list, at that point.
     */
    public static ElementChar findChar(DocHeader hdr, ListBody body, int index) {
        // start at the specified point and work backwards
        // until we find the current properties.
        ListIterator li = body.listIterator(index);
        // Walks backwards from index, so the nearest preceding character change wins; index 0 or
        // no match yields a fresh default ElementChar.
        while (li.hasPrevious()) {
            Element elem = (Element) li.previous();
            if (elem.getType() == TYPE_CHAR)
                return (ElementChar) elem;
        }
        return new ElementChar();
    }

    /**
     * Gets the current paragraph properties for a specific location in a doc
     * body. This works with a list because this way it can work for the doc
     * body, cell body, ...
     *
     * @param body -
     *            the list (header, section, ...) containing the location.
     * @param index -
     *            the index within the list to start.
     *
     * @return The current properties of the list, at that point.
     */
    public static ElementPara findPara(DocHeader hdr, ListBody body, int index) {
        // start at the specified point and work backwards until
        // we find the current properites.
        ListIterator li = body.listIterator(index);
        // Same backward walk as findChar, matching type 6; with no earlier paragraph a fresh
        // default ElementPara is returned.
        while (li.hasPrevious()) {
            Element elem = (Element) li.previous();
            if (elem.getType() == TYPE_PARA)
                return (ElementPara) elem;
        }
        return new ElementPara();
    }


	@Override
	public ListBody getListBody() {
	    return body;
	}

	@Override
	public Element getElement() {
	    // A document has no closing element, so callers must not ask for one.
	    throw new UnsupportedOperationException("No DocumentEnd class");
	}

	@Override
	public boolean hasListBody() {
	    return false;
	}

	public static void fixPdfElement(DocIterator docIterator, Element element) {
		if (!(element instanceof ElementPdf))
        	return;

	    // Only PDF elements directly inside a paragraph, at iterator level 2, are rewritten;
	    // deeper ones are left alone.
	    if (docIterator.depth() != 2)
	       	return;


	    TableIterator tiPara = docIterator.topIterator();
	    if (!(tiPara.getElement() instanceof ElementPara)) {
	        //	it is not a paragraph, but a table or section - delete it
	        docIterator.remove();
	        return;
	    }
	    ElementPara para = (ElementPara) tiPara.getElement();


	    TableIterator tiRoot = docIterator.iteratorAt(0);		// might be the high-level body
	    ListBody body = para.getListBody();
	    int index;
	    // Finds the element's position by reference id; it assumes the element is present in the
	    // paragraph body, otherwise get runs past the end.
	    for (index = 0; body.get(index).getReferenceId() != element.getReferenceId(); index++) {
	    }
	    // A leading ElementChar does not count as content, so index 1 after one still means the
	    // start of the paragraph.
	    boolean atStartOfPara = index == 0 || (body.size() >= 2  && index == 1 && body.getFirst() instanceof ElementChar);

	    // A paragraph holding only the PDF element (plus at most one other element) is replaced
	    // outright instead of being split.
	    if (atStartOfPara && body.size() <= 2) {	// eoln is 2 elements
	        //	save the iteration index of the paragraph before replacing it
	        int iteratorIndexPara = tiRoot.previousIndex();
	        tiRoot.getBody().replaceAt(iteratorIndexPara, element);
	        //	We may have to move the iteration index
	        docIterator.seek(iteratorIndexPara + 1);
	        return;
	    }

	    // Everything after the PDF element moves into a copy of the paragraph; none is made when
	    // the element is last.
	    ElementPara paraAfter = (index == body.size() - 1 ? null : para.copy(1, 3));
	    if (paraAfter != null) {
	        // Drops the PDF element and everything before it from the copy, leaving only the
	        // trailing content.
	        paraAfter.getListBody().removeRange(0, index + 1);
	        ListIterator<Element> li = para.getListBody().listIterator(index);
	        Element elemOn;
	        do {
	            if (!li.hasPrevious()) {
	                elemOn = null;
	                break;
	            }
	            elemOn = li.previous();
	        } while (!(elemOn instanceof ElementChar));
	        // carry the character properties in effect into the split-off paragraph
	        if (elemOn != null)
	            paraAfter.getListBody().insertAt(0, elemOn.duplicate(1, 1));
	    }
	    ElementPara paraBefore = (atStartOfPara? null : para);
	    if (paraBefore != null)
	        paraBefore.getListBody().removeRange(index, paraBefore.getListBody().size());
	    IElementParaBreak elemBreak = (IElementParaBreak)element;


	    int iteratorIndexNext = tiRoot.previousIndex();
	    // The iterator sits after the paragraph, so it steps back once to remove it and inserts
	    // the pieces in its place.
	    tiRoot.previousElement();
	    tiRoot.remove();
	    if (paraBefore != null) {
	        // The leading part stays with the PDF element so they are not separated.
	        elemBreak.setKeepWithNext(true);
	        tiRoot.insertElement(paraBefore);
	        // Counts each inserted element so iteration resumes after the PDF element, leaving the
	        // trailing paragraph still to be visited.
	        iteratorIndexNext++;
	    }
	    tiRoot.insertElement(element);
	    iteratorIndexNext++;
	    if (paraAfter != null) {
	        elemBreak.setKeepTogether(true);	// prevent it from getting split due to column, page, ...
	        tiRoot.insertElement(paraAfter);
	    }
	    //	We may have to move the iteration index
	    docIterator.seek(iteratorIndexNext);
	}


	/**
	 * This does a bunch of things to tables, including adding missing
	 * cells, reconciling sizes, ...
	 */
	public void formatTables(Locale locale, boolean xlsxReport) throws TinyException, EquationException {
		DocHeader header = getHeader();
		// Only Excel-format documents get their tables formatted; others return unchanged.
		if (!header.isExcelFormat())
		    return;
		ElementWorksheet worksheet = null;
		for (Iterator iterator = getBody().iterator(); iterator.hasNext();) {
			Element elem = (Element) iterator.next();
			if (elem instanceof ElementWorksheet)
			    worksheet = (ElementWorksheet) elem;
			else if (elem instanceof ElementTable) {
				// Tables are expected to follow their worksheet in the body; each table is matched
				// with the most recent worksheet seen.
				assert worksheet != null;
				// Sheets with these name prefixes hold chart and data content and are skipped.
				if (!worksheet.getName().startsWith("WR_DATA")
            		&& !worksheet.getName().startsWith("Evsavo_ChartData_")
            		&& !worksheet.getName().startsWith("Evsavo_ChartPreview_")) {
    				TableFormatter tableFormatter = new TableFormatter(header, worksheet, (ElementTable) elem);
    				tableFormatter.format(locale, xlsxReport);
				}
			}
		}
	}


	public ElementWorksheet getWorksheet(String name) {
		for (Iterator iterator = getBody().iterator(); iterator.hasNext();) {
			Element elem = (Element) iterator.next();
			if (elem instanceof ElementWorksheet && ((ElementWorksheet) elem).getName().equals(name))
			    return (ElementWorksheet) elem;
		}
		return null;
	}

	/**
     * Dispose of these, clearing the lists.
     */
    public void dispose() {
        if (body != null) {
            body.clear();
            body = null;
        }
        header = null;
    }

    /**
     * Returns the header for this document.
     */
    public DocHeader getHeader() {
        return header;
    }

    /**
     * Returns the body of this document.
     */
    public ListBody getBody() {
        return body;
    }

    /**
     * Adds an element to the document after any existing elements.
     *
     * @param elem -
     *            The element to append.
     */
    public void addElement(Element elem) {
        // Types 16 and 2 are rejected here, so those elements must be added through their owning
        // structure.
        AssertException._assert((elem.getType() != TYPE_ROW) && (elem.getType() != TYPE_CELL));
        body.addLast(elem);
    }

    /**
     * Add the elements to the document after any existing elements.
     *
     * @param elems -
     *            The element list to append.
     */
    public void addAllElements(ListWrapper elems) {
        body.addAll(elems);
    }

    /**
     * Adds an element at the front of the document.
     *
     * @param elem -
     *            The element to add.
     */
    public void appendElement(Element elem) {
        body.addFirst(elem);
    }

    /**
     * Returns the number of elements in this list.
     */
    public int getElementCount() {
        return body.size();
    }

    /**
     * Returns a list iterator of the elements in this document.
     */
    public ListIterator getIterator() {
        return body.listIterator();
    }

    /**
     * Returns a list iterator of the elements in this document starting at an
     * index.
     *
     * @param index -
     *            the index to start iterating.
     */
    public ListIterator getIteratorAt(int index) {
        return body.listIterator(index);
    }

    /**
     * Returns the element at the given index, or null if the document is empty.
     *
     * @param ind -
     *            the index of the element to return.
     */
    public Element getElement(int ind) {
    	if (body.size() == 0)
    	    return null;
        return body.get(ind);
    }

    /**
     * Puts the element into the specified index location.
     *
     * @param ind -
     *            the index.
     * @param elem -
     *            the element to put there.
     */
    public void insertElement(int ind, Element elem) {
        body.replaceAt(ind, elem);
    }

    /**
     * Returns the last element of the body, or null if the document is empty.
     */
    public Element getFirstElement() {
    	if (body.size() == 0)
    	    return null;
    	// Despite the name, this returns the last element of the body.
    	return body.getLast();
    }

    /**
     * removes and returns the last element in the document.
     */
    public Element getLastElement() {
        // Despite the name, this removes the last element as well as returning it.
        return body.removeLast();
    }

    /**
     * removes and returns the document element located at the index.
     *
     * @param i -
     *            the index of the element to be returned.
     */
    public Element removeElementAt(int i) {
        return body.removeAt(i);
    }

    /**
     * Find the character properties prior to the specified index.
     *
     * @param index -
     *            the index within the list to start.
     *
     * @return The current properties of the list, at that point.
     */
    public ElementChar findCharBefore(int index) {
        return findChar(getHeader(), body, index);
    }

    /**
     * Gets the current paragraph properties for a specific location in the
     * document body.
     *
     * @param index -
     *            the index within the list to start.
     *
     * @return The current properties of the list, at that point.
     */
    public ElementPara findParaBefore(int index) {
        return findPara(getHeader(), body, index);
    }

    /**
     * Not supported for a document.
     */
    @Override
    public Element duplicate(int copyProps, int copyBody) {
        throw new UnsupportedOperationException("You cannot dup the document");
    }

    /**
     * Element type.
     *
     * @return the element type
     */
    @Override
    public int getType() {
        return 0;
    }


    /**
     * Rebuilds the body into a fresh document, copying structural elements and re-emitting
     * paragraph ends, then swaps the new body and header into this one.
     */
    public void rebuildParagraphs() {
    	Document src = this;
        Document dest = new Document(src.getHeader());
    	DocBody destBody = new DocBody(dest);
        LinkedList<Element> listParaEnd = new LinkedList<Element>();
        Map<Integer, ElementCell> vertCellParents = new HashMap<Integer, ElementCell>();
        ElementPara paraPrev = null;
        ElementChar prevChar = null;
        Element prevElement = null;
        DocIterator li = new DocIterator(src);
        while (li.hasNext()) {
            Element elem = li.advance();

            // Section ends are dropped; the rebuilt body supplies its own structure.
            if (elem instanceof ElementSectionEnd)
            	continue;

            // also track the character of the active para.
            //   watch out for headers and footers, which are a bit bizarre...
            if (li.depth() <= 2) {
                if (elem instanceof ElementPara) {
                    paraPrev = (ElementPara)elem;
                    prevChar = null;    //  new para - new prevChar
                }
                if (prevChar == null && elem instanceof ElementChar)
                    prevChar = (ElementChar)elem;
            }

			boolean isPrevPageBreak = prevElement instanceof ElementBreak
					&& (((ElementBreak)prevElement).getBreakType() == 1 || ((ElementBreak)prevElement).getBreakType() == 2);
			boolean endSection = !(elem instanceof ElementHeader) && (prevElement instanceof ElementHeaderEnd ||  prevElement instanceof ElementSection);
			// After a header end, a section start or a page break, non-paragraph content would
			// have no paragraph, so a copy of the last paragraph and its first character change is
			// opened for it.
			if ((endSection || isPrevPageBreak) && paraPrev != null) {
				if (!(elem instanceof ElementPara) && !(elem instanceof ElementTable)) {
	                ElementPara para = paraPrev.copy(3, 0);
	                destBody.addElement(para);
	                if (prevChar != null) {
	        	        Element chr = prevChar.copy(3, 3);
						destBody.addElement(chr);
	        		}
	                listParaEnd.add(new ElementParaEnd(para));
				}
			}

            // Paragraph ends are held back and emitted only when a block-level element closes the
            // paragraph, so trailing inline content stays inside it.
            if (elem instanceof ElementParaEnd) {
            	listParaEnd.add(elem);
                continue;
            }

            boolean isPageBreak = (elem instanceof ElementBreak && (((ElementBreak)elem).getBreakType() == 1
            		|| ((ElementBreak)elem).getBreakType() == 2));
            if (listParaEnd.size() > 0 && (elem instanceof ElementPara || elem instanceof ElementTable
            		|| elem instanceof ElementTextbox || elem instanceof ElementCellEnd
            		|| elem instanceof ElementFieldTOC || elem instanceof ElementFieldIndex
            		|| elem instanceof ElementHeaderEnd || elem instanceof ElementSection
            		|| elem.getType() == TYPE_TEXTBOX_END
            		|| isPageBreak)) {
                Element paraEnd = listParaEnd.removeLast();
        		destBody.addElement(paraEnd);
            }

            switch(elem.getType()) {
            case TYPE_CELL:
            	// vertical merge is tricky...
            	ElementCell cell = ((ElementCell)elem).copy(1, 0);
            	if (cell.isVertMergeStart())
					vertCellParents.put(elem.getReferenceId(), cell);
            	if (cell.hasVertMergeParent()) {
					ElementCell parent = vertCellParents.get(cell.getVertMergeParent().getReferenceId());
					cell.setVertMergeParent(parent);
				}
				elem = cell;
            	break;

			case TYPE_FIELD:
			case TYPE_PARA:
			case TYPE_TABLE:
			case TYPE_ROW:
			case TYPE_SECTION:
			case TYPE_HEADER:
			case TYPE_TEXTBOX:
			case TYPE_CONTENT_CONTROL:
			case TYPE_ALTERNATE_CONTENT:
			case TYPE_CHOICE:
			case TYPE_FALLBACK:
			case TYPE_FOOTNOTE:
				// These element types are copied without their bodies, which are rebuilt from the
				// elements that follow.
				elem = elem.duplicate(1, 0);
				break;
			default:
				break;
            }

            destBody.addElement(elem);
            prevElement = elem;

            if (elem instanceof ElementFieldEnd) {
            	// Sections caught inside a field are moved into the top-level body: those in the
            	// first half go before its last element, the rest are appended.
            	if (destBody.getCurrentBody() instanceof ElementField) {
            		boolean hasSection = false;
            		ElementField field = (ElementField)destBody.getCurrentBody();
            		for (Iterator iterator = field.getListBody().iterator(); iterator.hasNext();) {
            			Element element = (Element) iterator.next();
            			if (element instanceof ElementSection) {
            				hasSection = true;
            				break;
						}
            		}
            		if (hasSection) {
                		for (int index = 0; index < field.getListBody().size(); index++) {
                            Element elemOn = field.getListBody().get(index);
            				if (elemOn instanceof ElementSection) {
                                field.getListBody().removeAt(index);
            					ListBody body = destBody.getTableBody(0).getListBody();
            					if (index < field.getListBody().size()/2)
            						body.insertAt(body.size()-1, elemOn);
            					else
            					    body.append(elemOn);
            				}
            			}
					}
				}
            }
        }

        // Any paragraph ends still pending are closed in reverse order of opening.
        while (listParaEnd.size() > 0) {
            Element paraEnd = listParaEnd.removeLast();
    		destBody.addElement(paraEnd);
        }

        dest.refreshTableLayouts();

        body = dest.body;
        header = dest.header;
        resetCaches();

    	// The result is checked only after it has replaced this document's body and header.
    	AssertDocBody.assertDocument(dest);
    }

    public void fixPdfElements() {
	    DocIterator di = new DocIterator(this);
        while (di.hasNext()) {
			Element elem = di.advance();
			fixPdfElement(di, elem);
	    }
    }

    // avoid concurrent modification
    private class RemovalPair {
    	private ElementPara para;
    	private ElementEoln eoln;

    	public RemovalPair(ElementPara p, ElementEoln e) {
    		para = p;
    		eoln = e;
    	}

    	public void removeFromPara() {
    		// Removal runs after iteration so the DocIterator's lists are not changed while
    		// walking them.
    		para.getListBody().removeByReferenceId(eoln);
    	}
    }
    public void removeTrailingEolns() {
    	ArrayList<RemovalPair> toRemove = new ArrayList<RemovalPair>();
        DocIterator di = new DocIterator(this);
        while (di.hasNext()) {
	    	Element e = di.advance();
	    	if (e.getType() == TYPE_PARA) {
	    		ElementPara para = (ElementPara)e;
	    		if (para.getListBody().size() == 0)
	    		    continue;
	    		Element last = para.getListBody().getLast();
	    		// Only an end-of-line that is the last element of its paragraph is removed; empty
	    		// paragraphs are skipped.
	    		if (last.getType() == TYPE_EOLN) {
	    			toRemove.add(new RemovalPair(para, (ElementEoln)last));
	    		}
	    	}
        }
        for (RemovalPair rp : toRemove) {
        	rp.removeFromPara();
        }
    }

	public void mergeTextRuns() {
	    DocIterator di = new DocIterator(this);
	    while (di.hasNext()) {
	        Element element = di.advance();
	        // Empty text runs are dropped before any merging.
	        if (element instanceof ElementText && ((ElementText)element).getBuffer().length() == 0) {
	            di.remove();
				continue;
	        }

	        if (element instanceof ElementParaEnd) {
	        	// of two adjacent character changes in the paragraph only the later one is kept
                ListBody body = ((ElementParaEnd)element).getPara().getListBody();
                for (int index = 1; index < body.size(); index++) {
                    Element elementOn = body.get(index);
                    if (elementOn instanceof ElementChar) {
                        Element prevElement = body.get(index-1);
                        if (prevElement instanceof ElementChar) {
                            body.removeAt(index-1);
                            index--;
                        }
                    }
                }

                // also remove trailing charchanges at end of para
                while (body.size() > 1 && body.getLast() instanceof ElementChar) {
                    body.removeLast();
                }

                continue;
	        }

	        ListBody body;
	        if (element instanceof IElementBody)
	        	body = ((IElementBody)element).getListBody();
	        else if (element instanceof ElementCell)
	        	body = ((ElementCell)element).getBody();
	        else
	        	continue;
	        if (body.size() == 0)
	        	continue;

	        // Saves the iterator position because the body's child list is edited directly while
	        // the DocIterator is inside it.
	        di.savePosition();
        	ElementChar prevChar = null;
        	for (Iterator it = body.iterator(); it.hasNext();) {
        		Element bodyElement = (Element) it.next();
        		if (bodyElement instanceof ElementChar) {
        			// A character change equal to the active one adds nothing and is removed;
        			// elements in the list below keep the active properties, anything else resets
        			// them.
        			if (prevChar != null && prevChar.equals(bodyElement)) {
        				// delete duplicate
        				it.remove();
        				continue;
        			}
        			prevChar = (ElementChar) bodyElement;
        		} else if (bodyElement instanceof ElementBlock || bodyElement instanceof ElementEoln
        				|| bodyElement instanceof ElementLink || bodyElement instanceof ElementLinkEnd
        				|| bodyElement instanceof ElementMark || bodyElement instanceof ElementMarkEnd
        				|| bodyElement instanceof ElementTab  || bodyElement instanceof ElementText
        				|| bodyElement instanceof ElementPdf) {
        			// these keep the previous character properties
        		} else {
        			prevChar = null;
				}
    		}

    		ElementText text = null;
        	for (Iterator it = body.iterator(); it.hasNext();) {
        		Element bodyElement = (Element) it.next();
        		if (!(bodyElement instanceof ElementText)) {
        			text = null;
        			continue;
				}
        		if (text == null) {
                    text = (ElementText) bodyElement;
                    continue;
                }
        		// Adjacent text runs are joined into the first; any other element between them
        		// ends the run.
        		text.setText(text.getText() + ((ElementText) bodyElement).getText());
        		it.remove();
    		}

	        di.restorePosition();
	    }
	}


    /**
     * If this is an Excel template, go through all tables, and sync with the columns in the sheets.
     */
    public void refreshSheetTables() {
		ElementWorksheet sheetOn = null;

		if (getHeader().isExcelFormat()) {
			for (Iterator iterator = body.iterator(); iterator.hasNext();) {
				Element el = (Element) iterator.next();
				switch (el.getType()) {
				case TYPE_WORKSHEET:
					sheetOn = (ElementWorksheet)el;
					break;
				case TYPE_TABLE:
        			ElementTable table = (ElementTable)el;
    			    table.linkMergedCells();
	    			table.renumberRows();
	    			table.moveFormulaReferences();

	    			// if layout is longer then the data, go through getting the original position and guessing at them using them.
	    			if (sheetOn != null && table.getRowCount() != 0) {
	    				ElementRow row = table.getRow(0);
	    				// When the table's first row has more cells than the sheet has columns,
	    				// widths for the extra columns are copied from the column each cell
	    				// originally came from.
	    				if (row.getCellCount() > sheetOn.getColumnCount()) {
	    					for (int colOn = table.getColumnWidthCount(); colOn < row.getCellCount(); colOn++) {
	    						ElementCell cell = row.getCell(colOn);
	    						PointInt sourceCell = cell.getSourcePoint();
								if (sourceCell == null) {
		    		            	DebugException2.breakIfDebug();
		    		            } else if (sourceCell.getX() > sheetOn.getColumnCount()) {
		    		            	DebugException2.breakIfDebug();
		    		            } else if (sourceCell.getX() != colOn) {
		    			            // just copy original - might not be default width but close
      								ColumnInfo column = sheetOn.getColumn(sourceCell.getX());
      								if (column != null)
      								    sheetOn.setColumnWidth(colOn, column.getFlags(), sheetOn.getColumnWidth(sourceCell.getX()));
		    		            }
							}
						}
	    			}
					break;
				default:
					break;
				}
			}
			return;
		}

        DocIterator it = new DocIterator(this);
        while (it.hasNext()) {
			Element el = it.advance();
			switch (el.getType()) {
			case TYPE_TABLE:
    			ElementTable table = (ElementTable)el;
			    table.linkMergedCells();
    			table.renumberRows();
				break;
			default:
				break;
			}
	    }
	}

    /**
     * Refresh this tables layouts, after changes were made.
     */
	public void refreshTableLayouts() {
		if (getHeader().isExcelFormat()) {
			for (Iterator iterator = body.iterator(); iterator.hasNext();) {
				Element element = (Element) iterator.next();
				if (element instanceof ElementTable) {
					((ElementTable)element).renumberRows();
				}
			}
			return;
		}

        DocIterator di = new DocIterator(this);
        while (di.hasNext()) {
	        Element elem = di.advance();
	        if (elem instanceof ElementTable) {
	            ElementTable table = (ElementTable)elem;
				table.renumberRows();
	        }
	    }
	}

    /**
     * Finishes a document a parser has built: links the merged cells and numbers the rows of its
     * tables, then drops the property values cached while it was built.
     */
    public void endParsing() {
        refreshSheetTables();
        resetCaches();
    }

    /**
     * Empties the body so the document can be built again. The header (styles, fonts, settings)
     * stays.
     */
    public void reset() {
        body.clear();
        firstPara = null;
        lastPara = null;
    }

    public boolean isExcelReport() {
        return getHeader().isExcelFormat();
    }


    public ArrayList<ElementSection> getSections() {
        ArrayList<ElementSection> list = new ArrayList<ElementSection>();
        DocIterator it = new DocIterator(this);
        while (it.hasNext()) {
	        Element element = it.advance();
	        if (element instanceof ElementSection) {
                list.add((ElementSection)element);
	        }
	    }
        return list;
    }


	@Override
	public void clearCache() {
	    // Only the header's style cache is cleared here; resetCaches also walks every element.
	    header.clearStyleCache();
	}

    public void resetCaches() {
		clearCache();

        DocIterator it = new DocIterator(this);
        while (it.hasNext()) {
			Element element = it.advance();
			element.clearCache();
		}
	}
}
