package net.evsavo.format.htm.convert;

class StrongTag extends AttributedTag
{
    /// <summary>
    /// Constructor.
    /// </summary>
    /// <param name="tagAttrs">
    /// The attributes of the tag.
    /// </param>
    public StrongTag(String tagAttrs)
    { 
		    // Start tag for "strong". The raw attribute text is passed on as is.
		    super("strong", tagAttrs);
    }
}
