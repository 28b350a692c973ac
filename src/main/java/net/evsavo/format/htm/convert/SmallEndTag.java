/*
 * End tag for "small"; it only passes the tag name to EndTagBase.
 */
package net.evsavo.format.htm.convert;

class SmallEndTag extends EndTagBase
{
    /// <summary>
    /// Constructor.
    /// </summary>
    public SmallEndTag()
    {
        super("small"); 
    }
}
