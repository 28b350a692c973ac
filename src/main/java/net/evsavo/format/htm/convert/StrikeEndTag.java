/*
 * End tag for "strike"; it only passes the tag name to EndTagBase.
 */
package net.evsavo.format.htm.convert;

class StrikeEndTag extends EndTagBase
{
    /// <summary>
    /// Constructor.
    /// </summary>
    public StrikeEndTag()
    {
        super("strike"); 
    }
}
