package net.evsavo.format.htm.convert;

/**
 * The "abbr" tag with its raw attribute text.
 */
class AbbrTagWithAttrs
    extends AttributedTag
{
  public AbbrTagWithAttrs(String tagAttrs)
  {
    super("abbr", tagAttrs);
  } // end constructor()
} // end class AbbrTagWithAttrs
