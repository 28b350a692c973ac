package net.evsavo.format.htm.convert;

/**
 * A Span tag.
 */
class SpanTag extends AttributedTag
{
    /// <summary>
    /// Constructor.
    /// </summary>
    /// <param name="tagAttrs">
    /// The attributes of the tag.
    /// </param>
    public SpanTag(String tagAttrs) {
		    // Start tag for "span". The raw attribute text is passed on as is.
		    super("span", tagAttrs);
    }
}
