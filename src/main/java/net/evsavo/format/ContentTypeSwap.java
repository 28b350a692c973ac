package net.evsavo.format;

import net.evsavo.env.xml.XmlListener;

/**
 * Saves a handler's content type, swaps in a new one and restores the saved one later.
 */
public class ContentTypeSwap {

	/**
	 * Stays null when the listener is not a BaseFormat; every method then does nothing.
	 */
	private BaseFormat handler;
	private String savedContentType;

	private boolean saved;

	public ContentTypeSwap(XmlListener xmlListener) {
		bindHandler(xmlListener);
	}

	private void bindHandler(XmlListener handler) {
		if(handler instanceof BaseFormat)
			this.handler = (BaseFormat) handler;
	}

	public ContentTypeSwap setContentType(String newCt) {
		if(handler != null){
			// Saves on each call, so calling this twice makes restore return the first new type,
			// not the original one.
			saveContentType();
			handler.setContentType(newCt);
		}
		return this;
	}

	private void saveContentType() {
		savedContentType = handler.getContentType();
		saved = true;
	}

	/**
	 * Does nothing unless setContentType ran with a bound handler.
	 */
	public void restoreContentType(){
		// only restores if a content type was saved before
		if(handler != null && saved)
			handler.setContentType(savedContentType);
	}
}
