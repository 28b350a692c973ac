package net.evsavo.format.htm.convert;

/**
 * The "alt" attribute, tied to the tag it belongs to.
 */
class AltAttribute
    extends HtmlAttribute
{
  public AltAttribute(String value, TagElement tag)
  {
    super("alt", value, tag);
  } // end constructor(String, HtmlTag)
} // end class AltAttribute
