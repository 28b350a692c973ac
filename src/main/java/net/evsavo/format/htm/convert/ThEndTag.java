package net.evsavo.format.htm.convert;

/**
 * @class ThEndTag A simple derivative of TdEndTag, with only a distinct name.
 */
class ThEndTag extends TdEndTag
{
    /// <summary>
    /// Constructor.
    /// </summary>
    public ThEndTag()
    {
        // Reuses the name-only TdEndTag constructor, so a th end is handled like a td end.
        super("th"); 
    }
}  // End ThEndTag.
