/*
 * Binds the attribute name "align" to a value and the tag that owns it.
 */
package net.evsavo.format.htm.convert;

class AlignAttribute
    extends HtmlAttribute
{
  public AlignAttribute(String value, TagElement tag)
  {
    super("align", value, tag);
  }
}
