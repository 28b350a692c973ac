package net.evsavo.format.htm.convert;

/**
 * The "a" tag without attributes.
 */
class ATag
    extends EndTagBase
{
  public ATag()
  {
    super("a");
  } // end constructor()
} // end class ATag
