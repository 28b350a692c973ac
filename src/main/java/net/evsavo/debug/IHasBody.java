package net.evsavo.debug;

import java.util.List;

/**
 * A EvsavoElement that has a body.
 */
public interface IHasBody {

  /**
   * The body of this item
   */
  public List getBody();

}
