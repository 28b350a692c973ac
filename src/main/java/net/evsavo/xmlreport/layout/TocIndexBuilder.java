/*
 * Collects table-of-contents and index fields while document elements stream through addElement,
 * and rebuilds them afterwards. Every element first goes through processElement, which skips
 * header content by nesting depth, remembers bookmarks by name and collects paragraph text. When a
 * flushing element ends a paragraph, its text is matched against the known TOC fields and becomes
 * a ParaPair with a TOC level. Index entry fields are grouped by index name into sorted word
 * pairs. After the last element, flush handles a still-open paragraph, then resolveEntries
 * rebuilds the field bodies and resolveWithoutPageNumbers updates their page numbers.
 */
package net.evsavo.xmlreport.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.field.ElementFieldUnknown;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.Pair;
import net.evsavo.util.StringUtils;
import net.evsavo.util.Triple;

class TocIndexBuilder {
	
	private DocState docState;
	/**
	 * Each tuple holds one TOC field together with the section and paragraph that were current
	 * when it was seen.
	 */
	private List<TocTuple> tocTuples;
	private List<IndexTuple> indexTuples;
	
	/**
	 * This set and wordPairsByKey hold the same WordPair objects: the map finds a pair by index
	 * name, while the set keeps them ordered for index layout.
	 */
	private TreeSet<ElementFieldIndex.WordPair> sortedWordPairs;
	private Map<String, ElementFieldIndex.WordPair> wordPairsByKey;
	private ElementSection currentSection;
	private ElementPara currentPara;
	/**
	 * One pair per flushed paragraph that matched a TOC level, shared by every TOC field when it
	 * is rebuilt.
	 */
	private List<ElementFieldTOC.ParaPair> tocParaPairs;
	
	/**
	 * The paragraph whose text is being collected; null when no paragraph is open or the current
	 * one was dropped.
	 */
	private ElementPara openPara;
	private String styleName;
	/**
	 * Set for a paragraph without a style, so that its first character style's linked style
	 * decides the style name.
	 */
	private boolean pendingStyleCheck;
	private boolean styleMismatch;
	private StringBuffer pendingText;
	/**
	 * The latest TOC bookmark that has not yet been tied to a paragraph.
	 */
	private ElementMark pendingMark;
	private Map<String, Element> marksByName;

	/**
	 * Counts ElementHeader minus ElementHeaderEnd, so nested header content is skipped until the
	 * depth returns to 0.
	 */
	private int headerDepth;
	
	private static class TocTuple extends Triple<ElementFieldTOC, ElementSection, ElementPara> {
		public TocTuple(ElementFieldTOC first, ElementSection second, ElementPara third) {
			super(first, second, third);
		}
	}
	
	private static class IndexTuple extends Pair<ElementFieldIndex, ElementPara> {
		public IndexTuple(ElementFieldIndex first, ElementPara second) {
			super(first, second);
		}
	}
	
	public TocIndexBuilder(DocState docState) {
		this.docState = docState;
		this.tocTuples = new ArrayList<TocTuple>();
		this.indexTuples = new ArrayList<IndexTuple>();
		this.sortedWordPairs = new TreeSet<ElementFieldIndex.WordPair>();
		this.wordPairsByKey = new HashMap<String, ElementFieldIndex.WordPair>();
		this.tocParaPairs = new ArrayList<ElementFieldTOC.ParaPair>();
		this.pendingText = new StringBuffer();
		this.marksByName = new HashMap<String, Element>();
	}
	
	public void addElement(Element element) {
		// Runs before the header test so that header start and end still adjust the depth.
		processElement(element,true);
		
		//Don't process any elements in the header
		if (headerDepth>0)
			return;
		
		// Remembered so that later TOC and index fields record the paragraph they follow.
		if (element instanceof ElementPara) {
			currentPara = (ElementPara)element;
			return; 
		}

		if (element instanceof ElementSection) {
			currentSection = (ElementSection)element;
			return;
		}

		if (element instanceof ElementFieldTOC) {
			ElementFieldTOC fieldTOC = (ElementFieldTOC)element;
			
			//No paragraph seen yet, take the first paragraph inside the TOC.
			if(this.currentPara == null) {
			    for(Element elemOn : fieldTOC.getListBody()) {
			        if(elemOn instanceof ElementPara) {
			            currentPara = (ElementPara)elemOn;
			            break;
			        }
			    }   
				
			    //no para found, fall back to built-in style 1.
			    if(this.currentPara == null) {
			    	DebugException2.breakIfDebug();
			        ParaStyle style = docState.getHeader().getDefaultStyle(1);
                    if(style!=null)
                        this.currentPara = new ElementPara(style.getParaProps());
			    }
			}
            
			//replace an earlier entry for the same TOC
			for (int ii = 0; ii < tocTuples.size(); ii++) {
			    // A TOC with a matching reference id replaces its earlier tuple, so each TOC is
			    // rebuilt once, with its latest section and paragraph; the new tuple moves to the
			    // end of the list, which affects the first-match order in flushParagraph.
			    if(tocTuples.get(ii).first.getReferenceId() == fieldTOC.getReferenceId()) {
			        tocTuples.remove(ii);
			        break;
			    }
			}
			
			tocTuples.add(new TocTuple(fieldTOC, currentSection, currentPara));
			return;
		}
		
		if (element instanceof ElementFieldIndex) {
			indexTuples.add(new IndexTuple((ElementFieldIndex)element, currentPara));
		}
		
		if (element instanceof ElementFieldIndexEntry) {
			ElementFieldIndexEntry xe = (ElementFieldIndexEntry)element;
			// Entries sharing an index name share one WordPair: the first creates it in both
			// collections and later ones are appended to it.
			ElementFieldIndex.WordPair pair = wordPairsByKey.get(xe.getIndexName());
			if (pair != null) {
				pair.addEntry(xe);
			} else {
				pair = new ElementFieldIndex.WordPair(xe.getIndexName(), xe);
				sortedWordPairs.add(pair);
				wordPairsByKey.put(xe.getIndexName(), pair);
			}
		}
	}

	private void processElement(Element elem,boolean updateMarks) {
		//Keep track of how deep we are in the header, so we can ignore everything in the header
		if (elem instanceof ElementHeader) {
			headerDepth++;
			return;
		}
		if (elem instanceof ElementHeaderEnd) {
			headerDepth--;
			return;
		}
		
		//Don't process any elements in the header
		if (headerDepth>0)
			return;
		
		if (elem instanceof ElementMarkEnd) {
			if (updateMarks) {
				// The end element is re-pointed to the remembered start mark, and that mark takes
				// the paragraph text collected so far.
				ElementMark mark = (ElementMark)marksByName.get(((ElementMarkEnd)elem).getStart().getName());
				if (mark != null) {
					((ElementMarkEnd)elem).setStart(mark);
					mark.setText(pendingText.toString());
				}
			}
		    return;
		}

		//all marks are remembered by name, TOC marks also become the pending mark
	    if (updateMarks && (elem instanceof ElementMark)) {
	    	
	        // Ordinary bookmarks are only remembered; names starting with _Toc or FTOC also get
	        // the default level and become the pending mark, replacing any earlier one not yet
	        // used.
	        if (!((ElementMark)elem).getName().startsWith("_Toc") && !((ElementMark)elem).getName().startsWith("FTOC")) {
	        	this.marksByName.put(((ElementMark)elem).getName(), elem);
	        	return;
	        }
	        
	        this.marksByName.put(((ElementMark)elem).getName(), elem);
	        ((ElementMark)elem).setTocLevel(ElementMark.defaultLevel());
	        pendingMark = ((ElementMark)elem);
	        return;
	    }

		// Text is collected only while a paragraph is open and not marked as mismatched.
		if (openPara != null && !styleMismatch && elem instanceof ElementText) {
			pendingText.append(((ElementText)elem).getText());
			return;
		}
		
		// An unknown character style marks a mismatch until the paragraph ends; a style with no
		// linked style, or one differing from the established name, drops the paragraph; the first
		// linked style becomes the style name.
		if (pendingStyleCheck && elem instanceof ElementChar) {
			ParaStyle chrStyle = docState.getHeader().getStyleByName(((ElementChar)elem).getStyle());
			if (chrStyle == null) {
				styleMismatch = true;
			} else {
				String linkStyleName = chrStyle.getLinkStyle();
				if (linkStyleName == null || linkStyleName.length() == 0) {
					styleMismatch = false;
					pendingStyleCheck = false;
					openPara = null;
				} else if (StringUtils.isNullOrEmpty(styleName)) {
					styleName = linkStyleName;
					styleMismatch = false;
				} else if (!styleName.equals(linkStyleName)) {
					styleMismatch = false;
					pendingStyleCheck = false;
					openPara = null;
				}
			}
			return;
		}
		
		// A mismatched paragraph is dropped at its end, while a matched one stays open until one
		// of the flushing elements below arrives.
		if (styleMismatch && elem instanceof ElementParaEnd) {
			styleMismatch = false;
			pendingStyleCheck = false;
			openPara = null;
		}
		
		if (openPara != null && (elem instanceof ElementCellEnd || elem instanceof ElementHeaderEnd ||
				elem instanceof ElementLine || elem instanceof ElementTable)) {
			flushParagraph(openPara, styleName, pendingText);
			openPara = null;
		}
		
		if (elem instanceof ElementPara) {
			openPara = (ElementPara)elem;
			// A missing style becomes "", which turns on the character-style check.
			styleName = openPara.getParaProps().getStyle() != null ? openPara.getParaProps().getStyle() : "";
			pendingStyleCheck = styleName.length() == 0;
			styleMismatch = false;
		}
	}
	
	private void flushParagraph(ElementPara paraOn, String styleName, StringBuffer text) {
		// Only a field found by findElement that is an ElementFieldUnknown supplies text in place
		// of the collected text.
		boolean containsUnknownFieldType = paraOn.hasElement(Element.TYPE_FIELD);
		containsUnknownFieldType = containsUnknownFieldType && paraOn.findElement(Element.TYPE_FIELD) instanceof ElementFieldUnknown;
		
		if(text.length()==0 && !containsUnknownFieldType)
			return;
	
		// TOC fields are tried in list order, and the first one that accepts the paragraph takes
		// it, so each paragraph yields at most one ParaPair.
		for( TocTuple tocParaTuple : tocTuples) {
			ElementFieldTOC tocOn = tocParaTuple.first;
			int level = tocOn.getLevelForStyle(docState.getHeader(), styleName);
			
			String markText;
			if(containsUnknownFieldType) {
				ElementFieldUnknown field = (ElementFieldUnknown)paraOn.findElement(Element.TYPE_FIELD);
				markText = this.extractTocText(field);
			} else {
				markText = text.toString();
			}
			
			// Skips a paragraph with no level for this TOC, a style whose name contains "toc" in
			// any case (for example "TOC 2", which gives "toc 2"), or blank text.
			if (level == -1 || styleName.toLowerCase().contains("toc") || markText.trim().isEmpty())
				continue;

			// The pair takes the pending mark, if one exists, before it is used up.
			tocParaPairs.add(new ElementFieldTOC.ParaPair(level, paraOn, pendingMark, markText.trim(),tocOn));
			// The bookmark takes this paragraph's level and untrimmed text, then is cleared so
			// that the next paragraph cannot claim it.
			if (pendingMark != null) {
				pendingMark.setTocLevel(level);
				pendingMark.setText(markText);
				pendingMark = null;
			}
			break;
		}
		// Clears the buffer for the next paragraph after every path that reaches the loop.
		text.delete(0, text.length());
	}
	
	private String extractTocText(ElementFieldUnknown field) {
		String command = field.getInstruction();
		// For TC "Intro" \l 1, splitting on straight quotes gives "Intro" as the second part; if
		// there are no straight quotes, typographic quotes are tried, and "" is returned
		// otherwise, which makes flushParagraph skip the paragraph.
		if(command.startsWith("TC")) {
			String[] parts = command.split("\"");
			
			if(parts.length > 1)
				return parts[1];
			
			int firstInd = command.indexOf((char)8220);	//left quote
			int lastInd = command.lastIndexOf((char)8221);	//right quote
			
			if(firstInd != -1 && lastInd != -1 && firstInd < lastInd) 
				return command.substring(firstInd+1,lastInd);
		} 
		
		return "";
	}

	public void flush() {
		// The last paragraph is flushed only here if no flushing element followed it.
		if (openPara != null)
			flushParagraph(openPara, styleName, pendingText);
	}
	
	public void resolveEntries() throws TemplateParseException {
	    for (TocTuple tuple : tocTuples) {
	    	
	        // Every TOC is rebuilt from the same collected pairs using its own section and
	        // paragraph, and every index is laid out from the sorted word pairs.
	        tuple.first.rebuildEntries(docState.getHeader(), tuple.second, tuple.third, this.tocParaPairs);
	    }
	    for (IndexTuple tuple : indexTuples) {
	        tuple.first.layoutIndex(docState.getHeader(), sortedWordPairs);
	    }
	}

	public void resolveWithoutPageNumbers() {
	    for (TocTuple tuple : tocTuples) {
	        // Passes the same collected pairs and word pairs to each field's updatePageNumbers.
	        tuple.first.updatePageNumbers(docState.getHeader(), this.tocParaPairs);
	    }
	    for (IndexTuple tuple : indexTuples) {
	        tuple.first.updatePageNumbers(sortedWordPairs);
	    }		
	}

    public void addToc(ElementFieldTOC tocElement, ElementPara paraOn, ElementSection sectOn) {
        // Unlike addElement, this does not replace an existing tuple with the same reference id,
        // and it stores the section before the paragraph even though the parameters list them the
        // other way round.
        tocTuples.add(new TocTuple(tocElement, sectOn, paraOn));
    }
}
