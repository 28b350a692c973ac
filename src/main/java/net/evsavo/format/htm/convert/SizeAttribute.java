package net.evsavo.format.htm.convert;

import net.evsavo.env.DebugException2;
import net.evsavo.format.TemplateParseException;

/**
 * Implements an MS size attribute for a tag, where the size represents the
 * pitch size of text. The value is recorded as a raw attribute value, and the
 * size falls back to the keyword size "3" if the value cannot be parsed.
 */
class SizeAttribute extends HtmlAttribute {

	/**
	 * Size in 1/144th of an inch. The constructor always sets it.
	 */
	private double size;

	/**
	 * Size attribute constructor.  Note that the value specified is a raw
	 * value, as it is found in the source.  This may be a keyword value, a
	 * "pt" value ("12pt"), a "px" value ("12px") or an absolute numeric value ("12").  This value
	 * will be converted to a pitch size in twips (1/144th of an inch), taking
	 * into account the source type (e.g. if absolute, what the units are, what
	 * type of unit, etc. the value represents). The raw value is retained
	 * after conversion to decoded pitch size.
	 * 
	 * @param value a value like "12pt" or "2".
	 * @param tag the containing tag.
	 */
	public SizeAttribute(String value, TagElement tag) {
		super("size", value, tag);
		try {
			// Any value parseSize rejects falls back to the size of keyword "3", which is 20.
			size = CssValueParser.parseSize(value);
		}
		catch (TemplateParseException ex) {
			try {
				size = CssValueParser.getKeywordSize("3");
			}
			catch (TemplateParseException ex2) {
				DebugException2.breakIfDebug();
				// This is the value FONT_SIZES holds for "3", so both fallbacks give the same
				// result.
				size = 20;
			}
		}
	}

	/**
	 * Get the size in twips (1/144th of an inch)
	 * 
	 * @return the size in twips
	 */
	public double getSize() {
		return this.size;
	}
}
