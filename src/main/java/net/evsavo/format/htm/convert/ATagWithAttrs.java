package net.evsavo.format.htm.convert;

/**
 * The "a" tag with its raw attribute text.
 */
class ATagWithAttrs
    extends AttributedTag
{
  public ATagWithAttrs(String tagAttrs)
  {
    super("a", tagAttrs);
  } // end constructor()
} // end class ATagWithAttrs
