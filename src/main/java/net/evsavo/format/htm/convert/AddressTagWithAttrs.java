package net.evsavo.format.htm.convert;

/**
 * The "address" tag with its raw attribute text.
 */
class AddressTagWithAttrs
    extends AttributedTag
{
  public AddressTagWithAttrs(String tagAttrs)
  {
    super("address", tagAttrs);
  } // end constructor()
} // end class AddressTagWithAttrs
