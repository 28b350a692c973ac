/*
 * End tag for "sup"; it only passes the tag name to EndTagBase.
 */
package net.evsavo.format.htm.convert;

class SupEndTag extends EndTagBase
{
    /// <summary>
    /// Constructor.
    /// </summary>
    public SupEndTag()
    {
        super("sup"); 
    }
}
