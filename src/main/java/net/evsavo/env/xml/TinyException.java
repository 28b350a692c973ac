package net.evsavo.env.xml;

import net.evsavo.env.EvsavoRuntimeException;

/**
 * used to indicate a problem reading or writing xml text
 *
 */
public class TinyException extends EvsavoRuntimeException
{
  public TinyException(String message, Throwable ex)
  {
    super(message, ex) ;
  }

  public TinyException(String message)
  {
    super(message) ;
  }

  public TinyException(Throwable ex)
  {
    // Uses the cause's toString as the message; a null cause gives a null message and null cause
    // instead of failing.
    super(ex == null ? null : ex.toString(), ex) ;
  }
}
