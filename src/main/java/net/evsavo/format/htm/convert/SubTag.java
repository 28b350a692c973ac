package net.evsavo.format.htm.convert;

class SubTag extends AttributedTag
{
    /// <summary>
    /// Constructor.
    /// </summary>
    /// <param name="tagAttrs">
    /// The attributes of the tag.
    /// </param>
    public SubTag(String tagAttrs)
    { 
		    // Start tag for "sub". The raw attribute text is passed on as is.
		    super("sub", tagAttrs);
    }
}
