/*
 * End tag for "sub"; it only passes the tag name to EndTagBase.
 */
package net.evsavo.format.htm.convert;

class SubEndTag extends EndTagBase
{
    /// <summary>
    /// Constructor.
    /// </summary>
    public SubEndTag()
    {
        super("sub"); 
    }
}
