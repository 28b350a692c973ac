package net.evsavo.format.htm.convert;

/**
 * The "acronym" tag with its raw attribute text.
 */
class AcronymTagWithAttrs
    extends AttributedTag
{
  public AcronymTagWithAttrs(String tagAttrs)
  {
    super("acronym", tagAttrs);
  } // end constructor()
} // end class AcronymTagWithAttrs
