package net.evsavo.format.htm.convert;

/// <summary>
/// Implements an MS SRC attribute for a tag.
/// The value is recorded as a raw attribute value.
/// </summary>
class SrcAttribute extends HtmlAttribute
{
	/// <summary>
	/// Constructor.
	/// </summary>
	/// <param name="value">
	/// A value like "widgets.html" or "#bookmark".
	/// </param>
	/// <param name="tag">
	/// The containing tag.
	/// </param>
	public SrcAttribute(String value, TagElement tag) {
		// The value is stored as given. Relative paths and "#" bookmarks are not resolved here.
		super("src", value, tag);
	}

}
