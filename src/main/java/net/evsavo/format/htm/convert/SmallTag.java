package net.evsavo.format.htm.convert;

class SmallTag extends AttributedTag
{
    /// <summary>
    /// Constructor.
    /// </summary>
    /// <param name="tagAttrs">
    /// The attributes of the tag.
    /// </param>
    public SmallTag(String tagAttrs)
    { 
		    // Start tag for "small". The raw attribute text is passed on as is.
		    super("small", tagAttrs);
    }
}
