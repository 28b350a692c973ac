package net.evsavo.format.htm.convert;

/**
 * The "address" tag without attributes.
 */
class AddressTag
    extends EndTagBase
{
  public AddressTag()
  {
    super("address");
  } // end constructor()
} // end class AddressTag
