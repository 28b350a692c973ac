package net.evsavo.format.htm.convert;

import net.evsavo.format.TemplateParseException;

/**
 * Parses an inline style declaration block of the form "name: value; name: value" into attributes.
 * All the work happens in the constructor.
 */
class StyleParser
{
  private final CssAttributeList attributes;
  private       int            position;
  private final String         block;
  private       boolean        finished = false;

  public StyleParser(String decBlock)
  {
    super();

    attributes = new CssAttributeList();

    block = decBlock;

    // A null or blank block leaves an empty attribute list.
    if( decBlock == null || decBlock.trim().length() < 1 )
    {
      return; // Make sure there is something to parse
    } // end if( decBlock == null || length() < 1 )

    position = 0;
    while( position < decBlock.length() )
    {
      String attrName = readName();
      if( finished )
      { // readName() hit end of declblock
        return;
      } // end if( finished )

      // After readName, position is just past the colon. After readValue, it is at the semicolon
      // or the last character.
      String attrVal = readValue();

      // An attribute that cannot be created is dropped silently, so one bad declaration does not
      // stop the rest.
      try
      {
        CssAttribute newAttr = CssAttribute.create(attrName, attrVal);
        if( newAttr != null )
        {
          attributes.add(newAttr);
        } // end if( newAttr != null )
      } // end try(create())
      catch(TemplateParseException ex)
      {
      } // end catch(TemplateParseException)

      // Steps past the semicolon to the start of the next name.
      position++;
    } // end while( position < decBlock.length() )
  } // end constructor StyleParser(String)


  public CssAttributeList getAttributes()
  {
    return attributes;
  } // end method getAttributes()


  /**
   * Reads the name of a name:value pair, starting at the current position.
   *
   * @return The name from this name:value pair or null if finished.
   * If not finished, the position points just past the colon.
   */
  private String readName()
  {
    StringBuffer attrNameBuf = new StringBuffer();
    char ch = block.charAt(position);

    while( ch != ':' )
    { // until the end colon is reached

      attrNameBuf.append(ch);

      Character cObj = nextChar();
      if( cObj != null )
      {
        ch = cObj.charValue();
      } // end if( cObj != null )

      if( finished )
      {
        return null;
      } // end if( finished )
    } // end while( ch != ':' )

    position++; // Go past the colon.

    // A colon at the end leaves no room for a value, so parsing ends and the name is
    // discarded. For example, "color:" ends here.
    if( position >= block.length() )
    {
      finished = true;
      return null;
    } // end if( position >= block.length )

    return attrNameBuf.toString().trim();
  } // end method readName()


  /**
   * Reads the value of a name:value pair, starting at the current position.
   * On return the position points to the semicolon ending the value, or
   * to the last character of the block.
   */
  private String readValue()
  {
    StringBuffer attrValBuf = new StringBuffer();
    char ch = block.charAt(position);

    while( ch != ';' )
    { // until the end semicolon is reached
      attrValBuf.append(ch);

      if( position == (block.length() - 1) )
      { // end of string and last attr
        return attrValBuf.toString().trim();
      } // end if( position == (block.length() - 1 )

      position++;
      ch = block.charAt(position);
    } // end while( ch != ';' )

    return attrValBuf.toString().trim();
  } // end method readValue()


  /**
   * Advances one character; past the end it sets finished and returns null instead of a character.
   */
  private Character nextChar()
  {
    position++;
    int numChars = block.length();
    if( position >= numChars )
    {
      finished = true;
      return null;
    }

    return block.charAt(position);
  } // end method nextChar()
} // end class StyleParser
