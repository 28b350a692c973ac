/*
 * End tag for "span"; it only passes the tag name to EndTagBase.
 */
package net.evsavo.format.htm.convert;

class SpanEndTag extends EndTagBase
{
    /// <summary>
    /// Constructor.
    /// </summary>
    public SpanEndTag()
    {
        super("span"); 
    }
}
