/*
 * Groups footnote elements in one ordered body, which an ElementFootnoteBlockEnd pointing back to
 * this block closes in the element stream.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.env.DebugException2;

public class ElementFootnoteBlock  extends Element implements IElementBody {
	private ListBody body;
	
	/**
	 * Constructor.
	 */
	public ElementFootnoteBlock(){
		body = new ListBody(this);
	}
	
    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementFootnoteBlock(ElementFootnoteBlock src) {
        super(src);
        DebugException2.breakIfDebug();
        this.body = this.copyBody(this, src.body, 0);
    }

    /**
     * Returns a copy of this element.
     */
    public ElementFootnoteBlock copy(int copyProps, int copyBody) {
        // Together with the copy constructor's own call, each copy passes through two debug break
        // checks.
        DebugException2.breakIfDebug();
        ElementFootnoteBlock rtn = new ElementFootnoteBlock(this);
        // The copy constructor already built a body with flag 0; this replaces it, so the caller's
        // copyBody decides what the returned block holds.
        rtn.body =  this.copyBody(rtn, body, copyBody);
        return rtn;
    }
    
    public int getType(){
		return 56;
	}

	@Override
	public ListBody getListBody(){
		return body;
	}

    public String queryableName() {
        return "footnotes";
    }

	/**
	 * Returns ElementFootnoteBlockEnd for this block.
	 */
	@Override
	public Element getElement(){
		// A new end marker is made on each call.
		return new ElementFootnoteBlockEnd(this);
	}
    @Override
    public boolean hasListBody() {
        return false;
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
    	return copy(copyProps, copyBody);
    }
}
