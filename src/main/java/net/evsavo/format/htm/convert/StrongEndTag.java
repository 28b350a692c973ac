/*
 * End tag for "strong"; it only passes the tag name to EndTagBase.
 */
package net.evsavo.format.htm.convert;

class StrongEndTag extends EndTagBase
{
    /// <summary>
    /// Constructor.
    /// </summary>
    public StrongEndTag()
    {
        super("strong"); 
    }
}
