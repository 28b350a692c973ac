package net.evsavo.format.htm.convert;

/**
 * The "abbr" tag without attributes.
 */
class AbbrTag
    extends EndTagBase
{
  public AbbrTag()
  {
    super("abbr");
  } // end constructor()
} // end class AbbrTag
