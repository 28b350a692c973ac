package net.evsavo.document.element.word;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.env.DebugException2;

/**
 * Block holding, in order, one choice and then one fallback. The getters rely on that order: the
 * choice is body index 0 and the fallback is index 1.
 */
public class ElementAlternateContent extends Element implements IElementBody {
    private ListBody body;

    /**
     * Constructor.
     */
    public ElementAlternateContent() {
        body = new ListBody(this);
    }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementAlternateContent(ElementAlternateContent src, int copyBody) {
        super(src);
        // How much of the source body is copied is left to copyBody and the copyBody flag.
        body = this.copyBody(this, src.body, copyBody);
    }

    /**
     * Returns a copy of this element.
     */
    public ElementAlternateContent copy(int copyProps, int copyBody) {
        return new ElementAlternateContent(this, copyBody);
    }

    /**
     * Returns ElementAlternateContentEnd for this block.
     */
    @Override
    public Element getElement() {
        // Every call builds a new end marker, so end markers cannot be compared by identity. The
        // end class's equals treats all of them as equal.
        return new ElementAlternateContentEnd(this);
    }

    /**
     * Returns a constant identifying the type of this element.
     */
    public int getType() {
        return 39;
    }

    /**
     * Just adds a choice to this alternate content and returns the new element.
     * @return The choice added.
     */
    public ElementChoice addChoice() {
    	ElementChoice rtn = new ElementChoice();
    	body.append(rtn);
    	return rtn;
    }

    /**
     * Just adds a fallback to this alternate content and returns the new element.
     * @return The fallback added.
     */
    public ElementFallback addFallback() {
    	ElementFallback rtn = new ElementFallback();
    	body.append(rtn);
    	return rtn;
    }

    /**
     * Gets the choice (the first element). If there isn't one (corrupt document), one is added.
     */
    public ElementChoice getChoice() {
    	// An empty body means a corrupt document. A choice is appended so callers never get null.
    	if (body.size()==0){
    		//we need an element
    		DebugException2.breakIfDebug();
    		return addChoice();
    	}else
    		return (ElementChoice)body.getFirst();	//currently the first (only) choice
    }

    /**
     * Gets the fallback (the second element). If there isn't one (corrupt document), the missing elements are added.
     */
    public ElementFallback getFallback() {
    	// With no children, a choice is added first so that the fallback added below lands at
    	// index 1.
    	if (body.size()==0){
    		//we need an element
    		DebugException2.breakIfDebug();
    		this.addChoice();
    	}
    	if (body.size()==1){
    		//we need an element
    		DebugException2.breakIfDebug();
    		// With one child, a fallback is appended at index 1.
    		return addFallback();
    	}else
    		return (ElementFallback)body.get(1);	//currently the fallback (2nd element)
    }

	/**
     * Returns the blocks of all choices in this alternate content.
	 */
	public List<ElementBlock> getBlocks(){
		// Only choice blocks are collected; fallback content is skipped.
		List<ElementBlock> children = new ArrayList<ElementBlock>();
		for (Element el : body){
			if (el instanceof ElementChoice)
				children.addAll(((ElementChoice)el).getBlocks());
		}
		
		return children;
	}


    @Override
    public ListBody getListBody() {
        return body;
    }

    @Override
    public boolean hasListBody() {
        return false;
    }

    @Override
    public String queryableName() {
            return "altcontents";
        }
    @Override
    public Element duplicate(int copyProps, int copyBody) {
    	return copy(copyProps, copyBody);
    }
}
