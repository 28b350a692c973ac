package net.evsavo.document.element;

/** the end of para marker */
public class ElementParaEnd extends ElementPsuedoEnd {

	private ElementPara para;
	public ElementPara getPara() {return para;}

	@Override
	  public Element getOwner() {return para;}

	/** copy constructor
	 @param src the object to copy */
	public ElementParaEnd(final ElementParaEnd src) {
		super(src);
		this.para = src.para;
	}

	/** creates the end marker for this para. */
	public ElementParaEnd(final ElementPara para) {
		// Made without the base copy constructor; the para is stored as a reference, not copied.
		this.para = para;
	}

	public boolean equals(final Object obj) {
		// Any two end markers compare equal whichever para they close, but hashCode is not
		// overridden to match.
		return (obj instanceof ElementParaEnd);
	}

	/** copies this object
	 @return duplicate of this object
	 @param copyProps COPY_... - whether to copy the properties
	 @param copyBody COPY_... - whether to copy the body */
	public ElementParaEnd copy(final int copyProps, final int copyBody) {return new ElementParaEnd(this);}

	/** returns the element type of a para end. */
	public int getType() {return 35;}

	/** returns the Element as a human readable string. */
	public String toString() {return "ElementParaEnd: " + ((para == null) ? "null" : ("" + para.getReferenceId()));   }

	/** duplicates an object
	 @param copyProps COPY_... - whether to copy the properties
	 @param copyBody COPY_... - whether to copy the body
	 @return the copy. */
	public Element duplicate(int copyProps, final int copyBody) {
		return copy(copyProps, copyBody);
	}

}
