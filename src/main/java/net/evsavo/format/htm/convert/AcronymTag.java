package net.evsavo.format.htm.convert;

/**
 * The "acronym" tag without attributes.
 */
class AcronymTag
    extends EndTagBase
{
  public AcronymTag()
  {
    super("acronym");
  } // end constructor()
} // end class AcronymTag
