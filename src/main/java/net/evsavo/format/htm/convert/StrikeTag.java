package net.evsavo.format.htm.convert;

class StrikeTag extends AttributedTag
{
    /// <summary>
    /// Constructor.
    /// </summary>
    /// <param name="tagAttrs">
    /// The attributes of the tag.
    /// </param>
    public StrikeTag(String tagAttrs) {
		    // Start tag for "strike". The raw attribute text is passed on as is.
		    super("strike", tagAttrs);
    }
}
