package net.evsavo.format.htm.convert;

class SupTag extends AttributedTag
{
    /// <summary>
    /// Constructor.
    /// </summary>
    /// <param name="tagAttrs">
    /// The attributes of the tag.
    /// </param>
    public SupTag(String tagAttrs)
    {
		    // Start tag for "sup". The raw attribute text is passed on as is.
		    super("sup", tagAttrs);
    }
}
