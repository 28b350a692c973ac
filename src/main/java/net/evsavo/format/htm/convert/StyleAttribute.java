package net.evsavo.format.htm.convert;

/// <summary>
/// Implements the STYLE attribute.  This attribute consists of a declaration block, which in turn
/// should contain one or more style attributes.  This class also parses the style attribute further
/// so that its style attributes can be inserted into the declaring tag.
/// </summary>
class StyleAttribute extends HtmlAttribute
{
	/// <summary>
	/// Constructor.  Takes in a STYLE value, e.g. "width:12pt", and parses it into a decoded value.
	/// </summary>
	/// <param name="val">
	/// A declaration block like "width:12pt".
	/// </param>
	/// <param name="tag">
	/// The containing tag.
	/// </param>
	public StyleAttribute(String val, TagElement tag) {
		// The raw declaration block is kept as the value of the "style" attribute.
		super("style", val, tag);

		StyleParser decBlock = new StyleParser(val);
		// Constructing this attribute changes the containing tag: the parsed declarations are
		// handed to it, so tag must not be null.
		tag.setAttributes(decBlock.getAttributes());
	}
}
