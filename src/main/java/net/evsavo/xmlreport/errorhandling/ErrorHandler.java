/*
 * Collects report issues in one list from two sources. During processing, check runs a chain of
 * checkers on each tag result, and ignore asks a chain of ignorers whether a thrown exception
 * should be recorded as an issue. For verification, setDataSources registers data source names and
 * verify(Element) collects tags and counts their data source use. verify(Document) then adds
 * warnings for unused or undefined data sources, invisible tags and elements placed off the page,
 * and clears the collected state. Bit 1 of the tracking flags gates check and ignore, and bit 2
 * gates verify(Document).
 */
package net.evsavo.xmlreport.errorhandling;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Log;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.util.datetime.EvsavoDateTime;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Collects the tag errors and verification warnings found while
 * processing a report.
 */
public class ErrorHandler implements ErrorInfo {

    private static final Log log = Log.getLogger(ErrorHandler.class);
    
    /**
     * Defaults to 1, which means tracking is on and verification is off; 3 enables both and 2
     * enables only verification.
     */
    private int trackFlags = 1;
    /**
     * Checker results and verification warnings share this list, and getErrors returns this same
     * instance, so a caller holding it sees later additions.
     */
    private List<Issue> errors = new ArrayList<Issue>();
    /**
     * Order matters because check stops at the first checker that returns false.
     */
    private List<Checker> checkers = new LinkedList<Checker>();
    /**
     * Order matters because ignore returns at the first ignorer that records the exception.
     */
    private List<IgnoreHandler> ignorers = new LinkedList<IgnoreHandler>();
    /**
     * Keys come only from setDataSources, and each value counts the collected tags that name that
     * source; a count still at 0 in verify(Document) produces an "unused" warning.
     */
    private Map<String, Integer> dataSourceUsage;
    /**
     * Filled by verify(Element), read by verify(Document), then cleared by releaseResources.
     */
    private List<BaseTag> tagsToVerify;
    
    public ErrorHandler() {
    	checkers.add(new NodeExistenceChecker());
    	checkers.add(new NullResultChecker());
    	checkers.add(new TypeChecker());

    	ignorers.add(new SelectIgnorer());
    	ignorers.add(new FormattingIgnorer());
    	
        dataSourceUsage = new HashMap<String, Integer>();
        tagsToVerify = new ArrayList<BaseTag>();
    }
    
    /**
     * Enable or disable error tracking and verification
     * @param flag bit flags: 1 tracks errors, 2 verifies
     */
    public void setTrackErrors(int flag) {
    	this.trackFlags = flag;
    }

    /**
     * Indicates if tag error tracking is enabled
     * @return True if the error tracking flag is on
     */
    public boolean isTrackErrorsOn() {
    	return (trackFlags & 1) != 0;
    }

    /**
     * Indicates if verification is enabled
     * @return True if the verify flag is on
     */
    public boolean isVerifyOn() {
    	return (trackFlags & 2) != 0;
    }
    
    @Override
	public boolean hasErrors() {
        return errors.size() > 0;
    }
    
    @Override
	public List<Issue> getErrors() {
    	return this.errors;
    }
    
    /**
     * Runs the checkers in order until one of them reports an error.
     */
    public void check(BaseTag tag, Object result, DataSourceNode node, DataSourceNode[] stack) {
        if (!isTrackErrorsOn())
        	return;
    	for (Checker checker : checkers) {
    		try {
	    		// A checker returns false only after adding its own error, so a result reported as
	    		// a missing node is not reported again as empty; TypeChecker always returns true
	    		// and never stops the chain.
	    		if (!checker.runCheck(tag, result, node, stack)) {
	    			break;
	    		}
    		} catch (Exception ex) {
    			// A failing checker is logged and the loop moves on to the next checker rather
    			// than aborting the check.
    			log.warn(ex);
    		}
    	}
    }
    
    /**
     * @return true if one of the ignorers records the exception as an issue
     */
    public boolean ignore(BaseTag tag, Exception exception) {
        if (!isTrackErrorsOn())
        	return false;
    	for (IgnoreHandler ignorer : ignorers) {
    		try {
	    		// Each ignorer adds its own Issue before returning true, so the caller only needs
	    		// the boolean.
	    		if (ignorer.shouldIgnore(tag, exception)) {
	    			return true;
	    		}
    		} catch (Exception ex) {
    			log.warn(ex);
    		}
    	}
    	return false;
    }
    
    /**
     * Existing counts are kept for names already registered and only new names start at 0, so
     * calling this twice does not reset usage.
     */
    public void setDataSources(Set<String> names) {
    	for (String name : names) {
    		if (!dataSourceUsage.containsKey(name)) {
    			dataSourceUsage.put(name, 0);
    		}
    	}
    }
    
    /**
     * Collects regardless of the verify flag; the flag is tested only in verify(Document).
     */
    public void verify(Element elem) {
        // If the element is itself a BaseTag it is used, but an IElementWithTag's own tag takes
        // precedence; elements with neither are skipped.
        BaseTag tag = elem instanceof BaseTag ? (BaseTag)elem : null;
        if (elem instanceof IElementWithTag)
            tag = ((IElementWithTag)elem).getTag();
        if (tag == null)
            return;

        // Names not registered through setDataSources are not counted here; checkTagDataSources
        // reports them later.
        countDataSourceUse(tag.getDatasource());
        tagsToVerify.add(tag);
    }
    
    /**
     * Runs all verification checks once, then empties the tag and usage collections for the next
     * run (a batch verifies each report it writes).
     */
    public void verify(Document doc) {
        if (!isVerifyOn())
        	return;
        
        // The data source and tag checks work on the collected state before the document walk, and
        // releaseResources clears that state only at the end.
        warnUnusedDataSources();
        checkTagDataSources();
        checkInvisibleTags(tagsToVerify);
        
        // sect holds the section whose paper size applies to the current page, while sectNext is
        // the latest section seen, which takes effect only when a new page starts.
        ElementSection sect = doc.getHeader().getSection();
        ElementSection sectNext = sect;
        int pageNum = 1;
        DocIterator it = new DocIterator(doc);
        Element el;	
        while (it.hasNext()) {
			el = it.advance();
			
			// A worksheet that is not visible is passed over, skipping ahead to the next
			// ElementTableEnd so its contents get no position checks.
			if (el instanceof ElementWorksheet && !isVisibleWorksheet((ElementWorksheet)el)) {
                it.advance();
                el = it.skipTo(ElementTableEnd.class);
                continue;
			}
        	
			checkPosition(el, sect, pageNum);
        	// A hard page break starts the next page using the section seen most recently.
        	if (el instanceof ElementBreak && ((ElementBreak)el).isHardPage()) {
        		pageNum++;
        		sect = sectNext;
        	}
        	if (el instanceof ElementSection) {
        		// Resetting to 0 keeps the first worksheet on page 1: pageNum goes 1 to 0, and if
        		// computePageBreak then reports a break it goes back to 1 instead of 2.
        		if (el instanceof ElementWorksheet && pageNum == 1)
        			pageNum = 0;
        		sectNext = (ElementSection)el;
                // A section that forces a page break advances the page and applies its own paper
                // size immediately.
                if (sectNext.computePageBreak(pageNum, sectNext) > 0) {
                    pageNum++;
                    sect = sectNext;
                }
        	}
        }
        
        // Because the usage map is emptied, setDataSources must be called again before the next
        // report's elements are collected.
        releaseResources();
    }
    
    private boolean isVisibleWorksheet(ElementWorksheet wks) {
    	// Visible means not hidden, grid lines shown and a sheet name other than WR_DATA.
    	return !wks.isHidden() && wks.getShowGridLines().getValue() && !"WR_DATA".equals(wks.getName());
    }
    
    private void countDataSourceUse(String dsName) {
    	if (dataSourceUsage.containsKey(dsName)) {
    		int n = dataSourceUsage.get(dsName);
    		dataSourceUsage.put(dsName, ++n);
    	}
    }
    
    private void checkPosition(Element el, ElementSection sect, int pageNum) {
    	// The paper size comes from the section in effect for the current page, not from the
    	// element.
    	int pWidth = sect.getPaperWidth().getValue();
    	int pHeight= sect.getPaperHeight().getValue();
    	
    	if (el instanceof ElementPosition)
    		checkOffPage((ElementPosition)el, pageNum, pWidth, pHeight);
    }

    private void checkOffPage(ElementPosition el, int pageNum, int pWidth, int pHeight) {
    	int x = el.getPosX();
    	int y = el.getPosY();
        
		// Flags an anchor outside 0 to the paper size; for example x = -5, or x = 13000 on a width
		// of 12240.
		if (x < 0 || y < 0 || x > pWidth || y > pHeight) {
			String fmt = "%s is off page %d anchored at %d,%d";
			String msg = String.format(fmt, describeElement(el), pageNum, x, y);
			errors.add(Issue.newWarning(Issue.Type.VERIFY, null, msg));
		}
		
		// These are separate ifs, not else branches, so one element can produce up to three
		// warnings.
		if (el instanceof ElementAbsPosition)
			checkAbsOffPage((ElementAbsPosition)el, pageNum, pWidth, pHeight);
		
        if (el instanceof ElementDisplay)
        	checkDisplayOffPage((ElementDisplay)el, pageNum, pWidth, pHeight);
    }
    
    private void checkAbsOffPage(ElementAbsPosition el, int pageNum, int pWidth, int pHeight) {
    	int x = el.getPosX();
    	int y = el.getPosY();
    	int w = el.getWidth();
    	int h = el.getHeight();
    	
    	// Tests the lower right corner; for example x = 10000 and w = 3000 on a width of 12240
    	// gives an edge at 13000, which is off the page.
    	if (x + w > pWidth || y + h > pHeight) {
    		String fmt = "%s is off page %d lower right edge at %d,%d";
    		String msg = String.format(fmt, describeElement(el), pageNum, x + w, y + h);
    		errors.add(Issue.newWarning(Issue.Type.VERIFY, null, msg));
    	}
    }
    
    private void checkDisplayOffPage(ElementDisplay el, int pageNum, int pWidth, int pHeight) {
    	int x = el.getPosX();
    	int w = el.getWidth();
    	
    	// Only the right edge is tested for display elements; their height is not checked.
    	if (x + w > pWidth) {
			String fmt = "%s is off page %d right edge at %d";
			String msg = String.format(fmt, describeElement(el), pageNum, x + w);
			errors.add(Issue.newWarning(Issue.Type.VERIFY, null, msg));
		}
    }
    
    private String describeElement(ElementPosition el) {
        String title;
        // Text longer than 27 characters is cut; a 30 character text shows its first 27 characters
        // followed by " ...".
        int MAX_TEXT = 27;
        if (el instanceof ElementText) {
        	String text = ((ElementText)el).getText();
        	String fmt = "Text '%s%s'";
            String more = MAX_TEXT < text.length() ? " ..." : "";
            title = String.format(fmt, text.substring(0, Math.min(text.length(), MAX_TEXT)), more);
        } else if (el instanceof ElementPict) {
            title = String.format("Picture '%s'", ((ElementPict)el).getName());
        } else {
        	title = el.getClass().getSimpleName();
        }
        return title;
    }
    
    private void warnUnusedDataSources() {
    	for (Map.Entry<String, Integer> entry : dataSourceUsage.entrySet()) {
    		if (entry.getValue() == 0) {
    			String fmt = "Data source '%s' is not being used";
    			String msg = String.format(fmt, entry.getKey());
    			Issue issue = Issue.newWarning(Issue.Type.VERIFY, null, msg);
    			errors.add(issue);
    		}
    	}
    }
    
    private void checkTagDataSources() {
    	for (BaseTag tag : tagsToVerify) {
    		String dsName = tag.getDatasource();
    		// Attributes are looked up by the tag's XML type, and only types marked as using a
    		// data source are checked.
    		TagAttributes attrs = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, tag.getXmlType());
    		// A name missing from the map means it was never registered by setDataSources, and the
    		// warning carries the tag.
    		if (attrs.isUseDatasource() && !dataSourceUsage.containsKey(dsName)) {
    			errors.add(Issue.newWarning(Issue.Type.VERIFY, tag, String.format("Tag uses undefined data source '%s'", dsName)));
    		}
    	}
    }
    
    private void checkInvisibleTags(List<BaseTag> tags) {
    	for (BaseTag tag : tags) {
    		if (isInvisibleTag(tag)) {
    			errors.add(Issue.newWarning(Issue.Type.VERIFY, tag, "Tag is invisible"));
    		}
    	}
    }

    private boolean isInvisibleTag(BaseTag tag) {
        // Chart tags are never reported as invisible.
        if (tag.getXmlType() == BaseTag.CHART)
        	return false;
        // A tag with a nickname attribute is invisible only if that nickname is null or blank (for
        // example "  "); a tag without the attribute is always invisible.
        if (tag.containsAttribute("nickname")) {
        	String nickname = tag.getNickname();
        	return nickname == null || nickname.trim().length() == 0;
        }
        return true;
    }

    private boolean canReport(BaseTag tag) {
    	return true;
    }
    
    private void releaseResources() {
    	tagsToVerify.clear();
    	dataSourceUsage.clear();
    }
    
    /**
     * Inner class so that subclasses can add to the handler's errors list; runCheck returns false
     * to stop the chain.
     */
    abstract class Checker {
    	abstract boolean runCheck(BaseTag tag, Object result, DataSourceNode node, DataSourceNode[] stack) throws Exception;
    	
    	/**
    	 * Empty means null or a zero-length String; a whitespace-only string counts as a result.
    	 */
    	boolean isEmptyResult(Object result) {
    		return result == null 
    				|| (result instanceof String && ((String)result).length() == 0);
    	}
    }
    
    class NodeExistenceChecker extends Checker {
    	@Override
    	boolean runCheck(BaseTag tag, Object result, DataSourceNode node, DataSourceNode[] stack) throws Exception {
    		if (!tag.getErrorHandling().nodeMustExist())
    			return true; 
    		// A non-empty result already proves the node exists, so the possibly costly lookup is
    		// skipped.
    		if (!isEmptyResult(result))
    			return true; 

    		boolean exists;
    		try {
    			exists = node.isExistingNode(tag, stack);
    		} catch (Exception ex) {
    			log.warn(ex);
    			exists = false;
    		}
            
            if (!exists) {
            	String msg = "The tag returned no nodes";
            	Issue.Type typ = Issue.Type.NODE_DOES_NOT_EXIST;
            	errors.add(Issue.newInstance(typ, tag, msg));
            	return false;
            }
            return true;
    	}
    }
    
    class NullResultChecker extends Checker {
    	@Override
    	boolean runCheck(BaseTag tag, Object result, DataSourceNode node, DataSourceNode[] stack) throws Exception {
    		if (!tag.getErrorHandling().nodeMustNotReturnNull())
    			return true;
    		// Uses the same emptiness test as isEmptyResult.
    		if (result == null 
                    || (result instanceof String && ((String)result).length() == 0)) {
            	String msg = "The tag is empty";
            	Issue.Type typ = Issue.Type.NODE_NULL;
                if (canReport(tag)) {
                	errors.add(Issue.newInstance(typ, tag, msg));
                	return false;
                }
            }
            return true;
    	}
    }
    
    class TypeChecker extends Checker {
    	@Override
    	boolean runCheck(BaseTag tag, Object result, DataSourceNode node, DataSourceNode[] stack) {
    		if (!tag.getErrorHandling().ignoreType())
    			return true;
    		
    		// The type attribute is compared against exact uppercase names, and any other value
    		// never mismatches; for example, type NUMBER with result "12" as a String gives "'12'
    		// is String while NUMBER expected".
    		if (result != null && tag.containsAttribute("type")) {
                String type = tag.getAttribute("type");
                if (isWrongNumber(type, result) || isWrongDateOrTime(type, result)) {
                	String fmt = "'%s' is %s while %s expected";
                	String msg = String.format(fmt, result, result.getClass().getSimpleName(), type);
                	errors.add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
                }
            }
            // Always continues the chain, even after recording a type error.
            return true;
    	}
    	
    	private boolean isWrongNumber(String type, Object result) {
    		return type.equals("NUMBER") && !(result instanceof Number);
    	}

    	private boolean isWrongDateOrTime(String type, Object result) {
            // DATE, TIME and BOTH each accept either an EvsavoDateTime or a java.util.Date.
            return (type.equals("DATE") || type.equals("TIME") || type.equals("BOTH"))
            		&& !isDateOrTime(result);
    	}
    	
    	private boolean isDateOrTime(Object result) {
    		return result instanceof EvsavoDateTime || result instanceof Date;
    	}
    }

    /**
     * Implementations return true only after recording an issue for the exception.
     */
    abstract class IgnoreHandler {
    	abstract boolean shouldIgnore(BaseTag tag, Exception exception);
    }
    
    class SelectIgnorer extends IgnoreHandler {
    	@Override
    	boolean shouldIgnore(BaseTag tag, Exception exception) {
    		// All three conditions must hold: the tag ignores select errors, the exception is a
    		// DataSourceException, and it is of the select kind.
    		if (tag.getErrorHandling().ignoreSelect() 
    				&& exception instanceof DataSourceException
    				&& ((DataSourceException)exception).isSelectType()) {
    			// The exception message becomes the issue text.
    			errors.add(Issue.newInstance(Issue.Type.SELECT, tag, exception.getMessage()));
    			return true;
    		}
    		return false;
    	}
    }
    
    class FormattingIgnorer extends IgnoreHandler {
    	@Override
    	boolean shouldIgnore(BaseTag tag, Exception exception) {
    		if (tag.getErrorHandling().ignoreFormatting()) {
				// Matches a NumberFormatException thrown directly, or one anywhere in the causes of
				// the exception (an out tag's formatting wraps it twice).
				if (ExceptionUtils.indexOfType(exception, NumberFormatException.class) != -1) {
					errors.add(Issue.newInstance(Issue.Type.FORMATTING, tag, exception.getMessage()));
					return true;
				}
    		}
    		return false;
    	}
    }
}
